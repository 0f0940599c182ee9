package obvatia.dto.id;

import java.io.Serializable;

/**
 * Mutable bean for one unique item: two identifier strings, a wash count, and long ids for a
 * product, a size definition and a related customer. ItemDispenseWebUserDTO carries a list of
 * these.
 */
public class ItemDispenseUniqueItemDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A boxed Long that may be null, while every other id here is a primitive long that reads 0
     * when unset; code that unboxes it must check for null first, or it gets a
     * NullPointerException.
     */
    private Long id;
    private long sizeDefinitionId;
    private String primaryId;
    private long productId;
    private long relatedCustomerId;
    private String secondaryId;
    /**
     * A plain int with no bound enforced here.
     */
    private int washes;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getSizeDefinitionId() {
        return sizeDefinitionId;
    }

    public void setSizeDefinitionId(long sizeDefinitionId) {
        this.sizeDefinitionId = sizeDefinitionId;
    }

    public String getPrimaryId() {
        return primaryId;
    }

    public void setPrimaryId(String primaryId) {
        this.primaryId = primaryId;
    }

    public long getProductId() {
        return productId;
    }

    public void setProductId(long productId) {
        this.productId = productId;
    }

    public long getRelatedCustomerId() {
        return relatedCustomerId;
    }

    public void setRelatedCustomerId(long relatedCustomerId) {
        this.relatedCustomerId = relatedCustomerId;
    }

    public String getSecondaryId() {
        return secondaryId;
    }

    public void setSecondaryId(String secondaryId) {
        this.secondaryId = secondaryId;
    }

    public int getWashes() {
        return washes;
    }

    public void setWashes(int washes) {
        this.washes = washes;
    }

}
