/*
 * Table cell renderer for price columns. It right-aligns numeric values and formats them with a
 * fixed number of decimals, and it replaces the marker values from IGenericPriceColors with a
 * blank cell or a localised multiple text. Each call first clears the tooltip, because one
 * renderer component paints every cell and would otherwise keep the tooltip of an earlier multiple
 * cell.
 */
package obvatia.forms.customer;

import obvatia.swing.JABSTable;
import obvatia.util.ABSResourceBundle;

import java.awt.Component;
import java.text.NumberFormat;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a net price or amount right aligned with the number of decimals of the currency;
 * the markers of IGenericPriceColors are shown as text.
 */
public class NetPriceCellRenderer extends DefaultTableCellRenderer implements IGenericPriceColors {

    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("Prices_Res");
    private NumberFormat numberFormat;

    public NetPriceCellRenderer() {
        this.setHorizontalAlignment(SwingConstants.RIGHT);
        numberFormat = NumberFormat.getInstance();
        // Two decimals are used until the caller sets the currency's count.
        setNoOfDecimals(2);
    }

    public void setNoOfDecimals(int noOfDecimals) {
        // Minimum and maximum are the same, so with two decimals 3.5 shows as 3.50 and 3.456
        // rounds to 3.46 (decimal separator as in the default locale).
        numberFormat.setMinimumFractionDigits(noOfDecimals);
        numberFormat.setMaximumFractionDigits(noOfDecimals);
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int col) {
        setToolTipText(null);
        if (value == null || value.equals(NOT_APPLICABLE_PPRICE)) {
            return super.getTableCellRendererComponent(table, null, isSelected, hasFocus, row, col);
        }
        if (value.equals(MULTIPLE_PRICE)) {
            Component comp = super.getTableCellRendererComponent(table, res.getString("_multiple_"), isSelected, hasFocus, row, col);
            if (!isSelected) {
                // The special colour is applied only to rows that are not selected, so the
                // selection colours stay readable.
                setForeground(BK_MULTIPLE);
            }
            setToolTipText(res.getString("Multiple"));
            return comp;
        }
        if (value instanceof Number) {
            // Dummy rows of the table show no value.
            if (table instanceof JABSTable && ((JABSTable) table).isDummyRow(row)) {
                return super.getTableCellRendererComponent(table, "", isSelected, hasFocus, row, col);
            }
            Component comp = super.getTableCellRendererComponent(table, numberFormat.format(((Number) value).doubleValue()),
                    isSelected, hasFocus, row, col);
            if (!isSelected) {
                // The foreground is reset to the table's, since an earlier multiple cell may have
                // left BK_MULTIPLE on the shared component.
                setForeground(table.getForeground());
            }
            return comp;
        }
        // Any other value, such as text, is drawn as the default renderer would draw it.
        return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
    }
}
