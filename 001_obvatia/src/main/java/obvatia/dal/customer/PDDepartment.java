/*
 * Maps departments to the DEPARTMENT table and keeps their delivery days in DELIVERYDAY and their
 * DEPARTMENT_LINK row in step with each row. The persistence base class runs the constructor's
 * statements and calls create, store and loadInfo to bind and read columns, then the actionsAfter
 * and actionsBefore hooks for the dependent rows. Lookups either return keys or numbers straight
 * from selectLongs, or collect keys through loadWhere and load each department with loadInfo.
 * getTableFields and readDataIntoObject let other queries join DEPARTMENT and read its columns
 * inline. getCollection serves the department switch board's filtered, sorted grid.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Department;
import obvatia.bl.plant.PlantDepartment;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

@Repository
public class PDDepartment extends PersistenceDelegate<Department> implements IPDDepartment
{
	public PDDepartment()
	{
		// CREATE, STORE and LOAD list the columns in the same order, and createOrStore and
		// loadInfo depend on it. A column added to one must go in the same place in all three and
		// in both methods.
		TABLENAME = "DEPARTMENT";
		TABLENAME_ID = "DEPARTMENT_ID";
		CREATE = "insert into DEPARTMENT (" +
				"DEPARTMENT_ID, DEPARTMENTNUMBER, DESCRIPTION, CUSTOMER_ID, LEGACYDEPARTMENTCODE, COSTCENTER_ID, " +
				"CONTACTPERSON_ID, DELNOTETOEMAIL, OCCUPANCY, ACTIVE, STANDARDPACKAMOUNT, BULKDELIVERIESDEPT, " +
				"ONLYRENTORSALESITEMS, EXCLUDEFROMBULKDELIVERY, PLANTDEPARTMENT_ID, SORTADDRESS, EXPORTDATE, " +
				"CONSIGNMENTNOTETOEMAIL, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(20) + ")";
		STORE = "update DEPARTMENT set " +
				"DEPARTMENTNUMBER = ?, DESCRIPTION = ?, CUSTOMER_ID = ?, LEGACYDEPARTMENTCODE = ?, COSTCENTER_ID = ?, " +
				"CONTACTPERSON_ID = ?, DELNOTETOEMAIL = ?, OCCUPANCY = ?, ACTIVE = ?, STANDARDPACKAMOUNT = ?, " +
				"BULKDELIVERIESDEPT = ?, ONLYRENTORSALESITEMS = ?, EXCLUDEFROMBULKDELIVERY = ?, PLANTDEPARTMENT_ID = ?, " +
				"SORTADDRESS = ?, EXPORTDATE = ?, CONSIGNMENTNOTETOEMAIL = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where DEPARTMENT_ID = ?";
		LOAD = "select " +
				"DEPARTMENTNUMBER, DESCRIPTION, CUSTOMER_ID, LEGACYDEPARTMENTCODE, COSTCENTER_ID, CONTACTPERSON_ID, " +
				"DELNOTETOEMAIL, OCCUPANCY, ACTIVE, STANDARDPACKAMOUNT, BULKDELIVERIESDEPT, ONLYRENTORSALESITEMS, " +
				"EXCLUDEFROMBULKDELIVERY, PLANTDEPARTMENT_ID, SORTADDRESS, EXPORTDATE, CONSIGNMENTNOTETOEMAIL, " +
				"SYSTEMUSER_ID, TIMESTAMP " +
				"from DEPARTMENT where DEPARTMENT_ID = ?";
		REMOVE = "delete from DEPARTMENT where DEPARTMENT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from DEPARTMENT where DEPARTMENT_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, Department obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			// The new key comes from the table's sequence and is written back, so the after-create
			// hook inserts delivery days and the link row under it.
			id = getTableNextID(conn, "DEPARTMENT");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		stmt.setLong(idx++, obj.getNumber());
		stmt.setString(idx++, obj.getDescription());
		// A missing customer, cost center, contact person or plant department is written as SQL
		// NULL rather than a key; loadInfo turns NULL back into null.
		if (obj.getCustomer() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getCustomer().getID());
		stmt.setString(idx++, obj.getLegacyDepartmentCode());
		if (obj.getCostCenter() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getCostCenter().getID());
		if (obj.getContactPerson() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getContactPerson().getID());
		// Flags go in as 'Y' or 'N'; loadInfo reads anything but 'Y' as false.
		stmt.setString(idx++, obj.isDelNoteToEmail() ? "Y" : "N");
		stmt.setShort(idx++, obj.getOccupancy());
		stmt.setString(idx++, obj.isActive() ? "Y" : "N");
		stmt.setString(idx++, obj.isStandardPackAmount() ? "Y" : "N");
		stmt.setString(idx++, obj.isBulkDeliveries() ? "Y" : "N");
		stmt.setInt(idx++, obj.getOnlyRentOrSalesItems());
		stmt.setString(idx++, obj.isExcludeFromBulkDelivery() ? "Y" : "N");
		if (obj.getPlantDepartment() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getPlantDepartment().getID());
		stmt.setString(idx++, obj.getSortAddress());
		stmt.setDate(idx++, obj.getExportDate());
		stmt.setString(idx++, obj.isConsignmentnoteToEmail() ? "Y" : "N");
		// Eighteen values are bound before this on create (key included) and seventeen on store,
		// so idx is 19 or 18. The helper fills SYSTEMUSER_ID and TIMESTAMP, and on store the key,
		// from that index.
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, Department obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, Department obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, Department obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			obj.setNumber(rs.getLong(idx++));
			obj.setDescription(rs.getString(idx++));
			// Each nullable key is read with getLong, which gives 0 for NULL. wasNull is checked
			// at once, before the next column is read, to tell a missing reference from key 0.
			long customerID = rs.getLong(idx++);
			obj.setCustomer(rs.wasNull() ? null : new Customer(customerID));
			obj.setLegacyDepartmentCode(rs.getString(idx++));
			long costCenterID = rs.getLong(idx++);
			obj.setCostCenter(rs.wasNull() ? null : new CostCenter(costCenterID));
			long contactPersonID = rs.getLong(idx++);
			obj.setContactPerson(rs.wasNull() ? null : new ContactPerson(contactPersonID));
			obj.setDelNoteToEmail("Y".equals(rs.getString(idx++)));
			obj.setOccupancy(rs.getShort(idx++));
			obj.setActive("Y".equals(rs.getString(idx++)));
			obj.setStandardPackAmount("Y".equals(rs.getString(idx++)));
			obj.setBulkDeliveries("Y".equals(rs.getString(idx++)));
			obj.setOnlyRentOrSalesItems(rs.getInt(idx++));
			obj.setExcludeFromBulkDelivery("Y".equals(rs.getString(idx++)));
			long plantDepartmentID = rs.getLong(idx++);
			obj.setPlantDepartment(rs.wasNull() ? null : new PlantDepartment(plantDepartmentID));
			obj.setSortAddress(rs.getString(idx++));
			obj.setExportDate(rs.getDate(idx++));
			obj.setConsignmentnoteToEmail("Y".equals(rs.getString(idx++)));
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
	private ArrayList<Department> loadWhere(Transaction trans, String where, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Long> ids = new ArrayList<Long>();
		ArrayList<Department> result = new ArrayList<Department>();
		try
		{
			// The where text is pasted into the SQL as it is, and only placeholders carry values.
			// Callers must therefore pass fixed clause text and put every value in params.
			stmt = trans.getConnection().prepareStatement("select DEPARTMENT.DEPARTMENT_ID from DEPARTMENT where " + where);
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
		// All keys are read and the statement closed before loading, so only one statement is open
		// while loadInfo runs its own LOAD query per department.
		for (Long id : ids)
		{
			Department obj = new Department(id.longValue());
			loadInfo(trans, obj);
			result.add(obj);
		}
		return result;
	}

	/**
	 * Loads each delivery day's own columns for loadDeliveryDays.
	 */
	private IPDDay pdDay;

	/**
	 * The delivery days (Day) of the department.
	 */
	public ArrayList loadDeliveryDays(Transaction trans, long depID) throws ServerArchipelException
	{
		ArrayList<Day> days = new ArrayList<Day>();
		// Days are ordered by their number in the week, not by key, so they come out in weekday
		// order.
		for (Long dayID : StatementPDHelper.selectLongs(trans, "select DELIVERYDAY.DAY_ID from DELIVERYDAY, DAY"
				+ " where DELIVERYDAY.DAY_ID = DAY.DAY_ID and DELIVERYDAY.DEPARTMENT_ID = ? order by DAY.DAYNUMBER",
				Long.valueOf(depID)))
		{
			Day day = new Day(dayID.longValue());
			pdDay.loadInfo(trans, day);
			days.add(day);
		}
		return days;
	}

	/**
	 * The delivery days go with the row.
	 */
	@Override
	protected void actionsAfterCreatePO(Transaction trans, Department obj) throws ServerArchipelException
	{
		// Delivery days are written first, and the link row follows once the department row exists
		// under its new key.
		storeDeliveryDays(trans, obj);
		// its link row (the link keys are the department's and the customer's IDs, as the distribution
		// point's link writes them), which the delivery, work order and cleanroom queries join
		StatementPDHelper.update(trans, "insert into DEPARTMENT_LINK (DEPARTMENT_LINK_ID, DEPARTMENT_ID, CUSTOMER_LINK_ID, DEPARTMENTNUMBER, DESCRIPTION) "
				+ "values (?, ?, ?, ?, ?)", Long.valueOf(obj.getID()), Long.valueOf(obj.getID()), obj.getCustomer() == null ? null : Long.valueOf(obj.getCustomer().getID()),
				Long.valueOf(obj.getNumber()), obj.getDescription());
	}

	@Override
	protected void actionsAfterStorePO(Transaction trans, Department obj) throws ServerArchipelException
	{
		storeDeliveryDays(trans, obj);
		// Only number and description are copied to the link row; the customer link set on create
		// is not changed here.
		StatementPDHelper.update(trans, "update DEPARTMENT_LINK set DEPARTMENTNUMBER = ?, DESCRIPTION = ? where DEPARTMENT_ID = ?", Long.valueOf(obj.getNumber()),
				obj.getDescription(), Long.valueOf(obj.getID()));
	}

	@Override
	protected void actionsBeforeRemovePO(Transaction trans, long id) throws ServerArchipelException
	{
		// Only the delivery days are removed before the row; this class never deletes the
		// DEPARTMENT_LINK row.
		StatementPDHelper.update(trans, "delete from DELIVERYDAY where DEPARTMENT_ID = ?", Long.valueOf(id));
	}

	@Override
	public void loadDetails(Transaction trans, Department obj) throws ServerArchipelException
	{
		// Fills in the delivery days, which loadInfo leaves out. Lookups that only call loadInfo
		// return departments without them.
		obj.setAllDeliveryDays(loadDeliveryDays(trans, obj.getID()));
	}

	/**
	 * Replaces the delivery days of the department by those it holds (when it holds a list).
	 */
	private void storeDeliveryDays(Transaction trans, Department obj) throws ServerArchipelException
	{
		// A null list means the days were never loaded, so the stored days are kept. An empty list
		// deletes them all.
		if (obj.getAllDeliveryDays() == null)
			return;
		// The days are replaced, not merged: all are deleted and the list is written back, so a
		// day dropped from the list disappears.
		StatementPDHelper.update(trans, "delete from DELIVERYDAY where DEPARTMENT_ID = ?", Long.valueOf(obj.getID()));
		// One timestamp is shared by every row inserted in this call.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		for (Object o : obj.getAllDeliveryDays())
		{
			// Elements that are not Day objects are skipped, since the list is untyped.
			if (o instanceof Day)
				StatementPDHelper.update(trans, "insert into DELIVERYDAY (DEPARTMENT_ID, DAY_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)",
						Long.valueOf(obj.getID()), Long.valueOf(((Day) o).getID()), Long.valueOf(obj.getSystemUserID()), now);
		}
	}

	/**
	 * The departments of the customer by number, all or only the active ones; each with its
	 * delivery days.
	 */
	public ArrayList<Department> getInfoCollection(Transaction trans, long customerID, boolean onlyActiveDep) throws ServerArchipelException
	{
		ArrayList<Department> al = loadWhere(trans, "DEPARTMENT.CUSTOMER_ID = ?" + (onlyActiveDep ? " and DEPARTMENT.ACTIVE = 'Y'" : "")
				+ " order by DEPARTMENT.DEPARTMENTNUMBER", Long.valueOf(customerID));
		// Each department costs one query for its row and one for its days.
		for (Department dep : al)
			loadDetails(trans, dep);
		return al;
	}

	/**
	 * The numbers of the active departments of the customer (with a distribution point at the
	 * delivery point, when one is given) that are not delivered on the day of the week, comma
	 * separated; null when there are none.
	 */
	public String findNotDeliveredDepartmentsOnDay(Transaction trans, long dayNo, long customerID, long deliveryPointID) throws ServerArchipelException
	{
		// The day is matched by DAY.DAYNUMBER, the weekday number, not by DAY_ID.
		String sql = "select DEPARTMENT.DEPARTMENTNUMBER from DEPARTMENT where DEPARTMENT.CUSTOMER_ID = ? and DEPARTMENT.ACTIVE = 'Y'"
				+ " and not exists (select 1 from DELIVERYDAY, DAY where DELIVERYDAY.DAY_ID = DAY.DAY_ID"
				+ " and DELIVERYDAY.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID and DAY.DAYNUMBER = ?)";
		ArrayList<Long> numbers;
		// Parameters follow the placeholders: customer, then day number, then the delivery point
		// only when the extra exists clause is added.
		if (deliveryPointID > 0)
			numbers = StatementPDHelper.selectLongs(trans, sql + " and exists (select 1 from DISTRIBUTIONPOINT where DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID"
					+ " and DISTRIBUTIONPOINT.DELIVERYPOINT_ID = ?) order by DEPARTMENT.DEPARTMENTNUMBER",
					Long.valueOf(customerID), Long.valueOf(dayNo), Long.valueOf(deliveryPointID));
		else
			numbers = StatementPDHelper.selectLongs(trans, sql + " order by DEPARTMENT.DEPARTMENTNUMBER", Long.valueOf(customerID), Long.valueOf(dayNo));
		if (numbers.isEmpty())
			return null;
		StringBuilder sb = new StringBuilder();
		for (Long nr : numbers)
		{
			// Departments 3 and 7 give "3, 7"; a single department gives its number alone.
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(nr);
		}
		return sb.toString();
	}

	/**
	 * The active departments of the customers whose routes go to the route assistant.
	 */
	public ArrayList getAllDepartmentsForRA(Transaction trans, List<Customer> custFromAllRoutesToDownload) throws ServerArchipelException
	{
		ArrayList<Department> result = new ArrayList<Department>();
		// Results are grouped per customer in the list's order, so a customer listed twice gives
		// its departments twice. Delivery days are not loaded.
		for (Customer customer : custFromAllRoutesToDownload)
			result.addAll(loadWhere(trans, "DEPARTMENT.CUSTOMER_ID = ? and DEPARTMENT.ACTIVE = 'Y' order by DEPARTMENT.DEPARTMENTNUMBER",
					Long.valueOf(customer.getID())));
		return result;
	}

	/**
	 * The active department of the customer that takes its bulk deliveries; 0 when it has none.
	 */
	public long getBulkDepartmentOfCustomer(Transaction trans, long customerID) throws ServerArchipelException
	{
		ArrayList<Long> ids = StatementPDHelper.selectLongs(trans, "select DEPARTMENT_ID from DEPARTMENT where CUSTOMER_ID = ? and BULKDELIVERIESDEPT = 'Y'"
				+ " and ACTIVE = 'Y' order by DEPARTMENTNUMBER", Long.valueOf(customerID));
		// When there are several bulk departments, the one with the lowest number is returned.
		return ids.isEmpty() ? 0 : ids.get(0).longValue();
	}

	/**
	 * The department of the customer with the number (as the garment dispenser sends it); null
	 * when there is none.
	 */
	public Department getDepartmentByNumberForGD(Transaction trans, long cuID, String depNo) throws ServerArchipelException
	{
		long number;
		try
		{
			// Surrounding spaces are trimmed, so " 12 " finds department 12. Text that is not a
			// whole number gives null without running a query.
			number = Long.parseLong(depNo.trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
		ArrayList<Department> al = loadWhere(trans, "DEPARTMENT.CUSTOMER_ID = ? and DEPARTMENT.DEPARTMENTNUMBER = ?", Long.valueOf(cuID), Long.valueOf(number));
		return al.isEmpty() ? null : al.get(0);
	}

	/**
	 * The department of the distribution point of the customer; with onlyActive, only an active
	 * one; null when there is none.
	 */
	public Department getDepartmentForCustomerDistributionPoint(Transaction trans, long customerID, long id, boolean onlyActive) throws ServerArchipelException
	{
		// The customer check keeps a distribution point of another customer's department from
		// matching.
		ArrayList<Department> al = loadWhere(trans, "DEPARTMENT.CUSTOMER_ID = ? and DEPARTMENT.DEPARTMENT_ID in (select DISTRIBUTIONPOINT.DEPARTMENT_ID"
				+ " from DISTRIBUTIONPOINT where DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID = ?)" + (onlyActive ? " and DEPARTMENT.ACTIVE = 'Y'" : ""),
				Long.valueOf(customerID), Long.valueOf(id));
		return al.isEmpty() ? null : al.get(0);
	}

	/**
	 * The department of the distribution point of the wearer employment; 0 when there is none.
	 */
	public long getDepartmentIDForWearerEmployment(Transaction trans, long id) throws ServerArchipelException
	{
		ArrayList<Long> ids = StatementPDHelper.selectLongs(trans, "select DISTRIBUTIONPOINT.DEPARTMENT_ID from WEAREREMPLOYMENT, DISTRIBUTIONPOINT"
				+ " where WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID and WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID = ?",
				Long.valueOf(id));
		// Returns 0 when the employment or its distribution point is not found.
		return ids.isEmpty() ? 0 : ids.get(0).longValue();
	}

	/**
	 * The department of the customer with the lowest number, only an active one with
	 * onlyActive; 0 when there is none.
	 */
	public long getFirstDepartmentOfCustomer(Transaction trans, long customerID) throws ServerArchipelException
	{
		// Defaults to all departments, active or not.
		return getFirstDepartmentOfCustomer(trans, customerID, false);
	}

	public long getFirstDepartmentOfCustomer(Transaction trans, long customerID, boolean onlyActive) throws ServerArchipelException
	{
		// Sorted by department number, so the first key belongs to the lowest number.
		ArrayList<Long> ids = StatementPDHelper.selectLongs(trans, "select DEPARTMENT_ID from DEPARTMENT where CUSTOMER_ID = ?" + (onlyActive ? " and ACTIVE = 'Y'" : "")
				+ " order by DEPARTMENTNUMBER", Long.valueOf(customerID));
		return ids.isEmpty() ? 0 : ids.get(0).longValue();
	}

	// the columns that readDataIntoObject reads, in its order
	private static final String[] FIELDS = { "DEPARTMENT_ID", "DEPARTMENTNUMBER", "DESCRIPTION", "CUSTOMER_ID", "LEGACYDEPARTMENTCODE",
			"COSTCENTER_ID", "CONTACTPERSON_ID", "DELNOTETOEMAIL", "OCCUPANCY", "ACTIVE", "STANDARDPACKAMOUNT", "BULKDELIVERIESDEPT",
			"EXCLUDEFROMBULKDELIVERY", "PLANTDEPARTMENT_ID", "SORTADDRESS", "EXPORTDATE", "SYSTEMUSER_ID", "TIMESTAMP" };

	/**
	 * The columns that readDataIntoObject reads, each after the table alias given.
	 */
	public String getTableFields(String prefix) throws ServerArchipelException
	{
		// For example, prefix "D" gives " D.DEPARTMENT_ID, D.DEPARTMENTNUMBER, ..., D.TIMESTAMP ".
		// The leading and trailing spaces let it be spliced straight between select and from.
		StringBuilder sb = new StringBuilder(" ");
		for (int i = 0; i < FIELDS.length; i++)
			sb.append(i == 0 ? "" : ", ").append(prefix).append('.').append(FIELDS[i]);
		return sb.append(' ').toString();
	}

	/**
	 * Reads the columns of getTableFields from the index on; the index after them.
	 */
	public int readDataIntoObject(ResultSet rs, Department dep, int idx) throws SQLException
	{
		// Reads the columns in the order FIELDS lists them, and the two must change together.
		// Started at index 1 it returns 19, where the caller's own columns begin.
		dep.setID(rs.getLong(idx++));
		dep.setNumber(rs.getLong(idx++));
		dep.setDescription(rs.getString(idx++));
		dep.setCustomer(new Customer(rs.getLong(idx++)));
		dep.setLegacyDepartmentCode(rs.getString(idx++));
		long id = rs.getLong(idx++);
		// wasNull refers only to the getLong just before it, so each check must follow its read
		// directly.
		dep.setCostCenter(rs.wasNull() ? null : new CostCenter(id));
		id = rs.getLong(idx++);
		dep.setContactPerson(rs.wasNull() ? null : new ContactPerson(id));
		dep.setDelNoteToEmail("Y".equals(rs.getString(idx++)));
		dep.setOccupancy(rs.getShort(idx++));
		dep.setActive("Y".equals(rs.getString(idx++)));
		dep.setStandardPackAmount("Y".equals(rs.getString(idx++)));
		dep.setBulkDeliveries("Y".equals(rs.getString(idx++)));
		dep.setExcludeFromBulkDelivery("Y".equals(rs.getString(idx++)));
		id = rs.getLong(idx++);
		dep.setPlantDepartment(rs.wasNull() ? null : new PlantDepartment(id));
		dep.setSortAddress(rs.getString(idx++));
		dep.setExportDate(rs.getDate(idx++));
		dep.setSystemUserID(rs.getLong(idx++));
		dep.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * True when the delivery notes of the department go by e-mail.
	 */
	public boolean isDeliveryNoteEmail(Transaction trans, long id) throws ServerArchipelException
	{
		// Returns false for a department that is missing, as well as for any DELNOTETOEMAIL value
		// other than 'Y'.
		return !StatementPDHelper.selectLongs(trans, "select DEPARTMENT_ID from DEPARTMENT where DEPARTMENT_ID = ? and DELNOTETOEMAIL = 'Y'", Long.valueOf(id)).isEmpty();
	}

	/**
	 * The departments that had the replaced contact person get the new one.
	 */
	public void updateDepartmentsForReplacedPerson(Transaction trans, long contactPersonID, long newContactPersonID) throws ServerArchipelException
	{
		// Changes every department with the old person in one statement, without touching
		// SYSTEMUSER_ID or TIMESTAMP.
		StatementPDHelper.update(trans, "update DEPARTMENT set CONTACTPERSON_ID = ? where CONTACTPERSON_ID = ?", Long.valueOf(newContactPersonID), Long.valueOf(contactPersonID));
	}

	/**
	 * Sets the occupancy of the department.
	 */
	public void updateOccupancy(Transaction trans, long departmentID, short occupancy) throws ServerArchipelException
	{
		// Writes OCCUPANCY alone, leaving SYSTEMUSER_ID and TIMESTAMP as they were.
		StatementPDHelper.update(trans, "update DEPARTMENT set OCCUPANCY = ? where DEPARTMENT_ID = ?", Short.valueOf(occupancy), Long.valueOf(departmentID));
	}

	/**
	 * The departments of the department switch board (JDepartmentSwitchBoard): its filters SRCH_BUSINESSUNIT
	 * (customers of the business unit: default or processing business unit), SRCH_CUSTOMER, SRCH_CHAIN,
	 * SRCH_DELIVERYPOINT and SRCH_DISTRIBUTIONPOINT (through the distribution points of the department) and
	 * active_department, and its search field on CUSTOMER, DEPARTMENT or COSTCENTER columns; each with the
	 * customer's number and name and the cost center's code that its grid shows. Other criteria as usual.
	 */
	@Override
	public ArrayList getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException
	{
		// Without criteria, or without any of these six filters, the base class's generic query is
		// used.
		if (sc == null || (sc.getConditionForField("SRCH_BUSINESSUNIT") == null && sc.getConditionForField("SRCH_CUSTOMER") == null
				&& sc.getConditionForField("SRCH_CHAIN") == null && sc.getConditionForField("SRCH_DELIVERYPOINT") == null
				&& sc.getConditionForField("SRCH_DISTRIBUTIONPOINT") == null && sc.getConditionForField("active_department") == null))
			return super.getCollection(trans, sc);
		ArrayList<Object> params = new ArrayList<Object>();
		String sql = "select DEPARTMENT.DEPARTMENT_ID, CUSTOMER.CUSTOMERNUMBER, CUSTOMER.NAME, COSTCENTER.CODE " +
				"from DEPARTMENT join CUSTOMER on CUSTOMER.CUSTOMER_ID = DEPARTMENT.CUSTOMER_ID " +
				"left outer join COSTCENTER on COSTCENTER.COSTCENTER_ID = DEPARTMENT.COSTCENTER_ID where 1 = 1";
		// Each filter is taken from the criteria here, before getSQLWhere builds the where clause
		// from what remains.
		SelectionCriteria.ConditionObject co = sc.get_removeCondition("SRCH_BUSINESSUNIT");
		if (co != null)
		{
			sql += " and (CUSTOMER.DEFAULTBUSINESSUNIT_ID = ? or exists (select 1 from CUSTOMERACTIVITIES CA " +
					"where CA.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID and CA.PROCESSBUSINESSUNIT_ID = ?))";
			// The business unit is bound twice: once for the default business unit and once inside
			// the exists clause.
			params.add(co.value);
			params.add(co.value);
		}
		co = sc.get_removeCondition("SRCH_CUSTOMER");
		if (co != null)
		{
			sql += " and DEPARTMENT.CUSTOMER_ID = ?";
			params.add(co.value);
		}
		co = sc.get_removeCondition("SRCH_CHAIN");
		if (co != null)
		{
			sql += " and CUSTOMER.CHAIN_ID = ?";
			params.add(co.value);
		}
		co = sc.get_removeCondition("SRCH_DELIVERYPOINT");
		if (co != null)
		{
			sql += " and exists (select 1 from DISTRIBUTIONPOINT DIP where DIP.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID and DIP.DELIVERYPOINT_ID = ?)";
			params.add(co.value);
		}
		co = sc.get_removeCondition("SRCH_DISTRIBUTIONPOINT");
		if (co != null)
		{
			sql += " and exists (select 1 from DISTRIBUTIONPOINT DIP where DIP.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID and DIP.DISTRIBUTIONPOINT_ID = ?)";
			params.add(co.value);
		}
		co = sc.get_removeCondition("active_department");
		// The filter counts only when its value is Boolean.TRUE; a false value shows inactive
		// departments too.
		if (co != null && Boolean.TRUE.equals(co.value))
			sql += " and DEPARTMENT.ACTIVE = 'Y'";
		String sqlWhere = getSQLWhere(sc);
		if (sqlWhere != null)
			sql += " and " + sqlWhere;
		sql += " order by CUSTOMER.CUSTOMERNUMBER, DEPARTMENT.DEPARTMENTNUMBER";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList result = new ArrayList();
		try
		{
			stmt = trans.getConnection().prepareStatement(sql);
			int idx = 1;
			for (Object param : params)
				stmt.setObject(idx++, param);
			// The filter parameters take the first indexes and getSQLWhere's values come after
			// them. For example, with a business unit and a customer, params fill indexes 1 to 3
			// and doBindVariables starts at 4.
			if (sqlWhere != null)
				doBindVariables(idx, stmt, sc);
			rs = stmt.executeQuery();
			ArrayList<Department> departments = new ArrayList<Department>();
			ArrayList<Object[]> shown = new ArrayList<Object[]>();
			// All rows are read first, with the columns the grid shows held beside each key,
			// before any department is loaded.
			while (rs.next())
			{
				departments.add(new Department(rs.getLong(1)));
				shown.add(new Object[] { Long.valueOf(rs.getLong(2)), rs.getString(3), rs.getString(4) });
			}
			for (int i = 0; i < departments.size(); i++)
			{
				Department d = departments.get(i);
				loadInfo(trans, d);
				// The inner join with CUSTOMER returns only departments that have a customer, so
				// loadInfo has set one here. The cost center comes from a left outer join and may
				// be null.
				d.getCustomer().setNumber(((Long) shown.get(i)[0]).longValue());
				d.getCustomer().setName((String) shown.get(i)[1]);
				if (d.getCostCenter() != null)
					d.getCostCenter().setCode((String) shown.get(i)[2]);
				result.add(d);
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
		return result;
	}
}
