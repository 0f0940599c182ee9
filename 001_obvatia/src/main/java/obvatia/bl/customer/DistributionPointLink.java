/*
 * A reference to a distribution point: its ID, number, legacy number, descriptions and delivery
 * point, a DepartmentLink for the department, and the full DistributionPoint it was built from.
 * DistributionPoint.makeDistributionPointLink fills every field; here they are plain getters and
 * setters.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObjectDesc;

public class DistributionPointLink extends PersistentObjectDesc
{
	private static final long serialVersionUID = 1L;

	/**
	 * Built from the point's department by Department.makeDepartmentLink; null when the point had
	 * no department.
	 */
	private DepartmentLink departmentLink;
	private long distributionPointNumber;
	private String legacyDistributionPointNumber;
	/**
	 * The point the link was made from, the same object rather than a copy, so changes to the
	 * point show through the link.
	 */
	private DistributionPoint distributionPoint;
	private DeliveryPoint deliveryPoint;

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

	public String getLegacyDistributionPointNumber()
	{
		return legacyDistributionPointNumber;
	}

	public void setLegacyDistributionPointNumber(String legacyDistributionPointNumber)
	{
		this.legacyDistributionPointNumber = legacyDistributionPointNumber;
	}

	public DistributionPoint getDistributionPoint()
	{
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint)
	{
		this.distributionPoint = distributionPoint;
	}

	public DeliveryPoint getDeliveryPoint()
	{
		return deliveryPoint;
	}

	public void setDeliveryPoint(DeliveryPoint deliveryPoint)
	{
		this.deliveryPoint = deliveryPoint;
	}
}
