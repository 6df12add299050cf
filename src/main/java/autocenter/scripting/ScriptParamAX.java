/*
 * Exposes one ScriptParam to Rhino script code: the lowercase value getter returns
 * getCurrentValue, resolved to today's period for complex params, while Value reads and writes the
 * raw stored string.
 */
package autocenter.scripting;

import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSGetter;
import org.mozilla.javascript.annotations.JSSetter;

public class ScriptParamAX extends ScriptableObject implements Debuggable {
	@JSGetter("description")
	public String getdescription() {
		return sp.description;
	}
	@JSGetter("name")
	public String getname() {
		return sp.szName;
	}
	@JSGetter("Name")
	public String getName() {
		return sp.szName;
	}	
	@JSGetter("value")
	public String getvalue() {
		return sp.getCurrentValue();
	}	
	@JSGetter("Value")
	public String getValue() {
		return sp.value;
	}
	/**
	 * Assigns the field directly, leaving szOldValue alone, so a differing value makes isChanged
	 * true and a client's next storeParams sends it.
	 */
	@JSSetter("Value")
	public void setValue(String value) {
		this.sp.value = value;
	}
	
	public String getClassName() {
		return "ScriptParamAX";
	}
	public ScriptParam sp;
	

	public String getDebugValue() {
		return "[param " + sp.szName + " = " + sp.value + "]";
	}
}
