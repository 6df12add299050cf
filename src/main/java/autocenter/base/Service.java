/*
 * Starts the server process from a base folder. It builds and starts the server configuration, the
 * client listener, an optional NTP client and an HTTP listener, then reads commands from the
 * console. A shutdown hook saves the configuration when the JVM exits. The console can dump lists,
 * start or stop the first script, or end the process.
 */
package autocenter.base;

import autocenter.Version;
import autocenter.http.HTTPListener;
import autocenter.server.ListenerThread;

import com.allalin.ntpclient.NTPClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.w3c.dom.Element;

public class Service {

	public static void Log(String sz) {
		Logger.Log("Service: " + sz);
	}
	
	public static void main(String[] args) throws Throwable {
		// The first argument is the base folder. With no argument, null is passed, which the
		// constructor rejects.
		new Service(args.length > 0 ? new File(args[0]) : null);
	}

	public Service(File baseFolder) {
		if(baseFolder == null) 
			throw new RuntimeException("Expected base path parameter. None given.");
		if(!baseFolder.isDirectory())
			throw new RuntimeException("Base path parameter should be a folder.");
		try {
			Service.Log("Preparing - version " + Version.code);
			final ServerConfiguration cfg = new ServerConfiguration(baseFolder, new Context(Context.TYPE_SERVER, null));

			cfg.start();

			Service.Log("Starting client listener");
			ListenerThread l = new ListenerThread(cfg);

			String host = XMLTools.getOption(cfg.config, new String[] {"ntp"}, "host");
			// NTP runs only when the host is non-empty. The numeric options are parsed as ints; a
			// bad value prints the error and skips NTP while the server keeps running.
			if(host.length() > 0) {
				try {
					NTPClient ntp = new NTPClient(host, 
							Integer.parseInt(XMLTools.getOption(cfg.config, new String[] {"ntp"}, "port")),
							Integer.parseInt(XMLTools.getOption(cfg.config, new String[] {"ntp"}, "minoffset")),
							Integer.parseInt(XMLTools.getOption(cfg.config, new String[] {"ntp"}, "period")),
							Integer.parseInt(XMLTools.getOption(cfg.config, new String[] {"ntp"}, "os")));
							ntp.start();
				}catch(Throwable t) {
					t.printStackTrace();
				}
			}

			try {
				// If the HTTP listener fails to start, the failure is only logged.
				new HTTPListener(cfg);
			}catch(Throwable t) {
				Service.Log("HTTP not available: " + t.getMessage());
			}

			Service.Log("Started");

			// Saves the configuration on JVM exit, including the System.exit from the exit
			// command.
			Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
				public void run() {
					cfg.saveToXML((Element) null);
				}
			}));

			if(System.in != null) {
				BufferedReader console = new BufferedReader(new InputStreamReader(System.in));

				while(true) {
					System.out.print(">");
					String cmd = console.readLine();
					// Closed input ends the console only; the server keeps running.
					if(cmd == null) break;
					cmd = cmd.trim();
					// A blank line yields one empty token, which matches no command.
					String[] szs = cmd.split("\\s+");
					if(szs.length == 0) continue;
					try {
						String szcom = szs[0]; 
						if(szcom.equals("acgroups"))
							cfg.acgroups.dump();
						else if(szcom.equals("aczones"))
							cfg.zones.dump();
						else if(szcom.equals("persons"))
							cfg.persons.dump();
						else if(szcom.equals("stop") || szcom.equals("start")) {
							// accepted but ignored
						}else if(szcom.equals("exit")) {
							l.stop();
							Service.Log("Terminating");
							System.exit(0);
							return;
						}else if(szcom.equals("script")) {
							// Acts only on the first script, and only when at least one script
							// exists.
							if(szs.length > 1) {
								if(szs[1].equals("start")) 
									if(cfg.scripts.items.size() > 0)
										cfg.scripts.items.get(0).startScript();
								if(szs[1].equals("stop")) 
									if(cfg.scripts.items.size() > 0)
										cfg.scripts.items.get(0).stopScript();
							}
						}
					} catch(Throwable t) {
						// A failing command is logged and the console loop continues.
						Service.Log("" + t);
					}
				}
			}
		} catch(Throwable t) {
			t.printStackTrace();
			Service.Log("" + t);
		}
	}

}
