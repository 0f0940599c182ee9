/*
 * Adds four rent columns, 9 to 12, after the nine price columns and passes every other index to
 * GenericPriceTableModel. Column 9 goes through NumberOrStar, where -1 stands for "*". Column 10
 * accepts a number or a combo selection's code. Column 11 and the derived column 12 are filled
 * only when the row's class has coefficient accessors, found by reflection. The rent type set on
 * the model picks the header of column 9 and is written onto each row edited in columns 9 to 11.
 */
package obvatia.models.customer;

import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.GenericRentPrice;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.util.ABSResourceBundle;

/**
 * Rent prices: the columns of the generic prices, then the changes per week (a number or "*" for
 * any number, column 9), the invoice frequency of the price (column 10, rent type 8), and, for
 * customers with a contract coefficient, the coefficient and the price times the coefficient
 * (columns 11 and 12). The header of column 9 follows the rent type.
 */
public class GenericRentPriceTableModel extends GenericPriceTableModel {

    /**
     * Set through setRentType; it picks the header of column 9 and is copied onto a row on every
     * edit of columns 9 to 11.
     */
    private int rentType;

    /** The value class of column 9: shown and edited as a number or "*". */
    public static class NumberOrStar {
        private final int value;

        public NumberOrStar(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public String toString() {
            // -1 shows as "*", and setValueAt parses "*" back to -1, so values survive a round
            // trip through the cell editor.
            return value == -1 ? "*" : String.valueOf(value);
        }
    }

    /** The invoice frequencies a rent price can be given for. */
    public static ABSRBBtnGroupModel createRBPriceFrequencyNumber() {
        return new PriceFrequencyNumberModel();
    }

    static class PriceFrequencyNumberModel extends ABSRBBtnGroupModel {
        PriceFrequencyNumberModel() {
            ABSResourceBundle res = ABSResourceBundle.getBundle("InvoiceFrequency_Res");
            // Values and texts are parallel arrays: 10 pairs with Weekly, 40 with 4Weekly and 110
            // with Monthly.
            optionValues = new int[] {10, 40, 110};
            optionText = new String[] {res.getString("Weekly"), res.getString("4Weekly"), res.getString("Monthly")};
        }
    }

    public void setRentType(int rentType) {
        this.rentType = rentType;
        // The header of column 9 depends on the rent type, so listeners are told the structure
        // changed and read the column names again.
        fireTableStructureChanged();
    }

    public int getRentType() {
        return rentType;
    }

    public int getColumnCount() {
        // Fixed at 13: the nine columns of the parent plus four. Unlike the parent, the count does
        // not come from COLUMN_KEYS.
        return 13;
    }

    public String getColumnName(int column) {
        switch (column) {
        case 9:
            // Only rent type 4 gets the Frequency header; every other value, including the initial
            // 0, shows the number of changes.
            return rentType == 4 ? res.getString("Frequency") : res.getString("No_of_Changes");
        case 10:
            return res.getString("Invoice_Frequency");
        case 11:
            return res.getString("colCoefficient");
        case 12:
            return res.getString("colCoefficientPrice");
        default:
            return super.getColumnName(column);
        }
    }

    public Class getColumnClass(int column) {
        switch (column) {
        case 9:
            return NumberOrStar.class;
        case 10:
            return Integer.class;
        case 11:
        case 12:
            return Double.class;
        default:
            return super.getColumnClass(column);
        }
    }

    public boolean isCellEditable(int row, int column) {
        switch (column) {
        case 9:
        case 10:
            return true;
        case 11:
            // Editable only when the row's class has setCoefficient(double); otherwise the cell
            // stays read-only and getValueAt gives null.
            return has(getObjectAt(row), "setCoefficient", double.class);
        case 12:
            // Derived from price and coefficient, so it is never edited directly.
            return false;
        default:
            return super.isCellEditable(row, column);
        }
    }

    public Object getValueAt(int row, int column) {
        GenericRentPrice grp = (GenericRentPrice) getObjectAt(row);
        if (grp == null) {
            return null;
        }
        switch (column) {
        case 9:
            return new NumberOrStar(grp.getChangesPerWeek());
        case 10:
            return Integer.valueOf(grp.getInvoiceFrequencyNumber());
        case 11:
            return read(grp, "getCoefficient");
        case 12: {
            Object coefficient = read(grp, "getCoefficient");
            // Price times coefficient, e.g. price 12.5 and coefficient 1.2 give 15.0; empty when
            // the row's class has no getCoefficient. The boxed result of read is cast to Double.
            return coefficient == null ? null : Double.valueOf(grp.getPrice() * ((Double) coefficient).doubleValue());
        }
        default:
            return super.getValueAt(row, column);
        }
    }

    public void setValueAt(Object value, int row, int column) {
        GenericRentPrice grp = (GenericRentPrice) getObjectAt(row);
        if (grp == null) {
            return;
        }
        switch (column) {
        case 9: {
            // A blank or null cell stores 0, "*" stores -1 and any other text is parsed as an int,
            // so a non-numeric text throws NumberFormatException.
            String text = value == null ? "" : value.toString().trim();
            grp.setChangesPerWeek("*".equals(text) ? -1 : (text.length() == 0 ? 0 : Integer.parseInt(text)));
            break;
        }
        case 10:
            // the combo box editor gives the chosen selection, which holds the code
            Object code = value instanceof Number || value == null ? value : read(value, "getCode");
            // A selection without getCode gives null through read and is stored as 0.
            grp.setInvoiceFrequencyNumber(code == null ? 0 : ((Number) code).intValue());
            break;
        case 11:
            // write does nothing when the row's class has no setCoefficient; a null value stores
            // 0.
            write(grp, "setCoefficient", double.class, Double.valueOf(value == null ? 0 : ((Number) value).doubleValue()));
            break;
        default:
            // Parent columns return here because the parent already updates the flag, the edited
            // state and the row; the rent type is not written for them.
            super.setValueAt(value, row, column);
            return;
        }
        // Every edit of columns 9 to 11 writes the model's current rent type onto the row before
        // it is flagged.
        grp.setTypeOfRent(rentType);
        if (((GenericPrice) grp).getDbFlag() != 'I') {
            grp.setDbFlag('U');
        }
        setIsAnythingEdited(true);
        fireTableRowsUpdated(row, row);
    }
}
