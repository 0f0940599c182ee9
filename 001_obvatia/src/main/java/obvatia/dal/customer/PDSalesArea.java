/*
 * Persists sales areas in SALESAREA with their per-language descriptions, and finds the sales area
 * of a customer. createOrStore serves both create and store and binds an absent responsible
 * employee as a NULL number; loadInfo turns that NULL back into null. loadWhere is the shared
 * query path: it collects the matching ids first and then loads each one fully.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import obvatia.bl.customer.SalesArea;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDSalesArea extends PersistenceDelegate<SalesArea> implements IPDSalesArea
{
	// the descriptions per language of the rows, in SALESAREA_DESC
	private final DescriptionObjectPDHelper descriptionHelper = new DescriptionObjectPDHelper("SALESAREA_DESC");

	public PDSalesArea()
	{
		TABLENAME = "SALESAREA";
		TABLENAME_ID = "SALESAREA_ID";
		// The column order of CREATE, STORE and LOAD is what createOrStore and loadInfo bind and
		// read by position, so these statements and those methods change together.
		CREATE = "insert into SALESAREA (" +
				"SALESAREA_ID, CODE, RESPONSIBLEEMPLOYEE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		STORE = "update SALESAREA set " +
				"CODE = ?, RESPONSIBLEEMPLOYEE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where SALESAREA_ID = ?";
		LOAD = "select " +
				"CODE, RESPONSIBLEEMPLOYEE, SYSTEMUSER_ID, TIMESTAMP " +
				"from SALESAREA where SALESAREA_ID = ?";
		REMOVE = "delete from SALESAREA where SALESAREA_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from SALESAREA where SALESAREA_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, SalesArea obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			// Only a create draws a new key and writes it into obj before the descriptions are
			// stored under it.
			id = getTableNextID(conn, "SALESAREA");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		stmt.setString(idx++, obj.getCode());
		// A missing employee is stored as SQL NULL; otherwise only the employee's id is written.
		if (obj.getResponsibleEmployee() == null)
			stmt.setNull(idx++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getResponsibleEmployee().getID());
		// idx is 4 for CREATE (key, CODE, RESPONSIBLEEMPLOYEE before it) and 3 for STORE, the
		// position of SYSTEMUSER_ID in each.
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		descriptionHelper.storeDescriptions(conn, id, sysUserID, obj.getAllDescriptions());
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, SalesArea obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, SalesArea obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, SalesArea obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			obj.setCode(rs.getString(idx++));
			// getLong returns 0 for a NULL column, so wasNull is what tells a missing employee
			// from id 0; the employee is built from its id alone.
			long employeeID = rs.getLong(idx++);
			obj.setResponsibleEmployee(rs.wasNull() ? null : new obvatia.bl.plant.Employee(employeeID));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
			obj.setAllDescriptions(descriptionHelper.loadDescriptions(conn, obj.getID()));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * The descriptions go with the row.
	 */
	@Override
	protected void actionsBeforeRemovePO(Transaction trans, long id) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			// Only the descriptions are deleted here; a SQLException goes to
			// ExceptionHandlerServer.handle.
			stmt = trans.getConnection().prepareStatement("delete from SALESAREA_DESC where SALESAREA_ID = ?");
			stmt.setLong(1, id);
			stmt.executeUpdate();
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/**
	 * The rows of the table that the where clause selects (its parameters in order), each
	 * loaded through loadInfo; with an order by clause after the where clause when given.
	 */
	private ArrayList<SalesArea> loadWhere(Transaction trans, String where, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Long> ids = new ArrayList<Long>();
		ArrayList<SalesArea> result = new ArrayList<SalesArea>();
		try
		{
			// The where text is appended as it stands; its placeholders are filled from params by
			// setObject, the first element at position 1.
			stmt = trans.getConnection().prepareStatement("select SALESAREA.SALESAREA_ID from SALESAREA where " + where);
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
		// Full loads run after the id cursor is closed, one loadInfo query per id.
		for (Long id : ids)
		{
			SalesArea obj = new SalesArea(id.longValue());
			loadInfo(trans, obj);
			result.add(obj);
		}
		return result;
	}

	/**
	 * The sales area of the customer (ship-to customer).
	 */
	public SalesArea getSalesAreaCodeForCustomer(Transaction trans, long customerID) throws ServerArchipelException
	{
		// The subquery gives the customer's SALESAREA_ID; an unknown customer or a NULL sales area
		// matches nothing and yields null. The whole SalesArea is returned, not just its code.
		ArrayList<SalesArea> al = loadWhere(trans,
				"SALESAREA.SALESAREA_ID = (select CUSTOMER.SALESAREA_ID from CUSTOMER where CUSTOMER.CUSTOMER_ID = ?)", Long.valueOf(customerID));
		return al.isEmpty() ? null : al.get(0);
	}
}
