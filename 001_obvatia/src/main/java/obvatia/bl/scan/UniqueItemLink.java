/*
 * Persistent reference to a unique item that carries only its primary ID, planned delivery date
 * and customer-owned flag, with plain getters and setters. The return rent record points at an
 * item through it.
 */
package obvatia.bl.scan;

import java.sql.Date;
import obvatia.bl.PersistentObject;

public class UniqueItemLink extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private Date plannedDeliveryDate;
	private String primaryID;
	/**
	 * Primitive boolean, so a new link reads as not customer owned until it is set.
	 */
	private boolean customerOwned;

	public UniqueItemLink()
	{
		super();
	}

	public UniqueItemLink(long id)
	{
		super(id);
	}

	public Date getPlannedDeliveryDate()
	{
		return plannedDeliveryDate;
	}

	public void setPlannedDeliveryDate(Date plannedDeliveryDate)
	{
		this.plannedDeliveryDate = plannedDeliveryDate;
	}

	public String getPrimaryID()
	{
		return primaryID;
	}

	public void setPrimaryID(String primaryID)
	{
		this.primaryID = primaryID;
	}

	public boolean isCustomerOwned()
	{
		return customerOwned;
	}

	public void setCustomerOwned(boolean customerOwned)
	{
		this.customerOwned = customerOwned;
	}
}
