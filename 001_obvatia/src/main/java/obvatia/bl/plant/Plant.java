/*
 * Persistent plant with its contact data, address, country, language, time zone, e-mail, a
 * TurnoverGroup reference and two raw lists of related objects. A new plant gets its starting
 * values from fillDefaultValues, and everything else is set through the setters.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Language;
import java.util.ArrayList;
import obvatia.bl.billing.TurnoverGroup;

public class Plant extends PersistentObjectDesc
{
	private static final long serialVersionUID = 1L;

	/**
	 * Raw lists, so their element types are not fixed, and the setters keep the caller's list
	 * rather than a copy. PlantMgr.getAllPlantDepartments returns departments by plant ID without
	 * filling allPlantDepartments.
	 */
	private ArrayList plantScrutinyChecks;

	private ArrayList allPlantDepartments;
	private String eMail;
	private TurnoverGroup roundAmntTurnoverGroup;

	private Address address;
	private String code;
	private Country country;
	private String faxNo;
	private Language language;
	private String name;
	private int number;
	private String phoneNo;
	/**
	 * timezone holds a time zone ID string. timezoneHrsDiff is a separate hour count that nothing
	 * in this class derives from it.
	 */
	private String timezone;
	private int timezoneHrsDiff;
	private boolean active;

	public Plant()
	{
	}

	public Plant(long id)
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

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public Country getCountry()
	{
		return country;
	}

	public void setCountry(Country country)
	{
		this.country = country;
	}

	public String getFaxNo()
	{
		return faxNo;
	}

	public void setFaxNo(String faxNo)
	{
		this.faxNo = faxNo;
	}

	public Language getLanguage()
	{
		return language;
	}

	public void setLanguage(Language language)
	{
		this.language = language;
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

	public String getPhoneNo()
	{
		return phoneNo;
	}

	public void setPhoneNo(String phoneNo)
	{
		this.phoneNo = phoneNo;
	}

	public String getTimezone()
	{
		return timezone;
	}

	public void setTimezone(String timezone)
	{
		this.timezone = timezone;
	}

	public int getTimezoneHrsDiff()
	{
		return timezoneHrsDiff;
	}

	public void setTimezoneHrsDiff(int timezoneHrsDiff)
	{
		this.timezoneHrsDiff = timezoneHrsDiff;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	/**
	 * The values of a new plant: active, in the server's time zone.
	 */
	public void fillDefaultValues()
	{
		active = true;
		// Takes the ID of the JVM's default time zone, such as Europe/Amsterdam on a server set to
		// that zone, so a new plant follows the server's zone until it is changed.
		timezone = java.util.TimeZone.getDefault().getID();
		// Set to 0 whatever zone was picked above; it is not computed from that zone's offset.
		timezoneHrsDiff = 0;
	}

	public ArrayList getAllPlantDepartments()
	{
		return allPlantDepartments;
	}

	public void setAllPlantDepartments(ArrayList allPlantDepartments)
	{
		this.allPlantDepartments = allPlantDepartments;
	}

	public String getEMail()
	{
		return eMail;
	}

	public void setEMail(String eMail)
	{
		this.eMail = eMail;
	}

	public TurnoverGroup getRoundAmntTurnoverGroup()
	{
		return roundAmntTurnoverGroup;
	}

	public void setRoundAmntTurnoverGroup(TurnoverGroup roundAmntTurnoverGroup)
	{
		this.roundAmntTurnoverGroup = roundAmntTurnoverGroup;
	}

	public ArrayList getPlantScrutinyChecks()
	{
		return plantScrutinyChecks;
	}

	public void setPlantScrutinyChecks(ArrayList plantScrutinyChecks)
	{
		this.plantScrutinyChecks = plantScrutinyChecks;
	}
}
