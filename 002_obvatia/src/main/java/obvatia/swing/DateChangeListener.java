/*
 * Listener that receives the changed field and both dates as java.sql.Date values rather than an
 * event object.
 */
package obvatia.swing;

import java.sql.Date;
import java.util.EventListener;

/**
 * Told when the date of a JABSDateField changes, with the field and both dates (null when empty).
 */
public interface DateChangeListener extends EventListener {

	public void dateChanged(JABSDateField field, Date oldValue, Date newValue);
}
