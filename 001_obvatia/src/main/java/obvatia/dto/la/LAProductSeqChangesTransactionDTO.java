/*
 * Pairs a consumption point ID with a product-list-per-distribution-point ID in a serializable
 * bean. Both longs default to zero, are stored exactly as their setters receive them, and nothing
 * checks that the two refer to related records.
 */
package obvatia.dto.la;

import java.io.Serializable;

public class LAProductSeqChangesTransactionDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private long consumptionPointID;
    private long productListPerDistributionPointID;

    public long getConsumptionPointID() {
        return consumptionPointID;
    }

    public void setConsumptionPointID(long consumptionPointID) {
        this.consumptionPointID = consumptionPointID;
    }

    public long getProductListPerDistributionPointID() {
        return productListPerDistributionPointID;
    }

    public void setProductListPerDistributionPointID(long productListPerDistributionPointID) {
        this.productListPerDistributionPointID = productListPerDistributionPointID;
    }

}
