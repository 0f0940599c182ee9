/*
 * Carries the data an invoice comes back with: the invoice ID, plus and minus adjustment totals
 * with a reason code, the pay-this amount, cash collected, a check number, a signature image, a
 * person identification and the invoice lines. It implements Serializable, so the signature and
 * whatever the lines list holds must also be serializable for an instance to be written out. It
 * does not extend PersistentObject and keeps its own ID field.
 */
package obvatia.bl.billing;

import java.io.Serializable;
import java.util.ArrayList;
import obvatia.util.InternalImage;

/**
 * An invoice as the route assistant sends it back: adjustments, amounts collected, the signature and its lines.
 */
public class InvoiceHeaderXML implements Serializable {
    private static final long serialVersionUID = 1L;

    private long ID;
    /**
     * The plus and minus adjustments are kept as two separate totals. Nothing here nets them
     * against each other or against payThisAmount.
     */
    private double totalPlusAdjustment;
    private double totalMinusAdjustment;
    private String adjustmentReasonCode;
    private double payThisAmount;
    private double cashCollected;
    private String checkNumber;
    /**
     * Left null until set. Nothing here requires a signature to be present.
     */
    private InternalImage signature;
    private String personIdentification;
    /**
     * A raw ArrayList with no initial value, so it is null until set. The lists in InvoiceJob and
     * InvoiceJobSchedule, by contrast, start empty. Its element type is not enforced.
     */
    private ArrayList allInvoiceLines;

    public long getID() {
        return ID;
    }

    public void setID(long ID) {
        this.ID = ID;
    }

    public double getTotalPlusAdjustment() {
        return totalPlusAdjustment;
    }

    public void setTotalPlusAdjustment(double totalPlusAdjustment) {
        this.totalPlusAdjustment = totalPlusAdjustment;
    }

    public double getTotalMinusAdjustment() {
        return totalMinusAdjustment;
    }

    public void setTotalMinusAdjustment(double totalMinusAdjustment) {
        this.totalMinusAdjustment = totalMinusAdjustment;
    }

    public String getAdjustmentReasonCode() {
        return adjustmentReasonCode;
    }

    public void setAdjustmentReasonCode(String adjustmentReasonCode) {
        this.adjustmentReasonCode = adjustmentReasonCode;
    }

    public double getPayThisAmount() {
        return payThisAmount;
    }

    public void setPayThisAmount(double payThisAmount) {
        this.payThisAmount = payThisAmount;
    }

    public double getCashCollected() {
        return cashCollected;
    }

    public void setCashCollected(double cashCollected) {
        this.cashCollected = cashCollected;
    }

    public String getCheckNumber() {
        return checkNumber;
    }

    public void setCheckNumber(String checkNumber) {
        this.checkNumber = checkNumber;
    }

    public InternalImage getSignature() {
        return signature;
    }

    public void setSignature(InternalImage signature) {
        this.signature = signature;
    }

    public String getPersonIdentification() {
        return personIdentification;
    }

    public void setPersonIdentification(String personIdentification) {
        this.personIdentification = personIdentification;
    }

    public ArrayList getAllInvoiceLines() {
        return allInvoiceLines;
    }

    public void setAllInvoiceLines(ArrayList allInvoiceLines) {
        this.allInvoiceLines = allInvoiceLines;
    }
}
