/*
 * Maps rows of BACKORDERPURCHASEORDERWOL, each linking a back-order execution record to a purchase
 * order line detail, to and from BackOrderPurchaseOrderWOL objects. It also answers yes/no
 * questions by joining that link table to work order lines and purchase order headers. The
 * constructor fills the inherited CREATE, STORE, REMOVE, LOAD and LOCK_AND_GET_UPD_INFO fields
 * with the SQL built by the private static getters below. create and store both go through
 * createOrStore, whose bind order must match the column order of the insert and update SQL. Every
 * query runs on the connection of the caller's Transaction, and failures in the query methods are
 * passed to ExceptionHandlerServer.handle.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.BackOrderExecutionWOL;
import obvatia.bl.garment.BackOrderPurchaseOrderWOL;
import obvatia.bl.garment.PurchaseOrderLineDetail;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence Delegate for BackOrderPurchaseOrderWOL
 */

@Repository
public final class PDBackOrderPurchaseOrderWOL extends PersistenceDelegate<BackOrderPurchaseOrderWOL> implements IPDBackOrderPurchaseOrderWOL {

	/**
	 * Builds each SQL text once per instance; the lock query is picked by isOracleServer at
	 * construction time.
	 */
	public PDBackOrderPurchaseOrderWOL() {
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	/* (non-Javadoc)
			 * @see obvatia.dal.garment.IPDBackOrderPurchaseOrderWOL#getCollection(obvatia.dal.Transaction, obvatia.util.SelectionCriteria)
			 */
	@Override
	public ArrayList<BackOrderPurchaseOrderWOL> getCollection(Transaction trans, SelectionCriteria sc)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<BackOrderPurchaseOrderWOL> al = null;
		try {
			// The base query ends in "where 0=0", so any filter can be appended with a leading AND
			// without checking whether a WHERE already exists.
			String sqlStatement = getSQLSelectAll();
			// Get the Where Clause (if any) and add it to the sql statement

			String sqlWhere = getSQLWhere(sc);

			// A null where clause means no filter, and then nothing is bound either.
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}

			stmt = con.prepareStatement(sqlStatement);

			// doBindVariables must bind the criteria placeholders in the same order getSQLWhere
			// wrote them into the clause.
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}

			rs = stmt.executeQuery();

			// The fetch size is only an initial capacity hint; the list grows as rows are added,
			// and an empty result gives an empty list.
			al = new ArrayList<BackOrderPurchaseOrderWOL>(rs.getFetchSize());

			while (rs.next()) {
				// The index restarts at 1 for each row, and the reads follow the select order: id,
				// execution id, detail id, user id, timestamp.
				int index = 1;

				// Related objects are built from their IDs alone; none of their other fields are
				// read here.
				BackOrderPurchaseOrderWOL backOrderPurchaseOrderWOL = new BackOrderPurchaseOrderWOL(rs.getLong(index++));

				backOrderPurchaseOrderWOL.setBackOrderExecutionWOL(new BackOrderExecutionWOL(rs.getLong(index++)));
				backOrderPurchaseOrderWOL.setPurchaseOrderLineDetail(new PurchaseOrderLineDetail(rs.getLong(index++)));
				backOrderPurchaseOrderWOL.setSystemUserID(rs.getLong(index++));
				backOrderPurchaseOrderWOL.setTimestamp(rs.getTimestamp(index++));

				al.add(backOrderPurchaseOrderWOL);
			}
		} catch (Exception e) {
			// Should handle return instead of throwing, al is returned as it stands: null if the
			// failure came before the list was created, otherwise holding the rows read so far.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return al;
	}

	/* (non-Javadoc)
	 * @see obvatia.dal.garment.IPDBackOrderPurchaseOrderWOL#loadInfo(java.sql.Connection, java.sql.PreparedStatement, obvatia.bl.garment.BackOrderPurchaseOrderWOL)
	 */
	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, BackOrderPurchaseOrderWOL backOrderPurchaseOrderWOL)
			throws Exception {
		// stmt is expected to be the LOAD statement, whose only placeholder is the record ID taken
		// from the passed object.
		int index = 1;
		ResultSet rs = null;
		try {
			stmt.setLong(1, backOrderPurchaseOrderWOL.getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				// Starts at column 2 because column 1 is the ID the object already holds.
				index = 2;

				backOrderPurchaseOrderWOL.setBackOrderExecutionWOL(new BackOrderExecutionWOL(rs.getLong(index++)));
				backOrderPurchaseOrderWOL.setPurchaseOrderLineDetail(new PurchaseOrderLineDetail(rs.getLong(index++)));
				backOrderPurchaseOrderWOL.setSystemUserID(rs.getLong(index++));
				backOrderPurchaseOrderWOL.setTimestamp(rs.getTimestamp(index++));

			} else {
				// A missing row is reported as an SQLException whose vendor code is NO_DATA_FOUND,
				// with empty reason and SQL state.
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
		} finally {
			// Only the result set is closed here; the statement belongs to the caller.
			DbUtils.close(rs);
		}
	}

	@Override
	public void loadDetails(Transaction trans, BackOrderPurchaseOrderWOL backOrderPurchaseOrderWOL)
			throws ServerArchipelException {
	}

	/**
	 * Binds the same four data columns for both operations, and places the ID first for the insert
	 * and last for the update. For a create this gives id, execution, detail, user, timestamp; for
	 * a store it gives execution, detail, user, timestamp, id.
	 */
	public long createOrStore(Connection conn,
							   PreparedStatement stmt,
							   BackOrderPurchaseOrderWOL backOrderPurchaseOrderWOL,
							   long sysUserID,
							   boolean createOperation)
			throws Exception {

		long id = 0;
		int index = 1;

		if (createOperation) {
			// Get the next ID
			try {
				// Any failure while fetching the next ID is replaced by an SQLException carrying
				// the localized "msgFail_to_get_nextID" message.
				id = getTableNextID(conn, "BACKORDERPURCHASEORDERWOL");
			} catch (Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}

			// The new ID is written back to the object before the insert, so the caller's object
			// carries it afterwards.
			backOrderPurchaseOrderWOL.setID(id);

			stmt.setLong(index++, backOrderPurchaseOrderWOL.getID());
		}

		stmt.setLong(index++, backOrderPurchaseOrderWOL.getBackOrderExecutionWOL().getID());
		stmt.setLong(index++, backOrderPurchaseOrderWOL.getPurchaseOrderLineDetail().getID());
		// The audit columns come from the sysUserID argument and the current clock, not from the
		// user and timestamp already on the object.
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

		if (createOperation != true) {
			// On update the ID fills the final placeholder, the WHERE clause of getSQLUpdate.
			stmt.setLong(index++, backOrderPurchaseOrderWOL.getID());
		}

		int rows = stmt.executeUpdate();

		// An update that matches no row, for example because the record was deleted, fails with
		// NO_DATA_FOUND. An insert's row count is not checked.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}

		// Returns the generated ID for a create; a store leaves id at 0.
		return id;
	}

	/**
	 * Inserts the row and returns the ID assigned by createOrStore.
	 */
	@Override
	public long create(Connection conn,
					   PreparedStatement stmt,
					   BackOrderPurchaseOrderWOL backOrderPurchaseOrderWOL,
					   long sysUserID)
			throws Exception {

		return createOrStore(conn, stmt, backOrderPurchaseOrderWOL, sysUserID, true);
	}


	/**
	 * Updates the row by ID and raises NO_DATA_FOUND when it is missing; the returned value is
	 * discarded.
	 */
	@Override
	public void store(Connection conn,
					  PreparedStatement stmt,
					  BackOrderPurchaseOrderWOL backOrderPurchaseOrderWOL,
					  long sysUserID)
			throws Exception {

		createOrStore(conn, stmt, backOrderPurchaseOrderWOL, sysUserID, false);
	}


	/**
	 * The column order here is the order getCollection reads by index.
	 */
	private static String getSQLSelectAll() {
		return " select BACKORDERPURCHASEORDERWOL_ID, BACKORDEREXECUTIONWOL_ID, PURCHASEORDERLINEDETAIL_ID, SYSTEMUSER_ID, TIMESTAMP " +
				" from BACKORDERPURCHASEORDERWOL " +
				" where 0=0";
	}

	/**
	 * The single placeholder is bound with the record ID in loadInfo.
	 */
	private static String getSQLSelectOneRecord() {
		return " select BACKORDERPURCHASEORDERWOL_ID, BACKORDEREXECUTIONWOL_ID, PURCHASEORDERLINEDETAIL_ID, SYSTEMUSER_ID, TIMESTAMP " +
				" from BACKORDERPURCHASEORDERWOL " +
				" where BACKORDERPURCHASEORDERWOL_ID = ? ";
	}


	/**
	 * getParams(5) supplies the value list for the five columns, which createOrStore binds in this
	 * order.
	 */
	private static String getSQLInsert() {
		return " insert into BACKORDERPURCHASEORDERWOL " +
				" (BACKORDERPURCHASEORDERWOL_ID, BACKORDEREXECUTIONWOL_ID, PURCHASEORDERLINEDETAIL_ID, SYSTEMUSER_ID, TIMESTAMP ) " +
				" values ( " +
				getParams(5) +
				" )";
	}

	/**
	 * The ID is the fifth placeholder, after the four SET values.
	 */
	private static String getSQLUpdate() {
		return " update BACKORDERPURCHASEORDERWOL " +
				" set  BACKORDEREXECUTIONWOL_ID = ?, PURCHASEORDERLINEDETAIL_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				" where BACKORDERPURCHASEORDERWOL_ID = ? ";
	}

	private static String getSQLDelete() {
		return " delete from BACKORDERPURCHASEORDERWOL where BACKORDERPURCHASEORDERWOL_ID = ? ";
	}

	/**
	 * Returns the row's user and timestamp while locking it: Oracle uses FOR UPDATE, and any other
	 * server gets the holdlock,rowlock table hints.
	 */
	private static String getLockAndGetUpdateInfo() {

		if (isOracleServer()) {
			return " select SYSTEMUSER_ID, TIMESTAMP from BACKORDERPURCHASEORDERWOL where BACKORDERPURCHASEORDERWOL_ID = ? for update ";
		} else {
			return " select SYSTEMUSER_ID, TIMESTAMP from BACKORDERPURCHASEORDERWOL with (holdlock,rowlock) where BACKORDERPURCHASEORDERWOL_ID = ? ";
		}

	}

	/**
	 * Creates one link row per execution ID, each pointing to the same purchase order line detail,
	 * through the inherited create(trans, ...) overload. An empty list creates nothing, and a null
	 * list throws on iteration.
	 */
	@Override
	public void createBackOrderPurchaseWOLForPreqExecutionList(Transaction trans, long purchaseOrderLineDetailID, ArrayList<Long> boExecWolList) throws ServerArchipelException {
		for (Long boExecWolID : boExecWolList) {
			BackOrderPurchaseOrderWOL borWol = new BackOrderPurchaseOrderWOL();

			borWol.setPurchaseOrderLineDetail(new PurchaseOrderLineDetail(purchaseOrderLineDetailID));
			borWol.setBackOrderExecutionWOL(new BackOrderExecutionWOL(boExecWolID));

			create(trans, borWol);
		}
	}

	@Override
	public boolean existsBackOrderPurchaseOrderWOLForWorkOrderLine(Transaction trans, long workOrderLineID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try {
			// Follows two join chains: the link's execution leads to the back order and its work
			// order line, and the link's detail leads through the line to the purchase order
			// header, whose status is filtered.
			String sqlStatement = "SELECT BOP.BACKORDERPURCHASEORDERWOL_ID" + "\n" +
					"  FROM BACKORDERPURCHASEORDERWOL BOP," + "\n" +
					"       BACKORDEREXECUTIONWOL     BOE," + "\n" +
					"       BACKORDERWOL              BOL," + "\n" +
					"       PURCHASEORDERLINEDETAIL   POLD," + "\n" +
					"       PURCHASEORDERLINE         POL," + "\n" +
					"       PURCHASEORDERHEADER       POH" + "\n" +
					" WHERE BOP.BACKORDEREXECUTIONWOL_ID = BOE.BACKORDEREXECUTIONWOL_ID" + "\n" +
					"   AND BOE.BACKORDERWOL_ID = BOL.BACKORDERWOL_ID" + "\n" +
					"   AND BOP.PURCHASEORDERLINEDETAIL_ID = POLD.PURCHASEORDERLINEDETAIL_ID" + "\n" +
					"   AND POLD.PURCHASEORDERLINE_ID = POL.PURCHASEORDERLINE_ID" + "\n" +
					"   AND POL.PURCHASEORDERHEADER_ID = POH.PURCHASEORDERHEADER_ID" + "\n" +
					"   AND POH.STATUS_ID <> ?" + "\n" +
					"   AND BOL.WORKORDERLINE_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			// The status ID for module "PO", code "05", is resolved in the session locale; this
			// query keeps headers NOT in that status, and the next method keeps only those in it.
			stmt.setLong(1, AppServer.getInstance().getStatusID("PO", "05", getSession().getLocale()));
			stmt.setLong(2, workOrderLineID);

			rs = stmt.executeQuery();

			// The first row is enough; the rest of the result is never read.
			if (rs.next()) {
				result = true;
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Same joins as the previous method, but it matches headers whose status equals the "PO"/"05"
	 * status, so the two methods split links by that one status.
	 */
	@Override
	public boolean existsBackOrderPurchaseOrderWOLForWorkOrderLineForNotApprovedPO(Transaction trans, long workOrderLineID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try {
			String sqlStatement = "SELECT BOP.BACKORDERPURCHASEORDERWOL_ID" + "\n" +
					"  FROM BACKORDERPURCHASEORDERWOL BOP," + "\n" +
					"       BACKORDEREXECUTIONWOL     BOE," + "\n" +
					"       BACKORDERWOL              BOL," + "\n" +
					"       PURCHASEORDERLINEDETAIL   POLD," + "\n" +
					"       PURCHASEORDERLINE         POL," + "\n" +
					"       PURCHASEORDERHEADER       POH" + "\n" +
					" WHERE BOP.BACKORDEREXECUTIONWOL_ID = BOE.BACKORDEREXECUTIONWOL_ID" + "\n" +
					"   AND BOE.BACKORDERWOL_ID = BOL.BACKORDERWOL_ID" + "\n" +
					"   AND BOP.PURCHASEORDERLINEDETAIL_ID = POLD.PURCHASEORDERLINEDETAIL_ID" + "\n" +
					"   AND POLD.PURCHASEORDERLINE_ID = POL.PURCHASEORDERLINE_ID" + "\n" +
					"   AND POL.PURCHASEORDERHEADER_ID = POH.PURCHASEORDERHEADER_ID" + "\n" +
					"   AND POH.STATUS_ID = ?" + "\n" +
					"   AND BOL.WORKORDERLINE_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, AppServer.getInstance().getStatusID("PO", "05", getSession().getLocale()));
			stmt.setLong(2, workOrderLineID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				result = true;
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Checks a whole work order rather than one line by joining WORKORDERLINE and filtering on
	 * WORKORDER_ID, with headers not in the "PO"/"05" status.
	 */
	@Override
	public boolean existsBackOrderExecutionWOLOnPurchaseOrderForWO(Transaction trans, long woID)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;

		try {
			String sqlStatement = "SELECT 1" + "\n" +
					"  FROM WORKORDERLINE             WOL," + "\n" +
					"       BACKORDERWOL              BOWOL," + "\n" +
					"       BACKORDEREXECUTIONWOL     BOE," + "\n" +
					"       BACKORDERPURCHASEORDERWOL BORWOL," + "\n" +
					"       PURCHASEORDERLINEDETAIL   POLD," + "\n" +
					"       PURCHASEORDERLINE         POL," + "\n" +
					"       PURCHASEORDERHEADER       POH" + "\n" +
					" WHERE WOL.WORKORDERLINE_ID = BOWOL.WORKORDERLINE_ID" + "\n" +
					"   AND BOWOL.BACKORDERWOL_ID = BOE.BACKORDERWOL_ID" + "\n" +
					"   AND BOE.BACKORDEREXECUTIONWOL_ID = BORWOL.BACKORDEREXECUTIONWOL_ID" + "\n" +
					"   AND BORWOL.PURCHASEORDERLINEDETAIL_ID = POLD.PURCHASEORDERLINEDETAIL_ID" + "\n" +
					"   AND POLD.PURCHASEORDERLINE_ID = POL.PURCHASEORDERLINE_ID" + "\n" +
					"   AND POL.PURCHASEORDERHEADER_ID = POH.PURCHASEORDERHEADER_ID" + "\n" +
					"   AND POH.STATUS_ID <> ?" + "\n" +
					"   AND WOL.WORKORDER_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, AppServer.getInstance().getStatusID("PO", "05", getSession().getLocale()));
			stmt.setLong(2, woID);

			rs = stmt.executeQuery();

			// Any matching row makes the result true.
			result = rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}

	/**
	 * Counterpart of the previous method that keeps only headers in the "PO"/"05" status.
	 */
	@Override
	public boolean existsBackOrderExecutionWOLOnPurchaseOrderWaitingForApprovalForWO(Transaction trans, long woID)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;

		try {
			String sqlStatement = "SELECT 1" + "\n" +
					"  FROM WORKORDERLINE             WOL," + "\n" +
					"       BACKORDERWOL              BOWOL," + "\n" +
					"       BACKORDEREXECUTIONWOL     BOE," + "\n" +
					"       BACKORDERPURCHASEORDERWOL BORWOL," + "\n" +
					"       PURCHASEORDERLINEDETAIL   POLD," + "\n" +
					"       PURCHASEORDERLINE         POL," + "\n" +
					"       PURCHASEORDERHEADER       POH" + "\n" +
					" WHERE WOL.WORKORDERLINE_ID = BOWOL.WORKORDERLINE_ID" + "\n" +
					"   AND BOWOL.BACKORDERWOL_ID = BOE.BACKORDERWOL_ID" + "\n" +
					"   AND BOE.BACKORDEREXECUTIONWOL_ID = BORWOL.BACKORDEREXECUTIONWOL_ID" + "\n" +
					"   AND BORWOL.PURCHASEORDERLINEDETAIL_ID = POLD.PURCHASEORDERLINEDETAIL_ID" + "\n" +
					"   AND POLD.PURCHASEORDERLINE_ID = POL.PURCHASEORDERLINE_ID" + "\n" +
					"   AND POL.PURCHASEORDERHEADER_ID = POH.PURCHASEORDERHEADER_ID" + "\n" +
					"   AND POH.STATUS_ID = ?" + "\n" +
					"   AND WOL.WORKORDER_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, AppServer.getInstance().getStatusID("PO", "05", getSession().getLocale()));
			stmt.setLong(2, woID);

			rs = stmt.executeQuery();

			result = rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}

	/**
	 * True when the given purchase order is linked, through detail, line, link, execution, back
	 * order and work order line, to a work order with the bound origin and status.
	 */
	@Override
	public boolean existReplenishmentBackOrderExecutionsForPO(Transaction trans, long purchaseOrderID)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try {
			String sqlStatement = "select 1" + "\n" +
					"  from WORKORDER                 WO," + "\n" +
					"       WORKORDERLINE             WOL," + "\n" +
					"       BACKORDERWOL              BOWOL," + "\n" +
					"       BACKORDEREXECUTIONWOL     BOE," + "\n" +
					"       BACKORDERPURCHASEORDERWOL BORWOL," + "\n" +
					"       PURCHASEORDERLINEDETAIL   POLD," + "\n" +
					"       PURCHASEORDERLINE         POL," + "\n" +
					"       PURCHASEORDERHEADER       POH" + "\n" +
					" where WO.WORKORDER_ID = WOL.WORKORDER_ID" + "\n" +
					"   and WOL.WORKORDERLINE_ID = BOWOL.WORKORDERLINE_ID" + "\n" +
					"   and BOWOL.BACKORDERWOL_ID = BOE.BACKORDERWOL_ID" + "\n" +
					"   and BOE.BACKORDEREXECUTIONWOL_ID = BORWOL.BACKORDEREXECUTIONWOL_ID" + "\n" +
					"   and BORWOL.PURCHASEORDERLINEDETAIL_ID = POLD.PURCHASEORDERLINEDETAIL_ID" + "\n" +
					"   and POLD.PURCHASEORDERLINE_ID = POL.PURCHASEORDERLINE_ID" + "\n" +
					"   and POL.PURCHASEORDERHEADER_ID = POH.PURCHASEORDERHEADER_ID" + "\n" +
					"   and WO.ORIGIN = ?" + "\n" +
					"   and WO.STATUS_ID = ?" + "\n" +
					"   and POH.PURCHASEORDERHEADER_ID = ?" + "\n";

			int index = 1;
			stmt = con.prepareStatement(sqlStatement);
			// The origin is bound as the fixed integer 12 with setInt, matching the first
			// placeholder, WO.ORIGIN.
			stmt.setInt(index++, 12);
			// The work order status ID is resolved for module "WO", code "10", in the session
			// locale.
			stmt.setLong(index++, AppServer.getInstance().getStatusID("WO", "10", getSession().getLocale()));
			// The purchase order ID fills the last placeholder, so the bind order must stay
			// origin, status, header ID.
			stmt.setLong(index++, purchaseOrderID);

			rs = stmt.executeQuery();

			result = rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

}
