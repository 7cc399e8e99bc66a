/*
 * Builds a Swing editor for a conjugation grid, with verbs down the side, pronouns across and an
 * answer cell for each pair, plus boat sizes, round settings and win/lose messages, and runs it
 * either as an applet or inside a JFrame from main. Widget contents move to and from a PassData
 * through getData() and putData(); sendData writes that data as one value per line for save and
 * defaults files, or as numbered URL-encoded form fields posted to the server to start a game.
 * Starting or resuming a game hides the editor and shows a server panel whose log view is
 * refreshed through getLog and a NewLogReader; editRules can show a Rules panel in place of both.
 * applyRules fills the grid from a rules file of verb endings, and makePictures draws card images
 * onto page-sized PNG files on a worker thread behind a modal progress dialog. initGui must run
 * (through start) before anything else, because it creates every widget, and the file features
 * work only when it leaves `signed` true.
 */
import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilePermission;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.AccessControlException;
import java.security.AccessController;

import javax.imageio.ImageIO;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.PrinterResolution;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.BevelBorder;

/**
 * One instance acts as the applet, the listener for most editor buttons, the log target that
 * getLog fills, and the Printable used by printpage; main embeds the same instance in a JFrame.
 */
public class Main extends JApplet implements ActionListener, HasLog, Printable {
	private static final long serialVersionUID = 1L;
	
	JCheckBox RAButton;

	/**
	 * loadRules strips this suffix from the chosen file name to form the label, so "verbs.bsr.txt"
	 * is shown as "verbs"; the substring assumes the name is at least this long.
	 */
	static  String ruleExtension = ".bsr.txt";
	/**
	 * The save action appends this suffix when the chosen name does not already contain it after
	 * its first character.
	 */
	static String HorseExtension = ".rm1";
	String dataDir = "data/";
	String rulesDir = "data/rules/";
	String pronounTitle = "pronouns";
	String accentsTitle = "Mouse-selectable characters";
	String wonTitle = "Winning message";
	String lostTitle = "Losing message";
	String rulesTitle = "Rules filename";
	
	/**
	 * Each digit sets one boat selector in initGui, so "22334" selects sizes 2, 2, 3, 3 and 4 for
	 * boats 1 to 5, and boat 6 keeps its first item, "No boat"; the string must not be longer than
	 * maxBoats.
	 */
	String defaultBoats = "22334";

	/**
	 * The defaults file under defPath is written by saveDefaults and read back by initGui at
	 * start-up; saveDefaults hides it after each write.
	 */
	String defName = ".Horse_default.txt";
	String defPath = "";
	String rulesFile;
    
    String wonText;
    String lostText;
    JTextField wonTextEntry;
    JTextField lostTextEntry;
	
	String noboatText;
	String boatText;

	JButton loadButton;
	JButton saveButton;
	JComboBox maxRounds;
	JComboBox roundSize;
	JComboBox maxTime;
	/**
	 * The grid, pronoun and verb arrays and their panels are all sized from these two values, and
	 * sendData writes them as the grid dimensions.
	 */
	static int maxColumns = 6;
	static int maxRows = 8;
	
	/**
	 * Preferred pixel size of every pronoun, verb and grid cell; the grid panel's preferred size
	 * is these times the column and row counts.
	 */
	int boxw = 120; // box width
	int boxh = 30; // box height
	
	/**
	 * Each boat selector offers sizes 1 to this value, and getData reads the size back as the
	 * single character after "size ", so it must stay below 10.
	 */
	int maxBoatSize = 4;
	int minBoatSize = 1;
	JPanel extraPanel;

	/**
	 * Creates the editor widgets that the layout code in initGui then arranges; serverName is
	 * resolved first through getServer, before any widget exists.
	 */
	void setup(){
        getServer();

		gridText = new JTextField[maxRows][maxColumns];

		extraPanel = new JPanel();
		gridPanel = new JPanel();
		rightPanel = new JPanel();
		enterText = new JTextArea(20,36);
		rulesName = new JLabel("");
		pronounText = new JTextField[maxColumns];
		pronounPanel = new JPanel();
		noboatText = "No boat";
		boatText = "size ";
        wonText = "Well done, you won!";
        lostText = "Sorry, you lost.";
        wonTextEntry = new JTextField(wonText);
        lostTextEntry = new JTextField(lostText);
		
		verbText= new JTextField[maxRows];
		verbPanel = new JPanel();
		accentsText = new JTextField();
		ruleType = new JLabel("");
		ruleChange = new JButton("Load Rules File");
		ruleButton = new JButton("Apply Rules");		
		ruleEditButton = new JButton("Edit Rules");
		stopServerButton = new JButton("Return to Editor");
		clientButton = new JButton("Open a client");
		
        serverPanel = new JPanel();
		editPanel = new JPanel();
				
		info = new JLabel("");
}
	
	/**
	 * Number of boat selectors; getData packs only the ones not set to "No boat".
	 */
	int maxBoats = 6;
	JTextField gridText[][];
	JPanel gridPanel;
	JPanel rightPanel;
	JTextArea enterText;
	JLabel rulesName;

	JTextField pronounText[];
	JPanel pronounPanel;
	JTextField verbText[];
	JPanel verbPanel;
	
	JCheckBox landscapeButton;

	JButton resumeButton;
	JButton pictureButton;
	/**
	 * Button labels also serve as the action commands that actionPerformed matches.
	 */
	String resumeText = "View results";  
	String pictureText = "Make Image Files for Printing"; 
	  
	JCheckBox disablePronouns = new JCheckBox("Disable pronouns");
    JButton clearAll          = new JButton("Clear Grid");
    JCheckBox typingMode = new JCheckBox("Typing Mode");
	
	JComboBox acrossSelector;
	
    final int PINDIGITS = 4;
    
	JTextField accentsText;
	JLabel ruleType;
	JButton ruleChange;
	JButton ruleButton;
	JButton ruleEditButton;
	JButton stopServerButton;
	JButton clientButton;
	JPanel serverPanel;
	JPanel editPanel;

	JTextField launchEntry;
	
	JTextPane logData; // server log file
	
    /**
     * Becomes true when running without a browser or when write permission on dataDir is granted;
     * it decides whether the file choosers are created, whether defaults are loaded and saved, and
     * whether the file buttons are enabled.
     */
    boolean signed = false;
    JLabel info;
    
	JPanel boatPanel = new JPanel();
	JComboBox boatSelector[] = new JComboBox[5];
    int APPWIDTH =getSize().width;
    int APPHEIGHT = getSize().height;
    float FAPPWIDTH =APPWIDTH;
    float FAPPHEIGHT = APPHEIGHT;
    JPanel mainPanel = new JPanel();
    JPanel allPanel = new JPanel();
    
    /**
     * Appends "(num) name" to the filter choices, e.g. "(3) Anna", after the preset filters;
     * choosing it copies that text into the filter field through the listener set up in initGui.
     */
    public  void nameAdded (int num, String name){
    	filterBox.addItem("("+num+") "+name);
    }
    
    /**
     * resetFilter restores these choices; the empty first entry stands for no filter.
     */
    String presetFilters[] ={"", "Start!","Wrong!","Right!","End!"};
    
	/**
	 * Builds the whole interface, in an order that matters: `signed` is decided first because it
	 * controls whether the choosers exist, the filter widgets come before resetFilter, setup runs
	 * before any widget is used, and the grid fields exist before the defaults file is loaded into
	 * them.
	 */
	void initGui( )
    {
        // If the cross-platform look and feel cannot be set, the stack trace is printed and the
        // current look and feel stays.
        try {
            UIManager.setLookAndFeel(
                UIManager.getCrossPlatformLookAndFeelClassName());
        } catch (Exception e) {
        	e.printStackTrace();
            }
        
        signed = false;
       
            // Without an applet stub, getAppletContext throws NullPointerException, which is how
            // running from main is detected.
            try {
                getAppletContext();
            } catch (NullPointerException e) {
                signed = true;//running as application, not in browser
            }   

        // Second route to `signed`: the flag is set only if the access check for writing dataDir
        // passes, and an AccessControlException leaves it unchanged.
        FilePermission fperm = new FilePermission(dataDir, "write");
		try {
		   AccessController.checkPermission(fperm);
		   signed = true;
		} catch (AccessControlException ace) {
		   // noop, we don't have access
		}        
        
		if(signed){
			try{
			    // defPath starts as the home directory and is replaced by the chooser's canonical
			    // directory; any Throwable here is swallowed, which can leave fc and fcr unset and
			    // defPath at the home directory.
			    defPath = System.getProperty("user.home")+System.getProperty("file.separator");
                fc = new JFileChooser(dataDir);
                defPath =fc.getCurrentDirectory().getCanonicalPath()+ "/";
                fcr = new JFileChooser(rulesDir);
			}
        	catch( Throwable e) { };            
        }
		
		filterText = new JTextField();
		filterBox = new JComboBox();
		// Choosing a filter copies it into the text field and, when a game log is being read,
		// re-runs the reader at once.
		ActionListener ab = new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				filterText.setText((String) filterBox.getSelectedItem());
				if(logReader != null)				
					logReader.execute();
			}
		};
		filterBox.addActionListener(ab);

		// Pressing Enter in the filter field re-runs the log reader with the typed text.
		ActionListener ac = new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				if(logReader != null)				
					logReader.execute();
			}
		};
		filterText.addActionListener(ac);

		// Needs filterBox, so it must follow the line that creates it.
		resetFilter();

		logData = new JTextPane();
		
        setup(); // set up the interface
		
		boatPanel = new JPanel();
		// Replaces the five-slot array from the field initialiser with one slot per boat.
		boatSelector = new JComboBox[maxBoats];

		// Rounds run from 2 to 12 with 8 as default; putData selects by string, so a value outside
		// the list leaves the current selection unchanged.
		maxRounds = new JComboBox();
        for (int i = 2;i <13;i++)
            	maxRounds.addItem(""+i);
        maxRounds.setSelectedItem("8");
            	
        // Words per round run from 2 to 6 with 4 as default.
        roundSize = new JComboBox();
        for (int i = 2;i <7;i++)
            	roundSize.addItem(""+i);
        roundSize.setSelectedItem("4");
            	
        // Time per round runs from 2 to 29 with 5 as default.
        maxTime = new JComboBox();
        for (int i = 2;i <30;i++)
            	maxTime.addItem(""+i);
        maxTime.setSelectedItem("5");

        resumeButton = new JButton(resumeText);
        pictureButton = new JButton(pictureText);
        landscapeButton = new JCheckBox("Landscape");
            	
		// makePictures reads the first character of the chosen label as a digit, so every label
		// must start with a single digit.
		acrossSelector = new JComboBox();
        acrossSelector.addItem("2 across");
        acrossSelector.addItem("3 across");
        acrossSelector.addItem("4 across");
        acrossSelector.addItem("5 across");
        acrossSelector.addItem("6 across");
        acrossSelector.addItem("7 across");
        acrossSelector.addItem("8 across");
        acrossSelector.addItem("9 across");
        acrossSelector.setSelectedItem("6 across");

		// Holds the game number the server returns in postNewItem, and can be edited by hand to
		// follow an earlier game with the resume button.
		launchEntry = new JTextField(4);
		
        JPanel resumePanel = new JPanel();
        resumePanel.add(resumeButton);
        resumePanel.add(launchEntry);

		// Each selector lists "No boat" and then "size 1" up to "size 4"; the number of the label
		// is what getData and putData read and write.
		for (int i = 0;i <maxBoats;i++)
		{
			boatSelector[i] = new JComboBox();
            	boatSelector[i].addItem(noboatText);
            	for (int j = 0;j <maxBoatSize;j++)
            		boatSelector[i].addItem(boatText+(j+1));
            	boatPanel.add(new JLabel("boat "+(i+1)));
            	boatPanel.add(boatSelector[i]);
		}
		for (int i = 0; i< defaultBoats.length();i++)
	    	boatSelector[i].setSelectedItem(boatText+defaultBoats.charAt(i));
			
		boatPanel.setVisible(false);

        allPanel.setLayout(new BorderLayout()); // main pane
        allPanel.add(new JLabel(" "), BorderLayout.CENTER);

		resize(APPWIDTH,APPHEIGHT);
		
		gridPanel.setLayout(new GridLayout (maxRows, maxColumns));
		JPanel toppanel = new JPanel();
		toppanel.setLayout(new BorderLayout());
		pronounPanel.setLayout(new GridLayout (1,maxColumns+1));
		verbPanel.setLayout(new GridLayout (maxRows,1));
        JLabel vpLabel = new JLabel("verbs \\ pronouns");
        vpLabel.setPreferredSize(new Dimension(boxw,boxh));
		toppanel.add(vpLabel, BorderLayout.WEST);
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.add(acrossSelector,BorderLayout.WEST);
		panel.add(landscapeButton,BorderLayout.EAST);
		panel.add(pictureButton,BorderLayout.CENTER);
		toppanel.add(pronounPanel,BorderLayout.CENTER);
		toppanel.add(panel,BorderLayout.NORTH);
		for (int i=0;i<maxColumns;i++)
		{
			pronounText[i] = new JTextField("P"+i);
			pronounText[i].setPreferredSize(new Dimension(boxw,boxh));
			pronounPanel.add(pronounText[i]);
		}
		for (int i=0;i<maxRows;i++)
		{
			verbText[i] = new JTextField("V"+i);
			verbText[i].setPreferredSize(new Dimension(boxw,boxh));
			verbPanel.add(verbText[i]);
		}
		// A single index walks the grid in row-major order: with 6 columns, i = 13 gives row 2,
		// column 1; cells are added in the same order that GridLayout fills them.
		for (int i=0;i<maxRows*maxColumns;i++)
		{
			gridText[i/maxColumns][i%maxColumns] = new JTextField("");
			gridText[i/maxColumns][i%maxColumns].setFont(new Font("Comic Sans MS",Font.PLAIN,16));
			gridText[i/maxColumns][i%maxColumns].setPreferredSize(new Dimension(boxw,boxh));
			gridPanel.add(gridText[i/maxColumns][i%maxColumns]);
		}
		// restore the last saved defaults and chooser directories

        if(signed){
    		try{
    			FileReader fe = new FileReader(defPath+defName);
    			BufferedReader der = new BufferedReader(fe);
    			loadFile(der);
    			String dir = der.readLine();
    			String rdir = der.readLine();
    			der.close();
                fc = new JFileChooser(dir);
                fcr = new JFileChooser(rdir);
    			}
    		catch (Exception e)
    			{ 
		        if(signed){
		            try{
                        fc = new JFileChooser(dataDir);
                        fcr = new JFileChooser(rulesDir);
		            }
    	            catch (Exception f) {};
		        }
    			}
    			
        }
		gridPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK,4));
        // Preferred grid size is 720 by 240 pixels with 6 columns of 120 and 8 rows of 30.
        gridPanel.setPreferredSize(new Dimension(boxw*maxColumns,boxh*maxRows));
        gridPanel.setPreferredSize(new Dimension(boxw*maxColumns,boxh*maxRows));
		JPanel below = new JPanel();
		rightPanel.setLayout(new BorderLayout());
		mainPanel.setLayout(new BorderLayout());
		
        
		JPanel rbotPanel = new JPanel();
		rbotPanel.setLayout(new BorderLayout());
        JButton startButton = new JButton("Start a game");
        
        loadButton = new JButton("Load File");
        saveButton = new JButton("Save File");
        rbotPanel.add(startButton,BorderLayout.NORTH);
        rbotPanel.add(resumePanel,BorderLayout.SOUTH);
        rbotPanel.add(boatPanel,BorderLayout.CENTER);

        mainPanel.add(rbotPanel, BorderLayout.SOUTH);
        startButton.setBorder(BorderFactory.createLineBorder(Color.BLACK,4));
        startButton.setFont(new Font("Comic Sans MS",Font.PLAIN,26));
		below.setLayout(new GridLayout(3,3));

		below.add(ruleButton);
		below.add(ruleChange);
		below.add(rulesName);
		rulesName.setBorder(BorderFactory.createTitledBorder(rulesTitle));
		Border bk = BorderFactory.createLineBorder(Color.black);
		accentsText.setBorder(BorderFactory.createTitledBorder(bk,accentsTitle));
		wonTextEntry.setBorder(BorderFactory.createTitledBorder(bk,wonTitle));
		lostTextEntry.setBorder(BorderFactory.createTitledBorder(bk,lostTitle));
		below.add(loadButton);
		below.add(saveButton);
		below.add(ruleEditButton);
		below.add(accentsText);
		below.add(wonTextEntry);
		below.add(lostTextEntry);
		// Without `signed` the choosers were never created, so every button that opens a chooser
		// or reads rules is disabled.
		if(!signed){
			loadButton.setEnabled(false);
			saveButton.setEnabled(false);
			ruleChange.setEnabled(false);	
			ruleEditButton.setEnabled(false);
            ruleButton.setEnabled(false);
        }
		
        JButton exitButton      = new JButton("Exit");

        info.setFont(new Font("Comic Sans MS",Font.PLAIN,26));
        serverPanel.setLayout(new BorderLayout());
        serverPanel.add(info, BorderLayout.WEST);
      
        // The log view always shows a vertical scroll bar, so getLog's jump to the end has
        // something to move.
        JScrollPane scroller2 = new JScrollPane(logData);
        scroller2.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        scroller2.setPreferredSize(new Dimension(500,500));
        serverPanel.add(scroller2, BorderLayout.CENTER);
      
		serverPanel.add(stopServerButton, BorderLayout.SOUTH);
		filterButton = new JLabel("Filter text by:");
		
		JPanel fp = new JPanel();
		JPanel fp2 = new JPanel();
		fp2.setLayout(new BorderLayout());
		fp.add(filterButton);
		fp.add(filterBox);
		filterBox.setPreferredSize(new Dimension(130,25));
		
		fp2.add(clientButton,BorderLayout.EAST);
		fp2.add(fp,BorderLayout.WEST);
		fp2.add(filterText,BorderLayout.CENTER);
		
		serverPanel.add(fp2,BorderLayout.NORTH);
		
		// Only one of the editor, server and rules-edit views is visible at a time; startServer,
		// restartServer, stopServer, editRules and stopRules switch between them.
		serverPanel.setVisible(false);
		editPanel.setVisible(false);

        extraPanel.setLayout(new FlowLayout());
		extraPanel.add(typingMode);
		extraPanel.add(new JLabel("Number of rounds"));
		extraPanel.add(maxRounds);		
		extraPanel.add(new JLabel("Words per round"));
		extraPanel.add(roundSize);
		extraPanel.add(new JLabel("Time per round"));
		extraPanel.add(maxTime);	
		extraPanel.add(clearAll);	

		mainPanel.add(extraPanel, BorderLayout.NORTH);
		mainPanel.add(rightPanel, BorderLayout.CENTER);
		
		rightPanel.add(toppanel, BorderLayout.NORTH);
		rightPanel.add(verbPanel, BorderLayout.WEST);
		rightPanel.add(gridPanel, BorderLayout.CENTER);
		rightPanel.add(below, BorderLayout.SOUTH);
		
		allPanel.add(mainPanel, BorderLayout.NORTH);
		allPanel.setPreferredSize(new Dimension(950,580));
		
		JPanel allPanel2 = new JPanel();
		allPanel2.setLayout(new BorderLayout());
		allPanel2.add(allPanel, BorderLayout.WEST);
		allPanel2.add(serverPanel, BorderLayout.CENTER);

		JPanel bigPanel = new JPanel();
		bigPanel.setLayout(new BorderLayout());
		bigPanel.add(allPanel2, BorderLayout.NORTH);
		bigPanel.add(editPanel, BorderLayout.CENTER);

		bigPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
	    // bigPanel holds the editor and server views side by side at the top and the rules editor
	    // below, all inside one scroll pane.
	    add(new JScrollPane(bigPanel));

		setVisible(true);
		// now for the listeners
        clearAll.addActionListener(this);
		pictureButton.addActionListener(this);
		resumeButton.addActionListener(this);
		ruleEditButton.addActionListener(this);
		loadButton.addActionListener(this);
		saveButton.addActionListener(this);
		ruleChange.addActionListener(this);
		ruleButton.addActionListener(this);
		// Start posts a new game, "Return to Editor" stops the log reader and re-enables resume,
		// and "Open a client" opens a client for the current game.
		ActionListener StartListen = new ActionListener(){
			public void actionPerformed(ActionEvent ae) {
				startServer();
		}
		};
		ActionListener MenuListen = new ActionListener(){
			public void actionPerformed(ActionEvent ae) {
				stopNow();
		}
		};
        ActionListener ServerListen = new ActionListener(){
            public void actionPerformed(ActionEvent ae) {
                stopServer();
                resumeButton.setEnabled(true);
        }
        };
        ActionListener ClientListen = new ActionListener(){
            public void actionPerformed(ActionEvent ae) {
                startClient();
        }
        };
        clientButton.addActionListener(ClientListen);
		stopServerButton.addActionListener(ServerListen);
		startButton.addActionListener(StartListen);
		exitButton.addActionListener(MenuListen);
		setVisible(true);
		JOptionPane.getFrameForComponent(this).validate();
    }

    boolean dragMode = false;
	JLabel filterButton;
	JTextField filterText;
	JComboBox filterBox ;
	
	/**
	 * In file mode (alt > 0) each value goes on its own line; otherwise it becomes a form field
	 * "num=value&" encoded as ISO-8859-1, so value "je suis" with num 9 gives "9=je+suis&".
	 */
	void writeOne(String str,  int num, OutputStreamWriter out, int alt) throws IOException{
		if(alt > 0)
			out.write (str+"\n");
		else
			out.write(""+num+"="+URLEncoder.encode(str, "ISO-8859-1")+"&");        
	}
	/**
	 * A non-numeric line, or end of input (a null line), throws NumberFormatException.
	 */
	int getInt(BufferedReader r) throws IOException{
		
		return Integer.parseInt(r.readLine());
	
	}
	/**
	 * A "1.1" file has no game-mode line, so the mode is 0 and the three round settings follow; a
	 * "1.2" file reads the mode first; any other version string consumes no lines.
	 */
	void getVersionSpecific(String version, BufferedReader r, PassData pd)  throws IOException{
		
		if(version.equals("1.1")){
			pd.gameMode = 0;
			pd.maxRounds = getInt(r);
			pd.roundSize = getInt(r);
			pd.maxTime = getInt(r);
		}
		if(version.equals("1.2")){
			pd.gameMode = getInt(r);
			pd.maxRounds = getInt(r);
			pd.roundSize = getInt(r);
			pd.maxTime = getInt(r);
		}
	}
	
	/**
	 * Reads the one-value-per-line format that sendData writes with alt > 0: an optional version
	 * line (recognised by a '.'), rows, columns, the pronouns, the verbs, the answers row by row,
	 * the boat count and sizes, then the accents, winning and losing texts. Rows and columns come
	 * from the file and are used as loop bounds; an empty file makes the first line null and the
	 * contains call throws. Reading stops after the losing text, so trailing lines are left for
	 * the caller.
	 */
	PassData getData(BufferedReader r) throws IOException{
		PassData pd = new PassData();
		String str = r.readLine();
		if(str.contains(".")){  // has version number
			getVersionSpecific(str, r, pd);
			str = r.readLine();
		}
		int rows = Integer.parseInt(str);
		int cols = getInt(r);
		
		for (int col = 0; col < cols; col ++){
			str = r.readLine();
			pd.pronouns[col] = str;
		}
		
		for (int row = 0; row < rows; row ++){
			str = r.readLine();
			pd.verbs[row] = str;
		}
		for (int row = 0; row < rows; row ++){
			for (int col = 0; col < cols; col ++){
				str = r.readLine();
				pd.answers[row][col] = str;
			}
		}
		int boats = getInt(r);//number of boats
		pd.boatTypes = new int[boats];
		for (int boat = 0; boat < boats; boat ++){
			pd.boatTypes[boat] = getInt(r);
		}

		str = r.readLine();
		pd.accentsl = str;
		str = r.readLine();
		pd.wonText = str;
		str = r.readLine();
		pd.lostText = str;

		return pd;
	}
	
    /**
     * Last text put into the log pane, so an unchanged log does not reset the pane or its scroll
     * position.
     */
    String lastOutput = null;
	NewLogReader logReader;
	
	/**
	 * Builds the log path as serverName + "gamedata/" + name + "data.new.txt", so name "1234"
	 * reads "…gamedata/1234data.new.txt", passes the current filter text, updates the pane only
	 * when the result changed, and returns the result in every case.
	 */
	public String getLog(String name ) throws IOException{
		if (logReader == null) return ""; // the reader's thread starts before the field is set
		String newName = serverName +"gamedata/"+name+"data.new.txt";
		String fil = "";
		if (filterText != null)
			fil = filterText.getText();
		if (fil == null) fil = "";
		String result = logReader.getLog(newName ,name,fil);
		if (lastOutput != null && lastOutput.equals(result)) return result;
		lastOutput = result;
		logData.setText(result);
		// A rectangle far below the usual text height makes scrollRectToVisible move the view to
		// the bottom of the log.
		Rectangle rec = new Rectangle(0,50000,1,1);// to scroll to end
		logData.scrollRectToVisible(rec);
		return result;
	}
	
	
     /**
      * Writes the grid in exactly the order getData(BufferedReader) reads it, always as version
      * 1.2. In form mode the fields are numbered from 1: version 1, mode 2, rounds, size and time
      * 3 to 5, rows 6, columns 7, six pronouns 8 to 13, eight verbs 14 to 21, 48 answers 22 to 69,
      * boat count 70; with five boats these take 71 to 75, and the accents, winning and losing
      * texts take 76 to 78.
      */
     void sendData(OutputStreamWriter out, int alt) throws IOException{
		 
		PassData pd = getData();
		
		int seq = 1;
		
		String vers = "1.2";
		writeOne(vers, seq++, out, alt);
		// Game mode 1 means typing mode, 0 the default mode.
		String m = "0";
		if(typingMode.isSelected()) m = "1";
		
		
		writeOne(m, seq++, out, alt);
		writeOne(maxRounds.getSelectedItem().toString(), seq++, out, alt);
		writeOne(roundSize.getSelectedItem().toString(), seq++, out, alt);
		writeOne(maxTime.getSelectedItem().toString(), seq++, out, alt);
		writeOne(""+maxRows, seq++, out, alt);
		writeOne(""+maxColumns, seq++, out, alt);
		
		for (int col = 0; col < maxColumns; col++)
			writeOne(pd.pronouns[col], seq++, out, alt);	
		
		for (int row = 0; row < maxRows; row++)
        	writeOne(pd.verbs[row], seq++, out, alt);	
        
		for (int row = 0; row < maxRows; row++){
			for (int col = 0; col < maxColumns; col++){
				writeOne(pd.answers[row][col], seq++, out, alt);
			}
		}
        
		writeOne(""+pd.boatTypes.length, seq++, out, alt);	
        for (int b = 0; b < pd.boatTypes.length; b++){
            writeOne(""+pd.boatTypes[b], seq++, out, alt);
        }

		writeOne(pd.accentsl, seq++, out, alt);
        writeOne(pd.wonText, seq++, out, alt);
        writeOne(pd.lostText, seq++, out, alt);

		out.flush();
	}
	
	/**
	 * Posts "type=HorseClient&" followed by the numbered fields from sendData to the server's
	 * gamesend.pl script and takes the first response line as the game number, shown in both
	 * launchEntry and info; startServer then passes info's text to NewLogReader. An empty response
	 * shows as "null". Returns false after a malformed URL or an IOException.
	 */
	boolean postNewItem(){
			try {
		      HttpURLConnection uc = (HttpURLConnection) new URL(serverName + "cgi-bin/gamesend.pl").openConnection();

		      uc.setDoInput(true);
		      uc.setDoOutput(true);
		      uc.setUseCaches(false);
		      uc.setRequestProperty ("Content-Type", 
		                       "application/x-www-form-urlencoded");
		      uc.setRequestMethod("POST");
	      
			OutputStream s = uc.getOutputStream();
			OutputStreamWriter out = new OutputStreamWriter(s,"ISO-8859-1");
			out.write("type=HorseClient&");
			sendData(out, 0);

			out.flush();
			DataInputStream s2 = new DataInputStream(uc.getInputStream());
			String inputString = s2.readLine();
			launchEntry.setText(""+inputString);
			info.setText(""+inputString);
			s2.close();
			return true;
			}
  		  catch (MalformedURLException f){
			  }
		  catch ( IOException e) {
			System.out.println(e);
			}
		return false;
	}
    
    /**
     * Copies the widgets into a new PassData. Boats set to "No boat" are skipped and the rest
     * packed to the front, so selectors [size 2, No boat, size 3, No boat, …] give boatTypes {2,
     * 3}; "size 3" yields 3 from the character after the "size " prefix.
     */
    PassData getData(){
		PassData pd = new PassData();
		pd.accentsl = accentsText.getText();
		pd.rulesFile = rulesFile;
		pd.rulesFileName = rulesName.getText();
		
		for (int row = 0; row < maxRows; row++){
			pd.verbs[row] = verbText[row].getText();
			pd.answers[row] = new String[maxColumns];
			for (int col = 0; col < maxColumns; col++){
				pd.pronouns[col] = pronounText[col].getText();
				pd.answers[row][col] = gridText[row][col].getText();
			}
		}
        pd.lostText = lostTextEntry.getText();
        pd.wonText = wonTextEntry.getText();
		int boats[] = new int[maxBoats];
		int b = 0;
		for (int bix = 0;bix<maxBoats;bix++)
		{
			String boat = (String) boatSelector[bix].getSelectedItem();
			if (!boat.equals(noboatText))
			{
				boats[b] = boat.charAt(boatText.length()) - '0';
				b++;
			}
		}
		pd.boatTypes = new int[b];
		for (int i =0;i<b; i++)
				pd.boatTypes[i] = boats[i];
    return pd;
    } 
	
	/**
	 * Pushes a PassData back into the widgets. Apply Rules is enabled only when a rules name is
	 * present; every boat is reset to "No boat" first, so a file with fewer boats clears the rest.
	 * pd.boatTypes must have at most maxBoats entries.
	 */
	void putData(PassData pd){
		accentsText.setText(pd.accentsl);
		rulesFile = pd.rulesFile;
		rulesName.setText(pd.rulesFileName);
        ruleButton.setEnabled(false);
        if(rulesName.getText().length() > 0) ruleButton.setEnabled(true);
		typingMode.setSelected(false);
		if(pd.gameMode > 0) typingMode.setSelected(true);
		maxRounds.setSelectedItem(""+pd.maxRounds);
		maxTime.setSelectedItem(""+pd.maxTime);
		roundSize.setSelectedItem(""+pd.roundSize);
		
		for (int row = 0; row < maxRows; row++){
			verbText[row].setText(pd.verbs[row]);
			for (int col = 0; col < maxColumns; col++){
				pronounText[col].setText(pd.pronouns[col]);
				gridText[row][col].setText(pd.answers[row][col]);
			}
		}
        lostTextEntry.setText(pd.lostText);
        wonTextEntry.setText(pd.wonText);
		for (int bix = 0;bix<maxBoats;bix++)
            boatSelector[bix].setSelectedItem(noboatText);
		for (int bix = 0;bix<pd.boatTypes.length;bix++)
	    	boatSelector[bix].setSelectedItem(boatText+pd.boatTypes[bix]);
    } 
    
    /**
     * Returns to the editor and drops the reader, so later getLog calls return an empty string
     * until a game starts again.
     */
    void stopServer(){
        allPanel.setVisible(true);
        serverPanel.setVisible(false);
		if(logReader != null){
			logReader.stop();
			logReader = null;
		} 
    }
	Rules ruleStuff;
	/**
	 * Each call builds a fresh Rules panel for the current rulesFile and replaces whatever the
	 * edit panel held; a load error is printed and the panel is still shown.
	 */
	void editRules(){
		ruleStuff = new Rules(this);
		editPanel.removeAll();
		try{
			ruleStuff.loadRules(rulesFile);
		}
		catch (IOException e){e.printStackTrace();}
		
		editPanel.add(ruleStuff);
		
		allPanel.setVisible(false);
		serverPanel.setVisible(false);
		editPanel.setVisible(true);
	}
	
	void stopRules(){
		allPanel.setVisible(true);
		serverPanel.setVisible(false);
		editPanel.setVisible(false);
	}

	String serverName = "http://www.game-host.example/";

	/**
	 * Replaces the built-in server address with whatever Server.getName returns for this applet.
	 */
	void getServer(){
		serverName = Server.getName(this);
	}
	/**
	 * Follows the game whose number is typed in launchEntry without posting new data, and copies
	 * that number into info.
	 */
	void restartServer(){		
        allPanel.setVisible(false);
        serverPanel.setVisible(true);
	    resetFilter();
        logReader = new NewLogReader(launchEntry.getText(), this, serverName);
	    info.setText(launchEntry.getText());
		logReader.execute();
     }
     void resetFilter(){
		filterBox.removeAllItems();
        for (int i = 0; i < presetFilters.length; i++)
			filterBox.addItem(presetFilters[i]);	
	}
	/**
	 * The post comes first: on failure a message is shown and the editor stays visible. On success
	 * the reader is created for the number that postNewItem put into info, the log is cleared, the
	 * view switches, and the defaults are saved.
	 */
	void startServer(){		
		getData();
		if(!postNewItem()){
			JOptionPane.showMessageDialog(this, "Could not start a game on " + serverName);
			return;
		}

		resetFilter();
		logReader = new NewLogReader(info.getText(), this, serverName);
		
		logReader.execute();		  
		logData.setText("");
		
        allPanel.setVisible(false);
        serverPanel.setVisible(true);
		saveDefaults();
	}
	/**
	 * In a browser this opens the client page in a new window with name Teacher and the current
	 * game number; without an applet context the NullPointerException path starts the client in
	 * this process through HorseClient.main instead. A malformed URL only prints its message.
	 */
	void startClient(){		
		String srvName = serverName +"start/HorseClient.html?name=Teacher&number="+info.getText();
		boolean works = true;
		try {	
			getAppletContext().showDocument(new URL(srvName),"_blank");
		} catch (MalformedURLException f){
			System.out.println(f.getMessage());
		} catch (NullPointerException e){
			works = false;}
		if(!works) HorseClient.main(new String [] {info.getText(), "Teacher"});
	}
	/**
	 * Clears the hidden attribute of the defaults file with the attrib command before rewriting
	 * it, and sets it again after; if the command cannot run, the exception is printed and the
	 * write still goes ahead. The file holds the sendData text followed by the two chooser
	 * directories that initGui reads back.
	 */
	void saveDefaults(){
        if(!signed) return;

        try
	    {
        	Process p = Runtime.getRuntime().exec(new String[] {"attrib", "-h", defPath+defName});
   	     		p.waitFor();
	    
		} catch (Exception e) {
			e.printStackTrace();
			}
	    
		try // set up the type of outputstream needed
	    {
	    	FileOutputStream fos = new FileOutputStream(defPath+defName);

			OutputStreamWriter out = new OutputStreamWriter(fos);
			sendData( out, 1);

	        String dir = fc.getCurrentDirectory().getCanonicalPath();
	        String rdir = fcr.getCurrentDirectory().getCanonicalPath();
			
			out.write(dir+"\n");
			out.write(rdir+"\n");

			out.flush();
	        fos.close();
	        
	        Process p = Runtime.getRuntime().exec(new String[] {"attrib", "+h", defPath+defName});
        	p.waitFor();
		} catch (Exception e) {
			e.printStackTrace();
			}
	}
	/**
	 * In a browser the applet only hides; standalone, the missing context ends the process with
	 * exit code 0.
	 */
	void stopNow(){
		isRunning = false;
		// if we are still in a browser, just hide
		try {
	        getAppletContext();
     		setVisible(false);
		}// else exit with code 0
		catch (NullPointerException e) {
    	 	System.exit(0);
    	 	}
	}
	
	boolean isRunning = true;
	JFileChooser fc;
	JFileChooser fcr;

	void applyRules() throws IOException{
       		    File myfile = new File(rulesFile);
                FileReader fe = new FileReader(myfile);
				BufferedReader der = new BufferedReader(fe);
				String whatToDo = der.readLine();
				int pronouns = 0;
				if (whatToDo.equals("yes")) pronouns = 1;
				whatToDo = der.readLine();
				int eliden = 0;
				if (whatToDo.equals("yes")) eliden= 1;
				whatToDo = der.readLine();
				accentsText.setText(whatToDo);
				for (int col = 0; col < maxColumns; col++)
				{
					whatToDo = der.readLine();
					pronounText[col].setText(whatToDo);
				}
				String ruleString = "";
				String endings [] = new String[maxColumns];
                int lastRuleDone[] = new int[maxRows];
                for (int i = 0;i<maxRows;i++) lastRuleDone[i] = 0;
				while ((ruleString = der.readLine()) != null)
				{
                	int priority = ruleString.length();
					int len = ruleString.length();
					// A leading '_' marks a suffix rule: it may match verbs of any length up to
					// 128, and its weight is its pattern length minus one. Without '_' a rule
					// matches only a verb equal to the whole pattern, weighted by its full length.
					// For "manger", "_er" (weight 1) fills the row and "_ger" (weight 2) overrides
					// it; an exact "manger" rule (weight 6) overrides both. An empty rule line
					// throws.
					if(ruleString.charAt(0) == '_'){
						ruleString =  ruleString.substring(1, ruleString.length());
						len = len-2;
						priority = 128;						
					}
					// The endings are read for every rule, matched or not, so the file stays
					// aligned with the next rule.
					for (int col = 0; col < maxColumns; col++)
					{
						whatToDo = der.readLine();
						endings[col] = whatToDo;					
					}
					
					for (int row = 0; row < maxRows; row++){
						String root = verbText[row].getText();
						if ((root.length() <= priority) &&
                                len > lastRuleDone[row] &&
                                root.endsWith(ruleString)){  // rule applies  
							// The stem is the verb minus the matched pattern, and each cell
							// becomes stem + ending, e.g. "mang" + "eons".
							root = root.substring(0,root.length()-ruleString.length());
							for (int col = 0; col < maxColumns; col++)
							{
								String def = ""+root+endings[col];
								if(pronouns == 0 || disablePronouns.isSelected()){
								// use normal spelling
								}else{
									String pr = pronounText[col].getText()+" ";
									def = pr+root+endings[col];
									String sub = root+endings[col];
									// With elision on, the pronoun "je" followed by a form
									// starting with a, e, i, o or u becomes "j'" + the form, so
									// "je" + "aime" gives "j'aime".
									if(sub.length()> 0 && eliden == 1
								        && (pronounText[col].getText().toLowerCase().equals("je"))
								        && (sub.toLowerCase().charAt(0) == 'a' ||
								            sub.toLowerCase().charAt(0) == 'e' ||
								            sub.toLowerCase().charAt(0) == 'i' ||
								            sub.toLowerCase().charAt(0) == 'o' ||
								            sub.toLowerCase().charAt(0) == 'u' ))
								      {
								          def = "j'"+root+endings[col];
								      }
								}
								gridText[row][col].setText(def);
							}
							lastRuleDone[row] = len;
						}
					}
				}
				der.close();
		}
	
	/**
	 * Only records the chosen path and label and enables Apply Rules; the file is not read until
	 * applyRules runs.
	 */
	void loadRules(){
			BSRFileFilter btf = new BSRFileFilter();
          	fcr.setFileSelectionMode(JFileChooser.FILES_ONLY);
	    	fcr.addChoosableFileFilter(btf);
	    	
	        int returnVal = fcr.showOpenDialog(this);
	        if (returnVal == JFileChooser.APPROVE_OPTION) {

			File file = fcr.getSelectedFile();
				try
			    {
			    	
		            rulesFile = file.getPath();
		            String rname = file.getName();
		            String rn = rname.substring(0,rname.length()-ruleExtension.length());
		            rulesName.setText(rn);
		            ruleButton.setEnabled(true);

				} catch (Exception e) {e.printStackTrace();
					}
		    }
			
		}

	
	void saveFile(FileOutputStream fos) throws IOException{
           ObjectOutputStream oos = new ObjectOutputStream (fos); 
           oos.writeObject ( getData());
           oos.close (); 
	}
	/**
	 * Parses and displays the data, leaving the reader just after the losing text so initGui can
	 * read the directory lines that follow in the defaults file.
	 */
	void loadFile(BufferedReader r) throws IOException{
		
		PassData pd = getData(r);
		putData(pd);
	}

    /**
     * Empties the cells, verbs and pronouns; boats, round settings, accents and messages stay as
     * they are.
     */
    private void clearGrid() {
        for (int i = 0; i < maxRows * maxColumns ; i++) gridText[i / maxColumns][i % maxColumns].setText("");
        for (int i = 0; i< verbText.length;i++) verbText[i].setText("");
        for (int i = 0; i< pronounText.length;i++) pronounText[i].setText("");
    }
    
 	/**
 	 * Picks the action by the event's command, which for these buttons is their label text.
 	 */
 	public void actionPerformed(ActionEvent ae) { // generic action listener
		String cmd = ae.getActionCommand();
        if (cmd == clearAll.getText()) {
            clearGrid();
        } else if (cmd == ruleEditButton.getText()) {
				editRules();
				saveDefaults();
        } else if (cmd == pictureButton.getText()) {
				makePicture();
        } else if (cmd == resumeButton.getText()) {
				restartServer();
        } else if (cmd  == ruleChange.getText()) {
				loadRules();
				saveDefaults();
        } else if (cmd  == ruleButton.getText()) {
			    try{		
					applyRules();	
				} catch (IOException e) {e.printStackTrace();}
        } else if (cmd  == loadButton.getText()) {
			BSFileFilter btf = new BSFileFilter();
	        int returnVal;
	
           	fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
	    	fc.addChoosableFileFilter(btf);
	    	
	        returnVal = fc.showOpenDialog(this);
	
	        if (returnVal == JFileChooser.APPROVE_OPTION) {
			File file = fc.getSelectedFile();
				try
			    {
			    	FileReader fr =  new FileReader(file);
			    	BufferedReader r = new BufferedReader(fr);
			    	loadFile(r);
			    	r.close();
					saveDefaults();
				} catch (IOException e) {e.printStackTrace();
					}
		    }
		} else if (cmd  == saveButton.getText()) {
			BSFileFilter btf = new BSFileFilter();
	        int returnVal;
	
           	fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
	    	fc.addChoosableFileFilter(btf);
	        returnVal = fc.showSaveDialog(this);
	    	
	        if (returnVal == JFileChooser.APPROVE_OPTION) {
				File file = fc.getSelectedFile();
				try
			    {
			    	String name = file.getName();
			    	String fp = file.getAbsolutePath();
			    	// A name such as "set1" becomes "set1.rm1", while "set1.rm1" is kept; the text
			    	// format written here is the one the Load button reads.
			    	if(name.indexOf(HorseExtension) < 1 ){
						fp = fp + HorseExtension;
					}
			    	FileOutputStream fos = new FileOutputStream(fp);

			    	sendData(new OutputStreamWriter(fos), 1);
			    	fos.close();
			    	saveDefaults();

				} catch (Exception e) {e.printStackTrace();
					}
		    	
		    }
    	}
    }
    
    @Override
	public void init(){
	          allPanel = new JPanel();
	          allPanel.add(new JLabel(" starting "));
	          add(allPanel);
	          allPanel.revalidate();
	          setVisible(true);
        }

    @Override
	public void start(){
	    	allPanel.removeAll();
	    	initGui(); 
	    }

	/**
	 * Follows the applet sequence of init then start before placing the applet in a frame; closing
	 * the window goes through stopNow, which exits because there is no applet context.
	 */
	public static void main(String[] args) {
   		final Main  app = new Main();
   		app.init();
   		app.start();
		JFrame frame = new JFrame();
		frame.add(app);
		frame.pack();
		frame.setVisible(true);
		
		frame.addWindowListener(new WindowAdapter() {
		    @Override
		    public void windowClosing(WindowEvent e) {
		    	
    	 		app.stopNow();
				frame.dispose();
				System.exit(0);
		    }
		});

		}

	/**
	 * Key colour in the card pictures; makeTransparentText recolours pixels that exactly match it.
	 */
	Color transPink = new Color(255,0,255);
	String dirname = "files/";
	/**
	 * 8 × 7 = 56 cards: one row per verb, where column 0 shows the verb and columns 1 to 6 show
	 * that verb's grid cells, so arityRows must not exceed maxRows and arityColumns − 1 must not
	 * exceed maxColumns.
	 */
	int arityRows = 8;
	int arityColumns = 7;
	Color textColour = new Color(5,1,5);
	Color shadowColour = new Color(125,120,125);
	FontMetrics fontMetrics;
	Font myFont;

    
    /**
     * Reads a classpath resource into a byte array and builds an image from it; wrapping it in an
     * ImageIcon waits for the image to finish loading. A missing resource ends in a caught
     * exception and a null result.
     */
    public Image loadImage(String str) {
        Image imageLoad = null;
        try {
            InputStream temp = getClass().getResourceAsStream(str);
            BufferedInputStream bufData = new BufferedInputStream(temp);
                byte [] buf = bufData.readAllBytes ();
                int size = buf.length;
                bufData.close ();
                imageLoad = Toolkit.getDefaultToolkit ().createImage (buf, 0, size);
        }catch (Exception e) {e.printStackTrace();}
        if (imageLoad != null) {
            ImageIcon imageIcon = new ImageIcon (imageLoad);
            imageLoad = imageIcon.getImage ();
        } else {
            return null;
        }
        return imageLoad;
    }
	GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
    GraphicsDevice device = env.getDefaultScreenDevice();
	GraphicsConfiguration config = device.getDefaultConfiguration();

	
	/**
	 * Page width in pixels; makePictures makes each page 1.4142 times as tall, about 2828 pixels.
	 */
	int paperWidth = 2000;
	boolean landscape = true;
	BufferedImage onePage;
	JLabel progress;
	/**
	 * Height-to-width ratio of one card, set by makePictures from the landscape option.
	 */
	double ratio = 1.414200;

	Dialog waitDialog;
	
	/**
	 * Lays out all 56 front cards, then as many backs, on page images and writes each full page as
	 * filename_N.png and filename_back_N.png, plus the last partial page. Card width is width /
	 * (across + 0.6 + 0.1 × (across − 1)) with one tenth of that as the gap; for 6 across in
	 * portrait a card is about 282 × 398 pixels, a page holds 6 rows of 6, and the 56 fronts fill
	 * two files.
	 */
	void makePictures(String filename){
		
		progress.setText("starting....");

		double cornerText = 5;
		double across =  ((String)acrossSelector.getSelectedItem()).charAt(0)-'0';
		landscape =  landscapeButton.isSelected();
		if(landscape){
			ratio = 0.7071135624381276;// inverse of root two
		}else{
			ratio = 1.4142;
		}						
		
		// Cards are drawn at 420 pixels wide (about 594 tall in portrait, 297 in landscape) and
		// then scaled to the computed card size on the page.
		double cardwidth =   420;// card bitmap width
		double cardheight =  cardwidth * ratio;
		Image frontImages[] = new Image[arityRows];
			 
		for (int i = 0; i < arityRows; i++){
			if(landscape)
				frontImages[i] = loadImage(dirname+"lcard"+i+".png");
			else
				frontImages[i] = loadImage(dirname+"card"+i+".png");
		}
		
		// make one image for all of these - add onto it	
		double width = paperWidth;
		double height = paperWidth * 1.4142;
		int acrossFold = (int)across;
		double spaceprop = 1.0/10;//equal spacings
		double widthprt = width/(acrossFold+(0.3*2+spaceprop*(acrossFold-1)));
		double heightprt = widthprt*ratio;

		double margin = spaceprop*widthprt;
		double top = margin;
		double left = margin;

		int pageCount=1;
        onePage = config.createCompatibleImage((int) width ,(int) height , Transparency.BITMASK);
        Graphics2D twoD = onePage.createGraphics();
        twoD.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

		for (int num = 0; num < arityRows*arityColumns; num++){
			progress.setText("Processing front "+num+"....");
			int row = num/arityColumns;
			int col = num%arityColumns;
			// A card that would cross the right margin starts a new row, and a row that would
			// cross the bottom margin first saves the page and starts a fresh image.
			if(left+widthprt > width-margin){
				left = margin;
				top = top+heightprt+margin;
			}
			if(top+ (heightprt) > height-margin){
				try { ImageIO.write(onePage, "png", new File(""+filename+"_"+pageCount+".png"));
                    pageCount++;
				} catch (Exception e) {e.printStackTrace();}
				top = margin;
                onePage = config.createCompatibleImage((int) width ,(int) height , Transparency.BITMASK);
                twoD = onePage.createGraphics();
                twoD.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			}
			
			String cornerbox = verbText[row].getText();
			 
			// Column 0 shows the verb and later columns show the grid cell one to their left,
			// since the grid has no verb column.
			if(col > 0) cornerbox = gridText[row][col-1].getText();

			BufferedImage front = makeTransparentText(transPink,frontImages[row],cornerbox,(int)cardwidth,(int)cardheight);
			// Src copies the card's pixels, transparent ones included, instead of blending them
			// with the page.
			twoD.setComposite(AlphaComposite.Src);
    		twoD.drawImage(front, (int) left,(int) top,(int) (widthprt), (int)(heightprt), null);

			left = left + widthprt+margin;
		}
        if(left > margin || top > margin){ // if partial page left print it
    		try { ImageIO.write(onePage, "png", new File(""+filename+"_"+pageCount+".png"));
			} catch (Exception e) {e.printStackTrace();}
		}
		left = margin;
		top = margin;
		Image backImage;
		if(landscape)
			backImage = loadImage(dirname+"lcardback.png");
		else
			backImage = loadImage(dirname+"cardback.png");
		BufferedImage back = makeTransparentText(transPink,backImage,"",(int)(cardwidth),(int)(cardheight));
				
		pageCount=1;
		for (int num = 0; num < arityRows*arityColumns; num++){
			progress.setText("Processing back "+num+"....");
			if(left+widthprt > width-margin){
				left = margin;
				top = top+heightprt+margin;
			}
			if(top+ (heightprt) > height-margin){ // page full
				try { ImageIO.write(onePage, "png", new File(""+filename+"_back_"+pageCount+".png"));
                    pageCount++;
				} catch (Exception e) {e.printStackTrace();}
				top = margin;
                onePage = config.createCompatibleImage((int) width ,(int) height , Transparency.BITMASK);
                twoD = onePage.createGraphics();
                twoD.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			}		
			twoD.setComposite(AlphaComposite.Src);
    		twoD.drawImage(back, (int) left,(int) top,(int) (widthprt), (int)(heightprt), null);
			left = left + widthprt+ margin;
		}
		if(left > margin || top > margin){ // if partial page left print it
    		try { ImageIO.write(onePage, "png", new File(""+filename+"_back_"+pageCount+".png"));
			} catch (Exception e) {e.printStackTrace();}
		}
        // Closing the modal dialog lets makePicture's blocking setVisible(true) return.
        waitDialog.setVisible(false);
	 }
	
	/**
	 * Walks up the container chain to the nearest Frame, giving null when the applet is not inside
	 * one; the dialog then has no owner.
	 */
	private Frame findParentFrame() {
		Container parent = this;
		while (parent != null) {
			if (parent instanceof Frame) {
				return (Frame) parent;
				}
			parent = parent.getParent();
			}
			return null;
		}

	/**
	 * Asks for an output base name, dropping ".png" and anything after it, so "/home/x/cards.png"
	 * becomes "/home/x/cards"; cancelling keeps "default" in the working directory. The worker
	 * thread is started through invokeLater so it begins only once the modal dialog is up, and
	 * makePictures hides the dialog when done.
	 */
	void makePicture(){


		progress = new JLabel("Starting to process graphics files");


		PNGFileFilter btf = new PNGFileFilter();

       	fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
    	fc.addChoosableFileFilter(btf);
    	
		String fp = "default";
	    int returnVal = fc.showSaveDialog(this);
    	
        if (returnVal == JFileChooser.APPROVE_OPTION) {

			File file = fc.getSelectedFile();
    		try
            {
                fp = file.getAbsolutePath();
                if(fp.indexOf(".png") >= 1 ){
                       fp = fp.substring(0,fp.indexOf(".png"));
                }
			} catch (Exception e) {e.printStackTrace();
                }
		}

	    final String filename = fp;

    	final Runnable nowait = new Runnable() {
          	public void run() {
              	makePictures(filename);
          	}
      	};
        
    	final Thread newThread = new Thread(nowait);

		progress.setPreferredSize(new Dimension (200,40));
		Frame aFrame = findParentFrame();
		waitDialog = new Dialog(aFrame);
        waitDialog.setLocationRelativeTo(aFrame);
    
		waitDialog.add(progress);
		waitDialog.setModal(true);
		waitDialog.pack();
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				newThread.start();
			}
		});
		waitDialog.setVisible(true);
	}
	void printpage(){
        PrinterJob printerJob = PrinterJob.getPrinterJob();

        PageFormat pageFormat = printerJob.defaultPage();
        
        PrinterResolution pr = new PrinterResolution(300,300, 100);
        HashPrintRequestAttributeSet hpras = new HashPrintRequestAttributeSet();
        hpras.add(pr);
        

        Book book = new Book();
        book.append(this,pageFormat);
        printerJob.setPageable(book);
        if (printerJob.printDialog()) {  
            try { 
                 printerJob.print(hpras);
            } catch (Exception ex) {
            } 
        }
    }

    // we need an interface printable to define the print routine
    public int print(Graphics g,PageFormat pf,int pageNum){
        // Scales the page image by the smaller of the width and height ratios so all of it fits
        // while keeping its shape: a 468 × 648 area and a 2000 × 2828 image give 0.234 and 0.229,
        // so 0.229 is used.
        try{
            Graphics2D g2d = (Graphics2D)g;
            g2d.translate(pf.getImageableX(),pf.getImageableY());
            AffineTransform xform = new AffineTransform();      
            xform.translate(0, 0);
            double widthr = pf.getImageableWidth()/onePage.getWidth();
            double heightr = pf.getImageableHeight()/onePage.getHeight();
            double scalefactor = heightr;
            if(widthr < heightr) scalefactor = widthr;
            xform.scale(scalefactor, scalefactor);

        g2d.drawRenderedImage(onePage, xform);
        } catch(Exception e){e.printStackTrace();}
        return 0;
        
    }
    /**
     * Draws the background scaled to x × y, then tries font sizes from 84 down to 6 until the text
     * is at most 12/16 of the card width and 14/16 of its height; on a 420-pixel card the text may
     * be at most 315 pixels wide. An empty string fits at the first size.
     */
    public BufferedImage makeTransparentText (Color col, Image back, String str,int x,int y){

        int topgap=0;// top offset of the background
		BufferedImage cardImp = config.createCompatibleImage(x, y, Transparency.BITMASK);

		
		Graphics2D ga2d = cardImp.createGraphics() ;
				
		ga2d.setComposite(AlphaComposite.Src);

		ga2d.drawImage(back, 0, topgap, x, y, null);


    	int boxwidth = x;
		int boxheight = y;
		int width=boxwidth+1,height=0,baseLine=0; // starting values force at least one font pass

		// shrink the font until the text fits the card
		for (int fontSize=84;(width>(boxwidth*12/16) ||height>(boxheight* 14/16)) && fontSize>=6;fontSize--){
			myFont = new Font("Comic Sans MS",Font.PLAIN, fontSize);
			ga2d.setFont(myFont);
			fontMetrics = ga2d.getFontMetrics ();
			width = fontMetrics.stringWidth(str);
			height = fontMetrics.getHeight();
			baseLine = (int)(boxheight/2+fontMetrics.getAscent()/4);
		}

		// The text is centred horizontally; if it is still too wide at size 6, xpos is negative
		// and the text is cut off on both sides.
		int xpos = (boxwidth-width)/2;
		int ypos = baseLine + 4;

		 for(int g =0;g<cardImp.getHeight() ; g++ ){
	       for(int h =0;h<cardImp.getWidth() ; h++ ){
	   			// Pixels exactly matching the key colour are given a fixed colour.
	   			if(cardImp.getRGB(h, g) == col.getRGB() ){
	   				cardImp.setRGB(h, g, 0x8F1C1c); 
	   			}
			}
			
			ga2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

   				// The grey shadow is drawn 2 pixels right and down first, so the dark text lands
   				// on top of it.
   				ga2d.setColor(shadowColour);
   				ga2d.drawString(str, xpos+2, ypos+2);
	  
   				ga2d.setColor(textColour);
   				ga2d.drawString(str,xpos,ypos);
   			ga2d.dispose();
   		}
   		return cardImp;
	}
	}
