/*
 * Holds a customer's down payment: an amount as a double, a cost center, payment terms, and a
 * start and an end date as java.sql.Date. CustomerDownPaymentInvLine refers back to it to tie it
 * to invoice lines.
 */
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
	private Date endDate;
	private PaymentTerms paymentTerms;

	public CustomerDownPayment()
	{
	}

	public CustomerDownPayment(long id)
	{
		super(id);
	}

	public Customer getCustomer()
	{
		return customer;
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

	public void setAmount(double amount)
	{
		this.amount = amount;
	}

	public void setStartDate(Date startDate)
	{
		// The Date passed in is stored as is, not copied, so calling setTime on it later also
		// moves this down payment's start date.
		this.startDate = startDate;
	}

	public void setCostCenter(CostCenter costCenter)
	{
		this.costCenter = costCenter;
	}

	public Date getEndDate()
	{
		return endDate;
	}

	public void setEndDate(Date endDate)
	{
		this.endDate = endDate;
	}

	public PaymentTerms getPaymentTerms()
	{
		return paymentTerms;
	}

	public void setPaymentTerms(PaymentTerms paymentTerms)
	{
		this.paymentTerms = paymentTerms;
	}
}
