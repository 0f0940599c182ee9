/*
 * Extends the generic BagTag delegate with methods keyed by IDs, identifier strings,
 * SelectionCriteria, Stop, PackingNote or BagTagScanInfo objects. Each takes the caller's
 * Transaction and fails with ServerArchipelException.
 */
package obvatia.dal.delivery;

import obvatia.bl.delivery.BagTag;
import obvatia.bl.delivery.DTOBagTag;
import obvatia.dal.IPersistenceDelegate;
import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.scan.BagTagScanInfo;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Persistence delegate for BagTag.
 */
public interface IPDBagTag extends IPersistenceDelegate<BagTag> {

	/**
	 * Returns a raw ArrayList, like getCollectionForPrint: callers cast the elements themselves.
	 */
	ArrayList getAllForBagTagStatusControl(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Returns the general PersistentObject type, not BagTag, so callers must check or cast the
	 * result.
	 */
	PersistentObject getBagTag(Transaction trans, String primaryId) throws ServerArchipelException;

	BagTag getBagTagDetail(Transaction trans, long bagTagId) throws ServerArchipelException;

	RouteControl getBagTagRouteControl(Transaction trans, long id) throws ServerArchipelException;

	BagTagScanInfo getBagTagScanInfo(Transaction trans, String pInput) throws ServerArchipelException;

	ArrayList getCollectionForPrint(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	DTOBagTag getLastBagTagForPrint(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	int getNumberOfBagsAttachedToStop(Transaction trans, long id) throws ServerArchipelException;

	/**
	 * Returns an int, where the other update methods return void or, for updateSortedBagTag, a
	 * BagTag.
	 */
	int moveBagTags(Transaction trans, long fromCustomerId, long toDistributionPointId) throws ServerArchipelException;

	/**
	 * Takes a BagTagScanInfo, the type getBagTagScanInfo returns from a String input.
	 */
	void processReceiveScanBagTag(Transaction trans, BagTagScanInfo bagTagScanInfo) throws ServerArchipelException;

	void processScanConfirmBagTag(Transaction trans, BagTagScanInfo bagTagInfo) throws ServerArchipelException;

	void updateBagTagOnDeliveryNoteProcessing(Transaction trans, PackingNote pn) throws ServerArchipelException;

	void updateBagTagsDeliveryDate(Transaction trans, PackingNote pn) throws ServerArchipelException;

	void updateBagTagsForMoveStop(Transaction trans, Stop stop, Stop newStop) throws ServerArchipelException;

	void updateDrivingDate(Transaction trans, long iD) throws ServerArchipelException;

	BagTag updateSortedBagTag(Transaction trans, long id) throws ServerArchipelException;
}
