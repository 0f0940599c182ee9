/*
 * Persists miscellaneous charges billed to a customer link in MISCELLANEOUSCHARGE and attaches
 * them to invoices. create and store bind the same fifteen data columns through bindFields,
 * loadInfo reads them back through readFields, and the column order in CREATE, STORE and LOAD must
 * match both. For invoicing, getNotInvoicedLines lists the open charges of a customer and business
 * unit, loading each by key, and setLinesToInvoiced and setCancelledLinesToInvoiced then link
 * charges to the invoice header. A charge counts as invoiced once its INVOICEHEADER_ID is set,
 * which keeps it out of later open-line lists.
 */
package obvatia.dal.billing;

import obvatia.dal.customer.StatementPDHelper;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.MiscellaneousCharge;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * MiscellaneousCharge records (MISCELLANEOUSCHARGE).
 *
 * @see obvatia.dal.billing.IPDMiscellaneousCharge
 */
@Repository
public final class PDMiscellaneousCharge extends PersistenceDelegate<MiscellaneousCharge> implements IPDMiscellaneousCharge {

    public PDMiscellaneousCharge() {
        TABLENAME = "MISCELLANEOUSCHARGE";
        TABLENAME_ID = "MISCELLANEOUSCHARGE_ID";
        // TABLE_FIELDS, CREATE, STORE and LOAD share one column order; changing a column means
        // changing all four plus bindFields and readFields.
        TABLE_FIELDS = "miscellaneouscharge_id, cancelled, invoiceheader_id, customerlink_id, amount, businessunit_id, costcenter_id, creationdate, description, discount, price, quantity, taxgroup_id, turnovergroup_id, systemuser_id, timestamp";
        CREATE = "insert into MISCELLANEOUSCHARGE (MISCELLANEOUSCHARGE_ID, CANCELLED, INVOICEHEADER_ID, CUSTOMERLINK_ID, AMOUNT, BUSINESSUNIT_ID, COSTCENTER_ID, CREATIONDATE, DESCRIPTION, DISCOUNT, PRICE, QUANTITY, TAXGROUP_ID, TURNOVERGROUP_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        STORE = "update MISCELLANEOUSCHARGE set CANCELLED = ?, INVOICEHEADER_ID = ?, CUSTOMERLINK_ID = ?, AMOUNT = ?, BUSINESSUNIT_ID = ?, COSTCENTER_ID = ?, CREATIONDATE = ?, DESCRIPTION = ?, DISCOUNT = ?, PRICE = ?, QUANTITY = ?, TAXGROUP_ID = ?, TURNOVERGROUP_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where MISCELLANEOUSCHARGE_ID = ?";
        LOAD = "select MISCELLANEOUSCHARGE_ID, CANCELLED, INVOICEHEADER_ID, CUSTOMERLINK_ID, AMOUNT, BUSINESSUNIT_ID, COSTCENTER_ID, CREATIONDATE, DESCRIPTION, DISCOUNT, PRICE, QUANTITY, TAXGROUP_ID, TURNOVERGROUP_ID, SYSTEMUSER_ID, TIMESTAMP from MISCELLANEOUSCHARGE where MISCELLANEOUSCHARGE_ID = ?";
        REMOVE = "delete from MISCELLANEOUSCHARGE where MISCELLANEOUSCHARGE_ID = ?";
        // The "for update" clause locks the selected row until the transaction ends while it reads
        // the last writer and timestamp.
        LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from MISCELLANEOUSCHARGE where MISCELLANEOUSCHARGE_ID = ? for update";
    }

    public long create(Connection conn, PreparedStatement stmt, MiscellaneousCharge obj, long sysUserID) throws Exception {
        // The key from getTableNextID is set on the object before the insert, so the caller's
        // object carries its ID.
        long id = getTableNextID(conn, "MISCELLANEOUSCHARGE");
        obj.setID(id);
        stmt.setLong(1, id);
        // Placeholder 1 is the key, so the data columns start at 2.
        bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    public void store(Connection conn, PreparedStatement stmt, MiscellaneousCharge obj, long sysUserID) throws Exception {
        // With fifteen data columns bound from 1, bindFields returns 16, the key placeholder at
        // the end of STORE.
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        // No updated row means the charge no longer exists; this is raised as a NO_DATA_FOUND
        // SQLException.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * Binds the columns after the key, in the order of CREATE and STORE; returns the next index.
     */
    private int bindFields(PreparedStatement stmt, MiscellaneousCharge obj, int idx, long sysUserID) throws SQLException {
        // The flag is written as "Y" or "N"; readFields treats anything but "Y", NULL included, as
        // not cancelled.
        stmt.setString(idx++, obj.getCancelled() ? "Y" : "N");
        // Each optional link is written as NULL when absent, otherwise as the linked object's ID;
        // readFields turns these back into null or an ID-only reference.
        if (obj.getInvoiceHeader() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getInvoiceHeader().getID());
        }
        if (obj.getCustomerLink() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getCustomerLink().getID());
        }
        // Amount, discount and price are stored as given; nothing here derives the amount from
        // price, quantity and discount.
        stmt.setDouble(idx++, obj.getAmount());
        if (obj.getBusinessUnit() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getBusinessUnit().getID());
        }
        if (obj.getCostCenter() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getCostCenter().getID());
        }
        stmt.setDate(idx++, obj.getCreationDate());
        stmt.setString(idx++, obj.getDescription());
        stmt.setDouble(idx++, obj.getDiscount());
        stmt.setDouble(idx++, obj.getPrice());
        stmt.setInt(idx++, obj.getQuantity());
        if (obj.getTaxGroup() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getTaxGroup().getID());
        }
        if (obj.getTurnoverGroup() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getTurnoverGroup().getID());
        }
        // The acting system user and the current server time are stamped on every create and
        // store, overriding whatever the object held.
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, MiscellaneousCharge obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            // Column 1 is the key already on the object, so the fields are read from column 2.
            readFields(rs, obj, 2);
        } finally {
            DbUtils.close(rs);
        }
    }

    /** Reads the columns after the key from idx on, in the order of LOAD; returns the next index. */
    private int readFields(ResultSet rs, MiscellaneousCharge obj, int idx) throws SQLException {
        // Only "Y" gives true; "N", NULL or any other text gives false.
        obj.setCancelled("Y".equals(rs.getString(idx++)));
        // getLong yields 0 for NULL, so wasNull, checked right after the read of its own column
        // and before the next one, decides between null and a reference holding only the ID.
        long invoiceHeaderID = rs.getLong(idx++);
        obj.setInvoiceHeader(rs.wasNull() ? null : new InvoiceHeader(invoiceHeaderID));
        long customerLinkID = rs.getLong(idx++);
        obj.setCustomerLink(rs.wasNull() ? null : new CustomerLink(customerLinkID));
        obj.setAmount(rs.getDouble(idx++));
        long businessUnitID = rs.getLong(idx++);
        obj.setBusinessUnit(rs.wasNull() ? null : new BusinessUnit(businessUnitID));
        long costCenterID = rs.getLong(idx++);
        obj.setCostCenter(rs.wasNull() ? null : new CostCenter(costCenterID));
        obj.setCreationDate(rs.getDate(idx++));
        obj.setDescription(rs.getString(idx++));
        obj.setDiscount(rs.getDouble(idx++));
        obj.setPrice(rs.getDouble(idx++));
        // Quantity is read as an int, matching setInt in bindFields.
        obj.setQuantity(rs.getInt(idx++));
        long taxGroupID = rs.getLong(idx++);
        obj.setTaxGroup(rs.wasNull() ? null : new TaxGroup(taxGroupID));
        long turnoverGroupID = rs.getLong(idx++);
        obj.setTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(turnoverGroupID));
        obj.setSystemUserID(rs.getLong(idx++));
        obj.setTimestamp(rs.getTimestamp(idx++));
        return idx;
    }

    // ------------------------------------------------------------------------------------------


    /** The records whose keys the query selects (first column), each loaded. */
    private java.util.ArrayList<MiscellaneousCharge> load(Transaction trans, String sql, Object... params) throws ServerArchipelException {
        // Runs the key query, then loads each charge by key through the inherited loadInfo on the
        // same transaction; the list keeps the query's order and is empty when no key matches.
        java.util.ArrayList<MiscellaneousCharge> list = new java.util.ArrayList<MiscellaneousCharge>();
        for (Long id : StatementPDHelper.selectLongs(trans, sql, params)) {
            MiscellaneousCharge obj = new MiscellaneousCharge(id);
            loadInfo(trans, obj);
            list.add(obj);
        }
        return list;
    }

    /** The cancelled charges not invoiced yet are taken along by the invoice (they are not billed again). */
    public void setCancelledLinesToInvoiced(Transaction transaction, obvatia.bl.billing.InvoiceHeader invoiceHeader) throws ServerArchipelException {
        // Links every cancelled charge of the invoice's customer that has no invoice yet to this
        // header, with no business-unit or date limit, so they drop out of later open-line lists.
        // The header needs an ID and a customer.
        StatementPDHelper.update(transaction, "update MISCELLANEOUSCHARGE set INVOICEHEADER_ID = ? where INVOICEHEADER_ID is null and CANCELLED = 'Y' and CUSTOMERLINK_ID = ?",
                invoiceHeader.getID(), invoiceHeader.getCustomer().getID());
    }

    public void setLinesToInvoiced(Transaction transaction, java.util.ArrayList miscLines, obvatia.bl.billing.InvoiceHeader invoiceHeader) throws ServerArchipelException {
        for (Object o : miscLines) {
            // One update per charge with the key as the only condition, so a charge already on
            // another invoice is moved to this one; an empty list changes nothing.
            StatementPDHelper.update(transaction, "update MISCELLANEOUSCHARGE set INVOICEHEADER_ID = ? where MISCELLANEOUSCHARGE_ID = ?", invoiceHeader.getID(),
                    ((MiscellaneousCharge) o).getID());
        }
    }

    /** The customer's charges of the business unit created up to the invoice date that are not invoiced or cancelled. */
    public java.util.ArrayList getNotInvoicedLines(Transaction transaction, long customerID, int value, long businessUnitID, java.sql.Date invoiceDate)
            throws ServerArchipelException {
        // nvl counts a NULL cancelled flag as not cancelled, and a charge without a creation date
        // is always due; a charge created the day after invoiceDate waits for a later run. Results
        // are ordered by creation date.
        return load(transaction, "select MISCELLANEOUSCHARGE_ID from MISCELLANEOUSCHARGE where CUSTOMERLINK_ID = ? and BUSINESSUNIT_ID = ? and INVOICEHEADER_ID is null "
                + "and nvl(CANCELLED, 'N') = 'N' and (CREATIONDATE is null or CREATIONDATE <= ?) order by CREATIONDATE", customerID, businessUnitID, invoiceDate);
    }
}
