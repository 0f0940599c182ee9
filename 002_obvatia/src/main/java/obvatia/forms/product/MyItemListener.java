/*
 * Ties a filter check box to a table panel: every state change reloads the table through populate.
 * An optional dependent component is enabled exactly while the box is ticked.
 */
package obvatia.forms.product;

import obvatia.swing.JABSTablePanel;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComponent;

/**
 * Listener of a filter check box of a table: a change reloads the table; the component given (a
 * reference date, ...) is enabled while the box is ticked.
 */
class MyItemListener implements ItemListener {

	private JABSTablePanel tablePanel;
	private JComponent dependentComponent;

	MyItemListener(JABSTablePanel tablePanel, JComponent dependentComponent) {
		this.tablePanel = tablePanel;
		this.dependentComponent = dependentComponent;
	}

	public void itemStateChanged(ItemEvent e) {
		if (dependentComponent != null) {
			// The component is updated before the table reloads, so populate already sees its new
			// enabled state.
			dependentComponent.setEnabled(e.getStateChange() == ItemEvent.SELECTED);
		}
		tablePanel.populate();
	}
}
