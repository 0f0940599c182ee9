/*
 * Records a charged stock quantity for one customer, product and size within a status quo, tied to
 * a StatusQuoHeader. Values are stored through plain setters. isEqual decides whether two rows
 * hold the same data by comparing the quantity directly and each reference through sameID.
 */
package obvatia.bl.garment;

import java.util.Objects;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * SQStock Charge, a persistent object of the garment area.
 */
public class SQStockCharge extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Customer customer;
	private Product product;
	private long quantity;
	private SizeDefinition sizeDefinition;
	private StatusQuoHeader statusQuoHeader;

	public SQStockCharge() {
		super();
	}

	public SQStockCharge(long id) {
		super(id);
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public long getQuantity() {
		return quantity;
	}

	public void setQuantity(long quantity) {
		this.quantity = quantity;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public StatusQuoHeader getStatusQuoHeader() {
		return statusQuoHeader;
	}

	public void setStatusQuoHeader(StatusQuoHeader statusQuoHeader) {
		this.statusQuoHeader = statusQuoHeader;
	}

	/**
	 * Whether the other row holds the same values (referenced objects compared by ID).
	 */
	public boolean isEqual(SQStockCharge other) {
		if (other == null)
			return false;
		// The row's own ID is not compared, so two rows with different IDs but the same customer,
		// product, quantity, size and header count as equal.
		return sameID(customer, other.customer)
			&& sameID(product, other.product)
			&& quantity == other.quantity
			&& sameID(sizeDefinition, other.sizeDefinition)
			&& sameID(statusQuoHeader, other.statusQuoHeader);
	}

	/**
	 * Follows the same rule as in SQLease: two nulls match and one null never does; otherwise the
	 * getID() values decide.
	 */
	private static boolean sameID(PersistentObject a, PersistentObject b) {
		if (a == null || b == null)
			return a == b;
		return a.getID() == b.getID();
	}

	public Customer getCustomer() {
		return customer;
	}

	public Product getProduct() {
		return product;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

}
