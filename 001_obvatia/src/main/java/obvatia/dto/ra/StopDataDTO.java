/*
 * Bundles per-stop flags and account figures: ranking, last payment details, amount to pay, stop
 * type, payment method, aging buckets, open credit and several yes or no switches, each held in
 * its own field behind plain accessors. Nothing here computes one figure from another, so the
 * aging buckets are not summed and payThisAmount is not derived from them.
 */
package obvatia.dto.ra;

import java.io.Serializable;

public class StopDataDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String customerRanking;
    /**
     * Primitive booleans such as this one read false until set.
     */
    private boolean emergency;
    private double lastPaymentAmount;
    private String lastPaymentNumber;
    private boolean lockerManagement;
    private double payThisAmount;
    /**
     * stopType and paymentMethod are plain int codes with no range check; both read 0 until set.
     */
    private int stopType;
    /**
     * Held as an int, unlike the double amounts around it, so it carries whole values only.
     */
    private int totalCashCollected;
    private int paymentMethod;
    private boolean signatureRequired;
    private boolean onSiteSoilScanAllowed;
    /**
     * Five aging buckets stored as separate doubles; each reads 0.0 until set, and none is
     * computed from openCredit or lastPaymentAmount.
     */
    private double agingCurent;
    private double aging30;
    private double aging60;
    private double aging90;
    private double aging120;
    private double openCredit;
    /**
     * Kept as a long rather than a date object; it reads 0 until set.
     */
    private long lastPaymentDate;
    private boolean satisfactionSurvey;

    public String getCustomerRanking() {
        return customerRanking;
    }

    public void setCustomerRanking(String customerRanking) {
        this.customerRanking = customerRanking;
    }

    public boolean getEmergency() {
        return emergency;
    }

    public void setEmergency(boolean emergency) {
        this.emergency = emergency;
    }

    public double getLastPaymentAmount() {
        return lastPaymentAmount;
    }

    public void setLastPaymentAmount(double lastPaymentAmount) {
        this.lastPaymentAmount = lastPaymentAmount;
    }

    public String getLastPaymentNumber() {
        return lastPaymentNumber;
    }

    public void setLastPaymentNumber(String lastPaymentNumber) {
        this.lastPaymentNumber = lastPaymentNumber;
    }

    public boolean getLockerManagement() {
        return lockerManagement;
    }

    public void setLockerManagement(boolean lockerManagement) {
        this.lockerManagement = lockerManagement;
    }

    public double getPayThisAmount() {
        return payThisAmount;
    }

    public void setPayThisAmount(double payThisAmount) {
        this.payThisAmount = payThisAmount;
    }

    public int getStopType() {
        return stopType;
    }

    public void setStopType(int stopType) {
        this.stopType = stopType;
    }

    public int getTotalCashCollected() {
        return totalCashCollected;
    }

    public void setTotalCashCollected(int totalCashCollected) {
        this.totalCashCollected = totalCashCollected;
    }

    public int getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(int paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public boolean getSignatureRequired() {
        return signatureRequired;
    }

    public void setSignatureRequired(boolean signatureRequired) {
        this.signatureRequired = signatureRequired;
    }

    public boolean getOnSiteSoilScanAllowed() {
        return onSiteSoilScanAllowed;
    }

    public void setOnSiteSoilScanAllowed(boolean onSiteSoilScanAllowed) {
        this.onSiteSoilScanAllowed = onSiteSoilScanAllowed;
    }

    public double getAgingCurent() {
        return agingCurent;
    }

    public void setAgingCurent(double agingCurent) {
        this.agingCurent = agingCurent;
    }

    public double getAging30() {
        return aging30;
    }

    public void setAging30(double aging30) {
        this.aging30 = aging30;
    }

    public double getAging60() {
        return aging60;
    }

    public void setAging60(double aging60) {
        this.aging60 = aging60;
    }

    public double getAging90() {
        return aging90;
    }

    public void setAging90(double aging90) {
        this.aging90 = aging90;
    }

    public double getAging120() {
        return aging120;
    }

    public void setAging120(double aging120) {
        this.aging120 = aging120;
    }

    public double getOpenCredit() {
        return openCredit;
    }

    public void setOpenCredit(double openCredit) {
        this.openCredit = openCredit;
    }

    public long getLastPaymentDate() {
        return lastPaymentDate;
    }

    public void setLastPaymentDate(long lastPaymentDate) {
        this.lastPaymentDate = lastPaymentDate;
    }

    public boolean getSatisfactionSurvey() {
        return satisfactionSurvey;
    }

    public void setSatisfactionSurvey(boolean satisfactionSurvey) {
        this.satisfactionSurvey = satisfactionSurvey;
    }

    /**
     * Declared as a Boolean object, unlike the other flags, so it has a third state. It stays null
     * until set, and unboxing that null into a boolean throws NullPointerException.
     */
    private Boolean deliveryNote;
    
    /**
     * The name is lowercase after get, so a call written as getDeliveryNote will not compile
     * against this class; callers must use this exact spelling.
     */
    public Boolean getdeliveryNote() {
        return deliveryNote;
    }
    
    public void setdeliveryNote(Boolean deliveryNote) {
        this.deliveryNote = deliveryNote;
    }
}
