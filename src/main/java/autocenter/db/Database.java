/*
 * Runs SQL commands one at a time on a background thread with a single JDBC connection. Commands
 * come from two queues, and each pick takes a high-priority command before any low-priority one.
 * addHigh and addLow queue a DBCommand and, when asked to wait, block until the worker sets bReady
 * and notifies it. Both queues are guarded by the lowPriority monitor. The worker reconnects when
 * the connection is closed and retries the command it was running.
 */
package autocenter.db;

import autocenter.base.BaseObject;
import autocenter.base.Context;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.Queue;

public class Database extends BaseObject {

	private Queue<DBCommand> lowPriority = new LinkedList<DBCommand>();
	private Queue<DBCommand> highPriority = new LinkedList<DBCommand>();
	private String url;
	private String user;
	private String password;
	private Thread tDB;

	public Database(Context ctx, String url, String user, String password) {
		super(ctx);
		this.url = url;
		this.user = user;
		this.password = password;
		tDB = new Thread(rDB);
		tDB.start();
	}
	
	// MAIN RUNNABLE OF DATABASE ACCESS
	final Runnable rDB = new Runnable() {

		DBCommand cmd;
		
		public void run() {
			while(true)
			{
				try 
				{
					Connection con = DriverManager.getConnection(url, user, password);
					Log("Connected to DB");
					while(true)
					{
						synchronized(lowPriority)
						{
							cmd = getHigh();
							if (cmd == null) cmd = getLow();
							
							if (cmd == null)
							{
								// Idle wait; a new command wakes it early through notify, and the
								// 30-second timeout only makes it poll again.
								lowPriority.wait(30000);
								continue;
							}
						}
						while(true)
						{
							try
							{
								Statement qry = null;
								try 
								{
									boolean bResult;
									// Values given with the command are bound to its ? markers.
									if (cmd.params.length == 0)
										bResult = (qry = con.createStatement()).execute(cmd.szSQL);
									else
									{
										PreparedStatement ps = con.prepareStatement(cmd.szSQL);
										qry = ps;
										for (int i = 0; i < cmd.params.length; i++)
											ps.setObject(i + 1, cmd.params[i]);
										bResult = ps.execute();
									}
									// A ResultSet is kept open only when a caller waits for it; an
									// update leaves result null and its statement is closed.
									if (bResult)
									{
										cmd.result = qry.getResultSet();
										if (!cmd.bWantResult) qry.close();
									}
									else qry.close();
									break;
								} 
								catch(Throwable t)
								{	
									// Only a closed connection leads to retrying the same command
									// after reconnecting; any other error is stored on the command
									// and ends it.
									if (con.isClosed())
									{
										Log("Connection closed. Retrying...");
										Thread.sleep(2000);
										con = DriverManager.getConnection(url, user, password);
										Log("Connection recovered. Retrying query.");
										continue;
									}
									else
									{
										if (!cmd.bWantResult) t.printStackTrace();
										cmd.error = t;
										if (qry != null) try { qry.close(); } catch (Throwable e) { }
										break;
									}
								}
							}
							catch(Throwable e)
							{
								// reconnecting failed, the query is retried
								Log("Failed to connect to database.");
								e.printStackTrace();
							}
						}
						// bReady is set once the command finishes, failed or not, so a waiting
						// caller wakes up.
						cmd.bReady = true;
						synchronized (cmd) 
						{
							cmd.notify();
						}
					}
				} 
				catch(Throwable t)
				{
					t.printStackTrace();
					try {
						Thread.sleep(1000);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

	/**
	 * params are the values of the ? markers in szSQL, in order. bWait also sets bWantResult; a waiting caller blocks until the command is done and gets its
	 * error rethrown, while a non-waiting caller only has errors printed.
	 */
	public final DBCommand addHigh(String szSQL, boolean bWait, Object... params) 
		throws Throwable
	{
		DBCommand cmd = new DBCommand();
		cmd.szSQL = szSQL;
		cmd.params = params;
		cmd.bWantResult = bWait;

		synchronized(lowPriority)
		{
			highPriority.add(cmd);
			lowPriority.notify();
		}
		if (bWait)
		{
			synchronized (cmd) 
			{
				// Looping on bReady covers a notify that happened before this wait began.
				while(!cmd.bReady)
				{
					try {
						cmd.wait();
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}
			if (cmd.error != null)
			{
				throw(cmd.error);
			}
		}
		return (cmd);
	}
	/**
	 * Same as addHigh, but the worker takes this command only when the high-priority queue is
	 * empty.
	 */
	public final DBCommand addLow(String szSQL, boolean bWait, Object... params) 
		throws Throwable
	{
		DBCommand cmd = new DBCommand();
		cmd.szSQL = szSQL;
		cmd.params = params;
		cmd.bWantResult = bWait;

		synchronized(lowPriority)
		{
			lowPriority.add(cmd);
			lowPriority.notify();
		}
		if (bWait)
		{
			synchronized (cmd) 
			{
				while(!cmd.bReady)
				{
					try {
						cmd.wait();
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}
			if (cmd.error != null)
			{
				throw(cmd.error);
			}
		}
		return (cmd);
	}
	private final DBCommand getLow()
	{
		return lowPriority.poll();
	}
	private final DBCommand getHigh()
	{
		return highPriority.poll();
	}
    /**
     * Filled in by the caller and completed by the worker: result holds the ResultSet when the
     * statement produced one, error holds the failure, and bReady marks completion.
     */
    public final class DBCommand
    {
    	String szSQL;
    	Object[] params;
    	public ResultSet result;
    	boolean bWantResult;
    	Throwable error;
    	boolean bReady;
   	}
}
