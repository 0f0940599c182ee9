/*
 * Keeps the product groups of each customer in PRODUCTGROUPPERCUSTOMER, a table keyed by customer
 * and product group together rather than by an id of its own. createOrStore binds both insert and
 * update in one order, with the two keys last. readGroup maps a row in the column order of FIELDS
 * and adds the group's code. getCollection, getAllProductGroupsPerCustomer and checkForActiveLines
 * build their SQL around FIELDS. remove and setProductGroupPerCustomerInactive write through the
 * private execute helper within the caller's transaction.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductGroupPerCustomer;
import obvatia.bl.product.Activity;
import obvatia.bl.product.ProductGroup;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * The product groups of customers (PRODUCTGROUPPERCUSTOMER), keyed by the customer and the
 * product group: whether the group is active for the customer, and the customer's own code and
 * description of it.
 */
@Repository
public class PDProductGroupPerCustomer extends PersistenceDelegate<ProductGroupPerCustomer> implements IPDProductGroupPerCustomer
{
	// the columns readGroup reads, with the code of the product group
	private static final String FIELDS = "PRODUCTGROUPPERCUSTOMER.CUSTOMER_ID, PRODUCTGROUPPERCUSTOMER.PRODUCTGROUP_ID, PRODUCTGROUPPERCUSTOMER.ACTIVE, "
			+ "PRODUCTGROUPPERCUSTOMER.CUSTOMCODE, PRODUCTGROUPPERCUSTOMER.CUSTOMDESCRITPION, PRODUCTGROUPPERCUSTOMER.SYSTEMUSER_ID, "
			+ "PRODUCTGROUPPERCUSTOMER.TIMESTAMP, "
			+ "(select PG.CODE from PRODUCTGROUP PG where PG.PRODUCTGROUP_ID = PRODUCTGROUPPERCUSTOMER.PRODUCTGROUP_ID) ";

	/**
	 * Only the table name and the insert, update and load statements are set here. Rows are
	 * removed by their two keys through remove(trans, customer, group) further down.
	 */
	public PDProductGroupPerCustomer()
	{
		TABLENAME = "PRODUCTGROUPPERCUSTOMER";
		// CUSTOMER_ID and PRODUCTGROUP_ID are listed last so the same binding also fills STORE,
		// whose where clause ends with the same two keys.
		CREATE = "insert into PRODUCTGROUPPERCUSTOMER (ACTIVE, CUSTOMCODE, CUSTOMDESCRITPION, SYSTEMUSER_ID, TIMESTAMP, CUSTOMER_ID, PRODUCTGROUP_ID) " +
				"values (" + getParams(7) + ")";
		STORE = "update PRODUCTGROUPPERCUSTOMER set ACTIVE = ?, CUSTOMCODE = ?, CUSTOMDESCRITPION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where CUSTOMER_ID = ? and PRODUCTGROUP_ID = ?";
		LOAD = "select " + FIELDS + "from PRODUCTGROUPPERCUSTOMER where CUSTOMER_ID = ? and PRODUCTGROUP_ID = ?";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE, the two
	 * keys last.
	 */
	private void createOrStore(PreparedStatement stmt, ProductGroupPerCustomer obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		// Active is stored as "Y" or "N". readGroup reads only "Y" as true, so NULL or any other
		// text loads as inactive.
		stmt.setString(idx++, obj.isActive() ? "Y" : "N");
		stmt.setString(idx++, obj.getCustomCode());
		stmt.setString(idx++, obj.getCustomDescription());
		stmt.setLong(idx++, sysUserID);
		// The same timestamp value goes to both the row and the object, so the object matches what
		// was written.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(idx++, now);
		stmt.setLong(idx++, obj.getCustomer().getID());
		stmt.setLong(idx++, obj.getProductGroup().getID());
		int rows = stmt.executeUpdate();
		// an update that finds no row means the row was removed meanwhile
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		// The object gets the user and timestamp only after executeUpdate succeeded. A failed
		// statement, or an update that found no row, leaves its previous values.
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, ProductGroupPerCustomer obj, long sysUserID) throws Exception
	{
		createOrStore(stmt, obj, sysUserID, true);
		// createOrStore assigns no key, so the id returned is whatever the object already held.
		return obj.getID();
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, ProductGroupPerCustomer obj, long sysUserID) throws Exception
	{
		createOrStore(stmt, obj, sysUserID, false);
	}

	/**
	 * Loads the row of the customer and product group of the object.
	 */
	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, ProductGroupPerCustomer obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			// The two keys are bound in the order of LOAD's where clause, customer first.
			stmt.setLong(1, obj.getCustomer().getID());
			stmt.setLong(2, obj.getProductGroup().getID());
			rs = stmt.executeQuery();
			// A missing row raises the same NO_DATA_FOUND SQLException that createOrStore raises
			// for an update of a vanished row.
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			readGroup(rs, obj);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	private void readGroup(ResultSet rs, ProductGroupPerCustomer obj) throws SQLException
	{
		int idx = 1;
		// New customer and product group objects replace whatever the object referred to. The
		// group is attached only after its code, the eighth column, has been read.
		obj.setCustomer(new Customer(rs.getLong(idx++)));
		ProductGroup productGroup = new ProductGroup(rs.getLong(idx++));
		obj.setActive("Y".equals(rs.getString(idx++)));
		obj.setCustomCode(rs.getString(idx++));
		obj.setCustomDescription(rs.getString(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		productGroup.setCode(rs.getString(idx++));
		obj.setProductGroup(productGroup);
	}

	/**
	 * The product groups per customer of the criteria (fields named as the columns), by customer
	 * and product group code.
	 */
	@Override
	public ArrayList getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException
	{
		ArrayList list = new ArrayList();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// A null where text means no criteria, and then no where clause is written. "order by
			// 1, 8" sorts by CUSTOMER_ID and then by the group code, which are the first and
			// eighth columns of FIELDS.
			String where = getSQLWhere(sc);
			stmt = trans.getConnection().prepareStatement("select " + FIELDS + "from PRODUCTGROUPPERCUSTOMER" +
					(where == null ? "" : " where " + where) + " order by 1, 8");
			// The criteria values are bound in the order their placeholders appear in the where
			// text.
			doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				ProductGroupPerCustomer pgpc = new ProductGroupPerCustomer();
				readGroup(rs, pgpc);
				list.add(pgpc);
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

	@Override
	public String getDBColumnByProperty(String property)
	{
		// Criteria properties are used as column names as they are. The select in getCollection
		// uses the table name without an alias, so the prefix resolves.
		return "PRODUCTGROUPPERCUSTOMER." + property;
	}

	/**
	 * The product groups of the customer (only the active ones with onlyActive), with the
	 * description of the group in the language.
	 */
	public ArrayList getAllProductGroupsPerCustomer(Transaction trans, long customerID, long languageID, boolean onlyActive) throws ServerArchipelException
	{
		ArrayList list = new ArrayList();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The description subselect follows FIELDS as column 9, so its language placeholder
			// comes first in the text and the customer second. Sorting by column 8 lists the
			// groups by code.
			stmt = trans.getConnection().prepareStatement("select " + FIELDS + ", (select D.DESCRIPTION from PRODUCTGROUP_DESC D " +
					"where D.PRODUCTGROUP_ID = PRODUCTGROUPPERCUSTOMER.PRODUCTGROUP_ID and D.LANGUAGE_ID = ?) " +
					"from PRODUCTGROUPPERCUSTOMER where CUSTOMER_ID = ?" + (onlyActive ? " and ACTIVE = 'Y'" : "") + " order by 8");
			stmt.setLong(1, languageID);
			stmt.setLong(2, customerID);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				ProductGroupPerCustomer pgpc = new ProductGroupPerCustomer();
				readGroup(rs, pgpc);
				// The description is null when the group has none in the language. It is attached
				// with the flag 'X', as in the other loaders here.
				pgpc.getProductGroup().addDescription(new DescriptionObject('X', new Language(languageID), rs.getString(9)));
				list.add(pgpc);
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
	 * The number of lines of the table (with CUSTOMER_ID, PRODUCT_ID and DATEINACTIVE) of the
	 * customer that are still active and whose product belongs to the product group.
	 */
	public long checkForActiveLines(Transaction trans, String tableName, long customer_id, long productgroup_id) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The table name goes into the SQL text as given, so that table must have CUSTOMER_ID,
			// PRODUCT_ID and DATEINACTIVE. A line counts while its DATEINACTIVE is today or later:
			// one ending today is counted, one that ended yesterday is not.
			stmt = trans.getConnection().prepareStatement("select count(*) from " + tableName + " T, PRODUCT P " +
					"where T.CUSTOMER_ID = ? and T.PRODUCT_ID = P.PRODUCT_ID and P.PRODUCTGROUP_ID = ? and T.DATEINACTIVE >= ?");
			stmt.setLong(1, customer_id);
			stmt.setLong(2, productgroup_id);
			stmt.setDate(3, new Date(System.currentTimeMillis()));
			rs = stmt.executeQuery();
			// count(*) always yields one row, so the 0 branch only guards an empty result set.
			return rs.next() ? rs.getLong(1) : 0;
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			// 0 is returned only when the handler returns instead of throwing.
			return 0;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	private void execute(Transaction trans, String sql, Object[] params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = trans.getConnection().prepareStatement(sql);
			// Values are bound with setObject in array order, so callers pass boxed Longs and
			// Timestamps in the order of their placeholders.
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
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

	public void remove(Transaction trans, long customer_id, long productgroup_id) throws ServerArchipelException
	{
		execute(trans, "delete from PRODUCTGROUPPERCUSTOMER where CUSTOMER_ID = ? and PRODUCTGROUP_ID = ?",
				new Object[] {Long.valueOf(customer_id), Long.valueOf(productgroup_id)});
	}

	/**
	 * The product groups of the customer (of the activity, when given) are no longer active.
	 */
	public void setProductGroupPerCustomerInactive(ProxyCallbackProgressListener proxyPL, Transaction trans, Customer customer, Activity activity)
			throws ServerArchipelException
	{
		// With an activity whose id is above 0, only the groups of that activity are switched off;
		// otherwise every group of the customer is. Both forms stamp the transaction's user and
		// the current time.
		if (activity != null && activity.getID() > 0)
			execute(trans, "update PRODUCTGROUPPERCUSTOMER set ACTIVE = 'N', SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ? " +
					"and PRODUCTGROUP_ID in (select PG.PRODUCTGROUP_ID from PRODUCTGROUP PG where PG.ACTIVITY_ID = ?)",
					new Object[] {Long.valueOf(trans.getSysUserID()), new Timestamp(System.currentTimeMillis()), Long.valueOf(customer.getID()),
							Long.valueOf(activity.getID())});
		else
			execute(trans, "update PRODUCTGROUPPERCUSTOMER set ACTIVE = 'N', SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ?",
					new Object[] {Long.valueOf(trans.getSysUserID()), new Timestamp(System.currentTimeMillis()), Long.valueOf(customer.getID())});
	}
}
