/*
 * Reads and writes rows of NONBUSINESSDAY. Each row marks one day as a non-business day for a
 * plant, stockroom, customer or department, with a close status and a number of move days. Single
 * rows go through the SQL set in the constructor and the PersistenceDelegate steps: createOrStore
 * binds the values and readNonBusinessDay maps the columns back. The query methods build their own
 * SQL and pass it to loadNonBusinessDays when whole rows are needed, or to loadDates when only the
 * day is. Owners that are not set are written as null and read back as null references, so the
 * owner columns of a row tell whom it belongs to.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.NonBusinessDay;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import org.springframework.stereotype.Repository;

/**
 * The non-business days (NONBUSINESSDAY) of plants, stockrooms, customers and departments. A day
 * of a customer has no department; a day of a department also names the department's customer.
 * The close status tells how the day is closed (3: open for deliveries after all); a day with
 * move days moves its deliveries to the day that many days later.
 */
@Repository
public class PDNonBusinessDay extends PersistenceDelegate<NonBusinessDay> implements IPDNonBusinessDay
{
	/**
	 * The column order here is the order in which readNonBusinessDay reads by index, so a column
	 * added here must be added there at the same place. The trailing space lets callers append
	 * "from" straight after it.
	 */
	private static final String FIELDS = "NONBUSINESSDAY_ID, NONBUSINESSDAY, PLANT_ID, STOCKROOM_ID, CUSTOMER_ID, DEPARTMENT_ID, "
			+ "CLOSESTATUS, MOVEDAYS, SYSTEMUSER_ID, TIMESTAMP ";

	/**
	 * Sets the SQL that PersistenceDelegate runs for single rows. CREATE lists NONBUSINESSDAY_ID
	 * last, so one binding order in createOrStore serves both CREATE and STORE, whose where key is
	 * also last.
	 */
	public PDNonBusinessDay()
	{
		TABLENAME = "NONBUSINESSDAY";
		TABLENAME_ID = "NONBUSINESSDAY_ID";
		CREATE = "insert into NONBUSINESSDAY (" +
				"NONBUSINESSDAY, PLANT_ID, STOCKROOM_ID, CUSTOMER_ID, DEPARTMENT_ID, CLOSESTATUS, MOVEDAYS, SYSTEMUSER_ID, TIMESTAMP, " +
				"NONBUSINESSDAY_ID) values (" + getParams(10) + ")";
		STORE = "update NONBUSINESSDAY set " +
				"NONBUSINESSDAY = ?, PLANT_ID = ?, STOCKROOM_ID = ?, CUSTOMER_ID = ?, DEPARTMENT_ID = ?, CLOSESTATUS = ?, MOVEDAYS = ?, " +
				"SYSTEMUSER_ID = ?, TIMESTAMP = ? where NONBUSINESSDAY_ID = ?";
		LOAD = "select " + FIELDS + "from NONBUSINESSDAY where NONBUSINESSDAY_ID = ?";
		REMOVE = "delete from NONBUSINESSDAY where NONBUSINESSDAY_ID = ?";
		// Locks the row with for update and reads who last wrote it and when.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from NONBUSINESSDAY where NONBUSINESSDAY_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE, the key last.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, NonBusinessDay obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			// On create a fresh key is taken from getTableNextID and set on the object before
			// binding; on store the object's own key is used.
			id = getTableNextID(conn, "NONBUSINESSDAY");
			obj.setID(id);
		}
		stmt.setDate(idx++, obj.getNonBusinessDay());
		setID(stmt, idx++, obj.getPlant() == null ? 0 : obj.getPlant().getID());
		setID(stmt, idx++, obj.getStockRoom() == null ? 0 : obj.getStockRoom().getID());
		setID(stmt, idx++, obj.getCustomer() == null ? 0 : obj.getCustomer().getID());
		setID(stmt, idx++, obj.getDepartment() == null ? 0 : obj.getDepartment().getID());
		stmt.setInt(idx++, obj.getCloseStatus());
		stmt.setInt(idx++, obj.getMoveDays());
		stmt.setLong(idx++, sysUserID);
		// One timestamp value is written to the row and, once the update has run without an
		// exception, to the object, so both hold the same value.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(idx++, now);
		// The key fills the last placeholder: the NONBUSINESSDAY_ID value in CREATE and the where
		// clause in STORE.
		stmt.setLong(idx++, id);
		int rows = stmt.executeUpdate();
		// an update that finds no row means the row was removed meanwhile
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return id;
	}

	// an id of 0 or less is stored as null
	private static void setID(PreparedStatement stmt, int idx, long id) throws SQLException
	{
		// An owner that is absent is passed in as 0 and leaves its column null; readNonBusinessDay
		// turns that null back into a null reference through wasNull.
		if (id > 0)
			stmt.setLong(idx, id);
		else
			stmt.setNull(idx, java.sql.Types.NUMERIC);
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, NonBusinessDay obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, NonBusinessDay obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, NonBusinessDay obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			// LOAD selects FIELDS, so the same reader serves a single row here and many rows in
			// loadNonBusinessDays.
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			readNonBusinessDay(rs, obj);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * Reads the columns of FIELDS into the object; the moved date is the day plus its move days.
	 */
	private void readNonBusinessDay(ResultSet rs, NonBusinessDay obj) throws SQLException
	{
		int idx = 1;
		obj.setID(rs.getLong(idx++));
		obj.setNonBusinessDay(rs.getDate(idx++));
		// wasNull tells a null column apart from id 0, so an owner that is not set stays null
		// instead of becoming an object with id 0.
		long id = rs.getLong(idx++);
		obj.setPlant(rs.wasNull() ? null : new Plant(id));
		id = rs.getLong(idx++);
		obj.setStockRoom(rs.wasNull() ? null : new StockRoom(id));
		id = rs.getLong(idx++);
		obj.setCustomer(rs.wasNull() ? null : new Customer(id));
		id = rs.getLong(idx++);
		obj.setDepartment(rs.wasNull() ? null : new Department(id));
		obj.setCloseStatus(rs.getInt(idx++));
		obj.setMoveDays(rs.getInt(idx++));
		// Example: a day with move days 2 gets a moved date two days later, and with 0 the moved
		// date equals the day itself; only a null day leaves it null.
		obj.setMovedDate(obj.getNonBusinessDay() == null ? null : ABSUtil.getDatePlusDays(obj.getNonBusinessDay(), obj.getMoveDays()));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
	}

	/**
	 * The rows of the statement as non-business days.
	 */
	private ArrayList loadNonBusinessDays(Transaction trans, String sql, Object[] params) throws ServerArchipelException
	{
		ArrayList list = new ArrayList();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement(sql);
			// Parameters are bound by position in array order, so each caller lists them in the
			// order of the ? marks in its SQL.
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			// Every query passed here must select FIELDS in that order, because readNonBusinessDay
			// reads by index.
			while (rs.next())
			{
				NonBusinessDay nbd = new NonBusinessDay();
				readNonBusinessDay(rs, nbd);
				list.add(nbd);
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
	 * The first column of the statement's rows as dates.
	 */
	private ArrayList loadDates(Transaction trans, String sql, Object[] params) throws ServerArchipelException
	{
		ArrayList dates = new ArrayList();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			// Only column 1 is read, so callers select the day first; an empty result gives an
			// empty list.
			while (rs.next())
				dates.add(rs.getDate(1));
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return dates;
	}

	/**
	 * The close status of the customer's own non-business day on the date; 0 when it has none.
	 */
	public int getCloseStatusForCustomer(Transaction trans, long customerID, Date date) throws ServerArchipelException
	{
		// DEPARTMENT_ID is null keeps department days of the same customer out; of the rows found,
		// only the first counts.
		ArrayList list = loadNonBusinessDays(trans, "select " + FIELDS + "from NONBUSINESSDAY where CUSTOMER_ID = ? and DEPARTMENT_ID is null and NONBUSINESSDAY = ?",
				new Object[] {Long.valueOf(customerID), date});
		return list.isEmpty() ? 0 : ((NonBusinessDay) list.get(0)).getCloseStatus();
	}

	/**
	 * The close status of the department's non-business day on the date; 0 when it has none.
	 */
	public int getCloseStatusForDepartment(Transaction trans, long departmentID, Date date) throws ServerArchipelException
	{
		// Unlike getDepartmentNonBusinessDay, this does not fall back to the customer's own day.
		ArrayList list = loadNonBusinessDays(trans, "select " + FIELDS + "from NONBUSINESSDAY where DEPARTMENT_ID = ? and NONBUSINESSDAY = ?",
				new Object[] {Long.valueOf(departmentID), date});
		return list.isEmpty() ? 0 : ((NonBusinessDay) list.get(0)).getCloseStatus();
	}

	/**
	 * The closed days (any close status but 3) of the customer from startDate to endDate, both included.
	 */
	public ArrayList getClosedDaysForCustomer(Transaction trans, long customerID, Date startDate, Date endDate) throws ServerArchipelException
	{
		// nvl makes a null close status count as 0, so such a day is listed as closed; only status
		// 3 drops out.
		return loadDates(trans, "select NONBUSINESSDAY from NONBUSINESSDAY where CUSTOMER_ID = ? and DEPARTMENT_ID is null " +
				"and NONBUSINESSDAY >= ? and NONBUSINESSDAY <= ? and nvl(CLOSESTATUS, 0) <> 3 order by NONBUSINESSDAY",
				new Object[] {Long.valueOf(customerID), startDate, endDate});
	}

	/**
	 * The customer's days with the close status from startDate to endDate, both included, as the
	 * first day, the last day and the number of days; an empty list when there is none.
	 */
	public ArrayList getClosedDayForCustomerToInvoice(Transaction trans, long customerID, Date startDate, Date endDate, int closeStatus) throws ServerArchipelException
	{
		ArrayList result = new ArrayList();
		ArrayList dates = loadDates(trans, "select NONBUSINESSDAY from NONBUSINESSDAY where CUSTOMER_ID = ? and DEPARTMENT_ID is null " +
				"and NONBUSINESSDAY >= ? and NONBUSINESSDAY <= ? and CLOSESTATUS = ? order by NONBUSINESSDAY",
				new Object[] {Long.valueOf(customerID), startDate, endDate, Integer.valueOf(closeStatus)});
		// Example: matching days on the 2nd, 5th and 9th give [2nd, 9th, 3]. The days need not be
		// consecutive, and the list stays empty rather than holding nulls when none match.
		if (!dates.isEmpty())
		{
			result.add(dates.get(0));
			result.add(dates.get(dates.size() - 1));
			result.add(Integer.valueOf(dates.size()));
		}
		return result;
	}

	/**
	 * The non-business day of the department on the date, or else that of its customer; null when
	 * neither has one.
	 */
	public NonBusinessDay getDepartmentNonBusinessDay(Transaction trans, Department department, Date nextDate) throws ServerArchipelException
	{
		// A department without a customer gives 0, which this class never writes as a customer id,
		// so then only the department's own rows can match.
		long customerID = department.getCustomer() == null ? 0 : department.getCustomer().getID();
		// nulls last puts a row with the department's id ahead of the customer's own row, so the
		// department's day wins when both exist.
		ArrayList list = loadNonBusinessDays(trans, "select " + FIELDS + "from NONBUSINESSDAY where NONBUSINESSDAY = ? and " +
				"(DEPARTMENT_ID = ? or (CUSTOMER_ID = ? and DEPARTMENT_ID is null)) order by DEPARTMENT_ID nulls last",
				new Object[] {nextDate, Long.valueOf(department.getID()), Long.valueOf(customerID)});
		return list.isEmpty() ? null : (NonBusinessDay) list.get(0);
	}

	/**
	 * Whether deliveries of a non-business day of the department or of its customer are moved to
	 * the date.
	 */
	public boolean isDateAMovedDeliveryDate(Transaction trans, Department department, Date date) throws ServerArchipelException
	{
		long customerID = department.getCustomer() == null ? 0 : department.getCustomer().getID();
		// The sum NONBUSINESSDAY + MOVEDAYS is worked out in SQL: a day on the 1st with move days
		// 2 matches the 3rd. nvl keeps rows with null or zero move days out.
		return !loadDates(trans, "select NONBUSINESSDAY from NONBUSINESSDAY where nvl(MOVEDAYS, 0) <> 0 and NONBUSINESSDAY + MOVEDAYS = ? and " +
				"(DEPARTMENT_ID = ? or (CUSTOMER_ID = ? and DEPARTMENT_ID is null))",
				new Object[] {date, Long.valueOf(department.getID()), Long.valueOf(customerID)}).isEmpty();
	}

	/**
	 * The first date from the date on that is no non-business day of the stockroom.
	 */
	public Date getFirstBusinessDateForStockroom(Transaction trans, long stockroomID, Date date) throws ServerArchipelException
	{
		ArrayList dates = loadDates(trans, "select NONBUSINESSDAY from NONBUSINESSDAY where STOCKROOM_ID = ? and NONBUSINESSDAY >= ? order by NONBUSINESSDAY",
				new Object[] {Long.valueOf(stockroomID), date});
		Date firstDate = date;
		// Walks the sorted days from the date on, pushing firstDate one day ahead each time it
		// hits one. Example: from the 3rd with days 3, 4 and 6, firstDate moves to the 4th, then
		// the 5th; the 6th is later, so the loop stops and the 5th is returned. A repeated day
		// compares as earlier than firstDate and is passed over.
		for (Iterator it = dates.iterator(); it.hasNext();)
		{
			Date nbd = (Date) it.next();
			if (ABSUtil.compareSQLDates(nbd, firstDate) == 0)
				firstDate = ABSUtil.getDatePlusDays(firstDate, 1);
			else if (ABSUtil.compareSQLDates(nbd, firstDate) > 0)
				break;
		}
		return firstDate;
	}

	/**
	 * The closed days of the customer (any close status but 3) from the date on, in the year and
	 * the next one.
	 */
	public ArrayList getNonBusinessDatesForCustomer(Transaction trans, long customerID, int year, Date today) throws ServerArchipelException
	{
		// With year y this covers today through the end of y+1; days before today are dropped even
		// within y.
		return loadDates(trans, "select NONBUSINESSDAY from NONBUSINESSDAY where CUSTOMER_ID = ? and DEPARTMENT_ID is null " +
				"and NONBUSINESSDAY >= ? and EXTRACT(YEAR FROM NONBUSINESSDAY) in (?, ?) and nvl(CLOSESTATUS, 0) <> 3 order by NONBUSINESSDAY",
				new Object[] {Long.valueOf(customerID), today, Integer.valueOf(year), Integer.valueOf(year + 1)});
	}

	/**
	 * As getNonBusinessDatesForCustomer, with the closed days of the plant too.
	 */
	public ArrayList getNonBusinessDatesForCustomer(Transaction trans, long customerID, int year, Date today, long plantID) throws ServerArchipelException
	{
		// distinct lists a day once when the customer and the plant are both closed on it. Plant
		// rows count whatever customer or department they also carry.
		return loadDates(trans, "select distinct NONBUSINESSDAY from NONBUSINESSDAY where ((CUSTOMER_ID = ? and DEPARTMENT_ID is null) or PLANT_ID = ?) " +
				"and NONBUSINESSDAY >= ? and EXTRACT(YEAR FROM NONBUSINESSDAY) in (?, ?) and nvl(CLOSESTATUS, 0) <> 3 order by NONBUSINESSDAY",
				new Object[] {Long.valueOf(customerID), Long.valueOf(plantID), today, Integer.valueOf(year), Integer.valueOf(year + 1)});
	}

	/**
	 * The non-business days of the stockroom in the year.
	 */
	public ArrayList getStockroomCollection(Transaction trans, long stockroomID, int year) throws ServerArchipelException
	{
		// Returns full rows ordered by day, unlike the date-only lookups.
		return loadNonBusinessDays(trans, "select " + FIELDS + "from NONBUSINESSDAY where STOCKROOM_ID = ? and EXTRACT(YEAR FROM NONBUSINESSDAY) = ? order by NONBUSINESSDAY",
				new Object[] {Long.valueOf(stockroomID), Integer.valueOf(year)});
	}

	/**
	 * Whether the date is a non-business day of a plant (type 1), a customer (2), a department (3)
	 * or a stockroom (4).
	 */
	public boolean isNonBusinessDay(Transaction trans, int type, long id, Date dateCheck) throws ServerArchipelException
	{
		String condition;
		// Any type other than 1, 2 or 3 falls to the stockroom condition. Type 2 leaves department
		// days out, and type 3 does not look at the customer.
		switch (type)
		{
			case 1:
				condition = "PLANT_ID = ?";
				break;
			case 2:
				condition = "CUSTOMER_ID = ? and DEPARTMENT_ID is null";
				break;
			case 3:
				condition = "DEPARTMENT_ID = ?";
				break;
			default:
				condition = "STOCKROOM_ID = ?";
				break;
		}
		// True as soon as one row matches; duplicate rows do not change the answer.
		return !loadDates(trans, "select NONBUSINESSDAY from NONBUSINESSDAY where " + condition + " and NONBUSINESSDAY = ?",
				new Object[] {Long.valueOf(id), dateCheck}).isEmpty();
	}

	/**
	 * Stores the days of the list by their flags ('I' new, 'U' changed, 'D' removed) in a
	 * transaction of their own, committed when all are done.
	 */
	public void storeAll(ArrayList list) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			// One transaction covers every item, and commit runs only after the whole loop, so an
			// exception part way through leaves the earlier changes uncommitted.
			trans = TransactionManager.getInstance().getTransaction(getSession());
			for (Iterator it = list.iterator(); it.hasNext();)
			{
				NonBusinessDay nbd = (NonBusinessDay) it.next();
				// Items with any other flag are left as they are.
				switch (nbd.getDbFlag())
				{
					case 'I':
						create(trans, nbd);
						break;
					case 'U':
						store(trans, nbd);
						break;
					case 'D':
						remove(trans, nbd);
						break;
					default:
						break;
				}
			}
			trans.commit();
		}
		finally
		{
			// The transaction is released whether or not commit was reached.
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
}
