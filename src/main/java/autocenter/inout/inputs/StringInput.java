/*
 * Input whose status is free text: the shown value is always the stored string, and setting it
 * sends a status-change notice.
 */
package autocenter.inout.inputs;

import autocenter.base.Network;
import autocenter.inout.InputOutput;

public class StringInput extends Input {
	
	public void init()
	{
		super.init();
		iSubType=InputOutput.INPUT_TYPE_STRING;
	}
	
	@Override
	protected boolean isStringStatus()
	{
		return true;
	}
	
	public String getValue(double dValue, boolean formatted)
	{
		return szState;
	}
	
	public void stateInput(String sz)
	{
		szState=sz;
		notifyChange(Network.CC_STATUS);
	}
}
