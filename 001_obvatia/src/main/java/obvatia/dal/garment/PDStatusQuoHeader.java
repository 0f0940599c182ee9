/*
 * Persists status quo header rows and answers two lookups over them. create and store bind the
 * same twelve columns in one fixed order: create puts the new key first, and store puts the key
 * last for its WHERE clause. loadInfo reads the columns back from position 2 on.
 * existsStatusQuoForDate returns the highest header key in a date window that ends on a given
 * date, optionally narrowed to two sub types. getLastSQForSQType finds the newest header in a
 * closed date range and then loads it through the inherited Transaction overload of loadInfo.
 */
package obvatia.dal.garment;

import obvatia.exceptions.ServerArchipelException;
import obvatia.dal.Transaction;
import obvatia.util.ABSUtil;
import obvatia.bl.plant.Plant;
import java.util.ArrayList;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of status quo header (table STATUSQUOHEADER).
 */
@Repository
public final class PDStatusQuoHeader extends PersistenceDelegate<StatusQuoHeader> implements IPDStatusQuoHeader {

	public PDStatusQuoHeader() {
		CREATE = "insert into STATUSQUOHEADER (STATUSQUOHEADER_ID, ABSLOGPROCESSJOB_ID, INVOICEBUSINESSUNIT_ID, MONTH, PROCESSBUSINESSUNIT_ID, STATUSQUODATE, STATUSQUOTYPE, SUBTYPE, TOTALQUANTITY, WEEK, YEAR, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update STATUSQUOHEADER set ABSLOGPROCESSJOB_ID = ?, INVOICEBUSINESSUNIT_ID = ?, MONTH = ?, PROCESSBUSINESSUNIT_ID = ?, STATUSQUODATE = ?, STATUSQUOTYPE = ?, SUBTYPE = ?, TOTALQUANTITY = ?, WEEK = ?, YEAR = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STATUSQUOHEADER_ID = ?";
		LOAD = "select STATUSQUOHEADER_ID, ABSLOGPROCESSJOB_ID, INVOICEBUSINESSUNIT_ID, MONTH, PROCESSBUSINESSUNIT_ID, STATUSQUODATE, STATUSQUOTYPE, SUBTYPE, TOTALQUANTITY, WEEK, YEAR, SYSTEMUSER_ID, TIMESTAMP from STATUSQUOHEADER where STATUSQUOHEADER_ID = ?";
		REMOVE = "delete from STATUSQUOHEADER where STATUSQUOHEADER_ID = ?";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, StatusQuoHeader obj, long sysUserID) throws Exception {
		// Taking the key before binding lets it fill position 1, so all later positions are one
		// higher than in store.
		long id = getTableNextID(conn, "STATUSQUOHEADER");
		int col = 1;
		stmt.setLong(col++, id);
		// Every reference column writes SQL NULL when the object has no reference and the
		// referenced key otherwise.
		if (obj.getAbsLogProcessJob() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getAbsLogProcessJob().getID());
		}
		if (obj.getInvoiceBusinessUnit() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getInvoiceBusinessUnit().getID());
		}
		stmt.setInt(col++, obj.getMonth());
		if (obj.getProcessBusinessUnit() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getProcessBusinessUnit().getID());
		}
		stmt.setDate(col++, obj.getStatusQuoDate());
		stmt.setInt(col++, obj.getStatusQuoType());
		stmt.setInt(col++, obj.getSubType());
		stmt.setInt(col++, obj.getTotalQuantity());
		stmt.setInt(col++, obj.getWeek());
		stmt.setInt(col++, obj.getYear());
		stmt.setLong(col++, sysUserID);
		// The timestamp is the server clock at binding time, not the value held by the object.
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, StatusQuoHeader obj, long sysUserID) throws Exception {
		// Same order as create without the leading key; positions 1 to 12 are the SET columns and
		// 13 is the WHERE key.
		int col = 1;
		if (obj.getAbsLogProcessJob() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getAbsLogProcessJob().getID());
		}
		if (obj.getInvoiceBusinessUnit() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getInvoiceBusinessUnit().getID());
		}
		stmt.setInt(col++, obj.getMonth());
		if (obj.getProcessBusinessUnit() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getProcessBusinessUnit().getID());
		}
		stmt.setDate(col++, obj.getStatusQuoDate());
		stmt.setInt(col++, obj.getStatusQuoType());
		stmt.setInt(col++, obj.getSubType());
		stmt.setInt(col++, obj.getTotalQuantity());
		stmt.setInt(col++, obj.getWeek());
		stmt.setInt(col++, obj.getYear());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(col++, obj.getID());
		// An update that touches no row means the key does not exist. It is raised as an
		// SQLException with NO_DATA_FOUND as vendor code.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, StatusQuoHeader obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Position 1 is the key already known, so reading starts at 2.
			int col = 2;
			long absLogProcessJobID = rs.getLong(col++);
			// getLong gives 0 for SQL NULL, and here a stored 0 is treated the same way, so both
			// leave the reference null.
			obj.setAbsLogProcessJob((rs.wasNull() || absLogProcessJobID == 0) ? null : new AbsLogProcessJob(absLogProcessJobID));
			long invoiceBusinessUnitID = rs.getLong(col++);
			obj.setInvoiceBusinessUnit((rs.wasNull() || invoiceBusinessUnitID == 0) ? null : new BusinessUnit(invoiceBusinessUnitID));
			obj.setMonth(rs.getInt(col++));
			long processBusinessUnitID = rs.getLong(col++);
			obj.setProcessBusinessUnit((rs.wasNull() || processBusinessUnitID == 0) ? null : new BusinessUnit(processBusinessUnitID));
			obj.setStatusQuoDate(rs.getDate(col++));
			obj.setStatusQuoType(rs.getInt(col++));
			obj.setSubType(rs.getInt(col++));
			obj.setTotalQuantity(rs.getInt(col++));
			obj.setWeek(rs.getInt(col++));
			obj.setYear(rs.getInt(col++));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * The key of the status quo of the type for the business units made in the run period that
	 * ends on the date (the frequency of the run in days, one day at least); -1 when none was.
	 */
	@Override
	public long existsStatusQuoForDate(Transaction trans, Plant plant, Date date, int frequency, int sqType, long invoiceBUID, long processBUID)
			throws ServerArchipelException {
		// Sub type -1 drops the SUBTYPE filter from the query of the full overload.
		return existsStatusQuoForDate(trans, plant, date, frequency, sqType, invoiceBUID, processBUID, -1L, -1L);
	}

	/**
	 * The same for one sub type or its alternative (when a sub type is given, >= 0).
	 */
	@Override
	public long existsStatusQuoForDate(Transaction trans, Plant plant, Date date, int frequency, int sqType, long invoiceBUID, long processBUID,
			long sqSubType, long sqSubTypeAlternative) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long result = -1;
		try {
			// The SUBTYPE clause and its two placeholders are appended only when sqSubType >= 0.
			// The binding below checks the same condition, so the placeholder count stays equal to
			// the count of bound values.
			stmt = trans.getConnection().prepareStatement("select max(STATUSQUOHEADER_ID) from STATUSQUOHEADER where STATUSQUOTYPE = ? and INVOICEBUSINESSUNIT_ID = ? "
					+ "and PROCESSBUSINESSUNIT_ID = ? and STATUSQUODATE > ? and STATUSQUODATE <= ?" + (sqSubType >= 0 ? " and SUBTYPE in (?, ?)" : ""));
			int col = 1;
			stmt.setInt(col++, sqType);
			stmt.setLong(col++, invoiceBUID);
			stmt.setLong(col++, processBUID);
			// The lower bound is exclusive and the upper bound inclusive. The shift is -max(1,
			// frequency) days, so a frequency of 0 or less shifts by -1 and a frequency of 7 by
			// -7; the window is never empty.
			stmt.setDate(col++, ABSUtil.getDatePlusDays(date, -Math.max(1, frequency)));
			stmt.setDate(col++, date);
			// The alternative is bound even when it equals sqSubType; SUBTYPE in (x, x) then
			// matches only x.
			if (sqSubType >= 0) {
				stmt.setLong(col++, sqSubType);
				stmt.setLong(col++, sqSubTypeAlternative);
			}
			rs = stmt.executeQuery();
			// max() always returns one row and gives NULL when nothing matches, so wasNull, not
			// rs.next, is what maps "none" to -1.
			if (rs.next()) {
				result = rs.getLong(1);
				if (rs.wasNull()) {
					result = -1;
				}
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The latest status quo of the type between the dates (for the invoicing business unit when
	 * given, > 0), of one of the sub types given; null when there is none.
	 */
	@Override
	public StatusQuoHeader getLastSQForSQType(Transaction trans, int sqType, long invoiceBUID, Date startDate, Date endDate, ArrayList sqSubTypes)
			throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long id = -1;
		try {
			// Builds one placeholder per sub type: three sub types give "?, ?, ?". A null or empty
			// list leaves in empty, and the SUBTYPE filter is dropped.
			StringBuilder in = new StringBuilder();
			if (sqSubTypes != null) {
				for (int i = 0; i < sqSubTypes.size(); i++) {
					in.append(i == 0 ? "?" : ", ?");
				}
			}
			// Newest date first, with the highest key breaking ties, so the first row is the one
			// wanted.
			stmt = trans.getConnection().prepareStatement("select STATUSQUOHEADER_ID from STATUSQUOHEADER where STATUSQUOTYPE = ? and STATUSQUODATE >= ? and STATUSQUODATE <= ?"
					+ (invoiceBUID > 0 ? " and INVOICEBUSINESSUNIT_ID = ?" : "") + (in.length() > 0 ? " and SUBTYPE in (" + in + ")" : "")
					+ " order by STATUSQUODATE desc, STATUSQUOHEADER_ID desc");
			int col = 1;
			stmt.setInt(col++, sqType);
			stmt.setDate(col++, startDate);
			stmt.setDate(col++, endDate);
			// Binding follows the order of the SQL text: type, start, end, then invoice unit when
			// > 0, then each sub type.
			if (invoiceBUID > 0) {
				stmt.setLong(col++, invoiceBUID);
			}
			if (sqSubTypes != null) {
				for (Object subType : sqSubTypes) {
					// Each sub type must be a Number; any other element fails with a
					// ClassCastException that goes to the exception handler.
					stmt.setLong(col++, ((Number) subType).longValue());
				}
			}
			rs = stmt.executeQuery();
			if (rs.next()) {
				id = rs.getLong(1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// The id stays -1 when no row came back or the query failed and the handler returned.
		if (id <= 0) {
			return null;
		}
		StatusQuoHeader header = new StatusQuoHeader(id);
		// Only the key is known at this point, so the full row is loaded before the header is
		// returned.
		loadInfo(trans, header);
		return header;
	}
}
