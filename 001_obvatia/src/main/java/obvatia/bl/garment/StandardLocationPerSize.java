/*
 * Pairs one SizeDefinition with the StandardLocationPerProduct it belongs to; both are held by
 * reference and are null until set.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.SizeDefinition;

/**
 * A size for which a standard location per product holds (when the product's location is
 * defined per size).
 */
public class StandardLocationPerSize extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Setting this reference does not add the object to that entry's allSizes list, so each side
	 * must be filled on its own.
	 */
	private StandardLocationPerProduct standardLocationPerProduct;
	private SizeDefinition sizeDefinition;

	public StandardLocationPerSize() {
		super();
	}

	public StandardLocationPerSize(long id) {
		super(id);
	}

	public StandardLocationPerProduct getStandardLocationPerProduct() {
		return standardLocationPerProduct;
	}

	public void setStandardLocationPerProduct(StandardLocationPerProduct standardLocationPerProduct) {
		this.standardLocationPerProduct = standardLocationPerProduct;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}
}
