/*
 * Pairs a ProductConversionSize with a WearerInventory, held in the field phaseInWearerInventory,
 * through plain accessors only.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ProductConversionSize;

/**
 * Phase Out Wearer Inventory, a persistent object of the garment area.
 */
public class PhaseOutWearerInventory extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Null until set; this is the only WearerInventory reference the object keeps.
	 */
	private WearerInventory phaseInWearerInventory;
	private ProductConversionSize productConversionSize;

	public PhaseOutWearerInventory() {
		super();
	}

	public PhaseOutWearerInventory(long id) {
		super(id);
	}

	public WearerInventory getPhaseInWearerInventory() {
		return phaseInWearerInventory;
	}

	public void setPhaseInWearerInventory(WearerInventory phaseInWearerInventory) {
		this.phaseInWearerInventory = phaseInWearerInventory;
	}

	public void setProductConversionSize(ProductConversionSize productConversionSize) {
		this.productConversionSize = productConversionSize;
	}

	public ProductConversionSize getProductConversionSize() {
		return productConversionSize;
	}

}
