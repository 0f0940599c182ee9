package obvatia.dal.billing;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.plant.Employee;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.plant.IPDEmployee;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * <b>RouteControl persistence class</b>
 */
@Repository
public final class PDRouteControl extends PersistenceDelegate<RouteControl> implements IPDRouteControl {

  private IPDEmployee pdEmployee;
  private IPDInvoiceHeader pdInvoiceHeader;
  private IPDStop pdStop;

  /**
   * Assigns all manual invoices that belong to the provided route stop and have not been assigned to a route stop to the
   * provided route control. <br/>
   * 
   * @throws ServerArchipelException
   */
  @Override
  public void assignManualInvoicesToRouteControl(Transaction trans, RouteControl routeControl, RouteStop routeStop)
      throws ServerArchipelException {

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
      // Fixed filter values: document type 1, invoice type 2 and status code "1". Only invoices
      // dated on or before the driving date and not yet tied to a stop are picked.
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

    String sqlStatement = null;

    Connection con = trans.getConnection();
    PreparedStatement stmt = null;

    try {

      // Each comma-separated token gets its own placeholder, for example "5, 9,12" gives "?, ?, ?"
      // bound from index 4. A token that does not parse as a long throws, and the exception goes
      // to the handler before any update runs.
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
        // Indexes 1 to 3 hold status, user and timestamp, so the IDs start at 4.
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

      // With distinct and no ordering, several business units for the plant yield whichever row
      // comes first; no row yields -1.
      if (!rs.next()) {
        return -1;
      }

      return rs.getLong(1);

    } catch (Exception ex) {

      ExceptionHandlerServer.handle(ex);
      // Errors also yield -1, the same value as "not found", unless the handler throws first.
      return -1;

    } finally {

      // close database resources
      DbUtils.close(rs, stmt);
    }
  }

  @Override
  public void updateRouteControlEmailCNTUsageRpt(Transaction trans, long routeControlID, int value)
      throws ServerArchipelException {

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
   * True only when the application server's database code is exactly "BDE".
   */
  private boolean hasBDE() {
    String dbCode = AppServer.getInstance().getDatabaseCode();
    return "BDE".equals(dbCode);
  }

  @Override
  public void updateEmailCNTUsageRpt(Transaction trans, long routeControlID, boolean checkForStatusNotApplicable)
      throws ServerArchipelException {

    String sqlStatement = null;
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;

    try {
      // The case branch applies only when checkForStatusNotApplicable is true: if the stops of
      // this route control sum to the first parameter (0), the route control takes the second
      // parameter (0); otherwise it takes the smallest stop value above the third parameter (0).
      // With no such stop the subquery yields NULL.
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

      int idx = 1;

      // Bind order must follow the placeholders as the SQL was built: two extra values come first
      // only when the case expression was added, so the remaining indexes shift by two.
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
    // The route's driver is used only when no driver was set; an explicitly set driver is never
    // replaced, and a route without a driver leaves it null.
    if (driver == null) {
      Employee routeDriver = pdEmployee.getDriverForRoute(trans, obj.getRoute().getID());
      if (routeDriver != null) {
        obj.setDriver(routeDriver);
      }
    }

  }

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
      // COUNT always returns one row, so this guard only covers an empty result; any count above
      // zero means containers exist.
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

    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    try {
      String sqlStatement = "update routecontrol a "
          + "set a.packingstatus= ?, a.systemuser_id = ?, a.timestamp = ? "
          + " where a.routecontrol_id in (select distinct pn.routecontrol_id from packingnote pn where "
          + ABSUtil.prepareConditionsForSqlInSplitted("pn.packingnote_id", pnIDs.size()) + ")";

      stmt = con.prepareStatement(sqlStatement);
      // Packing status is always set to 2 for every route control reached through the given
      // packing notes.
      stmt.setLong(1, 2L);
      stmt.setLong(2, trans.getSysUserID());
      stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));

      int i = 0;
      for (i = 0; i < pnIDs.size(); i++) {
        stmt.setLong(i + 4, ((Long) pnIDs.get(i)).longValue());
      }

      long rows = stmt.executeUpdate();
      logger.debug("updatePackingStatusAfterPNReduce, rows updated=" + rows);
    } catch (Exception e) {
      // Failures here are only logged, so the caller's transaction continues without the status
      // update.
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
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    // The customer ID is bound three times, and the driving date sits between the second and
    // third, so the bind order below must stay 1, 2, date, 3. Each scalar subquery expects at most
    // one stop per route control for the customer link.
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
        st = new Stop(rs.getLong(3));
        st.setStatus(rs.getInt(2));
        // An open stop (status 0) wins at once; a cancelled stop (status 3) is only kept until the
        // loop ends, because an open stop on a later route control still takes precedence. Any
        // other status is ignored.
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

      // With several cancelled stops and no open one, the first row returned is used; the query
      // has no ORDER BY, so that choice follows database row order.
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
    // Reached only when the handler returns without throwing.
    return null;
  }

}
