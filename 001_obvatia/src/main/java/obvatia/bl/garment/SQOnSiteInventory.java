/*
 * Records an average on-site quantity for one mix of customer, department, distribution point,
 * finishing method, product and size within a status quo, tied to a StatusQuoHeader. The average
 * is a double stored as given. The class computes nothing, and every reference is set and read
 * through plain accessors that allow null.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * SQOn Site Inventory, a persistent object of the garment area.
 */
public class SQOnSiteInventory extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * A double, so a fractional average such as 3.5 is kept as it is; it stays at 0.0 until
	 * setAverageQty is called.
	 */
	private double averageQty;
	private Customer customer;
	private Department department;
	private DistributionPoint distributionPoint;
	private FinishingMethod finishingMethod;
	private Product product;
	private SizeDefinition sizeDefinition;
	/**
	 * Starts as null like the other references; no constructor or setter here requires it.
	 */
	private StatusQuoHeader statusQuoHeader;

	public SQOnSiteInventory() {
		super();
	}

	public SQOnSiteInventory(long id) {
		super(id);
	}

	public double getAverageQty() {
		return averageQty;
	}

	public void setAverageQty(double averageQty) {
		this.averageQty = averageQty;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public void setDepartment(Department department) {
		this.department = department;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public void setStatusQuoHeader(StatusQuoHeader statusQuoHeader) {
		this.statusQuoHeader = statusQuoHeader;
	}

	public Department getDepartment() {
		return department;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public Product getProduct() {
		return product;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public StatusQuoHeader getStatusQuoHeader() {
		return statusQuoHeader;
	}

}
