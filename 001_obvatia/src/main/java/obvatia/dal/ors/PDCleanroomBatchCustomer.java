/*
 * Reads and writes CLEANROOMBATCHCUSTOMER rows, each tying a cleanroom batch to a distribution
 * point link, a delivery date and an optional delivery route. The constructor puts the insert,
 * update, delete, single-row select and lock statements into inherited fields. The statements
 * passed into create, store and loadInfo must have been prepared from those strings, because
 * parameters are bound and columns read by position in the same column order. Natural-key lookups
 * treat a missing route as 0 through NVL, and the remaining queries build packing-note DTOs, find
 * the next future delivery for an item, or delete a row once nothing links to it.
 */
package obvatia.dal.ors;

import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPointLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.Route;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.ors.CleanroomBatchCustomer;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dto.ors.DTOPackingNoteForCleanroomBatch;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * Spring repository bean; the two delegate fields below are read only by loadDetails.
 */
@Repository
public final class PDCleanroomBatchCustomer extends PersistenceDelegate
        <CleanroomBatchCustomer> implements IPDCleanroomBatchCustomer {

    /**
     * Delegate that loadDetails uses to fill the related data of the referenced distribution
     * point.
     */
    private IPDDistributionPoint pdDistrPoint;
    /**
     * Delegate that loadDetails uses to load the full referenced delivery route.
     */
    private IPDRoute pdRoute;

    /**
     * The SQL strings are built once per instance; their placeholder order fixes the bind order
     * used in createOrStore and loadInfo.
     */
    public PDCleanroomBatchCustomer() {
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }

    /**
     * Builds the select from getSQLSelectAll and appends the criteria after " AND ", which works
     * because the base query already ends in "where 0=0". Parameters are bound only when a where
     * clause was produced. Columns are read by position in the select's order, 1 to 7. If the
     * error handler returns instead of throwing, the result is null or a partly filled list.
     */
    @Override
    public ArrayList<CleanroomBatchCustomer> getCollection(Transaction trans, SelectionCriteria sc)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<CleanroomBatchCustomer> al = null;
        try {
            String sqlStatement = getSQLSelectAll();

            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }

            stmt = con.prepareStatement(sqlStatement);

            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();

            // The fetch size serves only as a starting capacity; a value of 0 still gives a usable
            // list.
            al = new ArrayList<CleanroomBatchCustomer>(rs.getFetchSize());
            while (rs.next()) {
                int index = 1;
                CleanroomBatchCustomer cleanroombatchcustomer = new CleanroomBatchCustomer(rs.getLong(index++));
                cleanroombatchcustomer.setCleanroomBatch(new CleanroomBatch(rs.getLong(index++)));
                cleanroombatchcustomer.setDistributionPoint(new DistributionPoint(rs.getLong(index++)));
                cleanroombatchcustomer.setDeliveryDate(rs.getDate(index++));
                // getLong returns 0 for SQL NULL, so wasNull is what tells "no route" apart from a
                // real id; with no route the object's route is left unset.
                long id = rs.getLong(index++);
                if (!rs.wasNull()) {
                    cleanroombatchcustomer.setDeliveryRoute(new Route(id));
                }
                cleanroombatchcustomer.setSystemUserID(rs.getLong(index++));
                cleanroombatchcustomer.setTimestamp(rs.getTimestamp(index++));
                al.add(cleanroombatchcustomer);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Expects stmt to be prepared from the LOAD string, whose single parameter is the row id. If
     * no row matches, it throws an SQLException carrying NO_DATA_FOUND.
     */
    @Override
    public void loadInfo(Connection conn, PreparedStatement stmt, CleanroomBatchCustomer cleanroombatchcustomer)
            throws Exception {
        int index = 1;

        ResultSet rs = null;
        try {
            stmt.setLong(index++, cleanroombatchcustomer.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            // Column 1 is the id, which the object already holds, so reading starts at column 2.
            index = 2;
            cleanroombatchcustomer.setCleanroomBatch(new CleanroomBatch(rs.getLong(index++)));
            cleanroombatchcustomer.setDistributionPoint(new DistributionPoint(rs.getLong(index++)));
            cleanroombatchcustomer.setDeliveryDate(rs.getDate(index++));
            long id = rs.getLong(index++);
            // Unlike getCollection, this sets the route to null explicitly, so a reused object
            // does not keep a route that was removed in the database.
            if (rs.wasNull()) {
                cleanroombatchcustomer.setDeliveryRoute(null);
            } else {
                cleanroombatchcustomer.setDeliveryRoute(new Route(id));
            }
            cleanroombatchcustomer.setSystemUserID(rs.getLong(index++));
            cleanroombatchcustomer.setTimestamp(rs.getTimestamp(index++));
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
    }

    /**
     * Fills the referenced objects only when they are present; a batch customer without a route
     * skips the route load.
     */
    @Override
    public void loadDetails(Transaction trans, CleanroomBatchCustomer cleanroombatchcustomer)
            throws ServerArchipelException {
        if (cleanroombatchcustomer.getDistributionPoint() != null) {
            pdDistrPoint.loadRelatedInfo(trans, cleanroombatchcustomer.getDistributionPoint());
        }

        if (cleanroombatchcustomer.getDeliveryRoute() != null) {
            pdRoute.load(cleanroombatchcustomer.getDeliveryRoute());
        }

    }

    /**
     * This operation create or store CleanroomBatchCustomer object
     *
     * @param conn Connection db connection
     * @param stmt PrepareStatement
     * @param cleanroombatchcustomer the CleanroomBatchCustomer object to create or store
     * @param sysUserID long Id of the user who creates or stores the object
     * @param createOperation boolean to create or store
     * @return long ID
     * @throws Exception if something goes wrong
     */
    public long createOrStore(Connection conn, PreparedStatement stmt, CleanroomBatchCustomer cleanroombatchcustomer,
            long sysUserID, boolean createOperation) throws Exception {
        long id = 0;
        int index = 1;

        // On create, the new id comes from getTableNextID, is set on the object and becomes
        // parameter 1. On store, the id is bound last, for the WHERE clause. Both paths bind seven
        // values; for example, an insert binds id, batch, point, date, route, user and timestamp,
        // in that order.
        if (createOperation) {
            try {
                id = getTableNextID(conn, "CLEANROOMBATCHCUSTOMER");
            } catch (Exception ex) {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
            }
            cleanroombatchcustomer.setID(id);
            stmt.setLong(index++, cleanroombatchcustomer.getID());
        }

        stmt.setLong(index++, cleanroombatchcustomer.getCleanroomBatch().getID());
        stmt.setLong(index++, cleanroombatchcustomer.getDistributionPoint().getID());
        stmt.setDate(index++, cleanroombatchcustomer.getDeliveryDate());
        // A missing route is written as SQL NULL of NUMERIC type, which the readers then turn back
        // into a null route.
        if (cleanroombatchcustomer.getDeliveryRoute() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, cleanroombatchcustomer.getDeliveryRoute().getID());
        }
        stmt.setLong(index++, sysUserID);
        // The stored timestamp is always the current server time; the object's own timestamp is
        // not written.
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        if (!createOperation) {
            stmt.setLong(index++, cleanroombatchcustomer.getID());
        }

        int rows = stmt.executeUpdate();
        // An update that matches no row is reported as NO_DATA_FOUND; the row count of an insert
        // is not checked.
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }

        // Returns the generated id on create and 0 on store.
        return id;
    }

    /**
     * Returns the new id, which createOrStore has also set on the object.
     */
    @Override
    public long create(Connection conn, PreparedStatement stmt, CleanroomBatchCustomer cleanroombatchcustomer,
            long sysUserID) throws Exception {
        return createOrStore(conn, stmt, cleanroombatchcustomer, sysUserID, true);
    }

    /**
     * Updates the row by the object's id and fails with NO_DATA_FOUND if the row is gone.
     */
    @Override
    public void store(Connection conn, PreparedStatement stmt, CleanroomBatchCustomer cleanroombatchcustomer,
            long sysUserID) throws Exception {
        createOrStore(conn, stmt, cleanroombatchcustomer, sysUserID, false);
    }

    /**
     * Looks up a row by its natural key of point, date, batch and route. A route id of -1 is sent
     * as 0 so that it matches NVL(DELIVERYROUTE_ID, 0); for example, route -1 finds the row whose
     * route is NULL. Only the first matching row is used, and its remaining fields are filled by
     * the two-argument loadInfo. Returns null when nothing matches.
     */
    @Override
    public CleanroomBatchCustomer getCleanroomBatchCustomerID(Transaction trans, long distribPointId,
            long cleanRoomBatchId, long deliveryRouteId, java.sql.Date deliveryDate)
            throws ServerArchipelException {
        String sqlStatement = "\tSELECT CRBCUST.CLEANROOMBATCHCUSTOMER_ID"
                + " FROM CLEANROOMBATCHCUSTOMER CRBCUST"
                + " WHERE CRBCUST.DISTRIBUTIONPOINT_LINK_ID = ? AND CRBCUST.DELIVERYDATE = ?\n"
                + "AND CRBCUST.CLEANROOMBATCH_ID = ? AND NVL( CRBCUST.DELIVERYROUTE_ID, 0) = ?";

        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection con = trans.getConnection();
        CleanroomBatchCustomer crbcust = null;
        long id = -1;
        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, distribPointId);
            stmt.setDate(2, deliveryDate);
            stmt.setLong(3, cleanRoomBatchId);
            stmt.setLong(4, (deliveryRouteId == -1 ? 0 : deliveryRouteId));
            rs = stmt.executeQuery();
            if (rs.next()) {
                id = rs.getLong(1);
                crbcust = new CleanroomBatchCustomer(id);
                loadInfo(trans, crbcust);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return crbcust;
    }

    /**
     * "where 0=0" is always true, so getCollection can append " AND ..." without checking whether
     * a where clause already exists.
     */
    private static String getSQLSelectAll() {
        return " select CLEANROOMBATCHCUSTOMER_ID, CLEANROOMBATCH_ID, DISTRIBUTIONPOINT_LINK_ID, DELIVERYDATE"
                + ", DELIVERYROUTE_ID, SYSTEMUSER_ID, TIMESTAMP "
                + " from CLEANROOMBATCHCUSTOMER "
                + " where 0=0";
    }

    /**
     * Used as LOAD; the id is its only parameter.
     */
    private static String getSQLSelectOneRecord() {
        return " select CLEANROOMBATCHCUSTOMER_ID, CLEANROOMBATCH_ID, DISTRIBUTIONPOINT_LINK_ID, DELIVERYDATE"
                + ", DELIVERYROUTE_ID, SYSTEMUSER_ID, TIMESTAMP "
                + " from CLEANROOMBATCHCUSTOMER "
                + " where CLEANROOMBATCHCUSTOMER_ID = ? ";
    }

    /**
     * Column list and getParams(7) must both stay at seven entries, matching the seven binds that
     * createOrStore makes on create.
     */
    private static String getSQLInsert() {
        return " insert into CLEANROOMBATCHCUSTOMER "
                + " (CLEANROOMBATCHCUSTOMER_ID, CLEANROOMBATCH_ID, DISTRIBUTIONPOINT_LINK_ID, DELIVERYDATE"
                + ", DELIVERYROUTE_ID, SYSTEMUSER_ID, TIMESTAMP ) "
                + " values ( "
                + getParams(7)
                + " )";
    }

    /**
     * The id is the seventh and last placeholder; createOrStore binds it after the timestamp.
     */
    private static String getSQLUpdate() {
        return " update CLEANROOMBATCHCUSTOMER "
                + " set  CLEANROOMBATCH_ID = ?, DISTRIBUTIONPOINT_LINK_ID = ?, DELIVERYDATE = ?, "
                + "DELIVERYROUTE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
                + " where CLEANROOMBATCHCUSTOMER_ID = ? ";
    }

    /**
     * Used as REMOVE, keyed by the row id only.
     */
    private static String getSQLDelete() {
        return " delete from CLEANROOMBATCHCUSTOMER where CLEANROOMBATCHCUSTOMER_ID = ? ";
    }

    /**
     * Picks the lock syntax by database: Oracle locks the row with FOR UPDATE, otherwise the
     * holdlock and rowlock table hints are used. Either way, the lock lasts for the rest of the
     * transaction.
     */
    private static String getLockAndGetUpdateInfo() {
        if (isOracleServer()) {
            return " select SYSTEMUSER_ID, TIMESTAMP "
                    + "from CLEANROOMBATCHCUSTOMER where CLEANROOMBATCHCUSTOMER_ID = ? for update ";
        } else {
            return " select SYSTEMUSER_ID, TIMESTAMP "
                    + "from CLEANROOMBATCHCUSTOMER with (holdlock,rowlock) where CLEANROOMBATCHCUSTOMER_ID = ? ";
        }
    }

    /**
     * CLEANROOMBATCH is the only property that is mapped; any other name throws
     * IllegalArgumentException, and a null property throws NullPointerException from equals.
     */
    public String getDBColumnByProperty(String property) {
        if (property.equals("CLEANROOMBATCH")) {
            return "CLEANROOMBATCH_ID";
        }
        throw new IllegalArgumentException("Wrong property : " + property);
    }

    /**
     * Finds the batch customer that owns the given content row. It then counts all content rows of
     * that customer: a count above 1 means other content still uses it, so it is kept. Otherwise
     * the count-content table is checked, and any row there also keeps it. Only when both checks
     * pass is the row removed and true returned. Example: customer 42 with just this one content
     * row and no count-content rows is removed; with two content rows it is kept and false is
     * returned.
     */
    @Override
    public boolean deleteIfNotLinkedToCleanroomBatchContent(Transaction trans, long cleanroomBatchContentId)
            throws ServerArchipelException {
        String sqlStatement = "\t\tselect crbcust.cleanroombatchcustomer_id "
                + "\t\t\tfrom cleanroombatchcontent crbcont "
                + "\t\t\tjoin  cleanroombatchcustomer crbcust on crbcont.cleanroombatchcustomer_id = crbcust.cleanroombatchcustomer_id "
                + "\t\t\twhere crbcont.cleanroombatchcontent_id = ?";

        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection con = trans.getConnection();

        boolean existRowsInContent = false;
        boolean existRowsInCountContent = false;
        long cleanroomBatchCustomerId = -1;

        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, cleanroomBatchContentId);
            rs = stmt.executeQuery();
            if (rs.next()) {
                cleanroomBatchCustomerId = rs.getLong(1);

                sqlStatement = "select count(1) from CLEANROOMBATCHCONTENT CRBCONT "
                        + " where CRBCONT.CLEANROOMBATCHCUSTOMER_ID = ?";
                // The previous result set and statement are closed before the variables are
                // reused, so only the last pair is left for the finally block to close.
                DbUtils.close(rs, stmt);
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, cleanroomBatchCustomerId);
                rs = stmt.executeQuery();
                if (rs.next()) {
                    // A count of 1 is the content row passed in itself, so only counts above 1
                    // show another link.
                    if (rs.getLong(1) > 1) {
                        existRowsInContent = true;
                    } else {
                        sqlStatement = "select count(1) from CLEANROOMBATCHCOUNTCONTENT CRBCOUNTCONT "
                                + " \t    where CRBCOUNTCONT.CLEANROOMBATCHCUSTOMER_ID = ?";
                        DbUtils.close(rs, stmt);
                        stmt = con.prepareStatement(sqlStatement);
                        stmt.setLong(1, cleanroomBatchCustomerId);
                        rs = stmt.executeQuery();

                        if (rs.next() && rs.getLong(1) > 0) {
                            existRowsInCountContent = true;
                        }
                    }
                }
            }
            if (existRowsInCountContent || existRowsInContent) {
                return false;
            }
            remove(trans, cleanroomBatchCustomerId);
            return true;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    /**
     * Returns -1 at once for a null argument, without querying. Batch, distribution point and date
     * must be set; a null route is sent as 0 to match the NVL. Returns the first matching id, or
     * -1 when there is none or the handler returns after an error.
     */
    @Override
    public long getUnique(Transaction trans, CleanroomBatchCustomer cleanroomBatchCustomer)
            throws ServerArchipelException {
        if (cleanroomBatchCustomer == null) {
            return -1;
        }
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long id = -1;
        try {
            String sqlStatement = "select CBC.CLEANROOMBATCHCUSTOMER_ID "
                    + "  from CLEANROOMBATCHCUSTOMER CBC "
                    + " where CBC.CLEANROOMBATCH_ID = ? "
                    + "   and CBC.DISTRIBUTIONPOINT_LINK_ID = ? "
                    + "   and CBC.DELIVERYDATE = ? "
                    + "   and NVL(DELIVERYROUTE_ID, 0) = ? ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, cleanroomBatchCustomer.getCleanroomBatch().getID());
            stmt.setLong(2, cleanroomBatchCustomer.getDistributionPoint().getID());
            stmt.setDate(3, cleanroomBatchCustomer.getDeliveryDate());
            stmt.setLong(4, cleanroomBatchCustomer.getDeliveryRoute() != null ? cleanroomBatchCustomer.getDeliveryRoute().getID() : 0);

            rs = stmt.executeQuery();
            if (rs.next()) {
                id = rs.getLong(1);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return id;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return id;
    }

    /**
     * Walks from the batch customer's distribution point link to its department link and then to
     * its customer link, and reports whether any row of the batch belongs to the customer. This
     * uses ExceptionHandler rather than the server handler and declares no checked exception; if
     * the handler returns, the result is false.
     */
    @Override
    public boolean existsCustomerInBatch(Transaction trans, long cleanroomBatchID, long customerId) {
        String sqlStatement = "select 1   from CLEANROOMBATCHCUSTOMER CBCUST                                     "
                + "join DISTRIBUTIONPOINT_LINK DP                                           "
                + "on CBCUST.DISTRIBUTIONPOINT_LINK_ID = DP.DISTRIBUTIONPOINT_LINK_ID   "
                + "join DEPARTMENT_LINK DEP                                                 "
                + "on DP.DEPARTMENT_LINK_ID = DEP.DEPARTMENT_LINK_ID                    "
                + "join CUSTOMER_LINK CUST                                                  "
                + "on DEP.CUSTOMER_LINK_ID = CUST.CUSTOMER_LINK_ID                     "
                + "where CUST.CUSTOMER_LINK_ID = ?                                          "
                + "and CBCUST.CLEANROOMBATCH_ID = ?                                    ";
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection con = trans.getConnection();
        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerId);
            stmt.setLong(2, cleanroomBatchID);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return false;
    }

    /**
     * Builds one DTO per batch-customer row of the batch, holding the point, the date, the route
     * (or null when the column is NULL) and a CleanroomBatchCustomer that carries only its id. If
     * there are no rows, the list is empty, never null.
     */
    @Override
    public List<DTOPackingNoteForCleanroomBatch> getDeliveryDateAndRouteForCleanroomBatch(Transaction trans, long cleanroomBatchId)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        List<DTOPackingNoteForCleanroomBatch> cleanroomBatchDataForPNList = new ArrayList<DTOPackingNoteForCleanroomBatch>();
        try {
            String sqlStatement = " select CBCUST.DISTRIBUTIONPOINT_LINK_ID, CBCUST.DELIVERYDATE, CBCUST.DELIVERYROUTE_ID, "
                    + "CBCUST.CLEANROOMBATCHCUSTOMER_ID "
                    + " from CLEANROOMBATCHCUSTOMER CBCUST "
                    + " where CBCUST.CLEANROOMBATCH_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, cleanroomBatchId);
            rs = stmt.executeQuery();

            while (rs.next()) {
                DTOPackingNoteForCleanroomBatch cleanroomBatchData = new DTOPackingNoteForCleanroomBatch();
                cleanroomBatchData.setDistributionPointLink(new DistributionPointLink(rs.getLong(1)));
                cleanroomBatchData.setDeliveryDate(rs.getDate(2));
                long routeID = rs.getLong(3);
                if (rs.wasNull()) {
                    cleanroomBatchData.setRouteForDeliveryDate(null);
                } else {
                    cleanroomBatchData.setRouteForDeliveryDate(new Route(routeID));
                }
                cleanroomBatchData.setCleanroomBatchCustomer(new CleanroomBatchCustomer(rs.getLong(4)));
                cleanroomBatchDataForPNList.add(cleanroomBatchData);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return cleanroomBatchDataForPNList;
    }

    /**
     * The DTO must already carry a delivery date and a non-null route, because the route id is
     * read directly. Rows whose route is NULL never match "= ?". Delivery points are joined by
     * customer, so one distribution point appears once per delivery point of its customer. The
     * same DTO is filled and returned.
     */
    public DTOPackingNoteForCleanroomBatch fillDataForDateRouteAndCleanroomBatch(Transaction trans, long cleanroomBatchID, DTOPackingNoteForCleanroomBatch dateAndRouteForCleanroomBatch)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        List<DepartmentLink> departmentList = new ArrayList<DepartmentLink>();
        List<DistributionPointLink> distributionPointList = new ArrayList<DistributionPointLink>();
        List<CustomerLink> customerLinkList = new ArrayList<CustomerLink>();
        List<DeliveryPointLink> deliveryPointLink = new ArrayList<DeliveryPointLink>();
        try {
            String sqlStatement = " select CBCUST.DISTRIBUTIONPOINT_LINK_ID, DPL.DEPARTMENT_LINK_ID, DL.CUSTOMER_LINK_ID, DPOINT.DELIVERYPOINT_LINK_ID "
                    + "from CLEANROOMBATCHCUSTOMER     CBCUST, "
                    + " DISTRIBUTIONPOINT_LINK     DPL, "
                    + " DEPARTMENT_LINK            DL, "
                    + " DELIVERYPOINT_LINK         DPOINT "
                    + "where DPL.DISTRIBUTIONPOINT_LINK_ID = CBCUST.DISTRIBUTIONPOINT_LINK_ID "
                    + "and DPL.DEPARTMENT_LINK_ID = DL.DEPARTMENT_LINK_ID "
                    + "and DL.CUSTOMER_LINK_ID = DPOINT.CUSTOMER_LINK_ID "
                    + "and CBCUST.DELIVERYDATE = ? "
                    + "and CBCUST.DELIVERYROUTE_ID = ? "
                    + "and CBCUST.CLEANROOMBATCH_ID = ? "
                    + "group by CBCUST.DISTRIBUTIONPOINT_LINK_ID, "
                    + "      DPL.DEPARTMENT_LINK_ID, "
                    + "      DL.CUSTOMER_LINK_ID, "
                    + "      DPOINT.DELIVERYPOINT_LINK_ID";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, dateAndRouteForCleanroomBatch.getDeliveryDate());
            stmt.setLong(2, dateAndRouteForCleanroomBatch.getRouteForDeliveryDate().getID());
            stmt.setLong(3, cleanroomBatchID);
            rs = stmt.executeQuery();

            // The grouped rows are distinct only as whole combinations, and a single id repeats
            // across rows. For example, a customer with two delivery points yields two rows with
            // the same point, department and customer ids, so each list is passed through
            // ABSUtil.removeDuplicates below.
            while (rs.next()) {
                distributionPointList.add(new DistributionPointLink(rs.getLong(1)));
                departmentList.add(new DepartmentLink(rs.getLong(2)));
                customerLinkList.add(new CustomerLink(rs.getLong(3)));
                deliveryPointLink.add(new DeliveryPointLink(rs.getLong(4)));
            }

            distributionPointList = ABSUtil.removeDuplicates(ABSUtil.fromListToArrayList(distributionPointList));
            departmentList = ABSUtil.removeDuplicates(ABSUtil.fromListToArrayList(departmentList));
            customerLinkList = ABSUtil.removeDuplicates(ABSUtil.fromListToArrayList(customerLinkList));
            deliveryPointLink = ABSUtil.removeDuplicates(ABSUtil.fromListToArrayList(deliveryPointLink));

            dateAndRouteForCleanroomBatch.setDistributionPointsForCleanroomBatch(distributionPointList);
            dateAndRouteForCleanroomBatch.setDepartmentsForCleanroomBatch(departmentList);
            dateAndRouteForCleanroomBatch.setCustomersForCleanroomBatch(customerLinkList);
            dateAndRouteForCleanroomBatch.setDeliveryPointForCleanroomBatch(deliveryPointLink);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return dateAndRouteForCleanroomBatch;
    }

    /**
     * Resolves the item's distribution point through its wearer employment, then keeps only
     * delivery dates after sysdate, sorted ascending. Only the first row is read, so the map holds
     * at most one entry: the earliest future date mapped to its route. A NULL route is read as 0,
     * since wasNull is not checked. The result is null when no future row exists. The subquery is
     * compared with "=", so it must return at most one row.
     */
    @Override
    public Map<Date, Long> getRouteAndDateForUniqueItem(Transaction trans, long cleanroomBatchId, UniqueItem uniqueItem)
            throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Map<Date, Long> routeAndDateForUniqueItem = null;
        String sqlStmtUpdate = "  select CBC.DELIVERYDATE, CBC.DELIVERYROUTE_ID"
                + "\t\tfrom CLEANROOMBATCHCUSTOMER CBC"
                + "\t\twhere CBC.CLEANROOMBATCH_ID = ? \t"
                + " \tand CBC.DISTRIBUTIONPOINT_LINK_ID = "
                + "   (select WE.DISTRIBUTIONPOINT_ID "
                + "   from UNIQUEITEMNONPOOL UINP, WEAREREMPLOYMENT WE "
                + "  \twhere UINP.UNIQUEITEM_ID = ? "
                + "    and UINP.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID) "
                + "\t\tand CBC.DELIVERYDATE > sysdate"
                + "\t\t\torder by CBC.DELIVERYDATE asc";
        try {

            stmt = con.prepareStatement(sqlStmtUpdate);
            int index = 1;
            stmt.setLong(index++, cleanroomBatchId);
            stmt.setLong(index++, uniqueItem.getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                routeAndDateForUniqueItem = new HashMap<Date, Long>();
                routeAndDateForUniqueItem.put(rs.getDate(1), rs.getLong(2));
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return routeAndDateForUniqueItem;
    }
}
