/*
 * Maps InvoiceAppendix objects to INVOICEAPPENDIX rows and answers the queries that decide which
 * appendixes an invoice or customer gets. create, store and loadInfo work on statements whose
 * parameter and column order follow the SQL set in the constructor. They share bindFields and
 * readFields, so that order is kept in one place. Each check method runs one query through
 * StatementPDHelper: exists turns any returned key into true, and load turns a key query into
 * loaded objects, with one loadInfo per key.
 */
package obvatia.dal.billing;

import obvatia.dal.customer.StatementPDHelper;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import obvatia.bl.billing.InvoiceAppendix;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * InvoiceAppendix records (INVOICEAPPENDIX).
 *
 * @see obvatia.dal.billing.IPDInvoiceAppendix
 */
@Repository
public final class PDInvoiceAppendix extends PersistenceDelegate<InvoiceAppendix> implements IPDInvoiceAppendix {

    /**
     * Fills the inherited SQL strings. LOCK_AND_GET_UPD_INFO reads SYSTEMUSER_ID and TIMESTAMP
     * under a row lock, and those are the two columns bindFields rewrites on every create and
     * store.
     */
    public PDInvoiceAppendix() {
        TABLENAME = "INVOICEAPPENDIX";
        TABLENAME_ID = "INVOICEAPPENDIX_ID";
        TABLE_FIELDS = "invoiceappendix_id, invoiceappendixtype, reporttype, systemuser_id, timestamp";
        CREATE = "insert into INVOICEAPPENDIX (INVOICEAPPENDIX_ID, INVOICEAPPENDIXTYPE, REPORTTYPE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)";
        STORE = "update INVOICEAPPENDIX set INVOICEAPPENDIXTYPE = ?, REPORTTYPE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICEAPPENDIX_ID = ?";
        LOAD = "select INVOICEAPPENDIX_ID, INVOICEAPPENDIXTYPE, REPORTTYPE, SYSTEMUSER_ID, TIMESTAMP from INVOICEAPPENDIX where INVOICEAPPENDIX_ID = ?";
        REMOVE = "delete from INVOICEAPPENDIX where INVOICEAPPENDIX_ID = ?";
        LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from INVOICEAPPENDIX where INVOICEAPPENDIX_ID = ? for update";
    }

    /**
     * The key comes from getTableNextID and is set on obj before the insert runs, so obj still
     * carries it if executeUpdate then fails. The key takes placeholder 1 and the fields follow
     * from 2.
     */
    public long create(Connection conn, PreparedStatement stmt, InvoiceAppendix obj, long sysUserID) throws Exception {
        long id = getTableNextID(conn, "INVOICEAPPENDIX");
        obj.setID(id);
        stmt.setLong(1, id);
        bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    /**
     * The fields take placeholders 1 to 4, and the returned 5 binds the key of the where clause.
     * When no row is updated, no row has that key, and this is reported as NO_DATA_FOUND.
     */
    public void store(Connection conn, PreparedStatement stmt, InvoiceAppendix obj, long sysUserID) throws Exception {
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * Binds the columns after the key, in the order of CREATE and STORE; returns the next index.
     */
    private int bindFields(PreparedStatement stmt, InvoiceAppendix obj, int idx, long sysUserID) throws SQLException {
        // Example: started at 2 (create), the four values fill placeholders 2 to 5 and 6 is
        // returned; started at 1 (store), they fill 1 to 4 and 5 is returned. The user and the
        // time stamp come from the caller and the clock, never from obj.
        stmt.setInt(idx++, obj.getInvoiceAppendixType());
        stmt.setInt(idx++, obj.getReportType());
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, InvoiceAppendix obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            // An unknown key ends in SQLException with NO_DATA_FOUND before obj is changed. The
            // result set is closed in finally on both paths.
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            // Reading starts at 2 because column 1 of LOAD is the key, which obj already has.
            readFields(rs, obj, 2);
        } finally {
            DbUtils.close(rs);
        }
    }

    /** Reads the columns after the key from idx on, in the order of LOAD; returns the next index. */
    private int readFields(ResultSet rs, InvoiceAppendix obj, int idx) throws SQLException {
        obj.setInvoiceAppendixType(rs.getInt(idx++));
        obj.setReportType(rs.getInt(idx++));
        // A NULL SYSTEMUSER_ID reads as 0, because getLong gives 0 for SQL NULL.
        obj.setSystemUserID(rs.getLong(idx++));
        obj.setTimestamp(rs.getTimestamp(idx++));
        return idx;
    }

    // ------------------------------------------------------------------------------------------


    /** The records whose keys the query selects (first column), each loaded. */
    private java.util.ArrayList<InvoiceAppendix> load(Transaction trans, String sql, Object... params) throws ServerArchipelException {
        java.util.ArrayList<InvoiceAppendix> list = new java.util.ArrayList<InvoiceAppendix>();
        // All keys come from one query first; each key then costs one loadInfo round trip. The
        // list keeps the order of the query.
        for (Long id : StatementPDHelper.selectLongs(trans, sql, params)) {
            InvoiceAppendix obj = new InvoiceAppendix(id);
            loadInfo(trans, obj);
            list.add(obj);
        }
        return list;
    }

    private boolean exists(Transaction trans, String sql, Object... params) throws ServerArchipelException {
        // Any returned row gives true; the values in the rows are never looked at.
        return !StatementPDHelper.selectLongs(trans, sql, params).isEmpty();
    }

    /** True when the invoice has garment charges (loss, repair or sales lines: types 5, 6 and 7) for the garment charges appendix. */
    public boolean checkAppendixGarmentCharges(Transaction trans, long invHeaderID) throws ServerArchipelException {
        // The line types are matched on INVOICELINETYPE.TYPE through the join, not on the line's
        // own type key, so one matching line is enough.
        return exists(trans, "select IL.INVOICELINE_ID from INVOICELINE IL, INVOICELINETYPE T where T.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID "
                + "and T.TYPE in (5, 6, 7) and IL.INVOICEHEADER_ID = ?", invHeaderID);
    }

    /** The garment charge lines of the invoice: code, description and amount. */
    public ArrayList checkAppendixGarmentCharges(Transaction trans, long invHeaderID, String languageCode) throws ServerArchipelException {
        // Each row is a list of code (String), description (String) and amount (Double), in
        // LINENUMBER order. A NULL amount reads as 0.0.
        ArrayList rows = new ArrayList();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = trans.getConnection().prepareStatement("select IL.CODE, IL.DESCRIPTION, IL.AMOUNT from INVOICELINE IL, INVOICELINETYPE T "
                    + "where T.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID and T.TYPE in (5, 6, 7) and IL.INVOICEHEADER_ID = ? order by IL.LINENUMBER");
            stmt.setLong(1, invHeaderID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                ArrayList row = new ArrayList();
                row.add(rs.getString(1));
                row.add(rs.getString(2));
                row.add(Double.valueOf(rs.getDouble(3)));
                rows.add(row);
            }
        } catch (Exception e) {
            // Errors go to ExceptionHandlerServer.handle; if it returns, the rows read so far are
            // returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return rows;
    }

    /** True when lines of the invoice have additions for the additions appendix. */
    public boolean checkAppendixInvoiceAdditions(Transaction trans, long invHeaderID) throws ServerArchipelException {
        // One addition on any line of the invoice is enough for true.
        return exists(trans, "select A.INVOICELINE_ID from INVOICELINEADDITION A, INVOICELINE IL where IL.INVOICELINE_ID = A.INVOICELINE_ID "
                + "and IL.INVOICEHEADER_ID = ?", invHeaderID);
    }

    public boolean checkAppendixInvoiceAdditionsBNL(Transaction trans, long invHeaderID, String languageCode) throws ServerArchipelException {
        // Gives the same answer as checkAppendixInvoiceAdditions for the invoice.
        return checkAppendixInvoiceAdditions(trans, invHeaderID);
    }

    /** True when wearers of the customer have garments to return (for replacement or a lowered maximum) by the invoice's end. */
    public boolean checkAppendixToBeReturnedGarments(Transaction trans, long customerNumber, String languageCode, long invHeaderId) throws ServerArchipelException {
        // The wearers are found by customer number through CUSTOMER_LINK. nvl makes NULL
        // quantities count as 0, so one positive quantity of the three kinds is enough, and
        // invHeaderId only has to name an existing invoice.
        return exists(trans, "select WI.WEARERINVENTORY_ID from WEARERINVENTORY WI, WEAREREMPLOYMENT WE, CUSTOMER_LINK CL where WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID "
                + "and WE.CUSTOMER_ID = CL.CUSTOMER_LINK_ID and CL.CUSTOMERNUMBER = ? and (nvl(WI.QTYTOBERETURNEDREPLACEMENT, 0) > 0 "
                + "or nvl(WI.QTYTOBERETURNEDDECREASEMAX, 0) > 0 or nvl(WI.QTYTOBERETURNEDDECREASEFREE, 0) > 0) "
                + "and exists (select 1 from INVOICEHEADER IH where IH.INVOICEHEADER_ID = ?)", customerNumber, invHeaderId);
    }

    public ArrayList getCollectionForDirectInvoiceAppendixes(Transaction trans, obvatia.util.SelectionCriteria sc) throws ServerArchipelException {
        // Delegates to the inherited getCollection with the same criteria.
        return getCollection(trans, sc);
    }

    /** The appendixes of the customer of the direct invoice that go with delivery notes (type 2). */
    public ArrayList getDNAppendixesForDirectInvoice(Transaction trans, long invoiceID) throws ServerArchipelException {
        // The customer is the invoice's delivery customer (DELTOCUSTOMER_LINK_ID). Each matching
        // appendix is loaded in full through load.
        return load(trans, "select IA.INVOICEAPPENDIX_ID from INVOICEAPPENDIX IA, INVOICEAPPENDIXPERCUSTOMER IAPC, INVOICEHEADER IH "
                + "where IAPC.INVOICEAPPENDIX_ID = IA.INVOICEAPPENDIX_ID and IAPC.CUSTOMER_ID = IH.DELTOCUSTOMER_LINK_ID and IH.INVOICEHEADER_ID = ? "
                + "and IA.INVOICEAPPENDIXTYPE = 2", invoiceID);
    }

    /** True when the customer has appendixes for sales notes (type 3). */
    public boolean hasInvoiceAppendixesForSalesNote(Transaction trans, long customerCode) throws ServerArchipelException {
        // customerCode is compared with CUSTOMERNUMBER, not with the customer's key.
        return exists(trans, "select IA.INVOICEAPPENDIX_ID from INVOICEAPPENDIX IA, INVOICEAPPENDIXPERCUSTOMER IAPC, CUSTOMER_LINK CL "
                + "where IAPC.INVOICEAPPENDIX_ID = IA.INVOICEAPPENDIX_ID and IAPC.CUSTOMER_ID = CL.CUSTOMER_LINK_ID and CL.CUSTOMERNUMBER = ? "
                + "and IA.INVOICEAPPENDIXTYPE = 3", customerCode);
    }
}
