/*
 * Base of the washing prices. To a price it adds a price type, an end date, and who created and
 * who ratified the price and when. All fields are plain values set through setters, and the class
 * computes nothing from them.
 */
package obvatia.bl.customer;

import java.sql.Date;
import java.sql.Timestamp;

public class GenericWashPrice extends GenericPrice
{
	private static final long serialVersionUID = 1L;

	private int priceType;
	private Date ratificationStartDate;
	private long ratificationUserID;
	private Timestamp ratificationTimestamp;
	/**
	 * The user IDs are primitive longs that read as 0 when unset, while the dates and timestamps
	 * read as null.
	 */
	private long creationUserID;
	private Timestamp creationTimestamp;
	/**
	 * The end date pairs with the inherited start date. Nothing here checks their order, and a
	 * null end date is allowed.
	 */
	private Date endDate;

	public GenericWashPrice()
	{
	}

	public GenericWashPrice(long id)
	{
		super(id);
	}

	public int getPriceType()
	{
		return priceType;
	}

	public void setPriceType(int priceType)
	{
		this.priceType = priceType;
	}

	public Date getRatificationStartDate()
	{
		return ratificationStartDate;
	}

	public void setRatificationStartDate(Date ratificationStartDate)
	{
		this.ratificationStartDate = ratificationStartDate;
	}

	public long getRatificationUserID()
	{
		return ratificationUserID;
	}

	public void setRatificationUserID(long ratificationUserID)
	{
		this.ratificationUserID = ratificationUserID;
	}

	public Timestamp getRatificationTimestamp()
	{
		return ratificationTimestamp;
	}

	public void setRatificationTimestamp(Timestamp ratificationTimestamp)
	{
		this.ratificationTimestamp = ratificationTimestamp;
	}

	public long getCreationUserID()
	{
		return creationUserID;
	}

	public void setCreationUserID(long creationUserID)
	{
		this.creationUserID = creationUserID;
	}

	public Timestamp getCreationTimestamp()
	{
		return creationTimestamp;
	}

	public void setCreationTimestamp(Timestamp creationTimestamp)
	{
		this.creationTimestamp = creationTimestamp;
	}

	public Date getEndDate()
	{
		return endDate;
	}

	public void setEndDate(Date endDate)
	{
		this.endDate = endDate;
	}
}
