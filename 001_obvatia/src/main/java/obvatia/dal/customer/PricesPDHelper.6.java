package obvatia.dal.customer;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.CustomerImageCarePrice;
import obvatia.bl.customer.CustomerWashDiscount;
import obvatia.bl.customer.CustomerWashPrice;
import obvatia.bl.customer.GeneralDiscountList;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralWashDiscount;
import obvatia.bl.customer.GeneralWashPrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.SizeDefinition;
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
 * Prices and discounts are read through this class. The two COG flags are only ever read here and
 * steer which PRICETYPE is asked for in the general wash lookup.
 */
public class PricesPDHelper extends MethodObject implements IPricesPDHelper {

	private boolean washCOGPriceSeparate = false;
	private boolean washCOGPrice = false;
	private boolean hasPriceRatification;

	/**
	 * Builds the statement for general wash prices/discounts. The four
	 * unions cover exact size/finishing, any size, any finishing and both
	 * any, in that order of precedence.
	 */
	private PreparedStatement selectGeneralWashPriceDiscount(Transaction trans, PersistentObject priceDiscountList,
			ProductListPerCustomer plpc, Date date, boolean price, int priceType) throws ServerArchipelException {
		// The statement is handed back open, so the caller must close it. On any failure the
		// handler is called and null is returned, so the caller's executeQuery would then fail
		// inside its own try.
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		String text = price ? "PRICE" : "DISCOUNT";
		// PRICETYPE is appended as a literal rather than bound. Only prices filter on it, because
		// the discount table query gets a blank instead.
		String addWhere = price ? " and PRICETYPE = " + priceType : " ";
		try {
			// Column 8 is a constant rank per union branch: 1 for exact size and finishing, 2 for
			// any size, 3 for any finishing, 4 for both any. Ordering by 8 and then by 3 desc puts
			// the most specific, most recent row first.
			String sqlStatement = "select GENERALWASH" + text + "_ID, " + text + ", "
					+ "STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, 1 "
					+ "from GENERALWASH" + text + " " + "where GENERAL" + text + "LIST_ID = ? and "
					+ "PRODUCT_ID = ? and " + "SIZEDEFINITION_ID = ? and " + "FINISHINGMETHOD_ID = ? and "
					+ "STARTDATE <= ? " + addWhere + " UNION ALL " + "select GENERALWASH" + text + "_ID, "
					+ text + ", " + "STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, 2 "
					+ "from GENERALWASH" + text + " " + "where GENERAL" + text + "LIST_ID = ? and "
					+ "PRODUCT_ID = ? and " + "SIZEDEFINITION_ID = ? and " + "FINISHINGMETHOD_ID = ? and "
					+ "STARTDATE <= ? " + addWhere + " UNION ALL " + "select GENERALWASH" + text + "_ID, "
					+ text + ", " + "STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, 3 "
					+ "from GENERALWASH" + text + " " + "where GENERAL" + text + "LIST_ID = ? and "
					+ "PRODUCT_ID = ? and " + "SIZEDEFINITION_ID = ? and " + "FINISHINGMETHOD_ID = ? and "
					+ "STARTDATE <= ? " + addWhere + " UNION ALL " + "select GENERALWASH" + text + "_ID, "
					+ text + ", " + "STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, 4 "
					+ "from GENERALWASH" + text + " " + "where GENERAL" + text + "LIST_ID = ? and "
					+ "PRODUCT_ID = ? and " + "SIZEDEFINITION_ID = ? and " + "FINISHINGMETHOD_ID = ? and "
					+ "STARTDATE <= ? " + addWhere + " order by 8 asc, 3 desc";

			stmt = con.prepareStatement(sqlStatement);
			// The bind order must follow the twenty placeholders exactly, five per branch: list,
			// product, size, finishing, date. Reordering the union branches without reordering
			// these binds silently mixes the wildcards.
			int index = 1;
			stmt.setLong(index++, priceDiscountList.getID());
			stmt.setLong(index++, plpc.getProduct().getID());
			stmt.setLong(index++, plpc.getSizeDefinition().getID());
			stmt.setLong(index++, plpc.getFinishingMethod().getID());
			stmt.setDate(index++, date);
			stmt.setLong(index++, priceDiscountList.getID());
			stmt.setLong(index++, plpc.getProduct().getID());
			// The second branch swaps in the wildcard size id and keeps the real finishing method.
			stmt.setLong(index++, getSpecialSizeStarID());
			stmt.setLong(index++, plpc.getFinishingMethod().getID());
			stmt.setDate(index++, date);
			stmt.setLong(index++, priceDiscountList.getID());
			stmt.setLong(index++, plpc.getProduct().getID());
			stmt.setLong(index++, plpc.getSizeDefinition().getID());
			// The third branch keeps the real size and swaps in the wildcard finishing method.
			stmt.setLong(index++, getSpecialFinishingMethodID());
			stmt.setDate(index++, date);
			stmt.setLong(index++, priceDiscountList.getID());
			stmt.setLong(index++, plpc.getProduct().getID());
			// The fourth branch uses both wildcards.
			stmt.setLong(index++, getSpecialSizeStarID());
			stmt.setLong(index++, getSpecialFinishingMethodID());
			stmt.setDate(index++, date);

			return stmt;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
	}

	/**
	 * Looks for general wash price/discount which start date is not later
	 * than the given date
	 * 
	 * @param trans
	 *            transaction
	 * @param priceDiscountList
	 *            GeneralPriceList for prices, GeneralDiscountList for
	 *            discounts
	 * @param plpc
	 *            ProductListPerCustomer
	 * @param date
	 *            order date
	 * @param price
	 *            specifies who looks for a price or a discount
	 * @return GeneralWashPrice or GeneralWashDiscount or null if not found
	 */
	@SuppressWarnings("resource")
	private PersistentObject findGeneralWashPriceDiscount(Transaction trans, PersistentObject priceDiscountList,
			ProductListPerCustomer plpc, Date date, boolean price) throws ServerArchipelException {
		// A priceType of -1 means the type is derived from plpc settings in the full overload.
		return findGeneralWashPriceDiscount(trans, priceDiscountList, plpc, date, price, -1);
	}

	/**
	 *
	 * Looks for general wash price or discount which start date is not later
	 * than the given date
	 *
	 * @param trans
	 *            transaction
	 * @param priceDiscountList
	 *            GeneralPriceList for general prices, GeneralDiscountList for
	 *            general discounts
	 * @param plpc
	 *            ProductListPerCustomer
	 * @param date
	 *            order date
	 * @param price
	 *            specifies who looks for a price or a discount
	 * @param priceType
	 *            the type of the price; a negative value derives it from plpc
	 * @return GeneralWashPrice or GeneralWashDiscount or null if not found
	 */
	private PersistentObject findGeneralWashPriceDiscount(Transaction trans, PersistentObject priceDiscountList,
			ProductListPerCustomer plpc, Date date, boolean price, int priceType) throws ServerArchipelException {

		// return null if COG is enabled and there is not any COG price for the
		// customer
		// COG enabled is calculated in respect with hasSsCogEnabled &
		// getBillingMethod
		if (!washCOGPriceSeparate
				&& price
				&& plpc.isCOGEnabled(hasSsCogEnabled())
				&& plpc.getBillingMethod() != 1
				&& (plpc.getBillingMethod() != 3 || plpc.getPriceUsage() != 1)) {
			// Only price lookups short-circuit here, and only when separate COG pricing is off.
			// Discounts always go on to the query.
			return null;
		}

		ResultSet rs = null;
		PreparedStatement stmt = null;

		// Any negative priceType is replaced. A caller passing 0 or more gets that exact type.
		if (priceType < 0) {
			// derive the price type from the product list settings
			priceType = 1;

			// The wash-price flag forces type 2 even when separate COG pricing is on.
			if (((!washCOGPriceSeparate) && (plpc.getChargeWashesOnlyForCOG() == 3)) || washCOGPrice) {
				priceType = 2;
			}
			// This check runs last, so price usage 1 overrides both earlier choices and yields 4.
			if (plpc.getPriceUsage() == 1) {
				priceType = 4;
			}
		}

		// The derived priceType is part of the key, so lookups for different types never share an
		// entry.
		try {
			// check the cache
			Object cacheKey = "#GeneralWashPriceDiscount#" + priceDiscountList.getID() + "#" + plpc.getID() + "#"
					+ date.toString() + "#" + price + "#" + priceType;
			// Entries are read and written only for a plpc with a positive id.
			if (plpc.getID() > 0) {
				try {
					if (trans.isCaching()
							&& trans.getCacheManager().getCache(4).isCached(cacheKey)) {
						return (PersistentObject) trans.getCacheManager().getCache(4).get(cacheKey);
					}
				} catch (Exception ex) {
					// A cache read failure is only logged, and the lookup falls through to the
					// database.
					ExceptionHandlerServer.addToLogOnly(ex.toString());
				}
			}

			// Create prepared statement
			stmt = selectGeneralWashPriceDiscount(trans, priceDiscountList, plpc, date, price, priceType);
			rs = stmt.executeQuery();

			// With no row at all the result is null, and nothing is cached. Misses are therefore
			// queried again every time.
			if (!rs.next()) {
				return null;
			}

			// The statement can return more than one record, ordered by
			// accuracy and then by start date, so only the first one is used
			PersistentObject po = null;
			// The price keeps the size and finishing of the matched row, which may be a wildcard.
			// The discount instead takes them from plpc.
			if (price == true) {
				po = new GeneralWashPrice(rs.getLong(1), // id
						rs.getDouble(2), // price
						rs.getDate(3), // start date
						plpc.getProduct(), //
						new SizeDefinition(rs.getLong(6)), // size definition
						new FinishingMethod(rs.getLong(7)), // finishing method
						(GeneralPriceList) priceDiscountList);
			} else {
				po = new GeneralWashDiscount(rs.getLong(1), // id
						rs.getDouble(2), // percentage
						rs.getDate(3), // start date
						plpc.getProduct(), //
						plpc.getSizeDefinition(), // size Definition
						plpc.getFinishingMethod(), // Finishing Method
						(GeneralDiscountList) priceDiscountList);
			}

			// set common fields
			po.setSystemUserID(rs.getLong(4));
			po.setTimestamp(rs.getTimestamp(5));

			// cache results; caching failures are only logged
			try {
				// Only a found object is stored, never null.
				if (trans.isCaching() && plpc.getID() > 0) {
					trans.getCacheManager().getCache(4).addToCache(cacheKey, po);
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.addToLogOnly(ex.toString());
			}

			// return the result
			return po;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			// This runs for every return, including the cache hit and the no-row path.
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Looks for general wash prices/discounts up to the end date, until one
	 * starting before the given date is found
	 * 
	 * @param trans
	 *            transaction
	 * @param priceDiscountList
	 *            GeneralPriceList for prices, GeneralDiscountList for
	 *            discounts
	 * @param plpc
	 *            ProductListPerCustomer
	 * @param date
	 *            order date
	 * @param price
	 *            specifies who looks for a price or a discount
	 * @param endDate
	 *            latest start date to search
	 * @return list of GeneralWashPrice or GeneralWashDiscount, or null
	 */
	@SuppressWarnings("resource")
	private ArrayList findGeneralWashPriceDiscount(Transaction trans, PersistentObject priceDiscountList,
			ProductListPerCustomer plpc, Date date, boolean price, Date endDate) throws ServerArchipelException {

		// return null if COG is enabled and there is not any COG price for the
		// customer
		// COG enabled is calculated in respect with hasSsCogEnabled &
		// getBillingMethod
		if (price
				&& plpc.isCOGEnabled(hasSsCogEnabled())
				&& plpc.getBillingMethod() != 1
				&& (plpc.getBillingMethod() != 3 || plpc.getPriceUsage() != 1)) {
			// Unlike the single-result overload, this check ignores washCOGPriceSeparate.
			return null;
		}

		ResultSet rs = null;
		PreparedStatement stmt = null;

		// derive the price type from the product list settings
		int priceType = 1;

		// Here type 2 is chosen when getChargeWashesOnlyForCOG is 1, while the other overload
		// tests for 3. The COG flags are not consulted.
		if (plpc.getChargeWashesOnlyForCOG() == 1) {
			priceType = 2;
		}

		// Price usage 1 again overrides to 4 because it is checked last.
		if (plpc.getPriceUsage() == 1) {
			priceType = 4;
		}

		try {
			// Create prepared statement
			stmt = selectGeneralWashPriceDiscount(trans, priceDiscountList, plpc, endDate, price, priceType);
			rs = stmt.executeQuery();

			// The statement can return more than one record, ordered by
			// accuracy and then by start date; we must check for date
			PersistentObject po = null;
			ArrayList result = new ArrayList();
			boolean found = false;
			Date dt = null;

			// The loop test reads the next row before checking found. So after the stopping row,
			// one more row is advanced but never used.
			while (rs.next() && !found) {
				dt = rs.getDate(3);
				if (price == true) {
					po = new GeneralWashPrice(rs.getLong(1), // id
							rs.getDouble(2), // price
							dt, // start date
							plpc.getProduct(), //
							new SizeDefinition(rs.getLong(6)), // size
							// definition
							new FinishingMethod(rs.getLong(7)), // finishing
							// method
							(GeneralPriceList) priceDiscountList);
					// The stop needs a start date strictly before the order date. A price starting
					// on the order date is added and the scan continues. Example: with order date
					// the 10th and rows dated the 12th, the 10th and the 8th, all three are
					// returned.
					if (ABSUtil.compareSQLDates(dt, date) < 0) {
						found = true;
					}
				} else {
					// A discount stops the scan at once, so the list always holds at most one
					// discount.
					found = true;
					po = new GeneralWashDiscount(rs.getLong(1), // id
							rs.getDouble(2), // percentage
							dt, // start date
							plpc.getProduct(), //
							plpc.getSizeDefinition(), // size Definition
							plpc.getFinishingMethod(), // finishing method
							(GeneralDiscountList) priceDiscountList);
				}

				// set common fields
				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));

				result.add(po);
			}

			// An empty list means no row matched. Null means the query failed.
			return result;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Returns all the wash prices/discounts for the specified product list per
	 * customer
	 * 
	 * @param trans
	 *            transaction
	 * @param plpc
	 *            ProductListPerCustomer
	 * @param price
	 *            specifies if should select prices or discounts
	 * @return ArrayList of wash prices or discounts
	 */
	@SuppressWarnings("resource")
	private ArrayList getAllCustomerWashPriceDiscounts(Transaction trans, ProductListPerCustomer plpc, boolean price)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		String text = price ? "PRICE" : "DISCOUNT";
		// PRICETYPE is selected only for prices. Every later column index is therefore one higher
		// for prices than for discounts, as the getters below show.
		String textPriceType = price ? ", PRICETYPE " : "";

		try {
			// Build SQL statement
			String sqlStatement = "select CUSTOMERWASH" + text + "_ID, " + text + ", STARTDATE, SYSTEMUSER_ID, TIMESTAMP "
					+ textPriceType + " , CREATIONUSER_ID \n" + " , CREATIONTIMESTAMP \n"
					+ (hasPriceRatification() ? " , RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP "
							: "") + "from CUSTOMERWASH" + text + " "
					+ "where PRODUCTLISTPERCUSTOMER_ID = ? ";

			// COG without LOG restricts to type 2. Otherwise type 1 is used unless
			// getChargeWashesOnlyForCOG is 1, in which case no type filter is added.
			int priceType = 0;
			if (plpc.isCOGEnabled(hasSsCogEnabled()) && !plpc.isLOGEnabled()) {
				priceType = 2;
			} else if (plpc.getChargeWashesOnlyForCOG() != 1) {
				priceType = 1;
			}

			// Discounts are never filtered by type, whatever priceType was derived.
			if (priceType != 0 && price) {
				sqlStatement += " and PRICETYPE = " + priceType;
			}

			// Create statement
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plpc.getID());

			// Execute query
			rs = stmt.executeQuery();

			// Allocate
			al = new ArrayList(rs.getFetchSize());

			// Build one object per record
			PersistentObject po = null;
			while (rs.next()) {
				if (price == true) {
					// The ratification columns exist in the result only when
					// hasPriceRatification() is true. Both branches must agree with the select
					// built above.
					if (hasPriceRatification()) {
						po = new CustomerWashPrice(rs.getLong(1), // id
								rs.getDouble(2), // price
								rs.getDate(3), // start date
								plpc, // ProductListPerCustomer
								rs.getLong(7), // Creation User
								rs.getTimestamp(8), // Creation Timestamp
								rs.getDate(9), // Ratification start date
								rs.getLong(10), // Ratification user ID
								rs.getTimestamp(11)); // Ratification timestamp

					} else {
						po = new CustomerWashPrice(rs.getLong(1), // id
								rs.getDouble(2), // price
								rs.getDate(3), // start date
								plpc, // ProductListPerCustomer
								rs.getLong(7), // Creation User
								rs.getTimestamp(8)); // Creation Timestamp
					}

					((CustomerWashPrice) po).setPriceType(rs.getInt(6));
				} else {

					if (hasPriceRatification()) {
						po = new CustomerWashDiscount(rs.getLong(1), // id
								rs.getDouble(2), // percentage
								rs.getDate(3), // start date
								plpc, // ProductListPerCustomer
								rs.getLong(6), // Creation User
								rs.getTimestamp(7), // Creation Timestamp
								rs.getDate(8), // Ratification date
								rs.getLong(9), // Ratification user ID
								rs.getTimestamp(10)); // Ratification timestamp

					} else {
						po = new CustomerWashDiscount(rs.getLong(1), // id
								rs.getDouble(2), // percentage
								rs.getDate(3), // start date
								plpc, // ProductListPerCustomer
								rs.getLong(6), // Creation User
								rs.getTimestamp(7)); // Creation Timestamp
					}

				}
				// set common fields
				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));

				al.add(po);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// If the failure happens before the list is allocated, null is returned instead of an
		// empty list.
		return al;
	}

	/**
	 * Looks for customer replacement/sales price.<br>
	 * 
	 * @param trans
	 *            transaction
	 * @param plpc
	 *            ProductListPerCustomer
	 * @param date
	 *            order date
	 * @param replacement
	 *            specifies if should search replacement or sales price
	 * @return CustomerReplacementPrice or CustomerSalesPrice or null if not
	 *         found
	 */
	private GenericPrice findCustomerReplacementSalesPrice(Transaction trans, ProductListPerCustomer plpc, Date date,
			boolean replacement) throws ServerArchipelException {
		// The defaults apply both the start date limit and the any-size fallback.
		return findCustomerReplacementSalesPrice(trans, plpc, date, replacement, true, true);
	}

	/**
	 * Looks for customer image care prices up to the end date and collects
	 * them until one starting before the given date is found.
	 * 
	 * @param trans
	 *            transaction
	 * @param plpc
	 *            ProductListPerCustomer
	 * @param date
	 *            order date
	 * @param searchPriorTo
	 *            specifies if should apply condition: date of price prior than
	 *            order date
	 * @param searchAny
	 *            specifies if should search for any size price (<any size>) in
	 *            case exact size was not found
	 * @param endDate
	 *            latest start date to search
	 * @return list of CustomerImageCarePrice, or null
	 */
	@SuppressWarnings({"resource", "unused"})
	private ArrayList findCustomerImageCarePrice(Transaction trans, ProductListPerCustomer plpc, Date date,
			boolean searchPriorTo, boolean searchAny, Date endDate) throws ServerArchipelException {
		ResultSet rs = null;
		PreparedStatement stmt = null;

		try {
			// Create prepared statement
			stmt = selectCustomerImageCarePrice(trans, plpc, endDate, searchPriorTo, searchAny);
			rs = stmt.executeQuery();

			// The statement can return more than one record, ordered by
			// accuracy and then by start date
			GenericPrice po = null;
			ArrayList result = new ArrayList();
			boolean found = false;
			Date dt = null;

			// As in the wash list, the row that meets the stop condition is still added, and its
			// start date must be strictly before the order date.
			while (rs.next() && !found) {
				dt = rs.getDate(3);
				CustomerImageCarePrice cip = new CustomerImageCarePrice(rs.getLong(1));
				cip.setPrice(rs.getDouble(2));
				cip.setStartDate(dt);
				cip.setCustomer(plpc.getCustomer());
				cip.setProduct(plpc.getProduct());
				cip.setSizeDefinition(new SizeDefinition(rs.getLong(6))); // size
				// definition

				po = cip;

				// set common fields
				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));

				result.add(po);

				// The stop is checked after adding, so the first price older than the order date
				// is included.
				if (ABSUtil.compareSQLDates(dt, date) < 0) {
					found = true;
				}
			}

			// return the result
			return result;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Builds the statement for customer image care prices
	 */
	@SuppressWarnings("resource")
	private PreparedStatement selectCustomerImageCarePrice(Transaction trans, ProductListPerCustomer plpc, Date date,
			boolean searchPriorTo, boolean searchAny) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		String text = "IMAGECARE";

		try {
			// Build SQL statement
			String sqlStatement = "select CUSTOMER" + text + "PRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, 1  "
					+ "from CUSTOMER" + text + "PRICE " + "where CUSTOMER_ID = ? and " + "PRODUCT_ID = ? and "
					+ "SIZEDEFINITION_ID = ? ";

			// The date placeholder is optional, so the bind sequence below must test the same
			// flags in the same order.
			if (searchPriorTo) {
				sqlStatement += "and STARTDATE <= ? ";
			}

			// Only with the fallback is there a rank column to order by. Exact-size rows rank 1,
			// ahead of the wildcard size rows, which rank 2.
			if (searchAny) {
				sqlStatement += " UNION ALL " + "select CUSTOMER" + text
						+ "PRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, 2  "
						+ "from CUSTOMER" + text + "PRICE " + "where CUSTOMER_ID = ? and " + "PRODUCT_ID = ? and "
						+ "SIZEDEFINITION_ID = ? ";

				if (searchPriorTo) {
					sqlStatement += "and STARTDATE <= ? ";
				}

				sqlStatement += "order by 7 asc, 3 desc";
			} else {
				// Without the fallback, only the newest exact-size row comes first.
				sqlStatement += "order by STARTDATE desc";
			}

			// Create statement
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, plpc.getCustomerID());
			stmt.setLong(index++, plpc.getProduct().getID());
			stmt.setLong(index++, plpc.getSizeDefinition().getID());
			if (searchPriorTo) {
				stmt.setDate(index++, date);
			}

			if (searchAny) {
				stmt.setLong(index++, plpc.getCustomerID());
				stmt.setLong(index++, plpc.getProduct().getID());
				// The wildcard size id is bound in the second branch, keeping customer and
				// product.
				stmt.setLong(index++, getSpecialSizeStarID());

				if (searchPriorTo) {
					stmt.setDate(index++, date);
				}
			}

			return stmt;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
	}

	/**
	 * Looks for the most accurate and latest customer image care price.
	 * 
	 * @return CustomerImageCarePrice or null if not found
	 */
	public GenericPrice findCustomerImageCarePrice(Transaction trans, ProductListPerCustomer plpc, Date date,
			boolean searchPriorTo, boolean searchAny) throws ServerArchipelException {
		ResultSet rs = null;
		PreparedStatement stmt = null;

		try {
			stmt = selectCustomerImageCarePrice(trans, plpc, date, searchPriorTo, searchAny);

			// Create statement and execute
			rs = stmt.executeQuery();

			// With no row the result is null. Otherwise only the first, most precise and newest,
			// row is used.
			if (!rs.next()) {
				return null;
			}
			//
			// The first record returns

			GenericPrice po = null;

			CustomerImageCarePrice cicp = new CustomerImageCarePrice(rs.getLong(1));
			cicp.setPrice(rs.getDouble(2));
			cicp.setStartDate(rs.getDate(3)); // start date
			cicp.setCustomer(plpc.getCustomer());
			cicp.setProduct(plpc.getProduct());
			// The size comes from the row and may be the wildcard size.
			cicp.setSizeDefinition(new SizeDefinition(rs.getLong(6))); // size
			po = cicp;

			// set common fields
			po.setSystemUserID(rs.getLong(4));
			po.setTimestamp(rs.getTimestamp(5));

			// return the result
			return po;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Builds the statement for customer replacement/sales prices
	 */
	@SuppressWarnings("resource")
	private PreparedStatement selectCustomerReplacementSalesPrice(Transaction trans, ProductListPerCustomer plpc, Date date,
			boolean replacement, boolean searchPriorTo, boolean searchAny) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		String text = replacement ? "REPLACEMENT" : "SALES";

		try {
			// Build SQL statement
			String sqlStatement = "select CUSTOMER" + text + "PRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, 1 "
					+ "from CUSTOMER" + text + "PRICE " + "where CUSTOMER_ID = ? and " + "PRODUCT_ID = ? and "
					+ "SIZEDEFINITION_ID = ? ";

			// Binds below must mirror these optional clauses: customer, product, size, then the
			// date only if searchPriorTo is set, repeated for the fallback branch.
			if (searchPriorTo) {
				sqlStatement += "and STARTDATE <= ? ";
			}

			if (searchAny) {
				sqlStatement += " UNION ALL " + "select CUSTOMER" + text
						+ "PRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, 2 "
						+ "from CUSTOMER" + text + "PRICE " + "where CUSTOMER_ID = ? and " + "PRODUCT_ID = ? and "
						+ "SIZEDEFINITION_ID = ? ";

				if (searchPriorTo) {
					sqlStatement += "and STARTDATE <= ? ";
				}

				// Rank 1 is the exact size and rank 2 the wildcard. Within each rank the newest
				// start date comes first.
				sqlStatement += "order by 7 asc, 3 desc";
			} else {
				sqlStatement += "order by STARTDATE desc";
			}

			// Create statement
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, plpc.getCustomerID());
			stmt.setLong(index++, plpc.getProduct().getID());
			stmt.setLong(index++, plpc.getSizeDefinition().getID());
			if (searchPriorTo) {
				stmt.setDate(index++, date);
			}

			if (searchAny) {
				stmt.setLong(index++, plpc.getCustomerID());
				stmt.setLong(index++, plpc.getProduct().getID());
				// The second branch looks up the same customer and product under the wildcard size
				// id.
				stmt.setLong(index++, getSpecialSizeStarID());

				if (searchPriorTo) {
					stmt.setDate(index++, date);
				}
			}

			// The statement is returned open, and the caller owns closing it.
			return stmt;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
	}

}
