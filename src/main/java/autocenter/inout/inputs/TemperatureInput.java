/*
 * Temperature input holding a coefficient read from the "coeff" property.
 */
package autocenter.inout.inputs;

import autocenter.inout.InputOutput;

public class TemperatureInput extends Input
{
	public double coeff=1;
	
	public void init()
	{
		super.init();
		iSubType=InputOutput.INPUT_TYPE_TEMPERATURE;
		properties.add("coeff","1");
	}
	
	@Override
	public void propertiesChanged()
	{
		String sz;
		
		sz=properties.getValue("coeff");
		try
		{
			// An unparsable value keeps the previous coefficient.
			coeff=Double.parseDouble(sz);
		} catch(Throwable t) {}		
	}
}
