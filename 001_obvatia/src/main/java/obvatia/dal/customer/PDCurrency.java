/*
 * Maps currencies to the CURRENCY table. The constructor sets the inherited SQL strings, create
 * and store bind the columns through one shared routine, and loadInfo reads them back in LOAD's
 * column order. Unlike the country and group classes, this class uses no description helper.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import obvatia.bl.customer.Currency;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

@Repository
public class PDCurrency extends PersistenceDelegate<Currency> implements IPDCurrency
{
	public PDCurrency()
	{
		TABLENAME = "CURRENCY";
		TABLENAME_ID = "CURRENCY_ID";
		CREATE = "insert into CURRENCY (" +
				"CURRENCY_ID, INVOICEAMOUNTDECIMALS, CODE, DECIMALS, DESCRIPTION, EXCHANGERATE, SYSTEMUSER_ID, " +
				"TIMESTAMP) values (" + getParams(8) + ")";
		STORE = "update CURRENCY set " +
				"INVOICEAMOUNTDECIMALS = ?, CODE = ?, DECIMALS = ?, DESCRIPTION = ?, EXCHANGERATE = ?, " +
				"SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where CURRENCY_ID = ?";
		LOAD = "select " +
				"INVOICEAMOUNTDECIMALS, CODE, DECIMALS, DESCRIPTION, EXCHANGERATE, SYSTEMUSER_ID, TIMESTAMP " +
				"from CURRENCY where CURRENCY_ID = ?";
		REMOVE = "delete from CURRENCY where CURRENCY_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CURRENCY where CURRENCY_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, Currency obj, long sysUserID, boolean createOperation) throws Exception
	{
		// On create the key is 1 and EXCHANGERATE 6, so idx 7 reaches SYSTEMUSER_ID of CREATE's
		// eight placeholders. On store EXCHANGERATE is 5 and idx is 6, with TIMESTAMP at 7 and the
		// key at 8.
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			// Only a create draws a new key through getTableNextID and sets it on the object
			// before the other columns are bound.
			id = getTableNextID(conn, "CURRENCY");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		stmt.setInt(idx++, obj.getInvoiceAmountDecimals());
		stmt.setString(idx++, obj.getCode());
		stmt.setInt(idx++, obj.getDecimals());
		stmt.setString(idx++, obj.getDescription());
		stmt.setDouble(idx++, obj.getExchangeRate());
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, Currency obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, Currency obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, Currency obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			// getInt and getDouble return 0 for NULL columns, and nothing here checks wasNull, so
			// a NULL decimals value or exchange rate loads as 0.
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			obj.setInvoiceAmountDecimals(rs.getInt(idx++));
			obj.setCode(rs.getString(idx++));
			obj.setDecimals(rs.getInt(idx++));
			obj.setDescription(rs.getString(idx++));
			obj.setExchangeRate(rs.getDouble(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}
}
