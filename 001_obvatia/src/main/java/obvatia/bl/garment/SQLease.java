/*
 * Holds one lease row of a status quo: the customer, distribution point, product and size it
 * covers, a price and an int quantity, links to a StatusQuoHeader and a WearerEmployment, and an
 * untyped list of lease details. Every field is set and read through plain accessors with no
 * checks, so any mix of nulls and values can be stored. isEqual compares two rows field by field,
 * and uses the private sameID helper to match referenced objects by their IDs rather than by
 * identity.
 */
package obvatia.bl.garment;

import java.util.Objects;
import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * SQLease, a persistent object of the garment area.
 */
public class SQLease extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Raw ArrayList, so element types are not checked when it is set or read; it stays null until
	 * setAllSQLeaseDetails is called, and isEqual ignores it.
	 */
	private ArrayList allSQLeaseDetails;
	private Customer customer;
	private DistributionPoint distributionPoint;
	private double price;
	private Product product;
	private int quantity;
	private SizeDefinition sizeDefinition;
	private StatusQuoHeader statusQuoHeader;
	private WearerEmployment wearerEmployment;

	public SQLease() {
		super();
	}

	public SQLease(long id) {
		super(id);
	}

	public ArrayList getAllSQLeaseDetails() {
		return allSQLeaseDetails;
	}

	public void setAllSQLeaseDetails(ArrayList allSQLeaseDetails) {
		this.allSQLeaseDetails = allSQLeaseDetails;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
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

	public WearerEmployment getWearerEmployment() {
		return wearerEmployment;
	}

	public void setWearerEmployment(WearerEmployment wearerEmployment) {
		this.wearerEmployment = wearerEmployment;
	}

	/**
	 * Whether the other row holds the same values (referenced objects compared by ID).
	 */
	public boolean isEqual(SQLease other) {
		if (other == null)
			return false;
		// Neither the detail list nor this row's own ID is compared, so rows stored under
		// different IDs can still count as equal; the && chain stops at the first difference.
		return sameID(customer, other.customer)
			&& sameID(distributionPoint, other.distributionPoint)
			&& price == other.price
			&& sameID(product, other.product)
			&& quantity == other.quantity
			&& sameID(sizeDefinition, other.sizeDefinition)
			&& sameID(statusQuoHeader, other.statusQuoHeader)
			&& sameID(wearerEmployment, other.wearerEmployment);
	}

	/**
	 * Two nulls match and a null never matches a non-null. Two objects match when getID() gives
	 * the same value, even if they are different instances.
	 */
	private static boolean sameID(PersistentObject a, PersistentObject b) {
		if (a == null || b == null)
			return a == b;
		return a.getID() == b.getID();
	}
}
