package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class Chain extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private String code;
	private String name;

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
}
