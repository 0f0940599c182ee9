/*
 * Maps soil ticket lines to SOILTICKETLINE rows and back, and answers queries over a customer's
 * lines for the ticket delegate and the billing logic. SoilLinePDHelper binds and reads the count
 * columns up to UNRELATEDLOAN. After them, this class handles the ticket key, its own counts and
 * the audit columns, in the order of the constructor's SQL. Lines are loaded key by key through
 * load, and loadAll adds their display texts. changeFinishingMethod and getSoilReasonability reach
 * across tickets by joining SOILTICKET.
 */
package obvatia.dal.billing;

import obvatia.dal.customer.StatementPDHelper;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.billing.SoilTicket;
import obvatia.bl.billing.SoilTicketLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * SoilTicketLine records (SOILTICKETLINE).
 *
 * @see obvatia.dal.billing.IPDSoilTicketLine
 */
@Repository
public final class PDSoilTicketLine extends PersistenceDelegate<SoilTicketLine> implements IPDSoilTicketLine {

    public PDSoilTicketLine() {
        TABLENAME = "SOILTICKETLINE";
        TABLENAME_ID = "SOILTICKETLINE_ID";
        TABLE_FIELDS = "soilticketline_id, abused, abusedtyped, cleanreturn, countabused, countcleanreturn, countconverted, countheavysoil, countkeypad, countlightframe, counted, countedtyped, delayedevenexchange, finishingmethod_id, heavysoil, product_id, rejectedtyped, shortagetyped, sizedefinition_id, unrelatedloan, soilticket_id, autosoilquantity, countloss, inventory, invoicelinenumber, systemuser_id, timestamp";
        CREATE = "insert into SOILTICKETLINE (SOILTICKETLINE_ID, ABUSED, ABUSEDTYPED, CLEANRETURN, COUNTABUSED, COUNTCLEANRETURN, COUNTCONVERTED, COUNTHEAVYSOIL, COUNTKEYPAD, COUNTLIGHTFRAME, COUNTED, COUNTEDTYPED, DELAYEDEVENEXCHANGE, FINISHINGMETHOD_ID, HEAVYSOIL, PRODUCT_ID, REJECTEDTYPED, SHORTAGETYPED, SIZEDEFINITION_ID, UNRELATEDLOAN, SOILTICKET_ID, AUTOSOILQUANTITY, COUNTLOSS, INVENTORY, INVOICELINENUMBER, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        STORE = "update SOILTICKETLINE set ABUSED = ?, ABUSEDTYPED = ?, CLEANRETURN = ?, COUNTABUSED = ?, COUNTCLEANRETURN = ?, COUNTCONVERTED = ?, COUNTHEAVYSOIL = ?, COUNTKEYPAD = ?, COUNTLIGHTFRAME = ?, COUNTED = ?, COUNTEDTYPED = ?, DELAYEDEVENEXCHANGE = ?, FINISHINGMETHOD_ID = ?, HEAVYSOIL = ?, PRODUCT_ID = ?, REJECTEDTYPED = ?, SHORTAGETYPED = ?, SIZEDEFINITION_ID = ?, UNRELATEDLOAN = ?, SOILTICKET_ID = ?, AUTOSOILQUANTITY = ?, COUNTLOSS = ?, INVENTORY = ?, INVOICELINENUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SOILTICKETLINE_ID = ?";
        LOAD = "select SOILTICKETLINE_ID, ABUSED, ABUSEDTYPED, CLEANRETURN, COUNTABUSED, COUNTCLEANRETURN, COUNTCONVERTED, COUNTHEAVYSOIL, COUNTKEYPAD, COUNTLIGHTFRAME, COUNTED, COUNTEDTYPED, DELAYEDEVENEXCHANGE, FINISHINGMETHOD_ID, HEAVYSOIL, PRODUCT_ID, REJECTEDTYPED, SHORTAGETYPED, SIZEDEFINITION_ID, UNRELATEDLOAN, SOILTICKET_ID, AUTOSOILQUANTITY, COUNTLOSS, INVENTORY, INVOICELINENUMBER, SYSTEMUSER_ID, TIMESTAMP from SOILTICKETLINE where SOILTICKETLINE_ID = ?";
        REMOVE = "delete from SOILTICKETLINE where SOILTICKETLINE_ID = ?";
        LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from SOILTICKETLINE where SOILTICKETLINE_ID = ? for update";
    }

    /**
     * The key comes from getTableNextID, is set on obj and is bound at 1; the other 26 columns
     * follow from 2.
     */
    public long create(Connection conn, PreparedStatement stmt, SoilTicketLine obj, long sysUserID) throws Exception {
        long id = getTableNextID(conn, "SOILTICKETLINE");
        obj.setID(id);
        stmt.setLong(1, id);
        bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    public void store(Connection conn, PreparedStatement stmt, SoilTicketLine obj, long sysUserID) throws Exception {
        // STORE has the 26 columns first, so binding from 1 returns 27, the key's index in the
        // where clause.
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * Binds the columns after the key, in the order of CREATE and STORE; returns the next index.
     */
    private int bindFields(PreparedStatement stmt, SoilTicketLine obj, int idx, long sysUserID) throws SQLException {
        // The helper must bind exactly ABUSED through UNRELATEDLOAN, in that order, and return the
        // next index, so that SOILTICKET_ID lands on its own parameter.
        idx = SoilLinePDHelper.bindSoilLine(stmt, obj, idx);
        // A line without a ticket gets NULL. PDSoilTicket sets the ticket on each line before it
        // writes the line.
        if (obj.getSoilTicket() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getSoilTicket().getID());
        }
        stmt.setInt(idx++, obj.getAutoSoilQuantity());
        stmt.setInt(idx++, obj.getCountLoss());
        stmt.setInt(idx++, obj.getInventory());
        stmt.setInt(idx++, obj.getInvoiceLineNumber());
        // The writing user and the current time go into every insert and update.
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, SoilTicketLine obj) throws Exception {
        ResultSet rs = null;
        try {
            // Column 1 of the row is the key, so reading starts at 2.
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            readFields(rs, obj, 2);
        } finally {
            DbUtils.close(rs);
        }
    }

    /** Reads the columns after the key from idx on, in the order of LOAD; returns the next index. */
    private int readFields(ResultSet rs, SoilTicketLine obj, int idx) throws SQLException {
        // Reads the shared columns in the order the helper binds them, so readFields and
        // bindFields must change together.
        idx = SoilLinePDHelper.readSoilLine(rs, obj, idx);
        // wasNull tells a NULL ticket key apart from key 0. The ticket built here holds only its
        // key.
        long soilTicketID = rs.getLong(idx++);
        obj.setSoilTicket(rs.wasNull() ? null : new SoilTicket(soilTicketID));
        obj.setAutoSoilQuantity(rs.getInt(idx++));
        obj.setCountLoss(rs.getInt(idx++));
        obj.setInventory(rs.getInt(idx++));
        obj.setInvoiceLineNumber(rs.getInt(idx++));
        obj.setSystemUserID(rs.getLong(idx++));
        obj.setTimestamp(rs.getTimestamp(idx++));
        return idx;
    }

    // ------------------------------------------------------------------------------------------


    /** The records whose keys the query selects (first column), each loaded. */
    private java.util.ArrayList<SoilTicketLine> load(Transaction trans, String sql, Object... params) throws ServerArchipelException {
        java.util.ArrayList<SoilTicketLine> list = new java.util.ArrayList<SoilTicketLine>();
        // Keys are collected first, then each line is loaded with its own query.
        for (Long id : StatementPDHelper.selectLongs(trans, sql, params)) {
            SoilTicketLine obj = new SoilTicketLine(id);
            loadInfo(trans, obj);
            list.add(obj);
        }
        return list;
    }

    /** The customer's soil ticket lines of the product and size move from one finishing method to the other; returns the lines changed. */
    public java.util.ArrayList changeFinishingMethod(Transaction trans, long customerID, long productID, long sizeID, long oldFinishingMethodID,
            long newFinishingMethodID, long routeControlID) throws ServerArchipelException {
        // All five conditions must match, the route control included, and the lines are loaded in
        // full before any update.
        java.util.ArrayList<SoilTicketLine> lines = load(trans, "select L.SOILTICKETLINE_ID from SOILTICKETLINE L, SOILTICKET T where T.SOILTICKET_ID = L.SOILTICKET_ID "
                + "and T.CUSTOMER_ID = ? and L.PRODUCT_ID = ? and L.SIZEDEFINITION_ID = ? and L.FINISHINGMETHOD_ID = ? and T.ROUTECONTROL_ID = ?",
                customerID, productID, sizeID, oldFinishingMethodID, routeControlID);
        // One update per line by key. The returned objects were read before the update, so they
        // still hold the old finishing method.
        for (SoilTicketLine line : lines) {
            StatementPDHelper.update(trans, "update SOILTICKETLINE set FINISHINGMETHOD_ID = ? where SOILTICKETLINE_ID = ?", newFinishingMethodID, line.getID());
        }
        return lines;
    }

    /**
     * The reasonability of the counted soil of the customer's product: the average and the largest of
     * the earlier counts of the product beside the current count.
     */
    public obvatia.bl.billing.SoilReasonability getSoilReasonability(Transaction aTrans, long customerID, long productID, long sizeID, long finishingMethodID,
            long soilTicketID, int counted) throws ServerArchipelException {
        obvatia.bl.billing.SoilReasonability sr = new obvatia.bl.billing.SoilReasonability();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Counts of the same customer, product, size and finishing method on every other
            // ticket; the given ticket is left out by its key.
            stmt = aTrans.getConnection().prepareStatement("select avg(L.COUNTED), min(L.COUNTED), max(L.COUNTED) from SOILTICKETLINE L, SOILTICKET T "
                    + "where T.SOILTICKET_ID = L.SOILTICKET_ID and T.CUSTOMER_ID = ? and L.PRODUCT_ID = ? and L.SIZEDEFINITION_ID = ? and L.FINISHINGMETHOD_ID = ? "
                    + "and T.SOILTICKET_ID <> ?");
            stmt.setLong(1, customerID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeID);
            stmt.setLong(4, finishingMethodID);
            stmt.setLong(5, soilTicketID);
            rs = stmt.executeQuery();
            // An aggregate without group by returns one row even with no match, and its NULLs read
            // as 0. So with no earlier tickets both values are 0. With earlier counts 10, 20 and
            // 30, the average is 20.0 and the largest 30.
            if (rs.next()) {
                sr.setSoilAverage(rs.getDouble(1));
                // pickupQty1 takes column 3, the largest earlier count.
                sr.setPickupQty1(rs.getLong(3));
            }
            sr.setCurrentQty(counted);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // Closes the result set and the statement opened here, on success or failure.
            DbUtils.close(rs, stmt);
        }
        return sr;
    }

    /** The lines of the soil ticket, with what their grid shows of product, size and finishing method. */
    public java.util.ArrayList loadAll(Transaction trans, long soilTicketID) throws ServerArchipelException {
        // Lines are ordered by invoice line number.
        java.util.ArrayList<SoilTicketLine> lines = load(trans, "select SOILTICKETLINE_ID from SOILTICKETLINE where SOILTICKET_ID = ? order by INVOICELINENUMBER", soilTicketID);
        for (SoilTicketLine line : lines) {
            // One further lookup per line, with texts in the session's current language.
            SoilLinePDHelper.loadDisplayInfo(trans, line, "SOILTICKETLINE", getSession().getCurrentLanguage().getID());
        }
        return lines;
    }
}
