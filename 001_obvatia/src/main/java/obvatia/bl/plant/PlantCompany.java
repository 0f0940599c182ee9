/*
 * Persistent company record with a name and a code, both null until set; it holds no link to a
 * plant.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObject;

public class PlantCompany extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private String name;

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

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
}
