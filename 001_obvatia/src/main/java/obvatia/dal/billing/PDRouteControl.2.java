package obvatia.dal.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Truck;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.applicationaccess.IPDWorkstation;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.DTONumber;
import obvatia.dto.plant.DTOEmployee;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDRouteControl extends PersistenceDelegate<RouteControl> implements IPDRouteControl
{

    /**
     * Used to load each collect workstation referenced by a row in getCollection.
     */
    private IPDWorkstation pdWorkstation;

    /**
     * @see obvatia.dal.billing.IPDRouteControl#getCollection(obvatia.dal.Transaction,
     * obvatia.util.SelectionCriteria)
     */
    @Override
    @SuppressWarnings("unchecked")
    public ArrayList getCollection(Transaction trans, SelectionCriteria sc)
            throws ServerArchipelException {

        ArrayList rsList;
        Connection con = trans.getConnection();
        PreparedStatement stmtRCCollection = null;
        ResultSet rs = null;
        ArrayList al = null;
        String sqlStatement = null, sqlWhere = null, sqlFiltersBU = null;

        try {

            // Empty visible columns and zero indexes request the full column layout that the row
            // mapping below reads by fixed position.
            rsList = getSQLStatementRC(sc, "", 0, 0, 0, 0);

            // Element 0 is always the statement. Elements 1 and 2 are optional, and their presence
            // tells which placeholders need binding.
            sqlStatement = (String) rsList.get(0);
            if (rsList.size() > 1) {
                sqlWhere = (String) rsList.get(1);
            }
            if (rsList.size() > 2) {
                sqlFiltersBU = (String) rsList.get(2);
            }

            stmtRCCollection = con.prepareStatement(sqlStatement);
            
            // Bind positions must follow the SQL text: the business unit id fills the first
            // placeholder when the BU filter is present, and the selection criteria values start
            // right after it. Reordering these binds would shift every parameter by one.
            int index = 1;
            if (sqlFiltersBU != null) {
                stmtRCCollection.setLong(index, this.getSession().getCurrentBusinessUnit().getID());
                index++;
            }
            if (sqlWhere != null) {
                doBindVariables(index, stmtRCCollection, sc);
            }

            rs = stmtRCCollection.executeQuery();

            // The fetch size only sizes the initial capacity of the list. It does not limit how
            // many rows are added.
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
                Employee driver = null;
                driver = new Employee();
                driver.setEmployeeNumber(rs.getLong(11));
                routecontrol.setDriver(driver);
                long id12 = rs.getLong(12);
                // wasNull() reports only on the most recent getter call, so it must directly
                // follow getLong(12). A SQL NULL packing day becomes a null Day rather than a Day
                // with id 0.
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
                
                Truck truck = new Truck();
                truck.setCode(rs.getString(33));
                routecontrol.setTruck(truck);
                
                //System User
                routecontrol.setSystemUserID(rs.getLong(34));
                routecontrol.setTimestamp(rs.getTimestamp(35));

                routecontrol.getRoute().setRouteNumber(rs.getInt(36));
                long depot_id = rs.getLong(37);
                // Same rule for the depot. Code column 38 is read only when an id exists, so a
                // route without a depot keeps a null Depot.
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
                routecontrol.getTruck().setID(rs.getLong(41));
                routecontrol.getTruck().setDescription(rs.getString(42));
                routecontrol.setPlant(new Plant(rs.getLong(43)));
                routecontrol.getRoute().setDescription(rs.getString(44));
                routecontrol.setPocketPCStatus(rs.getInt(45));
                routecontrol.setStartMileage(rs.getDouble(46));
                routecontrol.setEndMileage(rs.getDouble(47));
                routecontrol.setStraightEvenReturnStatus(rs.getInt(48));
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
                // Columns 64 and 65 are read only when hasBDE() holds. The statement is expected
                // to contain them in that case.
                if (hasBDE()) {

                    routecontrol.setNumberOfStops(rs.getInt(64));//indexOfNoStops
                    int stops = ABSUtil.toInt(rs.getString(65), 0);
                    routecontrol.setStopsInProgress(stops);//indexOfStopsInProgress
                    // Column 65 is parsed from text with 0 as the fallback, so a null or
                    // non-numeric value yields 0 percent rather than an error.
                    if (rs.getInt(64) == 0 || stops == 0) {
                        routecontrol.setPercentage(0);
                    } else {
                        // Integer percentage, truncated toward zero. For example, 3 stops in
                        // progress out of 8 gives 300 / 8 = 37. The guard above keeps a zero stop
                        // count from dividing by zero.
                        routecontrol.setPercentage(100 * stops / rs.getInt(64));//indexOfPercentage
                    }

                }
                routecontrol.getRoute().setSplitPerPackingDept(rs.getString(66).equals("Y"));

                routecontrol.getRoute().setDeliveryScheme(new DeliveryScheme(rs.getLong(67)));
                routecontrol.getRoute().getDeliveryScheme().setCode(rs.getString(68));
                routecontrol.getRoute().getDeliveryScheme().addDescription(
                        new DescriptionObject(' ', getSession().getCurrentLanguage(),
                        rs.getString(69)));
                routecontrol.getRoute().setDrivingDay(new Day(rs.getLong(70)));

                if (routecontrol.getDriver() != null) {
                    long deviceID = rs.getLong(71);
                    // The device id is checked with wasNull() immediately after reading it. A
                    // driver without a device gets an explicit null rather than a device with id
                    // 0.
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
                
                routecontrol.setScrutinyStatus(rs.getInt(77));
                routecontrol.setPackingNoteGeneration(rs.getInt(78));
                long collectWorkstationID = rs.getLong(79);
                // A NULL collect workstation id leaves the reference null, so no load is
                // attempted.
                if (rs.wasNull()) {
                    routecontrol.setCollectWorkstation(null);
                } else {
                    Workstation collectWorkstation = new Workstation(collectWorkstationID);
                    // Each row that has a collect workstation triggers a separate load through
                    // pdWorkstation on top of this query. Large result sets therefore issue one
                    // extra lookup per such row.
                    pdWorkstation.load(collectWorkstation);
                    routecontrol.setCollectWorkstation(collectWorkstation);
                }
                routecontrol.setLockWorkstationID(rs.getLong(80));
                routecontrol.setLockTimestamp(rs.getTimestamp(81));

                al.add(routecontrol);

            } //while

        } catch (SQLException e) {
            // SQL errors are passed to the server handler. If the handler returns normally, the
            // method returns whatever list was built, or null if the failure came before the list
            // was created.
            ExceptionHandlerServer.handle(e);
        } finally {
            // The result set is closed before its statement. A failure while closing is reported
            // through the same handler rather than hiding the result.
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

    @Override
    public ArrayList getCollectionPerformance(SelectionCriteria sc, String visibleColumns, 
            int idxRouteSpare, int indexOfNoStops, int indexOfStopsInProgress, 
            int indexOfPercentage)
            throws ServerArchipelException {
        ArrayList array = null;
        Transaction trans = null;
        try {
            // Opens a transaction for this call only. The finally block releases it even when the
            // query fails.
            trans = TransactionManager.getInstance().getTransaction(getSession());
            array = getCollectionPerformance(trans, sc, visibleColumns, idxRouteSpare, indexOfNoStops, indexOfStopsInProgress, indexOfPercentage);
        } finally {
            // The release runs even if obtaining the transaction failed, in which case trans is
            // still null.
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return array;
    }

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

            // The caller's column selection and index positions shape the statement. The row reads
            // below still use fixed column numbers, so the statement must keep those positions.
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

            // This list records to the server error log and can refuse further entries. A false
            // result from add ends the loop early with a partial result.
            al = new obvatia.util.ABSArrayList(obvatia.exceptions.
                    ExceptionHandlerServer.getErrorLog(), rs.getFetchSize());

            // Holds the driver id of the current row. It is only read right after being assigned,
            // inside the driver block.
            long empID = -1L;

            while (rs.next()) {

                long id = rs.getLong(1);

                // Constructor arguments are positional. Column 76 feeds the pick list flag here,
                // while the full mapping in getCollection reads column 75 for the route's flag.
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
                    empID = rs.getLong(39); //Driver.id
                    // A driver DTO is built only when the driver id column is not NULL. Otherwise
                    // no driver is attached.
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
                
                long id12 = rs.getLong(12); //RC.packingDay
                // A NULL packing day leaves the field at whatever the constructor set.
                if (!rs.wasNull()) {
                    routecontrol.setPackingDay(new Day(id12));
                }

                if ((Boolean) this.getSessionVariable("SHOWCOLUMNTRUCK")) {
                    long truckID = rs.getLong(41);
                    // A truck DTO is created only when a truck id is present.
                    if (!rs.wasNull()) {
                        routecontrol.setDTOTruck(
                                new DTOCodeDesc(truckID, rs.getString(33), rs.getString(42)));
                    }
                }
                if ((Boolean) this.getSessionVariable("SHOWCOLUMNROUTE")) {
                    // The delivery scheme is passed only when SHOWDELIVERYSCHEME is set, otherwise
                    // null.
                    routecontrol.setDTORoute(
                            rs.getLong(2),
                            rs.getInt(36),//RouteNumber
                            rs.getString(44),//Description
                            rs.getString(61).equals("Y"),//SpareRoute
                            rs.getInt(54),//PrintOrderForm
                            ((Boolean) this.getSessionVariable("SHOWDELIVERYSCHEME")) ? new DeliveryScheme(rs.getLong(67), rs.getString(68),
                            new DescriptionObject(' ', getSession().getCurrentLanguage(),
                            rs.getString(69))) : null);

                    // The depot is attached to the route DTO built just above, so this check must
                    // stay inside the route block.
                    if ((Boolean) this.getSessionVariable("SHOWDEPOT")) {
                        long depot_id = rs.getLong(37);
                        if (!rs.wasNull()) {
                            routecontrol.getDTORoute().setDepot(new Depot(depot_id, rs.getString(38)));
                        }
                    }
                }

                Date exportDate = rs.getDate(63);
                routecontrol.setExportDate(rs.wasNull() ? null : exportDate);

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

    @Override
    public ArrayList getAvailableRouteControl(Transaction trans, SelectionCriteria sc)
            throws ServerArchipelException {
        Connection         con   = trans.getConnection();
        PreparedStatement  stmt  = null;
        ResultSet          rs    = null;
        obvatia.util.ABSArrayList al    = null;
        try {
            // Only the fields needed to pick a route control are read, which keeps this lighter
            // than the full getCollection mapping.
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

            String sqlWhere = this.getSQLWhere(sc);
            if (sqlWhere != null) {
                // The criteria clause is appended with AND after the route join, so it must not
                // begin with WHERE.
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }

            stmt = con.prepareStatement(sqlStatement);

            if (sqlWhere != null) {
                // All placeholders come from the criteria here, since this statement has no
                // business unit filter.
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
            // This method catches every exception, not only SQLException, and returns the list
            // built so far.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }
    
}
