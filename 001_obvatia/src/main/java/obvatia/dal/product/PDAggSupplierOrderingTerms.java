/*
 * Maps AggSupplierOrderingTerms objects to AGGSUPPLIERORDERINGTERMS rows. Each row has up to three
 * nullable parent keys, one per level, with NULL for an absent parent. readData and setKey convert
 * between NULL columns and null parent objects. createOrStore binds both insert and update,
 * listing the ID last. getCollection strips its own onlyActive flag from the criteria before
 * turning the rest into SQL. storeAll applies the insert, update or delete flag carried by each
 * object in a list.
 */
package obvatia.dal.product;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.AggSupplierOrderingTerms;
import obvatia.bl.product.AggSupplierProduct;
import obvatia.bl.product.AggSupplierProductSize;
import obvatia.bl.product.SupplierModel;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/**
 * Persistence of AggSupplierOrderingTerms: the rows of table AGGSUPPLIERORDERINGTERMS, the
 * ordering terms of a supplier model (level 1), an aggregated supplier product (level 2) or one of
 * its sizes (level 3), each valid from its start date until a later one starts.
 */
@Repository
public class PDAggSupplierOrderingTerms extends PersistenceDelegate<AggSupplierOrderingTerms> implements IPDAggSupplierOrderingTerms
{
	/**
	 * The trailing space lets "from" follow directly. Column 1 is the ID, and readData reads from
	 * column 2 in exactly this order.
	 */
	private static final String COLUMNS = "OT.AGGSUPPLIERORDERINGTERMS_ID, OT.SUPPLIERMODEL_ID, OT.AGGSUPPLIERPRODUCT_ID, OT.AGGSUPPLIERPRODUCTSIZE_ID, OT.ORDERTERMSLEVEL, "
			+ "OT.DELIVERYDAYS, OT.MINORDERQUANTITY, OT.PACKAGEQUANTITY, OT.STARTDATE, OT.SYSTEMUSER_ID, OT.TIMESTAMP ";

	/** The column of the parent of each level (1 supplier model, 2 supplier product, 3 size). */
	private static final String[] LEVEL_PARENT_COLUMNS = { null, "SUPPLIERMODEL_ID", "AGGSUPPLIERPRODUCT_ID", "AGGSUPPLIERPRODUCTSIZE_ID" };

	public PDAggSupplierOrderingTerms()
	{
		TABLENAME = "AGGSUPPLIERORDERINGTERMS";
		TABLENAME_ID = "AGGSUPPLIERORDERINGTERMS_ID";
		CREATE = "insert into AGGSUPPLIERORDERINGTERMS (SUPPLIERMODEL_ID, AGGSUPPLIERPRODUCT_ID, AGGSUPPLIERPRODUCTSIZE_ID, ORDERTERMSLEVEL, DELIVERYDAYS, "
				+ "MINORDERQUANTITY, PACKAGEQUANTITY, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, AGGSUPPLIERORDERINGTERMS_ID) values (" + getParams(11) + ")";
		LOAD = "select " + COLUMNS + "from AGGSUPPLIERORDERINGTERMS OT where OT.AGGSUPPLIERORDERINGTERMS_ID = ?";
		STORE = "update AGGSUPPLIERORDERINGTERMS set SUPPLIERMODEL_ID = ?, AGGSUPPLIERPRODUCT_ID = ?, AGGSUPPLIERPRODUCTSIZE_ID = ?, ORDERTERMSLEVEL = ?, "
				+ "DELIVERYDAYS = ?, MINORDERQUANTITY = ?, PACKAGEQUANTITY = ?, STARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where AGGSUPPLIERORDERINGTERMS_ID = ?";
		REMOVE = "delete from AGGSUPPLIERORDERINGTERMS where AGGSUPPLIERORDERINGTERMS_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, AggSupplierOrderingTerms obj) throws Exception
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

	private void readData(ResultSet rs, AggSupplierOrderingTerms obj) throws SQLException
	{
		int idx = 2;
		long id = rs.getLong(idx++);
		// wasNull distinguishes a NULL key from a real ID, so a missing parent becomes null rather
		// than an object with ID 0.
		obj.setSupplierModel(rs.wasNull() ? null : new SupplierModel(id));
		id = rs.getLong(idx++);
		obj.setAggSupplierProduct(rs.wasNull() ? null : new AggSupplierProduct(id));
		id = rs.getLong(idx++);
		obj.setAggSupplierProductSize(rs.wasNull() ? null : new AggSupplierProductSize(id));
		obj.setOrderTermsLevel(rs.getInt(idx++));
		obj.setDeliveryDays(rs.getInt(idx++));
		obj.setMinOrderQuantity(rs.getInt(idx++));
		obj.setPackageQuantity(rs.getInt(idx++));
		obj.setStartDate(rs.getTimestamp(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
	}

	private static void setKey(PreparedStatement stmt, int idx, PersistentObject po) throws SQLException
	{
		// A null parent or one with ID 0 or less is written as NULL, which readData turns back
		// into null.
		if (po != null && po.getID() > 0)
			stmt.setLong(idx, po.getID());
		else
			stmt.setNull(idx, Types.NUMERIC);
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, AggSupplierOrderingTerms obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, AggSupplierOrderingTerms obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	private long createOrStore(Connection conn, PreparedStatement stmt, AggSupplierOrderingTerms obj, long sysUserID, boolean createOperation) throws Exception
	{
		// A new row takes the next ID of the table. An update uses the object's ID, bound last as
		// the WHERE parameter.
		long id = createOperation ? getTableNextID(conn, "AGGSUPPLIERORDERINGTERMS") : obj.getID();
		int index = 1;
		// The three parent keys are bound in the column order of CREATE and STORE. Changing one
		// list means changing all three.
		setKey(stmt, index++, obj.getSupplierModel());
		setKey(stmt, index++, obj.getAggSupplierProduct());
		setKey(stmt, index++, obj.getAggSupplierProductSize());
		stmt.setInt(index++, obj.getOrderTermsLevel());
		stmt.setInt(index++, obj.getDeliveryDays());
		stmt.setInt(index++, obj.getMinOrderQuantity());
		stmt.setInt(index++, obj.getPackageQuantity());
		stmt.setTimestamp(index++, obj.getStartDate());
		stmt.setLong(index++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		stmt.setLong(index++, id);
		int rows = stmt.executeUpdate();
		// An update that matches no row is reported as NO_DATA_FOUND. Inserts skip this check.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		obj.setID(id);
		obj.setTimestamp(now);
		return createOperation ? id : 0;
	}

	/**
	 * The criteria fields AGGSUPPLIERPRODUCT, AGGSUPPLIERPRODUCTSIZE and SUPPLIERMODEL name the
	 * parent's key column.
	 */
	@Override
	public String getDBColumnByProperty(String property)
	{
		// For example, "SUPPLIERMODEL" becomes "OT.SUPPLIERMODEL_ID". Any other property is
		// returned unchanged and without the OT prefix.
		if ("AGGSUPPLIERPRODUCT".equals(property) || "AGGSUPPLIERPRODUCTSIZE".equals(property) || "SUPPLIERMODEL".equals(property))
			return "OT." + property + "_ID";
		return property;
	}

	/**
	 * The ordering terms that the criteria select, the latest start first; with the condition
	 * onlyActive only those in force today (the latest started of their parent).
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public ArrayList getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException
	{
		boolean onlyActive = false;
		if (sc != null)
		{
			// onlyActive is not a column, so it is removed before getSQLWhere builds the column
			// conditions. Removing it changes the caller's criteria object.
			SelectionCriteria.ConditionObject co = sc.getConditionForField("onlyActive");
			if (co != null)
			{
				onlyActive = Boolean.TRUE.equals(co.value);
				sc.removeCondition(co);
			}
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = new ArrayList();
		try
		{
			String sqlWhere = getSQLWhere(sc);
			// "1 = 1" lets each later condition be appended with " and " whether or not the
			// criteria produced one.
			String sql = "select " + COLUMNS + "from AGGSUPPLIERORDERINGTERMS OT where 1 = 1" + (sqlWhere != null ? " and " + sqlWhere : "");
			if (onlyActive)
				sql += " and OT.STARTDATE = (select max(T.STARTDATE) from AGGSUPPLIERORDERINGTERMS T where T.STARTDATE <= sysdate "
						+ "and nvl(T.SUPPLIERMODEL_ID, 0) = nvl(OT.SUPPLIERMODEL_ID, 0) and nvl(T.AGGSUPPLIERPRODUCT_ID, 0) = nvl(OT.AGGSUPPLIERPRODUCT_ID, 0) "
						+ "and nvl(T.AGGSUPPLIERPRODUCTSIZE_ID, 0) = nvl(OT.AGGSUPPLIERPRODUCTSIZE_ID, 0))";
			// Sorting by ID after the start date gives rows with the same start a fixed order.
			stmt = trans.getConnection().prepareStatement(sql + " order by OT.STARTDATE desc, OT.AGGSUPPLIERORDERINGTERMS_ID");
			// Criteria parameters are bound only when a condition was generated. The onlyActive
			// subquery has no parameters.
			if (sqlWhere != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				AggSupplierOrderingTerms ot = new AggSupplierOrderingTerms(rs.getLong(1));
				readData(rs, ot);
				al.add(ot);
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
		return al;
	}

	/**
	 * Whether ordering terms of the parent at the level are in force today.
	 */
	@Override
	public boolean existActiveOrderingTermsForLevelParent(Transaction trans, int level, long parentID) throws ServerArchipelException
	{
		// Levels outside 1 to 3 have no parent column, and index 0 of LEVEL_PARENT_COLUMNS is
		// null, so they are answered false without a query.
		if (level < 1 || level > 3)
			return false;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The count includes every row already started, not just the latest one, so terms
			// superseded by later terms still count as present.
			stmt = trans.getConnection().prepareStatement("select count(*) from AGGSUPPLIERORDERINGTERMS where " + LEVEL_PARENT_COLUMNS[level]
					+ " = ? and STARTDATE <= sysdate");
			stmt.setLong(1, parentID);
			rs = stmt.executeQuery();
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

	@Override
	public int getTransportChargePercentage(Transaction trans, long id) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// TRANSPORTCHARGEPERCENTAGE is read here by ID because it is not among COLUMNS and so
			// is not loaded into the object. A missing row gives 0.
			stmt = trans.getConnection().prepareStatement("select TRANSPORTCHARGEPERCENTAGE from AGGSUPPLIERORDERINGTERMS where AGGSUPPLIERORDERINGTERMS_ID = ?");
			stmt.setLong(1, id);
			rs = stmt.executeQuery();
			return rs.next() ? rs.getInt(1) : 0;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	/**
	 * Writes the ordering terms by their flag ('I' added, 'U' changed, 'D' removed); terms of the
	 * supplier product level without a parent get the supplier product aggSupplierProductID (-1:
	 * the terms carry their parents).
	 */
	@Override
	public void storeAll(Transaction trans, long aggSupplierProductID, ArrayList supplierOrderingTerms) throws ServerArchipelException
	{
		if (supplierOrderingTerms == null)
			return;
		for (Object o : supplierOrderingTerms)
		{
			AggSupplierOrderingTerms ot = (AggSupplierOrderingTerms) o;
			// Only level-2 terms that lack a supplier product are given this one. A non-positive
			// aggSupplierProductID leaves every parent as it is.
			if (aggSupplierProductID > 0 && ot.getOrderTermsLevel() == 2 && ot.getAggSupplierProduct() == null)
				ot.setAggSupplierProduct(new AggSupplierProduct(aggSupplierProductID));
			// Objects whose flag is none of these are left untouched. A 'D' on an object with no
			// positive ID is skipped, since there is no row to delete.
			if (ot.getDbFlag() == 'I')
				create(trans, ot);
			else if (ot.getDbFlag() == 'U')
				store(trans, ot);
			else if (ot.getDbFlag() == 'D' && ot.getID() > 0)
				remove(trans, ot.getID());
		}
	}
}
