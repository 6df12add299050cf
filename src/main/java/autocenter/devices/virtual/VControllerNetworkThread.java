/*
 * Serves one virtual controller over UDP. The constructor binds a socket and starts a thread whose
 * loop receives a datagram, lets the controller's receive claim it, and otherwise dispatches on
 * the first byte. Replies echo the first two request bytes, followed by version text, status data,
 * flash sector data, RAM bytes or nothing, and go back to the sender's address. RAM and clock
 * commands write into the controller, so subclass hooks run on this thread. stop closes the
 * socket, which makes the blocked receive throw and end the loop, and then joins the thread.
 */
package autocenter.devices.virtual;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class VControllerNetworkThread implements Runnable {
    private DatagramSocket sock;
    private VController ctrl;
    private Thread thread;

    public VControllerNetworkThread(final VController ctrl, final int iPort)
            throws Throwable {
        this.ctrl = ctrl;

        if (iPort == 0) {
            // Any free port
            sock = new DatagramSocket();
        } else {
            sock = new DatagramSocket(iPort);
        }

        // Logs the port actually bound, which matters when port 0 lets the system choose one.
        ctrl.Log("VNetwork thread at port: " + sock.getLocalPort());

        thread = new Thread(this, "VNetwork " + ctrl.describe());
        thread.start();
    }

    public void stop() {
        // Closing the socket makes the blocked receive throw, which the outer catch in run logs
        // before the thread ends, so join can return.
        sock.close();

        try {
            thread.join();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private String dump(final byte[] b, int len) {
        String r = "";
        int pos = 0;

        // Prints the first len bytes as two-digit hex. %x formats a negative byte unsigned, so -1
        // prints as ff.
        while (Math.min(len,b.length) > 0) {
            r = r + String.format("%02x ", b[pos]);
            len--;
            pos++;
        }

        return r;
    }

    private void Log(final String sz) {
        ctrl.Log("VNetwork: " + sz);
    }

    @Override
    public void run() {
        try {
            // One receive buffer is reused for every packet; pkt.getLength gives the size of the
            // current packet.
            byte[] recv = new byte[2048];
            final DatagramPacket pkt = new DatagramPacket(recv, recv.length);

            while (true) {
                sock.receive(pkt);

                // Every reply echoes the first two bytes, so shorter packets are dropped.
                if (pkt.getLength() < 2){
                    Log("Bad received packet length");
                    continue;
                }

                try {

                    // The controller sees the raw packet first; a true result means it handled the
                    // packet, and no reply is built here.
                    if (ctrl.receive(recv,pkt.getLength()))
                        continue;
                    
                    final byte[] send = new byte[2048];
                    // The reply starts empty, addressed to the sender. setData sets its real
                    // length before each send.
                    final DatagramPacket spkt = new DatagramPacket(send, 0,
                            pkt.getSocketAddress());

                    send[0] = recv[0];
                    send[1] = recv[1];

                    int size = 2;

                    if (recv[0] == 'V') {
                        // The version text is encoded in the platform default charset and placed
                        // after the two echoed bytes.
                        final byte[] buf = ctrl.getVersion().getBytes();

                        System.arraycopy(buf, 0, send, size, buf.length);

                        size += buf.length;

                        spkt.setData(send, 0, size);
                        sock.send(spkt);
                    } else if (recv[0] == 's') {
                        final byte[] buf = ctrl.getStatusData();

                        System.arraycopy(buf, 0, send, size, buf.length);
                        size += buf.length;

                        spkt.setData(send, 0, size);
                        sock.send(spkt);
                    } else if (recv[0] == 'm') {
                        if (recv[2] == 'r') {
                            send[2] = recv[2];
                            send[3] = recv[3];
                            send[4] = recv[4];
                            send[5] = recv[5];
                            send[6] = 0;

                            // Bytes 3 to 5 are the upper three bytes of a 32-bit byte address
                            // whose low byte is zero, and dividing by 512 gives the sector. Bytes
                            // 00 04 00 give 262144, which is sector 512.
                            int iSector = ((recv[3] & 0xFF) << 24)
                                    + ((recv[4] & 0xFF) << 16)
                                    + ((recv[5] & 0xFF) << 8);

                            iSector = iSector / 512;

                            // The reply header is seven bytes: two echoed bytes, 'r', the three
                            // address bytes and a zero at offset 6. Sector data follows it.
                            size += 5;

                            final byte[] buf = ctrl.readSector(iSector);

                            System.arraycopy(buf, 0, send, size, buf.length);

                            // If there is no flash file, buf is empty and only the 7-byte header
                            // is sent.
                            size = 7 + buf.length;

                            spkt.setData(send, 0, size);

                            sock.send(spkt);
                        } else if (recv[2] == 'w') {
                            send[2] = recv[2];
                            send[3] = recv[3];
                            send[4] = recv[4];
                            send[5] = recv[5];
                            send[6] = 0;

                            int iSector = ((recv[3] & 0xFF) << 24)
                                    + ((recv[4] & 0xFF) << 16)
                                    + ((recv[5] & 0xFF) << 8);

                            iSector = iSector / 512;

                            size += 5;

                            final byte[] buf = new byte[512];
                            // The sector data starts at request offset 6 and is always taken as
                            // 512 bytes. The reply is the 7-byte header alone.
                            System.arraycopy(recv, 6, buf, 0, buf.length);
                            ctrl.writeSector(iSector, buf);

                            spkt.setData(send, 0, size);
                            sock.send(spkt);
                        }
                    } else if (recv[0] == 'p') {
                        if (recv[2] == 'r') {
                            // The RAM address is little-endian in bytes 3 and 4, and the byte
                            // count in byte 5 ranges from 0 to 255.
                            int iaddress = (recv[3] & 0xFF)
                                    + ((recv[4] & 0xFF) << 8);
                            int n = recv[5] & 0xFF;

                            send[2] = recv[2];
                            send[3] = recv[3];
                            send[4] = recv[4];
                            send[5] = recv[5];

                            size += 4;

                            final byte[] buf = new byte[n];

                            // Fills buf from the last address down. For address 0x46 and n = 2,
                            // buf[1] gets address 0x47 and buf[0] gets 0x46. With n = 0 the loop
                            // never runs and only the header is sent.
                            iaddress += --n;

                            for (; n >= 0; n--, iaddress--)
                                buf[n] = (byte) ctrl.readPC(iaddress);

                            System.arraycopy(buf, 0, send, size, buf.length);

                            // The reply is the six echoed request bytes followed by the n RAM
                            // bytes.
                            size = 6 + buf.length;

                            spkt.setData(send, 0, size);
                            sock.send(spkt);

                        } else if (recv[2] == 'w') {
                            int iaddress = (recv[3] & 0xFF)
                                    + ((recv[4] & 0xFF) << 8);
                            int n = recv[5] & 0xFF;

                            send[2] = recv[2];
                            send[3] = recv[3];
                            send[4] = recv[4];
                            send[5] = recv[5];

                            size += 4;

                            // Each byte goes through writePC, so onRamChanged fires once per byte
                            // in ascending address order. The reply is the 6-byte header.
                            for (int i = 0; i < n; i++)
                                ctrl.writePC(iaddress + i, recv[i + 6]);

                            spkt.setData(send, 0, size);
                            sock.send(spkt);
                        }
                    } else if (recv[0] == 'c') {
                        // Clock write (Controller.adjustClock): BCD second, minute, hour, day, month, year
                        int[] at = {4, 6, 8, 10, 12, 16};
                        int[] v = new int[6];
                        for (int i = 0; i < 6; i++) {
                            // Reads fields at request offsets 6, 8, 10, 12, 14 and 18 and decodes
                            // each BCD byte, so 0x59 becomes 59.
                            int b = recv[2 + at[i]] & 0xFF;
                            v[i] = b / 16 * 10 + b % 16;
                        }
                        // The deprecated Date constructor counts years from 1900 and months from
                        // 0, hence 100 + year and month - 1. setClock keeps only the offset from
                        // system time, and the reply is the bare two-byte header.
                        ctrl.setClock(new java.util.Date(100 + v[5], v[4] - 1, v[3], v[2], v[1], v[0]));

                        spkt.setData(send, 0, size);
                        sock.send(spkt);
                    } else {
                        // An unknown command gets no reply, only a log line with a hex dump.
                        ctrl.Log("Got " + pkt.getLength()
                                + " bytes of unknown data: "
                                + dump(recv, pkt.getLength()));
                    }

                } catch (Throwable t) {
                    // An error in one packet is logged and the loop goes on to the next.
                    // getMessage may return null, so an empty string is used then.
                    String sz = t.getMessage();

                    if (sz == null)
                        sz = "";

                    ctrl.Log("Error processing packet: " + sz);
                    t.printStackTrace();
                }
            }
        } catch (Throwable t) {
            // Reached when receive itself fails, as after stop closes the socket; the thread then
            // ends.
            Log("Error: " + t);
        }
    }
}
