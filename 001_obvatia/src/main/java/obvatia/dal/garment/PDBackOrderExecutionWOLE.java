/*
 * Persists the BACKORDEREXECUTIONWOLE rows. Each row is a child of one BACKORDERWOLE row, and the
 * generic execution logic is inherited from PDBackOrderExecution. The constructor gives the
 * superclass the insert, update, delete and select texts, the table name and the parent key
 * column. Three small hooks let the superclass read a parent ID, create empty executions and
 * attach parents. The other methods run their own JDBC statements on the connection of the
 * caller's Transaction: quantity sums, sequence numbers, links to purchase requisitions and
 * purchase orders, and bulk updates or deletes by requisition. Each one closes what it opened in
 * finally and passes any exception to ExceptionHandlerServer.
 */
package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.garment.BackOrderExecutionWOLE;
import obvatia.bl.garment.BackOrderWOLE;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.product.AggSupplierProduct;
import obvatia.bl.product.AggSupplierProductSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.SupplierModel;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDLegalEntity;
import obvatia.dal.customer.IPDDeliveryPoint;
import obvatia.dal.product.IPDAggSupplierProduct;
import obvatia.dal.product.IPDAggSupplierProductSize;
import obvatia.dal.product.IPDSupplier;
import obvatia.dto.garment.DTOPurchaseOrderPriorityInfo;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDBackOrderExecutionWOLE extends PDBackOrderExecution<BackOrderExecutionWOLE> implements IPDBackOrderExecutionWOLE {

	// -------------------------------------------------------------------------
	/**
	 * The constructor.
	 */
	public PDBackOrderExecutionWOLE() {
		// The last two arguments name the table and the column that links each execution to its
		// parent back order.
		super(getSQLInsert(), getSQLUpdate(), getSQLDelete(), getSQLSelectAll(), getSQLSelectOneRecord(),
				"BACKORDEREXECUTIONWOLE", "BACKORDERWOLE_ID");
		// Java allows an assignment only after super(...) returns, so the remove-all text is set
		// here rather than passed in.
		REMOVE_ALL=getSQLRemoveAll();
	}

	/**
	 * Throws ClassCastException for any other PersistentObject type. Throws NullPointerException
	 * if the execution has no parent back order set.
	 */
	protected long getParentID(PersistentObject po) {
		BackOrderExecutionWOLE backOrderExecutionWOLE = (BackOrderExecutionWOLE) po;

		return backOrderExecutionWOLE.getBackOrderWOLE().getID();

	}

	/**
	 * Creates an execution that holds only its ID; every other field keeps its default until
	 * something sets it.
	 */
	protected BackOrderExecutionWOLE newExecution(long id) {
		return new BackOrderExecutionWOLE(id);
	}

	/**
	 * Attaches a parent that carries only the ID, not a loaded back order.
	 */
	protected void setParent(BackOrderExecutionWOLE backOrderExecutionWOLE, long parentID) {
		backOrderExecutionWOLE.setBackOrderWOLE(new BackOrderWOLE(parentID));
	}

	/**
	 * This text lacks QUANTITYFILLED, which the single-record select reads. The always-true where
	 * 0=0 lets further conditions that start with and be appended.
	 */
	private static String getSQLSelectAll() {
		return " select BACKORDEREXECUTIONWOLE_ID" + ", BACKORDERWOLE_ID"
				+ ", EXECUTIONTYPE" + ", SUPPLIER_ID" + ", SHIPTO"
				+ ", SHIPTOSTOCKROOM_ID" + ", QUANTITYORDERED"
				+ ", SEQUENCENUMBER" + ", ERRORCODE" + ", SYSTEMUSER_ID"
				+ ", TIMESTAMP"
				+ ", " + " AGGSUPPLIERPRODUCTSIZE_ID"
				+ ", BILLTOCOMPANY"
				+ ", DELIVERYPOINT_ID"
				+ " " + " from BACKORDEREXECUTIONWOLE " + " where 0=0";
	}

	/**
	 * Uses the same columns as the select-all text plus QUANTITYFILLED, and narrows the result to
	 * one execution by its primary key.
	 */
	private static String getSQLSelectOneRecord() {
		return " select BACKORDEREXECUTIONWOLE_ID" + ", BACKORDERWOLE_ID"
				+ ", EXECUTIONTYPE" + ", SUPPLIER_ID" + ", SHIPTO"
				+ ", SHIPTOSTOCKROOM_ID" + ", QUANTITYORDERED"
				+ ", SEQUENCENUMBER" + ", ERRORCODE" + ", SYSTEMUSER_ID"
				+ ", TIMESTAMP"
				+ ", " + " AGGSUPPLIERPRODUCTSIZE_ID"
				+ ", BILLTOCOMPANY"
				+ ", DELIVERYPOINT_ID"
				+ ", QUANTITYFILLED"
				+ " " + " from BACKORDEREXECUTIONWOLE "
				+ " where BACKORDEREXECUTIONWOLE_ID = ? ";
	}

	/**
	 * Lists fifteen columns, and the argument to getParams is that same count, so adding or
	 * removing a column means changing both.
	 */
	private static String getSQLInsert() {
		return " insert into BACKORDEREXECUTIONWOLE "
				+ " (BACKORDEREXECUTIONWOLE_ID" + ", BACKORDERWOLE_ID"
				+ ", EXECUTIONTYPE" + ", SUPPLIER_ID" + ", SHIPTO"
				+ ", SHIPTOSTOCKROOM_ID" + ", QUANTITYORDERED"
				+ ", SEQUENCENUMBER" + ", ERRORCODE" + ", SYSTEMUSER_ID"
				+ ", TIMESTAMP" + ", " + "  AGGSUPPLIERPRODUCTSIZE_ID"
				+ ", BILLTOCOMPANY"
				+ ", DELIVERYPOINT_ID"
				+ ", QUANTITYFILLED"
				+ " ) " + " values ( " + getParams(15) + " )";

	}

	/**
	 * Fourteen set placeholders come first and the row ID is the fifteenth and last, so the ID
	 * must be bound after QUANTITYFILLED.
	 */
	private static String getSQLUpdate() {
		return " update BACKORDEREXECUTIONWOLE " + " set "
				+ " BACKORDERWOLE_ID = ?" + ", EXECUTIONTYPE = ?"
				+ ", SUPPLIER_ID = ?" + ", SHIPTO = ?"
				+ ", SHIPTOSTOCKROOM_ID = ?" + ", QUANTITYORDERED = ?"
				+ ", SEQUENCENUMBER = ?" + ", ERRORCODE = ?"
				+ ", SYSTEMUSER_ID = ?"
				+ ", TIMESTAMP = ?" + ", "

				+ " AGGSUPPLIERPRODUCTSIZE_ID = ?"
				+ ", BILLTOCOMPANY = ?"
				+ ", DELIVERYPOINT_ID = ?"
				+ ", QUANTITYFILLED = ?"
				+ " " + " where BACKORDEREXECUTIONWOLE_ID = ? ";

	}

	/**
	 * Removes a single execution by its primary key.
	 */
	private static String getSQLDelete() {
		return " delete from BACKORDEREXECUTIONWOLE where BACKORDEREXECUTIONWOLE_ID = ? ";
	}
	
	/**
	 * Unlike the delete text, this keys on the parent column, so one call removes all executions
	 * of a back order.
	 */
	private static String getSQLRemoveAll() {
		return " delete from BACKORDEREXECUTIONWOLE where BACKORDERWOLE_ID = ? ";

	}

	/**
	 * Reads the audit user and timestamp of one execution and holds a lock on its row until the
	 * transaction ends. An Oracle server gets for update; any other server gets the SQL Server
	 * hints holdlock and rowlock.
	 */
	private static String getLockAndGetUpdateInfo() {
		if (isOracleServer()) {
			return " select SYSTEMUSER_ID, TIMESTAMP"
					+ " from BACKORDEREXECUTIONWOLE"
					+ " where BACKORDEREXECUTIONWOLE_ID = ? for update ";
		} else {// SQLServer
			return " select SYSTEMUSER_ID, TIMESTAMP"
					+ " from BACKORDEREXECUTIONWOLE with (holdlock,rowlock)"
					+ " where BACKORDEREXECUTIONWOLE_ID = ? ";
		}
	}

	/**
	 * This method returns the name of the column in the DB table
	 * "BACKORDEREXECUTIONWOLE".
	 * 
	 * @param property
	 *            the name of the property
	 * @trhows IllegalArgumentException if the property is not defined.
	 * @return the name of the column in the DB table.
	 */
	public java.lang.String getDBColumnByProperty(String property)
	{
		//property mapping for derived properties
		if (property.equals("executiontype")){

			// Matching is exact and case-sensitive. Only executiontype maps, any other name throws
			// IllegalArgumentException, and a null property throws NullPointerException from
			// equals.
			return "BACKORDEREXECUTIONWOLE.EXECUTIONTYPE";
		}

		else	throw new java.lang.IllegalArgumentException("Wrong property : "+property);			

	}


	/**
	 * Overwrites the error code and stamps the caller's user ID and the current time. An unknown
	 * ID updates no row and raises no error, because the count returned by executeUpdate is not
	 * checked.
	 */
	@Override
	public void updateBOEWOLEErrorCode(Transaction trans, long boeWOLEID,
			int errorCode) throws ServerArchipelException {
		// The connection belongs to the transaction and is left open here; only the statement is
		// closed.
		Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement =
            " update BACKORDEREXECUTIONWOLE BOEWOLE \n" +
            "   set BOEWOLE.ERRORCODE     = ?, \n" +
            "       BOEWOLE.SYSTEMUSER_ID = ?, \n" +
            "       BOEWOLE.TIMESTAMP     = ? \n" +
            " where BOEWOLE.BACKORDEREXECUTIONWOLE_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setInt(1, errorCode);
            stmt.setLong(2, trans.getSysUserID());
            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(4, boeWOLEID);
            stmt.executeUpdate();

        } catch (Exception e) {
        	// If the handler returns instead of throwing, the method ends quietly and the update
        	// does not take effect.
        	ExceptionHandlerServer.handle(e);
            return;

        } finally {
            DbUtils.close(stmt);
        }
		
	}

	/**
	 * Builds the read for executions fulfilled by an external supplier and hands it, with the
	 * caller's criteria, to the inherited getBOExecutionCollectionForExternalSupplier.
	 */
	@Override
	public ArrayList<BackOrderExecutionWOLE> getBOExecutionWOLECollectionForExternalSupplier(
			Transaction trans, SelectionCriteria conditions)
			throws ServerArchipelException {
			// The inner join on SUPPLIER drops executions that have no matching supplier row.
			// Every later join is a left join, so executions not yet tied to a product size or a
			// purchase order still come back, with nulls in those columns. SUPPLIERMODEL matches
			// only when the model belongs to the same supplier. The two placeholders are the
			// execution type and then the parent back order ID.
			String sqlStatement = new StringBuilder()
					.append("select BOE.BACKORDEREXECUTIONWOLE_ID, ")
					.append("       BOE.SYSTEMUSER_ID, ")
					.append("       BOE.TIMESTAMP, ")
					.append("       BOE.SUPPLIER_ID, ")
					.append("       S.SUPPLIERNUMBER, ")
					.append("       S.NAME, ")
					.append("       AGGSPS.AGGSUPPLIERPRODUCTSIZE_ID,")
					.append("       SD.SIZEDEFINITION_ID, ")
					.append("       SD.CODE,")
					.append(getCFsDescriptionSubSelect(
									"SD.SIZEDEFINITION_ID", "SIZEDEFINITION"))
					.append(", ")
					.append("       AGGSP.AGGSUPPLIERPRODUCT_ID,")
					.append("       AGGSP.CODE, ")
					.append("       AGGSP.DESCRIPTION, ")
					.append("       SM.SUPPLIERMODEL_ID,")
					.append("       SM.CODE, ")
					.append("       SM.DESCRIPTION, ")
					.append("       BOE.QUANTITYORDERED, ")
					.append("       BOE.SHIPTO, ")
					.append("       BOE.SHIPTOSTOCKROOM_ID, ")
					.append("       BOE.DELIVERYPOINT_ID,")
					.append("       BOE.BILLTOCOMPANY, ")
					.append("       BOE.SEQUENCENUMBER, ")
					.append("       POH.PURCHASEORDERHEADER_ID, ")
					.append("       POH.PURCHASEORDERNUMBER, ")
					.append(getCFsDescriptionSubSelect("POH.STATUS_ID",
								"STATUS"))
					.append(", ")
					.append("       OP.PRIORITYCODE, ")
					.append("       OP.PURCHASECATEGORY ")
					.append("  from BACKORDEREXECUTIONWOLE BOE ")
					.append(" inner join SUPPLIER S ")
					.append("    on BOE.SUPPLIER_ID = S.SUPPLIER_ID ")
					.append("  left join AGGSUPPLIERPRODUCTSIZE AGGSPS")
					.append("    on BOE.AGGSUPPLIERPRODUCTSIZE_ID = AGGSPS.AGGSUPPLIERPRODUCTSIZE_ID ")
					.append("  left join SIZEDEFINITION SD ")
					.append("    on AGGSPS.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID ")
					.append("  left join AGGSUPPLIERPRODUCT AGGSP ")
					.append("    on AGGSPS.AGGSUPPLIERPRODUCT_ID = AGGSP.AGGSUPPLIERPRODUCT_ID ")
					.append("  left join SUPPLIERMODEL SM ")
					.append("    on (AGGSP.SUPPLIERMODEL_ID = SM.SUPPLIERMODEL_ID ")
					.append(" AND S.SUPPLIER_ID = SM.SUPPLIER_ID)")
					.append("  left join BACKORDERPURCHASEORDERWOLE BOPOE ")
					.append("    on BOE.BACKORDEREXECUTIONWOLE_ID = BOPOE.BACKORDEREXECUTIONWOLE_ID ")
					.append("  left join PURCHASEORDERLINEDETAIL POLD ")
					.append("    on BOPOE.PURCHASEORDERLINEDETAIL_ID = POLD.PURCHASEORDERLINEDETAIL_ID ")
					.append("  left join PURCHASEORDERLINE POL ")
					.append("    on POLD.PURCHASEORDERLINE_ID = POL.PURCHASEORDERLINE_ID ")
					.append("  left join PURCHASEORDERHEADER POH ")
					.append("    on POL.PURCHASEORDERHEADER_ID = POH.PURCHASEORDERHEADER_ID ")
					.append("  left join ORDERPRIORITY OP ")
					.append("    on POH.ORDERPRIORITY_ID = OP.ORDERPRIORITY_ID ")
					.append(" where BOE.EXECUTIONTYPE = ? ")
					.append("   and BOE.BACKORDERWOLE_ID = ? ").toString();
		return getBOExecutionCollectionForExternalSupplier(trans, conditions, sqlStatement);
	}

	/**
	 * Builds the read for executions filled from the supplier's own stockroom and hands it, with
	 * the caller's criteria, to the inherited getBOExecutionCollectionForInternalSupplier.
	 */
	@Override
	public ArrayList<BackOrderExecutionWOLE> getBOExecutionWOLECollectionForInternalSupplier(
			Transaction trans, SelectionCriteria conditions)
			throws ServerArchipelException {
			// STOCKROOM and SUPPLIER are joined with commas in the where clause, so an execution
			// whose supplier has no SUPPLYINGSTOCKROOM_ID matching a stockroom is dropped. The
			// purchase order joins stay left joins. Here S is the stockroom and SUPP the supplier,
			// the reverse of the external query. The placeholders are the execution type and then
			// the parent back order ID.
			String sqlStatement = new StringBuilder()
					.append("select BOE.BACKORDEREXECUTIONWOLE_ID, ")
					.append("       BOE.SYSTEMUSER_ID, ")
					.append("       BOE.TIMESTAMP, ")
					.append("       BOE.SUPPLIER_ID, ")
					.append("       SUPP.SUPPLIERNUMBER, ")
					.append("       SUPP.NAME, ")
					.append("       S.STOCKROOM_ID, ")
					.append("       S.CODE, ")
					.append("       S.NAME, ")
					.append("       BOE.QUANTITYORDERED, ")
					.append("       BOE.ERRORCODE, ")
					.append("       BOE.SHIPTO, ")
					.append("       BOE.SHIPTOSTOCKROOM_ID, ")
					.append("       BOE.DELIVERYPOINT_ID, ")
					.append("       BOE.BILLTOCOMPANY, ")
					.append("\t\t\t\tBOE.SEQUENCENUMBER, ")
					.append("       POH.PURCHASEORDERHEADER_ID, ")
					.append("       POH.PURCHASEORDERNUMBER, ")
					.append(getCFsDescriptionSubSelect("POH.STATUS_ID",
									"STATUS"))
					.append(", ")
					.append("       OP.PRIORITYCODE, ")
					.append("       OP.PURCHASECATEGORY ")
					.append("  from BACKORDEREXECUTIONWOLE BOE ")
					.append("  left join BACKORDERPURCHASEORDERWOLE BOPOE ")
					.append("    on BOE.BACKORDEREXECUTIONWOLE_ID = BOPOE.BACKORDEREXECUTIONWOLE_ID ")
					.append("  left join PURCHASEORDERLINEDETAIL POLD ")
					.append("    on BOPOE.PURCHASEORDERLINEDETAIL_ID = POLD.PURCHASEORDERLINEDETAIL_ID ")
					.append("  left join PURCHASEORDERLINE POL ")
					.append("    on POLD.PURCHASEORDERLINE_ID = POL.PURCHASEORDERLINE_ID ")
					.append("  left join PURCHASEORDERHEADER POH ")
					.append("    on POL.PURCHASEORDERHEADER_ID = POH.PURCHASEORDERHEADER_ID ")
					.append("  left join ORDERPRIORITY OP ")
					.append("    on POH.ORDERPRIORITY_ID = OP.ORDERPRIORITY_ID, ")
					.append("       STOCKROOM S, SUPPLIER SUPP ")
					.append(" where BOE.SUPPLIER_ID = SUPP.SUPPLIER_ID ")
					.append("   and SUPP.SUPPLYINGSTOCKROOM_ID = S.STOCKROOM_ID ")
					.append("   and BOE.EXECUTIONTYPE = ? ")
					.append("   and BOE.BACKORDERWOLE_ID = ? ").toString();
		return getBOExecutionCollectionForInternalSupplier(trans, conditions, sqlStatement);
	}
	
	
	/**
	 * Sums QUANTITYORDERED over the executions of one back order that have the given execution
	 * type. For example, rows of 4 and 6 give 10.
	 */
	@Override
	public long getQtyForBackOrder(Transaction trans, long backOrderWOLEID, int type)
	throws ServerArchipelException {

		// index walks the placeholder positions: 1 for the back order ID and 2 for the type.
		int index = 1;
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long qty = 0;
		try {

			String sqlStatement = "select sum(BOEWOLE.QUANTITYORDERED) \n"+
			"  from BACKORDEREXECUTIONWOLE BOEWOLE \n"+
			" where BOEWOLE.BACKORDERWOLE_ID = ? \n"+
			"   and BOEWOLE.EXECUTIONTYPE = ? "
			;

			stmt = con.prepareStatement(sqlStatement);


			stmt.setLong(index++, backOrderWOLEID);
			stmt.setInt(index++, type);

			rs = stmt.executeQuery();

			// A sum over no rows is SQL NULL, which getInt reads as 0, so a back order with no
			// such executions returns 0.
			if (rs.next()) {
				qty = rs.getInt(1);

			}// end if
		} catch (Exception e) {
			// If the handler returns instead of throwing, the caller gets 0 just as for an empty
			// result, so a failure cannot be told apart from no rows.
			ExceptionHandlerServer.handle(e);
			return qty;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return qty;
	}
	
	/**
	 * Returns the ID of an execution of the back order for that supplier, or -1 when none exists.
	 * With several matches the first row wins, and the query sets no order.
	 */
	@Override
	public long getBOExecutionForWOLEAndSupplier(
			Transaction trans,
			long backOrderWOLEID,
			long supplierID) throws ServerArchipelException {
		
		int index = 1;
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// -1 is the not-found marker, and it is also what comes back if the handler returns after
		// a failure.
		long boExecutionID = -1;
		
		try {
			
			String sqlStatement = "select BOE.BACKORDEREXECUTIONWOLE_ID \n"+
			"  from BACKORDEREXECUTIONWOLE BOE \n"+
			" where BOE.BACKORDERWOLE_ID = ? \n"+
			"   and BOE.SUPPLIER_ID = ? "
			;
			
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(index++, backOrderWOLEID);
			stmt.setLong(index, supplierID);
			
			
			rs = stmt.executeQuery();
			
			if (rs.next()) {
				boExecutionID = rs.getLong(1);
			}// end if
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return boExecutionID;
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return boExecutionID;
	}
	
	/**
	 * Gives the next sequence number for a new execution under one back order. It reads the
	 * current highest number and adds one.
	 */
	@Override
	public int getNextBOExecutionSequence(Transaction trans, long backOrderWOLEID) throws ServerArchipelException {

		int index = 1;
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Starts at 1 as the fallback when no result row is read.
		int sequencenumber = 1;
		try {

			String sqlStatement = " select max(BOE.SEQUENCENUMBER) \n"+
			"   from BACKORDEREXECUTIONWOLE BOE \n"+
			"  where BOE.BACKORDERWOLE_ID = ? " 
			;

			stmt = con.prepareStatement(sqlStatement);


			stmt.setLong(index++, backOrderWOLEID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				// max over no rows is NULL, which getInt reads as 0, so the first execution of a
				// back order gets 1. With existing numbers 1, 2 and 3 the result is 4.
				sequencenumber = rs.getInt(1)+1;

			}// find next sequence number
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return sequencenumber;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return sequencenumber;
	}
	
	/**
	 * Adds quantity to the stored QUANTITYORDERED rather than replacing it: a stored 10 with
	 * quantity -3 becomes 7. Also stamps the caller's user ID and the current time.
	 */
	@Override
	public void updateBOEWOLEQuantity(Transaction trans, long boeWOLEID, int quantity) throws ServerArchipelException {
		Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement =
            "update BACKORDEREXECUTIONWOLE BOEWOLE \n" +
            "   set BOEWOLE.QUANTITYORDERED = BOEWOLE.QUANTITYORDERED + ?, \n" +
            "       BOEWOLE.SYSTEMUSER_ID   = ?, \n" +
            "       BOEWOLE.TIMESTAMP       = ? \n" +
            " where BOEWOLE.BACKORDEREXECUTIONWOLE_ID = ? " 
            ;

            stmt = con.prepareStatement(sqlStatement);
            stmt.setInt(1, quantity);
            stmt.setLong(2, trans.getSysUserID());
            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(4, boeWOLEID);

            stmt.executeUpdate();

        } catch (Exception e) {
        	ExceptionHandlerServer.handle(e);
            return;

        } finally {
            DbUtils.close(stmt);
        }
		
	}
	
	/**
	 * Tells whether any BACKORDERREQUISITIONWOLE row points at the execution.
	 */
	@Override
	public boolean isBOEWOLELinkedToPurchaseRequisition(
			Transaction trans,
			long backOrderExecutionWOLEID) throws ServerArchipelException {
		
		int index = 1;
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try {
			
			String sqlStatement = " select count(1) \n"+
			"  from BACKORDEREXECUTIONWOLE BOE, BACKORDERREQUISITIONWOLE BOR \n"+
			" where BOE.BACKORDEREXECUTIONWOLE_ID = BOR.BACKORDEREXECUTIONWOLE_ID \n"+
			"   and BOE.BACKORDEREXECUTIONWOLE_ID = ? " 
			;
			
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(index++, backOrderExecutionWOLEID);
			
			rs = stmt.executeQuery();
			
			// count(1) without group by always yields exactly one row, so next() is called without
			// checking its result. Any link row makes the method return true.
			rs.next();
			result = rs.getInt(1) > 0;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return result;
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return result;
	}

	/**
	 * Tells whether any BACKORDERPURCHASEORDERWOLE row points at the execution, using the same
	 * single-row count pattern as the requisition check.
	 */
	@Override
	public boolean isBOEWOLELinkedToPurchaseOrder(
			Transaction trans,
			long backOrderExecutionWOLEID) throws ServerArchipelException {
		
		int index = 1;
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try {
			
			String sqlStatement = " select COUNT(1) \n"+
			"  from BACKORDEREXECUTIONWOLE BOE, BACKORDERPURCHASEORDERWOLE BPO \n"+
			" where BOE.BACKORDEREXECUTIONWOLE_ID = BPO.BACKORDEREXECUTIONWOLE_ID \n"+
			"   and BOE.BACKORDEREXECUTIONWOLE_ID = ? " 
			;
			
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(index++, backOrderExecutionWOLEID);
			
			rs = stmt.executeQuery();
			
			rs.next();
			result = rs.getInt(1) > 0;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return result;
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return result;
	}
	
	
	
	/**
	 * Walks from a work order through its lines, line emblems, back orders and executions to
	 * requisition link rows. It answers whether at least one such chain exists.
	 */
	@Override
	public boolean existsBackOrderExecutionWOLEOnPurchaseRequisitionForWO(
			Transaction trans, long woID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try {
			String sqlStatement = 
			"select 1"   	                               + "\n" +
			"  from WORKORDERLINE            WOL, "        + "\n" +
			"       WORKORDERLINEEMBLEM      WOLE, "       + "\n" +
			"       BACKORDERWOLE            BOWOLE, "     + "\n" +
			"       BACKORDEREXECUTIONWOLE   BOEE, "       + "\n" +
			"       BACKORDERREQUISITIONWOLE BORWOLE "     + "\n" +
			" where WOL.WORKORDERLINE_ID = WOLE.WORKORDERLINE_ID "                     + "\n" +
			"   and WOLE.WORKORDERLINEEMBLEM_ID = BOWOLE.WORKORDERLINEEMBLEM_ID "      + "\n" +
			"   and BOWOLE.BACKORDERWOLE_ID = BOEE.BACKORDERWOLE_ID "                  + "\n" +
			"   and BOEE.BACKORDEREXECUTIONWOLE_ID = BORWOLE.BACKORDEREXECUTIONWOLE_ID " + "\n" +
			"   and WOL.WORKORDER_ID = ? "  
			;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, woID);
			rs = stmt.executeQuery();
			// rs.next() is true when at least one chain is found; the selected constant itself is
			// never read.
			result = rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return result;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	
	/**
	 * Returns the ordered quantity of one execution. An unknown ID gives 0, and a NULL column also
	 * reads as 0.
	 */
	@Override
	public int getQtyOnBackOrderExecutionWOLE(
			Transaction trans,
			long backOrderExecutionID) throws ServerArchipelException {
		int index = 1;
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int qty = 0;
		try {
			String sqlStatement =
			"select BOE.QUANTITYORDERED "                   +"\n"+
			"  from BACKORDEREXECUTIONWOLE BOE "            +"\n"+
			" where BOE.BACKORDEREXECUTIONWOLE_ID = ? "     +"\n";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(index++, backOrderExecutionID);
			
			rs = stmt.executeQuery();
			if (rs.next()) {
				qty = rs.getInt(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return qty;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return qty;
	}
	
	/**
	 * Returns an execution for each requisition link row of the requisition, ordered by parent
	 * back order ID. Each holds only the IDs of its parent, supplier and product size, plus the
	 * ordered and filled quantities.
	 */
	@Override
	public List<BackOrderExecutionWOLE> getBOExecutionForPurchaseRequisition(
			Transaction trans, 
			long purchaseRequisitionID) throws ServerArchipelException {
		
			int index = 1;
			Connection con = trans.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			List<BackOrderExecutionWOLE> boeList = new ArrayList<BackOrderExecutionWOLE>();
			try {
				String sqlStatement = 
				"select BOE.BACKORDEREXECUTIONWOLE_ID, "	+"\n"+
                "       BOE.BACKORDERWOLE_ID, "				+"\n"+
                "        BOE.SUPPLIER_ID, "                 +"\n"+
				"       BOE.AGGSUPPLIERPRODUCTSIZE_ID, "	+"\n"+	
				"       BOE.QUANTITYORDERED, "				+"\n"+
                "       BOE.QUANTITYFILLED "				+"\n"+
				"  from BACKORDEREXECUTIONWOLE BOE, BACKORDERREQUISITIONWOLE BOR " +"\n"+
				" where BOE.BACKORDEREXECUTIONWOLE_ID = BOR.BACKORDEREXECUTIONWOLE_ID "+"\n"+
				"   and BOR.PURCHASEREQUISITION_ID = ? "+"\n"+
				" order by BOE.BACKORDERWOLE_ID "
				;
				
				stmt = con.prepareStatement(sqlStatement);
				
				stmt.setLong(index++, purchaseRequisitionID);
				
				rs = stmt.executeQuery();
				
				while (rs.next()) {
					// index was already used for the bind, so it is reset for each row. The reads
					// must follow the select's column order: execution, parent, supplier, size,
					// ordered, filled.
					index = 1;
					BackOrderExecutionWOLE boe = new BackOrderExecutionWOLE(rs.getLong(index++));
					
					boe.setBackOrderWOLE(new BackOrderWOLE(rs.getLong(index++)));
                    boe.setSupplier(new Supplier(rs.getLong(index++)));
					boe.setAggSupplierProductSize(new AggSupplierProductSize(rs.getLong(index++)));
					boe.setQuantityOrdered(rs.getInt(index++));
					boe.setQuantityFilled(rs.getInt(index++));
					
					boeList.add(boe);
				}
			} catch (Exception e) {
				// If the handler returns instead of throwing, the rows read before the failure are
				// returned as the result.
				ExceptionHandlerServer.handle(e);
				return boeList;
			} finally {
				DbUtils.close(rs, stmt);
			}
			return boeList;
	}
	
	/**
	 * Deletes every execution referenced by a link row of that requisition. The link rows in
	 * BACKORDERREQUISITIONWOLE are not deleted by this statement.
	 */
	@Override
	public void deleteBackOrderExecutionsLinkedToPREQ(Transaction trans, long purchaseRequisitionID) throws ServerArchipelException {
		Connection con = trans.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement = 
            " delete from BACKORDEREXECUTIONWOLE BOE "                                +"\n"+  
            " where BOE.BACKORDEREXECUTIONWOLE_ID in "                               +"\n"+  
            "       (select BOR.BACKORDEREXECUTIONWOLE_ID "                           +"\n"+  
            "          from BACKORDERREQUISITIONWOLE BOR "                            +"\n"+  
            "         where BOR.PURCHASEREQUISITION_ID = ?) "                         
            ;

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, purchaseRequisitionID);

            stmt.executeUpdate();

        } catch (Exception e) {
        	ExceptionHandlerServer.handle(e);
            return;

        } finally {
            DbUtils.close(stmt);
        }
		
	}
	
	@Override
	public List<BackOrderExecutionWOLE> getBOExecutionsForPOLD(Transaction trans, long purchaseOrderLineDetailID) throws ServerArchipelException {
			// The placeholders, in order, are the purchase order line detail ID, one work order
			// origin to exclude, and three work order status IDs. Only executions with an open
			// balance are kept: ordered 5 and filled 3 passes, ordered 5 and filled 5 does not.
			// Rows come with the latest needed date first, then by descending work order number.
			String sqlStatement = 
			"select BOE.BACKORDEREXECUTIONWOLE_ID, "   +"\n"+
			"       BOE.BACKORDERWOLE_ID, "             +"\n"+
			"       BOE.EXECUTIONTYPE, "                +"\n"+
			"       BOE.SUPPLIER_ID, "                  +"\n"+
			"       BOE.SHIPTO, "                       +"\n"+
			"       BOE.SHIPTOSTOCKROOM_ID, "           +"\n"+
			"       BOE.DELIVERYPOINT_ID, "             +"\n"+
			"       BOE.QUANTITYORDERED, "              +"\n"+
			"       BOE.AGGSUPPLIERPRODUCTSIZE_ID, "    +"\n"+
			"       BOE.BILLTOCOMPANY, "                +"\n"+	
			"       BOE.QUANTITYFILLED "                +"\n"+
			"  from WORKORDER                  WO, "     +"\n"+
			"       WORKORDERLINE              WOL, "    +"\n"+
			"       WORKORDERLINEEMBLEM        WOLE, "   +"\n"+
			"       BACKORDERWOLE              BO, "     +"\n"+
			"       BACKORDEREXECUTIONWOLE     BOE, "    +"\n"+
			"       BACKORDERPURCHASEORDERWOLE BOPO "    +"\n"+
			" where WO.WORKORDER_ID = WOL.WORKORDER_ID "         +"\n"+
			"   and WOL.WORKORDERLINE_ID = WOLE.WORKORDERLINE_ID " +"\n"+
			"   and WOLE.WORKORDERLINEEMBLEM_ID = BO.WORKORDERLINEEMBLEM_ID " +"\n"+
			"   and BO.BACKORDERWOLE_ID = BOE.BACKORDERWOLE_ID "      +"\n"+
			"   and BOE.BACKORDEREXECUTIONWOLE_ID = BOPO.BACKORDEREXECUTIONWOLE_ID " +"\n"+
			"   and BOPO.PURCHASEORDERLINEDETAIL_ID = ? "   +"\n"+
			"   and BOE.QUANTITYORDERED - BOE.QUANTITYFILLED > 0 " +"\n"+
			"   and WO.ORIGIN <> ? " +"\n"+
			"   and WO.STATUS_ID in (?, ?, ?) " +"\n"+ 
			" order by WO.NEEDEDDATE desc, WO.WORKORDERNUMBER desc "
			;
		// Passes the text to the inherited overload that takes the SQL statement, which runs it
		// and builds the result.
		return getBOExecutionsForPOLD(trans, purchaseOrderLineDetailID, sqlStatement);
	}
	
	/**
	 * Runs the same additive update as updateBOEWOLEQuantity: a stored 8 with quantity 2 becomes
	 * 10, with the user and time stamped.
	 */
	@Override
	public void updateBOEWOLQuantity(Transaction trans, long boeWOLID, int quantity) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement =
			" update BACKORDEREXECUTIONWOLE BOEWOLE \n" +
			"   set BOEWOLE.QUANTITYORDERED = BOEWOLE.QUANTITYORDERED + ?, \n" +
			"       BOEWOLE.SYSTEMUSER_ID   = ?, \n" +
			"       BOEWOLE.TIMESTAMP       = ? \n" +
			" where BOEWOLE.BACKORDEREXECUTIONWOLE_ID = ? " 
			;
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(1, quantity);
			stmt.setLong(2, trans.getSysUserID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, boeWOLID);
			
			stmt.executeUpdate();
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return;
			
		} finally {
			DbUtils.close(stmt);
		}
		
	}

	/**
	 * Points every execution linked to the requisition at one supplier product size and stamps the
	 * user and time.
	 */
	@Override
	public void updateBOEWOLESupplierProductSize(Transaction trans, long purchaseRequisitionID,
			long aggSupplierProductSizeID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement =
			"update BACKORDEREXECUTIONWOLE BOEWOLE " +"\n"+
			"   set BOEWOLE.AGGSUPPLIERPRODUCTSIZE_ID = ?, " +"\n"+
			"       BOEWOLE.SYSTEMUSER_ID             = ?, " +"\n"+
			"       BOEWOLE.TIMESTAMP                 = ? " +"\n"+
			" where BOEWOLE.BACKORDEREXECUTIONWOLE_ID in " +"\n"+
			"       (select BOE.BACKORDEREXECUTIONWOLE_ID " +"\n"+
			"          from BACKORDEREXECUTIONWOLE BOE, BACKORDERREQUISITIONWOLE BORE " +"\n"+
			"         where BOE.BACKORDEREXECUTIONWOLE_ID = BORE.BACKORDEREXECUTIONWOLE_ID " +"\n"+
			"           and BORE.PURCHASEREQUISITION_ID = ? ) " 
			;
			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// The bind order is size, user, time, then requisition ID, which differs from the
			// order of the method's parameters.
			stmt.setLong(index++, aggSupplierProductSizeID);
			stmt.setLong(index++, trans.getSysUserID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, purchaseRequisitionID);
			
			stmt.executeUpdate();
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return;
			
		} finally {
			DbUtils.close(stmt);
		}
		
	}

}
