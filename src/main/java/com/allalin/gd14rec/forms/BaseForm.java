/*
 * Gives each dialog form a shared AlertDialog.Builder, themed with IAGThemeLight from Honeycomb on
 * and plain before it; subclasses configure and create their dialog from it.
 */
package com.allalin.gd14rec.forms;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.view.ContextThemeWrapper;

import com.allalin.gd14rec.R;

public abstract class BaseForm {
	protected AlertDialog.Builder dlg;	
	public BaseForm(Context ctx) {
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) dlg=new AlertDialog.Builder(new ContextThemeWrapper(ctx, R.style.IAGThemeLight));
		else
		dlg=new AlertDialog.Builder(ctx);
	}

}
