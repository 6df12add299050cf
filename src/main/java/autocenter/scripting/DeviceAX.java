/*
 * Wraps a Device for scripts; scr and dev must be set before use. input and output return InOutAX
 * wrappers for named I/O, and the getters expose state, type and name, which getDebugValue joins
 * into one line.
 */
package autocenter.scripting;

import autocenter.devices.Device;
import autocenter.inout.InputOutput;

import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSFunction;
import org.mozilla.javascript.annotations.JSGetter;

public class DeviceAX extends ScriptableObject implements Debuggable {
	private static final long serialVersionUID = 1L;
	IScript scr;
    Device dev;
    
    public void setDevice(Device dev) {
    	this.dev = dev;
    }
    public void setScript(IScript scr) {
    	this.scr = scr;
    }
    
	@JSFunction("input")
    public Object input(String szName) {
    	InputOutput o = dev.inputs.get(szName);
    	Object ret = null;
    	if(o!=null) {
	    	InOutAX ax = (InOutAX) scr.getContext().newObject(scr.getScope(),"InOutAX");
	    	ax.scr = scr;
	    	ax.io = o;
	    	ret = ax;
    	}
    	return ret;            
    }
	@JSFunction("output")
    public Object output(String szName) {
    	InputOutput o = dev.outputs.get(szName);
    	Object ret = null;
    	if(o!=null) {
	    	InOutAX ax = (InOutAX) scr.getContext().newObject(scr.getScope(),"InOutAX");
	    	ax.scr = scr;
	    	ax.io = o;
	    	ret = ax;
    	}
    	return ret;            
    }

	@JSGetter("DeviceState")
	public int getDeviceState() {
		return dev.DeviceState;
	}
	
    @Override
    @JSFunction
    public String getClassName() {
        return "DeviceAX";
    }
	@JSGetter("DeviceType")
	public String getDeviceType() {
		return dev.getTypeString();
	}
	@JSGetter("Name")
	public String getName() {
		return dev.getName();
	}
	@Override
	public String getDebugValue() {
		return "[Device "+getName()+" "+getDeviceType()+", "+getDeviceState()+"]";
	}
}
