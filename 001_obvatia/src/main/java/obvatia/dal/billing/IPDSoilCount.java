/*
 * Declares SoilCount operations: get-or-create for a bag tag scan at a distribution point, size
 * ratio reads, and a getUnique that returns a long for a given SoilCount.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.SoilCount;
import obvatia.dal.IPersistenceDelegate;
import java.util.ArrayList;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for SoilCount.
 */
public interface IPDSoilCount extends IPersistenceDelegate<SoilCount> {

	SoilCount getOrCreateSoilCountForBagTagScan(Transaction trans, long bagTagID, long distributionPointID) throws ServerArchipelException;

	ArrayList getSizeRatioLines(Transaction trans, SoilCount soilCount, long id) throws ServerArchipelException;

	/**
	 * Takes and returns a SoilCount; the signature does not say whether the two are the same
	 * instance.
	 */
	SoilCount getSoilLinesSizeRatio(Transaction trans, SoilCount soilCount, long customerID) throws ServerArchipelException;

	long getUnique(Transaction trans, SoilCount soilCount) throws ServerArchipelException;
}
