/*
 * Stateless static helpers for turning numbers and util dates into SQL dates, trimming text and
 * making folders.
 */
package obvatia.util;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;

/** Small helpers for dates, texts and folders. */
public class HelperTools {

	private HelperTools() {
	}

	/** The date of a number yyyyMMdd, e.g. 20991231. */
	public static java.sql.Date doubleToSQLDate(double yyyymmdd) {
		long d = (long) yyyymmdd;
		Calendar cal = new GregorianCalendar();
		cal.clear();
		// The cast drops any fraction; d/10000 is the year, d/100%100 minus 1 the zero-based
		// Calendar month, and d%100 the day. A lenient calendar rolls out-of-range months or days
		// forward.
		cal.set((int) (d / 10000), (int) (d / 100 % 100) - 1, (int) (d % 100));
		return new java.sql.Date(cal.getTimeInMillis());
	}

	/** The date of a java.util.Date (time of day cleared); null stays null. */
	public static java.sql.Date util2SQLDate(java.util.Date date) {
		if (date == null)
			return null;
		Calendar cal = new GregorianCalendar();
		cal.setTime(date);
		// The time fields are cleared in the default time zone, so the result is midnight local
		// time.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return new java.sql.Date(cal.getTimeInMillis());
	}

	/** The text without blanks at both ends; null gives an empty text. */
	public static String trim2(String text) {
		return text == null ? "" : text.trim();
	}

	/** Makes the folder and its parents when they do not exist; returns whether the folder exists. */
	public static boolean makeFolder(String folder) {
		if (folder == null || folder.length() == 0)
			return false;
		File f = new File(folder);
		// An existing folder gives true without mkdirs; a path that is a plain file gives false
		// because mkdirs fails too.
		return f.isDirectory() || f.mkdirs();
	}
}
