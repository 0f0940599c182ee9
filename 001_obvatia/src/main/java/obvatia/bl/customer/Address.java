/*
 * Stores a postal address as a persistent entity and renders it as a single line of text. The
 * setters store values as given, except setZipCodeNotNull and fillDefaultValues, which replace
 * nulls with empty texts. getAddressFormatedByCountryCode builds the line from the stored fields
 * and joins the non-blank parts with commas through the append and trim helpers.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class Address extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private String state;
	private String county;
	private String street;
	private String street2;
	/**
	 * A long, so an unset house number reads 0; neither it nor houseNrExt appears in the one-line
	 * format.
	 */
	private long houseNr;
	private String houseNrExt;
	private String zipCode;
	private String city;

	public Address()
	{
	}

	public Address(long id)
	{
		super(id);
	}

	public String getState()
	{
		return state;
	}

	public void setState(String state)
	{
		this.state = state;
	}

	public String getCounty()
	{
		return county;
	}

	public void setCounty(String county)
	{
		this.county = county;
	}

	public String getStreet()
	{
		return street;
	}

	public void setStreet(String street)
	{
		this.street = street;
	}

	public String getStreet2()
	{
		return street2;
	}

	public void setStreet2(String street2)
	{
		this.street2 = street2;
	}

	public long getHouseNr()
	{
		return houseNr;
	}

	public void setHouseNr(long houseNr)
	{
		this.houseNr = houseNr;
	}

	public String getHouseNrExt()
	{
		return houseNrExt;
	}

	public void setHouseNrExt(String houseNrExt)
	{
		this.houseNrExt = houseNrExt;
	}

	public String getZipCode()
	{
		return zipCode;
	}

	public void setZipCode(String zipCode)
	{
		this.zipCode = zipCode;
	}

	public String getCity()
	{
		return city;
	}

	public void setCity(String city)
	{
		this.city = city;
	}

	/**
	 * The zip code as the lists read it from the database: an empty text for none.
	 */
	public void setZipCodeNotNull(String zipCode)
	{
		this.zipCode = zipCode == null ? "" : zipCode;
	}

	/**
	 * Empty texts instead of nulls, for an address that is stored before it is filled in.
	 */
	public void fillDefaultValues()
	{
		// county and houseNrExt are not reset here and keep whatever value they already held.
		street = "";
		street2 = "";
		zipCode = "";
		city = "";
		state = "";
	}

	/**
	 * The address on one line in the form of the country: North American addresses put the
	 * state and zip code after the city, the others the zip code before it.
	 */
	public String getAddressFormatedByCountryCode(String countryCode, String countryDescription, boolean displayStreet2)
	{
		StringBuilder sb = new StringBuilder();
		append(sb, street);
		if (displayStreet2)
			append(sb, street2);
		// A null country code counts as empty, and trimming plus upper-casing lets " us " match
		// US.
		String code = (countryCode == null) ? "" : countryCode.trim().toUpperCase();
		// With street "Main St", city "Springfield", state "IL", zip "62701" and code "us", the
		// result is "Main St, Springfield, IL 62701". With code "NL" the same values give "Main
		// St, 62701 Springfield".
		if (code.equals("US") || code.equals("USA") || code.equals("CA") || code.equals("CAN"))
		{
			append(sb, trim(city) + ((state == null || state.trim().length() == 0) ? "" : ", " + state.trim())
					+ ((zipCode == null || zipCode.trim().length() == 0) ? "" : " " + zipCode.trim()));
		}
		else
		{
			// The outer trim removes the joining space when zip or city is blank, so a lone city
			// stays "Springfield". If both are blank the part is empty and append skips it.
			append(sb, (trim(zipCode) + " " + trim(city)).trim());
		}
		append(sb, countryDescription);
		return sb.toString();
	}

	private static String trim(String s)
	{
		return (s == null) ? "" : s.trim();
	}

	private static void append(StringBuilder sb, String part)
	{
		// Null or blank parts are skipped entirely, so no empty segment or doubled comma appears.
		if (part == null || part.trim().length() == 0)
			return;
		// The separator goes only between parts, never before the first one.
		if (sb.length() > 0)
			sb.append(", ");
		sb.append(part.trim());
	}
}
