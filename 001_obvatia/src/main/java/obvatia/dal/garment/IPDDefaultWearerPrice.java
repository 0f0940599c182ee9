package obvatia.dal.garment;

import obvatia.bl.garment.DefaultWearerPrice;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of default wearer price.
 */
public interface IPDDefaultWearerPrice extends IPersistenceDelegate<DefaultWearerPrice> {

}
