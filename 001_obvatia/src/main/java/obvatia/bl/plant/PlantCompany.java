package obvatia.bl.plant;

import obvatia.bl.PersistentObject;

public class PlantCompany extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private String code;

	public PlantCompany()
	{
	}

	public PlantCompany(long id)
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
