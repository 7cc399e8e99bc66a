/*
 * Swing panel for editing word-ending rules in a table and saving them to, or loading them from, a
 * line-based text file. Each row lives in allWords as the ending plus one form per person, with a
 * parallel Boolean in suffixes. MyTableModel maps table columns onto those arrays, and resize
 * reallocates both while keeping existing rows. The file holds the pronoun flag, the j' flag, the
 * accent list and the pronouns, followed by each rule; loadRules reads them in the order saveFile
 * writes them.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

public class Rules extends JPanel implements ActionListener
{
private static final long serialVersionUID = 1L;
String[] headings={ "ending","suffix?","1st","2nd","3rd","1st plural","2nd plural","3rd plural"};
Main parent;
JTable table;
JScrollPane tablePane;

public Rules(Main p)
{
	super(new GridLayout(1,0));
	
	// The fields declared below the constructor are already set here, because Java runs field
	// initializers right after super.
	parent = p;

	// The headings.length-maxArity-1 blank labels, the title and the maxArity fields together fill
	// headings.length cells, placing each pronoun field above a person column.
	topPanel.setLayout(new GridLayout(1,headings.length));
	for (int i=0;i<headings.length-maxArity-1;i++)
		topPanel.add(new JLabel(""));
	topPanel.add(new JLabel(parent.pronounTitle));
	for (int i=0;i<maxArity;i++) 
	{
		pronounsEntry[i]= new JTextField("");
		topPanel.add(pronounsEntry[i]);
	}
	

	// With the row count fixed at 2, GridLayout derives the columns from the eight components
	// added, giving 2 rows of 4.
	buttonPanel.setLayout(new GridLayout(2,3));
	buttonPanel.add(saveButton);
	buttonPanel.add(cancelButton);
	buttonPanel.add(resetButton);

	JLabel accentsLabel=new JLabel(parent.accentsTitle);
	accentsLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
	buttonPanel.add(shortBox);
	buttonPanel.add(accentsLabel);
	buttonPanel.add(accentsText);
	buttonPanel.add(new JLabel(""));
	buttonPanel.add(pronounsBox);

	saveButton.addActionListener(this);
	cancelButton.addActionListener(this);
	updateButton.addActionListener(this);
	resetButton.addActionListener(this);

 	setVisible(true);

	table = new JTable(new MyTableModel ());
	int fontSize = 12;
	table.setFont(new Font("Helvetica", Font.PLAIN, fontSize));
	table.setRowHeight(fontSize+4);
	table.setPreferredScrollableViewportSize(new Dimension(700, 570));
	table.setFillsViewportHeight(true);
	((DefaultCellEditor) table.getDefaultEditor(String.class)). setClickCountToStart(1);
	tablePane=new JScrollPane(table);
	// Only the table is added here; topPanel and buttonPanel join the panel the first time resize
	// runs.
	add(tablePane);

}

public void actionPerformed(ActionEvent ev) {
	String s = ev.getActionCommand();

	if (s==resetButton.getText())
	{
		if (table.getCellEditor() != null) 
		{
			table.getCellEditor().stopCellEditing();
		}
		// Dropping to 0 rows and then growing to 10 leaves ten blank rows.
		resize(0);resize(10);

	}

	if (s==saveButton.getText())
	{
		// Commits the cell being typed in, so its value reaches allWords before saving; if the
		// editor refuses, the table is still editing and nothing is saved.
		if (table.getCellEditor() != null) 
		{
			table.getCellEditor().stopCellEditing();
		}

		if (!table.isEditing())
		{
			saveRules();
		}

	} 
	
	else
	
	if (s==updateButton.getText())
	{
		resize(maxSize+16);
		return;
	}
	else
	if (s==cancelButton.getText())//close
	{
		parent.stopRules();
		return;
	}
}

int maxArity = Main.maxColumns;

/**
 * maxSize starts at 0, so allWords and suffixes start empty and the table has no rows until resize
 * grows them.
 */
int maxSize=0;
/**
 * maxArity person columns plus column 0 for the ending; the table adds the suffix column on top of
 * these.
 */
int gridSize=maxArity+1;
String[][] allWords =new String[maxSize][gridSize];

JTextField accentsText = new JTextField("áàâäçéèêëîïôúùûü");
JTextField[] pronounsEntry= new JTextField[maxArity];

JCheckBox pronounsBox=new JCheckBox("Use pronouns");
JCheckBox shortBox=new JCheckBox("use j' ");

JButton updateButton=new JButton("Add Space");
JButton saveButton=new JButton("Save as File");
JButton cancelButton=new JButton("Return (don't save)");

JButton resetButton=new JButton("Blank all rules");

JPanel topPanel = new JPanel();
JPanel buttonPanel=new JPanel();
JPanel gridPanel=new JPanel();
JScrollPane gridPane=new JScrollPane(gridPanel,JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

Boolean[] suffixes=new Boolean[maxSize];

/**
 * Rows with a null or empty ending are skipped, so blank rows never reach the file. Closing the
 * writer also closes fos.
 */
void saveFile(FileOutputStream fos) throws IOException
{
	BufferedWriter fOut = new BufferedWriter(new OutputStreamWriter(fos));

	if (pronounsBox.isSelected())
		fOut.write("yes"+"\n");
	else
		fOut.write("no"+"\n");

	if (shortBox.isSelected())
		fOut.write("yes"+"\n");
	else
		fOut.write("no"+"\n");

	fOut.write(accentsText.getText()+"\n");
	for(int i=0;i<maxArity;i++)
	{
		fOut.write(pronounsEntry[i].getText()+"\n");
	}

	for(int i=0; i<maxSize;i++)
	{
		if ((allWords[i][0]!=null)&&(allWords[i][0].length () >0))
		{
			if (suffixes[i]==Boolean.TRUE)
				fOut.write("_"+allWords[i][0]+"\n");
			else
				fOut.write(allWords[i][0]+"\n");

			for(int j=1; j<gridSize;j++)
			{
				fOut.write(allWords[i][j]+"\n");
			}
		}
	}
	fOut.close();

}

void saveRules()
{
	JFileChooser fcr=parent.fcr;
	BSRFileFilter fi = new BSRFileFilter();
	fcr.setFileSelectionMode(JFileChooser.FILES_ONLY);
	fcr.addChoosableFileFilter(fi);

	int returnVal = fcr.showSaveDialog(this);

	if (returnVal == JFileChooser.APPROVE_OPTION)
	{

		try {
			File file=fcr.getSelectedFile();
			String fileName=file.getName();
			String fileDirectory=file.getAbsolutePath();

			// indexOf below 1 appends the extension when it is absent or starts the name; e.g.
			// "verbs" gets the extension added.
			if (fileName.indexOf (Main.ruleExtension)<1)
			{
				fileDirectory+=Main.ruleExtension;
			}
			File f = new File(fileDirectory);
			FileOutputStream fos =
					new FileOutputStream (fileDirectory);
			String selectedFileName,rulesName;
			saveFile(fos);
			selectedFileName = f.getPath();
			parent.rulesFile=selectedFileName;
			fileName=f.getName();

			// The displayed rule-set name is the file name with the extension's length cut off its
			// end.
			rulesName= fileName.substring(0, fileName.length()-Main.ruleExtension.length());
			parent.rulesName.setText(rulesName);
		} catch (IOException ix)
		{
			System.out.println(ix);
			JOptionPane.showMessageDialog(this, "Could not save the rules: " + ix.getMessage());
		}
	}

}

void resize(int newSize)
{
	// Rows below the smaller of the two sizes are copied, new rows get "" in every cell and a
	// FALSE flag, and rows at or past newSize are dropped; e.g. growing from 3 to 13 keeps rows 0
	// to 2 and adds ten blank rows.
	String[][] sized =new String[newSize][gridSize];
	Boolean[] newSuff=new Boolean[newSize];
	
	for(int i=0; i<newSize;i++)
	{
		if (i<maxSize)
			newSuff[i]=suffixes[i];
		else
		{

			newSuff[i]=Boolean.FALSE;
			for(int j=0; j<gridSize;j++)
				sized[i][j]="";
		}

		for(int j=0; j<gridSize;j++)
		{
			if (i<maxSize) // transfer data
				sized[i][j]=allWords[i][j];

		}
	}
	allWords=sized;
	maxSize=newSize;
	suffixes=newSuff;
	// The panel is rebuilt on every call, which replaces the constructor's table-only GridLayout
	// with a BorderLayout holding the controls.
	removeAll();
	setLayout(new BorderLayout());
	add(topPanel,BorderLayout.NORTH);
	add(buttonPanel,BorderLayout.SOUTH);
	add(tablePane,BorderLayout.CENTER);
	
	Dimension viewSize = new Dimension(720,450);
	setPreferredSize(viewSize);
	revalidate();
}
void loadRules(String fileName) throws IOException
{
	// Grows by ten first, so even without a file there are blank rows to type into; loaded rules
	// overwrite from row 0, and later rows keep what they held.
	resize(maxSize+10);
	if (fileName==null)
	return;

	File f= new File(fileName);
	FileReader fIn = new FileReader(f);
	BufferedReader  reader	= new BufferedReader   (fIn);
	String line;
	boolean yn;
	// Header lines come in saveFile's order: pronoun flag, j' flag, accents, then one pronoun per
	// line.
	line=reader.readLine();
	yn=false;
	if (line.equals("yes"))
		yn=true;
	pronounsBox.setSelected(false);
	if (yn)
		pronounsBox.setSelected(true);
	line=reader.readLine();
	yn=false;
	if (line.equals("yes"))
		yn=true;
	shortBox.setSelected(false);
	if (yn)
		shortBox.setSelected(true);

	line=reader.readLine();
	accentsText.setText(line);
	for(int i=0;i<maxArity;i++)
	{
		line=reader.readLine();
		pronounsEntry[i].setText(line);
	}

	line=reader.readLine();
	int j=0;

	// Each rule is an ending line, with a leading '_' marking a suffix, followed by maxArity form
	// lines; when j reaches maxSize the arrays grow by half, e.g. from 10 to 15 to 22.
	while (line!=null)
	{
		suffixes[j]=Boolean.FALSE;
		if(line.charAt (0)=='_')
		{
			line=line.substring(1,line.length());
			suffixes[j]=Boolean.TRUE;
			
		}
		allWords[j][0]=line;

		for(int i=0;i<maxArity;i++)
		{
			line=reader.readLine();
			allWords[j][i+1]=line;
		}
		j++;
		if (j>=maxSize)
		{
			resize(maxSize*3/2);
		}

		line=reader.readLine();
	}
	reader.close();
	// Keeps the size; the call rebuilds the layout around the loaded rows.
	resize(maxSize);

}

String[] columnNames = {
		"ending","suffix",
		"1st","2nd","3rd","1st plural","2nd plural","3rd plural"
};


class MyTableModel extends AbstractTableModel {
private static final long serialVersionUID = 1L;

public int getColumnCount() {
	// Adds the suffix column to the ending and the maxArity forms; getColumnName reads
	// columnNames, whose eight names bound this count.
	return maxArity+2;
}
public int getRowCount() {
	return (maxSize);
}

@Override
public String getColumnName(int col)
{
	return columnNames[col];
}

/**
 * Column 1 reads suffixes; column 0 reads allWords index 0, and each later column col reads index
 * col-1, so table column 2 is allWords[row][1].
 */
public Object getValueAt(int row, int col) {
	if(col==1)
		return suffixes[row];
	else
	{
		if (col>1)
			col--;

		return allWords[row][col];
	}
}

@Override
public Class getColumnClass(int col)
{
	// The class comes from row 0, so column 1 reports Boolean and shows as a check box, while the
	// other columns are edited as text.
	return getValueAt(0,col).getClass();
}

@Override
public boolean isCellEditable(int row, int col)
{
	return true;
}

@Override
public void setValueAt(Object value, int row, int col) {
	// Editing the last row first appends five blank rows, keeping a free row below the data; e.g.
	// an edit in row 9 of 10 grows the table to 15 rows.
	if(row==maxSize-1)
		resize(maxSize+5);
	fireTableCellUpdated(row, col);

	if(col==1)
		suffixes[row]= (Boolean)value;
	else
	{
		if (col>1)
			col--;
		allWords[row][col] = (String)value;
	}
	
	doLayout();
	revalidate();
	repaint();

}


}
}
