/*
 * A panel that edits the row and position of each location of a sorting station directly in its
 * cells. Add and Delete work only on the table model and mark the parent presentation object as
 * changed. New rows carry the insert flag and edited stored rows the update flag, so that the rows
 * can be saved with the station. The inner model reads the panel's access level for editability
 * and its parent presentation object for change tracking.
 */
package obvatia.forms.pwb;

import obvatia.bl.pwb.LTXSortingStationLocation;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;

import java.awt.FlowLayout;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * The locations of a sorting station (row and position of each), edited in the table; Add appends a
 * location after the last one, Delete drops the selected one. The rows are saved with the station.
 */
public class SortingStationLocationTable extends JABSTablePanel {

    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("SortingStation_Res");

    private JButton btnAddLocation;
    private JButton btnDeleteLocation;

    public SortingStationLocationTable() {
        super(false, 0);
        // Deleting only takes the row out of the model; nothing here calls the server.
        setDelFromDatabase(false);
        ABSResourceBundle resButtons = ABSResourceBundle.getBundle("Buttons_Res");
        btnAddLocation = new JButton(resButtons.getString("btnAdd"));
        btnAddLocation.addActionListener(e -> actionAddLocation());
        btnDeleteLocation = new JButton(resButtons.getString("btnDelete"));
        btnDeleteLocation.addActionListener(e -> actionDeleteLocation());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttons.add(btnAddLocation);
        buttons.add(btnDeleteLocation);
        addToolPanel.add(buttons);
    }

    /** Shows the rows given (those of the object of the screen). */
    public void populate(ArrayList rows) {
        // A null list is shown as an empty table.
        populateRows(rows == null ? new ArrayList() : rows);
    }

    public void setAccessLevel(int accessLevel) {
        super.setAccessLevel(accessLevel);
        // Null while the super constructor is still running, since the buttons are made only after
        // it returns.
        if (btnAddLocation != null) {
            // Level 0 is the only level that enables the buttons; isCellEditable uses the same
            // test for the cells.
            btnAddLocation.setEnabled(accessLevel == 0);
            btnDeleteLocation.setEnabled(accessLevel == 0);
        }
    }

    /** A location after the last one: the next position of the last row. */
    protected void actionAddLocation() {
        LTXSortingStationLocation loc = new LTXSortingStationLocation();
        // The new location follows the last row in model order, not the highest row or position in
        // the table. Example: last row is row 2, position 5, so the new location is row 2,
        // position 6; an empty table starts at row 1, position 1.
        int count = tableModel.getRowCount();
        if (count > 0) {
            LTXSortingStationLocation last = (LTXSortingStationLocation) tableModel.getObjectAt(count - 1);
            loc.setRow(last.getRow());
            loc.setPosition(last.getPosition() + 1);
        } else {
            loc.setRow(1);
            loc.setPosition(1);
        }
        // Marked for insertion so that it is stored with the station.
        loc.setDbFlag('I');
        tableModel.addObject(loc);
        // The parent is checked because the panel can be used without one.
        if (getParentPresentationObject() != null) {
            getParentPresentationObject().setSomethingChanged(true);
        }
    }

    protected void actionDeleteLocation() {
        int row = getSelectedModelRow();
        if (row < 0) {
            return;
        }
        // Only the model changes; a stored location is removed from the database when the station
        // is saved.
        tableModel.removeRow(row);
        if (getParentPresentationObject() != null) {
            getParentPresentationObject().setSomethingChanged(true);
        }
    }

    protected IABSTableModel initTableModel() {
        return new LocationTableModel();
    }

    /** The rows are edited in the table itself. */
    protected DataEntryFormIC createDataEntryDialog() throws Exception {
        return null;
    }

    /**
     * An inner class, not static, so it can read the access level and parent presentation object
     * of the panel.
     */
    class LocationTableModel extends ABSPOTableModel {

        /** the model is made while the panel is built, before the fields of the panel are set */
        private transient ABSResourceBundle res = ABSResourceBundle.getBundle("SortingStation_Res");

        public int getColumnCount() {
            return 2;
        }

        public String getColumnName(int column) {
            return column == 0 ? res.getString("colRow") : res.getString("colPosition");
        }

        /**
         * Integer for both columns, so the table uses a number editor and setValueAt normally
         * receives a Number.
         */
        public Class getColumnClass(int column) {
            return Integer.class;
        }

        public boolean isCellEditable(int row, int column) {
            return getAccessLevel() == 0;
        }

        public Object getValueAt(int row, int column) {
            LTXSortingStationLocation loc = (LTXSortingStationLocation) getObjectAt(row);
            if (loc == null) {
                return null;
            }
            // Column 0 is the row, every other column the position.
            return Integer.valueOf(column == 0 ? loc.getRow() : loc.getPosition());
        }

        public void setValueAt(Object value, int row, int column) {
            LTXSortingStationLocation loc = (LTXSortingStationLocation) getObjectAt(row);
            if (loc == null) {
                return;
            }
            // Anything that is not a Number is stored as 0.
            int v = value instanceof Number ? ((Number) value).intValue() : 0;
            if (column == 0) {
                loc.setRow(v);
            } else {
                loc.setPosition(v);
            }
            // A new row keeps its 'I' flag so that it is still inserted; only stored rows are
            // switched to 'U'.
            if (loc.getDbFlag() != 'I') {
                loc.setDbFlag('U');
            }
            setIsAnythingEdited(true);
            if (getParentPresentationObject() != null) {
                getParentPresentationObject().setSomethingChanged(true);
            }
            // Only the edited row is redrawn.
            fireTableRowsUpdated(row, row);
        }
    }
}
