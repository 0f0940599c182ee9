package obvatia.dal.customer;

import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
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
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDStandardDeliveryLine
    extends PDPOChild<StandardDeliveryLine>
    implements IPDStandardDeliveryLine {

  private IPDTemporaryDeliveryStop pdTemporaryDeliveryStop;
  private IPDTemporaryRentStop pdTemporaryRentStop;

  @Override
  public ArrayList getSDLinesWithFreeOfChargeInCplPerDate(Transaction trans, long productID, long sizeDefID, long finishingMethodID, long costCenterID, long distributionPointID, java.sql.Date startDate, java.sql.Date endDate, int invoiceFrequencyID) throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    PreparedStatement stmtLoadAllFreeOfChargeAdjustmentLine = null;
    ResultSet rs = null;
    try {
      String sqlStatement
              = "select distinct SDL.STANDARDDELIVERYLINE_ID, SDL.PRODUCTLISTPERDISTRIBPOINT_ID, \n"
              + "                           PLPDP.DISTRIBUTIONPOINT_ID, DIP.COSTCENTER_ID,\n"
              + "                           PLPDP.PRODUCT_ID, PLPDP.SIZEDEFINITION_ID, PLPDP.FINISHINGMETHOD_ID, SDL.FIXEDRENTQUANTITY, \n"
              + "                           SDL.DELIVERYSCHEME_ID, DS.FREQUENCY, DS.OFFSETWEEK, DS.CODE,  \n"
              + "                           SDL.DATEACTIVE, SDL.DATEINACTIVE, SDL.SEASON_ID,\n"
              + "                           0 ,  PLPDP.FREEQTYFREQUENCY ,\n"
              + "                            (select plpc.invoicefreqrelatedrentprice\n"
              + "                             from productlistpercustomer plpc\n"
              + "                             where sdl.productlistpercustomer_id = plpc.productlistpercustomer_id) , 0\n"
              + "                    from STANDARDDELIVERYLINE SDL, DELIVERYSCHEME DS \n"
              + "                         , PRODUCTLISTPERDISTRIBPOINT PLPDP, DISTRIBUTIONPOINT DIP , FREEOFCHARGEADJUSTMENT FC                         \n"
              + "                    where SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID and  \n"
              + "                          SDL.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID and  \n"
              + "                          PLPDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and  \n"
              + "                          PLPDP.PRODUCT_ID = ? and \n"
              + "                          PLPDP.SIZEDEFINITION_ID = ? and \n"
              + "                          PLPDP.FINISHINGMETHOD_ID = ? and \n"
              + "                          SDL.DATEACTIVE <= ? and SDL.DATEINACTIVE >= ? and  \n"
              + "                          DIP.COSTCENTER_ID = ? and DIP.DISTRIBUTIONPOINT_ID = ? and \n"
              + "                          PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID = fc.productlistperdistribpoint_id and\n"
              + "                          fc.quantity > 0 \n"
              + "                    order by PLPDP.FREEQTYFREQUENCY";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, productID);
      stmt.setLong(2, sizeDefID);
      stmt.setLong(3, finishingMethodID);
      // Both date parameters take endDate, so the query keeps lines active on endDate itself;
      // startDate is not used as a filter here and is only passed on to the row mapping.
      stmt.setDate(4, endDate);
      stmt.setDate(5, endDate);
      stmt.setLong(6, costCenterID);
      stmt.setLong(7, distributionPointID);
      rs = stmt.executeQuery();

      String sqlLoadAllFreeOfChargeAdjustmentLine
              = "select  sum(FC.QUANTITY), FC.ADJUSTMENTDATE \n"
              + "from PRODUCTLISTPERDISTRIBPOINT PLPD, FREEOFCHARGEADJUSTMENT FC\n"
              + "     where PLPD.PRODUCTLISTPERDISTRIBPOINT_ID = FC.PRODUCTLISTPERDISTRIBPOINT_ID\n"
              + "     and FC.ADJUSTMENTDATE <= ? \n"
              + "     and PLPD.PRODUCTLISTPERDISTRIBPOINT_ID = ? \n"
              + "group by plpd.productlistperdistribpoint_id , FC.ADJUSTMENTDATE";

      // Prepared once and handed to the row mapping, which binds the adjustment date and the
      // distribution point list id per line; it is closed in the finally block, so it must not be
      // kept after this call.
      stmtLoadAllFreeOfChargeAdjustmentLine = con.prepareStatement(sqlLoadAllFreeOfChargeAdjustmentLine);

      return getStandardDeliveryLinesFromRS(trans, rs, null, stmtLoadAllFreeOfChargeAdjustmentLine, startDate, endDate,
              invoiceFrequencyID);
    } catch (Exception e) {
      // The handler is expected to rethrow; if it returns, the method falls through to return
      // null.
      ExceptionHandlerServer.handle(e);
    } finally {

      try {
        DbUtils.close(rs);
        // Closed explicitly with a null check because preparing the main statement can fail before
        // this one is created.
        if (stmtLoadAllFreeOfChargeAdjustmentLine != null) {
          stmtLoadAllFreeOfChargeAdjustmentLine.close();
        }
        DbUtils.close(stmt);
      } catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      }
    }

    return null;
  }

  @Override
  public ArrayList getStandardDeliveriesLinesForCancellation(Transaction trans, long custID, long minDepartmentCode, long maxDepartmentCode, long minDistPointCode, long maxDistPointCode, String minProdCode, String maxProdCode, String minSizeCode, String maxSizeCode, String minFMCode, String maxFMCode) throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList resultArrayList = null;
    String sqlStatement = null;

    try {
      Language crtLanguage = getSession().getCurrentLanguage();
      long languageID = crtLanguage.getID();
      String crtLanguageID = String.valueOf(languageID);

      sqlStatement
              = "SELECT SDL.STANDARDDELIVERYLINE_ID, SDL.STANDARDDELIVERY_ID, SDL.DATEACTIVE, SDL.PRODUCTLISTPERDISTRIBPOINT_ID,"
              + "SDL.FIXEDRENTQUANTITY, SDL.PRODUCTLISTPERCUSTOMER_ID, PLPD.CONTRACTPERIOD, PLPD.PROLONGATIONPERIOD, PLPD.CANCELADVANCEPERIOD, "
              + "PLPD.DISTRIBUTIONPOINT_ID, PLPD.PRODUCT_ID, PLPD.SIZEDEFINITION_ID, PLPD.FINISHINGMETHOD_ID, DEP.DEPARTMENT_ID, "
              + "DEP.DEPARTMENTNUMBER, DIP.DISTRIBUTIONPOINTNUMBER, P.CODE, SZ.CODE, FM.CODE ,  DEP.DESCRIPTION, DiP.DESCRIPTION, "
              + getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", crtLanguageID)
              + " , D.DELIVERYSCHEME_ID, D.CODE "
              + "FROM STANDARDDELIVERYLINE SDL LEFT OUTER JOIN DELIVERYSCHEME D ON SDL.DELIVERYSCHEME_ID = D.DELIVERYSCHEME_ID, "
              + "STANDARDDELIVERY SD, "
              + "DISTRIBUTIONPOINT DIP, DEPARTMENT DEP, PRODUCTLISTPERDISTRIBPOINT PLPD, "
              + "PRODUCT P, SIZEDEFINITION SZ, FINISHINGMETHOD FM, PRODUCTGROUP PG  "
              + "WHERE "
              + "SD.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID AND "
              + "DIP.ACTIVE = 'Y' AND "
              + "DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID AND "
              + "DEP.ACTIVE = 'Y' AND  "
              + "DEP.CUSTOMER_ID = ? AND "
              + "SD.STANDARDDELIVERY_ID = SDL.STANDARDDELIVERY_ID AND "
              + "SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID AND "
              + "PLPD.DISTRIBUTIONPOINT_ID = SD.DISTRIBUTIONPOINT_ID AND "
              + "PLPD.CONTRACTPERIOD > 0  AND "
              + "PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID AND "
              + "PG.CALCULATIONTYPE <> 0 AND "
              + "PLPD.PRODUCT_ID = P.PRODUCT_ID AND "
              + "PLPD.SIZEDEFINITION_ID = SZ.SIZEDEFINITION_ID AND "
              + "PLPD.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID  AND "
              + "SDL.DATEINACTIVE = ? ";

      // The product, size and finishing method ranges apply only when the minimum is neither null
      // nor a single blank; the maximum is not checked and is bound as given, so a null maximum
      // leaves that range matching nothing.
      if (minProdCode != null && !" ".equals(minProdCode)) {
        sqlStatement += "AND P.CODE >= ? AND P.CODE <= ? ";
      }

      if (minSizeCode != null && !" ".equals(minSizeCode)) {
        sqlStatement += "AND SZ.CODE >= ? AND SZ.CODE <= ? ";
      }

      // Department and distribution point ranges apply only for a positive minimum, so zero or a
      // negative value disables that filter.
      if (minDepartmentCode > 0) {
        sqlStatement += "AND DEP.DEPARTMENTNUMBER >= ? AND DEP.DEPARTMENTNUMBER <= ? ";
      }

      if (minDistPointCode > 0) {
        sqlStatement += "AND DIP.DISTRIBUTIONPOINTNUMBER >= ? AND DIP.DISTRIBUTIONPOINTNUMBER <= ? ";
      }

      if (minFMCode != null && !" ".equals(minFMCode)) {
        sqlStatement += "AND FM.CODE >= ? AND FM.CODE <= ? ";
      }

      sqlStatement += " ORDER BY DEP.DEPARTMENTNUMBER,DIP.DISTRIBUTIONPOINTNUMBER,P.CODE";

      // The binding below must follow the same order and the same conditions as the clauses
      // appended above, or parameters shift onto the wrong placeholders.
      int i = 1;
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(i++, custID);
      // Only lines whose inactive date equals the system maximum date are selected, that is lines
      // with no end set.
      stmt.setDate(i++, ABSUtil.getABSMaxDate());

      if (minProdCode != null && !" ".equals(minProdCode)) {
        stmt.setString(i++, minProdCode);
        stmt.setString(i++, maxProdCode);
      }

      if (minSizeCode != null && !" ".equals(minSizeCode)) {
        stmt.setString(i++, minSizeCode);
        stmt.setString(i++, maxSizeCode);
      }

      if (minDepartmentCode > 0) {
        stmt.setLong(i++, minDepartmentCode);
        stmt.setLong(i++, maxDepartmentCode);
      }

      if (minDistPointCode > 0) {
        stmt.setLong(i++, minDistPointCode);
        stmt.setLong(i++, maxDistPointCode);
      }

      if (minFMCode != null && !" ".equals(minFMCode)) {
        stmt.setString(i++, minFMCode);
        stmt.setString(i++, maxFMCode);
      }

      rs = stmt.executeQuery();
      // The fetch size is only an initial capacity hint; the list grows as rows are added.
      resultArrayList = new ArrayList(rs.getFetchSize());
      StandardDeliveryLine sdl = null;

      while (rs.next()) {
        int j = 1;
        sdl = new StandardDeliveryLine(rs.getLong(j++));
        sdl.setStandardDelivery(new StandardDelivery(rs.getLong(j++)));
        sdl.setDateActive(rs.getDate(j++));
        sdl.setProductListPerDistrPoint(new ProductListPerDistributionPoint(rs.getLong(j++)));
        sdl.setFixedRentQuantity(rs.getInt(j++));
        // The customer product list link is optional; wasNull keeps an absent id from becoming an
        // object with id 0.
        long plpcID = rs.getLong(j++);
        if (!rs.wasNull()) {
          sdl.setProductListPerCustomer(new ProductListPerCustomer(plpcID));
        }
        sdl.getProductListPerDistrPoint().setContractPeriod(rs.getInt(j++));
        sdl.getProductListPerDistrPoint().setProlongationPeriod(rs.getInt(j++));
        sdl.getProductListPerDistrPoint().setCancelAdvancePeriod(rs.getInt(j++));
        sdl.getProductListPerDistrPoint().setDistributionPoint(new obvatia.bl.customer.DistributionPoint(rs.getLong(j++)));
        sdl.getProductListPerDistrPoint().setProduct(new obvatia.bl.product.Product(rs.getLong(j++)));
        sdl.getProductListPerDistrPoint().setSizeDefinition(new obvatia.bl.product.SizeDefinition(rs.getLong(j++)));
        sdl.getProductListPerDistrPoint().setFinishingMethod(new obvatia.bl.product.FinishingMethod(rs.getLong(j++)));
        sdl.getProductListPerDistrPoint().getDistributionPoint().setDepartment(new obvatia.bl.customer.Department(rs.getLong(j++)));
        sdl.getProductListPerDistrPoint().getDistributionPoint().getDepartment().setNumber(rs.getLong(j++));
        sdl.getProductListPerDistrPoint().getDistributionPoint().setDistributionPointNumber(rs.getLong(j++));
        sdl.getProductListPerDistrPoint().getProduct().setCode(rs.getString(j++));
        sdl.getProductListPerDistrPoint().getSizeDefinition().setCode(rs.getString(j++));
        sdl.getProductListPerDistrPoint().getFinishingMethod().setCode(rs.getString(j++));
        sdl.getProductListPerDistrPoint().getDistributionPoint().getDepartment().setDescription(rs.getString(j++));
        sdl.getProductListPerDistrPoint().getDistributionPoint().setDescription(rs.getString(j++));
        sdl.getProductListPerDistrPoint().getProduct().addDescription(new obvatia.bl.DescriptionObject('X', crtLanguage, rs.getString(j++)));
        // Two extra queries run for every row, so the cost grows with the number of lines
        // returned.
        sdl.setTemporaryDeliveryStops(pdTemporaryDeliveryStop.loadAll(trans, sdl.getID()));
        sdl.setTemporaryRentStops(pdTemporaryRentStop.loadAll(trans, sdl.getID()));
        // The delivery scheme comes from a left outer join and may be absent; its code column is
        // read only when the id is present and is the last column, so skipping it does not shift
        // any other read.
        long delSchemeID = rs.getLong(j++);
        if (!rs.wasNull()) {
          sdl.setDeliveryScheme(new obvatia.bl.customer.CustomerDeliverySchemePerWeek(delSchemeID));
          sdl.getDeliveryScheme().setCode(rs.getString(j++));
        }
        resultArrayList.add(sdl);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      // Closing in finally releases the result set and statement on both the normal and the
      // exception path.
      DbUtils.close(rs, stmt);
    }
    return resultArrayList;
  }

  /**
   * This method gets from the system the standard delivery line that has to
   * provide the delivery/rent scheme for the given mounting order line
   *
   * @param trans the current transaction
   * @param mountingOrderLineID the mounting order line id
   * @return the standard delivery line, with its delivery scheme, that has to
   * provide the delivery/rent scheme
   * @throws ServerArchipelException if any error occurs
   */
  @Override
  public StandardDeliveryLine getDeliverySchemeForMountingOrder(Transaction trans, long mountingOrderLineID) throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    StandardDeliveryLine sdl = null;

    try {
      String sqlStatement
              = "SELECT SDL.STANDARDDELIVERYLINE_ID, SDL.DELIVERYSCHEME_ID "
              + "FROM RENTALQTYADJUSTMENT RQA, PRODUCTLISTPERDISTRIBPOINT PLPD, STANDARDDELIVERYLINE SDL, WORKORDERLINE WOL "
              + "WHERE RQA.PRODUCTLISTPERDISTRIBPOINT_ID=PLPD.PRODUCTLISTPERDISTRIBPOINT_ID AND "
              + "PLPD.PRODUCTLISTPERDISTRIBPOINT_ID=SDL.PRODUCTLISTPERDISTRIBPOINT_ID AND "
              + "RQA.MOUNTINGORDER_ID = WOL.WORKORDER_ID AND "
              + "PLPD.PRODUCT_ID = WOL.PRODUCT_LINK_ID AND "
              + "PLPD.SIZEDEFINITION_ID =WOL.SIZEDEFINITION_LINK_ID AND "
              + "PLPD.FINISHINGMETHOD_ID =WOL.FINISHINGMETHOD_ID AND "
              + "WOL.WORKORDERLINE_ID = ? ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, mountingOrderLineID);

      rs = stmt.executeQuery();
      // If several rows match, the last one read wins; with no row the method returns null.
      while (rs.next()) {
        long id = rs.getLong(1);
        sdl = new StandardDeliveryLine(id);
        CustomerDeliverySchemePerWeek ds = new CustomerDeliverySchemePerWeek(rs.getLong(2));
        sdl.setDeliveryScheme(ds);
      }
    } catch (SQLException sqle) {
      ExceptionHandlerServer.handle(sqle);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return sdl;
  }

  /*
   * Find the SDL's for the given customer, the product, the size, the fmID from the TempDelStop
   * dates overlapping the overlappingTempDelStop date range
   *
   * Return a list of sdls
   */
  @Override
  public ArrayList getStandardDeliveriesLinesWithoutOverlappingTempDelStop(Transaction trans, long customerID, long productID, long sizeID, long fmID, Date tempDelStopStartDate, Date tempDelStopEndDate, ArrayList overlappingTempDelStop_ids) throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList resultArrayList = null;
    String sqlStatement = null;
    try {
      sqlStatement
              = " select SDL.STANDARDDELIVERYLINE_ID, SDL.STANDARDDELIVERY_ID,  \n"
              + "        SDL.DATEACTIVE, SDL.DATEINACTIVE     \n"
              + "         from  STANDARDDELIVERYLINE SDL  ";

      // The outer join and its NOT IN list are added only for a non-empty id list; an empty NOT IN
      // () would not be valid SQL, so the clause is left out entirely and all matching lines are
      // returned.
      if (overlappingTempDelStop_ids != null && overlappingTempDelStop_ids.size() > 0) {
        sqlStatement += " left outer join temporarydeliverystop tds on tds.standarddeliveryline_id = sdl.standarddeliveryline_id\n"
                + "                                           and tds.temporarydeliverystop_id not in (? ";
        Iterator itVar = overlappingTempDelStop_ids.iterator();
        // The first id's placeholder is already in the opening "(?", so one element is consumed
        // here and each remaining element appends ",?"; three ids give "(? ,? ,? )".
        itVar.next();
        StringBuffer sbSQL = new StringBuffer(sqlStatement);
        while (itVar.hasNext()) {
          itVar.next();
          sbSQL.append(",? ");
        }
        sbSQL.append(" )");
        sqlStatement = sbSQL.toString();
      }

      sqlStatement += "               , STANDARDDELIVERY SD,       \n"
              + "               DISTRIBUTIONPOINT DIP, DEPARTMENT DEP, PRODUCTLISTPERDISTRIBPOINT PLPD \n"
              + "         where  \n"
              + "               SD.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID AND   \n"
              + "               DIP.ACTIVE = 'Y' AND   \n"
              + "               DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID AND   \n"
              + "               DEP.ACTIVE = 'Y' AND         \n"
              + "               DEP.CUSTOMER_ID = ? AND SD.STANDARDDELIVERY_ID = SDL.STANDARDDELIVERY_ID AND  \n"
              + "               SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID AND  \n"
              + "               PLPD.DISTRIBUTIONPOINT_ID = SD.DISTRIBUTIONPOINT_ID AND         \n"
              + "               PLPD.PRODUCT_ID = ? AND PLPD.SIZEDEFINITION_ID = ? AND PLPD.FINISHINGMETHOD_ID = ? AND\n"
              + "               SDL.DATEACTIVE <= ? AND SDL.DATEINACTIVE >= ? \n ";

      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;

      // Id parameters are bound first because their placeholders sit in the join clause, which
      // comes before the WHERE placeholders; idx then continues from the id count, e.g. two ids
      // put customerID at index 3.
      if (overlappingTempDelStop_ids != null && overlappingTempDelStop_ids.size() > 0) {
        long tempDelStopID;
        Iterator itValue = overlappingTempDelStop_ids.iterator();
        while (itValue.hasNext()) {
          // Each element must be a Long; any other type throws a ClassCastException, which the
          // catch below passes to the handler.
          tempDelStopID = ((Long) itValue.next()).longValue();
          stmt.setLong(idx, tempDelStopID);
          idx = idx + 1;
        }
      }

      stmt.setLong(idx++, customerID);
      stmt.setLong(idx++, productID);
      stmt.setLong(idx++, sizeID);
      stmt.setLong(idx++, fmID);
      // A line is returned when its active period overlaps the stop period: it starts on or before
      // the stop's end and ends on or after the stop's start.
      stmt.setDate(idx++, tempDelStopStartDate);
      stmt.setDate(idx++, tempDelStopEndDate);

      rs = stmt.executeQuery();
      resultArrayList = new ArrayList(rs.getFetchSize());
      StandardDeliveryLine sdl;

      while (rs.next()) {
        sdl = new StandardDeliveryLine(rs.getLong(1));
        sdl.setStandardDelivery(new StandardDelivery(rs.getLong(2)));
        sdl.setDateActive(rs.getDate(3));
        sdl.setDateInactive(rs.getDate(4));
        resultArrayList.add(sdl);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return resultArrayList;
  }
}
