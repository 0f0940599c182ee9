/*
 * Maps CGPBatchContents objects, each linking a customer link, a delivery date, a route and a CGP
 * batch, to CGPBATCHCONTENTS rows. The constructor sets the SQL, whose prepared statements are
 * passed to loadInfo, create and store. These read or bind the seven columns in the order the SQL
 * lists them. create and store share createOrStore, which gives an insert its key and stamps the
 * acting user and the current time on row and object.
 */
package obvatia.dal.scan;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.delivery.Route;
import obvatia.bl.scan.CGPBatch;
import obvatia.bl.scan.CGPBatchContents;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of CGPBatchContents: the rows of table CGPBATCHCONTENTS.
 */
@Repository
public class PDCGPBatchContents extends PersistenceDelegate<CGPBatchContents> implements IPDCGPBatchContents
{
	public PDCGPBatchContents()
	{
		TABLENAME = "CGPBATCHCONTENTS";
		TABLENAME_ID = "CGPBATCHCONTENTS_ID";
		// Seven placeholders in the column order listed; createOrStore binds them in the same
		// order.
		CREATE = "insert into CGPBATCHCONTENTS (CGPBATCHCONTENTS_ID, CUSTOMERLINK_ID, DELIVERYDATE, ROUTE_ID, CGPBATCH_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")";
		LOAD = "select CGPBATCHCONTENTS_ID, CUSTOMERLINK_ID, DELIVERYDATE, ROUTE_ID, CGPBATCH_ID, SYSTEMUSER_ID, TIMESTAMP from CGPBATCHCONTENTS where CGPBATCHCONTENTS_ID = ?";
		STORE = "update CGPBATCHCONTENTS set CUSTOMERLINK_ID = ?, DELIVERYDATE = ?, ROUTE_ID = ?, CGPBATCH_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CGPBATCHCONTENTS_ID = ?";
		REMOVE = "delete from CGPBATCHCONTENTS where CGPBATCHCONTENTS_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, CGPBatchContents obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// column 1 is the key, which the object holds already
			int index = 2;
			long customerLinkID = rs.getLong(index++);
			// getLong gives 0 for NULL; wasNull turns a missing link into null rather than an
			// object with id 0, and the route and batch below are read the same way.
			obj.setCustomerLink(rs.wasNull() ? null : new CustomerLink(customerLinkID));
			obj.setDeliveryDate(rs.getDate(index++));
			long routeID = rs.getLong(index++);
			obj.setRoute(rs.wasNull() ? null : new Route(routeID));
			long cgpBatchID = rs.getLong(index++);
			obj.setCgpBatch(rs.wasNull() ? null : new CGPBatch(cgpBatchID));
			obj.setSystemUserID(rs.getLong(index++));
			obj.setTimestamp(rs.getTimestamp(index++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, CGPBatchContents obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, CGPBatchContents obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	/**
	 * Insert and update bind the same values; the key comes first for an insert and last, in the
	 * where clause, for an update.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, CGPBatchContents obj, long sysUserID, boolean createOperation) throws Exception
	{
		long id = 0;
		int index = 1;
		if (createOperation)
		{
			// Example: an insert binds the key at 1, customer link at 2, date at 3, route at 4,
			// batch at 5, user at 6 and time at 7; an update binds those six at 1 to 6 and the key
			// at 7.
			id = getTableNextID(conn, "CGPBATCHCONTENTS");
			obj.setID(id);
			stmt.setLong(index++, id);
		}
		// Each of the three links is written as NULL when absent, which loadInfo reads back as
		// null.
		if (obj.getCustomerLink() != null)
			stmt.setLong(index++, obj.getCustomerLink().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setDate(index++, obj.getDeliveryDate());
		if (obj.getRoute() != null)
			stmt.setLong(index++, obj.getRoute().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (obj.getCgpBatch() != null)
			stmt.setLong(index++, obj.getCgpBatch().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setLong(index++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		if (!createOperation)
			stmt.setLong(index++, obj.getID());
		int rows = stmt.executeUpdate();
		// An update that finds no row is reported as NO_DATA_FOUND; inserts are not checked.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		// Set only after a successful write, so a failed one leaves the object's timestamp
		// unchanged.
		obj.setTimestamp(now);
		return id;
	}
}
