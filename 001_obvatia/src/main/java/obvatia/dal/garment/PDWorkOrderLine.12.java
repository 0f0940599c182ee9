package obvatia.dal.garment;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWorkOrderLine
    extends PDPOChild<WorkOrderLine>
    implements IPDWorkOrderLine {

  /**
   * Moves matching lines from the source to the destination finishing method, but only on work
   * orders in status "10" or "20". Returns a two-element list: [updated count, count skipped on
   * duplicate index].
   */
  @Override
  public ArrayList changeFinishingMethod(Transaction trans, long dipID,
    long customerID, long productID, long sizeID, long sourceFinMethID,
    long destinationFinMethID, long sizeStarID) throws
    ServerArchipelException {

    Connection conn = trans.getConnection();
    PreparedStatement stmt = null;
    PreparedStatement stmtUpd = null;
    ResultSet rs = null;
    int countUpdated = 0;
    int countNotUpdated = 0;
    ArrayList result = null;
    try {
      // Two branches are combined with union all. The first finds lines on work orders linked to a
      // wearer employment at distribution point dipID. The second finds lines on work orders with
      // no wearer employment (null or 0) that belong to customerID. When sizeID equals sizeStarID
      // the size condition is left out of both branches, so lines of every size match.
      stmt = conn.prepareStatement(
          "select wl.workorderline_id " +
          "\tfrom workorder w, workorderline wl, weareremployment we " +
          "\twhere w.workorder_id = wl.workorder_id and " +
          "\t\t\t\tw.weareremployment_link_id = we.weareremployment_id and " +
          "\t\t\t\twe.distributionpoint_id = ? and " +
          "\t\t\t\twl.product_link_id = ? and " +
          (sizeID != sizeStarID ? "\t\t\t\twl.sizedefinition_link_id = ? and " : "") +
          "\t\t\t\twl.finishingmethod_id = ? and " +
          "\t\t\t\tw.status_id in (?, ?) " +
          "union all " +
          "select wl.workorderline_id " +
          "\tfrom workorder w, workorderline wl " +
          "\twhere w.workorder_id = wl.workorder_id and " +
          "\t\t\t\tnvl(w.weareremployment_link_id, 0) = 0 and " +
          "\t\t\t\tw.customer_link_id = ? and " +
          "\t\t\t\twl.product_link_id = ? and " +
          (sizeID != sizeStarID ? "\t\t\t\twl.sizedefinition_link_id = ? and " : "") +
          "\t\t\t\twl.finishingmethod_id = ? and " +
          "\t\t\t\tw.status_id in (?, ?)");
      stmtUpd = conn.prepareStatement(
          "update workorderline " +
          "\tset finishingmethod_id = ?, systemuser_id = ?, timestamp = ? " +
          "\twhere workorderline_id = ?");
      // Parameters are bound in the order the placeholders appear in the SQL. The optional size
      // value must be bound in each branch exactly when its condition was added, or every later
      // index shifts by one.
      int i = 1;
      stmt.setLong(i++, dipID);
      stmt.setLong(i++, productID);
      if (sizeID != sizeStarID)
        stmt.setLong(i++, sizeID);
      stmt.setLong(i++, sourceFinMethID);
      stmt.setLong(i++, AppServer.getInstance().getStatusID("WO", "10", getSession().getLocale()));
      stmt.setLong(i++, AppServer.getInstance().getStatusID("WO", "20", getSession().getLocale()));
      stmt.setLong(i++, customerID);
      stmt.setLong(i++, productID);
      if (sizeID != sizeStarID)
        stmt.setLong(i++, sizeID);
      stmt.setLong(i++, sourceFinMethID);
      stmt.setLong(i++, AppServer.getInstance().getStatusID("WO", "10", getSession().getLocale()));
      stmt.setLong(i++, AppServer.getInstance().getStatusID("WO", "20", getSession().getLocale()));
      //EXECUTE
      rs = stmt.executeQuery();
      while (rs.next()) {
        try {
          stmtUpd.setLong(1, destinationFinMethID);
          stmtUpd.setLong(2, getSession().getSysUserProfile().getID());
          stmtUpd.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
          stmtUpd.setLong(4, rs.getLong(1));
          stmtUpd.executeUpdate();
          countUpdated++;
        } catch (Exception ex) {
          // A duplicate-index error means the target combination already exists for that line. The
          // line is counted as not updated and the loop continues with the next row.
          if (ex instanceof SQLException &&
              ((SQLException) ex).getErrorCode() == ExceptionHandlerServer.DUP_VAL_ON_INDEX) {
            countNotUpdated++;
          } else {
            // Any other error closes the cursor and both statements before rethrowing. The finally
            // block closes them again.
            DbUtils.close(rs, stmt);
            if (stmtUpd != null) {
              stmtUpd.close();
            }
            throw ex;
          }
        }
      }

      // The counts are stored only after every selected row has been processed.
      result = new ArrayList(2);
      result.add(Integer.valueOf(countUpdated));
      result.add(Integer.valueOf(countNotUpdated));
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
      DbUtils.close(stmtUpd);
    }
    return result;
  }

  @Override
  public void updateSubstituteQuantity(Transaction trans, long workOrderLineID, int quantity) throws
      ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;

    try {
      // Subtracts quantity from QUANTITYSUBSTITUTE, but never lets it go below zero. With 8 and
      // quantity 5 it becomes 3; with 3 and quantity 5 it becomes 0. The same value is therefore
      // bound to both the comparison and the subtraction.
      String sqlStatement =
          " UPDATE WORKORDERLINE " +
          " SET WORKORDERLINE.QUANTITYSUBSTITUTE = (case when WORKORDERLINE.QUANTITYSUBSTITUTE < ? then 0 else WORKORDERLINE.QUANTITYSUBSTITUTE - ? end), " +
          " WORKORDERLINE.TIMESTAMP          = ?, " +
          " WORKORDERLINE.SYSTEMUSER_ID      = ? " +
          " WHERE WORKORDERLINE.WORKORDERLINE_ID = ? ";
      stmt = con.prepareStatement(sqlStatement);

      stmt.setInt(1, quantity);
      stmt.setInt(2, quantity);
      stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
      stmt.setLong(4, getSession().getSysUserProfile().getID());
      stmt.setLong(5, workOrderLineID);
      stmt.execute();
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      try {
        DbUtils.close(stmt);
      } catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      }
    }
  }

  @Override
  public WorkOrderLine getWorkOrderLineForReplacement(Transaction trans, long workOrderID, long productID, long sizeID, long finishingMethodID, long reasonCodeID) throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      String sqlStatement = "select a.workorderline_id from workorderline a where a.workorder_id = ? and a.product_link_id = ? and a.sizedefinition_link_id = ? and a.finishingmethod_id = ? and a.reasoncode_id = ? ";
      stmt = con.prepareStatement(sqlStatement);

      stmt.setLong(1, workOrderID);
      stmt.setLong(2, productID);
      stmt.setLong(3, sizeID);
      stmt.setLong(4, finishingMethodID);
      stmt.setLong(5, reasonCodeID);
      rs = stmt.executeQuery();

      // Only the first matching row is loaded; any further matches are ignored.
      if (!rs.next())
        return null;
      WorkOrderLine o = new WorkOrderLine(rs.getLong(1));
      load(trans, o);
      return o;
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return null;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  public boolean isWorkOrderLineFromPLPC(Transaction trans, long workOrderLineID) throws ServerArchipelException
  {
      Connection con = trans.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      try
      {
          // A product list entry matches on customer, product and finishing method. Its size must
          // equal the line's size, unless the entry's size code is '*', which matches any size.
          // The entry must be active today, with both date bounds inclusive.
          String sqlStatement = "select a.productlistpercustomer_id from productlistpercustomer a, workorderline b, sizedefinition c, workorder d where b.workorderline_id = ? and b.workorder_id = d.workorder_id and d.customer_link_id = a.customer_id and a.sizedefinition_id = c.sizedefinition_id and b.product_link_id = a.product_id and ((b.sizedefinition_link_id = a.sizedefinition_id) or (c.code = '*')) and b.finishingmethod_id = a.finishingmethod_id and a.dateactive <= ? and a.dateinactive >= ? ";

          stmt = con.prepareStatement(sqlStatement);

          stmt.setLong(1, workOrderLineID);
          stmt.setDate(2, new Date(System.currentTimeMillis()));
          stmt.setDate(3, new Date(System.currentTimeMillis()));

          rs = stmt.executeQuery();
          if(!rs.next()) return false;
          return true;
      } catch(Exception e){
          ExceptionHandlerServer.handle(e);
          return false;
      } finally
      {
          DbUtils.close(rs, stmt);
      }
  }

  /**
   *
   * @param invoiceBU BusinessUnit
   * @param customer Customer
   * @param startDate Date
   * @param endDate Date
   * @param tgForecastGen If invoice forecast is generated from server
   * @param customerActivities Activities the customer is invoiced for.
   *                           if null or empty, the customer is invoiced for all activities.
   * @return ArrayList of the work order lines to invoice
   * @throws ServerArchipelException
   */
  @Override
  public ArrayList getLinesToInvoiceForSalesCreditNotes(Transaction
      trans, BusinessUnit invoiceBU, Customer customer, Date startDate,
      Date endDate, boolean tgForecastGen, ArrayList customerActivities, boolean loadWOLE
      ) throws
      ServerArchipelException {

    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList wols = null;
    // A null or empty activity list means no activity filter is added and no activity parameters
    // are bound.
    boolean isInvoicedPerActivity = customerActivities != null && customerActivities.size() > 0;

    try {
      String sqlStatement =
        "select WOL.WORKORDERLINE_ID, WOL.PRODUCT_LINK_ID, WOL.SIZEDEFINITION_LINK_ID, WOL.FINISHINGMETHOD_ID, WOL.QUANTITYFILLED, WOL.SALESPRICE,  " +
        "WO.WORKORDER_ID, WO.DISTRIBUTIONPOINT_LINK_ID, DIP.COSTCENTER_ID, WO.ORIGIN, WO.COMPLETIONDATE, WO.WORKORDERNUMBER, WOL.QUANTITYRETURNED, WO.REMARK, WOL.DISCOUNTPERCENTAGE, WO.BUSINESSUNIT_ID " +
        (loadWOLE ? ", WOLE.PRODUCT_ID, WOLE.SIZEDEFINITION_ID, WOLE.QTYISSUED, WOLE.SALESPRICE " : "") +
        "from WORKORDER WO ";
      // Outside forecast generation the work order rows are locked so they cannot be invoiced
      // twice: with holdlock/rowlock hints on non-Oracle servers, and with "for update" on Oracle.
      if (!tgForecastGen) {
        sqlStatement += (isOracleServer() ? "" : " with (holdlock,rowlock) ");
      }
      sqlStatement += ", DISTRIBUTIONPOINT DIP, WORKORDERLINE WOL " +
              (loadWOLE ? "left outer join WORKORDERLINEEMBLEM WOLE on (WOL.WORKORDERLINE_ID = WOLE.WORKORDERLINE_ID AND WOLE.PRODUCT_ID is not null AND WOLE.SIZEDEFINITION_ID is not null)" : "") +
              (isInvoicedPerActivity ? ", PRODUCTGROUP PG, PRODUCT PR " : " ") +
              " where " +
              (isInvoicedPerActivity ? 
                      " PR.PRODUCT_ID = WOL.PRODUCT_LINK_ID and  PR.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID and  PG.ACTIVITY_ID in  " + ABSUtil.addMarksInSQLStatement(customerActivities.size()) + " and " : " ") +
              (invoiceBU != null ? " (WO.INVOICEBUSINESSUNIT_ID = ? or WO.BUSINESSUNIT_ID = ? or WO.INTERNALPROCESSINGBU_ID = ?) and " : "") +
              " WO.CUSTOMER_LINK_ID = ? and " +
              (isOracleServer() ? (" ((WO.SALESNOTEREADYFORINVOICING = ? and TRUNC(WO.COMPLETIONDATE) >= ?) or (WO.SALESNOTEREADYFORINVOICING = ? and WO.NEEDEDDATE <= ?)) and " +
               " TRUNC(WO.COMPLETIONDATE) <= ? and ") :
               (" CONVERT(DATETIME,FLOOR(CONVERT(FLOAT,WO.COMPLETIONDATE))) >= ? AND " +
                " CONVERT(DATETIME,FLOOR(CONVERT(FLOAT,WO.COMPLETIONDATE))) <= ? AND "));
      // Outside forecast generation only work orders not yet attached to an invoice header are
      // selected. A forecast also includes work orders that are already invoiced.
      if (!tgForecastGen) {
        sqlStatement += "nvl(WO.INVOICEHEADER_ID, 0) = 0 and ";
      }
      // Origin 6 lines count only when their filled quantity is positive, and origin 7 lines only
      // when their returned quantity is positive. Direct-invoice work orders are excluded.
      sqlStatement += "(WO.ORIGIN = ? AND WOL.QUANTITYFILLED > 0 OR WO.ORIGIN = ? AND WOL.QUANTITYRETURNED > 0) AND " +
          "WO.STATUS_ID = ? AND WO.DIRECTINVOICE <> 'Y' AND " +
          "WO.WORKORDER_ID = WOL.WORKORDER_ID AND " +
          "WO.DISTRIBUTIONPOINT_LINK_ID = DIP.DISTRIBUTIONPOINT_ID " +
          "order by WO.ORIGIN, WO.WORKORDERNUMBER, WOL.PRODUCT_LINK_ID, WOL.SIZEDEFINITION_LINK_ID, WOL.FINISHINGMETHOD_ID ";
      if (!tgForecastGen) {
        sqlStatement += (isOracleServer() ? "for update of WO.WORKORDER_ID " : "");
      }
      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      // One activity ID is bound per placeholder generated for customerActivities, in iteration
      // order.
      if (isInvoicedPerActivity) {
        Iterator cua = customerActivities.iterator();
        while (cua.hasNext()) {
          stmt.setLong(index++, ((CustomerActivities)cua.next()).getActivity().getID());
        }
      }
      // The same business unit is bound three times, so a work order matches if it is the invoice,
      // owning or internal processing business unit.
      if (invoiceBU!=null) {
          stmt.setLong(index++, invoiceBU.getID());
          stmt.setLong(index++, invoiceBU.getID());
          stmt.setLong(index++, invoiceBU.getID());
      }
      // Binding order follows the Oracle date clause: customer, flag 0, startDate, flag 1,
      // endDate, endDate.
      stmt.setLong(index++, customer.getID());
      stmt.setLong(index++, 0);
      stmt.setDate(index++, startDate);
      stmt.setLong(index++, 1);
      stmt.setDate(index++, endDate);
      stmt.setDate(index++, endDate);
      // These are the two origin values, in the same order as the origin conditions in the SQL.
      stmt.setInt(index++, 6);
      stmt.setInt(index++, 7);
      stmt.setLong(index++,
                   AppServer.getInstance().getStatusID("WO", "30",
          getSession().getLocale()));

      rs = stmt.executeQuery();

      wols = getWOLinesFromRS(rs, customer, invoiceBU, false, loadWOLE);
      return wols;
    } catch (SQLException ex) {
      ExceptionHandlerServer.handle(ex);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return null;
  }

  /**
     *
     * @param invoiceBU BusinessUnit
     * @param customer Customer
     * @param routeID long
     * @param tgForecastGen If invoice forecast is generated from server
     * @return ArrayList of the work order lines to invoice
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList getLinesToInvoiceForSalesCreditNotes(Transaction trans,
            BusinessUnit invoiceBU, Customer customer, long routeID, boolean tgForecastGen, boolean loadWOLE) throws ServerArchipelException {
        // Delegates with the route check enabled.
        return getLinesToInvoiceForSalesCreditNotes(trans, invoiceBU, customer, routeID, tgForecastGen, loadWOLE, true);
    }

    @Override
    public ArrayList getLinesToInvoiceForSalesCreditNotes(Transaction trans,
            BusinessUnit invoiceBU, Customer customer, long routeID, boolean tgForecastGen, boolean loadWOLE, boolean shouldCheckRoute)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList wols = null;

        try {
            String sqlStatement =
                    "select WOL.WORKORDERLINE_ID, WOL.PRODUCT_LINK_ID, WOL.SIZEDEFINITION_LINK_ID, WOL.FINISHINGMETHOD_ID, WOL.QUANTITYFILLED, WOL.SALESPRICE, "
                    + " WO.WORKORDER_ID, WO.DISTRIBUTIONPOINT_LINK_ID, DIP.COSTCENTER_ID, WO.ORIGIN, WO.COMPLETIONDATE, WO.WORKORDERNUMBER, WOL.QUANTITYRETURNED, WO.REMARK, WOL.DISCOUNTPERCENTAGE, WO.BUSINESSUNIT_ID "
                    + (loadWOLE ? ", WOLE.PRODUCT_ID, WOLE.SIZEDEFINITION_ID, WOLE.QTYISSUED, WOLE.SALESPRICE " : "") +
                    "from WORKORDER WO ";
            if (!tgForecastGen) {
                sqlStatement += (isOracleServer() ? "" : " with (holdlock,rowlock) ");
            }

            sqlStatement += ", DISTRIBUTIONPOINT DIP, WORKORDERLINE WOL "
                    + (loadWOLE ? "left outer join WORKORDERLINEEMBLEM WOLE    on (WOL.WORKORDERLINE_ID = WOLE.WORKORDERLINE_ID AND WOLE.PRODUCT_ID is not null AND WOLE.SIZEDEFINITION_ID is not null) " : "")
                    + "where "
                    + "WO.INVOICEBUSINESSUNIT_ID = ? and "
                    + "WO.CUSTOMER_LINK_ID = ? and ";
            if (shouldCheckRoute) {
                // A work order with no route (null or 0) matches any routeID. Otherwise its route
                // must equal routeID.
                sqlStatement += "(nvl(WO.ROUTE_ID, 0) = 0 OR ROUTE_ID = ?) and ";
            }
            if (!tgForecastGen) {
                sqlStatement += "nvl(WO.INVOICEHEADER_ID, 0) = 0 and ";
            }
            sqlStatement += "(WO.ORIGIN = ? AND WOL.QUANTITYFILLED > 0 OR WO.ORIGIN = ? AND WOL.QUANTITYRETURNED > 0) AND "
                    + "WO.STATUS_ID = ? AND WO.DIRECTINVOICE <> 'Y' AND "
                    + "WO.WORKORDER_ID = WOL.WORKORDER_ID AND "
                    + "WO.DISTRIBUTIONPOINT_LINK_ID = DIP.DISTRIBUTIONPOINT_ID "
                    + "order by WO.ORIGIN, WO.WORKORDERNUMBER, WOL.PRODUCT_LINK_ID, WOL.SIZEDEFINITION_LINK_ID, WOL.FINISHINGMETHOD_ID ";
            if (!tgForecastGen) {
                sqlStatement += (isOracleServer() ? "for update of WO.WORKORDER_ID " : "");
            }
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // invoiceBU is dereferenced here without a null check, so this variant needs a
            // business unit. Unlike the date-based variant, it always filters on the invoice
            // business unit.
            stmt.setLong(index++, invoiceBU.getID());
            stmt.setLong(index++, customer.getID());
            // The route value is bound only when its condition was added, keeping the origin and
            // status indexes in line.
            if (shouldCheckRoute) {
                stmt.setLong(index++, routeID);
            }
            stmt.setInt(index++, 6);
            stmt.setInt(index++, 7);
            stmt.setLong(index++, AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale()));

            rs = stmt.executeQuery();

            wols = getWOLinesFromRS(rs, customer, invoiceBU, false, loadWOLE);
            return wols;
        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

}
