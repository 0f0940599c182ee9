/*
 * Holds a cost center with its code, description, invoice address, contact person, benchmark
 * category, CostCenterGroup, budget and special charge flags, an EDI export code, requisition
 * number, accounting string and an EAN number. Every accessor stores or returns its field as
 * given, with no check on null or format.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObjectDesc;

public class CostCenter extends PersistentObjectDesc
{
	private static final long serialVersionUID = 1L;

	private String code;
	private String description;
	/**
	 * The invoice address and contact person are held as references to the objects passed in, not
	 * copies, so changes made to those objects show through the getters here too.
	 */
	private Address invoiceAddress;
	private ContactPerson contactPerson;
	private BenchmarkCategory benchmarkCategory;
	private boolean budgetRelevant;
	/**
	 * exportEdi is an int code rather than a flag; it starts at 0 and any value is kept.
	 */
	private int exportEdi;
	private String requisitionNumber;
	private String accountingString;
	/**
	 * Unlike ContractProduct, which keeps its EAN as a long, this EAN is a String, so leading
	 * zeros and non-digit characters are kept exactly as set.
	 */
	private String eanNumber;
	private CostCenterGroup costCenterGroup;
	private boolean specificSpecialCharge;

	public CostCenter()
	{
	}

	public CostCenter(long id)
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

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public Address getInvoiceAddress()
	{
		return invoiceAddress;
	}

	public void setInvoiceAddress(Address invoiceAddress)
	{
		this.invoiceAddress = invoiceAddress;
	}

	public ContactPerson getContactPerson()
	{
		return contactPerson;
	}

	public void setContactPerson(ContactPerson contactPerson)
	{
		this.contactPerson = contactPerson;
	}

	public BenchmarkCategory getBenchmarkCategory()
	{
		return benchmarkCategory;
	}

	public void setBenchmarkCategory(BenchmarkCategory benchmarkCategory)
	{
		this.benchmarkCategory = benchmarkCategory;
	}

	public boolean isBudgetRelevant()
	{
		return budgetRelevant;
	}

	public void setBudgetRelevant(boolean budgetRelevant)
	{
		this.budgetRelevant = budgetRelevant;
	}

	public int getExportEdi()
	{
		return exportEdi;
	}

	public void setExportEdi(int exportEdi)
	{
		this.exportEdi = exportEdi;
	}

	public String getRequisitionNumber()
	{
		return requisitionNumber;
	}

	public void setRequisitionNumber(String requisitionNumber)
	{
		this.requisitionNumber = requisitionNumber;
	}

	public String getAccountingString()
	{
		return accountingString;
	}

	public void setAccountingString(String accountingString)
	{
		this.accountingString = accountingString;
	}

	public String getEanNumber()
	{
		return eanNumber;
	}

	public void setEanNumber(String eanNumber)
	{
		this.eanNumber = eanNumber;
	}

	public CostCenterGroup getCostCenterGroup()
	{
		return costCenterGroup;
	}

	public void setCostCenterGroup(CostCenterGroup costCenterGroup)
	{
		this.costCenterGroup = costCenterGroup;
	}

	public boolean isSpecificSpecialCharge()
	{
		return specificSpecialCharge;
	}

	public void setSpecificSpecialCharge(boolean specificSpecialCharge)
	{
		this.specificSpecialCharge = specificSpecialCharge;
	}
}
