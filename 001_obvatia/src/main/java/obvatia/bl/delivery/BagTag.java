/*
 * Describes one bag tag as mutable state: its primary ID, where and when it goes (distribution
 * point, route, stop, planned and actual delivery dates), what it belongs to (packing note, stay,
 * stop) and a few flags and ints. Every accessor only stores or returns its field, so nothing in
 * the class ties the fields together.
 */
package obvatia.bl.delivery;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.Stay;

/**
 * BagTag entity.
 */
public class BagTag extends PersistentObject {
    private static final long serialVersionUID = 1L;

    /**
     * The actual delivery date is held apart from plannedDeliveryDate. Both start null, and the
     * class never fills one from the other.
     */
    private Date deliveryDate;
    private DistributionPoint distributionPoint;
    private boolean extraBag;
    private PackingNote packingNote;
    private Date plannedDeliveryDate;
    /**
     * The primary ID is kept as a String and is null on a new object; the class does not check its
     * form or uniqueness.
     */
    private String primaryID;
    /**
     * Priority and status are bare ints that start at 0, and nothing here limits their range.
     */
    private int priority;
    private Route route;
    private int status;
    private Stay stay;
    private Stop stop;
    private boolean unexpected;

    public BagTag() {
        super();
    }

    public BagTag(long id) {
        super(id);
    }

    public Date getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(Date deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    public DistributionPoint getDistributionPoint() {
        return distributionPoint;
    }

    public void setDistributionPoint(DistributionPoint distributionPoint) {
        this.distributionPoint = distributionPoint;
    }

    public boolean isExtraBag() {
        return extraBag;
    }

    public void setExtraBag(boolean extraBag) {
        this.extraBag = extraBag;
    }

    public PackingNote getPackingNote() {
        return packingNote;
    }

    public void setPackingNote(PackingNote packingNote) {
        this.packingNote = packingNote;
    }

    public Date getPlannedDeliveryDate() {
        return plannedDeliveryDate;
    }

    public void setPlannedDeliveryDate(Date plannedDeliveryDate) {
        this.plannedDeliveryDate = plannedDeliveryDate;
    }

    public String getPrimaryID() {
        return primaryID;
    }

    public void setPrimaryID(String primaryID) {
        this.primaryID = primaryID;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public Route getRoute() {
        return route;
    }

    public void setRoute(Route route) {
        this.route = route;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Stay getStay() {
        return stay;
    }

    public void setStay(Stay stay) {
        this.stay = stay;
    }

    public Stop getStop() {
        return stop;
    }

    public void setStop(Stop stop) {
        this.stop = stop;
    }

    /**
     * Uses the get prefix, unlike isExtraBag, so callers and any name-based property mapping must
     * use getUnexpected for this flag, which starts false.
     */
    public boolean getUnexpected() {
        return unexpected;
    }

    public void setUnexpected(boolean unexpected) {
        this.unexpected = unexpected;
    }
}
