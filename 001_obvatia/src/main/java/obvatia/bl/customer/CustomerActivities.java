/*
 * Stores one customer's settings for one activity as a persistent record. These settings cover
 * which business units process, invoice and internally handle the activity, how often and up to
 * which cut-off date it is billed, and whether charges not tied to an activity are included. Each
 * setter assigns its argument directly, with no checks, so null is accepted.
 */
package obvatia.bl.customer;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Activity;

public class CustomerActivities extends PersistentObject
{
	/**
	 * Kept fixed so that serialized instances stay readable; changing it makes earlier serialized
	 * forms fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private Customer customer;
	/**
	 * java.sql.Date maps directly onto SQL DATE values, as do the two in-advance dates below.
	 */
	private Date cutOffDate;
	/**
	 * Both boolean flags start as false until their setters are called.
	 */
	private boolean finalInvoiceCreated;
	private Date fromDateInAdvance;
	private Date toDateInAdvance;
	private Activity activity;
	private BusinessUnit processBusinessUnit;
	private BusinessUnit invoiceBusinessUnit;
	private BusinessUnit internalProcessingBU;
	private boolean includeNotActivityRelCharges;
	private InvoiceFrequency invoiceFrequency;

	public CustomerActivities()
	{
	}

	/**
	 * Passes the identifier to PersistentObject; the no-argument constructor instead leaves the
	 * identifier to that superclass's default.
	 */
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

	public BusinessUnit getProcessBusinessUnit()
	{
		return processBusinessUnit;
	}

	public void setProcessBusinessUnit(BusinessUnit processBusinessUnit)
	{
		this.processBusinessUnit = processBusinessUnit;
	}

	public BusinessUnit getInvoiceBusinessUnit()
	{
		return invoiceBusinessUnit;
	}

	public void setInvoiceBusinessUnit(BusinessUnit invoiceBusinessUnit)
	{
		this.invoiceBusinessUnit = invoiceBusinessUnit;
	}

	public BusinessUnit getInternalProcessingBU()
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

	public void setInternalProcessingBU(BusinessUnit internalProcessingBU)
	{
		this.internalProcessingBU = internalProcessingBU;
	}

	public void setIncludeNotActivityRelCharges(boolean includeNotActivityRelCharges)
	{
		this.includeNotActivityRelCharges = includeNotActivityRelCharges;
	}

	public void setInvoiceFrequency(InvoiceFrequency invoiceFrequency)
	{
		this.invoiceFrequency = invoiceFrequency;
	}
}
