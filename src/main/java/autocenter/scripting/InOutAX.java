/*
 * Wraps one input or output for scripts: getters expose its value and states, and setters and
 * functions drive it according to its concrete type. Setting an onChange function adds this object
 * as a notify target on the I/O and raises the script's in-use count. notify then queues that
 * function through the script's postRunnable, passing the value read at the moment of the change.
 */
package autocenter.scripting;

import autocenter.base.BaseObject;
import autocenter.base.INotify;
import autocenter.inout.InputOutput;
import autocenter.inout.inputs.Input;
import autocenter.inout.outputs.OnOffOutput;
import autocenter.inout.outputs.Output;
import autocenter.inout.outputs.PlayerOutput;

import java.nio.ByteBuffer;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSFunction;
import org.mozilla.javascript.annotations.JSGetter;
import org.mozilla.javascript.annotations.JSSetter;

public class InOutAX extends ScriptableObject  implements INotify, Debuggable {
	IScript scr;
    private Function fonchange;
	InputOutput io;

    @JSGetter("dValue")
    public String getdValue() {
    	return io.dValue;
    }
    @JSSetter("dValue")
    public void setdValue(double value) {
    	if(Output.class.isInstance(io)) {
    		((Output)io).setOutputState(value, false);
    	}
    	if(Input.class.isInstance(io)) {
    		((Input)io).stateInput(value);
    	}
    }

    @JSGetter("iState")
    public int getiState() {
    	// The double state is truncated, so 1.7 reads as 1.
    	return (int)io.dState;
    }

    @JSGetter("iSetState")
    public int getiSetState() {
    	return (int)io.dSetState;
    }

    @JSGetter("szState")
    public String getszState() {
    	return io.szState;
    }
    @JSSetter("szState")
    public void setszState(String value) {
    	if(Output.class.isInstance(io)) {
    		((Output)io).setValue(value);
    	}
    }

    @JSFunction("SetOutput")
    public void SetOutput() {
    	// Only OnOffOutput supports this; other types raise a script error naming the class.
    	if(!OnOffOutput.class.isInstance(io)) throw new RuntimeException(io.getClass().getSimpleName()+" does not support SetOutput");
    	((OnOffOutput)io).setOutput();
    }
    @JSFunction("ClearOutput")
    public void ClearOutput() {
    	if(!OnOffOutput.class.isInstance(io)) throw new RuntimeException(io.getClass().getSimpleName()+" does not support ClearOutput");
    	((OnOffOutput)io).clearOutput();
    }
    @JSFunction("clearOutput")
    public void clearOutput() {
    	ClearOutput();
    }
    
    @JSFunction("Play")
    public void Play(String msg) {
    	if(!PlayerOutput.class.isInstance(io)) throw new RuntimeException(io.getClass().getSimpleName()+" does not support Play");
    	((PlayerOutput)io).play(msg);
    }
    
    @JSFunction("WillWait")
    public void WillWait(String szName) {
    	try {
        	// Adds whatever scr.WillWait returns as a notify target; ClientScript returns null
        	// there.
        	io.addNotify(scr.WillWait(szName));
		} catch(Throwable t) {
			throw new RuntimeException(t);
		}
    }
    
    @Override
    public String getClassName() {
        return "InOutAX";
    }

    @JSSetter("onChange")
    public void setonChange(Function value) {
    	try {
        	// The handler is unregistered first, so assigning twice never registers twice.
        	if(fonchange!=null) scr.removeInUse();
        	fonchange = null;
	    	// Each handler stored in fonchange is matched by one addInUse, released by the
	    	// removeInUse above when the handler is replaced or set to null.
	    	io.removeNotify(this);
	    	if(value!=null) {
	    		io.addNotify(this);
	    		scr.addInUse();
	    		fonchange = value;
	    	}
		} catch(Throwable t) {
			throw new RuntimeException(t);
		}
    }
    
    @JSGetter("onChange")
    public Function getonChange() {
    	System.err.println("Get onchange");
    	return fonchange;
    }
    
	@Override
	public boolean notify(BaseObject o, ByteBuffer buf) {
		// Returns false when no handler is set or the script run that set it has ended.
		if(fonchange==null || scr.getScope()!=getParentScope()) return false;
		// The value is read now rather than when the queued runnable runs, so the handler sees the
		// value of this change; it is called with this wrapper and that value.
		final String value = io.getValue();
		scr.postRunnable(new Runnable() {
			public void run() {
				fonchange.call(scr.getContext(), scr.getScope(), scr.getScope(), new Object[]{InOutAX.this,value});
			}
		});
		return true;
	}
	
	@Override
	public void added(BaseObject o) {
	}
	@Override
	public String getDebugValue() {
		return "[I/O "+io.getClass().getSimpleName()+" = "+getdValue()+" / "+getiState()+" / "+getiSetState()+"]";
	}    
}
