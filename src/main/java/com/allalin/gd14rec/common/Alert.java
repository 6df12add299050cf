/*
 * Builds modal dialogs that cannot be cancelled. Their message text is parsed as HTML with
 * CustomTags, so blue, red and green tags render in colours from the theme. show and confirm set
 * up the dialog the same way, and confirm adds a Cancel button. showError turns a throwable into
 * message text, optionally with its stack trace, and passes it to show.
 */
package com.allalin.gd14rec.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.Spanned;

import com.allalin.gd14rec.R;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Alert {
	
	public static void show(final Context ctx, String szTitle, String szText) {
	    show(ctx, szTitle, szText, null);	
	}
	
	public static void show(final Context ctx, String szTitle, String szText, final IAnswerSelected answer) {
		final AlertDialog alert = new AlertDialog.Builder(ctx).create();
		alert.setTitle(szTitle);
		Spanned t = Html.fromHtml(szText, null, new CustomTags(ctx));
		alert.setMessage(t);
		// With setCancelable(false) the back key cannot dismiss the dialog, so the user must press
		// a button; OK calls answer with a null message.
		alert.setCancelable(false);

		alert.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(answer != null) answer.answerSelected(null);
			}
		});
		alert.show();
	}

	public static void confirm(final Context ctx, String szTitle, String szText, final IAnswerSelected answer) {
		final AlertDialog alert = new AlertDialog.Builder(ctx).create();
		alert.setTitle(szTitle);
		Spanned t = Html.fromHtml(szText, null, new CustomTags(ctx));
		alert.setMessage(t);
		alert.setCancelable(false);

		alert.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(answer != null) answer.answerSelected(null);
			}
		});
		// The null listener makes Cancel only close the dialog, so answer is never called on that
		// path.
		alert.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", (DialogInterface.OnClickListener) null);
		alert.show();
	}
	
	public static void showError(Context context, Throwable t, boolean stack) {
		t.printStackTrace();
		String sz;
		// With no message the class's simple name is shown instead, e.g. a bare
		// NullPointerException shows "NullPointerException".
		if(t.getMessage() != null)
			sz = t.getMessage();
		else
			sz = t.getClass().getSimpleName();
		
		if(stack) {
	        StringWriter sb = new StringWriter();
	        PrintWriter w = new PrintWriter(sb);
	        t.printStackTrace(w);
	        // The trace text is appended directly after the message with no separator.
	        sz += sb.toString();
		}
		Alert.show(context, (String)context.getText(R.string.szError), sz);
	}
}
