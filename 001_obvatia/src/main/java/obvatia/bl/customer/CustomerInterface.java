/*
 * Holds one customer record as passed through an interface: an insert status, a record number,
 * customer and plant numbers, name, address, phone, and chain and national account codes. Each
 * value is a plain field with a getter and a setter, with no conversion or check between them.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class CustomerInterface extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * An int status with no named values in this class; it reads 0 until set.
	 */
	private int insertStatus;
	private String absDelToCustNr;
	private String recNum;
	/**
	 * The deliver-to customer number is a String, but this bill-to number is a long. It therefore
	 * reads 0 when never set, while the String fields read null, and the two numbers cannot be
	 * compared without converting one of them.
	 */
	private long absBillToCustNr;
	private String plantNumber;
	private String customerName;
	/**
	 * Address, zip code, city and country code are kept as separate strings, not as one formatted
	 * address, and are handed back as they were set.
	 */
	private String address;
	private String zipcode;
	private String city;
	private String countrycode;
	private String phonenumber;
	/**
	 * The chain and national account codes are plain strings with no lookup behind them here, so
	 * an unknown code is stored as readily as a known one.
	 */
	private String chainCode;
	private String nationalAccountCode;

	public CustomerInterface()
	{
	}

	public CustomerInterface(long id)
	{
		super(id);
	}

	public int getInsertStatus()
	{
		return insertStatus;
	}

	public void setInsertStatus(int insertStatus)
	{
		this.insertStatus = insertStatus;
	}

	public void setAbsDelToCustNr(String absDelToCustNr)
	{
		this.absDelToCustNr = absDelToCustNr;
	}

	public void setRecNum(String recNum)
	{
		this.recNum = recNum;
	}

	public long getAbsBillToCustNr()
	{
		return absBillToCustNr;
	}

	public void setAbsBillToCustNr(long absBillToCustNr)
	{
		this.absBillToCustNr = absBillToCustNr;
	}

	public String getPlantNumber()
	{
		return plantNumber;
	}

	public void setPlantNumber(String plantNumber)
	{
		this.plantNumber = plantNumber;
	}

	public String getAbsDelToCustNr()
	{
		return absDelToCustNr;
	}

	public String getRecNum()
	{
		return recNum;
	}

	public String getCustomerName()
	{
		return customerName;
	}

	public void setCustomerName(String customerName)
	{
		this.customerName = customerName;
	}

	public String getAddress()
	{
		return address;
	}

	public void setAddress(String address)
	{
		this.address = address;
	}

	public String getZipcode()
	{
		return zipcode;
	}

	public void setZipcode(String zipcode)
	{
		this.zipcode = zipcode;
	}

	public String getCity()
	{
		return city;
	}

	public void setCity(String city)
	{
		this.city = city;
	}

	public String getCountrycode()
	{
		return countrycode;
	}

	public void setCountrycode(String countrycode)
	{
		this.countrycode = countrycode;
	}

	public String getPhonenumber()
	{
		return phonenumber;
	}

	public void setPhonenumber(String phonenumber)
	{
		this.phonenumber = phonenumber;
	}

	public String getChainCode()
	{
		return chainCode;
	}

	public void setChainCode(String chainCode)
	{
		this.chainCode = chainCode;
	}

	public String getNationalAccountCode()
	{
		return nationalAccountCode;
	}

	public void setNationalAccountCode(String nationalAccountCode)
	{
		this.nationalAccountCode = nationalAccountCode;
	}
}
