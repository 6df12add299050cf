/*
 * Stand-in for the vendor's meter relay at Version.site:2019 (TLS), which cannot be had here.
 * It accepts the TLS connection of a meter account (ClientConfiguration.MeterAccount), takes the
 * 167 login (user, password, version, site), logs in with 153 at a server of this project and then
 * passes the frames both ways unchanged.
 *
 * Run from the checkout:  java stubs/relay/Relay.java [server host:port, default 127.0.0.1:2020]
 * Key store: stubs/relay/relay.p12 (password changeit); the client trusts stubs/relay/relay-trust.p12
 * and finds www.vendor.example through stubs/relay/hosts (see README, S16).
 */
import java.io.*;
import java.net.*;
import java.nio.*;
import java.security.KeyStore;
import javax.net.ssl.*;

public class Relay {
	public static void main(String[] args) throws Exception {
		String[] target = (args.length > 0 ? args[0] : "127.0.0.1:2020").split(":");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("relay.keystore", "stubs/relay/relay.p12"))) {
			ks.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		ServerSocket ss = ssl.getServerSocketFactory().createServerSocket(2019, 50, InetAddress.getLoopbackAddress());
		System.out.println("Relay listening on 2019, server " + target[0] + ":" + target[1]);
		while (true) {
			Socket c = ss.accept();
			new Thread(() -> serve(c, target[0], Integer.parseInt(target[1]))).start();
		}
	}

	static void serve(Socket c, String host, int port) {
		try (Socket client = c; Socket server = new Socket(host, port)) {
			DataInputStream cin = new DataInputStream(client.getInputStream());
			byte[] login = readFrame(cin);
			ByteBuffer b = ByteBuffer.wrap(login, 5, login.length - 5).order(ByteOrder.LITTLE_ENDIAN);
			if ((b.get() & 0xff) != 167)
				throw new IOException("expected login 167");
			String user = str(b), password = str(b), version = str(b), site = str(b);
			System.out.println("Login " + user + " site " + site);
			ByteArrayOutputStream p = new ByteArrayOutputStream();
			p.write(153);
			for (String s : new String[] { user, password, version }) {
				byte[] sb = s.getBytes("cp1251");
				p.write(le(sb.length));
				p.write(sb);
			}
			OutputStream sout = server.getOutputStream();
			sout.write(le(p.size()));
			sout.write(0);
			p.writeTo(sout);
			// the server's reply to 153 is the reply to 167; from here on frames pass unchanged
			client.getOutputStream().write(readFrame(new DataInputStream(server.getInputStream())));
			Thread t = new Thread(() -> pipe(server, client));
			t.start();
			pipe(client, server);
			t.join();
		} catch (Exception e) {
			System.out.println("Connection ended: " + e);
		}
	}

	static void pipe(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
		} catch (IOException e) {
		}
		try {
			from.close();
			to.close();
		} catch (IOException e) {
		}
	}

	static byte[] readFrame(DataInputStream in) throws IOException {
		byte[] head = new byte[5];
		in.readFully(head);
		int len = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt();
		byte[] f = new byte[5 + len];
		System.arraycopy(head, 0, f, 0, 5);
		in.readFully(f, 5, len);
		return f;
	}

	static String str(ByteBuffer b) throws IOException {
		byte[] s = new byte[b.getInt()];
		b.get(s);
		return new String(s, "cp1251");
	}

	static byte[] le(int i) {
		return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(i).array();
	}
}
