package obvatia.bl.billing;

import java.io.Serializable;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.product.SizeDefinition;

/**
 * ObjectKeyValueForSDL.
 */
public class ObjectKeyValueForSDL implements Serializable {
    private static final long serialVersionUID = 1L;

    private DistributionPoint distributionPoint;
    private SizeDefinition sizeDefinition;

    public ObjectKeyValueForSDL() {
    }

    public DistributionPoint getDistributionPoint() {
        return distributionPoint;
    }

    public void setDistributionPoint(DistributionPoint distributionPoint) {
        this.distributionPoint = distributionPoint;
    }

    public SizeDefinition getSizeDefinition() {
        return sizeDefinition;
    }

    public void setSizeDefinition(SizeDefinition sizeDefinition) {
        this.sizeDefinition = sizeDefinition;
    }
}
