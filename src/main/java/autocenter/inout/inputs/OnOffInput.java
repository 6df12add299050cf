/*
 * Two-state input whose reading can be inverted through the "inverted" property.
 */
package autocenter.inout.inputs;

public class OnOffInput extends Input{

	public void propertiesChanged()
	{
		String sz=properties.getValue("inverted").toUpperCase();
		// Any value other than "0" or "NO", in any case, turns inversion on.
		inverted=!(sz.equals("0") || sz.equals("NO"));
	}
	
	public void init()
	{
		super.init();
		iSubType=INPUT_TYPE_SIMPLE;
		properties.add("inverted", "0");
	}
	
	private boolean inverted;
	
	@Override
	public boolean stateInput(double dState)
	{
		// A reading equal to the off level (0, or 1 when inverted) becomes 0 and any other reading
		// becomes 1; Double.MIN_VALUE passes through unchanged.
		if(dState!=Double.MIN_VALUE)
			return super.stateInput(dState==(inverted?1:0)?0:1);
		else
			return super.stateInput(dState);
	}

}
