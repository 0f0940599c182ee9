/*
 * Maps ProductRanking objects to PRODUCTRANKING rows. The constructor fixes the SQL texts.
 * loadInfo binds the key and copies the row into the object. create and store both go through
 * createOrStore, which binds the shared values in the order each statement needs. create takes a
 * new key from getTableNextID and sets it on the object before the insert, and every write stamps
 * the object with the timestamp it wrote.
 */
package obvatia.dal.product;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.product.ProductRanking;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of ProductRanking: the rows of table PRODUCTRANKING.
 */
@Repository
public class PDProductRanking extends PersistenceDelegate<ProductRanking> implements IPDProductRanking
{
	public PDProductRanking()
	{
		TABLENAME = "PRODUCTRANKING";
		TABLENAME_ID = "PRODUCTRANKING_ID";
		// The insert names the key first and then the three values, in the order createOrStore
		// binds them; the update puts the key last, in its where clause.
		CREATE = "insert into PRODUCTRANKING (PRODUCTRANKING_ID, RANKING, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(4) + ")";
		LOAD = "select PRODUCTRANKING_ID, RANKING, SYSTEMUSER_ID, TIMESTAMP from PRODUCTRANKING where PRODUCTRANKING_ID = ?";
		STORE = "update PRODUCTRANKING set RANKING = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTRANKING_ID = ?";
		REMOVE = "delete from PRODUCTRANKING where PRODUCTRANKING_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, ProductRanking obj) throws Exception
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
			obj.setRanking(rs.getString(index++));
			obj.setSystemUserID(rs.getLong(index++));
			obj.setTimestamp(rs.getTimestamp(index++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, ProductRanking obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, ProductRanking obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	/**
	 * Insert and update bind the same values; the key comes first for an insert and last, in the
	 * where clause, for an update.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, ProductRanking obj, long sysUserID, boolean createOperation) throws Exception
	{
		// For an insert of ranking R by user 5 with new key 17 the bindings are 1=17, 2=R, 3=5,
		// 4=now; for an update of key 17 they are 1=R, 2=5, 3=now, 4=17, and 0 is returned as the
		// key.
		long id = 0;
		int index = 1;
		if (createOperation)
		{
			id = getTableNextID(conn, "PRODUCTRANKING");
			obj.setID(id);
			stmt.setLong(index++, id);
		}
		stmt.setString(index++, obj.getRanking());
		stmt.setLong(index++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		if (!createOperation)
			stmt.setLong(index++, obj.getID());
		int rows = stmt.executeUpdate();
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		obj.setTimestamp(now);
		return id;
	}
}
