package dbfunctions;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

/**
 * Stands in for the helper functions of the Oracle schema that the code's SQL calls by plain name
 * (the same names as on the Microsoft SQL Server, where they take the prefix dbo.), for the H2
 * stand-in (db/01-core-schema.sql registers them with CREATE ALIAS):
 * GETDATEONLY(t) the day of t at midnight; GETDATEDIFF(a, b) the days from the day of b to the
 * day of a; STRINGLENGTH(s) the length of s; CONCATENATE(a, b) a followed by b;
 * GETMINFINISHINGMETHOD(productID) the lowest code of the finishing methods of the product;
 * GETSUBSTRINGONLENGTH(s, start, length) at most length characters of s from position start (from 1);
 * GETWEEKNUMBER(t) the ISO week of the day of t; GETYEAROFWEEK(t) the year that ISO week belongs to;
 * GETABSMAXDATE the date that stands for "no end" (the code's ABSUtil.getABSMaxDate, 31.12.2099;
 * registered in db/zz-functions.sql);
 * GETABSDAYNUMBER(t) the day of the week of t, 1 (Monday) .. 7 (Sunday), as the code's
 * ABSUtil.getABSDayOfWeek and the DAY rows (registered in db/zz-functions.sql).
 */
public class SchemaFunctions
{
	public static Timestamp getDateOnly(Timestamp t)
	{
		return (t == null) ? null : Timestamp.valueOf(t.toLocalDateTime().toLocalDate().atStartOfDay());
	}

	public static Long getDateDiff(Timestamp a, Timestamp b)
	{
		if (a == null || b == null)
			return null;
		LocalDate da = a.toLocalDateTime().toLocalDate();
		LocalDate db = b.toLocalDateTime().toLocalDate();
		return ChronoUnit.DAYS.between(db, da);
	}

	public static Integer stringLength(String s)
	{
		return (s == null) ? null : s.length();
	}

	public static String concatenate(String a, String b)
	{
		if (a == null)
			return b;
		return (b == null) ? a : a + b;
	}

	public static String getMinFinishingMethod(Connection conn, Long productID) throws SQLException
	{
		if (productID == null)
			return null;
		try (PreparedStatement stmt = conn.prepareStatement("select min(FM.CODE) from PRODUCTFINISHINGMETHOD PFM, FINISHINGMETHOD FM "
				+ "where PFM.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID and PFM.PRODUCT_ID = ?"))
		{
			stmt.setLong(1, productID);
			try (ResultSet rs = stmt.executeQuery())
			{
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	public static String getSubstringOnLength(String s, Integer start, Integer length)
	{
		if (s == null || start == null || length == null)
			return null;
		int from = Math.max(start, 1) - 1;
		if (from >= s.length() || length <= 0)
			return null;
		return s.substring(from, Math.min(s.length(), from + length));
	}

	public static java.sql.Date getABSMaxDate()
	{
		return java.sql.Date.valueOf("2099-12-31");
	}

	public static Integer getABSDayNumber(Timestamp t)
	{
		return (t == null) ? null : t.toLocalDateTime().getDayOfWeek().getValue();
	}

	public static Integer getWeekNumber(Timestamp t)
	{
		return (t == null) ? null : t.toLocalDateTime().toLocalDate().get(java.time.temporal.IsoFields.WEEK_OF_WEEK_BASED_YEAR);
	}

	public static Integer getYearOfWeek(Timestamp t)
	{
		return (t == null) ? null : t.toLocalDateTime().toLocalDate().get(java.time.temporal.IsoFields.WEEK_BASED_YEAR);
	}
}
