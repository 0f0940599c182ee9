/*
 * Provides scan and garment-issue work that other server code runs inside its own Transaction.
 * Every method takes the caller's Transaction and reaches the database through the persistence
 * delegates, so its reads and writes commit or roll back together with the caller's work. The one
 * exception is the creation of an ID code sequence, which uses a connection of its own. Issuing
 * runs in a fixed order: issueNonPoolItemDirect fills an IssueRequest, issueNonPoolItem resolves
 * the request's IDs into objects and calls the session's ScanProcedures for each garment, and
 * workOrderIssued then updates the wearer inventory and the work order. The ScanProcedures of each
 * session are kept in a static map shared by all instances.
 */
package obvatia.bl.scan;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import obvatia.bl.GenericService;
import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResidualValueHistory;
import obvatia.bl.delivery.Route;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.product.SortingColor;
import obvatia.bl.product.SubstituteProduct;
import obvatia.bl.product.SubstituteSize;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.applicationaccess.IPDLabelPrinter;
import obvatia.dal.applicationaccess.IPDUniqueIdConfiguration;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDResidualValueHistory;
import obvatia.dal.garment.IPDStockQuantity;
import obvatia.dal.garment.IPDStockReservationPerGrade;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.ors.IPDCleanroomBatchContent;
import obvatia.dal.scan.IPDCustomerProcessList;
import obvatia.dal.scan.IPDMultiReadScanBatch;
import obvatia.dal.scan.IPDMultiReadScanBatchContents;
import obvatia.dto.uhf.MonitorWorkstationDTO;
import obvatia.dto.uhf.UniqueItemDTO;
import obvatia.dal.scan.IPDNonUniqueItem;
import obvatia.dal.scan.IPDRepairHistory;
import obvatia.dal.scan.IPDRepairType;
import obvatia.dal.scan.IPDScan;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemFixedInfo;
import obvatia.dal.scan.IPDUniqueItemNonPool;
import obvatia.dto.DTONumber2;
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

	/**
	 * Used only when an ID code sequence is created, to log the range the new sequence covers.
	 */
	private static final Logger logger = Logger.getLogger(ScanService.class);

	/**
	 * The persistence delegates this service reads and writes through. Each call is given the
	 * caller's Transaction, so its work joins the caller's commit or rollback.
	 */
	private transient IPDUniqueItem pdUniqueItem;
	private transient IPDUniqueItemNonPool pdUniqueItemNonPool;
	private transient IPDUniqueItemFixedInfo pdUniqueItemFixedInfo;
	private transient IPDNonUniqueItem pdNonUniqueItem;
	private transient IPDProductListPerCustomer pdProductListPerCustomer;
	private transient IPDLabelPrinter pdLabelPrinter;
	private transient IPDUniqueIdConfiguration pdUniqueIdConfiguration;
	private transient IPDResidualValueHistory pdResidualValueHistory;
	private transient IPDRepairType pdRepairType;
	private transient IPDRepairHistory pdRepairHistory;
	private transient IPDScan pdScan;
	private transient IPDCustomerProcessList pdCustomerProcessList;
	private transient IPDCleanroomBatchContent pdCleanroomBatchContent;
	private transient IPDWearerInventory pdWearerInventory;
	private transient IPDWearerEmployment pdWearerEmployment;
	private transient IPDMultiReadScanBatch pdMultiReadScanBatch;
	private transient IPDMultiReadScanBatchContents pdMultiReadScanBatchContents;
	private transient IPDWorkOrder pdWorkOrder;
	private transient IPDWorkOrderLine pdWorkOrderLine;
	private transient IPDStockReservationPerGrade pdStockReservationPerGrade;
	private transient IPDStockQuantity pdStockQuantity;

	/**
	 * The scan procedures of each session, which also keep its cache of packing notes in work.
	 */
	private static final Map<Session, ScanProcedures> sessionScanProcedures = Collections
			.synchronizedMap(new WeakHashMap<Session, ScanProcedures>());

	/**
	 * Creates the session's ScanProcedures on first use and reuses it on later calls, so a
	 * session's cache of packing notes in work survives between calls. Because the map holds its
	 * keys weakly, an entry goes away once its Session is no longer strongly referenced elsewhere.
	 */
	public ScanProcedures getScanProcedures() throws ServerArchipelException {
		Session session = getSession();
		ScanProcedures scanProcedures = sessionScanProcedures.get(session);
		if (scanProcedures == null) {
			scanProcedures = new ScanProcedures(session);
			sessionScanProcedures.put(session, scanProcedures);
		}
		return scanProcedures;
	}

	/**
	 * The lowest sequence number that no garment of the wearer inventory uses yet; gaps count as
	 * free numbers.
	 */
	public int getNextSequenceWI(Transaction trans, long wearerInventoryID) throws ServerArchipelException {
		// Both kinds of garment share one numbering within a wearer inventory, so the used numbers
		// of non-unique and unique garments are checked together.
		ArrayList nuSequences = pdNonUniqueItem.getUsedSequencesWI(trans, wearerInventoryID);
		ArrayList uSequences = pdUniqueItemNonPool.getUsedSequencesWI(trans, wearerInventoryID);
		// If the garments use n numbers, at least one of 1..n+1 is free. Example: used {1, 2, 4}
		// gives n = 3, and the loop returns 3. Used {1, 2, 3} has no gap, so the method returns 4.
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
		// pool item value 2 marks a non-pool (wearer) item; pool, stock and OR pack items are the others
		UniqueItem uniqueItem = pdUniqueItem.getPoolItem(trans, uniqueItemID) == 2 ? new UniqueItemNonPool(uniqueItemID)
				: new UniqueItemPool(uniqueItemID);
		// The concrete class is picked before the load, so the non-pool branch below can read the
		// wearer fields on the same object.
		pdUniqueItem.load(trans, uniqueItem);
		// a wearer's item with its wearer, employment and customer, as the maintenance screen shows it
		if (uniqueItem instanceof UniqueItemNonPool) {
			pdUniqueItemNonPool.loadInfo(trans, (UniqueItemNonPool) uniqueItem);
			// An item without an employment keeps only its own info; the related wearer data is
			// loaded only when an employment is set.
			if (((UniqueItemNonPool) uniqueItem).getWearerEmployment() != null)
				pdWearerEmployment.loadRelatedInfo(trans, ((UniqueItemNonPool) uniqueItem).getWearerEmployment());
		}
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
		// The caller passes the date as a long, and it is converted back here because the delegate
		// looks up the contract line by Date.
		return pdProductListPerCustomer.getProductListPerCustomer(trans, ABSUtil.fromLongToDate(useDate), customerID, productID,
				sizeDefinitionID, finishingMethodID);
	}

	/**
	 * The ID of the label printer configured for the label layout at the session's workstation,
	 * or -1 when there is none.
	 */
	public long getConfiguredLabelPrinterID(Transaction trans, long labelLayoutID) throws ServerArchipelException {
		// Without a workstation there is nothing to look up, so the method returns -1 without
		// querying. Callers treat -1 as "no printer".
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
		// Each range method below queries the configurations afresh; nothing is cached between
		// calls.
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("businessUnit", 1, Long.valueOf(businessUnitID), 9);
		return pdUniqueIdConfiguration.getCollection(trans, sc);
	}

	/**
	 * Whether the ID code falls in the range of the configuration (format 1 numeric, 2
	 * hexadecimal, 3 alphanumeric), the way the garment dispenser import checks it.
	 */
	private static boolean isInRange(UniqueIdConfiguration config, String idCode) {
		// The length must match exactly. Because the code and the range bounds then have the same
		// length, comparing the strings character by character orders digit strings as numbers.
		// Example: with length 6, "000500" lies between "000100" and "000999". A null, blank or
		// differently sized code is never in range.
		if (idCode == null || idCode.trim().length() == 0 || config.getLength() != idCode.length()) {
			return false;
		}
		switch (config.getFormat()) {
			case 1:
				// The digit check keeps out codes that compare inside the bounds but contain other
				// characters, such as "0005A0".
				return config.getMinimumRange().compareTo(idCode) <= 0 && config.getMaximumRange().compareTo(idCode) >= 0
						&& ABSUtil.containsJustDigits(idCode);
			case 2:
				if (!ABSUtil.isHexaNumeric(idCode)) {
					return false;
				}
				try {
					// A hexadecimal code is compared by numeric value, not as text. A value too
					// large for a long throws; the exception is logged and the code counts as out
					// of range instead of failing the scan.
					long idCodeLong = Long.parseLong(idCode, 16);
					return Long.parseLong(config.getMinimumRange(), 16) <= idCodeLong && idCodeLong <= Long.parseLong(config.getMaximumRange(), 16);
				} catch (Exception e) {
					ExceptionHandlerServer.handleWithLogOnly(e, "");
					return false;
				}
			case 3:
				// Alphanumeric codes are compared as text only, with no check on which characters
				// they contain.
				return config.getMinimumRange().compareTo(idCode) <= 0 && config.getMaximumRange().compareTo(idCode) >= 0;
			default:
				// A format other than 1, 2 or 3 matches no code.
				return false;
		}
	}

	/**
	 * Whether the ID code, for ID codes of the given type at the business unit, falls in a range
	 * that is configured as secondary ID codes (not as primary ones).
	 */
	public boolean isAssignIDCodeToSecondary(Transaction trans, long businessUnitID, int type, String idCode) throws ServerArchipelException {
		// The first secondary configuration of the type whose range holds the code decides. An
		// empty or null list gives false.
		ArrayList configurations = getUniqueIdConfigurations(trans, businessUnitID);
		if (configurations != null) {
			for (Object o : configurations) {
				UniqueIdConfiguration config = (UniqueIdConfiguration) o;
				// A code that falls only in a primary range of the type is not treated as
				// secondary.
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
		// Only the type and the primary flag are checked, not any ID code, so this answers whether
		// the business unit has any secondary range of the type at all.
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
		// The first configuration in list order whose range holds the code wins, of any type and
		// whether primary or secondary. The int type is returned widened to long, and -1 means no
		// range matched.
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
		// Looks for the same kind of range that generateIdCodeBU draws from, so callers can check
		// before generating and avoid its exception.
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
		// Uses the session's current business unit. Its code is used only in the error message
		// when no range is marked.
		return generateIdCodeBU(trans, number, getSession().getCurrentBusinessUnit().getID(), getSession().getCurrentBusinessUnit().getCode());
	}

	/**
	 * A new ID code of the type from the range of the business unit that is marked for
	 * generating the codes of the type.
	 */
	public String generateIdCodeBU(Transaction trans, int number, long businessUnitID, String businessUnitCode) throws ServerArchipelException {
		// The first configuration of the type that is marked for generating is used. If several
		// ranges of one type are marked, only the first one in list order hands out codes.
		ArrayList configurations = getUniqueIdConfigurations(trans, businessUnitID);
		if (configurations != null) {
			for (Object o : configurations) {
				UniqueIdConfiguration config = (UniqueIdConfiguration) o;
				if (config.getType() == number && config.isGenerateIDCodes()) {
					return nextIdCode(trans, config);
				}
			}
		}
		// With no marked range of the type, the call fails instead of returning an empty code, so
		// callers never store an item without an ID code.
		throw new ServerArchipelException("No ID code range of business unit " + businessUnitCode + " is marked for generating codes of type " + number, "");
	}

	/**
	 * A new ID code of the type from the range that the database marks for generating the codes
	 * of the type, whatever its business unit.
	 */
	public String generateIdCodeDatabase(Transaction trans, int number) throws ServerArchipelException {
		// The delegate picks the marked configuration across all business units. A null result is
		// turned into an exception, as in generateIdCodeBU.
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
		// The modifications and stock counts are written before the item row. The delegate
		// receives the count read above, so it can tell whether the item moves between the stock
		// counts.
		pdUniqueItem.storeAllModificationsUpdateStock(trans, uniqueItem, uniqueItem.getAllUniqueItemModifications(), noOfExistingModifications);
		pdUniqueItem.store(trans, uniqueItem);
	}

	/**
	 * The radix the ID codes of the configuration's format are counted in: 1 numeric, 2
	 * hexadecimal, 3 alphanumeric (digits before capitals, as the range checks compare them).
	 */
	private static int getRadix(UniqueIdConfiguration config) {
		// Format 1 and any format not listed fall to radix 10. Radix 36 orders digits before
		// letters, matching the text comparison used by isInRange for format 3.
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
		// The sequence is named after the configuration ID, so every range has its own counter and
		// codes handed out by one range do not advance another.
		String seqName = "SEQ_IDCODE_" + config.getID();
		try {
			// The check and the creation happen on first use only; later calls go straight to the
			// next value.
			if (!sequenceExists(trans, seqName)) {
				createIdCodeSequence(config, seqName);
			}
			long value = PersistenceDelegate.getSequenceNextVal(trans.getConnection(), seqName);
			// The number is written in the format's radix, in capitals, and padded with leading
			// zeros to the configured length. Example: value 255 with format 2 and length 6 gives
			// "FF", which becomes "0000FF".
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
			// Looks the name up among the sequences of the connected schema. The name holds only
			// capitals, digits and underscores, so it matches the stored name as written.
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
	 * commits, and must not commit the caller's transaction. The pooled connection may come with
	 * auto-commit off, and its return to the pool rolls back what it did not commit. (DDL takes no
	 * bind parameters; the bounds are numbers parsed from the configuration.)
	 */
	private void createIdCodeSequence(UniqueIdConfiguration config, String seqName) throws SQLException {
		int radix = getRadix(config);
		// The bounds are parsed in the format's radix after trimming; for example "0000FF" with
		// format 2 becomes 255. A bound that does not parse throws NumberFormatException, which is
		// not an SQLException, so it passes through the catch in nextIdCode.
		long minValue = Long.parseLong(config.getMinimumRange().trim(), radix);
		long maxValue = Long.parseLong(config.getMaximumRange().trim(), radix);
		logger.info("Creating sequence " + seqName + " for ID codes " + config.getMinimumRange() + " to " + config.getMaximumRange());
		Connection conn = null;
		Statement stmt = null;
		try {
			conn = TransactionManager.getInstance().createConnection();
			// Auto-commit is switched on so the CREATE takes effect at once on this separate
			// connection before it is closed.
			conn.setAutoCommit(true);
			stmt = conn.createStatement();
			// The sequence starts at the range's lower bound, and its MAXVALUE equals the upper
			// bound, so it never counts past the range.
			stmt.execute("CREATE SEQUENCE " + seqName + " START WITH " + minValue + " MINVALUE " + minValue + " MAXVALUE " + maxValue);
		} finally {
			DbUtils.close(stmt);
			if (conn != null) {
				conn.close();
			}
		}
	}

	/**
	 * Records in the residual value history that the garment left the circulation (transaction
	 * type 2 returned to stock, 3 ragged from stock, 4 ragged): the last calculation of the
	 * garment is repeated with the percentage entered for the charge and the amount of its out of
	 * circulation history. Only with the module RESIDUALVALUEHISTORY.
	 */
	public void undoRagResidualValueHistory(Transaction trans, UniqueItem uniqueItem, ProductListPerCustomer plpc, OutOfCirculationHistory history,
			int transactionType, double enteredPercentage, double calculatedPercentage) throws ServerArchipelException {
		// The check uses the plant of the session's current business unit, not the process
		// business unit of the garment.
		if (!AppServer.getInstance().hasModule(getSession().getCurrentBusinessUnit().getPlant().getCode(), "RESIDUALVALUEHISTORY")) {
			return;
		}
		Timestamp now = new Timestamp(System.currentTimeMillis());
		Date today = new Date(now.getTime());
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("UNIQUEITEM_LINK_ID", 1, Long.valueOf(uniqueItem.getID()), 9);
		ArrayList<ResidualValueHistory> list = pdResidualValueHistory.getCollection(trans, sc);
		ResidualValueHistory rvh;
		if (list != null && list.size() > 0) {
			// The ID is cleared so the create below writes a new history row carrying the copied
			// values, leaving the earlier calculation unchanged.
			rvh = list.get(0);
			rvh.setID(0L);
		} else {
			// A garment with no earlier history gets a new row built from the garment and its
			// contract line. Product, size and calculation basis are set only when they are known.
			rvh = new ResidualValueHistory();
			rvh.setUniqueItemLink(new UniqueItemLink(uniqueItem.getID()));
			if (uniqueItem.getProduct() != null)
				rvh.setProductLink(new ProductLink(uniqueItem.getProduct().getID()));
			if (uniqueItem.getSizeDefinition() != null)
				rvh.setSizeDefinitionLink(new SizeDefinitionLink(uniqueItem.getSizeDefinition().getID()));
			rvh.setFinishingMethod(uniqueItem.getFinishingMethod());
			rvh.setReplacementPriceType((byte) 1);
			rvh.setDefinitionType((byte) 1);
			if (plpc != null && plpc.getResidualValueScheme() != null)
				rvh.setCalculationBasis(plpc.getResidualValueScheme().getCalculationBasis());
			rvh.setCurrency(uniqueItem.getUniqueItemFixedInfo().getCurrency());
		}
		rvh.setCalculationDate(now);
		rvh.setTransactionType(transactionType);
		rvh.setYear(ABSUtil.getYearNumberOfWeek(today));
		rvh.setWeek(ABSUtil.getWeekNumber(today));
		// The percentage entered for the charge is recorded, not the calculated one.
		rvh.setResidualValuePercentage(enteredPercentage);
		if (history != null) {
			// the history holds the replacement price as its residual value, and the charged amount
			rvh.setReplacementPrice(history.getResidualValue());
			rvh.setResidualValueAmount(history.getAmount());
		} else {
			rvh.setReplacementPrice(uniqueItem.getReplacementPrice());
			// Without an out-of-circulation history, the amount is derived from the garment's
			// price. Example: a price of 80 at 25 percent gives 20.
			rvh.setResidualValueAmount(uniqueItem.getReplacementPrice() * enteredPercentage / 100.0);
		}
		UniqueItemFixedInfo fixedInfo = uniqueItem.getUniqueItemFixedInfo();
		// Days in circulation are those counted before the last issue plus the days since the last
		// issue. A garment with no last issue date keeps only the earlier count.
		int daysInCirculation = fixedInfo.getDaysInCircPrevIssue();
		if (fixedInfo.getLastIssueDate() != null)
			daysInCirculation += ABSUtil.getDaysBetween(fixedInfo.getLastIssueDate(), today);
		// Dividing by 7.0 keeps the fraction of a week for roundUp. Example: 10 earlier days plus
		// 12 since the last issue gives 22 days, or 3.14 weeks before rounding.
		rvh.setWeeksInCirc((int) ABSUtil.roundUp(daysInCirculation / 7.0));
		rvh.setCalculationWeeks(rvh.getWeeksInCirc());
		rvh.setWeeksOnStock((int) ABSUtil.roundUp(fixedInfo.getDaysInStockPrevious() / 7.0));
		rvh.setWashes(uniqueItem.getWashesTotal());
		pdResidualValueHistory.create(trans, rvh);
	}

	/**
	 * Charges the variable services of a garment that leaves the circulation: a repair line for
	 * every service repair type (category 3 when it is ragged, category 2 when it returns to
	 * stock), with the type's default quantity and minutes.
	 */
	public void createRepairHistoryForVariableServices(Transaction trans, boolean rag, OutOfCirculationHistory history, boolean customerOwned)
			throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		// The repair types charged depend only on whether the garment is ragged. If no repair type
		// of that category exists, nothing is written.
		sc.addCondition("CATEGORY", 1, Long.valueOf(rag ? 3 : 2), 9);
		ArrayList repairTypes = pdRepairType.getCollection(trans, sc);
		if (repairTypes == null || repairTypes.isEmpty()) {
			return;
		}
		Timestamp now = new Timestamp(System.currentTimeMillis());
		Date today = new Date(now.getTime());
		// The history is read for every line, so it must not be null when any repair type matches.
		for (Object o : repairTypes) {
			RepairType repairType = (RepairType) o;
			RepairHistory rh = new RepairHistory();
			rh.setRepairType(repairType);
			rh.setCustomer(history.getCustomer());
			rh.setDistributionPoint(history.getDistributionPoint());
			rh.setWearerEmployment(history.getWearerEmployment());
			rh.setProduct(history.getProduct());
			rh.setUniqueItem(history.getUniqueItem());
			rh.setPrimaryID(history.getPrimaryID());
			rh.setRepairDate(now);
			rh.setYear(ABSUtil.getYearNumber(today));
			rh.setWeek(ABSUtil.getWeekNumber(today));
			rh.setDay(ABSUtil.getDayOfMonth(today));
			// The history's process business unit is used when set; otherwise the session's
			// current business unit.
			rh.setBusinessUnit(history.getProcessBusinessUnit() != null ? history.getProcessBusinessUnit() : getSession().getCurrentBusinessUnit());
			// The lines are written with no amount and record only quantity and minutes.
			rh.setAmount(0.0);
			// A repair type's default quantity wins when positive. Otherwise the quantity of the
			// history is used; for example, a default of 0 with a history quantity of 3 gives 3.
			rh.setQuantity(repairType.getDefaultFor() > 0 ? repairType.getDefaultFor() : history.getQuantity());
			rh.setMinutes(repairType.getDefaultTime());
			rh.setCustomerOwned(customerOwned);
			pdRepairHistory.create(trans, rh);
		}
	}

	/**
	 * Moves the stock of a garment on stock whose product or size changes from its old product
	 * and size to the new ones (transaction type 84, the garment's reason code).
	 */
	public void updateStockWhenChangingUniqueItem(Transaction trans, UniqueItemNonPool uniqueItem, UniqueItemNonPool oldUniqueItem) throws ServerArchipelException {
		// Stock moves only when both the old and the new garment have a stock room location.
		// Otherwise the garment is not on stock, and the method does nothing.
		if (oldUniqueItem == null || uniqueItem.getUniqueItemFixedInfo() == null || uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() == null
				|| oldUniqueItem.getUniqueItemFixedInfo() == null || oldUniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() == null) {
			return;
		}
		if (oldUniqueItem.getAllUniqueItemModifications() == null) {
			// The old modifications are loaded when missing, so the stock service can compare them
			// with the new ones when it chooses which count to move.
			oldUniqueItem.setAllUniqueItemModifications(pdUniqueItem.loadAllModifications(trans, oldUniqueItem.getID()));
		}
		long transactionTypeID = AppServer.getInstance().getTransactionTypeID("84", getSession().getLocale());
		stockRoomService.updateStockInfoForUniqueItem(trans, oldUniqueItem, uniqueItem, transactionTypeID,
				uniqueItem.getUniqueItemFixedInfo().getReasonCode(), true);
	}

	/**
	 * The delivery date and route (the map's one key and value) that the cleanroom batch holds for
	 * the customer of the garment; when the garment itself is not in the batch, those of a garment
	 * of the batch with the same product, size and finishing method; null when neither is there.
	 */
	public Map<Date, Long> getRouteAndDateForUniqueItemOutscan(Transaction trans, long cleanroomBatchID, UniqueItem uniqueItem) throws ServerArchipelException {
		Map<Date, Long> routeAndDate = pdCleanroomBatchContent.getRouteAndDateForUniqueItem(trans, cleanroomBatchID, uniqueItem);
		// An empty map is treated like null, so the fallback lookup runs in both cases.
		if (routeAndDate == null || routeAndDate.isEmpty()) {
			routeAndDate = pdCleanroomBatchContent.getRouteAndDateForUniqueItemWithSameProductSizeFM(trans, cleanroomBatchID, uniqueItem);
		}
		// Empty results are normalized to null, so callers have only one "not found" case to
		// check.
		return (routeAndDate == null || routeAndDate.isEmpty()) ? null : routeAndDate;
	}

	/**
	 * Records the cancellation of the garment's last transaction (an outscan undone, a pack
	 * disconnected): a new scan of the garment with the transaction type of its last scan and the
	 * status the garment has again.
	 */
	public void createNewTransactionWithStatusCancelled(Transaction trans, UniqueItem uniqueItem) throws ServerArchipelException {
		Scan lastScan = pdScan.getLastChronologicalScan(trans, uniqueItem.getID());
		// A garment with no scan, or whose last scan has no transaction type, gets no cancellation
		// record.
		if (lastScan == null || lastScan.getTransactionType() == null) {
			return;
		}
		if (uniqueItem.getStatus() == null) {
			// The status is loaded only when missing, because it is copied onto the new scan
			// below.
			pdUniqueItem.load(trans, uniqueItem);
		}
		Scan scan = uniqueItem.makeScan(getSession().toUserSession(), lastScan.getTransactionType().getID());
		scan.setStatus(uniqueItem.getStatus());
		pdScan.create(trans, scan);
	}

	/**
	 * Whether the garment with the ID code is one that a stock transfer of the purchase order
	 * delivers.
	 */
	public boolean isValidForStockTransfer(Transaction trans, long purchaseOrderID, String idCode) throws ServerArchipelException {
		return pdUniqueItem.isValidForStockTransfer(trans, purchaseOrderID, idCode);
	}

	/**
	 * Adds the department to the current batch job (its batch job content and customer process
	 * list, for the delivery date) and gives the sorting color of its customer process list.
	 */
	public SortingColor createBatchJobContentAndCpl(Transaction trans, Department department, Date date) throws ServerArchipelException {
		// The batch job content and customer process list are created first, so the lookup below
		// finds the department's list even when this call is what made it.
		getScanProcedures().createBatchJobContentAndCpl(trans, department, date);
		CustomerProcessList cpl = pdCustomerProcessList.getCustomerProcessList(trans, department.getID());
		return cpl != null ? cpl.getSortingcolor() : null;
	}

	/**
	 * Issues garments to the wearer inventory directly (not from stock), the way the garment
	 * dispenser import does it: the garment counts the given washes already.
	 */
	public ArrayList issueNonPoolItemDirect(Transaction trans, int noOfWashings, Date deliveryDate, long routeID, long wearerInventoryID, long processBusinessUnitID,
			boolean codeUniquely, long reasonCodeID, long requiredGradeID, long qualityGradeID, int startRentFrom, Date startDateRent, Date endDateRent,
			Date flagStartDate, boolean itemFreeOfCharge, boolean itemWillBeSold, boolean customerRelated, boolean issueFromStock, String primaryIdCode,
			int quantity, ArrayList confirmModifications, ArrayList confirmEmblems, long codeLabelLayoutID, long nameLabelLayoutID, boolean issueAsLeaseItem,
			double replacementPrice, boolean putMissingFlag, Date missingFlagDate, String missingFlagRemark, SubstituteProduct substituteProduct,
			SubstituteSize substituteSize, ArrayList stockReservations, boolean issueDirectSubstituteAsFromStock, ArrayList uiFlagMissingModifications,
			long wearerEmploymentID, long customerID, long productListPerCustomerID, String secondaryIDCode, long stopID, DTONumber2 dtoPhaseInQty)
			throws ServerArchipelException {
		// Issues the garments as not customer owned.
		return issueNonPoolItemDirect(trans, noOfWashings, deliveryDate, routeID, wearerInventoryID, processBusinessUnitID, codeUniquely, reasonCodeID,
				requiredGradeID, qualityGradeID, startRentFrom, startDateRent, endDateRent, flagStartDate, itemFreeOfCharge, itemWillBeSold, customerRelated,
				issueFromStock, primaryIdCode, quantity, confirmModifications, confirmEmblems, codeLabelLayoutID, nameLabelLayoutID, issueAsLeaseItem,
				replacementPrice, putMissingFlag, missingFlagDate, missingFlagRemark, substituteProduct, substituteSize, stockReservations,
				issueDirectSubstituteAsFromStock, uiFlagMissingModifications, wearerEmploymentID, customerID, productListPerCustomerID, secondaryIDCode, stopID,
				dtoPhaseInQty, false);
	}

	/**
	 * As above; the garments are issued as customer owned ones when asked.
	 */
	public ArrayList issueNonPoolItemDirect(Transaction trans, int noOfWashings, Date deliveryDate, long routeID, long wearerInventoryID, long processBusinessUnitID,
			boolean codeUniquely, long reasonCodeID, long requiredGradeID, long qualityGradeID, int startRentFrom, Date startDateRent, Date endDateRent,
			Date flagStartDate, boolean itemFreeOfCharge, boolean itemWillBeSold, boolean customerRelated, boolean issueFromStock, String primaryIdCode,
			int quantity, ArrayList confirmModifications, ArrayList confirmEmblems, long codeLabelLayoutID, long nameLabelLayoutID, boolean issueAsLeaseItem,
			double replacementPrice, boolean putMissingFlag, Date missingFlagDate, String missingFlagRemark, SubstituteProduct substituteProduct,
			SubstituteSize substituteSize, ArrayList stockReservations, boolean issueDirectSubstituteAsFromStock, ArrayList uiFlagMissingModifications,
			long wearerEmploymentID, long customerID, long productListPerCustomerID, String secondaryIDCode, long stopID, DTONumber2 dtoPhaseInQty,
			boolean issueCustomerOwned) throws ServerArchipelException {
		// Fields not set here keep their IssueRequest defaults. In particular the work order and
		// work order line stay -1, so workOrderIssued updates only the wearer inventory.
		IssueRequest request = new IssueRequest();
		request.noOfWashings = noOfWashings;
		request.issueDirect = true;
		request.deliveryDate = deliveryDate;
		request.routeID = routeID;
		request.wearerInventoryID = wearerInventoryID;
		request.wearerEmploymentID = wearerEmploymentID;
		request.processBusinessUnitID = processBusinessUnitID;
		request.codeUniquely = codeUniquely;
		request.reasonCodeID = reasonCodeID;
		request.requiredGradeID = requiredGradeID;
		request.qualityGradeID = qualityGradeID;
		request.startRentFrom = startRentFrom;
		request.startDateRent = startDateRent;
		request.endDateRent = endDateRent;
		request.flagStartDate = flagStartDate;
		request.itemFreeOfCharge = itemFreeOfCharge;
		request.itemWillBeSold = itemWillBeSold;
		request.customerRelated = customerRelated;
		// A substitute that is to be handled as if taken from stock sets the same flag as a normal
		// issue from stock.
		request.issueFromStock = issueFromStock || issueDirectSubstituteAsFromStock;
		request.primaryIdCode = primaryIdCode;
		request.quantity = quantity;
		request.modifications = confirmModifications;
		request.emblems = confirmEmblems;
		request.codeLabelLayoutID = codeLabelLayoutID;
		request.nameLabelLayoutID = nameLabelLayoutID;
		request.issueAsLeaseItem = issueAsLeaseItem;
		request.replacementPrice = replacementPrice;
		request.putMissingFlag = putMissingFlag;
		request.missingFlagDate = missingFlagDate;
		request.missingFlagRemark = missingFlagRemark;
		request.substituteProduct = substituteProduct;
		request.substituteSize = substituteSize;
		request.uiFlagMissingModifications = uiFlagMissingModifications;
		request.customerID = customerID;
		request.productListPerCustomerID = productListPerCustomerID;
		request.secondaryIDCode = secondaryIDCode;
		request.stopID = stopID;
		request.dtoPhaseInQty = dtoPhaseInQty;
		request.issueCustomerOwned = issueCustomerOwned;
		return issueNonPoolItem(trans, request);
	}

	/**
	 * What the issue screens ask for when they issue personal garments to a wearer inventory;
	 * the IDs are -1 (and the objects null) where a screen gives none.
	 */
	public static class IssueRequest {
		public int noOfWashings;
		public boolean issueDirect;
		public Date deliveryDate;
		/**
		 * A value of -1, or any value of 0 or less, makes issueNonPoolItem use its fallback. For
		 * example, no route means a null route, and no customer means the wearer's customer.
		 */
		public long routeID = -1;
		public long wearerInventoryID = -1;
		public long wearerEmploymentID = -1;
		public long workOrderID = -1;
		public long workOrderLineID = -1;
		public long processBusinessUnitID = -1;
		public boolean codeUniquely;
		public long reasonCodeID = -1;
		public long requiredGradeID = -1;
		public long qualityGradeID = -1;
		public int startRentFrom;
		public Date startDateRent;
		public Date endDateRent;
		public Date flagStartDate;
		public boolean itemFreeOfCharge;
		public boolean itemWillBeSold;
		public boolean customerRelated;
		public boolean issueFromStock;
		public boolean fromUniqueStock;
		public String primaryIdCode;
		public int quantity;
		public ArrayList modifications;
		public ArrayList emblems;
		public long codeLabelLayoutID = -1;
		public long nameLabelLayoutID = -1;
		public boolean calledFromReceiveItemsFromPO;
		public PurchaseOrderLine purchaseOrderLine;
		public boolean issueAsLeaseItem;
		public double replacementPrice;
		public boolean putMissingFlag;
		public Date missingFlagDate;
		public String missingFlagRemark;
		public SubstituteProduct substituteProduct;
		public SubstituteSize substituteSize;
		public boolean updateUniqueItemProductSize;
		public ArrayList uiFlagMissingModifications;
		public int optionSelected;
		public long customerID = -1;
		public long productListPerCustomerID = -1;
		public String secondaryIDCode;
		public long stopID = -1;
		public DTONumber2 dtoPhaseInQty;
		public boolean issueCustomerOwned;
		/**
		 * Not read by issueNonPoolItem.
		 */
		public long uniqueItemToBeReplacedID = -1;
		public ArrayList stockReservations;
	}

	/**
	 * Issues the garments of the request: a unique garment per ID code (the scanned one, or one
	 * per generated code for the quantity), or the quantity of non-unique garments; gives the IDs
	 * and print queues of the labels as the scan procedures do.
	 */
	public ArrayList issueNonPoolItem(Transaction trans, IssueRequest r) throws ServerArchipelException {
		ScanProcedures procedures = getScanProcedures();
		WearerInventory wearerInventory = new WearerInventory(r.wearerInventoryID);
		pdWearerInventory.load(trans, wearerInventory);
		// Without an employment ID, the employment of the wearer inventory is used; its related
		// info, including the wearer and customer, is then loaded.
		WearerEmployment wearerEmployment = new WearerEmployment(r.wearerEmploymentID > 0 ? r.wearerEmploymentID : wearerInventory.getWearerEmployment().getID());
		pdWearerEmployment.loadRelatedInfo(trans, wearerEmployment);
		// Without a process business unit, the session's current one is used.
		BusinessUnit processBusinessUnit = r.processBusinessUnitID > 0 ? new BusinessUnit(r.processBusinessUnitID) : getSession().getCurrentBusinessUnit();
		Route route = r.routeID > 0 ? new Route(r.routeID) : null;
		ReasonCode reasonCode = r.reasonCodeID > 0 ? new ReasonCode(r.reasonCodeID) : null;
		QualityGrade qualityGrade = new QualityGrade(r.qualityGradeID);
		// Without a required grade, the required grade is the quality grade of the garment.
		QualityGrade requiredGrade = r.requiredGradeID > 0 ? new QualityGrade(r.requiredGradeID) : qualityGrade;
		Customer customer = r.customerID > 0 ? new Customer(r.customerID) : wearerEmployment.getWearer().getCustomer();
		ProductListPerCustomer plpc = null;
		if (r.productListPerCustomerID > 0) {
			plpc = new ProductListPerCustomer(r.productListPerCustomerID);
			pdProductListPerCustomer.load(trans, plpc);
		}
		WorkOrderLine workOrderLine = r.workOrderLineID > 0 ? new WorkOrderLine(r.workOrderLineID) : null;
		// A printer is looked up only for a layout that is given. It stays -1 when no layout is
		// given or when the workstation has no printer configured for the layout.
		long codeLabelPrinterID = r.codeLabelLayoutID > 0 ? getConfiguredLabelPrinterID(trans, r.codeLabelLayoutID) : -1;
		long nameLabelPrinterID = r.nameLabelLayoutID > 0 ? getConfiguredLabelPrinterID(trans, r.nameLabelLayoutID) : -1;
		// The rent starts on the given start date, otherwise on the delivery date, otherwise
		// today. It ends on the given end date, otherwise on ABSUtil's maximum date.
		Date startDateRent = r.startDateRent != null ? r.startDateRent : (r.deliveryDate != null ? r.deliveryDate : new Date(System.currentTimeMillis()));
		Date endDateRent = r.endDateRent != null ? r.endDateRent : ABSUtil.getABSMaxDate();
		// a scanned code issues the one garment; otherwise a code is generated for each of the quantity
		int count = (r.primaryIdCode != null && r.primaryIdCode.trim().length() > 0) ? 1 : Math.max(1, r.quantity);
		ArrayList result = new ArrayList();
		if (!r.codeUniquely) {
			// one non-unique garment a call of the procedure, each with its own sequence number
			count = Math.max(1, r.quantity);
			for (int i = 0; i < count; i++) {
				result.addAll(procedures.issueNonPoolNonUniqueItem(trans, wearerInventory, wearerEmployment, processBusinessUnit, r.deliveryDate, route,
						r.startRentFrom, startDateRent, endDateRent, r.flagStartDate, reasonCode, customer, r.customerRelated ? customer : null, r.itemWillBeSold,
						r.itemFreeOfCharge, qualityGrade, requiredGrade, getNextSequenceWI(trans, wearerInventory.getID()), r.issueFromStock, r.emblems,
						r.codeLabelLayoutID, r.nameLabelLayoutID, codeLabelPrinterID, nameLabelPrinterID, r.putMissingFlag, r.missingFlagDate, r.substituteProduct,
						r.substituteSize, r.workOrderLineID, r.stopID));
			}
			// Stock reservations are booked only after all garments of the quantity are issued.
			if (r.issueFromStock && r.stockReservations != null) {
				takeFromNonUniqueStock(trans, r);
			}
			return workOrderIssued(trans, r, count, result, wearerEmployment);
		}
		// Shared by all passes of the loop and handed to each call of the procedure.
		List<QualityGrade> cachedGrades = new ArrayList<QualityGrade>();
		for (int i = 0; i < count; i++) {
			UniqueItemNonPool uniqueItem;
			// A scanned code is used only when a single garment is issued. Example: a quantity of
			// 3 with no code generates three garment codes of type 1, one per pass.
			String idCode = count == 1 && r.primaryIdCode != null && r.primaryIdCode.trim().length() > 0 ? r.primaryIdCode.trim() : generateIdCode(trans, 1);
			// Only a non-pool item found by the code is reused. Any other result, including a pool
			// item, leads to a new item carrying the code and the given washes.
			UniqueItem existing = r.fromUniqueStock ? procedures.getUniqueItemByIDCode(trans, processBusinessUnit.getID(), idCode, true) : null;
			if (existing instanceof UniqueItemNonPool) {
				uniqueItem = (UniqueItemNonPool) existing;
				// the look-up by ID code reads the item's row only: its fixed info (grade, stock room location) is read beside it
				uniqueItem.setUniqueItemFixedInfo(new UniqueItemFixedInfo(uniqueItem.getID()));
				pdUniqueItemFixedInfo.loadInfo(trans, uniqueItem.getUniqueItemFixedInfo());
			} else {
				uniqueItem = new UniqueItemNonPool(-1);
				uniqueItem.setPrimaryID(idCode);
				uniqueItem.setWashesTotal(r.noOfWashings);
			}
			if (r.secondaryIDCode != null && r.secondaryIDCode.trim().length() > 0) {
				uniqueItem.setSecondaryID(r.secondaryIDCode.trim());
			}
			ArrayList issued = procedures.issueNonPoolUniqueItem(trans, r.issueDirect, wearerInventory, wearerInventory.getProduct(), wearerInventory.getSizeDefinition(),
					wearerInventory.getFinishingMethod(), wearerEmployment, r.workOrderID, processBusinessUnit, r.deliveryDate, route, r.startRentFrom, startDateRent,
					endDateRent, reasonCode, r.flagStartDate, null, null, r.customerRelated ? customer : null, r.itemWillBeSold, r.itemFreeOfCharge, qualityGrade,
					requiredGrade, getNextSequenceWI(trans, wearerInventory.getID()), r.issueFromStock, uniqueItem, r.modifications, r.emblems, r.codeLabelLayoutID,
					r.nameLabelLayoutID, codeLabelPrinterID, nameLabelPrinterID, r.fromUniqueStock, r.calledFromReceiveItemsFromPO, r.purchaseOrderLine,
					r.issueAsLeaseItem, r.replacementPrice, false, r.putMissingFlag, r.missingFlagDate, r.missingFlagRemark, r.substituteProduct, r.substituteSize, 1,
					workOrderLine, r.issueCustomerOwned, r.updateUniqueItemProductSize, r.issueDirect, r.uiFlagMissingModifications, r.optionSelected, r.stopID,
					r.dtoPhaseInQty, plpc, cachedGrades);
			// The procedure may return null, and nothing is added to the result in that case.
			if (issued != null) {
				result.addAll(issued);
			}
		}
		return workOrderIssued(trans, r, count, result, wearerEmployment);
	}

	/**
	 * The garments issued on a work order line fill it and the wearer inventory: the line's filled quantity grows by the
	 * count (its reservations are released once it is complete) and the work order's status follows;
	 * the status ID leads the answer, before the print queues, as the issue screens read it.
	 */
	private ArrayList workOrderIssued(Transaction trans, IssueRequest r, int count, ArrayList printQueues, WearerEmployment wearerEmployment)
			throws ServerArchipelException {
		// the wearer inventory's circulating (or free of charge) count grows by the garments issued, with or without work order; a substitute
		// counts on the line it stands in for (the issue screens' checks take the line's substitutes off its circulating count)
		pdWearerInventory.updateWearerInventoryForIssueWO(trans, r.wearerInventoryID, count, r.itemFreeOfCharge,
				wearerEmployment.getDistributionPoint().getDepartment().getCustomer().isSwingSuitDelivery(), r.workOrderLineID, r.deliveryDate, false,
				true);
		// Without both a work order line and a work order, only the wearer inventory is updated.
		if (r.workOrderLineID <= 0 || r.workOrderID <= 0)
			return printQueues;
		pdWorkOrderLine.updateQuantityFilledAndCompletionDate(trans, r.workOrderLineID, count);
		WorkOrderLine line = new WorkOrderLine(r.workOrderLineID);
		pdWorkOrderLine.loadInfo(trans, line);
		// Example: 5 ordered, 3 filled before plus 2 issued now, and 0 cancelled gives 5, which is
		// at least 5, so the line's reservations are released. With 1 cancelled and 3 filled in
		// total, they stay.
		if (line.getQuantityFilled() + line.getQuantityCancelled() >= line.getQuantityOrdered())
			pdWorkOrderLine.removeWorkOrderlineReservationsForWOL(trans, r.workOrderLineID);
		// The status ID is put at index 0, and the print queues shift one place.
		printQueues.add(0, Long.valueOf(pdWorkOrder.updateWorkOrderStatus(trans, r.workOrderID)));
		return printQueues;
	}

	/**
	 * Non-unique garments issued from stock leave the reservations the screen chose (each with the
	 * quantity taken as its non-unique ordered quantity) at their location, booked as stock
	 * transactions of the issue for the work order line.
	 */
	void takeFromNonUniqueStock(Transaction trans, IssueRequest r) throws ServerArchipelException {
		// a line on a confirmed pick list (status 30 or 50, as the issue screens check) left the stock when it was picked
		if (r.workOrderLineID > 0 && pdWorkOrderLine.isWorkOrderLineLinkedToPickList(trans, r.workOrderLineID, new ArrayList(java.util.Arrays.asList(30, 50))))
			return;
		// A work order selects transaction type "22"; without one, "23" is used.
		long transactionTypeID = AppServer.getInstance().getTransactionTypeID(r.workOrderID > 0 ? "22" : "23", getSession().getLocale());
		for (Object o : r.stockReservations) {
			StockReservationPerGrade srg = (StockReservationPerGrade) o;
			// Reservations with nothing to take are skipped without any booking.
			int quantity = (int) srg.getQtyNonUniqueOrdered();
			if (quantity <= 0)
				continue;
			long locationID = srg.getFirstLocation() != null ? srg.getFirstLocation().getID() : -1L;
			StockReservationPerGrade stored = new StockReservationPerGrade(srg.getID());
			pdStockReservationPerGrade.load(trans, stored);
			// The stored quantity is reloaded and the new value is floored at 0. Example: 3
			// reserved with 5 taken stores 0, not -2.
			pdStockReservationPerGrade.updateQtyNONUnique(trans, srg.getID(), (int) Math.max(0, stored.getQtyNonUnique() - quantity));
			// Without a location, the stock quantity is not changed, but the stock transaction
			// below is still written with location -1.
			if (locationID > 0)
				pdStockQuantity.updateQtyNONUniqueSQ(trans, srg.getID(), -quantity, locationID, true);
			long time = System.currentTimeMillis();
			// The stock transaction books the quantity as negative because it leaves stock. It is
			// linked to the work order line only when a line is given.
			long stockTransactionID = stockRoomService.createOrStoreStockTransaction(trans, srg.getID(), r.reasonCodeID, -quantity, false, transactionTypeID,
					false, new Date(time), new Timestamp(time), locationID, -1L);
			if (r.workOrderLineID > 0)
				stockRoomService.createOrStoreWorkOrderStockTransaction(trans, stockTransactionID, r.workOrderLineID, -quantity);
		}
	}

	/**
	 * Processes a batch that an unattended UHF reader registered (the reads of the sub-batch), in
	 * the database; gives the procedure's result (0 done).
	 */
	public int doMultiReadProcedureUnattended(Transaction trans, long multiReadScanBatchID, int subBatchNumber) throws ServerArchipelException {
		// The database procedure does the processing; this method only passes the batch and
		// sub-batch and returns its result code.
		return pdMultiReadScanBatch.callMultiReadProcedure(trans, "PROCESSUNATTENDED", multiReadScanBatchID, -1, subBatchNumber, null);
	}

	/**
	 * Adds the item that an unattended UHF reader read to the sub-batch of the multi read scan
	 * batch, at the time of the read.
	 */
	public void createMultiReadScanBatchUnattended(Transaction trans, long multiReadScanBatchID, int subBatchNumber, UniqueItemDTO item)
			throws ServerArchipelException {
		MultiReadScanBatchContents contents = new MultiReadScanBatchContents();
		contents.setMultiReadScanBatch(new MultiReadScanBatch(multiReadScanBatchID));
		contents.setSubBatchNumber(subBatchNumber);
		contents.setIDCode(item.getIdCode());
		// A read with no timestamp, or one of 0 or less, is stamped with the current time.
		contents.setLastScanTimestamp(new java.sql.Timestamp(item.getScanTimestamp() > 0 ? item.getScanTimestamp() : System.currentTimeMillis()));
		pdMultiReadScanBatchContents.create(trans, contents);
	}

	/**
	 * Puts under the transaction type the workstations of the plant that scan with it (the scan
	 * stations of its scans), for the UHF monitor.
	 */
	public void defineWorkstationsByTransactionTypeForUHFMonitor(Transaction trans, java.util.Map<TransactionType, java.util.List<MonitorWorkstationDTO>> map,
			TransactionType transactionType, long plantID) throws ServerArchipelException {
		java.util.List<MonitorWorkstationDTO> workstations = new ArrayList<MonitorWorkstationDTO>();
		java.sql.PreparedStatement stmt = null;
		java.sql.ResultSet rs = null;
		try {
			// Only workstations of the plant whose code appears as the scan station of at least
			// one scan with the transaction type are listed, ordered by code.
			stmt = trans.getConnection().prepareStatement("select W.WORKSTATION_ID, W.CODE, W.DESCRIPTION from WORKSTATION W where W.PLANT_ID = ?"
					+ " and exists (select 1 from SCAN S where S.SCANSTATION = W.CODE and S.TRANSACTIONTYPE_ID = ?) order by W.CODE");
			stmt.setLong(1, plantID);
			stmt.setLong(2, transactionType.getID());
			rs = stmt.executeQuery();
			while (rs.next()) {
				MonitorWorkstationDTO dto = new MonitorWorkstationDTO();
				dto.setWorkstationID(rs.getLong(1));
				dto.setCode(rs.getString(2));
				dto.setDescription(rs.getString(3));
				workstations.add(dto);
			}
		} catch (java.sql.SQLException e) {
			// The exception handler decides what happens. If it returns, the entry below is still
			// put, holding the rows read so far, which may be none.
			ExceptionHandlerServer.handle(e);
		} finally {
			obvatia.dal.DbUtils.close(rs, stmt);
		}
		// Replaces any list already in the map for the same transaction type.
		map.put(transactionType, workstations);
	}
}
