package obvatia.dal.delivery;
import obvatia.bl.HelperService;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomerWashPrice;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDPackingNoteLine extends PDPOChild<PackingNoteLine> implements IPDPackingNoteLine {
  private IPDProduct pdProduct;
  private IPDSizeDefinition pdSizeDefinition;
  private IPDFinishingMethod pdFinishingMethod;
  private IPDProductListPerCustomer pdProductListPerCustomer;
  private IPDCustomerWashPrice pdCustomerWashPrice;

  @Override
  public ArrayList addDeliveryNoteLinesForCounting(Transaction trans, long packingNoteID, long customerID,
      long distributionPointID, int sequenceNumber, long invoiceBusinessUnitID, boolean fromContract, Date deliveryDate,
      int origin, long processBusinessUnitID, long internalProcBusinessUnitID, boolean checkInvoiceBU, boolean addRQA)
      throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList pnLines = null;
    BusinessUnit invBU = null;
    // with internal calculation and no invoice business unit, a first pass only determines the invoice business unit
    int nn = (hasInternalCalc() && invoiceBusinessUnitID < 0) ? 2 : 1;
    try {
      for (int i = 1; i <= nn; i++) {
        String sqlStatement = "";
        // get sql statement
        if (fromContract) {
          sqlStatement =
              "select PRODUCTLISTPERCUSTOMER.PRODUCT_ID,  PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID, PRODUCTLISTPERCUSTOMER.FINISHINGMETHOD_ID, (CASE WHEN pps.packingsequence is null THEN PRODUCT.PACKINGSEQUENCE ELSE pps.packingsequence END) seq," +
              "PRODUCTLISTPERCUSTOMER.PRODUCTLISTPERCUSTOMER_ID, PRODUCTLISTPERCUSTOMER.CHARGEWASHESONLYFORCOG , PRODUCTSIZE.SEQUENCENUMBER, PRODUCT.PACK from PRODUCTLISTPERCUSTOMER, PRODUCTGROUP," +
              "SIZEDEFINITION, PRODUCTSIZE, PRODUCT left outer join plantproductsettings pps on (pps.product_id = PRODUCT.PRODUCT_ID and pps.plant_id = ?)" +
              "where  PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID and PRODUCT.PRODUCTGROUP_ID = PRODUCTGROUP.PRODUCTGROUP_ID and " +
              "PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID and PRODUCT.TYPEOFMERCHANDISE <> 5 and SIZEDEFINITION.CODE != '*' and ";
          // When origin is 3, products are not limited to those flagged CLEANCOUNT.
          if (origin != 3) {
            sqlStatement += "CLEANCOUNT = 'Y' and ";
          }
          sqlStatement +=
              "CUSTOMER_ID = ? and ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE " +
              "and PRODUCTLISTPERCUSTOMER.DATEINACTIVE and exists (select 1 from CUSTOMERACTIVITIES " +
              "where CUSTOMER_ID = ? and ";
          if (invoiceBusinessUnitID != -1) {
            sqlStatement += "INVOICEBUSINESSUNIT_ID = ? and ";
          }
          // When internal calculation is on and both process units are positive, rows must match
          // both units; otherwise they match the current business unit as processing unit, with OR
          // alternatives added.
          if (!hasInternalCalc() || (processBusinessUnitID <= 0 || internalProcBusinessUnitID <= 0)) {
            sqlStatement += " ( PROCESSBUSINESSUNIT_ID = ? ";
            // The invoice unit check is only added when no positive invoice unit was passed, so
            // the current business unit may also qualify as invoice unit.
            if (invoiceBusinessUnitID <= 0 && checkInvoiceBU) {
              sqlStatement += " OR INVOICEBUSINESSUNIT_ID = ? ";
            }
            if (hasInternalCalc()) {
              sqlStatement += " OR INTERNALPROCESSINGBU_ID = ? ";
            }
          } else {
            sqlStatement += " ( PROCESSBUSINESSUNIT_ID = ? ";
            sqlStatement += " AND INTERNALPROCESSINGBU_ID = ? ";
          }
          sqlStatement += " ) ";
          sqlStatement +=
              " and ACTIVITY_ID = PRODUCTGROUP.ACTIVITY_ID ) and "
              + " PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCTSIZE.PRODUCT_ID and "
              + " PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID = PRODUCTSIZE.SIZEDEFINITION_ID ";
          sqlStatement += " ORDER BY PRODUCT.PACKINGSEQUENCE, PRODUCT.CODE, PRODUCTSIZE.SEQUENCENUMBER ";
        } else {
          sqlStatement =
              "select PRODUCTLISTPERDISTRIBPOINT.PRODUCT_ID, PRODUCTLISTPERDISTRIBPOINT.SIZEDEFINITION_ID, "
              + "PRODUCTLISTPERDISTRIBPOINT.FINISHINGMETHOD_ID, (CASE WHEN pps.packingsequence is null THEN PRODUCT.PACKINGSEQUENCE ELSE pps.packingsequence END) seq"
              + " , PRODUCTSIZE.SEQUENCENUMBER, PRODUCT.PACK ";
          if (addRQA) {
            sqlStatement +=
                ", (SELECT (coalesce(sum(RQA.QUANTITY), 0))\n"
                + "  FROM RENTALQTYADJUSTMENT RQA, PRODUCTLISTPERDISTRIBPOINT PLPD\n"
                + " WHERE RQA.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID\n"
                + "   and PRODUCTLISTPERDISTRIBPOINT.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID\n"
                + "   AND PLPD.DISTRIBUTIONPOINT_ID = STANDARDDELIVERY.DISTRIBUTIONPOINT_ID\n"
                + "   AND PLPD.PRODUCT_ID = PRODUCT.PRODUCT_ID\n"
                + "   AND PLPD.SIZEDEFINITION_ID = PRODUCTLISTPERDISTRIBPOINT.SIZEDEFINITION_ID\n"
                + "   AND PLPD.FINISHINGMETHOD_ID = PRODUCTLISTPERDISTRIBPOINT.FINISHINGMETHOD_ID\n"
                + "   AND RQA.ADJUSTMENTDATE <= ?) CircInventory ";
          }
          sqlStatement +=
              "from STANDARDDELIVERYLINE, STANDARDDELIVERY, PRODUCTGROUP, PRODUCTLISTPERDISTRIBPOINT, "
              + "PRODUCTSIZE, PRODUCT\n       left outer join plantproductsettings pps on (pps.product_id = PRODUCT.PRODUCT_ID "
              + "and pps.plant_id = ? )" + "where STANDARDDELIVERY.DISTRIBUTIONPOINT_ID = ? and "
              + " STANDARDDELIVERY.SEQUENCENUMBER = ? and " + " STANDARDDELIVERYLINE.STANDARDDELIVERY_ID =  "
              + "STANDARDDELIVERY.STANDARDDELIVERY_ID and "
              + "PRODUCTLISTPERDISTRIBPOINT.PRODUCTLISTPERDISTRIBPOINT_ID = "
              + "STANDARDDELIVERYLINE.PRODUCTLISTPERDISTRIBPOINT_ID and "
              + "? between STANDARDDELIVERYLINE.DATEACTIVE and STANDARDDELIVERYLINE.DATEINACTIVE and   "
              + "PRODUCTLISTPERDISTRIBPOINT.PRODUCT_ID = PRODUCT.PRODUCT_ID and  "
              + "PRODUCT.PRODUCTGROUP_ID = PRODUCTGROUP.PRODUCTGROUP_ID and PRODUCT.TYPEOFMERCHANDISE <> ? and "
              + "exists (select 1 from CUSTOMERACTIVITIES where CUSTOMER_ID = ? and ";
          if (invoiceBusinessUnitID != -1) {
            sqlStatement += "INVOICEBUSINESSUNIT_ID = ? and ";
          }
          if (!hasInternalCalc() || (processBusinessUnitID <= 0 || internalProcBusinessUnitID <= 0)) {
            sqlStatement += " ( PROCESSBUSINESSUNIT_ID = ? ";
            if (hasInternalCalc()) {
              sqlStatement += " OR INTERNALPROCESSINGBU_ID = ? ";
            }
          } else {
            sqlStatement += " ( PROCESSBUSINESSUNIT_ID = ? ";
            sqlStatement += " AND INTERNALPROCESSINGBU_ID = ? ";
          }
          sqlStatement += " ) ";
          sqlStatement +=
              " and ACTIVITY_ID = PRODUCTGROUP.ACTIVITY_ID ) and " + "not exists (select 1 from temporarydeliverystop ws "
              + "            where ws.standarddeliveryline_id = STANDARDDELIVERYLINE.standarddeliveryline_id and "
              + "                  ((ws.temporarystopstartweek <= ws.temporarystopendweek and "
              + "                   ? between ws.temporarystopstartweek and ws.temporarystopendweek) or "
              + "                  (ws.temporarystopstartweek > ws.temporarystopendweek and "
              + "                   (? > ws.temporarystopstartweek or ? < ws.temporarystopendweek)))) and "
              + "not exists (select 1 from temporarydeliverystop yws "
              + "            where yws.standarddeliveryline_id = STANDARDDELIVERYLINE.standarddeliveryline_id and "
              + "                  ((? = yws.temporarystopstartyear and ? >= yws.tempstopstartweekforyear) or ? > yws.temporarystopstartyear) and "
              + "                  ((? = yws.temporarystopendyear and ? <= yws.tempstopendweekforyear) or ? < yws.temporarystopendyear)) and "
              + " not exists (select 1 from temporarydeliverystop ws " +
              "            where ws.standarddeliveryline_id = STANDARDDELIVERYLINE.standarddeliveryline_id " +
              "              and ws.startdate <= ? " +
              "              and ws.enddate >= ? ) and " +
              " PRODUCTLISTPERDISTRIBPOINT.PRODUCT_ID = PRODUCTSIZE.PRODUCT_ID and "
              + " PRODUCTLISTPERDISTRIBPOINT.SIZEDEFINITION_ID = PRODUCTSIZE.SIZEDEFINITION_ID ";
          sqlStatement += " ORDER BY PRODUCT.PACKINGSEQUENCE, PRODUCT.CODE, PRODUCTSIZE.SEQUENCENUMBER ";
        }
        // execute sql statement
        DbUtils.close(rs, stmt);
        stmt = con.prepareStatement(sqlStatement);
        int idx = 1;

        // Binding order must mirror the branches used to build the SQL exactly; adding or moving a
        // condition above means adding or moving its setter here too.
        if (fromContract) {
          stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getPlant().getID());
          stmt.setLong(idx++, customerID);
          stmt.setDate(idx++, deliveryDate);
          stmt.setLong(idx++, customerID);
          if (invoiceBusinessUnitID != -1) {
            stmt.setLong(idx++, invoiceBusinessUnitID);
          }
          if (!hasInternalCalc() || (processBusinessUnitID <= 0 || internalProcBusinessUnitID <= 0)) {
            stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
            if (invoiceBusinessUnitID <= 0 && checkInvoiceBU) {
              stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
            }
            if (hasInternalCalc()) {
              stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
            }
          } else {
            stmt.setLong(idx++, processBusinessUnitID);
            stmt.setLong(idx++, internalProcBusinessUnitID);
          }
        } else {
          // The CircInventory subquery comes in the select list, so its adjustment date is bound
          // before every placeholder of the from and where clauses.
          if (addRQA) {
            stmt.setDate(idx++, deliveryDate);
          }
          stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getPlant().getID());
          stmt.setLong(idx++, distributionPointID);
          stmt.setInt(idx++, sequenceNumber);
          stmt.setDate(idx++, deliveryDate);
          // Literal 5 fills the TYPEOFMERCHANDISE placeholder, matching the value the contract
          // query writes inline, so both paths exclude the same merchandise type.
          stmt.setInt(idx++, 5);
          stmt.setLong(idx++, customerID);
          if (invoiceBusinessUnitID != -1) {
            stmt.setLong(idx++, invoiceBusinessUnitID);
          }
          if (!hasInternalCalc() || (processBusinessUnitID <= 0 || internalProcBusinessUnitID <= 0)) {
            stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
            if (hasInternalCalc()) {
              stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
            }
          } else {
            stmt.setLong(idx++, processBusinessUnitID);
            stmt.setLong(idx++, internalProcBusinessUnitID);
          }
          // The next nine values must follow the placeholder order of the three
          // temporarydeliverystop subqueries: three week numbers for the week-only stop, then
          // year/week/year and year/week/year for the year-bounded stop.
          stmt.setInt(idx++, ABSUtil.getWeekNumber(deliveryDate));
          stmt.setInt(idx++, ABSUtil.getWeekNumber(deliveryDate));
          stmt.setInt(idx++, ABSUtil.getWeekNumber(deliveryDate));
          stmt.setInt(idx++, ABSUtil.getYearNumberOfWeek(deliveryDate));
          stmt.setInt(idx++, ABSUtil.getWeekNumber(deliveryDate));
          stmt.setInt(idx++, ABSUtil.getYearNumberOfWeek(deliveryDate));
          stmt.setInt(idx++, ABSUtil.getYearNumberOfWeek(deliveryDate));
          stmt.setInt(idx++, ABSUtil.getWeekNumber(deliveryDate));
          stmt.setInt(idx++, ABSUtil.getYearNumberOfWeek(deliveryDate));
          // These two dates fill the startdate/enddate stop range, so a line is skipped when the
          // delivery date falls inside any stop period.
          stmt.setDate(idx++, deliveryDate);
          stmt.setDate(idx++, deliveryDate);
        }

        rs = stmt.executeQuery();
        // The fetch size is only a capacity hint; the list still grows with every row.
        pnLines = new ArrayList(rs.getFetchSize());
        PackingNote pn = new PackingNote(packingNoteID);
        pn.setOrigin(getOriginPackingNote(trans, packingNoteID));
        pn.setFreeOfChargeReason(getFreeOfChargeReason(trans, packingNoteID));
        pn.setDistributionPoint(new DistributionPoint(distributionPointID));
        // look up the department of the distribution point
        long depID =
            HelperService.getIDByCode(trans, "DISTRIBUTIONPOINT", "DISTRIBUTIONPOINT_ID", "DEPARTMENT_ID",
                Long.valueOf(distributionPointID));
        pn.getDistributionPoint().setDepartment(new Department(depID));
        pn.getDistributionPoint().getDepartment().setCustomer(new Customer(customerID));
        pn.setDeliveryDate(deliveryDate);
        // copy records
        while (rs.next()) {
          // In the first pass only the first row is used, and invoiceBusinessUnitID is overwritten
          // so the second pass adds the INVOICEBUSINESSUNIT_ID condition unless no unit was found.
          if ((i == 1) && (nn == 2)) {
            invBU = pdProduct.getInvoiceBusinessUnit(trans, customerID, rs.getLong(1), false, false, true);
            invoiceBusinessUnitID = invBU != null ? invBU.getID() : -1;
            pn.setInvoiceBU(invBU);
            break;
          }
          PackingNoteLine pnl = new PackingNoteLine();
          pnl.setPackingNote(pn);
          pnl.setProduct(new Product(rs.getLong(1)));
          pnl.setSizeDefinition(new SizeDefinition(rs.getLong(2)));
          pnl.setFinishingMethod(new FinishingMethod(rs.getLong(3)));
          pnl.setPackingSequence(rs.getInt(4));
          if (fromContract) {
            pnl.setProductListPerCustomer(new ProductListPerCustomer(rs.getLong(5)));
            pnl.getProductListPerCustomer().setChargeWashesOnlyForCOG(rs.getInt(6));
          } else {
            // Non-contract lines have no contract id in the row, so the customer product list is
            // looked up by product, size and finishing method as of the current time, not the
            // delivery date; it may be null.
            pnl.setProductListPerCustomer(pdProductListPerCustomer.getProductListPerCustomer(trans, new Date(System.currentTimeMillis()), customerID,
                pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID(), -1,
                false, true));
          }
          // Custom description, code, prices and wash price type are only set when a customer
          // product list was found.
          if (pnl.getProductListPerCustomer() != null) {
            pnl.setCustomDesc(pnl.getProductListPerCustomer().getCustomDescription());
            pnl.setCustomCode(pnl.getProductListPerCustomer().getCustomCode());
          }
          pnl.setID(0L);
          pnl.setOrigin(origin);
          pnl.setFreeOfChargeReason(pn.getFreeOfChargeReason());
          pnl.setPutUpType(pdProductListPerCustomer.getSpecificPutUpTypeByPLPC(trans, pnl.getProductListPerCustomer(),
              pnl.getProduct().getID()));
          if (fromContract) {
            // Column positions differ between the two queries: PACK is column 8 for contracts and
            // 6 otherwise, and the same applies to the size sequence number (7 or 5).
            pnl.getProduct().setPack(rs.getString(8).equals("Y"));
          } else {
            pnl.getProduct().setPack(rs.getString(6).equals("Y"));
          }
          ArrayList prices = null;

          if (pnl.getProductListPerCustomer() != null) {
            prices =
                pdProductListPerCustomer.getPrices(trans, pnl.getProductListPerCustomer().getID(), pnl.getProduct().getID(),
                    pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID(), deliveryDate);
            // The price list holds the COG price first and the normal price second; an empty or
            // null list leaves both unset.
            if (prices != null && prices.size() > 0) {
              pnl.setPriceCOG((Double) prices.get(0));
              pnl.setPrice((Double) prices.get(1));
            }

            // The PACK marker is 1 when the product list has wash price type 1, otherwise 0.
            pnl.setPnlIdForPACK(pdCustomerWashPrice.isWashPriceType(trans, pnl.getProductListPerCustomer().getID(), 1, pnl
                .getProduct().getID(), pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID()) ? 1L : 0L);
          }
          try {
            // A positive packing note id means the line is stored at once and reloaded; otherwise
            // it is only flagged 'I' for insertion later, with product, size and finishing method
            // loaded for display.
            if (packingNoteID > 0) {
              create(trans, pnl, false);
              loadInfo(trans, pnl);
              pn.setInvoiceBU(invBU);
              pnl.setPackingNote(pn);
            } else {
              pnl.setDbFlag('I');
              pdProduct.loadInfo(trans, pnl.getProduct());
              pdSizeDefinition.loadInfo(trans, pnl.getSizeDefinition());
              pdFinishingMethod.loadInfo(trans, pnl.getFinishingMethod());
            }
            if (!fromContract) {
              if (addRQA) {
                // The rental adjustment sum is column 7 and only exists in the non-contract query
                // when addRQA is set.
                pnl.setDtoRQA(new DTONumber(-1L, rs.getInt(7)));
              }
            }
            pnLines.add(pnl);
          } catch (Exception e) {
            // a line that cannot be created or loaded is left out
          }
          // The product gets a single size whose sequence number comes from the row, replacing any
          // sizes loaded before; this also happens for lines dropped by the catch above.
          ProductSize ps = new ProductSize();
          ps.setProduct(pnl.getProduct());
          if (fromContract) {
            ps.setSequenceNumber(rs.getShort(7));
          } else {
            ps.setSequenceNumber(rs.getShort(5));
          }
          ArrayList psa = new ArrayList();
          psa.add(ps);
          pnl.getProduct().setAllProductSizes(psa);
        }
      }
    } catch (SQLException e) {
      // On SQL failure the handler is called and whatever was collected so far is returned, which
      // may be null when no query ran.
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return pnLines;
  }

  /**
   * Error message text for a packing note line
   * 
   * @param po
   * @return definition
   */
  protected String getErrorMessage(PersistentObject po) {
    PackingNoteLine packingNoteLine = (PackingNoteLine) po;
    // The message is the localized "Packing_Note_Line" text followed by the product code.
    return getResourceBundle("DeliveryNote_Res").getString("Packing_Note_Line") + " "
        + packingNoteLine.getProduct().getCode();
  }
  
  /**
   * ID of the packing note the line belongs to
   * 
   * @param po
   * @return definition
   */
  protected long getParentID(PersistentObject po) {
    PackingNoteLine packingNoteLine = (PackingNoteLine) po;
    // Lines are children of the packing note, so the parent id is the packing note id.
    return packingNoteLine.getPackingNote().getID();
  }
}
