/*
 * Persistent depot with a code and a description.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObject;

public class Depot extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private String code;
	private String description;

	public Depot()
	{
	}

	public Depot(long id)
	{
		super(id);
	}

	/**
	 * Builds a depot with only its ID and code and leaves the description null.
	 */
	public Depot(long id, String code)
	{
		this(id);
		this.code = code;
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
}
