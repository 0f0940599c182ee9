/*
 * Maps the detail lines of reference weighings to rows of REFERENCEWEIGHINGDETAILS. Each line
 * belongs to a reference weighing and names a product and a size definition. create and store
 * share bindFields, where the three links go through setID so that a missing link is written as
 * NULL, and loadInfo reads back through readFields. getPieceWeight joins the details to their
 * weighing to find the piece weight from the weighing with the latest date.
 */
package obvatia.dal.delivery;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.ReferenceWeighing;
import obvatia.bl.delivery.ReferenceWeighingDetails;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * The details of a reference weighing (REFERENCEWEIGHINGDETAILS): per article and size the pieces
 * weighed, their weight and the weight of one piece.
 *
 * @see obvatia.dal.delivery.IPDReferenceWeighingDetails
 */
@Repository
public final class PDReferenceWeighingDetails extends PersistenceDelegate<ReferenceWeighingDetails> implements IPDReferenceWeighingDetails {

    /**
     * Ends in a space so that LOAD can append its where clause. The key is first, and readFields
     * reads from column 2 in this order.
     */
    private static final String SELECT = "select RWD.REFERENCEWEIGHINGDETAILS_ID, RWD.REFERENCEWEIGHING_ID, RWD.PRODUCT_ID, RWD.SIZEDEFINITION_ID, RWD.QUANTITY, RWD.WEIGHT, RWD.PIECEWEIGHT, RWD.SYSTEMUSER_ID, RWD.TIMESTAMP from REFERENCEWEIGHINGDETAILS RWD ";

    public PDReferenceWeighingDetails() {
        TABLE_FIELDS = "referenceweighingdetails_id, referenceweighing_id, product_id, sizedefinition_id, quantity, weight, pieceweight, systemuser_id, timestamp";
        CREATE = "insert into REFERENCEWEIGHINGDETAILS (REFERENCEWEIGHINGDETAILS_ID, REFERENCEWEIGHING_ID, PRODUCT_ID, SIZEDEFINITION_ID, QUANTITY, WEIGHT, PIECEWEIGHT, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?)";
        STORE = "update REFERENCEWEIGHINGDETAILS set REFERENCEWEIGHING_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, QUANTITY = ?, WEIGHT = ?, PIECEWEIGHT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where REFERENCEWEIGHINGDETAILS_ID = ?";
        LOAD = SELECT + "where RWD.REFERENCEWEIGHINGDETAILS_ID = ?";
        REMOVE = "delete from REFERENCEWEIGHINGDETAILS where REFERENCEWEIGHINGDETAILS_ID = ?";
    }

    /**
     * The key from getTableNextID goes onto the object and into parameter 1, and the other columns
     * bind from 2.
     */
    public long create(Connection conn, PreparedStatement stmt, ReferenceWeighingDetails obj, long sysUserID) throws Exception {
        long id = getTableNextID(conn, "REFERENCEWEIGHINGDETAILS");
        obj.setID(id);
        stmt.setLong(1, id);
        bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    public void store(Connection conn, PreparedStatement stmt, ReferenceWeighingDetails obj, long sysUserID) throws Exception {
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        // No updated row means the key does not exist, which is raised as NO_DATA_FOUND in the
        // vendor code.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /** Binds the columns after the key, in the order of CREATE and STORE; returns the next index. */
    private int bindFields(PreparedStatement stmt, ReferenceWeighingDetails obj, int idx, long sysUserID) throws SQLException {
        // Reference weighing, product and size definition are written as NULL when the object is
        // null or its ID is negative.
        setID(stmt, idx++, obj.getReferenceWeighing());
        setID(stmt, idx++, obj.getProduct());
        setID(stmt, idx++, obj.getSizeDefinition());
        stmt.setInt(idx++, obj.getQuantity());
        stmt.setDouble(idx++, obj.getWeight());
        // The piece weight is written as held on the object. It is not computed from weight and
        // quantity here.
        stmt.setDouble(idx++, obj.getPieceWeight());
        stmt.setLong(idx++, sysUserID);
        // The timestamp is always the current time at write.
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    /**
     * Gives NULL for a null object or a negative ID and the ID otherwise, so 0 is stored as 0.
     */
    private static void setID(PreparedStatement stmt, int idx, PersistentObject po) throws SQLException {
        if (po == null || po.getID() < 0) {
            stmt.setNull(idx, Types.NUMERIC);
        } else {
            stmt.setLong(idx, po.getID());
        }
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, ReferenceWeighingDetails obj) throws Exception {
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
    static void readFields(ResultSet rs, ReferenceWeighingDetails obj) throws SQLException {
        // Column 1 is the key, which the object already has. Each link becomes null when its
        // column is NULL, checked with wasNull because getLong returns 0 for NULL.
        int idx = 2;
        long id;
        id = rs.getLong(idx++);
        obj.setReferenceWeighing(rs.wasNull() ? null : new ReferenceWeighing(id));
        id = rs.getLong(idx++);
        obj.setProduct(rs.wasNull() ? null : new Product(id));
        id = rs.getLong(idx++);
        obj.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(id));
        obj.setQuantity(rs.getInt(idx++));
        obj.setWeight(rs.getDouble(idx++));
        obj.setPieceWeight(rs.getDouble(idx++));
        obj.setSystemUserID(rs.getLong(idx++));
        obj.setTimestamp(rs.getTimestamp(idx++));
    }


    /** The weight of one piece of the article and size by the latest reference weighing, or 0. */
    public double getPieceWeight(Transaction trans, long productID, long sizeID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Has no customer condition, so the weighings of every customer are considered. The
            // newest weighing date sorts first, and on equal dates the higher detail key wins.
            stmt = trans.getConnection().prepareStatement("select RWD.PIECEWEIGHT from REFERENCEWEIGHINGDETAILS RWD, REFERENCEWEIGHING RW "
                    + "where RW.REFERENCEWEIGHING_ID = RWD.REFERENCEWEIGHING_ID and RWD.PRODUCT_ID = ? and RWD.SIZEDEFINITION_ID = ? "
                    + "order by RW.WEIGHINGDATE desc, RWD.REFERENCEWEIGHINGDETAILS_ID desc");
            stmt.setLong(1, productID);
            stmt.setLong(2, sizeID);
            rs = stmt.executeQuery();
            // Only the first row is read. With no detail for the product and size, the result is
            // 0.
            return rs.next() ? rs.getDouble(1) : 0;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only when the exception handler returns instead of throwing, and then the result
        // is 0.
        return 0;
    }
}
