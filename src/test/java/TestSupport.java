import static org.junit.Assert.fail;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

import javax.swing.JFrame;

// What the tests share: the editor as Main.main builds it, a grid to fill it with, and the stand-in game server.
public class TestSupport {
	/**
	 * Null until startServer runs; it is also set as the "server" property that Server.getName
	 * falls back to.
	 */
	static String server;
	static File games;

	static String[] pronouns = {"je", "tu", "il", "nous", "vous", "ils"};
	/**
	 * The last two rows are blank, so only six verbs are filled.
	 */
	static String[] verbs = {"aimer", "finir", "avoir", "aller", "faire", "etre", "", ""};
	static String[][] answers = {
		{"j'aime", "tu aimes", "il aime", "nous aimons", "vous aimez", "ils aiment"},
		{"je finis", "tu finis", "il finit", "nous finissons", "vous finissez", "ils finissent"},
		{"j'ai", "tu as", "il a", "nous avons", "vous avez", "ils ont"},
		{"je vais", "tu vas", "il va", "nous allons", "vous allez", "ils vont"},
		{"je fais", "tu fais", "il fait", "nous faisons", "vous faites", "ils font"},
		{"je suis", "tu es", "il est", "nous sommes", "vous etes", "ils sont"},
		{"", "", "", "", "", ""},
		{"", "", "", "", "", ""}};

	static Main editor() {
		Main editor = new Main();
		editor.init();
		editor.start();
		JFrame frame = new JFrame();
		frame.add(editor);
		frame.pack();
		frame.setVisible(true);
		return editor;
	}

	static void fill(Main editor) {
		for (int col = 0; col < Main.maxColumns; col++)
			editor.pronounText[col].setText(pronouns[col]);
		for (int row = 0; row < Main.maxRows; row++) {
			editor.verbText[row].setText(verbs[row]);
			for (int col = 0; col < Main.maxColumns; col++)
				editor.gridText[row][col].setText(answers[row][col]);
		}
	}

	// a game posted to the stand-in by the editor, as "Start a game" does, with only the first
	// firstAnswers answers of the first verb and the first otherAnswers of the others; its number
	static String postGame(boolean typing, String rounds, String words, int firstAnswers, int otherAnswers) {
		Main editor = editor();
		fill(editor);
		for (int row = 0; row < Main.maxRows; row++)
			for (int col = row == 0 ? firstAnswers : otherAnswers; col < Main.maxColumns; col++)
				editor.gridText[row][col].setText("");
		editor.typingMode.setSelected(typing);
		editor.maxRounds.setSelectedItem(rounds);
		editor.roundSize.setSelectedItem(words);
		editor.postNewItem();
		return editor.info.getText();
	}

	// the stand-in, started once as the README starts it, on a free port with a temporary folder
	static synchronized void startServer() throws Exception {
		// synchronized, so concurrent callers cannot start two servers; later calls return at
		// once.
		if (server != null)
			return;
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		games = Files.createTempDirectory("gamedata").toFile();
		String java = System.getProperty("java.home") + "/bin/java";
		// Runs the source file directly, relative to the working directory, so the tests must run
		// from the project root.
		Process process = new ProcessBuilder(java, "stubs/GameServer.java", "" + port, games.getPath()).inheritIO().start();
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		server = "http://127.0.0.1:" + port + "/";
		// Editors and games built later take this as their server.
		System.setProperty("server", server);
		// Up to 300 tries 100 ms apart, about 30 seconds; any HTTP answer, even a 404, means the
		// server is up.
		for (int i = 0; i < 300; i++) {
			try {
				((HttpURLConnection) new URL(server + "gamedata/none").openConnection()).getResponseCode();
				return;
			} catch (Exception notYet) {
				Thread.sleep(100);
			}
		}
		fail("the stand-in game server did not start");
	}

	// waits until the game's log on the stand-in holds the text
	static void waitForLog(String game, String text) throws Exception {
		File log = new File(games, game + "log.txt");
		// Up to 200 checks 100 ms apart, about 20 seconds.
		for (int i = 0; i < 200; i++) {
			if (log.exists() && new String(Files.readAllBytes(log.toPath()), "UTF-8").contains(text))
				return;
			Thread.sleep(100);
		}
		fail("not logged: " + text);
	}
}
