package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DeliveryScheme;

/**
 * PackingNoteLinePerDelScheme entity.
 */
public class PackingNoteLinePerDelScheme extends PersistentObject {
    private static final long serialVersionUID = 1L;

    private int deliveredQty;
    private DeliveryScheme deliveryScheme;
    private PackingNoteLine packingNoteLine;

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
}
