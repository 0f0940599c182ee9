/*
 * Persistent record of a team with a code, a description and a sort address, all plain strings
 * stored and returned without checks. Unlike Region it extends PersistentObject, so it keeps its
 * own description field.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObject;

public class ServiceTeam extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private String sortAddress;

	private String code;
	private String description;

	public ServiceTeam()
	{
	}

	public ServiceTeam(long id)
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

	public String getSortAddress()
	{
		return sortAddress;
	}

	public void setSortAddress(String sortAddress)
	{
		this.sortAddress = sortAddress;
	}
}
