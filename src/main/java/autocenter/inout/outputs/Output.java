package autocenter.inout.outputs;

import autocenter.base.Context;
import autocenter.base.Network;
import autocenter.inout.InputOutput;

public class Output extends InputOutput {
	
	@Override
	protected boolean processCommand(Context ctx, int iCommand) throws Throwable {
		boolean bProcessed = true;
		if(!super.processCommand(ctx, iCommand)) {
			// Command 5 is what the client branches of setOutputState and setValue send; byte 1
			// acknowledges it.
			if(iCommand == Network.CC_SETVALUE) {
				setValue(ctx.readString());
				ctx.writeByte(Network.CR_OK);
			} else {
				bProcessed = false;					
			}
		}
		return bProcessed;
	}
		
	public void setOutputState(Double d,Boolean bForce) {
		if(isClient()) {
			// The client forwards the state as text and blocks until the server answers; any
			// failure is rethrown unchecked.
			ctx.startSend();
			startCommand();
			ctx.writeByte(Network.CC_SETVALUE);
			ctx.writeString(""+d);
			try {
				ctx.endSendWaitResponse();
			} catch (Throwable e) {
				throw new RuntimeException(e);
			}
		} else if(isStringStatus())  {
			// string type do not have a device I/O since driver cannot handle strings.
			// Set state directly and exit...
			if(dev != null) dev.outputOutput(this,0);
			notifyChange(Network.CC_STATUS);
		} else {
			// if forced or state or the pending request is different, do things
			if(dState == d && dSetState == d && !bForce) {
				// already in that state, with no other request pending
			} else if(dev != null) {
				// do update what is requested.
				dev.outputOutput(this,d);
			} else if(dSetState != d) {
				dSetState = d;
				notifyChange(Network.CC_STATUS);
			}
		}
	}

	@Override
	public boolean stateInput(double dState) {
		boolean bProcessed = true;
		if(!super.stateInput(dState)) {
			// A reading the base class rejects forces the requested state out again, and false is
			// returned.
			setOutputState(dSetState,true);
			bProcessed = false;
		}
		return bProcessed;
	}

	@Override
	public void init() {
		super.init();
		iType = INOUT_OUTPUT;
		iSubType = -1;
	}

	@Override
	public void setValue(String sz) {
		if(isClient()) {
			ctx.startSend();
			startCommand();
			ctx.writeByte(Network.CC_SETVALUE);
			ctx.writeString(sz);
			try {
				ctx.endSendWaitResponse();
			} catch (Throwable e) {
				throw new RuntimeException(e);
			}
		} else if(isStringStatus()) {
			// Text outputs keep the text in szState; 0.0 only triggers the write and notification.
			szState = sz;
			setOutputState(0.0,true);
		} else {
			// Non-numeric text throws NumberFormatException.
			setOutputState(Double.parseDouble(sz),true);
		}
	}
	
}
