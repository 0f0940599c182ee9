/*
 * Holds three long ids, finshingMethodId, productId and sizeId, as a mutable bean on top of
 * PersistentObject; each setter overwrites one field, and nothing here relates or checks the three
 * values.
 */
package obvatia.dto.garment;

import obvatia.bl.PersistentObject;

public class DTOWearerProduct extends PersistentObject {

    private static final long serialVersionUID = 1L;

    /**
     * Primitive longs cannot be null, so an id that was never set reads 0.
     */
    private long finshingMethodId;
    private long productId;
    private long sizeId;

    public long getFinshingMethodId() {
        return finshingMethodId;
    }

    public long getProductId() {
        return productId;
    }

    public long getSizeId() {
        return sizeId;
    }

    public void setFinshingMethodId(long finshingMethodId) {
        this.finshingMethodId = finshingMethodId;
    }

    public void setProductId(long productId) {
        this.productId = productId;
    }

    public void setSizeId(long sizeId) {
        this.sizeId = sizeId;
    }

}
