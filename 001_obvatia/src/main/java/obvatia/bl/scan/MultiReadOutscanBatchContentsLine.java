/*
 * Describes one line of a multi-read outscan batch: the customer, department and route an item
 * goes to, its delivery date, the wearer name and a quantity. Every field is filled through a
 * setter after the no-arg constructor and read back unchanged; nothing is validated or derived.
 */
package obvatia.bl.scan;

import java.io.Serializable;
import java.sql.Date;

public class MultiReadOutscanBatchContentsLine implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Customer, department and route each appear twice, as a long id and as a separate number. The
	 * two are set independently, so a caller must fill both from the same record to keep them
	 * matching.
	 */
	private long customerID;
	private String customerName;
	private long customerNumber;
	/**
	 * The Date reference is stored, not copied.
	 */
	private Date deliveryDate;
	private String departmentDescription;
	private long departmentID;
	private int departmentNumber;
	private String routeDescription;
	private long routeID;
	private int routeNumber;
	/**
	 * Numeric fields start at 0, so a line whose quantity was never set cannot be told apart from
	 * a real zero.
	 */
	private long quantity;
	private String wearerName;

	public MultiReadOutscanBatchContentsLine()
	{
	}

	public long getCustomerID()
	{
		return customerID;
	}

	public void setCustomerID(long customerID)
	{
		this.customerID = customerID;
	}

	public String getCustomerName()
	{
		return customerName;
	}

	public void setCustomerName(String customerName)
	{
		this.customerName = customerName;
	}

	public long getCustomerNumber()
	{
		return customerNumber;
	}

	public void setCustomerNumber(long customerNumber)
	{
		this.customerNumber = customerNumber;
	}

	public Date getDeliveryDate()
	{
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate)
	{
		this.deliveryDate = deliveryDate;
	}

	public String getDepartmentDescription()
	{
		return departmentDescription;
	}

	public void setDepartmentDescription(String departmentDescription)
	{
		this.departmentDescription = departmentDescription;
	}

	public long getDepartmentID()
	{
		return departmentID;
	}

	public void setDepartmentID(long departmentID)
	{
		this.departmentID = departmentID;
	}

	public int getDepartmentNumber()
	{
		return departmentNumber;
	}

	public void setDepartmentNumber(int departmentNumber)
	{
		this.departmentNumber = departmentNumber;
	}

	public String getRouteDescription()
	{
		return routeDescription;
	}

	public void setRouteDescription(String routeDescription)
	{
		this.routeDescription = routeDescription;
	}

	public long getRouteID()
	{
		return routeID;
	}

	public void setRouteID(long routeID)
	{
		this.routeID = routeID;
	}

	public int getRouteNumber()
	{
		return routeNumber;
	}

	public void setRouteNumber(int routeNumber)
	{
		this.routeNumber = routeNumber;
	}

	public void setQuantity(long quantity)
	{
		this.quantity = quantity;
	}

	public void setWearerName(String wearerName)
	{
		this.wearerName = wearerName;
	}

	public long getQuantity()
	{
		return quantity;
	}

	public String getWearerName()
	{
		return wearerName;
	}
}
