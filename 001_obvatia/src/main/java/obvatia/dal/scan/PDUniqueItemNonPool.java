/*
 * Reads and writes the non-pool part of a unique garment item in UNIQUEITEMNONPOOL. Plain insert,
 * update, load and delete use the SQL templates set in the constructor, and createOrStore binds
 * one shared parameter order for both insert and update. Further queries cover garment sequence
 * numbers, outscan batches, replacement work orders, returned-item counts and the owning customer.
 * A scheduled job, moveGarmentToOriginalCustomer, moves garments back to their original wearer.
 * The loss-charge methods set the chargedforloss flag per wearer inventory. Each query method
 * takes its connection from the Transaction, closes its statement in finally and passes failures
 * to ExceptionHandlerServer.handle, returning its current or default value if that call returns.
 */
package obvatia.dal.scan;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.scan.IUniqueItem;
import obvatia.bl.scan.RaggedItem;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDDeliveryPoint;
import obvatia.dal.garment.IPDFlag;
import obvatia.dal.garment.IPDGarmentDispenser;
import obvatia.dal.garment.IPDLocker;
import obvatia.dal.garment.IPDQualityGrade;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * The collaborating delegates in the fields below are called on the same Transaction, so their
 * loads and stores join this delegate's unit of work.
 */
@Repository
@SuppressWarnings({"unchecked", "serial"})
public final class PDUniqueItemNonPool extends PersistenceDelegate<UniqueItemNonPool> implements IPDUniqueItemNonPool {

	// Delegates for records related to a wearer employment; loadDetails uses them to fill in
	// flags, locker, delivery point and garment dispenser.
	private IPDDeliveryPoint pdDeliveryPoint;
	private IPDLocker pdLocker;
	private IPDGarmentDispenser pdGarmentDispenser;
	private IPDFlag pdFlag;
	private IPDWearerEmployment pdWearerEmployment;
	// Delegates used by moveGarmentToOriginalCustomer to adjust inventories, reload the unique
	// item and its fixed info, and record a scan.
	private IPDWearerInventory pdWearerInventory;
	private IPDScan pdScan;
	private IPDUniqueItem pdUniqueItem;
	private IPDUniqueItemFixedInfo pdUniqueItemFixedInfo;
	private IPDQualityGrade pdQualityGrade;

	// The four SQL templates are assigned to inherited fields; their placeholder order is the
	// contract createOrStore and loadInfo depend on.
	public PDUniqueItemNonPool() {
		// Seventeen placeholders with uniqueitem_id first, so createOrStore binds the id before
		// the sixteen data columns.
		CREATE = "insert into UNIQUEITEMNONPOOL " + "(uniqueitem_id, garmentsequencenumber, wearerinventory_id, "
				+ "weareremployment_id, washesthisissue, repairsthisissue "
				+ "\t, rewashthisissue, replacementworkorderline_id, freeextragarment, "
				+ "enddatefreeextra, systemuser_id, timestamp, DEPOSITSTOCKLOCATION,"
				+ " originalweareremployment_id, originalwearerinventory_id, moveddate, chargedforloss) " + "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )";

		// Sixteen data placeholders followed by the id in the where clause, giving seventeen
		// bindings with the id last, the reverse of CREATE.
		STORE = "update UNIQUEITEMNONPOOL set garmentsequencenumber = ?, wearerinventory_id = ?, weareremployment_id = ?, washesthisissue = ?, "
				+ " \trepairsthisissue = ?, rewashthisissue = ?, replacementworkorderline_id = ?, freeextragarment = ?, "
				+ "enddatefreeextra = ?, systemuser_id = ?, " + " \ttimestamp = ?, DEPOSITSTOCKLOCATION = ?, originalweareremployment_id = ?, originalwearerinventory_id = ?, moveddate = ?, chargedforloss = ?  "
				+ " where uniqueitem_id = ?";

		// Joins UNIQUEITEM, so a row loads only when the base item row also exists; column 12 is
		// UNIQUEITEM's timestamp, not this table's.
		LOAD = "select UNIQUEITEMNONPOOL.uniqueitem_id, garmentsequencenumber, wearerinventory_id, "
				+ "       weareremployment_id, washesthisissue, repairsthisissue, \t      rewashthisissue, replacementworkorderline_id, freeextragarment, enddatefreeextra, \t      UNIQUEITEMNONPOOL.systemuser_id, UNIQUEITEM.timestamp, DEPOSITSTOCKLOCATION, originalweareremployment_id, originalwearerinventory_id, moveddate, chargedforloss" + "  from "
				+ "UNIQUEITEMNONPOOL, UNIQUEITEM" + "  where UNIQUEITEMNONPOOL.uniqueitem_id = UNIQUEITEM.uniqueitem_id and UNIQUEITEMNONPOOL.uniqueitem_id = ? ";

		REMOVE = "delete from UNIQUEITEMNONPOOL where uniqueitem_id = ?";
	}

	// Reads columns by position from SELECT *, so it relies on the table's physical column order
	// matching the order used in CREATE.
	public ArrayList<UniqueItemNonPool> getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<UniqueItemNonPool> al = null;

		try {
			// Prepare the SQL statement
			String sqlStatement = "SELECT * FROM UNIQUEITEMNONPOOL WHERE 0=0 ";
			// Built by the inherited helper from the criteria; a null result means no filter is
			// appended and nothing is bound.
			String sqlWhere = getSQLWhere(sc);

			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			stmt = con.prepareStatement(sqlStatement);
			// Bind the variables
			if (sqlWhere != null) {
				// Binding runs only when a where clause was produced, keeping placeholder count
				// and bound values in step.
				doBindVariables(stmt, sc);
			}

			// Execute the SQL statement and load the results in an ArrayList
			rs = stmt.executeQuery();
			// getFetchSize is only a capacity hint; the list grows as rows are added.
			al = new ArrayList<UniqueItemNonPool>(rs.getFetchSize());

			while (rs.next()) {
				// Get the data from the database
				long id = rs.getLong(1);

				// Create the new object and add it to the ArrayList
				UniqueItemNonPool uniqueitemnonpool = new UniqueItemNonPool(id);
				// Timestamp, deposit stock location, the original links, moved date and
				// chargedforloss are left unset on these list objects.
				uniqueitemnonpool.setGarmentSequenceNumber(rs.getInt(2));

				// Columns 13 to 17 are not loaded in this list.
				long id2 = rs.getLong(3);
				// wasNull must follow the getLong that read the column, because getLong returns 0
				// for SQL NULL and 0 cannot be told apart from a real id.
				if (rs.wasNull())
					uniqueitemnonpool.setWearerInventory(null);
				else
					uniqueitemnonpool.setWearerInventory(new WearerInventory(id2));

				long id3 = rs.getLong(4);
				if (rs.wasNull())
					uniqueitemnonpool.setWearerEmployment(null);
				else
					uniqueitemnonpool.setWearerEmployment(new WearerEmployment(id3));

				uniqueitemnonpool.setWashesThisIssue(rs.getInt(5));
				uniqueitemnonpool.setRepairsThisIssue(rs.getInt(6));
				uniqueitemnonpool.setRewashThisIssue(rs.getInt(7));

				long id8 = rs.getLong(8);
				if (rs.wasNull())
					uniqueitemnonpool.setReplacementWorkOrderLine(null);
				else
					uniqueitemnonpool.setReplacementWorkOrderLine(new WorkOrderLine(id8));

				// Any value other than "Y", including NULL, reads as false.
				uniqueitemnonpool.setFreeExtraGarment("Y".equals(rs.getString(9)));
				uniqueitemnonpool.setEndDateFreeExtra(rs.getDate(10));
				uniqueitemnonpool.setSystemUserID(rs.getLong(11));
				uniqueitemnonpool.setTimestamp(rs.getTimestamp(12));

				al.add(uniqueitemnonpool);
			}
		}

		catch (Exception e) {
			// If handle returns, the caller gets the rows gathered so far, or null when the
			// failure came before the list was created.
			ExceptionHandlerServer.handle(e);
			return al;
		}

		finally {
			// Close the statement
			DbUtils.close(rs, stmt);
		}
		// Return the results
		return al;
	}

	// Column positions match LOAD's select list; the statement's single placeholder is the item
	// id.
	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, UniqueItemNonPool po) throws Exception {
		ResultSet rs = null;

		try {
			UniqueItemNonPool uniqueitemnonpool = po;
			stmt.setLong(1, uniqueitemnonpool.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// An empty result becomes a SQLException carrying the NO_DATA_FOUND code, so a
				// missing row is reported instead of leaving the object half filled.
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			uniqueitemnonpool.setGarmentSequenceNumber(rs.getInt(2));

			long id2 = rs.getLong(3);
			if (rs.wasNull())
				uniqueitemnonpool.setWearerInventory(null);
			else
				uniqueitemnonpool.setWearerInventory(new WearerInventory(id2));

			long id3 = rs.getLong(4);
			if (rs.wasNull())
				uniqueitemnonpool.setWearerEmployment(null);
			else
				uniqueitemnonpool.setWearerEmployment(new WearerEmployment(id3));

			uniqueitemnonpool.setWashesThisIssue(rs.getInt(5));
			uniqueitemnonpool.setRepairsThisIssue(rs.getInt(6));
			uniqueitemnonpool.setRewashThisIssue(rs.getInt(7));

			long id8 = rs.getLong(8);
			if (rs.wasNull())
				uniqueitemnonpool.setReplacementWorkOrderLine(null);
			else
				uniqueitemnonpool.setReplacementWorkOrderLine(new WorkOrderLine(id8));

			uniqueitemnonpool.setFreeExtraGarment("Y".equals(rs.getString(9)));
			uniqueitemnonpool.setEndDateFreeExtra(rs.getDate(10));
			uniqueitemnonpool.setSystemUserID(rs.getLong(11));
			uniqueitemnonpool.setTimestamp(rs.getTimestamp(12));

			// Columns 13 to 17 are loaded only here, not in getCollection.
			uniqueitemnonpool.setDepositStockLocation(rs.getString(13));
			long id14 = rs.getLong(14);
			if (rs.wasNull())
				uniqueitemnonpool.setOriginalWearerEmployment(null);
			else
				uniqueitemnonpool.setOriginalWearerEmployment(new WearerEmployment(id14));
			long id15 = rs.getLong(15);
			if (rs.wasNull())
				uniqueitemnonpool.setOriginalWearerInventory(null);
			else
				uniqueitemnonpool.setOriginalWearerInventory(new WearerInventory(id15));

			uniqueitemnonpool.setMovedDate(rs.getDate(16));
			uniqueitemnonpool.setChargedForLoss("Y".equals(rs.getString(17)));

		} finally {
			DbUtils.close(rs);
		}
	}

	// Loads the wearer employment's related data and then each optional part that is non-null; the
	// employment and its wearer are dereferenced without a check.
	@Override
	public void loadDetails(Transaction trans, UniqueItemNonPool po) throws ServerArchipelException {
		UniqueItemNonPool uniqueItemNonPool = po;
		WearerEmployment weareremployment = uniqueItemNonPool.getWearerEmployment();

		// Must run first so the employment's flag, wearer, locker, delivery point and dispenser
		// references are present for the checks below.
		pdWearerEmployment.loadRelatedInfo(trans, weareremployment);
		// load wearer's or wearerEmployment's flag
		if (weareremployment.getFlag() != null)
			pdFlag.loadInfo(trans, weareremployment.getFlag());
		if (weareremployment.getWearer().getFlag() != null)
			pdFlag.loadInfo(trans, weareremployment.getWearer().getFlag());
		if (weareremployment.getLocker() != null)
			pdLocker.loadInfo(trans, weareremployment.getLocker());
		if (weareremployment.getDeliveryPoint() != null)
			pdDeliveryPoint.loadInfo(trans, weareremployment.getDeliveryPoint());
		if (weareremployment.getGarmentDispenser() != null)
			pdGarmentDispenser.loadInfo(trans, weareremployment.getGarmentDispenser());
	}

	@SuppressWarnings("resource")
	public long createOrStore(Connection conn, PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
		// Bind the variables
		int i = 1;
		// One binder for insert and update: create binds the id as parameter 1 and the data from 2
		// to 17, while store binds the data from 1 to 16 and the id as 17.
		UniqueItemNonPool uniqueitemnonpool = (UniqueItemNonPool) po;

		if (createOperation) {
			// The id comes from the object; no generated key is read back.
			stmt.setLong(i++, uniqueitemnonpool.getID());
		}

		stmt.setInt(i++, uniqueitemnonpool.getGarmentSequenceNumber());
		// Null references are bound as NUMERIC NULL so the foreign-key columns stay empty rather
		// than 0.
		if (uniqueitemnonpool.getWearerInventory() == null)
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, uniqueitemnonpool.getWearerInventory().getID());

		if (uniqueitemnonpool.getWearerEmployment() == null)
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, uniqueitemnonpool.getWearerEmployment().getID());

		stmt.setInt(i++, uniqueitemnonpool.getWashesThisIssue());
		stmt.setInt(i++, uniqueitemnonpool.getRepairsThisIssue());
		stmt.setInt(i++, uniqueitemnonpool.getRewashThisIssue());

		if (uniqueitemnonpool.getReplacementWorkOrderLine() == null)
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, uniqueitemnonpool.getReplacementWorkOrderLine().getID());

		// Booleans are stored as "Y" or "N", matching the "Y".equals reads in the load methods.
		stmt.setString(i++, uniqueitemnonpool.isFreeExtraGarment() ? "Y" : "N");
		stmt.setDate(i++, uniqueitemnonpool.getEndDateFreeExtra());
		// The user id passed in is written, not the systemUserID held on the object.
		stmt.setLong(i++, sysUserID);
		// The row timestamp is always the current server time at binding, whatever the object
		// holds.
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));

		stmt.setString(i++, uniqueitemnonpool.getDepositStockLocation());
		if (uniqueitemnonpool.getOriginalWearerEmployment() != null)
			stmt.setLong(i++, uniqueitemnonpool.getOriginalWearerEmployment().getID());
		else
			stmt.setNull(i++, Types.NUMERIC);
		if (uniqueitemnonpool.getOriginalWearerInventory() != null)
			stmt.setLong(i++, uniqueitemnonpool.getOriginalWearerInventory().getID());
		else
			stmt.setNull(i++, Types.NUMERIC);
		stmt.setDate(i++, uniqueitemnonpool.getMovedDate());
		stmt.setString(i++, uniqueitemnonpool.isChargedForLoss() ? "Y" : "N");
		if (!createOperation) {
			stmt.setLong(i++, po.getID());
		}

		// 	Execute the SQL statement
		int rows = stmt.executeUpdate();
		// Only an update with zero affected rows is an error; an insert's row count is not
		// checked.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}

		return uniqueitemnonpool.getID();
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, UniqueItemNonPool po, long sysUserID) throws Exception {
		return createOrStore(conn, stmt, po, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, UniqueItemNonPool po, long sysUserID) throws Exception {
		createOrStore(conn, stmt, po, sysUserID, false);
	}

	@SuppressWarnings("resource")
	public ArrayList getAvailableSequencesWI(Transaction trans, long wearerInventoryID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		try {
			// Prepare the SQL statement
			String sqlStatement = "select distinct UINP.GARMENTSEQUENCENUMBER + 1 from UNIQUEITEMNONPOOL UINP where UINP.WEARERINVENTORY_ID = ? "
					+ "and not exists (select * from UNIQUEITEMNONPOOL UINP1 where UINP1.WEARERINVENTORY_ID = UINP.WEARERINVENTORY_ID "
					+ "and UINP1.GARMENTSEQUENCENUMBER = (UINP.GARMENTSEQUENCENUMBER + 1)) order by 1 ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerInventoryID);

			// Execute the SQL statement and load the results in an ArrayList
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());

			while (rs.next()) {
				// Values are boxed Integers in a raw list, in ascending order because of "order by
				// 1".
				al.add(rs.getInt(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			// Close the statement
			DbUtils.close(rs, stmt);
		}
		// Return the results
		return al;
	}

	@SuppressWarnings("resource")
	@Override
	public ArrayList getUsedSequencesWI(Transaction trans, long wearerInventoryID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		try {
			// Prepare the SQL statement
			String sqlStatement = "select UINP.GARMENTSEQUENCENUMBER from UNIQUEITEMNONPOOL UINP where UINP.WEARERINVENTORY_ID = ? order by 1 ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerInventoryID);

			// Execute the SQL statement and load the results in an ArrayList
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());

			while (rs.next()) {
				al.add(rs.getInt(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// Unlike getCollection, a failure yields null rather than a partial list.
			return null;
		} finally {
			// Close the statement
			DbUtils.close(rs, stmt);
		}
		// Return the results
		return al;
	}

	@Override
	@SuppressWarnings("resource")
	public void moveGarmentToOriginalCustomer(Transaction trans, PlantProcess process, ABSResourceBundle res) throws ServerArchipelException {
		ScheduledProcessLogFile log = null;
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			log = new ScheduledProcessLogFile(process.getProcess().getLogFileName(), ABSUtil.getTimestampToString(process.getLastRun()), "", 3,
					ScheduledProcessLogFile.getSettingLogDestination(process.getPlant()));

			// Without the TEMPMOVEGARMENT module for the plant the job only logs and stops;
			// finally still ends the log.
			if (!AppServer.getInstance().hasModule(process.getPlant().getCode(), "TEMPMOVEGARMENT")) {
				log.addMessageLine("Module TempMoveGarment is not in the licence of the plant " + process.getPlant().getCode());
				return;
			}

			// If reading MOVEGARMENTPERIODDAY fails, the error is only logged and days stays 0.
			int days = 0;
			try {
				days = AppServer.getInstance().getIntSettingValue(process.getPlant(), "MOVEGARMENTPERIODDAY");
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}

			// Selects moved items of the process's plant whose moved date qualifies by the
			// database function getdatediff; on non-Oracle servers that function is qualified with
			// the dbo schema. Column 2 is the current wearer's customer, used as "from", and
			// column 3 is the original wearer's customer, used as "to".
			String sqlStatement = "select a.uniqueitem_id, c1.customernumber, c2.customernumber, c1.name, c2.name, p.code " + "from uniqueitemnonpool a, uniqueitem b, businessunit c, weareremployment we1, weareremployment we2, wearer w1, wearer w2, customer c1, customer c2, product p "
					+ "where a.uniqueitem_id = b.uniqueitem_id and b.businessunit_id = c.businessunit_id " + "and c.plant_id = ? and a.originalweareremployment_id is not null and a.originalwearerinventory_id is not null and a.moveddate is not null and "
					+ (isOracleServer() ? "" : "dbo.") + "getdatediff(?, a.moveddate) >= ? " + "and we1.weareremployment_id = a.weareremployment_id "
					+ "and we1.wearer_id = w1.wearer_id " + "and w1.customer_id = c1.customer_id " + "and we2.weareremployment_id = a.originalweareremployment_id "
					+ "and we2.wearer_id = w2.wearer_id " + "and w2.customer_id = c2.customer_id " + "and b.product_id = p.product_id";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, process.getPlant().getID());
			// Today's date is bound as the first getdatediff argument and days as its threshold.
			stmt.setDate(2, new java.sql.Date(System.currentTimeMillis()));
			stmt.setInt(3, days);
			// Execute the SQL statement
			rs = stmt.executeQuery();
			// Stays true until the first row is written, so the header lines appear once and only
			// when there is data.
			boolean first = true;
			while (rs.next()) {
				UniqueItemNonPool uinp = new UniqueItemNonPool(rs.getLong(1));
				// Full load is needed because the original wearer inventory and employment read
				// next are not in the query.
				loadInfo(trans, uinp);
				long fromCustNr = rs.getLong(2);
				long toCustNr = rs.getLong(3);
				String fromCustName = rs.getString(4);
				String toCustName = rs.getString(5);
				String product = rs.getString(6);
				// shrink the current wearerinventory
				WearerInventory wi = uinp.getWearerInventory();
				// Runs before the links are swapped, while getWearerInventory still points at the
				// current inventory.
				pdWearerInventory.loadInfo(trans, wi);
				// Both counts are clamped at 0, so an inventory with circulation 0 stays 0 instead
				// of becoming -1.
				wi.setCircInventory(wi.getCircInventory() - 1);
				if (wi.getCircInventory() < 0)
					wi.setCircInventory(0);
				wi.setMaxInventory(wi.getMaxInventory() - 1);
				if (wi.getMaxInventory() < 0)
					wi.setMaxInventory(0);
				pdWearerInventory.store(trans, wi);
				// set back wearerinventory and weareremployment

				uinp.setWearerInventory(uinp.getOriginalWearerInventory());
				uinp.setWearerEmployment(uinp.getOriginalWearerEmployment());
				uinp.setOriginalWearerEmployment(null);
				uinp.setOriginalWearerInventory(null);
				uinp.setMovedDate(null);

				store(trans, uinp);
				// grow the original wearerinventory
				wi = uinp.getWearerInventory();
				// Now loads the original inventory; it is raised by one with no upper clamp,
				// mirroring the decrease above.
				pdWearerInventory.loadInfo(trans, wi);
				wi.setCircInventory(wi.getCircInventory() + 1);
				wi.setMaxInventory(wi.getMaxInventory() + 1);
				pdWearerInventory.store(trans, wi);

				// load unique item and its fixed info
				pdUniqueItem.loadInfo(trans, uinp);

				// Fixed info and its quality grade are attached before makeScan so the scan can
				// draw on them.
				UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uinp.getID());
				pdUniqueItemFixedInfo.loadInfo(trans, uif);
				if (uif.getQualityGrade() != null)
					pdQualityGrade.loadInfo(trans, uif.getQualityGrade());

				uinp.setUniqueItemFixedInfo(uif);

				// create scan
				// load weareremployment info if needed
				pdWearerEmployment.loadRelatedInfo(trans, uinp.getWearerEmployment());
				// The scan's transaction type is looked up by code "89" in the session locale; the
				// business unit is copied from the item before the scan is created.
				Scan scan = uinp.makeScan(getSession().toUserSession(), AppServer.getInstance().getTransactionTypeID("89",
						getSession().getLocale()));

				scan.setBusinessUnit(uinp.getBusinessUnit());
				pdScan.create(trans, scan);
				if (first) {
					log.addMessageLine(ABSUtil.rightPad(getResourceBundle().getString("msgBarcode"), 25, ' ')
							+ ABSUtil.rightPad(getResourceBundle().getString("Product"), 10, ' ') + ABSUtil.rightPad(getResourceBundle().getString("From_customer"), 50, ' ')
							+ ABSUtil.rightPad(getResourceBundle().getString("To_customer"), 50, ' '));
					log.addMessageLine(ABSUtil.rightPad("", 105, '-'));
					first = false;
				}
				// Columns are padded to 25, 10, 50 and 50 characters to line up under the header.
				log.addMessageLine(ABSUtil.rightPad(uinp.getPrimaryID(), 25, ' ') + ABSUtil.rightPad(product, 10, ' ')
						+ ABSUtil.rightPad(fromCustNr + " " + fromCustName, 50, ' ') + ABSUtil.rightPad(toCustNr + " " + toCustName, 50, ' '));
			}
			// first is still true only when the query returned no rows.
			if (first)
				log.addMessageLine(getResourceBundle().getString("msgNoGarmentsFound"));
		} catch (Exception ex) {
			log.addMessageLine(ex.getMessage());
			ExceptionHandlerServer.handle(ex);
		} finally {
			// Close the cursor and the statement
			try {
				// The log is ended even when the module check returned early or an exception was
				// handled.
				if (log != null)
					log.end();
				DbUtils.close(rs, stmt);
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}

	}

	@Override
	@SuppressWarnings("resource")
	public ArrayList getUniqueItemsForOutscanWorkOrdersInBatch(Transaction trans, long customerID, long minWearer, long maxWearer, long minWorkOrder, long maxWorkOrder, ArrayList workorderIDs,
			ArrayList shipmentListLineIDs, java.sql.Date minAssignDate, java.sql.Date maxAssignDate) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		try {
			// Items qualify with status code "30" outside stay numbers 20 to 29, or status code
			// "20" at stay number 10; the left join keeps items that have no issuing work order.
			String sqlStatement = "select a.uniqueitem_id, a.businessunit_id from uniqueitem a, uniqueitemnonpool b, uniqueitemfixedinfo c left outer join workorder wo on c.issuedbyworkorder_id = wo.workorder_id ,status st, weareremployment we, "
					+ "wearer w, product p, sizedefinition s, stay " + "where a.businessunit_id = ? and a.uniqueitem_id = b.uniqueitem_id and b.uniqueitem_id = c.uniqueitem_id and "
					+ "a.product_id = p.product_id and a.sizedefinition_id = s.sizedefinition_id and a.status_id = st.status_id and a.stay_id = stay.stay_id " + "and ((st.code = ? and (stay.staynr < 20 or stay.staynr > 29)) "
					+ "or ((st.code = ?) and (stay.staynr = 10)) " + ")" + "and b.weareremployment_id = we.weareremployment_id " + "and we.wearer_id = w.wearer_id ";
			// restrict to unique items issued on the given shipment lists
			if (shipmentListLineIDs != null && shipmentListLineIDs.size() > 0) {
				// The helper emits one placeholder per list entry, so the binding loop below must
				// bind exactly shipmentListLineIDs.size() values.
				sqlStatement += " and exists ( select 1 from  issuehistory ih, shipmentlistline sll, workorderline wol \n" + "   where ih.uniqueitem_link_id=a.uniqueitem_id and \n" + "   sll.shipmentlistline_id=ih.shipmentlistline_id\n"
						+ "   and sll.workorderline_id=wol.workorderline_id\n" + "   and wol.workorder_id = wo.workorder_id    and " + ABSUtil.prepareConditionsForSqlInSplitted("sll.shipmentlist_id", shipmentListLineIDs.size());
				sqlStatement += " ) ";
			}
			if (workorderIDs != null && workorderIDs.size() > 0) {
				sqlStatement += " and " + ABSUtil.prepareConditionsForSqlInSplitted("wo.workorder_id", workorderIDs.size());
			} else {
				// A bound of 0 or less, or a null date, leaves out its condition and its
				// placeholder.
				sqlStatement += "and w.customer_id = ? " + (minWearer > 0 ? "and w.wearernumber >= ? " : "") + (maxWearer > 0 ? "and w.wearernumber <= ? " : "")
						+ (minWorkOrder > 0 ? "and wo.workordernumber >= ? " : "") + (maxWorkOrder > 0 ? "and wo.workordernumber <= ? " : "")
						+ (minAssignDate != null ? "and c.lastissuedate >= ? " : "") + (maxAssignDate != null ? "and c.lastissuedate <= ? " : "");

			}
			sqlStatement += "order by w.wearernumber, wo.workordernumber, p.code, s.code ";
			stmt = con.prepareStatement(sqlStatement);

			// Binding order follows the SQL: business unit, the two status codes, shipment list
			// ids, then either work order ids or customer and optional bounds. For example, with
			// no lists, minWearer 100, maxWearer 0 and only minAssignDate set, the bindings are
			// business unit, "30", "20", customerID, 100 and the date, six in all.
			int index = 1;
			// The business unit comes from the session, not from customerID.
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			stmt.setString(index++, "30");
			stmt.setString(index++, "20");
			if (shipmentListLineIDs != null && shipmentListLineIDs.size() > 0) {
				Iterator itSLL = shipmentListLineIDs.iterator();
				while (itSLL.hasNext()) {
					// Entries must be DTONumber instances, and work order entries below must be
					// Long; any other type fails the cast.
					stmt.setLong(index++, ((DTONumber) itSLL.next()).getID());
				}
			}
			if (workorderIDs != null && workorderIDs.size() > 0) {
				Iterator itWO = workorderIDs.iterator();
				while (itWO.hasNext()) {
					stmt.setLong(index++, ((Long) itWO.next()).longValue());
				}
			} else {
				stmt.setLong(index++, customerID);
				if (minWearer > 0)
					stmt.setLong(index++, minWearer);
				if (maxWearer > 0)
					stmt.setLong(index++, maxWearer);
				if (minWorkOrder > 0)
					stmt.setLong(index++, minWorkOrder);
				if (maxWorkOrder > 0)
					stmt.setLong(index++, maxWorkOrder);
				if (minAssignDate != null)
					stmt.setDate(index++, minAssignDate);
				if (maxAssignDate != null)
					stmt.setDate(index++, maxAssignDate);
			}
			// Execute the SQL statement and load the results in an ArrayList
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());

			while (rs.next()) {
				long id = rs.getLong(1);

				// Create the new object and add it to the ArrayList
				UniqueItemNonPool uniqueitemnonpool = new UniqueItemNonPool(id);
				// Reuses id for the business unit column after the item id was taken from column
				// 1.
				id = rs.getLong(2);
				uniqueitemnonpool.setBusinessUnit(new BusinessUnit(id));

				al.add(uniqueitemnonpool);
			}
		}

		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return al;
		}

		finally {
			// Close the statement
			DbUtils.close(rs, stmt);
		}
		// Return the results
		return al;
	}

	@Override
	@SuppressWarnings("resource")
	public long getOneUniqueItemNonPoolForReplacementWorkOrderLine(Transaction trans, long workOrderLineID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long id = -1;

		try {
			// MAX always returns one row; with no matching item it is NULL, and getLong turns that
			// into 0, so callers see 0 rather than -1. -1 remains only if the query fails and
			// handle returns.
			String sqlStatement = " select MAX(u.uniqueitem_id) from uniqueitemnonpool u where u.replacementworkorderline_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderLineID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				id = rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return id;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return id;
	}

	@SuppressWarnings("resource")
	public Timestamp isPosibleToScan(Transaction trans, long workOrderLineID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Timestamp result = null;
		String sqlStatement;
		try {
			sqlStatement = " select u.replacementworkorderline_id, w.creationtimestamp \n" + " from uniqueitemnonpool u, workorderline wol, workorder w\n" + " where u.replacementworkorderline_id = wol.workorderline_id and\n"
					+ " wol.workorder_id = w.workorder_id  and u.replacementworkorderline_id = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderLineID);
			rs = stmt.executeQuery();
			// Only the first row is read; all rows share the same line and so the same work order.
			if (rs.next()) {
				result = rs.getTimestamp(2);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			result = null;
			return result;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;

	}

	@SuppressWarnings("resource")
	@Override
	public void updateChargedForLoss(Transaction trans, ArrayList wearerInventories, ArrayList wearerInventoriesReplacement, java.sql.Date invoiceDate) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		String sqlStatementUI = null;

		try {
			// Targets items in circulation, not customer owned, not yet charged and not free
			// extra; the status id is bound per row.
			sqlStatementUI = "update uniqueitemnonpool unip\n" + "set unip.chargedforloss = 'Y',\n" + "unip.SYSTEMUSER_ID = ?, unip.TIMESTAMP = ? "
					+ "where unip.uniqueitem_id in ( select u1.uniqueitem_id "
					+ "from uniqueitemnonpool u1, uniqueitem u2\n   where u1.uniqueitem_id = u2.uniqueitem_id\n" + "     and u2.customerowned = 'N'\n" + "     and u1.chargedforloss = 'N'\n"
					+ "     and u1.freeextragarment = 'N' \n" + "     and u2.status_id = ? \n and u1.wearerinventory_id = ? )";

			stmt = con.prepareStatement(sqlStatementUI);

			if (wearerInventories != null && wearerInventories.size() != 0) {
				Iterator it = wearerInventories.iterator();

				while (it.hasNext()) {
					WearerInventory wInv = (WearerInventory) it.next();

					// Inventories without a loss-charge invoice line are skipped, so an empty or
					// null list changes nothing.
					if (wInv.getLossChargeInvoiceLine() != null) {
						stmt.setLong(1, trans.getSysUserID());
						stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
						stmt.setLong(3, PDUniqueItem.getStatusInCirculationID(getSession()));
						stmt.setLong(4, wInv.getID());
						stmt.executeUpdate();
					}
				}
			}
			if (wearerInventoriesReplacement != null && wearerInventoriesReplacement.size() != 0) {
				// Second pass: only items at stay type 1 with the listed stay numbers that carry
				// the automatic flag from a start date on or before the invoice date.
				sqlStatementUI = "update uniqueitemnonpool unip\n" + "set unip.chargedforloss = 'Y',\n" + "unip.SYSTEMUSER_ID = ?, unip.TIMESTAMP = ? "
						+ "where unip.uniqueitem_id in ( select UNP.uniqueitem_id FROM UNIQUEITEMNONPOOL UNP, UNIQUEITEM UI, UNIQUEITEMFLAG UIF, STAY S " + "WHERE UI.UNIQUEITEM_ID = UNP.UNIQUEITEM_ID " + "AND UI.STAY_ID = S.STAY_ID "
						+ "AND S.STAYTYPE = 1\n" + "AND S.STAYNR IN ( 20, 22, 23, 24, 25, 26, 29 )\n" + "AND UI.STATUS_ID = ? AND UI.customerowned = 'N' " + "AND UI.UNIQUEITEM_ID = UIF.UNIQUEITEM_ID "
						+ "AND UIF.FLAG_ID = ? AND UIF.STARTDATE <= ? " + "AND UNP.CHARGEDFORLOSS = 'N' and UNP.wearerinventory_id = ? )";
				// close/open statement
				DbUtils.close(stmt);

				// The first statement is closed before this one is prepared, so only one statement
				// stays open.
				stmt = con.prepareStatement(sqlStatementUI);
				// The automatic flag is fetched by type 4 for the session's plant, or with plant
				// -1 when the session has no business unit or plant.
				Flag autoReplacementFlag = AppServer.getInstance().getAutoFlag(trans, 4,
						((getSession() != null && getSession().getCurrentBusinessUnit() != null && getSession().getCurrentBusinessUnit().getPlant() != null)
								? getSession().getCurrentBusinessUnit().getPlant().getID() : -1));

				Iterator it = wearerInventoriesReplacement.iterator();

				while (it.hasNext()) {
					WearerInventory wInv = (WearerInventory) it.next();
					// contains relies on WearerInventory equality to skip inventories already
					// charged in the first pass.
					if (wInv.getLossChargeInvoiceLine() != null && (wearerInventories == null || !wearerInventories.contains(wInv))) {
						stmt.setLong(1, trans.getSysUserID());
						stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
						stmt.setLong(3, PDUniqueItem.getStatusInCirculationID(getSession()));
						stmt.setLong(4, autoReplacementFlag.getID());
						stmt.setDate(5, invoiceDate);
						stmt.setLong(6, wInv.getID());
						stmt.executeUpdate();
					}
				}
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return;
		} finally {
			DbUtils.close(stmt);
		}

	}

	@SuppressWarnings("resource")
	@Override
	public void updateChargedForLossDecreaseMaxInv(Transaction trans, ArrayList wearerInventoriesDecreaseMax, java.sql.Date invoiceDate) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		String sqlStatementUI = null;
		try {
			if (wearerInventoriesDecreaseMax != null && wearerInventoriesDecreaseMax.size() != 0) {

				sqlStatementUI = "update uniqueitemnonpool unip\n" + "set unip.chargedforloss = 'Y',\n" + "unip.SYSTEMUSER_ID = ?, unip.TIMESTAMP = ? "
						+ "where unip.uniqueitem_id in ( select UNP.uniqueitem_id FROM UNIQUEITEMNONPOOL UNP, UNIQUEITEM UI, UNIQUEITEMFLAG UIF, STAY S " + "WHERE UI.UNIQUEITEM_ID = UNP.UNIQUEITEM_ID " + "AND UI.STAY_ID = S.STAY_ID "
						+ "AND S.STAYTYPE = 1\n" + "AND S.STAYNR IN ( 20, 22, 23, 24, 25, 26, 29 )\n" + "AND UI.STATUS_ID = ? AND UI.customerowned = 'N' " + "AND UI.UNIQUEITEM_ID = UIF.UNIQUEITEM_ID "
						+ "AND UIF.FLAG_ID = ? AND UIF.STARTDATE <= ? " + "AND UNP.CHARGEDFORLOSS = 'N' and UNP.wearerinventory_id = ? )";
				// close/open statement
				DbUtils.close(stmt);

				stmt = con.prepareStatement(sqlStatementUI);
				Flag autoDecreaseMaxInvFlag = AppServer.getInstance().getAutoFlag(trans, 7,
						((getSession() != null && getSession().getCurrentBusinessUnit() != null && getSession().getCurrentBusinessUnit().getPlant() != null)
								? getSession().getCurrentBusinessUnit().getPlant().getID() : -1));

				Iterator it = wearerInventoriesDecreaseMax.iterator();

				while (it.hasNext()) {
					WearerInventory wInv = (WearerInventory) it.next();
					// Charges when there is a loss-charge invoice line, or when a dummy flag start
					// date is set and either differs from the maximum date or equals it with a
					// decrease above 0. For example, a start date equal to the maximum date with
					// decrease 0 is skipped.
					if (wInv.getLossChargeInvoiceLine() != null || (wInv.getDummyFlagStartDate() != null && (ABSUtil.compareSQLDates(wInv.getDummyFlagStartDate(), ABSUtil.getABSMaxDate()) != 0
							|| (ABSUtil.compareSQLDates(wInv.getDummyFlagStartDate(), ABSUtil.getABSMaxDate()) == 0 && wInv.getDecreaseInventory() > 0)))) {

						stmt.setLong(1, trans.getSysUserID());
						stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
						stmt.setLong(3, PDUniqueItem.getStatusInCirculationID(getSession()));
						stmt.setLong(4, autoDecreaseMaxInvFlag.getID());
						stmt.setDate(5, invoiceDate);
						stmt.setLong(6, wInv.getID());
						stmt.executeUpdate();
					}
				}
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return;
		} finally {
			DbUtils.close(stmt);
		}

	}

	@SuppressWarnings("resource")
	@Override
	public void updateChargedForLossToNo(Transaction trans, ArrayList wearerInventories, java.sql.Date invoiceDate) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		String sqlStatementUI = null;

		try {

			sqlStatementUI = "update uniqueitemnonpool unip\n" + "set unip.chargedforloss = 'N',\n" + "unip.SYSTEMUSER_ID = ?, unip.TIMESTAMP = ? "
					+ "where unip.uniqueitem_id in ( select u1.uniqueitem_id " + "   from uniqueitemnonpool u1, uniqueitem u2, stay s\n" + "   where u1.uniqueitem_id = u2.uniqueitem_id\n"
					+ "     and u2.status_id = ?\n" + "     and u2.customerowned = 'N'\n" + "     and u1.chargedforloss = 'Y'\n" + "     and u2.stay_id = s.stay_id\n" + "     and s.staytype = 1\n"
					+ "     and s.staynr in ( 20, 22, 23, 24, 25, 26, 29 )\n" + "     and u1.freeextragarment = 'N' \n" + " and u1.wearerinventory_id = ? )";
			stmt = con.prepareStatement(sqlStatementUI);

			if (wearerInventories != null && wearerInventories.size() != 0) {
				Iterator it = wearerInventories.iterator();

				while (it.hasNext()) {
					WearerInventory wInv = (WearerInventory) it.next();
					// By De Morgan this selects the same inventories as the condition in
					// updateChargedForLossDecreaseMaxInv, so a reset can undo what that pass
					// charged.
					if (!(wInv.getLossChargeInvoiceLine() == null && (wInv.getDummyFlagStartDate() == null || (ABSUtil.compareSQLDates(wInv.getDummyFlagStartDate(), ABSUtil.getABSMaxDate()) == 0
							&& (wInv.getDecreaseInventory() <= 0))))) {
						stmt.setLong(1, trans.getSysUserID());
						stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
						stmt.setLong(3, PDUniqueItem.getStatusInCirculationID(getSession()));
						stmt.setLong(4, wInv.getID());
						stmt.executeUpdate();
					}

				}
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return;
		} finally {
			DbUtils.close(stmt);
		}
	}

	@SuppressWarnings("resource")
	@Override
	public long getCustomerForUINP(Transaction trans, long uniqueItemID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long result = -1;

		try {
			String sqlStatement = " select w.customer_id\n" + "   from uniqueitemnonpool ui, weareremployment we, wearer w\n" + "  where ui.weareremployment_id = we.weareremployment_id\n"
					+ "    and we.wearer_id = w.wearer_id\n" + "    and ui.uniqueitem_id = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, uniqueItemID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return result;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	@SuppressWarnings("resource")
	@Override
	public ArrayList<IUniqueItem> getReplacedItemsForWorkOrder(Transaction trans, long workOrderID) throws ServerArchipelException {
		// The UNION tags each row with 'UNIQUEITEM' or 'RAGGEDITEM' so both branches share one
		// column layout; ragged rows carry a literal 'N' for freeextragarment. The left join keeps
		// unique items without a non-pool row, whose NULL flag reads as false.
		String sqlStatement = "select 'UNIQUEITEM', ui.uniqueitem_id, ui.primaryid, uinp.freeextragarment, ui.lastscandate, "
				+ "      p.product_id, p.code," + PersistenceDelegate.getCFsDescriptionSubSelect("p.product_id", "product") + ", " + "       sd.sizedefinition_id, sd.code "
				+ "  from uniqueitem ui " + "  left outer join uniqueitemnonpool uinp " + "    on uinp.uniqueitem_id = ui.uniqueitem_id " + "  join product p " + "    on ui.product_id = p.product_id " + "  join sizedefinition sd "
				+ "    on ui.sizedefinition_id = sd.sizedefinition_id " + " where ui.replacementworkorder_id = ? " + " UNION " + " select 'RAGGEDITEM', ri.raggeditem_id, ri.primaryid, 'N', ri.ragtimestamp,"
				+ "       p.product_id," + "       p.code," + PersistenceDelegate.getCFsDescriptionSubSelect("p.product_id", "product") + ", " + "       sd.sizedefinition_id,"
				+ "       sd.code " + " from raggeditem ri " + " join product_link p " + "    on ri.product_link_id = p.product_link_id " + "  join sizedefinition_link sd "
				+ "    on ri.sizedefinition_link_id = sd.sizedefinition_link_id " + " where ri.replacementworkorder_id = ? ";

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<IUniqueItem> result = new ArrayList<IUniqueItem>();

		try {
			stmt = con.prepareStatement(sqlStatement);
			// Each branch's description subselect comes before its where clause, so the language
			// id is bound before the work order id, giving the order language, work order,
			// language, work order.
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			stmt.setLong(2, workOrderID);
			stmt.setLong(3, getSession().getCurrentLanguage().getID());
			stmt.setLong(4, workOrderID);
			rs = stmt.executeQuery();

			int i = 1;
			while (rs.next()) {
				// Reset per row because both branches read columns by the same running index.
				i = 1;
				String type = rs.getString(i++);

				// Any tag other than 'UNIQUEITEM' is treated as a ragged item.
				if ("UNIQUEITEM".equals(type)) {
					UniqueItemNonPool uinp = new UniqueItemNonPool(rs.getLong(i++));
					uinp.setPrimaryID(rs.getString(i++));
					uinp.setFreeExtraGarment("Y".equals(rs.getString(i++)));
					Timestamp lastScanDate = rs.getTimestamp(i++);
					// The last scan date is set only when the column is not NULL, leaving the
					// object's default otherwise.
					if (!rs.wasNull())
						uinp.setLastScanDate(lastScanDate);

					uinp.setProduct(new Product(rs.getLong(i++)));

					uinp.getProduct().setCode(rs.getString(i++));
					String description = rs.getString(i++);
					if (!rs.wasNull())
						uinp.getProduct().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), description));

					uinp.setSizeDefinition(new SizeDefinition(rs.getLong(i++)));

					uinp.getSizeDefinition().setCode(rs.getString(i++));

					result.add(uinp);
				} else {
					RaggedItem ri = new RaggedItem(rs.getLong(i++));
					ri.setPrimaryID(rs.getString(i++));
					i++; // freeextragarment, always 'N' for ragged items
					Timestamp ragTimestam = rs.getTimestamp(i++);
					if (!rs.wasNull())
						ri.setRagTimestamp(ragTimestam);

					ri.setProductLink(new ProductLink(rs.getLong(i++)));
					ri.getProductLink().setProduct(new Product(ri.getProductLink().getID())); // needed for CFs
					ri.getProductLink().setCode(rs.getString(i++));
					String description = rs.getString(i++);
					if (!rs.wasNull())
						ri.getProductLink().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), description));

					ri.setSizeDefinitionLink(new SizeDefinitionLink(rs.getLong(i++)));
					ri.getSizeDefinitionLink().setSizeDefinition(new SizeDefinition(ri.getSizeDefinitionLink().getID())); // needed for CFs
					ri.getSizeDefinitionLink().setCode(rs.getString(i++));

					result.add(ri);

				}
			}
		} catch (SQLException e) {
			// Only SQLException is handled here; other runtime failures propagate to the caller.
			ExceptionHandlerServer.handle(e);
			return result;
		} finally {
			DbUtils.close(rs, stmt);

		}

		return result;
	}

	@SuppressWarnings("resource")
	@Override
	public int getNrOfReturnedItems(Transaction trans, long wearerInventoryID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int nrOfRetItemsForWearerInv = 0;

		try {
			// The status id is resolved inside the try, so a lookup failure is handled like a
			// query failure and returns 0 if handle returns.
			long statusUIReturned = AppServer.getInstance().getStatusID("UI", "70", getSession().getLocale());

			String sqlStatement = " select count(*) from uniqueitemnonpool uin, uniqueitem ui\r\n" + "where uin.wearerinventory_id = ?\r\n" + "and uin.uniqueitem_id = ui.uniqueitem_id\r\n"
					+ "and ui.status_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerInventoryID);
			stmt.setLong(2, statusUIReturned);

			rs = stmt.executeQuery();
			if (rs.next()) {
				nrOfRetItemsForWearerInv = rs.getInt(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return nrOfRetItemsForWearerInv;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return nrOfRetItemsForWearerInv;
	}
}
