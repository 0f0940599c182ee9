/*
 * Holds a sales price of a general price list for a product and size, together with a volume and
 * who created and who ratified the price and when. It extends GenericPrice directly, so it keeps
 * its own copies of the creation and ratification fields that GenericWashPrice also declares. All
 * fields are plain values filled through setters, and nothing is computed from them.
 */
package obvatia.bl.customer;

import java.sql.Date;
import java.sql.Timestamp;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class GeneralSalesPrice extends GenericPrice
{
	private static final long serialVersionUID = 1L;

	/**
	 * The volume is an int and reads as 0 when it was never set.
	 */
	private int volume;
	/**
	 * The user IDs are primitive longs, so an unset user reads as 0, while the timestamps and the
	 * ratification start date read as null.
	 */
	private long creationUserID;
	private Timestamp creationTimestamp;
	/**
	 * A java.sql.Date holds the ratification start as a day without a time, while the creation and
	 * ratification moments are Timestamps.
	 */
	private Date ratificationStartDate;
	private long ratificationUserID;
	private Timestamp ratificationTimestamp;
	private Product product;
	private SizeDefinition sizeDefinition;

	public GeneralSalesPrice()
	{
	}

	public GeneralSalesPrice(long id)
	{
		super(id);
	}

	public int getVolume()
	{
		return volume;
	}

	public void setVolume(int volume)
	{
		this.volume = volume;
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

	public Product getProduct()
	{
		return product;
	}

	public void setProduct(Product product)
	{
		this.product = product;
	}

	public SizeDefinition getSizeDefinition()
	{
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition)
	{
		this.sizeDefinition = sizeDefinition;
	}
}
