/*
 * Stores payment transactions, each a status with customer number, invoice number, amount and
 * payment date, in PAYMENTTRANSACTION through the create, store, load and remove path of
 * PersistenceDelegate. create and store share bindFields, so both SQL texts must list the data
 * columns in the same order, and loadInfo reads them back in the LOAD order. Every write stamps
 * the acting system user and the current time. The status filter of getCollection runs in memory
 * on the rows the criteria query has already returned.
 */
package obvatia.dal.billing;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.billing.PaymentTransaction;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import java.util.ArrayList;
import obvatia.util.SelectionCriteria;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * @see obvatia.dal.billing.IPDPaymentTransaction
 */
@Repository
public final class PDPaymentTransaction extends PersistenceDelegate<PaymentTransaction> implements IPDPaymentTransaction {

    public PDPaymentTransaction() {
        // TABLE_FIELDS, CREATE, STORE and LOAD share one column order; a new column has to be
        // added to all of them and to bindFields and loadInfo.
        TABLE_FIELDS = "paymenttransaction_id, status, customernumber, invoicenumber, amount, paymentdate, systemuser_id, timestamp";
        CREATE = "insert into PAYMENTTRANSACTION (PAYMENTTRANSACTION_ID, STATUS, CUSTOMERNUMBER, INVOICENUMBER, AMOUNT, PAYMENTDATE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?)";
        STORE = "update PAYMENTTRANSACTION set STATUS = ?, CUSTOMERNUMBER = ?, INVOICENUMBER = ?, AMOUNT = ?, PAYMENTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PAYMENTTRANSACTION_ID = ?";
        LOAD = "select PAYMENTTRANSACTION_ID, STATUS, CUSTOMERNUMBER, INVOICENUMBER, AMOUNT, PAYMENTDATE, SYSTEMUSER_ID, TIMESTAMP from PAYMENTTRANSACTION where PAYMENTTRANSACTION_ID = ?";
        REMOVE = "delete from PAYMENTTRANSACTION where PAYMENTTRANSACTION_ID = ?";
    }

    public long create(Connection conn, PreparedStatement stmt, PaymentTransaction obj, long sysUserID) throws Exception {
        // The key from getTableNextID is set on the object before the insert, so the caller's
        // object carries its ID.
        long id = getTableNextID(conn, "PAYMENTTRANSACTION");
        obj.setID(id);
        stmt.setLong(1, id);
        int idx = bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    public void store(Connection conn, PreparedStatement stmt, PaymentTransaction obj, long sysUserID) throws Exception {
        // The seven data columns fill placeholders 1 to 7 and bindFields returns 8, where STORE
        // expects the key.
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        // No updated row means the ID no longer exists; this is raised as a NO_DATA_FOUND
        // SQLException.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * Binds the columns after the key, in the order of CREATE and STORE; returns the next index.
     */
    private int bindFields(PreparedStatement stmt, PaymentTransaction obj, int idx, long sysUserID) throws SQLException {
        // Status is bound as a plain int; the values used are the STATUS constants of
        // PaymentTransaction.
        stmt.setInt(idx++, obj.getStatus());
        // Customer and invoice numbers are bound as primitive longs, so no NULL is ever written
        // for them.
        stmt.setLong(idx++, obj.getCustomerNumber());
        stmt.setLong(idx++, obj.getInvoiceNumber());
        stmt.setDouble(idx++, obj.getAmount());
        stmt.setDate(idx++, obj.getPaymentDate());
        stmt.setLong(idx++, sysUserID);
        // The timestamp comes from the application server's clock at bind time.
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, PaymentTransaction obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                // An unknown ID is raised as a NO_DATA_FOUND SQLException instead of leaving the
                // object half filled.
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            // Column 1 is the key already on the object, so reading starts at column 2.
            int idx = 2;
            obj.setStatus(rs.getInt(idx++));
            // getLong and getDouble return 0 for NULL, and no wasNull check follows, so a NULL
            // number or amount loads as 0.
            obj.setCustomerNumber(rs.getLong(idx++));
            obj.setInvoiceNumber(rs.getLong(idx++));
            obj.setAmount(rs.getDouble(idx++));
            obj.setPaymentDate(rs.getDate(idx++));
            obj.setSystemUserID(rs.getLong(idx++));
            obj.setTimestamp(rs.getTimestamp(idx++));
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * The payment transactions the criteria select whose status is one of those asked for: new (0),
     * corrected (1), error (2), processed (3).
     */
    public ArrayList getCollection(Transaction trans, SelectionCriteria sc, boolean isNew, boolean isCorrected, boolean isError, boolean isProcessed) throws ServerArchipelException {
        // Every row the criteria select is loaded before filtering, so the work done depends on
        // the criteria, not on the chosen statuses.
        ArrayList all = getCollection(trans, sc);
        ArrayList selected = new ArrayList();
        for (Object o : all) {
            int status = ((PaymentTransaction) o).getStatus();
            // A row is kept when its status matches any flag that is set: with isNew and isError
            // true, a STATUS_ERROR row stays and a STATUS_PROCESSED row is dropped. All flags
            // false gives an empty list, and a status outside the four constants is never kept.
            if ((isNew && status == PaymentTransaction.STATUS_NEW) || (isCorrected && status == PaymentTransaction.STATUS_CORRECTED)
                    || (isError && status == PaymentTransaction.STATUS_ERROR) || (isProcessed && status == PaymentTransaction.STATUS_PROCESSED)) {
                selected.add(o);
            }
        }
        return selected;
    }
}
