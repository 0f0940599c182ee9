/*
 * A Serializable bundle of what a bag tag scan yields: the tag code, planned delivery date, route
 * control and stop, customer and department, a dip with an id, description and number, the packing
 * note, and pick-up stop, route and date. It also carries route display data (color, text color,
 * description, number and packing deadline), a priority, a stay number, a total bag count and a
 * scan time. Every field is a plain value with accessors and nothing is computed. Unset numbers
 * are 0 and unset references are null.
 */
package obvatia.bl.scan;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

public class BagTagScanInfo implements Serializable
{
	/**
	 * Kept constant so that streams written before a field was added can still be read, with the
	 * added field left at its default.
	 */
	private static final long serialVersionUID = 1L;

	private String bagTagIDCode;
	/**
	 * A date-only java.sql.Date, while deliveryDate is a Timestamp that also keeps the time of
	 * day.
	 */
	private Date bagTagPlannedDeliveryDate;
	private long bagTagRouteControlID;
	private long bagTagStopID;
	private long customerID;
	private String customerName;
	private long customerNumber;
	/**
	 * Held as free text; nothing here checks it against the dates.
	 */
	private String day;
	private Timestamp deliveryDate;
	private String departmentDescription;
	private long departmentNumber;
	private String dipDescription;
	private long dipID;
	/**
	 * Typed as Object, so any value is accepted and a reader must know what was stored in order to
	 * cast it.
	 */
	private Object dipNr;
	private long packingNoteID;
	private long pickUpRouteID;
	private int priority;
	/**
	 * Fully qualified because java.awt.Color is not imported. It is Serializable, so it is written
	 * along with this object, while the text color is kept as a plain int.
	 */
	private java.awt.Color routeColor;
	private String routeDesc;
	private long routeId;
	private int routeNumber;
	/**
	 * A java.sql.Time, which holds a time of day without a date.
	 */
	private Time routePackingDeadLine;
	private int routeTextColor;
	/**
	 * Typed as Object like dipNr, so the caller decides whether it holds a time, a timestamp or
	 * something else.
	 */
	private Object scanTime;
	private long stayNr;
	/**
	 * An int that is 0 until set; nothing here compares it with any count of scanned bags.
	 */
	private int totalBags;
	private Date pickUpDate;
	private long pickUpStopID;
	private long pikUpRouteID;

	public String getBagTagIDCode()
	{
		return bagTagIDCode;
	}

	public Date getBagTagPlannedDeliveryDate()
	{
		return bagTagPlannedDeliveryDate;
	}

	public void setBagTagPlannedDeliveryDate(Date bagTagPlannedDeliveryDate)
	{
		this.bagTagPlannedDeliveryDate = bagTagPlannedDeliveryDate;
	}

	public long getBagTagRouteControlID()
	{
		return bagTagRouteControlID;
	}

	public void setBagTagRouteControlID(long bagTagRouteControlID)
	{
		this.bagTagRouteControlID = bagTagRouteControlID;
	}

	public long getBagTagStopID()
	{
		return bagTagStopID;
	}

	public void setBagTagStopID(long bagTagStopID)
	{
		this.bagTagStopID = bagTagStopID;
	}

	public long getCustomerID()
	{
		return customerID;
	}

	public String getCustomerName()
	{
		return customerName;
	}

	public long getCustomerNumber()
	{
		return customerNumber;
	}

	public String getDay()
	{
		return day;
	}

	public void setDay(String day)
	{
		this.day = day;
	}

	public Timestamp getDeliveryDate()
	{
		return deliveryDate;
	}

	public String getDepartmentDescription()
	{
		return departmentDescription;
	}

	public long getDepartmentNumber()
	{
		return departmentNumber;
	}

	public String getDipDescription()
	{
		return dipDescription;
	}

	public long getDipID()
	{
		return dipID;
	}

	public Object getDipNr()
	{
		return dipNr;
	}

	public long getPackingNoteID()
	{
		return packingNoteID;
	}

	public long getPickUpRouteID()
	{
		return pickUpRouteID;
	}

	public int getPriority()
	{
		return priority;
	}

	public void setPriority(int priority)
	{
		this.priority = priority;
	}

	public java.awt.Color getRouteColor()
	{
		return routeColor;
	}

	public void setRouteColor(java.awt.Color routeColor)
	{
		this.routeColor = routeColor;
	}

	public String getRouteDesc()
	{
		return routeDesc;
	}

	public void setRouteDesc(String routeDesc)
	{
		this.routeDesc = routeDesc;
	}

	public long getRouteId()
	{
		return routeId;
	}

	public void setRouteId(long routeId)
	{
		this.routeId = routeId;
	}

	public int getRouteNumber()
	{
		return routeNumber;
	}

	public void setRouteNumber(int routeNumber)
	{
		this.routeNumber = routeNumber;
	}

	public Time getRoutePackingDeadLine()
	{
		return routePackingDeadLine;
	}

	public void setRoutePackingDeadLine(Time routePackingDeadLine)
	{
		this.routePackingDeadLine = routePackingDeadLine;
	}

	public int getRouteTextColor()
	{
		return routeTextColor;
	}

	public void setRouteTextColor(int routeTextColor)
	{
		this.routeTextColor = routeTextColor;
	}

	public Object getScanTime()
	{
		return scanTime;
	}

	public long getStayNr()
	{
		return stayNr;
	}

	public int getTotalBags()
	{
		return totalBags;
	}

	public void setPickUpDate(Date pickUpDate)
	{
		this.pickUpDate = pickUpDate;
	}

	public void setPickUpStopID(long pickUpStopID)
	{
		this.pickUpStopID = pickUpStopID;
	}

	public void setPikUpRouteID(long pikUpRouteID)
	{
		this.pikUpRouteID = pikUpRouteID;
	}

	public void setBagTagIDCode(String bagTagIDCode)
	{
		this.bagTagIDCode = bagTagIDCode;
	}

	public void setCustomerID(long customerID)
	{
		this.customerID = customerID;
	}

	public void setCustomerName(String customerName)
	{
		this.customerName = customerName;
	}

	public void setCustomerNumber(long customerNumber)
	{
		this.customerNumber = customerNumber;
	}

	public void setDepartmentDescription(String departmentDescription)
	{
		this.departmentDescription = departmentDescription;
	}

	public void setDepartmentNumber(long departmentNumber)
	{
		this.departmentNumber = departmentNumber;
	}

	public void setDipID(long dipID)
	{
		this.dipID = dipID;
	}

	public void setDipDescription(String dipDescription)
	{
		this.dipDescription = dipDescription;
	}

	public void setDipNr(Object dipNr)
	{
		this.dipNr = dipNr;
	}

	public void setPackingNoteID(long packingNoteID)
	{
		this.packingNoteID = packingNoteID;
	}

	public void setDeliveryDate(Timestamp deliveryDate)
	{
		this.deliveryDate = deliveryDate;
	}

	public void setStayNr(long stayNr)
	{
		this.stayNr = stayNr;
	}

	public void setScanTime(Object scanTime)
	{
		this.scanTime = scanTime;
	}

	public void setTotalBags(int totalBags)
	{
		this.totalBags = totalBags;
	}

	public Date getPickUpDate()
	{
		return pickUpDate;
	}

	public long getPickUpStopID()
	{
		return pickUpStopID;
	}
}
