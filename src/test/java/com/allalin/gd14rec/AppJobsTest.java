package com.allalin.gd14rec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app's local jobs, run as a user does them: menus, rows, dialogs and typed input. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
	private ActivityController<TfrmGD14REC> run;

	/** A1: a first start shows the "Initial setup" row with its four buttons, and no "Server add" menu. */
	@Test public void a1FirstStartShowsInitialSetup() {
		TfrmGD14REC app = start();
		ViewGroup row = (ViewGroup) list(app).getChildAt(0);
		assertEquals("Initial setup", ((TextView) row.getChildAt(0)).getText().toString());
		String buttons = "";
		for (int i = 1; i < row.getChildCount(); i++) buttons += ((TextView) row.getChildAt(i)).getText() + ";";
		assertEquals("Scan;Add controller;Add server;Skins;", buttons);
		assertNull(menu(app).findMenuItem("Server add"));
	}

	/** A3: typed MACs are kept, so Edit and Delete hit the controller chosen; the list survives a restart. */
	@Test public void a3ControllerAddEditDelete() {
		TfrmGD14REC app = start();
		((ViewGroup) list(app).getChildAt(0)).getChildAt(2).performClick();
		device("Boiler", "127.0.0.1:7730", "00-11-22-33-44-55");
		select(app, "Manual add");
		device("Pump", "127.0.0.2", "");
		select(app, "Manual add");
		device("Fan", "127.0.0.3", "");
		longClick(app, 0); pick("Edit");
		type(R.id.edtName, "Heater"); ok();
		longClick(app, 2); pick("Delete"); ok();
		String rows = "Heater\nAddress: 127.0.0.1:7730\nMAC: 00-11-22-33-44-55|Pump\nAddress: 127.0.0.2\nMAC: (not specified)|";
		assertEquals(rows, rows(app));
		assertEquals(rows, rows(start()));
	}

	/** A7: with "client" in appperms.dat (as the update job writes it) servers are added, edited, deleted and kept. */
	@Test public void a7ServerAddEditDelete() throws Exception {
		Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "appperms.dat").toPath(), "client".getBytes());
		TfrmGD14REC app = start();
		select(app, "Server add");
		server("Home", "127.0.0.1", "admin");
		select(app, "Server add");
		server("Office", "127.0.0.2", "guest");
		longClick(app, 0); pick("Edit");
		type(R.id.edtName, "House"); ok();
		longClick(app, 1); pick("Delete"); ok();
		assertEquals("House\nadmin@127.0.0.1|", rows(app));
		assertEquals("House\nadmin@127.0.0.1|", rows(start()));
	}

	/** A13: after Lock the password is asked on resume; a wrong one sends the task back; Unlock drops it. */
	@Test public void a13LockUnlock() {
		select(start(), "Lock");
		query("secret");
		TfrmGD14REC app = start();
		assertEquals("Password", shadowOf(dialog()).getMessage().toString());
		query("wrong");
		assertTrue(shadowOf(app).isTaskMovedToBack());
		assertTrue(!(shadowOf(app).getContentView() instanceof ListView));
		run.pause().resume();
		query("secret");
		select(app, "Unlock");
		assertTrue(shadowOf(start()).getContentView() instanceof ListView);
	}

	/** A15: the Test menu opens the Startup activity. */
	@Test public void a15TestOpensStartup() {
		TfrmGD14REC app = start();
		select(app, "Test");
		Startup s = Robolectric.buildActivity(Startup.class, shadowOf(app).getNextStartedActivity()).setup().get();
		ViewGroup content = (ViewGroup) ((ViewGroup) s.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("Hello world!", ((TextView) content.getChildAt(0)).getText().toString());
	}

	/** Starts the app, leaving the one started before first. */
	private TfrmGD14REC start() {
		exit();
		return (run = Robolectric.buildActivity(TfrmGD14REC.class).setup()).get();
	}

	/** Back leaves the app as a user does (its form stacks are static and outlive the activity otherwise). */
	@After public void exit() {
		if (run == null) return;
		run.get().onBackPressed();
		run.pause().stop().destroy();
		run = null;
	}

	private static ListView list(TfrmGD14REC app) {
		return (ListView) shadowOf(app).getContentView();
	}

	private static String rows(TfrmGD14REC app) {
		ListAdapter a = list(app).getAdapter();
		String s = "";
		for (int i = 0; i < a.getCount(); i++) s += ((TextView) a.getView(i, null, null)).getText() + "|";
		return s;
	}

	private static RoboMenu menu(TfrmGD14REC app) {
		RoboMenu m = new RoboMenu(app);
		app.onPrepareOptionsMenu(m);
		return m;
	}

	private static void select(TfrmGD14REC app, String item) {
		app.onOptionsItemSelected(menu(app).findMenuItem(item));
		idle();
	}

	private static void longClick(TfrmGD14REC app, int row) {
		ListView lv = list(app);
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, row, 0);
		idle();
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void pick(String item) {
		shadowOf(dialog()).clickOnItem(Arrays.asList(shadowOf(dialog()).getItems()).indexOf(item));
		idle();
	}

	private static void type(int id, String text) {
		((EditText) dialog().findViewById(id)).setText(text);
	}

	private static void ok() {
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static void device(String name, String address, String mac) {
		type(R.id.edtName, name);
		type(R.id.edtAddress, address);
		type(R.id.edtMACAddress, mac);
		ok();
	}

	private static void server(String name, String address, String user) {
		type(R.id.edtName, name);
		type(R.id.edtAddress, address);
		type(R.id.edtUser, user);
		type(R.id.edtPassword, "pw");
		ok();
	}

	private static void query(String text) {
		((EditText) shadowOf(dialog()).getView()).setText(text);
		ok();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
