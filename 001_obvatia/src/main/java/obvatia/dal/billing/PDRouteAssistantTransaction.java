/*
 * Keeps route assistant transactions in ROUTEASSISTANTTRANSACTION through the PersistenceDelegate
 * base. Each row ties a stop, customer link, product, size definition, finishing method and PLPC
 * to a billing method, price, minimum percentage, dates and a new stop number. bindFields and
 * readFields share the column order of CREATE, STORE and LOAD, and LOAD adds the customer link's
 * name and the product's code through subqueries. STATUS is not among the bound columns: the
 * cancel, change-status and update methods set it directly, so store leaves it untouched. The list
 * methods select keys and then load each row.
 */
package obvatia.dal.billing;

import obvatia.dal.customer.StatementPDHelper;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import obvatia.bl.billing.RouteAssistantTransaction;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * RouteAssistantTransaction records (ROUTEASSISTANTTRANSACTION).
 *
 * @see obvatia.dal.billing.IPDRouteAssistantTransaction
 */
@Repository
public final class PDRouteAssistantTransaction extends PersistenceDelegate<RouteAssistantTransaction> implements IPDRouteAssistantTransaction {

    /**
     * CREATE holds fifteen placeholders and STORE fourteen plus the key; both must follow
     * bindFields. LOAD's first fifteen columns must follow readFields, and its two subquery
     * columns come last.
     */
    public PDRouteAssistantTransaction() {
        TABLENAME = "ROUTEASSISTANTTRANSACTION";
        TABLENAME_ID = "ROUTEASSISTANTTRANSACTION_ID";
        TABLE_FIELDS = "routeassistanttransaction_id, billingmethod, customerlink_id, dateactive, finishingmethod_id, minpercentage, newstopnumber, plpc, price, product_id, quitdate, sizedefinition_id, stop_id, systemuser_id, timestamp";
        CREATE = "insert into ROUTEASSISTANTTRANSACTION (ROUTEASSISTANTTRANSACTION_ID, BILLINGMETHOD, CUSTOMERLINK_ID, DATEACTIVE, FINISHINGMETHOD_ID, MINPERCENTAGE, NEWSTOPNUMBER, PLPC, PRICE, PRODUCT_ID, QUITDATE, SIZEDEFINITION_ID, STOP_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        STORE = "update ROUTEASSISTANTTRANSACTION set BILLINGMETHOD = ?, CUSTOMERLINK_ID = ?, DATEACTIVE = ?, FINISHINGMETHOD_ID = ?, MINPERCENTAGE = ?, NEWSTOPNUMBER = ?, PLPC = ?, PRICE = ?, PRODUCT_ID = ?, QUITDATE = ?, SIZEDEFINITION_ID = ?, STOP_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ROUTEASSISTANTTRANSACTION_ID = ?";
        LOAD = "select ROUTEASSISTANTTRANSACTION_ID, BILLINGMETHOD, CUSTOMERLINK_ID, DATEACTIVE, FINISHINGMETHOD_ID, MINPERCENTAGE, NEWSTOPNUMBER, PLPC, PRICE, PRODUCT_ID, QUITDATE, SIZEDEFINITION_ID, STOP_ID, SYSTEMUSER_ID, TIMESTAMP, "
                + "(select CL.NAME from CUSTOMER_LINK CL where CL.CUSTOMER_LINK_ID = ROUTEASSISTANTTRANSACTION.CUSTOMERLINK_ID), (select P.CODE from PRODUCT P where P.PRODUCT_ID = ROUTEASSISTANTTRANSACTION.PRODUCT_ID) "
                + "from ROUTEASSISTANTTRANSACTION where ROUTEASSISTANTTRANSACTION_ID = ?";
        REMOVE = "delete from ROUTEASSISTANTTRANSACTION where ROUTEASSISTANTTRANSACTION_ID = ?";
        // Locks the row for update and reads the user and timestamp of the last write.
        LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from ROUTEASSISTANTTRANSACTION where ROUTEASSISTANTTRANSACTION_ID = ? for update";
    }

    /**
     * Sets the new key on the object before the insert, binds it as placeholder 1, and binds the
     * other fourteen columns from 2 to 15.
     */
    public long create(Connection conn, PreparedStatement stmt, RouteAssistantTransaction obj, long sysUserID) throws Exception {
        long id = getTableNextID(conn, "ROUTEASSISTANTTRANSACTION");
        obj.setID(id);
        stmt.setLong(1, id);
        bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    /**
     * bindFields starting at 1 fills 1 to 14 and returns 15, the key's place in the where clause.
     * When no row is updated, NO_DATA_FOUND is raised.
     */
    public void store(Connection conn, PreparedStatement stmt, RouteAssistantTransaction obj, long sysUserID) throws Exception {
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * Binds the columns after the key, in the order of CREATE and STORE; returns the next index.
     */
    private int bindFields(PreparedStatement stmt, RouteAssistantTransaction obj, int idx, long sysUserID) throws SQLException {
        // Billing method and new stop number are written as ints; the minimum percentage and price
        // are written as doubles.
        stmt.setInt(idx++, obj.getBillingMethod());
        // Every missing reference, Plpc included, is written as SQL NULL.
        if (obj.getCustomerLink() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getCustomerLink().getID());
        }
        // The active and quit dates are bound as the object holds them.
        stmt.setDate(idx++, obj.getDateActive());
        if (obj.getFinishingMethod() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getFinishingMethod().getID());
        }
        stmt.setDouble(idx++, obj.getMinPercentage());
        stmt.setInt(idx++, obj.getNewStopNumber());
        if (obj.getPlpc() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getPlpc().getID());
        stmt.setDouble(idx++, obj.getPrice());
        if (obj.getProduct() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getProduct().getID());
        }
        stmt.setDate(idx++, obj.getQuitDate());
        if (obj.getSizeDefinition() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getSizeDefinition().getID());
        }
        if (obj.getStop() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getStop().getID());
        }
        // Each write stamps the row with the given user and the current time.
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    /**
     * No row raises NO_DATA_FOUND. readFields starts at 2 and returns 16, so column 16 holds the
     * customer link name and column 17 the product code.
     */
    public void loadInfo(Connection conn, PreparedStatement stmt, RouteAssistantTransaction obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            int idx = readFields(rs, obj, 2);
            // the customer's name and the product's code, which the transactions grid shows
            if (obj.getCustomerLink() != null) {
                // The name and code are set only on references that exist, because a NULL key
                // leaves no object to hold them.
                obj.getCustomerLink().setName(rs.getString(idx));
            }
            if (obj.getProduct() != null) {
                obj.getProduct().setCode(rs.getString(idx + 1));
            }
        } finally {
            DbUtils.close(rs);
        }
    }

    /** Reads the columns after the key from idx on, in the order of LOAD; returns the next index. */
    private int readFields(ResultSet rs, RouteAssistantTransaction obj, int idx) throws SQLException {
        obj.setBillingMethod(rs.getInt(idx++));
        // getLong returns 0 for NULL, so wasNull decides whether each reference is created.
        long customerLinkID = rs.getLong(idx++);
        obj.setCustomerLink(rs.wasNull() ? null : new CustomerLink(customerLinkID));
        obj.setDateActive(rs.getDate(idx++));
        long finishingMethodID = rs.getLong(idx++);
        obj.setFinishingMethod(rs.wasNull() ? null : new FinishingMethod(finishingMethodID));
        obj.setMinPercentage(rs.getDouble(idx++));
        obj.setNewStopNumber(rs.getInt(idx++));
        { long plpcID = rs.getLong(idx++); obj.setPlpc(rs.wasNull() ? null : new ProductListPerCustomer(plpcID)); }
        obj.setPrice(rs.getDouble(idx++));
        long productID = rs.getLong(idx++);
        obj.setProduct(rs.wasNull() ? null : new Product(productID));
        obj.setQuitDate(rs.getDate(idx++));
        long sizeDefinitionID = rs.getLong(idx++);
        obj.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(sizeDefinitionID));
        long stopID = rs.getLong(idx++);
        obj.setStop(rs.wasNull() ? null : new Stop(stopID));
        obj.setSystemUserID(rs.getLong(idx++));
        obj.setTimestamp(rs.getTimestamp(idx++));
        return idx;
    }

    // ------------------------------------------------------------------------------------------


    /** The records whose keys the query selects (first column), each loaded. */
    private java.util.ArrayList<RouteAssistantTransaction> load(Transaction trans, String sql, Object... params) throws ServerArchipelException {
        // One loadInfo per selected key, in the query's order, each loaded with its name and code
        // columns.
        java.util.ArrayList<RouteAssistantTransaction> list = new java.util.ArrayList<RouteAssistantTransaction>();
        for (Long id : StatementPDHelper.selectLongs(trans, sql, params)) {
            RouteAssistantTransaction obj = new RouteAssistantTransaction(id);
            loadInfo(trans, obj);
            list.add(obj);
        }
        return list;
    }

    /** The transactions are cancelled (status 9). */
    public void cancelRouteAssistantTransactions(Transaction trans, ArrayList ratIDs) throws ServerArchipelException {
        // Each element must be a Number key, read as long. Each key gets its own status update,
        // all in the caller's transaction.
        for (Object o : ratIDs) {
            changeStatusOfRouteAssistantTransaction(trans, ((Number) o).longValue(), 9);
        }
    }

    public void changeStatusOfRouteAssistantTransaction(Transaction trans, long routeAssistantTransID, int newRatStatus) throws ServerArchipelException {
        // Writes any status given, without checking the current one.
        StatementPDHelper.update(trans, "update ROUTEASSISTANTTRANSACTION set STATUS = ? where ROUTEASSISTANTTRANSACTION_ID = ?", newRatStatus, routeAssistantTransID);
    }

    /** The stops of the route's route control of the date (keys). */
    public ArrayList getRouteStops(Transaction trans, long routeID, java.sql.Date date) throws ServerArchipelException {
        // Returns the stop keys as Long values, in stop-number order, for the route's route
        // control on that driving date.
        return StatementPDHelper.selectLongs(trans, "select S.STOP_ID from STOP S, ROUTECONTROL RC where RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID and RC.ROUTE_ID = ? and RC.DRIVINGDATE = ? "
                + "order by S.STOPNUMBER", routeID, date);
    }

    public RouteAssistantTransaction loadRATforPermanentStopChange(Transaction trans, long ratID) throws ServerArchipelException {
        // A plain load by key, which also brings the customer link's name and the product's code.
        RouteAssistantTransaction rat = new RouteAssistantTransaction(ratID);
        loadInfo(trans, rat);
        return rat;
    }

    /** The transaction was processed into the object (a delivery line, product list line or quantity adjustment): status 2 and the object's key. */
    public void updateRouteAssistantTransaction(Transaction trans, long routeAssistantTransactionID, obvatia.bl.PersistentObject sdl) throws ServerArchipelException {
        // A null object still sets status 2 but leaves PROCESSEDOBJECT_ID null.
        StatementPDHelper.update(trans, "update ROUTEASSISTANTTRANSACTION set STATUS = 2, PROCESSEDOBJECT_ID = ? where ROUTEASSISTANTTRANSACTION_ID = ?",
                sdl == null ? null : Long.valueOf(sdl.getID()), routeAssistantTransactionID);
    }

    /** The transactions of the stop. */
    public ArrayList loadAll(Transaction trans, long stopID) throws ServerArchipelException {
        // Ordered by transaction key, so the list follows the order in which keys were assigned.
        return load(trans, "select ROUTEASSISTANTTRANSACTION_ID from ROUTEASSISTANTTRANSACTION where STOP_ID = ? order by ROUTEASSISTANTTRANSACTION_ID", stopID);
    }
}
