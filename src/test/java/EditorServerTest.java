/*
 * Drives the editor against the game server that TestSupport starts once for the class. Starting a
 * game must post the filled grid so that a Game built from the returned number reads back the same
 * pronouns, verbs and answers. Viewing results must number each player's log lines and offer a
 * filter for each player. Opening a client must bring up a HorseClient on the game as Teacher.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;

import org.junit.BeforeClass;
import org.junit.Test;

public class EditorServerTest {
	@BeforeClass
	public static void startServer() throws Exception {
		TestSupport.startServer();
	}

	@Test(timeout = 60000)
	public void startAGameUploadsTheGrid() throws Exception {
		Main editor = TestSupport.editor();
		TestSupport.fill(editor);

		editor.startServer();
		String game = editor.info.getText();

		// The info text is the failure message, so a failed post shows what the editor put there
		// instead of a number.
		assertTrue(game, game.matches("\\d+"));
		Game read = new Game(1000, 600, 4, new HorseClient(), game, true);
		assertArrayEquals(TestSupport.pronouns, read.pronouns);
		assertArrayEquals(TestSupport.verbs, read.verbs);
		assertArrayEquals(TestSupport.answers, read.answers);
		editor.stopServer();
	}

	@Test(timeout = 60000)
	public void viewResultsShowsEachPlayersLinesAndFiltersThem() throws Exception {
		Main editor = TestSupport.editor();
		editor.postNewItem();
		String game = editor.launchEntry.getText();
		// Each line is awaited in the server's log file before the next is sent, so Ann's line
		// comes first and is numbered (1).
		new Logger(game, "Ann", TestSupport.server).logMessage("Horse START!");
		TestSupport.waitForLog(game, "Ann: Horse START!");
		new Logger(game, "Bob", TestSupport.server).logMessage("RIGHT! tu as in 1.5");
		TestSupport.waitForLog(game, "Bob: RIGHT!");

		editor.resumeButton.doClick();
		assertEquals("(1) Ann: Horse START!\n(2) Bob: RIGHT! tu as in 1.5\n", editor.logData.getText());
		assertEquals("(1) Ann", editor.filterBox.getItemAt(editor.presetFilters.length));
		assertEquals("(2) Bob", editor.filterBox.getItemAt(editor.presetFilters.length + 1));

		editor.filterBox.setSelectedItem("(2) Bob");
		assertEquals("(2) Bob: RIGHT! tu as in 1.5\n", editor.logData.getText());
		// The text filter matches "START!" regardless of case.
		editor.filterText.setText("start!");
		assertEquals("(1) Ann: Horse START!\n", editor.getLog(game));
		editor.stopServer();
	}

	@Test(timeout = 60000)
	public void openAClientStartsHorseClientOnTheGameAsTeacher() throws Exception {
		Main editor = TestSupport.editor();
		editor.info.setText("12");

		editor.startClient();

		HorseClient client = null;
		for (Frame frame : Frame.getFrames())
			if (frame.getComponentCount() > 0 && frame.getComponent(0) instanceof HorseClient)
				client = (HorseClient) frame.getComponent(0);
		assertNotNull(client);
		// Polls without a limit of its own; the 60-second test timeout ends a client that never
		// becomes active.
		while (!client.checkActive())
			Thread.sleep(50);
		assertEquals("12", client.textPin);
		assertEquals("Teacher", client.nameEntry);
		client.stop();
	}
}
