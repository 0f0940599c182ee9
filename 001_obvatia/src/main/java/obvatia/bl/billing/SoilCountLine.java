/*
 * Extends SoilLine with customer, loss, rejected and shortage counts, processed quantities, two
 * delivery scheme references and a back reference to its SoilCount. checkUpdate is the only logic,
 * and it reads just the inherited id and database flag.
 */
package obvatia.bl.billing;

import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.ProductListPerCustomer;

/**
 * SoilCountLine entity.
 */
public class SoilCountLine extends SoilLine {
    private static final long serialVersionUID = 1L;

    private int countCustomer;
    private int countLoss;
    /**
     * countRejected and countShortage are long while the other counts here are int, so any sum
     * that mixes them with the int counts is computed in long.
     */
    private long countRejected;
    private long countShortage;
    /**
     * deliveryScheme and deliverySchemeToDisplay are independent references. Setting one leaves
     * the other unchanged, and either may be null.
     */
    private DeliveryScheme deliveryScheme;
    private DeliveryScheme deliverySchemeToDisplay;
    private ProductListPerCustomer plpc;
    private int processedCleanReturn;
    private int processedHeavySoil;
    private int processedSoilCount;
    /**
     * Setting this back reference does not add the line to the SoilCount's list of lines, so the
     * caller must keep the two in step.
     */
    private SoilCount soilCount;

    public SoilCountLine() {
        super();
    }

    public SoilCountLine(long id) {
        super(id);
    }

    public int getCountCustomer() {
        return countCustomer;
    }

    public void setCountCustomer(int countCustomer) {
        this.countCustomer = countCustomer;
    }

    public int getCountLoss() {
        return countLoss;
    }

    public void setCountLoss(int countLoss) {
        this.countLoss = countLoss;
    }

    public long getCountRejected() {
        return countRejected;
    }

    public void setCountRejected(long countRejected) {
        this.countRejected = countRejected;
    }

    public long getCountShortage() {
        return countShortage;
    }

    public void setCountShortage(long countShortage) {
        this.countShortage = countShortage;
    }

    public DeliveryScheme getDeliveryScheme() {
        return deliveryScheme;
    }

    public void setDeliveryScheme(DeliveryScheme deliveryScheme) {
        this.deliveryScheme = deliveryScheme;
    }

    public DeliveryScheme getDeliverySchemeToDisplay() {
        return deliverySchemeToDisplay;
    }

    public void setDeliverySchemeToDisplay(DeliveryScheme deliverySchemeToDisplay) {
        this.deliverySchemeToDisplay = deliverySchemeToDisplay;
    }

    public ProductListPerCustomer getPlpc() {
        return plpc;
    }

    public void setPlpc(ProductListPerCustomer plpc) {
        this.plpc = plpc;
    }

    public int getProcessedCleanReturn() {
        return processedCleanReturn;
    }

    public void setProcessedCleanReturn(int processedCleanReturn) {
        this.processedCleanReturn = processedCleanReturn;
    }

    public int getProcessedHeavySoil() {
        return processedHeavySoil;
    }

    public void setProcessedHeavySoil(int processedHeavySoil) {
        this.processedHeavySoil = processedHeavySoil;
    }

    public int getProcessedSoilCount() {
        return processedSoilCount;
    }

    public void setProcessedSoilCount(int processedSoilCount) {
        this.processedSoilCount = processedSoilCount;
    }

    public SoilCount getSoilCount() {
        return soilCount;
    }

    public void setSoilCount(SoilCount soilCount) {
        this.soilCount = soilCount;
    }

    /**
     * Only lines already stored can have been changed by someone else.
     */
    public boolean checkUpdate() {
        // True only when the inherited id is positive and the flag is not 'D'. Example: id 0 gives
        // false whatever the flag; id 42 with flag 'D' gives false; id 42 with any other flag
        // gives true.
        return getID() > 0 && getDbFlag() != 'D';
    }
}
