/*
 * Refreshes the table panel that contains a check box whenever the box becomes selected. It walks
 * up the Swing hierarchy from the event source to the nearest JABSTablePanel and calls populate on
 * it.
 */
package obvatia.forms.customer;

import obvatia.swing.JABSTablePanel;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.SwingUtilities;

/**
 * Reads the rows of the table of a check box again (with the last conditions) when the box is
 * ticked: the box widens what the table shows for one refresh (web users of all plants).
 */
class MyItemListener implements ItemListener {

    public void itemStateChanged(ItemEvent e) {
        // Unticking does nothing, and a source that is not an AWT component cannot be placed in
        // the hierarchy.
        if (e.getStateChange() != ItemEvent.SELECTED || !(e.getSource() instanceof Component)) {
            return;
        }
        JABSTablePanel table = (JABSTablePanel) SwingUtilities.getAncestorOfClass(JABSTablePanel.class, (Component) e.getSource());
        if (table != null) {
            table.populate();
        }
    }
}
