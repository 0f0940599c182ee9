/*
 * Groups a customer, a delivery point, a department and a distribution point as full business
 * objects in one serializable holder with paired accessors.
 */
package obvatia.dto.ors;

import java.io.Serializable;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;

public class DTOCleanCountsForPackingNote implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * All four references start null and are set independently, so nothing checks that the
     * department or the points belong to the given customer. Serializing this holder also
     * serializes each referenced object.
     */
    private Customer customer;
    private DeliveryPoint deliveryPoint;
    private Department department;
    private DistributionPoint distributionPoint;

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public DeliveryPoint getDeliveryPoint() {
        return deliveryPoint;
    }

    public void setDeliveryPoint(DeliveryPoint deliveryPoint) {
        this.deliveryPoint = deliveryPoint;
    }

    public Department getDepartment() {
        return department;
    }

    public void setDepartment(Department department) {
        this.department = department;
    }

    public DistributionPoint getDistributionPoint() {
        return distributionPoint;
    }

    public void setDistributionPoint(DistributionPoint distributionPoint) {
        this.distributionPoint = distributionPoint;
    }

}
