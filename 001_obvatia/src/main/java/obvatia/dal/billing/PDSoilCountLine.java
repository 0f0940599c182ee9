/*
 * Maps soil count lines to SOILCOUNTLINE rows and back. bindFields and readFields hand the leading
 * columns to SoilLinePDHelper and handle the rest here, following the order of the SQL strings set
 * in the constructor. PDSoilCount saves a soil count's lines through create, store and remove. It
 * raises their counters through updateSoilCountLine, which adds to the stored value in SQL instead
 * of overwriting it. The other methods load a soil count's lines (with or without selection
 * criteria and display info), replace them all at once, and look up a line's delivery scheme or a
 * duplicate line.
 */
package obvatia.dal.billing;

import obvatia.dal.customer.StatementPDHelper;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import obvatia.bl.billing.SoilCount;
import obvatia.bl.billing.SoilCountLine;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * SoilCountLine records (SOILCOUNTLINE).
 *
 * @see obvatia.dal.billing.IPDSoilCountLine
 */
@Repository
public final class PDSoilCountLine extends PersistenceDelegate<SoilCountLine> implements IPDSoilCountLine {

    public PDSoilCountLine() {
        // Every list holds 33 columns: the key, then the 19 columns ABUSED through UNRELATEDLOAN
        // that SoilLinePDHelper binds and reads, then the 13 handled here. A new column must go in
        // the same place in every list and in both bindFields and readFields.
        TABLENAME = "SOILCOUNTLINE";
        TABLENAME_ID = "SOILCOUNTLINE_ID";
        TABLE_FIELDS = "soilcountline_id, abused, abusedtyped, cleanreturn, countabused, countcleanreturn, countconverted, countheavysoil, countkeypad, countlightframe, counted, countedtyped, delayedevenexchange, finishingmethod_id, heavysoil, product_id, rejectedtyped, shortagetyped, sizedefinition_id, unrelatedloan, countcustomer, countloss, countrejected, countshortage, deliveryscheme_id, deliveryschemetodisplay_id, plpc_id, processedcleanreturn, processedheavysoil, processedsoilcount, soilcount_id, systemuser_id, timestamp";
        CREATE = "insert into SOILCOUNTLINE (SOILCOUNTLINE_ID, ABUSED, ABUSEDTYPED, CLEANRETURN, COUNTABUSED, COUNTCLEANRETURN, COUNTCONVERTED, COUNTHEAVYSOIL, COUNTKEYPAD, COUNTLIGHTFRAME, COUNTED, COUNTEDTYPED, DELAYEDEVENEXCHANGE, FINISHINGMETHOD_ID, HEAVYSOIL, PRODUCT_ID, REJECTEDTYPED, SHORTAGETYPED, SIZEDEFINITION_ID, UNRELATEDLOAN, COUNTCUSTOMER, COUNTLOSS, COUNTREJECTED, COUNTSHORTAGE, DELIVERYSCHEME_ID, DELIVERYSCHEMETODISPLAY_ID, PLPC_ID, PROCESSEDCLEANRETURN, PROCESSEDHEAVYSOIL, PROCESSEDSOILCOUNT, SOILCOUNT_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        STORE = "update SOILCOUNTLINE set ABUSED = ?, ABUSEDTYPED = ?, CLEANRETURN = ?, COUNTABUSED = ?, COUNTCLEANRETURN = ?, COUNTCONVERTED = ?, COUNTHEAVYSOIL = ?, COUNTKEYPAD = ?, COUNTLIGHTFRAME = ?, COUNTED = ?, COUNTEDTYPED = ?, DELAYEDEVENEXCHANGE = ?, FINISHINGMETHOD_ID = ?, HEAVYSOIL = ?, PRODUCT_ID = ?, REJECTEDTYPED = ?, SHORTAGETYPED = ?, SIZEDEFINITION_ID = ?, UNRELATEDLOAN = ?, COUNTCUSTOMER = ?, COUNTLOSS = ?, COUNTREJECTED = ?, COUNTSHORTAGE = ?, DELIVERYSCHEME_ID = ?, DELIVERYSCHEMETODISPLAY_ID = ?, PLPC_ID = ?, PROCESSEDCLEANRETURN = ?, PROCESSEDHEAVYSOIL = ?, PROCESSEDSOILCOUNT = ?, SOILCOUNT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SOILCOUNTLINE_ID = ?";
        LOAD = "select SOILCOUNTLINE_ID, ABUSED, ABUSEDTYPED, CLEANRETURN, COUNTABUSED, COUNTCLEANRETURN, COUNTCONVERTED, COUNTHEAVYSOIL, COUNTKEYPAD, COUNTLIGHTFRAME, COUNTED, COUNTEDTYPED, DELAYEDEVENEXCHANGE, FINISHINGMETHOD_ID, HEAVYSOIL, PRODUCT_ID, REJECTEDTYPED, SHORTAGETYPED, SIZEDEFINITION_ID, UNRELATEDLOAN, COUNTCUSTOMER, COUNTLOSS, COUNTREJECTED, COUNTSHORTAGE, DELIVERYSCHEME_ID, DELIVERYSCHEMETODISPLAY_ID, PLPC_ID, PROCESSEDCLEANRETURN, PROCESSEDHEAVYSOIL, PROCESSEDSOILCOUNT, SOILCOUNT_ID, SYSTEMUSER_ID, TIMESTAMP from SOILCOUNTLINE where SOILCOUNTLINE_ID = ?";
        REMOVE = "delete from SOILCOUNTLINE where SOILCOUNTLINE_ID = ?";
        LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from SOILCOUNTLINE where SOILCOUNTLINE_ID = ? for update";
    }

    public long create(Connection conn, PreparedStatement stmt, SoilCountLine obj, long sysUserID) throws Exception {
        // The key from getTableNextID is set on the line before binding, so callers such as
        // actionsAfterStorePO can use it as soon as this returns.
        long id = getTableNextID(conn, "SOILCOUNTLINE");
        obj.setID(id);
        stmt.setLong(1, id);
        // The key takes index 1; the other 32 columns take indices 2 to 33.
        bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    public void store(Connection conn, PreparedStatement stmt, SoilCountLine obj, long sysUserID) throws Exception {
        // The 32 columns take indices 1 to 32, which leaves 33 for the key in STORE's where
        // clause.
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        // An update that touches no row is reported as a NO_DATA_FOUND SQL error.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * Binds the columns after the key, in the order of CREATE and STORE; returns the next index.
     */
    private int bindFields(PreparedStatement stmt, SoilCountLine obj, int idx, long sysUserID) throws SQLException {
        // The helper must bind exactly the 19 columns after the key, in list order, because the
        // remaining columns start at the index it returns.
        idx = SoilLinePDHelper.bindSoilLine(stmt, obj, idx);
        stmt.setInt(idx++, obj.getCountCustomer());
        stmt.setInt(idx++, obj.getCountLoss());
        // Rejected and shortage counts are bound as long; the other counts are bound as int.
        stmt.setLong(idx++, obj.getCountRejected());
        stmt.setLong(idx++, obj.getCountShortage());
        // An absent reference is bound as a NUMERIC null; a present one is bound by its key.
        if (obj.getDeliveryScheme() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getDeliveryScheme().getID());
        }
        if (obj.getDeliverySchemeToDisplay() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getDeliverySchemeToDisplay().getID());
        }
        if (obj.getPlpc() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getPlpc().getID());
        }
        stmt.setInt(idx++, obj.getProcessedCleanReturn());
        stmt.setInt(idx++, obj.getProcessedHeavySoil());
        stmt.setInt(idx++, obj.getProcessedSoilCount());
        // A line without a soil count is stored with a null SOILCOUNT_ID. The loadAll methods
        // select by SOILCOUNT_ID, so they will not find it.
        if (obj.getSoilCount() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getSoilCount().getID());
        }
        // Every create and store stamps the row with the user passed in and the current time,
        // whatever the line held.
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, SoilCountLine obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            // A missing key fails with NO_DATA_FOUND. The result set is closed here; the statement
            // is not.
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            readFields(rs, obj, 2);
        } finally {
            DbUtils.close(rs);
        }
    }

    /** Reads the columns after the key from idx on, in the order of LOAD; returns the next index. */
    private int readFields(ResultSet rs, SoilCountLine obj, int idx) throws SQLException {
        // Reads the same 19 columns the helper binds, and gets back the index of COUNTCUSTOMER.
        idx = SoilLinePDHelper.readSoilLine(rs, obj, idx);
        obj.setCountCustomer(rs.getInt(idx++));
        obj.setCountLoss(rs.getInt(idx++));
        obj.setCountRejected(rs.getLong(idx++));
        obj.setCountShortage(rs.getLong(idx++));
        // wasNull is checked right after each key read because getLong gives 0 for a null. An
        // absent reference stays null instead of becoming key 0.
        long deliverySchemeID = rs.getLong(idx++);
        obj.setDeliveryScheme(rs.wasNull() ? null : new DeliveryScheme(deliverySchemeID));
        long deliverySchemeToDisplayID = rs.getLong(idx++);
        obj.setDeliverySchemeToDisplay(rs.wasNull() ? null : new DeliveryScheme(deliverySchemeToDisplayID));
        long plpcID = rs.getLong(idx++);
        obj.setPlpc(rs.wasNull() ? null : new ProductListPerCustomer(plpcID));
        obj.setProcessedCleanReturn(rs.getInt(idx++));
        obj.setProcessedHeavySoil(rs.getInt(idx++));
        obj.setProcessedSoilCount(rs.getInt(idx++));
        long soilCountID = rs.getLong(idx++);
        // The soil count comes back as a reference holding only its key.
        obj.setSoilCount(rs.wasNull() ? null : new SoilCount(soilCountID));
        obj.setSystemUserID(rs.getLong(idx++));
        obj.setTimestamp(rs.getTimestamp(idx++));
        return idx;
    }

    // ------------------------------------------------------------------------------------------


    /** The records whose keys the query selects (first column), each loaded. */
    private java.util.ArrayList<SoilCountLine> load(Transaction trans, String sql, Object... params) throws ServerArchipelException {
        java.util.ArrayList<SoilCountLine> list = new java.util.ArrayList<SoilCountLine>();
        // Runs one loadInfo per key, in query order. No display info is loaded, unlike the
        // criteria loadAll.
        for (Long id : StatementPDHelper.selectLongs(trans, sql, params)) {
            SoilCountLine obj = new SoilCountLine(id);
            loadInfo(trans, obj);
            list.add(obj);
        }
        return list;
    }

    /** The delivery scheme of the customer's product on the date at the distribution point; null without. */
    public obvatia.bl.customer.DeliveryScheme getDeliverySchemeForSoilCountLine(Transaction trans, Date date, long distributionPointID, long productID, long sizeID,
            long finishingMethodID) throws ServerArchipelException {
        // Joins the distribution point's standard delivery lines with the product list entries for
        // the product, size and finishing method. A line applies when DATEACTIVE is on or before
        // the date and DATEINACTIVE is after it, and an empty bound leaves that side open. For
        // example, with active from day 1 and inactive from day 10, day 9 matches and day 10 does
        // not.
        ArrayList<Long> l = StatementPDHelper.selectLongs(trans, "select SDL.DELIVERYSCHEME_ID from STANDARDDELIVERYLINE SDL, PRODUCTLISTPERCUSTOMER PLPC "
                + "where PLPC.PRODUCTLISTPERCUSTOMER_ID = SDL.PRODUCTLISTPERCUSTOMER_ID and SDL.DISTRIBUTIONPOINT_ID = ? and PLPC.PRODUCT_ID = ? "
                + "and PLPC.SIZEDEFINITION_ID = ? and PLPC.FINISHINGMETHOD_ID = ? and SDL.DELIVERYSCHEME_ID is not null "
                + "and (SDL.DATEACTIVE is null or SDL.DATEACTIVE <= ?) and (SDL.DATEINACTIVE is null or SDL.DATEINACTIVE > ?)", distributionPointID, productID, sizeID,
                finishingMethodID, date, date);
        // When several schemes match, the first is used, returned as a reference holding only its
        // key.
        return l.isEmpty() ? null : new obvatia.bl.customer.DeliveryScheme(l.get(0));
    }

    public SoilCountLine getLineForContactManager(Transaction trans, long soilCountLineID) throws ServerArchipelException {
        // Loads every column of the line by key, without display info.
        SoilCountLine line = new SoilCountLine(soilCountLineID);
        loadInfo(trans, line);
        return line;
    }

    /** The key of the line of the same soil count, product, size and finishing method; -1 without. */
    public long getUnique(Transaction trans, SoilCountLine scl) throws ServerArchipelException {
        // Absent references are bound as -1. These columns are compared without nvl, so a null
        // column never equals that -1. When several rows match, the first key is used.
        ArrayList<Long> l = StatementPDHelper.selectLongs(trans, "select SOILCOUNTLINE_ID from SOILCOUNTLINE where SOILCOUNT_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ?",
                scl.getSoilCount() == null ? -1L : scl.getSoilCount().getID(), scl.getProduct() == null ? -1L : scl.getProduct().getID(),
                scl.getSizeDefinition() == null ? -1L : scl.getSizeDefinition().getID(), scl.getFinishingMethod() == null ? -1L : scl.getFinishingMethod().getID());
        return l.isEmpty() ? -1L : l.get(0);
    }

    /** Stores the lines. */
    public void updateAllSCLines(Transaction trans, ArrayList soilCountLines) throws ServerArchipelException {
        // Stores each line separately in the given transaction. Every element must be a
        // SoilCountLine, or the cast fails.
        for (Object o : soilCountLines) {
            store(trans, (SoilCountLine) o);
        }
    }

    /**
     * Adds the quantity to the line's counter of the column (3: the count, COUNTKEYPAD; 4: the
     * abused, COUNTABUSED; -999 is no count yet) and gives the line back with its totals.
     */
    public SoilCountLine updateSoilCountLine(Transaction trans, long soilCountLineID, int col, int qty) throws ServerArchipelException {
        // Any column number other than 4 selects COUNTKEYPAD. The column name only ever comes from
        // these two constants, while the quantity is passed as a parameter.
        String column = col == 4 ? "COUNTABUSED" : "COUNTKEYPAD";
        // The case expression stops a first count from being added to a null or to the -999 mark.
        // For example, COUNTKEYPAD -999 with quantity 5 becomes 5, and COUNTKEYPAD 7 with quantity
        // 5 becomes 12. The row is also stamped with the transaction's user and the current time.
        StatementPDHelper.update(trans, "update SOILCOUNTLINE set " + column + " = case when " + column + " is null or " + column + " = -999 then ? else "
                + column + " + ? end, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SOILCOUNTLINE_ID = ?", qty, qty, trans.getSysUserID(),
                new Timestamp(System.currentTimeMillis()), soilCountLineID);
        // Reloads the line so the caller sees the database totals rather than the values it held.
        return getLineForContactManager(trans, soilCountLineID);
    }

    /** The lines of the soil count. */
    public ArrayList loadAll(Transaction trans, long soilCountID) throws ServerArchipelException {
        // The lines come back ordered by line key.
        return load(trans, "select SOILCOUNTLINE_ID from SOILCOUNTLINE where SOILCOUNT_ID = ? order by SOILCOUNTLINE_ID", soilCountID);
    }

    /** The lines of the soil count that the criteria select. */
    public void loadAll(Transaction trans, SelectionCriteria sc, long soilCountID) throws ServerArchipelException {
        // Delegates with no distribution point, customer, date or washing process (-1, null and
        // false values).
        loadAll(trans, sc, soilCountID, false, -1L, -1L, null, false, false, -1L);
    }

    /**
     * The stored lines of the soil count that the criteria select (a soil count is one of its
     * consumption point already).
     */
    public ArrayList loadAll(Transaction trans, SelectionCriteria sc, long soilCountID, boolean forDistributionPoint, long customerID, long distributionPointID, Date date,
            boolean flag2, boolean calledFromCleanroomBatch, long washingProcessID) throws ServerArchipelException {
        // Works on a copy, so removing the condition below leaves the caller's criteria untouched.
        // Without criteria, an empty set is used.
        SelectionCriteria criteria = sc != null ? (SelectionCriteria) sc.makeCopy() : new SelectionCriteria();
        // the soil count entry per consumption point names its point so (no column)
        criteria.get_removeCondition("fromSoilCountEntryPerCons");
        // A null from getSQLWhere means there are no extra conditions, and then no criteria
        // variables are bound.
        String where = getSQLWhere(criteria);
        StringBuilder sql = new StringBuilder("select SOILCOUNTLINE_ID from SOILCOUNTLINE where SOILCOUNT_ID = ?");
        if (where != null) {
            sql.append(" and ").append(where);
        }
        sql.append(" order by SOILCOUNTLINE_ID");
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Long> keys = new ArrayList<Long>();
        try {
            stmt = trans.getConnection().prepareStatement(sql.toString());
            stmt.setLong(1, soilCountID);
            if (where != null) {
                // Criteria variables start at 2 because placeholder 1 holds the soil count key.
                doBindVariables(2, stmt, criteria);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                keys.add(rs.getLong(1));
            }
        } catch (Exception e) {
            // Errors go to ExceptionHandlerServer.handle. The statement and result set are closed
            // before any line is loaded.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Keys are collected first and the lines loaded only after the statement is closed. Each
        // line gets one loadInfo plus display info in the session's current language.
        ArrayList lines = new ArrayList();
        for (Long id : keys) {
            SoilCountLine line = new SoilCountLine(id);
            loadInfo(trans, line);
            SoilLinePDHelper.loadDisplayInfo(trans, line, "SOILCOUNTLINE", getSession().getCurrentLanguage().getID());
            lines.add(line);
        }
        return lines;
    }

    /** The lines of the soil count become those of the list. */
    public void storeAll(Transaction trans, long soilCountID, ArrayList allSoilLines) throws ServerArchipelException {
        // All stored lines of the soil count are deleted first. Each line is then inserted anew
        // with a fresh key from create, so the former line keys no longer exist.
        StatementPDHelper.update(trans, "delete from SOILCOUNTLINE where SOILCOUNT_ID = ?", soilCountID);
        // A null list leaves the soil count with no lines at all.
        if (allSoilLines == null) {
            return;
        }
        for (Object o : allSoilLines) {
            SoilCountLine line = (SoilCountLine) o;
            // Every line is pointed at this soil count by key only, whatever soil count it held
            // before.
            line.setSoilCount(new SoilCount(soilCountID));
            create(trans, line);
        }
    }
}
