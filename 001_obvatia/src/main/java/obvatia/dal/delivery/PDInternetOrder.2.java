package obvatia.dal.delivery;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.InternetOrder;
import obvatia.bl.delivery.InternetOrderLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDepartment;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDInternetOrder extends PersistenceDelegate<InternetOrder>
        implements IPDInternetOrder {

  private IPDDepartment pdDepartment;
  private IPDCustomer pdCustomer;

  /**
   * Get an details InternetOrder collection.
   *
   * @param date            the date which the Internet Order's order date must be equal to.
   * @param fromDepNo       the department number from which the Internet Order must be.
   *                        If this is -1, no department number range is applied.
   * @param toDepNo         until department number.
   * @param blank           determines to which extent the orders are returned.
   *                        If false, orders with status 1 and orders without any
   *                        line with a quantity are left out.
   * @param count           indicates whether to include the count lines.
   * @param order           indicates whether to include the order (i.e. normal) lines.
   * @param webUserID       the  ID of the web user performing the report.
   *                        Only departments of this web user are queried.
   *                        If this is -1 (i.e. we need not check for the permission),
   *                        all results are shown for a customer.
   * @param calculateTotals indicates whether to calculate the total amounts of the lines.
   * @param reportRunID     the reportrunid of the report.
   *
   * @return ArrayList.
   *
   * @throws ServerArchipelException
   */
  public ArrayList<InternetOrder> getDetailCollection(Transaction trans, Date date,
                                            long customerID, long fromDepNo, long toDepNo, boolean blank,
                                            boolean count, boolean order, long webUserID,
                                            boolean calculateTotals, long reportRunID) throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<InternetOrder> al = null;

    try {
      Customer cust = new Customer(customerID);
      pdCustomer.loadInfo(trans, cust);
      String sqlStatement =
              "select IO.INTERNETORDER_ID, IO.STATUS, IO.SYSTEMUSER_ID, "
              + "IO.TIMESTAMP, IO.DISTRIBUTIONPOINT_LINK_ID, DIP.DISTRIBUTIONPOINTNUMBER, "
              + "DIP.DESCRIPTION, DIP.ACTIVE, DIP.DEPARTMENT_ID, DEP.DEPARTMENTNUMBER, "
              + "DEP.DESCRIPTION, DEP.OCCUPANCY, DEP.ACTIVE from INTERNETORDER IO, "
              + "DISTRIBUTIONPOINT DIP, DEPARTMENT DEP where IO.DISTRIBUTIONPOINT_LINK_ID = "
              + "DIP.DISTRIBUTIONPOINT_ID and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and "
              + "IO.ORDERDATE = ? "
              + "and DEP.CUSTOMER_ID = ? ";
      if (fromDepNo > -1) {
        sqlStatement +=
                "and DEP.DEPARTMENTNUMBER >= ? and " + "DEP.DEPARTMENTNUMBER <= ? ";
      } else if (reportRunID > -1) {
        sqlStatement +=
                "and DEP.DEPARTMENT_ID in (SELECT T.NUMBER_VALUE FROM REPORTPARAM T " +
                        "WHERE T.REPORTPARAM_ID = ?)";
      }

      // Without blank, orders with status 1 and orders having no line with a quantity are
      // excluded.
      if (!blank) {
        sqlStatement += " and IO.STATUS != "
                        + 1
                        + " and exists (select * from INTERNETORDERLINE IOL "
                        + "where IOL.INTERNETORDER_ID = IO.INTERNETORDER_ID and "
                        + "IOL.QUANTITY is not null) ";
      }
      // Restricts to departments linked to this web user for the same customer; -1 skips the
      // permission check.
      if (webUserID != -1) {
        sqlStatement +=
                "and exists "
                + "(select * from WEBUSERDEPARTMENT WDEP, "
                + "WEBUSERCUSTOMER WCUST where "
                + "WDEP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and "
                + "WCUST.WEBUSER_ID = ? and "
                + "WCUST.CUSTOMER_ID = DEP.CUSTOMER_ID and "
                + "WDEP.WEBUSERCUSTOMER_ID = WCUST.WEBUSERCUSTOMER_ID"
                + ")";
      }
      sqlStatement += " order by IO.INTERNETORDER_ID ";
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setDate(idx++, date);
      stmt.setLong(idx++, customerID);
      // Binding must mirror the SQL built above branch for branch: the range takes two
      // placeholders, the report-run filter one, and the range wins when both fromDepNo and
      // reportRunID are above -1.
      if (fromDepNo > -1) {
        stmt.setLong(idx++, fromDepNo);
        stmt.setLong(idx++, toDepNo);
      } else if (reportRunID > -1) {
        stmt.setLong(idx++, reportRunID);
      }

      if (webUserID != -1) {
        stmt.setLong(idx++, webUserID);
      }
      rs = stmt.executeQuery();
      long lastDepID = -1;
      ArrayList days = new ArrayList();

      // getFetchSize is a driver hint, used only as the initial capacity; it does not limit the
      // rows read.
      al = new ArrayList<InternetOrder>(rs.getFetchSize());
      while (rs.next()) {
        long id = rs.getLong(1);
        InternetOrder internetorder = new InternetOrder(id);
        internetorder.setStatus(rs.getInt(2));
        internetorder.setSystemUserID(rs.getLong(3));
        internetorder.setTimestamp(rs.getTimestamp(4));
        internetorder.setDistributionPoint(new DistributionPoint(rs.getLong(5)));
        internetorder.getDistributionPoint().setDistributionPointNumber(rs.getLong(6));
        internetorder.getDistributionPoint().setDescription(rs.getString(7));
        // getString returns null for a null ACTIVE column, which would throw here; only "Y" counts
        // as active.
        internetorder.getDistributionPoint().setActive(rs.getString(8).equals("Y"));
        internetorder.getDistributionPoint().setDepartment(new Department(rs.getLong(9)));
        internetorder.getDistributionPoint().getDepartment().setNumber(rs.getLong(10));
        internetorder.getDistributionPoint().getDepartment().setDescription(rs.getString(11));
        internetorder.getDistributionPoint().getDepartment().setOccupancy(rs.getShort(12));
        internetorder.getDistributionPoint().getDepartment().setActive(
                rs.getString(13).equals("Y"));
        internetorder.getDistributionPoint().getDepartment().setCustomer(cust);
        internetorder.setDate(date);
        // Delivery days are loaded once per run of equal department IDs. Rows are sorted by order
        // ID, not department, so a department that reappears after another is loaded again; the
        // list object is shared by all orders of one run.
        if (lastDepID != internetorder.getDistributionPoint().getDepartment().getID()) {
          days = pdDepartment.loadDeliveryDays(trans,
                  internetorder.getDistributionPoint().getDepartment().getID());
          lastDepID = internetorder.getDistributionPoint().getDepartment().getID();
        }
        internetorder.getDistributionPoint().getDepartment().setAllDeliveryDays(days);
        internetorder.setInternetOrderLines(getLines(trans, internetorder,
                blank, count, order, true, calculateTotals));
        // Orders whose line list comes back null or empty are dropped, so the count and order
        // flags also decide which orders appear at all.
        if (!(internetorder.getInternetOrderLines() == null) && !(internetorder.getInternetOrderLines().size() == 0)) {
          al.add(internetorder);
        }
      }
    } catch (Exception e) {
      // Exceptions are passed to the handler; if it returns instead of throwing, the result may be
      // null or hold only the rows read before the failure.
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  /**
   * Get an details InternetOrder collection, with the standard quantity loaded.
   *
   * @see #getDetailCollection(Transaction, Date, Date, long, long, long, boolean, boolean, boolean, long, boolean)
   */
  public ArrayList getDetailCollection(Transaction trans, Date minDate, Date maxDate,
                                            long customerID, long fromDepNo, long toDepNo, boolean blank,
                                            boolean count, boolean order, long webUserID)
          throws ServerArchipelException {
    // Loads standard quantities and applies no report-run filter.
    return this.getDetailCollection(trans, minDate, maxDate,
            customerID, fromDepNo, toDepNo,
            blank, count, order, webUserID,
            true);
  }

  /**
   * Get an details InternetOrder collection.
   *
   * @param minDate         the earliest order date of the Internet Orders.
   * @param maxDate         the latest order date of the Internet Orders.
   * @param fromDepNo       the department number from which the Internet Order must be.
   *                        If this is -1, no department number range is applied.
   * @param toDepNo         until department number.
   * @param blank           determines to which extent the orders are returned.
   *                        If false, orders with status 1 and orders without any
   *                        line with a quantity are left out.
   * @param count           indicates whether to include the count lines.
   * @param order           indicates whether to include the order (i.e. normal) lines.
   * @param webUserID       the  ID of the web user performing the report.
   *                        Only departments of this web user are queried.
   *                        If this is -1 (i.e. we need not check for the permission),
   *                        all results are shown for a customer.
   * @param loadStdQty      indicates whether to calculate the standard quantity.
   *
   * @return ArrayList.
   *
   * @throws ServerArchipelException
   */
  public ArrayList getDetailCollection(Transaction trans, Date minDate, Date maxDate,
                                            long customerID, long fromDepNo, long toDepNo, boolean blank,
                                            boolean count, boolean order, long webUserID,
                                            boolean loadStdQty)
          throws ServerArchipelException {
    // A reportRunID of -1 means no report parameter filter.
    return this.getDetailCollection(trans, minDate, maxDate, 
            customerID, fromDepNo, toDepNo, 
            blank, count, order, webUserID,
            loadStdQty, -1);
  }

  /**
   * Get an details InternetOrder collection.
   *
   * @param minDate         the earliest order date of the Internet Orders.
   * @param maxDate         the latest order date of the Internet Orders.
   * @param fromDepNo       the department number from which the Internet Order must be.
   *                        If this is -1, no department number range is applied.
   * @param toDepNo         until department number.
   * @param blank           determines to which extent the orders are returned.
   *                        If false, orders with status 1 and orders without any
   *                        line with a quantity are left out.
   * @param count           indicates whether to include the count lines.
   * @param order           indicates whether to include the order (i.e. normal) lines.
   * @param webUserID       the  ID of the web user performing the report.
   *                        Only departments of this web user are queried.
   *                        If this is -1 (i.e. we need not check for the permission),
   *                        all results are shown for a customer.
   * @param loadStdQty      indicates whether to calculate the standard quantity.
   * @param reportRunID            the reportrunid of the report.                 
   *
   * @return ArrayList.
   *
   * @throws ServerArchipelException
   */
  public ArrayList<InternetOrder> getDetailCollection(Transaction trans, Date minDate,
                                            Date maxDate, long customerID,
                                            long fromDepNo, long toDepNo,
                                            boolean blank, boolean count,
                                            boolean order, long webUserID,
                                            boolean loadStdQty, long reportRunID)
          throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<InternetOrder> al = null;

    try {
      Customer cust = new Customer(customerID);
      pdCustomer.loadInfo(trans, cust);
      String sqlStatement =
              "select IO.INTERNETORDER_ID, IO.STATUS, IO.SYSTEMUSER_ID, "
              + "IO.TIMESTAMP, IO.DISTRIBUTIONPOINT_LINK_ID, DIP.DISTRIBUTIONPOINTNUMBER, "
              + "DIP.DESCRIPTION, DIP.ACTIVE, DIP.DEPARTMENT_ID, DEP.DEPARTMENTNUMBER, "
              + "DEP.DESCRIPTION, DEP.OCCUPANCY, DEP.ACTIVE, IO.ORDERDATE, "
              + "IOLINE.INTERNETORDERLINE_ID, IOLINE.PRODUCT_LINK_ID, "
              + "IOLINE.PRODUCTCODE, IOLINE.PRODUCTDESCRIPTION, "
              + "IOLINE.SIZEDEFINITION_LINK_ID, S.CODE, "
              + getCFsDescriptionSubSelect(
                      "IOLINE.SIZEDEFINITION_LINK_ID",
                      "SIZEDEFINITION") 
              + " d1, "
              + "IOLINE.FINISHINGMETHOD_ID, F.CODE, "
              + getCFsDescriptionSubSelect(
                      "IOLINE.FINISHINGMETHOD_ID", "FINISHINGMETHOD")
              + " d2, "
              + "IOLINE.TYPE, IOLINE.QUANTITY, IOLINE.FIXEDAMOUNT, "
              + "IOLINE.DELIVERYVARIATIONS_ID, "
              + (blank ? "null, 0, " : (" (select s.code from   "
                                        + "deliveryvariations dv, packingnote pn, "
                                        + "status s where  "
                                        + "dv.packingnote_id = pn.packingnote_id "
                                        + "and    pn.status_id = s.status_id and    "
                                        + "dv.deliveryvariations_id = ioline.deliveryvariations_id) code, "
                                        + "(select pn.notenumber from   deliveryvariations dv, packingnote pn "
                                        + "where  dv.packingnote_id = pn.packingnote_id "
                                        + "and    dv.deliveryvariations_id = ioline.deliveryvariations_id) notenumber, "))
              + "IOLINE.SYSTEMUSER_ID, IOLINE.TIMESTAMP, P.OCCUPANCYRELATED, "
              + "IOLINE.NORMSTOCKAMOUNT, IOLINE.STANDARDDELIVERYAMOUNT "
              + "from INTERNETORDER IO, DISTRIBUTIONPOINT DIP, DEPARTMENT DEP, "
              + "     SIZEDEFINITION S, FINISHINGMETHOD F, PRODUCT P, "
              + "     INTERNETORDERLINE IOLINE "
              + "where IO.DISTRIBUTIONPOINT_LINK_ID = DIP.DISTRIBUTIONPOINT_ID and "
              + "DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and "
              + "IO.ORDERDATE >= ? and IO.ORDERDATE <= ? and "
              + "DEP.CUSTOMER_ID = ? ";
      if (fromDepNo > -1) {
        sqlStatement +=
                "and DEP.DEPARTMENTNUMBER >= ? and " + "DEP.DEPARTMENTNUMBER <= ? ";
      } else if (reportRunID > -1) {
        sqlStatement +=
                "and DEP.DEPARTMENT_ID in (SELECT T.NUMBER_VALUE FROM REPORTPARAM T " +
                        "WHERE T.REPORTPARAM_ID = ?)";
      }

      // Same exclusion as the non-blank filter in the single-date query: status 1 orders and
      // orders without any quantity.
      if (!blank) {
        sqlStatement += " and IO.STATUS != "
                        + 1
                        + " and exists (select * from INTERNETORDERLINE IOL "
                        + "where IOL.INTERNETORDER_ID = IO.INTERNETORDER_ID and "
                        + "IOL.QUANTITY is not null) ";
      }
      if (webUserID != -1) {
        sqlStatement +=
                "and exists "
                + "(select * from WEBUSERDEPARTMENT WDEP, "
                + "WEBUSERCUSTOMER WCUST where "
                + "WDEP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and "
                + "WCUST.WEBUSER_ID = ? and "
                + "WCUST.CUSTOMER_ID = DEP.CUSTOMER_ID and "
                + "WDEP.WEBUSERCUSTOMER_ID = WCUST.WEBUSERCUSTOMER_ID"
                + ")";
      }
      sqlStatement +=
              "   and IOLINE.INTERNETORDER_ID = IO.INTERNETORDER_ID and "
              + "   IOLINE.SIZEDEFINITION_LINK_ID = S.SIZEDEFINITION_ID and "
              + "   IOLINE.FINISHINGMETHOD_ID = F.FINISHINGMETHOD_ID and "
              + "   IOLINE.PRODUCT_LINK_ID = P.PRODUCT_ID ";
      // line type 1: count lines
      if (!count) {
        // Count lines are type 1 and are excluded unless count is set.
        sqlStatement += " and IOLINE.TYPE != "
                + 1
                + " ";
      }
      // line type 2: order lines
      if (!order) {
        // Order lines are type 2 and are excluded unless order is set.
        sqlStatement += " and IOLINE.TYPE != "
                + 2
                + " ";
      }
      // Sorting by department first keeps rows of one department together, which the delivery days
      // cache below depends on.
      sqlStatement += " order by DEP.DEPARTMENTNUMBER, DIP.DISTRIBUTIONPOINTNUMBER, "
              + " P.CODE, S.CODE, F.CODE, IO.ORDERDATE ";
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      // The two language parameters come first because the two description sub-selects appear in
      // the select list, before any placeholder in the where clause; changing the select list
      // order shifts every index below.
      stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
      stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
      stmt.setDate(idx++, minDate);
      stmt.setDate(idx++, maxDate);
      stmt.setLong(idx++, customerID);
      // Same branch order as the SQL assembly; a range filter suppresses the report-run filter, so
      // reportRunID is bound only when fromDepNo is -1 or lower.
      if (fromDepNo > -1) {
        stmt.setLong(idx++, fromDepNo);
        stmt.setLong(idx++, toDepNo);
      } else if (reportRunID > -1) {
        stmt.setLong(idx++, reportRunID);
      }

      if (webUserID != -1) {
        stmt.setLong(idx++, webUserID);
      }
      rs = stmt.executeQuery();
      ArrayList days = new ArrayList();
      long lastDepID = -1;

      al = new ArrayList<InternetOrder>(rs.getFetchSize());
      // One InternetOrder is created per result row, i.e. per order line, each holding a
      // single-element line list; an order with three lines appears three times in the result.
      while (rs.next()) {
        long id = rs.getLong(1);
        InternetOrder internetorder = new InternetOrder(id);
        internetorder.setStatus(rs.getInt(2));
        internetorder.setSystemUserID(rs.getLong(3));
        internetorder.setTimestamp(rs.getTimestamp(4));
        internetorder.setDistributionPoint(new DistributionPoint(rs.getLong(5)));
        internetorder.getDistributionPoint().setDistributionPointNumber(rs.getLong(6));
        internetorder.getDistributionPoint().setDescription(rs.getString(7));
        internetorder.getDistributionPoint().setActive(rs.getString(8).equals("Y"));
        internetorder.getDistributionPoint().setDepartment(new Department(rs.getLong(9)));
        internetorder.getDistributionPoint().getDepartment().setNumber(rs.getLong(10));
        internetorder.getDistributionPoint().getDepartment().setDescription(rs.getString(11));
        internetorder.getDistributionPoint().getDepartment().setOccupancy(rs.getShort(12));
        internetorder.getDistributionPoint().getDepartment().setActive(
                rs.getString(13).equals("Y"));
        internetorder.getDistributionPoint().getDepartment().setCustomer(cust);
        internetorder.setDate(rs.getDate(14));
        // Rows are sorted by department number first, so each department is normally loaded once.
        // When loadStdQty is false the previous days list, initially empty, is kept and attached
        // to this department.
        if (lastDepID != internetorder.getDistributionPoint().getDepartment().getID()) {
          if (loadStdQty) {
            days = pdDepartment.loadDeliveryDays(trans,
                    internetorder.getDistributionPoint().getDepartment().getID());
          }
          lastDepID = internetorder.getDistributionPoint().getDepartment().getID();
        }
        internetorder.getDistributionPoint().getDepartment().setAllDeliveryDays(days);
        InternetOrderLine ioLine =
                new InternetOrderLine(rs.getLong(15));
        ioLine.setProduct(new Product(rs.getLong(16)));
        ioLine.getProduct().setCode(rs.getString(17));
        ioLine.getProduct().addDescription(new DescriptionObject('X',
                                       null,
                                       rs.getString(18)));
        ioLine.setSizeDefinition(new SizeDefinition(rs.getLong(19)));
        ioLine.getSizeDefinition().setCode(rs.getString(20));
        ioLine.getSizeDefinition().addDescription(new DescriptionObject('X',
                getSession().getCurrentLanguage(), rs.getString(21)));
        ioLine.setFinishingMethod(new FinishingMethod(rs.getLong(22)));
        ioLine.getFinishingMethod().setCode(rs.getString(23));
        // The finishing method description is added to the size definition, not to the finishing
        // method, so the size definition carries both descriptions.
        ioLine.getSizeDefinition().addDescription(new DescriptionObject('X',
                getSession().getCurrentLanguage(), rs.getString(24)));
        ioLine.setType(rs.getInt(25));
        int qty = rs.getInt(26);
        // no quantity filled in
        if (rs.wasNull()) {
          ioLine.setStatus(-1);
        }
        ioLine.setQuantity(qty);
        ioLine.setFixedAmount(rs.getString(27).equals("Y"));
        long delVarsID = rs.getLong(28);
        // No delivery variation linked: status becomes 0 unless the line is already -1 for a
        // missing quantity, and -999 stands in as the ID.
        if (rs.wasNull()) {
          if (ioLine.getStatus() != -1) {
            ioLine.setStatus(0);
          }
          // no delivery variation linked
          ioLine.setDeliveryVariationID(-999L);
        } else {
          String statusCode = rs.getString(29);
          // A linked variation without a packing note status code gives status 1; this also
          // happens whenever blank is true, as column 29 is then always null.
          if (rs.wasNull()) {
            ioLine.setStatus(1);
          } else {
            // packing note status code "30" gives line status 3, any other 2
            if ("30".equals(statusCode)) {
              ioLine.setStatus(3);
            } else {
              ioLine.setStatus(2);
            }
            // Note number is read only when a status code exists; with blank it would be the
            // constant 0.
            ioLine.setNoteNumber(rs.getLong(30));
         }
         ioLine.setDeliveryVariationID(delVarsID);
      }
      ioLine.setSystemUserID(rs.getLong(31));
      ioLine.setTimestamp(rs.getTimestamp(32));
      ioLine.getProduct().setOccupancyRelated(rs.getString(33).equals("Y"));
      int amt = rs.getInt(34);
      // Null amounts are kept as null rather than the 0 getInt returns, so absent and zero stay
      // distinct.
      if (rs.wasNull()) {
        ioLine.setNormStockAmount(null);
     } else {
        ioLine.setNormStockAmount(amt);
     }
     amt = rs.getInt(35);
     if (rs.wasNull()) {
       ioLine.setStandardDeliveryAmount(null);
     } else {
        ioLine.setStandardDeliveryAmount(amt);
     }
      // Standard quantity is computed when asked for, or when the department already carries a
      // non-empty delivery days list; with loadStdQty false that list is the empty initial one, so
      // this yields 0 unless days were loaded earlier.
      if (loadStdQty || (internetorder.getDistributionPoint().getDepartment().getAllDeliveryDays() != null &&
      internetorder.getDistributionPoint().getDepartment().getAllDeliveryDays().size() != 0)) {
        ioLine.setStdQuantity(getInternetOrderLineStandardQty(trans,
                                                              internetorder,
                                                              ioLine));
     } else {
        ioLine.setStdQuantity(0);
     }
      ArrayList lines = new ArrayList();
      lines.add(ioLine);
      internetorder.setInternetOrderLines(lines);
      al.add(internetorder);
  }
  } catch (SQLException | ServerArchipelException e) {
    ExceptionHandlerServer.handle(e);
  } finally {
    DbUtils.close(rs, stmt);
  }
  return al;
}

public ArrayList getDetailCollectionForReport(Transaction trans, Date minDate,
   Date maxDate,
  long customerID, long fromDepNo,
  long toDepNo, boolean blank,
  boolean count, boolean order, long webUserID)
  throws ServerArchipelException {
  // A reportRunID of -1 means no report parameter filter.
  return this.getDetailCollectionForReport(trans,  minDate,
   maxDate,
  customerID ,  fromDepNo,  toDepNo,  blank,  count,
   order,  webUserID, -1);
}

}
