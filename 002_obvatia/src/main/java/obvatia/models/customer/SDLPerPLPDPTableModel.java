/*
 * Supplies a Swing table of StandardDeliveryLine rows for one product list line per consumption
 * point. The consumption point columns are read through the line's ProductListPerDistrPoint. The
 * day columns are read and written through the static getAmount and setAmount of
 * StandardDeliveryHistoryTableModel. setEditable locks or unlocks every quantity cell, and an edit
 * marks a stored line as changed.
 */
package obvatia.models.customer;

import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

import java.sql.Date;

/**
 * The standard delivery lines of a product list line per consumption point: consumption point,
 * period, the quantity per day of the week (Monday to Sunday, edited in the table) and the fixed
 * rent quantity.
 */
public class SDLPerPLPDPTableModel extends ABSPOTableModel {

    /**
     * Columns 4 to 10 hold day numbers 1 to 7 (column minus COL_FIRST_DAY plus 1), and column 11
     * holds the fixed rent quantity.
     */
    public static final int COL_FIRST_DAY = 4;
    public static final int COL_LAST_DAY = 10;

    protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("StandardDelivery_Res");

    private static final String[] COLUMN_KEYS = {"lblConsumption_Point", "colDescription", "colDateActive", "colDateInactive",
            "colMonday", "colTuesday", "colWednesday", "colThursday", "colFriday", "colSaturday", "colSunday", "colFixedRentQty"};

    /**
     * When false, no cell is editable, whatever the column.
     */
    private boolean editable = true;

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public int getColumnCount() {
        return COLUMN_KEYS.length;
    }

    public String getColumnName(int column) {
        return res.getString(COLUMN_KEYS[column]);
    }

    public Class getColumnClass(int column) {
        switch (column) {
        case 0:
            return Long.class;
        case 1:
            return String.class;
        case 2:
        case 3:
            return Date.class;
        default:
            return Integer.class;
        }
    }

    public boolean isCellEditable(int row, int column) {
        // The columns from COL_FIRST_DAY onward are editable, which includes the fixed rent column
        // 11.
        return editable && column >= COL_FIRST_DAY;
    }

    private static DistributionPoint getDistributionPoint(StandardDeliveryLine sdl) {
        // Returns null when the line has no product list per distribution point.
        return sdl.getProductListPerDistrPoint() == null ? null : sdl.getProductListPerDistrPoint().getDistributionPoint();
    }

    public Object getValueAt(int row, int column) {
        StandardDeliveryLine sdl = (StandardDeliveryLine) getObjectAt(row);
        if (sdl == null) {
            return null;
        }
        DistributionPoint dp = getDistributionPoint(sdl);
        switch (column) {
        case 0:
            return dp == null ? null : Long.valueOf(dp.getDistributionPointNumber());
        case 1:
            return dp == null ? null : dp.getDescription();
        case 2:
            return sdl.getDateActive();
        case 3:
            return sdl.getDateInactive();
        case 11:
            return Integer.valueOf(sdl.getFixedRentQuantity());
        default:
            // The default branch covers only columns 4 to 10, since there are 12 columns. For
            // example, column 4 reads day 1 and column 10 reads day 7.
            return Integer.valueOf(StandardDeliveryHistoryTableModel.getAmount(sdl, column - COL_FIRST_DAY + 1));
        }
    }

    public void setValueAt(Object value, int row, int column) {
        StandardDeliveryLine sdl = (StandardDeliveryLine) getObjectAt(row);
        if (sdl == null || column < COL_FIRST_DAY) {
            return;
        }
        // A null or non-numeric value is stored as 0.
        int number = value instanceof Number ? ((Number) value).intValue() : 0;
        if (column == 11) {
            sdl.setFixedRentQuantity(number);
        } else {
            StandardDeliveryHistoryTableModel.setAmount(sdl, column - COL_FIRST_DAY + 1, number);
        }
        // A line flagged 'I' keeps its flag; any other line becomes 'U' with change bit 2 set.
        if (sdl.getDbFlag() != 'I') {
            sdl.setDbFlag('U');
            // bit 2 of the change flags: a changed line (kept as history with DELIVERYSTDHISTORY 2)
            sdl.setChangeFlags(sdl.getChangeFlags() | 2);
        }
        setIsAnythingEdited(true);
        fireTableRowsUpdated(row, row);
    }
}
