/*
 * Maps GeneralRepairPrice objects to the GENERALREPAIRPRICE table. Its SQL strings sit in the base
 * fields set by the constructor. create and store share createOrStore, which binds price, dates,
 * priority, price per minute and the price list and repair type keys. loadInfo reads a row in LOAD
 * order, and loadAll returns one price list's prices, latest start date first, by first reading
 * ids and then loading each.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralRepairPrice;
import obvatia.bl.scan.RepairType;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

@Repository
public class PDGeneralRepairPrice extends PersistenceDelegate<GeneralRepairPrice> implements IPDGeneralRepairPrice
{
	public PDGeneralRepairPrice()
	{
		TABLENAME = "GENERALREPAIRPRICE";
		TABLENAME_ID = "GENERALREPAIRPRICE_ID";
		// Nine columns and getParams(9) must stay equal in number; CREATE and STORE list the
		// non-key columns in the same order, which createOrStore relies on.
		CREATE = "insert into GENERALREPAIRPRICE (" +
				"GENERALREPAIRPRICE_ID, PRICE, STARTDATE, GENERALPRICELIST_ID, PRIORITY, PRICEPERMINUTE, " +
				"REPAIRTYPE_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(9) + ")";
		STORE = "update GENERALREPAIRPRICE set " +
				"PRICE = ?, STARTDATE = ?, GENERALPRICELIST_ID = ?, PRIORITY = ?, PRICEPERMINUTE = ?, " +
				"REPAIRTYPE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where GENERALREPAIRPRICE_ID = ?";
		LOAD = "select " +
				"PRICE, STARTDATE, GENERALPRICELIST_ID, PRIORITY, PRICEPERMINUTE, REPAIRTYPE_ID, SYSTEMUSER_ID, " +
				"TIMESTAMP " +
				"from GENERALREPAIRPRICE where GENERALREPAIRPRICE_ID = ?";
		REMOVE = "delete from GENERALREPAIRPRICE where GENERALREPAIRPRICE_ID = ?";
		// Locks the row with for update while reading who last wrote it and when.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from GENERALREPAIRPRICE where GENERALREPAIRPRICE_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, GeneralRepairPrice obj, long sysUserID, boolean createOperation) throws Exception
	{
		// Worked count: on create the id is 1 and the six fields 2 to 7, so 8 of 9 is handed on;
		// on store the fields are 1 to 6 and 7 is handed on, with SYSTEMUSER_ID, TIMESTAMP and the
		// key left at 7, 8 and 9.
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			// The id is drawn from getTableNextID for this table and put on the object at once;
			// store instead uses the id the object already has.
			id = getTableNextID(conn, "GENERALREPAIRPRICE");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		stmt.setDouble(idx++, obj.getPrice());
		stmt.setDate(idx++, obj.getStartDate());
		if (obj.getGeneralPriceList() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getGeneralPriceList().getID());
		stmt.setInt(idx++, obj.getPriority());
		// PRICEPERMINUTE is written as a double next to PRICE; both are always bound as values,
		// never NULL.
		stmt.setDouble(idx++, obj.getPricePerMinute());
		// A repair price without a repair type stores NULL in REPAIRTYPE_ID.
		if (obj.getRepairType() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getRepairType().getID());
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, GeneralRepairPrice obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, GeneralRepairPrice obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, GeneralRepairPrice obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			// Reads follow LOAD's select list, which leaves out the key, so index 1 is PRICE.
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			obj.setPrice(rs.getDouble(idx++));
			obj.setStartDate(rs.getDate(idx++));
			long generalPriceListID = rs.getLong(idx++);
			obj.setGeneralPriceList(rs.wasNull() ? null : new GeneralPriceList(generalPriceListID));
			obj.setPriority(rs.getInt(idx++));
			obj.setPricePerMinute(rs.getDouble(idx++));
			// wasNull is checked straight after getLong, since getLong alone gives 0 for a NULL
			// column and could not tell it apart from an id.
			long repairTypeID = rs.getLong(idx++);
			obj.setRepairType(rs.wasNull() ? null : new RepairType(repairTypeID));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * The prices of the general price list (with the further conditions of the criteria), the
	 * latest start date first.
	 */
	public ArrayList loadAll(Transaction trans, long generalPriceListID, SelectionCriteria sc) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Long> ids = new ArrayList<Long>();
		ArrayList<GeneralRepairPrice> result = new ArrayList<GeneralRepairPrice>();
		try
		{
			// Without criteria, or when getSQLWhere gives null, only the price list id filters the
			// rows.
			String where = (sc == null) ? null : getSQLWhere(sc);
			stmt = trans.getConnection().prepareStatement("select GENERALREPAIRPRICE_ID from GENERALREPAIRPRICE where GENERALPRICELIST_ID = ?"
					+ ((where == null) ? "" : " and " + where) + " order by STARTDATE desc");
			stmt.setLong(1, generalPriceListID);
			// Criteria values start at parameter 2, behind the price list id at 1.
			if (where != null)
				doBindVariables(2, stmt, sc);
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
		// The loads run after the id query's result set and statement are closed; each id costs
		// one more query, and the order by STARTDATE desc is kept.
		for (Long id : ids)
		{
			GeneralRepairPrice price = new GeneralRepairPrice(id.longValue());
			loadInfo(trans, price);
			result.add(price);
		}
		return result;
	}
}
