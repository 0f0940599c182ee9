/*
 * Join record that places one UniqueItem in one CGPSortBox, persisted through PersistentObject. A
 * box with many items, or an item in several boxes, takes one record per pair. Both references are
 * null until set.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class CGPSortBoxUniqueItem extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private CGPSortBox cgpSortBox;
	private UniqueItem uniqueItem;

	public CGPSortBoxUniqueItem()
	{
		super();
	}

	public CGPSortBoxUniqueItem(long id)
	{
		super(id);
	}

	public void setCgpSortBox(CGPSortBox cgpSortBox)
	{
		this.cgpSortBox = cgpSortBox;
	}

	public void setUniqueItem(UniqueItem uniqueItem)
	{
		this.uniqueItem = uniqueItem;
	}

	public CGPSortBox getCgpSortBox()
	{
		return cgpSortBox;
	}

	public UniqueItem getUniqueItem()
	{
		return uniqueItem;
	}
}
