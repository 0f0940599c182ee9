/*
 * Persistent invoice line split per cost center. It holds the amount with an original amount
 * beside it, a fractional quantity and a whole delivered quantity, through getters and setters
 * only.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CostCenter;

/**
 * CostCenterInvoiceLine entity.
 */
public class CostCenterInvoiceLine extends PersistentObject {
    private static final long serialVersionUID = 1L;

    private double amount;
    private CostCenter costCenter;
    /**
     * An int, while quantity is a double.
     */
    private int deliveredQuantity;
    /**
     * Kept separately from amount, so both values can be held at once.
     */
    private double originalAmount;
    private double quantity;

    public CostCenterInvoiceLine() {
        super();
    }

    public CostCenterInvoiceLine(long id) {
        super(id);
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public CostCenter getCostCenter() {
        return costCenter;
    }

    public void setCostCenter(CostCenter costCenter) {
        this.costCenter = costCenter;
    }

    public int getDeliveredQuantity() {
        return deliveredQuantity;
    }

    public void setDeliveredQuantity(int deliveredQuantity) {
        this.deliveredQuantity = deliveredQuantity;
    }

    public double getOriginalAmount() {
        return originalAmount;
    }

    public void setOriginalAmount(double originalAmount) {
        this.originalAmount = originalAmount;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }
}
