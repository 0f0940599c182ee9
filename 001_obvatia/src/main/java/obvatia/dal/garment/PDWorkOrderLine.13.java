package obvatia.dal.garment;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderLineEmblem;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Data access for work order lines. Every public method reports failures through
 * ExceptionHandlerServer and then returns a default value (null, 0, -1, false or a row count of
 * 0). Callers cannot tell a failure from an empty result by the return value alone.
 */
@Repository
public final class PDWorkOrderLine extends PDPOChild<WorkOrderLine> implements IPDWorkOrderLine {

  /**
   * Get all the workOrderLines ready for invoice by creating a sales credit note.
   * @param	invoiceBU The invoice business unit to which the current sales credit note belongs
   */
  @Override
  public ArrayList getLinesToInvoiceForSalesCreditNotes(Transaction trans, BusinessUnit invoiceBU, Customer customer,
          ArrayList workOrders, boolean loadWOLE) throws ServerArchipelException {
    Connection con = trans.getConnection();

    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      // The column order here is what getWOLinesFromRS reads by position: columns 1-14 are always
      // read, 15-24 are the extended columns, 25-26 are discount and business unit, and 27-30 are
      // the emblem columns that exist only when loadWOLE is true. Adding or moving a column means
      // shifting every index after it. The emblem join is a left outer join, so a line without a
      // matching emblem still comes back, with null emblem columns. On Oracle the rows are locked
      // with "for update", so the locks last until the transaction ends.
      String sqlStatement = "select WOL.WORKORDERLINE_ID, WOL.PRODUCT_LINK_ID, "
              + "WOL.SIZEDEFINITION_LINK_ID, WOL.FINISHINGMETHOD_ID, WOL.QUANTITYFILLED, "
              + "WOL.SALESPRICE,  WO.WORKORDER_ID, WO.DISTRIBUTIONPOINT_LINK_ID, "
              + "DIP.COSTCENTER_ID, WO.ORIGIN, WO.COMPLETIONDATE, WO.WORKORDERNUMBER, "
              + "WOL.QUANTITYRETURNED, WO.REMARK, WO.ROUTECONTROL_ID, WO.MOUNTINGORDER_ID, "
              + "WO.PROCESSINGSTOCKROOM_ID, WOL.REQUESTEDGRADE_ID, WOL.CODEUNIQUELY, "
              + "WOL.REASONCODE_ID, WO.NEEDEDDATE, WO.DRIVERSALES, WO.WORKORDERPICKED, P.DELIVERFROMONPICKLISTRSC_SN, WOL.DISCOUNTPERCENTAGE, WO.BUSINESSUNIT_ID "
              + (loadWOLE ? ", WOLE.PRODUCT_ID, WOLE.SIZEDEFINITION_ID, WOLE.QTYISSUED, WOLE.SALESPRICE " : "")
              + "from WORKORDER WO, DISTRIBUTIONPOINT DIP, "
              + "WORKORDERLINE WOL"
              + (loadWOLE
              ? " left outer join WORKORDERLINEEMBLEM WOLE on (WOL.WORKORDERLINE_ID = WOLE.WORKORDERLINE_ID AND WOLE.PRODUCT_ID is not null AND WOLE.SIZEDEFINITION_ID is not null)" : "")
              + ", PRODUCT P "
              + "where WO.CUSTOMER_LINK_ID = ? and "
              + getEquivalentINStatement("WO.WORKORDER_ID", workOrders, false) + " AND "
              + "(WO.ORIGIN = ? AND WOL.QUANTITYFILLED > 0 OR WO.ORIGIN = ? AND WOL.QUANTITYRETURNED > 0) AND "
              + "WO.WORKORDER_ID = WOL.WORKORDER_ID AND "
              + "WO.DISTRIBUTIONPOINT_LINK_ID = DIP.DISTRIBUTIONPOINT_ID "
              + "AND WOL.PRODUCT_LINK_ID = P.PRODUCT_ID "
              + "order by WO.ORIGIN, WO.WORKORDERNUMBER, "
              + "WOL.PRODUCT_LINK_ID, WOL.SIZEDEFINITION_LINK_ID, WOL.FINISHINGMETHOD_ID "
              + (isOracleServer() ? "for update of WO.WORKORDER_ID " : "");

      stmt = con.prepareStatement(sqlStatement);

      int index = 1;
      // The bind order must follow the placeholders: customer first, then the two origin values.
      // getEquivalentINStatement is built into the SQL text and takes no bind here.
      stmt.setLong(index++, customer.getID());
      // origin codes: lines with filled quantity, lines with returned quantity
      stmt.setInt(index++, 6);
      stmt.setInt(index++, 7);

      rs = stmt.executeQuery();

      // loadExtended must be true here because this query selects the extended columns 15-24
      // before discount.
      return getWOLinesFromRS(rs, customer, invoiceBU, true, loadWOLE);
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return null;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * Constructs an ArrayList of WorkOrderLines from a ResultSet
   * @param	rs The ResultSet
   * @return An ArrayList of WorkOrderLines
   */
  private ArrayList getWOLinesFromRS(ResultSet rs, Customer customer, BusinessUnit invoiceBU,
          boolean loadExtended, boolean loadWOLE) throws SQLException, ServerArchipelException {
    // The fetch size is only a starting capacity. It may be 0, and the list still grows as rows
    // are added.
    ArrayList al = new ArrayList(rs.getFetchSize());
    ArrayList allEmblems = null;
    while (rs.next()) {
      // A new WorkOrderLine is created for every row. With loadWOLE, a line that has several
      // emblems therefore comes back as several WorkOrderLine objects with the same ID, each
      // holding one emblem.
      WorkOrderLine wol = new WorkOrderLine(rs.getLong(1));
      wol.setProduct(new Product(rs.getLong(2)));
      wol.setSizeDefinition(new SizeDefinition(rs.getLong(3)));
      wol.setFinishingMethod(new FinishingMethod(rs.getLong(4)));
      wol.setQuantityFilled(rs.getInt(5));
      wol.setSalesPrice(rs.getDouble(6));
      wol.setWorkOrder(new WorkOrder(rs.getLong(7)));
      wol.getWorkOrder().setDistributionPoint(new DistributionPoint(rs.getLong(8)));
      wol.getWorkOrder().getDistributionPoint().setCostCenter(new CostCenter(rs.getLong(9)));
      wol.getWorkOrder().setOrigin(rs.getInt(10));
      wol.getWorkOrder().setCompletionDate(rs.getDate(11));
      wol.getWorkOrder().setWorkOrderNumber(rs.getLong(12));
      wol.getWorkOrder().setCustomer(customer);
      wol.getWorkOrder().setInvoiceBusinessUnit(invoiceBU);
      wol.getWorkOrder().setRemark(rs.getString(14));
      // Columns are read by index, so reading 13 after 14 does not matter.
      wol.setQuantityReturned(rs.getInt(13));

      // When loadExtended is false, discount and business unit are read starting at column 15.
      // When it is true, they start at 25. The query must select columns to match.
      int index = 15;
      if (loadExtended) {
        // wasNull must be checked right after each getLong, because getLong returns 0 for SQL
        // NULL. Without the check, a null route control, mounting order or stock room would become
        // an object with ID 0.
        long routeControlID = rs.getLong(15);
        if (!rs.wasNull()) {
          wol.getWorkOrder().setRouteControl(new RouteControl(routeControlID));
        }

        long mountingOrderID = rs.getLong(16);
        if (!rs.wasNull()) {
          wol.getWorkOrder().setMountingOrder(new WorkOrder(mountingOrderID));
        }

        long stockRoomID = rs.getLong(17);
        if (!rs.wasNull()) {
          wol.getWorkOrder().setProcessingStockRoom(new StockRoom(stockRoomID));
        }

        wol.setRequestedGrade(new QualityGrade(rs.getLong(18)));
        // A NULL in CODEUNIQUELY or DRIVERSALES (line 140) throws a NullPointerException here.
        // That fails the whole call, because these reads sit outside the inner try.
        wol.setCodeUniquely(rs.getString(19).equalsIgnoreCase("Y"));
        wol.setReasonCode(new ReasonCode(rs.getLong(20)));
        wol.getWorkOrder().setNeededDate(rs.getDate(21));
        wol.getWorkOrder().setDriverSales(rs.getString(22).equalsIgnoreCase("Y"));
        try {
          // The constant is on the left so a NULL WORKORDERPICKED reads as false. If either of
          // these two reads throws, the other values already set on the line are kept.
          wol.getWorkOrder().setWorkOrderPicked("Y".equalsIgnoreCase(rs.getString(23)));
          wol.getProduct().setDeliverFromOnPickListRSCSN(rs.getInt(24));
        } catch (Exception e) {
          // failures on these two columns are ignored
        }

        index = 25;
      }
      wol.setDiscount(rs.getDouble(index++));
      wol.getWorkOrder().setBusinessUnit(new BusinessUnit(rs.getLong(index++)));

      if (loadWOLE) {
        allEmblems = wol.getAllEmblems();
        // Because wol is new on every row, getAllEmblems is expected to return null here. The list
        // then always starts empty.
        if (allEmblems == null) {
          allEmblems = new ArrayList<WorkOrderLineEmblem>();
        }
        // -1 marks an emblem built from the query rather than one loaded by its own ID.
        WorkOrderLineEmblem wole = new WorkOrderLineEmblem(-1L);
        long id = rs.getLong(index++);
        if (!rs.wasNull()) {
          wole.setProduct(new Product(id));
        } else {
          wole.setProduct(null);
        }
        id = rs.getLong(index++);
        if (!rs.wasNull()) {
          wole.setSizeDefinition(new SizeDefinition(id));
        } else {
          wole.setSizeDefinition(null);
        }
        wole.setQtyIssued(rs.getInt(index++));
        wole.setSalesPrice(rs.getDouble(index++));
        allEmblems.add(wole);
        wol.setAllEmblems(allEmblems);
      }
      al.add(wol);
    }
    return al;

  }

  @Override
  public int getHighestPriorityReserved(Transaction trans, long workOrderLineID) throws ServerArchipelException {
    Connection con = trans.getConnection();

    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      // min(PRIORITY) gives the highest priority, which means a lower number ranks higher. An
      // aggregate without group by always returns one row, so when there are no reservations the
      // result is SQL NULL and getInt gives 0. The "No_data_found" branch does not fire in that
      // case.
      String sqlStatement = "select min(QG.PRIORITY) "
              + "from WORKORDERLINERESERVATION WOLR, STOCKRESERVATIONPERGRADE SRG, QUALITYGRADE QG "
              + "where WOLR.WORKORDERLINE_ID = ? "
              + "and WOLR.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID "
              + "and SRG.QUALITYGRADE_ID = QG.QUALITYGRADE_ID";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, workOrderLineID);
      rs = stmt.executeQuery();
      if (!rs.next()) {
        throw new ExhaustedResultSetException(this.getResourceBundle().getString("No_data_found"));
      }
      return rs.getInt(1);
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return 0;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  @Override
  public int updateWorkOrderLineFromAxapta(Transaction trans, long woNumber, String productCode,
          String sizeCode, String modifCode, String reasonCode, Date slaDeliveryDate,
          Date expectedCompletedDate) throws ServerArchipelException {
    Connection con = trans.getConnection();

    PreparedStatement stmt = null;
    String sqlStatement = "";
    int i;
    int rows = 0;
    try {
      // An empty or "0" modification code selects the second statement. Any other code must match
      // the modification at sequence number 3. The two conditions are exact complements, so
      // exactly one statement is built. A null modifCode throws a NullPointerException here, and
      // that is reported as a failure with 0 rows returned.
      if (!modifCode.equals("") && !modifCode.equals("0")) {
        sqlStatement = "update workorderline set workorderline.sladeliverydate = ?, "
                + (expectedCompletedDate != null ? "workorderline.expecteddate = ?, " : "")
                + "     systemuser_id = ?, timestamp = ? "
                + "where workorderline_id in (select wol.workorderline_id "
                + "                           from workorder wo, workorderline wol, workorderlinemodification wolm, "
                + "                                 product p, sizedefinition s, modification m, reasoncode r "
                + "                           where wo.workorder_id = wol.workorder_id and "
                + "                           \t\t\twol.workorderline_id = wolm.workorderline_id and "
                + "                           \t\t\twol.product_link_id = p.product_id and "
                + "                           \t\t\twol.sizedefinition_link_id = s.sizedefinition_id and "
                + "                           \t\t\twolm.modification_id = m.modification_id and "
                + "                           \t\t\twol.reasoncode_id = r.reasoncode_id and "
                + "                           \t\t\two.workordernumber = ? and "
                + "                           \t\t\tp.code = ? and "
                + "                           \t\t\ts.code = ? and "
                + "                           \t\t\tr.code = ? and "
                + "                           \t\t\tm.code = ? and "
                + "                           \t\t\twolm.sequencenumber = 3)";
      }
      if (modifCode.equals("") || modifCode.equals("0")) {
        // With no modification code, only lines that have no modification at sequence number 3 are
        // updated. Lines with no modifications at all also count.
        sqlStatement = "update workorderline set workorderline.sladeliverydate = ?, "
                + (expectedCompletedDate != null ? "workorderline.expecteddate = ?, " : "")
                + "     systemuser_id = ?, timestamp = ? "
                + "where workorderline_id in (select wol.workorderline_id "
                + "                           from workorder wo, workorderline wol,  "
                + "                           \t\t\tproduct p, sizedefinition s, reasoncode r "
                + "                           where wo.workorder_id = wol.workorder_id and "
                + "                           \t\t\twol.product_link_id = p.product_id and "
                + "                           \t\t\twol.sizedefinition_link_id = s.sizedefinition_id and "
                + "                           \t\t\twol.reasoncode_id = r.reasoncode_id and "
                + "                           \t\t\two.workordernumber = ? and "
                + "                           \t\t\tp.code = ? and "
                + "                           \t\t\ts.code = ? and "
                + "                           \t\t\tr.code = ? and "
                + "                           \t\t\t(not exists (select wolm.workorderline_id from workorderlinemodification wolm "
                + "                           \t\t\t              where wolm.workorderline_id = wol.workorderline_id) or "
                + "                           \t\t\t not exists (select wolm.workorderline_id from workorderlinemodification wolm "
                + "                           \t\t\t              where wolm.workorderline_id = wol.workorderline_id and "
                + "                           \t\t\t                    wolm.sequencenumber = 3) ) )";
      }
      stmt = con.prepareStatement(sqlStatement);
      i = 1;
      // Placeholders are counted with i because the expected-date column is optional. The extra
      // modification code bind must stay last, matching m.code at the end of the first statement.
      stmt.setDate(i++, slaDeliveryDate);
      if (expectedCompletedDate != null) {
        stmt.setDate(i++, expectedCompletedDate);
      }
      stmt.setLong(i++, getSession().getSysUserProfile().getID());
      stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
      stmt.setLong(i++, woNumber);
      stmt.setString(i++, productCode);
      stmt.setString(i++, sizeCode);
      stmt.setString(i++, reasonCode);
      if (!modifCode.equals("") && !modifCode.equals("0")) {
        stmt.setString(i++, modifCode);
      }
      rows = stmt.executeUpdate();
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      try {
        DbUtils.close(stmt);
      } catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      }
    }
    // Returns the number of updated lines. This is 0 both when nothing matched and when the update
    // failed.
    return rows;
  }

  /**
   * Get a work order line for rental quantity adjustment view.
   * @param	trans An archipel transaction (with active connection to RDBMS).
   * @param	workOrderID The work order id of the work order line to get
   * @param	rentalQuantityAdjustmentID The id of the rentalQuantityAdjustment from which the wol is parent
   * @return	WorkOrderLine A work order line containing the queried data
   */
  @Override
  public WorkOrderLine getWorkOrderLineForRentalQuantityAdjustment(Transaction trans,
          long workOrderID, long rentalQuantityAdjustmentID) throws ServerArchipelException {
    Connection con = trans.getConnection();

    PreparedStatement stmt = null;
    ResultSet rs = null;
    int idx;
    WorkOrderLine wol = null;
    try {
      String sqlStatement
              = "select wol.workorderline_id, wol.quantitymounted, wol.quantityordered, wol.quantityfirstdelivery, p.product_id, p.percentagefirstdelivery "
              + "from workorderline wol, product p where wol.product_link_id=p.product_id and "
              + "\t\t\t wol.workorder_id = ? "
              + "      and wol.rentalqtyadjustment_id = ? ";
      stmt = con.prepareStatement(sqlStatement);
      idx = 1;
      stmt.setLong(idx++, workOrderID);
      stmt.setLong(idx++, rentalQuantityAdjustmentID);

      rs = stmt.executeQuery();
      // Only the first matching row is used. The result is null when nothing matches or the query
      // fails.
      if (rs.next()) {
        idx = 1;
        wol = new WorkOrderLine(rs.getLong(idx++));
        wol.setQtyMounted(rs.getInt(idx++));
        wol.setQuantityOrdered(rs.getInt(idx++));
        wol.setQtyFirstDelivery(rs.getInt(idx++));
        wol.setProduct(new Product(rs.getLong(idx++)));
        wol.getProduct().setPercentageFirstDelivery(rs.getInt(idx++));
      }
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return wol;
  }

  @Override
  public boolean isSales(Transaction trans, long reasonCodeID, long wolID)
          throws ServerArchipelException {
    Connection con = trans.getConnection();

    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    boolean resultOk = false;
    // The same date is bound for both ends of the active period, so the product list entry must be
    // active today, inclusive. java.sql.Date built from the current time keeps the time of day, so
    // how it compares to stored dates depends on the database driver.
    Date today = new Date(System.currentTimeMillis());

    try {
      sqlStatement = " select plpc.automaticsales "
              + "  from productlistpercustomer plpc , workorderline wol "
              + "  ,   workorder wo, sizedefinition sd "
              + "  where plpc.product_id = wol.product_link_id and  "
              + "(sd.sizedefinition_id = wol.sizedefinition_link_id or sd.code='*' ) and   "
              + "plpc.finishingmethod_id = wol.finishingmethod_id and  "
              + "plpc.sizedefinition_id=sd.sizedefinition_id and   "
              + "wol.workorder_id = wo.workorder_id and wo.customer_link_id = plpc.customer_id and plpc.dateactive <= ? and plpc.dateinactive >= ? and   "
              + "plpc.automaticsales = 'Y' and wol.workorderline_id = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setDate(1, today);
      stmt.setDate(2, today);
      stmt.setLong(3, wolID);

      rs = stmt.executeQuery();
      if (rs.next()) {
        resultOk = rs.getString(1) != null && rs.getString(1).equals("Y");
      }

      // The statement and result set are closed before being replaced, so the first pair is not
      // leaked. The finally block closes only the second pair.
      if (!resultOk) { // we check if the reason code is a sales code
        DbUtils.close(rs, stmt);
        stmt = con.prepareStatement(" select rc.inventorytrigger from reasoncode rc where rc.reasoncode_id = ? ");
        stmt.setLong(1, reasonCodeID);

        rs = stmt.executeQuery();

        if (rs.next()) {
          // The line counts as a sale when the reason code's inventory trigger is 9. This check
          // runs only when no automatic-sales product list entry applies.
          resultOk = rs.getInt(1) == 9;
        }
      }

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return resultOk;
  }

  @Override
  public void updatePriceAndDiscount(Transaction trans, WorkOrderLine wol) throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;

    try {
      String sqlStatement = " UPDATE WORKORDERLINE "
              + "SET  SALESPRICE = ?, "
              + " DISCOUNTPERCENTAGE= ?, "
              + " WORKORDERLINE.TIMESTAMP = ?, "
              + " WORKORDERLINE.SYSTEMUSER_ID = ? "
              + " WHERE WORKORDERLINE.WORKORDERLINE_ID = ?";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setDouble(1, wol.getSalesPrice());
      stmt.setDouble(2, wol.getDiscount());
      stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
      stmt.setLong(4, getSession().getSysUserProfile().getID());
      stmt.setLong(5, wol.getID());

      // The update affects no row if the ID does not exist, and nothing reports that.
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
  public int getParentOrigin(Transaction trans, long wolID) throws ServerArchipelException {
    Connection con = trans.getConnection();

    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    // -1 is returned when the line is not found or the query fails.
    int origin = -1;
    try {
      sqlStatement = " select wo.origin "
              + "  from workorderline wol, workorder wo "
              + "  where wol.workorder_id = wo.workorder_id "
              + "  and wol.workorderline_id = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, wolID);
      rs = stmt.executeQuery();

      if (rs.next()) {
        origin = rs.getInt(1);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return origin;
  }

}
