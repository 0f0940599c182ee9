/*
 * Lists, for one product, the lines of customers' product lists that are active today. A product
 * search field and a Find button sit in the tool row; Find calls populate, and getCollection
 * supplies the rows by loading every line of that product from the contract manager and keeping
 * those whose active period contains the present moment. ProductsInServiceTableModel turns each
 * line into six columns, matching the six widths in initTableColumnModel. Modifying a row opens
 * ProductListPerCustomerDialog on the same table model.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.Product;
import obvatia.forms.product.JABSProductSearchField;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.button.JABSButton;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.awt.FlowLayout;
import java.awt.Frame;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The products in service: the lines of the customers' product lists of a product that are
 * active today. A row opens in the product list screen (ProductListPerCustomerDialog), which
 * loads the customer of the line itself.
 */
public class ProductsInServiceTable extends JABSTablePanel {

    protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("ProductListPerCustomer_Res");

    private JABSProductSearchField srfProduct;

    public ProductsInServiceTable(Frame owner) {
        // Only modify, print and refresh buttons are offered, so lines are neither added nor
        // deleted here.
        super(true, BTN_MODIFY | BTN_PRINT | BTN_REFRESH);
        if (res == null) {
            res = ABSResourceBundle.getBundle("ProductListPerCustomer_Res");
        }
        setTitle(res.getString("titleProductsInService"));
    }

    protected void createAddToolPanel() {
        // The bundle is loaded here if it is still null, so the tool row can be built even before
        // the field initializers have run.
        if (res == null) {
            res = ABSResourceBundle.getBundle("ProductListPerCustomer_Res");
        }
        addToolPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        srfProduct = new JABSProductSearchField();
        JABSButton btnFind = new JABSButton(res.getString("btnFindProductsInService"));
        btnFind.addActionListener(e -> populate());
        addToolPanel.add(new JLabel(res.getString("lblProduct_Text")));
        addToolPanel.add(srfProduct);
        addToolPanel.add(btnFind);
    }

    /** The lines of the product chosen that are active today (no product: none). */
    public Collection getCollection(SelectionCriteria conditions) throws Exception {
        ArrayList result = new ArrayList();
        // Until a product is chosen, the result is empty and the server is not called.
        Product product = srfProduct == null ? null : srfProduct.getSelectedProduct();
        if (product == null) {
            return result;
        }
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("PRODUCT_ID", 1, Long.valueOf(product.getID()), 9);
        // A null result from the server is treated as no lines by the loop condition.
        ArrayList all = ProxyAppServer.getInstance().getContractMgr().genericGetAll(sc, ProductListPerCustomer.class);
        // today carries the current time of day, so the comparisons are by instant. For example,
        // an end date stored at midnight of the current day is already before it.
        Date today = new Date(System.currentTimeMillis());
        for (int i = 0; all != null && i < all.size(); i++) {
            ProductListPerCustomer plpc = (ProductListPerCustomer) all.get(i);
            // A missing start date counts as started and a missing end date as not ended; a start
            // equal to today passes because only a later start fails.
            boolean started = plpc.getDateActive() == null || !plpc.getDateActive().after(today);
            boolean notEnded = plpc.getDateInactive() == null || !plpc.getDateInactive().before(today);
            if (started && notEnded) {
                result.add(plpc);
            }
        }
        return result;
    }

    protected IABSTableModel initTableModel() {
        return new ProductsInServiceTableModel();
    }

    protected TableColumnModel initTableColumnModel() {
        TableColumnModel tcm = new DefaultTableColumnModel();
        int[] widths = {80, 100, 80, 80, 90, 90};
        for (int i = 0; i < widths.length; i++) {
            // Column i is bound to model index i, so the widths follow the key order of the model.
            tcm.addColumn(new TableColumn(i, widths[i]));
        }
        return tcm;
    }

    protected DataEntryFormIC createDataEntryDialog() throws Exception {
        // The dialog works on this panel's table model, so it opens the row selected in this grid.
        ProductListPerCustomerDialog dlg = new ProductListPerCustomerDialog(getAccessLevel(), tableModel);
        dlg.setSize(950, 700);
        return dlg;
    }

    /** The product list screen for a line of the grid. */
    public class ProductListPerCustomerDialog extends JDataEntryDialog {

        public ProductListPerCustomerDialog(int accessLevel, IABSTableModel myModel) throws Exception {
            super(accessLevel, myModel, true);
            // Uses the outer panel's bundle.
            setTitleForm(ProductsInServiceTable.this.res.getString("titleProduct_List_Per"));
        }

        protected JABSPresentationObject createPresentationObject() {
            return new JProductListPerCustomer();
        }
    }

    /** Rows: customer, product, size, finishing method, active from and until. */
    class ProductsInServiceTableModel extends ABSPOTableModel {

        /**
         * The model loads its own bundle, so its column names do not depend on the outer panel's
         * res being set.
         */
        private final transient ABSResourceBundle modelRes = ABSResourceBundle.getBundle("ProductListPerCustomer_Res");

        private final String[] keys = {"colPISCustomer", "colPISProduct", "colPISSize", "colPISFinishingMethod", "colPISDateActive",
                "colPISDateInactive"};

        public int getColumnCount() {
            return keys.length;
        }

        public String getColumnName(int column) {
            return modelRes.getString(keys[column]);
        }

        public Class getColumnClass(int column) {
            switch (column) {
            case 0:
                // Column 0 holds the customer ID as a number, not a customer code.
                return Long.class;
            case 4:
            case 5:
                return Date.class;
            default:
                return String.class;
            }
        }

        public Object getValueAt(int row, int column) {
            ProductListPerCustomer plpc = (ProductListPerCustomer) getObjectAt(row);
            // A missing row object gives null in every column.
            if (plpc == null) {
                return null;
            }
            switch (column) {
            case 0:
                return Long.valueOf(plpc.getCustomerID());
            case 1:
                return plpc.getProduct() == null ? null : plpc.getProduct().getCode();
            case 2:
                return plpc.getSizeDefinition() == null ? null : plpc.getSizeDefinition().getCode();
            case 3:
                return plpc.getFinishingMethod() == null ? null : plpc.getFinishingMethod().getCode();
            case 4:
                return plpc.getDateActive();
            // The default branch covers column 5, the end date.
            default:
                return plpc.getDateInactive();
            }
        }
    }
}
