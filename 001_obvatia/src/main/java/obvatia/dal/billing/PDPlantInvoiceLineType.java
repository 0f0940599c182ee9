/*
 * Persists the invoice line types a plant uses, with their sequence numbers, through the
 * PersistenceDelegate base. create and store bind through bindFields. loadInfo reads the record
 * and also, through the outer join in LOAD, the line type's own attributes, so a single query
 * yields a filled InvoiceLineType. The sequence lookups use the plant of the session's current
 * business unit. storeAll replaces a plant's whole set by deleting its rows and then creating each
 * given record, all within the caller's transaction.
 */
package obvatia.dal.billing;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.PlantInvoiceLineType;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * @see obvatia.dal.billing.IPDPlantInvoiceLineType
 */
@Repository
public final class PDPlantInvoiceLineType extends PersistenceDelegate<PlantInvoiceLineType> implements IPDPlantInvoiceLineType {

    /**
     * The placeholder order of CREATE and STORE must match bindFields, and the column order of
     * LOAD must match the reads in loadInfo.
     */
    public PDPlantInvoiceLineType() {
        TABLE_FIELDS = "plantinvoicelinetype_id, invoicelinetype_id, plant_id, sequencenumber, systemuser_id, timestamp";
        CREATE = "insert into PLANTINVOICELINETYPE (PLANTINVOICELINETYPE_ID, INVOICELINETYPE_ID, PLANT_ID, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)";
        STORE = "update PLANTINVOICELINETYPE set INVOICELINETYPE_ID = ?, PLANT_ID = ?, SEQUENCENUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PLANTINVOICELINETYPE_ID = ?";
        // with the invoice line type itself: the invoice generators keep the plant's types by their type
        LOAD = "select P.PLANTINVOICELINETYPE_ID, P.INVOICELINETYPE_ID, P.PLANT_ID, P.SEQUENCENUMBER, P.SYSTEMUSER_ID, P.TIMESTAMP, "
                + "T.TYPE, T.FACTORYDESCRIPTION, T.TAXTYPE, T.DEFINESPECIALCHARGE, T.INCLUDEINMINIMUMCALC from PLANTINVOICELINETYPE P "
                + "left outer join INVOICELINETYPE T on T.INVOICELINETYPE_ID = P.INVOICELINETYPE_ID where P.PLANTINVOICELINETYPE_ID = ?";
        REMOVE = "delete from PLANTINVOICELINETYPE where PLANTINVOICELINETYPE_ID = ?";
    }

    /**
     * Sets the new key on the object first. Placeholders are filled as key 1, line type 2, plant
     * 3, sequence 4, user 5 and timestamp 6.
     */
    public long create(Connection conn, PreparedStatement stmt, PlantInvoiceLineType obj, long sysUserID) throws Exception {
        long id = getTableNextID(conn, "PLANTINVOICELINETYPE");
        obj.setID(id);
        stmt.setLong(1, id);
        int idx = bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    /**
     * bindFields starting at 1 fills 1 to 5 and returns 6 for the key in the where clause. When no
     * row is updated, NO_DATA_FOUND is raised.
     */
    public void store(Connection conn, PreparedStatement stmt, PlantInvoiceLineType obj, long sysUserID) throws Exception {
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * Binds the columns after the key, in the order of CREATE and STORE; returns the next index.
     */
    private int bindFields(PreparedStatement stmt, PlantInvoiceLineType obj, int idx, long sysUserID) throws SQLException {
        // A missing line type or plant is written as SQL NULL.
        if (obj.getInvoiceLineType() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getInvoiceLineType().getID());
        }
        if (obj.getPlant() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getPlant().getID());
        }
        // The sequence number is written as an int.
        stmt.setInt(idx++, obj.getSequenceNumber());
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    /**
     * Columns 2 to 6 belong to the record and columns 7 to 11 to the joined line type. No row
     * raises NO_DATA_FOUND.
     */
    public void loadInfo(Connection conn, PreparedStatement stmt, PlantInvoiceLineType obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            int idx = 2;
            long invoiceLineTypeID = rs.getLong(idx++);
            // getLong returns 0 for NULL, so wasNull decides whether a reference exists.
            obj.setInvoiceLineType(rs.wasNull() ? null : new InvoiceLineType(invoiceLineTypeID));
            long plantID = rs.getLong(idx++);
            obj.setPlant(rs.wasNull() ? null : new Plant(plantID));
            obj.setSequenceNumber(rs.getInt(idx++));
            obj.setSystemUserID(rs.getLong(idx++));
            obj.setTimestamp(rs.getTimestamp(idx++));
            InvoiceLineType invoiceLineType = obj.getInvoiceLineType();
            // The joined columns are read only when the record has a line type key, because
            // without one the outer join has nothing to give.
            if (invoiceLineType != null) {
                invoiceLineType.setType(rs.getInt(idx++));
                invoiceLineType.setFactoryDescription(rs.getString(idx++));
                invoiceLineType.setTaxType(rs.getInt(idx++));
                // Both flags are stored as "Y"; any other value, null included, reads as false.
                invoiceLineType.setDefineSpecialCharge("Y".equals(rs.getString(idx++)));
                invoiceLineType.setIncludeInMinimumCalc("Y".equals(rs.getString(idx++)));
            }
        } finally {
            DbUtils.close(rs);
        }
    }

    /** The columns of the properties that selection criteria name (the plant, the invoice line type). */
    public String getDBColumnByProperty(String property) {
        // Two property names map to their key columns; any other name is returned unchanged as the
        // column name.
        if ("plant".equals(property)) {
            return "PLANT_ID";
        }
        if ("invoiceLineType".equals(property)) {
            return "INVOICELINETYPE_ID";
        }
        return property;
    }

    /** The sequence number of the invoice line type in the plant of the session; null when the plant does not use it. */
    public Integer getPlantInvoiceLineTypeSequence(Transaction trans, int invoiceLineTypeID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = trans.getConnection().prepareStatement("select SEQUENCENUMBER from PLANTINVOICELINETYPE where PLANT_ID = ? and INVOICELINETYPE_ID = ?");
            // The plant comes from the session's current business unit, not from a parameter.
            stmt.setLong(1, getSession().getCurrentBusinessUnit().getPlant().getID());
            stmt.setLong(2, invoiceLineTypeID);
            rs = stmt.executeQuery();
            // The first matching row's sequence is returned; with no row the method falls through
            // to null.
            if (rs.next()) {
                return Integer.valueOf(rs.getInt(1));
            }
        } catch (Exception e) {
            // Any failure, from preparing the statement or from reading the session, is handed to
            // ExceptionHandlerServer.handle.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    public boolean isInvoiceLineTypeDefinedPerPlant(Transaction trans, int invoiceLineTypeID) throws ServerArchipelException {
        // True exactly when the session's plant has a row for the line type.
        return getPlantInvoiceLineTypeSequence(trans, invoiceLineTypeID) != null;
    }

    /** Replaces the plant's invoice line types by the given ones. */
    public void storeAll(Transaction trans, long plantID, ArrayList invoiceLineTypes) throws ServerArchipelException {
        // The delete and the creates run in the caller's transaction, so nothing is committed
        // here. An empty list leaves the plant with no line types. Every element must be a
        // PlantInvoiceLineType, or the cast throws ClassCastException.
        PreparedStatement stmt = null;
        try {
            stmt = trans.getConnection().prepareStatement("delete from PLANTINVOICELINETYPE where PLANT_ID = ?");
            stmt.setLong(1, plantID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
        // Each create takes a fresh key from getTableNextID, so the records get new keys even when
        // they held keys before.
        for (Object o : invoiceLineTypes) {
            create(trans, (PlantInvoiceLineType) o);
        }
    }
}
