/*
 * Maps the links between unique items and bundles to and from UNIQUEBUNDLEITEMLINK. Loading joins
 * UNIQUEITEM so the linked item stub gets its primary ID as well as its key; creating and storing
 * share createOrStore. updateUniqueItem writes the other side of the link, the item's current
 * bundle in UNIQUEITEM, as a separate statement on the transaction's connection.
 */
package obvatia.dal.scan;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.scan.UniqueBundle;
import obvatia.bl.scan.UniqueBundleItemLink;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * Persistence of UniqueBundleItemLink: the rows of table UNIQUEBUNDLEITEMLINK (the name the scan
 * procedures look the links up under), an item (UNIQUEITEM_LINK_ID) in a bundle.
 */
@Repository
public class PDUniqueBundleItemLink extends PersistenceDelegate<UniqueBundleItemLink> implements IPDUniqueBundleItemLink
{
	public PDUniqueBundleItemLink()
	{
		TABLENAME = "UNIQUEBUNDLEITEMLINK";
		TABLENAME_ID = "UNIQUEBUNDLEITEMLINK_ID";
		// Six placeholders, in the order createOrStore binds for an insert.
		CREATE = "insert into UNIQUEBUNDLEITEMLINK (UNIQUEBUNDLEITEMLINK_ID, BUNDLESCANDATE, UNIQUEITEM_LINK_ID, UNIQUEBUNDLE_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		// the item comes with its primary ID (the bundle scans look the item up by it)
		LOAD = "select L.UNIQUEBUNDLEITEMLINK_ID, L.BUNDLESCANDATE, L.UNIQUEITEM_LINK_ID, L.UNIQUEBUNDLE_ID, L.SYSTEMUSER_ID, L.TIMESTAMP, U.PRIMARYID "
				+ "from UNIQUEBUNDLEITEMLINK L left outer join UNIQUEITEM U on U.UNIQUEITEM_ID = L.UNIQUEITEM_LINK_ID where L.UNIQUEBUNDLEITEMLINK_ID = ?";
		// Five values, then the key; the join in LOAD is read-only and has no counterpart here.
		STORE = "update UNIQUEBUNDLEITEMLINK set BUNDLESCANDATE = ?, UNIQUEITEM_LINK_ID = ?, UNIQUEBUNDLE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEBUNDLEITEMLINK_ID = ?";
		REMOVE = "delete from UNIQUEBUNDLEITEMLINK where UNIQUEBUNDLEITEMLINK_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, UniqueBundleItemLink obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// column 1 is the key, which the object holds already
			int index = 2;
			// BUNDLESCANDATE is read as a timestamp, so the time of day is kept.
			obj.setBundleScanDate(rs.getTimestamp(index++));
			long uniqueItemID = rs.getLong(index++);
			obj.setUniqueItem(rs.wasNull() ? null : new UniqueItem(uniqueItemID));
			long uniqueBundleID = rs.getLong(index++);
			obj.setUniqueBundle(rs.wasNull() ? null : new UniqueBundle(uniqueBundleID));
			obj.setSystemUserID(rs.getLong(index++));
			obj.setTimestamp(rs.getTimestamp(index++));
			// Column 7, U.PRIMARYID, is read only when the link has an item; with no item the left
			// outer join gives NULL there anyway.
			if (obj.getUniqueItem() != null)
				obj.getUniqueItem().setPrimaryID(rs.getString(index++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, UniqueBundleItemLink obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, UniqueBundleItemLink obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	/**
	 * Insert and update bind the same values; the key comes first for an insert and last, in the
	 * where clause, for an update.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, UniqueBundleItemLink obj, long sysUserID, boolean createOperation) throws Exception
	{
		long id = 0;
		int index = 1;
		if (createOperation)
		{
			// Key from the UNIQUEBUNDLEITEMLINK counter, set on obj before the insert.
			id = getTableNextID(conn, "UNIQUEBUNDLEITEMLINK");
			obj.setID(id);
			stmt.setLong(index++, id);
		}
		stmt.setTimestamp(index++, obj.getBundleScanDate());
		if (obj.getUniqueItem() != null)
			stmt.setLong(index++, obj.getUniqueItem().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (obj.getUniqueBundle() != null)
			stmt.setLong(index++, obj.getUniqueBundle().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setLong(index++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		if (!createOperation)
			stmt.setLong(index++, obj.getID());
		// An update that matched no row raises NO_DATA_FOUND.
		int rows = stmt.executeUpdate();
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		obj.setTimestamp(now);
		return id;
	}

	/**
	 * Makes the bundle the item's current bundle.
	 */
	@Override
	public void updateUniqueItem(Transaction trans, long uniqueItemID, long uniqueBundleID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			// Only CURRENTUNIQUEBUNDLE_ID changes; the item's user and timestamp stay as they
			// were, and an unknown item ID updates nothing without error.
			stmt = trans.getConnection().prepareStatement("update UNIQUEITEM set CURRENTUNIQUEBUNDLE_ID = ? where UNIQUEITEM_ID = ?");
			stmt.setLong(1, uniqueBundleID);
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

	/** Criteria fields: uniqueBundle, uniqueItem; others are named as their columns. */
	@Override
	public String getDBColumnByProperty(String property)
	{
		if ("uniqueBundle".equals(property))
			return "UNIQUEBUNDLE_ID";
		if ("uniqueItem".equals(property))
			return "UNIQUEITEM_LINK_ID";
		return property;
	}
}
