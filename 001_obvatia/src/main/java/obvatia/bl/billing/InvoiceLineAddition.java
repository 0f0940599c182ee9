/*
 * Extends InvoiceLine with the fields of an addition line: a link to a product line, a wearer
 * employment, a week and year, a quantity and print and sequence settings. Everything inherited
 * still applies, and all members here only store and return values.
 */
package obvatia.bl.billing;

import obvatia.bl.garment.WearerEmployment;

/**
 * InvoiceLineAddition entity.
 */
public class InvoiceLineAddition extends InvoiceLine {
    private static final long serialVersionUID = 1L;

    /**
     * A separate flag from the inherited extend field; setting one does not change the other.
     */
    private boolean extended;
    /**
     * Typed as InvoiceLineProduct, narrower than InvoiceLine, and unrelated to the inherited
     * creditedInvoiceLine or invoiceHeader fields.
     */
    private InvoiceLineProduct invoiceLine;
    private int numberOfDistinctWeeks;
    private int plantSuppressPrinting;
    /**
     * Stored apart from the inherited billedQty; setting quantity does not change billedQty or
     * amount.
     */
    private double quantity;
    private int sequenceNumber;
    private WearerEmployment wearerEmployment;
    /**
     * Plain ints with no range check; they are not derived from numberOfDistinctWeeks or each
     * other.
     */
    private int week;
    private int year;

    public InvoiceLineAddition() {
        super();
    }

    public InvoiceLineAddition(long id) {
        super(id);
    }

    public boolean getExtended() {
        return extended;
    }

    public void setExtended(boolean extended) {
        this.extended = extended;
    }

    public InvoiceLineProduct getInvoiceLine() {
        return invoiceLine;
    }

    public void setInvoiceLine(InvoiceLineProduct invoiceLine) {
        this.invoiceLine = invoiceLine;
    }

    public int getNumberOfDistinctWeeks() {
        return numberOfDistinctWeeks;
    }

    public void setNumberOfDistinctWeeks(int numberOfDistinctWeeks) {
        this.numberOfDistinctWeeks = numberOfDistinctWeeks;
    }

    public int getPlantSuppressPrinting() {
        return plantSuppressPrinting;
    }

    public void setPlantSuppressPrinting(int plantSuppressPrinting) {
        this.plantSuppressPrinting = plantSuppressPrinting;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public WearerEmployment getWearerEmployment() {
        return wearerEmployment;
    }

    public void setWearerEmployment(WearerEmployment wearerEmployment) {
        this.wearerEmployment = wearerEmployment;
    }

    public int getWeek() {
        return week;
    }

    public void setWeek(int week) {
        this.week = week;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }
}
