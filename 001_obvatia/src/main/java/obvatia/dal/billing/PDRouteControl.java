/*
 * Maps ROUTECONTROL rows, one per route and driving date, to RouteControl objects and back, and
 * runs the queries and status updates that the billing, packing, pocket PC, bag tag, CGP and
 * check-in screens need. The constructor fills the CREATE, STORE, LOAD and REMOVE statements that
 * the inherited PersistenceDelegate flow runs. createOrStore binds the parameters for both insert
 * and update, loadInfo reads a single row, and the actionsBefore/After hooks add driver
 * defaulting, stop creation, packing status and bag tag dates around them. The list queries are
 * built in getSQLStatementRC or dynamicGetCollection and read by fixed column position, so each
 * select list and its reader must change together. setShowColumns keeps column visibility in
 * session variables that getSQLStatementRC and getCollectionPerformance read afterwards, so it
 * must run first in the same session.
 */
package obvatia.dal.billing;
import obvatia.bl.billing.RouteControl;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDWorkstation;
import obvatia.dal.customer.IPDDay;
import obvatia.dal.customer.IPDTemporaryDeliveryStop;
import obvatia.dal.delivery.IPDBagTag;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.garment.IPDMobileDevice;
import obvatia.dal.plant.IPDEmployee;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;
import obvatia.bl.DescriptionObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Truck;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.TransactionManager;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.DTONumber;
import obvatia.dto.plant.DTOEmployee;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import obvatia.bl.HelperService;
import obvatia.bl.billing.ARBalance;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.bl.PersistentObject;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.session.AppServer;
import java.sql.Time;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.dto.billing.DTORouteControlPackingStatus;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.VStockRoomPerRoute;
import obvatia.bl.plant.BusinessUnit;
import java.util.Iterator;
import obvatia.bl.plant.DistrictPlant;
import obvatia.util.ABSArrayList;
import java.util.HashMap;
import obvatia.bl.scan.BulkPutUpRouteView;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.scan.CGPSortBox;
import obvatia.dto.billing.DTORouteInfoCGP;
import obvatia.dto.billing.DTOStopDetailsCGP;
import java.util.Collections;
import java.util.List;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.delivery.RouteStop;

/**
 * Final Spring repository for RouteControl. The ten fields below are delegates for related tables;
 * the methods here call them without a null check, so they must be set before those methods run.
 */
@Repository
public final class PDRouteControl extends PersistenceDelegate<RouteControl> implements IPDRouteControl {
    /**
     * Employee delegate: loadDetails loads the driver through it, createOrStore asks it for the
     * stored driver when the route control's driver has no usable id or number, and
     * actionsBeforeCreatePO takes the route's driver from it.
     */
    private IPDEmployee pdEmployee;
    /**
     * Route delegate: loadDetails loads the full route with it, and the PDA and special-order
     * queries load route info through it for every row they return.
     */
    private IPDRoute pdRoute;
    /**
     * Day delegate, used by loadDetails to load the packing day when the route control has one.
     */
    private IPDDay pdDay;
    /**
     * Mobile device delegate, used by loadDetails when the loaded driver has a device.
     */
    private IPDMobileDevice pdMobileDevice;
    /**
     * Invoice header delegate: getRoutesForCheckInScreen fills the invoice-based totals through
     * it, and assignManualInvoicesToRouteControl loads and stores invoices with it.
     */
    private IPDInvoiceHeader pdInvoiceHeader;
    /**
     * Stop delegate: actionsAfterCreatePO creates the stops of a new route control with it, and
     * assignManualInvoicesToRouteControl loads a stop through it.
     */
    private IPDStop pdStop;
    /**
     * Loads the temporary delivery stops of a standard delivery line, so that updateMarkTransfer
     * can test them against the driving date.
     */
    private IPDTemporaryDeliveryStop pdTemporaryDeliveryStop;
    /**
     * Loads every route assistant transaction attached to a route control, for
     * loadRouteControlMinInfo.
     */
    private IPDRouteAssistantTransaction pdRouteAssistantTransaction;
    /**
     * Loads a collect workstation in full when a list reader finds a COLLECTWORKSTATION_ID, which
     * costs one extra load for each row that has one.
     */
    private IPDWorkstation pdWorkstation;
    /**
     * Bag tag delegate; actionsAfterStorePO uses it to update the bag tag driving dates when the
     * BAGTAGS module is active.
     */
    private IPDBagTag pdBagTag;

    /**
     * Fills the inherited statement strings and the grid column metadata. The only server access
     * here is the server-type check for the lock statement.
     */
    public PDRouteControl() {
        // The 65 columns and 65 placeholders follow the exact order in which createOrStore binds
        // on insert: the new id first, then the shared columns, and the lock workstation, lock
        // timestamp and relief driver last. A new column must be added here and in createOrStore
        // at the same position.
        CREATE = "insert into ROUTECONTROL ("
                + "routecontrol_id, route_id, routelistprinted, soilticketsprinted, invoicesgenerated, soilcountstatus "
                + "\t, settlementstatus, packingstatus, originaldrivingdate, drivingdate, drivernumber, packingday_id "
                + "\t, overageamount, voucheramount, totalcashcollected, totalcoddelayed, totalcodpaythisamnt, totalcodundelivered "
                + "\t, totalcodplusadj, totalcodminusadj, totalcodprebilled, totalchargecollections, totalchargepaythisamnt, totalchargeundelivered "
                + "\t, totalchargeplusadj, totalchargeminusadj, totalchargeprebilled, returntime, returndate, starttime "
                + "\t, loadingdock, packingdeadline, truckcode, plant_id, systemuser_id, timestamp "
                + "\t, arbalance_id, pocketpcstatus, startmileage, endmileage, straightevenreturnstatus, routesettlementprinted "
                + "\t, activestockcompleted, bulkputuproutecompleted, safetyremarks, optimizingStatus, exportdate, truckreloadcalculated"
                + ", sortingStatus, deliverynotesprinted  , scrutinystatus, packingnotegeneration, noofconnectedusers, collectworkstation_id "
                + " , expenseparking, expensetolls, expensefuel, expenserepair, expensefood, expenselodging, raandroidversion, emailstatuscntusagerpt"
                + ", LOCKWORKSTATION_ID, LOCKTIMESTAMP, RELIEFDRIVER"
                + ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? "
                + ", ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? "
                + ", ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? "
                + ", ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? "
                + ", ?, ?, ?, ?, ?, ?, ? "
                + ", ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        // Same column order as CREATE, minus the id and the two lock columns, which createOrStore
        // does not bind on update. The id goes into the final where placeholder, so a store never
        // changes LOCKWORKSTATION_ID or LOCKTIMESTAMP; only updateRouteControlWorkstationLock
        // does.
        STORE = "update ROUTECONTROL set "
                + "route_id = ?, routelistprinted = ?, soilticketsprinted = ?, invoicesgenerated = ?, "
                + " \tsoilcountstatus = ?, settlementstatus = ?, packingstatus = ?, originaldrivingdate = ?, drivingdate = ?, drivernumber = ?, "
                + " \tpackingday_id = ?, overageamount = ?, voucheramount = ?, totalcashcollected = ?, totalcoddelayed = ?, totalcodpaythisamnt = ?, "
                + " \ttotalcodundelivered = ?, totalcodplusadj = ?, totalcodminusadj = ?, totalcodprebilled = ?, totalchargecollections = ?, totalchargepaythisamnt = ?, "
                + " \ttotalchargeundelivered = ?, totalchargeplusadj = ?, totalchargeminusadj = ?, totalchargeprebilled = ?, returntime = ?, returndate = ?, "
                + " \tstarttime = ?, loadingdock = ?, packingdeadline = ?, truckcode = ?, plant_id = ?, systemuser_id = ?, "
                + " \ttimestamp = ?, arbalance_id = ?, pocketpcstatus = ?, startmileage = ?, endmileage = ?, straightevenreturnstatus = ?, "
                + " \troutesettlementprinted = ?, activestockcompleted = ?, bulkputuproutecompleted = ?, safetyremarks = ?, optimizingStatus = ?, "
                + " exportdate = ?, truckreloadcalculated = ?, sortingStatus = ?, deliverynotesprinted = ?, scrutinystatus = ?, packingnotegeneration = ?, noofconnectedusers = ?, collectworkstation_id = ?, "
                + " expenseparking = ?, expensetolls = ?, expensefuel = ?, expenserepair = ?, expensefood = ?, expenselodging = ?, raandroidversion = ?, emailstatuscntusagerpt = ?, reliefdriver = ? "
                + " where routecontrol_id = ? ";

        // loadInfo reads this row strictly by position with an incrementing index, so the column
        // order here is the reading order. The select has no id column because the id is already
        // on the object. f_assignedDN(routecontrol_id) is a database function whose result feeds
        // the DN-not-assigned flag.
        LOAD = "select route_id, routelistprinted, soilticketsprinted, invoicesgenerated, soilcountstatus "
                + "\t, settlementstatus, packingstatus, originaldrivingdate, drivingdate, drivernumber, packingday_id "
                + "\t, overageamount, voucheramount, totalcashcollected, totalcoddelayed, totalcodpaythisamnt, totalcodundelivered "
                + "\t, totalcodplusadj, totalcodminusadj, totalcodprebilled, totalchargecollections, totalchargepaythisamnt, totalchargeundelivered "
                + "\t, totalchargeplusadj, totalchargeminusadj, totalchargeprebilled, returntime, returndate, starttime "
                + "\t, loadingdock, packingdeadline, truckcode, plant_id, systemuser_id, timestamp "
                + "\t, arbalance_id, pocketpcstatus, startmileage, endmileage, straightevenreturnstatus, routesettlementprinted "
                + "\t, activestockcompleted, bulkputuproutecompleted, safetyremarks, optimizingStatus, exportdate, truckreloadcalculated "
                + " , sortingStatus, deliverynotesprinted, scrutinystatus, packingnotegeneration, noofconnectedusers, collectworkstation_id "
                + " , expenseparking, expensetolls, expensefuel, expenserepair, expensefood, expenselodging, raandroidversion, emailstatuscntusagerpt "
                + " , LOCKWORKSTATION_ID, locktimestamp, f_assignedDN(routecontrol_id), reliefdriver from ROUTECONTROL where routecontrol_id = ? ";

        // Deletes one route control by id; rows in other tables that point at it are not touched
        // by this statement.
        REMOVE = "delete from ROUTECONTROL where routecontrol_id = ?";

        // The lock statement reads the audit columns systemuser_id and timestamp while locking the
        // row: with FOR UPDATE on Oracle, and with the SQL Server style holdlock/rowlock table
        // hints on other servers.
        if (isOracleServer()) {
            LOCK_AND_GET_UPD_INFO = "select systemuser_id, timestamp from ROUTECONTROL where routecontrol_id = ? for update";
        } else {
            LOCK_AND_GET_UPD_INFO = "select systemuser_id, timestamp from ROUTECONTROL with (holdlock,rowlock) where routecontrol_id = ? ";

        }

        // Pairs of grid column indexes that share one database column: per getDBColumnNameByIndex,
        // 0 and 1 both come from A.DRIVINGDATE (1 as its day of the week), and 30 and 31 both
        // return A.ORIGINALDRIVINGDATE.
        duplicateColumnsByRowNum = new int[][]{{0, 1}, {30, 31}};
        // Each entry lists grid column indexes followed by a SQL expression to select with them.
        // dynamicGetCollection reads these extra columns in entry order, right after its fixed
        // select list: driving date, original driving date, the three driver values, the two truck
        // values, then the route manager id. Reordering the entries shifts every later read.
        additionalColumnsByRowNum = new Object[][]{{1, "A.DRIVINGDATE"}
        , {31, "A.ORIGINALDRIVINGDATE"}
        , {11, 37, "EMPLOYEE.EMPLOYEE_ID"}
        , {11, 37, "EMPLOYEE.NAME"}
        , {11, 37, "EMPLOYEE.Mobiledevice_Id"}
                , {43, "TRUCK.TRUCK_ID"}
                , {43, "TRUCK.DESCRIPTION"}
                , {65, 66, "ROUTE.ROUTEMANAGER_ID"}
        };
    }

    /**
     * Runs after the insert has succeeded. Stops are generated first and the packing status is
     * then recomputed from the route control's packing note counts, so both steps see the new
     * row's id.
     */
    @Override
    protected void actionsAfterCreatePO(Transaction trans, RouteControl obj) throws ServerArchipelException {
        RouteControl rc = obj;
        pdStop.createStopsForRouteControl(trans, rc);
        updateRouteControlPackingStatus(trans, rc);
    }

    /**
     * Stores six visibility flags in session variables for the query that is built next. The index
     * parameters give the grid positions of the spare-route, number-of-stops, stops-in-progress
     * and percentage columns, which differ per screen.
     */
    private void setShowColumns(String visibleColumns, int idxRouteSpare, int indexOfNoStops, int indexOfStopsInProgress, int indexOfPercentage) {
        // A null or empty list means every column is shown. SHOWDELIVERYSCHEME is set in both
        // branches.
        if (visibleColumns == null || visibleColumns.equals("")) {
            setSessionVariable("SHOWCOLUMNROUTE", true);
            setSessionVariable("SHOWCOLUMNDRIVER", true);
            setSessionVariable("SHOWCOLUMNTRUCK", true);
            setSessionVariable("SHOWCOLUMNNOSTOPS", true);
            setSessionVariable("SHOWDELIVERYSCHEME", true);
            setSessionVariable("SHOWDEPOT", true);
        } else {
            // wrap in commas so isVisibleCol can match whole column indexes
            if (!visibleColumns.equals(","))
                visibleColumns = "," + visibleColumns + ",";

            // Example: visibleColumns "2,43" becomes ",2,43,", so the route columns (2) and the
            // truck (43) are shown, while the delivery scheme and the depot stay hidden because
            // 45, 46 and 3 are missing. A lone "," is passed on unwrapped and matches no index.
            setSessionVariable("SHOWCOLUMNROUTE", isVisibleCol(visibleColumns, 2) || isVisibleCol(visibleColumns, 3) || isVisibleCol(visibleColumns, 44) || isVisibleCol(visibleColumns, 45) || isVisibleCol(visibleColumns, 46)
                    || isVisibleCol(visibleColumns, idxRouteSpare));
            // The driver flag is true in both branches, so the driver columns are always selected
            // from EMPLOYEE.
            setSessionVariable("SHOWCOLUMNDRIVER", true);
            setSessionVariable("SHOWCOLUMNTRUCK", isVisibleCol(visibleColumns, 43));
            // Number of stops is shown if any of the three stop statistic columns is visible,
            // because all three are computed from the same two counts.
            setSessionVariable("SHOWCOLUMNNOSTOPS", isVisibleCol(visibleColumns, indexOfNoStops) || isVisibleCol(visibleColumns, indexOfStopsInProgress) || isVisibleCol(visibleColumns, indexOfPercentage));
            // The delivery scheme columns are shown when column 45 or 46 is visible. SHOWDEPOT
            // below reads the SHOWCOLUMNROUTE value set a few lines up.
            setSessionVariable("SHOWDELIVERYSCHEME", isVisibleCol(visibleColumns, 45) || isVisibleCol(visibleColumns, 46));
            // The depot code needs both the route flag and column 3; getCollectionPerformance
            // reads the depot only inside its route block, so this line must stay after the route
            // flag is set.
            setSessionVariable("SHOWDEPOT", (boolean) getSessionVariable("SHOWCOLUMNROUTE") && isVisibleCol(visibleColumns, 3));
        }
    }

    /**
     * Supplies the driver id and name as result columns 39 and 40. When hidden, the constants 0
     * and '' take their place, so every later column keeps its position.
     */
    private String getDriverStr() {
        if (!(boolean) getSessionVariable("SHOWCOLUMNDRIVER")) {
            return " 0, '', ";
        }
        return " EMPLOYEE.EMPLOYEE_ID, EMPLOYEE.NAME, ";
    }

    /**
     * Same as getDriverStr, for the truck id and description at columns 41 and 42. When these are
     * hidden the TRUCK join is also left out of the FROM clause, so no TRUCK reference may remain
     * in the select list.
     */
    private String getTruckStr() {
        if (!(boolean) getSessionVariable("SHOWCOLUMNTRUCK")) {
            return " 0, '', ";
        }
        return " TRUCK.TRUCK_ID, TRUCK.DESCRIPTION, ";
    }

    // Returns the statement, its where clause and, if requested, the invoice business unit filter
    private ArrayList getSQLStatementRC(SelectionCriteria sc, String visibleColumns, int idxRouteSpare, int indexOfNoStops, int indexOfStopsInProgress, int indexOfPercentage) throws ServerArchipelException {
        // Layout of the result list: index 0 holds the full statement, index 1 the where clause or
        // "" when there is none, and index 2 the business unit filter, present only when the
        // checkInvoiceBU condition was given.
        ArrayList rsList = new ArrayList();

        try {
            String sqlStatement = "";
            // Must run before the first getSessionVariable call below, since every hidden-column
            // branch reads the flags it writes.
            setShowColumns(visibleColumns, idxRouteSpare, indexOfNoStops, indexOfStopsInProgress, indexOfPercentage);

            // Column positions stay fixed whatever is visible: 1-35 come from ROUTECONTROL, 36-38
            // are route number, depot id and depot code, 39-42 driver and truck, 43 plant, 44
            // route description, 45-48 more ROUTECONTROL values. Hidden parts are replaced by
            // constants, not dropped, so readers can use the same index in every case.
            sqlStatement = "SELECT"
                    + " A.ROUTECONTROL_ID,A.ROUTE_ID,A.ROUTELISTPRINTED,A.SOILTICKETSPRINTED,A.INVOICESGENERATED,"
                    + "A.SOILCOUNTSTATUS, A.SETTLEMENTSTATUS,A.PACKINGSTATUS,A.ORIGINALDRIVINGDATE,A.DRIVINGDATE,A.DRIVERNUMBER,"
                    + "A.PACKINGDAY_ID,A.OVERAGEAMOUNT,A.VOUCHERAMOUNT,A.TOTALCASHCOLLECTED,A.TOTALCODDELAYED,A.TOTALCODPAYTHISAMNT,"
                    + "A.TOTALCODUNDELIVERED,A.TOTALCODPLUSADJ,A.TOTALCODMINUSADJ,A.TOTALCODPREBILLED,A.TOTALCHARGECOLLECTIONS,"
                    + "A.TOTALCHARGEPAYTHISAMNT,A.TOTALCHARGEUNDELIVERED,A.TOTALCHARGEPLUSADJ,A.TOTALCHARGEMINUSADJ,"
                    + "A.TOTALCHARGEPREBILLED,A.RETURNTIME,A.RETURNDATE,A.STARTTIME,A.LOADINGDOCK,A.PACKINGDEADLINE,A.TRUCKCODE,"
                    + "A.SYSTEMUSER_ID,A.TIMESTAMP, "
                    + (!((boolean) getSessionVariable("SHOWCOLUMNROUTE")) ? "0, 0, " : "ROUTE.ROUTENUMBER, ROUTE.DEPOT_ID,")
                    + (!((boolean) getSessionVariable("SHOWDEPOT")) ? "''," : "DEPOT.CODE, ")
                    + getDriverStr()
                    + getTruckStr()
                    + "A.PLANT_ID,"
                    + (!((boolean) getSessionVariable("SHOWCOLUMNROUTE")) ? "''," : " ROUTE.DESCRIPTION, ")
                    + "A.POCKETPCSTATUS, A.STARTMILEAGE, A.ENDMILEAGE, A.STRAIGHTEVENRETURNSTATUS, "
                    ;
            // The eight route print settings fill columns 49-56. When a visible-column list is
            // given they are constants, except PRINTORDERFORM at 54, the only one that
            // getCollectionPerformance reads.
            if (visibleColumns == null || visibleColumns.equals("")) {
                sqlStatement += "ROUTE.PUTUPREPORTPERCUSTOMER, ROUTE.PUTUPREPORTPERROUTE, "
                        + "ROUTE.PUTUPREPORTPERDEPOT, ROUTE.PUTUPREPORTROUTESTOP, ROUTE.PRINTSOILTICKET,"
                        + "ROUTE.PRINTORDERFORM, "
                        + "ROUTE.bundletagsflatw, ROUTE.bundletagsgarm, ";                
            } else {
                sqlStatement += " 0, '', '',  0, '"
                    + "',"
                    + (!((boolean) getSessionVariable("SHOWCOLUMNROUTE")) ? "0, " : "ROUTE.PRINTORDERFORM, ")
                    + "0, 0, ";                
            }
            // Columns 57-63: settlement printed, active stock, bulk put-up, safety remarks, spare
            // route (or ''), optimizing status and export date.
            sqlStatement += "A.ROUTESETTLEMENTPRINTED, A.ACTIVESTOCKCOMPLETED, A.BULKPUTUPROUTECOMPLETED, "
                    + "A.SAFETYREMARKS, "
                    + (!((boolean) getSessionVariable("SHOWCOLUMNROUTE")) ? "''," : " ROUTE.SPAREROUTE, ")
                    + " A.OPTIMIZINGSTATUS, A.EXPORTDATE ";

			// Columns 64 and 65 hold the number of stops and the stops in progress. They are
			// computed only on the BDE database and only when the stop columns are visible. Both
			// count stops with status 0, 3 or 4 that have no route stop or a route stop type other
			// than 1; the second count also needs a soil count or inscan start date.
			if(hasBDE() && (Boolean) getSessionVariable("SHOWCOLUMNNOSTOPS")){
				sqlStatement += ", (select count(*) from stop st "
						+"left outer join routestop rs on st.routestop_id = rs.routestop_id "
						+"where st.RouteControl_ID = a.routecontrol_id and st.status in (0, 3, 4) "
						+"and (nvl(st.routestop_id, 0) = 0 or rs.stoptype <> 1) ) NumberOfStops, "
						+"(select count(*) from stop st left outer join routestop rs on st.routestop_id = rs.routestop_id "
						+"where st.RouteControl_ID = a.routecontrol_id and st.status in (0, 3, 4) "
						+"and (nvl(st.routestop_id, 0) = 0 or rs.StopType <> 1 ) "
						+"and (st.SoilCountStartDate is not null or st.InscanStartDate is not null) ) StopsInProgress "
					;
			} else
				sqlStatement += ", 0, 0 ";

            // Column 66 holds the route's split-per-packing-department flag, or '' when route
            // columns are hidden.
            sqlStatement += (!((boolean) getSessionVariable("SHOWCOLUMNROUTE")) ? ",''" : ", ROUTE.SPLITPERPACKINGDEPT");

            // Columns 67-81 in order: delivery scheme id, code and description, driving day id,
            // driver mobile device, then ROUTECONTROL values up to the lock timestamp. The
            // language id is written into the text as a number, so it takes no bind position.
            sqlStatement += (!((boolean) getSessionVariable("SHOWCOLUMNROUTE")) ? ",0," :" ,ROUTE.DELIVERYSCHEME_ID, ")
                    + (!((boolean) getSessionVariable("SHOWDELIVERYSCHEME")) ? "'',''" : "  DS.CODE, "
                    + " (select DES.DESCRIPTION from DELIVERYSCHEME_DESC DES where   DES.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID " +
                    "and DES.LANGUAGE_ID = " + getSession().getCurrentLanguage().getID()
                    + " ) ")
                    + (!((boolean) getSessionVariable("SHOWCOLUMNROUTE")) ? ",0," :", ROUTE.DRIVINGDAY_ID, ")
                    + (!((boolean) getSessionVariable("SHOWCOLUMNDRIVER")) ? "0," : "EMPLOYEE.Mobiledevice_Id,")
                    + "A.TRUCKRELOADCALCULATED, A.SORTINGSTATUS, "
                    + " A.TRUCKCODE,"
                    + (!((boolean) getSessionVariable("SHOWCOLUMNROUTE")) ? "''" : "ROUTE.PRINTPICKLISTRSC ")
                    + ", A.DELIVERYNOTESPRINTED, A.SCRUTINYSTATUS, A.PACKINGNOTEGENERATION, A.COLLECTWORKSTATION_ID "
                    + ", A.LOCKWORKSTATION_ID, A.LOCKTIMESTAMP "
                    + "  FROM ROUTECONTROL A "
                    + (!((boolean) getSessionVariable("SHOWCOLUMNTRUCK")) ? "" :
                    "  left outer join TRUCK on A.TRUCKCODE = TRUCK.CODE AND A.PLANT_ID = TRUCK.PLANT_ID ")
                    + "  left outer join EMPLOYEE  "
                    + "        on A.DRIVERNUMBER = EMPLOYEE.EMPLOYEENUMBER AND A.PLANT_ID = EMPLOYEE.PLANT_ID "
                    + " , ROUTE "
                    + "  left outer join DEPOT on ROUTE.DEPOT_ID = DEPOT.DEPOT_ID "
                    + " , DELIVERYSCHEME DS "
                    + " WHERE A.ROUTE_ID = ROUTE.ROUTE_ID "
                    + " AND DS.DELIVERYSCHEME_ID = ROUTE.DELIVERYSCHEME_ID ";

            // checkInvoiceBU is a marker condition. Its value is never read; it is removed so that
            // getSQLWhere does not render it, and it is replaced by a fixed filter whose only
            // placeholder is bound to the session's current business unit. A row passes if it has
            // an invoice for that unit or no invoice at all.
            String sqlFiltersBU = null;
            SelectionCriteria.ConditionObject co = sc.getConditionForField("checkInvoiceBU");
            if (co != null) {
                sqlFiltersBU = "(exists (select INVOICEHEADER_ID from INVOICEHEADER where INVOICEHEADER.Routecontrol_Id = A.Routecontrol_Id and INVOICEHEADER.Invoicebusinessunit_Id = ?) "
                        + "or not exists (select INVOICEHEADER_ID from INVOICEHEADER where INVOICEHEADER.Routecontrol_Id = A.Routecontrol_Id))";
                sc.removeCondition(co);
            }
            // The business unit filter is written before the generic where clause, so its
            // placeholder comes first and the generic bind variables start at index 2.
            if (sqlFiltersBU != null) {
                sqlStatement += " AND " + sqlFiltersBU;
            }

            // getSQLWhere renders the remaining criteria. When it returns null, only the joins and
            // the business unit filter limit the rows.
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }

            // ORDER BY is added last so it follows every condition.
            sqlStatement = sqlStatement.concat(" ORDER BY A.DRIVINGDATE");
            rsList.add(sqlStatement);
            if (sqlWhere != null) {
                rsList.add(sqlWhere);
            } else {
                // An empty string rather than null is stored, so callers that read index 1 always
                // get a non-null where string and go on to call doBindVariables.
                rsList.add("");
            }
            if (sqlFiltersBU != null) {
                rsList.add(sqlFiltersBU);
            }

        } catch (Exception e) {
            // Any failure while building is passed to the handler, and the method returns null
            // instead of a list.
            ExceptionHandlerServer.handle(e);
            return null;
        }
        return rsList;
    }

    /**
     * @see obvatia.dal.billing.IPDRouteControl#getCollection(obvatia.dal.Transaction,
     * obvatia.util.SelectionCriteria)
     */
    @Override
    @SuppressWarnings("unchecked")
    public ArrayList getCollection(Transaction trans, SelectionCriteria sc)
            throws ServerArchipelException {

        // Full-column variant. The empty visible-column list makes setShowColumns switch every
        // flag on, so every column in the statement is real and is read by fixed position into a
        // fully populated RouteControl.
        ArrayList rsList;
        Connection con = trans.getConnection();
        PreparedStatement stmtRCCollection = null;
        ResultSet rs = null;
        ArrayList al = null;
        String sqlStatement = null, sqlWhere = null, sqlFiltersBU = null;

        try {

            rsList = getSQLStatementRC(sc, "", 0, 0, 0, 0);

            // Index 1 is always present (see getSQLStatementRC), so sqlWhere is never null here;
            // index 2 exists only when the business unit filter was added.
            sqlStatement = (String) rsList.get(0);
            if (rsList.size() > 1) {
                sqlWhere = (String) rsList.get(1);
            }
            if (rsList.size() > 2) {
                sqlFiltersBU = (String) rsList.get(2);
            }

            stmtRCCollection = con.prepareStatement(sqlStatement);
            
            int index = 1;
            if (sqlFiltersBU != null) {
                // Placeholder order follows the text: the business unit id at 1, then the generic
                // conditions from the next index on.
                stmtRCCollection.setLong(index, this.getSession().getCurrentBusinessUnit().getID());
                index++;
            }
            if (sqlWhere != null) {
                // doBindVariables starts at the index after the business unit placeholder.
                doBindVariables(index, stmtRCCollection, sc);
            }

            rs = stmtRCCollection.executeQuery();

            // The fetch size is used only as the list's initial capacity.
            al = new ArrayList(rs.getFetchSize());

            while (rs.next()) {

                long id = rs.getLong(1);

                RouteControl routecontrol = new RouteControl(id);
                long id2 = rs.getLong(2);
                routecontrol.setRoute(new Route(id2));
                routecontrol.setRouteListPrinted("Y".equals(rs.getString(3)));
                routecontrol.setSoilTicketPrinted("Y".equals(rs.getString(4)));
                routecontrol.setInvoicesGenStatus(rs.getInt(5));
                routecontrol.setSoilcountstatus(rs.getInt(6));
                routecontrol.setSettlementstatus(rs.getInt(7));
                routecontrol.setPackingstatus(rs.getInt(8));
                routecontrol.setOriginalDrivingDate(rs.getDate(9));
                routecontrol.setDrivingDate(rs.getDate(10));
                // A driver is always created from the driver number, so getDriver() is non-null
                // for every row built here.
                Employee driver = null;
                driver = new Employee();
                driver.setEmployeeNumber(rs.getLong(11));
                routecontrol.setDriver(driver);
                long id12 = rs.getLong(12);
                // wasNull tells a NULL PACKINGDAY_ID apart from 0, since getLong returns 0 for
                // both.
                if (rs.wasNull()) {
                    routecontrol.setPackingDay((Day)null);
                } else {
                    routecontrol.setPackingDay(new Day(id12));
                }
                routecontrol.setOverageAmount(rs.getDouble(13));
                routecontrol.setVoucherAmount(rs.getDouble(14));
                routecontrol.setTotalCashCollected(rs.getDouble(15));
                routecontrol.setTotalCodDelayed(rs.getDouble(16));
                routecontrol.setTotalCodPayThisAmnt(rs.getDouble(17));
                routecontrol.setTotalCodUndelivered(rs.getDouble(18));
                routecontrol.setTotalCodPlusAdj(rs.getDouble(19));
                routecontrol.setTotalCodMinusAdj(rs.getDouble(20));
                routecontrol.setTotalCodPreBilled(rs.getDouble(21));
                routecontrol.setTotalChargeCollections(rs.getDouble(22));
                routecontrol.setTotalChargePayThisAmnt(rs.getDouble(23));
                routecontrol.setTotalChargeUndelivered(rs.getDouble(24));
                routecontrol.setTotalChargePlusAdj(rs.getDouble(25));
                routecontrol.setTotalChargeMinusAdj(rs.getDouble(26));
                routecontrol.setTotalChargePreBilled(rs.getDouble(27));
                routecontrol.setReturnTime(rs.getTime(28));
                routecontrol.setReturnDate(rs.getDate(29));
                routecontrol.setStartTime(rs.getTime(30));
                routecontrol.setLoadingDock(rs.getString(31));
                routecontrol.setPackingDeadline(rs.getTime(32));
                
                // The truck carries only its code here; its id and description come from the TRUCK
                // join at columns 41 and 42.
                Truck truck = new Truck();
                truck.setCode(rs.getString(33));
                routecontrol.setTruck(truck);
                
                //System User
                routecontrol.setSystemUserID(rs.getLong(34));
                routecontrol.setTimestamp(rs.getTimestamp(35));

                routecontrol.getRoute().setRouteNumber(rs.getInt(36));
                // The depot is set only when ROUTE.DEPOT_ID is not NULL, and its code then comes
                // from the left-joined DEPOT at column 38.
                long depot_id = rs.getLong(37);
                if (!rs.wasNull()) {
                    routecontrol.getRoute().setDepot(new Depot(depot_id));
                    routecontrol.getRoute().getDepot().setCode(rs.getString(38));
                } else {
                    routecontrol.getRoute().setDepot(null);
                }
                if (routecontrol.getDriver() != null) {
                    routecontrol.getDriver().setID(rs.getLong(39));
                    routecontrol.getDriver().setName(rs.getString(40));
                }
                // When no TRUCK row matches, getLong gives 0 and getString gives null for these
                // two columns.
                routecontrol.getTruck().setID(rs.getLong(41));
                routecontrol.getTruck().setDescription(rs.getString(42));
                routecontrol.setPlant(new Plant(rs.getLong(43)));
                routecontrol.getRoute().setDescription(rs.getString(44));
                routecontrol.setPocketPCStatus(rs.getInt(45));
                routecontrol.setStartMileage(rs.getDouble(46));
                routecontrol.setEndMileage(rs.getDouble(47));
                routecontrol.setStraightEvenReturnStatus(rs.getInt(48));
                // Columns 50, 51, 53, 57-59 and 61 are Y/N strings compared with equals on the
                // returned value.
                routecontrol.getRoute().setPutUpReportPerCustomer(rs.getInt(49));
                routecontrol.getRoute()
                        .setPutUpReportPerRoute(rs.getString(50).equals("Y"));
                routecontrol.getRoute().setPutUpReportPerDepot(rs.getString(51).equals("Y"));
                routecontrol.getRoute().setPutUpReportPerRouteStop(rs.getInt(52));
                routecontrol.getRoute().setPrintSoilTicket(rs.getString(53).equals("Y"));
                routecontrol.getRoute().setPrintOrderForm(rs.getInt(54));
                routecontrol.getRoute().setBundleTagsFlatw(rs.getInt(55));
                routecontrol.getRoute().setBundleTagsGarm(rs.getInt(56));
                routecontrol.setRouteSettlementPrinted(rs.getString(57).equals("Y"));
                routecontrol.setActiveStockCompleted(rs.getString(58).equals("Y"));
                routecontrol.setBulkPutUpRouteCompleted(rs.getString(59).equals("Y"));
                routecontrol.setSafetyRemarks(rs.getString(60));
                routecontrol.getRoute().setSpareRoute(rs.getString(61).equals("Y"));//idxRouteSpare
                routecontrol.setOptimizingStatus(rs.getInt(62));

                Date exportDate = rs.getDate(63);
                routecontrol.setExportDate(rs.wasNull() ? null : exportDate);
                // Stop statistics are read only on BDE, matching the columns the statement
                // computes there. The percentage uses integer arithmetic: 3 stops in progress out
                // of 8 gives 100 * 3 / 8 = 37, and a count of 0 on either side gives 0, which also
                // avoids a division by zero.
                if (hasBDE()) {

                    routecontrol.setNumberOfStops(rs.getInt(64));//indexOfNoStops
                    // Column 65 is read as a string and converted by ABSUtil.toInt, with 0 as the
                    // fallback value.
                    int stops = ABSUtil.toInt(rs.getString(65), 0);
                    routecontrol.setStopsInProgress(stops);//indexOfStopsInProgress
                    if (rs.getInt(64) == 0 || stops == 0) {
                        routecontrol.setPercentage(0);
                    } else {
                        routecontrol.setPercentage(100 * stops / rs.getInt(64));//indexOfPercentage
                    }

                }
                routecontrol.getRoute().setSplitPerPackingDept(rs.getString(66).equals("Y"));

                // The delivery scheme description is attached under the session's current
                // language, the same language used in its subselect.
                routecontrol.getRoute().setDeliveryScheme(new DeliveryScheme(rs.getLong(67)));
                routecontrol.getRoute().getDeliveryScheme().setCode(rs.getString(68));
                routecontrol.getRoute().getDeliveryScheme().addDescription(
                        new DescriptionObject(' ', getSession().getCurrentLanguage(),
                        rs.getString(69)));
                routecontrol.getRoute().setDrivingDay(new Day(rs.getLong(70)));

                // The driver's mobile device at column 71 is set only when it is not NULL;
                // otherwise the device is explicitly cleared.
                if (routecontrol.getDriver() != null) {
                    long deviceID = rs.getLong(71);
                    if (!rs.wasNull()) {
                        routecontrol.getDriver().setMobileDevice(new MobileDevice(deviceID));
                    } else {
                        routecontrol.getDriver().setMobileDevice(null);
                    }
                }

                routecontrol.setTruckReloadCalculated("Y".equals(rs.getString(72)));
                routecontrol.setSortingStatus(rs.getInt(73));
                routecontrol.setTruckcode(rs.getString(74));
                routecontrol.getRoute().setPrintPickListRSC("Y".equals(rs.getString(75)));
                
                // Column 76 is passed over here; scrutiny status and packing note generation come
                // from 77 and 78.
                routecontrol.setScrutinyStatus(rs.getInt(77));
                routecontrol.setPackingNoteGeneration(rs.getInt(78));
                // A NULL workstation clears the reference; otherwise the workstation is loaded in
                // full, one extra load per row.
                long collectWorkstationID = rs.getLong(79);
                if (rs.wasNull()) {
                    routecontrol.setCollectWorkstation(null);
                } else {
                    Workstation collectWorkstation = new Workstation(collectWorkstationID);
                    pdWorkstation.load(collectWorkstation);
                    routecontrol.setCollectWorkstation(collectWorkstation);
                }
                // The lock workstation id is read as a plain long, so a NULL lock comes back as 0.
                routecontrol.setLockWorkstationID(rs.getLong(80));
                routecontrol.setLockTimestamp(rs.getTimestamp(81));

                al.add(routecontrol);

            } //while

        } catch (SQLException e) {
            // Only SQLException is caught, and the list built so far is returned; other
            // exceptions, such as one from loading a workstation, leave this method.
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs);
                if (stmtRCCollection != null) {
                    stmtRCCollection.close();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

        return al;
    }

    /**
     * Convenience overload that borrows a transaction from TransactionManager for the session and
     * releases it in finally, even when the query throws.
     */
    @Override
    public ArrayList getCollectionPerformance(SelectionCriteria sc, String visibleColumns, 
            int idxRouteSpare, int indexOfNoStops, int indexOfStopsInProgress, 
            int indexOfPercentage)
            throws ServerArchipelException {
        ArrayList array = null;
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            array = getCollectionPerformance(trans, sc, visibleColumns, idxRouteSpare, indexOfNoStops, indexOfStopsInProgress, indexOfPercentage);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return array;
    }

    /**
     * Screen variant driven by visibleColumns. It uses the same statement as getCollection, but
     * builds only the objects whose session flags are on, and builds lighter DTOs for driver,
     * truck and route instead of full entities.
     */
    public ArrayList getCollectionPerformance(
            Transaction trans, SelectionCriteria sc, String visibleColumns,
            int idxRouteSpare, int indexOfNoStops, int indexOfStopsInProgress,
            int indexOfPercentage)
            throws ServerArchipelException {

        ArrayList rsList;
        Connection con = trans.getConnection();
        PreparedStatement stmtRCCollection = null;
        ResultSet rs = null;
        obvatia.util.ABSArrayList al = null;
        String sqlStatement = null, sqlWhere = null, sqlFiltersBU = null;
        
        try {

            // This call also sets the session flags that the reads below test.
            rsList = getSQLStatementRC(sc, visibleColumns, idxRouteSpare, indexOfNoStops, indexOfStopsInProgress, indexOfPercentage);

            sqlStatement = (String) rsList.get(0);
            if (rsList.size() > 1) {
                sqlWhere = (String) rsList.get(1);
            }
            if (rsList.size() > 2) {
                sqlFiltersBU = (String) rsList.get(2);
            }

            stmtRCCollection = con.prepareStatement(sqlStatement);
            
            int index = 1;
            if (sqlFiltersBU != null) {
                stmtRCCollection.setLong(index, this.getSession().getCurrentBusinessUnit().getID());
                index++;
            }
            if (sqlWhere != null) {
                doBindVariables(index, stmtRCCollection, sc);
            }

            rs = stmtRCCollection.executeQuery();

            al = new obvatia.util.ABSArrayList(obvatia.exceptions.
                    ExceptionHandlerServer.getErrorLog(), rs.getFetchSize());

            long empID = -1L;

            while (rs.next()) {

                long id = rs.getLong(1);

                // The constructor takes the scalar values in its own parameter order, not in
                // column order: for example the truck reload flag (72), sorting status (73) and
                // truck code (74) come before the pocket PC status (45). Column 76, delivery notes
                // printed, is passed as a Y test.
                RouteControl routecontrol = new RouteControl(
                        id,
                        "Y".equals(rs.getString(3)),
                        "Y".equals(rs.getString(4)),
                        rs.getInt(5),
                        rs.getInt(6),
                        rs.getInt(7),
                        rs.getInt(8),
                        rs.getDate(9),
                        rs.getDate(10),
                        rs.getDouble(13),
                        rs.getDouble(14),
                        rs.getDouble(15),
                        rs.getDouble(16),
                        rs.getDouble(17),
                        rs.getDouble(18),
                        rs.getDouble(19),
                        rs.getDouble(20),
                        rs.getDouble(21),
                        rs.getDouble(22),
                        rs.getDouble(23),
                        rs.getDouble(24),
                        rs.getDouble(25),
                        rs.getDouble(26),
                        rs.getDouble(27),
                        rs.getTime(28),
                        rs.getDate(29),
                        rs.getTime(30),
                        rs.getString(31),
                        rs.getTime(32),
                        "Y".equals(rs.getString(72)),
                        rs.getInt(73),
                        rs.getString(74),
                        rs.getInt(45),
                        rs.getDouble(46),
                        rs.getDouble(47),
                        rs.getInt(48),
                        rs.getString(57).equals("Y"),
                        rs.getString(58).equals("Y"),
                        rs.getString(59).equals("Y"),
                        rs.getString(60),
                        rs.getInt(62),
                        rs.getLong(34),
                        rs.getTimestamp(35),
                        "Y".equals(rs.getString(76)),
                        rs.getInt(77),
                        rs.getInt(78));

                //add drivers
                if ((Boolean) this.getSessionVariable("SHOWCOLUMNDRIVER")) {
                    // The driver columns are always selected, but a DTO is built only when the
                    // left-joined EMPLOYEE row exists, tested on the employee id at column 39. The
                    // driver number comes from ROUTECONTROL column 11.
                    empID = rs.getLong(39); //Driver.id
                    if (!rs.wasNull()) {
                        DTOEmployee driver = new DTOEmployee(empID, rs.getLong(11), rs.getString(40));
                        routecontrol.setDTODriver(driver);
                        long deviceID = rs.getLong(71);
                        if (!rs.wasNull()) {
                            routecontrol.getDTODriver().setDTOMobile(new DTONumber(deviceID));
                        } else {
                            routecontrol.getDTODriver().setDTOMobile(null);
                        }
                    }
                }
                
                // The packing day is set only when PACKINGDAY_ID is not NULL; otherwise the
                // constructor's value is kept.
                long id12 = rs.getLong(12); //RC.packingDay
                if (!rs.wasNull()) {
                    routecontrol.setPackingDay(new Day(id12));
                }

                // A truck DTO is built only when the truck columns are selected and a TRUCK row
                // was found. It combines the ROUTECONTROL truck code with the TRUCK id and
                // description.
                if ((Boolean) this.getSessionVariable("SHOWCOLUMNTRUCK")) {
                    long truckID = rs.getLong(41);
                    if (!rs.wasNull()) {
                        routecontrol.setDTOTruck(
                                new DTOCodeDesc(truckID, rs.getString(33), rs.getString(42)));
                    }
                }
                // The route DTO carries id, number, description, spare flag and print-order-form
                // setting. The delivery scheme is added only when column 45 or 46 is visible;
                // otherwise null is passed.
                if ((Boolean) this.getSessionVariable("SHOWCOLUMNROUTE")) {
                    routecontrol.setDTORoute(
                            rs.getLong(2),
                            rs.getInt(36),//RouteNumber
                            rs.getString(44),//Description
                            rs.getString(61).equals("Y"),//SpareRoute
                            rs.getInt(54),//PrintOrderForm
                            ((Boolean) this.getSessionVariable("SHOWDELIVERYSCHEME")) ? new DeliveryScheme(rs.getLong(67), rs.getString(68),
                            new DescriptionObject(' ', getSession().getCurrentLanguage(),
                            rs.getString(69))) : null);

                    // The depot sits inside the route block because SHOWDEPOT can only be true
                    // when the route flag is.
                    if ((Boolean) this.getSessionVariable("SHOWDEPOT")) {
                        long depot_id = rs.getLong(37);
                        if (!rs.wasNull()) {
                            routecontrol.getDTORoute().setDepot(new Depot(depot_id, rs.getString(38)));
                        }
                    }
                }

                // wasNull turns a NULL export date into null explicitly.
                Date exportDate = rs.getDate(63);
                routecontrol.setExportDate(rs.wasNull() ? null : exportDate);

                // Same integer percentage as getCollection: 5 of 20 stops gives 25, and 0 stops or
                // 0 in progress gives 0.
                if (hasBDE()) {
                    if ((Boolean) getSessionVariable("SHOWCOLUMNNOSTOPS")) {
                        routecontrol.setNumberOfStops(rs.getInt(64));//indexOfNoStops
                        int stops = obvatia.util.ABSUtil.toInt(rs.getString(65), 0);
                        routecontrol.setStopsInProgress(stops);//indexOfStopsInProgress
                        if (rs.getInt(64) == 0 || stops == 0) {
                            routecontrol.setPercentage(0);
                        } else {
                            routecontrol.setPercentage(100 * stops / rs.getInt(64));//indexOfPercentage
                        }
                    }
                }

                if (!al.add(routecontrol)) {
                    break; // the list accepts no more entries
                }

            } //while

        } catch (SQLException e) {
            // Only SQLException is handled here, returning the rows already added.
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs);
                if (stmtRCCollection != null) {
                    stmtRCCollection.close();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

        return al;
    }

    /**
     * Light list for selection: only id, route id and number, driving date, plant and route
     * description are read for the rows that match the criteria.
     */
    @Override
    public ArrayList getAvailableRouteControl(Transaction trans, SelectionCriteria sc)
            throws ServerArchipelException {
        Connection         con   = trans.getConnection();
        PreparedStatement  stmt  = null;
        ResultSet          rs    = null;
        obvatia.util.ABSArrayList al    = null;
        try {
            String sqlStatement = "SELECT "
                + "A.ROUTECONTROL_ID, "
                + "A.ROUTE_ID, "
                + "A.DRIVINGDATE, "
                + "ROUTE.ROUTENUMBER, "
                + "A.PLANT_ID, "
                + "ROUTE.DESCRIPTION " 
                + " FROM " 
                + "ROUTECONTROL A, ROUTE " 
                + "WHERE A.ROUTE_ID = ROUTE.ROUTE_ID ";

            // Without a generic where clause, every route control joined to its route is returned.
            String sqlWhere = this.getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }

            stmt = con.prepareStatement(sqlStatement);

            if (sqlWhere != null) {
                // The two-argument doBindVariables binds the criteria from the first placeholder,
                // since this statement has no other placeholders.
                doBindVariables(stmt, sc);
            }
            
            rs = stmt.executeQuery();
            
            al = new obvatia.util.ABSArrayList(obvatia.exceptions.ExceptionHandlerServer.getErrorLog(), rs.getFetchSize());
            
            RouteControl routecontrol = null;
            while (rs.next()) {
                long id = rs.getLong(1);
                routecontrol = new RouteControl(id);
                long id2 = rs.getLong(2);
                routecontrol.setRoute(new Route(id2));
                routecontrol.setDrivingDate(rs.getDate(3));
                routecontrol.getRoute().setRouteNumber(rs.getInt(4));
                routecontrol.setPlant(new Plant(rs.getLong(5)));
                routecontrol.getRoute().setDescription(rs.getString(6));
            
                if (!al.add(routecontrol)) {
                    break; // the list accepts no more entries
                }
            }

        } catch (Exception e) {
            // Every exception is handled here; the method then returns the partial list, or null
            // if the failure came before the list was created.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    
    

  /*
   *
   * Used to retrieve the routecontrol collection for the Driver's pocketPC departure screen
   *
   * Collection of RouteControl
   */
    @Override
    public ArrayList getCollectionForDriverDeparture(Transaction trans,
            long employeeNumber, boolean onlyExported) throws ServerArchipelException {
        // Lists the route controls of one driver in the session plant that are ready for
        // departure: settlement status 1, and either invoices-generated status 3 on a normal route
        // or, on a spare route, at least one invoice line on a stop whose status is neither 1 nor
        // 2.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;

        try {
            // DISTINCT keeps one row per route control. The getCFsDescriptionSubSelect part holds
            // the first placeholder, as the binding order below shows: language at 1, driver
            // number at 2, plant at 3.
            String sqlStatement = "" +
                "select distinct RC.ROUTECONTROL_ID, RC.DRIVINGDATE, RC.ROUTE_ID, " +
                "RT.ROUTENUMBER, RT.DEPOT_ID, DEP.CODE, " +
                "RT.DESCRIPTION, RT.DRIVINGDAY_ID, DAY.DAYNUMBER, " +
                getCFsDescriptionSubSelect("RT.DRIVINGDAY_ID", "DAY") + ", " +
                "TR.TRUCK_ID, TR.CODE, TR.DESCRIPTION, RC.POCKETPCSTATUS   " +
                "from ROUTECONTROL RC " +
                        "        left outer join TRUCK TR on RC.TRUCKCODE = TR.CODE and rc.plant_id =  TR.PLANT_ID " +
                        ", ROUTE RT " +
                        "        left outer join DEPOT DEP on RT.DEPOT_ID = DEP.DEPOT_ID " +
                        ", " + "DAY " +
                        "where RC.DRIVERNUMBER = ? and " +
                        "RC.PLANT_ID = ? and " +
                        "RC.SETTLEMENTSTATUS = " + 1 + " and " +
                        " ((RC.INVOICESGENERATED = " + 3 + " and RT.SPAREROUTE = 'N' )" +
                        " OR" +
						" (  RT.SPAREROUTE = 'Y'  and \n" +
						"    exists (select il.invoiceline_id from stop s , invoiceheader h , invoiceline il where\n" +
						"                   s.routecontrol_id  = rc.routecontrol_id and \n" + 
						"                   s.routecontrol_id = h.routecontrol_id and\n" + 
						"                   s.stopnumber = h.stopnumber and \n" + 
						"                   h.INVOICEHEADER_ID =il.invoiceheader_id and\n" + 
						"                   s.status != " + 1 + "                   and s.status !=  " + 2 + " ) \n" + 
						"           )  )    and " +
                        " RC.ROUTE_ID = RT.ROUTE_ID and " +
                        " RT.DRIVINGDAY_ID = DAY.DAY_ID ";
            
            // onlyExported keeps only pocket PC status 0; otherwise any status below 2 is
            // accepted.
            if (onlyExported) {
                sqlStatement += " and RC.POCKETPCSTATUS = " + 0;
            } else {
                sqlStatement += " and RC.POCKETPCSTATUS < " + 2;
            }
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, getSession().getCurrentLanguage().getID());

            stmt.setLong(2, employeeNumber);
            stmt.setLong(3, getSession().getCurrentBusinessUnit().getPlant().getID());

            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());

            long id;

            while (rs.next()) {
                RouteControl rc = new RouteControl(rs.getLong(1));
                rc.setDrivingDate(rs.getDate(2));
                rc.setRoute(new Route(rs.getLong(3)));
                rc.getRoute().setRouteNumber(rs.getInt(4));
                // The depot is optional because of the left join; a NULL id clears the route's
                // depot.
                id = rs.getLong(5);

                if (rs.wasNull()) {
                    rc.getRoute().setDepot(null);
                } else {
                    rc.getRoute().setDepot(new Depot(id));
                    rc.getRoute().getDepot().setCode(rs.getString(6));
                }
                rc.getRoute().setDescription(rs.getString(7));
                rc.getRoute().setDrivingDay(new Day(rs.getLong(8)));
                // DAYNUMBER is read as a byte into the driving day, and the day description is
                // attached under the session language.
                rc.getRoute().getDrivingDay().setDayNumber(rs.getByte(9));
                rc.getRoute().getDrivingDay().addDescription(
                        new DescriptionObject(
                        'X',
                        getSession().getCurrentLanguage(),
                        rs.getString(10)));
                // A NULL truck id clears the truck on the route, while a found truck is set on the
                // route control itself, with its code and description.
                id = rs.getLong(11);
                if (rs.wasNull()) {
                    rc.getRoute().setTruck(null);
                } else {
                    rc.setTruck(new Truck(id));
                    rc.getTruck().setCode(rs.getString(12));
                    rc.getTruck().setDescription(rs.getString(13));
                }
                rc.setPocketPCStatus(rs.getInt(14));
                al.add(rc);
            }
        } catch (Exception e) {
            // Any exception is handled, and the list built so far, or null, is returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    
    @Override
    public void loadInfo(Connection conn, PreparedStatement stmtPD, RouteControl po) throws Exception 
    {
  	  // Reads one row by id into the given object. The method prepares and closes its own
  	  // statement: LOAD, or the longer LOAD_BAGTAG when the BAGTAGS module is active.
  	  ResultSet rs = null;
  	  PreparedStatement stmt = null;
        boolean hasBagTag = hasBagTag();
        try
        {
            RouteControl routecontrol = po;
           
            // LOAD_BAGTAG is LOAD plus eight computed columns. The two status cases give 1 when no
            // stop has a status other than 1, 3 when none has a status other than 3, else 2: stops
            // {1,1} give 1, {3,3} give 3, {1,3} give 2, and no stops give 1. The six counts are
            // non-extra bags of all packing notes and of notes with code 30, then bag tags whose
            // pickup stop, or whose stop, belongs to the route control, all and with status 1.
            if (hasBagTag) {
                // also reads unloading/sorting status and the bag counts of the route
                String LOAD_BAGTAG = "select route_id, routelistprinted, soilticketsprinted, invoicesgenerated, soilcountstatus \t, settlementstatus, packingstatus, originaldrivingdate, drivingdate, drivernumber, packingday_id \t, overageamount, voucheramount, totalcashcollected, totalcoddelayed, totalcodpaythisamnt, totalcodundelivered \t, totalcodplusadj, totalcodminusadj, totalcodprebilled, totalchargecollections, totalchargepaythisamnt, totalchargeundelivered \t, totalchargeplusadj, totalchargeminusadj, totalchargeprebilled, returntime, returndate, starttime \t, loadingdock, packingdeadline, truckcode, plant_id, systemuser_id, timestamp \t, arbalance_id, pocketpcstatus, startmileage, endmileage, straightevenreturnstatus, routesettlementprinted \t, activestockcompleted, bulkputuproutecompleted, safetyremarks, optimizingStatus, exportdate, truckreloadcalculated , sortingStatus, deliverynotesprinted, scrutinystatus, packingnotegeneration, noofconnectedusers, collectworkstation_id  , expenseparking, expensetolls, expensefuel, expenserepair, expensefood, expenselodging, raandroidversion, emailstatuscntusagerpt  , LOCKWORKSTATION_ID, locktimestamp, f_assignedDN(routecontrol_id), RELIEFDRIVER ,(select case\n         when (select count(*)\n                  from stop s\n                 where s.unloadingstatus <> 1\n                   and s.routecontrol_id = ROUTECONTROL.routecontrol_id) = 0 then\n          1\n          when (select count(*)\n                  from stop s\n                 where s.unloadingstatus <> 3\n                   and s.routecontrol_id = ROUTECONTROL.routecontrol_id) = 0 then\n          3\n          else\n          2\n       end from dual)  ,(select case\n         when (select count(*)\n                  from stop s\n                 where s.sortingstatus <> 1\n                   and s.routecontrol_id = ROUTECONTROL.routecontrol_id) = 0 then\n          1\n          when (select count(*)\n                  from stop s\n                 where s.sortingstatus <> 3\n                   and s.routecontrol_id = ROUTECONTROL.routecontrol_id) = 0 then\n          3\n          else\n          2\n       end from dual)  ,(select count(bt.bagtag_id)\n  from bagtag bt, packingnote pn\n where bt.packingnote_id = pn.packingnote_id\n   and pn.routecontrol_id = ROUTECONTROL.routecontrol_id and bt.extrabag = 'N')  ,(select count(bt.bagtag_id)\n  from bagtag bt, packingnote pn\n where bt.packingnote_id = pn.packingnote_id\n   and pn.routecontrol_id = ROUTECONTROL.routecontrol_id\n   and pn.status_id = (select status_id\n                         from status\n                        where statustype = 'PN'\n                          and code = '30') and bt.extrabag = 'N')  ,(select count(*)\n  from bagtag bt, stop s\n where bt.pickupstop_id = s.stop_id\n   and s.routecontrol_id = ROUTECONTROL.routecontrol_id)  ,(select count(*)\n  from bagtag bt, stop s\n where bt.pickupstop_id = s.stop_id\n   and s.routecontrol_id = ROUTECONTROL.routecontrol_id\n   and bt.status = 1)  ,(select count(*)\n  from bagtag bt, stop s\n where bt.stop_id = s.stop_id\n   and s.routecontrol_id = ROUTECONTROL.routecontrol_id)  ,(select count(*)\n  from bagtag bt, stop s\n where bt.stop_id = s.stop_id\n   and s.routecontrol_id = ROUTECONTROL.routecontrol_id\n   and bt.status = 1) from ROUTECONTROL where routecontrol_id = ? ";
                stmt = conn.prepareStatement(LOAD_BAGTAG);
            }
            else stmt = conn.prepareStatement(LOAD);
          
            stmt.setLong(1, routecontrol.getID());
            rs = stmt.executeQuery();
            // When no row comes back, the result set is closed, the inherited reload is called
            // with the same statement, and reading continues on what it returns.
            if (!rs.next())
            {
                rs.close();
                rs = reload(stmt, po);
            }
          
            // Every read advances idx, so this order must match LOAD and LOAD_BAGTAG exactly. The
            // bag columns come after RELIEFDRIVER, so the shared prefix reads the same for both
            // statements.
            int idx = 1;
            long routeId = rs.getLong(idx++); // ROUTE_ID
            routecontrol.setRoute(new Route(routeId));
            routecontrol.setRouteListPrinted("Y".equals(rs.getString(idx++)));// ROUTELISTPRINTED
            routecontrol.setSoilTicketPrinted("Y".equals(rs.getString(idx++)));// SOILTICKETSPRINTED
            routecontrol.setInvoicesGenStatus(rs.getInt(idx++));//                 INVOICESGENERATED
            routecontrol.setSoilcountstatus(rs.getInt(idx++));// SOILCOUNTSTATUS
            routecontrol.setSettlementstatus(rs.getInt(idx++));//               SETTLEMENTSTATUS
            routecontrol.setPackingstatus(rs.getInt(idx++));//                    PACKINGSTATUS
            routecontrol.setOriginalDrivingDate(rs.getDate(idx++));//              ORIGINALDRIVINGDATE
            routecontrol.setDrivingDate(rs.getDate(idx++));//                     DRIVINGDATE
          
            // A driver object is always created, carrying only the employee number; loadDetails
            // later resolves its id.
            Employee driver = new Employee();
            driver.setEmployeeNumber(rs.getLong(idx++)); //                       DRIVERNUMBER
            routecontrol.setDriver(driver);
          
            // Nullable foreign keys (packing day, AR balance, collect workstation) use wasNull, so
            // NULL becomes a null reference instead of an object with id 0.
            long packingDayId = rs.getLong(idx++);
            if (rs.wasNull())
            {
                routecontrol.setPackingDay(null);//                      PACKINGDAY_ID
            }
            else
            {
                routecontrol.setPackingDay(new Day(packingDayId));//                      PACKINGDAY_ID
            }
            routecontrol.setOverageAmount(rs.getDouble(idx++));//                  OVERAGEAMOUNT
            routecontrol.setVoucherAmount(rs.getDouble(idx++));//                  VOUCHERAMOUNT
            routecontrol.setTotalCashCollected(rs.getDouble(idx++)); //             TOTALCASHCOLLECTED
            routecontrol.setTotalCodDelayed(rs.getDouble(idx++));//                TOTALCODDELAYED
            routecontrol.setTotalCodPayThisAmnt(rs.getDouble(idx++));//            TOTALCODPAYTHISAMNT
            routecontrol.setTotalCodUndelivered(rs.getDouble(idx++));//            TOTALCODUNDELIVERED
            routecontrol.setTotalCodPlusAdj(rs.getDouble(idx++));//                TOTALCODPLUSADJ
            routecontrol.setTotalCodMinusAdj(rs.getDouble(idx++));//               TOTALCODMINUSADJ
            routecontrol.setTotalCodPreBilled(rs.getDouble(idx++));//              TOTALCODPREBILLED
            routecontrol.setTotalChargeCollections(rs.getDouble(idx++));//         TOTALCHARGECOLLECTIONS
            routecontrol.setTotalChargePayThisAmnt(rs.getDouble(idx++));//         TOTALCHARGEPAYTHISAMNT
            routecontrol.setTotalChargeUndelivered(rs.getDouble(idx++));//         TOTALCHARGEUNDELIVERED
            routecontrol.setTotalChargePlusAdj(rs.getDouble(idx++));//             TOTALCHARGEPLUSADJ
            routecontrol.setTotalChargeMinusAdj(rs.getDouble(idx++));//            TOTALCHARGEMINUSADJ
            routecontrol.setTotalChargePreBilled(rs.getDouble(idx++));//           TOTALCHARGEPREBILLED
            routecontrol.setReturnTime(rs.getTime(idx++));//                       RETURNTIME
            routecontrol.setReturnDate(rs.getDate(idx++));//                       RETURNDATE
            routecontrol.setStartTime(rs.getTime(idx++));//                        STARTTIME
            routecontrol.setLoadingDock(rs.getString(idx++));//                          LOADINGDOCK
            routecontrol.setPackingDeadline(rs.getTime(idx++));//                   PACKINGDEADLINE
          
            // Only the truck code is stored on the row; loadDetails looks up the truck id.
            Truck truck = new Truck();
            truck.setCode(rs.getString(idx++));//                        TRUCKCODE
            routecontrol.setTruck(truck);
          
            routecontrol.setPlant(new Plant(rs.getLong(idx++)));//                                 PLANT_ID
            routecontrol.setSystemUserID(rs.getLong(idx++));
          
            routecontrol.setTimestamp(rs.getTimestamp(idx++));//                 TIMESTAMP
            long arBalanceId = rs.getLong(idx++); //                                    ARBALANCE_ID
            if (rs.wasNull())
            {
                routecontrol.setARBalance(null);
            }
            else
            {
                routecontrol.setARBalance(new ARBalance(arBalanceId));
            }
          
            routecontrol.setPocketPCStatus(rs.getInt(idx++));//                      POCKETPCSTATUS
            routecontrol.setStartMileage(rs.getDouble(idx++));//                      STARTMILEAGE
            routecontrol.setEndMileage(rs.getDouble(idx++));//                        ENDMILEAGE
            routecontrol.setStraightEvenReturnStatus(rs.getInt(idx++));
            // These three Y/N columns are compared with equals on the returned string.
            routecontrol.setRouteSettlementPrinted(rs.getString(idx++).equals("Y"));
            routecontrol.setActiveStockCompleted(rs.getString(idx++).equals("Y"));
            routecontrol.setBulkPutUpRouteCompleted(rs.getString(idx++).equals("Y"));
            routecontrol.setSafetyRemarks(rs.getString(idx++));//    SAFETYREMARKS
            routecontrol.setOptimizingStatus(rs.getInt(idx++));
          
            Date exportDate = rs.getDate(idx++);
            routecontrol.setExportDate(rs.wasNull() ? null : exportDate);
          
            routecontrol.setTruckReloadCalculated("Y".equals(rs.getString(idx++)));
            routecontrol.setSortingStatus(rs.getInt(idx++));
            routecontrol.setDeliveryNotesPrinted("Y".equals(rs.getString(idx++)));
            routecontrol.setScrutinyStatus(rs.getInt(idx++));
            routecontrol.setPackingNoteGeneration(rs.getInt(idx++));
          
            // Number of connected users, which the outscan bulk methods raise and lower by one.
            routecontrol.setNoOfConnectedUsers(rs.getInt(idx++));
            long collectWorkstationID = rs.getLong(idx++);
            if (rs.wasNull())
            {
                routecontrol.setCollectWorkstation(null);
            }
            else
            {
                routecontrol.setCollectWorkstation(new Workstation(collectWorkstationID));
            }
          
            routecontrol.setExpenseparking(rs.getDouble(idx++));        // EXPENSEPARKING
            routecontrol.setExpensetolls(rs.getDouble(idx++));          // EXPENSETOLLS
            routecontrol.setExpensefuel(rs.getDouble(idx++));           // EXPENSEFUEL
            routecontrol.setExpenserepair(rs.getDouble(idx++));         // EXPENSEREPAIR
            routecontrol.setExpensefood(rs.getDouble(idx++));           // EXPENSEFOOD
            routecontrol.setExpenselodging(rs.getDouble(idx++));        // EXPENSELODGING
            routecontrol.setRaandroidversion(rs.getInt(idx++));         // RAANDROIDVERSION
            routecontrol.setEmailStatusCNTUsageRPT(rs.getInt(idx++));   // EMAILSTATUSCNTUSAGERPT
            routecontrol.setLockWorkstationID(rs.getLong(idx++));
            // Next come the f_assignedDN value, where any result above 0 sets the DN-not-assigned
            // flag, and the relief driver, a Y/N value compared without regard to case.
            routecontrol.setLockTimestamp(rs.getTimestamp(idx++));
          //DN
	        routecontrol.setDnNotAssigned(rs.getInt(idx++) > 0);
          
	        routecontrol.setReliefDriver("Y".equalsIgnoreCase(rs.getString(idx++)));
	        
            // The eight bag columns exist only in LOAD_BAGTAG, so they are read only under the
            // same module check that chose that statement.
            if (hasBagTag) {
            	routecontrol.setUnloadingStatus(rs.getInt(idx++));
            	routecontrol.setSortingStatusBag(rs.getInt(idx++));
            	routecontrol.setNoOfBagsGenerated(rs.getInt(idx++));
            	routecontrol.setNoOfBagsProcessed(rs.getInt(idx++));
            	// Derived rather than read: 40 bags generated and 25 processed gives 15 not
            	// processed.
            	routecontrol.setNoOfBagsNotProcessed(routecontrol.getNoOfBagsGenerated() - routecontrol.getNoOfBagsProcessed());
            	routecontrol.setNoOfBagsReceived(rs.getInt(idx++));
            	routecontrol.setNoOfBagsSorted(rs.getInt(idx++));
            	// In the same way, bags to sort are received minus sorted: 12 received and 9
            	// sorted leaves 3.
            	routecontrol.setNoOfBagsToSort(routecontrol.getNoOfBagsReceived() - routecontrol.getNoOfBagsSorted());
            	routecontrol.setNoOfBagsToBeReturned(rs.getInt(idx++));
            	routecontrol.setNoOfBagsToBeReturnedSorted(rs.getInt(idx++));
            	// Bags still to be sorted for return are the bags to be returned minus those
            	// already sorted.
            	routecontrol.setNoOfBagsToBeReturnedToSort(routecontrol.getNoOfBagsToBeReturned() - routecontrol.getNoOfBagsToBeReturnedSorted());
            }
            } finally
            {
            // Both the executed statement and its result set are closed here; the statement passed
            // in by the caller is left for the caller to manage.
            DbUtils.close(rs, stmt);
            }
            }

      @Override
      public void loadDetails(Transaction trans, RouteControl po)
              throws ServerArchipelException {
          // Completes a route control read by loadInfo: route, driver with id and mobile device,
          // truck id, packing day and, on BDE, stop statistics. The driver and truck ids are found
          // by code within the route control's plant.
          RouteControl routecontrol = po;
          pdRoute.load(trans, routecontrol.getRoute());
          try {
              long idDriver = 0;
              try {
                  // Finds EMPLOYEE_ID for the stored driver number in the route control's plant. A
                  // missing employee raises ExhaustedResultSetException, which is only logged, so
                  // the remaining details still load.
                  idDriver = HelperService.getIDByCode(trans, "EMPLOYEE",
                          "EMPLOYEE_ID", "EMPLOYEENUMBER",
                          routecontrol.getDriver().getEmployeeNumber(),
                          "PLANT_ID", routecontrol.getPlant().getID());
                  routecontrol.getDriver().setID(idDriver);
                  pdEmployee.loadInfo(trans, routecontrol.getDriver());
                  if (routecontrol.getDriver().getMobileDevice() != null) {
                      pdMobileDevice.loadInfo(trans, routecontrol.getDriver().getMobileDevice());
                  }
              } catch (ExhaustedResultSetException erse) {
                  ExceptionHandlerServer.handleWithLogOnly(erse, "");

              }
              long idTruck = 0;
              try {
                  // The truck id is found by code in the same plant; with no code it stays 0.
                  if (routecontrol.getTruck() != null && routecontrol.getTruck().getCode() != null) {
                      idTruck = HelperService.getIDByCode(trans, "TRUCK",
                              "TRUCK_ID", "CODE",
                              routecontrol.getTruck().getCode(),
                              "PLANT_ID", routecontrol.getPlant().getID());
                      routecontrol.getTruck().setID(idTruck);
                  }
                  // The id is written once more after the if, so a truck without a code ends with
                  // id 0.
                  routecontrol.getTruck().setID(idTruck);
              } catch (ExhaustedResultSetException erse) {
                  ExceptionHandlerServer.handleWithLogOnly(erse, "");
              }
          } catch (Exception e) {
              ExceptionHandlerServer.handle(e);
          }
          // The packing day is loaded only when loadInfo found a non-NULL PACKINGDAY_ID.
          if (routecontrol.getPackingDay() != null) {
              pdDay.loadInfo(trans, routecontrol.getPackingDay());
          }
          
          // Stop statistics are computed for BDE only, as in the list queries.
          if (hasBDE())
          {
        	  loadStopsInfoForBDE(trans, routecontrol);
          }
      }

      /**
       * Sets the number of stops, the stops in progress and the integer percentage for one route
       * control, using the same stop filter as the list statement. NULL counts become 0 as a
       * guard.
       */
      private void loadStopsInfoForBDE(Transaction trans, RouteControl rc)  throws ServerArchipelException {
          Connection con = trans.getConnection();
          PreparedStatement stmt = null;
          ResultSet rs = null;
          long id = 0;
          try {
              String sqlStatement = "" +
            		    "SELECT " + 
            		    " (select count(1) from stop st left outer join routestop rs on st.routestop_id = rs.routestop_id "+ 
            		    "  where st.RouteControl_ID = ROUTECONTROL.routecontrol_id and st.status in (0, 3, 4)" +
            		    "         and (nvl(st.routestop_id, 0) = 0 or rs.stoptype <> 1) ) NumberOfStops," +
            		    " (select count(1) from stop st left outer join routestop rs on st.routestop_id = rs.routestop_id" +
            		    " where st.RouteControl_ID = ROUTECONTROL.routecontrol_id and st.status in (0, 3, 4) " +
            		    "and (nvl(st.routestop_id, 0) = 0 or rs.StopType <> 1 ) " +
            		    "and (st.SoilCountStartDate is not null or st.InscanStartDate is not null) ) StopsInProgress" +
            		    "  FROM ROUTECONTROL WHERE ROUTECONTROL.ROUTECONTROL_ID = ? ";
              
              stmt = con.prepareStatement(sqlStatement);
              stmt.setLong(1, rc.getID());
              rs = stmt.executeQuery();

              // When no row is returned the id does not exist, and the three values are left
              // unchanged.
              if (rs.next()) {
                  int numberOfStops = rs.getInt(1);
                  if (rs.wasNull()) {
                      numberOfStops = 0;
                  }
                  int stopsInProgress = rs.getInt(2);
                  if (rs.wasNull()) {
                	  stopsInProgress = 0;
                  }
                  rc.setNumberOfStops(numberOfStops);
                  rc.setStopsInProgress(stopsInProgress);
                  
                  // Example: 8 stops with 3 in progress gives 100 * 3 / 8 = 37; a count of 0 on
                  // either side gives 0 and avoids a division by zero.
                  if (numberOfStops == 0 || stopsInProgress == 0) {
                	  rc.setPercentage(0);
                  } else {
                      rc.setPercentage(100 * stopsInProgress / numberOfStops);
                  }
              }

          } catch (Exception ex) {
              ExceptionHandlerServer.handle(ex);
          } finally {
              try {
                  DbUtils.close(rs, stmt);
              } catch (Exception ex) {
                  ExceptionHandlerServer.handle(ex);
              }
          }
      }

	

	/**
	 * Binds every column of CREATE or STORE in statement order and executes it. On create it takes
	 * the next id from getTableNextID, writes it to the object and returns it; on store it returns
	 * 0 and throws when no row was updated.
	 */
	public long createOrStore (Connection conn, PreparedStatement stmt,
			PersistentObject po, long sysUserID, boolean createOperation)
			throws Exception {
		long id = 0;
		RouteControl routecontrol = (RouteControl)po;
		int idx = 1;
		if (createOperation) {
			// The id is set on the object before binding, so it is already there when the later
			// steps and hooks need it.
			id = getTableNextID (conn, "ROUTECONTROL");
			stmt.setLong (idx++, id);
			po.setID(id);
		}
		
		// The route control's plant follows the route's plant: when it has none, or its id differs
		// from the route's plant id, the route's plant is copied onto it.
		if (routecontrol.getPlant() == null
				|| (routecontrol.getRoute().getPlant() != null
						&& routecontrol.getPlant().getID() != routecontrol.getRoute().getPlant().getID())) {
			routecontrol.setPlant(routecontrol.getRoute().getPlant());
			
			if (routecontrol.getRoute().getPlant() != null
					&& routecontrol.getPlant().getID() != routecontrol.getRoute().getPlant().getID()) {
				Exception exception = new Exception("Attempt to create/update route control with a different plant than the plant of the corresponding route!");
				ExceptionHandlerServer.handle(
						exception,
						getSession().getSysUserProfile() != null ? getSession().getSysUserProfile().getName() : "null", 
						" ", false, true, getSession(), null);
			}
		}
		
		// From here idx must advance once per column, in the exact order of CREATE and STORE;
		// every conditional branch below binds exactly one value.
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
		
		// A driver with a negative id or an employee number of 0 or less is completed from the
		// driver already stored for this route control, through getRCDriver. If none is found, the
		// current number is bound as it is.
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
			// Without a driver on the route control, the route's default driver number is used,
			// and a stack trace is written to the log to show where this fallback happened.
			stmt.setLong (idx++, route.getDriver().getEmployeeNumber());
			ExceptionHandlerServer.addToLog(ABSUtil.getPrintStackTrace(0 , -1));
		} else
			stmt.setNull(idx++, Types.NUMERIC);
		
		// Packing day, loading dock, packing deadline and truck follow the same rule: the route
		// control's own value wins, the route's default is used when it is missing, and the
		// fallback is logged with a stack trace.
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
		
		// Absent times are bound as NULL explicitly; the return date goes straight through
		// setDate.
		if (routecontrol.getReturnTime() == null)
			stmt.setNull(idx++, Types.TIME);
		else
			stmt.setTime(idx++, routecontrol.getReturnTime());
		
		stmt.setDate(idx++, routecontrol.getReturnDate());
		
		if (routecontrol.getStartTime() == null)
			stmt.setNull(idx++, Types.TIME);
		else
			stmt.setTime(idx++, routecontrol.getStartTime());
		
		// A null or empty dock takes the route's dock. The stack trace is logged only if that dock
		// is not empty, so an empty default is copied without a log entry.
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
		
		// A truck object is used even when its code is null. Without any truck the column gets an
		// empty string, not NULL.
		if (routecontrol.getTruck() != null)
			stmt.setString(idx++, routecontrol.getTruck().getCode());
		else if (route != null && route.getTruck() != null) {
			stmt.setString (idx++, route.getTruck().getCode());
			ExceptionHandlerServer.addToLog(ABSUtil.getPrintStackTrace(0 , -1));
		} else
			stmt.setString(idx++, "");
		
		// The plant must be set by this point. The audit columns always get the caller's user id
		// and the current time, on insert and on update alike.
		stmt.setLong(idx++, routecontrol.getPlant().getID());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp (System.currentTimeMillis()));
		
		// AR balance and collect workstation are bound as NULL when absent, matching the nullable
		// foreign keys that loadInfo reads.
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
		
		// The export date stays NULL until updateExportDate sets it.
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
		
		// The lock columns exist only in CREATE. A lock workstation id of 0 or less and a null
		// lock timestamp are stored as NULL.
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
		
		// On update the id fills the where placeholder, which comes last in STORE.
		if (!createOperation)
			stmt.setLong (idx++, po.getID());			

		// An update that matches no row raises SQLException with NO_DATA_FOUND as its vendor code,
		// so the caller can tell a vanished row from other errors.
		int rows = stmt.executeUpdate ();
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		
		return id;
	}

	/**
	 * Insert entry used by the inherited create flow; it returns the new id.
	 */
	@Override
	public long create(Connection conn, PreparedStatement stmt, RouteControl po,
			long sysUserID) throws Exception {
		return createOrStore(conn, stmt, po, sysUserID, true);
	}

	
	/**
	 * Update entry; the id comes from the object itself.
	 */
	@Override
	public void store(Connection conn, PreparedStatement stmt, RouteControl po,
			long sysUserID) throws Exception {
		createOrStore(conn, stmt, po, sysUserID, false);
	}

	
	/**
	 * After each store with the BAGTAGS module, the bag tags of this route control get their
	 * driving date updated, so a changed driving date is carried over to them.
	 */
	@Override
	protected void actionsAfterStorePO(Transaction trans, RouteControl obj)
			throws ServerArchipelException {
		if (hasBagTag())
			pdBagTag.updateDrivingDate(trans, obj.getID());
	}

	/**
	 * Maps a property name to the SQL expression to filter or sort on. The expressions assume the
	 * table aliases of the query that uses them: A, ROUTE, DEPOT, EMPLOYEE, TRUCK, DS and MNG for
	 * the route control lists, and rc, r, d and dd for the BTSC_ names of
	 * getRouteControlForBagTransferStatusControl. The chain is checked from the top, so when a
	 * name appears twice the first branch decides; an unknown name throws
	 * IllegalArgumentException.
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
			// Gives 0 when the route control has no counted stops, and otherwise 100 times the
			// stops in progress divided by the stop count, with the division done by the database.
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

    /**
     * Shortcut that includes both completed and invoiced route controls.
     */
    @Override
    public PersistentObject getRouteControlForRouteAndDate(Transaction trans, long routeID, Date deliveryDate) throws ServerArchipelException {
        return getRouteControlForRouteAndDate(trans,routeID, deliveryDate, false);
    }

    /**
     * Shortcut that includes invoiced route controls.
     */
    @Override
    public PersistentObject getRouteControlForRouteAndDate(Transaction trans,long routeID, Date deliveryDate, boolean excludeCompletedRouteControl) throws ServerArchipelException {
        return getRouteControlForRouteAndDate(trans,routeID,deliveryDate, excludeCompletedRouteControl,false);
    }

    /**
     * Finds the route control of a route on a driving date, with route number and description,
     * depot, and the default currency decimals of the plant's country. The two flags add
     * INVOICESGENERATED != 3 and SETTLEMENTSTATUS != 3. Only the first row is used, and null is
     * returned when there is none or on error.
     */
    @Override
    public PersistentObject getRouteControlForRouteAndDate(Transaction trans,long routeID, Date deliveryDate, boolean excludeCompletedRouteControl, boolean excludeInvoicedRouteControl) throws ServerArchipelException {
        String sqlStatement = null;
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long routecontrolID = 0;
        RouteControl routecontrol=null;
        Plant plant=null;
        try {
            // The plant is joined through COUNTRY to its default CURRENCY with inner joins, so a
            // plant without a country or currency gives no row.
            sqlStatement = "SELECT RC.ROUTECONTROL_ID, RC.ROUTE_ID, RC.ROUTELISTPRINTED, RC.SOILTICKETSPRINTED, RC.INVOICESGENERATED, " +
                    "RC.SOILCOUNTSTATUS, RC.SETTLEMENTSTATUS, RC.PACKINGSTATUS, RC.ORIGINALDRIVINGDATE, RC.DRIVINGDATE, RC.PACKINGDAY_ID, 1" +
                    ", RC.OVERAGEAMOUNT, RC.VOUCHERAMOUNT, RC.TOTALCASHCOLLECTED, RC.TOTALCODDELAYED, RC.TOTALCODPAYTHISAMNT," +
                    "RC.TOTALCODUNDELIVERED,RC.TOTALCODPLUSADJ, RC.TOTALCODMINUSADJ,RC.TOTALCODPREBILLED,RC.TOTALCHARGECOLLECTIONS," +
                    "RC.TOTALCHARGEPAYTHISAMNT,RC.TOTALCHARGEUNDELIVERED,RC.TOTALCHARGEPLUSADJ,RC.TOTALCHARGEMINUSADJ,RC.TOTALCHARGEPREBILLED," +
                    "RC.RETURNTIME,RC.RETURNDATE, RC.STARTTIME,RC.LOADINGDOCK,RC.PACKINGDEADLINE, RC.SYSTEMUSER_ID, RC.TIMESTAMP, RC.PLANT_ID, CURRENCY.DECIMALS, " +
                    "ROUTE.ROUTENUMBER, ROUTE.DESCRIPTION, DEPOT.DEPOT_ID, DEPOT.CODE, DEPOT.DESCRIPTION, CURRENCY.INVOICEAMOUNTDECIMALS, RC.STRAIGHTEVENRETURNSTATUS,"
                    +" RC.POCKETPCSTATUS " +", EMPLOYEE.EMPLOYEENUMBER " +
                    " FROM ROUTECONTROL RC, PLANT, COUNTRY, CURRENCY " +
                    "    , ROUTE left outer join DEPOT on DEPOT.DEPOT_ID = ROUTE.DEPOT_ID " +
                    "\t           left outer join EMPLOYEE on ROUTE.DRIVER_ID = EMPLOYEE.EMPLOYEE_ID and ROUTE.PLANT_ID = EMPLOYEE.PLANT_ID "+
                    "   where RC.ROUTE_ID = ? and ROUTE.ROUTE_ID = RC.ROUTE_ID and  RC.DRIVINGDATE = ? and RC.PLANT_ID = PLANT.PLANT_ID AND "+
                            (excludeInvoicedRouteControl ? (" RC.INVOICESGENERATED != 3 AND ") : (""))+
                            (excludeCompletedRouteControl ? (" RC.SETTLEMENTSTATUS != 3 AND ") : (""))+
                    " PLANT.COUNTRY_ID = COUNTRY.COUNTRY_ID AND " +
                    "COUNTRY.DEFAULTCURRENCY_ID = CURRENCY.CURRENCY_ID ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeID);
            stmt.setDate(2, deliveryDate);
            rs = stmt.executeQuery();
            if (rs.next()) {
                routecontrolID = rs.getLong(1);
                routecontrol=new RouteControl(routecontrolID);
                routecontrol.setRoute(new Route(rs.getLong(2)));
                routecontrol.setRouteListPrinted("Y".equals(rs.getString(3)));
                routecontrol.setSoilTicketPrinted("Y".equals(rs.getString(4)));
                routecontrol.setInvoicesGenStatus(rs.getInt(5));
                routecontrol.setSoilcountstatus(rs.getInt(6));
                routecontrol.setSettlementstatus(rs.getInt(7));
                routecontrol.setPackingstatus(rs.getInt(8));
                routecontrol.setOriginalDrivingDate(rs.getDate(9));
                routecontrol.setDrivingDate(rs.getDate(10));
                long id11=rs.getLong(11);
                if(rs.wasNull())
                    routecontrol.setPackingDay(null);
                else
                    routecontrol.setPackingDay(new Day(id11));
                // column 12 is the constant 1 in the query, so the packing day is read from column 11
                long id12=rs.getLong(11);
                if(rs.wasNull())
                    routecontrol.setPackingDay(null);
                else
                    routecontrol.setPackingDay(new Day(id12));
                routecontrol.setOverageAmount(rs.getDouble(13));
                routecontrol.setVoucherAmount(rs.getDouble(14));
                
                /* Totals: */
                routecontrol.setTotalCashCollected(rs.getDouble(15));
                routecontrol.setTotalCodDelayed(rs.getDouble(16));
                routecontrol.setTotalCodPayThisAmnt(rs.getDouble(17));
                routecontrol.setTotalCodUndelivered(rs.getDouble(18));
                routecontrol.setTotalCodPlusAdj(rs.getDouble(19));
                routecontrol.setTotalCodMinusAdj(rs.getDouble(20));
                routecontrol.setTotalCodPreBilled(rs.getDouble(21));
                routecontrol.setTotalChargeCollections(rs.getDouble(22));
                routecontrol.setTotalChargePayThisAmnt(rs.getDouble(23));
                routecontrol.setTotalChargeUndelivered(rs.getDouble(24));
                routecontrol.setTotalChargePlusAdj(rs.getDouble(25));
                routecontrol.setTotalChargeMinusAdj(rs.getDouble(26));
                routecontrol.setTotalChargePreBilled(rs.getDouble(27));
                Time timex=rs.getTime(28);
                if(rs.wasNull())
                    routecontrol.setReturnTime(null);
                else
                    routecontrol.setReturnTime(timex);
                routecontrol.setReturnDate(rs.getDate(29));
                timex=rs.getTime(30);
                if(rs.wasNull())
                    routecontrol.setStartTime(null);
                else
                    routecontrol.setStartTime(timex);
                routecontrol.setLoadingDock(rs.getString(31));
                Time packingDate=rs.getTime(32);
                if(rs.wasNull())
                    routecontrol.setPackingDeadline(null);
                else
                    routecontrol.setPackingDeadline(packingDate);
                routecontrol.setSystemUserID(rs.getLong(33));
                routecontrol.setTimestamp(rs.getTimestamp(34));
                // The plant carries a country whose default currency holds the amount decimals
                // (column 36) and the invoice amount decimals (column 42), so callers can round
                // amounts without loading the plant.
                plant = new Plant(rs.getLong(35));
                Country country = new Country();
                Currency currency = new Currency();
                currency.setDecimals(rs.getInt(36));
                currency.setInvoiceAmountDecimals(rs.getInt(42));
                country.setDefaultCurrency(currency);
                plant.setCountry(country);
                routecontrol.setPlant(plant);
                routecontrol.getRoute().setRouteNumber(rs.getInt(37));
                routecontrol.getRoute().setDescription(rs.getString(38));
                // The depot fields are set only when the left-joined DEPOT exists.
                long depotID = rs.getLong(39);
                if (!rs.wasNull()) {
                    routecontrol.getRoute().setDepot(new Depot(depotID));
                    routecontrol.getRoute().getDepot().setCode(rs.getString(40));
                    routecontrol.getRoute().getDepot().setDescription(rs.getString(41));
                }
                routecontrol.setStraightEvenReturnStatus(rs.getInt(43));
                routecontrol.setPocketPCStatus(rs.getInt(44));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return routecontrol;
    }

    /**
     * Row-locks one route control for the rest of the transaction. The lock taken by FOR UPDATE,
     * or by the holdlock hint on other servers, stays after the result set is closed, until the
     * transaction commits or rolls back. No data is read from the result.
     */
    @Override
    public void lockRouteControl(Transaction trans,long routeControlID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // row lock: FOR UPDATE on Oracle, lock hints otherwise
            String sqlStatement = "select ROUTECONTROL_ID from ROUTECONTROL where ROUTECONTROL_ID = ? for update";
            if (!isOracleServer()) {
                sqlStatement = "select ROUTECONTROL_ID from ROUTECONTROL with (holdlock,rowlock) where ROUTECONTROL_ID = ? ";
            }
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeControlID);
            rs = stmt.executeQuery();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Tells whether the route control has a packing note of the chosen kind other than
     * packingNoteID. isDeliveryNote looks for code 30, isPackingNote for code 10, and neither for
     * code 10 or 20. Example: notes 5 and 9 match and packingNoteID is 5, so 9 gives true; if only
     * 5 matches, the result is false.
     */
    @Override
    public boolean hasRouteControlPackingNotes(Transaction trans, long routeControlID, long packingNoteID, boolean isDeliveryNote, boolean isPackingNote) throws ServerArchipelException {
        String sqlStatement = null;
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long id = 0;

        try {
            sqlStatement = "select distinct p.packingnote_id from packingnote p, routecontrol r, status s ";
            if (isDeliveryNote) {
                sqlStatement += "where s.statustype = 'PN' and s.code='30' and ";
            } else if (isPackingNote) {
                sqlStatement += "where s.statustype = 'PN' and s.code='10' and ";
            } else {
                sqlStatement += "where s.statustype = 'PN' and (s.code='10' or s.code = '20') and ";
            }
            sqlStatement += "p.status_id = s.status_id and ";
            sqlStatement += "p.routecontrol_id = r.routecontrol_id and ";
            sqlStatement += "r.routecontrol_id = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeControlID);

            rs = stmt.executeQuery();
            while (rs.next()) {
                id = rs.getLong(1);
                if (id != packingNoteID) {
                    return true;
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // This is also the result after an error, since the handler runs before falling through.
        return false;
    }

    /**
     * Recomputes the packing status of the note's route control after the note was processed, then
     * stores the whole route control.
     */
    @Override
    public void updateStatusOfRouteControlAfterProcessingNote(Transaction trans,PackingNote pn)  throws ServerArchipelException {
        RouteControl rc;

        if(pn.getRouteControl() != null) {
            rc = pn.getRouteControl();
            // load the existing route control first, to prevent overwriting with null values
            load(trans,rc);

            // Status 3 is set when no other note with code 30 exists for the route control.
            if (!hasRouteControlPackingNotes(trans,pn.getRouteControl().getID(), pn.getID(), true, false)) {
                rc.setPackingstatus(3);
            }
            // Status 4 replaces that when no other note with code 10 or 20 remains and one of
            // these holds: invoices generated is above 1, the plant setting UPDATEPACKINGSTATUS is
            // 0, or the company short name is AMM and invoices generated is 3. Example: invoices
            // generated 2 with only processed notes left gives 4; invoices generated 1 with the
            // setting at 1 keeps 3.
            int updatePackingStatusSS = AppServer.getInstance().getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "UPDATEPACKINGSTATUS"); 
            final boolean isAMM = CustomerCode.AMM.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
            if ((pn.getRouteControl().getInvoicesGenStatus() > 1 || updatePackingStatusSS == 0 || (isAMM && pn.getRouteControl().getInvoicesGenStatus() == 3)) &&
                !hasRouteControlPackingNotes(trans,pn.getRouteControl().getID(), pn.getID(), false, false)) {

                rc.setPackingstatus(4);
            }
            // The loaded object goes through the normal store, so every column is rewritten with
            // its loaded value.
            store(trans,rc);
        }
    }

    /**
     * After invoices were cancelled, resets the route list and soil ticket printed flags to N and
     * invoices generated to 1, stamping the transaction's user and the current time.
     */
    @Override
    public void updateRouteControlAfterCancelInvoice(Transaction trans,long routeControlID)  throws ServerArchipelException {
        String sqlStatement = null;
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        try {
            sqlStatement = "UPDATE ROUTECONTROL SET  ROUTELISTPRINTED =  ?,"
                    + " SOILTICKETSPRINTED = ?,"
                    + " INVOICESGENERATED = ?, "
                    + " SYSTEMUSER_ID = ?, "
                    + " TIMESTAMP = ? "
                    + " WHERE ROUTECONTROL_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, "N");
            stmt.setString(2, "N");
            stmt.setInt(3, 1);
            stmt.setLong(4, trans.getSysUserID());
            stmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(6, routeControlID);
            stmt.execute();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Writes a given packing status directly, with the audit columns and without checking note
     * counts; updateRouteControlPackingStatus(trans, rc) is the variant that derives the status.
     */
    @Override
    public void updateRouteControlPackingStatus(Transaction trans,long routeControlID, int packingStatus)  throws ServerArchipelException {
        String sqlStatement = null;
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        try {
            sqlStatement = "UPDATE ROUTECONTROL SET PACKINGSTATUS = ?, "
                    + " SYSTEMUSER_ID = ?, "
                    + " TIMESTAMP = ? "
                    + " WHERE ROUTECONTROL_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setInt(1, packingStatus);
            stmt.setLong(2, trans.getSysUserID());
            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(4, routeControlID);
            stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Lists route controls in the given plant, ordered by route number and date, where the
     * customer has a stop, the packing status is not 4, and a packing note with status code 10 or
     * 20 is processed by business unit buID.
     */
    @Override
    public ArrayList getOutstandingRecords(Transaction trans,long customerID, long plantID, long buID) throws ServerArchipelException {
        String sqlStatement = null;
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList();
        try {
            // Status ids are looked up by type PN and code, for the session locale, before
            // binding.
            long statusPNNew = AppServer.getInstance().getStatusID("PN", "10", getSession().getLocale());
            long statusPNInProgress = AppServer.getInstance().getStatusID("PN", "20", getSession().getLocale());

            sqlStatement  =  "SELECT DISTINCT ROUTECONTROL.ROUTECONTROL_ID, ROUTE.ROUTENUMBER, ROUTECONTROL.DRIVINGDATE "
                    + "FROM ROUTE, STOP, ROUTECONTROL, PACKINGNOTE PN WHERE STOP.CUSTOMER_LINK_ID = ? AND STOP.ROUTECONTROL_ID = ROUTECONTROL.ROUTECONTROL_ID AND "
                    + "ROUTECONTROL.PACKINGSTATUS <> ? AND PN.ROUTECONTROL_ID = ROUTECONTROL.ROUTECONTROL_ID AND "
                    + "PN.STATUS_ID in (?, ?) AND PN.PROCESSBUSINESSUNIT_ID = ? AND ROUTE.ROUTE_ID = ROUTECONTROL.ROUTE_ID AND "
                    + "ROUTE.PLANT_ID = ? ORDER BY  ROUTE.ROUTENUMBER, ROUTECONTROL.DRIVINGDATE ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setInt(2, 4);
            stmt.setLong(3, statusPNNew);
            stmt.setLong(4, statusPNInProgress);
            stmt.setLong(5, buID);
            stmt.setLong(6, plantID);

            rs = stmt.executeQuery();
            while (rs.next()) {
                RouteControl rc = new RouteControl(rs.getLong(1));
                rc.setRoute(new Route());
                rc.getRoute().setRouteNumber(rs.getInt(2));
                rc.setDrivingDate(rs.getDate(3));
                al.add(rc);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
        return al;
    }

    /**
     * Lists route controls with packing status above 0 that hold packing notes for the customer,
     * found through distribution point and department, with invoice business unit buID, no invoice
     * header yet, status code 30, 10 or 20, and at least one line.
     */
    @Override
    public ArrayList getOutstandingNotInvoicedRecords(Transaction trans,
                                                      long customerID,
                                                      long buID) throws ServerArchipelException {
        String sqlStatement = null;
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        ArrayList al = new ArrayList();
        RouteControl rc = null;

        try {

            long statusPNNew = AppServer.getInstance().getStatusID("PN", "10", getSession().getLocale());

            long statusPNInProgress = AppServer.getInstance().getStatusID("PN", "20", getSession().getLocale());

            long statusPNProcessed = AppServer.getInstance().getStatusID("PN", "30", getSession().getLocale());

            sqlStatement =
                    "SELECT ROUTECONTROL.ROUTECONTROL_ID, " +
                            "ROUTE.ROUTENUMBER, " +
                            "ROUTECONTROL.DRIVINGDATE, " +
                            "ROUTE.DESCRIPTION " +
                            "FROM ROUTE, ROUTECONTROL " +
                            "WHERE ROUTE.ROUTE_ID = ROUTECONTROL.ROUTE_ID " +
                            "AND ROUTECONTROL.PACKINGSTATUS > 0 " +
                            "AND ROUTECONTROL.ROUTECONTROL_ID in (select PACKINGNOTE.ROUTECONTROL_ID " +
                            "FROM PACKINGNOTE, DISTRIBUTIONPOINT, DEPARTMENT, PACKINGNOTELINE " +
                            "WHERE INVOICEBUSINESSUNIT_ID = ? " +
                            "and nvl(INVOICEHEADER_ID, 0) = 0 " +
                            "AND  PACKINGNOTE.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID " +
                            "AND  DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID " +
                            "AND  DEPARTMENT.CUSTOMER_ID = ? " +
                            "and PACKINGNOTE.STATUS_ID in (?, ?, ?) " +
                            "AND PACKINGNOTELINE.PACKINGNOTE_ID = PACKINGNOTE.PACKINGNOTE_ID)  " +
                            " order by ROUTE.ROUTENUMBER, ROUTECONTROL.DRIVINGDATE ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, buID);
            stmt.setLong(2, customerID);
            stmt.setLong(3, statusPNProcessed);
            stmt.setLong(4, statusPNNew);
            stmt.setLong(5, statusPNInProgress);

            rs = stmt.executeQuery();

            while (rs.next()) {
                rc = new RouteControl(rs.getLong(1));
                rc.setRoute(new Route());
                rc.getRoute().setRouteNumber(rs.getInt(2));
                rc.setDrivingDate(rs.getDate(3));
                rc.getRoute().setDescription(rs.getString(4));
                al.add(rc);
            }

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return al;
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
            }
        }

        return al;
    }

    /**
     * Fills the DTO's four counters with the route control's packing note counts for status codes
     * 10, 20, 30 and 40, in that order. It uses one select from dual whose four subselects each
     * bind the same id, and does nothing when the DTO reports that its counters are already
     * updated.
     */
    private void loadRouteControlPackingNoteStatus(Transaction trans, long routeControlID, DTORouteControlPackingStatus dtoRouteControlPackingStatus) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;

        try {

            if (!dtoRouteControlPackingStatus.isCounterUpdated()) {

                sqlStatement = "select " +
                        "(select count(p.packingnote_id) from packingnote p, routecontrol r, status s where p.status_id = s.status_id and p.routecontrol_id = r.routecontrol_id and r.routecontrol_id = ? and s.code = 10)," +
                        "(select count(p.packingnote_id) from packingnote p, routecontrol r, status s where p.status_id = s.status_id and p.routecontrol_id = r.routecontrol_id and r.routecontrol_id = ? and s.code = 20)," +
                        "(select count(p.packingnote_id) from packingnote p, routecontrol r, status s where p.status_id = s.status_id and p.routecontrol_id = r.routecontrol_id and r.routecontrol_id = ? and s.code = 30)," +
                        "(select count(p.packingnote_id) from packingnote p, routecontrol r, status s where p.status_id = s.status_id and p.routecontrol_id = r.routecontrol_id and r.routecontrol_id = ? and s.code = 40) from dual";

                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, routeControlID);
                stmt.setLong(2, routeControlID);
                stmt.setLong(3, routeControlID);
                stmt.setLong(4, routeControlID);

                rs = stmt.executeQuery();

                if (rs.next()) {
                    dtoRouteControlPackingStatus.updateCounters(rs.getInt(1),
                            rs.getInt(2),
                            rs.getInt(3),
                            rs.getInt(4));
                }

            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * A route control can be invoiced for a business unit when it already has an invoice of that
     * unit or has no invoice at all; invoices only of other units give false. This is the same
     * rule as the checkInvoiceBU filter of the list statements.
     */
    @Override
    public boolean canInvoiceForBU(Transaction trans, long routeControlID, long buID) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long id = 0;
        String sqlStatement;

        try {
            sqlStatement = "select count(*) from INVOICEHEADER where Routecontrol_Id = ? and Invoicebusinessunit_Id = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeControlID);
            stmt.setLong(2, buID);

            rs = stmt.executeQuery();

            if (rs.next()) {
                if (rs.getInt(1) > 0) {
                    return true;
                }
            }

            // The first statement and result set are closed before the variables are reused; the
            // finally block closes only the second pair.
            rs.close();
            stmt.close();
            sqlStatement = "select count(*) from INVOICEHEADER where Routecontrol_Id = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeControlID);

            rs = stmt.executeQuery();

            if (rs.next()) {
                if (rs.getInt(1) == 0) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }

    }

    /**
     * True when the route control still waits for the pocket PC import: pocket PC status 1 or 3,
     * or status 0 while its driver number belongs to an employee with a PDA number other than 0 or
     * a mobile device. The result is true only for a count of exactly 1; errors give false.
     */
    @Override
    public boolean isRouteControlNotImportedFromPocketPC(Transaction trans, long routeControlID) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;

        try {

            stmt = con.prepareStatement("select count(rc.routecontrol_id) " +
                    "\tfrom routecontrol rc " +
                    "\twhere ((exists (select e.employee_id from employee e" +
                    "                    where rc.drivernumber = e.employeenumber and (e.pdanumber != 0 or e.mobiledevice_id is not null)) and " +
                    "\t\t\t\t  rc.pocketpcstatus = 0) or " +
                    "\t\t\t\trc.pocketpcstatus = 1 or      " +
                    " rc.pocketpcstatus = 3) and " +
                    "\t\t\t\trc.routecontrol_id = ?");

            stmt.setLong(1, routeControlID);

            rs = stmt.executeQuery();
            rs.next();
            result = rs.getInt(1) == 1 ? true : false;


        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return result;
    }

    /**
     * Moves the settlement status from 1 to 2 in one conditional update; when the current status
     * is not 1, nothing changes and no error is raised.
     */
    @Override
    public void updateRouteControlSettlementStatusInProgress(Transaction trans, long routeControlID) throws ServerArchipelException {
        String sqlStatement = null;
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;

        try {
            sqlStatement = "UPDATE ROUTECONTROL SET " +
                    "SETTLEMENTSTATUS = ?, " +
                    " SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
                    " WHERE ROUTECONTROL_ID = ? " +
                    "AND SETTLEMENTSTATUS = ? ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setInt(1, 2);
            stmt.setLong(2, trans.getSysUserID());
            stmt.setTimestamp(3, new java.sql.Timestamp(System.currentTimeMillis()));
            stmt.setLong(4, routeControlID);
            stmt.setInt(5, 1);

            stmt.executeUpdate();

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Route controls with pocket PC status 3 for an employee number in a plant, oldest driving
     * date first. Each row is loaded fully with its route info, then the driver name and truck
     * description from this query are set on the objects.
     */
    @Override
    public ArrayList getRouteControlforPDA(Transaction trans, long employeeNr, long plantID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;
        ArrayList a1 = null;
        try {

            // The plant id is bound four times: for the TRUCK join, the employee and the route
            // control.
            stmt = con.prepareStatement("select rc.routecontrol_id, e.name, t.description  from routecontrol rc " +
                    "  \n left outer join truck t on rc.truckcode = t.code and t.plant_id = ? " +
                    " , employee e  " +
                    " where rc.drivernumber = ? and rc.pocketpcstatus = 3  " +
                    " and e.employeenumber = rc.drivernumber " +
                    " and  e.plant_id = ? " +
                    " and rc.plant_id = ? " +
                    " order by rc.drivingdate ");

            stmt.setLong(1, plantID);
            stmt.setLong(2, employeeNr);
            stmt.setLong(3, plantID);
            stmt.setLong(4, plantID);

            rs = stmt.executeQuery();

            a1 = new ArrayList(rs.getFetchSize());
            RouteControl rc;
            while (rs.next()) {
                rc = new RouteControl(rs.getLong(1));
                // The name and description below go onto the driver and truck that the load
                // produced, when present.
                loadInfo(trans, rc);
                pdRoute.loadInfo(trans, rc.getRoute());
                if (rc.getDriver() != null) {
                    rc.getDriver().setName(rs.getString(2));
                }
                if (rc.getTruck() != null) {
                    rc.getTruck().setDescription(rs.getString(3));
                }
                a1.add(rc);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return a1;
    }

    /**
     * mark/unmark for transfer to pocketPC.
     *
     * @param trans
     * @param routeControlID
     * @param option
     * @throws ServerArchipelException
     */
    @Override
    public void updateMarkTransfer(Transaction trans, long routeControlID, int option, boolean packingNoteObligated, boolean hasOnlyPickStops) throws ServerArchipelException {
        // option 1 marks a route control for pocket PC transfer, option 2 unmarks it, and any
        // other value moves pocket PC status 1 to 3. Each update depends on the current status, so
        // calling it on a route control in another state changes nothing.
        String sqlStatement = null;
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmtSDL = null;
        PreparedStatement stmtPLPC = null;
        PreparedStatement stmtDelete = null;
        ResultSet rs = null;
        ResultSet rsSDL = null;
        ResultSet rsPLPC = null;

        try {
            if (option == 1) {

                // On BDE, marking first deletes stops that have no packing note, straight even
                // return or invoice and fail the product list checks below, but only when the
                // route control has pocket PC status 0 and packing status 2 or more.
                if (hasBDE()) {

                    sqlStatement = "SELECT  DRIVINGDATE " +
                            " FROM ROUTECONTROL " +
                            " WHERE ROUTECONTROL_ID = ? and POCKETPCSTATUS = 0 and PACKINGSTATUS >=2 ";

                    stmt = con.prepareStatement(sqlStatement);

                    stmt.setLong(1, routeControlID);
                    rs = stmt.executeQuery();

                    java.sql.Date drivingDate;
                    if (rs.next()) {

                        drivingDate = rs.getDate(1);
                        // The first statement and result set are closed before the variables are
                        // reused for the stop query.
                        DbUtils.close(stmt);
                        DbUtils.close(rs);

                        //stops of the route control without packing note, straight even return or invoice
                        sqlStatement = " select stop_id from stop s " +
                                " where s.routestop_id is not null and s.status <> 1 and s.routecontrol_id = ? and \n" +
                                " not exists (select pn.packingnote_id from packingnote pn where pn.routecontrol_id = ? and pn.stop_id = s.stop_id ) and \n" +
                                " not exists (select sr.straightevenreturn_id  from straightevenreturn sr  where sr.stop_id = s.stop_id )  and not exists (select ih.stop_id\n" +
                                " from invoiceheader ih\n" +
                                " where ih.stop_id = s.stop_id)";
                        stmt = con.prepareStatement(sqlStatement);
                        stmt.setLong(1, routeControlID);
                        stmt.setLong(2, routeControlID);

                        rs = stmt.executeQuery();

                        // Checks whether the stop's customer has a product list entry with delayed
                        // even exchange and a soil count method that is active on the driving
                        // date: active date on or before it, inactive date after it.
                        stmtPLPC =
                                con.prepareStatement("select plpc.productlistpercustomer_id  from  \n" +
                                        "                 productlistpercustomer plpc, stop s  where \n" +
                                        "                 s.stop_id = ? and plpc.customer_id = s.customer_link_id and\n" +
                                        "                  plpc.delayedevenexchange <> 0 and plpc.soilcountmethod <>0 and\n" +
                                        "                  plpc.dateactive <= ? and plpc.dateinactive > ?   ");

                        stmtPLPC.setDate(2, drivingDate);
                        stmtPLPC.setDate(3, drivingDate);

                        // The size definition coded "*" widens the match to wildcard sizes. If it
                        // cannot be found, the id stays -1, and both the extra clause and its bind
                        // are left out.
                        long sizestar_id = -1;
                        try {
                            sizestar_id = HelperService.getIDByCode(trans, "SIZEDEFINITION", "CODE",
                                    "SIZEDEFINITION_ID", "*");
                        } catch (Exception e) {
                            sizestar_id = -1;
                        }

                        String sqlStatementSDL = "select sdl.standarddeliveryline_id  from " +
                                "    productlistpercustomer plpc, productlistperdistribpoint plpd, \n" +
                                "    standarddeliveryline sdl, stop s  where \n" +
                                "    s.stop_id = ? and plpc.customer_id = s.customer_link_id and plpc.delayedevenexchange <> 0 and \n" +
                                "    plpc.dateactive <= ? and plpc.dateinactive > ? and     plpc.soilcountmethod <> 0  and  plpc.product_id = plpd.product_id and \n" +
                                "    plpc.finishingmethod_id = plpd.finishingmethod_id and \n";
                        if (sizestar_id != -1L) {
                            sqlStatementSDL += "    (plpc.sizedefinition_id = plpd.sizedefinition_id or plpc.sizedefinition_id = ?) and \n";
                        } else {
                            sqlStatementSDL += "    (plpc.sizedefinition_id = plpd.sizedefinition_id ) and \n";
                        }

                        sqlStatementSDL += "    sdl.productlistperdistribpoint_id = plpd.productlistperdistribpoint_id and \n" +
                                "    sdl.productlistpercustomer_id = plpc.productlistpercustomer_id and \n" +
                                "    sdl.dateactive <= ? and sdl.dateinactive > ? ";

                        stmtDelete = con.prepareStatement("delete stop where stop_id = ? ");
                        stmtSDL = con.prepareStatement(sqlStatementSDL);

                        // Parameter 1 of both per-stop statements is the stop id, set inside the
                        // loop; the date parameters are set once here. With the wildcard size, the
                        // delivery line dates move from positions 4-5 to 5-6.
                        stmtSDL.setDate(2, drivingDate);
                        stmtSDL.setDate(3, drivingDate);
                        int idx = 4;
                        if (sizestar_id != -1L) {
                            stmtSDL.setLong(idx++, sizestar_id);
                        }
                        stmtSDL.setDate(idx++, drivingDate);
                        stmtSDL.setDate(idx++, drivingDate);

                        StandardDeliveryLine sdl;

                        while (rs.next()) {
                            long stopid = rs.getLong(1);
                            //first verifies that plpc is delayedeven exchange or not
                            stmtPLPC.setLong(1, stopid);

                            if (rsPLPC != null) {
                                rsPLPC.close();
                            }
                            rsPLPC = stmtPLPC.executeQuery();

                            // With no qualifying product list entry the stop is deleted, a failure
                            // is only logged, and the next stop is checked.
                            if (!rsPLPC.next()) {
                                //not delayedeven delete
                                try {
                                    stmtDelete.setLong(1, stopid);
                                    stmtDelete.executeUpdate();
                                } catch (Exception e) {
                                    ExceptionHandlerServer.handleWithLogOnly(e, "");
                                }
                                continue;
                            }
                            //now verifies if at least one sdl with timing stop is valid
                            stmtSDL.setLong(1, stopid);

                            if (rsSDL != null) {
                                rsSDL.close();
                            }
                            rsSDL = stmtSDL.executeQuery();


                            // Once plpcValid is false it never returns to true, so the first
                            // delivery line decides: if it has no year-week, week or date stop on
                            // the driving date, the stop is kept; otherwise, or with no line at
                            // all, it is deleted.
                            boolean plpcValid = true;
                            boolean deleteStop = true;
                            while (rsSDL.next() && deleteStop) {
                                sdl = new StandardDeliveryLine(rsSDL.getLong(1));
                                sdl.setTemporaryDeliveryStops(pdTemporaryDeliveryStop.loadAll(trans, sdl.getID()));

                                if (sdl.hasYearWeekStop(drivingDate) || sdl.hasWeekStop(drivingDate) || sdl.hasDateStop(drivingDate)) {
                                    plpcValid = false;
                                }
                                if (plpcValid) {
                                    deleteStop = false;
                                }
                            }

                            // Failures of this delete are caught and not reported.
                            if (deleteStop) {
                                //delete stop
                                try {
                                    stmtDelete.setLong(1, stopid);
                                    stmtDelete.executeUpdate();
                                } catch (Exception e) {
                                    ;
                                }
                            }
                        }
                    }
                }

                // Marking needs pocket PC status 0 and, unless the route control has only pick
                // stops or packing notes are not required, packing status 2 or more.
                sqlStatement = "UPDATE ROUTECONTROL SET " +
                        "POCKETPCSTATUS = 3, " +
                        " SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
                        " WHERE ROUTECONTROL_ID = ? and POCKETPCSTATUS = 0 " + //only available to mark
                        ((!hasOnlyPickStops && packingNoteObligated) ? "and PACKINGSTATUS >=2 " : "");//for marking, packing status should be at least 2

            } else if (option == 2) {
                sqlStatement = "UPDATE ROUTECONTROL SET " +
                        "POCKETPCSTATUS = 0, " +
                        " SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
                        " WHERE ROUTECONTROL_ID = ? and POCKETPCSTATUS = 3";  // only available to unmark
            } else {
                //any other option
                sqlStatement = "UPDATE ROUTECONTROL SET " +
                        "POCKETPCSTATUS = 3, " +
                        " SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
                        " WHERE ROUTECONTROL_ID = ? and POCKETPCSTATUS = 1"; // only available to set in progress (3)
            }

            // The BDE branch may have left stmt open, so it is closed before stmt is reused for
            // the update.
            DbUtils.close(stmt);

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, trans.getSysUserID());
            stmt.setTimestamp(2, new java.sql.Timestamp(System.currentTimeMillis()));
            stmt.setLong(3, routeControlID);
            stmt.executeUpdate();

        } catch (RuntimeException e) {
            // Runtime exceptions are passed on unchanged; checked ones go to the handler.
            throw e;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmtDelete);
            DbUtils.close(stmtSDL);
            DbUtils.close(stmtPLPC);
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * @param trans
     * @param routeID
     * @return all routecontrols for a route whose packing status is not 4, or null if there are none
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList getNotCompletePackingRouteControls(Transaction trans, long routeID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList result = null;

        try {
            String sqlStmt = "select rc.routecontrol_id, rc.drivingdate from routecontrol rc where rc.route_id = ? and rc.packingstatus <> 4 ";

            stmt = con.prepareStatement(sqlStmt);

            RouteControl rc = null;
            stmt.setLong(1, routeID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                rc = new RouteControl(rs.getLong(1));
                rc.setDrivingDate(rs.getDate(2));
                // The list is created only on the first row, which is why the result is null
                // rather than empty when nothing matches.
                if (result == null) {
                    result = new ArrayList();
                }
                result.add(rc);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return result;
    }

    /**
     * @param trans
     * @param routeID
     * @param minDrivingDate
     * @return the first routecontrol of the route driving on or after minDrivingDate, or null
     * @throws ServerArchipelException
     */
    @Override
    public RouteControl getRCForOptimizingStatus(Transaction trans, long routeID, java.sql.Date minDrivingDate) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        RouteControl rc = null;
        try {

            String sqlStmt = "select rc.routecontrol_id \n" +
                    " from routecontrol rc, route r \n" +
                    " where rc.route_id = r.route_id \n" +
                    "       and rc.drivingdate >= ? \n" +
                    "       and r.route_id = ? \n" +
                    " order by rc.drivingdate asc ";
            stmt = con.prepareStatement(sqlStmt);

            stmt.setDate(1, minDrivingDate);
            stmt.setLong(2, routeID);

            rs = stmt.executeQuery();

            // Only the first row in ascending driving date order is used, giving the nearest route
            // control on or after minDrivingDate, loaded through loadInfo.
            if (rs.next()) {
                rc = new RouteControl(rs.getLong(1));
                loadInfo(trans, rc);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return rc;
    }

	/**
	 * Sets the export date to today and commits the given transaction itself, or rolls it back on
	 * error. Both act on all the work done so far in the caller's transaction, not only on this
	 * update.
	 */
	@Override
	public void updateExportDate(Transaction trans, long routeControlID) throws ServerArchipelException {
		String sqlStatement = null;
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try {
			sqlStatement = "UPDATE ROUTECONTROL SET EXPORTDATE = ?,  SYSTEMUSER_ID = ?, TIMESTAMP = ?  WHERE ROUTECONTROL_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, new java.sql.Date(System.currentTimeMillis()));
			stmt.setLong(2, trans.getSysUserID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, routeControlID);
			stmt.executeUpdate();
			trans.commit();
		} catch (Exception ex) {
			trans.rollback();
			ExceptionHandlerServer.handle(ex);
			return;
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Counts stops with status 0, 3 or 4 that have no route stop or a route stop type other than
	 * 1, the same filter as the BDE list column. count(*) always yields one row, so the result of
	 * next() is not checked.
	 */
	public int getNumberOfStops(Transaction trans, long routeControlID) throws ServerArchipelException {
		String sqlStatement = null;
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int result = 0;

		try {
			sqlStatement = "select count(*) "
					+ "from stop st "
					+ "     left outer join routestop rs on st.routestop_id = rs.routestop_id "
					+ "where st.RouteControl_ID = ? "
					+ "and st.status in (0, 3, 4) "
					+ "      and (nvl(st.routestop_id, 0) = 0 or rs.stoptype <> 1) ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			rs = stmt.executeQuery();
			rs.next();
			result = rs.getInt(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}

	/**
	 * Counts the part of those stops that have a soil count or inscan start date.
	 */
	public int getStopsInProgress(Transaction trans, long routeControlID) throws ServerArchipelException {
		String sqlStatement = null;
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int result = 0;

		try {
			sqlStatement = "(select count(*) "
					+ "from stop st "
					+ "left outer join routestop rs on st.routestop_id = rs.routestop_id "
					+ "where st.RouteControl_ID = ? "
					+ "and st.status in (0, 3, 4) "
					+ "and (nvl(st.routestop_id, 0) = 0 or rs.StopType <> 1 ) "
					+ "and (st.SoilCountStartDate is not null or st.InscanStartDate is not null) "
					+ ") ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			rs = stmt.executeQuery();
			rs.next();
			result = rs.getInt(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}

	/**
	 * Runs the two counts separately and returns the integer percentage: 8 stops with 3 in
	 * progress gives 37. If the first count fails, nos stays 0 and the result is 0.
	 */
	public int getPercentage(Transaction trans, long routeControlID) throws ServerArchipelException {
		String sqlStatement = null;
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		int nos = 0;
		int sip = 0;
		int result = 0;

		try {
			sqlStatement =
					"select count(*)"
							+ "from stop st "
							+ "     left outer join routestop rs on st.routestop_id = rs.routestop_id "
							+ "where st.RouteControl_ID = ? "
							+ "and st.status in (0, 3, 4) "
							+ "      and (nvl(st.routestop_id, 0) = 0 or rs.stoptype <> 1) ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			rs = stmt.executeQuery();
			rs.next();
			nos = rs.getInt(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		try {
			sqlStatement =
					"(select count(*) "
							+ "from stop st "
							+ "left outer join routestop rs on st.routestop_id = rs.routestop_id "
							+ "where st.RouteControl_ID = ? "
							+ "and st.status in (0, 3, 4) "
							+ "and (nvl(st.routestop_id, 0) = 0 or rs.StopType <> 1 ) "
							+ "and (st.SoilCountStartDate is not null or st.InscanStartDate is not null) "
							+ ") ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			rs = stmt.executeQuery();
			rs.next();
			sip = rs.getInt(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		if (nos == 0) {
			result = 0;
		} else {
			result = 100 * sip / nos;
		}
		return result;
	}

	/**
	 * -1 means no soil count line filter.
	 */
	@Override
	public RouteControl getRouteControlforPDA(Transaction trans, String plantCode, String mobileCode) throws ServerArchipelException {

		return getRouteControlforPDA(trans, plantCode, mobileCode, -1);
	}

	/**
	 * Finds the route control of the driver whose employee carries the given mobile device, with
	 * plant and device matched by code and pocket PC status 1. With a soil count line id, the
	 * route control's driving date must also equal the count date of that line's soil count.
	 */
	@Override
	public RouteControl getRouteControlforPDA(Transaction trans, String plantCode, String mobileCode, long soilCountLineID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		RouteControl rc = null;

		try {

			stmt = con.prepareStatement(
					"  select rc.routecontrol_id \n" +
							"                 from routecontrol rc, plant p,\n" +
							"                      mobiledevice md, employee e \n"
							+ (soilCountLineID != -1 ?
									" , soilcount sc, soilcountline scl "
									: ""
							) +
							"                 where \n" +
							"                      md.plant_id = p.plant_id and\n" +
							"                      e.plant_id = p.plant_id and\n" +
							"                      e.mobiledevice_id = md.mobiledevice_id and\n" +
							"                      p.code = ? and \n" +
							"                      md.code = ? and\n" +
							"                      rc.pocketpcstatus = " + 1 + " and\n" +

							"                      e.employeenumber = rc.drivernumber  \n"
							+
							(soilCountLineID != -1 ?
									" and rc.drivingdate = sc.countdate and \n" +
											"                sc.soilcount_id = scl.soilcount_id and \n" +
											"                scl.soilcountline_id = ?  "
									: "") +
							"                 order by rc.drivingdate "
			);

			// Placeholders in text order: plant code, mobile code, and the soil count line id when
			// given.
			int i = 1;

			stmt.setString(i++, plantCode);
			stmt.setString(i++, mobileCode);

			if (soilCountLineID != -1) stmt.setLong(i++, soilCountLineID);

			rs = stmt.executeQuery();
			// the last route control in driving date order wins
			while (rs.next()) {
				rc = new RouteControl(rs.getLong(1));
				loadInfo(trans, rc);
				pdRoute.loadInfo(trans, rc.getRoute());

			}
		} catch (Exception e) {
			// On any error null is returned, even if an earlier row was already loaded.
			rc = null;
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return rc;
	}

	/**
	 * Reads truck and stock room info per route control from the V_STOCKROOMPERROUTE view.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public ArrayList getCollectionFromVStockRoomPerRoute(Transaction trans, ArrayList routeControlIds) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		try {
			String sqlString = " SELECT ROUTECONTROL_ID, ROUTE_ID, ROUTENUMBER,  PRINTPICKLISTRSC, TRUCKCODE, TRUCK_ID, "
					+
					"  STOCKROOM_ID, STOCKROOMLOCATION_ID, MANAGEDBYBU_ID, STOCKROOM_CODE, STOCKROOM_NAME "
					+
					" FROM V_STOCKROOMPERROUTE  ";
			// ABSUtil.prepareConditionsForOptimizedSqlIn writes the id condition into the text, so
			// no binds follow. An empty list adds no WHERE, and the whole view is read.
			if (routeControlIds.size() > 0) {
				sqlString += " WHERE " + ABSUtil.prepareConditionsForOptimizedSqlIn("ROUTECONTROL_ID", routeControlIds);
			}
			stmt = con.prepareStatement(sqlString);
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				int idx = 1;
				VStockRoomPerRoute vStockRoomPerRoute = new VStockRoomPerRoute();
				vStockRoomPerRoute.setRouteControl(new RouteControl(rs.getLong(idx++)));
				vStockRoomPerRoute.setRoute(new Route(rs.getLong(idx++)));
				vStockRoomPerRoute.getRoute().setRouteNumber(rs.getInt(idx++));
				vStockRoomPerRoute.getRoute().setPrintPickListRSC("Y".equals(rs.getString(idx++)));
				vStockRoomPerRoute.getRouteControl().setTruckcode(rs.getString(idx++));
				vStockRoomPerRoute.setTruck(new Truck(rs.getLong(idx++)));
				long idStockRoom = rs.getLong(idx++);
				if (!rs.wasNull()) {
					vStockRoomPerRoute.getTruck().setStockRoom(new StockRoom(idStockRoom));
				} else {
					vStockRoomPerRoute.getTruck().setStockRoom(null);
				}
				long idStockRoomLocation = rs.getLong(idx++);
				if (!rs.wasNull()) {
					vStockRoomPerRoute.getTruck().setStockRoomLocation(new StockRoomLocation(idStockRoomLocation));
				} else {
					vStockRoomPerRoute.getTruck().setStockRoomLocation(null);
				}

				// Stock room details are read only when there is a stock room; otherwise the three
				// positions are skipped so that idx stays in step with the select list.
				if (vStockRoomPerRoute.getTruck().getStockRoom() != null) {
					vStockRoomPerRoute.getTruck().getStockRoom().setManagedByBU(new BusinessUnit(rs.getLong(idx++)));
					vStockRoomPerRoute.getTruck().getStockRoom().setCode(rs.getString(idx++));
					vStockRoomPerRoute.getTruck().getStockRoom().setName(rs.getString(idx++));
				} else {
					idx++;
					idx++;
					idx++;

				}

				al.add(vStockRoomPerRoute);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Changes the sorting status for a list of route control ids, only where the current status is
	 * the expected one, then commits or rolls back the given transaction itself.
	 */
	@Override
	public void updateRouteControlSortingStatus(Transaction trans, ArrayList routes, int action) throws ServerArchipelException {
		String sqlStatement = null;
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		if (routes == null || routes.size() == 0)
			return;
		Iterator it = routes.iterator();
		StringBuilder result = new StringBuilder("");
		while (it.hasNext()) {
			ABSUtil.concatenateStringsToStringBuilder(result, new String[]{((Long) it.next()) + ", "});
		}
		String routeControlIDs = result.toString();
		// Each id is appended with ", " and the last two characters are cut, so ids 4 and 7 give
		// "4, 7". The ids are cast to Long, so the list must hold Long values.
		routeControlIDs = routeControlIDs.substring(0, routeControlIDs.length() - 2);
		try {
			sqlStatement = "UPDATE ROUTECONTROL SET SORTINGSTATUS = ?,  SYSTEMUSER_ID = ?, TIMESTAMP = ?  WHERE SORTINGSTATUS = ? AND  ROUTECONTROL_ID in (" + routeControlIDs + ")";

			stmt = con.prepareStatement(sqlStatement);
			// parameter 1 is the new sorting status, parameter 4 the expected current one
			switch (action) {
				// action 0 sets 0 to 1, action 1 sets 1 to 0, and action 2 sets 2 to 1; rows not
				// in the expected status are left alone. Other action values leave placeholders 1
				// and 4 unset.
				case 0:
					stmt.setLong(1, 1L);
					stmt.setLong(4, 0L);
					break;
				case 1:
					stmt.setLong(1, 0L);
					stmt.setLong(4, 1L);
					break;
				case 2:
					stmt.setLong(1, 1L);
					stmt.setLong(4, 2L);
					break;
				default:
			}
			stmt.setLong(2, trans.getSysUserID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.executeUpdate();
			trans.commit();
		} catch (Exception ex) {
			trans.rollback();
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Finds the next route control strictly after drivingDate for a route number in a plant that
	 * is still open for settlement (status 1) with pocket PC status 0 or 3, and loads it; the
	 * earliest such date is taken.
	 */
	@Override
	public RouteControl getRouteForMoveInvoice(Transaction trans, long plantID, Date drivingDate, long routeNumber) throws ServerArchipelException {
		String sqlStatement = null;
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		RouteControl rc = null;

		try {
			sqlStatement = "select rc.ROUTECONTROL_ID from ROUTECONTROL rc, ROUTE r where r.ROUTE_ID=rc.ROUTE_ID and rc.SETTLEMENTSTATUS = 1 and rc.PLANT_ID = ? and rc.DRIVINGDATE > ? and r.ROUTENUMBER = ? and (rc.POCKETPCSTATUS = 0 or rc.POCKETPCSTATUS = 3) order by rc.DRIVINGDATE asc";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, plantID);
			stmt.setDate(2, drivingDate);
			stmt.setLong(3, routeNumber);
			rs = stmt.executeQuery();
			if (rs.next()) {
				rc = new RouteControl(rs.getLong(1));
				loadInfo(trans, rc);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return rc;
	}

	/**
	 * Returns only the ids, as Long objects, of the route controls matching the criteria.
	 */
	@Override
	public ArrayList getCollectionForSettleWebCatalogRoutes(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlStatement = " SELECT A.ROUTECONTROL_ID " +
					" FROM ROUTECONTROL A, ROUTE " +
					" WHERE ROUTE.ROUTE_ID = A.ROUTE_ID ";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			Long id = null;
			while (rs.next()) {
				id = rs.getLong(1);
				al.add(id);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Defaults: route controls where the customer already has a stop are left out, and no existing
	 * stop is required.
	 */
	@Override
	public ArrayList getAllRouteControlsForSpecialOrders(Transaction trans, SelectionCriteria sc, long cust_id, long route_id) throws ServerArchipelException {
		return getAllRouteControlsForSpecialOrders(trans, sc, cust_id, route_id, false, false);
	}

	/**
	 * Route controls of the session plant with settlement status 1 and pocket PC status other than
	 * 1, for placing special orders for one customer; each is loaded with its route info.
	 */
	@Override
	public ArrayList getAllRouteControlsForSpecialOrders(Transaction trans, SelectionCriteria sc, long cust_id, long route_id, boolean assignRoute, boolean manualInvoice)
			throws ServerArchipelException {

		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		try {
			con = trans.getConnection();
			stmt = null;
			rs = null;

			// Without assignRoute, route controls where the customer already has a stop with
			// status 1, 2 or 4 are left out; with manualInvoice, the customer must have a stop
			// with status 0, 3 or 4.
			String sqlStatement = " SELECT DISTINCT R.ROUTE_ID,\n" +
					"                R.ROUTENUMBER,\n" +
					"                R.DESCRIPTION,\n" +
					"                A.Routecontrol_Id,\n" +
					"                A.Drivingdate\n" +
					"  FROM ROUTE R, ROUTECONTROL A \n" +
					" WHERE A.ROUTE_ID = R.ROUTE_ID\n" +
					(!assignRoute ?
							"   AND NOT EXISTS (SELECT 1\n" +
									"          FROM STOP S\n" +
									"         WHERE S.ROUTECONTROL_ID = A.ROUTECONTROL_ID\n" +
									"           AND S.Customer_Link_Id = ?\n" +
									"           AND S.Status in (?, ?, ?)) "
							: "") +
					(manualInvoice ?
							" AND EXISTS (SELECT 1\n" +
									"          FROM STOP S\n" +
									"         WHERE S.ROUTECONTROL_ID = A.ROUTECONTROL_ID\n" +
									"           AND S.Customer_Link_Id = ?\n" +
									"           AND S.Status in (?, ?, ?)) "
							: ""
					) +
					"   AND A.PLANT_ID = ? \n" + // restrict to the current plant
					"   AND A.SETTLEMENTSTATUS = ? \n" +
					"   AND A.POCKETPCSTATUS <> ? \n ";

			if (route_id > -1)
				sqlStatement = sqlStatement + " AND R.ROUTE_ID = ? ";

			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);

			stmt = con.prepareStatement(sqlStatement);

			// Binding follows the text: the optional NOT EXISTS block, the optional EXISTS block,
			// plant, settlement status 1, the excluded pocket PC status 1, the optional route id,
			// then the generic conditions.
			int index = 1;
			if (!assignRoute) {
				stmt.setLong(index++, cust_id);
				stmt.setInt(index++, 1);
				stmt.setInt(index++, 2);
				stmt.setInt(index++, 4);
			}
			if (manualInvoice) {
				stmt.setLong(index++, cust_id);
				stmt.setInt(index++, 0);
				stmt.setInt(index++, 3);
				stmt.setInt(index++, 4);
			}
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
			stmt.setInt(index++, 1);
			stmt.setInt(index++, 1);
			if (route_id > -1)
				stmt.setLong(index++, route_id);
			if (sqlWhere != null) {
				doBindVariables(index, stmt, sc);
			}
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());

			while (rs.next()) {

				// loadInfo then reads the full stored row, driving date included.
				RouteControl rc = new RouteControl(rs.getLong(4));
				rc.setDrivingDate(rs.getDate(5));
				loadInfo(trans, rc);
				pdRoute.loadInfo(trans, rc.getRoute());
				al.add(rc);
			}
		} catch (SQLException e) {
			// Only SQLException is handled; exceptions from the nested loads propagate.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return al;
	}

	/**
	 * Stock room info of the route control for a route and delivery date; only the first row is
	 * used, and null is returned when there is none.
	 */
	@Override
	public VStockRoomPerRoute getRouteFromVStockRoomPerRoute(Transaction trans,
			long routeID, java.sql.Date deliveryDate)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		VStockRoomPerRoute vStockRoomPerRoute = null;
		String sqlString;
		try {

			sqlString = " SELECT V.ROUTECONTROL_ID, V.ROUTE_ID, V.ROUTENUMBER, "
					+ " V.TRUCKCODE, V.TRUCK_ID,  "
					+ " V.STOCKROOM_ID, V.STOCKROOMLOCATION_ID, V.MANAGEDBYBU_ID, V.STOCKROOM_CODE, V.STOCKROOM_NAME "
					+ " FROM V_STOCKROOMPERROUTE V, ROUTECONTROL RC  "
					+ " WHERE V.ROUTECONTROL_ID =  RC.ROUTECONTROL_ID "
					+ " AND RC.ROUTE_ID = ? "
					+ " AND RC.DRIVINGDATE = ? ";

			stmt = con.prepareStatement(sqlString);

			stmt.setLong(1, routeID);
			stmt.setDate(2, deliveryDate);

			rs = stmt.executeQuery();

			if (rs.next()) {
				int idx = 1;
				vStockRoomPerRoute = new VStockRoomPerRoute();
				vStockRoomPerRoute.setRouteControl(new RouteControl(
						rs.getLong(idx++)));
				vStockRoomPerRoute.setRoute(new Route(rs.getLong(idx++)));
				vStockRoomPerRoute.getRoute().setRouteNumber(rs.getInt(idx++));
				vStockRoomPerRoute.getRouteControl()
						.setTruckcode(rs.getString(idx++));
				vStockRoomPerRoute.setTruck(new Truck(rs.getLong(idx++)));
				long idStockRoom = rs.getLong(idx++);
				if (!rs.wasNull()) {
					vStockRoomPerRoute.getTruck().setStockRoom(new StockRoom(idStockRoom));
				}
				else
					vStockRoomPerRoute.getTruck().setStockRoom(null);
				long idStockRoomLocation = rs.getLong(idx++);
				if (!rs.wasNull())
					vStockRoomPerRoute.getTruck().setStockRoomLocation(new StockRoomLocation(idStockRoomLocation));
				else
					vStockRoomPerRoute.getTruck().setStockRoomLocation(null);
				// The three stock room detail columns are read only when a stock room exists.
				if (vStockRoomPerRoute.getTruck().getStockRoom()!=null) {
					vStockRoomPerRoute.getTruck().getStockRoom().setManagedByBU(new BusinessUnit(rs.getLong(idx++)));
					vStockRoomPerRoute.getTruck().getStockRoom().setCode(rs.getString(idx++));
					vStockRoomPerRoute.getTruck().getStockRoom().setName(rs.getString(idx++));
				}
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return vStockRoomPerRoute;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return vStockRoomPerRoute;
	}

	/**
	 * Lighter variant by route control id: the stock room gets only its code, and the stock room
	 * location is not read.
	 */
	@Override
	public VStockRoomPerRoute getRouteFromVStockRoomPerRouteControl(
			Transaction trans, long routeControlId)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		VStockRoomPerRoute vStockRoomPerRoute = null;
		String sqlString;
		try {

			sqlString = " SELECT V.ROUTECONTROL_ID, V.ROUTE_ID, V.ROUTENUMBER, "
					+ " V.TRUCKCODE, V.TRUCK_ID,  "
					+ " V.STOCKROOM_ID, V.STOCKROOM_CODE "
					+ " FROM V_STOCKROOMPERROUTE V, ROUTECONTROL RC  "
					+ " WHERE V.ROUTECONTROL_ID =  RC.ROUTECONTROL_ID "
					+ " AND RC.ROUTECONTROL_ID = ? ";

			stmt = con.prepareStatement(sqlString);

			stmt.setLong(1, routeControlId);

			rs = stmt.executeQuery();

			if (rs.next()) {
				int idx = 1;
				vStockRoomPerRoute = new VStockRoomPerRoute();
				vStockRoomPerRoute.setRouteControl(new RouteControl(
						rs.getLong(idx++)));
				vStockRoomPerRoute.setRoute(new Route(rs.getLong(idx++)));
				vStockRoomPerRoute.getRoute().setRouteNumber(rs.getInt(idx++));
				vStockRoomPerRoute.getRouteControl()
						.setTruckcode(rs.getString(idx++));
				vStockRoomPerRoute.setTruck(new Truck(rs.getLong(idx++)));
				long idStockRoom = rs.getLong(idx++);
				if (!rs.wasNull()) {
					vStockRoomPerRoute.getTruck().setStockRoom(new StockRoom(idStockRoom));
				}
				else
					vStockRoomPerRoute.getTruck().setStockRoom(null);
				if (vStockRoomPerRoute.getTruck().getStockRoom()!=null)
					vStockRoomPerRoute.getTruck().getStockRoom().setCode(rs.getString(idx++));
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return vStockRoomPerRoute;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return vStockRoomPerRoute;
	}

	
	/**
	 * Lists route controls of the session plant with pocket PC status 2, with counts of their
	 * route assistant transactions whose status is not 2 or 4, per transaction type 1 to 5 and in
	 * total.
	 */
	@Override
	public ArrayList getImportedRouteControls(Transaction trans,
			SelectionCriteria sc) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ABSArrayList al = null;
		String sqlStatement;
		SelectionCriteria.ConditionObject co;
		boolean showPendingOnly = false;
		// Without a current business unit or plant, -1 is written into the statement as the plant
		// id.
		long plant_id = getSession().getCurrentBusinessUnit() != null
				&& getSession().getCurrentBusinessUnit().getPlant() != null ? getSession()
				.getCurrentBusinessUnit().getPlant().getID() : -1;
		try {
			sqlStatement = "SELECT A.ROUTECONTROL_ID,\n"
					+ "       A.ROUTE_ID,\n"
					+ "       A.DRIVINGDATE,\n"
					+ "       R.ROUTENUMBER,\n"
					+ "       R.DESCRIPTION,\n"
					+ "       DAY.DAYNUMBER, DAY_DESC.Description,\n"
					+ "       DEPOT.Depot_Id, DEPOT.CODE, DEPOT.DESCRIPTION,\n"
					+ "       DI.DISTRICT_ID,DI.CODE, DI.DESCRIPTION,\n"
					+ "       EMPLOYEE.Employee_Id, EMPLOYEE.EMPLOYEENUMBER, EMPLOYEE.NAME,\n"
					+ "      \n"
					+
					// New Products Pending
					"       (select count(rat.routeassistanttransaction_id)"
					+ "from routeassistanttransaction rat\n"
					+ "          where rat.routecontrol_id = A.Routecontrol_Id\n"
					+ "            and rat.status not in (2, 4)"
					+ "and rat.transactiontype = 1) newProductsPending,\n"
					+
					// Quite Products Pending
					"       (select count(rat.routeassistanttransaction_id)"
					+ "from routeassistanttransaction rat\n"
					+ "          where rat.routecontrol_id = A.Routecontrol_Id\n"
					+ "            and rat.status not in (2, 4)"
					+ "and rat.transactiontype = 2) quiteProductsPending,\n"
					+
					// Modify Quantity Pending
					"       (select count(rat.routeassistanttransaction_id)"
					+ "from routeassistanttransaction rat\n"
					+ "          where rat.routecontrol_id = A.Routecontrol_Id\n"
					+ "            and rat.status not in (2, 4)"
					+ "and rat.transactiontype = 3) modifyQuantityPending,\n"
					+
					// New Temp Stop Pending
					"       (select count(rat.routeassistanttransaction_id)"
					+ "from routeassistanttransaction rat\n"
					+ "          where rat.routecontrol_id = A.Routecontrol_Id\n"
					+ "            and rat.status not in (2, 4)"
					+ "and rat.transactiontype = 4) newTempStopsPending,\n"
					+
					// Stop Changes Pending
					"       (select count(rat.routeassistanttransaction_id)"
					+ "from routeassistanttransaction rat\n"
					+ "          where rat.routecontrol_id = A.Routecontrol_Id\n"
					+ "            and rat.status not in (2, 4)"
					+ "and rat.transactiontype = 5) stopChangesPending,\n"
					+
					// Total Pending Transactions
					"       (select count(rat.routeassistanttransaction_id)"
					+ "from routeassistanttransaction rat\n"
					+ "          where rat.routecontrol_id = A.Routecontrol_Id\n"
					+ "            and rat.status not in (2, 4)) totalPending"
					+ "                  \n" +

					"       \n"
					+ "  FROM ROUTECONTROL A, \n"
					+ "  ROUTE R left outer join DEPOT on R.DEPOT_ID = DEPOT.DEPOT_ID \n"
					+ "          left outer join EMPLOYEE on R.DRIVER_ID = EMPLOYEE.EMPLOYEE_ID\n"
					+ "          left outer join DAY_DESC DAY_DESC  on  R.DRIVINGDAY_ID = DAY_DESC.DAY_ID  AND DAY_DESC.LANGUAGE_ID = ? \n"
					+ " ,DAY, DISTRICT DI, DISTRICTPLANT DP\n"
					+ " WHERE A.ROUTE_ID = R.ROUTE_ID\n"
					+ "   AND R.DRIVINGDAY_ID = DAY.DAY_ID AND R.DISTRICT_ID = DI.DISTRICT_ID and DI.DISTRICT_ID = DP.DISTRICT_ID \n"
					+ "   AND DP.Plant_Id = R.Plant_Id\n"
					+ "   AND A.Pocketpcstatus = 2"
					+ "    AND A.PLANT_ID = "
					+ plant_id;

			// showPendingOnly is a marker condition: it is taken out of the criteria and becomes a
			// filter that requires at least one pending transaction.
			if (sc != null) {
				co = sc.getConditionForField("showPendingOnly");
				if (co != null) {
					showPendingOnly = (Boolean) co.value;
					sc.removeCondition(co);
				}
			}
			if (showPendingOnly) {
				sqlStatement = sqlStatement
						+ " AND (select count(rat.routeassistanttransaction_id)from routeassistanttransaction rat\n"
						+ "          where rat.routecontrol_id = A.Routecontrol_Id and rat.status not in (2, 4)) > 0 \n ";
			}
			// Placeholder 1 is the language of the DAY_DESC join, so the generic conditions start
			// at 2.
			int idx = 1;
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			if (sqlWhere != null)
				doBindVariables(idx, stmt, sc);
			rs = stmt.executeQuery();
			al = new ABSArrayList(ExceptionHandlerServer.getErrorLog(), rs.getFetchSize());
			RouteControl routecontrol = null;
			while (rs.next()) {
				idx = 1;
				long id = rs.getLong(idx++);
				routecontrol = new RouteControl(id);

				id = rs.getLong(idx++);
				routecontrol.setRoute(new Route(id));

				routecontrol.setDrivingDate(rs.getDate(idx++));
				routecontrol.getRoute().setRouteNumber(rs.getInt(idx++));

				routecontrol.getRoute().setDescription(rs.getString(idx++));

				routecontrol.getRoute().setDrivingDay(new Day(rs.getLong(idx++)));
				routecontrol.getRoute().getDrivingDay()
						.setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(idx++));

				// Depot and driver are optional through left joins; when either is absent, the
				// reader skips its two remaining columns to keep idx aligned.
				id = rs.getLong(idx++);

				if (!rs.wasNull()) {
					routecontrol.getRoute().setDepot(new Depot(id));
					routecontrol.getRoute().getDepot().setCode(rs.getString(idx++));
					routecontrol.getRoute().getDepot().setDescription(rs.getString(idx++));
				} else
					idx += 2;

				routecontrol.getRoute().setDistrictPlant(new DistrictPlant(rs.getLong(idx++)));
				routecontrol.getRoute().getDistrictPlant().setCode(rs.getString(idx++));
				routecontrol.getRoute().getDistrictPlant().setDescription(rs.getString(idx++));

				id = rs.getLong(idx++);

				if (!rs.wasNull()) {
					routecontrol.getRoute().setDriver(new Employee(id));
					routecontrol.getRoute().getDriver().setEmployeeNumber(rs.getLong(idx++));
					routecontrol.getRoute().getDriver().setName(rs.getString(idx++));
				} else
					idx += 2;

				routecontrol.setNewProductsPending(rs.getInt(idx++));
				routecontrol.setQuitProductsPending(rs.getInt(idx++));
				routecontrol.setModifyQuantityPending(rs.getInt(idx++));
				routecontrol.setTempStopsPending(rs.getInt(idx++));
				routecontrol.setStopChangesPending(rs.getInt(idx++));
				routecontrol.setTotalPending(rs.getInt(idx++));

				if (!al.add(routecontrol))
					break;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Minimal route control read by id, plus all its route assistant transactions; null when the
	 * id is unknown or on error.
	 */
	@Override
	public RouteControl loadRouteControlMinInfo(Transaction trans, long routecontrol_id) throws ServerArchipelException {
		String sqlStatement;
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		RouteControl routecontrol = null;
		try {
			sqlStatement = "SELECT A.ROUTECONTROL_ID, A.ROUTE_ID, A.DRIVINGDATE, ROUTE.ROUTENUMBER, A.PLANT_ID, ROUTE.DESCRIPTION "
					+ " FROM ROUTECONTROL A, ROUTE WHERE A.ROUTE_ID = ROUTE.ROUTE_ID "
					+ " AND A.ROUTECONTROL_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routecontrol_id);
			rs = stmt.executeQuery();
			if (rs.next()) {
				long id = rs.getLong(1);
				routecontrol = new RouteControl(id);
				long id2 = rs.getLong(2);
				routecontrol.setRoute(new Route(id2));
				routecontrol.setDrivingDate(rs.getDate(3));
				routecontrol.getRoute().setRouteNumber(rs.getInt(4));
				routecontrol.setPlant(new Plant(rs.getLong(5)));
				routecontrol.getRoute().setDescription(rs.getString(6));

				routecontrol.setRouteAssistantTransaction(pdRouteAssistantTransaction.loadAll(trans, routecontrol.getID()));
			} 
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routecontrol;
	}

	
	/**
	 * Single-row form of getImportedRouteControls: same columns and filters, with the route
	 * control id written into the text. The result is null when that route control is not imported
	 * (pocket PC status 2) in the session plant.
	 */
	@Override
	public RouteControl getImportedRouteControlInfo(Transaction trans, long routecontrol_id) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		RouteControl routecontrol = null;
		String sqlStatement;
		long plant_id = getSession().getCurrentBusinessUnit() != null
				&& getSession().getCurrentBusinessUnit().getPlant() != null ? getSession()
				.getCurrentBusinessUnit().getPlant().getID() : -1;
		try {
			sqlStatement = "SELECT A.ROUTECONTROL_ID,\n"
					+ "       A.ROUTE_ID,\n"
					+ "       A.DRIVINGDATE,\n"
					+ "       R.ROUTENUMBER,\n"
					+ "       R.DESCRIPTION,\n"
					+ "       DAY.DAYNUMBER, DAY_DESC.Description,\n"
					+ "       DEPOT.Depot_Id, DEPOT.CODE, DEPOT.DESCRIPTION,\n"
					+ "       DI.DISTRICT_ID,DI.CODE, DI.DESCRIPTION,\n"
					+ "       EMPLOYEE.Employee_Id, EMPLOYEE.EMPLOYEENUMBER, EMPLOYEE.NAME,\n"
					+ "      \n"
					+
					// New Products Pending
					"       (select count(rat.routeassistanttransaction_id)"
					+ "from routeassistanttransaction rat\n"
					+ "          where rat.routecontrol_id = A.Routecontrol_Id\n"
					+ "            and rat.status not in (2, 4)"
					+ "and rat.transactiontype = 1) newProductsPending,\n"
					+
					// Quite Products Pending
					"       (select count(rat.routeassistanttransaction_id)"
					+ "from routeassistanttransaction rat\n"
					+ "          where rat.routecontrol_id = A.Routecontrol_Id\n"
					+ "            and rat.status not in (2, 4)"
					+ "and rat.transactiontype = 2) quiteProductsPending,\n"
					+
					// Modify Quantity Pending
					"       (select count(rat.routeassistanttransaction_id)"
					+ "from routeassistanttransaction rat\n"
					+ "          where rat.routecontrol_id = A.Routecontrol_Id\n"
					+ "            and rat.status not in (2, 4)"
					+ "and rat.transactiontype = 3) modifyQuantityPending,\n"
					+
					// New Temp Stop Pending
					"       (select count(rat.routeassistanttransaction_id)"
					+ "from routeassistanttransaction rat\n"
					+ "          where rat.routecontrol_id = A.Routecontrol_Id\n"
					+ "            and rat.status not in (2, 4)"
					+ "and rat.transactiontype = 4) newTempStopsPending,\n"
					+
					// Stop Changes Pending
					"       (select count(rat.routeassistanttransaction_id)"
					+ "from routeassistanttransaction rat\n"
					+ "          where rat.routecontrol_id = A.Routecontrol_Id\n"
					+ "            and rat.status not in (2, 4)"
					+ "and rat.transactiontype = 5) stopChangesPending,\n"
					+
					// Total Pending Transactions
					"       (select count(rat.routeassistanttransaction_id)"
					+ "from routeassistanttransaction rat\n"
					+ "          where rat.routecontrol_id = A.Routecontrol_Id\n"
					+ "            and rat.status not in (2, 4)) totalPending"
					+ "                  \n" +

					"       \n"
					+ "  FROM ROUTECONTROL A, \n"
					+ "  ROUTE R left outer join DEPOT on R.DEPOT_ID = DEPOT.DEPOT_ID \n"
					+ "          left outer join EMPLOYEE on R.DRIVER_ID = EMPLOYEE.EMPLOYEE_ID\n"
					+ "          left outer join DAY_DESC DAY_DESC  on  R.DRIVINGDAY_ID = DAY_DESC.DAY_ID  AND DAY_DESC.LANGUAGE_ID = ? \n"
					+ " ,DAY, DISTRICT DI, DISTRICTPLANT DP\n"
					+ " WHERE A.ROUTE_ID = R.ROUTE_ID\n"
					+ "   AND R.DRIVINGDAY_ID = DAY.DAY_ID AND R.DISTRICT_ID = DI.DISTRICT_ID and DI.DISTRICT_ID = DP.DISTRICT_ID \n"
					+ "   AND DP.Plant_Id = R.Plant_Id\n"
					+ "   AND A.Pocketpcstatus = 2"
					+ "    AND A.PLANT_ID = "
					+ plant_id
					+ "   AND A.Routecontrol_Id = " + routecontrol_id;

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				int idx = 1;
				long id = rs.getLong(idx++);
				routecontrol = new RouteControl(id);

				id = rs.getLong(idx++);
				routecontrol.setRoute(new Route(id));

				routecontrol.setDrivingDate(rs.getDate(idx++));
				routecontrol.getRoute().setRouteNumber(rs.getInt(idx++));

				routecontrol.getRoute().setDescription(rs.getString(idx++));

				routecontrol.getRoute().setDrivingDay(new Day(rs.getLong(idx++)));
				routecontrol.getRoute().getDrivingDay()
						.setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(idx++));

				id = rs.getLong(idx++);

				if (!rs.wasNull()) {
					routecontrol.getRoute().setDepot(new Depot(id));
					routecontrol.getRoute().getDepot().setCode(rs.getString(idx++));
					routecontrol.getRoute().getDepot().setDescription(rs.getString(idx++));
				} else
					idx += 2;

				routecontrol.getRoute().setDistrictPlant(new DistrictPlant(rs.getLong(idx++)));
				routecontrol.getRoute().getDistrictPlant().setCode(rs.getString(idx++));
				routecontrol.getRoute().getDistrictPlant().setDescription(rs.getString(idx++));

				id = rs.getLong(idx++);

				if (!rs.wasNull()) {
					routecontrol.getRoute().setDriver(new Employee(id));
					routecontrol.getRoute().getDriver().setEmployeeNumber(rs.getLong(idx++));
					routecontrol.getRoute().getDriver().setName(rs.getString(idx++));
				} else
					idx += 2;

				routecontrol.setNewProductsPending(rs.getInt(idx++));
				routecontrol.setQuitProductsPending(rs.getInt(idx++));
				routecontrol.setModifyQuantityPending(rs.getInt(idx++));
				routecontrol.setTempStopsPending(rs.getInt(idx++));
				routecontrol.setStopChangesPending(rs.getInt(idx++));
				routecontrol.setTotalPending(rs.getInt(idx++));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routecontrol;
	}

    /**
     * Grid query driven by visible column indexes. It adjusts the criteria's visible columns,
     * builds the FROM and WHERE part, passes it with a fixed select list to
     * persistenceDelegateHelper.prepareDynamicSql, and reads each row by advancing an index. The
     * criteria object is changed in place.
     */
    @Override
    public ArrayList dynamicGetCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
        ResultSet rs = null;
        ABSArrayList al = null;
        PreparedStatement stmtRCCollection = null;
        java.sql.Connection con = trans.getConnection();
        String sqlStatement = null;
        String sqlWhere = null;
        boolean dnNotAssign = false;

        try {
            // Indexes whose values are already in the fixed select list are removed so they are
            // not selected twice, for example 2 route number, 4 packing status, 44 route
            // description and 82 relief driver; 31 shares its column with 30.
            sc.getVisibleColumns().remove(Integer.valueOf(2));
            sc.getVisibleColumns().remove(Integer.valueOf(49));
            sc.getVisibleColumns().remove(Integer.valueOf(9));
            sc.getVisibleColumns().remove(Integer.valueOf(10));
            sc.getVisibleColumns().remove(Integer.valueOf(8));
            sc.getVisibleColumns().remove(Integer.valueOf(7));
            sc.getVisibleColumns().remove(Integer.valueOf(6));
            sc.getVisibleColumns().remove(Integer.valueOf(4));
            sc.getVisibleColumns().remove(Integer.valueOf(44));
            sc.getVisibleColumns().remove(Integer.valueOf(31));
            sc.getVisibleColumns().remove(Integer.valueOf(82));

            //Computed bag columns need the columns they are computed from
            if (sc.getVisibleColumns().contains(58)) {
                // Example: a visible 58 (bags not processed) pulls in 56 and 57, whose values are
                // subtracted after reading; 61 needs 59 and 60, and 64 needs 62 and 63.
                if (!sc.getVisibleColumns().contains(56)) {
                    sc.getVisibleColumns().add(Integer.valueOf(56));
                }
                if (!sc.getVisibleColumns().contains(57)) {
                    sc.getVisibleColumns().add(Integer.valueOf(57));
                }
            }

            if (sc.getVisibleColumns().contains(61)) {
                if (!sc.getVisibleColumns().contains(59)) {
                    sc.getVisibleColumns().add(Integer.valueOf(59));
                }
                if (!sc.getVisibleColumns().contains(60)) {
                    sc.getVisibleColumns().add(Integer.valueOf(60));
                }
            }

            if (sc.getVisibleColumns().contains(64)) {
                if (!sc.getVisibleColumns().contains(62)) {
                    sc.getVisibleColumns().add(Integer.valueOf(62));
                }
                if (!sc.getVisibleColumns().contains(63)) {
                    sc.getVisibleColumns().add(Integer.valueOf(63));
                }
            }

            //Only add these and don't remove if present
            if (!sc.getVisibleColumns().contains(69)) {
                // Indexes 69 to 79 are always added to the visible list, which lets the reader
                // skip the two workstation positions without checking their flags when
                // CGPWORKSPOTS is off.
                sc.getVisibleColumns().add(Integer.valueOf(69));
            }
            if (!sc.getVisibleColumns().contains(70)) {
                sc.getVisibleColumns().add(Integer.valueOf(70));
            }
            if (!sc.getVisibleColumns().contains(71)) {
                sc.getVisibleColumns().add(Integer.valueOf(71));
            }
            if (!sc.getVisibleColumns().contains(72)) {
                sc.getVisibleColumns().add(Integer.valueOf(72));
            }
            if (!sc.getVisibleColumns().contains(73)) {
                sc.getVisibleColumns().add(Integer.valueOf(73));
            }
            if (!sc.getVisibleColumns().contains(74)) {
                sc.getVisibleColumns().add(Integer.valueOf(74));
            }
            if (!sc.getVisibleColumns().contains(75)) {
                sc.getVisibleColumns().add(Integer.valueOf(75));
            }
            if (!sc.getVisibleColumns().contains(76)) {
                sc.getVisibleColumns().add(Integer.valueOf(76));
            }
            if (!sc.getVisibleColumns().contains(77)) {
                sc.getVisibleColumns().add(Integer.valueOf(77));
            }
            if (!sc.getVisibleColumns().contains(78)) {
                sc.getVisibleColumns().add(Integer.valueOf(78));
            }
            if (!sc.getVisibleColumns().contains(79)) {
                sc.getVisibleColumns().add(Integer.valueOf(79));
            }

            // 81 is not a database column: it is removed, and instead makes the delivery note flag
            // be computed for the whole list after reading.
            if (sc.getVisibleColumns().contains(81)) {
                dnNotAssign = true;
                sc.getVisibleColumns().remove(Integer.valueOf(81));
            }

            int index = 1; //counter for the parameters in the prepared sql statement

            // The driver join accepts an employee of the same plant or one with WORKSPOT 1, and
            // the route must belong to the route control's plant.
            sqlStatement = " FROM ROUTECONTROL A "
                    + " left outer join TRUCK on A.TRUCKCODE = TRUCK.CODE AND A.PLANT_ID = TRUCK.PLANT_ID "
                    + " left outer join EMPLOYEE on A.DRIVERNUMBER = EMPLOYEE.EMPLOYEENUMBER AND (A.PLANT_ID = EMPLOYEE.PLANT_ID OR EMPLOYEE.WORKSPOT = 1) "
                    + ",\tROUTE left outer join DEPOT on ROUTE.DEPOT_ID = DEPOT.DEPOT_ID "
                    + "         left outer join EMPLOYEE MNG on ROUTE.ROUTEMANAGER_ID = MNG.EMPLOYEE_ID"
                    + "         left outer join EMPLOYEE REMP on ROUTE.DRIVER_ID = REMP.EMPLOYEE_ID "
                    + ", DELIVERYSCHEME DS "
                    + " where A.ROUTE_ID = ROUTE.ROUTE_ID "
                    + "\tand DS.DELIVERYSCHEME_ID = ROUTE.DELIVERYSCHEME_ID and A.plant_id = ROUTE.plant_id ";

            String sqlFiltersBU = null;
            SelectionCriteria.ConditionObject co = sc.getConditionForField("checkInvoiceBU");
            
            if (co != null) {
                //Route controls with an invoice of the given business unit, or without any invoice
                sqlFiltersBU = "(exists (select INVOICEHEADER_ID from INVOICEHEADER "
                        + "\twhere INVOICEHEADER.Routecontrol_Id = A.Routecontrol_Id and "
                        + "\tINVOICEHEADER.Invoicebusinessunit_Id = ?) or "
                        + "\tnot exists (select INVOICEHEADER_ID from INVOICEHEADER "
                        + "\twhere INVOICEHEADER.Routecontrol_Id = A.Routecontrol_Id))";
                sc.removeCondition(co);
            }
            if (sqlFiltersBU != null) {
                sqlStatement += " AND " + sqlFiltersBU;
            }

            sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }

            // Fixed 21 columns, read first in this order: id, route id, number, description, spare
            // flag, print order form, delivery scheme id, depot id, relief driver, route driver,
            // route driver device, then ten ROUTECONTROL values.
            String sqlSelectColumns = " A.ROUTECONTROL_ID, A.ROUTE_ID,"
                    + "ROUTE.ROUTENUMBER, ROUTE.DESCRIPTION, ROUTE.SPAREROUTE, ROUTE.PRINTORDERFORM, "
                    + "ROUTE.DELIVERYSCHEME_ID, ROUTE.DEPOT_ID, A.RELIEFDRIVER, ROUTE.DRIVER_ID, REMP.MOBILEDEVICE_ID,  \n"
                    + " A.ROUTELISTPRINTED,A.SOILTICKETSPRINTED,A.INVOICESGENERATED,A.SOILCOUNTSTATUS"
                    + ",  A.SETTLEMENTSTATUS,A.PACKINGSTATUS,A.PACKINGDAY_ID, A.PLANT_ID, A.LOADINGDOCK, A.TRUCKRELOADCALCULATED ";

            // arcolumns marks the visible grid indexes 0 to 84, and adcolumns marks which
            // additional column entries apply. After the fixed list the reader expects the
            // additional columns, then the visible grid columns in ascending index order, and must
            // stay in step with the statement prepareDynamicSql returns.
            boolean[] arcolumns = getVisibleColumns(sc, 85);
            boolean[] adcolumns = getVisibleAdditionalColumns(sc);

            // Oracle optimizer hint text handed to prepareDynamicSql.
            String sqlHint = "/*+ opt_param('optimizer_index_cost_adj', 1) INDEX_FFS(DEPOT) INDEX_FFS(ROUTE)*/";

            String myStatement = persistenceDelegateHelper.prepareDynamicSql(sc,
                    sqlStatement,
                    sqlSelectColumns,
                    "ROUTECONTROL_ID", this, null, sqlHint);

            stmtRCCollection = con.prepareStatement(myStatement);
            // The business unit placeholder added above is bound first. Bind variables are only
            // bound when there is a generic where clause.
            if (sqlFiltersBU != null) {
                stmtRCCollection.setLong(index, this.getSession().getCurrentBusinessUnit().getID());
                index++;
            }
            if (sqlWhere != null) {
                doBindVariables(index, stmtRCCollection, sc);
            }
            // Row-load variables from the criteria are bound after the business unit and the
            // generic conditions.
            doBindRowLoadVariables(stmtRCCollection, sc);

            rs = stmtRCCollection.executeQuery();

            al = new ABSArrayList(ExceptionHandlerServer.getErrorLog(), rs.getFetchSize());

            // For a count request the list holds a single Long with the row count and is returned
            // at once.
            if (isCountSelect(sc)) {
                //Check if CountSelect
                if (rs.next()) { //add the count     
                    al.add(Long.valueOf(rs.getLong(1)));
                    return al;
                }
            }

            long empID = -1L;
            RouteControl routecontrol = null;
            DTOEmployee driver = null;

            while (rs.next()) {
                int i = 1;

                //Add the query rows to the arraylist
                long id = rs.getLong(i++);

                routecontrol = new RouteControl(id);
                // Java evaluates arguments from left to right, so the i++ reads here take columns
                // 2 to 7 in order.
                routecontrol.setDTORoute(rs.getLong(i++),
                        rs.getInt(i++),
                        rs.getString(i++),
                        rs.getString(i++).equals("Y"),
                        rs.getInt(i++),
                        //Deliveryscheme
                        new DeliveryScheme(rs.getLong(i++)));

                //Depot
                long idDepot = rs.getLong(i++);
                // The depot is attached only when the depot grid column is visible and the id is
                // not NULL.
                if (arcolumns[3] && !rs.wasNull()) {
                    routecontrol.getDTORoute().setDepot(new Depot(idDepot));
                }

                routecontrol.setReliefDriver("Y".equalsIgnoreCase(rs.getString(i++)));
                // The route's default driver and device come from the fixed list; with no route
                // driver, the device column is skipped.
                long idRouteDriver = rs.getLong(i++);
                if (!rs.wasNull()) {
                    routecontrol.getDTORoute().setDriver(new DTOEmployee(idRouteDriver));

                    long deviceID = rs.getLong(i++);
                    if (!rs.wasNull()) {
                        routecontrol.getDTORoute().getDriver().setDTOMobile(new DTONumber(deviceID));
                    } else {
                        routecontrol.getDTORoute().getDriver().setDTOMobile(null);
                    }
                } else {
                    i++;
                }
                routecontrol.setRouteListPrinted("Y".equals(rs.getString(i++)));
                routecontrol.setSoilTicketPrinted("Y".equals(rs.getString(i++)));
                routecontrol.setInvoicesGenStatus(rs.getInt(i++));
                routecontrol.setSoilcountstatus(rs.getInt(i++));
                routecontrol.setSettlementstatus(rs.getInt(i++));
                routecontrol.setPackingstatus(rs.getInt(i++));

                // The packing day is created even for a NULL column, which gives a Day with id 0.
                routecontrol.setPackingDay(new Day(rs.getLong(i++)));
                routecontrol.setPlant(new Plant(rs.getLong(i++)));
                routecontrol.setLoadingDock(rs.getString(i++));
                routecontrol.setTruckReloadCalculated("Y".equals(rs.getString(i++)));

                if (adcolumns[0]) {
                    routecontrol.setDrivingDate(rs.getDate(i++));
                }

                if (adcolumns[1]) {
                    routecontrol.setOriginalDrivingDate(rs.getDate(i++));
                }

                // Any of the three driver entries brings in all three columns: employee id, name
                // and mobile device. A NULL id skips the other two.
                if (adcolumns[2] || adcolumns[3] || adcolumns[4]) {
                    empID = rs.getLong(i++);
                    if (!rs.wasNull()) {
                        //First the employee
                        driver = new DTOEmployee(empID, 0L, rs.getString(i++));
                        routecontrol.setDTODriver(driver);  //Set the driver to routecontrol

                        //Set the MobileDeviceID
                        long deviceID = rs.getLong(i++);
                        if (!rs.wasNull()) {
                            routecontrol.getDTODriver().setDTOMobile(new DTONumber(deviceID));
                        } else {
                            routecontrol.getDTODriver().setDTOMobile(null);
                        }
                    } else {
                        i++;
                        i++;
                    }
                }
                // The truck entries bring id and description; the code is set later from grid
                // column 43.
                if (adcolumns[5] || adcolumns[6]) {
                    long truckID = rs.getLong(i++);
                    if (!rs.wasNull()) {
                        routecontrol.setDTOTruck(new DTOCodeDesc(truckID, " ", rs.getString(i++)));
                    } else {
                        i++;
                    }
                }

                // Only the route manager id is read here; grid columns 65 and 66 fill in its
                // number and name later.
                if (adcolumns[7]) {
                    long managerID = rs.getLong(i++);
                    if (!rs.wasNull() && routecontrol.getDTORoute() != null) {
                        routecontrol.getDTORoute().setRouteManager(new Employee(managerID));
                    }
                }

                // Grid column 0 sets the driving date again from its own column.
                if (arcolumns[0]) {
                    routecontrol.setDrivingDate(rs.getDate(i++));
                }
                if (arcolumns[1]) {
                    //Column is read but not mapped
                    i++;
                }
                if (arcolumns[3]) {
                    // The depot code is stored only on a depot created above; the column is
                    // consumed either way.
                    if (routecontrol.getDTORoute() != null && routecontrol.getDTORoute().getDepot() != null) {
                        routecontrol.getDTORoute().getDepot().setCode(rs.getString(i++));
                    } else {
                        i++;
                    }
                }
                if (arcolumns[5]) {
                    //Packing Deadline
                    routecontrol.setPackingDeadline(rs.getTime(i++));
                }
                // The driver number goes onto the driver DTO only when one was built; otherwise
                // the column is skipped.
                if (arcolumns[11]) {
                    if (routecontrol.getDTODriver() != null) {
                        routecontrol.getDTODriver().setNumber(rs.getLong(i++));
                    } else {
                        i++;
                    }

                }

                if (arcolumns[12]) {
                    //start time
                    routecontrol.setStartTime(rs.getTime(i++));
                }
                if (arcolumns[13]) {
                    //Return date
                    routecontrol.setReturnDate(rs.getDate(i++));
                }
                if (arcolumns[14]) {
                    //Return time
                    routecontrol.setReturnTime(rs.getTime(i++));
                }
                if (arcolumns[15]) {
                    //Total Charge Prebilled
                    routecontrol.setTotalChargePreBilled(rs.getDouble(i++));
                }
                if (arcolumns[16]) {
                    //Total Charge minus ADJ
                    routecontrol.setTotalChargeMinusAdj(rs.getDouble(i++));
                }
                if (arcolumns[17]) {
                    //Total Charge plus ADJ
                    routecontrol.setTotalChargePlusAdj(rs.getDouble(i++));
                }
                if (arcolumns[18]) {
                    //Total Charge Undelivered
                    routecontrol.setTotalChargeUndelivered(rs.getDouble(i++));
                }
                if (arcolumns[19]) {
                    //Total Charge Paysthisamnt
                    routecontrol.setTotalChargePayThisAmnt(rs.getDouble(i++));
                }
                if (arcolumns[20]) {
                    //Total charge collections
                    routecontrol.setTotalChargeCollections(rs.getDouble(i++));
                }
                if (arcolumns[21]) {
                    //Total cod pre billed
                    routecontrol.setTotalCodPreBilled(rs.getDouble(i++));
                }
                if (arcolumns[22]) {
                    //Total COD minus adj
                    routecontrol.setTotalCodMinusAdj(rs.getDouble(i++));
                }
                if (arcolumns[23]) {
                    //Total cod plus adj
                    routecontrol.setTotalCodPlusAdj(rs.getDouble(i++));
                }
                if (arcolumns[24]) {
                    //Total cod undelivered
                    routecontrol.setTotalCodUndelivered(rs.getDouble(i++));
                }
                if (arcolumns[25]) {
                    //Total cod paysthisamnt
                    routecontrol.setTotalCodPayThisAmnt(rs.getDouble(i++));
                }
                if (arcolumns[26]) {
                    //Total cod delayed
                    routecontrol.setTotalCodDelayed(rs.getDouble(i++));
                }
                if (arcolumns[27]) {
                    //Total cash collected
                    routecontrol.setTotalCashCollected(rs.getDouble(i++));
                }
                if (arcolumns[28]) {
                    routecontrol.setVoucherAmount(rs.getDouble(i++));
                }
                if (arcolumns[29]) {
                    routecontrol.setOverageAmount(rs.getDouble(i++));
                }
                if (arcolumns[30]) {
                    routecontrol.setOriginalDrivingDate(rs.getDate(i++));
                }
                if (arcolumns[32]) {
                    routecontrol.setSystemUserID(rs.getLong(i++));
                }
                if (arcolumns[33]) {
                    routecontrol.setTimestamp(rs.getTimestamp(i++));
                }
                if (arcolumns[34]) {
                    routecontrol.setStartMileage(rs.getDouble(i++));
                }
                if (arcolumns[35]) {
                    routecontrol.setEndMileage(rs.getDouble(i++));
                }
                if (arcolumns[36]) {
                    routecontrol.setStraightEvenReturnStatus(rs.getInt(i++));
                }
                if (arcolumns[37]) {
                    routecontrol.setPocketPCStatus(rs.getInt(i++));
                }
                if (arcolumns[38]) {
                    routecontrol.setRouteSettlementPrinted("Y".equals(rs.getString(i++)));
                }
                if (arcolumns[39]) {
                    routecontrol.setActiveStockCompleted("Y".equals(rs.getString(i++)));
                }
                if (arcolumns[40]) {
                    routecontrol.setExportDate(rs.getDate(i++));
                }
                if (arcolumns[41]) {
                    routecontrol.setBulkPutUpRouteCompleted("Y".equals(rs.getString(i++)));
                }
                if (arcolumns[42]) {
                    routecontrol.setSafetyRemarks(rs.getString(i++));
                }
                if (arcolumns[43]) {
                    if (routecontrol.getDTOTruck() != null) {
                        routecontrol.getDTOTruck().setCode(rs.getString(i++));
                    } else {
                        i++;
                    }
                }

                if (arcolumns[45]) {
                    if (routecontrol.getDTORoute().getDeliveryScheme() != null) {
                        routecontrol.getDTORoute().getDeliveryScheme().setCode(rs.getString(i++));
                    } else {
                        i++;
                    }
                }
                if (arcolumns[46]) {
                    if (routecontrol.getDTORoute().getDeliveryScheme() != null) {
                        routecontrol.getDTORoute().getDeliveryScheme().addDescription(
                                new DescriptionObject(' ', getSession().getCurrentLanguage(),
                                rs.getString(i++)));
                    } else {
                        i++;
                    }
                }

                if (arcolumns[47]) {
                    routecontrol.setDeliveryNotesPrinted("Y".equals(rs.getString(i++)));
                }

                if (arcolumns[48]) {
                    routecontrol.setOptimizingStatus(rs.getInt(i++));
                }

                if (arcolumns[50]) {
                    routecontrol.setNumberOfStops(rs.getInt(i++));
                }

                if (arcolumns[51]) {
                    routecontrol.setStopsInProgress(rs.getInt(i++));
                }

                if (arcolumns[52]) {
                    routecontrol.setPercentage(rs.getInt(i++));
                }
                if (arcolumns[53]) {
                    routecontrol.setSortingStatus(rs.getInt(i++));
                }

                if (arcolumns[54]) {
                    routecontrol.setUnloadingStatus(rs.getInt(i++));
                }

                if (arcolumns[55]) {
                    routecontrol.setSortingStatusBag(rs.getInt(i++));
                }

                if (arcolumns[56]) {
                    routecontrol.setNoOfBagsGenerated(rs.getInt(i++));
                }

                if (arcolumns[57]) {
                    routecontrol.setNoOfBagsProcessed(rs.getInt(i++));
                }

                // Not read from the result but computed from the two bag counts above: 40
                // generated and 25 processed gives 15. The added columns 56 and 57 make sure both
                // counts are there.
                if (arcolumns[58]) {
                    routecontrol.setNoOfBagsNotProcessed(routecontrol.getNoOfBagsGenerated() - routecontrol.getNoOfBagsProcessed());
                }

                if (arcolumns[59]) {
                    routecontrol.setNoOfBagsReceived(rs.getInt(i++));
                }

                if (arcolumns[60]) {
                    routecontrol.setNoOfBagsSorted(rs.getInt(i++));
                }

                // Bags to sort are received minus sorted, from columns 59 and 60.
                if (arcolumns[61]) {
                    routecontrol.setNoOfBagsToSort(routecontrol.getNoOfBagsReceived() - routecontrol.getNoOfBagsSorted());
                }

                if (arcolumns[62]) {
                    routecontrol.setNoOfBagsToBeReturned(rs.getInt(i++));
                }

                if (arcolumns[63]) {
                    routecontrol.setNoOfBagsToBeReturnedSorted(rs.getInt(i++));
                }

                // Bags still to sort for return are to-be-returned minus
                // to-be-returned-and-sorted, from 62 and 63.
                if (arcolumns[64]) {
                    routecontrol.setNoOfBagsToBeReturnedToSort(routecontrol.getNoOfBagsToBeReturned() - routecontrol.getNoOfBagsToBeReturnedSorted());
                }

                if (arcolumns[65]) {
                    if (routecontrol.getDTORoute() != null && routecontrol.getDTORoute().getRouteManager() != null) {
                        routecontrol.getDTORoute().getRouteManager().setEmployeeNumber(rs.getLong(i++));
                    } else {
                        i++;
                    }
                }

                if (arcolumns[66]) {
                    if (routecontrol.getDTORoute() != null && routecontrol.getDTORoute().getRouteManager() != null) {
                        routecontrol.getDTORoute().getRouteManager().setName(rs.getString(i++));
                    } else {
                        i++;
                    }
                }
                if (arcolumns[67]) {
                    routecontrol.setScrutinyStatus(rs.getInt(i++));
                }
                if (arcolumns[68]) {
                    routecontrol.setPackingNoteGeneration(rs.getInt(i++));
                }

                // Both 69 and 70 read the collect workstation id and load it in full. Without the
                // CGPWORKSPOTS module, the two positions, which are always in the visible list,
                // are skipped.
                if (hasCGPWORKSPOTS()) {

                    if (arcolumns[69]) {
                        long collectWorkstationID = rs.getLong(i++);
                        if(rs.wasNull()){
                            routecontrol.setCollectWorkstation(null);                    
                        }else{
                            Workstation collectWorkstation = new Workstation(collectWorkstationID);
                            pdWorkstation.load(collectWorkstation);
                            routecontrol.setCollectWorkstation(collectWorkstation);
                        }
                    }
                    if (arcolumns[70]) {
                        long collectWorkstationID = rs.getLong(i++);
                        if(rs.wasNull()){
                            routecontrol.setCollectWorkstation(null);                    
                        }else{
                            Workstation collectWorkstation = new Workstation(collectWorkstationID);
                            pdWorkstation.load(collectWorkstation);
                            routecontrol.setCollectWorkstation(collectWorkstation);
                        }

                    }
                } else {
                    //Skip the two workstation columns
                    i++;
                    i++;
                }
                if (arcolumns[71]) {
                    routecontrol.setExpenseparking(rs.getDouble(i++));
                }
                if (arcolumns[72]) {
                    routecontrol.setExpensetolls(rs.getDouble(i++));
                }
                if (arcolumns[73]) {
                    routecontrol.setExpensefuel(rs.getDouble(i++));
                }
                if (arcolumns[74]) {
                    routecontrol.setExpenserepair(rs.getDouble(i++));
                }
                if (arcolumns[75]) {
                    routecontrol.setExpensefood(rs.getDouble(i++));
                }
                if (arcolumns[76]) {
                    routecontrol.setExpenselodging(rs.getDouble(i++));
                }

                // Grid column 77 also maps to A.VOUCHERAMOUNT, so it overwrites the value from 28
                // when both are visible.
                if (arcolumns[77]) {
                    routecontrol.setVoucherAmount(rs.getDouble(i++));
                }

                if (arcolumns[79]) {
                    routecontrol.setRaandroidversion(rs.getInt(i++));
                }
                if (arcolumns[80]) {
                    routecontrol.setEmailStatusCNTUsageRPT(rs.getInt(i++));
                }
                // Set Start Time of Route
                if (arcolumns[83]) {
                    // Route start and end times from the ROUTE table are set on the route DTO.
                    routecontrol.getDTORoute().setStartTime(rs.getTime(i++));
                }
                //  Set End Time of Route
                if (arcolumns[84]) {
                    routecontrol.getDTORoute().setEndTime(rs.getTime(i++));
                }

                al.add(routecontrol);

            } //end while loop
            // The delivery note flag is computed once for the whole list after reading.
            if (dnNotAssign) {
                al = calculateAssignNotLinkedForRouteControls(trans,al);
            }
            return al;
        } catch (Exception e) {
            // On error the handler runs, and the list built so far is returned, with the flag
            // computed if it was requested.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmtRCCollection);
        }
        if (dnNotAssign) {
            al = calculateAssignNotLinkedForRouteControls(trans,al);
        }
        return al;
    }

    /**
     * Sets the DN-not-assigned flag on each route control of the list with one query for the
     * session plant, instead of one function call per row.
     */
    private ABSArrayList calculateAssignNotLinkedForRouteControls(Transaction trans, ABSArrayList rclist) throws ServerArchipelException
    {
        Connection con = trans.getConnection();
        java.sql.PreparedStatement stmt = null;
        java.sql.ResultSet rs = null;
        java.util.ArrayList<Long> ids = new java.util.ArrayList<Long>();

        // A route control is listed when one of its stops with status 0 or 3 has a customer with a
        // packing note for one of that customer's delivery points, processed by a business unit of
        // the route control's plant, not linked to any route control or stop, with invoice status
        // 0 and status code 10, 20 or 30. (STATUS - 0) * (STATUS - 3) is 0 only for status 0 or 3;
        // status 4 gives 4 * 1 = 4.
        String sqlStatement =
            "select /*+index(PN XIE15PACKINGNOTE)*/\n" +
            "distinct (rc.routecontrol_id)\n" +
            "  from PACKINGNOTE   PN,\n" +
            "       STOP,\n" +
            "       Status,\n" +
            "       deliverypoint dp,\n" +
            "       BUSINESSUNIT  BU,\n" +
            "       routecontrol  rc\n" +
            " where STOP.CUSTOMER_LINK_ID = dp.customer_id\n" +
            "   and pn.deliverypoint_id = dp.deliverypoint_id\n" +
            "\n" +
            "   AND nvl(PN.DELIVERYPOINT_ID, 0) = nvl(STOP.DELIVERYPOINT_ID, 0)\n" +
            "   AND PN.PROCESSBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID\n" +
            "   AND BU.PLANT_ID = rc.plant_id\n" +
            "   AND STOP.ROUTECONTROL_ID = rc.routecontrol_id\n" +
            "   and NVL(PN.ROUTECONTROL_ID,0) = 0\n" +
            "   and NVL(pn.stop_id,0) = 0\n" +
            "   AND PN.INVOICESTATUS = 0\n" +
            "   AND PN.STATUS_ID = status.status_id\n" +
            "   and status.statustype = 'PN'\n" +
            "   and status.code in ('10', '20', '30')\n" +
            "   and ((STOP.STATUS - 0) * (STOP.STATUS - 3) = 0)\n" +
            "   and rc.plant_id = ?";

        try
        {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, getSession().getCurrentBusinessUnit().getPlant().getID());
            rs = stmt.executeQuery();

            while (rs.next())
            {
                ids.add(rs.getLong(1));
            }

            // ids is a list, so each contains call scans it; every route control in the input list
            // gets either true or false.
            java.util.Iterator<RouteControl> it = rclist.iterator();

            while (it.hasNext())
            {
                RouteControl rc = it.next();
                rc.setDnNotAssigned(ids.contains(rc.getID()));
            };

        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
            return rclist;
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return rclist;
    }

    /**
     * Computes the DN-not-assigned flag for each listed route control through F_assignedDN and
     * returns true if any value is above 0.
     */
    @Override
    public boolean calculateDnNotLinked(Transaction trans, ArrayList<RouteControl> rclist) throws ServerArchipelException
    {
        Connection con = trans.getConnection();
        java.sql.PreparedStatement stmt = null;
        java.sql.ResultSet rs = null;
        int idx = 1;
        boolean notLinked = false;
        HashMap<Long, Integer> hmap = new HashMap<Long, Integer>();

        String sqlStatement = "SELECT rc.routecontrol_id, F_assignedDN(rc.routecontrol_id)\n" +
        "  FROM ROUTECONTROL rc\n" +
        "WHERE rc.routecontrol_id IN (";

        java.util.Iterator<RouteControl> it = rclist.iterator();

        while (it.hasNext())
        {
            long id = it.next().getID();
            // One placeholder per list element. Each id is also put in the map with -1, so an id
            // that the query does not return ends up false.
            sqlStatement = sqlStatement + "?,";
            hmap.put(id, -1);
        }

        sqlStatement = sqlStatement.substring(0, sqlStatement.length() - 1) + ")";

        try
        {
            stmt = con.prepareStatement(sqlStatement);

            // Ids are bound in the map's key order, which does not matter for an IN list.
            java.util.Iterator<Long> keySetIterator = hmap.keySet().iterator();
            while (keySetIterator.hasNext())
            {
                stmt.setLong(idx++, keySetIterator.next());
            }

            rs = stmt.executeQuery();

            while (rs.next())
            {
                // Each returned row stores its function value under its id.
                hmap.put(rs.getLong(1), rs.getInt(2));
                if (rs.getInt(2) > 0) notLinked = true;
            }

            it = rclist.iterator();

            while (it.hasNext())
            {
                RouteControl rc = it.next();
                // A value above 0 means not assigned: 2 gives true, while 0 or the preset -1 gives
                // false.
                rc.setDnNotAssigned(hmap.get(rc.getID()) > 0);
            };

        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
            return notLinked;
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return notLinked;
    }

   
    /**
     * Maps a grid column index to a SQL expression whose aliases match dynamicGetCollection's FROM
     * clause. Index 1 is the day-of-week number of the driving date, and indexes without a case,
     * such as 58, 61 and 64 whose values are computed in Java, return an empty string.
     */
    public String getDBColumnNameByIndex(int index)
    {
        // Read before the switch because case 46 needs it for the description subselect.
        long languageID = getSession().getCurrentLanguage().getID();
        switch(index)
        {
            case 0: return "A.DRIVINGDATE";
            case 1: return "TO_CHAR(A.DRIVINGDATE, 'D')";
            case 2: return "ROUTE.ROUTENUMBER";
            case 3: return "DEPOT.CODE";
            case 4: return "A.PACKINGSTATUS";
            case 5: return "A.PACKINGDEADLINE"; 
            case 6: return "A.SETTLEMENTSTATUS"; 
            case 7: return "A.SOILCOUNTSTATUS";
            case 8: return "A.INVOICESGENERATED";
            case 9: return "A.ROUTELISTPRINTED";
            case 10: return "A.SOILTICKETSPRINTED";
            case 11: return "A.DRIVERNUMBER";
            case 12: return "A.STARTTIME";
            case 13: return "A.RETURNDATE";
            case 14: return "A.RETURNTIME";
            case 15: return "A.TOTALCHARGEPREBILLED";
            case 16: return "A.TOTALCHARGEMINUSADJ";
            case 17: return "A.TOTALCHARGEPLUSADJ";
            case 18: return "A.TOTALCHARGEUNDELIVERED";
            case 19: return "A.TOTALCHARGEPAYTHISAMNT";
            case 20: return "A.TOTALCHARGECOLLECTIONS";
            case 21: return "A.TOTALCODPREBILLED";
            case 22: return "A.TOTALCODMINUSADJ";
            case 23: return "A.TOTALCODPLUSADJ";
            case 24: return "A.TOTALCODUNDELIVERED";
            case 25: return "A.TOTALCODPAYTHISAMNT";
            case 26: return "A.TOTALCODDELAYED";
            case 27: return "A.TOTALCASHCOLLECTED";
            case 28: return "A.VOUCHERAMOUNT";
            case 29: return "A.OVERAGEAMOUNT";
            case 30: return "A.ORIGINALDRIVINGDATE";
            case 31: return "A.ORIGINALDRIVINGDATE";
            case 32: return "A.SYSTEMUSER_ID";
            case 33: return "A.TIMESTAMP";
            case 34: return "A.STARTMILEAGE";
            case 35: return "A.ENDMILEAGE";
            case 36: return "A.STRAIGHTEVENRETURNSTATUS";
            case 37: return "A.POCKETPCSTATUS";
            case 38: return "A.ROUTESETTLEMENTPRINTED";
            case 39: return "A.ACTIVESTOCKCOMPLETED";
            case 40: return "A.EXPORTDATE";
            case 41: return "A.BULKPUTUPROUTECOMPLETED";
            case 42: return "A.SAFETYREMARKS";
            case 43: return "A.TRUCKCODE";
            case 44: return "ROUTE.DESCRIPTION";
            case 45: return "DS.CODE";
            case 46: return PersistenceDelegate.getCFsDescriptionSubSelect("DS.DELIVERYSCHEME_ID", "DELIVERYSCHEME", String.valueOf(languageID));
            case 47: return "A.DELIVERYNOTESPRINTED";
            case 48: return "A.OPTIMIZINGSTATUS";
            case 49: return "ROUTE.SPAREROUTE";
            case 50: return "(select count(*) from stop st left outer join routestop rs on st.routestop_id = rs.routestop_id where st.RouteControl_ID = a.routecontrol_id and st.status in (0, 3, 4) and (nvl(st.routestop_id, 0) = 0 or rs.stoptype <> 1) ) ";
            case 51: return "(select count(*) from stop st left outer join routestop rs on st.routestop_id = rs.routestop_id where st.RouteControl_ID = a.routecontrol_id and st.status in (0, 3, 4) and (nvl(st.routestop_id, 0) = 0 or rs.StopType <> 1 ) and (st.SoilCountStartDate is not null or st.InscanStartDate is not null) ) ";
            case 52: return " ( select case when  (select count(*) from stop st    left outer join routestop rs on st.routestop_id = rs.routestop_id    where st.RouteControl_ID = a.routecontrol_id and st.status in (0, 3, 4)    and (nvl(st.routestop_id, 0) = 0 or rs.stoptype <> 1) )  = 0 then 0  else (  100 * (select count(*) from stop st left outer join routestop rs on st.routestop_id = rs.routestop_id where st.RouteControl_ID = a.routecontrol_id and st.status in (0, 3, 4) and (nvl(st.routestop_id, 0) = 0 or rs.StopType <> 1 ) and (st.SoilCountStartDate is not null or st.InscanStartDate is not null) )  /  (select count(*) from stop st    left outer join routestop rs on st.routestop_id = rs.routestop_id    where st.RouteControl_ID = a.routecontrol_id and st.status in (0, 3, 4)    and (nvl(st.routestop_id, 0) = 0 or rs.stoptype <> 1) )  )  end from dual) ";
            case 53: return "A.SORTINGSTATUS";
            // Same unloading and sorting status rules as LOAD_BAGTAG, correlated to alias A.
            case 54: return " (select case\n" +
            "         when (select count(*)\n" +
            "                  from stop s\n" +
            "                 where s.unloadingstatus <> 1\n" +
            "                   and s.routecontrol_id = A.routecontrol_id) = 0 then\n" +
            "          1\n" +
            "          when (select count(*)\n" +
            "                  from stop s\n" +
            "                 where s.unloadingstatus <> 3\n" +
            "                   and s.routecontrol_id = A.routecontrol_id) = 0 then\n" +
            "          3\n" +
            "          else\n" +
            "          2\n" +
            "       end from dual) ";
            case 55: return " (select case\n" +
            "         when (select count(*)\n" +
            "                  from stop s\n" +
            "                 where s.sortingstatus <> 1\n" +
            "                   and s.routecontrol_id = A.routecontrol_id) = 0 then\n" +
            "          1\n" +
            "          when (select count(*)\n" +
            "                  from stop s\n" +
            "                 where s.sortingstatus <> 3\n" +
            "                   and s.routecontrol_id = A.routecontrol_id) = 0 then\n" +
            "          3\n" +
            "          else\n" +
            "          2\n" +
            "       end from dual) ";
            case 56: return " (select count(bt.bagtag_id)\n" +
            "  from bagtag bt, packingnote pn\n" +
            " where bt.packingnote_id = pn.packingnote_id\n" +
            "   and pn.routecontrol_id = A.routecontrol_id and bt.extrabag = 'N') ";
            case 57: return " (select count(bt.bagtag_id)\n" +
            "  from bagtag bt, packingnote pn\n" +
            " where bt.packingnote_id = pn.packingnote_id\n" +
            "   and pn.routecontrol_id = A.routecontrol_id\n" +
            "   and pn.status_id = (select status_id\n" +
            "                         from status\n" +
            "                        where statustype = 'PN'\n" +
            "                          and code = '30') and bt.extrabag = 'N') ";
            case 59: return " (select count(*)\n" +
            "  from bagtag bt, stop s\n" +
            " where bt.pickupstop_id = s.stop_id\n" +
            "   and s.routecontrol_id = A.routecontrol_id) ";
            case 60: return " (select count(*)\n" +
            "  from bagtag bt, stop s\n" +
            " where bt.pickupstop_id = s.stop_id\n" +
            "   and s.routecontrol_id = A.routecontrol_id\n" +
            "   and bt.status = 1) ";
            case 62: return " (select count(*)\n" +
            "  from bagtag bt, stop s\n" +
            " where bt.stop_id = s.stop_id\n" +
            "   and s.routecontrol_id = A.routecontrol_id) ";
            case 63: return " (select count(*)\n" +
            "  from bagtag bt, stop s\n" +
            " where bt.stop_id = s.stop_id\n" +
            "   and s.routecontrol_id = A.routecontrol_id\n" +
            "   and bt.status = 1) ";
            case 65: return "MNG.EMPLOYEENUMBER";
            case 66: return "MNG.NAME";
            case 67: return "A.SCRUTINYSTATUS";
            case 68: return "A.PACKINGNOTEGENERATION";
            case 69: return "A.COLLECTWORKSTATION_ID";
            case 70: return "A.COLLECTWORKSTATION_ID";
            case 71: return "A.EXPENSEPARKING";
            case 72: return "A.EXPENSETOLLS";
            case 73: return "A.EXPENSEFUEL";
            case 74: return "A.EXPENSEREPAIR";
            case 75: return "A.EXPENSEFOOD";
            case 76: return "A.EXPENSELODGING";
            case 77: return "A.VOUCHERAMOUNT";
            case 79: return "A.RAANDROIDVERSION";
            case 80: return "A.EMAILSTATUSCNTUSAGERPT";
            case 82: return "A.RELIEFDRIVER";
            case 83: return "ROUTE.STARTTIME";
            case 84: return "ROUTE.ENDTIME";
            default: return "";
        }
    }

    /**
     * Returns the id of a route control on the planned date where the customer has a stop whose
     * status is neither 1 nor 2. The query has no ORDER BY, so with several matches any one can be
     * returned; null when none.
     */
    @Override
    public RouteControl getRouteControlForOutscanSortBatch(Transaction trans, java.sql.Date plannedDate, long custID) throws ServerArchipelException
    {
        Connection con = trans.getConnection();
        java.sql.PreparedStatement stmt = null;
        java.sql.ResultSet rs = null;
        RouteControl rc = null;
        try
        {
            String sql = "select rc.routecontrol_id\n" +
                "  from routecontrol rc\n" +
                " where rc.drivingdate = ?\n" +
                "   and exists (select 1\n" +
                "          from stop s\n" +
                "         where s.customer_link_id = ?\n" +
                "           and s.status <> ?\n" +
                "           and s.status <> ?\n" +
                "           and s.routecontrol_id = rc.routecontrol_id)";

            stmt = con.prepareStatement(sql);
            stmt.setDate(1, plannedDate);
            stmt.setLong(2, custID);
            stmt.setInt(3, 1);
            stmt.setInt(4, 2);
            rs = stmt.executeQuery();

            if (rs.next())
            {
                rc = new RouteControl(rs.getLong(1));
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
            return rc;
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return rc;
    }

    /**
     * End mileage of the truck's latest route control before the given date; 0 when there is none
     * or on error. The truck code is matched across all plants.
     */
    @Override
    public double getMileagePrevDay(Transaction trans, String truckCode, java.sql.Date routeControlDate) throws ServerArchipelException
    {
        Connection con = trans.getConnection();
        java.sql.PreparedStatement stmt = null;
        java.sql.ResultSet rs = null;
        double endMileage = 0;

        try
        {
            String sqlString =
            " SELECT RC.Endmileage " +
            " FROM " +
            " ROUTECONTROL RC " +
            " WHERE RC.TRUCKCODE =  ?  " +
            " AND RC.DRIVINGDATE  < ? " +
            " ORDER BY RC.DRIVINGDATE DESC";

            stmt = con.prepareStatement(sqlString);

            stmt.setString(1, truckCode);
            stmt.setDate(2, routeControlDate);
            rs = stmt.executeQuery();

            if (rs.next())
                endMileage = rs.getDouble(1);

        }
        catch (Exception e)
        {
               ExceptionHandlerServer.handle(e);
               return endMileage;

        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return endMileage;
    }

    /**
     * Lowest status code among the route control's packing notes with code 10, 20 or 30, or "-1"
     * when there is none. The codes are compared as strings, which for these two-digit codes gives
     * numeric order: notes with 20 and 30 give "20".
     */
    public String getRouteControlPackingNoteMinStatus(Transaction trans, long routeControlID)
        throws ServerArchipelException
    {
        Connection con = trans.getConnection();
        java.sql.PreparedStatement stmt = null;
        java.sql.ResultSet rs = null;
        String statusCode = "-1";
        try
        {

            try {
                String sqlStatement =
                "select coalesce(( select min (s.code) from packingnote p, routecontrol r, status s where s.statustype = 'PN' and (s.code='10' or s.code = '20' or s.code = '30') and p.status_id = s.status_id and p.routecontrol_id = r.routecontrol_id and r.routecontrol_id = ?), '-1' ) from dual";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, routeControlID);

                rs = stmt.executeQuery();

                if (rs.next())
                   statusCode = rs.getString(1);

            } catch (Exception e) {
              ExceptionHandlerServer.handle(e);
              return statusCode;
            }
        } finally {
                DbUtils.close(rs, stmt);
            }
        return statusCode;
    }

    /**
     * Recomputes the packing status from the packing note counts after stops were moved in, moved
     * out or cancelled.
     */
    @Override
    public void updatePackingStatusForRouteControlAfterMovedIN_OUT_CANCEL_Stop(Transaction trans, RouteControl routeControl, boolean movedIN) throws ServerArchipelException
    {
        updateRouteControlPackingStatus(trans, routeControl);
    }

    /**
     * Packing assistant list for route controls of a plant with packing status 2 or 3, with counts
     * of new (10), in-progress (20) and completed (30) packing notes that have no plant department
     * or the given one.
     */
    @Override
    public ArrayList getAllRouteControlForPackingAssistant(
        Transaction trans,
        long plantID,
        long plantDepartmentID,
        java.sql.Date referenceDate,
        short dateType)
        throws ServerArchipelException
    {
        Connection con = trans.getConnection();
        java.sql.PreparedStatement stmt = null;
        java.sql.ResultSet rs = null;
        ArrayList rcList = new ArrayList();
        String sqlStatement = null;
        try
        {
            try {

                sqlStatement =
                    "SELECT RC.ROUTECONTROL_ID, R.ROUTE_ID, R.ROUTENUMBER, R.DESCRIPTION," +
                    "(SELECT COUNT(*) FROM PACKINGNOTE PN, STATUS S " +
                     "WHERE PN.ROUTECONTROL_ID = RC.ROUTECONTROL_ID " +
                       "AND PN.STATUS_ID = S.STATUS_ID " +
                       "AND S.STATUSTYPE = 'PN' AND S.CODE='10' " +
                       "AND ((PN.PLANTDEPARTMENT_ID IS NULL) OR " +
                           "(PN.PLANTDEPARTMENT_ID = ?))) QTYNEW," +
                    "(SELECT COUNT(*) FROM PACKINGNOTE PN, STATUS S " +
                     "WHERE PN.ROUTECONTROL_ID = RC.ROUTECONTROL_ID " +
                       "AND PN.STATUS_ID = S.STATUS_ID " +
                       "AND S.STATUSTYPE = 'PN' AND S.CODE='20' " +
                       "AND ((PN.PLANTDEPARTMENT_ID IS NULL) OR " +
                           "(PN.PLANTDEPARTMENT_ID = ?))) QTYINPROGRESS," +
                    "(SELECT COUNT(*) FROM PACKINGNOTE PN, STATUS S " +
                     "WHERE PN.ROUTECONTROL_ID = RC.ROUTECONTROL_ID " +
                       "AND PN.STATUS_ID = S.STATUS_ID " +
                       "AND S.STATUSTYPE = 'PN' AND S.CODE='30' " +
                       "AND ((PN.PLANTDEPARTMENT_ID IS NULL) OR " +
                           "(PN.PLANTDEPARTMENT_ID = ?))) QTYCOMPLETED " +
                " FROM ROUTECONTROL RC, ROUTE R " +
                "WHERE RC.PLANT_ID = ?#" +
                  " AND (RC.PACKINGSTATUS = 2 OR RC.PACKINGSTATUS = 3)" +
                  " AND RC.ROUTE_ID = R.ROUTE_ID" +
                " ORDER BY R.ROUTENUMBER";

                // '#' marks where the date filter (driving date or packing deadline) is inserted
                sqlStatement = sqlStatement.replace("#", dateType == 0 ? " AND RC.DRIVINGDATE = ?" : " AND trunc(RC.PACKINGDEADLINE) = ?");

                // Placeholders: the department id three times, the plant, then the reference date.
                // dateType 0 compares the driving date, any other value the truncated packing
                // deadline.
                stmt = con.prepareStatement(sqlStatement);


                stmt.setLong(1, plantDepartmentID);
                stmt.setLong(2, plantDepartmentID);
                stmt.setLong(3, plantDepartmentID);
                stmt.setLong(4, plantID);
                stmt.setDate(5, referenceDate);

                rs = stmt.executeQuery();
                RouteControl rc = null;

                while (rs.next())
                {
                    rc = new RouteControl(rs.getLong(1));
                    rc.setDTORoute(rs.getLong(2), rs.getInt(3), rs.getString(4), false, 0, null);

                    rc.setQtyNew(rs.getInt(5));
                    rc.setQtyInProgress(rs.getInt(6));
                    rc.setQtyCompleted(rs.getInt(7));

                    rcList.add(rc);
                }

            } catch (Exception e) {
             ExceptionHandlerServer.handle(e);
            }

            return rcList;

        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Latest driving date up to today on which the route stop was visited, counting stops whose
     * status is neither 1 nor 2; null when none or on error.
     */
    @Override
    public Date getLastVisitedOnDate(Transaction trans, long routeStopID) throws ServerArchipelException
    {
        Connection con = trans.getConnection();
        java.sql.PreparedStatement stmt = null;
        java.sql.ResultSet rs = null;

        try
        {
            String sqlStatement =
                "select rc.drivingdate\n" +
                "  from stop s, routecontrol rc\n" +
                " where s.routestop_id = ?\n" +
                "   and s.routecontrol_id = rc.routecontrol_id\n" +
                "   and rc.drivingdate <= ? \n" +
                "   and s.status <> ?\n" +
                "   and s.status <> ?\n" +
                "   order by rc.drivingdate desc";
            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;

            stmt.setLong(idx++, routeStopID);
            stmt.setDate(idx++, new Date(System.currentTimeMillis()));
            stmt.setInt(idx++, 1);
            stmt.setInt(idx++, 2);

            rs = stmt.executeQuery();

            if (rs.next())
            {
                return rs.getDate(1);
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * Module check that turns any lookup failure into false instead of an error.
     */
    public boolean hasBagTag()
    {
        boolean hasBagTag = false;
        try
        {
            hasBagTag = AppServer.getInstance().hasModule("BAGTAGS");
        }
        catch (Exception e)
        {
            hasBagTag = false;
        }
        return hasBagTag;
    }

    /**
     * Same pattern for the CGPWORKSPOTS module, which decides whether dynamicGetCollection maps
     * the collect workstation columns.
     */
    public boolean hasCGPWORKSPOTS() {
        boolean hasCGPWORKSPOTS = false;
        try {
            hasCGPWORKSPOTS = AppServer.getInstance().hasModule("CGPWORKSPOTS");
        } catch (Exception e) {
            hasCGPWORKSPOTS = false;
        }
        return hasCGPWORKSPOTS;
    }

    /**
     * No note is excluded when the id is -1.
     */
    @Override
    public void updatePackingStatusAfterPNProcessing(Transaction trans, ArrayList routeControls) throws ServerArchipelException {
        updatePackingStatusAfterPNProcessing(trans, routeControls, -1L);
    }

    
    /**
     * Sets packing status 4 on each listed route control that is not already 4, has at least one
     * packing note, and has no note with a status code other than 30 or 40, ignoring pnIDToExclude
     * when it is above 0. Errors are only logged.
     */
    @Override
    public void updatePackingStatusAfterPNProcessing(Transaction trans, ArrayList routeControls, long pnIDToExclude) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        try {
            // pnIDToExclude is written into the text, while the list ids are bound one placeholder
            // each from position 1, as the loop shows. Example: notes with codes 30 and 40 only
            // give 4; a remaining note with 20 leaves the status unchanged.
            String sqlStatement= new StringBuilder()
                                    .append(" update routecontrol a\n" )
                                    .append(" set a.packingstatus=\n" + 4 + " where \n")
                                    .append(" not exists\n(\n select 1 from packingnote pn, status s\n" )
                                    .append(" where \n pn.status_id=s.status_id\n and s.statustype='PN' and s.code not in (30, 40 ) \n")
                                    .append(" and pn.routecontrol_id=a.routecontrol_id\n")
                                    .append(pnIDToExclude > 0 ? " and pn.packingnote_id <>  " + pnIDToExclude:" ")
                                    .append(" )\n")
                                    .append(" and exists (select 1 from packingnote pn where  pn.routecontrol_id = a.routecontrol_id)\n")
                                    .append("\n")
                                    .append(" and a.packingstatus <>  ").append(4)
                                    .append(" and ").append(ABSUtil.prepareConditionsForSqlInSplitted("a.routecontrol_id", routeControls.size()))
                                    .toString();
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            for (int i = 0; i < routeControls.size(); i++) {
                stmt.setLong(i + 1, (Long) routeControls.get(i));
            }
            long rows = stmt.executeUpdate();
            logger.debug("updatePackingStatusAfterPNProcessing, rows updated=" + rows);
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "updatePackingStatusAfterPNProcessing: " + e.getMessage());
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Bag transfer status list for the session plant and language. Per route control it counts
     * packing notes not cancelled, notes with code 30, and bag tags in stay type 6 with stay
     * number 20 or 30, stored as bags generated, processed and received.
     */
    @Override
    public ArrayList<RouteControl> getRouteControlForBagTransferStatusControl(Transaction trans, SelectionCriteria sc, int daysBefore, int daysAfter) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<RouteControl> al = new ArrayList<RouteControl>();
        // The cancelled status id is looked up before the query and written into it as a number.
        long statusPNCancelled = AppServer.getInstance().getStatusID("PN", "40", getSession().getLocale());
        try {
            String sqlStatement = new StringBuilder()
                    .append("select rc.routecontrol_id, rc.drivingdate, r.route_id,")
                    .append("        r.routenumber,")
                    .append("        r.description,")
                    .append("        (select count(1)")
                    .append("           from packingnote pn")
                    .append("          where pn.routecontrol_id = rc.routecontrol_id and pn.status_id <> ").append(statusPNCancelled).append(") totalBags, ")
                    .append("       (select count(1) ")
                    .append("          from packingnote pn ")
                    .append("         where pn.routecontrol_id = rc.routecontrol_id ")
                    .append("           and pn.status_id = (select s.status_id ")
                    .append("                                 from status s ")
                    .append("                                where s.statustype = '").append("PN").append("'")
                    .append("                                  and s.code = ").append("30").append(")) bagsProcessed, ")
                    .append("       (select /* index (BT XIF3BAGTAG) */ count(1) ")
                    .append("          from packingnote pn, bagtag bt ")
                    .append("         where pn.packingnote_id = bt.packingnote_id ")
                    .append("           and pn.routecontrol_id = rc.routecontrol_id ")
                    .append("           and bt.stay_id in (select st.stay_id ")
                    .append("                               from stay st ")
                    .append("                              where st.staytype = ").append(6)
                    .append("                                and st.staynr in (").append(20).append(", ").append(30)
                    .append("))) bagsTransferred, ")
                    .append("       rc.packingstatus, ")
                    .append("       rc.originaldrivingdate, ")
                    .append("       rc.packingdeadline, ")
                    .append("       d.day_id, d.daynumber, ")
                    .append("       dd.code, ")
                    .append("       dd.description, rc.systemuser_id, rc.timestamp ")
                    .append("  from routecontrol rc, route r, day d, day_desc dd ")
                    .append(" where rc.route_id = r.route_id ")
                    .append("   and r.drivingday_id = d.day_id ")
                    .append("   and dd.day_id = d.day_id ")
                    .append("   and dd.language_id = ").append(getSession().getCurrentLanguage().getID())
                    .append("   and rc.plant_id = ").append(getSession().getCurrentBusinessUnit().getPlant().getID())
                    .toString();

            // A window around today: daysBefore 3 adds a driving date on or after today minus 3,
            // daysAfter 2 adds on or before today plus 2, and -1 leaves that side open.
            if (daysBefore != -1) {
                sqlStatement = sqlStatement.concat("   and rc.drivingdate >= ?\n");
            }

            if (daysAfter != -1) {
                sqlStatement = sqlStatement.concat("   and rc.drivingdate <= ?\n");
            }
            
            String sqlWhere = getSQLWhere(sc);
            if(sqlWhere != null){
                sqlStatement=sqlStatement.concat(" AND " + sqlWhere);
            }

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // Translate the packing status description into its numeric code before binding
            SelectionCriteria.ConditionObject co = sc == null ? null : sc.getConditionForField("BTSC_PACKINGSTATUS");
            // Translating after getSQLWhere works because only the bound value changes; a
            // description not listed is bound as given.
            if(co != null) {
                String packingStatus = (String)co.value;
                if(packingStatus.equals("Not Put Up Printed"))
                    co.value = 1;
                else if(packingStatus.equals("Put Up Printed"))
                    co.value = 2;
                else if(packingStatus.equals("In Progress"))
                    co.value = 3;
                else if(packingStatus.equals("Completed"))
                    co.value = 4;
            }

            // The date placeholders come first, then the generic conditions.
            if (daysBefore != -1) {
                stmt.setDate(idx++, ABSUtil.getDatePlusDays(new Date(System.currentTimeMillis()), -daysBefore));
            }

            if (daysAfter != -1) {
                stmt.setDate(idx++, ABSUtil.getDatePlusDays(new Date(System.currentTimeMillis()), daysAfter));
            }
            
            if (sqlWhere != null) {
                doBindVariables(idx, stmt, sc);
            }
            rs = stmt.executeQuery();

            while (rs.next()) {
                int index = 1;
                RouteControl rc = new RouteControl(rs.getLong(index++));
                rc.setDrivingDate(rs.getDate(index++));
                rc.setRoute(new Route(rs.getLong(index++)));
                rc.getRoute().setRouteNumber(rs.getInt(index++));
                rc.getRoute().setDescription(rs.getString(index++));
                rc.setNoOfBagsGenerated(rs.getInt(index++));
                rc.setNoOfBagsProcessed(rs.getInt(index++));
                rc.setNoOfBagsReceived(rs.getInt(index++));
                rc.setPackingstatus(rs.getInt(index++));
                rc.setOriginalDrivingDate(rs.getDate(index++));
                rc.setPackingDeadline(rs.getTime(index++));
                rc.getRoute().setDrivingDay(new Day(rs.getLong(index++)));
                rc.getRoute().getDrivingDay().setDayNumber(rs.getByte(index++));
                rc.getRoute().getDrivingDay().addCode(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(index++)));
                rc.getRoute().getDrivingDay().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(index++)));
                rc.setSystemUserID(rs.getLong(index++));
                rc.setTimestamp(rs.getTimestamp(index++));
                al.add(rc);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    
    /**
     * Derives the packing status from the route control's packing note counts, writes it with
     * updateColumn, and returns the counts and the new status in the DTO. The checks run in a
     * fixed order and the first three return at once; for a null route control a DTO with id -1 is
     * returned.
     */
    @Override
    public DTORouteControlPackingStatus updateRouteControlPackingStatus( Transaction trans , RouteControl rc ) throws ServerArchipelException {
        DTORouteControlPackingStatus dtoRouteControlPackingStatus = new DTORouteControlPackingStatus( -1L );
        if (rc == null) {
            return dtoRouteControlPackingStatus;
        }
        boolean hasScrutinyModule = false;
        try {
            hasScrutinyModule = AppServer.getInstance().hasModule("SCRUTINY");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
            hasScrutinyModule = false;
        }
        loadRouteControlPackingNoteStatus(trans, rc.getID(), dtoRouteControlPackingStatus);
        
        // The four counter flags follow the counter order of loadRouteControlPackingNoteStatus
        // (codes 10, 20, 30, 40). This first outcome writes 1, the second writes 3 and the third
        // writes 2.
        if(!dtoRouteControlPackingStatus.hasCounters(true, true, true, true)) {
            updateColumn(trans, "ROUTECONTROL", "PACKINGSTATUS", rc.getID(), Integer.valueOf(1), 2);
            dtoRouteControlPackingStatus.setPackingStatusAfterUpdate(1);
            return dtoRouteControlPackingStatus;
        } 
        if(dtoRouteControlPackingStatus.hasCounters(false, true, true, false)) {
            updateColumn(trans, "ROUTECONTROL", "PACKINGSTATUS", rc.getID(), Integer.valueOf(3), 2);       
            dtoRouteControlPackingStatus.setPackingStatusAfterUpdate(3);
            return dtoRouteControlPackingStatus;
        } 
        if(dtoRouteControlPackingStatus.hasCounters(true, false, false, false)) {
            updateColumn(trans, "ROUTECONTROL", "PACKINGSTATUS", rc.getID(), Integer.valueOf(2), 2);       
            dtoRouteControlPackingStatus.setPackingStatusAfterUpdate(2);
            return dtoRouteControlPackingStatus;
        }
        // The fourth outcome writes 4 without returning, so the scrutiny step below runs after it,
        // and also when no check matched.
        if(dtoRouteControlPackingStatus.hasCounters(false, false, true, true)) {
            updateColumn(trans, "ROUTECONTROL", "PACKINGSTATUS", rc.getID(), Integer.valueOf(4), 2);       
            dtoRouteControlPackingStatus.setPackingStatusAfterUpdate(4);
        }
        // With the SCRUTINY module, packing note generation is set to 1 when stops were skipped in
        // scrutiny and to 2 otherwise, and that value is also stored in the DTO as the status
        // after update.
        if(hasScrutinyModule) {
            boolean skipedStops = hasSkipedStops( trans , rc.getID() );
            int packingNoteGen = 1;
            if ( !skipedStops )
                packingNoteGen = 2;
            updateColumn(trans, "ROUTECONTROL", "PACKINGNOTEGENERATION", rc.getID(), Integer.valueOf(packingNoteGen), 2);
            dtoRouteControlPackingStatus.setPackingStatusAfterUpdate( packingNoteGen );
        } 
        
        return dtoRouteControlPackingStatus;
    }

    
    /**
     * True when the route control has packing notes and has stops whose scrutiny status is neither
     * 10 nor 30. Notes and stops are joined only on the route control, so the count is notes times
     * such stops, which matters only for being above 0.
     */
    public boolean hasSkipedStops(Transaction trans, long routeControlID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;
        try {
            String sqlStatement = "SELECT COUNT(PN.PACKINGNOTE_ID) FROM PACKINGNOTE PN, STOP S WHERE PN.ROUTECONTROL_ID = S.ROUTECONTROL_ID AND S.SCRUTINYSTATUS NOT IN (?, ?) AND S.ROUTECONTROL_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setInt(1, 10);
            stmt.setInt(2, 30);
            stmt.setLong(3, routeControlID);
            rs = stmt.executeQuery();
            rs.next();
            result = rs.getInt(1) > 0;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    
    /**
     * Route controls on a driving date for route numbers in the inclusive range, with route id and
     * original driving date only.
     */
    @Override
    public ArrayList<RouteControl> getRouteControlsForRouteRangeAndDate(Transaction trans, long minRouteNo, long maxRouteNo, Date ddeliveryDate) throws ServerArchipelException {
        
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long routecontrolID = 0;
        RouteControl routecontrol = null;
        ArrayList<RouteControl> rcList = new ArrayList<RouteControl>();

        try {
            String sqlStatement = "SELECT RC.ROUTECONTROL_ID, RC.ROUTE_ID,  RC.ORIGINALDRIVINGDATE "
                    + " FROM ROUTECONTROL RC, ROUTE R where "
                    + " r.routenumber >= ? "
                    + " and r.routenumber <= ? "
                    + " and R.ROUTE_ID = RC.ROUTE_ID and "
                    + " RC.DRIVINGDATE = ? "
                    + " ";
            
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, minRouteNo);
            stmt.setLong(2, maxRouteNo);
            stmt.setDate(3, ddeliveryDate);
            rs = stmt.executeQuery();
            while (rs.next()) {
                routecontrolID = rs.getLong(1);
                routecontrol = new RouteControl(routecontrolID);
                routecontrol.setRoute(new Route(rs.getLong(2)));
                routecontrol.setOriginalDrivingDate(rs.getDate(3));
                rcList.add(routecontrol);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return rcList;
    }

    
    /**
     * Finishes one route control for outscan bulk: connected users drop by one and bulk put-up
     * completed becomes Y, stamped with the session user rather than the transaction user.
     */
    @Override
    public void completeRouteForOutscanBulk(Transaction trans, long routeControlID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = "update routecontrol rc\n"
                                + "   set rc.noofconnectedusers = rc.noofconnectedusers - 1, "
                                + "  rc.bulkputuproutecompleted = 'Y', rc.timestamp=?, rc.systemuser_id = ? \n"
                                + " where rc.routecontrol_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(2, getSession().getSysUserProfile().getID());
            stmt.setLong(3, routeControlID);
            stmt.executeUpdate();            
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    
    /**
     * Raises or lowers the connected users by one for each route control of the bulk put-up views;
     * the ids are written into an IN list, so ids 3 and 8 give "in (3,8)".
     */
    @Override
    public void updateAllRouteControlsForOutscanBulk(Transaction trans, ArrayList routeList, boolean increase) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        StringBuilder routeIDs = new StringBuilder("");
        try {
            con = trans.getConnection();
            for (int i = 0; i < routeList.size(); i++) {
                routeIDs.append(String.valueOf(((BulkPutUpRouteView) routeList.get(i)).getRouteControlID()));
                if (i < routeList.size() - 1) {
                    routeIDs.append(",");
                }
            }
            String sqlStatement = new StringBuilder()
                    .append("update routecontrol rc\n")
                    .append(increase ? "   set rc.noofconnectedusers = rc.noofconnectedusers + 1,\n" : "   set rc.noofconnectedusers = rc.noofconnectedusers - 1,\n")
                    .append("   rc.timestamp=?, rc.systemuser_id = ? \n")
                    .append(" where rc.routecontrol_id in (")
                    .append(routeIDs.toString())
                    .append(")")
                    .toString();
            stmt = con.prepareStatement(sqlStatement);
            stmt.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(2, getSession().getSysUserProfile().getID());
            stmt.executeUpdate();     
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    
    /**
     * Links notes for stops with a delivery point first, then for stops without one.
     */
    @Override
    public void updateNotConnectedNotes(Transaction trans, long routeControlId) throws ServerArchipelException {
        updateNotConnectedNotes(trans, routeControlId, true);
        updateNotConnectedNotes(trans, routeControlId, false);
    }

    /**
     * Links packing notes which have no stop to the stops of the given route control. Only those notes which have the
     * same customer, plant, route and delivery date as the stop are linked.
     *
     * @param trans             the transaction to use
     * @param routeControlId    the route control whose stops the notes are connected to
     * @param fixedDeliveryPoint defines if only stops with a deliverypoint (matched on the note's deliverypoint) or only
     *                           stops without one are handled
     */
    private void updateNotConnectedNotes(Transaction trans, long routeControlId, boolean fixedDeliveryPoint)
            throws ServerArchipelException {

        // For each stop of the route control whose status is neither 1 nor 2, links packing notes
        // without a stop to it. A note is linked when its route is the route control's route, its
        // delivery date is the driving date or the original one, its customer (through
        // distribution point and department) is the stop's, its processing unit belongs to the
        // route control's plant, and for fixed delivery points its delivery point is the stop's.
        Connection con = null;
        PreparedStatement stmt = null;
        PreparedStatement stmtUpdate = null;
        ResultSet rs = null;
        String sqlStatement = null;
        String sqlStatementUpdate = null;
        int idx = 1;
        try {
            con = trans.getConnection();

            sqlStatement = "SELECT rc.drivingdate, rc.originaldrivingdate, rc.route_id, rc.plant_id \n"
                    + "       , s.stop_id, s.stopnumber, s.customer_link_id, s.deliverypoint_id \n"
                    + "FROM stop s, routecontrol rc \n"
                    + "WHERE s.routecontrol_id = rc.routecontrol_id \n"
                    + "      AND s.Status <> ? \n"
                    + "      AND s.Status <> ? \n"
                    + "      AND rc.routecontrol_id = ? \n"
                    + (fixedDeliveryPoint ? "      AND s.deliverypoint_id is NOT NULL "
                    : "      AND s.deliverypoint_id is NULL ") + "";

            stmt = con.prepareStatement(sqlStatement);
            idx = 1;
            stmt.setInt(idx++, 1);
            stmt.setInt(idx++, 2);
            stmt.setLong(idx++, routeControlId);

            sqlStatementUpdate = "UPDATE packingnote a \n"
                    + "SET a.stop_id = ?, a.stopnumber = ?, a.routecontrol_id = ?, a.systemuser_id = ?, a.timestamp = ? \n"
                    + "WHERE a.packingnote_id IN \n"
                    + "      (SELECT pn.packingnote_id FROM packingnote pn, distributionpoint dp, department d, businessunit b \n"
                    + "       WHERE pn.stop_id IS NULL \n"
                    + "             AND pn.distributionpoint_id = dp.distributionpoint_id \n"
                    + "             AND dp.department_id = d.department_id \n"
                    + "             AND pn.processbusinessunit_id = b.businessunit_id \n"
                    + "             AND pn.route_id = ? \n"
                    + "             AND (pn.deliverydate = ? OR pn.deliverydate = ?) \n"
                    + "             AND d.customer_id = ? \n"
                    + "             AND b.plant_id = ? \n"
                    + (fixedDeliveryPoint ? "             AND pn.deliverypoint_id = ? \n" : "")
                    + "       ) ";
            stmtUpdate = con.prepareStatement(sqlStatementUpdate);

            Stop s = null;
            RouteControl rc = null;
            java.sql.Timestamp sysDateTime = new java.sql.Timestamp(System.currentTimeMillis());
            rs = stmt.executeQuery();
            while (rs.next()) {
                idx = 1;

                // The route control data is the same on every row, so it is read from the first
                // row only, and the four columns are skipped afterwards.
                if (rc == null) {
                    rc = new RouteControl(routeControlId);
                    rc.setDrivingDate(rs.getDate(idx++));
                    rc.setOriginalDrivingDate(rs.getDate(idx++));
                    rc.setRoute(new Route(rs.getLong(idx++)));
                    rc.setPlant(new Plant(rs.getLong(idx++)));
                } else {
                    idx++; // drivingDate
                    idx++; // originalDrivingDate
                    idx++; // Route
                    idx++; // Plant
                }

                s = new Stop(rs.getLong(idx++));
                s.setStopNumber(rs.getInt(idx++));
                s.setCustomer(new Customer(rs.getLong(idx++)));
                long dipId = rs.getLong(idx++);
                if (rs.wasNull()) {
                    s.setDeliveryPoint(null);
                } else {
                    s.setDeliveryPoint(new DeliveryPoint(dipId));
                }

                s.setRouteControl(rc);

                // Each update sets stop_id, and the subselect only takes notes whose stop_id is
                // NULL, so a note matching several stops goes to the first one in result order,
                // which has no ORDER BY.
                stmtUpdate.clearParameters();
                idx = 1;
                stmtUpdate.setLong(idx++, s.getID());
                stmtUpdate.setInt(idx++, s.getStopNumber());
                stmtUpdate.setLong(idx++, s.getRouteControl().getID());
                stmtUpdate.setLong(idx++, trans.getSysUserID());
                stmtUpdate.setTimestamp(idx++, sysDateTime);
                stmtUpdate.setLong(idx++, s.getRouteControl().getRoute().getID());
                stmtUpdate.setDate(idx++, s.getRouteControl().getDrivingDate());
                stmtUpdate.setDate(idx++, s.getRouteControl().getOriginalDrivingDate());
                stmtUpdate.setLong(idx++, s.getCustomer().getID());
                stmtUpdate.setLong(idx++, s.getRouteControl().getPlant().getID());
                if (fixedDeliveryPoint) {
                    stmtUpdate.setLong(idx++, s.getDeliveryPoint().getID());
                }
                stmtUpdate.executeUpdate();

            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);
                if (stmtUpdate != null) {
                    stmtUpdate.close();
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
    }

    /**
     * Get RouteInfoCGP for an RouteControl
     * @param trans the transaction to use
     * @param routeControlId The RouteControlID to get the info for
     * @return RouteInfoCGP with the number of not packed batches, the percentage complete, the number of packing notes
     *          from storage and the CGP details of each stop, or null if the route control is not found
     */
    @Override
    public DTORouteInfoCGP getRouteInfoCGPRouteCollection(Transaction trans, long routeControlId) throws ServerArchipelException {

        // CGP collection info: batch counts and completion percentage, storage notes, then
        // per-stop details and counts. Null when the route control does not exist.
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        int idx = 1;
        DTORouteInfoCGP dto = null;
        try {
            con = trans.getConnection();

            // Batches with a status other than 3 for the route and driving date count as not
            // packed; the total counts them all; storage notes are those with store Y.
            sqlStatement = "SELECT rc.route_id, rc.drivingdate \n"
                    + "       , (SELECT COUNT(b.cgpbatch_id) FROM cgpbatch b, cgpbatchcontents c \n"
                    + "          WHERE b.cgpbatch_id = c.cgpbatch_id \n"
                    + "                AND b.status <> ? \n"
                    + "                AND c.route_id = rc.route_id \n"
                    + "                AND c.deliverydate = rc.drivingdate) notPackedBaches \n"
                    + "       , (SELECT COUNT(b.cgpbatch_id) FROM cgpbatch b, cgpbatchcontents c \n"
                    + "          WHERE b.cgpbatch_id = c.cgpbatch_id \n"
                    + "                AND c.route_id = rc.route_id \n"
                    + "                AND c.deliverydate = rc.drivingdate) totalBatches \n"
                    + "       , (SELECT COUNT(pn.packingnote_id) FROM packingnote pn \n"
                    + "          WHERE pn.routecontrol_id = rc.routecontrol_id AND pn.store = 'Y') storagePackingNotes \n"
                    + "FROM routecontrol rc \n"
                    + "WHERE rc.routecontrol_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            idx = 1;
            // Placeholder 1 is batch status 3, which the not-packed count leaves out.
            stmt.setInt(idx++, 3);
            stmt.setLong(idx++, routeControlId);
            rs = stmt.executeQuery();
            if (rs.next()) {
                dto = new DTORouteInfoCGP(routeControlId);
                idx = 1;
                rs.getLong(idx++); // route_id
                rs.getDate(idx++); // drivingdate
                int notPackedBatches = rs.getInt(idx++);
                int toalBatches = rs.getInt(idx++);
                // Example: 8 batches with 3 not packed gives 5 packed and 100.0 * 5 / 8 = 62.5,
                // rounded to two decimals; no batches gives 0.
                int packedBatches = toalBatches - notPackedBatches;
                double percentageComplete = toalBatches == 0 ? 0 : ABSUtil.round(100.0 * packedBatches / toalBatches, 2);
                dto.setNoOfBatchesNotPacked(notPackedBatches);
                dto.setPercentageComplete(percentageComplete);
                dto.setNoOfPackingNotesFromStorage(rs.getInt(idx++));
            
            } else {
                return null;
            }

            rs.close();
            stmt.close();
            
            boolean shouldCaclulcateCounts = false;

            // One row per stop and packing note: through the left join a stop without a note gives
            // one row with NULL note columns, and a stop with several notes gives several rows.
            // The per-row counts are unique items of the customer's wearers in stays 10, 31, 32 or
            // 33, the note's delivered amount, and the customer's open batch contents.
            sqlStatement = "SELECT s.stop_id, s.stopnumber \n"
                    + "       , s.customer_link_id, c.customernumber, c.name, c.cgpseal, c.cgpcontainer, a.city \n"
                    + "       , pn.packingnote_id, pn.notenumber, pn.origin, pn.store, pn.cgpworkstation_id, w.description \n"
                    + "       , (SELECT COUNT(ui.uniqueitem_id) \n"
                    + "          FROM uniqueitem ui, stay sy, uniqueitemnonpool uinp, weareremployment we, wearer w \n"
                    + "          WHERE ui.uniqueitem_id = uinp.uniqueitem_id \n"
                    + "                AND uinp.weareremployment_id = we.weareremployment_id \n"
                    + "                AND we.wearer_id = w.wearer_id \n"
                    + "                AND w.customer_id = s.customer_link_id \n"
                    + "                AND ui.stay_id = sy.stay_id \n"
                    + "                AND sy.staynr IN (?, ?, ?, ?) \n"
                    + "         ) noOfMancos \n"
                    + "       , (SELECT SUM(pnl.deliveredamount) FROM packingnoteline pnl \n"
                    + "          WHERE pnl.packingnote_id = pn.packingnote_id \n"
                    + "       ) noOfItems \n"
                    + "       , (SELECT COUNT(bac.customer_link_id) FROM cgpbatch ba, cgpbatchcontents bac \n"
                    + "          WHERE ba.cgpbatch_id = bac.cgpbatch_id \n"
                    + "                AND ba.status <> ? \n"
                    + "                AND bac.route_id = rc.route_id \n"
                    + "                AND bac.deliverydate = rc.drivingdate \n"
                    + "                AND bac.customer_link_id = s.customer_link_id) \n"
                    + "FROM stop s \n"
                    + "     LEFT OUTER JOIN packingnote pn ON pn.stop_id = s.stop_id \n"
                    + "     LEFT OUTER JOIN workstation w ON w.workstation_id = pn.cgpworkstation_id \n"
                    + "     , customer c, address a \n"
                    + "     , routecontrol rc \n"
                    + "WHERE s.routecontrol_id = rc.routecontrol_id \n"
                    + "      AND rc.routecontrol_id = ? \n"
                    + "      AND c.customer_id = s.customer_link_id \n"
                    + "      AND a.address_id = c.visitaddress_id \n"
                    + "ORDER BY s.stopnumber DESC, c.customernumber ";
            
            stmt = con.prepareStatement(sqlStatement);
            
            idx = 1;
            // Binds stay numbers 10, 31, 32 and 33 for the item count, then 3 as the excluded
            // batch status, then the route control id.
            stmt.setInt(idx++, 10);
            stmt.setInt(idx++, 31);
            stmt.setInt(idx++, 32);
            stmt.setInt(idx++, 33);
            stmt.setInt(idx++, 3);
           
            stmt.setLong(idx++, routeControlId);
            ArrayList<DTOStopDetailsCGP> stops = new ArrayList<DTOStopDetailsCGP>();
            DTOStopDetailsCGP s = null;
            rs = stmt.executeQuery();
            while (rs.next()) {
                idx = 1;

                s = new DTOStopDetailsCGP(rs.getLong(idx++));
                s.setStopNumber(rs.getInt(idx++));
                s.setCustomerId(rs.getLong(idx++));
                s.setCustomerNumber(rs.getLong(idx++));
                s.setCustomerName(rs.getString(idx++));
                byte cgpSeal = rs.getByte(idx++);
                byte cgpContainer = rs.getByte(idx++);
                s.setCity(rs.getString(idx++));
                boolean fromStorage = false;

                // A NULL note id marks a stop without a note: the id becomes 0 and the five note
                // columns are skipped.
                s.setPnId(rs.getLong(idx++));
                if (!rs.wasNull()) {
                    shouldCaclulcateCounts = true;
                    s.setPnNumber(rs.getLong(idx++));
                    s.setPnOrigin(rs.getInt(idx++));
                    fromStorage = "Y".equalsIgnoreCase(rs.getString(idx++));
                    s.setPnCgpWorkstationId(rs.getLong(idx++));
                    s.setPnCgpWorkstationDescription(rs.getString(idx++));
                }
                else {
                    s.setPnId(0L);
                    idx += 5;
                }

                s.setCgpManco(rs.getInt(idx++));
                s.setPnTotalDeliveredAmount(rs.getInt(idx++));
                // A NULL batch count is set to 0 explicitly.
                int noOfBatchContents = rs.getInt(idx++);
                if (rs.wasNull()) {
                    noOfBatchContents = 0;
                }

                // first matching condition decides the CGP status of the stop
                int status = -1;
                // Example: a stop without a note, seal or container but with 2 open batch contents
                // gets 5; with a note not from storage it gets 6; with none of these it gets 4.
                if (fromStorage) {
                    status = 1;
                }
                if (status == -1 && (cgpSeal == 1)) {
                    status = 2;
                }
                if (status == -1 && (cgpContainer == 1)) {
                    status = 3;
                }
                if (status == -1 && s.getPnId() <= 0 && noOfBatchContents > 0) {
                    status = 5;
                }
                if (status == -1 && s.getPnId() > 0 && !fromStorage) {
                    status = 6;
                }
                if (status == -1) {
                    status = 4;
                }
                s.setCgpStatus(status);

                stops.add(s);
            }
            
            // The counts are computed only when at least one stop has a note.
            if (shouldCaclulcateCounts) {
            
                rs.close();

                stmt.close();

                // For each group of note lines where variation exceeds delivered, the count is
                // variation minus delivered minus what correction notes of origin 3 delivered for
                // the same product, size and finishing. Example: variation 10, delivered 7 and
                // corrected 2 gives 1. A NULL correction sum is read as 0 by getInt.
                sqlStatement = "SELECT SUM(PNL.VARIATIONAMOUNT), \n"
                        + "       SUM(PNL.DELIVEREDAMOUNT), \n"
                        + "       (SELECT SUM(CNL.DELIVEREDAMOUNT) \n"
                        + "        FROM PACKINGNOTE CN, PACKINGNOTELINE CNL \n"
                        + "        WHERE CN.ORIGIN = ? \n"
                        + "              AND CN.CORRECTIONFORNOTE_ID = PNL.PACKINGNOTE_ID \n"
                        + "              AND CN.PACKINGNOTE_ID = CNL.PACKINGNOTE_ID \n"
                        + "              AND CNL.PRODUCT_ID = PNL.PRODUCT_ID \n"
                        + "              AND CNL.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID \n"
                        + "              AND CNL.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID) \n"
                        + "FROM PACKINGNOTELINE PNL \n"
                        + "WHERE PNL.PACKINGNOTE_ID = ? \n"
                        + "      AND PNL.VARIATIONAMOUNT > PNL.DELIVEREDAMOUNT \n"
                        + "GROUP BY PNL.PACKINGNOTE_ID, PNL.PRODUCT_ID, PNL.SIZEDEFINITION_ID, PNL.FINISHINGMETHOD_ID \n";
                stmt = con.prepareStatement(sqlStatement);
                for(DTOStopDetailsCGP stop : stops) {
                    // Stops without a note keep their default count.
                    if (stop.getPnId() <= 0) {
                        continue;
                    }
                    stmt.clearParameters();
                    idx = 1;
                    stmt.setInt(idx++, 3);
                    stmt.setLong(idx++, stop.getPnId());

                    int cgpCount = 0;
                    rs = stmt.executeQuery();
                    while (rs.next()) {
                        cgpCount = cgpCount + rs.getInt(1) - rs.getInt(2) - rs.getInt(3);
                    }
                    stop.setCgpCount(cgpCount);
                    rs.close();
                }
            }
            dto.setStops(stops);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }

        return dto;

    }

    /**
     * Get every route for CGP route collection
     * @param trans             the transaction to use
     * @param sc the selection criteria
     * @return all routes with collect workstation and district plant for each one
     */
    @Override
    public ArrayList<RouteControl> getAllRoutesForCgpRouteCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
        
        // Route controls that have a collect workstation (inner join), with their route and
        // district, ordered by route number. Criteria are required: without a condition an
        // IllegalArgumentException is thrown, and runtime exceptions are rethrown rather than
        // handled.
        ArrayList<RouteControl> ret = null;
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            if (sc == null || sc.getConditions() == null || sc.getConditions().size() == 0) {
                throw new IllegalArgumentException("Method should be called with at least on selection!!!");
            }

            con = trans.getConnection();

            sqlStatement = "SELECT A.ROUTECONTROL_ID, A.DRIVINGDATE \n"
                        + "       , ROUTE.ROUTE_ID, ROUTE.ROUTENUMBER, ROUTE.DESCRIPTION \n"
                        + "       , ROUTE.DISTRICT_ID, D.CODE, D.DESCRIPTION \n"
                        + "       , A.COLLECTWORKSTATION_ID, W.CODE, W.DESCRIPTION \n"
                        + "FROM ROUTECONTROL A JOIN WORKSTATION W ON W.WORKSTATION_ID = A.COLLECTWORKSTATION_ID \n"
                        + "     , ROUTE, DISTRICT D \n"
                        + "WHERE A.ROUTE_ID = ROUTE.ROUTE_ID \n"
                        + "      AND ROUTE.DISTRICT_ID = D.DISTRICT_ID \n";
            // The where clause is always appended, so the criteria must render to a non-empty
            // clause.
            sqlStatement = sqlStatement.concat(" AND " + getSQLWhere(sc));

            sqlStatement = sqlStatement.concat(" ORDER BY ROUTE.ROUTENUMBER ");

            stmt = con.prepareStatement(sqlStatement);
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            int idx = 1;
            RouteControl rc = null;
            ret = new ArrayList<RouteControl>();
            while (rs.next()) {
                idx = 1;
                rc = new RouteControl(rs.getLong(idx++));
                rc.setDrivingDate(rs.getDate(idx++));

                rc.setRoute(new Route(rs.getLong(idx++)));
                rc.getRoute().setRouteNumber(rs.getInt(idx++));
                rc.getRoute().setDescription(rs.getString(idx++));
                rc.getRoute().setDistrictPlant(new DistrictPlant(rs.getLong(idx++)));
                rc.getRoute().getDistrictPlant().setCode(rs.getString(idx++));
                rc.getRoute().getDistrictPlant().setDescription(rs.getString(idx++));
                rc.setCollectWorkstation(new Workstation(rs.getLong(idx++)));
                rc.getCollectWorkstation().setCode(rs.getString(idx++));
                rc.getCollectWorkstation().setDescription(rs.getString(idx++));
                ret.add(rc);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return ret;
    }

    /**
     * Update Given routes' collect workstation
     * @param trans             the transaction to use
     */
    @Override
    public void updateRoutesControlCollectWorkstation(Transaction trans, long districtID, long workstationID, ArrayList routeControls) throws ServerArchipelException {

        // Sets the collect workstation on the listed route controls, stamped with the session user
        // and the current time.
        Connection con = null;
        PreparedStatement stmt = null;
        String sqlStatement = null;
        try {
            con = trans.getConnection();

            StringBuilder rcIDS = new StringBuilder("");
            for (int i = 0; i < routeControls.size(); i++) {
                // parsed as a number so that only ids end up in the statement
                ABSUtil.concatenateStringsToStringBuilder(rcIDS, new String[] {
                        String.valueOf(Long.parseLong(String.valueOf(routeControls.get(i)))), ","});
            }
            // A trailing 0 closes the list after the last comma: ids 5 and 9 give "5,9,0", and an
            // empty list gives "0", so the IN list is never empty.
            rcIDS.append("0");

            sqlStatement = "update routecontrol rc \n"
                    + "set rc.collectworkstation_id = ?, rc.timestamp = ?, rc.systemuser_id = ? \n"
                    + "where rc.routecontrol_id in (" + rcIDS.toString() + ")";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workstationID);
            stmt.setTimestamp(2, new java.sql.Timestamp(System.currentTimeMillis()));
            stmt.setLong(3, getSession().getSysUserProfile().getID());
            stmt.executeUpdate();

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    
    /**
     * Get RouteControl Collect Workstation to use on Packing screen for cgpSortBox
     * @param trans the transaction to use
     */
    @Override
    public String getRouteControlCollectWorkstationForPackingScreenSortBox(Transaction trans, CGPSortBox cgpSortBox) throws ServerArchipelException {

        // Code of the collect workstation of the route control for the sort box's route and
        // delivery date; an empty string when there is none.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String result = "";
        try {
            String sqlString = " select ws.code\n" +
            "  from routecontrol rc, workstation ws\n" +
            " where rc.route_id = ?\n" + 
            "   and rc.drivingdate = ?\n" + 
            "   and rc.collectworkstation_id = ws.workstation_id";
            stmt = con.prepareStatement(sqlString);
            stmt.setLong(1, cgpSortBox.getRoute().getID());
            stmt.setDate(2, cgpSortBox.getDeliveryDate());
            rs = stmt.executeQuery();
            if (rs.next()) {
                result = rs.getString(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return result;
    }

    /**
     * Checks whether the earliest driving date of the sort box's route lies before the sort box's delivery date.
     *
     * @param trans
     * @param cgpSortBox
     * @return true if the earliest driving date is before the delivery date
     */
    @Override
    public boolean isStoreSortBox(Transaction trans, CGPSortBox cgpSortBox) throws ServerArchipelException {
        // Example: an earliest driving date on the 3rd and a delivery date on the 5th gives true;
        // an earliest date on or after the 5th gives false, as do errors.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "" +
                    "select min(rc.drivingdate)" +
                    " from routecontrol rc" +
                    " where rc.route_id = ?";

            // Set prepared statement and bind vars
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, cgpSortBox.getRoute().getID());
            rs = stmt.executeQuery();
            if (!rs.next()){
                return false;
            }
            // earliest driving date on or after the delivery date: not stored
            if (ABSUtil.compareSQLDates(rs.getDate(1), cgpSortBox.getDeliveryDate()) >= 0) {
                return false;
            }
            return true;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        }
        finally{
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public ArrayList<RouteControl> getRoutesForCheckInScreen(Transaction trans, SelectionCriteria conditions) throws ServerArchipelException {
        // Check-in list: route controls with driver, totals, loss and ruin amount, district
        // manager, truck, route manager, transaction counts and expenses. Criteria are required,
        // as for the CGP list.
        ArrayList<RouteControl> ret = null;
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean showAdjustedSpecialChargeLines = false;
        boolean showAdjustedTaxLines = false;
        long emp_id = -1;

        try {
            if (conditions == null || conditions.getConditions() == null || conditions.getConditions().size() == 0) {
                throw new IllegalArgumentException("Method should be called with at least on selection!!!");
            }
            con = trans.getConnection();

            // The driver is the employee with the driver number in the route control's plant, else
            // the lowest employee id with that number anywhere, else the route's driver. The
            // district plant employee is joined without an outer join, so a route control whose
            // district has no such employee for its plant is not listed.
            String sqlStatement =
                    "SELECT A.ROUTECONTROL_ID,\n" +
                            "       A.drivingdate,\n" +
                            "       A.originaldrivingdate,\n" +
                            "       r.ROUTE_ID,\n" +
                            "       r.routenumber,\n" +
                            "       r.DESCRIPTION,\n" +
                            "       emp.employee_id,\n" +
                            "       emp.employeenumber driverNumber,\n" +
                            "       emp.name driverName,\n" +
                            "       A.pocketpcstatus,\n" +
                            "       A.settlementstatus,\n" +
                            "       A.starttime,\n" +
                            "       A.returntime,\n" +
                            "       A.endmileage,\n" +
                            "       A.startmileage,\n" +
                            "       A.totalcodprebilled,\n" +
                            "       A.totalchargeprebilled,\n" +
                            "       A.totalcodplusadj,\n" +
                            "       A.totalcodminusadj,\n" +
                            "       A.totalchargeplusadj,\n" +
                            "       A.totalchargeminusadj,\n" +
                            "       A.totalcodpaythisamnt,\n" +
                            "       A.totalchargepaythisamnt,\n" +

                            "(select sum(CASE\n" +
                            "             WHEN il.adjustmentreason_id IS NULL THEN\n" +
                            "              nvl(il.amount, 0)\n" +
                            "             ELSE\n" +
                            "              nvl(il.adjustedamount, 0)\n" +
                            "           END) loss_ruin_amt\n" +
                            "  from invoiceline il, invoiceheader ih\n" +
                            " where il.invoiceheader_id = ih.invoiceheader_id\n" +
                            "   and il.extend = 'Y'\n" +
                            "   and il.invoicelinetype_id in (7, 9, 10)\n" +
                            "   and ih.routecontrol_id =  A.ROUTECONTROL_ID) loss_ruin_amt, \n" +

                            "       A.totalcashcollected,\n" +
                            "       A.totalchargecollections,\n" +
                            "       A.totalcodundelivered,\n" +
                            "       A.totalchargeundelivered,\n" +
                            "       A.totalcoddelayed,\n" +
                            "       A.voucheramount,\n" +
                            "       A.safetyremarks,\n" +
                            "       r.depot_id,\n" +
                            "       DEPOT.Code,\n" +
                            "       DEPOT.DESCRIPTION,\n" +
                            "       r.DISTRICT_ID,\n" +
                            "       DI.CODE,\n" +
                            "       DI.DESCRIPTION,\n" +
                            "       DP.EMPLOYEE_ID, E.EMPLOYEENUMBER, E.NAME,\n" +
                            "       r.Truck_Id,\n" +
                            "       TRUCK.Code,\n" +
                            "       TRUCK.Description,\n" +
                            "       r.routemanager_id, rm.employeenumber, rm.name,\n" +
                            "       (select count (s.stop_id) from stop s where s.routecontrol_id = A.routecontrol_id and s.reasoncode_id is not null) undeliveredStops,\n" +
                            "       (select count(rt.routetransaction_id)\n" +
                            "          from routetransaction rt, routetransactiontype rtt\n" +
                            "         where rt.routecontrol_id = A.routecontrol_id\n" +
                            "           and rt.routetransactiontype_id = rtt.routetransactiontype_id\n" +
                            "           and rtt.routetransactioncategory_id <> 0) totalTransactions,\n" +
                            "       (select count(rt.routetransaction_id)\n" +
                            "          from routetransaction rt\n" +
                            "         where rt.routecontrol_id = A.routecontrol_id\n" +
                            "           and rt.approvalstatus = 0 ) transactionsForApproval,\n" +
                            "       (select count(rt.routetransaction_id)\n" +
                            "          from routetransaction rt\n" +
                            "         where rt.routecontrol_id = A.routecontrol_id\n" +
                            "           and rt.approvalstatus = 2) rejectedTransactions,\n" +
                            "       (select count(rt.routetransaction_id)\n" +
                            "          from routetransaction rt, routetransactiontype rtt\n" +
                            "         where rt.routecontrol_id = A.routecontrol_id\n" +
                            "           and rt.routetransactiontype_id = rtt.routetransactiontype_id\n" +
                            "           and rtt.routetransactioncategory_id = 1) invoiceLineAdjTransactions,\n" +
                            "       (select count(rt.routetransaction_id)\n" +
                            "          from routetransaction rt, routetransactiontype rtt\n" +
                            "         where rt.routecontrol_id = A.routecontrol_id\n" +
                            "           and rt.routetransactiontype_id = rtt.routetransactiontype_id\n" +
                            "           and rtt.routetransactioncategory_id = 2) ordersTransactions,\n" +
                            "     A.expenseparking , A.expensetolls, A.expensefuel, A.expenserepair, A.expensefood, A.expenselodging,\n" +
                            "     A.systemuser_id, A.timestamp\n" +
                            "  FROM ROUTECONTROL A\n" +
                            "       left outer join (select A2.routecontrol_ID,\n" +
                            "              coalesce((select e.employee_id from employee e where e.plant_id = A2.plant_id and e.employeenumber=A2.drivernumber),\n" +
                            "                       (select min(e.employee_id) from employee e where e.employeenumber=A2.drivernumber),\n" +
                            "                       (select r.driver_id from route r where r.route_id=A2.route_id)) emp_id\n" +
                            "                      from routecontrol A2 ) x left outer join employee emp on x.emp_id = emp.employee_id \n" +
                            "           on A.routecontrol_id = x.routecontrol_ID\n" +
                            "     left outer join TRUCK on A.TRUCKCODE = TRUCK.CODE AND A.PLANT_ID = TRUCK.PLANT_ID, \n" +
                            "    DISTRICT DI, DISTRICTPLANT DP, EMPLOYEE E, \n" +
                            "    ROUTE r\n" +
                            "      left outer join DEPOT on R.DEPOT_ID = DEPOT.DEPOT_ID\n" +
                            "      left outer join EMPLOYEE on R.DRIVER_ID = EMPLOYEE.EMPLOYEE_ID\n" +
                            "      left outer join EMPLOYEE RM on r.ROUTEMANAGER_ID = RM.EMPLOYEE_ID\n" +
                            " WHERE A.ROUTE_ID = r.ROUTE_ID\n" +
                            "   AND r.DISTRICT_ID = DI.DISTRICT_ID\n" +
                            "   and DI.DISTRICT_ID = DP.DISTRICT_ID\n" +
                            "   and DP.EMPLOYEE_ID = E.EMPLOYEE_ID\n" +
                            "   and DP.Plant_Id = A.Plant_Id  \n";

            sqlStatement = sqlStatement.concat(" and " + this.getSQLWhere(conditions));
            sqlStatement = sqlStatement.concat(" ORDER BY r.ROUTENUMBER ");

            // Set prepared statement and bind vars
            stmt = con.prepareStatement(sqlStatement);
            doBindVariables(stmt, conditions);
            rs = stmt.executeQuery();
            int idx = 1;
            RouteControl rc = null;
            ret = new ArrayList<RouteControl>();
            long id = -1;

            while (rs.next()) {
                idx = 1;
                rc = new RouteControl(rs.getLong(idx++));
                rc.setDrivingDate(rs.getDate(idx++));
                rc.setOriginalDrivingDate(rs.getDate(idx++));

                rc.setRoute(new Route(rs.getLong(idx++)));
                rc.getRoute().setRouteNumber(rs.getInt(idx++));
                rc.getRoute().setDescription(rs.getString(idx++));

                id = rs.getLong(idx++);
                if (!rs.wasNull()){
                    rc.setDriver (new Employee (id));
                    rc.getDriver().setEmployeeNumber(rs.getLong(idx++));
                    rc.getDriver().setName(rs.getString(idx++));
                }
                else{
                    rc.setDriver (null);
                    idx++;
                    idx++;
                }
                rc.setPocketPCStatus(rs.getInt(idx++));
                rc.setSettlementstatus(rs.getInt(idx++));
                rc.setStartTime(rs.getTime(idx++));
                rc.setReturnTime(rs.getTime(idx++));
                rc.setEndMileage(rs.getDouble(idx++));
                rc.setStartMileage(rs.getDouble(idx++));
                rc.setTotalCodPreBilled(rs.getDouble(idx++));
                rc.setTotalChargePreBilled(rs.getDouble(idx++));
                rc.setTotalCodPlusAdj(rs.getDouble(idx++));
                rc.setTotalCodMinusAdj(rs.getDouble(idx++));
                rc.setTotalChargePlusAdj(rs.getDouble(idx++));
                rc.setTotalChargeMinusAdj(rs.getDouble(idx++));
                rc.setTotalCodPayThisAmnt(rs.getDouble(idx++));
                rc.setTotalChargePayThisAmnt(rs.getDouble(idx++));

                // Loss and ruin: the sum of extended invoice lines of types 7, 9 and 10, taking
                // the adjusted amount when an adjustment reason is set and the plain amount
                // otherwise, with NULL as 0.
                rc.setLossAndRuinAmnt(rs.getDouble(idx++));

                rc.setTotalCashCollected(rs.getDouble(idx++));
                rc.setTotalChargeCollections(rs.getDouble(idx++));
                rc.setTotalCodUndelivered(rs.getDouble(idx++));
                rc.setTotalChargeUndelivered(rs.getDouble(idx++));
                rc.setTotalCodDelayed(rs.getDouble(idx++));
                rc.setVoucherAmount(rs.getDouble(idx++));
                rc.setSafetyRemarks(rs.getString(idx++));
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    rc.getRoute().setDepot(new Depot(id));
                    rc.getRoute().getDepot().setCode(rs.getString(idx++));
                    rc.getRoute().getDepot().setDescription(rs.getString(idx++));
                } else {
                    rc.getRoute().setDepot(null);
                    idx++;
                    idx++;
                }

                rc.getRoute().setDistrictPlant(new DistrictPlant(rs.getLong(idx++)));
                rc.getRoute().getDistrictPlant().setCode(rs.getString(idx++));
                rc.getRoute().getDistrictPlant().setDescription(rs.getString(idx++));
                rc.getRoute().getDistrictPlant().setEmployee(new Employee(rs.getLong(idx++)));

                rc.getRoute().getDistrictPlant().getEmployee().setEmployeeNumber(rs.getLong(idx++));
                rc.getRoute().getDistrictPlant().getEmployee().setName(rs.getString(idx++));

                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    // Arguments are evaluated from left to right, so the code is read before the
                    // description.
                    rc.setDTOTruck(new DTOCodeDesc(id, rs.getString(idx++), rs.getString(idx++)));
                } else {
                    rc.setDTOTruck(null);
                    idx++;
                    idx++;
                }


                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    rc.getRoute().setRouteManager(new Employee(id));
                    rc.getRoute().getRouteManager().setEmployeeNumber(rs.getLong(idx++));
                    rc.getRoute().getRouteManager().setName(rs.getString(idx++));
                } else {
                    rc.getRoute().setRouteManager(null);
                    idx++;
                    idx++;
                }

                rc.setNoOfUndeliveredStops(rs.getInt(idx++));
                rc.setNoOfTotalTransactions(rs.getInt(idx++));
                rc.setNoOfTransactionsForApproval(rs.getInt(idx++));
                rc.setNoOfRejectedTransactions(rs.getInt(idx++));
                rc.setNoOfInvoiceLineAdjTransactions(rs.getInt(idx++));
                rc.setNoOfOrderTransactions(rs.getInt(idx++));
                rc.setExpenseparking(rs.getDouble(idx++));
                rc.setExpensetolls(rs.getDouble(idx++));
                rc.setExpensefuel(rs.getDouble(idx++));
                rc.setExpenserepair(rs.getDouble(idx++));
                rc.setExpensefood(rs.getDouble(idx++));
                rc.setExpenselodging(rs.getDouble(idx++));
                rc.setSystemUserID(rs.getLong(idx++));
                rc.setTimestamp(rs.getTimestamp(idx++));
                //fill the total amount of a route from the related invoices
                pdInvoiceHeader.fillRouteControlTotalAmountsFromInvoiceHeader(trans, rc);
                // Several totals read from ROUTECONTROL are replaced by sums over the route
                // control's invoices; prebilled amounts, cash collected and voucher amount keep
                // their column values.
                rc.setTotalCodPlusAdj(rc.getSumInvoicesTotalCODPlusAdj());
                rc.setTotalCodMinusAdj(rc.getSumInvoicesTotalCODMinusAdj());
                rc.setTotalChargePlusAdj(rc.getSumInvoicesTotalChargePlusAdj());
                rc.setTotalChargeMinusAdj(rc.getSumInvoicesTotalChargeMinusAdj());

                rc.setTotalCodPayThisAmnt(rc.getSumInvoicesCODPayThisAmnt());
                rc.setTotalChargePayThisAmnt(rc.getSumInvoicesChargePayThisAmnt());

                rc.setTotalChargeCollections(rc.getSumInvoicesTotalChargeCollections());

                rc.setTotalCodUndelivered(rc.getSumInvoicesTotalCODUndelivered());
                rc.setTotalChargeUndelivered(rc.getSumInvoicesTotalChargeUndelivered());
                rc.setTotalCodDelayed(rc.getSumInvoicesTotalCODDelayed());

                ret.add(rc);
            }

        } catch (RuntimeException e) {
            throw (e);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return ret;
    }

    /**
     * Employees for a filter combo: routeCheckInFilter 1 gives the route managers of the route
     * controls, 2 gives the district plant employees. The marker condition is removed before the
     * generic where clause is built.
     */
    @Override
    public ArrayList getCollectionForRouteDistrictManagerCombo(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        String sqlStatement = "";
        try {
            int routeCheckInFilter = 0;
            SelectionCriteria.ConditionObject co = sc.getConditionForField("routeCheckInFilter");
            if (co != null) {
                routeCheckInFilter = (Integer) co.value;
                sc.removeCondition(co);
            }

            if (routeCheckInFilter == 1) {
                sqlStatement = "" +
                        "select distinct(RM.Employee_Id), RM.Employeenumber, RM.Name\n" +
                        "  from ROUTECONTROL A, ROUTE R, EMPLOYEE RM \n" +
                        " where A.ROUTE_ID = R.ROUTE_ID\n" +
                        "  and  R.ROUTEMANAGER_ID = RM.EMPLOYEE_ID\n";
            } else if (routeCheckInFilter == 2) {
                sqlStatement = "" +
                        "select distinct(E.employee_id),  E.employeenumber, E.name\n" +
                        "  from ROUTECONTROL A, DISTRICT DI, DISTRICTPLANT DP, EMPLOYEE E, ROUTE R\n" +
                        " where A.ROUTE_ID = R.ROUTE_ID \n" +
                        "   and R.DISTRICT_ID = DI.DISTRICT_ID\n" +
                        "   and DI.DISTRICT_ID = DP.DISTRICT_ID\n" +
                        "   and DP.EMPLOYEE_ID = E.EMPLOYEE_ID\n" +
                        "   and DP.Plant_Id = A.Plant_Id\n";
            }

            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }

            stmt = con.prepareStatement(sqlStatement);
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }

            rs = stmt.executeQuery();
            al = new ArrayList();
            int idx = 1;
            Employee emp = null;
            while (rs.next()) {
                idx = 1;
                emp = new Employee(rs.getLong(idx++));
                emp.setEmployeeNumber(rs.getLong(idx++));
                emp.setName(rs.getString(idx++));
                al.add(emp);
            }

        } catch (Exception e) {

            ExceptionHandlerServer.handle(e);

        } finally {
            DbUtils.close(rs, stmt);
        }

        return (al);
    }

    /* (non-Javadoc)
         * @see IPDRouteControl#getAllCustomerForRC(obvatia.dal.Transaction, java.util.List)
         */
    @Override
    public ArrayList<Customer> getAllCustomerForRC(Transaction trans, List<RouteControl> routeControlList) throws ServerArchipelException {
        // Not distinct by default, so a customer appears once per stop.
        return getAllCustomerForRC(trans, routeControlList, false);
    }

    /* (non-Javadoc)
    * @see IPDRouteControl#getAllCustomerForRC(obvatia.dal.Transaction, java.util.List, boolean)
    */
    @Override
    public ArrayList<Customer> getAllCustomerForRC(Transaction trans, List<RouteControl> routeControlList, boolean distinct) throws ServerArchipelException {
        // Customer ids of the stops of the listed route controls; null for a null or empty list or
        // on error. The ids are written into the text, so route controls 7 and 12 give "(7, 12)".
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Customer> list = null;
        String sqlStatement = null;

        try {
            if (routeControlList == null || routeControlList.size() < 1) {    // if empty list or null then return
                return null;
            }
            if (distinct) {
                sqlStatement = "select distinct s.customer_link_id from stop s where s.routecontrol_id in \n";
            } else {
                sqlStatement = "select s.customer_link_id from stop s where s.routecontrol_id in \n";
            }
            StringBuilder rcIDs = new StringBuilder("(");
            int index = 1;
            Iterator<RouteControl> it = routeControlList.iterator();
            while (it.hasNext()) {
                RouteControl rc = it.next();
                // The closing parenthesis is appended after the last id instead of a separator.
                ABSUtil.concatenateStringsToStringBuilder(rcIDs, rc.getID() + (index == routeControlList.size() ? ")" : ", "));
                index++;
            }

            sqlStatement += rcIDs.toString();

            stmt = con.prepareStatement(sqlStatement);
            rs = stmt.executeQuery();

            list = new ArrayList<Customer>(rs.getFetchSize());
            while (rs.next()) {
                Customer cust = new Customer();
                cust.setID(rs.getLong(1));
                list.add(cust);
            }

            return list;
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /* (non-Javadoc)
      * @see obvatia.dal.billing.IPDRouteControl#getAllCustomerForNonMovedOutOrCancelledStopsForRouteControl(obvatia.dal.Transaction, obvatia.bl.billing.RouteControl)
      */
    @Override
    public List<Customer> getAllCustomerForNonMovedOutOrCancelledStopsForRouteControl(Transaction trans, RouteControl routeControl) throws ServerArchipelException {
        // Distinct customers of the route control's stops with status 0 or 3; on error an empty
        // immutable list is returned.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Customer> list = null;
        String sqlStatement = null;

        try {
            sqlStatement = "SELECT DISTINCT S.CUSTOMER_LINK_ID" +
                    " FROM STOP S" +
                    " WHERE S.ROUTECONTROL_ID = ?" +
                    " AND S.STATUS IN (0,3) ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeControl.getID());
            rs = stmt.executeQuery();

            list = new ArrayList<Customer>();
            while (rs.next()) {
                Customer cust = new Customer();
                cust.setID(rs.getLong(1));
                list.add(cust);
            }

            return list;
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return Collections.emptyList();
    }

    /* (non-Javadoc)
      * @see IPDRouteControl#updateRouteControlWorkstationLock(obvatia.dal.Transaction, long, boolean)
      */
    @Override
    public void updateRouteControlWorkstationLock(Transaction trans, long routeControlID, boolean unlock) throws ServerArchipelException {
        // Locks or unlocks a route control for a workstation: unlocking clears both lock columns,
        // locking writes the session workstation and the current time. It is the only method here
        // that changes the lock columns after the insert.
        Connection con = null;
        PreparedStatement stmt = null;

        try {
            con = trans.getConnection();
            String sqlStatement = "" +
                    "update routecontrol set " +
                    "   LOCKWORKSTATION_ID = ?," +
                    " locktimestamp = ?" +
                    " where routecontrol_id = ?";

            stmt = con.prepareStatement(sqlStatement);

            if (unlock) {
                stmt.setNull(1, Types.NUMERIC);
                stmt.setNull(2, Types.TIMESTAMP);
            } else {
                stmt.setLong(1, getSession().getWorkstation().getID());
                stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            }
            stmt.setLong(3, routeControlID);

            stmt.executeUpdate();

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }

    }

  /**
   * Assigns all manual invoices that belong to the provided route stop and have not been assigned to a route stop to the
   * provided route control. <br/>
   * 
   * @throws ServerArchipelException
   */
  @Override
  public void assignManualInvoicesToRouteControl(Transaction trans, RouteControl routeControl, RouteStop routeStop)
      throws ServerArchipelException {

    // Links manual invoices of the route stop's customer to the route control and adds their
    // amounts to its totals. An invoice qualifies with document type 1, invoice type 2, an invoice
    // date on or before the driving date, the route control's route, no stop, and status code "1".
    final String sqlStatement;
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    boolean found = false;

    double totalCodPreBilled = 0;
    double totalCodPayThisAmnt = 0;
    double totalCodPlusAdj = 0;
    double totalCodMinusAdj = 0;
    double totalChargePreBilled = 0;
    double totalChargePayThisAmnt = 0;
    double totalChargePlusAdj = 0;
    double totalChargeMinusAdj = 0;

    try {

      // format sql statement
      sqlStatement =
          "SELECT IH.INVOICEHEADER_ID\n" + "  FROM INVOICEHEADER IH\n" + " WHERE IH.DELTOCUSTOMER_LINK_ID = ?\n"
              + "   AND IH.DOCUMENTTYPE = ?\n" + "   AND IH.INVOICETYPE = ?\n" + "   AND IH.INVOICEDATE <= ?\n"
              + "   AND IH.ROUTE_ID = ?\n" + "   AND IH.STOP_ID IS NULL\n"
              + "   AND IH.STATUS_ID IN (SELECT S.STATUS_ID FROM STATUS S WHERE S.CODE = ?)";

      // get a connection
      con = trans.getConnection();

      // create sql statement
      stmt = con.prepareStatement(sqlStatement);

      // set parameters
      int idx = 1;
      stmt.setLong(idx++, routeStop.getCustomer().getID());
      stmt.setInt(idx++, 1);
      stmt.setInt(idx++, 2);
      stmt.setDate(idx++, routeControl.getDrivingDate());
      stmt.setLong(idx++, routeControl.getRoute().getID());
      stmt.setString(idx++, "1");

      // execute query
      rs = stmt.executeQuery();

      // get the invoice headers
      while (rs.next()) {

        found = true;
        // create invoice header and load
        InvoiceHeader ih = new InvoiceHeader(rs.getLong(1));
        pdInvoiceHeader.load(trans, ih);

        // create stop and load
        Stop stop = new Stop(routeStop.getSystemUserID());
        pdStop.load(trans, stop);

        // set stop and route control
        ih.setStop(stop);
        ih.setRouteControl(routeControl);

        // store invoice header
        pdInvoiceHeader.store(trans, ih);

        // calculate totals
        if (routeStop.getCustomer().getPaymentMethod() == 1) {

          // Payment method 1 adds to the COD totals and 2 to the charge totals, and the pay-this
          // amount also takes the prebilled amount: two COD invoices prebilled at 40 and 60 add
          // 100 to both COD prebilled and COD pay-this.
          totalCodPreBilled += ih.getPreBilledAmount();
          totalCodPayThisAmnt += ih.getPreBilledAmount();
          totalCodPlusAdj += ih.getTotalPlusAdjustment();
          totalCodMinusAdj += ih.getTotalMinusAdjustment();
        }
        if (routeStop.getCustomer().getPaymentMethod() == 2) {

          totalChargePreBilled += ih.getPreBilledAmount();
          totalChargePayThisAmnt += ih.getPreBilledAmount();
          totalChargePlusAdj += ih.getTotalPlusAdjustment();
          totalChargeMinusAdj += ih.getTotalMinusAdjustment();
        }
      }

      // update route control if at least one invoice was found
      if (found) {

        // load the route control
        load(trans, routeControl);

        // set the new values
        routeControl.setTotalCodPreBilled(routeControl.getTotalCodPreBilled() + totalCodPreBilled);
        // The route control was reloaded just before, so the sums are added to the stored totals
        // rather than to whatever the caller's object held.
        routeControl.setTotalCodPayThisAmnt(routeControl.getTotalCodPayThisAmnt() + totalCodPayThisAmnt);
        routeControl.setTotalCodPlusAdj(routeControl.getTotalCodPlusAdj() + totalCodPlusAdj);
        routeControl.setTotalCodMinusAdj(routeControl.getTotalCodMinusAdj() + totalCodMinusAdj);
        routeControl.setTotalChargePreBilled(routeControl.getTotalChargePreBilled() + totalChargePreBilled);
        routeControl.setTotalChargePayThisAmnt(routeControl.getTotalChargePayThisAmnt() + totalChargePayThisAmnt);
        routeControl.setTotalChargePlusAdj(routeControl.getTotalChargePlusAdj() + totalChargePlusAdj);
        routeControl.setTotalChargeMinusAdj(routeControl.getTotalChargeMinusAdj() + totalChargeMinusAdj);

        // store the route control
        store(trans, routeControl);
      }
    } catch (Exception e) {

      // handle the error
      ExceptionHandlerServer.handle(e);

    } finally {

      // close database resources
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * Updates the target routecontrols' PocketPCStatus to the provided value.
   * 
   * @throws ServerArchipelException
   */
  @Override
  public void updateRouteControlPocketPcStatus(Transaction trans, String routeControlIDs, int pocketPCStatus)
      throws ServerArchipelException {

    // Sets the pocket PC status for ids given as a comma-separated string. Each token gets its own
    // placeholder from position 4, so "4, 8" gives two placeholders bound to 4 and 8 after
    // trimming. A non-numeric token throws NumberFormatException, which is handled.
    String sqlStatement = null;

    Connection con = trans.getConnection();
    PreparedStatement stmt = null;

    try {

      String[] idTokens = routeControlIDs.split(",");
      StringBuilder placeholders = new StringBuilder();
      for (int i = 0; i < idTokens.length; i++) {
        if (i > 0) {
          placeholders.append(", ");
        }
        placeholders.append('?');
      }

      sqlStatement =
          "UPDATE ROUTECONTROL " + "SET POCKETPCSTATUS = ?, " + " SYSTEMUSER_ID = ?, " + "TIMESTAMP = ? "
              + " WHERE ROUTECONTROL_ID in (" + placeholders + ")";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setInt(1, pocketPCStatus);
      stmt.setLong(2, trans.getSysUserID());
      stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
      for (int i = 0; i < idTokens.length; i++) {
        stmt.setLong(4 + i, Long.parseLong(idTokens[i].trim()));
      }

      stmt.executeUpdate();

    } catch(Exception ex) {

      ExceptionHandlerServer.handle(ex);

    } finally {
      // close database resources
      DbUtils.close(stmt);

    }

  }

  /**
   * Retrieves and returns the Business Unit ID for the RouteControl that is specified via routeID and customerID
   * parameters
   * 
   * @param trans a Transaction type
   * @param routeID a long type (corresponding to the ROUTE_ID fieldname in the ROUTE table)
   * @param customerID a long type (corresponding to the customer_id fieldname)
   * @param drivingDate a Date type - null allowed
   * @return a long type, -1 if nothing was found
   * @throws ServerArchipelException
   */
  @Override
  public long getBusinessUnitIDForRouteControl(Transaction trans, long routeID, long customerID, Date drivingDate)
      throws ServerArchipelException {

    // Returns a business unit of the route control's plant, or -1 when none or on error. The
    // customer only has to exist. DISTINCT without ORDER BY means that when the plant has several
    // units, any one of them can come first.
    final String sqlStatement;
    Connection con = trans.getConnection();

    PreparedStatement stmt = null;
    ResultSet rs = null;
    RouteControl rc = null;

    try {

      sqlStatement =
          "select distinct bu.businessunit_id \n"
              + "from routecontrol rc, customer c, businessunit bu, plant p \n"
              + "where rc.route_id = ? \n"
              + "and rc.plant_id = p.plant_id \n"
              + "and bu.plant_id = p.plant_id \n"
              + "and c.customer_id = ? \n"
              + (drivingDate == null ? "" : "and rc.drivingdate = ? \n");

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, routeID);
      stmt.setLong(2, customerID);
      if (drivingDate != null) {
        stmt.setDate(3, drivingDate);
      }

      rs = stmt.executeQuery();

      if (!rs.next()) {
        return -1;
      }

      return rs.getLong(1);

    } catch (Exception ex) {

      ExceptionHandlerServer.handle(ex);
      return -1;

    } finally {

      // close database resources
      DbUtils.close(rs, stmt);
    }
  }

  @Override
  public void updateRouteControlEmailCNTUsageRpt(Transaction trans, long routeControlID, int value)
      throws ServerArchipelException {

    // Writes the email status value directly, with the audit columns.
    String sqlStatement = null;
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;

    try {
      sqlStatement =
          "UPDATE routecontrol rc\n" + "   set rc.emailstatuscntusagerpt = ?, \n "
              + "      rc.systemuser_id = ?, \n       rc.timestamp =?  \n" + " WHERE rc.routecontrol_id = ?";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setInt(1, value);
      stmt.setLong(2, trans.getSysUserID());
      stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
      stmt.setLong(4, routeControlID);
      stmt.executeUpdate();

    } catch(Exception ex) {

      ExceptionHandlerServer.handle(ex);

    } finally {
      DbUtils.close(stmt);
    }

  }

  /**
   * True only when the application server's database code is BDE; this gates the stop statistics.
   */
  private boolean hasBDE() {
    String dbCode = AppServer.getInstance().getDatabaseCode();
    return "BDE".equals(dbCode);
  }

  @Override
  public void updateEmailCNTUsageRpt(Transaction trans, long routeControlID, boolean checkForStatusNotApplicable)
      throws ServerArchipelException {

    // Sets the route control's email status to the lowest stop value above 0. With
    // checkForStatusNotApplicable, a sum of 0 over all stops sets 0 first. Example: stops 0, 2 and
    // 5 give 2; stops 0 and 0 give 0 with the check, while without it min over no rows yields
    // NULL.
    String sqlStatement = null;
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;

    try {
      sqlStatement =
          "UPDATE routecontrol rc\r\n" + "   SET rc.emailstatuscntusagerpt =\r\n"
              + (checkForStatusNotApplicable ? "       (case when\r\n" + "        ? = ("
                  + "select sum(s.emailstatuscntusagerpt)\r\n" + "               from stop s\r\n"
                  + "              where s.routecontrol_id = rc.routecontrol_id) then ?"
                  + " \r\n" + "        else\r\n" : "")
              + "        (select min(s.emailstatuscntusagerpt)\r\n" + "           from stop s\r\n"
              + "          where s.routecontrol_id = rc.routecontrol_id\r\n" + "            and s.emailstatuscntusagerpt > "
              + "?) " + (checkForStatusNotApplicable ? " end "
                  + ")" : "") + // closes the case expression only when it was opened above
          ", " +
          "       rc.systemuser_id = ?,\r\n" + "       rc.timestamp =? \r\n" + " WHERE rc.routecontrol_id = ?";

      stmt = con.prepareStatement(sqlStatement);

      // With the check, the first two placeholders are the 0 compared with the sum and the 0
      // returned; the threshold 0 follows in either case.
      int idx = 1;

      if (checkForStatusNotApplicable) {
        stmt.setInt(idx++, 0);
        stmt.setInt(idx++, 0);
      }
      stmt.setInt(idx++, 0);
      stmt.setLong(idx++, trans.getSysUserID());
      stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
      stmt.setLong(idx++, routeControlID);
      stmt.executeUpdate();

    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    } finally {
      DbUtils.close(stmt);
    }

  }

  /**
   * Sets the route's driver as default when the route control has no driver.
   */
  @Override
  protected void actionsBeforeCreatePO(Transaction trans, RouteControl obj) throws ServerArchipelException {

    // if driver is null get driver for route
    Employee driver = obj.getDriver();
    // Runs before the insert. When the route has no driver either, the driver stays null and
    // createOrStore binds NULL for the driver number.
    if (driver == null) {
      Employee routeDriver = pdEmployee.getDriverForRoute(trans, obj.getRoute().getID());
      if (routeDriver != null) {
        obj.setDriver(routeDriver);
      }
    }

  }

  /**
   * True when any picked-up container row exists for the distribution point on a stop of a route
   * control driving on that date; false when none or on error.
   */
  @Override
  public boolean existsPickUpContainersForThisDateAndCustomer(Transaction trans, Date collectionDate, long distrPointID)
      throws ServerArchipelException {

    final String sqlStatement;
    Connection con = trans.getConnection();

    PreparedStatement stmt = null;
    ResultSet rs = null;
    RouteControl rc = null;

    try {

      sqlStatement =
          "SELECT COUNT(1)\r\n" + "  FROM PICKEDUPCONTAINERS PC\r\n" + "  JOIN STOP S\r\n"
              + "    ON PC.STOP_ID = S.STOP_ID\r\n" + "  JOIN ROUTECONTROL RC\r\n"
              + "    ON RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID\r\n"
              + " WHERE PC.DISTRIBUTIONPOINT_LINK_ID = ?\r\n" + "   AND RC.DRIVINGDATE = ?";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, distrPointID);
      stmt.setDate(2, collectionDate);
      rs = stmt.executeQuery();
      if (!rs.next()) {
        return false;
      }

      return rs.getLong(1) > 0;

    } catch (Exception ex) {

      ExceptionHandlerServer.handle(ex);
      return false;

    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * Sets the packing status of the route controls of the given packing notes.
   */
  @Override
  public void updatePackingStatusAfterPNReduce(Transaction trans, ArrayList pnIDs) throws ServerArchipelException {

    // Sets packing status 2 on every route control that holds one of the given packing notes,
    // without checking the current status. Placeholders are status, user and time, then one per
    // note id from position 4. Errors are only logged.
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    try {
      String sqlStatement = "update routecontrol a "
          + "set a.packingstatus= ?, a.systemuser_id = ?, a.timestamp = ? "
          + " where a.routecontrol_id in (select distinct pn.routecontrol_id from packingnote pn where "
          + ABSUtil.prepareConditionsForSqlInSplitted("pn.packingnote_id", pnIDs.size()) + ")";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, 2L);
      stmt.setLong(2, trans.getSysUserID());
      stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));

      int i = 0;
      for (i = 0; i < pnIDs.size(); i++) {
        // Each id is cast to Long, so the list must hold Long values.
        stmt.setLong(i + 4, ((Long) pnIDs.get(i)).longValue());
      }

      long rows = stmt.executeUpdate();
      logger.debug("updatePackingStatusAfterPNReduce, rows updated=" + rows);
    } catch (Exception e) {
      ExceptionHandlerServer.handleWithLogOnly(e, "updatePackingStatusAfterPNReduce: " + e.getMessage());
    } finally {
      DbUtils.close(stmt);
    }
  }

  /**
   * Searches the customer's stops on the given date: returns an open stop, else a cancelled stop, else null.
   * 
   * @param trans
   * @param customerID
   * @param date
   */
  @Override
  public Stop getStopForCustomerAndDate(Transaction trans, long customerID, Date date) throws ServerArchipelException {
    // Each scalar subselect expects at most one stop per route control for the customer's link.
    // Route controls are scanned without ORDER BY, so among cancelled stops the first one returned
    // is taken.
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sql =
        "select rc.routecontrol_id,\r\n"
            + "       (select st.status\r\n"
            + "          from stop st\r\n"
            + "         where st.routecontrol_id = rc.routecontrol_id\r\n"
            + "           and st.customer_link_id =\r\n"
            + "               (select cl.customer_link_id\r\n"
            + "                  from customer_link cl\r\n"
            + "                 where cl.customer_id = ?)) as StopStatus,\r\n"
            + "        (select st.stop_id\r\n"
            + "          from stop st\r\n"
            + "         where st.routecontrol_id = rc.routecontrol_id\r\n"
            + "           and st.customer_link_id =\r\n"
            + "               (select cl.customer_link_id\r\n"
            + "                  from customer_link cl\r\n"
            + "                 where cl.customer_id = ?)) as StopID\r\n"
            + "  from routecontrol rc\r\n" + " where rc.drivingdate = ?\r\n"
            + "   and exists (select st.status\r\n" + "          from stop st\r\n"
            + "         where st.routecontrol_id = rc.routecontrol_id\r\n"
            + "           and st.customer_link_id =\r\n" + "               (select cl.customer_link_id\r\n"
            + "                  from customer_link cl\r\n" + "                 where cl.customer_id = ?))";

    try {
      stmt = con.prepareStatement(sql);

      int idx = 1;
      stmt.setLong(idx++, customerID);
      stmt.setLong(idx++, customerID);
      stmt.setDate(idx++, date);
      stmt.setLong(idx++, customerID);

      rs = stmt.executeQuery();

      Stop st;
      ArrayList<Stop> stops = new ArrayList<>();
      while (rs.next()) {
        // Column 3 is the stop id and column 2 its status, both from scalar subselects.
        st = new Stop(rs.getLong(3));
        st.setStatus(rs.getInt(2));
        if (st.getStatus() == 0) // Open status is our objective, we return the stop
        {
          return st;
        } else if (st.getStatus() == 3) // Cancel status is second objective, an open stop may still follow
        {
          stops.add(st);
        }
      }

      // there are no open or cancel stops for customer
      if (stops.isEmpty()) {
        return null;
      }

      // No open stop was found, so the first cancelled one in result order is returned.
      return stops.get(0);

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return null;
  }

  /**
   * Returns previous date from the stop that is moved.
   * 
   * @param trans
   * @param stopID
   * @return the driving date, or null if none was found
   * @throws ServerArchipelException
   */
  @Override
  public Date getRouteControlDateFromMovedStop(Transaction trans, long stopID) throws ServerArchipelException {

    // Looks up the stop whose movedtostop_id is stopID, that is the stop that was moved to it, and
    // returns its route control's driving date. The subselect must give at most one row.
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    String sql =
        "select rc.drivingdate\r\n" + "  from routecontrol rc\r\n" + " where rc.routecontrol_id =\r\n"
            + "       (select st.routecontrol_id from stop st where st.movedtostop_id = ?)";
    try {
      stmt = con.prepareStatement(sql);

      stmt.setLong(1, stopID);

      rs = stmt.executeQuery();

      if (rs.next()) {
        return rs.getDate(1);
      }

      return null;

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return null;
  }
}
