/*
 * Maps active stock locations to and from table ACTIVESTOCKLOCATION and finds a free one for
 * storing an item. The constructor sets the table name, key and statements. loadInfo, create and
 * store read or bind the same six columns by position, and createOrStore serves both insert and
 * update. getAvailableActiveStockLocation picks one key by query, then fills a new object through
 * loadInfo in the same transaction.
 */
package obvatia.dal.scan;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.scan.ActiveStockLocation;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of ActiveStockLocation: the rows of table ACTIVESTOCKLOCATION.
 */
@Repository
public class PDActiveStockLocation extends PersistenceDelegate<ActiveStockLocation> implements IPDActiveStockLocation
{
	public PDActiveStockLocation()
	{
		TABLENAME = "ACTIVESTOCKLOCATION";
		TABLENAME_ID = "ACTIVESTOCKLOCATION_ID";
		CREATE = "insert into ACTIVESTOCKLOCATION (ACTIVESTOCKLOCATION_ID, LOCATION, SECTION, UNIQUEID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		LOAD = "select ACTIVESTOCKLOCATION_ID, LOCATION, SECTION, UNIQUEID, SYSTEMUSER_ID, TIMESTAMP from ACTIVESTOCKLOCATION where ACTIVESTOCKLOCATION_ID = ?";
		STORE = "update ACTIVESTOCKLOCATION set LOCATION = ?, SECTION = ?, UNIQUEID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ACTIVESTOCKLOCATION_ID = ?";
		REMOVE = "delete from ACTIVESTOCKLOCATION where ACTIVESTOCKLOCATION_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, ActiveStockLocation obj) throws Exception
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
			obj.setLocation(rs.getString(index++));
			obj.setSection(rs.getString(index++));
			obj.setUniqueID(rs.getString(index++));
			obj.setSystemUserID(rs.getLong(index++));
			obj.setTimestamp(rs.getTimestamp(index++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, ActiveStockLocation obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, ActiveStockLocation obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	/**
	 * Insert and update bind the same values; the key comes first for an insert and last, in the
	 * where clause, for an update.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, ActiveStockLocation obj, long sysUserID, boolean createOperation) throws Exception
	{
		long id = 0;
		// On insert the key is parameter 1, location 2 and timestamp 6; on update location starts
		// at 1, timestamp is 5 and the key moves to 6.
		int index = 1;
		if (createOperation)
		{
			// The object holds the new ID before executeUpdate runs, so a failed insert still
			// leaves it set. On update the key comes from the object instead.
			id = getTableNextID(conn, "ACTIVESTOCKLOCATION");
			obj.setID(id);
			stmt.setLong(index++, id);
		}
		stmt.setString(index++, obj.getLocation());
		stmt.setString(index++, obj.getSection());
		stmt.setString(index++, obj.getUniqueID());
		stmt.setLong(index++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		if (!createOperation)
			stmt.setLong(index++, obj.getID());
		int rows = stmt.executeUpdate();
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		// The object gets the new timestamp only after the statement succeeds and, for an update,
		// after a row was found. On failure it keeps its old value.
		obj.setTimestamp(now);
		return id;
	}

	/**
	 * The first free active stock location (no garment's unique ID in it and no unique item stored
	 * in it, as the storage scan stores one), by priority. The locations keep no size, owner or
	 * delivery limits of their own, so the garment's business unit, customer, product, size,
	 * dimensions, delivery schemes and days select none out; the
	 * caller checks the schemes and days of the location it gets
	 * (checkActiveStockLocationDeliverySchemeAndDay).
	 */
	@Override
	public ActiveStockLocation getAvailableActiveStockLocation(Transaction trans, long businessUnitID, long customerID, long productID, long sizeDefinitionID,
			int width, int length, String schemesIn, String daysIn) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Only the first row is used. Ordering by priority, then section, location and finally
			// the key makes the choice repeatable when locations tie. For example, two free
			// locations of the same priority in one section are taken in order of location.
			stmt = trans.getConnection().prepareStatement("select ASL.ACTIVESTOCKLOCATION_ID from ACTIVESTOCKLOCATION ASL where ASL.UNIQUEID is null "
					+ "and not exists (select 1 from UNIQUEITEM UI where UI.ACTIVESTOCKLOCATION_ID = ASL.ACTIVESTOCKLOCATION_ID) "
					+ "order by ASL.PRIORITY, ASL.SECTION, ASL.LOCATION, ASL.ACTIVESTOCKLOCATION_ID");
			rs = stmt.executeQuery();
			// No free location gives null, not an exception.
			if (!rs.next())
				return null;
			ActiveStockLocation asl = new ActiveStockLocation(rs.getLong(1));
			// The chosen row is loaded in the same transaction that found it free.
			loadInfo(trans, asl);
			return asl;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// Reached only when the handler returns without throwing, so the caller then gets null,
		// just as when no location is free.
		return null;
	}
}
