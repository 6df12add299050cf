/*
 * Holds a script's parameter list; getParam and applyChanges reach back to the owning Script to
 * load and save.
 */
package autocenter.scripting;

import autocenter.base.BaseObject;
import autocenter.base.Context;
import autocenter.base.MemoryStream;
import autocenter.base.Properties;

public class ScriptParameters extends Properties<ScriptParam> {	
	public ScriptParameters(Context ctx, BaseObject parent) {
		super(ctx, new Class[]{ScriptParam.class}, parent);
	}
	
	public ScriptParam getParam(String key) {
		// Lets the owner load stored values before the lookup.
		if (Script.class.isInstance(parent)) {
			((Script) parent).readParams();
		}
		return get(key);
	}
	
	public ScriptParam addParam(String szName, String szValue, String szDefaultValue, String szDescription, String szShortName) {
		ScriptParam sp = get(szName);
		// An existing parameter keeps its value; short name, default and description are refreshed
		// every time.
		if (sp == null) {
			sp = (ScriptParam) ScriptParam.create(ScriptParam.class, this.ctx, this, szName);
			sp.setValue(szValue);
			add(sp);
		}
		sp.setShortName(szShortName);
		sp.setDefaultValue(szDefaultValue);
		sp.setDescription(szDescription);
		return sp;
	}
	
	private boolean bStoreError=false;
	
	/**
	 * bStoreError logs a run of failures only once, and the next success logs the recovery.
	 */
	public void applyChanges() {
		if (Script.class.isInstance(parent)) {
			try {
				((Script)parent).storeParams();
				if (bStoreError) {
					Log("Params saving restored");
					bStoreError = false;
				}
			}
			catch (Throwable t) {
				if (!bStoreError) {
					Log(t);
					bStoreError = true;
				}
			}
		}
	}

	public void serialize(MemoryStream mem, boolean changesOnly) {
		int n = 0;
		
		// The count is computed first because it is written before the items; both loops use the
		// same isChanged test, so they agree.
		if (changesOnly) {
			for (ScriptParam sp:items) {
				if (sp.isChanged())
					n++;
			}
		}
		else
			n = items.size();
		
		mem.writeInt(n);
		for (ScriptParam sp:items) {
			if (changesOnly && !sp.isChanged())
				continue;
			sp.serialize(mem);
		}
	}
}
