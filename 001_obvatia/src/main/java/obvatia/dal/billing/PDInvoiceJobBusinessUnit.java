/*
 * Maps an invoice job's per-business-unit rows to and from INVOICEJOBBUSINESSUNIT; each row holds
 * the run flags, the invoice number range, the counts and the totals for one business unit. Insert
 * and update share bindFields, so both write the columns in one order, and loadInfo reads them
 * back in LOAD's order. The transaction-level loadInfo also loads the business unit itself.
 * getDBColumnByProperty lets criteria on invoiceJob, as PDInvoiceJob.loadDetails builds them,
 * select the rows of one job.
 */
package obvatia.dal.billing;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.billing.InvoiceJobBusinessUnit;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * @see obvatia.dal.billing.IPDInvoiceJobBusinessUnit
 */
@Repository
public final class PDInvoiceJobBusinessUnit extends PersistenceDelegate<InvoiceJobBusinessUnit> implements IPDInvoiceJobBusinessUnit {

    /**
     * INVOICEJOB_ID appears in none of these strings, so create, store and loadInfo never write or
     * read it; here it serves only as the criteria column from getDBColumnByProperty.
     */
    public PDInvoiceJobBusinessUnit() {
        TABLE_FIELDS = "invoicejobbusinessunit_id, businessunit_id, emailaddress, firstinvno, generationrun, lastinvno, noofinvoicecreated, noofinvoicefailed, noofinvoicefinalized, simulationrun, totalamountexclvatforbu, totalamountinclvatforbu, systemuser_id, timestamp";
        CREATE = "insert into INVOICEJOBBUSINESSUNIT (INVOICEJOBBUSINESSUNIT_ID, BUSINESSUNIT_ID, EMAILADDRESS, FIRSTINVNO, GENERATIONRUN, LASTINVNO, NOOFINVOICECREATED, NOOFINVOICEFAILED, NOOFINVOICEFINALIZED, SIMULATIONRUN, TOTALAMOUNTEXCLVATFORBU, TOTALAMOUNTINCLVATFORBU, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        STORE = "update INVOICEJOBBUSINESSUNIT set BUSINESSUNIT_ID = ?, EMAILADDRESS = ?, FIRSTINVNO = ?, GENERATIONRUN = ?, LASTINVNO = ?, NOOFINVOICECREATED = ?, NOOFINVOICEFAILED = ?, NOOFINVOICEFINALIZED = ?, SIMULATIONRUN = ?, TOTALAMOUNTEXCLVATFORBU = ?, TOTALAMOUNTINCLVATFORBU = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICEJOBBUSINESSUNIT_ID = ?";
        LOAD = "select INVOICEJOBBUSINESSUNIT_ID, BUSINESSUNIT_ID, EMAILADDRESS, FIRSTINVNO, GENERATIONRUN, LASTINVNO, NOOFINVOICECREATED, NOOFINVOICEFAILED, NOOFINVOICEFINALIZED, SIMULATIONRUN, TOTALAMOUNTEXCLVATFORBU, TOTALAMOUNTINCLVATFORBU, SYSTEMUSER_ID, TIMESTAMP from INVOICEJOBBUSINESSUNIT where INVOICEJOBBUSINESSUNIT_ID = ?";
        REMOVE = "delete from INVOICEJOBBUSINESSUNIT where INVOICEJOBBUSINESSUNIT_ID = ?";
    }

    public long create(Connection conn, PreparedStatement stmt, InvoiceJobBusinessUnit obj, long sysUserID) throws Exception {
        // The new key is set on obj and bound at 1; bindFields then fills 2 to 14, the thirteen
        // other columns.
        long id = getTableNextID(conn, "INVOICEJOBBUSINESSUNIT");
        obj.setID(id);
        stmt.setLong(1, id);
        int idx = bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    public void store(Connection conn, PreparedStatement stmt, InvoiceJobBusinessUnit obj, long sysUserID) throws Exception {
        // bindFields fills 1 to 13 and returns 14, the placeholder of the where clause; when no
        // row is updated, a NO_DATA_FOUND SQLException is raised.
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * Binds the columns after the key, in the order of CREATE and STORE; returns the next index.
     */
    private int bindFields(PreparedStatement stmt, InvoiceJobBusinessUnit obj, int idx, long sysUserID) throws SQLException {
        // A missing business unit is written as NULL, and loadInfo maps NULL back to no business
        // unit.
        if (obj.getBusinessUnit() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getBusinessUnit().getID());
        }
        stmt.setString(idx++, obj.getEmailAddress());
        stmt.setInt(idx++, obj.getFirstInvNo());
        // Run flags are stored as Y or N; loadInfo reads anything but Y as false.
        stmt.setString(idx++, obj.isGenerationRun() ? "Y" : "N");
        stmt.setInt(idx++, obj.getLastInvNo());
        stmt.setInt(idx++, obj.getNoOfInvoiceCreated());
        // NOOFINVOICEFAILED is bound as a string, which matches how loadInfo reads it back.
        stmt.setString(idx++, obj.getNoOfInvoiceFailed());
        stmt.setInt(idx++, obj.getNoOfInvoiceFinalized());
        stmt.setString(idx++, obj.isSimulationRun() ? "Y" : "N");
        stmt.setDouble(idx++, obj.getTotalAmountExclVATforBU());
        stmt.setDouble(idx++, obj.getTotalAmountInclVATforBU());
        // The caller's system user and the current time are written, not values held by obj.
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, InvoiceJobBusinessUnit obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            // Column 1 is the key that obj already holds; the remaining columns follow LOAD's
            // select order.
            int idx = 2;
            long businessUnitID = rs.getLong(idx++);
            // wasNull tells a NULL apart from ID 0, since getLong returns 0 for both; the
            // BusinessUnit holds only its ID until the override below loads it.
            obj.setBusinessUnit(rs.wasNull() ? null : new BusinessUnit(businessUnitID));
            obj.setEmailAddress(rs.getString(idx++));
            obj.setFirstInvNo(rs.getInt(idx++));
            obj.setGenerationRun("Y".equals(rs.getString(idx++)));
            obj.setLastInvNo(rs.getInt(idx++));
            obj.setNoOfInvoiceCreated(rs.getInt(idx++));
            obj.setNoOfInvoiceFailed(rs.getString(idx++));
            obj.setNoOfInvoiceFinalized(rs.getInt(idx++));
            obj.setSimulationRun("Y".equals(rs.getString(idx++)));
            obj.setTotalAmountExclVATforBU(rs.getDouble(idx++));
            obj.setTotalAmountInclVATforBU(rs.getDouble(idx++));
            obj.setSystemUserID(rs.getLong(idx++));
            obj.setTimestamp(rs.getTimestamp(idx++));
        } finally {
            // Only the result set is closed; the statement passed in is left open.
            DbUtils.close(rs);
        }
    }

    /**
     * Delegate that fills in the business unit after the row itself has been read.
     */
    private IPDBusinessUnit pdBusinessUnit;

    /** The row with its business unit loaded (code, plant). */
    @Override
    public void loadInfo(Transaction trans, InvoiceJobBusinessUnit obj) throws ServerArchipelException {
        // The row must be read first, because it supplies the business-unit ID that the next load
        // needs; a row without a business unit stops here.
        super.loadInfo(trans, obj);
        if (obj.getBusinessUnit() != null) {
            pdBusinessUnit.loadInfo(trans, obj.getBusinessUnit());
        }
    }

    /** The column of a property of the criteria ("invoiceJob": the job the business unit belongs to). */
    @Override
    public String getDBColumnByProperty(String property) {
        // property must not be null; any other property goes to the base mapping.
        if (property.equals("invoiceJob")) {
            return "INVOICEJOB_ID";
        }
        return super.getDBColumnByProperty(property);
    }
}
