/*
 * Maps SupplierModel objects to and from rows of SUPPLIERMODEL and answers queries on them. Insert
 * and update bind the same six values in the same order, because both SQL texts put
 * SUPPLIERMODEL_ID last, so one createOrStore serves both. Queries go through select, which binds
 * the selection criteria only when a where clause was built, and through exists, which reads one
 * count.
 */
package obvatia.dal.product;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import obvatia.bl.product.Supplier;
import obvatia.bl.product.SupplierModel;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/**
 * Persistence of SupplierModel: the rows of table SUPPLIERMODEL, a model of a supplier that the
 * aggregated supplier products and their ordering and price terms refer to.
 */
@Repository
public class PDSupplierModel extends PersistenceDelegate<SupplierModel> implements IPDSupplierModel
{
	/**
	 * The columns carry the table name so they stay unambiguous when a query also reads
	 * AGGSUPPLIERPRODUCT. The trailing space is needed, because callers append "from" directly
	 * after COLUMNS.
	 */
	private static final String COLUMNS = "SUPPLIERMODEL.SUPPLIERMODEL_ID, SUPPLIERMODEL.CODE, SUPPLIERMODEL.DESCRIPTION, SUPPLIERMODEL.SUPPLIER_ID, "
			+ "SUPPLIERMODEL.SYSTEMUSER_ID, SUPPLIERMODEL.TIMESTAMP ";

	public PDSupplierModel()
	{
		TABLENAME = "SUPPLIERMODEL";
		TABLENAME_ID = "SUPPLIERMODEL_ID";
		// Unlike an insert with the key first, this one takes the key as placeholder 6, the same
		// position STORE gives it in its where clause.
		CREATE = "insert into SUPPLIERMODEL (CODE, DESCRIPTION, SUPPLIER_ID, SYSTEMUSER_ID, TIMESTAMP, SUPPLIERMODEL_ID) values (" + getParams(6) + ")";
		LOAD = "select " + COLUMNS + "from SUPPLIERMODEL where SUPPLIERMODEL.SUPPLIERMODEL_ID = ?";
		STORE = "update SUPPLIERMODEL set CODE = ?, DESCRIPTION = ?, SUPPLIER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SUPPLIERMODEL_ID = ?";
		REMOVE = "delete from SUPPLIERMODEL where SUPPLIERMODEL_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, SupplierModel obj) throws Exception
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

	private void readData(ResultSet rs, SupplierModel obj) throws SQLException
	{
		int idx = 2;
		obj.setCode(rs.getString(idx++));
		obj.setDescription(rs.getString(idx++));
		long supplierID = rs.getLong(idx++);
		// A NULL SUPPLIER_ID gives a null supplier rather than one with ID 0; wasNull must follow
		// getLong directly.
		obj.setSupplier(rs.wasNull() ? null : new Supplier(supplierID));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, SupplierModel obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, SupplierModel obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	private long createOrStore(Connection conn, PreparedStatement stmt, SupplierModel obj, long sysUserID, boolean createOperation) throws Exception
	{
		// An insert takes a new key; an update keeps the object's own.
		long id = createOperation ? getTableNextID(conn, "SUPPLIERMODEL") : obj.getID();
		int index = 1;
		stmt.setString(index++, obj.getCode());
		stmt.setString(index++, obj.getDescription());
		if (obj.getSupplier() != null)
			stmt.setLong(index++, obj.getSupplier().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setLong(index++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		// The key is placeholder 6 in both statements: values 1 to 5 are CODE, DESCRIPTION,
		// SUPPLIER_ID, SYSTEMUSER_ID and TIMESTAMP.
		stmt.setLong(index++, id);
		int rows = stmt.executeUpdate();
		// Zero rows on an update means the model's row no longer exists, reported as
		// NO_DATA_FOUND.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		obj.setID(id);
		obj.setTimestamp(now);
		// store ignores the result, and callers of an update get 0 whatever the key.
		return createOperation ? id : 0;
	}

	private ArrayList<SupplierModel> select(Transaction trans, String sql, SelectionCriteria sc) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<SupplierModel> result = new ArrayList<SupplierModel>();
		try
		{
			stmt = trans.getConnection().prepareStatement(sql);
			// A null criteria object means the SQL has no placeholders to bind.
			if (sc != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				SupplierModel model = new SupplierModel(rs.getLong(1));
				readData(rs, model);
				result.add(model);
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
		return result;
	}

	/**
	 * The supplier models that the criteria (on the columns of SUPPLIERMODEL) select, by code.
	 */
	@Override
	public ArrayList<SupplierModel> dynamicGetCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException
	{
		String sqlWhere = getSQLWhere(sc);
		// With no where clause, null is passed as criteria, so select binds nothing; the list is
		// ordered by CODE.
		return select(trans, "select " + COLUMNS + "from SUPPLIERMODEL" + (sqlWhere != null ? " where " + sqlWhere : "") + " order by SUPPLIERMODEL.CODE",
				sqlWhere != null ? sc : null);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public ArrayList getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException
	{
		// The same query as dynamicGetCollection, under the untyped return type.
		return dynamicGetCollection(trans, sc);
	}

	/**
	 * The supplier models that the criteria select and that aggregated supplier products refer
	 * to: those a purchase order line can be given.
	 */
	@Override
	public ArrayList<SupplierModel> getSupplierModelCollectionForPurchaseOrderLine(Transaction trans, SelectionCriteria condition) throws ServerArchipelException
	{
		String sqlWhere = getSQLWhere(condition);
		// The exists test keeps only models that at least one AGGSUPPLIERPRODUCT row refers to;
		// the criteria are joined with "and" after it.
		return select(trans, "select " + COLUMNS + "from SUPPLIERMODEL where exists (select 1 from AGGSUPPLIERPRODUCT ASP "
				+ "where ASP.SUPPLIERMODEL_ID = SUPPLIERMODEL.SUPPLIERMODEL_ID)" + (sqlWhere != null ? " and " + sqlWhere : "") + " order by SUPPLIERMODEL.CODE",
				sqlWhere != null ? condition : null);
	}

	/**
	 * Whether ordering terms of the model are linked to aggregated supplier products (or their
	 * sizes).
	 */
	@Override
	public boolean hasOrderingTermsLinkedToSupplierProducts(Transaction trans, long supplierModelID) throws ServerArchipelException
	{
		// A term counts as linked when it refers to an aggregated supplier product or to one of
		// its sizes.
		return exists(trans, "select count(*) from AGGSUPPLIERORDERINGTERMS where SUPPLIERMODEL_ID = ? "
				+ "and (AGGSUPPLIERPRODUCT_ID is not null or AGGSUPPLIERPRODUCTSIZE_ID is not null)", supplierModelID);
	}

	@Override
	public boolean hasPriceTermsLinkedToSupplierProducts(Transaction trans, long supplierModelID) throws ServerArchipelException
	{
		// Works like hasOrderingTermsLinkedToSupplierProducts, on the price terms.
		return exists(trans, "select count(*) from AGGSUPPLIERPRICETERMS where SUPPLIERMODEL_ID = ? "
				+ "and (AGGSUPPLIERPRODUCT_ID is not null or AGGSUPPLIERPRODUCTSIZE_ID is not null)", supplierModelID);
	}

	private boolean exists(Transaction trans, String sql, long id) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement(sql);
			stmt.setLong(1, id);
			rs = stmt.executeQuery();
			// count(*) always returns one row; any count above zero makes the answer true.
			return rs.next() && rs.getLong(1) > 0;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return false;
	}
}
