package obvatia.dal.billing;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.Employee;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDBagTag;
import obvatia.dal.plant.IPDEmployee;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

@Repository
public final class PDRouteControl extends PersistenceDelegate<RouteControl>
	implements IPDRouteControl{
	
	
	private IPDEmployee pdEmployee;
	
	private IPDBagTag pdBagTag;
	

	/**
	 * Binds every column of one prepared INSERT or UPDATE on ROUTECONTROL in a fixed order, so the
	 * SQL text behind stmt must list its columns in exactly the order the setters run here.
	 * Inserting, removing or reordering a setter shifts every later parameter index. Returns the
	 * new ID on create and 0 on store.
	 */
	public long createOrStore (Connection conn, PreparedStatement stmt,
			PersistentObject po, long sysUserID, boolean createOperation)
			throws Exception {
		long id = 0;
		RouteControl routecontrol = (RouteControl)po;
		int idx = 1;
		if (createOperation) {
			// On create the new key takes parameter 1 and is also written back to the object, so
			// callers see the ID before the insert runs.
			id = getTableNextID (conn, "ROUTECONTROL");
			stmt.setLong (idx++, id);
			po.setID(id);
		}
		
		// The plant is forced to match the route's plant: it is filled in when missing and
		// replaced when it differs. If the route has no plant and the control has one that is not
		// null, the control's plant is kept.
		if (routecontrol.getPlant() == null
				|| (routecontrol.getRoute().getPlant() != null
						&& routecontrol.getPlant().getID() != routecontrol.getRoute().getPlant().getID())) {
			routecontrol.setPlant(routecontrol.getRoute().getPlant());
			
			// This repeats the plant check after the assignment above. Both sides now refer to the
			// same route plant, so the error branch cannot be reached from this path.
			if (routecontrol.getRoute().getPlant() != null
					&& routecontrol.getPlant().getID() != routecontrol.getRoute().getPlant().getID()) {
				Exception exception = new Exception("Attempt to create/update route control with a different plant than the plant of the corresponding route!");
				ExceptionHandlerServer.handle(
						exception,
						getSession().getSysUserProfile() != null ? getSession().getSysUserProfile().getName() : "null", 
						" ", false, true, getSession(), null);
			}
		}
		
		// The route is dereferenced here without a null check, so a route is required even though
		// later branches test route for null.
		stmt.setLong (idx++, routecontrol.getRoute().getID());
		stmt.setString (idx++, routecontrol.isRouteListPrinted()? "Y" : "N");
		stmt.setString (idx++, routecontrol.isSoilTicketPrinted()? "Y" : "N");
		stmt.setInt (idx++, routecontrol.getInvoicesGenStatus());
		stmt.setInt (idx++, routecontrol.getSoilcountstatus());
		stmt.setInt(idx++, routecontrol.getSettlementstatus());
		stmt.setInt (idx++, routecontrol.getPackingstatus());
		stmt.setDate (idx++, routecontrol.getOriginalDrivingDate());
		stmt.setDate (idx++, routecontrol.getDrivingDate());
		
		Route route = routecontrol.getRoute();
		
		// A driver with a negative ID or an employee number of zero or less counts as unresolved.
		// It is looked up from the driver already stored for this route control. The driver object
		// is changed in place, and if the lookup finds nothing, the unresolved number is written
		// as it is.
		if (routecontrol.getDriver() != null) {
			if (routecontrol.getDriver().getID() < 0
					|| routecontrol.getDriver().getEmployeeNumber() <= 0) {
				Employee driver = pdEmployee.getRCDriver(conn, routecontrol.getID());
				if (driver != null) {
					routecontrol.getDriver().setID(driver.getID());
					routecontrol.getDriver().setEmployeeNumber(driver.getEmployeeNumber());
				}
			}
			
			stmt.setLong(idx++, routecontrol.getDriver().getEmployeeNumber());
		} else if (route != null && route.getDriver() != null) {
			stmt.setLong (idx++, route.getDriver().getEmployeeNumber());
			ExceptionHandlerServer.addToLog(ABSUtil.getPrintStackTrace(0 , -1));
		} else
			stmt.setNull(idx++, Types.NUMERIC);
		
		if (routecontrol.getPackingDay() == null) {
			if (route != null && route.getPackingDay() != null) {
				stmt.setLong(idx++, route.getPackingDay().getID());
				ExceptionHandlerServer.addToLog(ABSUtil.getPrintStackTrace(0 , -1));
			} else
				stmt.setNull(idx++, Types.NUMERIC);
		} else
			stmt.setLong(idx++, routecontrol.getPackingDay().getID());
		
		stmt.setDouble (idx++, routecontrol.getOverageAmount());
		stmt.setDouble (idx++, routecontrol.getVoucherAmount());
		stmt.setDouble (idx++, routecontrol.getTotalCashCollected());
		stmt.setDouble (idx++, routecontrol.getTotalCodDelayed());
		stmt.setDouble (idx++, routecontrol.getTotalCodPayThisAmnt());
		stmt.setDouble (idx++, routecontrol.getTotalCodUndelivered());
		stmt.setDouble (idx++, routecontrol.getTotalCodPlusAdj());
		stmt.setDouble(idx++, routecontrol.getTotalCodMinusAdj());
		stmt.setDouble(idx++, routecontrol.getTotalCodPreBilled());
		stmt.setDouble(idx++, routecontrol.getTotalChargeCollections());
		stmt.setDouble(idx++, routecontrol.getTotalChargePayThisAmnt());
		stmt.setDouble(idx++, routecontrol.getTotalChargeUndelivered());
		stmt.setDouble(idx++, routecontrol.getTotalChargePlusAdj());
		stmt.setDouble(idx++, routecontrol.getTotalChargeMinusAdj());
		stmt.setDouble(idx++, routecontrol.getTotalChargePreBilled());
		
		if (routecontrol.getReturnTime() == null)
			stmt.setNull(idx++, Types.TIME);
		else
			stmt.setTime(idx++, routecontrol.getReturnTime());
		
		stmt.setDate(idx++, routecontrol.getReturnDate());
		
		if (routecontrol.getStartTime() == null)
			stmt.setNull(idx++, Types.TIME);
		else
			stmt.setTime(idx++, routecontrol.getStartTime());
		
		// An empty loading dock on the control counts as missing. The route's dock is logged only
		// when it is not empty. If the route's dock is also null, the control's own null or empty
		// value is written.
		if ((routecontrol.getLoadingDock() == null || routecontrol.getLoadingDock().isEmpty())
				&& route != null && route.getLoadingDock() != null) {
			stmt.setString(idx++, route.getLoadingDock());
			
			if (!route.getLoadingDock().isEmpty())
				ExceptionHandlerServer.addToLog(ABSUtil.getPrintStackTrace(0 , -1));
		} else
			stmt.setString(idx++, routecontrol.getLoadingDock());
		
		if (routecontrol.getPackingDeadline() == null) {
			if (route != null && route.getPackingDeadLine() != null) {
				stmt.setTime(idx++, route.getPackingDeadLine());
				ExceptionHandlerServer.addToLog(ABSUtil.getPrintStackTrace(0 , -1));
			} else
				stmt.setNull(idx++, Types.TIME);
		} else
			stmt.setTime(idx++, routecontrol.getPackingDeadline());
		
		// When neither the control nor the route has a truck, an empty string is stored instead of
		// SQL NULL.
		if (routecontrol.getTruck() != null)
			stmt.setString(idx++, routecontrol.getTruck().getCode());
		else if (route != null && route.getTruck() != null) {
			stmt.setString (idx++, route.getTruck().getCode());
			ExceptionHandlerServer.addToLog(ABSUtil.getPrintStackTrace(0 , -1));
		} else
			stmt.setString(idx++, "");
		
		// The plant ID is read only after the check above. It throws if both the control and its
		// route have no plant.
		stmt.setLong(idx++, routecontrol.getPlant().getID());
		stmt.setLong(idx++, sysUserID);
		// The modification timestamp always comes from the server clock at bind time and never
		// from the object.
		stmt.setTimestamp(idx++, new Timestamp (System.currentTimeMillis()));
		
		if (routecontrol.getARBalance() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else 
			stmt.setLong(idx++, routecontrol.getARBalance().getID());
		
		stmt.setInt(idx++, routecontrol.getPocketPCStatus());
		stmt.setDouble(idx++, routecontrol.getStartMileage());
		stmt.setDouble(idx++, routecontrol.getEndMileage());
		stmt.setInt(idx++, routecontrol.getStraightEvenReturnStatus());
		stmt.setString(idx++,  routecontrol.isRouteSettlementPrinted()? "Y" : "N");
		stmt.setString(idx++, routecontrol.isActiveStockCompleted()? "Y" : "N");
		stmt.setString(idx++, routecontrol.isBulkPutUpRouteCompleted()? "Y" : "N");
		stmt.setString(idx++, routecontrol.getSafetyRemarks());
		stmt.setInt(idx++, routecontrol.getOptimizingStatus());
		
		if (routecontrol.getExportDate() != null)
			stmt.setDate(idx++, routecontrol.getExportDate());
		else
			stmt.setNull(idx++, Types.DATE);
		
		stmt.setString(idx++, routecontrol.isTruckReloadCalculated()?"Y":"N");
		
		stmt.setInt(idx++, routecontrol.getSortingStatus());
		stmt.setString(idx++, routecontrol.isDeliveryNotesPrinted()? "Y" : "N");
		stmt.setInt(idx++, routecontrol.getScrutinyStatus());
		stmt.setInt(idx++, routecontrol.getPackingNoteGeneration());
		stmt.setInt(idx++, routecontrol.getNoOfConnectedUsers());
		
		if(routecontrol.getCollectWorkstation() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong (idx++, routecontrol.getCollectWorkstation().getID());
		
		stmt.setDouble (idx++, routecontrol.getExpenseparking());
		stmt.setDouble (idx++, routecontrol.getExpensetolls());
		stmt.setDouble (idx++, routecontrol.getExpensefuel());
		stmt.setDouble (idx++, routecontrol.getExpenserepair());
		stmt.setDouble (idx++, routecontrol.getExpensefood());
		stmt.setDouble (idx++, routecontrol.getExpenselodging());
		
		stmt.setInt (idx++, routecontrol.getRaandroidversion());
		
		stmt.setInt(idx++, routecontrol.getEmailStatusCNTUsageRPT());
		
		// Lock columns are bound only on insert, so the UPDATE statement must leave them out. A
		// lock workstation ID of zero or less is stored as NULL.
		if (createOperation) {
			if(routecontrol.getLockWorkstationID() > 0)
				stmt.setLong (idx++, routecontrol.getLockWorkstationID());
			else
				stmt.setNull(idx++, Types.NUMERIC);
			
			if (routecontrol.getLockTimestamp() != null)
				stmt.setTimestamp(idx++, routecontrol.getLockTimestamp());
			else
				stmt.setNull(idx++, Types.TIMESTAMP);
		}
		
		stmt.setString(idx++, routecontrol.isReliefDriver()? "Y" : "N");
		
		// On update the row key is the last parameter, so it binds to the WHERE clause after all
		// column values.
		if (!createOperation)
			stmt.setLong (idx++, po.getID());			

		int rows = stmt.executeUpdate ();
		// An update that matches no row throws with the NO_DATA_FOUND code, so an update of a
		// missing row does not pass without notice. A create that affects zero rows is not
		// checked.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, RouteControl po,
			long sysUserID) throws Exception {
		return createOrStore(conn, stmt, po, sysUserID, true);
	}
	
	@Override
	public void store(Connection conn, PreparedStatement stmt, RouteControl po,
			long sysUserID) throws Exception {
		createOrStore(conn, stmt, po, sysUserID, false);
	}
	
	/**
	 * Runs after a store. When bag tags are in use, their driving date is updated to follow this
	 * route control.
	 */
	@Override
	protected void actionsAfterStorePO(Transaction trans, RouteControl obj)
			throws ServerArchipelException {
		if (hasBagTag())
			pdBagTag.updateDrivingDate(trans, obj.getID());
	}

	/**
	 * Maps a UI or report property name to the SQL column or expression used for sorting or
	 * filtering. The aliases used here (A, ROUTE, R, rc, r, d, dd, MNG, DS, DES, DI, E, RM and
	 * others) must exist in the query that uses the result. Matching is case-sensitive and exact.
	 * An unknown name throws IllegalArgumentException, and a null property throws
	 * NullPointerException. When a name appears twice ("route", "depot", "deliveryNotesPrinted"),
	 * the first branch wins, so "route" returns R.ROUTENUMBER and never A.ROUTE_ID.
	 */
	public String getDBColumnByProperty(String property) {
		if (property.equals("routenr")) 
			return "ROUTE.ROUTENUMBER";
		else if (property.equals("route")) 
			return "R.ROUTENUMBER";
		else if (property.equals("depot")) 
			return "DEPOT.CODE";
		else if (property.equals("driver")) 
			return "EMPLOYEE.NAME";
		else if (property.equals("drivernumber")) 
			return "EMPLOYEE.EMPLOYEENUMBER";
		else if (property.equals("truck")) 
			return "TRUCK.DESCRIPTION";
		else if (property.equals("drivingDate")) 
			return "A.DRIVINGDATE";
		else if (property.equals("originalDrivingDate")) 
			return "A.ORIGINALDRIVINGDATE";
		else if (property.equals("packingstatus")) 
			return "A.PACKINGSTATUS";
		else if (property.equals("settlementstatus")) 
			return "A.SETTLEMENTSTATUS";
		else if (property.equals("soilcountstatus")) 
			return "A.SOILCOUNTSTATUS";
		else if (property.equals("invoicesGenerated")) 
			return "A.INVOICESGENERATED";
		else if (property.equals("soilTicketPrinted")) 
			return "A.SOILTICKETSPRINTED";
		else if (property.equals("routeListPrinted")) 
			return "A.ROUTELISTPRINTED";
		else if (property.equals("packingDeadline")) 
			return "A.PACKINGDEADLINE";
		else if (property.equals("loadingDock")) 
			return "A.LOADINGDOCK";
		else if (property.equals("startTime")) 
			return "A.STARTTIME";
		else if (property.equals("returnDate")) 
			return "A.RETURNDATE";
		else if (property.equals("returnTime")) 
			return "A.RETURNTIME";
		else if (property.equals("totalChargePreBilled")) 
			return "A.TOTALCHARGEPREBILLED";
		else if (property.equals("totalChargeMinusAdj")) 
			return "A.TOTALCHARGEMINUSADJ";
		else if (property.equals("totalChargePlusAdj")) 
			return "A.TOTALCHARGEPLUSADJ";
		else if (property.equals("totalChargeUndelivered")) 
			return "A.TOTALCHARGEUNDELIVERED";
		else if (property.equals("totalChargePayThisAmnt")) 
			return "A.TOTALCHARGEPAYTHISAMNT";
		else if (property.equals("totalChargeCollections")) 
			return "A.TOTALCHARGECOLLECTIONS";
		else if (property.equals("totalCodPreBilled")) 
			return "A.TOTALCODPREBILLED";
		else if (property.equals("totalCodMinusAdj")) 
			return "A.TOTALCODMINUSADJ";
		else if (property.equals("totalCodPlusAdj")) 
			return "A.TOTALCODPLUSADJ";
		else if (property.equals("totalCodUndelivered")) 
			return "A.TOTALCODUNDELIVERED";
		else if (property.equals("totalCodPayThisAmnt")) 
			return "A.TOTALCODPAYTHISAMNT";
		else if (property.equals("totalCodDelayed")) 
			return "A.TOTALCODDELAYED";
		else if (property.equals("totalCashCollected")) 
			return "A.TOTALCASHCOLLECTED";
		else if (property.equals("voucherAmount")) 
			return "A.VOUCHERAMOUNT";
		else if (property.equals("overageAmount")) 
			return "A.OVERAGEAMOUNT";
		else if (property.equals("plant")) 
			return "A.PLANT_ID";
		else if (property.equals("routeControlID")) 
			return "A.ROUTECONTROL_ID";
		else if (property.equals("route")) 
			return "A.ROUTE_ID";		
		else if (property.equals("startmileage")) 
			return "A.STARTMILEAGE";
		else if (property.equals("endmileage")) 
			return "A.ENDMILEAGE";
		else if (property.equals("straightevenreturnstatus")) 
			return "A.STRAIGHTEVENRETURNSTATUS";	
		else if (property.equals("pocketpcstatus")) 
			return "A.POCKETPCSTATUS";		
		else if (property.equals("routesettlementprinted")) 
			return "A.ROUTESETTLEMENTPRINTED";		
		else if (property.equals("activestockcompleted")) 
			return "A.ACTIVESTOCKCOMPLETED";		
		else if (property.equals("bulkputuproutecompleted")) 
			return "A.BULKPUTUPROUTECOMPLETED";		
		else if (property.equals("OPTIMIZINGSTATUS")) 
			return "A.OPTIMIZINGSTATUS";	
		else if (property.equals("exportdate")) 
			return "A.EXPORTDATE";		
		else if (property.equals("DELIVERYSCHEMECODE")) 
			return "DS.CODE";
		else if (property.equals("DELIVERYSCHEMEDESCRIPTION")) 
			return "DES.DESCRIPTION";
		else if (property.equals("truckReloadCalculated")) 
			return "A.TRUCKRELOADCALCULATED";	
		else if (property.equals("sortingStatus")) 
			return "A.SORTINGSTATUS";
		else if (property.equals("ROUTEMANAGER_NUMBER")) 
		return "MNG.EMPLOYEENUMBER";			
		else if (property.equals("ROUTEMANAGER_NAME")) 
				return "MNG.NAME";
		else if (property.equals("RELIEFDRIVER")) 
			return "A.RELIEFDRIVER";
		else if (property.equals("bdeScNoStops")) 
			return " (select count(*) from stop st" + " " 
								+ "   left outer join routestop rs on st.routestop_id = rs.routestop_id" + " " 
								+ "   where st.RouteControl_ID = a.routecontrol_id and st.status in (0, 3, 4)" + " " 
								+ "   and (nvl(st.routestop_id, 0) = 0 or rs.stoptype <> 1)" + " " 
								+ ") ";
		else if (property.equals("bdeScStopsInProgress")) 
			return "(select count(*) from stop st" + " " 
								+ "left outer join routestop rs on st.routestop_id = rs.routestop_id" + " " 
								+ "where st.RouteControl_ID = a.routecontrol_id and st.status in (0, 3, 4)" + " "
								+ "and (nvl(st.routestop_id, 0) = 0 or rs.StopType <> 1 )" + " " 
								+ "and (st.SoilCountStartDate is not null or st.InscanStartDate is not null)" + " " 
								+ ") ";
		else if (property.equals("bdeScPercentage")) {
			// Gives the percentage of counted stops that have started soil count or inscan. It
			// returns 0 when there are no counted stops, which avoids division by zero. Counted
			// stops have status 0, 3 or 4 and either no route stop or a route stop whose stop type
			// is not 1. For example, 3 started out of 8 counted gives 100 * 3 / 8 = 37.5, because
			// the division is done by the database and is not rounded here.
			String str = " ( case when  (select count(*) from stop st" 
								+ "    left outer join routestop rs on st.routestop_id = rs.routestop_id" 
								+ "    where st.RouteControl_ID = a.routecontrol_id and st.status in (0, 3, 4)"
								+ "    and (nvl(st.routestop_id, 0) = 0 or rs.stoptype <> 1)" +" ) "
							+ " = 0 "
							+ "then 0 " 
							+ " else (  100 * (select count(*) from stop st "
								+ "left outer join routestop rs on st.routestop_id = rs.routestop_id"
								+ " where st.RouteControl_ID = a.routecontrol_id and st.status in (0, 3, 4)"
								+ " and (nvl(st.routestop_id, 0) = 0 or rs.StopType <> 1 )" 
								+ " and (st.SoilCountStartDate is not null or st.InscanStartDate is not null)"+" ) "
								+" /  "
								+"(select count(*) from stop st"
								+"    left outer join routestop rs on st.routestop_id = rs.routestop_id"
								+"    where st.RouteControl_ID = a.routecontrol_id and st.status in (0, 3, 4)"
								+"    and (nvl(st.routestop_id, 0) = 0 or rs.stoptype <> 1)" +" ) "
								+ " ) "
							+" end) ";
			return str;
		} else if (property.equals("deliveryNotesPrinted"))
			return "A.DELIVERYNOTESPRINTED";
		else if (property.equals("district")) 
			return "DI.CODE";
		else if (property.equals("depot")) 
			return "DEPOT.CODE";
		else if (property.equals("BTSC_DRIVINGDATE")) 
			return "rc.drivingdate";
		else if (property.equals("BTSC_ROUTENUMBER")) 
			return "r.routenumber";
		else if (property.equals("BTSC_ROUTEDESCRIPTION")) 
			return "r.description";
		else if (property.equals("BTSC_PACKINGSTATUS")) 
			return "rc.packingstatus";
		else if (property.equals("BTSC_ORIGINALDRIVINGDATE")) 
			return "rc.originaldrivingdate";
		else if (property.equals("BTSC_PACKINGDEADLINE")) 
			return "rc.packingdeadline";
		else if (property.equals("BTSC_DAYNUMBER")) 
			return "d.daynumber";
		else if (property.equals("BTSC_DAYCODE")) 
			return "dd.code";
		else if (property.equals("BTSC_DAYDESCRIPTION")) 
			return "dd.description";
		else if (property.equals("BTSC_TIMESTAMP")) 
			return "rc.timestamp";
		else if (property.equals("ScrutinyStatus"))
			return "A.SCRUTINYSTATUS";
		else if (property.equals("PackingNoteGeneration"))
			return "A.PACKINGNOTEGENERATION";
		else if (property.equals("route.DISTRICT_ID"))
			return "ROUTE.DISTRICT_ID";
		else if (property.equals("CollectWorkstationID"))
			return "A.COLLECTWORKSTATION_ID";
		else if (property.equals("deliveryNotesPrinted"))
			return "A.DELIVERYNOTESPRINTED";
		else if (property.equals("plantDistrictManager"))
			return "E.EMPLOYEE_ID";
		else if (property.equals("routeManager"))
			return "RM.EMPLOYEE_ID";
		else if (property.equals("expenseparking")) 
			return "A.expenseparking";	
		else if (property.equals("expensetolls")) 
			return "A.expensetolls";	
		else if (property.equals("expensefuel")) 
			return "A.expensefuel";	
		else if (property.equals("expenserepair")) 
			return "A.expenserepair";	
		else if (property.equals("expensefood")) 
			return "A.expensefood";	
		else if (property.equals("expenselodging")) 
			return "A.expenselodging";	
		else if (property.equals("raandroidversion")) 
			return "A.raandroidversion";
		else if (property.equals("emailstatuscntusagerpt")) 
			return "A.EMAILSTATUSCNTUSAGERPT";
		else if (property.equals("SCHEDULEDSTARTTIME")) 
			return "ROUTE.STARTTIME";
		else if (property.equals("SCHEDULEDENDTIME")) 
			return "ROUTE.ENDTIME";
		else
		throw new IllegalArgumentException("Wrong property : " + property);
	}
	
}
