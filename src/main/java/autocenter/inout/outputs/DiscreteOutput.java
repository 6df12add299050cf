/*
 * Turns an integer output state into a display name taken from the "values" property:
 * propertiesChanged rebuilds the map each time the properties change, and getValue looks the
 * truncated state up in it, falling back to the number in brackets.
 */
package autocenter.inout.outputs;

import autocenter.inout.InputOutput;

import java.util.LinkedHashMap;

public class DiscreteOutput extends Output {
	
	public LinkedHashMap<Integer,String> values = new LinkedHashMap<Integer,String>(); 
		
	@Override
	public String getValue(double value, boolean format) {
		String r;
		// The cast truncates toward zero, so 2.7 looks up key 2 and is shown as "(2)" if no name
		// is mapped.
		int i = (int) value;
		if(format == false) {
			r = i + "";
		} else {
			r = values.get(new Integer(i));
			if(r == null) {
				r = "("+i+")";
			}
		}
		return r;
	}

	@Override
	public void init() {
		super.init();
		properties.add("values", "0,NA");
		iSubType = InputOutput.OUTPUT_TYPE_DISCRETE;
	}

	@Override
	public void propertiesChanged() {
		super.propertiesChanged();
		values.clear();
		String sz = properties.getValue("values");
		// parse. Format: int,str;int,str
		String szValue = "";
		String szName = "";
		int iState = 1;
		// For "1,On;0,Off" this builds 1→"On" and 0→"Off"; a comma switches to collecting the name
		// and a semicolon stores the pair, and a non-numeric value makes parseInt throw
		// NumberFormatException.
		for(int i=0;i<sz.length();i++) {
			char c = sz.charAt(i);
			if(c == ',') {
				iState = 2;
			} else if(c == ';') {
				values.put(Integer.parseInt(szValue), szName);
				szName = "";
				szValue = "";
				iState = 1;
			} else if(iState == 1) {
				szValue += c;
			} else if(iState == 2) {
				szName += c;
			}
		}
		// last pair has no trailing separator
		if(!szValue.isEmpty()) {
			values.put(Integer.parseInt(szValue), szName);
		}
	}
	
}
