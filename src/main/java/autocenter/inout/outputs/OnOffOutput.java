/*
 * Models a two-state output with an optional inverted sense read from the "inverted" property. Raw
 * inputs are mapped to 0 or 1 before the base handling, and getValue labels states as On or Off,
 * swapped when inverted.
 */
package autocenter.inout.outputs;

import autocenter.inout.InputOutput;

public class OnOffOutput extends Output {
	private boolean inverted;
	
	@Override
	public void init() {
		super.init();
		iSubType = InputOutput.OUTPUT_TYPE_SIMPLE;
		inverted = false;
		properties.add("inverted","0");
	}

	public boolean isInverted() {
		return inverted;
	}
	
	@Override
	public boolean stateInput(double dState) {
		// Double.MIN_VALUE passes through unchanged. Otherwise, not inverted, 0 stays 0 and any
		// other value becomes 1; inverted, 1 becomes 0 and any other value becomes 1.
		return (dState == Double.MIN_VALUE) ? super.stateInput(dState) : super.stateInput((dState == (inverted ? 1 : 0)) ? 0 : 1);
	}
	
	@Override
	public void propertiesChanged() {
		String sz = properties.getValue("inverted").toUpperCase();
		// Case is ignored, so any value except "0" or "no", such as "yes" or "1", turns inversion
		// on.
		inverted = !(sz.equals("0") || sz.equals("NO"));
		if(isServer() && isStarted()) {
			try {
				// Re-sends the pending requested state with force so it is applied again under the
				// new setting; any failure is ignored.
				setOutputState(dSetState,true);
			} catch(Throwable t) { 
				// nothing to do here... exception while calling setOutputState
			}
		}
	}

	public void toggleOutput() {
		// Only an exact 1.0 request counts as on; any other pending value leads to setOutput.
		if(dSetState == 1.0)
			clearOutput();
		else 
			setOutput();
	}
	
	public void setOutput() {
		setOutputState(1.0,false);
	}

	public void clearOutput() {
		setOutputState(0.0,false);
	}

	@Override
	public String getValue(double value, boolean format) {
		// Unformatted, the value is truncated to an integer string; formatted, 1.0 reads "On" and
		// anything else "Off", reversed when inverted.
		return (format == false) ? +((int)value) + "" : (inverted ? ((value == 1.0) ? "Off" : "On") : ((value == 1.0) ? "On" : "Off"));
	}

}
