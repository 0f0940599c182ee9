/*
 * Maps PRODUCTCONVWRINVENTORY rows, which tie a product conversion to a wearer inventory along
 * with the destination size definition and emblem template. The FIELDS column list drives both
 * LOAD and the wider wearer query, and readRow reads it in that order for both. Most queries go
 * either through the PHASE_IN_WIS subquery, which reaches wearer inventories via
 * PRODUCTCONVERSIONSIZE, or through loadWithWearers, which adds wearer, employment and customer
 * data as a DTO per line. storeAll copes with rows that removeAll has already deleted by checking
 * each line's existence before acting on its flag.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import obvatia.bl.customer.ProductConversion;
import obvatia.bl.customer.ProductConvWrInventory;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.customer.DTOProductConvWrInventory;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDProductConvWrInventory extends PersistenceDelegate<ProductConvWrInventory> implements IPDProductConvWrInventory
{
	/**
	 * Column order here is what readRow expects: the key first, then the four references,
	 * SYSTEMUSER_ID and TIMESTAMP. The trailing space lets "from" follow directly.
	 */
	private static final String FIELDS = "PCWI.PRODUCTCONVWRINVENTORY_ID, PCWI.PRODUCTCONVERSION_ID, PCWI.WEARERINVENTORY_ID, PCWI.DESTINATIONWISIZEDEFINITION_ID, "
			+ "PCWI.DESTINATIONWIEMBLEMTEMPLATE_ID, PCWI.SYSTEMUSER_ID, PCWI.TIMESTAMP ";

	/** The wearer inventories that the conversion phases in (made for its size conversions). */
	private static final String PHASE_IN_WIS = "select WI.WEARERINVENTORY_ID from WEARERINVENTORY WI, PRODUCTCONVERSIONSIZE PCS "
			+ "where PCS.PRODUCTCONVERSION_ID = ? and WI.PRODUCTCONVERSIONSIZE_ID = PCS.PRODUCTCONVERSIONSIZE_ID";

	public PDProductConvWrInventory()
	{
		TABLENAME = "PRODUCTCONVWRINVENTORY";
		TABLENAME_ID = "PRODUCTCONVWRINVENTORY_ID";
		TABLE_FIELDS = FIELDS;
		CREATE = "insert into PRODUCTCONVWRINVENTORY (" +
				"PRODUCTCONVWRINVENTORY_ID, PRODUCTCONVERSION_ID, WEARERINVENTORY_ID, DESTINATIONWISIZEDEFINITION_ID, DESTINATIONWIEMBLEMTEMPLATE_ID, SYSTEMUSER_ID, " +
				"TIMESTAMP) values (" + getParams(7) + ")";
		STORE = "update PRODUCTCONVWRINVENTORY set " +
				"PRODUCTCONVERSION_ID = ?, WEARERINVENTORY_ID = ?, DESTINATIONWISIZEDEFINITION_ID = ?, DESTINATIONWIEMBLEMTEMPLATE_ID = ?, SYSTEMUSER_ID = ?, " +
				"TIMESTAMP = ? " +
				"where PRODUCTCONVWRINVENTORY_ID = ?";
		// LOAD selects the key as well, so loadInfo can reuse readRow starting at column 1.
		LOAD = "select " + FIELDS + "from PRODUCTCONVWRINVENTORY PCWI where PCWI.PRODUCTCONVWRINVENTORY_ID = ?";
		REMOVE = "delete from PRODUCTCONVWRINVENTORY where PRODUCTCONVWRINVENTORY_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PRODUCTCONVWRINVENTORY where PRODUCTCONVWRINVENTORY_ID = ? for update";
	}

	private static void setID(PreparedStatement stmt, int idx, Object po) throws SQLException
	{
		// A null reference, or an ID below 0 such as -1, is bound as SQL NULL; an ID of 0 is bound
		// as 0.
		if (po == null || ((obvatia.bl.PersistentObject) po).getID() < 0)
			stmt.setNull(idx, Types.NUMERIC);
		else
			stmt.setLong(idx, ((obvatia.bl.PersistentObject) po).getID());
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, ProductConvWrInventory obj, long sysUserID, boolean createOperation) throws Exception
	{
		// Placeholder trace: on create the key is 1, the four references take 2 to 5, and the
		// helper starts at 6 for SYSTEMUSER_ID and TIMESTAMP, seven as getParams(7) gives. On
		// store the references take 1 to 4 and the key is 7.
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			id = getTableNextID(conn, "PRODUCTCONVWRINVENTORY");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		setID(stmt, idx++, obj.getProductConversion());
		setID(stmt, idx++, obj.getWearerInventory());
		setID(stmt, idx++, obj.getDestinationWiSizeDefinition());
		setID(stmt, idx++, obj.getDestinationWiEmblemTemplate());
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, ProductConvWrInventory obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, ProductConvWrInventory obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	/**
	 * Reads the columns of FIELDS; returns the index after them.
	 */
	private int readRow(ResultSet rs, ProductConvWrInventory obj) throws SQLException
	{
		// The returned index is one past TIMESTAMP, which is 8 with the seven FIELDS columns; that
		// is where loadWithWearers finds WI.PRODUCT_ID.
		int idx = 1;
		obj.setID(rs.getLong(idx++));
		// Each reference is read with getLong and tested with wasNull at once, because getLong
		// yields 0 for NULL; a NULL column leaves the reference null.
		long id = rs.getLong(idx++);
		obj.setProductConversion(rs.wasNull() ? null : new ProductConversion(id));
		id = rs.getLong(idx++);
		obj.setWearerInventory(rs.wasNull() ? null : new WearerInventory(id));
		id = rs.getLong(idx++);
		obj.setDestinationWiSizeDefinition(rs.wasNull() ? null : new SizeDefinition(id));
		id = rs.getLong(idx++);
		obj.setDestinationWiEmblemTemplate(rs.wasNull() ? null : new EmblemTemplate(id));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, ProductConvWrInventory obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			readRow(rs, obj);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * Binds params in order with setObject and returns the first column of every row, in row
	 * order; an empty result gives an empty list.
	 */
	private ArrayList<Long> selectLongs(Transaction trans, String sql, Object... params) throws ServerArchipelException
	{
		ArrayList<Long> values = new ArrayList<Long>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			while (rs.next())
				values.add(Long.valueOf(rs.getLong(1)));
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return values;
	}

	/**
	 * Whether garments of the phased in products of the conversion are with the wearers
	 * already.
	 */
	public boolean existsWearerInventoryChanesForPhaseInProducts(Transaction trans, long productConversionId) throws ServerArchipelException
	{
		// A unique item counts when its non-pool record points at the same wearer employment as a
		// phased-in wearer inventory and its product and size are the same.
		return !selectLongs(trans, "select UI.UNIQUEITEM_ID from UNIQUEITEM UI, UNIQUEITEMNONPOOL UINP, WEARERINVENTORY WI where WI.WEARERINVENTORY_ID in (" + PHASE_IN_WIS + ") "
				+ "and UINP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID and UINP.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID and UI.PRODUCT_ID = WI.PRODUCT_ID and UI.SIZEDEFINITION_ID = WI.SIZEDEFINITION_ID",
				Long.valueOf(productConversionId)).isEmpty();
	}

	public ArrayList<Long> getAllPhaseInWearerInventoriesForProductConversion(Transaction trans, long productConversionId) throws ServerArchipelException
	{
		// The only placeholder is the conversion ID inside PHASE_IN_WIS; the keys come back sorted
		// ascending.
		return selectLongs(trans, PHASE_IN_WIS + " order by WI.WEARERINVENTORY_ID", Long.valueOf(productConversionId));
	}

	/**
	 * Whether work order lines for the phased in wearer inventories of the conversion are not
	 * completed yet.
	 */
	public boolean hasOutstandingWorkOrdersForPhaseInProduct(Transaction trans, ProductConversion pc) throws ServerArchipelException
	{
		// A NULL COMPLETIONDATE marks a work order line as outstanding; the conversion ID binds
		// the subquery's placeholder.
		return !selectLongs(trans, "select WOL.WORKORDERLINE_ID from WORKORDERLINE WOL where WOL.COMPLETIONDATE is null and WOL.PHASEINWEARERINVENTORY_ID in ("
				+ PHASE_IN_WIS + ")", Long.valueOf(pc.getID())).isEmpty();
	}

	/**
	 * The leading comma lets this list follow FIELDS directly, so its columns start at index 8 in
	 * the result.
	 */
	private static final String WEARER_FIELDS = ", WI.PRODUCT_ID, WI.SIZEDEFINITION_ID, WE.WEAREREMPLOYMENT_ID, WE.SEQUENCENUMBER, W.WEARERNUMBER, W.FULLNAME, "
			+ "C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME ";
	/**
	 * CUSTOMER is left outer joined, so lines of wearer employments without a customer still come
	 * back, with 0 and null in the customer fields. The inner joins drop lines whose wearer
	 * inventory, employment or wearer is missing.
	 */
	private static final String WEARER_FROM = "from PRODUCTCONVWRINVENTORY PCWI join WEARERINVENTORY WI on WI.WEARERINVENTORY_ID = PCWI.WEARERINVENTORY_ID "
			+ "join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID join WEARER W on W.WEARER_ID = WE.WEARER_ID "
			+ "left outer join CUSTOMER C on C.CUSTOMER_ID = WE.CUSTOMER_ID ";

	private ArrayList<ProductConvWrInventory> loadWithWearers(Transaction trans, String where, Object... params) throws ServerArchipelException
	{
		ArrayList<ProductConvWrInventory> list = new ArrayList<ProductConvWrInventory>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement("select " + FIELDS + WEARER_FIELDS + WEARER_FROM + "where " + where
					+ " order by C.CUSTOMERNUMBER, W.WEARERNUMBER, WE.SEQUENCENUMBER");
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				ProductConvWrInventory pcwi = new ProductConvWrInventory();
				int idx = readRow(rs, pcwi);
				// idx is advanced by 2 whatever the branch does, so the DTO reads stay on their
				// columns.
				if (pcwi.getWearerInventory() != null)
				{
					pcwi.getWearerInventory().setProduct(new Product(rs.getLong(idx)));
					pcwi.getWearerInventory().setSizeDefinition(new SizeDefinition(rs.getLong(idx + 1)));
				}
				idx += 2;
				// The DTO is keyed by the wearer employment ID and filled in WEARER_FIELDS order.
				DTOProductConvWrInventory dto = new DTOProductConvWrInventory(rs.getLong(idx++));
				dto.setWearerEmploymentSequenceNumber(rs.getInt(idx++));
				dto.setWearerNumber(rs.getLong(idx++));
				dto.setWearerName(rs.getString(idx++));
				dto.setCustomerId(rs.getLong(idx++));
				dto.setCustomerNumber(rs.getLong(idx++));
				dto.setCustomerName(rs.getString(idx++));
				pcwi.setDtoWearerInfo(dto);
				list.add(pcwi);
			}
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * The wearer inventories of the conversion with their wearers and customers.
	 */
	public ArrayList loadAllIncludingWearerDetails(Transaction trans, ProductConversion productConversion) throws ServerArchipelException
	{
		ArrayList<ProductConvWrInventory> list = loadWithWearers(trans, "PCWI.PRODUCTCONVERSION_ID = ?", Long.valueOf(productConversion.getID()));
		// Each line gets the caller's ProductConversion in place of the ID-only one that readRow
		// made.
		for (ProductConvWrInventory pcwi : list)
			pcwi.setProductConversion(productConversion);
		return list;
	}

	/**
	 * The wearer inventories of the conversion with their wearers and customers; with a
	 * customer selection of 1 only those of the customer, with a product only those of the
	 * product, and only those active on the start date when it is given.
	 */
	public ArrayList loadAllIncludingWearerDetails(Transaction trans, long productConversionId, int customerSelection, long customerID, long productId, Date startDate) throws ServerArchipelException
	{
		// Conditions and params grow together, so placeholders and values stay in step. For
		// example, selection 1, customer 7, no product and a start date give three placeholders,
		// bound to the conversion ID, 7 and the date.
		StringBuilder where = new StringBuilder("PCWI.PRODUCTCONVERSION_ID = ?");
		ArrayList<Object> params = new ArrayList<Object>();
		params.add(Long.valueOf(productConversionId));
		// A customer selection other than 1, or a customer ID of 0 or less, selects all customers.
		if (customerSelection == 1 && customerID > 0)
		{
			where.append(" and WE.CUSTOMER_ID = ?");
			params.add(Long.valueOf(customerID));
		}
		if (productId > 0)
		{
			where.append(" and WI.PRODUCT_ID = ?");
			params.add(Long.valueOf(productId));
		}
		// A wearer inventory with no end date, or one ending on or after the start date, stays in.
		if (startDate != null)
		{
			where.append(" and (WI.DATEINACTIVE is null or WI.DATEINACTIVE >= ?)");
			params.add(startDate);
		}
		return loadWithWearers(trans, where.toString(), params.toArray());
	}

	/**
	 * The wearer inventory lines of the conversion are removed; with flag also the wearer
	 * inventories that it phased in.
	 */
	public void removeAll(Transaction trans, long productConversionID, boolean flag) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			Connection conn = trans.getConnection();
			if (flag)
			{
				// The phased-in wearer inventories are found through PRODUCTCONVERSIONSIZE, not
				// through the lines, so this delete does not depend on the lines removed next.
				stmt = conn.prepareStatement("delete from WEARERINVENTORY where WEARERINVENTORY_ID in (" + PHASE_IN_WIS + ")");
				stmt.setLong(1, productConversionID);
				stmt.executeUpdate();
				// The first statement is closed before stmt is reassigned, since finally closes
				// only the last one.
				DbUtils.close(stmt);
			}
			stmt = conn.prepareStatement("delete from PRODUCTCONVWRINVENTORY where PRODUCTCONVERSION_ID = ?");
			stmt.setLong(1, productConversionID);
			stmt.executeUpdate();
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/**
	 * Inserts, updates or removes each wearer inventory line of the conversion as its flag says
	 * ('I', 'U', 'D'); after removeAll every line is inserted again.
	 */
	public void storeAll(Transaction trans, long productConversionID, ArrayList<ProductConvWrInventory> allProductConversionWearerInventories) throws ServerArchipelException
	{
		if (allProductConversionWearerInventories == null)
			return;
		PreparedStatement stmt = null;
		try
		{
			// Prepared once, then run again for each line that is written, after its create or
			// store.
			stmt = trans.getConnection().prepareStatement("update PRODUCTCONVWRINVENTORY set PRODUCTCONVERSION_ID = ? where PRODUCTCONVWRINVENTORY_ID = ?");
			for (ProductConvWrInventory pcwi : allProductConversionWearerInventories)
			{
				// Every line is pointed at productConversionID before it is written, whatever
				// conversion it carried.
				pcwi.setProductConversion(new ProductConversion(productConversionID));
				// after removeAll a line flagged 'D' or 'U' is gone already
				boolean exists = pcwi.getID() > 0 && !selectLongs(trans, "select PRODUCTCONVWRINVENTORY_ID from PRODUCTCONVWRINVENTORY "
						+ "where PRODUCTCONVWRINVENTORY_ID = ?", Long.valueOf(pcwi.getID())).isEmpty();
				// A line flagged 'D' is removed only if its row still exists, and it is never
				// written again.
				if (pcwi.getDbFlag() == 'D')
				{
					if (exists)
						remove(trans, pcwi.getID());
					continue;
				}
				// 'U' updates an existing row, while 'U' for a missing row and 'I' both insert,
				// and create gives the line a new key through getTableNextID. Any other flag
				// leaves the line untouched.
				if (pcwi.getDbFlag() == 'U' && exists)
					store(trans, pcwi);
				else if (pcwi.getDbFlag() == 'I' || pcwi.getDbFlag() == 'U')
					create(trans, pcwi);
				else
					continue;
				// Uses the line's key as it stands after create, so a re-inserted line is updated
				// under its new key.
				stmt.setLong(1, productConversionID);
				stmt.setLong(2, pcwi.getID());
				stmt.executeUpdate();
			}
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
}
