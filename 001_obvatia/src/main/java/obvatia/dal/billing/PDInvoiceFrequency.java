/*
 * Maps InvoiceFrequency objects to INVOICEFREQUENCY rows together with their descriptions, which a
 * DescriptionObjectPDHelper keeps in INVOICEFREQUENCY_DESC under the frequency's key. create and
 * store first write the row through the shared bindFields and then the descriptions. loadInfo
 * reads the columns through readFields and then loads the descriptions, so the row and its
 * descriptions always move together. getInvoiceFrequencyForPLPC answers one lookup from a
 * customer's frequency.
 */
package obvatia.dal.billing;

import obvatia.dal.customer.StatementPDHelper;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * InvoiceFrequency records (INVOICEFREQUENCY).
 *
 * @see obvatia.dal.billing.IPDInvoiceFrequency
 */
@Repository
public final class PDInvoiceFrequency extends PersistenceDelegate<InvoiceFrequency> implements IPDInvoiceFrequency {
    /**
     * One helper per instance, tied to the description table by name. Every description write and
     * load goes through it with the frequency's key.
     */
    private final DescriptionObjectPDHelper pdDescriptionObject = new DescriptionObjectPDHelper("INVOICEFREQUENCY_DESC");

    public PDInvoiceFrequency() {
        TABLENAME = "INVOICEFREQUENCY";
        TABLENAME_ID = "INVOICEFREQUENCY_ID";
        TABLE_FIELDS = "invoicefrequency_id, custlanguagedescription, factorydescription, invoicefrequencynumber, monthly, pricefrequencynumber, weekly, systemuser_id, timestamp";
        CREATE = "insert into INVOICEFREQUENCY (INVOICEFREQUENCY_ID, CUSTLANGUAGEDESCRIPTION, FACTORYDESCRIPTION, INVOICEFREQUENCYNUMBER, MONTHLY, PRICEFREQUENCYNUMBER, WEEKLY, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?)";
        STORE = "update INVOICEFREQUENCY set CUSTLANGUAGEDESCRIPTION = ?, FACTORYDESCRIPTION = ?, INVOICEFREQUENCYNUMBER = ?, MONTHLY = ?, PRICEFREQUENCYNUMBER = ?, WEEKLY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICEFREQUENCY_ID = ?";
        LOAD = "select INVOICEFREQUENCY_ID, CUSTLANGUAGEDESCRIPTION, FACTORYDESCRIPTION, INVOICEFREQUENCYNUMBER, MONTHLY, PRICEFREQUENCYNUMBER, WEEKLY, SYSTEMUSER_ID, TIMESTAMP from INVOICEFREQUENCY where INVOICEFREQUENCY_ID = ?";
        REMOVE = "delete from INVOICEFREQUENCY where INVOICEFREQUENCY_ID = ?";
        LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from INVOICEFREQUENCY where INVOICEFREQUENCY_ID = ? for update";
    }

    public long create(Connection conn, PreparedStatement stmt, InvoiceFrequency obj, long sysUserID) throws Exception {
        // The descriptions are stored under the key, so the insert has to run before
        // storeDescriptions.
        long id = getTableNextID(conn, "INVOICEFREQUENCY");
        obj.setID(id);
        stmt.setLong(1, id);
        bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        pdDescriptionObject.storeDescriptions(conn, id, sysUserID, obj.getAllDescriptions());
        return id;
    }

    public void store(Connection conn, PreparedStatement stmt, InvoiceFrequency obj, long sysUserID) throws Exception {
        // The fields fill placeholders 1 to 8, and the returned 9 binds the key.
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        // Descriptions are written only after the update found the row. A missing row throws
        // before any description is touched.
        pdDescriptionObject.storeDescriptions(conn, obj.getID(), sysUserID, obj.getAllDescriptions());
    }

    /**
     * Binds the columns after the key, in the order of CREATE and STORE; returns the next index.
     */
    private int bindFields(PreparedStatement stmt, InvoiceFrequency obj, int idx, long sysUserID) throws SQLException {
        // Example: started at 2 (create), the eight values fill placeholders 2 to 9 and 10 is
        // returned; started at 1 (store), they fill 1 to 8 and 9 is returned.
        stmt.setString(idx++, obj.getCustLanguageDescription());
        stmt.setString(idx++, obj.getFactoryDescription());
        stmt.setInt(idx++, obj.getInvoiceFrequencyNumber());
        // The flags are stored as "Y" or "N". readFields turns anything but "Y", NULL included,
        // back into false.
        stmt.setString(idx++, obj.isMonthly() ? "Y" : "N");
        stmt.setInt(idx++, obj.getPriceFrequencyNumber());
        stmt.setString(idx++, obj.isWeekly() ? "Y" : "N");
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, InvoiceFrequency obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            readFields(rs, obj, 2);
            // Descriptions are loaded with a separate call on the same connection, after the row's
            // columns are read and before finally closes the result set.
            obj.setAllDescriptions(pdDescriptionObject.loadDescriptions(conn, obj.getID()));
        } finally {
            DbUtils.close(rs);
        }
    }

    /** Reads the columns after the key from idx on, in the order of LOAD; returns the next index. */
    private int readFields(ResultSet rs, InvoiceFrequency obj, int idx) throws SQLException {
        // Reading starts at 2 because column 1 of LOAD is the key. Numeric columns read as 0 when
        // NULL.
        obj.setCustLanguageDescription(rs.getString(idx++));
        obj.setFactoryDescription(rs.getString(idx++));
        obj.setInvoiceFrequencyNumber(rs.getInt(idx++));
        obj.setMonthly("Y".equals(rs.getString(idx++)));
        obj.setPriceFrequencyNumber(rs.getInt(idx++));
        obj.setWeekly("Y".equals(rs.getString(idx++)));
        obj.setSystemUserID(rs.getLong(idx++));
        obj.setTimestamp(rs.getTimestamp(idx++));
        return idx;
    }

    // ------------------------------------------------------------------------------------------


    /** The number of the invoice frequency the customer's activity of the product list line is invoiced with; 0 without. */
    public int getInvoiceFrequencyForPLPC(Transaction trans, long customerID, long plpcID) throws ServerArchipelException {
        // The customer's own INVOICEFREQUENCY_ID decides; the join to the frequency row supplies
        // its number.
        java.util.ArrayList<Long> l = StatementPDHelper.selectLongs(trans, "select F.INVOICEFREQUENCYNUMBER from INVOICEFREQUENCY F, CUSTOMER C where C.INVOICEFREQUENCY_ID = F.INVOICEFREQUENCY_ID "
                + "and C.CUSTOMER_ID = ?", customerID);
        // No customer, or no frequency linked to it, gives an empty list and so 0. Otherwise the
        // first value is returned.
        return l.isEmpty() ? 0 : l.get(0).intValue();
    }
}
