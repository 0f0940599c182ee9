/*
 * Order placed through the web: a header with the web user, order number, customer reference,
 * delivery date, a status code and an overrule value, together with its lines. The line list is an
 * untyped ArrayList held and returned by reference, so a caller that changes the returned list
 * changes this order's lines. The two sides of the order-to-line link are not kept in step here,
 * because each WebOrderLine has its own setWebOrder.
 */
package obvatia.bl.product;

import java.sql.Timestamp;
import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.WEBUser;

public class WebOrder extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private String customerReference;
	private java.sql.Date deliveryDate;
	private String overruleDelStd;
	private int status;
	/**
	 * Null until setWebOrderLines is called, so callers cannot count on an empty list.
	 */
	private ArrayList webOrderLines;
	private long webOrderNumber;
	private WEBUser webUser;

	public WebOrder()
	{
		super();
	}

	public WebOrder(long id)
	{
		super(id);
	}

	public String getCustomerReference()
	{
		return customerReference;
	}

	public void setCustomerReference(String customerReference)
	{
		this.customerReference = customerReference;
	}

	public java.sql.Date getDeliveryDate()
	{
		return deliveryDate;
	}

	public void setDeliveryDate(java.sql.Date deliveryDate)
	{
		this.deliveryDate = deliveryDate;
	}

	public String getOverruleDelStd()
	{
		return overruleDelStd;
	}

	public void setOverruleDelStd(String overruleDelStd)
	{
		this.overruleDelStd = overruleDelStd;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public ArrayList getWebOrderLines()
	{
		return webOrderLines;
	}

	public void setWebOrderLines(ArrayList webOrderLines)
	{
		this.webOrderLines = webOrderLines;
	}

	public long getWebOrderNumber()
	{
		return webOrderNumber;
	}

	public void setWebOrderNumber(long webOrderNumber)
	{
		this.webOrderNumber = webOrderNumber;
	}

	public WEBUser getWebUser()
	{
		return webUser;
	}

	public void setWebUser(WEBUser webUser)
	{
		this.webUser = webUser;
	}
}
