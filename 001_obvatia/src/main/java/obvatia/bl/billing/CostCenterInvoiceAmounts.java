/*
 * Accumulates invoice amounts of one cost center per year and week in a map keyed year*100+week,
 * with the year range kept alongside. Its ID is the cost center's ID.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CostCenter;
import java.util.HashMap;

/**
 * CostCenterInvoiceAmounts entity.
 */
public class CostCenterInvoiceAmounts extends PersistentObject {
    private static final long serialVersionUID = 1L;

    public CostCenterInvoiceAmounts() {
        super();
    }

    public CostCenterInvoiceAmounts(long id) {
        super(id);
    }

    private CostCenter costCenter;
    private int minYear;
    private int maxYear;

    /**
     * The amounts of the cost center over the years from minYear to maxYear.
     */
    public CostCenterInvoiceAmounts(CostCenter costCenter, int minYear, int maxYear) {
        // Takes the cost center's ID as its own; a null cost center throws NullPointerException.
        super(costCenter.getID());
        this.costCenter = costCenter;
        this.minYear = minYear;
        this.maxYear = maxYear;
    }

    public CostCenter getCostCenter() {
        return costCenter;
    }

    public int getMinYear() {
        return minYear;
    }

    public int getMaxYear() {
        return maxYear;
    }

    /** The amount of the year and week; 0 when there is none. */
    public double getAmount(int year, int week) {
        // Key example: year Y and week 7 give Y*100+7. Weeks must stay below 100, or keys collide
        // with the next year.
        Double amount = amounts.get(Integer.valueOf(year * 100 + week));
        return amount == null ? 0 : amount.doubleValue();
    }

    private HashMap<Integer, Double> amounts = new HashMap<Integer, Double>();

    /**
     * Adds the amount to the year and week it belongs to.
     */
    public void setAmount(int year, int week, double amount) {
        Integer key = Integer.valueOf(year * 100 + week);
        Double old = amounts.get(key);
        // Adds instead of replacing: setting 10 and then 5 for the same week stores 15. Years
        // outside minYear to maxYear are not rejected.
        amounts.put(key, Double.valueOf(amount + (old == null ? 0 : old.doubleValue())));
    }
}
