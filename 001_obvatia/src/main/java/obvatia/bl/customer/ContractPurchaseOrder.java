/*
 * Holds a purchase order under a Contract: its number, value, invoiced amount, start and
 * expiration dates, its BusinessUnit, warning thresholds in days and percent, a maximum
 * percentage, and lists of its customers, invoice line types and lines. All accessors are plain
 * field reads and stores. Nothing here compares invoicedAmount with value or applies the warn or
 * max percentages, so callers that enforce them must read the fields and do the sums themselves.
 */
package obvatia.bl.customer;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.plant.BusinessUnit;

public class ContractPurchaseOrder extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private Contract contract;
	/**
	 * warnDays and warnPercentage start at 0 and are kept as given; negative values are not
	 * refused.
	 */
	private int warnDays;
	private boolean replacePONumber;
	private long oldContractPurchaseOrderID;
	private String purchaseOrderNumber;
	private Date expirationDate;
	/**
	 * Both amounts are doubles, so sums of many invoice amounts can carry binary rounding, e.g.
	 * 0.1 + 0.2 gives 0.30000000000000004; compare them with a tolerance.
	 */
	private double value;
	private double invoicedAmount;
	private BusinessUnit businessUnit;
	private Date startDate;
	private double warnPercentage;
	// a new order may reach 100 % of its value (JContractPurchaseOrder allows 100 to 900)
	private double maxPercentage = 100;
	private boolean invoiceLineTypesPerPo;
	private boolean singleCustomerPO;
	/**
	 * An int code stored as given, 0 on a new object; no range is checked.
	 */
	private int closeAction;
	/**
	 * Raw ArrayLists, so element types are not checked at compile time. Each setter stores the
	 * caller's list itself and each getter hands the same list back, so adding to a returned list
	 * changes this order's list; all three stay null until their setters run.
	 */
	private ArrayList contractPOCustomers;
	private ArrayList contractPOInvoiceLineTypes;
	private ArrayList contractPurchaseOrderLines;

	public ContractPurchaseOrder()
	{
	}

	public ContractPurchaseOrder(long id)
	{
		super(id);
	}

	public Contract getContract()
	{
		return contract;
	}

	public void setContract(Contract contract)
	{
		this.contract = contract;
	}

	public int getWarnDays()
	{
		return warnDays;
	}

	public void setWarnDays(int warnDays)
	{
		this.warnDays = warnDays;
	}

	public void setReplacePONumber(boolean replacePONumber)
	{
		this.replacePONumber = replacePONumber;
	}

	public void setOldContractPurchaseOrderID(long oldContractPurchaseOrderID)
	{
		this.oldContractPurchaseOrderID = oldContractPurchaseOrderID;
	}

	public String getPurchaseOrderNumber()
	{
		return purchaseOrderNumber;
	}

	public void setPurchaseOrderNumber(String purchaseOrderNumber)
	{
		this.purchaseOrderNumber = purchaseOrderNumber;
	}

	public Date getExpirationDate()
	{
		return expirationDate;
	}

	public void setExpirationDate(Date expirationDate)
	{
		this.expirationDate = expirationDate;
	}

	public double getValue()
	{
		return value;
	}

	public void setValue(double value)
	{
		this.value = value;
	}

	public double getInvoicedAmount()
	{
		return invoicedAmount;
	}

	public void setInvoicedAmount(double invoicedAmount)
	{
		this.invoicedAmount = invoicedAmount;
	}

	public BusinessUnit getBusinessUnit()
	{
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit)
	{
		this.businessUnit = businessUnit;
	}

	public Date getStartDate()
	{
		return startDate;
	}

	public void setStartDate(Date startDate)
	{
		this.startDate = startDate;
	}

	public double getWarnPercentage()
	{
		return warnPercentage;
	}

	public void setWarnPercentage(double warnPercentage)
	{
		this.warnPercentage = warnPercentage;
	}

	public double getMaxPercentage()
	{
		return maxPercentage;
	}

	public void setMaxPercentage(double maxPercentage)
	{
		this.maxPercentage = maxPercentage;
	}

	public boolean isInvoiceLineTypesPerPo()
	{
		return invoiceLineTypesPerPo;
	}

	public void setInvoiceLineTypesPerPo(boolean invoiceLineTypesPerPo)
	{
		this.invoiceLineTypesPerPo = invoiceLineTypesPerPo;
	}

	public boolean isSingleCustomerPO()
	{
		return singleCustomerPO;
	}

	public void setSingleCustomerPO(boolean singleCustomerPO)
	{
		this.singleCustomerPO = singleCustomerPO;
	}

	public int getCloseAction()
	{
		return closeAction;
	}

	public void setCloseAction(int closeAction)
	{
		this.closeAction = closeAction;
	}

	public ArrayList getContractPOCustomers()
	{
		return contractPOCustomers;
	}

	public ArrayList getContractPOInvoiceLineTypes()
	{
		return contractPOInvoiceLineTypes;
	}

	public ArrayList getContractPurchaseOrderLines()
	{
		return contractPurchaseOrderLines;
	}

	public void setContractPOCustomers(ArrayList contractPOCustomers)
	{
		this.contractPOCustomers = contractPOCustomers;
	}

	public void setContractPOInvoiceLineTypes(ArrayList contractPOInvoiceLineTypes)
	{
		this.contractPOInvoiceLineTypes = contractPOInvoiceLineTypes;
	}

	public void setContractPurchaseOrderLines(ArrayList contractPurchaseOrderLines)
	{
		this.contractPurchaseOrderLines = contractPurchaseOrderLines;
	}
}
