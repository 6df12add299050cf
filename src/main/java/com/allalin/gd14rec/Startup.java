/*
 * Android activity that only shows the startup layout when it is created.
 */
package com.allalin.gd14rec;

import android.app.Activity;
import android.os.Bundle;

public class Startup extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.startup);
	}
}
