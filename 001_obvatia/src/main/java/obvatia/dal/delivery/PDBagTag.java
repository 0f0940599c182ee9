/*
 * Maps BagTag objects to the BAGTAG table with plain JDBC, and adds the queries and bulk updates
 * that scanning and delivery steps call. The constructor gives the base PersistenceDelegate SQL
 * built on SELECT; create, store and loadInfo fill and read those statements through bindFields
 * and readFields, which share SELECT's column order. Further methods find tags by primary ID and
 * build scan and print views by joining distribution point, department, customer, stop, route and
 * stay. Others rewrite stop, delivery note, date and status columns when stops move, notes are
 * processed or scans arrive. Missing references are written as NULL and read back as null.
 */
package obvatia.dal.delivery;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.BagTag;
import obvatia.bl.delivery.DTOBagTag;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Route;
import obvatia.bl.garment.Stay;
import obvatia.bl.scan.BagTagScanInfo;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * The bag tags (BAGTAG): a bag of soiled linen picked up at a stop (PICKUPSTOP_ID) that goes back
 * with the delivery note (PACKINGNOTE_ID) at its return stop (STOP_ID). STATUS 0 is open, 1 sorted.
 *
 * @see obvatia.dal.delivery.IPDBagTag
 */
@Repository
public final class PDBagTag extends PersistenceDelegate<BagTag> implements IPDBagTag {

    /**
     * The key comes first, then the columns in the order readFields reads them from index 2. The
     * trailing space lets a where clause be appended directly.
     */
    private static final String SELECT = "select BT.BAGTAG_ID, BT.PRIMARYID, BT.DISTRIBUTIONPOINT_ID, BT.PACKINGNOTE_ID, BT.STOP_ID, BT.ROUTE_ID, BT.STAY_ID, "
            + "BT.DELIVERYDATE, BT.PLANNEDDELIVERYDATE, BT.PRIORITY, BT.STATUS, BT.EXTRABAG, BT.UNEXPECTED, BT.SYSTEMUSER_ID, BT.TIMESTAMP from BAGTAG BT ";

    public PDBagTag() {
        TABLE_FIELDS = "bagtag_id, primaryid, distributionpoint_id, packingnote_id, stop_id, route_id, stay_id, deliverydate, planneddeliverydate, priority, "
                + "status, extrabag, unexpected, systemuser_id, timestamp";
        CREATE = "insert into BAGTAG (BAGTAG_ID, PRIMARYID, DISTRIBUTIONPOINT_ID, PACKINGNOTE_ID, STOP_ID, ROUTE_ID, STAY_ID, DELIVERYDATE, PLANNEDDELIVERYDATE, "
                + "PRIORITY, STATUS, EXTRABAG, UNEXPECTED, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        STORE = "update BAGTAG set PRIMARYID = ?, DISTRIBUTIONPOINT_ID = ?, PACKINGNOTE_ID = ?, STOP_ID = ?, ROUTE_ID = ?, STAY_ID = ?, DELIVERYDATE = ?, "
                + "PLANNEDDELIVERYDATE = ?, PRIORITY = ?, STATUS = ?, EXTRABAG = ?, UNEXPECTED = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where BAGTAG_ID = ?";
        // LOAD reuses SELECT, so loadInfo and readFields depend on the same column order.
        LOAD = SELECT + "where BT.BAGTAG_ID = ?";
        REMOVE = "delete from BAGTAG where BAGTAG_ID = ?";
    }

    public long create(Connection conn, PreparedStatement stmt, BagTag obj, long sysUserID) throws Exception {
        // The new key is set on obj before the insert runs.
        long id = getTableNextID(conn, "BAGTAG");
        obj.setID(id);
        stmt.setLong(1, id);
        // Placeholder 1 is the key. bindFields fills 2 to 15 and returns 16, matching CREATE's
        // fifteen placeholders.
        bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    public void store(Connection conn, PreparedStatement stmt, BagTag obj, long sysUserID) throws Exception {
        // bindFields fills 1 to 14 and returns 15, which is where STORE expects BAGTAG_ID.
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        // An update that matches no row is raised as NO_DATA_FOUND.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    private int bindFields(PreparedStatement stmt, BagTag obj, int idx, long sysUserID) throws SQLException {
        stmt.setString(idx++, obj.getPrimaryID());
        setID(stmt, idx++, obj.getDistributionPoint());
        setID(stmt, idx++, obj.getPackingNote());
        setID(stmt, idx++, obj.getStop());
        setID(stmt, idx++, obj.getRoute());
        setID(stmt, idx++, obj.getStay());
        stmt.setDate(idx++, obj.getDeliveryDate());
        stmt.setDate(idx++, obj.getPlannedDeliveryDate());
        stmt.setInt(idx++, obj.getPriority());
        stmt.setInt(idx++, obj.getStatus());
        // Booleans are stored as Y or N; readFields treats anything but Y, NULL included, as
        // false.
        stmt.setString(idx++, obj.isExtraBag() ? "Y" : "N");
        stmt.setString(idx++, obj.getUnexpected() ? "Y" : "N");
        stmt.setLong(idx++, sysUserID);
        // The moment of binding is stored, not the object's timestamp.
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    private static void setID(PreparedStatement stmt, int idx, PersistentObject po) throws SQLException {
        // Only a null object or a negative ID becomes NULL. An ID of 0 is bound as 0, whereas
        // setLongOrNull also turns 0 into NULL.
        if (po == null || po.getID() < 0) {
            stmt.setNull(idx, Types.NUMERIC);
        } else {
            stmt.setLong(idx, po.getID());
        }
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, BagTag obj) throws Exception {
        ResultSet rs = null;
        try {
            // Binds the key into LOAD's single placeholder. Only the result set is closed; the
            // statement is left to the caller.
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            readFields(rs, obj);
        } finally {
            DbUtils.close(rs);
        }
    }

    /** Reads the columns of SELECT after the key. */
    private static void readFields(ResultSet rs, BagTag obj) throws SQLException {
        // Column 1, the key, is skipped because obj already has it.
        int idx = 2;
        obj.setPrimaryID(rs.getString(idx++));
        long id = rs.getLong(idx++);
        // A NULL reference would read as 0, so wasNull tells it apart from a real key. References
        // are bare objects carrying only their ID.
        obj.setDistributionPoint(rs.wasNull() ? null : new DistributionPoint(id));
        id = rs.getLong(idx++);
        obj.setPackingNote(rs.wasNull() ? null : new PackingNote(id));
        id = rs.getLong(idx++);
        obj.setStop(rs.wasNull() ? null : new Stop(id));
        id = rs.getLong(idx++);
        obj.setRoute(rs.wasNull() ? null : new Route(id));
        id = rs.getLong(idx++);
        obj.setStay(rs.wasNull() ? null : new Stay(id));
        obj.setDeliveryDate(rs.getDate(idx++));
        obj.setPlannedDeliveryDate(rs.getDate(idx++));
        obj.setPriority(rs.getInt(idx++));
        obj.setStatus(rs.getInt(idx++));
        obj.setExtraBag("Y".equals(rs.getString(idx++)));
        obj.setUnexpected("Y".equals(rs.getString(idx++)));
        obj.setSystemUserID(rs.getLong(idx++));
        obj.setTimestamp(rs.getTimestamp(idx++));
    }

    /** The bag tags the criteria (on BAGTAG's columns) select, by primary ID. */
    public ArrayList getAllForBagTagStatusControl(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
        ArrayList<BagTag> list = new ArrayList<BagTag>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // A null where clause means no conditions: every bag tag is returned and no variables
            // are bound.
            String where = getSQLWhere(sc);
            stmt = trans.getConnection().prepareStatement(SELECT + (where == null ? "" : "where " + where) + " order by BT.PRIMARYID");
            if (where != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                BagTag bt = new BagTag(rs.getLong(1));
                readFields(rs, bt);
                list.add(bt);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return list;
    }

    /** The bag tag of the primary ID, or null. */
    public PersistentObject getBagTag(Transaction trans, String primaryId) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // If several tags share the primary ID, only the first row returned is used.
            stmt = trans.getConnection().prepareStatement(SELECT + "where BT.PRIMARYID = ?");
            stmt.setString(1, primaryId);
            rs = stmt.executeQuery();
            if (rs.next()) {
                BagTag bt = new BagTag(rs.getLong(1));
                readFields(rs, bt);
                return bt;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /** The bag tag with its stop and route control and its delivery note. */
    public BagTag getBagTagDetail(Transaction trans, long bagTagId) throws ServerArchipelException {
        BagTag bt = new BagTag(bagTagId);
        // load fills the tag first, so its stop, if any, is a bare object that the next query
        // enriches.
        load(trans, bt);
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            if (bt.getStop() != null) {
                stmt = trans.getConnection().prepareStatement("select S.ROUTECONTROL_ID, S.STOPNUMBER from STOP S where S.STOP_ID = ?");
                stmt.setLong(1, bt.getStop().getID());
                rs = stmt.executeQuery();
                // If the stop row is gone, the stop keeps only its ID. A NULL route control leaves
                // it unset, while the stop number is copied whenever the row exists.
                if (rs.next()) {
                    long rcID = rs.getLong(1);
                    if (!rs.wasNull()) {
                        bt.getStop().setRouteControl(new RouteControl(rcID));
                    }
                    bt.getStop().setStopNumber(rs.getInt(2));
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return bt;
    }

    /** The route control of the bag tag's return stop, or null. */
    public RouteControl getBagTagRouteControl(Transaction trans, long id) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The join and the not-null filter make the result null when the tag is unknown, has
            // no stop, the stop is gone, or the stop has no route control.
            stmt = trans.getConnection().prepareStatement("select S.ROUTECONTROL_ID from BAGTAG BT, STOP S where BT.BAGTAG_ID = ? and S.STOP_ID = BT.STOP_ID "
                    + "and S.ROUTECONTROL_ID is not null");
            stmt.setLong(1, id);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return new RouteControl(rs.getLong(1));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * What a scan of the bag tag (its primary ID) shows: customer, department and distribution point,
     * its delivery note and return stop; null when no bag tag has that ID.
     */
    public BagTagScanInfo getBagTagScanInfo(Transaction trans, String pInput) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Inner joins to distribution point, department and customer mean a tag missing any of
            // them gives no row, and so null. Stop and stay are outer joins, so their absent
            // columns come back NULL and getLong reads them as 0.
            stmt = trans.getConnection().prepareStatement("select BT.PRIMARYID, C.CUSTOMER_ID, C.NAME, C.CUSTOMERNUMBER, D.DESCRIPTION, D.DEPARTMENTNUMBER, "
                    + "DP.DISTRIBUTIONPOINT_ID, DP.DESCRIPTION, DP.DISTRIBUTIONPOINTNUMBER, BT.PACKINGNOTE_ID, BT.DELIVERYDATE, BT.STOP_ID, S.ROUTECONTROL_ID, "
                    + "BT.ROUTE_ID, BT.PLANNEDDELIVERYDATE, ST.STAYNR, BT.TIMESTAMP, "
                    + "(select count(*) from BAGTAG BT2 where BT2.PACKINGNOTE_ID = BT.PACKINGNOTE_ID) "
                    + "from BAGTAG BT join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = BT.DISTRIBUTIONPOINT_ID "
                    + "join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID join CUSTOMER C on C.CUSTOMER_ID = D.CUSTOMER_ID "
                    + "left outer join STOP S on S.STOP_ID = BT.STOP_ID left outer join STAY ST on ST.STAY_ID = BT.STAY_ID where BT.PRIMARYID = ?");
            stmt.setString(1, pInput);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return null;
            }
            BagTagScanInfo info = new BagTagScanInfo();
            info.setBagTagIDCode(rs.getString(1));
            info.setCustomerID(rs.getLong(2));
            info.setCustomerName(rs.getString(3));
            info.setCustomerNumber(rs.getLong(4));
            info.setDepartmentDescription(rs.getString(5));
            info.setDepartmentNumber(rs.getLong(6));
            info.setDipID(rs.getLong(7));
            info.setDipDescription(rs.getString(8));
            // getObject keeps the distribution point number in whatever type the driver returns.
            info.setDipNr(rs.getObject(9));
            info.setPackingNoteID(rs.getLong(10));
            Date deliveryDate = rs.getDate(11);
            // The date becomes a Timestamp with the same millisecond value, or stays null.
            info.setDeliveryDate(deliveryDate == null ? null : new Timestamp(deliveryDate.getTime()));
            info.setBagTagStopID(rs.getLong(12));
            info.setBagTagRouteControlID(rs.getLong(13));
            info.setRouteId(rs.getLong(14));
            info.setBagTagPlannedDeliveryDate(rs.getDate(15));
            info.setStayNr(rs.getLong(16));
            info.setScanTime(rs.getTimestamp(17));
            // The subquery compares PACKINGNOTE_ID by equality. A tag without a delivery note
            // therefore reports 0, and each tag of a note carrying three tags reports 3.
            info.setTotalBags(rs.getInt(18));
            return info;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * Outer joins to stop and route keep tags that have neither; their numbers then read as 0.
     */
    private static final String SELECT_PRINT = "select BT.BAGTAG_ID, BT.PRIMARYID, C.CUSTOMERNUMBER, C.NAME, DP.DISTRIBUTIONPOINTNUMBER, R.ROUTENUMBER, S.STOPNUMBER, "
            + "BT.DELIVERYDATE from BAGTAG BT join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = BT.DISTRIBUTIONPOINT_ID "
            + "join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID join CUSTOMER C on C.CUSTOMER_ID = D.CUSTOMER_ID "
            + "left outer join STOP S on S.STOP_ID = BT.STOP_ID left outer join ROUTE R on R.ROUTE_ID = BT.ROUTE_ID ";

    /** What the bag tags of the criteria print, by primary ID. */
    public ArrayList getCollectionForPrint(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
        return getPrintRows(trans, sc, " order by BT.PRIMARYID");
    }

    /** What the bag tag of the criteria that was made last prints, or null. */
    public DTOBagTag getLastBagTagForPrint(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
        // All matching rows are fetched and the first is kept. The newest timestamp wins, and on
        // equal timestamps the higher BAGTAG_ID does: IDs 7 and 9 stamped together give 9.
        ArrayList<DTOBagTag> rows = getPrintRows(trans, sc, " order by BT.TIMESTAMP desc, BT.BAGTAG_ID desc");
        return rows.isEmpty() ? null : rows.get(0);
    }

    private ArrayList<DTOBagTag> getPrintRows(Transaction trans, SelectionCriteria sc, String orderBy) throws ServerArchipelException {
        ArrayList<DTOBagTag> list = new ArrayList<DTOBagTag>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String where = getSQLWhere(sc);
            // orderBy is appended right after the optional where clause, so it must begin with a
            // space.
            stmt = trans.getConnection().prepareStatement(SELECT_PRINT + (where == null ? "" : "where " + where) + orderBy);
            if (where != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                DTOBagTag dto = new DTOBagTag(rs.getLong(1));
                dto.setPrimaryID(rs.getString(2));
                dto.setCustomerNumber(rs.getLong(3));
                dto.setCustomerName(rs.getString(4));
                dto.setDistributionPointNumber(rs.getLong(5));
                dto.setRouteNumber(rs.getInt(6));
                dto.setStopNumber(rs.getInt(7));
                dto.setDeliveryDate(rs.getDate(8));
                list.add(dto);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return list;
    }

    /** The bag tags still open (not sorted) that come back at the stop. */
    public int getNumberOfBagsAttachedToStop(Transaction trans, long id) throws ServerArchipelException {
        // Only status 0 counts, so sorted tags (1) and delivered tags (2) are left out; the long
        // count is cast to int.
        return (int) count(trans, "select count(*) from BAGTAG where STOP_ID = ? and STATUS = 0", id);
    }

    /** Moves the bag tags of the customer's distribution points to the distribution point; returns how many. */
    public int moveBagTags(Transaction trans, long fromCustomerId, long toDistributionPointId) throws ServerArchipelException {
        PreparedStatement stmt = null;
        try {
            // The subquery gathers every distribution point under the customer's departments. If
            // the target point belongs to that same customer, its own tags are rewritten in place
            // and counted too.
            stmt = trans.getConnection().prepareStatement("update BAGTAG set DISTRIBUTIONPOINT_ID = ? where DISTRIBUTIONPOINT_ID in (select DP.DISTRIBUTIONPOINT_ID "
                    + "from DISTRIBUTIONPOINT DP, DEPARTMENT D where D.DEPARTMENT_ID = DP.DEPARTMENT_ID and D.CUSTOMER_ID = ?)");
            stmt.setLong(1, toDistributionPointId);
            stmt.setLong(2, fromCustomerId);
            return stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
        return 0;
    }

    /** Records the receiving scan: the bag tag gets its pick-up and return stops, route and planned delivery date. */
    public void processReceiveScanBagTag(Transaction trans, BagTagScanInfo bagTagScanInfo) throws ServerArchipelException {
        PreparedStatement stmt = null;
        try {
            // The tag is found by PRIMARYID, and every row with that primary ID is updated; STATUS
            // is left unchanged. PICKUPSTOP_ID, PICKUPDATE and WORKSTATION_ID are written here but
            // are not in SELECT, so readFields never returns them.
            stmt = trans.getConnection().prepareStatement("update BAGTAG set PICKUPSTOP_ID = ?, PICKUPDATE = ?, STOP_ID = ?, ROUTE_ID = ?, PLANNEDDELIVERYDATE = ?, "
                    + "PRIORITY = ?, WORKSTATION_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRIMARYID = ?");
            int idx = 1;
            // Stop, route and workstation IDs of 0 or below are stored as NULL.
            setLongOrNull(stmt, idx++, bagTagScanInfo.getPickUpStopID());
            stmt.setDate(idx++, bagTagScanInfo.getPickUpDate());
            setLongOrNull(stmt, idx++, bagTagScanInfo.getBagTagStopID());
            setLongOrNull(stmt, idx++, bagTagScanInfo.getRouteId());
            stmt.setDate(idx++, bagTagScanInfo.getBagTagPlannedDeliveryDate());
            stmt.setInt(idx++, bagTagScanInfo.getPriority());
            // The workstation comes from the session, not from the scan info.
            setLongOrNull(stmt, idx++, getSession().getWorkstationID());
            stmt.setLong(idx++, trans.getSysUserID());
            stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            stmt.setString(idx++, bagTagScanInfo.getBagTagIDCode());
            // A primary ID that matches no tag is raised as NO_DATA_FOUND.
            if (stmt.executeUpdate() == 0) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /** Records the confirming scan at delivery: the bag tag is delivered with its note (status 2), by the workstation, at the time stamp. */
    public void processScanConfirmBagTag(Transaction trans, BagTagScanInfo bagTagInfo) throws ServerArchipelException {
        PreparedStatement stmt = null;
        try {
            stmt = trans.getConnection().prepareStatement("update BAGTAG set STATUS = 2, DELIVERYDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, WORKSTATION_ID = ? where PRIMARYID = ?");
            Timestamp deliveryDate = bagTagInfo.getDeliveryDate();
            // Without a delivery date on the scan, the current date is used.
            stmt.setDate(1, deliveryDate == null ? new Date(System.currentTimeMillis()) : new Date(deliveryDate.getTime()));
            stmt.setLong(2, trans.getSysUserID());
            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            setLongOrNull(stmt, 4, getSession().getWorkstationID());
            stmt.setString(5, bagTagInfo.getBagTagIDCode());
            // The row count is not checked, so an unknown primary ID changes nothing and raises no
            // error.
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /** The bag tags that return at the note's stop to its distribution point go with the note, on its delivery date. */
    public void updateBagTagOnDeliveryNoteProcessing(Transaction trans, PackingNote pn) throws ServerArchipelException {
        PreparedStatement stmt = null;
        try {
            // Only tags not yet on a note are claimed, so a later run for another note at the same
            // stop and point leaves them on the first note.
            stmt = trans.getConnection().prepareStatement("update BAGTAG set PACKINGNOTE_ID = ?, DELIVERYDATE = ? where PACKINGNOTE_ID is null and STOP_ID = ? "
                    + "and DISTRIBUTIONPOINT_ID = ?");
            stmt.setLong(1, pn.getID());
            stmt.setDate(2, pn.getDeliveryDate());
            // setID binds NULL when the note has no stop or distribution point. STOP_ID = NULL is
            // never true in SQL, so then no tag is updated.
            setID(stmt, 3, pn.getStop());
            setID(stmt, 4, pn.getDistributionPoint());
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /** The bag tags of the note take its delivery date. */
    public void updateBagTagsDeliveryDate(Transaction trans, PackingNote pn) throws ServerArchipelException {
        PreparedStatement stmt = null;
        try {
            // Only tags already on this note change.
            stmt = trans.getConnection().prepareStatement("update BAGTAG set DELIVERYDATE = ? where PACKINGNOTE_ID = ?");
            stmt.setDate(1, pn.getDeliveryDate());
            stmt.setLong(2, pn.getID());
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /** The bag tags picked up or returned at the stop move to the new stop. */
    public void updateBagTagsForMoveStop(Transaction trans, Stop stop, Stop newStop) throws ServerArchipelException {
        PreparedStatement stmt = null;
        try {
            Connection conn = trans.getConnection();
            // Two separate updates on the same connection: return stops first, then pick-up stops.
            stmt = conn.prepareStatement("update BAGTAG set STOP_ID = ? where STOP_ID = ?");
            stmt.setLong(1, newStop.getID());
            stmt.setLong(2, stop.getID());
            stmt.executeUpdate();
            // The first statement is closed before the variable is reused; otherwise only the
            // second would reach the finally block.
            DbUtils.close(stmt);
            stmt = conn.prepareStatement("update BAGTAG set PICKUPSTOP_ID = ? where PICKUPSTOP_ID = ?");
            stmt.setLong(1, newStop.getID());
            stmt.setLong(2, stop.getID());
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /** The open bag tags returning at the stops of the route control take its driving date as planned delivery date. */
    public void updateDrivingDate(Transaction trans, long iD) throws ServerArchipelException {
        PreparedStatement stmt = null;
        try {
            // The same route control ID is bound twice, once for the driving date and once for its
            // stops. Only tags not yet on a delivery note change.
            stmt = trans.getConnection().prepareStatement("update BAGTAG set PLANNEDDELIVERYDATE = (select RC.DRIVINGDATE from ROUTECONTROL RC where RC.ROUTECONTROL_ID = ?) "
                    + "where STOP_ID in (select S.STOP_ID from STOP S where S.ROUTECONTROL_ID = ?) and PACKINGNOTE_ID is null");
            stmt.setLong(1, iD);
            stmt.setLong(2, iD);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /** Marks the bag tag sorted (status 1) and returns it. */
    public BagTag updateSortedBagTag(Transaction trans, long id) throws ServerArchipelException {
        // updateColumn and loadInfo(trans, ...) are inherited; the reload returns the row as
        // stored after the status change.
        updateColumn(trans, "BAGTAG", "STATUS", id, Integer.valueOf(1));
        BagTag bt = new BagTag(id);
        loadInfo(trans, bt);
        return bt;
    }

    private static void setLongOrNull(PreparedStatement stmt, int idx, long value) throws SQLException {
        // Values of 0 and below become NULL.
        if (value > 0) {
            stmt.setLong(idx, value);
        } else {
            stmt.setNull(idx, Types.NUMERIC);
        }
    }

    private long count(Transaction trans, String sql, long id) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = trans.getConnection().prepareStatement(sql);
            stmt.setLong(1, id);
            rs = stmt.executeQuery();
            // A query that returns no row counts as 0.
            return rs.next() ? rs.getLong(1) : 0L;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return 0L;
    }
}
