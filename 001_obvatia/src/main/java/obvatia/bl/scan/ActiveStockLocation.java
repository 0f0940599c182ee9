/*
 * An active stock place named by location, section and a unique ID, carrying lists of days and
 * delivery schemes. This class never assigns the two lists, so they are null on a freshly built
 * object.
 */
package obvatia.bl.scan;

import java.util.ArrayList;
import obvatia.bl.PersistentObject;

public class ActiveStockLocation extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private ArrayList allDays;
	private ArrayList allDelSchemes;
	private String location;
	private String section;
	private String uniqueID;

	public ActiveStockLocation()
	{
		super();
	}

	public ActiveStockLocation(long id)
	{
		// Passes the ID to the PersistentObject constructor directly.
		super(id);
	}

	public ArrayList getAllDays()
	{
		return allDays;
	}

	public ArrayList getAllDelSchemes()
	{
		return allDelSchemes;
	}

	public String getLocation()
	{
		return location;
	}

	public void setLocation(String location)
	{
		this.location = location;
	}

	public String getSection()
	{
		return section;
	}

	public void setSection(String section)
	{
		this.section = section;
	}

	public String getUniqueID()
	{
		return uniqueID;
	}

	public void setUniqueID(String uniqueID)
	{
		this.uniqueID = uniqueID;
	}
}
