/*
 * Persistent record of a code, a name and a description, filled through setters or the three-value
 * constructor.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class Chain extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private String code;
	private String name;
	private String description;

	public Chain()
	{
	}

	public Chain(long id)
	{
		super(id);
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	/**
	 * Sets code and description through their setters but leaves name null, so setName must be
	 * called to fill it.
	 */
	public Chain(long id, String code, String description)
	{
		super(id);
		setCode(code);
		setDescription(description);
	}
}
