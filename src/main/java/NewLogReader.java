import java.io.IOException;

public class NewLogReader extends LogReader {
	String serverName;

	public NewLogReader(String game, HasLog hl, String serverName) {
		super(game, hl);
		this.serverName = serverName;
	}

	// the game number becomes the URL of that game's log on the server;
	// one call at a time, as the reader's thread and the editor's execute() both read
	synchronized String getLog(String countFname, String game, String lastFilter) throws IOException {
		return super.getLog(countFname, serverName + "gamedata/" + game + "log.txt", lastFilter);
	}
}
