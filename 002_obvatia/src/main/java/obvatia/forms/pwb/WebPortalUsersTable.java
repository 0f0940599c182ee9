/*
 * A read-only table of WEBUser rows for the customer screen, without toolbar and without entry
 * dialog. The model maps each user to login name, email address, last login and active flag. The
 * column classes Timestamp and Boolean let the standard JTable renderers show the last login as a
 * date and the active flag as a check box. Column widths are fixed in initTableColumnModel.
 */
package obvatia.forms.pwb;

import obvatia.bl.customer.WEBUser;
import obvatia.forms.customer.JCustomer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The web portal users of the customer shown in the customer screen: login name, email address,
 * last login and whether the user is active. The customer screen fills the rows
 * (getTableModel().setDataArray); the users are maintained in the web user screen.
 */
public class WebPortalUsersTable extends JABSTablePanel {

    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("WebUser_Res");

    public WebPortalUsersTable(JCustomer parentPresentation) {
        super(false, 0);
        if (res == null) {
            res = ABSResourceBundle.getBundle("WebUser_Res");
        }
        setTitle(res.getString("Title"));
        // The table has no toolbar, so there are no buttons to add, change or delete rows.
        setNoToolBar();
    }

    protected IABSTableModel initTableModel() {
        return new WebPortalUsersTableModel();
    }

    protected TableColumnModel initTableColumnModel() {
        // TableColumn takes the model index and the width in pixels: 150 for login name, 200 for
        // email, 130 for last login and 60 for active.
        TableColumnModel tcm = new DefaultTableColumnModel();
        tcm.addColumn(new TableColumn(0, 150));
        tcm.addColumn(new TableColumn(1, 200));
        tcm.addColumn(new TableColumn(2, 130));
        tcm.addColumn(new TableColumn(3, 60));
        return tcm;
    }

    /** Rows are shown only; there is no dialog. */
    protected DataEntryFormIC createDataEntryDialog() throws Exception {
        return null;
    }

    /** One row per WEBUser. */
    static class WebPortalUsersTableModel extends ABSPOTableModel implements IABSTableModel {

        /**
         * The model holds its own bundle and does not use the panel's.
         */
        private transient ABSResourceBundle res = ABSResourceBundle.getBundle("WebUser_Res");

        public int getColumnCount() {
            return 4;
        }

        public String getColumnName(int col) {
            switch (col) {
                case 0: return res.getString("colLoginName");
                case 1: return res.getString("colEmailAddress");
                case 2: return res.getString("colLastLogin");
                // Index 3 and any higher index get the active heading; getValueAt uses the same
                // default.
                default: return res.getString("colActive");
            }
        }

        public Class getColumnClass(int col) {
            switch (col) {
                case 2: return java.sql.Timestamp.class;
                case 3: return Boolean.class;
                default: return String.class;
            }
        }

        public Object getValueAt(int row, int col) {
            WEBUser wu = (WEBUser) getObjectAt(row);
            if (wu == null) {
                return null;
            }
            switch (col) {
                case 0: return wu.getLoginName();
                case 1: return wu.getEmailAddress();
                case 2: return wu.getLastinLogTimestamp();
                // Boxed, to match the Boolean column class.
                default: return Boolean.valueOf(wu.isActive());
            }
        }
    }
}
