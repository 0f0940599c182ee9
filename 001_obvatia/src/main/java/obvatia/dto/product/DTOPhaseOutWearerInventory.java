package obvatia.dto.product;

import java.io.Serializable;
import obvatia.bl.customer.ProductConversionSize;
import obvatia.bl.garment.WearerInventory;

public class DTOPhaseOutWearerInventory implements Serializable {

    private static final long serialVersionUID = 1L;

    private WearerInventory phaseInWearerInventory;
    private ProductConversionSize productConversionSize;

    public WearerInventory getPhaseInWearerInventory() {
        return phaseInWearerInventory;
    }

    public ProductConversionSize getProductConversionSize() {
        return productConversionSize;
    }

}
