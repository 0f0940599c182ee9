/*
 * Bundles the inputs for a cleanroom batch packing note. These are the batch customer, a delivery
 * date, one distribution point link, the route for that date, and lists of distribution point,
 * department, customer and delivery point links. Because the class is Serializable, serializing it
 * also serializes every referenced object and list element, and any of them that is not
 * Serializable makes writeObject throw NotSerializableException. Setters store the caller's
 * objects and lists by reference without copying.
 */
package obvatia.dto.ors;

import java.io.Serializable;
import java.sql.Date;
import java.util.List;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPointLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.Route;
import obvatia.bl.ors.CleanroomBatchCustomer;

public class DTOPackingNoteForCleanroomBatch implements Serializable {

    private static final long serialVersionUID = 1L;

    private CleanroomBatchCustomer cleanroomBatchCustomer;
    /**
     * Date here is the imported java.sql.Date, not java.util.Date, so setDeliveryDate rejects a
     * plain java.util.Date at compile time.
     */
    private Date deliveryDate;
    private DistributionPointLink distributionPointLink;
    /**
     * The route is set separately, and nothing checks that it belongs to deliveryDate.
     */
    private Route routeForDeliveryDate;
    /**
     * Each list is kept as the caller's instance, so adding to or clearing that list afterwards
     * changes what this DTO holds, and passing null leaves the field null.
     */
    private List<DistributionPointLink> distributionPointsForCleanroomBatch;
    private List<DepartmentLink> departmentsForCleanroomBatch;
    private List<CustomerLink> customersForCleanroomBatch;
    private List<DeliveryPointLink> deliveryPointForCleanroomBatch;

    public CleanroomBatchCustomer getCleanroomBatchCustomer() {
        return cleanroomBatchCustomer;
    }

    public void setCleanroomBatchCustomer(CleanroomBatchCustomer cleanroomBatchCustomer) {
        this.cleanroomBatchCustomer = cleanroomBatchCustomer;
    }

    public Date getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(Date deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    public DistributionPointLink getDistributionPointLink() {
        return distributionPointLink;
    }

    public void setDistributionPointLink(DistributionPointLink distributionPointLink) {
        this.distributionPointLink = distributionPointLink;
    }

    public Route getRouteForDeliveryDate() {
        return routeForDeliveryDate;
    }

    public void setRouteForDeliveryDate(Route routeForDeliveryDate) {
        this.routeForDeliveryDate = routeForDeliveryDate;
    }

    public void setDistributionPointsForCleanroomBatch(List<DistributionPointLink> distributionPointsForCleanroomBatch) {
        this.distributionPointsForCleanroomBatch = distributionPointsForCleanroomBatch;
    }

    public void setDepartmentsForCleanroomBatch(List<DepartmentLink> departmentsForCleanroomBatch) {
        this.departmentsForCleanroomBatch = departmentsForCleanroomBatch;
    }

    public void setCustomersForCleanroomBatch(List<CustomerLink> customersForCleanroomBatch) {
        this.customersForCleanroomBatch = customersForCleanroomBatch;
    }

    public void setDeliveryPointForCleanroomBatch(List<DeliveryPointLink> deliveryPointForCleanroomBatch) {
        this.deliveryPointForCleanroomBatch = deliveryPointForCleanroomBatch;
    }

}
