/*
 * Selects invoice headers for the EDIFakt, OIOUBL, POS, print-job and bookkeeping exports, and
 * writes the marks that record an export. Loading, creating and storing are passed to a private
 * PDInvoiceHeader, so this class adds only queries and updates. Selections go through ids, which
 * collects first-column keys, and then invoices, which loads each key as a full InvoiceHeader.
 * Marks and bookkeeping exports are single updates through StatementPDHelper. Every method works
 * in the caller's transaction and never commits, so the caller's commit decides whether the marks
 * persist.
 */
package obvatia.dal.billing;

import obvatia.dal.customer.StatementPDHelper;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * The invoice headers as the exports read and mark them: the selections of the EDIFakt, POS, print
 * job and bookkeeping exports, the export marks (EXPORTEDYN, the EDI info, the e-mail and fax status)
 * and the bookkeeping exports themselves, which answer the result code (6), error message (5) and
 * message (7) the callers read. Loading and storing are those of the invoice header.
 */
@Repository
public final class PDGenericInvoiceHeaderForExport extends PersistenceDelegate<InvoiceHeader> implements IPDGenericInvoiceHeaderForExport {

    /**
     * FINAL is joined into where clauses, either after an alias such as IH. or on its own. Its
     * scalar subquery must find exactly one STATUS row: several rows make the statement fail, and
     * none makes it match no invoice.
     */
    private static final String FINAL = "STATUS_ID = (select STATUS_ID from STATUS where STATUSTYPE = 'IN' and CODE = '2')";

    /**
     * This is a separate PDInvoiceHeader instance that this class creates itself. It does all the
     * loading, creating and storing below.
     */
    private final PDInvoiceHeader headers = new PDInvoiceHeader();

    /**
     * Only the table name and key column are set here, since the CRUD work goes to headers.
     */
    public PDGenericInvoiceHeaderForExport() {
        TABLENAME = "INVOICEHEADER";
        TABLENAME_ID = "INVOICEHEADER_ID";
    }

    public long create(Connection conn, PreparedStatement stmt, InvoiceHeader obj, long sysUserID) throws Exception {
        return headers.create(conn, stmt, obj, sysUserID);
    }

    public void store(Connection conn, PreparedStatement stmt, InvoiceHeader obj, long sysUserID) throws Exception {
        headers.store(conn, stmt, obj, sysUserID);
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, InvoiceHeader obj) throws Exception {
        headers.loadInfo(conn, stmt, obj);
    }

    /**
     * The Transaction overload is routed to headers as well, so callers of either loadInfo get the
     * invoice header's own loading.
     */
    @Override
    public void loadInfo(Transaction trans, InvoiceHeader obj) throws ServerArchipelException {
        headers.loadInfo(trans, obj);
    }

    // ------------------------------------------------------------------------------------------
    // helpers

    private ArrayList<Long> ids(Transaction trans, String sql, Object... params) throws ServerArchipelException {
        // Parameters are bound with setObject in the order given, and the keys are read from
        // column 1. A failure goes to ExceptionHandlerServer.handle; if that returns, the keys
        // gathered so far are answered.
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Long> ids = new ArrayList<Long>();
        try {
            stmt = trans.getConnection().prepareStatement(sql);
            for (int i = 0; i < params.length; i++) {
                stmt.setObject(i + 1, params[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return ids;
    }

    /**
     * Each key gets one loadInfo through headers, in query order. A selection of ten keys
     * therefore makes ten loadInfo calls after the single key query.
     */
    private ArrayList invoices(Transaction trans, String sql, Object... params) throws ServerArchipelException {
        ArrayList result = new ArrayList();
        for (Long id : ids(trans, sql, params)) {
            InvoiceHeader ih = new InvoiceHeader(id);
            headers.loadInfo(trans, ih);
            result.add(ih);
        }
        return result;
    }

    /** The answer of a bookkeeping export: result 0 and the message. */
    private static Map<Integer, Object> result(String message) {
        // Key 6 holds the result code, which is always 0 here, and key 7 holds the message. Key 5,
        // the error message, is never put, so callers reading it get null.
        Map<Integer, Object> map = new HashMap<Integer, Object>();
        map.put(Integer.valueOf(6), Integer.valueOf(0));
        map.put(Integer.valueOf(7), message);
        return map;
    }

    // ------------------------------------------------------------------------------------------
    // selections

    /** The final invoices of the EDI method (OIO) in the ranges that were not sent yet. */
    public ArrayList getInvoicesForEDIFaktOIO(Transaction trans, int ediMethod, Date fromDate, Date toDate, long minDebtorNr, long maxDebtorNr, long minPayByNr,
            long maxPayByNr, long minInvoiceFrequency, long maxInvoiceFrequency, String minCluster, String maxCluster, long invoiceJobSchedulerID)
            throws ServerArchipelException {
        // The INVOICEEDIINFO row must exist and be unsent, with a null SENT counting as N. A
        // debtor or frequency maximum of zero or less becomes 999999999999, so debtors 100 to 0
        // select customer numbers from 100 up to that bound. Headers without a frequency count as
        // frequency 0.
        return invoices(trans, "select IH.INVOICEHEADER_ID from INVOICEHEADER IH, INVOICEEDIINFO E, CUSTOMER_LINK D where E.INVOICEHEADER_ID = IH.INVOICEHEADER_ID "
                + "and nvl(E.SENT, 'N') = 'N' and D.CUSTOMER_LINK_ID = IH.DEBTOR_ID and IH.INVOICEDATE between ? and ? and D.CUSTOMERNUMBER between ? and ? "
                + "and nvl(IH.INVOICEFREQUENCY_ID, 0) between ? and ? and IH." + FINAL + " order by IH.INVOICENUMBER",
                fromDate, toDate, minDebtorNr, maxDebtorNr <= 0 ? 999999999999L : maxDebtorNr, minInvoiceFrequency,
                maxInvoiceFrequency <= 0 ? 999999999999L : maxInvoiceFrequency);
    }

    /** The final invoices of the invoice job schedule not sent by EDI yet. */
    public ArrayList getInvoicesForEDIFaktOIO(Transaction trans, Object object, long invoiceJobSchedulerID) throws ServerArchipelException {
        // The inner join with INVOICEEDIINFO drops schedule invoices that have no EDI info row.
        return invoices(trans, "select IH.INVOICEHEADER_ID from INVOICEHEADER IH, INVOICEEDIINFO E where E.INVOICEHEADER_ID = IH.INVOICEHEADER_ID "
                + "and nvl(E.SENT, 'N') = 'N' and IH.INVOICEJOBSCHEDULE_ID = ? order by IH.INVOICENUMBER", invoiceJobSchedulerID);
    }

    /** The children of the consolidated invoice are sent with it. */
    public void updateEDIForConsolidatedInvoices(Transaction trans, long parentInvoiceID) throws ServerArchipelException {
        // Every child of the parent is marked sent in a single update, and the parent's own row is
        // left untouched.
        StatementPDHelper.update(trans, "update INVOICEEDIINFO set SENT = 'Y' where INVOICEHEADER_ID in (select INVOICEHEADER_ID from INVOICEHEADER where PARENTINVOICEHEADER_ID = ?)",
                parentInvoiceID);
    }

    /** The master account's final invoices of the period are marked for the EDIFakt export. */
    public void exportInvoicesToEDIFakt(Transaction trans, Customer customer, Date fromDate, Date toDate) throws ServerArchipelException {
        // The keys are collected before the loop. Each invoice's EDI info row is then replaced:
        // the delete comes first so the insert never meets an old row for the key. Running the
        // method twice for the same period resets SENT to N.
        for (Long id : ids(trans, "select INVOICEHEADER_ID from INVOICEHEADER where DEBTOR_ID = ? and INVOICEDATE between ? and ? and " + FINAL,
                customer.getID(), fromDate, toDate)) {
            StatementPDHelper.update(trans, "delete from INVOICEEDIINFO where INVOICEHEADER_ID = ?", id);
            StatementPDHelper.update(trans, "insert into INVOICEEDIINFO (INVOICEHEADER_ID, CREATED, SENT) values (?, ?, 'N')", id, new Timestamp(System.currentTimeMillis()));
        }
    }

    /** The final invoices not yet exported to the POS system. */
    public ArrayList getInvoicesForPosExport(Transaction trans) throws ServerArchipelException {
        // A null EXPORTEDYN counts as not exported.
        return invoices(trans, "select INVOICEHEADER_ID from INVOICEHEADER where nvl(EXPORTEDYN, 'N') = 'N' and " + FINAL + " order by INVOICENUMBER");
    }

    /** Today's final invoices of the plant not yet exported to the POS system; the log gets their number. */
    public ArrayList getDailyInvoicesForPosExport(Transaction trans, Plant plant, OutputStreamWriter osw, FileWriter log) throws ServerArchipelException {
        // The business unit must belong to the plant, and the invoice date must equal a
        // java.sql.Date made from this server's current time.
        ArrayList result = invoices(trans, "select IH.INVOICEHEADER_ID from INVOICEHEADER IH, BUSINESSUNIT BU where BU.BUSINESSUNIT_ID = IH.INVOICEBUSINESSUNIT_ID "
                + "and BU.PLANT_ID = ? and IH.INVOICEDATE = ? and nvl(IH.EXPORTEDYN, 'N') = 'N' and IH." + FINAL + " order by IH.INVOICENUMBER",
                plant.getID(), new Date(System.currentTimeMillis()));
        // The log is optional, and a failed write is only logged, so the selection is still
        // returned. For example, 12 headers write "12 invoices" followed by CR LF.
        try {
            if (log != null) {
                log.write(result.size() + " invoices\r\n");
            }
        } catch (java.io.IOException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "POS export");
        }
        return result;
    }

    /** The lines of the invoice: line number, code, description, quantity, price and amount. */
    public ArrayList getInvoiceLinesForPosExport(Transaction trans, long invoiceHeaderID) throws ServerArchipelException {
        ArrayList lines = new ArrayList();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Only the seven export fields of each InvoiceLine are set here, in line-number order.
            stmt = trans.getConnection().prepareStatement("select INVOICELINE_ID, LINENUMBER, CODE, DESCRIPTION, BILLEDQTY, PRICE, AMOUNT from INVOICELINE "
                    + "where INVOICEHEADER_ID = ? order by LINENUMBER");
            stmt.setLong(1, invoiceHeaderID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                InvoiceLine line = new InvoiceLine(rs.getLong(1));
                line.setLineNumber(rs.getInt(2));
                line.setCode(rs.getString(3));
                line.setDescription(rs.getString(4));
                line.setBilledQty(rs.getDouble(5));
                line.setPrice(rs.getDouble(6));
                line.setAmount(rs.getDouble(7));
                lines.add(line);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return lines;
    }

    public void updateInvoiceForPosExport(Transaction trans, long invoiceHeaderID) throws ServerArchipelException {
        // Once EXPORTEDYN is Y, both POS selections above skip this header.
        StatementPDHelper.update(trans, "update INVOICEHEADER set EXPORTEDYN = 'Y' where INVOICEHEADER_ID = ?", invoiceHeaderID);
    }

    /** The children of the consolidated invoice, for printing. */
    public ArrayList getChildInvoicesForPrintInvoiceJob(Transaction trans, long consInvoiceID) throws ServerArchipelException {
        // Children are selected without the FINAL condition, in invoice-number order.
        return invoices(trans, "select INVOICEHEADER_ID from INVOICEHEADER where PARENTINVOICEHEADER_ID = ? order by INVOICENUMBER", consInvoiceID);
    }

    /** The final invoices of the invoice jobs and business units in the code ranges, dated in the period. */
    public ArrayList getInvoicesForPrintInvoiceJob(Transaction trans, String minInvoiceJobCode, String maxInvoiceJobCode, String minBUCode, String maxBUCode,
            long systemUserID, Date minDate, Date maxDate) throws ServerArchipelException {
        // The joins drop headers that have no schedule. The order groups the print by job code,
        // then business unit code, then invoice number.
        return invoices(trans, "select IH.INVOICEHEADER_ID from INVOICEHEADER IH, INVOICEJOBSCHEDULE S, INVOICEJOB J, BUSINESSUNIT BU "
                + "where S.INVOICEJOBSCHEDULE_ID = IH.INVOICEJOBSCHEDULE_ID and J.INVOICEJOB_ID = S.INVOICEJOB_ID and BU.BUSINESSUNIT_ID = IH.INVOICEBUSINESSUNIT_ID "
                + "and J.CODE between ? and ? and BU.CODE between ? and ? and IH.INVOICEDATE between ? and ? and IH." + FINAL
                + " order by J.CODE, BU.CODE, IH.INVOICENUMBER", minInvoiceJobCode, maxInvoiceJobCode, minBUCode, maxBUCode, minDate, maxDate);
    }

    // ------------------------------------------------------------------------------------------
    // export marks

    /** The invoices were sent by e-mail (email) or fax: e-mail status 1 or 2. */
    public void updateInvoiceHeaderEmailFaxStatus(Transaction trans, ArrayList invoiceHeaders, boolean email) throws ServerArchipelException {
        for (Object o : invoiceHeaders) {
            // Elements may be persistent objects or numbers holding the key. Anything else fails
            // the Number cast with a ClassCastException before its update runs, and earlier
            // updates stay in the transaction.
            long id = o instanceof PersistentObject ? ((PersistentObject) o).getID() : ((Number) o).longValue();
            // An email flag of true writes status 1 and false writes 2, with one update per
            // invoice.
            StatementPDHelper.update(trans, "update INVOICEHEADER set EMAILSTATUS = ? where INVOICEHEADER_ID = ?", email ? 1 : 2, id);
        }
    }

    /** The selected invoices are to be sent by OIOUBL again. */
    public void updateInvoiceHeaderEdiInfoForResendOIOUBL(Transaction trans, ArrayList selectedInvoices) throws ServerArchipelException, SQLException {
        for (Object o : selectedInvoices) {
            // Resetting SENT to N brings the invoice back into the unsent EDI selections above.
            long id = o instanceof PersistentObject ? ((PersistentObject) o).getID() : ((Number) o).longValue();
            StatementPDHelper.update(trans, "update INVOICEEDIINFO set SENT = 'N' where INVOICEHEADER_ID = ?", id);
        }
    }

    /** The invoices waiting for OIOUBL are sent: marked sent. */
    public void exportInvoicesOIOUBL(Transaction trans, long absLogProcessJobPartID) throws ServerArchipelException, SQLException {
        // Every unsent EDI info row, with null counting as unsent, is marked sent, whatever its
        // invoice.
        StatementPDHelper.update(trans, "update INVOICEEDIINFO set SENT = 'Y' where nvl(SENT, 'N') = 'N'");
    }

    /** The final invoices of the business units and customers in the ranges and dates are exported (not exported ones only with the flag). */
    public void exportInvoiceData(Transaction trans, boolean notExported, String minBUCode, String maxBUCode, long minCustomer, long maxCustomer, Date minDate,
            Date maxDate, long absLogProcessJobID) throws ServerArchipelException {
        // With notExported, the EXPORTEDYN condition is added to the where clause; without it,
        // headers already exported are marked again. A customer maximum of zero or less becomes
        // 999999999999, and the range is checked against the delivery customer's number.
        StatementPDHelper.update(trans, "update INVOICEHEADER IH set EXPORTEDYN = 'Y' where IH." + FINAL + (notExported ? " and nvl(IH.EXPORTEDYN, 'N') = 'N'" : "")
                + " and IH.INVOICEDATE between ? and ? and exists (select 1 from BUSINESSUNIT BU where BU.BUSINESSUNIT_ID = IH.INVOICEBUSINESSUNIT_ID "
                + "and BU.CODE between ? and ?) and exists (select 1 from CUSTOMER_LINK CL where CL.CUSTOMER_LINK_ID = IH.DELTOCUSTOMER_LINK_ID "
                + "and CL.CUSTOMERNUMBER between ? and ?)", minDate, maxDate, minBUCode, maxBUCode, minCustomer, maxCustomer <= 0 ? 999999999999L : maxCustomer);
    }

    // ------------------------------------------------------------------------------------------
    // bookkeeping exports

    /** The AR transactions of the report run (NUMBER1_VALUE of its parameters) are exported to Exchecker. */
    public Map<Integer, Object> exportARExchecker(Transaction trans, long reportRunID, String divisionCode, long systemUser_ID) throws ServerArchipelException, SQLException {
        // The count is the number of AR transactions updated. For example, four report parameters
        // naming existing transactions give "4 AR transactions exported for division" followed by
        // the code.
        int count = StatementPDHelper.update(trans, "update ARTRANSACTION set EXPORTSTATUS = 2 where ARTRANSACTION_ID in (select NUMBER1_VALUE from REPORTPARAM where REPORTRUN_ID = ?)",
                reportRunID);
        return result(count + " AR transactions exported for division " + divisionCode);
    }

    /** The AR transactions of the period (month) not exported yet are exported to BGG. */
    public Map<Integer, Object> exportToBGG(Transaction trans, long systemUser_ID, int period) throws ServerArchipelException, SQLException {
        return exportPeriod(trans, period, 7, "BGG");
    }

    public Map<Integer, Object> exportToFinanceSun(Transaction trans, long systemUser_ID, int period) throws ServerArchipelException, SQLException {
        return exportPeriod(trans, period, 9, "Finance Sun");
    }

    private Map<Integer, Object> exportPeriod(Transaction trans, int period, int exportStatus, String system) throws ServerArchipelException {
        // Only transactions with no export status (null counts as 0) in the given calendar month
        // are marked, whatever the year, so period 3 takes the March transactions of every year.
        // Afterwards they carry status 7 (BGG) or 9 (Finance Sun), and the next run skips them.
        int count = StatementPDHelper.update(trans, "update ARTRANSACTION set EXPORTSTATUS = ? where nvl(EXPORTSTATUS, 0) = 0 and extract(month from ARTRANSACTIONDATE) = ?",
                exportStatus, period);
        return result(count + " AR transactions exported to " + system);
    }

    /** The customers (Y) and invoices (Y) are exported to PocWin4: the invoices not exported yet are marked. */
    public void exportToPocWin4(Transaction trans, long systemUser_ID, String exportCustomers, String exportInvoices) throws ServerArchipelException, SQLException {
        // Invoices are marked only when exportInvoices equals Y, ignoring case. A null argument
        // also skips the update, because the literal is the receiver of equalsIgnoreCase.
        if ("Y".equalsIgnoreCase(exportInvoices)) {
            StatementPDHelper.update(trans, "update INVOICEHEADER set EXPORTEDYN = 'Y' where nvl(EXPORTEDYN, 'N') = 'N' and " + FINAL);
        }
    }
}
