/*
 * Holds a product's numeric id, code and description as a serializable bean; every accessor reads
 * or writes one field with no check or conversion.
 */
package obvatia.dto.ra;

import java.io.Serializable;

public class ProductDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Being a primitive long, id reads 0 until set, so an unassigned id and a real 0 look the
     * same.
     */
    private long id;
    private String code;
    private String productDescription;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getProductDescription() {
        return productDescription;
    }

    public void setProductDescription(String productDescription) {
        this.productDescription = productDescription;
    }

}
