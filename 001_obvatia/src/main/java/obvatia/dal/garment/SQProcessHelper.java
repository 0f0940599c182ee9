/*
 * Builds and caches an SQL fragment of the form " STATUSQUOHEADER_ID in ( ... ) and " that limits
 * later queries to the status quo headers of a given year and week, or of the newest earlier week
 * that has any. prepareStatementsForInvInAdvance must run first: it resets the caches and prepares
 * the JDBC statements that calculateSQHeaderInClause binds and runs.
 * closeStatementsForInvInAdvance closes those statements and clears the caches.
 * getSQHeaderInClause puts a cache in front of the calculation. The statements and caches are
 * instance state, and the prototype scope gives each injection point its own instance.
 */
package obvatia.dal.garment;

import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.cache.Cache;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class SQProcessHelper extends MethodObject {

	/**
	 * Maps the key built in getSQHeaderInClause to whatever the calculation returned, either the
	 * clause String or the passed-in sqObject, so a lookup that found no header is cached as well.
	 */
	public Cache sqHeaderInClauseCache = new Cache();
	/**
	 * Reset when statements are prepared and also on its own by prepareCache.
	 */
	public Cache sqItemIncirculationCurrentOrnextRecordCache = new Cache();
	public Cache relatedTaxGroupCache = new Cache();

	/**
	 * Each statement stays null until prepareStatementsForInvInAdvance prepares it. One call fills
	 * one equal-week field, chosen by reference, and one lower-week field, chosen by reference and
	 * lookAlsoForTheCurrentWeek, so the flags given to calculateSQHeaderInClause need statements
	 * already prepared for them.
	 */
	private PreparedStatement stmtSQForEqualYearWeek;
	private PreparedStatement stmtSQForLowerYearWeek;
	private PreparedStatement stmtSQForEqualYearWeekReferenceBased;
	private PreparedStatement stmtSQForLowerYearWeekReferenceBased;
	private PreparedStatement stmtSQForLowerYearWeekFirstWeek;

	/**
	 * Returns the cached result for these arguments and calls calculateSQHeaderInClause only on a
	 * miss; sqObject and trans are not in the key, so a hit returns what the first call with the
	 * same other arguments produced.
	 */
	protected Object getSQHeaderInClause(PersistentObject sqObject, Transaction trans, boolean alsoCurrent,
			long invoiceBusinessUnitID, int year, int week, boolean firstWeekMonthlyInvoice, boolean useReference,
			Date invoiceStartDate) throws SQLException {
		// The key covers every parameter that shapes the clause, so each distinct combination of
		// unit, flags, year, week and invoice start date is cached on its own.
		String key = invoiceBusinessUnitID + "*" + alsoCurrent + "*" + year + "*" + week + "*"
				+ firstWeekMonthlyInvoice + "*" + useReference + "*" + invoiceStartDate;
		if (sqHeaderInClauseCache.containsKey(key)) {
			return sqHeaderInClauseCache.get(key);
		} else {
			Object sqHeaderInClauseValue = calculateSQHeaderInClause(sqObject, trans, alsoCurrent, invoiceBusinessUnitID,
					year, week, firstWeekMonthlyInvoice, useReference, invoiceStartDate);
			sqHeaderInClauseCache.put(key, sqHeaderInClauseValue);
			return sqHeaderInClauseValue;
		}
	}

	/**
	 * Resets only the item cache and leaves the statements and the other two caches as they are.
	 */
	public void prepareCache() throws ServerArchipelException {
		try {
			sqItemIncirculationCurrentOrnextRecordCache.initialize();
		} catch (Exception e) {

			ExceptionHandlerServer.handle(e);
		}
	}

	/**
	 * sqType and each subtype are written into the SQL as literals, while year, week,
	 * statusquodate and business unit are placeholders. The unit placeholder exists only when
	 * invoiceBusinessUnitID > 0, so later calculations must pass an ID on the same side of zero.
	 */
	public void prepareStatementsForInvInAdvance(Transaction trans, long invoiceBusinessUnitID, int sqType,
			ArrayList<Integer> subTypes, boolean reference, boolean lookAlsoForTheCurrentWeek)
			throws ServerArchipelException {
		try {
			
			sqHeaderInClauseCache.initialize();
			sqItemIncirculationCurrentOrnextRecordCache.initialize();
			relatedTaxGroupCache.initialize();
			
			Connection con = trans.getConnection();
			// Placeholders: 1 is year, 2 is week, then 3 is the business unit when present.
			String sqlStatement = "select SQH.STATUSQUOHEADER_ID " + "from STATUSQUOHEADER SQH "
					+ "where SQH.YEAR = ? " + "and SQH.WEEK = ? "
					+ (invoiceBusinessUnitID > 0 ? " and SQH.INVOICEBUSINESSUNIT_ID = ? " : "") + " and SQH.statusquotype = "
					+ sqType + " ";

			// A null or empty list adds no subtype filter; subtypes 2 and 5 end the text with "
			// and SQH.subtype in ( 2, 5 ) ".
			if (subTypes != null && subTypes.size() > 0) {
				sqlStatement += " and SQH.subtype in ( " + subTypes.get(0).intValue();
				StringBuilder sb = new StringBuilder(sqlStatement);
				for (int i = 1; i <= subTypes.size() - 1; i++) {
					sb.append(", ").append(subTypes.get(i).intValue());
				}
				sqlStatement = sb.toString();
				sqlStatement += " ) ";
			}
			// The equal-week query goes into either the reference field or the plain one, and the
			// other field keeps its earlier value.
			if (!reference)
				stmtSQForEqualYearWeek = con.prepareStatement(sqlStatement);
			else
				stmtSQForEqualYearWeekReferenceBased = con.prepareStatement(sqlStatement);

			// Matches headers before the given week: any earlier year, or the same year with a
			// lower week, so week 10 of year Y admits every week of earlier years and weeks below
			// 10 of Y. With lookAlsoForTheCurrentWeek or reference, week 10 itself also counts
			// when its statusquodate is before the bound date, and this adds a fourth placeholder
			// ahead of the unit.
			sqlStatement = "select SQH.YEAR, SQH.WEEK " + "from STATUSQUOHEADER SQH "
					+ "where (SQH.YEAR < ? or (SQH.YEAR = ?"
					+ (lookAlsoForTheCurrentWeek || reference ? "and SQH.WEEK <= ? and SQH.statusquodate < ?"
							: "and SQH.WEEK < ?")
					+ ")) ";
			sqlStatement += (invoiceBusinessUnitID > 0 ? " and SQH.INVOICEBUSINESSUNIT_ID = ? " : " ")
					+ " and SQH.statusquotype = " + sqType;
			if (subTypes != null && subTypes.size() > 0) {
				sqlStatement += " and SQH.subtype in ( " + subTypes.get(0).intValue();
				for (int i = 1; i <= subTypes.size() - 1; i++) {
					sqlStatement += ", " + subTypes.get(i).intValue();
				}
				sqlStatement += " ) ";
			}
			// newest status quo first
			sqlStatement += " order by SQH.YEAR desc, SQH.WEEK desc ";
			// The SQL with the date clause is stored in stmtSQForLowerYearWeekFirstWeek or the
			// reference field, and the SQL without it in stmtSQForLowerYearWeek, matching how
			// calculateSQHeaderInClause binds each one.
			if (!reference) {
				if (lookAlsoForTheCurrentWeek)
					stmtSQForLowerYearWeekFirstWeek = con.prepareStatement(sqlStatement);
				else
					stmtSQForLowerYearWeek = con.prepareStatement(sqlStatement);
			} else
				stmtSQForLowerYearWeekReferenceBased = con.prepareStatement(sqlStatement);

		} catch (Exception e) {

			ExceptionHandlerServer.handle(e);
		}
	}

	/**
	 * Closes whichever statements were prepared and clears all three caches; the closed statements
	 * stay in their fields, so prepareStatementsForInvInAdvance must run again before the next
	 * calculation.
	 */
	public void closeStatementsForInvInAdvance() throws ServerArchipelException {
		try {

			if (stmtSQForEqualYearWeek != null)
				stmtSQForEqualYearWeek.close();

			if (stmtSQForLowerYearWeek != null)
				stmtSQForLowerYearWeek.close();

			if (stmtSQForEqualYearWeekReferenceBased != null)
				stmtSQForEqualYearWeekReferenceBased.close();

			if (stmtSQForLowerYearWeekReferenceBased != null)
				stmtSQForLowerYearWeekReferenceBased.close();
			
			if (stmtSQForLowerYearWeekFirstWeek != null)
				stmtSQForLowerYearWeekFirstWeek.close();
			
			
			sqItemIncirculationCurrentOrnextRecordCache.clear();
			relatedTaxGroupCache.clear();
			sqHeaderInClauseCache.clear();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	/**
	 * For headers 5 and 8 this returns " STATUSQUOHEADER_ID in ( 5, 8) and ", ready to go in front
	 * of another condition. It returns sqObject itself when no fitting earlier header exists.
	 */
	protected Object calculateSQHeaderInClause(PersistentObject sqObject, Transaction trans, boolean alsoCurrent,
			long invoiceBusinessUnitID, int year, int week, boolean firstWeekMonthlyInvoice, boolean useReference,
			Date invoiceStartDate) throws SQLException {
		String sqHeaderInClause = "";
		ResultSet rsSQForEqualYearWeek = null;
		ResultSet rsSQForLowerYearWeek = null;

		try {

			/**
			 * firstWeekMonthlyInvoice, if true, then the statement will bring
			 * SQ belong to the first week of this monthly invoice operation
			 * 
			 */

			boolean searchForPast = true;
			// With alsoCurrent, headers of the requested week come first, and the search falls
			// back to earlier weeks only when there are none; this step always uses the
			// non-reference equal-week statement.
			if (alsoCurrent) {
				stmtSQForEqualYearWeek.setInt(1, year);
				stmtSQForEqualYearWeek.setInt(2, week);
				if (invoiceBusinessUnitID > 0) {
					stmtSQForEqualYearWeek.setLong(3, invoiceBusinessUnitID);
				}
				rsSQForEqualYearWeek = stmtSQForEqualYearWeek.executeQuery();
				if (rsSQForEqualYearWeek.next()) {
					sqHeaderInClause = " STATUSQUOHEADER_ID in ( " + String.valueOf(rsSQForEqualYearWeek.getLong(1));
					searchForPast = false;
				}

				// The first ID opened the list, and the loop appends the rest, so IDs 5, 8 and 9
				// give " STATUSQUOHEADER_ID in ( 5, 8, 9".
				StringBuilder sb = new StringBuilder(sqHeaderInClause);
				while (rsSQForEqualYearWeek.next()) {
					sb.append(", ").append(String.valueOf(rsSQForEqualYearWeek.getLong(1)));
				}
				sqHeaderInClause = sb.toString();

				if (!sqHeaderInClause.equals("")) {
					sqHeaderInClause += ") and ";
					return sqHeaderInClause;
				}
			}

			if (!searchForPast)
				return sqHeaderInClause;

			// The binding order follows the SQL: year twice, then week, then the statusquodate
			// bound for the date-clause statements, then the unit, so the unit lands on index 4 or
			// 5.
			int parameterIndex = 1;
			if (firstWeekMonthlyInvoice) {// if we are in the monthly invoice process
				if (useReference) {
					stmtSQForLowerYearWeekReferenceBased.setInt(parameterIndex++, year);
					stmtSQForLowerYearWeekReferenceBased.setInt(parameterIndex++, year);
					stmtSQForLowerYearWeekReferenceBased.setInt(parameterIndex++, week);
					// A null invoiceStartDate is replaced by ABSUtil.getABSMaxDate(), so the
					// fourth placeholder always gets a value.
					stmtSQForLowerYearWeekReferenceBased.setDate(parameterIndex++, invoiceStartDate == null ? ABSUtil.getABSMaxDate() : invoiceStartDate );
					if (invoiceBusinessUnitID > 0) {
						stmtSQForLowerYearWeekReferenceBased.setLong(parameterIndex++, invoiceBusinessUnitID);
					}
					rsSQForLowerYearWeek = stmtSQForLowerYearWeekReferenceBased.executeQuery();
				} else {
					//use stmtSQForLowerYearWeekFirstWeek
					stmtSQForLowerYearWeekFirstWeek.setInt(parameterIndex++, year);
					stmtSQForLowerYearWeekFirstWeek.setInt(parameterIndex++, year);
					stmtSQForLowerYearWeekFirstWeek.setInt(parameterIndex++, week);
					stmtSQForLowerYearWeekFirstWeek.setDate(parameterIndex++, invoiceStartDate == null ? ABSUtil.getABSMaxDate() : invoiceStartDate );
					if (invoiceBusinessUnitID > 0) {
						stmtSQForLowerYearWeekFirstWeek.setLong(parameterIndex++, invoiceBusinessUnitID);
					}
					rsSQForLowerYearWeek = stmtSQForLowerYearWeekFirstWeek.executeQuery();
				}
			} else {
				stmtSQForLowerYearWeek.setInt(parameterIndex++, year);
				stmtSQForLowerYearWeek.setInt(parameterIndex++, year);
				stmtSQForLowerYearWeek.setInt(parameterIndex++, week);
				if (invoiceBusinessUnitID > 0) {
					stmtSQForLowerYearWeek.setLong(parameterIndex++, invoiceBusinessUnitID);
				}
				rsSQForLowerYearWeek = stmtSQForLowerYearWeek.executeQuery();
			}

			// Rows come newest first, so the first row holds the latest earlier year and week;
			// with no rows the method returns sqObject instead of a clause.
			if (!rsSQForLowerYearWeek.next())
				return sqObject;

			int maxSQYear = rsSQForLowerYearWeek.getInt(1);
			int maxSQWeek = rsSQForLowerYearWeek.getInt(2);

			// The current-week result set is closed before the variable is reused, because finally
			// only closes the last result set assigned to it.
			if (rsSQForEqualYearWeek != null)
				rsSQForEqualYearWeek.close();

			// Loads every header of that newest earlier week, using the reference-based equal
			// statement only in the monthly reference case.
			if (firstWeekMonthlyInvoice && useReference) {
				stmtSQForEqualYearWeekReferenceBased.setInt(1, maxSQYear);
				stmtSQForEqualYearWeekReferenceBased.setInt(2, maxSQWeek);
				if (invoiceBusinessUnitID > 0) {
					stmtSQForEqualYearWeekReferenceBased.setLong(3, invoiceBusinessUnitID);
				}
				rsSQForEqualYearWeek = stmtSQForEqualYearWeekReferenceBased.executeQuery();
			} else {
				stmtSQForEqualYearWeek.setInt(1, maxSQYear);
				stmtSQForEqualYearWeek.setInt(2, maxSQWeek);
				if (invoiceBusinessUnitID > 0) {
					stmtSQForEqualYearWeek.setLong(3, invoiceBusinessUnitID);
				}
				rsSQForEqualYearWeek = stmtSQForEqualYearWeek.executeQuery();
			}

			if (!rsSQForEqualYearWeek.next()) {
				return sqObject;
			}

			sqHeaderInClause = " STATUSQUOHEADER_ID in ( " + String.valueOf(rsSQForEqualYearWeek.getLong(1));
			while (rsSQForEqualYearWeek.next()) {
				sqHeaderInClause = sqHeaderInClause + ", " + String.valueOf(rsSQForEqualYearWeek.getLong(1));
			}
			if (sqHeaderInClause.equals("")) {
				return sqHeaderInClause;
			}

			sqHeaderInClause = sqHeaderInClause + ") and ";

			return sqHeaderInClause;

		} catch (Exception ex) {

			// Errors are logged and passed on, so a failed lookup yields no value to be cached.
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			// Exceptions that are not SQLExceptions are wrapped, so the caller only ever sees the
			// declared SQLException.
			throw ex instanceof SQLException ? (SQLException) ex : new SQLException(ex);

		} finally {

			// Runs on every path, including the early returns, and closes whichever result sets
			// are still open.
			if (rsSQForEqualYearWeek != null)
				rsSQForEqualYearWeek.close();

			if (rsSQForLowerYearWeek != null)
				rsSQForLowerYearWeek.close();
		}
	}
}
