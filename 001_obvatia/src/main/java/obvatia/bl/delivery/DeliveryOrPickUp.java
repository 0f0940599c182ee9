/*
 * Extends a straight-even-return record with the quantity delivered and with links to a route
 * control, a soil count line and related return records. It also derives two new objects from its
 * own state: the return still expected at the next pick-up, and a soil history row. Both factory
 * methods copy values through the getters at the moment they are called, so the delivered and
 * returned quantities and the references have to be set first.
 */
package obvatia.bl.delivery;

import java.util.ArrayList;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.SoilCountLine;
import obvatia.bl.billing.SoilHistory;
import obvatia.bl.plant.BusinessUnit;

/**
 * A line of the straight even return exchange of a stop: what a distribution point got of an
 * article (qtyDelivered) and what it has to give back (the straight even return it is, with the
 * records linked to it), with the soil count line counted for it. A line only delivered has the
 * key -1.
 */
public class DeliveryOrPickUp extends StraightEvenReturn {
    private static final long serialVersionUID = 1L;

    /**
     * Starts as an empty list, so the getter returns a list and not null unless the setter is
     * given null. The getter hands out this same list, so a caller that changes it changes this
     * object.
     */
    private ArrayList linkedStrEvenReturnRecords = new ArrayList();
    /**
     * Primitive long, so it reads 0 until set.
     */
    private long packingNotePerDelSchemeID;
    private int qtyDelivered;
    private RouteControl routeControl;
    private SoilCountLine soilCountLine;

    public DeliveryOrPickUp() {
        super();
    }

    public DeliveryOrPickUp(long id) {
        super(id);
    }

    public ArrayList getLinkedStrEvenReturnRecords() {
        return linkedStrEvenReturnRecords;
    }

    public void setLinkedStrEvenReturnRecords(ArrayList linkedStrEvenReturnRecords) {
        this.linkedStrEvenReturnRecords = linkedStrEvenReturnRecords;
    }

    public long getPackingNotePerDelSchemeID() {
        return packingNotePerDelSchemeID;
    }

    public void setPackingNotePerDelSchemeID(long packingNotePerDelSchemeID) {
        this.packingNotePerDelSchemeID = packingNotePerDelSchemeID;
    }

    public int getQtyDelivered() {
        return qtyDelivered;
    }

    public void setQtyDelivered(int qtyDelivered) {
        this.qtyDelivered = qtyDelivered;
    }

    public RouteControl getRouteControl() {
        return routeControl;
    }

    public void setRouteControl(RouteControl routeControl) {
        this.routeControl = routeControl;
    }

    public SoilCountLine getSoilCountLine() {
        return soilCountLine;
    }

    public void setSoilCountLine(SoilCountLine soilCountLine) {
        this.soilCountLine = soilCountLine;
    }

    /**
     * The straight-even return still expected for this delivery at its next pick-up: of the same
     * distribution point, article, delivery scheme and line.
     */
    public StraightEvenReturn createFutureStraightEvenReturn() {
        // Only the fields listed below are copied. The new record does not get the quantity
        // delivered, the route control, the soil count line or the linked records.
        StraightEvenReturn ser = new StraightEvenReturn();
        ser.setDistributionPoint(getDistributionPoint());
        ser.setProduct(getProduct());
        ser.setSizeDefinition(getSizeDefinition());
        ser.setFinishingMethod(getFinishingMethod());
        ser.setDeliveryScheme(getDeliveryScheme());
        ser.setProcessBusinessUnit(getProcessBusinessUnit());
        ser.setPackingNoteLine(getPackingNoteLine());
        ser.setStop(getStop());
        ser.setPickUpDate(getPickUpDate());
        // The expected quantity is delivered minus returned. For example, 10 delivered and 7
        // returned gives 3. Nothing clamps the value, so returning more than was delivered gives a
        // negative number.
        ser.setQtyExpected(getQtyDelivered() - getQtyReturned());
        return ser;
    }

    /**
     * The soil history row for what was picked up against this delivery.
     */
    public SoilHistory createSoilHistory(BusinessUnit processBusinessUnit) {
        SoilHistory sh = new SoilHistory();
        sh.setDistributionPoint(getDistributionPoint());
        // The receiving date is this record's pick-up date. The business unit comes from the
        // argument and not from getProcessBusinessUnit, so the caller decides which one is used.
        sh.setReceivingDate(getPickUpDate());
        sh.setQuantitySoil(getQtyReturned());
        sh.setProcessBusinessUnit(processBusinessUnit);
        return sh;
    }
}
