/*
 * Persistent detail line of a reference weighing: for one product and size it holds a quantity, a
 * total weight and a piece weight, and it refers back to its ReferenceWeighing head. The setters
 * store the values as given, and none of the fields is computed from another here.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Product;

/**
 * ReferenceWeighingDetails entity.
 */
public class ReferenceWeighingDetails extends PersistentObject {
    /**
     * A fixed value, so the serialized form does not depend on an identifier generated from the
     * class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Refers back to the head that this line belongs to.
     */
    private ReferenceWeighing referenceWeighing;
    private Product product;
    private SizeDefinition sizeDefinition;
    /**
     * Starts at 0 until it is set.
     */
    private int quantity;
    /**
     * Both weights are plain doubles; nothing here fixes a unit or checks the sign.
     */
    private double weight;
    private double pieceWeight;

    public ReferenceWeighingDetails() {
        super();
    }

    /**
     * For an existing record; PersistentObject takes the key.
     */
    public ReferenceWeighingDetails(long id) {
        super(id);
    }

    public ReferenceWeighing getReferenceWeighing() {
        return referenceWeighing;
    }

    public void setReferenceWeighing(ReferenceWeighing referenceWeighing) {
        this.referenceWeighing = referenceWeighing;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public SizeDefinition getSizeDefinition() {
        return sizeDefinition;
    }

    public void setSizeDefinition(SizeDefinition sizeDefinition) {
        this.sizeDefinition = sizeDefinition;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public double getPieceWeight() {
        return pieceWeight;
    }

    public void setPieceWeight(double pieceWeight) {
        this.pieceWeight = pieceWeight;
    }
}
