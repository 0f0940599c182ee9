/*
 * Links a distribution point and a container type to a quantity of containers; the accessors only
 * store and return these fields.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;

/**
 * ContainersPerStop entity.
 */
public class ContainersPerStop extends PersistentObject {
    private static final long serialVersionUID = 1L;

    /**
     * Both references start null on a new object.
     */
    private DistributionPoint distributionPoint;
    private ContainerType containerType;
    /**
     * A plain int starting at 0. The class does not reject negative values or check that the point
     * and the type are set.
     */
    private int quantity;

    public ContainersPerStop() {
        super();
    }

    public ContainersPerStop(long id) {
        super(id);
    }

    public DistributionPoint getDistributionPoint() {
        return distributionPoint;
    }

    public void setDistributionPoint(DistributionPoint distributionPoint) {
        this.distributionPoint = distributionPoint;
    }

    public ContainerType getContainerType() {
        return containerType;
    }

    public void setContainerType(ContainerType containerType) {
        this.containerType = containerType;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }
}
