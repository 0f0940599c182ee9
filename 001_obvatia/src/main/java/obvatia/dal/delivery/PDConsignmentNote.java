/*
 * Maps ConsignmentNote objects to CONSIGNMENTNOTE rows and finds the valid notes of a delivery
 * date by customer or by route. create and store share bindFields, so the order in which it binds
 * must match both the CREATE column list after the key and the STORE set list. STATUS is never
 * bound: CREATE writes the literal 1 and STORE leaves the column as it is. readFields is the one
 * reader of the FIELDS column order and is used both by loadInfo and by select.
 * cancelConsignmentNote touches only PACKINGNOTE, clearing its link to the note.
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
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.delivery.ConsignmentNote;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * Consignment notes (CONSIGNMENTNOTE): the delivery notes of a customer delivered together,
 * numbered from SEQ_CONSIGNMENTNOTENUMBER when made. STATUS: 1 valid, 2 cancelled.
 *
 * @see obvatia.dal.delivery.IPDConsignmentNote
 */
@Repository
public final class PDConsignmentNote extends PersistenceDelegate<ConsignmentNote> implements IPDConsignmentNote {

    private static final String FIELDS = "CONSIGNMENTNOTE_ID, CONSIGNMENTNOTENUMBER, BUSINESSUNIT_ID, CUSTOMER_ID, DEPARTMENT_ID, DELIVERYPOINT_ID, ROUTE_ID, "
            + "STOPNUMBER, DELIVERYDATE, EXTERNALORDER, STATUS, SYSTEMUSER_ID, TIMESTAMP";

    public PDConsignmentNote() {
        TABLE_FIELDS = FIELDS.toLowerCase();
        // Thirteen columns but twelve placeholders, because STATUS takes the literal 1; bindFields
        // therefore fills SYSTEMUSER_ID and TIMESTAMP as parameters 11 and 12.
        CREATE = "insert into CONSIGNMENTNOTE (" + FIELDS + ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 1, ?, ?)";
        // Eleven set parameters followed by the key, so the key is parameter 12.
        STORE = "update CONSIGNMENTNOTE set CONSIGNMENTNOTENUMBER = ?, BUSINESSUNIT_ID = ?, CUSTOMER_ID = ?, DEPARTMENT_ID = ?, DELIVERYPOINT_ID = ?, ROUTE_ID = ?, "
                + "STOPNUMBER = ?, DELIVERYDATE = ?, EXTERNALORDER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONSIGNMENTNOTE_ID = ?";
        LOAD = "select " + FIELDS + " from CONSIGNMENTNOTE where CONSIGNMENTNOTE_ID = ?";
        REMOVE = "delete from CONSIGNMENTNOTE where CONSIGNMENTNOTE_ID = ?";
    }

    public long create(Connection conn, PreparedStatement stmt, ConsignmentNote obj, long sysUserID) throws Exception {
        long id = getTableNextID(conn, "CONSIGNMENTNOTE");
        obj.setID(id);
        // A caller-given positive note number is kept; only zero or negative takes the next
        // sequence value, which is narrowed to int.
        if (obj.getNoteNumber() <= 0) {
            obj.setNoteNumber((int) getSequenceNextVal(conn, "SEQ_CONSIGNMENTNOTENUMBER"));
        }
        stmt.setLong(1, id);
        // Starts at index 2 because parameter 1 holds the new key bound just above.
        bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    public void store(Connection conn, PreparedStatement stmt, ConsignmentNote obj, long sysUserID) throws Exception {
        // bindFields binds eleven values from index 1 and returns 12, the placeholder of
        // CONSIGNMENTNOTE_ID in STORE.
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        // A count of zero means no row had this key; it is reported as the NO_DATA_FOUND
        // SQLException instead of passing silently.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * A missing reference or an ID of zero or below is written as SQL NULL, so an unsaved object
     * never becomes a key of 0.
     */
    private static void setKey(PreparedStatement stmt, int idx, PersistentObject po) throws SQLException {
        if (po == null || po.getID() <= 0) {
            stmt.setNull(idx, Types.NUMERIC);
        } else {
            stmt.setLong(idx, po.getID());
        }
    }

    /**
     * Binds the columns after the key up to the status, in the order of CREATE and STORE; returns
     * the next index.
     */
    private int bindFields(PreparedStatement stmt, ConsignmentNote obj, int idx, long sysUserID) throws SQLException {
        stmt.setLong(idx++, obj.getNoteNumber());
        setKey(stmt, idx++, obj.getBusinessUnit());
        setKey(stmt, idx++, obj.getCustomer());
        setKey(stmt, idx++, obj.getDepartment());
        setKey(stmt, idx++, obj.getDeliveryPoint());
        setKey(stmt, idx++, obj.getRoute());
        stmt.setInt(idx++, obj.getStopNumber());
        stmt.setDate(idx++, obj.getDeliveryDate());
        stmt.setString(idx++, obj.getExternalOrder());
        // The stored user and timestamp always come from the call and the clock, never from the
        // object.
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, ConsignmentNote obj) throws Exception {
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

    /** Reads the columns of FIELDS after the key. */
    private static void readFields(ResultSet rs, ConsignmentNote obj) throws SQLException {
        // Column 1 is the key, which the caller has already set on the object.
        int idx = 2;
        obj.setNoteNumber(rs.getInt(idx++));
        // getLong returns 0 for NULL, so wasNull decides whether a reference object is built or
        // null is set.
        long id = rs.getLong(idx++);
        obj.setBusinessUnit(rs.wasNull() ? null : new BusinessUnit(id));
        id = rs.getLong(idx++);
        obj.setCustomer(rs.wasNull() ? null : new Customer(id));
        id = rs.getLong(idx++);
        obj.setDepartment(rs.wasNull() ? null : new Department(id));
        id = rs.getLong(idx++);
        obj.setDeliveryPoint(rs.wasNull() ? null : new DeliveryPoint(id));
        id = rs.getLong(idx++);
        obj.setRoute(rs.wasNull() ? null : new Route(id));
        obj.setStopNumber(rs.getInt(idx++));
        obj.setDeliveryDate(rs.getDate(idx++));
        obj.setExternalOrder(rs.getString(idx++));
        // STATUS is skipped, so a note read here never carries its status.
        idx++; // status
        obj.setSystemUserID(rs.getLong(idx++));
        obj.setTimestamp(rs.getTimestamp(idx++));
    }

    /**
     * The valid consignment notes (status 1) the condition selects (CN: CONSIGNMENTNOTE, BU: its
     * business unit) with a business unit coded from minBU to maxBU (null: no bound), by number.
     */
    private ArrayList select(Transaction trans, String condition, Object value, Date deliveryDate, String minBU, String maxBU) throws ServerArchipelException {
        ArrayList notes = new ArrayList();
        ArrayList<Object> params = new ArrayList<Object>();
        // The replace prefixes every column after the first with "CN." and the literal covers the
        // first, giving "CN.CONSIGNMENTNOTE_ID, CN.CONSIGNMENTNOTENUMBER, ..."; the left outer
        // join keeps notes without a business unit unless a code bound is set, since a NULL
        // BU.CODE fails any comparison. A NULL status counts as valid.
        StringBuilder sql = new StringBuilder("select CN.").append(FIELDS.replace(", ", ", CN."))
                .append(" from CONSIGNMENTNOTE CN left outer join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = CN.BUSINESSUNIT_ID where ").append(condition)
                .append(" and CN.DELIVERYDATE = ? and nvl(CN.STATUS, 1) = 1");
        // Parameters are added in the order of their placeholders: the condition value, the date,
        // then each bound that is present.
        params.add(value);
        params.add(deliveryDate);
        // A null or empty code means no lower bound.
        if (minBU != null && minBU.length() > 0) {
            sql.append(" and BU.CODE >= ?");
            params.add(minBU);
        }
        if (maxBU != null && maxBU.length() > 0) {
            sql.append(" and BU.CODE <= ?");
            params.add(maxBU);
        }
        sql.append(" order by CN.CONSIGNMENTNOTENUMBER");
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = trans.getConnection().prepareStatement(sql.toString());
            for (int i = 0; i < params.size(); i++) {
                stmt.setObject(i + 1, params.get(i));
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                ConsignmentNote cn = new ConsignmentNote(rs.getLong(1));
                readFields(rs, cn);
                notes.add(cn);
            }
        } catch (Exception e) {
            // If the handler returns instead of throwing, the notes read up to the failure are
            // returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return notes;
    }

    public ArrayList getConsignmentNotesForCustomerAndDate(Transaction trans, Date deliveryDate, long customerID, String minBU, String maxBU)
            throws ServerArchipelException {
        return select(trans, "CN.CUSTOMER_ID = ?", customerID, deliveryDate, minBU, maxBU);
    }

    public ArrayList getConsignmentNotesForRouteAndDate(Transaction trans, Date deliveryDate, long routeID, String minBU, String maxBU)
            throws ServerArchipelException {
        return select(trans, "CN.ROUTE_ID = ?", routeID, deliveryDate, minBU, maxBU);
    }

    /** The status of the consignment note of the number, or -1 when there is none. */
    public long getConsignmentStateFroNoteNumber(Transaction trans, long noteNumber) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // A NULL status reads as 1; if several rows share the number, the first row the
            // database returns decides.
            stmt = trans.getConnection().prepareStatement("select nvl(STATUS, 1) from CONSIGNMENTNOTE where CONSIGNMENTNOTENUMBER = ?");
            stmt.setLong(1, noteNumber);
            rs = stmt.executeQuery();
            return rs.next() ? rs.getLong(1) : -1L;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only after a handled exception.
        return -1L;
    }

    /** The delivery notes of the consignment note are released from it. */
    public void cancelConsignmentNote(Transaction trans, long consignmentNoteID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        try {
            stmt = trans.getConnection().prepareStatement("update PACKINGNOTE set CONSIGNMENTNOTE_ID = null where CONSIGNMENTNOTE_ID = ?");
            stmt.setLong(1, consignmentNoteID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }
}
