/*
 * Runs a named script either locally on the server or as a client proxy for one. When isClient()
 * is true, start, stop and parameter reads and writes go out as network commands, and
 * processCommand handles the matching commands on the receiving side. On the server, startScript
 * creates st under the object lock and finished clears it, so st is set only between those two
 * calls. setStatus reports each status change through notifyChange, and getNotifyMessage builds
 * the status and alarm payloads. Parameters live in params: init creates it, readParams fills it
 * from a per-script XML file on first use, and storeParams saves it back.
 */
package autocenter.scripting;

import autocenter.base.Context;
import autocenter.base.INotify;
import autocenter.base.IPropertyObject;
import autocenter.base.MemoryStream;
import autocenter.base.NamedObject;
import autocenter.base.NetResponse;
import autocenter.base.Network;
import autocenter.base.Properties;
import autocenter.devices.Device;
import autocenter.mail.Mailer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;

import org.mozilla.javascript.ScriptableObject;
import org.w3c.dom.Element;

public class Script extends NamedObject implements IPropertyObject, IScript {
	/**
	 * Source of the ids returned by setTimeout and setInterval; it is pre-incremented, so the
	 * first id is 1.
	 */
	private int iWaitID = 0;
	public  boolean bAutoStart=false;
	/**
	 * Set after the first server-side load attempt, whether or not it succeeded.
	 */
	private boolean bParamsLoaded = false; 
	public String szStatus = "Stopped";
	/**
	 * Maps a group id to the notifier created by WillWait; WaitChange accepts only ids already
	 * stored here.
	 */
	private HashMap<String,INotify> waitGroups = new HashMap<String,INotify>();
	
	@Override
	public void serialize(MemoryStream mem) {
		super.serialize(mem);
		
		mem.writeBoolean(bAutoStart);
		mem.writeString(szStatus);
	}	
	
	@Override
	public void deserialize(MemoryStream mem) throws Throwable {
		super.deserialize(mem);
		
		// Reads in the same order serialize writes; the status string is always consumed to keep
		// the stream aligned, but only a client stores it, so a server keeps its own status.
		bAutoStart = mem.readBoolean();
		
		if (isClient())
			szStatus = mem.readString();
		else
			mem.readString();
	}
	
	public Element saveToXML(Element el, boolean full) {
		Element el1 = super.saveToXML(el, full);
		// Read back by init(Element).
		el1.setAttribute("autostart", Boolean.toString(bAutoStart));
		return el1;
	}

	public void init() {
		// params must exist before readParams or processCommand use it, and st starts null so
		// startScript can begin a run.
		super.init();
		params = new ScriptParameters(ctx, this);
		st = null;
	}	
	
	public void storeParams() throws Throwable {
		// A client sends only parameters whose value differs from szOldValue (changesOnly true)
		// and waits for the reply; the server writes every parameter to Scripts/<name>.params.xml
		// under the base path.
		if (isClient()) {			
			ctx.startSend();
			startCommand();
			ctx.writeByte(Network.CC_SETPROPS);			
			params.serialize(ctx.memout, true);
			ctx.endSendWaitResponse();
		}
		else {				
			params.saveToXML(new File(ctx.cfg.basePath, "Scripts" + File.separator + getName() + ".params.xml"));
		}
	}
	
	public void readParams() {
		if (isClient()) {
			try {				
				NetResponse r = sendCommand(Network.CC_GETPROPS);
				params.deserialize(r.mem);
			}
			catch (Throwable t) {
				t.printStackTrace();
			}
		}
		else {
			// Loading is skipped once attempted, or when parameters already exist (for example
			// added by addParam first), so file values never replace them.
			if (bParamsLoaded || params.items.size() > 0)
				return;			
			try {
				params.loadFromXML(new File(ctx.cfg.basePath, "Scripts" + File.separator + getName() + ".params.xml"));
			}
			catch (Throwable t) {
				t.printStackTrace();
				Log("Error loading params: " + t.getClass().getSimpleName() + ": " + t);
			}
			// Set even after a failure, so a missing or broken file is not read again on every
			// call.
			bParamsLoaded = true;		
		}
	}
	
	public void setStatus(String szStatus) {
		this.szStatus = szStatus;
		// A failed notification is only logged; the new status stays stored.
		try {
			notifyChange(Network.CC_STATUS);
		}
		catch (Throwable t) {
			Log("notifyChange error: " + t);
		}
	}
	
	public File getFile() {
		// The script source lives at Scripts/<name>.dat under the base path.
		return new File(ctx.cfg.basePath, "Scripts" + File.separator + getName() + ".dat");
	}
	
	/**
	 * Returns false for commands it does not handle so the caller can pass them on; most handled
	 * commands reply with CR_OK.
	 */
	protected boolean processCommand(Context ctx, int cmd) throws Throwable {
		if (cmd == 0x26) {
			bDumpVars = true;
			ctx.writeByte(Network.CR_OK);
		}		
		else
		if (cmd == Network.CC_START) {
			startScript();
			ctx.writeByte(Network.CR_OK);
		}
		else
		if (cmd == Network.CC_STOP) {			
			stopScript();
			ctx.writeByte(Network.CR_OK);
		}			
		else
		if (cmd == Network.CC_STATUS) {
			// Only a client acts on a pushed status; on the server the command still counts as
			// handled but writes no reply byte.
			if (isClient()) {
				szStatus = ctx.readString();
				statusReceived = true;
				doNotify(Network.CC_UPDATE);
			}
		}
		else		
		if (cmd == Network.CC_GETSCRIPT) {
			File f = getFile();
			FileInputStream fin = new FileInputStream(f);
			try{
				ctx.writeByte(Network.CR_OK);
				// The reply is CR_OK, the file length as an int, then the raw bytes copied in
				// 1024-byte chunks.
				ctx.writeInt((int)f.length());
				byte[] buffer = new byte[1024];
				
				for (;;) {
					int iRead = fin.read(buffer);
					if (iRead == -1)
						break;
					ctx.memout.put(buffer, 0, iRead);
				}
			}
			finally {
				fin.close();
			}
		}
		else
		if (cmd == Network.CC_SETSCRIPT) {
			FileOutputStream fout = new FileOutputStream(getFile());
			try {
				byte[] buffer = new byte[1024];
				// Every remaining request byte is written to the .dat file, replacing it; CR_OK
				// comes only after the file is closed, so an I/O error propagates without a reply.
				while (ctx.memin.remaining() > 0) {
					int iRead = Math.min(ctx.memin.remaining(),buffer.length);
					ctx.memin.readBuf(buffer, 0, iRead);
					fout.write(buffer, 0, iRead);
				}
			}
			finally {
				fout.close();
			}
			ctx.writeByte(Network.CR_OK);
		}
		else
		if (cmd == Network.CC_GETPROPS) {
			// Loads first, so a server that has not yet read the file still sends the stored
			// values.
			readParams();
			ctx.writeByte(Network.CR_OK);
			params.serialize(ctx.memout);
		}
		else
		if (cmd == Network.CC_SETPROPS) {
			// The received values are applied and then saved; on the server that writes the XML
			// file.
			params.deserialize(ctx.memin);
			storeParams();
			ctx.writeByte(Network.CR_OK);
		}
		else 
			return false;
		return true;
	}
	
	public MemoryStream getNotifyMessage(int cmd) throws Throwable {
		MemoryStream memout;
		// Status and alarm messages carry the command header, the command byte and one string;
		// other commands use the parent's message.
		if (cmd == Network.CC_STATUS) {
			memout = new MemoryStream();
			startCommand(memout);
			memout.writeByte(cmd);
			memout.writeString(szStatus);
		}			
		else
		if (cmd == Network.CC_ALARM) {
			memout = new MemoryStream();
			startCommand(memout);
			memout.writeByte(cmd);
			memout.writeString(alarm);
		}
		else 
			memout = super.getNotifyMessage(cmd);
			
		return memout;
	}
	
	/**
	 * The command is split on whitespace with no shell, so quotes and redirections become literal
	 * arguments; for example " ls -l  /tmp" runs ls with -l and /tmp, and trim keeps the first
	 * token from being empty. Returns the exit code when bWait is true, otherwise -1 right after
	 * starting.
	 */
	public int exec(String szCommand, boolean bWait) throws Throwable {
		// The output is discarded and the input closed, so no pipe is left open or fills up.
		Process p = new ProcessBuilder(szCommand.trim().split("\\s+"))
				.redirectOutput(ProcessBuilder.Redirect.DISCARD)
				.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		p.getOutputStream().close();
		if (bWait)
			return p.waitFor();
		return -1;
	}
	
	String alarm = "";
	public void popup(String text) {
		// alarm holds the text only while notifyChange runs and is emptied right after, so an
		// alarm message built at any other time carries an empty string.
		alarm = text;
		notifyChange(Network.CC_ALARM);
		alarm = "";
	}
	
    public void Status(String text) {
    	setStatus(text);
    }
        	
	public void Sleep(String szMillis) {		
		// A non-numeric argument throws here, outside the try; only errors from sleep itself are
		// logged.
		int i = Integer.parseInt(szMillis);
		try {
			Thread.sleep(i);
		}
		catch (Throwable t) {
			Log("Sleep error: " + t);
		}
	}
	
	public void startScript() {		
		// A client sends CC_START without waiting for a reply and only prints failures.
		if (isClient()) {
			try {
				sendCommand(Network.CC_START,false);
			}
			catch (Throwable t) {
				t.printStackTrace();
			}
		}
		else
		synchronized(this) {
			// The check and the creation share one lock, so two concurrent calls cannot both
			// create a run; the second one throws.
			if (st != null) {
				throw new RuntimeException("Not starting. Already started.");
			}

			setStatus("Starting");
			Log("Starting");
			// Parameters are loaded before st is created.
			readParams();			
			st = new ScriptThread(this);
		}
	}
	
	public void finished() {
		// Clearing st under the lock lets startScript begin a new run; the status update happens
		// outside the lock.
		synchronized(this) {
			st = null;
		}
		Log("Stopped");		
		setStatus("Stopped");
	}	
	
	public void init(Element el) {
		super.init(el);
		
		// A missing attribute yields an empty string, which parseBoolean turns into false.
		bAutoStart = Boolean.parseBoolean(el.getAttribute("autostart"));
	}
	
	public void start() {		
		if (bAutoStart)
			startScript();
	}	
	
	public void stopScript() {
		if (isClient()) {
			try {
				sendCommand(Network.CC_STOP,false);
			}
			catch (Throwable t) {
				t.printStackTrace();
			}
		}
		else {
			ScriptThread st;
			synchronized(this) {
				if (this.st == null) {
					throw new RuntimeException("Not stopping. Not started yet.");
				}
				// st is copied under the lock and stop is called outside it, so the lock is not
				// held during stop.
				st = this.st;
				setStatus("Stopping");
			}
			if (st != null)
				st.stop();
		}
	}
	
	public ScriptThread st;
	
	/**
	 * Returns an object whose params property wraps another script's parameters, or null for an
	 * unknown id; the wrapper is made through this script's st, so this script must be running.
	 */
	public Object script(final String szID) {
		Script scr = ctx.cfg.scripts.get(szID);
		if (scr == null) {
			return null;
		}
		ScriptableObject obj = new ScriptableObject() {
			@Override
			public String getClassName() {
				return "Script";
			}
		};
		ScriptParametersAX sp = (ScriptParametersAX) st.cx.newObject(st.scope, "ScriptParametersAX");
		sp.sps = scr.params;
		ScriptableObject.putProperty(obj, "params", sp);
		
		return obj; 
	}
	
    public Object controller(String szController) {
		ControllerAX ax;
		// An unknown controller name returns null; otherwise the wrapper links this script to the
		// device.
		Device ctrl = ctx.cfg.ctrls.get(szController);
		
    	if (ctrl != null) {
			ax = (ControllerAX) st.cx.newObject(st.scope, "ControllerAX");
			ax.scr = this;
			ax.dev = ctrl;    		
    	}
    	else
    		ax = null;
    	
    	return ax;
    }
    
    /**
     * Waits up to timeout milliseconds on the group's monitor (0 means no limit, per Object.wait)
     * and does not report whether it was notified or timed out; an unregistered group throws.
     */
    public void WaitChange(String lpGID, int timeout) {
    	INotify grp = waitGroups.get(lpGID);
    	if (grp == null) {
    		throw new RuntimeException("Group " + lpGID + " not registered for Wait");
    	}    	
    	synchronized (grp) {
    		try {
				grp.wait(timeout);
			} catch (Throwable e) {
				throw new RuntimeException(e);
			}			
		}
    }
    
    /**
     * Returns the group's existing notifier or creates and registers one, so repeated calls share
     * the same object.
     */
    public INotify WillWait(String lpGID) {
    	INotify grp = waitGroups.get(lpGID);
    	if (grp == null) {
    		grp = new EventNotify();
    		waitGroups.put(lpGID, grp);
    	}
    	return grp;    	
    }
    
    public void Mail(String fromname, String from, String to, String subject) {    	
    	Mailer.mail(fromname,from,to,subject);
    }    
    
    /**
     * Takes the next id, registers a wait object holding the code and delay with st and raises the
     * in-use count; clearTimeout undoes both.
     */
    public int setTimeout(String szCode, int timeout) {
    	ScriptThread.WaitObject wo = new ScriptThread.WaitObject();
    	wo.iID = ++iWaitID;
    	wo.szCode = szCode;
    	wo.iTimeout = timeout;
    	wo.st = st;
    	
    	wo.setup();
    	st.waitList.add(wo);
    	st.addInUse();
    	return wo.iID;
    }
    
    public int setInterval(String szCode, int interval) {
    	ScriptThread.WaitObject wo = new ScriptThread.WaitObject();
    	wo.iID = ++iWaitID;
    	wo.szCode = szCode;
    	wo.iTimeout = interval;
    	// Marks the object as repeating; it shares the id counter with setTimeout, so either clear
    	// method removes either kind.
    	wo.iperiodic = 1;
    	wo.st = st;
    	
    	wo.setup();
    	st.waitList.add(wo);
    	st.addInUse();
    	return wo.iID;    	
    }
    
    public void clearTimeout(int id) {
    	// The list is changed inside the loop only right before break, so the iteration does not
    	// continue after the removal; an unknown id does nothing.
    	for (ScriptThread.WaitObject wo : st.waitList) {
    		if (wo.iID == id) {
    			wo.clear();
    			st.eventQueue.remove(wo);
    			st.waitList.remove(wo);
    			st.removeInUse();
    			break;
    		}
    	}
    }
    
    public void clearInterval(int id) {
    	clearTimeout(id);
    }
    
    public ScriptParameters params;

	@Override
	public Properties getProperties() {
		return params;
	}

	@Override
	public String getKey() {
		return null;
	}

	@Override
	public void propertiesChanged() {
		// Checked failures are rethrown unchecked because the interface method declares none.
		try {
			storeParams();
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Set by command 0x26 and not cleared in this class.
	 */
	protected boolean bDumpVars=false;

	@Override
	public org.mozilla.javascript.Context getContext() {
		return st.cx;
	}

	@Override
	public ScriptableObject getScope() {
		// st is read once, so a concurrent finished() cannot clear it between the check and the
		// use; returns null when not running.
		ScriptThread st = this.st;
		return st == null ? null : st.scope;
	}

	@Override
	public void postRunnable(Runnable r) {
		st.pushEvent(r);
	}
	
	@Override
	public void removeInUse() {
		st.removeInUse();
	}
	
	@Override
	public void addInUse() {
		st.addInUse();
	}
	
	/**
	 * Set on a client when a pushed status arrives.
	 */
	public boolean statusReceived = false;
}
