/*
 * Formats and parses the app's date strings: yyyy-MM-dd local dates, HH:mm times, month-day pairs
 * and display dates in the device locale. Every machine-readable form goes through format with
 * Locale.US, while display forms use the device locale. All parsing goes through
 * parseFbFormatDate, which returns null on bad input so each caller can choose its own fallback.
 */
package com.wellavio.today.util;

import android.content.Context;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates in the "Fb format" are yyyy-MM-dd local dates; times are HH:mm. Months passed as ints are
 * zero-based, as the DatePicker gives them.
 */
public class TimeUtils {
	private static final String FB_DATE_FORMAT = "yyyy-MM-dd";
	private static final String TIME_FORMAT = "HH:mm";

	/**
	 * Locale.US keeps the digits ASCII and the form fixed whatever the device locale. A new
	 * SimpleDateFormat is made on each call because one shared instance would not be thread-safe.
	 */
	private static String format(String pattern, Date date) {
		return new SimpleDateFormat(pattern, Locale.US).format(date);
	}

	public static String getTodayInFbFormat() {
		return format(FB_DATE_FORMAT, new Date());
	}

	/**
	 * The given month (zero-based) and day in the current year.
	 */
	public static String getTodayInFbFormat(int month, int day) {
		// Zero years back keeps the current year.
		return getYearsAgoTodayInFbFormat(0, month, day);
	}

	public static String getYearsAgoTodayInFbFormat(int years) {
		Calendar cal = Calendar.getInstance();
		// Calendar.add keeps the month and clamps the day, so going back one year from February 29
		// lands on February 28.
		cal.add(Calendar.YEAR, -years);
		return format(FB_DATE_FORMAT, cal.getTime());
	}

	/**
	 * The given month (zero-based) and day, that many years before the current year; February 29
	 * falls back to February 28 in a year without it.
	 */
	public static String getYearsAgoTodayInFbFormat(int years, int month, int day) {
		Calendar cal = Calendar.getInstance();
		// The day is set to 1 first so that getActualMaximum measures the target month. Setting
		// day 31 first in a 30-day month would roll over into the next month. For example, month 3
		// with day 31 becomes day 30.
		cal.set(cal.get(Calendar.YEAR) - years, month, 1);
		cal.set(Calendar.DAY_OF_MONTH, Math.min(day, cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
		return format(FB_DATE_FORMAT, cal.getTime());
	}

	private static Date parseFbFormatDate(String date) {
		if (date == null) {
			return null;
		}
		SimpleDateFormat sdf = new SimpleDateFormat(FB_DATE_FORMAT, Locale.US);
		// Strict parsing rejects impossible values such as month 13 or day 32 instead of rolling
		// them over.
		sdf.setLenient(false);
		try {
			return sdf.parse(date);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * {yyyy, MM, dd} of an Fb-format date, or null when it is not one.
	 */
	public static String[] getYMD(String date) {
		Date d = parseFbFormatDate(date);
		if (d == null) {
			return null;
		}
		// Formatting the parsed date again pads each part, so a one-digit month or day in the
		// input still comes back as two digits, such as "05".
		return format(FB_DATE_FORMAT, d).split("-");
	}

	/**
	 * The first and last millisecond of that local day, or null when the date is not in Fb format.
	 */
	public static long[] fbFormatDateToUnixTimeRangeInMillis(String date) {
		Date d = parseFbFormatDate(date);
		if (d == null) {
			return null;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		// This is local midnight, since the parsed date carries no time of day.
		long first = cal.getTimeInMillis();
		// Adding one calendar day, not 86,400,000 ms, keeps the range right on 23- or 25-hour days
		// around a clock change. The end is one millisecond before the next midnight.
		cal.add(Calendar.DAY_OF_MONTH, 1);
		return new long[]{first, cal.getTimeInMillis() - 1};
	}

	/**
	 * {date, time} of a moment in local time.
	 */
	public static String[] unixTimeToFbFormatDateTime(long millis) {
		Date d = new Date(millis);
		return new String[]{format(FB_DATE_FORMAT, d), format(TIME_FORMAT, d)};
	}

	/**
	 * {MM, dd} of today, the order and padding of a Facebook birthday (MM/dd/yyyy).
	 */
	public static String[] getTodayMonthDay() {
		return format("MM-dd", new Date()).split("-");
	}

	/**
	 * Today's month and day written as the current locale writes them.
	 */
	public static String getTodayLocalMonthDay() {
		Locale locale = Locale.getDefault();
		String pattern = android.text.format.DateFormat.getBestDateTimePattern(locale, "MMMMd");
		return new SimpleDateFormat(pattern, locale).format(new Date());
	}

	/**
	 * Today at the given hour and minute, in milliseconds.
	 */
	public static long getTodayTime(int hour, int minute) {
		Calendar cal = Calendar.getInstance();
		// Calendar is lenient, so out-of-range values roll over; for example, hour 24 gives 00:00
		// of the next day.
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	public static boolean isSameDay(long a, long b) {
		// Compares local calendar days, so 23:59 and 00:01 of the next day count as different days
		// though they are two minutes apart.
		return format(FB_DATE_FORMAT, new Date(a)).equals(format(FB_DATE_FORMAT, new Date(b)));
	}

	/**
	 * The date as the device shows a medium date, e.g. "Dec 15, 2025".
	 */
	public static String convertFbFormatDateToDisplayDate(Context context, String date) {
		Date d = parseFbFormatDate(date);
		if (d == null) {
			// Anything unparseable, null included, is returned unchanged.
			return date;
		}
		DateFormat df = android.text.format.DateFormat.getMediumDateFormat(context);
		return df.format(d);
	}

	public static String getDayOfWeekFromFbFormatDate(Context context, String date) {
		Date d = parseFbFormatDate(date);
		if (d == null) {
			return "";
		}
		return new SimpleDateFormat("EEEE", Locale.getDefault()).format(d);
	}
}
