package obvatia.dto.ors;

import java.io.Serializable;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class DTOAssemblePackContents implements Serializable {

    private static final long serialVersionUID = 1L;

    private FinishingMethod finishingMethod;
    private int packSequence;
    private int positionNumber;
    private Product product;
    private String remark;
    private int rowNumber;
    private SizeDefinition sizeDefinition;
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

}
