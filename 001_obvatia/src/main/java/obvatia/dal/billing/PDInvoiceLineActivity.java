/*
 * Maps InvoiceLineActivity objects to rows of INVOICELINEACTIVITY. The constructor supplies the
 * insert, update, select and delete statements, and create, store and loadInfo bind or read their
 * parameters. create draws a fresh key with getTableNextID and writes it to the object, while
 * store and loadInfo use the key the object already carries. bindFields serves both create and
 * store, so both statements must keep the non-key columns in the same order, and loadInfo reads
 * them back in that order from column 2. Every write stamps the row with the given system user and
 * the current time.
 */
package obvatia.dal.billing;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineActivity;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * @see obvatia.dal.billing.IPDInvoiceLineActivity
 */
@Repository
public final class PDInvoiceLineActivity extends PersistenceDelegate<InvoiceLineActivity> implements IPDInvoiceLineActivity {

    public PDInvoiceLineActivity() {
        // CREATE and STORE put the key at opposite ends: it is the first of ten placeholders in
        // the insert and the last in the update, which is why bindFields takes a start index.
        TABLE_FIELDS = "invoicelineactivity_id, amount, billedqty, costcenter_id, invoiceline_id, processingbusinessunit_id, week, year, systemuser_id, timestamp";
        CREATE = "insert into INVOICELINEACTIVITY (INVOICELINEACTIVITY_ID, AMOUNT, BILLEDQTY, COSTCENTER_ID, INVOICELINE_ID, PROCESSINGBUSINESSUNIT_ID, WEEK, YEAR, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        STORE = "update INVOICELINEACTIVITY set AMOUNT = ?, BILLEDQTY = ?, COSTCENTER_ID = ?, INVOICELINE_ID = ?, PROCESSINGBUSINESSUNIT_ID = ?, WEEK = ?, YEAR = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICELINEACTIVITY_ID = ?";
        LOAD = "select INVOICELINEACTIVITY_ID, AMOUNT, BILLEDQTY, COSTCENTER_ID, INVOICELINE_ID, PROCESSINGBUSINESSUNIT_ID, WEEK, YEAR, SYSTEMUSER_ID, TIMESTAMP from INVOICELINEACTIVITY where INVOICELINEACTIVITY_ID = ?";
        REMOVE = "delete from INVOICELINEACTIVITY where INVOICELINEACTIVITY_ID = ?";
    }

    public long create(Connection conn, PreparedStatement stmt, InvoiceLineActivity obj, long sysUserID) throws Exception {
        // The key is written to the object before the insert runs, so the caller can read it from
        // the object as well as from the return value.
        long id = getTableNextID(conn, "INVOICELINEACTIVITY");
        obj.setID(id);
        stmt.setLong(1, id);
        int idx = bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    public void store(Connection conn, PreparedStatement stmt, InvoiceLineActivity obj, long sysUserID) throws Exception {
        // Starting at 1 binds the nine non-key columns to placeholders 1 to 9 and returns 10, the
        // where-clause key of STORE.
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        // Zero updated rows means no row has this ID, and that is reported as NO_DATA_FOUND.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * Binds the columns after the key, in the order of CREATE and STORE; returns the next index.
     */
    private int bindFields(PreparedStatement stmt, InvoiceLineActivity obj, int idx, long sysUserID) throws SQLException {
        stmt.setDouble(idx++, obj.getAmount());
        stmt.setDouble(idx++, obj.getBilledQty());
        // A missing reference is written as SQL NULL instead of an ID, and loadInfo turns that
        // NULL back into null.
        if (obj.getCostCenter() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getCostCenter().getID());
        }
        if (obj.getInvoiceLine() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getInvoiceLine().getID());
        }
        if (obj.getProcessingBusinessUnit() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getProcessingBusinessUnit().getID());
        }
        stmt.setInt(idx++, obj.getWeek());
        stmt.setInt(idx++, obj.getYear());
        stmt.setLong(idx++, sysUserID);
        // The timestamp is taken from the clock at bind time, so any timestamp already on the
        // object is not written.
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, InvoiceLineActivity obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            // Column 1 is the key the object already has, so reading starts at column 2.
            int idx = 2;
            obj.setAmount(rs.getDouble(idx++));
            obj.setBilledQty(rs.getDouble(idx++));
            long costCenterID = rs.getLong(idx++);
            // wasNull after getLong tells a NULL column from a stored 0, and a present ID becomes
            // a CostCenter built from the ID alone.
            obj.setCostCenter(rs.wasNull() ? null : new CostCenter(costCenterID));
            long invoiceLineID = rs.getLong(idx++);
            obj.setInvoiceLine(rs.wasNull() ? null : new InvoiceLine(invoiceLineID));
            long processingBusinessUnitID = rs.getLong(idx++);
            obj.setProcessingBusinessUnit(rs.wasNull() ? null : new BusinessUnit(processingBusinessUnitID));
            obj.setWeek(rs.getInt(idx++));
            obj.setYear(rs.getInt(idx++));
            obj.setSystemUserID(rs.getLong(idx++));
            obj.setTimestamp(rs.getTimestamp(idx++));
        } finally {
            // Only the result set is closed here, because the statement belongs to the caller.
            DbUtils.close(rs);
        }
    }
}
