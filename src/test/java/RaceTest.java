/*
 * Plays Game rounds directly, without a HorseClient window, against TestSupport's server.
 * Single-player tests build a game with race and step it with processGame until the cards are on
 * or the round is done. They then click or type an answer and wait for RIGHT! or WRONG! in the
 * server log. Two-player tests join two Games through processConnection until both report
 * connectStatus 11, then check the shared deal, the names, and jump times read after the
 * connection is dropped.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.BeforeClass;
import org.junit.Test;

public class RaceTest {
	@BeforeClass
	public static void startServer() throws Exception {
		TestSupport.startServer();
	}

	// a game alone, joined to its client and logger as HorseClient.getGame does
	static Game race(String game, HorseClient client) {
		Game race = new Game(1000, 600, 4, client, game, true);
		race.setLogger(new Logger(game, "Ann & Bob", TestSupport.server));
		race.makeImages(game);
		return race;
	}

	// runs the round until its cards are up and drawn, as HorseClient's frames do
	static void cardsUp(Game race) {
		// At most 500 steps of 0.05; the assertion after the loop fails if the cards never came
		// on.
		for (int frame = 0; frame < 500 && race.status != race.status_on; frame++)
			race.processGame(0.05);
		assertEquals(race.status_on, race.status);
		race.drawCards(new BufferedImage(1000, 600, BufferedImage.TYPE_INT_RGB).createGraphics());
	}

	/**
	 * No assertion here: a round that never ends is caught by the caller's own checks.
	 */
	static void cardsDown(Game race) {
		for (int frame = 0; frame < 500 && race.status != race.status_done; frame++)
			race.processGame(0.05);
	}

	// the first answer card that matches the round's pronoun, or that does not
	static int card(Game race, boolean matching) {
		// Slot t holds the round's pronoun and the following slots hold the answers. A card
		// matches when its number modulo numPronouns is that pronoun, so card 15 with six pronouns
		// matches pronoun 3.
		int t = race.round * race.roundSize;
		for (int id = 1; id < race.roundSize; id++)
			if ((race.gameCards[t + id] % race.numPronouns == race.gameCards[t]) == matching)
				return id;
		throw new AssertionError("no such card");
	}

	@Test(timeout = 60000)
	public void aClickOnTheMatchingCardIsRightAndTimesTheJump() throws Exception {
		String game = TestSupport.postGame(false, "8", "4", 6, 6);
		HorseClient client = new HorseClient();
		Game race = race(game, client);
		race.cardsOn(0);
		cardsUp(race);

		// Clicks one pixel inside the chosen card's place on the target row.
		race.clicked(race.places[card(race, true)] + 1, race.targetY + 1);
		cardsDown(race);

		assertTrue(race.newFence(0.05));
		assertEquals(race.getTime(), race.getJumps()[client.myHorse], 0);
		assertTrue(race.getTime() < race.getMax());
		TestSupport.waitForLog(game, "Ann & Bob: RIGHT! ");

		race.cardsOn();
		cardsUp(race);
		race.clicked(race.places[card(race, false)] + 1, race.targetY + 1);
		TestSupport.waitForLog(game, "Ann & Bob: WRONG! ");
	}

	@Test(timeout = 60000)
	public void aGridShortOfWrongAnswersLeavesBlankPlacesThatAClickPasses() throws Exception {
		// Only four answers for the first verb and none for the others, with six cards a round, so
		// wrong answers run out and some places stay blank.
		Game race = race(TestSupport.postGame(false, "8", "6", 4, 0), new HorseClient());
		race.cardsOn(0);
		cardsUp(race);

		int blank = 1;
		// Blank places hold negative card numbers.
		while (race.gameCards[blank] >= 0)
			blank++;
		race.clicked(race.places[blank] + 1, race.targetY + 1);

		assertEquals(race.status_on, race.status);
	}

	@Test(timeout = 60000)
	public void typingModePlaysARoundPerPronounAndTakesTheTypedAnswer() throws Exception {
		String game = TestSupport.postGame(true, "4", "4", 6, 6);
		Game race = race(game, new HorseClient());
		// Four rounds were asked for, but typing mode plays one round per pronoun.
		assertEquals(race.numPronouns, race.maxRounds);
		race.cardsOn(0);
		cardsUp(race);

		// In typing mode the second card is the verb row offset by numPronouns, so 8 with six
		// pronouns is row 2; the first card is the pronoun column.
		String answer = race.answers[race.gameCards[1] - race.numPronouns][race.gameCards[0]];
		for (char typed : answer.toCharArray())
			race.typed(typed);
		race.typed('\n');

		TestSupport.waitForLog(game, "Ann & Bob: RIGHT! " + answer + " in ");
	}

	@Test(timeout = 60000)
	public void typingModeEndsWhereTheDealtVerbRunsOutOfAnswers() throws Exception {
		String game = TestSupport.postGame(true, "4", "4", 6, 3);
		// Twenty fresh Games from the same posted game, since the dealt verb can differ; verb 0
		// keeps six answers, the others three.
		for (int deal = 0; deal < 20; deal++) {
			Game race = new Game(1000, 600, 4, new HorseClient(), game, true);
			int verb = race.gameCards[1] - race.numPronouns;
			assertEquals(verb == 0 ? 6 : 3, race.maxRounds);
		}
	}

	@Test(timeout = 60000)
	public void twoPlayersStartNowAndRaceTheSameCardsWithTwoComputers() throws Exception {
		Game[] players = connectTwo();
		Game ann = players[0];
		Game bob = players[1];

		// Both players see one deal, and the two free places of four go to computers.
		assertArrayEquals(ann.gameCards, bob.gameCards);
		String[] names = {"Ann", "Bob", "Computer", "Computer"};
		assertArrayEquals(names, ann.getNames());
		assertArrayEquals(names, bob.getNames());
	}

	@Test(timeout = 60000)
	public void timesArrivingAfterTheConnectionIsAbandonedStillEndTheRound() throws Exception {
		Game[] players = connectTwo();
		Game ann = players[0];
		Game bob = players[1];
		ann.sendTime(2);
		bob.sendTime(3);
		// Waits until both times have been sent, then until Ann has fetched them.
		while (ann.getConnection().sendqueue.queueing() || bob.getConnection().sendqueue.queueing())
			Thread.sleep(50);
		ann.getTimes(1);
		while (ann.getConnection().getqueue.queueing())
			Thread.sleep(50);

		// Sets Ann's clock past twice the abandon time after her last send, so the next getTimes
		// drops the connection yet still counts Bob's time of 3.
		ann.currentTime = ann.sentTime + ann.abandonTime * 2;
		ann.getTimes(0.05);

		assertFalse(ann.connected());
		assertTrue(ann.received);
		assertEquals(3, ann.getJumps()[bob.getNumber()], 0);
	}

	// Ann and Bob join a game and start it now, as two HorseClients do
	static Game[] connectTwo() throws Exception {
		String game = TestSupport.postGame(false, "8", "4", 6, 6);
		Game ann = new Game(1000, 600, 4, new HorseClient(), game, false);
		ann.setName("Ann");
		Game bob = new Game(1000, 600, 4, new HorseClient(), game, false);
		bob.setName("Bob");

		boolean startedNow = false;
		// Both connect step by step; startNow is sent once, by Ann, as soon as both have a
		// positive connectStatus, and 50 ms pass between polls.
		while (ann.connectStatus() != 11 || bob.connectStatus() != 11) {
			ann.processConnection(0.05);
			bob.processConnection(0.05);
			if (!startedNow && ann.connectStatus() > 0 && bob.connectStatus() > 0) {
				ann.startNow();
				startedNow = true;
			}
			Thread.sleep(50);
		}
		return new Game[] {ann, bob};
	}
}
