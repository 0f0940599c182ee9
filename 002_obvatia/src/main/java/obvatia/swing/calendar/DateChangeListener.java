/*
 * Listener that receives a DateChangeEvent when a date field's date changes.
 */
package obvatia.swing.calendar;

import java.util.EventListener;

/**
 * Told when the date of a date field changes.
 */
public interface DateChangeListener extends EventListener {

	public void dateChanged(DateChangeEvent e);
}
