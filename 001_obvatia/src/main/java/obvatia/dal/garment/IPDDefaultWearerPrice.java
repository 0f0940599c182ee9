package obvatia.dal.garment;

import obvatia.dal.Transaction;
import java.sql.Date;
import obvatia.bl.garment.DefaultWearerPrice;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of default wearer price.
 */
public interface IPDDefaultWearerPrice extends IPersistenceDelegate<DefaultWearerPrice> {

	/** The price of the wearer function valid on the date (the latest start date up to it); null when none. */
	DefaultWearerPrice getActualPrice(Transaction trans, long wearerFunctionID, Date date) throws ServerArchipelException;
}
