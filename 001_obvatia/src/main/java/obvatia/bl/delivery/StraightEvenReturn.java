/*
 * Records one expected garment return for a product and size at a distribution point, under a
 * delivery scheme. It links the packing note line the goods came from, the stop and pick-up date,
 * and the business unit that processes the return. It compares an expected quantity with the
 * returned quantity and carries a status. Two flags mark whether the return belongs to an end of
 * contract and whether it is in the yearly stop. The object only stores these values; any matching
 * of quantities or status changes happens elsewhere.
 */
package obvatia.bl.delivery;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * StraightEvenReturn entity.
 */
public class StraightEvenReturn extends PersistentObject {
    private static final long serialVersionUID = 1L;

    private DeliveryScheme deliveryScheme;
    private DistributionPoint distributionPoint;
    /**
     * The boolean flags default to false; their getters are named getEndContract and
     * getInYearlyStop rather than isX, so code that looks them up by name must use the get form.
     */
    private boolean endContract;
    private FinishingMethod finishingMethod;
    private boolean inYearlyStop;
    /**
     * Ties the return to the delivery it answers; may be null if no packing note line was set.
     */
    private PackingNoteLine packingNoteLine;
    private Date pickUpDate;
    private BusinessUnit processBusinessUnit;
    private Product product;
    /**
     * Expected and returned quantities are independent ints defaulting to 0. Nothing here limits
     * returned to expected, so a return of 12 against an expected 10 is stored as given.
     */
    private int qtyExpected;
    private int qtyReturned;
    private SizeDefinition sizeDefinition;
    /**
     * Set directly by callers; this class enforces no order of status transitions.
     */
    private Status status;
    private Stop stop;

    public StraightEvenReturn() {
        super();
    }

    public StraightEvenReturn(long id) {
        super(id);
    }

    public DeliveryScheme getDeliveryScheme() {
        return deliveryScheme;
    }

    public void setDeliveryScheme(DeliveryScheme deliveryScheme) {
        this.deliveryScheme = deliveryScheme;
    }

    public DistributionPoint getDistributionPoint() {
        return distributionPoint;
    }

    public void setDistributionPoint(DistributionPoint distributionPoint) {
        this.distributionPoint = distributionPoint;
    }

    public boolean getEndContract() {
        return endContract;
    }

    public void setEndContract(boolean endContract) {
        this.endContract = endContract;
    }

    public FinishingMethod getFinishingMethod() {
        return finishingMethod;
    }

    public void setFinishingMethod(FinishingMethod finishingMethod) {
        this.finishingMethod = finishingMethod;
    }

    public boolean getInYearlyStop() {
        return inYearlyStop;
    }

    public void setInYearlyStop(boolean inYearlyStop) {
        this.inYearlyStop = inYearlyStop;
    }

    public PackingNoteLine getPackingNoteLine() {
        return packingNoteLine;
    }

    public void setPackingNoteLine(PackingNoteLine packingNoteLine) {
        this.packingNoteLine = packingNoteLine;
    }

    public Date getPickUpDate() {
        return pickUpDate;
    }

    public void setPickUpDate(Date pickUpDate) {
        this.pickUpDate = pickUpDate;
    }

    public BusinessUnit getProcessBusinessUnit() {
        return processBusinessUnit;
    }

    public void setProcessBusinessUnit(BusinessUnit processBusinessUnit) {
        this.processBusinessUnit = processBusinessUnit;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public int getQtyExpected() {
        return qtyExpected;
    }

    public void setQtyExpected(int qtyExpected) {
        this.qtyExpected = qtyExpected;
    }

    public int getQtyReturned() {
        return qtyReturned;
    }

    public void setQtyReturned(int qtyReturned) {
        this.qtyReturned = qtyReturned;
    }

    public SizeDefinition getSizeDefinition() {
        return sizeDefinition;
    }

    public void setSizeDefinition(SizeDefinition sizeDefinition) {
        this.sizeDefinition = sizeDefinition;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Stop getStop() {
        return stop;
    }

    public void setStop(Stop stop) {
        this.stop = stop;
    }
}
