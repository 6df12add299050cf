/*
 * Lists the input types for the base list, where a type code is its position in the class array:
 * code 3 maps to TemperatureInput, and codes 15 to 19 map to the plain InputOutput. Reordering the
 * array changes which class each code selects.
 */
package autocenter.inout.inputs;

import autocenter.base.BaseObject;
import autocenter.base.Context;
import autocenter.base.Network;
import autocenter.inout.InputOutput;
import autocenter.inout.InputOutputs;

public class Inputs extends InputOutputs<InputOutput>
{
	public Inputs(Context _context, BaseObject _parent)
	{
		super(_context,new Class[]{
				Input.class, //0
				OnOffInput.class, //1
				AnalogInput.class, //2
				TemperatureInput.class, //3
				ImpWattMeterInput.class, //4
				Analog10Input.class, //5
				KeyboardInput.class, //6
				RCInput.class, //7
				CardReaderInput.class, //8
				BarCodeReader.class, //9
				DiscreteInput.class, //10
				ImpWaterMeterInput.class, //11
				StringInput.class, //12
				KeysInput.class, //13
				ImpulseInput.class, //14
				InputOutput.class, //15
				InputOutput.class, //16
				InputOutput.class, //17
				InputOutput.class, //18
				InputOutput.class, //19
				}, _parent);
	}
	
	public int getListNetID()
	{
		return Network.CT_INPUTS;
	}
	

	@Override
	public String getPath(String szCommandsPathSeparator)
	{
		// Paths nest under the parent's path with "i" as this level, e.g. parent "n" and separator
		// "/" give "n/i"; without a parent the path is "i".
		return (parent!=null?parent.getPath(szCommandsPathSeparator)+szCommandsPathSeparator+"i":"i");
	}
}
