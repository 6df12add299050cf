/*
 * Reads coeff, min and max from properties that init registers with defaults "1", "" and "".
 */
package autocenter.inout.outputs;

import autocenter.inout.InputOutput;

public class TemperatureOutput extends Output {
	
	public double coeff = 1.0;
	public Double min = null;
	public Double max = null;
	
	@Override
	public void propertiesChanged() { 
		String sz = properties.getValue("coeff");
		// A value that will not parse leaves coeff at its previous setting.
		try { coeff = Double.parseDouble(sz); } catch(Throwable t) { }
		// min
		try { 
			// Set to null first so a blank or unparsable value clears the bound instead of keeping
			// the old one.
			min = null;
			min = new Double(Double.parseDouble(properties.getValue("min")));
		} catch(Throwable t) { }
		// max
		try { 
			max = null;
			max = new Double(Double.parseDouble(properties.getValue("max")));
		} catch(Throwable t) { }
	}
	
	@Override
	public void init() {
		super.init();
		iSubType = InputOutput.OUTPUT_TYPE_TEMPERATURE;
		properties.add("coeff","1");
		properties.add("min","");
		properties.add("max","");
	}
    
}
