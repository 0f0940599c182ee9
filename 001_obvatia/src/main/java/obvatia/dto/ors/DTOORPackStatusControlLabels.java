package obvatia.dto.ors;

import java.io.Serializable;

public class DTOORPackStatusControlLabels implements Serializable {

    private static final long serialVersionUID = 1L;

    private String productCode;
    private String productDescription;
    private long productID;

    public String getProductCode() {
        return productCode;
    }

    public String getProductDescription() {
        return productDescription;
    }

    public long getProductID() {
        return productID;
    }

}
