/*
 * Runs periodic callbacks on two shared threads. A ticker counts every registered client down once
 * a second; when a count hits zero, it resets the count and queues the client. A second thread
 * takes clients off the queue and calls timerEvent outside the clients lock. A callback that
 * returns false or throws is unregistered. Both threads start when the class is first initialized.
 */
package autocenter.base;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

public class Timer {

	public interface ITimerEvent {
		public boolean timerEvent() throws Throwable;
	}

	private static class TimerClient {
		ITimerEvent client;
		int timeout;
		int current;
		
		private TimerClient(ITimerEvent client, int timeout) {
			this.client = client;
			this.timeout = timeout;
			this.current = timeout;
		}
		private void tick() {
			current--;
			// With timeout 3, the client fires on ticks 3, 6, 9 and so on. A timeout of 0 or less
			// counts away from zero, so in practice it is never queued.
			if(current == 0) {
				current = timeout;
				synchronized(queue) {
					// A client still waiting in the queue is not added twice.
					if(!queue.contains(this)) {
						queue.add(this);
						queue.notify();
					}
				}
			}
		}
		
	}
	
	private static final ArrayList<TimerClient> clients = new ArrayList<TimerClient>(); 
	private static final Queue<TimerClient> queue = new LinkedList<Timer.TimerClient>();
	
	private static final Thread ticker = new Thread(new Runnable() {		
		@Override
		public void run() {
			try {
				while(true) {
					Thread.sleep(1000);
					synchronized(clients) {
						for(TimerClient c : clients) {
							c.tick();
						}						
					}
				}
			} catch(Throwable t) {
				t.printStackTrace();
			}
		}
	}, "Global timer");
	
	private static final Thread queueprocess = new Thread(new Runnable() {		
		@Override
		public void run() {
			try {
				while(true) {
					TimerClient c;
					synchronized(queue) {
						c = queue.poll();
						if(c == null) {
							queue.wait();
							continue;
						}
					}
					try {
						if(!c.client.timerEvent())
							synchronized(clients) {
								clients.remove(c);
							}
					} catch(Throwable t) {
						Logger.Log("Error in timed event [" + c.client.getClass().getSimpleName() + "]");
						t.printStackTrace();
						synchronized(clients) {
							clients.remove(c);
						}
					}
				}
			} catch(Throwable t) {
				t.printStackTrace();
			}
		}
	}, "Global timer queue");
	
	static {
		ticker.start();
		queueprocess.start();
	}
	
	/**
	 * The timeout is counted in ticks of about one second. Each call adds a separate entry, even
	 * for the same client.
	 */
	public static void registerNotify(ITimerEvent client, int timeout) {
		synchronized(Timer.class) {			
		}
		synchronized(clients) {
			clients.add(new TimerClient(client, timeout));
		}
	}
	
}
