package obvatia.dal.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDWorkstation;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.DTONumber;
import obvatia.dto.plant.DTOEmployee;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSArrayList;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDRouteControl extends PersistenceDelegate<RouteControl> implements IPDRouteControl {

    private IPDWorkstation pdWorkstation;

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
            // These column ids are dropped from the caller's criteria before the SQL is built,
            // because the fixed select list and the mapping below already cover them or never read
            // them. The removal changes the caller's SelectionCriteria object.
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
                if (!sc.getVisibleColumns().contains(56)) {
                    sc.getVisibleColumns().add(Integer.valueOf(56));
                }
                if (!sc.getVisibleColumns().contains(57)) {
                    sc.getVisibleColumns().add(Integer.valueOf(57));
                }
            }

            // Bags to sort (61) is received (59) minus sorted (60).
            if (sc.getVisibleColumns().contains(61)) {
                if (!sc.getVisibleColumns().contains(59)) {
                    sc.getVisibleColumns().add(Integer.valueOf(59));
                }
                if (!sc.getVisibleColumns().contains(60)) {
                    sc.getVisibleColumns().add(Integer.valueOf(60));
                }
            }

            // Bags to be returned to sort (64) is to-be-returned (62) minus to-be-returned sorted
            // (63). For example, 10 to return and 4 sorted give 6.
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
                // Columns 69 to 79 are always fetched, because the mapping loop reads some of them
                // unconditionally by position (see the workstation skip) and later code relies on
                // them.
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

            // Column 81 is not a database column. It only sets a flag for the post-processing step
            // after the loop, and it is removed so the SQL builder does not try to select it.
            if (sc.getVisibleColumns().contains(81)) {
                dnNotAssign = true;
                sc.getVisibleColumns().remove(Integer.valueOf(81));
            }

            int index = 1; //counter for the parameters in the prepared sql statement

            // The comma joins ROUTE and DELIVERYSCHEME in old style, with the join conditions in
            // the where clause. The employee join also matches employees flagged with WORKSPOT = 1
            // from any plant.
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
            // checkInvoiceBU is handled by hand rather than by getSQLWhere. Its condition is
            // removed before the generic where clause is built so it is not applied twice.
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

            // getSQLWhere runs after the business unit condition has been removed, so only the
            // remaining conditions appear here.
            sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }

            // This is the fixed leading select list of 21 columns. The mapping loop reads them
            // first, in exactly this order, so reordering or inserting a column means updating the
            // loop too.
            String sqlSelectColumns = " A.ROUTECONTROL_ID, A.ROUTE_ID,"
                    + "ROUTE.ROUTENUMBER, ROUTE.DESCRIPTION, ROUTE.SPAREROUTE, ROUTE.PRINTORDERFORM, "
                    + "ROUTE.DELIVERYSCHEME_ID, ROUTE.DEPOT_ID, A.RELIEFDRIVER, ROUTE.DRIVER_ID, REMP.MOBILEDEVICE_ID,  \n"
                    + " A.ROUTELISTPRINTED,A.SOILTICKETSPRINTED,A.INVOICESGENERATED,A.SOILCOUNTSTATUS"
                    + ",  A.SETTLEMENTSTATUS,A.PACKINGSTATUS,A.PACKINGDAY_ID, A.PLANT_ID, A.LOADINGDOCK, A.TRUCKRELOADCALCULATED ";

            // arcolumns is indexed by column id, up to 85 entries (0 to 84). Ids above 84 would
            // not fit in it.
            boolean[] arcolumns = getVisibleColumns(sc, 85);
            boolean[] adcolumns = getVisibleAdditionalColumns(sc);

            // This is an Oracle optimizer hint that is passed into the generated statement.
            String sqlHint = "/*+ opt_param('optimizer_index_cost_adj', 1) INDEX_FFS(DEPOT) INDEX_FFS(ROUTE)*/";

            String myStatement = persistenceDelegateHelper.prepareDynamicSql(sc,
                    sqlStatement,
                    sqlSelectColumns,
                    "ROUTECONTROL_ID", this, null, sqlHint);

            stmtRCCollection = con.prepareStatement(myStatement);
            // Bind variables are only bound when there is a generic where clause. The business
            // unit placeholder added above is not bound here.
            if (sqlWhere != null) {
                doBindVariables(index, stmtRCCollection, sc);
            }
            doBindRowLoadVariables(stmtRCCollection, sc);

            rs = stmtRCCollection.executeQuery();

            al = new ABSArrayList(ExceptionHandlerServer.getErrorLog(), rs.getFetchSize());

            // A count select returns a single row holding the count, and that count is the only
            // element returned. If the count query gives no row, the code falls through to the
            // normal loop.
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
                // Columns are read by position, so every branch below must advance i exactly as
                // many times as the select list holds columns for that flag, even when the value
                // is not used; one missed i++ shifts every later column onto the wrong setter.
                int i = 1;

                //Add the query rows to the arraylist
                long id = rs.getLong(i++);

                routecontrol = new RouteControl(id);
                routecontrol.setDTORoute(rs.getLong(i++),
                        rs.getInt(i++),
                        rs.getString(i++),
                        rs.getString(i++).equals("Y"),
                        rs.getInt(i++),
                        //Deliveryscheme
                        new DeliveryScheme(rs.getLong(i++)));

                //Depot
                long idDepot = rs.getLong(i++);
                // The depot is only set when depot columns are visible and the id is not null. The
                // depot code read later depends on this object existing.
                if (arcolumns[3] && !rs.wasNull()) {
                    routecontrol.getDTORoute().setDepot(new Depot(idDepot));
                }

                routecontrol.setReliefDriver("Y".equalsIgnoreCase(rs.getString(i++)));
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
                    // The route driver is null, so the mobile device column that follows it is
                    // skipped to keep the position aligned.
                    i++;
                }
                routecontrol.setRouteListPrinted("Y".equals(rs.getString(i++)));
                routecontrol.setSoilTicketPrinted("Y".equals(rs.getString(i++)));
                routecontrol.setInvoicesGenStatus(rs.getInt(i++));
                routecontrol.setSoilcountstatus(rs.getInt(i++));
                routecontrol.setSettlementstatus(rs.getInt(i++));
                routecontrol.setPackingstatus(rs.getInt(i++));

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

                // One group of driver columns serves three additional-column flags: the employee
                // id, the name and the mobile device.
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
                        // No employee row: skip the employee name and mobile device columns, which
                        // are still present in the select list.
                        i++;
                        i++;
                    }
                }
                if (adcolumns[5] || adcolumns[6]) {
                    long truckID = rs.getLong(i++);
                    if (!rs.wasNull()) {
                        routecontrol.setDTOTruck(new DTOCodeDesc(truckID, " ", rs.getString(i++)));
                    } else {
                        // No truck row: skip the truck description column so the next flag still
                        // reads its own column.
                        i++;
                    }
                }

                if (adcolumns[7]) {
                    long managerID = rs.getLong(i++);
                    // The manager is attached only when the id is not null. The manager number and
                    // name read later (65 and 66) are skipped if no manager is set.
                    if (!rs.wasNull() && routecontrol.getDTORoute() != null) {
                        routecontrol.getDTORoute().setRouteManager(new Employee(managerID));
                    }
                }

                if (arcolumns[0]) {
                    routecontrol.setDrivingDate(rs.getDate(i++));
                }
                // The column is consumed but not mapped, so the index still has to move past it.
                if (arcolumns[1]) {
                    //Column is read but not mapped
                    i++;
                }
                if (arcolumns[3]) {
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
                if (arcolumns[11]) {
                    // The driver number is only stored when a driver was loaded above; otherwise
                    // its column is skipped.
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
                    // getDTORoute() is assumed to be non-null here, unlike the checks on other
                    // columns. It is always set earlier in the loop.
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

                // Computed from values already read in this row, so this does not advance i.
                if (arcolumns[58]) {
                    routecontrol.setNoOfBagsNotProcessed(routecontrol.getNoOfBagsGenerated() - routecontrol.getNoOfBagsProcessed());
                }

                if (arcolumns[59]) {
                    routecontrol.setNoOfBagsReceived(rs.getInt(i++));
                }

                if (arcolumns[60]) {
                    routecontrol.setNoOfBagsSorted(rs.getInt(i++));
                }

                if (arcolumns[61]) {
                    routecontrol.setNoOfBagsToSort(routecontrol.getNoOfBagsReceived() - routecontrol.getNoOfBagsSorted());
                }

                if (arcolumns[62]) {
                    routecontrol.setNoOfBagsToBeReturned(rs.getInt(i++));
                }

                if (arcolumns[63]) {
                    routecontrol.setNoOfBagsToBeReturnedSorted(rs.getInt(i++));
                }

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

                if (hasCGPWORKSPOTS()) {

                    // When both 69 and 70 are visible, both write the collect workstation, and the
                    // value from 70 wins. pdWorkstation.load is called once per row per column,
                    // which means one extra load for each row.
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

                // This sets the same field as column 28. If both are visible, this value
                // overwrites that one.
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
                    // getDTORoute() is assumed non-null here as well.
                    routecontrol.getDTORoute().setStartTime(rs.getTime(i++));
                }
                //  Set End Time of Route
                if (arcolumns[84]) {
                    routecontrol.getDTORoute().setEndTime(rs.getTime(i++));
                }

                al.add(routecontrol);

            } //end while loop
            // This post-processing runs only when column 81 was requested. It may replace the
            // list.
            if (dnNotAssign) {
                al = calculateAssignNotLinkedForRouteControls(trans,al);
            }
            return al;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // The result set and statement are closed on every path. The connection belongs to the
            // transaction and stays open.
            DbUtils.close(rs, stmtRCCollection);
        }
        // This is only reached after an exception has been handled, when al may be null or partly
        // filled.
        if (dnNotAssign) {
            al = calculateAssignNotLinkedForRouteControls(trans,al);
        }
        return al;
    }
}
