/*
 * Maps ContractCompliancy objects to CONTRACTCOMPLIANCY rows, each pairing a contract and a
 * contract attribute with a COMPLIANCYRULE text. It also answers which rule applies to each
 * attribute component of a contract. The single-row path works like the other contract delegates:
 * the constructor's SQL texts set the column order, and createOrStore binds contract, rule and
 * attribute before handing the audit columns to StatementPDHelper. loadInfo reads the same columns
 * back and turns nullable ids into null references. getComplianceRulesForContractAttribute runs
 * its own join on the caller's transaction and closes its own statement.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.customer.Contract;
import obvatia.bl.customer.ContractAttribute;
import obvatia.bl.customer.ContractCompliancy;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

@Repository
public class PDContractCompliancy extends PersistenceDelegate<ContractCompliancy> implements IPDContractCompliancy
{
	public PDContractCompliancy()
	{
		TABLENAME = "CONTRACTCOMPLIANCY";
		TABLENAME_ID = "CONTRACTCOMPLIANCY_ID";
		CREATE = "insert into CONTRACTCOMPLIANCY (" +
				"CONTRACTCOMPLIANCY_ID, CONTRACT_ID, COMPLIANCYRULE, CONTRACTATTRIBUTE_ID, SYSTEMUSER_ID, " +
				"TIMESTAMP) values (" + getParams(6) + ")";
		STORE = "update CONTRACTCOMPLIANCY set " +
				"CONTRACT_ID = ?, COMPLIANCYRULE = ?, CONTRACTATTRIBUTE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where CONTRACTCOMPLIANCY_ID = ?";
		LOAD = "select " +
				"CONTRACT_ID, COMPLIANCYRULE, CONTRACTATTRIBUTE_ID, SYSTEMUSER_ID, TIMESTAMP " +
				"from CONTRACTCOMPLIANCY where CONTRACTCOMPLIANCY_ID = ?";
		REMOVE = "delete from CONTRACTCOMPLIANCY where CONTRACTCOMPLIANCY_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTCOMPLIANCY where CONTRACTCOMPLIANCY_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, ContractCompliancy obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		// Creating draws the key from getTableNextID and binds it first; on store the key belongs
		// to the last placeholder of STORE instead.
		if (createOperation)
		{
			id = getTableNextID(conn, "CONTRACTCOMPLIANCY");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		if (obj.getContract() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getContract().getID());
		stmt.setString(idx++, obj.getCompliancyRule());
		// Both foreign keys are optional; a null reference becomes SQL NULL rather than 0.
		if (obj.getContractAttribute() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getContractAttribute().getID());
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, ContractCompliancy obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, ContractCompliancy obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, ContractCompliancy obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			long contractID = rs.getLong(idx++);
			obj.setContract(rs.wasNull() ? null : new Contract(contractID));
			obj.setCompliancyRule(rs.getString(idx++));
			// Each nullable id is checked with wasNull right after its own getLong. wasNull
			// reports only on the column read last, so moving the rule read between them would
			// break the test.
			long contractAttributeID = rs.getLong(idx++);
			obj.setContractAttribute(rs.wasNull() ? null : new ContractAttribute(contractAttributeID));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * Maps each named component of the contract's attributes to its compliancy rule as an integer.
	 * The query leaves out attributes without COMPONENTNAME, and the loop skips null or blank
	 * rules. The rule text is trimmed before parsing, so " 12 " gives 12. A rule that is not a
	 * whole number makes Integer.valueOf throw NumberFormatException, which the SQLException catch
	 * does not take. When two rows share a component name, the rule read last stays. An empty map
	 * means there are no rules.
	 */
	public java.util.HashMap<String, Integer> getComplianceRulesForContractAttribute(obvatia.dal.Transaction trans, long contractID) throws obvatia.exceptions.ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		java.util.HashMap<String, Integer> rules = new java.util.HashMap<String, Integer>();
		try
		{
			stmt = trans.getConnection().prepareStatement("select CA.COMPONENTNAME, CC.COMPLIANCYRULE from CONTRACTCOMPLIANCY CC, CONTRACTATTRIBUTE CA"
					+ " where CC.CONTRACT_ID = ? and CA.CONTRACTATTRIBUTE_ID = CC.CONTRACTATTRIBUTE_ID and CA.COMPONENTNAME is not null");
			stmt.setLong(1, contractID);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				String rule = rs.getString(2);
				if (rule != null && rule.trim().length() > 0)
					rules.put(rs.getString(1), Integer.valueOf(rule.trim()));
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
		return rules;
	}
}
