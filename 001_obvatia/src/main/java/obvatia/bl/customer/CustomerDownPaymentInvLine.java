/*
 * Links one CustomerDownPayment to two lines of type InvoiceLineVarious, an invoice line and a
 * credit invoice line. Each link is a plain reference set and read through its own accessors.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLineVarious;

public class CustomerDownPaymentInvLine extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private CustomerDownPayment customerDownPayment;
	private InvoiceLineVarious invoiceLine;
	/**
	 * Held apart from invoiceLine so one record can point at both lines at once; either stays null
	 * until it is set.
	 */
	private InvoiceLineVarious creditInvoiceLine;

	public CustomerDownPaymentInvLine()
	{
	}

	public CustomerDownPaymentInvLine(long id)
	{
		super(id);
	}

	public CustomerDownPayment getCustomerDownPayment()
	{
		return customerDownPayment;
	}

	public void setCustomerDownPayment(CustomerDownPayment customerDownPayment)
	{
		this.customerDownPayment = customerDownPayment;
	}

	public InvoiceLineVarious getInvoiceLine()
	{
		return invoiceLine;
	}

	public void setInvoiceLine(InvoiceLineVarious invoiceLine)
	{
		this.invoiceLine = invoiceLine;
	}

	public InvoiceLineVarious getCreditInvoiceLine()
	{
		return creditInvoiceLine;
	}

	public void setCreditInvoiceLine(InvoiceLineVarious creditInvoiceLine)
	{
		this.creditInvoiceLine = creditInvoiceLine;
	}
}
