/*
 * Holds text rather than a number: returning true from isStringStatus sends Output's setters down
 * their string branch, getValue ignores the number and returns szState, and stateInput(String)
 * stores new text and reports a status change.
 */
package autocenter.inout.outputs;

import autocenter.base.Network;
import autocenter.inout.InputOutput;

public class StringOutput extends Output {

	@Override
	public void init() {
		super.init();
		iSubType = InputOutput.OUTPUT_TYPE_STRING;
	}

	@Override
	protected boolean isStringStatus() { return true; }

	@Override
	public String getValue(double value, boolean format) {
		return szState;
	}
	
	public void stateInput(String sz) {
		szState = sz;
		notifyChange(Network.CC_STATUS);
	}

}
