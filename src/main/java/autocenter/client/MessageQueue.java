/*
 * FIFO of Message objects shared between threads; postMessage appends under the queue's monitor
 * and wakes one waiter.
 */
package autocenter.client;

import java.util.LinkedList;

public class MessageQueue extends LinkedList<Message> {
	public void postMessage(int code, int wparam, Object payload) {
		Message m = new Message();
		m.code = code;
		m.wparam = wparam;
		m.o = payload;
		
		synchronized (this) 
		{
			add(m);
			notify();
		}
	}
	public Message getMessage()	throws Throwable 
	{
		return getMessage(0);
	}
	/**
	 * A dwMS of 0 waits until a message arrives; any other value returns null if the queue is
	 * still empty after one wait of up to dwMS milliseconds.
	 */
	public Message getMessage(int dwMS)	throws Throwable 
	{
		Message m;
		
		synchronized (this) 
		{
			while (size() == 0) 
			{
				if (dwMS == 0)
				{
					wait();
				}
				else
				{
					wait(dwMS);
				}
				if ((dwMS != 0) && (size() == 0))
					return null;
			}
			m = remove(); 
		}
		return m;
	}
	public void postMessage(int code, int wparam) {
		postMessage(code, wparam, null);
	}
	
}
