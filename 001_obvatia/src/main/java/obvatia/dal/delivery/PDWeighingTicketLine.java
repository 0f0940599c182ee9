/*
 * Maps weighing ticket lines to and from WEIGHINGTICKETLINE rows over JDBC. Writes go through
 * create or store, which share bindFields so the column order of CREATE and STORE has one source.
 * Reads go through readFields, which depends on the column order of SELECT and is used by loadInfo
 * and by getLines. The list queries build on SELECT with extra conditions and always sort by line
 * id, and they run on the connection of a Transaction that the caller supplies. Referenced objects
 * come back as new instances that carry only their id.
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
import java.util.Iterator;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.ContainerType;
import obvatia.bl.delivery.WeighingTicket;
import obvatia.bl.delivery.WeighingTicketLine;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * The lines of a weighing ticket (WEIGHINGTICKETLINE): one weighing, of a department's (and
 * distribution point's) linen of a weighing category, gross and tare weight, in a container or not.
 *
 * @see obvatia.dal.delivery.IPDWeighingTicketLine
 */
@Repository
public final class PDWeighingTicketLine extends PersistenceDelegate<WeighingTicketLine> implements IPDWeighingTicketLine {

    private static final String SELECT = "select WTL.WEIGHINGTICKETLINE_ID, WTL.WEIGHINGTICKET_ID, WTL.CONTAINER_ID, WTL.CONTAINERTYPE_ID, WTL.DEPARTMENT_ID, WTL.DISTRIBUTIONPOINT_ID, WTL.WEIGHINGCATEGORY_ID, WTL.GROSSWEIGHT, WTL.TAREWEIGHT, WTL.SOILPORTION, WTL.NODEPARTMENTBUDGET, WTL.WEIGHINGSEQUENCENR, WTL.WEIGHINGTIMESTAMP, WTL.WEIGHTDECIMALS, WTL.SYSTEMUSER_ID, WTL.TIMESTAMP from WEIGHINGTICKETLINE WTL ";

    /**
     * The statements are assigned to fields of PersistenceDelegate. The column lists of CREATE and
     * STORE must stay in the same order as the binds in bindFields, and SELECT must stay in the
     * same order as the reads in readFields.
     */
    public PDWeighingTicketLine() {
        TABLE_FIELDS = "weighingticketline_id, weighingticket_id, container_id, containertype_id, department_id, distributionpoint_id, weighingcategory_id, grossweight, tareweight, soilportion, nodepartmentbudget, weighingsequencenr, weighingtimestamp, weightdecimals, systemuser_id, timestamp";
        CREATE = "insert into WEIGHINGTICKETLINE (WEIGHINGTICKETLINE_ID, WEIGHINGTICKET_ID, CONTAINER_ID, CONTAINERTYPE_ID, DEPARTMENT_ID, DISTRIBUTIONPOINT_ID, WEIGHINGCATEGORY_ID, GROSSWEIGHT, TAREWEIGHT, SOILPORTION, NODEPARTMENTBUDGET, WEIGHINGSEQUENCENR, WEIGHINGTIMESTAMP, WEIGHTDECIMALS, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        STORE = "update WEIGHINGTICKETLINE set WEIGHINGTICKET_ID = ?, CONTAINER_ID = ?, CONTAINERTYPE_ID = ?, DEPARTMENT_ID = ?, DISTRIBUTIONPOINT_ID = ?, WEIGHINGCATEGORY_ID = ?, GROSSWEIGHT = ?, TAREWEIGHT = ?, SOILPORTION = ?, NODEPARTMENTBUDGET = ?, WEIGHINGSEQUENCENR = ?, WEIGHINGTIMESTAMP = ?, WEIGHTDECIMALS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEIGHINGTICKETLINE_ID = ?";
        LOAD = SELECT + "where WTL.WEIGHINGTICKETLINE_ID = ?";
        REMOVE = "delete from WEIGHINGTICKETLINE where WEIGHINGTICKETLINE_ID = ?";
    }

    /**
     * Takes the next key from getTableNextID and sets it on obj before any bind, so the caller's
     * object carries the new id even though it is also returned. The key goes to placeholder 1 and
     * bindFields fills 2 to 16.
     */
    public long create(Connection conn, PreparedStatement stmt, WeighingTicketLine obj, long sysUserID) throws Exception {
        long id = getTableNextID(conn, "WEIGHINGTICKETLINE");
        obj.setID(id);
        stmt.setLong(1, id);
        bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    public void store(Connection conn, PreparedStatement stmt, WeighingTicketLine obj, long sysUserID) throws Exception {
        // bindFields binds 15 values. Started at 1, it returns 16, which is the placeholder of the
        // where clause in STORE.
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        // An update count of zero means no row has that id. It is reported as an SQLException
        // whose vendor code is NO_DATA_FOUND, the same signal that loadInfo uses.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /** Binds the columns after the key, in the order of CREATE and STORE; returns the next index. */
    private int bindFields(PreparedStatement stmt, WeighingTicketLine obj, int idx, long sysUserID) throws SQLException {
        // Each reference becomes its id, or SQL NULL when the reference is missing or its id is
        // negative (see setID).
        setID(stmt, idx++, obj.getWeighingTicket());
        setID(stmt, idx++, obj.getContainer());
        setID(stmt, idx++, obj.getContainerType());
        setID(stmt, idx++, obj.getDepartment());
        setID(stmt, idx++, obj.getDistributionPoint());
        setID(stmt, idx++, obj.getWeighingCategory());
        stmt.setDouble(idx++, obj.getGrossWeight());
        stmt.setDouble(idx++, obj.getTareWeight());
        stmt.setDouble(idx++, obj.getSoilPortion());
        // The flag is stored as "Y" or "N". readFields reads only "Y" as true.
        stmt.setString(idx++, obj.isNoDepartmentBudget() ? "Y" : "N");
        stmt.setString(idx++, obj.getWeighingSequenceNr());
        stmt.setTimestamp(idx++, obj.getWeighingTimestamp());
        stmt.setInt(idx++, obj.getWeightDecimals());
        // The writing user and the current time are written on every create and store, whatever
        // obj holds for them.
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    /**
     * An id of 0 is bound as 0, not as NULL. Only null references and negative ids give NULL.
     */
    private static void setID(PreparedStatement stmt, int idx, PersistentObject po) throws SQLException {
        if (po == null || po.getID() < 0) {
            stmt.setNull(idx, Types.NUMERIC);
        } else {
            stmt.setLong(idx, po.getID());
        }
    }

    /**
     * stmt is the caller's prepared LOAD statement and it is not closed here. Only the result set
     * is closed.
     */
    public void loadInfo(Connection conn, PreparedStatement stmt, WeighingTicketLine obj) throws Exception {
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
    static void readFields(ResultSet rs, WeighingTicketLine obj) throws SQLException {
        // Column 1 is WEIGHINGTICKETLINE_ID, which the caller has already used to construct obj,
        // so reading starts at column 2.
        int idx = 2;
        long id;
        // getLong returns 0 for SQL NULL, so wasNull must be checked right after each read to tell
        // a missing reference from id 0.
        id = rs.getLong(idx++);
        obj.setWeighingTicket(rs.wasNull() ? null : new WeighingTicket(id));
        id = rs.getLong(idx++);
        obj.setContainer(rs.wasNull() ? null : new Container(id));
        id = rs.getLong(idx++);
        obj.setContainerType(rs.wasNull() ? null : new ContainerType(id));
        id = rs.getLong(idx++);
        obj.setDepartment(rs.wasNull() ? null : new Department(id));
        id = rs.getLong(idx++);
        obj.setDistributionPoint(rs.wasNull() ? null : new DistributionPoint(id));
        id = rs.getLong(idx++);
        obj.setWeighingCategory(rs.wasNull() ? null : new WeighingCategory(id));
        obj.setGrossWeight(rs.getDouble(idx++));
        obj.setTareWeight(rs.getDouble(idx++));
        obj.setSoilPortion(rs.getDouble(idx++));
        // A NULL or any other value than "Y" gives false.
        obj.setNoDepartmentBudget("Y".equals(rs.getString(idx++)));
        obj.setWeighingSequenceNr(rs.getString(idx++));
        obj.setWeighingTimestamp(rs.getTimestamp(idx++));
        obj.setWeightDecimals(rs.getInt(idx++));
        // Unlike the references, the user id is taken as read, so a NULL column becomes 0.
        obj.setSystemUserID(rs.getLong(idx++));
        obj.setTimestamp(rs.getTimestamp(idx++));
    }


    /** The ticket's lines into each ticket of the list. */
    public void fillLinesToInvoice(Transaction trans, ArrayList tickets) throws ServerArchipelException {
        fillLinesToInvoice(trans, tickets, null);
    }

    /**
     * The ticket's lines into each ticket of the list; with the customer's activities only the lines
     * of weighing categories of those activities.
     */
    public void fillLinesToInvoice(Transaction trans, ArrayList tickets, ArrayList customerActivities) throws ServerArchipelException {
        // A null list does nothing. An empty list gives no queries.
        if (tickets == null) {
            return;
        }
        // Activity ids of the customer's activities. Entries without an activity are skipped, so
        // if none has one, the list stays empty and no category filter is applied at all.
        ArrayList<Object> activities = new ArrayList<Object>();
        if (customerActivities != null) {
            for (Iterator it = customerActivities.iterator(); it.hasNext();) {
                CustomerActivities ca = (CustomerActivities) it.next();
                if (ca.getActivity() != null) {
                    activities.add(Long.valueOf(ca.getActivity().getID()));
                }
            }
        }
        // The SQL is built once and reused for every ticket. With activities 3 and 7, getParams
        // supplies the placeholders inside in(...) that are bound after the ticket id.
        String sql = SELECT + "where WTL.WEIGHINGTICKET_ID = ?" + (activities.isEmpty() ? "" : " and exists (select 1 from WEIGHINGCATEGORY WC "
                + "where WC.WEIGHINGCATEGORY_ID = WTL.WEIGHINGCATEGORY_ID and WC.ACTIVITY_ID in (" + getParams(activities.size()) + "))")
                + " order by WTL.WEIGHINGTICKETLINE_ID";
        for (Iterator it = tickets.iterator(); it.hasNext();) {
            WeighingTicket wt = (WeighingTicket) it.next();
            // Binding order per ticket is the ticket id first, then every activity id; with
            // activities 3 and 7, ticket 40 binds [40, 3, 7].
            ArrayList<Object> values = new ArrayList<Object>();
            values.add(Long.valueOf(wt.getID()));
            values.addAll(activities);
            // The ticket's line list is replaced, not appended to. A ticket with no matching lines
            // gets an empty list.
            wt.setWeighingTicketLines(getLines(trans, sql, values.toArray()));
        }
    }

    /**
     * The lines of the customer's (id) not invoiced tickets with the status (id2), soil or clean
     * (flag), of the invoice business unit (id3; -1: any), weighed up to the date.
     */
    public ArrayList getLinesToInvoice(Transaction trans, long id, long id2, boolean flag, long id3, Date date) throws ServerArchipelException {
        String sql = SELECT + "join WEIGHINGTICKET WT on WT.WEIGHINGTICKET_ID = WTL.WEIGHINGTICKET_ID where WT.CUSTOMER_ID = ? and WT.STATUS_ID = ? "
                + "and WT.SOILTICKET = ? and WT.INVOICEHEADER_ID is null and WT.WEIGHINGDATE <= ?";
        // Only a positive id3 adds the business unit condition, so both -1 and 0 select any
        // business unit.
        if (id3 > 0) {
            // Values bind in placeholder order: customer, status, "Y"/"N" for soil, date, and then
            // the business unit.
            return getLines(trans, sql + " and WT.INVOICEBU_ID = ? order by WTL.WEIGHINGTICKETLINE_ID", Long.valueOf(id), Long.valueOf(id2), flag ? "Y" : "N",
                    date, Long.valueOf(id3));
        }
        return getLines(trans, sql + " order by WTL.WEIGHINGTICKETLINE_ID", Long.valueOf(id), Long.valueOf(id2), flag ? "Y" : "N", date);
    }

    /** The lines of the ticket, in a transaction of their own. */
    public ArrayList loadAll(long weighingTicketID) throws ServerArchipelException {
        // Gets a transaction for the current session and always hands it back in finally, also
        // when the query fails.
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return loadAll(trans, weighingTicketID);
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    /** The lines of the ticket, in the order they were weighed. */
    public ArrayList loadAll(Transaction trans, long weighingTicketID) throws ServerArchipelException {
        return getLines(trans, SELECT + "where WTL.WEIGHINGTICKET_ID = ? order by WTL.WEIGHINGTICKETLINE_ID", Long.valueOf(weighingTicketID));
    }

    /**
     * Binds values to the placeholders in order with setObject: ids as Long, flags as String,
     * dates as java.sql.Date.
     */
    private ArrayList getLines(Transaction trans, String sql, Object... values) throws ServerArchipelException {
        ArrayList list = new ArrayList();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = trans.getConnection().prepareStatement(sql);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                // Each row makes a new line from its key in column 1. readFields fills the rest.
                WeighingTicketLine line = new WeighingTicketLine(rs.getLong(1));
                readFields(rs, line);
                list.add(line);
            }
        } catch (Exception e) {
            // Any failure goes to ExceptionHandlerServer.handle. If that returns without throwing,
            // the lines read so far are returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return list;
    }
}
