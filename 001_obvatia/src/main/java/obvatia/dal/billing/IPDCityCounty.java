package obvatia.dal.billing;

import obvatia.bl.billing.CityCounty;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for CityCounty.
 */
public interface IPDCityCounty extends IPersistenceDelegate<CityCounty> {
}
