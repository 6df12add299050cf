/*
 * Converts between java.util.Date and a day-count double measured in local wall-clock time, with 0
 * standing for null, and parses hex text into bytes.
 */
package autocenter.base;

import java.util.Date;

public class Compat {
	public static final long DATEOFFSET = 2209161600L;
	
	public static double toDelphiDate(Date date) {
		if (date == null) {
			return 0;
		} else {
			// Shifts milliseconds by DATEOFFSET seconds and by the zone offset (getTimezoneOffset
			// gives minutes, negative east of UTC), then divides into days; in a UTC zone the Java
			// epoch gives 2209161600000 / 86400000 = 25569.0.
			return (((double)date.getTime() + DATEOFFSET * 1000L - (long)date.getTimezoneOffset() * 60 * 1000) / (24 * 60 * 60 * 1000));
		}
	}

	public static Date fromDelphiDate(double date) {
		if (date == 0) {
			return null;
		} else {
			// The offset of that date, not today's: a summer date read in winter keeps its hour.
			long t = Math.round(date * 24 * 60 * 60) * 1000 - DATEOFFSET * 1000;
			return (new Date(t + (long)new Date(t).getTimezoneOffset()*60*1000));
		}
	}

	public static byte[] fromHexString(String sz)
	{
		// Each output byte comes from two characters, so the length must be even; digits and
		// A-F/a-f become nibble values, e.g. "1f" gives 1*16 + 15 = 31.
		byte[] b = sz.getBytes();
		byte[] r = new byte[b.length / 2];
		for (int i = 0; i < b.length; i+=2)
		{
			if (b[i] >= 0x30 && b[i] <= 0x39)
				b[i] -= 0x30;
			else if (b[i] >= 0x41 && b[i] <= 0x46)
				b[i] -= 0x41-10;
			else if (b[i] >= 0x61 && b[i] <= 0x66)
				b[i] -= 0x61-10;
			if (b[i+1] >= 0x30 && b[i+1] <= 0x39)
				b[i+1] -= 0x30;
			else if (b[i+1] >= 0x41 && b[i+1] <= 0x46)
				b[i+1] -= 0x41-10;
			else if (b[i+1] >= 0x61 && b[i+1] <= 0x66)
				b[i+1] -= 0x61-10;
			r[i/2] = (byte)(b[i]*16 + b[i+1]);
		}
		
		return r;
	}
}
