/*
 * Formats epoch milliseconds as text in the device's default time zone and locale, using a new
 * SimpleDateFormat per call since that class must not be shared across threads without
 * synchronization.
 */
package com.fenretec.mobile.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class WMTimeUtils
{
  public static String getFormattedDate(final long time)
  {
    // Full weekday name, two-digit day and full month name, with no year.
    SimpleDateFormat formatter = new SimpleDateFormat("EEEE dd MMMM");
    Calendar cal = Calendar.getInstance();
    TimeZone tz = cal.getTimeZone();
    formatter.setTimeZone(tz);
    return formatter.format(new Date(time));
  }

  public static String getFormattedTime(final long time)
  {
    // hh is the 12-hour clock, so a is needed for the AM or PM marker.
    SimpleDateFormat formatter = new SimpleDateFormat("hh:mm a");
    Calendar cal = Calendar.getInstance();
    TimeZone tz = cal.getTimeZone();
    formatter.setTimeZone(tz);
    return formatter.format(new Date(time));
  }

	public static String getFormattedDateTime(final long time) 
	{
		SimpleDateFormat formatter = new SimpleDateFormat("dd MMM hh:mm a");
		Calendar cal = Calendar.getInstance();
		TimeZone tz = cal.getTimeZone();
		formatter.setTimeZone(tz);
		return formatter.format(new Date(time));
	}
}
