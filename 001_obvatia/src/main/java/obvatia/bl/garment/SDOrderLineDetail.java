/*
 * A persistent detail of an order line, tied to a work order line and a customer link, holding
 * ordered and cancelled quantities, an origin, a prewash value and a customer-owned flag.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerLink;

/**
 * SDOrder Line Detail, a persistent object of the garment area.
 */
public class SDOrderLineDetail extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private CustomerLink customerLink;
	private boolean customerOwned;
	/**
	 * origin and prewash are ints kept as given; this class gives their values no meaning.
	 */
	private int origin;
	private int prewash;
	/**
	 * Both quantities are stored as given; nothing here checks that the cancelled quantity stays
	 * at or below the ordered quantity.
	 */
	private int quantityCancelled;
	private int quantityOrdered;
	private WorkOrderLine workOrderLine;

	public SDOrderLineDetail() {
		super();
	}

	public SDOrderLineDetail(long id) {
		super(id);
	}

	public CustomerLink getCustomerLink() {
		return customerLink;
	}

	public void setCustomerLink(CustomerLink customerLink) {
		this.customerLink = customerLink;
	}

	public boolean isCustomerOwned() {
		return customerOwned;
	}

	public void setCustomerOwned(boolean customerOwned) {
		this.customerOwned = customerOwned;
	}

	public int getOrigin() {
		return origin;
	}

	public void setOrigin(int origin) {
		this.origin = origin;
	}

	public int getPrewash() {
		return prewash;
	}

	public void setPrewash(int prewash) {
		this.prewash = prewash;
	}

	public int getQuantityCancelled() {
		return quantityCancelled;
	}

	public void setQuantityCancelled(int quantityCancelled) {
		this.quantityCancelled = quantityCancelled;
	}

	public int getQuantityOrdered() {
		return quantityOrdered;
	}

	public void setQuantityOrdered(int quantityOrdered) {
		this.quantityOrdered = quantityOrdered;
	}

	public WorkOrderLine getWorkOrderLine() {
		return workOrderLine;
	}

	public void setWorkOrderLine(WorkOrderLine workOrderLine) {
		this.workOrderLine = workOrderLine;
	}

}
