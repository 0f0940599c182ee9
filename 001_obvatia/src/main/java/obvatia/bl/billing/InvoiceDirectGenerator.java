package obvatia.bl.billing;

import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.SeqNextValFailure;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Generates direct invoices per route control, with behaviour driven by system settings and plant
 * modules that are read once in the constructor.
 */
public class InvoiceDirectGenerator extends AbstractInvoiceGenerator {
    private boolean settlementActive;
    private boolean fullUseDeliveryNote;
    private boolean packingNoteObligated;
    private int useBillToAddress;
    private int[] lineNoForColumn;
    private String[] descColumn;
    private ScheduledProcessLogFile logProcessing = null;
    private int testCount = 0;
    private boolean hasSoilTickets;
    private int chargeReplacement;
    private boolean forCompanyHUE;
    private boolean forCompanyPCO;
    private boolean splitSoilTickets;
    private boolean washOnWearerLevel;
    private boolean hasDeliveredQtyPerInventory;
    private boolean hasSRCRENT;
    private int directInvoiceHandlingCharges;
    private int garmentInsuranceBillDay;
    private boolean skipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES = false;
    private boolean skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES = false;
    private boolean skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES = false;
    private boolean skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm = false;
    private boolean skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen = false;
    private boolean skipLossCreditLinesAccordingTo_DIRECTINVHANDLINGCHARGES = false;
    private boolean isAUS;
    private boolean chargeReplacedProduct;
    private Date lastCustomerInvoicedBillingDate;
    private int soilTicketCopySystemSetting;
    private int changesPerWeekPricing;

    public InvoiceDirectGenerator(Session session, BillingMgr billingMgr) throws ServerArchipelException {
        super(session);
        //delegates construction
        initializeDelegates();
        //config parameters
        settlementActive = getBooleanSystemSetting("SETTLEMENTACTIVE");
        fullUseDeliveryNote = getBooleanSystemSetting("FULLUSEDELIVERYNOTE");
        chargeReplacement = getIntSystemSetting("CHARGEREPLACEMENT");
        splitSoilTickets = getBooleanSystemSetting("SPLITSOILTICKETS");
        useBillToAddress = getIntSystemSetting("USBILLTOADDRESS");
        washOnWearerLevel = getBooleanSystemSetting("WASHONWEARERLEVEL");
        hasDeliveredQtyPerInventory = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),
                "DELIVEREDQTYPERINVENTORY");
        packingNoteObligated = getBooleanSystemSetting("PACKINGNOTEOBLIGATED");
        directInvoiceHandlingCharges = getIntSystemSetting("DIRECTINVHANDLINGCHARGES");
        garmentInsuranceBillDay = getIntSystemSetting("GARMENTINSURANCEBILLDAY");
        soilTicketCopySystemSetting = getIntSystemSetting("SOILTICKETCOPY");
        // Index 0 is never filled; the GARMENTRENTCOLUMNLINE and GARMENTRENTCOLUMN settings are
        // numbered 1 to 5, so both arrays hold six slots and are read by that same 1-based index.
        lineNoForColumn = new int[6];
        descColumn = new String[6];
        for (int i = 1; i <= 5; i++) {
            lineNoForColumn[i] = getIntSystemSetting("GARMENTRENTCOLUMNLINE" + i);
            descColumn[i] = getStringSystemSetting("GARMENTRENTCOLUMN" + i);
        }
        // A failure reading the database code leaves both company flags false and is passed to the
        // exception handler, so construction still completes.
        try {
            String customerCode = AppServer.getInstance().getDatabaseCode();
            if (customerCode != null) {
                forCompanyHUE = customerCode.equals("HUE");
                forCompanyPCO = customerCode.equals("PCO");
            } else {
                forCompanyHUE = false;
                forCompanyPCO = false;
            }
        } catch (Exception e) {
            forCompanyHUE = false;
            forCompanyPCO = false;
            ExceptionHandlerServer.handle(e);
        }
        lastCustomerInvoicedBillingDate = null;
        // If the module lookup throws, SRCRENT is treated as absent instead of failing
        // construction.
        try {
            hasSRCRENT = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "SRCRENT");
        } catch (Exception ex) {
            hasSRCRENT = false;
        }
        chargeReplacedProduct = false;
        // The default stays false when the setting cannot be read; the error is only logged.
        try {
            chargeReplacedProduct = getBooleanSystemSetting("CHARGEREPLACEDPRODUCT");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting CHARGEREPLACEDPRODUCT");
        }
        changesPerWeekPricing = getIntSystemSetting("CHANGESPERWEEKPRICING");
    }

    /**
     * Runs every selected route control inside one BATCH transaction and returns true only if each
     * one succeeded. A cancel rolls the transaction back; other exceptions are reported and yield
     * false without a rollback here.
     */
    public boolean generateRCInvoices(CallbackObject pl, int sortingType, ArrayList routeControls, boolean invoices,
                                      boolean soilTickets, boolean routeList, boolean exportSoilTickets, String dialogCode) throws ServerArchipelException {
        Transaction trans = null;
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        boolean completed = true;
        boolean bOK;
        System.currentTimeMillis();
        // Reset per run because the summary line written in the finally block reports this count.
        testCount = 0;
        long absLogProcessJobID = -1;
        try {
            proxyPL.startProcess();
            trans = TransactionManager.getInstance("BATCH").getTransaction(session);
            //get abslogprocessjob_ID for the current job
            if (settingLogDestination > -1 && settingLogDestination != 1) {
                // A session without a workstation or user profile is logged with -1 rather than
                // failing.
                long workstation_id = session.getWorkstation() != null ? session.getWorkstation().getID() : -1;
                long systemUser_ID = session.getSysUserProfile() != null ? session.getSysUserProfile().getID() : -1;
                AbsLogProcessJob absLogProcessJob = AppServer.getInstance().createAbsLogProcessJobObject(dialogCode,
                        session.getCurrentBusinessUnit().getPlant().getID(), workstation_id, systemUser_ID);
                if (absLogProcessJob != null) {
                    absLogProcessJobID = absLogProcessJob.getID();
                }
            }
            // Destinations 1 and 2 both write a processing file; for 2 it is linked to the job ID
            // obtained above.
            if (settingLogDestination == 1 || settingLogDestination == 2) {
                logProcessing = createLogFileForInvoice(PROCESSING_FILE_NAME, absLogProcessJobID);
            }
            pdPlant.loadInfo(trans, session.getCurrentBusinessUnit().getPlant());
            plantLanguage = session.getCurrentBusinessUnit().getPlant().getLanguage();
            // Plant invoice line types must be loaded before any route control is processed; the
            // finally block clears them again.
            if (!retrievePlantInvoiceLineTypes(proxyPL, trans)) {
                return false;
            }
            // The early return still passes through finally, so the transaction is released and
            // the log is closed.
            if (routeControls == null || routeControls.size() == 0) {
                showErrorMessage(proxyPL, null, "No Route Control selected !");
                return false;
            }
            SelectionCriteria sc = new SelectionCriteria();
            // Only frequency number 0 denotes direct invoicing; when several match, the first one
            // is used.
            sc.addCondition("invoiceFrequencyNumber", 1, Integer.valueOf(0), 9);
            ArrayList invFreq = pdInvoiceFrequency.getCollection(trans, sc);
            if (invFreq == null || invFreq.size() == 0) {
                showErrorMessage(proxyPL, null, "Direct invoice frequency not found !");
                return false;
            }
            InvoiceFrequency invoiceFrequency = (InvoiceFrequency) invFreq.get(0);
            // These statuses are resolved once per run and shared with the per-route-control
            // processing, so they must be loaded before the loop.
            statusInvoice = new Status();
            statusInvoice.setStatusType("IN");
            statusInvoice.setCode("1");
            pdStatus.loadByUniqueIndex(trans, statusInvoice);
            statusDelNotePackNote = new Status();
            statusDelNotePackNote.setStatusType("PN");
            statusDelNotePackNote.setCode("10");
            pdStatus.loadByUniqueIndex(trans, statusDelNotePackNote);
            statusDelNoteInProgress = new Status();
            statusDelNoteInProgress.setStatusType("PN");
            statusDelNoteInProgress.setCode("20");
            pdStatus.loadByUniqueIndex(trans, statusDelNoteInProgress);
            statusDelNotePrinted = new Status();
            statusDelNotePrinted.setStatusType("PN");
            statusDelNotePrinted.setCode("30");
            pdStatus.loadByUniqueIndex(trans, statusDelNotePrinted);
            statusWTicket = new Status();
            statusWTicket.setStatusType("WN");
            statusWTicket.setCode("30");
            pdStatus.loadByUniqueIndex(trans, statusWTicket);
            proxyPL.setNoOfUnitsBar(routeControls.size());
            for (Iterator itRouteControls = routeControls.iterator(); itRouteControls.hasNext(); ) {
                RouteControl routeControl = (RouteControl) itRouteControls.next();
                bOK = processRouteControl(proxyPL, trans, invoiceFrequency, routeControl, sortingType, invoices,
                        soilTickets, routeList, exportSoilTickets);
                // Processing continues after a failed route control; one failure makes the overall
                // result false without stopping the rest.
                completed = completed && bOK;
                proxyPL.incrementBar();
            }
        } catch (ProcessCancelledException pce) {
            completed = false;
            if (trans != null) {
                trans.rollback();
            }
        } catch (SeqNextValFailure snvfe) {
            showErrorMessage(proxyPL, null, snvfe.getMessage());
            completed = false;
        } catch (Exception ex) {
            completed = false;
            showErrorMessage(proxyPL, null, "ERROR " + ex.getMessage());
            ExceptionHandlerServer.handleWithLogOnly(ex, "Generate Invoices");
        } finally {
            // Release, progress end and log closing run on every exit path, including the early
            // returns above.
            TransactionManager.getInstance().releaseTransaction(trans);
            proxyPL.endProcess(session);
            plantInvoiceLineTypes = null;
            // Errors while closing the log are only logged so they cannot change the returned
            // result.
            try {
                if (logProcessing != null) {
                    logProcessing.addMessageLinePlusNewLine("No Of Customers processed: " + testCount);
                    logProcessing.end();
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "Generate Invoices");
            }
        }
        return completed;
    }

    /**
     * Returns the last line number used. It is returned unchanged when line type 18 is not defined
     * for the plant, the customer is not taxable, or the tax country or definition is missing.
     */
    public int addTaxGroupLines(Transaction trans, Customer customer, InvoiceHeader invoiceHeader, int lastLineNumber) throws ServerArchipelException {
        if (!isInvoiceLineTypeDefined(18)) {
            return lastLineNumber;
        }
        if (!customer.isTaxable()) {
            return lastLineNumber;
        }
        if (taxableCountry == null) {
            return lastLineNumber;
        }
        if (taxDefinition == null) {
            return lastLineNumber;
        }
        // Any tax definition other than "US" falls through to the EU variant.
        if (taxDefinition.equals("US")) {
            return addTaxGroupLinesUS(trans, customer, invoiceHeader, lastLineNumber);
        } else {
            return addTaxGroupLinesEU(trans, customer, invoiceHeader, lastLineNumber);
        }
    }

}
