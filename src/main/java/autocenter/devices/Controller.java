/*
 * Drives a network-attached controller board: it sends byte commands to the board, reads and
 * writes the board's 512-byte storage sectors, and passes serial (RS) traffic between the board
 * and its child serial devices. Every command goes through sendCommand, which hands it to a
 * ControllerNetworkThread while monitoring is on, or to customCommand in client mode; the sector,
 * PC-register, clock and version helpers are all built on it. Every method that uses the storage
 * layout calls findSector first, which probes the card once and keeps the sector numbers until
 * setOffline clears them. Serial sends are kept in order by the rssync lock and the pendingRS
 * counter, and incoming serial data clears that counter through processRSData and cancelRS. Static
 * and UDP helpers find a board from its version reply and read or rewrite its configuration block
 * directly.
 */
package autocenter.devices;

import autocenter.accesscontrol.Zone;
import autocenter.base.BaseObject;
import autocenter.base.Configuration;
import autocenter.base.Context;
import autocenter.base.DB;
import autocenter.base.IListEvents;
import autocenter.base.Logger;
import autocenter.base.MemoryStream;
import autocenter.base.Network;
import autocenter.base.ServerConfiguration;
import autocenter.devices.rs.RSDevice;
import autocenter.devices.rs.RSDevices;
import autocenter.devices.rs.RSNetwork;
import autocenter.devices.rs.RSReceiver;

import java.io.ByteArrayInputStream;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.Element;

public class Controller extends ACDevice implements RSNetwork {

  /**
   * Destination address of the board, set by setIP or fromAddr; serializeStatus copies its first
   * four bytes.
   */
  public InetAddress addrto;
  /**
   * Child serial devices; addDevice makes this collection their parent, and on a server its add,
   * update and remove events are mirrored into the database.
   */
  public RSDevices rsdevices;
  /**
   * cnt carries commands while monitoring is on and is null otherwise, which sendCommand and
   * registerRSSink test; cmt is created and dropped together with it.
   */
  private ControllerNetworkThread cnt;
  private ControllerMonitorThread cmt;
  /**
   * Optional shared UDP socket from setSocket; when null, readConfig and saveConfig open their own
   * socket and add the MAC-prefixed header to their packets.
   */
  private DatagramSocket sock;

  private String szMAC = "";
  /**
   * Raw MAC bytes used in the UDP packet headers; they are filled only by setMAC(byte[]),
   * independently of the szMAC text.
   */
  private byte[] mac = new byte[6];
  private String szIP = "";

  /**
   * Time of the last serial send or receive, in milliseconds; sendRS waits until rssilence
   * milliseconds have passed since then.
   */
  private long lastRS = 0;

  public boolean bACAutoUpdate = false;
  private boolean bVirtual = false;

  /**
   * Lock and wait object for serial sends; it guards pendingRS and is also handed to the network
   * thread with each serial command.
   */
  private final Object rssync = new Object();

  private String szPCB = "";

  /**
   * UDP port of the board; 773 is used when none is given.
   */
  public int iPort = 773;

  private ArrayList<RSReceiver> rsreceivers = new ArrayList<RSReceiver>();
  /**
   * Baud rate last programmed into the board; 0 after setOnline, so the first sendRS always
   * programs the speed.
   */
  private int currentRSSpeed = 0;
  /**
   * Largest quiet gap, in milliseconds, that any child device asks for between serial frames; it
   * is worked out in setOnline.
   */
  private int rssilence = 0;

  public ControllerStatus state;

  public Zone zone1;
  public Zone zone2;

  public boolean logRSSend = false;
  public boolean logRSRecv = false;
  public boolean bPassive = false;

  public int cmdTimeout = -1;

  public RSDevices getRSDevices() {
    return rsdevices;
  }

  public InetAddress getaddrto() {
    return addrto;
  }

  public int getPort() {
    return iPort;
  }

  public String getIP() {
    return szIP + ":" + iPort;
  }

  /**
   * Accepts "host" or "host:port"; a null or empty text gives 0.0.0.0. Any error is swallowed, so
   * a bad host can leave iPort already updated while szIP and addrto keep their old values.
   */
  public void setIP(String sz) {
    try {
      if (sz == null || sz.equals("")) {
        szIP = "0.0.0.0";
        addrto = InetAddress.getByName(szIP);
      }
      else {
        String[] s = sz.split(":", -1);
        if (s.length > 1) {
          iPort = Integer.parseInt(s[1]);
        }
        else {
          iPort = 773;
        }
        szIP = s[0];
        addrto = InetAddress.getByName(szIP);
      }
    }
    catch (Throwable e) {
    }
  }

  @Override
  public void propertiesChanged() {
    super.propertiesChanged();

    // Re-reads the three switches added in init(); only the exact value "1" turns one on.
    logRSRecv = properties.getValue("logRSRecv").equals("1");
    logRSSend = properties.getValue("logRSSend").equals("1");
    bPassive = properties.getValue("passive").equals("1");
  }

  public String getMAC() {
    return szMAC;
  }

  /**
   * Needs exactly six bytes and copies them into the existing array; it does not change szMAC.
   */
  public void setMAC(byte[] mac) throws Throwable {
    if (mac.length != 6)
      throw new Throwable("Bad MAC address specified");
    for (int i = 0; i < mac.length; i++)
      this.mac[i] = mac[i];
  }

  public void setMAC(String sz) {
    this.szMAC = sz;
  }

  @Override
  protected void addDevice(Device d) {
    d.parent = rsdevices;
    rsdevices.add((RSDevice)d);
  }

  @Override
  public void setOnline() {
    // Runs only on a change into ONLINE, so repeated calls do not restart device monitors.
    if (getDeviceState() != ONLINE) {
      setDeviceState(ONLINE);
      setStatus("Online");

      synchronized(rsdevices) {
        // Clears the serial state under the device lock: the speed is set again on the next send,
        // stale pending sends are forgotten, and rssilence becomes the largest value over all
        // children, e.g. children asking 20 and 50 ms give 50.
        currentRSSpeed = 0;
        pendingRS = 0;
        rssilence = 0;
        for (RSDevice d:rsdevices.items)
          if (rssilence < d.getRSSilence())
            rssilence = d.getRSSilence();

        for (RSDevice d:rsdevices.items)
          d.startMonitor();
      }
    }
  }

  @Override
  public void setOffline() throws Throwable {
    if (getDeviceState() != OFFLINE) {
      // Clearing the cached layout makes the next findSector probe the card again after
      // reconnecting.
      iCardSector = 0;

      setDeviceState(OFFLINE);
      setStatus("Offline");

      synchronized(rsdevices) {
        // A one-element array used as a countdown: each stopper thread decrements it and notifies,
        // and this thread waits until it reaches 0. With no children the count starts at 0 and no
        // wait happens.
        final int[] wait = new int[]{rsdevices.items.size()};

        for (int i = 0; i < rsdevices.items.size(); i++) {
          final RSDevice device = rsdevices.items.get(i);

          // Children are stopped in parallel, so one slow stopMonitor does not hold up the others;
          // a failure is printed and still counted down, so the wait always ends.
          new Thread(new Runnable() {
            @Override
            public void run() {
              try {
                device.stopMonitor();
              }
              catch (Throwable t) {
                t.printStackTrace();
              }

              synchronized (wait)
              {
                wait[0]--;
                wait.notify();
              }
            }
          }, device.szName + " sopper").start();
        }

        synchronized (wait)
        {
          while (wait[0] > 0)
            wait.wait();
        }
      }
    }
  }


  public ByteArrayInputStream sendCommand(String szName, byte[] cmd, byte[] param, int iTimeout) throws Throwable {
    return sendCommand(szName, cmd, param, param != null ? param.length : 0, iTimeout);
  }

  public ByteArrayInputStream sendCommand(String szName, byte[] cmd, byte[] param, int iTimeout, Object event) throws Throwable {
    return sendCommand(szName, cmd, param, param != null ? param.length : 0, iTimeout, event);
  }

  public ByteArrayInputStream sendCommand(String szName, byte[] cmd, byte[] param, int length, int iTimeout) throws Throwable {
    return sendCommand(szName, cmd, param, length, iTimeout, null);
  }

  /**
   * In client mode the command goes through customCommand on the context; on a server it needs a
   * running network thread, otherwise it fails with "Controller not monitored".
   */
  public ByteArrayInputStream sendCommand(String szName, byte[] cmd, byte[] param, int length, int iTimeout, Object event) throws Throwable {
    if (isClient()) {
      return customCommand(ctx, cmd, param);
    }
    else if (cnt != null) {
      return cnt.sendCommand(szName, cmd, param, length, iTimeout, event);
    }
    else {
      throw new Exception("Controller not monitored");
    }
  }

  /**
   * Only creates threads if none exist, so calling it again is harmless. A passive controller
   * passes its own port to the network thread and an active one passes 0. If a constructor throws,
   * the error is only printed and cnt or cmt may stay null.
   */
  protected void startMonitor() { synchronized(this) {
    if (cnt == null) {
      try {
        if (bPassive)
          cnt = new ControllerNetworkThread(this, iPort, sock);
        else
          cnt = new ControllerNetworkThread(this, 0, sock);
        cmt = new ControllerMonitorThread(this);
      }
      catch (Throwable t) {
        t.printStackTrace();
      }
    }
  }}

  /**
   * The monitor thread is stopped outside the lock and the network thread inside it, so stop does
   * not race with startMonitor creating a new cnt.
   */
  protected void stopMonitor() {
    if (cmt != null) {
      cmt.stop();
      cmt = null;
    }

    synchronized(this) {
      if (cnt != null) {
        cnt.stop();
        cnt = null;
      }
    }
  }

  @Override
  public void start() {
    super.start();

    // Child devices are started first; monitoring begins only if the monitor flag is set.
    rsdevices.start();

    if (bMonitor)
      startMonitor();
  }

  @Override
  public void setMonitor(boolean b) {
    super.setMonitor(b);

    if (b) {
      startMonitor();
    }
    else {
      stopMonitor();

      setDeviceState(UNKNOWN);
      setStatus("Not monitored");
    }
  }

  @Override
  public void init(ResultSet rs) throws Throwable {
    super.init(rs);

    setMAC(rs.getString("MAC"));
    setIP(rs.getString("IP"));
  }

  @Override
  public void init() {
    super.init();

    properties.add("logRSSend", "0");
    properties.add("logRSRecv", "0");
    properties.add("passive", "0");

    // The database event hooks are attached only on a server, so clients never write
    // ac_controllers rows.
    rsdevices = new RSDevices(ctx, this);
    if (isServer())
      rsdevices.events = rsDeviceEvents;

    state = new ControllerStatus();

    zone1 = Zone.nozone;
    zone2 = Zone.nozone;
  }

  /**
   * Reads the local time and sends the clock-write command 0x63 with a 20-byte block of marker and
   * value byte pairs; bytes 2, 13, 14, 18 and 19 stay zero.
   */
  public void adjustClock() throws Throwable {
    Date date = new Date();

    int year = date.getYear() + 1900;
    int month = date.getMonth() + 1;
    int day = date.getDate();

    int hour = date.getHours();
    int minute = date.getMinutes();
    int second = date.getSeconds();

    year %= 100;

    // encode as BCD
    year = year / 10 * 16 + year % 10;
    month = month / 10 * 16 + month % 10;
    day = day / 10 * 16 + day % 10;

    hour = hour / 10 * 16 + hour % 10;
    minute = minute / 10 * 16 + minute % 10;
    second = second / 10 * 16 + second % 10;

    byte[] cmd = new byte[] {(byte)0x63};
    byte[] params = new byte[20];
    params[0] = 0x77;
    params[1] = (byte)0x8e;

    params[3] = (byte)0x80;
    params[4] = (byte)second;
    params[5] = (byte)0x82;
    params[6] = (byte)minute;
    params[7] = (byte)0x84;
    params[8] = (byte)hour;

    params[9] = (byte)0x86;
    params[10] = (byte)day;
    params[11] = (byte)0x88;
    params[12] = (byte)month;

    params[15] = (byte)0x8c;
    params[16] = (byte)year;
    params[17] = (byte)0x90;

    sendCommand("writeClock", cmd, params, cmdTimeout);
  }

  /**
   * Sector numbers found by findSector; iCardSector being 0 means not yet probed.
   */
  protected int iCardSector = 0;
  protected int iLogSector = 0;
  protected int iConfigSector = 0;
  protected int iFlashSector = 0;

  /**
   * Tries three known layouts by reading sectors 352, 1993 and 21 in that order and checking for
   * the text "LOGFILE" at the start. The first match sets all four sector numbers; no match throws
   * "Unrecognized card". Every layout sets a non-zero card sector, so the probe runs once until
   * setOffline clears it.
   */
  protected final void findSector() throws Throwable {
    if (iCardSector == 0) {
      byte[] b = readSector(352);
      if ((new String(b, 0, 7)).equals("LOGFILE")) {
        // With this layout the card list starts at sector 88, log entries at 354, configuration at
        // 216 and flash at 224.
        iCardSector = 3*8 + 64;
        iLogSector  = 353;

        iConfigSector = 27*8;
        iFlashSector  = 28*8;
      }
      else {
        b = readSector(1993);
        if ((new String(b, 0, 7)).equals("LOGFILE")) {
          iCardSector = 34762;
          iLogSector  = 1994;

          iConfigSector = 35017;
          iFlashSector  = 34889;
        }
        else {
          b = readSector(21);
          if ((new String(b, 0, 7)).equals("LOGFILE")) {
            iCardSector = 1;
            iLogSector  = 22;

            iConfigSector = 0;
            iFlashSector  = 16*8;
          }
          else {
            throw new Exception("Unrecognized card");
          }
        }
      }
    }
  }

  /**
   * Server only: replies OK and then the 512-byte configuration sector.
   */
  protected final void readConfiguration(Context ctx) throws Throwable {
    if (this.isServer()) {
      findSector();

      byte[] buf = readSector(iConfigSector);
      ctx.writeByte(Network.CR_OK);
      ctx.memout.put(buf, 0, buf.length);
    }
  }

  private void writeConfiguration(Context ctx) throws Throwable {
    if (this.isServer()) {
      findSector();

      // Reads exactly 512 bytes from the request into the configuration sector, then clears bit 0
      // of the byte at PC address 0x9e by reading it, masking and writing it back.
      byte[] buf = new byte[512];
      ctx.memin.read(buf);
      writeSector(iConfigSector, buf);
      writePC(0x9e, (byte)(readPC(0x9e) & (~1)));
      ctx.writeByte(Network.CR_OK);
    }
  }

  /**
   * The log header sector gives a 24-bit big-endian value that is halved to get the last log
   * sector, and a little-endian 16-bit value less 512 that gives the used bytes in that sector.
   * Each sector holds 32 entries of 16 bytes. Example: log sector 353, last sector 356 and 160
   * bytes give (356-354)*32 + 160/16 = 74.
   */
  public int getLogCount() throws Throwable {
    if (!this.isServer()) {
      throw new Exception("Clients currently do not support getLogCount");
    }

    findSector();

    byte[] buf = readSector(iLogSector);
    int iLastSector = (((buf[0] & 0xff) << 16) + ((buf[1] & 0xff) << 8) + (buf[2] & 0xff)) / 2;
    int iLastCount = (buf[3] & 0xff) + ((buf[4] & 0xff) << 8) - 512;
    int iSector = iLogSector + 1;
    // Refuses a last sector more than 1024 sectors past the header.
    if (iLastSector > iLogSector + 1024) {
      throw new Throwable("To many events. Contact support for more information.\n[" + iLastSector + ", " + iLogSector + ", " + iLastCount + "]");
    }
    return (iLastSector - iSector) * 32 + iLastCount / 16;
  }

  /**
   * Last sector read by readMMC, so back-to-back reads of entries in one sector cost one transfer;
   * it is never cleared, including after writeSector.
   */
  private int mmcCacheSector = -1;
  private byte[] mmcCacheBuf = null;

  /**
   * Copies len bytes starting at an absolute byte offset on the card, crossing sector borders as
   * needed. Example: offset 1020, len 16 copies bytes 508-511 of sector 1 and then bytes 0-11 of
   * sector 2.
   */
  private byte[] readMMC(int offset, int len) throws Throwable {
    byte[] result = new byte[len];

    int roffset = 0;
    int pos = offset;

    while (len > 0) {
      int sector = pos / 512;

      if (sector != mmcCacheSector) {
        mmcCacheBuf = readSector(sector);
        mmcCacheSector = sector;
      }

      int soffset = pos % 512;
      int mlen = Math.min(len, 512 - soffset);
      System.arraycopy(mmcCacheBuf, soffset, result, roffset, mlen);
      len -= mlen;
      roffset += mlen;
      pos += mlen;
    }

    return result;
  }

  /**
   * Entry i is the 16 bytes at (iLogSector + 1) * 512 + 16 * i; no bound check is made against
   * getLogCount.
   */
  public LogEvent getLogEvent(int i) throws Throwable {
    findSector();

    int pos = i * 16;

    byte[] buf = readMMC((iLogSector + 1) * 512 + pos, 16);

    return new LogEvent(buf);
  }

  /**
   * One 16-byte log entry: bytes 0-3 are a little-endian time in seconds for getTime, byte 4 the
   * reader, byte 5 the status, and bytes 6-15 the card number as ISO-8859-1 text.
   */
  public static class LogEvent {
    int date;
    byte reader;
    byte status;
    String card;

    public LogEvent(byte[] buf) throws UnsupportedEncodingException {
      date = (buf[0] & 0xff) |
             ((buf[1] & 0xff) << 8) |
             ((buf[2] & 0xff) << 16) |
             ((buf[3] & 0xff) << 24);
      reader = buf[4];
      status = buf[5];
      card = new String(buf, 6, 10, "ISO-8859-1");
    }

    public String describe() {
      String szStatus;

      // Reader 0 marks a device event; status bit 0x80 is tested first, so any status with that
      // bit set is "Device started" whatever its other bits.
      if (reader == 0) {
        if ((status & 0x80) == 0x80)
          szStatus = "Device started";
        else if (status == 8)
          szStatus = "WiFi connected";
        else if (status == 5)
          szStatus = "WiFi disconnected";
        else if (status == 4)
          szStatus = "Link present";
        else
          szStatus = "Link lost";
      }
      else {
        String szReader;
        // Masking bit 0 maps readers 8 and 9 to reader 1; every other non-zero reader is reported
        // as reader 2.
        if ((reader & (~1)) == 8)
          szReader = "reader 1";
        else
          szReader = "reader 2";

        // Only status 0 counts as granted; any other value is a denial.
        if (status == 0)
          szStatus = "Access granted";
        else
          szStatus = "Access denied";

        szStatus += " for card " + card + " on " + szReader;
      }

      return getTime(date) + " " + szStatus;
    }

    public String getDateString() {
      return getTime(date);
    }

    public boolean isACEvent() {
      return reader != 0;
    }

    /**
     * Same decoding as describe, without the time and the card number.
     */
    public String getEventTypeString() {
      String szStatus;
      String type;

      if (reader == 0) {
        if ((status & 0x80) == 0x80)
          type = "Device started";
        else if (status == 8)
          type = "WiFi connected";
        else if (status == 5)
          type = "WiFi disconnected";
        else if (status == 4)
          type = "Link present";
        else
          type = "Link lost";
      }
      else {
        if (status == 0)
          szStatus = "Access granted";
        else
          szStatus = "Access denied";

        if ((reader & (~1)) == 8)
          type = szStatus + " on reader 1";
        else
          type = szStatus + " on reader 2";
      }

      return type;
    }

    public String getCard() {
      return card;
    }
  }

  @Override
  protected boolean processCommand(Context ctx, int cmd) throws Throwable {
    // The base class gets the first chance; unknown commands return false so the caller can try
    // elsewhere.
    if (super.processCommand(ctx, cmd))
      return true;

    if (cmd == Network.CC_READCONFIGURATION) {
      readConfiguration(ctx);
    }
    else if (cmd == Network.CC_WRITECONFIGURATION) {
      writeConfiguration(ctx);
    }
    else if (cmd == Network.CC_ADJUSTCLOCK) {
      adjustClock();
      ctx.writeByte(Network.CR_OK);
    }

    else if (cmd == Network.CT_RSDEVICES) {
      rsdevices.netCommand(ctx, rsdevices);
    }

    else if (cmd == 32) {
      ctx.writeByte(Network.CR_OK);
      ctx.writeString("");
    }

    else
      return false;

    return true;
  }

  /**
   * After the base status and ControllerStatus it writes the word 2, the port with its two bytes
   * swapped (773 = 0x0305 becomes 0x0503), the first four address bytes, eight zero bytes and the
   * board text from readVersion.
   */
  @Override
  public void serializeStatus(MemoryStream mem) {
    super.serializeStatus(mem);

    state.serialize(mem);

    byte[] addr = addrto.getAddress();

    mem.writeWord(2);
    mem.writeWord(((iPort >> 8) & 0xff) + ((iPort & 0xff) << 8));
    mem.put(addr, 0, 4);
    mem.put(new byte[8], 0, 8);

    mem.writeString(szPCB);
  }

  @Override
  public void serialize(MemoryStream mem) {
    super.serialize(mem);

    // Written and read in the same order as deserialize: MAC, "ip:port", auto-update flag, virtual
    // flag.
    mem.writeString(getMAC());
    mem.writeString(getIP());
    mem.writeBoolean(bACAutoUpdate);
    mem.writeBoolean(bVirtual);
  }

  @Override
  public void deserialize(MemoryStream mem) throws Throwable {
    super.deserialize(mem);

    setMAC(mem.readString());
    setIP(mem.readString());
    bACAutoUpdate = mem.readBoolean();
    bVirtual = mem.readBoolean();
  }

  protected int iVersion;

  /**
   * Sends "V" and reads the reply up to a NUL byte or its end. A reply starting with "V" is parsed
   * as major*100 + minor, using the digits between 'V' and the first '.' and between that '.' and
   * the first space; a missing '.' or space throws.
   */
  public void readVersion() throws Throwable {
    ByteArrayInputStream result = sendCommand("readVersion", "V".getBytes(), null, cmdTimeout);
    String sz = "";
    int ch = result.read();

    while (ch != -1 && ch != 0) {
      sz += (char)ch;
      ch = result.read();
    }

    if (sz.startsWith("V")) {
      iVersion = Integer.parseInt(sz.substring(1, sz.indexOf('.'))) * 100 + Integer.parseInt(sz.substring(sz.indexOf('.') + 1, sz.indexOf(' ')));

      if (sz.contains(" V14"))
        szPCB = "14";

      // Tested after " V14", so a reply holding both texts ends with "10".
      if (sz.contains(" V10"))
        szPCB = "10";

      setVersion(sz);
    }
  }

  /**
   * The command is 'm', 0, 'w' and the top three bytes of the byte offset; as the offset is a
   * multiple of 512 its low byte is always zero. Example: sector 353 is offset 0x02C200 and gives
   * bytes 0x00, 0x02, 0xC2. The 512-byte buffer follows as the parameter.
   */
  public void writeSector(int i, byte[] buf) throws Throwable {
    int iError = 0;

    int offset = i * 512;

    byte[] cmd = new byte[] {'m', 0, 'w', (byte)(offset >> 24), (byte)(offset >> 16), (byte)(offset >> 8)};

    while (true) {
      try {
        if (this.isServer())
          sendCommand("writeSector", cmd, buf, cmdTimeout);
        else
          customCommand(ctx, cmd, buf);

        return;
      }
      catch (CommandTimeoutException t) {
        iError++;
        if (iError > 0)
          throw t;
      }
    }
  }

  /**
   * Uses the same offset encoding as writeSector with 'r'; the first 5 reply bytes are skipped and
   * the next 512 returned, and any missing bytes stay zero.
   */
  public byte[] readSector(int i) throws Throwable {
    int offset = i * 512;

    byte[] cmd = new byte[] {'m', 0, 'r', (byte)(offset >> 24), (byte)(offset >> 16), (byte)(offset >> 8)};

    ByteArrayInputStream result;
    if (this.isServer())
      result = sendCommand("readSector", cmd, null, cmdTimeout);
    else
      result = customCommand(ctx, cmd, null);

    result.skip(5);

    byte[] b = new byte[512];
    result.read(b);

    return b;
  }

  public void readStatus() throws Throwable {
    ByteArrayInputStream result = sendCommand("readStatus", "s".getBytes(), null, cmdTimeout);
    processStatus(result);
  }

  protected void processStatus(ByteArrayInputStream r) throws Throwable {
    state.read(r);
  }


  /**
   * PC commands are 'p', 0, 'w' or 'r', the address low byte first, and the byte count; a failure
   * comes back as a RuntimeException.
   */
  protected void writePC(int iAddress, byte iValue) {
    try {
      byte[] cmd = new byte[6];
      cmd[0] = 'p';
      cmd[2] = 'w';
      cmd[3] = (byte)(iAddress & 0xff);
      cmd[4] = (byte)((iAddress >> 8) & 0xff);
      cmd[5] = 1;

      sendCommand("writePC", cmd, new byte[] {iValue}, cmdTimeout);
    }
    catch (Throwable t) {
      throw new RuntimeException(t);
    }
  }

  protected void writePC(int iAddress, short iValue) {
    try {
      byte[] cmd = new byte[6];
      cmd[0] = 'p';
      cmd[2] = 'w';
      cmd[3] = (byte)(iAddress & 0xff);
      cmd[4] = (byte)((iAddress >> 8) & 0xff);
      cmd[5] = 2;

      // The value goes low byte first here and high byte first in writePCInv.
      sendCommand("writePC", cmd, new byte[] {(byte)(iValue & 0xff), (byte)((iValue >> 8) & 0xff)}, cmdTimeout);
    }
    catch (Throwable t) {
      throw new RuntimeException(t);
    }
  }


  protected void writePCInv(int iAddress, short iValue) {
    try {
      byte[] cmd = new byte[6];
      cmd[0] = 'p';
      cmd[2] = 'w';
      cmd[3] = (byte)(iAddress & 0xff);
      cmd[4] = (byte)((iAddress >> 8) & 0xff);
      cmd[5] = 2;

      sendCommand("writePC", cmd, new byte[] {(byte)((iValue >> 8) & 0xff), (byte)(iValue & 0xff)}, cmdTimeout);
    }
    catch (Throwable t) {
      throw new RuntimeException(t);
    }
  }

  protected int readPC(int iAddress) {
    try {
      byte[] cmd = new byte[6];
      cmd[0] = 'p';
      cmd[2] = 'r';
      cmd[3] = (byte)(iAddress & 0xff);
      cmd[4] = (byte)((iAddress >> 8) & 0xff);
      cmd[5] = 1;

      ByteArrayInputStream stream = sendCommand("readPC", cmd, null, cmdTimeout);
      // The reply carries a 4-byte header before the value; an empty reply is reported as "Command
      // failed: readPC".
      stream.skip(4);

      int value = stream.read();
      if (value == -1)
        throw new Throwable("Command failed: readPC");
      return value;
    }
    catch (Throwable t) {
      throw new RuntimeException(t);
    }
  }

  @Override
  public boolean registerRSSink(RSReceiver rs) {
    if (cnt == null)
      return false;

    synchronized(rsreceivers) {
      rsreceivers.add(rs);
    }
    return true;
  }

  @Override
  public void unregisterRSSink(RSReceiver rs) {
    synchronized(rsreceivers) {
      rsreceivers.remove(rs);
    }
  }

  // avoid (multiple) threads entering here
  @Override
  public final void sendRS(byte[] buf, int speed, ICommandSent event) throws Throwable {
    synchronized (this) {
      synchronized(rssync) {
        waitPendingRS();

        // Example: rssilence 50 and the last traffic 20 ms ago gives a 30 ms wait.
        long iWait = rssilence - (System.currentTimeMillis() - lastRS);

        if (iWait > 0)
          rssync.wait(iWait);

        if (speed != currentRSSpeed)
          setRSSpeed(speed);

        byte[] cmd = new byte[3];
        cmd[0] = 'T';
        // Only the low byte of the length fits, so the 'T' command carries up to 255 bytes
        // correctly.
        cmd[2] = (byte)(buf.length & 0xff);

        sendCommand("sendRS", cmd, buf, cmdTimeout, rssync);
        if (logRSSend)
          Log("RS(" + speed + ") -> " + Logger.DumpBuf(buf));

        pendingRS++;
        if (event != null)
          event.commandSent();
        lastRS = System.currentTimeMillis();
      }
    }
  }

  protected void digitalProcess(int inputs) throws Throwable {
  }

  private void setRSSpeed(int speed) {
    // Divisor is 6250000/speed - 1, e.g. 9600 gives 650 = 0x28A, so 0x8A goes to 0xfaf and 0x02 to
    // 0xf8f; speed 0 throws ArithmeticException.
    int cspeed = 6250000 / speed - 1;

    writePC(0xfaf, (byte)(cspeed & 0xff));
    writePC(0xf8f, (byte)((cspeed >> 8) & 0xff));

    currentRSSpeed = speed;
    if (logRSSend)
      Log("Set RS speed: " + speed);
  }

  /**
   * Returns true when the packet was handled here and false for an unknown first byte, so the
   * caller can handle it.
   */
  public boolean receive(byte[] packet, int len) throws Throwable {
    if (packet[0] == '!') {
      // RS Line

      if (len < 2)
        return true;

      int rslen = packet[1] & 0xff;
      // Drops a packet whose length byte points past the received data or the array, e.g. len 5
      // with length byte 10.
      if (rslen > len - 2 || rslen > packet.length - 2)
        return true;

      byte[] rsdata = new byte[rslen];
      System.arraycopy(packet, 2, rsdata, 0, rsdata.length);

      processRSData(rsdata);
    }

    // RS Line reset
    else if (packet[0] == '#') {
    }

    else if (packet[0] == 't') {
      // The second byte is passed on as a signed byte widened to int.
      digitalProcess(packet[1]);
    }

    else {
      return false;
    }

    return true;
  }

  /**
   * Offers the data to receivers in registration order; the first that accepts it ends the search,
   * marks the device answered and releases a waiting sender through cancelRS. Data nobody accepts
   * leaves pendingRS set until waitPendingRS times out.
   */
  public void processRSData(byte[] rsdata) {
    if (logRSRecv)
      Log("RS(" + currentRSSpeed + ") <- " + Logger.DumpBuf(rsdata));

    // Counting received data as traffic makes the next send keep the quiet gap after the answer
    // too.
    lastRS = System.currentTimeMillis();

    synchronized(rsreceivers) {
      synchronized(rssync) {
        for (int i = 0; i < rsreceivers.size(); i++) {
          RSReceiver r = rsreceivers.get(i);

          if (r.receive(rsdata)) {
            if (r instanceof RSDevice)
              ((RSDevice)r).answered();
            cancelRS();
            return;
          }
        }
      }
    }
  }

  @Override
  public void init(Element el) {
    super.init(el);

    setMAC(el.getAttribute("MAC"));
    setIP(el.getAttribute("IP"));

    rsdevices.load(el);
  }

  @Override
  public Element saveToXML(Element el, boolean full) {
    Element element = super.saveToXML(el, full);

    element.setAttribute("MAC", getMAC());
    element.setAttribute("IP", getIP());

    rsdevices.saveToXML(element);
	  return element;
  }

  public void SetOutputTimeout(int iOutput, int iSeconds) {
    Log("SetOutputTimeout is unimplemented.");
  }

  @Override
  public BaseObject getPathItem(String sz) {
    // Both "r" and "devices" resolve to the child device list.
    return sz.equals("r") ? rsdevices :
           sz.equals("devices") ? rsdevices :
           super.getPathItem(sz);
  }

  @Override
  public void customCommand(Context ctx) {
    try {
      // Reads the command and parameter arrays from the request, sends them, and returns OK
      // followed by every byte of the reply.
      ByteArrayInputStream response = sendCommand("Custom", ctx.readBytes(), ctx.readBytes(), cmdTimeout);
      ctx.writeByte(Network.CR_OK);
      byte[] buf = new byte[response.available()];
      response.read(buf);
      ctx.writeBytes(buf);
    }
    catch (Throwable t) {
      throw new RuntimeException(t);
    }
  }


  /**
   * Sends a read request to UDP port 773 and waits up to 2 s for one reply. Without a shared
   * socket the request carries the fixed header and the MAC bytes first. A reply must be exactly
   * 519 bytes: a 7-byte header and the 512-byte block passed to DeviceConfig.load.
   */
  public DeviceConfig readConfig(InetAddress addr) throws Throwable {
    DatagramSocket socket = new DatagramSocket();
    if (sock != null)
      socket = sock;
    socket.setSoTimeout(2000);
    socket.setBroadcast(true);

    byte[] data;
    if (sock == null)
      data = new byte[] {'G', 'D', ' ', 'E', 'm', 'e', 'r', 'g', 'e', 'n', 'c', 'y', mac[0], mac[1], mac[2], mac[3], mac[4], mac[5], 'm', '1', 'r', 0, 0, 0};
    else
      data = new byte[] {'m', '1', 'r', 0, 0, 0};
    DatagramPacket send = new DatagramPacket(data, data.length, addr, 773);
    socket.send(send);

    byte[] buf = new byte[1024];
    DatagramPacket recv = new DatagramPacket(buf, buf.length);
    try {
      socket.receive(recv);

      if (recv.getLength() != 7 + 512)
        throw new Throwable("Received bad data");

      byte[] oldcfg = new byte[512];
      System.arraycopy(buf, 6 + 1, oldcfg, 0, 512);

      DeviceConfig c = new DeviceConfig();
      c.load(oldcfg);

      return c;
    }
    catch (InterruptedIOException t) {
      throw new Throwable("No response from device");
    }
  }

  /**
   * Reads the current 512-byte block as readConfig does, checks that it begins with "CONFIG", lets
   * cfg.store change it in place, and sends it back after an 'm', '2', 'w' header. One more reply
   * must arrive within 2 s; its content is not checked. A timeout in either step gives "No
   * response from device".
   */
  public void saveConfig(InetAddress addr, DeviceConfig cfg) throws Throwable {
    DatagramSocket socket = new DatagramSocket();
    if (sock != null)
      socket = sock;
    socket.setSoTimeout(2000);
    socket.setBroadcast(true);

    byte[] data;
    if (sock == null)
      data = new byte[] {'G', 'D', ' ', 'E', 'm', 'e', 'r', 'g', 'e', 'n', 'c', 'y', mac[0], mac[1], mac[2], mac[3], mac[4], mac[5], 'm', '1', 'r', 0, 0, 0};
    else
      data = new byte[] {'m', '1', 'r', 0, 0, 0};
    DatagramPacket send = new DatagramPacket(data, data.length, addr, 773);
    socket.send(send);

    byte[] buf = new byte[1024];
    DatagramPacket recv = new DatagramPacket(buf, buf.length);
    try {
      socket.receive(recv);

      if (recv.getLength() != 7 + 512)
        throw new Throwable("Received bad data");

      if (!(new String(buf, 7, 6)).equals("CONFIG"))
        throw new Throwable("Bad configuration data");

      byte[] data1;
      if (sock == null)
        data1 = new byte[] {'G', 'D', ' ', 'E', 'm', 'e', 'r', 'g', 'e', 'n', 'c', 'y', mac[0], mac[1], mac[2], mac[3], mac[4], mac[5], 'm', '2', 'w', 0, 0, 0};
      else
        data1 = new byte[] {'m', '2', 'w', 0, 0, 0};

      int len = data1.length;
      byte[] bufw = new byte[len + 512];
      System.arraycopy(data1, 0, bufw, 0, len);

      byte[] newcfg = new byte[512];
      System.arraycopy(buf, 7, newcfg, 0, 512);

      cfg.store(newcfg);

      System.arraycopy(newcfg, 0, bufw, len, 512);

      DatagramPacket send1 = new DatagramPacket(bufw, bufw.length, addr, 773);
      socket.send(send1);

      socket.receive(recv);
    }
    catch (InterruptedIOException t) {
      throw new Throwable("No response from device");
    }
  }

  /**
   * Sends "V1" to the address and waits up to 2 s for the reply, then pauses 300 ms. The version
   * text is read from byte 2 up to a NUL and picks the controller subclass; any failure, including
   * a parse error, is rethrown with the text attached.
   */
  public static Controller fromAddr(Configuration cfg, DatagramSocket sockParam, InetAddress addr, int iPort) throws Throwable {
    DatagramSocket sock = new DatagramSocket();
    if (sockParam != null)
      sock = sockParam;

    byte[] buf = "V1".getBytes();
    DatagramPacket pktsend = new DatagramPacket(buf, buf.length, addr, iPort);
    sock.send(pktsend);

    byte[] recv = new byte[2048];
    DatagramPacket pkt = new DatagramPacket(recv, recv.length);
    sock.setSoTimeout(2000);
    sock.receive(pkt);

    Thread.sleep(300);

    String sz = "";
    for (int i = 2; i < pkt.getLength(); i++) {
      int ch = recv[i];
      if (ch == 0)
        break;
      else
        sz += (char)ch;
    }

    Controller controller = null;

    try {
      if (sz.startsWith("V")) {
        int iVersion = Integer.parseInt(sz.substring(1, sz.indexOf('.'))) * 100 + Integer.parseInt(sz.substring(sz.indexOf('.') + 1, sz.indexOf(' ')));

        // Order matters: "V14_2" and "V14b" are tested before "V14", which is part of both.
        if (sz.contains("GD11HPC2I")) {
          controller = Controller.create(GD11HPC2I.class, cfg.ctx, cfg.ctrls);
        }
        else if (sz.contains("GD09ACEM")) {
          controller = Controller.create(GD09ACEM.class, cfg.ctx, cfg.ctrls);
        }
        else if (sz.contains("V14_2")) {
          controller = Controller.create(GD14REC_V3.class, cfg.ctx, cfg.ctrls);
        }
        else if (sz.contains("V14b")) {
          controller = Controller.create(GD14REC_V2.class, cfg.ctx, cfg.ctrls);
        }
        else if (sz.contains("V14")) {
          controller = Controller.create(GD14REC.class, cfg.ctx, cfg.ctrls);
        }
        else if (sz.contains("GD08AC")) {
          controller = Controller.create(GD08AC.class, cfg.ctx, cfg.ctrls);
        }
        else
          throw new Throwable("Unsupported controller version: " + sz);
      }

      else if (sz.startsWith("SCPlug ")) {
        controller = Controller.create(SCPlug.class, cfg.ctx, cfg.ctrls);
      }

      else if (sz.startsWith("GD09RMWiFi")) {
        controller = Controller.create(GD09RMWiFi.class, cfg.ctx, cfg.ctrls);
      }

      else if (sz.startsWith("GD14TERWiFi")) {
        controller = Controller.create(GD14TERWiFi.class, cfg.ctx, cfg.ctrls);
      }

      else
        throw new Throwable("Bad controller version: [" + sz + "]");
    }
    catch (Throwable t) {
      throw new Throwable("Version: [" + sz + "]", t);
    }

    // The given socket is stored as it is, so a null stays null and the new controller later opens
    // its own UDP sockets.
    controller.setSocket(sockParam);
    controller.setVersion(sz);
    controller.addrto = addr;
    controller.iPort = iPort;

    return controller;
  }

  public void setSocket(DatagramSocket sockParam) {
    sock = sockParam;
  }

  public String getTime() {
    return getTime(state.clock);
  }

  /**
   * Adds the seconds to a fixed epoch made by the deprecated Date constructor in local time and
   * formats it as yyyy-MM-dd HH:mm:ss.
   */
  public static String getTime(int clock) {
    Date epoch = new Date(108, 0, 1, 0, 0, 0);
    Date date = new Date((long)clock * 1000 + epoch.getTime());
    return String.format("%04d-%02d-%02d %02d:%02d:%02d", date.getYear() + 1900, date.getMonth() + 1, date.getDate(), date.getHours(), date.getMinutes(), date.getSeconds());
  }

  @Override
  public String getTypeString() {
    return "Controller";
  }

  /**
   * Keeps the ac_controllers table in step with the child device list; these hooks are attached in
   * init only on a server and do nothing unless the database is enabled.
   */
  private IListEvents rsDeviceEvents = new IListEvents() {
    @Override
    public void onAdd(BaseObject source) {
      try {
        ServerConfiguration cfg = (ServerConfiguration)ctx.cfg;
        RSDevice rsDevice = (RSDevice)source;

        if (cfg.bUseDB) {
          // Inserts the child with zones 0, auto-update 0 and this controller's id as parent, then
          // reads an id back into the device; no row from that query throws "Failed to add
          // controller".
          cfg.db.addHigh(
              "INSERT INTO ac_controllers (name, mac, `key`, locktype, monitor, zone1id, zone2id, acautoupdate, parentid) SELECT " +
               DB.SQLString(rsDevice.szName, true) + ", " +
               DB.SQLString(rsDevice.getMAC(), true) + ", " +
               DB.SQLString(rsDevice.getAuthKey(), true) + ", " +
               rsDevice.iLockType + ", " +
               (rsDevice.isMonitor() ? "1" : "0") + ", " +
               "0, " + "0, " +
               "0 AS acautoupdate, " +
               iID + " AS parentid", true);


          ResultSet qry = cfg.db.addHigh("SELECT id FROM ac_controllers WHERE id IS NULL", true).result;
          if (qry.next())
            rsDevice.iID = qry.getInt("id");
          else
            throw new Throwable("Failed to add controller");
        }
      }
      catch (Throwable t) {
        throw new RuntimeException(t);
      }
    }

    @Override
    public void onUpdate(BaseObject source) {
      try {
        ServerConfiguration cfg = (ServerConfiguration)ctx.cfg;
        RSDevice rsDevice = (RSDevice)source;

        if (cfg.bUseDB) {
          cfg.db.addLow(
              "UPDATE ac_controllers SET " +
              "name = " + DB.SQLString(rsDevice.szName, true) + ", " +
              "mac = " + DB.SQLString(rsDevice.getMAC(), true) + ", " +
              "`key` = " + DB.SQLString(rsDevice.getAuthKey(), true) + ", " +
              "locktype = " + rsDevice.iLockType + ", " +
              "monitor = " + (rsDevice.isMonitor() ? "1" : "0") + " " +

              "WHERE id = " + rsDevice.getID(), false);
        }
      }
      catch (Throwable t) {
        throw new RuntimeException(t);
      }
    }

    @Override
    public void onRemove(BaseObject source) {
      try {
        ServerConfiguration cfg = (ServerConfiguration)ctx.cfg;
        Device controller = (Device)source;
        // Monitoring is stopped before the row is deleted.
        controller.setMonitor(false);

        if (cfg.bUseDB)
          cfg.db.addLow("DELETE FROM ac_controllers WHERE id = " + source.getID(), true);
      }
      catch (Throwable t) {
        throw new RuntimeException(t);
      }
    }
  };

  /**
   * Each card sector holds 51 entries of 10 uppercase hex characters (510 bytes). Reading stops at
   * the first entry with any other character, such as the zero terminator that saveCards writes;
   * if all 51 pass, the next sector is read. Example: "00004A3F1C" gives 0x4A3F1C. Duplicates are
   * dropped by a linear search.
   */
  @Override
  public long[] readCards() throws Throwable {
    ArrayList<Long> result = new ArrayList<Long>();

    findSector();

    int iSector = iCardSector;
    while (true) {
      byte[] b = readSector(iSector);

      String szCard = "";
      int j;
      for (j = 0; j < 51; j++) {
        boolean ok = true;
        for (int i = j*10; i < j*10 + 10; i++) {
          if (!((b[i] >= '0' && b[i] <= '9') || (b[i] >= 'A' && b[i] <= 'F'))) {
            ok = false;
            break;
          }
        }

        if (!ok) {
          break;
        }

        szCard = new String(b, j*10, 10);
        long card = Long.parseLong(szCard, 16);

        if (result.indexOf(card) == -1)
          result.add(card);
      }

      if (j < 51)
        break;

      iSector++;
    }

    long[] cards = new long[result.size()];
    for (int i = 0; i < cards.length; i++)
      cards[i] = result.get(i);

    return cards;
  }

  @Override
  public void clearCards() throws Throwable {
    findSector();

    byte[] b = new byte[512];
    // A zero first entry ends readCards at once, so one write empties the list.
    writeSector(iCardSector, b);
  }

  /**
   * Writes the first n cards as %010X text, 51 per sector, writing each full sector as it fills.
   * The buffer is reused without clearing, so a terminator of ten zero bytes is put at slot n % 51
   * and that sector is written. Example: n = 51 writes one full sector and then a second sector
   * whose first slot is the terminator.
   */
  @Override
  public void saveCards(long[] cards, int n) throws Throwable {
    findSector();

    byte[] b = new byte[512];
    int iSector = iCardSector;
    int i;
    for (i = 0; i < n; i++) {
      byte[] card = String.format("%010X", cards[i]).getBytes();
      System.arraycopy(card, 0, b, (i % 51) * 10, 10);

      if ((i + 1) % 51 == 0) {
        int c = iSector;
        iSector++;

        writeSector(c, b);
      }
    }

    // terminating empty entry
    byte[] card = new byte[10];
    System.arraycopy(card, 0, b, (i % 51) * 10, 10);

    int c = iSector;
    iSector++;

    writeSector(c, b);
  }



  private int pendingRS = 0;

  /**
   * Waits up to 1 s for cancelRS to signal an answer, then clears the count anyway, so a device
   * that never answers delays the next send by about one second.
   */
  public void waitPendingRS() throws Throwable {
    synchronized(rssync) {
      if (pendingRS > 0) {
        rssync.wait(1000);
      }

      if (pendingRS > 0) {
        pendingRS = 0;
      }
    }
  }

  @Override
  public void cancelRS() {
    // The notify wakes a sender blocked in waitPendingRS; with nothing pending it does nothing.
    synchronized(rssync) {

      if (pendingRS > 0) {
        pendingRS = 0;
        rssync.notify();
      }
    }
  }

}
