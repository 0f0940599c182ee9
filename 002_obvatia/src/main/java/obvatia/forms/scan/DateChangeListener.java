/*
 * Turns the date field's change callback into the scan package's own event. dateChanged copies the
 * source and the old and new values into a DateChangedEvent and hands it to processData, so
 * implementers only write processData.
 */
package obvatia.forms.scan;

import java.util.Calendar;

import obvatia.swing.DateChangedActionListener;

/**
 * Listener of the scan screens to the date of a date field: processData is told each change.
 */
public interface DateChangeListener extends DateChangedActionListener {

	public void processData(DateChangedEvent dce);

	default void dateChanged(obvatia.swing.DateChangedEvent e) {
		// Both values are cast to Calendar, so any other value type throws a ClassCastException
		// here.
		processData(new DateChangedEvent(e.getSource(), (Calendar) e.getOldValue(), (Calendar) e.getNewValue()));
	}
}
