/*
 * Holds an invoice line that is not for a product, on top of InvoiceLine. It carries minimum,
 * maximum and over amounts, a percentage, an optional special charge and a transaction date and
 * type. Its three fill methods set default values on the inherited fields for each kind of
 * generated line.
 */
package obvatia.bl.billing;

import java.sql.Date;

/**
 * InvoiceLineVarious entity.
 */
public class InvoiceLineVarious extends InvoiceLine {
    private static final long serialVersionUID = 1L;

    private double maximumAmount;
    private double minimumAmount;
    private double overAmount;
    private double percentage;
    private SpecialCharge specialCharge;
    private Date transactionDate;
    private int transactionType;

    public InvoiceLineVarious() {
        super();
    }

    public InvoiceLineVarious(long id) {
        super(id);
    }

    public double getMaximumAmount() {
        return maximumAmount;
    }

    public void setMaximumAmount(double maximumAmount) {
        this.maximumAmount = maximumAmount;
    }

    public double getMinimumAmount() {
        return minimumAmount;
    }

    public void setMinimumAmount(double minimumAmount) {
        this.minimumAmount = minimumAmount;
    }

    public double getOverAmount() {
        return overAmount;
    }

    public void setOverAmount(double overAmount) {
        this.overAmount = overAmount;
    }

    public double getPercentage() {
        return percentage;
    }

    public void setPercentage(double percentage) {
        this.percentage = percentage;
    }

    public SpecialCharge getSpecialCharge() {
        return specialCharge;
    }

    public void setSpecialCharge(SpecialCharge specialCharge) {
        this.specialCharge = specialCharge;
    }

    public Date getTransactionDate() {
        return transactionDate;
    }

    public void setTransactionDate(Date transactionDate) {
        this.transactionDate = transactionDate;
    }

    public int getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(int transactionType) {
        this.transactionType = transactionType;
    }

    /**
     * Defaults of a tax line: one unit, no discount, amount as price.
     */
    public void fillDefaultValuesTaxGroup() {
        setBilledQty(1);
        // Copies the inherited amount as it stands at the call, so the amount must be set before
        // this method; for an amount of 12.50 the line ends with quantity 1 and price 12.50.
        setPrice(getAmount());
        setDiscountPercentage(0);
        setGenerated(true);
    }

    /**
     * Defaults of a special charge line: one unit, no discount, amount as price.
     */
    public void fillDefaultValuesSpecialCharges() {
        setBilledQty(1);
        // Same steps as fillDefaultValuesTaxGroup, so the amount must likewise be set first.
        setPrice(getAmount());
        setDiscountPercentage(0);
        setGenerated(true);
    }

    @Override
    public void fillDefaultValuesMinInvoiceAmount() {
        super.fillDefaultValuesMinInvoiceAmount();
        // Runs after the inherited defaults, so the percentage is zero whatever they set.
        setPercentage(0);
    }
}
