/*
 * A national account record with a name, a code and a description.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class NationalAccount extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private String name;
	private String code;
	private String description;

	public NationalAccount()
	{
	}

	public NationalAccount(long id)
	{
		super(id);
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getCode()
	{
		return code;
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
	 * Fills ID, code and description in one step and leaves the name null.
	 */
	public NationalAccount(long id, String code, String description)
	{
		super(id);
		setCode(code);
		setDescription(description);
	}
}
