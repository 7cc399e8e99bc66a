/*
 * Runs a multiplayer session by POSTing form-encoded fields to server scripts and reading back the
 * reply lines. reConnect registers an id for the game, and getPartner reads the shared id list and
 * splits it into blocks of four, where the first id in each block is the host and the partner of
 * the others. process is called with elapsed seconds and moves status through 0 (reconnect), 1
 * (waiting for a block), 2 (paired, exchanging initial data and acknowledgements), 9 (setting
 * names) and 11. Sends go through sendqueue, and asynchronous reads go through getqueue, each on
 * its own thread.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;

import javax.swing.JApplet;

public class Connect {
	Sendable sender;

	String serverName;
	String Id;
	int status;
	String partner = null;
	String gameNumber;
	JApplet parent;
	MyQueue sendqueue;
	MyGetQueue getqueue;
	double timeDelay = .75;
	int playerNumber;
	int numConnected;
	public int getPlayers(){
		return numConnected;
	}
	public int getNumber(){
		return playerNumber;
	}

	public Connect(JApplet parent,String gameNumber,Sendable sender){
		this.sender = sender;
		serverName = Server.getName(parent);
		sendqueue = new MyQueue(this);
		qThread = new Thread(sendqueue);
		qThread.start();

		getqueue = new MyGetQueue(this);
		gqThread = new Thread(getqueue);
		gqThread.start();
		this.gameNumber = gameNumber;
		this.parent = parent;

		System.out.println("connect ");

		status = 0;
		reConnect();
	}
	public int getStatusC(){
		return status;
	}
	public int getStatus(){
		// A non-host in status 2 reports 0 until it is acknowledged, or until getAckTimer reaches
		// 6 seconds.
		if(status == 2 && !amServer && getAckTimer < 6. && !acked)
			return 0;
		return status;
	}
	boolean sentAck = false;
	public void reConnect(){
		sentAck = false;
		// The first reply line becomes the id, and addcomm.pl then registers it under gameNumber.
		// A null reply at either step leaves Id null and status unchanged, so process retries on
		// the next call while status is 0.
		String[] reply = talkTo(serverName,"getport.pl","1");
		Id = null;
		if(reply == null)return;
		if(reply.length < 1)return;
		if(talkTo(serverName,"addcomm.pl",gameNumber,reply[0]) == null)return;

		Id = reply[0];
		status = 1;
		// Clearing the read offset and the cached ids makes getPartner read the whole list again
		// from offset 0.
		lastReadCommPos = 0;
		lastIds = new String[0];
		getPartner();
	}
	public String getPartnerName(){
		return partner;
	}
	/**
	 * Returns true when slot i holds an id starting with "0000". It returns false until
	 * horseIds[1] is set, which only the host path in getPartner does.
	 */
	public boolean dummy(int i){
		if(horseIds[1] == null)return false;
		if(horseIds[i] == null)return false;
		if(horseIds[i].startsWith("0000"))return true;
		return false;
	}
	int maxPlayers = 128;
	String[] horseIds = new String[maxPlayers];
	double ackTimer = 0.;
	/**
	 * Runs at most once per 0.5 s of elapsed time. It finds the last occurrence of Id in the full
	 * list and sends the id that follows it together with "0000".
	 */
	private void sendAcknowledge(double elapsed) {
		if(sentAck)return;
		ackTimer -= elapsed;
		if(ackTimer > 0.)return;
		ackTimer = .5;
		String[] lines = talkTo(serverName,"readcomm.php",gameNumber);
		if(lines==null)return;
		int idx = -1;
		for(int j=0;j<lines.length;j++){
			if(lines[j].equals(Id)){
				idx = j;
			}
		}
		if(idx < 0) return;
		if(idx == lines.length-1)return;
		String[] pair = new String[2];
		pair[0] = lines[idx+1]; // ack the next one
		// sentAck is set before the "0000" check, so no further attempts are made even when
		// nothing is sent.
		sentAck=true;
		if(pair[0].startsWith("0000"))return;
		pair[1] = "0000";
		String data = convert(pair);
		sendqueue.addToQueue(serverName,"sendplayer.php",  data);
		sentAck=true;
	}
	int lastReadCommPos = 0;
	String[] lastIds ;
	boolean amServer;
	/**
	 * The list is read incrementally from lastReadCommPos. The offset counts each id's length plus
	 * one for its line break, so the ids "ab" and "cde" advance it by 7.
	 */
	private void getPartner() {
		String [] fresh = talkTo(serverName,"readcomminc.php",gameNumber,""+lastReadCommPos);
		if(fresh == null)return;
		if(lastIds == null)lastIds = new String[0];
		int freshLength = fresh.length;
		int oldLength = lastIds.length;
		String[] all = new String[freshLength+oldLength];
		int w = 0;
		int pos = 0;
		for(int k=0;k<oldLength;k++){
			all[w++] = lastIds[k];
			pos += lastIds[k].length()+1;
		}
		for(int k=0;k<freshLength;k++){
			all[w++] = fresh[k];
			pos += fresh[k].length()+1;
		}
		lastIds = all;
		lastReadCommPos = pos;
		horseIds[1] = null;
		int myIndex = -1;
		for(int m=0;m<all.length;m++){
			if(all[m].equals(Id))myIndex = m;
		}
		numConnected = 1;
		if(myIndex < 0) return;
		// myIndex & ~3 is the start of this block. For myIndex 6 the block starts at 4,
		// playerNumber is 2, and numConnected counts every entry from 4 onward, including ids in
		// later blocks.
		numConnected = all.length - (myIndex & ~3);
		if(numConnected<4)startTimer = 0.;

		playerNumber = myIndex&3;
		for(int m = 0;m<4;m++){
			int slot = (myIndex & ~3)+m;
			// A "-1" entry anywhere in this block drops status to 0, which forces a reconnect.
			if(all.length > slot && all[slot].equals("-1")){
				System.out.println("got -1 ");
				status = 0;
				return;
			}
		}
		if((myIndex&3)>0){
			partner = all[myIndex&~3];
			status = 2;
			startDeckTimer();
			amServer = false;
			return;
		}
		if((myIndex&3)==0){
			// The host waits until three ids follow its own, then stores them in horseIds[1..3]
			// and sends the initial data.
			if(all.length - myIndex <4)return;
			partner = all[myIndex&~3];
			status = 2;
			horseIds[1] = all[myIndex+1];
			horseIds[2] = all[myIndex+2];
			horseIds[3] = all[myIndex+3];
			sender.sendInitial();
			startDeckTimer();
			amServer = true;
			startTimer = 0.;
			status = 9;


			return;
		}

	}
	double reSendTime = 0.;
	public void gotInitial(){
		// Starting at -2 gives two extra seconds before the 6 to 7 second abandon check in status
		// 9.
		startTimer = -2.;
		status = 9;
	}
	public void sendArray(String[] arg){
		// The caller's slot 0 is overwritten with the partner id. The interrupt wakes the send
		// thread.
		arg[0] = partner;
		String data = convert(arg);
		sendqueue.addToQueue(serverName,"sendplayer.php",  data);
		qThread.interrupt();
	}
	public void quitNow(){
		String params[] = new String[3];
		params[0] = gameNumber;
		String partner = this.partner;
		// Without a partner the request names this connection's own Id.
		if(partner == null)partner = Id;
		params[1] = partner;

		params[2] = "4";
		String data = convert(params);
		startDeckTimer();
		startTimer = 0.;
		sendqueue.addToQueue(serverName,"quitnow.pl",  data);
		qThread.interrupt();

	}
	public void startNow(){

		String params[] = new String[3];
		params[0] = gameNumber;
		String partner = this.partner;
		if(partner == null)partner = Id;
		params[1] = partner;

		params[2] = "4";
		String data = convert(params);
		sendqueue.addToQueue(serverName,"startnow.pl",  data);
		qThread.interrupt();

	}
	public void received(String[] arr,int al) {
		// Advances readPos by each consumed string's length plus one, the same offset rule
		// getPartner uses.
		for(int i = 0;i<al;i++)readPos += arr[i].length()+1;
	}
	public String[] getArray(double elapsed){
		return getArray(elapsed,partner);
	}
	/**
	 * Reads with offset "0", so it always returns the whole mailbox. It shares the reSendTime
	 * throttle with getArray.
	 */
	public String[] getArrayAck(double elapsed,String id){
		reSendTime -= elapsed;
		if(reSendTime>0)return null;
		String[] reply = talkTo(serverName,"readplayer.php",id,"0");
		reSendTime = timeDelay;
		return reply;
	}
	/**
	 * Returns null while throttled or while sends are still queued. It does not advance readPos;
	 * callers report consumed lines through received.
	 */
	public String[] getArray(double elapsed,String id){
		reSendTime -= elapsed;

		if(reSendTime>0)return null;
		if(sendqueue.queueing())return null;
		String[] reply = talkTo(serverName,"readplayer.php",id,""+readPos);
		reSendTime = timeDelay;
		return reply;
	}
	public String[] getArrayAsync(double elapsed){
		return getArrayAsync(elapsed,partner);
	}

	public String[] getArrayAsync(double elapsed,String id){
		// Returns a result already fetched by getqueue first. Otherwise it posts a new read at
		// most once per timeDelay and returns null until that read arrives.
		if(sendqueue.queueing())return null;
		String [] inbox = getqueue.getItem();
		if(inbox != null)
			return inbox;
		reSendTime -= elapsed;
		if(reSendTime>0)return null;
		reSendTime = timeDelay;

		getqueue.addToQueue(serverName,"readplayer.php",  id);
		gqThread.interrupt();
		return null;
	}
	int readPos = 0;
	public String getName(double elapsed){
		reSendTime -= elapsed;

		if(reSendTime>0)return null;
		if(sendqueue.queueing())return null;
		reSendTime = timeDelay;
		String[] reply = talkTo(serverName,"readplayer.php",partner,""+readPos);
		if(reply == null)return null;
		if(reply.length<1)return null;
		// Only the first line is consumed, so readPos moves past that line alone.
		readPos += reply[0].length()+1;
		return reply[0];
	}
	public void sendName(String data){
		if(data == null)data = " ";
		data = convert(partner,data);

		sendqueue.addToQueue(serverName,"sendplayer.php",  data);
	}
	double timeOut = 0.;
	double deckTimer = 0.;
	void startDeckTimer(){
		deckTimer = 0.;
	}
	private final int maxQueue = 8;
	String [][] queue = new String[maxQueue][3];
	String [][] sendBack = new String[maxQueue][];
	double startTimer = 0.;
	double getAckTimer = 0.;
	public void process(double elapsed){
		// All timers advance on every call, whatever the status.
		deckTimer += elapsed;
		startTimer += elapsed;
		getAckTimer += elapsed;
		timeOut += elapsed;
		if(timeOut < timeDelay){
		}
		timeOut = 0.;
		if(status == 0 ){
			reConnect();
			getAckTimer = 0;
			acked = false;
		}
		if(status == 1){
			sendAcknowledge(elapsed);
			getPartner();
		}
		if(status == 2){

			if(amServer || acked)
				sendAcknowledge(elapsed);
			sender.getInitial(elapsed);
			// A non-host that is not yet acknowledged polls its own mailbox once getAckTimer
			// passes 0.5 s. It abandons the game if there is still no ack between 5 and 6 s, or
			// once startTimer passes a random limit between 6 and 7 s.
			if (!amServer && !acked) {
				if(getAckTimer>.5)
					getAcknowledge(elapsed);
				if(getAckTimer > 5 && getAckTimer < 6 && !acked){
					abandonGame();
					return;
				}
				if(startTimer > 6 + Math.random()*1){
					abandonGame();
				}
			}

		}
		if(status==9){
			// Moves to status 11 as soon as sender.setNames reports success.
			if(!sender.setNames(elapsed)){
				if(startTimer > 6 + Math.random()*1){
					abandonGame();
				}
			}else
				status = 11;
		}


	}
	void abandonGame(){
		// Tells the server to quit and sets status to 0, so the next process call reconnects.
		quitNow();
		status = 0;
		partner = null;
	}
	boolean acked = false;
	boolean getAcknowledge(double elapsed) {
		String out[] = getArrayAck(elapsed,Id);
		if(out!=null && out.length>0)
			acked = true;
		return acked;
	}
	String convert(String []argv){
		// Fields are named data, data1, data2 and so on, and a null element is sent as "null". For
		// example, {"x","a b"} becomes "data=x&data1=a+b".
		String data = "data="+URLEncoder.encode(""+argv[0], Charset.defaultCharset());
		for(int i = 1;i<argv.length;i++){
			data += "&data"+i+"="+URLEncoder.encode(""+argv[i], Charset.defaultCharset());
		}
		return data;
	}
	String convert(String a,String b){
		String data = "data="+URLEncoder.encode(""+a, Charset.defaultCharset());
		data += "&data"+1+"="+URLEncoder.encode(""+b, Charset.defaultCharset());
		return data;
	}
	String[] talkTo(String serverName,String path,String[] argv){
		return talkToP(serverName,path,convert(argv));
	}
	String[] talkTo(String serverName,String path,String in,String in1){
		return talkToP(serverName,path,convert(in,in1));
	}
	String[] talkTo(String serverName, String path, String in) {
		return talkToP(serverName, path, "data=" + URLEncoder.encode(in, Charset.defaultCharset()));
	}
	// POSTs the form data to the server script and returns the reply lines, or null on failure
	synchronized String[] talkToP(String serverName,String path,String data){

		DataInputStream in;

		// The method is synchronized on this instance, so its requests run one at a time. The
		// reply buffer starts at 10 entries and doubles whenever it fills.
		String[] out = new String[10];
		try {

			URL url = new URL(serverName + "cgi-bin/" + path);
			// Scripts ending in .php are under php-bin; all others are under cgi-bin.
			if(path.endsWith(".php"))	url = new URL(serverName + "php-bin/" + path);

			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");

			connection.setRequestMethod("POST");
			OutputStream os = connection.getOutputStream();
			OutputStreamWriter osw = new OutputStreamWriter(os);
			osw.write(data);
			osw.flush();
			in = new DataInputStream(
					connection.getInputStream() );
			int count = 0;
			String line;

			line = in.readLine();
			while(line!=null){
				if(count >= out.length )
					out = resize(out, out.length * 2);
				out[count++] = line;
				line = in.readLine();
			}
			in.close();
			// Trimming to count makes an empty reply a zero-length array, which callers can tell
			// apart from null on failure.
			return resize(out,count);

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println(e);
		}

		return null;
	}
	/**
	 * Copies as many entries as fit; a larger target is padded with nulls.
	 */
	String[] resize(String [] a,int newS){
		String [] b = new String[newS];
		int sz = Math.min(a.length,newS);
		for(int x=0;x<sz;x++){
			b[x] = a[x];
		}
		return b;
	}

	Thread qThread,gqThread;



}
