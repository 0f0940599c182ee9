package dbfunctions;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.IsoFields;

/**
 * Stands in for database functions of the Oracle schema on deliveries, for the H2 stand-in
 * (db/zz-functions.sql registers them with CREATE ALIAS):
 * ISTEMPORARYDELIVERYSTOP3(year, week, standardDeliveryLineID): 1 when a temporary delivery stop
 * of the standard delivery line (TEMPORARYDELIVERYSTOP) holds the (ISO) week: a week stop the same
 * weeks every year from its start to its end week (the range may run over the year end), a
 * year-week stop the weeks from its start year and week to its end year and week, a date stop
 * the days from its start to its end date (any day of the week); else 0;
 * ISSTRAIGHTEVENRETURNPROD(customerID, productID, sizeID, finishingMethodID, date): 1 when the
 * customer's product list line of the article, active on the date, is a straight even exchange
 * (PRODUCTLISTPERCUSTOMER.STRAIGHTEVENEXCHANGE), else 0.
 */
public class Deliveries
{
	public static int isTemporaryDeliveryStop3(Connection conn, Integer year, Integer week, Long standardDeliveryLineID) throws SQLException
	{
		if (year == null || week == null || standardDeliveryLineID == null)
			return 0;
		LocalDate monday = LocalDate.of(year, 6, 1).with(IsoFields.WEEK_OF_WEEK_BASED_YEAR, week).with(DayOfWeek.MONDAY);
		LocalDate sunday = monday.plusDays(6);
		int yearWeek = year * 100 + week;
		try (PreparedStatement stmt = conn.prepareStatement("select TEMPORARYSTOPSTARTWEEK, TEMPORARYSTOPENDWEEK, TEMPORARYSTOPSTARTYEAR, "
				+ "TEMPSTOPSTARTWEEKFORYEAR, TEMPORARYSTOPENDYEAR, TEMPSTOPENDWEEKFORYEAR, STARTDATE, ENDDATE from TEMPORARYDELIVERYSTOP "
				+ "where STANDARDDELIVERYLINE_ID = ?"))
		{
			stmt.setLong(1, standardDeliveryLineID);
			try (ResultSet rs = stmt.executeQuery())
			{
				while (rs.next())
				{
					int startWeek = rs.getInt(1);
					int endWeek = rs.getInt(2);
					if (startWeek > 0 && endWeek > 0
							&& (startWeek <= endWeek ? week >= startWeek && week <= endWeek : week >= startWeek || week <= endWeek))
						return 1;
					int startYear = rs.getInt(3);
					int startYearWeek = rs.getInt(4);
					int endYear = rs.getInt(5);
					int endYearWeek = rs.getInt(6);
					if (startYear > 0 && startYearWeek > 0 && yearWeek >= startYear * 100 + startYearWeek
							&& (endYear <= 0 || yearWeek <= endYear * 100 + endYearWeek))
						return 1;
					java.sql.Date start = rs.getDate(7);
					java.sql.Date end = rs.getDate(8);
					if (start != null && !start.toLocalDate().isAfter(sunday) && (end == null || !end.toLocalDate().isBefore(monday)))
						return 1;
				}
			}
		}
		return 0;
	}

	public static int isStraightEvenReturnProd(Connection conn, Long customerID, Long productID, Long sizeID, Long finishingMethodID,
			java.sql.Date date) throws SQLException
	{
		if (customerID == null || productID == null || date == null)
			return 0;
		try (PreparedStatement stmt = conn.prepareStatement("select count(*) from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and PRODUCT_ID = ? "
				+ "and nvl(SIZEDEFINITION_ID, 0) = ? and nvl(FINISHINGMETHOD_ID, 0) = ? and STRAIGHTEVENEXCHANGE = 'Y' "
				+ "and DATEACTIVE <= ? and (DATEINACTIVE is null or DATEINACTIVE >= ?)"))
		{
			stmt.setLong(1, customerID);
			stmt.setLong(2, productID);
			stmt.setLong(3, sizeID == null ? 0 : sizeID);
			stmt.setLong(4, finishingMethodID == null ? 0 : finishingMethodID);
			stmt.setDate(5, date);
			stmt.setDate(6, date);
			try (ResultSet rs = stmt.executeQuery())
			{
				return (rs.next() && rs.getInt(1) > 0) ? 1 : 0;
			}
		}
	}
}
