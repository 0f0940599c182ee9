/*
 * Holds one postal address for a purchase order as plain properties; nothing is validated or
 * formatted, and every part starts as null until set.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Country;

/**
 * Purchase Order Address Info, a persistent object of the garment area.
 */
public class PurchaseOrderAddressInfo extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String city;
	/**
	 * The country is an object reference while the other parts are plain strings, so an address
	 * with no country set returns null here.
	 */
	private Country country;
	private String county;
	/**
	 * Two extra name lines beside the name, and two street lines; each is stored separately and
	 * never joined.
	 */
	private String extraName1;
	private String extraName2;
	private String name;
	private String state;
	private String street1;
	private String street2;
	private String zipCode;

	public PurchaseOrderAddressInfo() {
		super();
	}

	/**
	 * Takes the ID of an existing address row; the no-argument constructor leaves the ID to
	 * PersistentObject.
	 */
	public PurchaseOrderAddressInfo(long id) {
		super(id);
	}

	public String getCity() {
		return city;
	}

	public Country getCountry() {
		return country;
	}

	public String getCounty() {
		return county;
	}

	public String getExtraName1() {
		return extraName1;
	}

	public String getExtraName2() {
		return extraName2;
	}

	public String getName() {
		return name;
	}

	public String getState() {
		return state;
	}

	public String getStreet1() {
		return street1;
	}

	public String getStreet2() {
		return street2;
	}

	public String getZipCode() {
		return zipCode;
	}

	/**
	 * Stores the reference as given; passing null clears the country.
	 */
	public void setCountry(Country country) {
		this.country = country;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setCounty(String county) {
		this.county = county;
	}

	public void setExtraName1(String extraName1) {
		this.extraName1 = extraName1;
	}

	public void setExtraName2(String extraName2) {
		this.extraName2 = extraName2;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setStreet1(String street1) {
		this.street1 = street1;
	}

	public void setStreet2(String street2) {
		this.street2 = street2;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

}
