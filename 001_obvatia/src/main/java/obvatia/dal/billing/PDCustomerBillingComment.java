/*
 * Maps customer billing comments to the CUSTOMERBILLINGCOMMENT table. create, store and loadInfo
 * fill statements whose placeholders follow CREATE, STORE and LOAD. create and store share
 * bindFields and loadInfo uses readFields, so the column order in those two helpers must match the
 * SQL texts in the constructor. Lookups by customer and comment type first select the matching
 * keys and then load each record in full through the inherited per-record loadInfo. Removal by
 * customer and type runs in a transaction of its own and commits it.
 */
package obvatia.dal.billing;

import obvatia.dal.customer.StatementPDHelper;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.billing.CustomerBillingComment;
import obvatia.bl.customer.CustomerLink;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * CustomerBillingComment records (CUSTOMERBILLINGCOMMENT).
 *
 * @see obvatia.dal.billing.IPDCustomerBillingComment
 */
@Repository
public final class PDCustomerBillingComment extends PersistenceDelegate<CustomerBillingComment> implements IPDCustomerBillingComment {

    /**
     * TABLE_FIELDS and the statement texts list the same eight columns. The key comes first in
     * CREATE and LOAD and last in STORE, and the index arithmetic in create, store, bindFields and
     * readFields relies on that order.
     */
    public PDCustomerBillingComment() {
        TABLENAME = "CUSTOMERBILLINGCOMMENT";
        TABLENAME_ID = "CUSTOMERBILLINGCOMMENT_ID";
        TABLE_FIELDS = "customerbillingcomment_id, commenttype, customerlink_id, description, enddate, startdate, systemuser_id, timestamp";
        CREATE = "insert into CUSTOMERBILLINGCOMMENT (CUSTOMERBILLINGCOMMENT_ID, COMMENTTYPE, CUSTOMERLINK_ID, DESCRIPTION, ENDDATE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?)";
        STORE = "update CUSTOMERBILLINGCOMMENT set COMMENTTYPE = ?, CUSTOMERLINK_ID = ?, DESCRIPTION = ?, ENDDATE = ?, STARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERBILLINGCOMMENT_ID = ?";
        LOAD = "select CUSTOMERBILLINGCOMMENT_ID, COMMENTTYPE, CUSTOMERLINK_ID, DESCRIPTION, ENDDATE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERBILLINGCOMMENT where CUSTOMERBILLINGCOMMENT_ID = ?";
        REMOVE = "delete from CUSTOMERBILLINGCOMMENT where CUSTOMERBILLINGCOMMENT_ID = ?";
        LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERBILLINGCOMMENT where CUSTOMERBILLINGCOMMENT_ID = ? for update";
    }

    public long create(Connection conn, PreparedStatement stmt, CustomerBillingComment obj, long sysUserID) throws Exception {
        // A fresh key for the table is set on the object before binding, so the caller sees the
        // new ID on obj as well as in the return value.
        long id = getTableNextID(conn, "CUSTOMERBILLINGCOMMENT");
        obj.setID(id);
        stmt.setLong(1, id);
        // The key takes parameter 1, so the seven other columns go to parameters 2 to 8.
        bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    public void store(Connection conn, PreparedStatement stmt, CustomerBillingComment obj, long sysUserID) throws Exception {
        // The fields take parameters 1 to 7, and bindFields returns 8, the placeholder of the
        // where clause key.
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        // Zero rows updated means there is no record with that ID; this is reported as a
        // SQLException carrying NO_DATA_FOUND rather than passing silently.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * Binds the columns after the key, in the order of CREATE and STORE; returns the next index.
     */
    private int bindFields(PreparedStatement stmt, CustomerBillingComment obj, int idx, long sysUserID) throws SQLException {
        stmt.setInt(idx++, obj.getCommentType());
        // A comment without a customer link stores NULL, which readFields turns back into a null
        // link.
        if (obj.getCustomerLink() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getCustomerLink().getID());
        }
        stmt.setString(idx++, obj.getDescription());
        stmt.setDate(idx++, obj.getEndDate());
        stmt.setDate(idx++, obj.getStartDate());
        // The stored user and timestamp are always the caller's user ID and the current time, not
        // the object's values, and the object itself is not updated with them here.
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, CustomerBillingComment obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            // An empty result raises the same NO_DATA_FOUND signal as store does.
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            // Column 1 is the key, which is already on the object, so reading starts at column 2.
            readFields(rs, obj, 2);
        } finally {
            DbUtils.close(rs);
        }
    }

    /** Reads the columns after the key from idx on, in the order of LOAD; returns the next index. */
    private int readFields(ResultSet rs, CustomerBillingComment obj, int idx) throws SQLException {
        obj.setCommentType(rs.getInt(idx++));
        // getLong returns 0 for NULL, so wasNull is checked right after it to tell a missing link
        // from an ID of 0.
        long customerLinkID = rs.getLong(idx++);
        obj.setCustomerLink(rs.wasNull() ? null : new CustomerLink(customerLinkID));
        obj.setDescription(rs.getString(idx++));
        obj.setEndDate(rs.getDate(idx++));
        obj.setStartDate(rs.getDate(idx++));
        obj.setSystemUserID(rs.getLong(idx++));
        obj.setTimestamp(rs.getTimestamp(idx++));
        return idx;
    }

    // ------------------------------------------------------------------------------------------


    /** The records whose keys the query selects (first column), each loaded. */
    private java.util.ArrayList<CustomerBillingComment> load(Transaction trans, String sql, Object... params) throws ServerArchipelException {
        java.util.ArrayList<CustomerBillingComment> list = new java.util.ArrayList<CustomerBillingComment>();
        // One query selects the keys, then each record costs one more load, so n keys run n+1
        // queries. The list keeps the order of the select.
        for (Long id : StatementPDHelper.selectLongs(trans, sql, params)) {
            CustomerBillingComment obj = new CustomerBillingComment(id);
            loadInfo(trans, obj);
            list.add(obj);
        }
        return list;
    }

    /** The customer's comment of the type valid on the date (with flag the latest regardless of date); null without. */
    public CustomerBillingComment loadComment(Transaction trans, long customerID, int type, boolean flag, java.sql.Date date) throws ServerArchipelException {
        // With flag set or no date, every comment of the type counts. Otherwise only comments
        // whose start and end dates, where present, enclose the date are kept. Example: with a
        // start of 1 March and an end of 31 March, a date of 15 March matches and 1 April does
        // not. A null date always passes on its side.
        java.util.ArrayList<CustomerBillingComment> l = flag || date == null
                ? load(trans, "select CUSTOMERBILLINGCOMMENT_ID from CUSTOMERBILLINGCOMMENT where CUSTOMERLINK_ID = ? and COMMENTTYPE = ? order by STARTDATE desc",
                        customerID, type)
                : load(trans, "select CUSTOMERBILLINGCOMMENT_ID from CUSTOMERBILLINGCOMMENT where CUSTOMERLINK_ID = ? and COMMENTTYPE = ? "
                        + "and (STARTDATE is null or STARTDATE <= ?) and (ENDDATE is null or ENDDATE >= ?) order by STARTDATE desc", customerID, type, date, date);
        // The newest start date comes first, so element 0 is taken; ties come in whatever order
        // the database returns them.
        return l.isEmpty() ? null : l.get(0);
    }

    public CustomerBillingComment loadInvoiceComment(Transaction trans, long customerID) throws ServerArchipelException {
        // Comment type 1, the latest by start date, with dates ignored.
        return loadComment(trans, customerID, 1, true, null);
    }

    public CustomerBillingComment loadStatementComment(Transaction trans, long customerID) throws ServerArchipelException {
        // Same lookup for comment type 2.
        return loadComment(trans, customerID, 2, true, null);
    }

    /** Removes the customer's comments of the type, in a transaction of its own. */
    public void remove(long customerID, int type) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = obvatia.dal.TransactionManager.getInstance().getTransaction(getSession());
            // Deletes every comment of the type for the customer; deleting zero rows is not an
            // error.
            StatementPDHelper.update(trans, "delete from CUSTOMERBILLINGCOMMENT where CUSTOMERLINK_ID = ? and COMMENTTYPE = ?", customerID, type);
            // The commit is reached only after the delete succeeded; an exception skips it and
            // goes straight to releasing the transaction.
            trans.commit();
        } finally {
            if (trans != null) {
                obvatia.dal.TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }
}
