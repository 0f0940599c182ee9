package dbfunctions;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Stands in for the database function F_GETAVGPURCHASEPRICE of the Oracle schema, for the H2
 * stand-in (db/zz-functions.sql registers it with CREATE ALIAS).
 *
 * f_getavgpurchaseprice(stockReservationPerGradeID): the current average purchase price of the
 * stock of the reservation row: the piece value of its latest STOCKVALUEAVGPP row (each reception
 * or issue records the new average there, see ReceiveItemsInStockProcessing.computeAVGPP);
 * 0 when the row has no history yet.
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
}
