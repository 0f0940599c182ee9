/*
 * Reads and rewrites the set of transport articles linked to a customer in
 * CUSTOMERTRANSPORTARTICLE, a plain link table with no key or audit columns of its own. loadAll
 * collects the linked article keys first and then fills each article through pdTransportArticle.
 * storeAll replaces the whole set by deleting every link of the customer and inserting one row per
 * article given.
 */
package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import obvatia.bl.customer.CustomerTransportArticle;
import obvatia.bl.customer.TransportArticle;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * The transport articles a customer uses (CUSTOMERTRANSPORTARTICLE, a link of customer and
 * transport article).
 */
@Repository
public class PDCustomerTransportArticle extends PersistenceDelegate<CustomerTransportArticle> implements IPDCustomerTransportArticle
{
	/**
	 * Fills each TransportArticle that loadAll finds, by its key, in the same transaction.
	 */
	private IPDTransportArticle pdTransportArticle;

	public PDCustomerTransportArticle()
	{
		TABLENAME = "CUSTOMERTRANSPORTARTICLE";
	}

	/**
	 * The transport articles of the customer, loaded, by code.
	 */
	public ArrayList loadAll(Transaction trans, long customerID) throws ServerArchipelException
	{
		// Keys are gathered and the query is closed before any article is loaded, so no result set
		// stays open while loadInfo runs its own statements.
		ArrayList<Long> ids = new ArrayList<Long>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement("select CTA.TRANSPORTARTICLE_ID from CUSTOMERTRANSPORTARTICLE CTA, TRANSPORTARTICLE TA " +
					"where CTA.CUSTOMER_ID = ? and TA.TRANSPORTARTICLE_ID = CTA.TRANSPORTARTICLE_ID order by TA.CODE");
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			while (rs.next())
				ids.add(Long.valueOf(rs.getLong(1)));
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		ArrayList<TransportArticle> transportArticles = new ArrayList<TransportArticle>();
		for (Long id : ids)
		{
			TransportArticle ta = new TransportArticle(id.longValue());
			pdTransportArticle.loadInfo(trans, ta);
			transportArticles.add(ta);
		}
		return transportArticles;
	}

	/**
	 * The customer uses exactly the transport articles of the list afterwards.
	 */
	public void storeAll(Transaction trans, long customerID, ArrayList<TransportArticle> transportArticles) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			// The delete always runs, so a null or empty list leaves the customer with no
			// transport articles.
			stmt = trans.getConnection().prepareStatement("delete from CUSTOMERTRANSPORTARTICLE where CUSTOMER_ID = ?");
			stmt.setLong(1, customerID);
			stmt.executeUpdate();
			// The delete statement is closed and cleared before the insert is prepared, so the
			// finally block only closes the statement that is still open.
			DbUtils.close(stmt);
			stmt = null;
			if (transportArticles == null)
				return;
			stmt = trans.getConnection().prepareStatement("insert into CUSTOMERTRANSPORTARTICLE (CUSTOMER_ID, TRANSPORTARTICLE_ID) values (?, ?)");
			// One insert runs per element, in list order; an article listed twice gets two rows.
			for (TransportArticle ta : transportArticles)
			{
				stmt.setLong(1, customerID);
				stmt.setLong(2, ta.getID());
				stmt.executeUpdate();
			}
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
