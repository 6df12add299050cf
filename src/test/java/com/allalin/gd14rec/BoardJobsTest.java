package com.allalin.gd14rec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import autocenter.base.Context;
import autocenter.base.ServerConfiguration;
import autocenter.devices.Controller;
import autocenter.devices.virtual.VController;
import autocenter.devices.virtual.VGD14REC;
import autocenter.devices.virtual.VGD14REC_V2;
import autocenter.devices.virtual.VGD14REC_V3;

import com.allalin.gd14rec.common.ProgressThread;

/** A2, A4, A5: the app's board jobs against the board stand-in (stubs/board) and the virtual boards. */
@RunWith(RobolectricTestRunner.class)
public class BoardJobsTest {
	/**
	 * start and exit keep at most one activity alive at a time.
	 */
	private ActivityController<TfrmGD14REC> run;
	private final List<Process> boards = new ArrayList<>();

	/** A2: Scan lists the stand-ins that answer "GD Discovery"; one found again is not listed twice. */
	@Test public void a2Scan() throws Exception {
		board("00-04-A3-00-00-01", 29501);
		start().menuOption("Scan");
		until(() -> ProgressThread.pt == null);
		board("00-04-A3-00-00-02", 29502);
		run.get().menuOption("Scan");
		Thread.sleep(1000);   // the new board has answered: the list is told of its row, or does not show it yet
		ListView lv = (ListView) shadowOf(run.get()).getContentView();
		// Mid-scan the list's count must match its adapter, so rows are never added without the
		// list being told.
		assertEquals(lv.getCount(), lv.getAdapter().getCount());
		until(() -> ProgressThread.pt == null);
		// Each MAC is listed once, although the first board answers both scans.
		assertEquals("00-04-A3-00-00-01\nAddress: 127.0.0.1\nMAC: 00-04-A3-00-00-01|"
				+ "00-04-A3-00-00-02\nAddress: 127.0.0.1\nMAC: 00-04-A3-00-00-02|", rows());
	}

	/** A4: Config reads the block by MAC, shows it, and OK writes the changed block back; no answer shows the error. */
	@Test public void a4Config() throws Exception {
		// A 512-byte block that starts with "CONFIG"; the next lines set the fields the dialog
		// shows.
		byte[] block = Arrays.copyOf("CONFIG".getBytes(), 512);
		block[6] = 127; block[9] = 1;                    // IP 127.0.0.1
		block[40] = 0x30;                                // Wi-Fi on, PLC autostart on
		System.arraycopy("Home".getBytes(), 0, block, 41, 4);
		block[79] = 4; block[80] = 7; block[145] = 32;   // SSID length, WPA, key length
		File file = board("00-04-A3-00-00-03", 29503, block);
		start().menuOption("Manual add");
		device("Board", "127.0.0.1", "00-04-A3-00-00-03");
		// Row 0 is the board just added.
		option(0, "Config");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Board config", shadowOf(d).getTitle().toString());
		assertEquals("127.0.0.1", ((EditText) d.findViewById(R.id.edtAddress)).getText().toString());
		assertEquals("Home", ((EditText) d.findViewById(R.id.edtSSID)).getText().toString());
		assertEquals("WPA/WPA2", ((Spinner) d.findViewById(R.id.cbSecurity)).getSelectedItem());
		assertTrue(((CheckBox) d.findViewById(R.id.chkWifi)).isChecked() && ((CheckBox) d.findViewById(R.id.chkPLCAutoStart)).isChecked());
		((EditText) d.findViewById(R.id.edtAddress)).setText("127.0.0.5");
		((EditText) d.findViewById(R.id.edtSSID)).setText("Office");
		((EditText) d.findViewById(R.id.edtPassword)).setText("secret123");
		((CheckBox) d.findViewById(R.id.chkPLCAutoStart)).setChecked(false);
		// OK writes the edited block back; the file is read only after the dialog has closed.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(() -> !d.isShowing());
		byte[] b = Files.readAllBytes(file.toPath());
		assertEquals("[127, 0, 0, 5, 0, 0]", Arrays.toString(Arrays.copyOfRange(b, 6, 12)));
		// 0x10 instead of 0x30: PLC autostart was cleared and Wi-Fi stays on.
		assertEquals(0x10, b[40]);
		// The SSID starts at byte 41, and its length is in byte 79.
		assertEquals("Office", new String(b, 41, b[79]));
		// The key starts at byte 81, its length is in byte 145, and it is compared as hex.
		assertEquals("a29be349f04953a7f71cfab5e1291026fb5a8785731b6a629c6cb9b1a437f89f",   // PBKDF2-SHA1(secret123, Office, 4096)
				new BigInteger(1, Arrays.copyOfRange(b, 81, 81 + b[145])).toString(16));

		block[40] = 0x10; block[80] = 0; block[145] = 0;   // an open network: shown as Open, OK keeps it open
		Files.write(file.toPath(), block);
		option(0, "Config");
		AlertDialog open = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Open", ((Spinner) open.findViewById(R.id.cbSecurity)).getSelectedItem());
		open.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(() -> !open.isShowing());
		// Byte 80 must stay 0 for an open network.
		assertEquals(0, Files.readAllBytes(file.toPath())[80]);

		run.get().menuOption("Manual add");
		device("Gone", "127.0.0.1", "00-04-A3-00-00-09");
		option(1, "Config");
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("No response from device"));
	}

	/** A5: Admin on each virtual board: the password, the form of its version, live values, switching, PLC parameters. */
	@Test public void a5Admin() throws Throwable {
		// admin uses row n because rows from earlier passes are kept, so each pass's board is the
		// nth row.
		Class<?>[] types = { VGD14REC.class, VGD14REC_V2.class, VGD14REC_V3.class };
		for (int n = 0; n < 3; n++) {
			// A new server configuration for each board, in its own temp folder.
			ServerConfiguration bc = new ServerConfiguration(Files.createTempDirectory("board").toFile(), new Context(Context.TYPE_SERVER, null));
			VController board = (VController) Controller.create((Class<? extends Controller>) types[n], bc.ctx, bc.ctrls);
			// Ports 29510, 29511 and 29512.
			board.iPort = 29510 + n;
			board.setMonitor(true);
			board.start();
			byte[] sector = new byte[512];
			sector[9 * 2] = 0x34; sector[9 * 2 + 1] = 0x12;   // Options (word 9) = 4660
			board.writeSector(1, sector);
			board.writeSector(8, Arrays.copyOf(new byte[] { 0, 0, 0, 0, 0, 0x0B, 0x20, 0, 0x0C, 0x1E, 0x07, 0x05, 0x10 }, 512)); // PLC: sleep, loop
			try {
				TfrmGD14REC app = start();
				app.menuOption("Manual add");
				device("Board", "127.0.0.1:" + board.iPort, "");
				admin(n, "wrong");
				// A wrong password leaves the controller list on screen.
				assertTrue(shadowOf(app).getContentView() instanceof ListView);
				admin(n, "ADMIN_PASSWORD_PLACEHOLDER");
				until(() -> text("Status: Online") != null);
				// Raw values set on the board; the form must show them converted, as checked next.
				board.outputOutput(board.outputs.get("T1"), 512);
				board.outputOutput(board.outputs.get("In 0-10 1"), 512);
				board.outputOutput(board.outputs.get("IN2"), 1);
				until(() -> text("T1: 24.9°C") != null && text("RH: 60 %") != null
						&& ((ToggleButton) text("IN2")).isChecked());
				List<View> bars = all(SeekBar.class);
				// The slider listener's enclosing class tells which form is shown: the V3 admin
				// for n = 2, the common one otherwise; V3 has three sliders, the others one.
				assertEquals(n == 2 ? GD14REC_V3Admin.class : GD14RECAdmin.class,
						shadowOf((SeekBar) bars.get(0)).getOnSeekBarChangeListener().getClass().getEnclosingClass());
				assertEquals(n == 2 ? 3 : 1, bars.size());

				text("RL1").performClick();
				Thread.sleep(100);
				text("RL1").performClick(); // on, then off at once: the board keeps it off after its next reading
				// Waits past the board's next reading before checking that the output stays off.
				Thread.sleep(1500);
				until(() -> board.outputs.get("RL1").dState == 0 && !((ToggleButton) text("RL1")).isChecked());
				text("RL2").performClick();
				text("PLC").performClick();
				((SeekBar) bars.get(0)).setProgress(40);
				// setProgress does not call onStopTrackingTouch, so it is called here to send the
				// value 40.
				shadowOf((SeekBar) bars.get(0)).getOnSeekBarChangeListener().onStopTrackingTouch((SeekBar) bars.get(0));
				// The analog output's name differs on V3.
				String out = n == 2 ? "Out 0-10 1" : "Out 0-10";
				until(() -> board.outputs.get("RL2").dState == 1 && board.outputs.get("PLC Run").dState == 1
						&& board.outputs.get(out).dState == 40);

				// Read fills the first text field with Options, set to 4660 in sector 1.
				text("Read").performClick();
				EditText options = (EditText) all(EditText.class).get(0);
				until(() -> "4660".equals(options.getText().toString()));
				options.setText("7");
				text("Write").performClick();
				for (int i = 0; i < 100 && board.readSector(1)[9 * 2] != 7; i++) Thread.sleep(50);   // written off the UI thread
				assertEquals(7, board.readSector(1)[9 * 2]);

				board.setMonitor(false);   // no board: Write and Read return at once; the error is raised off the UI thread
				long t0 = System.currentTimeMillis();
				text("Write").performClick();
				text("Read").performClick();
				// Both clicks together must return in under 400 ms.
				assertTrue(System.currentTimeMillis() - t0 < 400);
				until(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
						&& "Error".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
			} finally {
				exit();
				// Clears PLC Run and stops the board's monitor before the next pass.
				board.outputOutput(board.outputs.get("PLC Run"), 0);
				board.setMonitor(false);
			}
		}
	}

	/**
	 * Leaves any earlier activity first, then builds a new one and fakes its Wi-Fi.
	 */
	private TfrmGD14REC start() {
		exit();
		run = Robolectric.buildActivity(TfrmGD14REC.class).setup();
		wifi();
		return run.get();
	}

	@After public void stop() {
		boards.forEach(Process::destroy);
		exit();
	}

	/** Back out of every form (the app keeps its form stacks in a static map). */
	private void exit() {
		// Presses Back up to five times until the activity finishes, leaving every stacked form,
		// then runs the rest of its lifecycle.
		if (run == null) return;
		for (int i = 0; i < 5 && !run.get().isFinishing(); i++) run.get().onBackPressed();
		run.pause().stop().destroy();
		run = null;
	}

	/** A board stand-in (stubs/board/board.py) answering on UDP 773 with this MAC; its config block in a file. */
	private File board(String mac, int port, byte[]... block) throws Exception {
		File f = File.createTempFile("board", ".cfg");
		f.deleteOnExit();
		if (block.length > 0) Files.write(f.toPath(), block[0]); else f.delete();
		Process p = new ProcessBuilder("python3", "stubs/board/board.py", "GD08AC", "" + port, "--mac", mac, f.getPath())
				.redirectErrorStream(true).start();
		boards.add(p);
		assertTrue(new BufferedReader(new InputStreamReader(p.getInputStream())).readLine().startsWith("GD08AC on udp"));
		return f;
	}

	/** Under Robolectric the device's Wi-Fi is this machine's loopback net 127.0.0.1/8: broadcasts go to 127.255.255.255. */
	private void wifi() {
		DhcpInfo d = new DhcpInfo();
		d.ipAddress = 0x0100007f;
		d.netmask = 0xff;
		shadowOf((WifiManager) run.get().getSystemService(android.content.Context.WIFI_SERVICE)).setDhcpInfo(d);
	}

	private String rows() {
		ListView lv = (ListView) shadowOf(run.get()).getContentView();
		String s = "";
		for (int i = 0; i < lv.getAdapter().getCount(); i++) s += ((TextView) lv.getAdapter().getView(i, null, lv)).getText() + "|";
		return s;
	}

	/** Long-click a controller row and pick an option; wait for what it starts. */
	private void option(int row, String item) throws Exception {
		ListView lv = (ListView) shadowOf(run.get()).getContentView();
		// Calls the long-click listener directly; the latest dialog is then the option menu.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, row, 0);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(d).clickOnItem(Arrays.asList(shadowOf(d).getItems()).indexOf(item));
		// Waits for any job the option started.
		until(() -> ProgressThread.pt == null);
	}

	private void admin(int row, String password) throws Exception {
		option(row, "Admin");
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(password);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(() -> ProgressThread.pt == null);
	}

	private static void device(String name, String address, String mac) {
		// The latest dialog must be the controller form that Manual add opened.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.edtName)).setText(name);
		((EditText) d.findViewById(R.id.edtAddress)).setText(address);
		((EditText) d.findViewById(R.id.edtMACAddress)).setText(mac);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs posted UI work so the new row appears.
		idle();
	}

	/** The views of the shown form, in order. */
	private List<View> all(Class<?> type) {
		List<View> l = new ArrayList<>();
		walk(shadowOf(run.get()).getContentView(), type, l);
		return l;
	}

	/**
	 * Depth-first with a parent before its children, so views come in layout order.
	 */
	private static void walk(View v, Class<?> type, List<View> l) {
		if (type.isInstance(v)) l.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) walk(((ViewGroup) v).getChildAt(i), type, l);
	}

	/**
	 * Buttons extend TextView, so this also finds them by label; returns null if no text starts
	 * with the prefix.
	 */
	private TextView text(String prefix) {
		for (View v : all(TextView.class))
			if (((TextView) v).getText().toString().startsWith(prefix)) return (TextView) v;
		return null;
	}

	private void until(Callable<Boolean> c) throws Exception {
		// Checks every 50 ms for up to 20 s; each failed check runs the main looper so UI work
		// posted from other threads is applied.
		for (long end = System.currentTimeMillis() + 20000; !c.call(); Thread.sleep(50)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
		}
	}

	private static void idle() {
		// Runs the tasks queued on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
