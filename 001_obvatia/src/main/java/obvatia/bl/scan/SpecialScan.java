/*
 * A persistent record that adds a single description, that of a special scan's transaction type,
 * to what PersistentObject keeps.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class SpecialScan extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	public SpecialScan()
	{
		super();
	}

	public SpecialScan(long id)
	{
		super(id);
	}

	/** The description of the special scan's transaction type. */
	private String description;

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
}
