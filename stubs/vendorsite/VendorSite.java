/*
 * Stand-in for the vendor site https://www.vendor-site.example that the GD14REC app talks to
 * (common/Server, common/Client); the real site can't be had here. An HTTPS server answering
 * from files in the folder it is given:
 *   POST /inc/login.php?android=1[&version=]  "OK" for the app's empty user and password
 *   /?async=getVersion                         the file "version" ("version;permissions")
 *   /?async=getUpdate                          the file "update.apk"
 *   /?async=getScripts                         the names of ClientScripts/*.zip, one a line
 *   /?async=downloadScript&name=N              ClientScripts/N.zip
 * Run from the repository root: java stubs/vendorsite/VendorSite.java FOLDER [PORT [KEYSTORE]]
 * (port 443 on 127.0.0.1 by default; key store stubs/vendorsite/vendor-site.p12, "changeit").
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class VendorSite {
	public static void main(String[] args) throws Exception {
		File dir = new File(args[0]);
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
		String ks = args.length > 2 ? args[2] : "stubs/vendorsite/vendor-site.p12";
		char[] pass = "changeit".toCharArray();
		KeyStore k = KeyStore.getInstance("PKCS12");
		k.load(new FileInputStream(ks), pass);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(k, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer srv = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		srv.setHttpsConfigurator(new HttpsConfigurator(ssl));
		srv.createContext("/", x -> {
			try {
				answer(dir, x);
			} catch (Exception e) {
				e.printStackTrace();
				send(x, 500, e.toString().getBytes());
			}
		});
		srv.start();
		System.out.println("Vendor site stand-in on 127.0.0.1:" + port + " serving " + dir);
	}

	static Map<String, String> params(String s) {
		Map<String, String> m = new HashMap<>();
		if (s != null)
			for (String p : s.split("&")) {
				String[] kv = p.split("=", 2);
				m.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		return m;
	}

	static void answer(File dir, HttpExchange x) throws Exception {
		String path = x.getRequestURI().getPath();
		Map<String, String> q = params(x.getRequestURI().getRawQuery());
		System.out.println(x.getRequestMethod() + " " + x.getRequestURI());
		if (path.equals("/inc/login.php")) {
			Map<String, String> f = params(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			boolean ok = "".equals(f.get("user")) && "".equals(f.get("password"));
			send(x, 200, (ok ? "OK\n" : "ERROR\nBad user or password\n").getBytes());
			return;
		}
		String cmd = path.equals("/") ? q.getOrDefault("async", "") : "";
		File f = null;
		if (cmd.equals("getVersion"))
			f = new File(dir, "version");
		else if (cmd.equals("getUpdate"))
			f = new File(dir, "update.apk");
		else if (cmd.equals("downloadScript") && new File(q.getOrDefault("name", "")).getName().equals(q.get("name")))
			f = new File(dir, "ClientScripts/" + q.get("name") + ".zip");
		else if (cmd.equals("getScripts")) {
			StringBuilder sb = new StringBuilder();
			File[] zs = new File(dir, "ClientScripts").listFiles((d, n) -> n.endsWith(".zip"));
			if (zs != null)
				for (File z : zs)
					sb.append(z.getName(), 0, z.getName().length() - 4).append('\n');
			send(x, 200, sb.toString().getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (f != null && f.isFile())
			send(x, 200, Files.readAllBytes(f.toPath()));
		else
			send(x, 404, ("Not found: " + x.getRequestURI()).getBytes());
	}

	static void send(HttpExchange x, int rc, byte[] b) throws java.io.IOException {
		x.sendResponseHeaders(rc, b.length == 0 ? -1 : b.length);
		x.getResponseBody().write(b);
		x.close();
	}
}
