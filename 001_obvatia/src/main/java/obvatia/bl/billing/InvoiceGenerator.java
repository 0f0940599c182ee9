package obvatia.bl.billing;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;

import obvatia.bl.session.Session;
import obvatia.exceptions.ServerArchipelException;

/**
 * The invoice generator the managers and the job, consolidated and forecast generators use: the
 * whole generator chain (basic, in advance, rent) under one name.
 */
public class InvoiceGenerator extends InvoiceGenerator_Rent {

    /**
     * The invoices the current run created.
     */
    protected ArrayList invoiceCreated;

    public InvoiceGenerator(Session session) throws ServerArchipelException {
        super(session);
    }

    /**
     * Each log starts with a line naming the semicolon-separated columns its records have.
     */
    protected void initLogMissingPrices(ScheduledProcessLogFile log) throws IOException {
        addToLog(log, "Customer;Line type;Line;Code;Description;Billed quantity;Remark");
    }

    protected void initLogMissingPricesInvoiceJob(ScheduledProcessLogFile log) throws IOException {
        addToLog(log, "Line;Line type;Debtor;Customer;Product;Size;Finishing method;");
    }

    protected void initLogNotProcessedNotes(ScheduledProcessLogFile log) throws IOException {
        addToLog(log, "Note type;Note number;Customer;Delivery date;Status");
    }

    protected void initLogNotClosedBatches(ScheduledProcessLogFile log) throws IOException {
        addToLog(log, "Batches not closed");
    }

    protected void initLogNotInvoicedCustomers(ScheduledProcessLogFile log) throws IOException {
        addToLog(log, "Customers not invoiced");
    }

    /**
     * The invoice's line amounts summed per turnover group and processing business unit, keyed
     * "turnoverGroupID||businessUnitID"; lines without a processing unit count for the session's.
     */
    protected HashMap createHashMapTurnoverGroups(InvoiceHeader invoiceHeader) {
        HashMap amounts = new HashMap();
        updateHashMapTurnoverGroups(amounts, invoiceHeader);
        return amounts;
    }

    /**
     * Adds the invoice's line amounts to the sums already in the map.
     */
    protected void updateHashMapTurnoverGroups(HashMap amounts, InvoiceHeader invoiceHeader) {
        if (invoiceHeader.getInvoiceLines() == null) return;
        for (Object o : invoiceHeader.getInvoiceLines()) {
            InvoiceLine line = (InvoiceLine) o;
            if (line.getTurnoverGroup() == null) continue;
            long buID = (line.getProcessingBusinessUnit() != null) ? line.getProcessingBusinessUnit().getID()
                    : session.getCurrentBusinessUnit().getID();
            String key = line.getTurnoverGroup().getID() + "||" + buID;
            Double old = (Double) amounts.get(key);
            amounts.put(key, Double.valueOf(line.getAmount() + (old == null ? 0 : old.doubleValue())));
        }
    }
}
