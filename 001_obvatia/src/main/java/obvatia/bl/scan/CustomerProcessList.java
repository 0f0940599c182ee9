package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.SortingColor;

public class CustomerProcessList extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private SortingColor sortingcolor;

	public SortingColor getSortingcolor()
	{
		return sortingcolor;
	}

	public void setSortingcolor(SortingColor sortingcolor)
	{
		this.sortingcolor = sortingcolor;
	}
}
