/*
 * Reads and writes web orders: customer reference, delivery date, the OVERRULEDELSTD value, order
 * number, status and the web user. loadInfo, create and store bind by position on statements
 * prepared from LOAD, CREATE and STORE, and create and store share createOrStore, which differs
 * only in where the key goes.
 */
package obvatia.dal.product;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.product.WebOrder;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of WebOrder: the rows of table WEBORDER.
 */
@Repository
public class PDWebOrder extends PersistenceDelegate<WebOrder> implements IPDWebOrder
{
	public PDWebOrder()
	{
		TABLENAME = "WEBORDER";
		TABLENAME_ID = "WEBORDER_ID";
		// Insert binds the key as 1 and the eight values as 2 to 9; update binds the same eight as
		// 1 to 8 and the key as 9.
		CREATE = "insert into WEBORDER (WEBORDER_ID, CUSTOMERREFERENCE, DELIVERYDATE, OVERRULEDELSTD, WEBORDERNUMBER, STATUS, WEBUSER_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(9) + ")";
		LOAD = "select WEBORDER_ID, CUSTOMERREFERENCE, DELIVERYDATE, OVERRULEDELSTD, WEBORDERNUMBER, STATUS, WEBUSER_ID, SYSTEMUSER_ID, TIMESTAMP from WEBORDER where WEBORDER_ID = ?";
		STORE = "update WEBORDER set CUSTOMERREFERENCE = ?, DELIVERYDATE = ?, OVERRULEDELSTD = ?, WEBORDERNUMBER = ?, STATUS = ?, WEBUSER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEBORDER_ID = ?";
		REMOVE = "delete from WEBORDER where WEBORDER_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, WebOrder obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// No row for the key is reported as an SQLException carrying NO_DATA_FOUND.
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// column 1 is the key, which the object holds already
			int index = 2;
			obj.setCustomerReference(rs.getString(index++));
			obj.setDeliveryDate(rs.getDate(index++));
			obj.setOverruleDelStd(rs.getString(index++));
			obj.setWebOrderNumber(rs.getLong(index++));
			obj.setStatus(rs.getInt(index++));
			long webUserID = rs.getLong(index++);
			// wasNull right after getLong turns a NULL web user into null rather than a WEBUser
			// with ID 0.
			obj.setWebUser(rs.wasNull() ? null : new WEBUser(webUserID));
			obj.setSystemUserID(rs.getLong(index++));
			obj.setTimestamp(rs.getTimestamp(index++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, WebOrder obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, WebOrder obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	/**
	 * Insert and update bind the same values; the key comes first for an insert and last, in the
	 * where clause, for an update.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, WebOrder obj, long sysUserID, boolean createOperation) throws Exception
	{
		long id = 0;
		int index = 1;
		if (createOperation)
		{
			// The new key is put on the object and returned by create; store gets 0 back and drops
			// it.
			id = getTableNextID(conn, "WEBORDER");
			obj.setID(id);
			stmt.setLong(index++, id);
		}
		stmt.setString(index++, obj.getCustomerReference());
		stmt.setDate(index++, obj.getDeliveryDate());
		stmt.setString(index++, obj.getOverruleDelStd());
		stmt.setLong(index++, obj.getWebOrderNumber());
		stmt.setInt(index++, obj.getStatus());
		// A missing web user is written as NUMERIC NULL, keeping the parameter count the same for
		// every order.
		if (obj.getWebUser() != null)
			stmt.setLong(index++, obj.getWebUser().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setLong(index++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		if (!createOperation)
			stmt.setLong(index++, obj.getID());
		// An update that touches no row means the order is gone and is reported as NO_DATA_FOUND;
		// the count of an insert is not checked.
		int rows = stmt.executeUpdate();
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		// The object gets the time written only after the statement succeeds.
		obj.setTimestamp(now);
		return id;
	}
}
