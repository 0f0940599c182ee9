/*
 * Links a product to a wearer function with two int figures, a dispense credit and a put-in-use
 * value, all stored as given.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.Product;

/**
 * Standard Inventory, a persistent object of the garment area.
 */
public class StandardInventory extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Both figures default to 0 and accept any int, negative included, since no setter checks
	 * them.
	 */
	private int dispenseCredit;
	/**
	 * Product and wearer function are held by reference and are null until set.
	 */
	private Product product;
	private int putInUse;
	private WearerFunction wearerFunction;

	public StandardInventory() {
		super();
	}

	public StandardInventory(long id) {
		super(id);
	}

	public int getDispenseCredit() {
		return dispenseCredit;
	}

	public Product getProduct() {
		return product;
	}

	public int getPutInUse() {
		return putInUse;
	}

	public void setDispenseCredit(int dispenseCredit) {
		this.dispenseCredit = dispenseCredit;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public void setPutInUse(int putInUse) {
		this.putInUse = putInUse;
	}

	public WearerFunction getWearerFunction() {
		return wearerFunction;
	}

	public void setWearerFunction(WearerFunction wearerFunction) {
		this.wearerFunction = wearerFunction;
	}

}
