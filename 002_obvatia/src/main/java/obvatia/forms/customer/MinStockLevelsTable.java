/*
 * A table panel listing the standard delivery lines of a consumption point's standard delivery,
 * with the min and max stock quantities edited directly in the cells.
 * setDistributionPointAndStandardDelivery fills the rows from the standard delivery. Showing the
 * panel replaces them with the data of the shared StandardDeliveryHistoryTableModel. Each edit
 * marks the line for update, flags the panel as edited and tells the parent presentation object
 * that something changed; there is no separate entry dialog.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.models.customer.StandardDeliveryHistoryTableModel;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;

import java.util.ArrayList;

/**
 * The minimum and maximum stock levels of the products of a consumption point: a row per standard
 * delivery line of the standard delivery, the levels edited in the table. They are saved with the
 * standard delivery (the lines are those of the standard delivery).
 */
public class MinStockLevelsTable extends JABSTablePanel {

    private transient ABSResourceBundle resMSL = ABSResourceBundle.getBundle("StandardDelivery_Res");

    private DistributionPoint distributionPoint;
    private StandardDelivery standardDelivery;

    public MinStockLevelsTable() {
        super(false, BTN_SHOW_COLUMNS | BTN_PRINT);
        setDelFromDatabase(false);
        setTitle(resMSL.getString("Minimum_Stock_Levels1"));
    }

    /** Shows the lines of the standard delivery of the consumption point. */
    public void setDistributionPointAndStandardDelivery(DistributionPoint distributionPoint, StandardDelivery standardDelivery) {
        this.distributionPoint = distributionPoint;
        this.standardDelivery = standardDelivery;
        // A null standard delivery, or one with no lines, gives an empty table.
        ArrayList lines = standardDelivery == null ? null : standardDelivery.getAllStandardDeliveryHistories();
        populateRows(lines == null ? new ArrayList() : lines);
    }

    /** Chosen, the tab shows the lines of the Usage standards tab as they are now (read again after a line is saved in its window), which Save stores. */
    public void setVisible(boolean aFlag) {
        super.setVisible(aFlag);
        // Hiding leaves the rows alone, and showing before a standard delivery is set loads
        // nothing.
        if (aFlag && standardDelivery != null) {
            populateRows(StandardDeliveryHistoryTableModel.getInstance().getDataArray());
        }
    }

    protected IABSTableModel initTableModel() {
        return new MinStockLevelsTableModel();
    }

    /** The levels are edited in the table itself. */
    protected DataEntryFormIC createDataEntryDialog() throws Exception {
        return null;
    }

    class MinStockLevelsTableModel extends ABSPOTableModel {

        /** the model is made while the panel is built, before the fields of the panel are set */
        private transient ABSResourceBundle resMSL = ABSResourceBundle.getBundle("StandardDelivery_Res");

        private final String[] keys = {"colProduct", "colSize", "colDateActive", "colDateInactive", "colMinStockQty", "colMaxStockQty"};

        /**
         * The column count follows keys, so a column is added by extending keys together with the
         * switches below.
         */
        public int getColumnCount() {
            return keys.length;
        }

        public String getColumnName(int column) {
            return resMSL.getString(keys[column]);
        }

        public Class getColumnClass(int column) {
            switch (column) {
            case 2:
            case 3:
                // Columns 2 and 3 hold java.sql.Date and columns 4 and 5 hold Integer, so the
                // table picks matching renderers and editors.
                return java.sql.Date.class;
            case 4:
            case 5:
                return Integer.class;
            default:
                return String.class;
            }
        }

        public boolean isCellEditable(int row, int column) {
            // Only the min and max columns are editable, only at access level 0, and never while
            // the standard delivery is set to recalculate its minimum stock quantities. Without a
            // standard delivery, those columns are editable.
            return (column == 4 || column == 5) && getAccessLevel() == 0
                    && (standardDelivery == null || !standardDelivery.isRecalculateMinStockQty());
        }

        public Object getValueAt(int row, int column) {
            StandardDeliveryLine sdl = (StandardDeliveryLine) getObjectAt(row);
            if (sdl == null) {
                return null;
            }
            ProductListPerCustomer plpc = sdl.getProductListPerCustomer();
            switch (column) {
            case 0:
                // the lines of a standard delivery are read with the product of their consumption point's line, not of the product list line
                if (sdl.getProductListPerDistrPoint() != null && sdl.getProductListPerDistrPoint().getProduct() != null) {
                    return sdl.getProductListPerDistrPoint().getProduct().getCode();
                }
                // Otherwise the product of the product list line is shown; with neither product,
                // the cell is empty.
                return plpc == null || plpc.getProduct() == null ? null : plpc.getProduct().getCode();
            case 1:
                // The size comes from the product list line only.
                return plpc == null || plpc.getSizeDefinition() == null ? null : plpc.getSizeDefinition().getCode();
            case 2:
                return sdl.getDateActive();
            case 3:
                return sdl.getDateInactive();
            case 4:
                return sdl.getMinStockQty();
            // Column 5, or any higher index, gives the maximum quantity.
            default:
                return sdl.getMaxStockQty();
            }
        }

        public void setValueAt(Object value, int row, int column) {
            StandardDeliveryLine sdl = (StandardDeliveryLine) getObjectAt(row);
            if (sdl == null) {
                return;
            }
            // Any Number is truncated to an Integer, so 12.7 becomes 12. A non-number, such as a
            // cleared cell, stores null.
            Integer qty = value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : null;
            if (column == 4) {
                sdl.setMinStockQty(qty);
            } else if (column == 5) {
                sdl.setMaxStockQty(qty);
            } else {
                // Other columns are ignored without marking anything changed.
                return;
            }
            // A line flagged 'I' keeps that flag and its change flags; every other line becomes
            // 'U'.
            if (sdl.getDbFlag() != 'I') {
                sdl.setDbFlag('U');
                // bit 2 of the change flags: the line is stored with its standard delivery (its levels are columns of the line)
                sdl.setChangeFlags(sdl.getChangeFlags() | 2);
            }
            // This runs on every accepted edit, even when the new value equals the old one.
            setIsAnythingEdited(true);
            if (getParentPresentationObject() != null) {
                getParentPresentationObject().setSomethingChanged(true);
            }
            // Repaints only the edited row.
            fireTableRowsUpdated(row, row);
        }
    }
}
