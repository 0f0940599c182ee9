/*
 * Shows one GenericPrice per row in nine columns and lets three of them be edited. Columns that
 * every price class has are read through GenericPrice getters. Creation, ratification and the
 * ratification start date are reached by reflection through read, has and write, so a price class
 * without those methods gives null cells and a read-only column 6. Every accepted edit updates the
 * row's flag, sets the model's edited state and repaints that one row.
 */
package obvatia.models.customer;

import obvatia.bl.customer.GenericPrice;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.lang.reflect.Method;
import java.sql.Date;
import java.sql.Timestamp;

/**
 * The prices of one price type: start date and price (edited in the table), who created and who last
 * changed each price and when, and, with price ratification, the ratification start date (edited),
 * time and user. The creation and ratification data belong to the price classes that hold them
 * (customer and general prices); for the others those cells stay empty.
 */
public class GenericPriceTableModel extends ABSPOTableModel {

    /**
     * Supplies the column headers, looked up by the keys in COLUMN_KEYS.
     */
    protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("Prices_Res");

    /**
     * A key's position is its column index, so the switches below depend on this order; inserting
     * a key shifts every later column.
     */
    private static final String[] COLUMN_KEYS = {"colStartDate", "colPrice", "colCreationTime", "colCreationUser",
            "colChangeTime", "colChangeUser", "colRatificationStartDate", "colRatificationTime", "colRatificationUser"};

    public int getColumnCount() {
        return COLUMN_KEYS.length;
    }

    public String getColumnName(int column) {
        return res.getString(COLUMN_KEYS[column]);
    }

    public Class getColumnClass(int column) {
        switch (column) {
        case 0:
        case 6:
            return Date.class;
        case 1:
            return Double.class;
        case 2:
        case 4:
        case 7:
            return Timestamp.class;
        default:
            return String.class;
        }
    }

    public boolean isCellEditable(int row, int column) {
        // && binds tighter than ||, so the reflection check applies only to column 6; columns 0
        // and 1 are editable on every row.
        return column == 0 || column == 1 || column == 6 && has(getObjectAt(row), "setRatificationStartDate", Date.class);
    }

    public Object getValueAt(int row, int column) {
        GenericPrice gp = (GenericPrice) getObjectAt(row);
        if (gp == null) {
            return null;
        }
        switch (column) {
        case 0:
            return gp.getStartDate();
        case 1:
            return Double.valueOf(gp.getPrice());
        case 2:
            return read(gp, "getCreationTimestamp");
        case 3:
            // read gives null when the price class has no getCreationUserID, and userName turns
            // that null into an empty cell.
            return userName((Long) read(gp, "getCreationUserID"));
        case 4:
            return gp.getTimestamp();
        case 5:
            // The primitive user ID is boxed so it takes the same userName path; an ID of 0 or
            // less shows as empty.
            return userName(Long.valueOf(gp.getSystemUserID()));
        case 6:
            return read(gp, "getRatificationStartDate");
        case 7:
            return read(gp, "getRatificationTimestamp");
        case 8:
            return userName((Long) read(gp, "getRatificationUserID"));
        default:
            return null;
        }
    }

    public void setValueAt(Object value, int row, int column) {
        GenericPrice gp = (GenericPrice) getObjectAt(row);
        if (gp == null) {
            return;
        }
        switch (column) {
        case 0:
            gp.setStartDate(toDate(value));
            break;
        case 1:
            // A cleared cell stores 0; any other value is cast to Number, so a non-numeric value
            // throws here.
            gp.setPrice(value == null ? 0 : ((Number) value).doubleValue());
            break;
        case 6:
            write(gp, "setRatificationStartDate", Date.class, toDate(value));
            break;
        // Columns without a setter return at once, skipping the flag change, the edited state and
        // the update event below.
        default:
            return;
        }
        // A row whose flag is 'I' keeps it; every other flag is replaced by 'U'.
        if (gp.getDbFlag() != 'I') {
            gp.setDbFlag('U');
        }
        setIsAnythingEdited(true);
        // Listeners hear only that this row changed, so the view redraws just that row.
        fireTableRowsUpdated(row, row);
    }

    protected static Date toDate(Object value) {
        if (value == null) {
            return null;
        }
        // A java.util.Date from an editor is copied into a java.sql.Date with the same millisecond
        // time; a value that is already a java.sql.Date is returned as it is.
        return value instanceof Date ? (Date) value : new Date(((java.util.Date) value).getTime());
    }

    /** The user's name, or null when no user is set. */
    protected static String userName(Long userID) {
        // An ID of 0 or less counts as no user and skips the server lookup.
        if (userID == null || userID.longValue() <= 0) {
            return null;
        }
        try {
            return ProxyAppServer.getInstance().getSysUserName(userID.longValue());
        } catch (Exception ex) {
            // A failed lookup is only logged, so one bad ID leaves a blank cell and does not throw
            // out of getValueAt.
            ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
            return null;
        }
    }

    /** Reads a property that only some price classes have; null for the others. */
    protected static Object read(Object price, String getter) {
        try {
            Method m = price.getClass().getMethod(getter);
            return m.invoke(price);
        } catch (NoSuchMethodException ex) {
            // A missing getter is expected for price classes without the property, so it is not
            // logged; any other failure, such as an exception from the getter itself, is logged
            // below.
            return null;
        } catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
            return null;
        }
    }

    /**
     * True only when the row's runtime class has a public method with that name and that exact
     * parameter type; a null row gives false.
     */
    protected static boolean has(Object price, String setter, Class type) {
        if (price == null) {
            return false;
        }
        try {
            price.getClass().getMethod(setter, type);
            return true;
        } catch (NoSuchMethodException ex) {
            return false;
        }
    }

    protected static void write(Object price, String setter, Class type, Object value) {
        try {
            // The setter is looked up on the runtime class at every call; for a primitive type
            // such as double.class, invoke unboxes the wrapped value.
            price.getClass().getMethod(setter, type).invoke(price, value);
        } catch (NoSuchMethodException ex) {
            // the price class holds no such property
        } catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
        }
    }
}
