/*
 * Base for background tasks that report progress by sending Messages to handler, with arg1 as the
 * code, arg2 as an integer value and obj as an optional payload; the shorter overloads fill in 0
 * or null. handler must be set before run calls progress.
 */
package com.allalin.gd14rec.common;

import android.os.Handler;
import android.os.Message;

public abstract class ProgressRunnable implements Runnable {
	Handler handler;
	public ProgressThread progressThread;
	
	protected void progress(int code, int iValue, Object szMessage) {
		Message msg = handler.obtainMessage();
		msg.arg1 = code;
		msg.arg2 = iValue;
		msg.obj = szMessage;
		handler.sendMessage(msg);
	}

	protected void progress(int code, int iValue) {
		progress(code, iValue, null);
	}

	protected void progress(int code, Object szMessage) {
		progress(code, 0, szMessage);
	}

	protected void progress(int code) {
		progress(code, 0, null);
	}
	
	public abstract void run();
	
	/**
	 * Empty hook that subclasses may override.
	 */
	public void customMessage(Message msg) {
	}
}
