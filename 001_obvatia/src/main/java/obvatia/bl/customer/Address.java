package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class Address extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private String state;
	private String county;
	private String street;
	private String street2;
	private long houseNr;
	private String houseNrExt;
	private String zipCode;
	private String city;
	private String zipCodeNotNull;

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

	public String getZipCodeNotNull()
	{
		return zipCodeNotNull;
	}

	public void setZipCodeNotNull(String zipCodeNotNull)
	{
		this.zipCodeNotNull = zipCodeNotNull;
	}
}
