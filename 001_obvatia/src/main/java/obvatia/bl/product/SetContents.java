/*
 * A persistent record with no fields of its own beyond what PersistentObject holds.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class SetContents extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	public SetContents()
	{
		super();
	}

	public SetContents(long id)
	{
		super(id);
	}
}
