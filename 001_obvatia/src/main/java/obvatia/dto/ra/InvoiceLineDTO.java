/*
 * Serializable holder for one invoice line, the element type of InvoiceDTO's line list. It carries
 * quantities (delivered, invoiced, adjusted, prebilled, to pick, picked up), prices and amounts,
 * minimum and maximum limits, charge, tax and finishing codes, and wearer details. Every accessor
 * only stores or returns its own field, with no checks and no value derived from another field, so
 * any pricing, adjustment or minimum rule built on these values lives outside this class.
 */
package obvatia.dto.ra;

import java.io.Serializable;

public class InvoiceLineDTO implements Serializable {

    /**
     * Fixed at 1, so the JVM does not compute a version from the class shape; a stream written
     * before a compatible field change still deserializes, with new fields left at their defaults.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Adjustment amount as a double; it is not linked to adjQty or adjDelQty, which are set
     * separately.
     */
    private double adjAmt;
    private int adjDelQty;
    private int adjQty;
    /**
     * Adjustment reason kept only as a long ID; the accessors getAdjReason_id and setAdjReason_id
     * give a bean property named adjReason_id.
     */
    private long adjReason_id;
    /**
     * billingMethod, srcMethod, lineType and taxType are bare int codes with no values defined
     * here; an unset one reads 0, which cannot be told apart from an explicit 0.
     */
    private int billingMethod;
    /**
     * delQty, invQty, prebilledQty and adjDelQty are ints, while pickUpQty and qtyToPick are longs
     * and minQty is a double; moving a long into an int field needs a cast, and the cast wraps
     * past Integer.MAX_VALUE, e.g. 2147483648L becomes -2147483648.
     */
    private int delQty;
    private String description;
    private long extWearerInventoryID;
    private String finMethodCode;
    private String frequencyCode;
    private int invQty;
    /**
     * The getter is getIsFixedAmountSpecialCharge, so JavaBeans tools see a property named
     * isFixedAmountSpecialCharge, not fixedAmountSpecialCharge.
     */
    private boolean isFixedAmountSpecialCharge;
    private String lineTypeDesc;
    /**
     * A single String, held apart from the five special charge code fields and the array below.
     */
    private String lossSpecialCharge;
    /**
     * maxAmount and minAmount are stored independently; nothing here keeps minAmount at or below
     * maxAmount.
     */
    private double maxAmount;
    private double minAmount;
    /**
     * minFreq is an int while minPerc and minQty are doubles; these minimum settings accept any
     * value, including negatives and, for the doubles, NaN.
     */
    private int minFreq;
    private double minPerc;
    private double minQty;
    private long original_id;
    /**
     * overAmt, percentage, price and srcPercentage are plain doubles; whether a percentage is a
     * fraction such as 0.15 or a whole number such as 15 is not fixed here, so the code that
     * writes and the code that reads must agree.
     */
    private double overAmt;
    private double percentage;
    private long pickUpQty;
    private int prebilledQty;
    private double price;
    private long qtyToPick;
    private int ser;
    private String sizeCode;
    /**
     * Five single special charge code Strings, each with its own accessor pair; they are stored
     * apart from specialChargeCodes, so setting one never updates the array and setting the array
     * never updates them.
     */
    private String specialChargeCode1;
    private String specialChargeCode2;
    private String specialChargeCode3;
    private String specialChargeCode4;
    private String specialChargeCode5;
    /**
     * The array is stored and returned by reference, not copied, so changing an element after
     * setSpecialChargeCodes or getSpecialChargeCodes changes this line's codes too; an unset array
     * is null, not empty.
     */
    private String[] specialChargeCodes;
    private int srcMethod;
    private double srcPercentage;
    private long transactionDate;
    /**
     * wearerLocker, wearerName and wearerNumber describe the wearer on the line as plain values;
     * wearerNumber is a long, not a reference to a wearer object.
     */
    private String wearerLocker;
    private String wearerName;
    private int lineType;
    private String code;
    /**
     * Set by the caller; nothing here keeps line numbers unique or in order within InvoiceDTO's
     * line list.
     */
    private int lineNumber;
    private long wearerNumber;
    private int taxType;
    /**
     * Pairs with prebilledQty on this line, while InvoiceDTO has its own prebilledAmount; the two
     * are never summed or checked against each other in this code.
     */
    private double prebilledAmt;
    /**
     * extend and subjectToMin are booleans exposed through get- accessors, giving bean properties
     * extend and subjectToMin; both read false when unset.
     */
    private boolean extend;
    private boolean subjectToMin;
    /**
     * An int count that accepts any value, including negatives; unset it reads 0.
     */
    private int lossWeeksToGo;

    public double getAdjAmt() {
        return adjAmt;
    }

    public void setAdjAmt(double adjAmt) {
        this.adjAmt = adjAmt;
    }

    public int getAdjDelQty() {
        return adjDelQty;
    }

    public void setAdjDelQty(int adjDelQty) {
        this.adjDelQty = adjDelQty;
    }

    public int getAdjQty() {
        return adjQty;
    }

    public void setAdjQty(int adjQty) {
        this.adjQty = adjQty;
    }

    public long getAdjReason_id() {
        return adjReason_id;
    }

    public void setAdjReason_id(long adjReason_id) {
        this.adjReason_id = adjReason_id;
    }

    public int getBillingMethod() {
        return billingMethod;
    }

    public void setBillingMethod(int billingMethod) {
        this.billingMethod = billingMethod;
    }

    public int getDelQty() {
        return delQty;
    }

    public void setDelQty(int delQty) {
        this.delQty = delQty;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getExtWearerInventoryID() {
        return extWearerInventoryID;
    }

    public void setExtWearerInventoryID(long extWearerInventoryID) {
        this.extWearerInventoryID = extWearerInventoryID;
    }

    public String getFinMethodCode() {
        return finMethodCode;
    }

    public void setFinMethodCode(String finMethodCode) {
        this.finMethodCode = finMethodCode;
    }

    public String getFrequencyCode() {
        return frequencyCode;
    }

    public void setFrequencyCode(String frequencyCode) {
        this.frequencyCode = frequencyCode;
    }

    public int getInvQty() {
        return invQty;
    }

    public void setInvQty(int invQty) {
        this.invQty = invQty;
    }

    public boolean getIsFixedAmountSpecialCharge() {
        return isFixedAmountSpecialCharge;
    }

    public void setIsFixedAmountSpecialCharge(boolean isFixedAmountSpecialCharge) {
        this.isFixedAmountSpecialCharge = isFixedAmountSpecialCharge;
    }

    public String getLineTypeDesc() {
        return lineTypeDesc;
    }

    public void setLineTypeDesc(String lineTypeDesc) {
        this.lineTypeDesc = lineTypeDesc;
    }

    public String getLossSpecialCharge() {
        return lossSpecialCharge;
    }

    public void setLossSpecialCharge(String lossSpecialCharge) {
        this.lossSpecialCharge = lossSpecialCharge;
    }

    public double getMaxAmount() {
        return maxAmount;
    }

    public void setMaxAmount(double maxAmount) {
        this.maxAmount = maxAmount;
    }

    public double getMinAmount() {
        return minAmount;
    }

    public void setMinAmount(double minAmount) {
        this.minAmount = minAmount;
    }

    public int getMinFreq() {
        return minFreq;
    }

    public void setMinFreq(int minFreq) {
        this.minFreq = minFreq;
    }

    public double getMinPerc() {
        return minPerc;
    }

    public void setMinPerc(double minPerc) {
        this.minPerc = minPerc;
    }

    public double getMinQty() {
        return minQty;
    }

    public void setMinQty(double minQty) {
        this.minQty = minQty;
    }

    public long getOriginal_id() {
        return original_id;
    }

    public void setOriginal_id(long original_id) {
        this.original_id = original_id;
    }

    public double getOverAmt() {
        return overAmt;
    }

    public void setOverAmt(double overAmt) {
        this.overAmt = overAmt;
    }

    public double getPercentage() {
        return percentage;
    }

    public void setPercentage(double percentage) {
        this.percentage = percentage;
    }

    public long getPickUpQty() {
        return pickUpQty;
    }

    public void setPickUpQty(long pickUpQty) {
        this.pickUpQty = pickUpQty;
    }

    public int getPrebilledQty() {
        return prebilledQty;
    }

    public void setPrebilledQty(int prebilledQty) {
        this.prebilledQty = prebilledQty;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public long getQtyToPick() {
        return qtyToPick;
    }

    public void setQtyToPick(long qtyToPick) {
        this.qtyToPick = qtyToPick;
    }

    public int getSer() {
        return ser;
    }

    public void setSer(int ser) {
        this.ser = ser;
    }

    public String getSizeCode() {
        return sizeCode;
    }

    public void setSizeCode(String sizeCode) {
        this.sizeCode = sizeCode;
    }

    public String getSpecialChargeCode1() {
        return specialChargeCode1;
    }

    public void setSpecialChargeCode1(String specialChargeCode1) {
        this.specialChargeCode1 = specialChargeCode1;
    }

    public String getSpecialChargeCode2() {
        return specialChargeCode2;
    }

    public void setSpecialChargeCode2(String specialChargeCode2) {
        this.specialChargeCode2 = specialChargeCode2;
    }

    public String getSpecialChargeCode3() {
        return specialChargeCode3;
    }

    public void setSpecialChargeCode3(String specialChargeCode3) {
        this.specialChargeCode3 = specialChargeCode3;
    }

    public String getSpecialChargeCode4() {
        return specialChargeCode4;
    }

    public void setSpecialChargeCode4(String specialChargeCode4) {
        this.specialChargeCode4 = specialChargeCode4;
    }

    public String getSpecialChargeCode5() {
        return specialChargeCode5;
    }

    public void setSpecialChargeCode5(String specialChargeCode5) {
        this.specialChargeCode5 = specialChargeCode5;
    }

    public String[] getSpecialChargeCodes() {
        return specialChargeCodes;
    }

    public void setSpecialChargeCodes(String[] specialChargeCodes) {
        this.specialChargeCodes = specialChargeCodes;
    }

    public int getSrcMethod() {
        return srcMethod;
    }

    public void setSrcMethod(int srcMethod) {
        this.srcMethod = srcMethod;
    }

    public double getSrcPercentage() {
        return srcPercentage;
    }

    public void setSrcPercentage(double srcPercentage) {
        this.srcPercentage = srcPercentage;
    }

    public long getTransactionDate() {
        return transactionDate;
    }

    public void setTransactionDate(long transactionDate) {
        this.transactionDate = transactionDate;
    }

    public String getWearerLocker() {
        return wearerLocker;
    }

    public void setWearerLocker(String wearerLocker) {
        this.wearerLocker = wearerLocker;
    }

    public String getWearerName() {
        return wearerName;
    }

    public void setWearerName(String wearerName) {
        this.wearerName = wearerName;
    }

    public int getLineType() {
        return lineType;
    }

    public void setLineType(int lineType) {
        this.lineType = lineType;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    public long getWearerNumber() {
        return wearerNumber;
    }

    public void setWearerNumber(long wearerNumber) {
        this.wearerNumber = wearerNumber;
    }

    public int getTaxType() {
        return taxType;
    }

    public void setTaxType(int taxType) {
        this.taxType = taxType;
    }

    public double getPrebilledAmt() {
        return prebilledAmt;
    }

    public void setPrebilledAmt(double prebilledAmt) {
        this.prebilledAmt = prebilledAmt;
    }

    public boolean getExtend() {
        return extend;
    }

    public void setExtend(boolean extend) {
        this.extend = extend;
    }

    public boolean getSubjectToMin() {
        return subjectToMin;
    }

    public void setSubjectToMin(boolean subjectToMin) {
        this.subjectToMin = subjectToMin;
    }

    public int getLossWeeksToGo() {
        return lossWeeksToGo;
    }

    public void setLossWeeksToGo(int lossWeeksToGo) {
        this.lossWeeksToGo = lossWeeksToGo;
    }

}
