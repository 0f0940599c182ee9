/*
 * Propagates an added, changed or removed price list of a master account to every customer whose
 * MASTERACCOUNT_ID points to it, except the master account's own row. inheritPriceListMA reads the
 * customer IDs once, then works on each customer in turn. It either creates a copy of the new row
 * (copyFor), or finds the customer's matching row by the general price list, price type and active
 * date of the old row (findPriceList) and then removes or overwrites it. All statements run on the
 * caller's Transaction, which this class does not commit. An optional callback advances one
 * progress unit per customer.
 */
package obvatia.bl.customer;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDPriceListPerCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.DependencyInjector;
import obvatia.util.ProxyCallbackProgressListener;

/**
 * Passes a change of a price list of a master account on to the customers of the master account
 * (those that use it, CUSTOMER.MASTERACCOUNT_ID): an added price list is added to each of them,
 * a changed one is changed where they have the old one, a removed one is removed where they have
 * it.
 */
public class InheritPriceListFromMAInterface
{
	private final Session session;
	/**
	 * Filled by DependencyInjector.injectDependencies in the constructor, not by a setter here.
	 */
	private IPDPriceListPerCustomer pdPriceListPerCustomer;

	public InheritPriceListFromMAInterface(Session session)
	{
		this.session = session;
		DependencyInjector.injectDependencies(this);
	}

	/**
	 * The flags are checked in the order add, delete, update, so add wins over the others. Add
	 * needs plpc. Delete and update need plpcOld to find the row, and update also needs plpc for
	 * the new values. With all flags false, only the progress bar advances.
	 */
	public void inheritPriceListMA(Transaction trans, boolean add, boolean update, boolean delete, CallbackObject pl, PriceListPerCustomer plpcOld,
			PriceListPerCustomer plpc) throws ServerArchipelException
	{
		ProxyCallbackProgressListener proxyPL = pl == null ? null : new ProxyCallbackProgressListener(pl);
		// The master account is the customer of whichever row is given, the new one first, so a
		// removal can pass plpc as null.
		long masterAccountID = (plpc != null ? plpc : plpcOld).getCustomer().getID();
		ArrayList<Long> customers = getCustomersOfMasterAccount(trans, masterAccountID);
		if (proxyPL != null)
		{
			proxyPL.startProcess();
			proxyPL.setNoOfUnitsBar(customers.size());
		}
		for (Long customerID : customers)
		{
			if (add)
			{
				PriceListPerCustomer copy = copyFor(plpc, customerID.longValue());
				pdPriceListPerCustomer.create(trans, copy);
			}
			else
			{
				// A customer without a matching row (id -1, also after a handled SQL error) is
				// skipped and not given one; e.g. on update, a customer with no such row still has
				// none afterwards.
				long id = findPriceList(trans, customerID.longValue(), plpcOld);
				if (id > 0)
				{
					if (delete)
						pdPriceListPerCustomer.remove(trans, id);
					else if (update)
					{
						PriceListPerCustomer copy = copyFor(plpc, customerID.longValue());
						// Reusing the found ID makes storeInfo overwrite the customer's existing
						// row instead of adding a second one.
						copy.setID(id);
						pdPriceListPerCustomer.storeInfo(trans, copy);
					}
				}
			}
			if (proxyPL != null)
				proxyPL.incrementBar();
		}
		if (proxyPL != null)
			proxyPL.endProcess(session);
	}

	// the price list of the master account as the customer's own
	private static PriceListPerCustomer copyFor(PriceListPerCustomer plpc, long customerID)
	{
		// Only the general price list, type, priority and active/inactive dates are carried over.
		// No ID is set here, and startDate/endDate are not copied.
		PriceListPerCustomer copy = new PriceListPerCustomer();
		copy.setGeneralPriceList(plpc.getGeneralPriceList());
		copy.setCustomer(new Customer(customerID));
		copy.setPriceType(plpc.getPriceType());
		copy.setPriority(plpc.getPriority());
		copy.setDateActive(plpc.getDateActive());
		copy.setDateInactive(plpc.getDateInactive());
		return copy;
	}

	private ArrayList<Long> getCustomersOfMasterAccount(Transaction trans, long masterAccountID) throws ServerArchipelException
	{
		ArrayList<Long> result = new ArrayList<Long>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The second parameter excludes the master account's own row in case its
			// MASTERACCOUNT_ID names itself; ordering by ID keeps the processing order fixed.
			stmt = trans.getConnection().prepareStatement("select CUSTOMER_ID from CUSTOMER where MASTERACCOUNT_ID = ? and CUSTOMER_ID <> ? order by CUSTOMER_ID");
			stmt.setLong(1, masterAccountID);
			stmt.setLong(2, masterAccountID);
			rs = stmt.executeQuery();
			while (rs.next())
				result.add(Long.valueOf(rs.getLong(1)));
		}
		catch (SQLException e)
		{
			// If the handler returns instead of throwing, the caller gets the IDs read up to the
			// error.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	// the customer's row of the same general price list, price type and start as the old one
	private long findPriceList(Transaction trans, long customerID, PriceListPerCustomer old) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// DATEACTIVE is part of the match, so a customer row with the same list and type but
			// another start date is left alone.
			stmt = trans.getConnection().prepareStatement("select PRICELISTPERCUSTOMER_ID from PRICELISTPERCUSTOMER where CUSTOMER_ID = ? " +
					"and GENERALPRICELIST_ID = ? and PRICETYPE = ? and DATEACTIVE = ?");
			stmt.setLong(1, customerID);
			stmt.setLong(2, old.getGeneralPriceList().getID());
			stmt.setShort(3, old.getPriceType());
			stmt.setDate(4, old.getDateActive());
			rs = stmt.executeQuery();
			// When several rows qualify, only the first one returned is used; -1 means none.
			return rs.next() ? rs.getLong(1) : -1;
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			return -1;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
}
