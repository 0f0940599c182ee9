/*
 * Ties a CGPBatch to a customer link, a delivery date and a route, one record per entry, persisted
 * through PersistentObject. Several of these records can point at the same batch, because each
 * holds the batch by plain reference and nothing here enforces one-to-one.
 */
package obvatia.bl.scan;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.delivery.Route;

public class CGPBatchContents extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private CGPBatch cgpBatch;
	private CustomerLink customerLink;
	private Date deliveryDate;
	private Route route;

	public CGPBatchContents()
	{
		super();
	}

	public CGPBatchContents(long id)
	{
		super(id);
	}

	public CGPBatch getCgpBatch()
	{
		return cgpBatch;
	}

	public void setCgpBatch(CGPBatch cgpBatch)
	{
		this.cgpBatch = cgpBatch;
	}

	public CustomerLink getCustomerLink()
	{
		return customerLink;
	}

	public void setCustomerLink(CustomerLink customerLink)
	{
		this.customerLink = customerLink;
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
}
