/*
 * Maps the DISCOUNTLISTPERCUSTOMER rows, which tie a general discount list to a customer with a
 * price type, priority and active period, onto DiscountListPerCustomer objects. The inherited
 * persistence machinery uses the SQL set in the constructor, and create, store and loadInfo bind
 * and read that SQL's markers and columns in the same order. getCollection and checkLifeSpan build
 * their own queries for listing rows and for testing period overlap. The ratification methods work
 * on the customer wash and rent discount tables chosen by price type: one method lists unratified
 * rows as DTOPriceRatification, and the others stamp those rows with the session user or delete
 * them.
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
import obvatia.bl.customer.DiscountListPerCustomer;
import obvatia.bl.customer.GeneralDiscountList;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dto.customer.DTOPriceRatification;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

@Repository
public class PDDiscountListPerCustomer extends PersistenceDelegate<DiscountListPerCustomer> implements IPDDiscountListPerCustomer
{
	/**
	 * Column order shared by LOAD and getCollection, and followed by readDiscountList. It ends
	 * with a space because callers append "from" directly after it.
	 */
	private static final String FIELDS = "DISCOUNTLISTPERCUSTOMER_ID, GENERALDISCOUNTLIST_ID, CUSTOMER_ID, PRICETYPE, PRIORITY, DATEACTIVE, DATEINACTIVE, "
			+ "SYSTEMUSER_ID, TIMESTAMP ";

	public PDDiscountListPerCustomer()
	{
		TABLENAME = "DISCOUNTLISTPERCUSTOMER";
		TABLENAME_ID = "DISCOUNTLISTPERCUSTOMER_ID";
		TABLE_FIELDS = FIELDS;
		// getParams(9) gives one marker per listed column. Key, foreign keys, price type,
		// priority, the two dates, user and timestamp make nine.
		CREATE = "insert into DISCOUNTLISTPERCUSTOMER (" +
				"DISCOUNTLISTPERCUSTOMER_ID, GENERALDISCOUNTLIST_ID, CUSTOMER_ID, PRICETYPE, PRIORITY, DATEACTIVE, DATEINACTIVE, SYSTEMUSER_ID, TIMESTAMP) " +
				"values (" + getParams(9) + ")";
		// The key moves to the where clause, so createOrStore binds the same values from marker 1
		// without the key, and the key comes last.
		STORE = "update DISCOUNTLISTPERCUSTOMER set " +
				"GENERALDISCOUNTLIST_ID = ?, CUSTOMER_ID = ?, PRICETYPE = ?, PRIORITY = ?, DATEACTIVE = ?, DATEINACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where DISCOUNTLISTPERCUSTOMER_ID = ?";
		LOAD = "select " + FIELDS + "from DISCOUNTLISTPERCUSTOMER where DISCOUNTLISTPERCUSTOMER_ID = ?";
		REMOVE = "delete from DISCOUNTLISTPERCUSTOMER where DISCOUNTLISTPERCUSTOMER_ID = ?";
		// The select takes row locks ("for update") together with the last user and timestamp, for
		// the inherited update check.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from DISCOUNTLISTPERCUSTOMER where DISCOUNTLISTPERCUSTOMER_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, DiscountListPerCustomer obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			// A new key is only drawn on create and is written back into obj, so the caller sees
			// it after create returns. On store, the key already in obj is used.
			id = getTableNextID(conn, "DISCOUNTLISTPERCUSTOMER");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		// A missing list or customer is written as SQL NULL. readDiscountList turns NULL back into
		// null through wasNull.
		if (obj.getGeneralDiscountList() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getGeneralDiscountList().getID());
		if (obj.getCustomer() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getCustomer().getID());
		stmt.setShort(idx++, obj.getPriceType());
		stmt.setInt(idx++, obj.getPriority());
		stmt.setDate(idx++, obj.getStartDate());
		stmt.setDate(idx++, obj.getEndDate());
		// idx now points past DATEINACTIVE, so the helper carries on binding from there, with the
		// same flag and key.
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, DiscountListPerCustomer obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, DiscountListPerCustomer obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	private void readDiscountList(ResultSet rs, DiscountListPerCustomer obj) throws SQLException
	{
		// Reads the columns in FIELDS order, key first. LOAD and getCollection both select FIELDS,
		// so this reader serves both.
		int idx = 1;
		obj.setID(rs.getLong(idx++));
		long id = rs.getLong(idx++);
		// getLong gives 0 for NULL, so wasNull is checked right after each read to tell a missing
		// reference from key 0. The referenced objects carry only their key.
		obj.setGeneralDiscountList(rs.wasNull() ? null : new GeneralDiscountList(id));
		id = rs.getLong(idx++);
		obj.setCustomer(rs.wasNull() ? null : new Customer(id));
		obj.setPriceType(rs.getShort(idx++));
		obj.setPriority(rs.getInt(idx++));
		obj.setStartDate(rs.getDate(idx++));
		obj.setEndDate(rs.getDate(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, DiscountListPerCustomer obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			readDiscountList(rs, obj);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * The column of a criteria field.
	 */
	@Override
	public String getDBColumnByProperty(String property)
	{
		// Matching ignores case, so "Customer" and "CUSTOMER" both map to CUSTOMER_ID.
		String p = property.toLowerCase();
		if (p.equals("customer"))
			return "CUSTOMER_ID";
		if (p.equals("generaldiscountlist"))
			return "GENERALDISCOUNTLIST_ID";
		if (p.equals("startdate"))
			return "DATEACTIVE";
		if (p.equals("enddate"))
			return "DATEINACTIVE";
		// Any other property passes through unchanged, in its original case, as the column name.
		return property;
	}

	/**
	 * The rows the criteria select in order of price type and priority; with onlyActive only
	 * those not ended before today.
	 */
	public ArrayList getCollection(Transaction trans, SelectionCriteria sc, boolean onlyActive) throws ServerArchipelException
	{
		ArrayList<DiscountListPerCustomer> list = new ArrayList<DiscountListPerCustomer>();
		String where = getSQLWhere(sc);
		// "where 1 = 1" lets each optional condition start with " and " whether or not criteria
		// exist. The active filter keeps open-ended rows (DATEINACTIVE null) and rows ending today
		// or later.
		String sql = "select " + FIELDS + "from DISCOUNTLISTPERCUSTOMER where 1 = 1" + (where == null ? "" : " and " + where)
				+ (onlyActive ? " and (DATEINACTIVE is null or DATEINACTIVE >= ?)" : "") + " order by PRICETYPE, PRIORITY, DATEACTIVE";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement(sql);
			if (where != null)
				doBindVariables(stmt, sc);
			// the date follows the markers of the criteria
			if (onlyActive)
				stmt.setDate(countMarkers(where) + 1, new Date(System.currentTimeMillis()));
			rs = stmt.executeQuery();
			while (rs.next())
			{
				DiscountListPerCustomer dlc = new DiscountListPerCustomer();
				readDiscountList(rs, dlc);
				list.add(dlc);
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
	 * Counts every '?' character in the text. Null counts as zero.
	 */
	private static int countMarkers(String sql)
	{
		int n = 0;
		if (sql != null)
			for (int i = 0; i < sql.length(); i++)
				if (sql.charAt(i) == '?')
					n++;
		return n;
	}

	/**
	 * True when no other row (another key than id) with the column values given overlaps the
	 * period from the start date to the end date.
	 */
	public boolean checkLifeSpan(long id, Date startDate, Date endDate, ArrayList additionalWhereFields, ArrayList additionalWhereValues) throws ServerArchipelException
	{
		Transaction trans = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Two periods overlap when each starts no later than the other ends. Example: a row
			// from day 10 to day 20 against a period from day 15 to day 30 gives 10 <= 30 and 20
			// >= 15, so it counts. A row whose DATEINACTIVE is null never satisfies the comparison
			// and is not counted.
			StringBuilder sql = new StringBuilder("select count(*) from DISCOUNTLISTPERCUSTOMER where DISCOUNTLISTPERCUSTOMER_ID <> ?"
					+ " and DATEACTIVE <= ? and DATEINACTIVE >= ?");
			ArrayList<Object> params = new ArrayList<Object>();
			params.add(Long.valueOf(id));
			// The end date goes first and the start date second, because the markers compare
			// DATEACTIVE to the end and DATEINACTIVE to the start.
			params.add(endDate);
			params.add(startDate);
			// Each field name is written into the SQL text, and its value is bound at the same
			// position. additionalWhereValues needs at least as many entries as
			// additionalWhereFields.
			if (additionalWhereFields != null)
			{
				for (int i = 0; i < additionalWhereFields.size(); i++)
				{
					sql.append(" and ").append(additionalWhereFields.get(i)).append(" = ?");
					params.add(additionalWhereValues.get(i));
				}
			}
			stmt = trans.getConnection().prepareStatement(sql.toString());
			for (int i = 0; i < params.size(); i++)
				stmt.setObject(i + 1, params.get(i));
			rs = stmt.executeQuery();
			// count(*) yields one row. The free period holds when that count is zero.
			return !rs.next() || rs.getInt(1) == 0;
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
		// Reached when ExceptionHandlerServer.handle returns instead of throwing, and then the
		// period is reported as not free.
		return false;
	}

	// the customer discount tables per price type of the discount lists (1 wash, 2 rent)
	private static final String[] RATIFICATION_TABLES = { null, "CUSTOMERWASHDISCOUNT", "CUSTOMERRENTDISCOUNT" };

	/**
	 * Price type 1 gives the wash table and 2 the rent table. Zero, negative or larger types give
	 * null.
	 */
	private static String ratificationTable(int priceType)
	{
		return (priceType > 0 && priceType < RATIFICATION_TABLES.length) ? RATIFICATION_TABLES[priceType] : null;
	}

	/**
	 * The discounts of the customer's product list of the price type that wait for ratification
	 * (no ratification user yet).
	 */
	public List<DTOPriceRatification> getCustomerDiscountsForRatificationDialog(Transaction trans, long customerID, int priceType) throws ServerArchipelException
	{
		ArrayList<DTOPriceRatification> result = new ArrayList<DTOPriceRatification>();
		String table = ratificationTable(priceType);
		// An unknown price type yields an empty list without touching the database.
		if (table == null)
			return result;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Discounts are joined to the customer through their product list per customer. The id
			// column is built as the table name plus "_ID", for example CUSTOMERWASHDISCOUNT_ID.
			stmt = trans.getConnection().prepareStatement("select A." + table + "_ID, A.DISCOUNT, A.STARTDATE, A.RATIFICATIONSTARTDATE"
					+ " from " + table + " A, PRODUCTLISTPERCUSTOMER PLPC"
					+ " where A.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID and PLPC.CUSTOMER_ID = ?"
					+ " and A.RATIFICATIONUSER_ID is null order by A.STARTDATE");
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				DTOPriceRatification dto = new DTOPriceRatification();
				// The table name goes into each DTO, so confirmRatification and
				// deleteForRatification can build their SQL from the DTO alone.
				dto.setTableName(table);
				dto.setPriceID(rs.getLong(1));
				dto.setPrice(rs.getDouble(2));
				dto.setStartDate(rs.getDate(3));
				dto.setRatificationStartDate(rs.getDate(4));
				result.add(dto);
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

	/**
	 * The discounts are ratified by the user of the session, now.
	 */
	public void confirmRatification(Transaction trans, List<DTOPriceRatification> prices) throws ServerArchipelException
	{
		// All rows ratified in one call share this single timestamp.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		for (DTOPriceRatification p : prices)
			runUpdate(trans, "update " + p.getTableName() + " set RATIFICATIONUSER_ID = ?, RATIFICATIONTIMESTAMP = ? where " + p.getTableName() + "_ID = ?",
					new Object[] {Long.valueOf(getSession().getSysUserProfile().getID()), now, Long.valueOf(p.getPriceID())});
	}

	/**
	 * The discounts that are not ratified are removed.
	 */
	public void deleteForRatification(Transaction trans, List<DTOPriceRatification> prices) throws ServerArchipelException
	{
		for (DTOPriceRatification p : prices)
			runUpdate(trans, "delete from " + p.getTableName() + " where " + p.getTableName() + "_ID = ?", new Object[] {Long.valueOf(p.getPriceID())});
	}

	/**
	 * Binds params in order from marker 1, runs the statement on the transaction's connection and
	 * returns the affected row count. It returns 0 when handle returns after an SQLException. The
	 * statement is closed on every path.
	 */
	private int runUpdate(Transaction trans, String sql, Object[] params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = trans.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			return stmt.executeUpdate();
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			return 0;
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
}
