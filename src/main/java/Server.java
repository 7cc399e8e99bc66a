import java.net.URL;

import javax.swing.JApplet;

public class Server {
	// the game server's base URL: the server the applet came from, or the "server" property when run as a program
	public static String getName(JApplet applet){
		try {
			return new URL(applet.getCodeBase(), "/").toString();
		} catch (Exception e) {
			// Any exception, including one from a null applet, falls back to the property.
			return System.getProperty("server", "http://localhost:8080/");
		}
	}
}
