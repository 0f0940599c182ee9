/*
 * Copies the product list rows that one customer has active today to a numbered range of other
 * customers. copyProductListPerCustomer loads the source rows once, using the query from sourceSql
 * and the values from sourceParams run through ids and customers. It then selects the target
 * customers in number order and, for each target, creates a copy of every source row starting
 * today. Depending on the flags it skips or first ends a matching existing row, and it can copy
 * the row's customer prices. The data access fields are filled by DependencyInjector in the
 * constructor and are used by every copy.
 */
package obvatia.bl.customer;

import java.io.FileWriter;
import java.io.IOException;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomerRentPrice;
import obvatia.dal.customer.IPDCustomerWashDiscount;
import obvatia.dal.customer.IPDCustomerWashPrice;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.DependencyInjector;
import obvatia.util.ProxyCallbackProgressListener;

/**
 * Copies the product list of one customer to other customers.
 */
public class ProductListPerCustomerAdditional
{
	private final Session session;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDCustomerWashPrice pdCustomerWashPrice;
	private IPDCustomerWashDiscount pdCustomerWashDiscount;
	private IPDCustomerRentPrice pdCustomerRentPrice;

	public ProductListPerCustomerAdditional(Session session)
	{
		this.session = session;
		// Until this call the four data access fields are null, so the injection must run before
		// any copy.
		DependencyInjector.injectDependencies(this);
	}

	/**
	 * Copies the rows of the source customer active today (of the product group unless all
	 * groups, of the product codes from through to unless all products, of the kinds asked:
	 * non garments, garments, sales, emblems, residential) to the customers with a number from
	 * minCustomerNo through maxCustomerNo (of the chain, market segment and default business unit
	 * when asked), from today on. With createOrCopy 1 only the rows a customer does not have yet
	 * are created; otherwise a row it has is ended yesterday and copied anew. With
	 * customerSpecificPrices the wash prices, wash discounts and rent prices of the source rows go
	 * with them. With canCommit the work is committed per customer. Each row copied is written to
	 * the log.
	 */
	public void copyProductListPerCustomer(Transaction trans, ProxyCallbackProgressListener proxyPL, FileWriter logProcessing, long fromCustomerID,
			long fromProductGroupID, boolean allProductGroups, boolean allProducts, String fromProductCode, String toProductCode, boolean nonGarments,
			boolean garments, boolean sales, boolean emblems, boolean residential, long minCustomerNo, long maxCustomerNo, boolean onlyChain, long chainID,
			boolean onlyMarketSegment, long marketSegmentID, boolean onlyBU, long businessUnitID, int createOrCopy, boolean customerSpecificPrices,
			boolean canCommit) throws ServerArchipelException
	{
		Date today = new Date(System.currentTimeMillis());
		ArrayList<ProductListPerCustomer> source = new ArrayList<ProductListPerCustomer>();
		// Source rows are loaded before the target loop, so every target receives the same set of
		// rows, in product code order.
		for (Long id : ids(trans, sourceSql(allProductGroups, allProducts, nonGarments, garments, sales, emblems, residential),
				sourceParams(fromCustomerID, today, allProductGroups, fromProductGroupID, allProducts, fromProductCode, toProductCode)))
		{
			ProductListPerCustomer plpc = new ProductListPerCustomer(id.longValue());
			pdProductListPerCustomer.loadInfo(trans, plpc);
			source.add(plpc);
		}
		ArrayList<Object> params = new ArrayList<Object>();
		params.add(Long.valueOf(minCustomerNo));
		params.add(Long.valueOf(maxCustomerNo));
		params.add(Long.valueOf(fromCustomerID));
		// The number range and the exclusion of the source customer are bound parameters. Chain,
		// segment and business unit are appended as literal numbers only when their flag is set.
		// Excluding the source customer keeps its own rows from being matched, ended and copied
		// onto itself.
		String targetSql = "select CUSTOMER_ID, CUSTOMERNUMBER from CUSTOMER where CUSTOMERNUMBER between ? and ? and CUSTOMER_ID <> ?" +
				(onlyChain ? " and CHAIN_ID = " + chainID : "") + (onlyMarketSegment ? " and MARKETSEGMENT_ID = " + marketSegmentID : "") +
				(onlyBU ? " and DEFAULTBUSINESSUNIT_ID = " + businessUnitID : "") + " order by CUSTOMERNUMBER";
		ArrayList<long[]> targets = customers(trans, targetSql, params.toArray());
		if (proxyPL != null)
			proxyPL.setNoOfUnitsBar(targets.size());
		for (long[] target : targets)
		{
			for (ProductListPerCustomer plpc : source)
			{
				// A match is a row active today for this target with the same product, size
				// definition and finishing method; existing is 1 for a match and -1 for none.
				long existing = pdProductListPerCustomer.getProductListPerCustomerLoadInfo(trans, today, target[0], plpc.getProduct().getID(),
						plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID()) == null ? -1 : 1;
				if (existing > 0 && createOrCopy == 1)
					continue;
				if (existing > 0)
				{
					// The match is looked up again here because the first lookup kept only whether
					// it was null. Its inactive date is set from today with -1 days, so it does
					// not overlap the copy that becomes active today.
					ProductListPerCustomer old = pdProductListPerCustomer.getProductListPerCustomerLoadInfo(trans, today, target[0], plpc.getProduct().getID(),
							plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID());
					old.setDateInactive(obvatia.util.ABSUtil.getDatePlusDays(today, -1));
					pdProductListPerCustomer.storeInfo(trans, old);
				}
				long sourceID = plpc.getID();
				// A fresh object is loaded from the source ID rather than changing plpc. Otherwise
				// the new customer and active date would carry over into the source rows used for
				// the next targets.
				ProductListPerCustomer copy = new ProductListPerCustomer(sourceID);
				pdProductListPerCustomer.loadInfo(trans, copy);
				copy.setCustomer(new Customer(target[0]));
				copy.setDateActive(today);
				// The new row's ID is the key that the wash price, wash discount and rent price
				// copies attach to, taken from the source row's ID.
				long newID = pdProductListPerCustomer.create(trans, copy);
				if (customerSpecificPrices)
				{
					pdCustomerWashPrice.copyCustomerWashPrice(trans, sourceID, newID);
					pdCustomerWashDiscount.copyCustomerWashDiscount(trans, sourceID, newID);
					pdCustomerRentPrice.copyCustomerRentPrice(trans, sourceID, newID);
				}
				// Each log line holds the target's customer number, then product, size definition
				// and finishing method IDs, separated by tabs.
				log(logProcessing, target[1] + "\t" + plpc.getProduct().getID() + "\t" + plpc.getSizeDefinition().getID() + "\t" + plpc.getFinishingMethod().getID());
			}
			// Committing per target keeps the customers finished so far when a later one fails.
			// Without canCommit, the caller decides when the whole transaction ends.
			if (canCommit)
				trans.commit();
			if (proxyPL != null)
				proxyPL.incrementBar();
		}
	}

	private static String sourceSql(boolean allProductGroups, boolean allProducts, boolean nonGarments, boolean garments, boolean sales, boolean emblems,
			boolean residential)
	{
		StringBuilder kinds = new StringBuilder();
		if (nonGarments)
			kinds.append(" or P.TYPEOFMERCHANDISE in (1, 3)");
		if (garments)
			kinds.append(" or P.TYPEOFMERCHANDISE = 2");
		if (residential)
			kinds.append(" or P.TYPEOFMERCHANDISE = 5");
		if (sales)
			kinds.append(" or PLPC.BILLINGMETHOD = 4");
		if (emblems)
			kinds.append(" or PLPC.EMBLEMTEMPLATE_ID is not null");
		// Kinds are joined with or, and substring(4) drops the leading " or ". Garments plus sales
		// gives "(P.TYPEOFMERCHANDISE = 2 or PLPC.BILLINGMETHOD = 4)". With no kind chosen, "1 =
		// 0" selects no rows.
		return "select PLPC.PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER PLPC, PRODUCT P where PLPC.CUSTOMER_ID = ? " +
				"and ? between PLPC.DATEACTIVE and PLPC.DATEINACTIVE and P.PRODUCT_ID = PLPC.PRODUCT_ID" +
				(allProductGroups ? "" : " and P.PRODUCTGROUP_ID = ?") + (allProducts ? "" : " and P.CODE between ? and ?") +
				(kinds.length() > 0 ? " and (" + kinds.substring(4) + ")" : " and 1 = 0") + " order by P.CODE";
	}

	/**
	 * Values must follow the placeholder order of sourceSql: customer, date, then the group unless
	 * all groups, then both codes unless all products.
	 */
	private static Object[] sourceParams(long fromCustomerID, Date today, boolean allProductGroups, long fromProductGroupID, boolean allProducts,
			String fromProductCode, String toProductCode)
	{
		ArrayList<Object> params = new ArrayList<Object>();
		params.add(Long.valueOf(fromCustomerID));
		params.add(today);
		if (!allProductGroups)
			params.add(Long.valueOf(fromProductGroupID));
		if (!allProducts)
		{
			params.add(fromProductCode);
			params.add(toProductCode);
		}
		return params.toArray();
	}

	private static ArrayList<Long> ids(Transaction trans, String sql, Object[] params) throws ServerArchipelException
	{
		ArrayList<Long> result = new ArrayList<Long>();
		for (long[] row : customers(trans, sql, params))
			result.add(Long.valueOf(row[0]));
		return result;
	}

	// the rows of the query as their first one or two numbers
	private static ArrayList<long[]> customers(Transaction trans, String sql, Object[] params) throws ServerArchipelException
	{
		ArrayList<long[]> result = new ArrayList<long[]>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			// A query with one column gets 0 as the second number, which ids ignores anyway.
			int n = rs.getMetaData().getColumnCount();
			while (rs.next())
				result.add(new long[] { rs.getLong(1), n > 1 ? rs.getLong(2) : 0 });
		}
		catch (SQLException e)
		{
			// If the handler returns, the rows read before the failure are returned.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	private static void log(FileWriter fw, String message)
	{
		// A null writer turns logging off.
		if (fw == null)
			return;
		try
		{
			fw.write(message + "\r\n");
			// Flushing after each line keeps the log current while a long copy runs.
			fw.flush();
		}
		catch (IOException e)
		{
			// A write failure is only logged, so the copying goes on.
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
	}
}
