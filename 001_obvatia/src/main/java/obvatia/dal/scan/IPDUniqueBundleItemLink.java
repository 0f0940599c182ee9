package obvatia.dal.scan;

import obvatia.bl.scan.UniqueBundleItemLink;
import obvatia.dal.IPersistenceDelegate;

public interface IPDUniqueBundleItemLink extends IPersistenceDelegate<UniqueBundleItemLink>
{
}
