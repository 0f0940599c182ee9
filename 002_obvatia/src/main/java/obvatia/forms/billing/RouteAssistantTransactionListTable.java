/*
 * Lists the route assistant transactions that are not cancelled. The panel's toolbar offers
 * modify, print and refresh, plus a cancel button. getCollection adds the cancelled-status filter
 * to whatever criteria come in. The cancel button sends the new status to the delivery manager and
 * removes the row locally. openDialog builds one product list dialog on first use, hands it the
 * selected transaction and opens it with mode 1, in which its presentation object fills a new line
 * from that transaction. TransactionsTableModel supplies the six columns whose widths
 * initTableColumnModel sets.
 */
package obvatia.forms.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteAssistantTransaction;
import obvatia.forms.customer.JProductListPerCustomer;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.button.JABSButton;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.Frame;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JOptionPane;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The transactions the route assistants' hand-helds sent (new products, changed quantities,
 * quitted products, stop changes). A transaction for a new product opens the product list screen
 * filled from it (ProductListPerCustomerNewDialog); a transaction can be cancelled.
 */
public class RouteAssistantTransactionListTable extends JABSTablePanel {

    /** The status of a cancelled transaction. */
    private static final int STATUS_CANCELLED = 9;

    /**
     * Being transient, the bundle is left out of serialization; it is reloaded wherever it is
     * found null.
     */
    protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("RouteStatusControl_Res");

    private JABSButton btnCancelTransaction;

    public RouteAssistantTransactionListTable(Frame owner) {
        // The toolbar gets modify, print and refresh buttons; the cancel button comes from
        // getButtonsToolBarSpecial.
        super(true, BTN_MODIFY | BTN_PRINT | BTN_REFRESH);
        // The title below needs the bundle, so a null field is reloaded first.
        if (res == null) {
            res = ABSResourceBundle.getBundle("RouteStatusControl_Res");
        }
        setTitle(res.getString("titleRouteAssistant"));
    }

    /** The transactions not cancelled. */
    public Collection getCollection(SelectionCriteria conditions) throws Exception {
        if (conditions == null) {
            conditions = new SelectionCriteria();
        }
        // The caller's criteria object gains this condition in place. NVL turns a missing status
        // into 0, so rows with no status are compared like any other and kept.
        conditions.addCondition("NVL(STATUS, 0)", 2, Integer.valueOf(STATUS_CANCELLED), 9);
        ArrayList all = ProxyAppServer.getInstance().getBillingMgr().genericGetAll(conditions, RouteAssistantTransaction.class);
        // A null result becomes an empty list, so the panel always gets a collection.
        return all == null ? new ArrayList() : all;
    }

    protected ArrayList getButtonsToolBarSpecial() {
        // If this runs while the superclass constructor is still building the toolbar, this
        // class's field initializer has not run yet and res is null, so the bundle is loaded here.
        if (res == null) {
            res = ABSResourceBundle.getBundle("RouteStatusControl_Res");
        }
        ArrayList list = new ArrayList();
        btnCancelTransaction = new JABSButton(res.getString("btnCancelRouteAssistantTransaction"));
        // The button is recreated on every call, and the field keeps the latest one.
        btnCancelTransaction.addActionListener(e -> actionCancelTransaction());
        list.add(btnCancelTransaction);
        return list;
    }

    /** Cancels the selected transaction (its status becomes cancelled) and takes it off the grid. */
    private void actionCancelTransaction() {
        int row = getSelectedModelRow();
        // Nothing happens without a selected row, or when the access level is anything other than
        // 0.
        if (row < 0 || getAccessLevel() != 0) {
            return;
        }
        if (JOptionPane.showConfirmDialog(this, res.getString("msgCancelRouteAssistantTransaction"), getTitle(),
                JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return;
        }
        // The same model row index is used to read the transaction and, after success, to remove
        // it.
        RouteAssistantTransaction rat = (RouteAssistantTransaction) tableModel.getObjectAt(row);
        try {
            // The row is removed only after the server call returns; when the call throws, the row
            // stays and the error is handled.
            ProxyAppServer.getInstance().getDeliveryMgr().changeStatusOfRouteAssistantTransaction(rat.getID(), STATUS_CANCELLED);
            tableModel.removeRow(row);
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
    }

    protected IABSTableModel initTableModel() {
        return new TransactionsTableModel();
    }

    protected TableColumnModel initTableColumnModel() {
        TableColumnModel tcm = new DefaultTableColumnModel();
        // One width per model column, in model order: 180 for the customer name, 90 each for the
        // product code and the two dates, and 70 each for the price and the new stop number.
        int[] widths = {180, 90, 90, 90, 70, 70};
        for (int i = 0; i < widths.length; i++) {
            // TableColumn(i, w) binds view column i to model column i, so the widths must follow
            // the order of the model's keys.
            tcm.addColumn(new TableColumn(i, widths[i]));
        }
        return tcm;
    }

    protected DataEntryFormIC createDataEntryDialog() throws Exception {
        ProductListPerCustomerNewDialog dlg = new ProductListPerCustomerNewDialog(getAccessLevel(), tableModel);
        dlg.setSize(950, 700);
        return dlg;
    }

    /** The selected transaction opens as a new product list line (add mode). */
    protected void openDialog(int mode) throws Exception {
        Object selected = getSelectedObject();
        // A selection that is not a transaction, including no selection at all, opens nothing.
        if (!(selected instanceof RouteAssistantTransaction)) {
            return;
        }
        if (dataEntryDialog == null) {
            // The dialog is built once and reused; only the transaction changes between openings.
            dataEntryDialog = createDataEntryDialog();
        }
        ((ProductListPerCustomerNewDialog) dataEntryDialog).setTransaction((RouteAssistantTransaction) selected);
        // The mode argument is ignored: the dialog always opens with 1, the mode in which
        // displayObject fills the line from the transaction set just before.
        dataEntryDialog.actionOpen(1, this);
    }

    /**
     * The product list screen for the new product of a transaction: it starts as a new line
     * filled from the transaction (customer, product, size, finishing method, dates, price).
     */
    public class ProductListPerCustomerNewDialog extends JDataEntryDialog {

        /**
         * Set before each opening; while it is null, displayObject shows the given object
         * unchanged.
         */
        private RouteAssistantTransaction transaction;

        public ProductListPerCustomerNewDialog(int accessLevel, IABSTableModel myModel) throws Exception {
            super(accessLevel, myModel, true);
            setTitleForm(ABSResourceBundle.getBundle("ProductListPerCustomer_Res").getString("titleProduct_List_Per"));
        }

        /** The transaction the next new line is filled from. */
        void setTransaction(RouteAssistantTransaction transaction) {
            this.transaction = transaction;
        }

        protected JABSPresentationObject createPresentationObject() {
            return new JProductListPerCustomer() {
                // a new line starts as the transaction describes it
                public void displayObject(PersistentObject po) {
                    // With no object, or in mode 1, the presentation takes its values from the
                    // transaction, and the resulting object replaces po; otherwise po is displayed
                    // as given.
                    if ((po == null || getMode() == 1) && transaction != null) {
                        setRouteAssistantTransaction(transaction);
                        po = getObject();
                    }
                    super.displayObject(po);
                }
            };
        }
    }

    /** Rows: customer, product, active date, quit date, price, new stop number. */
    class TransactionsTableModel extends ABSPOTableModel {

        /**
         * If the model is built during the superclass constructor, the panel's res is still null
         * then, so the model loads its own bundle for the column names.
         */
        private final transient ABSResourceBundle modelRes = ABSResourceBundle.getBundle("RouteStatusControl_Res");

        private final String[] keys = {"colCustomerName", "colProductCode", "colDateActive", "colQuitDate", "colPrice", "colNewStopNumber"};

        public int getColumnCount() {
            return keys.length;
        }

        public String getColumnName(int column) {
            return modelRes.getString(keys[column]);
        }

        public Class getColumnClass(int column) {
            switch (column) {
            case 2:
            case 3:
                return Date.class;
            case 4:
                return Double.class;
            case 5:
                return Integer.class;
            default:
                return String.class;
            }
        }

        public Object getValueAt(int row, int column) {
            RouteAssistantTransaction rat = (RouteAssistantTransaction) getObjectAt(row);
            if (rat == null) {
                return null;
            }
            switch (column) {
            case 0:
                return rat.getCustomerLink() == null ? null : rat.getCustomerLink().getName();
            case 1:
                return rat.getProduct() == null ? null : rat.getProduct().getCode();
            case 2:
                return rat.getDateActive();
            case 3:
                return rat.getQuitDate();
            case 4:
                return Double.valueOf(rat.getPrice());
            // Column 5, and any index beyond it, shows the new stop number.
            default:
                return Integer.valueOf(rat.getNewStopNumber());
            }
        }
    }
}
