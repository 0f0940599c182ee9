/*
 * A customer's wash price for one product list per customer, built on GenericWashPrice. Only the
 * product list is declared here. The creation and ratification setters that the constructors call
 * come from the superclass chain. The constructors are layered: price, start date and list; then
 * the creation user and time as well; then the ratification fields, set after delegating to the
 * previous constructor.
 */
package obvatia.bl.customer;

import java.sql.Date;
import java.sql.Timestamp;

public class CustomerWashPrice extends GenericWashPrice
{
	private static final long serialVersionUID = 1L;

	private ProductListPerCustomer productListPerCustomer;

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

	public CustomerWashPrice(long id, double price, Date startDate, ProductListPerCustomer productListPerCustomer)
	{
		super(id);
		setPrice(price);
		setStartDate(startDate);
		setProductListPerCustomer(productListPerCustomer);
	}

	public CustomerWashPrice(long id, double price, Date startDate, ProductListPerCustomer productListPerCustomer, long creationUserID,
			Timestamp creationTimestamp)
	{
		super(id);
		setPrice(price);
		setStartDate(startDate);
		setProductListPerCustomer(productListPerCustomer);
		setCreationUserID(creationUserID);
		setCreationTimestamp(creationTimestamp);
	}

	/**
	 * Example: new CustomerWashPrice(5, 1.25, d, list, 7, t, rd, 8, rt) first runs the
	 * six-argument constructor with 5, 1.25, d, list, 7 and t, then sets rd, 8 and rt as the
	 * ratification start date, user and time.
	 */
	public CustomerWashPrice(long id, double price, Date startDate, ProductListPerCustomer productListPerCustomer, long creationUserID,
			Timestamp creationTimestamp, Date ratificationStartDate, long ratificationUserID, Timestamp ratificationTimestamp)
	{
		this(id, price, startDate, productListPerCustomer, creationUserID, creationTimestamp);
		setRatificationStartDate(ratificationStartDate);
		setRatificationUserID(ratificationUserID);
		setRatificationTimestamp(ratificationTimestamp);
	}
}
