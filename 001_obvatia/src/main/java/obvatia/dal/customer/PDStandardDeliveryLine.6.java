package obvatia.dal.customer;
import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.product.Activity;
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

@Repository
public final class PDStandardDeliveryLine extends PDPOChild<StandardDeliveryLine> implements IPDStandardDeliveryLine {

    private IPDDeliveryScheme pdDeliveryScheme;

    @Override
    public void deleteFutureSDLofCustomer(Transaction trans, long customerID, Date selectedDate) throws ServerArchipelException {
        // Passing a null activity removes future lines of the customer for every activity.
        deleteFutureSDLofCustomer(trans, customerID, selectedDate, null);
    }

    @Override
    public void deleteFutureSDLofCustomer(Transaction trans, long customerID, Date selectedDate,
            Activity activity) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = "";

        // Child rows are deleted before the lines they point to, so temporary stops and amounts
        // never reference a removed line. The same subquery is rebuilt for each step because a
        // line's id must still exist when its children are removed.
        try {
            //    0. delete Temporary Delivery Stops for future Standard Delivery Lines
            sqlStatement = " delete " +
                    "   from temporarydeliverystop tds " +
                    "  where tds.standarddeliveryline_id in ( " + getSqlForFutureSDLofCustomer(activity) + ")";

            // The subquery takes the date, the customer and, when an activity is given, the
            // activity id as parameters 1 to 3; the same binding order is repeated for all three
            // deletes.
            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, selectedDate);
            stmt.setLong(2, customerID);
            if (activity != null) {
                stmt.setLong(3, activity.getID());
            }
            stmt.executeUpdate();
            stmt.close();

            // 1. delete Standard Delivery Amounts for future Standard Delivery Lines
            sqlStatement = " delete " +
                    "   from standarddeliveryamount sda " +
                    "  where sda.standarddeliveryline_id in ( " + getSqlForFutureSDLofCustomer(activity) + ")";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, selectedDate);
            stmt.setLong(2, customerID);
            if (activity != null) {
                stmt.setLong(3, activity.getID());
            }
            stmt.executeUpdate();
            stmt.close();

            // 2. delete future Standard Delivery Lines
            sqlStatement = " delete " +
                    "   from standarddeliveryline " +
                    "  where standarddeliveryline_id in ( " + getSqlForFutureSDLofCustomer(activity) + ")";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, selectedDate);
            stmt.setLong(2, customerID);
            if (activity != null) {
                stmt.setLong(3, activity.getID());
            }
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public void updateStandardDeliveryLineEndDate(Transaction trans, long customerID,
            Date selectedDate) throws ServerArchipelException {
        // A null activity closes lines of every product of the customer.
        updateStandardDeliveryLineEndDate(trans, customerID, selectedDate, null);
    }

    @Override
    public void updateStandardDeliveryLineEndDate(Transaction trans, long customerID,
            Date selectedDate, Activity activity) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());

        try {
            //  Update Standard Delivery Line end date
            String sqlStatement = "update STANDARDDELIVERYLINE sdl set DATEINACTIVE = ?, " +
                    "    SYSTEMUSER_ID = ?,     TIMESTAMP = ? " +
                    "where sdl.dateactive <= ? and sdl.dateinactive > ? and sdl.productlistpercustomer_id in ( " +
                    "     select productlistpercustomer_id " +
                    "     from productlistpercustomer " +
                    "     where customer_id = ?";

            // With an activity, only products whose product group belongs to that activity are
            // closed; the closing parenthesis of the customer subquery is appended afterwards in
            // both cases.
            if (activity != null) {
                sqlStatement = sqlStatement + " and product_id in (select p.product_id from product p, productgroup pg where " +
                        " p.productgroup_id = pg.productgroup_id and " +
                        " pg.activity_id = ?)";
            }
            sqlStatement = sqlStatement + ")";

            stmt = con.prepareStatement(sqlStatement);

            // Parameter order follows the SQL: new end date, user, timestamp, then the selected
            // date twice for the active window, the customer and optionally the activity.
            int idx = 1;
            stmt.setDate(idx++, selectedDate);
            stmt.setLong(idx++, getSession().getSysUserProfile().getID()); //sysUserID
            stmt.setTimestamp(idx++, timestamp);
            stmt.setDate(idx++, selectedDate);
            stmt.setDate(idx++, selectedDate);
            stmt.setLong(idx++, customerID);
            if (activity != null) {
                stmt.setLong(idx++, activity.getID());
            }

            stmt.executeUpdate();
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public void updateSDLLifespan(Transaction trans, long plpcID, Date startDate, Date endDate) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        String sqlStatement = "";

        try {
            // A null start date leaves start dates untouched; only lines starting before the new
            // start are moved forward to it.
            if (startDate != null) {
                sqlStatement = "update STANDARDDELIVERYLINE set DATEACTIVE = ?, " +
                        "SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
                        "where PRODUCTLISTPERCUSTOMER_ID = ? and DATEACTIVE < ? ";
                stmt = con.prepareStatement(sqlStatement);

                stmt.setDate(1, startDate);
                stmt.setLong(2, trans.getSysUserID());
                stmt.setTimestamp(3, timestamp);
                stmt.setLong(4, plpcID);
                stmt.setDate(5, startDate);

                stmt.executeUpdate();
                stmt.close();
            }

            // A null end date leaves end dates untouched; only lines ending after the new end are
            // cut back to it.
            if (endDate != null) {
                sqlStatement = "update STANDARDDELIVERYLINE set DATEINACTIVE = ?, SYSTEMUSER_ID = ?, " +
                        "TIMESTAMP = ? " +
                        "where PRODUCTLISTPERCUSTOMER_ID = ? and DATEINACTIVE > ? ";
                stmt = con.prepareStatement(sqlStatement);

                stmt.setDate(1, endDate);
                stmt.setLong(2, trans.getSysUserID());
                stmt.setTimestamp(3, timestamp);
                stmt.setLong(4, plpcID);
                stmt.setDate(5, endDate);

                stmt.executeUpdate();
                stmt.close();
            }

            // Only when both bounds were moved can a line end up with DATEACTIVE after
            // DATEINACTIVE; such inverted lines cover no days and are deleted here.
            if ((startDate != null) && (endDate != null)) {
                sqlStatement = "select STANDARDDELIVERYLINE_ID from STANDARDDELIVERYLINE " +
                        "where PRODUCTLISTPERCUSTOMER_ID = ? " +
                        "  and  DATEACTIVE > DATEINACTIVE  for update OF STANDARDDELIVERYLINE_ID NOWAIT";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, plpcID);
                rs = stmt.executeQuery();

                if (rs.next()) {
                    // close previous statement
                    DbUtils.close(stmt);
                    sqlStatement = "delete from STANDARDDELIVERYLINE where PRODUCTLISTPERCUSTOMER_ID = ? " +
                            "and DATEACTIVE > DATEINACTIVE ";

                    stmt = con.prepareStatement(sqlStatement);
                    stmt.setLong(1, plpcID);
                    stmt.executeUpdate();
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public void updateStandardDeliveryLineLocation(Transaction trans, long plpcID,
            String location, String oldLocation) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());

        try {
            //  Update Standard Delivery Line Location: old one with new one
            String sqlStatement = "update STANDARDDELIVERYLINE sdl set LOCATION = ?, " +
                    "    SYSTEMUSER_ID = ?,     TIMESTAMP = ? " +
                    "where sdl.productlistpercustomer_id = ? and sdl.location = ?";
            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setString(idx++, location);
            stmt.setLong(idx++, getSession().getSysUserProfile().getID()); //sysUserID
            stmt.setTimestamp(idx++, timestamp);
            stmt.setLong(idx++, plpcID);
            stmt.setString(idx++, oldLocation);

            stmt.executeUpdate();
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public ArrayList getAllDeliverySchemes(Transaction trans, long plpcID) throws ServerArchipelException {
        // Without a driving date, lines are returned whatever their end date.
        return getAllDeliverySchemes(trans, plpcID, null);
    }

    @Override
    public ArrayList getAllDeliverySchemes(Transaction trans, long plpcID, Date drivingDate)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // The list stays null when no line is found, so callers get null rather than an empty
        // list; it is also null after a handled SQL error.
        ArrayList all = null;
        try {
            String sqlStatement = "select SDL.STANDARDDELIVERYLINE_ID,SDL.DELIVERYSCHEME_ID,SDL.DATEACTIVE, SDL.DATEINACTIVE " +
                    "from STANDARDDELIVERYLINE SDL,DELIVERYSCHEME " +
                    "where SDL.PRODUCTLISTPERCUSTOMER_ID = ? " +
                    "AND DELIVERYSCHEME.DELIVERYSCHEME_ID = SDL.DELIVERYSCHEME_ID " +
                    (drivingDate != null ? "AND SDL.DATEINACTIVE >= ? " : "") +
                    "ORDER BY DELIVERYSCHEME.FREQUENCY ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, plpcID);
            if (drivingDate != null) {
                stmt.setDate(2, drivingDate);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                long id = rs.getLong(1);
                StandardDeliveryLine sdl = new StandardDeliveryLine(id);

                CustomerDeliverySchemePerWeek ds = new CustomerDeliverySchemePerWeek(rs.getLong(2));
                // Each line's delivery scheme is loaded with a separate query, one per row.
                pdDeliveryScheme.loadInfo(trans, ds);

                // Only the start date is copied onto the line; DATEINACTIVE is selected but not
                // set.
                sdl.setDateActive(rs.getDate(3));

                sdl.setDeliveryScheme(ds);

                if (all == null) {
                    all = new ArrayList<StandardDeliveryLine>();
                }
                all.add(sdl);
            }
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return all;
    }

    @Override
    public boolean existsStandardDeliveryForDeliveryScheme(Transaction trans, long customerID,
            long deliverySchemeID, long deliveryPointID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            sqlStatement = "select count(*) from standarddeliveryline a, productlistpercustomer b " +
                    "where a.deliveryscheme_id = ? and " +
                    "a.productlistpercustomer_id = b.productlistpercustomer_id and " +
                    "b.customer_id = ? and " +
                    "a.dateinactive >= ? ";
            // A delivery point of -1 means no delivery-point filter, and the extra parameter is
            // bound only when the clause is added.
            if (deliveryPointID != -1) {
                sqlStatement += "and exists (select * from standarddelivery s, distributionpoint d " +
                        "where s.standarddelivery_id = a.standarddelivery_id and " +
                        "s.distributionpoint_id = d.distributionpoint_id and " +
                        "d.deliverypoint_id = ?)";
            }
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, deliverySchemeID);
            stmt.setLong(2, customerID);
            // Today's date is used so that only lines still active today or ending later are
            // counted.
            stmt.setDate(3, new Date(System.currentTimeMillis()));
            if (deliveryPointID != -1) {
                stmt.setLong(4, deliveryPointID);
            }
            rs = stmt.executeQuery();

            if (rs.next()) {
                return rs.getLong(1) > 0;
            } else {
                // count(*) always returns one row, so this branch reports an unexpected empty
                // result.
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        // Reached only when the exception handler returns instead of rethrowing.
        return false;
    }

    @Override
    public boolean existsStandardDeliveryForDeliverySchemeAndDay(Transaction trans,
            long customerID, long deliverySchemeID, long dayID, long deliveryPointID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            sqlStatement = "select count(*) from standarddeliveryline a,productlistpercustomer b,standarddeliveryamount c " +
                    "where a.deliveryscheme_id = ? and c.day_id = ? and c.amount > 0 and " +
                    "c.standarddeliveryline_id = a.standarddeliveryline_id and " +
                    "a.productlistpercustomer_id = b.productlistpercustomer_id and " +
                    "b.customer_id = ? and " +
                    "a.dateinactive >= ? ";
            if (deliveryPointID != -1) {
                sqlStatement += "and exists (select * from standarddelivery s, distributionpoint d " +
                        "where s.standarddelivery_id = a.standarddelivery_id and " +
                        "s.distributionpoint_id = d.distributionpoint_id and " +
                        "d.deliverypoint_id = ?)";
            }
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, deliverySchemeID);
            stmt.setLong(2, dayID);
            stmt.setLong(3, customerID);
            stmt.setDate(4, new Date(System.currentTimeMillis()));
            if (deliveryPointID != -1) {
                stmt.setLong(5, deliveryPointID);
            }
            rs = stmt.executeQuery();

            if (rs.next()) {
                return rs.getLong(1) > 0;
            } else {
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return false;
    }

    @Override
    public boolean existsStandardDeliveryForStandardDeliveryLine(Transaction trans,
            long dayID, long sdLineID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            sqlStatement = "select count(*) from standarddeliveryamount c " +
                    "where c.day_id = ? and c.standarddeliveryline_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, dayID);
            stmt.setLong(2, sdLineID);
            rs = stmt.executeQuery();

            if (rs.next()) {
                return rs.getLong(1) > 0;
            } else {
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return false;
    }

    @Override
    public boolean existsStandardDeliveryForDeliverySchemeAndDayAndProduct(Transaction trans,
            long customerID, long deliverySchemeID, long dayID, long productID, long sizeID, long fmID)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            sqlStatement = "select count(*) from standarddeliveryline a,productlistpercustomer b,standarddeliveryamount c " +
                    "where a.deliveryscheme_id = ? and c.day_id = ? and  " +
                    "c.standarddeliveryline_id = a.standarddeliveryline_id and " +
                    "a.productlistpercustomer_id = b.productlistpercustomer_id and " +
                    "b.customer_id = ? and " +
                    "a.dateinactive >= ? and " +
                    "b.product_id = ? and b.sizedefinition_id = ? and " +
                    "b.finishingmethod_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, deliverySchemeID);
            stmt.setLong(2, dayID);
            stmt.setLong(3, customerID);
            stmt.setDate(4, new Date(System.currentTimeMillis()));
            stmt.setLong(5, productID);
            stmt.setLong(6, sizeID);
            stmt.setLong(7, fmID);

            rs = stmt.executeQuery();

            if (rs.next()) {
                return rs.getLong(1) > 0;
            } else {
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return false;
    }

    @Override
    public ArrayList getStandardDeliveriesForDeliveryScheme(Transaction trans, long customerID,
            long deliverySchemeID, long deliveryPointID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            // row locking: table hint on non-Oracle servers, FOR UPDATE on Oracle
            sqlStatement = "select a.standarddeliveryline_id from standarddeliveryline a " + (isOracleServer() ? "" : " with (holdlock,rowlock) ") + ", productlistpercustomer b " +
                    "where a.deliveryscheme_id = ? and " +
                    "a.productlistpercustomer_id = b.productlistpercustomer_id and " +
                    "b.customer_id = ? and " +
                    "a.dateinactive >= ? ";

            if (deliveryPointID != -1) {
                sqlStatement += "and exists (select * from standarddelivery s, distributionpoint d " +
                        "where s.standarddelivery_id = a.standarddelivery_id and " +
                        "s.distributionpoint_id = d.distributionpoint_id and " +
                        "d.deliverypoint_id = ?)";
            }

            sqlStatement += " order by a.standarddeliveryline_id " + (isOracleServer() ? " for update of a.standarddeliveryline_id NOWAIT " : "");

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, deliverySchemeID);
            stmt.setLong(2, customerID);
            stmt.setDate(3, new Date(System.currentTimeMillis()));
            if (deliveryPointID != -1) {
                stmt.setLong(4, deliveryPointID);
            }
            rs = stmt.executeQuery();

            ArrayList al = new ArrayList();
            long newSdlID;
            long previousSdlID = -1;

            while (rs.next()) {
                newSdlID = rs.getLong(1);
                //do not return the same StandardDeliveryLine more than once
                if (previousSdlID != newSdlID) {
                    StandardDeliveryLine sdl = new StandardDeliveryLine(newSdlID);
                    loadInfo(trans, sdl);
                    al.add(sdl);
                }
                previousSdlID = newSdlID;
            }

            return al;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        // Null is returned only when the handler swallows an error; a normal run with no rows
        // gives an empty list.
        return null;
    }

    @Override
    public ArrayList getStandardDeliveriesForDeliverySchemeAndDay(Transaction trans, long customerID,
            long deliverySchemeID, long dayID, long deliveryPointID) throws ServerArchipelException {
        // By default days with a zero amount are excluded.
        return getStandardDeliveriesForDeliverySchemeAndDay(trans, customerID, deliverySchemeID, dayID, deliveryPointID, false);
    }

    @Override
    public ArrayList getStandardDeliveriesForDeliverySchemeAndDay(Transaction trans, long customerID,
            long deliverySchemeID, long dayID, long deliveryPointID, boolean considerZeroAmount) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            // row locking: table hint on non-Oracle servers, FOR UPDATE on Oracle
            sqlStatement = "select a.standarddeliveryline_id from standarddeliveryline a " + (isOracleServer() ? "" : " with (holdlock,rowlock) ") +
                    ",productlistpercustomer b,standarddeliveryamount c " +
                    "where a.deliveryscheme_id = ? and " +
                    "c.day_id = ? and c.amount " + (considerZeroAmount ? ">=" : ">") + " 0 and " +
                    "c.standarddeliveryline_id = a.standarddeliveryline_id and " +
                    "a.productlistpercustomer_id = b.productlistpercustomer_id " +
                    "and b.customer_id = ? and " +
                    "a.dateinactive >= ? ";
            if (deliveryPointID != -1) {
                sqlStatement += "and exists (select * from standarddelivery s, distributionpoint d " +
                        "where s.standarddelivery_id = a.standarddelivery_id and " +
                        "s.distributionpoint_id = d.distributionpoint_id and " +
                        "d.deliverypoint_id = ?)";
            }
            sqlStatement += " order by a.standarddeliveryline_id" + (isOracleServer() ? " for update of a.standarddeliveryline_id NOWAIT " : "");

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, deliverySchemeID);
            stmt.setLong(2, dayID);
            stmt.setLong(3, customerID);
            stmt.setDate(4, new Date(System.currentTimeMillis()));
            if (deliveryPointID != -1) {
                stmt.setLong(5, deliveryPointID);
            }
            rs = stmt.executeQuery();

            ArrayList al = new ArrayList();
            long newSdlID;
            long previousSdlID = -1;

            while (rs.next()) {
                newSdlID = rs.getLong(1);
                //do not return the same StandardDeliveryLine more than once
                if (previousSdlID != newSdlID) {
                    StandardDeliveryLine sdl = new StandardDeliveryLine(newSdlID);
                    loadInfo(trans, sdl);
                    al.add(sdl);
                }
                previousSdlID = newSdlID;
            }

            return al;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        // Null is returned only when the handler swallows an error; no matches give an empty list.
        return null;
    }
}
