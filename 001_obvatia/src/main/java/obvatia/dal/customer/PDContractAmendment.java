/*
 * Maps ContractAmendment objects to CONTRACTAMENDMENT rows, each holding a key, an optional
 * contract id and the SYSTEMUSER_ID and TIMESTAMP audit columns. The constructor fills the SQL
 * texts of the inherited PersistenceDelegate. create, store and loadInfo bind or read placeholders
 * in the column order those texts set, so a column added to one text must be added to the others
 * and to the binding code at the same position. Creating takes a new key from getTableNextID and
 * writes it back into the object before the row is written; storing keeps the object's own key.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.customer.Contract;
import obvatia.bl.customer.ContractAmendment;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

@Repository
public class PDContractAmendment extends PersistenceDelegate<ContractAmendment> implements IPDContractAmendment
{
	public PDContractAmendment()
	{
		TABLENAME = "CONTRACTAMENDMENT";
		TABLENAME_ID = "CONTRACTAMENDMENT_ID";
		CREATE = "insert into CONTRACTAMENDMENT (" +
				"CONTRACTAMENDMENT_ID, CONTRACT_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(4) + ")";
		STORE = "update CONTRACTAMENDMENT set " +
				"CONTRACT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where CONTRACTAMENDMENT_ID = ?";
		LOAD = "select " +
				"CONTRACT_ID, SYSTEMUSER_ID, TIMESTAMP " +
				"from CONTRACTAMENDMENT where CONTRACTAMENDMENT_ID = ?";
		REMOVE = "delete from CONTRACTAMENDMENT where CONTRACTAMENDMENT_ID = ?";
		// The for update clause locks the row in the caller's transaction while its audit columns
		// are read.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTAMENDMENT where CONTRACTAMENDMENT_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, ContractAmendment obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		// The key is bound only on create, as the first placeholder; on store idx stays 1, so
		// CONTRACT_ID takes placeholder 1 of STORE.
		if (createOperation)
		{
			id = getTableNextID(conn, "CONTRACTAMENDMENT");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		// A missing contract is written as SQL NULL, which loadInfo reads back as a null contract.
		if (obj.getContract() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getContract().getID());
		// The placeholders from idx on are not bound here; they are left to
		// StatementPDHelper.executeCreateOrStore. In the SQL texts these are SYSTEMUSER_ID and
		// TIMESTAMP, and on store the key after them.
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, ContractAmendment obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, ContractAmendment obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, ContractAmendment obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			long contractID = rs.getLong(idx++);
			// getLong returns 0 for NULL, so wasNull is what tells a missing contract from id 0; a
			// present id gives a Contract built from that id alone.
			obj.setContract(rs.wasNull() ? null : new Contract(contractID));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}
}
