/*
 * Stores one tax line for a packing note: a tax group code and description, a percentage and an
 * amount, with the note linked only by its numeric id.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

/**
 * PackingNoteTax entity.
 */
public class PackingNoteTax extends PersistentObject {
    private static final long serialVersionUID = 1L;

    private double amount;
    /**
     * A plain long rather than a PackingNote reference, so it reads as 0 until set and never holds
     * the note itself.
     */
    private long packingnoteID;
    private String taxGroupCode;
    private String taxGroupDescription;
    /**
     * Kept apart from amount; setting it to 21 leaves amount as it was, since nothing here
     * computes one value from the other.
     */
    private double taxPercentage;

    public PackingNoteTax() {
        super();
    }

    public PackingNoteTax(long id) {
        super(id);
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public long getPackingnoteID() {
        return packingnoteID;
    }

    public void setPackingnoteID(long packingnoteID) {
        this.packingnoteID = packingnoteID;
    }

    public String getTaxGroupCode() {
        return taxGroupCode;
    }

    public void setTaxGroupCode(String taxGroupCode) {
        this.taxGroupCode = taxGroupCode;
    }

    public String getTaxGroupDescription() {
        return taxGroupDescription;
    }

    public void setTaxGroupDescription(String taxGroupDescription) {
        this.taxGroupDescription = taxGroupDescription;
    }

    public double getTaxPercentage() {
        return taxPercentage;
    }

    public void setTaxPercentage(double taxPercentage) {
        this.taxPercentage = taxPercentage;
    }
}
