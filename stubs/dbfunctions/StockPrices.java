package dbfunctions;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Stands in for the database functions F_GETAVGPURCHASEPRICE and F_PURCHASEPRICE of the Oracle
 * schema, for the H2 stand-in (db/zz-functions.sql registers them with CREATE ALIAS).
 *
 * f_getavgpurchaseprice(stockReservationPerGradeID): the current average purchase price of the
 * stock of the reservation row: the piece value of its latest STOCKVALUEAVGPP row (each reception
 * or issue records the new average there, see ReceiveItemsInStockProcessing.computeAVGPP);
 * 0 when the row has no history yet.
 *
 * f_purchaseprice(supplierID, productID, sizeDefinitionID, date): the purchase price of the
 * product size from the supplier at the date (the stock valuation by purchase price,
 * PDStockRoom.getProductValue): the SUPPLIERPRODUCTPRICE valid then (the latest start date up to
 * the date) of the supplier's active supplier product that supplies the size
 * (PRODUCTSIZEPERSUPPRODUCT), the lowest when several do; 0 when there is none.
 */
public class StockPrices
{
	public static double getAvgPurchasePrice(Connection conn, Long stockReservationPerGradeID) throws SQLException
	{
		if (stockReservationPerGradeID == null)
			return 0;
		try (PreparedStatement stmt = conn.prepareStatement("select PIECEVALUE from STOCKVALUEAVGPP where STOCKRESERVATIONPERGRADE_ID = ? "
				+ "order by TRANSACTIONDATE desc, STOCKVALUEAVGPP_ID desc"))
		{
			stmt.setLong(1, stockReservationPerGradeID);
			try (ResultSet rs = stmt.executeQuery())
			{
				return rs.next() ? rs.getDouble(1) : 0;
			}
		}
	}

	public static double purchasePrice(Connection conn, Long supplierID, Long productID, Long sizeDefinitionID, Date date) throws SQLException
	{
		if (supplierID == null || productID == null || sizeDefinitionID == null || date == null)
			return 0;
		try (PreparedStatement stmt = conn.prepareStatement("select min(SPP.PURCHASEPRICE) from SUPPLIERPRODUCT SP, PRODUCTSIZEPERSUPPRODUCT PSS, SUPPLIERPRODUCTPRICE SPP "
				+ "where SP.SUPPLIER_ID = ? and SP.ACTIVE = 'Y' and PSS.SUPPLIERPRODUCT_ID = SP.SUPPLIERPRODUCT_ID and PSS.PRODUCT_ID = ? and PSS.SIZEDEFINITION_ID = ? "
				+ "and SPP.SUPPLIERPRODUCT_ID = SP.SUPPLIERPRODUCT_ID and SPP.STARTDATE = (select max(SPP2.STARTDATE) from SUPPLIERPRODUCTPRICE SPP2 "
				+ "where SPP2.SUPPLIERPRODUCT_ID = SP.SUPPLIERPRODUCT_ID and SPP2.STARTDATE <= ?)"))
		{
			stmt.setLong(1, supplierID);
			stmt.setLong(2, productID);
			stmt.setLong(3, sizeDefinitionID);
			stmt.setDate(4, date);
			try (ResultSet rs = stmt.executeQuery())
			{
				return rs.next() ? rs.getDouble(1) : 0;
			}
		}
	}
}
