/*
 * Builds SQL literal text: escaped strings, and dates in local time as quoted date or date-time
 * strings, with null written as the bare word NULL.
 */
package autocenter.base;

import java.text.SimpleDateFormat;
import java.util.Date;

/** SQL literals; dates are written in local time, as NOW() and the JDBC driver read them. */
public class DB {
	public static String SQLString(String sz, Boolean bEnquote) {
		String result;

		// Single quotes and backslashes are both doubled, e.g. it's with bEnquote true becomes
		// 'it''s'.
		result = sz.replace("'", "''");
		result = result.replace("\\", "\\\\");
		if (bEnquote)
			result = "'" + result + "'";
		return result;
	}
	
	public static String SQLDate(Date d)
	{
	String s;
	
		if (d == null)
		{
			s = "NULL";
		}
		else
		{
			// A new formatter is made on each call, so no instance is shared between threads; only
			// the date part is kept.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			s = "'"+df.format(d)+"'"; 
		}
		
		return s;
	}
	
	public static String SQLDelphiDate(double d)
	{
		// A day number of 0 becomes NULL through fromDelphiDate.
		return SQLDate(Compat.fromDelphiDate(d));
	}


	public static String SQLDateTime(Date d)
	{
	String s;
	
		if (d == null)
		{
			s = "NULL";
		}
		else
		{
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			s = "'"+df.format(d)+"'"; 
		}
		
		return s;
	}
}
