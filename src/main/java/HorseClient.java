/*
 * Runs a four-horse racing game as an applet, or in its own window when started through main. One
 * thread runs setup once and then repeats updateApp and mypaintApp about every 10 ms, drawing into
 * an off-screen buffer that is scaled onto the component. Two fields hold the state: status
 * selects the choose, connecting or running screen, and running_status steps through the phases of
 * a race. A Game object made in getGame supplies connection state, jump counts and the finish
 * order, and this class turns those into horse speeds, jumps, fence resets and sounds. The mouse
 * and key listeners only record input such as clicked and mouseDLocation, and update acts on it in
 * the next frame.
 */
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.swing.ImageIcon;
import javax.swing.JApplet;

/**
 * It implements Runnable so that the same object can drive its own frame loop, and setup registers
 * this object as its own mouse, motion and key listener.
 */
public class HorseClient extends JApplet implements Runnable, MouseListener,
		MouseMotionListener, KeyListener {

	private static final long serialVersionUID = 1L;

	/**
	 * The values status can take. status is a different field from the capitalised Status.
	 */
	int statusType_connecting = 8;
	int statusType_choose = 9;
	int statusType_running = 7;

	/**
	 * The top-level screen. setup and restartGame set it to choose, chooseClicked sets it to
	 * connecting or running, and startRunning sets it to running.
	 */
	int status;

	int offset = 1;

	BufferedImage startNow;
	BufferedImage onePlayer;
	BufferedImage twoPlayer;

	BufferedImage arrow;

	/**
	 * Sound arrays indexed by sound id. initSound fills ids 1 to 14. clipOn records 0 for stopped,
	 * 1 for played once and 2 for looping, as set by stopSound, playSound and loopSound.
	 */
	AudioInputStream[] stream = new AudioInputStream[32];
	AudioFormat[] format = new AudioFormat[32];
	DataLine.Info[] info = new DataLine.Info[32];
	Clip[] clip = new Clip[32];
	int[] clipOn = new int[32];

	/**
	 * Class-path prefix that every image and sound path is built from.
	 */
	String dirname = "/files/";

	/**
	 * When finished is true, mousePressed only checks the lower-right area for a restart, and
	 * drawHorses draws nextImage.
	 */
	boolean finished;
	boolean dropHorse;

	// parameters for game:
	int running_status;
	
	public void mouseClicked(MouseEvent event) {}
	
	/**
	 * The phases held in running_status. processRace moves start to started, and play to sending.
	 * hasSent moves sending to receiving, a new fence moves it to jumping, and it returns to play
	 * once every horse has passed its fence. hasFinished sets finish and finish_line.
	 */
	int running_start = 6;
	int running_started = 9;
	int running_play = 1;
	int running_sending = 5;
	int running_receiving = 2;
	int running_jumping = 3;
	int running_finish = 4;
	int running_finish_line = 7;
	int running_finish_order = 8;

	/**
	 * Returns started, which mypaintApp sets the first time the choose screen is drawn.
	 */
	public boolean checkActive() {
		return started;
	}

	boolean started = false;

	public void mouseExited(MouseEvent event) {
	}

	/**
	 * The requested size is not used. The current component size is clamped to at least 500 by
	 * 300, for example 400x250 becomes 500x300, and is stored as the real size that mouse scaling
	 * and the final blit depend on.
	 */
	public void setSize(int x2, int y2) {
		int xx = this.getSize().width;
		int yy = this.getSize().height;
		if (xx < 500)
			xx = 500;
		if (yy < 300)
			yy = 300;
		super.setSize(xx, yy);
		REALAPPWIDTH = xx;
		REALAPPHEIGHT = yy;
		this.validate();
	}

	GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
	GraphicsDevice device = env.getDefaultScreenDevice();

	/**
	 * Created in getGame, so it is null until a game has been chosen.
	 */
	public Logger logger;

	Frame frame;
	/**
	 * True only when started through main. It enables Escape handling in keyPressed.
	 */
	boolean appMode = false;

	/**
	 * setup reads args[0] as the PIN and args[1] as the name when at least two arguments are
	 * given.
	 */
	static String[] args;

	/**
	 * Wraps the applet in a Frame packed to the given size before calling start, so that setup,
	 * running on the new thread, reads the packed component size.
	 */
	void mainStartup(int width, int height) {
		appMode = true;
		frame = new Frame();
		frame.add(this);
		frame.setPreferredSize(new Dimension(width, height));
		frame.pack();
		frame.setVisible(true);
		start();
	}

	/**
	 * The window takes the full screen size less 48 pixels of height, so a 1920x1080 screen gives
	 * a 1920x1032 window.
	 */
	public static void main(String[] args) {
		
		HorseClient.args = args;

		int endWidth, endHeight;
		endWidth = (int) Toolkit.getDefaultToolkit().getScreenSize()
				.getWidth();
		endHeight = (int) Toolkit.getDefaultToolkit().getScreenSize()
				.getHeight();
		endHeight -= 48;

		new HorseClient().mainStartup(endWidth, endHeight);

	}

	public void mouseEntered(MouseEvent event) {}

	/**
	 * Forwarding the drag keeps mouseLocation current while a button is held.
	 */
	public void mouseDragged(MouseEvent event) {
		mouseMoved(event);
	}

	/**
	 * Escape closes the game only in window mode.
	 */
	public void keyPressed(KeyEvent event) {

		if ((event.getKeyCode() == KeyEvent.VK_ESCAPE) && appMode) {
			stopHorses();
		}

	}

	public void keyReleased(KeyEvent event) {}

	/**
	 * Each typed character goes to the game if one exists. While Status is 0 it is also used for
	 * name or PIN entry.
	 */
	public void keyTyped(KeyEvent event) {
		if (game != null)
			game.typed(event.getKeyChar());
		if (Status == 0) {
			enterNum(event.getKeyChar());
		}
	}

	boolean HorsesActive = false;

	boolean HorsesVisible = false;

	/**
	 * Converts real component pixels to logical buffer coordinates. With APPWIDTH 1000 and
	 * REALAPPWIDTH 500, x 100 becomes 200. Multiplying before dividing keeps integer precision.
	 */
	public synchronized void mouseMoved(MouseEvent event) {
		mouseLocation.x = event.getX() * APPWIDTH / REALAPPWIDTH;
		mouseLocation.y = event.getY() * APPHEIGHT / REALAPPHEIGHT;
	}

	/**
	 * The entry and end state, separate from status. It is 0 during entry, restartNow sets it to
	 * 1, mypaintApp draws the finish message when it is above 1, and drawWon moves 2 to 3 after a
	 * delay.
	 */
	int Status = 0;

	public void initSound(int file) {
		try {
			String urlName = dirname + file + ".wav";

			InputStream in = this.getClass().getResourceAsStream(urlName);
			InputStream bufferedIn = new BufferedInputStream(in);
			stream[file] = AudioSystem.getAudioInputStream( bufferedIn );

			format[file] = stream[file].getFormat();
			info[file] = new DataLine.Info(Clip.class, stream[file].getFormat());
			clip[file] = (Clip) AudioSystem.getLine(info[file]);
			clipOn[file] = 0;
			clip[file].open(stream[file]);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Rewinding to frame 0 makes the next play or loop start from the beginning.
	 */
	public void stopSound( int id) {
		clipOn[id] = 0;
		try {
			clip[id].stop();
			clip[id].setFramePosition(0);
		} catch (Exception e) {
			
		}
	}

	/**
	 * Restarts the clip from its first frame even if it is already playing, and marks it as played
	 * once.
	 */
	public void playSound(int id) {
		clipOn[id] = 1;
		try {
			clip[id].stop();
			clip[id].setFramePosition(0);
			clip[id].start();
		} catch (Exception e) {

		}
	}
	
	/**
	 * Loops the clip from its first frame until stopSound is called for the same id.
	 */
	public void loopSound(int id) {
		clipOn[id] = 2;
		try {
			clip[id].stop();
			clip[id].setFramePosition(0);
			clip[id].loop(Clip.LOOP_CONTINUOUSLY);
		} catch (Exception e) {

		}
	}

	int correctHorses = 0;
	String[] allWords;
	String[] newWords;

	int whichWords = 0;

	/**
	 * The logical drawing size. It starts at 1 and is set in setup, where it can be enlarged
	 * beyond the component so that every frame is scaled when shown.
	 */
	int APPWIDTH = 1;
	int APPHEIGHT = 1;

	float FAPPWIDTH = APPWIDTH;
	float FAPPHEIGHT = APPHEIGHT;

	final float GRAVITY = 100.0f;

	/**
	 * Static, so start can stop a thread left from an earlier instance before it starts a new one.
	 */
	static Thread m_thrApp = null;
	/**
	 * The buffer currently drawn into. mypaintApp reassigns it and its Graphics after each frame.
	 */
	Image m_imgOffScr = null;
	Graphics m_gOffScr = null;
	Color m_clrBg = new Color(120, 43, 123);

	private BufferedImage[] bgImage = new BufferedImage[8];
	private BufferedImage nextImage;

	/**
	 * Holds numHorses + 1 slots, and every loop only touches indexes 0 to numHorses - 1.
	 */
	private Horse[] Horses;

	boolean restart = false;

	/**
	 * Setting Status to 1 leaves the entry state, so keyTyped stops passing characters to
	 * enterNum.
	 */
	public void restartNow() {
		Status = 1;
	}

	boolean resetAllowed = true;

	int[] HorseShuffle;
	String[] HorseWords;

	int numHorses = 0;
	int numPads = 0;

	/**
	 * Key colour. makeTransparent and makeColorTransparent replace only pixels that match it
	 * exactly.
	 */
	Color transPink = new Color(255, 0, 255);

	/**
	 * Each buffer made by the image helpers and setup is recorded here, up to 256, so that
	 * shutDown can flush it.
	 */
	Image[] allLoaded = new Image[256];
	int loadedCount = 0;

	BufferedImage crowdimage;
	BufferedImage fenceimage;
	BufferedImage lineimage;

	FontMetrics fontMetrics;

	Font myFont;
	int horseSize;

	Color textColour = new Color(225, 229, 225);
	Color shadowColour = new Color(125, 120, 125);
	Color darkShadowColour = new Color(25, 30, 26);
	Color whiteColour = new Color(225, 229, 225);

	/**
	 * One fence per lane, indexed like Horses.
	 */
	Fence[] fences;

	/**
	 * Creates the four horses with square frames of a quarter of APPHEIGHT, so an APPHEIGHT of 600
	 * gives 150-pixel frames. Each fence starts at race x -1200. setup must load fenceimage and
	 * config before calling this. Each horse gets frames 0 to 7 from its own image set, and
	 * images[8] stays null.
	 */
	private void makeHorses() {

		numHorses = 4;
		Horses = new Horse[numHorses + 1];
		fences = new Fence[numHorses + 1];

		HorseWords = new String[numHorses + 1];

		int size = (int) (APPHEIGHT * 0.25);

		horseSize = size;

		for (int horsecount = 0; horsecount < numHorses; horsecount++) {

			fences[horsecount] = new Fence(-1200, 0, horsecount,
					fenceimage);

		}

		for (int horsecount = 0; horsecount < numHorses; horsecount++) {

			BufferedImage[] images = new BufferedImage[9];

			// horse 1
			if (horsecount == 0) {
				images[0] = makeTransparent(transPink, loadImage(dirname + "gg1.png"), size, size);
				images[1] = makeTransparent(transPink, loadImage(dirname + "gg2.png"), size, size);
				images[2] = makeTransparent(transPink, loadImage(dirname + "gg3.png"), size, size);
				images[3] = makeTransparent(transPink, loadImage(dirname + "gg4.png"), size, size);
				images[4] = makeTransparent(transPink, loadImage(dirname + "gg5.png"), size, size);
				images[5] = makeTransparent(transPink, loadImage(dirname + "gg6.png"), size, size);
				images[6] = makeTransparent(transPink, loadImage(dirname + "gg7.png"), size, size);
				images[7] = makeTransparent(transPink, loadImage(dirname + "gg9.png"), size, size);
			}

			if (horsecount == 1) {
				images[0] = makeTransparent(transPink, loadImage(dirname + "b1.png"), size, size);
				images[1] = makeTransparent(transPink, loadImage(dirname + "b2.png"), size, size);
				images[2] = makeTransparent(transPink, loadImage(dirname + "b3.png"), size, size);
				images[3] = makeTransparent(transPink, loadImage(dirname + "b4.png"), size, size);
				images[4] = makeTransparent(transPink, loadImage(dirname + "b5.png"), size, size);
				images[5] = makeTransparent(transPink, loadImage(dirname + "b6.png"), size, size);
				images[6] = makeTransparent(transPink, loadImage(dirname + "b7.png"), size, size);
				images[7] = makeTransparent(transPink, loadImage(dirname + "b9.png"), size, size);
			}

			if (horsecount == 2 || horsecount == 4) {// horse3
				images[0] = makeTransparent(transPink, loadImage(dirname + "gb1.png"), size, size);
				images[1] = makeTransparent(transPink, loadImage(dirname + "gb2.png"), size, size);
				images[2] = makeTransparent(transPink, loadImage(dirname + "gb3.png"), size, size);
				images[3] = makeTransparent(transPink, loadImage(dirname + "gb4.png"), size, size);
				images[4] = makeTransparent(transPink, loadImage(dirname + "gb5.png"), size, size);
				images[5] = makeTransparent(transPink, loadImage(dirname + "gb6.png"), size, size);
				images[6] = makeTransparent(transPink, loadImage(dirname + "gb7.png"), size, size);
				images[7] = makeTransparent(transPink, loadImage(dirname + "gb9.png"), size, size);
			}

			if (horsecount == 3 || horsecount == 4) {
				images[0] = makeTransparent(transPink, loadImage(dirname + "bd1.png"), size, size);
				images[1] = makeTransparent(transPink, loadImage(dirname + "bd2.png"), size, size);
				images[2] = makeTransparent(transPink, loadImage(dirname + "bd3.png"), size, size);
				images[3] = makeTransparent(transPink, loadImage(dirname + "bd4.png"), size, size);
				images[4] = makeTransparent(transPink, loadImage(dirname + "bd5.png"), size, size);
				images[5] = makeTransparent(transPink, loadImage(dirname + "bd6.png"), size, size);
				images[6] = makeTransparent(transPink, loadImage(dirname + "bd7.png"), size, size);
				images[7] = makeTransparent(transPink, loadImage(dirname + "bd9.png"), size, size);
			}

			// The start row comes from horsePlaces. For lane 1 with APPHEIGHT 600 this gives 600 *
			// 0.31 = 186.
			int startY = (int) (APPHEIGHT * horsePlaces[horsecount]);

			Horses[horsecount] = new Horse(1, startY, horsecount, images, horseSize);

		}

	}

	/**
	 * Copies img at its own size and writes word centred in a 40-pixel band at the top. The font
	 * shrinks from 54 points down to no less than 6 until the text fits.
	 */
	public BufferedImage makeColorTransparent(Color color, Image img, String word) {
		int padding = 40;

		int toppad = 0;

		BufferedImage image = config.createCompatibleImage(img.getWidth(null),
				img.getHeight(null) + toppad, Transparency.BITMASK);
		allLoaded[loadedCount++] = image;
		Graphics2D g = image.createGraphics();

		g.setComposite(AlphaComposite.Src);
		g.drawImage(img, 0, toppad, null);

		int boxWidth = img.getWidth(null);
		int boxHeight = padding;
		int textWidth = 1;
		int textHeight = 0;
		int baseLine = 0;

		int size = 55;
		// shrink the font until the word fits the image
		int lastX = boxWidth + 1;
		// The pre-decrement means the first size tried is 54. The text must be at most 14/16 of
		// the image width and 14/16 of the 40-pixel band, which is 35 pixels of height. A
		// 200-pixel image allows 175 pixels of text width.
		while (((lastX > (boxWidth * 14 / 16)) || (textHeight > (boxHeight * 14 / 16)))
				&& (--size >= 6)) {
			myFont = new Font(myFontName, Font.PLAIN, size);
			g.setFont(myFont);
			fontMetrics = g.getFontMetrics();
			textWidth = fontMetrics.stringWidth(word);
			textHeight = fontMetrics.getHeight();
			// The baseline sits at the band centre plus a quarter of the ascent, that is 20 +
			// ascent/4.
			baseLine = (boxHeight / 2) + (fontMetrics.getAscent() / 4);
			lastX = textWidth;
		}

		// The text is centred and then moved 3 px right and 4 px down. With boxWidth 200 and
		// textWidth 100, textX = (200 - 100) / 2 + 3 = 53.
		int textX = boxWidth, textY = baseLine;
		textX -= textWidth;
		textX /= 2;
		textY += 4;
		textX += 3;

		// Key-colour pixels are replaced with 0x8F1C1C before the text is drawn, so the text
		// pixels are not replaced.
		for (int i = 0; i < image.getHeight(); i++) {
			for (int j = 0; j < image.getWidth(); j++) {
				if (image.getRGB(j, i) == color.getRGB()) {
					image.setRGB(j, i, 0x8F1C1C);
				}
			}
		}

		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		// The lighter copy is drawn 2 px down and to the right first, and the darker text is drawn
		// over it.
		g.setColor(new Color(190, 190, 120));
		g.drawString(word, textX + 2, textY + 2);
		g.setColor(new Color(100, 100, 54));
		g.drawString(word, textX, textY);
		g.dispose();
		return image;
	}

	/**
	 * Index of a horse that drawHorses leaves out. The value -1 leaves none out.
	 */
	int selected = -1;
	int X;

	Main menus;

	int REALAPPWIDTH, REALAPPHEIGHT;

	/**
	 * Keeps the aspect ratio: a 400x200 image scaled to height 100 gets width 200. This relies on
	 * loadImage returning a fully loaded image, because getWidth(null) is -1 while the width is
	 * unknown.
	 */
	public BufferedImage makeTransparent(Color color, Image img,
			int height) {
		double ratio = img.getWidth(null) * 1.0 / (img.getHeight(null) * 1.0);
		int width = (int) (ratio * height);
		return makeTransparent(color, img, width, height);
	}

	/**
	 * Scales img into a BITMASK image and replaces key-colour pixels with 0x8F1C1C. It then draws
	 * that result into a second image of the same size and returns the second image.
	 */
	public BufferedImage makeTransparent(Color color, Image img, int width,
			int height) {
		BufferedImage image = config.createCompatibleImage(width, height,
				Transparency.BITMASK);
		allLoaded[loadedCount++] = image;
		Graphics2D g = image.createGraphics();

		// The Src composite copies the source pixels, alpha included, instead of blending them
		// over the new image.
		g.setComposite(AlphaComposite.Src);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.drawImage(img, 0, 0, width, height, null);

		for (int i = 0; i < image.getHeight(); i++) {
			for (int j = 0; j < image.getWidth(); j++) {
				
				if (  image.getRGB( j, i)==color.getRGB()) {
				
					image.setRGB( j, i, 0x8F1C1C);
				}
			}
		}

		BufferedImage copy = config.createCompatibleImage(width, height,
				Transparency.BITMASK);
		allLoaded[loadedCount++] = image;

		copy.getGraphics().drawImage(image, 0, 0, this);

		g.dispose();
		return copy;
	}

	/**
	 * Same key-colour replacement at the image's own size, with no scaling.
	 */
	public BufferedImage makeTransparent(Color color, Image img) {
		int toppad = 0;
		BufferedImage image = config.createCompatibleImage(img.getWidth(null),
				img.getHeight(null) + toppad, Transparency.BITMASK);
		allLoaded[loadedCount++] = image;
		Graphics2D g = image.createGraphics();

		g.setComposite(AlphaComposite.Src);
		g.drawImage(img, 0, toppad, null);

		for (int i = 0; i < image.getHeight(); i++) {
			for (int j = 0; j < image.getWidth(); j++) {
				if (image.getRGB(j, i) == color.getRGB()) {
					image.setRGB(j, i, 0x8F1C1C);
				}
			}
		}

		g.dispose();
		return image;
	}

	/**
	 * If the component is smaller than these, setup enlarges the logical buffer.
	 */
	int minwidth = 749;
	int minheight = 449;

	int splashes = 0;

	BufferedImage shadow;

	String myFontName = "Comic Sans MS";

	/**
	 * Only clears appstarted, so that start creates the thread. All loading is left to setup,
	 * which runs on that thread.
	 */
	public void init() {
		appstarted = false;
	}

	public void setup() {

		env = GraphicsEnvironment.getLocalGraphicsEnvironment();
		device = env.getDefaultScreenDevice();
		config = device.getDefaultConfiguration();

		// Splits the decoded document URL on ?, = and &. The tokens are base, key, name, key and
		// PIN, so "page?a=X&b=77" gives the name X and the PIN 77. Any failure, such as too few
		// tokens, is ignored and the name and PIN stay as they were.
		try {
			String str;
			str = URLDecoder.decode(getDocumentBase().toString(), "UTF-8");
			Scanner s = new Scanner(str);
			s.useDelimiter("[?=&]");
			s.next();
			s.next();
			String NAME = s.next();
			s.next();
			String PIN = s.next();
			s.close();

			enterName = false;
			nameEntry = NAME;
			textPin = PIN;
			pinEntered = true;

		} catch (Exception error) {
		}

		// Command-line values are applied after the URL values, so they take precedence.
		if (args != null && args.length > 1) {
			textPin = args[0];
			nameEntry = args[1];
		}

		onePlayer = makeTransparent(transPink, loadImage(dirname + "1player.png"));
		twoPlayer = makeTransparent(transPink, loadImage(dirname + "2player.png"));

		setBackground(m_clrBg);

		APPWIDTH = this.getSize().width;
		APPHEIGHT = this.getSize().height;

		this.resize(APPWIDTH, APPHEIGHT);
		REALAPPHEIGHT = APPHEIGHT;
		REALAPPWIDTH = APPWIDTH;

		// Enlarges the logical size but keeps the aspect ratio. A 600x400 component has ratio 1.5,
		// so width becomes 749*5/4 = 936 and height 624. A 1000x300 component instead gets height
		// 561 and width 1870.
		double ratio = ((double) APPWIDTH) / (APPHEIGHT);
		if (APPWIDTH < minwidth) {
			APPWIDTH = (minwidth * 5) / 4;
			APPHEIGHT = (int) (APPWIDTH / ratio);
		}

		if (APPHEIGHT < minheight) {
			APPHEIGHT = (minheight * 5) / 4;
			APPWIDTH = (int) (APPHEIGHT * ratio);
		}

		Status = 0;

		try {
			// screen[1] refers to the same image as screen[0], so the buffer swap in mypaintApp
			// alternates between two references to one image.
			screen[0] = config.createCompatibleImage(APPWIDTH, APPHEIGHT);
			allLoaded[loadedCount++] = screen[0];
			screen[1] = screen[0];

			m_imgOffScr = screen[0];

			m_gOffScr = m_imgOffScr.getGraphics();

		} catch (Exception err) {
			System.out.println("Failed to set up graphics");
			m_imgOffScr = null;
			m_gOffScr = null;
			return;
		}

		m_gOffScr.setColor(m_clrBg);
		m_gOffScr.fillRect(0, 0, APPWIDTH, APPHEIGHT);
		// arrow and startNow load the same image, scaled to squares of 1/12 and 1/8 of APPHEIGHT.
		arrow = makeTransparent(transPink, loadImage(dirname + "next_sp.png"),
				APPHEIGHT / 12, APPHEIGHT / 12);

		startNow = makeTransparent(transPink, loadImage(dirname + "next_sp.png"),
				APPHEIGHT / 8, APPHEIGHT / 8);

		addMouseListener(this);
		addMouseMotionListener(this);
		addKeyListener(this);

		setFocusable(true);
		requestFocus();

		status = statusType_choose;

		// After 1600 ms the timer asks for focus again and then cancels itself, which ends its
		// thread.
		Timer gainFocus = new Timer();

		gainFocus.schedule(new TimerTask() {
			@Override
			public void run() {
				requestFocusInWindow();
				requestFocus();
				gainFocus.cancel();
			}

		}, 1600);

		// The spacing between finishing places. An APPWIDTH of 936 gives 104.
		end_gap = APPWIDTH / 9;

		// The ids are tied to later use. 2 to 5 loop at high speed, 6 to 9 loop at middle speed,
		// 10 and 11 alternate on a fence hit, 12 and 13 play at the finish and 14 plays with each
		// fence hit.
		initSound(1); // start music
		initSound(2); // horse 1 music
		initSound(3); // horse 2 music
		initSound(4); // horse 3
		initSound(5); // horse 4
		initSound(6); // horse beats 1
		initSound(7); // horse beats 2
		initSound(8); // horse beats 3
		initSound(9); // horse beats 4
		initSound(10); // neighing
		initSound(11);
		initSound(12); // win
		initSound(13); // lose
		initSound(14); // fence clatter

		allWords = new String[1024];

		allWords[0] = " ";

		correctHorses = 0;

		finished = false;
		dropHorse = false;

		// With APPHEIGHT 624 this gives shadowsize 143 and a shadow of 71 by 22 pixels.
		int shadowsize = (int) (APPHEIGHT * 0.23);

		shadow = makeTransparent(transPink, loadImage(dirname + "shadow.png"),
				shadowsize / 2, shadowsize * 2 / 13);

		crowdimage = makeTransparent(transPink, loadImage(dirname + "bg.jpg"),
				APPHEIGHT / 3);
		fenceimage = makeTransparent(transPink, loadImage(dirname + "fence.png"),
				APPHEIGHT / 6);
		lineimage = makeTransparent(transPink, loadImage(dirname + "line.png"),
				APPHEIGHT / 6);

		nextImage = makeColorTransparent(transPink,
				loadImage(dirname + "next.png"), "");

		bgImage[0] = makeTransparent(transPink,
				loadImage(dirname + "track_3.png"), APPHEIGHT / 2);

		makeHorses();

		// Horizontal stagger of each lane as a fraction of horseSize. With 150-pixel horses, lane
		// 3 is drawn 104 px further right.
		horseOffsets = new double[4];

		horseOffsets[0] = 0.0;
		horseOffsets[1] = 0.23;
		horseOffsets[2] = 0.465;
		horseOffsets[3] = 0.695;

		Graphics g0 = screen[0].getGraphics();
		g0.setColor(m_clrBg);
		g0.fillRect(0, 0, APPWIDTH, APPHEIGHT);

		Graphics g1 = screen[1].getGraphics();
		g1.setColor(m_clrBg);
		g1.fillRect(0, 0, APPWIDTH, APPHEIGHT);

	}

	/**
	 * lanePlaces gives the y of fences and lines, and horsePlaces gives the y where each horse
	 * starts, both as fractions of APPHEIGHT.
	 */
	double[] lanePlaces = { 0.28, 0.38, 0.48, 0.58 };
	double[] horsePlaces = { 0.21, 0.31, 0.42, 0.53 };

	boolean appstarted = false;

	boolean appRunning = true;

	/**
	 * Horse indexes from first to last, received from the game. It is null until received and is
	 * cleared by restartGame.
	 */
	int[] finalOrder = null;
	int[] myOrder = null;

	/**
	 * Parses the game's finish line, such as "2,0,3,1", once, and accepts it only if it has at
	 * least numHorses entries. While the current order differs from it, the speeds are steered and
	 * false is returned. It returns true once the order matches, or when no complete order has
	 * arrived yet. processRace ignores the result.
	 */
	private boolean hasFinished(double timeDiff) {

		running_status = running_finish;
		if (running_status == running_finish_line)
			return false;

		if (finalOrder == null) {
			String[] gotFinalOrder = game.getFinishOrder(timeDiff);

			if (gotFinalOrder == null)
				return false;
			if (gotFinalOrder[0] == null)
				return false;

			String line = gotFinalOrder[0];

			String[] arr = line.split(",");
			int[] order = new int[arr.length];

			for (int i = 0; i < arr.length; i++)
				order[i] = Integer.parseInt(arr[i]);

			if (arr.length >= numHorses)
				finalOrder = order;
		}

		if (finalOrder != null) {

			// check running horse order against final horse order
			int[] runningOrder = getOrder();
			// Every pass first sets all four horses back to runSpeed. At the first place that
			// differs, the steering speeds are 307.5, 290, 272.5 and 255 for the final first to
			// fourth, so the field sorts itself out.
			for (int m = 0; m < finalOrder.length; m++) {

				Horses[finalOrder[0]].setSpeed(runSpeed);
				Horses[finalOrder[1]].setSpeed(runSpeed);
				Horses[finalOrder[2]].setSpeed(runSpeed);
				Horses[finalOrder[3]].setSpeed(runSpeed);

				if (runningOrder[m] != finalOrder[m]) {
					Horses[finalOrder[0]].setSpeed(runSpeed + fenceSpeed / 2.0);
					Horses[finalOrder[1]].setSpeed(runSpeed + 0.0);
					Horses[finalOrder[2]].setSpeed(runSpeed - fenceSpeed / 2.0);
					Horses[finalOrder[3]].setSpeed(runSpeed - fenceSpeed);
					return false;
				}
			}

			running_status = running_finish_line;
			// Puts the finish just past the right edge of the view in race units, where pixels = x
			// * horseSize / 230. With screenX 3000, horseSize 150 and APPWIDTH 936: 4600 + 1435 +
			// 300 = 6335.
			finishX = screenX * 230.0 / horseSize + APPWIDTH * 230 / horseSize + horseSize + horseSize;

		}

		return true;
	}

	/**
	 * pos counts the horses behind horse i, plus ties with an index no greater than i, itself
	 * included, so pos runs from 1 to numHorses. output[numHorses - pos] puts the leader at index
	 * 0. With x values 10, 30, 20 and 5 the result is 1, 2, 0, 3. As a side effect every horse is
	 * set to runSpeed.
	 */
	public int[] getOrder() {
		int[] output = new int[numHorses];
		for (int i = 0; i < numHorses; i++) {
			int pos = 0;
			for (int j = 0; j < numHorses; j++) {
				if (Horses[i].getX() > Horses[j].getX())
					pos++;
				if ((Horses[i].getX() == Horses[j].getX()) && (i >= j))
					pos++;
			}
			output[numHorses - pos] = i;
			Horses[i].setSpeed(runSpeed);
		}
		return output;
	}

	/**
	 * The thread is created only once per appstarted cycle, and any thread stored in the static
	 * field is stopped first.
	 */
	public void start() {
		appRunning = true;
		// Creates the thread for the application
		if (!appstarted) {
			appstarted = true;
			if (m_thrApp != null)
				m_thrApp.stop();
			m_thrApp = new Thread(this);
			m_thrApp.start();
		}
	}

	/**
	 * Asks the browser to close the page through the applet context. If that call throws, as it
	 * does without an applet context, the process exits.
	 */
	public void stopHorses() {

		try {
			this.getAppletContext().showDocument( new URL("javascript:close();"));
		} catch ( Exception e ) {
			System.out.println( "URL error");
			System.exit(0);
		}
	}

	/**
	 * The frame loop sees this after its current frame and then calls shutDown.
	 */
	public void stop() {
		appRunning = false;
	}

	/**
	 * Stops and closes every clip, hides the component and flushes every recorded image. It can
	 * run twice, from run and from destroy, because the second pass finds only null entries.
	 */
	void shutDown() {

		for (int i = 0; i < clip.length; i++) {
			if (clip[i] != null) {
				stopSound(i);
				clip[i].close();
			}
			clip[i] = null;
		}

		this.setVisible(false);

		for (int i = 0; i < allLoaded.length; i++) {
			if (allLoaded[i] != null) {
				allLoaded[i].flush();
				allLoaded[i] = null;
			}
		}
		Runtime.getRuntime().gc();

	}

	public void destroy() {
		shutDown();
	}

	/**
	 * paint, update(Graphics) and repaint do nothing, so AWT repaint requests draw nothing. All
	 * drawing comes from the frame loop.
	 */
	public void paint(Graphics g) {};
	
	GraphicsConfiguration config = GraphicsEnvironment
			.getLocalGraphicsEnvironment().getDefaultScreenDevice()
			.getDefaultConfiguration();

	public HorseClient() {

		env = GraphicsEnvironment.getLocalGraphicsEnvironment();
		device = env.getDefaultScreenDevice();
		config = device.getDefaultConfiguration();
		if (config == null)
			System.out.println("config error");

		getSize();

	}

	public void update(Graphics g) {
	}

	/**
	 * Runs setup on this thread. If setup could not create a buffer, the thread ends without
	 * entering the loop. Otherwise each frame updates state, paints, and then sleeps 10 ms. An
	 * interrupt ends the loop.
	 */
	public void run() {

		setup();

		if (m_gOffScr == null) {
			System.out.println("no buffer");
			return;
		}

		while ((appRunning) ) {
			Graphics g = getGraphics();
			updateApp();
			mypaintApp(g);
			g.dispose();
			// Delay for timing
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				stop();
			}
		}

		shutDown();
	}

	void dropped() {
	}

	boolean dragMode = false;

	/**
	 * Sets dropHorse only while dragMode is on.
	 */
	public void mouseReleased(MouseEvent event) {

		if (dragMode) {
			dropHorse = true;
		}
	}

	int numFinished = 0;
	int[] horseFinished = new int[4];

	int end_gap = 105;

	double fenceGap = 1700.0;
	int loops = 1;

	/**
	 * Race seconds so far. During the window from 2.5 to 3.5 seconds the horses are launched.
	 */
	double totalTime = 0.0;
	double startTime = 2.5;
	double startupTime = 1.0;

	/**
	 * runSpeed is the normal speed in race units per second. fenceSpeed sets the size of the speed
	 * changes after fences and at the finish.
	 */
	double runSpeed = 290.0;

	double fenceSpeed = 35.0;

	boolean playAlone = false;

	/**
	 * Hit-tests a band three images wide, centred on the screen, using the press position. The
	 * left half chooses solo play, which goes straight to running, and the right half chooses
	 * connecting. With APPWIDTH 936 and 200-pixel images the band runs from 168 to 768 and splits
	 * at 468, so a press at x 500 picks two players.
	 */
	void chooseClicked() {

		int xx = (APPWIDTH - onePlayer.getWidth()) / 2;
		int yy = (APPHEIGHT - onePlayer.getHeight()) / 2;

		if ((mouseDLocation.y < yy) || (mouseDLocation.y > yy + onePlayer.getHeight()))
			return;

		xx -= onePlayer.getWidth();

		if ((mouseDLocation.x < xx) || (mouseDLocation.x > xx + (onePlayer.getWidth() * 3)))
			return;

		// OK, inside boundary of boxes, now choose end attached to mouse

		int other = xx + (onePlayer.getWidth() / 2) + onePlayer.getWidth();

		playAlone = true;
		if (mouseDLocation.x > other)
			playAlone = false;

		status = statusType_connecting;
		if (playAlone)
			status = statusType_running;

		getGame();
	}

	/**
	 * A pending click is handled first, and most click paths return early, so game processing is
	 * skipped for that frame. After that come game.processGame and then the connecting or race
	 * step.
	 */
	public void update(double diff) {

		if (clicked) {
			clicked = false;

			if (status == statusType_choose) {
				chooseClicked();
				return;
			}

			// After a finish, a click restarts only once the game has ended and the summed horse
			// speeds are below 1, so every horse has stopped.
			if (((running_status == running_finish_line)
					|| (running_status == running_finish))
					&& (game != null) && (game.gameended())) {

				// check how many are moving:
				double m = 0;
				for (int i = 0; i < numHorses; i++)
					m += Horses[i].getSpeed();

				if ( m < 1.0)
				
					restartGame();
				return;
			}

			if (status == statusType_connecting) {

				// The start-now button is the startNow image in the top-right corner, and both
				// coordinates must fall inside it.
				if (mouseDLocation.x > (APPWIDTH - startNow.getWidth(null)))

					if (mouseDLocation.y < startNow.getHeight(null)) {

						game.startNow();
					}

				return;
			}

			if (game != null)
				game.clicked(mouseDLocation.x, mouseDLocation.y);

		}

		if (game != null)
			game.processGame(diff);

		if (fences[0] == null) {
			System.out.println("null fences!");
			return;
		}

		if (status == statusType_connecting)
			processConnecting(diff);

		if (status == statusType_running)
			processRace(diff);

	}

	double delayTimer = 0.0;

	/**
	 * delayTimer counts up while connectStatus is 1 and resets otherwise. A value above 10
	 * switches to the race screen.
	 */
	void processConnecting(double diff) {

		if (game.connectStatus() == 1)
			delayTimer += diff;
		else
			delayTimer = 0.0;

		if (game.connectStatus() > 10) {// started!
			startRunning();
			if (game.connectStatus() > 11)
				goingFirst = false;
		}

		game.processConnection(diff);

	}

	boolean goingFirst = false;

	void startRunning() {

		status = statusType_running;
	}

	/**
	 * Clears the buffer through m_gOffScr, then draws onto g, which mypaintApp takes from the same
	 * buffer. The two images sit one image-width apart, at the centre minus 1.5 widths and the
	 * centre plus 0.5 widths, matching chooseClicked.
	 */
	void drawChoose(Graphics g) {

		m_gOffScr.setColor(m_clrBg);
		m_gOffScr.fillRect(0, 0, APPWIDTH, APPHEIGHT);
		myFont = new Font(myFontName, Font.PLAIN, 18);

		int xx = (APPWIDTH - onePlayer.getWidth()) / 2;
		int yy = (APPHEIGHT - onePlayer.getHeight()) / 2;

		xx -= onePlayer.getWidth();
		g.drawImage(onePlayer, xx, yy, this);
		xx += onePlayer.getWidth();
		xx += onePlayer.getWidth();
		g.drawImage(twoPlayer, xx, yy, this);

	}

	double helloTimer = 20.0;

	/**
	 * A 25-point dark copy is drawn 2 px down and to the right first, so the light text looks
	 * shadowed.
	 */
	void drawMessage(int x, int y, String text, Graphics2D d) {

		int shadow = 2;
		d.setFont(new Font(myFontName, Font.PLAIN, 25));
		d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		d.setColor(darkShadowColour);
		d.drawString(text, x + shadow, y + shadow);
		d.setColor(textColour);
		d.drawString(text, x, y);

	}

	/**
	 * The message depends on connectStatus and the player count. With two players joined it reads
	 * "Waiting for 2 opponents...", and with more than three it waits for the start. The start-now
	 * button appears once connectStatus is positive, matching the hit test in update.
	 */
	void drawConnecting(Graphics2D d) {

		m_gOffScr.setColor(m_clrBg);
		m_gOffScr.fillRect(0, 0, APPWIDTH, APPHEIGHT);

		String message = "Connecting....";

		int players = game.getConnection().getPlayers();

		if (game.connectStatus() > 0) message ="Waiting for " + (4-players) + " opponents...";

		if (game.connectStatus() > 1) {
		
			message ="Waiting for " + (4-players) + " opponents...";
			if (players>3) message = "Waiting for start...";
					
		}
		drawMessage(10, APPHEIGHT - 32, message, d);

		if (game.connectStatus() > 0) {

			int xx = APPWIDTH - startNow.getWidth(null);
			d.drawImage(startNow, xx, 0, this);
		}

	}

	/**
	 * Callback that only moves sending to receiving and leaves other phases unchanged.
	 */
	public void hasSent() {
		if (running_status == running_sending)
			running_status = running_receiving;
	}

	int neigh = 0;

	/**
	 * The XOR alternates between neigh sounds 10 and 11 on each hit, and the clatter plays every
	 * time. lane is not used.
	 */
	public void hitFence( int lane) {
		playSound(neigh + 10);
		neigh = neigh ^ 1;
		playSound( 14);// fence clatter
	}

	/**
	 * Seconds since the start sound. drawHorses uses it to fade the arrow.
	 */
	double nameTime = 0.0;

	/**
	 * One race step of diff seconds. It advances the phase machine, chooses sounds, applies
	 * jump-based speeds, moves fences and horses, and finally moves the camera.
	 */
	void processRace(double diff) {

		totalTime += diff;
		nameTime += diff;

		if (running_status == running_start) {
			// make "GO " noise
			playSound(1);
			nameTime = 0;
			running_status = running_started;
		}

		// Gallop sound i+2 loops when speed is above 170 and the horse is on the ground (ZP <= 0).
		// Beat sound i+6 loops for speeds above 20 up to 170. The clipOn checks stop a loop from
		// restarting every frame. A horse at 290 on the ground loops only i+2.
		for (int i = 0; i < numHorses; i++) {

			if ((Horses[i].getSpeed() > 170) && (Horses[i].getZP() <= 0)) {
				if (clipOn[i + 2] == 0)
					loopSound(i + 2);
			} else if (clipOn[i + 2] != 0)
				stopSound(i + 2);

			if ((Horses[i].getSpeed() > 20) && (Horses[i].getSpeed() <= 170) && (Horses[i].getZP() <= 0)) {
				if (clipOn[i + 6] == 0)
					loopSound(i + 6);
			} else if (clipOn[i + 6] != 0)
				stopSound(i + 6);
		}
			
		

		// Every frame in this one-second window forces play, calls cardsOn(0) and gives each horse
		// runSpeed plus up to 12 at random.
		if ((totalTime > startTime) && (totalTime <= startTime + startupTime)) {

			running_status = running_play;

			game.cardsOn(0);

			for (int i = 0; i < numHorses; i++)
				Horses[i].setSpeed(runSpeed + Math.random()*12.0);
		}

		// Play lasts one frame. It turns the cards on and then waits in sending until hasSent
		// moves to receiving.
		if (running_status == running_play) {

			game.cardsOn(); // turn answer box on

			if (game.gameOver()) {

				for (int i = 0; i < numHorses; i++)
					Horses[i].setSpeed(runSpeed);

			}

			running_status = running_sending;
		}

		// When the game reports a new fence, all fences are placed just past the right edge of the
		// view, using the same formula as finishX.
		if (running_status == running_receiving)

			if (game.newFence(diff)) {

				// reset all fences to the correct place
				for (int i = 0; i < numHorses; i++)
					fences[i].reset(screenX * 230.0 / horseSize + APPWIDTH*230/horseSize + horseSize + horseSize);

				running_status = running_jumping;
			}

		// Returns to play only when every horse is ahead of its own fence.
		if (running_status == running_jumping) { // till all horses past
													// fence

			int good = 0;
			for (int i = 0; i < numHorses; i++) {
				if ((Horses[i].getX() - fences[i].getX()) > 0)
					good++;
			}

			if (good == numHorses)
				running_status = running_play;
		}

		// While the game is over, the finish order is checked and game.ended is called on every
		// frame.
		if ((running_status == running_play) || (running_status == running_finish))
			if (game.gameOver()) {
				hasFinished(diff);

				game.ended();

			}

		// take game values and use to turn race into a game

		for (int i = 0; i < numHorses; i++) { // horses

			// check if jumping, in the right area
			if (((running_status == running_jumping) || (running_status == running_sending))
					&& ((Horses[i].getX() - fences[i].getX()) > 0)
					&& ((Horses[i].getX() - fences[i].getX()) < 230))
			{
				// Up to 230 units past the fence, speed is runSpeed + (val - 0.5) * fenceSpeed.
				// val 0.5 keeps 290, val 1 gives 307.5 and val 0 gives 272.5. A horse more than
				// 700 units behind another takes at least that horse's speed.
				double val = 1.0 - (game.getJumps()[i] / game.getMax());
				double spedup = runSpeed + (val - .5) * fenceSpeed;
				// check surrounding horses
				for (int j = 0; j < numHorses; j++) // neighbours
					if ((Horses[j].getX() - Horses[i].getX()) > 700)
						spedup = Math.max(spedup, Horses[j].getSpeed());
				Horses[i].setSpeed(spedup);
			}

			// A small jump plays from 100 units before the fence to 140 units past it.
			if (((Horses[i].getX() - fences[i].getX()) > -100)
					&& ((Horses[i].getX() - fences[i].getX()) < 140.0))
				Horses[i].jumplet();

			// The full jump starts 240 to 190 units before the fence, and only while the horse has
			// jumps left. Its gallop loop stops, and clipOn lets it start again once the horse
			// lands.
			if (((Horses[i].getX() - fences[i].getX()) > -240.0)
					&& ((Horses[i].getX() - fences[i].getX()) < -190.0)
				&& (game.getJumps()[i] < game.getMax())) {
				Horses[i].jump();

				stopSound( i+2);
				
			}

		}

		for (int i = 0; i < numHorses; i++) {

			if (fences[i].checkHit( Horses[i]))
				hitFence( i);

			fences[i].updateFence(diff);
			// Past finishX a horse runs at runSpeed. Once finalOrder is known, it stops at a
			// target that grows with its place. With horseSize 150 and end_gap 104, the lane-0
			// winner stops 104.25 + 416 = 520.25 past finishX.
			if (Horses[i].getX() > finishX) {
				Horses[i].setSpeed(runSpeed);

				if (finalOrder != null) {
					// final places are put into horses properly, we can use the
					// finished times and line

					int[] finalplaces = new int[numHorses];

					for (int k = 0; k < numHorses; k++)
						finalplaces[finalOrder[k]] = k;

					double trueX = finishX - horseSize * horseOffsets[i] + horseSize * horseOffsets[3]
							+ ((4 - finalplaces[i]) * end_gap);

					if (Horses[i].getX() > trueX)
						Horses[i].setSpeed(0.0);

				}

			}

		}

		// Positions are advanced only after every speed for this step has been set.
		for (int i = 0; i < numHorses; i++)
			Horses[i].updateHorse(diff);

		// "screenX" function
		if (numHorses >= 1)
			screenX = (Horses[myHorse].getX() * horseSize) / 230.0 - (APPWIDTH / 2) + horseSize / 2;

		if (screenX < 0)
			screenX = 0;

	}

	/**
	 * mouseLocation follows movement. mouseDLocation holds the last press, in logical coordinates.
	 */
	private Point mouseLocation = new Point();
	private Point mouseDLocation = new Point(); // starting point of any
	// mouse drag
	boolean clicked = false;

	/**
	 * Sets clicked for update to handle in the next frame. In the finished state the restart test
	 * uses the last moved position, not the press position.
	 */
	public void mousePressed(MouseEvent event) {

		clicked = true;

		mouseDLocation.x = event.getX() * APPWIDTH / REALAPPWIDTH;
		mouseDLocation.y = event.getY() * APPHEIGHT / REALAPPHEIGHT;

		if (finished) {
			int yy = APPHEIGHT - 80;
			if ((mouseLocation.x > APPWIDTH / 2) && (mouseLocation.y > yy))

				restart = true;

			return;
		}

		if ((selected < 0) || dragMode == false)
			dropHorse = true;

	}

	/**
	 * Retries every 310 ms until loadImage returns an image, so it does not return while the
	 * resource is missing.
	 */
	public Image loadImageSync(String locn) {
		Image image = loadImage(locn);
		while (image == null) {
			try {
				Thread.sleep(310);
			} catch (InterruptedException e) {
			}
			image = loadImage(locn);
		}
		return image;
	}

	/**
	 * Reads the whole resource into memory and builds the image with Toolkit. The ImageIcon
	 * wrapper waits for loading, so width and height are known on return. A missing or unreadable
	 * resource prints a stack trace and gives null.
	 */
	public Image loadImage(String locn) {

		Image img = null;

		try {

			InputStream in = this.getClass().getResourceAsStream(locn);

			InputStream bufferedIn = new BufferedInputStream(in);

			byte[] bytebuff = bufferedIn.readAllBytes();
			int len = bytebuff.length;
			bufferedIn.close();
			img = Toolkit.getDefaultToolkit().createImage(bytebuff, 0, len);

		} catch (Exception e) {
			e.printStackTrace();
		}
		if (img != null) {
			ImageIcon ii = new ImageIcon(img);
			return ii.getImage();
		} else
			return null;
	}

	boolean pinEntered = false;

	/**
	 * A character is appended while the text is at most 10 long, so entries reach 11 characters.
	 */
	int maxTextLen = 10;
	int waitTimer = 0;

	String textPin = "407";

	String endMessage = "Well done, you have finished!";

	Game game;

	/**
	 * waitTimer counts frames. After 220 frames in Status 2 it moves to 3, which makes mypaintApp
	 * pause 310 ms per frame. The text is drawn red, offset 1 px, and then light over it.
	 */
	void drawWon() {
		int shadow = 1;
		waitTimer++;

		if ((Status == 2) && (waitTimer > 220))
			Status = 3;

		Font font = new Font(myFontName, Font.PLAIN, 46);

		Graphics2D d = (Graphics2D) m_imgOffScr.getGraphics();

		int goX = 32, goY = APPHEIGHT * 5 / 8;

		d.setFont(font);
		d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		d.setColor(new Color(180, 50, 28));

		
		d.drawString( endMessage, goX + shadow, goY + shadow);

		d.setColor( new Color( 220,220,220));

		d.drawString( endMessage, goX, goY);
	}

	/**
	 * The order matters. The server name is needed by Logger, myHorse comes from the game after
	 * makeImages, and running_start makes the next race step play the start sound.
	 */
	void getGame() {

		getServer();

		game = new Game(APPWIDTH, APPHEIGHT, numHorses, this,textPin, playAlone);
		restartNow();
		logger = new Logger(textPin, nameEntry, serverName);
		game.setLogger(logger);
		logger.logMessage("Horse START!");

		game.makeImages(textPin);

		myHorse = game.getNumber();

		running_status = running_start;

		game.setName(nameEntry);
		
		

	}

	/**
	 * Returns to the choose screen. Timers and flags are reset, finishX is moved far away so
	 * finish checks stay idle, and each fence is placed at APPWIDTH*1913/2, which is 895284 for a
	 * width of 936. Clearing game sends the next click to chooseClicked.
	 */
	void restartGame() {
		delayTimer = 0.0;

		running_status = running_start;
		status = statusType_choose;

		screenX = 0.0;

		totalTime = 0.0;

		finishX = 0.023e9; // 23000000.0;

		finalOrder = null;

		for (int i = 0; i < clipOn.length; i++)
			clipOn[i] = 0;

		for (int i = 0; i < numHorses; i++) {
			fences[i].reset(screenX + (APPWIDTH) * 1913 / 2);
			Horses[i].reset();
		}
		game = null;
	}

	/**
	 * True when a game exists, the screen is not the choose screen, and either the game has waited
	 * longer than 50 (helloTimer 20 * 2.5) or connectStatus is below 3.
	 */
	boolean canDisconnect() {

		if (game == null)
			return false;
		if (status == statusType_choose)
			return false;

		if (game.getWaiting() > (helloTimer * 2.5))
			return true;

		if (game.connectStatus() < 3)
			return true;

		return false;

	}

	void drawDis(Graphics g) {

		if (!canDisconnect())
			return;

		int xx = APPWIDTH - onePlayer.getWidth();
		g.drawImage(onePlayer, xx, 0, this);

	}

	void drawEntry() {
	}

	boolean enterName = true;

	String nameEntry = "";

	/**
	 * Edits the name until Enter is pressed on non-empty text, then edits the PIN in the same way.
	 * Backspace removes the last character. The name accepts letters and spaces, and the PIN
	 * accepts digits and spaces.
	 */
	void enterNum(char ch) {

		String str = textPin;
		if (enterName)
			str = nameEntry;

		boolean done = false;

		if (ch == KeyEvent.VK_BACK_SPACE) {
			if (str.length() > 0)
				str = str.substring(0, str.length() - 1);
		}
		if (ch == KeyEvent.VK_ENTER) {
			if (str.length() > 0)
				done = true;
		}

		if (enterName) {
			if ((Character.isLetter(ch) || ch == ' ') && (str.length() <= maxTextLen))
				str += ch;
			nameEntry = str;
			if (done)
				enterName = false;
		} else {
			if ((Character.isDigit(ch) || (ch == ' ')) && (str.length() <= maxTextLen))
				str += ch;
			textPin = str;
			if (done)
				pinEntered = true;
		}

	}

	public void repaint() {

	}

	/**
	 * Builds the frame in the current buffer in a fixed order: entry, connecting, choose, cards
	 * with horses, and the finish overlay. It then scales screen[drawScreen] to the real size and
	 * flips drawScreen between 0 and 1.
	 */
	void mypaintApp(Graphics g) {

		Graphics2D g2d = (Graphics2D) m_imgOffScr.getGraphics();

		if (Status == 0)
			drawEntry();

		if (status == statusType_connecting)
			drawConnecting(g2d);

		if (status == statusType_choose) {
			started = true;
			drawChoose(g2d);
		}

		// game must be non-null whenever status is running, as getGame ensures.
		if (status == statusType_running)
			game.drawCards(g2d);

		if (status == statusType_running)
			drawHorses(g2d);

		if (Status > 1) {
			
			drawWon();

			if (Status > 2) {
				try {
					Thread.sleep(310);
				} catch (java.lang.InterruptedException e) {
					stop();
				}
			}

		}

		g.drawImage(screen[drawScreen], 0, 0, REALAPPWIDTH, REALAPPHEIGHT,
				null);
		drawScreen++;
		drawScreen &= 1;

		m_imgOffScr = screen[drawScreen];

		m_gOffScr = m_imgOffScr.getGraphics();

	}

	int drawScreen = 0;
	BufferedImage[] screen = new BufferedImage[2];

	double screenX = 0;
	int myHorse = 3;

	double[] horseOffsets = new double[4]; // offsets in screen pixels for 4
											// horses

	public void drawHorses(Graphics g) {

		// Draws in layers: the crowd scrolling at 1/8 of the camera speed, the track, shadows at
		// 30% alpha, the start line while screenX is below 2000, the finish line, fences, horses
		// lifted by Z, and then finish text or the bouncing arrow.
		Graphics2D g2d = (Graphics2D) g;

		if (restart) {
			restart = false;
			selected = -1;
			restartNow();
		}

		int goX = (int) screenX / 8;
		int totalX = crowdimage.getWidth(null);

		// Tiles start at -eff so the seams move with the camera. With totalX 400 and goX 1000, eff
		// is 200 and tiles are drawn at -200, 200 and 600.
		int eff = (goX & 0x7ffffffe) % totalX;
		for (int i = -eff; i < APPWIDTH; i += totalX)

			g.drawImage(crowdimage, i, 0, null);

		goX = (int) screenX;
		goX = (goX & 0x7ffffffe);
		totalX = bgImage[0].getWidth();

		eff = goX % totalX;
		for (int i = -eff; i < APPWIDTH; i += totalX)
			g.drawImage(bgImage[0], i, APPHEIGHT / 4, null);

		int goodY;

		for (int i = 0; i < numHorses; i++) {

			// Race x becomes pixels through x * horseSize / 230, minus screenX, plus the lane
			// stagger.
			goX = (int) (((Horses[i].getX() * horseSize) / 230) - screenX);
			goodY = (int) Horses[i].getY();

			int goodX1 = (int) (goX + (horseSize * horseOffsets[i]));
			
			// The shadow sits 2/7 of horseSize to the right and 23/32 down, which is 42 and 107 px
			// for a 150-pixel horse.
			goX = goodX1 + (horseSize*2)/7;
			goodY = goodY + (horseSize * 23) / 32;

			g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f));
			g2d.drawImage(shadow, goX, goodY, null);

		}

		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));

		if (screenX < 2000.0)
			drawLine(150.0, g2d);

		drawLine(finishX, g2d);

		for (int i = 0; i < 4; i++)
			drawFence(i, g2d);

		for (int i = 0; i < numHorses; i++)
			if (i != selected) {
				goX = (int) (((Horses[i].getX() * horseSize) / 230) - screenX);
				goodY = (int) Horses[i].getY();
				int goodX1 = (int) (goX + (horseSize*horseOffsets[i]));
				// Height Z lifts the frame by Z * horseSize / 230 pixels.
				goodY = (int) (goodY - ( (Horses[i].getZ() * horseSize) / 230));

				g.drawImage(Horses[i].getImage(), goodX1, goodY, null);
			}

	

		if (finished) {
			int xx = APPWIDTH - 120 + eff, yy = APPHEIGHT - 120;
			g.drawImage(nextImage, xx, yy, null);
		}

		if (running_status == running_finish_line) {

			String[] names = game.getNames();
			// Results appear once finishX is left of the view centre. clipOn stays non-zero until
			// restartGame clears it, so the result sound and the log line happen once.
			if (finishX < (((screenX + APPWIDTH / 2)) * 230.0) / horseSize) {
				int play = 0;
				if (finalOrder[0] == myHorse) {
					drawMessage(10, APPHEIGHT * 7 / 8, game.wonText, g2d);

					if (clipOn[12] == 0) {
						play = 1;
						playSound(12);
					}
				} else {
					drawMessage(10, APPHEIGHT * 7 / 8, game.lostText, g2d);
					if (clipOn[13] == 0) {
						play = 1;
						playSound(13);
					}
				}

				if (play > 0)
					for (int i = 0; i < numHorses; i++)
						if (finalOrder[i] == myHorse)
							logger.logMessage("Horse Finish! In place " + (i + 1));

				if (names == null)
					return;

				for (int i = 0; i < numHorses; i++) {

					if (names[i] == null)
						continue;

					drawMessage(10, (int) (Horses[i].getY() + APPHEIGHT / 5), names[i], g2d);

				}
			}
		} else {// no finish
			// draw my name
			double xx = 8.0 - (((currentTime / 1000.0) % (1.0)) * 16.0);
			if (xx < 0)
				xx = -xx;

			if (nameTime > 4) {
				double xx2 = (8.0 - nameTime) / 4.0;

				if (xx2 < 0.0)
					xx2 = 0.0;
				xx *= xx2;
			}

			g.drawImage(arrow, (int) xx, (int) (Horses[myHorse].getY() + APPHEIGHT / 8),
					null);
		}

	}

	/**
	 * averageTimer smooths frame times. currentTime is the millisecond time of the previous frame
	 * and also drives the arrow bounce.
	 */
	MyTimer averageTimer = new MyTimer();
	double currentTime = System.currentTimeMillis();

	double finishX = 0.023e9;

	/**
	 * Draws one copy of the line image per lane at the same race x, shifted by the lane stagger
	 * and placed at the lane height.
	 */
	void drawLine(double along, Graphics2D g) {
		int goX, goodX, goodY;
		for (int i = 0; i < numHorses; i++) {
			goX = (int) (((along * horseSize) / 230) - screenX);
			goodX = (int) (goX + (horseSize * horseOffsets[i]));
			double xx = lanePlaces[i];
			goodY = (int) (APPHEIGHT * xx);
			g.drawImage(lineimage, goodX, goodY, null);
		}
	}

	/**
	 * Moves the fence image to its lane and turns it by getPosition radians about the point at
	 * 0.37 and 0.82 of the image height, so that a hit fence tips over.
	 */
	void drawFence(int which, Graphics2D g) {
		int goX, goodX, goodY;

		goX = ((int) ((fences[which].getX() * horseSize) / 230 - screenX));

		goodX = (int) (goX + (horseSize * horseOffsets[which]));
		double deg = fences[which].getPosition();

		double xx = lanePlaces[which];
		goodY = (int) (APPHEIGHT * xx);

		AffineTransform transform = new AffineTransform();

		transform.translate(goodX, goodY);

		double rotX = (fenceimage.getHeight(null)) * 0.37;
		double rotY = (fenceimage.getHeight(null)) * 0.82;

		transform.rotate(deg, rotX, rotY);

		g.drawImage(fenceimage, transform, null);

	}

	/**
	 * A 16 ms gap becomes a smoothed step of about 0.016 s for update.
	 */
	void updateApp() {
		// find out time passed since last update
		// calculate movement for that amount of time
		// Gets the current time
		double tempTime = System.currentTimeMillis();
		// Finds the difference between the current time and the last time the
		// image was updated
		double timeDiff = (tempTime - currentTime);
		// Update the current time
		currentTime = tempTime;
		// update the screen
		update(averageTimer.updateAverage(timeDiff) / 1000.0);
	}

	int errorTime = 0;
	String errorMessage;

	/**
	 * Stores the message and sets errorTime to 110 for drawError to use.
	 */
	void error(String str) {

		errorTime = 110;
		errorMessage = str;
	}

	/**
	 * Draws a 48-point light copy offset 1 px, then red text over it.
	 */
	void drawError() {

		int goX = 32, goY = 128;
		int shadow = 1;

		Font font = new Font(myFontName, Font.PLAIN, 48);

		Graphics2D d = (Graphics2D) m_imgOffScr.getGraphics();
		d.setFont(font);
		d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

		d.setColor(new Color(220, 220, 220));

		d.drawString(errorMessage, goX + shadow, goY + shadow);
		d.setColor(new Color(180, 50, 28));

		d.drawString(errorMessage, goX, goY);

	}

	String serverName = "http://www.games.example/";

	/**
	 * Called by getGame before Logger is created, replacing the default server name.
	 */
	void getServer() {
		serverName = Server.getName(this);
	}

}
