/*
 * Lists the output classes the shared input/output list can create, with plain Output at two
 * positions, and gives the list its network type and the path segment "o".
 */
package autocenter.inout.outputs;

import autocenter.base.BaseObject;
import autocenter.base.Context;
import autocenter.base.Network;
import autocenter.inout.InputOutput;
import autocenter.inout.InputOutputs;

public class Outputs extends InputOutputs<InputOutput> {
	
	public Outputs(Context ctx, BaseObject parent) {
		super(ctx,new Class[] {
			Output.class,OnOffOutput.class,DimmerOutput.class,PlayerOutput.class,RemoteOutput.class,TemperatureOutput.class,Output.class,StringOutput.class,DiscreteOutput.class
		},parent);
	}

	@Override
	public int getListNetID() { return Network.CT_OUTPUTS; }

	@Override
	public String getPath(String separator) {
		// With no parent the path is just "o"; with a parent path "h" and separator "/", it is
		// "h/o".
		return (parent != null) ? parent.getPath(separator) + separator + "o" : "o";
	}
	
}
