/*
 * Stores one standard location entry as plain fields: product, stock room location, ownership, an
 * active flag, a priority and the list of sizes, each returned as stored. Entries per size point
 * back here through StandardLocationPerSize.standardLocationPerProduct, while allSizes is the list
 * on this side; no code here keeps the two in step.
 */
package obvatia.bl.garment;

import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.product.Product;

/**
 * A stock room location that is the standard place of a product (of a kind of stock: general,
 * or related to or owned by a customer); with definePerSize only for the sizes listed.
 */
public class StandardLocationPerProduct extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Product product;
	private StockRoomLocation stockRoomLocation;
	/**
	 * customerOwned and customer are separate fields, so nothing here prevents a customer being
	 * set while customerOwned is false, or the reverse.
	 */
	private boolean customerOwned;
	private Customer customer;
	private boolean active;
	private boolean definePerSize;
	/**
	 * Stored as given; which priority value wins is not decided in this class.
	 */
	private int priority;
	/**
	 * Raw ArrayList, null until set and returned as the same list.
	 */
	private ArrayList allSizes;

	public StandardLocationPerProduct() {
		super();
	}

	public StandardLocationPerProduct(long id) {
		super(id);
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public StockRoomLocation getStockRoomLocation() {
		return stockRoomLocation;
	}

	public void setStockRoomLocation(StockRoomLocation stockRoomLocation) {
		this.stockRoomLocation = stockRoomLocation;
	}

	public boolean isCustomerOwned() {
		return customerOwned;
	}

	public void setCustomerOwned(boolean customerOwned) {
		this.customerOwned = customerOwned;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isDefinePerSize() {
		return definePerSize;
	}

	public void setDefinePerSize(boolean definePerSize) {
		this.definePerSize = definePerSize;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public ArrayList getAllSizes() {
		return allSizes;
	}

	public void setAllSizes(ArrayList allSizes) {
		this.allSizes = allSizes;
	}
}
