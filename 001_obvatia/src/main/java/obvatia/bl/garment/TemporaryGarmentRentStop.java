/*
 * Records a customer and the date range of a rent stop, as plain values set and read without
 * checks.
 */
package obvatia.bl.garment;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;

/**
 * A period in which no garment rent is charged to the customer.
 */
public class TemporaryGarmentRentStop extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Customer customer;
	/**
	 * Both are java.sql.Date values. Nothing here checks that the start lies before the end.
	 */
	private Date startDate;
	private Date endDate;

	public TemporaryGarmentRentStop() {
		super();
	}

	public TemporaryGarmentRentStop(long id) {
		super(id);
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	/** The last day of the stop; null when it is open-ended. */
	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
}
