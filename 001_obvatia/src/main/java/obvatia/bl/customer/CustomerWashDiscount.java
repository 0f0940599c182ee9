/*
 * A customer's wash discount for one product list per customer, built on GenericDiscount, with the
 * creation and ratification details added. The three convenience constructors build on one
 * another. The first sets the discount, start date and product list. The second also sets the
 * creation user and time. The third runs the second and then adds the ratification fields. Fields
 * a constructor does not take stay at their Java defaults, so a discount made with the first or
 * second constructor has ratification user 0 and null ratification dates.
 */
package obvatia.bl.customer;

import java.sql.Date;
import java.sql.Timestamp;

public class CustomerWashDiscount extends GenericDiscount
{
	private static final long serialVersionUID = 1L;

	/**
	 * The product list per customer that the discount applies to; null until set.
	 */
	private ProductListPerCustomer productListPerCustomer;
	private long creationUserID;
	private Timestamp creationTimestamp;
	private Date ratificationStartDate;
	private long ratificationUserID;
	private Timestamp ratificationTimestamp;

	public CustomerWashDiscount()
	{
	}

	public CustomerWashDiscount(long id)
	{
		super(id);
	}

	public ProductListPerCustomer getProductListPerCustomer()
	{
		return productListPerCustomer;
	}

	public void setProductListPerCustomer(ProductListPerCustomer productListPerCustomer)
	{
		this.productListPerCustomer = productListPerCustomer;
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

	/**
	 * setDiscount and setStartDate are not declared in this class. They are called after
	 * super(id), so they act on the fields GenericDiscount provides.
	 */
	public CustomerWashDiscount(long id, double discount, Date startDate, ProductListPerCustomer productListPerCustomer)
	{
		super(id);
		setDiscount(discount);
		setStartDate(startDate);
		setProductListPerCustomer(productListPerCustomer);
	}

	public CustomerWashDiscount(long id, double discount, Date startDate, ProductListPerCustomer productListPerCustomer, long creationUserID,
			Timestamp creationTimestamp)
	{
		super(id);
		setDiscount(discount);
		setStartDate(startDate);
		setProductListPerCustomer(productListPerCustomer);
		setCreationUserID(creationUserID);
		setCreationTimestamp(creationTimestamp);
	}

	/**
	 * Chains to the six-argument constructor through this(...), so any change to how that
	 * constructor sets the base and creation fields carries over here.
	 */
	public CustomerWashDiscount(long id, double discount, Date startDate, ProductListPerCustomer productListPerCustomer, long creationUserID,
			Timestamp creationTimestamp, Date ratificationStartDate, long ratificationUserID, Timestamp ratificationTimestamp)
	{
		this(id, discount, startDate, productListPerCustomer, creationUserID, creationTimestamp);
		setRatificationStartDate(ratificationStartDate);
		setRatificationUserID(ratificationUserID);
		setRatificationTimestamp(ratificationTimestamp);
	}
}
