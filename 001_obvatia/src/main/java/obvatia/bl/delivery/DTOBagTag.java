/*
 * Carries flat values for a bag tag: numbers, names and a date in place of entity references, each
 * with a plain getter and setter.
 */
package obvatia.bl.delivery;

import java.sql.Date;

import obvatia.bl.PersistentObject;

/**
 * What a printed bag tag shows: the bag's primary ID, the customer and distribution point it goes
 * to, its route and stop, and its delivery date.
 */
public class DTOBagTag extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String primaryID;
	/**
	 * Customer and distribution point numbers are longs and route and stop numbers are ints. All
	 * start at 0 rather than null, so an unset number reads as 0.
	 */
	private long customerNumber;
	private String customerName;
	private long distributionPointNumber;
	private int routeNumber;
	private int stopNumber;
	private Date deliveryDate;

	/**
	 * The only constructor takes an id, so every instance must be built with one; there is no
	 * no-argument form like the entity classes have.
	 */
	public DTOBagTag(long id) {
		super(id);
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public void setPrimaryID(String primaryID) {
		this.primaryID = primaryID;
	}

	public long getCustomerNumber() {
		return customerNumber;
	}

	public void setCustomerNumber(long customerNumber) {
		this.customerNumber = customerNumber;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public long getDistributionPointNumber() {
		return distributionPointNumber;
	}

	public void setDistributionPointNumber(long distributionPointNumber) {
		this.distributionPointNumber = distributionPointNumber;
	}

	public int getRouteNumber() {
		return routeNumber;
	}

	public void setRouteNumber(int routeNumber) {
		this.routeNumber = routeNumber;
	}

	public int getStopNumber() {
		return stopNumber;
	}

	public void setStopNumber(int stopNumber) {
		this.stopNumber = stopNumber;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}
}
