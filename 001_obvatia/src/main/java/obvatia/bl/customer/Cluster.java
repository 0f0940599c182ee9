/*
 * Persistent record that adds a code and an InvoiceFrequency to PersistentObjectDesc. Both are
 * plain fields, stored as given and null until set.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.billing.InvoiceFrequency;

public class Cluster extends PersistentObjectDesc
{
	private static final long serialVersionUID = 1L;

	private String code;
	private InvoiceFrequency invoiceFrequency;

	public Cluster()
	{
	}

	public Cluster(long id)
	{
		super(id);
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public InvoiceFrequency getInvoiceFrequency()
	{
		return invoiceFrequency;
	}

	public void setInvoiceFrequency(InvoiceFrequency invoiceFrequency)
	{
		this.invoiceFrequency = invoiceFrequency;
	}
}
