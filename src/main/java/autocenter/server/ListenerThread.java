/*
 * Accepts client connections on TCP port 2020 from a background thread and hands each socket to a
 * new ClientServerThread, with ids counting up from 1. stop closes the server socket, which makes
 * accept fail and ends the loop, then waits for the thread to finish.
 */
package autocenter.server;

import autocenter.base.Configuration;
import autocenter.base.Logger;

import java.net.ServerSocket;
import java.net.Socket;

public class ListenerThread implements Runnable {

	private ServerSocket s;
	private Thread t;
	
	private int iClient;

	private Configuration cfg;
	
	@Override
	public void run() {
		
		try {
			
			iClient = 0;

			Logger.Log("Server accepting connections");
			while (true) {
				// One client that fails to connect does not end the listener; closing it does.
				try {
					Socket cs = s.accept();
					new ClientServerThread(cs, cfg, ++iClient);
				} catch (Throwable t) {
					if (s.isClosed())
						throw t;
					Logger.Log("Error: "+t);
				}
				// Pauses 200 ms after each accept or error before accepting again.
				Thread.sleep(200);
			}
			
		} catch (Throwable t) {
			Logger.Log("Error: "+t);
		}
		
	}
	public ListenerThread(Configuration cfg) throws Throwable {
		// Binding happens here, so a port already in use throws to the caller before any thread
		// starts.
		s = new ServerSocket(2020);
		this.t = new Thread(this, "Connection listener");
		this.cfg = cfg;
		this.t.start();
	}
	public void stop() {
		Logger.Log("Stopping listener");
		try {
			s.close();
		} catch (Throwable t) {
			Logger.Log("Error listener socket close: "+t);
		}
		waitFor();
	}
	public void waitFor() {
		try {
			this.t.join();
		} catch (Throwable t) {
			Logger.Log(t.toString());
		}
	}
}
