/*
 * Maps PRICELISTPERCUSTOMER rows, each linking a customer to a general price list, or to none for
 * the customer's own prices, for a price type and priority over a DATEACTIVE to DATEINACTIVE
 * period. Single-row create, store and load go through the constructor's SQL and the shared
 * createOrStore and loadInfo. The other methods run set-based queries and updates through
 * StatementPDHelper, or through loadWhere, which finds matching keys and then loads each row by
 * key. The query methods use the caller's Transaction; checkLifeSpan alone takes and releases its
 * own. The ratification methods pick a customer price table by price type and hand the work to
 * StatementPDHelper.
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
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dto.customer.DTOPriceRatification;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

@Repository
public class PDPriceListPerCustomer extends PersistenceDelegate<PriceListPerCustomer> implements IPDPriceListPerCustomer
{
	public PDPriceListPerCustomer()
	{
		TABLENAME = "PRICELISTPERCUSTOMER";
		TABLENAME_ID = "PRICELISTPERCUSTOMER_ID";
		// getParams(9) supplies one placeholder for each of the nine listed columns.
		CREATE = "insert into PRICELISTPERCUSTOMER (" +
				"PRICELISTPERCUSTOMER_ID, GENERALPRICELIST_ID, DATEACTIVE, CUSTOMER_ID, PRICETYPE, PRIORITY, " +
				"DATEINACTIVE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(9) + ")";
		STORE = "update PRICELISTPERCUSTOMER set " +
				"GENERALPRICELIST_ID = ?, DATEACTIVE = ?, CUSTOMER_ID = ?, PRICETYPE = ?, PRIORITY = ?, " +
				"DATEINACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where PRICELISTPERCUSTOMER_ID = ?";
		LOAD = "select " +
				"GENERALPRICELIST_ID, DATEACTIVE, CUSTOMER_ID, PRICETYPE, PRIORITY, DATEINACTIVE, SYSTEMUSER_ID, " +
				"TIMESTAMP " +
				"from PRICELISTPERCUSTOMER where PRICELISTPERCUSTOMER_ID = ?";
		REMOVE = "delete from PRICELISTPERCUSTOMER where PRICELISTPERCUSTOMER_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PRICELISTPERCUSTOMER where PRICELISTPERCUSTOMER_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, PriceListPerCustomer obj, long sysUserID, boolean createOperation) throws Exception
	{
		// Placeholder trace: on create the key is 1, GENERALPRICELIST_ID through DATEINACTIVE take
		// 2 to 7, and the helper starts at 8 for SYSTEMUSER_ID and TIMESTAMP, nine in all as
		// getParams(9) gives. On store each column moves down by one, the helper starts at 7, and
		// the key ends up at 9.
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			id = getTableNextID(conn, "PRICELISTPERCUSTOMER");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		// A missing price list or customer is bound as SQL NULL of type NUMERIC rather than as an
		// ID, so the column stays NULL; loadInfo turns NULL back into a null reference.
		if (obj.getGeneralPriceList() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getGeneralPriceList().getID());
		stmt.setDate(idx++, obj.getDateActive());
		if (obj.getCustomer() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getCustomer().getID());
		stmt.setShort(idx++, obj.getPriceType());
		stmt.setShort(idx++, obj.getPriority());
		stmt.setDate(idx++, obj.getDateInactive());
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, PriceListPerCustomer obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, PriceListPerCustomer obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, PriceListPerCustomer obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			// getLong gives 0 for a NULL column, so wasNull must be asked right after it and
			// before the next read. That is how a NULL key becomes null instead of an object with
			// ID 0.
			long generalPriceListID = rs.getLong(idx++);
			obj.setGeneralPriceList(rs.wasNull() ? null : new GeneralPriceList(generalPriceListID));
			obj.setDateActive(rs.getDate(idx++));
			long customerID = rs.getLong(idx++);
			obj.setCustomer(rs.wasNull() ? null : new Customer(customerID));
			obj.setPriceType(rs.getShort(idx++));
			obj.setPriority(rs.getShort(idx++));
			obj.setDateInactive(rs.getDate(idx++));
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
	private ArrayList<PriceListPerCustomer> loadWhere(Transaction trans, String where, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Keys are collected first and the query is closed before any row is loaded, so each
		// loadInfo call runs on the transaction's connection with this statement no longer open.
		ArrayList<Long> ids = new ArrayList<Long>();
		ArrayList<PriceListPerCustomer> result = new ArrayList<PriceListPerCustomer>();
		try
		{
			stmt = trans.getConnection().prepareStatement("select PRICELISTPERCUSTOMER.PRICELISTPERCUSTOMER_ID from PRICELISTPERCUSTOMER where " + where);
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
		// ids keeps the query's row order, so an order by clause in where decides the order of the
		// result.
		for (Long id : ids)
		{
			PriceListPerCustomer obj = new PriceListPerCustomer(id.longValue());
			loadInfo(trans, obj);
			result.add(obj);
		}
		return result;
	}

	/**
	 * Loads the general price lists of the links in getPriceListsPerContractCustomer.
	 */
	private IPDGeneralPriceList pdGeneralPriceList;

	/**
	 * Links the general price list to the customer for the price type and priority, active from
	 * today or from the customer's insurance start date when that is later, open-ended.
	 */
	public void addPriceListPerCustomer(Transaction trans, Customer customer, long priceType, long priority, long generalPriceListID) throws ServerArchipelException
	{
		PriceListPerCustomer plc = new PriceListPerCustomer();
		plc.setCustomer(customer);
		// The long values are narrowed to short, so a value above 32767 wraps; for example, 40000
		// becomes -25536.
		plc.setPriceType((short) priceType);
		plc.setPriority((short) priority);
		plc.setGeneralPriceList(new GeneralPriceList(generalPriceListID));
		Date today = new Date(System.currentTimeMillis());
		// With no insurance start date the link starts today; the start date wins only when
		// compareSQLDates ranks today before it.
		if (customer.getInsuranceStartDate() != null && ABSUtil.compareSQLDates(today, customer.getInsuranceStartDate()) < 0)
			plc.setDateActive(customer.getInsuranceStartDate());
		else
			plc.setDateActive(today);
		plc.setDateInactive(ABSUtil.getABSMaxDate());
		create(trans, plc);
	}

	/**
	 * True when no other row (another key than id) with the column values given overlaps the
	 * period from the start date to the end date.
	 */
	public boolean checkLifeSpan(long id, Date startDate, Date endDate, ArrayList additionalWhereFields, ArrayList additionalWhereValues) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			// Takes a transaction for the session from TransactionManager and releases it in
			// finally, also when the select fails.
			trans = TransactionManager.getInstance().getTransaction(getSession());
			StringBuilder sql = new StringBuilder("select PRICELISTPERCUSTOMER_ID from PRICELISTPERCUSTOMER where PRICELISTPERCUSTOMER_ID <> ?"
					+ " and DATEACTIVE <= ? and DATEINACTIVE >= ?");
			ArrayList<Object> params = new ArrayList<Object>();
			params.add(Long.valueOf(id));
			// endDate goes to the DATEACTIVE test and startDate to the DATEINACTIVE test. Two
			// periods overlap when each starts no later than the other ends, bounds included, so a
			// row from day 1 to day 10 clashes with a new period from day 10 to day 20.
			params.add(endDate);
			params.add(startDate);
			// Each field name is joined into the text as an equality test, and its value is taken
			// from the same position of additionalWhereValues, which must hold at least as many
			// entries.
			if (additionalWhereFields != null)
			{
				for (int i = 0; i < additionalWhereFields.size(); i++)
				{
					sql.append(" and ").append(additionalWhereFields.get(i)).append(" = ?");
					params.add(additionalWhereValues.get(i));
				}
			}
			return StatementPDHelper.selectLongs(trans, sql.toString(), params.toArray()).isEmpty();
		}
		finally
		{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The customers' links to the general price list of the price type end: the price list is no
	 * longer the contract's.
	 */
	public void disconnectPriceListFromContract(Transaction trans, long generalPriceListID, int priceType) throws ServerArchipelException
	{
		// The rows are deleted outright, not given a DATEINACTIVE, for every customer of the list
		// with that price type.
		StatementPDHelper.update(trans, "delete from PRICELISTPERCUSTOMER where GENERALPRICELIST_ID = ? and PRICETYPE = ?", Long.valueOf(generalPriceListID),
				Integer.valueOf(priceType));
	}

	/**
	 * True when the customer has a price list of the price type.
	 */
	public boolean existsCustAndPriceType(Transaction trans, long customerID, int priceType) throws ServerArchipelException
	{
		return !StatementPDHelper.selectLongs(trans, "select PRICELISTPERCUSTOMER_ID from PRICELISTPERCUSTOMER where CUSTOMER_ID = ? and PRICETYPE = ?",
				Long.valueOf(customerID), Integer.valueOf(priceType)).isEmpty();
	}

	/**
	 * True when the customer has the general price list for the price type.
	 */
	public boolean existsCustAndPriceTypeAndPriceListCodeCombination(Transaction trans, long customerID, int priceType, long generalPriceListID) throws ServerArchipelException
	{
		return !StatementPDHelper.selectLongs(trans, "select PRICELISTPERCUSTOMER_ID from PRICELISTPERCUSTOMER where CUSTOMER_ID = ? and PRICETYPE = ?"
				+ " and GENERALPRICELIST_ID = ?", Long.valueOf(customerID), Integer.valueOf(priceType), Long.valueOf(generalPriceListID)).isEmpty();
	}

	/**
	 * True when the customer has its own prices (a row without general price list) for the
	 * price type.
	 */
	public boolean existsCustomerSpecificPrice(Transaction trans, long customerId, int priceListType) throws ServerArchipelException
	{
		// nvl counts a NULL GENERALPRICELIST_ID as 0, so rows with NULL or 0 both mean own prices.
		return !StatementPDHelper.selectLongs(trans, "select PRICELISTPERCUSTOMER_ID from PRICELISTPERCUSTOMER where CUSTOMER_ID = ? and PRICETYPE = ?"
				+ " and nvl(GENERALPRICELIST_ID, 0) = 0", Long.valueOf(customerId), Integer.valueOf(priceListType)).isEmpty();
	}

	/**
	 * The rows the criteria select; with onlyActive only those not ended before today.
	 */
	public ArrayList getCollection(Transaction trans, SelectionCriteria sc, boolean onlyActive) throws ServerArchipelException
	{
		// All rows the criteria select are loaded first and then filtered in memory.
		ArrayList all = getCollection(trans, sc);
		if (!onlyActive)
			return all;
		Date today = new Date(System.currentTimeMillis());
		ArrayList<PriceListPerCustomer> active = new ArrayList<PriceListPerCustomer>();
		for (Object o : all)
		{
			PriceListPerCustomer plc = (PriceListPerCustomer) o;
			// A missing end date counts as open, and a link ending today is still active.
			if (plc.getDateInactive() == null || ABSUtil.compareSQLDates(plc.getDateInactive(), today) >= 0)
				active.add(plc);
		}
		return active;
	}

	/**
	 * The link of the customer to the general price list (its own prices when gpl_id is 0) of
	 * the price type that is active on the date; null when there is none.
	 */
	public PriceListPerCustomer getPriceListPerCustomer(Transaction trans, long cust_id, int priceType, long gpl_id, Date date) throws ServerArchipelException
	{
		// date is bound twice, so the link must be active on that day with both bounds included.
		// Through nvl, gpl_id 0 also finds rows whose GENERALPRICELIST_ID is NULL.
		ArrayList<PriceListPerCustomer> al = loadWhere(trans, "PRICELISTPERCUSTOMER.CUSTOMER_ID = ? and PRICELISTPERCUSTOMER.PRICETYPE = ?"
				+ " and nvl(PRICELISTPERCUSTOMER.GENERALPRICELIST_ID, 0) = ? and PRICELISTPERCUSTOMER.DATEACTIVE <= ?"
				+ " and PRICELISTPERCUSTOMER.DATEINACTIVE >= ? order by PRICELISTPERCUSTOMER.PRIORITY",
				Long.valueOf(cust_id), Integer.valueOf(priceType), Long.valueOf(gpl_id), date, date);
		// Rows come sorted by PRIORITY ascending, so the lowest priority number wins when several
		// links match.
		return al.isEmpty() ? null : al.get(0);
	}

	/**
	 * The price list links of the customers of a contract that the criteria select, each with
	 * its general price list.
	 */
	public ArrayList getPriceListsPerContractCustomer(Transaction trans, SelectionCriteria sc) throws ServerArchipelException
	{
		ArrayList al = getCollection(trans, sc);
		for (Object o : al)
		{
			PriceListPerCustomer plc = (PriceListPerCustomer) o;
			// Links with a NULL or non-positive price list ID are returned without loading one.
			if (plc.getGeneralPriceList() != null && plc.getGeneralPriceList().getID() > 0)
				pdGeneralPriceList.loadInfo(trans, plc.getGeneralPriceList());
		}
		return al;
	}

	/**
	 * The customer's links to insurance (easy care, price type 9) price lists end today.
	 */
	public void inactivateAllPlcsEasyCare(Transaction trans, long customerID) throws ServerArchipelException
	{
		// Only links still running after today get today as their end date; links already ended
		// keep their earlier date.
		StatementPDHelper.update(trans, "update PRICELISTPERCUSTOMER set DATEINACTIVE = ? where CUSTOMER_ID = ? and PRICETYPE = 9 and DATEINACTIVE > ?",
				new Date(System.currentTimeMillis()), Long.valueOf(customerID), new Date(System.currentTimeMillis()));
	}

	/**
	 * True when a customer is linked to the general price list for the price type.
	 */
	public boolean isPriceListInUseByCustomers(Transaction trans, long gpl_id, int priceType) throws ServerArchipelException
	{
		return !StatementPDHelper.selectLongs(trans, "select PRICELISTPERCUSTOMER_ID from PRICELISTPERCUSTOMER where GENERALPRICELIST_ID = ? and PRICETYPE = ?",
				Long.valueOf(gpl_id), Integer.valueOf(priceType)).isEmpty();
	}

	/**
	 * True when a general wash price list linked to the customer holds the product, size and
	 * finishing method.
	 */
	public boolean isProductDefinedInPriceListPerCustomer(Transaction trans, long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException
	{
		// Neither the price type nor the link's active period is tested, and links without a price
		// list never join, so any link of any period counts.
		return !StatementPDHelper.selectLongs(trans, "select GWP.GENERALPRICELIST_ID from GENERALWASHPRICE GWP, PRICELISTPERCUSTOMER PLC"
				+ " where GWP.GENERALPRICELIST_ID = PLC.GENERALPRICELIST_ID and PLC.CUSTOMER_ID = ? and GWP.PRODUCT_ID = ?"
				+ " and GWP.SIZEDEFINITION_ID = ? and GWP.FINISHINGMETHOD_ID = ?", Long.valueOf(customerID), Long.valueOf(productID),
				Long.valueOf(sizeDefinitionID), Long.valueOf(finishingMethodID)).isEmpty();
	}

	/**
	 * The customers' links to the general price list start on the new start date of its contract
	 * price list.
	 */
	public void updatePriceListPerCustomerForContractPriceListStartDate(Transaction trans, long gplID, Date startDate) throws ServerArchipelException
	{
		// Every link to the price list moves, whatever its customer or price type; DATEINACTIVE is
		// left as it is.
		StatementPDHelper.update(trans, "update PRICELISTPERCUSTOMER set DATEACTIVE = ? where GENERALPRICELIST_ID = ?", startDate, Long.valueOf(gplID));
	}

	// the customer price tables per price type of the price lists (1 wash, 2 rent, 3 sales, 4 replacement)
	private static final String[] RATIFICATION_TABLES = { null, "CUSTOMERWASHPRICE", "CUSTOMERRENTPRICE", "CUSTOMERSALESPRICE", "CUSTOMERREPLACEMENTPRICE" };

	/**
	 * Index 0 is null so that a price type indexes the array directly; types outside 1 to 4 give
	 * null.
	 */
	private static String ratificationTable(int priceType)
	{
		return (priceType > 0 && priceType < RATIFICATION_TABLES.length) ? RATIFICATION_TABLES[priceType] : null;
	}

	/**
	 * The prices of the customer's product list of the price type that wait for ratification
	 * (no ratification user yet).
	 */
	public List<DTOPriceRatification> getCustomerPricesForRatificationDialog(Transaction trans, long customerID, int priceType, long currencyID) throws ServerArchipelException
	{
		String table = ratificationTable(priceType);
		// A price type without a customer price table, such as 9, yields an empty list rather than
		// a query.
		if (table == null)
			return new ArrayList<DTOPriceRatification>();
		return StatementPDHelper.pricesForRatification(trans, table, " PRODUCTLISTPERCUSTOMER PLPC, CUSTOMER C where A.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID"
				+ " and PLPC.CUSTOMER_ID = C.CUSTOMER_ID and C.CUSTOMER_ID = ? and nvl(C.CURRENCY_ID, ?) = ?", customerID, currencyID);
	}

	/**
	 * The prices are ratified by the user of the session, now.
	 */
	public void confirmRatification(Transaction trans, List<DTOPriceRatification> prices) throws ServerArchipelException
	{
		// The ratifying user is the session's system user profile, so a session with a profile is
		// needed.
		StatementPDHelper.confirmRatification(trans, prices, getSession().getSysUserProfile().getID());
	}

	/**
	 * The prices that are not ratified are removed.
	 */
	public void deleteForRatification(Transaction trans, List<DTOPriceRatification> prices) throws ServerArchipelException
	{
		StatementPDHelper.deleteForRatification(trans, prices);
	}
}
