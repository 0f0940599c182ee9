package obvatia.dal.garment;

import obvatia.exceptions.ServerArchipelException;
import obvatia.dal.Transaction;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.garment.StockRoom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.PickList;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of pick list (table PICKLIST).
 */
@Repository
public final class PDPickList extends PersistenceDelegate<PickList> implements IPDPickList {

	public PDPickList() {
		CREATE = "insert into PICKLIST (PICKLIST_ID, MOBILEDEVICE_ID, ORIGIN, PICKLISTTYPE, PICKLISTNUMBER, PROCESSINGSTOCKROOM_ID, STATUS_ID, AREACODE, BUSINESSUNIT_ID, COMPLETIONDATE, CREATIONTIMESTAMP, CREATIONUSER, INPROCESSSTARTED, PICKUSER, ROUTECONTROL_ID, INPROCESSATWORKSTATION_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update PICKLIST set MOBILEDEVICE_ID = ?, ORIGIN = ?, PICKLISTTYPE = ?, PICKLISTNUMBER = ?, PROCESSINGSTOCKROOM_ID = ?, STATUS_ID = ?, AREACODE = ?, BUSINESSUNIT_ID = ?, COMPLETIONDATE = ?, CREATIONTIMESTAMP = ?, CREATIONUSER = ?, INPROCESSSTARTED = ?, PICKUSER = ?, ROUTECONTROL_ID = ?, INPROCESSATWORKSTATION_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PICKLIST_ID = ?";
		LOAD = "select PICKLIST_ID, MOBILEDEVICE_ID, ORIGIN, PICKLISTTYPE, PICKLISTNUMBER, PROCESSINGSTOCKROOM_ID, STATUS_ID, AREACODE, BUSINESSUNIT_ID, COMPLETIONDATE, CREATIONTIMESTAMP, CREATIONUSER, INPROCESSSTARTED, PICKUSER, ROUTECONTROL_ID, INPROCESSATWORKSTATION_ID, SYSTEMUSER_ID, TIMESTAMP from PICKLIST where PICKLIST_ID = ?";
		REMOVE = "delete from PICKLIST where PICKLIST_ID = ?";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, PickList obj, long sysUserID) throws Exception {
		long id = getTableNextID(conn, "PICKLIST");
		int col = 1;
		stmt.setLong(col++, id);
		if (obj.getMobileDevice() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getMobileDevice().getID());
		}
		stmt.setInt(col++, obj.getOrigin());
		stmt.setInt(col++, obj.getPickListType());
		stmt.setLong(col++, obj.getPicklistNumber());
		if (obj.getProcessingStockroom() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getProcessingStockroom().getID());
		}
		if (obj.getStatus() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getStatus().getID());
		}
		stmt.setString(col++, obj.getAreaCode());
		if (obj.getBusinessUnit() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getBusinessUnit().getID());
		}
		stmt.setDate(col++, obj.getCompletionDate());
		stmt.setTimestamp(col++, obj.getCreationTimestamp());
		stmt.setLong(col++, obj.getCreationUser());
		stmt.setDate(col++, obj.getInprocessStarted());
		stmt.setLong(col++, obj.getPickUser());
		if (obj.getRouteControl() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getRouteControl().getID());
		}
		if (obj.getInprocessatWorkstation() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getInprocessatWorkstation().getID());
		}
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, PickList obj, long sysUserID) throws Exception {
		int col = 1;
		if (obj.getMobileDevice() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getMobileDevice().getID());
		}
		stmt.setInt(col++, obj.getOrigin());
		stmt.setInt(col++, obj.getPickListType());
		stmt.setLong(col++, obj.getPicklistNumber());
		if (obj.getProcessingStockroom() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getProcessingStockroom().getID());
		}
		if (obj.getStatus() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getStatus().getID());
		}
		stmt.setString(col++, obj.getAreaCode());
		if (obj.getBusinessUnit() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getBusinessUnit().getID());
		}
		stmt.setDate(col++, obj.getCompletionDate());
		stmt.setTimestamp(col++, obj.getCreationTimestamp());
		stmt.setLong(col++, obj.getCreationUser());
		stmt.setDate(col++, obj.getInprocessStarted());
		stmt.setLong(col++, obj.getPickUser());
		if (obj.getRouteControl() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getRouteControl().getID());
		}
		if (obj.getInprocessatWorkstation() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getInprocessatWorkstation().getID());
		}
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(col++, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, PickList obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			int col = 2;
			long mobileDeviceID = rs.getLong(col++);
			obj.setMobileDevice((rs.wasNull() || mobileDeviceID == 0) ? null : new MobileDevice(mobileDeviceID));
			obj.setOrigin(rs.getInt(col++));
			obj.setPickListType(rs.getInt(col++));
			obj.setPicklistNumber(rs.getLong(col++));
			long processingStockroomID = rs.getLong(col++);
			obj.setProcessingStockroom((rs.wasNull() || processingStockroomID == 0) ? null : new StockRoom(processingStockroomID));
			long statusID = rs.getLong(col++);
			obj.setStatus((rs.wasNull() || statusID == 0) ? null : new Status(statusID));
			obj.setAreaCode(rs.getString(col++));
			long businessUnitID = rs.getLong(col++);
			obj.setBusinessUnit(rs.wasNull() ? null : new BusinessUnit(businessUnitID));
			obj.setCompletionDate(rs.getDate(col++));
			obj.setCreationTimestamp(rs.getTimestamp(col++));
			obj.setCreationUser(rs.getLong(col++));
			obj.setInprocessStarted(rs.getDate(col++));
			obj.setPickUser(rs.getLong(col++));
			long routeControlID = rs.getLong(col++);
			obj.setRouteControl(rs.wasNull() ? null : new RouteControl(routeControlID));
			long inprocessatWorkstationID = rs.getLong(col++);
			obj.setInprocessatWorkstation(rs.wasNull() ? null : new Workstation(inprocessatWorkstationID));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * The numbers of the pick lists of the work order that are neither cancelled (status 40)
	 * nor completed (status 60), joined with ", "; null when there is none.
	 */
	@Override
	public String getActivePickListNumbers(Transaction trans, long workOrderID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		StringBuilder result = new StringBuilder();
		try {
			stmt = trans.getConnection().prepareStatement("select distinct PL.PICKLISTNUMBER from PICKLIST PL, PICKLISTLINE PLL, PICKLISTLINEORIGIN PLO, WORKORDERLINE WOL, WORKORDER WO, STATUS S "
					+ "where PL.PICKLIST_ID = PLL.PICKLIST_ID and PLL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID and UPPER(PLO.BASELINETABLE) = 'WORKORDERLINE' "
					+ "and PLO.BASELINETYPE = WO.ORIGIN and PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID and WOL.WORKORDER_ID = WO.WORKORDER_ID "
					+ "and PL.STATUS_ID = S.STATUS_ID and S.STATUSTYPE = 'PL' and S.CODE <> '40' and S.CODE <> '60' and WO.WORKORDER_ID = ? "
					+ "order by PL.PICKLISTNUMBER desc");
			stmt.setLong(1, workOrderID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				if (result.length() > 0) {
					result.append(", ");
				}
				result.append(rs.getLong(1));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result.length() == 0 ? null : result.toString();
	}
}
