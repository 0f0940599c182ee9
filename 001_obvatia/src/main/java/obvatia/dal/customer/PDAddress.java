/*
 * Persists addresses in the ADDRESS table: state, county, two street lines, house number and
 * extension, zip code and city, plus the audit columns. create and store share createOrStore,
 * which binds the address columns in the order of CREATE and STORE and leaves the audit columns
 * and execution to StatementPDHelper. loadInfo reads the columns back in LOAD order. A store
 * overload lets callers decide whether a missing row is logged. getDBColumnByPropertyName maps an
 * address property name to its qualified ADDRESS column.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import obvatia.bl.customer.Address;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDAddress extends PersistenceDelegate<Address> implements IPDAddress
{
	public PDAddress()
	{
		TABLENAME = "ADDRESS";
		TABLENAME_ID = "ADDRESS_ID";
		// There are eleven placeholders: the key, eight address columns, SYSTEMUSER_ID and
		// TIMESTAMP. The CREATE list, the STORE set list and the LOAD select list must stay in the
		// same order as the bindings below.
		CREATE = "insert into ADDRESS (" +
				"ADDRESS_ID, STATE, COUNTY, STREET, STREET2, HOUSENUMBER, HOUSENUMBEREXT, ZIPCODE, CITY, " +
				"SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(11) + ")";
		STORE = "update ADDRESS set " +
				"STATE = ?, COUNTY = ?, STREET = ?, STREET2 = ?, HOUSENUMBER = ?, HOUSENUMBEREXT = ?, ZIPCODE = ?, " +
				"CITY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where ADDRESS_ID = ?";
		LOAD = "select " +
				"STATE, COUNTY, STREET, STREET2, HOUSENUMBER, HOUSENUMBEREXT, ZIPCODE, CITY, " +
				"SYSTEMUSER_ID, TIMESTAMP " +
				"from ADDRESS where ADDRESS_ID = ?";
		REMOVE = "delete from ADDRESS where ADDRESS_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from ADDRESS where ADDRESS_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, Address obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			// The key is only bound on create, where it is placeholder 1. In STORE the key sits in
			// the where clause after all the other values.
			id = getTableNextID(conn, "ADDRESS");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		// These eight bindings follow the column order of CREATE after the key, and the same order
		// in STORE.
		stmt.setString(idx++, obj.getState());
		stmt.setString(idx++, obj.getCounty());
		stmt.setString(idx++, obj.getStreet());
		stmt.setString(idx++, obj.getStreet2());
		stmt.setLong(idx++, obj.getHouseNr());
		stmt.setString(idx++, obj.getHouseNrExt());
		stmt.setString(idx++, obj.getZipCode());
		stmt.setString(idx++, obj.getCity());
		// With eight address columns, idx is 10 on create (key plus eight) and 9 on store.
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, Address obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, Address obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, Address obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			obj.setState(rs.getString(idx++));
			obj.setCounty(rs.getString(idx++));
			obj.setStreet(rs.getString(idx++));
			obj.setStreet2(rs.getString(idx++));
			// getLong returns 0 for a NULL HOUSENUMBER, so a NULL column and a stored 0 load the
			// same way.
			obj.setHouseNr(rs.getLong(idx++));
			obj.setHouseNrExt(rs.getString(idx++));
			obj.setZipCode(rs.getString(idx++));
			obj.setCity(rs.getString(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * store where the caller expects that the row may be missing (and then creates it): the
	 * NoDataFoundException is thrown all the same, and written to the error log only with
	 * logNoDataFoundException.
	 */
	public void store(Transaction trans, Address obj, boolean logUniqueConstrainedException, boolean logNoDataFoundException) throws ServerArchipelException
	{
		try
		{
			// This calls the inherited three-argument store. Only NoDataFoundException is caught;
			// any other exception passes through unchanged.
			store(trans, obj, logUniqueConstrainedException);
		}
		catch (NoDataFoundException e)
		{
			if (logNoDataFoundException)
				ExceptionHandlerServer.handleWithLogOnly(e, "PDAddress.store " + obj.getID());
			// The exception is thrown again whether or not it was logged, so the caller still
			// learns that the row was missing.
			throw e;
		}
	}

	/**
	 * The column of the ADDRESS table that holds an address property (the name in lower case).
	 */
	public static String getDBColumnByPropertyName(String property)
	{
		// Matching is exact and case sensitive: "housenr" maps to ADDRESS.HOUSENUMBER, while
		// "HouseNr" falls through to the IllegalArgumentException. A null property causes a
		// NullPointerException at this first equals.
		if (property.equals("street")) return "ADDRESS.STREET";
		if (property.equals("street2")) return "ADDRESS.STREET2";
		if (property.equals("housenr")) return "ADDRESS.HOUSENUMBER";
		if (property.equals("housenrext")) return "ADDRESS.HOUSENUMBEREXT";
		if (property.equals("zipcode")) return "ADDRESS.ZIPCODE";
		if (property.equals("city")) return "ADDRESS.CITY";
		if (property.equals("state")) return "ADDRESS.STATE";
		if (property.equals("county")) return "ADDRESS.COUNTY";
		throw new IllegalArgumentException("Wrong column property " + property);
	}
}
