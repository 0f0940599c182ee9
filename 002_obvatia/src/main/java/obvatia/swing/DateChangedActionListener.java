package obvatia.swing;

import java.util.EventListener;

/**
 * Told when the date of a JABSDateField changes.
 */
public interface DateChangedActionListener extends EventListener {

	public void dateChanged(DateChangedEvent e);
}
