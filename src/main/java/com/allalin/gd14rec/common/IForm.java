/*
 * Contract for a screen on MainForm's stack: show decides whether it can be displayed, getView
 * supplies its content, and backPressed returning false lets MainForm pop and close it.
 */
package com.allalin.gd14rec.common;

import android.view.Menu;
import android.view.View;

public interface IForm {
	public void shown(); 
	public View getView();
	public String getCaption();
	public boolean backPressed();
	public boolean showMenu(Menu menu);
	public boolean menuOption(String sz);
	public boolean hasTitleBar();
	public boolean show();
	public boolean close();
}
