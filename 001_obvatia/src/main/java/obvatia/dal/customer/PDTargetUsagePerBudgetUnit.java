/*
 * Keeps target usages per budget unit in TARGETUSAGEPERBUDGETUNIT. Each row links a budget unit, a
 * department, a product, size and finishing method, a start and end date and a target usage text.
 * create and store share createOrStore, which binds the optional links through setID and hands the
 * user, the timestamp and the store key to StatementPDHelper.executeCreateOrStore. loadInfo and
 * getCollectionInfo map rows through readTUBU. getActiveStandardDeliveryLinesForInsert proposes
 * new, unsaved target usages for running standard delivery lines that lack one.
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
import java.util.List;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.TargetUsagePerBudgetUnit;
import obvatia.bl.garment.BudgetUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

@Repository
public class PDTargetUsagePerBudgetUnit extends PersistenceDelegate<TargetUsagePerBudgetUnit> implements IPDTargetUsagePerBudgetUnit
{
	/**
	 * The columns are qualified with the alias TUBU, so every query using FIELDS must name the
	 * table TUBU. readTUBU reads these columns from 1 in this order, and the trailing blank keeps
	 * "from" apart.
	 */
	private static final String FIELDS = "TUBU.TARGETUSAGEPERBUDGETUNIT_ID, TUBU.BUDGETUNIT_ID, TUBU.DEPARTMENT_LINK_ID, TUBU.PRODUCT_ID, TUBU.SIZEDEFINITION_ID, "
			+ "TUBU.FINISHINGMETHOD_ID, TUBU.STARTDATE, TUBU.ENDDATE, TUBU.TARGETUSAGE, TUBU.SYSTEMUSER_ID, TUBU.TIMESTAMP ";

	public PDTargetUsagePerBudgetUnit()
	{
		TABLENAME = "TARGETUSAGEPERBUDGETUNIT";
		TABLENAME_ID = "TARGETUSAGEPERBUDGETUNIT_ID";
		CREATE = "insert into TARGETUSAGEPERBUDGETUNIT (" +
				"TARGETUSAGEPERBUDGETUNIT_ID, BUDGETUNIT_ID, DEPARTMENT_LINK_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, STARTDATE, ENDDATE, " +
				"TARGETUSAGE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(11) + ")";
		STORE = "update TARGETUSAGEPERBUDGETUNIT set " +
				"BUDGETUNIT_ID = ?, DEPARTMENT_LINK_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, FINISHINGMETHOD_ID = ?, STARTDATE = ?, ENDDATE = ?, " +
				"TARGETUSAGE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where TARGETUSAGEPERBUDGETUNIT_ID = ?";
		LOAD = "select " + FIELDS + "from TARGETUSAGEPERBUDGETUNIT TUBU where TUBU.TARGETUSAGEPERBUDGETUNIT_ID = ?";
		REMOVE = "delete from TARGETUSAGEPERBUDGETUNIT where TARGETUSAGEPERBUDGETUNIT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from TARGETUSAGEPERBUDGETUNIT where TARGETUSAGEPERBUDGETUNIT_ID = ? for update";
	}

	/**
	 * A null link or one with a negative key is written as NULL, so an object with key -1 is never
	 * stored as a key.
	 */
	private static void setID(PreparedStatement stmt, int idx, PersistentObject po) throws SQLException
	{
		if (po == null || po.getID() < 0)
			stmt.setNull(idx, Types.NUMERIC);
		else
			stmt.setLong(idx, po.getID());
	}

	private void readTUBU(ResultSet rs, TargetUsagePerBudgetUnit obj) throws SQLException
	{
		int idx = 1;
		obj.setID(rs.getLong(idx++));
		// getLong returns 0 for a NULL column, so wasNull right after each read decides whether
		// the link is null or a key-only object.
		long id = rs.getLong(idx++);
		obj.setBudgetUnit(rs.wasNull() ? null : new BudgetUnit(id));
		id = rs.getLong(idx++);
		obj.setDepartment(rs.wasNull() ? null : new Department(id));
		id = rs.getLong(idx++);
		obj.setProduct(rs.wasNull() ? null : new Product(id));
		id = rs.getLong(idx++);
		obj.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(id));
		id = rs.getLong(idx++);
		obj.setFinishingMethod(rs.wasNull() ? null : new FinishingMethod(id));
		obj.setStartDate(rs.getDate(idx++));
		obj.setEndDate(rs.getDate(idx++));
		obj.setTargetUsage(rs.getString(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, TargetUsagePerBudgetUnit obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			id = getTableNextID(conn, "TARGETUSAGEPERBUDGETUNIT");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		// Positions on create are key 1, links 2 to 6, dates 7 and 8 and target usage 9, so idx
		// reaches 10 (SYSTEMUSER_ID) of the eleven parameters. On store everything is one lower
		// and the key comes at 11.
		setID(stmt, idx++, obj.getBudgetUnit());
		setID(stmt, idx++, obj.getDepartment());
		setID(stmt, idx++, obj.getProduct());
		setID(stmt, idx++, obj.getSizeDefinition());
		setID(stmt, idx++, obj.getFinishingMethod());
		stmt.setDate(idx++, obj.getStartDate());
		stmt.setDate(idx++, obj.getEndDate());
		stmt.setString(idx++, obj.getTargetUsage());
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, TargetUsagePerBudgetUnit obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, TargetUsagePerBudgetUnit obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, TargetUsagePerBudgetUnit obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			readTUBU(rs, obj);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * The column of a criteria field (given as TUBU.column).
	 */
	@Override
	public String getDBColumnByProperty(String property)
	{
		// The property "tubu.finishongmethod_id", in any case, maps to TUBU.FINISHINGMETHOD_ID;
		// every other property is used upper-cased as its column, so it must already name a column
		// of the query.
		if (property.equalsIgnoreCase("tubu.finishongmethod_id"))
			return "TUBU.FINISHINGMETHOD_ID";
		return property.toUpperCase();
	}

	/**
	 * The target usages of the criteria (on TUBU), by department and product; the languages are
	 * those of the descriptions the web screens show (the web user's, else the plant's).
	 */
	public List<TargetUsagePerBudgetUnit> getCollectionInfo(Transaction trans, SelectionCriteria sc, long webUserLanguageId, long plantLanguageId) throws ServerArchipelException
	{
		ArrayList<TargetUsagePerBudgetUnit> list = new ArrayList<TargetUsagePerBudgetUnit>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			String where = getSQLWhere(sc);
			// PRODUCT is joined only to sort by its code; the outer join keeps target usages
			// without a product in the result.
			stmt = trans.getConnection().prepareStatement("select " + FIELDS + "from TARGETUSAGEPERBUDGETUNIT TUBU "
					+ "left outer join PRODUCT P on P.PRODUCT_ID = TUBU.PRODUCT_ID" + (where == null ? "" : " where " + where)
					+ " order by TUBU.DEPARTMENT_LINK_ID, P.CODE, TUBU.STARTDATE");
			// With no condition the statement has no parameters, so binding is skipped.
			if (where != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				TargetUsagePerBudgetUnit tubu = new TargetUsagePerBudgetUnit();
				readTUBU(rs, tubu);
				list.add(tubu);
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
		return list;
	}

	/**
	 * New (unsaved, key -1) target usages for the standard delivery lines of the department
	 * (every one when 0) of the customer that run on the date and have no target usage of the
	 * budget unit yet; the product, size and finishing method narrow them when > 0.
	 */
	public ArrayList<TargetUsagePerBudgetUnit> getActiveStandardDeliveryLinesForInsert(Transaction trans, Date startDate, Date validAtDate, long departmentID, long budgetUnitID, long webUserLanguageId, long plantLanguageId, long productID, long id, long id2, long id3) throws ServerArchipelException
	{
		ArrayList<TargetUsagePerBudgetUnit> list = new ArrayList<TargetUsagePerBudgetUnit>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The base query finds the customer's standard delivery lines that are active on
			// validAtDate and still active on the start date. For example, a line active from day
			// 1 to day 30 is found for validAtDate day 10 and start date day 20, but not for start
			// date day 31.
			StringBuilder sql = new StringBuilder("select SD.DEPARTMENT_ID, PLPD.PRODUCT_ID, PLPD.SIZEDEFINITION_ID, PLPD.FINISHINGMETHOD_ID, SDL.DATEINACTIVE "
					+ "from STANDARDDELIVERYLINE SDL "
					+ "join STANDARDDELIVERY SD on SD.STANDARDDELIVERY_ID = SDL.STANDARDDELIVERY_ID "
					+ "join PRODUCTLISTPERDISTRIBPOINT PLPD on PLPD.PRODUCTLISTPERDISTRIBPOINT_ID = SDL.PRODUCTLISTPERDISTRIBPOINT_ID "
					+ "join DEPARTMENT DEP on DEP.DEPARTMENT_ID = SD.DEPARTMENT_ID "
					+ "where DEP.CUSTOMER_ID = ? and SDL.DATEACTIVE <= ? and SDL.DATEINACTIVE >= ? ");
			// Parameters are gathered in the order their placeholders are appended, as the SQL
			// grows by condition; id3 binds DEP.CUSTOMER_ID.
			ArrayList<Object> params = new ArrayList<Object>();
			params.add(Long.valueOf(id3));
			params.add(validAtDate);
			params.add(startDate != null ? startDate : validAtDate);
			if (departmentID > 0)
			{
				sql.append("and SD.DEPARTMENT_ID = ? ");
				params.add(Long.valueOf(departmentID));
			}
			if (productID > 0)
			{
				// With a product given, id and id2 bind the size definition and the finishing
				// method, so all three must be given together.
				sql.append("and PLPD.PRODUCT_ID = ? and PLPD.SIZEDEFINITION_ID = ? and PLPD.FINISHINGMETHOD_ID = ? ");
				params.add(Long.valueOf(productID));
				params.add(Long.valueOf(id));
				params.add(Long.valueOf(id2));
			}
			// A line is left out when the budget unit already has a target usage for its
			// department, product, size and finishing method that covers validAtDate.
			sql.append("and not exists (select 1 from TARGETUSAGEPERBUDGETUNIT TUBU where TUBU.BUDGETUNIT_ID = ? and TUBU.DEPARTMENT_LINK_ID = SD.DEPARTMENT_ID "
					+ "and TUBU.PRODUCT_ID = PLPD.PRODUCT_ID and TUBU.SIZEDEFINITION_ID = PLPD.SIZEDEFINITION_ID "
					+ "and TUBU.FINISHINGMETHOD_ID = PLPD.FINISHINGMETHOD_ID and TUBU.STARTDATE <= ? and TUBU.ENDDATE >= ?) order by SD.DEPARTMENT_ID");
			params.add(Long.valueOf(budgetUnitID));
			params.add(validAtDate);
			params.add(validAtDate);
			stmt = trans.getConnection().prepareStatement(sql.toString());
			// setObject binds each value by its Java type: Long for the keys, java.sql.Date for
			// the dates.
			for (int i = 0; i < params.size(); i++)
				stmt.setObject(i + 1, params.get(i));
			rs = stmt.executeQuery();
			// the new target usage runs from the start date (else the date) to the end of the line
			while (rs.next())
			{
				// Key -1 marks the object as not yet stored; its dates come from the arguments and
				// the line's inactive date, not from an existing row.
				TargetUsagePerBudgetUnit tubu = new TargetUsagePerBudgetUnit(-1);
				tubu.setBudgetUnit(new BudgetUnit(budgetUnitID));
				tubu.setDepartment(new Department(rs.getLong(1)));
				tubu.setProduct(new Product(rs.getLong(2)));
				tubu.setSizeDefinition(new SizeDefinition(rs.getLong(3)));
				tubu.setFinishingMethod(new FinishingMethod(rs.getLong(4)));
				tubu.setStartDate(startDate != null ? startDate : validAtDate);
				tubu.setEndDate(rs.getDate(5));
				list.add(tubu);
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
		return list;
	}
}
