/*
 * Joins one UniqueBundle to one UniqueItem as a persistent record of its own. The bundle scan
 * moment is a Timestamp, so it keeps the time of day, unlike the java.sql.Date fields of the
 * bundle.
 */
package obvatia.bl.scan;

import java.sql.Timestamp;
import obvatia.bl.PersistentObject;

public class UniqueBundleItemLink extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private Timestamp bundleScanDate;
	private UniqueBundle uniqueBundle;
	private UniqueItem uniqueItem;

	public UniqueBundleItemLink()
	{
		super();
	}

	public UniqueBundleItemLink(long id)
	{
		super(id);
	}

	public Timestamp getBundleScanDate()
	{
		return bundleScanDate;
	}

	public void setBundleScanDate(Timestamp bundleScanDate)
	{
		this.bundleScanDate = bundleScanDate;
	}

	public UniqueBundle getUniqueBundle()
	{
		return uniqueBundle;
	}

	public void setUniqueBundle(UniqueBundle uniqueBundle)
	{
		this.uniqueBundle = uniqueBundle;
	}

	public UniqueItem getUniqueItem()
	{
		return uniqueItem;
	}

	public void setUniqueItem(UniqueItem uniqueItem)
	{
		this.uniqueItem = uniqueItem;
	}
}
