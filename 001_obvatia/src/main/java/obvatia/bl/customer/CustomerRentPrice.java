package obvatia.bl.customer;

import java.sql.Date;
import java.sql.Timestamp;

public class CustomerRentPrice extends GenericRentPrice
{
	private static final long serialVersionUID = 1L;

	private int typeOfRent;
	private ProductListPerCustomer productListPerCustomer;
	private int invoiceFrequencyNumber;
	private double coefficient;
	private long creationUserID;
	private Timestamp creationTimestamp;
	private Date ratificationStartDate;
	private long ratificationUserID;
	private Timestamp ratificationTimestamp;

	public CustomerRentPrice()
	{
	}

	public CustomerRentPrice(long id)
	{
		super(id);
	}

	public void setTypeOfRent(int typeOfRent)
	{
		this.typeOfRent = typeOfRent;
	}

	public ProductListPerCustomer getProductListPerCustomer()
	{
		return productListPerCustomer;
	}

	public void setProductListPerCustomer(ProductListPerCustomer productListPerCustomer)
	{
		this.productListPerCustomer = productListPerCustomer;
	}

	public void setInvoiceFrequencyNumber(int invoiceFrequencyNumber)
	{
		this.invoiceFrequencyNumber = invoiceFrequencyNumber;
	}

	public double getCoefficient()
	{
		return coefficient;
	}

	public void setCoefficient(double coefficient)
	{
		this.coefficient = coefficient;
	}

	public void setCreationUserID(long creationUserID)
	{
		this.creationUserID = creationUserID;
	}

	public void setCreationTimestamp(Timestamp creationTimestamp)
	{
		this.creationTimestamp = creationTimestamp;
	}

	public void setRatificationStartDate(Date ratificationStartDate)
	{
		this.ratificationStartDate = ratificationStartDate;
	}

	public void setRatificationUserID(long ratificationUserID)
	{
		this.ratificationUserID = ratificationUserID;
	}

	public void setRatificationTimestamp(Timestamp ratificationTimestamp)
	{
		this.ratificationTimestamp = ratificationTimestamp;
	}
}
