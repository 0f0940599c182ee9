package obvatia.bl.customer;

import java.sql.Date;
import java.sql.Timestamp;

public class CustomerWashPrice extends GenericWashPrice
{
	private static final long serialVersionUID = 1L;

	private ProductListPerCustomer productListPerCustomer;
	private Date ratificationStartDate;
	private long ratificationUserID;
	private Timestamp ratificationTimestamp;

	public CustomerWashPrice()
	{
	}

	public CustomerWashPrice(long id)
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

	public Date getRatificationStartDate()
	{
		return ratificationStartDate;
	}

	public long getRatificationUserID()
	{
		return ratificationUserID;
	}

	public Timestamp getRatificationTimestamp()
	{
		return ratificationTimestamp;
	}
}
