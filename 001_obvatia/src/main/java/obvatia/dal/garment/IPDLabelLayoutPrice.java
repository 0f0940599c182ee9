package obvatia.dal.garment;

import obvatia.dal.Transaction;
import java.sql.Date;
import obvatia.bl.garment.LabelLayoutPrice;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of label layout price.
 */
public interface IPDLabelLayoutPrice extends IPersistenceDelegate<LabelLayoutPrice> {

	/** The price of the label layout valid on the date (the latest start date up to it); null when none. */
	LabelLayoutPrice getActualPrice(Transaction trans, long labelLayoutID, Date date) throws ServerArchipelException;
}
