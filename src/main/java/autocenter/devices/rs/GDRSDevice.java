/*
 * Sends commands to a device on an RS network and matches the device's replies to them. send
 * builds a frame from four 'U' bytes, the MAC, a 6-byte address block, a payload padded to whole
 * 16-byte blocks and a checksum byte. The payload is AES-encrypted unless MAC[0] has bit 0x80 set.
 * send then records the command in the pending list cmds and blocks until the command is
 * acknowledged or fails. receive checks a frame, recovers its first payload block and passes it to
 * processData on a new thread. processData settles the matching pending command, or else handles
 * the data as a notification or a text line.
 */
package autocenter.devices.rs;

import autocenter.base.Logger;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public abstract class GDRSDevice extends RSDevice {
	/**
	 * Incremented on each send; only its low byte goes on the wire, so the first command carries 1
	 * and the value wraps every 256 sends.
	 */
	private int iSequence=0;
	/**
	 * Commands awaiting acknowledgement, oldest first; guarded by its own monitor because
	 * processData reaches it from the threads receive starts.
	 */
	private ArrayList<GDRSCommand> cmds=new ArrayList<GDRSCommand>();
	
	@Override
	public int getRSSpeed() { return 9600; }
	@Override
	public boolean receive(byte[] buf) {
		boolean bOk=false;
		try {
			// 33 bytes is the shortest frame: 4 preamble bytes, 6 + 6 address bytes, one 16-byte
			// block and the checksum; only that first block is used.
			if (buf.length>=33) {
				byte[] preamb=new byte[4];
				byte[] dstmac=new byte[6];
				System.arraycopy(buf, 0, preamb, 0, 4);
				System.arraycopy(buf, 10, dstmac, 0, 6);
				if (Arrays.equals(("UUUU").getBytes(), preamb) && Arrays.equals(MAC, dstmac)) {
					if ((MAC[0]&0x80)==0x80) {
						final byte[] processbuf=new byte[16];
						System.arraycopy(buf,16, processbuf, 0, 16);
						// A separate thread keeps processData, which may itself call send and
						// block on an ack, from holding up the caller of receive.
						new Thread(new Runnable() { public void run() { processData(processbuf); } }).start();
					} else { 
						// Decrypt
						SecretKeySpec key = new SecretKeySpec(this.key, "AES");
						Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
						c.init(javax.crypto.Cipher.DECRYPT_MODE, key);
						final byte[] processbuf=c.update(buf,16,16);
						new Thread(new Runnable() { public void run() { processData(processbuf); } }).start();
					}
					bOk=true;
				}
			}
		} catch (Throwable t) {
			Log("Receive data error: "+t);
		}
		return bOk;
	}
	protected void send(GDRSCommand cmd) throws Throwable {
		synchronized(rssLock) {
			if (rss!=null) {
				synchronized(cmds) {
					// Once 11 commands are pending, further sends are refused.
					if (cmds.size()>10) throw new Exception("Too many pending commands");
				}
				// Add headers
				SecretKeySpec key = new SecretKeySpec(this.key, "AES");
				Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
				c.init(javax.crypto.Cipher.ENCRYPT_MODE, key);
				ByteArrayOutputStream buf=new ByteArrayOutputStream();
				buf.write(new byte[] { 'U', 'U', 'U','U' });
				buf.write(MAC);
				byte[] content=cmd.szCMD.getBytes();
				cmd.iSequence=(byte) (++iSequence);
				
				ByteArrayOutputStream fullcmd=new ByteArrayOutputStream();
				fullcmd.write(cmd.iSequence);
				// The length byte counts command text plus parameters, not the sequence or length
				// bytes.
				fullcmd.write(content.length+cmd.params.length);
				fullcmd.write(content);
				if (content[0]=='P') {
					fullcmd.write(cmd.params);
				} else {
					fullcmd.write(cmd.params);
				}
				while (fullcmd.size()<16 || fullcmd.size()%16!=0) fullcmd.write((int)(Math.random()*255));
				content=fullcmd.toByteArray();
				byte[] orgcontent=fullcmd.toByteArray();
				fullcmd.reset();
				
				if ((MAC[0]&0x80)==0x80) {
					// Plain: the master's address carries the plain bit too
					fullcmd.write(new byte[]{(byte)0x80,0,0,0,0,0});
				} else {
					content=c.update(content);
					fullcmd.write(new byte[]{0,0,0,0,0,0});
				}
				
				fullcmd.write(content);
				content=fullcmd.toByteArray();
				buf.write(content);
				// CRC
				int crc = 0;
				for (int i=0;i<content.length;i++) crc+=(content[i]&0xFF);
				crc=crc&0xFF;
				// Makes the byte sum of address block, payload and checksum 0 mod 256; e.g. a sum
				// of 0x1F3 keeps 0xF3 (243) and gives 13; a low byte of 0 gives 256, which write
				// stores as 0.
				crc=256-crc;
				buf.write(crc);
				buf.close();
				// Commands with timeout -1 are never listed, so no reply can be matched to them.
				if (cmd.iTimeout!=-1) synchronized(cmds) { cmds.add(cmd); }
				try {
					sendRS(buf.toByteArray());
					if (logSentCommands) Log(new Date().getTime()+" -> "+Logger.DumpBuf(orgcontent));
				} catch (Throwable t) {
					cmd.cancel();
					synchronized(cmds) { cmds.remove(cmd); }
					throw t;
				}
				try {
					// rssLock stays held until the ack or failure, so each device has one command
					// in flight at a time.
					cmd.waitAck(cmd.iTimeout);
					rss.cancelRS();
				} catch (Throwable t) {
					rss.cancelRS();
					exitBootloader();
					synchronized(cmds) { cmds.remove(cmd); }
					throw t;
				}
			} else {
				Log("Device not monitored. Not processing command ["+cmd.szName+"].");
				new Throwable().printStackTrace();
			}
		}
	}
	@Override
	public byte[] query() throws Throwable {
		GDRSCommand cmd=new GDRSCommand("query","s",250);
		send(cmd);
		return cmd.result;
	}
	public void processS(byte[] data) throws Throwable {}
	public void processData(byte[] data) {
		GDRSCommand rsc=null;
		if (logRecvCommands) Log(new Date().getTime()+" <- "+Logger.DumpBuf(data));
		synchronized(cmds) {
			for (int i=0;i<cmds.size();i++) {
				rsc=cmds.get(i);
				if (rsc.ack(data)) break;
				rsc=null;
			}
			if (rsc!=null) {
				// Commands older than the acknowledged one are cancelled and dropped along with
				// it.
				while (cmds.get(0)!=rsc) {
					cmds.get(0).cancel();
					cmds.remove(0);
				}
				cmds.remove(0);
			}
		}
		if (rsc==null) {
			// Unmatched 'S' or 's' data is a notification; data[1] counts the letter plus the
			// body, so data[1]=5 gives 4 body bytes from data[3]. It is then cleared with an
			// untracked 'C' command, and any failure is ignored.
			if (data[2]==83 || data[2]=='s') {
				try {
					byte[] s=new byte[data[1]-1];
					System.arraycopy(data, 3, s, 0, s.length);
					processS(s);
					send(new GDRSCommand("clearNotify", "C", -1));
				} catch (Throwable t) {}
			} else
			if (data[2]=='P') {
				// unmatched 'P' replies are ignored
			} else {
				String s=new String(data);
				// Other data holding a carriage return is logged up to that character and puts the
				// device online.
				if (s.indexOf((char)13)>-1) {
					s=s.substring(0,s.indexOf((char)13));
					Log("Got "+s+", "+Logger.DumpBuf(data));
					exitBootloader();
					setOnline();
				} else {
					Log("Got "+data.length+" bytes of unknown data: "+Logger.DumpBuf(data));
				}
			}
		}
	}
	private void exitBootloader() {
	}

}
