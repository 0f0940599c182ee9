/*
 * Holds a season type: a code, an active flag, descriptions inherited from PersistentObjectDesc
 * and a list of its seasons. The season list has a getter but no setter in this class.
 */
package obvatia.bl.customer;

import java.util.ArrayList;
import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;

public class SeasonType extends PersistentObjectDesc
{
	private static final long serialVersionUID = 1L;

	private String code;
	private boolean active;
	private ArrayList allSeasons;

	public SeasonType()
	{
	}

	public SeasonType(long id)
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

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public ArrayList getAllSeasons()
	{
		return allSeasons;
	}

	/**
	 * Builds a complete type in one call: the id goes to the superclass first, then the code is
	 * set and one description is added.
	 */
	public SeasonType(long id, String code, DescriptionObject description)
	{
		super(id);
		setCode(code);
		addDescription(description);
	}
}
