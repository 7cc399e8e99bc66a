/**
 * Holds up to eight pending posts and sends them from its own thread through talkToP, freeing a
 * slot only when the reply starts with "OK". A null or empty reply ends the pass, and after a
 * pause the next pass starts again from slot 0.
 */
public class MyQueue implements Runnable
{
	double timeOut=0;
	Connect parent;
	private final int maxQueue=8;
	String[][] queue=new String[maxQueue][3];
	String[][] returns = new String[maxQueue][];

	public MyQueue(Connect p)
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

	public void run()
	{
		while (true)
		{
			processQueueH();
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
				String[] res=parent.talkToP(queue[i][0],queue[i][1],queue[i][2]);
				if (res==null)
				{
					sleep(750);
					return;
				}
				if (res.length==0)
				{
					sleep(500);
					return;
				}
				// Any other reply leaves the slot pending, and the pass moves on to the next slot.
				if (res[0].equals("OK"))
					queue[i][0]=null;
			}
		}
		sleep(250);
	}

	public void addToQueue(String serverName,String path, String data)
	{
		int j = -1;
		int i=0;
		// j ends at the number of leading occupied slots; e.g. with slots 0 and 1 taken, the
		// request goes to slot 2. When all eight are taken, slot 7 is overwritten.
		for (;(i<maxQueue)&&(queue[i][0]!=null);i++)
			j=i;
		j++;
		if (j>maxQueue-1)
			j=maxQueue-1;
		queue[j][1]=path;
		queue[j][2]=data;
		queue[j][0]=serverName;
	}
}
