/*
 * A flat record that pairs a department with one of its distribution points for web stock
 * counting. It holds the IDs, numbers and descriptions of both, the occupancy, a status code with
 * its description, the web user by ID and login name, and the stock count schedule. Values come in
 * through setters one by one, and only status has a getter in this class.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class DepartmentStockForWeb extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private long departmentID;
	private long distributionPointID;
	private long departmentNumber;
	private String departmentDescription;
	/**
	 * An int here, while Department keeps occupancy as a short, so a copied value widens without
	 * loss.
	 */
	private int occupancy;
	private long distributionNumber;
	private String distributionDescription;
	/**
	 * Numeric status code; statusDescription holds its text, and the two are set independently, so
	 * nothing here keeps them in step.
	 */
	private int status;
	private boolean bulkDeliveriesDept;
	private long webUserId;
	private String webUserLoginName;
	private String statusDescription;
	private long stockCountScheduleId;

	public DepartmentStockForWeb()
	{
	}

	public DepartmentStockForWeb(long id)
	{
		super(id);
	}

	public void setDepartmentID(long departmentID)
	{
		this.departmentID = departmentID;
	}

	public void setDistributionPointID(long distributionPointID)
	{
		this.distributionPointID = distributionPointID;
	}

	public void setDepartmentNumber(long departmentNumber)
	{
		this.departmentNumber = departmentNumber;
	}

	public void setDepartmentDescription(String departmentDescription)
	{
		this.departmentDescription = departmentDescription;
	}

	public void setOccupancy(int occupancy)
	{
		this.occupancy = occupancy;
	}

	public void setDistributionNumber(long distributionNumber)
	{
		this.distributionNumber = distributionNumber;
	}

	public void setDistributionDescription(String distributionDescription)
	{
		this.distributionDescription = distributionDescription;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public void setBulkDeliveriesDept(boolean bulkDeliveriesDept)
	{
		this.bulkDeliveriesDept = bulkDeliveriesDept;
	}

	public void setWebUserId(long webUserId)
	{
		this.webUserId = webUserId;
	}

	public void setWebUserLoginName(String webUserLoginName)
	{
		this.webUserLoginName = webUserLoginName;
	}

	public void setStatusDescription(String statusDescription)
	{
		this.statusDescription = statusDescription;
	}

	public void setStockCountScheduleId(long stockCountScheduleId)
	{
		this.stockCountScheduleId = stockCountScheduleId;
	}
}
