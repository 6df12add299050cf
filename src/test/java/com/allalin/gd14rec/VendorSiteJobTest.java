/*
 * Runs the app under Robolectric against a separate Java process that serves files from a
 * temporary directory, which the app uses as its vendor site for skins, the Tangra skin and
 * updates. startSite launches that process once for the class and waits for its first output line
 * before any test runs; the files that write and zip place in site are what the app then
 * downloads. Each test starts the activity through start, which first backs out of the previous
 * one. until polls a condition while idling the main looper, and page waits until a skin's
 * ScriptView has set "shown".
 */
package com.allalin.gd14rec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Scriptable;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import autocenter.base.Context;
import autocenter.base.ServerConfiguration;
import autocenter.devices.Controller;
import autocenter.devices.virtual.VGD14REC;
import autocenter.scripting.ClientScript;

import com.allalin.gd14rec.common.ProgressThread;
import com.allalin.gd14rec.controls.ScriptItem;
import com.allalin.gd14rec.forms.SkinsForm;
import com.allalin.gd14rec.scripting.ScriptView;

/** A6, A12, A14: the app with the vendor site stand-in (stubs/vendorsite) on 127.0.0.1:443. */
@RunWith(RobolectricTestRunner.class)
public class VendorSiteJobTest {
	/**
	 * Directory the process serves; tests put version, update.apk and ClientScripts zips into it.
	 */
	static File site;
	static Process proc;

	@BeforeClass public static void startSite() throws Exception {
		site = Files.createTempDirectory("vendorsite").toFile();
		new File(site, "ClientScripts").mkdirs();
		// Runs VendorSite.java through the java launcher of the running JVM, passing the directory
		// as argument; stderr is merged into stdout.
		proc = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/vendorsite/VendorSite.java", site.getPath())
				.redirectErrorStream(true).start();
		BufferedReader r = new BufferedReader(new InputStreamReader(proc.getInputStream()));
		// Reading the first line blocks until the process has printed it, so the site is up before
		// any test connects.
		String l = r.readLine();
		assertTrue(l, l != null && l.startsWith("Vendor site stand-in"));
		// The rest of the output is copied to the test's stdout on its own thread, so the process
		// is not blocked by a full pipe.
		new Thread(() -> r.lines().forEach(System.out::println)).start();
	}

	@AfterClass public static void stopSite() {
		proc.destroy();
	}

	TfrmGD14REC app;

	/** The app is single-instance (static forms per task): back out of it so the next start is fresh. */
	@After public void quit() {
		// At most five Back presses, stopping once the activity is finishing; a test that never
		// started the app skips this.
		for (int i = 0; i < 5 && app != null && !app.isFinishing(); i++) app.onBackPressed();
	}

	TfrmGD14REC start() {
		// Backing out first means the new activity does not find forms left from the previous one.
		quit();
		return app = Robolectric.buildActivity(TfrmGD14REC.class).setup().get();
	}

	static void write(String name, byte[] b) throws Exception {
		Files.write(new File(site, name).toPath(), b);
	}

	static void until(Callable<Boolean> c) throws Exception {
		// Polls every 50 ms for up to 30 s, idling the main looper each round so posted UI work
		// runs.
		for (long end = System.currentTimeMillis() + 30000; !c.call(); Thread.sleep(50)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static AlertDialog alert(String title) throws Exception {
		// Waits for a showing alert with exactly this title.
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void zip(String name, byte[] js) throws Exception {
		// Each zip holds the single entry name.js and replaces any earlier zip of that name, which
		// is how skins publishes a second version of Demo.
		ZipOutputStream z = new ZipOutputStream(new FileOutputStream(new File(site, "ClientScripts/" + name + ".zip")));
		z.putNextEntry(new ZipEntry(name + ".js"));
		z.write(js);
		z.close();
	}

	static String message(Dialog d) {
		return shadowOf((AlertDialog) d).getMessage().toString();
	}

	static int ix(ListView lv, String name) {
		// Searches from the last row backwards and returns the last index whose ClientScript has
		// this name, or -1; rows Local then Demo give 1 for Demo.
		int i = lv.getAdapter().getCount() - 1;
		while (i >= 0 && !name.equals(((ClientScript) lv.getAdapter().getItem(i)).getName())) i--;
		return i;
	}

	static ScriptItem row(ListView lv, String name) {
		// Renders a fresh row view; skins uses its child 2 to download or update and its child 1
		// to delete.
		return (ScriptItem) lv.getAdapter().getView(ix(lv, name), null, lv);
	}

	/** The page a skin runs in: its ScriptView once the skin's displayed() has set "shown". */
	ScriptView page() throws Exception {
		// The page is the first child of the activity's content, and counts as ready once the
		// script has stored a CharSequence in "shown".
		until(() -> {
			Object v = ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
			return v instanceof ScriptView && ((ScriptView) v).scope != null
					&& ((ScriptView) v).scope.get("shown", ((ScriptView) v).scope) instanceof CharSequence;
		});
		return (ScriptView) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** A12: local and site skins listed; download, update, delete under ClientScripts/; tap runs one. */
	@Test public void skins() throws Exception {
		zip("Demo", "var v = 1;".getBytes());
		start();
		File local = new File(app.getFilesDir(), "ClientScripts/Local"), demo = new File(app.getFilesDir(), "ClientScripts/Demo/Demo.js");
		local.mkdirs();
		Files.write(new File(local, "Local.js").toPath(), "function displayed() { shown = 'Local ' + (dev == null); }".getBytes());
		app.menuOption("Skins");
		// The skins dialog is found among all shown dialogs; its list is the first child of its
		// content.
		Dialog dlg = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof SkinsForm).findFirst().get();
		ListView lv = (ListView) ((ViewGroup) dlg.findViewById(android.R.id.content)).getChildAt(0);
		until(() -> {   // a site skin is in the list only once the list is told of it
			// Each poll also asserts that the ListView's count matches its adapter's, and the wait
			// ends once no ProgressThread is running.
			assertEquals(lv.getCount(), lv.getAdapter().getCount());
			return ProgressThread.pt == null;
		});
		assertTrue(ix(lv, "Local") >= 0 && ix(lv, "Demo") >= 0);

		// Child 2 downloads the skin; after Demo is republished, the same button replaces the
		// stored file with the new content.
		row(lv, "Demo").getChildAt(2).performClick();
		until(() -> ProgressThread.pt == null);
		assertEquals("var v = 1;", new String(Files.readAllBytes(demo.toPath())));
		zip("Demo", "var v = 2;".getBytes());
		row(lv, "Demo").getChildAt(2).performClick();
		until(() -> ProgressThread.pt == null);
		assertEquals("var v = 2;", new String(Files.readAllBytes(demo.toPath())));
		// Child 1 deletes the skin's whole folder.
		row(lv, "Demo").getChildAt(1).performClick();
		assertTrue(!demo.getParentFile().exists());

		lv.performItemClick(row(lv, "Local"), ix(lv, "Local"), 0);
		// The local skin runs without a device, so dev == null gives "Local true".
		assertEquals("Local true", page().scope.get("shown", page().scope).toString());
	}

	/** A6: tapping a controller fetches the "Tangra" skin from the site and runs it on the virtual board. */
	@Test public void view() throws Exception {
		// Tangra.js comes from the test resources and is published as Tangra.zip.
		zip("Tangra", getClass().getResourceAsStream("Tangra.js").readAllBytes());
		// A virtual GD14REC with its own server configuration listens on port 28011, with T1 at
		// 500 and IN1 at 1 before the app connects.
		ServerConfiguration bc = new ServerConfiguration(Files.createTempDirectory("board").toFile(), new Context(Context.TYPE_SERVER, null));
		VGD14REC board = (VGD14REC) Controller.create(VGD14REC.class, bc.ctx, bc.ctrls);
		board.iPort = 28011;
		board.setMonitor(true);
		board.start();
		board.outputOutput(board.outputs.get("T1"), 500);
		board.outputOutput(board.outputs.get("IN1"), 1);
		try {
			start().menuOption("Manual add");
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) d.findViewById(R.id.edtName)).setText("Board");
			((EditText) d.findViewById(R.id.edtAddress)).setText("127.0.0.1:28011");
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			ListView lv = (ListView) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
			// Tapping the added controller fetches Tangra from the site and runs it against the
			// board.
			lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
			Scriptable scope = page().scope;
			until(() -> scope.get("shown", scope).toString().equals("GD14REC T1=500.0 IN1=1.0 RL1=0"));
			// A change of IN1 on the board has to reach the running script's text.
			board.outputOutput(board.outputs.get("IN1"), 0);
			until(() -> scope.get("shown", scope).toString().equals("GD14REC T1=500.0 IN1=0.0 RL1=0"));
			assertTrue(new File(app.getFilesDir(), "ClientScripts/Tangra/Tangra.js").isFile());
		} finally {
			// Runs in finally, so the board's monitoring is switched off even when an assertion
			// fails.
			board.setMonitor(false);
		}
	}

	/** A14: a newer version offers the update, which goes to the installer; same version: current; no network. */
	@Test public void update() throws Exception {
		// The site announces version 2, and the dialog shows it as 0.02 against the app's 0.01.
		write("version", "2;client".getBytes());
		write("update.apk", "new package".getBytes());
		start().menuOption("Update");
		AlertDialog d = alert("Update");
		assertTrue(message(d), message(d).endsWith("Current version: 0.01\nNew version: 0.02"));
		// The neutral button downloads the package. The app then starts an ACTION_VIEW for a
		// package archive on a file in its files directory, holding exactly the served bytes.
		d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		until(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("application/vnd.android.package-archive", i.getType());
		assertEquals("new package", new String(Files.readAllBytes(new File(i.getData().getPath()).toPath())));
		assertEquals(app.getFilesDir(), new File(i.getData().getPath()).getParentFile());

		RoboMenu menu = new RoboMenu(app);
		// A fresh start still builds the full menu, including "Server add".
		start().showMenu(menu);
		assertTrue(menu.findMenuItem("Server add") != null);

		// Version 1 matches the app's own version, so the app reports it is up to date.
		write("version", "1;client".getBytes());
		app.menuOption("Update");
		assertEquals("The application is up to date (0.01)", message(alert("Update")));

		// With no active network, the update check reports "No data connection".
		shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		app.menuOption("Update");
		assertEquals("No data connection", message(alert("Error")));
	}
}
