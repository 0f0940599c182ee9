package obvatia.dal.customer;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerRepairPrice;
import obvatia.bl.customer.CustomerReplacementPrice;
import obvatia.bl.customer.CustomerSalesPrice;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralReplacementPrice;
import obvatia.bl.customer.GeneralSalesPrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.GenericRepairPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.RepairType;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

/**
 * @see IPricesPDHelper
 */
public class PricesPDHelper extends MethodObject implements IPricesPDHelper {
	/**
	 * Decides whether the ratification columns are selected and read in
	 * getAllCustomerReplacementSalesPrice.
	 */
	private boolean hasPriceRatification = false;

	/**
	 * Finds a replacement or sales price for a Product List Line per 
	 * Customer at a given point date.
	 * <p>
	 * Prices are returned as CustomerReplacementPrice or CustomerSalesPrice 
	 * objects depending on the set boolean flag. Special Size DEFAULT index 
	 * product prices are being taken into consideration, if no "normal" prices
	 * are found.<br>
	 * Therefor the following search algorithm is invoked:<br>
	 * <ol>
	 *		<li>Check for a valid price that is to be found for Customer and Product/Size
	 *          (e.g. PROD_1 | NORMALICE) <br>
	 *			insert C<Customer>, P<Product>, S<SizeDefinition> <br>
	 *			= P<Product>.TYPE & "|" & S<SizeDefinition>.CODE</li>
	 *		<li>Check if a Size DEFAULT index price is defined for Customer and 
	 *          Product <br>
	 *			insert C<Customer>, P<Product> <br>
	 *			= P<Product>.TYPE & "|" & {*}</li>
	 *		<li>Returns null if no price is found!</li>
	 * </ol>
	 * </p>
	 * 
	 * @param plpc ProductListPerCustomer to get price for.
	 * @param date Date to get price for.
	 * @param replacement If an replacement (true) or a sales price 
	 * 	(false) is searched.
	 * @param searchPriorTo If enabled, the lookup may search before the given
	 * 	date if it is not found directly.
	 * @param searchAny If enabled, the lookup may search for a price of the 
	 * 	last possibility.
	 * @return Requested "normal" or Size DEFAULT price, null if none is found.
	 * @throws ServerArchipelException
	 */
	public GenericPrice findCustomerReplacementSalesPrice(Transaction trans,
		ProductListPerCustomer plpc, java.sql.Date date, boolean replacement,
		boolean searchPriorTo, boolean searchAny) throws ServerArchipelException 
	{
		ResultSet rs = null;
		PreparedStatement stmt = null;

		try {
			// The statement builder is not shown, and the flags are passed straight through. The
			// first row it yields is the chosen price.
			stmt = this.selectCustomerReplacementSalesPrice(trans, plpc, date, 
				replacement, searchPriorTo, searchAny);
			rs = stmt.executeQuery();
			if (rs.next()) {
				GenericPrice po = null;
				if (replacement) {
					CustomerReplacementPrice crp = 
						new CustomerReplacementPrice(rs.getLong(1));
					crp.setPrice(rs.getDouble(2));
					crp.setStartDate(rs.getDate(3));
					crp.setCustomerID(plpc.getCustomerID());
					crp.setProduct(plpc.getProduct());
					// The size is taken from the row, because it may be the star size rather than
					// the line's own size.
					crp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
					po = crp;
				} else {
					CustomerSalesPrice csp = 
						new CustomerSalesPrice(rs.getLong(1));
					csp.setPrice(rs.getDouble(2));
					csp.setStartDate(rs.getDate(3));
					csp.setCustomerID(plpc.getCustomerID());
					csp.setProduct(plpc.getProduct());
					csp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
					po = csp;
				}

				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));

				return po;
			} else {
				return null;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Finds a customer sales price with amount filter.
	 *
	 * @param plpc ProductListPerCustomer to get price for.
	 * @param date Date to get price for.
	 * @param qty Volume quantity filter to get price for.
	 * @return CustomerSalesPrice, null if none is found.
	 * @throws ServerArchipelException
	 */
	public GenericPrice findCustomerSalesPriceWithVolume(Transaction trans,
			ProductListPerCustomer plpc, java.sql.Date date, int qty) 
		throws ServerArchipelException
	{
		Connection con = trans.getConnection();

		ResultSet rs = null;
		PreparedStatement stmt = null;
		String sqlStatement = "";

		try {
			// Within one branch, rows are ordered by VOLUMEPRICE descending and then by STARTDATE
			// descending. The first row is therefore the highest volume threshold not above qty,
			// and among those the newest start on or before date. Example: with thresholds 0, 10
			// and 50 and qty 25, the row with threshold 10 wins.
			sqlStatement = "select CUSTOMERSALESPRICE_ID,\n" +
				"       PRICE,\n" +
				"       STARTDATE,\n" +
				"       SYSTEMUSER_ID,\n" +
				"       TIMESTAMP,\n" +
				"       SIZEDEFINITION_ID,\n" +
				"       VOLUMEPRICE,\n" +
				"       1\n" +
				"  from CUSTOMERSALESPRICE\n" +
				" where CUSTOMER_ID = ?\n" +
				"   and PRODUCT_ID = ?\n" +
				"   and SIZEDEFINITION_ID = ?\n" +
				"   and STARTDATE <= ?\n" +
				"   and VOLUMEPRICE <= ?\n" +
				"UNION ALL\n" +
				"select CUSTOMERSALESPRICE_ID,\n" +
				"       PRICE,\n" +
				"       STARTDATE,\n" +
				"       SYSTEMUSER_ID,\n" +
				"       TIMESTAMP,\n" +
				"       SIZEDEFINITION_ID,\n" +
				"       VOLUMEPRICE,\n" +
				"       2\n" +
				"  from CUSTOMERSALESPRICE\n" +
				" where CUSTOMER_ID = ?\n" +
				"   and PRODUCT_ID = ?\n" +
				"   and SIZEDEFINITION_ID = ?\n" + 
				"   and STARTDATE <= ?\n" +
				"   and VOLUMEPRICE <= ?\n" +
				" order by 8 asc, VOLUMEPRICE desc, 3 desc";
			// Both branches of the UNION use the same customer, product, date and quantity bounds;
			// branch 1 matches the line's own size and branch 2 the special star size. Ordering by
			// the constant column 8 first puts every exact-size row ahead of any star-size row, so
			// the star price is used only when no exact-size price qualifies.
			stmt = con.prepareStatement(sqlStatement);

			// The parameters must be bound in the exact order of the ten placeholders. The first
			// five belong to the exact-size branch and the last five to the star-size branch, and
			// only the size id differs between them.
			int idx = 1;
			stmt.setLong(idx++, plpc.getCustomerID());
			stmt.setLong(idx++, plpc.getProduct().getID());
			stmt.setLong(idx++, plpc.getSizeDefinition().getID());
			stmt.setDate(idx++, date);
			stmt.setInt(idx++, qty);
			stmt.setLong(idx++, plpc.getCustomerID());
			stmt.setLong(idx++, plpc.getProduct().getID());
			stmt.setLong(idx++, this.getSpecialSizeStarID());
			stmt.setDate(idx++, date);
			stmt.setInt(idx++, qty);
			rs = stmt.executeQuery();

			if (!rs.next()) {
				return null;
			}
			
			// The columns are read by position, so the select list order is a contract here.
			// Column 8, the branch marker, is only used for ordering and is never read back.
			idx = 1;
			CustomerSalesPrice csp = new CustomerSalesPrice(rs.getLong(idx++));
			csp.setPrice(rs.getDouble(idx++));
			csp.setStartDate(rs.getDate(idx++));
			csp.setCustomerID(plpc.getCustomerID());
			csp.setProduct(plpc.getProduct()); 
			csp.setSystemUserID(rs.getLong(idx++));
			csp.setTimestamp(rs.getTimestamp(idx++));
			csp.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
			csp.setVolume(rs.getInt(idx++));
			return csp;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Finds replacement or sales prices for a Product List Line per 
	 * Customer at a given date interval.
	 * <p>
	 * Prices are returned as PersistentObjects depending on the set boolean flag.
	 * Special Size DEFAULT index product prices are being taken into 
	 * consideration, if no "normal" prices are found.<br>
	 * Therefor the following search algorithm is invoked:
	 * <ol>
	 *		<li>Check for a valid price that is to be found for Customer and Product/Size
	 *          (e.g. PROD_1 | NORMALICE) <br>
	 *			insert C<Customer>, P<Product>, S<SizeDefinition>, <br>
	 *			= P<Product>.TYPE & "|" & S<SizeDefinition>.CODE</li>
	 *		<li>Check if a Size DEFAULT index price is defined for Customer and 
	 *          Product <br>
	 *			insert C<Customer>, P<Product>, <br>
	 *			= P<Product>.TYPE & "|" & {*}</li>
	 *		<li>Returns an empty ArrayList if no price is found!</li>
	 * </ol>
	 * </p>
	 * 
	 * @param plpc ProductListPerCustomer to get price for.
	 * @param date Date to get price for.
	 * @param replacement If an replacement (true) or a sales price 
	 * 	(false) is searched.
	 * @param searchPriorTo If enabled, the lookup may search before the given
	 * 	date if it is not found directly.
	 * @param searchAny If enabled, the lookup may search for a price of the 
	 * 	last possibility.
	 * @param endDate End date of the interval.
	 * @return Requested ArrayList with "normal" or Size DEFAULT PersistentObjects, empty 
	 * 	list if none is found.
	 * @throws ServerArchipelException
	 */
	public ArrayList findCustomerReplacementSalesPrice(Transaction trans,
		ProductListPerCustomer plpc, java.sql.Date date,	boolean replacement,
		boolean searchPriorTo, boolean searchAny,
		java.sql.Date endDate) throws ServerArchipelException 
	{
		ResultSet rs = null;
		PreparedStatement stmt = null;

		try {
			// The query runs up to endDate, not date, and rows come newest first within each size
			// branch. Rows are collected until the first one that starts before date. That row is
			// the price already in force when the interval begins.
			stmt = this.selectCustomerReplacementSalesPrice(trans, plpc, endDate, 
				replacement, searchPriorTo, searchAny);
			rs = stmt.executeQuery();
			
			GenericPrice po = null;
			ArrayList result = new ArrayList();
			boolean found = false;
			Date dt = null;

			// The loop stops after adding the first price that starts strictly before date.
			// Example: for the interval Mar 1 to Mar 31 with starts Mar 20, Mar 1 and Feb 10, all
			// three are returned, because Mar 1 is not before Mar 1. Since the exact-size rows
			// precede the star rows, exact prices with no earlier start let the loop continue into
			// the star-size rows.
			while (rs.next() && !found) {
				dt = rs.getDate(3);
				
				if (replacement) {
					CustomerReplacementPrice crp = 
						new CustomerReplacementPrice(rs.getLong(1));
					crp.setPrice(rs.getDouble(2));
					crp.setStartDate(dt);
					crp.setCustomerID(plpc.getCustomerID());
					crp.setProduct(plpc.getProduct()); 
					crp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
					po = crp;
				} else {
					CustomerSalesPrice csp = 
						new CustomerSalesPrice(rs.getLong(1));
					csp.setPrice(rs.getDouble(2));
					csp.setStartDate(dt);
					csp.setCustomerID(plpc.getCustomerID());
					csp.setProduct(plpc.getProduct());
					csp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
					po = csp;
				}

				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));
				result.add(po);
				
				// Stop after the first price starting before date.
				if (ABSUtil.compareSQLDates(dt, date) < 0) {
					found = true;
				}
			}

			return result;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Prepare sql command for general replacement prices
	 * @param trans
	 * @param generalPriceList
	 * @param plpc
	 * @param date
	 * @param replacement
	 * @return Prepared statement with all parameters set, null on error.
	 * @throws ServerArchipelException
	 */
	private PreparedStatement selectGeneralReplacementSalesPrice(Transaction trans,
			GeneralPriceList generalPriceList,
			ProductListPerCustomer plpc, java.sql.Date date, boolean replacement) 
	throws ServerArchipelException {

		Connection con = trans.getConnection();

		PreparedStatement stmt = null;
		// The table and id column names are built from this text, so only the two fixed values
		// ever reach the SQL. Parameters still carry every caller-supplied value.
		String text = (replacement ? "REPLACEMENT" : "SALES");

		try {
			String sqlStatement =
			"select GENERAL" + text + "PRICE_ID, PRICE, " +
				"STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, 1 " +
			"from GENERAL" + text + "PRICE " +
			"where GENERALPRICELIST_ID = ? and " +
				"PRODUCT_ID = ? and " +
				"SIZEDEFINITION_ID = ? and " +
				"STARTDATE <= ? " +
			" UNION ALL " +
			"select GENERAL" + text + "PRICE_ID, PRICE, " +
				"STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, 2 " +
			"from GENERAL" + text + "PRICE " +
			"where GENERALPRICELIST_ID = ? and " +
				"PRODUCT_ID = ? and " +
				"SIZEDEFINITION_ID = ? and " +
				"STARTDATE <= ? " +
			"order by 7 asc, 3 desc";
			
			// The two branches differ only in the size id. Ordering by the constant column 7 lets
			// the exact-size row win over the star-size row, and within a branch the latest
			// STARTDATE on or before date comes first.
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, generalPriceList.getID());
			stmt.setLong(index++, plpc.getProduct().getID());
			stmt.setLong(index++, plpc.getSizeDefinition().getID());
			stmt.setDate(index++, date);
			stmt.setLong(index++, generalPriceList.getID());
			stmt.setLong(index++, plpc.getProduct().getID());
			stmt.setLong(index++, this.getSpecialSizeStarID());
			stmt.setDate(index++, date);
			
			return stmt;
			
		} catch (Exception e) {
			// The error is routed to ExceptionHandlerServer and null is returned. Callers then
			// call executeQuery on the result inside their own try block.
			ExceptionHandlerServer.handle(e);
			return null;
		}
	}

	/**
	 * Finds a general sales price with amount filter.
	 *
	 * @param plpc ProductListPerCustomer to get price for.
	 * @param date Date to get price for.
	 * @param qty Volume quantity filter to get price for.
	 * @return GenericPrice, null if none is found.
	 * @throws ServerArchipelException
	 */
	private GenericPrice findGeneralSalesPriceWithVolume(Transaction trans,
			GeneralPriceList generalPriceList,
			ProductListPerCustomer plpc, java.sql.Date date, int qty) 
		throws ServerArchipelException
	{
		Connection con = trans.getConnection();

		ResultSet rs = null;
		PreparedStatement stmt = null;
		String sqlStatement = "";

		try {
			sqlStatement = "select GENERALSALESPRICE_ID,\n" +
				"       PRICE,\n" +
				"       STARTDATE,\n" +
				"       SYSTEMUSER_ID,\n" +
				"       TIMESTAMP,\n" +
				"       SIZEDEFINITION_ID,\n" +
				"       VOLUMEPRICE,\n" +
				"       1\n" +
				"  from GENERALSALESPRICE\n" + 
				" where GENERALPRICELIST_ID = ?\n" +
				"   and PRODUCT_ID = ?\n" +
				"   and SIZEDEFINITION_ID = ?\n" +
				"   and STARTDATE <= ?\n" +
				"   AND VOLUMEPRICE <= ?\n" +
				"UNION ALL\n" +
				"select GENERALSALESPRICE_ID,\n" +
				"       PRICE,\n" +
				"       STARTDATE,\n" +
				"       SYSTEMUSER_ID,\n" +
				"       TIMESTAMP,\n" +
				"       SIZEDEFINITION_ID,\n" +
				"       VOLUMEPRICE,\n" +
				"       2\n" +
				"  from GENERALSALESPRICE\n" + 
				" where GENERALPRICELIST_ID = ?\n" +
				"   and PRODUCT_ID = ?\n" +
				"   and SIZEDEFINITION_ID = ?\n" + 
				"   and STARTDATE <= ?\n" +
				"   AND VOLUMEPRICE <= ?\n" +
				" order by 8 asc, VOLUMEPRICE desc, 3 desc";
			// This query has the same shape as the customer volume query, but it is keyed by price
			// list instead of customer. The exact size is preferred over the star size, then the
			// highest volume threshold not above qty, then the newest start date.
			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, generalPriceList.getID());
			stmt.setLong(idx++, plpc.getProduct().getID());
			stmt.setLong(idx++, plpc.getSizeDefinition().getID());
			stmt.setDate(idx++, date);
			stmt.setInt(idx++, qty);
			stmt.setLong(idx++, generalPriceList.getID());
			stmt.setLong(idx++, plpc.getProduct().getID());
			stmt.setLong(idx++, this.getSpecialSizeStarID());
			stmt.setDate(idx++, date);
			stmt.setInt(idx++, qty);
			rs = stmt.executeQuery();

			if (!rs.next()) {
				return null;
			}
			
			idx = 1;
			GeneralSalesPrice gsp = new GeneralSalesPrice(rs.getLong(idx++));
			gsp.setPrice(rs.getDouble(idx++));
			gsp.setStartDate(rs.getDate(idx++));
			gsp.setGeneralPriceList(generalPriceList);
			gsp.setProduct(plpc.getProduct()); 
			gsp.setSystemUserID(rs.getLong(idx++));
			gsp.setTimestamp(rs.getTimestamp(idx++));
			gsp.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
			gsp.setVolume(rs.getInt(idx++));
			return gsp;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Finds a general replacement or sales price for a Product List Line per 
	 * Customer at a given point date.
	 * 
	 * @param plpc ProductListPerCustomer to get price for.
	 * @param date Date to get price for.
	 * @param replacement If an replacement (true) or a sales price 
	 * 	(false) is searched.
	 * @return Requested "normal" or Size DEFAULT GenericPrice, null if none is found.
	 * @throws ServerArchipelException
	 */
	private GenericPrice findGeneralReplacementSalesPrice(Transaction trans,
			GeneralPriceList generalPriceList,
			ProductListPerCustomer plpc, java.sql.Date date, 
			boolean replacement) 
		throws ServerArchipelException 
	{
		ResultSet rs = null;
		PreparedStatement stmt = null;

		// Caching
		Object cacheKey = "#" + GenericPrice.class + "#" + generalPriceList.getID() + 
			"#" + plpc.getID() + "#" +	date.toString() + "#" + replacement + "#";
		// Only lines with a positive id are looked up or stored. An unsaved line has an id of 0 or
		// less, and it could collide with other unsaved lines under the same key.
		if (plpc.getID() > 0) { 
			try {
				// A cache failure is only logged, and the lookup then falls through to the
				// database. A broken cache never fails the price lookup.
				if (trans.isCaching() &&
					trans.getCacheManager().getCache(5).isCached(cacheKey)) 
				{
					return (GenericPrice) trans.getCacheManager()
						.getCache(5).get(cacheKey);
				}				
			} catch (Exception ex) {
				ExceptionHandlerServer.addToLogOnly(ex.toString());
			}
		}

		try {
			stmt = this.selectGeneralReplacementSalesPrice(trans, generalPriceList,
				plpc, date, replacement);
			rs = stmt.executeQuery();
			if (rs.next()) {
				GenericPrice po = null;
				if (replacement) {
					GeneralReplacementPrice grp = 
						new GeneralReplacementPrice(rs.getLong(1));
					grp.setPrice(rs.getDouble(2));
					grp.setStartDate(rs.getDate(3));
					grp.setGeneralPriceList(generalPriceList);
					grp.setProduct(plpc.getProduct());
					grp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
					po = grp;
				} else {
					GeneralSalesPrice gsp = 
						new GeneralSalesPrice(rs.getLong(1));
					gsp.setPrice(rs.getDouble(2));
					gsp.setStartDate(rs.getDate(3));
					gsp.setGeneralPriceList(generalPriceList);
					gsp.setProduct(plpc.getProduct());
					gsp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
					po = gsp;
				}

				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));

				// Caching
				try {
					if (trans.isCaching()) {
						// Real id given?
						if (plpc.getID() > 0) {
							trans.getCacheManager()
								.getCache(5)
								.addToCache(cacheKey, po);
						}
					}
				} catch (Exception ex) {
					ExceptionHandlerServer.addToLogOnly(ex.toString());
				}

				return po;
			} else {
				return null;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Finds general replacement or sales prices for a Product List Line per 
	 * Customer at a given date interval.
	 * <p>
	 * Prices are returned as GenericPrice depending on the set boolean flag.
	 * Special Size DEFAULT index product prices are being taken into 
	 * consideration, if no "normal" prices are found.<br>
	 * Therefor the following search algorithm is invoked:
	 * <ol>
	 *		<li>Check for a valid price that is to be found for the price list and Product/Size
	 *          (e.g. PROD_1 | NORMALICE) <br>
	 *			= P<Product>.TYPE & "|" & S<SizeDefinition>.CODE</li>
	 *		<li>Check if a Size DEFAULT index price is defined for the price list and 
	 *          Product <br>
	 *			= P<Product>.TYPE & "|" & {*}</li>
	 *		<li>Returns an empty ArrayList if no price is found!</li>
	 * </ol>
	 * </p>
	 * 
	 * @param plpc ProductListPerCustomer to get price for.
	 * @param date Date to get price for.
	 * @param replacement If an replacement (true) or a sales price 
	 * 	(false) is searched.
	 * @param endDate End date of the interval.
	 * @return Requested ArrayList with "normal" or Size DEFAULT GenericPrices, empty 
	 * 	list if none is found.
	 * @throws ServerArchipelException
	 */
	private ArrayList findGeneralReplacementSalesPrice(Transaction trans,
		GeneralPriceList generalPriceList, ProductListPerCustomer plpc,
		java.sql.Date date,	boolean replacement,
		java.sql.Date endDate) throws ServerArchipelException 
	{
		ResultSet rs = null;
		PreparedStatement stmt = null;

		try {
			// The interval variant passes endDate as the upper STARTDATE bound, so every price
			// starting inside the interval is included.
			stmt = this.selectGeneralReplacementSalesPrice(trans, generalPriceList,
				plpc, endDate, replacement);
			rs = stmt.executeQuery();
			
			GenericPrice po = null;
			ArrayList result = new ArrayList();
			boolean found = false;
			Date dt = null;

			// This is the same cut-off rule as the customer interval lookup. Collection ends with
			// the first start date strictly before date, and the list may be empty.
			while (rs.next() && !found) {
				dt = rs.getDate(3);
				
				if (replacement) {
					GeneralReplacementPrice grp = 
						new GeneralReplacementPrice(rs.getLong(1));
					grp.setPrice(rs.getDouble(2));
					grp.setStartDate(dt);
					grp.setGeneralPriceList(generalPriceList);
					grp.setProduct(plpc.getProduct()); 
					grp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
					po = grp;
				} else {
					GeneralSalesPrice gsp = 
						new GeneralSalesPrice(rs.getLong(1));
					gsp.setPrice(rs.getDouble(2));
					gsp.setStartDate(dt);
					gsp.setGeneralPriceList(generalPriceList);
					gsp.setProduct(plpc.getProduct());
					gsp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
					po = gsp;
				}

				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));
				result.add(po);

				// Stop after the first price starting before date.
				if (ABSUtil.compareSQLDates(dt, date) < 0) {
					found = true;
				}
			}

			return result;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Returns all prices for a CustomerID and Product/SizeDefinition.
	 * <p>The return type is an CustomerReplacementPrices/CustomerSalesPrices
	 * ArrayList.</p>
	 * <p>
	 * In case of a replacement price request it is important to remark that 
	 * these prices are the prices used for invoices and may differ from the 
	 * POS prices!
	 * </p>
	 * 
	 * @param trans Transaction to be used in search.
	 * @param plpc ProductListPerCustomer to get prices for.
	 * @param replacement If an replacement (true) or a sales price 
	 * 	(false) are searched.
	 * @return Requested CustomerReplacementPrices/CustomerSalesPrices, empty 
	 * list if none is found.
	 * @throws ServerArchipelException
	 */
	public ArrayList getAllCustomerReplacementSalesPrice(Transaction trans,
			ProductListPerCustomer plpc, boolean replacement) 
		throws ServerArchipelException 
	{
		Connection con = trans.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		String text = (replacement ? "REPLACEMENT" : "SALES");

		// Without a product or size there is nothing to bind, so an empty list is returned rather
		// than null.
		if (plpc.getProduct() == null || plpc.getSizeDefinition() == null) {
			return new ArrayList();
		}
		
		try {
			String sqlStatement = 
				"select CUSTOMER" + text + "PRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP ";
			// The column positions shift by one when VOLUMEPRICE is present. Sales rows read
			// creation data from 7 and 8, and ratification data from 9 to 11. Replacement rows
			// read these one position earlier.
			if (!replacement) { 
				sqlStatement += " , VOLUMEPRICE "; 
			}
			// The ratification columns are selected only when hasPriceRatification() is true. The
			// reads further down are guarded by the same check, so the positions stay consistent.
			sqlStatement += (" , CREATIONUSER_ID \n , CREATIONTIMESTAMP \n" + 
				(this.hasPriceRatification() ? " , RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP " : "") + 
				"from CUSTOMER" + text + "PRICE " +
				"where CUSTOMER_ID = ? and " +
				"PRODUCT_ID = ? and " +
				"SIZEDEFINITION_ID = ? ");
				
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plpc.getCustomerID());
			stmt.setLong(2, plpc.getProduct().getID());
			stmt.setLong(3, plpc.getSizeDefinition().getID());
			rs = stmt.executeQuery();

			// The fetch size is only a capacity hint for the list. It does not limit the number of
			// rows read.
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				PersistentObject po = null;
				if (replacement) {
					CustomerReplacementPrice crp = 
						new CustomerReplacementPrice(rs.getLong(1));
					crp.setPrice(rs.getDouble(2));
					crp.setStartDate(rs.getDate(3));
					crp.setCustomerID(plpc.getCustomerID());
					crp.setProduct(plpc.getProduct());
					// The size is taken from the product list line, because this query filters on
					// that exact size and returns no star-size rows.
					crp.setSizeDefinition(plpc.getSizeDefinition());
					crp.setCreationUserID(rs.getLong(6));
					crp.setCreationTimestamp(rs.getTimestamp(7));
					if (this.hasPriceRatification()) {
						crp.setRatificationStartDate(rs.getDate(8));
						crp.setRatificationUserID(rs.getLong(9));
						crp.setRatificationTimestamp(rs.getTimestamp(10));
					}
					
					po = crp;
				} else {
					CustomerSalesPrice csp =
						new CustomerSalesPrice(rs.getLong(1));
					csp.setPrice(rs.getDouble(2));
					csp.setStartDate(rs.getDate(3));
					csp.setCustomerID(plpc.getCustomerID());
					csp.setProduct(plpc.getProduct());
					csp.setSizeDefinition(plpc.getSizeDefinition());
					csp.setVolume(rs.getInt(6));
					csp.setCreationUserID(rs.getLong(7));
					csp.setCreationTimestamp(rs.getTimestamp(8));
					if (this.hasPriceRatification()) {
						csp.setRatificationStartDate(rs.getDate(9));
						csp.setRatificationUserID(rs.getLong(10));
						csp.setRatificationTimestamp(rs.getTimestamp(11));
					}
					
					po = csp;
				}
						
				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));
				al.add(po);
			}
		} catch (Exception e) {
			// On error the exception is handled, and whatever was collected so far is returned.
			// The result is null if the failure came before the list was created.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return al;
	}
	
	/**
	 * Finds a CustomerRepairPrice for a RepairType and a Customer at a 
	 * given date, only considering prices starting on or before the date.
	 * 
	 * @param repairType RepairType to find the CustomerRepairPrice for.
	 * @param customer Customer to find the CustomerRepairPrice for.
	 * @param date Date to find the CustomerRepairPrice for.
	 * @return CustomerRepairPrice for dependent Objects with StartDate 
	 *  the closest date before the given date
	 * @throws ServerArchipelException
	 */
	private GenericRepairPrice findCustomerRepairPrice(Transaction trans,
			RepairType repairType, Customer customer, java.sql.Date date) 
		throws ServerArchipelException 
	{
		// Delegates with searchPriorTo set to true, so only prices starting on or before date are
		// considered.
		return this.findCustomerRepairPrice(trans, repairType, customer, date, true);	
	}
	
	/**
	 * Finds a CustomerRepairPrice for a RepairType and a Customer at a 
	 * given date.
	 * 
	 * @param repairType RepairType to find the CustomerRepairPrice for.
	 * @param customer Customer to find the CustomerRepairPrice for.
	 * @param date Date to find the CustomerRepairPrice for.
	 * @param searchPriorTo Searching only prior to given date or full range?
	 * @return CustomerRepairPrice for dependent Objects with StartDate 
	 *  the closest date before the given date
	 * @throws ServerArchipelException
	 */
	public GenericRepairPrice findCustomerRepairPrice(Transaction trans,
		RepairType repairType, Customer customer, java.sql.Date date, boolean searchPriorTo) 
	throws ServerArchipelException 
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			Connection con = trans.getConnection();
			String sqlStatement = 
				"select CUSTOMERREPAIRPRICE_ID, PRICE, PRICEPERMINUTE, " +
					"STARTDATE, SYSTEMUSER_ID, TIMESTAMP " +
				" from CUSTOMERREPAIRPRICE " +
				"where CUSTOMER_ID = ? and " +
					"REPAIRTYPE_ID = ? ";
			// When searchPriorTo is false, the date is neither bound nor used. The newest price
			// overall is returned, even one that starts after date.
			if (searchPriorTo) {
				sqlStatement += "and STARTDATE <= ? ";
			}
			sqlStatement += "order by STARTDATE desc";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customer.getID());
			stmt.setLong(2, repairType.getID());
			// Placeholder 3 exists only when the date clause was appended. Binding it otherwise
			// would fail against a statement with just two parameters.
			if (searchPriorTo) {
				stmt.setDate(3, date);
			}			
			rs = stmt.executeQuery();
			if (rs.next()) {
				CustomerRepairPrice crp = new CustomerRepairPrice(rs.getLong(1));
				crp.setPrice(rs.getDouble(2));
				crp.setPricePerMinute(rs.getDouble(3));
				crp.setStartDate(rs.getDate(4));
				crp.setCustomer(customer);
				crp.setRepairType(repairType);
				crp.setSystemUserID(rs.getLong(5));
				crp.setTimestamp(rs.getTimestamp(6));

				return crp;
			} else {
				return null;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
}
