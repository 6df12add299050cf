package com.allalin.gd14rec;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class H10ExploreTest {
	TfrmGD14REC app;
	String last = "";

	void until(String what, Callable<Boolean> c) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; !c.call(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + what);
			shadowOf(Looper.getMainLooper()).idle();
			Dialog d = ShadowDialog.getLatestDialog();
			if (d instanceof ProgressDialog && d.isShowing()) {
				String m = String.valueOf(shadowOf((ProgressDialog) d).getMessage());
				if (!m.equals(last)) System.out.println("PROGRESS: " + (last = m));
			}
		}
	}

	View content() {
		return shadowOf(app).getContentView();
	}

	String rows(ListView lv) {
		String s = "";
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View v = lv.getAdapter().getView(i, null, lv);
			s += (v instanceof TextView ? ((TextView) v).getText() : v.toString()) + " | ";
		}
		return s;
	}

	@Test public void explore() throws Exception {
		Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "appperms.dat").toPath(), "client".getBytes());
		app = Robolectric.buildActivity(TfrmGD14REC.class).setup().get();
		app.menuOption("Server add");
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((android.widget.EditText) d.findViewById(R.id.edtName)).setText("Home");
		((android.widget.EditText) d.findViewById(R.id.edtAddress)).setText("127.0.0.1");
		((android.widget.EditText) d.findViewById(R.id.edtUser)).setText("bob");
		((android.widget.EditText) d.findViewById(R.id.edtPassword)).setText(System.getProperty("pw", "secret"));
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView lv = (ListView) content();
		System.out.println("MAIN: " + rows(lv));
		lv.performItemClick(null, 0, 0);
		until("page", () -> content() != lv || (ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing() && ShadowAlertDialog.getLatestAlertDialog() != d));
		if (content() == lv) {
			System.out.println("ALERT: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
			return;
		}
		ListView cp = (ListView) content();
		System.out.println("TITLE: " + app.getTitle() + " ROWS: " + rows(cp));
		cp.performItemClick(null, 0, 0);
		until("controls", () -> content() != cp);
		ListView ctl = (ListView) content();
		Thread.sleep(2000);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("TITLE: " + app.getTitle() + " ROWS: " + rows(ctl));
	}
}
