package obvatia.dal.customer;

import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.Season;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.AmountPerDayPDHelper;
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
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDStandardDeliveryLine extends PDPOChild<StandardDeliveryLine>
    implements IPDStandardDeliveryLine
{
  private IPDSeason pdSeason;
  private IPDTemporaryDeliveryStop pdTemporaryDeliveryStop;

  /**
   * Returns the summed fixed rent quantities per product and size of the
   * customer's delivery lines that are active on the lost date.
   */
  @Override
  public ArrayList getLinesToRecordLostCustomer(Transaction trans, long customerID, Date lostDate) throws ServerArchipelException
  {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList lines = new ArrayList();
    try {
      String sqlStatement = "select PLPDP.PRODUCT_ID, PRODUCT.CODE, PLPDP.SIZEDEFINITION_ID, SUM(SDL.FIXEDRENTQUANTITY)"
                            + " from STANDARDDELIVERYLINE SDL, PRODUCTLISTPERDISTRIBPOINT PLPDP, DISTRIBUTIONPOINT DIP,"
                            + " DEPARTMENT, PRODUCT"
                            + " where SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID"
                            + " and PLPDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID"
                            + " and SDL.DATEACTIVE <= ?"
                            + " and SDL.DATEINACTIVE > ?"
                            + " and DIP.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID"
                            + " and DEPARTMENT.CUSTOMER_ID = ?"
                            + " and PRODUCT.PRODUCT_ID = PLPDP.PRODUCT_ID"
                            + " and SDL.FIXEDRENTQUANTITY != 0"
                            + " group by PLPDP.PRODUCT_ID, PRODUCT.CODE, PLPDP.SIZEDEFINITION_ID"
                            + " order by PRODUCT.CODE";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setDate(1, lostDate);
      stmt.setDate(2, lostDate);
      stmt.setLong(3, customerID);
      rs = stmt.executeQuery();
      while (rs.next()) {
        StandardDeliveryLine standardDeliveryLine = new StandardDeliveryLine();
        standardDeliveryLine.setProductListPerDistrPoint(new ProductListPerDistributionPoint());
        standardDeliveryLine.getProductListPerDistrPoint().setProduct(new Product(rs.getLong(1)));
        standardDeliveryLine.getProductListPerDistrPoint().getProduct().setCode(rs.getString(2));
        standardDeliveryLine.getProductListPerDistrPoint().setSizeDefinition(new SizeDefinition(rs.getLong(3)));
        // Holds the sum over all matching lines for this product and size, not the quantity of a
        // single line.
        standardDeliveryLine.setFixedRentQuantity(rs.getInt(4));
        lines.add(standardDeliveryLine);
      }
      return lines;
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      // A handled exception yields null rather than an empty list, so callers must tell the two
      // apart.
      return null;
    }
    finally {
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * Returns the amount stored for the standard delivery line on the given day,
   * or 0 when there is none.
   */
  @Override
  public int getAmountForStdDeliveryLine(Transaction trans, long stdDeliveryLine_id, long day_id) throws ServerArchipelException
  {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      String sqlStatement = "select b.amount from standarddeliveryamount b where b.standarddeliveryline_id = ? and b.day_id = ?";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, stdDeliveryLine_id);
      stmt.setLong(2, day_id);
      rs = stmt.executeQuery();
      // A missing row and a stored amount of 0 both give 0.
      if (!rs.next()) return 0;
      return rs.getInt(1);
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return 0;
    }
    finally {
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * Updates standard delivery amounts for average calculation.
   * A dayID of -1 updates the amounts of all days.
   */
  @Override
  public int updateStdDelAmntForAvgCalculation(Transaction trans, long dipID, long prodID, long sizeID, long fmID, int dayID, int amnt, Date date) throws ServerArchipelException
  {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    // One timestamp taken before the update, so every updated row gets the same value.
    Timestamp timestamp = new Timestamp(System.currentTimeMillis());
    try {
      String sqlStatement = new StringBuilder()
                            .append("update standarddeliveryamount set ")
                            .append("standarddeliveryamount.amount        = ?, ")
                            .append("standarddeliveryamount.systemuser_id = ?, ")
                            .append("standarddeliveryamount.timestamp     = ? ")
                            .append("where ").append(dayID != -1 ? " standarddeliveryamount.day_id = ? and " : " ").append(" exists ")
                            .append("(select standarddeliveryline.standarddeliveryline_id ")
                            .append("from standarddeliveryline, productlistperdistribpoint ")
                            .append("where standarddeliveryline.standarddeliveryline_id = ")
                            .append("standarddeliveryamount.standarddeliveryline_id ")
                            .append("and standarddeliveryline.productlistperdistribpoint_id = ")
                            .append("productlistperdistribpoint.productlistperdistribpoint_id ")
                            .append("and standarddeliveryline.dateinactive >= ? ")
                            .append("and standarddeliveryline.dateactive <= ? ")
                            .append("and productlistperdistribpoint.distributionpoint_id = ? ")
                            .append("and productlistperdistribpoint.product_id = ? ")
                            .append("and productlistperdistribpoint.sizedefinition_id = ? ")
                            .append("and productlistperdistribpoint.finishingmethod_id = ?) ").toString();
      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      stmt.setInt(index++, amnt);
      stmt.setLong(index++, trans.getSysUserID());
      stmt.setTimestamp(index++, timestamp);
      // Must stay in step with the condition that builds the SQL, or all later parameters shift by
      // one.
      if (dayID != -1) {
        stmt.setInt(index++, dayID);
      }
      stmt.setDate(index++, date);
      stmt.setDate(index++, date);
      stmt.setLong(index++, dipID);
      stmt.setLong(index++, prodID);
      stmt.setLong(index++, sizeID);
      stmt.setLong(index++, fmID);
      // Returns the number of updated rows; 0 is also returned after a handled exception, so the
      // two cases look the same.
      int noRec = stmt.executeUpdate();
      return noRec;
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return 0;
    }
    finally {
      DbUtils.close(stmt);
    }
  }

  /*
   * Prepares the statement so all route stops of the delivery lines
   * related to the selected legacy product groups can be retrieved
   */
  @Override
  public PreparedStatement prepareStatementRouteStopsForRouteInfoExport(
    Transaction trans, boolean isMer, boolean isSte, String[] legacyCodes) throws Exception
  {
    // A null code array yields no statement; an empty array would produce "IN ( )", which is not
    // valid SQL.
    if (legacyCodes == null) return null;
    String strIn = " (";
    StringBuffer sbIN = new StringBuffer(strIn);
    // Builds one placeholder per code, for example three codes give " (?, ?, ? ) ".
    for (int i = 1; i <= legacyCodes.length; i++)
      sbIN.append("?" + (i < legacyCodes.length ? ", " : " "));
    sbIN.append(") ");
    strIn = sbIN.toString();
    String sqlStatement = new StringBuilder()
                          .append("select pg.legacyproductgroupcode, SDL.STANDARDDELIVERYLINE_ID, SDL.DELIVERYSCHEME_ID, DS.CODE, DS.OFFSETWEEK, DS.FREQUENCY, \n ")
                          .append("       SDL.SEASON_ID, SEASON.CODE, \n ")
                          .append("       PLPD.HOLIDAYUSAGEFACTOR \n ")
                          .append("       , plpd.product_id, p.code, p.productgroup_id, pg.code \n ")
                          .append("       , SDL.DATEACTIVE, SDL.DATEINACTIVE \n ")
                          .append("from standarddeliveryline sdl \n ")
                          .append("       left outer join SEASON  on SDL.SEASON_ID = SEASON.SEASON_ID \n ")
                          .append("       left outer join DELIVERYSCHEME DS on SDL.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID \n ")
                          .append("     , productlistperdistribpoint plpd, product p, productgroup pg, finishingmethod fm \n ")
                          .append("     , DISTRIBUTIONPOINT DIP, DEPARTMENT DEP \n ")
                          .append("where sdl.productlistperdistribpoint_id = plpd.productlistperdistribpoint_id \n ")
                          .append("      and plpd.product_id = p.product_id \n ")
                          .append("      and p.productgroup_id = pg.productgroup_id \n ")
                          .append("      and pg.legacyproductgroupcode IN ").append(strIn).append(" \n ")
                          .append("      and plpd.finishingmethod_id = fm.finishingmethod_id \n ")
                          .append("      and plpd.distributionpoint_id = dip.distributionpoint_id \n ")
                          .append("      and dip.department_id = dep.department_id \n ")
                          .append("      and dep.customer_id = ? \n ")
                          .append(isMer ? " and (pg.active = 'Y' and pg.code = '30') " : " ").append(" \n ")
                          .append(isSte ? " and fm.code not in ('2', '4', '5', 'DEPOT') " : " ").append(" \n ")
                          .append("      and ((sdl.dateactive <= ? and sdl.dateinactive >= ?) \n ")
                          .append("          or \n ")
                          .append("           (sdl.dateactive >= ? and sdl.dateactive <= ?) \n ")
                          .append("          ) ")
                          .append(" order by pg.legacyproductgroupcode, sdl.standarddeliveryline_id ").toString();
    // The caller owns the returned statement and must close it.
    return trans.getConnection().prepareStatement(sqlStatement);
  }

  /*
   * Returns the route stops of the customer, one list per given legacy
   * product group code, in the order of the codes
   */
  @Override
  public ArrayList[] getLinesForRouteInfoExport(Transaction trans, long customerID, Date minDate, Date maxDate, boolean isMer, boolean isSte, String[] legacyCodes) throws ServerArchipelException
  {
    if (legacyCodes == null) return null;
    Connection con = trans.getConnection();
    ResultSet rs = null;
    int noOfCodes = legacyCodes.length;
    ArrayList[] pgList = new ArrayList[noOfCodes];
    // The insert and delete statements are passed along but only loadAll, driven by the select, is
    // used in this method; amounts come back ordered by day number.
    AmountPerDayPDHelper pdDeliverAmount = new AmountPerDayPDHelper(
        "insert into STANDARDDELIVERYAMOUNT( "
      + "STANDARDDELIVERYLINE_ID,DAY_ID,AMOUNT,PREVIOUSAMOUNT,SYSTEMUSER_ID,TIMESTAMP) values ("
      + getParams(6) + ")",
        "delete from STANDARDDELIVERYAMOUNT " +
        "where STANDARDDELIVERYLINE_ID = ? ",
        "select STANDARDDELIVERYAMOUNT.DAY_ID, "
      + "DAY.DAYNUMBER, "
      + "STANDARDDELIVERYAMOUNT.AMOUNT, "
      + "STANDARDDELIVERYAMOUNT.PREVIOUSAMOUNT, "
      + "STANDARDDELIVERYAMOUNT.SYSTEMUSER_ID, "
      + "STANDARDDELIVERYAMOUNT.TIMESTAMP "
      + "from STANDARDDELIVERYAMOUNT, DAY "
      + "where STANDARDDELIVERYAMOUNT.STANDARDDELIVERYLINE_ID = ? "
      + "and STANDARDDELIVERYAMOUNT.DAY_ID = DAY.DAY_ID "
      + " order by DAY.DAYNUMBER ", getSession());

    PreparedStatement stmtRouteStopsForRouteInfoExport = null;
    try {
      stmtRouteStopsForRouteInfoExport = prepareStatementRouteStopsForRouteInfoExport(trans, isMer, isSte, legacyCodes);
      int idx = 1;
      for (int i = 1; i <= noOfCodes; i++)
        stmtRouteStopsForRouteInfoExport.setString(idx++, legacyCodes[i - 1]);
      // Parameter order must match the placeholders built by
      // prepareStatementRouteStopsForRouteInfoExport: first one per legacy code, then the
      // customer, then the four dates. Adding a placeholder there shifts every index here.
      stmtRouteStopsForRouteInfoExport.setLong(idx++, customerID);
      stmtRouteStopsForRouteInfoExport.setDate(idx++, minDate);  //either the line is active on minDate
      stmtRouteStopsForRouteInfoExport.setDate(idx++, minDate);
      stmtRouteStopsForRouteInfoExport.setDate(idx++, minDate);    //OR isActive must be between minDate and maxDate
      stmtRouteStopsForRouteInfoExport.setDate(idx++, maxDate);
      rs = stmtRouteStopsForRouteInfoExport.executeQuery();
      StandardDeliveryLine sdl = null;
      long idds = -1;
      long idSeason = -1;
      String legacyProductGroup = "";
      int counter = 1;
      boolean added = false;
      while (rs.next()) {
        idx = 1;
        legacyProductGroup = rs.getString(idx++);     //1
        sdl = new StandardDeliveryLine(rs.getLong(idx++));  //2
        idds = rs.getLong(idx++);  //3
        // When the delivery scheme join finds nothing, columns 4 to 6 are skipped so idx still
        // points at column 7 for the season.
        if (rs.wasNull()) {
          sdl.setDeliveryScheme(null);
          idx++;      //4
          idx++;      //5
          idx++;      //6
        }
        else {
          sdl.setDeliveryScheme(new CustomerDeliverySchemePerWeek(idds));
          sdl.getDeliveryScheme().setCode(rs.getString(idx++)); //4
          sdl.getDeliveryScheme().setOffsetWeek(rs.getInt(idx++)); //5
          sdl.getDeliveryScheme().setFrequency(rs.getInt(idx++));  //6
        }
        idSeason = rs.getLong(idx++);  //7
        // Without a season, column 8 is skipped to keep idx aligned with column 9.
        if (rs.wasNull()) {
          sdl.setSeason(null);
          idx++;      //8
        }
        else {
          sdl.setSeason(new Season(idSeason));
          sdl.getSeason().setCode(rs.getString(idx++));  //8
          // Season weeks and temporary stops are loaded with one query per row, so export cost
          // grows with the number of delivery lines.
          sdl.getSeason().setAllWeeks(pdSeason.loadAllSeasonWeeks(trans,sdl.getSeason().getID()));
        }
        // The product list per distribution point is built only from selected columns; its ID of
        // -1 marks it as not loaded from its own table.
        sdl.setProductListPerDistrPoint(new ProductListPerDistributionPoint(-1L));
        sdl.getProductListPerDistrPoint().setHolydayUsageFactor(rs.getInt(idx++));  //9
        sdl.setTemporaryDeliveryStops(pdTemporaryDeliveryStop.loadAll(trans, sdl.getID()));
        sdl.getProductListPerDistrPoint().setProduct(new Product(rs.getLong(idx++))); //10
        sdl.getProductListPerDistrPoint().getProduct().setCode(rs.getString(idx++)); //11
        sdl.getProductListPerDistrPoint().getProduct().setProductGroup(new ProductGroup(rs.getLong(idx++)));  //12
        sdl.getProductListPerDistrPoint().getProduct().getProductGroup().setCode(rs.getString(idx++));  //13
        sdl.getProductListPerDistrPoint().getProduct().getProductGroup().setLegacyProductGroupCode(legacyProductGroup);  //1
        sdl.setDateActive(rs.getDate(idx++)); //14
        sdl.setDateInactive(rs.getDate(idx++));  //15
        // A missing inactive date is stored as the maximum date, so later comparisons treat the
        // line as open-ended instead of failing on null.
        if (sdl.getDateInactive() == null)
          sdl.setDateInactive(ABSUtil.getABSMaxDate());
        sdl.setAllAmounts(pdDeliverAmount.loadAll(con, sdl.getID()));

        added = false;
        counter = 1;
        String lpgc = "";
        while (!added && counter <= noOfCodes) {
          lpgc = legacyCodes[counter - 1];
          // Matches a row to a requested code, treating two nulls as equal; the first two
          // conditions keep lpgc.equals from being reached with a null lpgc. A row whose code
          // matches no entry is dropped, and with duplicate codes only the first matching slot
          // receives it.
          if ((legacyProductGroup != null || lpgc == null)
              && (legacyProductGroup == null || lpgc != null)
              && ((lpgc == null && legacyProductGroup == null)
                  || lpgc.equals(legacyProductGroup))
             ) {
            // Slots stay null for codes with no rows, so callers must check each entry for null
            // rather than for an empty list.
            if (pgList[counter - 1] == null)
              pgList[counter - 1] = new ArrayList();
            pgList[counter - 1].add(sdl);
            added = true;
          }
          counter++;
        }
      }
      return pgList;
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      // On failure the lists filled so far are returned, so a caller may receive a partial result
      // rather than null.
      return pgList;
    }
    finally {
      // Statement and result set are closed in separate try blocks so a failure closing one still
      // lets the other close.
      try {
        if (stmtRouteStopsForRouteInfoExport != null)
          stmtRouteStopsForRouteInfoExport.close();
      }
      catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      }
      try {
        DbUtils.close(rs);
      }
      catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      }
    }
  }

  /**
   * Returns the earliest and latest date active of the delivery lines of the
   * distribution point for the transport article, or null when none is found.
   */
  @Override
  public ArrayList getMinMaxDateActiveForExternalRouteOptimizationForGarments(Transaction trans, long distributionPointID, long transportArticleID) throws ServerArchipelException
  {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList result = null;
    try {
      // Aggregates without a group by always return one row, so the result is never null on
      // success; with no lines both dates are null.
      String sqlStatement = "select MIN(sdl.dateactive), MAX(sdl.dateactive) \n " +
                            "from standarddeliveryline sdl, productlistperdistribpoint plpd, standarddelivery sd \n " +
                            "where sdl.productlistperdistribpoint_id = plpd.productlistperdistribpoint_id \n " +
                            "      and plpd.distributionpoint_id = ? " +
                            "      and sdl.standarddelivery_id = sd.standarddelivery_id       and sd.transportarticle_id = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, distributionPointID);
      stmt.setLong(2, transportArticleID);
      rs = stmt.executeQuery();
      if (rs.next()) {
        result = new ArrayList(2);
        result.add(0, rs.getDate(1));
        result.add(1, rs.getDate(2));
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      result = null;
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    return result;
  }

  /**
   * Returns the date active, date inactive and delivery frequency of the
   * currently active delivery line of the distribution point for the product,
   * or null when none is found.
   */
  @Override
  public ArrayList getDateActiveAndInactiveForExternalRouteOptimizationForNonGarments(Transaction trans, long distributionPointID, long productID) throws ServerArchipelException
  {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList result = null;
    try {
      String sqlStatement = "select sdl.dateactive, sdl.dateinactive, ds.frequency\n" +
                            "  from standarddeliveryline       sdl,\n" +
                            "       productlistperdistribpoint plpd,\n" +
                            "       standarddelivery           sd,\n" +
                            "       deliveryscheme ds\n" +
                            " where sdl.productlistperdistribpoint_id =\n" +
                            "       plpd.productlistperdistribpoint_id\n" +
                            "   and plpd.distributionpoint_id = ?\n" +
                            "   and sdl.standarddelivery_id = sd.standarddelivery_id\n" +
                            "   and sdl.dateactive < sysdate\n" +
                            "   and sdl.dateinactive > sysdate\n" +
                            "   and plpd.product_id = ?\n" +
                            "   and sdl.deliveryscheme_id = ds.deliveryscheme_id ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, distributionPointID);
      stmt.setLong(2, productID);
      rs = stmt.executeQuery();

      // Only the first matching line is used when several are active; the order is not defined
      // because there is no order by.
      if (rs.next()) {
        result = new ArrayList(3);
        result.add(0, rs.getDate(1));
        result.add(1, rs.getDate(2));
        // The delivery scheme is inner joined, so lines without a scheme never appear here.
        result.add(2, Integer.valueOf(rs.getInt(3)));
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      result = null;
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    return result;
  }
}
