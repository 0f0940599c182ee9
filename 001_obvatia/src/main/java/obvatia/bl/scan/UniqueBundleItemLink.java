package obvatia.bl.scan;

import java.sql.Timestamp;
import obvatia.bl.PersistentObject;

public class UniqueBundleItemLink extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private Timestamp bundleScanDate;
	private UniqueItem uniqueItem;
	private UniqueBundle uniqueBundle;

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

	public UniqueItem getUniqueItem()
	{
		return uniqueItem;
	}

	public void setUniqueItem(UniqueItem uniqueItem)
	{
		this.uniqueItem = uniqueItem;
	}

	public void setUniqueBundle(UniqueBundle uniqueBundle)
	{
		this.uniqueBundle = uniqueBundle;
	}
}
