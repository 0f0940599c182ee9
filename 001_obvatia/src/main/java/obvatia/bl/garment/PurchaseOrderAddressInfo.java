package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Country;

/**
 * Purchase Order Address Info, a persistent object of the garment area.
 */
public class PurchaseOrderAddressInfo extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String city;
	private Country country;
	private String county;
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

	public void setCountry(Country country) {
		this.country = country;
	}

}
