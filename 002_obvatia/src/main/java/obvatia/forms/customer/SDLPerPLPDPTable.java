/*
 * A table panel, with show-columns and print buttons only, for editing standard delivery
 * quantities in place. Its model, an SDLPerPLPDPTableModel, is told whether cells may be edited,
 * and no entry dialog is created. Callers should call stopEditing before reading the lines.
 */
package obvatia.forms.customer;

import obvatia.models.customer.SDLPerPLPDPTableModel;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.IABSTableModel;

import javax.swing.Box;

/**
 * The standard delivery quantities of a product list line per consumption point, edited in the
 * table (when editable).
 */
public class SDLPerPLPDPTable extends JABSTablePanel {

    private boolean editable;

    public SDLPerPLPDPTable(boolean editable) {
        super(false, BTN_SHOW_COLUMNS | BTN_PRINT);
        this.editable = editable;
        setDelFromDatabase(false);
        // The check leaves the model alone when a subclass's initTableModel returns a model of
        // another type.
        if (tableModel instanceof SDLPerPLPDPTableModel) {
            ((SDLPerPLPDPTableModel) tableModel).setEditable(editable);
        }
        // Puts a fixed gap into the tool panel. Subclasses can set its width through
        // getHorizontalStrutWidth.
        addToolPanel.add(Box.createHorizontalStrut(getHorizontalStrutWidth()));
    }

    /** The width in pixels of the space before the tools of the table. */
    protected int getHorizontalStrutWidth() {
        return 150;
    }

    public boolean isEditable() {
        return editable;
    }

    /** Ends the editing of a cell, so its value is in the line. */
    public void stopEditing() {
        // stopCellEditing hands the editor's value to the model. Without this call, a value still
        // being typed is not in the line when it is read or saved.
        if (table.isEditing() && table.getCellEditor() != null) {
            table.getCellEditor().stopCellEditing();
        }
    }

    protected IABSTableModel initTableModel() {
        return new SDLPerPLPDPTableModel();
    }

    /** The quantities are edited in the table itself. */
    protected DataEntryFormIC createDataEntryDialog() throws Exception {
        // Returning null means no dialog is created for this panel.
        return null;
    }
}
