package dbfunctions;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Stands in for the database function ISWORKORDERONPICKLIST of the Oracle schema, for the H2 stand-in
 * (db/zz-functions.sql registers it with CREATE ALIAS).
 *
 * isworkorderonpicklist(workOrderID): 'Y' when a line of the work order is the origin of a pick list line
 * (PICKLISTLINEORIGIN with base line table WORKORDERLINE, as PDWorkOrder.isWorkOrderOnPicklistForOrigin reads
 * it), else 'N'.
 */
public class PickLists
{
	public static String isWorkOrderOnPicklist(Connection conn, Long workOrderID) throws SQLException
	{
		if (workOrderID == null)
			return "N";
		try (PreparedStatement stmt = conn.prepareStatement("select count(*) from PICKLISTLINEORIGIN PLO, PICKLISTLINE PLL, WORKORDERLINE WOL "
				+ "where PLO.PICKLISTLINE_ID = PLL.PICKLISTLINE_ID and upper(PLO.BASELINETABLE) = 'WORKORDERLINE' "
				+ "and WOL.WORKORDERLINE_ID = PLO.BASELINETABLE_LINK_ID and WOL.WORKORDER_ID = ?"))
		{
			stmt.setLong(1, workOrderID);
			try (ResultSet rs = stmt.executeQuery())
			{
				return rs.next() && rs.getLong(1) > 0 ? "Y" : "N";
			}
		}
	}
}
