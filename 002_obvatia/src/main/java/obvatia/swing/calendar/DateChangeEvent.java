/*
 * Event carrying the old and new Calendar of a changed date, either of which may be null for an
 * empty date. The getters return them typed as Object, so listeners cast back to Calendar.
 */
package obvatia.swing.calendar;

import java.util.Calendar;
import java.util.EventObject;

/**
 * The date of a date field changed; old and new value are calendars (null for an empty date).
 */
public class DateChangeEvent extends EventObject {

	protected Calendar oldValue;
	protected Calendar newValue;

	public DateChangeEvent(Object source, Calendar oldValue, Calendar newValue) {
		super(source);
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public Object getOldValue() {
		return this.oldValue;
	}

	public Object getNewValue() {
		return this.newValue;
	}
}
