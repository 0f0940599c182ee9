package obvatia.dal.garment;

import obvatia.bl.MethodObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Locale;

/**
 * Scheduled process that compresses the detailed status quo rows (those with a
 * weareremployment_link_id) of older weeks into one row per key without that link.
 */
public class StatusQuoScheduledProcess extends MethodObject {

	ABSResourceBundle		res = null;
	private IPDSQItemInCirculation pdSQItemInCirculation; //DB layer dealing with SQItemInCirculation Objects

	//description per sq type
	private String[] 			descriptionSQ = new String[17];

	/**
	 * Compresses the detailed status quo information of all weeks before the last
	 * keepDetailedSQInfo weeks: the compressed rows are inserted from the compress view,
	 * the matching status quo headers are updated and the detailed
	 * (we are employment) rows are deleted.
	 */
	private void compressSQItemsAndSetsInCirculation(Transaction trans, int sqType, ScheduledProcessLogFile logOk,
	ScheduledProcessLogFile logFailed, 	int keepDetailedSQInfo) throws ServerArchipelException{
		/*SQType:
		1= SQItemInCirculation
		otherwise SQSetInCirculation
		*/
		
		Connection conn = trans.getConnection();
		PreparedStatement stmt 		= null, stmtDel = null, stmtIns = null, stmtSQ = null, stmtUpd = null;
		PreparedStatement stmtAfterCompress = null;
		PreparedStatement stmtBeforeCompress = null;
		ResultSet rs 				= null, rsSQ = null;
		ResultSet rsAfterCompress 	= null;
		ResultSet rsBeforeCompress 	= null;
		long		sysUserID 		= -1;
		long		countAfterCompress = 0;
		long		countBeforeCompress = 0;
		int			year			= 0;
		int			week			= 0;
		int			month			= 0;

		Date dateToday			= new Date(System.currentTimeMillis());
		// This is the first day of the week that lies keepDetailedSQInfo weeks back from today.
		// With keepDetailedSQInfo = 4, a run on a Wednesday goes back four weeks to that
		// Wednesday, then moves to the first day of that week. Weeks before this date are
		// compressed.
		Date compactFromDate	= ABSUtil.getDateFirstDayOfWeek(ABSUtil.getDatePlusWeeks(dateToday, (-1)* keepDetailedSQInfo));
		
		try {

			logOk.addMessageLinePlusNewLine(res.getString("msgSQ_41") + " " +  compactFromDate);

			sysUserID = trans.getSysUserID();
			//prepare stmts:
			stmtIns = prepareStmtInsert(conn, sqType);
			stmtAfterCompress = prepareStmtCountInsert(conn, sqType);
			stmtSQ = prepareStmtSelectSQ(conn, sqType);
			stmtDel = prepareStmtDelete(conn, sqType);
			stmtBeforeCompress = prepareStmtCountDelete(conn, sqType);
			stmtUpd = prepareStmtUpdate(conn, sqType);

			//prepare and execute status quo compress
			stmt = prepareStmtCompress(conn, sqType);

			// Parameters 1 and 3 both take the week-based year, not the calendar year, so the two
			// stay consistent around New Year.
			stmt.setInt(1,ABSUtil.getYearNumberOfWeek(compactFromDate));
			stmt.setInt(2,ABSUtil.getWeekNumber(compactFromDate));
			stmt.setInt(3,ABSUtil.getYearNumberOfWeek(compactFromDate));
			rs = stmt.executeQuery();

			logOk.addMessageLinePlusNewLine("");
			logOk.addMessageLinePlusNewLine(descriptionSQ[sqType]);
			// Each row is one (year, week, month) to compress. If the compress query returns
			// nothing, only the header lines and zero totals are logged.
			while ( rs.next()) {
				year = rs.getInt(1);
				week = rs.getInt(2);
				month = rs.getInt(3);
				// Weeks and months below 10 are padded to two digits, so week 5 is logged as "05".
				String line =
					"    " +  res.getString("msgSQ_43") + " ="
					+ " " + year + " "
					 + res.getString("msgSQ_44")
					+ " "
					+ (week < 10  ?  "0" + week : "" + week) + " "
					+ res.getString("msgSQ_45") + " "
					+ (month < 10 ? "0" + month : "" + month);
				// This try block covers one week only. An exception here is logged to both logs,
				// and the loop goes on with the next week.
				try {
					 // Server type 0 lets the database copy the rows in one insert-select that
					 // draws ids from the sequence with nextval. Other server types read the rows
					 // and insert them one by one with an id fetched per row.
					 if (ServerMgr.getInstance().getServerType() == 0) {
						int i = 1;
						// Positions must match the trailing ?s of the insert-select. The item
						// table has three (a flag, the user and the timestamp) followed by year
						// and week, five in all. The set table has no flag, so it takes four.
						if (sqType == 1) stmtIns.setString(i++, "N");
						stmtIns.setLong(i++, sysUserID);
						stmtIns.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
						stmtIns.setInt(i++, year);
						stmtIns.setInt(i++, week);
						stmtIns.executeUpdate();
					} else {
						// stmtSQ is only prepared for server types other than 0. It is null on
						// type 0 and must not be used there.
						stmtSQ.setInt(1,year);
						stmtSQ.setInt(2,week);
						rsSQ = stmtSQ.executeQuery();

						while (rsSQ.next()){
							int countColumns = rsSQ.getMetaData().getColumnCount();
							// Selected column i goes to insert parameter i+1, because parameter 1
							// is reserved for the new id. Items have 43 selected columns in
							// positions 2..44, and sets have 25 in positions 2..26.
							for (int i = 1; i <= countColumns; i++){
								Object o = rsSQ.getObject(i);
								// SQL nulls are bound with an explicit type rather than passing
								// the null object to setObject.
								if (rsSQ.wasNull()) stmtIns.setNull(i+1, java.sql.Types.NUMERIC);
								else			    stmtIns.setObject(i+1, o);
							}
							//set the missing values
							int i = countColumns+2;
							// The sequence name must match the table that stmtIns inserts into.
							stmtIns.setLong(1,pdSQItemInCirculation.getSequenceNextVal(trans, sqType == 1 ? "SEQ_SQITEMINCIRCULATION" : "SEQ_SQSETINCIRCULATION"));
							if (sqType == 1) stmtIns.setString(i++, "N");  //deleteflag
							stmtIns.setLong(i++, sysUserID);
							stmtIns.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
							stmtIns.executeUpdate();
						}
					}
					//set system user id and timestamp of the status quo headers of the year / week
					stmtUpd.setLong(1, sysUserID);
					stmtUpd.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
					stmtUpd.setInt(3, year);
					stmtUpd.setInt(4, week);
					stmtUpd.executeUpdate();
				
					
					// The compressed row count comes from the compress view. That is the same
					// source the insert read, so it reflects what was just written.
					stmtAfterCompress.setInt(1, year);
					stmtAfterCompress.setInt(2, week);
					rsAfterCompress = stmtAfterCompress.executeQuery();
					rsAfterCompress.next();
					
					countAfterCompress += rsAfterCompress.getLong(1);

					// Counted before stmtDel runs. Once the detailed rows are deleted, this count
					// would be 0.
					stmtBeforeCompress.setInt(1, year);
					stmtBeforeCompress.setInt(2, week);
					rsBeforeCompress = stmtBeforeCompress.executeQuery();
					rsBeforeCompress.next();

					countBeforeCompress += rsBeforeCompress.getLong(1);
					
					// Removes only rows with weareremployment_link_id set. The compressed rows
					// were inserted with that column null, so they survive this delete.
					stmtDel.setInt(1, year);
					stmtDel.setInt(2, week);
					stmtDel.executeUpdate();

					// Written only after every step for the week has succeeded.
					logOk.addMessageLinePlusNewLine(line + " " + res.getString("msgSQ_42"));

				} catch (Exception ex) {

					ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgSQ_46") + " " + descriptionSQ[sqType]);
					// The failure line goes into both logs, so the failed log alone lists every
					// week that was not compressed.
					logOk.addMessageLinePlusNewLine(res.getString("msgSQ_46") + " " + descriptionSQ[sqType] + line, 3);
					logFailed.addMessageLinePlusNewLine(res.getString("msgSQ_46") + " " + descriptionSQ[sqType] + line, 3);
				}
			}
			// The totals cover only weeks that reached each count. A week that failed early adds
			// to neither total.
			logOk.addMessageLinePlusNewLine(res.getString("msgSQ_48") + " " + countBeforeCompress + " " + res.getString("msgSQ_49") + " "
					+ res.getString("msgSQ_50") + " " + countAfterCompress + " " + res.getString("msgSQ_49")  + ".");
			// The number of rows saved, for example 120 detailed rows compressed to 30 gives 90.
			logOk.addMessageLinePlusNewLine(String.valueOf(countBeforeCompress - countAfterCompress) + " " + res.getString("msgSQ_51")  + ".");
			logOk.addMessageLinePlusNewLine("");

		} catch (Exception ex) {
			// The exception is handled here and not rethrown, so the caller returns normally even
			// if preparing the statements or the compress query fails.
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				// Closing happens in one try block, so an exception while closing one resource
				// skips closing the ones after it.
				DbUtils.close(rs,stmt);
				if (stmtDel != null) 	   stmtDel.close();
				if (stmtIns != null) 	   stmtIns.close();
				if (rsSQ != null) 		   rsSQ.close();
				if (stmtSQ != null)        stmtSQ.close();
				if (stmtUpd != null) 	   stmtUpd.close();
				if (rsBeforeCompress != null) rsBeforeCompress.close();
				if (rsAfterCompress != null) rsAfterCompress.close();
				if (stmtBeforeCompress != null) stmtBeforeCompress.close();
				if (stmtAfterCompress != null) stmtAfterCompress.close();
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex, " ", null, Locale.getDefault());
			}
		}
	}

	/**
	 * The branches must stay aligned with the parameter positions bound in
	 * compressSQItemsAndSetsInCirculation. The values variants need exactly 47 parameters for
	 * items and 28 for sets, counting id, the copied columns, and the trailing values.
	 */
	private PreparedStatement prepareStmtInsert (Connection conn, int sqType) throws Exception{
		if (sqType == 1){
			if (ServerMgr.getInstance().getServerType() == 0){
				return conn.prepareStatement (
					"insert into sqitemincirculation( " +
					"\t\t\tsqitemincirculation_id, statusquoheader_id, customer_link_id, department_link_id, distributionpoint_link_id,  " +
					"\t\t\tproduct_link_id, sizedefinition_link_id, finishingmethod_id, weareremployment_link_id, emblemtemplate_id, " +
					"\t\t\tbeyondlifetimecirc, changesperweek, cogcircinv,  " +
					"\t\t\tfreeissuedcircinv, freeseasoncircinv, maxfreeinv, maxinv, qtyassigned,  " +
					"\t\t\tqtycustomerrentstop, qtyrenteddepositstock, qtyrentedother, qtyrentedperpiece,  " +
					"\t\t\tqtyrentemblem, qtyrentstop, qtyreplacement, qtysubstitute, totalcircinv,  " +
					"\t\t\tvariationbeyondlifetimecirc, variationchangesperweek, variationcogcircinv, variationfreeissuedcircinv,  " +
					"\t\t\tvariationfreeseasoncircinv, variationmaxfreeinv, variationmaxinv, variationqtyassigned,  " +
					"\t\t\tvariationqtycustomerrentstop, variationqtyrentemblem, variationqtyrentstop,  " +
					"\t\t\tvariationqtyreplacement, variationqtysubstitute, variationrenteddepositstock,  " +
					"\t\t\tvariationrentedother, variationrentedperpiece, variationtotalcircinv,  " +
					"\t\t\tchargeafterdepreciation, systemuser_id, timestamp) " +
					" select seq_sqitemincirculation.nextval, statusquoheader_id, customer_link_id, department_link_id, distributionpoint_link_id, " +
					"       product_link_id, sizedefinition_link_id, finishingmethod_id, null, null, " +
					"\t\t\t\tbeyondlifetimecirc, changesperweek, cogcircinv,  " +
					"\t\t\t\tfreeissuedcircinv, freeseasoncircinv, maxfreeinv, maxinv, qtyassigned,  " +
					"\t\t\t\tqtycustomerrentstop, qtyrenteddepositstock, qtyrentedother, qtyrentedperpiece,  " +
					"\t\t\t\tqtyrentemblem, qtyrentstop, qtyreplacement, qtysubstitute, totalcircinv,  " +
					"\t\t\t\tvariationbeyondlifetimecirc, variationchangesperweek, variationcogcircinv, variationfreeissuedcircinv,  " +
					"\t\t\t\tvariationfreeseasoncircinv, variationmaxfreeinv, variationmaxinv, variationqtyassigned,  " +
					"\t\t\t\tvariationqtycustomerrentstop, variationqtyrentemblem, variationqtyrentstop,  " +
					"\t\t\t\tvariationqtyreplacement, variationqtysubstitute, variationrenteddepositstock,  " +
					"\t\t\t\tvariationrentedother, variationrentedperpiece, variationtotalcircinv, " +
					"\t\t\t\t?, ?, ? " +
					"\tfrom V_COMPRESS_SQITEMINCIRCULATION " +
					"\twhere year = ? and week = ?"
				);
			} else {
				return conn.prepareStatement (
					"insert into sqitemincirculation( " +
					"\t\t\tsqitemincirculation_id, statusquoheader_id, customer_link_id, department_link_id, distributionpoint_link_id,  " +
					"\t\t\tproduct_link_id, sizedefinition_link_id, finishingmethod_id, weareremployment_link_id, emblemtemplate_id, " +
					"\t\t\tbeyondlifetimecirc, changesperweek, cogcircinv,  " +
					"\t\t\tfreeissuedcircinv, freeseasoncircinv, maxfreeinv, maxinv, qtyassigned,  " +
					"\t\t\tqtycustomerrentstop, qtyrenteddepositstock, qtyrentedother, qtyrentedperpiece,  " +
					"\t\t\tqtyrentemblem, qtyrentstop, qtyreplacement, qtysubstitute, totalcircinv,  " +
					"\t\t\tvariationbeyondlifetimecirc, variationchangesperweek, variationcogcircinv, variationfreeissuedcircinv,  " +
					"\t\t\tvariationfreeseasoncircinv, variationmaxfreeinv, variationmaxinv, variationqtyassigned,  " +
					"\t\t\tvariationqtycustomerrentstop, variationqtyrentemblem, variationqtyrentstop,  " +
					"\t\t\tvariationqtyreplacement, variationqtysubstitute, variationrenteddepositstock,  " +
					"\t\t\tvariationrentedother, variationrentedperpiece, variationtotalcircinv,  " +
					"\t\t\tchargeafterdepreciation, systemuser_id, timestamp) " +
					" values (" + PersistenceDelegate .getParams(47) + ")"
				);
			}
		} else {
			if (ServerMgr.getInstance().getServerType() == 0){
				return conn.prepareStatement (
					"insert into sqsetincirculation( " +
					"\t\t\tsqsetincirculation_id, statusquoheader_id, customer_link_id, department_link_id, distributionpoint_link_id,  " +
					"\t\t\tproduct_link_id, sizedefinition_link_id, finishingmethod_id, weareremployment_link_id, " +
					"\t\t\tchangesperweek, freecircinv, freemaxinv, maxinv, numberemplcustrentstop, " +
					"\t\t\tnumberemploymentscharge, numberemploymentsfree, numberemploymentsrentstop, totalcircinv, " +
					"\t\t\tvariationemplcustrentstop, variationemploymentscharge, variationemploymentsfree, " +
					"\t\t\tvariationemploymentsrentstop, variationfreecircinv, variationfreemaxinv, " +
					"\t\t\tvariationmaxinv, variationtotalcircinv, systemuser_id, timestamp) " +
					" select seq_sqsetincirculation.nextval, statusquoheader_id, customer_link_id, department_link_id, distributionpoint_link_id, " +
					"       product_link_id, sizedefinition_link_id, finishingmethod_id, null, " +
					"\t\t\t  changesperweek, freecircinv, freemaxinv, maxinv, numberemplcustrentstop, " +
					"\t\t\t  numberemploymentscharge, numberemploymentsfree, numberemploymentsrentstop, totalcircinv, " +
					"\t\t\t  variationemplcustrentstop, variationemploymentscharge, variationemploymentsfree, " +
					"\t\t\t  variationemploymentsrentstop, variationfreecircinv, variationfreemaxinv, " +
					"\t\t\t  variationmaxinv, variationtotalcircinv, ?, ? " +
					"\tfrom V_COMPRESS_SQSETINCIRCULATION " +
					"\twhere year = ? and week = ?"
				);
			} else {
				return conn.prepareStatement (
					"insert into sqsetincirculation( " +
					"\t\t\tsqsetincirculation_id, statusquoheader_id, customer_link_id, department_link_id, distributionpoint_link_id,  " +
					"\t\t\tproduct_link_id, sizedefinition_link_id, finishingmethod_id, weareremployment_link_id, " +
					"\t\t\tchangesperweek, freecircinv, freemaxinv, maxinv, numberemplcustrentstop, " +
					"\t\t\tnumberemploymentscharge, numberemploymentsfree, numberemploymentsrentstop, totalcircinv, " +
					"\t\t\tvariationemplcustrentstop, variationemploymentscharge, variationemploymentsfree, " +
					"\t\t\tvariationemploymentsrentstop, variationfreecircinv, variationfreemaxinv, " +
					"\t\t\tvariationmaxinv, variationtotalcircinv, systemuser_id, timestamp) " +
					" values (" + PersistenceDelegate .getParams(28) + ")"
				);
			}
		}
	}

	/**
	 * Counts the compressed rows per year and week. It reads the same view as the insert, so both
	 * see the same set of rows.
	 */
	private PreparedStatement prepareStmtCountInsert (Connection conn, int sqType) throws Exception{
		if (sqType == 1){
			return conn.prepareStatement (
				"select count(statusquoheader_id) " +
				"\tfrom V_COMPRESS_SQITEMINCIRCULATION " +
				"\twhere year = ? and week = ?"
			);
		} else {
			return conn.prepareStatement (
				"select count(statusquoheader_id) " +
				"\tfrom V_COMPRESS_SQSETINCIRCULATION " +
				"\twhere year = ? and week = ?"
			);
		}
	}

	/**
	 * Returns null on server type 0, where the insert-select reads the view itself. The two
	 * literal null columns keep positions free for weareremployment_link_id and, for items,
	 * emblemtemplate_id, so select and insert columns line up one to one.
	 */
	private PreparedStatement prepareStmtSelectSQ (Connection conn, int sqType) throws Exception{
		if (sqType == 1){
			if (ServerMgr.getInstance().getServerType() == 0){
				return null;
			} else {
				return conn.prepareStatement (
					"select statusquoheader_id, customer_link_id, department_link_id, distributionpoint_link_id, " +
					"       product_link_id, sizedefinition_link_id, finishingmethod_id, null, null, " +
					"\t\t\t\tbeyondlifetimecirc, changesperweek, cogcircinv,  " +
					"\t\t\t\tfreeissuedcircinv, freeseasoncircinv, maxfreeinv, maxinv, qtyassigned,  " +
					"\t\t\t\tqtycustomerrentstop, qtyrenteddepositstock, qtyrentedother, qtyrentedperpiece,  " +
					"\t\t\t\tqtyrentemblem, qtyrentstop, qtyreplacement, qtysubstitute, totalcircinv,  " +
					"\t\t\t\tvariationbeyondlifetimecirc, variationchangesperweek, variationcogcircinv, variationfreeissuedcircinv,  " +
					"\t\t\t\tvariationfreeseasoncircinv, variationmaxfreeinv, variationmaxinv, variationqtyassigned,  " +
					"\t\t\t\tvariationqtycustomerrentstop, variationqtyrentemblem, variationqtyrentstop,  " +
					"\t\t\t\tvariationqtyreplacement, variationqtysubstitute, variationrenteddepositstock,  " +
					"\t\t\t\tvariationrentedother, variationrentedperpiece, variationtotalcircinv " +
					"\tfrom V_COMPRESS_SQITEMINCIRCULATION " +
					"\twhere year = ? and week = ?"
				);
			}
		} else {
			if (ServerMgr.getInstance().getServerType() == 0){
				return null;
			} else {
				return conn.prepareStatement (
					"select statusquoheader_id, customer_link_id, department_link_id, distributionpoint_link_id, " +
					"       product_link_id, sizedefinition_link_id, finishingmethod_id, null, " +
					"\t\t\t  changesperweek, freecircinv, freemaxinv, maxinv, numberemplcustrentstop, " +
					"\t\t\t  numberemploymentscharge, numberemploymentsfree, numberemploymentsrentstop, totalcircinv, " +
					"\t\t\t  variationemplcustrentstop, variationemploymentscharge, variationemploymentsfree, " +
					"\t\t\t  variationemploymentsrentstop, variationfreecircinv, variationfreemaxinv, " +
					"\t\t\t  variationmaxinv, variationtotalcircinv " +
					"\tfrom V_COMPRESS_SQSETINCIRCULATION " +
					"\twhere year = ? and week = ?"
				);
			}
		}
	}

	/**
	 * The delete and its count in prepareStmtCountDelete must keep the same WHERE clause, or the
	 * logged before-compress total stops matching what was removed.
	 */
	private PreparedStatement prepareStmtDelete (Connection conn, int sqType) throws Exception{
		if (sqType == 1){
			return conn.prepareStatement (
				"delete from sqitemincirculation " +
				" where weareremployment_link_id is not null and " +
				"       exists (select s.statusquoheader_id from statusquoheader s " +
				"\t  \t\t\t\t\t\twhere s.statusquoheader_id = sqitemincirculation.statusquoheader_id and " +
				"                     s.year = ? and s.week = ?)"
			);
		} else {
			return conn.prepareStatement (
				"delete from sqsetincirculation " +
				" where weareremployment_link_id is not null and " +
				"       exists (select s.statusquoheader_id from statusquoheader s " +
				"\t  \t\t\t\t\t\twhere s.statusquoheader_id = sqsetincirculation.statusquoheader_id and " +
				"                     s.year = ? and s.week = ?)"
			);
		}
	}

	private PreparedStatement prepareStmtCountDelete (Connection conn, int sqType) throws Exception{
		if (sqType == 1){
			return conn.prepareStatement (
				"select count(sqitemincirculation_id) from sqitemincirculation " +
				" where weareremployment_link_id is not null and " +
				"       exists (select s.statusquoheader_id from statusquoheader s " +
				"\t  \t\t\t\t\t\twhere s.statusquoheader_id = sqitemincirculation.statusquoheader_id and " +
				"                     s.year = ? and s.week = ?)"
			);
		} else {
			return conn.prepareStatement (
				"select count(sqsetincirculation_id) from sqsetincirculation " +
				" where weareremployment_link_id is not null and " +
				"       exists (select s.statusquoheader_id from statusquoheader s " +
				"\t  \t\t\t\t\t\twhere s.statusquoheader_id = sqsetincirculation.statusquoheader_id and " +
				"                     s.year = ? and s.week = ?)"
			);
		}
	}

	/**
	 * Touches only the headers of the given year and week that still own detailed rows of this
	 * sqType.
	 */
	private PreparedStatement prepareStmtUpdate (Connection conn, int sqType) throws Exception{
		if (sqType == 1){
			return conn.prepareStatement (
				"update statusquoheader set systemuser_id = ?, timestamp = ? " +
				" where year = ? and week = ? and " +
				"       exists (select sqi.statusquoheader_id from sqitemincirculation sqi " +
				"       \t\t\t\twhere sqi.statusquoheader_id = statusquoheader.statusquoheader_id and " +
				"                      sqi.weareremployment_link_id is not null)"
			);
		} else {
			return conn.prepareStatement (
				"update statusquoheader set systemuser_id = ?, timestamp = ? " +
				" where year = ? and week = ? and " +
				"       exists (select sqs.statusquoheader_id from sqsetincirculation sqs " +
				"       \t\t\t\twhere sqs.statusquoheader_id = statusquoheader.statusquoheader_id and " +
				"                      sqs.weareremployment_link_id is not null)"
			);
		}
	}
}
