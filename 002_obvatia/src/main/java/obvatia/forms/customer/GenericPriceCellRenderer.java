/*
 * Renders price cells by the kind of value: null, the marker strings MULTIPLE_PRICE and
 * NOT_APPLICABLE_PPRICE from IGenericPriceColors, a GenericPrice, or anything else. Each branch
 * first lets DefaultTableCellRenderer set up the label with the text to show, then overrides the
 * foreground and sets a tooltip from the Prices_Res bundle. One renderer instance draws every
 * cell, so each call resets the tooltip and changes the foreground only when the row is not
 * selected, leaving selection colours alone.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.GenericPrice;
import obvatia.swing.JABSTable;
import obvatia.util.ABSResourceBundle;

import java.awt.Component;
import java.text.NumberFormat;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a price in force (GenericPrice) right aligned; a price of a general price list gets its
 * own colour and the list in the tooltip, a missing price a "?" in the not-defined colour.
 */
public class GenericPriceCellRenderer extends DefaultTableCellRenderer implements IGenericPriceColors {

    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("Prices_Res");
    private NumberFormat numberFormat;

    public GenericPriceCellRenderer() {
        this.setHorizontalAlignment(SwingConstants.RIGHT);
        numberFormat = NumberFormat.getInstance();
        numberFormat.setMinimumFractionDigits(2);
        // Until setNoOfDecimals is called, prices show two or three decimals: 1.5 shows as 1.50
        // and 1.125 as 1.125.
        numberFormat.setMaximumFractionDigits(3);
    }

    /** Prices are shown with the number of decimals (those of the customer's currency). */
    public void setNoOfDecimals(int noOfDecimals) {
        // Minimum and maximum are equal, so 0 decimals shows 12.6 as 13 and 2 decimals shows 12 as
        // 12.00; rounding follows NumberFormat.
        numberFormat.setMinimumFractionDigits(noOfDecimals);
        numberFormat.setMaximumFractionDigits(noOfDecimals);
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int col) {
        // Cleared first because the same component is reused for the next cell, which would
        // otherwise keep this cell's tooltip.
        setToolTipText(null);
        // The null cell of a dummy row of a JABSTable shows blank instead of the "?" marker, but
        // still gets the not-defined colour and tooltip.
        boolean dummyRow = table instanceof JABSTable && ((JABSTable) table).isDummyRow(row);
        if (value == null) {
            Component comp = super.getTableCellRendererComponent(table, dummyRow ? "" : "?", isSelected, hasFocus, row, col);
            if (!isSelected) {
                setForeground(BK_PRC_NOT_DEFINED);
            }
            setToolTipText(res.getString("Price_needs_to_be"));
            return comp;
        }
        // The markers are compared with equals, so any String equal to a marker is treated as that
        // marker.
        if (value.equals(MULTIPLE_PRICE)) {
            Component comp = super.getTableCellRendererComponent(table, res.getString("_multiple_"), isSelected, hasFocus, row, col);
            if (!isSelected) {
                setForeground(BK_MULTIPLE);
            }
            setToolTipText(res.getString("Multiple"));
            return comp;
        }
        if (value.equals(NOT_APPLICABLE_PPRICE)) {
            // Passing null lets the superclass draw an empty cell.
            Component comp = super.getTableCellRendererComponent(table, null, isSelected, hasFocus, row, col);
            setToolTipText(res.getString("Not_applicable"));
            return comp;
        }
        // Other values, such as plain numbers or text, are drawn as the superclass would draw
        // them, with no tooltip.
        if (!(value instanceof GenericPrice)) {
            return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
        }
        GenericPrice gp = (GenericPrice) value;
        Component comp = super.getTableCellRendererComponent(table, numberFormat.format(gp.getPrice()), isSelected, hasFocus, row, col);
        if (gp.getGeneralPriceList() != null) {
            if (!isSelected) {
                setForeground(FG_PRICE_LIST);
            }
            setToolTipText(res.getString("Price_List") + " " + gp.getGeneralPriceList().getCode());
        }
        else {
            if (!isSelected) {
                // Set explicitly so a customer-specific price gets the table's normal colour
                // rather than the price-list colour.
                setForeground(table.getForeground());
            }
            setToolTipText(res.getString("Customer_specific"));
        }
        return comp;
    }
}
