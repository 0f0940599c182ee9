/*
 * Reads and writes delivery terms in the DELIVERYTERM table, together with their descriptions. The
 * constructor sets the SQL that the base class works with. create, store and loadInfo fill the
 * placeholders of CREATE, STORE and LOAD by position, so the column lists, bindFields and the
 * reads in loadInfo must all keep one column order. Both writes save the row first and then pass
 * the term's descriptions to the DELIVERYTERM_DESC helper under the row's ID; loadInfo reads them
 * back through the same helper.
 */
package obvatia.dal.delivery;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.customer.Currency;
import obvatia.bl.delivery.DeliveryTerm;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * @see obvatia.dal.delivery.IPDDeliveryTerm
 */
@Repository
public final class PDDeliveryTerm extends PersistenceDelegate<DeliveryTerm> implements IPDDeliveryTerm {
    /**
     * Keeps the descriptions in DELIVERYTERM_DESC, keyed by the delivery term ID. The writes call
     * it only after the row itself has been written.
     */
    private final DescriptionObjectPDHelper pdDescriptionObject = new DescriptionObjectPDHelper("DELIVERYTERM_DESC");

    public PDDeliveryTerm() {
        TABLE_FIELDS = "deliveryterm_id, active, code, currency_id, defaultdeliveryterm, descriptionuserlang, maxnetordervalue, systemuser_id, timestamp";
        CREATE = "insert into DELIVERYTERM (DELIVERYTERM_ID, ACTIVE, CODE, CURRENCY_ID, DEFAULTDELIVERYTERM, DESCRIPTIONUSERLANG, MAXNETORDERVALUE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?)";
        STORE = "update DELIVERYTERM set ACTIVE = ?, CODE = ?, CURRENCY_ID = ?, DEFAULTDELIVERYTERM = ?, DESCRIPTIONUSERLANG = ?, MAXNETORDERVALUE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where DELIVERYTERM_ID = ?";
        LOAD = "select DELIVERYTERM_ID, ACTIVE, CODE, CURRENCY_ID, DEFAULTDELIVERYTERM, DESCRIPTIONUSERLANG, MAXNETORDERVALUE, SYSTEMUSER_ID, TIMESTAMP from DELIVERYTERM where DELIVERYTERM_ID = ?";
        REMOVE = "delete from DELIVERYTERM where DELIVERYTERM_ID = ?";
    }

    public long create(Connection conn, PreparedStatement stmt, DeliveryTerm obj, long sysUserID) throws Exception {
        // The ID is fetched before the insert and set on the object, so the description rows and
        // the caller get the same key. CREATE lists the key first, so it takes placeholder 1 and
        // the fields start at 2.
        long id = getTableNextID(conn, "DELIVERYTERM");
        obj.setID(id);
        stmt.setLong(1, id);
        int idx = bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        // On create the description rows are written only after the insert has run, under the new
        // ID.
        pdDescriptionObject.storeDescriptions(conn, id, sysUserID, obj.getAllDescriptions());
        return id;
    }

    public void store(Connection conn, PreparedStatement stmt, DeliveryTerm obj, long sysUserID) throws Exception {
        // STORE puts the key last. The eight fields take placeholders 1 to 8, bindFields returns
        // 9, and that index receives the ID for the where clause.
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        // When no row matches the ID, the update throws before any description is written.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        pdDescriptionObject.storeDescriptions(conn, obj.getID(), sysUserID, obj.getAllDescriptions());
    }

    /**
     * Binds the columns after the key, in the order of CREATE and STORE; returns the next index.
     */
    private int bindFields(PreparedStatement stmt, DeliveryTerm obj, int idx, long sysUserID) throws SQLException {
        // Booleans are kept as "Y" or "N". loadInfo reads anything other than "Y", NULL included,
        // back as false.
        stmt.setString(idx++, obj.isActive() ? "Y" : "N");
        stmt.setString(idx++, obj.getCode());
        // A term without a currency is written as a NUMERIC NULL. loadInfo turns that back into a
        // null currency.
        if (obj.getCurrency() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getCurrency().getID());
        }
        stmt.setString(idx++, obj.isDefaultDeliveryTerm() ? "Y" : "N");
        stmt.setString(idx++, obj.getDescriptionUserLang());
        stmt.setDouble(idx++, obj.getMaxNetOrderValue());
        stmt.setLong(idx++, sysUserID);
        // The timestamp is always the moment of the write; the object's own timestamp is never
        // written.
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, DeliveryTerm obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            // Column 1 is the key, which the object already holds, so reading starts at 2.
            int idx = 2;
            obj.setActive("Y".equals(rs.getString(idx++)));
            obj.setCode(rs.getString(idx++));
            // getLong returns 0 for a NULL column, so wasNull on the next line tells a missing
            // currency apart from ID 0.
            long currencyID = rs.getLong(idx++);
            obj.setCurrency(rs.wasNull() ? null : new Currency(currencyID));
            obj.setDefaultDeliveryTerm("Y".equals(rs.getString(idx++)));
            obj.setDescriptionUserLang(rs.getString(idx++));
            obj.setMaxNetOrderValue(rs.getDouble(idx++));
            obj.setSystemUserID(rs.getLong(idx++));
            obj.setTimestamp(rs.getTimestamp(idx++));
            obj.setAllDescriptions(pdDescriptionObject.loadDescriptions(conn, obj.getID()));
        } finally {
            // Only the result set is closed here; the statement came from the caller.
            DbUtils.close(rs);
        }
    }
}
