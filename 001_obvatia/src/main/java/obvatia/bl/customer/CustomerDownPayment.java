package obvatia.bl.customer;

import java.sql.Date;
import obvatia.bl.PersistentObject;

public class CustomerDownPayment extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private Customer customer;
	private double amount;
	private Date startDate;
	private CostCenter costCenter;

	public CustomerDownPayment()
	{
	}

	public CustomerDownPayment(long id)
	{
		super(id);
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}

	public double getAmount()
	{
		return amount;
	}

	public Date getStartDate()
	{
		return startDate;
	}

	public CostCenter getCostCenter()
	{
		return costCenter;
	}
}
