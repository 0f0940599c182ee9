/*
 * Describable persistent type of repair that adds a category, a code, a defaultFor value and a
 * default time to PersistentObjectDesc, each with a plain getter and setter and no checks.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObjectDesc;

public class RepairType extends PersistentObjectDesc
{
	private static final long serialVersionUID = 1L;

	private int category;
	private String code;
	private int defaultFor;
	/**
	 * Kept as a bare int with no unit stated in this class; 0 on a new instance.
	 */
	private int defaultTime;

	public RepairType()
	{
		super();
	}

	public RepairType(long id)
	{
		super(id);
	}

	public int getCategory()
	{
		return category;
	}

	public void setCategory(int category)
	{
		this.category = category;
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public int getDefaultFor()
	{
		return defaultFor;
	}

	public void setDefaultFor(int defaultFor)
	{
		this.defaultFor = defaultFor;
	}

	public int getDefaultTime()
	{
		return defaultTime;
	}

	public void setDefaultTime(int defaultTime)
	{
		this.defaultTime = defaultTime;
	}
}
