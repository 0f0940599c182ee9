package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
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

    private HashMap<Integer, Double> amounts = new HashMap<Integer, Double>();

    /**
     * Adds the amount to the year and week it belongs to.
     */
    public void setAmount(int year, int week, double amount) {
        Integer key = Integer.valueOf(year * 100 + week);
        Double old = amounts.get(key);
        amounts.put(key, Double.valueOf(amount + (old == null ? 0 : old.doubleValue())));
    }
}
