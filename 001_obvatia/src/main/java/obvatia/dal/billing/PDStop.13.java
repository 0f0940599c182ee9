package obvatia.dal.billing;
import obvatia.bl.applicationaccess.SendReportsByEmail;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDContactPerson;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDStop extends PersistenceDelegate<Stop> implements IPDStop {
  private IPDInvoiceHeader pdInvoiceHeader;
  private IPDContactPerson pdContactPerson;


  public boolean isStopVisited(Transaction trans, long routeControlID, long stopID) throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList stopList = null;
    try {
      // A stop counts as visited once its arrival time is set.
      String sqlStatement = "" +
          "SELECT S.STOP_ID\n" +
          "FROM STOP S\n" +
          "WHERE S.ROUTECONTROL_ID = ?\n" +
          "AND S.STOP_ID = ?\n" +
          "AND S.ARRIVALTIME IS NOT NULL";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, routeControlID);
      stmt.setLong(2, stopID);
      rs = stmt.executeQuery();
      if (!rs.next()) {
        return false;
      }
      return true;
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      // Errors are handled and reported as not visited.
      return false;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  @Override
  public void updateStopsForReplacedPerson(Transaction trans, long contactPersonID, long replaceContactPersonID) throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;
    try {
      // Only stops on route controls with a driving date after today are reassigned; today's and
      // past stops keep the old contact person.
      sqlStatement = "update stop r\n" +
          "   set r.contactperson_id = ?\n" +
          " where r.contactperson_id = ?\n" +
          "   and r.routecontrol_id in\n" +
          "       (select routecontrol_id\n" +
          "          from routecontrol r\n" +
          "         where r.drivingdate > trunc(sysdate))";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, replaceContactPersonID);
      stmt.setLong(2, contactPersonID);
      stmt.executeUpdate();
    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
      return;
    } finally {
      DbUtils.close(stmt);
    }
  }

  public InvoiceHeader getInvoiceHeaderForStopAndCustomer(Transaction trans, long routeControlID, long customerID) throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    InvoiceHeader invoiceHeader = null;
    try {
      String sqlStatement = "" +
          "SELECT IH.INVOICEHEADER_ID " +
          "  FROM INVOICEHEADER IH " +
          " WHERE IH.ROUTECONTROL_ID = ? " +
          "   AND IH.DELTOCUSTOMER_LINK_ID = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, routeControlID);
      stmt.setLong(2, customerID);
      rs = stmt.executeQuery();
      // Only the first matching invoice header is loaded; null when there is none.
      if (rs.next()) {
        invoiceHeader = new InvoiceHeader(rs.getLong(1));
        pdInvoiceHeader.load(trans, invoiceHeader);
      }
      return invoiceHeader;
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
      return null;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  @Override
  public Stop getStopForCDN(Transaction trans, RouteControl rc, ClientDeliveryNote cdn) throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      // The first branch matches a stop at the note's delivery point, the second a stop without a
      // delivery point for the same customer. UNION gives no order, so if both exist either may be
      // returned.
      String sqlStatement = "" +
          "SELECT s.stop_id, s.stopnumber\r\n" +
          "  FROM stop s\r\n" +
          " WHERE s.routecontrol_id = ?\r\n" +
          "   AND S.CUSTOMER_LINK_ID = ?\r\n" +
          "   AND S.DELIVERYPOINT_ID = ?\r\n" +
          "UNION\r\n" +
          "SELECT s.stop_id, s.stopnumber\r\n" +
          "  FROM stop s\r\n" +
          " WHERE s.routecontrol_id = ?\r\n" +
          "   AND S.CUSTOMER_LINK_ID = ?\r\n" +
          "   AND S.DELIVERYPOINT_ID IS NULL\r\n";
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      // Five parameters in SQL order: route control, customer, delivery point, then route control
      // and customer again for the second branch.
      stmt.setLong(idx++, rc.getID());
      stmt.setLong(idx++, cdn.getCustomer().getID());
      stmt.setLong(idx++, cdn.getDeliveryPoint().getID());
      stmt.setLong(idx++, rc.getID());
      stmt.setLong(idx++, cdn.getCustomer().getID());
      rs = stmt.executeQuery();
      if (rs.next()) {
        Stop stop = new Stop(rs.getLong(1));
        stop.setStopNumber(rs.getInt(2));
        return stop;
      } else
        throw new Exception("Could not find stop for cdn");
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
      return null;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  public ArrayList<SendReportsByEmail.POEmailEntity> getStopsForContainerUsageReport(Transaction trans, long plantID) throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<SendReportsByEmail.POEmailEntity> stops = new ArrayList<SendReportsByEmail.POEmailEntity>();
    try {
      String sqlStatement = "" +
          "select s.stop_id,\r\n" +
          "       s.stopnumber,\r\n" +
          "       s.emailstatuscntusagerpt,\r\n" +
          "       nvl(dp.contactperson_id, c.cntusagereportcontactperson_id),\r\n" +
          "       rc.routecontrol_id,\r\n" +
          "\t\t\t\tc.customer_id,\r\n" +
          "       c.customernumber,\r\n" +
          "       c.name\r\n" +
          "  from stop s\r\n" +
          "  left outer join deliverypoint dp on s.deliverypoint_id = dp.deliverypoint_id\r\n" +
          "  , routecontrol rc, route r, customer c\r\n" +
          " where s.routecontrol_id = rc.routecontrol_id\r\n" +
          "   and rc.route_id = r.route_id\r\n" +
          "   and s.customer_link_id = c.customer_id\r\n" +
          "   and s.emailstatuscntusagerpt in (?, ?)\r\n" +
          "   and rc.pocketpcstatus = ?\r\n" +
          "   and rc.emailstatuscntusagerpt in (?, ?)\r\n" +
          "   and s.status not in (?, ?)\r\n" +
          "   and rc.plant_id = ?\r\n" +
          " order by rc.drivingdate, r.routenumber, s.stopnumber";
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      // Binds, in order: stop email status 1 or 2, route control status 2, route control email
      // status 1 or 2, excluded stop statuses 1 and 2, then the plant.
      stmt.setInt(idx++, 1);
      stmt.setInt(idx++, 2);
      stmt.setInt(idx++, 2);
      stmt.setInt(idx++, 1);
      stmt.setInt(idx++, 2);
      stmt.setInt(idx++, 1);
      stmt.setInt(idx++, 2);
      stmt.setLong(idx++, plantID);
      rs = stmt.executeQuery();
      while (rs.next()) {
        idx = 1;
        long id = rs.getLong(idx++);
        int stopNumber = rs.getInt(idx++);
        int emailStatusCNTUsageRpt = rs.getInt(idx++);
        // The contact comes from the delivery point, falling back to the customer's usage-report
        // contact; wasNull tells a SQL null apart from an ID of 0.
        long contactPersonId = rs.getLong(idx++);
        ContactPerson contactPerson = null;
        if (!rs.wasNull()) {
          contactPerson = new ContactPerson(contactPersonId);
          pdContactPerson.loadInfo(trans, contactPerson);
        }
        long routeControlID = rs.getLong(idx++);
				long customerID=rs.getLong(idx++);
        long customerNumber = rs.getLong(idx++);
        String customerName = rs.getString(idx++);
        // Without a contact the number is -999 and name and email are null. The flag is true when
        // the stop's email status is 2.
        SendReportsByEmail.POEmailEntity stopEmailEntity = new SendReportsByEmail.POEmailEntity(id, stopNumber, customerNumber, customerName,
            contactPerson == null ? -999L : contactPerson.getContactPersonNumber(), contactPerson == null ? null : contactPerson.getName(), contactPerson == null ? null : contactPerson.getEMail(), emailStatusCNTUsageRpt == 2, -1);
        stopEmailEntity.setRouteControlID(routeControlID);
				stopEmailEntity.setCustomerID(customerID);
        stops.add(stopEmailEntity);
      }
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
      // On failure the caller receives null rather than a partial list.
      return null;
    } finally {
      DbUtils.close(rs, stmt);
    }
    return stops;
  }

  @Override
  public void updateStopForPDFCntUsageReportGeneration(Transaction trans, long stopId, String pdfDocCntRpt) throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;
    try {
      sqlStatement = "update stop s\r\n" +
          "   set s.emailstatuscntusagerpt = ?,\r\n" +
          "       s.pdfdoccntrpt = ?,\r\n" +
          "       s.systemuser_id = ?,\r\n" +
          "       s.timestamp =? \r\n" +
          " where s.stop_id = ?";
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      // Sets email status 2 together with the PDF and audit fields in one update.
      stmt.setInt(idx++, 2);
      stmt.setString(idx++, pdfDocCntRpt);
      stmt.setLong(idx++, trans.getSysUserID());
      stmt.setTimestamp(idx++, new java.sql.Timestamp(System.currentTimeMillis()));
      stmt.setLong(idx++, stopId);
      stmt.executeUpdate();
    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
      return;
    } finally {
      DbUtils.close(stmt);
    }
  }

  @Override
  public boolean existsManualStopForRouteStop(Transaction trans, long routeStopID, long routeControlID) throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      // The join to routecontrol only requires that the route control exists; any matching row
      // counts.
      String sqlStatement = "" +
          "select 1\n" +
          " from stop s " +
          " join routecontrol rc on s.routecontrol_id=rc.routecontrol_id " +
          " and s.routestop_id = ? " +
          " and s.routecontrol_id = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, routeStopID);
      stmt.setLong(2, routeControlID);
      rs = stmt.executeQuery();
      if (!rs.next()) {
        return false;
      }
      return true;
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return false;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }
  @Override
  public boolean routeControlHasOnlyPickUpStops(Transaction trans, long routeControlID) throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      String sqlStatement =
          "SELECT ST.STOPTYPE\r\n" +
              "  FROM STOP ST\r\n" +
              " WHERE ST.ROUTECONTROL_ID = ?\r\n" +
              "   AND ST.STATUS NOT IN (?, ?, ?) ";
      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      stmt.setLong(index++, routeControlID);
      // Stops with status 1, 2 or 4 are ignored.
      stmt.setInt(index++, 1);
      stmt.setInt(index++, 2);
      stmt.setInt(index++, 4);
      rs = stmt.executeQuery();
      // True only if every remaining stop has type 2; a route control with no remaining stops also
      // yields true.
      while (rs.next()) {
        int stopType = rs.getInt(1);
        if (stopType != 2) return false;
      }
      return true;
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      // A query failure yields false, the same as finding a stop of another type.
      return false;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  public void batchInsertStops(Transaction trans, ArrayList<Stop> stops) throws ServerArchipelException {
    if (stops == null || stops.isEmpty())
      return;
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    // The route control of the first stop decides which rows are read back, so all stops in the
    // list are expected to share it. Without one (-1) no IDs are assigned.
    long rc_id = stops.get(0).getRouteControl() != null ? stops.get(0).getRouteControl().getID() : -1;
    int count = 0;
    int batchSize = 100;
    String sql = "INSERT INTO stop(stop_id, routecontrol_id, routestop_id, customer_link_id, routelistinstructions, deliverypoint_id,\n" +
        "                          contactperson_id, stopnumber, status, stoptype, travelminutes, visitminutes, systemuser_id, timestamp) \n" +
        "\t\t\t\t  VALUES(seq_STOP.nextval,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    try {
      stmt = con.prepareStatement(sql);
      for (Stop stop : stops) {
        int idx = 1;
        if (stop.getRouteControl() != null)
          stmt.setLong(idx++, stop.getRouteControl().getID());
        else stmt.setNull(idx++, Types.NUMERIC);
        if (stop.getRouteStop() != null)
          stmt.setLong(idx++, stop.getRouteStop().getID());
        else stmt.setNull(idx++, Types.NUMERIC);
        if (stop.getCustomer() != null)
          stmt.setLong(idx++, stop.getCustomer().getID());
        else stmt.setNull(idx++, Types.NUMERIC);
        // The instructions are bound as a character stream with their length, with a CLOB null
        // when absent.
        if (stop.getRouteListInstructions() != null)
          stmt.setCharacterStream(idx++, new StringReader(stop.getRouteListInstructions()), stop.getRouteListInstructions().length());
        else stmt.setNull(idx++, Types.CLOB);
        if (stop.getDeliveryPoint() != null)
          stmt.setLong(idx++, stop.getDeliveryPoint().getID());
        else stmt.setNull(idx++, Types.NUMERIC);
        if (stop.getContactPerson() != null)
          stmt.setLong(idx++, stop.getContactPerson().getID());
        else
          stmt.setNull(idx++, Types.NUMERIC);
        // Primitive columns are always bound; only the referenced objects above may be null.
        stmt.setInt(idx++, stop.getStopNumber());
        stmt.setInt(idx++, stop.getStatus());
        stmt.setInt(idx++, stop.getStopType());
        stmt.setInt(idx++, stop.getTravelMinutes());
        stmt.setInt(idx++, stop.getVisitMinutes());
        stmt.setLong(idx++, trans.getSysUserID());
        stmt.setTimestamp(idx++, new java.sql.Timestamp(System.currentTimeMillis()));
        stmt.addBatch();
        count++;
        // Flushes every 100 rows to bound the pending batch; with 250 stops the batch runs after
        // 100 and 200, and the final call below sends the last 50.
        if (count % batchSize == 0) {
          stmt.executeBatch();
        }
      }
      // Sends the remainder; when the count is an exact multiple of 100 this executes an empty
      // batch.
      stmt.executeBatch();
      if (rc_id > 0) {
        // The insert statement is closed before being reassigned so it is not left open.
        DbUtils.close(rs, stmt);
        // read the generated ids back in insertion order
        sql = "SELECT s.stop_id FROM stop s WHERE s.routecontrol_id = ? ORDER BY s.stop_id ASC";
        stmt = con.prepareStatement(sql);
        stmt.setLong(1, rc_id);
        rs = stmt.executeQuery();
        // If the query returns fewer rows than the list holds, the remaining stops keep their
        // previous ID; extra rows are ignored.
        for (Stop stop : stops) {
          if (rs.next())
            stop.setID(rs.getLong(1));
        }
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

}
