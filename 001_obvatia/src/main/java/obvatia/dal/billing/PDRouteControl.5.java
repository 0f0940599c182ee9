package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.Day;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Data access for ROUTECONTROL rows. Every method runs on the connection of the Transaction it is
 * given.
 */
@Repository
public final class PDRouteControl extends PersistenceDelegate<RouteControl> implements IPDRouteControl {

    @Override
    public PersistentObject getRouteControlForRouteAndDate(Transaction trans, long routeID, Date deliveryDate) throws ServerArchipelException {
        // Convenience overload: completed route controls are included.
        return getRouteControlForRouteAndDate(trans,routeID, deliveryDate, false);
    }

    @Override
    public PersistentObject getRouteControlForRouteAndDate(Transaction trans,long routeID, Date deliveryDate, boolean excludeCompletedRouteControl) throws ServerArchipelException {
        // Invoiced route controls are included.
        return getRouteControlForRouteAndDate(trans,routeID,deliveryDate, excludeCompletedRouteControl,false);
    }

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
            // Each optional filter ends in AND, so the PLANT/COUNTRY join that follows always
            // closes the WHERE clause correctly. With both flags false the filters add nothing.
            // The value 3 is the status the query leaves out.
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
            // Only the first matching row is used. If there is no match, the method returns null,
            // not an empty RouteControl.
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
                // getLong returns 0 for SQL NULL, so wasNull is the only way to tell a missing
                // packing day from an ID of 0.
                if(rs.wasNull())
                    routecontrol.setPackingDay(null);
                else
                    routecontrol.setPackingDay(new Day(id11));
                // column 12 is the constant 1 in the query
                long id12=rs.getLong(12);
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
                // The variable timex is reused for the start time. Each value is checked with
                // wasNull right after its own getTime call.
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
                plant = new Plant(rs.getLong(35));
                Country country = new Country();
                Currency currency = new Currency();
                currency.setDecimals(rs.getInt(36));
                // Column 42 is read out of order so that both currency precision values are set
                // before the currency is attached.
                currency.setInvoiceAmountDecimals(rs.getInt(42));
                country.setDefaultCurrency(currency);
                plant.setCountry(country);
                routecontrol.setPlant(plant);
                routecontrol.getRoute().setRouteNumber(rs.getInt(37));
                routecontrol.getRoute().setDescription(rs.getString(38));
                long depotID = rs.getLong(39);
                // DEPOT comes from a left outer join, so a NULL ID means the route has no depot.
                // Code and description are read only when a depot exists.
                if (!rs.wasNull()) {
                    routecontrol.getRoute().setDepot(new Depot(depotID));
                    routecontrol.getRoute().getDepot().setCode(rs.getString(40));
                    routecontrol.getRoute().getDepot().setDescription(rs.getString(41));
                }
                routecontrol.setStraightEvenReturnStatus(rs.getInt(43));
                routecontrol.setPocketPCStatus(rs.getInt(44));
            }
        } catch (Exception e) {
            // Every failure, including SQL errors, is handed to the shared handler. If it returns,
            // the method returns whatever was built so far, which may be null.
            ExceptionHandlerServer.handle(e);
        } finally {
            // The result set and statement are always closed here. The connection belongs to the
            // transaction and stays open.
            DbUtils.close(rs, stmt);
        }
        return routecontrol;
    }

    @Override
    public void lockRouteControl(Transaction trans,long routeControlID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // row lock: FOR UPDATE on Oracle, lock hints otherwise
            String sqlStatement = "select ROUTECONTROL_ID from ROUTECONTROL where ROUTECONTROL_ID = ? for update";
            // The SQL Server-style hints HOLDLOCK and ROWLOCK keep a lock on the single row until
            // the transaction ends.
            if (!isOracleServer()) {
                sqlStatement = "select ROUTECONTROL_ID from ROUTECONTROL with (holdlock,rowlock) where ROUTECONTROL_ID = ? ";
            }
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeControlID);
            // The result set is never read. The query runs only to take the row lock, which lasts
            // as long as the transaction's connection holds it.
            rs = stmt.executeQuery();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public boolean hasRouteControlPackingNotes(Transaction trans, long routeControlID, long packingNoteID, boolean isDeliveryNote, boolean isPackingNote) throws ServerArchipelException {
        String sqlStatement = null;
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long id = 0;

        try {
            sqlStatement = "select distinct p.packingnote_id from packingnote p, routecontrol r, status s ";
            // isDeliveryNote takes precedence over isPackingNote. With neither flag set, notes
            // with status code 10 or 20 are counted.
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
                // The note passed in is ignored, so the answer is whether any other note in the
                // route control has the status. The method returns on the first one found. With no
                // rows it is false.
                if (id != packingNoteID) {
                    return true;
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    @Override
    public void updateStatusOfRouteControlAfterProcessingNote(Transaction trans,PackingNote pn)  throws ServerArchipelException {
        RouteControl rc;

        if(pn.getRouteControl() != null) {
            rc = pn.getRouteControl();
            // load the existing route control first, to prevent overwriting with null values
            load(trans,rc);

            // Packing status becomes 3 once no other delivery notes (status code 30) remain.
            if (!hasRouteControlPackingNotes(trans,pn.getRouteControl().getID(), pn.getID(), true, false)) {
                rc.setPackingstatus(3);
            }
            // The setting is read for the plant of the session's current business unit.
            int updatePackingStatusSS = AppServer.getInstance().getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "UPDATEPACKINGSTATUS"); 
            final boolean isAMM = CustomerCode.AMM.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
            // Status 4 is set only when no other notes have code 10 or 20, and one of these holds:
            // invoices generated beyond status 1, the UPDATEPACKINGSTATUS setting is 0, or, for
            // the AMM company, invoices generated equals 3. This runs after the status-3 check, so
            // 4 overrides 3 when both apply.
            if ((pn.getRouteControl().getInvoicesGenStatus() > 1 || updatePackingStatusSS == 0 || (isAMM && pn.getRouteControl().getInvoicesGenStatus() == 3)) &&
                !hasRouteControlPackingNotes(trans,pn.getRouteControl().getID(), pn.getID(), false, false)) {

                rc.setPackingstatus(4);
            }
            // store writes the whole object loaded above with the new packing status, so the other
            // columns keep their stored values.
            store(trans,rc);
        }
    }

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
            // Cancelling invoices resets the invoice status to 1 and clears both printed flags to
            // "N". The user and timestamp are stamped as well.
            stmt.setInt(3, 1);
            stmt.setLong(4, trans.getSysUserID());
            // The timestamp comes from the application server clock, not the database clock.
            stmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(6, routeControlID);
            stmt.execute();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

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
            // The new status is written without any check, and the audit user and timestamp are
            // updated with it.
            stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public ArrayList getOutstandingRecords(Transaction trans,long customerID, long plantID, long buID) throws ServerArchipelException {
        String sqlStatement = null;
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // If no rows match, the list stays empty and is never null.
        ArrayList al = new ArrayList();
        try {
            // Status IDs for packing notes with code 10 and code 20 are looked up in the session
            // locale and bound below as the two IN values.
            long statusPNNew = AppServer.getInstance().getStatusID("PN", "10", getSession().getLocale());
            long statusPNInProgress = AppServer.getInstance().getStatusID("PN", "20", getSession().getLocale());

            // DISTINCT is needed because the join yields one row for each stop and packing note of
            // the same route control.
            sqlStatement  =  "SELECT DISTINCT ROUTECONTROL.ROUTECONTROL_ID, ROUTE.ROUTENUMBER, ROUTECONTROL.DRIVINGDATE "
                    + "FROM ROUTE, STOP, ROUTECONTROL, PACKINGNOTE PN WHERE STOP.CUSTOMER_LINK_ID = ? AND STOP.ROUTECONTROL_ID = ROUTECONTROL.ROUTECONTROL_ID AND "
                    + "ROUTECONTROL.PACKINGSTATUS <> ? AND PN.ROUTECONTROL_ID = ROUTECONTROL.ROUTECONTROL_ID AND "
                    + "PN.STATUS_ID in (?, ?) AND PN.PROCESSBUSINESSUNIT_ID = ? AND ROUTE.ROUTE_ID = ROUTECONTROL.ROUTE_ID AND "
                    + "ROUTE.PLANT_ID = ? ORDER BY  ROUTE.ROUTENUMBER, ROUTECONTROL.DRIVINGDATE ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            // Route controls with packing status 4 are excluded, as are notes with any status
            // other than the two above.
            stmt.setInt(2, 4);
            stmt.setLong(3, statusPNNew);
            stmt.setLong(4, statusPNInProgress);
            stmt.setLong(5, buID);
            stmt.setLong(6, plantID);

            rs = stmt.executeQuery();
            while (rs.next()) {
                // Only the ID, route number and driving date are filled in. The Route object has
                // no ID.
                RouteControl rc = new RouteControl(rs.getLong(1));
                rc.setRoute(new Route());
                rc.getRoute().setRouteNumber(rs.getInt(2));
                rc.setDrivingDate(rs.getDate(3));
                al.add(rc);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            // Errors while closing go through the same handler as query errors.
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
        return al;
    }

}
