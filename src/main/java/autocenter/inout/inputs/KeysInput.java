/*
 * Treats each nonzero reading as a key press, reporting it and then zero.
 */
package autocenter.inout.inputs;

public class KeysInput extends Input {

	public void init()
	{
		super.init();
		iSubType=INPUT_TYPE_KEYS;
	}

	public boolean stateInput(double dState)
	{
		if(dState!=0)
		{
			super.stateInput(dState);
			super.stateInput(0);
		}
		return true;
	}
	
}
