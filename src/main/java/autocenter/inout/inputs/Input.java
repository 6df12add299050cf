/*
 * Base for every input: marks the object as an input with no subtype.
 */
package autocenter.inout.inputs;

import autocenter.inout.InputOutput;

public class Input extends InputOutput
{
	public void init()
	{
		super.init();
		iType=INOUT_INPUT;
		iSubType=-1;
	}	
}
