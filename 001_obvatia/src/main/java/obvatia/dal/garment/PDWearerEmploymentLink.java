package obvatia.dal.garment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.customer.DistributionPoint;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of wearer employment link (table WEAREREMPLOYMENTLINK).
 */
@Repository
public final class PDWearerEmploymentLink extends PersistenceDelegate<WearerEmploymentLink> implements IPDWearerEmploymentLink {

	public PDWearerEmploymentLink() {
		CREATE = "insert into WEAREREMPLOYMENTLINK (WEAREREMPLOYMENTLINK_ID, WEARERNAME, WEARERNUMBER, DISTRIBUTIONPOINT_ID, WEAREREMPLOYMENT_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?)";
		STORE = "update WEAREREMPLOYMENTLINK set WEARERNAME = ?, WEARERNUMBER = ?, DISTRIBUTIONPOINT_ID = ?, WEAREREMPLOYMENT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEAREREMPLOYMENTLINK_ID = ?";
		LOAD = "select WEAREREMPLOYMENTLINK_ID, WEARERNAME, WEARERNUMBER, DISTRIBUTIONPOINT_ID, WEAREREMPLOYMENT_ID, SYSTEMUSER_ID, TIMESTAMP from WEAREREMPLOYMENTLINK where WEAREREMPLOYMENTLINK_ID = ?";
		REMOVE = "delete from WEAREREMPLOYMENTLINK where WEAREREMPLOYMENTLINK_ID = ?";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, WearerEmploymentLink obj, long sysUserID) throws Exception {
		long id = getTableNextID(conn, "WEAREREMPLOYMENTLINK");
		int col = 1;
		stmt.setLong(col++, id);
		stmt.setString(col++, obj.getWearerName());
		stmt.setLong(col++, obj.getWearerNumber());
		if (obj.getDistributionPoint() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getDistributionPoint().getID());
		}
		if (obj.getWearerEmployment() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getWearerEmployment().getID());
		}
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, WearerEmploymentLink obj, long sysUserID) throws Exception {
		int col = 1;
		stmt.setString(col++, obj.getWearerName());
		stmt.setLong(col++, obj.getWearerNumber());
		if (obj.getDistributionPoint() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getDistributionPoint().getID());
		}
		if (obj.getWearerEmployment() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getWearerEmployment().getID());
		}
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(col++, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, WearerEmploymentLink obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			int col = 2;
			obj.setWearerName(rs.getString(col++));
			obj.setWearerNumber(rs.getLong(col++));
			long distributionPointID = rs.getLong(col++);
			obj.setDistributionPoint(rs.wasNull() ? null : new DistributionPoint(distributionPointID));
			long wearerEmploymentID = rs.getLong(col++);
			obj.setWearerEmployment(rs.wasNull() ? null : new WearerEmployment(wearerEmploymentID));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}
}
