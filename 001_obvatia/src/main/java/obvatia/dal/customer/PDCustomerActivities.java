/*
 * Reads and updates the CUSTOMERACTIVITIES rows that tie a customer and an activity to a cut-off
 * date, an invoice frequency, a Y/N flag and up to three business units: processing, internal
 * processing and invoicing. Lookups reach a product's row through its product group's activity, or
 * through product list rows and weighing categories. Private helpers do the JDBC work: selectFirst
 * returns one value, loadActivities turns rows into CustomerActivities via readActivity, and
 * loadBusinessUnit, loadBusinessUnits and loaded build or fill BusinessUnit objects through
 * pdBusinessUnit. Every query runs on the connection of the Transaction the caller passes, and
 * each write stamps a user ID and the current time.
 */
package obvatia.dal.customer;

import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.Activity;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the activities of a customer: per activity the business units that
 * process and invoice it and the cut-off date. A product belongs to an activity through its
 * product group.
 */
@Repository
public class PDCustomerActivities extends PersistenceDelegate<CustomerActivities> implements IPDCustomerActivities
{
	// the customer activity of a product: customer, then product as parameters
	private static final String FROM_ACTIVITY_OF_PRODUCT =
			" from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG, PRODUCT P " +
			"where CA.CUSTOMER_ID = ? and CA.ACTIVITY_ID = PG.ACTIVITY_ID " +
			"and PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID and P.PRODUCT_ID = ?";

	// the columns that readActivity reads, in its order
	private static final String ACTIVITY_COLUMNS =
			"CA.CUSTOMER_ID, CA.ACTIVITY_ID, A.CODE, CA.CUTOFFDATE, CA.PROCESSBUSINESSUNIT_ID, CA.INVOICEBUSINESSUNIT_ID, " +
			"CA.INTERNALPROCESSINGBU_ID, CA.INVOICEFREQUENCY_ID, CA.INCLUDENOTACTIVITYRELCHARGES, CA.SYSTEMUSER_ID, CA.TIMESTAMP ";

	// the products of type of merchandise 5 (residential, PWB) on the product list of the customer
	private static final String FROM_ACTIVITY_OF_PWB_PRODUCT =
			" from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG, PRODUCT P, PRODUCTLISTPERCUSTOMER PLPC " +
			"where CA.CUSTOMER_ID = ? and PLPC.CUSTOMER_ID = CA.CUSTOMER_ID and PLPC.PRODUCT_ID = P.PRODUCT_ID " +
			"and P.TYPEOFMERCHANDISE = 5 and P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID and PG.ACTIVITY_ID = CA.ACTIVITY_ID";

	/**
	 * Every method that returns loaded units calls loadInfo through this field (via
	 * loadBusinessUnit, loadBusinessUnits or loaded), so it has to be set before any of them runs.
	 */
	private IPDBusinessUnit pdBusinessUnit;

	/**
	 * Sets the inherited table name and update statement; store binds STORE's ten placeholders in
	 * the same order, with the key columns customer and activity last.
	 */
	public PDCustomerActivities()
	{
		TABLENAME = "CUSTOMERACTIVITIES";
		// the row of the customer and the activity (the finalized invoices move its cut-off date)
		STORE = "update CUSTOMERACTIVITIES set CUTOFFDATE = ?, PROCESSBUSINESSUNIT_ID = ?, INVOICEBUSINESSUNIT_ID = ?, INTERNALPROCESSINGBU_ID = ?, " +
				"INVOICEFREQUENCY_ID = ?, INCLUDENOTACTIVITYRELCHARGES = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ? and ACTIVITY_ID = ?";
	}

	/**
	 * Binds STORE's placeholders by position with a running index: the cut-off date is 1, the
	 * process, invoice and internal units 2 to 4, the frequency 5, the Y/N flag 6, the user 7, the
	 * timestamp 8, the customer 9 and the activity 10. Customer and activity must be set, because
	 * their IDs are read without a null check. Adding a column to STORE or reordering it needs the
	 * same change here.
	 */
	@Override
	public void store(Connection conn, PreparedStatement stmt, CustomerActivities obj, long sysUserID) throws Exception
	{
		int idx = 1;
		stmt.setDate(idx++, obj.getCutOffDate());
		// The array order must match the column order in STORE: process, invoice, then internal
		// processing unit.
		BusinessUnit[] units = {obj.getProcessBusinessUnit(), obj.getInvoiceBusinessUnit(), obj.getInternalProcessingBU()};
		for (BusinessUnit bu : units)
		{
			// A null unit is bound as a NUMERIC null and still advances idx, so every later
			// placeholder keeps its position.
			if (bu == null)
				stmt.setNull(idx++, Types.NUMERIC);
			else
				stmt.setLong(idx++, bu.getID());
		}
		if (obj.getInvoiceFrequency() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getInvoiceFrequency().getID());
		// The column holds Y or N; readActivity reads anything but Y as false.
		stmt.setString(idx++, obj.isIncludeNotActivityRelCharges() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		// The row's timestamp is the server clock at bind time, not a value carried by obj.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(idx++, obj.getCustomer().getID());
		stmt.setLong(idx++, obj.getActivity().getID());
		// Only updates an existing row: when no row has this customer and activity, executeUpdate
		// changes nothing and no row is inserted.
		stmt.executeUpdate();
	}

	/**
	 * The business unit that processes the customer's product; -1 when the customer has no
	 * activity for it.
	 */
	public long getProcessBUForProduct(Transaction trans, long customerID, long productID) throws ServerArchipelException
	{
		// The join runs product, product group, activity, then the customer's row. selectFirst
		// returns null both when no row matches and when the column is NULL, so either case gives
		// -1.
		Object value = selectFirst(trans, "select CA.PROCESSBUSINESSUNIT_ID" + FROM_ACTIVITY_OF_PRODUCT, customerID, productID);
		return (value == null) ? -1 : ((Number)value).longValue();
	}

	/**
	 * The business unit that invoices the customer's product; -1 when the customer has no
	 * activity for it.
	 */
	public long getInvoiceBUForProduct(Transaction trans, long customerID, long productID) throws ServerArchipelException
	{
		// Same join as getProcessBUForProduct; a NULL invoicing unit also reads as null and gives
		// -1.
		Object value = selectFirst(trans, "select CA.INVOICEBUSINESSUNIT_ID" + FROM_ACTIVITY_OF_PRODUCT, customerID, productID);
		return (value == null) ? -1 : ((Number)value).longValue();
	}

	/**
	 * The business unit that processes the product of the product list row for its customer; -1
	 * when the customer has no activity for it.
	 */
	public long getProcessBUForPLPC(Transaction trans, long plpcID) throws ServerArchipelException
	{
		// Starts from the product list row, which supplies both the customer and the product, then
		// follows the same product group to activity join.
		Object value = selectFirst(trans,
				"select CA.PROCESSBUSINESSUNIT_ID " +
				"from PRODUCTLISTPERCUSTOMER PLPC, CUSTOMERACTIVITIES CA, PRODUCTGROUP PG, PRODUCT P " +
				"where PLPC.PRODUCTLISTPERCUSTOMER_ID = ? and CA.CUSTOMER_ID = PLPC.CUSTOMER_ID " +
				"and CA.ACTIVITY_ID = PG.ACTIVITY_ID and PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID " +
				"and P.PRODUCT_ID = PLPC.PRODUCT_ID", plpcID);
		return (value == null) ? -1 : ((Number)value).longValue();
	}

	/**
	 * The cut-off date of the customer activity of the product; null when there is none.
	 */
	public Date getCutOffDateForProduct(Transaction trans, long customerID, long productID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Unlike selectFirst, this reads the column with getDate, so the value comes back as
			// java.sql.Date. The customer is bound first and the product second, matching the
			// constant.
			stmt = trans.getConnection().prepareStatement("select CA.CUTOFFDATE" + FROM_ACTIVITY_OF_PRODUCT);
			stmt.setLong(1, customerID);
			stmt.setLong(2, productID);
			rs = stmt.executeQuery();
			if (rs.next())
				return rs.getDate(1);
		}
		catch (SQLException e)
		{
			// If the handler returns without throwing, control falls through to the final return
			// null, the same result as no row.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			// Closes the result set and statement on every path, including the early return from
			// inside the try.
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * The latest cut-off date of the customer's activities; null when none has one.
	 */
	public Date getMaxCutOffDate(Transaction trans, long id) throws ServerArchipelException
	{
		// An aggregate always yields one row; max is NULL when the customer has no rows or all its
		// cut-off dates are NULL, and selectFirst passes that on as null.
		return (Date)selectFirst(trans, "select max(CUTOFFDATE) from CUSTOMERACTIVITIES where CUSTOMER_ID = ?", id);
	}

	/**
	 * Sets the cut-off date of the customer activities that the business unit invoices.
	 */
	public void updateCutOffDateForCustomerActivities(Transaction trans, Date date, long buId) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			// Changes the rows of every customer that this unit invoices, not just one customer;
			// the user ID comes from the session rather than a parameter.
			stmt = trans.getConnection().prepareStatement(
					"update CUSTOMERACTIVITIES set CUTOFFDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICEBUSINESSUNIT_ID = ?");
			stmt.setDate(1, date);
			stmt.setLong(2, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, buId);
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
	 * A customer activity from the columns of ACTIVITY_COLUMNS.
	 */
	private static CustomerActivities readActivity(ResultSet rs) throws SQLException
	{
		// The object's own ID is the activity ID from column 2, the same key the Activity gets.
		CustomerActivities ca = new CustomerActivities(rs.getLong(2));
		ca.setCustomer(new Customer(rs.getLong(1)));
		Activity activity = new Activity(rs.getLong(2));
		activity.setCode(rs.getString(3));
		ca.setActivity(activity);
		ca.setCutOffDate(rs.getDate(4));
		// getLong returns 0 for an SQL NULL, so wasNull, checked right after each read, tells NULL
		// apart from a real key: a NULL processing unit becomes null, not BusinessUnit(0).
		long id = rs.getLong(5);
		ca.setProcessBusinessUnit(rs.wasNull() ? null : new BusinessUnit(id));
		id = rs.getLong(6);
		ca.setInvoiceBusinessUnit(rs.wasNull() ? null : new BusinessUnit(id));
		id = rs.getLong(7);
		ca.setInternalProcessingBU(rs.wasNull() ? null : new BusinessUnit(id));
		id = rs.getLong(8);
		ca.setInvoiceFrequency(rs.wasNull() ? null : new InvoiceFrequency(id));
		// Only Y reads as true; N, NULL or any other text reads as false.
		ca.setIncludeNotActivityRelCharges("Y".equals(rs.getString(9)));
		ca.setSystemUserID(rs.getLong(10));
		ca.setTimestamp(rs.getTimestamp(11));
		return ca;
	}

	/**
	 * The customer activities that the where clause (on CA, the activity A joined) selects, its
	 * parameters in order, with an order by clause after it when given.
	 */
	private ArrayList<CustomerActivities> loadActivities(Transaction trans, String where, Object... params) throws ServerArchipelException
	{
		// Never returns null: with no matches, or after a handled SQLException, the list is simply
		// empty.
		ArrayList<CustomerActivities> result = new ArrayList<CustomerActivities>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The caller's clause follows "and" after the activity join, so an order by at its end
			// closes the whole statement. Its placeholders must match params in number and order,
			// since they are bound from 1 with setObject.
			stmt = trans.getConnection().prepareStatement("select " + ACTIVITY_COLUMNS + "from CUSTOMERACTIVITIES CA, ACTIVITY A " +
					"where CA.ACTIVITY_ID = A.ACTIVITY_ID and " + where);
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			while (rs.next())
				result.add(readActivity(rs));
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

	/**
	 * The business unit whose key the query (its parameters in order) gives first, loaded; null
	 * when it gives none.
	 */
	private BusinessUnit loadBusinessUnit(Transaction trans, String sql, Object... params) throws ServerArchipelException
	{
		// A NULL first column yields null just as no row does, so a row without a unit gives no
		// business unit.
		Object value = selectFirst(trans, sql, params);
		if (value == null)
			return null;
		BusinessUnit bu = new BusinessUnit(((Number) value).longValue());
		pdBusinessUnit.loadInfo(trans, bu);
		return bu;
	}

	/**
	 * Maps a missing value (no row or a NULL column) to -1, and any numeric JDBC type to its long.
	 */
	private static long toID(Object value)
	{
		return (value == null) ? -1 : ((Number) value).longValue();
	}

	/**
	 * True when a customer activity that the business unit invoices has not been invoiced up to
	 * the date: its cut-off date is before it, or it has none.
	 */
	public boolean areThereCustomerActivitiesNotInvoced(Transaction trans, long buId, Date date) throws ServerArchipelException
	{
		// An activity without a cut-off date counts as not invoiced. Example: a cut-off on day 9
		// with a date of day 10 is found; a cut-off on day 10 is not, because the comparison is
		// strict.
		return selectFirst(trans, "select 1 from CUSTOMERACTIVITIES CA where CA.INVOICEBUSINESSUNIT_ID = ? " +
				"and (CA.CUTOFFDATE is null or CA.CUTOFFDATE < ?)", buId, date) != null;
	}

	/**
	 * The customer activities that the business unit invoices that have not been invoiced up to
	 * the close date of the invoice period (areThereCustomerActivitiesNotInvoced), by customer.
	 */
	public ArrayList<CustomerActivities> getCustomerActivitiesNotInvoced(Transaction trans, long buId, Date invoicePeriodCloseDate) throws ServerArchipelException
	{
		// Same condition as areThereCustomerActivitiesNotInvoced, so the two agree on which rows
		// count; rows come grouped by customer, then by activity.
		return loadActivities(trans, "CA.INVOICEBUSINESSUNIT_ID = ? and (CA.CUTOFFDATE is null or CA.CUTOFFDATE < ?) " +
				"order by CA.CUSTOMER_ID, CA.ACTIVITY_ID", buId, invoicePeriodCloseDate);
	}

	/**
	 * The activities of the customer that the business unit invoices.
	 */
	public ArrayList getAllActivitiesInvoicedByBU(Transaction trans, long customerID, long invBusinessUnitID) throws ServerArchipelException
	{
		// Passes null, -1, -1 and false, so that no optional filter is added and rows come ordered
		// by activity.
		return getAllActivitiesInvoicedByBU(trans, customerID, invBusinessUnitID, null, -1L, -1L, false);
	}

	/**
	 * The activities of the customer that the business unit invoices, invoiced separately or not
	 * (separateInvoice, when given); with an invoice (> 0) only the activities of that invoice.
	 */
	public ArrayList getAllActivitiesInvoicedByBU(Transaction trans, long customerID, long invBusinessUnitID, Boolean separateInvoice, long invoiceHeaderID)
			throws ServerArchipelException
	{
		// Loads with the activity and frequency filters off, then narrows the list to the
		// invoice's activities in memory.
		ArrayList all = getAllActivitiesInvoicedByBU(trans, customerID, invBusinessUnitID, separateInvoice, -1L, -1L, false);
		// A header ID of 0 or less skips the invoice filter and returns the whole list.
		if (invoiceHeaderID <= 0 || all == null)
			return all;
		ArrayList<Long> activityIDs = selectActivitiesOfInvoice(trans, invoiceHeaderID);
		ArrayList result = new ArrayList();
		for (Object o : all)
		{
			CustomerActivities ca = (CustomerActivities) o;
			// Rows without an Activity are dropped; Long.valueOf boxes the ID so contains compares
			// by value against the boxed IDs read from ACTIVITYPERINVOICE.
			if (ca.getActivity() != null && activityIDs.contains(Long.valueOf(ca.getActivity().getID())))
				result.add(ca);
		}
		return result;
	}

	/** The activities the invoice is made for (ACTIVITYPERINVOICE). */
	private ArrayList<Long> selectActivitiesOfInvoice(Transaction trans, long invoiceHeaderID) throws ServerArchipelException
	{
		// Empty when the invoice has no ACTIVITYPERINVOICE rows, and then the caller's filter
		// keeps no activity.
		ArrayList<Long> ids = new ArrayList<Long>();
		java.sql.PreparedStatement stmt = null;
		java.sql.ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement("select ACTIVITY_ID from ACTIVITYPERINVOICE where INVOICEHEADER_ID = ?");
			stmt.setLong(1, invoiceHeaderID);
			rs = stmt.executeQuery();
			while (rs.next())
				ids.add(Long.valueOf(rs.getLong(1)));
		}
		catch (java.sql.SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return ids;
	}

	/**
	 * The activities of the customer that the business unit invoices (any, when it is -1); when
	 * given: with (or without) an invoice frequency other than that of the customer, that is
	 * invoiced separately (separateInvoice), of the activity (> 0), of the invoice frequency
	 * (> 0); by cut-off date or by activity.
	 */
	public ArrayList getAllActivitiesInvoicedByBU(Transaction trans, long customerID, long invBusinessUnitID, Boolean separateInvoice, long activityID,
			long invoiceFrequencyID, boolean orderByCutOffDate) throws ServerArchipelException
	{
		// Builds the clause and its parameter list side by side; every filter that adds a ? also
		// adds one parameter, which keeps them aligned. Example: customer 12, unit 3,
		// separateInvoice true, activity -1 and frequency 4 give the customer, unit,
		// separate-invoice and frequency conditions with parameters [12, 3, 4], ordered by
		// activity.
		StringBuilder where = new StringBuilder("CA.CUSTOMER_ID = ?");
		ArrayList<Object> params = new ArrayList<Object>();
		params.add(Long.valueOf(customerID));
		// A unit of 0 or less adds no condition, so activities of every invoicing unit come back.
		if (invBusinessUnitID > 0)
		{
			where.append(" and CA.INVOICEBUSINESSUNIT_ID = ?");
			params.add(Long.valueOf(invBusinessUnitID));
		}
		// True keeps activities that have their own frequency where the customer has none or a
		// different one; false keeps those with no frequency of their own or the customer's. The
		// subqueries have no placeholders, so params is not touched.
		if (separateInvoice != null)
		{
			where.append(separateInvoice.booleanValue()
					? " and CA.INVOICEFREQUENCY_ID is not null and exists (select 1 from CUSTOMER C where C.CUSTOMER_ID = CA.CUSTOMER_ID and (C.INVOICEFREQUENCY_ID is null or C.INVOICEFREQUENCY_ID <> CA.INVOICEFREQUENCY_ID))"
					: " and (CA.INVOICEFREQUENCY_ID is null or exists (select 1 from CUSTOMER C where C.CUSTOMER_ID = CA.CUSTOMER_ID and C.INVOICEFREQUENCY_ID = CA.INVOICEFREQUENCY_ID))");
		}
		if (activityID > 0)
		{
			where.append(" and CA.ACTIVITY_ID = ?");
			params.add(Long.valueOf(activityID));
		}
		if (invoiceFrequencyID > 0)
		{
			where.append(" and CA.INVOICEFREQUENCY_ID = ?");
			params.add(Long.valueOf(invoiceFrequencyID));
		}
		where.append(orderByCutOffDate ? " order by CA.CUTOFFDATE, CA.ACTIVITY_ID" : " order by CA.ACTIVITY_ID");
		// The order by was appended last, after all filters, because loadActivities puts the
		// clause at the end of the statement.
		return loadActivities(trans, where.toString(), params.toArray());
	}

	/**
	 * The activity of the customer that takes the charges not related to an activity; null when
	 * there is none.
	 */
	public CustomerActivities getCustomerActivityIncludeNotRelated(Transaction trans, long customerID) throws ServerArchipelException
	{
		// With several flagged activities, the one with the lowest activity ID wins.
		ArrayList<CustomerActivities> list = loadActivities(trans, "CA.CUSTOMER_ID = ? and CA.INCLUDENOTACTIVITYRELCHARGES = 'Y' order by CA.ACTIVITY_ID",
				customerID);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * The activities of the customer with their cut-off date and invoicing business unit.
	 */
	public ArrayList getCutOffDateAndInvoicingBU(Transaction trans, long customerID) throws ServerArchipelException
	{
		// Activities with the earliest cut-off date come first, ties broken by activity ID.
		return loadActivities(trans, "CA.CUSTOMER_ID = ? order by CA.CUTOFFDATE, CA.ACTIVITY_ID", customerID);
	}

	/**
	 * For a general pool item of the customer: the business units that process, process
	 * internally and invoice the product (in that order); those of the activity processed by the
	 * business unit when there is one, else of any activity of the product; null when the customer
	 * has no activity for the product.
	 */
	public ArrayList getAllBUForGeneralPoolItem(Transaction trans, long customerID, long productID, long businessUnitID) throws ServerArchipelException
	{
		// Shared clause with two placeholders, customer then product; each of the two queries
		// below appends its own tail.
		String where = "CA.CUSTOMER_ID = ? and CA.ACTIVITY_ID in (select PG.ACTIVITY_ID from PRODUCTGROUP PG, PRODUCT P " +
				"where PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID and P.PRODUCT_ID = ?)";
		// First try: only activities that the given unit processes, with the unit bound as the
		// third parameter.
		ArrayList<CustomerActivities> list = loadActivities(trans, where + " and CA.PROCESSBUSINESSUNIT_ID = ?", customerID, productID, businessUnitID);
		// Second try, when the unit processes none: any activity of the product, taking the lowest
		// activity ID.
		if (list.isEmpty())
			list = loadActivities(trans, where + " order by CA.ACTIVITY_ID", customerID, productID);
		if (list.isEmpty())
			return null;
		CustomerActivities ca = list.get(0);
		// Always three entries in the fixed order process, internal, invoice; an entry is null
		// when that column of the chosen row is NULL.
		ArrayList result = new ArrayList(3);
		result.add(loaded(trans, ca.getProcessBusinessUnit()));
		result.add(loaded(trans, ca.getInternalProcessingBU()));
		result.add(loaded(trans, ca.getInvoiceBusinessUnit()));
		return result;
	}

	/**
	 * Fills a unit in place through pdBusinessUnit and hands the same object back; null stays null
	 * without a lookup.
	 */
	private BusinessUnit loaded(Transaction trans, BusinessUnit bu) throws ServerArchipelException
	{
		if (bu != null)
			pdBusinessUnit.loadInfo(trans, bu);
		return bu;
	}

	/**
	 * The business units that process internally the activities of the customer that the
	 * business unit processes.
	 */
	public ArrayList<BusinessUnit> getAllInternalRelatedBU(Transaction trans, long businessUnitID, long customerID) throws ServerArchipelException
	{
		// distinct returns each internal unit once, however many activities share it, and NULLs
		// are excluded so no BusinessUnit(0) is built.
		return loadBusinessUnits(trans, "select distinct CA.INTERNALPROCESSINGBU_ID from CUSTOMERACTIVITIES CA " +
				"where CA.CUSTOMER_ID = ? and CA.PROCESSBUSINESSUNIT_ID = ? and CA.INTERNALPROCESSINGBU_ID is not null", customerID, businessUnitID);
	}

	/**
	 * The business units that process the activities of the products that the customer has on
	 * its product list, for soil counts, on the date.
	 */
	public ArrayList<BusinessUnit> getAllProcessingBUForCustomerSoiledPLPC(Transaction trans, Date date, long customerID) throws ServerArchipelException
	{
		// Counts only product list rows with a soil count method above 0 whose active period
		// includes the date; between makes both bounds inclusive.
		return loadBusinessUnits(trans, "select distinct CA.PROCESSBUSINESSUNIT_ID " +
				"from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG, PRODUCT P, PRODUCTLISTPERCUSTOMER PLPC " +
				"where CA.CUSTOMER_ID = ? and PLPC.CUSTOMER_ID = CA.CUSTOMER_ID and PLPC.PRODUCT_ID = P.PRODUCT_ID " +
				"and P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID and PG.ACTIVITY_ID = CA.ACTIVITY_ID " +
				"and PLPC.SOILCOUNTMETHOD > 0 and ? between PLPC.DATEACTIVE and PLPC.DATEINACTIVE " +
				"and CA.PROCESSBUSINESSUNIT_ID is not null", customerID, date);
	}

	private ArrayList<BusinessUnit> loadBusinessUnits(Transaction trans, String sql, Object... params) throws ServerArchipelException
	{
		ArrayList<BusinessUnit> result = new ArrayList<BusinessUnit>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Collects the keys first; loadInfo runs only after the statement is closed in the
			// finally.
			stmt = trans.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			while (rs.next())
				result.add(new BusinessUnit(rs.getLong(1)));
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// One loadInfo call per unit; the loop runs after the result set is closed, so those
		// lookups don't overlap this query.
		for (BusinessUnit bu : result)
			pdBusinessUnit.loadInfo(trans, bu);
		return result;
	}

	/**
	 * The default plant department of the plant of the business unit that processes the
	 * customer's product internally; null when there is none.
	 */
	public PlantDepartment getCustProductPlantDepartForInternal(Transaction trans, long productID, long customerID) throws ServerArchipelException
	{
		// Rewrites the from clause of FROM_ACTIVITY_OF_PRODUCT by text, putting BUSINESSUNIT and
		// PLANTDEPARTMENT before CA. The replace pattern must match the constant exactly, or the
		// two tables are not added and BU and PD are unknown to the query. The bound parameters
		// stay customer, then product.
		Object value = selectFirst(trans, "select PD.PLANTDEPARTMENT_ID" + FROM_ACTIVITY_OF_PRODUCT.replace(" from CUSTOMERACTIVITIES CA,",
				" from BUSINESSUNIT BU, PLANTDEPARTMENT PD, CUSTOMERACTIVITIES CA,") +
				" and BU.BUSINESSUNIT_ID = CA.INTERNALPROCESSINGBU_ID and PD.PLANT_ID = BU.PLANT_ID and PD.DEFAULTPLANTDEPARTMENT = 'Y'",
				customerID, productID);
		// The plant department carries only its key; nothing more is loaded.
		return value == null ? null : new PlantDepartment(((Number) value).longValue());
	}

	/**
	 * The business units that process internally and invoice the customer's product (in that
	 * order), of the activity that the business unit processes (any, when it is -1); null when
	 * the customer has no such activity.
	 */
	public ArrayList getInternalAndInvBUForProduct(Transaction trans, long customerID, long productID, long processBusinessUnitID) throws ServerArchipelException
	{
		// A processing unit above 0 is written into the SQL text, so only customer and product are
		// bound; at 0 or less no condition is added.
		ArrayList<CustomerActivities> list = loadActivities(trans, "CA.CUSTOMER_ID = ? and CA.ACTIVITY_ID in (select PG.ACTIVITY_ID " +
				"from PRODUCTGROUP PG, PRODUCT P where PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID and P.PRODUCT_ID = ?)" +
				(processBusinessUnitID > 0 ? " and CA.PROCESSBUSINESSUNIT_ID = " + processBusinessUnitID : ""), customerID, productID);
		if (list.isEmpty())
			return null;
		ArrayList result = new ArrayList(2);
		// Index 0 holds the internal unit and index 1 the invoicing unit; either is null when its
		// column is NULL.
		result.add(loaded(trans, list.get(0).getInternalProcessingBU()));
		result.add(loaded(trans, list.get(0).getInvoiceBusinessUnit()));
		return result;
	}

	/**
	 * The business unit that processes the customer's product internally; null when there is
	 * none.
	 */
	public BusinessUnit getInternalBUForProduct(Transaction trans, long customerID, long productID) throws ServerArchipelException
	{
		// -1 turns off the processing-unit condition.
		return getInternalBUForProduct(trans, customerID, productID, -1L);
	}

	/**
	 * As above, for the activity that the business unit processes (any, when it is -1).
	 */
	public BusinessUnit getInternalBUForProduct(Transaction trans, long customerID, long productID, long processBusinessUnitID) throws ServerArchipelException
	{
		ArrayList buList = getInternalAndInvBUForProduct(trans, customerID, productID, processBusinessUnitID);
		// Takes index 0, the internal unit, which may itself be null when the activity has none.
		return buList == null ? null : (BusinessUnit) buList.get(0);
	}

	/**
	 * The business unit that processes the residential (PWB) products of the customer internally;
	 * null when there is none.
	 */
	public BusinessUnit getInternalProcessBUForPWBProduct(Transaction trans, long customerID) throws ServerArchipelException
	{
		// The is not null condition skips activities without an internal unit, so a NULL column
		// does not end the search early.
		return loadBusinessUnit(trans, "select CA.INTERNALPROCESSINGBU_ID" + FROM_ACTIVITY_OF_PWB_PRODUCT + " and CA.INTERNALPROCESSINGBU_ID is not null",
				customerID);
	}

	/**
	 * The business unit that processes the residential (PWB) products of the customer; -1 when
	 * there is none.
	 */
	public long getProcessBUForPWBProduct(Transaction trans, long customerID) throws ServerArchipelException
	{
		// Returns only the key, not a loaded unit; the NULL filter lets another matching activity
		// supply the unit.
		return toID(selectFirst(trans, "select CA.PROCESSBUSINESSUNIT_ID" + FROM_ACTIVITY_OF_PWB_PRODUCT + " and CA.PROCESSBUSINESSUNIT_ID is not null",
				customerID));
	}

	/**
	 * The business unit that invoices the customer's product, of the activity that the business
	 * unit processes (any, when it is -1); -1 when there is none.
	 */
	public long getInvoiceBUForCustProduct(Transaction trans, long customerID, long productID, long processBusinessUnitID) throws ServerArchipelException
	{
		// The argument array is chosen to match the placeholders: three values when a processing
		// unit is given, two otherwise. An array passed to the varargs parameter becomes the
		// parameter list itself.
		return toID(selectFirst(trans, "select CA.INVOICEBUSINESSUNIT_ID" + FROM_ACTIVITY_OF_PRODUCT +
				(processBusinessUnitID > 0 ? " and CA.PROCESSBUSINESSUNIT_ID = ?" : ""),
				processBusinessUnitID > 0 ? new Object[] { customerID, productID, processBusinessUnitID } : new Object[] { customerID, productID }));
	}

	/**
	 * The business unit that invoices the customer (of its first activity); -1 when none does.
	 */
	public long getInvoiceBUForCustomer(Transaction trans, long customerID) throws ServerArchipelException
	{
		// Skips activities without an invoicing unit and takes the one with the lowest activity ID
		// among the rest.
		return toID(selectFirst(trans, "select CA.INVOICEBUSINESSUNIT_ID from CUSTOMERACTIVITIES CA where CA.CUSTOMER_ID = ? " +
				"and CA.INVOICEBUSINESSUNIT_ID is not null order by CA.ACTIVITY_ID", customerID));
	}

	/**
	 * The business unit that invoices the residential (PWB) products of the customer that the
	 * business unit processes; -1 when there is none.
	 */
	public long getInvoicedBUForPrintQueueResidentialLabels(Transaction trans, long customerID, long processBusinessUnitID) throws ServerArchipelException
	{
		// Both the customer and the processing unit are bound; activities with a NULL invoicing
		// unit are skipped.
		return toID(selectFirst(trans, "select CA.INVOICEBUSINESSUNIT_ID" + FROM_ACTIVITY_OF_PWB_PRODUCT +
				" and CA.PROCESSBUSINESSUNIT_ID = ? and CA.INVOICEBUSINESSUNIT_ID is not null", customerID, processBusinessUnitID));
	}

	/**
	 * The earliest cut-off date of the activities of the customer of the products on the packing
	 * note lines; null when none has one.
	 */
	public Date getMinCutOffDateForPackingNote(Transaction trans, ArrayList allPackingNoteLines, long customerID) throws ServerArchipelException
	{
		// Starts with no minimum, so the first dated product sets it.
		Date min = null;
		if (allPackingNoteLines == null)
			return null;
		ArrayList<Long> products = new ArrayList<Long>();
		for (Object o : allPackingNoteLines)
		{
			PackingNoteLine pnl = (PackingNoteLine) o;
			// Skips lines without a product and products already seen, so each product costs one
			// query. Example: lines for products 7, 7 and 9 run two lookups.
			if (pnl.getProduct() == null || products.contains(Long.valueOf(pnl.getProduct().getID())))
				continue;
			products.add(Long.valueOf(pnl.getProduct().getID()));
			Date date = getCutOffDateForProduct(trans, customerID, pnl.getProduct().getID());
			// before is strict. With cut-offs on day 10 for product 7 and day 5 for product 9 the
			// result is day 5, and a null date never replaces the minimum.
			if (date != null && (min == null || date.before(min)))
				min = date;
		}
		return min;
	}

	/**
	 * The earliest cut-off date (as a long) of the customer activities that the business unit of
	 * the session invoices.
	 */
	public long getMinimumCutOffDateForCurrentBusinessUnit(Transaction trans) throws ServerArchipelException
	{
		// The unit comes from the session, not a parameter; min is null when the unit invoices no
		// rows or none has a date.
		return ABSUtil.fromDateToLong((Date) selectFirst(trans, "select min(CA.CUTOFFDATE) from CUSTOMERACTIVITIES CA where CA.INVOICEBUSINESSUNIT_ID = ?",
				getSession().getCurrentBusinessUnit().getID()));
	}

	/**
	 * The plant of the business unit that processes the customer (its first activity); -1 when
	 * there is none.
	 */
	public long getPlantIDForProcessingBUForCustomer(Transaction trans, long customerID) throws ServerArchipelException
	{
		// The processing unit of the activity with the lowest ID decides the plant; activities
		// without a processing unit fall out of the join.
		return toID(selectFirst(trans, "select BU.PLANT_ID from CUSTOMERACTIVITIES CA, BUSINESSUNIT BU where CA.CUSTOMER_ID = ? " +
				"and BU.BUSINESSUNIT_ID = CA.PROCESSBUSINESSUNIT_ID order by CA.ACTIVITY_ID", customerID));
	}

	/**
	 * The plant of the business unit that processes the product of the product list row; -1 when
	 * there is none.
	 */
	public long getPlantIDForProcessingBUForPLPC(Transaction trans, long plpcID) throws ServerArchipelException
	{
		// Two steps: the processing unit of the product list row, then its plant; without a unit
		// it returns -1 and skips the second query.
		long buID = getProcessBUForPLPC(trans, plpcID);
		if (buID <= 0)
			return -1;
		return toID(selectFirst(trans, "select PLANT_ID from BUSINESSUNIT where BUSINESSUNIT_ID = ?", buID));
	}

	/**
	 * The business unit that processes the activity of the weighing category for the customer;
	 * -1 when there is none.
	 */
	public long getProcessBUForWeighingCategory(Transaction trans, long customerID, long weighingCategoryID) throws ServerArchipelException
	{
		// The weighing category names the activity, and the customer's row for that activity
		// supplies the unit.
		return toID(selectFirst(trans, "select CA.PROCESSBUSINESSUNIT_ID from CUSTOMERACTIVITIES CA, WEIGHINGCATEGORY WC " +
				"where CA.CUSTOMER_ID = ? and WC.WEIGHINGCATEGORY_ID = ? and CA.ACTIVITY_ID = WC.ACTIVITY_ID", customerID, weighingCategoryID));
	}

	/**
	 * The business unit of the plant (of the web label printer) that processes an activity of the
	 * customer, else the first business unit of the plant; null when the plant has none.
	 */
	public BusinessUnit getProcessingBUFOrWebLabelPrinter(Transaction trans, long plantID, long customerID) throws ServerArchipelException
	{
		// Prefers a unit of this plant that processes one of the customer's activities, lowest
		// activity ID first.
		BusinessUnit bu = loadBusinessUnit(trans, "select CA.PROCESSBUSINESSUNIT_ID from CUSTOMERACTIVITIES CA, BUSINESSUNIT BU " +
				"where CA.CUSTOMER_ID = ? and BU.BUSINESSUNIT_ID = CA.PROCESSBUSINESSUNIT_ID and BU.PLANT_ID = ? order by CA.ACTIVITY_ID",
				customerID, plantID);
		if (bu == null)
			bu = loadBusinessUnit(trans, "select BUSINESSUNIT_ID from BUSINESSUNIT where PLANT_ID = ? order by BUSINESSUNIT_ID", plantID);
		return bu;
	}

	/**
	 * The business unit that processes the customer's product internally, else the one that
	 * processes it; null when the customer has no activity for the product.
	 */
	public BusinessUnit getProductProcessingBUforInternal(Transaction trans, long customerID, long productID) throws ServerArchipelException
	{
		// nvl takes the internal unit when set and the processing unit otherwise; when both are
		// NULL the value is null and no unit is returned, even though the row exists.
		return loadBusinessUnit(trans, "select nvl(CA.INTERNALPROCESSINGBU_ID, CA.PROCESSBUSINESSUNIT_ID)" + FROM_ACTIVITY_OF_PRODUCT,
				customerID, productID);
	}

	/**
	 * Gives every activity of the customer the invoice frequency.
	 */
	public void updateInvoiceFrequencyForCustomer(Transaction trans, long customerID, long invoiceFrequencyID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			// Overwrites the frequency of every activity of the customer; the ID is always bound
			// as a number, never as NULL.
			stmt = trans.getConnection().prepareStatement(
					"update CUSTOMERACTIVITIES set INVOICEFREQUENCY_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ?");
			stmt.setLong(1, invoiceFrequencyID);
			stmt.setLong(2, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, customerID);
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
	 * The activities of the customer (of the activity, when given, > 0), with their business
	 * units loaded (code and description) with loadBusinessUnits.
	 */
	public ArrayList<CustomerActivities> getAllCustomerActivities(Transaction trans, long customerID, long activityID, boolean loadBusinessUnits)
			throws ServerArchipelException
	{
		// An activity ID of 0 or less lists all the customer's activities.
		ArrayList<CustomerActivities> list = activityID > 0
				? loadActivities(trans, "CA.CUSTOMER_ID = ? and CA.ACTIVITY_ID = ? order by CA.ACTIVITY_ID", customerID, activityID)
				: loadActivities(trans, "CA.CUSTOMER_ID = ? order by CA.ACTIVITY_ID", customerID);
		if (loadBusinessUnits)
		{
			for (CustomerActivities ca : list)
			{
				// loaded fills the units in place, so its return value is not needed here; null
				// units are skipped.
				loaded(trans, ca.getProcessBusinessUnit());
				loaded(trans, ca.getInvoiceBusinessUnit());
				loaded(trans, ca.getInternalProcessingBU());
			}
		}
		return list;
	}

	/**
	 * The business unit that invoices the activity of the weighing category for the customer; -1
	 * when there is none.
	 */
	public long getInvoiceBUForWeighingCategory(Transaction trans, long customerID, long weighingCategoryID) throws ServerArchipelException
	{
		// Same join as getProcessBUForWeighingCategory, reading the invoicing unit instead.
		return toID(selectFirst(trans, "select CA.INVOICEBUSINESSUNIT_ID from CUSTOMERACTIVITIES CA, WEIGHINGCATEGORY WC " +
				"where CA.CUSTOMER_ID = ? and WC.WEIGHINGCATEGORY_ID = ? and CA.ACTIVITY_ID = WC.ACTIVITY_ID", customerID, weighingCategoryID));
	}

	/**
	 * The business unit that invoices the activity of the first weighing category of the
	 * customer, loaded; null when there is none.
	 */
	public BusinessUnit getInvoiceBusinessUnitForWeighingCategory(Transaction trans, long customerID) throws ServerArchipelException
	{
		// Walks the customer's weighing category rows in the order of their own IDs and takes the
		// first whose activity has an invoicing unit.
		return loadBusinessUnit(trans, "select CA.INVOICEBUSINESSUNIT_ID from CUSTOMERACTIVITIES CA, WEIGHINGCATEGORY WC, WEIGHINGCATEGPERCUSTOMER WCPC " +
				"where WCPC.CUSTOMER_ID = ? and WC.WEIGHINGCATEGORY_ID = WCPC.WEIGHINGCATEGORY_ID and CA.CUSTOMER_ID = WCPC.CUSTOMER_ID " +
				"and CA.ACTIVITY_ID = WC.ACTIVITY_ID and CA.INVOICEBUSINESSUNIT_ID is not null order by WCPC.WEIGHINGCATEGPERCUSTOMER_ID", customerID);
	}

	/**
	 * Whether the customer has a weighing category whose activity the business unit processes
	 * (and the other one processes internally, when given, > 0).
	 */
	public boolean isAnyWeighingCategoryDefinedForCustomer(Transaction trans, long customerID, long processBusinessUnitID, long internalBusinessUnitID)
			throws ServerArchipelException
	{
		// An internal unit above 0 is written into the SQL text, so only the customer and the
		// processing unit are bound.
		return selectFirst(trans, "select 1 from CUSTOMERACTIVITIES CA, WEIGHINGCATEGORY WC, WEIGHINGCATEGPERCUSTOMER WCPC " +
				"where WCPC.CUSTOMER_ID = ? and WC.WEIGHINGCATEGORY_ID = WCPC.WEIGHINGCATEGORY_ID and CA.CUSTOMER_ID = WCPC.CUSTOMER_ID " +
				"and CA.ACTIVITY_ID = WC.ACTIVITY_ID and CA.PROCESSBUSINESSUNIT_ID = ?" +
				(internalBusinessUnitID > 0 ? " and CA.INTERNALPROCESSINGBU_ID = " + internalBusinessUnitID : ""), customerID, processBusinessUnitID) != null;
	}

	/**
	 * Whether the customer has an activity that the business unit processes and the other one
	 * processes internally.
	 */
	public boolean hasCustomerActivitiesProcessedAndInternal(Transaction trans, long customerID, long processBusinessUnitID, long internalBusinessUnitID)
			throws ServerArchipelException
	{
		// All three must match on one row; a NULL internal column never equals the bound value.
		return selectFirst(trans, "select 1 from CUSTOMERACTIVITIES CA where CA.CUSTOMER_ID = ? and CA.PROCESSBUSINESSUNIT_ID = ? " +
				"and CA.INTERNALPROCESSINGBU_ID = ?", customerID, processBusinessUnitID, internalBusinessUnitID) != null;
	}

	/**
	 * Whether an activity of the customer is invoiced by another business unit than the given one.
	 */
	public boolean isInvoicedByDifferentBU(Transaction trans, long customerID, long invoiceBusinessUnitID) throws ServerArchipelException
	{
		// NULL invoicing units are ignored, so an activity without an invoicing unit never counts
		// as different.
		return selectFirst(trans, "select 1 from CUSTOMERACTIVITIES CA where CA.CUSTOMER_ID = ? and CA.INVOICEBUSINESSUNIT_ID is not null " +
				"and CA.INVOICEBUSINESSUNIT_ID <> ?", customerID, invoiceBusinessUnitID) != null;
	}

	/**
	 * The first column of the first row of the query (its parameters in order); null when it
	 * returns no row.
	 */
	private Object selectFirst(Transaction trans, String sql, Object... params) throws ServerArchipelException
	{
		// Shared by most lookups: rs.getObject returns the driver's own type, which callers cast
		// to Number or Date.
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			// Only the first row is read; with several matches, the query's order by decides which
			// row comes first, and without one the database does.
			if (rs.next())
				return rs.getObject(1);
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return null;
	}
}
