/*
 * Shows a dialog with an EditText and reports the typed text as the obj of a Message passed to
 * AnswerSelected.answer; Cancel or back reports an empty string instead. Without an answer object
 * the Message goes to a static Handler whose handleMessage throws a RuntimeException carrying that
 * text. Focus and the soft keyboard are requested right after the dialog is shown.
 */
package com.allalin.gd14rec.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class InputQuery {
	/**
	 * Created when the class loads; a Handler built without a Looper argument binds to the looper
	 * of the thread that loads it.
	 */
	static Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			throw new RuntimeException(msg.obj.toString());
		}
	};
	 public InputQuery(MainForm app, String szPrompt, AnswerSelected answer) {
		 this(app, szPrompt, answer, 0);
	 }
	 public InputQuery(MainForm app, String szPrompt, final AnswerSelected answer, int iType) {
		    final EditText input = new EditText(app);
		    // 0 keeps the EditText's default input type, and any other value goes to setInputType.
		    if(iType != 0) input.setInputType(iType);
		    // 16dp of padding is converted through MainForm so it scales with screen density, e.g.
		    // 32 pixels at density 2.
		    final int padding = app.dipToPixels(16); 
		    input.setPadding(padding, padding, padding, padding);
		    new AlertDialog.Builder(app)
		    .setTitle("Input")
		    .setMessage(szPrompt)
		    .setView(input)
		    .setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					Message m = mHandler.obtainMessage();
					m.obj = "";
					if(answer != null) answer.answer(m);
					else mHandler.sendMessage(m);
				}
			})
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Editable value = input.getText();
					Message m = mHandler.obtainMessage();
					m.obj = value.toString();
					if(answer != null) answer.answer(m);
					else mHandler.sendMessage(m);
				}
			}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Message m = mHandler.obtainMessage();
					m.obj = "";
					if(answer != null) answer.answer(m);
					else mHandler.sendMessage(m);
				}
			}).show();
		    
		    input.requestFocus();
		    InputMethodManager inputMgr = (InputMethodManager) app
		      .getSystemService(Context.INPUT_METHOD_SERVICE);
		    inputMgr.showSoftInput(input, 0);
	 }

}
