/*
 * Maps CompliancyTemplateLine objects to COMPLIANCYTEMPLATELINE and lists the lines of one
 * compliancy template. The constructor sets the statements of the persistence base class. create
 * and store bind through a shared binder, and loadInfo reads one row by key. loadWhere first
 * collects the matching keys and then loads each line through loadInfo. The contract attribute is
 * kept as its key only, with SQL NULL standing for no attribute.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import obvatia.bl.customer.CompliancyTemplateLine;
import obvatia.bl.customer.ContractAttribute;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDCompliancyTemplateLine extends PersistenceDelegate<CompliancyTemplateLine> implements IPDCompliancyTemplateLine
{
	public PDCompliancyTemplateLine()
	{
		TABLENAME = "COMPLIANCYTEMPLATELINE";
		TABLENAME_ID = "COMPLIANCYTEMPLATELINE_ID";
		CREATE = "insert into COMPLIANCYTEMPLATELINE (" +
				"COMPLIANCYTEMPLATELINE_ID, CONTRACTATTRIBUTE_ID, COMPLIANCYRULE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		STORE = "update COMPLIANCYTEMPLATELINE set " +
				"CONTRACTATTRIBUTE_ID = ?, COMPLIANCYRULE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where COMPLIANCYTEMPLATELINE_ID = ?";
		LOAD = "select " +
				"CONTRACTATTRIBUTE_ID, COMPLIANCYRULE, SYSTEMUSER_ID, TIMESTAMP " +
				"from COMPLIANCYTEMPLATELINE where COMPLIANCYTEMPLATELINE_ID = ?";
		REMOVE = "delete from COMPLIANCYTEMPLATELINE where COMPLIANCYTEMPLATELINE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from COMPLIANCYTEMPLATELINE where COMPLIANCYTEMPLATELINE_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, CompliancyTemplateLine obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			id = getTableNextID(conn, "COMPLIANCYTEMPLATELINE");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		// A missing attribute is bound as a NULL number, so the column holds no key; loadInfo
		// turns that NULL back into null.
		if (obj.getContractAttribute() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getContractAttribute().getID());
		stmt.setString(idx++, obj.getCompliancyRule());
		// After key (create only), attribute and rule, idx is 4 on create and 3 on store, the
		// SYSTEMUSER_ID slot of each statement.
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, CompliancyTemplateLine obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, CompliancyTemplateLine obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, CompliancyTemplateLine obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			// getLong gives 0 for SQL NULL, so wasNull is what tells an empty column from a real
			// key. The attribute is built with its key only and is not loaded.
			long contractAttributeID = rs.getLong(idx++);
			obj.setContractAttribute(rs.wasNull() ? null : new ContractAttribute(contractAttributeID));
			obj.setCompliancyRule(rs.getString(idx++));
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
	private ArrayList<CompliancyTemplateLine> loadWhere(Transaction trans, String where, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Long> ids = new ArrayList<Long>();
		ArrayList<CompliancyTemplateLine> result = new ArrayList<CompliancyTemplateLine>();
		try
		{
			// The where text is joined into the SQL as given; only the values in params are bound,
			// by setObject, in the order of the placeholders.
			stmt = trans.getConnection().prepareStatement("select COMPLIANCYTEMPLATELINE.COMPLIANCYTEMPLATELINE_ID from COMPLIANCYTEMPLATELINE where " + where);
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
		// Each line is loaded only after the key query is closed, with one further lookup per key.
		// An empty selection gives an empty list.
		for (Long id : ids)
		{
			CompliancyTemplateLine obj = new CompliancyTemplateLine(id.longValue());
			loadInfo(trans, obj);
			result.add(obj);
		}
		return result;
	}

	/**
	 * The lines of the compliancy template.
	 */
	public ArrayList<CompliancyTemplateLine> loadAll(Transaction trans, long compliancyTemplateID) throws ServerArchipelException
	{
		// Ordering by the line key gives a stable order within one template.
		return loadWhere(trans, "COMPLIANCYTEMPLATELINE.COMPLIANCYTEMPLATE_ID = ? order by COMPLIANCYTEMPLATELINE.COMPLIANCYTEMPLATELINE_ID",
				Long.valueOf(compliancyTemplateID));
	}
}
