package obvatia.bl.garment;

import java.util.ArrayList;
import obvatia.bl.IGenericManager;
import obvatia.exceptions.ServerArchipelException;

/**
 * Remote interface of the stock counting manager.
 */
public interface IStockCountingMgr extends IGenericManager {

	/** The days (Day) on which the stock of the distribution point is counted, each once. */
	ArrayList getCountingDaysForDistribPoint(long distribPointID) throws ServerArchipelException;
}
