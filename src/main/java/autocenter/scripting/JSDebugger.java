/*
 * Rhino debugger that prints a line when compilation finishes. It hands out one lazily created
 * JSDebugFrame, shared by every script and context that asks for a frame.
 */
package autocenter.scripting;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.debug.DebugFrame;
import org.mozilla.javascript.debug.DebuggableScript;
import org.mozilla.javascript.debug.Debugger;

public class JSDebugger implements Debugger {
	private JSDebugFrame frm;

	public JSDebugger() {
		
	}
	@Override
	public DebugFrame getFrame(Context cx, DebuggableScript scr) {
		if(frm==null) frm = new JSDebugFrame();
		return frm;
	}

	@Override
	public void handleCompilationDone(Context cx, DebuggableScript scr,
			String source) {
		System.out.println("Compilation done");
	}

}
