package obvatia.dto.product;

import java.io.Serializable;

public class DTOSupplierPerProductSizes implements Serializable {

    private static final long serialVersionUID = 1L;
}
