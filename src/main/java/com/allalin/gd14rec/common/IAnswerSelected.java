/*
 * Callback used by Alert's OK button, which always passes a null message and ignores the boolean
 * result.
 */
package com.allalin.gd14rec.common;

import android.os.Message;

public interface IAnswerSelected {
	public boolean answerSelected(Message msg); 
}
