package obvatia.swing;

import java.util.EventListener;

/**
 * Told when the date of a JABSDateField changes.
 */
public interface JABSDateChangeListener extends EventListener {

	public void dateChanged(DateChangeEvent e);
}
