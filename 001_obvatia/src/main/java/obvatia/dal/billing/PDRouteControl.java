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

@Repository
public final class PDRouteControl extends PersistenceDelegate<RouteControl> implements IPDRouteControl {
    private IPDEmployee pdEmployee;
    private IPDRoute pdRoute;
    private IPDDay pdDay;
    private IPDMobileDevice pdMobileDevice;
    private IPDInvoiceHeader pdInvoiceHeader;
    private IPDStop pdStop;
    private IPDTemporaryDeliveryStop pdTemporaryDeliveryStop;
    private IPDRouteAssistantTransaction pdRouteAssistantTransaction;
    private IPDWorkstation pdWorkstation;
    private IPDBagTag pdBagTag;

    public PDRouteControl() {
        // The column list and the placeholder groups must stay the same length and in the same
        // order, since parameters are bound by position.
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

        // The lock columns are not in this update, so storing a row does not change
        // LOCKWORKSTATION_ID or LOCKTIMESTAMP.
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

        REMOVE = "delete from ROUTECONTROL where routecontrol_id = ?";

        if (isOracleServer()) {
            LOCK_AND_GET_UPD_INFO = "select systemuser_id, timestamp from ROUTECONTROL where routecontrol_id = ? for update";
        } else {
            // SQL Server has no FOR UPDATE, so HOLDLOCK with ROWLOCK keeps a lock on the single
            // row until the transaction ends, which matches the Oracle branch above.
            LOCK_AND_GET_UPD_INFO = "select systemuser_id, timestamp from ROUTECONTROL with (holdlock,rowlock) where routecontrol_id = ? ";

        }

        // Each pair, such as {0, 1} or {30, 31}, links two row numbers that hold the same column.
        // The entries in additionalColumnsByRowNum list one or more row numbers followed by the
        // qualified column they add. For example, {11, 37, "EMPLOYEE.NAME"} ties rows 11 and 37 to
        // EMPLOYEE.NAME.
        duplicateColumnsByRowNum = new int[][]{{0, 1}, {30, 31}};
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

    @Override
    protected void actionsAfterCreatePO(Transaction trans, RouteControl obj) throws ServerArchipelException {
        RouteControl rc = obj;
        // Stops are created first, because the packing status update that follows runs against the
        // route control after its stops exist.
        pdStop.createStopsForRouteControl(trans, rc);
        updateRouteControlPackingStatus(trans, rc);
    }

    private void setShowColumns(String visibleColumns, int idxRouteSpare, int indexOfNoStops, int indexOfStopsInProgress, int indexOfPercentage) {
        // A null or empty list means every column is shown. SHOWDELIVERYSCHEME is only set here,
        // so a caller that passes a non-empty list depends on a value left in the session from
        // earlier.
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

            setSessionVariable("SHOWCOLUMNROUTE", isVisibleCol(visibleColumns, 2) || isVisibleCol(visibleColumns, 3) || isVisibleCol(visibleColumns, 44) || isVisibleCol(visibleColumns, 45) || isVisibleCol(visibleColumns, 46)
                    || isVisibleCol(visibleColumns, idxRouteSpare));
            // The driver columns are always selected, whatever visibleColumns holds, so
            // getDriverStr always returns the EMPLOYEE columns.
            setSessionVariable("SHOWCOLUMNDRIVER", true);
            setSessionVariable("SHOWCOLUMNTRUCK", isVisibleCol(visibleColumns, 43));
            setSessionVariable("SHOWCOLUMNNOSTOPS", isVisibleCol(visibleColumns, indexOfNoStops) || isVisibleCol(visibleColumns, indexOfStopsInProgress) || isVisibleCol(visibleColumns, indexOfPercentage));
            // This replaces the SHOWCOLUMNROUTE value set a few lines up, so only columns 45 and
            // 46 decide it. SHOWDEPOT below reads this second value.
            setSessionVariable("SHOWCOLUMNROUTE", isVisibleCol(visibleColumns, 45) || isVisibleCol(visibleColumns, 46));
            setSessionVariable("SHOWDEPOT", (boolean) getSessionVariable("SHOWCOLUMNROUTE") && isVisibleCol(visibleColumns, 3));
        }
    }

    /**
     * When hidden, the constants 0 and '' keep the two columns in place, so later columns are
     * still read at the same positions.
     */
    private String getDriverStr() {
        if (!(boolean) getSessionVariable("SHOWCOLUMNDRIVER")) {
            return " 0, '', ";
        }
        return " EMPLOYEE.EMPLOYEE_ID, EMPLOYEE.NAME, ";
    }

    private String getTruckStr() {
        if (!(boolean) getSessionVariable("SHOWCOLUMNTRUCK")) {
            return " 0, '', ";
        }
        return " TRUCK.TRUCK_ID, TRUCK.DESCRIPTION, ";
    }

    // Returns the statement, its where clause and, if requested, the invoice business unit filter
    private ArrayList getSQLStatementRC(SelectionCriteria sc, String visibleColumns, int idxRouteSpare, int indexOfNoStops, int indexOfStopsInProgress, int indexOfPercentage) throws ServerArchipelException {
        ArrayList rsList = new ArrayList();

        try {
            String sqlStatement = "";
            setShowColumns(visibleColumns, idxRouteSpare, indexOfNoStops, indexOfStopsInProgress, indexOfPercentage);

            // Every optional column is swapped for a constant of matching count when hidden.
            // Adding or removing a column means changing both sides of each conditional together.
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
            if (visibleColumns == null || visibleColumns.equals("")) {
                sqlStatement += "ROUTE.PUTUPREPORTPERCUSTOMER, ROUTE.PUTUPREPORTPERROUTE, "
                        + "ROUTE.PUTUPREPORTPERDEPOT, ROUTE.PUTUPREPORTROUTESTOP, ROUTE.PRINTSOILTICKET,"
                        + "ROUTE.PRINTORDERFORM, "
                        + "ROUTE.bundletagsflatw, ROUTE.bundletagsgarm, ";                
            } else {
                // This branch puts constants in place of the eight put-up and print flags, so the
                // select list keeps the same width as the branch above. Only PRINTORDERFORM still
                // comes from ROUTE, and only when route columns are shown.
                sqlStatement += " 0, '', '',  0, '"
                    + "',"
                    + (!((boolean) getSessionVariable("SHOWCOLUMNROUTE")) ? "0, " : "ROUTE.PRINTORDERFORM, ")
                    + "0, 0, ";                
            }
            sqlStatement += "A.ROUTESETTLEMENTPRINTED, A.ACTIVESTOCKCOMPLETED, A.BULKPUTUPROUTECOMPLETED, "
                    + "A.SAFETYREMARKS, "
                    + (!((boolean) getSessionVariable("SHOWCOLUMNROUTE")) ? "''," : " ROUTE.SPAREROUTE, ")
                    + " A.OPTIMIZINGSTATUS, A.EXPORTDATE ";

			// Both subqueries count only stops in status 0, 3 or 4 whose route stop is missing or
			// not of type 1. StopsInProgress also needs a soil count or inscan start date, so it
			// is never larger than NumberOfStops.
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

            sqlStatement += (!((boolean) getSessionVariable("SHOWCOLUMNROUTE")) ? ",''" : ", ROUTE.SPLITPERPACKINGDEPT");

            sqlStatement += (!((boolean) getSessionVariable("SHOWCOLUMNROUTE")) ? ",0," :" ,ROUTE.DELIVERYSCHEME_ID, ")
                    + ((boolean) getSessionVariable("SHOWDELIVERYSCHEME") ? "'',''" : "  DS.CODE, "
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

            String sqlFiltersBU = null;
            // The checkInvoiceBU condition is taken out of the criteria before getSQLWhere runs,
            // so it is not rendered a second time. Its value binds to the ? in sqlFiltersBU.
            SelectionCriteria.ConditionObject co = sc.getConditionForField("checkInvoiceBU");
            if (co != null) {
                // A route control passes when it has an invoice for the given business unit or has
                // no invoices at all. Route controls whose invoices all belong to other units are
                // excluded.
                sqlFiltersBU = "(exists (select INVOICEHEADER_ID from INVOICEHEADER where INVOICEHEADER.Routecontrol_Id = A.Routecontrol_Id and INVOICEHEADER.Invoicebusinessunit_Id = ?) "
                        + "or not exists (select INVOICEHEADER_ID from INVOICEHEADER where INVOICEHEADER.Routecontrol_Id = A.Routecontrol_Id))";
                sc.removeCondition(co);
            }
            if (sqlFiltersBU != null) {
                sqlStatement += " AND " + sqlFiltersBU;
            }

            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }

            // ORDER BY is added after both filters, so any extra condition has to be appended
            // before this line.
            sqlStatement = sqlStatement.concat(" ORDER BY A.DRIVINGDATE");
            rsList.add(sqlStatement);
            // Element 1 is always present, and it is an empty string when there is no where
            // clause. Element 2 is present only when the business unit filter was applied, so
            // callers must check the size of the list.
            if (sqlWhere != null) {
                rsList.add(sqlWhere);
            } else {
                rsList.add("");
            }
            if (sqlFiltersBU != null) {
                rsList.add(sqlFiltersBU);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // On any failure the exception is passed to the handler and null is returned in place
            // of a list, so callers have to handle null.
            return null;
        }
        return rsList;
    }
}
