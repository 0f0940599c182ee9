/*
 * Keeps bundle sort boxes and the items in them. The generic create, store and loadInfo handle
 * only a box's user and timestamp columns, and removal first clears the box's
 * BUNDLESORTBOXCONTENTS rows through actionsBeforeRemovePO. getBundleSortBoxForScan is the scan
 * path: it derives the box key from the item and calls findBox, then createBox if no box is found.
 * It then moves the item into the chosen box and recounts the box, all on the transaction's
 * connection. findBox and createBox agree that a missing customer or finishing method is stored as
 * NULL and compared as -1.
 */
package obvatia.dal.scan;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * Persistence of the bundle sort boxes: a box (BUNDLESORTBOX) collects the items of one business
 * unit, customer, product, size and finishing method that the bundle sort scan sorts, until they
 * are bundled; its items are the rows of BUNDLESORTBOXCONTENTS (an item lies in one box at most).
 * Removing a box removes its contents.
 */
@Repository
public class PDBundleSortBox extends PersistenceDelegate<PersistentObject> implements IPDBundleSortBox
{
	public PDBundleSortBox()
	{
		TABLENAME = "BUNDLESORTBOX";
		TABLENAME_ID = "BUNDLESORTBOX_ID";
		// Only key, user and time are written here; a box's business unit, customer, product, size
		// and finishing method are set only by createBox.
		CREATE = "insert into BUNDLESORTBOX (BUNDLESORTBOX_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(3) + ")";
		LOAD = "select BUNDLESORTBOX_ID, SYSTEMUSER_ID, TIMESTAMP from BUNDLESORTBOX where BUNDLESORTBOX_ID = ?";
		STORE = "update BUNDLESORTBOX set SYSTEMUSER_ID = ?, TIMESTAMP = ? where BUNDLESORTBOX_ID = ?";
		REMOVE = "delete from BUNDLESORTBOX where BUNDLESORTBOX_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, PersistentObject obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// Reads columns 2 and 3 only; the box's key values and quantity are not loaded into
			// the object.
			obj.setSystemUserID(rs.getLong(2));
			obj.setTimestamp(rs.getTimestamp(3));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, PersistentObject obj, long sysUserID) throws Exception
	{
		// The key is taken first and bound at 1, then user at 2 and time at 3; the insert's row
		// count is not checked.
		long id = getTableNextID(conn, "BUNDLESORTBOX");
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setLong(1, id);
		stmt.setLong(2, sysUserID);
		stmt.setTimestamp(3, now);
		stmt.executeUpdate();
		obj.setID(id);
		obj.setTimestamp(now);
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, PersistentObject obj, long sysUserID) throws Exception
	{
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setLong(1, sysUserID);
		stmt.setTimestamp(2, now);
		stmt.setLong(3, obj.getID());
		// Zero updated rows means the box no longer exists and is reported as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		obj.setTimestamp(now);
	}

	@Override
	protected void actionsBeforeRemovePO(Transaction trans, long id) throws ServerArchipelException
	{
		// Runs with the id of the box being removed, so no content rows remain for it.
		execute(trans, "delete from BUNDLESORTBOXCONTENTS where BUNDLESORTBOX_ID = ?", id);
	}

	/**
	 * Puts the sorted item into a bundle sort box: the given box, or (bundleSortBoxID -1) the open
	 * box of the item's business unit, customer (the related customer of a customer-owned item),
	 * product, size and finishing method, which is made when there is none. The item leaves any
	 * other box it was in, and the box counts its items.
	 */
	@Override
	public void getBundleSortBoxForScan(Transaction trans, UniqueItem uniqueItem, long bundleSortBoxID) throws ServerArchipelException
	{
		long boxID = bundleSortBoxID;
		// A related customer takes precedence over the item's own customer; with neither, -1 below
		// stands for no customer.
		Customer customer = uniqueItem.getRelatedCustomer() != null ? uniqueItem.getRelatedCustomer() : uniqueItem.getCustomer();
		// An item without a business unit is sorted under the session's current business unit.
		long businessUnitID = uniqueItem.getBusinessUnit() != null ? uniqueItem.getBusinessUnit().getID() : getSession().getCurrentBusinessUnit().getID();
		long finishingMethodID = uniqueItem.getFinishingMethod() != null ? uniqueItem.getFinishingMethod().getID() : -1;
		// Only a bundleSortBoxID of 0 or less triggers the lookup; a positive id is used as given,
		// without checking its key values.
		if (boxID <= 0)
			boxID = findBox(trans, businessUnitID, customer != null ? customer.getID() : -1, uniqueItem.getProduct().getID(),
					uniqueItem.getSizeDefinition().getID(), finishingMethodID);
		// Still no box, so one is made with quantity 0; the next scan of a matching item then
		// finds it.
		if (boxID <= 0)
			boxID = createBox(trans, businessUnitID, customer != null ? customer.getID() : -1, uniqueItem.getProduct().getID(),
					uniqueItem.getSizeDefinition().getID(), finishingMethodID);

		PreparedStatement stmt = null;
		try
		{
			Connection con = trans.getConnection();
			Timestamp now = new Timestamp(System.currentTimeMillis());
			// Deleting by item id first keeps an item in one box at most; rescanning into the same
			// box deletes and reinserts its row.
			stmt = con.prepareStatement("delete from BUNDLESORTBOXCONTENTS where UNIQUEITEM_ID = ?");
			stmt.setLong(1, uniqueItem.getID());
			stmt.executeUpdate();
			// Each statement is closed before the variable takes the next one; finally closes only
			// the last.
			DbUtils.close(stmt);
			stmt = con.prepareStatement("insert into BUNDLESORTBOXCONTENTS (BUNDLESORTBOX_ID, UNIQUEITEM_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)");
			stmt.setLong(1, boxID);
			stmt.setLong(2, uniqueItem.getID());
			stmt.setLong(3, trans.getSysUserID());
			stmt.setTimestamp(4, now);
			stmt.executeUpdate();
			DbUtils.close(stmt);
			// The quantity is recounted from the content rows rather than incremented. Example: a
			// box with 4 rows that gets a new item ends with QUANTITY 5; a rescan of an item
			// already in it leaves 4.
			stmt = con.prepareStatement("update BUNDLESORTBOX b set QUANTITY = (select count(*) from BUNDLESORTBOXCONTENTS c "
					+ "where c.BUNDLESORTBOX_ID = b.BUNDLESORTBOX_ID), SYSTEMUSER_ID = ?, TIMESTAMP = ? where b.BUNDLESORTBOX_ID = ?");
			stmt.setLong(1, trans.getSysUserID());
			stmt.setTimestamp(2, now);
			stmt.setLong(3, boxID);
			stmt.executeUpdate();
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/** The oldest box for the business unit, customer (-1 none), product, size and finishing method (-1 none), or -1. */
	private long findBox(Transaction trans, long businessUnitID, long customerID, long productID, long sizeID, long finishingMethodID)
			throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// nvl maps NULL to -1, so a customer or finishing method of -1 matches boxes that have
			// none; ordering by key makes the oldest box win when several match.
			stmt = trans.getConnection().prepareStatement("select BUNDLESORTBOX_ID from BUNDLESORTBOX where BUSINESSUNIT_ID = ? "
					+ "and nvl(CUSTOMER_ID, -1) = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and nvl(FINISHINGMETHOD_ID, -1) = ? "
					+ "order by BUNDLESORTBOX_ID");
			stmt.setLong(1, businessUnitID);
			stmt.setLong(2, customerID);
			stmt.setLong(3, productID);
			stmt.setLong(4, sizeID);
			stmt.setLong(5, finishingMethodID);
			rs = stmt.executeQuery();
			if (rs.next())
				return rs.getLong(1);
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// Also the result when the handler returns after an exception.
		return -1;
	}

	private long createBox(Transaction trans, long businessUnitID, long customerID, long productID, long sizeID, long finishingMethodID)
			throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			Connection con = trans.getConnection();
			long id = getTableNextID(con, "BUNDLESORTBOX");
			stmt = con.prepareStatement("insert into BUNDLESORTBOX (BUNDLESORTBOX_ID, BUSINESSUNIT_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, "
					+ "FINISHINGMETHOD_ID, QUANTITY, CREATIONDATE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(10) + ")");
			Timestamp now = new Timestamp(System.currentTimeMillis());
			int index = 1;
			stmt.setLong(index++, id);
			stmt.setLong(index++, businessUnitID);
			// Ids of 0 or less are stored as NULL, which findBox's nvl compares as -1.
			if (customerID > 0)
				stmt.setLong(index++, customerID);
			else
				stmt.setNull(index++, Types.NUMERIC);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeID);
			if (finishingMethodID > 0)
				stmt.setLong(index++, finishingMethodID);
			else
				stmt.setNull(index++, Types.NUMERIC);
			// A new box starts at quantity 0; CREATIONDATE and TIMESTAMP share the same instant.
			stmt.setInt(index++, 0);
			stmt.setTimestamp(index++, now);
			stmt.setLong(index++, trans.getSysUserID());
			stmt.setTimestamp(index++, now);
			stmt.executeUpdate();
			return id;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
		return -1;
	}

	/**
	 * Runs one update with a single long bound at position 1; actionsBeforeRemovePO uses it to
	 * delete a box's contents.
	 */
	private void execute(Transaction trans, String sql, long id) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = trans.getConnection().prepareStatement(sql);
			stmt.setLong(1, id);
			stmt.executeUpdate();
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
}
