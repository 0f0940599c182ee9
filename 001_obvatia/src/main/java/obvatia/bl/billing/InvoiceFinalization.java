/*
 * Turns invoices that are still in the generated status into final ones. The narrower
 * finalizeInvoices overloads fill in defaults and pass everything to the widest one. That method
 * loads each header and skips those of another status or business unit, and zero-amount ones
 * unless a setting allows them. For each remaining invoice it writes the number, the final status,
 * the payment terms text, the debit AR transaction built by createARTransaction and the accept
 * giro fields. All of this happens under the business unit's invoice sequence lock, and each
 * invoice is committed before the lock is released. firstInvNo and lastInvNo keep the range of
 * numbers handed out across every call on the same instance.
 */
package obvatia.bl.billing;

import java.io.IOException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantMgr;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDARTransactionType;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import org.apache.log4j.Logger;

/**
 * Finalizes generated invoices: each gets its invoice number (revenue invoices keep -999), the final
 * status and its debit AR transaction with the amounts per turnover group. The invoice numbers are
 * handed out under the business unit's invoice sequence lock, so they follow each other without gaps.
 */
public class InvoiceFinalization extends MethodObject {
    private static final Logger logger = Logger.getLogger(InvoiceFinalization.class);

    private final Session session;
    /**
     * Bundle in the session's language, used only to build the log and progress texts.
     */
    private final ABSResourceBundle res;

    private transient IPDInvoiceHeader pdInvoiceHeader;
    private transient IPDARTransaction pdARTransaction;
    private transient IPDARTransactionType pdARTransactionType;

    /** The first and last invoice number this finalization handed out; 0 before the first. */
    private long firstInvNo;
    private long lastInvNo;

    /**
     * Reads the session's current language once, so a later language change on the session does
     * not affect this instance's messages.
     */
    public InvoiceFinalization(Session session) {
        super();
        this.session = session;
        this.res = ABSResourceBundle.getBundle("InvoiceGenerator_Res", ABSUtil.getLocale(session.getCurrentLanguage().getCode()));
    }

    public long getFirstInvNo() {
        return firstInvNo;
    }

    /**
     * Lets the caller reset the range; setting it back to 0 makes the next numbered invoice become
     * the first again.
     */
    public void setFirstInvNo(long firstInvNo) {
        this.firstInvNo = firstInvNo;
    }

    public long getLastInvNo() {
        return lastInvNo;
    }

    /**
     * Like the first number, it is overwritten by every numbered invoice, so it always holds the
     * most recent one.
     */
    public void setLastInvNo(long lastInvNo) {
        this.lastInvNo = lastInvNo;
    }

    /**
     * Finalizes the invoices selected by the manager's finalize screen (invoice IDs), for the session's
     * business unit.
     */
    public ArrayList<InvoiceHeader> finalizeInvoices(ProxyCallbackProgressListener proxyPL, Transaction trans, ArrayList invoices,
            long clusterID, long invoiceFrequencyID, long minCustomerNr, long maxCustomerNr, boolean printInvoices, Date fromDate,
            Date toDate, boolean pwbCustomers, boolean pwbClients, long minClientNo, long maxClientNo, boolean includeExternalInvoices,
            boolean includePayByInvoices, BusinessUnit startBusinessUnit, boolean finalizeRevenueInvoices,
            boolean postRevenueToLedger, boolean fillWeekStatistics) throws ServerArchipelException, IOException {
        // Maps to the full form with throwEx and throwWrnEx false, finalizeInvoiceRun and
        // creditAmountChange true, no selected invoice, no simulation, job ID -1 and
        // fromMaintainInvoices false.
        return finalizeInvoices(proxyPL, trans, invoices, clusterID, invoiceFrequencyID, minCustomerNr, maxCustomerNr, fromDate,
                false, false, true, true, toDate, false, pwbCustomers, minClientNo, maxClientNo, includeExternalInvoices,
                includePayByInvoices, false, printInvoices, -1L, startBusinessUnit, finalizeRevenueInvoices, postRevenueToLedger,
                fillWeekStatistics, false);
    }

    public ArrayList finalizeInvoices(ProxyCallbackProgressListener proxyPL, Transaction trans, ArrayList invoices,
            long clusterID, long invoiceFrequencyID, long minCustomerNr, long maxCustomerNr, Date fromDate, boolean throwEx,
            boolean throwWrnEx, boolean finalizeInvoiceRun, boolean creditAmountChange, Date toDate, boolean finalizeSelectedInvoice,
            boolean pwbCustomers, long minClientNo, long maxClientNo, boolean includeExternalInvoices, boolean includePayByInvoices,
            boolean simulationJob, boolean printInvoices, long absLogProcessJobID, BusinessUnit invoiceBU,
            boolean finalizeRevenueInvoices, boolean postRevenueToLedger, boolean fillWeekStatistics) throws ServerArchipelException, IOException {
        // Same as the widest overload with fromMaintainInvoices false.
        return finalizeInvoices(proxyPL, trans, invoices, clusterID, invoiceFrequencyID, minCustomerNr, maxCustomerNr, fromDate,
                throwEx, throwWrnEx, finalizeInvoiceRun, creditAmountChange, toDate, finalizeSelectedInvoice, pwbCustomers,
                minClientNo, maxClientNo, includeExternalInvoices, includePayByInvoices, simulationJob, printInvoices,
                absLogProcessJobID, invoiceBU, finalizeRevenueInvoices, postRevenueToLedger, fillWeekStatistics, false);
    }

    /**
     * Finalizes the invoices (headers or their IDs) that are still generated (status IN/1) and belong
     * to the business unit (the session's when none is given). Each invoice is committed on its own
     * (a simulation commits nothing); an invoice that fails is logged and skipped, unless throwEx asks
     * for the error to reach the caller. Returns the finalized invoices.
     */
    public ArrayList finalizeInvoices(ProxyCallbackProgressListener proxyPL, Transaction trans, ArrayList invoices,
            long clusterID, long invoiceFrequencyID, long minCustomerNr, long maxCustomerNr, Date fromDate, boolean throwEx,
            boolean throwWrnEx, boolean finalizeInvoiceRun, boolean creditAmountChange, Date toDate, boolean finalizeSelectedInvoice,
            boolean pwbCustomers, long minClientNo, long maxClientNo, boolean includeExternalInvoices, boolean includePayByInvoices,
            boolean simulationJob, boolean printInvoices, long absLogProcessJobID, BusinessUnit invoiceBU,
            boolean finalizeRevenueInvoices, boolean postRevenueToLedger, boolean fillWeekStatistics, boolean fromMaintainInvoices)
            throws ServerArchipelException, IOException {
        ArrayList finalized = new ArrayList();
        // Null or empty input returns an empty list before any status or setting is looked up.
        if (invoices == null || invoices.isEmpty()) {
            return finalized;
        }
        // All checks and the sequence lock use this one unit, so an invoice whose own invoice
        // business unit differs is skipped, not finalized under its own unit.
        BusinessUnit bu = (invoiceBU != null) ? invoiceBU : session.getCurrentBusinessUnit();
        // Status IDs are resolved once per call; only headers whose status ID equals the generated
        // one are processed below.
        long statusGeneratedID = AppServer.getInstance().getStatusID("IN", "1", session.getLocale());
        Status statusFinal = new Status(AppServer.getInstance().getStatusID("IN", "2", session.getLocale()));
        boolean finalizeZeroAmount = AppServer.getInstance().getBooleanSettingValue(bu.getPlant(), "FINALIZEZEROAMTINVOICES");
        int acceptGiroFormat = AppServer.getInstance().getIntSettingValue(bu.getPlant(), "ACCEPTGIROFORMAT");
        // The setting is handed to computeArTransactionDate, which picks the AR transaction date
        // for each invoice.
        int fillARTransactionDate = AppServer.getInstance().getIntSettingValue(bu.getPlant(), "FILLARTRANSACTIONDATE");
        // The debit transaction type is read once and shared by every AR transaction this call
        // creates.
        ARTransactionType invoiceType = pdARTransactionType.getARTransactionType(trans, "D", 1);
        // With the setting at 0 no accept giro object exists, and the accept giro step below is
        // skipped for every invoice.
        AcceptGiroReferenceProcedures acceptGiro = (acceptGiroFormat != 0) ? new AcceptGiroReferenceProcedures(session) : null;
        // The log file name carries the current time to the minute, so two runs started in the
        // same minute get the same time stamp.
        ScheduledProcessLogFile logProcessing = new ScheduledProcessLogFile("FinalizeInvoices",
                new java.text.SimpleDateFormat("yyyyMMdd_HH'h'mm").format(new java.util.Date()), absLogProcessJobID,
                ScheduledProcessLogFile.getSettingLogDestination(bu.getPlant()));

        if (proxyPL != null) {
            proxyPL.setNoOfUnitsBar(invoices.size());
        }
        Iterator it = invoices.iterator();
        while (it.hasNext()) {
            Object o = it.next();
            // Entries are either headers or boxed IDs; any other element type fails the cast here,
            // outside the try, and ends the whole run.
            InvoiceHeader ih = (o instanceof InvoiceHeader) ? (InvoiceHeader) o : new InvoiceHeader(((Long) o).longValue());
            try {
                // Loading first means the status, unit and amount checks see the stored values,
                // not what the caller's header object held.
                pdInvoiceHeader.load(trans, ih);
                // Invoices already final, or with no status, are left alone, so running the
                // finalization twice never renumbers an invoice.
                if (ih.getStatus() == null || ih.getStatus().getID() != statusGeneratedID) {
                    continue;
                }
                // A header without an invoice business unit passes this check.
                if (ih.getInvoiceBusinessUnit() != null && ih.getInvoiceBusinessUnit().getID() != bu.getID()) {
                    continue;
                }
                // A zero amount is skipped and logged as customer ID followed by ": 0", unless the
                // setting allows zero invoices or the invoice was selected on its own.
                if (!finalizeZeroAmount && ih.getPreBilledAmount() == 0 && !finalizeSelectedInvoice) {
                    logProcessing.addMessageLine(res.getString("Customer1") + " " + ih.getCustomer().getID() + ": 0");
                    continue;
                }
                // Numbering, storing, booking and the commit all happen inside the lock, so a
                // concurrent finalization of the same unit cannot draw a number until this invoice
                // is committed; the finally block releases it even when a step throws.
                PlantMgr.lockBUSequence(bu, "SEQ_INVOICE");
                try {
                    if (finalizeRevenueInvoices) {
                        // Revenue invoices take no number from the sequence and leave firstInvNo
                        // and lastInvNo unchanged.
                        ih.setInvoiceNumber(-999L);
                    } else {
                        pdInvoiceHeader.updateInvoiceNumber(trans, ih);
                        // Zero marks "nothing numbered yet"; for example, numbers 1001, 1002 and
                        // 1003 in one call leave first 1001 and last 1003, and a second call on
                        // the same instance keeps first 1001.
                        if (firstInvNo == 0) {
                            firstInvNo = ih.getInvoiceNumber();
                        }
                        lastInvNo = ih.getInvoiceNumber();
                    }
                    ih.setStatus(statusFinal);
                    pdInvoiceHeader.storeInfo(trans, ih);
                    // The payment terms text gets the new number, or -999 for a revenue invoice.
                    pdInvoiceHeader.updateInvHeaderPaymentTermsDescWithInvoiceNo(trans, ih.getID(), ih.getInvoiceNumber());
                    // Regular invoices always get their debit AR transaction; revenue invoices
                    // only when postRevenueToLedger is set.
                    if (!finalizeRevenueInvoices || postRevenueToLedger) {
                        pdARTransaction.create(trans, createARTransaction(ih, bu, invoiceType,
                                AbstractInvoiceGenerator.computeArTransactionDate(ih, fillARTransactionDate)));
                    }
                    if (acceptGiro != null && !finalizeRevenueInvoices) {
                        acceptGiro.fillAcceptGiroFields(trans, res, proxyPL, ih);
                    }
                    // A simulation undoes the writes in trans, but the header still counts in
                    // finalized and in the number range fields.
                    if (simulationJob) {
                        trans.rollback();
                    } else {
                        trans.commit();
                    }
                } finally {
                    PlantMgr.unlockBUSequence(bu, "SEQ_INVOICE");
                }
                // Only invoices that got through the commit or rollback are returned; skipped and
                // failed ones are not.
                finalized.add(ih);
                if (proxyPL != null) {
                    proxyPL.setMessage(res.getString("Customer1") + " " + ih.getCustomer().getID() + ": " + ih.getInvoiceNumber());
                }
            } catch (ServerArchipelException e) {
                // Only this invoice is rolled back; invoices committed earlier in the loop stay
                // final, and exceptions other than ServerArchipelException leave the loop without
                // this rollback.
                trans.rollback();
                logger.error("finalizing invoice " + ih.getID(), e);
                logProcessing.addMessageLine(ih.getID() + ": " + e.getMessage());
                // The error reaches the caller only after the rollback and logging; the sequence
                // lock is already released by the finally block.
                if (throwEx) {
                    throw e;
                }
            }
            if (proxyPL != null) {
                proxyPL.incrementBar();
            }
        }
        return finalized;
    }

    /**
     * The debit AR transaction of the invoice, with its amount per turnover group and business unit.
     */
    private ARTransaction createARTransaction(InvoiceHeader ih, BusinessUnit bu, ARTransactionType invoiceType, Date arTransactionDate) {
        // Builds a debit transaction open for the full prebilled amount, with one detail per
        // turnover group and business unit pair found in the lines.
        ARTransaction at = new ARTransaction();
        at.setBusinessUnit(bu);
        // The debtor is the bill-to party and the invoiced customer the deliver-to party.
        at.setBillToCustomerLinK(new CustomerLink(ih.getDebtor().getID()));
        at.setDelToCustomerLink(new CustomerLink(ih.getCustomer().getID()));
        at.setArtransactionDate(arTransactionDate);
        at.setDebitCredit("D");
        at.setARTransactionType(invoiceType);
        at.setCurrency(ih.getCurrency());
        // The header amount is rounded to 6 decimals while the details use the currency's invoice
        // decimals, so the details can differ slightly from this amount.
        at.setAmount(ABSUtil.round(ih.getPreBilledAmount(), 6));
        // a new invoice is open for its whole amount (as PDARTransaction.processTransaction books one)
        at.setAmountOpen(at.getAmount());
        at.setPaymenttype(ih.getRealCollectionType() == 1 ? 0 : 1);
        at.setInvoiceNumber(ih.getInvoiceNumber());
        at.setInvoiceHeader(ih);
        at.setExportStatus(0);
        at.setOrigin(2);
        at.setIsOpen_YN(true);
        at.setProcessBusinessUnitID(bu);
        at.setAllARTransactionDetails(new ArrayList());
        HashMap amounts = new HashMap();
        // With no lines the transaction gets no details at all.
        if (ih.getInvoiceLines() != null) {
            for (Object o : ih.getInvoiceLines()) {
                InvoiceLine line = (InvoiceLine) o;
                // Lines without a turnover group are not in any detail, so the details can add up
                // to less than the header amount.
                if (line.getTurnoverGroup() == null) {
                    continue;
                }
                // A line without a processing unit counts for the finalizing unit passed in, not
                // for the session's.
                long lineBU = (line.getProcessingBusinessUnit() != null) ? line.getProcessingBusinessUnit().getID() : bu.getID();
                // For example, lines of 10.0 and 5.5 in turnover group 12 processed by unit 3 both
                // go to key "12||3" and sum to 15.5.
                String key = line.getTurnoverGroup().getID() + "||" + lineBU;
                Double old = (Double) amounts.get(key);
                amounts.put(key, Double.valueOf(line.getAmount() + (old == null ? 0 : old.doubleValue())));
            }
        }
        int decimals = ih.getCurrency().getInvoiceAmountDecimals();
        // A HashMap has no fixed key order, so the details come out in no particular order.
        for (Object k : amounts.keySet()) {
            String key = (String) k;
            double amount = ((Double) amounts.get(key)).doubleValue();
            ARTransactionDetail detail = new ARTransactionDetail();
            detail.setArtransaction(at);
            // The key is split at "||": "12||3" gives turnover group 12 and business unit 3.
            detail.setTurnoverGroup(new TurnoverGroup(Long.parseLong(key.substring(0, key.indexOf("||")))));
            detail.setBusinessUnit(new BusinessUnit(Long.parseLong(key.substring(key.indexOf("||") + 2))));
            detail.setAmount(ABSUtil.round(amount, decimals));
            // The plant currency amount is computed from the unrounded sum; for example, 15.5 at
            // an exchange rate of 1.1 gives 17.05 before rounding.
            detail.setAmountInPlantCurrency(ABSUtil.round(amount * ih.getCurrency().getExchangeRate(), decimals));
            detail.setDbFlag('I');
            at.getAllARTransactionDetails().add(detail);
        }
        return at;
    }
}
