/*
 * Lists CustomerInterface records whose INSERTSTATUS is 0, fetched through the customer manager's
 * generic query, with add, print and refresh buttons. Opening a row reuses one CustomerDialog,
 * hands it the selected interface record and opens it in mode 1, so the JCustomer screen starts
 * from that record. The table model maps six interface fields to text columns titled from the
 * Customer_Res bundle.
 */
package obvatia.forms.erp;

import obvatia.bl.customer.CustomerInterface;
import obvatia.forms.customer.JCustomer;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.table.ABSPOTableModel;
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
 * The customers the ERP system passed in (CUSTOMERINTERFACE) and not created yet: a row opens
 * the customer screen in add mode, filled from the interface record (CustomerDialog).
 */
public class Erp_I_CustomerTable extends JABSTablePanel {

    protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");

    public Erp_I_CustomerTable(Frame owner) {
        super(true, BTN_ADD | BTN_PRINT | BTN_REFRESH);
        if (res == null) {
            res = ABSResourceBundle.getBundle("Customer_Res");
        }
        setTitle(res.getString("titleErpCustomers"));
    }

    public Collection getCollection(SelectionCriteria conditions) throws Exception {
        // The caller's criteria are copied, so adding the status condition does not change the
        // object passed in on later refreshes.
        SelectionCriteria sc = conditions == null ? new SelectionCriteria() : (SelectionCriteria) conditions.makeCopy();
        // records not processed yet
        sc.addCondition("INSERTSTATUS", 1, Integer.valueOf(0), 9);
        ArrayList all = ProxyAppServer.getInstance().getCustomerMgr().genericGetAll(sc, CustomerInterface.class);
        // A null result becomes an empty list so the panel shows no rows instead of failing.
        return all == null ? new ArrayList() : all;
    }

    protected IABSTableModel initTableModel() {
        return new CustomerInterfaceTableModel();
    }

    protected TableColumnModel initTableColumnModel() {
        TableColumnModel tcm = new DefaultTableColumnModel();
        // Widths for the six model columns in order: ERP number, name, address, zip code, city and
        // country.
        tcm.addColumn(new TableColumn(0, 80));
        tcm.addColumn(new TableColumn(1, 200));
        tcm.addColumn(new TableColumn(2, 180));
        tcm.addColumn(new TableColumn(3, 70));
        tcm.addColumn(new TableColumn(4, 140));
        tcm.addColumn(new TableColumn(5, 50));
        return tcm;
    }

    protected DataEntryFormIC createDataEntryDialog() throws Exception {
        // The dialog works on the panel's own table model.
        return new CustomerDialog(getAccessLevel(), tableModel);
    }

    /**
     * A customer is always created (add mode) from the interface record selected; without a
     * selection nothing opens.
     */
    protected void openDialog(int mode) throws Exception {
        // The mode argument is not used; every open goes through the same path.
        Object selected = getSelectedObject();
        // Without a selection, or with a row of another type, nothing opens.
        if (!(selected instanceof CustomerInterface)) {
            return;
        }
        // The dialog is created once and reused; later opens only swap the interface record.
        if (dataEntryDialog == null) {
            dataEntryDialog = createDataEntryDialog();
        }
        ((CustomerDialog) dataEntryDialog).setCustomerInterface((CustomerInterface) selected);
        dataEntryDialog.actionOpen(1, this);
    }

    /** The customer screen that creates the customer of the selected interface record. */
    public class CustomerDialog extends JDataEntryDialog {

        private JCustomer myJCustomer;

        public CustomerDialog(int accessLevel, IABSTableModel myModel) throws Exception {
            super(accessLevel, myModel);
            // Titles come from the outer panel's bundle, since this dialog has no bundle of its
            // own.
            this.setTitleForm(Erp_I_CustomerTable.this.res.getString("titleCustomer"));
            this.setSize(1000, 650);
        }

        protected JABSPresentationObject createPresentationObject() {
            // Kept in a field because setCustomerInterface reaches the screen through it, so this
            // must have run first.
            myJCustomer = new JCustomer();
            return myJCustomer;
        }

        /** The interface record the next customer is made from. */
        void setCustomerInterface(CustomerInterface customerInterface) {
            myJCustomer.setCustInterface(customerInterface);
        }

        public boolean actionDestroy() {
            if (super.actionDestroy()) {
                // Cleared only when the base dialog agreed to close; a refused close keeps the
                // screen.
                myJCustomer = null;
                return true;
            }
            return false;
        }
    }

    /** Rows: ERP customer number, name, address, zip code, city, country. */
    static class CustomerInterfaceTableModel extends ABSPOTableModel {

        private static final String[] KEYS = {"colErpCustomerNumber", "colCustomerName", "colStreet", "colZipCode", "colCity", "colCountry"};
        private transient ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");

        public int getColumnCount() {
            return KEYS.length;
        }

        public String getColumnName(int column) {
            return res.getString(KEYS[column]);
        }

        public Class getColumnClass(int column) {
            return String.class;
        }

        public Object getValueAt(int row, int column) {
            CustomerInterface ci = (CustomerInterface) getObjectAt(row);
            if (ci == null) {
                return null;
            }
            switch (column) {
            case 0:
                // Column 0, titled as the ERP customer number, shows getAbsDelToCustNr.
                return ci.getAbsDelToCustNr();
            case 1:
                return ci.getCustomerName();
            case 2:
                return ci.getAddress();
            case 3:
                return ci.getZipcode();
            case 4:
                return ci.getCity();
            default:
                // Column 5, the country code.
                return ci.getCountrycode();
            }
        }
    }
}
