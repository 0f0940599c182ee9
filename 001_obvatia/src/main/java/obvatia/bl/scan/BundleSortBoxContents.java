/*
 * Persisted record that points at one UniqueItem; the class itself never assigns it, so a new
 * instance returns null.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class BundleSortBoxContents extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private UniqueItem uniqueitem;

	public BundleSortBoxContents()
	{
		super();
	}

	public BundleSortBoxContents(long id)
	{
		super(id);
	}

	public UniqueItem getUniqueitem()
	{
		return uniqueitem;
	}
}
