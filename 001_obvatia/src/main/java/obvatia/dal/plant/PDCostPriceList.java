/*
 * Maps CostPriceList objects to the COSTPRICELIST table. The constructor fills the base class's
 * statements from FIELDS, create and store bind their parameters through bind, and loadInfo fills
 * an object from one row through readDataIntoObject. bind also copies the user ID and write time
 * into the object, so after create or store the object holds what was written.
 */
package obvatia.dal.plant;

import obvatia.bl.customer.Currency;
import obvatia.bl.plant.CostPriceList;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

/**
 * Persistence of CostPriceList (table COSTPRICELIST).
 */
@Repository
public class PDCostPriceList extends PersistenceDelegate<CostPriceList> implements IPDCostPriceList
{
	/**
	 * The column order is shared by CREATE, LOAD and readDataIntoObject, so a change here must be
	 * made in all three.
	 */
	static final String FIELDS = "COSTPRICELIST_ID, CODE, DESCRIPTION, CURRENCY_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDCostPriceList()
	{
		TABLE_FIELDS = FIELDS;
		CREATE = "insert into COSTPRICELIST (" + FIELDS + ") values (" + getParams(6) + ")";
		LOAD = "select " + FIELDS + " from COSTPRICELIST where COSTPRICELIST_ID = ?";
		STORE = "update COSTPRICELIST set CODE = ?, DESCRIPTION = ?, CURRENCY_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where COSTPRICELIST_ID = ?";
		REMOVE = "delete from COSTPRICELIST where COSTPRICELIST_ID = ?";
		// Selects the last user and timestamp of one row and locks that row for the rest of the
		// transaction.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from COSTPRICELIST where COSTPRICELIST_ID = ? for update";
	}

	/**
	 * Binds code, description, currency, user and timestamp from position i and returns the next
	 * position. From 1 it returns 6, the ID's place in STORE. A missing currency is bound as SQL
	 * NULL.
	 */
	private int bind(PreparedStatement stmt, int i, CostPriceList o, long sysUserID) throws SQLException
	{
		stmt.setString(i++, o.getCode());
		stmt.setString(i++, o.getDescription());
		if (o.getCurrency() == null)
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, o.getCurrency().getID());
		stmt.setLong(i++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(i++, now);
		o.setSystemUserID(sysUserID);
		o.setTimestamp(now);
		return i;
	}

	/**
	 * Reads the columns of FIELDS from index on into the object; returns the index after them.
	 */
	public int readDataIntoObject(ResultSet rs, CostPriceList o, int index) throws SQLException
	{
		int i = index;
		o.setID(rs.getLong(i++));
		o.setCode(rs.getString(i++));
		o.setDescription(rs.getString(i++));
		long currencyID = rs.getLong(i++);
		// A NULL currency column gives no currency, rather than a currency with ID 0, which is
		// what getLong returns for NULL.
		o.setCurrency(rs.wasNull() ? null : new Currency(currencyID));
		o.setSystemUserID(rs.getLong(i++));
		o.setTimestamp(rs.getTimestamp(i++));
		return i;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, CostPriceList obj, long sysUserID) throws Exception
	{
		long id = getTableNextID(conn, "COSTPRICELIST");
		// The new ID is put on the object as well as bound and returned, so the caller's object
		// carries it after the insert.
		obj.setID(id);
		stmt.setLong(1, id);
		bind(stmt, 2, obj, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, CostPriceList obj, long sysUserID) throws Exception
	{
		int i = bind(stmt, 1, obj, sysUserID);
		stmt.setLong(i, obj.getID());
		// Zero updated rows means the ID is not in the table. This is raised as an SQLException
		// with NO_DATA_FOUND as vendor code.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, CostPriceList obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			readDataIntoObject(rs, obj, 1);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}
}
