/*
 * Holds one row of issue history. The constructor takes nineteen values in a single call, and the
 * getters hand them back unchanged. After construction, only the cost center can change. The cost
 * center code and description are the only fields outside the constructor: each has its own setter
 * and stays null until a caller sets it. A fixed serialVersionUID keeps serialized rows readable
 * while the fields stay compatible.
 */
package obvatia.bl.scan;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Timestamp;

public class IssueHistoryDTO implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Not a constructor argument, so a newly built row holds null here until setCostCenterCode is
	 * called; the same holds for costCenterDesc.
	 */
	private String costCenterCode;
	private String costCenterDesc;
	/**
	 * The ids and numbers are primitive longs, so an absent value can only show as 0, never as
	 * null.
	 */
	private long id;
	private long invoiceHeaderID;
	private long systemUserID;
	/**
	 * timestamp carries a time of day, while inCircDate is a java.sql.Date and carries only a
	 * date.
	 */
	private Timestamp timestamp;
	private Date inCircDate;
	private long customerNumber;
	private String customerName;
	private long wearerNumber;
	private String wearerName;
	private String primaryID;
	private String productCode;
	private String productDescription;
	private String reasonCode;
	private String reasonCodeDescription;
	private int quantity;
	private int issueStatus;
	private String businessUnitCode;
	private String businessUnitDescription;
	/**
	 * amount is a double, so totals summed over many rows can pick up binary rounding; nothing
	 * here rounds it.
	 */
	private double amount;

	/**
	 * One row of the issue history listing, in the order of its select.
	 */
	public IssueHistoryDTO(long id, long invoiceHeaderID, long systemUserID, Timestamp timestamp, Date inCircDate, long customerNumber, String customerName, long wearerNumber, String wearerName, String primaryID, String productCode, String productDescription, String reasonCode, String reasonCodeDescription, int quantity, int issueStatus, String businessUnitCode, String businessUnitDescription, double amount)
	{
		// Arguments are stored as given, with no checks. The Timestamp and Date references are
		// kept, not copied, so if a caller later changes those objects, the getters return the
		// changed values.
		this.id = id;
		this.invoiceHeaderID = invoiceHeaderID;
		this.systemUserID = systemUserID;
		this.timestamp = timestamp;
		this.inCircDate = inCircDate;
		this.customerNumber = customerNumber;
		this.customerName = customerName;
		this.wearerNumber = wearerNumber;
		this.wearerName = wearerName;
		this.primaryID = primaryID;
		this.productCode = productCode;
		this.productDescription = productDescription;
		this.reasonCode = reasonCode;
		this.reasonCodeDescription = reasonCodeDescription;
		this.quantity = quantity;
		this.issueStatus = issueStatus;
		this.businessUnitCode = businessUnitCode;
		this.businessUnitDescription = businessUnitDescription;
		this.amount = amount;
	}

	public void setCostCenterCode(String costCenterCode)
	{
		this.costCenterCode = costCenterCode;
	}

	public void setCostCenterDesc(String costCenterDesc)
	{
		this.costCenterDesc = costCenterDesc;
	}

	public long getId()
	{
		return id;
	}

	public long getInvoiceHeaderID()
	{
		return invoiceHeaderID;
	}

	public long getSystemUserID()
	{
		return systemUserID;
	}

	public Timestamp getTimestamp()
	{
		return timestamp;
	}

	public Date getInCircDate()
	{
		return inCircDate;
	}

	public long getCustomerNumber()
	{
		return customerNumber;
	}

	public String getCustomerName()
	{
		return customerName;
	}

	public long getWearerNumber()
	{
		return wearerNumber;
	}

	public String getWearerName()
	{
		return wearerName;
	}

	public String getPrimaryID()
	{
		return primaryID;
	}

	public String getProductCode()
	{
		return productCode;
	}

	public String getProductDescription()
	{
		return productDescription;
	}

	public String getReasonCode()
	{
		return reasonCode;
	}

	public String getReasonCodeDescription()
	{
		return reasonCodeDescription;
	}

	public int getQuantity()
	{
		return quantity;
	}

	public int getIssueStatus()
	{
		return issueStatus;
	}

	public String getBusinessUnitCode()
	{
		return businessUnitCode;
	}

	public String getBusinessUnitDescription()
	{
		return businessUnitDescription;
	}

	public double getAmount()
	{
		return amount;
	}

}
