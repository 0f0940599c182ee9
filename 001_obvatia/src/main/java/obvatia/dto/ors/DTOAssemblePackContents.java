/*
 * Describes one item inside a pack being assembled: the product, size definition and finishing
 * method as full business objects, the pack sequence, row and position numbers, a remark and a
 * not-packed-complete flag. Java serialization writes the referenced Product, SizeDefinition and
 * FinishingMethod objects along with this one, so any non-null one of them must be serializable
 * too.
 */
package obvatia.dto.ors;

import java.io.Serializable;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class DTOAssemblePackContents implements Serializable {

    private static final long serialVersionUID = 1L;

    private FinishingMethod finishingMethod;
    /**
     * packSequence, rowNumber and positionNumber are ints that default to zero. Nothing checks
     * their range or whether they are unique.
     */
    private int packSequence;
    private int positionNumber;
    private Product product;
    private String remark;
    private int rowNumber;
    private SizeDefinition sizeDefinition;
    /**
     * Defaults to false until setNotPackedComplete(true) is called.
     */
    private boolean notPackedComplete;

    public FinishingMethod getFinishingMethod() {
        return finishingMethod;
    }

    public int getPackSequence() {
        return packSequence;
    }

    public int getPositionNumber() {
        return positionNumber;
    }

    public Product getProduct() {
        return product;
    }

    public String getRemark() {
        return remark;
    }

    public int getRowNumber() {
        return rowNumber;
    }

    public SizeDefinition getSizeDefinition() {
        return sizeDefinition;
    }

    public boolean isNotPackedComplete() {
        return notPackedComplete;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public void setSizeDefinition(SizeDefinition sizeDefinition) {
        this.sizeDefinition = sizeDefinition;
    }

    public void setFinishingMethod(FinishingMethod finishingMethod) {
        this.finishingMethod = finishingMethod;
    }

    public void setPackSequence(int packSequence) {
        this.packSequence = packSequence;
    }

    public void setRowNumber(int rowNumber) {
        this.rowNumber = rowNumber;
    }

    public void setPositionNumber(int positionNumber) {
        this.positionNumber = positionNumber;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setNotPackedComplete(boolean notPackedComplete) {
        this.notPackedComplete = notPackedComplete;
    }
}
