/*
 * Carries one line of the route assistant's reply as plain serializable fields with no logic.
 * These are the line ID, code, size and finishing codes, the adjusted billed and delivered
 * quantities and amount with a reason code, the over amount, the order quantity with its reason
 * code, the pick-up quantity and SER.
 */
package obvatia.bl.billing;

import java.io.Serializable;

/**
 * An invoice line as the route assistant sends it back: the adjustments, the order and pick-up quantities and the codes of a line added on the road.
 */
public class InvoiceLineXML implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Primitive numbers default to zero, so a value that was never set reads the same as an
     * explicit zero; the string codes read null instead.
     */
    private long ID;
    private String code;
    private String sizeCode;
    private String finCode;
    /**
     * Adjustments are held as doubles, while orderQty is a long and pickUpQty an int, so
     * fractional values survive only in the adjustment fields.
     */
    private double adjustmentBilledQty;
    private double adjustmentDeliveredQty;
    private double adjustmentAmount;
    private String adjustmentReasonCode;
    private double overAmount;
    private long orderQty;
    private String orderingReasonCode;
    private int pickUpQty;
    /**
     * Named in capitals like ID, which makes the bean property names ID and SER as written.
     */
    private long SER;

    public long getID() {
        return ID;
    }

    /**
     * Stores the value as given; nothing here checks that it matches an existing line.
     */
    public void setID(long ID) {
        this.ID = ID;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getSizeCode() {
        return sizeCode;
    }

    public void setSizeCode(String sizeCode) {
        this.sizeCode = sizeCode;
    }

    public String getFinCode() {
        return finCode;
    }

    public void setFinCode(String finCode) {
        this.finCode = finCode;
    }

    public double getAdjustmentBilledQty() {
        return adjustmentBilledQty;
    }

    public void setAdjustmentBilledQty(double adjustmentBilledQty) {
        this.adjustmentBilledQty = adjustmentBilledQty;
    }

    public double getAdjustmentDeliveredQty() {
        return adjustmentDeliveredQty;
    }

    public void setAdjustmentDeliveredQty(double adjustmentDeliveredQty) {
        this.adjustmentDeliveredQty = adjustmentDeliveredQty;
    }

    public double getAdjustmentAmount() {
        return adjustmentAmount;
    }

    public void setAdjustmentAmount(double adjustmentAmount) {
        this.adjustmentAmount = adjustmentAmount;
    }

    public String getAdjustmentReasonCode() {
        return adjustmentReasonCode;
    }

    public void setAdjustmentReasonCode(String adjustmentReasonCode) {
        this.adjustmentReasonCode = adjustmentReasonCode;
    }

    public double getOverAmount() {
        return overAmount;
    }

    public void setOverAmount(double overAmount) {
        this.overAmount = overAmount;
    }

    public long getOrderQty() {
        return orderQty;
    }

    public void setOrderQty(long orderQty) {
        this.orderQty = orderQty;
    }

    public String getOrderingReasonCode() {
        return orderingReasonCode;
    }

    public void setOrderingReasonCode(String orderingReasonCode) {
        this.orderingReasonCode = orderingReasonCode;
    }

    public int getPickUpQty() {
        return pickUpQty;
    }

    public void setPickUpQty(int pickUpQty) {
        this.pickUpQty = pickUpQty;
    }

    public long getSER() {
        return SER;
    }

    public void setSER(long SER) {
        this.SER = SER;
    }
}
