/*
 * Read-only date display: the constructor picks one DateFormat from the display mode, and setDate
 * keeps the date and writes its formatted text, empty for null. setRedisplayFor mirrors a
 * JABSDateField, showing its current date and then every new date its change listener reports.
 */
package obvatia.swing;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Read-only field that shows a date in one of these forms: 0 the full name of the day of week, 2 its
 * short name, 3 date and time, 4 the date (the default), 6 date and time with seconds. It can follow
 * the date of a JABSDateField.
 */
public class JABSRedisplayDate extends JABSRedisplayField {

	public static final int DAY_OF_WEEK = 0;
	public static final int DAY_OF_WEEK_SHORT = 2;
	public static final int DATE_TIME = 3;
	public static final int DATE = 4;
	public static final int DATE_TIME_SECONDS = 6;

	protected DateFormat format;

	protected java.util.Date date;

	public JABSRedisplayDate() {
		this(DATE);
	}

	public JABSRedisplayDate(int displayMode) {
		super();
		switch (displayMode) {
		case DAY_OF_WEEK:
			this.format = new SimpleDateFormat("EEEE");
			break;
		case DAY_OF_WEEK_SHORT:
			this.format = new SimpleDateFormat("EEE");
			break;
		case DATE_TIME:
			this.format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
			break;
		case DATE_TIME_SECONDS:
			this.format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
			break;
		// Any other mode, such as 1 or 5, falls back to the short date form.
		default:
			this.format = DateFormat.getDateInstance(DateFormat.SHORT);
			break;
		}
	}

	public void setDate(java.util.Date date) {
		this.date = date;
		this.setText(date == null ? "" : this.format.format(date));
	}

	public java.util.Date getDate() {
		return this.date;
	}

	/**
	 * Shows the date of the date field, now and whenever it changes.
	 */
	public void setRedisplayFor(final JABSDateField dateField) {
		this.setDate(dateField.isHiddenDate() ? null : dateField.getDate());
		dateField.addDateChangeListener(new DateChangeListener() {
			public void dateChanged(JABSDateField field, java.sql.Date oldValue, java.sql.Date newValue) {
				// java.sql.Date extends java.util.Date, so the new value is shown directly; a null
				// clears the text.
				JABSRedisplayDate.this.setDate(newValue);
			}
		});
	}

	@Override
	public void clearField() {
		// Only the date and its text are reset; the persistent object ID kept by the superclass
		// stays as it is.
		this.setDate(null);
	}
}
