package dbfunctions;

import java.sql.Date;

/**
 * Stands in for database functions of the Oracle schema on periods, for the H2 stand-in
 * (db/01-core-schema.sql registers them with CREATE ALIAS):
 * F_ISINYEARWEEKLIFESPAN(startYear, startWeek, year, week, endYear, endWeek): 1 when the week
 * (year, week) lies from the start week to the end week, both included (no end: without end),
 * else 0;
 * F_GETNODAYSOVERLAP(start1, end1, start2, end2): the number of days the two periods share, both
 * ends included (no end: without end), 0 when they share none; a number, as on the Oracle server
 * (divided by 7 it gives the part of a week).
 */
public class Periods
{
	public static int isInYearWeekLifeSpan(Integer startYear, Integer startWeek, Integer year, Integer week, Integer endYear, Integer endWeek)
	{
		if (startYear == null || startWeek == null || year == null || week == null)
			return 0;
		long yw = year * 100L + week;
		if (yw < startYear * 100L + startWeek)
			return 0;
		if (endYear != null && endWeek != null && yw > endYear * 100L + endWeek)
			return 0;
		return 1;
	}

	public static double getNoDaysOverlap(Date start1, Date end1, Date start2, Date end2)
	{
		if (start1 == null || start2 == null)
			return 0;
		long from = Math.max(start1.toLocalDate().toEpochDay(), start2.toLocalDate().toEpochDay());
		long to;
		if (end1 == null && end2 == null)
			return Double.POSITIVE_INFINITY;
		else if (end1 == null)
			to = end2.toLocalDate().toEpochDay();
		else if (end2 == null)
			to = end1.toLocalDate().toEpochDay();
		else
			to = Math.min(end1.toLocalDate().toEpochDay(), end2.toLocalDate().toEpochDay());
		return Math.max(0, to - from + 1);
	}
}
