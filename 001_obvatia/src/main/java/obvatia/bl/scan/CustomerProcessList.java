/*
 * Persisted record pairing one sorting colour with one workstation, both null until set.
 * CustomerProcessListDetail records point back at it to attach batch job contents, so one list can
 * gather several contents.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.product.SortingColor;

public class CustomerProcessList extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private SortingColor sortingcolor;
	private Workstation workstation;

	public CustomerProcessList()
	{
		super();
	}

	public CustomerProcessList(long id)
	{
		super(id);
	}

	public SortingColor getSortingcolor()
	{
		return sortingcolor;
	}

	public void setSortingcolor(SortingColor sortingcolor)
	{
		this.sortingcolor = sortingcolor;
	}

	public void setWorkstation(Workstation workstation)
	{
		this.workstation = workstation;
	}

	public Workstation getWorkstation()
	{
		return workstation;
	}
}
