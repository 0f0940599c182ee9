/*
 * Carries three values with no id and no link back to a customer or product line, so the caller
 * must track which line an instance belongs to.
 */
package obvatia.bl.billing;

import java.io.Serializable;

/**
 * Soil quantities of one product line of a customer that the rent invoice shows beside the
 * billed quantity: the current quantity, the first pick-up quantity and the average soil.
 */
public class SoilReasonability implements Serializable {
    private static final long serialVersionUID = 1L;

    private long currentQty;
    private long pickupQty1;
    /**
     * Held as a double while the two quantities are long, so the average keeps a fraction such as
     * 7.5, which the quantity fields cannot.
     */
    private double soilAverage;

    public long getCurrentQty() {
        return currentQty;
    }

    public void setCurrentQty(long currentQty) {
        this.currentQty = currentQty;
    }

    public long getPickupQty1() {
        return pickupQty1;
    }

    public void setPickupQty1(long pickupQty1) {
        this.pickupQty1 = pickupQty1;
    }

    public double getSoilAverage() {
        return soilAverage;
    }

    public void setSoilAverage(double soilAverage) {
        this.soilAverage = soilAverage;
    }
}
