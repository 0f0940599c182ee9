package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DeliveryScheme;

/**
 * PnLinePerDelSchemeNonSee entity.
 */
public class PnLinePerDelSchemeNonSee extends PersistentObject {
    private static final long serialVersionUID = 1L;

    private int deliveredQty;
    private DeliveryScheme deliveryScheme;
    private PackingNoteLine packingNoteLine;
    private int toBeDeliveredQty;

    public PnLinePerDelSchemeNonSee() {
        super();
    }

    public PnLinePerDelSchemeNonSee(long id) {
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

    public int getToBeDeliveredQty() {
        return toBeDeliveredQty;
    }

    public void setToBeDeliveredQty(int toBeDeliveredQty) {
        this.toBeDeliveredQty = toBeDeliveredQty;
    }
}
