/*
 * Reads and writes rows of BACKORDEREXECUTIONWOL. Each row records part of a work-order-line back
 * order being carried out through a supplier, with its ordered and filled quantities, ship-to
 * target, supplier product size and sequence number. The constructor hands the generic insert,
 * update, delete and select statements to PDBackOrderExecution, and supplies getParentID,
 * newExecution and setParent for tying an execution to its BackOrderWOL. The other methods run
 * their own prepared statements on the connection of the caller's Transaction, stamping
 * SYSTEMUSER_ID and TIMESTAMP on every update. They follow BACKORDERPURCHASEORDERWOL and
 * BACKORDERREQUISITIONWOL links to purchase orders and requisitions. Every method passes failures
 * to ExceptionHandlerServer.handle, then returns its default value, closing only its own statement
 * and result set.
 */
package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.garment.BackOrderExecutionWOL;
import obvatia.bl.garment.BackOrderWOL;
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
import obvatia.dto.garment.DTOReplenishmentPurchaseOrderLineDetail;
import obvatia.bl.garment.PurchaseRequisition;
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

/**
 * Registered as a Spring repository bean; the generic argument makes the inherited execution
 * handling work on BackOrderExecutionWOL.
 */
@Repository
public class PDBackOrderExecutionWOL extends PDBackOrderExecution<BackOrderExecutionWOL> implements IPDBackOrderExecutionWOL {

	// -------------------------------------------------------------------------
	/**
	 * The constructor.
	 */
	public PDBackOrderExecutionWOL() {
		// The statement texts are built once, here. BACKORDEREXECUTIONWOL is the table, and
		// BACKORDERWOL_ID is the column linking an execution to its back order.
		super(getSQLInsert(), getSQLUpdate(), getSQLDelete(), getSQLSelectAll(), getSQLSelectOneRecord(),
				"BACKORDEREXECUTIONWOL", "BACKORDERWOL_ID");
		// REMOVE_ALL is an inherited field, assigned after super returns because it is not among
		// the constructor arguments. Its statement deletes every execution of one back order by
		// the parent key.
		REMOVE_ALL=getSQLRemoveAll();
	}

	protected long getParentID(PersistentObject po) {
		// Only a BackOrderExecutionWOL may be passed. Any other PersistentObject fails the cast
		// with ClassCastException, and an execution with no back order set fails with
		// NullPointerException on the next line.
		BackOrderExecutionWOL backOrderExecutionWOL = (BackOrderExecutionWOL) po;

		return backOrderExecutionWOL.getBackOrderWOL().getID();

	}

	protected BackOrderExecutionWOL newExecution(long id) {
		// The new execution carries only its id; every other field is left for the caller to fill.
		return new BackOrderExecutionWOL(id);
	}

	protected void setParent(BackOrderExecutionWOL backOrderExecutionWOL, long parentID) {
		// The parent set here is a BackOrderWOL holding only the id, not a loaded back order.
		backOrderExecutionWOL.setBackOrderWOL(new BackOrderWOL(parentID));
	}

	/**
	 * The open executions for a purchase order line detail whose work order origin compares to the
	 * replenishment origin by the operator ("=" or "<>").
	 */
	private static String getSQLBOExecutionsForPOLD(String originOperator) {
		// The statement has five placeholders, in order: purchase order line detail id, work order
		// origin, then three status ids. Only executions with an open quantity pass; for example
		// ordered 10 and filled 4 leaves 6, which is above 0. Rows come newest needed date first.
		// The operator is pasted into the text, so only the fixed literals passed by the two
		// public callers below may reach it.
		return
			"select BOE.BACKORDEREXECUTIONWOL_ID, "   +"\n"+
			"       BOE.BACKORDERWOL_ID, "             +"\n"+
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
			"       BACKORDERWOL              BO, "     +"\n"+
			"       BACKORDEREXECUTIONWOL     BOE, "    +"\n"+
			"       BACKORDERPURCHASEORDERWOL BOPO "    +"\n"+
			" where WO.WORKORDER_ID = WOL.WORKORDER_ID "         +"\n"+
			"   and WOL.WORKORDERLINE_ID = BO.WORKORDERLINE_ID " +"\n"+
			"   and BO.BACKORDERWOL_ID = BOE.BACKORDERWOL_ID "      +"\n"+
			"   and BOE.BACKORDEREXECUTIONWOL_ID = BOPO.BACKORDEREXECUTIONWOL_ID " +"\n"+
			"   and BOPO.PURCHASEORDERLINEDETAIL_ID = ? "   +"\n"+
			"   and BOE.QUANTITYORDERED - BOE.QUANTITYFILLED > 0 " +"\n"+
			"   and WO.ORIGIN " + originOperator + " ? " +"\n"+
			"   and WO.STATUS_ID in (?, ?, ?) " +"\n"+ 
			" order by WO.NEEDEDDATE desc, WO.WORKORDERNUMBER desc "
			;
	}

	private static String getSQLSelectAll() {
		// The where 0=0 is always true, so further conditions can be appended as and clauses
		// without checking whether a where already exists.
		return " select BACKORDEREXECUTIONWOL_ID" + ", BACKORDERWOL_ID"
				+ ", EXECUTIONTYPE" + ", SUPPLIER_ID" + ", SHIPTO"
				+ ", SHIPTOSTOCKROOM_ID" + ", QUANTITYORDERED"
				+ ", SEQUENCENUMBER" + ", ERRORCODE" + ", SYSTEMUSER_ID"
				+ ", TIMESTAMP"
				+ ", " + " AGGSUPPLIERPRODUCTSIZE_ID"
				+ ", BILLTOCOMPANY"
				+ ", DELIVERYPOINT_ID"
				+ " " + " from BACKORDEREXECUTIONWOL " + " where 0=0";
	}

	private static String getSQLSelectOneRecord() {
		// One placeholder, the execution id. Because it is the primary key, the result has at most
		// one row.
		return " select BACKORDEREXECUTIONWOL_ID" + ", BACKORDERWOL_ID"
				+ ", EXECUTIONTYPE" + ", SUPPLIER_ID" + ", SHIPTO"
				+ ", SHIPTOSTOCKROOM_ID" + ", QUANTITYORDERED"
				+ ", SEQUENCENUMBER" + ", ERRORCODE" + ", SYSTEMUSER_ID"
				+ ", TIMESTAMP"
				+ ", " + " AGGSUPPLIERPRODUCTSIZE_ID"
				+ ", BILLTOCOMPANY"
				+ ", DELIVERYPOINT_ID"
				+ ", QUANTITYFILLED"
				+ " " + " from BACKORDEREXECUTIONWOL "
				+ " where BACKORDEREXECUTIONWOL_ID = ? ";
	}

	private static String getSQLInsert() {
		// Fifteen columns are listed, and getParams is given 15. Adding a column means raising
		// that count and keeping the bind order in the same column order.
		return " insert into BACKORDEREXECUTIONWOL "
				+ " (BACKORDEREXECUTIONWOL_ID" + ", BACKORDERWOL_ID"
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
	 * Values bind in the order of the set list, fourteen columns, followed by the key. Any column
	 * added to the list shifts the key's position.
	 */
	private static String getSQLUpdate() {
		// The key comes last here, as placeholder 15.
		return " update BACKORDEREXECUTIONWOL " + " set "
				+ " BACKORDERWOL_ID = ?" + ", EXECUTIONTYPE = ?"
				+ ", SUPPLIER_ID = ?" + ", SHIPTO = ?"
				+ ", SHIPTOSTOCKROOM_ID = ?" + ", QUANTITYORDERED = ?"
				+ ", SEQUENCENUMBER = ?" + ", ERRORCODE = ?"
				+ ", SYSTEMUSER_ID = ?"
				+ ", TIMESTAMP = ?" + ", "

				+ " AGGSUPPLIERPRODUCTSIZE_ID = ?"
				+ ", BILLTOCOMPANY = ?"
				+ ", DELIVERYPOINT_ID = ?"
				+ ", QUANTITYFILLED = ?"
				+ " " + " where BACKORDEREXECUTIONWOL_ID = ? ";

	}

	private static String getSQLDelete() {
		// This removes one execution by its own key, while getSQLRemoveAll removes all executions
		// of a back order by the parent key.
		return " delete from BACKORDEREXECUTIONWOL where BACKORDEREXECUTIONWOL_ID = ? ";
	}
	
	private static String getSQLRemoveAll() {
		return " delete from BACKORDEREXECUTIONWOL where BACKORDERWOL_ID = ? ";

	}

	/**
	 * The Oracle form locks the row with FOR UPDATE; the other branch uses SQL Server's holdlock
	 * and rowlock hints for the same effect.
	 */
	private static String getLockAndGetUpdateInfo() {
		// The dialect is chosen from isOracleServer each time the text is built.
		if (isOracleServer()) {
			return " select SYSTEMUSER_ID, TIMESTAMP"
					+ " from BACKORDEREXECUTIONWOL"
					+ " where BACKORDEREXECUTIONWOL_ID = ? for update ";
		} else {// SQLServer
			return " select SYSTEMUSER_ID, TIMESTAMP"
					+ " from BACKORDEREXECUTIONWOL with (holdlock,rowlock)"
					+ " where BACKORDEREXECUTIONWOL_ID = ? ";
		}
	}

	/**
	 * This method returns the name of the column in the DB table
	 * "BACKORDEREXECUTIONWOL".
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

			// The match is exact and case-sensitive. "executionType" or any other property throws
			// IllegalArgumentException, and a null property throws NullPointerException from
			// equals.
			return "BACKORDEREXECUTIONWOL.EXECUTIONTYPE";
		}

		else	throw new java.lang.IllegalArgumentException("Wrong property : "+property);			

	}


	@Override
	public void updateBOEWOLErrorCode(Transaction trans, long boeWOLID,
			int errorCode) throws ServerArchipelException {
		// The connection belongs to the transaction: it is neither committed nor closed here, and
		// only the statement is closed in finally.
		Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement =
            " update BACKORDEREXECUTIONWOL BOEWOL \n" +
            "   set BOEWOL.ERRORCODE     = ?, \n" +
            "       BOEWOL.SYSTEMUSER_ID = ?, \n" +
            "       BOEWOL.TIMESTAMP     = ? \n" +
            " where BOEWOL.BACKORDEREXECUTIONWOL_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setInt(1, errorCode);
            stmt.setLong(2, trans.getSysUserID());
            // The audit columns take the transaction's user id and the current time of the
            // application server on every change.
            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(4, boeWOLID);
            // An unknown execution id updates no rows, and the row count is not checked.
            stmt.executeUpdate();

        } catch (Exception e) {
        	// Failures go to ExceptionHandlerServer.handle. When that call returns, this method
        	// returns too, with no value to report the failure.
        	ExceptionHandlerServer.handle(e);
            return;

        } finally {
            DbUtils.close(stmt);
        }
		
	}

	@Override
	public ArrayList<BackOrderExecutionWOL> getBOExecutionWOLCollectionForExternalSupplier(
			Transaction trans, SelectionCriteria conditions)
			throws ServerArchipelException {
			// SUPPLIER is an inner join, so only executions with a matching supplier row appear.
			// Every other table is a left join, so executions without a size, product, model or
			// purchase order still appear, with nulls in those columns. A supplier model is
			// matched only when it belongs to the execution's own supplier.
			String sqlStatement = new StringBuilder()
					.append("select BOE.BACKORDEREXECUTIONWOL_ID, ")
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
					.append("  from BACKORDEREXECUTIONWOL BOE ")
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
					.append("  left join BACKORDERPURCHASEORDERWOL BOPOE ")
					.append("    on BOE.BACKORDEREXECUTIONWOL_ID = BOPOE.BACKORDEREXECUTIONWOL_ID ")
					.append("  left join PURCHASEORDERLINEDETAIL POLD ")
					.append("    on BOPOE.PURCHASEORDERLINEDETAIL_ID = POLD.PURCHASEORDERLINEDETAIL_ID ")
					.append("  left join PURCHASEORDERLINE POL ")
					.append("    on POLD.PURCHASEORDERLINE_ID = POL.PURCHASEORDERLINE_ID ")
					.append("  left join PURCHASEORDERHEADER POH ")
					.append("    on POL.PURCHASEORDERHEADER_ID = POH.PURCHASEORDERHEADER_ID ")
					.append("  left join ORDERPRIORITY OP ")
					.append("    on POH.ORDERPRIORITY_ID = OP.ORDERPRIORITY_ID ")
					.append(" where BOE.EXECUTIONTYPE = ? ")
					.append("   and BOE.BACKORDERWOL_ID = ? ").toString();
		// The text ends with the execution type and back order id placeholders. The statement and
		// conditions go to getBOExecutionCollectionForExternalSupplier, so the select list order
		// here must stay in step with the column reads in that method.
		return getBOExecutionCollectionForExternalSupplier(trans, conditions, sqlStatement);
	}

	@Override
	public ArrayList<BackOrderExecutionWOL> getBOExecutionWOLCollectionForInternalSupplier(
			Transaction trans, SelectionCriteria conditions)
			throws ServerArchipelException {
			// The stockroom and supplier tables are joined with inner-join conditions in the WHERE
			// clause, so an execution whose supplier has no supplying stockroom is left out.
			String sqlStatement = new StringBuilder()
					.append("select BOE.BACKORDEREXECUTIONWOL_ID, ")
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
					.append("  from BACKORDEREXECUTIONWOL BOE ")
					.append("  left join BACKORDERPURCHASEORDERWOL BOPOE ")
					.append("    on BOE.BACKORDEREXECUTIONWOL_ID = BOPOE.BACKORDEREXECUTIONWOL_ID ")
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
					.append("   and BOE.BACKORDERWOL_ID = ? ").toString();
		// This query selects ERRORCODE and the supplying stockroom's id, code and name, where the
		// external query selects product, size and model columns. Its column order must match
		// getBOExecutionCollectionForInternalSupplier in the same way.
		return getBOExecutionCollectionForInternalSupplier(trans, conditions, sqlStatement);
	}
	
	
	@Override
	public long getQtyForBackOrder(Transaction trans, long backOrderWOLID, int type)
	throws ServerArchipelException {

		// Totals the ordered quantity of one execution type for one back order. For example,
		// executions of that type ordering 5 and 3 give 8.
		int index = 1;
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long qty = 0;
		try {

			// SUM returns NULL when no rows match, and getInt turns that into 0.
			String sqlStatement = "select sum(BOEWOL.QUANTITYORDERED) \n"+
			"  from BACKORDEREXECUTIONWOL BOEWOL \n"+
			" where BOEWOL.BACKORDERWOL_ID = ? \n"+
			"   and BOEWOL.EXECUTIONTYPE = ? "
			;

			stmt = con.prepareStatement(sqlStatement);


			// Binding follows the placeholder order: back order id, then execution type.
			stmt.setLong(index++, backOrderWOLID);
			stmt.setInt(index++, type);

			rs = stmt.executeQuery();

			if (rs.next()) {
				// The sum is read with getInt, so totals beyond the int range would be cut short
				// even though the method returns a long.
				qty = rs.getInt(1);

			}// end if
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return qty;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return qty;
	}
	
	@Override
	public long getBOExecutionForWOLAndSupplier(
			Transaction trans,
			long backOrderWOLID,
			long supplierID) throws ServerArchipelException {
		
		int index = 1;
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// -1 means no execution was found. When several rows match, only the first is returned, in
		// no defined order.
		long boExecutionID = -1;
		
		try {
			
			// When nothing matches, boExecutionID keeps -1, and the caller has to test for that
			// value.
			String sqlStatement = "select BOE.BACKORDEREXECUTIONWOL_ID \n"+
			"  from BACKORDEREXECUTIONWOL BOE \n"+
			" where BOE.BACKORDERWOL_ID = ? \n"+
			"   and BOE.SUPPLIER_ID = ? "
			;
			
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(index++, backOrderWOLID);
			// index is not incremented after the last bind because it is not used again.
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
	
	@Override
	public int getNextBOExecutionSequence(Transaction trans, long backOrderWOLID) throws ServerArchipelException {

		int index = 1;
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Starts at 1, so a failure before the read also yields 1.
		int sequencenumber = 1;
		try {

			String sqlStatement = " select max(BOE.SEQUENCENUMBER) \n"+
			"   from BACKORDEREXECUTIONWOL BOE \n"+
			"  where BOE.BACKORDERWOL_ID = ? " 
			;

			stmt = con.prepareStatement(sqlStatement);


			stmt.setLong(index++, backOrderWOLID);

			rs = stmt.executeQuery();

			// With stored sequence numbers 1, 2 and 4, the maximum is 4 and 5 is returned; gaps
			// are never reused.
			if (rs.next()) {
				// MAX over no rows gives NULL, which getInt reads as 0, so the first sequence
				// number is 1. Two callers running at the same time can get the same value.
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
	
	@Override
	public void updateBOEWOLQuantity(Transaction trans, long boeWOLID, int quantity) throws ServerArchipelException {
		Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        try {
            // The quantity is added to the stored value, not assigned. With 10 ordered, a quantity
            // of 5 gives 15, and -3 gives 7.
            String sqlStatement =
            "update BACKORDEREXECUTIONWOL BOEWOL \n" +
            "   set BOEWOL.QUANTITYORDERED = BOEWOL.QUANTITYORDERED + ?, \n" +
            "       BOEWOL.SYSTEMUSER_ID   = ?, \n" +
            "       BOEWOL.TIMESTAMP       = ? \n" +
            " where BOEWOL.BACKORDEREXECUTIONWOL_ID = ? " 
            ;

            stmt = con.prepareStatement(sqlStatement);
            // Binding order: quantity delta, user id, timestamp, then the execution id in the
            // where clause.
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
	
	@Override
	public boolean isBOEWOLLinkedToPurchaseRequisition(
			Transaction trans,
			long backOrderExecutionWOLID) throws ServerArchipelException {
		
		int index = 1;
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try {
			
			// The join through BACKORDEREXECUTIONWOL means an execution id that does not exist
			// also counts 0 and gives false.
			String sqlStatement = " select count(1) \n"+
			"  from BACKORDEREXECUTIONWOL BOE, BACKORDERREQUISITIONWOL BOR \n"+
			" where BOE.BACKORDEREXECUTIONWOL_ID = BOR.BACKORDEREXECUTIONWOL_ID \n"+
			"   and BOE.BACKORDEREXECUTIONWOL_ID = ? " 
			;
			
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(index++, backOrderExecutionWOLID);
			
			rs = stmt.executeQuery();
			
			// COUNT always returns exactly one row, so next() is not checked.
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

	@Override
	public boolean isBOEWOLLinkedToPurchaseOrder(
			Transaction trans,
			long backOrderExecutionWOLID) throws ServerArchipelException {
		
		int index = 1;
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try {
			
			// True when at least one BACKORDERPURCHASEORDERWOL row links to the execution; several
			// links still give true.
			String sqlStatement = " select COUNT(1) \n"+
			"  from BACKORDEREXECUTIONWOL BOE, BACKORDERPURCHASEORDERWOL BPO \n"+
			" where BOE.BACKORDEREXECUTIONWOL_ID = BPO.BACKORDEREXECUTIONWOL_ID \n"+
			"   and BOE.BACKORDEREXECUTIONWOL_ID = ? " 
			;
			
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(index++, backOrderExecutionWOLID);
			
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
	
	
	
	@Override
	public boolean existsBackOrderExecutionWOLOnPurchaseRequisitionForWO(
			Transaction trans, long woID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try {
			// The chain runs from the work order's lines through their back orders and executions
			// to requisition links. A single linked execution anywhere in the work order makes the
			// result true.
			String sqlStatement = 
			"select 1"   	                               + "\n" +
			"  from WORKORDERLINE            WOL, "        + "\n" +
			"       BACKORDERWOL            BOWOL, "     + "\n" +
			"       BACKORDEREXECUTIONWOL   BOEE, "       + "\n" +
			"       BACKORDERREQUISITIONWOL BORWOL "     + "\n" +
			" where WOL.WORKORDERLINE_ID = BOWOL.WORKORDERLINE_ID "                  + "\n" +
			"   and BOWOL.BACKORDERWOL_ID = BOEE.BACKORDERWOL_ID "                  + "\n" +
			"   and BOEE.BACKORDEREXECUTIONWOL_ID = BORWOL.BACKORDEREXECUTIONWOL_ID " + "\n" +
			"   and WOL.WORKORDER_ID = ? "  
			;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, woID);
			rs = stmt.executeQuery();
			// Only whether any row exists matters; the rows themselves are not read.
			result = rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return result;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	
	@Override
	public int getQtyOnBackOrderExecutionWOL(
			Transaction trans,
			long backOrderExecutionID) throws ServerArchipelException {
		int index = 1;
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int qty = 0;
		try {
			// Returns the ordered quantity alone, not ordered minus filled. An unknown id and an
			// execution that ordered 0 both give 0.
			String sqlStatement =
			"select BOE.QUANTITYORDERED "                   +"\n"+
			"  from BACKORDEREXECUTIONWOL BOE "            +"\n"+
			" where BOE.BACKORDEREXECUTIONWOL_ID = ? "     +"\n";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(index++, backOrderExecutionID);
			
			rs = stmt.executeQuery();
			if (rs.next()) {
				qty = rs.getInt(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// Placeholders bind in query order: the language id first, then the execution type,
			// then the back order id.
			return qty;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return qty;
	}
	
	@Override
	public List<BackOrderExecutionWOL> getBOExecutionForPurchaseRequisition(
			Transaction trans, 
			long purchaseRequisitionID) throws ServerArchipelException {
		
			int index = 1;
			Connection con = trans.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			List<BackOrderExecutionWOL> boeList = new ArrayList<BackOrderExecutionWOL>();
			try {
				// An execution linked to the requisition by more than one BACKORDERREQUISITIONWOL
				// row appears once per link. Rows come grouped by back order id.
				String sqlStatement = 
				"select BOE.BACKORDEREXECUTIONWOL_ID, "	+"\n"+
                "       BOE.BACKORDERWOL_ID, "				+"\n"+
                "        BOE.SUPPLIER_ID, "                 +"\n"+
				"       BOE.AGGSUPPLIERPRODUCTSIZE_ID, "	+"\n"+	
				"       BOE.QUANTITYORDERED, "				+"\n"+
                "       BOE.QUANTITYFILLED "				+"\n"+
				"  from BACKORDEREXECUTIONWOL BOE, BACKORDERREQUISITIONWOL BOR " +"\n"+
				" where BOE.BACKORDEREXECUTIONWOL_ID = BOR.BACKORDEREXECUTIONWOL_ID "+"\n"+
				"   and BOR.PURCHASEREQUISITION_ID = ? "+"\n"+
				" order by BOE.BACKORDERWOL_ID "
				;
				
				stmt = con.prepareStatement(sqlStatement);
				
				stmt.setLong(index++, purchaseRequisitionID);
				
				rs = stmt.executeQuery();
				
				while (rs.next()) {
					// Column numbering restarts at 1 for each row; the reads follow the select
					// list, and the supplier id is read with getLong, so a null becomes 0.
					index = 1;
					BackOrderExecutionWOL boe = new BackOrderExecutionWOL(rs.getLong(index++));
					
					boe.setBackOrderWOL(new BackOrderWOL(rs.getLong(index++)));
                    boe.setSupplier(new Supplier(rs.getLong(index++)));
					// No null check is made here, so a null size id shows up as a size with id 0.
					boe.setAggSupplierProductSize(new AggSupplierProductSize(rs.getLong(index++)));
					boe.setQuantityOrdered(rs.getInt(index++));
					boe.setQuantityFilled(rs.getInt(index++));
					
					boeList.add(boe);
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
				return boeList;
			} finally {
				DbUtils.close(rs, stmt);
			}
			return boeList;
	}
	
	@Override
	public void deleteBackOrderExecutionsLinkedToPREQ(Transaction trans, long purchaseRequisitionID) throws ServerArchipelException {
		Connection con = trans.getConnection();
        PreparedStatement stmt = null;

        try {
            // Only the execution rows are deleted, while the requisition link rows are kept.
            String sqlStatement = 
            " delete from BACKORDEREXECUTIONWOL BOE "                                +"\n"+  
            " where BOE.BACKORDEREXECUTIONWOL_ID in "                               +"\n"+  
            "       (select BOR.BACKORDEREXECUTIONWOL_ID "                           +"\n"+  
            "          from BACKORDERREQUISITIONWOL BOR "                            +"\n"+  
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
	public List<BackOrderExecutionWOL> getBOExecutionsForPOLD(Transaction trans, long purchaseOrderLineDetailID) throws ServerArchipelException {
		// "<>" keeps executions whose work order origin differs from the bound origin, and
		// getReplenishmentBOExecutionsForPOLD below uses "=" for the matching set. Running and
		// reading the statement is left to the three-argument getBOExecutionsForPOLD.
		String sqlStatement = getSQLBOExecutionsForPOLD("<>");
		return getBOExecutionsForPOLD(trans, purchaseOrderLineDetailID, sqlStatement);
	}
	
	@Override
	public List<BackOrderExecutionWOL> getReplenishmentBOExecutionsForPOLD(Transaction trans, long purchaseOrderLineDetailID) throws ServerArchipelException {
		String sqlStatement = getSQLBOExecutionsForPOLD("=");
		return getBOExecutionsForPOLD(trans, purchaseOrderLineDetailID, sqlStatement);
	}
	
	/**
	 * The executions of the back orders of the work order line, the latest first.
	 */
	@Override
	public List<BackOrderExecutionWOL> getBOExecutionForWOL(Transaction trans, long workOrderLineID) throws ServerArchipelException {
		List<BackOrderExecutionWOL> boeList = new ArrayList<BackOrderExecutionWOL>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Long> ids = new ArrayList<Long>();
		try {
			// Sorted by SEQUENCENUMBER descending, so the execution with the highest sequence
			// comes first.
			stmt = trans.getConnection().prepareStatement(
					"select BOE.BACKORDEREXECUTIONWOL_ID from BACKORDERWOL BO, BACKORDEREXECUTIONWOL BOE " +
					" where BO.WORKORDERLINE_ID = ? and BOE.BACKORDERWOL_ID = BO.BACKORDERWOL_ID order by BOE.SEQUENCENUMBER desc");
			stmt.setLong(1, workOrderLineID);
			rs = stmt.executeQuery();
			// Ids are gathered, and the statement is closed, before any loadInfo call, so no
			// cursor of this query is open while each execution is loaded. A failure here returns
			// an empty list, even if some ids were already read.
			while (rs.next()) {
				ids.add(rs.getLong(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return boeList;
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Each execution starts from its id alone and is filled by loadInfo, keeping the
		// descending sequence order.
		for (Long id : ids) {
			BackOrderExecutionWOL boe = new BackOrderExecutionWOL(id);
			loadInfo(trans, boe);
			boeList.add(boe);
		}
		return boeList;
	}

	/**
	 * The executions of replenishment work orders (origin 12) still open on a purchase order line
	 * detail of the requisition's supplier, product and size, each with its purchase order line
	 * detail, the oldest purchase order first.
	 */
	@Override
	public List<BackOrderExecutionWOL> getBOExecutionForLinkingPREQToReplenishmentPO(Transaction trans, PurchaseRequisition pr) throws ServerArchipelException {
		List<BackOrderExecutionWOL> boeList = new ArrayList<BackOrderExecutionWOL>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Inner joins run from the work order down to the purchase order header, so only
			// executions already on a purchase order line detail qualify. Ordering by purchase
			// order number and then execution id makes equal input always come back in the same
			// order.
			String sqlStatement =
			"select BOE.BACKORDEREXECUTIONWOL_ID, BOE.QUANTITYORDERED, BOE.QUANTITYFILLED, BOE.SUPPLIER_ID, BOE.SHIPTO, BOE.SHIPTOSTOCKROOM_ID, " +"\n"+
			"       BOE.AGGSUPPLIERPRODUCTSIZE_ID, BOPO.PURCHASEORDERLINEDETAIL_ID, POH.PURCHASEORDERNUMBER, POH.ORDERTYPE, POH.DELIVERYPOINT_LINK_ID " +"\n"+
			"  from WORKORDER WO, WORKORDERLINE WOL, BACKORDERWOL BO, BACKORDEREXECUTIONWOL BOE, BACKORDERPURCHASEORDERWOL BOPO, " +"\n"+
			"       PURCHASEORDERLINEDETAIL POLD, PURCHASEORDERLINE POL, PURCHASEORDERHEADER POH " +"\n"+
			" where WO.WORKORDER_ID = WOL.WORKORDER_ID " +"\n"+
			"   and WOL.WORKORDERLINE_ID = BO.WORKORDERLINE_ID " +"\n"+
			"   and BO.BACKORDERWOL_ID = BOE.BACKORDERWOL_ID " +"\n"+
			"   and BOE.BACKORDEREXECUTIONWOL_ID = BOPO.BACKORDEREXECUTIONWOL_ID " +"\n"+
			"   and POLD.PURCHASEORDERLINEDETAIL_ID = BOPO.PURCHASEORDERLINEDETAIL_ID " +"\n"+
			"   and POL.PURCHASEORDERLINE_ID = POLD.PURCHASEORDERLINE_ID " +"\n"+
			"   and POH.PURCHASEORDERHEADER_ID = POL.PURCHASEORDERHEADER_ID " +"\n"+
			"   and WO.ORIGIN = ? " +"\n"+
			"   and BOE.SUPPLIER_ID = ? " +"\n"+
			"   and WOL.PRODUCT_LINK_ID = ? " +"\n"+
			"   and WOL.SIZEDEFINITION_LINK_ID = ? " +"\n"+
			"   and BOE.QUANTITYORDERED - BOE.QUANTITYFILLED > 0 " +"\n"+
			" order by POH.PURCHASEORDERNUMBER, BOE.BACKORDEREXECUTIONWOL_ID ";
			stmt = trans.getConnection().prepareStatement(sqlStatement);
			int index = 1;
			// The origin is bound to the fixed value 12, followed by the requisition's supplier,
			// product and size definition ids. A requisition missing any of these throws
			// NullPointerException inside the try, which is handled like a query failure and
			// returns the empty list.
			stmt.setInt(index++, 12);
			stmt.setLong(index++, pr.getSupplier().getID());
			stmt.setLong(index++, pr.getProduct().getID());
			stmt.setLong(index++, pr.getSizeDefinition().getID());
			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				// Eleven columns are read strictly in select order, with index reset to 1 for each
				// row.
				BackOrderExecutionWOL boe = new BackOrderExecutionWOL(rs.getLong(index++));
				boe.setQuantityOrdered(rs.getInt(index++));
				boe.setQuantityFilled(rs.getInt(index++));
				DTOReplenishmentPurchaseOrderLineDetail pold = new DTOReplenishmentPurchaseOrderLineDetail();
				pold.setSupplierID(rs.getLong(index++));
				boe.setSupplier(new Supplier(pold.getSupplierID()));
				// Ship-to is read with getInt, so a null becomes 0.
				pold.setShipTo(rs.getInt(index++));
				boe.setShipTo(pold.getShipTo());
				long shipToStockroomID = rs.getLong(index++);
				// wasNull refers to the getLong just before it. A null stockroom or size id leaves
				// both the DTO field and the execution field unset, instead of holding id 0.
				if (!rs.wasNull()) {
					pold.setShipToStockroomID(shipToStockroomID);
					boe.setShipToStockroom(new StockRoom(shipToStockroomID));
				}
				long aggSupplierProductSizeID = rs.getLong(index++);
				if (!rs.wasNull()) {
					pold.setAggSupplierProductSizeID(aggSupplierProductSizeID);
					boe.setAggSupplierProductSize(new AggSupplierProductSize(aggSupplierProductSizeID));
				}
				// The purchase order line detail id, number, order type and delivery point go only
				// into the DTO. The DTO is then attached to the execution, so callers find them
				// there.
				pold.setPurchaseOrderLineDetailID(rs.getLong(index++));
				pold.setPurchaseOrderNumber(rs.getLong(index++));
				pold.setOrderType(rs.getInt(index++));
				// The delivery point link is read without a null check, so a null gives 0.
				pold.setDeliveryPointLinkID(rs.getLong(index++));
				boe.setReplenishmentPurchaseOrder(pold);
				boeList.add(boe);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return boeList;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return boeList;
	}

	@Override
	public void updateBOEWOLSupplierProductSize(Transaction trans, long purchaseRequisitionID,
			long aggSupplierProductSizeID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try {
			// Every execution linked to the requisition gets the same size id.
			String sqlStatement =
			"update BACKORDEREXECUTIONWOL BOEWOL " +"\n"+
			"   set BOEWOL.AGGSUPPLIERPRODUCTSIZE_ID = ?, " +"\n"+
			"       BOEWOL.SYSTEMUSER_ID             = ?, " +"\n"+
			"       BOEWOL.TIMESTAMP                 = ? " +"\n"+
			" where BOEWOL.BACKORDEREXECUTIONWOL_ID in " +"\n"+
			"       (select BOE.BACKORDEREXECUTIONWOL_ID " +"\n"+
			"          from BACKORDEREXECUTIONWOL BOE, BACKORDERREQUISITIONWOL BORE " +"\n"+
			"         where BOE.BACKORDEREXECUTIONWOL_ID = BORE.BACKORDEREXECUTIONWOL_ID " +"\n"+
			"           and BORE.PURCHASEREQUISITION_ID = ? ) " 
			;
			
			// Binding order: size id, user id, timestamp, then the requisition id used by the
			// subquery.
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, aggSupplierProductSizeID);
			stmt.setLong(index++, trans.getSysUserID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, purchaseRequisitionID);
			
			// A requisition with no linked executions changes no rows, and this is not reported.
			stmt.executeUpdate();
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return;
			
		} finally {
			DbUtils.close(stmt);
		}
		
	}

}
