/*
 * Shows a list dialog of items and passes the chosen item to AnswerSelected.answer(Object). The
 * static Handler throws a RuntimeException with the message text on any message it gets, though
 * nothing in this class sends to it.
 */
package com.allalin.gd14rec.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;

public class Popup {
	static Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			throw new RuntimeException(msg.obj.toString());
		}
	};
	 public static void show(Activity activity, CharSequence[] items, AnswerSelected answer) {
		 show(activity, items, null, answer);
	 }
	 
	 public static void show(Activity activity, CharSequence[] items, String szTitle, AnswerSelected answer) {
		 new Popup(activity, items, answer, szTitle);
	 }
	 
	 public Popup(Activity activity, final CharSequence[] items, final AnswerSelected answer, String szTitle) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setItems(items, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			        // answer must not be null; the callback gets the same CharSequence that was
			        // listed at that index.
			        answer.answer(items[item]);                
			    }
			});
			Dialog popup = builder.create();
			// The title is set only when one is given.
			if(szTitle != null) popup.setTitle(szTitle);
			popup.show();                
	 }

}
