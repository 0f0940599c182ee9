package obvatia.dal.scan;

import obvatia.bl.scan.ActiveStockLocation;
import obvatia.dal.IPersistenceDelegate;

public interface IPDActiveStockLocation extends IPersistenceDelegate<ActiveStockLocation>
{
}
