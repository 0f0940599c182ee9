/*
 * A persistent line of an internet order: its product, size and finishing method, the ordered,
 * standard and to-be-delivered quantities, stock levels, status and type, and the delivery
 * variation it relates to. All are plain fields with unchecked getters and setters. The line holds
 * no reference to its order.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * InternetOrderLine entity.
 */
public class InternetOrderLine extends PersistentObject {
    private static final long serialVersionUID = 1L;

    private int averageDelivery;
    /**
     * A short, so values above 32767 cannot be held; a wider value cast in by a caller wraps
     * round.
     */
    private short countSequence;
    /**
     * A plain long that is 0 until set, not an object reference like the product.
     */
    private long deliveryVariationID;
    private FinishingMethod finishingMethod;
    /**
     * False until set.
     */
    private boolean fixedAmount;
    private int minStock;
    /**
     * An Integer, unlike the int fields, so null stays distinct from 0. Callers must check for
     * null before unboxing, or a NullPointerException follows.
     */
    private Integer normStockAmount;
    private int normStockLevel;
    private long noteNumber;
    private Product product;
    private int quantity;
    private SizeDefinition sizeDefinition;
    /**
     * Also an Integer that may be null; see normStockAmount.
     */
    private Integer standardDeliveryAmount;
    /**
     * Status and type are int codes that start at 0; the setters do not validate them.
     */
    private int status;
    private int stdQuantity;
    /**
     * The only double quantity; the other quantities are whole numbers.
     */
    private double tobeDeliveredAmount;
    private int type;

    public InternetOrderLine() {
        super();
    }

    public InternetOrderLine(long id) {
        super(id);
    }

    public int getAverageDelivery() {
        return averageDelivery;
    }

    public void setAverageDelivery(int averageDelivery) {
        this.averageDelivery = averageDelivery;
    }

    public short getCountSequence() {
        return countSequence;
    }

    public void setCountSequence(short countSequence) {
        this.countSequence = countSequence;
    }

    public long getDeliveryVariationID() {
        return deliveryVariationID;
    }

    public void setDeliveryVariationID(long deliveryVariationID) {
        this.deliveryVariationID = deliveryVariationID;
    }

    public FinishingMethod getFinishingMethod() {
        return finishingMethod;
    }

    public void setFinishingMethod(FinishingMethod finishingMethod) {
        this.finishingMethod = finishingMethod;
    }

    public boolean isFixedAmount() {
        return fixedAmount;
    }

    public void setFixedAmount(boolean fixedAmount) {
        this.fixedAmount = fixedAmount;
    }

    public int getMinStock() {
        return minStock;
    }

    public void setMinStock(int minStock) {
        this.minStock = minStock;
    }

    /**
     * May return null; assigning the result to an int then throws NullPointerException.
     */
    public Integer getNormStockAmount() {
        return normStockAmount;
    }

    public void setNormStockAmount(Integer normStockAmount) {
        this.normStockAmount = normStockAmount;
    }

    public int getNormStockLevel() {
        return normStockLevel;
    }

    public void setNormStockLevel(int normStockLevel) {
        this.normStockLevel = normStockLevel;
    }

    public long getNoteNumber() {
        return noteNumber;
    }

    public void setNoteNumber(long noteNumber) {
        this.noteNumber = noteNumber;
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

    public SizeDefinition getSizeDefinition() {
        return sizeDefinition;
    }

    public void setSizeDefinition(SizeDefinition sizeDefinition) {
        this.sizeDefinition = sizeDefinition;
    }

    /**
     * May return null rather than 0.
     */
    public Integer getStandardDeliveryAmount() {
        return standardDeliveryAmount;
    }

    public void setStandardDeliveryAmount(Integer standardDeliveryAmount) {
        this.standardDeliveryAmount = standardDeliveryAmount;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStdQuantity() {
        return stdQuantity;
    }

    public void setStdQuantity(int stdQuantity) {
        this.stdQuantity = stdQuantity;
    }

    public double getTobeDeliveredAmount() {
        return tobeDeliveredAmount;
    }

    /**
     * Takes fractional values, so a caller that needs a whole quantity must round or truncate it.
     */
    public void setTobeDeliveredAmount(double tobeDeliveredAmount) {
        this.tobeDeliveredAmount = tobeDeliveredAmount;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
