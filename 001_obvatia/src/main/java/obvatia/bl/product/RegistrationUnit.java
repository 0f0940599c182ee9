package obvatia.bl.product;

import obvatia.bl.PersistentObjectDesc;

public class RegistrationUnit extends PersistentObjectDesc
{
	private static final long serialVersionUID = 1L;

	private int decimals;
	private String code;

	public RegistrationUnit()
	{
		super();
	}

	public RegistrationUnit(long id)
	{
		super(id);
	}

	public int getDecimals()
	{
		return decimals;
	}

	public void setCode(String code)
	{
		this.code = code;
	}
}
