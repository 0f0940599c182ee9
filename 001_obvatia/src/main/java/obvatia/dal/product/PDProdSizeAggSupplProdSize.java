/*
 * Maps rows of PRODSIZEAGGSUPPLPRODSIZE, each tying a supplier product size to a system user and a
 * timestamp, to ProdSizeAggSupplProdSize objects and back. The constructor sets the SQL strings of
 * the inherited PersistenceDelegate. loadInfo binds the key into the load statement and fills the
 * object, and create and store both go through createOrStore. A loaded object carries only the
 * supplier product size's key until loadDetails loads that size through the second delegate.
 */
package obvatia.dal.product;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.product.AggSupplierProductSize;
import obvatia.bl.product.ProdSizeAggSupplProdSize;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * Persistence of ProdSizeAggSupplProdSize: the rows of table PRODSIZEAGGSUPPLPRODSIZE.
 */
@Repository
public class PDProdSizeAggSupplProdSize extends PersistenceDelegate<ProdSizeAggSupplProdSize>
{
	public PDProdSizeAggSupplProdSize()
	{
		TABLENAME = "PRODSIZEAGGSUPPLPRODSIZE";
		TABLENAME_ID = "PRODSIZEAGGSUPPLPRODSIZE_ID";
		// The four placeholders of getParams(4) must match the four listed columns and the four
		// binds of createOrStore, in the same order.
		CREATE = "insert into PRODSIZEAGGSUPPLPRODSIZE (PRODSIZEAGGSUPPLPRODSIZE_ID, AGGSUPPLIERPRODUCTSIZE_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(4) + ")";
		LOAD = "select PRODSIZEAGGSUPPLPRODSIZE_ID, AGGSUPPLIERPRODUCTSIZE_ID, SYSTEMUSER_ID, TIMESTAMP from PRODSIZEAGGSUPPLPRODSIZE where PRODSIZEAGGSUPPLPRODSIZE_ID = ?";
		STORE = "update PRODSIZEAGGSUPPLPRODSIZE set AGGSUPPLIERPRODUCTSIZE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODSIZEAGGSUPPLPRODSIZE_ID = ?";
		REMOVE = "delete from PRODSIZEAGGSUPPLPRODSIZE where PRODSIZEAGGSUPPLPRODSIZE_ID = ?";
	}

	private IPDAggSupplierProductSize pdAggSupplierProductSize;

	/**
	 * The supplier product size of the row, loaded with its size (PDAggSupplierProduct reads it).
	 */
	@Override
	public void loadDetails(Transaction trans, ProdSizeAggSupplProdSize obj) throws ServerArchipelException
	{
		// A row whose AGGSUPPLIERPRODUCTSIZE_ID is NULL leaves nothing to load.
		if (obj.getAggSupplierProductSize() != null)
			pdAggSupplierProductSize.load(trans, obj.getAggSupplierProductSize());
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, ProdSizeAggSupplProdSize obj) throws Exception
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
			// getLong reads SQL NULL as 0, so wasNull decides between no size and a size whose key
			// is 0.
			long aggSupplierProductSizeID = rs.getLong(index++);
			obj.setAggSupplierProductSize(rs.wasNull() ? null : new AggSupplierProductSize(aggSupplierProductSizeID));
			obj.setSystemUserID(rs.getLong(index++));
			obj.setTimestamp(rs.getTimestamp(index++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, ProdSizeAggSupplProdSize obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, ProdSizeAggSupplProdSize obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	/**
	 * Insert and update bind the same values; the key comes first for an insert and last, in the
	 * where clause, for an update.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, ProdSizeAggSupplProdSize obj, long sysUserID, boolean createOperation) throws Exception
	{
		long id = 0;
		int index = 1;
		if (createOperation)
		{
			// The key is taken before binding and set on the object, so create returns it and the
			// caller's object holds it even before the insert runs.
			id = getTableNextID(conn, "PRODSIZEAGGSUPPLPRODSIZE");
			obj.setID(id);
			stmt.setLong(index++, id);
		}
		if (obj.getAggSupplierProductSize() != null)
			stmt.setLong(index++, obj.getAggSupplierProductSize().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setLong(index++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		if (!createOperation)
			stmt.setLong(index++, obj.getID());
		int rows = stmt.executeUpdate();
		// An update that touches no row means the key no longer exists; an insert either adds its
		// row or throws.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		// The object gets the same timestamp that was written, so it matches the row.
		obj.setTimestamp(now);
		return id;
	}
}
