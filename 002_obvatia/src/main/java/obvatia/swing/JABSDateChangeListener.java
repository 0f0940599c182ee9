/*
 * Lets one listener type take both event kinds: the default method casts a calendar event to
 * DateChangeEvent and passes it on, so that cast must hold.
 */
package obvatia.swing;

import java.util.EventListener;

/**
 * Told when the date of a JABSDateField changes. It is a calendar date listener too, so a lambda
 * given to JABSDateField.addDateChangeListener finds one listener type.
 */
public interface JABSDateChangeListener extends obvatia.swing.calendar.DateChangeListener, EventListener {

	public void dateChanged(DateChangeEvent e);

	/** The events of a JABSDateField are DateChangeEvents. */
	default void dateChanged(obvatia.swing.calendar.DateChangeEvent e) {
		dateChanged((DateChangeEvent) e);
	}
}
