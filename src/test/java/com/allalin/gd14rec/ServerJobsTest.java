/*
 * Drives the app's activity under Robolectric against an in-process server built from CONFIG, and
 * checks connecting, live controls, client scripts and shortcut intents. Each test starts the
 * activity through start, which keeps every controller in runs so that down can back out of it and
 * destroy it. connect adds the "Home" server and opens its controllers page. All waiting goes
 * through until, which polls a condition while idling the main looper so that work posted from
 * other threads reaches the UI, and which records the message of any showing progress dialog. next
 * detects a page change by comparing the content view's identity before and after.
 */
package com.allalin.gd14rec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import autocenter.Version;
import autocenter.devices.Controller;
import autocenter.devices.Device;
import autocenter.inout.InputOutput;
import autocenter.server.ServerFixture;

import com.allalin.gd14rec.scripting.ScriptView;

/**
 * A8-A11: the app connected to a server of this project (in-process, TCP 2020) with a GD14REC
 * controller driving a virtual board on UDP 29701 and an AC208 behind it on RS-485.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
	/**
	 * The server set-up: HTTP on port 29780 with the single user bob, and a GD14REC with an AC208
	 * on its RS bus. A virtual board sits on the same UDP address the GD14REC points to, and a
	 * dummy device has IN1 and RL1. Properties give controller 2 the themes "lights" and "none",
	 * and bound the object c.1.r.1.o.7 to 16..30, which a9's temperature form shows as 29 after
	 * max then minus, and 17 after min then plus.
	 */
	static final String CONFIG = "<config><http><option name='port' value='29780'/></http>"
			+ "<users><user id='1' szName='Bob' szUsername='bob' szHash='07FC4CBA985F31D14C9D01B8A5CA53ED'/></users><controllers>"
			+ "<gd14rec id='1' name='Boiler' monitor='true' IP='127.0.0.1:29701'><rsdevices><ac208 id='1' name='Air' monitor='true'"
			+ " MAC='01-02' key='00000000000000000000000000000000'/></rsdevices></gd14rec>"
			+ "<vgd14rec id='2' name='Board' monitor='true' IP='127.0.0.1:29701'/><dummy id='3' name='D' monitor='true'>"
			+ "<inputs><onoffinput id='1' name='IN1'/></inputs><outputs><onoffoutput id='1' name='RL1'/></outputs></dummy></controllers><properties>"
			+ "<object id='c.2'><property name='themes' value='lights;none'/></object>"
			+ "<object id='c.1.r.1.o.7'><property name='min' value='16'/><property name='max' value='30'/></object></properties></config>";
	/** The client script "lights" (test data, written against ScriptView's drawing functions). */
	static final String LIGHTS = "function displayed() { setDesignDimension(320, 480); setFill(true); setColor(0, 0, 255);"
			+ " drawRect('0', '0', '320', '100'); shown = (dev == null ? 'no device' : dev.Name) + ' on ' + cfg.srv.getName();"
			+ " setOnClick(function(x, y) { shown = 'tapped ' + x + ',' + y; }); }";
	ServerFixture srv;
	/**
	 * Every activity controller started in a test, in start order, so down can back out of each
	 * one and destroy it.
	 */
	final List<ActivityController<TfrmGD14REC>> runs = new ArrayList<>();
	TfrmGD14REC app;
	/**
	 * Messages of progress dialogs seen showing while until polled; a8 checks the version and
	 * controller-loading steps in it.
	 */
	final List<String> progress = new ArrayList<>();

	/**
	 * A fresh server for each test, with lights.zip written under its ClientScripts directory so
	 * that the server can list and serve the script.
	 */
	@Before public void up() throws Throwable {
		srv = new ServerFixture(CONFIG);
		ServerFixture.zip(new File(srv.dir, "ClientScripts/lights.zip"), LIGHTS);
	}

	/** Leaves the app with Back (its form stacks are static), then stops the server and the board. */
	@After public void down() throws Throwable {
		for (ActivityController<TfrmGD14REC> r : runs) {
			// At most six Back presses per activity, stopping as soon as it is finishing.
			for (int i = 0; i < 6 && !r.get().isFinishing(); i++) r.get().onBackPressed();
			r.pause().stop().destroy();
		}
		srv.stop();
		// Monitoring is switched off on every configured device once the server has stopped.
		for (Device d : srv.cfg.ctrls.getList()) d.setMonitor(false);
	}

	/**
	 * setup takes the activity through create, start and resume. The controller is kept for down,
	 * and the activity becomes the one the helpers act on. A null intent starts it as from the
	 * launcher; a11 passes shortcut intents here.
	 */
	TfrmGD14REC start(Intent i) {
		ActivityController<TfrmGD14REC> r = Robolectric.buildActivity(TfrmGD14REC.class, i).setup();
		runs.add(r);
		return app = r.get();
	}

	void until(Callable<Boolean> c) throws Exception {
		// Polls every 20 ms for up to 20 s, failing with "timed out". A condition that is already
		// true returns at once, without idling the looper or recording progress.
		for (long end = System.currentTimeMillis() + 20000; !c.call(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Idling runs the UI work that background threads have posted since the last round, so
			// the condition can become true.
			shadowOf(Looper.getMainLooper()).idle();
			Dialog d = ShadowDialog.getLatestDialog();
			if (d instanceof ProgressDialog && d.isShowing()) progress.add(String.valueOf(shadowOf((ProgressDialog) d).getMessage()));
		}
	}

	View content() {
		// The view Robolectric recorded as the activity's content; it becomes a different object
		// when the app sets a new page.
		return shadowOf(app).getContentView();
	}

	/** The page that follows the one shown now. */
	<T extends View> T next() throws Exception {
		// Captured before waiting, because the wait ends on a change of identity, not of contents.
		// The unchecked cast lets callers take a ListView or any other view type.
		View v = content();
		until(() -> content() != v);
		return (T) content();
	}

	static String rows(ListView lv) {
		String s = "";
		// Each row is rendered to a TextView and its text is followed by "|", so rows "A" and "B"
		// give "A|B|", and an empty list gives "".
		for (int i = 0; i < lv.getAdapter().getCount(); i++) s += ((TextView) lv.getAdapter().getView(i, null, lv)).getText() + "|";
		return s;
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void ok() {
		// Clicks the positive button of the latest alert, then idles the looper so that the work
		// the click posts runs before the test goes on.
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void pick(String item) {
		// Clicks the item whose text equals item exactly.
		shadowOf(dialog()).clickOnItem(Arrays.asList(shadowOf(dialog()).getItems()).indexOf(item));
	}

	static void longClick(ListView lv, int row) {
		// Calls the listener directly with a null view and id 0, so the app's handler must work
		// from the position alone.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, row, 0);
	}

	String error() throws Exception {
		// Waits for a showing alert titled "Error", returns its message and dismisses it with OK.
		until(() -> dialog() != null && dialog().isShowing() && "Error".equals(shadowOf(dialog()).getTitle().toString()));
		String s = shadowOf(dialog()).getMessage().toString();
		ok();
		return s;
	}

	void addServer(String name, String password) {
		// The four texts fill name, loopback address, user and password by field id. Servers are
		// appended to the main list, so a8's "Bad" becomes row 1 after "Home".
		app.menuOption("Server add");
		String[] v = {name, "127.0.0.1", "bob", password};
		int[] ids = {R.id.edtName, R.id.edtAddress, R.id.edtUser, R.id.edtPassword};
		for (int i = 0; i < 4; i++) ((EditText) dialog().findViewById(ids[i])).setText(v[i]);
		ok();
	}

	/** Adds the server "Home" (bob/secret) and opens it: the controllers page. */
	ListView connect() throws Exception {
		start(null);
		addServer("Home", "secret");
		((ListView) content()).performItemClick(null, 0, 0);
		// Waits for the page that replaces the server list.
		return next();
	}

	/** A script's page once its displayed() has set "shown"; returns that text. */
	String shown(Callable<String> expected) throws Exception {
		// expected is a Callable, so it is evaluated on every poll. The page must be a ScriptView
		// whose scope exists before "shown" is read from it.
		until(() -> content() instanceof ScriptView && ((ScriptView) content()).scope != null
				&& String.valueOf(((ScriptView) content()).scope.get("shown", ((ScriptView) content()).scope)).equals(expected.call()));
		return expected.call();
	}

	static InputOutput out(Device d, String name) {
		return d.outputs.get(name);
	}

	/** A8: version and login progress, the controllers; a theme (fetched by name, or the app's own that fails), the controls, RS devices; refused login, no server. */
	@Test public void a8Connect() throws Throwable {
		new File(RuntimeEnvironment.getApplication().getFilesDir(), "ClientScripts/local").mkdirs(); // the app's own list: ids differ
		ListView ctrls = connect();
		// The progress list is the failure message, so a miss shows which steps were seen.
		assertTrue(progress.toString(), progress.containsAll(Arrays.asList("Version: " + Version.code, "Loading controllers")));
		assertEquals("Home controllers", app.getTitle().toString());
		// Each row shows the name, the id in brackets and the type; the virtual board lists as
		// Controller and the dummy as Device.
		assertEquals("Boiler [1]\nType: GD14REC|Board [2]\nType: Controller|D [3]\nType: Device|", rows(ctrls));
		ctrls.performItemClick(null, 1, 0);
		// Tapping the board runs its first theme, lights, fetched from the server; the text comes
		// from dev.Name and the server name in LIGHTS.
		shown(() -> "Board on Home");
		app.onBackPressed();
		longClick(ctrls, 1);
		pick("Theme: none");
		// The server has no "none" script and neither has the app yet, so choosing that theme
		// fails and the controllers list stays the page.
		assertEquals("No client script none on the server", error());
		assertEquals(ctrls, content());
		File none = new File(app.getFilesDir(), "ClientScripts/none/none.js"); // the app's own: keeps the title, a tap fails
		none.getParentFile().mkdirs();
		Files.writeString(none.toPath(), "setHasTitle(true); function displayed() { shown = 'none'; setOnClick(function(x, y) { throw 'boom'; }); }");
		longClick(ctrls, 1);
		pick("Theme: none");
		shown(() -> "none");
		assertTrue(app.getActionBar().isShowing());
		// A down and an up at 20,30 make a tap. The script's click handler throws, which surfaces
		// as an error whose message starts with the thrown text, and the app returns to the
		// controllers list with its title restored.
		content().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 30, 0));
		content().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 20, 30, 0));
		assertTrue(error().startsWith("boom"));
		assertEquals(ctrls, content());
		assertEquals("Home controllers", app.getTitle().toString());
		ctrls.performItemClick(null, 2, 0);
		// Opening the dummy device lists its input and output by name.
		String dummy = rows(next());
		assertTrue(dummy, dummy.contains("IN1") && dummy.contains("RL1"));
		app.onBackPressed();
		ctrls.performItemClick(null, 0, 0);
		next();
		assertEquals("Boiler Controls", app.getTitle().toString());
		app.onBackPressed();
		longClick(ctrls, 0);
		pick("RS Devices");
		ListView rs = next();
		assertEquals("Boiler RS Devices", app.getTitle().toString());
		assertEquals("Air [1]\nType: AC208|", rows(rs));
		app.onBackPressed();
		// Two Back presses lead from the controllers page back to the server list.
		app.onBackPressed();
		addServer("Bad", "wrong");
		ListView main = (ListView) content();
		main.performItemClick(null, 1, 0);
		// The wrong password for bob is refused by the server.
		assertEquals("Authentication failure", error());
		// With the server stopped, opening Home reports the connect exception's text as the error.
		srv.stop();
		main.performItemClick(null, 0, 0);
		assertEquals("java.net.ConnectException: Connection refused", error());
	}

	/** A9: live values; a tap toggles RL1 on the board, sets a discrete, a temperature (form) and any other value. */
	@Test public void a9Controls() throws Exception {
		// The server's own device objects: the test sets board values on them directly and reads
		// back what the app asks for.
		Controller boiler = (Controller) srv.cfg.ctrls.getByID(1);
		Device board = srv.cfg.ctrls.getByID(2), air = boiler.rsdevices.getByID(1);
		ListView ctrls = connect();
		ctrls.performItemClick(null, 0, 0);
		ListView ctl = next();
		// A value set on the board's IN1 has to reach the app's live list of the Boiler's
		// controls.
		board.outputOutput(out(board, "IN1"), 1);
		until(() -> rows(ctl).contains("IN1: 1|"));
		ctl.performItemClick(null, 10, 0); // RL1
		until(() -> out(board, "RL1").dState == 1);
		ctl.performItemClick(null, 13, 0); // Out 0-10: asks for a value
		((EditText) shadowOf(dialog()).getView()).setText("7");
		ok();
		until(() -> out(boiler, "Out 0-10").dSetState == 7);
		app.onBackPressed();
		longClick(ctrls, 0);
		pick("RS Devices");
		((ListView) next()).performItemClick(null, 0, 0);
		ListView acl = next();
		acl.performItemClick(null, 1 + 3, 0); // Mode: a discrete output offers its values
		// Mode offers exactly its two values, in this order; picking Heating sets the state to 1.
		assertEquals("[Cooling, Heating]", Arrays.toString(shadowOf(dialog()).getItems()));
		pick("Heating");
		until(() -> out(air, "Mode").dSetState == 1);
		acl.performItemClick(null, 1 + 6, 0); // T setting: the temperature form
		AlertDialog f = dialog();
		f.findViewById(R.id.btnMax).performClick();
		f.findViewById(R.id.btnMinus).performClick();
		// Max sets 30 and minus lowers it to 29.
		assertEquals("29", ((TextView) f.findViewById(R.id.lblTemp)).getText().toString());
		f.findViewById(R.id.btnMin).performClick();
		f.findViewById(R.id.btnPlus).performClick();
		ok();
		// Min sets 16 and plus raises it to 17, which OK sends; the form then closes.
		until(() -> out(air, "T setting").dSetState == 17);
		assertTrue(!f.isShowing());
	}

	/** A10: the server's client scripts; Download stores one, "To home screen" sends its shortcut, Run runs it. */
	@Test public void a10ClientScripts() throws Exception {
		connect();
		RoboMenu m = new RoboMenu(app);
		// The menu is prepared by the app itself so that "Client Scripts" is found and selected as
		// a user would.
		app.onPrepareOptionsMenu(m);
		app.onOptionsItemSelected(m.findMenuItem("Client Scripts"));
		ListView sl = next();
		assertEquals("Home client scripts", app.getTitle().toString());
		// The server lists only the one script written in up.
		assertEquals("lights|", rows(sl));
		longClick(sl, 0);
		pick("Download");
		File js = new File(app.getFilesDir(), "ClientScripts/lights/lights.js");
		// The download runs in the background, so the test waits for the file before reading it.
		until(() -> js.isFile());
		// The zip's script is stored unchanged as ClientScripts/lights/lights.js.
		assertEquals(LIGHTS, Files.readString(js.toPath()));
		longClick(sl, 0);
		pick("To home screen");
		// The shortcut install is the most recent broadcast; its shortcut intent carries the
		// script name under "script".
		List<Intent> sent = shadowOf(app.getApplication()).getBroadcastIntents();
		Intent add = sent.get(sent.size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", add.getAction());
		assertEquals("lights", ((Intent) add.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getStringExtra("script"));
		sl.performItemClick(null, 0, 0);
		// Run from the list, the script has no device, so dev is null and the text reads "no
		// device on Home".
		shown(() -> "no device on Home");
		View v = content();
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 30, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 20, 30, 0));
		// The click handler receives the tap's coordinates, here 20,30.
		shown(() -> "tapped 20,30");
	}

	/** A11: a shortcut's intent opens its device's page, or its script (each script its own). */
	@Test public void a11Shortcuts() throws Exception {
		connect();
		runs.get(0).pause().resume(); // servers.dat is written on pause
		// A shortcut intent naming the device "c.1" and the server "Home" opens that controller's
		// controls page directly.
		start(new Intent().putExtra("device", "c.1").putExtra("server", "Home"));
		next();
		assertEquals("Boiler Controls", app.getTitle().toString());
		// Two local scripts, each setting "shown" to its own name.
		for (String s : new String[] {"a", "b"}) {
			File f = new File(app.getFilesDir(), "ClientScripts/" + s + "/" + s + ".js");
			f.getParentFile().mkdirs();
			Files.writeString(f.toPath(), "function displayed() { shown = '" + s + "'; }");
		}
		// Each start builds a new activity; b's page has to show "b", not a's text.
		start(new Intent().putExtra("script", "a"));
		shown(() -> "a");
		start(new Intent().putExtra("script", "b"));
		shown(() -> "b");
		File c = new File(app.getFilesDir(), "ClientScripts/c/c.js"); // no displayed(): the progress still ends
		c.getParentFile().mkdirs();
		Files.writeString(c.toPath(), "shown = 'c';");
		start(new Intent().putExtra("script", "c"));
		shown(() -> "c");
		// The latest dialog is the script's progress, which must close even though no displayed()
		// is defined.
		until(() -> !ShadowDialog.getLatestDialog().isShowing());
	}
}
