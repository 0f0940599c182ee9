package obvatia.dal.customer;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductConversion;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.SeasonType;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the product list per customer: one row per customer, product, size and
 * finishing method, active from DATEACTIVE through DATEINACTIVE.
 */
@Repository
public class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> implements IPDProductListPerCustomer
{
	private IPDSizeDefinition pdSizeDefinition;

	// the columns of the row after its key, in the order of CREATE, STORE and LOAD
	private static final String COLUMNS =
			"CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DATEACTIVE, DATEINACTIVE, " +
			"CODEUNIQUELY, ONSITEINVENTORYCOUNT, CHANGESPERWEEK, BILLINGMETHOD, CUSTOMCODE, CUSTOMDESCRIPTION, " +
			"INVENTORYBILLINGTYPE, SPECIFICPUTUPTYPE, SEASONTYPE_ID, PRODUCTCONVERSION_ID, AUTOMATICSALES, " +
			"NOTCHARGEOUTSTANDINGLOANS, INVOICEFREQRELATEDRENTPRICE, SYSTEMUSER_ID, TIMESTAMP";

	public PDProductListPerCustomer()
	{
		TABLENAME = "PRODUCTLISTPERCUSTOMER";
		TABLENAME_ID = "PRODUCTLISTPERCUSTOMER_ID";
		CREATE = "insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, " + COLUMNS + ") values (" + getParams(22) + ")";
		STORE = "update PRODUCTLISTPERCUSTOMER set " +
				"CUSTOMER_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, FINISHINGMETHOD_ID = ?, DATEACTIVE = ?, DATEINACTIVE = ?, " +
				"CODEUNIQUELY = ?, ONSITEINVENTORYCOUNT = ?, CHANGESPERWEEK = ?, BILLINGMETHOD = ?, CUSTOMCODE = ?, CUSTOMDESCRIPTION = ?, " +
				"INVENTORYBILLINGTYPE = ?, SPECIFICPUTUPTYPE = ?, SEASONTYPE_ID = ?, PRODUCTCONVERSION_ID = ?, AUTOMATICSALES = ?, " +
				"NOTCHARGEOUTSTANDINGLOANS = ?, INVOICEFREQRELATEDRENTPRICE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where PRODUCTLISTPERCUSTOMER_ID = ?";
		LOAD = "select " + COLUMNS + " from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = ?";
		REMOVE = "delete from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, ProductListPerCustomer obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			id = getTableNextID(conn, "PRODUCTLISTPERCUSTOMER");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		setID(stmt, idx++, obj.getCustomer() == null ? -1 : obj.getCustomer().getID());
		setID(stmt, idx++, obj.getProduct() == null ? -1 : obj.getProduct().getID());
		setID(stmt, idx++, obj.getSizeDefinition() == null ? -1 : obj.getSizeDefinition().getID());
		setID(stmt, idx++, obj.getFinishingMethod() == null ? -1 : obj.getFinishingMethod().getID());
		stmt.setDate(idx++, obj.getDateActive());
		stmt.setDate(idx++, obj.getDateInactive());
		stmt.setString(idx++, obj.isCodeUniquely() ? "Y" : "N");
		stmt.setString(idx++, obj.isOnSiteInventoryCount() ? "Y" : "N");
		stmt.setString(idx++, obj.isChangesPerWeek() ? "Y" : "N");
		stmt.setInt(idx++, obj.getBillingMethod());
		stmt.setString(idx++, obj.getCustomCode());
		stmt.setString(idx++, obj.getCustomDescription());
		stmt.setInt(idx++, obj.getInventoryBillingType());
		stmt.setInt(idx++, obj.getSpecificPutUpType());
		setID(stmt, idx++, obj.getSeasonType() == null ? -1 : obj.getSeasonType().getID());
		setID(stmt, idx++, obj.getProductConversion() == null ? -1 : obj.getProductConversion().getID());
		stmt.setString(idx++, obj.isAutomaticSales() ? "Y" : "N");
		stmt.setString(idx++, obj.isNotChargeOutstandingLoans() ? "Y" : "N");
		stmt.setString(idx++, obj.isInvoiceFreqRelatedRentPrice() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(idx++, now);
		if (!createOperation)
			stmt.setLong(idx++, id);
		int rows = stmt.executeUpdate();
		// an update that finds no row means the row was removed meanwhile
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return id;
	}

	// a reference without a row (id <= 0) is stored as null
	private static void setID(PreparedStatement stmt, int idx, long id) throws SQLException
	{
		if (id <= 0)
			stmt.setNull(idx, Types.NUMERIC);
		else
			stmt.setLong(idx, id);
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, ProductListPerCustomer obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, ProductListPerCustomer obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, ProductListPerCustomer obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int idx = 1;
			long customerID = rs.getLong(idx++);
			obj.setCustomer(rs.wasNull() ? null : new Customer(customerID));
			long productID = rs.getLong(idx++);
			obj.setProduct(rs.wasNull() ? null : new Product(productID));
			long sizeDefinitionID = rs.getLong(idx++);
			obj.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(sizeDefinitionID));
			long finishingMethodID = rs.getLong(idx++);
			obj.setFinishingMethod(rs.wasNull() ? null : new FinishingMethod(finishingMethodID));
			obj.setDateActive(rs.getDate(idx++));
			obj.setDateInactive(rs.getDate(idx++));
			obj.setCodeUniquely("Y".equals(rs.getString(idx++)));
			obj.setOnSiteInventoryCount("Y".equals(rs.getString(idx++)));
			obj.setChangesPerWeek("Y".equals(rs.getString(idx++)));
			obj.setBillingMethod(rs.getInt(idx++));
			obj.setCustomCode(rs.getString(idx++));
			obj.setCustomDescription(rs.getString(idx++));
			obj.setInventoryBillingType(rs.getInt(idx++));
			obj.setSpecificPutUpType(rs.getInt(idx++));
			long seasonTypeID = rs.getLong(idx++);
			obj.setSeasonType(rs.wasNull() ? null : new SeasonType(seasonTypeID));
			long productConversionID = rs.getLong(idx++);
			obj.setProductConversion(rs.wasNull() ? null : new ProductConversion(productConversionID));
			obj.setAutomaticSales("Y".equals(rs.getString(idx++)));
			obj.setNotChargeOutstandingLoans("Y".equals(rs.getString(idx++)));
			obj.setInvoiceFreqRelatedRentPrice("Y".equals(rs.getString(idx++)));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * The id of the special size ("*"), -1 when there is none.
	 */
	public long getSpecialSizeID() throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdSizeDefinition.getSpecialSizeID(trans);
		}
		finally
		{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The product list row of the customer for the product, size and finishing method that is
	 * active on useDate, loaded; null when there is none.
	 */
	public ProductListPerCustomer getProductListPerCustomer(Transaction aTransaction, Date useDate, long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException
	{
		return loadFirst(aTransaction,
				"select PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER " +
				"where CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? " +
				"and ? between DATEACTIVE and DATEINACTIVE order by DATEACTIVE desc",
				customerID, productID, sizeDefinitionID, finishingMethodID, useDate);
	}

	/**
	 * The first product list row of the customer for the product (any size and finishing method)
	 * that is active on useDate, loaded; null when there is none.
	 */
	public ProductListPerCustomer getProductListPerCustomer(Transaction aTransaction, Date useDate, long customerID, long productID) throws ServerArchipelException
	{
		return loadFirst(aTransaction,
				"select PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER " +
				"where CUSTOMER_ID = ? and PRODUCT_ID = ? " +
				"and ? between DATEACTIVE and DATEINACTIVE order by DATEACTIVE desc, PRODUCTLISTPERCUSTOMER_ID",
				customerID, productID, useDate);
	}

	/**
	 * Whether the customer has the product in the product list, in any size, finishing method
	 * or period.
	 */
	public boolean extstsProductListPerCustomer(Transaction aTransaction, long customerID, long productID) throws ServerArchipelException
	{
		return selectFirst(aTransaction,
				"select 1 from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and PRODUCT_ID = ?",
				customerID, productID) != null;
	}

	/**
	 * Whether any customer has the product with the finishing method in the product list.
	 */
	public boolean existsPLPCForProductAndFinishingMethod(Transaction aTransaction, long productID, long finishingMethodID) throws ServerArchipelException
	{
		return selectFirst(aTransaction,
				"select 1 from PRODUCTLISTPERCUSTOMER where PRODUCT_ID = ? and FINISHINGMETHOD_ID = ?",
				productID, finishingMethodID) != null;
	}

	/**
	 * The season type of the product list row; 0 when it has none.
	 */
	public long getSeasonTypeID(Transaction aTransaction, long fixedNumberOfRentItems_plpcId) throws ServerArchipelException
	{
		Object value = selectFirst(aTransaction,
				"select SEASONTYPE_ID from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = ?", fixedNumberOfRentItems_plpcId);
		return (value == null) ? 0 : ((Number)value).longValue();
	}

	/**
	 * Whether a standard delivery line refers to the product list row.
	 */
	public boolean existsSDLForPLPC(Transaction aTransaction, long plpcId) throws ServerArchipelException
	{
		return selectFirst(aTransaction,
				"select 1 from STANDARDDELIVERYLINE where PRODUCTLISTPERCUSTOMER_ID = ?", plpcId) != null;
	}

	/**
	 * The product list rows of the customer that are active today, loaded.
	 */
	public ArrayList getActivePLPCForCustomer(Transaction aTransaction, long invoiceReportClassId) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList ids = new ArrayList();
		try
		{
			stmt = aTransaction.getConnection().prepareStatement(
					"select PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER " +
					"where CUSTOMER_ID = ? and ? between DATEACTIVE and DATEINACTIVE order by PRODUCTLISTPERCUSTOMER_ID");
			stmt.setLong(1, invoiceReportClassId);
			stmt.setDate(2, new Date(System.currentTimeMillis()));
			rs = stmt.executeQuery();
			while (rs.next())
				ids.add(Long.valueOf(rs.getLong(1)));
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		ArrayList result = new ArrayList();
		for (int i = 0; i < ids.size(); i++)
		{
			ProductListPerCustomer plpc = new ProductListPerCustomer(((Long)ids.get(i)).longValue());
			loadInfo(aTransaction, plpc);
			result.add(plpc);
		}
		return result;
	}

	/**
	 * The product of the customer's first product list row; -1 when the customer has none.
	 */
	public long getFirstProductOfProductListPerCustomer(Transaction aTransaction, long customerID) throws ServerArchipelException
	{
		Object value = selectFirst(aTransaction,
				"select PRODUCT_ID from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? order by PRODUCTLISTPERCUSTOMER_ID", customerID);
		return (value == null) ? -1 : ((Number)value).longValue();
	}

	/**
	 * Whether the items of the product list row are coded uniquely.
	 */
	public boolean isPLPCUniqueCoded(Transaction aTransaction, long plpcId) throws ServerArchipelException
	{
		return "Y".equals(selectFirst(aTransaction,
				"select CODEUNIQUELY from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = ?", plpcId));
	}

	/**
	 * The time of the last change of the product list row; null when the row does not exist.
	 */
	public Timestamp getTimestampFromPLPC(Transaction aTransaction, long productListPerCustomerId) throws ServerArchipelException
	{
		return (Timestamp)selectFirst(aTransaction,
				"select TIMESTAMP from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = ?", productListPerCustomerId);
	}

	/**
	 * The type of merchandise of the product of the product list row.
	 */
	public int getTypeOfMerchandiseFromPLPC(Transaction aTransaction, long plpcId) throws ServerArchipelException
	{
		Object value = selectFirst(aTransaction,
				"select P.TYPEOFMERCHANDISE from PRODUCTLISTPERCUSTOMER PLPC, PRODUCT P " +
				"where PLPC.PRODUCTLISTPERCUSTOMER_ID = ? and P.PRODUCT_ID = PLPC.PRODUCT_ID", plpcId);
		return (value == null) ? 0 : ((Number)value).intValue();
	}

	/**
	 * The first column of the first row of the query (its parameters in order); null when it
	 * returns no row.
	 */
	private Object selectFirst(Transaction trans, String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			if (rs.next())
				return rs.getObject(1);
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * Runs the query (its parameters in order) and loads the row of the first id it returns;
	 * null when it returns none.
	 */
	private ProductListPerCustomer loadFirst(Transaction trans, String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long id = -1;
		try
		{
			stmt = trans.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			if (rs.next())
				id = rs.getLong(1);
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		if (id == -1)
			return null;
		ProductListPerCustomer plpc = new ProductListPerCustomer(id);
		loadInfo(trans, plpc);
		return plpc;
	}
}
