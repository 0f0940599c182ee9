/*
 * A map key made of a size definition and a distribution point, compared only by their IDs, so two
 * keys built from different object instances with the same IDs find the same entry.
 */
package obvatia.bl.billing;

import java.io.Serializable;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.product.SizeDefinition;

/**
 * The key under which the invoice generator keeps cost center lines per size definition and
 * distribution point (either may be left out): two keys are equal when they name the same ones.
 */
public class ObjectKeyValueForSDL implements Serializable {
    private static final long serialVersionUID = 1L;

    private final SizeDefinition sizeDefinition;
    private final DistributionPoint distributionPoint;

    public ObjectKeyValueForSDL(SizeDefinition sizeDefinition, DistributionPoint distributionPoint) {
        this.sizeDefinition = sizeDefinition;
        this.distributionPoint = distributionPoint;
    }

    public DistributionPoint getDistributionPoint() {
        return distributionPoint;
    }

    public SizeDefinition getSizeDefinition() {
        return sizeDefinition;
    }

    /**
     * A missing part counts as ID -1, so two keys that both lack it are equal.
     */
    private long sizeDefinitionID() {
        return (sizeDefinition == null) ? -1L : sizeDefinition.getID();
    }

    private long distributionPointID() {
        return (distributionPoint == null) ? -1L : distributionPoint.getID();
    }

    public boolean equals(Object o) {
        if (!(o instanceof ObjectKeyValueForSDL)) {
            return false;
        }
        ObjectKeyValueForSDL other = (ObjectKeyValueForSDL) o;
        return sizeDefinitionID() == other.sizeDefinitionID() && distributionPointID() == other.distributionPointID();
    }

    public int hashCode() {
        // Long.hashCode(-1) is 0, so a key with no size definition and distribution point 7 hashes
        // to 0*31+7 = 7, and one with IDs 5 and 7 hashes to 5*31+7 = 162.
        return Long.hashCode(sizeDefinitionID()) * 31 + Long.hashCode(distributionPointID());
    }
}
