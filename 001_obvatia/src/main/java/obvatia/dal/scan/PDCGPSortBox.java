/*
 * Maps CGPSORTBOX rows to CGPSortBox objects and answers the queries that choose a sort box for a
 * garment. The constructor sets the inherited statement strings. loadInfo reads those statements
 * by column position, and create and store both go through createOrStore, which binds in the order
 * of FIELDS. The query methods run their own SQL on the caller's Transaction. Except for getUnique
 * when a box carries its own workstation, they limit boxes to the session's workstation through
 * getWorkstationID. Errors go to ExceptionHandlerServer.handle; if it returns, the methods fall
 * back to 0, -1 or null.
 */
package obvatia.dal.scan;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Route;
import obvatia.bl.scan.CGPBatch;
import obvatia.bl.scan.CGPSortBox;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * Persistence of CGPSortBox: the rows of table CGPSORTBOX, the boxes a CGP workstation sorts the
 * garments of a customer into (status 0 open), numbered per workstation.
 */
@Repository
public class PDCGPSortBox extends PersistenceDelegate<CGPSortBox> implements IPDCGPSortBox
{
	/**
	 * Column order shared by CREATE and LOAD. loadInfo reads by position and createOrStore binds
	 * by position, so a new column must go in the same place in FIELDS, in both methods and in
	 * STORE, which lists the columns after the key by name.
	 */
	private static final String FIELDS = "CGPSORTBOX_ID, CUSTOMER_ID, CUSTOMERNUMBER, DELIVERYDATE, ROUTE_ID, BOXNUMBER, CGPBATCH_ID, ROUTENUMBER, SORTSTRING, STATUS, "
			+ "STOPNUMBER, VOLUME, WORKSTATION_ID, SYSTEMUSER_ID, TIMESTAMP";

	/** The volume a box holds when the plant has no system setting CGPBOXVOLUME. */
	private static final float DEFAULT_BOX_VOLUME = 100f;

	public PDCGPSortBox()
	{
		TABLENAME = "CGPSORTBOX";
		TABLENAME_ID = "CGPSORTBOX_ID";
		// The count passed to getParams matches the 15 columns of FIELDS.
		CREATE = "insert into CGPSORTBOX (" + FIELDS + ") values (" + getParams(15) + ")";
		LOAD = "select " + FIELDS + " from CGPSORTBOX where CGPSORTBOX_ID = ?";
		// STORE takes the same 14 values an insert binds after the key, then the key last for the
		// where clause, which is the order createOrStore binds for an update.
		STORE = "update CGPSORTBOX set CUSTOMER_ID = ?, CUSTOMERNUMBER = ?, DELIVERYDATE = ?, ROUTE_ID = ?, BOXNUMBER = ?, CGPBATCH_ID = ?, ROUTENUMBER = ?, "
				+ "SORTSTRING = ?, STATUS = ?, STOPNUMBER = ?, VOLUME = ?, WORKSTATION_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CGPSORTBOX_ID = ?";
		REMOVE = "delete from CGPSORTBOX where CGPSORTBOX_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, CGPSortBox obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// A missing row raises an SQLException carrying NO_DATA_FOUND, so obj is never left
			// half filled from an empty result.
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// Column 1 is the key, which obj already holds, so reading starts at column 2.
			int index = 2;
			// getLong gives 0 for a NULL column; wasNull tells the two apart, so a NULL foreign
			// key becomes a null reference rather than an object with ID 0.
			long id = rs.getLong(index++);
			obj.setCustomer(rs.wasNull() ? null : new Customer(id));
			obj.setCustomerNumber(rs.getLong(index++));
			obj.setDeliveryDate(rs.getDate(index++));
			id = rs.getLong(index++);
			obj.setRoute(rs.wasNull() ? null : new Route(id));
			obj.setBoxNumber(rs.getInt(index++));
			id = rs.getLong(index++);
			obj.setCgpBatch(rs.wasNull() ? null : new CGPBatch(id));
			obj.setRouteNumber(rs.getInt(index++));
			obj.setSortString(rs.getString(index++));
			obj.setStatus(rs.getInt(index++));
			obj.setStopNumber(rs.getInt(index++));
			obj.setVolume(rs.getFloat(index++));
			id = rs.getLong(index++);
			obj.setWorkstation(rs.wasNull() ? null : new Workstation(id));
			obj.setSystemUserID(rs.getLong(index++));
			obj.setTimestamp(rs.getTimestamp(index++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, CGPSortBox obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, CGPSortBox obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	/**
	 * On insert, the new ID takes slot 1 and the 14 values follow, 15 in all. On update, the same
	 * 14 values come first and the key goes 15th. An insert returns the new ID and an update
	 * returns 0.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, CGPSortBox obj, long sysUserID, boolean createOperation) throws Exception
	{
		long id = 0;
		int index = 1;
		if (createOperation)
		{
			// The ID is set on obj before the insert runs, so obj keeps it even if executeUpdate
			// throws.
			id = getTableNextID(conn, "CGPSORTBOX");
			obj.setID(id);
			stmt.setLong(index++, id);
		}
		// A missing reference is passed as -1, which setID turns into SQL NULL.
		setID(stmt, index++, obj.getCustomer() == null ? -1 : obj.getCustomer().getID());
		stmt.setLong(index++, obj.getCustomerNumber());
		stmt.setDate(index++, obj.getDeliveryDate());
		setID(stmt, index++, obj.getRoute() == null ? -1 : obj.getRoute().getID());
		stmt.setInt(index++, obj.getBoxNumber());
		setID(stmt, index++, obj.getCgpBatch() == null ? -1 : obj.getCgpBatch().getID());
		stmt.setInt(index++, obj.getRouteNumber());
		stmt.setString(index++, obj.getSortString());
		stmt.setInt(index++, obj.getStatus());
		stmt.setInt(index++, obj.getStopNumber());
		stmt.setFloat(index++, obj.getVolume());
		setID(stmt, index++, obj.getWorkstation() == null ? -1 : obj.getWorkstation().getID());
		stmt.setLong(index++, sysUserID);
		// One timestamp goes into the row and, only after the statement succeeded, into obj, so
		// both agree.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		if (!createOperation)
			stmt.setLong(index++, obj.getID());
		int rows = stmt.executeUpdate();
		// An update that touches no row means the key is gone and raises NO_DATA_FOUND.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		obj.setTimestamp(now);
		return id;
	}

	/**
	 * An ID that is 0 or below, including the -1 callers use for none, binds SQL NULL; a positive
	 * ID binds as a number.
	 */
	private static void setID(PreparedStatement stmt, int index, long id) throws SQLException
	{
		if (id > 0)
			stmt.setLong(index, id);
		else
			stmt.setNull(index, Types.NUMERIC);
	}

	/**
	 * -1 when the session has no workstation. The result is bound directly into WORKSTATION_ID
	 * filters, so such a session matches only rows whose WORKSTATION_ID is -1.
	 */
	private long getWorkstationID()
	{
		return getSession().getWorkstation() != null ? getSession().getWorkstation().getID() : -1;
	}

	@Override
	public boolean existsCGPSortBox(Transaction trans, long cgpSortBoxID) throws ServerArchipelException
	{
		// selectLong returns 0 when handle returns after an error, so a failed query reads as
		// absent.
		return selectLong(trans, "select count(*) from CGPSORTBOX where CGPSORTBOX_ID = ?", cgpSortBoxID) > 0;
	}

	/**
	 * The customer's open box (of the sort string, when given) of the session's workstation that
	 * holds the fewest extra bags.
	 */
	@Override
	public int getBoxNumberWithFewestExtraBags(Transaction trans, long customerID, String sortString) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// A correlated subquery counts, per box, the linked items whose product has EXTRABAG =
			// 'Y'. Ordering by that count and then by box number picks the lowest numbered of the
			// boxes with the fewest. Example: boxes 3 and 5 with one extra bag each and box 4 with
			// two give 3.
			stmt = trans.getConnection().prepareStatement("select sb.BOXNUMBER, (select count(*) from CGPSORTBOXUNIQUEITEM sbui, UNIQUEITEM ui, PRODUCT p "
					+ "where sbui.CGPSORTBOX_ID = sb.CGPSORTBOX_ID and sbui.UNIQUEITEM_ID = ui.UNIQUEITEM_ID and ui.PRODUCT_ID = p.PRODUCT_ID and p.EXTRABAG = 'Y') EXTRABAGS "
					+ "from CGPSORTBOX sb where sb.CUSTOMER_ID = ? and sb.STATUS = 0 and sb.WORKSTATION_ID = ?"
					+ (sortString != null ? " and sb.SORTSTRING = ?" : "") + " order by 2, sb.BOXNUMBER");
			stmt.setLong(1, customerID);
			stmt.setLong(2, getWorkstationID());
			// The third parameter exists only when the sort string clause was appended; with a
			// null sort string, every sort string matches.
			if (sortString != null)
				stmt.setString(3, sortString);
			rs = stmt.executeQuery();
			// 0 when the customer has no open box at the workstation.
			return rs.next() ? rs.getInt(1) : 0;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	/**
	 * The highest box number of the session's workstation (0 when it has none).
	 */
	@Override
	public int getMaxBoxNumber(Transaction trans) throws ServerArchipelException
	{
		// nvl turns the max over no rows into 0, so a workstation without boxes gives 0.
		return (int) selectLong(trans, "select nvl(max(BOXNUMBER), 0) from CGPSORTBOX where WORKSTATION_ID = ?", getWorkstationID());
	}

	/**
	 * The lowest number of the customer's open boxes with the sort string at the session's
	 * workstation that still have room for the volume (a box holds the plant's CGPBOXVOLUME); 0
	 * when none has.
	 */
	@Override
	public int getMinBoxNumberWhereThisFits(Transaction trans, long customerID, String sortString, float volume) throws ServerArchipelException
	{
		// The default stays when the setting is 0 or below, or when reading it throws; a failure
		// is only logged and the search goes on.
		float boxVolume = DEFAULT_BOX_VOLUME;
		try
		{
			int setting = AppServer.getInstance().getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "CGPBOXVOLUME");
			if (setting > 0)
				boxVolume = setting;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handleWithLogOnly(e, "System setting CGPBOXVOLUME not found, a box holds " + DEFAULT_BOX_VOLUME);
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// nvl on both sides lets a null sort string match boxes without one, which a plain =
			// could not, since NULL never equals NULL. nvl(VOLUME, 0) treats an unset volume as
			// empty. Example: with a box volume of 100 and 70 in a box, an item of 25 fits (95)
			// but one of 40 does not (110).
			stmt = trans.getConnection().prepareStatement("select min(BOXNUMBER) from CGPSORTBOX where CUSTOMER_ID = ? and STATUS = 0 and WORKSTATION_ID = ? "
					+ "and nvl(SORTSTRING, ' ') = nvl(?, ' ') and nvl(VOLUME, 0) + ? <= ?");
			stmt.setLong(1, customerID);
			stmt.setLong(2, getWorkstationID());
			stmt.setString(3, sortString);
			stmt.setFloat(4, volume);
			stmt.setFloat(5, boxVolume);
			rs = stmt.executeQuery();
			// min over no rows still yields one row holding NULL, which getInt reads as 0, so 0
			// also means that no box fits.
			return rs.next() ? rs.getInt(1) : 0;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	/**
	 * The box the garment lies in, or null.
	 */
	@Override
	public CGPSortBox getSortBoxForUniqueItem(Transaction trans, long uniqueItemID) throws ServerArchipelException
	{
		// max picks a single box if the item is linked to several, the one with the highest ID;
		// nvl gives 0 when the item is in none.
		long id = selectLong(trans, "select nvl(max(CGPSORTBOX_ID), 0) from CGPSORTBOXUNIQUEITEM where UNIQUEITEM_ID = ?", uniqueItemID);
		if (id <= 0)
			return null;
		CGPSortBox sortBox = new CGPSortBox(id);
		loadInfo(trans, sortBox);
		return sortBox;
	}

	/**
	 * The ID of the box with the number at the box's workstation.
	 */
	@Override
	public long getUnique(Transaction trans, CGPSortBox sortBox) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Sorted by ID descending so that, when a number repeats at a workstation, the newest
			// box wins.
			stmt = trans.getConnection().prepareStatement("select CGPSORTBOX_ID from CGPSORTBOX where BOXNUMBER = ? and WORKSTATION_ID = ? order by CGPSORTBOX_ID desc");
			stmt.setInt(1, sortBox.getBoxNumber());
			// The box's own workstation is used when set; otherwise the session's is used.
			stmt.setLong(2, sortBox.getWorkstation() != null ? sortBox.getWorkstation().getID() : getWorkstationID());
			rs = stmt.executeQuery();
			// -1 when no box has that number at the workstation.
			return rs.next() ? rs.getLong(1) : -1;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return -1;
	}

	@Override
	public void removeIfEmpty(Transaction trans, long sortBoxID) throws ServerArchipelException
	{
		// The box is deleted only when no CGPSORTBOXUNIQUEITEM row refers to it any more.
		if (selectLong(trans, "select count(*) from CGPSORTBOXUNIQUEITEM where CGPSORTBOX_ID = ?", sortBoxID) == 0)
			remove(trans, sortBoxID);
	}

	/**
	 * Adds the volume (a negative one takes it off) to the box with the number at the session's
	 * workstation.
	 */
	@Override
	public void updateVolume(Transaction trans, float volume, int boxNumber) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			// The addition happens in SQL on the stored value, so the caller needs no loaded box,
			// and a NULL volume counts as 0. Every box with that number at the session's
			// workstation is changed.
			stmt = trans.getConnection().prepareStatement("update CGPSORTBOX set VOLUME = nvl(VOLUME, 0) + ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
					+ "where BOXNUMBER = ? and WORKSTATION_ID = ?");
			stmt.setFloat(1, volume);
			stmt.setLong(2, trans.getSysUserID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setInt(4, boxNumber);
			stmt.setLong(5, getWorkstationID());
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
	 * Returns the first column of the first row of a one-parameter query. It returns 0 when there
	 * is no row, or when handle returns after an error.
	 */
	private long selectLong(Transaction trans, String sql, long parameter) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement(sql);
			stmt.setLong(1, parameter);
			rs = stmt.executeQuery();
			return rs.next() ? rs.getLong(1) : 0;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return 0;
	}
}
