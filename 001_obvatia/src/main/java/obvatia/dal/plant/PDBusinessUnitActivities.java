/*
 * Maps BusinessUnitActivities to rows of BUSINESSUNITACTIVITIES in two ways. It is a standalone
 * delegate whose create, store and loadInfo use the SQL set in the constructor. Through PDPOChild
 * it also serves as the child list of a business unit. bind and readDataIntoObject follow one
 * column order, that of FIELDS, for writing and for reading. select adds the activity id, the
 * activity code and the invoicing business unit's code to each row and loads the activity
 * descriptions; loadAll and loadBUA are thin filters over select. The child-side create and store
 * first force the business unit to the parent id and then delegate to the standalone versions.
 */
package obvatia.dal.plant;

import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.BusinessUnitActivities;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PDPOChild;
import obvatia.bl.PersistentObject;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence of BusinessUnitActivities (table BUSINESSUNITACTIVITIES).
 */
@Repository
public class PDBusinessUnitActivities extends PDPOChild<BusinessUnitActivities> implements IPDBusinessUnitActivities
{
	/**
	 * bind writes these columns in this order after the id, and readDataIntoObject reads them in
	 * the same order; select relies on FIELDS ending at column 6.
	 */
	static final String FIELDS = "BUSINESSUNITACTIVITIES_ID, BUSINESSUNIT_ID, CODE, INVOICEDBYBUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP";

	/**
	 * Loads the descriptions for an activity id from ACTIVITY_DESC; select calls it once per row.
	 */
	private final DescriptionObjectPDHelper activityDescriptions = new DescriptionObjectPDHelper("ACTIVITY_DESC");

	public PDBusinessUnitActivities()
	{
		TABLE_FIELDS = FIELDS;
		// getParams(6) matches the six columns of FIELDS.
		CREATE = "insert into BUSINESSUNITACTIVITIES (" + FIELDS + ") values (" + getParams(6) + ")";
		LOAD = "select " + FIELDS + " from BUSINESSUNITACTIVITIES where BUSINESSUNITACTIVITIES_ID = ?";
		STORE = "update BUSINESSUNITACTIVITIES set BUSINESSUNIT_ID = ?, CODE = ?, INVOICEDBYBUSINESSUNIT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where BUSINESSUNITACTIVITIES_ID = ?";
		REMOVE = "delete from BUSINESSUNITACTIVITIES where BUSINESSUNITACTIVITIES_ID = ?";
		// Reads the row's last writer and timestamp and, through for update, locks the row.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from BUSINESSUNITACTIVITIES where BUSINESSUNITACTIVITIES_ID = ? for update";
	}

	private int bind(PreparedStatement stmt, int i, BusinessUnitActivities o, long sysUserID) throws SQLException
	{
		// getBusinessUnit() must not be null here; the child-side create and store make sure it is
		// set.
		stmt.setLong(i++, o.getBusinessUnit().getID());
		stmt.setString(i++, o.getCode());
		// A missing invoicing business unit, or one whose id is 0 or less, is written as SQL NULL.
		if (o.getInvoicedbyBussinesUnit() == null || o.getInvoicedbyBussinesUnit().getID() <= 0) stmt.setNull(i++, Types.NUMERIC); else stmt.setLong(i++, o.getInvoicedbyBussinesUnit().getID());
		stmt.setLong(i++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(i++, now);
		// The object gets the same user and timestamp that were written, so it matches the row
		// without a reload.
		o.setSystemUserID(sysUserID);
		o.setTimestamp(now);
		return i;
	}

	/**
	 * Reads the columns of FIELDS from index on into the object; returns the index after them.
	 */
	public int readDataIntoObject(ResultSet rs, BusinessUnitActivities o, int index) throws SQLException
	{
		int i = index;
		// Example: starting at index 1, this reads columns 1 to 6 and returns 7.
		o.setID(rs.getLong(i++));
		o.setBusinessUnit(new BusinessUnit(rs.getLong(i++)));
		o.setCode(rs.getString(i++));
		{ long id = rs.getLong(i++); o.setInvoicedbyBussinesUnit(rs.wasNull() ? null : new BusinessUnit(id)); }
		o.setSystemUserID(rs.getLong(i++));
		o.setTimestamp(rs.getTimestamp(i++));
		return i;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, BusinessUnitActivities obj, long sysUserID) throws Exception
	{
		long id = getTableNextID(conn, "BUSINESSUNITACTIVITIES");
		// The id is set on obj before binding, so callers see it on the object as well as in the
		// return value.
		obj.setID(id);
		stmt.setLong(1, id);
		// Fills parameters 2 to 6.
		bind(stmt, 2, obj, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, BusinessUnitActivities obj, long sysUserID) throws Exception
	{
		int i = bind(stmt, 1, obj, sysUserID);
		// bind returns 6, the position of the where parameter.
		stmt.setLong(i, obj.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, BusinessUnitActivities obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// LOAD selects FIELDS, so the row is read from column 1 onward, id included.
			readDataIntoObject(rs, obj, 1);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * The rows of the query (columns FIELDS first), with its parameters.
	 */
	ArrayList<BusinessUnitActivities> select(Transaction trans, String where, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<BusinessUnitActivities> result = new ArrayList<BusinessUnitActivities>();
		try
		{
			// Columns 1 to 6 are FIELDS, column 7 is ACTIVITY_ID, column 8 the activity code and
			// column 9 the invoicing business unit's code. where is appended verbatim, so it must
			// start with where or be empty.
			stmt = trans.getConnection().prepareStatement("select " + FIELDS + ", ACTIVITY_ID, (select A.CODE from ACTIVITY A where A.ACTIVITY_ID = BUSINESSUNITACTIVITIES.ACTIVITY_ID), "
					+ "(select B.CODE from BUSINESSUNIT B where B.BUSINESSUNIT_ID = BUSINESSUNITACTIVITIES.INVOICEDBYBUSINESSUNIT_ID) from BUSINESSUNITACTIVITIES " + where);
			// setObject binds the parameters in order and leaves the SQL type to the driver, based
			// on each Java type.
			for (int p = 0; p < params.length; p++)
				stmt.setObject(p + 1, params[p]);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				BusinessUnitActivities o = new BusinessUnitActivities();
				int i = readDataIntoObject(rs, o, 1);
				// the activity of the row gives its code and descriptions
				long activityID = rs.getLong(i);
				if (!rs.wasNull())
				{
					// The activity code replaces the CODE column read earlier; a row without an
					// activity keeps its own CODE.
					o.setCode(rs.getString(i + 1));
					// Each row triggers a further descriptions lookup on the same connection.
					o.setAllDescriptions(activityDescriptions.loadDescriptions(trans.getConnection(), activityID));
				}
				// the invoicing business unit shows with its code
				if (o.getInvoicedbyBussinesUnit() != null)
					o.getInvoicedbyBussinesUnit().setCode(rs.getString(i + 2));
				result.add(o);
			}
		}
		catch (Exception e)
		{
			// Any failure, including one from the descriptions lookup, goes to
			// ExceptionHandlerServer.handle; rs and stmt are closed in every case.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The activities of a business unit.
	 */
	public ArrayList<BusinessUnitActivities> loadAll(Transaction trans, long businessUnitID) throws ServerArchipelException
	{
		// Sorted by the row's CODE column, not by the activity code that select may put in its
		// place.
		return select(trans, "where BUSINESSUNIT_ID = ? order by CODE", businessUnitID);
	}

	/**
	 * The row of the activity at the business unit; null when it has none.
	 */
	public BusinessUnitActivities loadBUA(Transaction trans, long activityID, long businessUnitID) throws ServerArchipelException
	{
		// There is no order by, so when several rows match, which one comes first is not fixed.
		ArrayList<BusinessUnitActivities> rows = select(trans, "where ACTIVITY_ID = ? and BUSINESSUNIT_ID = ?", activityID, businessUnitID);
		return rows.isEmpty() ? null : rows.get(0);
	}

	protected long getParentID(PersistentObject po)
	{
		BusinessUnitActivities a = (BusinessUnitActivities) po;
		// -1 stands for no parent business unit.
		return (a.getBusinessUnit() == null) ? -1 : a.getBusinessUnit().getID();
	}

	protected String getErrorMessage(PersistentObject po)
	{
		return "BusinessUnitActivities " + ((BusinessUnitActivities) po).getCode();
	}

	protected long create(PreparedStatement stmt, long parentID, BusinessUnitActivities po, long sysUserID) throws Exception
	{
		// The parent id wins over whatever business unit the object carried, so the row is stored
		// under that parent.
		if (po.getBusinessUnit() == null || po.getBusinessUnit().getID() != parentID)
			po.setBusinessUnit(new BusinessUnit(parentID));
		// Uses the statement's own connection, so the next id is drawn on the same connection that
		// runs the insert.
		return create(stmt.getConnection(), stmt, po, sysUserID);
	}

	protected void store(PreparedStatement stmt, long parentID, BusinessUnitActivities po, long sysUserID) throws Exception
	{
		// As in create, the parent id replaces a missing or different business unit before the
		// update.
		if (po.getBusinessUnit() == null || po.getBusinessUnit().getID() != parentID)
			po.setBusinessUnit(new BusinessUnit(parentID));
		store(stmt.getConnection(), stmt, po, sysUserID);
	}
}
