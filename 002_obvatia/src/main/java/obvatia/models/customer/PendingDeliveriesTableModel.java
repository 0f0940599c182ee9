/*
 * Turns each ProductListPerCustomer row of the base model into 27 columns for delivery. Plain
 * fields of the line are boxed to match getColumnClass. Referenced objects are reduced to a code
 * through a reflective getCode call, or to a description in the session language. The quantity and
 * the three price columns come from the row's dummy group; when that group is missing, or a price
 * in it is negative, those cells stay empty instead of showing 0.
 */
package obvatia.models.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.swing.ABSSettings;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

import java.sql.Date;

/**
 * The pending deliveries of a consumption point on a delivery date: a row per product of the
 * customer's product list with a standard delivery quantity on that day (the server puts the
 * quantity and the wash prices of the day in the row's dummy group). Columns: quantity, product,
 * size, finishing method, customer codes, dates, settings of the line, and (25, 26) the wash price
 * and the amount (quantity times price) that the table shows with the currency's decimals.
 */
public class PendingDeliveriesTableModel extends ABSPOTableModel {

    protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("StandardDelivery_Res");

    /**
     * A key's position is its column index, so the switches in getColumnClass and getValueAt must
     * follow this order: colPDQuantity is 0, colPDPriceCOG 24 and colPDAmount 26.
     */
    private static final String[] COLUMN_KEYS = {"colPDQuantity", "colPDProductCode", "colPDProductDescription",
            "colPDSize", "colPDFinishingMethod", "colPDFinishingMethodDescription", "colPDCustomCode",
            "colPDCustomDescription", "colPDDateActive", "colPDDateInactive", "colPDBillingMethod", "colPDEANNumber",
            "colPDWashProcess", "colPDMinimumQuantity", "colPDPriceUsage", "colPDChargeWashesOnlyForCOG",
            "colPDDelayedEvenExchange", "colPDSeasonType", "colPDSpecificPutUpType", "colPDSpecificFillPercentage",
            "colPDDepositStockLocation", "colPDAllowSales", "colPDProductActive", "colPDCodeUniquely",
            "colPDPriceCOG", "colPDPrice", "colPDAmount"};

    public int getColumnCount() {
        return COLUMN_KEYS.length;
    }

    public String getColumnName(int column) {
        return res.getString(COLUMN_KEYS[column]);
    }

    public Class getColumnClass(int column) {
        switch (column) {
        case 0:
        case 10:
        case 13:
        case 14:
        case 15:
        case 16:
        case 18:
        case 19:
        case 21:
            return Integer.class;
        case 8:
        case 9:
            return Date.class;
        case 11:
            return Long.class;
        case 22:
        case 23:
            return Boolean.class;
        case 24:
        case 25:
        case 26:
            return Double.class;
        default:
            // The code, description and location columns fall through to String: 1 to 7, 12, 17
            // and 20.
            return String.class;
        }
    }

    private static String code(Object o) {
        if (o == null) {
            return null;
        }
        try {
            // Reflection lets one helper take the code of products, size definitions, finishing
            // methods, wash processes and season types, which share no type here; a missing
            // getCode, or any exception from it, leaves the cell empty.
            Object code = o.getClass().getMethod("getCode").invoke(o);
            // A code that is not a String is shown through its toString.
            return code == null ? null : code.toString();
        } catch (Exception ex) {
            return null;
        }
    }

    /** The description in the language of the session, else the one the object carries. */
    private static String description(PersistentObjectDesc o) {
        // A null object, such as a line without a product or finishing method, gives an empty cell
        // instead of an exception.
        if (o == null) {
            return null;
        }
        DescriptionObject d = o.getDescription(ABSSettings.getCurrentLanguage());
        return d != null ? d.getDescription() : o.getDescription();
    }

    public Object getValueAt(int row, int column) {
        ProductListPerCustomer plpc = (ProductListPerCustomer) getObjectAt(row);
        if (plpc == null) {
            return null;
        }
        // Fetched once per call and shared by columns 0 and 24 to 26; every use checks it for null
        // first.
        ProductListPerCustomer.MyDummyGroup group = plpc.getDummyGroup();
        switch (column) {
        case 0:
            // With no dummy group the quantity is empty, not 0.
            return group == null ? null : Integer.valueOf(group.getAmount());
        case 1:
            return code(plpc.getProduct());
        case 2:
            return description(plpc.getProduct());
        case 3:
            return code(plpc.getSizeDefinition());
        case 4:
            return code(plpc.getFinishingMethod());
        case 5:
            return description(plpc.getFinishingMethod());
        case 6:
            return plpc.getCustomCode();
        case 7:
            return plpc.getCustomDescription();
        case 8:
            return plpc.getDateActive();
        case 9:
            return plpc.getDateInactive();
        case 10:
            return Integer.valueOf(plpc.getBillingMethod());
        case 11:
            return Long.valueOf(plpc.getEANNumber());
        case 12:
            return code(plpc.getWashProcess());
        case 13:
            return Integer.valueOf(plpc.getMinimumQuantity());
        case 14:
            return Integer.valueOf(plpc.getPriceUsage());
        case 15:
            return Integer.valueOf(plpc.getChargeWashesOnlyForCOG());
        case 16:
            return Integer.valueOf(plpc.getDelayedEvenExchange());
        case 17:
            return code(plpc.getSeasonType());
        case 18:
            return Integer.valueOf(plpc.getSpecificPutUpType());
        case 19:
            // Returned as the line gives it, without the boxing the other numeric columns get.
            return plpc.getSpecificFillPercentage();
        case 20:
            return plpc.getDepositStockLocation();
        case 21:
            return Integer.valueOf(plpc.getAllowSales());
        case 22:
            return Boolean.valueOf(plpc.isProductActive());
        case 23:
            return Boolean.valueOf(plpc.isCodeUniquely());
        case 24:
            // A negative price is hidden, so only prices of 0 or more show; columns 25 and 26
            // follow the same rule.
            return group == null || group.getPriceCOG() < 0 ? null : Double.valueOf(group.getPriceCOG());
        case 25:
            return group == null || group.getPrice() < 0 ? null : Double.valueOf(group.getPrice());
        case 26:
            // The amount is price times quantity, e.g. price 1.25 and quantity 8 give 10.0; it is
            // empty whenever column 25 is, even when a quantity is set.
            return group == null || group.getPrice() < 0 ? null : Double.valueOf(group.getPrice() * group.getAmount());
        default:
            return null;
        }
    }
}
