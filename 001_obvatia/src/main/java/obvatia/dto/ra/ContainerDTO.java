/*
 * Serializable holder for one container: its own ID, a primary and a secondary identifier string,
 * the IDs of its container type and its distribution point, and a tare weight. It holds those
 * related records only as long IDs, never as object references, and its accessors store and return
 * values as given.
 */
package obvatia.dto.ra;

import java.io.Serializable;

public class ContainerDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private long container_ID;
    private String primaryID;
    private String secondaryID;
    /**
     * containerType_ID and distributionPoint_ID are primitive longs, so an unset link reads 0.
     */
    private long containerType_ID;
    private long distributionPoint_ID;
    /**
     * A double with no unit stated here; the setter does no checks, so negative values and NaN are
     * stored as given.
     */
    private double tareWeight;

    public long getContainer_ID() {
        return container_ID;
    }

    public void setContainer_ID(long container_ID) {
        this.container_ID = container_ID;
    }

    public String getPrimaryID() {
        return primaryID;
    }

    public void setPrimaryID(String primaryID) {
        this.primaryID = primaryID;
    }

    public String getSecondaryID() {
        return secondaryID;
    }

    public void setSecondaryID(String secondaryID) {
        this.secondaryID = secondaryID;
    }

    public long getContainerType_ID() {
        return containerType_ID;
    }

    public void setContainerType_ID(long containerType_ID) {
        this.containerType_ID = containerType_ID;
    }

    public long getDistributionPoint_ID() {
        return distributionPoint_ID;
    }

    public void setDistributionPoint_ID(long distributionPoint_ID) {
        this.distributionPoint_ID = distributionPoint_ID;
    }

    public double getTareWeight() {
        return tareWeight;
    }

    public void setTareWeight(double tareWeight) {
        this.tareWeight = tareWeight;
    }
}
