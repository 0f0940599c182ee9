/*
 * Maps ARTransactionCommission objects to rows of ARTRANSACTIONCOMMISSION using insert, update,
 * select and delete statements that the constructor places in inherited fields. create and store
 * share bindFields, so both statements must list the non-key columns in the same order; the key
 * comes first in the insert and last in the update. loadInfo reads those columns back in that
 * order, turning Y/N flags into booleans and nullable foreign keys into stub objects that hold
 * only an ID. existsARTC runs its own count query against the same table.
 */
package obvatia.dal.billing;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.ARTransactionCommission;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.plant.Employee;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * @see obvatia.dal.billing.IPDARTransactionCommission
 */
@Repository
public final class PDARTransactionCommission extends PersistenceDelegate<ARTransactionCommission> implements IPDARTransactionCommission {

    /**
     * The placeholder counts must match what the bind code fills: CREATE and STORE each have 11,
     * which is the key plus the ten columns bindFields sets. LOAD selects the same eleven columns
     * in the order loadInfo reads them. A new column has to go into all four strings,
     * TABLE_FIELDS, and both the bind and read code at the same position.
     */
    public PDARTransactionCommission() {
        TABLE_FIELDS = "artransactioncommission_id, accountmanager, amount, artransaction_id, commissionpercentage, driver, employee_id, salesperson, turnovergroup_id, systemuser_id, timestamp";
        CREATE = "insert into ARTRANSACTIONCOMMISSION (ARTRANSACTIONCOMMISSION_ID, ACCOUNTMANAGER, AMOUNT, ARTRANSACTION_ID, COMMISSIONPERCENTAGE, DRIVER, EMPLOYEE_ID, SALESPERSON, TURNOVERGROUP_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        STORE = "update ARTRANSACTIONCOMMISSION set ACCOUNTMANAGER = ?, AMOUNT = ?, ARTRANSACTION_ID = ?, COMMISSIONPERCENTAGE = ?, DRIVER = ?, EMPLOYEE_ID = ?, SALESPERSON = ?, TURNOVERGROUP_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ARTRANSACTIONCOMMISSION_ID = ?";
        LOAD = "select ARTRANSACTIONCOMMISSION_ID, ACCOUNTMANAGER, AMOUNT, ARTRANSACTION_ID, COMMISSIONPERCENTAGE, DRIVER, EMPLOYEE_ID, SALESPERSON, TURNOVERGROUP_ID, SYSTEMUSER_ID, TIMESTAMP from ARTRANSACTIONCOMMISSION where ARTRANSACTIONCOMMISSION_ID = ?";
        REMOVE = "delete from ARTRANSACTIONCOMMISSION where ARTRANSACTIONCOMMISSION_ID = ?";
    }

    public long create(Connection conn, PreparedStatement stmt, ARTransactionCommission obj, long sysUserID) throws Exception {
        // The key comes from the inherited table-ID helper and is set on obj before the insert
        // runs, so if executeUpdate throws, obj still carries an ID that has no row.
        long id = getTableNextID(conn, "ARTRANSACTIONCOMMISSION");
        obj.setID(id);
        stmt.setLong(1, id);
        // With the key at 1, the ten fields fill indexes 2 to 11; the returned 12 has no use
        // because the insert has no trailing key.
        int idx = bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    public void store(Connection conn, PreparedStatement stmt, ARTransactionCommission obj, long sysUserID) throws Exception {
        // Starting at 1, the fields take indexes 1 to 10 and bindFields returns 11, which is
        // exactly the where-clause placeholder for the key.
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        // Zero updated rows means no row has this ID, and that is reported as the same
        // NO_DATA_FOUND SQLException that loadInfo raises.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * Binds the columns after the key, in the order of CREATE and STORE; returns the next index.
     */
    private int bindFields(PreparedStatement stmt, ARTransactionCommission obj, int idx, long sysUserID) throws SQLException {
        // Flags are stored as the strings Y and N; loadInfo treats anything but Y, including NULL,
        // as false.
        stmt.setString(idx++, obj.getAccountManager() ? "Y" : "N");
        stmt.setFloat(idx++, obj.getAmount());
        // A missing linked transaction, employee or turnover group is written as SQL NULL rather
        // than an ID of 0.
        if (obj.getArtransaction() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getArtransaction().getID());
        }
        stmt.setDouble(idx++, obj.getCommissionPercentage());
        stmt.setString(idx++, obj.getDriver() ? "Y" : "N");
        if (obj.getEmployee() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getEmployee().getID());
        }
        stmt.setString(idx++, obj.getSalesPerson() ? "Y" : "N");
        if (obj.getTurnoverGroup() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getTurnoverGroup().getID());
        }
        // The audit columns take the caller's sysUserID and the application server's clock at bind
        // time; obj's own system user and timestamp are left unchanged here.
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, ARTransactionCommission obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            // Column 1 is the key that obj already holds, so reading starts at 2.
            int idx = 2;
            obj.setAccountManager("Y".equals(rs.getString(idx++)));
            obj.setAmount(rs.getFloat(idx++));
            // wasNull must be checked straight after each getLong, because getLong returns 0 for
            // SQL NULL and the next getter resets the flag.
            long artransactionID = rs.getLong(idx++);
            obj.setArtransaction(rs.wasNull() ? null : new ARTransaction(artransactionID));
            obj.setCommissionPercentage(rs.getDouble(idx++));
            obj.setDriver("Y".equals(rs.getString(idx++)));
            long employeeID = rs.getLong(idx++);
            obj.setEmployee(rs.wasNull() ? null : new Employee(employeeID));
            obj.setSalesPerson("Y".equals(rs.getString(idx++)));
            long turnoverGroupID = rs.getLong(idx++);
            obj.setTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(turnoverGroupID));
            obj.setSystemUserID(rs.getLong(idx++));
            obj.setTimestamp(rs.getTimestamp(idx++));
        } finally {
            DbUtils.close(rs);
        }
    }

    /** True when the transaction already has the employee's commission for the turnover group. */
    public boolean existsARTC(Transaction trans, long arTransactionID, long turnoverGroupID, long employeeID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // A row whose ARTRANSACTION_ID, TURNOVERGROUP_ID or EMPLOYEE_ID is NULL never matches,
            // since a comparison with NULL is not true.
            stmt = trans.getConnection().prepareStatement("select count(*) from ARTRANSACTIONCOMMISSION where ARTRANSACTION_ID = ? and TURNOVERGROUP_ID = ? and EMPLOYEE_ID = ?");
            stmt.setLong(1, arTransactionID);
            stmt.setLong(2, turnoverGroupID);
            stmt.setLong(3, employeeID);
            rs = stmt.executeQuery();
            return rs.next() && rs.getLong(1) > 0;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // This is reached only when handle returns instead of throwing, in which case a failed
        // query reads as no matching commission.
        return false;
    }
}
