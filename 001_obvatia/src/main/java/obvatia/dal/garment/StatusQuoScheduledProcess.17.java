package obvatia.dal.garment;

import obvatia.bl.MethodObject;
import obvatia.bl.garment.SQMatInCirculation;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;

public class StatusQuoScheduledProcess extends MethodObject {
   private IPDSQMatInCirculation pdSQMatsInCirculation;

   private String absBEGIN = "abs(";
   private String absEND = ")";
   private boolean checkInvoicedBU = true;
   
   /**
   * Fetch the rent stop and free season sql columns when Oracle is used
   * @return String
   */
   private String getSQMatsInCirculationOracle() {

      // Returns the rentStop and freeSeason select columns for Oracle. The placeholders are bound
      // in order by getBindSQMatsInCirculationOracle, and a wrapped stop range (start week greater
      // than end week) is tested as two halves up to week 53.
      return 
         "       sum(coalesce( \n" +
         "             (select y.fixedrentquantity from standarddeliveryline y \n" +
         "             where y.standarddeliveryline_id = sdl.standarddeliveryline_id and \n" +
         "                   exists (select tds.standarddeliveryline_id from temporarydeliverystop tds \n" +
         "                               where tds.standarddeliveryline_id = y.standarddeliveryline_id and \n" +
         "                                     ((tds.tempstoprentforweek = 'Y' and  \n" +
         "                                       (? between tds.temporarystopstartweek and tds.temporarystopendweek) or \n" +
         "                                       (tds.temporarystopstartweek > tds.temporarystopendweek and ((? <= tds.temporarystopendweek and 0 < ? ) or (temporarystopstartweek <= ? and ? <= 53)))) or \n" +
         "                                      (tds.tempstoprentforyearweek = 'Y' and  \n" +
         "                                       f_isinyearweeklifespan(tds.temporarystopstartyear, tds.tempstopstartweekforyear,  \n" +
         "                                                               ?, ?,  \n" +
         "                                                               tds.temporarystopendyear, tds.tempstopendweekforyear) = 1))) \n" +
         "              ) \n" +
         "       , 0)) +        sum(coalesce( \n" +
         "            (select y.fixedrentquantity * F_GetNoDaysOverlap(tds.startdate, tds.enddate, ?, ?) / 7              from standarddeliveryline y, temporarydeliverystop tds \n" +
         "             where y.standarddeliveryline_id = sdl.standarddeliveryline_id and  tds.standarddeliveryline_id = y.standarddeliveryline_id and \n" +
         " tds.tempstoprentfordate = 'Y' and   F_GetNoDaysOverlap(tds.startdate, tds.enddate, ?, ?) > 0 \n" +
         "              and \n" +
         "                   not exists (select tds.standarddeliveryline_id from temporarydeliverystop tds \n" +
         "                               where tds.standarddeliveryline_id = y.standarddeliveryline_id and \n" +
         "                                     ((tds.tempstoprentforweek = 'Y' and  \n" +
         "                                       (? between tds.temporarystopstartweek and tds.temporarystopendweek) or               (tds.temporarystopstartweek > tds.temporarystopendweek and ((? <= tds.temporarystopendweek and 0 < ? ) or (temporarystopstartweek <= ? and ? <= 53)))) or \n" +
         "                                      (tds.tempstoprentforyearweek = 'Y' and  \n" +
         "                                       f_isinyearweeklifespan(tds.temporarystopstartyear, tds.tempstopstartweekforyear,  \n" +
         "                                                               ?, ?,  \n" +
         "                                                               tds.temporarystopendyear, tds.tempstopendweekforyear) = 1))) \n" +
         "              ) \n" +
         "       , 0)) rentStop, \n" +
         "       sum(coalesce( \n" +
         "             (select  x.fixedrentquantity\n" +
         "  from standarddeliveryline x, seasontype a, season s\n" +
         " where x.standarddeliveryline_id =  sdl.standarddeliveryline_id\n" +
         "  and x.season_id = s.season_id\n" +
         "  and s.seasontype_id = a.seasontype_id \n" +
         "  and a.seasontype_id =  plpc.seasontype_id\n" +
         "  and a.active = 'Y'\n" +
         "  and not exists\n" +
         "  (select * from seasonweek sw\n" +
         "           where sw.season_id = s.season_id\n" +
         "           and sw.weeknumber = ? )                 and  not exists (select tds.standarddeliveryline_id from temporarydeliverystop tds \n" +
         "                               where tds.standarddeliveryline_id = x.standarddeliveryline_id and \n" +
         "                                     ((tds.tempstoprentforweek = 'Y' and  \n" +
         "                                       (? between tds.temporarystopstartweek and tds.temporarystopendweek) or              (tds.temporarystopstartweek > tds.temporarystopendweek and ((? <= tds.temporarystopendweek and 0 < ? ) or (temporarystopstartweek <= ? and ? <= 53))) ) or \n" +
         "                                      (tds.tempstoprentforyearweek = 'Y' and  \n" +
         "                                       f_isinyearweeklifespan(tds.temporarystopstartyear, tds.tempstopstartweekforyear,  \n" +
         "                                                               ?, ?,  \n" +
         "                                                               tds.temporarystopendyear, tds.tempstopendweekforyear) = 1) or                                        (tds.tempstoprentfordate = 'Y' and \n" +
         "                                        F_GetNoDaysOverlap(tds.startdate, tds.enddate, ?, ?) > 0 )) \n" +
         "             )) \n" +
         "       , 0)) freeSeason ";
      }

   /**
   * Bind parameters into the PreparedStatement when Oracle is used
   * @param stmt PreparedStatement
   * @param paramAux int
   * @param sqHeader StatusQuoHeader
   * @param inactivePLPC int
   * @return int
   * @throws SQLException
   */
   private int getBindSQMatsInCirculationOracle(PreparedStatement stmt, int paramAux,
         StatusQuoHeader sqHeader, int inactivePLPC)
   throws SQLException {
      int param = paramAux;
      // The first day follows the default Calendar locale's first day of week, so the date range
      // depends on the server locale.
      Date firstDayOfSQWeek = ABSUtil.getDateFromYearWeekDayClear(sqHeader.getYear(),
            sqHeader.getWeek(), Calendar.getInstance().getFirstDayOfWeek());
      // The week covers seven days inclusive, for example Monday through Sunday with first day
      // plus 6.
      Date lastDayOfSQWeek = ABSUtil.getDatePlusDays(firstDayOfSQWeek, 6);
      // Binding order must match the placeholders in getSQMatsInCirculationOracle exactly. The
      // first block takes five week values (the between test and the wrapped range test), then
      // year and week for f_isinyearweeklifespan.
      stmt.setInt(param++, sqHeader.getWeek());
      stmt.setInt(param++, sqHeader.getWeek());
      stmt.setInt(param++, sqHeader.getWeek());
      stmt.setInt(param++, sqHeader.getWeek());
      stmt.setInt(param++, sqHeader.getWeek());
      stmt.setInt(param++, sqHeader.getYear());
      stmt.setInt(param++, sqHeader.getWeek());
      // The date-based rent stop subquery passes the week's first and last day twice, once for the
      // overlap quantity and once for the "> 0" overlap filter.
      stmt.setDate(param++, firstDayOfSQWeek);
      stmt.setDate(param++, lastDayOfSQWeek);
      stmt.setDate(param++, firstDayOfSQWeek);
      stmt.setDate(param++, lastDayOfSQWeek);
      // Binds the same five week values, then year and week, for the "not exists" clause of the
      // date-based rent stop sum. A week stop or year-week stop there excludes the date stop, so a
      // line is not counted twice.
      stmt.setInt(param++, sqHeader.getWeek());
      stmt.setInt(param++, sqHeader.getWeek());
      stmt.setInt(param++, sqHeader.getWeek());
      stmt.setInt(param++, sqHeader.getWeek());
      stmt.setInt(param++, sqHeader.getWeek());
      stmt.setInt(param++, sqHeader.getYear());
      stmt.setInt(param++, sqHeader.getWeek());
      // The freeSeason column starts with one week number for the seasonweek lookup, then five
      // week values, year and week, and the week's first and last day for its own "not exists"
      // stop test.
      stmt.setInt(param++, sqHeader.getWeek());
      stmt.setInt(param++, sqHeader.getWeek());
      stmt.setInt(param++, sqHeader.getWeek());
      stmt.setInt(param++, sqHeader.getWeek());
      stmt.setInt(param++, sqHeader.getWeek());
      stmt.setInt(param++, sqHeader.getWeek());
      stmt.setInt(param++, sqHeader.getYear());
      stmt.setInt(param++, sqHeader.getWeek());
      stmt.setDate(param++, firstDayOfSQWeek);
      stmt.setDate(param++, lastDayOfSQWeek);
      // Returns the next free parameter index so the caller can keep binding after these columns.
      // This method binds 28 placeholders, so an edit to the SQL text must change both places
      // together.
      return param;
   }

   /**
   * Fetch sql statement when MS Sql is used
   * @return String
   */
   private String getSQMatsInCirculationMSSql() {
      // The MS Sql variant moves the rent stop and free season logic into database functions, so
      // only four placeholders are needed here, compared with 28 for Oracle.
      return
      "" +
         "\t\t\t\tsum(dbo.SQMATSINCIRCULATION_QTYRENTSTOP(sdl.standarddeliveryline_id, ?, ?)) rentStop, \n" +
         "\t\t\t\tsum(dbo.SQMATSINCIRCULATION_QTYFREESEASON(sdl.standarddeliveryline_id, plpc.seasontype_id, ?, ?)) freeSeason \n";
      }

   /**
   * Bind parameters into the PreparedStatement when MS Sql is used
   * @param stmt PreparedStatement
   * @param paramAux int
   * @param sqHeader StatusQuoHeader
   * @param inactivePLPC int
   * @return int
   * @throws SQLException
   */
   private int getBindSQMatsInCirculationMSSql(PreparedStatement stmt, int paramAux,
         StatusQuoHeader sqHeader, int inactivePLPC)
   throws SQLException {
      int param = paramAux;
      // Binds two year and week pairs, one for each database function in
      // getSQMatsInCirculationMSSql, in column order. The inactivePLPC argument is not used here.
      stmt.setInt(param++, sqHeader.getYear());
      stmt.setInt(param++, sqHeader.getWeek());
      stmt.setInt(param++, sqHeader.getYear());
      stmt.setInt(param++, sqHeader.getWeek());
      return param;
   }

   /**
   * Prepare the statement for the SQMatsInCirculation with billing method 3
   * @param conn Connection
   * @param inactivePLPC int
   * @return PreparedStatement
   * @throws Exception
   */
   private PreparedStatement prepareSQMatsInCirculationBillingMethod3(Connection conn, int inactivePLPC)
   throws Exception {
      // The positional placeholders, in order, are the status quo header id, the origin twice, the
      // billing method, two merchandise types, the adjustment date, and the process business unit.
      // The invoice business unit follows only when checkInvoicedBU is set, and two dates follow
      // only when inactivePLPC is 2. Callers must bind in this order.
      String sqlStatement =
         "select dep.customer_id, dep.department_id, plpdp.distributionpoint_id,  \n" +
          "       plpdp.product_id, plpdp.sizedefinition_id, plpdp.finishingmethod_id, \n" +
          "       sum( (case when rqa.sampleitem = 'N' then rqa.quantity else 0 end) ) qtyrented,  \n" +
          "\t\t\t\tsum( (case when rqa.sampleitem = 'Y' then rqa.quantity else 0 end) ) qtysample,  \n" +
          "        (select x.sqmatincirculation_id   \n" +
          "                 from sqmatincirculation x \n" +
          "                 where x.statusquoheader_id = ? and   \n" +
          "                       x.distributionpoint_link_id = plpdp.distributionpoint_id and   \n" +
          "                       x.product_link_id = plpdp.product_id and   \n" +
          "                       x.sizedefinition_link_id = plpdp.sizedefinition_id and   \n" +
          "                       x.finishingmethod_id = plpdp.finishingmethod_id), \n" +
          "       sum( (case when rqa.origin <> ? and rqa.sampleitem = 'N' then rqa.quantity else 0 end) ) qtyrchargeablestock,  \n" +
          "       sum( (case when rqa.origin <> ? and rqa.sampleitem = 'Y' then rqa.quantity else 0 end) ) qtyfreeofcharge  \n" +
          "  from productlistpercustomer plpc, department dep, distributionpoint dip,  \n" +
          "       productlistperdistribpoint plpdp, rentalqtyadjustment rqa, \n" +
          "       product p, productgroup pg, customeractivities ca \n" +
          " where plpc.customer_id = dep.customer_id and \n" +
          "       dep.department_id = dip.department_id and \n" +
          "       dip.distributionpoint_id = plpdp.distributionpoint_id and \n" +
          "       plpc.product_id = plpdp.product_id and \n" +
          "       plpc.sizedefinition_id = plpdp.sizedefinition_id and \n" +
          "       plpc.finishingmethod_id = plpdp.finishingmethod_id and \n" +
          "       plpdp.productlistperdistribpoint_id = rqa.productlistperdistribpoint_id and \n" +
          "       plpdp.product_id = p.product_id and  \n" +
          "       p.productgroup_id = pg.productgroup_id and  \n" +
          "       plpc.customer_id = ca.customer_id and \n" +
          "       " + absBEGIN + "pg.activity_id" + absEND + " = " + absBEGIN + "ca.activity_id" + absEND + " and  " + "\n" +
          "       plpc.billingmethod = ? and  " + "\n" +
          "       plpc.inventorybillingtype = 0 and  " + "\n" +
          "       (p.typeofmerchandise = ? or p.typeofmerchandise = ?) and  " + "\n" +
          "       rqa.adjustmentdate <= ? and " + "\n" +
          "       ca.processbusinessunit_id = ?  " + "\n" +
          (checkInvoicedBU ? "  and ca.invoicebusinessunit_id = ?   " : "") + "\n" +
          (inactivePLPC == 2 ? " and plpc.dateactive <= ? and plpc.dateinactive >= ? " : "") + "\n" +
          "and plpc.dateinactive = (select max(plpc1.dateinactive) from productlistpercustomer plpc1 \n" +
          "                   where plpc1.customer_id = plpc.customer_id\n" +
          "                   and plpc1.product_id = plpc.product_id\n" +
          "                   and plpc1.sizedefinition_id = plpc.sizedefinition_id\n" +
          "                   and plpc1.finishingmethod_id = plpc.finishingmethod_id\n" +
          "                   and plpc1.billingmethod = plpc.billingmethod)\n" +
          "                   and not exists (select 1 from productlistpercustomer plpc1 \n" +
          "                   where plpc1.customer_id = plpc.customer_id\n" +
          "                   and plpc1.product_id = plpc.product_id\n" +
          "                   and plpc1.sizedefinition_id = plpc.sizedefinition_id\n" +
          "                   and plpc1.finishingmethod_id = plpc.finishingmethod_id\n" +
          "                   and plpc1.dateinactive > plpc.dateinactive)\n" +
          " group by dep.customer_id, dep.department_id, plpdp.distributionpoint_id,  " + "\n" +
          "       plpdp.product_id, plpdp.sizedefinition_id, plpdp.finishingmethod_id  ";
      // The statement is returned unbound, and the caller owns it and must close it.
      return conn.prepareStatement(sqlStatement);
      }

   /**
   * Update the Variation fields of the SQMatsInCirculation table
   * @param trans Transaction
   * @param sqHeader StatusQuoHeader
   * @throws ServerArchipelException
   */
   private void updateVariationSQMatsInCirculation(Transaction trans, StatusQuoHeader sqHeader)
   throws ServerArchipelException {
      Connection conn = trans.getConnection();
      PreparedStatement stmt = null;
      PreparedStatement stmtCurrAndPrev = null;
      PreparedStatement stmtPrev = null;
      PreparedStatement stmtCurr = null;
      PreparedStatement stmtUpd = null;
      ResultSet rs = null;
      ResultSet rsCurrAndPrev = null;
      ResultSet rsPrev = null;
      ResultSet rsCurr = null;
      SQMatInCirculation sq = new SQMatInCirculation();
      boolean oldSQHeaderFound = false;
      long oldSQHeaderID = 0;
      try {
         stmtUpd = conn.prepareStatement(
            "update SQMATINCIRCULATION " +
            "\tset  VARIATIONQTYRENTED = ?,  " +
            "\t\t\t VARIATIONQTYFREESEASON = ?,   " +
            "\t\t\t VARIATIONQTYRENTSTOP = ? ,       VARIATIONQTYSAMPLE = ? ,       systemuser_id = ?, timestamp = ? " +
            "\twhere SQMATINCIRCULATION_ID = ?");
         // Finds the most recent other status quo header of the same type and business unit(s),
         // newest by statusquodate first. Only the first row is read.
         stmt = conn.prepareStatement(
            "select x.statusquoheader_id from statusquoheader x " +
            "\twhere x.statusquoheader_id != ? and " +
            "\t\t\t\tx.processbusinessunit_id = ? and  " +
            (checkInvoicedBU ? " x.invoicebusinessunit_id = ? and  " : "") +
            "\t\t\t\tx.statusquotype = ? " +
            "\torder by x.statusquodate desc");
         // The header's own id is excluded, so a rerun never compares the header with itself.
         stmt.setLong(1, sqHeader.getID());
         stmt.setLong(2, sqHeader.getProcessBusinessUnit().getID());
         // The parameter index shifts by one depending on checkInvoicedBU, which has to match the
         // optional clause in the SQL above.
         int idx = 3;
         if (checkInvoicedBU) {
            stmt.setLong(idx++, sqHeader.getInvoiceBusinessUnit().getID());
         }
         stmt.setInt(idx++, sqHeader.getStatusQuoType());
         rs = stmt.executeQuery();
         oldSQHeaderFound = false;
         try {
            // An empty result means this is the first status quo for the business unit. The
            // exception only steers into the else branch, where the variation equals the full
            // quantity.
            if (!rs.next()) {
               throw new ExhaustedResultSetException("No Old SQHeader Found");
            }
            oldSQHeaderID = rs.getLong(1);
            oldSQHeaderFound = true;
         }
         catch (ExhaustedResultSetException erse){
            // no previous status quo header
         }
         catch (Exception erse){
            ExceptionHandlerServer.handle(erse);
         }
         // Calculate the Variation Quantities
         if (oldSQHeaderFound) {
            // When a previous header exists, the variations are worked out in three passes: rows
            // present in both headers, rows only in the previous one, and rows only in the current
            // one.
            stmtCurrAndPrev = prepareVariationSQMatsCurrentAndPrevious(conn);
            stmtPrev = prepareVariationSQMatsPrevious(conn);
            stmtCurr = prepareVariationSQMatsCurrent(conn);
            stmtCurrAndPrev.setLong(1, sqHeader.getID());
            stmtCurrAndPrev.setLong(2, oldSQHeaderID);
            rsCurrAndPrev = stmtCurrAndPrev.executeQuery();
            try {
               while (rsCurrAndPrev.next()) {
                  // Columns 2 to 5 hold the variation values for rented, free season, rent stop
                  // and sample, and column 1 is the row to update. The order must match the SET
                  // list of stmtUpd.
                  stmtUpd.setLong(1, rsCurrAndPrev.getLong(2));
                  stmtUpd.setLong(2, rsCurrAndPrev.getLong(3));
                  stmtUpd.setLong(3, rsCurrAndPrev.getLong(4));
                  stmtUpd.setLong(4, rsCurrAndPrev.getLong(5));
                  // Each update stamps the transaction's user and the current time.
                  stmtUpd.setLong(5, trans.getSysUserID());
                  stmtUpd.setTimestamp(6, new Timestamp(System.currentTimeMillis()));
                  stmtUpd.setLong(7, rsCurrAndPrev.getLong(1));
                  stmtUpd.executeUpdate();
               }
            }
            catch (Exception erse){
               ExceptionHandlerServer.handle(erse);
            }
            // Note that the order of the ids is reversed here (old first, current second) compared
            // with the other two queries.
            stmtPrev.setLong(1, oldSQHeaderID);
            stmtPrev.setLong(2, sqHeader.getID());
            rsPrev = stmtPrev.executeQuery();
            try {
               while (rsPrev.next()) {
                  // The same sq object is reused for every row, and loadInfo refills it from the
                  // stored row of the previous header.
                  sq.setID(rsPrev.getLong(1));
                  pdSQMatsInCirculation.loadInfo(trans, sq);         
                  sq.setStatusQuoHeader(sqHeader);
                  // A row that disappeared since the previous header is carried into the current
                  // header with zero quantities and a negative variation. For example, 12 rented
                  // before gives qty 0 and variation -12.
                  sq.setVariationQtyRented(-sq.getQtyRented());
                  sq.setQtyRented(0);
                  sq.setVariationQtyFreeSeason(-sq.getQtyFreeSeason());
                  sq.setQtyFreeSeason(0);
                  sq.setVariationQtyRentStop(-sq.getQtyRentStop());
                  sq.setQtyRentStop(0);
                  sq.setVariationQtySample(-sq.getQtySample());
                  sq.setQtySample(0);
                  try {
                     pdSQMatsInCirculation.createInfo(trans, sq);
                  }
                  catch (UniqueConstrainedException uce) {
                     // sq is replaced here by the duplicate record, so later iterations keep using
                     // this object until loadInfo refills it.
                     sq = pdSQMatsInCirculation.getDuplicateRecord(trans, sq);
                     sq.setStatusQuoHeader(sqHeader);
                     sq.setVariationQtyRented(-sq.getQtyRented());
                     sq.setQtyRented(0);
                     sq.setVariationQtyFreeSeason(-sq.getQtyFreeSeason());
                     sq.setQtyFreeSeason(0);
                     sq.setVariationQtyRentStop(-sq.getQtyRentStop());
                     sq.setQtyRentStop(0);
                     sq.setVariationQtySample(-sq.getQtySample());
                     sq.setQtySample(0);
                     pdSQMatsInCirculation.storeInfo(trans, sq);
                  }
               }
            }
            catch (ExhaustedResultSetException erse){
            }
            catch (Exception erse){
               ExceptionHandlerServer.handle(erse);
            }
            // This pass runs after the previous-only rows have been inserted, so it may also pick
            // up those rows, depending on the query.
            stmtCurr.setLong(1, sqHeader.getID());
            stmtCurr.setLong(2, oldSQHeaderID);
            rsCurr = stmtCurr.executeQuery();
            try {
               while (rsCurr.next()) {
                  stmtUpd.setLong(1, rsCurr.getLong(2));
                  stmtUpd.setLong(2, rsCurr.getLong(3));
                  stmtUpd.setLong(3, rsCurr.getLong(4));
                  stmtUpd.setLong(4, rsCurr.getLong(5));
                  stmtUpd.setLong(5, trans.getSysUserID());
                  stmtUpd.setTimestamp(6, new Timestamp(System.currentTimeMillis()));
                  stmtUpd.setLong(7, rsCurr.getLong(1));
                  stmtUpd.executeUpdate();
               }
            }
            catch (Exception erse){
               ExceptionHandlerServer.handle(erse);
            }
         }
         else {
            // With no earlier header, every row's variation equals its current quantity. For
            // example, 8 rented gives variation 8.
            stmtCurr = conn.prepareStatement(
               "select sqmatincirculation_id from sqmatincirculation " + 
               " where statusquoheader_id = ?");
            stmtCurr.setLong(1, sqHeader.getID());
            rsCurr = stmtCurr.executeQuery();
            try {
               while (rsCurr.next()) {
                  sq.setID(rsCurr.getLong(1));
                  pdSQMatsInCirculation.loadInfo(trans, sq);
                  sq.setVariationQtyRented(sq.getQtyRented());
                  sq.setVariationQtyFreeSeason(sq.getQtyFreeSeason());
                  sq.setVariationQtyRentStop(sq.getQtyRentStop());
                  sq.setVariationQtySample(sq.getQtySample());
                  pdSQMatsInCirculation.storeInfo(trans, sq);
               }
            }
            catch (ExhaustedResultSetException erse){
            }
            catch (Exception erse){
               ExceptionHandlerServer.handle(erse);
            }
         }
      }
      catch (Exception ex) {
         // Errors are passed to ExceptionHandlerServer instead of being rethrown here. Whether the
         // caller sees a failure depends on that handler.
         ExceptionHandlerServer.handle(ex);
      }
      finally {
         // Errors while closing are swallowed, so closing one resource failing does not hide the
         // original outcome. A failure on an earlier close does skip the later ones.
         try{
            DbUtils.close(rs);
            if (rsCurrAndPrev != null) rsCurrAndPrev.close();
            if (rsPrev != null) rsPrev.close();
            if (rsCurr != null) rsCurr.close();
            DbUtils.close(stmt);
            if (stmtUpd != null) stmtUpd.close();
            if (stmtCurrAndPrev != null) stmtCurrAndPrev.close();
            if (stmtPrev != null) stmtPrev.close();
            if (stmtCurr != null) stmtCurr.close();
         }
         catch (Exception ef) {
         }
      }
   }

}
