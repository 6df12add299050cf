package com.allalin.gd14rec;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	/** A1: a first start shows the "Initial setup" row with its four buttons. */
	@Test public void firstStartShowsInitialSetup() {
		TfrmGD14REC app = Robolectric.buildActivity(TfrmGD14REC.class).setup().get();
		ListView lv = (ListView) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
		ViewGroup row = (ViewGroup) lv.getChildAt(0);
		assertEquals("Initial setup", ((TextView) row.getChildAt(0)).getText().toString());
		String buttons = "";
		for (int i = 1; i < row.getChildCount(); i++) buttons += ((Button) row.getChildAt(i)).getText() + ";";
		assertEquals("Scan;Add controller;Add server;Skins;", buttons);
	}
}
