package obvatia.bl.product;

import obvatia.bl.PersistentObjectDesc;

public class SizeType extends PersistentObjectDesc
{
	private static final long serialVersionUID = 1L;

	private String code;

	public SizeType()
	{
		super();
	}

	public SizeType(long id)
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
