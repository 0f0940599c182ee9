package obvatia.dal.garment;

import obvatia.bl.garment.WearerEmployment;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.WearerTempAssignment;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of wearer temp assignment (table WEARERTEMPASSIGNMENT).
 */
@Repository
public final class PDWearerTempAssignment extends PersistenceDelegate<WearerTempAssignment> implements IPDWearerTempAssignment {

	public PDWearerTempAssignment() {
		CREATE = "insert into WEARERTEMPASSIGNMENT (WEARERTEMPASSIGNMENT_ID, DISTRIBUTIONPOINT_ID, ISSUETOWEARERDATE, RETURNFROMWEARERDATE, UNIQUEITEMLINK_ID, WEAREREMPLOYMENT_ID, ORIGIN, RFWTRANSACTIONTYPE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update WEARERTEMPASSIGNMENT set DISTRIBUTIONPOINT_ID = ?, ISSUETOWEARERDATE = ?, RETURNFROMWEARERDATE = ?, UNIQUEITEMLINK_ID = ?, WEAREREMPLOYMENT_ID = ?, ORIGIN = ?, RFWTRANSACTIONTYPE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEARERTEMPASSIGNMENT_ID = ?";
		LOAD = "select WEARERTEMPASSIGNMENT_ID, DISTRIBUTIONPOINT_ID, ISSUETOWEARERDATE, RETURNFROMWEARERDATE, UNIQUEITEMLINK_ID, WEAREREMPLOYMENT_ID, ORIGIN, RFWTRANSACTIONTYPE, SYSTEMUSER_ID, TIMESTAMP from WEARERTEMPASSIGNMENT where WEARERTEMPASSIGNMENT_ID = ?";
		REMOVE = "delete from WEARERTEMPASSIGNMENT where WEARERTEMPASSIGNMENT_ID = ?";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, WearerTempAssignment obj, long sysUserID) throws Exception {
		long id = getTableNextID(conn, "WEARERTEMPASSIGNMENT");
		int col = 1;
		stmt.setLong(col++, id);
		if (obj.getDistributionPoint() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getDistributionPoint().getID());
		}
		stmt.setDate(col++, obj.getIssueToWearerDate());
		stmt.setDate(col++, obj.getReturnFromWearerDate());
		if (obj.getUniqueItemLink() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getUniqueItemLink().getID());
		}
		if (obj.getWearerEmployment() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getWearerEmployment().getID());
		}
		stmt.setInt(col++, obj.getOrigin());
		stmt.setInt(col++, obj.getRfwTransactionType());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, WearerTempAssignment obj, long sysUserID) throws Exception {
		int col = 1;
		if (obj.getDistributionPoint() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getDistributionPoint().getID());
		}
		stmt.setDate(col++, obj.getIssueToWearerDate());
		stmt.setDate(col++, obj.getReturnFromWearerDate());
		if (obj.getUniqueItemLink() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getUniqueItemLink().getID());
		}
		if (obj.getWearerEmployment() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getWearerEmployment().getID());
		}
		stmt.setInt(col++, obj.getOrigin());
		stmt.setInt(col++, obj.getRfwTransactionType());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(col++, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, WearerTempAssignment obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			int col = 2;
			long distributionPointID = rs.getLong(col++);
			obj.setDistributionPoint((rs.wasNull() || distributionPointID == 0) ? null : new DistributionPoint(distributionPointID));
			obj.setIssueToWearerDate(rs.getDate(col++));
			obj.setReturnFromWearerDate(rs.getDate(col++));
			long uniqueItemLinkID = rs.getLong(col++);
			obj.setUniqueItemLink((rs.wasNull() || uniqueItemLinkID == 0) ? null : new UniqueItemLink(uniqueItemLinkID));
			long wearerEmploymentID = rs.getLong(col++);
			obj.setWearerEmployment((rs.wasNull() || wearerEmploymentID == 0) ? null : new WearerEmployment(wearerEmploymentID));
			obj.setOrigin(rs.getInt(col++));
			obj.setRfwTransactionType(rs.getInt(col++));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}
}
