/*
 * Keeps the cost reporting prices of one product list line in a non-modal dialog, where every add,
 * change or delete goes to the customer manager straight away. loadPrices reads the line's prices,
 * and priceValidOn picks the price whose start date is the latest one not after a given date. Both
 * are static, so calculatePrice can work without a dialog. While the dialog is open the table
 * model holds the rows. On dispose, the price valid today is computed from those rows and written
 * into the caller's field.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.CustomerCostReportPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * The cost reporting prices of a product of a customer's product list (CustomerCostReportPrice),
 * each valid from its start date on. Changes are saved at once; the price valid today is shown
 * again in the product list screen's field.
 */
public class CustomerCostReportPriceDialog extends JDialog {

    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("ProductListPerCustomer_Res");

    /**
     * May be null or not saved yet; the list is then empty and the edit buttons are disabled.
     */
    private final ProductListPerCustomer plpc;
    /**
     * May be null, in which case dispose writes nothing back.
     */
    private final JABSRealTextField totalPriceField;
    private final PricesTable table;

    public CustomerCostReportPriceDialog(int accessLevel, JABSPresentationObject parent, Frame owner, ProductListPerCustomer plpc,
            JABSRealTextField totalPriceField) {
        super(owner, false);
        this.plpc = plpc;
        this.totalPriceField = totalPriceField;
        setTitle(res.getString("costReportPrice"));
        table = new PricesTable();
        // Writable needs access level 0, a parent that is not in mode 3, and a saved line. For
        // example, level 0 with a line of ID 0 gives a read-only table.
        boolean writable = accessLevel == 0 && parent.getMode() != 3 && plpc != null && plpc.getID() > 0;
        table.setAccessLevel(writable ? 0 : 1);
        table.populate((SelectionCriteria) null);

        JButton btnAdd = new JButton(res.getString("btnAddCostReportPrice"));
        btnAdd.addActionListener(e -> actionAdd());
        JButton btnModify = new JButton(res.getString("btnModifyCostReportPrice"));
        btnModify.addActionListener(e -> actionModify());
        JButton btnDelete = new JButton(res.getString("btnDeleteCostReportPrice"));
        btnDelete.addActionListener(e -> actionDelete());
        JButton btnClose = new JButton(res.getString("btnClose_Text"));
        btnClose.addActionListener(e -> dispose());
        btnAdd.setEnabled(writable);
        btnModify.setEnabled(writable);
        btnDelete.setEnabled(writable);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnAdd);
        buttons.add(btnModify);
        buttons.add(btnDelete);
        buttons.add(btnClose);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(table, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setSize(420, 320);
        setLocationRelativeTo(owner);
    }

    /** The cost reporting prices of the product list line. */
    private static ArrayList loadPrices(ProductListPerCustomer plpc) throws Exception {
        // No server call for a missing or unsaved line.
        if (plpc == null || plpc.getID() <= 0) {
            return new ArrayList();
        }
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("PRODUCTLISTPERCUSTOMER_ID", 1, Long.valueOf(plpc.getID()), 9);
        ArrayList all = ProxyAppServer.getInstance().getCustomerMgr().genericGetAll(sc, CustomerCostReportPrice.class);
        return all == null ? new ArrayList() : all;
    }

    /** The cost reporting price of the line valid today (the latest started); 0 when none. */
    public static double calculatePrice(ProductListPerCustomer plpc) {
        try {
            return priceValidOn(loadPrices(plpc), new Date(System.currentTimeMillis()));
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
            return 0;
        }
    }

    private static double priceValidOn(ArrayList prices, Date date) {
        // Start dates are compared with after, so two prices with the same start date keep the one
        // that comes first in the list.
        CustomerCostReportPrice valid = null;
        for (int i = 0; i < prices.size(); i++) {
            CustomerCostReportPrice p = (CustomerCostReportPrice) prices.get(i);
            // Prices without a start date are never chosen. A start date equal to the given date
            // counts as valid.
            if (p.getStartDate() != null && !p.getStartDate().after(date)
                    && (valid == null || p.getStartDate().after(valid.getStartDate()))) {
                valid = p;
            }
        }
        // Example: start dates three months ago at 10.0, last month at 12.0 and next month at 15.0
        // give 12.0 today, and 0 if every price starts after the given date.
        return valid == null ? 0 : valid.getPrice();
    }

    public void actionDestroy() {
        table.actionDestroy();
    }

    /** The field of the product list screen shows the price valid today again. */
    public void dispose() {
        if (totalPriceField != null) {
            // Uses the rows in the table, which already reflect this dialog's changes, so closing
            // makes no server call.
            totalPriceField.setValue(priceValidOn(table.getTableModel().getDataArray() == null ? new ArrayList()
                    : table.getTableModel().getDataArray(), new Date(System.currentTimeMillis())));
        }
        super.dispose();
    }

    private void actionAdd() {
        CustomerCostReportPrice p = new CustomerCostReportPrice();
        // A new price is linked to this line and starts today before the form opens.
        p.setProductListPerCustomer(plpc);
        p.setStartDate(new Date(System.currentTimeMillis()));
        if (!edit(p)) {
            return;
        }
        try {
            // The server ID is stored before the row is added; if the create throws, the table
            // stays as it was.
            p.setID(ProxyAppServer.getInstance().getCustomerMgr().genericCreate(p));
            table.getTableModel().addObject(p);
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
    }

    private void actionModify() {
        int row = table.getSelectedModelRow();
        if (row < 0) {
            return;
        }
        // edit writes straight into the row's object before the server update.
        CustomerCostReportPrice p = (CustomerCostReportPrice) table.getTableModel().getObjectAt(row);
        if (!edit(p)) {
            return;
        }
        try {
            ProxyAppServer.getInstance().getCustomerMgr().genericUpdate(p);
            ((ABSPOTableModel) table.getTableModel()).fireTableRowsUpdated(row, row);
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
    }

    private void actionDelete() {
        int row = table.getSelectedModelRow();
        if (row < 0) {
            return;
        }
        CustomerCostReportPrice p = (CustomerCostReportPrice) table.getTableModel().getObjectAt(row);
        try {
            // The server delete runs first; the row is removed only if it returns without an
            // exception.
            ProxyAppServer.getInstance().getCustomerMgr().genericDelete(p.getID(), CustomerCostReportPrice.class);
            table.getTableModel().removeRow(row);
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
    }

    private boolean edit(CustomerCostReportPrice p) {
        JABSRealTextField txtPrice = new JABSRealTextField(12, 4);
        txtPrice.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
        txtPrice.setValue(p.getPrice());
        JABSDateField dfStart = new JABSDateField();
        dfStart.setDate(p.getStartDate());
        ABSGridBagPanel panel = new ABSGridBagPanel();
        panel.addComponent(new JLabel(res.getString("colCostReportPrice")), 1, 1);
        panel.addComponent(txtPrice, 1, 2);
        panel.addComponent(new JLabel(res.getString("colCostReportStartDate")), 2, 1);
        panel.addComponent(dfStart, 2, 2);
        // Both cancel and an empty start date return false, and the price object is then not
        // changed.
        if (JOptionPane.showConfirmDialog(this, panel, getTitle(), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION
                || !dfStart.isFilled()) {
            return false;
        }
        p.setPrice(txtPrice.getValue());
        p.setStartDate(dfStart.getSQLDate());
        return true;
    }

    class PricesTable extends JABSTablePanel {

        PricesTable() {
            // Only the print button; the dialog's own buttons add, change and delete the prices.
            super(false, BTN_PRINT);
            // The dialog deletes prices on the server itself, so the panel must not delete from
            // the database on its own.
            setDelFromDatabase(false);
            setTitle(res.getString("costReportPrice"));
        }

        public Collection getCollection(SelectionCriteria conditions) throws Exception {
            // The conditions are ignored; the rows are always the prices of this dialog's line.
            return loadPrices(plpc);
        }

        protected IABSTableModel initTableModel() {
            return new PricesTableModel();
        }

        protected DataEntryFormIC createDataEntryDialog() throws Exception {
            return null;
        }
    }

    class PricesTableModel extends ABSPOTableModel {

        public int getColumnCount() {
            return 2;
        }

        public String getColumnName(int column) {
            return res.getString(column == 0 ? "colCostReportStartDate" : "colCostReportPrice");
        }

        public Class getColumnClass(int column) {
            // The Double column class lets the table use its number renderer for prices.
            return column == 0 ? Date.class : Double.class;
        }

        public Object getValueAt(int row, int column) {
            CustomerCostReportPrice p = (CustomerCostReportPrice) getObjectAt(row);
            if (p == null) {
                return null;
            }
            return column == 0 ? (Object) p.getStartDate() : (Object) Double.valueOf(p.getPrice());
        }
    }
}
