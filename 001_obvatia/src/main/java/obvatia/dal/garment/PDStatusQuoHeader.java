package obvatia.dal.garment;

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
		long id = getTableNextID(conn, "STATUSQUOHEADER");
		int col = 1;
		stmt.setLong(col++, id);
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
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, StatusQuoHeader obj, long sysUserID) throws Exception {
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
			int col = 2;
			long absLogProcessJobID = rs.getLong(col++);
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
}
