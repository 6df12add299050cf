/*
 * Converts a raw analog reading into a shown value in one of three ways, chosen by the "type"
 * property: offset plus multiply ("0"), a lookup in a ";"-separated list ("1"), or a divider
 * resistance followed by interpolation between configured points ("2"). Any other type passes the
 * reading through unchanged. propertiesChanged parses "points" and "values" into the reference
 * list and the value array that getValue reads, so settings take effect only after it runs. A
 * parsing exception leaves the result as "ERR".
 */
package autocenter.inout.inputs;

import java.util.ArrayList;

public class AnalogInput extends Input{

	@Override
	public void init()
	{
		super.init();
		iSubType=INPUT_TYPE_ANALOG;
		properties.add("offset", "0");
		properties.add("multiply", "1");
		properties.add("values", "");
		properties.add("type", "0");
		properties.add("knownR", "");
		properties.add("points", "");
	}
	
	/**
	 * Full-scale raw reading; the type "2" divider formula uses it to scale the reading.
	 */
	public double getMaxValue()
	{
		return 255;
	}
	
	ArrayList<ReferencePoint> reference = new ArrayList<ReferencePoint>();
	class ReferencePoint
	{
		Double dX;
		Double dY;
	}
	/**
	 * Finds the first pair of consecutive points whose x range, ascending or descending, contains
	 * dX, and returns the y on the line through them. Example: points (0,10) and (100,30) give
	 * a=0.2 and b=10, so dX=50 returns 20. Fewer than two points, or no enclosing pair, return
	 * NaN.
	 */
	private double getByReference(double dX)
	{
		int i1=-1;
		double dRes=Double.NaN;
		try
		{
			if(reference.size()<=1)
				throw new Throwable("["+dX+"] missing reference points");
			
			for(int i=0;i<reference.size()-1;i++)
			{
				if((reference.get(i).dX<reference.get(i+1).dX) && dX>=reference.get(i).dX && dX<=reference.get(i+1).dX)
				{
					i1=i;
					break;
				}
				if((reference.get(i).dX>reference.get(i+1).dX) && dX>=reference.get(i+1).dX && dX<=reference.get(i).dX)
				{
					i1=i;
					break;
				}
			}
			if(i1==-1)
				throw new Throwable("["+dX+"] reference not defined");
			
			if(reference.get(i1).dX==reference.get(i1+1).dX)
				throw new Throwable("["+dX+"] ambiguous reference");
			
			double a=(reference.get(i1+1).dY-reference.get(i1).dY);
			a=a/(reference.get(i1+1).dX-reference.get(i1).dX);
			double b=reference.get(i1).dY-(reference.get(i1).dX*a);
			
			dRes=a*dX+b;
			
		} catch(Throwable t)
		{
		}
		
		return dRes;
	}
	
	@Override
	public String getValue(double dValue, boolean formatted)
	{
		String sz="ERR";
		try
		{
			String szCalcType=properties.getValue("type");
			
			if(szCalcType.equals("2"))
			{
				//Resistance from a known resistor, then interpolated on the reference points
				double dKnown_R=Double.parseDouble(properties.getValue("knownR"));
				
				// A full-scale reading would make 1-dValue/getMaxValue() zero in the divider
				// formula below, so it is reported as INF.
				if(dValue==getMaxValue())
					sz="INF";
				else
				{
					// Example: knownR=10000 and a reading at half scale give 10000*0.5/0.5 = 10000.
					// A knownR of 0 skips this step and interpolates the raw reading.
					if(dKnown_R!=0)
						dValue=(dKnown_R*dValue/getMaxValue())/(1-(dValue/getMaxValue()));
	
					dValue=getByReference(dValue);
					sz=super.getValue(dValue,formatted);
				}
			} else
			if(szCalcType.equals("0"))
			{
				//Linear
				dValue=Double.parseDouble(properties.getValue("offset"))+
				Double.parseDouble(properties.getValue("multiply"))*dValue;
				
				sz=super.getValue(dValue, formatted);					
			} else
			if(szCalcType.equals("1"))
			{
				//Value list
				int iValue=(int)Math.round(dValue); 
				// The reading is rounded to pick a list entry; readings below 0 or not below the
				// list length give "N/D".
				sz=(dValue>=0 && dValue<values.length)?values[iValue]:"N/D"; 
			} else
			{
				sz=super.getValue(dValue, formatted);
			}
		} catch(Throwable t)
		{
		}
		
		return sz;
	}

	
	String[] values=new String[0];
	@Override
	public void propertiesChanged()
	{
		super.propertiesChanged();

		//Points: "x,y;x,y;..."
		{
			String sz=properties.getValue("points");
			String szX="";
			String szY="";
			int iState=1;
			// The list is rebuilt from scratch on each change, so points removed from the property
			// are gone.
			reference.clear();
			
			// A trailing ';' is appended so the last pair is stored by the same branch as the
			// others, e.g. "0,10;100,30" becomes "0,10;100,30;".
			if(sz.length()>0 && sz.charAt(sz.length()-1)!=';')
				sz+=";";
			
			for(int i=0;i<sz.length();i++)
			{
				if(sz.charAt(i)==',') iState=2; else
				if(sz.charAt(i)==';')
				{
					// A point is added only when both halves have text; a non-numeric half throws
					// out of propertiesChanged.
					if(!szX.equals("") && !szY.equals(""))
					{
						ReferencePoint r=new ReferencePoint();
						r.dX=Double.parseDouble(szX);
						r.dY=Double.parseDouble(szY);
						reference.add(r);
						
						szX=""; szY="";
					}
					iState=1;
				} else
				if(iState==1) szX+=sz.charAt(i); else
				if(iState==2) szY+=sz.charAt(i);
			}	
		}
		
		// Entries are indexed from 0 in list order, as type "1" reads them: "off;on" maps 0 to
		// "off" and 1 to "on".
		values=properties.getValue("values").split(";");
		// Refreshes the cached dValue once the new points and values are in place.
		dValue=getValue();
	}
}
