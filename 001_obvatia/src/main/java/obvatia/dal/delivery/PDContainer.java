/*
 * Maps Container objects to CONTAINER rows and answers the container lookups of scanning and
 * delivery. The SELECT constant is shared by LOAD, dynamicGetCollection and getContainer, and
 * readFields depends on its column order, just as create and store depend on bindFields following
 * CREATE and STORE. Containers are found by primary or secondary ID, by selection criteria or by
 * key. Aggregate queries count what came back from a customer and list what sits at a route
 * control's stops. getContainer also loads the container type through pdContainerType.
 */
package obvatia.dal.delivery;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.ContainerType;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.dto.ra.ContainerDTO;
import obvatia.util.SelectionCriteria;

/**
 * The containers (CONTAINER): returnable carts and boxes, known by a primary and a secondary ID, with
 * where they stay, who owns them and their last in- and out-scans.
 *
 * @see obvatia.dal.delivery.IPDContainer
 */
@Repository
public final class PDContainer extends PersistenceDelegate<Container> implements IPDContainer {

    /**
     * Used only by getContainer to fill in the type details of the container it returns.
     */
    private IPDContainerType pdContainerType;

    /**
     * Ends with a space so that a "where" clause can be appended directly; it has twenty-four
     * columns with the key first, which readFields reads from column 2 on.
     */
    private static final String SELECT = "select C.CONTAINER_ID, C.PRIMARYID, C.SECONDARYID, C.CONTAINERTYPE_ID, C.BUSINESSUNIT_ID, C.DATEACTIVE, C.DATEINACTIVE, C.DISTRIBUTIONPOINT_ID, C.LASTBUSINESSUNIT_ID, C.LASTDISTRIBUTIONPOINT_ID, C.LASTINSCANDATE, C.LASTNOTENUMBER, C.LASTOUTSCANDATE, C.NUMBEROFDAYSATCUSTPREV, C.NUMBEROFSHIPMENTS, C.OWNERBUSINESSUNIT_ID, C.OWNERCUSTOMER_ID, C.PREVSTAY_ID, C.STAY_ID, C.STAYCHANGEDATE, C.TAREWEIGHT, C.USEDBYOTHERBU, C.SYSTEMUSER_ID, C.TIMESTAMP from CONTAINER C ";

    public PDContainer() {
        TABLE_FIELDS = "container_id, primaryid, secondaryid, containertype_id, businessunit_id, dateactive, dateinactive, distributionpoint_id, lastbusinessunit_id, lastdistributionpoint_id, lastinscandate, lastnotenumber, lastoutscandate, numberofdaysatcustprev, numberofshipments, ownerbusinessunit_id, ownercustomer_id, prevstay_id, stay_id, staychangedate, tareweight, usedbyotherbu, systemuser_id, timestamp";
        // Twenty-four placeholders: the key, then the twenty-three values bindFields binds from
        // index 2.
        CREATE = "insert into CONTAINER (CONTAINER_ID, PRIMARYID, SECONDARYID, CONTAINERTYPE_ID, BUSINESSUNIT_ID, DATEACTIVE, DATEINACTIVE, DISTRIBUTIONPOINT_ID, LASTBUSINESSUNIT_ID, LASTDISTRIBUTIONPOINT_ID, LASTINSCANDATE, LASTNOTENUMBER, LASTOUTSCANDATE, NUMBEROFDAYSATCUSTPREV, NUMBEROFSHIPMENTS, OWNERBUSINESSUNIT_ID, OWNERCUSTOMER_ID, PREVSTAY_ID, STAY_ID, STAYCHANGEDATE, TAREWEIGHT, USEDBYOTHERBU, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // Twenty-three set parameters, then the key as parameter 24.
        STORE = "update CONTAINER set PRIMARYID = ?, SECONDARYID = ?, CONTAINERTYPE_ID = ?, BUSINESSUNIT_ID = ?, DATEACTIVE = ?, DATEINACTIVE = ?, DISTRIBUTIONPOINT_ID = ?, LASTBUSINESSUNIT_ID = ?, LASTDISTRIBUTIONPOINT_ID = ?, LASTINSCANDATE = ?, LASTNOTENUMBER = ?, LASTOUTSCANDATE = ?, NUMBEROFDAYSATCUSTPREV = ?, NUMBEROFSHIPMENTS = ?, OWNERBUSINESSUNIT_ID = ?, OWNERCUSTOMER_ID = ?, PREVSTAY_ID = ?, STAY_ID = ?, STAYCHANGEDATE = ?, TAREWEIGHT = ?, USEDBYOTHERBU = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTAINER_ID = ?";
        LOAD = SELECT + "where C.CONTAINER_ID = ?";
        REMOVE = "delete from CONTAINER where CONTAINER_ID = ?";
    }

    public long create(Connection conn, PreparedStatement stmt, Container obj, long sysUserID) throws Exception {
        long id = getTableNextID(conn, "CONTAINER");
        obj.setID(id);
        stmt.setLong(1, id);
        bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    public void store(Connection conn, PreparedStatement stmt, Container obj, long sysUserID) throws Exception {
        // bindFields returns 24 here, the key's placeholder in STORE.
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /** Binds the columns after the key, in the order of CREATE and STORE; returns the next index. */
    private int bindFields(PreparedStatement stmt, Container obj, int idx, long sysUserID) throws SQLException {
        stmt.setString(idx++, obj.getPrimaryID());
        stmt.setString(idx++, obj.getSecondaryID());
        setID(stmt, idx++, obj.getContainerType());
        setID(stmt, idx++, obj.getBusinessUnit());
        stmt.setDate(idx++, obj.getDateActive());
        stmt.setDate(idx++, obj.getDateInactive());
        setID(stmt, idx++, obj.getDistributionPoint());
        setID(stmt, idx++, obj.getLastBusinessUnit());
        setID(stmt, idx++, obj.getLastDistributionPoint());
        stmt.setTimestamp(idx++, obj.getLastInScanDate());
        // The note number, day and shipment counts and the tare weight are primitives, so they are
        // written as numbers and never as NULL.
        stmt.setLong(idx++, obj.getLastNoteNumber());
        stmt.setTimestamp(idx++, obj.getLastOutScanDate());
        stmt.setInt(idx++, obj.getNumberOfDaysAtCustPrev());
        stmt.setInt(idx++, obj.getNumberOfShipments());
        setID(stmt, idx++, obj.getOwnerBusinessUnit());
        setID(stmt, idx++, obj.getOwnerCustomer());
        setID(stmt, idx++, obj.getPrevStay());
        setID(stmt, idx++, obj.getStay());
        stmt.setTimestamp(idx++, obj.getStayChangeDate());
        stmt.setDouble(idx++, obj.getTareWeight());
        // Stored as "Y" or "N"; readFields treats anything but "Y", NULL included, as false.
        stmt.setString(idx++, obj.isUsedByOtherBU() ? "Y" : "N");
        stmt.setLong(idx++, sysUserID);
        // The timestamp is always the current time, not the one on the object.
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    /**
     * Only a missing reference or a negative ID becomes NULL; an ID of 0 is written as 0, unlike
     * setKey in PDConsignmentNote, which also turns 0 into NULL.
     */
    private static void setID(PreparedStatement stmt, int idx, PersistentObject po) throws SQLException {
        if (po == null || po.getID() < 0) {
            stmt.setNull(idx, Types.NUMERIC);
        } else {
            stmt.setLong(idx, po.getID());
        }
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, Container obj) throws Exception {
        ResultSet rs = null;
        try {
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
    static void readFields(ResultSet rs, Container obj) throws SQLException {
        // Package-private and static, so any query in the package whose columns follow SELECT can
        // reuse it; column 1, the key, is left to the caller.
        int idx = 2;
        long id;
        obj.setPrimaryID(rs.getString(idx++));
        obj.setSecondaryID(rs.getString(idx++));
        id = rs.getLong(idx++);
        obj.setContainerType(rs.wasNull() ? null : new ContainerType(id));
        id = rs.getLong(idx++);
        obj.setBusinessUnit(rs.wasNull() ? null : new BusinessUnit(id));
        obj.setDateActive(rs.getDate(idx++));
        obj.setDateInactive(rs.getDate(idx++));
        id = rs.getLong(idx++);
        obj.setDistributionPoint(rs.wasNull() ? null : new DistributionPoint(id));
        id = rs.getLong(idx++);
        obj.setLastBusinessUnit(rs.wasNull() ? null : new BusinessUnit(id));
        id = rs.getLong(idx++);
        // The last distribution point is rebuilt as a DistributionPointLink, while the current one
        // is a DistributionPoint.
        obj.setLastDistributionPoint(rs.wasNull() ? null : new DistributionPointLink(id));
        obj.setLastInScanDate(rs.getTimestamp(idx++));
        // NULL numbers read as 0 here, since getLong, getInt and getDouble return 0 for NULL.
        obj.setLastNoteNumber(rs.getLong(idx++));
        obj.setLastOutScanDate(rs.getTimestamp(idx++));
        obj.setNumberOfDaysAtCustPrev(rs.getInt(idx++));
        obj.setNumberOfShipments(rs.getInt(idx++));
        id = rs.getLong(idx++);
        obj.setOwnerBusinessUnit(rs.wasNull() ? null : new BusinessUnit(id));
        id = rs.getLong(idx++);
        obj.setOwnerCustomer(rs.wasNull() ? null : new Customer(id));
        id = rs.getLong(idx++);
        obj.setPrevStay(rs.wasNull() ? null : new Stay(id));
        id = rs.getLong(idx++);
        obj.setStay(rs.wasNull() ? null : new Stay(id));
        obj.setStayChangeDate(rs.getTimestamp(idx++));
        obj.setTareWeight(rs.getDouble(idx++));
        obj.setUsedByOtherBU("Y".equals(rs.getString(idx++)));
        obj.setSystemUserID(rs.getLong(idx++));
        obj.setTimestamp(rs.getTimestamp(idx++));
    }


    /** Gives the container a secondary ID. */
    public void addSecondaryID(Transaction trans, long iD, String newIDCode) throws ServerArchipelException {
        // Writes newIDCode into SECONDARYID of the row with key iD, overwriting any value there;
        // it is the same call changeIDCode makes when isPrimary is false.
        updateColumn(trans, "CONTAINER", "SECONDARYID", iD, newIDCode, Types.VARCHAR);
    }

    /** Replaces the container's primary or secondary ID. */
    public void changeIDCode(Transaction trans, long iD, String newIDCode, boolean isPrimary) throws ServerArchipelException {
        updateColumn(trans, "CONTAINER", isPrimary ? "PRIMARYID" : "SECONDARYID", iD, newIDCode, Types.VARCHAR);
    }

    /** The containers the criteria (on CONTAINER's columns) select, by primary ID. */
    public ArrayList dynamicGetCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
        ArrayList<Container> list = new ArrayList<Container>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String where = getSQLWhere(sc);
            // With no condition from the criteria, every container is returned.
            stmt = trans.getConnection().prepareStatement(SELECT + (where == null ? "" : "where " + where) + " order by C.PRIMARYID");
            if (where != null) {
                // Binding happens only when there is a where clause, since without one the
                // statement has no placeholders.
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                Container container = new Container(rs.getLong(1));
                readFields(rs, container);
                list.add(container);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return list;
    }

    /** The container whose primary or secondary ID is the code, or null. */
    public Container getContainer(Transaction trans, String str) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The same code is matched against both IDs, and the ordering puts active containers,
            // those with DATEINACTIVE NULL, first and then the most recently deactivated. For
            // example, a code shared by a retired container and an active one returns the active
            // one, because only the first row is read.
            stmt = trans.getConnection().prepareStatement(SELECT + "where C.PRIMARYID = ? or C.SECONDARYID = ? order by C.DATEINACTIVE desc nulls first");
            stmt.setString(1, str);
            stmt.setString(2, str);
            rs = stmt.executeQuery();
            if (rs.next()) {
                Container container = new Container(rs.getLong(1));
                readFields(rs, container);
                // The type read from the row holds only its key; the extra load fills in its
                // details before the container is returned.
                if (container.getContainerType() != null) {
                    pdContainerType.loadInfo(trans, container.getContainerType());
                }
                return container;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /** The key of the first container the criteria select, or -1. */
    public long getContainerID(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String where = getSQLWhere(sc);
            // Ordering by key makes the result the lowest matching CONTAINER_ID.
            stmt = trans.getConnection().prepareStatement("select CONTAINER_ID from CONTAINER" + (where == null ? "" : " where " + where) + " order by CONTAINER_ID");
            if (where != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            return rs.next() ? rs.getLong(1) : -1L;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return -1L;
    }

    /**
     * For the completeness check of a delivery note: [0] the containers of the customer that came
     * back in (in-scan after the last out-scan), [1] those still out at the customer; the containers
     * of the list (primary IDs) are left out of both. Each count is an Integer.
     */
    public ArrayList getContainersDifferenceForDeliveryNote(Transaction trans, long customerID, ArrayList excludeContainers) throws ServerArchipelException {
        ArrayList<Integer> result = new ArrayList<Integer>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The binding loop below sets one string per excluded ID from index 2, so the clause
            // must hold exactly that many placeholders.
            String exclude = (excludeContainers == null || excludeContainers.isEmpty()) ? ""
                    : " and C.PRIMARYID not in (" + getParams(excludeContainers.size()) + ")";
            // Counts only the active containers that have been scanned out to a distribution point
            // of one of the customer's departments. An in-scan later than the out-scan counts as
            // back; a missing or earlier in-scan counts as still out. For example, three such
            // containers with one in-scan after the out-scan and two with no in-scan give [1, 2].
            stmt = trans.getConnection().prepareStatement("select sum(case when C.LASTINSCANDATE > C.LASTOUTSCANDATE then 1 else 0 end), "
                    + "sum(case when C.LASTINSCANDATE is null or C.LASTINSCANDATE <= C.LASTOUTSCANDATE then 1 else 0 end) "
                    + "from CONTAINER C, DISTRIBUTIONPOINT DP, DEPARTMENT D where DP.DISTRIBUTIONPOINT_ID = C.DISTRIBUTIONPOINT_ID "
                    + "and D.DEPARTMENT_ID = DP.DEPARTMENT_ID and D.CUSTOMER_ID = ? and C.LASTOUTSCANDATE is not null and C.DATEINACTIVE is null" + exclude);
            stmt.setLong(1, customerID);
            for (int i = 0; excludeContainers != null && i < excludeContainers.size(); i++) {
                // Each excluded entry is compared as text through String.valueOf, whatever its
                // type in the list.
                stmt.setString(i + 2, String.valueOf(excludeContainers.get(i)));
            }
            rs = stmt.executeQuery();
            // An aggregate without group by always yields one row; with no matching containers the
            // sums are NULL and getInt turns them into 0, giving [0, 0].
            rs.next();
            result.add(Integer.valueOf(rs.getInt(1)));
            result.add(Integer.valueOf(rs.getInt(2)));
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /** The active containers at the distribution points of the stops of the route control, for the route assistant. */
    public ArrayList getContainersForRAExport(Transaction trans, long iD) throws ServerArchipelException {
        ArrayList<ContainerDTO> list = new ArrayList<ContainerDTO>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Distinct is needed because several stops of one route control can share a delivery
            // point, and the join would then repeat its containers.
            stmt = trans.getConnection().prepareStatement("select distinct C.CONTAINER_ID, C.PRIMARYID, C.SECONDARYID, C.CONTAINERTYPE_ID, C.DISTRIBUTIONPOINT_ID, "
                    + "C.TAREWEIGHT from CONTAINER C, DISTRIBUTIONPOINT DP, STOP S where S.ROUTECONTROL_ID = ? and DP.DELIVERYPOINT_ID = S.DELIVERYPOINT_ID "
                    + "and C.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID and C.DATEINACTIVE is null order by C.PRIMARYID");
            stmt.setLong(1, iD);
            rs = stmt.executeQuery();
            while (rs.next()) {
                ContainerDTO dto = new ContainerDTO();
                dto.setContainer_ID(rs.getLong(1));
                dto.setPrimaryID(rs.getString(2));
                dto.setSecondaryID(rs.getString(3));
                // A container without a type or a distribution point gets 0 here, since getLong
                // returns 0 for NULL.
                dto.setContainerType_ID(rs.getLong(4));
                dto.setDistributionPoint_ID(rs.getLong(5));
                dto.setTareWeight(rs.getDouble(6));
                list.add(dto);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return list;
    }

    public String getPrimaryID(Transaction trans, long id) throws ServerArchipelException {
        return getString(trans, "select PRIMARYID from CONTAINER where CONTAINER_ID = ?", id);
    }

    public String getSecondaryID(Transaction trans, long id) throws ServerArchipelException {
        return getString(trans, "select SECONDARYID from CONTAINER where CONTAINER_ID = ?", id);
    }

    private String getString(Transaction trans, String sql, long id) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = trans.getConnection().prepareStatement(sql);
            stmt.setLong(1, id);
            rs = stmt.executeQuery();
            // Null both when no row has the key and when the column itself is NULL.
            return rs.next() ? rs.getString(1) : null;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /** True when the containers are at more than one business unit. */
    public boolean hasMoreBU(Transaction trans) throws ServerArchipelException {
        // count(distinct) ignores NULL business units, so containers without one do not add to the
        // count.
        Object count = selectOneColumnGeneric(trans, "select count(distinct BUSINESSUNIT_ID) from CONTAINER");
        return count != null && ((Number) count).intValue() > 1;
    }
}
