/**
 * Runs a one-slot request queue on its own thread. addToQueue stores a server, path and data. The
 * run loop passes them, with the parent's readPos, to talkTo, and parks a non-empty reply in
 * returns for getItem to hand out once. A null or empty reply leaves the request queued for a
 * retry.
 */
public class MyGetQueue implements Runnable
{
	double timeOut=0;
	Connect parent;
	private final int maxQueue=1;
	/**
	 * Each row is server, path, data; a non-null server marks the row as pending.
	 */
	String[][] queue=new String[maxQueue][3];
	String[][] returns = new String[maxQueue][];

	public MyGetQueue(Connect p)
	{
		parent=p;
	
	}
	public boolean queueing()
	{
		for (int i=0;i<maxQueue;i++)
		{
			if (queue[i][0]!=null)
				return true;
		}
		return false;
	}

	public String[] getItem()
	{
		for (int i=0;i<maxQueue;i++)
		{
			if (returns[i]!=null)
			{
				String[] reply = returns[i];

				returns[i]=null;
				return reply;
			}
		}
		return null;
	}

	public void run()
	{
		while (true)
		{
			processQueueH();
			sleep(250);
		}
	}

	void sleep(int i)
	{
		try {Thread.sleep(i);} catch (InterruptedException exception) {}
	}
	void processQueue()
	{

	}

	void processQueueH()
	{
		for (int i=0;i<maxQueue;i++)
		{
			if (queue[i][0]!=null)
			{
				String[] res=parent.talkTo(queue[i][0],queue[i][1],queue[i][2],parent.readPos+"");
				// A null reply waits 750 ms and an empty one 550 ms; with run's 250 ms sleep, the
				// retry comes about 1000 ms or 800 ms later.
				if (res==null)
				{
					sleep(750);
					return;
				}
				if (res.length==0)
				{
					sleep(550);
					return;
				}

				else{
					returns[i]=res;
					queue[i][0]=null;
				}
			}
		}
		sleep(50);
	}


	public void addToQueue(String serverName,String path, String data)
	{
		for (int i=0;i<maxQueue;i++)
		{
			if (queue[i][0]==null)
			{
				queue[i][1]=path;
				queue[i][2]=data;
				// Set last because index 0 is the pending flag the worker thread tests; when the
				// slot is already taken, the request is dropped.
				queue[i][0]=serverName;
				return;
			}
		}

	}

}
