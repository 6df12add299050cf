/*
 * Base activity that keeps a stack of IForm screens and shows the top one as its content view,
 * keeping the title, options menu and action bar in step with it. showForm pushes a form, while
 * the back key and hideForm pop one. When the stack empties, the task moves to the background
 * rather than finishing. It also offers toasts, error alerts, dp-to-pixel conversion and a network
 * check.
 */
package com.allalin.gd14rec.common;

import android.app.ActionBar;
import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.allalin.gd14rec.R;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Stack;

public class MainForm extends FragmentActivity implements Handler.Callback {
	/**
	 * Not created here; a subclass must assign it before showForm, hideForm, onOptionsItemSelected
	 * or updateTitle is used.
	 */
	protected Stack<IForm> forms;
	DisplayMetrics metrics;
	/**
	 * One Toast is reused, so rapid calls replace its text instead of queueing more toasts.
	 */
	private Toast toast = null;
	public Location lastLocation;

    public Object getObject(String szWhat) {
    	return null;
    }
		
	public void toast(String sz) {
	     if(toast != null)
		     toast.setText(sz);
	     else 
		     toast = Toast.makeText(this, sz, Toast.LENGTH_SHORT);
	     toast.show();
	 }
	
	public void toastError(Throwable t) {
		toast("Error: " + t.getMessage());
	}
	
	public void logError(Throwable t) {
		
	}

	public void alertError(Throwable t, boolean stack) {
		alertError(t, stack, null);
	}
	
	public void alertError(Throwable t, boolean stack, IAnswerSelected answer) {

		t.printStackTrace();
		String sz;
		if(t.getMessage() != null)
			sz = t.getMessage();
		else
			sz = t.getClass().getSimpleName();
		
		if(stack) {
	        StringWriter sb = new StringWriter();
	        PrintWriter w = new PrintWriter(sb);
	        t.printStackTrace(w);
	        sz += sb.toString();
		}
		Alert.show(this, (String)getText(R.string.szError), sz, answer);
	}
	public void log(String sz) {
		
	}

	public void hideForm() {
		if (forms.isEmpty())
			moveTaskToBack(true);
		else {
			forms.pop();
			if(forms.isEmpty())
			  moveTaskToBack(true);
			else {
				IForm top = forms.peek();
				doActionBar(top);
				setContentView(top.getView());
				updateTitle();
			}
		}
	}
	
	public boolean showForm(IForm frm) {
		boolean bOK = false;
		// A form whose show returns false, or that has no view, is not pushed, and false is
		// returned.
		if(frm.show()) {
			doActionBar(frm);
			
			View view = frm.getView();
			if (view != null) {
				// Pushes only when the form is not already on top, so showing the current form
				// again refreshes it without a duplicate entry.
				if ((forms.size() == 0) || (forms.peek() != frm))
					forms.push(frm);
				
				setContentView(view);
				updateTitle();
				bOK = true;
			}
		}
		return bOK;
	}

	public boolean showForm(String szName) {
		return false;
	}

	 	
	@Override
	public boolean handleMessage(Message msg) {
		return false;
	}
	
	
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		// The menu is cleared and refilled from the top form each time it is prepared.
		return (forms != null && forms.size() != 0) ? forms.peek().showMenu(menu) : false;
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {
    	return (forms.size() == 0) ? false : forms.peek().menuOption(item.getTitle().toString());
    }
    
    public void updateTitle() {
		String sz =forms.peek().getCaption();
		if(sz != null)
			setTitle(sz);
        // invalidateOptionsMenu exists from API 11; on older versions onPrepareOptionsMenu
        // rebuilds the menu whenever it opens.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            invalidateOptionsMenu();
    }
    
    public void onBackPressed() {
		if (forms == null)
			super.onBackPressed();
		else if (forms.isEmpty()) {
			moveTaskToBack(true);
		} else {
			// The top form handles the back key first; returning true keeps it on the stack.
			if (!forms.peek().backPressed()) {
				// The popped form gets close here, while hideForm pops without calling close.
				forms.pop().close();
				if (!forms.isEmpty()) {
					IForm top = forms.peek();
					doActionBar(top);
					setContentView(top.getView());
					top.getView().requestFocus();
					updateTitle();
				}
			}
		}
	}
    	
	private void doActionBar(final IForm top) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			ActionBar bar = getActionBar();
			if (top.hasTitleBar() && (bar != null))
				bar.show();
			else if (bar != null) {
				bar.hide();
		      }
		}
	}

	public int dipToPixels(float dipValue) {
		// Metrics are fetched once and cached.
		if(metrics == null)
			metrics = getResources().getDisplayMetrics();
	    // E.g. 16dp at density 1.5 gives 24 pixels; the cast truncates any fraction.
	    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
	}

	public boolean hasNetwork() {
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		
		// getActiveNetworkInfo returns null when no network is active, so both checks are needed.
		return ni != null && ni.isConnected();
	}

}
