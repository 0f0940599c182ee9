package obvatia.bl.scan;

import java.util.ArrayList;
import obvatia.bl.GenericService;
import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDLabelPrinter;
import obvatia.dal.applicationaccess.IPDUniqueIdConfiguration;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.scan.IPDNonUniqueItem;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemNonPool;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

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
	private transient IPDUniqueIdConfiguration pdUniqueIdConfiguration;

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

	/**
	 * The ID code configurations of the business unit.
	 */
	private ArrayList getUniqueIdConfigurations(Transaction trans, long businessUnitID) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("businessUnit", 1, Long.valueOf(businessUnitID), 9);
		return pdUniqueIdConfiguration.getCollection(trans, sc);
	}

	/**
	 * Whether the ID code falls in the range of the configuration (format 1 numeric, 2
	 * hexadecimal, 3 alphanumeric), the way the garment dispenser import checks it.
	 */
	private static boolean isInRange(UniqueIdConfiguration config, String idCode) {
		if (idCode == null || idCode.trim().length() == 0 || config.getLength() != idCode.length()) {
			return false;
		}
		switch (config.getFormat()) {
			case 1:
				return config.getMinimumRange().compareTo(idCode) <= 0 && config.getMaximumRange().compareTo(idCode) >= 0
						&& ABSUtil.containsJustDigits(idCode);
			case 2:
				if (!ABSUtil.isHexaNumeric(idCode)) {
					return false;
				}
				try {
					long idCodeLong = Long.parseLong(idCode, 16);
					return Long.parseLong(config.getMinimumRange(), 16) <= idCodeLong && idCodeLong <= Long.parseLong(config.getMaximumRange(), 16);
				} catch (Exception e) {
					ExceptionHandlerServer.handleWithLogOnly(e, "");
					return false;
				}
			case 3:
				return config.getMinimumRange().compareTo(idCode) <= 0 && config.getMaximumRange().compareTo(idCode) >= 0;
			default:
				return false;
		}
	}

	/**
	 * Whether the ID code, for ID codes of the given type at the business unit, falls in a range
	 * that is configured as secondary ID codes (not as primary ones).
	 */
	public boolean isAssignIDCodeToSecondary(Transaction trans, long businessUnitID, int type, String idCode) throws ServerArchipelException {
		ArrayList configurations = getUniqueIdConfigurations(trans, businessUnitID);
		if (configurations != null) {
			for (Object o : configurations) {
				UniqueIdConfiguration config = (UniqueIdConfiguration) o;
				if (config.getType() == type && !config.isPrimaryID() && isInRange(config, idCode)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Whether the business unit has a secondary ID code range for ID codes of the given type.
	 */
	public boolean isSecondaryIdCodeConfigured(Transaction trans, long businessUnitID, int type) throws ServerArchipelException {
		ArrayList configurations = getUniqueIdConfigurations(trans, businessUnitID);
		if (configurations != null) {
			for (Object o : configurations) {
				UniqueIdConfiguration config = (UniqueIdConfiguration) o;
				if (config.getType() == type && !config.isPrimaryID()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The type of the ID code configuration of the business unit whose range holds the ID code,
	 * or -1 when none does.
	 */
	public long getIDCodeConfigurationType(Transaction trans, long businessUnitID, String idCode) throws ServerArchipelException {
		ArrayList configurations = getUniqueIdConfigurations(trans, businessUnitID);
		if (configurations != null) {
			for (Object o : configurations) {
				UniqueIdConfiguration config = (UniqueIdConfiguration) o;
				if (isInRange(config, idCode)) {
					return config.getType();
				}
			}
		}
		return -1;
	}

	/**
	 * Whether the business unit has an ID code range of the type marked for generating ID codes.
	 */
	public boolean existsIDCodeRangeMarkedForGenerateCodes(Transaction trans, long businessUnitID, int type) throws ServerArchipelException {
		ArrayList configurations = getUniqueIdConfigurations(trans, businessUnitID);
		if (configurations != null) {
			for (Object o : configurations) {
				UniqueIdConfiguration config = (UniqueIdConfiguration) o;
				if (config.getType() == type && config.isGenerateIDCodes()) {
					return true;
				}
			}
		}
		return false;
	}
}
