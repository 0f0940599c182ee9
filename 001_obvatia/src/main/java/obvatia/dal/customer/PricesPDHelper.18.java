package obvatia.dal.customer;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GeneralRentPrice;
import obvatia.bl.customer.GeneralRepairPrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

/**
 * Builds and runs the SQL queries that read general price lists and customer
 * lists for price updates.
 */
public class PricesPDHelper extends MethodObject implements IPricesPDHelper {

	/**
	 * Reads the latest general price matching the given keys into genericPrice.
	 * Returns 2 when a price was found, 1 otherwise.
	 */
	public int getLastPriceForUpdateGPL(Transaction trans, long gplID,
			long productID, long sizeID, long finishingMethodID,
			boolean bPriorTo, GenericPrice genericPrice, int priceType,
			int priceUpdateListType, boolean applyCurrency, long currencyID,
			Date startDate) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rsPrice = null;
		String sqlStatement = "";
		String sqlStatement2 = "";
		int iRet = 1;
		String priorTo = null;
		String priceTypeName = "err";

		/*
		 * retrieving last price for gplID and the keys of the given price type
		 */
		switch (priceType) {
		case 1:
			priceTypeName = "WASH";
			sqlStatement = new StringBuilder().append("select x.price, x.STARTDATE, l.CURRENCY_ID from GENERAL").append(priceTypeName).append("PRICE x ").append(", GENERALPRICELIST l, PRODUCT p, SIZEDEFINITION s ").append(", FINISHINGMETHOD f ").append("where x.GENERALPRICELIST_ID=l.GENERALPRICELIST_ID ").append("and x.GENERALPRICELIST_ID=? ").append("and x.PRODUCT_ID=? ").append("and x.PRODUCT_ID=p.PRODUCT_ID ").append("and x.SIZEDEFINITION_ID=? ").append("and x.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID ").append("and x.FINISHINGMETHOD_ID=? and x.FINISHINGMETHOD_ID=f.FINISHINGMETHOD_ID ").toString();
			if (priceUpdateListType == 1) {
				sqlStatement += "and x.PRICETYPE = 1 ";
			}
			if (priceUpdateListType == 13) {
				sqlStatement += "and x.PRICETYPE = 2 ";
			}
			if (priceUpdateListType == 15) {
				sqlStatement += "and x.PRICETYPE = 4 ";
			}

			// Opens the subquery that picks the newest STARTDATE for the same keys; its PRICETYPE
			// filter mirrors the outer one so the maximum is taken only among rows of that price
			// type.
			sqlStatement2 += "and x.STARTDATE = (select max(STARTDATE) from GENERAL" + priceTypeName + "PRICE " + "where GENERALPRICELIST_ID=? " + "and PRODUCT_ID=? " + "and SIZEDEFINITION_ID=? " + "and FINISHINGMETHOD_ID=? ";
			if (priceUpdateListType == 1) {
				sqlStatement2 += "and PRICETYPE = 1 ";
			}
			if (priceUpdateListType == 13) {
				sqlStatement2 += "and PRICETYPE = 2 ";
			}
			if (priceUpdateListType == 15) {
				sqlStatement2 += "and PRICETYPE = 4 ";
			}
			break;
		case 2:
			priceTypeName = "RENT";
			sqlStatement = new StringBuilder().append("select x.price, x.STARTDATE, l.CURRENCY_ID from GENERAL").append(priceTypeName).append("PRICE x ").append(", GENERALPRICELIST l, PRODUCT p, SIZEDEFINITION s ").append(", FINISHINGMETHOD f ").append("where x.GENERALPRICELIST_ID=l.GENERALPRICELIST_ID ").append("and x.GENERALPRICELIST_ID=? ").append("and x.PRODUCT_ID=? ").append("and x.PRODUCT_ID=p.PRODUCT_ID ").append("and x.SIZEDEFINITION_ID=? ").append("and x.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID ").append("and x.FINISHINGMETHOD_ID=? and x.FINISHINGMETHOD_ID=f.FINISHINGMETHOD_ID ").append("and x.TYPEOFRENT=? ").toString();

			// CHANGESPERWEEK is only a key for update list types 3 and 4; the same test must guard
			// the bind below, or the placeholder count and the bound values drift apart.
			if (priceUpdateListType == 3 || priceUpdateListType == 4) {
				sqlStatement += "and x.CHANGESPERWEEK=? ";
			}

			sqlStatement2 += "and x.STARTDATE = (select max(STARTDATE) from GENERAL" + priceTypeName + "PRICE " + "where GENERALPRICELIST_ID=? " + "and PRODUCT_ID=? " + "and SIZEDEFINITION_ID=? " + "and FINISHINGMETHOD_ID=? " + "and TYPEOFRENT=? ";
			if (priceUpdateListType == 3 || priceUpdateListType == 4) {
				sqlStatement2 += "and CHANGESPERWEEK=? ";
			}
			break;
		case 3:
			priceTypeName = "REPLACEMENT";
			sqlStatement = new StringBuilder().append("select x.price, x.STARTDATE, l.CURRENCY_ID from GENERAL").append(priceTypeName).append("PRICE x ").append(", GENERALPRICELIST l, PRODUCT p, SIZEDEFINITION s ").append("where x.GENERALPRICELIST_ID=l.GENERALPRICELIST_ID ").append("and x.GENERALPRICELIST_ID=? ").append("and x.PRODUCT_ID=? ").append("and x.PRODUCT_ID=p.PRODUCT_ID ").append("and x.SIZEDEFINITION_ID=? ").append("and x.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID ").toString();

			sqlStatement2 += "and x.STARTDATE = (select max(STARTDATE) from GENERAL" + priceTypeName + "PRICE " + "where GENERALPRICELIST_ID=? " + "and PRODUCT_ID=? " + "and SIZEDEFINITION_ID=? ";
			break;
		case 4:
			priceTypeName = "SALES";
			sqlStatement = new StringBuilder().append("select x.price, x.STARTDATE, l.CURRENCY_ID from GENERAL").append(priceTypeName).append("PRICE x ").append(", GENERALPRICELIST l, PRODUCT p, SIZEDEFINITION s ").append("where x.GENERALPRICELIST_ID=l.GENERALPRICELIST_ID ").append("and x.GENERALPRICELIST_ID=? ").append("and x.PRODUCT_ID=? ").append("and x.PRODUCT_ID=p.PRODUCT_ID ").append("and x.SIZEDEFINITION_ID=? ").append("and x.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID ").toString();

			sqlStatement2 += "and x.STARTDATE = (select max(STARTDATE) from GENERAL" + priceTypeName + "PRICE " + "where GENERALPRICELIST_ID=? " + "and PRODUCT_ID=? " + "and SIZEDEFINITION_ID=? ";
			break;
		case 6:
			priceTypeName = "REPAIR";
			sqlStatement = new StringBuilder().append("select x.price, x.STARTDATE, l.CURRENCY_ID, x.PRICEPERMINUTE from GENERAL").append(priceTypeName).append("PRICE x ").append(", GENERALPRICELIST l ").append(", REPAIRTYPE t ").append("where x.GENERALPRICELIST_ID=l.GENERALPRICELIST_ID ").append("and x.GENERALPRICELIST_ID=? ").append("and x.REPAIRTYPE_ID=? ").append("and t.REPAIRTYPE_ID=x.REPAIRTYPE_ID ").toString();

			sqlStatement2 += "and x.STARTDATE = (select max(STARTDATE) from GENERAL" + priceTypeName + "PRICE " + "where GENERALPRICELIST_ID=? " + "and REPAIRTYPE_ID=? ";
			break;
		case 7:
			priceTypeName = "EMBLEM";
			sqlStatement = new StringBuilder().append("select x.price, x.STARTDATE, l.CURRENCY_ID from GENERAL").append(priceTypeName).append("PRICE x ").append(", GENERALPRICELIST l, PRODUCT p, SIZEDEFINITION s ").append("where x.GENERALPRICELIST_ID=l.GENERALPRICELIST_ID ").append("and x.GENERALPRICELIST_ID=? ").append("and x.PRODUCT_ID=? ").append("and x.PRODUCT_ID=p.PRODUCT_ID ").append("and x.SIZEDEFINITION_ID=? ").append("and x.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID ").toString();

			sqlStatement2 += "and x.STARTDATE = (select max(STARTDATE) from GENERAL" + priceTypeName + "PRICE " + "where GENERALPRICELIST_ID=? " + "and PRODUCT_ID=? " + "and SIZEDEFINITION_ID=? ";
			break;
		case 9:
			priceTypeName = "INSURANCE";
			sqlStatement = new StringBuilder().append("select x.price, x.STARTDATE, l.CURRENCY_ID from GENERAL").append(priceTypeName).append("PRICE x ").append("     , GENERALPRICELIST l, PRODUCT p, SIZEDEFINITION s, FINISHINGMETHOD f ").append("where x.GENERALPRICELIST_ID=l.GENERALPRICELIST_ID ").append("      and x.GENERALPRICELIST_ID = ? ").append("      and x.PRODUCT_ID = ? ").append("      and x.PRODUCT_ID = p.PRODUCT_ID ").append("      and x.SIZEDEFINITION_ID = ? ").append("      and x.SIZEDEFINITION_ID = s.SIZEDEFINITION_ID ").append("      and x.FINISHINGMETHOD_ID = ? and x.FINISHINGMETHOD_ID = f.FINISHINGMETHOD_ID ").toString();

			sqlStatement2 += "and x.STARTDATE = (select max(STARTDATE) from GENERAL" + priceTypeName + "PRICE " + "                   where GENERALPRICELIST_ID = ? " + "                   and PRODUCT_ID = ? " + "                   and SIZEDEFINITION_ID = ? " + "                   and FINISHINGMETHOD_ID = ? ";
			break;
		default:
			break;
		}
		// apply currency
		if (applyCurrency && currencyID > 0) {
			sqlStatement += " and l.CURRENCY_ID=? ";
		}
		// The inner "max(STARTDATE)" subquery is appended last and closed by one ")" below, so
		// every filter on the outer row, including currency, must be added before this line.
		sqlStatement += sqlStatement2;
		priorTo = " and STARTDATE <= ?";
		try {
			if (bPriorTo) {
				sqlStatement += priorTo + ")";
			} else {
				sqlStatement += ")";
			}

			con = trans.getConnection();
			stmt = con.prepareStatement(sqlStatement);
			// Parameters are bound in exactly the order the placeholders were appended: outer
			// keys, outer currency, then the same keys again for the subquery, then the optional
			// start date. Example for a rent price with list type 3, currency and bPriorTo set:
			// gpl, product, size, finishing, typeOfRent, changesPerWeek, currency, then the six
			// keys again and the date, 14 in all.
			int next = 1;
			stmt.setLong(next++, gplID);
			if (priceType == 1
					|| priceType == 2
					|| priceType == 4
					|| priceType == 3
					|| priceType == 7
					|| priceType == 9) {
				stmt.setLong(next++, productID);
				stmt.setLong(next++, sizeID);
			}
			if (priceType == 1
					|| priceType == 2
					|| priceType == 9) {
				stmt.setLong(next++, finishingMethodID);
			}
			// The typeOfRent placeholder is always added for price type 2, so a rent call needs a
			// GeneralRentPrice here; otherwise the statement has unbound parameters and the
			// failure ends in the catch, returning 1.
			if (priceType == 2 && genericPrice instanceof GeneralRentPrice) { //for
																	   // rent
																	   // price
																	   // add
																	   // more
																	   // params
				GeneralRentPrice grp = (GeneralRentPrice) genericPrice;
				stmt.setLong(next++, grp.getTypeOfRent());
				if (priceUpdateListType == 3 || priceUpdateListType == 4) {
					stmt.setLong(next++, grp.getChangesPerWeek());
				}
			}

			// For repair prices productID is bound to REPAIRTYPE_ID, since that query has no
			// product or size keys.
			if (priceType == 6) {
				stmt.setLong(next++, productID);
			}

			// Currency is bound only in the outer part; the subquery has no currency filter, so
			// the newest date is chosen across all currencies of the list.
			if (applyCurrency && currencyID > 0) {
				stmt.setLong(next++, currencyID);
			}

			stmt.setLong(next++, gplID);
			if (priceType == 1
					|| priceType == 2
					|| priceType == 4
					|| priceType == 3
					|| priceType == 7
					|| priceType == 9) {
				stmt.setLong(next++, productID);
				stmt.setLong(next++, sizeID);
			}
			if (priceType == 1
					|| priceType == 2
					|| priceType == 9) {
				stmt.setLong(next++, finishingMethodID);
			}
			if (priceType == 2 && genericPrice instanceof GeneralRentPrice) { //for
																	   // rent
																	   // price
																	   // add
																	   // more
																	   // params
				GeneralRentPrice grp = (GeneralRentPrice) genericPrice;
				stmt.setLong(next++, grp.getTypeOfRent());
				if (priceUpdateListType == 3 || priceUpdateListType == 4) {
					stmt.setLong(next++, grp.getChangesPerWeek());
				}
			}
			if (priceType == 6) {
				stmt.setLong(next++, productID);
			}

			// The start date bounds only the subquery, giving the newest price valid on or before
			// that date rather than the newest overall.
			if (bPriorTo) {
				stmt.setDate(next++, startDate);
			}

			rsPrice = stmt.executeQuery();

			// No row means no price for these keys (or an unknown priceType), and genericPrice is
			// left untouched.
			if (!rsPrice.next()) {
				return 1;
			}

			// Column positions follow the select list; the fourth column PRICEPERMINUTE exists
			// only in the repair query.
			next = 1;
			genericPrice.setPrice(rsPrice.getDouble(next++));
			genericPrice.setStartDate(rsPrice.getDate(next++));
			genericPrice.getGeneralPriceList()
					.setCurrency(new Currency(rsPrice.getLong(next++)));
			if (priceType == 6
					&& genericPrice instanceof GeneralRepairPrice) {
				GeneralRepairPrice grp = (GeneralRepairPrice) genericPrice;
				grp.setPricePerMinute(rsPrice.getDouble(next++));
			}

			iRet = 2;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			iRet = 1;
		} finally {
			// The connection belongs to the transaction and is not closed here; only the result
			// set and statement are.
			try {
				if (rsPrice != null) {
					rsPrice.close();
				}
				rsPrice = null;
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}

		return iRet;
	}

	/**
	 * Returns the active customers of a business unit that match the given
	 * filters, or null when the query could not be prepared.
	 */
	public ArrayList getCustomersForPriceUpdate(Transaction trans,
			long businessUnitID, boolean allMarketSegments,
			String fromMarketSegmentCode, String toMarketSegmentCode,
			boolean allChains, String fromChainCode, String toChainCode,
			boolean allCustomers, long minCustomerNumber,
			long maxCustomerNumber, boolean applyCurrency, long currencyID,
			Date startDate, boolean updateMoreCustomerPriceListType,
			boolean allPriceIndexCodes, String priceIndexCode, int priceType)
			throws ServerArchipelException {
		ArrayList al = null;
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		Customer customer = null;

		con = trans.getConnection();
		// With updateMoreCustomerPriceListType the customers are joined to their per-customer
		// price lists, one row per matching price list, instead of to market segments, and the
		// date-active check is left out.
		sqlStatement = new StringBuilder().append("select c.CUSTOMER_ID, c.CUSTOMERNUMBER, c.NAME, c.CURRENCY_ID ").append(updateMoreCustomerPriceListType ? ", plc.PRICEUPDATELOCKDATE, plc.PRICELISTPERCUSTOMER_ID, plc.PRICETYPE, plc.PRICEINDEXCODE, plc.GENERALPRICELIST_ID " : "").append(" from CUSTOMER c left outer join CHAIN ch on c.chain_id = ch.chain_id, ").append(" V_CUSTOMERSPERBUSINESSUNITDI cb, ").append(updateMoreCustomerPriceListType ? "PRICELISTPERCUSTOMER plc " : "MARKETSEGMENT m ").append("where c.CUSTOMER_ID=cb.CUSTOMER_ID and c.ACTIVE='Y' ").append(!updateMoreCustomerPriceListType ? " and c.DATEACTIVE <= ? and c.DATEINACTIVE >= ? " : "").append("and cb.BUSINESSUNIT_ID = ? ").append(updateMoreCustomerPriceListType ? " and plc.CUSTOMER_ID=c.CUSTOMER_ID and plc.PRICETYPE=? " + (priceIndexCode != null ?
				  " and plc.PRICEINDEXCODE=? " :
				  !allPriceIndexCodes ? " and plc.PRICEINDEXCODE is null " : "") : " and c.MARKETSEGMENT_ID=m.MARKETSEGMENT_ID ").toString();

		// Market segment bounds apply only when MARKETSEGMENT is joined, that is, when not
		// updating per-customer price lists.
		if (!allMarketSegments && !updateMoreCustomerPriceListType) {
			sqlStatement += "and m.CODE>=? and m.CODE<=? ";
		}
		if (applyCurrency && currencyID > 0) {
			sqlStatement += "and c.CURRENCY_ID = ? ";
		}
		if (!allCustomers) {
			sqlStatement += "and c.CUSTOMERNUMBER>=? and c.CUSTOMERNUMBER<=? ";
		}
		if (!allChains) {
			// Chain is an outer join, so customers without a chain drop out only when a chain
			// range is given.
			sqlStatement += " and ch.CODE>=? and ch.CODE<=? ";
		}
		String orderby = " order by c.CUSTOMERNUMBER, c.NAME ";
		sqlStatement += orderby;
		try {
			stmt = con.prepareStatement(sqlStatement);
			int next = 1;
			// Both active-date placeholders take the same startDate: the customer must be active
			// on that day.
			if (!updateMoreCustomerPriceListType) {
				stmt.setDate(next++, startDate);
				stmt.setDate(next++, startDate);
			}
			stmt.setLong(next++, businessUnitID);

			// A non-null priceIndexCode filters on that code; a null code with allPriceIndexCodes
			// false selects lists without a code, and with it true applies no filter.
			if (updateMoreCustomerPriceListType) {
				stmt.setInt(next++, priceType);
				if (priceIndexCode != null) {
					stmt.setString(next++, priceIndexCode);
				}
			}
			if (!allMarketSegments && !updateMoreCustomerPriceListType) {
				stmt.setString(next++, fromMarketSegmentCode);
				stmt.setString(next++, toMarketSegmentCode);

			}
			if (applyCurrency && currencyID > 0) {
				stmt.setLong(next++, currencyID);

			}
			if (!allCustomers) {
				stmt.setLong(next++, minCustomerNumber);
				stmt.setLong(next++, maxCustomerNumber);
			}
			if (!allChains) {
				stmt.setString(next++, fromChainCode);
				stmt.setString(next++, toChainCode);
			}

			rs = stmt.executeQuery();
			// The fetch size is only an initial capacity hint; the list still grows to hold every
			// row.
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				customer = new Customer();
				customer.setID(rs.getLong(1));
				customer.setNumber(rs.getLong(2));
				customer.setName(rs.getString(3));
				customer.setCurrency(new Currency(rs.getLong(4)));
				// price list per customer data is carried in spare customer fields
				if (updateMoreCustomerPriceListType) {
					customer.setLostDate(rs.getDate(5));
					customer.setTransferId(rs.getLong(6));
					customer.setAssociationType(rs.getInt(7));
					customer.setLoadingProgram(rs.getString(8));
					customer.setSicCodeId(rs.getLong(9));
				}
				al.add(customer);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

}
