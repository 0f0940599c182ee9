/*
 * A panel that edits the product list of the inventory category shown in its parent presentation
 * object. Add asks the server for the products available to the category and its customer, drops
 * those already in the table, and lets the user pick several in a list dialog. Chosen products are
 * added to the model flagged for insertion. Delete removes a row, calling the server first only
 * for a product already stored with a stored category. Both buttons follow one rule in
 * refreshButtonsEnabled: the products flag, the access level and the parent's mode must all allow
 * editing.
 */
package obvatia.forms.pwb;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.Product;
import obvatia.bl.pwb.InventoryCategory;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.ABSCodeDescriptionTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The products of an inventory category of a residential customer (code and description). Add offers
 * the products still available for the category; Delete drops the selected product. The rows are
 * saved with the category (its products are the rows of the table).
 */
public class ProductsPerInventoryCategoryTable extends JABSTablePanel {

    /**
     * Transient, so the bundle is not serialized with the panel.
     */
    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("ClientCategories_Res");

    /**
     * The screen whose current object is the InventoryCategory and whose parent object is the
     * customer; Add and Delete both mark it as changed.
     */
    private JABSPresentationObject parent;
    private JButton btnAddProducts;
    private JButton btnDeleteProduct;
    /**
     * Set through setEnabledButton and combined with access level and mode in
     * refreshButtonsEnabled.
     */
    private boolean buttonEnabled = true;

    public ProductsPerInventoryCategoryTable(JABSPresentationObject parent) {
        super(false, 0);
        this.parent = parent;
        setParentPresentationObject((JABSPresentationObjectGeneric) parent);
        setDelFromDatabase(false);
        setTitle(res.getString("titleProducts"));

        ABSResourceBundle resButtons = ABSResourceBundle.getBundle("Buttons_Res");
        btnAddProducts = new JButton(resButtons.getString("btnAdd"));
        btnAddProducts.addActionListener(e -> actionAddProducts());
        btnDeleteProduct = new JButton(resButtons.getString("btnDelete"));
        btnDeleteProduct.addActionListener(e -> actionDeleteProduct());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttons.add(btnAddProducts);
        buttons.add(btnDeleteProduct);
        // addToolPanel comes from JABSTablePanel; the two buttons sit left-aligned in it.
        addToolPanel.add(buttons);
        // Applies the starting state at once, so the buttons are not left enabled when editing is
        // not allowed.
        refreshButtonsEnabled();
    }

    /** Shows the rows given (those of the object of the screen). */
    public void populate(ArrayList rows) {
        // A null list is shown as an empty table rather than passed on.
        populateRows(rows == null ? new ArrayList() : rows);
    }

    /** Whether products may be added and deleted (the category's invoicing use allows products). */
    public void setEnabledButton(boolean enabled) {
        this.buttonEnabled = enabled;
        refreshButtonsEnabled();
    }

    public void setAccessLevel(int accessLevel) {
        super.setAccessLevel(accessLevel);
        refreshButtonsEnabled();
    }

    /**
     * Runs from the constructor, setEnabledButton and setAccessLevel, so the buttons always
     * reflect the latest of the three inputs.
     */
    private void refreshButtonsEnabled() {
        // setAccessLevel can be reached before the constructor has made the buttons; then there is
        // nothing to update yet.
        if (btnAddProducts == null) {
            return;
        }
        // Example: buttonEnabled true, access level 0 and parent mode 1 give enabled buttons; the
        // same with mode 3, or with access level 1, gives disabled ones. A missing parent does not
        // block editing.
        boolean editable = buttonEnabled && getAccessLevel() == 0 && (parent == null || parent.getMode() != 3);
        btnAddProducts.setEnabled(editable);
        btnDeleteProduct.setEnabled(editable);
    }

    private InventoryCategory getInventoryCategory() {
        return parent == null ? null : (InventoryCategory) parent.getCurrentObject();
    }

    /** Offers the products still available for the category and adds those chosen. */
    protected void actionAddProducts() {
        InventoryCategory ic = getInventoryCategory();
        PersistentObject customer = parent.getParentObject();
        if (ic == null || customer == null) {
            return;
        }
        try {
            // The server gets the customer ID, the category ID, -1L and the category's invoicing
            // use, and returns the candidate products.
            ArrayList available = ProxyAppServer.getInstance().getPWBMgr().getAllAvailableProductsPerInventoryCategory(customer.getID(),
                    ic.getID(), -1L, ic.getUseForInvoicing());
            ArrayList offered = new ArrayList();
            // A null result from the server is treated as an empty list.
            for (Iterator it = available == null ? new ArrayList().iterator() : available.iterator(); it.hasNext();) {
                PersistentObject po = (PersistentObject) it.next();
                // Products whose ID is already a row are left out, so the same product cannot be
                // added twice.
                if (tableModel.getIndexOf(po.getID()) < 0) {
                    offered.add(po);
                }
            }
            // Nothing left to offer: no dialog is shown.
            if (offered.isEmpty()) {
                return;
            }
            JList list = new JList(offered.toArray());
            list.setCellRenderer(new javax.swing.DefaultListCellRenderer() {
                public java.awt.Component getListCellRendererComponent(JList l, Object value, int index, boolean isSelected,
                        boolean cellHasFocus) {
                    // Each cell fills a one-row ProductsTableModel with the product so that the
                    // list shows the same code and description as the table, joined by a space; a
                    // product with code P1 and description Shirt shows as "P1 Shirt".
                    ABSCodeDescriptionTableModel m = new ProductsTableModel();
                    ArrayList one = new ArrayList();
                    one.add(value);
                    m.setDataArray(one);
                    return super.getListCellRendererComponent(l, m.getValueAt(0, 0) + " " + m.getValueAt(0, 1), index, isSelected,
                            cellHasFocus);
                }
            });
            JScrollPane scroll = new JScrollPane(list);
            scroll.setPreferredSize(new Dimension(350, 250));
            // Cancel or closing the dialog leaves the table as it was.
            if (JOptionPane.showConfirmDialog(this, scroll, res.getString("titleProducts"), JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
                return;
            }
            // Several products can be picked at once; picking none adds nothing.
            List chosen = list.getSelectedValuesList();
            for (Iterator it = chosen.iterator(); it.hasNext();) {
                // inserted with the category when it is saved
                PersistentObject product = (PersistentObject) it.next();
                product.setDbFlag('I');
                tableModel.addObject(product);
            }
            // The screen is marked as changed only when at least one row was added.
            if (!chosen.isEmpty()) {
                parent.setSomethingChanged(true);
            }
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
    }

    /** Drops the selected product from the category; one already stored with it is deleted on the server. */
    protected void actionDeleteProduct() {
        // A row index in model order, so it stays right when the view is sorted.
        int row = getSelectedModelRow();
        if (row < 0) {
            return;
        }
        PersistentObject product = (PersistentObject) tableModel.getObjectAt(row);
        InventoryCategory ic = getInventoryCategory();
        // A product added in this session ('I') or a category not stored yet (ID 0 or less) has
        // nothing on the server, so the row is just removed from the model.
        if (ic != null && ic.getID() > 0 && product.getDbFlag() != 'I') {
            try {
                ProxyAppServer.getInstance().getPWBMgr().deleteInventoryCategoryProduct(ic.getID(), product.getID());
            } catch (Exception ex) {
                ExceptionHandler.handle(ex);
                // When the server delete fails the row stays, so the table keeps matching what is
                // stored.
                return;
            }
        }
        tableModel.removeRow(row);
        parent.setSomethingChanged(true);
    }

    protected IABSTableModel initTableModel() {
        // made while the panel is built, before its fields are set
        return new ProductsTableModel();
    }

    /** Code and description of a product: the description in the user's language, else its short description. */
    static class ProductsTableModel extends ABSCodeDescriptionTableModel {
        /**
         * The bundle is looked up on each call; column 0 gets the product heading and every other
         * column the description heading.
         */
        public String getColumnName(int column) {
            return ABSResourceBundle.getBundle("ClientCategories_Res").getString(column == 0 ? "colProduct" : "colDescription");
        }

        protected String getDescription(Object obj) {
            Product product = (Product) obj;
            DescriptionObject description = product.getDescription(ABSSettings.getCurrentLanguage());
            // The short description is used when there is no description in the current language
            // or its text is null.
            return description != null && description.getDescription() != null ? description.getDescription() : product.getShortDescription();
        }
    }

    /**
     * Null: there is no entry dialog; rows come only from populate and Add.
     */
    protected DataEntryFormIC createDataEntryDialog() throws Exception {
        return null;
    }
}
