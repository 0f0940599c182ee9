package obvatia.dal.scan;

import obvatia.bl.scan.UniqueItemEmblem;
import obvatia.dal.IPersistenceDelegate;

public interface IPDUniqueItemEmblem extends IPersistenceDelegate<UniqueItemEmblem>
{
}
