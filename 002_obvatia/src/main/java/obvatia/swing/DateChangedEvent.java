/*
 * Adds no state to DateChangeEvent; only its type differs, and DateChangedActionListener casts to
 * that type.
 */
package obvatia.swing;

import java.util.Calendar;

/**
 * The event that JABSDateField sends to a DateChangedActionListener; the same as DateChangeEvent.
 */
public class DateChangedEvent extends DateChangeEvent {

	public DateChangedEvent(Object source, Calendar oldValue, Calendar newValue) {
		super(source, oldValue, newValue);
	}
}
