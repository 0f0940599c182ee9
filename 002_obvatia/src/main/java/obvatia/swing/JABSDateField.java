/*
 * Keeps a java.sql.Date beside the text of a text field. putDate is the one place that stores the
 * date, rewrites the text in the display format and tells the listeners. readText parses typed
 * text back through setDate on Enter or focus loss. In an end date field the highest date is
 * stored as null and shown empty, and getSQLDate turns that null back into the highest date.
 * Listeners of five types share one list and hear only of a change of day.
 */
package obvatia.swing;

import obvatia.util.ABSUtil;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

/**
 * Text field for a date in the short date format of the locale (the year shown in four digits). The
 * date is read when the field loses focus (a text that is no date puts the last date back) and every
 * change is told to the date change listeners. An end date field shows the highest date (31.12.2099)
 * as empty and gives it back for an empty field.
 */
public class JABSDateField extends JABSTextField {

	/**
	 * Told when the date changes.
	 */
	public interface DateChangeListener {
		public void dateChanged();
	}

	protected DateFormat dateFormat = ABSUtil.getDefaultDateFormat();

	/**
	 * The date is shown with the year in four digits (ten characters), so a typed year that was read
	 * in another century shows as such; a two-digit year typed is still read by the short format.
	 */
	protected DateFormat displayFormat = this.dateFormat instanceof SimpleDateFormat
			? new SimpleDateFormat(((SimpleDateFormat) this.dateFormat).toPattern().replaceAll("y+", "yyyy")) : this.dateFormat;

	protected java.sql.Date date;

	protected boolean endDateField = false;

	/**
	 * Holds listeners of all five types together; fireDateChanged picks the call by the type of
	 * each.
	 */
	protected ArrayList dateChangeListeners = new ArrayList();

	public JABSDateField() {
		super();
		// Non-lenient parsing rejects a text such as a 32nd day instead of rolling it into the
		// next month, so readText takes the path that restores the last date.
		this.dateFormat.setLenient(false);
		// Ten characters fit the text the display format writes with its four-digit year.
		this.setNoOfChars(10);
		this.setColumns(8);
		this.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				JABSDateField.this.readText();
			}
		});
		this.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				JABSDateField.this.readText();
			}
		});
	}

	/**
	 * A field that starts with the date of the calendar.
	 */
	public JABSDateField(Calendar calendar) {
		this();
		// not through setDate: screens override it with work on fields they have not made yet
		this.putDate(calendar == null ? null : calendar.getTime());
	}

	/**
	 * The field shows the highest date as empty and gives it for an empty field.
	 */
	public void setEndDateField() {
		this.endDateField = true;
		// Storing the current date again hides a stored highest date: it becomes null and the text
		// empty.
		this.setDate(this.getSQLDate());
	}

	/**
	 * True when the field holds the hidden highest date of an end date field.
	 */
	public boolean isHiddenDate() {
		return this.endDateField && this.date == null;
	}

	public java.util.Date getDate() {
		return this.getSQLDate();
	}

	public java.sql.Date getSQLDate() {
		if (this.date == null && this.endDateField) {
			return ABSUtil.getABSMaxDate();
		}
		return this.date;
	}

	public Timestamp getTimestamp() {
		java.sql.Date d = this.getSQLDate();
		return d == null ? null : new Timestamp(d.getTime());
	}

	/** Sets the date given as an object (a date or null), as read from a stream. */
	public void setDate(Object date) {
		this.setDate((java.util.Date) date);
	}

	public void setDate(java.util.Date newDate) {
		this.putDate(newDate);
	}

	private void putDate(java.util.Date newDate) {
		java.sql.Date oldDate = this.date;
		java.sql.Date d = newDate == null ? null : new java.sql.Date(newDate.getTime());
		// Only in an end date field is a date equal to the highest date, as compareSQLDates judges
		// it, stored as null.
		if (d != null && this.endDateField && ABSUtil.compareSQLDates(d, ABSUtil.getABSMaxDate()) == 0) {
			d = null;
		}
		this.date = d;
		// a date read back as it was typed leaves the text (and the screen's record) unchanged
		String text = d == null ? "" : this.displayFormat.format(d);
		if (!text.equals(super.getText())) {
			super.setText(text);
		}
		// Only a different day is told; null to null, or the same day again, fires nothing.
		if (!sameDay(oldDate, d)) {
			this.fireDateChanged(oldDate, d);
		}
	}

	public void setValue(Calendar calendar) {
		this.setDate(calendar == null ? null : calendar.getTime());
	}

	@Override
	public void clearField() {
		this.setDate(null);
	}

	@Override
	public boolean isFilled() {
		// an empty end date field holds the highest date
		return this.date != null || this.endDateField;
	}

	/**
	 * Reads the date typed; a text that is no date puts the last date back.
	 */
	protected void readText() {
		String text = this.getText() == null ? "" : this.getText().trim();
		// Empty or blank text clears the date, which an end date field then reports as the highest
		// date.
		if (text.length() == 0) {
			this.setDate(null);
			return;
		}
		try {
			// Through setDate, so an override in a screen also sees typed dates.
			this.setDate(this.dateFormat.parse(text));
		} catch (ParseException e) {
			java.awt.Toolkit.getDefaultToolkit().beep();
			// Storing the old date again rewrites the text from it, dropping the bad text; sameDay
			// keeps this from firing anything.
			this.setDate(this.date);
		}
	}

	private static boolean sameDay(java.util.Date d1, java.util.Date d2) {
		if (d1 == null || d2 == null) {
			// Both null count as the same day; one null as different.
			return d1 == d2;
		}
		return ABSUtil.compareSQLDates(d1, d2) == 0;
	}

	public void addDateChangeListener(obvatia.swing.calendar.DateChangeListener l) {
		this.dateChangeListeners.add(l);
	}

	public void addDateChangeListener(JABSDateChangeListener l) {
		this.dateChangeListeners.add(l);
	}

	public void addDateChangeListener(DateChangedActionListener l) {
		this.dateChangeListeners.add(l);
	}

	public void addDateChangeListener(obvatia.swing.DateChangeListener l) {
		this.dateChangeListeners.add(l);
	}

	public void addDateChangeListener(DateChangeListener l) {
		this.dateChangeListeners.add(l);
	}

	protected void fireDateChanged(java.sql.Date oldDate, java.sql.Date newDate) {
		// the screens watch a new date as the field's "selectedItem" (JMaintainInvoiceHeader's dfDate)
		this.firePropertyChange("selectedItem", oldDate, newDate);
		DateChangedEvent event = new DateChangedEvent(this, toCalendar(oldDate), toCalendar(newDate));
		// A copy of the list is walked, so a listener may add or remove listeners while being
		// told.
		for (Iterator it = new ArrayList(this.dateChangeListeners).iterator(); it.hasNext();) {
			Object l = it.next();
			// A JABSDateChangeListener also extends the calendar listener, so this branch takes
			// it, and its default method casts the event back.
			if (l instanceof obvatia.swing.calendar.DateChangeListener) {
				((obvatia.swing.calendar.DateChangeListener) l).dateChanged(event);
			} else if (l instanceof JABSDateChangeListener) {
				((JABSDateChangeListener) l).dateChanged(event);
			} else if (l instanceof DateChangedActionListener) {
				((DateChangedActionListener) l).dateChanged(event);
			} else if (l instanceof obvatia.swing.DateChangeListener) {
				((obvatia.swing.DateChangeListener) l).dateChanged(this, oldDate, newDate);
			} else if (l instanceof DateChangeListener) {
				((DateChangeListener) l).dateChanged();
			}
		}
	}

	private static Calendar toCalendar(java.util.Date d) {
		if (d == null) {
			return null;
		}
		// The calendar uses the default time zone and locale.
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		return cal;
	}

	/**
	 * Reads the date typed (as when the field loses the focus).
	 */
	public void focusLost(FocusEvent e) {
		this.readText();
	}
}
