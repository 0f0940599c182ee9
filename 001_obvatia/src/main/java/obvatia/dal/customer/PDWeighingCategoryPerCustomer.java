/*
 * Reads and writes the rows that tie a customer to a weighing category for a period, with the
 * category code joined in from WEIGHINGCATEGORY. The constructor fills the inherited statement
 * texts. create and store bind them through createOrStore and finish in
 * StatementPDHelper.executeCreateOrStore, while loadInfo and every list query map rows through
 * readWCPC, so the column order of FIELDS, CREATE and STORE must stay in step with those two
 * methods. The finders share loadWCPCs and the count checks share selectLong; a line runs on a day
 * when DATEACTIVE <= day <= DATEINACTIVE, both ends inclusive.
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
import obvatia.bl.customer.CustomerCostSpecification;
import obvatia.bl.customer.CustomerWeightPrice;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.product.IPDWeighingCategory;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

@Repository
public class PDWeighingCategoryPerCustomer extends PersistenceDelegate<WeighingCategoryPerCustomer> implements IPDWeighingCategoryPerCustomer
{
	/** The price type of the weight prices. */
	private static final int WEIGHT_PRICE = 5;

	/**
	 * Loads the whole weighing category in loadDetails and getResidentialWeighingCategory; the
	 * rows themselves give only its key and code.
	 */
	private IPDWeighingCategory pdWeighingCategory;

	/**
	 * readWCPC reads these columns by position: WC.CODE sits ninth, after the user and time, so a
	 * column added here must be read at the same place there.
	 */
	private static final String FIELDS = "WCPC.WEIGHINGCATEGPERCUSTOMER_ID, WCPC.CUSTOMER_ID, WCPC.WEIGHINGCATEGORY_ID, WCPC.INVOICEMETHOD, "
			+ "WCPC.DATEACTIVE, WCPC.DATEINACTIVE, WCPC.SYSTEMUSER_ID, WCPC.TIMESTAMP, WC.CODE, WCPC.SOILPERCENTAGE, WCPC.BUDGETUSAGE, "
			+ "WCPC.CUSTOMERBUDGETDEFINITION_ID, WCPC.EANNUMBER, WCPC.WEIGHTCLEAN, WCPC.WEIGHTSOILED, WCPC.REFERENCEWEIGHING, WCPC.REFERENCEWEIGHINGSOIL, "
			+ "WCPC.CUSTOMERCOSTSPECIFICATION_ID ";
	/**
	 * The left outer join still returns a line whose category row is missing, with a null code;
	 * LOAD and every finder use the WCPC and WC aliases.
	 */
	private static final String FROM = "from WEIGHINGCATEGPERCUSTOMER WCPC left outer join WEIGHINGCATEGORY WC on WC.WEIGHINGCATEGORY_ID = WCPC.WEIGHINGCATEGORY_ID ";

	/**
	 * The statement texts are inherited fields. CREATE has 17 markers (key, 14 columns, user,
	 * time), and STORE has the same 14 columns, user, time and the key last, the order
	 * createOrStore binds; LOAD has only the key marker that queryRow binds.
	 */
	public PDWeighingCategoryPerCustomer()
	{
		TABLENAME = "WEIGHINGCATEGPERCUSTOMER";
		TABLENAME_ID = "WEIGHINGCATEGPERCUSTOMER_ID";
		TABLE_FIELDS = FIELDS;
		CREATE = "insert into WEIGHINGCATEGPERCUSTOMER (" +
				"WEIGHINGCATEGPERCUSTOMER_ID, CUSTOMER_ID, WEIGHINGCATEGORY_ID, INVOICEMETHOD, SOILPERCENTAGE, BUDGETUSAGE, CUSTOMERBUDGETDEFINITION_ID, " +
				"EANNUMBER, WEIGHTCLEAN, WEIGHTSOILED, REFERENCEWEIGHING, REFERENCEWEIGHINGSOIL, CUSTOMERCOSTSPECIFICATION_ID, " +
				"DATEACTIVE, DATEINACTIVE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(17) + ")";
		STORE = "update WEIGHINGCATEGPERCUSTOMER set " +
				"CUSTOMER_ID = ?, WEIGHINGCATEGORY_ID = ?, INVOICEMETHOD = ?, SOILPERCENTAGE = ?, BUDGETUSAGE = ?, CUSTOMERBUDGETDEFINITION_ID = ?, " +
				"EANNUMBER = ?, WEIGHTCLEAN = ?, WEIGHTSOILED = ?, REFERENCEWEIGHING = ?, REFERENCEWEIGHINGSOIL = ?, CUSTOMERCOSTSPECIFICATION_ID = ?, " +
				"DATEACTIVE = ?, DATEINACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where WEIGHINGCATEGPERCUSTOMER_ID = ?";
		LOAD = "select " + FIELDS + FROM + "where WCPC.WEIGHINGCATEGPERCUSTOMER_ID = ?";
		REMOVE = "delete from WEIGHINGCATEGPERCUSTOMER where WEIGHINGCATEGPERCUSTOMER_ID = ?";
		// Reads the user and time of one row and locks it for the rest of the transaction.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from WEIGHINGCATEGPERCUSTOMER where WEIGHINGCATEGPERCUSTOMER_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, WeighingCategoryPerCustomer obj, long sysUserID, boolean createOperation) throws Exception
	{
		// Markers count from 1 and idx always points at the next one: on create the key takes
		// marker 1 and the columns start at 2, on store they start at 1.
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			// The new key comes from getTableNextID and is put on the object before the columns
			// are bound; it is also returned to the caller.
			id = getTableNextID(conn, "WEIGHINGCATEGPERCUSTOMER");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		// Customer and weighing category must be set, as getID is called on them without a null
		// check.
		stmt.setLong(idx++, obj.getCustomer().getID());
		stmt.setLong(idx++, obj.getWeighingCategory().getID());
		stmt.setInt(idx++, obj.getInvoiceMethod());
		stmt.setInt(idx++, obj.getSoilPercentage());
		stmt.setInt(idx++, obj.getBudgetUsage());
		// A missing budget definition or cost specification is written as NULL, which readWCPC
		// reads back as null through wasNull.
		if (obj.getCustomerBudgetDef() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getCustomerBudgetDef().getID());
		stmt.setLong(idx++, obj.getEANNumber());
		// The four flags are stored as 'Y' or 'N'; readWCPC reads anything but 'Y', NULL included,
		// as false.
		stmt.setString(idx++, obj.isWeightClean() ? "Y" : "N");
		stmt.setString(idx++, obj.isWeightSoiled() ? "Y" : "N");
		stmt.setString(idx++, obj.isReferenceWeighing() ? "Y" : "N");
		stmt.setString(idx++, obj.isReferenceWeighingSoil() ? "Y" : "N");
		if (obj.getCustomerCostSpecification() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getCustomerCostSpecification().getID());
		stmt.setDate(idx++, obj.getDateActive());
		stmt.setDate(idx++, obj.getDateInactive());
		// Here idx is 16 on create and 15 on store: the helper binds user and time there and, for
		// store, the key at 17, matching the 17 markers of both statements.
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, WeighingCategoryPerCustomer obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, WeighingCategoryPerCustomer obj, long sysUserID) throws Exception
	{
		// The returned key is dropped, as it is obj.getID() unchanged.
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	/**
	 * Fills the object from the current row in FIELDS order; the customer is made from its key
	 * only and the category from its key and code, the rest being loaded by loadDetails.
	 */
	private void readWCPC(ResultSet rs, WeighingCategoryPerCustomer obj) throws SQLException
	{
		int idx = 1;
		obj.setID(rs.getLong(idx++));
		obj.setCustomer(new Customer(rs.getLong(idx++)));
		// The category is made here but set only after its code, the ninth column, is read.
		WeighingCategory wc = new WeighingCategory(rs.getLong(idx++));
		obj.setInvoiceMethod(rs.getInt(idx++));
		obj.setDateActive(rs.getDate(idx++));
		obj.setDateInactive(rs.getDate(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		wc.setCode(rs.getString(idx++));
		obj.setWeighingCategory(wc);
		obj.setSoilPercentage(rs.getInt(idx++));
		obj.setBudgetUsage(rs.getInt(idx++));
		// getLong gives 0 for NULL, so wasNull right after it tells a missing budget definition
		// from key 0; the cost specification below is read the same way.
		long budgetDefID = rs.getLong(idx++);
		obj.setCustomerBudgetDef(rs.wasNull() ? null : new CustomerBudgetDefinition(budgetDefID));
		obj.setEANNumber(rs.getLong(idx++));
		obj.setWeightClean("Y".equals(rs.getString(idx++)));
		obj.setWeightSoiled("Y".equals(rs.getString(idx++)));
		obj.setReferenceWeighing("Y".equals(rs.getString(idx++)));
		obj.setReferenceWeighingSoil("Y".equals(rs.getString(idx++)));
		long costSpecificationID = rs.getLong(idx++);
		obj.setCustomerCostSpecification(rs.wasNull() ? null : new CustomerCostSpecification(costSpecificationID));
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, WeighingCategoryPerCustomer obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			// queryRow binds the key to LOAD and leaves the result set on the row, or throws
			// NO_DATA_FOUND when the row is gone.
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			readWCPC(rs, obj);
		}
		finally
		{
			// rs is still null when queryRow throws, since queryRow then closes its own result
			// set.
			DbUtils.close(rs);
		}
	}

	/**
	 * The weighing category, loaded whole, and the customer's weight price valid today.
	 */
	@Override
	public void loadDetails(Transaction trans, WeighingCategoryPerCustomer obj) throws ServerArchipelException
	{
		// A line without category skips that load but still gets its price.
		if (obj.getWeighingCategory() != null)
			pdWeighingCategory.load(trans, obj.getWeighingCategory());
		// The price is looked up for today, whatever the period of the line, and cast to
		// CustomerWeightPrice.
		obj.setPrice((CustomerWeightPrice) new PricesPDHelper().findCustomerWeightPriceDiscount(trans, obj, new Date(System.currentTimeMillis()), true, true));
	}

	/**
	 * loadDetails; with flag also the weight price and discount of today.
	 */
	public void loadDetails(Transaction trans, WeighingCategoryPerCustomer wc, boolean flag) throws ServerArchipelException
	{
		// The plain loadDetails runs first, so with flag the line holds both its price and the
		// current price and discount of the weight price type.
		loadDetails(trans, wc);
		if (flag)
			loadCurrentPrice(trans, wc, new Date(System.currentTimeMillis()));
	}

	private void loadCurrentPrice(Transaction trans, WeighingCategoryPerCustomer wc, Date date) throws ServerArchipelException
	{
		// the price helper is no bean: made for the lookup, as the managers do
		IPricesPDHelper pdPrices = new PricesPDHelper();
		wc.setCurrentPrice(WEIGHT_PRICE, pdPrices.findPrice(trans, WEIGHT_PRICE, wc, date));
		wc.setCurrentDiscount(WEIGHT_PRICE, pdPrices.findDiscount(trans, WEIGHT_PRICE, wc, date));
	}

	/**
	 * The column of a criteria field.
	 */
	@Override
	public String getDBColumnByProperty(String property)
	{
		// Only the lower-cased name is compared: "Customer", "CUSTOMER_ID" and "customer" all give
		// WCPC.CUSTOMER_ID, "Code" gives WC.CODE; any other name is appended as given, so
		// "eanNumber" gives WCPC.eanNumber.
		String p = property.toLowerCase();
		if (p.equals("customer") || p.equals("customer_id"))
			return "WCPC.CUSTOMER_ID";
		if (p.equals("weighingcategory") || p.equals("weighingcategory_id"))
			return "WCPC.WEIGHINGCATEGORY_ID";
		if (p.equals("code"))
			return "WC.CODE";
		return "WCPC." + property;
	}

	/**
	 * The weighing categories of the customers of the criteria, by code.
	 */
	@Override
	public ArrayList getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException
	{
		// getSQLWhere builds the condition from the criteria; null means no condition, and then
		// all lines are returned.
		String where = getSQLWhere(sc);
		// There are no fixed parameters, so the criteria markers start at 1 in loadWCPCs.
		return loadWCPCs(trans, "select " + FIELDS + FROM + (where == null ? "" : "where " + where + " ") + "order by WC.CODE, WCPC.DATEACTIVE",
				new Object[0], sc);
	}

	private ArrayList<WeighingCategoryPerCustomer> loadWCPCs(Transaction trans, String sql, Object[] params, SelectionCriteria sc) throws ServerArchipelException
	{
		ArrayList<WeighingCategoryPerCustomer> list = new ArrayList<WeighingCategoryPerCustomer>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement(sql);
			int idx = 1;
			// Fixed parameters are bound first and the criteria from the next index, so in the SQL
			// the fixed markers must come before those of the criteria.
			for (int i = 0; i < params.length; i++)
				stmt.setObject(idx++, params[i]);
			if (sc != null)
				doBindVariables(idx, stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				WeighingCategoryPerCustomer wcpc = new WeighingCategoryPerCustomer();
				readWCPC(rs, wcpc);
				list.add(wcpc);
			}
		}
		catch (SQLException e)
		{
			// When handle returns instead of throwing, the lines read so far are returned.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * First column of the first row as a long, 0 when there is no row; min over no rows gives
	 * NULL, which getLong also reads as 0.
	 */
	private long selectLong(Transaction trans, String sql, Object[] params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			if (rs.next())
				return rs.getLong(1);
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	/**
	 * True when no other line of the same customer and weighing category (the additional
	 * fields) runs in the period.
	 */
	public boolean checkLifeSpan(long id, Date startDate, Date endDate, ArrayList additionalWhereFields, ArrayList additionalWhereValues) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			// The check runs on its own transaction from the session, released in finally whatever
			// the outcome.
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Two periods overlap when each starts on or before the other ends: for start 10 and
			// end 20, a line from 20 to 30 counts, one from 21 to 30 does not. The id keeps the
			// line from counting itself.
			StringBuilder sql = new StringBuilder("select count(*) from WEIGHINGCATEGPERCUSTOMER where WEIGHINGCATEGPERCUSTOMER_ID <> ?"
					+ " and DATEACTIVE <= ? and DATEINACTIVE >= ?");
			ArrayList<Object> params = new ArrayList<Object>();
			params.add(Long.valueOf(id));
			// The end date binds the DATEACTIVE marker and the start date the DATEINACTIVE one, in
			// the order of the markers.
			params.add(endDate);
			params.add(startDate);
			if (additionalWhereFields != null)
			{
				for (int i = 0; i < additionalWhereFields.size(); i++)
				{
					// Each field name goes into the SQL as given and its value is taken at the
					// same index, so the values list must be at least as long as the fields list.
					sql.append(" and ").append(additionalWhereFields.get(i)).append(" = ?");
					params.add(additionalWhereValues.get(i));
				}
			}
			return selectLong(trans, sql.toString(), params.toArray()) == 0;
		}
		finally
		{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList getCollectionByBU(Transaction trans, long customer_id, long processBU_id) throws ServerArchipelException
	{
		// Only the process business unit counts: invoice and internal units 0 and all three flags
		// false.
		return getCollectionByBU(trans, customer_id, processBU_id, 0, 0, false, false, false);
	}

	public ArrayList getCollectionByBU(Transaction trans, long customer_id, long processBU_id, boolean callFromWeighingTicketTS, boolean checkInvoiceBU) throws ServerArchipelException
	{
		return getCollectionByBU(trans, customer_id, processBU_id, 0, 0, callFromWeighingTicketTS, false, checkInvoiceBU);
	}

	public ArrayList getCollectionByBU(Transaction trans, long customer_id, long processBU_id, long invoiceBU_id) throws ServerArchipelException
	{
		// The invoice business unit is checked only when one is given, that is above 0.
		return getCollectionByBU(trans, customer_id, processBU_id, invoiceBU_id, 0, false, false, invoiceBU_id > 0);
	}

	public ArrayList getCollectionByBU(Transaction trans, long customer_id, long processBU_id, long invoiceBU_id, boolean callFromWeighingTicketTS, boolean checkInvoiceBU) throws ServerArchipelException
	{
		return getCollectionByBU(trans, customer_id, processBU_id, invoiceBU_id, 0, callFromWeighingTicketTS, false, checkInvoiceBU);
	}

	/**
	 * The weighing categories of the customer whose activity the business unit processes for
	 * him (with checkInvoiceBU: or invoices, the invoice business unit when given; with
	 * checkInternalBU: and the internal business unit processes). For the weighing ticket
	 * station only the active categories that run today.
	 */
	public ArrayList getCollectionByBU(Transaction trans, long customer_id, long processBU_id, long invoiceBU_id, long internalProcessingBU_ID, boolean callFromWeighingTicketTS, boolean checkInternalBU, boolean checkInvoiceBU) throws ServerArchipelException
	{
		// Parameters are added in the order their markers are appended to the SQL.
		ArrayList<Object> params = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder("select " + FIELDS + FROM + "where WCPC.CUSTOMER_ID = ? and exists (select 1 from CUSTOMERACTIVITIES CA "
				+ "where CA.CUSTOMER_ID = WCPC.CUSTOMER_ID and CA.ACTIVITY_ID = WC.ACTIVITY_ID and (CA.PROCESSBUSINESSUNIT_ID = ?");
		params.add(Long.valueOf(customer_id));
		params.add(Long.valueOf(processBU_id));
		// Without an invoice unit the process unit fills both markers: process unit 7 and invoice
		// unit 0 give PROCESSBUSINESSUNIT_ID = 7 or INVOICEBUSINESSUNIT_ID = 7.
		if (checkInvoiceBU)
		{
			sql.append(" or CA.INVOICEBUSINESSUNIT_ID = ?");
			params.add(Long.valueOf(invoiceBU_id > 0 ? invoiceBU_id : processBU_id));
		}
		// Closes the or group, so the internal unit condition below applies to both choices; the
		// parenthesis appended after it closes the exists.
		sql.append(")");
		if (checkInternalBU)
		{
			sql.append(" and CA.INTERNALPROCESSINGBU_ID = ?");
			params.add(Long.valueOf(internalProcessingBU_ID));
		}
		sql.append(") ");
		if (callFromWeighingTicketTS)
		{
			Date today = new Date(System.currentTimeMillis());
			sql.append("and WC.ACTIVE = 'Y' and WCPC.DATEACTIVE <= ? and WCPC.DATEINACTIVE >= ? ");
			params.add(today);
			params.add(today);
		}
		sql.append("order by WC.CODE");
		// No criteria, so only these parameters are bound.
		return loadWCPCs(trans, sql.toString(), params.toArray(), null);
	}

	/**
	 * The residential weighing category (weighing use 1) of the customer on the date, null
	 * when he has none.
	 */
	public WeighingCategory getResidentialWeighingCategory(Transaction trans, long customerID, Date date) throws ServerArchipelException
	{
		// A customer with several residential lines on the date gets the lowest category key; with
		// none, min is NULL, selectLong gives 0 and null is returned.
		long id = selectLong(trans, "select min(WCPC.WEIGHINGCATEGORY_ID) " + FROM + "where WCPC.CUSTOMER_ID = ? and WC.WEIGHTINGUSE = 1 "
				+ "and WCPC.DATEACTIVE <= ? and WCPC.DATEINACTIVE >= ?", new Object[] {Long.valueOf(customerID), date, date});
		if (id <= 0)
			return null;
		WeighingCategory wc = new WeighingCategory(id);
		pdWeighingCategory.load(trans, wc);
		return wc;
	}

	/**
	 * The weighing categories of the customer that run on the invoice date, with their weight
	 * price and discount of that date.
	 */
	public ArrayList getWCPCToInvoice(Transaction transaction, Customer customer, Date invoiceDate) throws ServerArchipelException
	{
		// The invoice date binds both ends of the period.
		ArrayList<WeighingCategoryPerCustomer> list = loadWCPCs(transaction, "select " + FIELDS + FROM + "where WCPC.CUSTOMER_ID = ? "
				+ "and WCPC.DATEACTIVE <= ? and WCPC.DATEINACTIVE >= ? order by WC.CODE",
				new Object[] {Long.valueOf(customer.getID()), invoiceDate, invoiceDate}, null);
		for (WeighingCategoryPerCustomer wcpc : list)
		{
			// The caller's customer replaces the one readWCPC made from the key alone, for the
			// lookups below.
			wcpc.setCustomer(customer);
			// loadDetails sets the price for today, then loadCurrentPrice sets price and discount
			// for the invoice date.
			loadDetails(transaction, wcpc);
			loadCurrentPrice(transaction, wcpc, invoiceDate);
		}
		return list;
	}

	/**
	 * The line of the customer for the weighing category that runs on the date, null when there
	 * is none.
	 */
	public WeighingCategoryPerCustomer getWeighingCategoryPerCustomer(Transaction trans, long customerID, long weighingCategoryID, Date date) throws ServerArchipelException
	{
		// Ordered by start date descending, so when several lines run on the date the one that
		// started last is returned.
		ArrayList<WeighingCategoryPerCustomer> list = loadWCPCs(trans, "select " + FIELDS + FROM + "where WCPC.CUSTOMER_ID = ? and WCPC.WEIGHINGCATEGORY_ID = ? "
				+ "and WCPC.DATEACTIVE <= ? and WCPC.DATEINACTIVE >= ? order by WCPC.DATEACTIVE desc",
				new Object[] {Long.valueOf(customerID), Long.valueOf(weighingCategoryID), date, date}, null);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * The weighing categories weighed soiled of the customer with the number that run today.
	 */
	public ArrayList getWeighingCategorySoil(Transaction trans, long customerNumber) throws ServerArchipelException
	{
		Date today = new Date(System.currentTimeMillis());
		// The customer is found by number, not by key; only his lines weighed soiled that run
		// today come back.
		return loadWCPCs(trans, "select " + FIELDS + FROM + "where WCPC.CUSTOMER_ID in (select C.CUSTOMER_ID from CUSTOMER C where C.CUSTOMERNUMBER = ?) "
				+ "and WCPC.WEIGHTSOILED = 'Y' and WCPC.DATEACTIVE <= ? and WCPC.DATEINACTIVE >= ? order by WC.CODE",
				new Object[] {Long.valueOf(customerNumber), today, today}, null);
	}

	/**
	 * Whether no other line of the customer has the EAN number.
	 */
	public boolean isEANNumberUnique(Transaction trans, long customerID, long wcpcID, long eanNumber) throws ServerArchipelException
	{
		// The line's own key is left out, so a line stored again with its own number stays unique.
		return selectLong(trans, "select count(*) from WEIGHINGCATEGPERCUSTOMER where CUSTOMER_ID = ? and WEIGHINGCATEGPERCUSTOMER_ID <> ? and EANNUMBER = ?",
				new Object[] {Long.valueOf(customerID), Long.valueOf(wcpcID), Long.valueOf(eanNumber)}) == 0;
	}

	/**
	 * The customer is lost: his weighing categories that run past the date end on it.
	 */
	public void setWeighingCategoryPerCustomerInactive(ProxyCallbackProgressListener proxyPL, Transaction trans, Customer customer, Date inactiveDate) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			// Only lines that end after the date are shortened to it; those ending on or before it
			// keep their end. User and time are the transaction's user and now.
			stmt = trans.getConnection().prepareStatement("update WEIGHINGCATEGPERCUSTOMER set DATEINACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
					+ "where CUSTOMER_ID = ? and DATEINACTIVE > ?");
			stmt.setDate(1, inactiveDate);
			stmt.setLong(2, trans.getSysUserID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, customer.getID());
			stmt.setDate(5, inactiveDate);
			// The row count is not used: a customer without such lines changes nothing.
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
}
