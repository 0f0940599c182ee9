/*
 * Subclasses the swing date change event without adding state, so scan screen listeners receive an
 * event type from their own package; all values are kept by the superclass.
 */
package obvatia.forms.scan;

import java.util.Calendar;

/**
 * The date of a date field of the scan screens changed: the old and the new date.
 */
public class DateChangedEvent extends obvatia.swing.DateChangedEvent {

	private static final long serialVersionUID = 1L;

	public DateChangedEvent(Object source, Calendar oldValue, Calendar newValue) {
		super(source, oldValue, newValue);
	}
}
