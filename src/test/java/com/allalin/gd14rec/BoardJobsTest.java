package com.allalin.gd14rec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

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
	private ActivityController<TfrmGD14REC> run;

	/** A5: Admin on each virtual board: the password, the form of its version, live values, switching, PLC parameters. */
	@Test public void a5Admin() throws Throwable {
		Class<?>[] types = { VGD14REC.class, VGD14REC_V2.class, VGD14REC_V3.class };
		for (int n = 0; n < 3; n++) {
			ServerConfiguration bc = new ServerConfiguration(Files.createTempDirectory("board").toFile(), new Context(Context.TYPE_SERVER, null));
			VController board = (VController) Controller.create((Class<? extends Controller>) types[n], bc.ctx, bc.ctrls);
			board.iPort = 29510 + n;
			board.setMonitor(true);
			board.start();
			byte[] sector = new byte[512];
			sector[9 * 2] = 0x34; sector[9 * 2 + 1] = 0x12;   // Options (word 9) = 4660
			board.writeSector(1, sector);
			try {
				TfrmGD14REC app = start();
				app.menuOption("Manual add");
				device("Board", "127.0.0.1:" + board.iPort, "");
				admin("wrong");
				assertTrue(shadowOf(app).getContentView() instanceof ListView);
				admin("ADMIN_PASSWORD_PLACEHOLDER");
				until(() -> text("Status: Online") != null);
				board.outputOutput(board.outputs.get("T1"), 512);
				board.outputOutput(board.outputs.get("In 0-10 1"), 512);
				board.outputOutput(board.outputs.get("IN2"), 1);
				until(() -> text("T1: 25.0°C") != null && text("RH: 60 %") != null
						&& ((ToggleButton) text("IN2")).isChecked());
				List<View> bars = all(SeekBar.class);
				assertEquals(n == 2 ? GD14REC_V3Admin.class : GD14RECAdmin.class,
						shadowOf((SeekBar) bars.get(0)).getOnSeekBarChangeListener().getClass().getEnclosingClass());
				assertEquals(n == 2 ? 3 : 1, bars.size());

				text("RL2").performClick();
				text("PLC").performClick();
				((SeekBar) bars.get(0)).setProgress(40);
				shadowOf((SeekBar) bars.get(0)).getOnSeekBarChangeListener().onStopTrackingTouch((SeekBar) bars.get(0));
				String out = n == 2 ? "Out 0-10 1" : "Out 0-10";
				until(() -> board.outputs.get("RL2").dState == 1 && board.outputs.get("PLC Run").dState == 1
						&& board.outputs.get(out).dState == 40);

				text("Read").performClick();
				EditText options = (EditText) all(EditText.class).get(0);
				assertEquals("4660", options.getText().toString());
				options.setText("7");
				text("Write").performClick();
				assertEquals(7, board.readSector(1)[9 * 2]);
			} finally {
				exit();
				board.setMonitor(false);
			}
		}
	}

	private TfrmGD14REC start() {
		exit();
		return (run = Robolectric.buildActivity(TfrmGD14REC.class).setup()).get();
	}

	/** Back out of every form (the app keeps its form stacks in a static map). */
	@After public void exit() {
		if (run == null) return;
		for (int i = 0; i < 5 && !run.get().isFinishing(); i++) run.get().onBackPressed();
		run.pause().stop().destroy();
		run = null;
	}

	private void admin(String password) throws Exception {
		ListView lv = (ListView) shadowOf(run.get()).getContentView();
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(d).clickOnItem(Arrays.asList(shadowOf(d).getItems()).indexOf("Admin"));
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(password);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(() -> ProgressThread.pt == null);
	}

	private static void device(String name, String address, String mac) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.edtName)).setText(name);
		((EditText) d.findViewById(R.id.edtAddress)).setText(address);
		((EditText) d.findViewById(R.id.edtMACAddress)).setText(mac);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** The views of the shown form, in order. */
	private List<View> all(Class<?> type) {
		List<View> l = new ArrayList<>();
		walk(shadowOf(run.get()).getContentView(), type, l);
		return l;
	}

	private static void walk(View v, Class<?> type, List<View> l) {
		if (type.isInstance(v)) l.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) walk(((ViewGroup) v).getChildAt(i), type, l);
	}

	private TextView text(String prefix) {
		for (View v : all(TextView.class))
			if (((TextView) v).getText().toString().startsWith(prefix)) return (TextView) v;
		return null;
	}

	private void until(Callable<Boolean> c) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; !c.call(); Thread.sleep(50)) {
			if (System.currentTimeMillis() > end) dump();
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
		}
	}

	private void dump() {
		for (View v : all(TextView.class)) System.out.println("VIEW " + ((TextView) v).getText());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
