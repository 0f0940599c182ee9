/*
 * Maps LegalEntity objects to the LEGALENTITY table for the create, store, load and remove path of
 * PersistenceDelegate. create and store share bindFields, so both SQL texts must list the data
 * columns in the same order, and loadInfo reads them back in the LOAD order. Each write stamps the
 * acting system user and the current time. The class can also tell whether any legal entity exists
 * and passes grid requests to the inherited criteria query.
 */
package obvatia.dal.billing;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.billing.LegalEntity;
import obvatia.bl.customer.Address;
import obvatia.dal.DbUtils;
import obvatia.util.SelectionCriteria;
import obvatia.exceptions.ServerArchipelException;
import java.util.ArrayList;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * @see obvatia.dal.billing.IPDLegalEntity
 */
@Repository
public final class PDLegalEntity extends PersistenceDelegate<LegalEntity> implements IPDLegalEntity {

    public PDLegalEntity() {
        // TABLE_FIELDS, CREATE, STORE and LOAD list the same columns in the same order; a new
        // column has to be added to all of them together with bindFields and loadInfo.
        TABLE_FIELDS = "legalentity_id, address_id, code, extraname1, extraname2, legalname, name, systemuser_id, timestamp";
        CREATE = "insert into LEGALENTITY (LEGALENTITY_ID, ADDRESS_ID, CODE, EXTRANAME1, EXTRANAME2, LEGALNAME, NAME, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?)";
        STORE = "update LEGALENTITY set ADDRESS_ID = ?, CODE = ?, EXTRANAME1 = ?, EXTRANAME2 = ?, LEGALNAME = ?, NAME = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where LEGALENTITY_ID = ?";
        LOAD = "select LEGALENTITY_ID, ADDRESS_ID, CODE, EXTRANAME1, EXTRANAME2, LEGALNAME, NAME, SYSTEMUSER_ID, TIMESTAMP from LEGALENTITY where LEGALENTITY_ID = ?";
        REMOVE = "delete from LEGALENTITY where LEGALENTITY_ID = ?";
    }

    public long create(Connection conn, PreparedStatement stmt, LegalEntity obj, long sysUserID) throws Exception {
        // The key from getTableNextID is set on the object before the insert, so the object
        // carries its ID even if the caller ignores the return value.
        long id = getTableNextID(conn, "LEGALENTITY");
        obj.setID(id);
        stmt.setLong(1, id);
        // Placeholder 1 holds the key, so the data columns start at 2.
        int idx = bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    public void store(Connection conn, PreparedStatement stmt, LegalEntity obj, long sysUserID) throws Exception {
        // In STORE the key is the last placeholder: the eight data columns fill 1 to 8 and
        // bindFields returns 9, where the ID goes.
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        // No updated row means the ID no longer exists in the table; this is raised as a
        // NO_DATA_FOUND SQLException.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * Binds the columns after the key, in the order of CREATE and STORE; returns the next index.
     */
    private int bindFields(PreparedStatement stmt, LegalEntity obj, int idx, long sysUserID) throws SQLException {
        // A missing address is written as SQL NULL rather than as an ID.
        if (obj.getAddress() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getAddress().getID());
        }
        stmt.setString(idx++, obj.getCode());
        stmt.setString(idx++, obj.getExtraName1());
        stmt.setString(idx++, obj.getExtraName2());
        stmt.setString(idx++, obj.getLegalName());
        stmt.setString(idx++, obj.getName());
        stmt.setLong(idx++, sysUserID);
        // The timestamp comes from the application server's clock at bind time, not from the
        // database.
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, LegalEntity obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                // An unknown ID is raised as a NO_DATA_FOUND SQLException instead of leaving the
                // object half filled.
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            // Column 1 is the key, already on the object, so reading starts at column 2.
            int idx = 2;
            long addressID = rs.getLong(idx++);
            // getLong returns 0 for NULL, so wasNull separates a missing address from one with ID
            // 0; a missing one becomes null, otherwise an Address holding only the ID is set.
            obj.setAddress(rs.wasNull() ? null : new Address(addressID));
            obj.setCode(rs.getString(idx++));
            obj.setExtraName1(rs.getString(idx++));
            obj.setExtraName2(rs.getString(idx++));
            obj.setLegalName(rs.getString(idx++));
            obj.setName(rs.getString(idx++));
            obj.setSystemUserID(rs.getLong(idx++));
            obj.setTimestamp(rs.getTimestamp(idx++));
        } finally {
            DbUtils.close(rs);
        }
    }

    public boolean existsLegalEntity(Transaction trans) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = trans.getConnection().prepareStatement("select count(*) from LEGALENTITY");
            rs = stmt.executeQuery();
            // count(*) always yields one row, so this is true as soon as the table holds at least
            // one legal entity.
            return rs.next() && rs.getLong(1) > 0;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only when the query failed and the exception handler returned instead of
        // throwing.
        return false;
    }

    /**
     * Passes the criteria to the inherited query unchanged, with no extra filter.
     */
    public ArrayList<LegalEntity> getCollectionForGrid(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
        return getCollection(trans, sc);
    }
}
