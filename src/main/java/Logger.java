/*
 * Sends game log messages to a web server in the background. logMessage stores each message in a
 * 32-slot ring array. The thread started by the constructor scans that array once a second, posts
 * each pending entry through sendLog, and clears a slot only after a successful post.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Random;

public class Logger extends Thread
{
	public void run()
	{
		while (true)
		{
			// MAXBUFFER is 31, so <= covers every index; a failed send leaves its entry in place
			// to be retried on the next pass.
			for (int i=0;(i<=MAXBUFFER);i++)
				if ((buffer[i]!=null)&&(sendLog(buffer[i])))
					buffer[i]=null;
			try {sleep(1000);} catch (InterruptedException ex) {}
		}
	}
	final int BUFFERSIZE=32;
	final int MAXBUFFER=BUFFERSIZE-1;
	
	String[] buffer;
	String id;
	String filename;
	String playerName;
	
	String serverName;
	int bufpos = 0;

	public Logger(String fname, String playerName, String host) 
	{
		buffer = new String[BUFFERSIZE];
		this.serverName= host;
		bufpos=0;
		this.playerName=playerName;
		filename = fname;
		// Random number written ahead of every posted message, separated from it by '$'.
		id = Integer.toString(new Random().nextInt());
		start();
	}

	public void logMessage(String message)
	{
		buffer[bufpos]=message;
		bufpos++;
		// Wraps the write position: after slot 31 the next message goes to slot 0, replacing any
		// entry there that is still unsent.
		bufpos%=BUFFERSIZE;
		
	}

	boolean sendLog(String message)
	{
		String input = playerName + ": " + message;
		try
		{
			// The host string is concatenated directly with the path, so it needs a trailing
			// slash.
			URL url = new URL(serverName+ "php-bin/gamelog.php");
			HttpURLConnection connection =(HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
			connection.setRequestMethod("POST");
			OutputStream request = connection.getOutputStream();
			OutputStreamWriter writer=new OutputStreamWriter(request);
			String params=id+"$"+input;
			writer.write("file=" + URLEncoder.encode(filename, writer.getEncoding()) + "&data="+ URLEncoder.encode(params, writer.getEncoding()) );
			writer.flush();

			DataInputStream reply = new DataInputStream(connection.getInputStream());
			// The reply's content is discarded; reaching this point counts as success.
			reply.readLine();
			reply.close();
			return true;
		} catch (MalformedURLException exception)
		{
			exception.printStackTrace();
		}

		catch (IOException ex)
		{
			System.out.println(ex);
		}
		return false;// send failed
	}	

}
