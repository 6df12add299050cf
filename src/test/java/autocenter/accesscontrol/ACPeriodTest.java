/*
 * Checks ACPeriod.validate against a time-of-day window, a date range and weekday rules. It also
 * checks that dates survive the conversion used for storage, and that an unreadable database row
 * makes create fail; tests that change the default time zone restore it.
 */
package autocenter.accesscontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import autocenter.base.Compat;

import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.Test;

/** The access period rules: time of day (across midnight too), dates, weekdays in local time. */
public class ACPeriodTest
{
	private static Date at(int day, int hour)
	{
		// Month 0 is January in GregorianCalendar, and the date is built in the default time zone,
		// which some tests change first.
		return new GregorianCalendar(2024, 0, day, hour, 0).getTime(); // 2024-01-01 is a Monday
	}

	@Test
	public void timeOfDayAndDates()
	{
		ACPeriod p = new ACPeriod();
		// The window 22:00 to 06:00 runs across midnight, so 23:00 and 05:00 pass and noon fails.
		p.dayFrom = 22 / 24.0;
		p.dayTo = 6 / 24.0;
		assertEquals(ACPeriod.OK, p.validate(at(3, 23)));
		assertEquals(ACPeriod.OK, p.validate(at(3, 5)));
		assertEquals(ACPeriod.DAYPERIODNOTVALID, p.validate(at(3, 12)));
		// The range runs from Jan 2 00:00 to Jan 4 00:00, so Jan 1 23:00 is too early and Jan 4
		// 23:00 too late.
		p.validFrom = Compat.toDelphiDate(at(2, 0));
		p.validTo = Compat.toDelphiDate(at(4, 0));
		assertEquals(ACPeriod.NOTYETVALID, p.validate(at(1, 23)));
		assertEquals(ACPeriod.NOLONGERVALID, p.validate(at(4, 23)));
	}

	@Test
	public void datesKeepTheirHourWhenStored()
	{
		TimeZone tz = TimeZone.getDefault();
		// Sydney is on daylight saving time in January and not in July, so the round trip is
		// checked under both offsets.
		TimeZone.setDefault(TimeZone.getTimeZone("Australia/Sydney"));
		try
		{
			Date summer = new GregorianCalendar(2024, 0, 15, 8, 0).getTime(), winter = new GregorianCalendar(2024, 6, 15, 8, 0).getTime();
			assertEquals(summer, Compat.fromDelphiDate(Compat.toDelphiDate(summer))); // as store writes a period
			assertEquals(winter, Compat.fromDelphiDate(Compat.toDelphiDate(winter)));
		}
		finally
		{
			TimeZone.setDefault(tz);
		}
	}

	@Test
	public void aRowThatCannotBeReadGivesNoPeriod()
	{
		// the driver refuses a zero date in todate; the row's times and week come after it
		ResultSet rs = (ResultSet) Proxy.newProxyInstance(ResultSet.class.getClassLoader(), new Class<?>[] { ResultSet.class },
				(o, m, a) -> {
					// Every column except todate and weekdef answers with a timestamp; todate
					// throws, and create must pass the SQLException on.
					if ("todate".equals(a[0]))
						throw new SQLException("Zero date value prohibited");
					return "weekdef".equals(a[0]) ? "" : new Timestamp(at(2, 8).getTime());
				});
		assertThrows(SQLException.class, () -> ACPeriod.create(rs));
	}

	@Test
	public void weekdaysAreLocal()
	{
		TimeZone tz = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		try
		{
			ACPeriod p = new ACPeriod();
			p.bPerDay = true;
			p.days[0].bActive = true; // Monday, 08:00 to 09:00
			p.days[0].validFrom = 8 / 24.0;
			p.days[0].validTo = 9 / 24.0;
			// One minute past 08:00 on Monday lies inside the 08:00 to 09:00 window, 10:00 lies
			// outside it, and Tuesday has no active day.
			assertEquals(ACPeriod.OK, p.validate(new Date(at(1, 8).getTime() + 60000)));
			assertEquals(ACPeriod.DAYPERIODNOTVALID, p.validate(at(1, 10)));
			assertEquals(ACPeriod.DAYNOTVALID, p.validate(at(2, 8)));
		}
		finally
		{
			TimeZone.setDefault(tz);
		}
	}
}
