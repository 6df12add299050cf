/*
 * Serves one HTTP connection on its own thread, started by the constructor. It reads a single
 * request (the GET query or the POST body) and sends a 200 status line and a blank line. Each
 * newline-separated line of the request is then parsed as query parameters, and the command acts
 * on the object found at its "target" path according to its "action". If any command was "notify",
 * the thread stays in a loop and writes a line whenever notify() queues a changed source, or
 * "keep-alive" after each five-second wait. On exit it closes the socket and unregisters from
 * every object reported through added().
 */
package autocenter.http;

import autocenter.base.BaseList;
import autocenter.base.BaseObject;
import autocenter.base.Configuration;
import autocenter.base.INotify;
import autocenter.base.IPropertyObject;
import autocenter.base.Logger;
import autocenter.base.NamedObject;
import autocenter.base.Properties;
import autocenter.base.Property;
import autocenter.devices.Dummy;
import autocenter.inout.InputOutput;
import autocenter.inout.inputs.StringInput;
import autocenter.inout.outputs.Output;
import autocenter.inout.outputs.StringOutput;
import autocenter.scripting.Script;

import java.io.EOFException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

public class HTTPClient extends Thread implements INotify 
{
	/**
	 * This queue is shared between notify() callers and the run loop, and every access holds its
	 * monitor.
	 */
	final Queue<BaseObject> events = new LinkedList<BaseObject>();
	/**
	 * Maps each watched target to the hint from its notify command; that hint prefixes each pushed
	 * line, and it is "" when no hint was sent.
	 */
	final HashMap<BaseObject, String> notifies = new HashMap<BaseObject, String>();
	/**
	 * Holds the sources reported through added(), so run can unregister from all of them when it
	 * ends.
	 */
	private ArrayList<BaseObject>notifiers = new ArrayList<BaseObject>();
	final String szName;
	private final int iID;
	private final Configuration cfg;
	private final Socket cs;
	final PrintStream out;
	final InputStream in;
		
	public HTTPClient(Socket cs, Configuration cfg, int iID) throws Throwable 
	{
		super ("HTTPClient " + cs.getInetAddress().getHostAddress());
		szName = cs.getInetAddress().getHostAddress();
		this.iID = iID;
		this.cfg = cfg;
		this.cs = cs;
		out = new PrintStream(cs.getOutputStream());
		in = cs.getInputStream();
		// The thread starts only after every field above is assigned, so run sees them
		// initialised.
		start();
	}
	
	private void Log(String sz) {
		cfg.ctx.log.Log("HTTP Client [" + iID + " / " + szName + "]: " + sz);
	}

	@Override
	public void run() {
		try {
			String sz = receiveCommand();
			out.println("HTTP/1.0 200 OK");
			out.println("");
			// For example, the body "target=a&action=list\r\ntarget=b" yields two commands; the
			// first exception stops the rest.
			String[] cmds = sz.replace("\r", "").split("\n");
			for (String cmd : cmds) {
				QParams params = QParams.fromString(cmd);
				String szTarget = params.get("target");
				// QParams.get returns "" for a missing key, so an absent target fails here.
				if (szTarget.length() <= 0)
					throw new Exception("Bad command: " + cmd);
				BaseObject target = cfg.getFromPath(szTarget);
				if (target == null)
					throw new Exception("Target [" + szTarget + "] not found");
				String szAction = params.get("action");
				if (szAction.equals("notify")) {
					target.addNotify(this);
					notifies.put(target, params.get("hint"));
				} else if (szAction.equals("")) {
					outputObject(target);
				} else if (szAction.equals("list")) {
					if (!BaseList.class.isInstance(target))
						throw new Exception("Target is not a list");
					// Any non-empty "ver" adds a header line "target=<path>" before the items.
					boolean isNew = !("".equals(params.get("ver")));
					BaseList<BaseObject> l = (BaseList<BaseObject>)target;
					if (isNew)
						out.println("target=" + szTarget);
					// Iterating under the items monitor keeps code that locks the same list from
					// changing it during output.
					synchronized (l.items) {
						for (BaseObject o : l.items) {
							outputObject(o);
						}
					}
				} else if (szAction.equals("formatValue")) {
					formatValue(target, params.get("resultid"));
				} else if (szAction.equals("set")) {
					String value = params.get("value");
					String name = params.get("name");
					// With a name, the value becomes a property, and the object is registered with
					// the configuration and told of the change; without one, the value goes
					// straight to an Output.
					if (name.length() > 0) {
						if (!IPropertyObject.class.isInstance(target))
							throw new Exception("Target does not support properties");
						Properties props = ((IPropertyObject)target).getProperties();
						props.add(name, value);
						cfg.addPropertyObject((IPropertyObject)target);
						((IPropertyObject)target).propertiesChanged();
					}
					else {
						if (Output.class.isInstance(target)) {
							((Output)target).setValue(value);
						} else
							throw new Exception("Target is not an output");
					}
				} else if (szAction.equals("stop")) {
					if (Script.class.isInstance(target)) {
						((Script)target).stopScript();
						out.println("script stopped");
					} else
						throw new Exception("Target is not a script");
				} else if (szAction.equals("start")) {
					if (Script.class.isInstance(target)) {
						((Script)target).startScript();
						out.println("script started");
					} else
						throw new Exception("Target is not a script");
				}
				else if (szAction.equals("stateFeedback")) {
					if (InputOutput.class.isInstance(target)) {
						InputOutput io = (InputOutput)target;
						String value = params.get("value");
						if (value.length() > 0) {
							// Raw state feedback is accepted only when the device is a Dummy;
							// string inputs and outputs take the text, and the rest take it parsed
							// as a double.
							if (!(Dummy.class.isInstance(io.dev))) {
								throw new Exception("Action valid for Dummy controllers only");
							} else {
								if (StringInput.class.isInstance(target)) {
									((StringInput)target).stateInput(value);
								} else if (StringOutput.class.isInstance(target)) {
									((StringOutput)target).stateInput(value);
								} else {
									try {
										double dValue = Double.parseDouble(value);
										io.stateInput(dValue);
									} catch (Throwable t) {
										throw new Exception("Bad value: " + t.getMessage());
									}
								}
							}
						} else
					    	throw new Exception("Missing value");									
					} else
						throw new Exception("Target is not an input or output");
				} else
					throw new Exception("Bad action: " + szAction);
			}
			// Keep the connection open and push change notifications, with a keep-alive every 5 seconds
			if (notifies.size() > 0) 
				while (true) {
					BaseObject o;
					// Polls first, then waits up to 5000 ms; notify() wakes the wait early. If the
					// queue is still empty, the code sends keep-alive, and checkError turns true
					// once writing fails, which ends the loop.
					synchronized (events) {
						o = events.poll();
						if (o == null) {
							events.wait(5000);
							o = events.poll();
							if (o == null) {
								out.println("keep-alive");
								if (!out.checkError())
									continue;
								else
									break;
							}
						}
					}
					if (InputOutput.class.isInstance(o)) {
						// Writes hint,id,value; for example, hint "h1", id 7 and value 1.0 give
						// "h1,7,1.0".
						out.println(notifies.get(o) + "," + o.iID + "," + ((InputOutput)o).dValue);
					}
					else if (Script.class.isInstance(o)) {
						out.println(notifies.get(o) + "," + o.iID + "," + ((Script)o).szStatus);
					}
					else {
						Log("Unknown notify: " + o.getClass().getSimpleName());
					}
				}
		} catch (Throwable t) {
			// The message is also written to the client, followed by a blank line.
			Log("Error: " + t.getMessage());
			if (cs.isConnected())
				try {
					out.println(t.getMessage());
					out.println("");
				} catch (Throwable t1) {
					t1.printStackTrace();
				}
		}
		try {
			cs.close();
		} catch (Throwable t) {
			Log("Error closing client socket: " + t);
		}
		try {
			// Unregistering stops the sources from calling notify on a finished client.
			synchronized(notifiers) {
				for (BaseObject b: notifiers)
					b.removeNotify(this);
				notifiers.clear();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		Logger.Log("HTTPClient destroyed " + this.getName());
		super.finalize();
	}

	/**
	 * Reads from the socket one byte at a time, drops CR and returns at LF. Each byte becomes one
	 * char, so multibyte text is not decoded. EOF before LF throws.
	 */
	private String receiveLine() throws Throwable {
		String Result = "";
		while (true) {
			int c = cs.getInputStream().read();
			if (c == -1)
				throw new EOFException("receiveLine");
			if (c != 13) {
				if (c == 10)
					return Result;
				Result += (char)c;
			}
		}
	}

	private void formatValue(BaseObject target, String resultid) {
		// An empty resultid falls back to the target's id, and list items are printed with their
		// own ids.
		if (resultid.length() == 0)
			resultid = "" + target.iID;
		if (InputOutput.class.isInstance(target))
			out.println(resultid + "," + ((InputOutput)target).dValue);
		else if (Script.class.isInstance(target))
			out.println(resultid + "," + ((Script)target).szStatus);
		else if (BaseList.class.isInstance(target)) {
			BaseList<BaseObject> l = (BaseList<BaseObject>)target;
			synchronized (l.items) {
				for (BaseObject o : l.items)
					formatValue(o, "" + o.iID);
			}
		}
	}

	/**
	 * The type checks run in order, so a Property is printed as name,value before the broader
	 * cases are tried; anything else prints only its id.
	 */
	private void outputObject(BaseObject target) {
		if (Property.class.isInstance(target)) {
			Property o = (Property)target;
			out.println(o.szName + "," + o.value);
		}
		else if (InputOutput.class.isInstance(target)) {
			InputOutput o = (InputOutput)target;
			out.println(o.iID + "," + o.szName + "," + o.iType + "," + o.iSubType + "," + o.dValue);
		} else if (NamedObject.class.isInstance(target)) {
			NamedObject o = (NamedObject)target;
			out.println(o.iID + "," + o.szName);
		} else {
			out.println(target.iID);
		}
	}
	
	/**
	 * read may return fewer bytes than asked for, so the loop continues until all n have arrived,
	 * or throws at EOF.
	 */
	private String receiveBytes(int n) throws Throwable {
		byte[]buf=new byte[n];
		int i=0;
		while(n>0)
		{
			int c = in.read(buf,i,n);
			if(c==-1)
				throw new EOFException("receiveBytes");
			n-=c;
			i+=c;
		}
		return new String(buf);
	}

	// Reads the request: for GET the query from the request line, for POST the body of Content-Length bytes
	private String receiveCommand() throws Throwable 
	{
		// The first line sets the method and keeps the text after it. For GET, the next pass turns
		// "/?target=x HTTP/1.0" into "?target=x", and a blank line ends the request.
		int i;
		String szMethod, sz;
		szMethod = "";
		String Result = "";
		int iLength=-1;
		for(;;)
		{
			sz = receiveLine();
			if (szMethod.equals("GET")) {
				i = Result.indexOf(" HTTP/");
				if (i > -1)
					Result = Result.substring(1, i);
				if (sz.length() == 0)
					break;
			}
			else if(szMethod.equals("POST"))
			{
				if(iLength<0 && sz.length()>0)
				{
					// For example, "Content-Length: 42" gives 42, since 15 skips the header name.
					iLength=sz.toUpperCase().indexOf("CONTENT-LENGTH:");
					if(iLength>-1)
						iLength=Integer.parseInt(sz.substring(iLength+15).trim());
				}
				else if(sz.length()==0){
					// A blank line ends the headers, and then the body is read, or zero bytes if
					// no length was given.
					Result=receiveBytes(Math.max(iLength, 0));
					break;
				}
			} else 
			{
				i = sz.indexOf(' ');
				if (i <= 0)
					throw new Exception("Bad HTTP header [" + sz + "]");
				szMethod = sz.substring(0, i);
				Result = sz.substring(i + 1);
				iLength=-1;
				if((!szMethod.equals("POST"))&&(!szMethod.equals("GET")))
					throw new Exception("Bad request method [" + szMethod + "]");
			}
		}
		return Result;
	}

	@Override
	public boolean notify(BaseObject source, ByteBuffer buf) {
		// Returns false once this thread has finished, and nothing is queued.
		if (!isAlive()) {
			return false;
		}
		synchronized (events) {
			// Removing before adding keeps one entry per source, moved to the tail, so repeated
			// changes give one line and the value is read when it is written.
			events.remove(source);
			events.add(source);
			events.notify();
		}
		return true;
	}

	@Override
	public void added(BaseObject source) {
		synchronized(notifiers) {
			notifiers.add(source);	
		}
	}

}
