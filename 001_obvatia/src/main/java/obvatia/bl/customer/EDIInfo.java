/*
 * A persistent record of four identifier strings with a code and a description. The identifiers
 * have getters and setters, while code and description are only set, either through setters or
 * through the three-argument constructor.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class EDIInfo extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * Identifiers are free strings; nothing here checks or combines them.
	 */
	private String identifier1;
	private String identifier2;
	private String identifier3;
	private String identifier4;
	private String code;
	private String description;

	public EDIInfo()
	{
	}

	public EDIInfo(long id)
	{
		super(id);
	}

	public String getIdentifier1()
	{
		return identifier1;
	}

	public void setIdentifier1(String identifier1)
	{
		this.identifier1 = identifier1;
	}

	public String getIdentifier2()
	{
		return identifier2;
	}

	public void setIdentifier2(String identifier2)
	{
		this.identifier2 = identifier2;
	}

	public String getIdentifier3()
	{
		return identifier3;
	}

	public void setIdentifier3(String identifier3)
	{
		this.identifier3 = identifier3;
	}

	public String getIdentifier4()
	{
		return identifier4;
	}

	public void setIdentifier4(String identifier4)
	{
		this.identifier4 = identifier4;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	/**
	 * Leaves the four identifiers null; they must be set afterwards if needed.
	 */
	public EDIInfo(long id, String code, String description)
	{
		super(id);
		setCode(code);
		setDescription(description);
	}
}
