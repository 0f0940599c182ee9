package obvatia.bl.scan;

import java.util.ArrayList;
import obvatia.bl.GenericService;
import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDLabelPrinter;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.scan.IPDNonUniqueItem;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemNonPool;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import org.springframework.stereotype.Service;

/**
 * The scan work that other server parts run inside their own transaction.
 */
@Service
public class ScanService extends GenericService {

	private transient IPDUniqueItem pdUniqueItem;
	private transient IPDUniqueItemNonPool pdUniqueItemNonPool;
	private transient IPDNonUniqueItem pdNonUniqueItem;
	private transient IPDProductListPerCustomer pdProductListPerCustomer;
	private transient IPDLabelPrinter pdLabelPrinter;

	/**
	 * The scan procedures of the session, which also keep its cache of packing notes in work.
	 */
	private transient ScanProcedures scanProcedures;

	public ScanProcedures getScanProcedures() throws ServerArchipelException {
		if (scanProcedures == null) {
			scanProcedures = new ScanProcedures(getSession());
		}
		return scanProcedures;
	}

	/**
	 * The lowest sequence number that no garment of the wearer inventory uses yet; gaps count as
	 * free numbers.
	 */
	public int getNextSequenceWI(Transaction trans, long wearerInventoryID) throws ServerArchipelException {
		ArrayList nuSequences = pdNonUniqueItem.getUsedSequencesWI(trans, wearerInventoryID);
		ArrayList uSequences = pdUniqueItemNonPool.getUsedSequencesWI(trans, wearerInventoryID);
		int totGarments = nuSequences.size() + uSequences.size();
		for (int i = 1; i <= totGarments; i++) {
			if (!uSequences.contains(i) && !nuSequences.contains(i)) {
				return i;
			}
		}
		return totGarments + 1;
	}

	/**
	 * The unique item with the given ID, as pool or personal item, loaded in the given
	 * transaction.
	 */
	public UniqueItem getUniqueItemOnTrans(Transaction trans, long uniqueItemID) throws ServerArchipelException {
		UniqueItem uniqueItem = pdUniqueItem.isPoolItem(trans, uniqueItemID) ? new UniqueItemPool(uniqueItemID)
				: new UniqueItemNonPool(uniqueItemID);
		pdUniqueItem.load(trans, uniqueItem);
		return uniqueItem;
	}

	public boolean uniqueItemExists(Transaction trans, String IDCode, long businessUnitID, boolean excludePool) throws ServerArchipelException {
		return pdUniqueItem.uniqueItemExists(trans, IDCode, businessUnitID, excludePool);
	}

	/**
	 * The contract line of the customer for the product, size and finishing method on the given
	 * date (as ABSUtil.fromDateToLong gives it).
	 */
	public ProductListPerCustomer getProductListPerCustomer(Transaction trans, long customerID, long productID, long sizeDefinitionID,
			long finishingMethodID, long useDate) throws ServerArchipelException {
		return pdProductListPerCustomer.getProductListPerCustomer(trans, ABSUtil.fromLongToDate(useDate), customerID, productID,
				sizeDefinitionID, finishingMethodID);
	}

	/**
	 * The ID of the label printer configured for the label layout at the session's workstation,
	 * or -1 when there is none.
	 */
	public long getConfiguredLabelPrinterID(Transaction trans, long labelLayoutID) throws ServerArchipelException {
		if (getSession().getWorkstation() == null) {
			return -1;
		}
		LabelPrinter labelPrinter = pdLabelPrinter.getConfiguredLabelPrinter(trans, labelLayoutID, getSession().getWorkstation().getID());
		return labelPrinter == null ? -1 : labelPrinter.getID();
	}
}
