/*
 * A customer's department as a persistent object with per-language descriptions. It holds its
 * number and own description, the owning Customer, cost center, contact person, plant department,
 * delivery days and a set of flags for batch jobs, mailing and delivery. Plain getters and setters
 * carry the state, and three methods use it. getSelectionCriteriaFieldName maps a search field
 * number to a table-qualified column name for the department search, and isDeliveredOn tests the
 * delivery-day list. makeDepartmentLink copies the identifying values into a DepartmentLink, the
 * lighter reference that DistributionPoint.makeDistributionPointLink in turn builds for its
 * department.
 */
package obvatia.bl.customer;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.plant.PlantDepartment;

public class Department extends PersistentObjectDesc
{
	private static final long serialVersionUID = 1L;

	/**
	 * Department number; makeDepartmentLink copies it into the link's departmentNumber.
	 */
	private long number;
	/**
	 * Own description text, separate from the per-language descriptions kept by
	 * PersistentObjectDesc; makeDepartmentLink passes both to the link.
	 */
	private String description;
	private long batchJobContentID;
	private Customer customer;
	private boolean closedBatchJobContent;
	private boolean releasedBatchJobContent;
	private String departmentOnAnotherWS;
	private String legacyDepartmentCode;
	private CostCenter costCenter;
	private ContactPerson contactPerson;
	private boolean delNoteToEmail;
	/**
	 * Stored as a short, so values above 32767 cannot be held; DepartmentStockForWeb keeps
	 * occupancy as an int.
	 */
	private short occupancy;
	private boolean active;
	private boolean standardPackAmount;
	private boolean bulkDeliveries;
	private int onlyRentOrSalesItems;
	private boolean excludeFromBulkDelivery;
	/**
	 * Raw list of delivery days; isDeliveredOn passes it unchanged to Day.containsDay, so its
	 * elements must be of the type that method expects.
	 */
	private ArrayList allDeliveryDays;
	private PlantDepartment plantDepartment;
	private String sortAddress;
	private Date exportDate;
	private boolean previousStandardPackAmount;
	private boolean consignmentnoteToEmail;

	public Department()
	{
	}

	public Department(long id)
	{
		super(id);
	}

	public long getNumber()
	{
		return number;
	}

	public void setNumber(long number)
	{
		this.number = number;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public long getBatchJobContentID()
	{
		return batchJobContentID;
	}

	public void setBatchJobContentID(long batchJobContentID)
	{
		this.batchJobContentID = batchJobContentID;
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}

	public boolean isClosedBatchJobContent()
	{
		return closedBatchJobContent;
	}

	public void setClosedBatchJobContent(boolean closedBatchJobContent)
	{
		this.closedBatchJobContent = closedBatchJobContent;
	}

	public boolean isReleasedBatchJobContent()
	{
		return releasedBatchJobContent;
	}

	public void setReleasedBatchJobContent(boolean releasedBatchJobContent)
	{
		this.releasedBatchJobContent = releasedBatchJobContent;
	}

	public String getDepartmentOnAnotherWS()
	{
		return departmentOnAnotherWS;
	}

	public void setDepartmentOnAnotherWS(String departmentOnAnotherWS)
	{
		this.departmentOnAnotherWS = departmentOnAnotherWS;
	}

	public String getLegacyDepartmentCode()
	{
		return legacyDepartmentCode;
	}

	public void setLegacyDepartmentCode(String legacyDepartmentCode)
	{
		this.legacyDepartmentCode = legacyDepartmentCode;
	}

	public CostCenter getCostCenter()
	{
		return costCenter;
	}

	public void setCostCenter(CostCenter costCenter)
	{
		this.costCenter = costCenter;
	}

	public ContactPerson getContactPerson()
	{
		return contactPerson;
	}

	public void setContactPerson(ContactPerson contactPerson)
	{
		this.contactPerson = contactPerson;
	}

	public boolean isDelNoteToEmail()
	{
		return delNoteToEmail;
	}

	public void setDelNoteToEmail(boolean delNoteToEmail)
	{
		this.delNoteToEmail = delNoteToEmail;
	}

	public short getOccupancy()
	{
		return occupancy;
	}

	public void setOccupancy(short occupancy)
	{
		this.occupancy = occupancy;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public boolean isStandardPackAmount()
	{
		return standardPackAmount;
	}

	public void setStandardPackAmount(boolean standardPackAmount)
	{
		this.standardPackAmount = standardPackAmount;
	}

	public boolean isBulkDeliveries()
	{
		return bulkDeliveries;
	}

	public void setBulkDeliveries(boolean bulkDeliveries)
	{
		this.bulkDeliveries = bulkDeliveries;
	}

	public int getOnlyRentOrSalesItems()
	{
		return onlyRentOrSalesItems;
	}

	public void setOnlyRentOrSalesItems(int onlyRentOrSalesItems)
	{
		this.onlyRentOrSalesItems = onlyRentOrSalesItems;
	}

	public boolean isExcludeFromBulkDelivery()
	{
		return excludeFromBulkDelivery;
	}

	public void setExcludeFromBulkDelivery(boolean excludeFromBulkDelivery)
	{
		this.excludeFromBulkDelivery = excludeFromBulkDelivery;
	}

	public ArrayList getAllDeliveryDays()
	{
		return allDeliveryDays;
	}

	public void setAllDeliveryDays(ArrayList allDeliveryDays)
	{
		this.allDeliveryDays = allDeliveryDays;
	}

	public PlantDepartment getPlantDepartment()
	{
		return plantDepartment;
	}

	public void setPlantDepartment(PlantDepartment plantDepartment)
	{
		this.plantDepartment = plantDepartment;
	}

	public String getSortAddress()
	{
		return sortAddress;
	}

	public void setSortAddress(String sortAddress)
	{
		this.sortAddress = sortAddress;
	}

	public Date getExportDate()
	{
		return exportDate;
	}

	public void setExportDate(Date exportDate)
	{
		this.exportDate = exportDate;
	}

	public void setPreviousStandardPackAmount(boolean previousStandardPackAmount)
	{
		this.previousStandardPackAmount = previousStandardPackAmount;
	}

	public boolean isConsignmentnoteToEmail()
	{
		return consignmentnoteToEmail;
	}

	public void setConsignmentnoteToEmail(boolean consignmentnoteToEmail)
	{
		this.consignmentnoteToEmail = consignmentnoteToEmail;
	}

	/**
	 * The column that a search field of the department switchboard selects on.
	 */
	public static String getSelectionCriteriaFieldName(int searchField)
	{
		// Column names are qualified with the CUSTOMER, DEPARTMENT and COSTCENTER tables, so the
		// statement they go into must have all three in scope; for example, search field 3 selects
		// on DEPARTMENT.DEPARTMENTNUMBER.
		switch (searchField)
		{
			case 1:
				return "CUSTOMER.CUSTOMERNUMBER";
			case 2:
				return "CUSTOMER.NAME";
			case 3:
				return "DEPARTMENT.DEPARTMENTNUMBER";
			case 4:
				return "DEPARTMENT.DESCRIPTION";
			case 5:
				return "DEPARTMENT.SORTADDRESS";
			case 6:
				return "COSTCENTER.CODE";
			case 7:
				return "DEPARTMENT.LEGACYDEPARTMENTCODE";
			default:
				// Any other number, including 0 or a negative value, gives null, which the caller
				// has to handle before building a condition.
				return null;
		}
	}

	/**
	 * True when the department is delivered on the day of the week (1..7).
	 */
	public boolean isDeliveredOn(int dayNo)
	{
		// No test of its own: the day number and the list go unchanged to Day.containsDay,
		// including when the list was never set.
		return Day.containsDay(allDeliveryDays, dayNo);
	}

	public DepartmentLink makeDepartmentLink()
	{
		// The link takes this department's ID, so both refer to the same stored record.
		DepartmentLink link = new DepartmentLink(getID());
		link.setDepartmentNumber(number);
		link.setDescription(description);
		// Without a customer the link's customerLink stays null; with one, a fresh CustomerLink is
		// built on every call.
		if (customer != null)
			link.setCustomerLink(customer.makeCustomerLink());
		// The per-language descriptions are passed as well, beside the single description set
		// above.
		link.setAllDescriptions(getAllDescriptions());
		return link;
	}
}
