/*
 * Stores FinanceCharge records in FINANCECHARGE and selects them for the finance-charge run. The
 * constructor's SQL templates drive the base delegate's create, store and loadInfo. These share
 * bindFields and readFields, so the parameter and column order follow the templates. The query
 * methods select only keys through StatementPDHelper and then load each record with the base
 * loadInfo, so every row returned costs one more load. A charge counts as outstanding while its
 * DATEPROCESSED is null, and removeFinanceChargesForCustomer deletes all such charges in one
 * statement.
 */
package obvatia.dal.billing;

import obvatia.dal.customer.StatementPDHelper;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.billing.FinanceCharge;
import obvatia.bl.customer.CustomerLink;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * FinanceCharge records (FINANCECHARGE).
 *
 * @see obvatia.dal.billing.IPDFinanceCharge
 */
@Repository
public final class PDFinanceCharge extends PersistenceDelegate<FinanceCharge> implements IPDFinanceCharge {

    public PDFinanceCharge() {
        TABLENAME = "FINANCECHARGE";
        TABLENAME_ID = "FINANCECHARGE_ID";
        TABLE_FIELDS = "financecharge_id, amountdue, cutoffdate, dateprocessed, percentage, customerlink_id, systemuser_id, timestamp";
        CREATE = "insert into FINANCECHARGE (FINANCECHARGE_ID, AMOUNTDUE, CUTOFFDATE, DATEPROCESSED, PERCENTAGE, CUSTOMERLINK_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?)";
        STORE = "update FINANCECHARGE set AMOUNTDUE = ?, CUTOFFDATE = ?, DATEPROCESSED = ?, PERCENTAGE = ?, CUSTOMERLINK_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where FINANCECHARGE_ID = ?";
        LOAD = "select FINANCECHARGE_ID, AMOUNTDUE, CUTOFFDATE, DATEPROCESSED, PERCENTAGE, CUSTOMERLINK_ID, SYSTEMUSER_ID, TIMESTAMP from FINANCECHARGE where FINANCECHARGE_ID = ?";
        REMOVE = "delete from FINANCECHARGE where FINANCECHARGE_ID = ?";
        // The for update clause locks the row while it reads its system user and timestamp. The
        // lock holds until the surrounding transaction ends.
        LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from FINANCECHARGE where FINANCECHARGE_ID = ? for update";
    }

    /**
     * The key from getTableNextID is set on obj before the insert. bindFields fills parameters 2
     * to 8 (amount, cut-off date, processed date, percentage, link, user, timestamp).
     */
    public long create(Connection conn, PreparedStatement stmt, FinanceCharge obj, long sysUserID) throws Exception {
        long id = getTableNextID(conn, "FINANCECHARGE");
        obj.setID(id);
        stmt.setLong(1, id);
        bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    public void store(Connection conn, PreparedStatement stmt, FinanceCharge obj, long sysUserID) throws Exception {
        // bindFields fills parameters 1 to 7 and returns 8, which is the key's place in STORE's
        // where clause. If zero rows are updated, the key no longer exists and NO_DATA_FOUND is
        // raised.
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * Binds the columns after the key, in the order of CREATE and STORE; returns the next index.
     */
    private int bindFields(PreparedStatement stmt, FinanceCharge obj, int idx, long sysUserID) throws SQLException {
        stmt.setDouble(idx++, obj.getAmountDue());
        stmt.setDate(idx++, obj.getCutOffDate());
        // DATEPROCESSED is how every selection below tells processed charges from outstanding
        // ones.
        stmt.setDate(idx++, obj.getDateProcessed());
        stmt.setDouble(idx++, obj.getPercentage());
        // A charge without a customer link is stored with a NUMERIC null, keeping the later
        // positions in place.
        if (obj.getCustomerLink() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getCustomerLink().getID());
        }
        stmt.setLong(idx++, sysUserID);
        // The stored timestamp is the time of binding, not obj's own timestamp.
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, FinanceCharge obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            // readFields starts at column 2 because column 1 is the key, which obj already holds.
            readFields(rs, obj, 2);
        } finally {
            DbUtils.close(rs);
        }
    }

    /** Reads the columns after the key from idx on, in the order of LOAD; returns the next index. */
    private int readFields(ResultSet rs, FinanceCharge obj, int idx) throws SQLException {
        obj.setAmountDue(rs.getDouble(idx++));
        obj.setCutOffDate(rs.getDate(idx++));
        obj.setDateProcessed(rs.getDate(idx++));
        obj.setPercentage(rs.getDouble(idx++));
        long customerLinkID = rs.getLong(idx++);
        // wasNull turns a NULL link into null instead of a CustomerLink with ID 0.
        obj.setCustomerLink(rs.wasNull() ? null : new CustomerLink(customerLinkID));
        obj.setSystemUserID(rs.getLong(idx++));
        obj.setTimestamp(rs.getTimestamp(idx++));
        return idx;
    }

    // ------------------------------------------------------------------------------------------


    /** The records whose keys the query selects (first column), each loaded. */
    private java.util.ArrayList<FinanceCharge> load(Transaction trans, String sql, Object... params) throws ServerArchipelException {
        java.util.ArrayList<FinanceCharge> list = new java.util.ArrayList<FinanceCharge>();
        // selectLongs yields the keys from the first column. Each key then gets its own loadInfo
        // in trans, and the list keeps the query's order.
        for (Long id : StatementPDHelper.selectLongs(trans, sql, params)) {
            FinanceCharge obj = new FinanceCharge(id);
            loadInfo(trans, obj);
            list.add(obj);
        }
        return list;
    }

    /** The latest cut-off date of the business unit's finance charges that are not processed yet; null without. */
    public java.sql.Date existOutstandingFinanceChargesForCustomer(Transaction trans) throws ServerArchipelException {
        // Only charges whose CUSTOMERLINK_ID names an existing CUSTOMER_LINK row count. The
        // descending order puts the newest cut-off first, so the first record gives the answer;
        // open charges with cut-offs in January, February and March answer the March date. Every
        // matching charge is still loaded.
        java.util.ArrayList<FinanceCharge> open = load(trans, "select FC.FINANCECHARGE_ID from FINANCECHARGE FC where FC.DATEPROCESSED is null "
                + "and exists (select 1 from CUSTOMER_LINK CL where CL.CUSTOMER_LINK_ID = FC.CUSTOMERLINK_ID) order by FC.CUTOFFDATE desc");
        return open.isEmpty() ? null : open.get(0).getCutOffDate();
    }

    /** The latest cut-off date finance charges were made for. */
    public java.sql.Date getMaxCutOffDate() throws ServerArchipelException {
        Transaction trans = null;
        try {
            // This method gets its own transaction and releases it in finally without a commit,
            // since it only reads.
            trans = obvatia.dal.TransactionManager.getInstance().getTransaction(getSession());
            java.util.ArrayList<FinanceCharge> all = load(trans, "select FINANCECHARGE_ID from FINANCECHARGE order by CUTOFFDATE desc");
            return all.isEmpty() ? null : all.get(0).getCutOffDate();
        } finally {
            if (trans != null) {
                obvatia.dal.TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    /** The customer's finance charges not processed yet (with flag also the processed ones). */
    public java.util.ArrayList getOutstandingFinanceChargesForCustomer(Transaction trans, long customerID, boolean flag) throws ServerArchipelException {
        // The customerID is matched against CUSTOMERLINK_ID. When flag is set, the DATEPROCESSED
        // condition is left out of the SQL, and rows come in ascending cut-off order.
        return load(trans, "select FINANCECHARGE_ID from FINANCECHARGE where CUSTOMERLINK_ID = ?" + (flag ? "" : " and DATEPROCESSED is null")
                + " order by CUTOFFDATE", customerID);
    }

    /** Removes the finance charges not processed yet. */
    public void removeFinanceChargesForCustomer(Transaction trans) throws ServerArchipelException {
        // This deletes every unprocessed charge of every customer in the caller's transaction and
        // keeps the processed ones.
        StatementPDHelper.update(trans, "delete from FINANCECHARGE where DATEPROCESSED is null");
    }
}
