/*
 * A customer's delivery point. It holds the delivery address and whether that is the customer's
 * own, a previous address, a contact person, a code and description, and break start and end
 * times. It also holds opening hours, two e-mail flags, a signature barcode, and a GPS position
 * with its timestamp. Setters store their argument and getters return it, with no cross-checks
 * between fields, for example that the break starts before it ends. Every field except active
 * starts at its Java default.
 */
package obvatia.bl.customer;

import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;
import obvatia.bl.PersistentObjectDesc;

public class DeliveryPoint extends PersistentObjectDesc
{
	private static final long serialVersionUID = 1L;

	private Customer customer;
	private Address deliveryAddress;
	/**
	 * Set independently of deliveryAddress; nothing in this class ties the flag to the address it
	 * holds.
	 */
	private boolean ownAddress;
	private Time breakEndTime;
	private Time breakStartTime;
	private ContactPerson contactPerson;
	private String code;
	private String description;
	// a new one (added on its screen) is active
	private boolean active = true;
	/**
	 * Null until setOpeningHours is called. The getter returns the stored list itself, so callers
	 * that edit it change this point's hours.
	 */
	private ArrayList<DeliveryPointOpeningHour> openingHours;
	/**
	 * Kept beside deliveryAddress. setDeliveryAddress does not move the old address here, so
	 * callers that want the previous address kept must set both.
	 */
	private Address prevAddress;
	private String sortAddress;
	private boolean consignmentnoteToEmail;
	private String signatureBarcode;
	private boolean cNTUsageReportToEmail;
	/**
	 * A java.sql.Date, which holds only the day; the break times, by contrast, use java.sql.Time.
	 */
	private Date gpsTimestamp;
	/**
	 * Longitude and latitude are stored as the strings given, with no parsing or range check, so a
	 * malformed value surfaces only where it is read.
	 */
	private String gpsLongitude;
	private String gpsLatitude;

	public DeliveryPoint()
	{
	}

	public DeliveryPoint(long id)
	{
		super(id);
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}

	public Address getDeliveryAddress()
	{
		return deliveryAddress;
	}

	public void setDeliveryAddress(Address deliveryAddress)
	{
		this.deliveryAddress = deliveryAddress;
	}

	public boolean isOwnAddress()
	{
		return ownAddress;
	}

	public void setOwnAddress(boolean ownAddress)
	{
		this.ownAddress = ownAddress;
	}

	public Time getBreakEndTime()
	{
		return breakEndTime;
	}

	public void setBreakEndTime(Time breakEndTime)
	{
		this.breakEndTime = breakEndTime;
	}

	public Time getBreakStartTime()
	{
		return breakStartTime;
	}

	public void setBreakStartTime(Time breakStartTime)
	{
		this.breakStartTime = breakStartTime;
	}

	public ContactPerson getContactPerson()
	{
		return contactPerson;
	}

	public void setContactPerson(ContactPerson contactPerson)
	{
		this.contactPerson = contactPerson;
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public ArrayList<DeliveryPointOpeningHour> getOpeningHours()
	{
		return openingHours;
	}

	public void setOpeningHours(ArrayList<DeliveryPointOpeningHour> openingHours)
	{
		this.openingHours = openingHours;
	}

	public Address getPrevAddress()
	{
		return prevAddress;
	}

	public void setPrevAddress(Address prevAddress)
	{
		this.prevAddress = prevAddress;
	}

	public String getSortAddress()
	{
		return sortAddress;
	}

	public void setSortAddress(String sortAddress)
	{
		this.sortAddress = sortAddress;
	}

	public boolean isConsignmentnoteToEmail()
	{
		return consignmentnoteToEmail;
	}

	public void setConsignmentnoteToEmail(boolean consignmentnoteToEmail)
	{
		this.consignmentnoteToEmail = consignmentnoteToEmail;
	}

	public String getSignatureBarcode()
	{
		return signatureBarcode;
	}

	public void setSignatureBarcode(String signatureBarcode)
	{
		this.signatureBarcode = signatureBarcode;
	}

	public boolean iscNTUsageReportToEmail()
	{
		return cNTUsageReportToEmail;
	}

	public void setcNTUsageReportToEmail(boolean cNTUsageReportToEmail)
	{
		this.cNTUsageReportToEmail = cNTUsageReportToEmail;
	}

	public Date getGpsTimestamp()
	{
		return gpsTimestamp;
	}

	public void setGpsTimestamp(Date gpsTimestamp)
	{
		this.gpsTimestamp = gpsTimestamp;
	}

	public String getGpsLongitude()
	{
		return gpsLongitude;
	}

	public void setGpsLongitude(String gpsLongitude)
	{
		this.gpsLongitude = gpsLongitude;
	}

	public String getGpsLatitude()
	{
		return gpsLatitude;
	}

	public void setGpsLatitude(String gpsLatitude)
	{
		this.gpsLatitude = gpsLatitude;
	}
}
