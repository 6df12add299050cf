/*
 * Listens on the port set under the "http" option and hands each accepted socket to a new
 * HTTPClient with an increasing number starting at 1. The constructor checks that the port is 1 to
 * 65535 and then starts the thread.
 */
package autocenter.http;

import autocenter.base.Configuration;
import autocenter.base.ServerConfiguration;
import autocenter.base.XMLTools;

import java.net.ServerSocket;
import java.net.Socket;

public class HTTPListener extends Thread 
{
	private int iClient;
	private final Configuration cfg;
	
	private ServerSocket s;
	
	public HTTPListener(ServerConfiguration cfg) throws Throwable
	{
		super("HTTP Controller");
		iClient = 0;
		this.cfg = cfg;
		String szPort = XMLTools.getOption(cfg.config, new String[]{"http"}, "port");
		if (szPort.equals(""))
			throw new Throwable("Port number not specified");
		int port = Integer.parseInt(szPort);
		if ((port <= 0) || (port > 65535))
			throw new Throwable("Bad port number: " + port);
		s = new ServerSocket(port);
		start();
	}
	
	@Override
	public void run() 
	{
		try 
		{
			iClient = 0;
			for(;;)
			{
				Socket cs = s.accept();
				try {
					// The client starts its own thread, so accept resumes at once; a failure for
					// one client is printed and the loop goes on, while a failing accept ends it.
					new HTTPClient(cs, cfg, ++iClient);
				}
				catch (Throwable t)
				{
					t.printStackTrace();
				}
			}
		} 
		catch (Throwable t) 
		{
			t.printStackTrace();
		}
	}
	
}
