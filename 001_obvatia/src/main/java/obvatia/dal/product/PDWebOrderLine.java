/*
 * Reads and writes web order lines: for one web order, the product, size, distribution point,
 * finishing method, quantity ordered and status. loadInfo, create and store bind by position on
 * statements prepared from LOAD, CREATE and STORE, and create and store share createOrStore, which
 * differs only in where the key goes.
 */
package obvatia.dal.product;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WebOrder;
import obvatia.bl.product.WebOrderLine;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of WebOrderLine: the rows of table WEBORDERLINE.
 */
@Repository
public class PDWebOrderLine extends PersistenceDelegate<WebOrderLine> implements IPDWebOrderLine
{
	public PDWebOrderLine()
	{
		TABLENAME = "WEBORDERLINE";
		TABLENAME_ID = "WEBORDERLINE_ID";
		// Insert binds 1 key, then distribution point, finishing method, product, quantity, size,
		// status, web order, user and time as 2 to 10; update binds these as 1 to 9 and the key as
		// 10.
		CREATE = "insert into WEBORDERLINE (WEBORDERLINE_ID, DISTRIBUTIONPOINT_ID, FINISHINGMETHOD_ID, PRODUCT_ID, QUANTITYORDERED, SIZEDEFINITION_ID, STATUS, WEBORDER_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(10) + ")";
		LOAD = "select WEBORDERLINE_ID, DISTRIBUTIONPOINT_ID, FINISHINGMETHOD_ID, PRODUCT_ID, QUANTITYORDERED, SIZEDEFINITION_ID, STATUS, WEBORDER_ID, SYSTEMUSER_ID, TIMESTAMP from WEBORDERLINE where WEBORDERLINE_ID = ?";
		STORE = "update WEBORDERLINE set DISTRIBUTIONPOINT_ID = ?, FINISHINGMETHOD_ID = ?, PRODUCT_ID = ?, QUANTITYORDERED = ?, SIZEDEFINITION_ID = ?, STATUS = ?, WEBORDER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEBORDERLINE_ID = ?";
		REMOVE = "delete from WEBORDERLINE where WEBORDERLINE_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, WebOrderLine obj) throws Exception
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
			// Each of the five references is read with getLong and then wasNull, so a NULL column
			// gives null rather than an object with ID 0.
			long distributionPointID = rs.getLong(index++);
			obj.setDistributionPoint(rs.wasNull() ? null : new DistributionPoint(distributionPointID));
			long finishingMethodID = rs.getLong(index++);
			obj.setFinishingMethod(rs.wasNull() ? null : new FinishingMethod(finishingMethodID));
			long productID = rs.getLong(index++);
			obj.setProduct(rs.wasNull() ? null : new Product(productID));
			// QUANTITYORDERED and STATUS are plain numbers, so a NULL in either reads as 0.
			obj.setQuantityOrdered(rs.getInt(index++));
			long sizeDefinitionID = rs.getLong(index++);
			obj.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(sizeDefinitionID));
			obj.setStatus(rs.getLong(index++));
			long webOrderID = rs.getLong(index++);
			obj.setWebOrder(rs.wasNull() ? null : new WebOrder(webOrderID));
			obj.setSystemUserID(rs.getLong(index++));
			obj.setTimestamp(rs.getTimestamp(index++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, WebOrderLine obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, WebOrderLine obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	/**
	 * Insert and update bind the same values; the key comes first for an insert and last, in the
	 * where clause, for an update.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, WebOrderLine obj, long sysUserID, boolean createOperation) throws Exception
	{
		long id = 0;
		int index = 1;
		if (createOperation)
		{
			// The new key is put on the object and returned by create; store gets 0 back and drops
			// it.
			id = getTableNextID(conn, "WEBORDERLINE");
			obj.setID(id);
			stmt.setLong(index++, id);
		}
		// A null reference is written as NUMERIC NULL, so the same parameter positions hold
		// whichever references are set.
		if (obj.getDistributionPoint() != null)
			stmt.setLong(index++, obj.getDistributionPoint().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (obj.getFinishingMethod() != null)
			stmt.setLong(index++, obj.getFinishingMethod().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (obj.getProduct() != null)
			stmt.setLong(index++, obj.getProduct().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setDouble(index++, obj.getQuantityOrdered());
		if (obj.getSizeDefinition() != null)
			stmt.setLong(index++, obj.getSizeDefinition().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setLong(index++, obj.getStatus());
		if (obj.getWebOrder() != null)
			stmt.setLong(index++, obj.getWebOrder().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setLong(index++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		if (!createOperation)
			stmt.setLong(index++, obj.getID());
		// An update that touches no row means the line is gone and is reported as NO_DATA_FOUND;
		// the count of an insert is not checked.
		int rows = stmt.executeUpdate();
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		// The object gets the time written only after the statement succeeds.
		obj.setTimestamp(now);
		return id;
	}
}
