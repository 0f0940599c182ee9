/*
 * Persistent link between a business unit, one of its BusinessUnitActivities and an internal
 * processing business unit. Two flags mark whether the link is the default choice and whether it
 * is fixed. PlantMgr.getAllInternalBUActivities returns these rows for one activity and one
 * business unit.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObject;

public class InternalBUActivities extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private BusinessUnit internalProcessingBU;
	/**
	 * Both flags are false until set.
	 */
	private boolean defaultValue;
	private boolean fixed;
	private BusinessUnitActivities activity;
	private BusinessUnit businessUnit;

	public InternalBUActivities()
	{
	}

	public InternalBUActivities(long id)
	{
		super(id);
	}

	public BusinessUnit getInternalProcessingBU()
	{
		return internalProcessingBU;
	}

	public void setInternalProcessingBU(BusinessUnit internalProcessingBU)
	{
		this.internalProcessingBU = internalProcessingBU;
	}

	public boolean isDefaultValue()
	{
		return defaultValue;
	}

	public void setDefaultValue(boolean defaultValue)
	{
		this.defaultValue = defaultValue;
	}

	public boolean isFixed()
	{
		return fixed;
	}

	public void setFixed(boolean fixed)
	{
		this.fixed = fixed;
	}

	public BusinessUnitActivities getActivity()
	{
		return activity;
	}

	public void setActivity(BusinessUnitActivities activity)
	{
		this.activity = activity;
	}

	public BusinessUnit getBusinessUnit()
	{
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit)
	{
		this.businessUnit = businessUnit;
	}
}
