package obvatia.dal.customer;

import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.CustomerRentDiscount;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.GeneralDiscountList;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralRentDiscount;
import obvatia.bl.customer.GeneralRentPrice;
import obvatia.bl.customer.GenericRentPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.EmblemTemplateLine;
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
import java.util.Iterator;

/**
 * Builds and runs the queries that find general and customer rent prices and discounts. Results
 * are returned as PersistentObject instances or as lists of them.
 */
public class PricesPDHelper extends MethodObject implements IPricesPDHelper {
	/**
	 * These flags change the rent type used in lookups and decide whether ratification columns are
	 * selected.
	 */
	private boolean hasUnderUse;
	private boolean hasPriceRatification;

	/**
	 * Build basis (i.e without the INSERT, UPDATE modifiers) prepare statement
	 * for price or discount.
	 * 
	 * @param trans
	 * @param priceDiscountList
	 * @param plpc
	 * @param date
	 * @param price
	 *            - if true we building price prepareStatement otherwise discount
	 * @param typeOfRent
	 * @param orderStartDateDesc
	 * @param invoiceFrequencyNumber
	 *            - -999 if no invoice frequency filter is applied
	 * @param exactMatchStartDate
	 * @return
	 * @throws ServerArchipelException
	 */
	private PreparedStatement selectGeneralRentPriceDiscount(Transaction trans,
			PersistentObject priceDiscountList, ProductListPerCustomer plpc,
			Date date, boolean price, int typeOfRent,
			boolean orderStartDateDesc, int invoiceFrequencyNumber,
			boolean exactMatchStartDate) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		String text = price ? "PRICE" : "DISCOUNT";

		try {
			// The query is a UNION ALL of up to four branches that share one column list. Column 6
			// holds a constant (1 to 4) that tags which branch a row came from. Callers depend on
			// these column positions: 1 id, 2 value, 3 start date, 4 user, 5 timestamp, 7 size, 8
			// finishing.
			String sqlStatement = "select GENERALRENT"
					+ text
					+ "_ID, "
					+ // 1
					text
					+ ", "
					+ // 2
					"STARTDATE, "
					+ // 3
					"SYSTEMUSER_ID, "
					+ // 4
					"TIMESTAMP, "
					+ // 5
					"1, "
					+ // 6
					"SIZEDEFINITION_ID, " // 7
					+ "FINISHINGMETHOD_ID " // 8
					+ "from GENERALRENT"
					+ text
					+ " "
					+ "where GENERAL"
					+ text
					+ "LIST_ID = ? and "
					+ "PRODUCT_ID = ? and "
					+ "SIZEDEFINITION_ID = ? and "
					+ (plpc.getFinishingMethod() == null
							&& plpc.getDTOFinMethod() == null ? ""
							: "FINISHINGMETHOD_ID = ? and ")
					+ "TYPEOFRENT = ? "
					+ ((price && (invoiceFrequencyNumber != -999)) ? " and INVOICEFREQUENCYNUMBER = ? "
							: " ") + " and STARTDATE "
					+ (exactMatchStartDate ? "=" : "<=") + " ? "
					+ " UNION ALL "
					// 1. search for price/discount for the specified list id,
					// prod id, finish, size and specific size->max(startDate)
					// 2. search for price/discount for the specified list id,
					// prod id, finish (if any), size and max(startDate) for
					// specific size = *
					+ "select GENERALRENT"
					+ text
					+ "_ID, "
					+ // 1
					text
					+ ", "
					+ // 2
					"STARTDATE, "
					+ // 3
					"SYSTEMUSER_ID, "
					+ // 4
					"TIMESTAMP, "
					+ // 5
					"2, "
					+ // 6
					"SIZEDEFINITION_ID, " // 7
					+ "FINISHINGMETHOD_ID " // 8
					+ "from GENERALRENT"
					+ text
					+ " "
					+ "where GENERAL"
					+ text
					+ "LIST_ID = ? and "
					+ "PRODUCT_ID = ? and "
					+ "SIZEDEFINITION_ID = ? and "
					+ (
							// specific finishing, if any
							plpc.getFinishingMethod() == null
									&& plpc.getDTOFinMethod() == null ? ""
									: "FINISHINGMETHOD_ID = ? and ")
					+ "TYPEOFRENT = ? "
					+ ((price && (invoiceFrequencyNumber != -999)) ? " and INVOICEFREQUENCYNUMBER = ? "
							: " ") + " and STARTDATE "
					+ (exactMatchStartDate ? "=" : "<=") + " ? "
					+
					// finishing
					(plpc.getFinishingMethod() == null
							&& plpc.getDTOFinMethod() == null ? " "
							: // UNION if finishing method defined
							" UNION ALL "
									+
									// 3. search for price/discount for the
									// specified list id, prod id, size and
									// specific finishing->max(startDate)
									"select GENERALRENT"
									+ text
									+ "_ID, "
									+ // 1
									text
									+ ", "
									+ // 2
									"STARTDATE, "
									+ // 3
									"SYSTEMUSER_ID, "
									+ // 4
									"TIMESTAMP, "
									+ // 5
									"3, "
									+ // 6
									"SIZEDEFINITION_ID, " // 7
									+ "FINISHINGMETHOD_ID " // 8
									+ "from GENERALRENT"
									+ text
									+ " "
									+ "where GENERAL"
									+ text
									+ "LIST_ID = ? and "
									+ "PRODUCT_ID = ? and "
									+ "SIZEDEFINITION_ID = ? and " // specific size for price and discount
									+ (
											// specific finishing, if any
											plpc.getFinishingMethod() == null
													&& plpc.getDTOFinMethod() == null ? ""
													: "FINISHINGMETHOD_ID = ? and ")
									+ "TYPEOFRENT = ? "
									+ ((price && (invoiceFrequencyNumber != -999)) ? " and INVOICEFREQUENCYNUMBER = ? "
											: " ") + " and STARTDATE "
									+ (exactMatchStartDate ? "=" : "<=")
									+ " ? "
									+
									// 4. search for price/discount for the specified list id,
									// prod id, finishing method = * and sized size and max(start
									// date)
									" UNION ALL "
									+ "select GENERALRENT"
									+ text
									+ "_ID, "
									+ // 1
									text
									+ ", "
									+ // 2
									"STARTDATE, "
									+ // 3
									"SYSTEMUSER_ID, "
									+ // 4
									"TIMESTAMP, "
									+ // 5
									"4, "
									+ // 6
									"SIZEDEFINITION_ID, " // 7
									+ "FINISHINGMETHOD_ID " // 8
									+ "from GENERALRENT"
									+ text
									+ " "
									+ "where GENERAL"
									+ text
									+ "LIST_ID = ? and "
									+ "PRODUCT_ID = ? and "
									+ "SIZEDEFINITION_ID = ? and "
									+ (
											// specific finishing, if any
											plpc.getFinishingMethod() == null
													&& plpc.getDTOFinMethod() == null ? ""
													: "FINISHINGMETHOD_ID = ? and ")
									+ "TYPEOFRENT = ? "
									+ ((price && (invoiceFrequencyNumber != -999)) ? " and INVOICEFREQUENCYNUMBER = ? "
											: " ") + " and STARTDATE  "
									+ (exactMatchStartDate ? "=" : "<=") + " ? ");

			// Enforce 1,2,3,4 order. This order is used to detect the type of
			// entry.
			// Order by startDate
			sqlStatement = sqlStatement
					+ (
					// will use for retrieving the whole price history of
					// customer
					"order by 6 asc, " + "3 "
							+ (orderStartDateDesc ? "desc " : "asc "));

			// The parameters must be bound in the same order as the placeholders appear in the
			// SQL. For each branch that order is: list id, product id, size id, finishing id (if
			// any), rent type, invoice frequency (if filtered), date. With finishing and a
			// frequency filter that is 7 per branch, 28 in total. With neither it is 5 per branch,
			// 10 in total.
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			// 1. search for price/discount for the specified list id, prod id,
			// finishing and specific size and max(startDate)
			stmt.setLong(index++, priceDiscountList.getID());
			stmt
					.setLong(
							index++,
							plpc.getProduct() != null ? plpc.getProduct()
									.getID() : plpc.getDTOProduct().getID());
			// specific size
			stmt
					.setLong(
							index++,
							plpc.getSizeDefinition() != null ? plpc
									.getSizeDefinition().getID() : plpc
									.getDTOSizeDefinition().getID());

			// specific finishing, if any
			if (plpc.getFinishingMethod() != null
					|| plpc.getDTOFinMethod() != null) {
				// The domain object takes precedence over the DTO. The same rule is applied to
				// product and size in every branch.
				stmt.setLong(index++,
						plpc.getFinishingMethod() != null ? plpc
								.getFinishingMethod().getID() : plpc
								.getDTOFinMethod().getID());
			}
			stmt.setInt(index++, typeOfRent);
			// specific rentprice type, i.e weekly/monthly
			if (price && (invoiceFrequencyNumber != -999)) {
				// The raw frequency number is converted before binding. The same conversion is
				// repeated in every branch.
				stmt.setInt(index++, InvoiceFrequency
						.getInvoiceFrequencyWeeklyN_Monthly4_Weekly(invoiceFrequencyNumber));
			}
			// With exactMatchStartDate this date must equal STARTDATE. Otherwise it is an upper
			// bound, so any entry starting on or before the date matches.
			stmt.setDate(index++, date);

			// 2. search for price/discount for the specified list id, prod id,
			// finishing (if any) and max(startDate) for all sizes
			stmt.setLong(index++, priceDiscountList.getID());
			stmt
					.setLong(
							index++,
							plpc.getProduct() != null ? plpc.getProduct()
									.getID() : plpc.getDTOProduct().getID());
			// specific size is any size
			stmt.setLong(index++, getSpecialSizeStarID());

			// specific finishing, if any
			if (plpc.getFinishingMethod() != null
					|| plpc.getDTOFinMethod() != null) {
				stmt.setLong(index++,
						plpc.getFinishingMethod() != null ? plpc
								.getFinishingMethod().getID() : plpc
								.getDTOFinMethod().getID());
			}
			stmt.setInt(index++, typeOfRent);
			// specific rentprice type, i.e weekly/monthly
			if (price && (invoiceFrequencyNumber != -999)) {
				stmt.setInt(index++, InvoiceFrequency
						.getInvoiceFrequencyWeeklyN_Monthly4_Weekly(invoiceFrequencyNumber));
			}
			stmt.setDate(index++, date);

			// This condition must stay the same as the one used to build the SQL. If they differ,
			// the number of bound values will not match the number of placeholders.
			if (plpc.getFinishingMethod() != null
					|| plpc.getDTOFinMethod() != null) {
				// 3. search for price/discount for the specified list id, prod
				// id, size and specific finishing->max(startDate)
				stmt.setLong(index++, priceDiscountList.getID());
				stmt
						.setLong(
								index++,
								plpc.getProduct() != null ? plpc.getProduct()
										.getID() : plpc.getDTOProduct().getID());
				// specific size for price and discount
				stmt
						.setLong(
								index++,
								plpc.getSizeDefinition() != null ? plpc
										.getSizeDefinition().getID() : plpc
										.getDTOSizeDefinition().getID());

				// finishing is any finishing
				stmt.setLong(index++, getSpecialFinishingMethodID());
				stmt.setInt(index++, typeOfRent);
				// specific rentprice type, i.e weekly/monthly
				if (price && (invoiceFrequencyNumber != -999)) {
					stmt
							.setInt(
									index++,
									InvoiceFrequency
											.getInvoiceFrequencyWeeklyN_Monthly4_Weekly(invoiceFrequencyNumber));
				}
				stmt.setDate(index++, date);

				// 4. search for price/discount for the specified list id, prod
				// id, finishing method = * and sized size and max(start date)
				stmt.setLong(index++, priceDiscountList.getID());
				stmt
						.setLong(
								index++,
								plpc.getProduct() != null ? plpc.getProduct()
										.getID() : plpc.getDTOProduct().getID());
				// size is any size
				stmt.setLong(index++, getSpecialSizeStarID());

				// finishing is any finishing
				stmt.setLong(index++, getSpecialFinishingMethodID());
				stmt.setInt(index++, typeOfRent);
				// specific rentprice type, i.e weekly/monthly
				if (price && (invoiceFrequencyNumber != -999)) {
					stmt
							.setInt(
									index++,
									InvoiceFrequency
											.getInvoiceFrequencyWeeklyN_Monthly4_Weekly(invoiceFrequencyNumber));
				}
				stmt.setDate(index++, date);
			}
			return stmt;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		// Reached only when the exception handler returns without throwing. The caller then
		// receives null instead of a statement.
		return null;
	}

	/**
	 * Find price or discount which matches the following pairs of attributes
	 * (if specified): finishing, size, rent type, rent price type, date.
	 * 
	 * @param trans -
	 *            Database transaction.
	 * @param priceDiscountList -
	 *            pricelist (or discountlist) which contains prices (or
	 *            discounts).
	 * @param plpc -
	 *            Product, size, finishing method and rent type for which we
	 *            search price or discount.
	 * @param date -
	 *            Date for which to search price or discount.
	 * @param price -
	 *            flag indicating whether we want to find price (true) or
	 *            discount (false).
	 * @param orderStartDateDesc -
	 *            for retrieval of price history for the customer.
	 * @param exactMatchStartDate -
	 *            whether entries with start dates different from the given date
	 *            are valid.
	 * @return Matching price or discount. null, if none.
	 * @throws ServerArchipelException
	 */
	private PersistentObject findGeneralRentPriceDiscount(Transaction trans,
			PersistentObject priceDiscountList, ProductListPerCustomer plpc,
			Date date, boolean price, boolean orderStartDateDesc,
			boolean exactMatchStartDate) throws ServerArchipelException {
		// Prices are never looked up for rent types 2 and 4, so those types get null. Discounts
		// are not filtered here.
		if (price) {
			if ((plpc.getRentType(hasUnderUse()) == 2)
					|| (plpc.getRentType(hasUnderUse()) == 4)) {
				return null;
			}
		}
		ResultSet rs = null;
		PreparedStatement stmt = null;
		// Discounts are always searched with rent type 1. Prices use the customer's rent type,
		// which depends on hasUnderUse.
		int typeOfRent = plpc.getRentType(hasUnderUse());
		// discounts always use rent type 1
		if (!price)
			typeOfRent = 1;
		try {
			stmt = selectGeneralRentPriceDiscount(trans, priceDiscountList,
					plpc, date, price, typeOfRent, orderStartDateDesc,
					-999, exactMatchStartDate);

			rs = stmt.executeQuery();
			// Only the first row is used. Because of "order by 6 asc", the most specific branch
			// that has a match wins, and within it the start date ordering decides. For example,
			// with orderStartDateDesc true, a size-specific price from 2 Mar wins over a
			// size-specific price from 1 Jan. Both win over any "any size" row.
			if (!rs.next())
				return null;
			PersistentObject po = null;
			if (price) {
				GeneralRentPrice grp = new GeneralRentPrice(rs.getLong(1));
				grp.setPrice(rs.getDouble(2));
				grp.setStartDate(rs.getDate(3));
				// The product is set from the plpc domain object, not from the row. Size and
				// finishing are new objects that carry only the id read from the row.
				grp.setProduct(plpc.getProduct());
				grp.setSizeDefinition(new SizeDefinition(rs.getLong(7)));
				grp.setFinishingMethod(new FinishingMethod(rs.getLong(8)));
				grp
						.setGeneralPriceList((GeneralPriceList) priceDiscountList);
				grp.setTypeOfRent(typeOfRent);

				po = grp;
			} else {
				GeneralRentDiscount grd = new GeneralRentDiscount(rs.getLong(1));
				grd.setDiscount(rs.getDouble(2));
				grd.setStartDate(rs.getDate(3));
				grd.setProduct(plpc.getProduct());
				grd.setSizeDefinition(new SizeDefinition(rs.getLong(7)));
				grd.setFinishingMethod(new FinishingMethod(rs.getLong(8)));
				grd
						.setGeneralDiscountList((GeneralDiscountList) priceDiscountList);
				// The discount stores the rent type as a byte. The price setter takes it as an
				// int.
				grd.setTypeOfRent((byte) typeOfRent);

				po = grd;
			}
			po.setSystemUserID(rs.getLong(4));
			po.setTimestamp(rs.getTimestamp(5));
			return po;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * Find price or discount which matches the following pairs of attributes
	 * (if specified): finishing, size, rent type, rent price type, date. And
	 * differ from the price or discount for the start date that are passed in
	 * parameter date
	 * 
	 * @param trans -
	 *            Database transaction.
	 * @param priceDiscountList -
	 *            pricelist (or discountlist) which contains prices (or
	 *            discounts).
	 * @param plpc -
	 *            Product, size, finishing method and rent type for which we
	 *            search price or discount.
	 * @param date -
	 *            Date for which to search price or discount.
	 * @param price -
	 *            flag indicating whether we want to find price (true) or
	 *            discount (false).
	 * @param endDate
	 * @return Matching prices or discounts; null for excluded rent types or on
	 *         error.
	 * @throws ServerArchipelException
	 */
	private ArrayList findGeneralRentPriceDiscount(Transaction trans,
			PersistentObject priceDiscountList, ProductListPerCustomer plpc,
			Date date, boolean price, Date endDate)
			throws ServerArchipelException {
		if (price) {
			if ((plpc.getRentType(hasUnderUse()) == 2)
					|| (plpc.getRentType(hasUnderUse()) == 4)) {
				return null;
			}
		}
		ResultSet rs = null;
		PreparedStatement stmt = null;
		int typeOfRent = plpc.getRentType(hasUnderUse());
		// discounts always use rent type 1
		if (!price)
			typeOfRent = 1;
		try {
			stmt = selectGeneralRentPriceDiscount(trans, priceDiscountList,
					plpc, endDate, price, typeOfRent, true);

			rs = stmt.executeQuery();
			PersistentObject po = null;
			ArrayList result = new ArrayList();
			boolean found = false;
			// Rows are collected in query order until the first price whose start date is before
			// "date". That row is still added, and then the loop stops. A discount ends the loop
			// after its first row. On an empty result the list is empty, not null.
			while ((rs.next()) && (!found)) {
				if (price) {
					GeneralRentPrice grp = new GeneralRentPrice(rs.getLong(1));
					grp.setPrice(rs.getDouble(2));
					grp.setStartDate(rs.getDate(3));
					grp.setProduct(plpc.getProduct());
					grp.setSizeDefinition(new SizeDefinition(rs.getLong(7)));
					grp.setFinishingMethod(new FinishingMethod(rs.getLong(8)));
					grp.setGeneralPriceList((GeneralPriceList) priceDiscountList);
					grp.setTypeOfRent(typeOfRent);
					// A price starting exactly on "date" does not stop the loop. Only a strictly
					// earlier start date does.
					if (ABSUtil.compareSQLDates(grp.getStartDate(), date) < 0)
						found = true;
					po = grp;
				} else {
					found = true;// Discount are unique
					GeneralRentDiscount grd = new GeneralRentDiscount(rs
							.getLong(1));
					grd.setDiscount(rs.getDouble(2));
					grd.setStartDate(rs.getDate(3));
					grd.setProduct(plpc.getProduct());
					grd.setSizeDefinition(new SizeDefinition(rs.getLong(7)));
					grd.setFinishingMethod(new FinishingMethod(rs.getLong(8)));
					grd.setGeneralDiscountList((GeneralDiscountList) priceDiscountList);
					grd.setTypeOfRent((byte) typeOfRent);
					po = grd;
				}
				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));
				result.add(po);
			}
			return result;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see obvatia.dal.customer.IPricesPDHelper#getAllCustomerChangesPerWeekPrices(obvatia.dal.Transaction,
	 *      obvatia.bl.customer.ProductListPerCustomer)
	 */
	public ArrayList getAllCustomerChangesPerWeekPrices(Transaction trans,
			ProductListPerCustomer plpc) throws ServerArchipelException {

		// Returns null, not an empty list, for a product list that is neither changes-per-week nor
		// frequency-related.
		if (!plpc.isChangesPerWeek() && !plpc.isRentPriceFrequency()
				&& !plpc.isInvoiceFreqRelatedRentPrice()) {
			// restrict to ChangesPerWeek or billing frequency dependent customer
			// rent prices
			return null;
		}
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlStatement = "select CUSTOMERRENTPRICE_ID, "
					+ "PRICE, "
					+ // 2
					"STARTDATE, "
					+ // 3
					"CHANGESPERWEEK, "
					+ // 4
					"SYSTEMUSER_ID, "
					+ // 5
					"TIMESTAMP, "
					+ // 6
					"INVOICEFREQUENCYNUMBER, " // 7
					+ "CONTRACTCOEFFICIENT " // 8
					+ " , CREATIONUSER_ID " // 9
					+ "\n , CREATIONTIMESTAMP " // 10
					+ "\n"
					+ (hasPriceRatification() ? ", RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP "
							: "")
					+ "from CUSTOMERRENTPRICE "
					+ "where PRODUCTLISTPERCUSTOMER_ID = ? and "
					+ "TYPEOFRENT = ?"
					+ (!isSetPricePerChange() ? " and CHANGESPERWEEK <> -1 "
							: "");

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plpc.getID());
			stmt.setInt(2, plpc.getRentType(hasUnderUse()));

			rs = stmt.executeQuery();
			// The fetch size only sets the initial capacity. The list grows as rows are added.
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				// The index walks the select list in order. If the columns are reordered, or a
				// conditional column is added, this sequence must change to match.
				byte index = 1;
				CustomerRentPrice crp = new CustomerRentPrice(rs
						.getLong(index++));
				crp.setPrice(rs.getDouble(index++));
				crp.setStartDate(rs.getDate(index++));
				crp.setProductListPerCustomer(plpc);
				crp.setChangesPerWeek(rs.getShort(index++));
				crp.setTypeOfRent((byte) plpc.getRentType(hasUnderUse()));
				crp.setSystemUserID(rs.getLong(index++));
				crp.setTimestamp(rs.getTimestamp(index++));
				crp.setInvoiceFrequencyNumber(rs.getInt(index++));
				crp.setCoefficient(rs.getDouble(index++));

				crp.setCreationUserID(rs.getLong(index++));// creationuser_id
				crp.setCreationTimestamp(rs.getTimestamp(index++));
				// The three ratification columns exist in the result only when
				// hasPriceRatification is true. They must be read only under the same flag.
				if (hasPriceRatification()) {
					crp.setRatificationStartDate(rs.getDate(index++));
					crp.setRatificationUserID(rs.getLong(index++));
					crp.setRatificationTimestamp(rs.getTimestamp(index++));
				}

				al.add(crp);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * GENERAL Get all prices or discounts for the customer. Retrieves all
	 * prices or discounts connected to the product list of the customer.
	 * 
	 * @param trans -
	 *            Database transaction.
	 * @param plpc -
	 *            Productlist of the customer for which we want to retrieve
	 *            prices or discounts.
	 * @param price -
	 *            planner object type indicator: true if we want to search
	 *            CustomerRentPrice. false if CustomerRentDiscount.
	 * @return Array of CustomerRentPrice or CustomerRentDiscount objects (
	 *         depends on the value of price-parameter ).
	 * @throws ServerArchipelException
	 */
	private ArrayList getAllCustomerRentPriceDiscounts(Transaction trans,
			ProductListPerCustomer plpc, boolean price)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		String text = price ? "PRICE" : "DISCOUNT";// in naming of tables
		// prices and discounts differ only in this word
		int typeOfRent = plpc.getRentType(hasUnderUse());
		// For discounts with rent type 7 or 1, rows of both types are returned. In that case the
		// rent type parameter is not bound.
		boolean specialDiscount = (!price)
				&& ((typeOfRent == 7) || (typeOfRent == 1));
		try {
			String sqlStatement = "select CUSTOMERRENT"
					+ text
					+ "_ID, "
					+ // 1
					text
					+ ", "
					+ // 2
					"STARTDATE, "
					+ // 3
					"SYSTEMUSER_ID, "
					+ // 4
					"TIMESTAMP " // 5

					+ " , CREATIONUSER_ID \n" // 6
					+ " , CREATIONTIMESTAMP \n" // 7
					+ (price ? " , CONTRACTCOEFFICIENT \n" : "") // 8
					+ (hasPriceRatification() ? " , RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP "
							: "")
					+ "from CUSTOMERRENT"
					+ text
					+ " "
					+ "where PRODUCTLISTPERCUSTOMER_ID = ? and "
					+ (specialDiscount ? " TYPEOFRENT in (7, 1) " : " TYPEOFRENT = ? ");

			if (price) {
				// Only prices with zero changes per week are read here. Per-week prices come from
				// getAllCustomerChangesPerWeekPrices.
				sqlStatement += " and CHANGESPERWEEK = " + 0;
			}
			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, plpc.getID());
			// There is one parameter fewer when specialDiscount holds. The binding order must
			// follow the SQL.
			if (!specialDiscount) {
				stmt.setInt(idx++, typeOfRent);
			}
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				PersistentObject po = null;
				if (price) {
					CustomerRentPrice crp = new CustomerRentPrice(rs.getLong(1));
					crp.setPrice(rs.getDouble(2));
					crp.setStartDate(rs.getDate(3));
					crp.setProductListPerCustomer(plpc);
					// Every object gets the customer's rent type, even a discount row read from
					// type 7 or 1 with the other value.
					crp.setTypeOfRent((byte) typeOfRent);
					crp.setCreationUserID(rs.getLong(6));
					crp.setCreationTimestamp(rs.getTimestamp(7));
					// Column 8 is the contract coefficient, which is selected only for prices. For
					// this reason the ratification columns are 9 to 11 for prices and 8 to 10 for
					// discounts.
					crp.setCoefficient(rs.getDouble(8));
					if (hasPriceRatification()) {
						crp.setRatificationStartDate(rs.getDate(9));
						crp.setRatificationUserID(rs.getLong(10));
						crp.setRatificationTimestamp(rs.getTimestamp(11));
					}
					po = crp;
				} else {
					CustomerRentDiscount crd = new CustomerRentDiscount(rs
							.getLong(1));
					crd.setDiscount(rs.getDouble(2));
					crd.setStartDate(rs.getDate(3));
					crd.setProductListPerCustomer(plpc);
					crd.setTypeOfRent((byte) typeOfRent);
					crd.setCreationUserID(rs.getLong(6));// creationuser_id
					crd.setCreationTimestamp(rs.getTimestamp(7));
					if (hasPriceRatification()) {
						crd.setRatificationStartDate(rs.getDate(8));
						crd.setRatificationUserID(rs.getLong(9));
						crd.setRatificationTimestamp(rs.getTimestamp(10));
					}
					po = crd;
				}
				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));
				al.add(po);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	private boolean isChangesPerWeekPriceFound(GenericRentPrice grp,
			ArrayList result) {
		// This overload ignores invoice frequency and compares changes per week only.
		return isChangesPerWeekPriceFound(grp, result, false);
	}

	/**
	 * @param grp
	 * @param result
	 * @param checkFreq -
	 *            if invoice frequency has to be checked for TYPE because
	 *            matching ARRAY has InvoiceFrequencyRelatedPrices enabled
	 * @return
	 */
	private boolean isChangesPerWeekPriceFound(GenericRentPrice grp,
			ArrayList result, boolean checkFreq) {
		// On an empty list this returns false. The first match ends the search.
		Iterator it = result.iterator();
		GenericRentPrice grp1 = null;
		while (it.hasNext()) {
			grp1 = (GenericRentPrice) it.next();
			// Two prices match when their changes per week are equal. The invoice frequency must
			// also be equal only when checkFreq is set and the listed price has rent type 8.
			if ((grp1.getChangesPerWeek() == grp.getChangesPerWeek())
					&&
					// frequency compared only if CUSTOMERRENTPRICE type is
					// InvoiceFrequencyRelatedPrices
					((!checkFreq)
							|| (grp1.getTypeOfRent() != 8) || (grp1
							.getInvoiceFrequencyNumber() == grp
							.getInvoiceFrequencyNumber()))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Build basis (i.e without the INSERT, UPDATE modifiers ) prepared
	 * statement for generalemblemprice
	 * 
	 * @param trans
	 * @param generalPriceList
	 * @param emblem
	 * @param date
	 * @return
	 * @throws ServerArchipelException
	 */
	private PreparedStatement selectGeneralEmblemPrice(Transaction trans,
			GeneralPriceList generalPriceList, EmblemTemplateLine emblem,
			Date date) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try {
			// Ordering by start date descending puts the latest price starting on or before "date"
			// in the first row.
			String sqlStatement = "select GENERALEMBLEMPRICE_ID, "
					+ "PRICE, "
					+ // 2
					"STARTDATE, "
					+ // 3
					"SYSTEMUSER_ID, " + // 4
					"TIMESTAMP " + // 5
					"from GENERALEMBLEMPRICE " + "where GENERALPRICELIST_ID = ? and " + "PRODUCT_ID = ? and "
					+ "SIZEDEFINITION_ID = ? and " + "STARTDATE <= ? " + "order by STARTDATE desc";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, generalPriceList.getID());
			// The emblem's product and size are both read without a null check, so the emblem line
			// must carry both.
			stmt.setLong(index++, emblem.getProduct().getID());
			stmt.setLong(index++, emblem.getSizeDefinition().getID());
			stmt.setDate(index++, date);
			return stmt;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		return null;
	}

}
