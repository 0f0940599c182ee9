/*
 * Maps reference weighings to rows of REFERENCEWEIGHING. The constructor builds the SQL templates,
 * and LOAD reuses the SELECT prefix. create and store share bindFields, where customer and
 * weighing category go through setID so that a missing object is written as NULL. readFields reads
 * the columns after the key and is package-visible. existAnotherReferenceWeighingWithHigherDate
 * checks, through the generic exists helper, whether a newer weighing of the same customer and
 * category is on record.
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

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.ReferenceWeighing;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * The reference weighings (REFERENCEWEIGHING): a weighing of a customer's linen of a weighing
 * category on a date, whose details give the weight of one piece per article.
 *
 * @see obvatia.dal.delivery.IPDReferenceWeighing
 */
@Repository
public final class PDReferenceWeighing extends PersistenceDelegate<ReferenceWeighing> implements IPDReferenceWeighing {

    /**
     * Ends in a space so that LOAD can append its where clause. Its column order, with the key
     * first, is what readFields expects.
     */
    private static final String SELECT = "select RW.REFERENCEWEIGHING_ID, RW.CUSTOMER_ID, RW.WEIGHINGCATEGORY_ID, RW.WEIGHINGDATE, RW.SYSTEMUSER_ID, RW.TIMESTAMP from REFERENCEWEIGHING RW ";

    public PDReferenceWeighing() {
        TABLE_FIELDS = "referenceweighing_id, customer_id, weighingcategory_id, weighingdate, systemuser_id, timestamp";
        CREATE = "insert into REFERENCEWEIGHING (REFERENCEWEIGHING_ID, CUSTOMER_ID, WEIGHINGCATEGORY_ID, WEIGHINGDATE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)";
        STORE = "update REFERENCEWEIGHING set CUSTOMER_ID = ?, WEIGHINGCATEGORY_ID = ?, WEIGHINGDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where REFERENCEWEIGHING_ID = ?";
        LOAD = SELECT + "where RW.REFERENCEWEIGHING_ID = ?";
        REMOVE = "delete from REFERENCEWEIGHING where REFERENCEWEIGHING_ID = ?";
    }

    /**
     * The new key from getTableNextID is set on the object and bound first, and the other columns
     * bind from position 2.
     */
    public long create(Connection conn, PreparedStatement stmt, ReferenceWeighing obj, long sysUserID) throws Exception {
        long id = getTableNextID(conn, "REFERENCEWEIGHING");
        obj.setID(id);
        stmt.setLong(1, id);
        bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    public void store(Connection conn, PreparedStatement stmt, ReferenceWeighing obj, long sysUserID) throws Exception {
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        // An update count of 0 means the key has no row, reported as NO_DATA_FOUND in the vendor
        // code.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /** Binds the columns after the key, in the order of CREATE and STORE; returns the next index. */
    private int bindFields(PreparedStatement stmt, ReferenceWeighing obj, int idx, long sysUserID) throws SQLException {
        // Customer and category may be missing: a null object or a negative ID is written as NULL.
        // An ID of 0 is written as 0.
        setID(stmt, idx++, obj.getCustomer());
        setID(stmt, idx++, obj.getWeighingCategory());
        stmt.setDate(idx++, obj.getWeighingDate());
        stmt.setLong(idx++, sysUserID);
        // The timestamp written is always the current time.
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    /**
     * Writes the object's ID, or NULL when the object is null or has a negative ID. For example,
     * ID -1 gives NULL and ID 12 gives 12.
     */
    private static void setID(PreparedStatement stmt, int idx, PersistentObject po) throws SQLException {
        if (po == null || po.getID() < 0) {
            stmt.setNull(idx, Types.NUMERIC);
        } else {
            stmt.setLong(idx, po.getID());
        }
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, ReferenceWeighing obj) throws Exception {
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
    static void readFields(ResultSet rs, ReferenceWeighing obj) throws SQLException {
        // Column 1 is the key, so reading starts at 2. A NULL customer or category becomes null on
        // the object rather than an object with ID 0.
        int idx = 2;
        long id;
        id = rs.getLong(idx++);
        obj.setCustomer(rs.wasNull() ? null : new Customer(id));
        id = rs.getLong(idx++);
        obj.setWeighingCategory(rs.wasNull() ? null : new WeighingCategory(id));
        obj.setWeighingDate(rs.getDate(idx++));
        obj.setSystemUserID(rs.getLong(idx++));
        obj.setTimestamp(rs.getTimestamp(idx++));
    }


    /** True when another reference weighing of the customer and category has a later date. */
    public boolean existAnotherReferenceWeighingWithHigherDate(Transaction trans, long id, long id2, Date date, long id3) throws ServerArchipelException {
        // id binds to CUSTOMER_ID, id2 to WEIGHINGCATEGORY_ID, date to the strict lower date bound
        // and id3 to the excluded key. A weighing on the same date does not count, and the row
        // with key id3 never counts.
        return exists(trans, "select 1 from REFERENCEWEIGHING where CUSTOMER_ID = ? and WEIGHINGCATEGORY_ID = ? and WEIGHINGDATE > ? "
                + "and REFERENCEWEIGHING_ID <> ?", id, id2, date, id3);
    }

    /** True when the query on the key gives a row. */
    private boolean exists(Transaction trans, String sql, Object... values) throws ServerArchipelException {
        // Binds values to the '?' marks in order through setObject. Only whether a first row
        // exists matters, and no column is read.
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = trans.getConnection().prepareStatement(sql);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            return rs.next();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // The result set and statement are closed in finally, both after an early return and
            // after a failure.
            DbUtils.close(rs, stmt);
        }
        // Reached only when the exception handler returns instead of throwing.
        return false;
    }
}
