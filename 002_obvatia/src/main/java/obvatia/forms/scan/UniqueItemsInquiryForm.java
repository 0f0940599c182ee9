/*
 * Read-only table of the unique items that match one line of a customer's product list.
 * setProductListPerCustomer stores the line and repopulates the table. getCollection asks the scan
 * manager for items with the line's product, and also its size definition and finishing method
 * when those are set. It then keeps only the items whose related customer is the line's customer.
 * The inner model shows seven columns of status, dates and counts. Print and column-choice buttons
 * are shown, and there is no edit dialog.
 */
package obvatia.forms.scan;

import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.scan.UniqueItem;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.awt.Dimension;
import java.awt.Window;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The uniquely coded items of a product of a customer's product list: the items of the
 * customer with the product, size and finishing method of the line, with their status, stay,
 * last scans and their number of washes and repairs.
 */
public class UniqueItemsInquiryForm extends JABSTablePanel {

    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("UniqueItemsInquiry_Res");

    private ProductListPerCustomer plpc;

    /** @param owner the window the form is shown in */
    public UniqueItemsInquiryForm(Window owner) {
        super(false, BTN_PRINT | BTN_SHOW_COLUMNS);
        if (res == null) {
            res = ABSResourceBundle.getBundle("UniqueItemsInquiry_Res");
        }
        setTitle(res.getString("titleUniqueItemsInquiry"));
        setPreferredSize(new Dimension(800, 400));
    }

    /** Shows the items of the product list line. */
    public void setProductListPerCustomer(ProductListPerCustomer plpc) {
        this.plpc = plpc;
        populate();
    }

    public Collection getCollection(SelectionCriteria conditions) throws Exception {
        // With no line, or a line without a product, the table is empty and the server is not
        // asked.
        if (plpc == null || plpc.getProduct() == null) {
            return new ArrayList();
        }
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("product", 1, Long.valueOf(plpc.getProduct().getID()), 9);
        // Size and finishing method narrow the query only when the line has them. A line with no
        // size therefore matches items of every size of the product.
        if (plpc.getSizeDefinition() != null) {
            sc.addCondition("sizeDefinition", 1, Long.valueOf(plpc.getSizeDefinition().getID()), 9);
        }
        if (plpc.getFinishingMethod() != null) {
            sc.addCondition("finishingMethod", 1, Long.valueOf(plpc.getFinishingMethod().getID()), 9);
        }
        // The customer is not part of the query, so matching items of every customer are fetched
        // and then filtered below.
        ArrayList all = ProxyAppServer.getInstance().getScanMgr().genericGetAll(sc, UniqueItem.class);
        // the items of the customer of the line
        ArrayList result = new ArrayList();
        // A null result from the server is treated as an empty list.
        for (int i = 0; all != null && i < all.size(); i++) {
            UniqueItem ui = (UniqueItem) all.get(i);
            // Items with no related customer are dropped. For example, with a line customer of 42
            // and items whose customers are 42, 17 and none, only the first item is kept.
            if (ui.getRelatedCustomer() != null && ui.getRelatedCustomer().getID() == customerID(plpc)) {
                result.add(ui);
            }
        }
        return result;
    }

    protected DataEntryFormIC createDataEntryDialog() throws Exception {
        return null;
    }

    protected IABSTableModel initTableModel() {
        return new UniqueItemsTableModel();
    }

    protected TableColumnModel initTableColumnModel() {
        TableColumnModel tcm = new DefaultTableColumnModel();
        // One width per model column, in the same order as the keys array in the model; both hold
        // seven entries.
        int[] widths = {120, 100, 100, 130, 130, 60, 60};
        for (int i = 0; i < widths.length; i++) {
            tcm.addColumn(new TableColumn(i, widths[i]));
        }
        return tcm;
    }

    /** Rows: ID code, status, stay, last inscan, last outscan, washes, repairs. */
    class UniqueItemsTableModel extends ABSPOTableModel {

        private final transient ABSResourceBundle modelRes = ABSResourceBundle.getBundle("UniqueItemsInquiry_Res");

        /**
         * Resource keys for the column headings. The length of this array sets the column count.
         */
        private final String[] keys = {"colPrimaryID", "colStatus", "colStay", "colLastInScan", "colLastOutScan", "colWashes", "colRepairs"};

        public int getColumnCount() {
            return keys.length;
        }

        public String getColumnName(int column) {
            return modelRes.getString(keys[column]);
        }

        /**
         * Columns 3 and 4 report Timestamp and columns 5 and 6 report Integer, so the table
         * renders them by type rather than as text.
         */
        public Class getColumnClass(int column) {
            switch (column) {
            case 3:
            case 4:
                return Timestamp.class;
            case 5:
            case 6:
                return Integer.class;
            default:
                return String.class;
            }
        }

        public Object getValueAt(int row, int column) {
            UniqueItem ui = (UniqueItem) getObjectAt(row);
            if (ui == null) {
                return null;
            }
            switch (column) {
            case 0:
                return ui.getPrimaryID();
            case 1:
                // Status and stay show their description, or an empty cell when the item has none.
                return ui.getStatus() == null ? null : ui.getStatus().getDescription();
            case 2:
                return ui.getStay() == null ? null : ui.getStay().getDescription();
            case 3:
                return ui.getLastInScanDate();
            case 4:
                return ui.getLastOutScanDate();
            case 5:
                return Integer.valueOf(ui.getWashesTotal());
            // Every column after 5 falls here, so column 6 shows the repairs total.
            default:
                return Integer.valueOf(ui.getRepairsTotal());
            }
        }
    }

    /** The customer of the line (the object when set, else the key). */
    private static long customerID(ProductListPerCustomer plpc) {
        // Uses the ID of the customer object when it is set, otherwise the customer key stored on
        // the line.
        return plpc.getCustomer() != null ? plpc.getCustomer().getID() : plpc.getCustomerID();
    }
}
