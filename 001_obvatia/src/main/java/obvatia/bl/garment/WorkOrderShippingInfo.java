/*
 * A persistent shipping address tied to one work order: names, two street lines, zip code, city,
 * county, state and a Country reference. Each field is a plain value set and read through its own
 * getter and setter, with no check, trimming or formatting, so an empty or null part is stored as
 * given.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Country;

/**
 * The address a work order is shipped to when it is not the customer's own (taken over from
 * the address of the purchase order it was made for).
 */
public class WorkOrderShippingInfo extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Back reference to the owning work order; setting it here changes nothing on the WorkOrder
	 * side, so the caller sets both ends when both are needed.
	 */
	private WorkOrder workOrder;
	private String name;
	private String extraName1;
	private String extraName2;
	private String street1;
	private String street2;
	private String zipCode;
	private String city;
	private String county;
	private String state;
	/**
	 * Held as a Country object rather than a code, unlike the other address parts, which are
	 * strings.
	 */
	private Country country;

	public WorkOrderShippingInfo() {
		super();
	}

	public WorkOrderShippingInfo(long id) {
		super(id);
	}

	public WorkOrder getWorkOrder() {
		return workOrder;
	}

	public void setWorkOrder(WorkOrder workOrder) {
		this.workOrder = workOrder;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getExtraName1() {
		return extraName1;
	}

	public void setExtraName1(String extraName1) {
		this.extraName1 = extraName1;
	}

	public String getExtraName2() {
		return extraName2;
	}

	public void setExtraName2(String extraName2) {
		this.extraName2 = extraName2;
	}

	public String getStreet1() {
		return street1;
	}

	public void setStreet1(String street1) {
		this.street1 = street1;
	}

	public String getStreet2() {
		return street2;
	}

	public void setStreet2(String street2) {
		this.street2 = street2;
	}

	public String getZipCode() {
		return zipCode;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCounty() {
		return county;
	}

	public void setCounty(String county) {
		this.county = county;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public Country getCountry() {
		return country;
	}

	public void setCountry(Country country) {
		this.country = country;
	}

}
