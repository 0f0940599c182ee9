/*
 * Extends EventListener so it can be kept in a Swing EventListenerList.
 */
package obvatia.swing;

import java.util.EventListener;

import javax.swing.event.ChangeEvent;

/**
 * Told when the sorting of a JABSTable changes.
 */
public interface SortingChangeListener extends EventListener {

	public void sortingChanged(ChangeEvent evt);
}
