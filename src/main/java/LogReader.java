/*
 * Polls a log through parent.getLog every 1.5 s on its own thread, which the constructor starts.
 * getLog downloads a count text and a log text by URL. It rebuilds a numbered listing only when
 * the count changes, and then keeps the lines that contain the filter.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;

public class LogReader extends Thread{
	String filename;
	HasLog parent;
	public void run() {
		while(true) {
			try {
				parent.getLog(filename);
			} catch (IOException e) {
			}
			try {
				sleep(1500);
			} catch (InterruptedException e) {
			}
		}
	}
	public void execute() {
		try {
			parent.getLog(filename);
		} catch (IOException e) {
		}
	}
	public LogReader(String fname,HasLog hl) {
		parent = hl;
		filename = fname;
		start();
	}
	String lastFilter="";
	String lastCount="";
	String unFilteredOutput="";
	String lastOutput="";
	int maxID = 0;
	void resetUsers() {
		// allID is kept, but maxID 0 makes findID ignore it, so numbering restarts at 1.
		unFilteredOutput="";
		maxID=0;
	}
	String allID[] = new String[0];
	/**
	 * Maps raw ids to 1-based numbers in order of first appearance. A new id grows allID by one
	 * and is reported to parent.nameAdded.
	 */
	String findID(String id,String name) {
		for (int i=0;i<maxID;i++)
			if (id.equals(allID[i]))
				return ""+(i+1);
		
			
		String b[]=new String[maxID+1];
		for (int i=0;i<maxID;i++) b[i]=allID[i];
		b[maxID]=id;
		maxID++;
		allID=b;
		parent.nameAdded(maxID,name);
		return ""+maxID;
	}
	String getLog(String countFname,String logFname,String lastFilter) throws IOException {
		String newCount=readText(countFname);
		// If neither the count text nor the filter has changed, the cached result is returned and
		// nothing else is read.
		if (newCount.equals(lastCount) && lastFilter.equals(this.lastFilter)) return lastOutput;
		if (!newCount.equals(lastCount)) {
			String nameList = readText(logFname);
	
			unFilteredOutput = "";
			
			Scanner sc = new Scanner(nameList);
			sc.useDelimiter("\n");

			// Each line: id:name$text
			while (sc.hasNext()) {
				
				String next = sc.next();
				Scanner sName = new Scanner(next);
				sName.useDelimiter("[$:]");
				String id = sName.next();
				String name=sName.next();
				id = findID(id,name);
				sName.close();
				
				// For a line "7:Ann$hi" where 7 is the first id seen, the output becomes "(1) hi".
				String line=next.substring(next.indexOf('$')+1);
				
				id="("+id+") ";
				String newLine=id+line;
				unFilteredOutput += newLine+"\n";
			}
			sc.close();
		}
		
		String filteredOutput="";

		
		Scanner sc = new Scanner(unFilteredOutput);
		sc.useDelimiter("\n");

		// Keep lines containing the filter, ignoring case
		while (sc.hasNext()) {
			
			String next = sc.next();
			// Matching ignores case, and an empty filter keeps every line.
			if (next.toLowerCase().indexOf(lastFilter.toLowerCase())>-1) 
			filteredOutput += next + "\n";
		}
		sc.close();
		
		this.lastFilter = lastFilter;
		
		lastCount = newCount;
		lastOutput = filteredOutput;
		return filteredOutput;
	}
	
	
	/**
	 * Reads the whole resource, ending each line with "\n". A malformed address is rethrown as a
	 * plain IOException.
	 */
	String readText(String address) throws IOException {
		String text="";
		try {
			URL url = new URL(address);
			URLConnection connection = url.openConnection();
			connection.setDoInput(true);
			connection.setUseCaches(false);
			InputStreamReader isr = new InputStreamReader(connection.getInputStream());
			BufferedReader br = new BufferedReader(isr);
			String line = br.readLine();
			while( line!=null) {
				text += line + "\n";
				line = br.readLine();
			}
			isr.close();
			return text;
		} catch (MalformedURLException me) {
			throw new IOException();
		}
	}
}
