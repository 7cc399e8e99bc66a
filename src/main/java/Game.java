/*
 * Runs one player's side of a timed card-matching race: it loads the word lists and game settings
 * from the server, deals each round's cards, animates and draws them, and turns a click or typed
 * answer into a response time that is broadcast to the other players. The constructor fetches
 * data, deals cards with setCards and then opens a Connect link unless the game is local. Each
 * frame the caller drives processGame, which moves status through next, up, on, down and done,
 * while getTimes and newFence collect every horse's time for the round. When gc is null, by choice
 * or after abandon, the game carries on offline with random times for the other horses.
 */
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class Game implements Sendable
{	int APPWIDTH = 1;
	int APPHEIGHT = 1;
	public double abandonTime = 12;
	BufferedImage[] allCards;
	int round = 0;
	int roundSize = 25;
	int maxRounds = 37;
	int gameCards[];
	int numWords;
	/**
	 * Card animation states; processGame moves them in the order next, up, on, down, done, and end
	 * is final once ended() has run.
	 */
	int status_off = 0;
	int status_up = 1;
	int status_on = 2;
	int status_down = 3;
	int status_done = 4;
	int status_next = 5;
	int status_end = 6;
	boolean received;
	int status = status_off;
	double gameTime = 0;
	double waitTime = 0.75;
	int numHorses;
	double onTime = 0;
	int cardY;
	Connect gc;
	double waiting = 0;
	/**
	 * One response time per horse for the current round, indexed by horse number and filled by
	 * getTimes.
	 */
	double[] receiveTimes;
	public int getNumber() { if(gc == null) return 0; return gc.getNumber(); }
	double myTime = 0, sentTime;
	double currentTime = 0;
	/**
	 * Each name is sent as a single entry " ,horse,name"; the leading space is what setNames uses
	 * to tell name entries from other data. Computer-controlled horses get a "Computer" entry sent
	 * on their behalf.
	 */
	void sendName()
		{	String[] data = new String[2];
			data[1] = " ," + getNumber() + "," + names[getNumber()];
			if(gc != null) gc.sendArray(data);	
			for(int h = 0; h < numHorses; h++)
				if(gc != null && gc.dummy(h)) { data[1] = " ," + h + "," + "Computer"; gc.sendArray(data); }
		}
	/**
	 * Sends this player's time as the entry pair (player number, time), then invents a time for
	 * each computer horse in the range 1.2 to 1.2 + maxTime*4/3. sentTime starts the abandon clock
	 * that getTimes checks.
	 */
	void sendTime(double time)
		{	myTime = time;
			String[] data = new String[3];
			if(round >= maxRounds) return;
			sentTime = currentTime;
			if(gc != null)
			{	data[1] = "" + gc.getNumber();
				data[2] = "" + time;
				gc.sendArray(data);
			}
			for(int h = 0; h < numHorses; h++)
			{	double val = 1.2 + Math.random() * maxTime * 4 / 3;
				if(gc != null && gc.dummy(h))
				{	data[1] = h + "";
					data[2] = "" + val;
					gc.sendArray(data);
				}
			}
			received = false;
			hc.hasSent();
		}
	int resend = 0;
	String[] results;
	int numLines;
	String ended;
	String[] names;
	/**
	 * Offline, times are invented locally and received is set at once. Online, the reply must hold
	 * numLines entries as horse,time pairs, e.g. with 4 horses ["0","2.1","1","5.01",...]. Horses
	 * missing from the reply keep maxTime + 0.1, slower than the maxTime + 0.01 given for a
	 * timeout.
	 */
	public void getTimes(double availableProcessTime)
		{	String[] line;
			if(gc == null)
			{	for(int i = 0; i < 4; i++) receiveTimes[i] = 1 + Math.random() * maxTime * 4 / 3;
				receiveTimes[hc.myHorse] = myTime;
				received = true;
				return;
			}
			line = gc.getArrayAsync(availableProcessTime);
			// Checked on every poll once more than abandonTime seconds have passed since sendTime,
			// whether or not a reply came.
			if(currentTime - sentTime > abandonTime) abandon(line);
			if(line == null) return;
			if(line.length < numLines) return;
			for(int h = 0; h < numHorses; h++) receiveTimes[h] = maxTime + 0.1;
			for(int i = 0; i < numLines; i+=2)
			{	int horse = Integer.parseInt(line[i]);
				double val = Double.parseDouble(line[i + 1]);
				receiveTimes[horse] = val;
			}
			if(gc != null) gc.received(line, numLines);
			received = true;
		}
	/**
	 * With no reply, or after 1.5 times abandonTime (18 s by default), drops the connection so
	 * play continues offline. A partial reply of at least two pairs and no more than one pair per
	 * horse lowers numLines, so getTimes accepts it from then on.
	 */
	public void abandon(String received[])
	{	if(received == null || (currentTime - sentTime > abandonTime * 3/2))
		{	gc = null;
		}
		if(received != null && received.length > 2 && received.length <= numHorses * 2)
			numLines = received.length;
	}
	public void setName(String name)
		{	if(name.length() < 1) name = "Horse " + (getNumber() + 1);
			names[getNumber()] = name;
		}
	/**
	 * Sends the dealt cards with the first array slot left unset, and passes the same values
	 * without that slot to gc.received, before sending the names.
	 */
	public void sendInitial()
		{	if(gc == null) return;
			numWords = roundSize * maxRounds;
			String[] gwords;
			gwords = new String[numWords + 1];
			String[] gwords2 = new String[numWords];
			for(int i = 0; i < numWords; i++) gwords[i + 1] = gameCards[i] + "";
			for(int i = 0; i < numWords; i++) gwords2[i] = gwords[i + 1];
			if(gc == null) return;
			gc.sendArray(gwords);
			gc.received(gwords2, numWords);
			sendName();
		}
	/**
	 * Returns 1 once a full deck of roundSize * maxRounds card numbers arrives, -1 when a short
	 * reply's first entry contains "-", and 0 to keep waiting. A lone "0000" entry is acknowledged
	 * and also yields 0.
	 */
	public int getInitial(double availableProcessTime)
		{	numWords = roundSize * maxRounds;
			if(gc == null) return 0;
			waiting = 0;
			String[] line = gc.getArray(availableProcessTime);
			if(line == null) return 0;
			if(line.length > 0 && line[0] != null && line[0].equals("0000")) { gc.received(line, 1); return 0; }
			if(line.length < numWords) { if(line.length > 0 && line[0].contains("-")) return -1; else return 0; }
			int[] cards = new int[numWords];
			for(int w = 0; w < numWords; w++) cards[w] = Integer.parseInt(line[w]);
			gameCards = cards;
			gc.gotInitial();
			gc.received(line, numWords);
			sendName();
			return 1;
		}
	public void startNow() { if(gc != null) gc.startNow(); }
	/**
	 * Blocks until the game data has loaded, retrying every 2.5 s, so setCards always has words to
	 * deal from; names is sized only after the connection object is built.
	 */
	public Game(int w, int h, int numplayers, HorseClient hc_, String gameName, boolean local)
	{	hc = hc_;
		numHorses = numplayers;
		APPWIDTH = w;
		APPHEIGHT = h;
		status = status_off;
		cardY = APPHEIGHT + 50;
		round = 0;
		received = false;
		receiveTimes = new double[numHorses];
		numWords = roundSize * maxRounds;
		getServer();
		while(!getWords(gameName))
			try{Thread.sleep(2500);} catch(InterruptedException ie){}
		setCards();
		gc = null;
		if(!local) gc = new Connect(hc, gameName, this);
		numLines = numHorses * 2;
		currentTime = 0;
		names = new String[numHorses];
	}
	/**
	 * Jumps straight to a given round instead of counting up from the current one.
	 */
	public void cardsOn(int round_prompt)
	{	round = round_prompt;
		cardY = APPHEIGHT + 50;
		status = status_next;
		gameTime = 0;
		received = false;
	}
	/**
	 * Advances only from done or off, so repeated calls during a round do nothing. Reaching
	 * maxRounds sends the final order instead of dealing.
	 */
	public void cardsOn()
	{	if(status == status_end) return;
		enterText = "";
		if(status == status_done || status == status_off)
		{	round++;
			cardY = APPHEIGHT + 50;
			status = status_next;
			gameTime = 0;
			if(round >= maxRounds) { sendResults(); status = status_done; }
			received = false;
		}
	}
	/**
	 * Joins the order from hc as comma-separated horse numbers, e.g. "2,0,3,1", and keeps it in
	 * ended so getFinishOrder still has a result offline.
	 */
	private void sendResults()
	{	int[] results = hc.getOrder();
		String[] data = new String[2];
		data[1] = results[0] + "";
		for(int i = 1; i < numHorses; i++) data[1] += "," + results[i];
		ended = data[1];
		if(gc == null) return;
		gc.sendArray(data);
	}
	public String[] getNames() { return names; }
	double ntimer = 0;
	/**
	 * Collects name entries until every horse has one; only then is the line acknowledged and true
	 * returned. " ,2,Ann".split(",") gives [" ", "2", "Ann"], so fields[1] is the horse and
	 * fields[2] the name.
	 */
	public boolean setNames(double procTime)
	{	if(gc == null) return true;
		int num = 0;
		for(int i = 0; i < numHorses; i++) if(names[i] != null) num++;
		if(num == numHorses) return true;
		ntimer = waitTime;
		String[] line;
		line = gc.getArrayAsync(procTime);
		if(line == null) return false;
		if(line.length < 1) return false;
		String[] fields;
		int horse;
		for(int i = 0; i < line.length; i++)
		{	String st = line[i];
			if(st.charAt(0) == ' ')
			{	fields = st.split(",");
				horse = Integer.parseInt(fields[1]);
				names[horse] = fields[2];
			}
		}
		num = 0;
		for(int i = 0; i < numHorses; i++) if(names[i] != null) num++;
		if(num != numHorses) return false;
		gc.received(line, line.length);
		return true;
	}
	public String[] getFinishOrder(double procTime)
	{	String[] line = new String[1];
		line[0] = ended;
		if(gc == null) return line;
		line = gc.getArrayAsync(procTime);
		if(line == null) return null;
		if(line.length < 1) return null;
		gc.received(line, 1);
		return line;
	}
	public Connect getConnection() { return gc; }
	public void cardsOff() { status = status_down; }
	public double getTime() { return clickTime; }
	double maxTime = 5;
	double clickTime;
	public Logger logger;
	public void ended() { if(status == status_end) return; sendResults(); status = status_end; }
	/**
	 * Also true while the last round's cards are done, one round before round reaches maxRounds.
	 */
	public boolean gameOver() { if(status == status_end) return true; if(status == status_done && round >= maxRounds - 1) return true; return false; }
	public boolean gameended() { if(status == status_end) return true; return false; }
	/**
	 * True exactly once per round: when all times are in and the cards have left the screen;
	 * clearing received stops a second report.
	 */
	public boolean newFence(double procTime)
	{	getTimes(procTime);
		if(!received) return false;
		if(status != status_done) return false;
		received = false;
		return true;
	}
	public void setLogger(Logger l) { logger = l; }
	public double getMax() { return maxTime; }
	public double[] getJumps() { return receiveTimes; }
	int maxTextLength = 21;
	String enterText = "";
	int targetY;
	/**
	 * Typed answers apply only in mode 1 while the card is showing. Enter compares the text
	 * case-insensitively with the answer for the round's verb and pronoun; a wrong answer keeps
	 * the timeout penalty of maxTime + 0.01.
	 */
	public void typed(char type)
	{	if(round >= maxRounds) return;
		if(gameMode != 1) return;
		if(status == status_on)
		{	if(type == java.awt.event.KeyEvent.VK_BACK_SPACE)
			{	if(enterText.length() > 0)
					enterText = enterText.substring(0, enterText.length() - 1);
				return;
			}
			if(type == java.awt.event.KeyEvent.VK_ENTER)
			{	clickTime = maxTime + 0.01;
				int t = round * roundSize;
				int pronoun = gameCards[t ];
				int verb = gameCards[t + 1] - numPronouns;
				if(answers[verb][pronoun].toLowerCase().equals(enterText.toLowerCase()))
				{	clickTime = onTime;
					String timeString = onTime + "";
					// Cuts the logged time to five characters, e.g. 1.2345678 becomes "1.234".
					if(timeString.length() > 5) timeString = timeString.substring(0, 5);
					logger.logMessage("RIGHT! " + answers[verb][pronoun].toLowerCase() + " in " + timeString);
				}
				else
				{	String timeString = onTime + "";
					if(timeString.length() > 5) timeString = timeString.substring(0, 5);
					logger.logMessage("WRONG! " + enterText + " should be " + answers[verb][pronoun].toLowerCase() + " in " + timeString);
				}
				status = status_down;
				sendTime(clickTime);			
				return;
			}		
			if(enterText.length() < maxTextLength)
				enterText += type;
		}
	}
	/**
	 * Clicks above targetY are ignored. In mode 1 a click on the accent row appends that letter;
	 * otherwise the clicked answer card is found from the x positions drawCards stored in places.
	 */
	public void clicked(int x, int y)
	{	if(round >= maxRounds) return;
		if(status == status_on)
		{	if(y < targetY) return;
			if(gameMode == 1)
			{	if(y < APPHEIGHT * 14 / 16) return;
				// Keyboard geometry must match drawKeyboard. With APPWIDTH 800, cardWidth 40 and
				// 10 letters: kwidth 680, left 110, keys 68 px wide, so x = 250 selects key 2.
				int kwidth = APPWIDTH - (cardWidth * 2 + cardWidth);
				int left = (APPWIDTH - kwidth) / 2 + cardWidth * 5 / 4;
				if(x < left) return;
				int id = -1;
				for(int j = 0; j < accentsl.length(); j++)
					if(x > left + kwidth / accentsl.length() * j) id = j;
				if(id > -1) enterText += "" + accentsl.charAt(id);
				return;
			}
			// The last slot whose left edge lies left of x wins; slot 0 is the question card and
			// cannot be chosen, and negative card codes are never clickable.
			int id = 0;
			for(int j = 1; j < roundSize; j++)
				if(x > places[j]) id = j;
			if(id > 0 && gameCards[round * roundSize + id] >= 0)
			{	clickTime = maxTime + 0.01;
				int t = round * roundSize;
				// Answer codes are (verb + 1) * numPronouns + ending. With 6 pronouns, code 21
				// gives ending 21 % 6 = 3 and verb (21 - 6) / 6 = 2. The choice is right when its
				// ending equals the question pronoun.
				int pronoun = gameCards[t + id] % numPronouns;
				int code = gameCards[t + id] - numPronouns;
				int ending = code % numPronouns;
				int verb = code / numPronouns;
				int correct = gameCards[t];
				if(pronoun == gameCards[t])
				{	clickTime = onTime;
					String timeString = onTime + "";
					if(timeString.length() > 5) timeString = timeString.substring(0, 5);
					logger.logMessage("RIGHT! " + answers[verb][ending] + " in " + timeString);
				}
				else
				{	String timeString = onTime + "";
					if(timeString.length() > 5) timeString = timeString.substring(0, 5);
					logger.logMessage("WRONG! " + answers[verb][ending] + " is not " + pronouns[correct] + " in " + timeString);
				}
				status = status_down;
				sendTime(clickTime);			
			}
		}
	}
	double onSpeed = 540;
	/**
	 * Cards wait waitTime in next, slide up at onSpeed pixels per second to targetY, and slide
	 * down until they are below APPHEIGHT + 50. onTime counts only while the card is on and resets
	 * otherwise, so it is the response time.
	 */
	void processGame(double pTime)
	{	currentTime += pTime;
		targetY = APPHEIGHT * 19 / 24;
		if(status == status_next && gameTime > waitTime) status = status_up;
		if(status == status_up)
		{	cardY -= (int) (pTime * onSpeed);
			if(cardY < targetY) { cardY = targetY; status = status_on; }
		}
		if(status == status_down)
		{	cardY += (int) (pTime * onSpeed);
			if(cardY > APPHEIGHT + 50) status = status_done;
		}
		if(status == status_on)
		{	onTime += pTime;
			// A timeout sends the penalty time before the card leaves, so every round produces
			// exactly one time.
			if(onTime > maxTime)
			{	clickTime = maxTime + 0.01;
				sendTime(clickTime);			
				status = status_down;
				int t = round * roundSize;
				int pronoun = gameCards[t];
				int verb = gameCards[t + 1] - numPronouns;
				if(gameMode == 0) logger.logMessage("OUTOFTIME! " + pronouns[pronoun]);
				else logger.logMessage("OUTOFTIME! " + answers[verb][pronoun]);
			}
		}
		else onTime = 0;
		gameTime += pTime;
	}
	public void processConnection(double procTime)
		{	if(gc != null) gc.process(procTime); }
	public double getWaiting()
		{	if(gc != null) return waiting;
			else return 0; }
	public void sendName(String name)
		{	if(gc != null) gc.sendName(name); }
	public String getOpponent(double procTime)
		{	if(gc == null) return " ";
			return gc.getName(procTime); }
	public String getGameID() { 
		if(gc == null) return "own game";
		return "game id " + gc.getPartnerName();
	  }
	/**
	 * 11 is what is reported when no connection exists.
	 */
	public int connectStatus()
		{	if(gc == null) return 11;
			return gc.getStatus(); }
	public void disconnect() { gc = null; }
	public boolean connected() { return (gc != null); }
	/**
	 * Deals every round once, only if no deck has arrived yet. ar is one more than the highest
	 * verb index that has any text, so random verbs skip empty trailing rows.
	 */
	void setCards()
	{	if(gameCards == null)
		{	int ar = 0;
			for(int i = 0; i < arity; i++)
				for(int p = 0; p < numPronouns; p++)
					if(verbs[i].length() > 0 || answers[i][p].length() > 0) ar = i + 1;
			
			gameCards = new int[roundSize * (gameMode == 1 ? numPronouns : maxRounds)];
			for(int deal = 0; deal < maxRounds; deal++)
			{	int t = deal * roundSize;
				int firstP = 0;
				boolean firstOK = false;
				while(!firstOK)
				{	firstP = (int) (Math.random() * numPronouns);
					if(deal > 0 && firstP == gameCards[t - roundSize])
						firstP = (gameCards[t - roundSize] + 1) % numPronouns;
					int found = 0;
					for(int i = 0; i < arity; i++) 
						found += answers[i][firstP].length();
					firstOK = (found != 0);
				}
				// Mode 1 asks pronoun deal % numPronouns in order, always with the first round's
				// verb. maxRounds becomes numPronouns, or is cut at the first pronoun with no
				// answer for that verb.
				if(gameMode == 1)
				{	int verb = (int) (Math.random() * ar);
					while(answers[verb][firstP].length() == 0) verb = (int) (Math.random() * ar);
					gameCards[t ] = deal % numPronouns;
					gameCards[t + 1] = numPronouns + verb;
					if(deal > 0)
					{	gameCards[t + 1] = gameCards[1];
						verb = gameCards[1] - numPronouns;
					}
					maxRounds = numPronouns;
					if(answers[verb][deal % numPronouns] == null || answers[verb][deal % numPronouns].length() == 0)
					{	maxRounds = deal;
						return;
					}
				}
				else
				{	gameCards[t ] = firstP;
					// answer cards are encoded as (verb + 1) * numPronouns + ending
					for(int place = 1; place < roundSize - 1; place++)
					{	boolean found = false;
						int verb = (int) (Math.random() * arity);
						int ending = (int) (Math.random() * numPronouns);
						int count = 0;
						while(!found)
						{	verb = (int) (Math.random() * ar);
							ending = (int) (Math.random() * numPronouns);
							int correctPronoun = gameCards[t ];
							found = true;
							if(answers[verb][ending].length() < 1) found = false;
							for(int j = 0; j < arity; j++)
								if(answers[j][correctPronoun].equals(answers[verb][ending]))
								found = false;
							for(int j = 1; j < place; j++)
							{	int ending2 = gameCards[t + j] % numPronouns;
								int verb2 = gameCards[t + j] / numPronouns - 1;
								if(verb2 >= 0 && answers[verb2][ending2].equals(answers[verb][ending]))
									found = false;
								if(count < 500)
									if(ending2 == ending) found = false;
							}
							count++;
							// After 1000 tries verb -3 gives a negative code, which drawCards does
							// not draw and clicked ignores.
							if(count > 1000) { System.out.println("abort error" + numPronouns); found = true; verb = -3; }
						}
						gameCards[t + place] = (verb + 1) * numPronouns + ending;
					}
					// The correct card goes into a random slot from 1 to roundSize - 1; any decoy
					// it displaces moves to the last slot, which the decoy loop left empty.
					int swapID = (int) (Math.random() * (roundSize - 1));
					int ending = gameCards[t ];
					int verb = (int) (Math.random() * ar);
					while(answers[verb][ending].length() < 1) verb = (int) (Math.random() * ar);
					if(swapID == roundSize - 2)
						gameCards[t + swapID + 1] = (verb + 1) * numPronouns + ending;
					else
					{	int temp = gameCards[t + swapID + 1];
						gameCards[t + swapID + 1] = (verb + 1) * numPronouns + ending;
						gameCards[t + roundSize - 1] = temp;
					}
				}
			}
		}
	}
	int places[] = new int[32];
	/**
	 * Records each card's x in places for clicked. With width 800 and 25 cards, slots are 30 px
	 * apart and answers shift 15 px, so slot 3 sits at 105.
	 */
	void drawCards(Graphics2D g)
	{	if(round >= maxRounds) return;
		g.setColor(hc.m_clrBg);
		g.fillRect(0, APPHEIGHT * 3 / 4 - 1, APPWIDTH, APPHEIGHT / 4 + 4);
		for(int place = 0; place < roundSize; place++)
		{	int card = gameCards[roundSize * round + place];
			int px = place * (APPWIDTH / (roundSize + 1));
			if(place > 0) px += APPWIDTH / (2 * roundSize + 1);
			if(gameMode == 1) { px = cardWidth / 4; if(place > 0) px = cardWidth * 3 / 2; }
			places[place] = px;
			if(card >= 0)
				g.drawImage(allCards[card], px, cardY, null);
		}
		if(gameMode == 1)
			drawKeyboard(cardY, g);
	}
	Color tBoxCol = new Color(175, 155, 40);
	Color boxCol = new Color(200, 180, 50);
	Color edgeCol = new Color(150, 130, 30);
	int edge = 2;
	/**
	 * Draws the accent-letter row, if any, with the answer box above it; without accents only the
	 * box is drawn, nearer the cards. The text baseline drops by boxh to match.
	 */
	void drawKeyboard(int y, Graphics2D gr)
	{	int h = APPHEIGHT / 30;
		Font f = new Font("Comic Sans MS",Font.PLAIN, h);
		Font f2 = new Font("Comic Sans MS",Font.PLAIN, h * 2);
		gr.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		int kwidth = APPWIDTH - (cardWidth * 2 + cardWidth);
		String accentsl = this.accentsl;
		if(gameMode != 1) return;
		int left = (APPWIDTH - kwidth) / 2 + cardWidth * 5 / 4;
		if(accentsl == null) accentsl = "";
		int boxh = APPHEIGHT / 16;
		if(accentsl.length() > 0)
		{	int width = kwidth / accentsl.length();
			int y2 = y + APPHEIGHT / 4 - boxh * 5 / 2;
			gr.setColor(edgeCol);
			gr.fillRect(left - edge, y2 - edge, kwidth + edge + edge, boxh + edge + edge);
			gr.setColor(tBoxCol);
			gr.fillRect(left, y2, kwidth, boxh);
			gr.setFont(f);
			gr.setColor(textColour);
			for(int j = 0; j < accentsl.length(); j++)
			{	int halfWidth = width / 2;
				gr.drawString("" + accentsl.charAt(j), halfWidth + left + width * j, y2 + h * 3 / 2);
			}
			y2 -= boxh * 10 / 4;
			gr.setColor(edgeCol);
			gr.fillRect(left - edge, y2 - edge + boxh - boxh / 2, kwidth + edge + edge, boxh + edge + edge + boxh / 2);
			gr.setColor(tBoxCol);
			gr.fillRect(left, y2 + boxh - boxh/2, kwidth, boxh + boxh / 2);
		}
		else
		{	gr.setColor(edgeCol);
			gr.fillRect(left - edge - edge, y - edge + boxh - boxh / 2, kwidth + edge + edge, boxh + edge + edge + boxh / 2);
			gr.setColor(tBoxCol);
			gr.fillRect(left - edge, y + boxh - boxh / 2, kwidth, boxh + boxh / 2);
		}
		gr.setColor(textColour);
		gr.setFont(f2);
		String toPrint = enterText;
		// blinking cursor
		if((currentTime % 0.7) > 0.35) toPrint += "_";
		int yy = y + f2.getSize() * 2 / 3;
		if(accentsl.length() == 0) yy += boxh;
		gr.drawString(toPrint, left + cardWidth / 8, yy);
	}
	boolean inplace[] = new boolean[255];
	HorseClient hc;
	double ratio = 0.7071135624381276;
	int cardWidth = APPWIDTH / (roundSize + 2);
	int cardHeight = (int) (cardWidth * ratio);
	FontMetrics fontMetrics;
	Font myFont;
	
	/**
	 * Sizes cards at APPWIDTH / (roundSize + 2) wide, capped at 4/24 of the height. allCards holds
	 * the pronoun cards first, then either one card per verb and ending in code order (mode 0) or
	 * one card per verb (mode 1).
	 */
	public void makeImages(String extra)
	{	numHorses = 4;
		cardWidth = APPWIDTH / (roundSize + 2);
		cardHeight = (int) (cardWidth * ratio);
		if(cardHeight > APPHEIGHT * 4/24)
		{	cardHeight = APPHEIGHT * 4/24;
			cardWidth = (int) (cardHeight / ratio);
		}
		for(int i = 0; i < 2; i++)
			frontImages[i] = hc.loadImage(dirname + "cardf" + i + ".png");
		int next = 0;
		allCards = new BufferedImage[arity * numPronouns + numPronouns];
		for(int i = 0; i < numPronouns; i++)
			allCards[next++] = makeTransparentText(transPink, frontImages[0], pronouns[i], cardWidth, cardHeight);
		if(gameMode == 0)
		for(int j = 0; j < arity; j++)
			for(int i = 0; i < numPronouns; i++)
				allCards[next++] = makeTransparentText(transPink, frontImages[1], answers[j][i], cardWidth, cardHeight);
		else
			for(int j = 0; j < arity; j++)
				allCards[next++] = makeTransparentText(transPink, frontImages[1], verbs[j], cardWidth, cardHeight);
	}
	Color textColour = new Color(5, 1, 5);
	Color shadowColour = new Color(125, 120, 125);
	Color darkShadowColour = new Color(25, 30, 26);
	Color whiteColour = new Color(225, 229, 225);
	Image[] frontImages = new Image[2];
	BufferedImage[] cardFronts;
	String dirname = "files/";
	Color transPink = new Color(255, 0, 255);
	int arity;
	String pronouns[];
	String verbs[];
	String answers[][];
	int boatTypes[];
	String accentsl;
	String wonText, lostText;
	public BufferedImage makeTransparentText(Color trans, Image pic, String text, int width, int height)
	{	// make deck image transparent
		// Pixels in the key colour get a value with a zero alpha byte, which makes them
		// transparent in this bitmask image.
		BufferedImage buffer = hc.config.createCompatibleImage(pic.getWidth(null), pic.getHeight(null), Transparency.BITMASK);
		Graphics2D gr = buffer.createGraphics();
		gr.setComposite(AlphaComposite.Src);
		gr.drawImage(pic, 0, 0, null);
		for(int j = 0; j < buffer.getHeight(); j++)
			for(int i = 0; i < buffer.getWidth(); i++)
				if(buffer.getRGB(i, j) == trans.getRGB())
					{	buffer.setRGB(i, j, 143 * 256 * 256 + 28 * 256 + 28);
					}
		BufferedImage buffer1 = hc.config.createCompatibleImage(width, height, Transparency.BITMASK);
		gr = buffer1.createGraphics();
		gr.setComposite(AlphaComposite.Src);
		gr.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		gr.drawImage(buffer, 0, 0, width, height, null);
		int lineWidth = 1, lineHeight = 0, baseLine = 0;
		int size = 65;
		int widest = width + 1;
		String text2 = null;
		// shrink the font until the text fits on the card
		while((widest > width * 14/16 || lineHeight > height * 10/16) && --size >= 6)
		{	myFont = new Font("Comic Sans MS",Font.PLAIN, size);
			gr.setFont(myFont);
			fontMetrics = gr.getFontMetrics();
			widest = fontMetrics.stringWidth(text);
			lineHeight = fontMetrics.getHeight();
			baseLine = height /2 +  fontMetrics.getAscent() / 4;
			lineWidth = widest;
		}
		// long text with spaces is split into two lines at the most central space
		if(text.length() > 9 && (text.indexOf(' ') > 0))
		{	int space1 = text.indexOf(' ');
			int len = Math.max(space1, text.length() - space1);
			int oldpos = space1;
			while(space1 > 0)
			{	int len2 = Math.max(space1, text.length() - space1);
				if(len2 < len)
				{	len = len2;
					oldpos = space1;
				}
				space1 = text.indexOf(' ', space1 + 1);
			}
			text2 = text.substring(oldpos + 1, text.length());
			text = text.substring(0, oldpos);
			size = 65;
			widest = width + 1;
			while((widest > width * 14/16 || lineHeight > height * 8/16) && --size >= 6)
			{	myFont = new Font("Comic Sans MS",Font.PLAIN, size);
				gr.setFont(myFont);
				fontMetrics = gr.getFontMetrics();
				widest = fontMetrics.stringWidth(text2);
				lineHeight = fontMetrics.getHeight();
				lineWidth = fontMetrics.stringWidth(text);
				baseLine = height /2 +  fontMetrics.getAscent() / 4;
				if(lineWidth > widest) widest = lineWidth;
			}
		}
		int textX = (width - lineWidth) / 2;
		int textY = baseLine + 4;
		// Two lines are raised by half an ascent so the pair stays centred.
		if(text2 != null) textY -= fontMetrics.getAscent() / 2;
		gr.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		gr.setColor(shadowColour);
		gr.drawString(text, textX + 2, textY + 2);
		gr.setColor(textColour);
		gr.drawString(text, textX, textY);
		if(text2 != null)
		{	textX = (width - fontMetrics.stringWidth(text2)) / 2;
			textY = textY + fontMetrics.getAscent() + 1;
			gr.setColor(shadowColour);
			gr.drawString(text2, textX + 2, textY + 2);
			gr.setColor(textColour);
			gr.drawString(text2, textX, textY);
		}
		gr.dispose();
		return buffer1;
	}
	int getInt(BufferedReader br) throws IOException
	{	return Integer.parseInt(br.readLine()); }
	int gameMode = 0;
	int numPronouns = 6;
	/**
	 * Version "1.2" adds a game mode line; any version containing "1." then gives rounds, decoy
	 * count (plus one for the question card) and time limit. Mode 1 always uses two cards per
	 * round.
	 */
	void getVersionSpecific(String version, BufferedReader br) throws IOException
	{	gameMode = 0;
		if(version.equals("1.2"))
			gameMode = getInt(br);
		if(version.contains("1."))
		{	maxRounds = getInt(br);
			roundSize = getInt(br) + 1;
			maxTime = getInt(br);
		}
		if(gameMode == 1)
			roundSize = 2;
	}
	/**
	 * The file lists, in order: optional version line and settings, verb count, pronoun count,
	 * pronouns, verbs, an answer per verb and pronoun, boat types, accent letters, then win and
	 * lose texts.
	 */
	void getData(BufferedReader buffered) throws IOException
	{	String temp = buffered.readLine();
		if(temp.contains("."))
		{	getVersionSpecific(temp, buffered);
			temp = buffered.readLine(); }
		arity = Integer.parseInt(temp);
		numPronouns = getInt(buffered);
		verbs = new String[arity];
		pronouns = new String[numPronouns];
		for(int i = 0; i < numPronouns; i++) pronouns[i] = buffered.readLine();
		for(int i = 0; i < arity; i++) verbs[i] = buffered.readLine();
		answers = new String[arity][];
		for(int i = 0; i < arity; i++)
		{	answers[i] = new String[numPronouns];
			for(int j = 0; j < numPronouns; j++)
			answers[i][j] = buffered.readLine();
		}
		int numBoats = getInt(buffered);
		boatTypes = new int[numBoats];
		for(int i = 0; i < numBoats; i++) boatTypes[i] = getInt(buffered);
		accentsl = buffered.readLine();
		wonText = buffered.readLine();
		lostText = buffered.readLine();
	}
	boolean getWords(String gameName)
	{	try{
			getFromServer(gameName);
			return true;
		} catch (Exception e) { 
			hc.error("Communication Fault"); }
		return false;
	}
	/**
	 * Retries every 2.01 s until a download succeeds, so it returns only on success.
	 */
	boolean getFromServer(String gameName)
	{	while(!getFromServerRetry(gameName))
			try{Thread.sleep(2010);} catch(InterruptedException ie){}
		return true;
	}
	boolean getFromServerRetry(String gameName)
	{	try{
			URL u = new URL(serverName + "gamedata/" + gameName + "data.txt");
			URLConnection connectServer = u.openConnection();
			connectServer.setDoInput(true);
			connectServer.setUseCaches(false);
			InputStreamReader streamReader = new InputStreamReader(connectServer.getInputStream(), "ISO-8859-1");
			BufferedReader buffered = new BufferedReader(streamReader);
			// The first line must be the "HorseClient" header; anything else counts as a failed
			// download and is retried.
			if(!buffered.readLine().equals("HorseClient")) throw new IOException();
			getData(buffered);
			streamReader.close();
			return true;
		} catch (Exception e) { e.printStackTrace(); }
		return false;
	}
	String serverName = "http://www.game-server.example/";
	void getServer()
	{	serverName = Server.getName(hc);
	}
}
