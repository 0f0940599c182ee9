/*
 * Drives invoice generation on top of the inherited generator chain. Each public entry point opens
 * or receives a transaction, calls initializeGeneralData and loads the customer. It then builds a
 * header with createInvoiceHeader, adds the lines of each kind, saves with saveInvoiceHeader and
 * marks the billed sources invoiced. The entry points cover periodic runs, correction and credit
 * invoices, and direct invoices from route controls, delivery notes, client batches, capped client
 * excesses and work orders. The periodic path runs from the callback generateInvoices through the
 * log-creating one to the transaction one, which picks the customers and calls processCustomer for
 * each; most loops commit or roll back per customer or group and release the transaction in a
 * finally block. invoiceCreated and DEBUG_LEVEL are instance fields set by each call, so runs on
 * one instance share them.
 */
package obvatia.bl.billing;

import java.io.IOException;
import java.io.Writer;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

/**
 * The invoice generator the managers and the job, consolidated and forecast generators use: the
 * whole generator chain (basic, in advance, rent) under one name.
 */
public class InvoiceGenerator extends InvoiceGenerator_Rent {

    /**
     * The invoices the current run created.
     */
    protected ArrayList invoiceCreated;

    /**
     * initializeDelegates runs after all parent constructors, so whatever it sets up is in place
     * before any entry point is called.
     */
    public InvoiceGenerator(Session session) throws ServerArchipelException {
        super(session);
        initializeDelegates();
    }

    /**
     * Each log starts with a line naming the semicolon-separated columns its records have.
     */
    protected void initLogMissingPrices(ScheduledProcessLogFile log) throws IOException {
        // Records written to this log are expected to follow the same seven semicolon-separated
        // columns.
        addToLog(log, "Customer;Line type;Line;Code;Description;Billed quantity;Remark");
    }

    protected void initLogMissingPricesInvoiceJob(ScheduledProcessLogFile log) throws IOException {
        // The invoice job's variant of the missing prices header, with its own column order and a
        // trailing separator.
        addToLog(log, "Line;Line type;Debtor;Customer;Product;Size;Finishing method;");
    }

    protected void initLogNotProcessedNotes(ScheduledProcessLogFile log) throws IOException {
        // Written once per log, before the run adds any record.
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
        // Starts from an empty map, so the result holds exactly this invoice's sums.
        HashMap amounts = new HashMap();
        updateHashMapTurnoverGroups(amounts, invoiceHeader);
        return amounts;
    }

    /**
     * Adds the invoice's line amounts to the sums already in the map.
     */
    protected void updateHashMapTurnoverGroups(HashMap amounts, InvoiceHeader invoiceHeader) {
        // An invoice with no lines leaves the map unchanged.
        if (invoiceHeader.getInvoiceLines() == null) return;
        for (Object o : invoiceHeader.getInvoiceLines()) {
            InvoiceLine line = (InvoiceLine) o;
            // Lines without a turnover group are left out of the sums.
            if (line.getTurnoverGroup() == null) continue;
            // Unlike createARTransaction, which falls back to the finalizing unit, the fallback
            // here is the session's current business unit.
            long buID = (line.getProcessingBusinessUnit() != null) ? line.getProcessingBusinessUnit().getID()
                    : session.getCurrentBusinessUnit().getID();
            // For example, two lines of 20.0 and 7.5 in turnover group 5 without a processing
            // unit, with session unit 2, add 27.5 under "5||2".
            String key = line.getTurnoverGroup().getID() + "||" + buID;
            Double old = (Double) amounts.get(key);
            amounts.put(key, Double.valueOf(line.getAmount() + (old == null ? 0 : old.doubleValue())));
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Periodic invoicing
    // ---------------------------------------------------------------------------------------------

    /**
     * Generates the invoices of the selected customers for the period, in a transaction of its own,
     * and returns the invoices created.
     */
    public ArrayList generateInvoices(CallbackObject pl, BusinessUnit invoiceBU, Cluster cluster, InvoiceFrequency invoiceFrequency,
            long minCustomerNo, long maxCustomerNo, boolean allCustomers, Date cutOffDate, Date fromDate, Date toDate,
            Date invoiceDate, boolean excludeCustomersInCluster, Date fromDateInAdvance, Date toDateInAdvance, boolean onlySales,
            boolean pwbCustomers, int pwbSelection, boolean pwbClients, long minClientNo, long maxClientNo, boolean allClients,
            boolean onlyGenerateCorectionInv, boolean generateCreditInvoice, Boolean isEndOfYearInvoicing, boolean corectionsOnly,
            String dialogCode, boolean generateRevenueInvoices, boolean closeActivitiesForPeriod, RouteControl rc,
            RouteStop routeStop, Stop stop, boolean directInvoiceAllServices, Date downPaymentsDate) throws ServerArchipelException {
        // The proxy wraps the caller's callback; endProcess runs in the finally block even when
        // generation throws.
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        proxyPL.startProcess();
        try {
            // Week statistics, the export lists and the export writer are passed as null, so this
            // entry point exports nothing.
            return generateInvoices(proxyPL, invoiceBU, cluster, invoiceFrequency, minCustomerNo, maxCustomerNo, allCustomers,
                    cutOffDate, fromDate, toDate, invoiceDate, excludeCustomersInCluster, fromDateInAdvance, toDateInAdvance,
                    onlySales, pwbCustomers, pwbSelection, pwbClients, minClientNo, maxClientNo, allClients,
                    onlyGenerateCorectionInv, generateCreditInvoice, isEndOfYearInvoicing, corectionsOnly, dialogCode,
                    generateRevenueInvoices, closeActivitiesForPeriod, rc, routeStop, stop, directInvoiceAllServices,
                    null, null, null, null, null, downPaymentsDate);
        } finally {
            proxyPL.endProcess(session);
        }
    }

    /**
     * The same with the week statistics to fill, the lists the revenue export collects (headers,
     * lines, turnover group amounts) and the writer it writes to.
     */
    public ArrayList generateInvoices(ProxyCallbackProgressListener proxyPL, BusinessUnit invoiceBU, Cluster cluster,
            InvoiceFrequency invoiceFrequency, long minCustomerNo, long maxCustomerNo, boolean allCustomers, Date cutOffDate,
            Date fromDate, Date toDate, Date invoiceDate, boolean excludeCustomersInCluster, Date fromDateInAdvance,
            Date toDateInAdvance, boolean onlySales, boolean pwbCustomers, int pwbSelection, boolean pwbClients,
            long minClientNo, long maxClientNo, boolean allClients, boolean onlyGenerateCorectionInv,
            boolean generateCreditInvoice, Boolean isEndOfYearInvoicing, boolean corectionsOnly, String dialogCode,
            boolean generateRevenueInvoices, boolean closeActivitiesForPeriod, RouteControl rc, RouteStop routeStop, Stop stop,
            boolean directInvoiceAllServices, WeekStatistics weekStatistics, ArrayList exportHeaders, ArrayList exportLines,
            ArrayList exportTurnoverGroups, Writer exportFileWriter, Date downPaymentsDate) throws ServerArchipelException {
        Transaction trans = null;
        // The processing log is named after the dialog code when one is given; all five logs use
        // job ID -1.
        ScheduledProcessLogFile logProcessing = createLogFileForInvoice(dialogCode == null ? "GenerateInvoices" : dialogCode, -1L);
        ScheduledProcessLogFile logMissingPrices = createLogFileForInvoice("MissingPrices", -1L);
        ScheduledProcessLogFile logNotProcessedNotes = createLogFileForInvoice("NotProcessedNotes", -1L);
        ScheduledProcessLogFile logNotClosedBatches = createLogFileForInvoice("NotClosedBatches", -1L);
        ScheduledProcessLogFile logNotInvoicedCustomers = createLogFileForInvoice("NotInvoicedCustomers", -1L);
        try {
            // The column headers are written before the transaction is taken; an IOException here
            // goes to the catch below without any transaction to release.
            initLogMissingPrices(logMissingPrices);
            initLogNotProcessedNotes(logNotProcessedNotes);
            initLogNotClosedBatches(logNotClosedBatches);
            initLogNotInvoicedCustomers(logNotInvoicedCustomers);
            trans = TransactionManager.getInstance().getTransaction(session);
            ArrayList residentialServices = null;
            // The single residential selection becomes a one-element list only for residential
            // customers; otherwise the list stays null and processCustomer gets 0.
            if (pwbCustomers) {
                residentialServices = new ArrayList();
                residentialServices.add(Integer.valueOf(pwbSelection));
            }
            // Calls the full form as a regular run: simulation off, no log of not invoiced
            // activities, and a null end-of-year flag treated as false.
            return generateInvoices(trans, -1L, proxyPL, invoiceBU, cluster, invoiceFrequency, minCustomerNo, maxCustomerNo,
                    allCustomers, cutOffDate, fromDate, toDate, invoiceDate, excludeCustomersInCluster, fromDateInAdvance,
                    toDateInAdvance, onlySales, pwbCustomers, residentialServices, pwbClients, minClientNo, maxClientNo, allClients,
                    onlyGenerateCorectionInv, generateCreditInvoice, isEndOfYearInvoicing != null && isEndOfYearInvoicing.booleanValue(),
                    corectionsOnly, generateRevenueInvoices, closeActivitiesForPeriod, rc, routeStop, stop,
                    directInvoiceAllServices, weekStatistics, exportHeaders, exportLines, exportTurnoverGroups, exportFileWriter,
                    false, logProcessing, null, logMissingPrices, logNotProcessedNotes, logNotClosedBatches, logNotInvoicedCustomers,
                    downPaymentsDate);
        } catch (IOException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // The transaction goes back to the manager whether the run ended normally or not.
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        // Reached only when an IOException was handled without leaving the method.
        return new ArrayList();
    }

    /**
     * Generates the invoices of every customer that the cluster or the invoice frequency and the
     * customer number range select, one customer at a time: each customer's invoices are committed
     * on their own (a simulation run commits nothing), and a customer that fails is logged and
     * skipped. Returns the invoices created.
     */
    public ArrayList generateInvoices(Transaction trans, long invoiceJobScheduleID, ProxyCallbackProgressListener proxyPL,
            BusinessUnit invoiceBU, Cluster cluster, InvoiceFrequency invoiceFrequency, long minCustomerNo, long maxCustomerNo,
            boolean allCustomers, Date cutOffDate, Date fromDate, Date toDate, Date invoiceDate, boolean excludeCustomersInCluster,
            Date fromDateInAdvance, Date toDateInAdvance, boolean onlySales, boolean pwbCustomers, ArrayList residentialServices,
            boolean pwbClients, long minClientNo, long maxClientNo, boolean allClients, boolean onlyGenerateCorectionInv,
            boolean generateCreditInvoice, boolean isEndOfYearInvoicing, boolean corectionsOnly, boolean generateRevenueInvoices,
            boolean closeActivitiesForPeriod, RouteControl rc, RouteStop routeStop, Stop stop, boolean directInvoiceAllServices,
            WeekStatistics weekStatistics, ArrayList exportHeaders, ArrayList exportLines, ArrayList exportTurnoverGroups,
            Writer exportFileWriter, boolean simulationJob, ScheduledProcessLogFile logProcessing,
            ScheduledProcessLogFile logNotInvoicedActivities, ScheduledProcessLogFile logMissingPrices,
            ScheduledProcessLogFile logNotProcessedNotes, ScheduledProcessLogFile logNotClosedBatches,
            ScheduledProcessLogFile logNotInvoicedCustomers, Date downPaymentsDate) throws ServerArchipelException {
        // A fresh list on every call; earlier runs' results on this instance are dropped.
        invoiceCreated = new ArrayList();
        // When the general data cannot be set up, no customer is processed and the empty list is
        // returned.
        if (!initializeGeneralData(proxyPL, logProcessing, trans, true)) {
            return invoiceCreated;
        }
        // The invoice date defaults to today, and the end date to the cut-off date or else the
        // invoice date. For example, with no end date and no cut-off date, a run on a given day
        // bills up to and including that day.
        if (invoiceDate == null) {
            invoiceDate = new Date(System.currentTimeMillis());
        }
        if (toDate == null) {
            toDate = (cutOffDate != null) ? cutOffDate : invoiceDate;
        }
        // All customers means the customer number range is opened from 0 to the largest number
        // this code uses.
        if (allCustomers) {
            minCustomerNo = 0;
            maxCustomerNo = 999999999999L;
        }
        ArrayList customers;
        // Only one stop is invoiced when both a route control and its stop are given; otherwise
        // the customers come from the cluster or from the frequency and number range.
        if (rc != null && routeStop != null) {
            customers = new ArrayList();
            customers.add(routeStop.getCustomer());
        } else if (cluster != null) {
            customers = pdCustomer.getCustomersToInvoice(trans, cluster.getID(), false, null, invoiceBU, onlyGenerateCorectionInv,
                    true, pwbCustomers && !pwbClients, corectionsOnly, false, generateRevenueInvoices);
        } else {
            // Without a frequency, -1 is passed as the frequency ID.
            customers = pdCustomer.getCustomersToInvoice(trans, invoiceFrequency == null ? -1L : invoiceFrequency.getID(),
                    minCustomerNo, maxCustomerNo, false, excludeCustomersInCluster, null, invoiceBU, onlyGenerateCorectionInv,
                    true, pwbCustomers && !pwbClients, corectionsOnly, false, generateRevenueInvoices);
        }
        // An empty selection is reported once, and the run returns without touching any customer.
        if (customers == null || customers.isEmpty()) {
            showMessage(proxyPL, logProcessing, res.getString("no_invoice_created"));
            return invoiceCreated;
        }
        if (proxyPL != null) {
            proxyPL.setNoOfUnitsBar(customers.size());
        }
        Iterator it = customers.iterator();
        while (it.hasNext()) {
            Customer customer = (Customer) it.next();
            try {
                // Customers may come back only partly loaded, so the full load happens only when
                // the debtor or invoice address is missing.
                if (customer.getDebtor() == null || customer.getInvoiceAddress() == null) {
                    loadCustomerToInvoice(trans, customer);
                }
                // The activities are read once per customer and used both for the start date and
                // by processCustomer.
                ArrayList custActivities = pdCustomerActivities.getAllActivitiesInvoicedByBU(trans, customer.getID(), invoiceBU.getID());
                // The period starts the day after the last invoiced period of the customer (its last
                // invoice, else the cut-off date its activities are invoiced till), on the date the
                // customer became active when it was never invoiced, or on the given from date.
                Date startDate = fromDate;
                if (startDate == null) {
                    InvoiceHeader lastInvoice = pdInvoiceHeader.getPreviousGeneratedInvoice(trans, customer.getID(), -1L, null, false, invoiceBU.getID());
                    Date invoicedTill = calculateMinInvoicedTillDate(custActivities);
                    // For example, a last invoice ending on the last day of a month makes the new
                    // period start on the first of the next month.
                    startDate = (lastInvoice != null) ? ABSUtil.getDatePlusDays(lastInvoice.getEndDate(), 1)
                            : (invoicedTill != null) ? ABSUtil.getDatePlusDays(invoicedTill, 1) : customer.getDateActive();
                }
                // A start after the end date means the customer is already billed past the period;
                // it is logged with its start date and skipped, while a start equal to the end
                // date is still billed.
                if (ABSUtil.compareSQLDates(startDate, toDate) > 0) {
                    addToLog(logNotInvoicedCustomers, customer.getNumber() + ";" + ABSUtil.getDefaultDateFormat().format(startDate));
                    continue;
                }
                // The week-end dates are the helperDates the rent and special charge steps work
                // with week by week.
                ArrayList helperDates = ABSUtil.calculateAllEndOfWeekDates(startDate, toDate);
                ArrayList visitDates = calculateDeliveries(proxyPL, logProcessing, trans, customer, startDate, toDate);
                // The delivery count is what the special charge step receives as noOfDeliveries.
                int noOfDeliveries = visitDates == null ? 0 : visitDates.size();
                // The flags are mapped for processCustomer: invoice type 2 for a credit invoice
                // and 1 otherwise, the first residential service or 0, the job schedule ID only
                // when positive, and the client range only for residential clients. codeSP is
                // "SIMULATION" for a simulation run, which processCustomer turns into the
                // simulation flag of the save.
                ArrayList invoices = processCustomer(proxyPL, trans, customer, invoiceBU, invoiceDate, cluster, invoiceFrequency,
                        rc, onlySales, startDate, toDate, generateCreditInvoice ? 2 : 1, helperDates, visitDates, noOfDeliveries,
                        custActivities, logProcessing, logMissingPrices, logNotProcessedNotes, true, true,
                        residentialServices == null || residentialServices.isEmpty() ? 0 : ((Integer) residentialServices.get(0)).intValue(),
                        invoiceJobScheduleID > 0 ? (int) invoiceJobScheduleID : 0, directInvoiceAllServices ? 1 : 0,
                        isEndOfYearInvoicing ? 1 : 0, fromDateInAdvance, toDateInAdvance, true, DEBUG_LEVEL, true,
                        pwbClients ? minClientNo : 0L, pwbClients ? maxClientNo : 0L, true, onlyGenerateCorectionInv, routeStop, stop,
                        generateCreditInvoice, true, generateRevenueInvoices, weekStatistics, closeActivitiesForPeriod,
                        logNotClosedBatches, logNotInvoicedActivities, residentialServices, exportFileWriter, simulationJob ? "SIMULATION" : null,
                        downPaymentsDate);
                if (invoices != null) {
                    invoiceCreated.addAll(invoices);
                    if (exportHeaders != null) {
                        exportHeaders.addAll(invoices);
                    }
                    for (Object o : invoices) {
                        InvoiceHeader ih = (InvoiceHeader) o;
                        if (exportLines != null && ih.getInvoiceLines() != null) {
                            exportLines.addAll(ih.getInvoiceLines());
                        }
                        if (exportTurnoverGroups != null) {
                            // One map per invoice, added in the same order as the invoices in
                            // exportHeaders, so the two lists line up by position.
                            exportTurnoverGroups.add(createHashMapTurnoverGroups(ih));
                        }
                        if (exportFileWriter != null) {
                            // Each export line is customer number, invoice number and total
                            // excluding VAT, separated by semicolons and ended with CR LF; a write
                            // error is caught below and rolls back this customer.
                            exportFileWriter.write(customer.getNumber() + ";" + ih.getInvoiceNumber() + ";" + ih.getTotalAmountExclVAT() + "\r\n");
                        }
                    }
                }
                // The commit comes after the export steps, so a customer is committed only when
                // all its invoices were also exported; in a simulation the export lists still
                // receive the rolled-back invoices.
                if (simulationJob) {
                    trans.rollback();
                } else {
                    trans.commit();
                }
            } catch (Exception e) {
                // Only this customer is undone; customers committed before it stay, and the run
                // goes on with the next one.
                trans.rollback();
                showErrorMessage(proxyPL, logProcessing, res.getString("Customer1") + " " + customer.getNumber() + ": " + e.getMessage());
                ExceptionHandlerServer.handleWithLogOnly(e, "");
                try {
                    // The customer is also written to the not invoiced log; a failure to write it
                    // is only logged, so it cannot stop the run.
                    addToLog(logNotInvoicedCustomers, customer.getNumber() + ";" + e.getMessage());
                } catch (IOException ioe) {
                    ExceptionHandlerServer.handleWithLogOnly(ioe, "");
                }
            }
            if (proxyPL != null) {
                // One bar step per customer that reaches the end of the loop body, whether it
                // succeeded or failed.
                proxyPL.incrementBar();
            }
        }
        return invoiceCreated;
    }

    /**
     * Creates the invoice of one customer for the period: the header, then the wash and sales, sales
     * history, repair, miscellaneous, weight, rent correction, special charge, minimum amount and tax
     * lines. With saveInvoice the invoice is stored and what it bills is marked invoiced (revenue
     * invoices mark nothing); otherwise it is only calculated. Returns the invoices, empty when the
     * customer has nothing to bill.
     */
    public ArrayList processCustomer(ProxyCallbackProgressListener proxyPL, Transaction trans, Customer customer,
            BusinessUnit invoiceBU, Date invoiceDate, Cluster cluster, InvoiceFrequency invoiceFrequency, RouteControl routeControl,
            boolean onlySales, Date startDate, Date endDate, int invoiceType, ArrayList helperDates, ArrayList visitDates,
            int noOfDeliveries, ArrayList custActivities, ScheduledProcessLogFile logProcessing,
            ScheduledProcessLogFile logMissingPrices, ScheduledProcessLogFile logNotProcessedNotes,
            boolean checkTurnoverGroups, boolean saveInvoice, int pwbSelection, int invoiceJobScheduleID,
            int directInvoiceHandlingCharges, int endOfYearInvoicing, Date fromDateInAdvance, Date toDateInAdvance,
            boolean createSpecialChargeLines, int debugLevel, boolean createMinInvAmountLines, long minClientNo,
            long maxClientNo, boolean createTaxInvoiceLines, boolean onlyGenerateCorectionInv, RouteStop routeStop, Stop stop,
            boolean generateCreditInvoice, boolean checkNotProcessed, boolean generateRevenueInvoices,
            WeekStatistics weekStatistics, boolean closeActivitiesForPeriod, ScheduledProcessLogFile logNotClosedBatches,
            ScheduledProcessLogFile logNotInvoicedActivities, ArrayList residentialServices, Writer exportFileWriter,
            String codeSP, Date downPaymentsDate) throws ServerArchipelException {
        ArrayList invoices = new ArrayList();
        // The debug level is stored in the shared field, so every showDebugMessage call below, and
        // in later runs on this instance, uses it.
        DEBUG_LEVEL = debugLevel;
        // Runs before anything else for the customer, so the steps below see the state set up for
        // this customer.
        actionsAfterSwitchingCustomer(proxyPL, logProcessing, customer);
        try {
            // The check runs only when it is asked for and a log to write to is given; direct
            // route control invoicing passes neither.
            if (checkNotProcessed && logNotProcessedNotes != null) {
                checkNotProcessedNotes(logNotProcessedNotes, logNotClosedBatches, trans, customer, invoiceBU, endDate, false);
            }
            Address address = invoiceAddress(customer);
            // The header is created first; every create step below appends its lines to it.
            InvoiceHeader invoiceHeader = createInvoiceHeader(trans, customer, address, invoiceFrequency, routeControl, routeStop,
                    stop, invoiceBU, invoiceType, startDate, endDate, invoiceDate, cluster, null, null, generateRevenueInvoices);
            invoiceHeader.setNextPeriodStartDate(fromDateInAdvance);
            invoiceHeader.setNextPeriodEndDate(toDateInAdvance);
            // Only a positive schedule ID links the invoice to an invoice job schedule.
            if (invoiceJobScheduleID > 0) {
                invoiceHeader.setInvoiceJobSchedule(new InvoiceJobSchedule(invoiceJobScheduleID));
            }
            // The special charges are loaded onto the customer up front, so the special charge
            // step further down finds them there.
            customer.setAllSpecialCharges(pdCustomerSpecialCharge.loadAll(trans, customer.getID(), false, false, true, true));

            ArrayList deliveryNotes = null;
            ArrayList plpcLines = null;
            ArrayList repairLines = null;
            ArrayList miscLines = null;
            ArrayList weighingCategories = null;
            ArrayList weighingTickets = null;
            // Sales history lines are read even for sales-only and correction-only runs; they are
            // billed further down in every mode.
            ArrayList salesHistoryLines = pdGarmentSalesHistory.getLinesToInvoice(trans, invoiceBU, customer, endDate);
            CostCenter defaultCostCenter = null;
            // A sales-only or correction-only invoice skips the wash, rent, repair, miscellaneous
            // and weight lines. Their source lists stay null, so none of them is marked invoiced
            // later.
            if (!onlySales && !onlyGenerateCorectionInv) {
                plpcLines = pdProductListPerCustomer.getPLPCToInvoice(trans, customer, endDate, plantLanguage.getID());
                // The last argument is true when the invoice is only calculated and not saved.
                deliveryNotes = findDeliveryNotesToInvoice(trans, customer, invoiceType, startDate, endDate, invoiceBU, !saveInvoice);
                if (deliveryNotes != null && !deliveryNotes.isEmpty()) {
                    // The note lines are filled before prepareDeliveryNoteLines, which matches
                    // them against the product list lines.
                    pdPackingNoteLine.fillLinesToInvoice(trans, deliveryNotes);
                    prepareDeliveryNoteLines(proxyPL, logProcessing, plpcLines, deliveryNotes, false);
                }
                repairLines = pdRepairHistory.getLinesToInvoice(trans, invoiceBU, customer, endDate);
                miscLines = pdMiscellaneousCharge.getNotInvoicedLines(trans, customer.getID(), 0, invoiceBU.getID(), endDate);
                weighingCategories = pdWeighingCategoryPerCustomer.getWCPCToInvoice(trans, customer, endDate);
                weighingTickets = findWeighingTicketsToInvoice(trans, customer, invoiceType, false, startDate, endDate, invoiceBU, !saveInvoice);

                showDebugMessage(proxyPL, logProcessing, 1, "Create WASH / SALES Invoice Lines");
                createWASHorSALESInvoiceLines(proxyPL, logProcessing, trans, invoiceHeader, plpcLines, deliveryNotes, null, null,
                        defaultCostCenter, true, null, custActivities);
                // Rent lines need the product list lines and a defined line type 1 (the type the
                // RENT message is logged under).
                if (plpcLines != null && isInvoiceLineTypeDefined(1)) {
                    showDebugMessage(proxyPL, logProcessing, 1, "Create RENT Invoice Lines");
                    invoiceHeader.setShouldGetInAdvanceLines(fromDateInAdvance != null); // the next period is billed in advance
                    // rent per fixed number of wearers of the lines billed per changes per week
                    // (the product list screen's fixed wearers), week by week of the period
                    for (Object o : plpcLines) {
                        // A line billed per changes per week takes this branch even when its
                        // billing method is 1.
                        if (((ProductListPerCustomer) o).isChangesPerWeek()) {
                            createRENTInvoiceLinesFromFixedWearers(proxyPL, logProcessing, trans, invoiceHeader, helperDates,
                                    (ProductListPerCustomer) o, new Hashtable());
                        } else if (((ProductListPerCustomer) o).getBillingMethod() == 1) {
                            // a fixed delivery scheme: the rent of its standard delivery lines, the weeks
                            // ending in the period in arrear, those of the next period in advance
                            createRENTInAdvanceInvoiceLinesFromSDL(proxyPL, logProcessing, trans, invoiceHeader, (ProductListPerCustomer) o,
                                    startDate, ABSUtil.getDatePlusDays(endDate, 1), ABSUtil.getYearNumberOfWeek(startDate), ABSUtil.getWeekNumber(startDate),
                                    ABSUtil.getYearNumberOfWeek(endDate), ABSUtil.getWeekNumber(endDate), null, null);
                        }
                    }
                }
                // Each of the following kinds is created only when its source list holds
                // something.
                if (repairLines != null && !repairLines.isEmpty()) {
                    showDebugMessage(proxyPL, logProcessing, 1, "Create REPAIR Invoice Lines");
                    createREPAIRInvoiceLines(proxyPL, logProcessing, trans, invoiceHeader, repairLines);
                }
                if (miscLines != null && !miscLines.isEmpty()) {
                    showDebugMessage(proxyPL, logProcessing, 1, "Create MISC Invoice Lines");
                    createMISCInvoiceLines(proxyPL, logProcessing, trans, invoiceHeader, miscLines, defaultCostCenter);
                }
                if (weighingCategories != null && !weighingCategories.isEmpty()) {
                    showDebugMessage(proxyPL, logProcessing, 1, "Create WEIGHT Invoice Lines");
                    // The weighing tickets and delivery notes go with the categories, so the
                    // weight lines can use what was weighed and delivered in the period.
                    createWEIGHTInvoiceLines(proxyPL, logProcessing, trans, invoiceHeader, weighingCategories, weighingTickets,
                            deliveryNotes, null, false, null);
                }
            }
            // Sales history is billed even for sales-only invoices, after all other line kinds
            // have been added.
            if (salesHistoryLines != null && !salesHistoryLines.isEmpty()) {
                showDebugMessage(proxyPL, logProcessing, 1, "Create SALES Invoice Lines");
                createSALESInvoiceLines(proxyPL, logProcessing, trans, invoiceHeader, salesHistoryLines);
            }
            if (!onlySales) {
                // the activities only when the customer is invoiced per activity (else the whole customer)
                addCorrectionRENTInvoiceLines(proxyPL, logProcessing, trans, invoiceHeader,
                        customer.isSplitInvoicesPerActivity() && hasInvoicePerActivity ? custActivities : null);
            }
            // An invoice with no lines at this point is not saved and its sources stay not
            // invoiced. Special charge, minimum and tax lines are added only after this check, so
            // they never make an invoice on their own.
            if (invoiceHeader.getInvoiceLines() == null || invoiceHeader.getInvoiceLines().isEmpty()) {
                showMessage(proxyPL, logProcessing, res.getString("Customer1") + " " + customer.getNumber() + ": " + res.getString("no_invoice_created"));
                return invoices;
            }
            if (createSpecialChargeLines && isInvoiceLineTypeDefined(16)) {
                showDebugMessage(proxyPL, logProcessing, 1, "Create SPECIAL CHARGE Invoice Lines");
                // For a sales-only invoice deliveryNotes is still null here.
                HashSet deliveryDates = getDistinctDeliveryDates(deliveryNotes);
                HashMap deliveryDatesNoCorrTickets = getDistinctDeliveryDatesNoCorrTickets(deliveryNotes);
                createSPECIALInvoiceLines(proxyPL, logProcessing, trans, invoiceHeader, defaultCostCenter, helperDates, noOfDeliveries,
                        false, deliveryDates, attachSpecialChargesToInvoiceLines(trans, invoiceHeader, false), deliveryNotes, visitDates, false,
                        deliveryDatesNoCorrTickets);
            }
            if (createMinInvAmountLines && isInvoiceLineTypeDefined(17)) {
                showDebugMessage(proxyPL, logProcessing, 1, "Create MIN INVOICE AMOUNT Invoice Line");
                // the minimum goes to the first cost center of the lines subject to it (as
                // createMINInvoiceLinePerOneCostCenter takes it)
                for (Object o : invoiceHeader.getInvoiceLines()) {
                    // The loop keeps the first matching line's cost center; when no line subject
                    // to the minimum has cost center lines, null is passed.
                    InvoiceLine line = (InvoiceLine) o;
                    if (defaultCostCenter == null && line.isSubjectToMinimum() && line.getAllCostCenterInvoiceLines() != null
                            && !line.getAllCostCenterInvoiceLines().isEmpty()) {
                        defaultCostCenter = ((CostCenterInvoiceLine) line.getAllCostCenterInvoiceLines().get(0)).getCostCenter();
                    }
                }
                createMINInvoiceLines(proxyPL, logProcessing, trans, invoiceHeader, defaultCostCenter, false);
            }
            // Taxes come after the special charge and minimum lines, so the lines they are
            // attached to include those.
            if (createTaxInvoiceLines && isInvoiceLineTypeDefined(18)) {
                attachTaxesToInvoiceLines(proxyPL, logProcessing, trans, invoiceHeader);
                showDebugMessage(proxyPL, logProcessing, 1, "Create TAX Invoice Lines");
                createTAXInvoiceLines(proxyPL, logProcessing, trans, invoiceHeader);
            }
            // A line without a turnover group throws, naming the line; in the periodic run this
            // rolls back the whole customer and logs it as not invoiced.
            if (checkTurnoverGroups && useTurnoverGroup) {
                for (Object o : invoiceHeader.getInvoiceLines()) {
                    InvoiceLine line = (InvoiceLine) o;
                    if (line.getTurnoverGroup() == null) {
                        throw new ServerArchipelException(res.getString("Turnover_Group_for"), res.getString("Turnover_Group_for")
                                + " " + line.getDescription());
                    }
                }
            }
            // Only a saved invoice marks its sources invoiced and adds to the week statistics;
            // with saveInvoice false the header is only calculated and returned.
            if (saveInvoice) {
                saveInvoiceHeader(proxyPL, logProcessing, logMissingPrices, trans, invoiceHeader, codeSP, "SIMULATION".equals(codeSP), true);
                // Revenue invoices leave every source open, so a later regular run still bills
                // them.
                if (!generateRevenueInvoices) {
                    if (deliveryNotes != null) {
                        pdPackingNote.setDeliveryNotesToInvoiced(trans, deliveryNotes, invoiceHeader);
                    }
                    if (weighingTickets != null) {
                        pdWeighingTicket.setWeighingTicketsToInvoiced(trans, weighingTickets, invoiceHeader);
                    }
                    if (salesHistoryLines != null) {
                        pdGarmentSalesHistory.setLinesToInvoiced(trans, salesHistoryLines, invoiceHeader);
                    }
                    if (miscLines != null) {
                        pdMiscellaneousCharge.setLinesToInvoiced(trans, miscLines, invoiceHeader);
                    }
                    if (repairLines != null) {
                        pdRepairHistory.setLinesToInvoiced(trans, repairLines, invoiceHeader);
                    }
                }
                if (weekStatistics != null) {
                    // The statistics are raised by each saved invoice's total excluding VAT.
                    weekStatistics.setAmount(weekStatistics.getAmount() + invoiceHeader.getTotalAmountExclVAT());
                }
            }
            // The amount is shown for calculated invoices as well as saved ones.
            displayAmtAfterGeneratingInvoice(proxyPL, logProcessing, trans, invoiceHeader, invoiceType, custActivities);
            invoices.add(invoiceHeader);
        } catch (IOException e) {
            ExceptionHandlerServer.handle(e);
        }
        return invoices;
    }

    // ---------------------------------------------------------------------------------------------
    // Correction invoices
    // ---------------------------------------------------------------------------------------------

    /**
     * Creates the correction invoice of the customer: the rent that was invoiced in advance for weeks
     * after the change (from in advance to in arrear, or of the rent quantities) is corrected, and the
     * invoice is stored in a transaction of its own.
     */
    public void createCorrectionInvoice(Customer customer, String calledFromDialog, boolean formInAdvanceToInArrear)
            throws ServerArchipelException, IOException {
        Transaction trans = null;
        // The logs are created before the try, so an IOException from them reaches the caller
        // before any transaction is taken.
        ScheduledProcessLogFile logProcessing = createLogFileForInvoice(calledFromDialog == null ? "CorrectionInvoice" : calledFromDialog, -1L);
        ScheduledProcessLogFile logMissingPrices = createLogFileForInvoice("MissingPrices", -1L);
        initLogMissingPrices(logMissingPrices);
        try {
            trans = TransactionManager.getInstance().getTransaction(session);
            // When the general data cannot be set up, the method returns and the finally block
            // still releases the transaction.
            if (!initializeGeneralData(null, logProcessing, trans, true)) {
                return;
            }
            loadCustomerToInvoice(trans, customer);
            actionsAfterSwitchingCustomer(null, logProcessing, customer);
            Date today = new Date(System.currentTimeMillis());
            Address address = invoiceAddress(customer);
            // The invoice type is 2 when switching from in advance to in arrear and 1 otherwise;
            // start, end and invoice date are all today, and the unit is the session's.
            InvoiceHeader invoiceHeader = createInvoiceHeader(trans, customer, address, customer.getInvoiceFrequency(), null, null,
                    null, session.getCurrentBusinessUnit(), formInAdvanceToInArrear ? 2 : 1, today, today, today, null, null, null);
            ArrayList custActivities = pdCustomerActivities.getAllActivitiesInvoicedByBU(trans, customer.getID(),
                    session.getCurrentBusinessUnit().getID());
            // Only correction rent lines are created; no wash, sales or other kinds.
            addCorrectionRENTInvoiceLines(null, logProcessing, trans, invoiceHeader,
                    customer.isSplitInvoicesPerActivity() && hasInvoicePerActivity ? custActivities : null);
            // With nothing to correct, no invoice is saved and the transaction is released without
            // a commit.
            if (invoiceHeader.getInvoiceLines() == null || invoiceHeader.getInvoiceLines().isEmpty()) {
                showMessage(null, logProcessing, res.getString("Customer1") + " " + customer.getNumber() + ": " + res.getString("no_invoice_created"));
                return;
            }
            if (isInvoiceLineTypeDefined(18)) {
                attachTaxesToInvoiceLines(null, logProcessing, trans, invoiceHeader);
                createTAXInvoiceLines(null, logProcessing, trans, invoiceHeader);
            }
            // There is no rollback here; an exception propagates to the caller and the finally
            // block releases the transaction with the writes uncommitted.
            saveInvoiceHeader(null, logProcessing, logMissingPrices, trans, invoiceHeader, null, false, true);
            trans.commit();
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    /**
     * Credits every generated (not yet final) invoice of the customer with a credit invoice of the
     * same lines, in a transaction of its own.
     */
    public void createCreditCorrectionInvoicesHTS(Customer customer, String calledFromDialog) throws ServerArchipelException, IOException {
        Transaction trans = null;
        ScheduledProcessLogFile logProcessing = createLogFileForInvoice(calledFromDialog == null ? "CreditCorrectionInvoices" : calledFromDialog, -1L);
        ScheduledProcessLogFile logMissingPrices = createLogFileForInvoice("MissingPrices", -1L);
        initLogMissingPrices(logMissingPrices);
        try {
            trans = TransactionManager.getInstance().getTransaction(session);
            if (!initializeGeneralData(null, logProcessing, trans, true)) {
                return;
            }
            // A null result means the customer has no generated invoices and nothing is done.
            ArrayList generated = pdInvoiceHeader.getGeneratedInvoiceHeaders(trans, customer.getID());
            if (generated == null) {
                return;
            }
            for (Object o : generated) {
                InvoiceHeader original = (InvoiceHeader) o;
                // The full load gives makeCreditCopy the invoice's lines to copy.
                pdInvoiceHeader.load(trans, original);
                InvoiceHeader credit = original.makeCreditCopy();
                saveInvoiceHeader(null, logProcessing, logMissingPrices, trans, credit, null, false, true, false, true);
                // The progress message shows the credited invoice's number, not the credit
                // invoice's.
                showMessage(null, logProcessing, res.getString("Customer1") + " " + customer.getNumber() + ": " + original.getInvoiceNumber());
            }
            // All credit invoices are committed together, so a failure on any of them propagates
            // before this commit and none is committed by this call.
            trans.commit();
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Direct invoices (EU)
    // ---------------------------------------------------------------------------------------------

    /**
     * Generates an invoice per visited customer of each route control, for its driving date, and
     * returns the invoices with their lines.
     */
    public ArrayList generateDirectEUInvoices(CallbackObject pl, BusinessUnit invoiceBU, ArrayList routeControls, int sortingType,
            boolean routeList, String dialogCode) throws ServerArchipelException {
        ArrayList invoices = new ArrayList();
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        proxyPL.startProcess();
        Transaction trans = null;
        ScheduledProcessLogFile logProcessing = createLogFileForInvoice(dialogCode == null ? "DirectInvoices" : dialogCode, -1L);
        ScheduledProcessLogFile logMissingPrices = createLogFileForInvoice("MissingPrices", -1L);
        try {
            initLogMissingPrices(logMissingPrices);
            trans = TransactionManager.getInstance().getTransaction(session);
            if (!initializeGeneralData(proxyPL, logProcessing, trans, true)) {
                return invoices;
            }
            // The bar counts route controls, not stops.
            proxyPL.setNoOfUnitsBar(routeControls.size());
            for (Object o : routeControls) {
                RouteControl routeControl = (RouteControl) o;
                // The route control is loaded to get the driving date, which becomes the invoice
                // date and both period dates of every stop's invoice.
                pdRouteControl.loadInfo(trans, routeControl);
                Date drivingDate = routeControl.getDrivingDate();
                // A sorting type of 1 is passed as true and any other value as false.
                ArrayList routeStops = pdRouteStop.getRouteStopsAtCustomersToInvoice(trans, routeControl, invoiceBU, sortingType == 1);
                if (routeStops != null) {
                    for (Object r : routeStops) {
                        RouteStop routeStop = (RouteStop) r;
                        Customer customer = routeStop.getCustomer();
                        try {
                            // A customer that already has a generated invoice for this unit and
                            // route control is skipped, so running it again does not create
                            // duplicates.
                            if (pdInvoiceHeader.existsGeneratedInvoice(trans, customer.getID(), invoiceBU.getID(), routeControl.getID())) {
                                continue;
                            }
                            loadCustomerToInvoice(trans, customer);
                            ArrayList custActivities = pdCustomerActivities.getAllActivitiesInvoicedByBU(trans, customer.getID(), invoiceBU.getID());
                            // processCustomer runs with invoice type 1, no helper or visit dates,
                            // one delivery, and the not processed check and turnover group check
                            // off; the invoice is saved.
                            ArrayList created = processCustomer(proxyPL, trans, customer, invoiceBU, drivingDate, null,
                                    customer.getInvoiceFrequency(), routeControl, false, drivingDate, drivingDate, 1, null, null, 1,
                                    custActivities, logProcessing, logMissingPrices, null, false, true, 0, 0, 0, 0, null, null, true,
                                    DEBUG_LEVEL, true, 0L, 0L, true, false, routeStop, null, false, false, false, null, false,
                                    null, null, null, null, null, null);
                            invoices.addAll(created);
                            // Each stop is committed on its own, so a failing stop loses only its
                            // own invoice.
                            trans.commit();
                        } catch (Exception e) {
                            trans.rollback();
                            showErrorMessage(proxyPL, logProcessing, res.getString("Customer1") + " " + customer.getNumber() + ": " + e.getMessage());
                            ExceptionHandlerServer.handleWithLogOnly(e, "");
                        }
                    }
                }
                proxyPL.incrementBar();
            }
        } catch (IOException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
            proxyPL.endProcess(session);
        }
        return invoices;
    }

    /**
     * Invoices the delivery notes directly: one invoice for all the notes of a customer when
     * oneInvoiceForAll, else one per note. With a debtor, only the notes of its customers are
     * invoiced. Returns whether an invoice was created.
     */
    public boolean generateDirectEUInvoicesForDeliveryNotes(CallbackObject pl, boolean oneInvoiceForAll, BusinessUnit invoiceBU,
            ArrayList deliveryNotes, Date invoiceDate, String calledFromDialog, int tabNr, long debtorID) throws ServerArchipelException {
        boolean created = false;
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        proxyPL.startProcess();
        Transaction trans = null;
        ScheduledProcessLogFile logProcessing = createLogFileForInvoice(calledFromDialog == null ? "DirectInvoicesDeliveryNotes" : calledFromDialog, -1L);
        ScheduledProcessLogFile logMissingPrices = createLogFileForInvoice("MissingPrices", -1L);
        try {
            initLogMissingPrices(logMissingPrices);
            trans = TransactionManager.getInstance().getTransaction(session);
            if (!initializeGeneralData(proxyPL, logProcessing, trans, true)) {
                return false;
            }
            // The notes grouped per customer (one group per note without oneInvoiceForAll).
            ArrayList groups = new ArrayList();
            HashMap groupPerCustomer = new HashMap();
            for (Object o : deliveryNotes) {
                PackingNote note = (PackingNote) o;
                // The notes are loaded outside the per-group try, so a failure here ends the whole
                // call.
                pdPackingNote.loadInfo(trans, note);
                // With a debtor ID above 0, notes of another debtor's customers are dropped; notes
                // whose customer has no debtor are kept.
                if (debtorID > 0 && note.getCustomer().getDebtor() != null && note.getCustomer().getDebtor().getID() != debtorID) {
                    continue;
                }
                ArrayList group = oneInvoiceForAll ? (ArrayList) groupPerCustomer.get(Long.valueOf(note.getCustomer().getID())) : null;
                if (group == null) {
                    group = new ArrayList();
                    groups.add(group);
                    if (oneInvoiceForAll) {
                        groupPerCustomer.put(Long.valueOf(note.getCustomer().getID()), group);
                    }
                }
                group.add(note);
            }
            proxyPL.setNoOfUnitsBar(groups.size());
            for (Object g : groups) {
                ArrayList notes = (ArrayList) g;
                PackingNote first = (PackingNote) notes.get(0);
                Customer customer = first.getCustomer();
                try {
                    loadCustomerToInvoice(trans, customer);
                    actionsAfterSwitchingCustomer(proxyPL, logProcessing, customer);
                    Address address = invoiceAddress(customer);
                    // The invoice period runs from the earliest to the latest delivery date of the
                    // group's notes.
                    Date startDate = first.getDeliveryDate();
                    Date endDate = first.getDeliveryDate();
                    for (Object n : notes) {
                        Date d = ((PackingNote) n).getDeliveryDate();
                        if (ABSUtil.compareSQLDates(d, startDate) < 0) startDate = d;
                        if (ABSUtil.compareSQLDates(d, endDate) > 0) endDate = d;
                    }
                    InvoiceHeader invoiceHeader = createInvoiceHeader(trans, customer, address, customer.getInvoiceFrequency(), null,
                            null, null, invoiceBU, 1, startDate, endDate, invoiceDate, null, null, null);
                    ArrayList plpcLines = pdProductListPerCustomer.getPLPCToInvoice(trans, customer, endDate, plantLanguage.getID());
                    pdPackingNoteLine.fillLinesToInvoice(trans, notes);
                    prepareDeliveryNoteLines(proxyPL, logProcessing, plpcLines, notes, false);
                    ArrayList custActivities = pdCustomerActivities.getAllActivitiesInvoicedByBU(trans, customer.getID(), invoiceBU.getID());
                    createWASHorSALESInvoiceLines(proxyPL, logProcessing, trans, invoiceHeader, plpcLines, notes, null, null, null, true,
                            null, custActivities);
                    if (invoiceHeader.getInvoiceLines() == null || invoiceHeader.getInvoiceLines().isEmpty()) {
                        continue;
                    }
                    if (isInvoiceLineTypeDefined(16)) {
                        // The special charges count one delivery per note and get the delivery
                        // dates of these notes only.
                        createSPECIALInvoiceLines(proxyPL, logProcessing, trans, invoiceHeader, null, null, notes.size(), true,
                                getDistinctDeliveryDates(notes), attachSpecialChargesToInvoiceLines(trans, invoiceHeader, true), notes, null, false,
                                getDistinctDeliveryDatesNoCorrTickets(notes));
                    }
                    if (isInvoiceLineTypeDefined(18)) {
                        attachTaxesToInvoiceLines(proxyPL, logProcessing, trans, invoiceHeader);
                        createTAXInvoiceLines(proxyPL, logProcessing, trans, invoiceHeader);
                    }
                    saveInvoiceHeader(proxyPL, logProcessing, logMissingPrices, trans, invoiceHeader, null, false, true);
                    // The notes are marked invoiced after the save and in the same commit, so a
                    // failed group leaves its notes open.
                    pdPackingNote.setDeliveryNotesToInvoiced(trans, notes, invoiceHeader);
                    trans.commit();
                    // Set when at least one group was committed; the method returns true even if
                    // other groups failed.
                    created = true;
                } catch (Exception e) {
                    trans.rollback();
                    showErrorMessage(proxyPL, logProcessing, res.getString("Customer1") + " " + customer.getNumber() + ": " + e.getMessage());
                    ExceptionHandlerServer.handleWithLogOnly(e, "");
                }
                proxyPL.incrementBar();
            }
        } catch (IOException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
            proxyPL.endProcess(session);
        }
        return created;
    }

    /**
     * Invoices the not invoiced client delivery notes of the batches, one invoice per customer and
     * batch, and returns the invoices.
     */
    public ArrayList generateDirectClientInvoicesForBatches(CallbackObject pl, BusinessUnit invoiceBU, ArrayList batches,
            Date invoiceDate, String calledFromDialog) throws ServerArchipelException {
        ArrayList invoices = new ArrayList();
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        proxyPL.startProcess();
        Transaction trans = null;
        ScheduledProcessLogFile logProcessing = createLogFileForInvoice(calledFromDialog == null ? "DirectClientInvoices" : calledFromDialog, -1L);
        ScheduledProcessLogFile logMissingPrices = createLogFileForInvoice("MissingPrices", -1L);
        try {
            initLogMissingPrices(logMissingPrices);
            trans = TransactionManager.getInstance().getTransaction(session);
            if (!initializeGeneralData(proxyPL, logProcessing, trans, true)) {
                return invoices;
            }
            proxyPL.setNoOfUnitsBar(batches.size());
            for (Object b : batches) {
                obvatia.bl.pwb.Batch batch = (obvatia.bl.pwb.Batch) b;
                // The batch is loaded outside the per-batch try, so a failure here ends the whole
                // call.
                pdBatch.loadInfo(trans, batch);
                Customer customer = batch.getCustomer();
                try {
                    loadCustomerToInvoice(trans, customer);
                    actionsAfterSwitchingCustomer(proxyPL, logProcessing, customer);
                    ArrayList cdNotes = pdClientDeliveryNote.getNotInvoicedClientDelNotes(trans, customer.getID(), -1L, batch.getID(),
                            null, invoiceDate, -1, false);
                    // A batch without any not invoiced client delivery notes is skipped.
                    if (cdNotes == null || cdNotes.isEmpty()) {
                        continue;
                    }
                    Address address = invoiceAddress(customer);
                    InvoiceHeader invoiceHeader = createInvoiceHeader(trans, customer, address, customer.getInvoiceFrequency(), null,
                            null, null, invoiceBU, 1, invoiceDate, invoiceDate, invoiceDate, null, null, null);
                    ArrayList plpcLines = pdProductListPerCustomer.getPLPCToInvoice(trans, customer, invoiceDate, plantLanguage.getID());
                    // The lines of all the batch's notes are gathered into one list, so the batch
                    // gets a single invoice.
                    ArrayList cdnLines = new ArrayList();
                    for (Object n : cdNotes) {
                        ArrayList noteLines = ((ClientDeliveryNote) n).getClientDeliveryNoteLines();
                        if (noteLines != null) {
                            cdnLines.addAll(noteLines);
                        }
                    }
                    // The list starts empty and goes to createRESIDENTIAL_WASHInvoiceLines and
                    // then, with the notes, to createInvoiceForClient, so both work with the same
                    // list.
                    ArrayList processedCDNLines = new ArrayList();
                    ArrayList custActivities = pdCustomerActivities.getAllActivitiesInvoicedByBU(trans, customer.getID(), invoiceBU.getID());
                    createRESIDENTIAL_WASHInvoiceLines(proxyPL, logProcessing, trans, invoiceHeader, plpcLines, cdnLines,
                            processedCDNLines, custActivities);
                    if (invoiceHeader.getInvoiceLines() == null || invoiceHeader.getInvoiceLines().isEmpty()) {
                        continue;
                    }
                    createInvoiceForClient(proxyPL, logProcessing, logMissingPrices, trans, 1, invoiceHeader, true, true, true, cdNotes,
                            processedCDNLines, null, null, false, null);
                    // Each batch is committed on its own and only then added to the result.
                    trans.commit();
                    invoices.add(invoiceHeader);
                } catch (Exception e) {
                    trans.rollback();
                    showErrorMessage(proxyPL, logProcessing, res.getString("Customer1") + " " + customer.getNumber() + ": " + e.getMessage());
                    ExceptionHandlerServer.handleWithLogOnly(e, "");
                }
                proxyPL.incrementBar();
            }
        } catch (IOException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
            proxyPL.endProcess(session);
        }
        return invoices;
    }

    /**
     * Invoices the amounts the capped residential clients of the customers used above their cap, in
     * the caller's transaction; the caller commits.
     */
    public void generateClientExcessAmountInvoices(Transaction trans, ProxyCallbackProgressListener proxyPL, ArrayList customers,
            Date invoiceDate) throws ServerArchipelException {
        ScheduledProcessLogFile logProcessing = createLogFileForInvoice("ClientExcessAmountInvoices", -1L);
        ScheduledProcessLogFile logMissingPrices = createLogFileForInvoice("MissingPrices", -1L);
        try {
            initLogMissingPrices(logMissingPrices);
            // This method neither commits nor rolls back: a ServerArchipelException leaves
            // everything written so far in the caller's transaction for the caller to handle, and
            // there is no per-customer try.
            if (!initializeGeneralData(proxyPL, logProcessing, trans, true)) {
                return;
            }
            proxyPL.setNoOfUnitsBar(customers.size());
            for (Object o : customers) {
                Customer customer = (Customer) o;
                loadCustomerToInvoice(trans, customer);
                actionsAfterSwitchingCustomer(proxyPL, logProcessing, customer);
                // The client number range is opened fully, so every client of the customer is
                // considered.
                ArrayList clients = pdClient.getClientsToInvoice(trans, customer.getID(), 0L, 999999999999L, false);
                if (clients != null) {
                    for (Object c : clients) {
                        Client client = (Client) c;
                        Address address = invoiceAddress(customer);
                        // The invoice unit is always the session's current one, since this method
                        // has no unit parameter.
                        InvoiceHeader invoiceHeader = createClientInvoiceHeader(trans, customer, address, customer.getInvoiceFrequency(),
                                session.getCurrentBusinessUnit(), 1, invoiceDate, invoiceDate, invoiceDate, null, null, null, client, null,
                                false, 1);
                        createCAPPED_EXCESS_AMOUNTS_InvoiceLines(proxyPL, logProcessing, client, invoiceHeader, customer.getID());
                        // A client with no excess amount gets no invoice.
                        if (invoiceHeader.getInvoiceLines() == null || invoiceHeader.getInvoiceLines().isEmpty()) {
                            continue;
                        }
                        createInvoiceForClient(proxyPL, logProcessing, logMissingPrices, trans, 1, invoiceHeader, false, false, true,
                                null, null, null, null, false, null);
                    }
                }
                proxyPL.incrementBar();
            }
        } catch (IOException e) {
            ExceptionHandlerServer.handle(e);
        }
    }

    /**
     * Invoices the sales and credit notes (work orders) directly, one invoice per work order, and
     * returns the invoices.
     */
    public ArrayList generateSalesNotesDirectEUInvoices(CallbackObject pl, ArrayList workOrders, Date invoiceDate,
            String calledFromDialog) throws ServerArchipelException {
        ArrayList invoices = new ArrayList();
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        proxyPL.startProcess();
        Transaction trans = null;
        ScheduledProcessLogFile logProcessing = createLogFileForInvoice(calledFromDialog == null ? "SalesNotesInvoices" : calledFromDialog, -1L);
        ScheduledProcessLogFile logMissingPrices = createLogFileForInvoice("MissingPrices", -1L);
        try {
            initLogMissingPrices(logMissingPrices);
            trans = TransactionManager.getInstance().getTransaction(session);
            if (!initializeGeneralData(proxyPL, logProcessing, trans, true)) {
                return invoices;
            }
            proxyPL.setNoOfUnitsBar(workOrders.size());
            for (Object o : workOrders) {
                obvatia.bl.garment.WorkOrder workOrder = (obvatia.bl.garment.WorkOrder) o;
                // The work order is loaded outside the per-order try, so a failure here ends the
                // whole call.
                pdWorkOrder.loadInfo(trans, workOrder);
                Customer customer = workOrder.getCustomer();
                try {
                    loadCustomerToInvoice(trans, customer);
                    actionsAfterSwitchingCustomer(proxyPL, logProcessing, customer);
                    Address address = invoiceAddress(customer);
                    // The session's current unit is used both for the header and for choosing the
                    // work order lines.
                    InvoiceHeader invoiceHeader = createInvoiceHeader(trans, customer, address, customer.getInvoiceFrequency(), null,
                            null, null, session.getCurrentBusinessUnit(), 1, invoiceDate, invoiceDate, invoiceDate, null, null, null);
                    ArrayList lines = pdWorkOrderLine.getLinesToInvoiceForSalesCreditNotes(trans, session.getCurrentBusinessUnit(),
                            customer, workOrder.getID(), true, true);
                    // The list starts empty, goes to createSALESInvoiceLinesFromWO, and is what
                    // setLinesToInvoiced marks after the save.
                    ArrayList invoiced = new ArrayList();
                    createSALESInvoiceLinesFromWO(proxyPL, logProcessing, trans, invoiceHeader, lines, invoiced);
                    if (invoiceHeader.getInvoiceLines() == null || invoiceHeader.getInvoiceLines().isEmpty()) {
                        continue;
                    }
                    if (isInvoiceLineTypeDefined(18)) {
                        attachTaxesToInvoiceLines(proxyPL, logProcessing, trans, invoiceHeader);
                        createTAXInvoiceLines(proxyPL, logProcessing, trans, invoiceHeader);
                    }
                    saveInvoiceHeader(proxyPL, logProcessing, logMissingPrices, trans, invoiceHeader, null, false, true);
                    pdWorkOrder.setLinesToInvoiced(trans, invoiced, invoiceHeader);
                    // Each work order is committed with its lines marked invoiced, so a failed
                    // order leaves its lines open.
                    trans.commit();
                    invoices.add(invoiceHeader);
                } catch (Exception e) {
                    trans.rollback();
                    showErrorMessage(proxyPL, logProcessing, res.getString("Customer1") + " " + customer.getNumber() + ": " + e.getMessage());
                    ExceptionHandlerServer.handleWithLogOnly(e, "");
                }
                proxyPL.incrementBar();
            }
        } catch (IOException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
            proxyPL.endProcess(session);
        }
        return invoices;
    }

    /** The address an invoice of the customer goes to: the debtor's invoice address, else the customer's. */
    /**
     * The customer as the invoice header is made from it: its row, and its debtor with the debtor's billing
     * info, currency and payment terms (createInvoiceHeader reads the credit squeeze of the billing info).
     */
    private void loadCustomerToInvoice(Transaction trans, Customer customer) throws ServerArchipelException {
        // The basic row is loaded before the invoice data, which fills the debtor this method
        // reads next.
        pdCustomer.loadInfo(trans, customer);
        pdCustomer.loadCustomerInfoForInvoice(trans, customer);
        // the payment terms the header takes its due date from (as BillingMgr.loadCustomerInfoForInvoice loads them)
        if (customer.getDebtor().getCustomerBillingInfo() != null) {
            pdPaymentTerms.loadInfo(trans, customer.getDebtor().getCustomerBillingInfo().getPaymentTerms());
        }
    }

    /**
     * Returns null when neither the debtor nor the customer has an invoice address.
     */
    private Address invoiceAddress(Customer customer) {
        if (customer.getDebtor() != null && customer.getDebtor().getInvoiceAddress() != null) {
            return customer.getDebtor().getInvoiceAddress();
        }
        return customer.getInvoiceAddress();
    }

    /**
     * Adds the amounts per "turnoverGroupID||businessUnitID" key of additions to amounts and takes
     * those of subtractions off (either may be null). Keys that end at zero are dropped, except those
     * of the turnover group to keep (a rounding amount of zero still gets its detail).
     */
    protected void updateTGAmounts(HashMap amounts, HashMap additions, HashMap subtractions, long keepTurnoverGroupID) {
        // For example, amounts {"12||3": 10.0} with additions {"12||3": 5.0, "14||3": 2.0} and
        // subtractions {"14||3": 2.0} give 15.0 for "12||3" and 0 for "14||3".
        if (additions != null) {
            for (Object k : additions.keySet()) {
                Double old = (Double) amounts.get(k);
                amounts.put(k, Double.valueOf((old == null ? 0 : old.doubleValue()) + ((Double) additions.get(k)).doubleValue()));
            }
        }
        if (subtractions != null) {
            for (Object k : subtractions.keySet()) {
                Double old = (Double) amounts.get(k);
                amounts.put(k, Double.valueOf((old == null ? 0 : old.doubleValue()) - ((Double) subtractions.get(k)).doubleValue()));
            }
        }
        // The zero keys are removed through the iterator, which avoids a
        // ConcurrentModificationException while walking the key set.
        Iterator it = amounts.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            // The "||" in the prefix keeps the match exact: keeping group 1 matches "1||3" but not
            // "12||3". In the example above, "14||3" is dropped unless 14 is the group to keep.
            if (((Double) amounts.get(key)).doubleValue() == 0 && !key.startsWith(keepTurnoverGroupID + "||")) {
                it.remove();
            }
        }
    }
}
