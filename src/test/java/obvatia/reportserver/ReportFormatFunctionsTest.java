/*
 * Pins down the static formatters of ReportFormatFunctions against exact expected strings. Dates
 * are rendered through locales registered by index, and numbers through rounding, sign, width and
 * zero handling. Barcode text is built from digit pairs. The default locale is fixed to US before
 * any test runs, so the results do not depend on the machine.
 */
package obvatia.reportserver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Calendar;
import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The report server's field formatting: dates per locale, numbers, and the interleaved 2 of 5 barcode. */
class ReportFormatFunctionsTest {

	@BeforeAll
	static void usLocale() {
		// Runs once before all tests of the class. The Calendar.getInstance call in at() then uses
		// the same locale everywhere.
		Locale.setDefault(Locale.US);
	}

	/**
	 * Builds a java.sql.Date that carries a full time of day in the default time zone. The month
	 * is 1-based and becomes Calendar's 0-based month. clear() zeroes the milliseconds and every
	 * field not set.
	 */
	private static java.sql.Date at(int year, int month, int day, int hour, int minute, int second) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month - 1, day, hour, minute, second);
		return new java.sql.Date(c.getTimeInMillis());
	}

	@Test
	void datesAreFormattedPerReportLocaleWithFixedWidthFields() {
		// addLocale returns an index for the locale. Registering an equal locale again yields the
		// same index, as the next assert checks.
		int us = ReportFormatFunctions.addLocale(Locale.US);
		int de = ReportFormatFunctions.addLocale(Locale.GERMANY);
		assertEquals(us, ReportFormatFunctions.addLocale(new Locale("en", "US")));
		java.sql.Date d = at(2026, 3, 5, 14, 7, 9);
		// The two trailing ints select the date and time styles. The expected strings show date
		// only, date with a 12-hour time, and, in the German index, the time before the date.
		assertEquals("03/05/2026", ReportFormatFunctions.getFormat(d, us, 2, 0));
		assertEquals("03/05/2026 02:07 PM", ReportFormatFunctions.getFormat(d, us, 0, 2));
		assertEquals("14:07:09 05.03.2026", ReportFormatFunctions.getFormat(d, de, 1, 0));
		// A Time passed as Object with boxed arguments takes the Object overload and shows only
		// the hour and minute.
		assertEquals("14:07", ReportFormatFunctions.getFormat((Object) new java.sql.Time(d.getTime()), Integer.valueOf(de), Integer.valueOf(3), Integer.valueOf(2)));
		// A style the formatter does not know yields an empty string, not an exception.
		assertEquals("", ReportFormatFunctions.getFormat(d, de, 9, 0));
	}

	@Test
	void numbersAreRoundedSignedClippedAndBlankedAsTheFieldAsks() {
		// Rounding is symmetric about zero: 2.345 and -2.345 both lose the third decimal the same
		// way.
		assertEquals(2.35, ReportFormatFunctions.round(2.345, 2));
		assertEquals(-2.35, ReportFormatFunctions.round(-2.345, 2));
		assertEquals("1,234.57", ReportFormatFunctions.formatNumber(1234.567, false, 2, 2, true, ".", ",", true, ""));
		// Rounds to tens: 1234 is printed as 1230.
		assertEquals("1230", ReportFormatFunctions.formatNumber(1234, false, 0, -1, true, true, ""));
		// negative type 0 prints the absolute value
		assertEquals("5.50", ReportFormatFunctions.formatNumberInet(-5.5, false, -1, true, "", 2, 0, false, 0, ".", null));
		assertEquals("-5.50", ReportFormatFunctions.formatNumberInet(-5.5, false, -1, true, "", 2, 0, false, 1, ".", null));
		// too wide for the field
		assertEquals("###", ReportFormatFunctions.formatNumberInet(12345, false, 3, true, "", 0, 0, false, 1, ".", null));
		// zero after rounding: suppressed, or replaced by the zero text
		assertEquals("", ReportFormatFunctions.formatNumber(0.004, true, 2, 2, true, ".", null, true, ""));
		// 0.004 rounds to zero at two decimals; with suppression off, the zero text "-" is printed
		// instead.
		assertEquals("-", ReportFormatFunctions.formatNumber(0.004, false, 2, 2, true, ".", null, true, "-"));
		// With the eighth argument false instead of true, the digit before the decimal point is
		// left out: 0.50 becomes .50.
		assertEquals(".50", ReportFormatFunctions.formatNumber(0.5, false, 2, 2, true, ".", null, false, ""));
	}

	@Test
	void interleaved2of5EncodesDigitPairsWithOptionalCheckDigit() {
		// 1,2,3 weighted 3,1,3 from the right: 14, check digit 6; pairs 12 and 36
		assertEquals("\u00cb-E\u00cc ", ReportFormatFunctions.Interleaved2of5Mod10("1-23"));
		// odd count padded: 01 and 23
		assertEquals("\u00cb\"8\u00cc ", ReportFormatFunctions.Interleaved2of5String("123"));
		// pairs above 93 use the upper characters
		assertEquals("\u00cb\u00ca\u00cc ", ReportFormatFunctions.Interleaved2of5String("99"));
	}
}
