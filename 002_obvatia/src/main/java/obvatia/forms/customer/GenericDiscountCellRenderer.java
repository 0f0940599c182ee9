/*
 * Cell renderer that shows a GenericDiscount as its discount with exactly two decimals and a
 * percent sign, right aligned. Any other value, null included, is drawn unchanged by the default
 * renderer.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.GenericDiscount;

import java.awt.Component;
import java.text.NumberFormat;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a discount in force (GenericDiscount) right aligned as a percentage; no discount leaves
 * the cell empty.
 */
public class GenericDiscountCellRenderer extends DefaultTableCellRenderer {

    private NumberFormat numberFormat;

    public GenericDiscountCellRenderer() {
        this.setHorizontalAlignment(SwingConstants.RIGHT);
        // The format follows the default locale; with exactly two decimals, a discount of 12.5
        // shows as 12.50 % in an English locale.
        numberFormat = NumberFormat.getInstance();
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setMaximumFractionDigits(2);
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int col) {
        if (value instanceof GenericDiscount) {
            value = numberFormat.format(((GenericDiscount) value).getDiscount()) + " %";
        }
        return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
    }
}
