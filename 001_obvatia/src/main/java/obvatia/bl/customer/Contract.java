/*
 * Persistent contract that links a customer, an address, a status, several dates and a sales
 * employee. It can reference another Contract as its master agreement. Three raw ArrayLists hold
 * related lists. Their setters store the list passed in, not a copy, so later changes the caller
 * makes to that list show through the getter.
 */
package obvatia.bl.customer;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.delivery.Status;

public class Contract extends PersistentObjectDesc
{
	private static final long serialVersionUID = 1L;

	private ContractCustomer customerContractCache;
	/**
	 * Untyped ArrayLists, so the compiler does not check element types; elements come back as
	 * Object and must be cast by the reader.
	 */
	private ArrayList contractGeneralPricelist;
	private ArrayList contractAmendments;
	private ArrayList contractPurchaseOrderList;
	private String code;
	/**
	 * References another Contract of the same type; it is null until setMasterAgreement is called.
	 */
	private Contract masterAgreement;
	private String owner;
	private Customer customer;
	/**
	 * java.sql.Date values. Sign, start, termination and end dates are kept independently, and
	 * their order is not checked here.
	 */
	private Date signDate;
	private Date startDate;
	private Address address;
	private Status status;
	private Date terminationDate;
	private Date endDate;
	/**
	 * Fully qualified because the plant Employee type is not imported into this file.
	 */
	private obvatia.bl.plant.Employee salesEmployee;

	public Contract()
	{
	}

	public Contract(long id)
	{
		super(id);
	}

	public void setCustomerContractCache(ContractCustomer customerContractCache)
	{
		this.customerContractCache = customerContractCache;
	}

	public ArrayList getContractGeneralPricelist()
	{
		return contractGeneralPricelist;
	}

	public void setContractGeneralPricelist(ArrayList contractGeneralPricelist)
	{
		this.contractGeneralPricelist = contractGeneralPricelist;
	}

	public ArrayList getContractAmendments()
	{
		return contractAmendments;
	}

	public void setContractAmendments(ArrayList contractAmendments)
	{
		this.contractAmendments = contractAmendments;
	}

	public ArrayList getContractPurchaseOrderList()
	{
		return contractPurchaseOrderList;
	}

	public void setContractPurchaseOrderList(ArrayList contractPurchaseOrderList)
	{
		this.contractPurchaseOrderList = contractPurchaseOrderList;
	}

	public String getCode()
	{
		return code;
	}

	public Contract getMasterAgreement()
	{
		return masterAgreement;
	}

	public String getOwner()
	{
		return owner;
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public Date getSignDate()
	{
		return signDate;
	}

	public Date getStartDate()
	{
		return startDate;
	}

	public Address getAddress()
	{
		return address;
	}

	public Status getStatus()
	{
		return status;
	}

	public Date getTerminationDate()
	{
		return terminationDate;
	}

	public Date getEndDate()
	{
		return endDate;
	}

	public obvatia.bl.plant.Employee getSalesEmployee()
	{
		return salesEmployee;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public void setMasterAgreement(Contract masterAgreement)
	{
		this.masterAgreement = masterAgreement;
	}

	public void setOwner(String owner)
	{
		this.owner = owner;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}

	public void setSignDate(Date signDate)
	{
		this.signDate = signDate;
	}

	public void setStartDate(Date startDate)
	{
		this.startDate = startDate;
	}

	public void setStatus(Status status)
	{
		this.status = status;
	}

	public void setTerminationDate(Date terminationDate)
	{
		this.terminationDate = terminationDate;
	}

	public void setEndDate(Date endDate)
	{
		this.endDate = endDate;
	}

	public void setSalesEmployee(obvatia.bl.plant.Employee salesEmployee)
	{
		this.salesEmployee = salesEmployee;
	}
}
