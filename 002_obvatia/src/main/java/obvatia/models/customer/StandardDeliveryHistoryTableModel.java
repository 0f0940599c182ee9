/*
 * Supplies a Swing table of StandardDeliveryLine rows, showing product, size, dates, quantities
 * per day, fixed rent, season and location. Static, synchronized slots keep one model per kind of
 * tab, and destroy clears a model from those slots. setEnabledDays sets which day columns can be
 * edited and which days count as counting days. The static getAmount and setAmount read and write
 * a line's AmountPerDay list; SDLPerPLPDPTableModel shares them. Edits mark the line as changed.
 * The totals skip lines flagged 'D'.
 */
package obvatia.models.customer;

import obvatia.bl.AmountPerDay;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.event.TableModelListener;

/**
 * The standard delivery lines of a consumption point (or of a product list per customer): product,
 * size, active and inactive date, the quantity per day of the week (Monday to Sunday), the fixed rent
 * quantity, the season and the location.
 * <P>
 * The forms that show the lines share one model per kind of tab: the standard delivery screen opened
 * from the switch board and the one opened elsewhere each register theirs (createInstanceForNewTab,
 * setCurrentTabInstance), and getInstance returns the model of the tab registered last.
 */
public class StandardDeliveryHistoryTableModel extends ABSPOTableModel {

    /** First and last column of the quantities per day (day number 1 to 7). */
    public static final int COL_FIRST_DAY = 4;
    public static final int COL_LAST_DAY = 10;

    /**
     * One slot per kind of tab. currentInstance points to whichever model was registered last.
     */
    private static StandardDeliveryHistoryTableModel switchInstance;
    private static StandardDeliveryHistoryTableModel tabInstance;
    private static StandardDeliveryHistoryTableModel currentInstance;

    protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("StandardDelivery_Res");

    private static final String[] COLUMN_KEYS = {"colProduct", "colSize", "colDateActive", "colDateInactive",
            "colMonday", "colTuesday", "colWednesday", "colThursday", "colFriday", "colSaturday", "colSunday",
            "colFixedRentQty", "colSeason", "colLocation"};

    /** Days of the week (1..7) on which quantities may be entered; all when null. */
    private boolean[] enabledDays;
    /** Whether a quantity is entered per delivery day of the department only. */
    private boolean qtyPerDeliveryDay;
    /** Days of the week (1..7) on which stock is counted. */
    private boolean[] countingDays;
    /** Whether the parent standard delivery lets its planned data be recalculated. */
    private boolean parentSDPlannedData;

    public StandardDeliveryHistoryTableModel() {
        super();
    }

    /** The model of the tab registered last (a new one when none is). */
    public static synchronized StandardDeliveryHistoryTableModel getInstance() {
        // A model created here goes into neither the switch slot nor the tab slot, so
        // getInstance(boolean) never returns it.
        if (currentInstance == null) {
            currentInstance = new StandardDeliveryHistoryTableModel();
        }
        return currentInstance;
    }

    /** The model of the switch board tab (fromSwitch) or of the other tab. */
    public static synchronized StandardDeliveryHistoryTableModel getInstance(boolean fromSwitch) {
        // An existing model is returned without becoming the current one; only a newly created
        // model is made current.
        StandardDeliveryHistoryTableModel model = fromSwitch ? switchInstance : tabInstance;
        if (model == null) {
            model = createInstanceForNewTab(fromSwitch);
        }
        return model;
    }

    /** A new model for a tab that opens, which becomes the current one. */
    public static synchronized StandardDeliveryHistoryTableModel createInstanceForNewTab(boolean fromSwitch) {
        StandardDeliveryHistoryTableModel model = new StandardDeliveryHistoryTableModel();
        setCurrentTabInstance(fromSwitch, model);
        return model;
    }

    public static synchronized void setCurrentTabInstance(boolean fromSwitch, StandardDeliveryHistoryTableModel model) {
        if (fromSwitch) {
            switchInstance = model;
        } else {
            tabInstance = model;
        }
        // Every registration replaces the current model, so getInstance() follows the tab opened
        // last.
        currentInstance = model;
    }

    /** Empties the model, drops its listeners and forgets it as a tab's model. */
    public void destroy() {
        removeAllRows();
        // getTableModelListeners returns an array, so listeners can be removed while looping over
        // it.
        TableModelListener[] listeners = getTableModelListeners();
        for (int i = 0; i < listeners.length; i++) {
            removeTableModelListener(listeners[i]);
        }
        // Locks the same class monitor as the static synchronized methods, so clearing the slots
        // cannot interleave with getInstance or a registration.
        synchronized (StandardDeliveryHistoryTableModel.class) {
            // Only the slots that still point to this model are cleared, so another tab's model
            // stays registered. Once currentInstance is cleared, the next getInstance() creates a
            // new model.
            if (switchInstance == this) {
                switchInstance = null;
            }
            if (tabInstance == this) {
                tabInstance = null;
            }
            if (currentInstance == this) {
                currentInstance = null;
            }
        }
    }

    public void setDataArray(ArrayList dataArray) {
        // A null list is replaced by an empty one.
        super.setDataArray(dataArray == null ? new ArrayList() : dataArray);
    }

    public void setParentSDPlannedData(boolean parentSDPlannedData) {
        this.parentSDPlannedData = parentSDPlannedData;
    }

    public boolean isParentSDPlannedData() {
        return parentSDPlannedData;
    }

    /**
     * The days on which quantities may be entered: with quantities per delivery day
     * (qtyPerDeliveryDay) only the department's delivery days, else every day. The counting days are
     * kept for the quantity checks of the lines.
     */
    public void setEnabledDays(boolean qtyPerDeliveryDay, ArrayList deliveryDays, ArrayList countDays) {
        setEnabledDays(qtyPerDeliveryDay, deliveryDays, countDays, true);
    }

    /** As above; countingDaysChanged false keeps the counting days already set. */
    public void setEnabledDays(boolean qtyPerDeliveryDay, ArrayList deliveryDays, ArrayList countDays, boolean countingDaysChanged) {
        this.qtyPerDeliveryDay = qtyPerDeliveryDay;
        // enabledDays null means every day is editable. This also holds when qtyPerDeliveryDay is
        // true but no delivery days are given.
        if (qtyPerDeliveryDay && deliveryDays != null) {
            enabledDays = toDays(deliveryDays);
        } else {
            enabledDays = null;
        }
        // When countingDaysChanged is false, the previous counting days are kept, whatever
        // countDays holds.
        if (countingDaysChanged) {
            countingDays = countDays == null ? null : toDays(countDays);
        }
        // Fires a change event so tables ask for cell values and editability again.
        fireTableDataChanged();
    }

    private static boolean[] toDays(ArrayList days) {
        // The array has 8 slots so a day number 1 to 7 indexes it directly, and slot 0 stays
        // unused. Elements that are neither Day nor Number, or that fall outside 1 to 7, are
        // ignored. A day given twice just sets the same slot again.
        boolean[] result = new boolean[8];
        for (Iterator it = days.iterator(); it.hasNext();) {
            Object o = it.next();
            if (o instanceof Day) {
                int nr = ((Day) o).getDayNumber();
                if (nr >= 1 && nr <= 7) {
                    result[nr] = true;
                }
            } else if (o instanceof Number) {
                int nr = ((Number) o).intValue();
                if (nr >= 1 && nr <= 7) {
                    result[nr] = true;
                }
            }
        }
        return result;
    }

    public boolean isDayEnabled(int dayNr) {
        // The && terms bind tighter than ||, so a null enabledDays returns true for any dayNr,
        // even one outside 1 to 7.
        return enabledDays == null || dayNr >= 1 && dayNr <= 7 && enabledDays[dayNr];
    }

    public boolean isCountingDay(int dayNr) {
        // With no counting days set, no day is a counting day.
        return countingDays != null && dayNr >= 1 && dayNr <= 7 && countingDays[dayNr];
    }

    public boolean isQtyPerDeliveryDay() {
        return qtyPerDeliveryDay;
    }

    /** Whether some line has a quantity on some day. */
    public boolean isDeliveredAmountDefined() {
        for (int row = 0; row < getRowCount(); row++) {
            StandardDeliveryLine sdl = (StandardDeliveryLine) getObjectAt(row);
            // Skips empty rows, rows flagged 'D' and lines without an amount list.
            if (sdl == null || sdl.getDbFlag() == 'D' || sdl.getAllAmounts() == null) {
                continue;
            }
            for (Iterator it = sdl.getAllAmounts().iterator(); it.hasNext();) {
                // Only a positive amount counts, so lines whose amounts are all 0 give false.
                if (((AmountPerDay) it.next()).getAmount() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The sum of the fixed rent quantities of the lines. */
    public int getSumFixRentQty() {
        int sum = 0;
        for (int row = 0; row < getRowCount(); row++) {
            StandardDeliveryLine sdl = (StandardDeliveryLine) getObjectAt(row);
            if (sdl != null && sdl.getDbFlag() != 'D') {
                sum += sdl.getFixedRentQuantity();
            }
        }
        return sum;
    }

    /** The product lists per consumption point of the lines, each once. */
    public ArrayList getProductListPerDistributionPoint() {
        ArrayList result = new ArrayList();
        for (int row = 0; row < getRowCount(); row++) {
            StandardDeliveryLine sdl = (StandardDeliveryLine) getObjectAt(row);
            // contains compares with equals, so each product list per distribution point is added
            // once, in the order of its first row.
            if (sdl != null && sdl.getDbFlag() != 'D' && sdl.getProductListPerDistrPoint() != null
                    && !result.contains(sdl.getProductListPerDistrPoint())) {
                result.add(sdl.getProductListPerDistrPoint());
            }
        }
        return result;
    }

    /** The quantity of the line on the day (1..7), 0 when none is set. */
    public static int getAmount(StandardDeliveryLine sdl, int dayNr) {
        // The first entry with the day number wins. A missing list or a missing day gives 0.
        if (sdl.getAllAmounts() != null) {
            for (Iterator it = sdl.getAllAmounts().iterator(); it.hasNext();) {
                AmountPerDay apd = (AmountPerDay) it.next();
                if (apd.getDayNumber() == dayNr) {
                    return apd.getAmount();
                }
            }
        }
        return 0;
    }

    public static void setAmount(StandardDeliveryLine sdl, int dayNr, int amount) {
        // Creates the amount list on first use, so the loop below always has a list.
        if (sdl.getAllAmounts() == null) {
            sdl.setAllAmounts(new ArrayList());
        }
        for (Iterator it = sdl.getAllAmounts().iterator(); it.hasNext();) {
            AmountPerDay apd = (AmountPerDay) it.next();
            // An existing entry for the day is updated in place.
            if (apd.getDayNumber() == dayNr) {
                apd.setAmount(amount);
                return;
            }
        }
        // Without an entry for the day, a new one is appended. For example, setAmount(sdl, 3, 5)
        // on an empty line adds a single AmountPerDay for day 3 with amount 5.
        Day day = new Day(dayNr);
        day.setDayNumber((byte) dayNr);
        sdl.getAllAmounts().add(new AmountPerDay(day, amount));
    }

    public int getColumnCount() {
        return COLUMN_KEYS.length;
    }

    public String getColumnName(int column) {
        return res.getString(COLUMN_KEYS[column]);
    }

    public Class getColumnClass(int column) {
        if (column == 2 || column == 3) {
            return Date.class;
        }
        // Day columns 4 to 10 and the fixed rent column 11 are Integer, while columns 0, 1, 12 and
        // 13 are String.
        if (column >= COL_FIRST_DAY && column <= COL_LAST_DAY || column == 11) {
            return Integer.class;
        }
        return String.class;
    }

    public boolean isCellEditable(int row, int column) {
        if (column >= COL_FIRST_DAY && column <= COL_LAST_DAY) {
            // For example, column 6 is day 3, so it is editable only when day 3 is enabled.
            return isDayEnabled(column - COL_FIRST_DAY + 1);
        }
        // Besides the day columns, only fixed rent (11) and location (13) are editable; the season
        // (12) is not.
        return column == 11 || column == 13;
    }

    public Object getValueAt(int row, int column) {
        StandardDeliveryLine sdl = (StandardDeliveryLine) getObjectAt(row);
        if (sdl == null) {
            return null;
        }
        ProductListPerCustomer plpc = sdl.getProductListPerCustomer();
        switch (column) {
        case 0:
            // the lines of a standard delivery are read with the code of their product at the consumption point
            if (sdl.getProductListPerDistrPoint() != null && sdl.getProductListPerDistrPoint().getProduct() != null) {
                return sdl.getProductListPerDistrPoint().getProduct().getCode();
            }
            // Without a product on the product list per distribution point, the code comes from
            // the product list per customer.
            return plpc == null || plpc.getProduct() == null ? null : plpc.getProduct().getCode();
        case 1:
            return plpc == null || plpc.getSizeDefinition() == null ? null : plpc.getSizeDefinition().getCode();
        case 2:
            return sdl.getDateActive();
        case 3:
            return sdl.getDateInactive();
        case 11:
            return Integer.valueOf(sdl.getFixedRentQuantity());
        case 12:
            return sdl.getSeason() == null ? null : sdl.getSeason().getCode();
        case 13:
            return sdl.getLocation();
        default:
            // Columns 4 to 10 give the amount for day column minus 3; any column outside the
            // switch gives null.
            if (column >= COL_FIRST_DAY && column <= COL_LAST_DAY) {
                return Integer.valueOf(getAmount(sdl, column - COL_FIRST_DAY + 1));
            }
            return null;
        }
    }

    public void setValueAt(Object value, int row, int column) {
        StandardDeliveryLine sdl = (StandardDeliveryLine) getObjectAt(row);
        if (sdl == null) {
            return;
        }
        // The number is worked out before the column is known; the location column ignores it. A
        // null or non-numeric value becomes 0.
        int number = value instanceof Number ? ((Number) value).intValue() : 0;
        if (column >= COL_FIRST_DAY && column <= COL_LAST_DAY) {
            setAmount(sdl, column - COL_FIRST_DAY + 1, number);
        } else if (column == 11) {
            sdl.setFixedRentQuantity(number);
        } else if (column == 13) {
            // The location is stored as the value's text, or null.
            sdl.setLocation(value == null ? null : value.toString());
        } else {
            // Other columns return here, so the line is neither flagged nor marked edited.
            return;
        }
        // A line flagged 'I' keeps its flag; any other line becomes 'U'.
        if (sdl.getDbFlag() != 'I') {
            sdl.setDbFlag('U');
            // bit 2 of the change flags: the line is stored with its standard delivery (as history with DELIVERYSTDHISTORY 2)
            sdl.setChangeFlags(sdl.getChangeFlags() | 2);
        }
        setIsAnythingEdited(true);
        fireTableRowsUpdated(row, row);
    }
}
