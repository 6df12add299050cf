/*
 * Shows a ProgressDialog and runs a ProgressRunnable on a new thread, sending the worker's updates
 * back to the thread that built the dialog. The worker calls progress(...), which packs a code, an
 * int and an object into a Message for a Handler on the constructing thread. handleMessage then
 * updates or dismisses the dialog. The static pt holds the newest instance until END, DISMISS or
 * ERROR clears it.
 */
package com.allalin.gd14rec.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.allalin.gd14rec.R;

import java.util.Date;

public class ProgressThread implements Handler.Callback {
	public static ProgressThread pt;
	public final static int TITLE = 1;
	public final static int MAX = 2;
	public final static int PROGRESS = 3;
	public final static int END = 4;
	public final static int ERROR = 5;
	public final static int DISMISS = 6;
	public final static int CANCEL = 7;
	
	private final ProgressDialog progress;
	private final Handler handler;
	private final ProgressRunnable runnable;
	/**
	 * Time in ms of the last sent message; it starts at 0, so the first throttled call always
	 * passes.
	 */
	private long lastMessage;
	
	public boolean stop=false;
	
	public ProgressThread(Context ctx, boolean progressing, boolean cancelable, ProgressRunnable runnable) {
		progress = new ProgressDialog(ctx);
		pt=this;
		progress.setCancelable(false);
		progress.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if(keyCode==KeyEvent.KEYCODE_BACK && cancelable) {
					stop=true;
					progress.setMessage("Stopping");
					progress(CANCEL,0);
				}
				return true;
			}
		});
		progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				stop=true;
				progress.setMessage("Stopping");
				progress(CANCEL,0);
			}
		});
		progress.setTitle(ctx.getText(R.string.szPleaseWait));
		progress.setMessage(ctx.getText(R.string.szPleaseWait)+"...");
		progress.show();
		this.runnable = runnable;
		if (progressing)
			progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// The handler and the runnable's fields are all set before start(), so the worker never
		// sees them unset.
		handler = new Handler(this);
		runnable.handler = handler;
		runnable.progressThread = this;
		Thread t = new Thread(runnable);
		t.start();
	}
	
	/**
	 * Drops the update unless more than minTime ms have passed since the last message; with
	 * minTime 500 and a message sent 300 ms ago, nothing is sent.
	 */
	public void progress(int code, String sz, long minTime) {
		long m = new Date().getTime() - lastMessage;
		if(m>minTime)
			progress(code,sz);
	}

	public void progress(int code, Object o) {
		progress(code,0,o);
	}
	public void progress(int code, int param) {
		progress(code,param,null);
	}
	public void progress(int code, int param, Object o) {
		lastMessage = new Date().getTime();
		Message msg = handler.obtainMessage();
		msg.arg1 = code;
		msg.arg2 = param;
		msg.obj = o;
		handler.sendMessage(msg);
	}

	public ProgressThread(Context ctx, boolean progressing, ProgressRunnable runnable) {
		this(ctx,progressing,false,runnable);
	}

	class ProgressException extends Throwable {
		
	}
	/**
	 * Codes 1 to 6 drive the dialog, and any other code, CANCEL included, goes to
	 * runnable.customMessage. Returning true keeps the Handler from handling the message itself.
	 */
	public boolean handleMessage(Message msg) {
		if(msg.arg1 == TITLE) {
			progress.setMessage(msg.obj.toString());
		} else if(msg.arg1 == MAX) {
			progress.setMax(msg.arg2);
		} else if(msg.arg1 == PROGRESS) {
			progress.setProgress(msg.arg2);
		} else if(msg.arg1 == END) {
			progress.dismiss();
			pt=null;
			throw new RuntimeException(new ProgressException());
		} else if(msg.arg1 == DISMISS) {
			progress.dismiss();
			pt=null;
		} else if(msg.arg1 == ERROR) {
			progress.dismiss();
			pt=null;
			((Throwable)msg.obj).printStackTrace();
		} else {
			runnable.customMessage(msg);
		}
		return true;
	}

}
