/*
 * Parses a query string such as "?a=1&b=2" into ordered name/value pairs, and get returns the
 * first value with a matching name, or "" when there is none.
 */
package autocenter.http;

import java.util.ArrayList;

public class QParams extends ArrayList<QParams.QParam>
{
	String szRequest;
	
	public QParams()
	{
		szRequest = "";
	}
	
	public static QParams fromString(String sz)
	{
		QParams result = new QParams();
		String szName = "";
		String szValue = "";
		// State 1 collects the name and state 2 the value; "=" switches state and "&" ends a pair,
		// and pairs with an empty name are dropped. For example, "?target=x&action=list" gives
		// target=x and action=list.
		int iState = 1;
		for (int i = 0; i < sz.length(); i++)
		{
			char c = sz.charAt(i);
			if ((i == 0) && (c == '?'))
				; // skip a leading '?'
			else if (c == '&')
			{
				if (szName.length() != 0)
					result.add(QParam.Create(szName, szValue));
				szName = ""; szValue = ""; iState = 1;
			}
			else if (c == '=')
				iState = 2;
			else if ((c == '\r') || (c == '\n'))
				break;
			else if (iState == 1)
				szName += c;
			else if (iState == 2)
				szValue += c;
			else if (iState == 0)
				result.szRequest += c;
		}
		if (szName.length() > 0)
			result.add(QParam.Create(szName, szValue));
		return result;
	}
	
	public String get(String szName)
	{
		// A linear scan, so with duplicate names the first one wins.
		for (QParam q : this)
			if (q.szName.equals(szName))
				return q.szValue;
		return "";
	}
		
	public static final class QParam
	{
		final String szName, szValue;
		
		public QParam(String szName, String szValue)
		{
			this.szName = szName;
			this.szValue = szValue;
		}
		
		public static QParam Create(String szName, String szValue)
		{
			return new QParam(szName, szValue);	
		}
	}
}
