/*
 * A persistent detail line of a turnover forecast: one amount for a customer, debtor and turnover
 * group. The amount is held both as entered and in the plant's currency. The line is tied to its
 * header only by the header's key.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Debtor;

/**
 * TurnoverForecastDetail entity.
 */
public class TurnoverForecastDetail extends PersistentObject {
    private static final long serialVersionUID = 1L;

    /**
     * Both amounts are doubles stored separately. Nothing here converts one into the other, so the
     * loading code must keep them consistent.
     */
    private double amount;
    private double amountInPlantCurrency;
    private Customer customer;
    private Debtor debtor;
    /**
     * A plain long key rather than a TurnoverForecastHeader reference, so the header is loaded
     * separately when needed; 0 until set.
     */
    private long turnoverForecastHeaderID;
    private TurnoverGroup turnoverGroup;

    public TurnoverForecastDetail() {
        super();
    }

    public TurnoverForecastDetail(long id) {
        super(id);
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public double getAmountInPlantCurrency() {
        return amountInPlantCurrency;
    }

    public void setAmountInPlantCurrency(double amountInPlantCurrency) {
        this.amountInPlantCurrency = amountInPlantCurrency;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public Debtor getDebtor() {
        return debtor;
    }

    public void setDebtor(Debtor debtor) {
        this.debtor = debtor;
    }

    public long getTurnoverForecastHeaderID() {
        return turnoverForecastHeaderID;
    }

    public void setTurnoverForecastHeaderID(long turnoverForecastHeaderID) {
        this.turnoverForecastHeaderID = turnoverForecastHeaderID;
    }

    public TurnoverGroup getTurnoverGroup() {
        return turnoverGroup;
    }

    public void setTurnoverGroup(TurnoverGroup turnoverGroup) {
        this.turnoverGroup = turnoverGroup;
    }
}
