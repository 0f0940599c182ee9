/*
 * Persists seasons in SEASON, each optionally tied to a season type, and their week numbers in
 * SEASONWEEK. The row goes through createOrStore and loadInfo, while the weeks are written by the
 * after-create and after-store hooks through the transaction and read by loadDetails, so loadInfo
 * alone leaves them unset. The lookups share loadWhere, which gathers the ids and then loads each
 * season; loadAll and the product queries also load the weeks of each.
 * getAvailableWeeksForSeasonType works out which week numbers of a season type are still free.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import obvatia.bl.customer.Season;
import obvatia.bl.customer.SeasonType;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDSeason extends PersistenceDelegate<Season> implements IPDSeason
{
	public PDSeason()
	{
		TABLENAME = "SEASON";
		TABLENAME_ID = "SEASON_ID";
		// createOrStore and loadInfo bind and read these columns by position, so the order here
		// and there must stay the same; getParams(7) matches the seven CREATE columns.
		CREATE = "insert into SEASON (" +
				"SEASON_ID, SEASONTYPE_ID, CODE, MINWEEK, MAXWEEK, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")";
		STORE = "update SEASON set " +
				"SEASONTYPE_ID = ?, CODE = ?, MINWEEK = ?, MAXWEEK = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where SEASON_ID = ?";
		LOAD = "select " +
				"SEASONTYPE_ID, CODE, MINWEEK, MAXWEEK, SYSTEMUSER_ID, TIMESTAMP " +
				"from SEASON where SEASON_ID = ?";
		REMOVE = "delete from SEASON where SEASON_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from SEASON where SEASON_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, Season obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			id = getTableNextID(conn, "SEASON");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		// A season without a type writes SEASONTYPE_ID as NULL.
		if (obj.getSeasonType() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getSeasonType().getID());
		stmt.setString(idx++, obj.getCode());
		stmt.setInt(idx++, obj.getMinWeek());
		stmt.setInt(idx++, obj.getMaxWeek());
		// idx is 6 for CREATE and 5 for STORE, the position of SYSTEMUSER_ID in each.
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, Season obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, Season obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, Season obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			// getLong yields 0 on NULL, so wasNull decides between no season type and a SeasonType
			// built from the id alone.
			long seasonTypeID = rs.getLong(idx++);
			obj.setSeasonType(rs.wasNull() ? null : new SeasonType(seasonTypeID));
			obj.setCode(rs.getString(idx++));
			obj.setMinWeek(rs.getInt(idx++));
			obj.setMaxWeek(rs.getInt(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * The rows of the table that the where clause selects (its parameters in order), each
	 * loaded through loadInfo; with an order by clause after the where clause when given.
	 */
	private ArrayList<Season> loadWhere(Transaction trans, String where, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Long> ids = new ArrayList<Long>();
		ArrayList<Season> result = new ArrayList<Season>();
		try
		{
			// The where text is appended as it stands and may end in an order by; params fill its
			// placeholders from position 1 in array order.
			stmt = trans.getConnection().prepareStatement("select SEASON.SEASON_ID from SEASON where " + where);
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			while (rs.next())
				ids.add(rs.getLong(1));
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		for (Long id : ids)
		{
			Season obj = new Season(id.longValue());
			loadInfo(trans, obj);
			result.add(obj);
		}
		return result;
	}

	/**
	 * The weeks of the season go with the row.
	 */
	@Override
	protected void actionsAfterCreatePO(Transaction trans, Season obj) throws ServerArchipelException
	{
		// Weeks are stored only in these hooks, through the transaction, and never by
		// createOrStore.
		storeWeeks(trans, obj);
	}

	@Override
	protected void actionsAfterStorePO(Transaction trans, Season obj) throws ServerArchipelException
	{
		storeWeeks(trans, obj);
	}

	@Override
	protected void actionsBeforeRemovePO(Transaction trans, long id) throws ServerArchipelException
	{
		StatementPDHelper.update(trans, "delete from SEASONWEEK where SEASON_ID = ?", Long.valueOf(id));
	}

	@Override
	public void loadDetails(Transaction trans, Season obj) throws ServerArchipelException
	{
		obj.setAllWeeks(loadAllSeasonWeeks(trans, obj.getID()));
	}

	private void storeWeeks(Transaction trans, Season obj) throws ServerArchipelException
	{
		// A null week list leaves the stored weeks untouched, while an empty list deletes them
		// all; any other list replaces them whole.
		if (obj.getAllWeeks() == null)
			return;
		StatementPDHelper.update(trans, "delete from SEASONWEEK where SEASON_ID = ?", Long.valueOf(obj.getID()));
		// Every inserted week gets this one fresh timestamp and obj's system user id, not the
		// timestamp of the season row.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// Elements may be any Number and are cut to int by intValue, so 12.7 is stored as 12;
		// every element is inserted, duplicates included.
		for (Object week : obj.getAllWeeks())
			StatementPDHelper.update(trans, "insert into SEASONWEEK (SEASON_ID, WEEKNUMBER, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)", Long.valueOf(obj.getID()),
					Integer.valueOf(((Number) week).intValue()), Long.valueOf(obj.getSystemUserID()), now);
	}

	/**
	 * The week numbers of the season, in order.
	 */
	public ArrayList loadAllSeasonWeeks(Transaction trans, long seasonID) throws ServerArchipelException
	{
		ArrayList<Integer> weeks = new ArrayList<Integer>();
		// The week numbers arrive as Long in ascending order, and each is narrowed to an Integer.
		for (Long week : StatementPDHelper.selectLongs(trans, "select WEEKNUMBER from SEASONWEEK where SEASON_ID = ? order by WEEKNUMBER", Long.valueOf(seasonID)))
			weeks.add(Integer.valueOf(week.intValue()));
		return weeks;
	}

	/**
	 * The week numbers of the season through the caller's prepared statement (its one parameter
	 * the season).
	 */
	public ArrayList loadAllSeasonWeeksAsInts(PreparedStatement stmtLoadAllSeasonWeeks, long seasonID) throws ServerArchipelException
	{
		ResultSet rs = null;
		ArrayList<Integer> weeks = new ArrayList<Integer>();
		try
		{
			// The caller owns the statement and it stays open, so it can be reused for each
			// season; only the result set is closed, and the weeks come in whatever order its SQL
			// gives.
			stmtLoadAllSeasonWeeks.setLong(1, seasonID);
			rs = stmtLoadAllSeasonWeeks.executeQuery();
			while (rs.next())
				weeks.add(Integer.valueOf(rs.getInt(1)));
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs);
		}
		return weeks;
	}

	/**
	 * The seasons of the season type by code, each with its weeks.
	 */
	public ArrayList loadAll(Transaction trans, long seasonTypeID) throws ServerArchipelException
	{
		// The order by rides inside the where text; each season then costs one more query for its
		// weeks.
		ArrayList<Season> seasons = loadWhere(trans, "SEASON.SEASONTYPE_ID = ? order by SEASON.CODE", Long.valueOf(seasonTypeID));
		for (Season s : seasons)
			loadDetails(trans, s);
		return seasons;
	}

	public ArrayList loadAll(long seasonTypeID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			// The transaction is released in finally even when loading fails; if getTransaction
			// throws, there is nothing to release.
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return loadAll(trans, seasonTypeID);
		}
		finally
		{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The code of the season only.
	 */
	public void loadSeasonMinInfo(Transaction trans, Season season) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement("select CODE from SEASON where SEASON_ID = ?");
			stmt.setLong(1, season.getID());
			rs = stmt.executeQuery();
			// A missing season raises a SQLException that carries
			// ExceptionHandlerServer.NO_DATA_FOUND as its vendor code, and the handler below
			// receives it like any driver error.
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			season.setCode(rs.getString(1));
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * The weeks of the year (1..53) that no other season of the season type holds.
	 */
	public ArrayList getAvailableWeeksForSeasonType(Transaction trans, long seasontypeID, long seasonID) throws ServerArchipelException
	{
		// The weeks of the given season are left out of the taken set, so while a season is edited
		// its own weeks stay selectable. With other seasons of the type holding weeks 1 to 13 and
		// 40, the result is 14 to 39 and 41 to 53.
		ArrayList<Long> taken = StatementPDHelper.selectLongs(trans, "select SW.WEEKNUMBER from SEASONWEEK SW, SEASON S where SW.SEASON_ID = S.SEASON_ID"
				+ " and S.SEASONTYPE_ID = ? and S.SEASON_ID <> ?", Long.valueOf(seasontypeID), Long.valueOf(seasonID));
		ArrayList<Integer> weeks = new ArrayList<Integer>();
		for (int week = 1; week <= 53; week++)
		{
			if (!taken.contains(Long.valueOf(week)))
				weeks.add(Integer.valueOf(week));
		}
		return weeks;
	}

	/**
	 * Defaults to no date filter, with the size checked.
	 */
	public ArrayList getSeasonsForProductSizeFM(Transaction trans, long customerID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException
	{
		return getSeasonsForProductSizeFM(trans, customerID, productID, sizeID, finishingMethodID, false, true);
	}

	public ArrayList getSeasonsForProductSizeFM(Transaction trans, long customerID, long productID, long sizeID, long finishingMethodID, boolean filterDate)
			throws ServerArchipelException
	{
		return getSeasonsForProductSizeFM(trans, customerID, productID, sizeID, finishingMethodID, filterDate, true);
	}

	/**
	 * The seasons of the season types of the customer's product list lines of the product and
	 * finishing method (and size, with checkSize); with filterDate only lines active today.
	 */
	public ArrayList getSeasonsForProductSizeFM(Transaction trans, long customerID, long productID, long sizeID, long finishingMethodID, boolean filterDate,
			boolean checkSize) throws ServerArchipelException
	{
		// params grows in step with the placeholders appended to where: with checkSize and
		// filterDate the order is customer, product, finishing method, size, today, today at
		// positions 1 to 6, and without checkSize, sizeID is ignored.
		ArrayList<Object> params = new ArrayList<Object>();
		StringBuilder where = new StringBuilder("SEASON.SEASONTYPE_ID in (select PLPC.SEASONTYPE_ID from PRODUCTLISTPERCUSTOMER PLPC"
				+ " where PLPC.CUSTOMER_ID = ? and PLPC.PRODUCT_ID = ? and PLPC.FINISHINGMETHOD_ID = ?");
		params.add(Long.valueOf(customerID));
		params.add(Long.valueOf(productID));
		params.add(Long.valueOf(finishingMethodID));
		if (checkSize)
		{
			where.append(" and PLPC.SIZEDEFINITION_ID = ?");
			params.add(Long.valueOf(sizeID));
		}
		if (filterDate)
		{
			// A line counts as active when DATEACTIVE <= today <= DATEINACTIVE, both ends
			// included.
			Date today = new Date(System.currentTimeMillis());
			where.append(" and PLPC.DATEACTIVE <= ? and PLPC.DATEINACTIVE >= ?");
			params.add(today);
			params.add(today);
		}
		where.append(") order by SEASON.CODE");
		// The appended parenthesis closed the in subquery before the order by; each season found
		// then gets its weeks.
		ArrayList<Season> seasons = loadWhere(trans, where.toString(), params.toArray());
		for (Season s : seasons)
			loadDetails(trans, s);
		return seasons;
	}
}
