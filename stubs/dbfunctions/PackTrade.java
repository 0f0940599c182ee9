package dbfunctions;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Stands in for the database package PACK_TRADE of the Oracle schema (the totals of a sales
 * order, a work order with its lines), for the H2 stand-in (db/zz-functions.sql registers it with
 * CREATE ALIAS in the schema PACK_TRADE).
 *
 * The quantity of a line is the quantity ordered less the quantity cancelled; an emblem line
 * counts its quantity requested and takes the discount percentage of its order line. The callers
 * (JSalesOrder, InvoiceGenerator_1) add these up as: lines amount - lines discount + emblems
 * amount - emblems discount.
 * GetSalesOrderLinesTotalAmount(wo), GetSalesOrdLinesTotalDisc(wo), GetSalesOrderLinesTotalNetAmt(wo):
 * the lines' amount at their sales price, their discount, and the difference.
 * GetSalesOrderLinesEmblTotalAmt(wo), GetSalesOrdLinesEmbTotDisc(wo, plant),
 * GetSalesOrdLinesEmbTotNetAmt(wo): the same for the emblems of the lines.
 * GetSalesOrderTheoreticalWeight(wo): the lines' quantity times the theoretical weight of their
 * product.
 * GetSalesOrderTotalVAT(wo, plant): the tax of the order's lines as the delivery note of a sales
 * line is taxed (DeliveryNoteProcessing, tax type 4 of a product): nothing for a customer that is
 * not taxable or without a country that defines tax; else per line the rate of the product's tax
 * group (the customer's own group for the product and tax type 4 from its start date, else the
 * product's group in the taxable country), found by its code in the customer's country, the old
 * rate before the start date of the new one, times the line's net amount (its emblems included,
 * less the line and the order discount), rounded per line to the invoice decimals of the
 * customer's currency. The plant is not read.
 */
public class PackTrade
{
	private static final String LINE_QTY = "(nvl(WOL.QUANTITYORDERED, 0) - nvl(WOL.QUANTITYCANCELLED, 0))";

	private static double sum(Connection conn, String sql, Long woID) throws SQLException
	{
		if (woID == null)
			return 0;
		try (PreparedStatement stmt = conn.prepareStatement(sql))
		{
			stmt.setLong(1, woID);
			try (ResultSet rs = stmt.executeQuery())
			{
				return rs.next() ? rs.getDouble(1) : 0;
			}
		}
	}

	public static double getSalesOrderLinesTotalAmount(Connection conn, Long woID) throws SQLException
	{
		return sum(conn, "select nvl(sum(" + LINE_QTY + " * nvl(WOL.SALESPRICE, 0)), 0) from WORKORDERLINE WOL where WOL.WORKORDER_ID = ?", woID);
	}

	public static double getSalesOrdLinesTotalDisc(Connection conn, Long woID) throws SQLException
	{
		return sum(conn, "select nvl(sum(" + LINE_QTY + " * nvl(WOL.SALESPRICE, 0) * nvl(WOL.DISCOUNTPERCENTAGE, 0) / 100), 0) "
				+ "from WORKORDERLINE WOL where WOL.WORKORDER_ID = ?", woID);
	}

	public static double getSalesOrderLinesTotalNetAmt(Connection conn, Long woID) throws SQLException
	{
		return getSalesOrderLinesTotalAmount(conn, woID) - getSalesOrdLinesTotalDisc(conn, woID);
	}

	public static double getSalesOrderLinesEmblTotalAmt(Connection conn, Long woID) throws SQLException
	{
		return sum(conn, "select nvl(sum(nvl(WOLE.QTYREQUESTED, 0) * nvl(WOLE.SALESPRICE, 0)), 0) "
				+ "from WORKORDERLINEEMBLEM WOLE, WORKORDERLINE WOL where WOLE.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID and WOL.WORKORDER_ID = ?", woID);
	}

	public static double getSalesOrdLinesEmbTotDisc(Connection conn, Long woID, Long plantID) throws SQLException
	{
		return sum(conn, "select nvl(sum(nvl(WOLE.QTYREQUESTED, 0) * nvl(WOLE.SALESPRICE, 0) * nvl(WOL.DISCOUNTPERCENTAGE, 0) / 100), 0) "
				+ "from WORKORDERLINEEMBLEM WOLE, WORKORDERLINE WOL where WOLE.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID and WOL.WORKORDER_ID = ?", woID);
	}

	public static double getSalesOrdLinesEmbTotNetAmt(Connection conn, Long woID) throws SQLException
	{
		return getSalesOrderLinesEmblTotalAmt(conn, woID) - getSalesOrdLinesEmbTotDisc(conn, woID, null);
	}

	public static double getSalesOrderTheoreticalWeight(Connection conn, Long woID) throws SQLException
	{
		return sum(conn, "select nvl(sum(" + LINE_QTY + " * nvl(P.THEORETICALWEIGHT, 0)), 0) "
				+ "from WORKORDERLINE WOL, PRODUCT P where P.PRODUCT_ID = WOL.PRODUCT_LINK_ID and WOL.WORKORDER_ID = ?", woID);
	}

	public static double getSalesOrderTotalVAT(Connection conn, Long woID, Long plantID) throws SQLException
	{
		if (woID == null)
			return 0;
		long customerID;
		long countryID;
		int decimals;
		double orderDiscount;
		try (PreparedStatement stmt = conn.prepareStatement("select C.CUSTOMER_ID, C.TAXABLE, C.COUNTRY_ID, "
				+ "(select CUR.INVOICEAMOUNTDECIMALS from CURRENCY CUR where CUR.CURRENCY_ID = C.CURRENCY_ID), nvl(WO.DISCOUNTPERCENTAGE, 0) "
				+ "from WORKORDER WO, CUSTOMER C where C.CUSTOMER_ID = WO.CUSTOMER_LINK_ID and WO.WORKORDER_ID = ?"))
		{
			stmt.setLong(1, woID);
			try (ResultSet rs = stmt.executeQuery())
			{
				if (!rs.next() || !"Y".equals(rs.getString(2)))
					return 0;
				customerID = rs.getLong(1);
				countryID = rs.getLong(3);
				decimals = rs.getObject(4) == null ? 2 : rs.getInt(4);
				orderDiscount = rs.getDouble(5);
			}
		}
		BigDecimal taxableCountryID = first(conn, "select min(COUNTRY_ID) from COUNTRY where DEFINETAX = 'Y'");
		if (taxableCountryID == null)
			return 0;

		double vat = 0;
		try (PreparedStatement stmt = conn.prepareStatement("select WOL.PRODUCT_LINK_ID, (" + LINE_QTY + " * nvl(WOL.SALESPRICE, 0) "
				+ "+ (select nvl(sum(nvl(WOLE.QTYREQUESTED, 0) * nvl(WOLE.SALESPRICE, 0)), 0) from WORKORDERLINEEMBLEM WOLE "
				+ "where WOLE.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID)) * (1 - nvl(WOL.DISCOUNTPERCENTAGE, 0) / 100) "
				+ "from WORKORDERLINE WOL where WOL.WORKORDER_ID = ?"))
		{
			stmt.setLong(1, woID);
			try (ResultSet rs = stmt.executeQuery())
			{
				while (rs.next())
				{
					BigDecimal taxGroupID = first(conn, "select TAXGROUP_ID from CUSTOMERTAXGROUP where PARENTTYPE = 2 and PARENT_ID = ? "
							+ "and CUSTOMER_ID = ? and TAXTYPE = 4 and (STARTDATE is null or STARTDATE <= CURRENT_DATE) "
							+ "order by STARTDATE desc nulls last", rs.getLong(1), customerID);
					if (taxGroupID == null)
						taxGroupID = first(conn, "select TAXGROUP_ID from PRODUCTTAX where PRODUCT_ID = ? and COUNTRY_ID = ?",
								rs.getLong(1), taxableCountryID.longValue());
					if (taxGroupID == null)
						continue;
					BigDecimal rate = first(conn, "select case when TG.STARTDATETAXRATE is not null and CURRENT_DATE < TG.STARTDATETAXRATE "
							+ "then TG.OLDTAXRATE else TG.TAXRATE end from TAXGROUP TG where TG.COUNTRY_ID = ? "
							+ "and TG.CODE = (select G.CODE from TAXGROUP G where G.TAXGROUP_ID = ?)", countryID, taxGroupID.longValue());
					if (rate == null)
						continue;
					double amount = rs.getDouble(2) * (1 - orderDiscount / 100);
					vat += BigDecimal.valueOf(rate.doubleValue() * amount / 100).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
				}
			}
		}
		return vat;
	}

	/** The first column of the first row, null without a row or for a null value; the parameters bound in order. */
	private static BigDecimal first(Connection conn, String sql, long... params) throws SQLException
	{
		try (PreparedStatement stmt = conn.prepareStatement(sql))
		{
			for (int i = 0; i < params.length; i++)
				stmt.setLong(i + 1, params[i]);
			try (ResultSet rs = stmt.executeQuery())
			{
				return rs.next() ? rs.getBigDecimal(1) : null;
			}
		}
	}
}
