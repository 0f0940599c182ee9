/*
 * Represents one entry of a product list: its own entry ID, a consumption point ID, the product
 * with its size definition and finishing method IDs, and a count sequence. It is a serializable
 * bean with paired accessors and no logic.
 */
package obvatia.dto.la;

import java.io.Serializable;

public class LAProductsPerDistributionPointDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private long productListPerDistributionPointID;
    private long consumptionPointID;
    private long productID;
    private long sizeDefinitionID;
    private long finishingMethodID;
    /**
     * countSequence is an int here, while LAReplenishmentScheduleDeptDTO keeps its countsequence
     * as a long. Moving a value from that field into this one needs a range check for anything
     * beyond int.
     */
    private int countSequence;

    public long getProductListPerDistributionPointID() {
        return productListPerDistributionPointID;
    }

    public void setProductListPerDistributionPointID(long productListPerDistributionPointID) {
        this.productListPerDistributionPointID = productListPerDistributionPointID;
    }

    public long getConsumptionPointID() {
        return consumptionPointID;
    }

    public void setConsumptionPointID(long consumptionPointID) {
        this.consumptionPointID = consumptionPointID;
    }

    public long getProductID() {
        return productID;
    }

    public void setProductID(long productID) {
        this.productID = productID;
    }

    public long getSizeDefinitionID() {
        return sizeDefinitionID;
    }

    public void setSizeDefinitionID(long sizeDefinitionID) {
        this.sizeDefinitionID = sizeDefinitionID;
    }

    public long getFinishingMethodID() {
        return finishingMethodID;
    }

    public void setFinishingMethodID(long finishingMethodID) {
        this.finishingMethodID = finishingMethodID;
    }

    public int getCountSequence() {
        return countSequence;
    }

    public void setCountSequence(int countSequence) {
        this.countSequence = countSequence;
    }

}
