/*
 * Persistent record of a code, a description and a name, filled through setters or the three-value
 * constructor.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class Competitor extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private String code;
	private String description;
	private String name;

	public Competitor()
	{
	}

	public Competitor(long id)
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

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Fills code and name through the setters and leaves description null until setDescription is
	 * called.
	 */
	public Competitor(long id, String code, String name)
	{
		super(id);
		setCode(code);
		setName(name);
	}
}
