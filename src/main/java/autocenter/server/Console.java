/*
 * Redirects System.out through an in-memory pipe to a background thread that copies each line into
 * a per-day log file under Logs. The static field builds that thread when the class initializes,
 * so calling the empty init is enough to start redirection. Standard input is set to null.
 */
package autocenter.server;

import autocenter.base.InputOutputStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Date;

public class Console {

	private static final ConsoleThread t = new ConsoleThread();
	
	public static void init() {}
	
	private static final class ConsoleThread implements Runnable {

		private final Thread t;

		private final InputOutputStream io = new InputOutputStream();

		private PrintStream out = null;
		private Date lastDate = null;
		private long lastError = 0;

		// original output stream, captured before redirection
		private final PrintStream systemOut = System.out;

		private final BufferedReader rstdoutIn;

		private ConsoleThread() {
			System.setIn(null);
			System.setOut(new PrintStream(io.out));

			rstdoutIn = new BufferedReader(new InputStreamReader(io.in));

			t = new Thread(this, "Console");

			t.start();
		}

		@Override
		public void run() {
			try {
				while (true) {
					String sz = rstdoutIn.readLine();

					getOut().println(sz);
				}
			} catch (Throwable t) {
				// Once the reader loop has ended, the failure is printed both to the log and to
				// the original stdout.
				t.printStackTrace(getOut());
				t.printStackTrace(systemOut);
			}
		}

		/**
		 * Opens a new append-mode file named asc-YYYY-MM-DD.log whenever the calendar day changes,
		 * so the first line after midnight starts a new file. After a failure it returns the
		 * original stdout for 10 seconds before trying again.
		 */
		private PrintStream getOut() {
			Date d = new Date();

			if (lastError > 0) {
				if (d.getTime() - lastError < 10000) return systemOut;
				else lastError = 0;
			}

			try {
				File logs = new File("Logs");

				if (!logs.exists()) logs.mkdirs();

				if (lastDate == null || d.getDate() != lastDate.getDate() || d.getMonth() != lastDate.getMonth() || d.getYear() != lastDate.getYear()) {
					out = new PrintStream(new FileOutputStream(String.format("Logs" + File.separator + "asc-%04d-%02d-%02d.log", d.getYear() + 1900, d.getMonth() + 1, d.getDate()), true));
					lastDate = d;
				}

				return out;
			} catch (Throwable t) {
				lastError = d.getTime();

				t.printStackTrace(systemOut);
				return systemOut;
			}
		}
	};

}
