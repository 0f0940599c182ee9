/*
 * Reads and writes PICKLIST rows as PickList objects and runs the queries that screens, the pick
 * list generator and hand-held devices need around them. create, store and loadInfo bind and read
 * the eighteen columns in the order of the texts set in the constructor; create also numbers a new
 * list from its business unit's sequence and writes the number back into the object. Most queries
 * first collect pick list keys and only then load each list through loadInfo, some adding display
 * codes through loadDisplayReferences. Status changes resolve a code of status type PL to its key
 * for the session's locale before writing STATUS_ID. Query failures are passed to
 * ExceptionHandlerServer.handle.
 */
package obvatia.dal.garment;

import obvatia.bl.applicationaccess.SysUserProfile;
import java.sql.Date;

import obvatia.bl.session.AppServer;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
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
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Product;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.VCreatePickList;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;
import obvatia.bl.garment.PickListLine;
import obvatia.bl.garment.PickListLineLocation;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.exceptions.UniqueOptimizedPickListException;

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
		// The key is fetched first; the numbering below may run further queries on the same
		// connection before the insert.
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
		// Only a list without a positive number and with a business unit is numbered; a number
		// already set is kept, and without a business unit the number is inserted as it stands.
		if (obj.getPicklistNumber() <= 0 && obj.getBusinessUnit() != null) {
			// a new pick list is numbered from its business unit's sequence (SEQ_PICKLIST_ + BU code)
			try (PreparedStatement bu = conn.prepareStatement("select CODE from BUSINESSUNIT where BUSINESSUNIT_ID = ?")) {
				bu.setLong(1, obj.getBusinessUnit().getID());
				try (ResultSet rs = bu.executeQuery()) {
					// If the business unit row is missing, the number stays unchanged, 0 or
					// negative, and is inserted like that.
					if (rs.next()) {
						// The number is written into the object, so the caller sees it after
						// create; a business unit with code X draws from the sequence
						// SEQ_PICKLIST_X.
						obj.setPicklistNumber(getSequenceNextVal(conn, "SEQ_PICKLIST_" + rs.getString(1)));
					}
				}
			}
		}
		// Bound only after numbering, so the insert carries the new number.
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
		// Completion date, creation timestamp and start date are bound as the object holds them,
		// unlike the final TIMESTAMP, which is always now.
		stmt.setDate(col++, obj.getCompletionDate());
		stmt.setTimestamp(col++, obj.getCreationTimestamp());
		if (obj.getCreationUser() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getCreationUser().getID());
		}
		stmt.setDate(col++, obj.getInprocessStarted());
		if (obj.getPickUser() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getPickUser().getID());
		}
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
		// store never renumbers: the number on the object is written as it is, even 0.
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
		if (obj.getCreationUser() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getCreationUser().getID());
		}
		stmt.setDate(col++, obj.getInprocessStarted());
		if (obj.getPickUser() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getPickUser().getID());
		}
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
		// The key fills the where clause after the seventeen set columns.
		stmt.setLong(col++, obj.getID());
		// Zero rows updated means no pick list has this key; it becomes an SQLException carrying
		// NO_DATA_FOUND.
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
			// Column 1 is the key the object already holds.
			int col = 2;
			long mobileDeviceID = rs.getLong(col++);
			// For device, processing stock room and status a key of 0 also means none; the other
			// references become null only on SQL NULL.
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
			long creationuserID = rs.getLong(col++);
			// CREATIONUSER and PICKUSER hold system user keys, loaded as SysUserProfile objects
			// carrying only the key.
			obj.setCreationUser(rs.wasNull() ? null : new SysUserProfile(creationuserID));
			obj.setInprocessStarted(rs.getDate(col++));
			long pickuserID = rs.getLong(col++);
			obj.setPickUser(rs.wasNull() ? null : new SysUserProfile(pickuserID));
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
			// Pick lists are reached through their lines and the lines' origins that point at
			// lines of this work order; PLO.BASELINETYPE must equal the work order's origin, so
			// origins of another kind with the same link key are left out, and distinct keeps a
			// list once however many of its lines match.
			stmt = trans.getConnection().prepareStatement("select distinct PL.PICKLISTNUMBER from PICKLIST PL, PICKLISTLINE PLL, PICKLISTLINEORIGIN PLO, WORKORDERLINE WOL, WORKORDER WO, STATUS S "
					+ "where PL.PICKLIST_ID = PLL.PICKLIST_ID and PLL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID and UPPER(PLO.BASELINETABLE) = 'WORKORDERLINE' "
					+ "and PLO.BASELINETYPE = WO.ORIGIN and PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID and WOL.WORKORDER_ID = WO.WORKORDER_ID "
					+ "and PL.STATUS_ID = S.STATUS_ID and S.STATUSTYPE = 'PL' and S.CODE <> '40' and S.CODE <> '60' and WO.WORKORDER_ID = ? "
					+ "order by PL.PICKLISTNUMBER desc");
			stmt.setLong(1, workOrderID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The separator goes before every number but the first: lists 105 and 98 give
				// "105, 98", highest first from the order by.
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
		// An empty builder becomes null, never an empty string.
		return result.length() == 0 ? null : result.toString();
	}

	/**
	 * Runs a query whose first column is a pick list key, binding each parameter as a long, so
	 * every one must be a Number, and returns the lists loaded through loadInfo in query order.
	 * All keys are read and the cursor closed before any list is loaded.
	 */
	private ArrayList loadIDs(Transaction trans, String sql, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList ids = new ArrayList();
		try {
			stmt = trans.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				stmt.setLong(i + 1, ((Number) params[i]).longValue());
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ids.add(Long.valueOf(rs.getLong(1)));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		ArrayList result = new ArrayList();
		for (Object id : ids) {
			PickList pl = new PickList(((Long) id).longValue());
			loadInfo(trans, pl);
			result.add(pl);
		}
		return result;
	}

	private void updateStatus(Transaction trans, long pickListID, String statusCode) throws ServerArchipelException {
		// The status key is resolved from status type PL and the code for the session's locale,
		// then written into STATUS_ID alone through updateColumn.
		long statusID = AppServer.getInstance().getStatusID("PL", statusCode, getSession().getLocale());
		updateColumn(trans, "PICKLIST", "STATUS_ID", pickListID, Long.valueOf(statusID), Types.NUMERIC);
	}

	/**
	 * Builds one placeholder per element, so three ids give "?, ?, ?"; an empty list gives an
	 * empty string, and the callers return before reaching it with an empty list.
	 */
	private static String inList(ArrayList ids) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ids.size(); i++) {
			sb.append(i == 0 ? "?" : ", ?");
		}
		return sb.toString();
	}

	/**
	 * The pick lists of the route controls that are still to be printed (not cancelled, 40, nor
	 * completed, 60), by number.
	 */
	@Override
	public ArrayList getAllPickListsToPrintForRouteStatusControls(Transaction trans, ArrayList routeControlIds) throws ServerArchipelException {
		// A null or empty list returns an empty list without a query, since the in clause needs at
		// least one placeholder.
		if (routeControlIds == null || routeControlIds.isEmpty()) {
			return new ArrayList();
		}
		// The route control keys become the parameters and must be Numbers for loadIDs.
		return loadIDs(trans, "select PL.PICKLIST_ID from PICKLIST PL, STATUS S where PL.STATUS_ID = S.STATUS_ID and S.STATUSTYPE = 'PL' and S.CODE <> '40' and S.CODE <> '60' "
				+ "and PL.ROUTECONTROL_ID in (" + inList(routeControlIds) + ") order by PL.PICKLISTNUMBER", routeControlIds.toArray());
	}

	/**
	 * The pick lists of the route control.
	 */
	@Override
	public ArrayList getPickListsForMoveStops(Transaction trans, long routeControlId) throws ServerArchipelException {
		return loadIDs(trans, "select PICKLIST_ID from PICKLIST where ROUTECONTROL_ID = ? order by PICKLISTNUMBER", routeControlId);
	}

	/**
	 * The pick lists that the criteria select.
	 */
	@Override
	public ArrayList<PickList> getCollectionForSearchField(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
		return getCollection(trans, sc);
	}

	/**
	 * The pick lists that the criteria select, for a combo box.
	 */
	@Override
	public ArrayList getCollectionForCombo(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
		return getCollection(trans, sc);
	}

	/**
	 * The pick lists that the criteria of a grid select.
	 */
	@Override
	public ArrayList dynamicGetCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
		// A null criteria object skips every condition lookup and goes to the generic
		// getCollection.
		SelectionCriteria.ConditionObject idCondition = (sc == null) ? null : sc.getConditionForField("pickListId");
		// A numeric pickListId short-cuts the search; a non-numeric value falls through to the
		// other cases.
		if (idCondition != null && idCondition.value instanceof Number) {
			// one pick list, with what a screen shows of its references
			ArrayList one = new ArrayList();
			PickList pl = new PickList(((Number) idCondition.value).longValue());
			loadInfo(trans, pl);
			loadDisplayReferences(trans, pl);
			one.add(pl);
			return one;
		}
		// Only statusProposal, typeManual or stockroomId switch to the status control query; other
		// status or type fields alone go to the generic getCollection.
		if (sc == null || (sc.getConditionForField("statusProposal") == null && sc.getConditionForField("typeManual") == null
				&& sc.getConditionForField("stockroomId") == null)) {
			return getCollection(trans, sc);
		}
		return getCollectionForStatusControl(trans, sc);
	}

	/**
	 * The pick lists of the pick list status control: the statuses ticked (statusProposal 10,
	 * statusPickingInProgress 20, statusPickingCompleted 30, statusCancelled 40,
	 * statusIssueInProgress 50, statusIssueCompleted 60), the types ticked (typeManual 1,
	 * typeOptimized 2, typeRouteBased 3 and 4), of the stock room (stockroomId), area
	 * (areaCode) and business unit (businessUnitId), created from dateFrom up to dateTo (each
	 * optional); by pick list number, newest first. No status or no type ticked selects none.
	 */
	private ArrayList getCollectionForStatusControl(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
		// Each pair maps a check box field to the status code it selects.
		String[][] statusFields = { { "statusProposal", "10" }, { "statusPickingInProgress", "20" }, { "statusPickingCompleted", "30" },
				{ "statusCancelled", "40" }, { "statusIssueInProgress", "50" }, { "statusIssueCompleted", "60" } };
		// typeRouteBased appears twice, so ticking it adds both types 3 and 4.
		String[][] typeFields = { { "typeManual", "1" }, { "typeOptimized", "2" }, { "typeRouteBased", "3" }, { "typeRouteBased", "4" } };
		ArrayList statusCodes = new ArrayList();
		for (String[] f : statusFields) {
			if (isTicked(sc, f[0])) {
				statusCodes.add(f[1]);
			}
		}
		ArrayList types = new ArrayList();
		for (String[] f : typeFields) {
			if (isTicked(sc, f[0])) {
				types.add(f[1]);
			}
		}
		ArrayList result = new ArrayList();
		// With no status or no type ticked an in clause would be empty, so an empty list is
		// returned without a query.
		if (statusCodes.isEmpty() || types.isEmpty()) {
			return result;
		}
		StringBuilder sql = new StringBuilder("select PL.PICKLIST_ID from PICKLIST PL, STATUS S where PL.STATUS_ID = S.STATUS_ID and S.STATUSTYPE = 'PL' ");
		ArrayList params = new ArrayList();
		// Status codes are bound as strings and types as Integers parsed from the table above;
		// params keeps the order in which the placeholders are appended.
		sql.append("and S.CODE in (").append(inList(statusCodes)).append(") ");
		params.addAll(statusCodes);
		sql.append("and PL.PICKLISTTYPE in (").append(inList(types)).append(") ");
		for (Object t : types) {
			params.add(Integer.valueOf((String) t));
		}
		SelectionCriteria.ConditionObject co = sc.getConditionForField("stockroomId");
		// Stock room and business unit values are bound as given through setObject, so their Java
		// type reaches the driver unchanged.
		if (co != null && co.value != null) {
			sql.append("and PL.PROCESSINGSTOCKROOM_ID = ? ");
			params.add(co.value);
		}
		co = sc.getConditionForField("businessUnitId");
		if (co != null && co.value != null) {
			sql.append("and PL.BUSINESSUNIT_ID = ? ");
			params.add(co.value);
		}
		co = sc.getConditionForField("areaCode");
		// An empty area code is ignored instead of matching an empty column.
		if (co != null && co.value != null && co.value.toString().length() > 0) {
			sql.append("and PL.AREACODE = ? ");
			params.add(co.value.toString());
		}
		co = sc.getConditionForField("dateFrom");
		if (co != null && co.value != null) {
			sql.append("and PL.CREATIONTIMESTAMP >= ? ");
			// dateFrom must be a java.util.Date; it is an inclusive lower bound.
			params.add(new Timestamp(((java.util.Date) co.value).getTime()));
		}
		co = sc.getConditionForField("dateTo");
		if (co != null && co.value != null) {
			// up to the end of the day
			sql.append("and PL.CREATIONTIMESTAMP < ? ");
			// Adds 86,400,000 ms: a dateTo of midnight selects everything created before the
			// following midnight; a dateTo carrying a time of day shifts the bound by the same
			// amount.
			params.add(new Timestamp(((java.util.Date) co.value).getTime() + 24L * 60 * 60 * 1000));
		}
		sql.append("order by PL.PICKLISTNUMBER desc");
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList ids = new ArrayList();
		try {
			stmt = trans.getConnection().prepareStatement(sql.toString());
			for (int i = 0; i < params.size(); i++) {
				// setObject binds each parameter with its own Java type, which is why the types
				// were converted to Integer above.
				stmt.setObject(i + 1, params.get(i));
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ids.add(Long.valueOf(rs.getLong(1)));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Lists are loaded only after the key cursor is closed, and each also gets its display
		// references.
		for (Object id : ids) {
			PickList pl = new PickList(((Long) id).longValue());
			loadInfo(trans, pl);
			loadDisplayReferences(trans, pl);
			result.add(pl);
		}
		return result;
	}

	/**
	 * Fills in what a grid shows of the references of the loaded pick list: the code and
	 * description of its status, the code and name of its stock room, the code of its device
	 * and the user names of its creator and picker.
	 */
	private void loadDisplayReferences(Transaction trans, PickList pl) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The outer joins keep the row when any reference is missing; the columns of that
			// reference then read as null.
			stmt = trans.getConnection().prepareStatement("select S.CODE, " + getCFsDescriptionSubSelect("PL.STATUS_ID", "STATUS")
					+ ", SR.CODE, SR.NAME, MD.CODE, CU.USERNAME, PU.USERNAME from PICKLIST PL "
					+ "left outer join STATUS S on S.STATUS_ID = PL.STATUS_ID "
					+ "left outer join STOCKROOM SR on SR.STOCKROOM_ID = PL.PROCESSINGSTOCKROOM_ID "
					+ "left outer join MOBILEDEVICE MD on MD.MOBILEDEVICE_ID = PL.MOBILEDEVICE_ID "
					+ "left outer join SYSTEMUSER CU on CU.SYSTEMUSER_ID = PL.CREATIONUSER "
					+ "left outer join SYSTEMUSER PU on PU.SYSTEMUSER_ID = PL.PICKUSER where PL.PICKLIST_ID = ?");
			// The language binds first because the description subselect stands in the select
			// list, ahead of the pick list key in the where clause.
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			stmt.setLong(2, pl.getID());
			rs = stmt.executeQuery();
			// Codes and names go only onto references the loaded list already has, so a reference
			// that loadInfo left null stays null.
			if (rs.next()) {
				if (pl.getStatus() != null) {
					pl.getStatus().setCode(rs.getString(1));
					pl.getStatus().setDescription(rs.getString(2));
				}
				if (pl.getProcessingStockroom() != null) {
					pl.getProcessingStockroom().setCode(rs.getString(3));
					pl.getProcessingStockroom().setName(rs.getString(4));
				}
				if (pl.getMobileDevice() != null) {
					pl.getMobileDevice().setCode(rs.getString(5));
				}
				if (pl.getCreationUser() != null) {
					pl.getCreationUser().setName(rs.getString(6));
				}
				if (pl.getPickUser() != null) {
					pl.getPickUser().setName(rs.getString(7));
				}
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Only a condition whose value is Boolean.TRUE counts; a missing condition, null, FALSE or the
	 * string "true" do not.
	 */
	private static boolean isTicked(SelectionCriteria sc, String field) {
		SelectionCriteria.ConditionObject co = sc.getConditionForField(field);
		return co != null && Boolean.TRUE.equals(co.value);
	}

	/**
	 * The number of the work order that the pick list was made for; -1 when there is none.
	 */
	@Override
	public long getWONumberForPL(Transaction trans, long pickListId) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long result = -1;
		try {
			// max folds the work orders of all lines into one number; with no matching line it
			// still returns one row, holding NULL.
			stmt = trans.getConnection().prepareStatement("select max(WO.WORKORDERNUMBER) from PICKLISTLINE PLL, PICKLISTLINEORIGIN PLO, WORKORDERLINE WOL, WORKORDER WO "
					+ "where PLL.PICKLIST_ID = ? and PLO.PICKLISTLINE_ID = PLL.PICKLISTLINE_ID and UPPER(PLO.BASELINETABLE) = 'WORKORDERLINE' "
					+ "and PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID and WOL.WORKORDER_ID = WO.WORKORDER_ID");
			stmt.setLong(1, pickListId);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = rs.getLong(1);
				// That NULL reads as 0 from getLong, so wasNull turns it into -1.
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
	 * How many lines of the pick list are not confirmed completely yet (0: the list is).
	 */
	@Override
	public int isPickListCompletelyConfirmed(Transaction trans, long id) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int result = 0;
		try {
			// nvl counts a line whose CONFIRMEDCOMPLETELY is NULL as not confirmed; a pick list
			// without lines gives 0.
			stmt = trans.getConnection().prepareStatement("select count(*) from PICKLISTLINE where PICKLIST_ID = ? and nvl(CONFIRMEDCOMPLETELY, 'N') <> 'Y'");
			stmt.setLong(1, id);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = rs.getInt(1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Whether every pick list of the stock room is processed (none is new, 10, or in progress, 20).
	 */
	@Override
	public boolean getAllPickListsProcessed(Transaction trans, long stockroomId) throws ServerArchipelException {
		return getAllPickListsProcessed(trans, stockroomId, false);
	}

	/**
	 * The same; for the hand-held devices only pick lists assigned to a device count.
	 */
	@Override
	public boolean getAllPickListsProcessed(Transaction trans, long stockroomId, boolean forPDA) throws ServerArchipelException {
		// Any returned row makes the result false; forPDA adds the condition that a device is
		// assigned.
		ArrayList open = loadIDs(trans, "select PL.PICKLIST_ID from PICKLIST PL, STATUS S where PL.STATUS_ID = S.STATUS_ID and S.STATUSTYPE = 'PL' "
				+ "and S.CODE in ('10', '20') and PL.PROCESSINGSTOCKROOM_ID = ?" + (forPDA ? " and PL.MOBILEDEVICE_ID is not null" : ""), stockroomId);
		return open.isEmpty();
	}

	/**
	 * The pick list is assigned to the hand-held device.
	 */
	@Override
	public void updatePickListAfterAssignToPDA(Transaction trans, long pickListID, long mobileDeviceID) throws ServerArchipelException {
		// A device key of 0 or less writes NULL, taking the list off any device.
		updateColumn(trans, "PICKLIST", "MOBILEDEVICE_ID", pickListID, mobileDeviceID > 0 ? Long.valueOf(mobileDeviceID) : null, Types.NUMERIC);
	}

	/**
	 * The reserved quantities of the lines of the work orders (WorkOrder objects or their keys)
	 * per stock reservation row and stock type, with what the row has on stock (view
	 * V_CREATEPICKLIST), ordered by stock room, work order, line, reservation row and stock type.
	 */
	@Override
	public ArrayList getCollectionFromVCreatePickList(Transaction trans, ArrayList workOrders) throws ServerArchipelException {
		ArrayList result = new ArrayList();
		// Without work orders the result is empty and no query runs.
		if (workOrders == null || workOrders.isEmpty()) {
			return result;
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuilder in = new StringBuilder();
			for (int i = 0; i < workOrders.size(); i++) {
				in.append(i == 0 ? "?" : ", ?");
			}
			// Inner joins drop view rows whose work order, product, size, grade or stock room is
			// missing; only the customer is joined outer and may be absent.
			stmt = trans.getConnection().prepareStatement("select V.WORKORDER_ID, WO.WORKORDERNUMBER, V.WORKORDERLINE_ID, V.ORIGIN, V.STOCKTYPE, V.QUALITYGRADE_ID, "
					+ "V.STOCKRESERVATIONPERGRADE_ID, V.QUANTITY, V.CUSTOMER_ID, V.CUSTOMEROWNED, V.PRODUCT_ID, V.SIZEDEFINITION_ID, V.STOCKROOM_ID, "
					+ "V.SUMQUANTITYNONUNIQUE, V.SUMQUANTITYUNIQUE, V.SUMQUANTITYUNIQUEWITHMODIFICATIONS, "
					+ "P.CODE, SD.CODE, QG.CODE, SR.CODE, SR.NAME, C.CUSTOMERNUMBER, C.NAME, WO.ALLOWPHASEDELIVERY "
					+ "from V_CREATEPICKLIST V join WORKORDER WO on V.WORKORDER_ID = WO.WORKORDER_ID join PRODUCT P on P.PRODUCT_ID = V.PRODUCT_ID "
					+ "join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = V.SIZEDEFINITION_ID join QUALITYGRADE QG on QG.QUALITYGRADE_ID = V.QUALITYGRADE_ID "
					+ "join STOCKROOM SR on SR.STOCKROOM_ID = V.STOCKROOM_ID left join CUSTOMER C on C.CUSTOMER_ID = V.CUSTOMER_ID where V.WORKORDER_ID in (" + in + ") "
					+ "order by V.STOCKROOM_ID, WO.WORKORDERNUMBER, V.WORKORDERLINE_ID, V.STOCKRESERVATIONPERGRADE_ID, V.STOCKTYPE");
			for (int i = 0; i < workOrders.size(); i++) {
				Object wo = workOrders.get(i);
				// Each element is bound as a work order key: a WorkOrder gives its own key,
				// anything else must be a Number.
				stmt.setLong(i + 1, (wo instanceof WorkOrder) ? ((WorkOrder) wo).getID() : ((Number) wo).longValue());
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				int idx = 1;
				// Every row gets its own WorkOrder and WorkOrderLine objects, even when several
				// rows share the same keys.
				VCreatePickList vcpl = new VCreatePickList();
				WorkOrder wo = new WorkOrder(rs.getLong(idx++));
				wo.setWorkOrderNumber(rs.getLong(idx++));
				vcpl.setWorkOrder(wo);
				WorkOrderLine wol = new WorkOrderLine(rs.getLong(idx++));
				wol.setWorkOrder(wo);
				vcpl.setWorkOrderLine(wol);
				vcpl.setOrigin(rs.getInt(idx++));
				vcpl.setStockType(rs.getInt(idx++));
				vcpl.setQualityGrade(new QualityGrade(rs.getLong(idx++)));
				vcpl.setStockReservationPerGrade(new StockReservationPerGrade(rs.getLong(idx++)));
				vcpl.setQuantity(rs.getInt(idx++));
				long customerID = rs.getLong(idx++);
				// 0 as well as NULL means no customer.
				vcpl.setCustomer(rs.wasNull() || customerID == 0 ? null : new Customer(customerID));
				// The flag is true only for "Y"; NULL or any other value gives false, as for
				// ALLOWPHASEDELIVERY below.
				vcpl.setCustomerOwned("Y".equals(rs.getString(idx++)));
				vcpl.setProduct(new Product(rs.getLong(idx++)));
				vcpl.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
				vcpl.setStockRoom(new StockRoom(rs.getLong(idx++)));
				vcpl.setSumQuantityNonUnique(rs.getInt(idx++));
				vcpl.setSumQuantityUnique(rs.getInt(idx++));
				vcpl.setSumQuantityUniqueWithModifications(rs.getInt(idx++));
				// the codes and names the pick list generator logs, and the work order's phased delivery
				vcpl.getProduct().setCode(rs.getString(idx++));
				vcpl.getSizeDefinition().setCode(rs.getString(idx++));
				vcpl.getQualityGrade().setCode(rs.getString(idx++));
				vcpl.getStockRoom().setCode(rs.getString(idx++));
				vcpl.getStockRoom().setName(rs.getString(idx++));
				// Number and name are set only on a customer that exists.
				if (vcpl.getCustomer() != null) {
					vcpl.getCustomer().setNumber(rs.getLong(idx));
					vcpl.getCustomer().setName(rs.getString(idx + 1));
				}
				// Skips the two customer columns in every case, so ALLOWPHASEDELIVERY is always
				// read from column 24.
				idx += 2;
				wo.setAllowPhasedDelivery("Y".equals(rs.getString(idx++)));
				result.add(vcpl);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The pick list for the picking scan, by its key (idAsParameter) or by its pick list number;
	 * the workstation that processes it comes with its code and description. Null when there is
	 * no such pick list.
	 */
	@Override
	public PickList getPickListForPickingScan(Transaction trans, long pickListID, boolean idAsParameter) throws ServerArchipelException {
		// -1 marks that no row was found.
		long id = -1;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// idAsParameter picks the column the value is matched against, so the same value is
			// read as a key or as a pick list number; the query has no order, so when several rows
			// match, the first returned is used.
			stmt = trans.getConnection().prepareStatement("select PICKLIST_ID from PICKLIST where " + (idAsParameter ? "PICKLIST_ID" : "PICKLISTNUMBER") + " = ?");
			stmt.setLong(1, pickListID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				id = rs.getLong(1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// No match returns null before anything is loaded.
		if (id < 0) {
			return null;
		}
		PickList pl = new PickList(id);
		load(trans, pl);
		Workstation ws = pl.getInprocessatWorkstation();
		// The workstation object of the loaded list receives its code and description in place;
		// without a workstation no second query runs.
		if (ws != null) {
			try {
				stmt = trans.getConnection().prepareStatement("select CODE, DESCRIPTION from WORKSTATION where WORKSTATION_ID = ?");
				stmt.setLong(1, ws.getID());
				rs = stmt.executeQuery();
				if (rs.next()) {
					ws.setCode(rs.getString(1));
					ws.setDescription(rs.getString(2));
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			} finally {
				DbUtils.close(rs, stmt);
			}
		}
		return pl;
	}

	/**
	 * The number of pick lists still open (not cancelled, status 40, nor issued, status 60) of the
	 * origins given, processed in one of the stock rooms given (any stock room when none given).
	 */
	@Override
	public int getAllPickListOrdersProcessed(Transaction trans, ArrayList originList, ArrayList stockRoomList) throws ServerArchipelException {
		// Without origins 0 is returned without a query; a null or empty stock room list instead
		// drops the stock room condition.
		if (originList == null || originList.isEmpty()) {
			return 0;
		}
		StringBuilder sql = new StringBuilder("select count(*) from PICKLIST PL, STATUS S where PL.STATUS_ID = S.STATUS_ID and S.STATUSTYPE = 'PL' "
				+ "and S.CODE <> '40' and S.CODE <> '60' and PL.ORIGIN in (");
		for (int i = 0; i < originList.size(); i++) {
			sql.append(i == 0 ? "?" : ", ?");
		}
		sql.append(")");
		boolean perStockRoom = stockRoomList != null && !stockRoomList.isEmpty();
		if (perStockRoom) {
			sql.append(" and PL.PROCESSINGSTOCKROOM_ID in (");
			for (int i = 0; i < stockRoomList.size(); i++) {
				sql.append(i == 0 ? "?" : ", ?");
			}
			sql.append(")");
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int result = 0;
		try {
			stmt = trans.getConnection().prepareStatement(sql.toString());
			// Origins bind first as ints, then stock rooms as longs, in the order their
			// placeholders were appended; both lists must hold Numbers.
			int index = 1;
			for (Object origin : originList) {
				stmt.setInt(index++, ((Number) origin).intValue());
			}
			if (perStockRoom) {
				for (Object stockRoom : stockRoomList) {
					stmt.setLong(index++, ((Number) stockRoom).longValue());
				}
			}
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = rs.getInt(1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The pick list is cancelled (status 40).
	 */
	@Override
	public void updatePickListAfterCancel(Transaction trans, long pickListID) throws ServerArchipelException {
		updateStatus(trans, pickListID, "40");
	}

	/**
	 * The garments of the pick list are issued: it is completed (status 60) today.
	 */
	@Override
	public void updatePickListStatusAfterIssue(Transaction trans, long pickListId) throws ServerArchipelException {
		updateStatus(trans, pickListId, "60");
		// The completion date is a second update after the status, set to today's date from the
		// current time.
		updateColumn(trans, "PICKLIST", "COMPLETIONDATE", pickListId, new java.sql.Date(System.currentTimeMillis()), Types.DATE);
	}

	/**
	 * Marks the pick list as being processed at the workstation of the session, or releases it.
	 */
	@Override
	public void updateInProcessAtWorkstation(Transaction trans, PickList pickList, boolean release, boolean updateTimestamp) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = trans.getConnection().prepareStatement("update PICKLIST set INPROCESSATWORKSTATION_ID = ?, INPROCESSSTARTED = ?"
					+ (updateTimestamp ? ", TIMESTAMP = ?" : "") + " where PICKLIST_ID = ?");
			// The placeholder count depends on updateTimestamp, so col tracks the position and the
			// key always binds last: placeholder 3 without the timestamp, 4 with it.
			int col = 1;
			// Releasing, or a session without a workstation, clears both the workstation and the
			// start date.
			if (release || getSession().getWorkstation() == null) {
				stmt.setNull(col++, Types.NUMERIC);
				stmt.setNull(col++, Types.DATE);
			} else {
				stmt.setLong(col++, getSession().getWorkstation().getID());
				stmt.setDate(col++, new java.sql.Date(System.currentTimeMillis()));
			}
			if (updateTimestamp) {
				stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
			}
			stmt.setLong(col++, pickList.getID());
			// A key with no row updates nothing and raises no error.
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * The quantity of the reservation row already on pick lists that are not cancelled nor
	 * completed, of the stock type given.
	 */
	@Override
	public int getAlreadyAllocatedQty(Transaction trans, long stockReservationPerGradeID, int stockType) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int result = 0;
		try {
			// Sums what remains to pick per line with a NULL QTYPICKED taken as 0: lines with 10
			// to pick and 4 picked and 5 to pick and none picked give 6 + 5 = 11; the outer nvl
			// turns no matching line into 0.
			stmt = trans.getConnection().prepareStatement("select nvl(sum(PLL.QTYTOPICK - nvl(PLL.QTYPICKED, 0)), 0) from PICKLISTLINE PLL, PICKLIST PL, STATUS S "
					+ "where PLL.PICKLIST_ID = PL.PICKLIST_ID and PL.STATUS_ID = S.STATUS_ID and S.STATUSTYPE = 'PL' and S.CODE <> '40' and S.CODE <> '60' "
					+ "and PLL.STOCKRESERVATIONPERGRADE_ID = ? and PLL.STOCKTYPE = ?");
			stmt.setLong(1, stockReservationPerGradeID);
			stmt.setInt(2, stockType);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = rs.getInt(1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The stock locations the items of the pick list's lines are picked from, with the
	 * quantities to pick and picked, and the product, size and grade of each line; in picking
	 * order (row and location code, with areaCode first by area code).
	 */
	@Override
	public ArrayList getPickListLinesItemsFromStock(Transaction trans, long pickListID, boolean areaCode) throws ServerArchipelException {
		return loadLinesItemsFromStock(trans, pickListID, areaCode, false);
	}

	/**
	 * The same for the active stock lines of the pick list (those with a PICKLISTLINEAS row), in
	 * picking order.
	 */
	@Override
	public ArrayList getPickListLinesItemsActiveStock(Transaction trans, long pickListID) throws ServerArchipelException {
		return loadLinesItemsFromStock(trans, pickListID, false, true);
	}

	/**
	 * Builds one PickListLineLocation per location row, each with a new PickListLine, reservation,
	 * stock definition, product, size and grade; the line's PickList carries only the key given,
	 * and a line picked from several locations appears in several entries with separate
	 * PickListLine objects.
	 */
	private ArrayList loadLinesItemsFromStock(Transaction trans, long pickListID, boolean areaCode, boolean activeStock) throws ServerArchipelException {
		ArrayList result = new ArrayList();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// activeStock keeps only lines whose key also exists as a PICKLISTLINEAS key; areaCode
			// puts the area ahead of row, location and line number in the sort.
			stmt = trans.getConnection().prepareStatement("select PLLL.PICKLISTLINELOCATION_ID, PLLL.QTYTOPICK, PLLL.QTYPICKED, "
					+ "SRL.STOCKROOMLOCATION_ID, SRL.AREACODE, SRL.ROWCODE, SRL.LOCATIONCODE, PLL.PICKLISTLINE_ID, PLL.LINENUMBER, PLL.STOCKTYPE, "
					+ "SRG.STOCKRESERVATIONPERGRADE_ID, SRG.QUALITYGRADE_ID, SDI.PRODUCT_ID, SDI.SIZEDEFINITION_ID, "
					+ "(select P.CODE from PRODUCT P where P.PRODUCT_ID = SDI.PRODUCT_ID), "
					+ "(select SD.CODE from SIZEDEFINITION SD where SD.SIZEDEFINITION_ID = SDI.SIZEDEFINITION_ID), "
					+ "(select QG.CODE from QUALITYGRADE QG where QG.QUALITYGRADE_ID = SRG.QUALITYGRADE_ID) "
					+ "from PICKLISTLINE PLL, PICKLISTLINELOCATION PLLL, STOCKROOMLOCATION SRL, STOCKRESERVATIONPERGRADE SRG, STOCKDEFINITIONPERITEM SDI "
					+ "where PLL.PICKLIST_ID = ? and PLLL.PICKLISTLINE_ID = PLL.PICKLISTLINE_ID and SRL.STOCKROOMLOCATION_ID = PLLL.STOCKROOMLOCATION_ID "
					+ "and SRG.STOCKRESERVATIONPERGRADE_ID = PLL.STOCKRESERVATIONPERGRADE_ID and SDI.STOCKDEFINITIONPERITEM_ID = SRG.STOCKDEFINITIONPERITEM_ID "
					+ (activeStock ? "and exists (select 1 from PICKLISTLINEAS PLAS where PLAS.PICKLISTLINEAS_ID = PLL.PICKLISTLINE_ID) " : "")
					+ "order by " + (areaCode ? "SRL.AREACODE, " : "") + "SRL.ROWCODE, SRL.LOCATIONCODE, PLL.LINENUMBER");
			stmt.setLong(1, pickListID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				int idx = 1;
				PickListLineLocation plll = new PickListLineLocation(rs.getLong(idx++));
				plll.setQtyToPick(rs.getInt(idx++));
				plll.setQtyPicked(rs.getInt(idx++));
				StockRoomLocation srl = new StockRoomLocation(rs.getLong(idx++));
				srl.setAreaCode(rs.getString(idx++));
				srl.setRowCode(rs.getString(idx++));
				srl.setLocationCode(rs.getString(idx++));
				plll.setStockRoomLocation(srl);
				PickListLine pll = new PickListLine(rs.getLong(idx++));
				pll.setPickList(new PickList(pickListID));
				pll.setLineNumber(rs.getInt(idx++));
				pll.setStockType(rs.getInt(idx++));
				StockReservationPerGrade srg = new StockReservationPerGrade(rs.getLong(idx++));
				QualityGrade grade = new QualityGrade(rs.getLong(idx++));
				srg.setQualityGrade(grade);
				// The stock definition is created without a key, since only its product and size
				// are selected.
				StockDefinitionPerItem sdi = new StockDefinitionPerItem();
				Product product = new Product(rs.getLong(idx++));
				sdi.setProduct(product);
				SizeDefinition size = new SizeDefinition(rs.getLong(idx++));
				sdi.setSizeDefinition(size);
				// the codes, for the screens that show the lines
				product.setCode(rs.getString(idx++));
				size.setCode(rs.getString(idx++));
				grade.setCode(rs.getString(idx++));
				srg.setStockDefinitionPerItem(sdi);
				pll.setStockReservationPerGrade(srg);
				plll.setPickListLine(pll);
				result.add(plll);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}


	/**
	 * Takes an optimized pick list (type 2) from the pool of the business unit, stock room and
	 * area that is still new (status 10) and free, or already given to the hand-held device; the
	 * row is locked until the caller's transaction ends.
	 */
	@Override
	public PickList generateUniqueOptimizedPickListFromPool(Transaction trans, long businessunitId, long stockroomId, String areaCode, long mobileDeviceId) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long pickListID = -1;
		try {
			// Only type 2 lists with status 10 qualify; nvl maps a NULL area on either side to a
			// blank, so a null areaCode matches lists without an area, and the device's own list
			// sorts ahead of unassigned ones, then the lowest number.
			stmt = trans.getConnection().prepareStatement("select PL.PICKLIST_ID from PICKLIST PL, STATUS S where PL.STATUS_ID = S.STATUS_ID and S.STATUSTYPE = 'PL' and S.CODE = '10' "
					+ "and PL.PICKLISTTYPE = 2 and PL.BUSINESSUNIT_ID = ? and PL.PROCESSINGSTOCKROOM_ID = ? and nvl(PL.AREACODE, ' ') = nvl(?, ' ') "
					+ "and (PL.MOBILEDEVICE_ID is null or PL.MOBILEDEVICE_ID = ?) "
					+ "order by (case when PL.MOBILEDEVICE_ID = ? then 0 else 1 end), PL.PICKLISTNUMBER for update");
			stmt.setLong(1, businessunitId);
			stmt.setLong(2, stockroomId);
			stmt.setString(3, areaCode);
			// The device key is bound twice: once to admit lists already on it, once to sort them
			// first.
			stmt.setLong(4, mobileDeviceId);
			stmt.setLong(5, mobileDeviceId);
			rs = stmt.executeQuery();
			if (rs.next()) {
				pickListID = rs.getLong(1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// No qualifying list raises UniqueOptimizedPickListException naming the stock room and,
		// when given, the area.
		if (pickListID == -1) {
			throw new UniqueOptimizedPickListException("No optimized pick list left in the pool of stock room " + stockroomId + (areaCode == null ? "" : ", area " + areaCode));
		}
		PickList pickList = new PickList(pickListID);
		// Only the base columns are loaded, without display references.
		loadInfo(trans, pickList);
		return pickList;
	}

	/**
	 * One row for the pick list: number, area code, status code, device ID (-1 for none), number
	 * of lines and quantity to pick.
	 */
	@Override
	public ArrayList getPickListInfoForAssignPDA(Transaction trans, long pickListID) throws ServerArchipelException {
		ArrayList result = new ArrayList();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The status is joined outer so a list without status still gives a row with a null
			// code; nvl gives -1 for no device, and the two sub-selects give 0 lines and quantity
			// 0 for a list without lines.
			stmt = trans.getConnection().prepareStatement("select PL.PICKLISTNUMBER, PL.AREACODE, S.CODE, nvl(PL.MOBILEDEVICE_ID, -1), "
					+ "(select count(*) from PICKLISTLINE PLL where PLL.PICKLIST_ID = PL.PICKLIST_ID), "
					+ "(select nvl(sum(PLL.QTYTOPICK), 0) from PICKLISTLINE PLL where PLL.PICKLIST_ID = PL.PICKLIST_ID) "
					+ "from PICKLIST PL left outer join STATUS S on S.STATUS_ID = PL.STATUS_ID where PL.PICKLIST_ID = ?");
			stmt.setLong(1, pickListID);
			rs = stmt.executeQuery();
			// At most one Object[] is added; the list stays empty when the key is unknown.
			if (rs.next()) {
				result.add(new Object[] { Long.valueOf(rs.getLong(1)), rs.getString(2), rs.getString(3), Long.valueOf(rs.getLong(4)),
						Integer.valueOf(rs.getInt(5)), Integer.valueOf(rs.getInt(6)) });
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
}
