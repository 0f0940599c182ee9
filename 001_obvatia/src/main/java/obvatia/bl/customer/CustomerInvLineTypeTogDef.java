/*
 * Ties a customer to a turnover group and an invoice line type, with a percentage held as a
 * double, each set and read through plain accessors.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.TurnoverGroup;

public class CustomerInvLineTypeTogDef extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private TurnoverGroup turnoverGroup;
	private InvoiceLineType invoiceLineType;
	/**
	 * A plain double with no range check; it is 0.0 until set.
	 */
	private double percentage;
	private Customer customer;

	public CustomerInvLineTypeTogDef()
	{
	}

	public CustomerInvLineTypeTogDef(long id)
	{
		super(id);
	}

	public TurnoverGroup getTurnoverGroup()
	{
		return turnoverGroup;
	}

	public void setTurnoverGroup(TurnoverGroup turnoverGroup)
	{
		this.turnoverGroup = turnoverGroup;
	}

	public InvoiceLineType getInvoiceLineType()
	{
		return invoiceLineType;
	}

	public void setInvoiceLineType(InvoiceLineType invoiceLineType)
	{
		this.invoiceLineType = invoiceLineType;
	}

	public double getPercentage()
	{
		return percentage;
	}

	public void setPercentage(double percentage)
	{
		this.percentage = percentage;
	}

	/**
	 * There is no setter for the customer among these accessors, so an object built by either
	 * constructor returns null here.
	 */
	public Customer getCustomer()
	{
		return customer;
	}
}
