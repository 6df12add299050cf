/*
 * Handles UDP traffic for one Controller. The constructor opens or adopts a socket and starts the
 * receive thread at once. run() passes each packet to ctrl.receive, and packets the controller
 * does not claim are matched against pending ControllerCommands. sendCommand numbers a command,
 * registers it, sends it and optionally waits for its reply. The cmds list is shared by both
 * threads and guarded by synchronized(cmds). stop() closes the socket, which ends the receive
 * loop, and then joins the thread.
 */
package autocenter.devices;

import java.io.ByteArrayInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;

public class ControllerNetworkThread implements Runnable
{
	/**
	 * The byte counter wraps: after 127 the next number is -128.
	 */
	private byte commandNumber=0;
	private Thread cnt;
	private Controller ctrl;	
	private DatagramSocket sock;
	private ArrayList<ControllerCommand> cmds = new ArrayList<ControllerCommand>();
	/**
	 * The peer learned from the latest packet in passive mode, when the controller's address is
	 * the wildcard.
	 */
	private InetAddress passiveAddr;
	private int passivePort;

	public ControllerNetworkThread(Controller ctrl, int localport) throws Throwable
	{
		this(ctrl, localport, null);
	}

	public ControllerNetworkThread(Controller ctrl, int localport, DatagramSocket sock) throws Throwable
	{
		this.ctrl = ctrl;
		if (sock ==null)
		{
			if (localport == 0)
				this.sock = new DatagramSocket();
			else
				this.sock = new DatagramSocket(localport);
		}
		else
		{
			this.sock=sock;
			// An adopted socket is set to block without limit, because a receive timeout would
			// leave the loop in run() and end the thread.
			sock.setSoTimeout(0);
		}
		ctrl.Log("Network thread at port: "+this.sock.getLocalPort());
		cnt = new Thread(this, "Network "+ctrl.describe());
		cnt.start();
	}
	public void stop()
	{
		sock.close();
		try 
		{
			cnt.join();		//Waits for this thread to die
		} 
		catch (Throwable t) 
		{
			t.printStackTrace();
		}
	}
	/**
	 * Formats bytes as two-digit hex, each followed by a space. For example, {1, -1} gives "01 ff
	 * ".
	 */
	private String dump(byte[] buf, int len)
	{
		String sz="";
		int i=0;
		while(Math.min(len, buf.length)>0)
		{
			sz= sz + String.format("%02x ",buf[i]);
			len--; i++;
		}
		return sz;
	}
	private void Log(String sz)
	{
		ctrl.Log("Network: "+sz);
	}
	public void run() 
	{
		try
		{
			byte[] recv = new byte[2048];
			DatagramPacket pkt = new DatagramPacket(recv, recv.length);
			while (true)
			{
					sock.receive(pkt);
					// Anything shorter than the two-byte header cannot be a reply.
					if (pkt.getLength() < 2)
					{
						Log("Bad received packet length");
						continue;
					}
					if (ctrl.bPassive)
					{
						if(ctrl.addrto.isAnyLocalAddress())
						{
							passiveAddr=pkt.getAddress();
							passivePort=pkt.getPort();
						}
					}
					if (ctrl.logRecvCommands)
						Log(" <- "+dump(recv, pkt.getLength()));
					try
					{
						// The controller sees each packet first. An unclaimed packet acknowledges
						// at most one pending command, the first whose header matches, and that
						// command is removed.
						boolean bDevicePkt = ctrl.receive(recv, pkt.getLength());
						
						if (!bDevicePkt)
						{
							synchronized (cmds)
							{
								for(int i=0;i<cmds.size();i++)
								{
									ControllerCommand cc=cmds.get(i);
									if (cc.ack(recv, pkt.getLength()))
									{
										cmds.remove(i);
										break;
									}
								}
							}								
						}
					}
					catch (Throwable t)
					{
							// A failure while handling one packet is logged, and the loop
							// continues.
							String sz = t.getMessage();
							if (sz == null) 
								sz = "";
							ctrl.Log("Error processing packet: " + sz);
					}
			}				
		}
		catch (NoSuchMethodError t)
		{
			// Any error outside the per-packet handling, such as the socket closed by stop(), ends
			// the thread.
			t.printStackTrace();
			Log("Error: "+t);
		} 
		catch (Throwable t)
		{
				Log("Error: "+t);
		}
	}
	/**
	 * A timeout of 0 sends without waiting and returns null. A timeout of -1 means 500 ms. Any
	 * other value is milliseconds. The returned stream holds the reply payload.
	 */
	public ByteArrayInputStream sendCommand(String szName, byte [] cmd, byte[] params, int length, int timeout, Object event) throws Throwable
	{
		ControllerCommand cc=null;
		try
		{
			ByteArrayInputStream bufout;
			DatagramPacket pkt;
			synchronized(cmds)
			{
				// When more than 20 commands are pending, the oldest is cancelled, and its waiter
				// gets CommandFailedException.
				if (cmds.size()>20) //clear them to keep proceeding, if something goes wrong
				{
					ControllerCommand old= cmds.get(0);
					old.cancel();
					cmds.remove(0);
				}
				// Numbering, registration and sending all happen under the lock, so numbers follow
				// send order, and a command is registered before its reply can arrive.
				commandNumber++;
				cc=new ControllerCommand(szName, cmd, params, length, commandNumber, event);
				cmds.add(cc);
		
				final byte[] buf = cc.getBytes();
				InetAddress to = ctrl.getaddrto();
				int port=ctrl.getPort();			
				if (ctrl.bPassive)
				{
					// The command was already registered, so the catch below removes it again.
					if (passiveAddr==null)
						throw new Exception("Passive mode, not yet connected");
					to=passiveAddr;
					port=passivePort;
				}
				pkt = new DatagramPacket(buf, buf.length, to, port);
				if (ctrl.logSentCommands)
					Log("Send: ["+cc.commandNumber+"] ["+cc.szName+"]: "+dump(buf, buf.length));						
				sock.send(pkt);
			}
			if (timeout==0) //nowaiting
			{
				bufout=null;
			}
			else
			{
				if (timeout==-1)
					timeout=500;
				cc.waitAck(timeout);
				bufout=new ByteArrayInputStream(cc.getResult());
			}
			return bufout;
		}
		catch (Throwable t)
		{
			// On any failure, including a timeout, the pending entry is removed so that it is
			// never matched later.
			if (cc!=null)
				synchronized(cmds)
				{
					cmds.remove(cc);
				}
			throw t;
		}
	}
}
