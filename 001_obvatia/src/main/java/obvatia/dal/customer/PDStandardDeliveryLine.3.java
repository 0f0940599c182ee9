package obvatia.dal.customer;

import obvatia.bl.AmountPerDay;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.Season;
import obvatia.bl.customer.StandardDeliveryAmntDetails;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.TemporaryDeliveryStop;
import obvatia.bl.customer.TemporaryRentStop;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDStandardDeliveryLine extends PDPOChild<StandardDeliveryLine> implements IPDStandardDeliveryLine {

    private IPDSeason pdSeason;
    private IPDTemporaryDeliveryStop pdTemporaryDeliveryStop;
    private IPDTemporaryRentStop pdTemporaryRentStop;

    private IPDFreeOfChargeAdjustment pdFreeOfChargeAdjustment;
    private IPDStandardDeliveryAmntDetails pdStandardDeliveryAmntDetails;

    private void fillTmpDeliveryStop(ArrayList resultArrayList, Connection con, ResultSet rs, PreparedStatement stmt,
            String sql, long ID, Date date) throws SQLException {
        // close the preparedStatement and resultSet, reinitialize them
        DbUtils.close(rs, stmt);
        try {
            stmt = con.prepareStatement(sql);
            stmt.setLong(1, ID);
            // With a null date only the id is bound, so the query must then have exactly one
            // placeholder; with a date it must have three.
            if (date != null) {
                stmt.setDate(2, date);
                stmt.setDate(3, date);
            }
            // column 2 holds the STANDARDDELIVERYLINE_ID the stop belongs to
            rs = stmt.executeQuery();
            while (rs.next()) {
                StandardDeliveryLine sdl;
                // Matching relies on StandardDeliveryLine equality by id; rows whose line id is
                // not in the list are dropped without error.
                if (resultArrayList.contains(new StandardDeliveryLine(rs.getLong(2)))) {
                    sdl = (StandardDeliveryLine) resultArrayList.get(resultArrayList.indexOf(new StandardDeliveryLine(rs.getLong(2))));
                    if (sdl != null) {
                        TemporaryDeliveryStop temporarydeliverystop = new TemporaryDeliveryStop();
                        pdTemporaryDeliveryStop.readDataIntoObject(rs,temporarydeliverystop,1);
                        sdl.getTemporaryDeliveryStops().add(temporarydeliverystop);
                    }
                }

            }
        } finally {
            // close the preparedStatement and resultSet
            DbUtils.close(rs, stmt);
        }
    }

    private void fillTmpRentStop(ArrayList resultArrayList, Connection con, ResultSet rs, PreparedStatement stmt,
            String sql, long ID, Date date) throws SQLException {
        // close the preparedStatement and resultSet, reinitialize them
        DbUtils.close(rs, stmt);
        try {
            stmt = con.prepareStatement(sql);
            stmt.setLong(1, ID);
            if (date != null) {
                stmt.setDate(2, date);
                stmt.setDate(3, date);
            }
            // column 2 holds the STANDARDDELIVERYLINE_ID the stop belongs to
            rs = stmt.executeQuery();
            while (rs.next()) {
                StandardDeliveryLine sdl;
                if (resultArrayList.contains(new StandardDeliveryLine(rs.getLong(2)))) {
                    sdl = (StandardDeliveryLine) resultArrayList.get(resultArrayList.indexOf(new StandardDeliveryLine(rs.getLong(2))));
                    if (sdl != null) {
                        TemporaryRentStop temporaryRentStop = new TemporaryRentStop();
                        pdTemporaryRentStop.readDataIntoObject(rs,temporaryRentStop,1);
                        sdl.getTemporaryRentStops().add(temporaryRentStop);
                    }
                }
            }
        } finally {
            // close the preparedStatement and resultSet
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Collects AmountPerDay rows into the lines already in resultArrayList, creating a line's
     * amount list on its first row.
     */
    @Override
    public void fillAllAmounts(Transaction trans, ArrayList resultArrayList, long ID) throws SQLException {
        Connection con = trans.getConnection();
        String sqlStatement = getSqlDelAmount("?");
        PreparedStatement stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, ID);

        ResultSet rs = stmt.executeQuery();
        // The statement and result set opened here are closed and re-run inside the helper, so the
        // query is executed twice.
        fillAllAmounts(resultArrayList, con, rs, stmt, sqlStatement, ID, null);

    }

    /**
     * Shared body for loading amounts; the date, when given, is bound to parameters 2 and 3.
     */
    private void fillAllAmounts(ArrayList resultArrayList, Connection con, ResultSet rs, PreparedStatement stmt, String sql, long ID, Date date) throws SQLException {
        // close the preparedStatement and resultSet, reinitialize them
        DbUtils.close(rs, stmt);
        try {
            stmt = con.prepareStatement(sql);
            stmt.setLong(1, ID);
            if (date != null) {
                stmt.setDate(2, date);
                stmt.setDate(3, date);
            }
            // STANDARDDELIVERYLINE_ID, DAY_ID, DAYNUMBER, AMOUNT, PREVIOUSAMOUNT
            rs = stmt.executeQuery();
            while (rs.next()) {
                StandardDeliveryLine sdl;
                if (resultArrayList.contains(new StandardDeliveryLine(rs.getLong(1)))) {
                    sdl = (StandardDeliveryLine) resultArrayList.get(resultArrayList.indexOf(new StandardDeliveryLine(rs.getLong(1))));
                    if (sdl != null) {
                        AmountPerDay amountPerDay = new AmountPerDay(new Day(rs.getLong(2)), rs.getInt(4));
                        amountPerDay.setDayNumber(rs.getByte(3));
                        int prevAmount = rs.getInt(5);
                        // getInt returns 0 for SQL NULL, and wasNull must be checked right after
                        // that read to tell a stored 0 from a missing previous amount.
                        amountPerDay.setPreviousAmount(rs.wasNull() ? 0 : prevAmount);
                        if (sdl.getAllAmounts() == null) {
                            sdl.setAllAmounts(new ArrayList<AmountPerDay>());
                        }
                        sdl.getAllAmounts().add(amountPerDay);
                    }
                }
            }
        } finally {
            // close the preparedStatement and resultSet
            DbUtils.close(rs, stmt);
        }
    }

    private void fillStandardDeliveryAmntDetails(ArrayList resultArrayList, Connection con, ResultSet rs, PreparedStatement stmt,
            String sql, long ID, Date date) throws SQLException {
        // close the preparedStatement and resultSet, reinitialize them
        DbUtils.close(rs, stmt);
        try {
            stmt = con.prepareStatement(sql);
            stmt.setLong(1, ID);
            if (date != null) {
                stmt.setDate(2, date);
                stmt.setDate(3, date);
            }
            // STANDARDDELIVERYAMNTDETAILS_ID, STANDARDDELIVERYLINE_ID, ...
            rs = stmt.executeQuery();
            while (rs.next()) {
                StandardDeliveryLine sdl;
                // Unlike the other fill methods this one has no null check on the found line, and
                // it matches on column 2 while building details from column 1.
                if (resultArrayList.contains(new StandardDeliveryLine(rs.getLong(2)))) {
                    sdl = (StandardDeliveryLine) resultArrayList.get(resultArrayList.indexOf(new StandardDeliveryLine(rs.getLong(2))));

                    StandardDeliveryAmntDetails standardDeliveryAmntDetails = new StandardDeliveryAmntDetails(rs.getLong(1));
                    pdStandardDeliveryAmntDetails.readDataIntoObject(rs,standardDeliveryAmntDetails,1);
                    if (sdl.getAllAmountsDetails() == null) {
                        sdl.setAllAmountsDetails(new ArrayList<StandardDeliveryAmntDetails>());
                    }
                    sdl.getAllAmountsDetails().add(standardDeliveryAmntDetails);

                }
            }
        } finally {
            // close the preparedStatement and resultSet
            DbUtils.close(rs, stmt);
        }
    }

    private void fillPhaseInOutInfo(ArrayList resultArrayList, Connection con, ResultSet rs, PreparedStatement stmt,
            String sql) throws SQLException {
        // close the preparedStatement and resultSet, reinitialize them
        DbUtils.close(rs, stmt);
        try {
            Iterator it = resultArrayList.iterator();
            while (it.hasNext()) {
                StandardDeliveryLine sdl = (StandardDeliveryLine) it.next();
                // A new statement is prepared for each line and closed at the end of each pass, so
                // only the last one can still be open when the finally block runs.
                stmt = con.prepareStatement(sql);
                // 1, ProductListPerDistributionPoint_ID
                stmt.setInt(1, 1);
                stmt.setLong(2, sdl.getProductListPerDistrPoint().getID());
                rs = stmt.executeQuery();
                // phase-in product code, conversion start date, phase-out product code
                if (rs.next()) {
                    sdl.setPhaseInProductCode(rs.getString(1));
                    sdl.setProdConversionStartDate(rs.getDate(2));
                    sdl.setPhaseOutProductCode(rs.getString(3));
                }
                // close the preparedStatement and resultSet
                DbUtils.close(rs, stmt);
            }
        } finally {
            // close the preparedStatement and resultSet
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Returns lines for one product list per distribution point and standard delivery, together
     * with their temporary stops; dsID or sID of -1 leaves that filter out.
     */
    @Override
    public ArrayList getAllOverlapSDL(Transaction trans, long plpdID, long sdID, long dsID, long sID)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select SDL.STANDARDDELIVERYLINE_ID \n"
                    + "        from STANDARDDELIVERYLINE SDL \n"
                    + "        where SDL.PRODUCTLISTPERDISTRIBPOINT_ID = ? and \n"
                    + "             SDL.STANDARDDELIVERY_ID = ? \n";

            if (dsID != -1) {
                sqlStatement += "  and SDL.DELIVERYSCHEME_ID = ? ";

            }
            if (sID != -1) {
                sqlStatement += " and SDL.SEASON_ID = ?";
            }

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plpdID);
            stmt.setLong(2, sdID);
            // Optional filters take placeholders from 3 upward in the same order they were
            // appended to the SQL, so both blocks must keep that order.
            int idx = 3;
            if (dsID != -1) {
                stmt.setLong(idx++, dsID);
            }

            if (sID != -1) {
                stmt.setLong(idx++, sID);
            }

            rs = stmt.executeQuery();
            ArrayList result = new ArrayList();
            while (rs.next()) {
                StandardDeliveryLine sdl = new StandardDeliveryLine(rs.getLong(1));
                sdl.setTemporaryDeliveryStops(pdTemporaryDeliveryStop.loadAll(trans, sdl.getID()));
                sdl.setTemporaryRentStops(pdTemporaryRentStop.loadAll(trans, sdl.getID()));
                result.add(sdl);
            }
            return result;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Looks up lines with the same delivery scheme only.
     */
    @Override
    public ArrayList getMatchingSDL(Transaction trans, long plpcID, long delSchemeID, long distrPointID, Date date)
            throws ServerArchipelException {
        return getMatchingSDL(trans, plpcID, delSchemeID, distrPointID, date, false);
    }

    /**
     * Finds lines of a customer product list active on the given date at one distribution point;
     * isDifferentDelScheme flips the scheme test to "not equal".
     */
    @Override
    public ArrayList getMatchingSDL(Transaction trans, long plpcID, long delSchemeID, long distrPointID, Date date,
            boolean isDifferentDelScheme)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {

            String sqlStatement = "select SDL.STANDARDDELIVERYLINE_ID, SDL.PRODUCTLISTPERDISTRIBPOINT_ID, PLPDP.DISTRIBUTIONPOINT_ID,"
                    + " DIP.COSTCENTER_ID, PLPDP.PRODUCT_ID, PLPDP.SIZEDEFINITION_ID, PLPDP.FINISHINGMETHOD_ID,"
                    + " SDL.FIXEDRENTQUANTITY, SDL.DELIVERYSCHEME_ID, DS.FREQUENCY,"
                    + " DS.OFFSETWEEK, DS.CODE, SDL.DATEACTIVE, SDL.DATEINACTIVE, SDL.SEASON_ID, SDL.QTYFREEOFCHARGE,"
                    + " SDL.FREEQTYFREQUENCY, "
                    + " (select plpc.invoicefreqrelatedrentprice\n"
                    + " from productlistpercustomer plpc\n"
                    + "                             where sdl.productlistpercustomer_id = plpc.productlistpercustomer_id), 0 \n"
                    + "from STANDARDDELIVERYLINE SDL, DELIVERYSCHEME DS , PRODUCTLISTPERDISTRIBPOINT PLPDP, DISTRIBUTIONPOINT DIP"
                    + " where SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID"
                    + " and SDL.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID"
                    + " and PLPDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and"
                    + " SDL.PRODUCTLISTPERCUSTOMER_ID = ? and"
                    + " SDL.DATEACTIVE <= ? and SDL.DATEINACTIVE >= ? and"
                    + " DIP.DISTRIBUTIONPOINT_ID = ? and ";

            if (!isDifferentDelScheme) {
                sqlStatement += "DS.DELIVERYSCHEME_ID = ? ";
            } else {
                sqlStatement += "DS.DELIVERYSCHEME_ID != ? ";
            }

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plpcID);
            // The same date is bound twice so the line is active on it: DATEACTIVE <= date and
            // DATEINACTIVE >= date.
            stmt.setDate(2, date);
            stmt.setDate(3, date);
            stmt.setLong(4, distrPointID);
            stmt.setLong(5, delSchemeID);

            rs = stmt.executeQuery();

            return getStandardDeliveryLinesFromRS(trans, rs, null);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Reads lines without free-of-charge adjustments and with invoice frequency -1.
     */
    protected ArrayList getStandardDeliveryLinesFromRS(Transaction trans, ResultSet rs,
            PreparedStatement stmtLoadAllSeasonWeeks) throws SQLException, ServerArchipelException {
        return getStandardDeliveryLinesFromRS(trans, rs, stmtLoadAllSeasonWeeks, null, null, null, -1);
    }

    /**
     * Builds one line per row; a null stmtLoadAllSeasonWeeks loads full season weeks per line,
     * otherwise weeks are read as ints through the given statement.
     */
    protected ArrayList getStandardDeliveryLinesFromRS(Transaction trans, ResultSet rs,
            PreparedStatement stmtLoadAllSeasonWeeks, PreparedStatement stmtLoadAllFreeOfChargeAdjustmentLine,
            Date startDate, Date endDate, int invoiceFrequencyID) throws SQLException, ServerArchipelException {
        ArrayList result = new ArrayList();
        // Reset for every row because the columns are read by position.
        int index = 1;
        while (rs.next()) {

            // The column order read below must match the select list of every query passed in, one
            // column per read; a new column shifts every later index.
            index = 1;
            StandardDeliveryLine sdl = new StandardDeliveryLine(rs.getLong(index++));
            sdl.setProductListPerDistrPoint(new ProductListPerDistributionPoint(rs.getLong(index++)));
            sdl.getProductListPerDistrPoint().setDistributionPoint(new DistributionPoint(rs.getLong(index++)));
            sdl.getProductListPerDistrPoint().getDistributionPoint().setCostCenter(new CostCenter(rs.getLong(index++)));
            sdl.getProductListPerDistrPoint().setProduct(new Product(rs.getLong(index++)));
            sdl.getProductListPerDistrPoint().setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
            sdl.getProductListPerDistrPoint().setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
            sdl.setFixedRentQuantity(rs.getInt(index++));

            long dsID = rs.getLong(index++);
            if (rs.wasNull()) {
                sdl.setDeliveryScheme(null);
                // skip the frequency, offset week and code columns
                index = index + 3;
            } else {
                sdl.setDeliveryScheme(new CustomerDeliverySchemePerWeek(dsID));
                sdl.getDeliveryScheme().setFrequency(rs.getInt(index++));
                sdl.getDeliveryScheme().setOffsetWeek(rs.getInt(index++));
                sdl.getDeliveryScheme().setCode(rs.getString(index++));
            }

            sdl.setDateActive(rs.getDate(index++));
            sdl.setDateInactive(rs.getDate(index++));

            long idSeason = rs.getLong(index++);
            if (rs.wasNull()) {
                sdl.setSeason(null);
            } else {
                sdl.setSeason(new Season(idSeason));

                if (stmtLoadAllSeasonWeeks == null) {
                    sdl.getSeason().setAllWeeks(pdSeason.loadAllSeasonWeeks(trans, sdl.getSeason().getID()));
                } else {
                    // load weeks only as ints, using the given statement
                    sdl.getSeason().setAllWeeks(pdSeason.loadAllSeasonWeeksAsInts(stmtLoadAllSeasonWeeks, sdl.getSeason().getID()));
                }

            }

            sdl.setQtyFreeOfCharge(rs.getInt(index++));
            sdl.setFreeQtyFrequency(rs.getInt(index++));

            // Passed for every line, including the -1 given by the shorter overload.
            sdl.getProductListPerDistrPoint().setFreeQtyFrequencyFromCustomerActivities(invoiceFrequencyID);

            sdl.setProductListPerCustomer(new ProductListPerCustomer());
            // Only the exact value "Y" counts as true; null or any other value gives false.
            sdl.getProductListPerCustomer().setInvoiceFreqRelatedRentPrice("Y".equals(rs.getString(index++)));
            sdl.getProductListPerCustomer().setAllowReturnToStock(rs.getInt(index++));

            // Each line loads its stops separately, so the number of queries grows with the row
            // count.
            sdl.setTemporaryDeliveryStops(pdTemporaryDeliveryStop.loadAll(trans, sdl.getID()));
            sdl.setTemporaryRentStops(pdTemporaryRentStop.loadAll(trans, sdl.getID()));

            // Adjustments are loaded only when a statement is given, limited to the startDate to
            // endDate range.
            if (stmtLoadAllFreeOfChargeAdjustmentLine != null) {
                sdl.getProductListPerDistrPoint().setAllFreeOfChargeAdjustmentsPerWeeks(
                        pdFreeOfChargeAdjustment.loadAllFreeOfChargeAdjustmentsPerWeeks(
                        stmtLoadAllFreeOfChargeAdjustmentLine, sdl.getProductListPerDistrPoint().getID(),
                        startDate, endDate));
            }

            result.add(sdl);
        }


        return result;
    }

    @Override
    public ArrayList getSDLToInvoice(Transaction trans, long plpcID, Date startDate, Date endDate)
            throws ServerArchipelException {
        // Delegates with the extra flag false and 0 as the last argument.
        return getSDLToInvoice(trans, plpcID, startDate, endDate, false, 0);
    }

}
