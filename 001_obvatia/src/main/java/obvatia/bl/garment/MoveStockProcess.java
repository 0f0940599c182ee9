/*
 * Moves stock between stock room locations; each public entry point does its work in one database
 * transaction. moveStock, moveCWSStock and moveStockQuickScan each open a transaction and a log
 * file. They build a Selection of what to take and a Target of where it goes, then pass these to
 * moveSelection or moveUniqueItem. processUniqueStock runs inside the caller's transaction and
 * never commits. Every unique item or non-unique row goes through getReservation, which finds or
 * makes the source and target reservation rows, and then through bookMovement, which changes
 * STOCKQUANTITY via addQuantity and writes the stock transactions. finish commits, or rolls back a
 * test run; an error rolls everything back, and the finally blocks always close the log, the
 * progress listener and the transaction.
 */
package obvatia.bl.garment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.apache.log4j.Logger;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.garment.IPDStockDefinitionPerItem;
import obvatia.dal.garment.IPDStockQuantity;
import obvatia.dal.garment.IPDStockReservationPerGrade;
import obvatia.dal.garment.IPDStockTransaction;
import obvatia.dal.scan.IPDScan;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

/**
 * Moves stock between stock room locations: the stock quantities of the reservation rows
 * (STOCKQUANTITY, unique items counted in QTYUNIQUE or QTYUNIQUEWITHMODIFICATIONS, the others in
 * QTYNONUNIQUE), the location (and grade) of each unique item moved, and a stock transaction for
 * every movement (transaction type 1010, or the one the caller gives). A move that changes the
 * stock room, the owner of the stock or the quality grade books the stock out of its reservation
 * row and into the matching row of the target (made when there is none yet). Every movement is
 * written as a line to the log file (getOutputFilePath). A test run does all the work and rolls it
 * back, so its log shows what a real run would do.
 */
public class MoveStockProcess extends MethodObject {

	/**
	 * Class-wide log4j logger; it gets the summary line of finish and the warnings when the move
	 * log file cannot be written or closed.
	 */
	private static final Logger logger = Logger.getLogger(MoveStockProcess.class);

	/** Transaction type of a move of stock between locations. */
	private static final String TRANSACTIONTYPE_MOVE = "1010";

	/** Stock types of the selection: items without ID code, unique items, unique items with modifications. */
	/** The stock types of the move screen (MoveStockWithinStockroomForm): 1 unique items only, 2 non unique items only, else all. */
	private static final int STOCKTYPE_UNIQUE = 1;
	/**
	 * moveSelection skips the unique-item query for STOCKTYPE_NONUNIQUE and the non-unique query
	 * for STOCKTYPE_UNIQUE; any other value, including the 0 of a fresh Selection, runs both
	 * queries.
	 */
	private static final int STOCKTYPE_NONUNIQUE = 2;

	/**
	 * One row per reservation row at the bound location with a positive non-unique quantity;
	 * getNonUniqueStock reads the ten columns by position, so the select list order must stay as
	 * it is. The where clause ends open so appendSelection can add further "and" conditions, and
	 * the inner join on QUALITYGRADE means only rows with a grade are found.
	 */
	private static final String SQL_NONUNIQUE_STOCK = "select SQ.STOCKRESERVATIONPERGRADE_ID, SDI.PRODUCT_ID, SDI.SIZEDEFINITION_ID, SDI.CUSTOMER_ID, "
			+ "SDI.CUSTOMEROWNED, SRPG.QUALITYGRADE_ID, P.CODE, SD.CODE, QG.CODE, nvl(SQ.QTYNONUNIQUE, 0) "
			+ "from STOCKQUANTITY SQ "
			+ "join STOCKRESERVATIONPERGRADE SRPG on SRPG.STOCKRESERVATIONPERGRADE_ID = SQ.STOCKRESERVATIONPERGRADE_ID "
			+ "join STOCKDEFINITIONPERITEM SDI on SDI.STOCKDEFINITIONPERITEM_ID = SRPG.STOCKDEFINITIONPERITEM_ID "
			+ "join PRODUCT P on P.PRODUCT_ID = SDI.PRODUCT_ID "
			+ "join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = SDI.SIZEDEFINITION_ID "
			+ "join QUALITYGRADE QG on QG.QUALITYGRADE_ID = SRPG.QUALITYGRADE_ID "
			+ "where SQ.STOCKROOMLOCATION_ID = ? and nvl(SQ.QTYNONUNIQUE, 0) > 0";

	/**
	 * Unique items that have a location. QUALITYGRADE is outer joined, so an item without a grade
	 * is still found with a null grade code, but any grade type or priority filter appended later
	 * compares QG columns that are null for it and so leaves it out. Column 12 counts the item's
	 * modifications, which later picks QTYUNIQUEWITHMODIFICATIONS over QTYUNIQUE.
	 */
	private static final String SQL_UNIQUE_STOCK = "select UI.UNIQUEITEM_ID, UI.PRIMARYID, UI.PRODUCT_ID, UI.SIZEDEFINITION_ID, UI.RELATEDCUSTOMER_ID, "
			+ "UI.CUSTOMEROWNED, UIF.QUALITYGRADE_ID, P.CODE, SD.CODE, QG.CODE, UIF.STOCKROOMLOCATION_ID, "
			+ "(select count(*) from UNIQUEITEMMODIFICATION UM where UM.UNIQUEITEM_ID = UI.UNIQUEITEM_ID) "
			+ "from UNIQUEITEM UI "
			+ "join UNIQUEITEMFIXEDINFO UIF on UIF.UNIQUEITEM_ID = UI.UNIQUEITEM_ID "
			+ "join PRODUCT P on P.PRODUCT_ID = UI.PRODUCT_ID "
			+ "join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = UI.SIZEDEFINITION_ID "
			+ "left outer join QUALITYGRADE QG on QG.QUALITYGRADE_ID = UIF.QUALITYGRADE_ID "
			+ "where UIF.STOCKROOMLOCATION_ID is not null";

	/**
	 * selectLong reads only the first column, so getStockRoomOfLocation gets STOCKROOM_ID from
	 * this; LOCATIONCODE is not read.
	 */
	private static final String SQL_LOCATION = "select SRL.STOCKROOM_ID, SRL.LOCATIONCODE from STOCKROOMLOCATION SRL where SRL.STOCKROOMLOCATION_ID = ?";

	/**
	 * Lowest location ID of the type in the stock room. The third parameter "Y" lets overflow
	 * locations in, "N" keeps only those whose OVERFLOWLOCATION is "N" or null. min returns one
	 * row holding null when nothing matches, which selectLong turns into -1.
	 */
	private static final String SQL_LOCATION_OF_TYPE = "select min(SRL.STOCKROOMLOCATION_ID) from STOCKROOMLOCATION SRL "
			+ "where SRL.STOCKROOM_ID = ? and SRL.LOCATIONTYPE_ID = ? and (? = 'Y' or nvl(SRL.OVERFLOWLOCATION, 'N') = 'N')";

	/**
	 * Lowest overflow location of the stock room; with none, selectLong gives -1 and moveStock
	 * stops with "No target location".
	 */
	private static final String SQL_OVERFLOW_LOCATION = "select min(SRL.STOCKROOMLOCATION_ID) from STOCKROOMLOCATION SRL "
			+ "where SRL.STOCKROOM_ID = ? and SRL.OVERFLOWLOCATION = 'Y'";

	/**
	 * Maps a customer number to its ID; a number with no customer gives -1, which appendSelection
	 * and moveUniqueItem treat as general stock.
	 */
	private static final String SQL_CUSTOMER_ID = "select CUSTOMER_ID from CUSTOMER where CUSTOMERNUMBER = ?";

	/**
	 * %1$s is the quantity column, filled in by String.format in addQuantity, because a column
	 * name cannot be a bind parameter; nvl lets a null column start from 0. When no STOCKQUANTITY
	 * row exists for the reservation and location, the update touches 0 rows and addQuantity
	 * inserts one instead.
	 */
	private static final String SQL_ADD_QUANTITY = "update STOCKQUANTITY set %1$s = nvl(%1$s, 0) + ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
			+ "where STOCKRESERVATIONPERGRADE_ID = ? and STOCKROOMLOCATION_ID = ?";

	/**
	 * Location and grade are always written together, the grade being either the target's or the
	 * item's unchanged one.
	 */
	private static final String SQL_MOVE_UNIQUE_ITEM = "update UNIQUEITEMFIXEDINFO set STOCKROOMLOCATION_ID = ?, QUALITYGRADE_ID = ?, "
			+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEITEM_ID = ?";

	/**
	 * Only run when the target changes the owner; RELATEDCUSTOMER_ID is bound as null for general
	 * stock.
	 */
	private static final String SQL_UNIQUE_ITEM_OWNER = "update UNIQUEITEM set RELATEDCUSTOMER_ID = ?, CUSTOMEROWNED = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
			+ "where UNIQUEITEM_ID = ?";

	/**
	 * setInventoryChecked binds today's date and the target location of a processUniqueStock run
	 * with pbInventory.
	 */
	private static final String SQL_INVENTORY_CHECK = "update STOCKROOMLOCATION set DATELASTINVCHECK = ? where STOCKROOMLOCATION_ID = ?";

	/**
	 * Used for the transaction, the end of the progress listener, the locale of the transaction
	 * type lookup and the user session of scans.
	 */
	private final Session session;

	/**
	 * Data access objects for stock quantities, stock transactions, reservation rows, stock
	 * definitions, unique items and scans; being transient they are left out when the object is
	 * serialized.
	 */
	private transient IPDStockQuantity pdStockQuantity;
	private transient IPDStockTransaction pdStockTransaction;
	private transient IPDStockReservationPerGrade pdStockReservationPerGrade;
	private transient IPDStockDefinitionPerItem pdStockDefinitionPerItem;
	private transient IPDUniqueItem pdUniqueItem;
	private transient IPDScan pdScan;

	/**
	 * What is selected at a location: product and size code ranges (null: all), grade type (1 new,
	 * 2 used, 3 new and used, 4 defect, else all), grade priorities (-1: all), the owner of the
	 * stock and the stock type (see STOCKTYPE_..., else all).
	 */
	private static class Selection {
		/**
		 * Product code range, inclusive and compared as strings; appendSelection filters only when
		 * both ends are non-null, so one null end means all products.
		 */
		String minProductCode;
		String maxProductCode;
		String minSizeCode;
		String maxSizeCode;
		/**
		 * 0 by default, which adds no grade filter; values 1 to 4 are translated in
		 * appendSelection.
		 */
		int gradeType;
		/**
		 * Grade priority range, applied only when both ends are >= 0; only processUniqueStock sets
		 * it.
		 */
		int minGradePriority = -1;
		int maxGradePriority = -1;
		/**
		 * When false, stock of any owner is taken. When true, a customerID > 0 takes that
		 * customer's stock with the matching owned flag, and anything else takes only general
		 * stock (no customer, not owned).
		 */
		boolean filterOwner;
		long customerID = -1;
		boolean customerOwned;
		int stockType;
	}

	/**
	 * Where the moved stock goes and how it changes: stock room and location, the owner (when
	 * changeOwner) and the quality grade (when > 0).
	 */
	private static class Target {
		/**
		 * Stock room whose reservation rows receive the moved stock; in moveCWSStock and
		 * moveStockQuickScan it is the stock room of the source location.
		 */
		long stockRoomID;
		long locationID;
		/**
		 * With changeOwner and customerID still -1, customerOwned false, the moved stock becomes
		 * general stock.
		 */
		boolean changeOwner;
		long customerID = -1;
		boolean customerOwned;
		/**
		 * -1 keeps each item's or row's own grade; a positive ID regrades everything moved.
		 */
		long qualityGradeID = -1;
		/**
		 * False for a service location: bookMovement then leaves STOCKQUANTITY alone on that side
		 * but still writes the stock transactions.
		 */
		boolean countStockOut = true;
		boolean countStockIn = true;
	}

	public MoveStockProcess(Session session) {
		// Only the session is kept; each call builds its own Selection, Target, transaction and
		// log.
		super();
		this.session = session;
	}

	/**
	 * The path of a new log file of a move (in the server's log folder).
	 */
	public static String getOutputFilePath() {
		// Relative to the server process's working directory; mkdirs makes the folder when missing
		// and does nothing when it exists.
		File folder = new File("log");
		folder.mkdirs();
		// The file name carries the start time to the millisecond, so each run gets its own file;
		// FileOutputStream in openLog overwrites a file with the same name.
		return new File(folder, "MoveStock_" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new java.util.Date()) + ".log").getPath();
	}

	/**
	 * Moves the stock selected at location minLocationID of stock room minStockroomID to location
	 * maxLocationID (or, with bOverflowLocation, the overflow location) of stock room
	 * maxStockroomID; the stock selected is that of the product and size ranges, the stock type and
	 * grade type, and of the owner given (bStockCustRelated: the stock of the customer
	 * stockCustomerNo, owned when bStockCustOwned; else the general stock). The options change the
	 * owner of the moved stock: bGeneralStock makes it general stock, else bChangeStockCustRelated
	 * gives it to customer changeCustomerNo (owned when bChangeStockCustOwned).
	 */
	public void moveStock(CallbackObject progress, long minStockroomID, long maxStockroomID, long minLocationID, long maxLocationID,
			String minProductCode, String maxProductCode, String minSizeCode, String maxSizeCode,
			int stockType, int stockGrade,
			boolean bStockCustRelated, boolean bStockCustOwned, long stockCustomerNo,
			boolean bOverflowLocation,
			boolean bChangeStockCustRelated, boolean bChangeStockCustOwned,
			boolean bGeneralStock, long changeCustomerNo,
			long reasonCodeID, boolean testRun) throws ServerArchipelException {
		// startProcess here and endProcess in finally bracket the run, so the client's progress
		// window is closed even when the move fails.
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
		Transaction trans = null;
		OutputStreamWriter log = null;
		try {
			proxyPL.startProcess();
			// One transaction for the whole move, so all movements are committed or rolled back
			// together.
			trans = TransactionManager.getInstance().getTransaction(session);
			// Opened inside the try: if it fails, log stays null, writeLine skips the error line
			// and the transaction is rolled back.
			log = openLog();
			writeLine(log, (testRun ? "Test run: " : "") + "move of stock from location " + minLocationID + " (stock room " + minStockroomID
					+ ") to location " + (bOverflowLocation ? "overflow" : String.valueOf(maxLocationID)) + " (stock room " + maxStockroomID + ")");

			Selection selection = new Selection();
			selection.minProductCode = minProductCode;
			selection.maxProductCode = maxProductCode;
			selection.minSizeCode = minSizeCode;
			selection.maxSizeCode = maxSizeCode;
			selection.gradeType = stockGrade;
			selection.stockType = stockType;
			// moveStock always filters on the owner: without bStockCustRelated only general stock
			// is taken, never customer stock.
			selection.filterOwner = true;
			selection.customerOwned = bStockCustRelated && bStockCustOwned;
			// An unknown customer number gives -1, so the selection then takes general stock.
			selection.customerID = bStockCustRelated ? getCustomerID(trans, stockCustomerNo) : -1;

			Target target = new Target();
			target.stockRoomID = maxStockroomID;
			target.locationID = bOverflowLocation ? getOverflowLocation(trans, maxStockroomID) : maxLocationID;
			// A non-positive maxLocationID, or -1 when the stock room has no overflow location,
			// stops the move before anything is changed.
			if (target.locationID <= 0) {
				throw new ServerArchipelException("No target location in stock room " + maxStockroomID);
			}
			// bGeneralStock wins over bChangeStockCustRelated; it sets changeOwner and leaves
			// customerID -1 and customerOwned false, so the moved stock becomes general stock.
			if (bGeneralStock) {
				target.changeOwner = true;
			} else if (bChangeStockCustRelated) {
				target.changeOwner = true;
				target.customerID = getCustomerID(trans, changeCustomerNo);
				target.customerOwned = bChangeStockCustOwned;
			}

			// minLocationID is the source; null ID lists mean everything the selection finds, and
			// saveScans false writes no scans.
			int moved = moveSelection(proxyPL, trans, minLocationID, selection, target, reasonCodeID, getMoveTransactionTypeID(), null, null, log, false);
			finish(trans, log, moved, testRun);
		} catch (Exception e) {
			if (trans != null) {
				trans.rollback();
			}
			writeLine(log, "Error: " + e.getMessage());
			ExceptionHandlerServer.handle(e);
		} finally {
			// releaseTransaction also gets a null transaction when getTransaction itself failed.
			closeLog(log);
			proxyPL.endProcess(session);
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Moves stock within its stock room: from location fromStockRoomLocationID (all of it with
	 * moveCompletely, else the stock of the product and size ranges, grade type, stock type and
	 * owner given; the unique items uniqueItemIDs and the StockQuantity rows nonUniqueItems when
	 * given) to location toStockRoomLocationID or, without one, to the first location of type
	 * toStockRoomLocationTypeID (an overflow location only with bOverflowLocations). With
	 * changeQualityGrade the moved stock gets newQualityGrade. A location of the service location
	 * type holds no stock quantities, so nothing is counted out of (isFromLocTypeService) or into
	 * (isToLocTypeService) it.
	 */
	public void moveCWSStock(CallbackObject progress, long fromStockRoomLocationID, boolean moveCompletely, String productCodeFrom, String productCodeTo,
			String sizeCodeFrom, String sizeCodeTo, int gradeType, int stockTypeID, boolean stockCustomerRelated, boolean stockCustomerOwned,
			boolean bGeneralStock, long stockCustomerID, long toStockRoomLocationTypeID, long toStockRoomLocationID, boolean bOverflowLocations,
			boolean changeQualityGrade, QualityGrade newQualityGrade, long reasonCodeID, boolean testRun,
			ArrayList uniqueItemIDs, ArrayList nonUniqueItems, boolean isFromLocTypeService, boolean isToLocTypeService, boolean calledFromCheckInMonitor)
			throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
		Transaction trans = null;
		OutputStreamWriter log = null;
		try {
			proxyPL.startProcess();
			trans = TransactionManager.getInstance().getTransaction(session);
			log = openLog();
			// The target gets the stock room of the source location, so all reservation rows are
			// booked within that stock room.
			long stockRoomID = getStockRoomOfLocation(trans, fromStockRoomLocationID);

			Target target = new Target();
			target.stockRoomID = stockRoomID;
			// An explicit target location wins; otherwise the lowest location ID of the type is
			// taken, and -1 from getLocationOfType stops the move below.
			target.locationID = toStockRoomLocationID > 0 ? toStockRoomLocationID
					: getLocationOfType(trans, stockRoomID, toStockRoomLocationTypeID, bOverflowLocations);
			if (target.locationID <= 0) {
				throw new ServerArchipelException("No target location of type " + toStockRoomLocationTypeID + " in stock room " + stockRoomID);
			}
			// changeQualityGrade without a newQualityGrade keeps every grade as it is.
			if (changeQualityGrade && newQualityGrade != null) {
				target.qualityGradeID = newQualityGrade.getID();
			}
			// Service location flags only switch off the STOCKQUANTITY bookings on their side;
			// items still change location and stock transactions are still written.
			target.countStockOut = !isFromLocTypeService;
			target.countStockIn = !isToLocTypeService;
			writeLine(log, (testRun ? "Test run: " : "") + (calledFromCheckInMonitor ? "check in monitor: " : "") + "move of stock from location "
					+ fromStockRoomLocationID + " to location " + target.locationID + " (stock room " + stockRoomID + ")");

			Selection selection = new Selection();
			// With moveCompletely the Selection keeps its defaults (no code ranges, gradeType 0,
			// stockType 0, filterOwner false), so everything at the location, of any owner, is
			// taken.
			if (!moveCompletely) {
				selection.minProductCode = productCodeFrom;
				selection.maxProductCode = productCodeTo;
				selection.minSizeCode = sizeCodeFrom;
				selection.maxSizeCode = sizeCodeTo;
				selection.gradeType = gradeType;
				selection.stockType = stockTypeID;
				selection.filterOwner = true;
				// bGeneralStock overrides the customer: -1 makes appendSelection take general
				// stock only.
				selection.customerID = (stockCustomerRelated && !bGeneralStock) ? stockCustomerID : -1;
				selection.customerOwned = stockCustomerRelated && !bGeneralStock && stockCustomerOwned;
			}
			// When either list has entries, both lists are passed non-null, so a missing or empty
			// other list takes nothing of its kind; for example, only uniqueItemIDs [5, 9] moves
			// those two items and no non-unique rows. Listed items must still be at the location
			// and match the selection. With neither list, both stay null and the selection alone
			// decides.
			boolean explicitItems = (uniqueItemIDs != null && !uniqueItemIDs.isEmpty()) || (nonUniqueItems != null && !nonUniqueItems.isEmpty());
			int moved = moveSelection(proxyPL, trans, fromStockRoomLocationID, selection, target, reasonCodeID, getMoveTransactionTypeID(),
					explicitItems ? (uniqueItemIDs == null ? new ArrayList() : uniqueItemIDs) : null,
					explicitItems ? (nonUniqueItems == null ? new ArrayList() : nonUniqueItems) : null, log, false);
			finish(trans, log, moved, testRun);
		} catch (Exception e) {
			if (trans != null) {
				trans.rollback();
			}
			writeLine(log, "Error: " + e.getMessage());
			ExceptionHandlerServer.handle(e);
		} finally {
			closeLog(log);
			proxyPL.endProcess(session);
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Moves the scanned unique items (their IDs) from wherever they are in stock into location
	 * fromStockRoomLocationID (the location the quick scan is done at); returns the messages of
	 * the items that could not be moved. A service location holds no stock quantities
	 * (isFromLocTypeService), so nothing is counted into it.
	 */
	public ArrayList moveStockQuickScan(CallbackObject progress, long fromStockRoomLocationID, long reasonCodeID, ArrayList uniqueItemIDs,
			boolean isFromLocTypeService) throws ServerArchipelException {
		ArrayList<String> notMoved = new ArrayList<String>();
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
		Transaction trans = null;
		OutputStreamWriter log = null;
		try {
			proxyPL.startProcess();
			// One bar step per given ID, whether the item is moved or not.
			proxyPL.setNoOfUnitsBar(uniqueItemIDs == null ? 0 : uniqueItemIDs.size());
			trans = TransactionManager.getInstance().getTransaction(session);
			log = openLog();
			// The scanned location is the target; countStockOut stays true, so each item is
			// counted out of the row at its old location.
			Target target = new Target();
			target.stockRoomID = getStockRoomOfLocation(trans, fromStockRoomLocationID);
			target.locationID = fromStockRoomLocationID;
			target.countStockIn = !isFromLocTypeService;
			long transactionTypeID = getMoveTransactionTypeID();
			writeLine(log, "Quick scan: move of " + (uniqueItemIDs == null ? 0 : uniqueItemIDs.size()) + " items to location " + fromStockRoomLocationID);
			int moved = 0;
			for (int i = 0; uniqueItemIDs != null && i < uniqueItemIDs.size(); i++) {
				long uniqueItemID = ((Number) uniqueItemIDs.get(i)).longValue();
				// Location -1 and no selection: the item is looked up wherever it has a location;
				// an item without a location in UNIQUEITEMFIXEDINFO is reported as not in stock.
				ArrayList<UniqueStock> items = getUniqueStock(trans, -1, uniqueItemID, null, null);
				if (items.isEmpty()) {
					notMoved.add("Item " + uniqueItemID + " is not in stock");
				} else if (items.get(0).locationID == fromStockRoomLocationID) {
					// The ID code is reported here, while an item not in stock can only be
					// reported by its numeric ID.
					notMoved.add("Item " + items.get(0).primaryID + " is already on the location");
				} else {
					UniqueStock item = items.get(0);
					// User -1 makes moveUniqueItem use the transaction's user; no scan is written.
					moveUniqueItem(trans, item, target, reasonCodeID, transactionTypeID, -1L, false, log);
					moved++;
				}
				proxyPL.incrementBar();
			}
			// The messages are logged after the moves, so the log lists the moved items first.
			for (String message : notMoved) {
				writeLine(log, message);
			}
			// A quick scan is never a test run, so this always commits.
			finish(trans, log, moved, false);
		} catch (Exception e) {
			if (trans != null) {
				trans.rollback();
			}
			writeLine(log, "Error: " + e.getMessage());
			ExceptionHandlerServer.handle(e);
		} finally {
			closeLog(log);
			proxyPL.endProcess(session);
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return notMoved;
	}

	/**
	 * Moves the unique items at location psSrlIdOut of stock room pnRoomIdOut (with
	 * isSingleUniqueItemTransfer: only the items singleUniqueItemTransferUniqueItems, at location
	 * srlForUniqueItemTransfer; with isOnSiteInventoryInitialTransfer: only the items of the ID
	 * codes onSiteInventoryInitialTransferIdCodes) of the product and size ranges and the quality
	 * grade priorities given to location psSrlIdIn of stock room pnRoomIdIn, in the caller's
	 * transaction. pbInventory records the inventory check of the target location; saveScans writes
	 * a scan of each item moved (transaction type transactionTypeID); psUserID (when > 0) is the
	 * user the rows are changed by. An item that cannot be moved is logged and skipped, or stops
	 * the move with validationException. Returns the number of items moved.
	 */
	public int processUniqueStock(ProxyCallbackProgressListener proxyPL, Transaction trans, long pnRoomIdOut, long pnRoomIdIn, long psSrlIdOut, long psSrlIdIn,
			String psProductCodeFrom, String psProductCodeTo, String psSizeCodeFrom, String psSizeCodeTo,
			int pnQualityGradeFrom, int pnQualityGradeTo, boolean pbFinalTransfer, boolean pbInventory, long psUserID,
			boolean isConsistencyMove, boolean instantMove, boolean isConfirmationMove, boolean fromPicking, long psVehicularActivityID,
			long psReasonCodeID, boolean displayConfirmationBox, OutputStreamWriter log, boolean isSingleUniqueItemTransfer, boolean saveScans,
			ArrayList singleUniqueItemTransferUniqueItems, StockRoomLocation srlForUniqueItemTransfer, boolean isOnSiteInventoryInitialTransfer,
			ArrayList onSiteInventoryInitialTransferIdCodes, boolean hasDifferentProductOnSrlOut, boolean validationException, long transactionTypeID)
			throws ServerArchipelException {
		// Only the code ranges and the grade priority range filter here; there is no grade type,
		// stock type or owner filter, so items of any owner are moved.
		Selection selection = new Selection();
		selection.minProductCode = psProductCodeFrom;
		selection.maxProductCode = psProductCodeTo;
		selection.minSizeCode = psSizeCodeFrom;
		selection.maxSizeCode = psSizeCodeTo;
		selection.minGradePriority = pnQualityGradeFrom;
		selection.maxGradePriority = pnQualityGradeTo;

		// The target keeps each item's owner and grade and counts on both sides.
		Target target = new Target();
		target.stockRoomID = pnRoomIdIn;
		target.locationID = psSrlIdIn;

		// For a single-item transfer with a location object, the items are read from that location
		// instead of psSrlIdOut.
		long locationOut = (isSingleUniqueItemTransfer && srlForUniqueItemTransfer != null) ? srlForUniqueItemTransfer.getID() : psSrlIdOut;
		// All items at the location matching the selection; the ID lists below are applied in
		// Java, not in SQL.
		ArrayList<UniqueStock> items = getUniqueStock(trans, locationOut, -1, selection, null);
		int moved = 0;
		for (UniqueStock item : items) {
			if (isSingleUniqueItemTransfer && !contains(singleUniqueItemTransferUniqueItems, item.uniqueItemID)) {
				continue;
			}
			// Matched on the ID code (PRIMARYID); with a null list every item is skipped.
			if (isOnSiteInventoryInitialTransfer && (onSiteInventoryInitialTransferIdCodes == null
					|| !onSiteInventoryInitialTransferIdCodes.contains(item.primaryID))) {
				continue;
			}
			try {
				// Checked only when pnRoomIdOut > 0, against the stock room of the item's current
				// location.
				if (item.stockRoomID != pnRoomIdOut && pnRoomIdOut > 0) {
					throw new ServerArchipelException("Item " + item.primaryID + " is not in stock room " + pnRoomIdOut);
				}
				// With saveScans the scan uses pdUniqueItem and pdScan and gets transactionTypeID.
				moveUniqueItem(trans, item, target, psReasonCodeID, transactionTypeID, psUserID, saveScans, log);
				moved++;
			} catch (ServerArchipelException e) {
				if (validationException) {
					throw e;
				}
				writeLine(log, "Not moved: " + item.primaryID + ": " + e.getMessage());
			}
			// Items that failed also advance the bar, but items filtered out by the ID lists do
			// not.
			if (proxyPL != null) {
				proxyPL.incrementBar();
			}
		}
		// Recorded only when at least one item was moved; nothing here commits, the caller owns
		// the transaction.
		if (pbInventory && moved > 0) {
			setInventoryChecked(trans, psSrlIdIn);
		}
		return moved;
	}

	/**
	 * Moves what the selection takes at the location (or, when given, the unique items of the IDs
	 * and the StockQuantity rows listed) to the target.
	 */
	private int moveSelection(ProxyCallbackProgressListener proxyPL, Transaction trans, long locationOut, Selection selection, Target target,
			long reasonCodeID, long transactionTypeID, ArrayList uniqueItemIDs, ArrayList nonUniqueItems, OutputStreamWriter log, boolean saveScans)
			throws ServerArchipelException {
		int moved = 0;
		// Both lists are read before anything is moved, so the bar size below is known up front.
		ArrayList<UniqueStock> unique = selection.stockType != STOCKTYPE_NONUNIQUE ? getUniqueStock(trans, locationOut, -1, selection, uniqueItemIDs)
				: new ArrayList<UniqueStock>();
		ArrayList<NonUniqueStock> nonUnique = selection.stockType != STOCKTYPE_UNIQUE ? getNonUniqueStock(trans, locationOut, selection, nonUniqueItems)
				: new ArrayList<NonUniqueStock>();
		// the progress window counts the items and rows moved and shows each
		if (proxyPL != null) {
			proxyPL.setNoOfUnitsBar(unique.size() + nonUnique.size());
		}
		// Unique items are moved first, then the non-unique rows, each in the query's sort order.
		for (UniqueStock item : unique) {
			moveUniqueItem(trans, item, target, reasonCodeID, transactionTypeID, -1L, saveScans, log);
			moved++;
			if (proxyPL != null) {
				proxyPL.setMessage(item.primaryID + " " + item.productCode + " " + item.sizeCode);
				proxyPL.incrementBar();
			}
		}
		for (NonUniqueStock stock : nonUnique) {
			moveNonUniqueStock(trans, stock, locationOut, target, reasonCodeID, transactionTypeID, log);
			// moved counts units: one per unique item plus the whole quantity of each row, so 3
			// items and one row of 10 give 13 while the bar has 4 steps.
			moved += stock.quantity;
			if (proxyPL != null) {
				proxyPL.setMessage(stock.quantity + " x " + stock.productCode + " " + stock.sizeCode);
				proxyPL.incrementBar();
			}
		}
		return moved;
	}

	/** A unique item in stock. */
	private static class UniqueStock {
		long uniqueItemID;
		String primaryID;
		long productID;
		long sizeID;
		/**
		 * -1 when UNIQUEITEM.RELATEDCUSTOMER_ID is null, which marks general stock.
		 */
		long customerID;
		boolean customerOwned;
		/**
		 * 0 when the item has no grade, because getLong returns 0 for null.
		 */
		long qualityGradeID;
		String productCode;
		String sizeCode;
		String gradeCode;
		/**
		 * The location the item is at now; its stock quantity is counted out there.
		 */
		long locationID;
		/**
		 * Filled in after the query from the item's location.
		 */
		long stockRoomID;
		/**
		 * True when the item has any modification rows; it is then counted in
		 * QTYUNIQUEWITHMODIFICATIONS instead of QTYUNIQUE.
		 */
		boolean modified;
	}

	/** Items without ID code of a reservation row at a location. */
	private static class NonUniqueStock {
		/**
		 * The source reservation row, so moveNonUniqueStock needs no lookup for the out side.
		 */
		long reservationID;
		long productID;
		long sizeID;
		long customerID;
		boolean customerOwned;
		long qualityGradeID;
		String productCode;
		String sizeCode;
		String gradeCode;
		/**
		 * The quantity to move, lowered in getNonUniqueStock to the listed quantity when rows are
		 * listed.
		 */
		int quantity;
	}

	/**
	 * locationID and uniqueItemID add filters only when > 0, and a null selection adds none.
	 * uniqueItemIDs filters after the query: null keeps every row, an empty list keeps none.
	 */
	private ArrayList<UniqueStock> getUniqueStock(Transaction trans, long locationID, long uniqueItemID, Selection selection, ArrayList uniqueItemIDs)
			throws ServerArchipelException {
		ArrayList<UniqueStock> items = new ArrayList<UniqueStock>();
		ArrayList<Object> values = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder(SQL_UNIQUE_STOCK);
		if (locationID > 0) {
			sql.append(" and UIF.STOCKROOMLOCATION_ID = ?");
			values.add(Long.valueOf(locationID));
		}
		if (uniqueItemID > 0) {
			sql.append(" and UI.UNIQUEITEM_ID = ?");
			values.add(Long.valueOf(uniqueItemID));
		}
		if (selection != null) {
			appendSelection(sql, values, selection, "UI.RELATEDCUSTOMER_ID", "UI.CUSTOMEROWNED");
		}
		// Sorted by product, size and ID code, so log lines and progress messages come out in that
		// order.
		sql.append(" order by P.CODE, SD.CODE, UI.PRIMARYID");
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = trans.getConnection().prepareStatement(sql.toString());
			bind(stmt, values);
			rs = stmt.executeQuery();
			while (rs.next()) {
				UniqueStock item = new UniqueStock();
				item.uniqueItemID = rs.getLong(1);
				item.primaryID = rs.getString(2);
				item.productID = rs.getLong(3);
				item.sizeID = rs.getLong(4);
				item.customerID = rs.getLong(5);
				// A null customer is stored as -1, which the owner logic elsewhere treats as
				// general stock.
				if (rs.wasNull()) {
					item.customerID = -1;
				}
				item.customerOwned = "Y".equals(rs.getString(6));
				item.qualityGradeID = rs.getLong(7);
				item.productCode = rs.getString(8);
				item.sizeCode = rs.getString(9);
				item.gradeCode = rs.getString(10);
				item.locationID = rs.getLong(11);
				item.modified = rs.getInt(12) > 0;
				if (uniqueItemIDs == null || contains(uniqueItemIDs, item.uniqueItemID)) {
					items.add(item);
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Done after the result set is closed, with one SQL_LOCATION query per item.
		for (UniqueStock item : items) {
			item.stockRoomID = getStockRoomOfLocation(trans, item.locationID);
		}
		return items;
	}

	private ArrayList<NonUniqueStock> getNonUniqueStock(Transaction trans, long locationID, Selection selection, ArrayList nonUniqueItems)
			throws ServerArchipelException {
		ArrayList<NonUniqueStock> stock = new ArrayList<NonUniqueStock>();
		ArrayList<Object> values = new ArrayList<Object>();
		// The location is the first bind value because SQL_NONUNIQUE_STOCK's own "?" comes before
		// any that appendSelection adds.
		values.add(Long.valueOf(locationID));
		StringBuilder sql = new StringBuilder(SQL_NONUNIQUE_STOCK);
		// For non-unique stock the owner comes from the stock definition, not from an item.
		appendSelection(sql, values, selection, "SDI.CUSTOMER_ID", "SDI.CUSTOMEROWNED");
		sql.append(" order by P.CODE, SD.CODE, QG.CODE");
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = trans.getConnection().prepareStatement(sql.toString());
			bind(stmt, values);
			rs = stmt.executeQuery();
			while (rs.next()) {
				NonUniqueStock row = new NonUniqueStock();
				row.reservationID = rs.getLong(1);
				row.productID = rs.getLong(2);
				row.sizeID = rs.getLong(3);
				row.customerID = rs.getLong(4);
				if (rs.wasNull()) {
					row.customerID = -1;
				}
				row.customerOwned = "Y".equals(rs.getString(5));
				row.qualityGradeID = rs.getLong(6);
				row.productCode = rs.getString(7);
				row.sizeCode = rs.getString(8);
				row.gradeCode = rs.getString(9);
				row.quantity = rs.getInt(10);
				if (nonUniqueItems == null) {
					stock.add(row);
				} else {
					// only the rows listed, with the quantity given there (at most what is there)
					for (Object o : nonUniqueItems) {
						StockQuantity listed = (StockQuantity) o;
						if (listed.getStockReservationPerGrade() != null && listed.getStockReservationPerGrade().getID() == row.reservationID) {
							// The listed quantity caps the move, for example 12 there and 5 listed
							// moves 5, and 3 there and 5 listed moves 3; a listed quantity of 0 or
							// less drops the row.
							row.quantity = (int) Math.min(row.quantity, listed.getQtyNonUnique());
							if (row.quantity > 0) {
								stock.add(row);
							}
							// The first listed entry with this reservation row decides; later
							// duplicates are ignored.
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return stock;
	}

	/**
	 * Each condition is appended together with its bind values in the same order, so a value must
	 * be added exactly when a "?" is appended. The column names are concatenated, which is safe
	 * for the fixed names the callers pass.
	 */
	private static void appendSelection(StringBuilder sql, ArrayList<Object> values, Selection selection, String customerColumn, String ownedColumn) {
		if (selection.minProductCode != null && selection.maxProductCode != null) {
			sql.append(" and P.CODE >= ? and P.CODE <= ?");
			values.add(selection.minProductCode);
			values.add(selection.maxProductCode);
		}
		if (selection.minSizeCode != null && selection.maxSizeCode != null) {
			sql.append(" and SD.CODE >= ? and SD.CODE <= ?");
			values.add(selection.minSizeCode);
			values.add(selection.maxSizeCode);
		}
		// grade types as the selection of stock to move within a stock room has them
		switch (selection.gradeType) {
			// Grade type 1 takes new garments; 2 takes used garments without defect; 4 takes
			// defect used garments.
			case 1:
				sql.append(" and QG.NEWGARMENT = 'Y'");
				break;
			case 2:
				sql.append(" and QG.NEWGARMENT = 'N' and QG.DEFECTITEM = 'N'");
				break;
			case 3:
				// 3 is the union of types 1 and 2: new, or used and without defect.
				sql.append(" and (QG.NEWGARMENT = 'Y' or (QG.NEWGARMENT = 'N' and QG.DEFECTITEM = 'N'))");
				break;
			case 4:
				sql.append(" and QG.NEWGARMENT = 'N' and QG.DEFECTITEM = 'Y'");
				break;
			default:
				break;
		}
		if (selection.minGradePriority >= 0 && selection.maxGradePriority >= 0) {
			sql.append(" and QG.PRIORITY >= ? and QG.PRIORITY <= ?");
			values.add(Integer.valueOf(selection.minGradePriority));
			values.add(Integer.valueOf(selection.maxGradePriority));
		}
		if (selection.filterOwner) {
			// A customer filter also requires the owned flag to match, so owned and unowned stock
			// of one customer are never taken together.
			if (selection.customerID > 0) {
				sql.append(" and " + customerColumn + " = ? and " + ownedColumn + " = ?");
				values.add(Long.valueOf(selection.customerID));
				values.add(selection.customerOwned ? "Y" : "N");
			} else {
				// nvl lets a null customer or owned flag count as general stock.
				sql.append(" and nvl(" + customerColumn + ", 0) = 0 and nvl(" + ownedColumn + ", 'N') = 'N'");
			}
		}
	}

	/**
	 * Moves one unique item: its location (and grade), the owner when the target changes it, the
	 * stock quantities and the stock transactions; with saveScans also a scan of the item.
	 */
	private void moveUniqueItem(Transaction trans, UniqueStock item, Target target, long reasonCodeID, long transactionTypeID, long userID,
			boolean saveScans, OutputStreamWriter log) throws ServerArchipelException {
		// The owner and grade the item will have after the move; without changeOwner or a target
		// grade it keeps its own.
		long customerID = target.changeOwner ? target.customerID : item.customerID;
		boolean customerOwned = target.changeOwner ? target.customerOwned : item.customerOwned;
		long qualityGradeID = target.qualityGradeID > 0 ? target.qualityGradeID : item.qualityGradeID;
		// Both rows are found or made before any update. reservationOut is the row the item is
		// counted in now, in its current stock room; reservationIn is the target stock room's row
		// for the new owner and grade. With the same stock room, owner and grade they are the same
		// row and bookMovement writes one transaction.
		long reservationOut = getReservation(trans, item.stockRoomID, item.productID, item.sizeID, item.customerOwned, item.customerID, item.qualityGradeID);
		long reservationIn = getReservation(trans, target.stockRoomID, item.productID, item.sizeID, customerOwned, customerID, qualityGradeID);
		String column = item.modified ? "QTYUNIQUEWITHMODIFICATIONS" : "QTYUNIQUE";
		// userID -1 falls back to the user of the transaction.
		long sysUserID = userID > 0 ? userID : trans.getSysUserID();
		Timestamp now = new Timestamp(System.currentTimeMillis());
		PreparedStatement stmt = null;
		try {
			stmt = trans.getConnection().prepareStatement(SQL_MOVE_UNIQUE_ITEM);
			stmt.setLong(1, target.locationID);
			stmt.setLong(2, qualityGradeID);
			stmt.setLong(3, sysUserID);
			stmt.setTimestamp(4, now);
			stmt.setLong(5, item.uniqueItemID);
			stmt.executeUpdate();
			// The first statement is closed before the variable is reused for the owner update.
			if (target.changeOwner) {
				DbUtils.close(stmt);
				stmt = trans.getConnection().prepareStatement(SQL_UNIQUE_ITEM_OWNER);
				if (customerID > 0) {
					stmt.setLong(1, customerID);
				} else {
					stmt.setNull(1, java.sql.Types.NUMERIC);
				}
				stmt.setString(2, customerOwned ? "Y" : "N");
				stmt.setLong(3, sysUserID);
				stmt.setTimestamp(4, now);
				stmt.setLong(5, item.uniqueItemID);
				stmt.executeUpdate();
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		// Quantity 1 in the item's column, counted out at its old location and into the target
		// location.
		bookMovement(trans, reservationOut, item.locationID, reservationIn, target, column, 1, true, reasonCodeID, transactionTypeID);
		if (saveScans) {
			// Loaded in the same transaction after the updates above, then turned into a scan with
			// the move's transaction type.
			UniqueItem uniqueItem = new UniqueItem(item.uniqueItemID);
			pdUniqueItem.load(trans, uniqueItem);
			Scan scan = uniqueItem.makeScan(session.toUserSession(), transactionTypeID);
			scan.setReasonCode(reasonCodeID > 0 ? new ReasonCode(reasonCodeID) : null);
			pdScan.create(trans, scan, false);
		}
		// One tab-separated log line per item; a missing grade code is logged as empty text.
		writeLine(log, item.primaryID + "\t" + item.productCode + "\t" + item.sizeCode + "\t" + nvl(item.gradeCode) + "\tlocation " + item.locationID
				+ " -> " + target.locationID);
	}

	private void moveNonUniqueStock(Transaction trans, NonUniqueStock stock, long locationOut, Target target, long reasonCodeID, long transactionTypeID,
			OutputStreamWriter log) throws ServerArchipelException {
		long customerID = target.changeOwner ? target.customerID : stock.customerID;
		boolean customerOwned = target.changeOwner ? target.customerOwned : stock.customerOwned;
		long qualityGradeID = target.qualityGradeID > 0 ? target.qualityGradeID : stock.qualityGradeID;
		// Only the target row is looked up; the source is the row the stock was read from.
		long reservationIn = getReservation(trans, target.stockRoomID, stock.productID, stock.sizeID, customerOwned, customerID, qualityGradeID);
		// unique is false and the column is QTYNONUNIQUE, so the whole row quantity moves in one
		// booking.
		bookMovement(trans, stock.reservationID, locationOut, reservationIn, target, "QTYNONUNIQUE", stock.quantity, false, reasonCodeID, transactionTypeID);
		writeLine(log, stock.quantity + " x\t" + stock.productCode + "\t" + stock.sizeCode + "\t" + nvl(stock.gradeCode) + "\tlocation " + locationOut
				+ " -> " + target.locationID);
	}

	/**
	 * Counts the quantity out of the reservation row at the location and into the target's row at
	 * the target location, and writes the stock transactions: one movement between the locations
	 * when the row stays the same, else one out of the old row and one into the new.
	 */
	private void bookMovement(Transaction trans, long reservationOut, long locationOut, long reservationIn, Target target, String column, int quantity,
			boolean unique, long reasonCodeID, long transactionTypeID) throws ServerArchipelException {
		// Counting out is skipped for a service source location and when there is no source row.
		if (target.countStockOut && reservationOut > 0) {
			addQuantity(trans, reservationOut, locationOut, column, -quantity);
		}
		if (target.countStockIn) {
			addQuantity(trans, reservationIn, target.locationID, column, quantity);
		}
		// One clock reading gives the date and timestamp of every transaction of this movement.
		long time = System.currentTimeMillis();
		Date today = new Date(time);
		Timestamp now = new Timestamp(time);
		// Same row: one transaction from locationOut to the target location with +quantity.
		// Different rows (another stock room, owner or grade): the out transaction has -quantity
		// and no target location (-1), the in transaction +quantity and no source location; for
		// example, regrading 4 pieces writes -4 on the old row and +4 on the new one.
		if (reservationOut == reservationIn) {
			pdStockTransaction.create(trans, new StockTransaction(reservationIn, today, reasonCodeID, transactionTypeID, unique, now, locationOut,
					target.locationID, quantity));
		} else {
			if (reservationOut > 0) {
				pdStockTransaction.create(trans, new StockTransaction(reservationOut, today, reasonCodeID, transactionTypeID, unique, now, locationOut,
						-1L, -quantity));
			}
			pdStockTransaction.create(trans, new StockTransaction(reservationIn, today, reasonCodeID, transactionTypeID, unique, now, -1L,
					target.locationID, quantity));
		}
	}

	/**
	 * Adds the quantity to the column of the stock quantity of the reservation row at the location;
	 * a row that is not there yet is made.
	 */
	private void addQuantity(Transaction trans, long reservationID, long locationID, String column, int quantity) throws ServerArchipelException {
		PreparedStatement stmt = null;
		int updated = 0;
		try {
			// Update first; only when no row was updated is a new one made.
			stmt = trans.getConnection().prepareStatement(String.format(SQL_ADD_QUANTITY, column));
			// Negative when counting out, so the same update subtracts.
			stmt.setInt(1, quantity);
			stmt.setLong(2, trans.getSysUserID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, reservationID);
			stmt.setLong(5, locationID);
			updated = stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		// 0 rows means the reservation row has no STOCKQUANTITY row at the location yet; the new
		// row starts at the quantity in the chosen column.
		if (updated == 0) {
			StockQuantity stockQuantity = new StockQuantity();
			stockQuantity.setStockReservationPerGrade(new StockReservationPerGrade(reservationID));
			stockQuantity.setStockRoomLocation(new StockRoomLocation(locationID));
			if ("QTYNONUNIQUE".equals(column)) {
				stockQuantity.setQtyNonUnique(quantity);
			} else if ("QTYUNIQUE".equals(column)) {
				stockQuantity.setQtyUnique(quantity);
			} else {
				// Any column name other than QTYNONUNIQUE or QTYUNIQUE is stored as
				// QTYUNIQUEWITHMODIFICATIONS.
				stockQuantity.setQtyUniqueWithModifications(quantity);
			}
			pdStockQuantity.create(trans, stockQuantity);
		}
	}

	/**
	 * The reservation row of the stock room, product, size, owner and grade; made (with its stock
	 * definition) when there is none yet.
	 */
	private long getReservation(Transaction trans, long stockRoomID, long productID, long sizeID, boolean customerOwned, long customerID,
			long qualityGradeID) throws ServerArchipelException {
		// Looked up by the full key: stock room, product, size, owner and grade.
		StockReservationPerGrade reservation = (StockReservationPerGrade) pdStockReservationPerGrade.getStockReservationPerGrade(trans, stockRoomID,
				productID, sizeID, customerOwned, customerID, qualityGradeID);
		if (reservation != null) {
			return reservation.getID();
		}
		// The stock definition is the level without a grade; an existing one is reused, so one
		// definition can hold rows for several grades.
		StockDefinitionPerItem definition = (StockDefinitionPerItem) pdStockDefinitionPerItem.getStockDefinitionPerItem(trans, stockRoomID, productID,
				sizeID, customerOwned, customerID);
		if (definition == null) {
			definition = new StockDefinitionPerItem();
			definition.setStockRoom(new StockRoom(stockRoomID));
			definition.setProduct(new Product(productID));
			definition.setSizeDefinition(new SizeDefinition(sizeID));
			// General stock gets no customer.
			definition.setCustomer(customerID > 0 ? new Customer(customerID) : null);
			definition.setCustomerOwned(customerOwned);
			pdStockDefinitionPerItem.create(trans, definition);
		}
		reservation = new StockReservationPerGrade();
		reservation.setStockDefinitionPerItem(definition);
		reservation.setQualityGrade(new QualityGrade(qualityGradeID));
		// The ID of the new reservation row is returned, so it is used in the same transaction as
		// the row that was just made.
		return pdStockReservationPerGrade.create(trans, reservation);
	}

	private long getStockRoomOfLocation(Transaction trans, long locationID) throws ServerArchipelException {
		// -1 when the location does not exist.
		return selectLong(trans, SQL_LOCATION, Long.valueOf(locationID));
	}

	private long getLocationOfType(Transaction trans, long stockRoomID, long locationTypeID, boolean overflowAllowed) throws ServerArchipelException {
		return selectLong(trans, SQL_LOCATION_OF_TYPE, Long.valueOf(stockRoomID), Long.valueOf(locationTypeID), overflowAllowed ? "Y" : "N");
	}

	private long getOverflowLocation(Transaction trans, long stockRoomID) throws ServerArchipelException {
		return selectLong(trans, SQL_OVERFLOW_LOCATION, Long.valueOf(stockRoomID));
	}

	private long getCustomerID(Transaction trans, long customerNumber) throws ServerArchipelException {
		return selectLong(trans, SQL_CUSTOMER_ID, Long.valueOf(customerNumber));
	}

	/** The first column of the first row as a number, -1 without one. */
	private long selectLong(Transaction trans, String sql, Object... values) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// -1 stands for no row and for a null value alike.
		long result = -1;
		try {
			stmt = trans.getConnection().prepareStatement(sql);
			ArrayList<Object> list = new ArrayList<Object>();
			for (Object value : values) {
				list.add(value);
			}
			bind(stmt, list);
			rs = stmt.executeQuery();
			// Only the first row is read; the min queries always return exactly one row.
			if (rs.next()) {
				result = rs.getLong(1);
				if (rs.wasNull()) {
					result = -1;
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	private void setInventoryChecked(Transaction trans, long locationID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = trans.getConnection().prepareStatement(SQL_INVENTORY_CHECK);
			// A java.sql.Date of the current day is stored, without the time of day.
			stmt.setDate(1, new Date(System.currentTimeMillis()));
			stmt.setLong(2, locationID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	private long getMoveTransactionTypeID() throws ServerArchipelException {
		// Resolved on every call through AppServer with the session's locale; processUniqueStock
		// takes its type from the caller instead.
		return AppServer.getInstance().getTransactionTypeID(TRANSACTIONTYPE_MOVE, session.getLocale());
	}

	/** Commits the move, or rolls a test run back. */
	private void finish(Transaction trans, OutputStreamWriter log, int moved, boolean testRun) throws ServerArchipelException {
		if (testRun) {
			// The rollback undoes every update and insert of the run, new reservation rows and
			// definitions included, while the log keeps all lines written, so it shows what a real
			// run would do.
			trans.rollback();
			writeLine(log, "Test run: " + moved + " would be moved, nothing changed");
		} else {
			trans.commit();
			writeLine(log, moved + " moved");
		}
		// Summary line in the server log next to the move's own log file.
		logger.info("Stock move: " + moved + " moved" + (testRun ? " (test run)" : ""));
	}

	/**
	 * Longs and Integers are bound as numbers and everything else as a String; JDBC parameters
	 * start at 1, hence i + 1.
	 */
	private static void bind(PreparedStatement stmt, ArrayList<Object> values) throws java.sql.SQLException {
		for (int i = 0; i < values.size(); i++) {
			Object value = values.get(i);
			if (value instanceof Long) {
				stmt.setLong(i + 1, ((Long) value).longValue());
			} else if (value instanceof Integer) {
				stmt.setInt(i + 1, ((Integer) value).intValue());
			} else {
				stmt.setString(i + 1, (String) value);
			}
		}
	}

	/**
	 * Compares as long against any Number, so Integer and Long IDs both match; entries that are
	 * not numbers never match and a null list matches nothing.
	 */
	private static boolean contains(ArrayList ids, long id) {
		if (ids == null) {
			return false;
		}
		for (Object o : ids) {
			if (o instanceof Number && ((Number) o).longValue() == id) {
				return true;
			}
		}
		return false;
	}

	private static String nvl(String value) {
		return value == null ? "" : value;
	}

	/**
	 * A log file of getOutputFilePath whose every write is a line of its own, written through.
	 */
	private static OutputStreamWriter openLog() throws IOException {
		// write(String) is overridden to add CRLF and flush, so each writeLine is a complete line
		// on disk at once; the other write methods are left as they are.
		return new OutputStreamWriter(new FileOutputStream(getOutputFilePath())) {
			@Override
			public void write(String text) throws IOException {
				super.write(text);
				super.write("\r\n");
				flush();
			}
		};
	}

	/**
	 * A null log is ignored, so the catch blocks can call this when the log was never opened.
	 */
	private static void writeLine(OutputStreamWriter log, String line) {
		if (log == null) {
			return;
		}
		try {
			log.write(line);
		} catch (IOException e) {
			logger.warn("Stock move log not written", e);
		}
	}

	private static void closeLog(OutputStreamWriter log) {
		// A failed close only gives a warning, so it never hides the outcome of the move.
		if (log != null) {
			try {
				log.close();
			} catch (IOException e) {
				logger.warn("Stock move log not closed", e);
			}
		}
	}
}
