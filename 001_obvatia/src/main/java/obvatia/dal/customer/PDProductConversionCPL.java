/*
 * Reads and writes the per-distribution-point lines of a product conversion in
 * PRODUCTCONVERSIONCPL, and answers queries about the products such a conversion phases in or out.
 * The constructor fills the statement strings of the PersistenceDelegate base, which then drives
 * create, store and loadInfo with a statement of the matching kind. create and store share
 * createOrStore, and every row read goes through readCPL, so FIELDS, CREATE and STORE must keep
 * their column order in step. The Transaction methods prepare their own statements on the
 * transaction's connection and pass SQLExceptions to ExceptionHandlerServer. A grid load mixes
 * stored lines with not yet stored candidates, and storeAll copes with lines that removeAll
 * already deleted.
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
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductConversion;
import obvatia.bl.customer.ProductConversionCPL;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDProductConversionCPL extends PersistenceDelegate<ProductConversionCPL> implements IPDProductConversionCPL
{
	/**
	 * Column list for every select here; readCPL reads it by position, so a column added or moved
	 * here must be read at the same place there. It ends with a space so that "from" can follow it
	 * directly.
	 */
	private static final String FIELDS = "PCCPL.PRODUCTCONVERSIONCPL_ID, PCCPL.PRODUCTCONVERSION_ID, PCCPL.CONVERTPRODUCTS, PCCPL.NEWRENTALQUANTITY, "
			+ "PCCPL.REMARK, PCCPL.PRODUCTLISTPERDISTRIBPOINT_ID, PCCPL.SYSTEMUSER_ID, PCCPL.TIMESTAMP ";

	/**
	 * The products at distribution points that the conversion phases in: at the distribution
	 * points of its lines, its destination product.
	 */
	private static final String PHASE_IN_PLPDS = "select PLPD.PRODUCTLISTPERDISTRIBPOINT_ID from PRODUCTLISTPERDISTRIBPOINT PLPD, PRODUCTCONVERSION PC "
			+ "where PC.PRODUCTCONVERSION_ID = ? and PLPD.PRODUCT_ID = PC.DESTINATIONPRODUCT_ID and PLPD.DISTRIBUTIONPOINT_ID in "
			+ "(select SRC.DISTRIBUTIONPOINT_ID from PRODUCTCONVERSIONCPL PCCPL, PRODUCTLISTPERDISTRIBPOINT SRC "
			+ "where PCCPL.PRODUCTCONVERSION_ID = PC.PRODUCTCONVERSION_ID and SRC.PRODUCTLISTPERDISTRIBPOINT_ID = PCCPL.PRODUCTLISTPERDISTRIBPOINT_ID)";

	public PDProductConversionCPL()
	{
		TABLENAME = "PRODUCTCONVERSIONCPL";
		TABLENAME_ID = "PRODUCTCONVERSIONCPL_ID";
		TABLE_FIELDS = FIELDS;
		// CREATE has eight placeholders: the key first, then the same seven values that STORE sets
		// before its key.
		CREATE = "insert into PRODUCTCONVERSIONCPL (" +
				"PRODUCTCONVERSIONCPL_ID, PRODUCTCONVERSION_ID, CONVERTPRODUCTS, NEWRENTALQUANTITY, REMARK, PRODUCTLISTPERDISTRIBPOINT_ID, " +
				"SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(8) + ")";
		STORE = "update PRODUCTCONVERSIONCPL set " +
				"PRODUCTCONVERSION_ID = ?, CONVERTPRODUCTS = ?, NEWRENTALQUANTITY = ?, REMARK = ?, PRODUCTLISTPERDISTRIBPOINT_ID = ?, " +
				"SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where PRODUCTCONVERSIONCPL_ID = ?";
		LOAD = "select " + FIELDS + "from PRODUCTCONVERSIONCPL PCCPL where PCCPL.PRODUCTCONVERSIONCPL_ID = ?";
		REMOVE = "delete from PRODUCTCONVERSIONCPL where PRODUCTCONVERSIONCPL_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PRODUCTCONVERSIONCPL where PRODUCTCONVERSIONCPL_ID = ? for update";
	}

	/**
	 * Binds the key of a referenced object, or SQL NULL when there is no object or its key is
	 * negative, such as -1; a key of 0 is bound as 0. The argument is cast to
	 * obvatia.bl.PersistentObject, so any other type fails with a ClassCastException.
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
	private long createOrStore(Connection conn, PreparedStatement stmt, ProductConversionCPL obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		// On create the key comes from the table's next id and is bound first, so every later
		// value moves one place right; on store the key is not bound here because it sits last in
		// STORE.
		if (createOperation)
		{
			id = getTableNextID(conn, "PRODUCTCONVERSIONCPL");
			stmt.setLong(idx++, id);
			// The object carries its new key from here on, before the insert is executed.
			obj.setID(id);
		}
		setID(stmt, idx++, obj.getProductConversion());
		// Stored as 'Y' or 'N'; readCPL turns only 'Y' back into true.
		stmt.setString(idx++, obj.isConvertProducts() ? "Y" : "N");
		stmt.setInt(idx++, obj.getNewRentalQuantity());
		stmt.setString(idx++, obj.getRemark());
		setID(stmt, idx++, obj.getProductListPerDistributionPoint());
		// idx is now 7 on create and 6 on store, the place of SYSTEMUSER_ID in CREATE and in STORE
		// respectively.
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, ProductConversionCPL obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, ProductConversionCPL obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	/**
	 * Reads the columns in FIELDS order from the current row. getLong returns 0 for a SQL NULL, so
	 * wasNull right after it is what tells a missing reference from key 0; a NULL CONVERTPRODUCTS
	 * reads as false.
	 */
	private void readCPL(ResultSet rs, ProductConversionCPL obj) throws SQLException
	{
		int idx = 1;
		obj.setID(rs.getLong(idx++));
		long id = rs.getLong(idx++);
		obj.setProductConversion(rs.wasNull() ? null : new ProductConversion(id));
		obj.setConvertProducts("Y".equals(rs.getString(idx++)));
		obj.setNewRentalQuantity(rs.getInt(idx++));
		obj.setRemark(rs.getString(idx++));
		id = rs.getLong(idx++);
		obj.setProductListPerDistributionPoint(rs.wasNull() ? null : new ProductListPerDistributionPoint(id));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, ProductConversionCPL obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			// The statement the caller prepared from LOAD is run for this key; only the result set
			// is closed here, the statement stays the caller's.
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			readCPL(rs, obj);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * Runs FIELDS with a where fragment that must hold exactly one placeholder, bound to param,
	 * and returns the lines ordered by key. The fragment is pasted into the SQL as text; only
	 * constant fragments of this class are passed in.
	 */
	private ArrayList<ProductConversionCPL> loadCPLs(Transaction trans, String where, long param) throws ServerArchipelException
	{
		ArrayList<ProductConversionCPL> list = new ArrayList<ProductConversionCPL>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement("select " + FIELDS + "from PRODUCTCONVERSIONCPL PCCPL where " + where
					+ " order by PCCPL.PRODUCTCONVERSIONCPL_ID");
			stmt.setLong(1, param);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				ProductConversionCPL cpl = new ProductConversionCPL();
				readCPL(rs, cpl);
				list.add(cpl);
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
	 * Runs sql with params bound in order by setObject and collects the first column of every row
	 * as a long; a NULL in that column becomes 0. An empty list means no row matched.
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
	 * Whether a phased in product at a distribution point of the conversion has rental
	 * quantities.
	 */
	public boolean existsRQAForPhaseInProducts(Transaction trans, long productConversionId) throws ServerArchipelException
	{
		// The only placeholder sits inside PHASE_IN_PLPDS, whose subquery is tied to the outer
		// conversion row, so the conversion id is the single parameter. Any adjustment row counts,
		// whatever its quantity.
		return !selectLongs(trans, "select RQA.RENTALQTYADJUSTMENT_ID from RENTALQTYADJUSTMENT RQA where RQA.PRODUCTLISTPERDISTRIBPOINT_ID in ("
				+ PHASE_IN_PLPDS + ")", Long.valueOf(productConversionId)).isEmpty();
	}

	/**
	 * Whether a standard delivery line of a phased in product at a distribution point of the
	 * conversion has quantities.
	 */
	public boolean existsSDLAmountForPhaseInProducts(Transaction trans, long productConversionId) throws ServerArchipelException
	{
		// Unlike the rental check, only amount details with QUANTITY > 0 count; a line whose
		// amounts are all 0 does not.
		return !selectLongs(trans, "select SDA.STANDARDDELIVERYLINE_ID from STANDARDDELIVERYAMNTDETAILS SDA, STANDARDDELIVERYLINE SDL "
				+ "where SDA.STANDARDDELIVERYLINE_ID = SDL.STANDARDDELIVERYLINE_ID and SDA.QUANTITY > 0 and SDL.PRODUCTLISTPERDISTRIBPOINT_ID in ("
				+ PHASE_IN_PLPDS + ")", Long.valueOf(productConversionId)).isEmpty();
	}

	/**
	 * The standard delivery lines of the phased in products at the distribution points of the
	 * conversion.
	 */
	public ArrayList<Long> getAllPhaseInPLDPsForProductConversion(Transaction trans, long productConversionId) throws ServerArchipelException
	{
		// Ordered by line id, so repeated calls give the same order.
		return selectLongs(trans, "select SDL.STANDARDDELIVERYLINE_ID from STANDARDDELIVERYLINE SDL where SDL.PRODUCTLISTPERDISTRIBPOINT_ID in ("
				+ PHASE_IN_PLPDS + ") order by SDL.STANDARDDELIVERYLINE_ID", Long.valueOf(productConversionId));
	}

	/**
	 * The conversion lines that phase out the product at the distribution point.
	 */
	public ArrayList getPhaseOutCPLForDIP(Transaction trans, long plpdpID) throws ServerArchipelException
	{
		// Lines of any conversion and any status match, ordered by key.
		return loadCPLs(trans, "PCCPL.PRODUCTLISTPERDISTRIBPOINT_ID = ?", plpdpID);
	}

	/**
	 * The product conversion (active, started on the date) that phases out the product, size
	 * and finishing method at the distribution point; 0 when there is none.
	 */
	public long getPhaseOutConversionProduct(Transaction trans, long id, long id2, long id3, long id4, Date date) throws ServerArchipelException
	{
		// By the SQL, id is the product, id2 the size definition, id3 the finishing method and id4
		// the distribution point. Only conversions with STATUS 1 that started on or before date
		// count, latest start first: of two matching conversions, one started a month before date
		// and one a week before, the second is returned. A conversion with several matching lines
		// appears more than once, which does not change the first row.
		ArrayList<Long> ids = selectLongs(trans, "select PC.PRODUCTCONVERSION_ID from PRODUCTCONVERSION PC, PRODUCTCONVERSIONCPL PCCPL, PRODUCTLISTPERDISTRIBPOINT PLPD "
				+ "where PCCPL.PRODUCTCONVERSION_ID = PC.PRODUCTCONVERSION_ID and PLPD.PRODUCTLISTPERDISTRIBPOINT_ID = PCCPL.PRODUCTLISTPERDISTRIBPOINT_ID "
				+ "and PLPD.PRODUCT_ID = ? and PLPD.SIZEDEFINITION_ID = ? and PLPD.FINISHINGMETHOD_ID = ? and PLPD.DISTRIBUTIONPOINT_ID = ? "
				+ "and PC.STATUS = 1 and PC.STARTDATE <= ? order by PC.STARTDATE desc",
				Long.valueOf(id), Long.valueOf(id2), Long.valueOf(id3), Long.valueOf(id4), date);
		return ids.isEmpty() ? 0 : ids.get(0).longValue();
	}

	/**
	 * Builds the rows of the conversion-line grid: the stored lines of the conversion ordered by
	 * key, then, for a new conversion, the unstored candidates, each filled with the display data
	 * of its product at the distribution point.
	 */
	public ArrayList loadAllForPCCPLGrid(Transaction trans, ProductConversion productConversion) throws ServerArchipelException
	{
		ArrayList<ProductConversionCPL> list = loadCPLs(trans, "PCCPL.PRODUCTCONVERSION_ID = ?", productConversion.getID());
		// a new conversion (status 0) also offers the source product at the other distribution
		// points of the customer, not stored yet (no key) and not converted
		if (productConversion.getStatus() == 0 && productConversion.getCustomer() != null && productConversion.getSourceProduct() != null)
		{
			// Keys of the distribution point products already covered by a stored line, so a
			// candidate is never shown twice.
			ArrayList<Long> stored = new ArrayList<Long>();
			for (ProductConversionCPL cpl : list)
				if (cpl.getProductListPerDistributionPoint() != null)
					stored.add(Long.valueOf(cpl.getProductListPerDistributionPoint().getID()));
			// Candidates are the source product at every distribution point of every department of
			// the customer, in distribution point number order. Example: the customer has the
			// source product at PLPD 10, 11 and 12 and a line for 11 is stored; the grid shows the
			// stored line for 11, then new rows for 10 and 12.
			for (Long plpdID : selectLongs(trans, "select PLPD.PRODUCTLISTPERDISTRIBPOINT_ID from PRODUCTLISTPERDISTRIBPOINT PLPD, DISTRIBUTIONPOINT DP, DEPARTMENT DEP "
					+ "where PLPD.PRODUCT_ID = ? and DP.DISTRIBUTIONPOINT_ID = PLPD.DISTRIBUTIONPOINT_ID and DEP.DEPARTMENT_ID = DP.DEPARTMENT_ID and DEP.CUSTOMER_ID = ? "
					+ "order by DP.DISTRIBUTIONPOINTNUMBER, PLPD.PRODUCTLISTPERDISTRIBPOINT_ID",
					Long.valueOf(productConversion.getSourceProduct().getID()), Long.valueOf(productConversion.getCustomer().getID())))
			{
				if (stored.contains(plpdID))
					continue;
				// The new row gets only its distribution point product; its other values are
				// whatever a new ProductConversionCPL starts with.
				ProductConversionCPL cpl = new ProductConversionCPL();
				cpl.setProductListPerDistributionPoint(new ProductListPerDistributionPoint(plpdID.longValue()));
				list.add(cpl);
			}
		}
		for (ProductConversionCPL cpl : list)
		{
			// Every row, stored or new, now refers to the given conversion object itself instead
			// of the key-only reference readCPL made.
			cpl.setProductConversion(productConversion);
			loadPLPDForGrid(trans, cpl.getProductListPerDistributionPoint());
		}
		return list;
	}

	/**
	 * What the grid shows of the product at the distribution point: the number and description
	 * of the distribution point, the codes of the product, size and finishing method and the
	 * rental quantity of today.
	 */
	private void loadPLPDForGrid(Transaction trans, ProductListPerDistributionPoint plpd) throws ServerArchipelException
	{
		// A row without a distribution point product has nothing to show and is left as it is.
		if (plpd == null)
			return;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Left outer joins keep the row even when the distribution point, product, size or
			// finishing method is missing; then getLong gives 0 and the code is null.
			stmt = trans.getConnection().prepareStatement("select PLPD.DISTRIBUTIONPOINT_ID, DP.DISTRIBUTIONPOINTNUMBER, DP.DESCRIPTION, PLPD.PRODUCT_ID, P.CODE, "
					+ "PLPD.SIZEDEFINITION_ID, SD.CODE, PLPD.FINISHINGMETHOD_ID, FM.CODE, F_GET_RQA_PLPD(PLPD.PRODUCTLISTPERDISTRIBPOINT_ID, ?, 0) "
					+ "from PRODUCTLISTPERDISTRIBPOINT PLPD left outer join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = PLPD.DISTRIBUTIONPOINT_ID "
					+ "left outer join PRODUCT P on P.PRODUCT_ID = PLPD.PRODUCT_ID left outer join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = PLPD.SIZEDEFINITION_ID "
					+ "left outer join FINISHINGMETHOD FM on FM.FINISHINGMETHOD_ID = PLPD.FINISHINGMETHOD_ID where PLPD.PRODUCTLISTPERDISTRIBPOINT_ID = ?");
			// The rental quantity is taken for the server's current date.
			stmt.setDate(1, new Date(System.currentTimeMillis()));
			stmt.setLong(2, plpd.getID());
			rs = stmt.executeQuery();
			// An unknown key leaves plpd unchanged.
			if (!rs.next())
				return;
			int idx = 1;
			DistributionPoint dp = new DistributionPoint(rs.getLong(idx++));
			dp.setDistributionPointNumber(rs.getLong(idx++));
			dp.setDescription(rs.getString(idx++));
			plpd.setDistributionPoint(dp);
			Product product = new Product(rs.getLong(idx++));
			product.setCode(rs.getString(idx++));
			plpd.setProduct(product);
			SizeDefinition sd = new SizeDefinition(rs.getLong(idx++));
			sd.setCode(rs.getString(idx++));
			plpd.setSizeDefinition(sd);
			FinishingMethod fm = new FinishingMethod(rs.getLong(idx++));
			fm.setCode(rs.getString(idx++));
			plpd.setFinishingMethod(fm);
			// A NULL quantity is read as 0.
			plpd.setRentalQuantity(rs.getInt(idx++));
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * The conversion lines of the product conversion are removed; with flag only those that do
	 * not convert their products.
	 */
	public void removeAll(Transaction trans, long productConversionID, boolean flag) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			// coalesce makes a NULL CONVERTPRODUCTS count as 'N', so with flag such lines are
			// removed too; only lines with 'Y' stay.
			stmt = trans.getConnection().prepareStatement("delete from PRODUCTCONVERSIONCPL where PRODUCTCONVERSION_ID = ?"
					+ (flag ? " and coalesce(CONVERTPRODUCTS, 'N') = 'N'" : ""));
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
	 * Inserts, updates or removes each conversion line of the product conversion as its flag
	 * says ('I', 'U', 'D'); after removeAll every line is inserted again.
	 */
	public void storeAll(Transaction trans, long productConversionID, ArrayList allProductConversionCPLs) throws ServerArchipelException
	{
		// A null list changes nothing.
		if (allProductConversionCPLs == null)
			return;
		for (Object o : allProductConversionCPLs)
		{
			ProductConversionCPL cpl = (ProductConversionCPL) o;
			// Every line is tied to this conversion, whatever it referred to before.
			cpl.setProductConversion(new ProductConversion(productConversionID));
			// after removeAll a line flagged 'D' or 'U' is gone already
			boolean exists = cpl.getID() > 0 && !selectLongs(trans, "select PRODUCTCONVERSIONCPL_ID from PRODUCTCONVERSIONCPL where PRODUCTCONVERSIONCPL_ID = ?",
					Long.valueOf(cpl.getID())).isEmpty();
			// 'D' on a missing row does nothing, and a line whose key is 0 or less is never looked
			// up, so it counts as missing; any flag other than 'I', 'U' or 'D' leaves the line
			// untouched.
			if (cpl.getDbFlag() == 'D')
			{
				if (exists)
					remove(trans, cpl.getID());
			}
			else if (cpl.getDbFlag() == 'U' && exists)
				store(trans, cpl);
			else if (cpl.getDbFlag() == 'I' || cpl.getDbFlag() == 'U')
				create(trans, cpl);
		}
	}
}
