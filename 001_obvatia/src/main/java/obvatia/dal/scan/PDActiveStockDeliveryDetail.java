/*
 * Maps delivery details to and from table ACTIVESTOCKDELIVERYDETAIL. The constructor sets the
 * table name, key column and the four statements, all built on the FIELDS column order. loadInfo,
 * create and store get a prepared statement from their caller and read or bind values in that same
 * order. create and store share one binder that stamps the acting user and the current time, while
 * removeActiveStockDetail prepares its own delete inside the given transaction.
 */
package obvatia.dal.scan;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.ActiveStockDelivery;
import obvatia.bl.scan.ActiveStockDeliveryDetail;
import obvatia.bl.scan.ActiveStockLocation;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * Persistence of ActiveStockDeliveryDetail: the rows of ACTIVESTOCKDELIVERYDETAIL, one per item (by primary ID) taken for an active stock delivery of a route, with the active stock location it came from. Detail info: 1 delivered, 2 expected on the location but not found, 3 substituted by another product/size (the substitute columns), 5 delivered through the alternative procedure.
 */
@Repository
public class PDActiveStockDeliveryDetail extends PersistenceDelegate<ActiveStockDeliveryDetail> implements IPDActiveStockDeliveryDetail
{
	/**
	 * Every statement here relies on this column order, because loadInfo reads by position and
	 * createOrStore binds by position. A column added here must go at the same place in STORE and
	 * in both methods, and the count passed to getParams must grow with it.
	 */
	private static final String FIELDS = "ACTIVESTOCKDELIVERYDETAIL_ID, ACTIVESTOCKDELIVERY_ID, UNIQUEID, ACTIVESTOCKLOCATION_ID, DETAILINFO, SUBSTRPRODUCT_ID, SUBSTRSIZEDEFINITION_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDActiveStockDeliveryDetail()
	{
		TABLENAME = "ACTIVESTOCKDELIVERYDETAIL";
		TABLENAME_ID = "ACTIVESTOCKDELIVERYDETAIL_ID";
		CREATE = "insert into ACTIVESTOCKDELIVERYDETAIL (" + FIELDS + ") values (" + getParams(9) + ")";
		LOAD = "select " + FIELDS + " from ACTIVESTOCKDELIVERYDETAIL where ACTIVESTOCKDELIVERYDETAIL_ID = ?";
		STORE = "update ACTIVESTOCKDELIVERYDETAIL set ACTIVESTOCKDELIVERY_ID = ?, UNIQUEID = ?, ACTIVESTOCKLOCATION_ID = ?, DETAILINFO = ?, SUBSTRPRODUCT_ID = ?, SUBSTRSIZEDEFINITION_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ACTIVESTOCKDELIVERYDETAIL_ID = ?";
		REMOVE = "delete from ACTIVESTOCKDELIVERYDETAIL where ACTIVESTOCKDELIVERYDETAIL_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, ActiveStockDeliveryDetail obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// Reading starts at 2 because column 1 is the key the object already holds. getLong
			// yields 0 for SQL NULL, so each nullable key column is followed by a wasNull check
			// that turns NULL into a null reference instead of an object with ID 0.
			int index = 2;
			{ long id = rs.getLong(index++); obj.setActiveStockDelivery(rs.wasNull() ? null : new ActiveStockDelivery(id)); }
			obj.setUniqueID(rs.getString(index++));
			{ long id = rs.getLong(index++); obj.setActiveStockLocation(rs.wasNull() ? null : new ActiveStockLocation(id)); }
			obj.setDetailInfo(rs.getInt(index++));
			{ long id = rs.getLong(index++); obj.setSubstrProduct(rs.wasNull() ? null : new Product(id)); }
			{ long id = rs.getLong(index++); obj.setSubstrSizedefinition(rs.wasNull() ? null : new SizeDefinition(id)); }
			obj.setSystemUserID(rs.getLong(index++));
			obj.setTimestamp(rs.getTimestamp(index++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, ActiveStockDeliveryDetail obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, ActiveStockDeliveryDetail obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	private long createOrStore(Connection conn, PreparedStatement stmt, ActiveStockDeliveryDetail obj, long sysUserID, boolean createOperation) throws Exception
	{
		// On insert the new key is parameter 1 and the eight values take 2 to 9; on update the
		// values take 1 to 8 and the key takes 9 in the where clause. store ignores the result,
		// which stays 0 on that path.
		long id = 0;
		int index = 1;
		if (createOperation)
		{
			id = getTableNextID(conn, "ACTIVESTOCKDELIVERYDETAIL");
			// The new ID is set on the object before the insert runs, so the object keeps it even
			// if executeUpdate then fails.
			obj.setID(id);
			stmt.setLong(index++, id);
		}
		if (obj.getActiveStockDelivery() != null) stmt.setLong(index++, obj.getActiveStockDelivery().getID()); else stmt.setNull(index++, Types.NUMERIC);
		stmt.setString(index++, obj.getUniqueID());
		if (obj.getActiveStockLocation() != null) stmt.setLong(index++, obj.getActiveStockLocation().getID()); else stmt.setNull(index++, Types.NUMERIC);
		stmt.setInt(index++, obj.getDetailInfo());
		if (obj.getSubstrProduct() != null) stmt.setLong(index++, obj.getSubstrProduct().getID()); else stmt.setNull(index++, Types.NUMERIC);
		if (obj.getSubstrSizedefinition() != null) stmt.setLong(index++, obj.getSubstrSizedefinition().getID()); else stmt.setNull(index++, Types.NUMERIC);
		stmt.setLong(index++, sysUserID);
		// The same Timestamp is written to the row and copied into the object once the statement
		// succeeds, so the two match.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		if (!createOperation)
			stmt.setLong(index++, obj.getID());
		int rows = stmt.executeUpdate();
		// An update that matches no row means the key no longer exists and is reported as no data
		// found. Inserts get no such check.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		obj.setTimestamp(now);
		return id;
	}

	/**
	 * Removes the detail of the item (by primary ID) from the active stock delivery, when its outscan
	 * is cancelled; gives the number of rows removed.
	 */
	@Override
	public Object removeActiveStockDetail(Transaction trans, String primaryID, long activeStockDeliveryID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = trans.getConnection().prepareStatement("delete from ACTIVESTOCKDELIVERYDETAIL where UNIQUEID = ? and ACTIVESTOCKDELIVERY_ID = ?");
			stmt.setString(1, primaryID);
			stmt.setLong(2, activeStockDeliveryID);
			// Every row with this unique ID in the delivery is deleted, and the returned count
			// says how many there were.
			return Integer.valueOf(stmt.executeUpdate());
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
		// Reached only when the handler returns instead of throwing; the caller then sees zero
		// rows removed.
		return Integer.valueOf(0);
	}
}
