package dbfunctions;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Stands in for the database function F_ASSIGNEDDN of the Oracle schema, for the H2 stand-in
 * (db/zz-functions.sql registers it with CREATE ALIAS).
 *
 * f_assigneddn(routeControlID): the number of delivery (packing) notes that belong on a stop of
 * the route control but are linked to no route control or stop: not invoiced, of status 10, 20 or
 * 30, for the delivery point of a stop of status 0 or 3, processed by a business unit of the
 * route control's plant (the same notes PDRouteControl lists for the whole plant). More than 0
 * marks the route control as having delivery notes not assigned.
 */
public class RouteControls
{
	public static int assignedDN(Connection conn, Long routeControlID) throws SQLException
	{
		if (routeControlID == null)
			return 0;
		try (PreparedStatement stmt = conn.prepareStatement("select count(distinct PN.PACKINGNOTE_ID) "
				+ "from PACKINGNOTE PN, STOP, STATUS, DELIVERYPOINT DP, BUSINESSUNIT BU, ROUTECONTROL RC "
				+ "where STOP.CUSTOMER_LINK_ID = DP.CUSTOMER_ID and PN.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID "
				+ "and nvl(PN.DELIVERYPOINT_ID, 0) = nvl(STOP.DELIVERYPOINT_ID, 0) and PN.PROCESSBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID "
				+ "and BU.PLANT_ID = RC.PLANT_ID and STOP.ROUTECONTROL_ID = RC.ROUTECONTROL_ID "
				+ "and nvl(PN.ROUTECONTROL_ID, 0) = 0 and nvl(PN.STOP_ID, 0) = 0 and PN.INVOICESTATUS = 0 "
				+ "and PN.STATUS_ID = STATUS.STATUS_ID and STATUS.STATUSTYPE = 'PN' and STATUS.CODE in ('10', '20', '30') "
				+ "and STOP.STATUS in (0, 3) and RC.ROUTECONTROL_ID = ?"))
		{
			stmt.setLong(1, routeControlID);
			try (ResultSet rs = stmt.executeQuery())
			{
				return rs.next() ? rs.getInt(1) : 0;
			}
		}
	}
}
