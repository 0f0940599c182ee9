/*
 * Keeps customers' budget definitions in CUSTOMERBUDGETDEFINITION, each with its descriptions per
 * language in CUSTOMERBUDGETDEFINITION_DESC and its departments left out of the budget kept
 * through pdNoBudgetDepartment. On create, createOrStore draws a new key, binds the columns in the
 * order CREATE and STORE share, and then writes the descriptions under that key; loadInfo reads
 * the row and the descriptions back. The department list is written after create and store, once
 * the key is known, and is loaded by loadDetails. The queries by customer and period select keys
 * through loadWhere and then load each row in full.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBudgetDefinition;
import obvatia.bl.customer.CustomerBudgetPrice;
import obvatia.bl.garment.BudgetUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDCustomerBudgetDefinition extends PersistenceDelegate<CustomerBudgetDefinition> implements IPDCustomerBudgetDefinition
{
	// the descriptions per language of the rows, in CUSTOMERBUDGETDEFINITION_DESC
	private final DescriptionObjectPDHelper descriptionHelper = new DescriptionObjectPDHelper("CUSTOMERBUDGETDEFINITION_DESC");

	public PDCustomerBudgetDefinition()
	{
		TABLENAME = "CUSTOMERBUDGETDEFINITION";
		TABLENAME_ID = "CUSTOMERBUDGETDEFINITION_ID";
		// 13 values: the key, ten columns, the user and the timestamp.
		CREATE = "insert into CUSTOMERBUDGETDEFINITION (" +
				"CUSTOMERBUDGETDEFINITION_ID, BUDGETUNIT_ID, USEDFORINVOICING, USEDFORREPORTING, CURRENTPRICE_ID, " +
				"ENDDATE, CODE, DESCRIPTION, STARTDATE, BUDGETTYPE, CUSTOMER_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(13) + ")";
		// The columns are in the same order as CREATE but without the key, which moves to
		// parameter 13 in the where clause.
		STORE = "update CUSTOMERBUDGETDEFINITION set " +
				"BUDGETUNIT_ID = ?, USEDFORINVOICING = ?, USEDFORREPORTING = ?, CURRENTPRICE_ID = ?, " +
				"ENDDATE = ?, CODE = ?, DESCRIPTION = ?, STARTDATE = ?, BUDGETTYPE = ?, CUSTOMER_ID = ?, " +
				"SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where CUSTOMERBUDGETDEFINITION_ID = ?";
		LOAD = "select " +
				"BUDGETUNIT_ID, USEDFORINVOICING, USEDFORREPORTING, CURRENTPRICE_ID, ENDDATE, CODE, " +
				"DESCRIPTION, STARTDATE, BUDGETTYPE, CUSTOMER_ID, SYSTEMUSER_ID, TIMESTAMP " +
				"from CUSTOMERBUDGETDEFINITION where CUSTOMERBUDGETDEFINITION_ID = ?";
		REMOVE = "delete from CUSTOMERBUDGETDEFINITION where CUSTOMERBUDGETDEFINITION_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERBUDGETDEFINITION where CUSTOMERBUDGETDEFINITION_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, CustomerBudgetDefinition obj, long sysUserID, boolean createOperation) throws Exception
	{
		// On create the key takes index 1 and the columns run to 11; on store they run from 1 to
		// 10. So idx ends at 12 or 11, the parameter of SYSTEMUSER_ID.
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			// The new key is set on the object before the insert runs, so the descriptions below
			// and the department rows written after create both use it.
			id = getTableNextID(conn, "CUSTOMERBUDGETDEFINITION");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		// A missing reference is bound as NULL, and loadInfo turns NULL back into null through
		// wasNull.
		if (obj.getBudgetUnit() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getBudgetUnit().getID());
		stmt.setString(idx++, obj.isUsedForInvoicing() ? "Y" : "N");
		stmt.setString(idx++, obj.isUsedForReporting() ? "Y" : "N");
		if (obj.getCurrentPrice() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getCurrentPrice().getID());
		stmt.setDate(idx++, obj.getEndDate());
		stmt.setString(idx++, obj.getCode());
		stmt.setString(idx++, obj.getDescription());
		stmt.setDate(idx++, obj.getStartDate());
		stmt.setInt(idx++, obj.getBudgetType());
		if (obj.getCustomer() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getCustomer().getID());
		// The helper gets idx, the next free parameter, together with the key and the user for the
		// remaining parameters.
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		// Descriptions are written on every create and store, after the row and under the row's
		// key.
		descriptionHelper.storeDescriptions(conn, id, sysUserID, obj.getAllDescriptions());
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, CustomerBudgetDefinition obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, CustomerBudgetDefinition obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, CustomerBudgetDefinition obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			// Columns are read in LOAD order, starting at BUDGETUNIT_ID because the key is not
			// selected.
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			// wasNull after getLong tells a NULL reference apart from key 0.
			long budgetUnitID = rs.getLong(idx++);
			obj.setBudgetUnit(rs.wasNull() ? null : new BudgetUnit(budgetUnitID));
			obj.setUsedForInvoicing("Y".equals(rs.getString(idx++)));
			obj.setUsedForReporting("Y".equals(rs.getString(idx++)));
			long currentPriceID = rs.getLong(idx++);
			obj.setCurrentPrice(rs.wasNull() ? null : new CustomerBudgetPrice(currentPriceID));
			obj.setEndDate(rs.getDate(idx++));
			obj.setCode(rs.getString(idx++));
			obj.setDescription(rs.getString(idx++));
			obj.setStartDate(rs.getDate(idx++));
			obj.setBudgetType(rs.getInt(idx++));
			long customerID = rs.getLong(idx++);
			obj.setCustomer(rs.wasNull() ? null : new Customer(customerID));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
			// The descriptions are read in a second query on the same connection, after the row.
			obj.setAllDescriptions(descriptionHelper.loadDescriptions(conn, obj.getID()));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	private IPDNoBudgetDepartment pdNoBudgetDepartment;

	/**
	 * The departments of the customer with whether each is in the budget definition (its screen's table).
	 */
	@Override
	public void loadDetails(Transaction trans, CustomerBudgetDefinition obj) throws ServerArchipelException
	{
		// Without a customer the department list is left unset.
		if (obj.getCustomer() != null)
			obj.setAllNoBudgetDepartments(pdNoBudgetDepartment.getAllNoBudgetDepartments(trans, obj.getCustomer().getID(), obj.getID()));
	}

	/**
	 * The departments taken out of the budget or put back in go with the row.
	 */
	@Override
	protected void actionsAfterCreatePO(Transaction trans, CustomerBudgetDefinition obj) throws ServerArchipelException
	{
		// Runs after the row is written, because on create the key exists only once createOrStore
		// has run.
		pdNoBudgetDepartment.storeAll(trans, obj.getID(), obj.getAllNoBudgetDepartments());
	}

	@Override
	protected void actionsAfterStorePO(Transaction trans, CustomerBudgetDefinition obj) throws ServerArchipelException
	{
		pdNoBudgetDepartment.storeAll(trans, obj.getID(), obj.getAllNoBudgetDepartments());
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
			// Removes the row's descriptions in the same transaction, before the row itself is
			// removed.
			stmt = trans.getConnection().prepareStatement("delete from CUSTOMERBUDGETDEFINITION_DESC where CUSTOMERBUDGETDEFINITION_ID = ?");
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
	private ArrayList<CustomerBudgetDefinition> loadWhere(Transaction trans, String where, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// The keys are gathered and the statement closed before any row is loaded, so no cursor
		// stays open while loadInfo runs its own queries.
		ArrayList<Long> ids = new ArrayList<Long>();
		ArrayList<CustomerBudgetDefinition> result = new ArrayList<CustomerBudgetDefinition>();
		try
		{
			// The caller's text is appended as it is; its placeholders are bound from params by
			// position, starting at 1.
			stmt = trans.getConnection().prepareStatement("select CUSTOMERBUDGETDEFINITION.CUSTOMERBUDGETDEFINITION_ID from CUSTOMERBUDGETDEFINITION where " + where);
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
		// One load per key, in the query's order; when nothing matches the list is empty.
		for (Long id : ids)
		{
			CustomerBudgetDefinition obj = new CustomerBudgetDefinition(id.longValue());
			loadInfo(trans, obj);
			result.add(obj);
		}
		return result;
	}

	/**
	 * The budget definitions of the customer that overlap the period (a null date is open).
	 */
	public ArrayList getCustomerBudgetDefsForCust(Transaction trans, long customerID, Date startDate, Date endDate) throws ServerArchipelException
	{
		// Parameters are collected in the same order as their placeholders appear in the where
		// clause.
		ArrayList<Object> params = new ArrayList<Object>();
		params.add(Long.valueOf(customerID));
		String where = "CUSTOMERBUDGETDEFINITION.CUSTOMER_ID = ?";
		// A definition overlaps when it starts no later than the period's end and ends no earlier
		// than its start. For a period from day 10 to day 20, a definition from day 15 with no end
		// is kept, and one ending on day 9 is dropped.
		if (endDate != null)
		{
			where += " and (CUSTOMERBUDGETDEFINITION.STARTDATE is null or CUSTOMERBUDGETDEFINITION.STARTDATE <= ?)";
			params.add(endDate);
		}
		if (startDate != null)
		{
			where += " and (CUSTOMERBUDGETDEFINITION.ENDDATE is null or CUSTOMERBUDGETDEFINITION.ENDDATE >= ?)";
			params.add(startDate);
		}
		// The order by clause travels inside the where text, after the conditions.
		return loadWhere(trans, where + " order by CUSTOMERBUDGETDEFINITION.CODE", params.toArray());
	}

	/**
	 * The budget definitions of the customer that are used for invoicing and still valid on the
	 * end date of the invoice period.
	 */
	/**
	 * Whether a budget definition of the customer overlaps the period (an end date of null is open).
	 */
	public boolean existsCustomerBudgetDefForCust(Transaction trans, long customerID, Date startDate, Date endDate) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The end date is bound twice; a null end date makes the first test true, so any start
			// date qualifies.
			stmt = trans.getConnection().prepareStatement("select 1 from CUSTOMERBUDGETDEFINITION where CUSTOMER_ID = ? " +
					"and (? is null or STARTDATE <= ?) and (ENDDATE is null or ENDDATE >= ?)");
			stmt.setLong(1, customerID);
			stmt.setDate(2, endDate);
			stmt.setDate(3, endDate);
			stmt.setDate(4, startDate);
			rs = stmt.executeQuery();
			// True as soon as one row matches; the row itself is not read.
			return rs.next();
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			// Returned when the handler does not throw.
			return false;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	public ArrayList getCustomerBudgetForInvoice(Transaction trans, long customerID, Date endDate) throws ServerArchipelException
	{
		// Both date placeholders get the end date, so a definition counts when it is in force on
		// that day; the result is sorted by start date.
		return loadWhere(trans, "CUSTOMERBUDGETDEFINITION.CUSTOMER_ID = ? and CUSTOMERBUDGETDEFINITION.USEDFORINVOICING = 'Y'"
				+ " and (CUSTOMERBUDGETDEFINITION.STARTDATE is null or CUSTOMERBUDGETDEFINITION.STARTDATE <= ?)"
				+ " and (CUSTOMERBUDGETDEFINITION.ENDDATE is null or CUSTOMERBUDGETDEFINITION.ENDDATE >= ?)"
				+ " order by CUSTOMERBUDGETDEFINITION.STARTDATE", Long.valueOf(customerID), endDate, endDate);
	}
}
