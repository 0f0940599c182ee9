/*
 * Maps a customer's own version of a special charge to CUSTOMERSPECIALCHARGE, whose rows are keyed
 * by customer and special charge together. The object's ID doubles as the special charge ID, and
 * its descriptions are read from SPECIALCHARGE_DESC under that same ID. Because of the two-part
 * key, loadInfo and store need the object's customer set, and the list loader sets it before each
 * load. storeAll replaces a customer's whole set of charges. When the customer has no own charge
 * for a code, getCustomerSpecialChargeMinMaxSpecificOrDefault copies a general SPECIALCHARGE
 * record into an unsaved customer charge. The loadAll overloads chain into one another, each
 * adding at most one option.
 */
package obvatia.dal.billing;

import obvatia.dal.customer.StatementPDHelper;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.billing.CustomerSpecialCharge;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * CustomerSpecialCharge records (CUSTOMERSPECIALCHARGE): a customer's copy of a special charge, keyed by the customer
 * and the special charge. The object's ID is that of its special charge (the invoice runs match it against the
 * special charges of invoice line types and products), its descriptions those of the special charge.
 *
 * @see obvatia.dal.billing.IPDCustomerSpecialCharge
 */
@Repository
public final class PDCustomerSpecialCharge extends PersistenceDelegate<CustomerSpecialCharge> implements IPDCustomerSpecialCharge {
    /**
     * Descriptions are keyed by the special charge ID, so a customer's charge shows the same
     * descriptions as its special charge; no method in this class writes them.
     */
    private final DescriptionObjectPDHelper pdDescriptionObject = new DescriptionObjectPDHelper("SPECIALCHARGE_DESC");

    public PDCustomerSpecialCharge() {
        // TABLENAME_ID names the special charge column. STORE and LOAD find a row by CUSTOMER_ID
        // plus SPECIALCHARGE_ID.
        TABLENAME = "CUSTOMERSPECIALCHARGE";
        TABLENAME_ID = "SPECIALCHARGE_ID";
        TABLE_FIELDS = "code, fixedamount, frequency, hasmaxim, hasminim, includeininvoiceminimum, maxinvoiceamount, maximumamount, mininvoiceamount, minimumamount, newamount, newpercentage, oldamount, oldpercentage, startdate, specialcharge_id, businessunit_id, customer_id, systemuser_id, timestamp";
        // The insert writes all twenty columns, SPECIALCHARGE_ID among them, so create binds from
        // parameter 1 with no separate key.
        CREATE = "insert into CUSTOMERSPECIALCHARGE (CODE, FIXEDAMOUNT, FREQUENCY, HASMAXIM, HASMINIM, INCLUDEININVOICEMINIMUM, MAXINVOICEAMOUNT, MAXIMUMAMOUNT, MININVOICEAMOUNT, MINIMUMAMOUNT, NEWAMOUNT, NEWPERCENTAGE, OLDAMOUNT, OLDPERCENTAGE, STARTDATE, SPECIALCHARGE_ID, BUSINESSUNIT_ID, CUSTOMER_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        STORE = "update CUSTOMERSPECIALCHARGE set CODE = ?, FIXEDAMOUNT = ?, FREQUENCY = ?, HASMAXIM = ?, HASMINIM = ?, INCLUDEININVOICEMINIMUM = ?, MAXINVOICEAMOUNT = ?, MAXIMUMAMOUNT = ?, MININVOICEAMOUNT = ?, MINIMUMAMOUNT = ?, NEWAMOUNT = ?, NEWPERCENTAGE = ?, OLDAMOUNT = ?, OLDPERCENTAGE = ?, STARTDATE = ?, SPECIALCHARGE_ID = ?, BUSINESSUNIT_ID = ?, CUSTOMER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ? and SPECIALCHARGE_ID = ?";
        // SPECIALCHARGE_ID appears twice. Column 1 stands for the key, and readFields reads column
        // 17 as the special charge reference.
        LOAD = "select SPECIALCHARGE_ID, CODE, FIXEDAMOUNT, FREQUENCY, HASMAXIM, HASMINIM, INCLUDEININVOICEMINIMUM, MAXINVOICEAMOUNT, MAXIMUMAMOUNT, MININVOICEAMOUNT, MINIMUMAMOUNT, NEWAMOUNT, NEWPERCENTAGE, OLDAMOUNT, OLDPERCENTAGE, STARTDATE, SPECIALCHARGE_ID, BUSINESSUNIT_ID, CUSTOMER_ID, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERSPECIALCHARGE where CUSTOMER_ID = ? and SPECIALCHARGE_ID = ?";
    }

    public long create(Connection conn, PreparedStatement stmt, CustomerSpecialCharge obj, long sysUserID) throws Exception {
        // No new key is generated; the ID is copied from the special charge. Without a special
        // charge the object keeps whatever ID it had, and the SPECIALCHARGE_ID column is written
        // as NULL.
        if (obj.getSpecialCharge() != null) {
            obj.setID(obj.getSpecialCharge().getID());
        }
        bindFields(stmt, obj, 1, sysUserID);
        stmt.executeUpdate();
        // Returns the special charge ID, not a generated one.
        return obj.getID();
    }

    public void store(Connection conn, PreparedStatement stmt, CustomerSpecialCharge obj, long sysUserID) throws Exception {
        // The twenty fields take parameters 1 to 20, and 21 and 22 bind CUSTOMER_ID and
        // SPECIALCHARGE_ID for the where clause. The customer must be set, or
        // getCustomer().getID() fails.
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx++, obj.getCustomer().getID());
        // The where clause uses the object's ID while the set clause writes its special charge's
        // ID; the two agree when create has copied one into the other.
        stmt.setLong(idx, obj.getID());
        // No row for the customer and ID is reported as NO_DATA_FOUND.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * Binds the columns after the key, in the order of CREATE and STORE; returns the next index.
     */
    private int bindFields(PreparedStatement stmt, CustomerSpecialCharge obj, int idx, long sysUserID) throws SQLException {
        stmt.setString(idx++, obj.getCode());
        // Booleans are stored as Y or N, and readFields treats anything but Y, NULL included, as
        // false.
        stmt.setString(idx++, obj.isFixedAmount() ? "Y" : "N");
        stmt.setInt(idx++, obj.getFrequency());
        stmt.setString(idx++, obj.isHasMaxim() ? "Y" : "N");
        stmt.setString(idx++, obj.isHasMinim() ? "Y" : "N");
        stmt.setString(idx++, obj.isIncludeInInvoiceMinimum() ? "Y" : "N");
        // Amounts are written as held, so a -999 that readFields set for a NULL invoice limit is
        // written back as -999, not as NULL.
        stmt.setDouble(idx++, obj.getMaxInvoiceAmount());
        stmt.setDouble(idx++, obj.getMaximumAmount());
        stmt.setDouble(idx++, obj.getMinInvoiceAmount());
        stmt.setDouble(idx++, obj.getMinimumAmount());
        stmt.setDouble(idx++, obj.getNewAmount());
        stmt.setDouble(idx++, obj.getNewPercentage());
        stmt.setDouble(idx++, obj.getOldAmount());
        stmt.setDouble(idx++, obj.getOldPercentage());
        stmt.setDate(idx++, obj.getStartDate());
        if (obj.getSpecialCharge() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getSpecialCharge().getID());
        }
        if (obj.getBusinessUnit() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getBusinessUnit().getID());
        }
        if (obj.getCustomer() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getCustomer().getID());
        }
        // The user is the caller's and the timestamp is the binding time, not the object's values.
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, CustomerSpecialCharge obj) throws Exception {
        ResultSet rs = null;
        try {
            // The customer must be set beforehand, since it is half of the key.
            stmt.setLong(1, obj.getCustomer().getID());
            stmt.setLong(2, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            // Column 1 repeats the ID, so reading starts at CODE in column 2.
            readFields(rs, obj, 2);
            // Descriptions are loaded on the same connection after the row, under the special
            // charge ID.
            obj.setAllDescriptions(pdDescriptionObject.loadDescriptions(conn, obj.getID()));
        } finally {
            DbUtils.close(rs);
        }
    }

    /** Reads the columns after the key from idx on, in the order of LOAD; returns the next index. */
    private int readFields(ResultSet rs, CustomerSpecialCharge obj, int idx) throws SQLException {
        obj.setCode(rs.getString(idx++));
        obj.setFixedAmount("Y".equals(rs.getString(idx++)));
        obj.setFrequency(rs.getInt(idx++));
        obj.setHasMaxim("Y".equals(rs.getString(idx++)));
        obj.setHasMinim("Y".equals(rs.getString(idx++)));
        obj.setIncludeInInvoiceMinimum("Y".equals(rs.getString(idx++)));
        obj.setMaxInvoiceAmount(rs.getDouble(idx++));
        // getDouble returns 0 for NULL, so wasNull keeps an unset invoice limit apart from a limit
        // of 0. Only these two limits get this treatment; other NULL amounts read as 0.
        if (rs.wasNull()) {
            obj.setMaxInvoiceAmount(-999); // not set
        }
        obj.setMaximumAmount(rs.getDouble(idx++));
        obj.setMinInvoiceAmount(rs.getDouble(idx++));
        if (rs.wasNull()) {
            obj.setMinInvoiceAmount(-999); // not set
        }
        obj.setMinimumAmount(rs.getDouble(idx++));
        obj.setNewAmount(rs.getDouble(idx++));
        obj.setNewPercentage(rs.getDouble(idx++));
        obj.setOldAmount(rs.getDouble(idx++));
        obj.setOldPercentage(rs.getDouble(idx++));
        obj.setStartDate(rs.getDate(idx++));
        // Column 17 is the second SPECIALCHARGE_ID, and wasNull keeps a NULL from becoming a
        // special charge with ID 0.
        long specialChargeID = rs.getLong(idx++);
        obj.setSpecialCharge(rs.wasNull() ? null : new SpecialCharge(specialChargeID));
        long businessUnitID = rs.getLong(idx++);
        obj.setBusinessUnit(rs.wasNull() ? null : new BusinessUnit(businessUnitID));
        long customerID = rs.getLong(idx++);
        obj.setCustomer(rs.wasNull() ? null : new Customer(customerID));
        obj.setSystemUserID(rs.getLong(idx++));
        obj.setTimestamp(rs.getTimestamp(idx++));
        return idx;
    }

    // ------------------------------------------------------------------------------------------


    /** The customer's charges whose special charges the query selects (first column), each loaded. */
    private java.util.ArrayList<CustomerSpecialCharge> load(Transaction trans, long customerID, String sql, Object... params) throws ServerArchipelException {
        java.util.ArrayList<CustomerSpecialCharge> list = new java.util.ArrayList<CustomerSpecialCharge>();
        // One query selects the IDs, and each charge then costs its own load plus a description
        // query.
        for (Long id : StatementPDHelper.selectLongs(trans, sql, params)) {
            CustomerSpecialCharge obj = new CustomerSpecialCharge(id);
            // The customer is set before loadInfo because the load key needs it.
            obj.setCustomer(new Customer(customerID));
            loadInfo(trans, obj);
            list.add(obj);
        }
        return list;
    }

    private CustomerSpecialCharge first(java.util.ArrayList<CustomerSpecialCharge> l) {
        return l.isEmpty() ? null : l.get(0);
    }

    /** The customer's charge of the code. */
    public CustomerSpecialCharge getCustomerSpecialCharge(Transaction trans, long customerID, String invoiceLineCode) throws ServerArchipelException {
        // If several charges share the code, the first one returned by the database is used, since
        // the query has no order by.
        return first(load(trans, customerID, "select SPECIALCHARGE_ID from CUSTOMERSPECIALCHARGE where CUSTOMER_ID = ? and CODE = ?", customerID, invoiceLineCode));
    }

    /** The customer's charge of the code, else the general charge of the code with its minimum and maximum. */
    public CustomerSpecialCharge getCustomerSpecialChargeMinMaxSpecificOrDefault(Transaction trans, long customerID, String code) throws ServerArchipelException {
        CustomerSpecialCharge csc = getCustomerSpecialCharge(trans, customerID, code);
        if (csc != null) {
            return csc;
        }
        // The fallback takes the first general special charge with the code, again without
        // ordering.
        java.util.ArrayList<Long> general = StatementPDHelper.selectLongs(trans, "select SPECIALCHARGE_ID from SPECIALCHARGE where CODE = ?", code);
        if (general.isEmpty()) {
            return null;
        }
        // The general record is loaded by its own persistence class within the same transaction.
        PDSpecialCharge pdSpecialCharge = new PDSpecialCharge();
        obvatia.bl.billing.SpecialCharge sc = new obvatia.bl.billing.SpecialCharge(general.get(0));
        pdSpecialCharge.loadInfo(trans, sc);
        // The result is built in memory and not stored. Its ID and special charge are the general
        // one's, and its business unit and invoice line types are left unset.
        csc = new CustomerSpecialCharge(sc.getID());
        csc.setCustomer(new obvatia.bl.customer.Customer(customerID));
        csc.setSpecialCharge(sc);
        csc.setAllDescriptions(sc.getAllDescriptions());
        csc.setCode(sc.getCode());
        csc.setFixedAmount(sc.isFixedAmount());
        csc.setFrequency(sc.getFrequency());
        csc.setHasMinim(sc.isHasMinim());
        csc.setHasMaxim(sc.isHasMaxim());
        csc.setMinimumAmount(sc.getMinimumAmount());
        csc.setMaximumAmount(sc.getMaximumAmount());
        csc.setMinInvoiceAmount(sc.getMinInvoiceAmount());
        csc.setMaxInvoiceAmount(sc.getMaxInvoiceAmount());
        csc.setIncludeInInvoiceMinimum(sc.isIncludeInInvoiceMinimum());
        csc.setOldAmount(sc.getOldAmount());
        csc.setNewAmount(sc.getNewAmount());
        csc.setOldPercentage(sc.getOldPercentage());
        csc.setNewPercentage(sc.getNewPercentage());
        csc.setStartDate(sc.getStartDate());
        return csc;
    }

    public boolean hasSpecialInvoiceLineType(Transaction trans, long customerID, long specialChargeID) throws ServerArchipelException {
        // True when any row exists for the customer and special charge, whatever its contents.
        return !StatementPDHelper.selectLongs(trans, "select SPECIALCHARGE_ID from CUSTOMERSPECIALCHARGE where CUSTOMER_ID = ? and SPECIALCHARGE_ID = ?", customerID, specialChargeID).isEmpty();
    }

    public boolean isCustomerSpecialCharge(Transaction trans, long customerID, String code) throws ServerArchipelException {
        // Runs the full load, descriptions included, only to test whether a charge is present.
        return getCustomerSpecialCharge(trans, customerID, code) != null;
    }

    /** The customer's charges, by code. */
    public java.util.ArrayList loadAll(Transaction trans, long customerID) throws ServerArchipelException {
        return load(trans, customerID, "select SPECIALCHARGE_ID from CUSTOMERSPECIALCHARGE where CUSTOMER_ID = ? order by CODE", customerID);
    }

    /**
     * withTaxes (BillingMgr.getAllCustomerSpecialChargesTaxes) asks for the charges whose tax definitions are
     * shown; those are read per charge apart (PDCustomerSpecialChargeTogDef), so it is all the customer's charges
     * either way. A charge whose start date is to come still applies, at its old amount or percentage.
     */
    public java.util.ArrayList loadAll(Transaction trans, long customerID, boolean withTaxes) throws ServerArchipelException {
        return loadAll(trans, customerID);
    }

    /** With onlyPerWeight the charges per weight (frequency 5). */
    public java.util.ArrayList loadAll(Transaction trans, long customerID, boolean withTaxes, boolean onlyPerWeight) throws ServerArchipelException {
        if (!onlyPerWeight) {
            return loadAll(trans, customerID, withTaxes);
        }
        // Only the frequency filter is added; the order by CODE matches the unfiltered list, so
        // both come sorted the same way.
        return load(trans, customerID, "select SPECIALCHARGE_ID from CUSTOMERSPECIALCHARGE where CUSTOMER_ID = ? and FREQUENCY = 5 order by CODE", customerID);
    }

    /**
     * With withInvoiceLineTypes each charge also gets the invoice line types it is defined for
     * (INVOICELINETYPECHARGE), which the invoice run matches the lines against.
     */
    public java.util.ArrayList loadAll(Transaction trans, long customerID, boolean withTaxes, boolean onlyPerWeight, boolean withInvoiceLineTypes) throws ServerArchipelException {
        java.util.ArrayList all = loadAll(trans, customerID, withTaxes, onlyPerWeight);
        if (withInvoiceLineTypes) {
            // Each charge costs one extra query for its invoice line types.
            for (Object o : all) {
                loadInvoiceLineTypes(trans, (CustomerSpecialCharge) o);
            }
        }
        return all;
    }

    private void loadInvoiceLineTypes(Transaction trans, CustomerSpecialCharge csc) throws ServerArchipelException {
        // The list is cleared first so a repeated load does not append duplicates. A charge
        // without a special charge is left with an empty list.
        csc.getInvoiceLineTypes().clear();
        if (csc.getSpecialCharge() != null) {
            for (Long id : StatementPDHelper.selectLongs(trans, "select INVOICELINETYPE_ID from INVOICELINETYPECHARGE where SPECIALCHARGE_ID = ?", csc.getSpecialCharge().getID())) {
                csc.getInvoiceLineTypes().add(new obvatia.bl.billing.InvoiceLineType(id));
            }
        }
    }

    /**
     * The customer's own charges: the callers (all with withDetails true) read the list as the charges the customer was
     * given (the invoice runs: those "on tab special charge of on partner record for a customer"; CustomerForm's
     * Duplicate stores it as the copy's own). The charges are always loaded whole.
     */
    public java.util.ArrayList loadAll(Transaction transaction, long customerID, boolean withTaxes, boolean onlyPerWeight, boolean withInvoiceLineTypes, boolean withDetails)
            throws ServerArchipelException {
        return loadAll(transaction, customerID, withTaxes, onlyPerWeight, withInvoiceLineTypes);
    }

    /** The customer's charges become those of the list. */
    public void storeAll(Transaction trans, long customerID, java.util.ArrayList allSpecialCharges) throws ServerArchipelException {
        // The delete comes first, so a null or empty list leaves the customer with no charges.
        // Everything runs in the caller's transaction, and nothing here commits.
        StatementPDHelper.update(trans, "delete from CUSTOMERSPECIALCHARGE where CUSTOMER_ID = ?", customerID);
        if (allSpecialCharges == null) {
            return;
        }
        for (Object o : allSpecialCharges) {
            CustomerSpecialCharge csc = (CustomerSpecialCharge) o;
            // Each charge is reassigned to this customer, so charges copied from another customer
            // are stored under this one.
            csc.setCustomer(new obvatia.bl.customer.Customer(customerID));
            // create takes each charge's ID from its special charge.
            create(trans, csc);
        }
    }

    /** Removes the customer's charge of the special charge, in a transaction of its own. */
    public void remove(long customerID, long specialChargeID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = obvatia.dal.TransactionManager.getInstance().getTransaction(getSession());
            // Deleting no row is not an error.
            StatementPDHelper.update(trans, "delete from CUSTOMERSPECIALCHARGE where CUSTOMER_ID = ? and SPECIALCHARGE_ID = ?", customerID, specialChargeID);
            // The commit is reached only after the delete succeeded; an exception skips it and
            // goes straight to releasing the transaction.
            trans.commit();
        } finally {
            if (trans != null) {
                obvatia.dal.TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    /** Loads the customer's charge of the special charge (its ID is that of the special charge). */
    public void load(Transaction trans, CustomerSpecialCharge csc, boolean loadDetails) throws ServerArchipelException {
        // loadDetails is not used, and the customer must be set. If no row exists, the object is
        // left as it was, with no NO_DATA_FOUND raised as loadInfo alone would raise.
        if (!hasSpecialInvoiceLineType(trans, csc.getCustomer().getID(), csc.getID())) {
            return;
        }
        loadInfo(trans, csc);
    }
}
