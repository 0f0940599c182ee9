/*
 * Maps ResValSchemePerPLPCReasonCode objects to rows of RESVALSCHEMEPERPLPCREASONCODE, each row
 * linking a product list per customer, a reason code and a residual value scheme by id. Create and
 * store both go through createOrStore, which binds the three link ids in column order, and
 * loadInfo reads them back, turning SQL NULL into null references. loadWhere serves the two
 * finders: it selects matching ids and then loads each one through loadInfo. Bind and read
 * positions follow the column order in CREATE, STORE and LOAD, so a column change must be made in
 * all of them together.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResValSchemePerPLPCReasonCode;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.garment.ReasonCode;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDResValSchemePerPLPCReasonCode extends PersistenceDelegate<ResValSchemePerPLPCReasonCode> implements IPDResValSchemePerPLPCReasonCode
{
	public PDResValSchemePerPLPCReasonCode()
	{
		// TABLENAME and TABLENAME_ID name the table and its key column, and the statement texts
		// below go into fields inherited from PersistenceDelegate. CREATE has six placeholders:
		// the key, three link ids, SYSTEMUSER_ID and TIMESTAMP.
		TABLENAME = "RESVALSCHEMEPERPLPCREASONCODE";
		TABLENAME_ID = "RESVALSCHEMEPERPLPCREASONCODE_ID";
		CREATE = "insert into RESVALSCHEMEPERPLPCREASONCODE (" +
				"RESVALSCHEMEPERPLPCREASONCODE_ID, PRODUCTLISTPERCUSTOMER_ID, REASONCODE_ID, RESIDUALVALUESCHEME_ID, " +
				"SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		STORE = "update RESVALSCHEMEPERPLPCREASONCODE set " +
				"PRODUCTLISTPERCUSTOMER_ID = ?, REASONCODE_ID = ?, RESIDUALVALUESCHEME_ID = ?, SYSTEMUSER_ID = ?, " +
				"TIMESTAMP = ? " +
				"where RESVALSCHEMEPERPLPCREASONCODE_ID = ?";
		LOAD = "select " +
				"PRODUCTLISTPERCUSTOMER_ID, REASONCODE_ID, RESIDUALVALUESCHEME_ID, SYSTEMUSER_ID, TIMESTAMP " +
				"from RESVALSCHEMEPERPLPCREASONCODE where RESVALSCHEMEPERPLPCREASONCODE_ID = ?";
		REMOVE = "delete from RESVALSCHEMEPERPLPCREASONCODE where RESVALSCHEMEPERPLPCREASONCODE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from RESVALSCHEMEPERPLPCREASONCODE where RESVALSCHEMEPERPLPCREASONCODE_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, ResValSchemePerPLPCReasonCode obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		// Only a create draws a new key, and it is written back to obj before the statement runs;
		// a store keeps obj's existing id for the where clause.
		if (createOperation)
		{
			id = getTableNextID(conn, "RESVALSCHEMEPERPLPCREASONCODE");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		if (obj.getProductListPerCustomer() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getProductListPerCustomer().getID());
		if (obj.getReasonCode() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getReasonCode().getID());
		if (obj.getResidualValueScheme() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getResidualValueScheme().getID());
		// idx now points at the first unbound placeholder. For a create it is 5 (the key plus
		// three links), so SYSTEMUSER_ID is at 5 and TIMESTAMP at 6. For a store it is 4, which
		// leaves SYSTEMUSER_ID at 4, TIMESTAMP at 5 and the key at 6.
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, ResValSchemePerPLPCReasonCode obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, ResValSchemePerPLPCReasonCode obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, ResValSchemePerPLPCReasonCode obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			// getLong returns 0 for SQL NULL, so wasNull decides the result. A row whose
			// REASONCODE_ID is NULL gives a null reason code, not a ReasonCode with id 0. Each
			// link object is built from its id alone here.
			long productListPerCustomerID = rs.getLong(idx++);
			obj.setProductListPerCustomer(rs.wasNull() ? null : new ProductListPerCustomer(productListPerCustomerID));
			long reasonCodeID = rs.getLong(idx++);
			obj.setReasonCode(rs.wasNull() ? null : new ReasonCode(reasonCodeID));
			long residualValueSchemeID = rs.getLong(idx++);
			obj.setResidualValueScheme(rs.wasNull() ? null : new ResidualValueScheme(residualValueSchemeID));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * The rows of the table that the where clause selects (its parameters in order), each
	 * loaded through loadInfo; with an order by clause after the where clause when given.
	 */
	private ArrayList<ResValSchemePerPLPCReasonCode> loadWhere(Transaction trans, String where, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Long> ids = new ArrayList<Long>();
		ArrayList<ResValSchemePerPLPCReasonCode> result = new ArrayList<ResValSchemePerPLPCReasonCode>();
		try
		{
			// The where text is appended as it is; values travel only through the bound params,
			// which are numbered from 1 in the order given.
			stmt = trans.getConnection().prepareStatement("select RESVALSCHEMEPERPLPCREASONCODE.RESVALSCHEMEPERPLPCREASONCODE_ID from RESVALSCHEMEPERPLPCREASONCODE where " + where);
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			while (rs.next())
				ids.add(rs.getLong(1));
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// All ids are read and the cursor is closed before any row is loaded, so this query is
		// never still open while loadInfo runs. Rows keep query order, and the list is empty when
		// nothing matches.
		for (Long id : ids)
		{
			ResValSchemePerPLPCReasonCode obj = new ResValSchemePerPLPCReasonCode(id.longValue());
			loadInfo(trans, obj);
			result.add(obj);
		}
		return result;
	}

	/**
	 * The residual value schemes per reason code of the product list per customer line.
	 */
	public ArrayList loadAll(Transaction trans, long plpcID) throws ServerArchipelException
	{
		return loadWhere(trans, "RESVALSCHEMEPERPLPCREASONCODE.PRODUCTLISTPERCUSTOMER_ID = ? order by RESVALSCHEMEPERPLPCREASONCODE.REASONCODE_ID",
				Long.valueOf(plpcID));
	}

	/**
	 * The residual value scheme that the line uses for the reason code, null when it has none.
	 */
	public ResidualValueScheme getResidualValSchemeForPLPCReasonCode(Transaction trans, long plpcID, long reasonCodeID) throws ServerArchipelException
	{
		ArrayList<ResValSchemePerPLPCReasonCode> al = loadWhere(trans, "RESVALSCHEMEPERPLPCREASONCODE.PRODUCTLISTPERCUSTOMER_ID = ?"
				+ " and RESVALSCHEMEPERPLPCREASONCODE.REASONCODE_ID = ?", Long.valueOf(plpcID), Long.valueOf(reasonCodeID));
		// The where clause sets no order, so when several rows match the same pair, the first one
		// the query returns decides.
		return al.isEmpty() ? null : al.get(0).getResidualValueScheme();
	}
}
