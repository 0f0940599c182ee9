package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class ContactPersonFunction extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private String code;

	public ContactPersonFunction()
	{
	}

	public ContactPersonFunction(long id)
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
}
