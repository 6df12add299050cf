/*
 * Base for devices that sit below an RS network object in the parent tree. startMonitor finds that
 * network, registers the device as a receiver and creates its monitor thread; stopMonitor undoes
 * this. sendRS passes frames to the network at getRSSpeed and clears an answered flag. answered
 * sets that flag and waitAnswer checks it, so polling devices can tell whether their last frame
 * got a reply. The MAC and 16-byte key are held as bytes and read and written as hex in XML and
 * database rows.
 */
package autocenter.devices.rs;

import autocenter.base.BaseObject;
import autocenter.base.Logger;
import autocenter.base.MemoryStream;
import autocenter.devices.ACDevice;
import autocenter.devices.CommandTimeoutException;
import autocenter.devices.ICommandSent;

import java.sql.ResultSet;

import org.w3c.dom.Element;

public abstract class RSDevice extends ACDevice implements RSReceiver {
	private int rssilence;
	/**
	 * Created by startMonitor and cleared by stopMonitor.
	 */
	RSDeviceMonitorThread rst=null;
	RSNetwork rss=null;
	/**
	 * Guards rss; GDRSDevice holds it across a whole send so stopMonitor cannot clear rss
	 * mid-command.
	 */
	Object rssLock=new Object();
	int rsspeed;
	protected byte[] MAC=new byte[6];
	protected byte[] key=new byte[16];
	public int getRSSpeed() { return rsspeed; }
	public int getRSSilence() { return rssilence; }

	public final void sendRS(byte data[]) throws Throwable {
		sendRS(data,null);
	}
	public final void sendRS(byte data[], ICommandSent event) throws Throwable {
		// Clearing the flag before sending makes waitAnswer count only frames taken after this
		// send.
		synchronized(answer) { bAnswered=false; }
		rss.sendRS(data, getRSSpeed(), event);
		if (logSentCommands) Log(" -> "+Logger.DumpBuf(data));
	}
	private final Object answer=new Object();
	private boolean bAnswered;
	/** The controller calls this when this device took a frame from the bus. */
	public void answered() {
		synchronized(answer) { bAnswered=true; answer.notifyAll(); }
	}
	/** For devices whose query only sends: fails when nothing came back since the last sendRS. */
	protected void waitAnswer(int timeout) throws Throwable {
		synchronized(answer) {
			// Waits at most once; an answer that came before the call returns at once.
			if (!bAnswered) answer.wait(timeout);
			if (!bAnswered) throw new CommandTimeoutException("No answer ["+timeout+" ms]");
		}
	}
	@Override
	public void setMonitor(boolean bMonitor) {
		super.setMonitor(bMonitor);
		if (bMonitor) startMonitor(); else stopMonitor();
	}
	public void setKey(String szKey) {
		// Needs exactly 32 hex digits, each pair giving one byte, so "1F" gives 31; a non-hex pair
		// throws NumberFormatException.
		if (szKey.length()!=16*2) throw new RuntimeException("Bad key length");
		for (int i=0;i<16;i++) key[i]=Integer.decode("0x"+szKey.substring(i*2,i*2+2)).byteValue();
	}
	
	public void setMAC(String szMAC) {
		szMAC=szMAC.replace("-", "");
		szMAC=szMAC.replace(":", "");
		// At most six pairs are parsed after separators are removed, so "01-02-03" sets only
		// MAC[0..2] and leaves the other bytes as they were; an odd trailing digit is ignored.
		for (int i=0;i<Math.min(6, szMAC.length()/2);i++) {
			MAC[i]=Integer.decode("0x"+szMAC.substring( i*2, i*2+2)).byteValue();
		}
	}
	public String getMAC() {
		String r="";
		for (int i=0;i<MAC.length;i++)
			r+=String.format("%02X", MAC[i]);
		return r;
	}
	public String getAuthKey() {
		String r="";
		for (int i=0;i<key.length;i++)
			r+=String.format("%02X", key[i]);
		return r;
	}
	@Override
	public void serialize(MemoryStream mem) {
		super.serialize(mem);
		mem.writeByteArray(MAC);
		mem.writeByteArray(key);
	}
	@Override
	public void deserialize(MemoryStream mem) throws Throwable {
		super.deserialize(mem);
		// Reads a length and then the bytes, MAC before key, so array sizes come from the stream
		// rather than being fixed at 6 and 16.
		MAC=new byte[mem.readInt()]; mem.readBuf(MAC, 0, MAC.length);
		key=new byte[mem.readInt()]; mem.readBuf(key, 0, key.length);
	}
	public void startMonitor() {
		synchronized(this) {
			// Nothing to do if a live thread already exists or monitoring is off.
			if (rst!=null && rst.isAlive()) return;
			BaseObject parent=this.parent;
			if (!bMonitor) return;
			synchronized(rssLock) {
				// Takes the nearest RSNetwork ancestor.
				while (parent!=null) {
					if (RSNetwork.class.isInstance(parent)) {
						rss=(RSNetwork)parent;
						break;
					}
					parent=parent.parent;
				}
				if (rss==null) {
					Log("Cannot start. Missing RS Network parent.");
					return;
				}
				// If the network refuses the registration, no thread is created.
				if (!rss.registerRSSink(this)) return;
				Log("Starting");
				rst=new RSDeviceMonitorThread(this);
			}
		}
	}
	public void stopMonitor() {
		synchronized(this) {
			if (rst==null) return;
			Log("Stopping");
			rst.stop();
			synchronized(rssLock) {
				// rss is cleared under rssLock, so a send that checks rss under that lock sees
				// null and only logs.
				rss.unregisterRSSink(this);
				rss=null;
			}
			rst=null;
			setDeviceState(0);
			setStatus("Not monitored");
		}
	}
	@Override
	public boolean receive(byte[] data) {
		return false;
	}
	public byte[] query() throws Throwable {
		throw new RuntimeException("Query not defined");
	}
	@Override
	public Element saveToXML(Element n, boolean config) {
		n=super.saveToXML(n,config);
		n.setAttribute("MAC", getMAC());
		n.setAttribute("key", getAuthKey());
		return n;
	}
	@Override
	public void init(Element n) {
		super.init(n);
		// The key is parsed first, so a bad key throws before the MAC is set.
		setKey(n.getAttribute("key"));
		setMAC(n.getAttribute("MAC"));
	}
	@Override
	public void init() {
		super.init();
		// Defaults for the two values propertiesChanged parses.
		properties.add("rsspeed", "9600");
		properties.add("rsSilence", "10");
		szStatus="Not monitored";
	}
	@Override
	public void init(ResultSet rs) throws Throwable {
		super.init(rs);
		setMAC(rs.getString("MAC"));
		setKey(rs.getString("Key"));
	}
	@Override
	public void propertiesChanged() {
		super.propertiesChanged();
		try {
			// Any parse failure falls back to 9600 for speed and 10 for silence.
			rsspeed=Integer.parseInt(properties.getValue("rsspeed"));
		} catch (Throwable t) {
			rsspeed=9600;
		}
		try {
			rssilence=Integer.parseInt(properties.getValue("rsSilence"));
		} catch (Throwable t) {
			rssilence=10;
		}
	}
	@Override
	public boolean hasClock() { return false; }
	@Override
	public long[] readCards() { return null; }
}
