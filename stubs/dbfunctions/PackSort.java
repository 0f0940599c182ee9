package dbfunctions;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.temporal.WeekFields;

/**
 * Stands in for the database package PACK_SORT of the Oracle schema, for the H2 stand-in
 * (db/zz-functions.sql registers it with CREATE ALIAS in the schema PACK_SORT).
 *
 * iscustomervisitdateint(customerID, date): 1 when the customer is visited on the date, else 0:
 * one of its delivery schemes (CUSTOMERDELIVERYSCHEME) is for the day of the week of the date,
 * not inactive, and delivers in the (ISO) week of the date by the rule of
 * DeliverySchemeProcedures.isWeekDeliveryWeek (every frequency weeks from week offset + 1).
 * isdepartmentdeliverydayint(departmentID, dayNumber): 1 when the day of the week (1 Monday ..
 * 7 Sunday, the day numbers of DAY) is a delivery day of the department, else 0.
 * getsortstring(plantID, customerID, routeStopID, uniqueItemID): the sort string of a garment in a
 * sort batch, by the rule DeliveryMgr applies to the contents of a sort batch: the first sort
 * address (SORTADDRESSPERFLAG) at the plant of a flag of the garment, else the sort address at the
 * plant (SORTADDRESSPERPRODPERCUST) of the customer's product line active today for the garment's
 * product, size and finishing method (of any finishing method when there is no such line); null
 * when there is none.
 */
public class PackSort
{
	public static int isCustomerVisitDateInt(Connection conn, Long customerID, java.sql.Date date) throws SQLException
	{
		if (customerID == null || date == null)
			return 0;
		LocalDate day = date.toLocalDate();
		int week = day.get(WeekFields.ISO.weekOfWeekBasedYear());
		try (PreparedStatement stmt = conn.prepareStatement("select nvl(DS.FREQUENCY, 0), nvl(DS.OFFSETWEEK, 0) from CUSTOMERDELIVERYSCHEME CDS, DAY D, DELIVERYSCHEME DS "
				+ "where CDS.DAY_ID = D.DAY_ID and CDS.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID and CDS.CUSTOMER_ID = ? and D.DAYNUMBER = ? "
				+ "and nvl(CDS.ACTIVE, 'Y') <> 'N'"))
		{
			stmt.setLong(1, customerID);
			stmt.setInt(2, day.getDayOfWeek().getValue());
			try (ResultSet rs = stmt.executeQuery())
			{
				while (rs.next())
				{
					int frequency = rs.getInt(1);
					int offset = rs.getInt(2);
					if (frequency <= 1 || ((week - 1 - offset) % frequency + frequency) % frequency == 0)
						return 1;
				}
				return 0;
			}
		}
	}

	public static int isDepartmentDeliveryDayInt(Connection conn, Long departmentID, Integer dayNumber) throws SQLException
	{
		if (departmentID == null || dayNumber == null)
			return 0;
		try (PreparedStatement stmt = conn.prepareStatement("select count(*) from DELIVERYDAY DD, DAY D "
				+ "where DD.DAY_ID = D.DAY_ID and DD.DEPARTMENT_ID = ? and D.DAYNUMBER = ?"))
		{
			stmt.setLong(1, departmentID);
			stmt.setInt(2, dayNumber);
			try (ResultSet rs = stmt.executeQuery())
			{
				return (rs.next() && rs.getInt(1) > 0) ? 1 : 0;
			}
		}
	}

	public static String getSortString(Connection conn, Long plantID, Long customerID, Long routeStopID, Long uniqueItemID) throws SQLException
	{
		if (plantID == null || customerID == null || uniqueItemID == null)
			return null;
		try (PreparedStatement stmt = conn.prepareStatement("select SAF.SORTADDRESS from UNIQUEITEMFLAG UIF, SORTADDRESSPERFLAG SAF "
				+ "where UIF.UNIQUEITEM_ID = ? and SAF.FLAG_ID = UIF.FLAG_ID and SAF.PLANT_ID = ? and trim(SAF.SORTADDRESS) is not null "
				+ "order by UIF.STARTDATE, UIF.FLAG_ID"))
		{
			stmt.setLong(1, uniqueItemID);
			stmt.setLong(2, plantID);
			try (ResultSet rs = stmt.executeQuery())
			{
				if (rs.next())
					return rs.getString(1);
			}
		}
		// the line of the garment's finishing method first; a line of another one only when it has none
		try (PreparedStatement stmt = conn.prepareStatement("select (select SA.SORTADDRESS from SORTADDRESSPERPRODPERCUST SA "
				+ "where SA.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID and SA.PLANT_ID = ?) "
				+ "from UNIQUEITEM UI, PRODUCTLISTPERCUSTOMER PLPC where UI.UNIQUEITEM_ID = ? and PLPC.CUSTOMER_ID = ? "
				+ "and PLPC.PRODUCT_ID = UI.PRODUCT_ID and PLPC.SIZEDEFINITION_ID = UI.SIZEDEFINITION_ID "
				+ "and CURRENT_DATE between PLPC.DATEACTIVE and PLPC.DATEINACTIVE "
				+ "order by case when PLPC.FINISHINGMETHOD_ID = UI.FINISHINGMETHOD_ID then 0 else 1 end, PLPC.DATEACTIVE desc"))
		{
			stmt.setLong(1, plantID);
			stmt.setLong(2, uniqueItemID);
			stmt.setLong(3, customerID);
			try (ResultSet rs = stmt.executeQuery())
			{
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}
}
