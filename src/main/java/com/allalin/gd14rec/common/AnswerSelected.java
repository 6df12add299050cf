/*
 * Callback base with empty answer methods; Popup and InputQuery call the one-argument form, so
 * subclasses override that one.
 */
package com.allalin.gd14rec.common;

import android.content.DialogInterface;

public class AnswerSelected {
	public void answer(Object answer, DialogInterface dialog) {}
	public void answer(Object answer) {}
}
