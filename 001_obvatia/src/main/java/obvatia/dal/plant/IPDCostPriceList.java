package obvatia.dal.plant;

import obvatia.bl.plant.CostPriceList;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence of CostPriceList (table COSTPRICELIST).
 */
public interface IPDCostPriceList extends IPersistenceDelegate<CostPriceList>
{
}
