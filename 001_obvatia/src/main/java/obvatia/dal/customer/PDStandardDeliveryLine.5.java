package obvatia.dal.customer;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.CPLTransition;
import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.bl.customer.Season;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.TemporaryDeliveryStop;
import obvatia.bl.customer.TemporaryRentStop;
import obvatia.bl.product.Activity;
import obvatia.bl.session.AppServer;
import obvatia.dal.AmountPerDayPDHelper;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.LifeSpanException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDStandardDeliveryLine extends PDPOChild<StandardDeliveryLine> implements IPDStandardDeliveryLine {

    // region FIELDS

    private IPDCustomerDeliveryScheme pdCustomerDeliveryScheme;

    private IPDSeason pdSeason;

    private IPDTemporaryDeliveryStop pdTemporaryDeliveryStop;

    private IPDTemporaryRentStop pdTemporaryRentStop;

    private IPDStandardDeliveryAmntDetails pdStandardDeliveryAmntDetails;

    private IPDCPLTransition pdCPLTransition;

    private IPDRentalQuantityAdjustment pdRentalQuantityAdjustment;

    // endregion

    // region HELPER METHODS

    /**
     * Load all related standard delivery lines for the given standard delivery line
     *
     * @param trans
     * @param stdDelLine
     * @param customerID    ID of the customer
     * @throws ServerArchipelException
     */
    private void loadRelatedLines(Transaction trans, StandardDeliveryLine stdDelLine, long customerID) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        AmountPerDayPDHelper pdDeliverAmount = new AmountPerDayPDHelper(
                "insert into STANDARDDELIVERYAMOUNT( " +
                        "STANDARDDELIVERYLINE_ID," +
                        "DAY_ID," +
                        "AMOUNT," +
                        "PREVIOUSAMOUNT," +
                        "SYSTEMUSER_ID," +
                        "TIMESTAMP) " +
                        "values " +
                        "(" + getParams(6) + ")",
                "delete from STANDARDDELIVERYAMOUNT where " +
                        "STANDARDDELIVERYLINE_ID = ? ",
                "select STANDARDDELIVERYAMOUNT.DAY_ID, DAY.DAYNUMBER, " +
                        "STANDARDDELIVERYAMOUNT.AMOUNT, STANDARDDELIVERYAMOUNT.PREVIOUSAMOUNT, " +
                        "STANDARDDELIVERYAMOUNT.SYSTEMUSER_ID, STANDARDDELIVERYAMOUNT.TIMESTAMP " +
                        "from STANDARDDELIVERYAMOUNT, DAY where STANDARDDELIVERYAMOUNT.STANDARDDELIVERYLINE_ID = ? " +
                        "and STANDARDDELIVERYAMOUNT.DAY_ID = DAY.DAY_ID " +
                        " order by DAY.DAYNUMBER ",
                getSession());
        try {
            sqlStatement = "select " +
                    "SDL.STANDARDDELIVERYLINE_ID, " + // 1
                    "SDL.LOCATION, " + // 2
                    "SDL.REMARKFORPACKINGINSTRUCTIONS, " +
                    "SDL.SEASON_ID, " +
                    "SEASON.CODE, " +
                    "SDL.FIXEDRENTQUANTITY, " + // 6
                    "SDL.DELIVERYSCHEME_ID, " +
                    "DS.CODE, " + // 8
                    getCFsDescriptionSubSelect("SDL.DELIVERYSCHEME_ID", "DELIVERYSCHEME") + ", " + // 9
                    "SDL.SYSTEMUSER_ID, " + // 10
                    "SDL.TIMESTAMP, " + // 11
                    "SDL.renewal, " + // 12
                    "SDL.renewalstartdate, " + // 13
                    "SDL.renewalenddate, " + // 14
                    "SDL.renewalstddeliveryline_id " + // 15
                    "from " +
                    "STANDARDDELIVERYLINE SDL " +
                    "left outer join  SEASON on SDL.SEASON_ID = SEASON.SEASON_ID " +
                    ", DELIVERYSCHEME DS " +
                    "where " +
                    "SDL.PRODUCTLISTPERDISTRIBPOINT_ID = ? and " +
                    "SDL.STANDARDDELIVERY_ID = ? and " +
                    "SDL.DATEACTIVE = ? and " +
                    "SDL.DATEINACTIVE = ? and " +
                    "SDL.STANDARDDELIVERYLINE_ID != ? and " +
                    "SDL.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID ";

            stmt = con.prepareStatement(sqlStatement);

            // The description sub-select sits in the select list ahead of the where clause, so its
            // language placeholder is the first parameter and the five filter values follow it
            // from index 2.
            stmt.setLong(1, getSession().getCurrentLanguage().getID());
            stmt.setLong(2, stdDelLine.getProductListPerDistrPoint().getID());
            stmt.setLong(3, stdDelLine.getStandardDelivery().getID());
            stmt.setDate(4, stdDelLine.getDateActive());
            stmt.setDate(5, stdDelLine.getDateInactive());
            stmt.setLong(6, stdDelLine.getID());
            rs = stmt.executeQuery();
            StandardDeliveryLine sdl;
            while (rs.next()) {

                // load the simple properties
                sdl = new StandardDeliveryLine(rs.getLong(1));
                sdl.setLocation(rs.getString(2)); // 2
                sdl.setRemarkForPackingInstructions(rs.getString(3));

                // load the Season
                long seasonID = rs.getLong(4);
                // wasNull must be checked right after getLong, because a null SEASON_ID reads as
                // 0.
                sdl.setSeason((rs.wasNull()) ? null : new Season(seasonID));
                if (sdl.getSeason() != null) {
                    sdl.getSeason().setCode(rs.getString(5));
                    sdl.getSeason().setAllWeeks(pdSeason.loadAllSeasonWeeks(trans, sdl.getSeason().getID()));
                    // The season type is taken from the given line, not from the database row.
                    sdl.getSeason().setSeasonType(stdDelLine.getSeason().getSeasonType());
                }

                sdl.setFixedRentQuantity(rs.getInt(6));
                long delSchemeID = rs.getLong(7);
                // The scheme is inner-joined in the query, so this branch only applies to a null
                // DELIVERYSCHEME_ID value.
                if (rs.wasNull()) {
                    sdl.setDeliveryScheme(null);
                } else {
                    // load the properties of the CustomerDeliveryScheme
                    sdl.setDeliveryScheme(new CustomerDeliverySchemePerWeek(delSchemeID));
                    sdl.getDeliveryScheme().setCode(rs.getString(8)); // 8
                    sdl.getDeliveryScheme().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(9))); // 9

                    // load all delivery days
                    sdl.getDeliveryScheme().setAllDays(pdCustomerDeliveryScheme.loadAllDeliveryDays(
                            trans, customerID, sdl.getDeliveryScheme().getID()));
                }

                sdl.setSystemUserID(rs.getLong(10)); //10
                sdl.setTimestamp(rs.getTimestamp(11)); // 11
                sdl.setRenewal(rs.getString(12).equals("Y")); // 12
                sdl.setRenewalStartDate(rs.getDate(13)); // 13
                sdl.setRenewalEndDate(rs.getDate(14)); // 14
                sdl.setRenewalStandardDeliveryLineID(rs.getLong(15)); // 15


                // save some values from the current standard line
                sdl.setProductListPerDistrPoint(stdDelLine.getProductListPerDistrPoint());
                sdl.setStandardDelivery(stdDelLine.getStandardDelivery());
                sdl.setDateActive(stdDelLine.getDateActive());
                sdl.setDateInactive(stdDelLine.getDateInactive());
                // keep the ID of the original product list per customer
                sdl.setProductListPerCustomerID(stdDelLine.getProductListPerCustomerID());

                // create the amounts per day
                sdl.setAllAmounts(pdDeliverAmount.loadAll(con, sdl.getID()));

                sdl.setTemporaryDeliveryStops(pdTemporaryDeliveryStop.loadAll(trans, sdl.getID()));

                sdl.setTemporaryRentStops(pdTemporaryRentStop.loadAll(trans, sdl.getID()));

                stdDelLine.addRelatedLine(sdl);


            }
        } catch (Exception ex) {

            ExceptionHandlerServer.handle(ex);

        } finally {

            DbUtils.close(rs, stmt);
        }
    }

    // endregion

    // region PUBLIC METHODS

    @Override
    protected void actionsAfterCreate(Transaction trans, StandardDeliveryLine po) throws ServerArchipelException {

        // Create and store share the same follow-up writes: amounts, amount details, rental
        // adjustments and stops.
        actionsAfterStore(trans, po);
    }

    /**
     * Additional actions after store
     */
    @Override
    protected void actionsAfterStore(Transaction trans, StandardDeliveryLine po) throws ServerArchipelException {

        StandardDeliveryLine sdl = (StandardDeliveryLine) po;

        AmountPerDayPDHelper pdDeliverAmount = new AmountPerDayPDHelper(
                "insert into STANDARDDELIVERYAMOUNT( " +
                        "STANDARDDELIVERYLINE_ID," +
                        "DAY_ID," +
                        "AMOUNT," +
                        "PREVIOUSAMOUNT," +
                        "SYSTEMUSER_ID," +
                        "TIMESTAMP) " +
                        "values " +
                        "(" + getParams(6) + ")",
                "delete from STANDARDDELIVERYAMOUNT where " +
                        "STANDARDDELIVERYLINE_ID = ? ",
                "select STANDARDDELIVERYAMOUNT.DAY_ID, DAY.DAYNUMBER, " +
                        "STANDARDDELIVERYAMOUNT.AMOUNT, STANDARDDELIVERYAMOUNT.PREVIOUSAMOUNT, " +
                        "STANDARDDELIVERYAMOUNT.SYSTEMUSER_ID, STANDARDDELIVERYAMOUNT.TIMESTAMP " +
                        "from STANDARDDELIVERYAMOUNT, DAY where STANDARDDELIVERYAMOUNT.STANDARDDELIVERYLINE_ID = ? " +
                        "and STANDARDDELIVERYAMOUNT.DAY_ID = DAY.DAY_ID " +
                        " order by DAY.DAYNUMBER ",
                getSession());
        try {
            // The per-day amounts of this line are replaced as a whole through the delete and
            // insert statements of the helper.
            pdDeliverAmount.storeAll(trans.getConnection(), sdl.getID(), sdl.getAllAmounts());
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        }

        try {
            pdStandardDeliveryAmntDetails.createAll(trans.getConnection(), sdl.getID(), sdl.getAllAmountsDetails());
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        }

        // save the rental quantity adjustments
        if (sdl.getProductListPerDistrPoint() != null && sdl.getProductListPerDistrPoint().getID() > 0) {
            try {
                pdRentalQuantityAdjustment.storeAllForProductListPerDistribPoint(trans, sdl.getProductListPerDistrPoint().getAllRentalQuantitiesAdjustment(), sdl.getProductListPerDistrPoint().getID());
            } catch (ServerArchipelException ex) {
                // A failure in saving adjustments is passed to the handler with these flags
                // instead of being rethrown here.
                ExceptionHandlerServer.handle(ex, null, null, false, false, AppServer.getCurrentSession(), null);
            }
        }

        pdTemporaryDeliveryStop.storeAll(trans, sdl.getID(), sdl.getTemporaryDeliveryStops());

        pdTemporaryRentStop.storeAll(trans, sdl.getID(), sdl.getTemporaryRentStops());
    }

    @Override
    public void checkLifespan(Transaction trans, StandardDeliveryLine sdl) throws ServerArchipelException {

        // The uniqueness key always has the distribution point and standard delivery. Delivery
        // scheme and season are added only when set, and the bind values must be added in the same
        // order as the column names.
        ArrayList addWhere = new ArrayList();
        addWhere.add("PRODUCTLISTPERDISTRIBPOINT_ID");
        addWhere.add("STANDARDDELIVERY_ID");
        if (sdl.getDeliveryScheme() != null) {
            addWhere.add("DELIVERYSCHEME_ID");
        }
        if (sdl.getSeason() != null) {
            addWhere.add("SEASON_ID");
        }

        ArrayList addWhereBind = new ArrayList();
        addWhereBind.add(Long.valueOf(sdl.getProductListPerDistrPoint().getID()));
        addWhereBind.add(Long.valueOf(sdl.getStandardDelivery().getID()));
        if (sdl.getDeliveryScheme() != null) {
            addWhereBind.add(Long.valueOf(sdl.getDeliveryScheme().getID()));
        }
        if (sdl.getSeason() != null) {
            addWhereBind.add(Long.valueOf(sdl.getSeason().getID()));
        }

        // False means another line with the same key overlaps the active period of this one.
        if (!checkLifeSpan(trans,
                sdl.getID(),
                sdl.getDateActive(),
                sdl.getDateInactive(),
                addWhere,
                addWhereBind)) {
            throw new LifeSpanException(
                    getResourceBundle().getString("There_is_another1") + "(SD = " +
                            sdl.getDateActive() + ", ED = " +
                            sdl.getDateInactive() + ")!",
                    "");
        }
    }

    private boolean isFreeOfChargeInCplPerDate() {
        // If the setting cannot be read, the error is only logged and the result is false.
        boolean freeOfChargeInCplPerDate = false;

        try {
            freeOfChargeInCplPerDate = AppServer.getBooleanSettingValue("FREEOFCHARGEINCPLPERDATE");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }

        return freeOfChargeInCplPerDate;
    }

    private boolean allowDuplCPL() {
        // If the setting cannot be read, the error is only logged and duplicates count as not
        // allowed.
        boolean allowDuplCPL = false;

        try {
            allowDuplCPL = AppServer.getBooleanSettingValue("ALLOWDUPLICATECPL");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting ALLOWDUPLICATECPL System setting");
        }

        return allowDuplCPL;
    }

    /**
     * Additional actions before create
     */

    @Override
    protected void actionsBeforeCreate(Transaction trans, StandardDeliveryLine po) throws ServerArchipelException {

        StandardDeliveryLine sdh = (StandardDeliveryLine) po;

        // Lifespan check
        if (!allowDuplCPL()) {
            checkLifespan(trans, sdh);
        }
    }

    /**
     * Additional actions before store
     */
    @Override
    protected void actionsBeforeStore(Transaction trans, StandardDeliveryLine po) throws ServerArchipelException {

        StandardDeliveryLine sdh = (StandardDeliveryLine) po;

        // Lifespan check
        if (!allowDuplCPL()) {
            checkLifespan(trans, sdh);
        }

    }

    /**
     * Store all changed objects of the list, with their norm stock amounts and related lines.
     */
    @Override
    public void storeAll(Transaction trans, long parentID, ArrayList<StandardDeliveryLine> objectList) throws ServerArchipelException {

        // An empty or null list stores nothing.
        if (objectList == null || objectList.size() < 1) {
            return;
        }

        // helper for the norm stock amounts per day
        AmountPerDayPDHelper pdCountAmount = new AmountPerDayPDHelper(
                "insert into NORMSTOCKAMOUNT( " +
                        "PRODUCTLISTPERDISTRIBPOINT_ID, " +
                        "DAY_ID, " +
                        "AMOUNT, " +
                        "PREVIOUSAMOUNT, " +
                        "SYSTEMUSER_ID," +
                        "TIMESTAMP) " +
                        "values " +
                        "(" + getParams(6) + ") ",
                "delete from NORMSTOCKAMOUNT where " +
                        "PRODUCTLISTPERDISTRIBPOINT_ID = ? ",
                "select NORMSTOCKAMOUNT.DAY_ID, DAY.DAYNUMBER, " +
                        "NORMSTOCKAMOUNT.AMOUNT, NORMSTOCKAMOUNT.PREVIOUSAMOUNT, " +
                        "NORMSTOCKAMOUNT.SYSTEMUSER_ID, NORMSTOCKAMOUNT.TIMESTAMP " +
                        "from NORMSTOCKAMOUNT, DAY where NORMSTOCKAMOUNT.PRODUCTLISTPERDISTRIBPOINT_ID = ? " +
                        "and NORMSTOCKAMOUNT.DAY_ID = DAY.DAY_ID ",
                getSession());
        for (StandardDeliveryLine sdh : objectList) {
            // Bit 1 of the change flags marks changed norm stock amounts and planned quantity on
            // the product list per distribution point. Bit 2 marks a changed line. Both bits can
            // be set at once.
            if ((sdh.getChangeFlags() & 1) != 0) {
                // create the amounts per day
                try {
                    // Norm stock amounts are keyed by the product list per distribution point, not
                    // by the line. The per-day rows for that point are replaced as a whole.
                    pdCountAmount.storeAll(trans.getConnection(), sdh.getProductListPerDistrPoint().getID(),
                            sdh.getProductListPerDistrPoint().getAllAmounts());

                } catch (Exception ex) {

                    ExceptionHandlerServer.handle(ex);
                }

                try {
                    updateColumn(trans,
                            "PRODUCTLISTPERDISTRIBPOINT",
                            "PLANNEDDELQTYCURRENTYEAR",
                            sdh.getProductListPerDistrPoint().getID(),
                            sdh.getProductListPerDistrPoint().getPlannedDelQtyCurrentYear());

                } catch (Exception ex) {

                    ExceptionHandlerServer.handle(ex);
                }
            }
            if ((sdh.getChangeFlags() & 2) != 0) {
                // This goes through store(trans, po), so it uses today's date and skips the
                // lifespan check.
                store(trans, sdh);

                // store the related lines that are not in the list
                if (sdh.getAllRelatedLines() != null) {
                    Iterator it1 = sdh.getAllRelatedLines().iterator();
                    while (it1.hasNext()) {
                        StandardDeliveryLine sdl = (StandardDeliveryLine) it1.next();
                        // Related lines that are also in objectList are stored by their own
                        // iteration, so skipping them here avoids storing them twice. They take
                        // the parent's change flags so the same store path applies.
                        if (!objectList.contains(sdl)) {
                            sdl.setChangeFlags(sdh.getChangeFlags());
                            store(trans, sdl);
                        }
                    }
                }
            }
        }
    }

    /**
     * Load all lines active on the given date for the standard delivery line.
     *
     * @param trans                  transaction object
     * @param standardDeliveryLineID ID of the standard delivery line
     * @param date                   the date the lines are active on
     * @return all active lines
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList loadAllActiveForStandardDeliveryLine(Transaction trans, long standardDeliveryLineID, Date date) throws ServerArchipelException {
        // true and the date restrict loadAll to lines active on that date.
        return this.loadAll(trans, standardDeliveryLineID, true, date);
    }

    /**
     * Check whether lines exist for the product list per customer.
     *
     * @param trans       transaction object
     * @param plpcID      ProductListPerCustomer id
     * @param checkAmount true to check with amounts
     * @return true if at least one line exists
     * @throws ServerArchipelException
     */
    @Override
    public boolean existsLinesForPLPC(Transaction trans, long plpcID, boolean checkAmount) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = "select count(*) from " +
                    "STANDARDDELIVERYLINE SDL where SDL.PRODUCTLISTPERCUSTOMER_ID = ? ";

            // With checkAmount, only lines that have at least one per-day amount row are counted.
            if (checkAmount) {
                sqlStatement += "and exists (select * from STANDARDDELIVERYAMOUNT SDA " +
                        "where SDA.STANDARDDELIVERYLINE_ID = SDL.STANDARDDELIVERYLINE_ID) ";
            }

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plpcID);
            rs = stmt.executeQuery();
            // count(*) always returns one row, so the exception below would apply only to an empty
            // result.
            if (rs.next()) {
                return rs.getInt(1) != 0;
            }
            throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }

        // This is reached only when the handler returns without throwing.
        return false;
    }

    /**
     * Store the line as of today, without lifespan check
     */
    @Override
    public void store(Transaction trans, StandardDeliveryLine po) throws ServerArchipelException {

        store(trans, po, new java.sql.Date(System.currentTimeMillis()), false);
    }

    /**
     * Store the current StandardDeliveryLine.
     * <p>
     * If setting DELIVERYSTDHISTORY is in mode 2 (KEEP HISTORY), the line is changed and 'today' lies
     * after its active date and before its inactive date, the existing line is ended on the day before
     * 'today' and the values are stored as a new line starting 'today'. The temporary delivery and rent
     * stops of the line are copied to the new line.
     */
    @Override
    public void store(Transaction trans, StandardDeliveryLine sdl, Date today, boolean checkLifeSpan) throws ServerArchipelException {

        // Keep-history applies only when the setting is 2, today lies strictly between the active
        // and inactive dates, and change flag bit 2 is set. On the first or last day, or with
        // history off, the line is updated in place.
        boolean deliveryStdHistory = AppServer.getIntSettingValue("DELIVERYSTDHISTORY") == 2;
        // check if we are on keep history mode
        if (deliveryStdHistory && ABSUtil.compareSQLDates(today, sdl.getDateInactive()) < 0
                && ABSUtil.compareSQLDates(today, sdl.getDateActive()) > 0
                && (sdl.getChangeFlags() & 2) != 0) {

            // The old line ends the day before the new one starts, so the two periods meet without
            // overlap. For example, with today 10 March the old line becomes active up to 9 March
            // and the new one starts on 10 March.
            Date yesterday = ABSUtil.getDatePlusDays(today, -1);

            // This must run before create and before any lifespan check of the new line. Otherwise
            // the old row still covers today and the new line would clash with it.
            updateDateInactive(trans, sdl.getID(), sdl.getDateActive(), yesterday);

            // We have to also store all the temporary delivery stop assignments
            ArrayList list = pdTemporaryDeliveryStop.loadAll(trans, sdl.getID()); // First load all

            // We have to also store all the temporary rent stop assignments
            ArrayList list2 = pdTemporaryRentStop.loadAll(trans, sdl.getID()); // First load all

            // turn the line into a new one starting today
            long oldID = sdl.getID();
            // An ID of -1 makes create insert a new row instead of updating the old one. The old
            // ID is kept in oldID for the transition record.
            sdl.setID(-1);
            sdl.setRenewal(true);
            // The renewal dates keep the period the line had before the split, while
            // updateDateInactive clears them on the old row.
            sdl.setRenewalStartDate(sdl.getDateActive());
            sdl.setRenewalEndDate(sdl.getDateInactive());
            sdl.setDateActive(today);

            // check the lifespan of the new line
            if (checkLifeSpan && !allowDuplCPL()) {
                checkLifespan(trans, sdl);
            }

            // newID is captured here because the transition record needs both the old and the new
            // key.
            long newID = create(trans, sdl);

            TemporaryDeliveryStop tStop;
            for (Iterator it = list.iterator(); it.hasNext(); ) {
                tStop = (TemporaryDeliveryStop) it.next();
                // copy the stop to the new line
                tStop.setStandardDeliveryLine(sdl);
                tStop.setID(-1);
                pdTemporaryDeliveryStop.create(trans, tStop);
            }

            // TEMPORARY RENT STOPS
            TemporaryRentStop tStop2;
            for (Iterator it = list2.iterator(); it.hasNext(); ) {
                tStop2 = (TemporaryRentStop) it.next();
                // copy the stop to the new line
                tStop2.setStandardDeliveryLine(sdl);
                tStop2.setID(-1);
                pdTemporaryRentStop.create(trans, tStop2);
            }

            // record the transition from the old line to the new one
            if (AppServer.getInstance().hasModule("ROUTEOPTTCS")) {
                CPLTransition cplt = new CPLTransition();
                cplt.setOldStandardDeliveryLine(new StandardDeliveryLine(oldID));
                cplt.setNewStandardDeliveryLine(new StandardDeliveryLine(newID));
                cplt.setSystemUserID(trans.getSysUserID());
                cplt.setTimestamp(new java.sql.Timestamp(System.currentTimeMillis()));

                pdCPLTransition.create(trans, cplt);
            }
        } else {
            // Not keep History store as usual
            super.store(trans, sdl);
        }
    }

    private void updateDateInactive(Transaction trans, long ID, Date dateActive, Date dateInactive) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;

        Timestamp timestamp = new java.sql.Timestamp(System.currentTimeMillis());

        try {

            String sqlStatement = "update " +
                    "STANDARDDELIVERYLINE set " +
                    "DATEACTIVE = ?, " +
                    "DATEINACTIVE = ?, " +
                    "RENEWALSTARTDATE = ?, " +
                    "RENEWALENDDATE = ?, " +
                    "RENEWAL = ?, " +
                    "SYSTEMUSER_ID = ?, " +
                    "TIMESTAMP = ? " +
                    "where " +
                    "STANDARDDELIVERYLINE_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);

            // The index advances once per column in the order of the SQL. Renewal dates are
            // cleared and RENEWAL is set to N on the ended line.
            byte index = 1;
            stmt.setDate(index++, dateActive);
            stmt.setDate(index++, dateInactive);
            stmt.setNull(index++, Types.DATE);
            stmt.setNull(index++, Types.DATE);
            stmt.setString(index++, "N");
            stmt.setLong(index++, trans.getSysUserID());
            stmt.setTimestamp(index++, timestamp);
            stmt.setLong(index++, ID);
            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    private String getSqlForFutureSDLofCustomer(Activity activity) {
        StringBuffer result = new StringBuffer(
                "select sdl.standarddeliveryline_id   from standarddeliveryline sdl  where sdl.dateactive > ?    "
                        + "and sdl.productlistpercustomer_id in        (select productlistpercustomer_id           from productlistpercustomer          where customer_id = ? ");

        // The activity filter adds one more placeholder after the customer, limiting the products
        // to groups of that activity. The closing parenthesis ends the productlistpercustomer
        // sub-select in both cases.
        if (activity != null) {
            result.append(
                    " and product_id in (select p.product_id from product p, productgroup pg where  p.productgroup_id = pg.productgroup_id and  pg.activity_id = ?)");
        }

        result.append(")");
        return result.toString();
    }

// endregion
}
