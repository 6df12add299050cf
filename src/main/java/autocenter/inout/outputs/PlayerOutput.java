/*
 * Adds a play request that passes a path to the device, accepted only when the device is a
 * GD09ACEM; any other device, or none, throws a RuntimeException.
 */
package autocenter.inout.outputs;

import autocenter.devices.GD09ACEM;
import autocenter.inout.InputOutput;

public class PlayerOutput extends Output {
	
	@Override
	public void init() {
		super.init();
		iSubType = InputOutput.OUTPUT_TYPE_PLAYER;
	}
	
	public void play(String path) {
		if(GD09ACEM.class.isInstance(dev)) {
			((GD09ACEM)dev).play(path);
		} else {
			throw new RuntimeException("Unsupported device type");
		}
	}

}
