/*
 * Holds one inventory line: a product id, a size definition id, its own id and an int
 * maxInventory, none of them range checked.
 */
package obvatia.dto.id;

import java.io.Serializable;

public class ItemDispenseWearerInventoryDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private long productId;
    private long sizeDefinitionId;
    private long id;
    /**
     * Reads 0 when never set, and this class cannot tell that apart from an explicit 0.
     */
    private int maxInventory;

    public long getProductId() {
        return productId;
    }

    public void setProductId(long productId) {
        this.productId = productId;
    }

    public long getSizeDefinitionId() {
        return sizeDefinitionId;
    }

    public void setSizeDefinitionId(long sizeDefinitionId) {
        this.sizeDefinitionId = sizeDefinitionId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getMaxInventory() {
        return maxInventory;
    }

    public void setMaxInventory(int maxInventory) {
        this.maxInventory = maxInventory;
    }

}
