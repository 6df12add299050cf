/*
 * Shows an integer reading as a name taken from a "value,name;" list, which is parsed into a map
 * each time the properties change.
 */
package autocenter.inout.inputs;

import autocenter.inout.InputOutput;

import java.util.HashMap;

public class DiscreteInput extends Input {

	public void init()
	{
		super.init();
		properties.add("values","0,NA");
		iSubType=InputOutput.INPUT_TYPE_DISCRETE;
	}
	
	HashMap<Integer, String> values=new HashMap<Integer, String>();
	
	public String getValue(double dValue, boolean formatted)
	{
		// The reading is truncated toward zero, so 2.9 shows entry 2; the unformatted form is this
		// integer.
		int i=(int)dValue;
		String r;
		if(!formatted)
		{
			r=""+i;
		} else
		{
		
			r=values.get(new Integer(i));
			// Values with no name in the list show in parentheses, e.g. "(7)".
			if(r==null) r="("+i+")";		
		}
		
		return r;
	}

	@Override
	public void propertiesChanged()
	{
		super.propertiesChanged();
		// Cleared first so entries removed from the property don't survive.
		values.clear();
		String sz=properties.getValue("values");
		String szValue="";
		String szName="";
		int iState=1;
		// The format is "value,name;". An entry is stored when its ';' or the end is read, and a
		// non-integer value throws.
		for(int i=0;i<sz.length();i++)
		{
			char c=sz.charAt(i); 
			if(c==',') iState=2; else
			if(c==';')
			{
				values.put(Integer.parseInt(szValue),szName);
				szName="";
				szValue="";
				iState=1;
			} else
			if(iState==1) szValue+=c; else
			if(iState==2) szName+=c;					
		}
		// The default "0,NA" is stored by this step, mapping 0 to "NA".
		if(!szValue.equals("")) values.put(Integer.parseInt(szValue),szName);
	}

}
