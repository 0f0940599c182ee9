/*
 * Persisted sort box holding a box number and status, the CGPBatch it belongs to, a workstation,
 * and delivery data (customer, delivery date, route, route number and stop number), plus a sort
 * string and a volume. Customer and route are kept both as references and as plain numbers
 * (customerNumber, routeNumber). Each has its own setter and none updates the other, so callers
 * must set both to keep them consistent. CGPSortBoxUniqueItem links items to a box.
 */
package obvatia.bl.scan;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Route;

public class CGPSortBox extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private Customer customer;
	private long customerNumber;
	private Date deliveryDate;
	private Route route;
	private int boxNumber;
	private CGPBatch cgpBatch;
	private int routeNumber;
	/**
	 * Stored exactly as given; nothing in this class builds or checks it against the route, stop
	 * or customer fields.
	 */
	private String sortString;
	private int status;
	private int stopNumber;
	/**
	 * Single precision, unlike the double weight on CGPBatch, so sums taken across many boxes lose
	 * precision sooner.
	 */
	private float volume;
	private Workstation workstation;

	public CGPSortBox()
	{
		super();
	}

	public CGPSortBox(long id)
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

	public Route getRoute()
	{
		return route;
	}

	public void setRoute(Route route)
	{
		this.route = route;
	}

	public void setBoxNumber(int boxNumber)
	{
		this.boxNumber = boxNumber;
	}

	public void setCgpBatch(CGPBatch cgpBatch)
	{
		this.cgpBatch = cgpBatch;
	}

	public void setRouteNumber(int routeNumber)
	{
		this.routeNumber = routeNumber;
	}

	public void setSortString(String sortString)
	{
		this.sortString = sortString;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public void setStopNumber(int stopNumber)
	{
		this.stopNumber = stopNumber;
	}

	public void setVolume(float volume)
	{
		this.volume = volume;
	}

	public void setWorkstation(Workstation workstation)
	{
		this.workstation = workstation;
	}

	public int getBoxNumber()
	{
		return boxNumber;
	}

	public CGPBatch getCgpBatch()
	{
		return cgpBatch;
	}

	public int getRouteNumber()
	{
		return routeNumber;
	}

	public String getSortString()
	{
		return sortString;
	}

	public int getStatus()
	{
		return status;
	}

	public int getStopNumber()
	{
		return stopNumber;
	}

	public float getVolume()
	{
		return volume;
	}

	public Workstation getWorkstation()
	{
		return workstation;
	}
}
