/*
 * Marks an output as a dimmer by setting its subtype after the base output initialization.
 */
package autocenter.inout.outputs;

import autocenter.inout.InputOutput;

public class DimmerOutput extends Output {

	@Override
	public void init() {
		super.init();
		iSubType = InputOutput.OUTPUT_TYPE_DIMMER;
	}

}
