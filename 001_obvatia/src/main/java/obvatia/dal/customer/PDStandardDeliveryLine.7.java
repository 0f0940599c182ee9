package obvatia.dal.customer;
import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.Season;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.dal.AmountPerDayPDHelper;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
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
public final class PDStandardDeliveryLine extends PDPOChild<StandardDeliveryLine> implements IPDStandardDeliveryLine {

    private IPDDeliveryScheme pdDeliveryScheme;

    private IPDSeason pdSeason;
    
    /**
     * Retrieves from DB the number of standard delivery lines where the given
     * ProductListPerDistribPoint is used.
     *
     * @param trans the <code>Transaction</code> object
     * @param plpdpID the id of the ProductListPerDistribPoint.
     * @throws ServerArchipelException if no data is found in DB
     */
    @Override
    public int getLineCountPerPLPDP(final Transaction trans, final long plpdpID)
            throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement
                    = "select COUNT(*) "
                    + "from STANDARDDELIVERYLINE SDL "
                    + "where PRODUCTLISTPERDISTRIBPOINT_ID = ?";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, plpdpID);

            // execute query
            rs = stmt.executeQuery();

            // if data in DB found
            if (rs.next()) {
                // COUNT(*) always returns exactly one row, so the else branch is reached only if
                // the driver behaves unusually.
                return rs.getInt(1);
            } else {
                throw new ExhaustedResultSetException(
                        getResourceBundle().getString("No_data_found"));
            }
        } catch (Exception e) {
            // Errors are passed to the handler and 0 is returned, unless the handler itself
            // throws.
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Retrieves from DB all active for storage PO objects for the given input
     * parameters
     *
     * @param trans the <code>Transaction</code> object
     * @param customerId the id of the customer
     * @param productId the id of the product
     * @param sizeDefinitionId the id of the size definition
     * @return <code>ArrayList</code> a list of all the found objects. If no
     * objects found, null is returned.
     * @exception ServerArchipelException if a database error occurs
     */
    @Override
    public ArrayList getAllActiveForStorageScan(Transaction trans,
            long customerId, long productId, long sizeDefinitionId)
            throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;

        ArrayList al = null;

        // This helper holds the insert, delete and select statements for STANDARDDELIVERYAMOUNT.
        // Only its loadAll is used here. It returns the daily amounts ordered by DAY.DAYNUMBER.
        AmountPerDayPDHelper pdDeliverAmount = new AmountPerDayPDHelper(
                "insert into " + "STANDARDDELIVERYAMOUNT("
                + " STANDARDDELIVERYLINE_ID,"
                + "DAY_ID,"
                + "AMOUNT,"
                + "PREVIOUSAMOUNT,"
                + "SYSTEMUSER_ID,"
                + "TIMESTAMP) "
                + "values (" + getParams(6) + ")",
                "delete " + "from " + "STANDARDDELIVERYAMOUNT "
                + "where " + "STANDARDDELIVERYLINE_ID = ? ",
                "select " + "STANDARDDELIVERYAMOUNT.DAY_ID, "
                + "DAY.DAYNUMBER, "
                + "STANDARDDELIVERYAMOUNT.AMOUNT, "
                + "STANDARDDELIVERYAMOUNT.PREVIOUSAMOUNT, "
                + "STANDARDDELIVERYAMOUNT.SYSTEMUSER_ID, "
                + "STANDARDDELIVERYAMOUNT.TIMESTAMP "
                + "from STANDARDDELIVERYAMOUNT, DAY "
                + "where " + "STANDARDDELIVERYAMOUNT.STANDARDDELIVERYLINE_ID = ? "
                + "and STANDARDDELIVERYAMOUNT.DAY_ID = DAY.DAY_ID  "
                + "order by DAY.DAYNUMBER ", getSession());
        try {
            sqlStatement =
                    "select b.standarddeliveryline_id, ds.deliveryscheme_id " +
                    "from standarddeliveryline b " +
                    "left outer join deliveryscheme ds on b.deliveryscheme_id = ds.deliveryscheme_id, " +
                    "productlistperdistribpoint c, " +
                    "department e, " +
                    "distributionpoint d " +
                    "where b.productlistperdistribpoint_id = c.productlistperdistribpoint_id " +
                    "and c.distributionpoint_id = d.distributionpoint_id " +
                    "and d.department_id = e.department_id " +
                    "and e.customer_id = ? " +
                    "and c.product_id = ? " +
                    "and c.sizedefinition_id = ? " +
                    "and b.dateactive <= ? " +
                    "and b.dateinactive >= ? " +
                    "order by ds.frequency ";

            // prepare
            stmt = con.prepareStatement(sqlStatement);

            // set parameters
            stmt.setLong(1, customerId);
            stmt.setLong(2, productId);
            stmt.setLong(3, sizeDefinitionId);
            // The same current date fills both bounds, so only lines active today are returned.
            // Both bounds are inclusive.
            stmt.setDate(4, new Date(System.currentTimeMillis()));
            stmt.setDate(5, new Date(System.currentTimeMillis()));

            // execute query
            rs = stmt.executeQuery();

            // Rows are ordered by the scheme frequency. Lines without a scheme come from the left
            // join with a null frequency, and where they sort depends on the database.
            while (rs.next()) {
                StandardDeliveryLine sdl = new StandardDeliveryLine(
                        rs.getLong(1));

                // A null DELIVERYSCHEME_ID from the outer join leaves the line without a scheme.
                // wasNull has to be checked right after getLong, because getLong returns 0 for
                // null.
                long id_delivery_scheme = rs.getLong(2);
                if (!rs.wasNull()) {
                    sdl.setDeliveryScheme(
                            new CustomerDeliverySchemePerWeek(id_delivery_scheme));
                    pdDeliveryScheme.loadInfo(trans, sdl.getDeliveryScheme());
                }

                // set all daily amounts
                sdl.setAllAmounts(pdDeliverAmount.loadAll(con, sdl.getID()));
                // The list is created only on the first row, so the method returns null rather
                // than an empty list when nothing is found.
                if (al == null) {
                    al = new ArrayList();
                }

                al.add(sdl);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // If a row fails, the lines already collected are still returned, so the caller can
            // receive a partial list.
            return al;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Calculates the standard amount to be delivered for the given input
     * parameters on the given date.
     *
     * @param trans the <code>Transaction</code> object
     * @param distributionPointId the id of the distributionPoint
     * @param productId the id of the product
     * @param sizeDefinitionId the id of the sizeDefinition
     * @param finishingMethod the id of the finishingMethod
     * @param date the date for which you want to get the standard amount
     */
    @Override
    public int getStandardAmount(Transaction trans, long distributionPointId,
            long productId, long sizeDefinitionId, long finishingMethodId,
            Date date, boolean applyHolidayFactor)
            throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        DeliverySchemeProcedures delSchemeProcedures = null;

        try {
            delSchemeProcedures = new DeliverySchemeProcedures();
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(
                    ex, "Cannot create DeliverySchemeProcedures");
        }

        try {
            String sqlStatement
                    = "select "
                    + "SDL.STANDARDDELIVERYLINE_ID, "
                    + "SDL.DELIVERYSCHEME_ID, "
                    + "DS.CODE, "
                    + "DS.OFFSETWEEK, "
                    + "DS.FREQUENCY, "
                    + "SDL.SEASON_ID, "
                    + "SEASON.CODE, "
                    + "PLPDP.HOLIDAYUSAGEFACTOR, "
                    + "SDA.AMOUNT "
                    + "from STANDARDDELIVERYLINE SDL "
                    + " left outer join SEASON "
                    + " on SDL.SEASON_ID = SEASON.SEASON_ID "
                    + " left outer join DELIVERYSCHEME DS on SDL.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID "
                    + ", PRODUCTLISTPERDISTRIBPOINT PLPDP, "
                    + "DISTRIBUTIONPOINT DIP, "
                    + "DEPARTMENT DEP, "
                    + "STANDARDDELIVERYAMOUNT SDA, "
                    + "CUSTOMERDELIVERYSCHEME CDS "
                    + "where SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID "
                    + "AND PLPDP.DISTRIBUTIONPOINT_ID = ? "
                    + "AND PLPDP.PRODUCT_ID = ? "
                    + "AND PLPDP.SIZEDEFINITION_ID = ? "
                    + "AND PLPDP.FINISHINGMETHOD_ID = ? "
                    + "AND SDL.STANDARDDELIVERYLINE_ID = SDA.STANDARDDELIVERYLINE_ID "
                    + "AND SDA.DAY_ID = ? "
                    + "AND SDL.DATEACTIVE <= ? "
                    + "AND SDL.DATEINACTIVE >= ? "
                    + "AND SDL.PRODUCTLISTPERCUSTOMER_ID is NOT NULL "
                    + "AND PLPDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID "
                    + "AND DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID "
                    + "AND DEP.CUSTOMER_ID = CDS.CUSTOMER_ID "
                    + "AND CDS.DELIVERYSCHEME_ID = SDL.DELIVERYSCHEME_ID "
                    + "AND CDS.DAY_ID = SDA.DAY_ID "
                    + "AND not exists (select 1 from temporarydeliverystop ws "
                    + "            where ws.standarddeliveryline_id = SDL.standarddeliveryline_id and "
                    + "                  ((ws.temporarystopstartweek <= ws.temporarystopendweek and "
                    + "                   ? between ws.temporarystopstartweek and ws.temporarystopendweek) or "
                    + "                  (ws.temporarystopstartweek > ws.temporarystopendweek and "
                    + "                   (? > ws.temporarystopstartweek or ? < ws.temporarystopendweek)))) "
                    // temporary stops spanning year boundaries
                    + "and not exists (select 1 from temporarydeliverystop yws "
                    + "            where yws.standarddeliveryline_id = SDL.standarddeliveryline_id and "
                    + "                  ((? = yws.temporarystopstartyear and ? >= yws.tempstopstartweekforyear) or ? > yws.temporarystopstartyear) and "
                    + "                  ((? = yws.temporarystopendyear and ? <= yws.tempstopendweekforyear) or ? < yws.temporarystopendyear))";

            // prepare
            stmt = con.prepareStatement(sqlStatement);

            // set parameters
            stmt.setLong(1, distributionPointId);
            stmt.setLong(2, productId);
            stmt.setLong(3, sizeDefinitionId);
            stmt.setLong(4, finishingMethodId);
            // Day filter uses the application's own day-of-week numbering from ABSUtil, matching
            // SDA.DAY_ID and CDS.DAY_ID, so only amounts for the weekday of the given date are
            // summed.
            stmt.setInt(5, ABSUtil.getABSDayOfWeek(date));
            stmt.setDate(6, date);
            stmt.setDate(7, date);
            // Parameters 8 to 10 feed the first temporary-stop check. For a stop within one year
            // (start week <= end week), a week between the two bounds excludes the line. For a
            // stop that wraps the year end (start week > end week), a week after the start or
            // before the end excludes it. For example, start 50 and end 3 excludes week 52 and
            // week 2 but not week 10.
            stmt.setInt(8, ABSUtil.getWeekNumber(date));
            stmt.setInt(9, ABSUtil.getWeekNumber(date));
            stmt.setInt(10, ABSUtil.getWeekNumber(date));

            // Parameters 11 to 16 feed the year-aware stop check in the same order as the
            // placeholders. The year of the week is used rather than the calendar year, so a
            // late-December date that falls in week 1 is compared against the following year.
            stmt.setInt(11, ABSUtil.getYearNumberOfWeek(date));
            stmt.setInt(12, ABSUtil.getWeekNumber(date));
            stmt.setInt(13, ABSUtil.getYearNumberOfWeek(date));
            stmt.setInt(14, ABSUtil.getYearNumberOfWeek(date));
            stmt.setInt(15, ABSUtil.getWeekNumber(date));
            stmt.setInt(16, ABSUtil.getYearNumberOfWeek(date));

            // execute query
            rs = stmt.executeQuery();

            int amount = 0;

            while (rs.next()) {
                StandardDeliveryLine sdl = new StandardDeliveryLine(rs.getLong(1));

                long deliverySchemeId = rs.getLong(2);
                if (rs.wasNull()) {
                    sdl.setDeliveryScheme(null);
                } else {
                    sdl.setDeliveryScheme(
                            new CustomerDeliverySchemePerWeek(deliverySchemeId));
                    sdl.getDeliveryScheme().setCode(rs.getString(3));
                    sdl.getDeliveryScheme().setOffsetWeek(rs.getInt(4));
                    sdl.getDeliveryScheme().setFrequency(rs.getInt(5));
                }
                // When DeliverySchemeProcedures could not be built, every row counts and the week
                // test is skipped. Otherwise only rows whose scheme delivers in this week count.
                // The SQL joins DELIVERYSCHEME through CUSTOMERDELIVERYSCHEME on
                // SDL.DELIVERYSCHEME_ID, so a null scheme id gives no row and getDeliveryScheme()
                // is set here.
                if ((delSchemeProcedures == null) ||
                    (DeliverySchemeProcedures.isWeekDeliveryWeek(
                        ABSUtil.getYearNumberOfWeek(date), ABSUtil.getWeekNumber(
                        date), sdl.getDeliveryScheme().getFrequency(),
                        sdl.getDeliveryScheme().getOffsetWeek()) == true)) {
                    long idSeason = rs.getLong(6);
                    if (rs.wasNull()) {
                        sdl.setSeason(null);
                    } else {
                        sdl.setSeason(new Season(idSeason));
                        sdl.getSeason().setCode(rs.getString(7));
                        sdl.getSeason().setAllWeeks(pdSeason.loadAllSeasonWeeks(
                                trans, sdl.getSeason().getID()));
                        // A season limits the line to its listed weeks. Rows whose week is not in
                        // the season add nothing to the total. A line without a season applies in
                        // every week.
                        if (date != null) {
                            if (!sdl.getSeason().containsWeek(
                                    ABSUtil.getWeekNumber(date))) {
                                continue;
                            }
                        }
                    }

                    // The id -1 marks a holder object that only carries the holiday usage factor
                    // read in this query. It does not stand for a loaded record.
                    sdl.setProductListPerDistrPoint(new ProductListPerDistributionPoint(-1L));
                    sdl.getProductListPerDistrPoint().setHolydayUsageFactor(rs.getInt(8));

                    int cAmount = rs.getInt(9);

                    // The holiday factor is a percentage and the result is rounded up. For
                    // example, an amount of 7 with a factor of 50 gives 3.5, which becomes 4, and
                    // a factor of 100 leaves the amount unchanged.
                    if (applyHolidayFactor) {
                        cAmount = (int)ABSUtil.roundUp(((double)cAmount *
                                sdl.getProductListPerDistrPoint().
                                getHolydayUsageFactor()) / (double)100);
                    }

                    // Several active lines can match the same distribution point, product, size,
                    // finishing method and day. Their amounts are added together.
                    amount += cAmount;
                }
            }
            // The result is 0 when no row matches, and also when every row is filtered out by week
            // or season.
            return amount;
        } catch (Exception e) {
            // On any failure the handler is called and 0 is returned, so a caller cannot tell a
            // failure apart from having nothing to deliver.
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Retrieves from DB the total amount of all standard delivery amounts for
     * all standard delivery lines, connected to the given Product list per
     * Distribution point for the next week and day
     *
     * @param trans the <code>Transaction</code> object
     * @param productListPerDistribPointID the id of the
     * ProductListPerDistribPoint
     * @return the total amount of deliveries
     * @throws ServerArchipelException if no data is found in DB
     */
    @Override
    public int getQtyToBeDeliveredForInscan(
            Transaction trans, long productListPerDistribPointID)
            throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // A line counts only if it is active today and its end date falls strictly after the date
        // 7 days from now.
        Date today = new Date(System.currentTimeMillis());

        try {
            String sqlStatement
                    = "select sum(b.amount) "
                    + "from standarddeliveryline a, standarddeliveryamount b "
                    + "where a.productlistperdistribpoint_id = ? "
                    + "and a.standarddeliveryline_id = b.standarddeliveryline_id "
                    + "and a.dateactive <= ? "
                    + "and a.dateinactive > ?";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, productListPerDistribPointID);
            stmt.setDate(2, today);
            stmt.setDate(3, ABSUtil.getDatePlusDays(today, 7));
            rs = stmt.executeQuery();

            // SUM over no rows still returns one row holding null, and getInt turns that null into
            // 0.
            if (!rs.next()) {
                return 0;
            } else {
                return rs.getInt(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Fetches the object from the DB.
     *
     * @param trans the <code>Transaction</code> object
     * @param distributionPointId the id of the distributionPoint
     * @param productId the id of the product
     * @param sizeDefinitionId the id of the sizeDefinition
     * @param finishingMethod the id of the finishingMethod
     * @param date the date on which the line has to be active
     */
    @Override
    public StandardDeliveryLine getStandardDeliveryLine(Transaction trans,
            long distributionPointId,
            long productId,
            long sizeDefinitionId,
            long finishingMethodId,
            Date date) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement
                    = "select "
                    + "SDL.STANDARDDELIVERYLINE_ID "
                    + "from STANDARDDELIVERYLINE SDL, "
                    + "PRODUCTLISTPERDISTRIBPOINT PLPDP "
                    + "where SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID "
                    + "AND PLPDP.DISTRIBUTIONPOINT_ID = ? "
                    + "AND PLPDP.PRODUCT_ID = ? "
                    + "AND PLPDP.SIZEDEFINITION_ID = ? "
                    + "AND PLPDP.FINISHINGMETHOD_ID = ? "
                    + "AND SDL.DATEACTIVE <= ? "
                    + "AND SDL.DATEINACTIVE >= ? ";

            // prepare
            stmt = con.prepareStatement(sqlStatement);

            // set parameters
            stmt.setLong(1, distributionPointId);
            stmt.setLong(2, productId);
            stmt.setLong(3, sizeDefinitionId);
            stmt.setLong(4, finishingMethodId);
            stmt.setDate(5, date);
            stmt.setDate(6, date);

            // execute query
            rs = stmt.executeQuery();

            int amount = 0;

            // Only the first matching row is used. If several lines are active on the date, which
            // one is returned depends on the database's row order.
            if (rs.next()) {
                StandardDeliveryLine sdl = new StandardDeliveryLine(rs.getLong(1));
                loadInfo(trans, sdl);
                return sdl;
            } else {
                return null;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Returns the matching line whose DATEACTIVE is the latest. The inactive date must be strictly
     * after the given date. The active date is checked only when checkAlsoDateActive is true.
     * Returns null when nothing matches or an error occurs.
     */
    @Override
    public StandardDeliveryLine getStandardDeliveryLine(Transaction trans,
            long productListPerDistributionPointID,
            Date date,
            boolean checkAlsoDateActive) throws ServerArchipelException {
        Connection con = trans.getConnection();

        PreparedStatement stmt = null;

        ResultSet rs = null;
        try {
            String sqlStatement
                    = "select sdl.standarddeliveryline_id\n"
                    + "  from standarddeliveryline sdl\n"
                    + getSQLWhereForProductConversionProcessing(checkAlsoDateActive)
                    + " order by sdl.dateactive desc";

            // prepare
            stmt = con.prepareStatement(sqlStatement);

            // set parameters
            int idx = 1;
            // The parameter order must match the shared WHERE clause: the id first, then the
            // inactive-date bound, then the optional active-date bound.
            stmt.setLong(idx++, productListPerDistributionPointID);
            stmt.setDate(idx++, date);

            if (checkAlsoDateActive) {
                stmt.setDate(idx++, date);
            }

            // execute query
            rs = stmt.executeQuery();

            if (rs.next()) {
                StandardDeliveryLine sdl = new StandardDeliveryLine(rs.getLong(1));
                load(trans, sdl);
                return sdl;
            } else {
                return null;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * This WHERE clause is shared by the select and the update. Placeholders come in this order:
     * the id, the date for DATEINACTIVE > ?, and then, only when checkAlsoDateActive is true, the
     * date for DATEACTIVE <= ?. Every caller must bind them in that order after its own
     * parameters.
     */
    private String getSQLWhereForProductConversionProcessing(boolean checkAlsoDateActive) {
        return " where sdl.productlistperdistribpoint_id = ?\n" +
               "   and sdl.dateinactive > ?\n" +
               (checkAlsoDateActive ? "   and sdl.dateactive <= ?\n" : "");
    }

    /**
     * Used for updating the Date Inactive field when performing conversion for
     * all affected Standard Delivery Lines
     *
     * @param trans the <code>Transaction</code> object
     * @param dateInactiveForUpdate The update value for all records which have
     * Date Inactive after dateForCheck.
     * @param productListPerDistributionPointID the id of the
     * ProductListPerDistribPoint
     * @param dateForCheck check the date for optimizing that only needed
     * records to be updated
     * @throws ServerArchipelException if problem occurs
     */
    @Override
    public void updateDateInactiveOnStandardDeliveryLines(
            Transaction trans, long productListPerDistributionPointID,
            Date dateForCheck, boolean checkAlsoDateActive,
            Date dateInactiveForUpdate)
            throws ServerArchipelException {
        Connection con = trans.getConnection();

        PreparedStatement stmt = null;

        try {
            String sqlStatement
                    = "update standarddeliveryline sdl\n"
                    + "   set sdl.dateinactive = ?,\n"
                    + "       sdl.systemuser_id = ?,\n"
                    + "       sdl.timestamp = ?\n"
                    + getSQLWhereForProductConversionProcessing(checkAlsoDateActive);

            // prepare
            stmt = con.prepareStatement(sqlStatement);

            // set parameters StandardDeliveryLine
            int idx = 1;
            // The three SET parameters come before the WHERE parameters because of their position
            // in the statement text. The same dateForCheck fills both date bounds.
            stmt.setDate(idx++, dateInactiveForUpdate);
            stmt.setLong(idx++, trans.getSysUserID());
            stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(idx++, productListPerDistributionPointID);
            stmt.setDate(idx++, dateForCheck);

            if (checkAlsoDateActive) {
                stmt.setDate(idx++, dateForCheck);
            }

            // Any number of rows may be updated, including none. No count is checked, and the
            // commit is left to the transaction.
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);

        } finally {
            DbUtils.close(stmt);
        }
    }
    /**
     * Find StandardDeliveryLines by FreeOfCharge > 0
     *
     * @param trans the transaction object
     * @param productID the ID of the product that will be used for reading
     * carrying out the search
     * @param sizeDefID the ID of the size definition
     * @param finishingMethodID the ID of the finishing method
     * @param costCenterID the ID of the cost center
     * @param distributionPointID the ID of the used Distibution point
     * @return a list of the found standard delivery lines
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList getSDLinesWithFreeOfCharge(Transaction trans,
                                                long productID,
                                                long sizeDefID,
                                                long finishingMethodID,
                                                long costCenterID,
                                                long distributionPointID,
                                                Date endDate,
                                                int invoiceFrequencyID) throws
            ServerArchipelException {
        Connection con = trans.getConnection();

        PreparedStatement stmt = null;

        ResultSet rs = null;

        try {
            // get object from database
            String sqlStatement = "select SDL.STANDARDDELIVERYLINE_ID, " +
                                  "SDL.PRODUCTLISTPERDISTRIBPOINT_ID, " +
                                  "PLPDP.DISTRIBUTIONPOINT_ID, " +
                                  "DIP.COSTCENTER_ID, " +
                                  "PLPDP.PRODUCT_ID, " +
                                  "PLPDP.SIZEDEFINITION_ID, " +
                                  "PLPDP.FINISHINGMETHOD_ID, " +
                                  "SDL.FIXEDRENTQUANTITY, " +
                                  "SDL.DELIVERYSCHEME_ID, " +
                                  "DS.FREQUENCY, " +
                                  "DS.OFFSETWEEK, " +
                                  "DS.CODE, " +
                                  "SDL.DATEACTIVE, " +
                                  "SDL.DATEINACTIVE, " +
                                  "SDL.SEASON_ID, " +
                                  "SDL.QTYFREEOFCHARGE, " +
                                  "SDL.FREEQTYFREQUENCY, " +
                                  "(select plpc.invoicefreqrelatedrentprice\n" +
                                  "  from productlistpercustomer plpc\n" +
                                  "       where sdl.productlistpercustomer_id = plpc.productlistpercustomer_id) , " +
                                  "0\n" +
                    "from STANDARDDELIVERYLINE SDL, " +
                    "DELIVERYSCHEME DS , " +
                    "PRODUCTLISTPERDISTRIBPOINT PLPDP, " +
                    "DISTRIBUTIONPOINT DIP " +
                    "where SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID " +
                    "and SDL.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID " +
                    "and PLPDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID " +
                    "and PLPDP.PRODUCT_ID = ? " +
                    "and PLPDP.SIZEDEFINITION_ID = ? " +
                    "and PLPDP.FINISHINGMETHOD_ID = ? " +
                    "and SDL.DATEACTIVE <= ? " +
                    "and SDL.DATEINACTIVE >= ? " +
                    "and DIP.COSTCENTER_ID = ? " +
                    "and DIP.DISTRIBUTIONPOINT_ID = ? " +
                    "and SDL.QTYFREEOFCHARGE > 0 " +
                    "order by SDL.FREEQTYFREQUENCY";

            // prepare
            stmt = con.prepareStatement(sqlStatement);

            // set parameters StandardDeliveryLine
            stmt.setLong(1, productID);
            stmt.setLong(2, sizeDefID);
            stmt.setLong(3, finishingMethodID);
            // endDate fills both bounds, so the line must be active on that day itself.
            stmt.setDate(4, endDate);
            stmt.setDate(5, endDate);
            stmt.setLong(6, costCenterID);
            stmt.setLong(7, distributionPointID);

            // execute query
            rs = stmt.executeQuery();

            return getStandardDeliveryLinesFromRS(trans,
                            rs,
                            null,
                            null,
                            null,
                            null,
                            invoiceFrequencyID);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
}
