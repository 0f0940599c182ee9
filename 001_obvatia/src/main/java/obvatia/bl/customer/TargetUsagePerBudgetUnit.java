package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class TargetUsagePerBudgetUnit extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private Department department;
	private String targetUsage;

	public TargetUsagePerBudgetUnit()
	{
	}

	public TargetUsagePerBudgetUnit(long id)
	{
		super(id);
	}

	public Department getDepartment()
	{
		return department;
	}

	public String getTargetUsage()
	{
		return targetUsage;
	}
}
