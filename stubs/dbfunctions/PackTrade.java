package dbfunctions;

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
}
