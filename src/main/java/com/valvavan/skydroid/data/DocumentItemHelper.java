/*
 * Static helpers that turn document metadata into display text: icon sizes scaled by aspect ratio,
 * file extensions, durations, byte counts and dates. The date methods share one mutable Calendar
 * and lock on it while they set its time and zone, so one caller's set-then-read is never
 * interleaved with another's. The week, year and year-start cutoffs, the current year and the
 * locale are all captured once, when the class loads. The relative-day checks compare whole-day
 * millisecond buckets, shifted by the device's current UTC offset.
 */
package com.valvavan.skydroid.data;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.SkydroidApplication;

import java.math.RoundingMode;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Holds a collection of utility methods for UI tasks relating to DocumentItems.
 */
public final class DocumentItemHelper {
	private DocumentItemHelper() {
	}

	/**
	 * Scales the height by the item's aspect ratio and truncates toward zero: ratio 1.5 and height
	 * 100 give 150. A null item, or a ratio of zero or less, falls back to a square icon.
	 */
	public static int getIconWidthForGivenHeight(DocumentItem item, int height) {
		if (item == null) return height;
		float iconAspectRatio = item.getIconAspectRatio();
		return iconAspectRatio > 0f ? (int)(height * iconAspectRatio) : height;
	}

	/**
	 * Inverse of the width helper: width 150 with ratio 1.5 gives 100. Dividing only when the
	 * ratio is positive avoids division by zero.
	 */
	public static int getIconHeightForGivenWidth(DocumentItem item, int width) {
		if (item == null) return width;
		float iconAspectRatio = item.getIconAspectRatio();
		return iconAspectRatio > 0f ? (int)(width / iconAspectRatio) : width;
	}

	/**
	 * Returns the text from the last dot onward, dot included. "a.tar.gz" gives ".gz" and "notes."
	 * gives ".". A null name, or a name with no dot, gives null.
	 */
	public static String getExtensionFromName(String name) {
		if (name != null) {
			int i = name.lastIndexOf(".");
			if (i >= 0) return name.substring(i);
		}
		return null;
	}

	/**
	 * Formats as [h:]mm:ss, printing hours only when nonzero. 3725 gives s=5, then 62 minutes
	 * gives m=2 and h=1, so "1:02:05". 75 gives "01:15", and negative input gives an empty string.
	 */
	public static String secondsToNiceTime(int seconds) {
		if (seconds < 0) return "";
		int s = seconds % 60;
		seconds /= 60;
		int m = seconds % 60;
		int h = seconds / 60;
		StringBuilder sb = new StringBuilder();
		if (h > 0) {
			sb.append(h);
			sb.append(':');
		}
		if (m < 10) sb.append('0');
		sb.append(m);
		sb.append(':');
		if (s < 10) sb.append('0');
		sb.append(s);
		return sb.toString();
	}

	private static final long KILOBYTE_BASE = 1000;
	private static final float MEGABYTE_BASE = (float)Math.pow(10, 6);
	private static final float GIGABYTE_BASE = (float)Math.pow(10, 9);
	private static final DecimalFormat DECIMAL_FORMAT;
	static {
		// Allows at most one fractional digit, rounds halves up and prints no trailing ".0". So
		// 1.25 becomes "1.3" and 2.0 becomes "2".
		DECIMAL_FORMAT = new DecimalFormat("#.#");
		DECIMAL_FORMAT.setRoundingMode(RoundingMode.HALF_UP);
	}

	/**
	 * -1 marks an unknown size and maps to a localized string. Thresholds are powers of 1000.
	 * Kilobytes are rounded to whole numbers (1500 gives "2KB"), while megabytes and gigabytes
	 * keep one decimal (1,250,000 gives "1.3MB").
	 */
	public static String sizeToNiceString(long bytes) {
		if (bytes == -1) return SkydroidApplication.getInstance().getString(R.string.unknown);
		if (bytes < KILOBYTE_BASE) return bytes + "B";
		if (bytes < MEGABYTE_BASE) return Math.round(bytes / (float)KILOBYTE_BASE) + "KB";
		if (bytes < GIGABYTE_BASE) return DECIMAL_FORMAT.format(bytes / MEGABYTE_BASE) + "MB";
		return DECIMAL_FORMAT.format(bytes / GIGABYTE_BASE) + "GB";
	}

	/**
	 * Expects a one-based month number as text: "3" maps to index 2, the third month name in the
	 * default locale. Non-numeric text throws NumberFormatException.
	 */
	public static String valueToMonthString(String s) {
		return DateFormatSymbols.getInstance().getMonths()[Integer.valueOf(s) - 1];
	}

	/**
	 * Unlike the string overload, this one takes a zero-based index, as Calendar.MONTH uses.
	 */
	public static String valueToMonthString(int i) {
		return DateFormatSymbols.getInstance().getMonths()[i];
	}

	private static final SimpleDateFormat DATE_FORMAT_MONTH_LONG = new SimpleDateFormat(
		"MMMM d", Locale.getDefault());
	private static final SimpleDateFormat DATE_FORMAT_MONTH_YEAR = new SimpleDateFormat(
		"MMMM yyyy", Locale.getDefault());
	private static final SimpleDateFormat DATE_FORMAT_DAY_IN_MONTH = new SimpleDateFormat(
		"d", Locale.getDefault());
	/**
	 * rfc3339 date format.
	 */
	public static final SimpleDateFormat RTC = new SimpleDateFormat(
		"yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
	/**
	 * Shared mutable calendar. Every method that sets its time or zone holds its monitor for the
	 * whole sequence.
	 */
	private static final Calendar REUSABLE_CALENDAR = Calendar.getInstance();
	/**
	 * Captured at class load, so later locale changes do not reach getLocale.
	 */
	private static Locale locale = Locale.getDefault();
	public static final int THIS_YEAR = REUSABLE_CALENDAR.get(Calendar.YEAR);

	public static String dateToNiceString(Date date, boolean alwaysShowYear) {
		return dateToNiceString(date, alwaysShowYear, true);
	}

	/**
	 * Returns the literal "Unknown" for null, and localized "today" or "yesterday" when the day
	 * checks match. Otherwise it returns the long month name in the captured locale plus the day
	 * of month. ", year" is appended when alwaysShowYear is set or the date is not after
	 * yearStart.
	 */
	public static String dateToNiceString(Date date, boolean alwaysShowYear, boolean isLocal) {
		synchronized (REUSABLE_CALENDAR) {
			if (date == null) {
				return "Unknown";
			}
			// The time is set before the zone, so the fields read below are computed for this
			// instant in the chosen zone.
			REUSABLE_CALENDAR.setTime(date);
			if (!isLocal) {
				REUSABLE_CALENDAR.setTimeZone(TimeZone.getTimeZone("GMT"));
			} else {
				REUSABLE_CALENDAR.setTimeZone(TimeZone.getDefault());
			}
			if (isReallyToday(date, isLocal)) {
				return SkydroidApplication.getInstance().getResources().getString(
					R.string.today);
			} else if (isReallyYesterday(date, isLocal)) {
				return SkydroidApplication.getInstance().getResources().getString(
					R.string.yesterday);
			} else {
				String dateStr = REUSABLE_CALENDAR.getDisplayName(Calendar.MONTH, Calendar.LONG,
					getLocale()) + " "
					+ REUSABLE_CALENDAR.get(Calendar.DAY_OF_MONTH);
				if (alwaysShowYear || !isSameYear(date)) {
					dateStr += ", " + REUSABLE_CALENDAR.get(Calendar.YEAR);
				}
				return dateStr;
			}
		}
	}

	public static String dateToTimestamp(java.util.Date date, boolean isLocal) {
		SimpleDateFormat timestampSdf;
		// Picks a 24-hour or 12-hour pattern from the device setting. The formatter is built per
		// call, so it needs no shared lock.
		if (android.text.format.DateFormat.is24HourFormat(SkydroidApplication.getInstance()))
			timestampSdf = new SimpleDateFormat("HH:mm");
		else
			timestampSdf = new SimpleDateFormat("h:mma");
		synchronized (REUSABLE_CALENDAR) {
			REUSABLE_CALENDAR.setTime(date);
			if (!isLocal) {
				REUSABLE_CALENDAR.setTimeZone(TimeZone.getTimeZone("GMT"));
				timestampSdf.setTimeZone(TimeZone.getTimeZone("GMT)"));
			}
			return timestampSdf.format(date);
		}
	}

	/**
	 * Joins the relative date and the time of day with the localized "at" word, padded by spaces.
	 */
	public static String dateTimeToNiceString(Date date, boolean alwaysShowYear, boolean isLocal) {
		if (date != null) {
			String atStr = " " +
				SkydroidApplication.getInstance().getResources().getString(R.string.at) + " ";
			return dateToNiceString(date, alwaysShowYear, isLocal) + atStr
				+ dateToTimestamp(date, isLocal);
		}
		return "Unknown";
	}

	/**
	 * Gives month/day/year with no zero padding, read in GMT or in the device zone, e.g. "3/5/"
	 * followed by the four-digit year.
	 */
	public static String dateToShortDateString(Date date, boolean isLocal) {
		String ret;
		synchronized (REUSABLE_CALENDAR) {
			REUSABLE_CALENDAR.setTime(date);
			if (!isLocal) {
				REUSABLE_CALENDAR.setTimeZone(TimeZone.getTimeZone("GMT"));
			} else {
				REUSABLE_CALENDAR.setTimeZone(TimeZone.getDefault());
			}
			// Calendar months are zero-based.
			ret = (REUSABLE_CALENDAR.get(Calendar.MONTH) + 1) + "/"
				+ REUSABLE_CALENDAR.get(Calendar.DAY_OF_MONTH)
				+ "/" + REUSABLE_CALENDAR.get(Calendar.YEAR);
		}
		return ret;
	}

	/**
	 * Floors the offset-shifted current time to a multiple of 24 hours. With a +3 hour offset at
	 * 23:00 UTC, the shifted time is 02:00 of the next day, so that next day's start is returned.
	 */
	private static long getToday() {
		long localOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
		long oneDayMillis = TimeUnit.DAYS.toMillis(1);
		// Add the local offset so the day is computed in local time rather than GMT.
		long gmtCurrentDayMillis = (new Date().getTime() + localOffset) / oneDayMillis;
		return gmtCurrentDayMillis * oneDayMillis;
	}

	public static boolean isReallyToday(Date d, boolean isLocal) {
		long localOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
		// Shifting a local date by the same offset puts it in getToday's frame. The result is true
		// from the day start up to and including the next day start.
		long currentDayMillis = d.getTime() + (isLocal ? localOffset : 0) - getToday();
		long oneDayMillis = TimeUnit.DAYS.toMillis(1);
		return currentDayMillis >= 0 && currentDayMillis <= oneDayMillis;
	}

	/**
	 * The window starts 24 hours before getToday and excludes whatever isReallyToday accepts, so
	 * the shared boundary instant counts as today.
	 */
	public static boolean isReallyYesterday(Date d, boolean isLocal) {
		long lastDayMillis = TimeUnit.DAYS.toMillis(1);
		long startOfLastDayMillis = getToday() - lastDayMillis;
		long localOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
		long startOfInputDayISTMillis = d.getTime() + (isLocal ? localOffset : 0) -
			startOfLastDayMillis;
		return !isReallyToday(d, isLocal) &&
			startOfInputDayISTMillis >= 0 &&
			startOfInputDayISTMillis <= lastDayMillis;
	}

	/**
	 * True for shifted times from the start of seven days ago up to the start of yesterday, minus
	 * whatever isReallyYesterday accepts.
	 */
	public static boolean isReallyFiveDaysFromYesterday(Date d, boolean isLocal) {
		long lastDayMillis = TimeUnit.DAYS.toMillis(1);
		long startOfYesterdayMillis = getToday() - lastDayMillis;
		long start7DaysAgoMillis = getToday() - (7 * lastDayMillis);

		long localOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
		long startOfInputDayISTMillis = d.getTime() + (isLocal ? localOffset : 0);
		return !isReallyYesterday(d, isLocal) &&
			startOfYesterdayMillis - startOfInputDayISTMillis >= 0 &&
			startOfInputDayISTMillis - start7DaysAgoMillis >= 0;
	}

	/**
	 * Null gives "Unknown"; otherwise the result is the month name and year in the default locale.
	 */
	public static String dateToNiceMonthString(Date date) {
		synchronized (REUSABLE_CALENDAR) {
			if (date == null) {
				return "Unknown";
			}
			REUSABLE_CALENDAR.setTime(date);
			REUSABLE_CALENDAR.setTimeZone(TimeZone.getDefault());
			if (isLastTwelveMonths(date)) {
				return DATE_FORMAT_MONTH_YEAR.format(date);
			} else {
				return DATE_FORMAT_MONTH_YEAR.format(date);
			}
		}
	}

	/**
	 * With bNumberOnly the result is just the day of month ("5"); otherwise it is the month name
	 * and day.
	 */
	public static String dateToNiceDayString(Date date, boolean bNumberOnly) {
		if (date != null) {
			if (bNumberOnly) {
				return DATE_FORMAT_DAY_IN_MONTH.format(date);
			} else {
				return DATE_FORMAT_MONTH_LONG.format(date);
			}
		}
		return "Unknown";
	}

	public static Locale getLocale() {
		return locale;
	}

	/**
	 * Compares against a cutoff fixed at class load, so this window does not move while the
	 * process runs.
	 */
	public static boolean isLastTwelveMonths(Date date) {
		return yearAgo.before(date);
	}

	public static boolean isThisWeek(Date date) {
		return weekAgo.before(date);
	}

	public static Date weekAgo = createWeekAgo();
	public static Date yearAgo = createYearAgo();
	public static Date yearStart = createYearStart();

	/**
	 * Takes one week before class load, then moves it forward by the device's UTC offset at that
	 * instant.
	 */
	private static Date createWeekAgo() {
		Calendar aWeekAgo = Calendar.getInstance();
		aWeekAgo.add(Calendar.WEEK_OF_YEAR, -1);
		aWeekAgo.setTimeInMillis(aWeekAgo.getTimeInMillis() +
			TimeZone.getDefault().getOffset(aWeekAgo.getTimeInMillis()));
		return aWeekAgo.getTime();
	}

	private static Date createYearAgo() {
		Calendar aYearAgo = Calendar.getInstance();
		aYearAgo.add(Calendar.YEAR, -1);
		aYearAgo.setTimeInMillis(aYearAgo.getTimeInMillis() +
			TimeZone.getDefault().getOffset(aYearAgo.getTimeInMillis()));
		return aYearAgo.getTime();
	}

	/**
	 * Takes the first moment of January first of the current year in the device zone, plus one
	 * millisecond, then shifts it by the UTC offset.
	 */
	private static Date createYearStart() {
		Calendar januaryFirst = Calendar.getInstance();
		januaryFirst.set(Calendar.DAY_OF_YEAR, 1);
		januaryFirst.set(Calendar.HOUR_OF_DAY, 0);
		januaryFirst.set(Calendar.MINUTE, 0);
		januaryFirst.set(Calendar.SECOND, 0);
		januaryFirst.set(Calendar.MILLISECOND, 1);
		januaryFirst.setTimeInMillis(januaryFirst.getTimeInMillis() +
			TimeZone.getDefault().getOffset(januaryFirst.getTimeInMillis()));
		return januaryFirst.getTime();
	}

	/**
	 * Converts both dates to calendars in the default zone and delegates. A null argument throws
	 * IllegalArgumentException.
	 */
	public static boolean isSameDay( Date date1, Date date2 )
	{
		if (date1 == null || date2 == null)
		{
			throw new IllegalArgumentException("The dates must not be null");
		}
		Calendar cal1 = Calendar.getInstance();
		cal1.setTime(date1);
		Calendar cal2 = Calendar.getInstance();
		cal2.setTime(date2);
		return isSameDay(cal1, cal2);
	}

	public static boolean isSameMonth( Date date1, Date date2 )
	{
		if (date1 == null || date2 == null)
		{
			throw new IllegalArgumentException("The dates must not be null");
		}
		Calendar cal1 = Calendar.getInstance();
		cal1.setTime(date1);
		Calendar cal2 = Calendar.getInstance();
		cal2.setTime(date2);
		return isSameMonth(cal1, cal2);
	}

	/**
	 * Days match only when era, year and day of year all match, each read in its own calendar's
	 * zone.
	 */
	public static boolean isSameDay( Calendar cal1, Calendar cal2 )
	{
		if (cal1 == null || cal2 == null)
		{
			throw new IllegalArgumentException("The dates must not be null");
		}
		return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
			cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
			cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
	}

	public static boolean isSameMonth( Calendar cal1, Calendar cal2 )
	{
		if (cal1 == null || cal2 == null)
		{
			throw new IllegalArgumentException("The dates must not be null");
		}
		return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
			cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
			cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH));
	}

	/**
	 * True for any date strictly after yearStart, future years included.
	 */
	public static boolean isSameYear(final Date d) {
		if (d == null) {
			throw new IllegalArgumentException("The date must not be null");
		}
		return yearStart.before(d);
	}

	/**
	 * Shows the upper bound first. ", year" is added only when the upper date's year differs from
	 * the current one. The same day gives a single month and day. The same month gives the upper
	 * month and day followed by the lower day number, e.g. "month 9 - 5". Otherwise both full
	 * month-and-day values are shown.
	 */
	public static String datesToNiceRangeString(DocumentItem upperBound, DocumentItem lowerBound) {
		Date upperDate = upperBound.getDateForDisplay();
		Date lowerDate = lowerBound.getDateForDisplay();
		Calendar c = Calendar.getInstance();
		Calendar upperBoundDate = Calendar.getInstance();
		upperBoundDate.setTime(upperDate);
		String year = "";
		if (c.get(Calendar.YEAR) != upperBoundDate.get(Calendar.YEAR)) {
			year = ", " + upperBoundDate.get(Calendar.YEAR);
		}

		if (isSameDay(upperDate, lowerDate)) {
			return dateToNiceDayString(upperDate, false) + year;
		} else if (isSameMonth(upperDate, lowerDate)) {
			return dateToNiceDayString(upperDate, false) + " - "
				+ dateToNiceDayString(lowerDate, true)
				+ year;
		} else {
			return
				dateToNiceDayString(upperDate, false) + " - "
					+ dateToNiceDayString(lowerDate, false)
					+ year;
		}
	}
}
