/*
 * Maps UniqueItemLoss objects to UNIQUEITEMLOSS rows and runs a few queries around the losses of
 * unique items. The constructor sets the SQL strings. loadInfo, create and store receive a
 * statement prepared from one of them and read or bind its columns in that string's order, so a
 * column added to one string must go at the same position in the others and in these methods. The
 * other methods prepare their own statements on the transaction's connection, and selectIDs serves
 * every query that returns a list of IDs for one key.
 */
package obvatia.dal.scan;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.scan.UniqueItemLoss;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * Persistence of UniqueItemLoss: the rows of table UNIQUEITEMLOSS.
 */
@Repository
public class PDUniqueItemLoss extends PersistenceDelegate<UniqueItemLoss> implements IPDUniqueItemLoss
{
	public PDUniqueItemLoss()
	{
		TABLENAME = "UNIQUEITEMLOSS";
		TABLENAME_ID = "UNIQUEITEMLOSS_ID";
		// Eight columns, so getParams gets 8; the key is the first placeholder, which
		// createOrStore fills with a fresh ID.
		CREATE = "insert into UNIQUEITEMLOSS (UNIQUEITEMLOSS_ID, COSTCENTER_ID, CREDITAMOUNT, LOSSAMOUNT, PROCESSBU_ID, LOSSSTATUS, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(8) + ")";
		LOAD = "select UNIQUEITEMLOSS_ID, COSTCENTER_ID, CREDITAMOUNT, LOSSAMOUNT, PROCESSBU_ID, LOSSSTATUS, SYSTEMUSER_ID, TIMESTAMP from UNIQUEITEMLOSS where UNIQUEITEMLOSS_ID = ?";
		// Here the key is the eighth and last placeholder, after the seven data columns.
		STORE = "update UNIQUEITEMLOSS set COSTCENTER_ID = ?, CREDITAMOUNT = ?, LOSSAMOUNT = ?, PROCESSBU_ID = ?, LOSSSTATUS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEITEMLOSS_ID = ?";
		REMOVE = "delete from UNIQUEITEMLOSS where UNIQUEITEMLOSS_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, UniqueItemLoss obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// A missing row is reported as an SQLException whose error code is
			// ExceptionHandlerServer.NO_DATA_FOUND.
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// column 1 is the key, which the object holds already
			int index = 2;
			obj.setCostCenterID(rs.getLong(index++));
			obj.setCreditAmount(rs.getDouble(index++));
			obj.setLossAmount(rs.getDouble(index++));
			obj.setProcessBuID(rs.getLong(index++));
			obj.setLossStatus(rs.getInt(index++));
			obj.setSystemUserID(rs.getLong(index++));
			obj.setTimestamp(rs.getTimestamp(index++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, UniqueItemLoss obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, UniqueItemLoss obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	/**
	 * Insert and update bind the same values; the key comes first for an insert and last, in the
	 * where clause, for an update.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, UniqueItemLoss obj, long sysUserID, boolean createOperation) throws Exception
	{
		// Stays 0 for an update, and store ignores the result.
		long id = 0;
		int index = 1;
		if (createOperation)
		{
			// The object takes the new ID before the insert runs, so it keeps that ID even when
			// the insert then fails.
			id = getTableNextID(conn, "UNIQUEITEMLOSS");
			obj.setID(id);
			stmt.setLong(index++, id);
		}
		stmt.setLong(index++, obj.getCostCenterID());
		stmt.setDouble(index++, obj.getCreditAmount());
		stmt.setDouble(index++, obj.getLossAmount());
		stmt.setLong(index++, obj.getProcessBuID());
		stmt.setInt(index++, obj.getLossStatus());
		// The row records the caller's system user, not the one the object was loaded with.
		stmt.setLong(index++, sysUserID);
		// One instant goes into the row and, after a successful write, into the object, so the two
		// stay equal.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		if (!createOperation)
			stmt.setLong(index++, obj.getID());
		int rows = stmt.executeUpdate();
		// An update that touches no row means the key no longer exists, and it fails like a
		// missing row in loadInfo; the insert's row count is not checked.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		obj.setTimestamp(now);
		return id;
	}

	/**
	 * Marks the open losses of the item as returned on the given date.
	 */
	@Override
	public void updateReturnedDateForInscan(Transaction trans, long uniqueItemID, Date returnedDate) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			// Only losses without a returned date change, so a date set earlier is kept: for an
			// item with one open and one returned loss, only the open one gets the new date, and a
			// second call changes nothing.
			stmt = trans.getConnection().prepareStatement("update UNIQUEITEMLOSS set RETURNEDDATE = ? where UNIQUEITEM_ID = ? and RETURNEDDATE is null");
			stmt.setDate(1, returnedDate);
			stmt.setLong(2, uniqueItemID);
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

	@Override
	public List<Long> getWearerInventoriesOfContractLine(Transaction trans, long productListPerCustomerID) throws ServerArchipelException
	{
		// A wearer inventory belongs to the contract line when its wearer's customer, product and
		// finishing method equal the line's, and the line's size is either the inventory's own
		// size or the size definition with code '*'. IDs come back in ascending order.
		return selectIDs(trans, "select wi.WEARERINVENTORY_ID from WEARERINVENTORY wi, WEAREREMPLOYMENT we, WEARER w, PRODUCTLISTPERCUSTOMER plpc "
				+ "where plpc.PRODUCTLISTPERCUSTOMER_ID = ? and wi.WEAREREMPLOYMENT_ID = we.WEAREREMPLOYMENT_ID and we.WEARER_ID = w.WEARER_ID "
				+ "and w.CUSTOMER_ID = plpc.CUSTOMER_ID and wi.PRODUCT_ID = plpc.PRODUCT_ID and wi.FINISHINGMETHOD_ID = plpc.FINISHINGMETHOD_ID "
				+ "and plpc.SIZEDEFINITION_ID in (wi.SIZEDEFINITION_ID, (select s.SIZEDEFINITION_ID from SIZEDEFINITION s where s.CODE = '*')) "
				+ "order by wi.WEARERINVENTORY_ID", productListPerCustomerID);
	}

	@Override
	public List<Long> getUniqueItemsOfWearerInventory(Transaction trans, long wearerInventoryID) throws ServerArchipelException
	{
		return selectIDs(trans, "select UNIQUEITEM_ID from UNIQUEITEMNONPOOL where WEARERINVENTORY_ID = ? order by UNIQUEITEM_ID", wearerInventoryID);
	}

	/**
	 * Binds the one long parameter at position 1 and collects the first column of every row in the
	 * query's order; no rows give an empty list.
	 */
	private List<Long> selectIDs(Transaction trans, String sql, long parameter) throws ServerArchipelException
	{
		List<Long> ids = new ArrayList<Long>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement(sql);
			stmt.setLong(1, parameter);
			rs = stmt.executeQuery();
			while (rs.next())
				ids.add(Long.valueOf(rs.getLong(1)));
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return ids;
	}

	@Override
	public long getWearerInventoryForWorkOrderLine(Transaction trans, long workOrderLineID) throws ServerArchipelException
	{
		List<Long> ids = selectIDs(trans, "select wi.WEARERINVENTORY_ID from WEARERINVENTORY wi, WORKORDER wo, WORKORDERLINE wol "
				+ "where wol.WORKORDERLINE_ID = ? and wol.WORKORDER_ID = wo.WORKORDER_ID and wi.WEAREREMPLOYMENT_ID = wo.WEAREREMPLOYMENT_LINK_ID "
				+ "and wi.PRODUCT_ID = wol.PRODUCT_LINK_ID and wi.SIZEDEFINITION_ID = wol.SIZEDEFINITION_LINK_ID and wi.FINISHINGMETHOD_ID = wol.FINISHINGMETHOD_ID "
				+ "order by wi.WEARERINVENTORY_ID desc", workOrderLineID);
		// The query sorts in descending order, so the highest matching ID wins: with 12 and 15
		// found, 15 is returned, and -1 means nothing matched.
		return ids.isEmpty() ? -1 : ids.get(0).longValue();
	}
}
