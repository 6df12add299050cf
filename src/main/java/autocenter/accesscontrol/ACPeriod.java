/*
 * A validity period for access: an overall date range, a daily time window and optional
 * per-weekday windows. All of them are doubles from Compat.toDelphiDate whose fractional part is
 * used as the time of day. It can be copied, streamed in a fixed order, and read from and written
 * to a database row. validate checks a moment against it and returns OK or the code of the first
 * check that fails.
 */
package autocenter.accesscontrol;

import autocenter.base.Compat;
import autocenter.base.DB;
import autocenter.base.Logger;
import autocenter.base.MemoryStream;
import autocenter.db.Database;

import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Date;

public class ACPeriod
{
	public static final int OK = 0;
	public static final int NOTYETVALID = 1;
	public static final int NOLONGERVALID = 2;
	public static final int DAYNOTVALID = 3;
	public static final int DAYPERIODNOTVALID = 4;
	public static final int NOTVALID = 5;	
	
	public class ACDay
	{
		public boolean bActive;
		public double validFrom;
		public double validTo;
	}
	
	public double validFrom;
	public double validTo;
	public double dayFrom;
	public double dayTo;
	public boolean bPerDay;
	/**
	 * Index 0 is Monday and 6 is Sunday; the constructor fills every slot, and copyTo writes into
	 * the target's existing entries.
	 */
	public ACDay[] days = new ACDay[7];

	public ACPeriod()
	{
		for (int i = 0; i < days.length; i++)
			days[i] = new ACDay();
	}

	public void copyTo(ACPeriod to)
	{
		to.validFrom = validFrom;
		to.validTo = validTo;
		to.dayFrom = dayFrom;
		to.dayTo = dayTo;
		to.bPerDay = bPerDay;
		for (int i = 0; i < days.length; i++)
		{
			to.days[i].bActive = days[i].bActive;
			to.days[i].validFrom = days[i].validFrom;
			to.days[i].validTo = days[i].validTo;
		}
	}
	
	/**
	 * deserialize must read the same fields in this same order.
	 */
	public void serialize(MemoryStream mem)
	{
		mem.writeDouble(validFrom);
		mem.writeDouble(validTo);
		mem.writeDouble(dayFrom);
		mem.writeDouble(dayTo);
		mem.writeBoolean(bPerDay);
		for (int i = 0; i < days.length; i++)
		{
			mem.writeBoolean(days[i].bActive);
			mem.writeDouble(days[i].validFrom);
			mem.writeDouble(days[i].validTo);
		}
	}
	
	public void deserialize(MemoryStream mem)
	{
		validFrom = mem.readDouble();
		validTo = mem.readDouble();
		dayFrom = mem.readDouble();
		dayTo = mem.readDouble();
		bPerDay = mem.readBoolean();
		for (int i = 0; i < days.length; i++)
		{
			days[i].bActive = mem.readBoolean();
			days[i].validFrom = mem.readDouble();
			days[i].validTo = mem.readDouble();
		}
	}

	// A row that can't be read throws: a partly read period would grant too much.
	public static ACPeriod create(ResultSet rs) throws Throwable
	{
		ACPeriod r = new ACPeriod();
		try
		{
			r.validFrom = Compat.toDelphiDate(rs.getTimestamp("fromdate"));
			r.validTo = Compat.toDelphiDate(rs.getTimestamp("todate"));
			r.dayFrom = Compat.toDelphiDate(rs.getTimestamp("fromtime"));
			r.dayTo = Compat.toDelphiDate(rs.getTimestamp("totime"));
			r.setWeekDef(rs.getString("weekdef"));
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			throw t;
		}
		return r;
	}
	
	// Week definition as hex: per-day flag, then for each day active flag, from and to times
	private String getWeekDef()
	{
		MemoryStream mem = new MemoryStream();
		mem.writeByte(bPerDay ? 1 : 0);
		for (int i = 0; i < days.length; i++)
		{
			mem.writeByte(days[i].bActive ? 1 : 0);
			mem.writeDouble(days[i].validFrom);
			mem.writeDouble(days[i].validTo);
		}
		byte[] buf = new byte[mem.position()];
		mem.rewind();
		mem.readBuf(buf, 0, buf.length);
		return Logger.DumpBuf(buf, "");
	}
	
	private void setWeekDef(String sz)
	{
		// Anything but 240 hex characters, that is 120 bytes = 1 per-day flag + 7 × (1 flag + two
		// 8-byte doubles), clears the per-day setup.
		if (sz == null || sz.length() != 240)
		{
			bPerDay = false;
			for (int i = 0; i < days.length; i++)
			{
				days[i].validFrom = 0;
				days[i].validTo = 0;
				days[i].bActive = false;
			}
		}
		else
		{
			MemoryStream mem = new MemoryStream();
			mem.put(Compat.fromHexString(sz), 0, 120);
			mem.rewind();
			bPerDay = mem.readByte() != 0;
			for (int i = 0; i < days.length; i++)
			{
				days[i].bActive = mem.readByte() != 0;
				days[i].validFrom = mem.readDouble();
				days[i].validTo = mem.readDouble();
			}
		}
	}

	// Without a database (XML configuration) the period is kept in memory only.
	public void store(Database db, String szTable, String szWhere) throws Throwable
	{
		if (db == null)
			return;
		// szWhere selects the row; the period's values are converted back to timestamps and the
		// week definition is written as hex.
		db.addLow("UPDATE " + szTable + " SET fromdate = " + DB.SQLDateTime(Compat.fromDelphiDate(validFrom)) + ", " +
				"todate = " + DB.SQLDateTime(Compat.fromDelphiDate(validTo)) + ", " +
				"fromtime = " + DB.SQLDateTime(Compat.fromDelphiDate(dayFrom)) + ", " + 
				"totime = " + DB.SQLDateTime(Compat.fromDelphiDate(dayTo)) + ", " +
				"weekdef = '" + getWeekDef() + "'" + " WHERE " + szWhere, false);
	}
		

	public int validate(Date date)
	{
		int r = OK;
		// Local time, as the times of day in dt
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		double dt = Compat.toDelphiDate(date);
		// Only the fractional parts are compared, so the daily window ignores which date dayFrom
		// and dayTo carry.
		double dFrom = dayFrom % 1;
		double dTo = dayTo % 1;
		double dt1 = dt % 1;
		// Time range crossing midnight
        if (dFrom > dTo)
        {
        	// Example: a window from 22:00 to 06:00 is 0.9167 to 0.25, so dTo becomes 1.25; 02:00
        	// (0.0833) lies before dFrom and becomes 1.0833, inside the range.
        	dTo++;
        	if (dt1 < dFrom)
        		dt1++;
        }
        // Equal from and to times mean no daily restriction; a validFrom or validTo whose date
        // part is zero means no bound on that side.
        if (dFrom != dTo && (dt1 < dFrom || dt1 > dTo))
			r = DAYPERIODNOTVALID;
		else if (Math.floor(validFrom) != 0 && validFrom > dt)
			r = NOTYETVALID;
		else if (Math.floor(validTo) != 0 && validTo < dt)
			r = NOLONGERVALID;
		else
		{
			if (bPerDay)
			{
				// Monday = 0 ... Sunday = 6
				int dw = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
				dFrom = days[dw].validFrom % 1;
				dTo = days[dw].validTo % 1;
				dt1 = dt % 1;
		        if (dFrom > dTo)
		        {
		        	dTo++;
		        	if (dt1 < dFrom)
		        		dt1++;
		        }
				// An inactive day fails outright, and an active day with equal times is open all
				// day.
				if (!days[dw].bActive)
					r = DAYNOTVALID;
				else if (dFrom != dTo)
				{
					if (dt1 < dFrom || dt1 > dTo)
						r = DAYPERIODNOTVALID;
				}
			}
		}
		return r;
	}

}
