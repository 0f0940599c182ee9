/*
 * Keeps the extra washing processes of a product as PRODUCTWASHINGPROCESS rows. create and store
 * share bind, which fixes the parameter order of both statements, and loadInfo and loadAll share
 * readData. loadAll also fills each washing process from pdWashingProcess once its own cursor is
 * closed. storeAll applies a list of edited links by their flags, passing each to the inherited
 * create, store or remove.
 */
package obvatia.dal.product;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import obvatia.bl.product.Product;
import obvatia.bl.product.ProductWashingProcess;
import obvatia.bl.product.WashingProcess;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * Persistence of ProductWashingProcess: the rows of table PRODUCTWASHINGPROCESS, the washing
 * processes a product may be washed with besides its own.
 */
@Repository
public class PDProductWashingProcess extends PersistenceDelegate<ProductWashingProcess> implements IPDProductWashingProcess
{
	/**
	 * Loads the washing process fields into each link that loadAll returns.
	 */
	private IPDWashingProcess pdWashingProcess;

	public PDProductWashingProcess()
	{
		TABLENAME = "PRODUCTWASHINGPROCESS";
		TABLENAME_ID = "PRODUCTWASHINGPROCESS_ID";
		// The key is the last column so that the insert and the update, whose where clause binds
		// the key last, can take the same five bindings from bind.
		CREATE = "insert into PRODUCTWASHINGPROCESS (PRODUCT_ID, WASHINGPROCESS_ID, SYSTEMUSER_ID, TIMESTAMP, PRODUCTWASHINGPROCESS_ID) values (" + getParams(5) + ")";
		LOAD = "select PRODUCTWASHINGPROCESS_ID, PRODUCT_ID, WASHINGPROCESS_ID, SYSTEMUSER_ID, TIMESTAMP from PRODUCTWASHINGPROCESS where PRODUCTWASHINGPROCESS_ID = ?";
		STORE = "update PRODUCTWASHINGPROCESS set PRODUCT_ID = ?, WASHINGPROCESS_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTWASHINGPROCESS_ID = ?";
		REMOVE = "delete from PRODUCTWASHINGPROCESS where PRODUCTWASHINGPROCESS_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, ProductWashingProcess obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			readData(rs, obj);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	private void readData(ResultSet rs, ProductWashingProcess obj) throws SQLException
	{
		// Column 1 is the key, which the caller sets, so reading starts at 2; the product and
		// washing process become new objects holding only their IDs.
		int idx = 2;
		obj.setProduct(new Product(rs.getLong(idx++)));
		obj.setWashingProcess(new WashingProcess(rs.getLong(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, ProductWashingProcess obj, long sysUserID) throws Exception
	{
		// A new key is taken from getTableNextID before binding and is returned to the caller.
		long id = getTableNextID(conn, "PRODUCTWASHINGPROCESS");
		bind(stmt, obj, sysUserID, id);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, ProductWashingProcess obj, long sysUserID) throws Exception
	{
		bind(stmt, obj, sysUserID, obj.getID());
		// When no row has the key, the update is reported as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private void bind(PreparedStatement stmt, ProductWashingProcess obj, long sysUserID, long id) throws SQLException
	{
		int index = 1;
		stmt.setLong(index++, obj.getProduct().getID());
		stmt.setLong(index++, obj.getWashingProcess().getID());
		stmt.setLong(index++, sysUserID);
		// The object takes this timestamp at binding time, before the statement runs.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		stmt.setLong(index++, id);
		obj.setTimestamp(now);
	}

	/**
	 * The washing processes of the product, each with its washing process loaded, in the order of
	 * the process code.
	 */
	@Override
	public ArrayList loadAll(Transaction trans, long productID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ProductWashingProcess> result = new ArrayList<ProductWashingProcess>();
		try
		{
			// WASHINGPROCESS is joined only to order by its code; readData still reads from column
			// 2 on.
			stmt = trans.getConnection().prepareStatement("select PWP.PRODUCTWASHINGPROCESS_ID, PWP.PRODUCT_ID, PWP.WASHINGPROCESS_ID, PWP.SYSTEMUSER_ID, PWP.TIMESTAMP "
					+ "from PRODUCTWASHINGPROCESS PWP, WASHINGPROCESS WP where PWP.PRODUCT_ID = ? and WP.WASHINGPROCESS_ID = PWP.WASHINGPROCESS_ID order by WP.CODE");
			stmt.setLong(1, productID);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				ProductWashingProcess pwp = new ProductWashingProcess(rs.getLong(1));
				readData(rs, pwp);
				result.add(pwp);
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
		// Runs after the result set and statement are closed, so these lookups never overlap the
		// open cursor; each link's washing process is filled in place.
		for (ProductWashingProcess pwp : result)
			pdWashingProcess.loadInfo(trans, pwp.getWashingProcess());
		return result;
	}

	@Override
	public void remove(Transaction trans, long productID, long washingProcessID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			// Deletes every link between the product and the washing process, not one link by its
			// key; when nothing matches, no error is raised.
			stmt = trans.getConnection().prepareStatement("delete from PRODUCTWASHINGPROCESS where PRODUCT_ID = ? and WASHINGPROCESS_ID = ?");
			stmt.setLong(1, productID);
			stmt.setLong(2, washingProcessID);
			stmt.executeUpdate();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/**
	 * Writes the washing processes of the product by their flag: 'I' added, 'U' changed, 'D'
	 * removed.
	 */
	@Override
	public void storeAll(Transaction trans, long productID, ArrayList productWashingProcesses) throws ServerArchipelException
	{
		if (productWashingProcesses == null)
			return;
		for (Object o : productWashingProcesses)
		{
			ProductWashingProcess pwp = (ProductWashingProcess) o;
			// Every link is pointed at the given product first, so entries from the caller need no
			// product of their own.
			pwp.setProduct(new Product(productID));
			// A D entry with no key (0 or less) was never stored and is skipped, and any flag
			// other than I, U or D leaves the entry alone. For example, I, U, D with key 7 and D
			// with key 0 give one insert, one update, a delete of key 7 and nothing.
			if (pwp.getDbFlag() == 'I')
				create(trans, pwp);
			else if (pwp.getDbFlag() == 'U')
				store(trans, pwp);
			else if (pwp.getDbFlag() == 'D' && pwp.getID() > 0)
				remove(trans, pwp.getID());
		}
	}
}
