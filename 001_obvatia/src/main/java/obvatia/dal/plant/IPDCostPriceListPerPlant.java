package obvatia.dal.plant;

import obvatia.bl.plant.CostPriceListPerPlant;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence of CostPriceListPerPlant (table COSTPRICELISTPERPLANT).
 */
public interface IPDCostPriceListPerPlant extends IPersistenceDelegate<CostPriceListPerPlant>
{
}
