/*
 * Each public method answers one lookup through first, which binds its arguments as positional
 * parameters in the given order and reads only the first column of the first row, so each query's
 * ORDER BY decides which row wins. A null customer, product or date (weighing category in
 * weightPrice) gives 0 without querying. Otherwise the customer query runs first, the general
 * price list query runs only when it finds nothing, and orZero turns a final null into 0. A null
 * changesPerWeek counts as 0 and a null priceType as 1, and any soil other than 'Y' (in any case)
 * counts as 'N'.
 */
package dbfunctions;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Stands in for the database package PACK_PRICE of the Oracle schema, for the H2 stand-in
 * (db/zz-functions.sql registers it with CREATE ALIAS in the schema PACK_PRICE).
 *
 * The price of a customer's product line (PRODUCTLISTPERCUSTOMER of the customer, product, size
 * and finishing method) on a date is its own price with the latest start date up to the date;
 * without one, the price of the general price lists linked to the customer on the date
 * (PRICELISTPERCUSTOMER, active from DATEACTIVE to DATEINACTIVE), the list of the lowest priority
 * number first, then the latest start date. No price gives 0.
 * rent_price(customer, product, size, finishingMethod, date, changesPerWeek): the rent price for
 * the changes per week (CUSTOMERRENTPRICE, GENERALRENTPRICE).
 * wash_price(customer, product, size, finishingMethod, date, priceType): the wash price of the
 * price type (CUSTOMERWASHPRICE, GENERALWASHPRICE).
 * wash_discount(customer, product, size, finishingMethod, date): the wash discount percentage
 * (CUSTOMERWASHDISCOUNT).
 * weight_price(customer, weighingCategory, soil, date): the price per weight unit of the
 * customer's weighing category for soiled ('Y') or clean linen (CUSTOMERWEIGHTPRICE of the
 * customer's WEIGHINGCATEGPERCUSTOMER, GENERALWEIGHTPRICE).
 */
public class PackPrice
{
	private static final String PLPC = "select PLPC.PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER PLPC where PLPC.CUSTOMER_ID = ? "
			+ "and PLPC.PRODUCT_ID = ? and PLPC.SIZEDEFINITION_ID = ? and PLPC.FINISHINGMETHOD_ID = ?";

	private static final String PRICELISTS = "select PLC.GENERALPRICELIST_ID from PRICELISTPERCUSTOMER PLC where PLC.CUSTOMER_ID = ? "
			+ "and (PLC.DATEACTIVE is null or PLC.DATEACTIVE <= ?) and (PLC.DATEINACTIVE is null or PLC.DATEINACTIVE > ?)";

	private static final String GENERAL_ORDER = " order by (select min(PLC.PRIORITY) from PRICELISTPERCUSTOMER PLC "
			+ "where PLC.GENERALPRICELIST_ID = G.GENERALPRICELIST_ID and PLC.CUSTOMER_ID = ?), G.STARTDATE desc";

	/** The first column of the first row, null without rows; the parameters bound in order. */
	private static Double first(Connection conn, String sql, Object... params) throws SQLException
	{
		try (PreparedStatement stmt = conn.prepareStatement(sql))
		{
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			try (ResultSet rs = stmt.executeQuery())
			{
				if (!rs.next())
					return null;
				double value = rs.getDouble(1);
				return rs.wasNull() ? null : value;
			}
		}
	}

	private static double orZero(Double value)
	{
		return value == null ? 0 : value;
	}

	public static double rentPrice(Connection conn, Long customerID, Long productID, Long sizeID, Long finishingMethodID, Date date,
			Integer changesPerWeek) throws SQLException
	{
		if (customerID == null || productID == null || date == null)
			return 0;
		Double price = first(conn, "select CRP.PRICE from CUSTOMERRENTPRICE CRP where CRP.PRODUCTLISTPERCUSTOMER_ID in (" + PLPC + ") "
				+ "and CRP.STARTDATE <= ? and nvl(CRP.CHANGESPERWEEK, 0) = ? order by CRP.STARTDATE desc",
				customerID, productID, sizeID, finishingMethodID, date, changesPerWeek == null ? 0 : changesPerWeek);
		if (price == null)
			price = first(conn, "select G.PRICE from GENERALRENTPRICE G where G.GENERALPRICELIST_ID in (" + PRICELISTS + ") "
					+ "and G.PRODUCT_ID = ? and G.SIZEDEFINITION_ID = ? and G.FINISHINGMETHOD_ID = ? and G.STARTDATE <= ? "
					+ "and nvl(G.CHANGESPERWEEK, 0) = ?" + GENERAL_ORDER,
					customerID, date, date, productID, sizeID, finishingMethodID, date, changesPerWeek == null ? 0 : changesPerWeek, customerID);
		return orZero(price);
	}

	public static double washPrice(Connection conn, Long customerID, Long productID, Long sizeID, Long finishingMethodID, Date date,
			Integer priceType) throws SQLException
	{
		if (customerID == null || productID == null || date == null)
			return 0;
		Double price = first(conn, "select CWP.PRICE from CUSTOMERWASHPRICE CWP where CWP.PRODUCTLISTPERCUSTOMER_ID in (" + PLPC + ") "
				+ "and CWP.STARTDATE <= ? and nvl(CWP.PRICETYPE, 1) = ? order by CWP.STARTDATE desc",
				customerID, productID, sizeID, finishingMethodID, date, priceType == null ? 1 : priceType);
		if (price == null)
			price = first(conn, "select G.PRICE from GENERALWASHPRICE G where G.GENERALPRICELIST_ID in (" + PRICELISTS + ") "
					+ "and G.PRODUCT_ID = ? and G.SIZEDEFINITION_ID = ? and G.FINISHINGMETHOD_ID = ? and G.STARTDATE <= ? "
					+ "and (G.ENDDATE is null or G.ENDDATE >= ?) and nvl(G.PRICETYPE, 1) = ?" + GENERAL_ORDER,
					customerID, date, date, productID, sizeID, finishingMethodID, date, date, priceType == null ? 1 : priceType, customerID);
		return orZero(price);
	}

	public static double washDiscount(Connection conn, Long customerID, Long productID, Long sizeID, Long finishingMethodID, Date date)
			throws SQLException
	{
		if (customerID == null || productID == null || date == null)
			return 0;
		return orZero(first(conn, "select CWD.DISCOUNT from CUSTOMERWASHDISCOUNT CWD where CWD.PRODUCTLISTPERCUSTOMER_ID in (" + PLPC + ") "
				+ "and CWD.STARTDATE <= ? order by CWD.STARTDATE desc", customerID, productID, sizeID, finishingMethodID, date));
	}

	public static double weightPrice(Connection conn, Long customerID, Long weighingCategoryID, String soil, Date date) throws SQLException
	{
		if (customerID == null || weighingCategoryID == null || date == null)
			return 0;
		String soiled = "Y".equalsIgnoreCase(soil) ? "Y" : "N";
		Double price = first(conn, "select CWP.PRICE from CUSTOMERWEIGHTPRICE CWP, WEIGHINGCATEGPERCUSTOMER WCC "
				+ "where CWP.WEIGHINGCATEGPERCUSTOMER_ID = WCC.WEIGHINGCATEGPERCUSTOMER_ID and WCC.CUSTOMER_ID = ? and WCC.WEIGHINGCATEGORY_ID = ? "
				+ "and nvl(CWP.SOIL, 'N') = ? and CWP.STARTDATE <= ? order by CWP.STARTDATE desc", customerID, weighingCategoryID, soiled, date);
		if (price == null)
			price = first(conn, "select G.PRICE from GENERALWEIGHTPRICE G where G.GENERALPRICELIST_ID in (" + PRICELISTS + ") "
					+ "and G.WEIGHINGCATEGORY_ID = ? and nvl(G.SOIL, 'N') = ? and G.STARTDATE <= ?" + GENERAL_ORDER,
					customerID, date, date, weighingCategoryID, soiled, date, customerID);
		return orZero(price);
	}
}
