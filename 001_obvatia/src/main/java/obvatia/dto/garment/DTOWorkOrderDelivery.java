/*
 * Bundles one Date with seven int values about delivery, service, pre-wash and logistics, all
 * filled at once by the constructor and each replaceable afterwards through its setter. Nothing is
 * computed or checked here, so any derivation from these values happens in the caller.
 */
package obvatia.dto.garment;

import java.io.Serializable;
import java.util.Date;

public class DTOWorkOrderDelivery implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * May be null; the constructor and setter keep the Date reference they get, so a caller that
     * later changes that Date also changes the one held here.
     */
    private Date defaultDeliveryDate;
    private int deliveryTerm;
    private int poDeliveryTerm;
    private int serviceDays;
    private int preWashForGarments;
    private int numberOfPreWashDays;
    private int dayNo;
    private int logisticalDays;

    /**
     * Argument order differs from field order: deliveryTerm comes first and defaultDeliveryDate
     * second. The six trailing ints can be swapped by mistake without a compile error, because any
     * int fits any of those slots.
     */
    public DTOWorkOrderDelivery(int deliveryTerm, Date defaultDeliveryDate, int poDeliveryTerm, int serviceDays, int preWashForGarments, int numberOfPreWashDays, int dayNo, int logisticalDays) {
        this.deliveryTerm = deliveryTerm;
        this.defaultDeliveryDate = defaultDeliveryDate;
        this.poDeliveryTerm = poDeliveryTerm;
        this.serviceDays = serviceDays;
        // Stored as an int with no range check, next to a separate count of pre-wash days; nothing
        // here ties the two values together.
        this.preWashForGarments = preWashForGarments;
        this.numberOfPreWashDays = numberOfPreWashDays;
        this.dayNo = dayNo;
        this.logisticalDays = logisticalDays;
    }

    public Date getDefaultDeliveryDate() {
        return defaultDeliveryDate;
    }

    public void setDefaultDeliveryDate(Date defaultDeliveryDate) {
        this.defaultDeliveryDate = defaultDeliveryDate;
    }

    public int getDeliveryTerm() {
        return deliveryTerm;
    }

    public void setDeliveryTerm(int deliveryTerm) {
        this.deliveryTerm = deliveryTerm;
    }

    public int getPoDeliveryTerm() {
        return poDeliveryTerm;
    }

    public void setPoDeliveryTerm(int poDeliveryTerm) {
        this.poDeliveryTerm = poDeliveryTerm;
    }

    public int getServiceDays() {
        return serviceDays;
    }

    public void setServiceDays(int serviceDays) {
        this.serviceDays = serviceDays;
    }

    public int getPreWashForGarments() {
        return preWashForGarments;
    }

    public void setPreWashForGarments(int preWashForGarments) {
        this.preWashForGarments = preWashForGarments;
    }

    public int getNumberOfPreWashDays() {
        return numberOfPreWashDays;
    }

    public void setNumberOfPreWashDays(int numberOfPreWashDays) {
        this.numberOfPreWashDays = numberOfPreWashDays;
    }

    public int getDayNo() {
        return dayNo;
    }

    public void setDayNo(int dayNo) {
        this.dayNo = dayNo;
    }

    public int getLogisticalDays() {
        return logisticalDays;
    }

    public void setLogisticalDays(int logisticalDays) {
        this.logisticalDays = logisticalDays;
    }

}
