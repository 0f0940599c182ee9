/*
 * Records how many containers of one container type were picked up at a given stop and
 * distribution point. The four values are set and read independently, with no checks linking them.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DistributionPoint;

/**
 * PickedUpContainers entity.
 */
public class PickedUpContainers extends PersistentObject {
    private static final long serialVersionUID = 1L;

    /**
     * Held as an object reference, like distributionPoint and stop, and null until set.
     */
    private ContainerType containerType;
    private DistributionPoint distributionPoint;
    /**
     * A plain int that reads as 0 until set; the setter enforces no lower bound.
     */
    private int pickedUpQuantity;
    private Stop stop;

    public PickedUpContainers() {
        super();
    }

    public PickedUpContainers(long id) {
        super(id);
    }

    public ContainerType getContainerType() {
        return containerType;
    }

    public void setContainerType(ContainerType containerType) {
        this.containerType = containerType;
    }

    public DistributionPoint getDistributionPoint() {
        return distributionPoint;
    }

    public void setDistributionPoint(DistributionPoint distributionPoint) {
        this.distributionPoint = distributionPoint;
    }

    public int getPickedUpQuantity() {
        return pickedUpQuantity;
    }

    public void setPickedUpQuantity(int pickedUpQuantity) {
        this.pickedUpQuantity = pickedUpQuantity;
    }

    public Stop getStop() {
        return stop;
    }

    public void setStop(Stop stop) {
        this.stop = stop;
    }
}
