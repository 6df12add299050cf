/*
 * Analog input whose raw readings span a ten-bit range, 0 to 1023.
 */
package autocenter.inout.inputs;

public class Analog10Input extends AnalogInput {

	@Override
	public double getMaxValue() {
		return 1023;
	}

	public void init()
	{
		super.init();
		iSubType=INPUT_TYPE_ANALOG;
	}

}
