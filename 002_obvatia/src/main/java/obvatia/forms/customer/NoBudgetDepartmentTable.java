/*
 * Table panel that lists the NoBudgetDepartment rows for the given conditions, fetched from the
 * customer manager. It has an in-budget check box that is edited directly in the grid, with no
 * entry dialog. Whenever the model receives rows, it first loads the Department with the same id
 * as each row and caches it in a map, so the number and description columns are read without
 * server calls while painting. Ticking the box changes the row object, marks the model and the
 * parent presentation as edited, and repaints the row.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.Department;
import obvatia.bl.customer.NoBudgetDepartment;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The departments of the customer of a budget definition and whether each is in the budget (the
 * box is edited in the table). A row stands for a department (its id is the department's); the
 * departments not in the budget are stored with the budget definition.
 */
public class NoBudgetDepartmentTable extends JABSTablePanel {

    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("CustomerBudgetDefinition_Res");

    private Frame parentFrame;

    public NoBudgetDepartmentTable(Frame parentFrame) {
        super(false, BTN_SHOW_COLUMNS | BTN_PRINT);
        this.parentFrame = parentFrame;
        setDelFromDatabase(false);
    }

    /** The departments of the conditions (customer, budget definition) with their budget state. */
    public Collection getCollection(SelectionCriteria conditions) throws Exception {
        return ProxyAppServer.getInstance().getCustomerMgr().genericGetAll(conditions, NoBudgetDepartment.class);
    }

    protected IABSTableModel initTableModel() {
        return new NoBudgetDepartmentTableModel();
    }

    /** The rows are edited in the table itself. */
    protected DataEntryFormIC createDataEntryDialog() throws Exception {
        return null;
    }

    /** Department number and description, and whether it is in the budget. */
    class NoBudgetDepartmentTableModel extends ABSPOTableModel {

        /** the model is made while the panel is built, before the fields of the panel are set */
        private transient ABSResourceBundle res = ABSResourceBundle.getBundle("CustomerBudgetDefinition_Res");

        /**
         * Maps a department id to the loaded Department and is rebuilt on each setDataArray. An id
         * whose load failed has no entry, so its number and description show empty.
         */
        private HashMap<Long, Department> departments = new HashMap<Long, Department>();

        /** Reads the departments the rows stand for, for their number and description. */
        void loadDepartments(ArrayList rows) {
            // Cleared first so that departments of an earlier customer do not linger.
            departments.clear();
            if (rows == null) {
                return;
            }
            for (Iterator it = rows.iterator(); it.hasNext();) {
                NoBudgetDepartment nbd = (NoBudgetDepartment) it.next();
                // Null rows and ids already loaded are skipped, so duplicate rows cost only one
                // server call.
                if (nbd == null || departments.containsKey(Long.valueOf(nbd.getID()))) {
                    continue;
                }
                try {
                    departments.put(Long.valueOf(nbd.getID()),
                            (Department) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(nbd.getID(), Department.class));
                } catch (Exception ex) {
                    // A failed load is only logged, so one missing department stops neither the
                    // others nor the table from filling.
                    ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
                }
            }
        }

        public void setDataArray(ArrayList dataArray) {
            // Departments are loaded before the base model gets the rows, so the cache is filled
            // by the time those rows can be painted.
            loadDepartments(dataArray);
            super.setDataArray(dataArray);
        }

        public int getColumnCount() {
            return 3;
        }

        public String getColumnName(int column) {
            switch (column) {
            case 0:
                return res.getString("colDepartmentNumber");
            case 1:
                return res.getString("colDepartmentDescription");
            default:
                return res.getString("colInBudget");
            }
        }

        public Class getColumnClass(int column) {
            switch (column) {
            case 0:
                return Long.class;
            case 2:
                return Boolean.class;
            default:
                return String.class;
            }
        }

        public boolean isCellEditable(int row, int column) {
            // Only the in-budget column is editable, and only at access level 0.
            return column == 2 && getAccessLevel() == 0;
        }

        public Object getValueAt(int row, int column) {
            NoBudgetDepartment nbd = (NoBudgetDepartment) getObjectAt(row);
            if (nbd == null) {
                return null;
            }
            Department d = departments.get(Long.valueOf(nbd.getID()));
            switch (column) {
            case 0:
                return d == null ? null : Long.valueOf(d.getNumber());
            case 1:
                return d == null ? null : d.getDescription();
            case 2:
                // This column reads the flag from the row object itself, not from the department
                // cache.
                return Boolean.valueOf(nbd.isInBudget());
            default:
                return null;
            }
        }

        public void setValueAt(Object value, int row, int column) {
            NoBudgetDepartment nbd = (NoBudgetDepartment) getObjectAt(row);
            if (nbd == null || column != 2) {
                return;
            }
            // Anything other than Boolean.TRUE, including null, clears the flag.
            nbd.setInBudget(Boolean.TRUE.equals(value));
            // Both the model and the parent presentation are flagged, so the unsaved change is
            // recorded at both levels.
            setIsAnythingEdited(true);
            if (getParentPresentationObject() != null) {
                getParentPresentationObject().setSomethingChanged(true);
            }
            fireTableRowsUpdated(row, row);
        }
    }
}
