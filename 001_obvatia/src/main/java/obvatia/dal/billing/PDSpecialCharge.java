/*
 * Maps special charges to SPECIALCHARGE rows, with their texts kept in SPECIALCHARGE_DESC by a
 * DescriptionObjectPDHelper, and lists charges for product groups, invoice categories and tax
 * checks. create and store write the row through bindFields and then the descriptions. loadInfo
 * reads the row through readDataIntoObject and then the descriptions. readDataIntoObject is public
 * and starts at a given index, so a query selecting TABLE_FIELDS beside other columns can read a
 * charge from the middle of its row. The list methods fetch keys first and load each charge in
 * full.
 */
package obvatia.dal.billing;

import java.util.ArrayList;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.billing.SpecialCharge;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * @see obvatia.dal.billing.IPDSpecialCharge
 */
@Repository
public final class PDSpecialCharge extends PersistenceDelegate<SpecialCharge> implements IPDSpecialCharge {
    /**
     * Writes and reads the descriptions on the charge's connection, keyed by the charge key.
     */
    private final DescriptionObjectPDHelper pdDescriptionObject = new DescriptionObjectPDHelper("SPECIALCHARGE_DESC");

    public PDSpecialCharge() {
        // qualified, as other delegates select them together with tables of the same column names
        TABLE_FIELDS = "SPECIALCHARGE.SPECIALCHARGE_ID, SPECIALCHARGE.CODE, SPECIALCHARGE.FIXEDAMOUNT, SPECIALCHARGE.FREQUENCY, SPECIALCHARGE.HASMAXIM, "
                + "SPECIALCHARGE.HASMINIM, SPECIALCHARGE.INCLUDEININVOICEMINIMUM, SPECIALCHARGE.MAXINVOICEAMOUNT, SPECIALCHARGE.MAXIMUMAMOUNT, "
                + "SPECIALCHARGE.MININVOICEAMOUNT, SPECIALCHARGE.MINIMUMAMOUNT, SPECIALCHARGE.OLDAMOUNT, SPECIALCHARGE.NEWAMOUNT, "
                + "SPECIALCHARGE.OLDPERCENTAGE, SPECIALCHARGE.NEWPERCENTAGE, SPECIALCHARGE.STARTDATE, SPECIALCHARGE.SYSTEMUSER_ID, SPECIALCHARGE.TIMESTAMP";
        CREATE = "insert into SPECIALCHARGE (SPECIALCHARGE_ID, CODE, FIXEDAMOUNT, FREQUENCY, HASMAXIM, HASMINIM, INCLUDEININVOICEMINIMUM, MAXINVOICEAMOUNT, MAXIMUMAMOUNT, MININVOICEAMOUNT, MINIMUMAMOUNT, OLDAMOUNT, NEWAMOUNT, OLDPERCENTAGE, NEWPERCENTAGE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        STORE = "update SPECIALCHARGE set CODE = ?, FIXEDAMOUNT = ?, FREQUENCY = ?, HASMAXIM = ?, HASMINIM = ?, INCLUDEININVOICEMINIMUM = ?, MAXINVOICEAMOUNT = ?, MAXIMUMAMOUNT = ?, MININVOICEAMOUNT = ?, MINIMUMAMOUNT = ?, OLDAMOUNT = ?, NEWAMOUNT = ?, OLDPERCENTAGE = ?, NEWPERCENTAGE = ?, STARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SPECIALCHARGE_ID = ?";
        LOAD = "select SPECIALCHARGE_ID, CODE, FIXEDAMOUNT, FREQUENCY, HASMAXIM, HASMINIM, INCLUDEININVOICEMINIMUM, MAXINVOICEAMOUNT, MAXIMUMAMOUNT, MININVOICEAMOUNT, MINIMUMAMOUNT, OLDAMOUNT, NEWAMOUNT, OLDPERCENTAGE, NEWPERCENTAGE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP from SPECIALCHARGE where SPECIALCHARGE_ID = ?";
        REMOVE = "delete from SPECIALCHARGE where SPECIALCHARGE_ID = ?";
    }

    public long create(Connection conn, PreparedStatement stmt, SpecialCharge obj, long sysUserID) throws Exception {
        // The key is set on obj before binding. The descriptions are stored after the insert,
        // under that key, so the charge row exists before them.
        long id = getTableNextID(conn, "SPECIALCHARGE");
        obj.setID(id);
        stmt.setLong(1, id);
        int idx = bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        pdDescriptionObject.storeDescriptions(conn, id, sysUserID, obj.getAllDescriptions());
        return id;
    }

    public void store(Connection conn, PreparedStatement stmt, SpecialCharge obj, long sysUserID) throws Exception {
        // The 17 columns bound from 1 return 18, the key's index in STORE's where clause.
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        // Reached only when a row was updated; for a missing charge the code throws above and
        // writes no descriptions.
        pdDescriptionObject.storeDescriptions(conn, obj.getID(), sysUserID, obj.getAllDescriptions());
    }

    /**
     * Binds the columns after the key, in the order of CREATE and STORE; returns the next index.
     */
    private int bindFields(PreparedStatement stmt, SpecialCharge obj, int idx, long sysUserID) throws SQLException {
        stmt.setString(idx++, obj.getCode());
        // Flags are stored as Y or N; reading treats anything but Y as false.
        stmt.setString(idx++, obj.isFixedAmount() ? "Y" : "N");
        stmt.setInt(idx++, obj.getFrequency());
        stmt.setString(idx++, obj.isHasMaxim() ? "Y" : "N");
        stmt.setString(idx++, obj.isHasMinim() ? "Y" : "N");
        stmt.setString(idx++, obj.isIncludeInInvoiceMinimum() ? "Y" : "N");
        // Amounts are written as plain doubles, so none of them is written as NULL.
        stmt.setDouble(idx++, obj.getMaxInvoiceAmount());
        stmt.setDouble(idx++, obj.getMaximumAmount());
        stmt.setDouble(idx++, obj.getMinInvoiceAmount());
        stmt.setDouble(idx++, obj.getMinimumAmount());
        stmt.setDouble(idx++, obj.getOldAmount());
        stmt.setDouble(idx++, obj.getNewAmount());
        stmt.setDouble(idx++, obj.getOldPercentage());
        stmt.setDouble(idx++, obj.getNewPercentage());
        stmt.setDate(idx++, obj.getStartDate());
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, SpecialCharge obj) throws Exception {
        ResultSet rs = null;
        try {
            // Column 1 is the key, so the row is read from 2.
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            readDataIntoObject(rs, obj, 2);
            // Descriptions load while the result set is still open, on the same connection.
            obj.setAllDescriptions(pdDescriptionObject.loadDescriptions(conn, obj.getID()));
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Reads the columns of TABLE_FIELDS after the key, from idx on; returns the index of the next
     * column.
     */
    public int readDataIntoObject(ResultSet rs, SpecialCharge obj, int idx) throws ServerArchipelException {
        try {
            obj.setCode(rs.getString(idx++));
            obj.setFixedAmount("Y".equals(rs.getString(idx++)));
            obj.setFrequency(rs.getInt(idx++));
            obj.setHasMaxim("Y".equals(rs.getString(idx++)));
            obj.setHasMinim("Y".equals(rs.getString(idx++)));
            obj.setIncludeInInvoiceMinimum("Y".equals(rs.getString(idx++)));
            obj.setMaxInvoiceAmount(rs.getDouble(idx++));
            // getDouble gives 0 for NULL, so wasNull, checked right after, separates an unset
            // invoice limit from a real 0. Only the two invoice-amount limits do this; the other
            // amounts read NULL as 0.
            if (rs.wasNull()) {
                obj.setMaxInvoiceAmount(-999); // not set
            }
            obj.setMaximumAmount(rs.getDouble(idx++));
            obj.setMinInvoiceAmount(rs.getDouble(idx++));
            if (rs.wasNull()) {
                obj.setMinInvoiceAmount(-999); // not set
            }
            obj.setMinimumAmount(rs.getDouble(idx++));
            obj.setOldAmount(rs.getDouble(idx++));
            obj.setNewAmount(rs.getDouble(idx++));
            obj.setOldPercentage(rs.getDouble(idx++));
            obj.setNewPercentage(rs.getDouble(idx++));
            obj.setStartDate(rs.getDate(idx++));
            obj.setSystemUserID(rs.getLong(idx++));
            obj.setTimestamp(rs.getTimestamp(idx++));
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        }
        return idx;
    }

    /** The special charges whose keys the query selects (first column), each loaded. */
    private ArrayList loadSpecialCharges(Transaction trans, String sql, Object... params) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList ids = new ArrayList();
        ArrayList charges = new ArrayList();
        try {
            stmt = trans.getConnection().prepareStatement(sql);
            for (int i = 0; i < params.length; i++) {
                // Parameters are bound in order with setObject, one per placeholder.
                stmt.setObject(i + 1, params[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                ids.add(Long.valueOf(rs.getLong(1)));
            }
            // The key cursor is closed before the loads, so this method's statement is not left
            // open while loadInfo runs its own. Setting both to null keeps finally from closing
            // them again.
            DbUtils.close(rs, stmt);
            rs = null;
            stmt = null;
            for (Object id : ids) {
                SpecialCharge sc = new SpecialCharge(((Long) id).longValue());
                loadInfo(trans, sc);
                charges.add(sc);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return charges;
    }

    /** The special charges linked to the product group and finishing method. */
    public ArrayList getAllPGFMSpecialCharges(Transaction trans, long productGroupID, long finMethodID) throws ServerArchipelException {
        // Charges are linked through PRODUCTGROUPFMSPECIALCHARGE and ordered by the charge's code.
        return loadSpecialCharges(trans, "select L.SPECIALCHARGE_ID from PRODUCTGROUPFMSPECIALCHARGE L, SPECIALCHARGE S "
                + "where L.SPECIALCHARGE_ID = S.SPECIALCHARGE_ID and L.PRODUCTGROUP_ID = ? and L.FINISHINGMETHOD_ID = ? order by S.CODE",
                productGroupID, finMethodID);
    }

    /** The charges a client invoice category can carry: the fixed amount ones (a category charge is an amount). */
    public ArrayList getAllSpecialChargesForClientInvoiceCategory(Transaction trans) throws ServerArchipelException {
        // Matches the Y that bindFields writes for a fixed amount.
        return loadSpecialCharges(trans, "select SPECIALCHARGE_ID from SPECIALCHARGE where FIXEDAMOUNT = 'Y' order by CODE");
    }

    /**
     * The number of customers with a turnover group definition for the special charge whose turnover
     * group has another tax than the new one.
     */
    public long getNoOfCustGDefTaxChangedForSpecialCharge(Transaction trans, long specialChargeID, long newTaxID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // nvl turns a turnover group without a tax group into -1, so such a group differs from
            // any real new tax. distinct counts each customer once, however many definitions it
            // has. With new tax 5, customer A with groups of tax 5 and 7 and customer B with a
            // group of no tax, the result is 2.
            stmt = trans.getConnection().prepareStatement("select count(distinct A.CUSTOMER_ID) from CUSTOMERSPECIALCHARGETOGDEF A, TURNOVERGROUP B "
                    + "where A.TURNOVERGROUP_ID = B.TURNOVERGROUP_ID and A.SPECIALCHARGE_ID = ? and nvl(B.TAXGROUP_ID, -1) <> ?");
            stmt.setLong(1, specialChargeID);
            stmt.setLong(2, newTaxID);
            rs = stmt.executeQuery();
            // A count query always returns one row, so the 0 branch applies only if it does not.
            return rs.next() ? rs.getLong(1) : 0;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only after an exception that the handler returned from instead of throwing.
        return 0;
    }
}
