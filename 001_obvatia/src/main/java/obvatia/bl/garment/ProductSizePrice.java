/*
 * Holds the price of one product in one size definition; the values are set only by the
 * three-argument constructor and then read through the getters.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Product Size Price, a persistent object of the garment area.
 */
public class ProductSizePrice extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private double price;
	private long product_ID;
	private long sizeDefinition_ID;

	public ProductSizePrice(long id) {
		super(id);
	}

	public ProductSizePrice(long product_ID, long sizeDefinition_ID, double price) {
		// Runs the no-argument constructor first, so the ID is left as PersistentObject sets it.
		this();
		this.product_ID = product_ID;
		this.sizeDefinition_ID = sizeDefinition_ID;
		this.price = price;
	}

	public ProductSizePrice() {
		super();
	}

	public double getPrice() {
		return price;
	}

	public long getProduct_ID() {
		return product_ID;
	}

	public long getSizeDefinition_ID() {
		return sizeDefinition_ID;
	}

}
