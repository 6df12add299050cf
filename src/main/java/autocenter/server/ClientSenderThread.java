/*
 * Queues outgoing items for one client connection and writes them from its own thread, so
 * producers never send on the socket themselves. Sources register through added and then hand over
 * buffers through notify, which forwards to push. The run loop takes items in arrival order, sends
 * each ByteBuffer through the shared Context, and stops when the Integer 1 arrives or anything
 * throws. On exit it unregisters from every recorded source.
 */
package autocenter.server;

import autocenter.base.BaseObject;
import autocenter.base.Context;
import autocenter.base.INotify;
import autocenter.base.LogEntries;
import autocenter.base.Logger;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class ClientSenderThread implements Runnable, INotify {

	private Context ctx = null;
	private Thread t = null;
	
	private ArrayList<BaseObject> notifiers = new ArrayList<BaseObject>();

	private int iID;
	private ArrayList<Object> list;
	
	public ClientSenderThread(LogEntries log, Context ctx, int iID) {
		this.ctx = ctx;
		t = new Thread(this, "Sender "+ctx.s.getInetAddress()+" ["+iID+"]"); 
		this.iID = iID;
		this.list = new ArrayList<Object>();
		
		t.start();
	}

	private void Log(String sz, Throwable t) {
		String szE = t.getMessage();
		if (szE == null) szE = "NULL";
		Log(sz+": "+szE);
	}
	private void Log(Throwable t) {
		Log("Error", t);
	}
	
	private void Log(String sz) {
		Logger.Log("Client sender ["+iID+"]: "+sz);
	}

	/**
	 * Waits at most one second for an item, so run polls instead of blocking forever. It returns
	 * null on timeout, and an interrupt is only printed.
	 */
	private Object pull() {
		synchronized (this) {
			if (list.size() == 0) try {
				wait(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return list.size() == 0 ? null : list.remove(0);
		}
	}
	
	/**
	 * Returns false once the thread has ended, which tells callers the connection is gone. The
	 * notify call wakes a waiting pull.
	 */
	public boolean push(Object buf) {
		synchronized (this) {
			if (!t.isAlive()) return false;
			list.add(buf);
			notify();
			return true;
		}
	}
	
	@Override
	public void run() {
		try {
			while (true) {
				Object o;
				
				o = pull();
				if (o!=null) {
					
					if (ByteBuffer.class.isInstance(o)) {
						
						ByteBuffer buf = (ByteBuffer) o;
						// The buffer replaces the context's output buffer inside the send bracket,
						// and endSend runs even if the assignment fails.
						ctx.startSend();
						try {
							ctx.memout.buf = buf;
						} finally {
							ctx.endSend(false, false);
						}
						
					} else if (Integer.class.isInstance(o)) {
						
						Integer i = (Integer) o;
						// 1 terminates the sender
						if (i.intValue() == 1) throw new Throwable("Terminated");
						
					} else {
						Log("Unkown sender object class: "+o.getClass().getSimpleName());
					}
					
				}
			}
			
		} catch (Throwable t) {
			Log(t);
			try {
				// After the loop ends, each source is asked to remove this listener. The list is
				// cleared under the same lock that added takes.
				synchronized (notifiers) {
					for (BaseObject b : notifiers) {
						b.removeNotify(this);
					}
					notifiers.clear();
				}
			} catch (Throwable t2) {
				t2.printStackTrace();
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	@Override
	public boolean notify(BaseObject source, ByteBuffer buf) {
		return push(buf);
	}

	@Override
	public void added(BaseObject source) {
		synchronized (notifiers) {
			notifiers.add(source);
		}
	}
	
}
