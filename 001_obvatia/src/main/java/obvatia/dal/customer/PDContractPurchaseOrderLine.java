/*
 * Persists contract purchase order lines, each with a line number, price and quantity, in
 * CONTRACTPURCHASEORDERLINE. createOrStore binds the values for both insert and update, and
 * loadInfo reads them back. The link to the purchase order is not part of these statements;
 * PDContractPurchaseOrder.storeLines sets it with a separate update after create.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import obvatia.bl.customer.ContractPurchaseOrderLine;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

@Repository
public class PDContractPurchaseOrderLine extends PersistenceDelegate<ContractPurchaseOrderLine> implements IPDContractPurchaseOrderLine
{
	public PDContractPurchaseOrderLine()
	{
		TABLENAME = "CONTRACTPURCHASEORDERLINE";
		TABLENAME_ID = "CONTRACTPURCHASEORDERLINE_ID";
		CREATE = "insert into CONTRACTPURCHASEORDERLINE (" +
				"CONTRACTPURCHASEORDERLINE_ID, LINENUMBER, PRICE, QUANTITY, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		STORE = "update CONTRACTPURCHASEORDERLINE set " +
				"LINENUMBER = ?, PRICE = ?, QUANTITY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where CONTRACTPURCHASEORDERLINE_ID = ?";
		LOAD = "select " +
				"LINENUMBER, PRICE, QUANTITY, SYSTEMUSER_ID, TIMESTAMP " +
				"from CONTRACTPURCHASEORDERLINE where CONTRACTPURCHASEORDERLINE_ID = ?";
		REMOVE = "delete from CONTRACTPURCHASEORDERLINE where CONTRACTPURCHASEORDERLINE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTPURCHASEORDERLINE where CONTRACTPURCHASEORDERLINE_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, ContractPurchaseOrderLine obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		// On create, the new key is bound at 1 and written into obj, and storeLines then reads it
		// to link the line to its order.
		if (createOperation)
		{
			id = getTableNextID(conn, "CONTRACTPURCHASEORDERLINE");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		stmt.setInt(idx++, obj.getLineNumber());
		stmt.setDouble(idx++, obj.getPrice());
		stmt.setInt(idx++, obj.getQuantity());
		// idx is 5 on create and 4 on store at this point: SYSTEMUSER_ID and TIMESTAMP, and
		// STORE's key at 6, are left to executeCreateOrStore.
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, ContractPurchaseOrderLine obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, ContractPurchaseOrderLine obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, ContractPurchaseOrderLine obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			// LOAD leaves out both the key and the parent column, so obj keeps its own ID and its
			// order link is not read.
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			obj.setLineNumber(rs.getInt(idx++));
			obj.setPrice(rs.getDouble(idx++));
			obj.setQuantity(rs.getInt(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}
}
