/*
 * Prints each Rhino debug event to standard output: entering and leaving a frame, each line
 * change, thrown exceptions and debugger statements. It only logs and never pauses execution.
 */
package autocenter.scripting;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.debug.DebugFrame;

public class JSDebugFrame implements DebugFrame {

	@Override
	public void onDebuggerStatement(Context cx) {
		System.out.println("onDebuggerStatement");
	}

	@Override
	public void onEnter(Context cx, Scriptable activation, Scriptable thisObj,
			Object[] args) {
		System.out.println("onEnter");
	}

	@Override
	public void onExceptionThrown(Context cx, Throwable t) {
		System.out.println("onExceptionThrown: "+ t);
	}

	@Override
	public void onExit(Context cx, boolean byThrow, Object resultOrException) {
		System.out.println("onExit: "+byThrow);		
	}

	@Override
	public void onLineChange(Context cx, int lineNumber) {
		System.out.println("OnLineChange "+lineNumber);
	}

}
