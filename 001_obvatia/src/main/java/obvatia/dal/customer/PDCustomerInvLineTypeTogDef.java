/*
 * Reads and writes CUSTOMERINVLINETYPETOGDEF rows, each holding a percentage for one customer,
 * invoice line type and turnover group, as CustomerInvLineTypeTogDef objects over JDBC. The
 * constructor fills the inherited CREATE, STORE, REMOVE and LOAD strings. create, store and
 * loadInfo receive a statement that is already prepared and only bind and execute it.
 * getCollection, remove and getCustomerProductTogForInvoiceLine prepare their own statements on
 * the transaction's connection and pass failures to ExceptionHandlerServer.handle.
 * getCustomerProductTogForInvoiceLine splits an amount over turnover groups and business units by
 * the stored percentages.
 */
package obvatia.dal.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLineActivity;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.CustomerInvLineTypeTogDef;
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
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * Persistence Delegator class for CustomerInvLineTypeTogDef persistent object<br>
 *
 */
@Repository
public final class PDCustomerInvLineTypeTogDef extends PersistenceDelegate<CustomerInvLineTypeTogDef> implements IPDCustomerInvLineTypeTogDef {

	/**
	 * Constructor
	 */
	public PDCustomerInvLineTypeTogDef()
	{
		// These strings are fixed, so they are built once per instance; the select-all text is not
		// among them because it embeds the session language and is built on each getCollection
		// call.
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = null; /* no locking procedure */
	}

	/**
	 * Load the Information of each <code>CustomerInvLineTypeTogDef</code> element in the table
	 * @param trans represents the whole database transaction.
	 * @param sc SelectionCriteria object containing all the selection parameters 
	 * @return ArrayList containing the collection of loaded CustomerInvLineTypeTogDef
	 * @throws ServerArchipelException
	 */
	@Override
	public ArrayList getCollection(Transaction trans, SelectionCriteria sc)throws ServerArchipelException{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList list = null;
		
		try {
			String sqlStatement = getSQLSelectAll();
			// The base select already ends in a WHERE join condition, so criteria are appended
			// with AND; a null result means no filter and nothing to bind.
			String sqlWhere = getSQLWhere(sc);
			if(sqlWhere != null){
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
		    rs = stmt.executeQuery();
			list = new ArrayList(rs.getFetchSize());
			while(rs.next()){
				// Column 1 is the customer ID, so index moves to 2 and the rest are read in select
				// order: turnover group, invoice line type, percentage, user, timestamp, B.CODE,
				// description, B.TAXGROUP_ID, C.CODE.
				long customerID = rs.getLong(1);
				int index = 1;
				index++;
				CustomerInvLineTypeTogDef invLineTypeTog = new CustomerInvLineTypeTogDef(customerID);
				long turnoverGroupID = rs.getLong(index++);
				if(rs.wasNull()){
					invLineTypeTog.setTurnoverGroup(null);
				}else{
					invLineTypeTog.setTurnoverGroup(new TurnoverGroup(turnoverGroupID));
				}
				long invoiceLineTypeID = rs.getLong(index++);
				if(rs.wasNull()){
					invLineTypeTog.setInvoiceLineType(null);
				}else{
					invLineTypeTog.setInvoiceLineType(new InvoiceLineType(invoiceLineTypeID));
				}
				invLineTypeTog.setPercentage(rs.getDouble(index++));
				invLineTypeTog.setSystemUserID(rs.getLong(index++));
				invLineTypeTog.setTimestamp(rs.getTimestamp(index++));
				// retrieve Turnover group info
				invLineTypeTog.getTurnoverGroup().setCode(rs.getString(index++));
				// The join A.TURNOVERGROUP_ID = B.TURNOVERGROUP_ID drops rows with a null turnover
				// group, so the group set above is present here; the description is tagged with
				// the same session language the sub-select used.
				invLineTypeTog.getTurnoverGroup().addDescription(new DescriptionObject('X',getSession().getCurrentLanguage(),rs.getString(index++)));
				long taxGroupID = rs.getLong(index++); // retrieve tax group info
				// The left outer join yields a null tax group ID when the turnover group has none;
				// C.CODE is the last column, so skipping it does not shift any later read.
				if (!rs.wasNull()){
					TaxGroup tg = new TaxGroup(taxGroupID);
					invLineTypeTog.getTurnoverGroup().setTaxGroup(tg);
					invLineTypeTog.getTurnoverGroup().getTaxGroup().setCode(rs.getString(index++));
				}
				list.add(invLineTypeTog);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
		    DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, CustomerInvLineTypeTogDef po) throws Exception {
		ResultSet rs = null;
		try {
			int index = 1;
			CustomerInvLineTypeTogDef invLineTypeTog = po;
			// LOAD has a single CUSTOMER_ID placeholder, bound here from the object's ID; only the
			// first returned row is copied into the object.
			stmt.setLong(index++, invLineTypeTog.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// No row for the customer is reported as an SQLException whose vendor code is
				// NO_DATA_FOUND.
				throw new java.sql.SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Column 1, the customer ID, is skipped because the object already carries it.
			index = 2;

			long turnoverGroupID = rs.getLong(index++);
			if (rs.wasNull()) {
				invLineTypeTog.setTurnoverGroup(null);
			} else {
				invLineTypeTog.setTurnoverGroup(new TurnoverGroup(turnoverGroupID));
			}
			long invoiceLineTypeID = rs.getLong(index++);
			if (rs.wasNull()) {
				invLineTypeTog.setInvoiceLineType(null);
			} else {
				invLineTypeTog.setInvoiceLineType(new InvoiceLineType(invoiceLineTypeID));
			}
			invLineTypeTog.setPercentage(rs.getDouble(index++));
			invLineTypeTog.setSystemUserID(rs.getLong(index++));
			invLineTypeTog.setTimestamp(rs.getTimestamp(index++));
		} finally {
	        DbUtils.close(rs);
		}
	}

	@Override
	public void loadDetails(Transaction trans, CustomerInvLineTypeTogDef po)throws ServerArchipelException{}

	/**
	 * Binding order follows the SQL: insert takes the three key IDs first and then percentage,
	 * user and timestamp, while update takes the three SET values first and the keys last. The
	 * customer, turnover group and invoice line type must be set, or getID is called on null. The
	 * returned id is always 0 because the key is composite.
	 */
	public long createOrStore(Connection conn, PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation)throws Exception {
		long id = 0L;
		int index = 1;
		CustomerInvLineTypeTogDef invLineTypeTog = (CustomerInvLineTypeTogDef) po;
		if (createOperation) {
			stmt.setLong(index++, invLineTypeTog.getCustomer().getID());
			stmt.setLong(index++, invLineTypeTog.getTurnoverGroup().getID());
			stmt.setLong(index++, invLineTypeTog.getInvoiceLineType().getID());
		}
		stmt.setDouble(index++, invLineTypeTog.getPercentage());
		stmt.setLong(index++, sysUserID);
		// The stored timestamp is the server's current time, not the object's timestamp.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		// if the operation is an update the BO's ID should be set in order to update the correct row and check concurrency
		if (!createOperation) {
			stmt.setLong(index++, invLineTypeTog.getCustomer().getID());
			stmt.setLong(index++, invLineTypeTog.getTurnoverGroup().getID());
			stmt.setLong(index++, invLineTypeTog.getInvoiceLineType().getID());
		}
		int rows = stmt.executeUpdate();
		// check that record was updated or not (concurrency)
		if (!createOperation && rows == 0) {
			throw new java.sql.SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, CustomerInvLineTypeTogDef po, long sysUserID)throws Exception{
		return createOrStore(conn, stmt, po, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, CustomerInvLineTypeTogDef po, long sysUserID)throws Exception{
		createOrStore(conn, stmt, po, sysUserID, false);
	}

	/**
	 * A is comma-joined to B, and C is left-outer-joined on B so that turnover groups without a
	 * tax group are kept; the column order must match the reads in getCollection.
	 */
	private String getSQLSelectAll(){
		return
			  "select A.CUSTOMER_ID, A.TURNOVERGROUP_ID, A.INVOICELINETYPE_ID, A.PERCENTAGE, A.SYSTEMUSER_ID, A.TIMESTAMP "
			  	+", B.CODE, "
			  	+ getCFsDescriptionSubSelect("B.TURNOVERGROUP_ID", "TURNOVERGROUP", getSession().getCurrentLanguage().getID() + "") 
			+ ",B.TAXGROUP_ID,C.CODE "
			  + "from CUSTOMERINVLINETYPETOGDEF A, TURNOVERGROUP B "
			  	+ "left outer join TAXGROUP C " 
			  		+ "ON B.TAXGROUP_ID = C.TAXGROUP_ID "
			  + "where A.TURNOVERGROUP_ID = B.TURNOVERGROUP_ID ";
	}
	
	private static String getSQLSelectOneRecord() {
		return "select CUSTOMER_ID, TURNOVERGROUP_ID, INVOICELINETYPE_ID, PERCENTAGE, SYSTEMUSER_ID, TIMESTAMP "
			+ "from CUSTOMERINVLINETYPETOGDEF "
			+ "where CUSTOMER_ID = ?";
	}

	private static String getSQLInsert() {
		return
			  "insert into CUSTOMERINVLINETYPETOGDEF (CUSTOMER_ID, TURNOVERGROUP_ID, INVOICELINETYPE_ID, PERCENTAGE, SYSTEMUSER_ID, TIMESTAMP ) "
				  + "values ( " + getParams(6) + " )";
	}

	private static String getSQLUpdate() {
		return
			  "update CUSTOMERINVLINETYPETOGDEF "
			  	+ "set PERCENTAGE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  "
			  + "where CUSTOMER_ID = ? AND TURNOVERGROUP_ID = ? AND INVOICELINETYPE_ID = ?";
	}

	/**
	 * Placeholders run customer, invoice line type, turnover group, which is the order remove
	 * binds them in, unlike the update's key order.
	 */
	private static String getSQLDelete() {
		return
			  "delete from CUSTOMERINVLINETYPETOGDEF "
			  + "where CUSTOMER_ID = ? "
			  + " AND INVOICELINETYPE_ID = ? AND TURNOVERGROUP_ID = ? ";
	}

	/**
	 * Return the matching DB column by property on CustomerInvLineTypeTogDef class
	 * @param property String containing the property
	 * @return String containing the matching DB column of the property
	 */
	public String getDBColumnByProperty(String property) {
		// Returned columns carry the A alias used by getSQLSelectAll, and only these two
		// properties are accepted.
		if (property.equals("customer")) {
			return "A.CUSTOMER_ID";
		} else if (property.equals("invoiceLineType")) {
			return "A.INVOICELINETYPE_ID";
		} else {
			throw new IllegalArgumentException ("Wrong property : " + property);
		}
	}

	/**
	 * Method to remove the CustomerInvLineTypeTogDef from the table 
	 * @param trans represents the whole transaction to the database
	 * @param customerID used to select the appropriate customerinvlinetypetogdef
	 * @param invoiceLineTypeID used to select the appropriate customerinvlinetypetogdef
	 * @param turnoverGroupID used to select the appropriate customerinvlinetypetogdef
	 * @throws ServerArchipelException
	 */
	@Override
	public void remove(Transaction trans, long customerID, long invoiceLineTypeID, long turnoverGroupID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement(REMOVE);
			stmt.setLong(1, customerID);
			stmt.setLong(2, invoiceLineTypeID);
			stmt.setLong(3, turnoverGroupID);
			int result = stmt.executeUpdate();
			// Deleting no row is reported as NO_DATA_FOUND.
			if(result < 1){
				throw new java.sql.SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
		} catch (java.sql.SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
	        DbUtils.close(stmt);
		}
	}

	/**
	 * Returns amounts keyed "turnoverGroupID||businessUnitID", or null when the customer has no
	 * rows for the line type. Example without activities: amount 200, rows tg 1 at 30 and tg 2 at
	 * 60 give "1||bu"=60 and "2||bu"=120, sum 180, and the last key then gets the remaining 20,
	 * ending at 140.
	 */
	@Override
	public HashMap getCustomerProductTogForInvoiceLine(Transaction trans,
													   long customerID, long invoiceLineTypeID,
													   double amount, int invoiceAmountDecimals,
													   ArrayList invoiceLineActivities) throws ServerArchipelException {
		Connection conn = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		HashMap result = null;

		try {
			// Ordering by turnover group makes the highest turnover group ID the last row, the one
			// that absorbs the remainder.
			stmt = conn.prepareStatement(
					  "select turnovergroup_id, percentage "
					+ "\tfrom customerinvlinetypetogdef "
					+ "\twhere customer_id = ? and invoicelinetype_id = ? "
					+ "\torder by turnovergroup_id");
			stmt.setLong(1, customerID);
			stmt.setLong(2, invoiceLineTypeID);
			rs = stmt.executeQuery();
			long tgID = 0; double amountPerTg = 0; double sumAmount = 0; double percentage = 0;
			InvoiceLineActivity activity = null; Iterator it = null;
			// This session business unit is used only when no activities are passed; otherwise it
			// is overwritten and keeps the last activity's unit across rows.
			long usedBU_ID = getSession().getCurrentBusinessUnit().getID();
			while (rs.next()) {
				if (result == null) {
					result = new HashMap();
				}
				tgID = rs.getLong(1);
				percentage = rs.getDouble(2);
				if (invoiceLineActivities != null) {
					it = invoiceLineActivities.iterator();
					while (it.hasNext()) {
						activity = (InvoiceLineActivity) it.next();
						usedBU_ID = activity.getProcessingBusinessUnit().getID();
						// With activities, each activity's own amount is split, but the final
						// correction still compares their sum with the amount parameter. Example:
						// one row tg 3 at 100, activities 50 on unit 7 and 50 on unit 8, amount
						// 100 gives "3||7"=50, "3||8"=50 and a correction of 0.
						amountPerTg = (activity.getAmount() * percentage) / 100;
						// Keys take the form "turnoverGroupID||businessUnitID". Two activities of
						// the same business unit under one turnover group map to the same key, so
						// their amounts are added together under that key.
						result.put(String.valueOf(tgID + "||" + usedBU_ID), Double.valueOf(storedAmount(result, String.valueOf(tgID + "||" + usedBU_ID)) + amountPerTg));
						sumAmount += amountPerTg;
					}
				} else {
					amountPerTg = (amount * percentage) / 100;
					result.put(String.valueOf(tgID + "||" + usedBU_ID), Double.valueOf(amountPerTg));
					sumAmount += amountPerTg;
				}
			}
			// the last entry absorbs the rounding difference
			if (result != null) {
				// tgID and usedBU_ID still hold the last row's turnover group and the last unit
				// used, so the difference lands on that key.
				result.put(String.valueOf(tgID + "||" + usedBU_ID), Double.valueOf(storedAmount(result, String.valueOf(tgID + "||" + usedBU_ID)) + (amount - sumAmount)));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
			    // Failures while closing also go through the handler.
			    DbUtils.close(rs, stmt);
			} catch (Exception ex1) {
				ExceptionHandlerServer.handle(ex1);
			}
		}
		return result;
	}

	/**
	 * A missing key counts as 0, so the first amount stored for a key starts from zero.
	 */
	private static double storedAmount(HashMap map, String key) {
		Double value = (Double) map.get(key);
		return value == null ? 0 : value.doubleValue();
	}

}
