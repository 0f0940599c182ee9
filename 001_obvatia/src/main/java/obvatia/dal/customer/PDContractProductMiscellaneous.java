/*
 * Persists ContractProductMiscellaneous entities, whose table holds only their key and the
 * SYSTEMUSER_ID and TIMESTAMP columns, and answers whether an EAN or NAN number is still free
 * among the rows of CONTRACTPRODUCT. Create, store and loadInfo follow the same scheme as the
 * other delegates: createOrStore binds the key on create and leaves the rest to StatementPDHelper,
 * and loadInfo reads the two audit columns. The uniqueness checks share isUnique, which binds its
 * long parameters in order and reads back a count.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import obvatia.bl.customer.ContractProductMiscellaneous;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDContractProductMiscellaneous extends PersistenceDelegate<ContractProductMiscellaneous> implements IPDContractProductMiscellaneous
{
	public PDContractProductMiscellaneous()
	{
		TABLENAME = "CONTRACTPRODUCTMISCELLANEOUS";
		TABLENAME_ID = "CONTRACTPRODUCTMISCELLANEOUS_ID";
		// the entity holds only its key
		CREATE = "insert into CONTRACTPRODUCTMISCELLANEOUS (" +
				"CONTRACTPRODUCTMISCELLANEOUS_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(3) + ")";
		STORE = "update CONTRACTPRODUCTMISCELLANEOUS set " +
				"SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where CONTRACTPRODUCTMISCELLANEOUS_ID = ?";
		LOAD = "select " +
				"SYSTEMUSER_ID, TIMESTAMP " +
				"from CONTRACTPRODUCTMISCELLANEOUS where CONTRACTPRODUCTMISCELLANEOUS_ID = ?";
		REMOVE = "delete from CONTRACTPRODUCTMISCELLANEOUS where CONTRACTPRODUCTMISCELLANEOUS_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTPRODUCTMISCELLANEOUS where CONTRACTPRODUCTMISCELLANEOUS_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, ContractProductMiscellaneous obj, long sysUserID, boolean createOperation) throws Exception
	{
		// On create, the only value bound here is the new key at 1, so executeCreateOrStore starts
		// at 2; on store nothing is bound here and it starts at 1, with STORE's key in the third
		// place.
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			id = getTableNextID(conn, "CONTRACTPRODUCTMISCELLANEOUS");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, ContractProductMiscellaneous obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, ContractProductMiscellaneous obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, ContractProductMiscellaneous obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			// LOAD selects only the audit columns, so obj keeps its own ID.
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	private boolean isUnique(Transaction trans, String sql, long[] params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				stmt.setLong(i + 1, params[i]);
			rs = stmt.executeQuery();
			// count(*) yields one row, and the !rs.next() guard also treats no row at all as
			// unique; any count above zero means a clash.
			return !rs.next() || rs.getInt(1) == 0;
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// This is reached only when handle returns without throwing, and the value then counts as
		// not unique.
		return false;
	}

	/**
	 * Whether no other product of the contract has the EAN number.
	 */
	public boolean isEANNumberUnique(Transaction trans, long contractID, long contractProductID, long eanNumber) throws ServerArchipelException
	{
		// Excluding the row's own key lets a stored product keep its number: contract 5, row 12
		// and EAN 400 count the rows of contract 5 other than 12 that have EAN 400, and zero means
		// unique.
		return isUnique(trans, "select count(*) from CONTRACTPRODUCT where CONTRACT_ID = ? and CONTRACTPRODUCT_ID <> ? and EANNUMBER = ?",
				new long[] {contractID, contractProductID, eanNumber});
	}

	/**
	 * Whether no other line of the product in the contract has the NAN number.
	 */
	public boolean isNANNumberUnique(Transaction trans, long contractID, long productID, long contractProductID, long nanNumber) throws ServerArchipelException
	{
		// NAN numbers need only be unique per product within the contract, so the product key
		// narrows the count as well.
		return isUnique(trans, "select count(*) from CONTRACTPRODUCT where CONTRACT_ID = ? and PRODUCT_ID = ? and CONTRACTPRODUCT_ID <> ? and NANNUMBER = ?",
				new long[] {contractID, productID, contractProductID, nanNumber});
	}
}
