/*
 * Persists the fixed, per-item data of a unique item in UNIQUEITEMFIXEDINFO, one row per
 * uniqueitem_id. The constructor sets the insert, update, select and delete SQL, and loadInfo and
 * createOrStore read or bind columns by position against those statements, so all of them must
 * keep the same column order. Foreign keys are read into objects that hold only an id, and
 * loadDetails then fills them through the injected delegates. The other methods are single-purpose
 * updates or queries on the same table that run on the transaction's connection. Most of these
 * updates also stamp systemuser_id and timestamp.
 */
package obvatia.dal.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.Currency;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.product.Supplier;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCurrency;
import obvatia.dal.garment.IPDPurchaseOrderLine;
import obvatia.dal.garment.IPDQualityGrade;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.product.IPDSupplier;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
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
 * Each statement method runs on the connection of the Transaction it is given. Failures are passed
 * to ExceptionHandlerServer.handle, except in loadInfo and createOrStore, which let exceptions
 * reach the caller.
 */
@Repository
public final class PDUniqueItemFixedInfo extends PersistenceDelegate<UniqueItemFixedInfo> implements
		IPDUniqueItemFixedInfo
{
	/**
	 * Delegates that loadDetails uses to fill the id-only reference objects set by loadInfo and
	 * getCollection.
	 */
	private IPDReasonCode pdReasonCode;
	private IPDQualityGrade pdQualityGrade;
	private IPDCurrency pdCurrency;
	private IPDSupplier pdSupplier;
	private IPDWorkOrder pdWorkOrder;
	private IPDPurchaseOrderLine pdPurchaseOrderLine;

	/**
	 * The column order in CREATE, STORE and LOAD is a contract. Parameter 1 to 27 in createOrStore
	 * and column 1 to 27 in loadInfo follow exactly this order.
	 */
	public PDUniqueItemFixedInfo()
	{
		// getParams(27) must yield one placeholder for each of the 27 listed columns; adding a
		// column means changing this count and createOrStore together.
		CREATE =
				"insert into UNIQUEITEMFIXEDINFO (uniqueitem_id, purchasedate, lastonstockdate, firstissuedate, lastissuedate, numberofissues "
						+ "\t, enddatefullrent, daysincircprevissue, daysinstockprevious, purchaseprice, remark, qualitygrade_id "
						+ "\t, supplier_id, currency_id, issuedbyworkorder_id, reasoncode_id, systemuser_id, timestamp "
						+ "\t, stockroomlocation_id, temporaryid, losschargedate, losschargeinvoiceline_id, wearerinventorycredit_id, purchaseorderline_id, supplierdelnotenumber, histreplacementpricefirstissue, histreplacementpricelastissue) "
						+ " values ( " + getParams(27) + " ) ";
		// Every column is rewritten, uniqueitem_id included, and the key of the where clause is a
		// 28th parameter bound separately by createOrStore.
		STORE =
				"update UNIQUEITEMFIXEDINFO set uniqueitem_id = ?, purchasedate = ?, lastonstockdate = ?, firstissuedate = ?, lastissuedate = ?,  "
						+ "\tnumberofissues = ?, enddatefullrent = ?, daysincircprevissue = ?, daysinstockprevious = ?, purchaseprice = ?, remark = ?,  "
						+ "\tqualitygrade_id = ?, supplier_id = ?, currency_id = ?, issuedbyworkorder_id = ?, reasoncode_id = ?, systemuser_id = ?,  "
						+ "\ttimestamp = ?, stockroomlocation_id = ?, temporaryid = ?, losschargedate = ?, losschargeinvoiceline_id = ?, wearerinventorycredit_id = ?, purchaseorderline_id = ?, supplierdelnotenumber = ?, histreplacementpricefirstissue = ?, histreplacementpricelastissue = ? "
						+ "  where uniqueitem_id = ?";
		// loadInfo binds the item id as parameter 1 and reads columns 2 to 27 by index, so column
		// 1 is selected but never read back.
		LOAD =
				"select uniqueitem_id, purchasedate, lastonstockdate, firstissuedate, lastissuedate, numberofissues "
						+ "\t, enddatefullrent, daysincircprevissue, daysinstockprevious, purchaseprice, remark, qualitygrade_id "
						+ "\t, supplier_id, currency_id, issuedbyworkorder_id, reasoncode_id, systemuser_id, timestamp "
						+ "\t, stockroomlocation_id, temporaryid, losschargedate, losschargeinvoiceline_id, wearerinventorycredit_id, purchaseorderline_id, supplierdelnotenumber, histreplacementpricefirstissue, histreplacementpricelastissue from UNIQUEITEMFIXEDINFO "
						+ "where uniqueitem_id = ? ";
		REMOVE = "delete from UNIQUEITEMFIXEDINFO where uniqueitem_id = ?";
	}

	/**
	 * Returns every row matching the criteria, but fills only the first 18 columns. The stock room
	 * location, temporary id, loss charge data, purchase order line, delivery note and historical
	 * prices stay at the object's defaults.
	 */
	public ArrayList<UniqueItemFixedInfo> getCollection(Transaction trans, SelectionCriteria sc)
			throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<UniqueItemFixedInfo> al = null;
		try
		{
			// The always-true "0=0" lets a criteria clause be appended with a plain " AND "
			// whether or not one exists.
			String sqlStatement = "SELECT * FROM UNIQUEITEMFIXEDINFO "
									+ "WHERE 0=0 ";
			// A null clause means no conditions, so the statement is prepared and run without
			// binding anything.
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);

			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null)
				doBindVariables(stmt, sc);

			rs = stmt.executeQuery();
			// The fetch size is only an initial capacity hint; a value of 0 still works because
			// the list grows as rows are added.
			al = new ArrayList<UniqueItemFixedInfo>(rs.getFetchSize());
			while (rs.next())
			{
				// Columns are read by index from SELECT *, which assumes the table's physical
				// column order matches the LOAD column list.
				long uniqueItemId = rs.getLong(1);
				UniqueItemFixedInfo uniqueitemfixedinfo = new UniqueItemFixedInfo(uniqueItemId);
				uniqueitemfixedinfo.setPurchaseDate(rs.getDate(2));
				uniqueitemfixedinfo.setLastOnStockDate(rs.getDate(3));
				uniqueitemfixedinfo.setFirstIssueDate(rs.getDate(4));
				uniqueitemfixedinfo.setLastIssueDate(rs.getDate(5));
				uniqueitemfixedinfo.setNumberOfIssues(rs.getInt(6));
				uniqueitemfixedinfo.setEndDateFullRent(rs.getDate(7));
				uniqueitemfixedinfo.setDaysInCircPrevIssue(rs.getInt(8));
				uniqueitemfixedinfo.setDaysInStockPrevious(rs.getInt(9));
				uniqueitemfixedinfo.setPurchasePrice(rs.getDouble(10));
				uniqueitemfixedinfo.setRemark(rs.getString(11));
				// foreign keys
				long qualityGradeId = rs.getLong(12);
				if (rs.wasNull())
					uniqueitemfixedinfo.setQualityGrade(null);
				else
					uniqueitemfixedinfo.setQualityGrade(new QualityGrade(qualityGradeId));
				long supplierId = rs.getLong(13);
				if (rs.wasNull())
					uniqueitemfixedinfo.setSupplier(null);
				else
					uniqueitemfixedinfo.setSupplier(new Supplier(supplierId));
				long currencyId = rs.getLong(14);
				if (rs.wasNull())
					uniqueitemfixedinfo.setCurrency(null);
				else
					uniqueitemfixedinfo.setCurrency(new Currency(currencyId));
				long workOrderId = rs.getLong(15);
				if (rs.wasNull())
					uniqueitemfixedinfo.setIssuedByWorkOrder(null);
				else
					uniqueitemfixedinfo.setIssuedByWorkOrder(new WorkOrder(workOrderId));
				long reasonCodeId = rs.getLong(16);
				if (rs.wasNull())
					uniqueitemfixedinfo.setReasonCode(null);
				else
					uniqueitemfixedinfo.setReasonCode(new ReasonCode(reasonCodeId));
				// No null check here: a NULL systemuser_id reads as 0.
				uniqueitemfixedinfo.setSystemUserID(rs.getLong(17));
				uniqueitemfixedinfo.setTimestamp(rs.getTimestamp(18));
				al.add(uniqueitemfixedinfo);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Loads the fixed information of a unique item by its unique item id; throws if no row exists.
	 * 
	 * @param conn
	 * @param stmt
	 * @param po
	 * @throws Exception
	 */
	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, UniqueItemFixedInfo po)
			throws Exception
	{
		// The caller supplies the statement prepared from LOAD and owns it; only the result set is
		// closed here.
		ResultSet rs = null;
		try
		{
			UniqueItemFixedInfo uniqueitemfixedinfo = po;
			stmt.setLong(1, uniqueitemfixedinfo.getID());
			rs = stmt.executeQuery();
			// uniqueitem_id is the key in the where clause, so at most one row is expected and
			// only the first is read.
			if (rs.next())
			{
				uniqueitemfixedinfo.setPurchaseDate(rs.getDate(2));
				uniqueitemfixedinfo.setLastOnStockDate(rs.getDate(3));
				uniqueitemfixedinfo.setFirstIssueDate(rs.getDate(4));
				uniqueitemfixedinfo.setLastIssueDate(rs.getDate(5));
				uniqueitemfixedinfo.setNumberOfIssues(rs.getInt(6));
				uniqueitemfixedinfo.setEndDateFullRent(rs.getDate(7));
				uniqueitemfixedinfo.setDaysInCircPrevIssue(rs.getInt(8));
				uniqueitemfixedinfo.setDaysInStockPrevious(rs.getInt(9));
				uniqueitemfixedinfo.setPurchasePrice(rs.getDouble(10));
				uniqueitemfixedinfo.setRemark(rs.getString(11));
				// foreign keys
				long qualityGradeId = rs.getLong(12);
				if (rs.wasNull())
					uniqueitemfixedinfo.setQualityGrade(null);
				else
					uniqueitemfixedinfo.setQualityGrade(new QualityGrade(qualityGradeId));
				long supplierId = rs.getLong(13);
				if (rs.wasNull())
					uniqueitemfixedinfo.setSupplier(null);
				else
					uniqueitemfixedinfo.setSupplier(new Supplier(supplierId));
				long currencyId = rs.getLong(14);
				if (rs.wasNull())
					uniqueitemfixedinfo.setCurrency(null);
				else
					uniqueitemfixedinfo.setCurrency(new Currency(currencyId));
				long workOrderId = rs.getLong(15);
				if (rs.wasNull())
					uniqueitemfixedinfo.setIssuedByWorkOrder(null);
				else
					uniqueitemfixedinfo.setIssuedByWorkOrder(new WorkOrder(workOrderId));
				long reasonCodeId = rs.getLong(16);
				if (rs.wasNull())
					uniqueitemfixedinfo.setReasonCode(null);
				else
					uniqueitemfixedinfo.setReasonCode(new ReasonCode(reasonCodeId));
				uniqueitemfixedinfo.setSystemUserID(rs.getLong(17));
				uniqueitemfixedinfo.setTimestamp(rs.getTimestamp(18));
				// Unlike getCollection, this path also reads columns 19 to 27.
				long stockId = rs.getLong(19);
				if (rs.wasNull())
					uniqueitemfixedinfo.setStockRoomLocation(null);
				else
					uniqueitemfixedinfo.setStockRoomLocation(new StockRoomLocation(stockId));
				// createOrStore writes "Y" or "N"; only an exact "Y" reads as true.
				uniqueitemfixedinfo.setTemporaryID(rs.getString(20).equals("Y") ? true : false);
				uniqueitemfixedinfo.setLossChargeDate(rs.getDate(21));
				// No wasNull check here. A value of 0 or less means no loss charge, which matches
				// createOrStore writing 0 rather than NULL when the line is absent.
				long lossChargeInvoiceLineID = rs.getLong(22);
				uniqueitemfixedinfo
						.setLossChargeInvoiceLine(lossChargeInvoiceLineID > 0 ? new InvoiceLineProduct(
								lossChargeInvoiceLineID) : null);
				// Kept as a raw id, not an object, so loadDetails has nothing to fill for it.
				uniqueitemfixedinfo.setWearerInventoryCreditID(rs.getLong(23));
				long purchaseOrderLineID = rs.getLong(24);
				if (rs.wasNull())
					uniqueitemfixedinfo.setPurchaseOrderLine(null);
				else
					uniqueitemfixedinfo.setPurchaseOrderLine(new PurchaseOrderLine(
							purchaseOrderLineID));
				uniqueitemfixedinfo.setSupplierDelNoteNumber(rs.getString(25));
				uniqueitemfixedinfo.setHistReplacementPriceFirstUse(rs.getDouble(26));
				uniqueitemfixedinfo.setHistReplacementPriceLastUse(rs.getDouble(27));

			}
			else
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * Expects a po already filled by loadInfo. Each reference is loaded only when present, so null
	 * foreign keys are skipped.
	 */
	@Override
	public void loadDetails(Transaction trans, UniqueItemFixedInfo po)
			throws ServerArchipelException
	{
		UniqueItemFixedInfo uniqueitemfixedinfo = po;
		if (uniqueitemfixedinfo.getCurrency() != null)
			pdCurrency.loadInfo(trans, uniqueitemfixedinfo.getCurrency());
		if (uniqueitemfixedinfo.getReasonCode() != null)
			pdReasonCode.loadInfo(trans, uniqueitemfixedinfo.getReasonCode());
		if (uniqueitemfixedinfo.getQualityGrade() != null)
			pdQualityGrade.loadInfo(trans, uniqueitemfixedinfo.getQualityGrade());
		if (uniqueitemfixedinfo.getSupplier() != null)
			pdSupplier.loadInfo(trans, uniqueitemfixedinfo.getSupplier());
		if (uniqueitemfixedinfo.getIssuedByWorkOrder() != null)
			pdWorkOrder.loadInfo(trans, uniqueitemfixedinfo.getIssuedByWorkOrder());
		if (uniqueitemfixedinfo.getPurchaseOrderLine() != null)
		{
			// Only the order number of the purchase order line is fetched, not the full line.
			long pohNumber =
					pdPurchaseOrderLine.getPurchaseOrderNumber(trans, uniqueitemfixedinfo
							.getPurchaseOrderLine().getID());
			// The header is attached only for a positive number. It is a new PurchaseOrderHeader
			// that carries only that number, so the line stays id-only apart from it.
			if (pohNumber > 0)
			{
				uniqueitemfixedinfo.getPurchaseOrderLine().setPurchaseOrderHeader(
						new PurchaseOrderHeader());
				uniqueitemfixedinfo.getPurchaseOrderLine().getPurchaseOrderHeader()
						.setPurchaseOrderNumber(pohNumber);
			}
		}
	}

	/**
	 * Binds all columns for CREATE or STORE; for a store the id is bound again as the key of the where clause.
	 */
	public long createOrStore(Connection conn, PreparedStatement stmt, PersistentObject po,
			long sysUserID, boolean createOperation) throws Exception
	{
		// The returned value is the object's own id, not a generated key. The caller must set the
		// id before a create.
		long id = 0;
		UniqueItemFixedInfo uniqueitemfixedinfo = (UniqueItemFixedInfo) po;
		// Parameter 1 is the item's own id, also on a store, where the column is rewritten with
		// the value already in its key.
		stmt.setLong(1, uniqueitemfixedinfo.getID());
		stmt.setDate(2, uniqueitemfixedinfo.getPurchaseDate());
		stmt.setDate(3, uniqueitemfixedinfo.getLastOnStockDate());
		stmt.setDate(4, uniqueitemfixedinfo.getFirstIssueDate());
		stmt.setDate(5, uniqueitemfixedinfo.getLastIssueDate());
		stmt.setInt(6, uniqueitemfixedinfo.getNumberOfIssues());
		stmt.setDate(7, uniqueitemfixedinfo.getEndDateFullRent());
		stmt.setInt(8, uniqueitemfixedinfo.getDaysInCircPrevIssue());
		stmt.setInt(9, uniqueitemfixedinfo.getDaysInStockPrevious());
		stmt.setDouble(10, uniqueitemfixedinfo.getPurchasePrice());
		stmt.setString(11, uniqueitemfixedinfo.getRemark());
		// Absent references are bound as NUMERIC NULL. loadInfo's wasNull checks turn them back
		// into null references.
		if (uniqueitemfixedinfo.getQualityGrade() == null)
		{
			stmt.setNull(12, Types.NUMERIC);
		}
		else
		{
			stmt.setLong(12, uniqueitemfixedinfo.getQualityGrade().getID());
		}
		if (uniqueitemfixedinfo.getSupplier() == null)
		{
			stmt.setNull(13, Types.NUMERIC);
		}
		else
		{
			stmt.setLong(13, uniqueitemfixedinfo.getSupplier().getID());
		}
		if (uniqueitemfixedinfo.getCurrency() == null)
		{
			stmt.setNull(14, Types.NUMERIC);
		}
		else
		{
			stmt.setLong(14, uniqueitemfixedinfo.getCurrency().getID());
		}
		if (uniqueitemfixedinfo.getIssuedByWorkOrder() == null)
		{
			stmt.setNull(15, Types.NUMERIC);
		}
		else
		{
			stmt.setLong(15, uniqueitemfixedinfo.getIssuedByWorkOrder().getID());
		}
		if (uniqueitemfixedinfo.getReasonCode() == null)
		{
			stmt.setNull(16, Types.NUMERIC);
		}
		else
		{
			stmt.setLong(16, uniqueitemfixedinfo.getReasonCode().getID());
		}
		// systemuser_id comes from the argument, not from the object, and timestamp is always the
		// current time. The object's own timestamp value is never written.
		stmt.setLong(17, sysUserID);
		stmt.setTimestamp(18, new Timestamp(System.currentTimeMillis()));
		if (uniqueitemfixedinfo.getStockRoomLocation() == null)
			stmt.setNull(19, Types.NUMERIC);
		else
			stmt.setLong(19, uniqueitemfixedinfo.getStockRoomLocation().getID());
		// Stored as a one-letter flag that loadInfo compares with "Y".
		stmt.setString(20, uniqueitemfixedinfo.isTemporaryID() ? "Y" : "N");
		stmt.setDate(21, uniqueitemfixedinfo.getLossChargeDate());
		// An absent loss charge line is written as 0, not NULL. loadInfo,
		// getUniqueItemForLossCharge (<> 0) and updateLossInvoiceLine (<= 0) all rely on this 0.
		stmt.setLong(
				22,
				uniqueitemfixedinfo.getLossChargeInvoiceLine() == null ? 0 : uniqueitemfixedinfo
						.getLossChargeInvoiceLine().getID());
		stmt.setLong(23, uniqueitemfixedinfo.getWearerInventoryCreditID());
		if (uniqueitemfixedinfo.getPurchaseOrderLine() == null)
		{
			stmt.setNull(24, Types.NUMERIC);
		}
		else
		{
			stmt.setLong(24, uniqueitemfixedinfo.getPurchaseOrderLine().getID());
		}
		stmt.setString(25, uniqueitemfixedinfo.getSupplierDelNoteNumber());
		stmt.setDouble(26, uniqueitemfixedinfo.getHistReplacementPriceFirstUse());
		stmt.setDouble(27, uniqueitemfixedinfo.getHistReplacementPriceLastUse());

		// Only a store has the 28th parameter, the key of its where clause. STORE binds it from
		// po.getID(), the same id as parameter 1.
		if (createOperation == false)
		{
			stmt.setLong(28, po.getID());
		}

		int rows = stmt.executeUpdate();
		// A store that matches no row is reported as NO_DATA_FOUND. A create that inserts nothing
		// is not checked here.
		if (createOperation == false && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		return uniqueitemfixedinfo.getID();
	}

	/**
	 * Binds the CREATE statement prepared by the caller.
	 */
	@Override
	public long create(Connection conn, PreparedStatement stmt, UniqueItemFixedInfo po, long sysUserID)
			throws Exception
	{
		return createOrStore(conn, stmt, po, sysUserID, true);
	}

	/**
	 * Binds the STORE statement prepared by the caller.
	 */
	@Override
	public void store(Connection conn, PreparedStatement stmt, UniqueItemFixedInfo po, long sysUserID)
			throws Exception
	{
		createOrStore(conn, stmt, po, sysUserID, false);
	}

	/**
	 * Changes only lastissuedate plus the audit columns, using the transaction's user. If no row
	 * matches, nothing happens and nothing is reported.
	 */
	@Override
	public void updateLastIssueDate(Transaction trans, long uniqueItemID, Date lastIssueDate)
			throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try
		{
			String sqlStatement =
					"update UNIQUEITEMFIXEDINFO set LASTISSUEDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
							+ "where UNIQUEITEM_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, lastIssueDate);
			stmt.setLong(2, trans.getSysUserID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, uniqueItemID);
			stmt.executeUpdate();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/**
	 * @param trans
	 * @param losschargeInvoiceLineID
	 * @param lossChargeDate
	 */
	@Override
	public void updateLossChargeDate(Transaction trans, long losschargeInvoiceLineID,
			Date lossChargeDate) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try
		{
			String sqlStatement =
					"update UNIQUEITEMFIXEDINFO set LOSSCHARGEDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
							+ "where LOSSCHARGEINVOICELINE_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, lossChargeDate);
			stmt.setLong(2, trans.getSysUserID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, losschargeInvoiceLineID);
			stmt.executeUpdate();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/**
	 * Change a stockroomlocation id
	 * 
	 * @param trans
	 * @param uniqueItemId
	 * @param newStockRoomLocationId
	 */
	public void updateStockRoomLocation(Transaction trans, long uniqueItemId,
			long newStockRoomLocationId) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		UniqueItemFixedInfo uif = null;
		try
		{
			String sqlStatement =
					"UPDATE uniqueitemfixedinfo SET stockroomlocation_id = ?, systemuser_id = ?, timestamp = ? "
							+ "WHERE uniqueitem_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			// Running index so the four parameters are bound in statement order.
			int idx = 1;
			stmt.setLong(idx++, newStockRoomLocationId);
			stmt.setLong(idx++, trans.getSysUserID());
			stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(idx++, uniqueItemId);
			stmt.executeUpdate();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/**
	 * Returns null when the wearer inventory has no charged item, and the item with its loss
	 * charge date when exactly one distinct item/date pair exists. With more than one pair it
	 * returns a marker object whose id is -1 and whose date is not set.
	 */
	@Override
	public PersistentObject getUniqueItemForLossCharge(Transaction trans, long wearerInventoryID)
			throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		UniqueItemFixedInfo uif = null;
		try
		{
			// distinct collapses duplicate join rows. "<> 0" picks items with a charge line,
			// because createOrStore writes 0 when there is none.
			String sqlStatement =
					" select distinct uifi.uniqueitem_id, uifi.losschargedate from uniqueitemnonpool uinp, uniqueitemfixedinfo uifi "
							+ " where uinp.wearerinventory_id = ? and "
							+ "  uinp.uniqueitem_id = uifi.uniqueitem_id and uifi.losschargeinvoiceline_id <> 0 ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerInventoryID);
			rs = stmt.executeQuery();
			if (rs.next())
			{
				uif = new UniqueItemFixedInfo(rs.getLong(1));
				uif.setLossChargeDate(rs.getDate(2));
				// more than one charged item: return a marker with id -1
				if (rs.next())
				{
					uif = new UniqueItemFixedInfo(-1L);
				}
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return uif;
	}

	/**
	 * Only the rewash employee column changes; systemuser_id and timestamp are left as they were.
	 */
	@Override
	public void updateRewashEmployeeID(Transaction trans, long uniqueItemID, long employeeID)
			throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try
		{
			stmt =
					con.prepareStatement("update UNIQUEITEMFIXEDINFO set rewashemployee_id = "
							+ employeeID + " where uniqueitem_id = " + uniqueItemID);
			stmt.executeUpdate();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}

	}

	/**
	 * Passing a null stay date removes the flag join and its two parameters from the statement.
	 */
	@Override
	public void updateLossInvoiceLine(Transaction trans, ArrayList wearerInventories)
			throws ServerArchipelException
	{
		updateLossInvoiceLine(trans, wearerInventories, null);
	}

	@Override
	public void updateLossInvoiceLine(Transaction trans, ArrayList wearerInventories, Date stayDate)
			throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		// A single timestamp is shared by every row updated in this call.
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		try
		{
			// Flag 7 is looked up for the plant of the current business unit, or with -1 when the
			// session, business unit or plant is missing. The lookup runs before the empty-list
			// check, and its result is used only when stayDate is set.
			Flag autoDecreaseFlag =
					AppServer.getInstance().getAutoFlag(
							trans,
							7,
							getSession() == null || getSession().getCurrentBusinessUnit() == null
									|| getSession().getCurrentBusinessUnit().getPlant() == null ? -1L
									: getSession().getCurrentBusinessUnit().getPlant().getID());
			// A null or empty list changes nothing.
			if (wearerInventories == null || wearerInventories.size() == 0)
				return;
			// For each wearer inventory, the statement sets the invoice line on every fixed-info
			// row whose item belongs to that inventory, product and size and has no charge yet (<=
			// 0). The item must also be in a stay of type 1 with one of the listed stay numbers,
			// have the status bound at parameter 7 and not be customer owned. Both branches of the
			// last part close the exists subquery.
			String sqlStatement =
					"update uniqueitemfixedinfo\n"
							+ "   set  losschargeinvoiceline_id = ? , \n"
							+ "   SYSTEMUSER_ID = ?,  "
							+ "  TIMESTAMP = ?  "
							+ "where exists\n"
							+ " (select uif.uniqueitem_id\n"
							+ "          from  wearerinventory wi, uniqueitemfixedinfo uif, uniqueitemnonpool uinp, uniqueitem ui, stay s "
							+ (stayDate != null ? ", UNIQUEITEMFLAG UIFL \n" : " ")
							+ "         where wi.wearerinventory_id = uinp.wearerinventory_id\n"
							+ "           and uinp.uniqueitem_id = uif.uniqueitem_id\n"
							+ "           and uif.uniqueitem_id = uniqueitemfixedinfo.uniqueitem_id\n"
							+ "           and wi.wearerinventory_id = ?\n"
							+ "           and wi.product_id = ?\n"
							+ "           and wi.sizedefinition_id = ?"
							+ "           and uif.losschargeinvoiceline_id <= 0 "
							+ "           and uif.uniqueitem_id = ui.uniqueitem_id "
							+ "           and UI.STAY_ID = S.STAY_ID \n"
							+ "           AND S.STAYTYPE = 1"
							+ "\n"
							+ "           AND S.STAYNR IN ( "
							+ "20, 22, 23, 24, 25, 26, 29" + " )\n" + "           AND UI.STATUS_ID = ? AND "
							+ "          UI.customerowned = 'N' "
							+
							(stayDate != null ? "           and  UIFL.UNIQUEITEM_ID = uinp.UNIQUEITEM_ID "
									+ " and             UIFL.FLAG_ID = ?"
									+ " and             UIFL.STARTDATE <= ? )"
									: " )");
			// Prepared once and rebound for each list element.
			stmt = con.prepareStatement(sqlStatement);

			for (Iterator it = wearerInventories.iterator(); it.hasNext();)
			{
				// Elements must be WearerInventory; any other type throws, and the exception goes
				// to the handler below.
				WearerInventory wInv = (WearerInventory) it.next();
				// When only a dummy invoice line is present, its id is bound instead of the
				// real one.
				if (wInv.getLossChargeInvoiceLine() != null
						|| wInv.getDummyLossChargeInvoiceLine() != null)
				{
					stmt.setLong(1, wInv.getLossChargeInvoiceLine() != null ? wInv
							.getLossChargeInvoiceLine().getID() : wInv
							.getDummyLossChargeInvoiceLine().getID());
					stmt.setLong(2, trans.getSysUserID());
					stmt.setTimestamp(3, timestamp);
					stmt.setLong(4, wInv.getID());
					stmt.setLong(5, wInv.getProduct().getID());
					stmt.setLong(6, wInv.getSizeDefinition().getID());
					// This lookup needs a session, unlike the flag lookup above, which tolerated a
					// missing one.
					stmt.setLong(7, AppServer.getInstance().getStatusID("UI",
							"20", getSession().getLocale()));
					// Parameters 8 and 9 exist only in the stayDate form of the statement.
					if (stayDate != null)
					{
						stmt.setLong(8, autoDecreaseFlag.getID());
						stmt.setDate(9, stayDate);
					}

					stmt.executeUpdate();
				}
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/**
	 * Returns true when the latest out-of-service entry has a status above 0. That entry belongs
	 * to the stock reservation that matches the item's product, size, quality grade, customer
	 * ownership, related customer and the stock room of its location.
	 */
	@Override
	public boolean checkOutOfService(Transaction trans, long uniqueItemID)
			throws ServerArchipelException
	{
		// -1 is the "not out of service" default, also passed to ABSUtil.toInt as its fallback.
		long oosID = -1;

		// only the latest out-of-service entry of the matching stock reservation counts
		String sqlString = " select nvl( ofsp.status, -1 ) "
				+ "\n" + ",ui.relatedcustomer_id, sdi.customer_id, ui.relatedcustomer_id" + "\n"
				+ "from " + "\n"
				+ "uniqueitemfixedinfo uifi  join  uniqueitem ui on ui.uniqueitem_id=uifi.uniqueitem_id"
				+ "\n"
				+ "join stockroomlocation srl on srl.stockroomlocation_id=uifi.stockroomlocation_id,"
				+ "\n"
				+ "outofserviceproduct ofsp, stockreservationpergrade srg, stockdefinitionperitem sdi, qualitygrade qg"
				+ "\n"
				+ "where ofsp.stockreservationpergrade_id=srg.stockreservationpergrade_id"
				+ "\n"
				+ "and srg.stockdefinitionperitem_id=sdi.stockdefinitionperitem_id"
				+ "\n"
				+ "and qg.qualitygrade_id=srg.qualitygrade_id"
				+ "\n"
				+ "and sdi.product_id=ui.product_id"
				+ "\n"
				+ "and sdi.sizedefinition_id=ui.sizedefinition_id"
				+ "\n"
				+ "and qg.qualitygrade_id=uifi.qualitygrade_id"
				+ "\n"
				+ "and ui.customerowned = sdi.customerowned"
				+ "\n"
				+ "and ((ui.relatedcustomer_id = sdi.customer_id) "
				+ "\n"
				+ "or ((nvl(ui.relatedcustomer_id, 0) = 0) and (nvl(sdi.customer_id, 0) = 0))) "
				+ "\n" + " and srl.stockroom_id=sdi.stockroom_id "
				+ "   and ofsp.sequencenumber = (" + "\n"
				+ " select max( ofspmax.sequencenumber ) from outofserviceproduct ofspmax"
				+ "\n" + " where ofspmax.stockreservationpergrade_id=ofsp.stockreservationpergrade_id"
				+ "\n" + " )";

		// The item id, the "UI" status "10" and the stay found for (1, 10) are added as criteria.
		// An item outside that status or stay produces no row, so the result falls back to -1 and
		// the method returns false.
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("ui.uniqueitem_id", 1, uniqueItemID, 9);
		sc.addCondition(
				"ui.status_id",
				1,
				AppServer.getInstance().getStatusID("UI", "10", getSession().getLocale()),
				9);

		sc.addCondition(
				"ui.stay_id",
				1,
				AppServer.getInstance().getStayID(1, 10, getSession().getLocale()),
				9);
		oosID = ABSUtil.toInt(selectOneColumnGeneric(trans.getConnection(), sqlString, sc), -1);
		return oosID > 0;
	}
}
