/*
 * Shows all customers in a seven-column grid and opens a selected or new row in a customer form
 * built on JCustomer. The grid loads through getAllCustomersForSearchField as soon as it is
 * constructed and deletes through deleteCustomer. It hands its access level and model to
 * CustomerDialog, which passes on to JCustomer whether data may be changed.
 */
package obvatia.forms.customer;

import obvatia.proxy.ProxyAppServer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The customers as a grid (menu item "Customer" shown as a grid): number, name, search name,
 * visit address and phone. A row opens in the customer screen (CustomerDialog); customers are
 * added, changed and deleted there.
 */
public class CustomerTable extends obvatia.swing.JABSTablePanel {

    protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");

    public CustomerTable(Frame owner) {
        super(true, BTN_ADD | BTN_MODIFY | BTN_DELETE | BTN_DUPLICATE | BTN_PRINT | BTN_REFRESH);
        // The field initializer already looked the bundle up; this repeats the lookup only when
        // that returned null, before the title needs it.
        if (res == null) {
            res = ABSResourceBundle.getBundle("Customer_Res");
        }
        setTitle(res.getString("titleCustomer"));
        // Loads the rows at once, so the grid is filled when first shown.
        populate();
    }

    public Collection getCollection(SelectionCriteria conditions) throws Exception {
        // A null selection becomes an empty criteria and a null result an empty list, so the grid
        // always receives a collection.
        ArrayList all = ProxyAppServer.getInstance().getCustomerMgr().getAllCustomersForSearchField(null,
                conditions == null ? new SelectionCriteria() : conditions, false, false);
        return all == null ? new ArrayList() : all;
    }

    public void deleteRecord(long id) throws Exception {
        ProxyAppServer.getInstance().getCustomerMgr().deleteCustomer(id);
    }

    protected IABSTableModel initTableModel() {
        return new obvatia.models.customer.CustomerTableModel();
    }

    protected TableColumnModel initTableColumnModel() {
        // Seven columns by model index 0 to 6 with preferred widths in pixels; each index must
        // exist in CustomerTableModel.
        TableColumnModel tcm = new DefaultTableColumnModel();
        tcm.addColumn(new TableColumn(0, 70));
        tcm.addColumn(new TableColumn(1, 200));
        tcm.addColumn(new TableColumn(2, 120));
        tcm.addColumn(new TableColumn(3, 180));
        tcm.addColumn(new TableColumn(4, 70));
        tcm.addColumn(new TableColumn(5, 140));
        tcm.addColumn(new TableColumn(6, 100));
        return tcm;
    }

    protected DataEntryFormIC createDataEntryDialog() throws Exception {
        // Passes the grid's own access level and table model, so the form works on the same rows
        // as the grid.
        return new CustomerDialog(getAccessLevel(), tableModel);
    }

    /** The customer screen for the rows of the grid. */
    public class CustomerDialog extends JDataEntryDialog {

        private JCustomer myJCustomer;

        public CustomerDialog(int accessLevel, IABSTableModel myModel) throws Exception {
            super(accessLevel, myModel);
            this.setTitleForm(CustomerTable.this.res.getString("titleCustomer"));
            this.setSize(1000, 650);
        }

        protected JABSPresentationObject createPresentationObject() {
            myJCustomer = new JCustomer();
            // the grid's menu item opens the customers for changes (access level 0) or read only
            myJCustomer.setAccessController(new obvatia.forms.AccessControllerCustomer(accessLevel == 0));
            return myJCustomer;
        }

        public boolean actionDestroy() {
            // The JCustomer reference is dropped only after the base class agreed to destroy the
            // form; on false it stays for further use.
            if (super.actionDestroy()) {
                myJCustomer = null;
                return true;
            }
            return false;
        }
    }
}
