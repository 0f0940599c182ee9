/*
 * Lists, read-only, the client categories linked to one inventory category. For each it shows the
 * code, the description, the invoice-to value and the capped amount. populate first hands the
 * inventory category to the model, then loads the rows from the PWB manager. The model's getLink
 * uses that category to pick, out of a client category's inventories, the link whose values are
 * shown. The amount column's decimals are set separately through a lazily created renderer.
 */
package obvatia.forms.pwb;

import obvatia.bl.pwb.ClientCategory;
import obvatia.bl.pwb.ClientCategoryInventory;
import obvatia.bl.pwb.InventoryCategory;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.AmountCellRenderer;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The client categories that use an inventory category: code and description of the client category,
 * to whom the inventory is invoiced and the capped amount (shown with the decimals of the customer's
 * invoice amounts). The client categories are maintained in their own screen; here they are listed.
 */
public class ClientCategoriesPerInventoryCategoryTable extends JABSTablePanel {

    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("ClientCategories_Res");

    private AmountCellRenderer amountRenderer;

    public ClientCategoriesPerInventoryCategoryTable(JABSPresentationObject parent) {
        // The flags give the panel only the show-columns and print buttons.
        super(false, BTN_SHOW_COLUMNS | BTN_PRINT);
        setParentPresentationObject((JABSPresentationObjectGeneric) parent);
        // Removing a row here does not delete it from the database.
        setDelFromDatabase(false);
        setTitle(res.getString("titleClientCategories"));
    }

    /** Shows the client categories that use the inventory category. */
    public void populate(InventoryCategory ic) {
        // An inventory category that has not been saved (ID 0 or less) can have no links, so the
        // table is cleared without querying.
        if (ic == null || ic.getID() <= 0) {
            clearTable();
            return;
        }
        try {
            ((CategoryTableModel) tableModel).setInventoryCategory(ic);
            ArrayList rows = ProxyAppServer.getInstance().getPWBMgr().getAllClientCategoriesPerInvenotryCategory(ic.getID());
            // A null answer is shown as an empty table.
            populateRows(rows == null ? new ArrayList() : rows);
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
    }

    /** The capped amounts are shown with this number of decimals. */
    public void setAmountFractionDigits(int fractionDigits) {
        // The renderer is created on the first call and registered for every Double column; later
        // calls only change its decimals.
        if (amountRenderer == null) {
            amountRenderer = new AmountCellRenderer(fractionDigits, true);
            table.setDefaultRenderer(Double.class, amountRenderer);
        } else {
            amountRenderer.setFractionDigits(fractionDigits);
        }
        // Repaints so that cells already drawn take on the new number of decimals.
        table.repaint();
    }

    protected IABSTableModel initTableModel() {
        return new CategoryTableModel();
    }

    protected DataEntryFormIC createDataEntryDialog() throws Exception {
        // No entry dialog; rows are not edited from this panel.
        return null;
    }

    /**
     * A row is a client category (with its inventories, of which the one of the inventory category
     * is shown) or the link of a client category to the inventory category.
     */
    static class CategoryTableModel extends ABSPOTableModel {

        private transient ABSResourceBundle resCC = ABSResourceBundle.getBundle("ClientCategories_Res");
        private InventoryCategory inventoryCategory;

        private static final String[] COLUMN_KEYS = {"colCategoryCode", "colDescription", "colInvoiceTo", "colCappedAmount"};

        void setInventoryCategory(InventoryCategory inventoryCategory) {
            this.inventoryCategory = inventoryCategory;
        }

        public int getColumnCount() {
            return COLUMN_KEYS.length;
        }

        public String getColumnName(int column) {
            return resCC.getString(COLUMN_KEYS[column]);
        }

        public Class getColumnClass(int column) {
            switch (column) {
            // Column 2 holds the invoice-to value as an Integer, and column 3 holds the capped
            // amount as a Double, which uses the amount renderer.
            case 2:
                return Integer.class;
            case 3:
                return Double.class;
            default:
                return String.class;
            }
        }

        /**
         * A link row is its own link. For a client category, the first inventory whose category
         * has the set ID is used. With no inventory category set, or an inventory without a
         * category, the first inventory met wins. Anything else gives null.
         */
        private ClientCategoryInventory getLink(Object row) {
            if (row instanceof ClientCategoryInventory) {
                return (ClientCategoryInventory) row;
            }
            if (row instanceof ClientCategory && ((ClientCategory) row).getAllInventories() != null) {
                for (Iterator it = ((ClientCategory) row).getAllInventories().iterator(); it.hasNext();) {
                    ClientCategoryInventory cci = (ClientCategoryInventory) it.next();
                    // For example, with inventory category 12 set, inventories linked to 7 and
                    // then 12 yield the second one; with none set, the first one is returned.
                    if (inventoryCategory == null || cci.getInventoryCategory() == null
                            || cci.getInventoryCategory().getID() == inventoryCategory.getID()) {
                        return cci;
                    }
                }
            }
            return null;
        }

        public Object getValueAt(int row, int column) {
            Object o = getObjectAt(row);
            if (o == null) {
                return null;
            }
            // Link rows have no client category, so their code and description cells stay empty
            // while the invoice and amount cells are still filled.
            ClientCategory cc = o instanceof ClientCategory ? (ClientCategory) o : null;
            ClientCategoryInventory link = getLink(o);
            switch (column) {
            case 0:
                return cc == null ? null : cc.getCategoryCode();
            case 1:
                return cc == null ? null : cc.getDescription();
            case 2:
                return link == null ? null : Integer.valueOf(link.getInvoiceTo());
            case 3:
                return link == null ? null : Double.valueOf(link.getCappedAmount());
            default:
                return null;
            }
        }
    }
}
