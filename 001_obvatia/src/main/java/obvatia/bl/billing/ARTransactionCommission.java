/*
 * Holds one commission share of an AR transaction: the employee who gets it, the turnover group,
 * the percentage and the amount, plus three flags for the employee's role in it. It is plain state
 * behind getters and setters, and nothing here works out the amount from the percentage.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Employee;

/**
 * ARTransactionCommission entity.
 */
public class ARTransactionCommission extends PersistentObject {
    private static final long serialVersionUID = 1L;

    /**
     * The three role flags are set independently, and nothing here keeps them exclusive, so an
     * entry can carry none, one or several of them.
     */
    private boolean accountManager;
    /**
     * Set on its own; no method here derives it from commissionPercentage or from the linked
     * transaction.
     */
    private float amount;
    private ARTransaction artransaction;
    private double commissionPercentage;
    private boolean driver;
    private Employee employee;
    private boolean salesPerson;
    private TurnoverGroup turnoverGroup;

    public ARTransactionCommission() {
        super();
    }

    /**
     * Passes the given id on to PersistentObject; the no-argument constructor leaves the id to the
     * superclass.
     */
    public ARTransactionCommission(long id) {
        super(id);
    }

    public boolean getAccountManager() {
        return accountManager;
    }

    public void setAccountManager(boolean accountManager) {
        this.accountManager = accountManager;
    }

    public float getAmount() {
        return amount;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public ARTransaction getArtransaction() {
        return artransaction;
    }

    public void setArtransaction(ARTransaction artransaction) {
        this.artransaction = artransaction;
    }

    public double getCommissionPercentage() {
        return commissionPercentage;
    }

    public void setCommissionPercentage(double commissionPercentage) {
        this.commissionPercentage = commissionPercentage;
    }

    public boolean getDriver() {
        return driver;
    }

    public void setDriver(boolean driver) {
        this.driver = driver;
    }

    public Employee getEmployee() {
        return employee;
    }

    public void setEmployee(Employee employee) {
        this.employee = employee;
    }

    public boolean getSalesPerson() {
        return salesPerson;
    }

    public void setSalesPerson(boolean salesPerson) {
        this.salesPerson = salesPerson;
    }

    public TurnoverGroup getTurnoverGroup() {
        return turnoverGroup;
    }

    public void setTurnoverGroup(TurnoverGroup turnoverGroup) {
        this.turnoverGroup = turnoverGroup;
    }
}
