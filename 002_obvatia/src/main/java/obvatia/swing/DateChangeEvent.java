/*
 * Subclass of the calendar package's date event that adds nothing, giving this package its own
 * event type with old and new Calendar values.
 */
package obvatia.swing;

import java.util.Calendar;

/**
 * The date of a JABSDateField changed (the event of obvatia.swing.calendar, as the date field sends it).
 */
public class DateChangeEvent extends obvatia.swing.calendar.DateChangeEvent {

	public DateChangeEvent(Object source, Calendar oldValue, Calendar newValue) {
		super(source, oldValue, newValue);
	}
}
