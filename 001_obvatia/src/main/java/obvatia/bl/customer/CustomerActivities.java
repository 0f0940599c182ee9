package obvatia.bl.customer;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.product.Activity;

public class CustomerActivities extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private Customer customer;
	private Date cutOffDate;
	private boolean finalInvoiceCreated;
	private Date fromDateInAdvance;
	private Date toDateInAdvance;
	private Activity activity;
	private String processBusinessUnit;
	private String invoiceBusinessUnit;
	private String internalProcessingBU;
	private boolean includeNotActivityRelCharges;
	private InvoiceFrequency invoiceFrequency;

	public CustomerActivities()
	{
	}

	public CustomerActivities(long id)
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

	public Date getCutOffDate()
	{
		return cutOffDate;
	}

	public void setCutOffDate(Date cutOffDate)
	{
		this.cutOffDate = cutOffDate;
	}

	public void setFinalInvoiceCreated(boolean finalInvoiceCreated)
	{
		this.finalInvoiceCreated = finalInvoiceCreated;
	}

	public void setFromDateInAdvance(Date fromDateInAdvance)
	{
		this.fromDateInAdvance = fromDateInAdvance;
	}

	public void setToDateInAdvance(Date toDateInAdvance)
	{
		this.toDateInAdvance = toDateInAdvance;
	}

	public Activity getActivity()
	{
		return activity;
	}

	public void setActivity(Activity activity)
	{
		this.activity = activity;
	}

	public String getProcessBusinessUnit()
	{
		return processBusinessUnit;
	}

	public String getInvoiceBusinessUnit()
	{
		return invoiceBusinessUnit;
	}

	public String getInternalProcessingBU()
	{
		return internalProcessingBU;
	}

	public boolean isIncludeNotActivityRelCharges()
	{
		return includeNotActivityRelCharges;
	}

	public InvoiceFrequency getInvoiceFrequency()
	{
		return invoiceFrequency;
	}
}
