package obvatia.bl.customer;

import obvatia.bl.PersistentObjectDesc;

public class DistributionPointLink extends PersistentObjectDesc
{
	private static final long serialVersionUID = 1L;

	private DepartmentLink departmentLink;
	private long distributionPointNumber;
	private String description;
	private String legacyDistributionPointNumber;
	private DeliveryPoint deliveryPoint;
	private DistributionPoint distributionPoint;

	public DistributionPointLink()
	{
	}

	public DistributionPointLink(long id)
	{
		super(id);
	}

	public DepartmentLink getDepartmentLink()
	{
		return departmentLink;
	}

	public void setDepartmentLink(DepartmentLink departmentLink)
	{
		this.departmentLink = departmentLink;
	}

	public long getDistributionPointNumber()
	{
		return distributionPointNumber;
	}

	public void setDistributionPointNumber(long distributionPointNumber)
	{
		this.distributionPointNumber = distributionPointNumber;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public void setLegacyDistributionPointNumber(String legacyDistributionPointNumber)
	{
		this.legacyDistributionPointNumber = legacyDistributionPointNumber;
	}

	public DeliveryPoint getDeliveryPoint()
	{
		return deliveryPoint;
	}

	public DistributionPoint getDistributionPoint()
	{
		return distributionPoint;
	}
}
