/*
 * Persists commission details in COMMISSIONDETAIL, each tying an amount and a percentage for an
 * employee's commission role to an invoice line, an AR transaction and a turnover group. create
 * and store share bindFields, which binds eight data columns plus two audit columns in the order
 * of CREATE and STORE; loadInfo reads them back in the order of LOAD. existsCommissionDetail uses
 * a count to tell whether a line already carries an employee's commission in a role.
 */
package obvatia.dal.billing;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.CommissionDetail;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.plant.Employee;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * @see obvatia.dal.billing.IPDCommissionDetail
 */
@Repository
public final class PDCommissionDetail extends PersistenceDelegate<CommissionDetail> implements IPDCommissionDetail {

    public PDCommissionDetail() {
        TABLE_FIELDS = "commissiondetail_id, amount, artransaction_id, commissionrole, employee_id, invoiceline_id, overamount, percentage, turnovergroup_id, systemuser_id, timestamp";
        CREATE = "insert into COMMISSIONDETAIL (COMMISSIONDETAIL_ID, AMOUNT, ARTRANSACTION_ID, COMMISSIONROLE, EMPLOYEE_ID, INVOICELINE_ID, OVERAMOUNT, PERCENTAGE, TURNOVERGROUP_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        STORE = "update COMMISSIONDETAIL set AMOUNT = ?, ARTRANSACTION_ID = ?, COMMISSIONROLE = ?, EMPLOYEE_ID = ?, INVOICELINE_ID = ?, OVERAMOUNT = ?, PERCENTAGE = ?, TURNOVERGROUP_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where COMMISSIONDETAIL_ID = ?";
        LOAD = "select COMMISSIONDETAIL_ID, AMOUNT, ARTRANSACTION_ID, COMMISSIONROLE, EMPLOYEE_ID, INVOICELINE_ID, OVERAMOUNT, PERCENTAGE, TURNOVERGROUP_ID, SYSTEMUSER_ID, TIMESTAMP from COMMISSIONDETAIL where COMMISSIONDETAIL_ID = ?";
        REMOVE = "delete from COMMISSIONDETAIL where COMMISSIONDETAIL_ID = ?";
    }

    public long create(Connection conn, PreparedStatement stmt, CommissionDetail obj, long sysUserID) throws Exception {
        // The new key is set on the object and bound as parameter 1, so the ten other columns fill
        // 2 to 11.
        long id = getTableNextID(conn, "COMMISSIONDETAIL");
        obj.setID(id);
        stmt.setLong(1, id);
        int idx = bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    public void store(Connection conn, PreparedStatement stmt, CommissionDetail obj, long sysUserID) throws Exception {
        // The fields fill 1 to 10 and the key fills 11. An update that reaches no row raises
        // NO_DATA_FOUND.
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * Binds the columns after the key, in the order of CREATE and STORE; returns the next index.
     */
    private int bindFields(PreparedStatement stmt, CommissionDetail obj, int idx, long sysUserID) throws SQLException {
        // Amount and over-amount are bound as floats while percentage is a double, and loadInfo
        // reads each back with the same type.
        stmt.setFloat(idx++, obj.getAmount());
        // Each of the four references becomes a NUMERIC null when absent, which loadInfo turns
        // back into a null reference.
        if (obj.getArtransaction() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getArtransaction().getID());
        }
        stmt.setByte(idx++, obj.getCommissionRole());
        if (obj.getEmployee() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getEmployee().getID());
        }
        if (obj.getInvoiceLine() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getInvoiceLine().getID());
        }
        stmt.setFloat(idx++, obj.getOverAmount());
        stmt.setDouble(idx++, obj.getPercentage());
        if (obj.getTurnoverGroup() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getTurnoverGroup().getID());
        }
        // The audit columns take sysUserID and the current time; the write does not change the
        // object's own audit fields.
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, CommissionDetail obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            // Column 1 is the key already on the object.
            int idx = 2;
            obj.setAmount(rs.getFloat(idx++));
            // getLong returns 0 on a null column, so wasNull is checked right after each read.
            // This leaves the reference null instead of building one with id 0.
            long artransactionID = rs.getLong(idx++);
            obj.setArtransaction(rs.wasNull() ? null : new ARTransaction(artransactionID));
            obj.setCommissionRole(rs.getByte(idx++));
            long employeeID = rs.getLong(idx++);
            obj.setEmployee(rs.wasNull() ? null : new Employee(employeeID));
            long invoiceLineID = rs.getLong(idx++);
            // The invoice line is rebuilt as an InvoiceLineProduct that holds only its id.
            obj.setInvoiceLine(rs.wasNull() ? null : new InvoiceLineProduct(invoiceLineID));
            obj.setOverAmount(rs.getFloat(idx++));
            obj.setPercentage(rs.getDouble(idx++));
            long turnoverGroupID = rs.getLong(idx++);
            obj.setTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(turnoverGroupID));
            obj.setSystemUserID(rs.getLong(idx++));
            obj.setTimestamp(rs.getTimestamp(idx++));
        } finally {
            DbUtils.close(rs);
        }
    }

    /** True when the invoice line already has the employee's commission in the role. */
    public boolean existsCommissionDetail(Transaction trans, long invoiceLineID, long employeeID, byte commissionRole) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Line, employee and role must all match, so the same employee in another role counts
            // as a separate detail.
            stmt = trans.getConnection().prepareStatement("select count(*) from COMMISSIONDETAIL where INVOICELINE_ID = ? and EMPLOYEE_ID = ? and COMMISSIONROLE = ?");
            stmt.setLong(1, invoiceLineID);
            stmt.setLong(2, employeeID);
            stmt.setByte(3, commissionRole);
            rs = stmt.executeQuery();
            // count(*) always yields one row, so the result is true for a count of 1 or more and
            // false for 0.
            return rs.next() && rs.getLong(1) > 0;
        } catch (Exception e) {
            // The return false below is reached only when the handler returns instead of throwing.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }
}
