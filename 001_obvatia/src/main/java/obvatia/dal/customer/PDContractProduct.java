/*
 * Maps contract product rows, each tying a contract to a product with an EAN and a NAN number,
 * between the CONTRACTPRODUCT table and ContractProduct objects. The constructor fixes the insert,
 * update, select, delete and lock statements. Both create and store run through createOrStore,
 * which binds the values into the prepared statement it is given, and loadInfo reads the selected
 * columns back. The related contract and product are held only as objects carrying their key, and
 * a null reference maps to a null column in both directions.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.customer.Contract;
import obvatia.bl.customer.ContractProduct;
import obvatia.bl.product.Product;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.customer.DTOContractForContractProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDContractProduct extends PersistenceDelegate<ContractProduct> implements IPDContractProduct
{
	/**
	 * The parameter order in CREATE and STORE must match the order in which createOrStore binds
	 * them, and the column order in LOAD must match the order in which loadInfo reads them.
	 */
	public PDContractProduct()
	{
		TABLENAME = "CONTRACTPRODUCT";
		TABLENAME_ID = "CONTRACTPRODUCT_ID";
		CREATE = "insert into CONTRACTPRODUCT (" +
				"CONTRACTPRODUCT_ID, CONTRACT_ID, PRODUCT_ID, EANNUMBER, NANNUMBER, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")";
		STORE = "update CONTRACTPRODUCT set " +
				"CONTRACT_ID = ?, PRODUCT_ID = ?, EANNUMBER = ?, NANNUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where CONTRACTPRODUCT_ID = ?";
		LOAD = "select " +
				"CONTRACT_ID, PRODUCT_ID, EANNUMBER, NANNUMBER, SYSTEMUSER_ID, TIMESTAMP " +
				"from CONTRACTPRODUCT where CONTRACTPRODUCT_ID = ?";
		REMOVE = "delete from CONTRACTPRODUCT where CONTRACTPRODUCT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTPRODUCT where CONTRACTPRODUCT_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, ContractProduct obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		// On create, the key comes from getTableNextID, is bound first and is also written into
		// obj, so the caller sees it; on store, the key already in obj is left for the where
		// clause.
		if (createOperation)
		{
			id = getTableNextID(conn, "CONTRACTPRODUCT");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		if (obj.getContract() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getContract().getID());
		if (obj.getProduct() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getProduct().getID());
		// EAN and NAN numbers are bound as plain longs, so a value of 0 is stored as 0, not as
		// null like the references above.
		stmt.setLong(idx++, obj.getEANNumber());
		stmt.setLong(idx++, obj.getNANNumber());
		// Binding stops here: on create idx is 6, leaving SYSTEMUSER_ID and TIMESTAMP at 6 and 7;
		// on store it is 5, leaving those two at 5 and 6 and the key at 7, all for
		// executeCreateOrStore.
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, ContractProduct obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, ContractProduct obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, ContractProduct obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			// LOAD does not select the key, so obj keeps the ID it came with and only the other
			// columns are read, in LOAD's order.
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			// getLong gives 0 for a null column, so calling wasNull right after each read tells a
			// missing reference from a key of 0.
			long id = rs.getLong(idx++);
			obj.setContract(rs.wasNull() ? null : new Contract(id));
			id = rs.getLong(idx++);
			obj.setProduct(rs.wasNull() ? null : new Product(id));
			// EANNUMBER and NANNUMBER have no null check and read back as 0 when the column is
			// null.
			obj.setEANNumber(rs.getLong(idx++));
			obj.setNANNumber(rs.getLong(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * The information of the contract for its products; a contract that does not exist is
	 * reported as NO_DATA_FOUND.
	 */
	public DTOContractForContractProduct getAllContractInfoForContractProduct(Transaction trans, long contractID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Only the existence of the contract is checked; the DTO returned carries nothing from
			// the row.
			stmt = trans.getConnection().prepareStatement("select CONTRACT_ID from CONTRACT where CONTRACT_ID = ?");
			stmt.setLong(1, contractID);
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			return new DTOContractForContractProduct();
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// This is reached only when ExceptionHandlerServer.handle returns without throwing.
		return null;
	}
}
