/*
 * Packs a device's network and startup settings into a fixed-layout byte buffer and reads them
 * back. store and load use the same offsets: bytes 6–9 hold the IPv4 address, 10–11 the port high
 * byte first, 38 the lock type, and bits 0x10 and 0x20 of byte 40 hold the Wi-Fi and autostart
 * flags. Bytes 151–152 hold the active time in 1/1024 units, low byte first, and wf fills in its
 * own fields. load rejects a buffer that does not start with "CONFIG", but store leaves bytes 0–5
 * unchanged.
 */
package autocenter.devices;

import java.net.Inet4Address;
import java.net.InetAddress;

public class DeviceConfig {

	int port = 0;
	InetAddress addr;
	public float activetime;
	public boolean wifienable;
	public boolean plcautostart;
	public int locktype;
	public MRF24WG.WFCPElements wf = new MRF24WG.WFCPElements();

	public DeviceConfig() {
		try {
			addr = Inet4Address.getByAddress(new byte[4]);
		} catch (Throwable t) {

		}
	}

	public CharSequence getAddr() {
		return addr.getHostAddress();
	}

	public void setAddress(InetAddress addr) {
		this.addr = addr;
	}

	public void store(byte[] buf) {
		System.arraycopy(addr.getAddress(), 0, buf, 6, 4);
		// Example: port 8080 (0x1F90) is stored as 0x1F in byte 10 and 0x90 in byte 11.
		buf[10] = (byte) ((port >> 8) & 0xff);
		buf[11] = (byte) (port & 0xff);
		// Each flag sets or clears only its own bit, so the other bits of byte 40 are kept.
		if (wifienable)
			buf[40] |= 0x10;
		else
			buf[40] &= ~0x10;
		if (plcautostart)
			buf[40] |= 0x20;
		else
			buf[40] &= ~0x020;
		buf[38] = (byte) locktype;
		// Example: 1.5 becomes 1536 (0x600), so byte 151 gets 0x00 and byte 152 gets 0x06; only
		// the low 16 bits are kept.
		int t = (int) (activetime * 0x400); // fixed point, 1/1024 units
		buf[151] = (byte) (t & 0xff);
		buf[152] = (byte) ((t >> 8) & 0xff);
		wf.store(buf);
	}

	public void load(byte[] buf) throws Throwable {
		String s = new String(buf, 0, 6);
		if (!s.equals("CONFIG"))
			throw new Throwable("Bad configuration data");
		byte[] b = new byte[4];
		System.arraycopy(buf, 6, b, 0, 4);
		port = ((buf[10] & 0xff) << 8) | (buf[11] & 0xff);
		addr = Inet4Address.getByAddress(b);
		wifienable = (buf[40] & 0x10) != 0;
		plcautostart = (buf[40] & 0x20) != 0;
		locktype = buf[38];
		// Reverses store: 0x00 and 0x06 give 1536 / 1024 = 1.5.
		activetime = ((buf[151] & 0xff) | ((buf[152] & 0xff) << 8)) / 1024.0f;
		wf.load(buf);
	}

	public void setPort(int port) {
		this.port = port;
	}
}
