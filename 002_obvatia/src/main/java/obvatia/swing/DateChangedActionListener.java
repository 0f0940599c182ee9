/*
 * Lets a listener handle only DateChangedEvents while still being registered as a
 * JABSDateChangeListener, through a default method that casts.
 */
package obvatia.swing;

import java.util.EventListener;

/**
 * Told when the date of a JABSDateField changes.
 */
public interface DateChangedActionListener extends JABSDateChangeListener, EventListener {
	public void dateChanged(DateChangedEvent e);

	/** The events of a JABSDateField are DateChangedEvents. */
	default void dateChanged(DateChangeEvent e) {
		// The cast throws ClassCastException if any other kind of DateChangeEvent reaches this
		// method.
		dateChanged((DateChangedEvent) e);
	}
}
