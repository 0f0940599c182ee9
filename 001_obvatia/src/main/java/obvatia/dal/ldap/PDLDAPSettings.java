/*
 * Maps LDAP settings objects to rows with eleven columns, the column list FIELDS shared by every
 * statement. bind writes the ten non-ID values for both create and store, and records the user and
 * time on the object. readDataIntoObject reads a full row for loadInfo and for the select helper.
 * create takes the next table ID and gives it to the object before the insert.
 */
package obvatia.dal.ldap;

import obvatia.bl.ldap.LDAPSettings;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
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
 * Persistence of LDAPSettings (table LDAPSETTINGS).
 */
@Repository
public class PDLDAPSettings extends PersistenceDelegate<LDAPSettings> implements IPDLDAPSettings
{
	/**
	 * Order here is the order for CREATE, LOAD, select and readDataIntoObject: ID first, user and
	 * timestamp last.
	 */
	static final String FIELDS = "LDAPSETTINGS_ID, HOSTNAME, PORTNUMBER, BINDUSERNAME, BINDPASSWORD, DOMAIN, FQDOMAINNAME, RDNATTRIBUTE, LOGINTYPE, SYSTEMUSER_ID, TIMESTAMP";

	public PDLDAPSettings()
	{
		TABLE_FIELDS = FIELDS;
		// One parameter per column of FIELDS.
		CREATE = "insert into LDAPSETTINGS (" + FIELDS + ") values (" + getParams(11) + ")";
		LOAD = "select " + FIELDS + " from LDAPSETTINGS where LDAPSETTINGS_ID = ?";
		STORE = "update LDAPSETTINGS set HOSTNAME = ?, PORTNUMBER = ?, BINDUSERNAME = ?, BINDPASSWORD = ?, DOMAIN = ?, FQDOMAINNAME = ?, RDNATTRIBUTE = ?, LOGINTYPE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where LDAPSETTINGS_ID = ?";
		REMOVE = "delete from LDAPSETTINGS where LDAPSETTINGS_ID = ?";
		// The row is locked by "for update" while its last user and time are read.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from LDAPSETTINGS where LDAPSETTINGS_ID = ? for update";
	}

	/**
	 * Binds ten values from i and returns the next index: from 2 it returns 12, from 1 it returns
	 * 11, where store places the ID. The object gets the same user and time as the row.
	 */
	private int bind(PreparedStatement stmt, int i, LDAPSettings o, long sysUserID) throws SQLException
	{
		stmt.setString(i++, o.getHostname());
		stmt.setInt(i++, o.getPortnumber());
		stmt.setString(i++, o.getBindUsername());
		stmt.setString(i++, o.getBindPassword());
		stmt.setString(i++, o.getDomain());
		stmt.setString(i++, o.getFqDomainName());
		stmt.setString(i++, o.getRdnAttribute());
		stmt.setInt(i++, o.getLoginType());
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
	public int readDataIntoObject(ResultSet rs, LDAPSettings o, int index) throws SQLException
	{
		int i = index;
		o.setID(rs.getLong(i++));
		o.setHostname(rs.getString(i++));
		o.setPortnumber(rs.getInt(i++));
		o.setBindUsername(rs.getString(i++));
		o.setBindPassword(rs.getString(i++));
		o.setDomain(rs.getString(i++));
		o.setFqDomainName(rs.getString(i++));
		o.setRdnAttribute(rs.getString(i++));
		o.setLoginType(rs.getInt(i++));
		o.setSystemUserID(rs.getLong(i++));
		o.setTimestamp(rs.getTimestamp(i++));
		return i;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, LDAPSettings obj, long sysUserID) throws Exception
	{
		long id = getTableNextID(conn, "LDAPSETTINGS");
		// Unlike the row's other values, the ID reaches the object here, before the insert.
		obj.setID(id);
		stmt.setLong(1, id);
		bind(stmt, 2, obj, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, LDAPSettings obj, long sysUserID) throws Exception
	{
		int i = bind(stmt, 1, obj, sysUserID);
		stmt.setLong(i, obj.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, LDAPSettings obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// The whole row is read from column 1, including the ID already set.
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
	ArrayList<LDAPSettings> select(Transaction trans, String where, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<LDAPSettings> result = new ArrayList<LDAPSettings>();
		try
		{
			stmt = trans.getConnection().prepareStatement("select " + FIELDS + " from LDAPSETTINGS " + where);
			for (int p = 0; p < params.length; p++)
				stmt.setObject(p + 1, params[p]);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				LDAPSettings o = new LDAPSettings();
				readDataIntoObject(rs, o, 1);
				result.add(o);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}
}
