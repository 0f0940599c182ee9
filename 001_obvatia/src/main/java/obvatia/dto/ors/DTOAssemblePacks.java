/*
 * Describes one pack assembly row for a delivery: the delivery date and point, the distribution
 * point, the product with its size definition and finishing method, the quantities to deliver,
 * already assembled and still to do, and two status flags. It extends PersistentObject and can
 * only be built with an id, which is passed to that superclass.
 */
package obvatia.dto.ors;

import java.util.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dto.DTOCode;

public class DTOAssemblePacks extends PersistentObject {

    private static final long serialVersionUID = 1L;

    /**
     * deliveryDate is a java.util.Date, unlike the java.sql.Date used by the packing note DTOs.
     * The setter and getter pass the same mutable instance through.
     */
    private Date deliveryDate;
    /**
     * deliveryPoint is kept as a DTOCode, while distributionPoint is the full DistributionPoint
     * object.
     */
    private DTOCode deliveryPoint;
    private DistributionPoint distributionPoint;
    private FinishingMethod finishingMethod;
    private Product product;
    private SizeDefinition sizeDefinition;
    private boolean packingNoteStatusChanged;
    private boolean processedByAnotherWorkstation;
    private int toBeDeliveredQuantity;
    private int assembledQuantity;
    private int toDoQuantity;

    public DTOAssemblePacks(long id) {
        super(id);
    }

    public Date getDeliveryDate() {
        return deliveryDate;
    }

    public DTOCode getDeliveryPoint() {
        return deliveryPoint;
    }

    public DistributionPoint getDistributionPoint() {
        return distributionPoint;
    }

    public FinishingMethod getFinishingMethod() {
        return finishingMethod;
    }

    public Product getProduct() {
        return product;
    }

    public SizeDefinition getSizeDefinition() {
        return sizeDefinition;
    }

    public void setPackingNoteStatusChanged(boolean packingNoteStatusChanged) {
        this.packingNoteStatusChanged = packingNoteStatusChanged;
    }

    public void setProcessedByAnotherWorkstation(boolean processedByAnotherWorkstation) {
        this.processedByAnotherWorkstation = processedByAnotherWorkstation;
    }

    public void setToBeDeliveredQuantity(int toBeDeliveredQuantity) {
        this.toBeDeliveredQuantity = toBeDeliveredQuantity;
    }

    public void setAssembledQuantity(int assembledQuantity) {
        this.assembledQuantity = assembledQuantity;
    }

    public void setToDoQuantity(int toDoQuantity) {
        this.toDoQuantity = toDoQuantity;
    }

    public void setDeliveryDate(Date deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    public void setDeliveryPoint(DTOCode deliveryPoint) {
        this.deliveryPoint = deliveryPoint;
    }

    public void setDistributionPoint(DistributionPoint distributionPoint) {
        this.distributionPoint = distributionPoint;
    }

    public void setFinishingMethod(FinishingMethod finishingMethod) {
        this.finishingMethod = finishingMethod;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public void setSizeDefinition(SizeDefinition sizeDefinition) {
        this.sizeDefinition = sizeDefinition;
    }
}
