/*
 * Pairs a phase-in wearer inventory with a product conversion size. The class declares no
 * constructor, so it relies on a no-argument constructor in PersistentObject. Both values can only
 * be read, through their getters.
 */
package obvatia.dto.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ProductConversionSize;
import obvatia.bl.garment.WearerInventory;

public class DTOPhaseOutWearerInventory extends PersistentObject {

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
