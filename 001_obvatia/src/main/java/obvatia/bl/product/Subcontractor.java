/*
 * Holds a subcontractor's contact details, its address and country, its active and inactive dates
 * and the list of treatments it carries out. All members are plain accessors that keep references
 * as given, so any list or date passed in stays shared with the caller.
 */
package obvatia.bl.product;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Country;

public class Subcontractor extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private Address address;
	/**
	 * Typed to TreatmentsPerSubcontractor entries, unlike the raw lists elsewhere in this package;
	 * it may be null until set.
	 */
	private ArrayList<TreatmentsPerSubcontractor> allTreatmentsType;
	private Country country;
	/**
	 * java.sql.Date values that may be null until set; nothing here checks that the active date
	 * comes before the inactive one.
	 */
	private Date dateActive;
	private Date dateInactive;
	private String eMail;
	private String fax;
	private String name;
	/**
	 * An int, so a new object starts with number 0 until set.
	 */
	private int number;
	private String phone;
	private String webSite;

	public Subcontractor()
	{
		super();
	}

	public Subcontractor(long id)
	{
		super(id);
	}

	public Address getAddress()
	{
		return address;
	}

	public void setAddress(Address address)
	{
		this.address = address;
	}

	public ArrayList<TreatmentsPerSubcontractor> getAllTreatmentsType()
	{
		return allTreatmentsType;
	}

	public void setAllTreatmentsType(ArrayList<TreatmentsPerSubcontractor> allTreatmentsType)
	{
		this.allTreatmentsType = allTreatmentsType;
	}

	public Country getCountry()
	{
		return country;
	}

	public void setCountry(Country country)
	{
		this.country = country;
	}

	public Date getDateActive()
	{
		return dateActive;
	}

	public void setDateActive(Date dateActive)
	{
		this.dateActive = dateActive;
	}

	public Date getDateInactive()
	{
		return dateInactive;
	}

	public void setDateInactive(Date dateInactive)
	{
		this.dateInactive = dateInactive;
	}

	public String getEMail()
	{
		return eMail;
	}

	public void setEMail(String eMail)
	{
		this.eMail = eMail;
	}

	public String getFax()
	{
		return fax;
	}

	public void setFax(String fax)
	{
		this.fax = fax;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getNumber()
	{
		return number;
	}

	public void setNumber(int number)
	{
		this.number = number;
	}

	public String getPhone()
	{
		return phone;
	}

	public void setPhone(String phone)
	{
		this.phone = phone;
	}

	public String getWebSite()
	{
		return webSite;
	}

	public void setWebSite(String webSite)
	{
		this.webSite = webSite;
	}
}
