/*
 * Persists InvoiceLineSubType rows in INVOICELINESUBTYPE together with their per-language
 * descriptions, which a DescriptionObjectPDHelper keeps in INVOICELINESUBTYPE_DESC. create and
 * store write the main row through bindFields and then hand the object's descriptions to the
 * helper on the same connection. loadInfo reads the row through readFields and then loads the
 * descriptions. getDescription looks up a description by subtype number, invoice line type and
 * language without loading the object. getDBColumnByProperty maps one property name onto its
 * column.
 */
package obvatia.dal.billing;

import obvatia.dal.customer.StatementPDHelper;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.billing.InvoiceLineSubType;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * InvoiceLineSubType records (INVOICELINESUBTYPE).
 *
 * @see obvatia.dal.billing.IPDInvoiceLineSubType
 */
@Repository
public final class PDInvoiceLineSubType extends PersistenceDelegate<InvoiceLineSubType> implements IPDInvoiceLineSubType {
    /**
     * A single helper bound to the description table; create, store and loadInfo all call it with
     * the subtype's ID.
     */
    private final DescriptionObjectPDHelper pdDescriptionObject = new DescriptionObjectPDHelper("INVOICELINESUBTYPE_DESC");

    public PDInvoiceLineSubType() {
        TABLENAME = "INVOICELINESUBTYPE";
        TABLENAME_ID = "INVOICELINESUBTYPE_ID";
        TABLE_FIELDS = "invoicelinesubtype_id, invoicelinetype_id, subtype, turnovergroup_id, systemuser_id, timestamp";
        CREATE = "insert into INVOICELINESUBTYPE (INVOICELINESUBTYPE_ID, INVOICELINETYPE_ID, SUBTYPE, TURNOVERGROUP_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)";
        STORE = "update INVOICELINESUBTYPE set INVOICELINETYPE_ID = ?, SUBTYPE = ?, TURNOVERGROUP_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICELINESUBTYPE_ID = ?";
        LOAD = "select INVOICELINESUBTYPE_ID, INVOICELINETYPE_ID, SUBTYPE, TURNOVERGROUP_ID, SYSTEMUSER_ID, TIMESTAMP from INVOICELINESUBTYPE where INVOICELINESUBTYPE_ID = ?";
        REMOVE = "delete from INVOICELINESUBTYPE where INVOICELINESUBTYPE_ID = ?";
        // Selects the last change user and timestamp while taking a row lock that lasts until the
        // transaction ends.
        LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from INVOICELINESUBTYPE where INVOICELINESUBTYPE_ID = ? for update";
    }

    /** The invoice line type the callers' criteria name as "INVOICELINETYPE" (PDInvoiceLineType.loadDetails). */
    public String getDBColumnByProperty(String property) {
        // Any other property is returned unchanged, so it must already be a column name.
        return "INVOICELINETYPE".equalsIgnoreCase(property) ? "INVOICELINETYPE_ID" : property;
    }

    public long create(Connection conn, PreparedStatement stmt, InvoiceLineSubType obj, long sysUserID) throws Exception {
        // The new ID is set on the object before the insert and is then reused as the key for the
        // descriptions.
        long id = getTableNextID(conn, "INVOICELINESUBTYPE");
        obj.setID(id);
        stmt.setLong(1, id);
        bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        // Descriptions are written after the insert, under the ID just assigned.
        pdDescriptionObject.storeDescriptions(conn, id, sysUserID, obj.getAllDescriptions());
        return id;
    }

    public void store(Connection conn, PreparedStatement stmt, InvoiceLineSubType obj, long sysUserID) throws Exception {
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        // The check comes before the description write, so an unknown ID throws without touching
        // the description table.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        // Every description held by the object is passed to the helper on each store.
        pdDescriptionObject.storeDescriptions(conn, obj.getID(), sysUserID, obj.getAllDescriptions());
    }

    /**
     * Binds the columns after the key, in the order of CREATE and STORE; returns the next index.
     */
    private int bindFields(PreparedStatement stmt, InvoiceLineSubType obj, int idx, long sysUserID) throws SQLException {
        // A missing invoice line type is bound as SQL NULL, and readFields restores it as null.
        if (obj.getInvoiceLineType() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getInvoiceLineType().getID());
        }
        // The subtype is a plain number and is always bound, with no null case.
        stmt.setLong(idx++, obj.getSubtype());
        if (obj.getTurnoverGroup() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getTurnoverGroup().getID());
        }
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, InvoiceLineSubType obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            // Fields are read from column 2, after the key, and descriptions are loaded only once
            // the row has been found.
            readFields(rs, obj, 2);
            obj.setAllDescriptions(pdDescriptionObject.loadDescriptions(conn, obj.getID()));
        } finally {
            DbUtils.close(rs);
        }
    }

    /** Reads the columns after the key from idx on, in the order of LOAD; returns the next index. */
    private int readFields(ResultSet rs, InvoiceLineSubType obj, int idx) throws SQLException {
        // wasNull separates a NULL reference from ID 0, and a present one becomes an object
        // carrying only its ID.
        long invoiceLineTypeID = rs.getLong(idx++);
        obj.setInvoiceLineType(rs.wasNull() ? null : new InvoiceLineType(invoiceLineTypeID));
        obj.setSubtype(rs.getLong(idx++));
        long turnoverGroupID = rs.getLong(idx++);
        obj.setTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(turnoverGroupID));
        obj.setSystemUserID(rs.getLong(idx++));
        obj.setTimestamp(rs.getTimestamp(idx++));
        return idx;
    }

    // ------------------------------------------------------------------------------------------


    /** The description of the subtype of the invoice line type in the language; null without. */
    public String getDescription(Transaction trans, int subtype, long invoiceLineTypeID, long languageID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The join pairs each description with its subtype row, and the three filters pick the
            // subtype number within one invoice line type and one language.
            stmt = trans.getConnection().prepareStatement("select D.DESCRIPTION from INVOICELINESUBTYPE S, INVOICELINESUBTYPE_DESC D "
                    + "where D.INVOICELINESUBTYPE_ID = S.INVOICELINESUBTYPE_ID and S.SUBTYPE = ? and S.INVOICELINETYPE_ID = ? and D.LANGUAGE_ID = ?");
            stmt.setInt(1, subtype);
            stmt.setLong(2, invoiceLineTypeID);
            stmt.setLong(3, languageID);
            rs = stmt.executeQuery();
            // Only the first matching row is used, and no match gives null.
            return rs.next() ? rs.getString(1) : null;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only after an exception was passed to ExceptionHandlerServer.handle and that
        // call returned.
        return null;
    }
}
