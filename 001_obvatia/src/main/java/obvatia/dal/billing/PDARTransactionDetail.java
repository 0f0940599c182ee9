/*
 * Persists ARTransactionDetail rows of ARTRANSACTIONDETAIL. The constructor sets the SQL, create
 * and store bind the same seven non-key columns through bindFields, and loadInfo maps a selected
 * row back, building stub ARTransaction, BusinessUnit and TurnoverGroup objects from nullable key
 * columns. loadAll returns every detail of one AR transaction: it first collects the matching keys
 * in ID order and then loads each one separately, so a transaction with n details costs n + 1
 * queries.
 */
package obvatia.dal.billing;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.ARTransactionDetail;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import java.util.ArrayList;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * @see obvatia.dal.billing.IPDARTransactionDetail
 */
@Repository
public final class PDARTransactionDetail extends PersistenceDelegate<ARTransactionDetail> implements IPDARTransactionDetail {

    /**
     * CREATE, STORE and LOAD each use eight columns: the key plus the seven that bindFields binds
     * and loadInfo reads, always in the same order.
     */
    public PDARTransactionDetail() {
        TABLE_FIELDS = "artransactiondetail_id, amount, amountinplantcurrency, artransaction_id, businessunit_id, turnovergroup_id, systemuser_id, timestamp";
        CREATE = "insert into ARTRANSACTIONDETAIL (ARTRANSACTIONDETAIL_ID, AMOUNT, AMOUNTINPLANTCURRENCY, ARTRANSACTION_ID, BUSINESSUNIT_ID, TURNOVERGROUP_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?)";
        STORE = "update ARTRANSACTIONDETAIL set AMOUNT = ?, AMOUNTINPLANTCURRENCY = ?, ARTRANSACTION_ID = ?, BUSINESSUNIT_ID = ?, TURNOVERGROUP_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ARTRANSACTIONDETAIL_ID = ?";
        LOAD = "select ARTRANSACTIONDETAIL_ID, AMOUNT, AMOUNTINPLANTCURRENCY, ARTRANSACTION_ID, BUSINESSUNIT_ID, TURNOVERGROUP_ID, SYSTEMUSER_ID, TIMESTAMP from ARTRANSACTIONDETAIL where ARTRANSACTIONDETAIL_ID = ?";
        REMOVE = "delete from ARTRANSACTIONDETAIL where ARTRANSACTIONDETAIL_ID = ?";
    }

    public long create(Connection conn, PreparedStatement stmt, ARTransactionDetail obj, long sysUserID) throws Exception {
        // obj gets its new key before the insert runs, so a failed insert leaves an ID on obj with
        // no row behind it.
        long id = getTableNextID(conn, "ARTRANSACTIONDETAIL");
        obj.setID(id);
        stmt.setLong(1, id);
        // The fields fill indexes 2 to 8 after the key at 1.
        int idx = bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    public void store(Connection conn, PreparedStatement stmt, ARTransactionDetail obj, long sysUserID) throws Exception {
        // The fields fill indexes 1 to 7, and the returned 8 is the placeholder for the key in the
        // where clause.
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        // An ID with no row raises the NO_DATA_FOUND SQLException that loadInfo also uses.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * Binds the columns after the key, in the order of CREATE and STORE; returns the next index.
     */
    private int bindFields(PreparedStatement stmt, ARTransactionDetail obj, int idx, long sysUserID) throws SQLException {
        // Both amounts are bound as doubles and stored as given; nothing here converts one into
        // the other.
        stmt.setDouble(idx++, obj.getAmount());
        stmt.setDouble(idx++, obj.getAmountInPlantCurrency());
        // Each missing linked object becomes SQL NULL, which loadInfo turns back into null.
        if (obj.getArtransaction() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getArtransaction().getID());
        }
        if (obj.getBusinessUnit() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getBusinessUnit().getID());
        }
        if (obj.getTurnoverGroup() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getTurnoverGroup().getID());
        }
        // The caller's sysUserID and the current server time are written on every create and
        // store, replacing whatever the row held.
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, ARTransactionDetail obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            // Index 1 is the key obj already has, so reading begins at 2.
            int idx = 2;
            obj.setAmount(rs.getDouble(idx++));
            obj.setAmountInPlantCurrency(rs.getDouble(idx++));
            // Each wasNull test has to follow its getLong directly, because getLong yields 0 for
            // NULL and the flag only reflects the last read.
            long artransactionID = rs.getLong(idx++);
            obj.setArtransaction(rs.wasNull() ? null : new ARTransaction(artransactionID));
            long businessUnitID = rs.getLong(idx++);
            obj.setBusinessUnit(rs.wasNull() ? null : new BusinessUnit(businessUnitID));
            long turnoverGroupID = rs.getLong(idx++);
            obj.setTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(turnoverGroupID));
            obj.setSystemUserID(rs.getLong(idx++));
            obj.setTimestamp(rs.getTimestamp(idx++));
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Every row whose ARTRANSACTION_ID is the given key, each loaded through loadInfo.
     */
    private ArrayList loadBy(Transaction trans, long key) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList ids = new ArrayList();
        ArrayList al = new ArrayList();
        try {
            // Ordering by ARTRANSACTIONDETAIL_ID gives the same order on every call.
            stmt = trans.getConnection().prepareStatement("select ARTRANSACTIONDETAIL_ID from ARTRANSACTIONDETAIL where ARTRANSACTION_ID = ? order by ARTRANSACTIONDETAIL_ID");
            stmt.setLong(1, key);
            rs = stmt.executeQuery();
            while (rs.next()) {
                ids.add(Long.valueOf(rs.getLong(1)));
            }
        } catch (Exception e) {
            // If handle returns instead of throwing, the keys gathered before the failure are
            // still loaded below.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Loading starts only after the key query's result set and statement are closed, so that
        // statement is not held open during the per-row loads.
        for (Object id : ids) {
            // Each detail is filled by the inherited loadInfo taking a Transaction; an empty key
            // list gives an empty ArrayList.
            ARTransactionDetail obj = new ARTransactionDetail(((Long) id).longValue());
            loadInfo(trans, obj);
            al.add(obj);
        }
        return al;
    }

    /**
     * An artID with no details gives an empty list, never null.
     */
    public ArrayList loadAll(Transaction trans, long artID) throws ServerArchipelException {
        return loadBy(trans, artID);
    }
}
