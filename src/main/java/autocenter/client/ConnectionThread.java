/*
 * Keeps one meter account connected while listeners are attached, on a thread that the constructor
 * starts. run creates a fresh configuration and ClientThread for each attempt, then reads the
 * shared MessageQueue. MC_CONNECT authenticates and tells every listener it is connected.
 * MC_DISCONNECT tells them it is not and leads to a reconnect after two seconds, unless no
 * listener is left. stop only requests shutdown, which attach can cancel. The notify list's
 * monitor guards the listeners, connected and stopping.
 */
package autocenter.client;

import autocenter.base.ClientConfiguration;
import autocenter.base.ConnectionNotify;
import autocenter.base.Context;
import autocenter.base.Logger;

import java.io.File;
import java.util.ArrayList;

public class ConnectionThread implements Runnable 
{
	private class NotifyPair
	{
		ConnectionNotify listener;
		Object listenerData;
	};
	private ClientConfiguration cfg;
	public ArrayList<NotifyPair> notify = new ArrayList<NotifyPair>();
	MessageQueue queue = new MessageQueue();
	private boolean connected = false;
	/**
	 * Count of one-second idle timeouts left before a requested stop takes effect; 0 means no stop
	 * is pending.
	 */
	private int stopping = 0; 
	private ClientConfiguration.MeterAccount ma;
	private String name;
	public Thread t;

	public ConnectionThread(ClientConfiguration.MeterAccount ma)
	{
		this.ma = ma; 
		name = "CT meter.bg [" + ma.getName() + "]"; 
		t = new Thread(this, name);
		t.start();
	}

	
	public void attach(ConnectionNotify cn, Object o) 
	{
		boolean conn;
		synchronized (notify) 
		{
			// Attaching cancels a pending stop.
			stopping = 0;
			NotifyPair np = new NotifyPair();
			np.listener = cn;
			np.listenerData = o;
			notify.add(np);
			conn = connected;
		}
		if (conn)
		{
			cn.connected(cfg, o);
		}
	}
	/**
	 * Pairs match by identity of both listener and data; returns false only when this removal
	 * empties the list, and a pair not found also returns true.
	 */
	public boolean detach(ConnectionNotify cn, Object o)
	{
		synchronized (notify) 
		{
			for (NotifyPair np: notify)
			{
				if ((np.listener == cn)&&(np.listenerData == o))
				{
					notify.remove(np);
					if (notify.size() == 0)
					{
						return false;
					}
					break;
				}
			}
			return true;
		}
	}
	
	public void run() 
	{
		ClientThread ct = null;
		try
		{
			queue.clear();
			
			Message m;
			main:
			while(true)
			{
				Context ctx = new Context(Context.TYPE_SERVER, null);
				
				cfg = new ClientConfiguration(new File("."), ctx);
				cfg.ma = ma;
				ct = new ClientThread(cfg, queue);
				
				while(true)
				{
					m = queue.getMessage(1000);
					if (m == null)
					{
						synchronized (notify) 
						{
							// Only empty one-second waits count down: after stop sets 20, about
							// twenty quiet seconds pass before the client thread is stopped, and
							// an attach in between resets the count.
							if (stopping > 0)
							{
								stopping--;
								if (stopping == 0)
								{
									ct.stop();
									ct = null;
									break;
								}
							}
						}
						continue;
					}
					// Code -1 is the request posted by stop.
					if (m.code == -1)
					{
						synchronized (notify) 
						{
							stopping = 20;
						}
						continue;
					}
					
					if (m.code != Message.WM_NOTIFYING) 
						throw new Exception("Unknown message code: " + m.code);
	
					if (m.wparam == Message.MC_CONNECT)
					{
						Log("Connected to: " + m.o.toString() + ". Authenticating...");
						if (!cfg.authenticate())
							throw new Exception("Bad username or password");
						Log("Login successfull");
						Log("Service version: " + cfg.getVersion());
						
						synchronized (notify) 
						{
							connected = true;
							for (NotifyPair np: notify)
							{
								np.listener.connected(cfg, np.listenerData);
							}
						}
						continue;
					}
					if (m.wparam == Message.MC_DISCONNECT)
					{
						synchronized (notify) 
						{
							connected = false;
							for (NotifyPair np: notify)
							{
								np.listener.disconnected(cfg, np.listenerData);
							}
						}
						Log("Disconnect received. Reason: " + m.o);
						break;
					}
					throw new Exception("Unknown message wparam: " + m.wparam);
				}
				// ct is null only when the stop countdown ran out; a disconnect leaves it set and
				// leads to a retry.
				if (ct == null)
					break main;

				Thread.sleep(2000);
				synchronized (notify) 
				{
					if (notify.size() == 0)
					{
						Log("Nothing to do");
						break main;
					}
				}
			}
		}
		catch(Throwable t)
		{
			synchronized (Logger.class)
			{
				System.err.println("-> ***********");
				t.printStackTrace();
				System.err.println("<- ***********");
			}
			// The connection of a failed login or error is closed with its reader thread.
			if (ct != null)
				ct.stop();
		}
		// Every exit from run reaches this, so listeners get a final disconnected call.
		synchronized (notify) 
		{
			t = null;
			connected = false;
			for (NotifyPair np: notify)
			{
				np.listener.disconnected(cfg, np.listenerData);
			}
		}
		Log("Exit");
	}
	private void Log(String sz)
	{
		Logger.Log(name + ": " + sz);
	}
	public void stop()
	{
		queue.postMessage(-1, -1);
	}

}
