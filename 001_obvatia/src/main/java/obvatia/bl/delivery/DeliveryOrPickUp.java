package obvatia.bl.delivery;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.SoilCountLine;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.billing.SoilHistory;

/**
 * DeliveryOrPickUp entity.
 */
public class DeliveryOrPickUp extends PersistentObject {
    private static final long serialVersionUID = 1L;

    private DeliveryScheme deliveryScheme;
    private DistributionPoint distributionPoint;
    private FinishingMethod finishingMethod;
    private ArrayList linkedStrEvenReturnRecords = new ArrayList();
    private PackingNoteLine packingNoteLine;
    private long packingNotePerDelSchemeID;
    private Date pickUpDate;
    private BusinessUnit processBusinessUnit;
    private Product product;
    private int qtyDelivered;
    private int qtyExpected;
    private int qtyReturned;
    private RouteControl routeControl;
    private SizeDefinition sizeDefinition;
    private SoilCountLine soilCountLine;
    private Stop stop;

    public DeliveryOrPickUp() {
        super();
    }

    public DeliveryOrPickUp(long id) {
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

    public FinishingMethod getFinishingMethod() {
        return finishingMethod;
    }

    public void setFinishingMethod(FinishingMethod finishingMethod) {
        this.finishingMethod = finishingMethod;
    }

    public ArrayList getLinkedStrEvenReturnRecords() {
        return linkedStrEvenReturnRecords;
    }

    public void setLinkedStrEvenReturnRecords(ArrayList linkedStrEvenReturnRecords) {
        this.linkedStrEvenReturnRecords = linkedStrEvenReturnRecords;
    }

    public PackingNoteLine getPackingNoteLine() {
        return packingNoteLine;
    }

    public void setPackingNoteLine(PackingNoteLine packingNoteLine) {
        this.packingNoteLine = packingNoteLine;
    }

    public long getPackingNotePerDelSchemeID() {
        return packingNotePerDelSchemeID;
    }

    public void setPackingNotePerDelSchemeID(long packingNotePerDelSchemeID) {
        this.packingNotePerDelSchemeID = packingNotePerDelSchemeID;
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

    public int getQtyDelivered() {
        return qtyDelivered;
    }

    public void setQtyDelivered(int qtyDelivered) {
        this.qtyDelivered = qtyDelivered;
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

    public RouteControl getRouteControl() {
        return routeControl;
    }

    public void setRouteControl(RouteControl routeControl) {
        this.routeControl = routeControl;
    }

    public SizeDefinition getSizeDefinition() {
        return sizeDefinition;
    }

    public void setSizeDefinition(SizeDefinition sizeDefinition) {
        this.sizeDefinition = sizeDefinition;
    }

    public SoilCountLine getSoilCountLine() {
        return soilCountLine;
    }

    public void setSoilCountLine(SoilCountLine soilCountLine) {
        this.soilCountLine = soilCountLine;
    }

    public Stop getStop() {
        return stop;
    }

    public void setStop(Stop stop) {
        this.stop = stop;
    }

    /**
     * The straight-even return still expected for this delivery at its next pick-up.
     */
    public StraightEvenReturn createFutureStraightEvenReturn() {
        StraightEvenReturn ser = new StraightEvenReturn();
        ser.setPackingNoteLine(getPackingNoteLine());
        ser.setStop(getStop());
        ser.setPickUpDate(getPickUpDate());
        ser.setQtyExpected(getQtyDelivered() - getQtyReturned());
        return ser;
    }

    /**
     * The soil history row for what was picked up against this delivery.
     */
    public SoilHistory createSoilHistory(BusinessUnit processBusinessUnit) {
        SoilHistory sh = new SoilHistory();
        sh.setDistributionPoint(getDistributionPoint());
        sh.setReceivingDate(getPickUpDate());
        sh.setQuantitySoil(getQtyReturned());
        sh.setProcessBusinessUnit(processBusinessUnit);
        return sh;
    }
}
