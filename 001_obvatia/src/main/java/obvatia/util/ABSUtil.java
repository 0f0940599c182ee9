/*
 * Static helpers for all programs. They cover date conversion and arithmetic around a private
 * calendar set to ISO weeks, string padding and checks, rounding, SQL in-lists kept to 1000 items
 * each, and list, file, process and version helpers. A timer registry for heartbeat logging is
 * also kept here. Most date methods return java.sql.Date values with the time cleared, by going
 * through calendar(), clear() and toSQLDate(). Day counts go through daysBetween on those cleared
 * days, so the time of day does not change them. The shared mutable state is hashToRevision,
 * newSchedulingMechanism and snmpTimers, and only snmpTimers is guarded by a lock.
 */
package obvatia.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import obvatia.bl.applicationaccess.ReportParam;
import obvatia.exceptions.ServerArchipelException;

/**
 * Static helpers shared by server, client and report server: dates and weeks, padding,
 * rounding, fixed-length strings, SQL "in" lists, files and versions.
 *
 * Conventions: a "long date" is a date written as yyyyMMdd (0 stands for no date); the ABS day
 * of week runs from 1 (Monday) to 7 (Sunday); weeks are ISO weeks (Monday first, the first week
 * holds at least four days of the year).
 */
public class ABSUtil {

	/**
	 * Used only by the heartbeat task of createAndScheduleSNMPTimer.
	 */
	private static final Logger log = Logger.getLogger(ABSUtil.class);

	/** Oracle accepts at most 1000 expressions in one "in" list. */
	private static final int MAX_SQL_IN = 1000;

	/** Maps the hash of a server build to the revision of its database pack script. */
	public static final Map<String, Long> hashToRevision = new HashMap<String, Long>();

	/** Whether the plant processes are scheduled by the new scheduling mechanism. */
	public static boolean newSchedulingMechanism = true;

	/**
	 * Holds one timer per agent type; every access is synchronized on the map itself.
	 */
	private static final HashMap<AbsSnmpAgentType, Timer> snmpTimers = new HashMap<AbsSnmpAgentType, Timer>();

	/** The programs that report their state to the monitoring agent. */
	public enum AbsSnmpAgentType {
		APPSERVER, CLIENT, REPORTSERVER
	}

	/** Thrown when a patch library stands behind the library it patches in the class path. */
	public static class WrongClassPathOrder extends Exception {
		private static final long serialVersionUID = 1L;

		public WrongClassPathOrder(String message) {
			super(message);
		}
	}

	/** A boolean that can be handed to a method and changed there. */
	public static class MyBoolean implements java.io.Serializable {
		private static final long serialVersionUID = 1L;
		private boolean value;

		public MyBoolean() {
			this(false);
		}

		public MyBoolean(boolean value) {
			this.value = value;
		}

		public boolean getValue() {
			return value;
		}

		public void setValue(boolean value) {
			this.value = value;
		}

		public boolean booleanValue() {
			return value;
		}
	}

	/** Orders flags by their position in the list of allowed flags; flags not listed go last. */
	public static class MyFlagComparator implements Comparator<Object> {
		private final List<?> allowedFlags;

		public MyFlagComparator(List<?> allowedFlags) {
			this.allowedFlags = allowedFlags;
		}

		public int compare(Object o1, Object o2) {
			// Integer.compare avoids the overflow that subtracting an Integer.MAX_VALUE position
			// would cause.
			return Integer.compare(position(o1), position(o2));
		}

		private int position(Object flag) {
			// indexOf matches by equals. A null list or an unlisted flag ranks Integer.MAX_VALUE,
			// so such flags sort after all listed ones and tie with each other. With the list [A,
			// B], B ranks 1 and C ranks last.
			int i = allowedFlags == null ? -1 : allowedFlags.indexOf(flag);
			return i < 0 ? Integer.MAX_VALUE : i;
		}
	}

	private ABSUtil() {
	}

	// ------------------------------------------------------------------ calendar basics

	private static Calendar calendar() {
		// The calendar uses the default time zone and is then forced to Monday-first weeks with at
		// least four days in the first week. That makes week numbers the same in every locale.
		Calendar cal = new GregorianCalendar();
		cal.setFirstDayOfWeek(Calendar.MONDAY);
		cal.setMinimalDaysInFirstWeek(4);
		// Lenient mode lets out-of-range fields roll over, which fromLongToDate,
		// getLastMonthDate(year, 0) and setWeekDate rely on. For example, month index -1 becomes
		// December of the year before.
		cal.setLenient(true);
		return cal;
	}

	private static Calendar calendar(java.util.Date date) {
		Calendar cal = calendar();
		cal.setTime(date);
		return cal;
	}

	private static Calendar clear(Calendar cal) {
		// Sets the time to midnight in the default time zone, so two Dates of the same day end up
		// with equal milliseconds.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}

	private static java.sql.Date toSQLDate(Calendar cal) {
		// clear changes the calendar passed in, so callers hand over one that they own.
		return new java.sql.Date(clear(cal).getTimeInMillis());
	}

	private static java.sql.Date dayOf(java.util.Date date) {
		return toSQLDate(calendar(date));
	}

	/** Whole days from date1 to date2 (negative when date2 lies before date1). */
	private static long daysBetween(java.util.Date date1, java.util.Date date2) {
		// Converting to LocalDate and subtracting epoch days counts calendar days. A 23- or
		// 25-hour day at a daylight-saving change therefore still counts as one day, which
		// dividing milliseconds by 86400000 would not.
		LocalDate d1 = dayOf(date1).toLocalDate();
		LocalDate d2 = dayOf(date2).toLocalDate();
		return d2.toEpochDay() - d1.toEpochDay();
	}

	// ------------------------------------------------------------------ conversions

	/** Date to yyyyMMdd; no date gives 0. */
	public static long fromDateToLong(java.util.Date date) {
		if (date == null)
			return 0L;
		Calendar cal = calendar(date);
		// The year is multiplied by 10000 and the month by 100, and the day is added. The +1 turns
		// the 0-based Calendar month into 1 to 12, so month index 2 and day 7 contribute 300 + 7.
		return cal.get(Calendar.YEAR) * 10000L + (cal.get(Calendar.MONTH) + 1) * 100L + cal.get(Calendar.DAY_OF_MONTH);
	}

	/** yyyyMMdd to date; 0 (or less) gives null. */
	public static java.sql.Date fromLongToDate(long date) {
		if (date <= 0)
			return null;
		Calendar cal = calendar();
		// clear() drops the current time and fields, so the result is midnight. Leniency rolls a
		// day 0 or a month 13 into the neighbouring month instead of failing.
		cal.clear();
		// date / 10000 gives the year, date / 100 % 100 the month digits and date % 100 the day.
		cal.set((int) (date / 10000), (int) (date / 100 % 100) - 1, (int) (date % 100));
		return new java.sql.Date(cal.getTimeInMillis());
	}

	public static java.sql.Date fromLongToDate(Long date) {
		return date == null ? null : fromLongToDate(date.longValue());
	}

	public static ArrayList<Long> fromDateListToLongList(List<? extends java.util.Date> dates) {
		ArrayList<Long> result = new ArrayList<Long>();
		if (dates != null)
			for (java.util.Date d : dates)
				result.add(fromDateToLong(d));
		return result;
	}

	public static ArrayList<java.sql.Date> fromLongListToDateList(List<Long> dates) {
		ArrayList<java.sql.Date> result = new ArrayList<java.sql.Date>();
		if (dates != null)
			for (Long l : dates)
				result.add(fromLongToDate(l));
		return result;
	}

	/** Milliseconds to a timestamp; 0 (or less) gives null. */
	public static Timestamp fromLongToTimestamp(long millis) {
		return millis <= 0 ? null : new Timestamp(millis);
	}

	public static long fromTimestampToLong(Timestamp ts) {
		return ts == null ? 0L : ts.getTime();
	}

	public static java.sql.Date fromTimestampToDate(Timestamp ts) {
		return ts == null ? null : dayOf(ts);
	}

	/** HHmmss to a time of day; 0 gives midnight. */
	public static Time fromLongToTime(long time) {
		Calendar cal = calendar();
		cal.clear();
		// 143005 gives 14 h 30 min 5 s on the epoch day. Because the calendar is lenient, 250000
		// rolls into the next day instead of failing.
		cal.set(1970, Calendar.JANUARY, 1, (int) (time / 10000), (int) (time / 100 % 100), (int) (time % 100));
		return new Time(cal.getTimeInMillis());
	}

	/** Time of day to HHmmss; no time gives 0. */
	public static long fromTimeToLong(Time time) {
		if (time == null)
			return 0L;
		Calendar cal = calendar(time);
		// The reverse of fromLongToTime: 14:30:05 gives 143005, and milliseconds are dropped.
		return cal.get(Calendar.HOUR_OF_DAY) * 10000L + cal.get(Calendar.MINUTE) * 100L + cal.get(Calendar.SECOND);
	}

	public static int toInt(Object value, int defaultValue) {
		if (value == null)
			return defaultValue;
		// Numbers are cut by intValue, so 2.9 gives 2 and a long too large for an int wraps. Texts
		// are trimmed and parsed, and unparsable text such as "2.5" gives the default.
		if (value instanceof Number)
			return ((Number) value).intValue();
		try {
			return Integer.parseInt(value.toString().trim());
		}
		catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static long toLong(Object value, long defaultValue) {
		if (value == null)
			return defaultValue;
		if (value instanceof Number)
			return ((Number) value).longValue();
		try {
			return Long.parseLong(value.toString().trim());
		}
		catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static long readLongProperty(Properties props, String name, long defaultValue) {
		// A missing property reaches toLong as null and so gives the default.
		return props == null ? defaultValue : toLong(props.getProperty(name), defaultValue);
	}

	// ------------------------------------------------------------------ current date

	public static java.sql.Date getTruncSysdate() {
		// Today at midnight in the default time zone.
		return toSQLDate(calendar());
	}

	public static java.sql.Date newDate() {
		return getTruncSysdate();
	}

	/** Parses a date in the default date format; an unreadable text gives null. */
	public static java.sql.Date newDate(String date) {
		if (isEmpty(date))
			return null;
		try {
			// The short date format of the default locale is tried first and the JDBC form
			// yyyy-mm-dd second; if both fail, the result is null.
			return dayOf(getDefaultDateFormat().parse(date.trim()));
		}
		catch (ParseException e) {
			try {
				return java.sql.Date.valueOf(date.trim());
			}
			catch (IllegalArgumentException e2) {
				return null;
			}
		}
	}

	/** Parses a date in the given pattern; an unreadable text gives null. */
	public static java.sql.Date getDate(String date, String pattern) {
		if (isEmpty(date))
			return null;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(pattern);
			// Non-lenient, so parts out of range, such as month 13, are rejected instead of rolled
			// over. DateFormat.parse(String) reads only as much as it needs, so extra characters
			// after a full date are ignored.
			sdf.setLenient(false);
			return dayOf(sdf.parse(date));
		}
		catch (ParseException e) {
			return null;
		}
	}

	/** The day of date, time of day cleared. */
	public static java.sql.Date getDateClear(java.util.Date date) {
		return date == null ? null : dayOf(date);
	}

	/** The moment of date as a timestamp. */
	public static Timestamp getTimestamp(java.util.Date date) {
		return date == null ? null : new Timestamp(date.getTime());
	}

	public static java.sql.Date getABSMaxDate() {
		return java.sql.Date.valueOf("2099-12-31");
	}

	public static java.sql.Date getABSMinDate() {
		return java.sql.Date.valueOf("1900-01-01");
	}

	public static Timestamp getABSMaxTimestamp() {
		return new Timestamp(getABSMaxDate().getTime());
	}

	public static String getDateTime() {
		// Every date-to-text helper makes its own SimpleDateFormat, because one instance must not
		// be shared between threads.
		return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new java.util.Date());
	}

	public static String getCurrentDateTimeToString() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
	}

	public static String getCurrentDateToString() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
	}

	/** A timestamp written for file names: yyyyMMdd_HHmmss. */
	public static String getTimestampToString(Timestamp ts) {
		if (ts == null)
			return "";
		return new SimpleDateFormat("yyyyMMdd_HHmmss").format(ts);
	}

	/** Reads yyyy-MM-dd HH:mm:ss[.fff]; an unreadable text gives null. */
	public static Timestamp getTimestampFromString(String text) {
		if (isEmpty(text))
			return null;
		try {
			// Timestamp.valueOf needs yyyy-[m]m-[d]d hh:mm:ss[.f...] and throws
			// IllegalArgumentException for anything else, which is turned into null here.
			return Timestamp.valueOf(text.trim());
		}
		catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** Reads yyyyMMddHHmmss; an unreadable text gives null. */
	public static Timestamp getTimestampFromString2(String text) {
		if (isEmpty(text))
			return null;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			sdf.setLenient(false);
			return new Timestamp(sdf.parse(text.trim()).getTime());
		}
		catch (ParseException e) {
			return null;
		}
	}

	/** The given day at the current time of day. */
	public static Timestamp getTimestampForDateWithSystemTime(java.util.Date date) {
		if (date == null)
			return null;
		Calendar now = calendar();
		Calendar cal = calendar(date);
		// Copies hour, minute, second and millisecond of now onto the given day, so the day stays
		// and the clock time becomes the current one.
		cal.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
		cal.set(Calendar.MINUTE, now.get(Calendar.MINUTE));
		cal.set(Calendar.SECOND, now.get(Calendar.SECOND));
		cal.set(Calendar.MILLISECOND, now.get(Calendar.MILLISECOND));
		return new Timestamp(cal.getTimeInMillis());
	}

	public static Timestamp getSQLTimestamp(java.util.Date date, Time time) {
		return getSQLTimestamp(date, time, 0);
	}

	/** The given day at the given time of day, with the given milliseconds. */
	public static Timestamp getSQLTimestamp(java.util.Date date, Time time, int millis) {
		if (date == null)
			return null;
		// The day starts at midnight and keeps that time when no time is given. Only the
		// milliseconds are then set.
		Calendar cal = clear(calendar(date));
		if (time != null) {
			Calendar t = calendar(time);
			cal.set(Calendar.HOUR_OF_DAY, t.get(Calendar.HOUR_OF_DAY));
			cal.set(Calendar.MINUTE, t.get(Calendar.MINUTE));
			cal.set(Calendar.SECOND, t.get(Calendar.SECOND));
		}
		// Because of leniency, millis above 999 roll over into seconds.
		cal.set(Calendar.MILLISECOND, millis);
		return new Timestamp(cal.getTimeInMillis());
	}

	public static Timestamp removeMilliseconds(Timestamp ts) {
		if (ts == null)
			return null;
		Calendar cal = calendar(ts);
		cal.set(Calendar.MILLISECOND, 0);
		return new Timestamp(cal.getTimeInMillis());
	}

	// ------------------------------------------------------------------ formats

	public static DateFormat getDefaultDateFormat() {
		return DateFormat.getDateInstance(DateFormat.SHORT);
	}

	public static DateFormat getDefaultTimeFormat() {
		return DateFormat.getTimeInstance(DateFormat.SHORT);
	}

	public static String getABSDateFormatted(Locale locale, java.util.Date date) {
		if (date == null)
			return "";
		// A null locale uses the default locale.
		return DateFormat.getDateInstance(DateFormat.SHORT, locale == null ? Locale.getDefault() : locale).format(date);
	}

	/** The date in the pattern given, for the locale. */
	public static String getABSDateFormatted(Locale locale, String pattern, java.util.Date date) {
		if (date == null)
			return "";
		return new SimpleDateFormat(pattern, locale == null ? Locale.getDefault() : locale).format(date);
	}

	public static String formatSimpleDate(java.util.Date date) {
		if (date == null)
			return "";
		return new SimpleDateFormat("dd.MM.yyyy").format(date);
	}

	/** The pattern of the short date and medium time format of the locale. */
	public static String getDateTimePattern(Locale locale) {
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, locale);
		// The pattern can only be read from a SimpleDateFormat; any other format falls back to the
		// fixed pattern.
		if (df instanceof SimpleDateFormat)
			return ((SimpleDateFormat) df).toPattern();
		return "dd.MM.yyyy HH:mm:ss";
	}

	/** A locale from a language code ("de"), or language and country ("de_CH", "de-CH"). */
	public static Locale getLocale(String code) {
		if (code == null || code.trim().length() == 0)
			return Locale.getDefault();
		// The code is split at underscore or hyphen: "de-CH" gives language "de" and country "CH",
		// and a third part is used as the variant unchanged. A null or blank code gives the
		// default locale.
		String[] parts = code.trim().split("[_-]");
		if (parts.length == 1)
			return new Locale(parts[0].toLowerCase());
		if (parts.length == 2)
			return new Locale(parts[0].toLowerCase(), parts[1].toUpperCase());
		return new Locale(parts[0].toLowerCase(), parts[1].toUpperCase(), parts[2]);
	}

	public static Locale getLocaleFromString(String localeStr) {
		return getLocale(localeStr);
	}

	// ------------------------------------------------------------------ date arithmetic

	public static java.sql.Date getDatePlusDays(java.util.Date date, int days) {
		if (date == null)
			return null;
		Calendar cal = calendar(date);
		// Calendar.add carries into month and year, so adding 1 to the last day of a month gives
		// the 1st of the next month.
		cal.add(Calendar.DAY_OF_MONTH, days);
		return toSQLDate(cal);
	}

	public static java.sql.Date getDatePlusWeeks(java.util.Date date, int weeks) {
		return getDatePlusDays(date, 7 * weeks);
	}

	public static java.sql.Date getDatePlusMonths(java.util.Date date, int months) {
		if (date == null)
			return null;
		Calendar cal = calendar(date);
		// Adding months clamps the day, so the 31st plus one month lands on the last day of a
		// shorter month.
		cal.add(Calendar.MONTH, months);
		return toSQLDate(cal);
	}

	public static java.sql.Date getDatePlusYears(java.util.Date date, int years) {
		if (date == null)
			return null;
		Calendar cal = calendar(date);
		// The day is clamped here too: 29 February plus one year gives 28 February.
		cal.add(Calendar.YEAR, years);
		return toSQLDate(cal);
	}

	/** The day after date that falls on the given ABS day of week (1 Monday .. 7 Sunday). */
	public static java.sql.Date getNextDayAfterDate(java.util.Date date, int absDayOfWeek) {
		// The search starts the day after, so a date already on the wanted weekday gives the one a
		// week later. For a day number from 1 to 7, at most seven steps are taken.
		java.sql.Date d = getDatePlusDays(date, 1);
		while (getABSDayOfWeek(d) != absDayOfWeek)
			d = getDatePlusDays(d, 1);
		return d;
	}

	/** The day before date that falls on the given ABS day of week (1 Monday .. 7 Sunday). */
	public static java.sql.Date getPrevDayBeforeDate(java.util.Date date, int absDayOfWeek) {
		// Mirrors getNextDayAfterDate, starting the day before and stepping backwards.
		java.sql.Date d = getDatePlusDays(date, -1);
		while (getABSDayOfWeek(d) != absDayOfWeek)
			d = getDatePlusDays(d, -1);
		return d;
	}

	/** The Sunday ending the week before the week of date. */
	public static java.sql.Date getPrevEndOfWeekBeforeDate(java.util.Date date) {
		// A Wednesday (3) goes back 3 days to the Sunday before it; a Sunday (7) goes back 7 days
		// to the previous Sunday.
		return getDatePlusDays(date, -getABSDayOfWeek(date));
	}

	/** Whole days from date1 to date2 (negative when date2 lies before date1); none when a date is missing. */
	public static int getNoDaysInBetween(java.util.Date date1, java.util.Date date2) {
		if (date1 == null || date2 == null)
			return 0; // e.g. a new item never on stock (ScanProcedures.issueNonPoolUniqueItem)
		// The result is positive when date2 is later than date1.
		return (int) daysBetween(date1, date2);
	}

	/** Days from date1 to date2, never negative. */
	public static int getDaysBetween(java.util.Date date1, java.util.Date date2) {
		// The order of the arguments does not matter here.
		return (int) Math.abs(daysBetween(date1, date2));
	}

	/** Days from date1 to date2, signed. */
	public static int getNegDaysBetween(java.util.Date date1, java.util.Date date2) {
		return (int) daysBetween(date1, date2);
	}

	public static int diffInDays(java.util.Date date1, java.util.Date date2) {
		return (int) daysBetween(date1, date2);
	}

	/** Whole hours from ts1 to ts2. */
	public static long getNoHoursInBetween(java.util.Date ts1, java.util.Date ts2) {
		// Integer division cuts toward zero, so 90 minutes gives 1 and -90 minutes gives -1.
		// Neither argument may be null.
		return (ts2.getTime() - ts1.getTime()) / (60L * 60L * 1000L);
	}

	/** Whole weeks from date1 to date2, counted between the Mondays of their weeks. */
	public static int getNoWeeksInBetween(java.util.Date date1, java.util.Date date2) {
		// Both dates move to the Monday of their week first. A Sunday and the Monday after it
		// therefore count as 1 week, though they are one day apart.
		return (int) (daysBetween(getDateABSFirstDayOfWeek(date1), getDateABSFirstDayOfWeek(date2)) / 7);
	}

	/** Weeks from (year1, week1) to (year2, week2). */
	public static int getNoWeeksInBetween(int year1, int week1, int year2, int week2) {
		return getNoWeeksInBetween(getDateFromYearWeekDay(year1, week1, 1), getDateFromYearWeekDay(year2, week2, 1));
	}

	/** The number of week ends (Sundays) from date1 (excluded) up to date2 (included). */
	public static int getNoWeeksEndsInBetween(java.util.Date date1, java.util.Date date2) {
		// Both dates move to the Sunday of their week first. A Monday and the Sunday of the same
		// week count 0; a Sunday and the Monday after count 1.
		long days = daysBetween(getDateABSLastDayOfWeek(date1), getDateABSLastDayOfWeek(date2));
		return (int) (days / 7);
	}

	/** Whole months from date1 to date2 (by calendar month, day of month ignored). */
	public static int getMonthInBetween(java.util.Date date1, java.util.Date date2) {
		Calendar c1 = calendar(date1);
		Calendar c2 = calendar(date2);
		// Only year and month count, so the last day of one month and the first day of the next
		// differ by 1.
		return (c2.get(Calendar.YEAR) - c1.get(Calendar.YEAR)) * 12 + c2.get(Calendar.MONTH) - c1.get(Calendar.MONTH);
	}

	// ------------------------------------------------------------------ comparing

	/** Compares the days of two dates (time of day ignored); null comes first. */
	public static int compareSQLDates(java.util.Date date1, java.util.Date date2) {
		if (date1 == null)
			return date2 == null ? 0 : -1;
		if (date2 == null)
			return 1;
		// daysBetween(date2, date1) is positive when date1 is later, which gives the usual sign of
		// a comparator.
		long d = daysBetween(date2, date1);
		return d < 0 ? -1 : (d > 0 ? 1 : 0);
	}

	/** Compares two timestamps, to the millisecond or (ignoreTime) by day; null comes first. */
	public static int compareTimestamps(Timestamp ts1, Timestamp ts2, boolean ignoreTime) {
		// With ignoreTime the comparison goes by day, and nulls are ordered in the same way.
		if (ignoreTime)
			return compareSQLDates(ts1, ts2);
		if (ts1 == null)
			return ts2 == null ? 0 : -1;
		if (ts2 == null)
			return 1;
		return Long.compare(ts1.getTime(), ts2.getTime());
	}

	/** Compares the times of day of two times; null comes first. */
	public static int compareTimes(java.util.Date t1, java.util.Date t2) {
		if (t1 == null)
			return t2 == null ? 0 : -1;
		if (t2 == null)
			return 1;
		Calendar c1 = calendar(t1);
		Calendar c2 = calendar(t2);
		// Seconds since midnight. Milliseconds and the date part are left out, so only the clock
		// time counts.
		int s1 = c1.get(Calendar.HOUR_OF_DAY) * 3600 + c1.get(Calendar.MINUTE) * 60 + c1.get(Calendar.SECOND);
		int s2 = c2.get(Calendar.HOUR_OF_DAY) * 3600 + c2.get(Calendar.MINUTE) * 60 + c2.get(Calendar.SECOND);
		return Integer.compare(s1, s2);
	}

	public static int compareLongs(long l1, long l2) {
		return Long.compare(l1, l2);
	}

	public static int compareIntegers(int i1, int i2) {
		return Integer.compare(i1, i2);
	}

	/** Compares two texts; null comes first. */
	public static int compareStrings(String s1, String s2) {
		if (s1 == null)
			return s2 == null ? 0 : -1;
		if (s2 == null)
			return 1;
		return s1.compareTo(s2);
	}

	/** Compares (year1, week1) with (year2, week2). */
	public static int compareYearWeeks(int year1, int week1, int year2, int week2) {
		// year * 100 + week orders correctly because week numbers stay below 100, so (Y, 53) comes
		// before (Y+1, 1).
		return Integer.compare(year1 * 100 + week1, year2 * 100 + week2);
	}

	public static java.sql.Date getMaxDate(java.util.Date date1, java.util.Date date2) {
		// A tie gives date1's day. The result is always a new day-only date, not one of the
		// arguments.
		return compareSQLDates(date1, date2) >= 0 ? dayOf(date1) : dayOf(date2);
	}

	public static java.sql.Date getMinDate(java.util.Date date1, java.util.Date date2) {
		return compareSQLDates(date1, date2) <= 0 ? dayOf(date1) : dayOf(date2);
	}

	/** The later of two dates; a missing date gives the other one. */
	public static java.sql.Date getMaxDateAcceptNull(java.util.Date date1, java.util.Date date2) {
		if (date1 == null)
			return date2 == null ? null : dayOf(date2);
		if (date2 == null)
			return dayOf(date1);
		return getMaxDate(date1, date2);
	}

	/** The earlier of two dates; a missing date gives the other one. */
	public static java.sql.Date getMinDateAcceptNull(java.util.Date date1, java.util.Date date2) {
		if (date1 == null)
			return date2 == null ? null : dayOf(date2);
		if (date2 == null)
			return dayOf(date1);
		return getMinDate(date1, date2);
	}

	/** The later of two timestamps; a missing one gives the other one. */
	public static Timestamp getMaxTimestampAcceptNull(Timestamp ts1, Timestamp ts2) {
		if (ts1 == null)
			return ts2;
		if (ts2 == null)
			return ts1;
		// A tie gives ts1. Unlike the date helpers, the argument itself is returned, not a copy.
		return ts1.getTime() >= ts2.getTime() ? ts1 : ts2;
	}

	/** Whether date falls between dateActive and dateInactive (a missing bound is open; dateInactive excluded). */
	public static boolean isActive(java.util.Date dateActive, java.util.Date dateInactive) {
		java.sql.Date today = getTruncSysdate();
		// An activation date of today counts as active, and an inactivation date of today does
		// not. Something is active from its first day up to the day before its inactive date.
		return (dateActive == null || compareSQLDates(dateActive, today) <= 0) && (dateInactive == null || compareSQLDates(dateInactive, today) > 0);
	}

	/** Whether the list holds a date of the same day. */
	public static boolean containsDate(List<?> dates, java.util.Date date) {
		if (dates == null)
			return false;
		for (Object o : dates)
			if (o instanceof java.util.Date && compareSQLDates((java.util.Date) o, date) == 0)
				return true;
		return false;
	}

	// ------------------------------------------------------------------ days, weeks, months, years

	/** 1 (Monday) .. 7 (Sunday). */
	public static int getABSDayOfWeek(java.util.Date date) {
		// DAY_OF_WEEK does not depend on the first-day-of-week setting, so any calendar would give
		// the same weekday.
		return fromJavaToABSDayOfWeek(calendar(date).get(Calendar.DAY_OF_WEEK));
	}

	/** Calendar.SUNDAY (1) .. Calendar.SATURDAY (7) to 1 (Monday) .. 7 (Sunday). */
	public static int fromJavaToABSDayOfWeek(int javaDayOfWeek) {
		// Calendar numbers Sunday 1 to Saturday 7. Subtracting one makes Monday 1, and Sunday
		// becomes 7.
		return javaDayOfWeek == Calendar.SUNDAY ? 7 : javaDayOfWeek - 1;
	}

	/** 1 (Monday) .. 7 (Sunday) to Calendar.SUNDAY (1) .. Calendar.SATURDAY (7). */
	public static int fromABSToJavaDayOfWeek(int absDayOfWeek) {
		return absDayOfWeek == 7 ? Calendar.SUNDAY : absDayOfWeek + 1;
	}

	/** 1 (January) .. 12 to Calendar.JANUARY (0) .. Calendar.DECEMBER (11). */
	public static int fromABSToJavaMonth(int absMonth) {
		return absMonth - 1;
	}

	/** The name of the ABS day of week (1 Monday .. 7 Sunday) in the default locale. */
	public static String getDayOfTheWeek(int absDayOfWeek) {
		Calendar cal = calendar();
		// Only the weekday field is changed, and the display name depends only on that field.
		cal.set(Calendar.DAY_OF_WEEK, fromABSToJavaDayOfWeek(absDayOfWeek));
		return cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
	}

	public static int getDayOfMonth(java.util.Date date) {
		return calendar(date).get(Calendar.DAY_OF_MONTH);
	}

	/** The ISO week of date. */
	public static int getWeekNumber(java.util.Date date) {
		// WEEK_OF_YEAR follows the Monday-first, four-day rule of calendar(), so the last days of
		// December can be in week 1 of the next year.
		return calendar(date).get(Calendar.WEEK_OF_YEAR);
	}

	/** The year that the ISO week of date belongs to. */
	public static int getYearNumberOfWeek(java.util.Date date) {
		// getWeekYear gives the year of that week, which differs from the calendar year in such
		// cases.
		return calendar(date).getWeekYear();
	}

	/** {year of the week, week} of date. */
	public static int[] getYearWeekNumber(java.util.Date date) {
		return new int[] { getYearNumberOfWeek(date), getWeekNumber(date) };
	}

	/** yyww of date, e.g. "2607". */
	public static String getYYWK(java.util.Date date) {
		// Both parts are padded to two digits, so week 7 gives "07" and a week-year ending in 9
		// gives "09".
		return fill2chars(String.valueOf(getYearNumberOfWeek(date) % 100)) + fill2chars(String.valueOf(getWeekNumber(date)));
	}

	public static int getYearNumber(java.util.Date date) {
		return calendar(date).get(Calendar.YEAR);
	}

	/** 1 (January) .. 12. */
	public static int getMonthNumber(java.util.Date date) {
		return calendar(date).get(Calendar.MONTH) + 1;
	}

	public static int getYearNumberOfMonth(java.util.Date date) {
		return getYearNumber(date);
	}

	/** The month (1 .. 12) holding the Thursday of the week of date. */
	public static int getMonthNumberOfWeek(java.util.Date date) {
		// Monday plus 3 days is the Thursday. The month of that Thursday decides, the same rule
		// ISO uses for the year of a week.
		return getMonthNumber(getDatePlusDays(getDateABSFirstDayOfWeek(date), 3));
	}

	/** The number of ISO weeks (52 or 53) in the week-year of date. */
	public static int getWeeksInYear(java.util.Date date) {
		return getWeeksInYear(getYearNumberOfWeek(date));
	}

	/** The number of ISO weeks (52 or 53) in year. */
	public static int getWeeksInYear(int year) {
		Calendar cal = calendar();
		cal.clear();
		// 28 December always lies in the last ISO week of its year, so its week number is the
		// number of weeks in that year.
		cal.set(year, Calendar.DECEMBER, 28);
		return cal.get(Calendar.WEEK_OF_YEAR);
	}

	/** Whether (year2, week2) is the week following (year1, week1). */
	public static boolean areWeeksConsecutive(int year1, int week1, int year2, int week2) {
		if (year1 == year2)
			return week2 == week1 + 1;
		// Across a year change, the first week must be the last week of its year and the second
		// must be week 1.
		return year2 == year1 + 1 && week2 == 1 && week1 == getWeeksInYear(year1);
	}

	public static int getMaxDayOfMonth(int year, int month) {
		Calendar cal = calendar();
		cal.clear();
		cal.set(year, fromABSToJavaMonth(month), 1);
		// The actual maximum takes leap years into account, so February gives 29 or 28.
		return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/** The day of the ISO week of year on the ABS day of week (1 Monday .. 7 Sunday). */
	public static java.sql.Date getDateFromYearWeekDay(int year, int week, int absDayOfWeek) {
		Calendar cal = calendar();
		cal.clear();
		// setWeekDate reads the year as a week-year, so week 1 may start in December of the year
		// before.
		cal.setWeekDate(year, week, fromABSToJavaDayOfWeek(absDayOfWeek));
		return toSQLDate(cal);
	}

	public static java.sql.Date getDateFromYearWeekDayClear(int year, int week, int absDayOfWeek) {
		return getDateFromYearWeekDay(year, week, absDayOfWeek);
	}

	/** month runs from 1 (January) to 12. */
	public static java.sql.Date getDateFromYearMonthDay(int year, int month, int day) {
		Calendar cal = calendar();
		cal.clear();
		cal.set(year, fromABSToJavaMonth(month), day);
		return toSQLDate(cal);
	}

	/** The Sunday of the ISO week of year. */
	public static java.sql.Date getLastWeekDate(int year, int week) {
		return getDateFromYearWeekDay(year, week, 7);
	}

	/** The first day of the week of date, by the calendar of the default locale. */
	public static java.sql.Date getDateFirstDayOfWeek(java.util.Date date) {
		// Unlike the ABS methods, this one uses the calendar of the default locale, so the week
		// may start on Sunday or on Monday.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Adding 7 keeps diff between 0 and 6. With a Monday-first locale, a Sunday gives (1 - 2 +
		// 7) % 7 = 6 days back.
		int diff = (cal.get(Calendar.DAY_OF_WEEK) - cal.getFirstDayOfWeek() + 7) % 7;
		cal.add(Calendar.DAY_OF_MONTH, -diff);
		return toSQLDate(cal);
	}

	/** The last day of the week of date, by the calendar of the default locale. */
	public static java.sql.Date getDateLastDayOfWeek(java.util.Date date) {
		return getDatePlusDays(getDateFirstDayOfWeek(date), 6);
	}

	/** The Monday of the week of date. */
	public static java.sql.Date getDateABSFirstDayOfWeek(java.util.Date date) {
		// A Wednesday (3) moves by 1 - 3 = -2 days to its Monday.
		return getDatePlusDays(date, 1 - getABSDayOfWeek(date));
	}

	/** The Sunday of the week of date. */
	public static java.sql.Date getDateABSLastDayOfWeek(java.util.Date date) {
		// A Wednesday (3) moves 7 - 3 = 4 days forward to its Sunday.
		return getDatePlusDays(date, 7 - getABSDayOfWeek(date));
	}

	/** The ABS day number of the last day of the week (Sunday). */
	public static int getLastDayOfWeek() {
		return 7;
	}

	public static java.sql.Date getDateFirstDayOfMonth(java.util.Date date) {
		Calendar cal = calendar(date);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		return toSQLDate(cal);
	}

	public static java.sql.Date getDateLastDayOfMonth(java.util.Date date) {
		Calendar cal = calendar(date);
		cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
		return toSQLDate(cal);
	}

	/** The last day of the month before the month of date. */
	public static java.sql.Date getLastMonthDate(java.util.Date date) {
		// The first of the month minus one day is the last day of the month before, across a year
		// change too.
		return getDatePlusDays(getDateFirstDayOfMonth(date), -1);
	}

	/** The last day of the month (1 to 12; 0 is December of the year before) of the year. */
	public static java.sql.Date getLastMonthDate(int year, int month) {
		Calendar cal = calendar();
		cal.clear();
		// month - 1 is the 0-based Calendar month, and leniency rolls month 0 (index -1) into
		// December of the year before. The day is set to 1 first, so getActualMaximum looks at the
		// intended month.
		cal.set(year, month - 1, 1);
		cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
		return toSQLDate(cal);
	}

	/** date itself when it is the last day of its month, else the last day of the month before. */
	public static LocalDate lastDayOfTheMonthBeforeOrIncluding(LocalDate date) {
		// For a date in the middle of a month, the result is the first of its month minus one day.
		if (date.getDayOfMonth() == date.lengthOfMonth())
			return date;
		return date.withDayOfMonth(1).minusDays(1);
	}

	/** How often the ABS day of week (1 Monday .. 7 Sunday) falls in the month of date. */
	public static int getNoOfWeekdayOfMonth(java.util.Date date, int absDayOfWeek) {
		int count = 0;
		java.sql.Date d = getDateFirstDayOfMonth(date);
		java.sql.Date last = getDateLastDayOfMonth(date);
		// Walks every day of the month, 28 to 31 steps.
		while (compareSQLDates(d, last) <= 0) {
			if (getABSDayOfWeek(d) == absDayOfWeek)
				count++;
			d = getDatePlusDays(d, 1);
		}
		return count;
	}

	/** The days from fromDate to toDate (both included) that fall on the Java day of week. */
	public static ArrayList<java.sql.Date> getWeekDayOccurrencesInInterval(java.util.Date fromDate, java.util.Date toDate, int javaDayOfWeek) {
		ArrayList<java.sql.Date> result = new ArrayList<java.sql.Date>();
		if (fromDate == null || toDate == null)
			return result;
		java.sql.Date d = dayOf(fromDate);
		// A fromDate later than toDate gives an empty list.
		while (compareSQLDates(d, toDate) <= 0) {
			// javaDayOfWeek uses Calendar's numbering (Sunday 1 to Saturday 7), not the ABS
			// numbering.
			if (calendar(d).get(Calendar.DAY_OF_WEEK) == javaDayOfWeek)
				result.add(d);
			d = getDatePlusDays(d, 1);
		}
		return result;
	}

	/** Every day from startDate to endDate, both included. */
	public static ArrayList<java.sql.Date> calculateAllDatesInPeriod(java.util.Date startDate, java.util.Date endDate) {
		ArrayList<java.sql.Date> result = new ArrayList<java.sql.Date>();
		if (startDate == null || endDate == null)
			return result;
		java.sql.Date d = dayOf(startDate);
		while (compareSQLDates(d, endDate) <= 0) {
			result.add(d);
			d = getDatePlusDays(d, 1);
		}
		return result;
	}

	/** Every Sunday from startDate to endDate, both included. */
	public static ArrayList<java.sql.Date> calculateAllEndOfWeekDates(java.util.Date startDate, java.util.Date endDate) {
		ArrayList<java.sql.Date> result = new ArrayList<java.sql.Date>();
		if (startDate == null || endDate == null)
			return result;
		// Starts at the Sunday of the start date's week, which is never before the start date.
		// That Sunday is returned only when it is not after endDate.
		java.sql.Date d = getDateABSLastDayOfWeek(startDate);
		while (compareSQLDates(d, endDate) <= 0) {
			result.add(d);
			d = getDatePlusDays(d, 7);
		}
		return result;
	}

	/**
	 * The period bounds for an ageing per month of accounts receivable: the report date, then the
	 * last days of the three months before it (with endOfMonth the report date moves to the last day of its month).
	 */
	public static ReportParam fillDateValuesForAggingMethodPerMonth(java.util.Date date, int aggingMethod, boolean endOfMonth) {
		ReportParam rp = new ReportParam();
		java.sql.Date reportDate = endOfMonth ? getDateLastDayOfMonth(date) : dayOf(date);
		rp.setDateValue(reportDate);
		// Taking the report month as M, dateValue2 is the end of M-1, dateValue3 the end of M-2
		// and dateValue4 the end of M-3. getDatePlusMonths clamps the day, so the step always
		// lands in the intended month.
		rp.setDateValue2(getLastMonthDate(reportDate));
		rp.setDateValue3(getLastMonthDate(getDatePlusMonths(reportDate, -1)));
		rp.setDateValue4(getLastMonthDate(getDatePlusMonths(reportDate, -2)));
		return rp;
	}

	// ------------------------------------------------------------------ padding and fixed-length strings

	/** The text cut or filled with blanks on the right to exactly length characters; null counts as empty. */
	public static String getFixLengthString(String text, int length) {
		// "ABC" with 5 gives "ABC  ", and "ABCDEF" with 5 gives "ABCDE".
		return rightPadAndTrim(text == null ? "" : text, length, ' ');
	}

	/** The number as text of exactly length characters, filled on the left with zeros (or blanks); longer numbers keep their last digits. */
	public static String getFixLengthLong(long value, int length, boolean leadingZeros) {
		// 42 with 5 and zeros gives "00042"; 1234567 with 4 gives "4567".
		return LeftPadAndTrim(String.valueOf(value), length, leadingZeros ? '0' : ' ');
	}

	/** Fills on the right up to length; a longer text stays as it is. */
	public static String rightPad(String text, int length, char c) {
		StringBuilder sb = new StringBuilder(text == null ? "" : text);
		while (sb.length() < length)
			sb.append(c);
		return sb.toString();
	}

	public static String RightPad(String text, int length, char c) {
		return rightPad(text, length, c);
	}

	/** Fills on the right up to length, cuts a longer text to length. */
	public static String rightPadAndTrim(String text, int length, char c) {
		String s = rightPad(text, length, c);
		// A length of 0 or less gives an empty text.
		return s.length() > length ? s.substring(0, Math.max(length, 0)) : s;
	}

	/** Fills on the left with blanks up to length; a longer text stays as it is. */
	public static String LeftPad(String text, int length) {
		return LeftPad(text, length, ' ');
	}

	/** Fills on the left up to length; a longer text stays as it is. */
	public static String LeftPad(String text, int length, char c) {
		String s = text == null ? "" : text;
		StringBuilder sb = new StringBuilder();
		// The number of fill characters is length minus the text length; a text already long
		// enough gets none.
		for (int i = s.length(); i < length; i++)
			sb.append(c);
		return sb.append(s).toString();
	}

	/** Fills on the left up to length, keeps the last length characters of a longer text. */
	public static String LeftPadAndTrim(String text, int length, char c) {
		String s = LeftPad(text, length, c);
		// Keeps the right end: "12345" with 3 gives "345". A length of 0 or less gives an empty
		// text.
		return s.length() > length ? s.substring(s.length() - Math.max(length, 0)) : s;
	}

	/** Two characters, a leading zero added to one: "7" gives "07". */
	public static String fill2chars(String text) {
		return LeftPad(text, 2, '0');
	}

	/** count times the text. */
	public static String fillWithChars(String text, int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++)
			sb.append(text);
		return sb.toString();
	}

	/** Removes the characters c at the start of text. */
	public static String DeleteLeadChar(String text, char c) {
		if (text == null)
			return null;
		int i = 0;
		// "000120" with '0' gives "120", and a text of only zeros gives "".
		while (i < text.length() && text.charAt(i) == c)
			i++;
		return text.substring(i);
	}

	/** Removes the white space at the end of text. */
	public static String rightTrim(String text) {
		if (text == null)
			return null;
		int i = text.length();
		while (i > 0 && Character.isWhitespace(text.charAt(i - 1)))
			i--;
		return text.substring(0, i);
	}

	/** At most the first length characters of text. */
	public static String substr(String text, int length) {
		if (text == null)
			return null;
		return text.length() > length ? text.substring(0, length) : text;
	}

	/** At most the first n characters of text. */
	public static String getFirstNDigits(String text, int n) {
		return substr(text, n);
	}

	/** At most the last n characters of text. */
	public static String getLastNDigits(String text, int n) {
		if (text == null)
			return null;
		// "123456" with 4 gives "3456".
		return text.length() > n ? text.substring(text.length() - n) : text;
	}

	public static boolean isEmpty(String text) {
		// A text of blanks only counts as empty.
		return text == null || text.trim().length() == 0;
	}

	public static boolean isEmpty(Collection<?> list) {
		return list == null || list.isEmpty();
	}

	public static boolean containsJustDigits(String text) {
		if (text == null || text.length() == 0)
			return false;
		// Character.isDigit also accepts digits of other scripts, not only 0 to 9. An empty text
		// gives false.
		for (int i = 0; i < text.length(); i++)
			if (!Character.isDigit(text.charAt(i)))
				return false;
		return true;
	}

	public static boolean isAlphaNumeric(String text) {
		// An empty text matches the * and gives true; null gives false.
		return text != null && text.matches("[A-Za-z0-9]*");
	}

	public static boolean isHexaNumeric(String text) {
		// Unlike isAlphaNumeric, an empty text gives false.
		return text != null && text.length() > 0 && text.matches("[0-9A-Fa-f]*");
	}

	public static boolean isOdd(int n) {
		// In Java -3 % 2 is -1, so the test uses != 0 to catch negative odd numbers too.
		return n % 2 != 0;
	}

	/**
	 * The part before the @ may hold letters, digits and ._%+'-. The domain must end in a dot and
	 * at least two letters.
	 */
	private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+'-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

	/**
	 * Whether the text is empty or holds e-mail addresses separated by ';' (the screens that need an
	 * address, or exactly one, check that themselves).
	 */
	public static boolean isValidEmail(String email) {
		if (email == null)
			return false;
		// An empty or blank text counts as valid; only null is rejected.
		if (email.trim().length() == 0)
			return true;
		// split drops empty parts at the end, so an address followed by ';' passes. An empty part
		// between two ';' fails the pattern.
		for (String address : email.split(";"))
			if (!EMAIL.matcher(address.trim()).matches())
				return false;
		return true;
	}

	/** The text with its characters escaped for an XML element; null gives empty. */
	public static String formatXMLString(String text) {
		if (text == null)
			return "";
		StringBuilder sb = new StringBuilder();
		// Each character is replaced once, so a text that already holds &amp; becomes &amp;amp;.
		for (char c : text.toCharArray()) {
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/** A tool tip shown over several lines: html, line breaks as &lt;br&gt;. */
	public static String prepareToolTipText(String text) {
		if (isEmpty(text))
			return null;
		// The text is escaped before <br> is added, so the inserted tags stay markup while any <
		// in the text shows as text. "\r\n" is replaced first, so a Windows line break becomes one
		// <br> and not two.
		return "<html>" + formatXMLString(text).replace("\r\n", "<br>").replace("\n", "<br>") + "</html>";
	}

	/** Replaces line breaks and tabs with replacement. */
	public static String replaceLineBreaksTabs(String text, String replacement) {
		if (text == null)
			return null;
		// "\r\n" goes first for the same reason, and a lone "\r" is still replaced afterwards.
		return text.replace("\r\n", replacement).replace("\n", replacement).replace("\r", replacement).replace("\t", replacement);
	}

	/** The upper case of text, but the German sharp s stays as it is. */
	public static String getUpperValueSpecialCasing(String text) {
		if (text == null)
			return null;
		StringBuilder sb = new StringBuilder();
		// Working one char at a time keeps the length of the text, because String.toUpperCase
		// would turn the sharp s into two letters.
		for (char c : text.toCharArray())
			sb.append(c == '\u00DF' ? c : Character.toUpperCase(c));
		return sb.toString();
	}

	/** Characters that may stand in texts that are sent on (printable ISO-8859-1 and line breaks). */
	private static boolean isElisionalCharacter(char c) {
		// CR, LF, tab, printable ASCII 0x20 to 0x7E and 0xA0 to 0xFF are allowed. The controls
		// 0x80 to 0x9F and everything above 0xFF are not.
		return c == '\r' || c == '\n' || c == '\t' || (c >= 0x20 && c <= 0x7E) || (c >= 0xA0 && c <= 0xFF);
	}

	public static boolean isValidElisionalCharacters(String text) {
		if (text == null)
			return true;
		for (char c : text.toCharArray())
			if (!isElisionalCharacter(c))
				return false;
		return true;
	}

	/** The characters of text that may not stand in it (see isValidElisionalCharacters). */
	public static String removeNonElisionalChar(String text) {
		if (text == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray())
			if (!isElisionalCharacter(c))
				sb.append(c);
		return sb.toString();
	}

	/** Appends every text to the builder. */
	public static StringBuilder concatenateStringsToStringBuilder(StringBuilder builder, String... texts) {
		// The builder must not be null, and StringBuilder appends a null text as "null".
		if (texts != null)
			for (String s : texts)
				builder.append(s);
		return builder;
	}

	// ------------------------------------------------------------------ numbers

	/** value rounded half up to decimals places. */
	public static double round(double value, int decimals) {
		if (Double.isNaN(value) || Double.isInfinite(value))
			return value;
		// Double.toString gives the shortest decimal that reads back as the same double, so 1.005
		// rounds to 1.01, while new BigDecimal(1.005) would see 1.00499... and give 1.00. NaN and
		// the infinities cannot go into a BigDecimal, hence the early return.
		return new BigDecimal(Double.toString(value)).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
	}

	/** value rounded to the nearest multiple of 0.05. */
	public static double round5(double value) {
		// The value is multiplied by 20, rounded to a whole number and divided by 20: 1.23 gives
		// 24.6, then 25, then 1.25. The last round removes tails such as 1.2500000000000002.
		return round(Math.round(value * 20.0) / 20.0, 2);
	}

	/** The smallest whole number not below value (rounding errors below 1e-9 ignored). */
	public static long roundUp(double value) {
		// Rounding to 9 decimals first stops a value such as 2.0000000001, left from earlier
		// arithmetic, from going up to 3.
		return (long) Math.ceil(round(value, 9));
	}

	/** The quantity of an automatic replenishment: rounded up to whole pieces. */
	public static long roundUpAutoReplQty(double value) {
		return roundUp(value);
	}

	/** The smallest multiple of multiple that is not below value (value itself when multiple is not positive). */
	public static long getMultipleOfBiggerThan(long multiple, long value) {
		if (multiple <= 0)
			return value;
		// With multiple 12 and value 30, 30 / 12 = 2 and 24 < 30, so the result is 3 * 12 = 36; a
		// value of 24 stays 24.
		long n = value / multiple;
		if (n * multiple < value)
			n++;
		return n * multiple;
	}

	/** The remainder of value divided by divisor, never negative. */
	public static int calculateRest(int value, int divisor) {
		// -7 with 3 gives -7 % 3 = -1, then -1 + 3 = 2, and 2 % 3 = 2. A divisor of 0 throws
		// ArithmeticException.
		return ((value % divisor) + divisor) % divisor;
	}

	/** value as text with decimals places and the given decimal separator, no grouping. */
	public static String getDouble(double value, char decimalSeparator, int decimals) {
		// Starting from Locale.ROOT and changing only the decimal separator keeps the digits and
		// the minus sign the same in every default locale.
		DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ROOT);
		symbols.setDecimalSeparator(decimalSeparator);
		// 2 decimals give the pattern "0.00", which always shows two decimals and at least one
		// integer digit. 0 or fewer decimals give whole numbers.
		StringBuilder pattern = new StringBuilder("0");
		if (decimals > 0) {
			pattern.append('.');
			for (int i = 0; i < decimals; i++)
				pattern.append('0');
		}
		DecimalFormat df = new DecimalFormat(pattern.toString(), symbols);
		df.setRoundingMode(RoundingMode.HALF_UP);
		// The value goes through round() first, so half-up works on its decimal form.
		return df.format(round(value, decimals));
	}

	/** The modulo 11 check digit of a Danish payment reference (weights 2..7 from the right). */
	public static String getCheckDigitDK2(String number) {
		int sum = 0;
		int weight = 2;
		// The weights run 2, 3, 4, 5, 6, 7 and start again at 2, from the rightmost digit to the
		// left. For "123" the sum is 3*2 + 2*3 + 1*4 = 16, 16 % 11 = 5 and 11 - 5 = 6, so the
		// result is "6".
		for (int i = number.length() - 1; i >= 0; i--) {
			sum += Character.digit(number.charAt(i), 10) * weight;
			weight = weight == 7 ? 2 : weight + 1;
		}
		// A remainder of 0 gives 11 and a remainder of 1 gives 10, and both become 0. A character
		// that is not a digit counts as -1 in the sum.
		int check = 11 - sum % 11;
		if (check == 11)
			check = 0;
		if (check == 10)
			check = 0;
		return String.valueOf(check);
	}

	// ------------------------------------------------------------------ colours

	/** "#RRGGBB" or "RRGGBB" to a colour; null for an unreadable text. */
	public static Color getColorFromHexaValue(String hexa) {
		if (isEmpty(hexa))
			return null;
		String s = hexa.trim();
		if (s.startsWith("#"))
			s = s.substring(1);
		try {
			// The text is parsed in base 16 into an opaque RGB colour, so "FF0000" gives red.
			// Color(int) uses only the low 24 bits.
			return new Color(Integer.parseInt(s, 16));
		}
		catch (NumberFormatException e) {
			return null;
		}
	}

	/** A colour as "#RRGGBB". */
	public static String getHexaCodeColor(Color color) {
		if (color == null)
			return null;
		// %02X pads each channel to two digits; the alpha value is not written.
		return String.format("#%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue());
	}

	// ------------------------------------------------------------------ SQL

	/** "(?,?,...)" with count marks. */
	public static String addMarksInSQLStatement(int count) {
		StringBuilder sb = new StringBuilder("(");
		// A count of 0 gives "()".
		for (int i = 0; i < count; i++)
			sb.append(i == 0 ? "?" : ",?");
		return sb.append(")").toString();
	}

	/** "(column in (?,...) or column in (?,...))", at most 1000 marks a list, count marks in all. */
	public static String prepareConditionsForSqlInSplitted(String column, int count) {
		StringBuilder sb = new StringBuilder("(");
		// With nothing to match, "1 = 0" keeps the SQL valid and matches no rows.
		if (count <= 0)
			return sb.append("1 = 0)").toString();
		// 2500 marks give three lists of 1000, 1000 and 500 joined by "or". The bind values must
		// follow in the same order.
		for (int start = 0; start < count; start += MAX_SQL_IN) {
			if (start > 0)
				sb.append(" or ");
			sb.append(column).append(" in ").append(addMarksInSQLStatement(Math.min(MAX_SQL_IN, count - start)));
		}
		return sb.append(")").toString();
	}

	/** "(column in (v1,...) or column in (...))" with the first count values, at most 1000 a list. */
	public static String prepareConditionsForSqlInSplitted(String column, List<?> values, int count) {
		StringBuilder sb = new StringBuilder("(");
		int n = values == null ? 0 : Math.min(count, values.size());
		if (n <= 0)
			return sb.append("1 = 0)").toString();
		for (int i = 0; i < n; i++) {
			// A new "column in (" opens at every multiple of 1000 and closes the list before it,
			// and the final "))" closes the last list and the outer bracket. 1001 values give "(c
			// in (v0,...,v999) or c in (v1000))".
			if (i % MAX_SQL_IN == 0)
				sb.append(i == 0 ? "" : ") or ").append(column).append(" in (");
			else
				sb.append(",");
			sb.append(sqlValue(values.get(i)));
		}
		return sb.append("))").toString();
	}

	/** "(column in (v1,...) or ...)" with every distinct value of the list, at most 1000 a list. */
	public static String prepareConditionsForOptimizedSqlIn(String column, List<?> values) {
		// LinkedHashSet drops duplicates by equals and keeps the order in which values first
		// appear, so the same input always gives the same SQL text.
		ArrayList<Object> distinct = values == null ? new ArrayList<Object>() : new ArrayList<Object>(new LinkedHashSet<Object>(values));
		return prepareConditionsForSqlInSplitted(column, distinct, distinct.size());
	}

	private static String sqlValue(Object value) {
		if (value == null)
			return "null";
		if (value instanceof Number)
			return value.toString();
		// Numbers are written as they are and null as the word null. Everything else becomes a
		// quoted literal of its toString with single quotes doubled, so it's becomes 'it''s'.
		return "'" + value.toString().replace("'", "''") + "'";
	}

	// ------------------------------------------------------------------ lists

	/** The elements from (included) to to (excluded) added to target, which is returned. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static ArrayList getRangeFromArrayList(List source, int from, int to, ArrayList target) {
		// Indexes out of range are clipped: a from below 0 starts at 0, a to beyond the size stops
		// at the end, and from >= to adds nothing.
		for (int i = Math.max(from, 0); i < to && i < source.size(); i++)
			target.add(source.get(i));
		return target;
	}

	/** The list without repeated elements, in the order of their first occurrence. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static ArrayList removeDuplicates(List list) {
		if (list == null)
			return null;
		return new ArrayList(new LinkedHashSet(list));
	}

	/** Empties the list. */
	@SuppressWarnings("rawtypes")
	public static void removeAll(List list) {
		if (list != null)
			list.clear();
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static ArrayList fromListToArrayList(List list) {
		if (list == null)
			return null;
		// An ArrayList is returned as the same object, not a copy, so changes through either
		// reference show in both.
		if (list instanceof ArrayList)
			return (ArrayList) list;
		return new ArrayList(list);
	}

	/** A new list with a copy of each element (the elements are persistent objects). */
	@SuppressWarnings("unchecked")
	public static <T> ArrayList<T> cloneList(List<T> list) throws CloneNotSupportedException {
		if (list == null)
			return null;
		ArrayList<T> copy = new ArrayList<T>(list.size());
		for (T element : list) {
			// Stops at the first element that is not a PersistentObject, with its class name as
			// the message. Null elements stay null in the copy.
			if (element != null && !(element instanceof obvatia.bl.PersistentObject))
				throw new CloneNotSupportedException(element.getClass().getName());
			copy.add(element == null ? null : (T) ((obvatia.bl.PersistentObject) element).makeCopy());
		}
		return copy;
	}

	/** The IDs of the objects of the list (their getID(), else their text), separated by commas. */
	@SuppressWarnings("rawtypes")
	public static String displayListIDs(List list) {
		if (list == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (Object o : list) {
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(idOf(o));
		}
		return sb.toString();
	}

	private static Object idOf(Object o) {
		if (o == null)
			return "null";
		try {
			// getID is looked up by reflection at run time. Any failure (no such public method, or
			// an exception inside it) falls back to the object itself, which the builder appends
			// through toString.
			return o.getClass().getMethod("getID").invoke(o);
		}
		catch (Exception e) {
			return o;
		}
	}

	// ------------------------------------------------------------------ diagnostics and memory

	/** The frames from (included; 0 or less: the caller) to to (excluded; 0 or less: all) of the current stack, one a line. */
	public static String getPrintStackTrace(int from, int to) {
		StackTraceElement[] trace = new Throwable().getStackTrace();
		// Frame 0 is this method itself, so both ends are shifted by one. from 0 and to 2 give
		// frames 1 and 2, the caller and its caller.
		int end = to <= 0 ? trace.length : Math.min(to + 1, trace.length);
		StringBuilder sb = new StringBuilder();
		for (int i = Math.max(from, 0) + 1; i < end; i++)
			sb.append("\n\tat ").append(trace[i]);
		return sb.toString();
	}

	/** The properties sorted by name, one "name = value" a line, names filled to width. */
	public static String getPropertiesToString(Properties properties, int width) {
		if (properties == null)
			return "";
		// stringPropertyNames includes defaults and leaves out keys or values that are not
		// strings. Sorting gives the same order on every call.
		ArrayList<String> names = new ArrayList<String>(properties.stringPropertyNames());
		java.util.Collections.sort(names);
		StringBuilder sb = new StringBuilder();
		for (String name : names)
			sb.append("\n\t").append(rightPad(name, width, ' ')).append(" = ").append(properties.getProperty(name));
		return sb.toString();
	}

	/** The first line of the extra logging of a scan. */
	public static String _getHeaderForExtralogging(String idCode) {
		return "\n" + fillWithChars("=", 20) + " " + getCurrentDateTimeToString() + " START " + idCode + " " + fillWithChars("=", 20);
	}

	/** The last line of the extra logging of a scan, with the milliseconds since beginTime. */
	public static String _getFooterForExtralogging(String idCode, long beginTime) {
		return "\n" + fillWithChars("-", 20) + " " + getCurrentDateTimeToString() + " END " + idCode + " (" + (System.currentTimeMillis() - beginTime) + " ms) " + fillWithChars("-", 20);
	}

	public static long usedMemory() {
		Runtime rt = Runtime.getRuntime();
		// Total minus free memory is the heap in use now, including garbage not yet collected.
		return rt.totalMemory() - rt.freeMemory();
	}

	public static long getAvailableFreeMemoryInMegaBytes() {
		Runtime rt = Runtime.getRuntime();
		// maxMemory is the heap limit, so the result also counts memory the heap could still grow
		// into.
		return (rt.maxMemory() - usedMemory()) / (1024L * 1024L);
	}

	public static void runGC() {
		System.gc();
	}

	/** Runs the garbage collector until the used memory no longer shrinks (at most a few times). */
	public static void _runGC() {
		long used = usedMemory();
		// At most four rounds, ending as soon as a round frees nothing more.
		for (int i = 0; i < 4; i++) {
			System.runFinalization();
			System.gc();
			Thread.yield();
			long now = usedMemory();
			if (now >= used)
				break;
			used = now;
		}
	}

	/** Runs the garbage collector when less than a quarter of the memory is free. */
	public static void tryToRunGc() {
		Runtime rt = Runtime.getRuntime();
		// With a 1024 MB limit and 800 MB used, 224 MB is below 256 MB, so the collection runs.
		if (rt.maxMemory() - usedMemory() < rt.maxMemory() / 4)
			_runGC();
	}

	/** Shuts the executor down and waits up to seconds for its tasks, then stops them. */
	public static void shutdownAndAwaitTerminationExecutorService(ExecutorService executor, int seconds) {
		if (executor == null)
			return;
		// shutdown refuses new tasks but lets running ones finish; shutdownNow then interrupts
		// those still running after the wait.
		executor.shutdown();
		try {
			if (!executor.awaitTermination(seconds, TimeUnit.SECONDS))
				executor.shutdownNow();
		}
		catch (InterruptedException e) {
			// An interrupt while waiting stops the tasks at once and sets the flag again for the
			// caller.
			executor.shutdownNow();
			Thread.currentThread().interrupt();
		}
	}

	/** Runs the task on the event dispatch thread and waits for it. */
	public static void executeOnEventDispatchThread(Runnable runnable) throws InvocationTargetException, InterruptedException {
		// invokeAndWait throws an Error when called on the dispatch thread, so a call from there
		// runs the task directly.
		if (EventQueue.isDispatchThread()) {
			runnable.run();
			return;
		}
		SwingUtilities.invokeAndWait(runnable);
	}

	/** The first side list (a list in a scroll pane) inside container, searched depth first. */
	public static Component findSideListField(Container container, boolean visibleOnly, Component exclude) {
		for (Component c : container.getComponents()) {
			if (c == exclude || (visibleOnly && !c.isVisible()))
				continue;
			// A JList counts when its parent's parent is a JScrollPane, that is, when the list
			// sits in the viewport of a scroll pane.
			if (c instanceof JList && c.getParent() != null && c.getParent().getParent() instanceof JScrollPane)
				return c;
			// Every Swing component is a Container, so the search enters every child, depth first.
			// An excluded or hidden component is skipped together with its children.
			if (c instanceof Container) {
				Component found = findSideListField((Container) c, visibleOnly, exclude);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	// ------------------------------------------------------------------ system and files

	public static boolean isLinuxOS() {
		// Only an os.name containing "linux" counts. Every other system gets the cmd forms in
		// launchAssociatedApp and executeCommand.
		return System.getProperty("os.name", "").toLowerCase().contains("linux");
	}

	/** The Java charset of the EXPORTCHARSET setting: 0 Windows-1252, 1 UTF-8, 2 ISO-8859-1, 3 US-ASCII. */
	public static String getCharsetForSystemSetting(int setting) {
		switch (setting) {
		case 1:
			return "UTF-8";
		case 2:
			return "ISO-8859-1";
		case 3:
			return "US-ASCII";
		default:
			// Any other value, 0 included, gives Windows-1252.
			return "windows-1252";
		}
	}

	/** Raises FileNotFoundException when the folder does not exist; callers then report or create it. */
	public static void checkFolderExists(String folder) throws FileNotFoundException {
		// A path that names a file, not a folder, also counts as missing.
		if (folder == null || !new File(folder).isDirectory())
			throw new FileNotFoundException("Folder " + folder + " not found");
	}

	/** The name of the file without its folder. */
	public static String getFileName(String path) {
		if (path == null)
			return null;
		return new File(path).getName();
	}

	/** The files, oldest first by their creation time. */
	public static List<String> getFilesInCreationTimestampOrder(List<String> files) {
		// Works on a copy, so the caller's list keeps its order.
		ArrayList<String> result = new ArrayList<String>(files);
		final HashMap<String, Long> created = new HashMap<String, Long>();
		for (String f : result) {
			long t;
			try {
				// Uses the creation time where the file system gives one. When the attributes
				// cannot be read, the last-modified time is used instead, which is 0 for a missing
				// file and sorts such files first.
				t = Files.readAttributes(new File(f).toPath(), BasicFileAttributes.class).creationTime().toMillis();
			}
			catch (IOException e) {
				t = new File(f).lastModified();
			}
			created.put(f, t);
		}
		java.util.Collections.sort(result, new Comparator<String>() {
			public int compare(String a, String b) {
				// The times are read once before sorting, so the comparator looks them up in the
				// map instead of asking the disk at every comparison.
				return Long.compare(created.get(a), created.get(b));
			}
		});
		return result;
	}

	/** Packs the files into the zip file; deleteFiles removes them afterwards. */
	public static void packToZip(List<String> files, String zipFile, boolean deleteFiles) throws IOException {
		zipFiles(files, zipFile);
		// Files are deleted only after zipFiles returns; an IOException ends the method before any
		// deletion.
		if (deleteFiles)
			for (String f : files)
				new File(f).delete();
	}

	/** Packs the files (by their names, without folders) into the zip file. */
	public static void zipFiles(List<String> files, String zipFile) throws IOException {
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
			byte[] buf = new byte[8192];
			for (String f : files) {
				File file = new File(f);
				if (!file.isFile())
					continue;
				// Only the file name goes into the entry. Two files with the same name from
				// different folders make ZipOutputStream throw a ZipException for the duplicate
				// entry.
				zos.putNextEntry(new ZipEntry(file.getName()));
				try (InputStream in = new FileInputStream(file)) {
					int n;
					while ((n = in.read(buf)) > 0)
						zos.write(buf, 0, n);
				}
				zos.closeEntry();
			}
		}
	}

	/** The text held gzipped (UTF-8) in the bytes. */
	public static String unzipString(byte[] compressed) throws java.io.UnsupportedEncodingException, java.util.zip.DataFormatException {
		if (compressed == null)
			return null;
		// Inflater() expects the zlib format.
		java.util.zip.Inflater inflater = new java.util.zip.Inflater();
		try {
			inflater.setInput(compressed);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			while (!inflater.finished()) {
				int n = inflater.inflate(buf);
				// When inflate returns nothing while it still needs input or a dictionary, the
				// data ends too early. Failing here keeps the loop from running forever.
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
					throw new java.util.zip.DataFormatException("incomplete compressed data");
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			// end() frees the native memory of the inflater on success and on failure.
			inflater.end();
		}
	}

	/** Opens the document with the program the desktop associates with it. */
	public static void launchAssociatedApp(String path) throws IOException {
		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
			Desktop.getDesktop().open(new File(path));
			return;
		}
		// Used when Desktop cannot open files: xdg-open on Linux and cmd start elsewhere. The
		// empty quoted argument fills start's window title, so a quoted path is not taken as the
		// title.
		String[] cmd = isLinuxOS() ? new String[] { "xdg-open", path } : new String[] { "cmd", "/c", "start", "\"\"", path };
		Runtime.getRuntime().exec(cmd);
	}

	/** Opens the address in the given browser, or in the default one when none is given. */
	public static void launchAssociatedWebApp(String address, String browserPath) throws IOException {
		if (!isEmpty(browserPath)) {
			// A given browser program gets the address as its only argument. Without Desktop
			// browsing, the address goes to the opener of the operating system.
			Runtime.getRuntime().exec(new String[] { browserPath, address });
			return;
		}
		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
			Desktop.getDesktop().browse(URI.create(address));
			return;
		}
		launchAssociatedApp(address);
	}

	/**
	 * Runs a command of the operating system, its output going to the log. A command that cannot be
	 * started or ends with another exit code than 0 raises a ServerArchipelException whose original
	 * message is the exit code (-1 when it did not run).
	 */
	public static void executeCommand(MessageQueueThread log, String command) throws ServerArchipelException {
		int exitCode;
		try {
			// The command runs through a shell, so pipes and redirections work: sh -c on Linux and
			// cmd /c elsewhere.
			String[] cmd = isLinuxOS() ? new String[] { "sh", "-c", command } : new String[] { "cmd", "/c", command };
			Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			// Error output is merged into standard output, and all of it is read to the end before
			// waitFor. A process that writes a lot therefore does not block on a full pipe.
			try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
				String line;
				while ((line = r.readLine()) != null)
					if (log != null)
						log.add(line);
			}
			exitCode = p.waitFor();
		}
		catch (IOException e) {
			if (log != null)
				log.add("Command failed: " + command + " " + e);
			exitCode = -1;
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			exitCode = -1;
		}
		// The exit code goes into the exception as its second argument; -1 marks a command that
		// could not start or was interrupted.
		if (exitCode != 0)
			throw new ServerArchipelException("Command failed: " + command, String.valueOf(exitCode));
	}

	// ------------------------------------------------------------------ versions

	/** The specification (or implementation) version of the package, from its jar manifest. */
	public static String getVersionPackage(String packageName, boolean specification) {
		Package p = Package.getPackage(packageName);
		// Package.getPackage finds only packages that are already defined, so the loader of this
		// class is asked as a second try. A package without manifest versions gives null.
		if (p == null) {
			try {
				ClassLoader cl = ABSUtil.class.getClassLoader();
				p = cl == null ? null : cl.getDefinedPackage(packageName);
			}
			catch (Exception e) {
				p = null;
			}
		}
		if (p == null)
			return null;
		return specification ? p.getSpecificationVersion() : p.getImplementationVersion();
	}

	/** The implementation version of the section (a package path ending with "/") of the jar in the class path. */
	public static String getVersionFromJarFile(String jarName, String section) {
		File jar = findInClassPath(jarName);
		if (jar == null)
			return null;
		try (JarFile jf = new JarFile(jar)) {
			Manifest mf = jf.getManifest();
			if (mf == null)
				return null;
			// The section's own Implementation-Version wins; without one, the version of the main
			// attributes is used.
			Attributes attrs = mf.getAttributes(section);
			String v = attrs == null ? null : attrs.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
			return v != null ? v : mf.getMainAttributes().getValue(Attributes.Name.IMPLEMENTATION_VERSION);
		}
		catch (IOException e) {
			return null;
		}
	}

	/** The version of the weighing unit program (its implementation version). */
	public static String getWeighUnitVersion() {
		Package p = ABSUtil.class.getPackage();
		String v = p == null ? null : p.getImplementationVersion();
		return v == null ? "" : v;
	}

	/** The Class-Path of the manifest of the jar in the class path; empty when the jar or its manifest is missing; errors go to the log. */
	public static String getClassPathFromManifestFile(MessageQueueThread log, String jarName) {
		File jar = findInClassPath(jarName);
		if (jar == null)
			return "";
		try (JarFile jf = new JarFile(jar)) {
			Manifest mf = jf.getManifest();
			String cp = mf == null ? null : mf.getMainAttributes().getValue(Attributes.Name.CLASS_PATH);
			return cp == null ? "" : cp;
		}
		catch (IOException e) {
			if (log != null)
				log.add("Manifest of " + jarName + " not readable: " + e);
			return "";
		}
	}

	private static File findInClassPath(String jarName) {
		// Compares only the file name of each class path entry, ignoring case, and only existing
		// files count; the first match wins.
		for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
			File f = new File(entry);
			if (f.getName().equalsIgnoreCase(jarName) && f.isFile())
				return f;
		}
		return null;
	}

	/** The patch jar of a library ("x_patch.jar" for "x.jar") must stand before the library in the class path. */
	public static void checkOrderOfPatch(String libraryName) throws WrongClassPathOrder {
		String lib = libraryName.toLowerCase();
		// "x.jar" gives the base "x". A patch is then any entry whose name starts with "x" and
		// contains "patch".
		String base = lib.endsWith(".jar") ? lib.substring(0, lib.length() - 4) : lib;
		int libIndex = -1;
		int patchIndex = -1;
		String[] entries = System.getProperty("java.class.path", "").split(File.pathSeparator);
		for (int i = 0; i < entries.length; i++) {
			String name = new File(entries[i]).getName().toLowerCase();
			// Only the first library and the first patch position count. The else-if keeps the
			// library itself from counting as its own patch.
			if (name.equals(base + ".jar") && libIndex < 0)
				libIndex = i;
			else if (name.startsWith(base) && name.contains("patch") && patchIndex < 0)
				patchIndex = i;
		}
		// Throws only when both are present and the patch comes later; a missing library or patch
		// passes.
		if (libIndex >= 0 && patchIndex > libIndex)
			throw new WrongClassPathOrder("The patch of " + libraryName + " must stand before it in the class path");
	}

	/** The servers of a list "host:port;host:port" (nsServer), each with nsPort when it has no port of its own. */
	public static ArrayList<ServerConfiguration> parseAvailableServers(String nsServer, String nsPort) {
		ArrayList<ServerConfiguration> servers = new ArrayList<ServerConfiguration>();
		if (isEmpty(nsServer))
			return servers;
		// Entries are separated by ';' or ',', trimmed, and empty ones are skipped.
		for (String s : nsServer.split("[;,]")) {
			s = s.trim();
			if (s.length() == 0)
				continue;
			// Only the last colon splits the entry. "srv:1099" gives srv and 1099, while "srv"
			// with nsPort "2000" gives srv and 2000. A colon at position 0 keeps the whole entry
			// as the host, and an unreadable port gives 0.
			int colon = s.lastIndexOf(':');
			String host = colon > 0 ? s.substring(0, colon) : s;
			String port = colon > 0 ? s.substring(colon + 1) : nsPort;
			servers.add(new ServerConfiguration(host, toInt(port, 0)));
		}
		return servers;
	}

	// ------------------------------------------------------------------ monitoring

	/** Starts the heartbeat of the program for the monitoring agent: a line in the log each minute. */
	public static Timer createAndScheduleSNMPTimer(final AbsSnmpAgentType type) {
		// A daemon timer, so it does not keep the JVM running.
		Timer timer = new Timer("SNMP-" + type, true);
		timer.schedule(new TimerTask() {
			public void run() {
				log.debug(type + " alive, used memory " + usedMemory() / (1024L * 1024L) + " MB");
			}
		}, 0L, 60000L);
		synchronized (snmpTimers) {
			// Starting a type again replaces its entry, so stopSNMPAgent reaches only the timer
			// started last.
			snmpTimers.put(type, timer);
		}
		return timer;
	}

	public static void stopSNMPAgent(AbsSnmpAgentType type) {
		Timer timer;
		synchronized (snmpTimers) {
			// The timer is removed under the lock and cancelled outside it. A type that was never
			// started does nothing.
			timer = snmpTimers.remove(type);
		}
		if (timer != null)
			timer.cancel();
	}
}
