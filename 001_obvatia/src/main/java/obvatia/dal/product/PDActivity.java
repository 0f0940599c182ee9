/*
 * Maps Activity objects to ACTIVITY rows and keeps their descriptions in ACTIVITY_DESC through a
 * DescriptionObjectPDHelper. The base class prepares the statement text set in the constructor and
 * hands it to loadInfo, create and store, which bind parameters in the same column order as that
 * text. Create and store share one routine that writes the row and then its descriptions. Removal
 * first clears the description rows. getActivityDefined resolves the activity of a product through
 * its product group, or else of a weighing category.
 */
package obvatia.dal.product;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import obvatia.bl.product.Activity;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * Persistence of Activity: the rows of table ACTIVITY (descriptions in ACTIVITY_DESC).
 */
@Repository
public class PDActivity extends PersistenceDelegate<Activity> implements IPDActivity
{
	private final DescriptionObjectPDHelper pdDescriptionObject;

	/**
	 * CREATE and STORE list the ID column last, so createOrStore can bind both statements with one
	 * sequence of parameters.
	 */
	public PDActivity()
	{
		TABLENAME = "ACTIVITY";
		TABLENAME_ID = "ACTIVITY_ID";
		CREATE = "insert into ACTIVITY (CODE, SYSTEMUSER_ID, TIMESTAMP, ACTIVITY_ID) values (" + getParams(4) + ")";
		LOAD = "select ACTIVITY_ID, CODE, SYSTEMUSER_ID, TIMESTAMP from ACTIVITY where ACTIVITY_ID = ?";
		STORE = "update ACTIVITY set CODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ACTIVITY_ID = ?";
		REMOVE = "delete from ACTIVITY where ACTIVITY_ID = ?";
		pdDescriptionObject = new DescriptionObjectPDHelper("ACTIVITY_DESC");
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, Activity obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// Column 1 is ACTIVITY_ID, which the object already holds, so reading starts at column
			// 2.
			int index = 2;
			obj.setCode(rs.getString(index++));
			obj.setSystemUserID(rs.getLong(index++));
			obj.setTimestamp(rs.getTimestamp(index++));
			// Descriptions come from a separate query on the same connection, keyed by the
			// activity ID.
			obj.setAllDescriptions(pdDescriptionObject.loadDescriptions(conn, obj.getID()));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, Activity obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, Activity obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	private long createOrStore(Connection conn, PreparedStatement stmt, Activity obj, long sysUserID, boolean createOperation) throws Exception
	{
		// A new row takes the next ID of ACTIVITY. An update keeps the object's own ID, which the
		// WHERE clause binds as parameter 4.
		long id = createOperation ? getTableNextID(conn, "ACTIVITY") : obj.getID();
		int index = 1;
		stmt.setString(index++, obj.getCode());
		stmt.setLong(index++, sysUserID);
		// One timestamp is both written to the row and set on the object, so the object matches
		// what was stored.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		stmt.setLong(index++, id);
		int rows = stmt.executeUpdate();
		// An update that touches no row means the activity no longer exists. It is reported as
		// NO_DATA_FOUND, and the descriptions are not written.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		obj.setID(id);
		obj.setTimestamp(now);
		// Descriptions are written after the row so that they refer to an ID that exists,
		// including a freshly created one.
		pdDescriptionObject.storeDescriptions(conn, id, sysUserID, obj.getAllDescriptions());
		// Only a create reports the new ID. A store returns 0.
		return createOperation ? id : 0;
	}

	@Override
	protected void actionsBeforeRemovePO(Transaction trans, long id) throws ServerArchipelException
	{
		// The description rows are deleted before the activity row so that none is left referring
		// to the removed ID.
		removeRecords(trans, "ACTIVITY_DESC", "ACTIVITY_ID", id);
	}

	/**
	 * The activity of a statistics line: that of the product's group for a product, else that of
	 * the weighing category; 0 when none is defined.
	 */
	@Override
	public long getActivityDefined(Transaction trans, long productID, long weighingCategoryID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// A positive productID takes precedence, and weighingCategoryID is then ignored. For
			// example, product 12 whose group has activity 5 gives 5 whatever category is passed.
			// A group without an activity gives 0, and there is no fall back to the category.
			if (productID > 0)
			{
				stmt = trans.getConnection().prepareStatement("select PG.ACTIVITY_ID from PRODUCT P, PRODUCTGROUP PG where P.PRODUCT_ID = ? "
						+ "and PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID and PG.ACTIVITY_ID is not null");
				stmt.setLong(1, productID);
			}
			else
			{
				stmt = trans.getConnection().prepareStatement("select ACTIVITY_ID from WEIGHINGCATEGORY where WEIGHINGCATEGORY_ID = ? and ACTIVITY_ID is not null");
				stmt.setLong(1, weighingCategoryID);
			}
			rs = stmt.executeQuery();
			// The "is not null" filter means an unset activity yields no row, and therefore 0.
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
