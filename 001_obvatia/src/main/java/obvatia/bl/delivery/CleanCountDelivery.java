/*
 * Records one clean count delivery line: which product, size and finishing method went to which
 * distribution point on which date, tied to a packing note, a cleanroom batch and a workstation,
 * with several independent counts. The class only stores and returns values. It computes no count
 * from another and checks no relation between them, so callers must keep them consistent.
 */
package obvatia.bl.delivery;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * CleanCountDelivery entity.
 */
public class CleanCountDelivery extends PersistentObject {
    private static final long serialVersionUID = 1L;

    private CleanroomBatch cleanroomBatch;
    /**
     * delivered and deliveredCOG pair with quantity and quantityCOG below. Each is a separate int
     * starting at 0, and nothing here makes a delivered figure stay within its quantity.
     */
    private int delivered;
    private int deliveredCOG;
    private Date deliveryDate;
    private DistributionPoint distributionPoint;
    private FinishingMethod finishingMethod;
    /**
     * notSoilCount, soilCount and standardCount are likewise plain ints with no derived total. For
     * example, soilCount 3 and notSoilCount 2 do not make any field here become 5.
     */
    private int notSoilCount;
    /**
     * Packing note, product, size definition and the other references start null, so a newly built
     * object can have any of them missing.
     */
    private PackingNote packingNote;
    private Product product;
    /**
     * A plain int like the other counts, whereas DeliveryHistory keeps its amounts as long;
     * negative values are stored as given.
     */
    private int quantity;
    private int quantityCOG;
    private SizeDefinition sizeDefinition;
    private int soilCount;
    private int standardCount;
    private Workstation workstation;

    public CleanCountDelivery() {
        super();
    }

    /**
     * Passes the id to the PersistentObject constructor and sets no other field, so every count
     * starts at 0.
     */
    public CleanCountDelivery(long id) {
        super(id);
    }

    public CleanroomBatch getCleanroomBatch() {
        return cleanroomBatch;
    }

    public void setCleanroomBatch(CleanroomBatch cleanroomBatch) {
        this.cleanroomBatch = cleanroomBatch;
    }

    public int getDelivered() {
        return delivered;
    }

    public void setDelivered(int delivered) {
        this.delivered = delivered;
    }

    public int getDeliveredCOG() {
        return deliveredCOG;
    }

    public void setDeliveredCOG(int deliveredCOG) {
        this.deliveredCOG = deliveredCOG;
    }

    public Date getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(Date deliveryDate) {
        this.deliveryDate = deliveryDate;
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

    public int getNotSoilCount() {
        return notSoilCount;
    }

    public void setNotSoilCount(int notSoilCount) {
        this.notSoilCount = notSoilCount;
    }

    public PackingNote getPackingNote() {
        return packingNote;
    }

    public void setPackingNote(PackingNote packingNote) {
        this.packingNote = packingNote;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public int getQuantityCOG() {
        return quantityCOG;
    }

    public void setQuantityCOG(int quantityCOG) {
        this.quantityCOG = quantityCOG;
    }

    public SizeDefinition getSizeDefinition() {
        return sizeDefinition;
    }

    public void setSizeDefinition(SizeDefinition sizeDefinition) {
        this.sizeDefinition = sizeDefinition;
    }

    public int getSoilCount() {
        return soilCount;
    }

    public void setSoilCount(int soilCount) {
        this.soilCount = soilCount;
    }

    public int getStandardCount() {
        return standardCount;
    }

    public void setStandardCount(int standardCount) {
        this.standardCount = standardCount;
    }

    public Workstation getWorkstation() {
        return workstation;
    }

    public void setWorkstation(Workstation workstation) {
        this.workstation = workstation;
    }
}
