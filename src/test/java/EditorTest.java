/*
 * Checks four editor features through files in a JUnit temporary folder that is removed after each
 * test, each test building a fresh editor with TestSupport. A saved game must load back into every
 * field, and a rules file must conjugate the grid's verbs. The rules screen must save exactly the
 * text it loaded, and the picture button must write front and back card pages.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.util.concurrent.locks.LockSupport;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EditorTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test(timeout = 60000)
	public void saveFileThenLoadFileBringsTheGameBack() throws Exception {
		Main saved = TestSupport.editor();
		// Every cell gets its own text, such as answer23 for row 2 and column 3, so a swapped row
		// or column fails the check.
		for (int row = 0; row < Main.maxRows; row++) {
			saved.verbText[row].setText("verb" + row);
			for (int col = 0; col < Main.maxColumns; col++)
				saved.gridText[row][col].setText("answer" + row + col);
		}
		for (int col = 0; col < Main.maxColumns; col++)
			saved.pronounText[col].setText("pronoun" + col);
		// Options are set too, so the round trip covers choices as well as text.
		saved.typingMode.setSelected(true);
		saved.maxRounds.setSelectedItem("11");
		saved.roundSize.setSelectedItem("3");
		saved.maxTime.setSelectedItem("17");
		saved.wonTextEntry.setText("You won it");
		saved.lostTextEntry.setText("You lost it");
		File file = folder.newFile("game" + Main.HorseExtension);
		saved.sendData(new OutputStreamWriter(new FileOutputStream(file)), 1);

		Main loaded = TestSupport.editor();
		// A second, fresh editor, so every value checked can only have come from the file.
		loaded.loadFile(new BufferedReader(new FileReader(file)));

		for (int row = 0; row < Main.maxRows; row++) {
			assertEquals("verb" + row, loaded.verbText[row].getText());
			for (int col = 0; col < Main.maxColumns; col++)
				assertEquals("answer" + row + col, loaded.gridText[row][col].getText());
		}
		for (int col = 0; col < Main.maxColumns; col++)
			assertEquals("pronoun" + col, loaded.pronounText[col].getText());
		assertTrue(loaded.typingMode.isSelected());
		assertEquals("11", loaded.maxRounds.getSelectedItem());
		assertEquals("3", loaded.roundSize.getSelectedItem());
		assertEquals("17", loaded.maxTime.getSelectedItem());
		assertEquals("You won it", loaded.wonTextEntry.getText());
		assertEquals("You lost it", loaded.lostTextEntry.getText());
	}

	// pronouns, j' before a vowel, a longer ending winning over a shorter one, and a whole verb over its ending
	@Test(timeout = 60000)
	public void applyRulesConjugatesTheVerbsInTheGrid() throws Exception {
		File rules = folder.newFile("french" + Main.ruleExtension);
		// After the accents come six pronouns, then blocks of a name and six forms: a name with a
		// leading underscore is an ending that replaces the verb's own, and a plain name is a
		// whole verb.
		Files.write(rules.toPath(), ("yes\nyes\néè\nje\ntu\nil\nnous\nvous\nils\n"
				+ "_er\ne\nes\ne\nons\nez\nent\n"
				+ "_ger\nge\nges\nge\ngeons\ngez\ngent\n"
				+ "aller\nvais\nvas\nva\nallons\nallez\nvont\n").getBytes("UTF-8"));
		Main editor = TestSupport.editor();
		editor.rulesFile = rules.getPath();
		editor.verbText[0].setText("aimer");
		editor.verbText[1].setText("parler");
		editor.verbText[2].setText("manger");
		editor.verbText[3].setText("aller");

		editor.applyRules();

		assertEquals("je", editor.pronounText[0].getText());
		assertEquals("éè", editor.accentsText.getText());
		// aimer under _er gives aim plus e, and je becomes j' before the vowel.
		assertEquals("j'aime", editor.gridText[0][0].getText());
		assertEquals("tu aimes", editor.gridText[0][1].getText());
		assertEquals("ils aiment", editor.gridText[0][5].getText());
		assertEquals("je parle", editor.gridText[1][0].getText());
		// manger fits both _er and _ger; the longer _ger wins, giving man plus geons, where _er
		// would have given mangons.
		assertEquals("nous mangeons", editor.gridText[2][3].getText());
		assertEquals("vous mangez", editor.gridText[2][4].getText());
		// aller fits _er too, but the whole-verb rule wins: vais, not alle.
		assertEquals("je vais", editor.gridText[3][0].getText());
		assertEquals("nous allons", editor.gridText[3][3].getText());
	}

	// more rules than the screen's first ten rows, one of them a suffix rule
	@Test(timeout = 60000)
	public void theRulesScreenSavesTheRulesItLoaded() throws Exception {
		StringBuilder text = new StringBuilder("no\nyes\nàç\nich\ndu\ner\nwir\nihr\nsie\n_ieren\ne\nst\nt\nen\nt\nen\n");
		// Each rule is a name and then one form per column, such as e32 for rule 3, column 2.
		for (int rule = 0; rule < 12; rule++) {
			text.append("en" + rule + "\n");
			for (int col = 0; col < Main.maxColumns; col++)
				text.append("e" + rule + col + "\n");
		}
		File rules = folder.newFile("german" + Main.ruleExtension);
		Files.write(rules.toPath(), text.toString().getBytes("UTF-8"));
		Main editor = TestSupport.editor();
		editor.rulesFile = rules.getPath();

		editor.editRules();
		File copy = folder.newFile("copy" + Main.ruleExtension);
		editor.ruleStuff.saveFile(new FileOutputStream(copy));

		// The texts must match exactly, so order, spelling and the last newline all have to come
		// back unchanged.
		assertEquals(new String(Files.readAllBytes(rules.toPath()), "UTF-8"), new String(Files.readAllBytes(copy.toPath()), "UTF-8"));
	}

	@Test(timeout = 120000)
	public void thePictureButtonWritesFrontAndBackPages() throws Exception {
		Main editor = TestSupport.editor();
		TestSupport.fill(editor);
		assertTrue(SwingUtilities.isDescendingFrom(editor.pictureButton, editor));
		File pages = new File(folder.getRoot(), "cards");
		// The chooser opened by doClick holds up the test thread, so a second thread polls every
		// 50 ms until the chooser shows. It then picks cards.png and approves it on the Swing
		// event thread.
		new Thread(() -> {
			while (!editor.fc.isShowing())
				LockSupport.parkNanos(50000000);
			SwingUtilities.invokeLater(() -> {
				editor.fc.setSelectedFile(new File(pages.getPath() + ".png"));
				editor.fc.approveSelection();
			});
		}).start();

		editor.pictureButton.doClick();

		// From the chosen cards.png the pages are written as cards_1.png and cards_back_1.png,
		// each 2000 pixels wide.
		assertEquals(2000, ImageIO.read(new File(pages.getPath() + "_1.png")).getWidth());
		assertEquals(2000, ImageIO.read(new File(pages.getPath() + "_back_1.png")).getWidth());
	}
}
