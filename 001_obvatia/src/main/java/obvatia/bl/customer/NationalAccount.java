package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class NationalAccount extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private String name;
	private String code;

	public NationalAccount()
	{
	}

	public NationalAccount(long id)
	{
		super(id);
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setCode(String code)
	{
		this.code = code;
	}
}
