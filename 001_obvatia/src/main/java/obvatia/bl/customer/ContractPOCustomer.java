/*
 * Holds a purchase order record tied to one ContractCustomer: the purchase order number, its start
 * and expiration dates, an invoiced amount and a separate start and end date pair for the record
 * itself. Every accessor reads or stores one field with no check, so dates may be null and the
 * amount may be any double, negative included.
 */
package obvatia.bl.customer;

import java.sql.Date;
import obvatia.bl.PersistentObject;

public class ContractPOCustomer extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private ContractCustomer contractCustomer;
	private Date startDate;
	private String purchaseOrderNumber;
	private Date expirationDate;
	private double invoicedAmount;
	/**
	 * A second start and end date pair, kept apart from startDate and expirationDate. No setter
	 * copies one pair into the other, so callers fill each pair themselves, and either pair may
	 * stay null while the other is set.
	 */
	private Date startDateContractPOCustomer;
	private Date endDateContractPOCustomer;

	public ContractPOCustomer()
	{
	}

	public ContractPOCustomer(long id)
	{
		super(id);
	}

	public void setContractCustomer(ContractCustomer contractCustomer)
	{
		this.contractCustomer = contractCustomer;
	}

	public void setStartDate(Date startDate)
	{
		this.startDate = startDate;
	}

	public void setPurchaseOrderNumber(String purchaseOrderNumber)
	{
		this.purchaseOrderNumber = purchaseOrderNumber;
	}

	public void setExpirationDate(Date expirationDate)
	{
		this.expirationDate = expirationDate;
	}

	public void setInvoicedAmount(double invoicedAmount)
	{
		this.invoicedAmount = invoicedAmount;
	}

	public Date getStartDateContractPOCustomer()
	{
		return startDateContractPOCustomer;
	}

	public void setStartDateContractPOCustomer(Date startDateContractPOCustomer)
	{
		this.startDateContractPOCustomer = startDateContractPOCustomer;
	}

	public Date getEndDateContractPOCustomer()
	{
		return endDateContractPOCustomer;
	}

	public void setEndDateContractPOCustomer(Date endDateContractPOCustomer)
	{
		this.endDateContractPOCustomer = endDateContractPOCustomer;
	}

	public ContractCustomer getContractCustomer()
	{
		return contractCustomer;
	}

	public Date getStartDate()
	{
		return startDate;
	}

	public String getPurchaseOrderNumber()
	{
		return purchaseOrderNumber;
	}

	public Date getExpirationDate()
	{
		return expirationDate;
	}

	public double getInvoicedAmount()
	{
		return invoicedAmount;
	}
}
