/*
 * Maps the sizes of a product conversion: each PRODUCTCONVERSIONSIZE row ties a source size
 * definition to a destination size definition and, optionally, a destination finishing method. The
 * constructor fills the statement templates of the PersistenceDelegate base class. Create and
 * store both go through createOrStore, and every read goes through readSize, which depends on the
 * column order of FIELDS. loadSizes runs the filtered queries behind getProductConversionSize,
 * getSizeToConvertTo and loadAll. loadInfoForAllProdConversionSizes hangs the lists onto
 * conversions, and storeAll writes a list back by each row's flag.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import obvatia.bl.customer.ProductConversion;
import obvatia.bl.customer.ProductConversionSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDProductConversionSize extends PersistenceDelegate<ProductConversionSize> implements IPDProductConversionSize
{
	/**
	 * readSize reads these columns by index in this order: key, conversion, source size,
	 * destination size, finishing method, user, timestamp. The last two are the codes of the two
	 * sizes, taken from correlated subselects and null when the size reference is NULL. The
	 * trailing space lets callers append "from ..." directly.
	 */
	private static final String FIELDS = "PCS.PRODUCTCONVERSIONSIZE_ID, PCS.PRODUCTCONVERSION_ID, PCS.SOURCESIZEDEFINITION_ID, PCS.DESTINATIONSIZEDEFINITION_ID, "
			+ "PCS.DESTINATIONFINISHINGMETHOD_ID, PCS.SYSTEMUSER_ID, PCS.TIMESTAMP, "
			+ "(select SD.CODE from SIZEDEFINITION SD where SD.SIZEDEFINITION_ID = PCS.SOURCESIZEDEFINITION_ID), "
			+ "(select SD.CODE from SIZEDEFINITION SD where SD.SIZEDEFINITION_ID = PCS.DESTINATIONSIZEDEFINITION_ID) ";

	public PDProductConversionSize()
	{
		TABLENAME = "PRODUCTCONVERSIONSIZE";
		TABLENAME_ID = "PRODUCTCONVERSIONSIZE_ID";
		TABLE_FIELDS = FIELDS;
		CREATE = "insert into PRODUCTCONVERSIONSIZE (" +
				"PRODUCTCONVERSIONSIZE_ID, PRODUCTCONVERSION_ID, SOURCESIZEDEFINITION_ID, DESTINATIONSIZEDEFINITION_ID, DESTINATIONFINISHINGMETHOD_ID, " +
				"SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")";
		STORE = "update PRODUCTCONVERSIONSIZE set " +
				"PRODUCTCONVERSION_ID = ?, SOURCESIZEDEFINITION_ID = ?, DESTINATIONSIZEDEFINITION_ID = ?, DESTINATIONFINISHINGMETHOD_ID = ?, " +
				"SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where PRODUCTCONVERSIONSIZE_ID = ?";
		LOAD = "select " + FIELDS + "from PRODUCTCONVERSIONSIZE PCS where PCS.PRODUCTCONVERSIONSIZE_ID = ?";
		REMOVE = "delete from PRODUCTCONVERSIONSIZE where PRODUCTCONVERSIONSIZE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PRODUCTCONVERSIONSIZE where PRODUCTCONVERSIONSIZE_ID = ? for update";
	}

	/**
	 * A null reference or an id below 0 becomes SQL NULL, while an id of 0 is still written as 0.
	 * Any non-null argument must be a PersistentObject, or the cast throws ClassCastException.
	 */
	private static void setID(PreparedStatement stmt, int idx, Object po) throws SQLException
	{
		if (po == null || ((obvatia.bl.PersistentObject) po).getID() < 0)
			stmt.setNull(idx, Types.NUMERIC);
		else
			stmt.setLong(idx, ((obvatia.bl.PersistentObject) po).getID());
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, ProductConversionSize obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		// On create, the key comes from getTableNextID before anything else is bound, and it is
		// put on the object at once so the caller sees the new id. On store, the object keeps its
		// id and binding starts with PRODUCTCONVERSION_ID, because STORE has the key last.
		if (createOperation)
		{
			id = getTableNextID(conn, "PRODUCTCONVERSIONSIZE");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		setID(stmt, idx++, obj.getProductConversion());
		setID(stmt, idx++, obj.getSourceSizeDefinition());
		setID(stmt, idx++, obj.getDestinationSizeDefinition());
		// A finishing method id of 0 or less is written as NULL. readSize turns a NULL back into 0
		// through getLong, so the value round-trips.
		if (obj.getDestinationFinishingMethodID() <= 0)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getDestinationFinishingMethodID());
		// idx tells the helper where the remaining values go. On create it is 6 (key, three
		// references and the finishing method took 1 to 5), matching SYSTEMUSER_ID and TIMESTAMP
		// at 6 and 7. On store it is 5, leaving 5 and 6 for user and timestamp and 7 for the key.
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, ProductConversionSize obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, ProductConversionSize obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	private void readSize(ResultSet rs, ProductConversionSize obj) throws SQLException
	{
		int idx = 1;
		obj.setID(rs.getLong(idx++));
		// Calling wasNull right after each getLong tells a NULL reference from an id of 0, so a
		// missing reference becomes null instead of an object with id 0.
		long id = rs.getLong(idx++);
		obj.setProductConversion(rs.wasNull() ? null : new ProductConversion(id));
		id = rs.getLong(idx++);
		obj.setSourceSizeDefinition(rs.wasNull() ? null : new SizeDefinition(id));
		id = rs.getLong(idx++);
		obj.setDestinationSizeDefinition(rs.wasNull() ? null : new SizeDefinition(id));
		obj.setDestinationFinishingMethodID(rs.getLong(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		// The two codes come after the timestamp in FIELDS. Each is set only when its size object
		// exists, so a NULL size reference drops its code.
		String code = rs.getString(idx++);
		if (obj.getSourceSizeDefinition() != null)
			obj.getSourceSizeDefinition().setCode(code);
		code = rs.getString(idx++);
		if (obj.getDestinationSizeDefinition() != null)
			obj.getDestinationSizeDefinition().setCode(code);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, ProductConversionSize obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			// readSize is called on the result set exactly as queryRow returns it, without a
			// next() here.
			readSize(rs, obj);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	private ArrayList<ProductConversionSize> loadSizes(Transaction trans, String where, long[] params) throws ServerArchipelException
	{
		ArrayList<ProductConversionSize> list = new ArrayList<ProductConversionSize>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The where text comes only from this class's own callers, and its placeholders are
			// bound in the order of params. Ordering by key makes "the first row" of the
			// single-row lookup stable.
			stmt = trans.getConnection().prepareStatement("select " + FIELDS + "from PRODUCTCONVERSIONSIZE PCS where " + where + " order by PCS.PRODUCTCONVERSIONSIZE_ID");
			for (int i = 0; i < params.length; i++)
				stmt.setLong(i + 1, params[i]);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				ProductConversionSize pcs = new ProductConversionSize();
				readSize(rs, pcs);
				list.add(pcs);
			}
		}
		catch (SQLException e)
		{
			// When the handler returns instead of throwing, the method still returns the list with
			// the rows read so far.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * The size conversion of the product conversion for the source size, null when it has none.
	 */
	public ProductConversionSize getProductConversionSize(Transaction trans, long productConversionID, long sourceSizeID) throws ServerArchipelException
	{
		ArrayList<ProductConversionSize> list = loadSizes(trans, "PCS.PRODUCTCONVERSION_ID = ? and PCS.SOURCESIZEDEFINITION_ID = ?",
				new long[] {productConversionID, sourceSizeID});
		// With several rows for the same conversion and source size, the one with the lowest key
		// wins, because loadSizes orders by key.
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * The size the source size converts to in the product conversion; the default value when the
	 * conversion has no size for it.
	 */
	public long getSizeToConvertTo(Transaction trans, long id, long id2, int value) throws ServerArchipelException
	{
		ProductConversionSize pcs = getProductConversionSize(trans, id, id2);
		// The default is returned both when there is no row and when the row has no destination
		// size. For example, with no mapping and value 0 the result is 0; with a mapping to size
		// 17 it is 17.
		return (pcs == null || pcs.getDestinationSizeDefinition() == null) ? value : pcs.getDestinationSizeDefinition().getID();
	}

	public ArrayList loadAll(Transaction trans, long productConversionID) throws ServerArchipelException
	{
		return loadSizes(trans, "PCS.PRODUCTCONVERSION_ID = ?", new long[] {productConversionID});
	}

	/**
	 * Each product conversion of the map (by key) gets its size conversions.
	 */
	@SuppressWarnings("rawtypes")
	public void loadInfoForAllProdConversionSizes(Transaction trans, HashMap allProdConversions) throws ServerArchipelException
	{
		// A null map leaves everything as it is. Otherwise each conversion's list is replaced by a
		// fresh load, which is an empty list when it has no rows.
		if (allProdConversions == null)
			return;
		for (Object o : allProdConversions.values())
		{
			ProductConversion pc = (ProductConversion) o;
			pc.setAllProductConversionSizes(loadAll(trans, pc.getID()));
		}
	}

	/**
	 * Inserts, updates or removes each size conversion of the product conversion as its flag
	 * says ('I', 'U', 'D').
	 */
	public void storeAll(Transaction trans, long productConversionID, ArrayList allProductConversionSizes) throws ServerArchipelException
	{
		if (allProductConversionSizes == null)
			return;
		for (Object o : allProductConversionSizes)
		{
			ProductConversionSize pcs = (ProductConversionSize) o;
			// Each row is pointed at the given conversion before it is written, so
			// PRODUCTCONVERSION_ID is set even on rows built without one.
			pcs.setProductConversion(new ProductConversion(productConversionID));
			// Rows whose flag is none of 'I', 'U' or 'D' are skipped. A removal uses only the
			// row's id.
			if (pcs.getDbFlag() == 'I')
				create(trans, pcs);
			else if (pcs.getDbFlag() == 'U')
				store(trans, pcs);
			else if (pcs.getDbFlag() == 'D')
				remove(trans, pcs.getID());
		}
	}
}
