package obvatia.bl.scan;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import obvatia.bl.GenericService;
import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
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

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * The scan work that other server parts run inside their own transaction.
 */
@Service
public class ScanService extends GenericService {

	private static final Logger logger = Logger.getLogger(ScanService.class);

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

	/**
	 * A new ID code of the type (1 garments, 3 containers, 4 bundles, 5 residential items, 6 OR
	 * packs, ...) from the range of the session's business unit that is marked for generating the
	 * codes of the type (the range existsIDCodeRangeMarkedForGenerateCodes looks for).
	 */
	public String generateIdCode(Transaction trans, int number) throws ServerArchipelException {
		return generateIdCodeBU(trans, number, getSession().getCurrentBusinessUnit().getID(), getSession().getCurrentBusinessUnit().getCode());
	}

	/**
	 * A new ID code of the type from the range of the business unit that is marked for
	 * generating the codes of the type.
	 */
	public String generateIdCodeBU(Transaction trans, int number, long businessUnitID, String businessUnitCode) throws ServerArchipelException {
		ArrayList configurations = getUniqueIdConfigurations(trans, businessUnitID);
		if (configurations != null) {
			for (Object o : configurations) {
				UniqueIdConfiguration config = (UniqueIdConfiguration) o;
				if (config.getType() == number && config.isGenerateIDCodes()) {
					return nextIdCode(trans, config);
				}
			}
		}
		throw new ServerArchipelException("No ID code range of business unit " + businessUnitCode + " is marked for generating codes of type " + number, "");
	}

	/**
	 * A new ID code of the type from the range that the database marks for generating the codes
	 * of the type, whatever its business unit.
	 */
	public String generateIdCodeDatabase(Transaction trans, int number) throws ServerArchipelException {
		UniqueIdConfiguration config = pdUniqueIdConfiguration.getGenerateConfiguration(trans, number);
		if (config == null) {
			throw new ServerArchipelException("No ID code range is marked for generating codes of type " + number, "");
		}
		return nextIdCode(trans, config);
	}

	/**
	 * Stores the unique item with its fixed info and modifications, and moves it in the stock
	 * quantities between the normal and the with-modifications count when its modifications
	 * (those not stocked with the standard size) change that.
	 */
	public void updateUniqueItemAndStockInfo(Transaction trans, UniqueItem uniqueItem) throws ServerArchipelException {
		// counted before the store replaces the modifications
		long noOfExistingModifications = pdUniqueItem.getNoOfExistingModifications(trans, uniqueItem.getID());
		pdUniqueItem.storeAllModificationsUpdateStock(trans, uniqueItem, uniqueItem.getAllUniqueItemModifications(), noOfExistingModifications);
		pdUniqueItem.store(trans, uniqueItem);
	}

	/**
	 * The radix the ID codes of the configuration's format are counted in: 1 numeric, 2
	 * hexadecimal, 3 alphanumeric (digits before capitals, as the range checks compare them).
	 */
	private static int getRadix(UniqueIdConfiguration config) {
		switch (config.getFormat()) {
			case 2:
				return 16;
			case 3:
				return 36;
			default:
				return 10;
		}
	}

	/**
	 * The next ID code of the configuration's range. The configuration has no column for the last
	 * code handed out, so a database sequence per configuration (SEQ_IDCODE_<configuration ID>)
	 * counts through the range; it is made on first use.
	 */
	private String nextIdCode(Transaction trans, UniqueIdConfiguration config) throws ServerArchipelException {
		String seqName = "SEQ_IDCODE_" + config.getID();
		try {
			if (!sequenceExists(trans, seqName)) {
				createIdCodeSequence(config, seqName);
			}
			long value = PersistenceDelegate.getSequenceNextVal(trans.getConnection(), seqName);
			StringBuilder idCode = new StringBuilder(Long.toString(value, getRadix(config)).toUpperCase());
			while (idCode.length() < config.getLength()) {
				idCode.insert(0, '0');
			}
			return idCode.toString();
		} catch (SQLException e) {
			// an exhausted range ends here too (the sequence passes its MAXVALUE)
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			throw new ServerArchipelException("", e.getMessage());
		}
	}

	private boolean sequenceExists(Transaction trans, String seqName) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = trans.getConnection().prepareStatement("select count(*) from USER_SEQUENCES where SEQUENCE_NAME = ?");
			stmt.setString(1, seqName);
			rs = stmt.executeQuery();
			return rs.next() && rs.getLong(1) > 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Makes the sequence of the configuration over its range, on a connection of its own: the DDL
	 * commits, and must not commit the caller's transaction. (DDL takes no bind parameters; the
	 * bounds are numbers parsed from the configuration.)
	 */
	private void createIdCodeSequence(UniqueIdConfiguration config, String seqName) throws SQLException {
		int radix = getRadix(config);
		long minValue = Long.parseLong(config.getMinimumRange().trim(), radix);
		long maxValue = Long.parseLong(config.getMaximumRange().trim(), radix);
		logger.info("Creating sequence " + seqName + " for ID codes " + config.getMinimumRange() + " to " + config.getMaximumRange());
		Connection conn = null;
		Statement stmt = null;
		try {
			conn = TransactionManager.getInstance().createConnection();
			stmt = conn.createStatement();
			stmt.execute("CREATE SEQUENCE " + seqName + " START WITH " + minValue + " MINVALUE " + minValue + " MAXVALUE " + maxValue);
		} finally {
			DbUtils.close(stmt);
			if (conn != null) {
				conn.close();
			}
		}
	}
}
