/*
 * Persistent link between a contract and a customer, holding each both as a raw id and as an
 * object reference, plus a code, purchase-order details and dates. The ids and the references are
 * separate fields, so setting one never updates the other. A caller that changes the customer or
 * the contract must keep the matching id in step itself.
 */
package obvatia.bl.customer;

import java.sql.Date;
import obvatia.bl.PersistentObject;

public class ContractCustomer extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * Raw ids start at 0 until set, whereas the object references start at null.
	 */
	private long contractID;
	private long customerID;
	private Customer customer;
	private String code;
	/**
	 * All dates are java.sql.Date values kept independently; no order between start, end and
	 * expiration is checked.
	 */
	private Date startDateCustomerContract;
	private Date endDateCustomerContract;
	private Date expirationDate;
	private String purchaseOrderNumber;
	/**
	 * A double that reads 0.0 until set, reached through getPOValue and setPOValue.
	 */
	private double pOValue;
	private Date pOStartDate;
	private String description;
	private Contract contract;
	/**
	 * A second purchase-order text, separate from purchaseOrderNumber; the two are not kept in
	 * step.
	 */
	private String purchaseOrder;
	private Date startDate;
	private Date endDate;

	public ContractCustomer()
	{
	}

	public ContractCustomer(long id)
	{
		super(id);
	}

	public long getContractID()
	{
		return contractID;
	}

	public void setContractID(long contractID)
	{
		this.contractID = contractID;
	}

	public long getCustomerID()
	{
		return customerID;
	}

	public void setCustomerID(long customerID)
	{
		this.customerID = customerID;
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public Date getStartDateCustomerContract()
	{
		return startDateCustomerContract;
	}

	public void setStartDateCustomerContract(Date startDateCustomerContract)
	{
		this.startDateCustomerContract = startDateCustomerContract;
	}

	public Date getEndDateCustomerContract()
	{
		return endDateCustomerContract;
	}

	public void setEndDateCustomerContract(Date endDateCustomerContract)
	{
		this.endDateCustomerContract = endDateCustomerContract;
	}

	public Date getExpirationDate()
	{
		return expirationDate;
	}

	public void setExpirationDate(Date expirationDate)
	{
		this.expirationDate = expirationDate;
	}

	public String getPurchaseOrderNumber()
	{
		return purchaseOrderNumber;
	}

	public void setPurchaseOrderNumber(String purchaseOrderNumber)
	{
		this.purchaseOrderNumber = purchaseOrderNumber;
	}

	public double getPOValue()
	{
		return pOValue;
	}

	public void setPOValue(double pOValue)
	{
		this.pOValue = pOValue;
	}

	public Date getPOStartDate()
	{
		return pOStartDate;
	}

	public void setPOStartDate(Date pOStartDate)
	{
		this.pOStartDate = pOStartDate;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public Contract getContract()
	{
		return contract;
	}

	public void setContract(Contract contract)
	{
		this.contract = contract;
	}

	public String getPurchaseOrder()
	{
		return purchaseOrder;
	}

	public Date getStartDate()
	{
		return startDate;
	}

	public Date getEndDate()
	{
		return endDate;
	}
}
