/*
 * Table panel of the department switch board. Every refresh asks the switch board for criteria
 * built from its filters and loads the matching departments through the customer manager; the
 * model turns each department into seven columns. The switch board owns the filters and the table
 * only reads them. No data entry dialog opens from this table, and removing rows does not reach
 * the database. A check box in the tool panel reruns the query when it is toggled.
 */
package obvatia.forms.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.util.Collection;

import javax.swing.JCheckBox;

/**
 * The departments found by the department switch board: customer number and name, department
 * number, description, sort address, cost center and whether the department is active. The
 * conditions come from the filters of the switch board (createSelectionCriteriaFromFilters);
 * "only show active" restricts them to the active departments.
 */
public class DepartmentSwichBoardTable extends JABSTablePanel {

    private transient ABSResourceBundle resDept = ABSResourceBundle.getBundle("DepartmentSwitchBoard_Res");

    protected JDepartmentSwitchBoard switchBoard;
    protected JCheckBox cbOnlyShowActive;
    private Customer customer;

    public DepartmentSwichBoardTable(JDepartmentSwitchBoard switchBoard) {
        // Asks the panel for only the show columns, print and refresh buttons.
        super(true, BTN_SHOW_COLUMNS | BTN_PRINT | BTN_REFRESH);
        this.switchBoard = switchBoard;
        setParentPresentationObject(switchBoard);
        // Rows removed from the table are not deleted from the database.
        setDelFromDatabase(false);
        cbOnlyShowActive = new JCheckBox(resDept.getString("cbOnlyShowActive"));
        cbOnlyShowActive.setSelected(true);
        cbOnlyShowActive.addActionListener(e -> {
            // The query is rerun only when rows are already shown, so toggling the box before a
            // search does not fill the table.
            if (getTableModel().getRowCount() > 0) {
                populate((SelectionCriteria) null);
            }
        });
        addToolPanel.add(cbOnlyShowActive);
    }

    /** Whether the rows may be changed from here (the switch board decides). */
    protected boolean canChangeRecords() {
        // Returning false here makes setAccessLevel pass 1 in place of the level given.
        return true;
    }

    public void setAccessLevel(int accessLevel) {
        super.setAccessLevel(canChangeRecords() ? accessLevel : 1);
    }

    /** The customer the departments are restricted to (null: none). */
    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public PersistentObject getParentObject() {
        return customer;
    }

    /** The departments that match the filters of the switch board. */
    public Collection getCollection(SelectionCriteria conditions) throws Exception {
        // The criteria always come from the switch board's current filters, so each refresh
        // reflects whatever the filters hold at that moment.
        SelectionCriteria sc = switchBoard.createSelectionCriteriaFromFilters();
        return ProxyAppServer.getInstance().getCustomerMgr().genericGetAll(sc, Department.class);
    }

    protected IABSTableModel initTableModel() {
        return new DepartmentSwitchBoardTableModel();
    }

    /** The departments are maintained on the customer screen. */
    protected DataEntryFormIC createDataEntryDialog() throws Exception {
        // Returning null means no data entry dialog is opened from this table.
        return null;
    }

    static class DepartmentSwitchBoardTableModel extends ABSPOTableModel {

        private transient ABSResourceBundle res = ABSResourceBundle.getBundle("DepartmentSwitchBoard_Res");

        /**
         * Keys into DepartmentSwitchBoard_Res. Their order fixes the column order, which
         * getColumnClass and getValueAt rely on.
         */
        private static final String[] COLUMN_KEYS = {"colCustomerNumber", "colCustomerName", "colDepartmentNumber",
                "colDescription", "colSortAddress", "colCostCenter", "colActive"};

        public int getColumnCount() {
            return COLUMN_KEYS.length;
        }

        public String getColumnName(int column) {
            return res.getString(COLUMN_KEYS[column]);
        }

        public Class getColumnClass(int column) {
            // Number columns are Long and the active column Boolean, matching the values
            // getValueAt returns.
            switch (column) {
            case 0:
            case 2:
                return Long.class;
            case 6:
                return Boolean.class;
            default:
                return String.class;
            }
        }

        public Object getValueAt(int row, int column) {
            Department d = (Department) getObjectAt(row);
            if (d == null) {
                return null;
            }
            switch (column) {
            case 0:
                // A department without a customer shows empty customer number and name columns.
                return d.getCustomer() == null ? null : Long.valueOf(d.getCustomer().getNumber());
            case 1:
                return d.getCustomer() == null ? null : d.getCustomer().getName();
            case 2:
                return Long.valueOf(d.getNumber());
            case 3:
                return d.getDescription();
            case 4:
                return d.getSortAddress();
            case 5:
                // Shows the cost center's code, or nothing when the department has none.
                return d.getCostCenter() == null ? null : d.getCostCenter().getCode();
            case 6:
                return Boolean.valueOf(d.isActive());
            default:
                return null;
            }
        }
    }
}
