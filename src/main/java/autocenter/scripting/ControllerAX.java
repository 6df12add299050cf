/*
 * Extends the script-side device wrapper with controller functions: looking up attached devices by
 * name, setting output timeouts, and reading or writing flash sectors. The type checks and
 * failures turn into RuntimeException, so scripts see them as JavaScript errors.
 */
package autocenter.scripting;

import autocenter.devices.Controller;
import autocenter.devices.Device;
import autocenter.devices.GDHPC11Controller;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.annotations.JSFunction;

public class ControllerAX extends DeviceAX {
	private static final long serialVersionUID = 1L;
	@JSFunction 
    public Scriptable rfdevice(String szName) {
		DeviceAX cax;
		Device d = ((Controller)dev).rsdevices.get(szName);
		if(d!=null) {
			cax = (DeviceAX) scr.getContext().newObject(scr.getScope(),"ControllerAX");
			cax.scr = scr;
			cax.dev = d;
		} else {
			cax = null;
		}
		return cax;            
    }
	@JSFunction 
	public void SetOutputTimeout(int Output, int timeout) {
    	// Only GDHPC11Controller supports timeouts; any other device type raises an error in the
    	// script.
    	if(!GDHPC11Controller.class.isInstance(dev)) throw new RuntimeException("SetOutputTimeout not supported for this device type");
    	GDHPC11Controller c = (GDHPC11Controller) dev;
    	c.SetOutputTimeout(Output, timeout);
	}
	@JSFunction 
	public Scriptable readFlash(int sector) {
		byte[] b;
    	if(!Controller.class.isInstance(dev)) throw new RuntimeException(dev.getTypeString()+" does not support flash reading");
		try {
			b = ((Controller)dev).readSector(sector);
		} catch(Throwable t) {
			throw new RuntimeException(t);
		}
		// Java bytes are signed, so masking with 0xff gives script values from 0 to 255; for
		// example, byte -1 becomes 255.
		Object[] buf = new Object[b.length];
		for(int ix=0;ix<b.length;ix++)
			buf[ix] = b[ix] & 0xff;
		return scr.getContext().newArray(scr.getScope(), buf);
	}
	@JSFunction 
	public void writeFlash(int sector, Scriptable buffer) {
		if(buffer==null) throw new RuntimeException("Second argument should not be null");
    	if(!Controller.class.isInstance(dev)) throw new RuntimeException(dev.getTypeString()+" does not support flash reading");
    	if(!NativeArray.class.isInstance(buffer)) throw new RuntimeException("writeFlash expects second argument to be an array but "+buffer.getClassName()+" is passed.");
    	NativeArray array = (NativeArray)buffer;
    	if(array.getLength()!=512) throw new RuntimeException("The buffer must of size 512 but it is "+array.getLength());
    	byte[] buf = new byte[512];
    	try {
	    	for(int ix=0;ix<buf.length;ix++) {
	    		// Each element goes from its string form to double, then int, then byte. So 255
	    		// becomes -1, 256 wraps to 0 and 1.9 truncates to 1, while a non-numeric element
	    		// throws.
	    		buf[ix] = (byte) (int) Double.parseDouble(array.get(ix).toString());
	    	}
		} catch(Throwable t) {
			throw new RuntimeException(t);
		}
    	try {
    		((Controller)dev).writeSector(sector,buf);
		} catch(Throwable t) {
			throw new RuntimeException("Write flash failed");
		}
	}
	@Override
	public String getClassName() {
		return "ControllerAX";
	}
	
}
