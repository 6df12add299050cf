/*
 * Gives script code addParam, getParam and applyChanges over sps; each returned parameter is a new
 * ScriptParamAX created in this object's parent scope through the current Rhino context, so the
 * calls need an entered context.
 */
package autocenter.scripting;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSFunction;

public class ScriptParametersAX extends ScriptableObject {
	@JSFunction("addParam")
	public ScriptParamAX addParam(String name, String value, String def, String description, String shortDescription) {
		ScriptParamAX sp = (ScriptParamAX) Context.getCurrentContext().newObject(getParentScope(), "ScriptParamAX");
		sp.sp = sps.addParam(name, value, def, description, shortDescription);
		return sp;
	}
	
	public ScriptParameters sps;
	
	@JSFunction("getParam")
	public ScriptParamAX getParam(String szName) {
		ScriptParam sp = sps.getParam(szName);
		
		// An unknown name returns null to the script rather than an empty wrapper.
		if (sp == null)			
			return null;
		
		ScriptParamAX spp = (ScriptParamAX) Context.getCurrentContext().newObject(getParentScope(), "ScriptParamAX");
		spp.sp = sp;
		return spp;
	}

	@JSFunction("applyChanges")
	public void applyChanges() {
		sps.applyChanges();
	}
	
	public String getClassName() {
		return "ScriptParametersAX";
	}

}
