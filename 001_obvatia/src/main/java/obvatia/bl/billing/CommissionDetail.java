/*
 * Persistent commission entry for one employee in one commission role on a product invoice line.
 * It holds an amount, an over amount and a percentage, and links to an AR transaction and a
 * turnover group. It has plain fields with getters and setters only.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Employee;

/**
 * CommissionDetail entity.
 */
public class CommissionDetail extends PersistentObject {
    private static final long serialVersionUID = 1L;

    /**
     * amount and overAmount are floats while percentage is a double, so the two amounts keep only
     * float precision.
     */
    private float amount;
    private ARTransaction artransaction;
    /**
     * A byte role code, 0 until set.
     */
    private byte commissionRole;
    private Employee employee;
    /**
     * Typed as InvoiceLineProduct, so only product invoice lines can be attached.
     */
    private InvoiceLineProduct invoiceLine;
    private float overAmount;
    private double percentage;
    private TurnoverGroup turnoverGroup;

    public CommissionDetail() {
        super();
    }

    public CommissionDetail(long id) {
        super(id);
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

    public byte getCommissionRole() {
        return commissionRole;
    }

    public void setCommissionRole(byte commissionRole) {
        this.commissionRole = commissionRole;
    }

    public Employee getEmployee() {
        return employee;
    }

    public void setEmployee(Employee employee) {
        this.employee = employee;
    }

    public InvoiceLineProduct getInvoiceLine() {
        return invoiceLine;
    }

    public void setInvoiceLine(InvoiceLineProduct invoiceLine) {
        this.invoiceLine = invoiceLine;
    }

    public float getOverAmount() {
        return overAmount;
    }

    public void setOverAmount(float overAmount) {
        this.overAmount = overAmount;
    }

    public double getPercentage() {
        return percentage;
    }

    public void setPercentage(double percentage) {
        this.percentage = percentage;
    }

    public TurnoverGroup getTurnoverGroup() {
        return turnoverGroup;
    }

    public void setTurnoverGroup(TurnoverGroup turnoverGroup) {
        this.turnoverGroup = turnoverGroup;
    }
}
