package obvatia.dal.garment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.StockRoomServicingBU;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of stock room servicing bu (table STOCKROOMSERVICINGBU).
 */
@Repository
public final class PDStockRoomServicingBU extends PersistenceDelegate<StockRoomServicingBU> implements IPDStockRoomServicingBU {

	public PDStockRoomServicingBU() {
		CREATE = "insert into STOCKROOMSERVICINGBU (STOCKROOMSERVICINGBU_ID, BUSINESSUNIT_ID, CUSTOMSDECLARATION, CUSTOMSEMPLOYEE_ID, SERVICEDAYS, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?)";
		STORE = "update STOCKROOMSERVICINGBU set BUSINESSUNIT_ID = ?, CUSTOMSDECLARATION = ?, CUSTOMSEMPLOYEE_ID = ?, SERVICEDAYS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STOCKROOMSERVICINGBU_ID = ?";
		LOAD = "select STOCKROOMSERVICINGBU_ID, BUSINESSUNIT_ID, CUSTOMSDECLARATION, CUSTOMSEMPLOYEE_ID, SERVICEDAYS, SYSTEMUSER_ID, TIMESTAMP from STOCKROOMSERVICINGBU where STOCKROOMSERVICINGBU_ID = ?";
		REMOVE = "delete from STOCKROOMSERVICINGBU where STOCKROOMSERVICINGBU_ID = ?";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, StockRoomServicingBU obj, long sysUserID) throws Exception {
		long id = getTableNextID(conn, "STOCKROOMSERVICINGBU");
		int col = 1;
		stmt.setLong(col++, id);
		if (obj.getBusinessUnit() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getBusinessUnit().getID());
		}
		stmt.setString(col++, obj.isCustomsDeclaration() ? "Y" : "N");
		if (obj.getCustomsEmployee() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getCustomsEmployee().getID());
		}
		stmt.setInt(col++, obj.getServiceDays());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, StockRoomServicingBU obj, long sysUserID) throws Exception {
		int col = 1;
		if (obj.getBusinessUnit() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getBusinessUnit().getID());
		}
		stmt.setString(col++, obj.isCustomsDeclaration() ? "Y" : "N");
		if (obj.getCustomsEmployee() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getCustomsEmployee().getID());
		}
		stmt.setInt(col++, obj.getServiceDays());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(col++, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, StockRoomServicingBU obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			int col = 2;
			long businessUnitID = rs.getLong(col++);
			obj.setBusinessUnit((rs.wasNull() || businessUnitID == 0) ? null : new BusinessUnit(businessUnitID));
			obj.setCustomsDeclaration("Y".equals(rs.getString(col++)));
			long customsEmployeeID = rs.getLong(col++);
			obj.setCustomsEmployee((rs.wasNull() || customsEmployeeID == 0) ? null : new Employee(customsEmployeeID));
			obj.setServiceDays(rs.getInt(col++));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}
}
