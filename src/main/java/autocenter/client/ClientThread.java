/*
 * Runs one client connection on a thread that the constructor starts. run opens a TLS socket when
 * a meter account is set, and otherwise a plain socket to the configured server. It hands the
 * socket to the shared context, posts MC_CONNECT, then passes each received command byte to the
 * controllers or scripts handler. Any throwable ends the thread and posts MC_DISCONNECT with its
 * text.
 */
package autocenter.client;

import autocenter.Version;
import autocenter.base.ClientConfiguration;
import autocenter.base.Logger;
import autocenter.base.Network;

import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class ClientThread implements Runnable {
	Thread thread;
	Socket socket;
	ClientConfiguration cfg;
	MessageQueue queue;
	String name;
	private boolean bStop;
	
	public static KeyStore trusted = null;

	public ClientThread(ClientConfiguration cfg, MessageQueue queue)
	{
		this.cfg = cfg;
		this.queue = queue;
		name = "Client " + cfg.getServerName();
		thread = new Thread(this, name);
		thread.start();
	}

	public void run() {
		try
		{
			if (cfg.ma != null)
			{
				SSLContext sslctx = SSLContext.getInstance("TLS"); 
				sslctx.init(null, null, null);
				SSLSocketFactory sf = sslctx.getSocketFactory();
				socket = sf.createSocket(Version.site, 2019);
				synchronized (SSLSocketFactory.class) {
					socket.getInputStream();
				}
			}
			else
			{
				socket = new Socket(cfg.srv.remoteAddress, cfg.srv.remotePort);
			}
			socket.setTcpNoDelay(true);
			cfg.ctx.s = socket;
			
			queue.postMessage(Message.WM_NOTIFYING, Message.MC_CONNECT, socket.getInetAddress().toString());

			// This loop has no exit of its own; it ends only when a call inside it throws.
			while(true)
			{
				if (cfg.ctx.receive())
				{
					int cmd = cfg.ctx.readByte();   
					
					if (cmd == Network.CT_CONTROLLERS) 
					{
						cfg.ctrls.netCommand(cfg.ctx, cfg.ctrls);
						continue;
					}
					if (cmd == Network.CT_SCRIPTS)
					{
						cfg.scripts.netCommand(cfg.ctx, cfg.scripts);
						continue;
					}
					Logger.Log("Unknown command recieved: " + cmd);
				}
			}
		}
		catch(Throwable t)
		{
			String error = t.toString();
			// bStop tells a requested stop, reported only as stopped, apart from a failure, whose
			// stack trace is printed.
			if (bStop)
			{
				System.out.println("[" + name + "] stopped");
			}
			else
			{
				synchronized (Logger.class)
				{
					System.err.println("-> ***********");
					t.printStackTrace();
					System.err.println("<- ***********");
				}
			}
			socket = null;
			cfg.ctx.stop();
			queue.postMessage(Message.WM_NOTIFYING, Message.MC_DISCONNECT, error);
		}
	}
	public void close()
	{
		if (socket!= null)
		{
			try {
				socket.close();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}
	public void stop()
	{
		// The flag is set before closing so that an exception this causes in run is reported as a
		// stop.
		bStop = true;
		close();
	}
}
