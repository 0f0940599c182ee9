/*
 * Records, for one packing note line under one delivery scheme, a start date plus how much has
 * been delivered and how much is still to deliver. The accessors store values exactly as given,
 * and no method here relates the two quantities to each other.
 */
package obvatia.bl.delivery;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DeliveryScheme;

/**
 * PackingNoteLinePerDelScheme entity.
 */
public class PackingNoteLinePerDelScheme extends PersistentObject {
    private static final long serialVersionUID = 1L;

    /**
     * A whole count that reads as 0 until set.
     */
    private int deliveredQty;
    private DeliveryScheme deliveryScheme;
    private PackingNoteLine packingNoteLine;
    /**
     * A java.sql.Date that stays null until setStartDate is called.
     */
    private Date startDate;
    /**
     * Held as a double while deliveredQty is an int, so a value such as 2.5 can be stored here but
     * not there.
     */
    private double toBeDeliveredQty;

    public PackingNoteLinePerDelScheme() {
        super();
    }

    public PackingNoteLinePerDelScheme(long id) {
        super(id);
    }

    public int getDeliveredQty() {
        return deliveredQty;
    }

    public void setDeliveredQty(int deliveredQty) {
        this.deliveredQty = deliveredQty;
    }

    public DeliveryScheme getDeliveryScheme() {
        return deliveryScheme;
    }

    public void setDeliveryScheme(DeliveryScheme deliveryScheme) {
        this.deliveryScheme = deliveryScheme;
    }

    public PackingNoteLine getPackingNoteLine() {
        return packingNoteLine;
    }

    public void setPackingNoteLine(PackingNoteLine packingNoteLine) {
        this.packingNoteLine = packingNoteLine;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public double getToBeDeliveredQty() {
        return toBeDeliveredQty;
    }

    public void setToBeDeliveredQty(double toBeDeliveredQty) {
        this.toBeDeliveredQty = toBeDeliveredQty;
    }
}
