package obvatia.dal.customer;

import obvatia.bl.customer.CustomerActivities;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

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

	public PDCustomerActivities()
	{
		TABLENAME = "CUSTOMERACTIVITIES";
	}

	/**
	 * The business unit that processes the customer's product; -1 when the customer has no
	 * activity for it.
	 */
	public long getProcessBUForProduct(Transaction trans, long customerID, long productID) throws ServerArchipelException
	{
		Object value = selectFirst(trans, "select CA.PROCESSBUSINESSUNIT_ID" + FROM_ACTIVITY_OF_PRODUCT, customerID, productID);
		return (value == null) ? -1 : ((Number)value).longValue();
	}

	/**
	 * The business unit that invoices the customer's product; -1 when the customer has no
	 * activity for it.
	 */
	public long getInvoiceBUForProduct(Transaction trans, long customerID, long productID) throws ServerArchipelException
	{
		Object value = selectFirst(trans, "select CA.INVOICEBUSINESSUNIT_ID" + FROM_ACTIVITY_OF_PRODUCT, customerID, productID);
		return (value == null) ? -1 : ((Number)value).longValue();
	}

	/**
	 * The business unit that processes the product of the product list row for its customer; -1
	 * when the customer has no activity for it.
	 */
	public long getProcessBUForPLPC(Transaction trans, long plpcID) throws ServerArchipelException
	{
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
			stmt = trans.getConnection().prepareStatement("select CA.CUTOFFDATE" + FROM_ACTIVITY_OF_PRODUCT);
			stmt.setLong(1, customerID);
			stmt.setLong(2, productID);
			rs = stmt.executeQuery();
			if (rs.next())
				return rs.getDate(1);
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

	/**
	 * The latest cut-off date of the customer's activities; null when none has one.
	 */
	public Date getMaxCutOffDate(Transaction trans, long id) throws ServerArchipelException
	{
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
	 * The first column of the first row of the query (its parameters in order); null when it
	 * returns no row.
	 */
	private Object selectFirst(Transaction trans, String sql, Object... params) throws ServerArchipelException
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
