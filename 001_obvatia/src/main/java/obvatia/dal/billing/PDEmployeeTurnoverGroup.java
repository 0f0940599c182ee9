/*
 * Stores an employee's commission percentage for a turnover group as rows of
 * EMPLOYEETURNOVERGROUP. The constructor fills the SQL templates of the PersistenceDelegate base,
 * and create, store and loadInfo bind or read that statement's parameters and columns in the order
 * the templates give. The insert and the update share bindFields. getEmployeeForTurnoverGroup
 * first collects the matching keys and closes that query, and only then loads each record through
 * the base loadInfo. remove deletes by employee and turnover group in a transaction of its own,
 * which it commits and always releases.
 */
package obvatia.dal.billing;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.billing.EmployeeTurnoverGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.plant.Employee;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import java.util.ArrayList;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.dal.TransactionManager;
import org.springframework.stereotype.Repository;

/**
 * @see obvatia.dal.billing.IPDEmployeeTurnoverGroup
 */
@Repository
public final class PDEmployeeTurnoverGroup extends PersistenceDelegate<EmployeeTurnoverGroup> implements IPDEmployeeTurnoverGroup {

    /**
     * All five strings name the same six columns. The key is the first parameter of CREATE and the
     * first column of LOAD, but the last parameter of STORE, and the bind order of create and
     * store depends on this.
     */
    public PDEmployeeTurnoverGroup() {
        TABLE_FIELDS = "employeeturnovergroup_id, commissionpercentage, employee_id, turnovergroup_id, systemuser_id, timestamp";
        CREATE = "insert into EMPLOYEETURNOVERGROUP (EMPLOYEETURNOVERGROUP_ID, COMMISSIONPERCENTAGE, EMPLOYEE_ID, TURNOVERGROUP_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)";
        STORE = "update EMPLOYEETURNOVERGROUP set COMMISSIONPERCENTAGE = ?, EMPLOYEE_ID = ?, TURNOVERGROUP_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where EMPLOYEETURNOVERGROUP_ID = ?";
        LOAD = "select EMPLOYEETURNOVERGROUP_ID, COMMISSIONPERCENTAGE, EMPLOYEE_ID, TURNOVERGROUP_ID, SYSTEMUSER_ID, TIMESTAMP from EMPLOYEETURNOVERGROUP where EMPLOYEETURNOVERGROUP_ID = ?";
        REMOVE = "delete from EMPLOYEETURNOVERGROUP where EMPLOYEETURNOVERGROUP_ID = ?";
    }

    /**
     * The key from getTableNextID is set on obj before binding, so the object carries it once the
     * insert succeeds. bindFields then fills parameters 2 to 6 (commission, employee, turnover
     * group, user, timestamp) and returns 7.
     */
    public long create(Connection conn, PreparedStatement stmt, EmployeeTurnoverGroup obj, long sysUserID) throws Exception {
        long id = getTableNextID(conn, "EMPLOYEETURNOVERGROUP");
        obj.setID(id);
        stmt.setLong(1, id);
        int idx = bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    public void store(Connection conn, PreparedStatement stmt, EmployeeTurnoverGroup obj, long sysUserID) throws Exception {
        // Starting at 1, bindFields fills parameters 1 to 5 and returns 6, which is the key's
        // place in the where clause. An update that touches no row means the key is gone, and it
        // raises SQLException with NO_DATA_FOUND.
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * Binds the columns after the key, in the order of CREATE and STORE; returns the next index.
     */
    private int bindFields(PreparedStatement stmt, EmployeeTurnoverGroup obj, int idx, long sysUserID) throws SQLException {
        stmt.setDouble(idx++, obj.getCommissionPercentage());
        // A missing employee or turnover group is written as a NUMERIC null, so every later
        // parameter keeps its position.
        if (obj.getEmployee() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getEmployee().getID());
        }
        if (obj.getTurnoverGroup() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getTurnoverGroup().getID());
        }
        // The system user and timestamp written are always the sysUserID argument and the time of
        // binding, never the values held by obj.
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, EmployeeTurnoverGroup obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            // If there is no row for the key, the method stops with NO_DATA_FOUND before any field
            // of obj changes.
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            // Column 1 is the key that obj already holds, so reading starts at column 2.
            int idx = 2;
            obj.setCommissionPercentage(rs.getDouble(idx++));
            long employeeID = rs.getLong(idx++);
            // wasNull tells a NULL foreign key apart from the 0 that getLong returns for it. The
            // result is null rather than an Employee with ID 0, and the same holds for the
            // turnover group below.
            obj.setEmployee(rs.wasNull() ? null : new Employee(employeeID));
            long turnoverGroupID = rs.getLong(idx++);
            obj.setTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(turnoverGroupID));
            obj.setSystemUserID(rs.getLong(idx++));
            obj.setTimestamp(rs.getTimestamp(idx++));
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * The rows of the employee for the turnover group.
     */
    public ArrayList getEmployeeForTurnoverGroup(Transaction trans, long employeeID, long turnoverGroupID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Keys go into ids first and the result set and statement are closed in the finally block.
        // Only after that does the loop load each record, so loadInfo never runs while this query
        // is still open.
        ArrayList ids = new ArrayList();
        ArrayList al = new ArrayList();
        try {
            stmt = trans.getConnection().prepareStatement("select EMPLOYEETURNOVERGROUP_ID from EMPLOYEETURNOVERGROUP where EMPLOYEE_ID = ? and TURNOVERGROUP_ID = ?");
            stmt.setLong(1, employeeID);
            stmt.setLong(2, turnoverGroupID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                ids.add(Long.valueOf(rs.getLong(1)));
            }
        } catch (Exception e) {
            // A failing query goes to ExceptionHandlerServer.handle. If that returns, whatever
            // keys were read before the failure are still loaded.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        for (Object id : ids) {
            EmployeeTurnoverGroup etg = new EmployeeTurnoverGroup(((Long) id).longValue());
            loadInfo(trans, etg);
            al.add(etg);
        }
        return al;
    }

    /** Runs the update or delete with its parameters. */
    private void executeUpdate(Transaction trans, String sql, Object... params) throws ServerArchipelException {
        PreparedStatement stmt = null;
        try {
            stmt = trans.getConnection().prepareStatement(sql);
            for (int i = 0; i < params.length; i++) {
                // Parameters are bound with setObject in the order given, so the JDBC driver picks
                // each SQL type from the Java type. remove passes two autoboxed longs.
                stmt.setObject(i + 1, params[i]);
            }
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /** Removes the employee's commission for the turnover group, in a transaction of its own. */
    public void remove(long employeeID, long turnoverGroupID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            // The transaction is taken for this delegate's session. It is committed only after the
            // delete succeeds and released in finally whether or not the commit ran.
            trans = TransactionManager.getInstance().getTransaction(getSession());
            executeUpdate(trans, "delete from EMPLOYEETURNOVERGROUP where EMPLOYEE_ID = ? and TURNOVERGROUP_ID = ?", employeeID, turnoverGroupID);
            trans.commit();
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }
}
