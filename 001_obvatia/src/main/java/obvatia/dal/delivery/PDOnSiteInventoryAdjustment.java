/*
 * Keeps the lines of ONSITEINVENTORYADJUSTMENT. Each line changes, from its inventory date on, the
 * quantity held for one product line of a distribution point. The constructor sets the SQL for the
 * base class. create, store and loadInfo bind the placeholders by position through bindFields and
 * readFields, and getLines reuses readFields for every row of its queries. The on-site stock at a
 * date is the sum of the quantities up to that date. updateOnSiteInventoryAdjustment is the main
 * write path: it looks up the product line of a customer's distribution point, or creates it when
 * asked, and then either adds to a matching line or inserts a new one. Query errors go to
 * ExceptionHandlerServer.handle, which is why the read helpers also return empty lists or 0.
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
import java.util.Iterator;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.delivery.OnSiteInventoryAdjustment;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;

/**
 * The on-site inventory adjustments (ONSITEINVENTORYADJUSTMENT): each line changes the quantity a
 * distribution point holds of a product line (PRODUCTLISTPERDISTRIBPOINT) from its date on; the
 * on-site inventory at a date is the sum of the lines up to it. The origin tells what made the line
 * (delivery note, soil count, scan, ...), the reference its document.
 *
 * @see obvatia.dal.delivery.IPDOnSiteInventoryAdjustment
 */
@Repository
public final class PDOnSiteInventoryAdjustment extends PersistenceDelegate<OnSiteInventoryAdjustment> implements IPDOnSiteInventoryAdjustment {

    /**
     * Selects the key first and the fields after it, in the order readFields expects. The trailing
     * space lets callers append a join, where or order by clause directly.
     */
    private static final String SELECT = "select OSIA.ONSITEINVENTORYADJUSTMENT_ID, OSIA.PRODUCTLISTPERDISTRIBPOINT_ID, OSIA.INVENTORYDATE, OSIA.ORIGIN, OSIA.REFERENCE, OSIA.QUANTITY, OSIA.SYSTEMUSER_ID, OSIA.TIMESTAMP from ONSITEINVENTORYADJUSTMENT OSIA ";

    public PDOnSiteInventoryAdjustment() {
        TABLE_FIELDS = "onsiteinventoryadjustment_id, productlistperdistribpoint_id, inventorydate, origin, reference, quantity, systemuser_id, timestamp";
        CREATE = "insert into ONSITEINVENTORYADJUSTMENT (ONSITEINVENTORYADJUSTMENT_ID, PRODUCTLISTPERDISTRIBPOINT_ID, INVENTORYDATE, ORIGIN, REFERENCE, QUANTITY, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?)";
        STORE = "update ONSITEINVENTORYADJUSTMENT set PRODUCTLISTPERDISTRIBPOINT_ID = ?, INVENTORYDATE = ?, ORIGIN = ?, REFERENCE = ?, QUANTITY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ONSITEINVENTORYADJUSTMENT_ID = ?";
        LOAD = SELECT + "where OSIA.ONSITEINVENTORYADJUSTMENT_ID = ?";
        REMOVE = "delete from ONSITEINVENTORYADJUSTMENT where ONSITEINVENTORYADJUSTMENT_ID = ?";
    }

    public long create(Connection conn, PreparedStatement stmt, OnSiteInventoryAdjustment obj, long sysUserID) throws Exception {
        // The ID is taken before the insert and set on the object, so callers such as
        // updateOnSiteInventoryAdjustment can return the new line with its key.
        long id = getTableNextID(conn, "ONSITEINVENTORYADJUSTMENT");
        obj.setID(id);
        stmt.setLong(1, id);
        // The returned index is not needed here, because CREATE ends with the fields.
        bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    public void store(Connection conn, PreparedStatement stmt, OnSiteInventoryAdjustment obj, long sysUserID) throws Exception {
        // STORE has seven fields before the key. They take placeholders 1 to 7, and the returned 8
        // receives the ID.
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        // An update that touches no row throws NO_DATA_FOUND.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /** Binds the columns after the key, in the order of CREATE and STORE; returns the next index. */
    private int bindFields(PreparedStatement stmt, OnSiteInventoryAdjustment obj, int idx, long sysUserID) throws SQLException {
        // A missing product line, or one with a negative ID, is written as NULL. An ID of 0 is
        // written as 0.
        setID(stmt, idx++, obj.getProductListPerDistribPoint());
        stmt.setDate(idx++, obj.getInventoryDate());
        stmt.setInt(idx++, obj.getOrigin());
        stmt.setString(idx++, obj.getReference());
        stmt.setInt(idx++, obj.getQuantity());
        stmt.setLong(idx++, sysUserID);
        // The timestamp is always the time of the write, not the object's own timestamp.
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    /**
     * Only IDs below zero count as unset here, which covers the -1 of an object without a key.
     */
    private static void setID(PreparedStatement stmt, int idx, PersistentObject po) throws SQLException {
        if (po == null || po.getID() < 0) {
            stmt.setNull(idx, Types.NUMERIC);
        } else {
            stmt.setLong(idx, po.getID());
        }
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, OnSiteInventoryAdjustment obj) throws Exception {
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
    static void readFields(ResultSet rs, OnSiteInventoryAdjustment obj) throws SQLException {
        // Reading starts at column 2. Column 1, the key, is read by loadInfo's caller or by
        // getLines, which builds the object from it.
        int idx = 2;
        long id;
        // A NULL product line ID reads as 0 from getLong, so wasNull decides between null and a
        // new reference.
        id = rs.getLong(idx++);
        obj.setProductListPerDistribPoint(rs.wasNull() ? null : new ProductListPerDistributionPoint(id));
        obj.setInventoryDate(rs.getDate(idx++));
        obj.setOrigin(rs.getInt(idx++));
        obj.setReference(rs.getString(idx++));
        obj.setQuantity(rs.getInt(idx++));
        obj.setSystemUserID(rs.getLong(idx++));
        obj.setTimestamp(rs.getTimestamp(idx++));
    }


    /** The adjustments of the distribution point's product lines up to the date, latest first. */
    public ArrayList getAllOnSiteInventoryAdjustmentsPerDP(Transaction trans, Date date, long id) throws ServerArchipelException {
        // The parameters are bound in order: the distribution point ID, then the date. Within one
        // date, the line with the higher ID comes first.
        return getLines(trans, SELECT + "join PRODUCTLISTPERDISTRIBPOINT PLPDP on PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID = OSIA.PRODUCTLISTPERDISTRIBPOINT_ID "
                + "where PLPDP.DISTRIBUTIONPOINT_ID = ? and OSIA.INVENTORYDATE <= ? order by OSIA.INVENTORYDATE desc, OSIA.ONSITEINVENTORYADJUSTMENT_ID desc",
                Long.valueOf(id), date);
    }

    public int getLineCountPerPLPDP(Transaction trans, long plpdpID) throws ServerArchipelException {
        // Counts the lines of the product line over all dates.
        return getInt(trans, "select count(*) from ONSITEINVENTORYADJUSTMENT where PRODUCTLISTPERDISTRIBPOINT_ID = ?", Long.valueOf(plpdpID));
    }

    /**
     * The on-site quantity at the date of the customer product: the adjustments up to the date of the
     * product lines of the customer's distribution points with its article, size and finishing method.
     */
    public int getOnSiteInvQuantityPerPLPC(Transaction trans, long iD, Date date) throws ServerArchipelException {
        // sum over no rows is SQL NULL, which getInt reads as 0, so a customer product without
        // lines gives 0. For example, lines of +10 and -3 before the date and +5 after it give 7.
        return getInt(trans, "select sum(OSIA.QUANTITY) from ONSITEINVENTORYADJUSTMENT OSIA, PRODUCTLISTPERDISTRIBPOINT PLPDP, DISTRIBUTIONPOINT DP, "
                + "DEPARTMENT D, PRODUCTLISTPERCUSTOMER PLPC where PLPC.PRODUCTLISTPERCUSTOMER_ID = ? and OSIA.INVENTORYDATE <= ? "
                + "and PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID = OSIA.PRODUCTLISTPERDISTRIBPOINT_ID and DP.DISTRIBUTIONPOINT_ID = PLPDP.DISTRIBUTIONPOINT_ID "
                + "and D.DEPARTMENT_ID = DP.DEPARTMENT_ID and D.CUSTOMER_ID = PLPC.CUSTOMER_ID and PLPDP.PRODUCT_ID = PLPC.PRODUCT_ID "
                + "and PLPDP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID and PLPDP.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID", Long.valueOf(iD), date);
    }

    /** The on-site quantity of the product line at the date: the sum of its adjustments up to the date. */
    public int getOnSiteInvQuantityPerPLPDP(Transaction trans, long plpdpID, Date date) throws ServerArchipelException {
        // With lines of +10, -3 and +5, all on or before the date, the result is 12; with none, it
        // is 0.
        return getInt(trans, "select sum(QUANTITY) from ONSITEINVENTORYADJUSTMENT where PRODUCTLISTPERDISTRIBPOINT_ID = ? and INVENTORYDATE <= ?",
                Long.valueOf(plpdpID), date);
    }

    /** The adjustment of the product line on the date, or null. */
    public OnSiteInventoryAdjustment getOnSiteInventoryLinePerPLPDP(Transaction trans, long id, Date countDate) throws ServerArchipelException {
        // When several lines share the date, the one with the lowest ID is returned.
        ArrayList lines = getLines(trans, SELECT + "where OSIA.PRODUCTLISTPERDISTRIBPOINT_ID = ? and OSIA.INVENTORYDATE = ? order by OSIA.ONSITEINVENTORYADJUSTMENT_ID",
                Long.valueOf(id), countDate);
        return lines.isEmpty() ? null : (OnSiteInventoryAdjustment) lines.get(0);
    }

    /** The adjustment of the product line on the date with the origin, or null. */
    public OnSiteInventoryAdjustment getOnSiteInventoryLinePerPLPDPAndOrigin(Transaction trans, long id, Date date, int value) throws ServerArchipelException {
        // The origin is bound as the third parameter. Among matches, the lowest ID wins.
        ArrayList lines = getLines(trans, SELECT + "where OSIA.PRODUCTLISTPERDISTRIBPOINT_ID = ? and OSIA.INVENTORYDATE = ? and OSIA.ORIGIN = ? "
                + "order by OSIA.ONSITEINVENTORYADJUSTMENT_ID", Long.valueOf(id), date, Integer.valueOf(value));
        return lines.isEmpty() ? null : (OnSiteInventoryAdjustment) lines.get(0);
    }

    /** Creates the adjustments of a new product line; one already there is skipped. */
    public Object storeAllForProductListPerDistribPoint(Transaction trans, ArrayList list, long id) throws ServerArchipelException {
        // A null list returns null, and the given list is returned otherwise, so callers can tell
        // the two cases apart.
        if (list == null) {
            return null;
        }
        for (Iterator it = list.iterator(); it.hasNext();) {
            OnSiteInventoryAdjustment osia = (OnSiteInventoryAdjustment) it.next();
            // Every line is pointed at the given product line, whatever it held before.
            osia.setProductListPerDistribPoint(new ProductListPerDistributionPoint(id));
            try {
                // A unique constraint failure skips only that line and the loop goes on. Any other
                // exception goes to ExceptionHandlerServer.handle.
                create(trans, osia, false);
            } catch (UniqueConstrainedException ex) {
                // already present, skip it
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
        // Returns the same list, now carrying the product line and, for created lines, their new
        // IDs.
        return list;
    }

    /** Writes the edited adjustments: by their flag, inserted ('I'), updated ('U') or removed ('D'). */
    public void updateOnSiteInventories(Transaction trans, ArrayList lines) throws ServerArchipelException {
        if (lines == null) {
            return;
        }
        // Lines are written in list order. A line whose flag is not 'I', 'U' or 'D' is left
        // untouched.
        for (Iterator it = lines.iterator(); it.hasNext();) {
            OnSiteInventoryAdjustment osia = (OnSiteInventoryAdjustment) it.next();
            if (osia.getDbFlag() == 'I') {
                create(trans, osia);
            } else if (osia.getDbFlag() == 'U') {
                store(trans, osia);
            } else if (osia.getDbFlag() == 'D') {
                remove(trans, osia.getID());
            }
        }
    }

    public OnSiteInventoryAdjustment updateOnSiteInventoryAdjustment(Transaction trans, Date currentDate, long iD, long id, long id2, long id3, long id4, int value,
            Object object, int value2) throws ServerArchipelException {
        // The object is cast to String and used as the reference, so it must be a String or null.
        // Neither adding to an existing line nor creating the product line is enabled.
        return updateOnSiteInventoryAdjustment(trans, currentDate, iD, id, id2, id3, id4, value, (String) object, value2, false, null, false);
    }

    public OnSiteInventoryAdjustment updateOnSiteInventoryAdjustment(Transaction trans, Date date, long id, long id2, long id3, long id4, long id5, int value,
            String str, int value2, boolean flag, Object object) throws ServerArchipelException {
        // Same as the full form, without creating a missing product line.
        return updateOnSiteInventoryAdjustment(trans, date, id, id2, id3, id4, id5, value, str, value2, flag, object, false);
    }

    /**
     * Adds the quantity to the on-site inventory of the article (id3), size (id4) and finishing method
     * (id5) at the customer's (id) distribution point (id2) on the date, as an adjustment line of the
     * origin (value) and reference (str; without one, the primary ID of the unique item given as
     * object). With flag the quantity goes into the line of the same date, origin and reference when
     * there is one. Without a product line of the distribution point nothing is recorded, unless
     * flag2 asks to create it. Returns the line, or null.
     */
    public OnSiteInventoryAdjustment updateOnSiteInventoryAdjustment(Transaction trans, Date date, long id, long id2, long id3, long id4, long id5, int value,
            String str, int value2, boolean flag, Object object, boolean flag2) throws ServerArchipelException {
        String reference = str;
        // An explicit reference wins; the unique item's primary ID is used only when none is
        // given.
        if (reference == null && object instanceof UniqueItem) {
            reference = ((UniqueItem) object).getPrimaryID();
        }
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            Connection conn = trans.getConnection();
            // The joins through DISTRIBUTIONPOINT and DEPARTMENT keep only product lines whose
            // distribution point belongs to the customer. If there are several, the lowest ID is
            // taken.
            stmt = conn.prepareStatement("select PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID from PRODUCTLISTPERDISTRIBPOINT PLPDP, DISTRIBUTIONPOINT DP, DEPARTMENT D "
                    + "where PLPDP.DISTRIBUTIONPOINT_ID = ? and PLPDP.PRODUCT_ID = ? and PLPDP.SIZEDEFINITION_ID = ? and PLPDP.FINISHINGMETHOD_ID = ? "
                    + "and DP.DISTRIBUTIONPOINT_ID = PLPDP.DISTRIBUTIONPOINT_ID and D.DEPARTMENT_ID = DP.DEPARTMENT_ID and D.CUSTOMER_ID = ? "
                    + "order by PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID");
            // The bind order differs from the argument order: distribution point (id2), article
            // (id3), size (id4), finishing method (id5), and customer (id) last.
            stmt.setLong(1, id2);
            stmt.setLong(2, id3);
            stmt.setLong(3, id4);
            stmt.setLong(4, id5);
            stmt.setLong(5, id);
            rs = stmt.executeQuery();
            long plpdpID = rs.next() ? rs.getLong(1) : -1L;
            // Closed and nulled at once so the variables can be reused for the insert and the
            // finally block does not close them twice.
            DbUtils.close(rs, stmt);
            rs = null;
            stmt = null;
            // No row, or a key of 0 or less, counts as no product line.
            if (plpdpID <= 0) {
                if (!flag2) {
                    return null;
                }
                // The new product line takes its user from the transaction and is stamped with the
                // current time.
                plpdpID = getTableNextID(conn, "PRODUCTLISTPERDISTRIBPOINT");
                stmt = conn.prepareStatement("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, "
                        + "SIZEDEFINITION_ID, FINISHINGMETHOD_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?)");
                stmt.setLong(1, plpdpID);
                stmt.setLong(2, id2);
                stmt.setLong(3, id3);
                stmt.setLong(4, id4);
                stmt.setLong(5, id5);
                stmt.setLong(6, trans.getSysUserID());
                stmt.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
                stmt.executeUpdate();
                DbUtils.close(stmt);
                stmt = null;
            }
            if (flag) {
                // A null reference needs "is null", because "= ?" never matches NULL in SQL. Each
                // branch then binds only as many values as its statement has placeholders.
                String sql = SELECT + "where OSIA.PRODUCTLISTPERDISTRIBPOINT_ID = ? and OSIA.INVENTORYDATE = ? and OSIA.ORIGIN = ? and OSIA.REFERENCE "
                        + (reference == null ? "is null" : "= ?") + " order by OSIA.ONSITEINVENTORYADJUSTMENT_ID";
                ArrayList lines = reference == null ? getLines(trans, sql, Long.valueOf(plpdpID), date, Integer.valueOf(value))
                        : getLines(trans, sql, Long.valueOf(plpdpID), date, Integer.valueOf(value), reference);
                if (!lines.isEmpty()) {
                    OnSiteInventoryAdjustment osia = (OnSiteInventoryAdjustment) lines.get(0);
                    // The quantity is added, not replaced: a line holding 4 with value2 of -1 is
                    // stored as 3. The matching line with the lowest ID receives it.
                    osia.setQuantity(osia.getQuantity() + value2);
                    store(trans, osia);
                    return osia;
                }
            }
            // With no line to add to, or without flag, a new line holds the quantity as given.
            OnSiteInventoryAdjustment osia = new OnSiteInventoryAdjustment();
            osia.setProductListPerDistribPoint(new ProductListPerDistributionPoint(plpdpID));
            osia.setInventoryDate(date);
            osia.setOrigin(value);
            osia.setReference(reference);
            osia.setQuantity(value2);
            create(trans, osia);
            return osia;
        } catch (ServerArchipelException e) {
            throw e;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * Values are bound with setObject in the order given. Each row's key in column 1 builds the
     * object before readFields fills it. After a failure, the list collected so far is returned
     * unless the handler throws.
     */
    private ArrayList getLines(Transaction trans, String sql, Object... values) throws ServerArchipelException {
        ArrayList<OnSiteInventoryAdjustment> list = new ArrayList<OnSiteInventoryAdjustment>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = trans.getConnection().prepareStatement(sql);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                OnSiteInventoryAdjustment osia = new OnSiteInventoryAdjustment(rs.getLong(1));
                readFields(rs, osia);
                list.add(osia);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return list;
    }

    /**
     * Gives 0 when the query returns no row, and also for a NULL first column, because getInt
     * reads NULL as 0.
     */
    private int getInt(Transaction trans, String sql, Object... values) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = trans.getConnection().prepareStatement(sql);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            return rs.next() ? rs.getInt(1) : 0;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return 0;
    }
}
