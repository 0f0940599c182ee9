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
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerCode;
import obvatia.util.ABSUtil;
import java.util.Enumeration;
import java.util.Hashtable;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.plant.PlantMgr;
import obvatia.exceptions.ResourceBusyException;
import obvatia.exceptions.SequenceNotFound;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.garment.WearerInventory;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import obvatia.bl.customer.GeneralInsurancePrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.GenericWashPrice;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.PackingNoteLinePerDelScheme;
import obvatia.bl.delivery.PnLinePerDelSchemeNonSee;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.delivery.UnrelatedLoan;
import obvatia.bl.garment.WearerInventoryCredit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.DeliveryScan;
import obvatia.bl.customer.GenericRentPrice;
import obvatia.bl.garment.GarmentSalesHistory;
import obvatia.bl.garment.ProductSizePrice;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderLineEmblem;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.IPOPrice;
import obvatia.bl.scan.EmblemHistory;
import obvatia.bl.scan.IssueHistory;
import obvatia.bl.customer.GenericRepairPrice;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.scan.OutOfCirculationHistory;
import obvatia.bl.scan.RepairHistory;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.scan.RagReason;
import obvatia.bl.garment.SQLease;
import obvatia.bl.customer.GenericDiscount;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.GenericSpecialChargePrice;
import obvatia.bl.delivery.WeighingTicketLine;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.ProductGroup;
import java.util.HashMap;
import obvatia.bl.garment.WorkOrder;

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
            if (settingLogDestination > -1 && settingLogDestination != ScheduledProcessLogFile.LOG_DESTINATION_FILE) {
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
            if (settingLogDestination == ScheduledProcessLogFile.LOG_DESTINATION_FILE || settingLogDestination == ScheduledProcessLogFile.LOG_DESTINATION_DATABASE_AND_FILE) {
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


    /*
     * Add tax group lines in case the invoiced customer is located in US.
     */
    public int addTaxGroupLinesUS(Transaction trans, Customer customer,
            InvoiceHeader invoiceHeader, int lastLineNumber)
            throws ServerArchipelException {
        if (invoiceHeader.getInvoiceLines() == null
                || invoiceHeader.getInvoiceLines().size() == 0
                || customer.getStates() == null) {
            return lastLineNumber;
        }
        boolean isAMM = CustomerCode.AMM.getCode().equalsIgnoreCase(
                AppServer.getInstance().getCompanyShortName());
        // Indexed by invoice line type ID 1..32, and slot 0 is left null. A line type ID above 32
        // would overflow the array in the lookups below.
        ArrayList[] allowedTaxGroups = new ArrayList[33];
        allowedTaxGroups[0] = null;
        // Build allowed tax groups based on the mapping
        for (int ilt = 1; ilt <= 32; ilt++) {
            allowedTaxGroups[ilt] = pdTaxGroup.loadStatesTaxGroups(trans,
                    customer.getStates().getID(), ilt);
        }
        TaxGroup[] taxGroups = getTaxGroupPerInvoiceLineType(trans,
                allowedTaxGroups, -1L, customer.getCountry().getID());
        Hashtable taxGroupPerInvoiceLineSubtype = pdTaxGroup
                .getTaxGroupPerInvoiceLineSubType(trans, customer.getCountry()
                        .getID());
        double[] amount = null; // Total amount per tax type
        double[] amountForState = null; // Total amount per tax type but
        // excluding tax groups suppressed for the state
        boolean[] createTaxLine = null;
        boolean[] existsTaxGroupNotSuppressed = null;
        amount = new double[4];
        amountForState = new double[4];
        createTaxLine = new boolean[4];
        existsTaxGroupNotSuppressed = new boolean[4];
        // Initialize tax per type
        for (int i = 0; i < 4; i++) {
            amount[i] = 0.0;
            amountForState[i] = 0.0;
            createTaxLine[i] = false;
            existsTaxGroupNotSuppressed[i] = false;
        }
        // Load the tax groups suppressed for state tax for this state
        loadStatesTaxGroup(trans, invoiceHeader.getCustomer().getStates());
        ArrayList suppressPerTaxGroup = (ArrayList) suppressTaxesPerStatePerTaxGroup
                .get(invoiceHeader.getCustomer().getStates());
        Iterator it = invoiceHeader.getInvoiceLines().iterator();
        while (it.hasNext()) {
            InvoiceLine invoiceLine = (InvoiceLine) it.next();
            // Get Default tax group in case it is not already defined
            if (invoiceLine.getTaxGroup() == null) {
                // Get tax from subtype if available
                if (taxGroupPerInvoiceLineSubtype != null
                        && taxGroupPerInvoiceLineSubtype.size() > 0) {
                    // The key has the form "<line type>*<subtype>", for example "1*3";
                    // addTaxGroupLinesEU uses the same format.
                    String key = invoiceLine.getInvoiceLineType().getType()
                            + "*" + invoiceLine.getInvoiceLineSubType();
                    TaxGroup taxGroup = (TaxGroup) taxGroupPerInvoiceLineSubtype
                            .get(key);
                    if (taxGroup != null) {
                        // A subtype tax group is taken only if the state's allowed list for the
                        // line type contains it. When the list is null, the subtype group is
                        // skipped and the per-type default is used.
                        if (allowedTaxGroups[(int) invoiceLine
                                .getInvoiceLineType().getID()] != null
                                && allowedTaxGroups[(int) invoiceLine
                                        .getInvoiceLineType().getID()]
                                        .contains(taxGroup)) {
                            invoiceLine.setTaxGroup(taxGroup);
                        }
                    }
                }
                if (invoiceLine.getTaxGroup() == null) {
                    invoiceLine.setTaxGroup(taxGroups[invoiceLine
                            .getInvoiceLineType().getType()]);
                }
            } else {
                // Verify that the assigned tax group is available for
                // the lines
                if (allowedTaxGroups[(int) invoiceLine.getInvoiceLineType()
                        .getID()] != null
                        && !allowedTaxGroups[(int) invoiceLine
                                .getInvoiceLineType().getID()].contains(invoiceLine
                                    .getTaxGroup())) {
                    invoiceLine.setTaxGroup(null);
                }
            }
            invoiceLine.setTaxType(invoiceLine.getInvoiceLineType().getTaxType());
            // AMM applies only when the server's company short name matches the AMM customer code,
            // ignoring case; the Alabama override below then depends on the customer's state code.
            if (isAMM
                    && invoiceLine.getInvoiceHeader().getCustomer() != null
                    && invoiceLine.getInvoiceHeader().getCustomer().getStates() != null) {
                String stateCode = invoiceLine.getInvoiceHeader()
                        .getCustomer().getStates().getCode();
                // For customers located in Alabama,
                // the tax type to use for tax groups 05,09,11 is 3
                if (stateCode.startsWith("AL")
                        && invoiceLine.getTaxGroup() != null
                        && (invoiceLine.getTaxGroup().getCode().equals("05")
                                || invoiceLine.getTaxGroup().getCode()
                                        .equals("09") || invoiceLine
                                .getTaxGroup().getCode().equals("11"))
                        && invoiceLine.getInvoiceLineType().getID() == 1L
                        && (invoiceLine.getInvoiceLineSubType() == 0L
                                || invoiceLine.getInvoiceLineSubType() == 1L
                                || invoiceLine.getInvoiceLineSubType() == 2L
                                || invoiceLine.getInvoiceLineSubType() == 3L
                                || invoiceLine.getInvoiceLineSubType() == 4L || invoiceLine
                                .getInvoiceLineSubType() == 5L)) {
                    invoiceLine.setTaxType(3);
                }
            }
            // Take into account that a tax group with rate 0 could exist
            // if a valid tax group
            if (invoiceLine.isExtend() && invoiceLine.getTaxGroup() != null
                    && pdCountry.getTaxableCountry(trans, invoiceHeader
                            .getCustomer().getCountry().getID(), false) != null) {
                // amount and amountForState are indexed by tax type and sized 4, so a line type
                // whose tax type falls outside 0..3 throws ArrayIndexOutOfBoundsException. Type 0
                // is summed but never turned into a tax line, since the loop below starts at 1.
                amount[invoiceLine.getTaxType()] += invoiceLine.getAmount();
                // suppressPerTaxGroup comes from the map filled by loadStatesTaxGroup and is not
                // null-checked here; a state with no entry throws here as soon as one extended,
                // taxed line reaches this test.
                if (!suppressPerTaxGroup.contains(invoiceLine.getTaxGroup())) {
                    amountForState[invoiceLine.getTaxType()] += invoiceLine
                            .getAmount();
                    existsTaxGroupNotSuppressed[invoiceLine.getTaxType()] = true;
                }
                createTaxLine[invoiceLine.getTaxType()] = true;
            }
        }
        // Generate state and local tax lines
        for (int taxType = 1; taxType <= 3; taxType++) {
            if (createTaxLine[taxType]) {
                String taxText = "";
                switch (taxType) {
                case 1:
                    taxText = "Tax";
                    break;
                case 2:
                    taxText = "Tax";
                    break;
                case 3:
                    taxText = "Tax";
                    break;
                default:
                    break;
                }
                // No state tax line is needed when the state amount is 0 and
                // zero lines are not wanted; if local taxes are not split,
                // the line number they share is still reserved
                if (amountForState[taxType] == 0.0 && !zeroLines) {
                    // When state tax lines are not split, the city and county lines reuse the
                    // state line's number, so the number is reserved even though no state line is
                    // written.
                    if (!customer.getStates().isSplitTaxOnInvoice()) {
                        lastLineNumber++;
                    }
                } else {
                    InvoiceLineVarious invoiceLine;
                    invoiceLine = createVariousInvoiceLine(
                            trans,
                            invoiceLineTypes[18],
                            invoiceHeader,
                            customer.getStates().getCode(),
                            customer.getStates().getCode() + " " + taxText,
                            ABSUtil.round( amountForState[taxType]
                                            * customer.getStates()
                                                    .getActiveTaxRateValue(
                                                            taxType,
                                                            invoiceHeader
                                                                    .getInvoiceDate())
                                            / 100,
                                    invoiceHeader.getCurrency()
                                            .getInvoiceAmountDecimals()),
                            !existsTaxGroupNotSuppressed[taxType] ? 0 : customer
                                    .getStates().getActiveTaxRateValue(taxType,
                                            invoiceHeader.getInvoiceDate()),
                            deliveryDaysUS ? true : customer.getPaymentMethod() == 1,
                            null, null, null, 0, null, null,
                            invoiceHeader.getInvoiceBusinessUnit().getID());
                    invoiceLine.setOverAmount(ABSUtil.round(
                            amountForState[taxType], invoiceHeader
                                    .getCurrency().getInvoiceAmountDecimals()));
                    lastLineNumber++;
                    invoiceLine.setLineNumber(lastLineNumber);
                    invoiceLine.setTaxType(taxType);
                    invoiceHeader.getInvoiceLines().add(invoiceLine);
                }
                // Generate City tax lines
                if (customer.getCityTaxAuthority() != null) {
                    double localPerc = customer.getCityTaxAuthority()
                            .getActiveTaxRateValue(taxType,
                                    invoiceHeader.getInvoiceDate());
                    if (localPerc != 0) {
                        // The local amount is based on amount[taxType], which includes tax groups
                        // suppressed for the state, and it is not rounded here, unlike the state
                        // amount. For example, 200.00 at 1.5 gives 3.0.
                        InvoiceLineVarious invoiceLine1 = createVariousInvoiceLine(
                                trans,
                                invoiceLineTypes[18],
                                invoiceHeader,
                                customer.getCityTaxAuthority()
                                        .getTaxAuthorityCode(),
                                customer.getCityTaxAuthority().getName() + " "
                                        + taxText, amount[taxType]
                                        * localPerc / 100, localPerc,
                                deliveryDaysUS ? true : customer
                                        .getPaymentMethod() == 1, null, null,
                                null, 0, null, null, session
                                        .getCurrentBusinessUnit().getID());
                        invoiceLine1.setOverAmount(ABSUtil.round(amount[taxType],
                                invoiceHeader.getCurrency()
                                        .getInvoiceAmountDecimals()));
                        // With split tax each local line gets its own number; otherwise it shares
                        // the number of the state line written (or reserved) just before it for
                        // the same tax type.
                        if (customer.getStates().isSplitTaxOnInvoice())
                            lastLineNumber++;
                        invoiceLine1.setLineNumber(lastLineNumber);
                        invoiceLine1.setTaxType(taxType);
                        invoiceHeader.getInvoiceLines().add(invoiceLine1);
                        if (invoiceLine1.getCode() == null) {
                            String sName = customer.getCityTaxAuthority()
                                    .getName();
                            if (sName != null && sName.length() > 0)
                                // name is limited to 11 positions
                                invoiceLine1.setCode(sName.substring(0,
                                        Math.min(sName.length(), 11)));
                        }
                    }
                }
                // Generate County tax lines
                if (customer.getCountyTaxAuthority() != null) {
                    double localPerc = customer.getCountyTaxAuthority()
                            .getActiveTaxRateValue(taxType,
                                    invoiceHeader.getInvoiceDate());
                    if (localPerc != 0) {
                        InvoiceLineVarious invoiceLine1 = createVariousInvoiceLine(
                                trans,
                                invoiceLineTypes[18],
                                invoiceHeader,
                                customer.getCountyTaxAuthority()
                                        .getTaxAuthorityCode(),
                                customer.getCountyTaxAuthority().getName()
                                        + " " + taxText, amount[taxType]
                                        * localPerc / 100, localPerc,
                                deliveryDaysUS ? true : customer
                                        .getPaymentMethod() == 1,
                                null, null, null, 0, null, null, session
                                        .getCurrentBusinessUnit().getID());
                        invoiceLine1.setOverAmount(ABSUtil.round(amount[taxType],
                                invoiceHeader.getCurrency()
                                        .getInvoiceAmountDecimals()));
                        if (customer.getStates().isSplitTaxOnInvoice())
                            lastLineNumber++;
                        invoiceLine1.setLineNumber(lastLineNumber);
                        invoiceLine1.setTaxType(taxType);
                        invoiceHeader.getInvoiceLines().add(invoiceLine1);
                        if (invoiceLine1.getCode() == null) {
                            String sName = customer.getCountyTaxAuthority()
                                    .getName();
                            if (sName != null && sName.length() > 0)
                                // name is limited to 11 positions
                                invoiceLine1.setCode(sName.substring(0,
                                        Math.min(sName.length(), 11)));
                        }
                    }
                }
            }
        }
        return lastLineNumber;
    }

    /** Create tax group lines for EU countries */
    public int addTaxGroupLinesEU(Transaction trans, Customer customer,
            InvoiceHeader invoiceHeader, int lastLineNumber)
            throws ServerArchipelException {
        if (invoiceHeader.getInvoiceLines() == null
                || invoiceHeader.getInvoiceLines().size() == 0) {
            return lastLineNumber;
        }
        TaxGroup[] taxGroups = getTaxGroupPerInvoiceLineType(trans, null,
                customer.getID(), customer.getCountry().getID());
        Hashtable taxGroupPerInvoiceLineSubtype = pdTaxGroup
                .getTaxGroupPerInvoiceLineSubType(trans, customer.getCountry()
                        .getID());
        // Maps each tax group to the extended lines it taxes, so one tax line is written per
        // group. Hashtable key order is not defined, so the order of the generated lines, and thus
        // their line numbers, can vary.
        Hashtable invLinesTaxed = new Hashtable();
        // First build hashTable containing group to be taxed and its invoice
        // lines
        Iterator it = invoiceHeader.getInvoiceLines().iterator();
        while (it.hasNext()) {
            InvoiceLine invoiceLine = (InvoiceLine) it.next();
            TaxGroup taxGroup = invoiceLine.getTaxGroup();
            if (taxGroup == null) {
                if (taxGroupPerInvoiceLineSubtype != null
                        && taxGroupPerInvoiceLineSubtype.size() > 0) {
                    String key = invoiceLine.getInvoiceLineType().getType()
                            + "*" + invoiceLine.getInvoiceLineSubType();
                    taxGroup = (TaxGroup) taxGroupPerInvoiceLineSubtype
                            .get(key);
                }
                if (taxGroup == null) {
                    taxGroup = taxGroups[invoiceLine.getInvoiceLineType()
                            .getType()];
                }
            }
            // This writes back the group that was resolved; a preset group is never checked
            // against any allowed list here.
            invoiceLine.setTaxGroup(taxGroup);
            if (taxGroup != null && invoiceLine.isExtend()) {
                ArrayList invLines = (ArrayList) invLinesTaxed.get(taxGroup);
                if (invLines == null) {
                    invLines = new ArrayList();
                    invLines.add(invoiceLine);
                    invLinesTaxed.put(taxGroup, invLines);
                } else {
                    invLines.add(invoiceLine);
                }
            }
        }
        for (Enumeration enumIter = invLinesTaxed.keys(); enumIter
                .hasMoreElements();) {
            TaxGroup taxGroup = (TaxGroup) enumIter.nextElement();
            ArrayList invLines = (ArrayList) invLinesTaxed.get(taxGroup);
            double overAmount = 0;
            if (invLines != null) {
                Iterator itl = invLines.iterator();
                while (itl.hasNext()) {
                    InvoiceLine invLine = (InvoiceLine) itl.next();
                    overAmount += invLine.getAmount();
                }
            }
            // Refresh the tax group rate
            TaxGroup foundTaxGroup = pdTaxGroup
                    .getTaxGroupForCode(trans, taxGroup.getCode(), invoiceHeader
                            .getCustomer().getCountry().getID());
            if (foundTaxGroup == null) {
                throw new ServerArchipelException("Tax group "
                        + taxGroup.getCode() + " " + "not defined", "Tax group "
                        + taxGroup.getCode() + " " + "not defined");
            }
            double factor = foundTaxGroup.getActiveTaxRate(invoiceHeader
                    .getEndDate());
            // Groups whose rate is 0 produce no line and use no line number.
            if (factor != 0) {
                InvoiceLineVarious invoiceLine = createVariousInvoiceLine(
                        trans, invoiceLineTypes[18],
                        invoiceHeader, taxGroup.getCode(),
                        taxGroup.getDescription(), ABSUtil.round(overAmount
                                * factor / 100, invoiceHeader.getCurrency()
                                .getInvoiceAmountDecimals()), factor,
                        deliveryDaysUS ? true : customer.getPaymentMethod() == 1, null,
                        null, null, 0, null, null, invoiceHeader
                                .getInvoiceBusinessUnit().getID());
                invoiceLine.setOverAmount(ABSUtil.round(overAmount, invoiceHeader
                        .getCurrency().getInvoiceAmountDecimals()));
                lastLineNumber++;
                invoiceLine.setLineNumber(lastLineNumber);
                invoiceHeader.getInvoiceLines().add(invoiceLine);
            }
        }
        taxGroups = null;
        return lastLineNumber;
    }

    public int addFinanceChargeLines(Transaction trans, Customer customer,
            InvoiceHeader invoiceHeader, int lastLineNumber)
            throws ServerArchipelException {
        // Finance charges need invoice line type 13 to be defined; otherwise nothing happens.
        if (!isInvoiceLineTypeDefined(13)) {
            return lastLineNumber;
        }
        if (invoiceHeader.getInvoiceLines() == null
                || invoiceHeader.getInvoiceLines().size() == 0) {
            return lastLineNumber;
        }
        // get a fully loaded cbi
        if (customer.getDebtor().getCustomerBillingInfo() == null) {
            pdCustomer.loadDebtorInfoForInvoice(trans, customer.getDebtor());
        }
        CustomerBillingInfo cbi = customer.getDebtor()
                .getCustomerBillingInfo();
        // Only customers with put-on flag 1 and a positive number of finance-charge days get these
        // lines.
        if (cbi.getFinanceChargePutOn() != 1) {
            return lastLineNumber;
        }
        if (cbi.getFinanceChargeDays() <= 0) {
            return lastLineNumber;
        }
        // get all outstanding finance charges
        ArrayList financeCharges = pdFinanceCharge
                .getOutstandingFinanceChargesForCustomer(trans, customer
                        .getID(), false);
        if (financeCharges == null || financeCharges.size() <= 0) {
            return lastLineNumber;
        }
        Iterator it = financeCharges.iterator();
        Hashtable taxGroupPerInvoiceLineSubtype = pdTaxGroup
                .getTaxGroupPerInvoiceLineSubType(trans, customer.getCountry()
                        .getID());
        TaxGroup taxGroup = null;
        if (taxGroupPerInvoiceLineSubtype != null
                && taxGroupPerInvoiceLineSubtype.size() > 0) {
            // Looks up the tax group for line type 13, subtype 0 first, then falls back to
            // getTaxGroup.
            String key = "13*0";
            taxGroup = (TaxGroup) taxGroupPerInvoiceLineSubtype.get(key);
        }
        if (taxGroup == null) {
            taxGroup = getTaxGroup(trans, customer, 4, 13L);
        }
        while (it.hasNext()) {
            FinanceCharge fc = (FinanceCharge) it.next();
            // The charge is the amount due times the percentage / 100. For example, 500.00 at 1.5
            // gives 7.5.
            double amount = fc.getAmountDue() * fc.getPercentage() / 100;
            InvoiceLineVarious invoiceLine = createVariousInvoiceLine(
                    trans,
                    invoiceLineTypes[13],
                    invoiceHeader,
                    null,
                    getInvLineDescription(
                            invoiceLineTypes[13],
                            invoiceHeader.getCustomer().getLanguage()),
                    ABSUtil.round(amount, invoiceHeader.getCurrency()
                            .getInvoiceAmountDecimals()), fc.getPercentage(),
                    true, taxGroup, fc.getCutOffDate(), null, 0, null, null,
                    session.getCurrentBusinessUnit().getID());
            invoiceLine.setOverAmount(fc.getAmountDue());
            // A line is added only when its rounded amount is positive, but every charge is still
            // marked processed and stored below, so a zero charge is consumed without being
            // billed.
            if (invoiceLine.getAmount() > 0) {
                lastLineNumber++;
                invoiceLine.setLineNumber(lastLineNumber);
                invoiceHeader.getInvoiceLines().add(invoiceLine);
            }
            // This marks the charge processed on the invoice date and persists it inside the same
            // transaction as the invoice.
            fc.setDateProcessed(invoiceHeader.getInvoiceDate());
            pdFinanceCharge.store(trans, fc);
        }
        return lastLineNumber;
    }

	
	
	/**
	 * Returns whether invoicing for the route control completed; soil ticket generation receives
	 * that result. When another business unit already has invoices on the route control, nothing
	 * is generated and false is returned.
	 */
	private boolean processRouteControl(ProxyCallbackProgressListener proxyPL, Transaction trans, InvoiceFrequency invoiceFrequency, RouteControl routeControl, int sortingType, boolean invoices, boolean soilTickets, boolean routeList, boolean exportSoilTickets) throws ServerArchipelException {
		String generationType="Invoice Number";
		try{
			pdRouteControl.loadInfo(trans, routeControl);
			pdRoute.loadInfo(trans, routeControl.getRoute());
			showMessage(proxyPL, logProcessing, "Process Route Control for Route "+routeControl.getRoute().getRouteNumber()+", Date "+ABSUtil.getDefaultDateFormat().format(routeControl.getDrivingDate()));
			boolean shouldComplete=false;			
			if(invoices){
				if(pdRouteControl.canInvoiceForBU(trans, routeControl.getID(), session.getCurrentBusinessUnit().getID())){
					shouldComplete=generateInvoices(proxyPL, trans, invoiceFrequency, routeControl,sortingType, routeList);
				}else{
					showWarningMessage(proxyPL, logProcessing, "Route Control has already Invoices of another Business Unit connected !");
					return shouldComplete;
				}
			}
			if(soilTickets){
				// Set before soil ticket generation so a sequence overflow in that step names soil
				// tickets in the error message.
				generationType="Soil Ticket";
				generateSoilTickets(proxyPL, trans, routeControl, true, routeList, shouldComplete);
			}
			if(exportSoilTickets && hasSoilTickets)
				exportSoilTickets(proxyPL, logProcessing, trans, routeControl);
			return shouldComplete;
		}
		catch (ProcessCancelledException pce){
			// do not catch if process cancelled 
			throw pce;
		}
		catch (SeqNextValFailure snvfe){
			showErrorMessage(proxyPL, logProcessing, "\tERROR Maximum "+generationType+" reached !");
			throw snvfe;
		}
		catch (ServerArchipelException sae){
			showErrorMessage(proxyPL, logProcessing, "\tERROR "+sae.getOriginalMessage());
			// Server and unexpected errors roll back the transaction and report false, so the
			// caller can continue with the next route control.
			trans.rollback();
			return false;
		}
		catch (Exception ex){
			showErrorMessage(proxyPL, logProcessing, "\tUnexpected Error "+ex.getMessage());
			ExceptionHandlerServer.handleWithLogOnly(ex, "Generate Invoices");
			trans.rollback();
			return false;
		}
	}

	
	private boolean generateInvoices(ProxyCallbackProgressListener proxyPL, Transaction trans, InvoiceFrequency invoiceFrequency, RouteControl routeControl, int sortingType, boolean routeList) throws ServerArchipelException {
		try {
			PlantMgr.lockBUSequence(session.getCurrentBusinessUnit(),"SEQ_INVOICE");
			session.lock();
			pdRouteControl.lockAndGetUpdateInfo(trans, routeControl, "NOWAIT");
			// Status 3 marks this route control's invoicing as complete; a rerun ends here and
			// returns true so callers treat the route control as finished rather than failed.
			if(routeControl.getInvoicesGenStatus()==3){
				showErrorMessage(proxyPL, logProcessing,"\tInvoices are already generated !");
				trans.rollback();
				return true;
			}
			if(packingNoteObligated) {
				if(settlementActive && !fullUseDeliveryNote) {
					if(routeControl.getPackingstatus()!=2 
							&& routeControl.getPackingstatus()!=3 
							&& routeControl.getPackingstatus()!=4) {
						showErrorMessage(proxyPL, logProcessing,"\tPut up documents are neither printed nor in progress !");
						trans.rollback();
						return false;
					}
				}
				else {
					if(routeControl.getPackingstatus()!=4){
						showErrorMessage(proxyPL, logProcessing,"\tPut up documents are not completed !");
						trans.rollback();
						return false;
					}
				}
			}
	
			// The last argument is true only when sortingType is 1; any other sorting type passes
			// false.
			ArrayList routeStops=pdRouteStop.getRouteStopsAtCustomersToInvoice(trans, routeControl, routeControl.getOriginalDrivingDate(), session.getCurrentBusinessUnit(), invoiceFrequency, sortingType==1);
			// With no customer stops to invoice, the route control is still marked as completed
			// (status 3), so it is not picked up again, yet false is returned to the caller.
			if(  routeStops == null  || routeStops.size() == 0 ){
				showErrorMessage(proxyPL, logProcessing,"\tNo Customer visited on the date !");
				trans.rollback();
				if(routeList)
					routeControl.setRouteListPrinted(true);
				routeControl.setInvoicesGenStatus(3);
				pdRouteControl.storeInfo(trans, routeControl);
				trans.commit();
				return false;
			}
			Iterator it=routeStops.iterator();	
			boolean commit;
			boolean shouldComplete= true;
			// The progress bar is sized at seven subunits per route stop; for 12 stops it expects
			// 84 subunits.
			proxyPL.setNoOfSubunitsBar(routeStops.size()*7);
			// Each stop that produces an invoice is committed on its own, so a later failure rolls
			// back only the current stop and leaves earlier invoices in place.
			for(RouteStop routeStop = null;it.hasNext();){
				commit=false;
				routeStop=(RouteStop)it.next();
				routeStop.setRoute(routeControl.getRoute());
				try {
					// The route control lock is taken again for every stop because each commit or
					// rollback releases it.
					pdRouteControl.lockAndGetUpdateInfo(trans, routeControl, "NOWAIT");
					pdCustomer.lockAndGetUpdateInfo(trans, routeStop.getCustomer());
					// This check keeps a rerun after a partial failure from invoicing a customer
					// twice for the same route control and business unit.
					if(!pdInvoiceHeader.existsGeneratedInvoice(trans, routeStop.getCustomer().getID(), session.getCurrentBusinessUnit().getID(), routeControl.getID())){
						Stop stop=new Stop(routeStop.getSystemUserID());
						pdStop.loadInfo(trans, stop);
						// The branches are tested in order: cancelled (status 1) and moved-out
						// (status 2) stops are skipped before the services check, so a
						// special-orders stop with status 1 or 2 is reported by its status.
						if(stop.getStatus()==1){
							showMessage(proxyPL, logProcessing, "\tProcess Route Stop "+routeStop.getStopNumber()+", Customer "+routeStop.getCustomer().getNumber());
							showWarningMessage(proxyPL, logProcessing,"\t\tCustomer "+routeStop.getCustomer().getNumber()+": "+"No invoice was generated since the stop was cancelled !");
						}else if(stop.getStatus()==2){
							showMessage(proxyPL, logProcessing, "\tProcess Route Stop "+routeStop.getStopNumber()+", Customer "+routeStop.getCustomer().getNumber());
							pdStop.loadInfo(trans, stop.getMoveToStop());
							pdRouteControl.loadInfo(trans, stop.getMoveToStop().getRouteControl());
							pdRoute.loadInfo(trans, stop.getMoveToStop().getRouteControl().getRoute());
							showWarningMessage(proxyPL, logProcessing,"\t\tCustomer "+routeStop.getCustomer().getNumber()+": "+"No invoice was generated since the stop was moved to route "+stop.getMoveToStop().getRouteControl().getRoute().getRouteNumber()+" "+stop.getMoveToStop().getRouteControl().getRoute().getDescription()+ " for driving date "+ ABSUtil.getDefaultDateFormat().format(stop.getMoveToStop().getRouteControl().getDrivingDate()));
						}else if(stop.getServices()==1){
							showMessage(proxyPL, logProcessing, "\tProcess Route Stop "+routeStop.getStopNumber()+", Customer "+routeStop.getCustomer().getNumber());
							showWarningMessage(proxyPL, logProcessing,"\t\tCustomer "+routeStop.getCustomer().getNumber()+": "+"No invoice was generated since the stop is used only for special orders!");
						}else if(stop.getStatus()==3){
							Stop moveOutStop = pdStop.getMoveOutStop(trans, stop.getID());
							if(moveOutStop!=null){
								stop.setMoveOutStop(moveOutStop);
								pdRouteControl.loadInfo(trans, stop.getMoveOutStop().getRouteControl());
								generateInvoice(proxyPL, trans, invoiceFrequency, routeControl, routeStop, stop,
										routeStop.getCustomer(), stop.getMoveOutStop().getRouteControl().getOriginalDrivingDate(), false);
								commit = true;
								pdRouteControl.assignManualInvoicesToRouteControl(trans, routeControl, routeStop);

							}
							else{
								showMessage(proxyPL, logProcessing, "\tProcess Route Stop "+routeStop.getStopNumber()+", Customer "+routeStop.getCustomer().getNumber());
								showWarningMessage(proxyPL, logProcessing,"\t\tCustomer "+routeStop.getCustomer().getNumber()+": "+"No invoice was generated since the stop was moved in, but the moved out stop could not be found!");
							}
						}else{
							generateInvoice(proxyPL, trans, invoiceFrequency, routeControl, routeStop, stop,
									routeStop.getCustomer(), routeControl.getOriginalDrivingDate(), false);
							commit = true;
							pdRouteControl.assignManualInvoicesToRouteControl(trans, routeControl, routeStop);
						}
					} else{
						showMessage(proxyPL, logProcessing, "\tProcess Route Stop "+routeStop.getStopNumber()+", Customer "+routeStop.getCustomer().getNumber());
						showWarningMessage(proxyPL, logProcessing,"\t\tCustomer "+routeStop.getCustomer().getNumber()+": "+"Invoice is already generated");
					}
					// After a commit the route control lock is re-acquired so the next stop runs
					// under the same lock.
					if (commit) {
						trans.commit();
						pdRouteControl.lockAndGetUpdateInfo(trans, routeControl, "NOWAIT");
					}
				}
				catch(SequenceNotFound snf){
					trans.rollback();
					shouldComplete= false;
					//We can not generate billing documents for one of the Business Units of the Route Stop
					throw snf;
				}
				catch(SeqNextValFailure snvfe){
					trans.rollback();
					shouldComplete=false;
					throw snvfe;
				}
				catch(ResourceBusyException rb){
					//if one of the Invoices could not be generated due to lock
					trans.rollback();
					shouldComplete= false;
					throw rb;
				}
				catch(ServerArchipelException sae){
					//if one of the Invoices could not be generated
					trans.rollback();
					// After the rollback the route control lock must be taken again before the
					// next stop is processed.
					pdRouteControl.lockAndGetUpdateInfo(trans, routeControl, "NOWAIT");
					showErrorMessage(proxyPL, logProcessing,"\t\tERROR "+sae.getMessage());
					shouldComplete=false;
				}			
			}
			//if all invoices could be generated
			if (shouldComplete){
				showMessage(proxyPL, logProcessing,"\tSet Route Control Invoice Generation Status completed");
				// The route control is reloaded so the stored record reflects changes made while
				// the stops were processed.
				pdRouteControl.loadInfo(trans, routeControl);
				routeControl.setInvoicesGenStatus(3);
				if(routeList)
					routeControl.setRouteListPrinted(true);
				pdRouteControl.storeInfo(trans, routeControl);
				trans.commit();
			}					
			return shouldComplete;
		}
		catch(SequenceNotFound snf){
			//if an error occured: routeControl can not be set to completed
			showErrorMessage(proxyPL, logProcessing,"\tError "+snf.getOriginalMessage());
			ExceptionHandlerServer.handleWithLogOnly(snf, "Error");
			return false;
		}
		catch(SeqNextValFailure snvf){
			//if an error occured: routeControl can not be set to completed
			showErrorMessage(proxyPL, logProcessing,"\tError "+snvf.getOriginalMessage());
			ExceptionHandlerServer.handleWithLogOnly(snvf, "Error");
			return false;
		}
		catch(ResourceBusyException rb){
			//if an error occured: routeControl can not be set to completed
			showErrorMessage(proxyPL, logProcessing,"\tError Invoice Generation Process was already started.");
			ExceptionHandlerServer.handleWithLogOnly(rb, "Error");
			return false;
		}
		catch(Exception ex){
			//if an error occured: routeControl can not be set to completed
			showErrorMessage(proxyPL, logProcessing,"\tError "+ex.getMessage());
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
			return false;
		}
		finally {
			// The business-unit invoice sequence and the session are unlocked on every path,
			// including the early returns.
			PlantMgr.unlockBUSequence(session.getCurrentBusinessUnit(),"SEQ_INVOICE");
			session.unlock();
		}
	}

 //deliverydays US

	// Orders wearer inventories with a replacement still to be charged first
	protected static class MyWearerInventoryComparator implements Comparator
	{
		@Override
		public int compare(Object o1, Object o2)
		{
			WearerInventory wi1 = (WearerInventory)o1;
			WearerInventory wi2 = (WearerInventory)o2;

			// A "Y" entry always comes first, whatever the other entry holds, including null.
			if ("Y".equals(wi1.getReplStillToBeCharged()) && !"Y".equals(wi2.getReplStillToBeCharged()))
				return -1;
			// Two "N" entries, or two nulls, fall through to 0 and keep their order, because
			// Collections.sort is stable.
			if ("N".equals(wi1.getReplStillToBeCharged()) && wi2.getReplStillToBeCharged() == null)
				return -1;
			if (wi1.getReplStillToBeCharged() == null && wi2.getReplStillToBeCharged() != null)
				return 1;
			if ("N".equals(wi1.getReplStillToBeCharged()) && "Y".equals(wi2.getReplStillToBeCharged()))
				return 1;

			return 0;
		}
	}

	/**
	 * Builds and stores the direct invoice of one customer.
	 *
	 * @param proxyPL The progress listener
	 * @param transaction The transaction to use
	 * @param invoiceFrequency The invoice frequency to use
	 * @param routeControl The route control
	 * @param routeStop The route stop
	 * @param stop The stop
	 * @param customer The customer
	 * @param invoiceDate The invoice date to use
	 * @param doCommit Perform a commit at the end
	 * @throws ServerArchipelException
	 */
	private void generateInvoice(
		ProxyCallbackProgressListener proxyPL,
		Transaction transaction,
		InvoiceFrequency invoiceFrequency,
		RouteControl routeControl,
		RouteStop routeStop,
		Stop stop,
		Customer customer,
		Date invoiceDate,
		boolean doCommit)
		throws ServerArchipelException
	{
		// Counts every call, including the calls that return early below.
		testCount++;

		// Actions concerning switching of customers
		actionsAfterSwitchingCustomer(proxyPL, logProcessing, customer);

		showMessage(proxyPL, logProcessing, "\tProcess Route Stop "+routeStop.getStopNumber()+", Customer "+customer.getNumber());

		showDebugMessage(proxyPL, logProcessing, 2, "Garment Rent Specification: "+customer.getGarmentRentSpecification());

		// When the visit check throws, this customer is only logged and skipped, so one bad stop
		// does not end the whole run.
		try
		{
			// Check if customer is visited
			if (!deliverySchemeProcedures.isCustomerVisitedOrHasMovedInStop(
				transaction,
				invoiceDate,
				customer.getID(),
				true))
			{
				showWarningMessage(proxyPL, logProcessing, "\t\tCustomer "+customer.getNumber()+": "+"Customer is not visited on this date");
				return;
			}
		}
		catch (Exception ex)
		{
			showWarningMessage(proxyPL, logProcessing, "\t\t"+ex.getMessage());
			return;
		}

		// Load delivery days of type garment.
		customer.setGarmentDeliveryDays(pdCustomer.getAllDeliveryDays(transaction, customer.getID(), 2));
		// Load delivery days of type linen.
		customer.setLinenDeliveryDays(pdCustomer.getAllDeliveryDays(transaction, customer.getID(), 1));

		showDebugMessage(proxyPL, logProcessing, 6,"Customer GARMENT DELIVERY DAYS="+customer.getGarmentDeliveryDays());
		showDebugMessage(proxyPL, logProcessing, 6,"Customer LINNEN DELIVERY DAYS="+customer.getLinenDeliveryDays());

		if (customer.getStates() != null)
			pdStates.loadInfo(transaction,customer.getStates());
		if (customer.getCityTaxAuthority() != null)
			pdCityCounty.load(transaction,customer.getCityTaxAuthority());
		if (customer.getCountyTaxAuthority() != null)
			pdCityCounty.load(transaction,customer.getCountyTaxAuthority());

		// A useBillToAddress of 1 takes the customer's visit address. Any other value takes the
		// debtor's invoice address, and that path needs a non-null debtor.
		Address address = (useBillToAddress == 1) ? customer.getVisitAddress(): customer.getDebtor().getInvoiceAddress();
		// The same invoiceDate is passed as all three dates of the header.
		InvoiceHeader invoiceHeader =
			createInvoiceHeader(
				transaction,
				customer,
				address,
				invoiceFrequency,
				routeControl,
				routeStop,
				stop,
				session.getCurrentBusinessUnit(),
				1,
				invoiceDate,
				invoiceDate,
				invoiceDate,
				null,
				null,
				null);

		boolean garmentRentStop = pdTemporaryGarmentRentStop.isDateInStopPeriod(transaction,
				                                                                customer.getID(),
				                                                                invoiceHeader.getInvoiceDate());
		if (garmentRentStop)
			showDebugMessage(proxyPL, logProcessing, 2, "Customer is in rent stop period");


		// This flag stays false when deliveryDaysUS is set, so the once-per-week insurance rule
		// below only applies when it is not set.
		boolean existsAnotherInvoice = false; //used to check garment insurance fee
		if (!deliveryDaysUS) {

			// The call returns an id, or -1 when no invoice exists. Any value above -1 means the
			// customer already has a generated invoice in the same week as this invoice date.
			existsAnotherInvoice =
					pdInvoiceHeader.existsGeneratedInvoice(transaction,
					                                       customer.getID(),
					                                       session.getCurrentBusinessUnit().getID(),
					                                       ABSUtil.getDateFirstDayOfWeek(invoiceHeader.getInvoiceDate()),
					                                       ABSUtil.getDateLastDayOfWeek(invoiceHeader.getInvoiceDate())) > -1;

		}

		if (existsAnotherInvoice)
			showDebugMessage(proxyPL, logProcessing, 2, "Another invoice found this week");

		// Special charges
		if (isInvoiceLineTypeDefined(16))
			customer.setAllSpecialCharges(pdCustomerSpecialCharge.loadAll(transaction,customer.getID(),false,false,true,true));
		else
			customer.setAllSpecialCharges(null);

		// Initialises a Hashtable that will contain all used special charges by the customer.
		Hashtable custSpecChargeAmounts = initSpecialChargesAmounts(customer, invoiceHeader.getInvoiceDate());

		// Initialises a list of special charges per invoice line type.
		ArrayList[] invLineTypeCustSpecCharges = new ArrayList[33];
		initInvLineTypeSpecialCharges(invLineTypeCustSpecCharges, customer);

		// lastCustomerInvoicedBillingDate is a field, so it keeps the previous customer's value
		// when this condition is false.
		if (deliveryDaysUS && directInvoiceHandlingCharges == 1) {

			lastCustomerInvoicedBillingDate = pdInvoiceHeader.getLastCustomerInvoicedBillingDate(transaction,
			                                                                                     invoiceHeader.getCustomer().getID());
		}


		// Standard product list (PROLPC)
		ArrayList plpcLines = null;
		if (isInvoiceLineTypeDefined(1) ||
			isInvoiceLineTypeDefined(2) ||
			isInvoiceLineTypeDefined(5))
		{
			// This list can feed line types 1, 2 and 5. It stays null when none of those types is
			// defined, and later code checks for that null.
			plpcLines = pdProductListPerCustomer.getPLPCToInvoice(transaction,customer,invoiceHeader.getInvoiceDate(),plantLanguage.getID());
			showDebugMessage(proxyPL, logProcessing, 2,"Number of PLPC lines="+plpcLines.size());
		}
		proxyPL.incrementSubUnitsBar();

		// Product list for loss
		ArrayList oldPlpcLines = null;
		ArrayList oldWInvLines = null;
		if (isInvoiceLineTypeDefined(9))
		{
			oldPlpcLines = pdProductListPerCustomer.getPLPCForLossChargesToInvoice(transaction,customer,invoiceHeader.getInvoiceDate(),plantLanguage.getID());
			showDebugMessage(proxyPL, logProcessing, 2,"Number of OLD PLPC lines="+oldPlpcLines.size());

			if (customer.isChargeLossCharge())
			{
				oldWInvLines = pdWearerInventory.getOldWearerInvOrWithReplacedItemsToInvoice(transaction,customer.getID(),invoiceHeader.getInvoiceDate(),weeksWarnLossCharge);
				showDebugMessage(proxyPL, logProcessing, 2,"Number of OLD WINV lines="+oldWInvLines.size());
			}
		}
		proxyPL.incrementSubUnitsBar();

		// Delivery notes
		ArrayList deliveryNotes = null;
		if (isInvoiceLineTypeDefined(1) ||
			isInvoiceLineTypeDefined(2) ||
			isInvoiceLineTypeDefined(4) ||
			isInvoiceLineTypeDefined(5))
		{
			// Printed delivery notes are always included. With settlement active, notes still in
			// progress are added too. Packing-note status is added only when full delivery-note
			// use is off.
			ArrayList allowedStatuses = new ArrayList();
			allowedStatuses.add(statusDelNotePrinted);

			if (settlementActive) {

				allowedStatuses.add(statusDelNoteInProgress);
				if (!fullUseDeliveryNote)
					allowedStatuses.add(statusDelNotePackNote);
			}


			deliveryNotes =
				pdPackingNote
				.getNotInvoicedNotesAlsoFromOtherRC(
					transaction,
					customer.getID(),
					allowedStatuses,
					session.getCurrentBusinessUnit().getID(),
					routeControl.getID(),
					invoiceHeader.getInvoiceDate(),
					false,
					false,
					true,
					false);
			pdPackingNoteLine.fillLinesToInvoice(transaction,deliveryNotes);
			showDebugMessage(proxyPL, logProcessing, 2,"Number of Delivery Notes="+deliveryNotes.size());
			// Delivery note lines are matched against the PLPC lines here, before any invoice line
			// is built from them.
			prepareDeliveryNoteLines(proxyPL,null,plpcLines,deliveryNotes,false);
		}
		proxyPL.incrementSubUnitsBar();

		// Wearer inventory/wear history
		ArrayList wearerInventories = null;

		// List of wearer inventories that are processed on garment rent and/or loss charge and/or swing suit charges.
		// It is used when storing the invoice to update these wearer inventories.
		ArrayList processedWearerInventories = new ArrayList();

		// used for delivered qties per inventory
		ArrayList processedWearerInventoriesForDeliveredQty = new ArrayList();

		// The result depends only on the server's company short name, so it is the same for every
		// customer in a run.
		isAUS = CustomerCode.AUS.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());

		// Replacing wearer inventories without invoicable items in circulation
		ArrayList notInvoicedReplacingWI = new ArrayList();

		// Normal and loss rent (WINV,HREPWSTAD)
		if (isInvoiceLineTypeDefined(1))
		{
			// These specifications (1, 2, 3, 4 and 6) turn on the extra selection for the WMU
			// company. Specification 5 is not among them.
			boolean allGarmentRentSecification =
			(customer.getGarmentRentSpecification() == 1 ||
				customer.getGarmentRentSpecification() == 2 ||
				customer.getGarmentRentSpecification() == 3 ||
				customer.getGarmentRentSpecification() == 4 ||
				customer.getGarmentRentSpecification() == 6);

			wearerInventories = pdWearerInventory.getWearerInvToInvoice(transaction,customer.getID(),invoiceHeader.getInvoiceDate(),false, routeControl.getDrivingDate(), (forCompanyWMU && allGarmentRentSecification), false);

			// Sorting puts the "Y" inventories first so their replacements are found before the
			// other inventories are walked.
			if (chargeReplacedProduct && wearerInventories.size() > 0) {
				Collections.sort(wearerInventories, new MyWearerInventoryComparator());

				for (Iterator it = wearerInventories.iterator(); it.hasNext();) {

					WearerInventory wInventory = (WearerInventory)it.next();

					if ("Y".equals(wInventory.getReplStillToBeCharged())) {

						long replWiID = pdWearerInventory.getReplacementWearerInventoryID(transaction, wInventory.getID(), false);

						// An ID of 0 or less means no replacing inventory was found, so nothing is
						// recorded.
						if (replWiID > 0) {

							boolean considerRepl = pdWearerInventory.hasInvoicableItemsInCirculation(transaction, replWiID, invoiceHeader.getInvoiceDate());

							// A replacing inventory with no invoicable items in circulation on the
							// invoice date is remembered once, so that PLPC processing can handle
							// it.
							if (!considerRepl && !notInvoicedReplacingWI.contains(replWiID))
								notInvoicedReplacingWI.add(Long.valueOf(replWiID));
						}
					}
				}
			}

			showDebugMessage(proxyPL, logProcessing, 2, "Number of Wearer Inventories="+wearerInventories.size());
		}

		// Wearer inventory lines for invoice wash
		ArrayList wearerInventoriesCopyForWash = null;
		ArrayList deliveryScansForWash = null;
		if (isInvoiceLineTypeDefined(2))
		{
			wearerInventoriesCopyForWash = pdWearerInventory.getWearerInvForLeaseWashToInvoice(transaction,customer.getID(),invoiceHeader.getInvoiceDate(), hasDeliveredQtyPerInventory);

			showDebugMessage(proxyPL, logProcessing, 2,"Number of Wearer Inventories for invoice wash="+wearerInventoriesCopyForWash.size());

			// Delivery scans per wearer for the wash on wearer level
			if ((customer.getGarmentRentSpecification() == 1) && washOnWearerLevel)
			{
				deliveryScansForWash = pdDeliveryScan.getDeliveryScansPerWearerToInvoice(transaction,deliveryNotes,plantLanguage.getID(),customer);
				if (deliveryScansForWash != null && deliveryScansForWash.size() > 0)
				{
					showDebugMessage(proxyPL, logProcessing, 2,"Number of Delivery Scans for invoice wash="+deliveryScansForWash.size());
				}
			}
		}
		proxyPL.incrementSubUnitsBar();

		// Weighing categories allocations (WCPC,DOU)
		ArrayList weighingCategories = null;
		// Weighing categories are needed for both soil tickets (type 3) and clean tickets (type
		// 4).
		if (isInvoiceLineTypeDefined(4) ||
			isInvoiceLineTypeDefined(3))
		{
			weighingCategories = pdWeighingCategoryPerCustomer.getWCPCToInvoice(transaction,customer,invoiceHeader.getInvoiceDate());
			showDebugMessage(proxyPL, logProcessing, 2,"Number of Weighing Categories="+weighingCategories.size());
		}

		// Soil weighing tickets (ATB,COB)
		ArrayList soilTickets = null;
		ArrayList soilTicketLines = null;
		if (isInvoiceLineTypeDefined(3))
		{
			soilTickets =
				pdWeighingTicket.getNotInvoicedTickets(transaction,
													   customer.getID(),
													   statusWTicket.getID(),
													   true,
													   session.getCurrentBusinessUnit().getID(),
													   invoiceHeader.getInvoiceDate(),
													   false);
			soilTicketLines =
				pdWeighingTicketLine.getLinesToInvoice(transaction,
													   customer.getID(),
													   statusWTicket.getID(),
													   true,
													   session.getCurrentBusinessUnit().getID(),
													   invoiceHeader.getInvoiceDate());

			showDebugMessage(proxyPL, logProcessing, 2,"Number of Soil Weighing Tickets="+soilTickets.size()+", agregate lines="+soilTicketLines.size());
		}

		// Clean weighing tickets (ATB,COB)
		ArrayList cleanTickets = null;
		ArrayList cleanTicketLines = null;
		if (isInvoiceLineTypeDefined(4))
		{
			cleanTickets =
				pdWeighingTicket.getNotInvoicedTickets(transaction,
													   customer.getID(),
													   statusWTicket.getID(),
													   false,
													   session.getCurrentBusinessUnit().getID(),
													   invoiceHeader.getInvoiceDate(),
													   false);
			cleanTicketLines =
				pdWeighingTicketLine.getLinesToInvoice(transaction,
													   customer.getID(),
													   statusWTicket.getID(),
													   false,
													   session.getCurrentBusinessUnit().getID(),
													   invoiceHeader.getInvoiceDate());

			showDebugMessage(proxyPL, logProcessing, 2,"Number of Clean Weighing Tickets="+cleanTickets.size()+", agregate lines "+cleanTicketLines.size());
		}

		// Garment Sales Lines (ASALES)
		ArrayList salesHistoryLines = null;
		ArrayList salesAndCreditNotesLines = null;
		if (isInvoiceLineTypeDefined(5))
		{
			salesHistoryLines = pdGarmentSalesHistory.getLinesToInvoice(
				transaction,
				session.getCurrentBusinessUnit(),
				customer,
				invoiceHeader.getInvoiceDate());
			showDebugMessage(proxyPL, logProcessing, 2,"Number of Sales History Lines="+salesHistoryLines.size());

			// For deliveryDaysUS with handling mode 1 or 2, work order sales lines are taken
			// without checking the route.
			boolean shouldCheckRoute = true;

			if (deliveryDaysUS && (directInvoiceHandlingCharges == 1 || directInvoiceHandlingCharges == 2))
				shouldCheckRoute = false;

			// Also sales or credit notes from work orders
			salesAndCreditNotesLines = pdWorkOrderLine.getLinesToInvoiceForSalesCreditNotes(
			                               transaction,
			                               session.getCurrentBusinessUnit(),
			                               customer,
			                               routeControl.getRoute().getID(),
			                               false,
			                               (settingEmblemsOnSalesNote == 1),
			                               shouldCheckRoute);

			showDebugMessage(proxyPL, logProcessing, 2,"Number of Sales or Credit Notes Lines="+salesAndCreditNotesLines.size());
		}

		// AR Transactions with delayed pay condition
		ArrayList arTransactions = null;
		if (isInvoiceLineTypeDefined(14) &&
			customer.getPaymentMethod() == 1)
		{
			arTransactions = pdARTransaction.getOutstandCashDelayTransactions(transaction, customer.getDebtor().getID(), customer.getID());
			showDebugMessage(proxyPL, logProcessing, 2,"Number of Outstanding Cash Delay Transactions="+arTransactions.size());
		}
		proxyPL.incrementSubUnitsBar();

		// Emblem history charges (PEMHIST)
		ArrayList emblemHistories = null;
		ArrayList issueHistories = null;
		ArrayList restockingLines = null;
		if (isInvoiceLineTypeDefined(12))
		{
			emblemHistories = pdEmblemHistory.getLinesToInvoice(transaction, session.getCurrentBusinessUnit(), customer, invoiceHeader.getInvoiceDate());
			issueHistories = pdIssueHistory.getLinesToInvoice(transaction, session.getCurrentBusinessUnit(), customer, invoiceHeader.getInvoiceDate());
			restockingLines = pdOutOfCirculationHistory.getLinesToInvoice(transaction, session.getCurrentBusinessUnit(), customer, invoiceHeader.getInvoiceDate(), 2);

			showDebugMessage(proxyPL, logProcessing, 2,"Number of Emblem History Lines="+emblemHistories.size());
			showDebugMessage(proxyPL, logProcessing, 2,"Number of Issue History Lines="+issueHistories.size());

			showDebugMessage(proxyPL, logProcessing, 2,"Number of ReStocking Lines="+restockingLines.size());
		}

		// Miscellaneous Charges
		ArrayList miscLines = null;
		if (isInvoiceLineTypeDefined(15))
		{
			miscLines = pdMiscellaneousCharge.getNotInvoicedLines(transaction, customer.getID(), 0, session.getCurrentBusinessUnit().getID(), invoiceHeader.getInvoiceDate());
			showDebugMessage(proxyPL, logProcessing, 2,"Number of Miscellaneous="+miscLines.size());
		}

		// Remaining lines from out of circulation history (SOUTOFHIS)
		// only the allowed charge types are invoiced here
		ArrayList remainingValueLines = null;
		if (isInvoiceLineTypeDefined(10))
		{
			ArrayList allowedChargeTypes = new ArrayList();
			allowedChargeTypes.add(Integer.valueOf(1));
			allowedChargeTypes.add(Integer.valueOf(4));
			allowedChargeTypes.add(Integer.valueOf(3));
			remainingValueLines = pdOutOfCirculationHistory.getLinesToInvoice(transaction, session.getCurrentBusinessUnit(), customer, invoiceHeader.getInvoiceDate(), allowedChargeTypes);
			showDebugMessage(proxyPL, logProcessing, 2,"Number of Out Of Circ Lines="+remainingValueLines.size());
		}

		// SQLease Items
		ArrayList sqLeaseItemsLines = null;
		if (isInvoiceLineTypeDefined(22))
		{
			// run the SQLLease process to create as many invoice lines as necessary
			sqProcess.runSQLeaseFromInvoicing(transaction, customer.getID());

			//  then load all the invoice lines
			sqLeaseItemsLines = pdSQLease.getLinesToInvoiceForCustomer(transaction,customer.getID(), session.getCurrentBusinessUnit().getID());
			showDebugMessage(proxyPL, logProcessing, 2,"Number of SQLease Lines="+sqLeaseItemsLines.size());
		}

		// SQStockCharges
		double sqStockChargeQuantity = 0;
		Hashtable StockChargeQuantityPerBU = new Hashtable();
		if (isInvoiceLineTypeDefined(23))
		{
			// The per-business-unit table is what the stock charge line is built from. The plain
			// quantity only decides whether that line is created.
			StockChargeQuantityPerBU = pdSQStockCharge.getQuantityToInvoiceForCustomer(transaction,customer.getID(),session.getCurrentBusinessUnit().getID());

			sqStockChargeQuantity = pdSQStockCharge.getQuantityToInvoice();
			showDebugMessage(proxyPL, logProcessing, 2,"Quantity of SQStockCharge ="+sqStockChargeQuantity);
		}

		// Repairhistory (HREPWSTAD)
		ArrayList repairLines = null;
		if (isInvoiceLineTypeDefined(6))
		{
			repairLines = pdRepairHistory.getLinesToInvoice(transaction, session.getCurrentBusinessUnit(), customer, invoiceHeader.getInvoiceDate());
			showDebugMessage(proxyPL, logProcessing, 2,"Number of Repair Lines="+repairLines.size());
		}

		// No garment insurance for easy and image care customers.
		ArrayList<CustomerProdSizeFM> insuranceLinesPerPSFM = null;
		// Insurance lines are loaded only for price type 1, a non-zero insurance value, and
		// neither image care nor easy care.
		if (customer.getInsurancePriceType() == 1 &&
			isInvoiceLineTypeDefined(11) &&
			customer.getGarmentInsurance() != 0 &&
			!hasImageCare &&
			!hasEasyCare)
		{

			// With deliveryDaysUS, insurance is charged only on the customer's billing day.
			// Without it, insurance is charged at most once per week, using existsAnotherInvoice.
			if (deliveryDaysUS) { //deliverydays US

				if (isBilledOnDay(transaction, customer, invoiceHeader.getInvoiceDate())) { //check if customer is billed on this invoice date

					if (invoiceInsuranceMethod == 1)
						insuranceLinesPerPSFM = pdWearerInventory.getInCircInventoryPerPSFM(transaction,customer.getID(),invoiceHeader.getInvoiceDate());
					else
						insuranceLinesPerPSFM = pdWearerInventory.getMaxInventoryPerPSFM(transaction,customer.getID(),invoiceHeader.getInvoiceDate());

					showDebugMessage(proxyPL, logProcessing, 2,"Number of PSFM in Wearer Inventories="+insuranceLinesPerPSFM.size());
				}

			} else if (!existsAnotherInvoice) {
				if (invoiceInsuranceMethod == 1)
					insuranceLinesPerPSFM = pdSQItemInCirculation.getLinesToInvoiceForCustomerPerPSFM(transaction,customer.getID(),invoiceHeader.getInvoiceDate());
				else
					insuranceLinesPerPSFM = pdSQItemInCirculation.getLinesToInvoiceForCustomerPerPSFM_MaxQty(transaction,customer.getID(),invoiceHeader.getInvoiceDate());

				showDebugMessage(proxyPL, logProcessing, 2,"Number of PSFM in SQItemInCirculation="+insuranceLinesPerPSFM.size());
			}
		}
		proxyPL.incrementSubUnitsBar();

		// Wearer inventories with credits (KOB)
		ArrayList wearerInvCredits = pdWearerInventory.getAllWearerInventoriesWithCredits(transaction,customer.getID());

		showDebugMessage(proxyPL, logProcessing, 2,"Number of Wearer Inv Credits="+wearerInvCredits.size());

		InvoiceHeader creditLossInvoiceHeader = null;
		if (wearerInvCredits != null && wearerInvCredits.size() != 0) {

			// The loss credit invoice starts as a copy of the main header with invoice type 4. Its
			// lines are numbered on their own, starting from 0.
			creditLossInvoiceHeader = (InvoiceHeader) invoiceHeader.makeCopy();
			creditLossInvoiceHeader.setInvoiceType(4);
		}
		proxyPL.incrementSubUnitsBar();

		// Repair lines are skipped when there is no linen billing day on the invoice date
		skipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES = false;//deliverydays US
		if (deliveryDaysUS && directInvoiceHandlingCharges == 1 && !customer.isBilledLinenOnDate(invoiceHeader.getInvoiceDate()))
			skipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES = true;

		// Residual value lines are skipped when there is no linen billing day on the invoice date
		skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES = false;//deliverydays US
		if (deliveryDaysUS && directInvoiceHandlingCharges == 1 && !customer.isBilledLinenOnDate(invoiceHeader.getInvoiceDate()))
			skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES = true;//deliverydays US

		// Emblem, issue and restocking lines are skipped when there is no linen billing day on the invoice date
		skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES = false;//deliverydays US
		// This flag also covers handling mode 2. The repair and residual value flags above only
		// cover mode 1.
		if (deliveryDaysUS && (directInvoiceHandlingCharges == 1 || directInvoiceHandlingCharges == 2) && !customer.isBilledLinenOnDate(invoiceHeader.getInvoiceDate()))
			skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES = true;//deliverydays US

		// Garment related charges are skipped when there is no billing day for garments on the invoice date
		skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm = false;//deliverydays US
		if (deliveryDaysUS && (directInvoiceHandlingCharges == 1 || directInvoiceHandlingCharges == 2) && !customer.isBilledGarmOnDate(invoiceHeader.getInvoiceDate()))
			skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm = true;//deliverydays US

		// Linen related charges are skipped when there is no billing day for linen on the invoice date
		skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen = false;//deliverydays US
		if (deliveryDaysUS && (directInvoiceHandlingCharges == 1 || directInvoiceHandlingCharges == 2) && !customer.isBilledLinenOnDate(invoiceHeader.getInvoiceDate()))
			skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen = true;//deliverydays US

		// Loss credit invoice is skipped when there is no garment billing day on the invoice date
		skipLossCreditLinesAccordingTo_DIRECTINVHANDLINGCHARGES = false;//deliverydays US
		if (deliveryDaysUS && directInvoiceHandlingCharges == 1 && !customer.isBilledGarmOnDate(invoiceHeader.getInvoiceDate()))
			skipLossCreditLinesAccordingTo_DIRECTINVHANDLINGCHARGES = true;//deliverydays US

		/*
		   If the searches produce a result, the procedure makes the invoice lines and inserts them into memory
		   into the invoice header. After this, the appropriate data from the wearer inventories and such are
		   updated.
		*/

		int lastLineNumber = 0;
		// Every create* and process* step below appends to this list and returns the last line
		// number it used. That is how line numbers stay consecutive across all the steps.
		invoiceHeader.setInvoiceLines(new ArrayList());

		// List of wearer inventories that are processed on loss charge.
		// It is used when storing the invoice to update these wearer inventories.
		ArrayList processedLossWearerInventories = new ArrayList();

		ArrayList processedLossWearerInventoriesR = new ArrayList();

		ArrayList processedLossDecreaseWearerInventories = new ArrayList();

		if (plpcLines != null)
		{
			// The two passes process PLPCs with a concrete size before the "*" (all sizes) PLPCs.
			// The first pass removes what it handles, so the second pass only sees "*" entries,
			// and plpcLines is empty at the end.
			Iterator it = plpcLines.iterator();
			// First process normal items
			while (it.hasNext())
			{
				ProductListPerCustomer plpc = (ProductListPerCustomer)it.next();
				if (!plpc.getSizeDefinition().getCode().equals("*"))
				{
					lastLineNumber =
						processProductListPerCustomer(
							proxyPL,
							transaction,
							customer,
							invoiceHeader,
							lastLineNumber,
							plpc,
							deliveryNotes,
							wearerInventories,
							wearerInventoriesCopyForWash,
							custSpecChargeAmounts,
							invLineTypeCustSpecCharges,
							oldWInvLines,
							existsAnotherInvoice,
							processedWearerInventories,
							garmentRentStop,
							processedLossWearerInventories,
							deliveryScansForWash,
			                processedLossWearerInventoriesR,
			                processedWearerInventoriesForDeliveredQty,
			                processedLossDecreaseWearerInventories,
			                notInvoicedReplacingWI);
					it.remove();
				}
			}
			it = plpcLines.iterator();
			// Then process dashall items
			while (it.hasNext())
			{
				ProductListPerCustomer plpc = (ProductListPerCustomer)it.next();
				if (plpc.getSizeDefinition().getCode().equals("*"))
				{
					lastLineNumber =
						processProductListPerCustomer(
							proxyPL,
							transaction,
							customer,
							invoiceHeader,
							lastLineNumber,
							plpc,
							deliveryNotes,
							wearerInventories,
							wearerInventoriesCopyForWash,
							custSpecChargeAmounts,
							invLineTypeCustSpecCharges,
							oldWInvLines,
							existsAnotherInvoice,
							processedWearerInventories,
							garmentRentStop,
							processedLossWearerInventories,
							deliveryScansForWash,
			                processedLossWearerInventoriesR,
			                processedWearerInventoriesForDeliveredQty,
			                processedLossDecreaseWearerInventories,
			                notInvoicedReplacingWI);


					// Also process the losses of this product
					if (plpc.getProduct().getTypeOfMerchandise() == 2)
					{
						lastLineNumber = processOldProductListPerCustomer(proxyPL, transaction, customer, invoiceHeader, lastLineNumber, plpc, custSpecChargeAmounts, invLineTypeCustSpecCharges, oldWInvLines, null, processedLossWearerInventories,   processedLossWearerInventoriesR);
					}

					it.remove();
				}
			}
		}

		// Delivery note lines
		processDeliveryNoteLines(proxyPL,transaction,customer,invoiceHeader,lastLineNumber,deliveryNotes,custSpecChargeAmounts,invLineTypeCustSpecCharges);

		// Uniform lines
		if ((!garmentRentStop) && ((customer.getGarmentRentSpecification() == 3 ||
			customer.getGarmentRentSpecification() == 5)) )
			lastLineNumber =
				createGarmentRentInvLines(
					proxyPL,
					transaction,
					customer,
					invoiceHeader,
					wearerInventories,
					invLineTypeCustSpecCharges[1],
					custSpecChargeAmounts,
					lastLineNumber,
					processedWearerInventories,
					deliveryNotes);


		// Loss charge lines
		if (oldPlpcLines != null)
		{
			Iterator it = oldPlpcLines.iterator();
			while (it.hasNext()) {
				ProductListPerCustomer plpc = (ProductListPerCustomer) it.next();
				// For image care products with codes 2, 3, 6 or 7, the only possible line is an
				// image care line, and it is created at most once per week per product, size and
				// finishing method. The loss processing is skipped for these products.
				if (hasImageCare && (plpc.getImageCare() == 2 ||
									 plpc.getImageCare() == 3 ||
									 plpc.getImageCare() == 6 ||
									 plpc.getImageCare() == 7))  {

					if (isInvoiceLineTypeDefined(11) && hasImageCare && plpc.getImageCare() != 0 && plpc.isFirstBilledOnDate(invoiceHeader.getInvoiceDate())) {
						Date minDate = ABSUtil.getDateABSFirstDayOfWeek(invoiceHeader.getInvoiceDate());
						Date maxDate = ABSUtil.getDateABSLastDayOfWeek(invoiceHeader.getInvoiceDate());

						if (!pdInvoiceLine.isPlpcAlreadyInvoicedForImageCareInSameWeek(transaction,
																						minDate,maxDate,
																						invoiceHeader.getCustomer().getID(),
																						plpc.getProduct().getID(),
																						plpc.getSizeDefinition().getID(),
																						plpc.getFinishingMethod().getID())) {
							showDebugMessage(proxyPL, logProcessing, 2, "CREATE IMAGECARE LINES ");
							lastLineNumber = createImageCareLines(proxyPL, transaction, customer, plpc, invoiceHeader, lastLineNumber, null, null);
						}
					}
					continue;
				}

				// For merchandise type 2, losses are processed twice: first against the current
				// wearer inventories, then against the old ones.
				if (plpc.getProduct().getTypeOfMerchandise() == 2)
				{
					lastLineNumber = processOldProductListPerCustomer(proxyPL, transaction, customer, invoiceHeader, lastLineNumber, plpc, custSpecChargeAmounts, invLineTypeCustSpecCharges, wearerInventories, oldWInvLines, processedLossWearerInventories,   processedLossWearerInventoriesR);
					lastLineNumber = processOldProductListPerCustomer(proxyPL, transaction, customer, invoiceHeader, lastLineNumber, plpc, custSpecChargeAmounts, invLineTypeCustSpecCharges, oldWInvLines, null, processedLossWearerInventories,   processedLossWearerInventoriesR);
				}
				else
				{
					lastLineNumber = processOldProductListPerCustomer(proxyPL, transaction, customer, invoiceHeader, lastLineNumber, plpc, custSpecChargeAmounts, invLineTypeCustSpecCharges, null, null, processedLossWearerInventories,   processedLossWearerInventoriesR);
				}
			}
		}

		// Losses for products by wearers where no PROLPC exist as uniform
		if (isInvoiceLineTypeDefined(9)) {
			processUnrelatedLoans(proxyPL,transaction,customer,invoiceHeader,lastLineNumber,custSpecChargeAmounts,invLineTypeCustSpecCharges);
		}

		// Weighing categories
		if (weighingCategories != null && weighingCategories.size() != 0)
		{
			Iterator itWCat = weighingCategories.iterator();
			while (itWCat.hasNext())
			{
				WeighingCategoryPerCustomer wcpc = (WeighingCategoryPerCustomer)itWCat.next();
				lastLineNumber =
					processWeighingCategoryPerCustomer(
						proxyPL,
						transaction,
						customer,
						invoiceHeader,
						lastLineNumber,
						wcpc,
						deliveryNotes,
						soilTicketLines,
						cleanTicketLines,
						custSpecChargeAmounts);
			}
		}
		// Garment Sales lines
		if (salesHistoryLines != null && salesHistoryLines.size() != 0)
		{

			// No garment sales lines for a customer without garment billing day
			if (skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm)
				showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " + invoiceHeader.getCustomer() + ": " + " has no garment billing day. No garment SALES lines will be created!");
			else {

				lastLineNumber =
					createSalesLines(
						proxyPL,
						transaction,
						customer,
						invoiceHeader,
						salesHistoryLines,
						invLineTypeCustSpecCharges[5],
						custSpecChargeAmounts,
						lastLineNumber);
			}
		}

		ArrayList salesAndCreditNotesInvoiced = new ArrayList();

		// Sales or credit notes from WO
		if (salesAndCreditNotesLines != null && salesAndCreditNotesLines.size() != 0) {

			showDebugMessage(proxyPL, logProcessing, 2,"PROCESS SALES AND CREDIT NOTES ");

			lastLineNumber = createSALESInvoiceLinesFromWO(
			                     proxyPL,
			                     transaction,
			                     customer,
			                     invoiceHeader,
			                     salesAndCreditNotesLines,
			                     invLineTypeCustSpecCharges[5],
			                     custSpecChargeAmounts,
			                     lastLineNumber,
			                     salesAndCreditNotesInvoiced,
			                     true);
		}


		// Insurance lines
		if (isInvoiceLineTypeDefined(11) && customer.getGarmentInsurance() != 0 && !hasImageCare && !hasEasyCare && (!garmentRentStop)) {
			showDebugMessage(proxyPL, logProcessing, 2,"CREATE INSURANCE LINES ");
			lastLineNumber =
				createInsuranceLines(
					proxyPL,
					transaction,
					customer,
					invoiceHeader,
					insuranceLinesPerPSFM,
					custSpecChargeAmounts,
					invLineTypeCustSpecCharges[11],
					existsAnotherInvoice,
					lastLineNumber);
		}

		// Emblem charges
		if (emblemHistories != null || issueHistories != null)
		{
			showDebugMessage(proxyPL, logProcessing, 2,"CREATE EMBLEM LINES ");

			// No emblem lines for a customer without linen billing day
			if (skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES)
				showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " + invoiceHeader.getCustomer() + ": " + " has no linen billing day. No EMBLEM lines will be created!");
			else {

				lastLineNumber =
					createEmblemLines(
						proxyPL,
						transaction,
						customer,
						invoiceHeader,
						emblemHistories,
						issueHistories,
						invLineTypeCustSpecCharges[12],
						custSpecChargeAmounts,
						lastLineNumber);
			}
		}

		// Restocking charges
		if (restockingLines != null)
		{
			showDebugMessage(proxyPL, logProcessing, 2,"CREATE RESTOCKING(EMBLEM) LINES ");

			// No restocking lines for a customer without linen billing day
			if (skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES)
				showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " + invoiceHeader.getCustomer() + ": " + " has no linen billing day. No RESTOCKING(EMBLEM) lines will be created!");
			else {

				lastLineNumber =
					createRestockingLines(
						proxyPL,
						transaction,
						customer,
						invoiceHeader,
						restockingLines,
						invLineTypeCustSpecCharges[12],
						custSpecChargeAmounts,
						lastLineNumber);
			}
		}

		// Remaining value charges --> outofcirchis
		if (remainingValueLines != null)
		{
			showDebugMessage(proxyPL, logProcessing, 2,"CREATE REMAINING VALUE LINES ");

			// No remaining value lines for a customer without linen billing day
			if (skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES)
				showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " + invoiceHeader.getCustomer() + ": " + " has no linen billing day. No REMAINING VALUE lines will be created!");
			else {

				lastLineNumber =
					createRemainingValueInvoiceLines(
						proxyPL,
						transaction,
						customer,
						invoiceHeader,
						remainingValueLines,
						invLineTypeCustSpecCharges[10],
						custSpecChargeAmounts,
						lastLineNumber);
			}
		}

		// SQLease lines
		if (sqLeaseItemsLines != null && sqLeaseItemsLines.size() > 0)
		{
			showDebugMessage(proxyPL, logProcessing, 2,"CREATE LEASE LINES ");
			lastLineNumber =
				createSQLeaseLines(
					proxyPL,
					transaction,
					customer,
					invoiceHeader,
					sqLeaseItemsLines,
					invLineTypeCustSpecCharges[22],
					custSpecChargeAmounts,
					lastLineNumber);
		}

		// SQ StockCharge lines
		if (sqStockChargeQuantity != 0)
		{
			showDebugMessage(proxyPL, logProcessing, 2,"CREATE STOCK CHARGE LINES ");

			lastLineNumber =
				createSQStockChargeLine(
					proxyPL,
					transaction,
					customer,
					invoiceHeader,
					StockChargeQuantityPerBU,
					invLineTypeCustSpecCharges[23],
					custSpecChargeAmounts,
					lastLineNumber);
		}

		// Miscellaneous charges
		if (miscLines != null)
		{
			showDebugMessage(proxyPL, logProcessing, 2,"CREATE MISCELLANEOUS LINES ");
			Iterator itMiscLines = miscLines.iterator();

			// With deliveryDaysUS, miscellaneous lines always count toward the total. Otherwise
			// they count only for payment method 1.
			boolean extend = deliveryDaysUS ?true: customer.getPaymentMethod() == 1;// deliverydaysUS

			while (itMiscLines.hasNext())
			{
				MiscellaneousCharge mc = (MiscellaneousCharge)itMiscLines.next();
				InvoiceLine invLine =
					createVariousInvoiceLine(
						transaction,
						invoiceLineTypes[15],
						invoiceHeader,
						null,
						mc.getDescription(),
						mc.getAmount(),
						0, /* price */
						extend,
						mc.getTaxGroup(),
						null, /* UOM */
						mc.getTurnoverGroup(),
						mc.getPrice(),
						invLineTypeCustSpecCharges[15],
						custSpecChargeAmounts,
						session.getCurrentBusinessUnit().getID());
				invLine.setDiscountPercentage(mc.getDiscount());
				invLine.setBilledQty(mc.getQuantity());
				lastLineNumber++;
				invLine.setLineNumber(lastLineNumber);
				invoiceHeader.getInvoiceLines().add(invLine);
			}
		}

		// Repair lines
		if (repairLines != null)
		{
			showDebugMessage(proxyPL, logProcessing, 2,"CREATE REPAIR LINES ");

			// No repair lines for a customer without linen billing day
			if (skipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES)
				showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " + invoiceHeader.getCustomer() + ": " + " has no linen billing day. No REPAIR lines will be created!");
			else {

				lastLineNumber =
					createRepairInvoiceLines(
						proxyPL,
						transaction,
						customer,
						invoiceHeader,
						repairLines,
						invLineTypeCustSpecCharges[6],
						custSpecChargeAmounts,
						lastLineNumber);
			}
		}

		// Whether any delivery date exists, passed on to the special charge lines.
		boolean existsDeliveryNote = false;
		// A single delivery date is enough to set the flag.
		HashSet hs = getDistinctDeliveryDates(deliveryNotes);
		if (hs != null && hs.size() >= 1)
			existsDeliveryNote = true;

		// Special charge lines based on former lines
		SpecialCharge spChargeAppliedToSpecialCharge = null;
		// Special charge lines are added only when the invoice already has lines with a non-zero
		// invoiced quantity. Only the first type 16 special charge is passed on as the charge
		// applied to special charges.
		if (invoiceHeader.getInvoiceLines() != null &&
			invoiceHeader.getInvoiceLines().size() != 0 &&
			calculateQtyInvoiced(invoiceHeader) != 0)
		{
			if (invLineTypeCustSpecCharges[16] != null &&
				invLineTypeCustSpecCharges[16].size() >= 1)
				spChargeAppliedToSpecialCharge = (SpecialCharge)invLineTypeCustSpecCharges[16].get(0);

			lastLineNumber =
				addSpecialChargeLines(
					proxyPL,
					transaction,
					customer,
					invoiceHeader,
					custSpecChargeAmounts,
					lastLineNumber,
					spChargeAppliedToSpecialCharge,
					existsDeliveryNote);
		}

		// Minimum invoice amount line or just information about this invoice can be processed.
		if (invoiceHeader.getInvoiceLines() != null &&
			invoiceHeader.getInvoiceLines().size() != 0 &&
			calculateQtyInvoiced(invoiceHeader) != 0 &&
			isInvoiceLineTypeDefined(17))
		{
			// Only extended lines that are subject to the minimum count toward it. For example, a
			// minimum of 100 with 60 counted gives a line of 40.
			double amount = 0;
			for (Iterator it = invoiceHeader.getInvoiceLines().iterator(); it.hasNext();) {
				InvoiceLine invoiceLine = (InvoiceLine) it.next();
				if (invoiceLine.isSubjectToMinimum() && invoiceLine.isExtend()) {
					amount += invoiceLine.getAmount();
				}
			}

			// A zero total creates the line only when onlyMinAmountInvoice is set. A negative
			// total never creates it.
			boolean createMinLine = ((amount == 0 && onlyMinAmountInvoice) || amount > 0);
			if (createMinLine) {

				double minAmount = customer.getMinimumInvoiceAmount() - amount;
				// After the customer's inactive date no minimum is charged. The line can still be
				// created with amount 0 under the deliveryDaysUS, settlement, PDA and route
				// assistant condition.
				if (customer.getDateInactive() != null && invoiceHeader.getInvoiceDate().compareTo(customer.getDateInactive()) > 0)
				{
					minAmount = 0;
					showDebugMessage(proxyPL, logProcessing, 3,"Minimum invoice amount line will not be created because invoice date is greater than del to customer date inactive.");
				}

				if (minAmount > 0 || (deliveryDaysUS && settlementActive && minimumInvoiceAmtPDA && hasRouteAssistant))//deliverydaysUS
				{
					InvoiceLine invoiceLine =
						createVariousInvoiceLine(
							transaction,
							invoiceLineTypes[17],
							invoiceHeader,
							"Min",
							getInvLineDescription(invoiceLineTypes[17], invoiceHeader.getCustomer().getLanguage()),
							minAmount > 0 ? minAmount : 0,
							0, /* price */
							deliveryDaysUS ? true : customer.getPaymentMethod() == 1,/*deliverydaysUS*/
							null, /* tax group */
							null, /* UOM */
							null, /* turnover group */
							0, /* turnover price */
							null, /* special charges */
							null, /* special charge amounts*/
							session.getCurrentBusinessUnit().getID());
					lastLineNumber++;
					invoiceLine.setLineNumber(lastLineNumber);
					invoiceHeader.getInvoiceLines().add(invoiceLine);
				}
			}
		}

		// Add the finance charge lines if necessary
		if (customer.isBilledGarmOnDate(invoiceHeader.getInvoiceDate()) || customer.isBilledLinenOnDate(invoiceHeader.getInvoiceDate())) //deliverydays US (check if customer is billed for garments/linen on this day of week)
			lastLineNumber = addFinanceChargeLines(transaction, customer, invoiceHeader, lastLineNumber);

		// Add the TaxGroup lines
		lastLineNumber = addTaxGroupLines(transaction, customer, invoiceHeader, lastLineNumber);

		// AR transactions with delay
		if (arTransactions != null && arTransactions.size() != 0)
		{
			Iterator itArTrans = arTransactions.iterator();
			while (itArTrans.hasNext())
			{
				ARTransaction arTransaction = (ARTransaction)itArTrans.next();
				// Credit transactions are negated, so that only the outstanding balance (amount
				// minus applied amount) is shown with its proper sign.
				int factor = arTransaction.getDebitCredit().equals("C") ? -1 : 1;
				String code = String.valueOf(arTransaction.getInvoiceNumber());
				// The invoice number is cut to its first 12 characters to fit the code field.
				if (code.length() > 12)
				{
					code = code.substring(0,12);
				}

				InvoiceLine invLine =
					createVariousInvoiceLine(
						transaction,
						invoiceLineTypes[14],
						invoiceHeader,
						code, // insert at most 12 characters
						getInvLineDescription(invoiceLineTypes[14], invoiceHeader.getCustomer().getLanguage()),
						factor*(arTransaction.getAmount() - arTransaction.getTotalAppliedAmount()),
						0, /* price */
						true,
						null, /* tax group */
						null, /* UOM */
						null, /* turnover group */
						0, /* turnover price */
						null, /* special charges of invoice lines */
						null, /* special charge amounts */
						session.getCurrentBusinessUnit().getID());
				// AR lines are for information only: they are not extended and have a billed
				// quantity of 0.
				invLine.setExtend(false);
				invLine.setBilledQty(0);
				lastLineNumber++;
				invLine.setLineNumber(lastLineNumber);
				invoiceHeader.getInvoiceLines().add(invLine);
			}
		}

		// Check wearer inventory items. If warnings are found, make and show log.
		showWINVWarnings(proxyPL, transaction, wearerInventories, oldWInvLines, invoiceDate);

		ArrayList processedWICredits = new ArrayList();
		// Add wearer inventory credit notes
		if (creditLossInvoiceHeader != null)
		{

			// No loss credit lines for a customer without garment billing day
			if (skipLossCreditLinesAccordingTo_DIRECTINVHANDLINGCHARGES)
				showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " + invoiceHeader.getCustomer() + ": " + " has no garment billing day. No loss credit lines will be created!");
			else {

				Iterator it = wearerInvCredits.iterator();

				int lineNumber = 0;
				while (it.hasNext())
				{
					WearerInventory wINV = (WearerInventory)it.next();
					lineNumber =
						addLossCreditInvLine(
							proxyPL,
							transaction,
							customer,
							creditLossInvoiceHeader,
							wINV,
							lineNumber,
							processedWICredits);
				}

				// Add the TaxGroup lines
				lineNumber = addTaxGroupLines(transaction, customer, creditLossInvoiceHeader, lineNumber);
			}
		}

		// Store the invoice header in the database
		if (invoiceHeader.getInvoiceLines().size() > 0)
		{
			String spCode = null;
			if (spChargeAppliedToSpecialCharge != null)
				spCode = spChargeAppliedToSpecialCharge.getCode();
			createInvoiceHeaderAndLines(transaction,invoiceHeader,spCode, proxyPL);
			pdPackingNote.setDeliveryNotesToInvoiced(transaction,deliveryNotes,invoiceHeader);
			pdWeighingTicket.setWeighingTicketsToInvoiced(transaction,soilTickets,invoiceHeader);
			pdWeighingTicket.setWeighingTicketsToInvoiced(transaction,cleanTickets,invoiceHeader);
			pdGarmentSalesHistory.setLinesToInvoiced(transaction,salesHistoryLines,invoiceHeader);

			// Both swing suit state codes (1 and 2) are passed to this update.
			pdWearerInventory.updateSwingSuitSetCharged(transaction, processedWearerInventories, (short) 1, (short) 2);
			pdWearerInventory.updateReplStillToBeCharged(transaction, processedWearerInventories);

			pdMiscellaneousCharge.setLinesToInvoiced(transaction,miscLines,invoiceHeader);

			pdMiscellaneousCharge.setCancelledLinesToInvoiced(transaction, invoiceHeader);

			if (!skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES) {

				pdIssueHistory.setLinesToInvoiced(transaction,issueHistories,invoiceHeader);
				pdEmblemHistory.setLinesToInvoiced(transaction,emblemHistories,invoiceHeader);
				pdOutOfCirculationHistory.setLinesToInvoiced(transaction,restockingLines,invoiceHeader);
			}

			if (!skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES)
				pdOutOfCirculationHistory.setLinesToInvoiced(transaction,remainingValueLines,invoiceHeader);
			pdSQLease.setLinesToInvoiced(transaction,sqLeaseItemsLines,invoiceHeader);

			pdSQStockCharge.setLinesToInvoiced(transaction,customer.getID(),session.getCurrentBusinessUnit().getID(),invoiceHeader.getID());
			if (!skipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES)
				pdRepairHistory.setLinesToInvoiced(transaction,repairLines,invoiceHeader);
			pdWearerInventory.updateLossInvoiceLine(transaction,processedLossWearerInventories);

			// Loss decrease updates only when there is a garment billing day
			if (!skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm && processedLossDecreaseWearerInventories != null)
				pdWearerInventory.updateLossInvoiceLine(transaction,processedLossDecreaseWearerInventories);

			if (processedLossWearerInventories != null)
				pdUniqueItemFixedInfo.updateLossInvoiceLine(transaction, processedLossWearerInventories);

			if (!skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm && processedLossDecreaseWearerInventories != null)
				pdUniqueItemFixedInfo.updateLossInvoiceLine(transaction, processedLossDecreaseWearerInventories, invoiceHeader.getInvoiceDate());

			pdUniqueItem.updateLossInvoiceLine(transaction,processedLossWearerInventoriesR,invoiceHeader.getInvoiceDate());

			if (!skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm)
				pdUniqueItem.updateLossDecreaseInvoiceLine(transaction,processedLossDecreaseWearerInventories,invoiceHeader.getInvoiceDate());

			pdUniqueItemNonPool.updateChargedForLoss(transaction,processedLossWearerInventories,processedLossWearerInventoriesR,invoiceHeader.getInvoiceDate());

			if (!skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm)
				pdUniqueItemNonPool.updateChargedForLossDecreaseMaxInv(transaction,processedLossDecreaseWearerInventories,invoiceDate);

			pdNonUniqueItem.updateChargedForLoss(transaction,processedLossWearerInventories,processedLossWearerInventoriesR,invoiceHeader.getInvoiceDate());

			if (!skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm)
				pdNonUniqueItem.updateChargedForLossDecreaseInv(transaction,processedLossDecreaseWearerInventories,invoiceDate);

			// The header ID used here exists only after createInvoiceHeaderAndLines has stored the
			// header.
			pdDeliveredQtyPerInventory.setLinesToInvoiced(transaction,invoiceHeader.getID(),processedWearerInventoriesForDeliveredQty, routeControl.getDrivingDate());

			pdWorkOrder.setLinesToInvoiced(transaction,salesAndCreditNotesInvoiced,invoiceHeader);

			pdGarmentSalesHistory.setLinesToInvoicedForWO(transaction,salesAndCreditNotesInvoiced,invoiceHeader);

			// Payment method 1 adds to the COD totals and payment method 2 adds to the charge
			// totals. Any other method changes no totals.
			routeControl.setInvoicesGenStatus(2);
			if (customer.getPaymentMethod() == 1)
			{
				routeControl.setTotalCodPreBilled(routeControl.getTotalCodPreBilled()+invoiceHeader.getPreBilledAmount());
				routeControl.setTotalCodPayThisAmnt(routeControl.getTotalCodPayThisAmnt()+invoiceHeader.getPreBilledAmount());
				routeControl.setTotalCodPlusAdj(routeControl.getTotalCodPlusAdj()+invoiceHeader.getTotalPlusAdjustment());
				routeControl.setTotalCodMinusAdj(routeControl.getTotalCodMinusAdj()+invoiceHeader.getTotalMinusAdjustment());
			}
			if (customer.getPaymentMethod() == 2)
			{
				routeControl.setTotalChargePreBilled(routeControl.getTotalChargePreBilled()+invoiceHeader.getPreBilledAmount());
				routeControl.setTotalChargePayThisAmnt(routeControl.getTotalChargePayThisAmnt()+invoiceHeader.getPreBilledAmount());
				routeControl.setTotalChargePlusAdj(routeControl.getTotalChargePlusAdj()+invoiceHeader.getTotalPlusAdjustment());
				routeControl.setTotalChargeMinusAdj(routeControl.getTotalChargeMinusAdj()+invoiceHeader.getTotalMinusAdjustment());
			}
			pdRouteControl.storeInfo(transaction,routeControl);
			// The final number is taken from the SEQ_CONSIGNMENT_ sequence after the header and
			// its lines are stored.
			pdInvoiceHeader.updateInvoiceNumber(transaction,invoiceHeader,"SEQ_CONSIGNMENT_");


			if (hasModuleCUSTOMERAUDITREPORTS && deliveryDaysUS) { //deliverydays US

				ArrayList deliveryDays = pdCustomer.loadDeliveryDays(transaction, customer.getID(), 1);
				int day = ABSUtil.getABSDayOfWeek(invoiceHeader.getInvoiceDate());

				if (deliveryDays != null && deliveryDays.size() > 0) {

					for (Iterator it = deliveryDays.iterator(); it.hasNext();) {
						DeliveryDay dd  = (DeliveryDay) it.next();

						// Audit changes are written only when one of the customer's type 1
						// delivery days has type 'B' and falls on the invoice's weekday.
						if (dd.getDeliveryType() == 'B' && dd.getDayNumber() == day) {
							showMessage(proxyPL, logProcessing, "\t\tUpdate changes for customer/wearer/plpd ");
							pdInvoiceHeader.updateChanges_Customer_Wearer(transaction,invoiceHeader.getID(),invoiceHeader.getCustomer().getID() );
						}
					}
				}
			}

			showMessage(proxyPL, logProcessing, "\t\tCreate invoice "+invoiceHeader.getInvoiceNumber());
			// The lines are dropped once they are stored, so the header no longer holds them in
			// memory.
			invoiceHeader.setInvoiceLines(null);
			proxyPL.addProcessedObject(invoiceHeader.getInvoiceNumber());
		}
		else
			showWarningMessage(proxyPL, logProcessing, "\tCustomer "+customer.getNumber()+": "+"Nothing found to invoice");

		// Store the loss credit invoice
		if (!skipLossCreditLinesAccordingTo_DIRECTINVHANDLINGCHARGES && creditLossInvoiceHeader != null && creditLossInvoiceHeader.getInvoiceLines().size() > 0)
		{
			// updateLineNumbers returns the total amount of the credit lines, which is then
			// rounded to the currency's invoice decimals.
			double amount =
				updateLineNumbers(
					creditLossInvoiceHeader.getInvoiceLines(),
					creditLossInvoiceHeader.getCurrency().getInvoiceAmountDecimals(),
					null);
			amount = ABSUtil.round(amount,creditLossInvoiceHeader.getCurrency().getInvoiceAmountDecimals());
			double amountNoVat = 0;
			Iterator itLine = creditLossInvoiceHeader.getInvoiceLines().iterator();
			while (itLine.hasNext())
			{
				InvoiceLine invoiceLine = (InvoiceLine)itLine.next();
				// The amount excluding VAT leaves out lines of types 14 and 18 and lines that are
				// not extended.
				if (invoiceLine.isExtend() &&
					invoiceLine.getInvoiceLineType().getID() != 14L &&
					invoiceLine.getInvoiceLineType().getID() != 18L)
					amountNoVat += invoiceLine.getAmount();
			}
			amountNoVat = ABSUtil.round(amountNoVat,creditLossInvoiceHeader.getCurrency().getInvoiceAmountDecimals());

			creditLossInvoiceHeader.setTotalAmountExclVAT(amountNoVat);
			// -999 is written as the number on create, and the number is then taken from the
			// sequence.
			creditLossInvoiceHeader.setInvoiceNumber(-999L);
			creditLossInvoiceHeader.setPreBilledAmount(amount);
			creditLossInvoiceHeader.setPayThisAmount(amount);
			pdInvoiceHeader.create(transaction, creditLossInvoiceHeader);
			Iterator itInvLines = creditLossInvoiceHeader.getInvoiceLines().iterator();
			while (itInvLines.hasNext())
			{
				InvoiceLine invLine = (InvoiceLine)itInvLines.next();
				pdInvoiceLine.create(transaction,invLine);
			}
			pdWearerInventory.updateOpenCredits(transaction,processedWICredits,creditLossInvoiceHeader.getID());
			if (customer.getPaymentMethod() == 1)
			{
				routeControl.setTotalCodPreBilled(routeControl.getTotalCodPreBilled()+creditLossInvoiceHeader.getPreBilledAmount());
				routeControl.setTotalCodPayThisAmnt(routeControl.getTotalCodPayThisAmnt()+creditLossInvoiceHeader.getPreBilledAmount());
				// A COD credit is also added to the delayed COD total. The charge branch has no
				// matching total.
				routeControl.setTotalCodDelayed(routeControl.getTotalCodDelayed()+creditLossInvoiceHeader.getPreBilledAmount());
			}
			if (customer.getPaymentMethod() == 2)
			{
				routeControl.setTotalChargePreBilled(routeControl.getTotalChargePreBilled()+creditLossInvoiceHeader.getPreBilledAmount());
				routeControl.setTotalChargePayThisAmnt(routeControl.getTotalChargePayThisAmnt()+creditLossInvoiceHeader.getPreBilledAmount());
			}
			pdRouteControl.storeInfo(transaction,routeControl);
			pdInvoiceHeader.updateInvoiceNumber(transaction,creditLossInvoiceHeader,"SEQ_CONSIGNMENT_");
			showMessage(proxyPL, logProcessing, "\t\tCreate loss credit invoice "+creditLossInvoiceHeader.getInvoiceNumber());
			invoiceHeader.setInvoiceLines(null);
			proxyPL.addProcessedObject(invoiceHeader.getInvoiceNumber());
		}
		// With doCommit false, the caller owns the transaction and decides when to commit.
		if (doCommit)
			transaction.commit();
		proxyPL.incrementSubUnitsBar();
	}

	
	private void showWINVWarnings(ProxyCallbackProgressListener proxyPL, Transaction trans,
			ArrayList wearerInventories, ArrayList oldWInvLines, Date invoiceDate) throws ServerArchipelException {
		if (wearerInventories != null && wearerInventories.size() != 0) {
			showWarningMessage(proxyPL, logProcessing, "\t\t WARNING No lease charged for wearer inventories, please check if OK");
			Iterator it = wearerInventories.iterator();
			while (it.hasNext()) {
				WearerInventory wInv = (WearerInventory)it.next();
				loadProductFromList(trans, wInv.getProduct());
				loadSizeDefinitionFromList(trans, wInv.getSizeDefinition());
				loadFinishingMethodFromList(trans, wInv.getFinishingMethod());
				showWarningMessage(proxyPL, logProcessing, "\t\t\tWearer: " + wInv.getWearerEmployment().getWearer().getWearerNumber()
						+ ", Employment Seq: " + wInv.getWearerEmployment().getSequenceNumber()
						+ ", Product: " + wInv.getProduct().getCode()
						+ ", Size Definition: " + wInv.getSizeDefinition().getCode()
						+ ", Finishing Method: " + wInv.getFinishingMethod().getCode());
			}
		}
		// First pass over the old lines. It reports only the items whose inventory or wearer is
		// inactive on or before the invoice date. This pass must run first, because it removes the
		// items the next pass would otherwise report again.
		if (oldWInvLines != null && oldWInvLines.size() != 0) {
			boolean inactiveWIMessageGiven = false;
			Iterator it = oldWInvLines.iterator();
			while (it.hasNext()) {
				WearerInventory wInv = (WearerInventory)it.next();
				// inventory and wearer still active after the invoice date: reported in the next loop
				if (ABSUtil.compareSQLDates(wInv.getDateInActive(), invoiceDate) > 0
						&& ABSUtil.compareSQLDates(wInv.getWearerEmployment().getWearer().getDateInactive(), invoiceDate) > 0) {
					continue;
				}
				loadProductFromList(trans, wInv.getProduct());
				loadSizeDefinitionFromList(trans, wInv.getSizeDefinition());
				loadFinishingMethodFromList(trans, wInv.getFinishingMethod());
				// The header is printed before the first reported item, and only if at least one
				// item gets past the activity check.
				if (!inactiveWIMessageGiven) {
					showWarningMessage(proxyPL, logProcessing, "\t\tWARNING Wearer inventories (inactive) not found in product catalog:");
					inactiveWIMessageGiven = true;
				}
				showWarningMessage(proxyPL, logProcessing, "\t\t\tWearer: " + wInv.getWearerEmployment().getWearer().getWearerNumber()
						+ ", Employment Seq: " + wInv.getWearerEmployment().getSequenceNumber()
						+ ", Product: " + wInv.getProduct().getCode()
						+ ", Size Definition: " + wInv.getSizeDefinition().getCode()
						+ ", Finishing Method: " + wInv.getFinishingMethod().getCode());
				// take the item out of the list so the next loop does not report it again
				it.remove();
			}
		}
		// Items still in the list here were skipped above because both the inventory and the
		// wearer stay active after the invoice date. Each one is reported with its replaced item
		// count, and the header is printed only once.
		if (oldWInvLines != null && oldWInvLines.size() != 0) {
			boolean activeWIForReplacedItemsMessageGiven = false;
			Iterator it = oldWInvLines.iterator();
			while (it.hasNext()) {
				WearerInventory wInv = (WearerInventory)it.next();
				loadProductFromList(trans, wInv.getProduct());
				loadSizeDefinitionFromList(trans, wInv.getSizeDefinition());
				loadFinishingMethodFromList(trans, wInv.getFinishingMethod());
				if (!activeWIForReplacedItemsMessageGiven) {
					showWarningMessage(proxyPL, logProcessing, "\t\tWARNING Wearer inventories (active) not found in product catalog and have replaced items: ");
					activeWIForReplacedItemsMessageGiven = true;
				}
				showWarningMessage(proxyPL, logProcessing, "\t\t\tWearer: " + wInv.getWearerEmployment().getWearer().getWearerNumber()
						+ ", Employment Seq: " + wInv.getWearerEmployment().getSequenceNumber()
						+ ", Product: " + wInv.getProduct().getCode()
						+ ", Size Definition: " + wInv.getSizeDefinition().getCode()
						+ ", Finishing Method: " + wInv.getFinishingMethod().getCode()
						+ ", no of replaced items: " + wInv.getCircInventory());				
			} 
		}
		
	}

	
	/**
	 * Garment rules apply only when the customer has garment delivery days and
	 * garmentInsuranceBillDay is 1. Otherwise the linen first-of-week rule decides. In both
	 * branches, when isRouteObligated is set, the date also needs a route stop for this customer
	 * on that weekday.
	 */
	private boolean isBilledOnDay(Transaction trans, Customer customer, java.sql.Date date) throws ServerArchipelException {
		if (customer.getGarmentDeliveryDays().size() > 0 && garmentInsuranceBillDay == 1) {
			if (isFirstOfWeekBilledGarmentOnDate(trans, date, customer)) {
				if (isRouteObligated) {
					if (pdRouteStop.checkIfExistsRouteStop(trans, -1, date, -1L, customer.getID(), ABSUtil.getABSDayOfWeek(date))) {
						return true;
					} else {
						return false;
					}
				} else {
					return true;
				}
			} else {
				return false;
			}
		} else {
			if (isFirstOfWeekBilledLinenOnDate(trans, date, customer)) {
				if (isRouteObligated) {
					if (pdRouteStop.checkIfExistsRouteStop(trans, -1, date, -1L, customer.getID(), ABSUtil.getABSDayOfWeek(date))) {
						return true;
					} else {
						return false;
					}
				} else {
					return true;
				}
			} else {
				return false;
			}			
		}
	}

	
	/**
	 * Only the first entry of the linen delivery days list is compared, so the list order decides
	 * which day counts as first. A null or empty list gives false.
	 */
	private boolean isFirstDeliveryDayOfWeek(Customer customer, java.sql.Date date) {
		int dayNo = ABSUtil.getABSDayOfWeek(date);
		if (customer.getLinenDeliveryDays() != null && customer.getLinenDeliveryDays().size() > 0 && ((DeliveryDay)customer.getLinenDeliveryDays().get(0)).getDayNumber() == dayNo) {
			return true;
		} else {
			return false;
		}
	}

	
	/**
	 * Returns the last invoice line number used. When no line is created, it returns the incoming
	 * lastLineNumber unchanged.
	 */
	private int createInsuranceLines(ProxyCallbackProgressListener proxyPL, Transaction trans, 
			Customer customer,
			InvoiceHeader invoiceHeader,
			ArrayList<CustomerProdSizeFM> insuranceLinesPerPSFM,
			Hashtable custSpecChargeAmounts, ArrayList specCharges, 
			boolean existsAnotherInvoice, int lastLineNumber) throws ServerArchipelException {
		// Price type 0 means one insurance line priced per customer for the whole quantity in
		// circulation. Any other type prices each product/size/finishing method entry separately.
		if (customer.getInsurancePriceType() == 0) {
			int invInCirc = 0;
			// With deliveryDaysUS set, a line is created only on a billing day. The COG garments
			// in circulation are subtracted from the inventory count, using the max-inventory flag
			// when the max method is chosen. Without it, the quantity comes from the
			// in-circulation items, and a line is created only when no other invoice exists.
			if (deliveryDaysUS) {
				if (isBilledOnDay(trans, customer, invoiceHeader.getInvoiceDate())) {
					if (invoiceInsuranceMethod == 1) {
						invInCirc = pdWearerInventory.getInCircInventory(trans, customer.getID(), invoiceHeader.getInvoiceDate());
						invInCirc -= pdUniqueItem.countCOGGarmentsInCirc(trans, customer.getID(), invoiceHeader.getInvoiceDate(), false);
					} else {
						// use max inventory
						invInCirc = pdWearerInventory.getMaxInventory(trans, customer.getID(), invoiceHeader.getInvoiceDate());
						invInCirc -= pdUniqueItem.countCOGGarmentsInCirc(trans, customer.getID(), invoiceHeader.getInvoiceDate(), true);						
					}
				}
			} else {
				if (!existsAnotherInvoice) {
					if (invoiceInsuranceMethod == 1) {
						invInCirc = pdSQItemInCirculation.getInCircInventoryForCustomer(trans, customer.getID(), invoiceHeader.getInvoiceDate());
					} else {
						invInCirc = pdSQItemInCirculation.getMaxInventoryForCustomer(trans, customer.getID(), invoiceHeader.getInvoiceDate());
					}
				}
			}
			// The COG subtraction can push the count below zero, for example 3 in circulation
			// minus 5 COG gives -2. Clamping to 0 stops a negative line, and the check below then
			// skips the line entirely.
			if (invInCirc < 0) {
				invInCirc = 0;
			}
			if (invInCirc != 0) {
				showDebugMessage(proxyPL, logProcessing, 3, "Create insurance line, qty =" + invInCirc);
				lastLineNumber = createInsuranceLine_PricePerCustomer(proxyPL, trans, invInCirc, customer, invoiceHeader, specCharges, custSpecChargeAmounts, lastLineNumber);
			}
		} else {
			if (insuranceLinesPerPSFM != null && insuranceLinesPerPSFM.size() > 0) {
				if (hasCustomerInsurancePriceProduct) {
					showDebugMessage(proxyPL, logProcessing, 2, "Create plpc insurance lines");
					for (CustomerProdSizeFM customerProdSizeFM : insuranceLinesPerPSFM) {
						// try product
						GenericPrice price = pdPrices.findPLPCInsurancePriceForInvoiceLines(trans, customerProdSizeFM.getCustomer().getID(),
							customerProdSizeFM.getProduct().getID(), customerProdSizeFM.getSizeDefinition().getID(), customerProdSizeFM.getFinishingMethod().getID(), invoiceHeader.getInvoiceDate());
						if (price != null) {
							lastLineNumber = createInsuranceLine_PricePerProduct(proxyPL, trans, customer, invoiceHeader,
								customerProdSizeFM.getProduct(), customerProdSizeFM.getSizeDefinition(), customerProdSizeFM.getFinishingMethod(),
								customerProdSizeFM.getQty(), price.getPrice(), specCharges, custSpecChargeAmounts, lastLineNumber);
							// The line just created is found by matching its number to the
							// returned lastLineNumber. Its subtype and description are then
							// replaced with the garment insurance info for the customer's
							// language.
							ArrayList<InvoiceLine> invoiceLines = invoiceHeader.getInvoiceLines();
							for (InvoiceLine invoiceLine : invoiceLines) {
								if (invoiceLine.getLineNumber() == lastLineNumber) {
									ArrayList infoForInsuranceLine = getInfoForInsurance(trans, invoiceHeader.getCustomer().getLanguage(),
										invoiceHeader.getCustomer().getGarmentInsurance(), 0);
									// Index 0 of the insurance info list holds the subtype and
									// index 1 holds the description, which is used both as the
									// line text and as the subtype description.
									int invLineSubType = (Integer)infoForInsuranceLine.get(0);
									String description = (String)infoForInsuranceLine.get(1);
									invoiceLine.setInvoiceLineSubType(invLineSubType);
									invoiceLine.setDescription(description);
									invoiceLine.setInvoicelineSubTypeDescription(description);
									break;
								}
							}
						} else {
							// find general insurance price
							GeneralInsurancePrice generalInsurancePrice = (GeneralInsurancePrice)pdPrices.findPrice(trans,
								9, customerProdSizeFM, invoiceHeader.getInvoiceDate());
							if (generalInsurancePrice != null) {
								lastLineNumber = createInsuranceLine_PricePerProduct(proxyPL, trans, customer, invoiceHeader,
										generalInsurancePrice.getProduct(), generalInsurancePrice.getSizeDefinition(), generalInsurancePrice.getFinishingMethod(),
										customerProdSizeFM.getQty(), generalInsurancePrice.getPrice(), specCharges, custSpecChargeAmounts, lastLineNumber);
							}
						}
					}
				} else {
					lastLineNumber = createInsuranceLines_PricePerProduct(proxyPL, trans, 
						insuranceLinesPerPSFM, customer, invoiceHeader, specCharges, custSpecChargeAmounts, lastLineNumber);
				}
			}
		}
		return lastLineNumber;
	}

	private int createImageCareLines(ProxyCallbackProgressListener proxyPL, Transaction trans, Customer customer, ProductListPerCustomer plpc, InvoiceHeader invoiceHeader,
			int lastLineNumber, ArrayList specialCharges, Hashtable custSpecChargeAmounts) throws ServerArchipelException {
		int invInCirc = 0;
		// Merchandise type 1 takes its quantity from the rental quantity adjustments. Type 2 takes
		// it from wearer inventory for this product, size and finishing method. Any other type
		// leaves the quantity at 0, so no line is created.
		if (plpc.getProduct().getTypeOfMerchandise() == 1) {
			// rent amount from the rental quantity adjustments
			invInCirc = pdRentalQuantityAdjustment.getRentAmountPerPLPCustomer(trans, customer.getID(), plpc.getProduct().getID(),
					plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), invoiceHeader.getInvoiceDate());
		} else if (plpc.getProduct().getTypeOfMerchandise() == 2) {
			if (invoiceInsuranceMethod == 1) {
				invInCirc = pdWearerInventory.getInventoryForCustomerProductSizeFM(trans, customer.getID(), plpc.getProduct().getID(),
						plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), invoiceHeader.getInvoiceDate(), false, true);
			} else {
				// use max inventory
				invInCirc = pdWearerInventory.getInventoryForCustomerProductSizeFM(trans, customer.getID(), plpc.getProduct().getID(),
						plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), invoiceHeader.getInvoiceDate(), true, true);
			}
		}
		// Unlike the insurance quantity, this value is not clamped, so any non-zero result,
		// including a negative one, produces a line.
		if (invInCirc != 0) {
			showDebugMessage(proxyPL, logProcessing, 3, "Create imagecare line, qty =" + invInCirc);
			lastLineNumber = createInsuranceLine_PricePerCustomer(proxyPL, trans, invInCirc, customer, invoiceHeader,
					specialCharges, custSpecChargeAmounts, lastLineNumber, plpc);
		}
		return lastLineNumber;
	}

    private int processProductListPerCustomer(ProxyCallbackProgressListener proxyPL, Transaction aTrans, Customer aCustomer, InvoiceHeader aInvoiceHeader, int aLastLineNumber, ProductListPerCustomer aPLPC, ArrayList aPackingNotes,
                                              ArrayList aWearerInventories, ArrayList aWearerInventoriesCopyForWash, Hashtable aCustSpecCharges, ArrayList[] aInvLineTypeCustSpecCharges,
                                              ArrayList aOldWearerInventories, boolean aExistsAnotherInvoice, ArrayList aProcessedWearerInventories, boolean aGarmentRentStop, ArrayList aProcessedWearerInventoriesL,
                                              ArrayList aDeliveryScansWash, ArrayList aProcessedLossWearerInventoriesR, ArrayList aProcessedWearerInventoriesForDeliveredQty,
                                              ArrayList aProcessedLossDecreaseWearerInventories, ArrayList aNotInvoicedReplacingWearerInventories) throws ServerArchipelException {
        this.showDebugMessage(proxyPL, this.logProcessing, 3, "Process " + aPLPC.getProduct().getCode() + ", " + aPLPC.getSizeDefinition().getCode() + ", " + aPLPC.getFinishingMethod().getCode()
                + ", " + "Billing method " + aPLPC.getBillingMethod()
                + ", charge wash charges for " + aPLPC.getDescriptionChargeWashesOnlyForCOG());

        java.sql.Date beginWeek = ABSUtil.getDateFirstDayOfWeek(aInvoiceHeader.getInvoiceDate());
        java.sql.Date endWeek = ABSUtil.getDateLastDayOfWeek(aInvoiceHeader.getInvoiceDate());

        Hashtable weeklyAmounts = new Hashtable();
        int deliveredAmount = 0, deliveredAmountCOG = 0, deliveredAmountIncludingNoCharge = 0, replaceAmount = 0, replaceAmountBilled = 0, replaceAmountLoss = 0,
                replaceAmountLossBilled = 0, autoReplaceAmount = 0;
        // COG is handled when the PLPC enables it or when wash charges are not limited to COG.
        boolean bDoCOG = aPLPC.isCOGEnabled(ssCogEnabled) || aPLPC.getChargeWashesOnlyForCOG() == 0;
        boolean bDoLOG = aPLPC.isLOGEnabled();

        int deliveredQtyPerInventory = 0;
        long prevDistrPoint = -1;
        long  prevProduct	= -1;
        boolean foundAutoReplacement=false;
        java.util.Date prevDelDate = null;

        // Rent then uses the delivered quantity from wearer inventories instead of packing notes.
        // This applies only to garments with billing method 1 and changes per week.
        boolean isDeliveredQtyPerInventory = this.hasDeliveredQtyPerInventory && aPLPC.getProduct().getTypeOfMerchandise() == 2 && aPLPC.getBillingMethod() == 1 && aPLPC.isChangesPerWeek();
        boolean isDeliveredQtyPerInventoryUnitex = this.hasDeliveredQtyPerInventory && aPLPC.getProduct().getTypeOfMerchandise() == 2 && aPLPC.getBillingMethod() == 4 && aPLPC.getChargeWashesOnlyForCOG() != 4 && !aPLPC.isCodeUniquely();


        // Replacement lines are extended only with US delivery days, and then by handling mode: 0
        // always, 1 when the customer bills linen on the invoice date, 2 when the PLPC is billed
        // on that date.
        boolean replaceExtend = (this.deliveryDaysUS && (this.directInvoiceHandlingCharges == 0 || (this.directInvoiceHandlingCharges == 1 && aInvoiceHeader.getCustomer().isBilledLinenOnDate(aInvoiceHeader.getInvoiceDate())) || (this.directInvoiceHandlingCharges == 2 && aPLPC.isBilledOnDate(aInvoiceHeader.getInvoiceDate()))));

        Hashtable delAmountsPerScheme = new Hashtable();

        // Sum up the delivered quantities of the packing note lines belonging to this PLPC
        if (aPackingNotes != null) {
            Iterator pnIter = aPackingNotes.iterator();
            while (pnIter.hasNext()) {
                PackingNote pn = (PackingNote) pnIter.next();
                ArrayList pnlPNs = pn.getAllPackingNoteLines();
                if (pnlPNs != null) {
                    Iterator pnlIter = pnlPNs.iterator();
                    while (pnlIter.hasNext()) {
                        PackingNoteLine pnl = (PackingNoteLine) pnlIter.next();
                        if (this.lineBelongToPLPC(aPLPC, pnl.getProduct(), pnl.getSizeDefinition(), pnl.getFinishingMethod())) {
                            // Weekly totals are keyed by the note's delivery week, so the
                            // free-of-charge quantity below can be applied per week.
                            AbstractInvoiceGenerator.YearWeek yearWeek = new AbstractInvoiceGenerator.YearWeek(pn.getDeliveryDate());

                            // This changes the packing note line itself, so every later reader of
                            // this line sees the reduced delivered amount.
                            if(aPLPC.isDeliverReplaceQty() &&  this.forCompanyPCO)
                                pnl.setDeliveredAmount(pnl.getDeliveredAmount()-pnl.getReplacementQty());

                            if (aPLPC.getBillingMethod() == 4 &&
                                    aPLPC.getChargeWashesOnlyForCOG() == 4 &&
                                    pn.getOrigin() == 4)
                                  {
                                this.showDebugMessage(proxyPL, this.logProcessing, 5, "Removing line as Sales : DelivNote=" + pn.getNoteNumber() + ", DelAmt=" + pnl.getDeliveredAmount() + ", ReplAmt=" + pnl.getReplacementQty() + ", AutoReplAmt=" + pnl.getAutoReplacementQty() + (bDoCOG ? ", DelAmtCOG=" + pnl.getDeliveredCogQty() + ", NoChargeFirstIssueCOG=" + pnl.getNoChargeFirstIssueCog() : " "));

                                // Remove from the collection because they are not considered for anything else
                                pnlIter.remove();
                            } else {
                                // Billable quantity excludes all no-charge parts. For example,
                                // delivered 10 with 1 free first issue, 2 free active season and 1
                                // free first-issue COG gives 10-1-2-1 = 6.
                                int amount = pnl.getDeliveredAmount() - pnl.getNoChargeFirstIssue() - pnl.getNoChargeActiveSeason() - pnl.getNoChargeFirstIssueCog();
                                if (bDoCOG) {
                                    // With COG the COG pieces move to their own counter.
                                    // Continuing the example with 3 COG delivered: the normal
                                    // amount becomes 6-3+1 = 4 and the COG amount grows by 3-1 =
                                    // 2, so the free first-issue COG is subtracted only once.
                                    amount = amount - pnl.getDeliveredCogQty() + pnl.getNoChargeFirstIssueCog();
                                    deliveredAmountCOG = deliveredAmountCOG + pnl.getDeliveredCogQty() - pnl.getNoChargeFirstIssueCog();
                                }

                                if (weeklyAmounts.containsKey(yearWeek)) {
                                    Integer value = (Integer) weeklyAmounts.get(yearWeek);
                                    weeklyAmounts.put(yearWeek, value.intValue() + amount);
                                } else
                                    weeklyAmounts.put(yearWeek, amount);

                                if (aPLPC.isStraightEvenExchange()) {
                                    if (pnl.getAllDeliverySchemes() != null) {
                                        Iterator pnlpdsIter = pnl.getAllDeliverySchemes().iterator();
                                        while (pnlpdsIter.hasNext()) {
                                            PackingNoteLinePerDelScheme pnlds = (PackingNoteLinePerDelScheme) pnlpdsIter.next();
                                            if (delAmountsPerScheme.containsKey(pnlds.getDeliveryScheme())) {
                                                Integer value = (Integer) delAmountsPerScheme.get(pnlds.getDeliveryScheme());
                                                delAmountsPerScheme.put(pnlds.getDeliveryScheme(), value.intValue() + pnlds.getDeliveredQty());
                                            } else {
                                                delAmountsPerScheme.put(pnlds.getDeliveryScheme(), pnlds.getDeliveredQty());
                                            }
                                        }
                                    }
                                } else
                                    if (pnl.getAllDeliverySchemesNonSee() != null) {
                                        Iterator pnlpdsIter = pnl.getAllDeliverySchemesNonSee().iterator();
                                        while (pnlpdsIter.hasNext()) {
                                            PnLinePerDelSchemeNonSee pnldsnonsee = (PnLinePerDelSchemeNonSee) pnlpdsIter.next();
                                            if (delAmountsPerScheme.containsKey(pnldsnonsee.getDeliveryScheme())) {
                                                Integer value = (Integer) delAmountsPerScheme.get(pnldsnonsee.getDeliveryScheme());
                                                delAmountsPerScheme.put(pnldsnonsee.getDeliveryScheme(), value.intValue() + pnldsnonsee.getDeliveredQty());
                                            } else {
                                                delAmountsPerScheme.put(pnldsnonsee.getDeliveryScheme(), pnldsnonsee.getDeliveredQty());
                                            }
                                        }
                                    }

                                deliveredAmount += amount;
                                replaceAmount += pnl.getReplacementQty();
                                replaceAmountLoss += pnl.getReplacementLossQty();
                                if ((aPLPC.getSrcMethod() == 2 || aPLPC.getSrcMethod() == 3)) {
                                    // For SRC methods 2 and 3 the auto-replacement quantity is
                                    // counted only for the first matching line, or when the note's
                                    // distribution point and delivery date both differ from the
                                    // previous note, or when the date is the same but the
                                    // distribution point differs. Otherwise repeated auto
                                    // replacements on notes for the same stop are not added again.
                                    if ((prevDistrPoint != pn.getDistributionPoint().getID() &&
                                        ABSUtil.compareSQLDates(prevDelDate, pn.getDeliveryDate()) != 0) ||
                                         (prevDelDate != null && ABSUtil.compareSQLDates(prevDelDate, pn.getDeliveryDate()) == 0 &&
                                         prevDistrPoint != -1 && prevDistrPoint != pn.getDistributionPoint().getID()) ||
                                        foundAutoReplacement == false)
                                    {
                                        autoReplaceAmount += pnl.getAutoReplacementQty();
                                        foundAutoReplacement =true;
                                    }

                                } else
                                    autoReplaceAmount += pnl.getAutoReplacementQty();
                                deliveredAmountIncludingNoCharge += pnl.getDeliveredAmount();

                                this.showDebugMessage(proxyPL, this.logProcessing, 5, "DelivNote=" + pn.getNoteNumber() + ", DelAmt=" + amount + ", DelAmtNoCharge=" + (pnl.getDeliveredAmount() - amount) + ", ReplAmt=" + pnl.getReplacementQty() + ", AutoReplAmt=" + pnl.getAutoReplacementQty() + (bDoCOG ? ", DelAmtCOG=" + pnl.getDeliveredCogQty() + ", NoChargeFirstIssueCOG=" + pnl.getNoChargeFirstIssueCog() : " "));

                                // Remove from the collection because they are not considered for anything else
                                pnlIter.remove();
                            }
                        }
                    }
                }
                // The previous distribution point and date advance for every packing note,
                // including notes with no line for this PLPC, so the check above compares against
                // the note just before, not the last matching one.
                prevDistrPoint = pn.getDistributionPoint().getID();
                prevDelDate = pn.getDeliveryDate();
            }
        }

        // Only inventories with circulating stock count, except the AUS inventory billing type 2
        // case with billing method 3, which counts zero-circulation inventories too.
        if (isDeliveredQtyPerInventory && aWearerInventories != null) {
            Iterator itWI = aWearerInventories.iterator();
            while (itWI.hasNext()) {
                WearerInventory wi = (WearerInventory) itWI.next();
                if (lineBelongToPLPC(aPLPC, wi.getProduct(), wi.getSizeDefinition(), wi.getFinishingMethod()))
                    if (wi.getCircInventory()!=0 || (this.isAUS && aPLPC.getBillingMethod() == 3 && aPLPC.getInventoryBillingType()==2))
                        deliveredQtyPerInventory += wi.getDeliveredQtyPerInventory();
            }
        }

        int amountToMinus = 0;

        // With frequency 0 the free quantity applies per delivery week and is capped by that
        // week's amount. For example, weeks of 5 and 1 with 2 free give 2+1 = 3. Any other
        // frequency subtracts the free quantity once.
        if (aPLPC.getFreeQtyFrequency() == 0) {
            Iterator weekAmount = weeklyAmounts.values().iterator();
            while (weekAmount.hasNext()) {
                Integer value = (Integer) weekAmount.next();
                amountToMinus += Math.min(value.intValue(), aPLPC.getQtyFreeOfCharge());
            }
        } else {
            amountToMinus = aPLPC.getQtyFreeOfCharge();
        }

        this.showDebugMessage(proxyPL, this.logProcessing, 4, "DelAmt=" + deliveredAmount + ", DelAmtNoCharge=" + (deliveredAmountIncludingNoCharge - deliveredAmount) + ", ReplAmt=" + replaceAmount + ", ReplAmtLoss=" + replaceAmountLoss + ", AutoReplAmt=" + autoReplaceAmount + ", Free Of Charge from plpc=" + amountToMinus + (bDoCOG ? ", DelAmtCOG excludingNoChargeFirstIssueCOG=" + deliveredAmountCOG : " "));

        boolean parentExtend = false;
        TaxGroup taxGroup = this.getTaxGroup(aTrans, aCustomer, 2, aPLPC.getProduct().getID());
        int replaceLineNumber = 0;
        ArrayList parentSpecialCharges = this.getApplicableCharges(aCustomer, pdProductFinishingMethod.loadRelatedSpecialCharges(aTrans, aPLPC.getProduct().getID(), aPLPC.getFinishingMethod().getID(), 0, this.specialChargeDelPerPieceRent));

    	boolean rentCreated = false;
        boolean firstLineExtend = true;

        this.showDebugMessage(proxyPL, this.logProcessing, 4, "Plpc is delivered on invoicedate : " + aPLPC.isDeliveredOnDate(aInvoiceHeader.getInvoiceDate()));

        // Create rent line
        if (this.isInvoiceLineTypeDefined(1) &&
                aPLPC.shouldInvoice(1, aCustomer.getGarmentRentSpecification()) &&
                (!this.forCompanyARW || aPLPC.isDeliveredOnDate(aInvoiceHeader.getInvoiceDate())) && !aExistsAnotherInvoice) {
            if (aPLPC.getProduct().getTypeOfMerchandise() != 1 &&
                    (aPLPC.getProduct().getTypeOfMerchandise() != 2 || aPLPC.getBillingMethod() != 2)) {
                if (aPLPC.getProduct().getTypeOfMerchandise() == 2 && aPLPC.getBillingMethod() == 3 &&
                        aPLPC.getInventoryBillingType() == 3) {
                    if (this.recOnSiteInventory) {
                        // bill per On-Site inventory
                        SoilReasonability soilReasonability = pdSoilTicketLine.getSoilReasonability(aTrans, session.getCurrentBusinessUnit().getID(), aCustomer.getID(), aPLPC.getProduct().getID(), aPLPC.getSizeDefinition().getID(), aPLPC.getFinishingMethod().getID(), ABSUtil.getABSDayOfWeek(aInvoiceHeader.getInvoiceDate()));
                        int billQuantity = this.pdOnSiteInventoryAdjustment.getOnSiteInvQuantityPerPLPC(aTrans, aPLPC.getID(), aInvoiceHeader.getInvoiceDate());

                        double price = aPLPC.getCurrentPriceValue(2);
                        double discount = aPLPC.getCurrentDiscountValue(2);
                        boolean bExtend = true;

                        if (this.checkInvoiceLineData(proxyPL, aPLPC.getProduct(), aPLPC.getSizeDefinition(), aPLPC.getFinishingMethod(), price, billQuantity, "Rent", aCustomer.getNumber())) {
                            boolean extend = this.deliveryDaysUS ? aPLPC.isBilledOnDate(aInvoiceHeader.getInvoiceDate()) : aCustomer.getPaymentMethod() == 1;
                            if (aPLPC.getBillingMethod() == 1 && extend)
                                extend = bExtend;
                            InvoiceLineProduct rentInvoiceLine = this.createProductInvoiceLine(proxyPL, aTrans, invoiceLineTypes[1], aInvoiceHeader,
                                                aPLPC.getProduct(), aPLPC.getSizeDefinition(), aPLPC.getFinishingMethod(), aPLPC.getCustomCode(), aPLPC.getCustomDescription(),
                                                aPLPC.getBillingMethod(), aPLPC.getSoilCountMethod(), price, discount,
                                                isDeliveredQtyPerInventory ? deliveredQtyPerInventory : deliveredAmountIncludingNoCharge, billQuantity, aPLPC.getInventoryInCirc(),
                                                extend, taxGroup, null, PersistentObject.union(parentSpecialCharges, aInvLineTypeCustSpecCharges[1]), aCustSpecCharges,aPLPC.getCurrentPriceValue(3),
                                                aPLPC.getProcessBU_ID(),
                                                aPLPC);
                            aLastLineNumber++;
                            rentInvoiceLine.setLineNumber(aLastLineNumber);
                            rentInvoiceLine.setDelayedEvenExchange(aPLPC.getDelayedEvenExchange());
                            if (aPLPC.getBillingMethod() == 2) {
                                rentInvoiceLine.setMinQuantity(aPLPC.getMinimumQuantity());
                                rentInvoiceLine.setMinPercentage(aPLPC.getMinimumTurnAround());
                            }

                            if (soilReasonability != null) {
                                rentInvoiceLine.setSoil1(soilReasonability.getCurrentQty());
                                rentInvoiceLine.setSoil2(soilReasonability.getPickupQty1());
                                rentInvoiceLine.setSoilAverage(soilReasonability.getSoilAverage());
                            }

                            replaceLineNumber = aLastLineNumber;

                            aInvoiceHeader.getInvoiceLines().add(rentInvoiceLine);
                            rentCreated = true;
                            parentExtend = rentInvoiceLine.isExtend();

                            if (isDeliveredQtyPerInventory)
                                aProcessedWearerInventoriesForDeliveredQty.addAll(aWearerInventories);

                            // Create auto replacement line
                            if (aPLPC.getSrcMethod() == 4 && rentInvoiceLine.isExtend()) {
                                InvoiceLineProduct autoReplacementInvoiceLine = new InvoiceLineProduct();
                                // The PLPC is set on the rent line before its product, size and
                                // finishing method data are copied to the auto-replacement line.
                                rentInvoiceLine.setPLPC(aPLPC);
                                this.billingService.fillPSFMInfoForInvoiceLine(aTrans, rentInvoiceLine, autoReplacementInvoiceLine);

                                aLastLineNumber++;
                                autoReplacementInvoiceLine.setLineNumber(aLastLineNumber);
                                autoReplacementInvoiceLine.setParentInvoiceLineType(this.invoiceLineTypes[1]);

                                this.addSpecialChargesToInvLine(autoReplacementInvoiceLine, PersistentObject.union(parentSpecialCharges, aInvLineTypeCustSpecCharges[8]), aCustSpecCharges);
                                aInvoiceHeader.getInvoiceLines().add(autoReplacementInvoiceLine);
                            }
                        }
                    } else {
                        this.showWarningMessage(proxyPL, this.logProcessing, "\t\tCustomer " + aInvoiceHeader.getCustomer().getNumber() + ": " + "On-Site Inventory Only for Product" + " " + aPLPC.getProduct().getCode() + ", " + " " + "Size" + " " + aPLPC.getSizeDefinition().getCode() + ", " + " " + "Finishing Method" + " " + aPLPC.getFinishingMethod().getCode());
                    }
                } else if (aPLPC.getProduct().getTypeOfMerchandise() == 2 && !aGarmentRentStop && aPLPC.getBillingMethod() != 2) {
                    aLastLineNumber = this.createGarmentRentInvLinesPerPLPC(proxyPL, aTrans, aCustomer, aInvoiceHeader, aPLPC, aWearerInventories,
                                                                              taxGroup, PersistentObject.union(parentSpecialCharges, aInvLineTypeCustSpecCharges[1]), aCustSpecCharges, aLastLineNumber, aProcessedWearerInventories,aPackingNotes,
                                                                              isDeliveredQtyPerInventory,aProcessedWearerInventoriesForDeliveredQty,aNotInvoicedReplacingWearerInventories);
                }
            } else {
                int billQuantity = 0;
                double price = aPLPC.getCurrentPriceValue(2);
                double discount = aPLPC.getCurrentDiscountValue(2);
                boolean bExtend = true;

                ArrayList vSDLines= pdStandardDeliveryLine.getSDLToInvoice(aTrans, aPLPC.getID(), aInvoiceHeader.getInvoiceDate(), aInvoiceHeader.getInvoiceDate());
                SoilReasonability soilReasonability = pdSoilTicketLine.getSoilReasonability(aTrans, session.getCurrentBusinessUnit().getID(), aCustomer.getID(), aPLPC.getProduct().getID(), aPLPC.getSizeDefinition().getID(), aPLPC.getFinishingMethod().getID(), ABSUtil.getABSDayOfWeek(aInvoiceHeader.getInvoiceDate()));

                String delivSchemeCode =null;
                if (aPLPC.getBillingMethod() == 1) {
                    showDebugMessage(proxyPL, this.logProcessing, 4, "standardDeliveryLines=" + (vSDLines == null ? 0 : vSDLines.size()));

                    if(aPLPC.isRentPriceFrequency())
                    {
                        showDebugMessage(proxyPL, this.logProcessing, 4, "Rent price frequency");

                        Hashtable groupedSDLs = new Hashtable();

                        if (vSDLines != null && vSDLines.size() != 0)
                        {
                            int currentFrequency = -1;
                            ArrayList currentList = null;

                            Iterator itSDL = vSDLines.iterator();
                            while (itSDL.hasNext())
                            {
                                StandardDeliveryLine sdl = (StandardDeliveryLine)itSDL.next();
                                if (sdl.getDeliveryScheme() != null && shouldBillRentFromSDL(sdl, aInvoiceHeader.getInvoiceDate(), false, true))
                                {
                                    // A new price group starts only when the frequency changes
                                    // from the previous line. Lines whose frequencies give the
                                    // same price share one list, because the table is keyed by
                                    // price.
                                    if (currentFrequency == -1 || currentFrequency != sdl.getDeliveryScheme().getFrequency())
                                    {
                                        currentFrequency = sdl.getDeliveryScheme().getFrequency();
                                        GenericPrice gPrice = pdPrices.findChangesPerWeekPrice(aTrans, aPLPC.getRentType(this.hasUnderUse), currentFrequency, aInvoiceHeader.getCustomer().getID(), sdl.getProductListPerDistrPoint().getProduct().getID(), sdl.getProductListPerDistrPoint().getSizeDefinition().getID(), sdl.getProductListPerDistrPoint().getFinishingMethod().getID(), aInvoiceHeader.getEndDate());
                                        // A missing price is keyed as -999, the same marker used
                                        // for missing wash prices.
                                        Double dprice = gPrice == null ? new Double(-999.0) : new Double(gPrice.getPrice());
                                        currentList = (ArrayList)groupedSDLs.get(dprice);
                                        if (currentList == null)
                                            currentList = new ArrayList();
                                        groupedSDLs.put(dprice, currentList);
                                        showDebugMessage(proxyPL, this.logProcessing, 4, "Frequency=" + currentFrequency + ", Price=" + dprice);
                                    }
                                    currentList.add(sdl);
                                }
                            }

                            Enumeration enumKeys = groupedSDLs.keys();
                            // Each price group recomputes the delivered amount, quantity and
                            // scheme code. The values from the final enumerated group remain for
                            // the rent line built after this branch.
                            deliveredAmountIncludingNoCharge = 0;
                            while (enumKeys.hasMoreElements())
                            {
                                Double dprice = (Double)enumKeys.nextElement();
                                price = dprice == null ? -999.0 : dprice.doubleValue();
                                deliveredAmountIncludingNoCharge = this.calculateDeliveredAmount((ArrayList)groupedSDLs.get(dprice), delAmountsPerScheme);
                                billQuantity = calculateRentQtyFromSDL(aInvoiceHeader.getInvoiceDate(), (ArrayList)groupedSDLs.get(dprice));
                                delivSchemeCode = calculateDelSchemeFromSDL(aInvoiceHeader.getInvoiceDate(), (ArrayList)groupedSDLs.get(dprice));
                                bExtend = this.deliveryDaysUS ? aPLPC.isBilledOnDate(aInvoiceHeader.getInvoiceDate()) :
                                              aCustomer.getPaymentMethod() == 1;

                                if (bExtend)
                                   bExtend = isDelivered(aInvoiceHeader.getInvoiceDate(), (ArrayList)groupedSDLs.get(dprice));
                                // The last price level is billed by the rent line created below
                                if (enumKeys.hasMoreElements())
                                {
                                    if (this.checkInvoiceLineData(proxyPL, aPLPC.getProduct(), aPLPC.getSizeDefinition(), aPLPC.getFinishingMethod(), price, billQuantity, "Rent", aCustomer.getNumber()))
                                    {
                                        InvoiceLineProduct rentInvoiceLine = this.createProductInvoiceLine(proxyPL, aTrans, this.invoiceLineTypes[1],
                                                                      aInvoiceHeader, aPLPC.getProduct(), aPLPC.getSizeDefinition(), aPLPC.getFinishingMethod(),
                                                                      aPLPC.getCustomCode(), aPLPC.getCustomDescription(),
                                                                      aPLPC.getBillingMethod(),
                                                                      aPLPC.getSoilCountMethod(), price, discount, bExtend&&firstLineExtend ? deliveredAmountIncludingNoCharge : deliveredAmount,
                                                                      billQuantity, aPLPC.getInventoryInCirc(),
                                                                      bExtend, taxGroup, null, PersistentObject.union(parentSpecialCharges, aInvLineTypeCustSpecCharges[1]), aCustSpecCharges, aPLPC.getCurrentPriceValue(3),
                                                                      aPLPC.getProcessBU_ID(),
                                                                      aPLPC);

                                        if (bExtend && firstLineExtend)
                                            firstLineExtend = false;

                                        aLastLineNumber++;
                                        rentInvoiceLine.setLineNumber(aLastLineNumber);
                                        rentInvoiceLine.setDelayedEvenExchange(aPLPC.getDelayedEvenExchange());
                                        rentInvoiceLine.setDeliverySchemeCode(delivSchemeCode);
                                        if (soilReasonability != null) {
                                           rentInvoiceLine.setSoil1(soilReasonability.getCurrentQty());
                                           rentInvoiceLine.setSoil2(soilReasonability.getPickupQty1());
                                           rentInvoiceLine.setSoilAverage(soilReasonability.getSoilAverage());
                                        }

                                        aInvoiceHeader.getInvoiceLines().add(rentInvoiceLine);

                                        if (aPLPC.getSrcMethod() == 4 && rentInvoiceLine.isExtend()) {
                                            InvoiceLineProduct autoReplacementInvoiceLine = new InvoiceLineProduct();
                                            rentInvoiceLine.setPLPC(aPLPC);
                                            this.billingService.fillPSFMInfoForInvoiceLine(aTrans, rentInvoiceLine, autoReplacementInvoiceLine);

                                            aLastLineNumber++;
                                            autoReplacementInvoiceLine.setLineNumber(aLastLineNumber);
                                            autoReplacementInvoiceLine.setParentInvoiceLineType(this.invoiceLineTypes[1]);

                                            this.addSpecialChargesToInvLine(autoReplacementInvoiceLine, PersistentObject.union(parentSpecialCharges, aInvLineTypeCustSpecCharges[8]), aCustSpecCharges);
                                            aInvoiceHeader.getInvoiceLines().add(autoReplacementInvoiceLine);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        showDebugMessage(proxyPL, this.logProcessing, 4, "Rent price normal");
                        billQuantity = calculateRentQtyFromSDL(aInvoiceHeader.getInvoiceDate(), vSDLines);
                        bExtend = isDelivered(aInvoiceHeader.getInvoiceDate(), vSDLines);
                        delivSchemeCode = calculateDelSchemeFromSDL(aInvoiceHeader.getInvoiceDate(), vSDLines);
                    }
                } else if (aPLPC.getBillingMethod() == 2)
                {
                    // With SRC rent and replacement quantities delivered, auto replacements are
                    // removed from the delivered count before the minimum is applied.
                    if(this.hasSRCRENT && aPLPC.getSrcMethod() > 0 && aPLPC.isDeliverReplaceQty())
                     deliveredAmount -= autoReplaceAmount;

                    delivSchemeCode = calculateDelSchemeFromSDL(aInvoiceHeader.getInvoiceDate(), vSDLines);

                 	showDebugMessage(proxyPL, this.logProcessing, 4, "Rent based on min");
                 	showDebugMessage(proxyPL, this.logProcessing, 4, "standardDeliveryLines=" + (vSDLines == null ? 0 : vSDLines.size()));
                	boolean billDeliveredAmt_YN = false;
                	bExtend = true;
                    switch (aPLPC.getMinFrequency()) {
                    case 1:
                            // Frequency 1 bills the delivered amount only on the last delivery of
                            // the week.
                            billDeliveredAmt_YN = aPLPC.isDeliveredOnDate(aInvoiceHeader.getInvoiceDate()) && aPLPC.isDateLastDeliveryOfWeek(aInvoiceHeader.getInvoiceDate());
                            break;

                    case 2: {
                            billDeliveredAmt_YN = aPLPC.isDeliveredOnDate(aInvoiceHeader.getInvoiceDate());
                            int year = ABSUtil.getYearNumberOfWeek(aInvoiceHeader.getInvoiceDate());
                            int week = ABSUtil.getWeekNumber(aInvoiceHeader.getInvoiceDate());

                            // When a delivery scheme is set, the scheme's week pattern decides
                            // instead of the delivery day.
                            if(aPLPC.getDeeDeliveryScheme()!=null)
                                billDeliveredAmt_YN = this.deliverySchemeProcedures.isWeekDeliveryWeek(year, week, aPLPC.getDeeDeliveryScheme().getFrequency(), aPLPC.getDeeDeliveryScheme().getOffsetWeek());
                            break;
                    }

                    case 4:
                            billDeliveredAmt_YN = aPLPC.isDeliveredOnDate(aInvoiceHeader.getInvoiceDate()) && deliveredAmount > autoReplaceAmount;
                            break;

                    case 5:
                            billDeliveredAmt_YN = aPLPC.isDeliveredOnDate(aInvoiceHeader.getInvoiceDate());
                            if (aPLPC.getDeeDeliveryScheme() == null) {
                                    this.showWarningMessage(proxyPL, this.logProcessing, "Customer " + aCustomer.getNumber() + ": " + "No delivery scheme is set in product list per customer for product" + aPLPC.getProduct().getCode() + ", size " + aPLPC.getSizeDefinition().getCode() + ", finishing method " + aPLPC.getFinishingMethod().getCode() + "!");
                                    // Without a delivery scheme, frequency 5 falls back to 4 on
                                    // the PLPC itself. The frequency 5 schedule check below is
                                    // then skipped, and the zero-delivery rule for frequency 4
                                    // applies.
                                    aPLPC.setMinFrequency(4);
                                    billDeliveredAmt_YN = billDeliveredAmt_YN && deliveredAmount > autoReplaceAmount;
                            }
                            break;

                    default:
                            break;
                	}

                    if (billDeliveredAmt_YN) {
                        // Load all the invoices which have been billed in this week already!
                        int alreadyBilledAmount = aPLPC.getMinFrequency() == 1 ? pdInvoiceLine.getBilledAmountRentGenerated(aTrans, aCustomer.getID(), aPLPC.getProduct().getID(), aPLPC.getSizeDefinition().getID(), aPLPC.getFinishingMethod().getID(), beginWeek, endWeek, true) : 0;

                        // A negative billed total would raise the minimum, so it is treated as
                        // nothing billed.
                        if (alreadyBilledAmount < 0)
                            alreadyBilledAmount = 0;

                        this.showDebugMessage(proxyPL, this.logProcessing, 4, "Already billed " + alreadyBilledAmount + " in " + beginWeek + "/" + endWeek);

                        // Amount to bill
                        int amountToInvoice = aPLPC.getMinQuantityToInvoice();

                        // With charge replacement mode 2, auto replacements count toward the
                        // minimum when no separate auto-replacement line would be priced or
                        // produced, or when the product is not linen.
                        if(this.chargeReplacement == 2 && (aPLPC.isPriceZero(3) || !(isInvoiceLineTypeDefined(8) && aPLPC.shouldInvoice(8, 0)) || aPLPC.getProduct().getTypeOfMerchandise()!=1))
                        {

                            amountToInvoice += autoReplaceAmount;
                            if (aPLPC.getMinFrequency() != 4)
                                this.showWarningMessage(proxyPL, this.logProcessing, "Customer " + aCustomer.getNumber() + ": " + "Charge replacement system setting is on, but min frequency is " + aPLPC.getMinFrequency());
                        }

                        // For weekly minimum on a US billing day, rent already generated this week
                        // is added to the delivered amount before the comparison below.
                        if(this.deliveryDaysUS && aPLPC.getMinFrequency() == 1 && aPLPC.isBilledOnDate(aInvoiceHeader.getInvoiceDate()))
                            deliveredAmount += pdInvoiceLine.getBilledAmountRentGenerated(aTrans, aCustomer.getID(), aPLPC.getProduct().getID(), aPLPC.getSizeDefinition().getID(), aPLPC.getFinishingMethod().getID(), beginWeek, endWeek, false);


                        // Amount the minimum or the delivered
                        billQuantity = Math.max(amountToInvoice - alreadyBilledAmount, deliveredAmount);

                        // Frequency 4 bills nothing when nothing was delivered, even if a minimum
                        // exists.
                        if (aPLPC.getMinFrequency() == 4 && deliveredAmount <= 0)
                            billQuantity = 0;

                        // Check Delivery Scheme schedule!
                        if (aPLPC.getMinFrequency() == 5) {
                            // Exclude dates from delivery scheme schedule
                            int year = ABSUtil.getYearNumberOfWeek(aInvoiceHeader.getInvoiceDate());
                            int week = ABSUtil.getWeekNumber(aInvoiceHeader.getInvoiceDate());

                            // Outside the scheme's delivery weeks the rent line is created with
                            // zero quantity and not extended.
                            if(!this.deliverySchemeProcedures.isWeekDeliveryWeek(year, week, aPLPC.getDeeDeliveryScheme().getFrequency(), aPLPC.getDeeDeliveryScheme().getOffsetWeek()))
                            {
                                billQuantity = 0;
                                bExtend = false;
                            }
                            else
                            {
                                if(this.deliveryDaysUS)
                                {
                                    if(!aPLPC.isBilledOnDate(aInvoiceHeader.getInvoiceDate()))
                                    {
                                        billQuantity = 0;
                                        bExtend = false;
                                    }
                                }
                                else
                                {
                                        // Get the day of the week. Ignore the year!
                                        int day = ABSUtil.getABSDayOfWeek(aInvoiceHeader.getInvoiceDate());

                                        // The day is the ABS weekday of the invoice date, checked
                                        // against the customer's delivery days for this scheme.
                                        boolean isCustDelivered = pdCustomerDeliveryScheme.isCustomerDeliveredOnDay(aTrans, aInvoiceHeader.getCustomer().getID(), aPLPC.getDeeDeliveryScheme().getID(), aPLPC.getProduct().getTypeOfMerchandise(), day);
                                        if(!isCustDelivered)
                                        {
                                            billQuantity = 0;
                                            bExtend = false;
                                        }
                                }
                            }
                        }
                    }
                    else
                    {
                        billQuantity = deliveredAmount;
                    }

                    if(aPLPC.isAutoReplacementDifference())
                    {
                        // With the auto-replacement difference option, any result above is
                        // replaced by delivered minus auto replacements, which can be negative.
                        billQuantity = deliveredAmount-autoReplaceAmount;
                    }

                    boolean tempDelStopDefined = false;
                    // A temporary delivery stop clears both rent and auto-replacement quantities,
                    // so the auto-replacement line below is skipped too.
                    if (this.bm2TemporaryStopRentSetting == 1 && this.deliveryDaysUS) { // check Temp deliv stop for rent
                        tempDelStopDefined = pdTemporaryDeliveryStop.hasTempDelStopForRent(aTrans, aCustomer.getID(), aPLPC.getProduct().getID(), aPLPC.getSizeDefinition().getID(), aPLPC.getFinishingMethod().getID(), -1, aInvoiceHeader.getInvoiceDate());
                        if (tempDelStopDefined) {
                            billQuantity = 0;
                            autoReplaceAmount = 0;
                        }
                    }
                } else if (aPLPC.getBillingMethod() == 3) {
                    delivSchemeCode = calculateDelSchemeFromSDL(aInvoiceHeader.getInvoiceDate(), vSDLines);
                    if (aPLPC.getInventoryBillingType() == 3) {
                        if (this.recOnSiteInventory) {
                            billQuantity = this.pdOnSiteInventoryAdjustment.getOnSiteInvQuantityPerPLPC(aTrans, aPLPC.getID(), aInvoiceHeader.getInvoiceDate());
                        } else {
                            this.showWarningMessage(proxyPL, this.logProcessing, "\t\tCustomer " + aInvoiceHeader.getCustomer().getNumber() + ": " + "On-Site Inventory Only for Product" + " " + aPLPC.getProduct().getCode() + ", " + " " + "Size" + " " + aPLPC.getSizeDefinition().getCode() + ", " + " " + "Finishing Method" + " " + aPLPC.getFinishingMethod().getCode());
                        }
                    } else {
                        billQuantity = aPLPC.getInventoryInCirc();
                    }
                }

                // For linen with SRC rent charging on a billing day, auto replacements are billed
                // as rent. The temporary stop check is repeated because this branch also runs for
                // billing methods other than 2.
                if (aPLPC.getProduct().getTypeOfMerchandise() == 1 && this.hasSRCRENT && aPLPC.getSrcMethod() != 0 && aPLPC.getSrcChargeRent() == 1 && aPLPC.isBilledOnDate(aInvoiceHeader.getInvoiceDate())) {
                    billQuantity += autoReplaceAmount;
                    // Additional Temp stop handling
                    boolean tempDelStopDefined = false;
                    if (this.bm2TemporaryStopRentSetting == 1 && this.deliveryDaysUS) { // check Temp deliv stop for rent
                        tempDelStopDefined = pdTemporaryDeliveryStop.hasTempDelStopForRent(aTrans, aCustomer.getID(), aPLPC.getProduct().getID(), aPLPC.getSizeDefinition().getID(), aPLPC.getFinishingMethod().getID(), -1, aInvoiceHeader.getInvoiceDate());
                        if (tempDelStopDefined) {
                            billQuantity = 0;
                            autoReplaceAmount = 0;
                        }
                    }
                }

                if (checkInvoiceLineData(proxyPL, aPLPC.getProduct(), aPLPC.getSizeDefinition(), aPLPC.getFinishingMethod(), price, billQuantity, "Rent", aInvoiceHeader.getCustomer().getNumber())) {
                    boolean extend = this.deliveryDaysUS ? aPLPC.isBilledOnDate(aInvoiceHeader.getInvoiceDate()) : aCustomer.getPaymentMethod() == 1;
                    // in case we have multiple rent lines because of different price levels
                    if (aPLPC.getBillingMethod() == 1 && extend
                            || aPLPC.getBillingMethod() == 2 && aPLPC.getMinFrequency() == 5 && extend)
                        extend = bExtend;

                    InvoiceLineProduct rentInvoiceLine = this.createProductInvoiceLine(proxyPL, aTrans, invoiceLineTypes[1],
                                                                      aInvoiceHeader, aPLPC.getProduct(), aPLPC.getSizeDefinition(), aPLPC.getFinishingMethod(),
                                                                      aPLPC.getCustomCode(), aPLPC.getCustomDescription(),
                                                                      aPLPC.getBillingMethod(),
                                                                      aPLPC.getSoilCountMethod(), price, discount,
                                                                      aPLPC.getBillingMethod() == 2 && aPLPC.isAutoReplacementDifference() ? billQuantity :
                                                                      bExtend&&firstLineExtend || aPLPC.isStraightEvenExchange()? deliveredAmountIncludingNoCharge : 0, billQuantity, aPLPC.getInventoryInCirc(),
                                                                      extend, taxGroup, null,PersistentObject.union(parentSpecialCharges, aInvLineTypeCustSpecCharges[1]), aCustSpecCharges,aPLPC.getCurrentPriceValue(3),
                                                                      aPLPC.getProcessBU_ID(),
                                                                      aPLPC);

                    aLastLineNumber++;
                    rentInvoiceLine.setLineNumber(aLastLineNumber);
                    rentInvoiceLine.setDelayedEvenExchange(aPLPC.getDelayedEvenExchange());
                    rentInvoiceLine.setDeliverySchemeCode(delivSchemeCode);
                    if (aPLPC.getBillingMethod() == 2) {
                             rentInvoiceLine.setMinQuantity(aPLPC.getMinimumQuantity());
                             rentInvoiceLine.setMinPercentage(aPLPC.getMinimumTurnAround());
                    }
                    if (soilReasonability != null) {
                        rentInvoiceLine.setSoil1(soilReasonability.getCurrentQty());
                        rentInvoiceLine.setSoil2(soilReasonability.getPickupQty1());
                        rentInvoiceLine.setSoilAverage(soilReasonability.getSoilAverage());
                    }

                    // Replacement charge lines reuse this number to sit under the rent line.
                    replaceLineNumber = aLastLineNumber;

                    aInvoiceHeader.getInvoiceLines().add(rentInvoiceLine);
                    rentCreated = true;
                    parentExtend = rentInvoiceLine.isExtend();
                    // Create auto replacement line
                    if (aPLPC.getSrcMethod() == 4 && rentInvoiceLine.isExtend()) {
                        InvoiceLineProduct autoReplacementInvoiceLine = new InvoiceLineProduct();
                        rentInvoiceLine.setPLPC(aPLPC);
                        this.billingService.fillPSFMInfoForInvoiceLine(aTrans, rentInvoiceLine, autoReplacementInvoiceLine);

                        aLastLineNumber++;
                        autoReplacementInvoiceLine.setLineNumber(aLastLineNumber);
                        autoReplacementInvoiceLine.setParentInvoiceLineType(this.invoiceLineTypes[1]);

                        this.addSpecialChargesToInvLine(autoReplacementInvoiceLine, PersistentObject.union(parentSpecialCharges, aInvLineTypeCustSpecCharges[8]), aCustSpecCharges);
                        aInvoiceHeader.getInvoiceLines().add(autoReplacementInvoiceLine);
                    }
                }
            }
        }

        // Create wash line
        if (this.isInvoiceLineTypeDefined(2) && aPLPC.shouldInvoice(2, 0)) {
            this.showDebugMessage(proxyPL, this.logProcessing, 4, "Wash");
            double price = 0;
            GenericWashPrice gwpCOG = null, gwp = null;

			// Price usage 1 selects price type 4 for both normal and COG washes. Otherwise type 1
			// is used for normal washes and type 2 for COG washes.
			gwp = this.pdPrices.findWashPrice(aTrans, (aPLPC.getPriceUsage()==1?4:1), aInvoiceHeader.getCustomer().getID(), aPLPC.getProduct().getID(), aPLPC.getSizeDefinition().getID(), aPLPC.getFinishingMethod().getID(), aInvoiceHeader.getInvoiceDate(), aPLPC.getID());
            if (aPLPC.getChargeWashesOnlyForCOG() == 1 || aPLPC.getChargeWashesOnlyForCOG() == 3)
               	gwpCOG = this.pdPrices.findWashPrice(aTrans, (aPLPC.getPriceUsage()==1?4:2), aInvoiceHeader.getCustomer().getID(), aPLPC.getProduct().getID(), aPLPC.getSizeDefinition().getID(), aPLPC.getFinishingMethod().getID(), aInvoiceHeader.getInvoiceDate(), aPLPC.getID());
            // When wash charges are not limited to COG, the COG price is the normal wash price.
            if (aPLPC.getChargeWashesOnlyForCOG() == 0)
            	gwpCOG = gwp;
            price = gwp == null ? -999.0 : gwp.getPrice();

            // The retry passes true to the lookup as a fallback when the first search found no
            // price.
            if (gwpCOG == null) {
                if (aPLPC.getChargeWashesOnlyForCOG() == 0)
                   	gwpCOG = this.pdPrices.findWashPrice(aTrans, (aPLPC.getPriceUsage()==1?4:1), aInvoiceHeader.getCustomer().getID(), aPLPC.getProduct().getID(), aPLPC.getSizeDefinition().getID(), aPLPC.getFinishingMethod().getID(), aInvoiceHeader.getInvoiceDate(), true, aPLPC.getID());
                if (aPLPC.getChargeWashesOnlyForCOG() == 1)
                   	gwpCOG = this.pdPrices.findWashPrice(aTrans, (aPLPC.getPriceUsage()==1?4:2), aInvoiceHeader.getCustomer().getID(), aPLPC.getProduct().getID(), aPLPC.getSizeDefinition().getID(), aPLPC.getFinishingMethod().getID(), aInvoiceHeader.getInvoiceDate(), true, aPLPC.getID());
			}
            double discount = aPLPC.getCurrentDiscountValue(1);

            // The check uses normal plus COG deliveries, so a wash with only COG pieces still
            // passes.
            if (this.checkInvoiceLineData(proxyPL, aPLPC.getProduct(), aPLPC.getSizeDefinition(), aPLPC.getFinishingMethod(), price, deliveredAmount + deliveredAmountCOG, "Wash", aInvoiceHeader.getCustomer().getNumber())) {
                this.showDebugMessage(proxyPL, this.logProcessing, 4, "checkInvoiceLineDataOK");

                // Lease contracts with changes per week are billed in a separate method
                if (this.hasModuleWashChangesPerWeek && aPLPC.getBillingMethod() == 5 && aPLPC.getProduct().getTypeOfMerchandise() == 2 && aPLPC.isChangesPerWeek()) {
                    int oldLastLineNumber = aLastLineNumber;
                    aLastLineNumber = this.createWashInvLinesForLease(proxyPL, aTrans, aCustomer, aInvoiceHeader, aPLPC, aPackingNotes, aWearerInventoriesCopyForWash, taxGroup, PersistentObject.union(parentSpecialCharges, aInvLineTypeCustSpecCharges[2]), aCustSpecCharges, aLastLineNumber, false);
                    // The lease method can add several lines. The first one it adds becomes the
                    // parent for replacement lines.
                    if (replaceLineNumber == 0 && oldLastLineNumber != aLastLineNumber) {
                        replaceLineNumber = oldLastLineNumber + 1;
                        parentExtend = this.deliveryDaysUS ? true : aCustomer.getPaymentMethod() == 1;
                    }
                } else {
                    // For example, 3 delivered with 5 free would give -2, which is billed as 0.
                    int billQuantity = deliveredAmount-amountToMinus;
                    if(billQuantity<0)	// avoid negative invoice lines
                    	billQuantity =0;

                	if (isDeliveredQtyPerInventoryUnitex)
                	{
                        aLastLineNumber = this.createWashInvLinesForLease(proxyPL, aTrans, aCustomer, aInvoiceHeader, aPLPC, aPackingNotes, aWearerInventoriesCopyForWash, taxGroup, PersistentObject.union(parentSpecialCharges, aInvLineTypeCustSpecCharges[2]), aCustSpecCharges, aLastLineNumber, true);

                        aProcessedWearerInventoriesForDeliveredQty.addAll(aWearerInventoriesCopyForWash);
                	}
                	else if (aCustomer.getGarmentRentSpecification() == 1 && this.washOnWearerLevel) {
                        int oldLastLineNumber = aLastLineNumber;
                        int lineType = 0;
                        if(bDoCOG)
                        	lineType = 1;

                        // In this AUS case (billing method 3, garments, zero price) no normal wash
                        // line is made, only a possible COG line.
                        if(this.isAUS && aPLPC.getBillingMethod() == 3 && aPLPC.getProduct().getTypeOfMerchandise()==2 && price == 0)
                         bDoLOG = false;

                        // do bill LOG line
                        if(bDoLOG)
                        {
							aLastLineNumber = this.createWashInvLinesPerWearer(proxyPL, aTrans, this.invoiceLineTypes[2], aInvoiceHeader, aPLPC, price, discount, deliveredAmount,
                                    billQuantity, this.deliveryDaysUS ? true : aCustomer.getPaymentMethod() == 1, taxGroup,
                                    PersistentObject.union(parentSpecialCharges, aInvLineTypeCustSpecCharges[2]), aCustSpecCharges, aDeliveryScansWash, aLastLineNumber, lineType);

                            if (replaceLineNumber == 0 && oldLastLineNumber != aLastLineNumber) {
                                replaceLineNumber = oldLastLineNumber + 1;
                                parentExtend = this.deliveryDaysUS ? true : aCustomer.getPaymentMethod() == 1;
                            }
                        }
                        // do bill COG line
                        if(bDoCOG)
                        {
                            lineType = 2;
                        	double priceCOG = 0.0;
                        	if (aPLPC.getChargeWashesOnlyForCOG()== 1 || aPLPC.getChargeWashesOnlyForCOG() == 3)
                        		priceCOG = (gwpCOG!= null) ? gwpCOG.getPrice() : -999.0;
                        	else
                        		priceCOG = (gwp!= null) ? gwp.getPrice() : -999.0;

                            if (this.checkInvoiceLineData(proxyPL, aPLPC.getProduct(), aPLPC.getSizeDefinition(), aPLPC.getFinishingMethod(), priceCOG, deliveredAmountCOG, "Wash COG", aInvoiceHeader.getCustomer().getNumber()))
                            {
								aLastLineNumber = this.createWashInvLinesPerWearer(proxyPL, aTrans, this.invoiceLineTypes[2], aInvoiceHeader, aPLPC, priceCOG, discount, deliveredAmountCOG,
									deliveredAmountCOG, this.deliveryDaysUS ? true : aCustomer.getPaymentMethod() == 1, taxGroup,
									PersistentObject.union(parentSpecialCharges,aInvLineTypeCustSpecCharges[2]), aCustSpecCharges, aDeliveryScansWash, aLastLineNumber, lineType);

                                if (replaceLineNumber == 0 && oldLastLineNumber != aLastLineNumber) {
                                    replaceLineNumber = oldLastLineNumber + 1;
                                    parentExtend = this.deliveryDaysUS ? true : aCustomer.getPaymentMethod() == 1;
                                }
                            }
                        }
                    } else {
                        if(bDoLOG){
                           InvoiceLineProduct washInvoiceLine = this.createProductInvoiceLine(proxyPL, aTrans, this.invoiceLineTypes[2],
                                                                              aInvoiceHeader, aPLPC.getProduct(), aPLPC.getSizeDefinition(), aPLPC.getFinishingMethod(),
                                                                              aPLPC.getCustomCode(), aPLPC.getCustomDescription(),
                        			                                          aPLPC.getBillingMethod(),
                                                                              aPLPC.getSoilCountMethod(), price, discount, deliveredAmount,
                        			                                          billQuantity, 0, this.deliveryDaysUS ? true : aCustomer.getPaymentMethod() == 1, taxGroup, null, PersistentObject.union(parentSpecialCharges, aInvLineTypeCustSpecCharges[2]), aCustSpecCharges,aPLPC.getCurrentPriceValue(3),
                                                                              aPLPC.getProcessBU_ID(),
                                                                              aPLPC);

                           aLastLineNumber++;
                           washInvoiceLine.setLineNumber(aLastLineNumber);
                           washInvoiceLine.setDelayedEvenExchange(aPLPC.getDelayedEvenExchange());

                           // The first created rent or wash line is the parent. A wash line takes
                           // that role only if no rent line was created.
                           if (replaceLineNumber == 0) {
                                replaceLineNumber = aLastLineNumber;
                                parentExtend = washInvoiceLine.isExtend();
                           }
                           aInvoiceHeader.getInvoiceLines().add(washInvoiceLine);
                        }

                        if(bDoCOG && deliveredAmountCOG > 0){
                            double priceCOG = (gwpCOG== null) ? -999. : gwpCOG.getPrice();
                            if (this.checkInvoiceLineData(proxyPL, aPLPC.getProduct(), aPLPC.getSizeDefinition(), aPLPC.getFinishingMethod(), priceCOG, deliveredAmountCOG, "Wash COG", aInvoiceHeader.getCustomer().getNumber()))
                            {
							InvoiceLineProduct washInvoiceLineCOG = this.createProductInvoiceLine(proxyPL, aTrans, this.invoiceLineTypes[2],
                                                                                  aInvoiceHeader, aPLPC.getProduct(), aPLPC.getSizeDefinition(), aPLPC.getFinishingMethod(),
                                                                                  aPLPC.getCustomCode(), aPLPC.getCustomDescription(),
                            			                                          aPLPC.getBillingMethod(),
                                                                                  aPLPC.getSoilCountMethod(), priceCOG, discount, deliveredAmountCOG,
                            			                                          deliveredAmountCOG, 0, this.deliveryDaysUS ? true : aCustomer.getPaymentMethod() == 1, taxGroup, null, PersistentObject.union(parentSpecialCharges, aInvLineTypeCustSpecCharges[2]),
                                                                              aCustSpecCharges,aPLPC.getCurrentPriceValue(3),
                                                                              aPLPC.getProcessBU_ID(),
                                                                              aPLPC);

                               aLastLineNumber++;
                               washInvoiceLineCOG.setLineNumber(aLastLineNumber);
                               washInvoiceLineCOG.setDelayedEvenExchange(aPLPC.getDelayedEvenExchange());
                               // The COG wash line is marked with its own subtype so it can be
                               // told apart from the normal wash line.
                               washInvoiceLineCOG.setInvoiceLineSubType(15L);

                               if (replaceLineNumber == 0) {
                                   replaceLineNumber = aLastLineNumber;
                                   parentExtend = washInvoiceLineCOG.isExtend();
                               }
                               aInvoiceHeader.getInvoiceLines().add(washInvoiceLineCOG);
                            }
                        }
                    }

                    // Matched inventories are removed from the wash copy so later PLPCs do not
                    // bill them again. Inventories for product code "*" are kept.
                    if (!aPLPC.getProduct().getCode().equals("*") && !isDeliveredQtyPerInventoryUnitex) {
                        Iterator itWIpreCPT = aWearerInventoriesCopyForWash.iterator();
                        while (itWIpreCPT.hasNext()) {
                            WearerInventory wi = (WearerInventory) itWIpreCPT.next();
                            if (this.lineBelongToPLPC(aPLPC, wi.getProduct(), wi.getSizeDefinition(), wi.getFinishingMethod()))
                                itWIpreCPT.remove();
                        }
                    }

                    // For garment rental, remove the inventory lines once rented
                    boolean isGarmentBM4 = aPLPC.getProduct().getTypeOfMerchandise() == 2 &&
                                        !aGarmentRentStop &&
                            aPLPC.getBillingMethod() == 4;
                    // Garment rent with billing method 4 also drops matched inventories from the
                    // main list once billed.
                    if (!aPLPC.getProduct().getCode().equals("*") && isGarmentBM4) {
                        Iterator itWI = aWearerInventories.iterator();
                        while (itWI.hasNext()) {
                            WearerInventory wi = (WearerInventory) itWI.next();
                            if (this.lineBelongToPLPC(aPLPC, wi.getProduct(), wi.getSizeDefinition(), wi.getFinishingMethod()))
                                itWI.remove();
                        }
                    }
                }
            }
        }

        // Create sales line
        if (this.isInvoiceLineTypeDefined(5) && aPLPC.shouldInvoice(5, 0)) {

                // In US handling modes 1 and 2, sales are created only on the PLPC's billing day.
                if (this.deliveryDaysUS && (this.directInvoiceHandlingCharges == 1 || this.directInvoiceHandlingCharges == 2) &&
                                    !aPLPC.isBilledOnDate(aInvoiceHeader.getInvoiceDate()))
                {
                    this.showWarningMessage(proxyPL, this.logProcessing, "\t\tPLPC has no billing day. No SALES lines will be created!");
                }
                else
                {
                    double price = aPLPC.getCurrentPriceValue(4);
                    double discount = aPLPC.getCurrentDiscountValue(4);

                    if (this.checkInvoiceLineData(proxyPL, aPLPC.getProduct(), aPLPC.getSizeDefinition(), aPLPC.getFinishingMethod(), price, deliveredAmount, "Sales", aInvoiceHeader.getCustomer().getNumber())) {
                        InvoiceLineProduct salesInvoiceLine = this.createProductInvoiceLine(proxyPL, aTrans, this.invoiceLineTypes[5],
                                                                                       aInvoiceHeader, aPLPC.getProduct(), aPLPC.getSizeDefinition(), aPLPC.getFinishingMethod(),
                                                                                       aPLPC.getCustomCode(), aPLPC.getCustomDescription(),
                            			                                               aPLPC.getBillingMethod(),
                                                                                       aPLPC.getSoilCountMethod(), price, discount, deliveredAmount,
                            			                                               deliveredAmount, 0, this.deliveryDaysUS ? true : aCustomer.getPaymentMethod() == 1, taxGroup, null, PersistentObject.union(parentSpecialCharges, aInvLineTypeCustSpecCharges[5]), aCustSpecCharges,0.0,
                                                                                       aPLPC.getProcessBU_ID(),
                                                                                       aPLPC);

                            aLastLineNumber++;
                            salesInvoiceLine.setLineNumber(aLastLineNumber);
                            salesInvoiceLine.setDelayedEvenExchange(aPLPC.getDelayedEvenExchange());

							aInvoiceHeader.getInvoiceLines().add(salesInvoiceLine);
                    }
                }
            }

            // Create replacement charge line
            if(!aPLPC.isPriceZero(3) && this.isInvoiceLineTypeDefined(7) && aPLPC.shouldInvoice(7, 0)) {
                  // Replacements are charged only for linen, and only when a rent or wash parent
                  // line exists to attach them to.
                  if (aPLPC.getProduct().getTypeOfMerchandise() != 1) // replacement ignore if not linen
                      this.showWarningMessage(proxyPL, this.logProcessing, "\t\t\tCustomer " + aInvoiceHeader.getCustomer().getNumber() + ": " + "Replacement ignored. This is not linen. Quantity = " + replaceAmount);
                  else if (replaceLineNumber == 0) // replacement ignore if there's no rent line or no wash line
                      this.showWarningMessage(proxyPL, this.logProcessing, "\t\t\tCustomer " + aInvoiceHeader.getCustomer().getNumber() + ": " + "Replacement ignored. Neither rent nor wash created.");
                  else {
                      double price = aPLPC.getCurrentPriceValue(3);
                      double discount = aPLPC.getCurrentDiscountValue(3);
                      // In US handling modes, replacements already billed since the last invoiced
                      // billing date (or the last 7 days when none is known) are added to this
                      // quantity.
                      if (this.deliveryDaysUS && replaceExtend && this.directInvoiceHandlingCharges != 0) {
                          if (this.directInvoiceHandlingCharges == 1) {
                              // Mode 1 looks back to the customer's last invoiced billing date.
                              // Mode 2 uses this PLPC's last invoiced date.
                              replaceAmountBilled = replaceAmount + pdInvoiceLine.getBilledAmountReplacementGenerated(aTrans, aCustomer.getID(), aPLPC.getProduct().getID(), aPLPC.getSizeDefinition().getID(), aPLPC.getFinishingMethod().getID(), 0, this.lastCustomerInvoicedBillingDate != null? this.lastCustomerInvoicedBillingDate : ABSUtil.getDatePlusDays(aInvoiceHeader.getInvoiceDate(), -7), aInvoiceHeader.getInvoiceDate(), !replaceExtend);
                          } else {
                              Date lastInvoicedDate = pdInvoiceLine.getLastInvoicedBillingDateForPLPC(aTrans, aCustomer.getID(), aPLPC.getProduct().getID(), aPLPC.getSizeDefinition().getID(), aPLPC.getFinishingMethod().getID());
                              replaceAmountBilled = replaceAmount + pdInvoiceLine.getBilledAmountReplacementGenerated(aTrans, aCustomer.getID(), aPLPC.getProduct().getID(), aPLPC.getSizeDefinition().getID(), aPLPC.getFinishingMethod().getID(), 0, lastInvoicedDate != null? lastInvoicedDate : ABSUtil.getDatePlusDays(aInvoiceHeader.getInvoiceDate(), -7), aInvoiceHeader.getInvoiceDate(), !replaceExtend);
                          }
                      }

                      // A line is created when there is a current or accumulated quantity. The
                      // accumulated quantity, when set, is what gets billed.
                      if (this.checkInvoiceLineData(proxyPL, aPLPC.getProduct(), aPLPC.getSizeDefinition(), aPLPC.getFinishingMethod(), price, replaceAmount, "Replace", aInvoiceHeader.getCustomer().getNumber()) && (replaceAmountBilled != 0 || replaceAmount != 0)) {

                        InvoiceLineProduct replaceInvoiceLine = this.createProductInvoiceLine(proxyPL, aTrans, this.invoiceLineTypes[7],
                                            aInvoiceHeader, aPLPC.getProduct(), aPLPC.getSizeDefinition(), aPLPC.getFinishingMethod(),
                                            aPLPC.getCustomCode(), aPLPC.getCustomDescription(),
                        			        aPLPC.getBillingMethod(),
                                            aPLPC.getSoilCountMethod(), price, discount, replaceAmount,
                        			        replaceAmountBilled != 0 ? replaceAmountBilled : replaceAmount, 0, parentExtend, taxGroup, null,
                                            aInvLineTypeCustSpecCharges[7], aCustSpecCharges,price,
                                            aPLPC.getProcessBU_ID(),
                                            aPLPC);

                        // Replacement lines take the parent's line number instead of a new one,
                        // which ties them to that parent.
                        replaceInvoiceLine.setLineNumber(replaceLineNumber);
						replaceInvoiceLine.setDelayedEvenExchange(aPLPC.getDelayedEvenExchange());

						aInvoiceHeader.getInvoiceLines().add(replaceInvoiceLine);
                        // Extension is set after creation from the handling-mode rule, overriding
                        // the parent flag passed in.
                        replaceInvoiceLine.setExtend(replaceExtend);
                    }
                }
            }

            // Create replacement loss charge line
            if(!aPLPC.isPriceZero(3) && this.isInvoiceLineTypeDefined(7) && aPLPC.shouldInvoice(7, 0)) {
                if (aPLPC.getProduct().getTypeOfMerchandise() != 1) // replacement ignore if not linen
                    this.showWarningMessage(proxyPL, this.logProcessing, "\t\t\tCustomer " + aInvoiceHeader.getCustomer().getNumber() + ": " + "Replacement ignored. This is not linen. Quantity = " + replaceAmountLoss);
                else if (replaceLineNumber == 0) // replacement ignore if there's no rent line or no wash line
                    this.showWarningMessage(proxyPL, this.logProcessing, "\t\t\tCustomer " + aInvoiceHeader.getCustomer().getNumber() + ": " + "Replacement ignored. Neither rent nor wash created.");
                else {
                    double price = aPLPC.getCurrentPriceValue(3);
                    double discount = aPLPC.getCurrentDiscountValue(3);
                    if (this.deliveryDaysUS && replaceExtend && this.directInvoiceHandlingCharges != 0) {
                        if (this.directInvoiceHandlingCharges == 1) {
                            replaceAmountLossBilled = replaceAmountLoss + pdInvoiceLine.getBilledAmountReplacementGenerated(aTrans, aCustomer.getID(), aPLPC.getProduct().getID(), aPLPC.getSizeDefinition().getID(), aPLPC.getFinishingMethod().getID(), 1 /*Loss*/, this.lastCustomerInvoicedBillingDate != null? this.lastCustomerInvoicedBillingDate : ABSUtil.getDatePlusDays(aInvoiceHeader.getInvoiceDate(), -7), aInvoiceHeader.getInvoiceDate(), !replaceExtend );
                        } else {
                            Date lastInvoicedDate = pdInvoiceLine.getLastInvoicedBillingDateForPLPC(aTrans, aCustomer.getID(), aPLPC.getProduct().getID(), aPLPC.getSizeDefinition().getID(), aPLPC.getFinishingMethod().getID());
                            replaceAmountLossBilled = replaceAmountLoss + pdInvoiceLine.getBilledAmountReplacementGenerated(aTrans, aCustomer.getID(), aPLPC.getProduct().getID(), aPLPC.getSizeDefinition().getID(), aPLPC.getFinishingMethod().getID(), 1 /*Loss*/, lastInvoicedDate != null? lastInvoicedDate : ABSUtil.getDatePlusDays(aInvoiceHeader.getInvoiceDate(), -7), aInvoiceHeader.getInvoiceDate(), !replaceExtend );
                        }
                    }

                    if (this.checkInvoiceLineData(proxyPL, aPLPC.getProduct(), aPLPC.getSizeDefinition(), aPLPC.getFinishingMethod(), price, replaceAmountLoss, "Replace", aInvoiceHeader.getCustomer().getNumber()) && (replaceAmountLoss != 0 || replaceAmountLossBilled != 0)) {
                        InvoiceLineProduct replaceInvoiceLine = this.createProductInvoiceLine(proxyPL, aTrans, this.invoiceLineTypes[7],
                                                                                         aInvoiceHeader, aPLPC.getProduct(), aPLPC.getSizeDefinition(), aPLPC.getFinishingMethod(),
                                                                                         aPLPC.getCustomCode(), aPLPC.getCustomDescription(),
                            			                                                 aPLPC.getBillingMethod(),
                                                                                         aPLPC.getSoilCountMethod(), price, discount, replaceAmountLoss,
                            			                                                 replaceAmountLossBilled != 0 ? replaceAmountLossBilled : replaceAmountLoss, 0, parentExtend, taxGroup, null, aInvLineTypeCustSpecCharges[7], aCustSpecCharges,price,
                                                                                         aPLPC.getProcessBU_ID(),
                                                                                         aPLPC);

                        // Subtype 1 marks the loss replacement, separating it from the plain
                        // replacement line above.
                        replaceInvoiceLine.setInvoiceLineSubType(1L);
                        replaceInvoiceLine.setLineNumber(replaceLineNumber);
						replaceInvoiceLine.setDelayedEvenExchange(aPLPC.getDelayedEvenExchange());

						aInvoiceHeader.getInvoiceLines().add(replaceInvoiceLine);
                        replaceInvoiceLine.setExtend(replaceExtend);
                    }
                }
            }

            // Create AUTOREPLACEMENT charge line
            if(autoReplaceAmount != 0 && !aPLPC.isPriceZero(3) && this.isInvoiceLineTypeDefined(8) && aPLPC.shouldInvoice(8, 0)) {
                if (aPLPC.getProduct().getTypeOfMerchandise() != 1) // replacement ignore if not linen
                    this.showWarningMessage(proxyPL, this.logProcessing, "\t\t\tCustomer " + aInvoiceHeader.getCustomer().getNumber() + ": " + "Auto replacement ignored. This is not linen. Quantity = " + autoReplaceAmount);
                else if (replaceLineNumber == 0) // autoreplacement ignore if there's no rent line or no wash line
                    this.showWarningMessage(proxyPL, this.logProcessing, "\t\t\tCustomer " + aInvoiceHeader.getCustomer().getNumber() + ": " + "Auto Replacement ignored. Neither rent nor wash created.");
                else {
                    double price = aPLPC.getCurrentPriceValue(3);
                    double discount = aPLPC.getCurrentDiscountValue(3);

                    if (this.checkInvoiceLineData(proxyPL, aPLPC.getProduct(), aPLPC.getSizeDefinition(), aPLPC.getFinishingMethod(), price, autoReplaceAmount, "Replace", aInvoiceHeader.getCustomer().getNumber())) {

                    InvoiceLineProduct autoReplaceInvoiceLine = this.createProductInvoiceLine(proxyPL, aTrans, this.invoiceLineTypes[8],
                                                                                         aInvoiceHeader, aPLPC.getProduct(), aPLPC.getSizeDefinition(), aPLPC.getFinishingMethod(),
                                                                                         aPLPC.getCustomCode(), aPLPC.getCustomDescription(),
                            			                                                 aPLPC.getBillingMethod(),
                                                                                         aPLPC.getSoilCountMethod(), price, discount,
                                                                                         !aPLPC.isAutoReplacementDifference() &&
                                                                                         !aPLPC.isDeliverReplaceQty() ? 0 : autoReplaceAmount,
                                                                                         autoReplaceAmount, 0, parentExtend, null, null, aInvLineTypeCustSpecCharges[8], aCustSpecCharges,price,
                                                                                         aPLPC.getProcessBU_ID(),
                                                                                         aPLPC);


                        autoReplaceInvoiceLine.setLineNumber(replaceLineNumber);
						autoReplaceInvoiceLine.setDelayedEvenExchange(aPLPC.getDelayedEvenExchange());

						aInvoiceHeader.getInvoiceLines().add(autoReplaceInvoiceLine);

                        // The parent type follows the line that set replaceLineNumber: rent if one
                        // was created, otherwise wash.
                        if (rentCreated) {
                            autoReplaceInvoiceLine.setParentInvoiceLineType(this.invoiceLineTypes[1]);
                        } else {
                            autoReplaceInvoiceLine.setParentInvoiceLineType(this.invoiceLineTypes[2]);
                        }

                        autoReplaceInvoiceLine.setExtend(parentExtend);
                    }
                }
            }

        // Create loss charge lines
        ArrayList wInvLinesDepreciation = aOldWearerInventories;
        // With depreciation loss charging, only inventories due under the PLPC's scheme are
        // charged here. They are removed from the old inventory list so it no longer holds them.
        if (aPLPC.getProduct().getTypeOfMerchandise() == 2 && aCustomer.isDepreciationLossCharge() && aPLPC.getDepreciationLossScheme() != null)
        {
            wInvLinesDepreciation = this.pdWearerInventory.getWearerInventoryToInvoiceDepreciationLoss(aTrans,aOldWearerInventories,aInvoiceHeader.getEndDate(),aPLPC.getDepreciationLossScheme().getID(),aPLPC);
            aOldWearerInventories.removeAll(wInvLinesDepreciation);
        }

        if ( wInvLinesDepreciation != null)
        {
            int oldLastLineNumber = 0;
            Iterator wiIter = wInvLinesDepreciation.iterator();
            while (wiIter.hasNext()) {
                WearerInventory wi = (WearerInventory)wiIter.next();
                // The charged quantity is reloaded per inventory so the remaining quantity below
                // reflects earlier loss charges.
                wi.setLossChargedQty(this.pdWearerInventory.loadLossChargedQty(aTrans, wi.getID()));

                // An inventory qualifies when it still has uncharged non-COG stock or a decrease.
                // Billing method 5 never gets loss lines here.
                if (this.lineBelongToPLPC(aPLPC, wi.getProduct(), wi.getSizeDefinition(), wi.getFinishingMethod()) &&
                                (wi.getCircInventory() - wi.getLossChargedQty() - wi.getCircInvCOG() > 0 ||
                                wi.getDecreaseInventory() > 0 ) &&
                	aPLPC.getBillingMethod() != 5)
                {
                	Date dateInactive = null;
                	long invoiceLineSubType = 1L;
                	// Subtypes are chosen in priority order: inactive wearer 35, inactive
                	// inventory 34, decreased inventory 39, flagged start date 36. Otherwise the
                	// default 1 remains.
                	if(ABSUtil.compareSQLDates(wi.getWearerEmployment().getWearer().getDateInactive(),aInvoiceHeader.getInvoiceDate())<=0){
                			dateInactive = wi.getWearerEmployment().getWearer().getDateInactive();
                			invoiceLineSubType = 35L;
                	}
                	else if (ABSUtil.compareSQLDates(wi.getDateInActive(), aInvoiceHeader.getInvoiceDate()) <= 0) {
                				dateInactive = wi.getDateInActive();
                				invoiceLineSubType = 34L;
                	} else if (wi.getDecreaseInventory() > 0) {
                				dateInactive = wi.getDummyFlagDecreaseStartDate();
                				invoiceLineSubType = 39L;
                			} else if (wi.getDummyFlagStartDate()!=null && ABSUtil.compareSQLDates(wi.getDummyFlagStartDate(), ABSUtil.getABSMaxDate()) != 0 ) {
                				dateInactive = wi.getDummyFlagStartDate();
                				invoiceLineSubType = 36L;
                			}

                	boolean createLossLines = true;
                    // With image care, modes 2, 3, 6 and 7 create no loss lines, and the inventory
                    // is still removed below.
                    if(this.hasImageCare)
                      createLossLines = (
                                aPLPC.getImageCare() != 2 &&
                                aPLPC.getImageCare() != 3 &&
                                aPLPC.getImageCare() != 6 &&
                                aPLPC.getImageCare() != 7
                                );

                    oldLastLineNumber = aLastLineNumber;
                    if(createLossLines)
                	{
                		// Per-percentage loss tables are used in a fixed order, and only the first
                		// non-empty table is billed, one line per percentage.
                		if(wi.getHashLossInactiveWearer() != null && wi.getHashLossInactiveWearer().size()>0){
                			int qty = 0;
                			double percentage = 0;
                			Iterator itHash = wi.getHashLossInactiveWearer().keySet().iterator();
                			while(itHash.hasNext())
                			{
                				percentage = ((Double)itHash.next()).doubleValue();
                				qty = ((Integer)wi.getHashLossInactiveWearer().get(new Double(percentage))).intValue();

                				this.showDebugMessage(proxyPL,this.logProcessing,4,"CREATE LOSS CHARGE LINES ");
                		    	aLastLineNumber = this.addLossChargeInvoiceLine(proxyPL,aTrans,aCustomer,aPLPC,wi,qty,dateInactive,aInvoiceHeader,aLastLineNumber,taxGroup,null, aCustSpecCharges,aInvLineTypeCustSpecCharges,invoiceLineSubType, true,percentage);
                			}

                		}
                		else if(wi.getHashLossReplacement() != null && wi.getHashLossReplacement().size()>0){
                			int qty = 0;
                			int percentage = 0;
                			Iterator itHash = wi.getHashLossReplacement().keySet().iterator();
                			while(itHash.hasNext())
                			{
                				percentage = ((Integer)itHash.next()).intValue();
                				qty = ((Integer)wi.getHashLossReplacement().get(new Integer(percentage))).intValue();

                				this.showDebugMessage(proxyPL,this.logProcessing,4,"CREATE LOSS CHARGE LINES ");
                		    	aLastLineNumber = this.addLossChargeInvoiceLine(proxyPL,aTrans,aCustomer,aPLPC,wi,qty,dateInactive,aInvoiceHeader,aLastLineNumber,taxGroup,null, aCustSpecCharges,aInvLineTypeCustSpecCharges,invoiceLineSubType, true,percentage);
                			}
                		}
                		else if(wi.getHashLossDecreaseInv() != null && wi.getHashLossDecreaseInv().size()>0){
                			int qty = 0;
                			int percentage = 0;
                			Iterator itHash = wi.getHashLossDecreaseInv().keySet().iterator();
                			while(itHash.hasNext())
                			{
                				percentage = ((Integer)itHash.next()).intValue();
                				qty = ((Integer)wi.getHashLossDecreaseInv().get(new Integer(percentage))).intValue();

                				this.showDebugMessage(proxyPL,this.logProcessing,4,"CREATE LOSS CHARGE LINES ");
                		    	aLastLineNumber = this.addLossChargeInvoiceLine(proxyPL,aTrans,aCustomer,aPLPC,wi,qty,dateInactive,aInvoiceHeader,aLastLineNumber,taxGroup,null, aCustSpecCharges,aInvLineTypeCustSpecCharges,invoiceLineSubType, true,percentage);
                			}
                		}
                		else if(wi.getHashLossInactivePLPC() != null && wi.getHashLossInactivePLPC().size()>0){
                			int qty = 0;
                			int percentage = 0;
                			Iterator itHash = wi.getHashLossInactivePLPC().keySet().iterator();
                			while(itHash.hasNext())
                			{
                				percentage = ((Integer)itHash.next()).intValue();
                				qty = ((Integer)wi.getHashLossInactivePLPC().get(new Integer(percentage))).intValue();

                				this.showDebugMessage(proxyPL,this.logProcessing,4,"CREATE LOSS CHARGE LINES ");
                		    	aLastLineNumber = this.addLossChargeInvoiceLine(proxyPL,aTrans,aCustomer,aPLPC,wi,qty,dateInactive,aInvoiceHeader,aLastLineNumber,taxGroup,null, aCustSpecCharges,aInvLineTypeCustSpecCharges,invoiceLineSubType, true,percentage);
                			}
                		}
                		else{
        					this.showDebugMessage(proxyPL,this.logProcessing,4,"CREATE LOSS CHARGE LINES ");

		                	// Without a percentage table, the decrease is billed if set. Otherwise
		                	// the remaining stock is billed, for example 5 circulating, 2 already
		                	// charged and 1 COG give 2.
		                	aLastLineNumber = this.addLossChargeInvoiceLine(proxyPL,aTrans,aCustomer,aPLPC,wi,wi.getDecreaseInventory() > 0 ? wi.getDecreaseInventory() : wi.getCircInventory()-wi.getLossChargedQty() - wi.getCircInvCOG(),dateInactive,aInvoiceHeader,aLastLineNumber,taxGroup,null,aCustSpecCharges,aInvLineTypeCustSpecCharges,invoiceLineSubType);
    			    	}
                	}

                    // An inventory is consumed when loss lines are disabled or a line was actually
                    // added. Otherwise it stays for a later run.
                    if(!createLossLines || oldLastLineNumber != aLastLineNumber)
                    	wiIter.remove();
                    if( invoiceLineSubType == 33L ||
                			invoiceLineSubType == 34L || invoiceLineSubType == 35L){

            				aProcessedWearerInventoriesL.add(wi);

                	}
                	// Decrease and flagged inventories remember their loss line in the dummy field
                	// for later processing.
                	if(invoiceLineSubType == 39L)
                	{
                		aProcessedLossDecreaseWearerInventories.add(wi);
                    	wi.setDummyLossChargeInvoiceLine(wi.getLossChargeInvoiceLine());
                	}

                    if( invoiceLineSubType == 36L){

                			aProcessedLossWearerInventoriesR.add(wi);
                			wi.setDummyLossChargeInvoiceLine(wi.getLossChargeInvoiceLine());

                	}


                } // end if WI belongs to PLPC
            } // end iterate wInvLinesDepreciation

        }// end has wInvLinesDepreciation

        // Image Care
        if(this.isInvoiceLineTypeDefined(11)&& this.hasImageCare && aPLPC.getImageCare() != 0){
              java.sql.Date minDate = ABSUtil.getDateABSFirstDayOfWeek(aInvoiceHeader.getInvoiceDate());
              java.sql.Date maxDate = ABSUtil.getDateABSLastDayOfWeek(aInvoiceHeader.getInvoiceDate());
              // Image care is billed only on the PLPC's first billing day and at most once per ABS
              // week.
              if (aPLPC.isFirstBilledOnDate(aInvoiceHeader.getInvoiceDate()) && !pdInvoiceLine.isPlpcAlreadyInvoicedForImageCareInSameWeek(aTrans,minDate, maxDate,  aInvoiceHeader.getCustomer().getID(), aPLPC.getProduct().getID(),aPLPC.getSizeDefinition().getID(), aPLPC.getFinishingMethod().getID())){

            	  this.showDebugMessage(proxyPL, this.logProcessing,2,"CREATE IMAGECARE LINES ");
                  aLastLineNumber = this.createImageCareLines(proxyPL,aTrans,aCustomer,aPLPC,aInvoiceHeader,aLastLineNumber,PersistentObject.union(parentSpecialCharges,aInvLineTypeCustSpecCharges[11]),aCustSpecCharges);
              }
        }

        // Easycare
        if(this.isInvoiceLineTypeDefined(11) && this.hasEasyCare && aCustomer.getGarmentInsurance() != 0 && ABSUtil.compareSQLDates(aCustomer.getInsuranceStartDate(), aInvoiceHeader.getInvoiceDate()) <= 0 && aPLPC.getImageCare() != 0){
		          java.sql.Date minDate = ABSUtil.getDateABSFirstDayOfWeek(aInvoiceHeader.getInvoiceDate());
		          java.sql.Date maxDate = ABSUtil.getDateABSLastDayOfWeek(aInvoiceHeader.getInvoiceDate());
		          // Easy care uses the same once-per-week check as image care, so the two share
		          // the weekly guard.
		          if (aPLPC.isFirstBilledOnDate(aInvoiceHeader.getInvoiceDate()) && !pdInvoiceLine.isPlpcAlreadyInvoicedForImageCareInSameWeek(aTrans,minDate, maxDate,  aInvoiceHeader.getCustomer().getID(), aPLPC.getProduct().getID(),aPLPC.getSizeDefinition().getID(), aPLPC.getFinishingMethod().getID())){
		      	            this.showDebugMessage(proxyPL, this.logProcessing,2,"CREATE EASYCARE LINES ");

		                  aLastLineNumber = this.createEasyCareLines (proxyPL,aTrans,aCustomer,aPLPC,aInvoiceHeader,aLastLineNumber,PersistentObject.union(parentSpecialCharges,aInvLineTypeCustSpecCharges[11]),aCustSpecCharges);

		          }
        }

        // The caller continues numbering from this value.
        return aLastLineNumber;
    }

  /**
   * Adds the fixed rent quantity of every standard delivery line that should be billed on this
   * date. A null or empty list gives 0.
   */
  private int calculateRentQtyFromSDL(Date date, ArrayList sdlines)
  {
    if (sdlines == null || sdlines.size() == 0)
      return 0;

    Iterator it = sdlines.iterator();

    int qty = 0;

    while (it.hasNext())
    {
      StandardDeliveryLine sdl = (StandardDeliveryLine) it.next();
      if (shouldBillRentFromSDL(sdl, date, true))
        qty += sdl.getFixedRentQuantity();
    }

    return qty;
  }

  /**
   * Returns the scheme code of the first line active on the date that has a scheme. If there is
   * none, or the list is empty, it returns null.
   */
  private String calculateDelSchemeFromSDL(Date date, ArrayList sdlines)
  {
    // code for the delivery scheme
    if (sdlines == null || sdlines.size() == 0)
      return null;

    Iterator it = sdlines.iterator();

    while (it.hasNext())
    {
      StandardDeliveryLine sdl = (StandardDeliveryLine) it.next();
      if (sdl.isActive(date) && sdl.getDeliveryScheme() != null)
        return sdl.getDeliveryScheme().getCode();
    }

    return null;
  }

  /**
   * A line counts as delivered if it is active on the date and either has no scheme or has a
   * scheme that is itself active on that date.
   */
  private boolean isDelivered(Date date, ArrayList sdlines)
  {
    if (sdlines == null || sdlines.size() == 0)
      return false;

    Iterator it = sdlines.iterator();

    while (it.hasNext())
    {
      StandardDeliveryLine sdl = (StandardDeliveryLine) it.next();
      if (sdl.isActive(date) && sdl.getDeliveryScheme() != null && DeliverySchemeProcedures.isDeliverySchemeActive(sdl.getDeliveryScheme(), date))
        return true;
      if (sdl.isActive(date) && sdl.getDeliveryScheme() == null)
        return true;
    }

    return false;
  }

  /**
   * Adds one loss charge line per unrelated loan that has a price and a finishing method. Returns
   * the updated last line number.
   */
  private int processUnrelatedLoans(ProxyCallbackProgressListener proxyPL, Transaction trans, Customer customer, InvoiceHeader invoiceHeader, int lastLineNumber, Hashtable custSpecChargeAmounts, ArrayList[] invLineTypeCustSpecCharges) throws ServerArchipelException
  {
    ArrayList unrelatedLoans = pdUnrelatedLoan.getCollectionForLossCharges(trans, customer.getID(), invoiceHeader.getInvoiceDate());

    if (unrelatedLoans == null || unrelatedLoans.size() == 0)
      return lastLineNumber;

    ArrayList priceLists = pdPrices.getAllActivePriceLists(trans, customer, 3, invoiceHeader.getInvoiceDate(), true);

    Iterator it = unrelatedLoans.iterator();

    while (it.hasNext())
    {
      UnrelatedLoan ul = (UnrelatedLoan) it.next();

      loadProductFromList(trans, ul.getProduct());
      updateStrDescription(ul.getProduct(), customer.getLanguage());
      fillPGDescription(trans, customer, ul.getProduct().getProductGroup());

      loadSizeDefinitionFromList(trans, ul.getSizeDefinition());
      updateStrDescription(ul.getSizeDefinition(), customer.getLanguage());

      ArrayList prodFinMeths = pdProductFinishingMethod.loadAll(trans, ul.getProduct().getID());

      if (prodFinMeths == null || prodFinMeths.size() == 0)
      {
        showErrorMessage(proxyPL, logProcessing, "\t\tCustomer " + customer.getNumber() + ": " + "Product " + ul.getProduct().getCode() + " without finishing methods");

        continue;
      }

      showDebugMessage(proxyPL, logProcessing, 3, "Process loan " + ul.getProduct().getCode() + ", " + ul.getSizeDefinition().getCode());

      TaxGroup taxGroup = getTaxGroup(trans, customer, 2, ul.getProduct().getID());

      int replaceLineNumber = 0;
      ArrayList specialCharges = null;

      InvoiceLineProduct lossInvoiceLine = null;

      // Only the first finishing method is priced. A product with none is logged and gets no line.
      FinishingMethod fm = (FinishingMethod) prodFinMeths.get(0);
      loadFinishingMethodFromList(trans, fm);
      updateStrDescription(fm, customer.getLanguage());

      ProductListPerCustomer dummyPlpc = new ProductListPerCustomer();

      dummyPlpc.setCustomer(customer);
      dummyPlpc.setProduct(ul.getProduct());
      dummyPlpc.setSizeDefinition(ul.getSizeDefinition());
      dummyPlpc.setFinishingMethod(fm);
      dummyPlpc.setBillingMethod(1);
      GenericPrice gPrice = pdPrices.findPrice(trans, 3, priceLists, dummyPlpc, invoiceHeader.getInvoiceDate());

      // Whole weeks since the loan started, with integer division dropping the rest. For example
      // 20 days gives 2 weeks.
      int noOfWeeks = ABSUtil.getNoDaysInBetween(ul.getStartDate(), invoiceHeader.getInvoiceDate()) / 7;

      // Once the loan reaches the warning threshold the line is marked extended and says the goods
      // were not returned. Before that it says how many weeks are left.
      boolean extend = (noOfWeeks >= weeksWarnLossCharge);

      // A missing price is passed on as -999, so the data check and line creation see it instead
      // of a null.
      if (checkInvoiceLineData(proxyPL, dummyPlpc.getProduct(), dummyPlpc.getSizeDefinition(), dummyPlpc.getFinishingMethod(), gPrice == null ? -999 : gPrice.getPrice(), ul.getDeliveredQty(), "Loss charges", customer.getNumber()))
      {
        lossInvoiceLine = createProductInvoiceLine(proxyPL, trans, invoiceLineTypes[9], invoiceHeader, dummyPlpc.getProduct(), dummyPlpc.getSizeDefinition(), dummyPlpc.getFinishingMethod(), null, null, 9, 0, gPrice == null ? -999 : gPrice
            .getPrice(), 0, 0, ul.getDeliveredQty(), ul.getDeliveredQty(), extend, taxGroup, null, PersistentObject.union(specialCharges, invLineTypeCustSpecCharges[9]), custSpecChargeAmounts, gPrice == null ? -999 : gPrice.getPrice(), dummyPlpc.getProcessBU_ID());

        if (noOfWeeks >= weeksWarnLossCharge)
          lossInvoiceLine.setRemark(res.getString("msgUnreturnedMerch"));
        else
          lossInvoiceLine.setRemark(res.getString("msgLossChargesBilledIn") + " " + (weeksWarnLossCharge - noOfWeeks) + " " + res.getString("msgWeeks"));

        lossInvoiceLine.setInvoiceLineSubType(ul.getProduct().getTypeOfMerchandise() == 1 ? 0L : 1L);
        // Weeks still to go is clamped at zero, so a loan past the threshold never shows a
        // negative count.
        lossInvoiceLine.setLossWeeksToGo(Math.max(weeksWarnLossCharge - noOfWeeks, 0));
        lossInvoiceLine.setParentInvoiceLineType(invoiceLineTypes[1]);
        lossInvoiceLine.setDelayedEvenExchange(0);
        lossInvoiceLine.setRelatedProduct(2);

        // Line numbers go up by one per added line, and the last number is returned so the caller
        // can keep numbering.
        lastLineNumber++;
        lossInvoiceLine.setLineNumber(lastLineNumber);
        invoiceHeader.getInvoiceLines().add(lossInvoiceLine);
      }
    }

    return lastLineNumber;
  }

  /**
   * Builds loss charge lines for an old product list entry and updates the passed lists of wearer
   * inventories as they are handled.
   */
  private int processOldProductListPerCustomer(ProxyCallbackProgressListener proxyPL, Transaction trans, Customer customer, InvoiceHeader invoiceHeader, int lastLineNumber, ProductListPerCustomer plpc, Hashtable custSpecChargeAmounts, ArrayList[] invLineTypeCustSpecCharges, ArrayList wearerInventoriesToCheckForLoss, ArrayList oldWearerInv, ArrayList processedLossWearerInventories, ArrayList processedLossWearerInventoriesR)
      throws ServerArchipelException
  {

    showDebugMessage(proxyPL, logProcessing, 2, "CREATE LOSS CHARGE LINES ");
    showDebugMessage(proxyPL, logProcessing, 3, "Process old " + plpc.getProduct().getCode() + ", " + plpc.getSizeDefinition().getCode() + ", " + plpc.getFinishingMethod().getCode() + ", " + "Billing method " + plpc.getBillingMethod());

    // billing method 5 produces no loss charge lines
    if (plpc.getBillingMethod() == 5)
      return lastLineNumber;

    TaxGroup taxGroup = getTaxGroup(trans, customer, 2, plpc.getProduct().getID());

    int oldlastLineNumber = lastLineNumber;

    if (plpc.getProduct().getTypeOfMerchandise() != 2)
    {
      // Non-type-2 merchandise is billed on list totals: what is in circulation less what came
      // back. For example 12 - 9 = 3 units, and zero or negative adds no line.
      if (plpc.getInventoryInCirc() - plpc.getQuantityReturned() > 0)
        lastLineNumber = addLossChargeInvoiceLine(proxyPL, trans, customer, plpc, null, plpc.getInventoryInCirc() - plpc.getQuantityReturned(), plpc.getDateInactive(), invoiceHeader, lastLineNumber, taxGroup, null, custSpecChargeAmounts, invLineTypeCustSpecCharges, 0L);
    }
    else if (customer.isChargeLossCharge())
    {
      ArrayList wInvLinesDepreciation = wearerInventoriesToCheckForLoss;

      if (customer.isDepreciationLossCharge() && plpc.getDepreciationLossScheme() != null)
      {
        // Inventories taken on by the depreciation scheme leave the shared list, so the same list
        // no longer offers them for a later loss pass.
        wInvLinesDepreciation = pdWearerInventory.getWearerInventoryToInvoiceDepreciationLoss(trans, wearerInventoriesToCheckForLoss, invoiceHeader.getEndDate(), plpc.getDepreciationLossScheme().getID(), plpc);
        wearerInventoriesToCheckForLoss.removeAll(wInvLinesDepreciation);
      }

      if (wInvLinesDepreciation != null)
      {
        Iterator it = wInvLinesDepreciation.iterator();

        while (it.hasNext())
        {
          WearerInventory wInv = (WearerInventory) it.next();

          wInv.setLossChargedQty(pdWearerInventory.loadLossChargedQty(trans, wInv.getID()));

          // Open loss quantity is circulation minus what was already loss-charged minus the
          // circulation COG quantity. For example 10 - 3 - 2 = 5 is billed, while zero or less
          // bills nothing.
          if (lineBelongToPLPC(plpc, wInv.getProduct(), wInv.getSizeDefinition(), wInv.getFinishingMethod()) && wInv.getCircInventory() - wInv.getLossChargedQty() - wInv.getCircInvCOG() > 0)
          {
            long invoiceLineSubType = 33L;

            // end date is the earliest of the wearer, wearer inventory and product list end dates
            Date endDate = wInv.getWearerEmployment().getWearer().getDateInactive();
            Date endDateWearerInv = wInv.getDateInActive();
            
            // If the wearer end date is earlier than the product list end date, the result is the
            // earlier of wearer and inventory dates. Otherwise it is the earlier of inventory and
            // product list dates.
            if (ABSUtil.compareSQLDates(endDate, plpc.getDateInactive()) < 0)
            {
              if (ABSUtil.compareSQLDates(endDateWearerInv, endDate) < 0)
                endDate = endDateWearerInv;
            }
            else
            {
              if (ABSUtil.compareSQLDates(endDateWearerInv, plpc.getDateInactive()) < 0)
                endDate = endDateWearerInv;
              else
                endDate = plpc.getDateInactive();
            }

            // Quantities split by percentage make one loss line per percentage, first from the
            // inactive-wearer table, else from the inactive-product-list table. Only when both
            // tables are empty is the whole open quantity billed as one line.
            if (wInv.getHashLossInactiveWearer() != null && wInv.getHashLossInactiveWearer().size() > 0)
            {
              Iterator itHash = wInv.getHashLossInactiveWearer().keySet().iterator();
              double percentage = 0d;
              int qty = 0;
              while(itHash.hasNext())
              {
                percentage = (Double) itHash.next();
                qty = (Integer) wInv.getHashLossInactiveWearer().get(percentage);
                
                lastLineNumber = addLossChargeInvoiceLine(proxyPL, trans, customer, plpc, wInv, qty, endDate, invoiceHeader, lastLineNumber, taxGroup, null, custSpecChargeAmounts, invLineTypeCustSpecCharges, invoiceLineSubType, true, percentage);
              }
            }
            else if (wInv.getHashLossInactivePLPC() != null && wInv.getHashLossInactivePLPC().size() > 0)
            {
              Iterator itHash = wInv.getHashLossInactivePLPC().keySet().iterator();
              double percentage = 0d;
              int qty = 0;
              while(itHash.hasNext())
              {
                percentage = (Double) itHash.next();
                qty = (Integer) wInv.getHashLossInactivePLPC().get(percentage);
                lastLineNumber = addLossChargeInvoiceLine(proxyPL, trans, customer, plpc, wInv, qty, endDate, invoiceHeader, lastLineNumber, taxGroup, null, custSpecChargeAmounts, invLineTypeCustSpecCharges, invoiceLineSubType, true, percentage);
              }
            }
            else
              lastLineNumber = addLossChargeInvoiceLine(proxyPL, trans, customer, plpc, wInv, wInv.getCircInventory() - wInv.getLossChargedQty() - wInv.getCircInvCOG(), endDate, invoiceHeader, lastLineNumber, taxGroup, null, custSpecChargeAmounts, invLineTypeCustSpecCharges, invoiceLineSubType);

            // The line counter moves only when at least one loss line was added, so just those
            // inventories leave the depreciation list. Once one line has been added in this call,
            // every later inventory is also removed, because the comparison is against the count
            // on entry and not the count before this inventory.
            if (oldlastLineNumber != lastLineNumber)
            {
              it.remove();
            }

            if (invoiceLineSubType == 33L 
                || invoiceLineSubType == 34L 
                || invoiceLineSubType == 35L)
            {
              processedLossWearerInventories.add(wInv);
            }
            if(invoiceLineSubType == 36L)
              processedLossWearerInventoriesR.add(wInv);

           // Only a product list already inactive before the invoice date, for an inventory and a
           // wearer both still active after it, takes this inventory out of the old wearer
           // inventory list. Either date on or before the invoice date keeps it there.
           if (ABSUtil.compareSQLDates(plpc.getDateInactive(), invoiceHeader.getInvoiceDate()) < 0 && 
                ABSUtil.compareSQLDates(wInv.getDateInActive(), invoiceHeader.getInvoiceDate()) > 0 &&
                ABSUtil.compareSQLDates(wInv.getWearerEmployment().getWearer().getDateInactive(), invoiceHeader.getInvoiceDate()) > 0)
            {
              if (oldWearerInv != null && oldWearerInv.contains(wInv))
                oldWearerInv.remove(wInv);
            }
          }
        }
      }

    }
    
    return lastLineNumber;
  }

  /**
   * Adds one credit line for all open loss credits of a wearer inventory unless the billing day
   * rule skips it. The used credits are added to processedCredits.
   */
  private int addLossCreditInvLine(ProxyCallbackProgressListener proxyPL, Transaction trans, Customer customer, InvoiceHeader invoiceHeader, WearerInventory wInventory, int lastLineNumber, ArrayList processedCredits) throws ServerArchipelException
  {
    ProductListPerCustomer plpc = pdProductListPerCustomer.getOldProductListPerCustomer(trans, invoiceHeader.getInvoiceDate(), customer.getID(), wInventory.getProduct().getID(), wInventory.getSizeDefinition().getID(), wInventory.getFinishingMethod().getID());
    
    // This flag is reset on every call so a skip from the previous inventory does not carry over.
    skipLossCreditLinesAccordingTo_DIRECTINVHANDLINGCHARGES = false;
    
    // With US delivery days and handling-charge mode 2, credits are held back on a non-billing
    // day. The product list's billing day decides when a list exists, otherwise the customer's
    // garment billing day.
    if((deliveryDaysUS) && directInvoiceHandlingCharges == 2)
    {
      if(plpc != null)
      {
        if (!plpc.isBilledOnDate(invoiceHeader.getInvoiceDate()))
        {
          showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " + invoiceHeader.getCustomer() + ": " + "Product list per customer has no billing day: " + "Product " + wInventory.getProduct().getCode() + ", " + "Size " + wInventory.getSizeDefinition().getCode());
          skipLossCreditLinesAccordingTo_DIRECTINVHANDLINGCHARGES = true;
        }
      }
      else
      {
        if(!customer.isBilledGarmOnDate(invoiceHeader.getInvoiceDate()))
        {
          skipLossCreditLinesAccordingTo_DIRECTINVHANDLINGCHARGES = true;
        }
      }
    }
    
    if(!skipLossCreditLinesAccordingTo_DIRECTINVHANDLINGCHARGES)
    {
      ArrayList creditLines = pdWearerInventory.loadAllOpenCredits(trans, wInventory.getID());
    
      InvoiceLineProduct lossCreditInvoiceLine = null;
      
      loadProductFromList(trans, wInventory.getProduct());
      updateStrDescription(wInventory.getProduct(), customer.getLanguage());
      
      loadSizeDefinitionFromList(trans, wInventory.getSizeDefinition());
      updateStrDescription(wInventory.getSizeDefinition(), customer.getLanguage());
      
      loadFinishingMethodFromList(trans, wInventory.getFinishingMethod());
      updateStrDescription(wInventory.getFinishingMethod(), customer.getLanguage());
      
      fillPGDescription(trans, customer, wInventory.getProduct().getProductGroup());
      
      // The price factor is forced to 1 before the line is built, so the finishing method does not
      // scale the credit.
      wInventory.getFinishingMethod().setPriceFactor(1);
      
      int billQuantity = 0;
      double amount = 0;
      
      Iterator it = creditLines.iterator();
      WearerInventoryCredit wic;
      
      while(it.hasNext())
      {
        wic = (WearerInventoryCredit)it.next();
        
        // Every open credit on the inventory is summed into one line. For example credits of 2 and
        // 1 give a quantity of 3, billed as -3.
        billQuantity += wic.getQuantity();
        amount += wic.getAmount();
      }
      
      // The summed amount is rounded to 6 places to remove floating error before the amount and
      // unit price are derived from it.
      amount = ABSUtil.round(amount, 6);
      
      long processBU_ID = pdCustomerActivities.getProcessBUForProduct(trans, customer.getID(), wInventory.getProduct().getID());
      
      // A return of -1 means the customer has no process unit for this product, so the session's
      // current business unit is used.
      if (processBU_ID == -1)
        processBU_ID = session.getCurrentBusinessUnit().getID();
      
      TaxGroup taxGroup = getTaxGroup(trans, customer, 2, wInventory.getProduct().getID());
      
      lossCreditInvoiceLine = createProductInvoiceLine(proxyPL, trans, invoiceLineTypes[9], invoiceHeader, wInventory.getProduct(), 
                                                       wInventory.getSizeDefinition(), wInventory.getFinishingMethod(), 
                                                       plpc != null ? plpc.getCustomCode() : null, plpc != null ? plpc.getCustomDescription() : null, 
                                                       plpc != null ? plpc.getBillingMethod() : 9, 
                                                       plpc != null ? plpc.getSoilCountMethod() : 0, 0d, 0d, -billQuantity, billQuantity, wInventory.getCircInventory(), true, taxGroup, null, null, null, 0d, processBU_ID, plpc);
     
      double price = 0d;
      
      // The credit reuses the price of the original loss charge line when it is known. Otherwise
      // it is the absolute average amount per unit, rounded to currency decimals, for example
      // 30.00 / 3 = 10.00. With a zero quantity the price stays 0.
      if(wInventory.getLossChargeInvoiceLine() != null)
        price = wInventory.getLossChargeInvoiceLine().getPrice();
      else
      {
        if(billQuantity != 0d)
          price = ABSUtil.round(Math.abs(amount / billQuantity), customer.getCurrency().getDecimals());
      }
      
      lossCreditInvoiceLine.setPrice(price);
      // The amount is negated so the line credits the customer.
      lossCreditInvoiceLine.setAmount(-amount);
      
      if(plpc != null)
        lossCreditInvoiceLine.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
      
      lastLineNumber++;
      
      lossCreditInvoiceLine.setLineNumber(lastLineNumber);
      
      if(wInventory.getWearerEmployment() != null)
        pdWearerEmploymentLink.loadRelatedInfoForInvoice(trans, wInventory.getWearerEmployment());
      
      lossCreditInvoiceLine.setWearerEmployment(wInventory.getWearerEmployment());
      lossCreditInvoiceLine.setInvoiceLineSubType(16L);
      
      if (invoiceHeader.getInvoiceLines() == null)
        invoiceHeader.setInvoiceLines(new ArrayList());
      
      invoiceHeader.getInvoiceLines().add(lossCreditInvoiceLine);
      
      // The credits are recorded only after their line is added, so skipped inventories leave
      // their credits open for a later run.
      processedCredits.addAll(creditLines);
    }
    
    return lastLineNumber;
  }

	/**
	 * create an invoice line for a loss charge
	 */
	private int addLossChargeInvoiceLine(
		ProxyCallbackProgressListener proxyPL,
		Transaction trans,
		Customer customer,
		ProductListPerCustomer plpc,
		WearerInventory wInventory,
		int billQuantity,
		Date dateInactive,
		InvoiceHeader invoiceHeader,
		int lastLineNumber,
		TaxGroup taxGroup,
		ArrayList specialCharges,
		Hashtable custSpecChargeAmounts,
		ArrayList[] invLineTypeCustSpecCharges,
		long invoiceLineSubType)
		throws ServerArchipelException {
		// Delegates without depreciation. The percentage is ignored when useDepreciation is false.
		return addLossChargeInvoiceLine(
			proxyPL,
			trans,
			customer,
			plpc,
			wInventory,
			billQuantity,
			dateInactive,
			invoiceHeader,
			lastLineNumber,
			taxGroup,
			specialCharges,
			custSpecChargeAmounts,
			invLineTypeCustSpecCharges,
			invoiceLineSubType,
			false,
			0.0);
	}

	/**
	 * create an invoice line for a loss charge
	 */
	private int addLossChargeInvoiceLine(
		ProxyCallbackProgressListener proxyPL,
		Transaction trans,
		Customer customer,
		ProductListPerCustomer plpc,
		WearerInventory wInventory,
		int billQuantity,
		Date dateInactive,
		InvoiceHeader invoiceHeader,
		int lastLineNumber,
		TaxGroup taxGroup,
		ArrayList specialCharges,
		Hashtable custSpecChargeAmounts,
		ArrayList[] invLineTypeCustSpecCharges,
		long invoiceLineSubType,
		boolean useDepreciation,
		double percentage)
		throws ServerArchipelException {

		double price = plpc.getCurrentPriceValue(3);

		// A price of -999.0 marks a missing price and is never halved. A replacement price is
		// halved only for a non-zero subtype when reduceReplacementPrice allows it, for example
		// 40.0 becoming 20.0.
		if (price != -999.0 && invoiceLineSubType != 0L && reduceReplacementPrice(wInventory))
		{
			price = price / 2;
		}
		
		// The depreciation percentage is applied after the halving, so 50 percent of a halved 20.0
		// gives 10.0.
		if (useDepreciation)
		{
			//deprecaties berekenen mbv loss charge percentage van productlijnprijs
			price = percentage * price / 100;
		}

		//with a warn loss period of 1, the inactive date is shifted by one day
		if (warnLossPeriod == 1){
			// This shift happens before the week count, so it can move a loss into the next whole
			// week.
			dateInactive = ABSUtil.getDatePlusDays(dateInactive, 1);
		}
		
		//Check whether the number of weeks between invoice date and inactive date is at least the warn loss period
		int noOfWeeks =
			ABSUtil.getNoDaysInBetween(dateInactive, invoiceHeader.getInvoiceDate()) / 7;

		// Whole weeks are counted by integer division, so 13 days count as 1 week. The loss is
		// charged now once that count reaches weeksWarnLossCharge; otherwise the line only
		// announces the charge.
		boolean extend = noOfWeeks >= weeksWarnLossCharge;

		//with delivery days (US) the direct invoice handling charges setting decides,
		//otherwise the payment method of the customer
		if (extend) {
			// With US delivery days, setting 0 always charges. Setting 1 charges only for
			// merchandise type 1 (linen) or type 2 (garments) whose skip flag is off. Setting 2
			// charges only when the product list line is billed on the invoice date. Without US
			// delivery days, only payment method 1 charges.
			extend =
					deliveryDaysUS ? (		(directInvoiceHandlingCharges == 0)
									|| 	((directInvoiceHandlingCharges == 1)  	&& 	(		((plpc.getProduct().getTypeOfMerchandise() == 1) && !skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen) 																					|| ((plpc.getProduct().getTypeOfMerchandise() == 2) && !skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm)))
									|| 	((directInvoiceHandlingCharges == 2) 	&&	(plpc.isBilledOnDate(invoiceHeader.getInvoiceDate())))
									):
										customer.getPaymentMethod() == 1;
		}

		//Don't create loss charge invoice lines when the utilization correction date is not after the invoice date
		if (plpc.getDateUtilCorrection() == null 
				||
				((plpc.getDateUtilCorrection() != null) && (ABSUtil.compareSQLDates(plpc.getDateUtilCorrection(), invoiceHeader.getInvoiceDate()) > 0))
			){
			// A null utilization correction date lets the line through. A date that is not later
			// than the invoice date skips the line completely, without advancing the line number.
			if (checkInvoiceLineData(
					proxyPL,
					plpc.getProduct(),
					plpc.getSizeDefinition(),
					plpc.getFinishingMethod(),
					price,
					billQuantity,
					"Loss charges",
					customer.getNumber())) {

				if(wInventory != null){
					loadSizeDefinitionFromList(trans, wInventory.getSizeDefinition());
					updateStrDescription(wInventory.getSizeDefinition(), customer.getLanguage());
				}

				//with easy care, unreturned merchandise is billed with a zero quantity
				boolean chargeZeroAmountForEasyCare = hasEasyCare
					&& (customer.getGarmentInsurance() == 2
						|| customer.getGarmentInsurance() == 3
						|| customer.getGarmentInsurance() == 7
						|| customer.getGarmentInsurance() == 6)
					&& ABSUtil.compareSQLDates(customer.getInsuranceStartDate(), invoiceHeader.getInvoiceDate()) <= 0
					&& plpc != null
					&& (plpc.getImageCare() == 2
						|| plpc.getImageCare() == 3
						|| plpc.getImageCare() == 6
						|| plpc.getImageCare() == 7);
				// For easy care, only the quantity is set to zero. The price and the extend
				// decision stay as they are, so the line still appears on the invoice.
				if(chargeZeroAmountForEasyCare)
					billQuantity = 0;

				showDebugMessage(
					proxyPL,
					logProcessing,
					4,
						"Create loss charge invoice line: Product="
						+ plpc.getProduct().getCode()
						+ ", SizeDef="
						+ plpc.getSizeDefinition().getCode()
						+ ", FinMeth="
						+ plpc.getFinishingMethod().getCode()
						+ ", BilledQty="
						+ billQuantity
						+ ", Price="
						+ price
						+ ", InvoiceLineSubType= "
						+ invoiceLineSubType);

				// A wearer inventory's own size takes precedence over the product list size.
				InvoiceLineProduct lossInvoiceLine =
					createProductInvoiceLine(
						proxyPL,
						trans,
						invoiceLineTypes[9],
						invoiceHeader,
						plpc.getProduct(),
						wInventory == null ? plpc.getSizeDefinition() : wInventory.getSizeDefinition(),
						plpc.getFinishingMethod(),
						plpc.getCustomCode(),
						plpc.getCustomDescription(),
						plpc.getBillingMethod(),
						plpc.getSoilCountMethod(),
						price,
						0.0,
						0,
						billQuantity,
						billQuantity,
						extend,
						taxGroup,
						null,
						PersistentObject.union(specialCharges, invLineTypeCustSpecCharges[9]),
						custSpecChargeAmounts,
						plpc.getCurrentPriceValue(3),
						plpc.getProcessBU_ID(),
						plpc);

				if (extend) {
					lossInvoiceLine.setRemark(res.getString("msgUnreturnedMerch"));
				} else {
					lossInvoiceLine.setRemark(
						res.getString("msgLossChargesBilledIn")
							+ " "
							+ (weeksWarnLossCharge - noOfWeeks)
							+ " "
							+ res.getString("msgWeeks"));
				}

				// The weeks to go never drop below zero once the warning period has passed, for
				// example 4 - 6 gives 0.
				lossInvoiceLine.setLossWeeksToGo(Math.max(weeksWarnLossCharge - noOfWeeks, 0));
				//koppeling naar andere invoiceline om intern de factuur op te bouwen
				lossInvoiceLine.setParentInvoiceLineType(invoiceLineTypes[1]);
				lossInvoiceLine.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
				lastLineNumber++;
				lossInvoiceLine.setLineNumber(lastLineNumber);
				lossInvoiceLine.setInvoiceLineSubType(invoiceLineSubType);
				if (wInventory != null) {
					if(wInventory.getWearerEmployment() != null)
						pdWearerEmploymentLink.loadRelatedInfoForInvoice(
								trans,
								wInventory.getWearerEmployment());
					lossInvoiceLine.setWearerEmployment(wInventory.getWearerEmployment());

					// Only a charged loss is linked back to the inventory. An announced loss
					// leaves the inventory unlinked.
					if (extend)
						wInventory.setLossChargeInvoiceLine(lossInvoiceLine);
				}

				invoiceHeader.getInvoiceLines().add(lossInvoiceLine);

			}
		}
		// Returns the last line number used, unchanged when no line was added, so that callers can
		// keep numbering across methods.
		return lastLineNumber;
	}

	/**
	 * Creates Wash invoice lines per wearer.
	 */
	private int createWashInvLinesPerWearer(
			ProxyCallbackProgressListener proxyPL,
			Transaction trans,
			InvoiceLineType invoiceLineType, 
			InvoiceHeader invoiceHeader, 
			ProductListPerCustomer plpc,
			double price, 
			double discount, 
			int deliveredQty, 
			int billedQty, 
			boolean extend, 
			TaxGroup taxGroup,
			ArrayList specialCharges,
			Hashtable custSpecChargeAmounts,
			ArrayList deliveryScansForWash,
			int lastLineNumber,
			int checkCOG) throws ServerArchipelException {

		//Handling of moved COGs
		if (deliveryScansForWash != null && deliveryScansForWash.size() != 0) {
			// checkCOG 0 bills all scans. 1 bills only scans without charge washing. 2 bills only
			// scans with charge washing and marks the lines as subtype 15.
			if (checkCOG == 0) { //Sum of all moved COGs
				
				//bundle the delivery scans which have same product, size, finishingmethod and wearer employment with wash/COG indicator set to yes/no or no/yes
				Iterator it2 = deliveryScansForWash.iterator();
				DeliveryScan ds2 = null;
				boolean found = false;
				while (it2.hasNext()) {
					DeliveryScan ds1 = (DeliveryScan)it2.next();
					
					if (lineBelongToPLPC(plpc, new Product(ds1.getProductLink().getID()), new SizeDefinition(ds1.getSizeDefinitionLink().getID()), new FinishingMethod(ds1.getFinishingMethod().getID())) ) { 
						
						if (ds2 != null) {
							if ( ds2.getProductLink().getID() == ds1.getProductLink().getID()
									&& ds2.getSizeDefinitionLink().getID() == ds1.getSizeDefinitionLink().getID() 
								    && ds2.getFinishingMethod().getID() == ds1.getFinishingMethod().getID()
								    && ds2.getWearerEmploymentLink().getID() == ds1.getWearerEmploymentLink().getID()
								    && ds2.isChargeWashing() != ds1.isChargeWashing() ) {
								// Scans are merged only when product, size, finishing method and
								// wearer employment all match and their wash flags differ; the
								// merged count goes to the earlier scan, and the later one is
								// removed from the list.
								ds2.setTotalNumberOfPieces(ds1.getTotalNumberOfPieces() + ds2.getTotalNumberOfPieces());
								it2.remove();
								// Resetting ds2 makes the next matching scan start a new pair, so
								// one scan is never merged twice. Only adjacent matching scans are
								// compared, so the list order decides which scans combine.
								ds2 = null;
							}
						}
						
						if (ds2 == null)
							ds2 = ds1;
					}
				}
				
			}
			
			Iterator itDel = deliveryScansForWash.iterator();
			DeliveryScan ds = null;

			// Scans are billed only while billed quantity remains. A scan that matches is billed
			// in full even when it is larger than what remains, and the remainder is then clamped
			// at zero.
			while (itDel.hasNext() && (billedQty > 0)) {
				ds = (DeliveryScan) itDel.next();      // Find deliveryscans
				
				if (lineBelongToPLPC(plpc, new Product(ds.getProductLink().getID()), new SizeDefinition(ds.getSizeDefinitionLink().getID()), new FinishingMethod(ds.getFinishingMethod().getID())) &&
						( (checkCOG == 1 && (!ds.isChargeWashing())) || 
						  (checkCOG == 2 && (ds.isChargeWashing())) || 
						  (checkCOG == 0)
						)
						) { 

					InvoiceLineProduct washInvoiceLine = createProductInvoiceLine(proxyPL,
							trans, 
							invoiceLineType, 
							invoiceHeader, 
							plpc.getProduct(),
							ds.getSizeDefinitionLink().getSizeDefinition(),
							plpc.getFinishingMethod(),
							plpc.getCustomCode(),
							plpc.getCustomDescription(),
							plpc.getBillingMethod(),
							plpc.getSoilCountMethod(),
							price, 
							discount, 
							ds.getTotalNumberOfPieces(), 
							ds.getTotalNumberOfPieces(), 
							0, 
							extend, 
							taxGroup,
							null, 
							specialCharges, 
							custSpecChargeAmounts, 
							plpc.getCurrentPriceValue(3), 
							plpc.getProcessBU_ID(), 
							plpc);

					lastLineNumber++;
					// Scan-based lines always get subtype 1, except that COG-only lines get 15.
					// The remainder line below keeps its default subtype unless checkCOG is 2.
					washInvoiceLine.setInvoiceLineSubType(1L);
					if (checkCOG == 2)
						washInvoiceLine.setInvoiceLineSubType(15L);
					washInvoiceLine.setLineNumber(lastLineNumber);
					washInvoiceLine.setDelayedEvenExchange(plpc.getDelayedEvenExchange());

					// Weareremploymentlink overzetten
					if(ds.getWearerEmploymentLink() != null) {
						washInvoiceLine.setWearerEmployment(new WearerEmployment(ds.getWearerEmploymentLink().getID()));
						pdWearerEmploymentLink.loadRelatedInfoForInvoice(trans, washInvoiceLine.getWearerEmployment());
					}

					invoiceHeader.getInvoiceLines().add(washInvoiceLine);

					// This reads the wearer from the line, so it expects the scan to carry a
					// wearer employment link.
					showDebugMessage(proxyPL,
							logProcessing,
							6,
							"DeliveryScans:  " +
							",Wearer=" + washInvoiceLine.getWearerEmployment().getWearer().getWearerNumber() +
							" ,Quantity=" + ds.getTotalNumberOfPieces());

					billedQty -= ds.getTotalNumberOfPieces();
					if (billedQty < 0)
						billedQty = 0;
					deliveredQty -= ds.getTotalNumberOfPieces();
					if (deliveredQty < 0)
						deliveredQty = 0;

					// A billed scan is removed from the shared list, so a later call for another
					// product list line cannot bill it again.
					itDel.remove();      // Remove delivery scan
				}
			}
		}
		// Add remaining wash invoice line
		if(billedQty > 0
				) { 
			InvoiceLineProduct washInvoiceLine = createProductInvoiceLine(proxyPL, 
					trans, 
					invoiceLineType, 
					invoiceHeader, 
					plpc.getProduct(),
					plpc.getSizeDefinition(),
					plpc.getFinishingMethod(), 
					plpc.getCustomCode(),
					plpc.getCustomDescription(),
					plpc.getBillingMethod(),
					plpc.getSoilCountMethod(),
					price, 
					discount, 
					deliveredQty, 
					billedQty, 
					0, 
					extend, 
					taxGroup, 
					null, 
					specialCharges,
					custSpecChargeAmounts,
					plpc.getCurrentPriceValue(3), 
					plpc.getProcessBU_ID(), 
					plpc);
			lastLineNumber++;
			washInvoiceLine.setLineNumber(lastLineNumber);
			washInvoiceLine.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
			if (checkCOG == 2)
				washInvoiceLine.setInvoiceLineSubType(15L);
			invoiceHeader.getInvoiceLines().add(washInvoiceLine);
		}

		return lastLineNumber;
	}

	/**
	 * Creates lease wash invoice lines for the wearer inventories that belong to the product list line.
	 */
	private int createWashInvLinesForLease(
		ProxyCallbackProgressListener proxyPL,
		Transaction trans,
		Customer customer,
		InvoiceHeader invoiceHeader,
		ProductListPerCustomer plpc,
		ArrayList deliveryNotes,
		ArrayList wearerInventoriesCopyForWash,
		TaxGroup taxGroup,
		ArrayList specialCharges,
		Hashtable custSpecChargeAmounts,
		int lastLineNumber,
		boolean deliveredQtyPerInventory)
		throws ServerArchipelException {

		if(wearerInventoriesCopyForWash != null && wearerInventoriesCopyForWash.size() != 0){
			Iterator it = wearerInventoriesCopyForWash.iterator();

			while (it.hasNext()) {
				WearerInventory wInventory = (WearerInventory) it.next();
				loadSizeDefinitionFromList(trans, wInventory.getSizeDefinition());
				updateStrDescription(wInventory.getSizeDefinition(), customer.getLanguage());

				if (lineBelongToPLPC(plpc, 
									wInventory.getProduct(), 
								    wInventory.getSizeDefinition(), 
								    wInventory.getFinishingMethod())
				) { 

					showDebugMessage(proxyPL,
						logProcessing,
						6,
							"WInventory="
								+ wInventory.getID()
								+ " Product="
								+ plpc.getProduct().getCode()
								+ ", Size="
								+ wInventory.getSizeDefinition().getCode()
								+ ", FinMethod="
								+ plpc.getFinishingMethod().getCode());

					int m_delivered = 0;
					int billedQty = 0;
					
					if (deliveredQtyPerInventory){
						//the delivered quantity is taken from the wearer inventory
						billedQty = wInventory.getDeliveredQtyPerInventory();
						m_delivered = billedQty;
					}else{
						// Without delivery notes, the delivered quantity stays 0 and the billed
						// quantity falls back to the changes per week.
						if (deliveryNotes.size() >= 1) {
							m_delivered =
								pdDeliveryScan.getRealDeliveredQty(
									trans,
									wInventory.getWearerEmployment().getID(),
									-1,
									plpc.getProduct().getID(),
									wInventory.getSizeDefinition().getID(),
									plpc.getFinishingMethod().getID(),
									true,
									deliveryNotes);
						}
	
						billedQty = wInventory.getChangesPerWeek();
	
						// If charge over use and delivered quantity larger than changes per week, then don't take changesPerWeek, but take delivered quantity
						if (plpc.isChargeOverUse() && m_delivered > wInventory.getChangesPerWeek()) {
							billedQty = m_delivered;
						}
					}

					double price = 0.0;

					// Per-inventory quantities take a generic wash price unless
					// getChargeWashesOnlyForCOG is 0. When no price is found, -999.0 marks it as
					// missing for checkInvoiceLineData.
					if (!deliveredQtyPerInventory || (deliveredQtyPerInventory && plpc.getChargeWashesOnlyForCOG() == 0)) {
						price = plpc.getCurrentPriceValue(1);
					}
					else {
						GenericWashPrice gwp =  pdPrices.findWashPrice(trans, 
								(plpc.getChargeWashesOnlyForCOG() != 2 ? 2 : 1), invoiceHeader.getCustomer().getID(),
								plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), invoiceHeader.getInvoiceDate(), plpc.getID());
					
						price = (gwp==null ? -999.0 : gwp.getPrice());
					}
					
					double discount = plpc.getCurrentDiscountValue(1);
					
					if (checkInvoiceLineData(
						proxyPL,
						plpc.getProduct(),
						wInventory.getSizeDefinition(),
						plpc.getFinishingMethod(),
						price,
						billedQty,
						"Wash",
						customer.getNumber()))
					{
						InvoiceLineProduct washInvoiceLine = createProductInvoiceLine(
							proxyPL,
							trans,
							invoiceLineTypes[2],
							invoiceHeader,
							plpc.getProduct(),
							wInventory.getSizeDefinition(),
							plpc.getFinishingMethod(),
							plpc.getCustomCode(),
							plpc.getCustomDescription(),
							plpc.getBillingMethod(),
							plpc.getSoilCountMethod(),
							price,
							discount,
							m_delivered,
							billedQty,
							0,
							deliveryDaysUS ? true : customer.getPaymentMethod() == 1,
							taxGroup,
							null,
							specialCharges,
							custSpecChargeAmounts,
							plpc.getCurrentPriceValue(3),
							plpc.getProcessBU_ID(),
							plpc);

						washInvoiceLine.setInvoiceLineSubType(13L);
						lastLineNumber++;
						washInvoiceLine.setLineNumber(lastLineNumber);
						washInvoiceLine.setDelayedEvenExchange(plpc.getDelayedEvenExchange());

						// Weareremploymentlink overzetten
						if (wInventory.getWearerEmployment() != null)
							pdWearerEmploymentLink.loadRelatedInfoForInvoice(
								trans,
								wInventory.getWearerEmployment());
						washInvoiceLine.setWearerEmployment(wInventory.getWearerEmployment());

						// A positive value means under-use and a negative value means over-use.
						// For example 5 changes against 7 delivered gives -2.
						washInvoiceLine.setQtyOverUnderUse(wInventory.getChangesPerWeek() - m_delivered);

						invoiceHeader.getInvoiceLines().add(washInvoiceLine);
					}


					// Remove wearer inventory from list so it cannot be used twice
					if (!deliveredQtyPerInventory)
						it.remove();
				}
			}
			return lastLineNumber;
		}
		else 
			return lastLineNumber;
	}

  

  
  
  // Creates the garment rent invoice lines of one product list entry and returns the last used line number
  private int createGarmentRentInvLinesPerPLPC( ProxyCallbackProgressListener proxyPL, Transaction trans, Customer customer, InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, ArrayList wearerInventories, TaxGroup taxGroup, ArrayList specialCharges, Hashtable custSpecChargeAmounts, int lastLineNumber, ArrayList processedWearerInventories, ArrayList deliveryNotes, boolean isDeliveredQtyPerInventory, ArrayList processedWearerInventoriesForDeliveredQty, ArrayList notInvoicedReplacingWI ) throws ServerArchipelException
  {
  	// Nothing to bill: the line number is returned unchanged so the caller keeps numbering from
  	// where it was.
  	if (wearerInventories==null || wearerInventories.size()==0) return lastLineNumber;
		
    // Specifications 3 and 5 produce no lines here; only 4 (one summed line per entry) and 1 or 2
    // (per wearer inventory) are handled below.
    if (customer.getGarmentRentSpecification()==3 || customer.getGarmentRentSpecification()==5) return lastLineNumber;
      
    showDebugMessage( proxyPL, logProcessing, 5, "GRSPEC="+customer.getGarmentRentSpecification()+" Product="+plpc.getProduct().getID()+", Size="+plpc.getSizeDefinition().getID()+", FinMethod="+plpc.getFinishingMethod().getID());
      
    Date tempStartDate = null, tempEndDate=null;
    boolean hasInvoicedSwingSuit=false;
      
        // Specification 4: all matching wearer inventories are summed into one invoice line for
        // the product list entry, so quantities accumulate across the loop.
        if ( customer.getGarmentRentSpecification()==4 ) {
          int billedQty=0, inventory=0, deliveredQty=0;
          Iterator it=wearerInventories.iterator();
          boolean haveWInvSameTempRentStop=true, hasTempRentStop=false, existWInvWithoutTempRentStop=true;
          // For the WMU company this flag starts false and is set only when some matching
          // inventory has no active rent stop on the invoice date.
          if (forCompanyWMU) existWInvWithoutTempRentStop=false;
          Date prevTempStartDate=null, prevTempEndDate=null;
          while ( it.hasNext() ) {
            WearerInventory wInventory=( WearerInventory )it.next();
            showDebugMessage( proxyPL, logProcessing, 6, "WInventory= Product="+wInventory.getProduct().getID()+", Size="+wInventory.getSizeDefinition().getID()+", FinMethod="+wInventory.getFinishingMethod().getID());

            // An inventory counts when it belongs to this entry and either has circulating stock
            // or is billed regardless of stock; with replaced-product charging on, only
            // inventories whose replacement flag is null or "Y" qualify.
            if ( lineBelongToPLPC( plpc, wInventory.getProduct(), wInventory.getSizeDefinition(), wInventory.getFinishingMethod() ) && ( wInventory.getCircInventory()!=0 || ( isAUS && plpc.getBillingMethod()==3 && plpc.getInventoryBillingType()==2 ) || plpc.getBillingMethod()==1 ) && (!chargeReplacedProduct || ( chargeReplacedProduct && (wInventory.getReplStillToBeCharged()==null || wInventory.getReplStillToBeCharged().equals("Y") ) ) ) ) {
              // Reset per inventory so one inventory's rent stop does not suppress billing of the
              // next.
              hasTempRentStop=false;
              
              // Check the temporary delivery stop
              boolean tempDelStopDefined=false;
              if (plpc.getBillingMethod()==3) tempDelStopDefined=pdTemporaryDeliveryStop.hasTempDelStopForRent( trans, customer.getID(), wInventory.getProduct().getID(), wInventory.getSizeDefinition().getID(), wInventory.getFinishingMethod().getID(), wInventory.getWearerEmployment().getDistributionPoint().getID(), invoiceHeader.getInvoiceDate() );
              
              boolean considerLine=true;
              
				      // Check if the replaced inventory is being charged, If I'm processing the replacement ignore it
              if ("Y".equals(wInventory.getReplStillToBeCharged()) && chargeReplacedProduct) {
                // When the replaced inventory is still billed and its replacement already has
                // invoicable items in circulation, the replaced one is dropped and its flag is
                // cleared (null) if max inventory or changes per week differ, otherwise set to
                // "N".
                long replWiID=pdWearerInventory.getReplacementWearerInventoryID(trans, wInventory.getID(), false);
                if (replWiID>0) {
                  considerLine=!pdWearerInventory.hasInvoicableItemsInCirculation( trans, replWiID, invoiceHeader.getInvoiceDate() );
                  if (!considerLine) {
                    if ((wInventory.getMaxInventory()>0 && wInventory.getOldMaxInventory()>0 && wInventory.getOldMaxInventory()!=wInventory.getMaxInventory()) || (wInventory.getChangesPerWeek()>0 && wInventory.getOldChangesPerWeek()>0 && wInventory.getChangesPerWeek()!=wInventory.getOldChangesPerWeek()) )
                      wInventory.setReplStillToBeCharged(null);
                    else
                      wInventory.setReplStillToBeCharged("N");
                  }
                }
              }
              
              // For changes-per-week rent of merchandise type 2, an inventory whose circulating
              // stock minus loss-charged quantity is zero or less is skipped, e.g. 3 circulating
              // with 3 loss-charged gives 0 and is not billed.
              if ( plpc.getProduct().getTypeOfMerchandise()==2 && plpc.getBillingMethod()==1 &&  plpc.isChangesPerWeek() && considerLine ) {
                considerLine=(wInventory.getCircInventory()-wInventory.getLossChargedQty())>0;
                if (!considerLine)
                  showDebugMessage( proxyPL, logProcessing, 6, "    WInv not considered because CircInventory("+wInventory.getCircInventory()+") <= ReturnedQty ("+wInventory.getLossChargedQty()+")");
                else {
                  considerLine=pdWearerInventory.hasInvoicableItemsInCirculation( trans, wInventory.getID(), invoiceHeader.getInvoiceDate() );
                  if (!considerLine)
                    showDebugMessage( proxyPL, logProcessing, 6, "    WInv not considered because there is no unique or non unique item in circulation issued based on it");
                }
              }

              if (forCompanyWMU) {
                tempStartDate=wInventory.getTemporaryRentStopStartDate();
                tempEndDate=wInventory.getTemporaryRentStopEndDate();
                // Any change in rent stop dates between consecutive inventories marks the set as
                // not sharing one rent stop; the combined line may then not carry the rent stop
                // text.
                if (prevTempStartDate!=null && tempStartDate!=null && ABSUtil.compareSQLDates( tempStartDate, prevTempStartDate )!=0 || prevTempEndDate!=null && tempEndDate!=null && ABSUtil.compareSQLDates( tempEndDate, prevTempEndDate )!=0) haveWInvSameTempRentStop=false;
                // A rent stop applies only when both dates exist and the invoice date lies within
                // them, inclusive on both ends.
                if (tempStartDate!=null && tempEndDate!=null && ABSUtil.compareSQLDates( wInventory.getTemporaryRentStopStartDate(), invoiceHeader.getInvoiceDate() )<=0 && ABSUtil.compareSQLDates( wInventory.getTemporaryRentStopEndDate(), invoiceHeader.getInvoiceDate() )>=0 ) hasTempRentStop=true;
                else existWInvWithoutTempRentStop=true;
                
                prevTempStartDate=tempStartDate;
                prevTempEndDate=tempEndDate;
              }
              
              if (considerLine && !hasTempRentStop && !tempDelStopDefined) {
                int deliveredQtyA=0;
                // Delivered quantity comes either from the inventory itself or from delivery scans
                // against the given delivery notes.
                if (isDeliveredQtyPerInventory) deliveredQtyA=wInventory.getDeliveredQtyPerInventory();
                else                            deliveredQtyA=pdDeliveryScan.getRealDeliveredQty( trans, wInventory.getWearerEmployment().getID(),invoiceHeader.getCustomer().getID(), wInventory.getProduct().getID(),wInventory.getSizeDefinition().getID(),plpc.getFinishingMethod().getID(), false, deliveryNotes   );
                showDebugMessage( proxyPL, logProcessing, 6, "Delqty="+deliveredQtyA);
                if ((plpc.getBillingMethod()==1) && plpc.isChangesPerWeek()) {
                  // With replaced-product charging and the flag "Y", the old changes per week are
                  // billed instead of the current ones.
                  billedQty+=(chargeReplacedProduct && "Y".equals(wInventory.getReplStillToBeCharged()) ? wInventory.getOldChangesPerWeek() : wInventory.getChangesPerWeek()); 
                  // Over-use adds the excess deliveries, e.g. 2 changes per week and 5 delivered
                  // bill 2+3=5.
                  if ( plpc.isChargeOverUse() && wInventory.getChangesPerWeek()<deliveredQtyA ) billedQty+=deliveredQtyA-wInventory.getChangesPerWeek();
                } else
                  if (plpc.getInventoryBillingType()==1) billedQty+=wInventory.getCircInventory()-wInventory.getLossChargedQty();
                  else
                  if (plpc.getInventoryBillingType()==2) billedQty+=(chargeReplacedProduct && "Y".equals(wInventory.getReplStillToBeCharged()) ? wInventory.getOldMaxInventory() : wInventory.getMaxInventory());             
                inventory+=wInventory.getCircInventory()-wInventory.getLossChargedQty();
                deliveredQty+=deliveredQtyA;
              }
              // Removing the inventory from the input list keeps later product list entries from
              // billing it again; it is recorded as processed even when it was not billed.
              it.remove();
              processedWearerInventories.add( wInventory );
              // The whole remaining input list is added here, not just the current inventory.
              if ( isDeliveredQtyPerInventory )
                processedWearerInventoriesForDeliveredQty.addAll( wearerInventories );
            }
          }

          // Billing method 3 without inventory billing type 1 or 2 bills the entry's own
          // circulating inventory, overriding the summed quantity.
          if (plpc.getBillingMethod()==3 && plpc.getInventoryBillingType()!=1 && plpc.getInventoryBillingType()!=2) billedQty=plpc.getInventoryInCirc();
                  
          // Check the temporary delivery stop, only for customers following the new US rules
          boolean tempDelStopDefined=false;
          // Under the US delivery-day rules a delivery stop on the whole entry (any distribution
          // point, passed as -1) zeroes the billed quantity while the line is still created.
          if (bm2TemporaryStopRentSetting==1 && deliveryDaysUS) { 
              tempDelStopDefined=pdTemporaryDeliveryStop.hasTempDelStopForRent( trans, customer.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), -1, invoiceHeader.getInvoiceDate() );
              if (tempDelStopDefined)
                billedQty=0;
          }

          // -999 marks a price that was not found; rent types other than 1, 2 and 5 keep it.
          double price=-999, discount;
                // Retrieve the price to be charged for this piece of merchandise
                switch( plpc.getRentType(hasUnderUse) ) {
                  case 1: case 5:
                    price=plpc.getCurrentPriceValue(2);
                    break;
                  case 2:
                    GenericRentPrice grp=pdPrices.findChangesPerWeekPrice( trans, 2, 1, customer.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), invoiceHeader.getInvoiceDate(), false, setPricePerChange );
                    if (grp!=null) price=grp.getPrice();
                    break;
                }
          discount=plpc.getCurrentDiscountValue(2);

          // The line is dropped when the data check fails, or when every inventory had a rent stop
          // but their dates differed.
          boolean dataOk=checkInvoiceLineData( proxyPL, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), price, billedQty, "Rent", customer.getNumber() ) && (existWInvWithoutTempRentStop || haveWInvSameTempRentStop);
          if (dataOk ) {
            // Uses the dates of the last inventory seen in the loop.
            if (tempStartDate!=null && tempEndDate!=null && ABSUtil.compareSQLDates( tempStartDate, invoiceHeader.getInvoiceDate() )<=0 && ABSUtil.compareSQLDates( tempEndDate, invoiceHeader.getInvoiceDate() )>=0 ) hasTempRentStop=true;

            InvoiceLineProduct prodInvLine=createProductInvoiceLine( proxyPL, trans, this.invoiceLineTypes[1], invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), (forCompanyWMU && haveWInvSameTempRentStop && hasTempRentStop ? "RENT STOP SINCE "+ABSUtil.getABSDateFormatted( session.getLocale(), tempStartDate ) : plpc.getCustomDescription()), plpc.getBillingMethod(), plpc.getSoilCountMethod(), price, discount, deliveredQty, billedQty, inventory, deliveryDaysUS ? plpc.isBilledOnDate( invoiceHeader.getInvoiceDate() ) : (customer.getPaymentMethod()==1), taxGroup, null, specialCharges, custSpecChargeAmounts, plpc.getCurrentPriceValue(3), plpc.getProcessBU_ID(), plpc);
            // Line numbers are assigned only after a line is created, so skipped entries leave no
            // gaps.
            lastLineNumber++;
            prodInvLine.setLineNumber( lastLineNumber );
            invoiceHeader.getInvoiceLines().add( prodInvLine );
            prodInvLine.setInvoiceLineSubType( customer.getGarmentRentSpecification() );
            // A summed line spans many wearers, so it is linked to none.
            prodInvLine.setWearerEmployment( null );
            prodInvLine.setInvoiceQtyColumn(plpc.getProduct().getInvoiceColumn());
            if (forCompanyWMU && haveWInvSameTempRentStop && hasTempRentStop)
              prodInvLine.setExtend( false );
          }

        } else
        if ( customer.getGarmentRentSpecification()==1 || customer.getGarmentRentSpecification()==2 ) {
          Iterator it=wearerInventories.iterator();
          while ( it.hasNext() ) {
            WearerInventory wInventory=( WearerInventory )it.next();

            // Load the field lossChargedQty of the current Wearer Inventory
            wInventory.setLossChargedQty( pdWearerInventory.loadLossChargedQty( trans, wInventory.getID() ) );
            
            // Check if the PLPC's product is the same as the WInventory's product
            if ( lineBelongToPLPC( plpc, wInventory.getProduct(), wInventory.getSizeDefinition(), wInventory.getFinishingMethod() ) && ( wInventory.getCircInventory()!=0 || ( isAUS && ( (plpc.getBillingMethod()==3 && plpc.getInventoryBillingType()==2 ) || plpc.getBillingMethod()==1 ) ) ) && (!chargeReplacedProduct || ( chargeReplacedProduct && (wInventory.getReplStillToBeCharged()==null || wInventory.getReplStillToBeCharged().equals("Y") ) ) ) ) {
              showDebugMessage( proxyPL, logProcessing, 6, "WInventory="+wInventory.getID()+" Product="+wInventory.getProduct().getID()+", Size="+wInventory.getSizeDefinition().getID()+", FinMethod="+wInventory.getFinishingMethod().getID()+", winv.circ="+wInventory.getCircInventory()+", winv.loss="+wInventory.getLossChargedQty()+", winv.changes="+wInventory.getChangesPerWeek());
              boolean considerLine=true, hasTempRentStop=false;
              // Inventories listed as not-invoiced replacements are skipped and stay in the input
              // list, since the continue bypasses the removal at the end.
              if (notInvoicedReplacingWI.size()>0 && notInvoicedReplacingWI.contains(wInventory.getID())) {
            	        showDebugMessage( proxyPL, logProcessing, 6, "Not invoiced processed WI"+wInventory.getID());
              	      continue;
              }
              
				      // Check if the replaced inventory is being charged, If I'm processing the replacement ignore it
              if ("Y".equals(wInventory.getReplStillToBeCharged()) && chargeReplacedProduct) {
                long replWiID=pdWearerInventory.getReplacementWearerInventoryID(trans, wInventory.getID(), false);
                if (replWiID>0) {
    				      // The replaced inventory is billed only while its replacement is itself
    				      // not invoiced; if dropped, a changed max inventory or changes per week
    				      // still bills it with the flag cleared, and the new flag is marked to be
    				      // stored.
    				      considerLine=(notInvoicedReplacingWI.contains(replWiID));
                  if (!considerLine) {
                    if ((plpc.getBillingMethod()==3 && wInventory.getMaxInventory()>0 && wInventory.getOldMaxInventory()>0 && wInventory.getOldMaxInventory()!=wInventory.getMaxInventory()) || (plpc.getBillingMethod()==1 && wInventory.getChangesPerWeek()>0 && wInventory.getOldChangesPerWeek()>0 && wInventory.getChangesPerWeek()!=wInventory.getOldChangesPerWeek()) ) {
                      wInventory.setReplStillToBeCharged(null);
                      considerLine=true;
                    } else
                      wInventory.setReplStillToBeCharged("N");
                    wInventory.setStore_replStillToBeCharged(true);
                  }
                }
              } else
              if (!chargeReplacedProduct) {
              long replWiID=pdWearerInventory.getReplacementWearerInventoryID(trans, wInventory.getID(), true);
              showDebugMessage( proxyPL, logProcessing, 6, "    Found workorder for replacement "+replWiID+")");
              // Without replaced-product charging, a replaced inventory with negative net stock is
              // skipped and also left in the input list.
              if (replWiID>0 && (wInventory.getCircInventory()-wInventory.getLossChargedQty())<0) {
                    showDebugMessage( proxyPL, logProcessing, 6, "Not invoiced replaced"+wInventory.getID());
                    continue;
              }

              considerLine=pdWearerInventory.hasInvoicableItemsInCirculation( trans, wInventory.getID(), invoiceHeader.getInvoiceDate() );
              if (!considerLine)
                showDebugMessage( proxyPL, logProcessing, 6, "    WInv not considered because there is no unique or non unique item in circulation issued based on it");
              }

              if ( plpc.getProduct().getTypeOfMerchandise()==2 && plpc.getBillingMethod()==1 &&  plpc.isChangesPerWeek() && considerLine && chargeReplacedProduct) {
                // Unlike specification 4, a net stock of exactly zero is still considered here.
                considerLine=(wInventory.getCircInventory()-wInventory.getLossChargedQty())>=0;
                if (!considerLine)
                  showDebugMessage( proxyPL, logProcessing, 6, "    WInv not considered because CircInventory("+wInventory.getCircInventory()+") <= ReturnedQty ("+wInventory.getLossChargedQty()+")");
                else {
                  considerLine=pdWearerInventory.hasInvoicableItemsInCirculation( trans, wInventory.getID(), invoiceHeader.getInvoiceDate() );
                  if (!considerLine)
                    showDebugMessage( proxyPL, logProcessing, 6, "    WInv not considered because there is no unique or non unique item in circulation issued based on it");
                }
              }

              if (forCompanyWMU) {
                tempStartDate=wInventory.getTemporaryRentStopStartDate();
                tempEndDate=wInventory.getTemporaryRentStopEndDate();
                if (tempStartDate!=null && tempEndDate!=null && ABSUtil.compareSQLDates( wInventory.getTemporaryRentStopStartDate(), invoiceHeader.getInvoiceDate() )<=0 && ABSUtil.compareSQLDates( wInventory.getTemporaryRentStopEndDate(), invoiceHeader.getInvoiceDate() )>=0 ) hasTempRentStop=true;
              }

              // Check the temporary delivery stop
              boolean tempDelStopDefined=false;
              if (plpc.getBillingMethod()==3) tempDelStopDefined=pdTemporaryDeliveryStop.hasTempDelStopForRent( trans, customer.getID(), wInventory.getProduct().getID(), wInventory.getSizeDefinition().getID(), wInventory.getFinishingMethod().getID(), wInventory.getWearerEmployment().getDistributionPoint().getID(), invoiceHeader.getInvoiceDate() );
              if (considerLine && !tempDelStopDefined) {
                int billedQty=0;
                int deliveredQty=0;
                if (isDeliveredQtyPerInventory)
                	deliveredQty=wInventory.getDeliveredQtyPerInventory();
                else
                	deliveredQty=pdDeliveryScan.getRealDeliveredQty( trans, wInventory.getWearerEmployment().getID(),invoiceHeader.getCustomer().getID(), wInventory.getProduct().getID(),wInventory.getSizeDefinition().getID(),plpc.getFinishingMethod().getID(), false, deliveryNotes   );
                showDebugMessage( proxyPL, logProcessing, 6, "Delqty="+deliveredQty);
                if ((plpc.getBillingMethod()==1) && plpc.isChangesPerWeek()) {
                  // A "Y" inventory bills old changes per week when replaced products are charged,
                  // otherwise nothing; a swing suit adds one change.
                  billedQty=("Y".equals(wInventory.getReplStillToBeCharged()) ? (chargeReplacedProduct ? wInventory.getOldChangesPerWeek() : 0) : wInventory.getChangesPerWeek()); 
                  if (wInventory.getSwingSuitStatus()==1) {
                    billedQty++;
                    hasInvoicedSwingSuit=true;
                  }
                  // Over-use raises the billed quantity to the delivered quantity, e.g. 3 billed
                  // and 5 delivered bill 5.
                  if ( plpc.isChargeOverUse() && billedQty<deliveredQty ) billedQty=deliveredQty;
                } else {
                  if (plpc.getInventoryBillingType()==1) billedQty=wInventory.getCircInventory()-wInventory.getLossChargedQty();
                  else
                  if (plpc.getInventoryBillingType()==2) billedQty=("Y".equals(wInventory.getReplStillToBeCharged()) ? (chargeReplacedProduct ? wInventory.getOldMaxInventory() : 0) : wInventory.getMaxInventory());	            
                  // For non changes-per-week billing, the swing suit adds one only under billing
                  // method 1.
                  if (wInventory.getSwingSuitStatus()==1 && plpc.getBillingMethod()==1) {
                    billedQty++;
                    hasInvoicedSwingSuit=true;
                  }                  
                }
                        
                // Check the temporary delivery stop, only for customers following the new US rules
                tempDelStopDefined=false;
                if (bm2TemporaryStopRentSetting==1 && deliveryDaysUS) {
                    tempDelStopDefined=pdTemporaryDeliveryStop.hasTempDelStopForRent( trans, customer.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), -1, invoiceHeader.getInvoiceDate() );
                    if (tempDelStopDefined)
                      billedQty=0;
                }

                // The inventory's own actual price wins; the list or changes-per-week price is
                // looked up only without it.
                double price=(wInventory.getActualPrice()!=null ? wInventory.getActualPrice().getPrice() : -999);
                if (price==-999) {  // The price is only looked up when the wearer inventory has no actual price
                  switch( plpc.getRentType(hasUnderUse) ) {
                    case 1: case 5:
                      price=plpc.getCurrentPriceValue(2);
                      break;
                    case 2:
                      GenericRentPrice grp=pdPrices.findChangesPerWeekPrice( trans, 2, chargeReplacedProduct && "Y".equals(wInventory.getReplStillToBeCharged()) ? wInventory.getOldChangesPerWeek() : wInventory.getChangesPerWeek(), customer.getID(), plpc.getProduct().getID(), wInventory.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), invoiceHeader.getInvoiceDate(), changesPerWeekPricing==0, true );
                      if (grp!=null) price=grp.getPrice();
                      break;
                  }
                }

                double discount;
                discount=plpc.getCurrentDiscountValue(2);

                boolean dataOk=true;
                // Only specification 1 validates the line data; specification 2 lines are accepted
                // unless the rent stop overlap check below rejects them.
                if (customer.getGarmentRentSpecification()==1)
                  dataOk=checkInvoiceLineData( proxyPL, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), price, billedQty, "Rent", customer.getNumber() );
                    
                // Check if there is another line for the same wearer but overlaping the temp rent stop dates
                if (forCompanyWMU && customer.getGarmentRentSpecification()==2 && hasTempRentStop && pdWearerInventory.existsOtherWearerInvEmployment( trans, wInventory.getWearerEmployment().getID(), invoiceHeader.getInvoiceDate(), tempStartDate, tempEndDate ))
                  dataOk=false;
                
                if (dataOk) {
                  loadSizeDefinitionFromList( trans, wInventory.getSizeDefinition() );
                  updateStrDescription( wInventory.getSizeDefinition(), invoiceHeader.getCustomer().getLanguage() );
                  
                  if ( isDeliveredQtyPerInventory )
                    processedWearerInventoriesForDeliveredQty.add( wInventory );
                  
                  // The inventory quantity shown is net circulating stock, except for database
                  // code "PCO" with billing method 1, where max inventory (old max when billing a
                  // replaced "Y" product) is used.
                  InvoiceLineProduct prodInvLine=createProductInvoiceLine( proxyPL, trans, this.invoiceLineTypes[1], invoiceHeader, plpc.getProduct(), wInventory.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), (forCompanyWMU && hasTempRentStop ? "RENT STOP SINCE "+ABSUtil.getABSDateFormatted( session.getLocale(), tempStartDate ) : plpc.getCustomDescription()), plpc.getBillingMethod(), plpc.getSoilCountMethod(), price, discount, deliveredQty, billedQty, (plpc.getBillingMethod()==1 && "PCO".equals(AppServer.getInstance().getDatabaseCode()) ? (chargeReplacedProduct && "Y".equals(wInventory.getReplStillToBeCharged()) ? wInventory.getOldMaxInventory() : wInventory.getMaxInventory()) : wInventory.getCircInventory()-wInventory.getLossChargedQty()), deliveryDaysUS ? plpc.isBilledOnDate( invoiceHeader.getInvoiceDate() ) : (customer.getPaymentMethod()==1), taxGroup, null, specialCharges, custSpecChargeAmounts, plpc.getCurrentPriceValue(3), true, plpc.getProcessBU_ID(), plpc, hasInvoicedSwingSuit);

                  if (forCompanyWMU && hasTempRentStop)
                    prodInvLine.setExtend( false );
                  
                  if ( customer.getGarmentRentSpecification() == 1 ) {  // One line per wearer inventory
                    lastLineNumber++;
                    prodInvLine.setLineNumber( lastLineNumber );
                    invoiceHeader.getInvoiceLines().add( prodInvLine );
                  }
                  else {
                    // Looks for an existing line of the same wearer in this invoice column; -1
                    // means none.
                    int matchLine=findMatchingLineNumber( wInventory.getWearerEmployment(), invoiceHeader.getInvoiceLines(), lineNoForColumn[plpc.getProduct().getInvoiceColumn()], plpc.getProduct().getID() );
                    if ( matchLine!=-1 ) {
                      InvoiceLineProduct prodInvLineParent=( InvoiceLineProduct )invoiceHeader.getInvoiceLines().get( matchLine );
                      prodInvLine.setLineNumber( prodInvLineParent.getLineNumber() );
                      // Same code: the new line is folded into the parent, whose size is cleared
                      // because the quantities now span sizes, and the new line is not added
                      // itself.
                      if (prodInvLine.getCode().equals(prodInvLineParent.getCode())) {
                        prodInvLineParent.setSizeDefinition( null );
                        prodInvLineParent.setBilledQty( prodInvLineParent.getBilledQty()+prodInvLine.getBilledQty() );
                        prodInvLineParent.setAmount( prodInvLineParent.getAmount()+prodInvLine.getAmount() );
                        prodInvLineParent.setDeliveredQty( prodInvLineParent.getDeliveredQty()+prodInvLine.getDeliveredQty() );
                        prodInvLineParent.setInventoryQty( prodInvLineParent.getInventoryQty()+prodInvLine.getInventoryQty() );
                        if (prodInvLineParent.getPrice()==0)
                          prodInvLineParent.setPrice( prodInvLine.getPrice() );  // The price is only taken over while the parent line has none
                      } else
                        invoiceHeader.getInvoiceLines().add( matchLine, prodInvLine );
                    } else {
                      lastLineNumber++;
                      prodInvLine.setLineNumber( lastLineNumber );
                      invoiceHeader.getInvoiceLines().add( prodInvLine );
                    }
                    // Overwrites the product's short description with the column description,
                    // which also affects the shared product object.
                    prodInvLine.getProduct().setShortDescription( this.descColumn[plpc.getProduct().getInvoiceColumn()] );     // Reload the correct description for the column
                  }
                  prodInvLine.setInvoiceLineSubType( customer.getGarmentRentSpecification() );
                  // Extra wearer data is loaded only when an employment exists.
                  if ( null != wInventory.getWearerEmployment() )
                    pdWearerEmploymentLink.loadRelatedInfoForInvoice( trans, wInventory.getWearerEmployment() );
                  prodInvLine.setWearerEmployment( wInventory.getWearerEmployment() );
                  if (hasContractPO) {
                    prodInvLine.setContractPOLine( wInventory.getContractPurchaseOrderLine() );
                    prodInvLine.setContractPO( wInventory.getContractPurchaseOrder() );
                  }

                  prodInvLine.setInvoiceQtyColumn(plpc.getProduct().getInvoiceColumn());
                }
              }
              it.remove();
              processedWearerInventories.add( wInventory );
            }
          }
        }  
        return lastLineNumber;
  }

	
	/**
	 * Creates one or more InvoiceLines for a list of 
	 * Wearer Inventories.
	 * @param proxyPL
	 * @param trans
	 * @param customer
	 * @param invoiceHeader
	 * @param wearerInventories
	 * @param specialCharges
	 * @param custSpecChargeAmounts
	 * @param lastLineNumber
	 * @param processedWearerInventories
	 * @param deliveryNotes
	 * @return last line number (maybe incremented by this method)
	 * @throws ServerArchipelException
	 */
	private int createGarmentRentInvLines(ProxyCallbackProgressListener proxyPL, Transaction trans,
			Customer customer, InvoiceHeader invoiceHeader, ArrayList wearerInventories,
			ArrayList specialCharges, Hashtable custSpecChargeAmounts, int lastLineNumber,
			ArrayList processedWearerInventories, ArrayList deliveryNotes)
			throws ServerArchipelException
	{
		// Nothing to bill: the line counter is returned unchanged so the caller's numbering
		// continues.
		if (wearerInventories == null || wearerInventories.size() == 0)
			return lastLineNumber;
		
		// Specification 3 produces one line per wearer employment; every other value groups
		// employments by price into "MAN AT" lines.
		if (customer.getGarmentRentSpecification() == 3)
		{
			//Solo Pricing
			/**
			 * Wearer inventories where the wearer has a temporary rent stop
			 * on the invoice date are excluded.
			 */
			int billedQty = 0, inventoryQty = 0, deliveredQty = 0;
			WearerEmployment lastWEmp = null;
			Iterator it = wearerInventories.iterator();
			boolean haveWInvSameTempRentStop = true; //Apply rent stop only if all wearer inventories has the same temp rent stop
			boolean hasTempRentStop = false; //check if have the same temporary rent stop to process it
			// In company WMU mode the flag starts false and is set only when an employment's first
			// inventory lies outside a rent stop, or a later one has no rent-stop dates at all.
			boolean existWInvWithoutTempRentStop = true; //Apply/undo rent stop only if all wearer inventories has/hasn't temp rent stop
			if (forCompanyWMU) existWInvWithoutTempRentStop = false;
			boolean weChanged = true; //control the change of 'EmploymentID + wearerInventory'
			Date tempStartDate = null;
			Date tempEndDate = null;
        	long processBU_ID = -1;
			// When deliveryDaysUS is off, lines are always extendable; otherwise extension depends
			// on whether the customer is billed on the invoice date.
			boolean bExtend = (deliveryDaysUS) ? isBilledOnDay(trans, customer, invoiceHeader.getInvoiceDate()) : true;
			while (it.hasNext())
			{
				WearerInventory wInventory = (WearerInventory)it.next();
				wInventory.setLossChargedQty(pdWearerInventory.loadLossChargedQty(trans, wInventory.getID()));
				// Inventories must arrive grouped by wearer employment: a line for the previous
				// employment is written only when the employment changes, so interleaved input
				// would split one employment into several lines.
				if (lastWEmp != null && !lastWEmp.equals(wInventory.getWearerEmployment()))
				{
					//Check if 'temporary rent stop' exists for all wearer inventories to apply the text on the invoice
					//If some 'wearer inventory' doesn't have a rent stop, when we are invoicing for current business unit (not company),
					//	then it can't get the 'text' with the date because it will invoice also for all other 'business units'
					//	where rent stop doesn't occur
					if (lastWEmp.getActualPrice() == null)
					{
						showWarningMessage(proxyPL, logProcessing, 
								"\t\t" + "Customer " + customer.getNumber() + ": " +
								"Employment price not found for : " +
								"Wearer=" + lastWEmp.getWearer().getWearerNumber() + 
								", Employment=" + lastWEmp.getSequenceNumber());
					}
					// In company WMU mode, an employment whose inventories have differing rent
					// stops and none without a stop gets no line at all.
					if (forCompanyWMU == false || haveWInvSameTempRentStop || existWInvWithoutTempRentStop)
					{
			        	// The process business unit is looked up with the current inventory's
			        	// product, which already belongs to the next employment; -1 means no
			        	// mapping and falls back to the session's business unit.
			        	processBU_ID = pdCustomerActivities.getProcessBUForProduct(trans, customer.getID(), wInventory.getProduct().getID());
			        	if (processBU_ID == -1) processBU_ID = session.getCurrentBusinessUnit().getID();
						InvoiceLineProduct productInvLine = createProductInvoiceLine(
								proxyPL,
								trans,
								invoiceLineTypes[1],
								invoiceHeader,
								lastWEmp,
								null,
								(forCompanyWMU) ?
										((haveWInvSameTempRentStop && !existWInvWithoutTempRentStop) ? 
												"RENT STOP SINCE " + ABSUtil.getABSDateFormatted(session.getLocale(), tempStartDate) :
													null) :
										lastWEmp.getWearer().getFullName(),
								1,
								(lastWEmp.getActualPrice() == null) ? 0 : lastWEmp.getActualPrice().getPrice(),
								0,
								deliveredQty,
								1,
								inventoryQty,
								(deliveryDaysUS) ? customer.isBilledGarmOnDate(invoiceHeader.getInvoiceDate()) : customer.getPaymentMethod() == 1,
								null, 
								specialCharges, 
								custSpecChargeAmounts,
								-999.0,
								processBU_ID);
							// Line numbers are consecutive from the value passed in, so the
							// returned value is the last number used.
							lastLineNumber++;
							productInvLine.setLineNumber(lastLineNumber);
							productInvLine.setInvoiceLineSubType(customer.getGarmentRentSpecification());
							//The InvoiceQtyColumn is always 0 here
							productInvLine.setInvoiceQtyColumn(0);	
							//When the whole employment is under a temporary rent stop (company WMU), the line is not extended
							if (forCompanyWMU && haveWInvSameTempRentStop && !existWInvWithoutTempRentStop)
							{
								productInvLine.setExtend(false);
							}
							else
							{
								productInvLine.setExtend(bExtend);
							}
						invoiceHeader.getInvoiceLines().add(productInvLine);
					}
					//Initialize variables as we change
					billedQty = 0;
					inventoryQty = 0;
					deliveredQty = 0;
					haveWInvSameTempRentStop = true;
					hasTempRentStop = false;
					weChanged = true;
					tempStartDate = null;
					tempEndDate = null;
				}
				// Must run after the flush above, so the flushed line still uses the previous
				// employment.
				lastWEmp = wInventory.getWearerEmployment();
				//Check if the 'wearer inventory' has a temporary rent stop to avoid data from it
				if (wInventory.getTemporaryRentStopStartDate() == null || 
						wInventory.getTemporaryRentStopEndDate() == null ||
						ABSUtil.compareSQLDates(wInventory.getTemporaryRentStopStartDate(), invoiceHeader.getInvoiceDate()) > 0 ||
						ABSUtil.compareSQLDates(wInventory.getTemporaryRentStopEndDate(), invoiceHeader.getInvoiceDate()) < 0)
				{
					// Only inventories not under a temporary rent stop on the invoice date add to
					// billed, inventory and delivered quantities; a stop needs both dates set and
					// must cover the invoice date inclusively.
					billedQty++;
					//Circulation inventory minus loss charged quantity
					inventoryQty += wInventory.getCircInventory() - wInventory.getLossChargedQty(); 
					int deliveredQtyA = pdDeliveryScan.getRealDeliveredQty(
						trans,
						lastWEmp.getID(),
						invoiceHeader.getCustomer().getID(),
						wInventory.getProduct().getID(),
						wInventory.getSizeDefinition().getID(),
						wInventory.getFinishingMethod().getID(),
						false,
						deliveryNotes);
					deliveredQty += deliveredQtyA;
				}
				// Each inventory is removed from the caller's list and moved to
				// processedWearerInventories, so the input list is always empty on return.
				it.remove();
				processedWearerInventories.add(wInventory);
				//Means that an employee has renewed and we have to update the variables
				if (weChanged)
				{
					// The first inventory of each employment sets the reference rent-stop dates
					// and resets the company WMU flag.
					if (forCompanyWMU) //Clear previous
						existWInvWithoutTempRentStop = false;
					tempStartDate = wInventory.getTemporaryRentStopStartDate();
					tempEndDate = wInventory.getTemporaryRentStopEndDate();
					//Check if 'wearer inventory' has temporary rent stop dates defined on this invoice dateK
					if (tempStartDate != null && tempEndDate != null && 
							ABSUtil.compareSQLDates(wInventory.getTemporaryRentStopStartDate(), invoiceHeader.getInvoiceDate()) <= 0 && 
							ABSUtil.compareSQLDates(wInventory.getTemporaryRentStopEndDate(), invoiceHeader.getInvoiceDate()) >= 0)
						hasTempRentStop = true;
					else
						existWInvWithoutTempRentStop = true;
					weChanged = false;
					// Skips the consistency checks below, which compare later inventories against
					// the first one's dates.
					continue;
				}
				//Check if there is some 'wearer inventory' that has temporary rent stop but not in the current invoice date
				//	to set to false as we will not apply the text for the rent stop in the invoice line
				if ((wInventory.getTemporaryRentStopStartDate() != null && tempStartDate != null && 
						ABSUtil.compareSQLDates(invoiceHeader.getInvoiceDate(), wInventory.getTemporaryRentStopStartDate()) < 0) ||
						(wInventory.getTemporaryRentStopEndDate() != null && tempEndDate != null && 
						ABSUtil.compareSQLDates(invoiceHeader.getInvoiceDate(), wInventory.getTemporaryRentStopEndDate()) > 0))
					haveWInvSameTempRentStop = false; 
				//In this case, it marks that there is a 'wearer inventory' without temporary rent stop for this employment,
				//	so we should not create lines two times (with temp rent stop and one without it)
				if (wInventory.getTemporaryRentStopStartDate() == null && wInventory.getTemporaryRentStopEndDate() == null)
				{
					existWInvWithoutTempRentStop = true;
				}
			}
			//Last Wear Employment 
			double price = 0.0;
			// After the loop the last employment is still pending; lastWEmp is non-null because
			// the list was checked non-empty.
			if (lastWEmp.getActualPrice() == null)
			{
				showWarningMessage(proxyPL, logProcessing, 
						"\t\t" + "Customer " + invoiceHeader.getCustomer() + ": " +
						"Employment price not found for : " +
						"Wearer=" + lastWEmp.getWearer().getWearerNumber() + 
						", Employment=" + lastWEmp.getSequenceNumber());
			}
			else
				price = lastWEmp.getActualPrice().getPrice();
			// Same rule and line layout as inside the loop, applied to the final employment.
			if (forCompanyWMU == false || haveWInvSameTempRentStop || existWInvWithoutTempRentStop)
			{
				InvoiceLineProduct productInvLine = createProductInvoiceLine(
						proxyPL,
						trans,
						invoiceLineTypes[1],
						invoiceHeader,
						lastWEmp,
						null, 
						(forCompanyWMU) ? 
								((haveWInvSameTempRentStop && !existWInvWithoutTempRentStop) ?
									"RENT STOP SINCE " + ABSUtil.getABSDateFormatted(session.getLocale(), tempStartDate) : 
										null) :
								lastWEmp.getWearer().getFullName(), 
						1,
						price,
						0,	
						deliveredQty,
						1,
						inventoryQty,
						(deliveryDaysUS) ? customer.isBilledGarmOnDate(invoiceHeader.getInvoiceDate()) : customer.getPaymentMethod() == 1,
						null, 
						specialCharges, 
						custSpecChargeAmounts,
						-999.0,
						processBU_ID);
					lastLineNumber++;
					productInvLine.setLineNumber(lastLineNumber);
					productInvLine.setInvoiceLineSubType(customer.getGarmentRentSpecification());
					//The InvoiceQtyColumn is always 0 here
					productInvLine.setInvoiceQtyColumn(0);	
					//When the whole employment is under a temporary rent stop (company WMU), the line is not extended
					if (forCompanyWMU && haveWInvSameTempRentStop && !existWInvWithoutTempRentStop)
					{
						productInvLine.setExtend(false);
					}
					else
					{
						productInvLine.setExtend(bExtend);
					}
				invoiceHeader.getInvoiceLines().add(productInvLine);
			}
		}
		//..if the customer has quantity pricing
		else
		{
			// Keys are Double prices, so employments with equal prices share one line; a missing
			// price counts under 0.0.
			Hashtable hashtable = new Hashtable(); //Hashtable that contains as key the 'price' and as 'value' the number of wearers
			WearerEmployment lastWEmp = null;
			Iterator it = wearerInventories.iterator();
        	long processBU_ID = -1;
			boolean bExtend = (deliveryDaysUS) ? isBilledOnDay(trans, customer, invoiceHeader.getInvoiceDate()) : true;
			while (it.hasNext())
			{
				WearerInventory wInventory = (WearerInventory)it.next();
	        	// Unlike the solo branch, the business unit is resolved once from the first
	        	// inventory and reused for every line.
	        	if (processBU_ID == -1) processBU_ID = pdCustomerActivities.getProcessBUForProduct(trans, customer.getID(), wInventory.getProduct().getID());
	        	if (processBU_ID == -1) processBU_ID = session.getCurrentBusinessUnit().getID();
				// Each employment is counted once, when the next employment starts, regardless of
				// how many inventories it has.
				if (lastWEmp != null && !lastWEmp.equals(wInventory.getWearerEmployment()))
				{
					Double price = null;
					//Check if 'actual price' exists for last wearer employment
					if (lastWEmp.getActualPrice() == null)
					{
						showWarningMessage(proxyPL, logProcessing, 
								"\t\t" + "Customer " + invoiceHeader.getCustomer() + ": " +
								"Employment price not found for : " +
								"Wearer=" + lastWEmp.getWearer().getWearerNumber() + 
								", Employment=" + lastWEmp.getSequenceNumber());
						price = new Double(0);
					}
					else
						price = new Double(lastWEmp.getActualPrice().getPrice());
					// Example: three employments at 12.5 and one at 10.0 give {12.5=3, 10.0=1},
					// producing two lines with billed quantities 3 and 1.
					Integer noOfEmp = (Integer)hashtable.get(price);
					if (noOfEmp == null)
						hashtable.put(price, 1);
					else
						hashtable.put(price, noOfEmp.intValue()+1);
				}
				lastWEmp = wInventory.getWearerEmployment();
				it.remove();
				processedWearerInventories.add(wInventory);
			}
			//Last Wear Employment
			Double price = null;
			if (lastWEmp.getActualPrice() == null)
			{
				showWarningMessage(proxyPL, logProcessing, 
						"\t\t" + "Customer " + invoiceHeader.getCustomer() + ": " +
						"Employment price not found for : " +
						"Wearer=" + lastWEmp.getWearer().getWearerNumber() + 
						", Employment=" + lastWEmp.getSequenceNumber());
				price = new Double(0);
			}
			else
				price = new Double(lastWEmp.getActualPrice().getPrice());
			// Counts the final employment, which the loop never flushes.
			Integer noOfEmp = (Integer)hashtable.get(price);
			if (noOfEmp == null)
				hashtable.put(price, 1);
			else
				hashtable.put(price, noOfEmp.intValue()+1);
			// Hashtable key order is unspecified, so the order and numbering of these grouped
			// lines can vary between runs.
			Enumeration enumIter = hashtable.keys();
			while (enumIter.hasMoreElements())
			{
				Double price1 = (Double)enumIter.nextElement();
				Integer noOfEmp1 = (Integer)hashtable.get(price1);
				InvoiceLineProduct productInvLine = createProductInvoiceLine(
					proxyPL,
					trans,
					invoiceLineTypes[1],
					invoiceHeader,
					null,
					noOfEmp1.toString(),
					"MAN AT " + invoiceHeader.getCurrency().getCode() + " " + price1.toString(),
					1,
					price1.doubleValue(),
					0,						//Discount
					0,						//Delivered Qty
					noOfEmp1.intValue(),	//Billed Qty
					0,						//Inventory Qty
					(deliveryDaysUS) ? customer.isBilledGarmOnDate(invoiceHeader.getInvoiceDate()) : customer.getPaymentMethod() == 1,
					null, 
					specialCharges,
					custSpecChargeAmounts,
					-999.0,
					processBU_ID);
				lastLineNumber++;
				productInvLine.setLineNumber(lastLineNumber);
				productInvLine.setInvoiceLineSubType(customer.getGarmentRentSpecification());
				//The InvoiceQtyColumn is always 0 here
				productInvLine.setInvoiceQtyColumn(0);	
				// Grouped price lines are never extended, regardless of the billing-day check.
				productInvLine.setExtend(false);
				invoiceHeader.getInvoiceLines().add(productInvLine);
			}
		}

		return lastLineNumber;
	}

    private int createSalesLines(ProxyCallbackProgressListener proxyPL, Transaction trans,
                                 Customer customer, InvoiceHeader invoiceHeader,
                                 ArrayList salesHistoryLines,
                                 ArrayList specialCharges,
                                 Hashtable custSpecChargeAmounts,
                                 int lastLineNumber) throws ServerArchipelException {

        // Sales price lists (billing method 4) are fetched once per call and reused for every
        // history line; they are valid at the invoice end date.
        ArrayList salesPriceLists = pdPrices.getAllActivePriceLists(trans,
                invoiceHeader.getCustomer(), 4,
                invoiceHeader.getEndDate(), true);
        showDebugMessage(proxyPL, logProcessing, 1, "Create SALES lines based on garment sales history");
        showDebugMessage(proxyPL, logProcessing, 2, "Number of Sales Price Lists " +
                (salesPriceLists == null ? -1 : salesPriceLists.size()));
        // With US delivery days, extension depends on garment delivery on the invoice date;
        // otherwise it depends on payment method 1.
        boolean extend = deliveryDaysUS ? customer.isDeliveredGarmOnDate(invoiceHeader.getInvoiceDate()) : customer.getPaymentMethod() == 1;
        double price = 0;
        int billQty = 0;
        double amount = 0;
        Product product = null;
        BusinessUnit processBU = null;
        WearerEmployment wEmp = null;
        String remark = "";
        TaxGroup taxGroup = null;
        // Specifications 1, 2 and 3 bill per wearer employment, so a change of wearer also closes
        // the current group.
        boolean wEmpLevel = (customer.getGarmentRentSpecification() == 1) ||
                (customer.getGarmentRentSpecification() == 2) ||
                (customer.getGarmentRentSpecification() == 3);
        showDebugMessage(proxyPL, logProcessing, 3, "Customer's garment rent specification: " + customer.getGarmentRentSpecification());
        // Consecutive history lines are grouped by product, processing business unit and, at
        // wearer level, wearer employment. Only adjacent lines merge, so the list must be ordered
        // on those keys or one key yields several lines.
        Iterator it = salesHistoryLines.iterator();
        while (it.hasNext()) {
            GarmentSalesHistory gsh = (GarmentSalesHistory) it.next();
            showDebugMessage(proxyPL, logProcessing, 3, "PROCESS Product " + gsh.getProduct().getCode() +
                    ", gsh.ID = " + gsh.getID() +
                    ", quantity= " + gsh.getQuantity() + ", status = " + gsh.getStatus());
            // A wearer break also fires when only one side is null. Two null wearers count as the
            // same group.
            boolean breakWEmp = wEmpLevel;
            if (breakWEmp) {
                breakWEmp = (wEmp != null && gsh.getWearerEmployment() == null) ||
                        (wEmp == null && gsh.getWearerEmployment() != null) ||
                        (wEmp != null && gsh.getWearerEmployment() != null && (wEmp.getID() != gsh.getWearerEmployment().getID()));
            }
            // Product and processBU are null only on the first pass; that branch opens the first
            // group without emitting anything.
            if (product != null && processBU != null) {
                if (product.getID() != gsh.getProduct().getID() ||
                        breakWEmp || processBU.getID() != gsh.getProcessBusinessUnit().getID()) {
                    // A group whose counted quantity nets to zero emits no line, but its totals
                    // are still reset below.
                    if (billQty != 0) {
                        loadProductFromList(trans, product);
                        updateStrDescription(product, customer.getLanguage());
                        fillPGDescription(trans, customer, product.getProductGroup());
                        taxGroup = getTaxGroup(trans, customer, 2, product.getID());
                        InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, trans,
                                invoiceLineTypes[5], invoiceHeader,
                                product, null, null, null,
                                null, 0, 0,
                                price, 0.0, billQty, billQty, 0, extend, taxGroup, (TurnoverGroup) null, specialCharges, custSpecChargeAmounts, 0.0, false, processBU.getID());
                        invLine.setAmount(amount);
                        addSpecialChargesToInvLine(invLine, specialCharges, custSpecChargeAmounts);
                        lastLineNumber++;
                        invLine.setLineNumber(lastLineNumber);
                        if (wEmp != null) {
                            pdWearerEmploymentLink.loadRelatedInfoForInvoice(trans, wEmp);
                        }
                        invLine.setWearerEmployment(wEmp);
                        if (wEmpLevel) {
                            invLine.setParentInvoiceLineType(invoiceLineTypes[1]);
                        }
                        invoiceHeader.getInvoiceLines().add(invLine);
                    }
                    remark = "";
                    price = 0;
                    billQty = 0;
                    amount = 0;
                    if (wEmpLevel) {
                        wEmp = gsh.getWearerEmployment();
                    }
                    // On a break caused only by the wearer, product, business unit and tax group
                    // are kept.
                    if (product.getID() != gsh.getProduct().getID() ||
                            processBU.getID() != gsh.getProcessBusinessUnit().getID()) {
                        product = gsh.getProduct();
                        processBU = gsh.getProcessBusinessUnit();
                        taxGroup = getTaxGroup(trans, customer, 2, product.getID());
                    }
                }
            } else {
                product = gsh.getProduct();
                processBU = gsh.getProcessBusinessUnit();
                if (wEmpLevel) {
                    wEmp = gsh.getWearerEmployment();
                }
            }
            // Find price
            // Check if product/size combination has a price
            ProductListPerCustomer plpc = new ProductListPerCustomer();
            plpc.setBillingMethod(4);
            plpc.setCustomerID(invoiceHeader.getCustomer().getID());
            plpc.setProduct(gsh.getProduct());
            plpc.setSizeDefinition(gsh.getSizeDefinition());
            GenericPrice currentPrice = pdPrices.findPrice(trans,
                    4,
                    salesPriceLists,
                    plpc,
                    invoiceHeader.getEndDate());
            if (currentPrice == null) {
                loadProductFromList(trans, gsh.getProduct());
                loadSizeDefinitionFromList(trans, gsh.getSizeDefinition());
                showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " + invoiceHeader.getCustomer() + ": " +
                        "Sales price not found for : " +
                        "Product " + gsh.getProduct().getCode() +
                        ", Size " + gsh.getSizeDefinition().getCode());
            }
            // -999 marks a history line with no stored price yet. It is filled from the price
            // list, or stays -999 when none is found, and its amount is then 0.
            if (gsh.getSalesPrice() == -999) {
                if (currentPrice == null) {
                    gsh.setSalesPrice(-999);
                } else {
                    gsh.setSalesPrice(currentPrice.getPrice());
                }
                // A -999 discount means none. Example: price 12.50, quantity 4 and discount 10
                // give 12.50*4*90/100 = 45.00, rounded to the currency's invoice decimals.
                double discount = gsh.getDiscountPercentage() == -999 ? 0 : gsh.getDiscountPercentage();
                gsh.setAmount(currentPrice == null ? 0 : ABSUtil.round((gsh.getSalesPrice() *
                        gsh.getQuantity() * (100 - discount)) / 100, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
            }
            // Only status 0 lines add to the billed quantity and amount. A counted line without a
            // price marks the group price as -999. The line's amount comes from the summed history
            // amounts, not from price times quantity.
            if (gsh.getStatus() == 0) {
                if (currentPrice == null) {
                    price = -999;
                }
                amount += gsh.getAmount();
                billQty += gsh.getQuantity();
            }
        }
        // The last group is never closed inside the loop, so it is flushed here. The tax group is
        // refreshed only when line type 18 is defined and the customer is taxable; otherwise the
        // value from the previous group is kept.
        if (billQty != 0) {
            loadProductFromList(trans, product);
            updateStrDescription(product, customer.getLanguage());
            fillPGDescription(trans, customer, product.getProductGroup());
            if (isInvoiceLineTypeDefined(18) &&
                    customer.isTaxable()) {
                taxGroup = getTaxGroup(trans, customer, 2, product.getID());
            }
            InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, trans,
                    invoiceLineTypes[5], invoiceHeader,
                    product, null, null, null,
                    null, 0, 0,
                    price, 0.0, billQty, billQty, 0, extend, taxGroup, (TurnoverGroup) null, specialCharges, custSpecChargeAmounts, 0.0, false, processBU.getID());
            lastLineNumber++;
            invLine.setLineNumber(lastLineNumber);
            invLine.setAmount(amount);
            if (wEmp != null) {
                pdWearerEmploymentLink.loadRelatedInfoForInvoice(trans, wEmp);
            }
            invLine.setWearerEmployment(wEmp);
            if (wEmpLevel) {
                invLine.setParentInvoiceLineType(invoiceLineTypes[1]);
            }
            addSpecialChargesToInvLine(invLine, specialCharges, custSpecChargeAmounts);
            invoiceHeader.getInvoiceLines().add(invLine);
        }
        // Returns the highest line number used. The next caller continues from it.
        return lastLineNumber;
    }

    /**
     * Select and process sales and credit notes for a given customer
     *
     * @param proxyPL                    ProxyCallbackProgressListener
     * @param trans                 Transaction
     * @param customer              Customer
     * @param invoiceHeader         Invoice
     * @param salesAndCreditNotesLines   ArrayList
     * @param specialCharges        ArrayList
     * @param custSpecChargeAmounts Hashtable
     * @param lastLineNumber        int
     * @param salesAndCreditNotesInvoiced     ArrayList
     * @param fromRSC               boolean
     * @return int
     * @throws ServerArchipelException
     */
    private int createSALESInvoiceLinesFromWO(ProxyCallbackProgressListener proxyPL,
                                              Transaction trans, Customer customer,
                                              InvoiceHeader invoiceHeader,
                                              ArrayList salesAndCreditNotesLines,
                                              ArrayList specialCharges,
                                              Hashtable custSpecChargeAmounts,
                                              int lastLineNumber,
                                              ArrayList salesAndCreditNotesInvoiced,
                                              boolean fromRSC
    ) throws ServerArchipelException {
        // The progress bar is sized from the already invoiced list, not from the lines processed
        // below.
        proxyPL.setNoOfSubunitsBar(salesAndCreditNotesInvoiced.size());

        boolean extend = true;
        // hashTable to group wol emblems together in the same Invoice Line
        Hashtable wolEmblemsPerProductSizePriceHT = new Hashtable();
        double billQty = 0;
        double amount = 0;
        long invoiceLineSubType = 0;
        WorkOrderLine wol;
        Date salesDate = null;
        int prevWorkOrderNumber = -1;
        TaxGroup taxGroup = null;

        Iterator it = salesAndCreditNotesLines.iterator();

        // From RSC, when both linen and garment lines are suppressed, nothing can be billed, so
        // the method returns before touching any line.
        if (fromRSC) {
            if (skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen && skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm) {
                showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " + invoiceHeader.getCustomer() + ": " +
                        " has no billing day. No SALES lines will be created!");
                return lastLineNumber;
            }
        }

        boolean createLines = false;

        // A first pass checks whether at least one line survives the merchandise-type filter. It
        // stops at the first one, so only the warning path scans the whole list.
        while (!createLines && it.hasNext()) {
            wol = (WorkOrderLine) it.next();
            loadProductFromList(trans, wol.getProduct());

            // Merchandise type 1 is filtered by the linen flag and type 2 by the garment flag.
            // Other types are never skipped.
            if (fromRSC &&
                    ((wol.getProduct().getTypeOfMerchandise() == 1 && skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen) ||
                            (wol.getProduct().getTypeOfMerchandise() == 2 && skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm))) {
                continue; // Skip lines according to setting
            }
            createLines = true;

        }

        if (!createLines) {
            showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " + invoiceHeader.getCustomer() + ": " +
                    " has no billing day. No SALES lines will be created!");
            return lastLineNumber;
        }

        // A fresh iterator restarts the list, because the first pass has already advanced the old
        // one.
        it = salesAndCreditNotesLines.iterator();
        while (it.hasNext()) {
            proxyPL.incrementSubUnitsBar();

            wol = (WorkOrderLine) it.next();

            salesDate = wol.getWorkOrder().getCompletionDate();

            loadProductFromList(trans, wol.getProduct());
            if (fromRSC &&
                    ((wol.getProduct().getTypeOfMerchandise() == 1 && skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen) ||
                            (wol.getProduct().getTypeOfMerchandise() == 2 && skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm))) {
                continue; // Skip lines according to setting
            }
            loadSizeDefinitionFromList(trans, wol.getSizeDefinition());
            loadFinishingMethodFromList(trans, wol.getFinishingMethod());
            String supplMsg = "";
            // Origin 6 is a sales note, billed for the quantity filled. Origin 7 is a credit note,
            // billed for the negated quantity returned. For any other origin the quantity and sub
            // type from the previous line are kept.
            if (wol.getWorkOrder().getOrigin() == 6) {
                invoiceLineSubType = 17L;
                supplMsg = " SALES NOTE=";
                billQty = wol.getQuantityFilled();
            } else
            if (wol.getWorkOrder().getOrigin() == 7) {
                invoiceLineSubType = 18L;
                supplMsg = " CREDIT NOTE=";
                billQty = -wol.getQuantityReturned();
            }

            // The debug header is printed once for each run of lines from the same work order, so
            // it assumes those lines are adjacent.
            if (prevWorkOrderNumber != wol.getWorkOrder().getWorkOrderNumber()) {
                showDebugMessage(proxyPL, logProcessing, 3, "PROCESS " +
                        supplMsg +
                        wol.getWorkOrder().getWorkOrderNumber() + ", Sales Date=" + salesDate);
            }

            ProductListPerCustomer plpc = null;
            // Any failure while loading descriptions or the customer product list leaves plpc
            // null. The line is still created, without a custom code or description.
            try {

                updateStrDescription(wol.getProduct(), invoiceHeader.getCustomer().getLanguage());
                updateStrDescription(wol.getSizeDefinition(), invoiceHeader.getCustomer().getLanguage());
                updateStrDescription(wol.getFinishingMethod(), invoiceHeader.getCustomer().getLanguage());

                // PG description
                fillPGDescription(trans, invoiceHeader.getCustomer(), wol.getProduct().getProductGroup());
                plpc = pdProductListPerCustomer.getProductListPerCustomer(trans,
                        invoiceHeader.getInvoiceDate(),
                        invoiceHeader.getCustomer().getID(),
                        wol.getProduct().getID(),
                        wol.getSizeDefinition().getID(),
                        wol.getFinishingMethod().getID());
            } catch (Exception e) {
            }

            taxGroup = getTaxGroup(trans, customer, 2, wol.getProduct().getID());

            prevWorkOrderNumber = (int) wol.getWorkOrder().getWorkOrderNumber();

            // Only sales notes are discounted. Example: 20.00 at 15 percent gives a net price of
            // 17.00 and, for 3 units, an amount of 51.00. A credit note of 2 units at 20.00 gives
            // -40.00 at the gross price.
            double netSalesPrice = -999.0;
            if (wol.getWorkOrder().getOrigin() == 6) {
                netSalesPrice = ABSUtil.round(wol.getSalesPrice() * ((100.0 - wol.getDiscount()) / 100.0), invoiceHeader.getCurrency().getInvoiceAmountDecimals());
            }
            showDebugMessage(proxyPL, logProcessing, 4, "Product=" + wol.getProduct().getCode() +
                    ", SizeDef=" + wol.getSizeDefinition().getCode() +
                    ", FinMeth=" + wol.getFinishingMethod().getCode() +
                    ", BilledQty=" + billQty + ", SalesPrice=" + (wol.getWorkOrder().getOrigin() ==
                    6 ?
                    netSalesPrice : wol.getSalesPrice()));
            if (wol.getWorkOrder().getOrigin() == 6) {
                amount = billQty * netSalesPrice;
            } else {
                amount = billQty * wol.getSalesPrice();
            }

            // The finishing method's price factor is forced to 1 before the line is built.
            wol.getFinishingMethod().setPriceFactor(1);

            // For company WMU, the custom code and description are the work order number and
            // remark. Otherwise they come from the customer product list when one was found. The
            // quantity is truncated to int.
            InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, trans, invoiceLineTypes[5],
                    invoiceHeader, wol.getProduct(), wol.getSizeDefinition(), wol.getFinishingMethod(),
                    forCompanyWMU ? String.valueOf(wol.getWorkOrder().getWorkOrderNumber()) : plpc != null ? plpc.getCustomCode() : null,
                    forCompanyWMU ? wol.getWorkOrder().getRemark() : plpc != null ? plpc.getCustomDescription() : null,
                    0,
                    0, wol.getWorkOrder().getOrigin() == 6 ?
                    netSalesPrice : wol.getSalesPrice(), 0.0, (int) billQty, (int) billQty, 0, extend,
                    taxGroup, (TurnoverGroup) null, specialCharges, custSpecChargeAmounts, 0.0, false,
                    wol.getWorkOrder().getBusinessUnit().getID(), plpc);

            // The line amount is rounded separately from the net price, so the line total is
            // billQty times an already rounded price.
            invLine.setAmount(ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));

            addSpecialChargesToInvLine(invLine, specialCharges, custSpecChargeAmounts);
            lastLineNumber++;
            invLine.setLineNumber(lastLineNumber);
            invLine.setInvoiceLineSubType(invoiceLineSubType);
            invoiceHeader.getInvoiceLines().add(invLine);

            // Each work order is recorded once, however many of its lines were billed.
            if (!salesAndCreditNotesInvoiced.contains(wol.getWorkOrder())) {
                salesAndCreditNotesInvoiced.add(wol.getWorkOrder());
            }

            // Emblems are collected only with setting 1, and only when both product and size are
            // known. They are billed later as grouped lines rather than per work order line.
            if (settingEmblemsOnSalesNote == 1 && wol.getAllEmblems() != null && wol.getAllEmblems().size() > 0) {
                Iterator itEmblems = wol.getAllEmblems().iterator();
                while (itEmblems.hasNext()) {
                    WorkOrderLineEmblem wole = (WorkOrderLineEmblem) itEmblems.next();
                    if (wole.getProduct() != null && wole.getSizeDefinition() != null) {
                        ProductSizePrice psp = new ProductSizePrice(wole.getProduct().getID(),
                                wole.getSizeDefinition().getID(),
                                wole.getSalesPrice());
                        // Emblems with equal product, size and price share one list. This relies
                        // on ProductSizePrice keys being equal under Hashtable's equals and
                        // hashCode.
                        ArrayList wolEmblems = (ArrayList) wolEmblemsPerProductSizePriceHT.get(psp);
                        if (wolEmblems == null) {
                            wolEmblems = new ArrayList();
                        }
                        wolEmblems.add(wole);
                        wolEmblemsPerProductSizePriceHT.put(psp, wolEmblems);
                    }
                }
            }
        } // WOL

        // Emblem lines come after all work order lines. They use the tax group and sub type left
        // over from the last processed work order line.
        if (settingEmblemsOnSalesNote == 1) {
            //WO line emblems
            if (wolEmblemsPerProductSizePriceHT.size() > 0) {
                // The map is cleared after use, so a second flush cannot bill the same emblems
                // twice.
                lastLineNumber = createSALESInvoiceLineForWOLE(proxyPL, logProcessing, trans, invoiceHeader, wolEmblemsPerProductSizePriceHT, extend, taxGroup, invoiceLineSubType, lastLineNumber, specialCharges, custSpecChargeAmounts);
                wolEmblemsPerProductSizePriceHT.clear();
            }
        }

        return lastLineNumber;
    }

    /**
     * create a product invoice line for each product/size/price group of wol emblems
     * @param proxyPL
     * @param logProcessing
     * @param trans
     * @param invoiceHeader
     * @param wolEmblemsPerProductSizePriceHT
     * @param extend
     * @param taxGroup
     * @param invoiceLineSubType
     * @param lastLineNumber
     * @param specialCharges
     * @param custSpecChargeAmounts
     * @return the last line number used
     * @throws ServerArchipelException
     */
    private int createSALESInvoiceLineForWOLE(ProxyCallbackProgressListener proxyPL,
                                              ScheduledProcessLogFile logProcessing,
                                              Transaction trans,
                                              InvoiceHeader invoiceHeader,
                                              Hashtable wolEmblemsPerProductSizePriceHT,
                                              boolean extend,
                                              TaxGroup taxGroup,
                                              long invoiceLineSubType,
                                              int lastLineNumber,
                                              ArrayList specialCharges,
                                              Hashtable custSpecChargeAmounts) throws ServerArchipelException {
        showDebugMessage(proxyPL, logProcessing, 3, "create SALES Invoice Line For WOL Emblem ");

        double amount;
        int billQty;
        // Hashtable key order is unspecified, so emblem line numbers follow no particular product
        // or size order.
        Iterator it = wolEmblemsPerProductSizePriceHT.keySet().iterator();
        while (it.hasNext()) {
            ProductSizePrice psp = (ProductSizePrice) it.next();
            // The group price is taken from the key, so all emblems in a group are billed at the
            // same price.
            double price = psp.getPrice();
            // Product and size are rebuilt from IDs and then loaded, because the key holds only
            // IDs.
            Product product = new Product(psp.getProduct_ID());
            SizeDefinition size = new SizeDefinition(psp.getSizeDefinition_ID());
            loadProductFromList(trans, product);
            loadSizeDefinitionFromList(trans, size);
            updateStrDescription(product, invoiceHeader.getCustomer().getLanguage());
            updateStrDescription(size, invoiceHeader.getCustomer().getLanguage());
            ArrayList wolEmblems = (ArrayList) wolEmblemsPerProductSizePriceHT.get(psp);
            billQty = 0;
            amount = 0;
            Iterator itEmblems = wolEmblems.iterator();
            while (itEmblems.hasNext()) {
                WorkOrderLineEmblem wole = (WorkOrderLineEmblem) itEmblems.next();
                // The billed quantity is the sum of quantities issued. Example: 2 and 3 emblems at
                // 4.50 give 5 units and an amount of 22.50.
                billQty += wole.getQtyIssued();
            }
            amount = billQty * price;

            InvoiceLine invLine = createProductInvoiceLine(proxyPL, trans, invoiceLineTypes[5],
                    invoiceHeader, product, size, null,
                    null,
                    null, 0, 0, price, 0.0, billQty, billQty, 0, extend,
                    taxGroup, (TurnoverGroup) null, specialCharges,
                    custSpecChargeAmounts, 0.0, false,
                    session.getCurrentBusinessUnit().getID());
            invLine.setAmount(ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
            addSpecialChargesToInvLine(invLine,
                    specialCharges,
                    custSpecChargeAmounts);
            lastLineNumber++;
            invLine.setLineNumber(lastLineNumber);
            invLine.setInvoiceLineSubType(invoiceLineSubType);
            invoiceHeader.getInvoiceLines().add(invLine);
        }
        return lastLineNumber;
    }

	
	/**
	 * 
	 * @param trans
	 * @param customer
	 * @param invoiceHeader
	 * @throws ServerArchipelException
	 */
	private int createEmblemLines(ProxyCallbackProgressListener proxyPL, Transaction trans, Customer customer, InvoiceHeader invoiceHeader, ArrayList emblemLines, ArrayList issueLines, ArrayList specialCharges, Hashtable custSpecChargeAmounts, int lastLineNumber) throws ServerArchipelException
	{
		// This method acts as a wrapper for the createEmblemLines() method implemented as the one below.
		// It splits the emblemlines and issueLines collections by wearer employment (as per customer's Emblem
		// specification) and passes them to the real method which will build the emblem line(s) in the invoice.
        showDebugMessage(proxyPL, logProcessing, 2, "US="+deliveryDaysUS);
        showDebugMessage(proxyPL, logProcessing, 2, "EmblemSpecification="+customer.getEmblemSpecification());
        // A customer that is not US always gets specification 4, whatever it had before. This
        // changes the customer object, so later callers see 4 as well.
        if (!deliveryDaysUS) 
			customer.setEmblemSpecification(4);

		// Issues assigned before this date get status 4 and are never charged. Example: active on
		// day 0 with 30 free days gives day 30 as the end date, so an issue on day 29 is free.
		Date endFreeDate = obvatia.util.ABSUtil.getDatePlusDays(customer.getDateActive(), customer.getDaysNoPrepCharge());
        showDebugMessage(proxyPL, logProcessing, 2, "End Free Date="+endFreeDate);
		
		
		// Build the wearer employments array
		ArrayList wearerEmployments = new ArrayList();
		// Specifications 1 and 2 bill each wearer employment on its own. Any other value bills
		// everything once under a null employment, and the employment is cleared on every issue
		// and emblem line so that the matching in the inner method works.
		boolean perWearer = (customer.getEmblemSpecification() == 2 
								|| customer.getEmblemSpecification() == 1);
		// The single null entry makes the inner method run exactly once even when both lists are
		// empty.
		if (!perWearer) wearerEmployments.add(null);
		Iterator it = issueLines.iterator();
		IssueHistory ih = null;
		while (it.hasNext())
		{
			ih = (IssueHistory)it.next();
			if (perWearer)
				{ if (!wearerEmployments.contains(ih.getWearerEmployment())) wearerEmployments.add(ih.getWearerEmployment()); }
			else
				ih.setWearerEmployment(null);
		}
		EmblemHistory eh = null;
		it = emblemLines.iterator();
		while (it.hasNext())
		{
			eh = (EmblemHistory)it.next();
			if (perWearer)
			{
				if (!wearerEmployments.contains(eh.getWearerEmployment())) wearerEmployments.add(eh.getWearerEmployment());
			}
			else
				eh.setWearerEmployment(null);
		}
		
		// Iterate...
		Iterator itWearerEmployments = wearerEmployments.iterator();
		WearerEmployment wEmployment = null;
		while (itWearerEmployments.hasNext())
		{
			wEmployment = (WearerEmployment)itWearerEmployments.next();
			// Related wearer data is loaded only for a real employment; the null pass needs none.
			if (wEmployment != null) pdWearerEmploymentLink.loadRelatedInfoForInvoice(trans, wEmployment);
			
			lastLineNumber = createEmblemLines(proxyPL, trans, customer, invoiceHeader, wEmployment, endFreeDate, emblemLines, issueLines, specialCharges, custSpecChargeAmounts, lastLineNumber);
		}
		return lastLineNumber;
	}

	
	/**
	 * @param customer
	 * @param invoiceHeader
	 * @param wEmployment
	 * @param endFreeDate
	 * @param emblemLines
	 * @param issueLines
	 * @throws ServerArchipelException
	 */
	private int createEmblemLines(ProxyCallbackProgressListener proxyPL, Transaction trans, Customer customer, InvoiceHeader invoiceHeader, WearerEmployment wEmployment, Date endFreeDate, ArrayList emblemLines, ArrayList issueLines, ArrayList specialCharges, Hashtable custSpecChargeAmounts, int lastLineNumber) throws ServerArchipelException
	{
		// Here is where all lines are built depending on specification.
		// Only the issue and emblem lines of the given wearer employment are taken into account.
		
		double globalPrice = 0d;
		double price = 0d;
		if (wEmployment == null)
            showDebugMessage(proxyPL, logProcessing, 2, "Wearer=null");
		else
			showDebugMessage(proxyPL, logProcessing, 2, "Wearer="+wEmployment.getWearer().getWearerNumber()+", employment="+wEmployment.getSequenceNumber());
		int billQty = 0;
		double amount = 0d;
		// Detailed (specifications 1 and 3) means one line per business unit and, for emblems, per
		// type and price. Specifications 2 and 4 give one line per business unit.
		boolean detailed = (customer.getEmblemSpecification() == 3 
								|| customer.getEmblemSpecification() == 1);
		boolean priceNull = false;

		BusinessUnit processBU = null;
		Hashtable billedQtyForProcessBU = new Hashtable();
		Hashtable amountForProcessBU = new Hashtable();
		// 1st: issues (Prep charge)
		Iterator it = issueLines.iterator();
		IssueHistory ih = null;
		while(it.hasNext())
		{
			ih = (IssueHistory)it.next();
			// Both the null employment used in summary mode and a real employment must match by
			// ID; an issue of another employment is skipped and is billed on that employment's own
			// pass.
			boolean bOK = (ih.getWearerEmployment() == null && wEmployment == null) 
							|| (ih.getWearerEmployment() != null && wEmployment != null && ih.getWearerEmployment().getID() == wEmployment.getID());  
			if (!bOK) continue;
			
			if (processBU == null)
				processBU = ih.getProcessBusinessUnit();
			else
			{
				// A business unit change closes the line only in detailed mode (specifications 1
				// and 3); in summary mode processBU stays the first unit seen, so all billable
				// issues of this employment are totalled under that single unit.
				if (detailed && processBU.getID() != ih.getProcessBusinessUnit().getID())
				{
					if (obvatia.util.ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()) != 0d)
					{
						InvoiceLine invLine = createProductInvoiceLine(proxyPL, trans, invoiceLineTypes[12], invoiceHeader, wEmployment, "PREP CHARGE", getInvLineDescription(invoiceLineTypes[12], customer.getLanguage()), 0, price, 0d, 0, billQty, 0, true, null, null, null, 0, false, processBU.getID());
						// The line price is only a marker: -999 if any issue so far had no price,
						// otherwise 0. Only the amount carries the value.
						invLine.setPrice(priceNull?-999d:0d);
						invLine.setAmount(obvatia.util.ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
						if (customer.getEmblemSpecification() == 1 || customer.getEmblemSpecification() == 2)
							invLine.setParentInvoiceLineType(invoiceLineTypes[1]);
						addSpecialChargesToInvLine(invLine, specialCharges, custSpecChargeAmounts);
						lastLineNumber++;
						invLine.setLineNumber(lastLineNumber);
						invLine.setInvoiceLineSubType(9L);
						invLine.setCode("PREP CHARGE");
						invoiceHeader.getInvoiceLines().add(invLine);
					}
					billQty = 0;
					amount = 0d;
					// A -999 price stays in place so that later lines keep reporting it.
					if (price != -999d) price = 0d;
					processBU = ih.getProcessBusinessUnit();
				}	
			}

			// A reason code of null is looked up as -1. Throughout, -999 means no price was found;
			// it is never multiplied into an amount.
			IPOPrice poPrice = pdCustomerPrepCharge.getActualPrice(trans, invoiceHeader.getCustomer().getID(), invoiceHeader.getEndDate(), ih.getReasonCode()==null?-1:ih.getReasonCode().getID());
			price = poPrice==null?-999d:poPrice.getPrice();
			if (price == -999d) priceNull = true;
			ih.setPrepCharge(price);
			ih.setAmount(price==-999d?0d:obvatia.util.ABSUtil.round(price*ih.getQuantity(), invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
			// Statuses 1 and 2 are kept as they are, and a missing price is stored as 0. Otherwise
			// the checks apply in order: a reason code that does not allow prep charges gives 3
			// (only from 0), an issue before the free date gives 4, a missing price gives 5, and a
			// priced issue whose status was 5 goes back to 0.
			if (ih.getIssueStatus() == 1 || ih.getIssueStatus() == 2) 
			{
				if (price == -999d)
					ih.setPrepCharge(0d); 
			}
			// Reason codes not allowing prep charges
			else if (!ih.getReasonCode().isAllowPrepCharges() && ih.getIssueStatus() == 0)
				ih.setIssueStatus(3);
			// Issues before free period
			else if (obvatia.util.ABSUtil.compareSQLDates(ih.getAssignDate(), endFreeDate) < 0)
				ih.setIssueStatus(4);
			// Issues after free period but not priced
			else if (price == -999d)
				ih.setIssueStatus(5);
			else if (ih.getIssueStatus() == 5)
				ih.setIssueStatus(0); // Issues after free period and priced; reset status
			showDebugMessage(proxyPL, logProcessing, 3, "Issue History ID="+ih.getID()+", QTY="+ih.getQuantity()+", Price="+price+", ReasonCodeID="+(ih.getReasonCode()==null?-999l:ih.getReasonCode().getID())+", STATUS="+ih.getIssueStatus()+", ASSIGNDATE="+ih.getAssignDate());
			// Istead of creating one line for each prep charge line we just put each possible
			// prep charge amount into one list, before putting it into an invoice line
			if (ih.getIssueStatus() == 0)
			{
				// In detailed mode with issues from more than one business unit, the totals are
				// reloaded from the maps here, so each emitted line holds that unit's running
				// total since the start, not only the issues after the last unit change.
				if ((Integer)billedQtyForProcessBU.get(processBU.getID()) != null)
				{
					billQty = ((Integer)billedQtyForProcessBU.get(processBU.getID())).intValue();
					amount = ((Double)amountForProcessBU.get(processBU.getID())).doubleValue();
				}
				else
				{
					billQty = 0;
					amount = 0d;
				}
				amount += ih.getAmount();
				billQty += ih.getQuantity();
				billedQtyForProcessBU.put(processBU.getID(), new Integer(billQty));
				amountForProcessBU.put(processBU.getID(), new Double(amount));
			}
		}
		// The last business unit group is closed here. In summary mode the prep charge totals are
		// not emitted; they stay in the shared maps and come out on the emblem lines.
		if (detailed)
		{
			if (obvatia.util.ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()) != 0d)
			{
				InvoiceLine invLine = createProductInvoiceLine(proxyPL, trans, invoiceLineTypes[12], invoiceHeader, wEmployment, "PREP CHARGE", getInvLineDescription(invoiceLineTypes[12], customer.getLanguage()), 0, price, 0d, 0, billQty, 0, true, null, null, null, 0, false, processBU.getID());
				invLine.setPrice(priceNull?-999d:0d);
				invLine.setAmount(obvatia.util.ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
				if (customer.getEmblemSpecification() == 1 || customer.getEmblemSpecification() == 2)
					invLine.setParentInvoiceLineType(invoiceLineTypes[1]);
				addSpecialChargesToInvLine(invLine, specialCharges, custSpecChargeAmounts);
				lastLineNumber++;
				invLine.setLineNumber(lastLineNumber);
				invLine.setInvoiceLineSubType(9L);
				invLine.setCode("PREP CHARGE");
				invoiceHeader.getInvoiceLines().add(invLine);
			}
			billQty = 0;
			amount = 0d;
			if (price != -999d) price = 0d;
		}
		
		// 2nd: emblems
		it = emblemLines.iterator();
		EmblemHistory eh = null;
		// Istead of creating one line for each emblem line we just inserts each possible emblem amount into
		// one list, before putting it into an invoice line
		// For each emblem type there is a collection of price/groups, each containing all emblems history for that price
		// Example: for Company emblems there are 3 groups, one with price=10 and emblemhistory=[11, 23, 98], one with price=20 and emblemhistory=[77, 34], another with price=0 and emblemhistory=[3, 76, 12, 45, 72].
		// Later those lines will go into one or more invoice line(s) based on business unit lines
		Hashtable[] prices = new Hashtable[4];
		Hashtable[] billedQtyForProcessBU_detail = new Hashtable[4];
		Hashtable[] amountForProcessBU_detail = new Hashtable[4];
		for (int i=1; i<4; i++) {
			prices[i] = new Hashtable();
			billedQtyForProcessBU_detail[i] = new Hashtable();
			amountForProcessBU_detail[i] = new Hashtable();
		}
		ArrayList al = null;
		while (it.hasNext())
		{
			eh = (EmblemHistory)it.next();
			boolean bOK = (eh.getWearerEmployment() == null && wEmployment == null) || (eh.getWearerEmployment() != null && wEmployment != null && eh.getWearerEmployment().getID() == wEmployment.getID());  
			if (!bOK) continue;

			// Emblems are grouped by their own business unit, whereas issues are grouped by their
			// process business unit.
			long processBU_ID = eh.getBusinessUnit().getID();
			
			// Emblem charges based on Emblem List
			showDebugMessage(proxyPL, logProcessing, 4, "type "+eh.getEmblemType()+" status "+eh.getStatus());
			// The emblem product and size price takes precedence over the template line price. The
			// temporary template line only carries the customer into the price lookup (type 7).
			if (eh.getEmblemProduct() != null && eh.getSizeDefinition() != null)
			{
				EmblemTemplateLine etl = new EmblemTemplateLine(eh.getEmblemTemplateLine()==null?-1L:eh.getEmblemTemplateLine().getID());
				etl.setEmblemTemplate(new EmblemTemplate());
				etl.getEmblemTemplate().setCustomer(customer);
				etl.setProduct(new Product(eh.getEmblemProduct().getID()));
				etl.setSizeDefinition(eh.getSizeDefinition());
				GenericPrice gp = pdPrices.findPrice(trans, 7, etl, invoiceHeader.getInvoiceDate());
				showDebugMessage(proxyPL, logProcessing, 4, "general price for "+eh.getEmblemProduct().getID()+" size "+eh.getSizeDefinition().getID()+" is "+gp);
				eh.setEmblemCharge(gp==null?-999d:gp.getPrice());
			}
			// Emblem Charges based on Emblem Template
			else
			{
				// A line with neither a product nor a template cannot be priced; it is skipped
				// with a warning and not billed.
				if (eh.getEmblemTemplateLine() == null) {
					showWarningMessage(proxyPL, logProcessing, "\t\tCustomer "+customer.getNumber()+": "+"Emblem History line that is nether product nor emblem template !");
					continue;
				}
				eh.getEmblemTemplateLine().setEmblemTemplate(new EmblemTemplate());
				eh.getEmblemTemplateLine().getEmblemTemplate().setCustomer(customer);
				GenericPrice gp = pdPrices.findPrice(trans, 7, eh.getEmblemTemplateLine(), invoiceHeader.getInvoiceDate());
				eh.setEmblemCharge(gp==null?-999d:gp.getPrice());
			}

			/******* EMBLEM HISTORY SORTED BY EMBLEM CHARGE AND EMBLEM TYPE *****************/
			al = (ArrayList)prices[eh.getEmblemType()].get(new Double(eh.getEmblemCharge()));
			if (al == null) {
				al = new ArrayList();
				prices[eh.getEmblemType()].put(new Double(eh.getEmblemCharge()), al);
			}

			if (eh.getEmblemCharge() == -999d) price = -999d;
			
			// Only status 0 emblems are grouped for the detailed lines, but every emblem adds to
			// the per business unit totals below.
			if (eh.getStatus() == 0) al.add(eh);
			
			// Set amount
			if (eh.getEmblemCharge() == -999d) {
				eh.setAmount(0d);
				globalPrice = -999d;
			}
			else
				eh.setAmount(obvatia.util.ABSUtil.round(eh.getEmblemCharge() * eh.getQuantity(), invoiceHeader.getCurrency().getInvoiceAmountDecimals()));

				// Only an emblem with a real charge reaches the totals below, because the if/else
				// above ends at the amount; an unpriced emblem (-999) is counted neither per
				// business unit nor on the summary line, and its only mark is globalPrice = -999.
				if (detailed)
				{
					if ((Integer)billedQtyForProcessBU_detail[eh.getEmblemType()].get(processBU_ID) != null)
					{
						billQty = ((Integer)billedQtyForProcessBU_detail[eh.getEmblemType()].get(processBU_ID)).intValue();
						amount = ((Double)amountForProcessBU_detail[eh.getEmblemType()].get(processBU_ID)).doubleValue();
					}
					else
					{
						billQty = 0;
						amount = 0d;
					}
				    billQty += eh.getQuantity();
				    amount += eh.getAmount();
					billedQtyForProcessBU_detail[eh.getEmblemType()].put(processBU_ID, new Integer(billQty));
					amountForProcessBU_detail[eh.getEmblemType()].put(processBU_ID, new Double(amount));
				}
				else
				{
					if ((Integer)billedQtyForProcessBU.get(processBU_ID) != null)
					{
						billQty = ((Integer)billedQtyForProcessBU.get(processBU_ID)).intValue();
						amount = ((Double)amountForProcessBU.get(processBU_ID)).doubleValue();
					}
					else
					{
						billQty = 0;
						amount = 0d;
					}
				    billQty += eh.getQuantity();
					amount += eh.getAmount();
					billedQtyForProcessBU.put(processBU_ID, new Integer(billQty));
					amountForProcessBU.put(processBU_ID, new Double(amount));
				}
		}
		InvoiceLine invLine = null;
		
		/******* EMBLEM HISTORY SORTED BY EMBLEM CHARGE AND EMBLEM TYPE *****************/
		if (detailed) 
		{
			for (int i=1; i<4; i++)
			{
				Enumeration enumIter = prices[i].keys();
				while (enumIter.hasMoreElements())
				{
					Double dPrice = (Double)enumIter.nextElement();

					ArrayList lines = (ArrayList)prices[i].get(dPrice);
					String description = null;
					if (i == 3)
						description = "Other Emblems";
					else if (i == 1)
						description = "Company Emblems";
					else if (i == 2)
						description = "Name Emblems";
					
					// Group lines by BU
					Enumeration enumProcessBU = billedQtyForProcessBU_detail[i].keys();
					// Only business units that had a priced emblem of this type appear here, and
					// each price group is then summed again over its own lines for that unit.
					while (enumProcessBU.hasMoreElements())
					{
						long processBU_ID = ((Long)enumProcessBU.nextElement()).longValue();
						Iterator itLines = lines.iterator();
						eh = null;
						billQty = 0;
						amount = 0d;
						while (itLines.hasNext())
						{
							eh = (EmblemHistory)itLines.next();
							if (eh.getBusinessUnit().getID() == processBU_ID) {
								billQty += eh.getQuantity();
								amount += eh.getAmount();
							}
						}

						// A group is dropped when its amount rounds to zero in the invoice
						// currency decimals, so free emblems produce no line.
						if (obvatia.util.ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()) != 0d)
						{
							invLine = createProductInvoiceLine(proxyPL, trans, invoiceLineTypes[12], invoiceHeader, wEmployment, "EMBLEM", description, 0, dPrice.doubleValue(), 0d, 0, billQty, 0, true, null, null, null, 0, false, processBU_ID);
							invLine.setAmount(obvatia.util.ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
							lastLineNumber++;
							invLine.setLineNumber(lastLineNumber);
							if (customer.getEmblemSpecification() == 1 || customer.getEmblemSpecification() == 2)
								invLine.setParentInvoiceLineType(invoiceLineTypes[1]);

							// Under specification 2 emblem lines are coded as prep charge (subtype
							// 9); otherwise they are emblem lines (subtype 10).
							if (customer.getEmblemSpecification() == 2) {
								invLine.setInvoiceLineSubType(9L);
								invLine.setCode("PREP CHARGE");
							}
							else
								invLine.setInvoiceLineSubType(10L);
							addSpecialChargesToInvLine(invLine, specialCharges, custSpecChargeAmounts);
							invoiceHeader.getInvoiceLines().add(invLine);
						}
					}
				}
			}
		}
		else
		{
			Enumeration enumProcessBU = billedQtyForProcessBU.keys();
			while (enumProcessBU.hasMoreElements()) {
				long processBU_ID = ((Long)enumProcessBU.nextElement()).longValue();
				billQty = ((Integer)billedQtyForProcessBU.get(processBU_ID)).intValue();
				amount = ((Double)amountForProcessBU.get(processBU_ID)).doubleValue();

				if (obvatia.util.ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()) != 0d)
				{
					invLine = createProductInvoiceLine(proxyPL, trans, invoiceLineTypes[12], invoiceHeader, wEmployment, "EMBLEM", getInvLineDescription(invoiceLineTypes[12], customer.getLanguage()), 0, price, 0d, 0, billQty, 0, true, null, null, null, 0, false, processBU_ID);
					// The price is -999 if any emblem for this employment was unpriced, otherwise
					// 0.
					invLine.setPrice(globalPrice);
					invLine.setAmount(obvatia.util.ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
					lastLineNumber++;
					invLine.setLineNumber(lastLineNumber);
					if (customer.getEmblemSpecification() == 1 || customer.getEmblemSpecification() == 2)
						invLine.setParentInvoiceLineType(invoiceLineTypes[1]);
					
					if (customer.getEmblemSpecification() == 2) {
						invLine.setInvoiceLineSubType(9L);
						invLine.setCode("PREP CHARGE");
					}
					else
						invLine.setInvoiceLineSubType(10L);
					addSpecialChargesToInvLine(invLine, specialCharges, custSpecChargeAmounts);
					invoiceHeader.getInvoiceLines().add(invLine);
				}
			}
		}

		return lastLineNumber;
	}

	
	private int createRestockingLines(ProxyCallbackProgressListener proxyPL, Transaction trans, Customer customer, InvoiceHeader invoiceHeader, ArrayList restockingLines,
			ArrayList specialCharges, Hashtable custSpecChargeAmounts, int lastLineNumber) throws ServerArchipelException {
		showDebugMessage(proxyPL,logProcessing,2, "Create restocking lines");

		// An empty or null list leaves the invoice untouched and returns the incoming line number
		// unchanged.
		if (restockingLines == null || restockingLines.size() == 0) return lastLineNumber;	//nothing to do

		double price = 0, billQty = 0, amount = 0;
		String code, description;
		InvoiceLine invLine;
		String remark="";
		BusinessUnit processBU = null;
		// One price is fetched per call, for this customer on the invoice date, and applies to
		// every restocking record regardless of business unit.
		IPOPrice poPrice = pdCustomerRestockingFeePrice.getActualPrice(trans, invoiceHeader.getCustomer().getID(), invoiceHeader.getInvoiceDate());

		Iterator it = restockingLines.iterator();
		OutOfCirculationHistory och;
		while (it.hasNext()) {
			och = (OutOfCirculationHistory)it.next();
			// Records are expected to be grouped by process business unit; one restocking line is
			// written each time the unit ID changes, so an unsorted list yields several lines for
			// the same unit.
			if (processBU==null) processBU = och.getProcessBusinessUnit();
			else if (processBU.getID()!=och.getProcessBusinessUnit().getID()) {
				if (billQty!=0) {
					price = poPrice==null ? -999.0 : poPrice.getPrice();
					code = res.getString("RESTOCK");
					description = res.getString("RESTOCK_DESCR");
					
					invLine = createVariousInvoiceLine(trans, invoiceLineTypes[12], invoiceHeader, code, description,
							ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()), 0.0, true, null, null, null, price,
							specialCharges, custSpecChargeAmounts, processBU.getID());
					invLine.setBilledQty(billQty);

					lastLineNumber++;
					invLine.setLineNumber(lastLineNumber);
					invLine.setInvoiceLineSubType(12L);
					invoiceHeader.getInvoiceLines().add(invLine);

					// start the totals of the next business unit from zero
					billQty = 0;
					amount = 0;
				}

				processBU = och.getProcessBusinessUnit();
			}

			
			// With no price found the residual value is set to -999.0 but the amount to 0.0, so a
			// missing price never adds to the billed total.
			och.setResidualValue(poPrice==null ? -999.0 : poPrice.getPrice());
			och.setAmount(poPrice==null ? 0.0 :
				ABSUtil.round(och.getResidualValue() * och.getQuantity(), invoiceHeader.getCurrency().getInvoiceAmountDecimals()));

			showDebugMessage(proxyPL,logProcessing,3, "Price=" + och.getResidualValue() + ", QTY=" + och.getQuantity() + ", STATUS=" + och.getStatus());

			// Only status 0 records count towards the line; other statuses are still priced above
			// but are not billed.
			if (och.getStatus() == 0) {
				amount += och.getAmount();
				billQty += och.getQuantity();
			}
		}
		
		// The final business unit is flushed here because the loop only writes a line when the
		// unit changes.
		if (billQty!=0) {
			price = poPrice==null ? -999.0 : poPrice.getPrice();
	
			code = res.getString("RESTOCK");
			description = res.getString("RESTOCK_DESCR");
			invLine = createVariousInvoiceLine(trans, invoiceLineTypes[12], invoiceHeader, code, description, 
					ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()), 
					0.0, true, null, null, null, price, specialCharges, custSpecChargeAmounts, processBU.getID());
			invLine.setBilledQty(billQty);		
	
			lastLineNumber++;
			invLine.setLineNumber(lastLineNumber);
			invLine.setInvoiceLineSubType(12L); 
			invoiceHeader.getInvoiceLines().add(invLine);		
		}
		
		return lastLineNumber;
	}

	private int createRepairInvoiceLines(ProxyCallbackProgressListener proxyPL, Transaction trans, Customer customer, InvoiceHeader invoiceHeader, ArrayList repairLines,
			ArrayList specialCharges, Hashtable custSpecChargeAmounts, int lastLineNumber) throws ServerArchipelException {
		showDebugMessage(proxyPL,null, 2, "Create REPAIR lines");

		if (repairLines == null || repairLines.size() == 0) return lastLineNumber;	//nothing to do

		// Category 6 price lists active on the invoice date; each repair is then priced against
		// them using the invoice end date, not the invoice date.
		ArrayList repairPriceLists = pdPrices.getAllActivePriceLists(trans, invoiceHeader.getCustomer(), 6, invoiceHeader.getInvoiceDate(), true);

		// The grouping key starts from the first record, so that record never looks like a change
		// and no empty line is flushed before it.
		RepairHistory rh1 = (RepairHistory)repairLines.get(0);
		WearerEmployment lastWEmp = rh1.getWearerEmployment();
		Product lastProduct = rh1.getUniqueItem()!=null ? rh1.getUniqueItem().getProduct() : null;
		SizeDefinition lastSize = rh1.getUniqueItem()!=null ? rh1.getUniqueItem().getSizeDefinition() : null;
		FinishingMethod lastFM = rh1.getUniqueItem()!=null ? rh1.getUniqueItem().getFinishingMethod() : null;
		int billQty = 0;
		double amount = 0.0;

		RepairHistory rh=null;
		GenericRepairPrice currentPrice;
		ArrayList lastRHs = new ArrayList();
		int subtypes=1;//for Variable services
		Hashtable repairLinesPerSubtypes = new Hashtable();
		
		// With variable services the repairs are split into up to ten subtype buckets keyed "0" to
		// "9"; otherwise everything sits under key "0". The bucket index becomes the invoice line
		// subtype.
		if (hasVariableServices) {
			subtypes = 10;
			splitRepairLinesPerSubtypes(repairLines, repairLinesPerSubtypes);
		}
		else {
			subtypes = 1;
			repairLinesPerSubtypes.put(String.valueOf(0), repairLines);
		}

		// This is kept across subtypes, so the first record of a new subtype with a different unit
		// does not flush anything because the totals were already cleared at the end of the
		// previous subtype.
		BusinessUnit processBU = null;

		for (int i = 0; i < subtypes; i++) {
			ArrayList repairLinesPerSubType = (ArrayList)repairLinesPerSubtypes.get(String.valueOf(i));

			if (repairLinesPerSubType == null || repairLinesPerSubType.size() < 1) continue; //there are no repair lines for the corresponding subtype

			Iterator it = repairLinesPerSubType.iterator();
			while (it.hasNext()) {
				rh = (RepairHistory)it.next();
			
				if (processBU==null) processBU = rh.getBusinessUnit();
				else if (processBU.getID()!=rh.getBusinessUnit().getID()) {
					if (billQty>0) {
						int prevLastLineNumber = lastLineNumber;
						lastLineNumber = createRepairLine(proxyPL, trans, customer, invoiceHeader, lastWEmp, lastProduct, lastSize, lastFM, billQty, amount, specialCharges, custSpecChargeAmounts, lastLineNumber, i, processBU.getID());
						// createRepairLine returns the same number when it adds no line; the
						// grouped records are then set to status 3 so they are not billed later.
						if (prevLastLineNumber==lastLineNumber) setStatusForLastRHLines(lastRHs, 3);

						// start the totals of the next business unit from zero
						billQty = 0;
						amount = 0.0;
						lastRHs.clear();
					}
					processBU = rh.getBusinessUnit();
				}
	
				showDebugMessage(proxyPL,null, 5, "wemp=" + (rh.getWearerEmployment()==null ? 0 : rh.getWearerEmployment().getID()) +
							", product=" + ((rh.getUniqueItem()==null || rh.getUniqueItem().getProduct()==null) ? 0 : rh.getUniqueItem().getProduct().getID()) + 
							", size=" + ((rh.getUniqueItem()==null || rh.getUniqueItem().getSizeDefinition()==null) ? 0 : rh.getUniqueItem().getSizeDefinition().getID()) +
							", finMeth=" + ((rh.getUniqueItem()==null || rh.getUniqueItem().getFinishingMethod()==null) ? 0 : rh.getUniqueItem().getFinishingMethod().getID()) +
							", status=" + rh.getStatus());

				// Consecutive repairs for the same wearer employment, product, size and finishing
				// method collapse into one line, so the list must be ordered by these keys to
				// avoid split lines.
				if (rhTypeChanged(rh, lastWEmp, lastProduct, lastSize, lastFM)) {
					//create one rep line for all rep's from one lastRH dealing with the same Wearer, Product, Size and m.o.
					if (billQty>0) {
						int prevLastLineNumber = lastLineNumber;
						lastLineNumber = createRepairLine(proxyPL, trans, customer, invoiceHeader, lastWEmp, lastProduct, lastSize, lastFM, billQty, amount, specialCharges, custSpecChargeAmounts, lastLineNumber, i, processBU.getID());
						if (prevLastLineNumber==lastLineNumber) setStatusForLastRHLines(lastRHs, 3);//no line was created - move the whole repair history group to history
					}
	
					lastWEmp = rh.getWearerEmployment();
					lastProduct = rh.getUniqueItem()==null ? null : rh.getUniqueItem().getProduct();
					lastSize = rh.getUniqueItem()==null ? null : rh.getUniqueItem().getSizeDefinition();
					lastFM = rh.getUniqueItem() == null ? null : rh.getUniqueItem().getFinishingMethod();
					
					billQty = 0;
					amount = 0.0;
					lastRHs.clear();
				}
	
	
				currentPrice = pdPrices.findRepairPrice(trans, repairPriceLists, rh.getRepairType(), invoiceHeader.getCustomer(), invoiceHeader.getEndDate());
				rh.setPricePerMinute((currentPrice==null) ? -999.0 : currentPrice.getPricePerMinute());
				rh.setUnitPrice((currentPrice==null) ? -999.0 : currentPrice.getPrice());
				// Example: quantity 2, unit price 5.00, 0.50 per minute and 10 minutes gives 2 *
				// (5.00 + 5.00) = 20.00 before rounding. A missing price gives amount 0 while the
				// prices hold -999.0.
				rh.setAmount(currentPrice==null ? 0.0 :
						ABSUtil.round(rh.getQuantity() * (rh.getUnitPrice() + rh.getPricePerMinute() * rh.getMinutes()),
								invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
				
				showDebugMessage(proxyPL,logProcessing, 3, "PRICE PER MINUTE=" + rh.getPricePerMinute() + ", PER UNIT=" + rh.getUnitPrice() + ", MINUTES="+ rh.getMinutes());

				// Repairs are moved to status 3 unless the customer flag for their kind equals 2:
				// customer-owned garment repairs use the COG flag, other garment repairs the
				// repair flag, and everything else the variable services flag.
				if (rh.getStatus()!=3) {
					if (rh.getRepairType().getCategory()==1) { //only for garment repairs
						if (rh.getUniqueItem()!=null && rh.getUniqueItem().isCustomerOwned()) { 
							if (invoiceHeader.getCustomer().getChargeRepairCog()!=2) {
									rh.setStatus(3);									
							}
						}
						else {
							if (invoiceHeader.getCustomer().getChargeRepairs()!=2) {
									rh.setStatus(3);									
							}
						}
					}
					else { //variable services
						if (invoiceHeader.getCustomer().getVariableServices()!=2) {
								rh.setStatus(3);
						}
					}
				}
				
				if (rh.getStatus()==0) {
					amount += rh.getAmount();
					billQty += rh.getQuantity();
					lastRHs.add(rh);
				}
			} //while
		
			if (billQty>0) {
				//LAST create one rep line for all rep's from one lastRH dealing with the same Wearer, Product, Size m.o.
				int prevLastLineNumber = lastLineNumber;
				lastLineNumber = createRepairLine(proxyPL, trans, customer, invoiceHeader, lastWEmp, lastProduct, lastSize, lastFM, billQty, amount, specialCharges, custSpecChargeAmounts, lastLineNumber, i, processBU.getID());
				if (prevLastLineNumber==lastLineNumber) setStatusForLastRHLines(lastRHs, 3);//no line was created - move the whole repair history group to history

				// start the totals of the next subtype from zero
				billQty = 0;
				amount = 0.0;
				lastRHs.clear();
			}
		
		} //for
		
		return lastLineNumber;
	}

	private int createRepairLine(ProxyCallbackProgressListener proxyPL, Transaction trans, Customer customer, InvoiceHeader invoiceHeader, WearerEmployment wemp, Product product, SizeDefinition sizeDef, FinishingMethod finMeth,
			int billQty, double amount, ArrayList specialCharges, Hashtable custSpecChargeAmounts, int lastLineNumber, int invoiceLineSubtype, long processBU_ID) throws ServerArchipelException {
		// If the related info cannot be loaded, a minimal Wearer is built from the employment link
		// so the line still shows the wearer number and name.
		if (wemp != null) {
			try {
				pdWearerEmployment.loadRelatedInfo(trans, wemp);
			}
			catch(Exception e) {
				// fall back to the wearer number and name from the employment link
				WearerEmploymentLink wempL = new WearerEmploymentLink(wemp.getID());
				pdWearerEmploymentLink.loadInfo(trans, wempL);
				wemp.setWearer(new Wearer());
				wemp.getWearer().setWearerNumber(wempL.getWearerNumber());
				wemp.getWearer().setFullName(wempL.getWearerName());
			}
		}
		if (product != null) {
			loadProductFromList(trans, product);
			updateStrDescription(product, customer.getLanguage());
		}
		if (sizeDef != null) {
			loadSizeDefinitionFromList(trans, sizeDef);
			updateStrDescription(sizeDef, customer.getLanguage());
		}

		if (finMeth != null) {
			loadFinishingMethodFromList(trans, finMeth);
				updateStrDescription(finMeth, customer.getLanguage());
				// The price factor is forced to 1 so the finishing method does not scale the
				// repair amount.
				finMeth.setPriceFactor(1); //standard
		}

		ProductListPerCustomer plpc=null;
		// The product list entry is looked up only when product, size and finishing method are all
		// known; otherwise plpc stays null.
		if (product!=null && sizeDef!=null && finMeth!=null)
			plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, invoiceHeader.getInvoiceDate(), customer.getID(), product.getID(), sizeDef.getID(), finMeth.getID());

		// This field is reset on every call, so its value only reflects the line currently being
		// built.
		skipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES = false;

		// When the billing-day check fails, no line is added and the unchanged line number makes
		// the caller move the grouped repairs to status 3.
		if (deliveryDaysUS) {
			if (directInvoiceHandlingCharges==2) {
				if (plpc != null) {
					if (!plpc.isBilledOnDate(invoiceHeader.getInvoiceDate())) {
						showWarningMessage(proxyPL,logProcessing,"\t\tCustomer " + invoiceHeader.getCustomer() + ": " + "Product list per customer has no billing day: Product " + product.getCode() + ", Size " + sizeDef.getCode());
						skipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES = true;
					}
				} else if (!customer.isBilledLinenOnDate(invoiceHeader.getInvoiceDate())) {
					showWarningMessage(proxyPL,logProcessing,"\t\tCustomer " + invoiceHeader.getCustomer() + ": " + " has no linen billing day: ");
					skipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES = true;
				}
			}
		}
		if (!skipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES) {
			// Image care codes 1, 3, 5 and 7 suppress the repair line entirely; the caller then
			// marks the group as status 3.
			if (hasImageCare && plpc!=null && (plpc.getImageCare()==1 || plpc.getImageCare()==3
					|| plpc.getImageCare()==5 || plpc.getImageCare()==7))
				return lastLineNumber;

			// Garment insurance codes 1, 3, 5 and 7 that have started on or before the invoice
			// date still produce a line, but with billed quantity 0, while the amount below stays
			// set.
			if (hasEasyCare && (customer.getGarmentInsurance()==1 || customer.getGarmentInsurance()==3
										|| customer.getGarmentInsurance()==5 || customer.getGarmentInsurance()==7)
						&& ABSUtil.compareSQLDates(customer.getInsuranceStartDate(), invoiceHeader.getInvoiceDate())<=0 && plpc!=null
						&& (plpc.getImageCare()==5 || plpc.getImageCare()==7
							|| plpc.getImageCare()==1 || plpc.getImageCare()==3))
				billQty=0; //do not charge anything

			TaxGroup taxGroup = product==null ? null : getTaxGroup(trans, customer, 2, product.getID());

			showDebugMessage(proxyPL,null, 4, "Create line billQty=" + billQty + ", amount=" + amount);
	
			InvoiceLineProduct ilp = createProductInvoiceLine(proxyPL, trans, invoiceLineTypes[6], invoiceHeader,
					product, sizeDef, finMeth, plpc != null ? plpc.getCustomCode() : null, plpc!=null ? plpc.getCustomDescription() : null, 
					plpc!=null ? plpc.getBillingMethod() : 0, 0, 0.0, 0.0, 0, billQty, 0, true, taxGroup,
					null, specialCharges, custSpecChargeAmounts, 0.0, false, processBU_ID, plpc);
			ilp.setWearerEmployment(wemp);
			// The amount is set directly from the grouped total after the line is created, so it
			// stays set even when billQty was forced to 0.
			ilp.setAmount(ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));

			addSpecialChargesToInvLine(ilp, specialCharges, custSpecChargeAmounts);

			lastLineNumber++;
			ilp.setLineNumber(lastLineNumber);
			ilp.setInvoiceLineSubType(invoiceLineSubtype);
			invoiceHeader.getInvoiceLines().add(ilp);
		}
		return lastLineNumber;
	}

	
	private boolean rhTypeChanged(RepairHistory rh, WearerEmployment lastWEmp, Product lastProduct, SizeDefinition lastSize,
			FinishingMethod lastFM) {
		// Two objects match when both are null or both are non-null with the same ID, so a change
		// between a null and a non-null employment, product, size or finishing method starts a new
		// group.
		if (!equals(rh.getWearerEmployment(), lastWEmp)) return true;
		if (!equals(rh.getUniqueItem()==null ? null : rh.getUniqueItem().getProduct(), lastProduct)) return true;
		if (!equals(rh.getUniqueItem()==null ? null : rh.getUniqueItem().getSizeDefinition(), lastSize)) return true;
		if (!equals(rh.getUniqueItem()==null ? null : rh.getUniqueItem().getFinishingMethod(), lastFM)) return true;
		return false;
	}

	private boolean ochTypeChanged(OutOfCirculationHistory och, WearerEmployment lastWEmp, Product lastProduct, SizeDefinition lastSize,
			BusinessUnit processBU) {
		if (!equals(och.getWearerEmployment(), lastWEmp)) return true;
		if (!equals(och.getProduct(), lastProduct)) return true;
		if (!equals(och.getSizeDefinition(), lastSize)) return true;
		if (!equals(och.getProcessBusinessUnit(), processBU)) return true;
		return false;
	}

	private boolean equals(PersistentObject po1, PersistentObject po2) {
		if (po1!=null && po2==null) return false;
		if (po1==null && po2!=null) return false;
		if (po1!=null && po2!=null && po1.getID()!=po2.getID()) return false;
		return true;
	}

	
	/**
	 * Generate for each product and size type
	 * the corresponding invoice line
	 * @param proxyPL - the progress listener
	 * @param trans - the transaction
	 * @param customer - the customer
	 * @param invoiceHeader - the invoice header
	 * @param remainingValueLines - list of remaining values
	 * @param specialCharges - list of special charges
	 * @param custSpecChargeAmounts - the special charge amounts of the customer
	 * @param lastLineNumber - the last used invoice line number
	 * @return the last used invoice line number
	 * @throws ServerArchipelException
	 */
	private int createRemainingValueInvoiceLines(ProxyCallbackProgressListener proxyPL, Transaction trans, Customer customer, InvoiceHeader invoiceHeader, 
			ArrayList remainingValueLines, ArrayList specialCharges, Hashtable custSpecChargeAmounts, int lastLineNumber) throws ServerArchipelException {
		
		// An empty or null list adds no lines and hands back the line number unchanged.
		if (remainingValueLines == null || remainingValueLines.size() == 0) {
			return lastLineNumber;
		}
		
		// Load price lists for the replacement_invoice
		ArrayList replacePriceLists = pdPrices.getAllActivePriceLists(trans, customer, 3, invoiceHeader.getInvoiceDate(), true);
		
		showDebugMessage(proxyPL, logProcessing, 2, "Number of Remaining values lines " + remainingValueLines.size());
		
		double price = 0.0;
		double billQty = 0.0;
		double amount = 0.0;
		String remark = "";
		OutOfCirculationHistory och = null;
		// The first record seeds the "last" group keys, so the first iteration never counts as a
		// type change and no empty line is emitted before anything is summed.
		OutOfCirculationHistory firstOch = (OutOfCirculationHistory) remainingValueLines.get(0);
		
		double billQtyWE = 0.0;
		double amountWE = 0.0;

		WearerEmployment lastWEmp = firstOch.getWearerEmployment();
		OutOfCirculationHistory lastOCH = firstOch;
		Product lastProduct = firstOch.getProduct();
		SizeDefinition lastSize = firstOch.getSizeDefinition();
		ReasonCode lastReasonCode = firstOch.getReasonCode();
		RagReason lastRagReason = firstOch.getRagReason();

		GenericPrice currentPrice = null;

		String code = res.getString("REMAIN");
		String description = getInvLineDescription(invoiceLineTypes[10], invoiceHeader.getCustomer().getLanguage());
	
		ProductListPerCustomer plpc = (hasImageCare || hasEasyCare) ? pdProductListPerCustomer.getProductListPerCustomerWithMaxImageCare(trans,
				invoiceHeader.getInvoiceDate(), customer.getID(), lastProduct.getID(), lastSize.getID(), false, true) : null;

		BusinessUnit processBU = firstOch.getProcessBusinessUnit();
		
		Iterator it = remainingValueLines.iterator();
		while (it.hasNext()) {
			 och = (OutOfCirculationHistory)it.next();
			
			// Find prices before adapting the status
			if (och.getStatus() != 5) {
				// Only when a remaining value is defined
				if (och.getResidualValue() != -999.0) {
					// check if billable
	       			if (plpc == null) {
	       				// The fallback lookup only runs while plpc is still null; once set, it is
	       				// reused for later records until a type change reloads it.
	       				plpc =
	       					pdProductListPerCustomer.getFirstActiveProductListPerCustomer(trans,
	       						customer.getID(),
	       						och.getProduct().getID(),
	       						-1,
	       						och.getSizeDefinition().getID(),
	       						-1L,
	       						invoiceHeader.getInvoiceDate());
	       				if (plpc == null) {
	       					// Bill remaining value on standard price number
	       					plpc = new ProductListPerCustomer();
	       					// Without a product list entry, a temporary one is built so the price
	       					// lookup can still use the standard price for this product and size.
	       					plpc.setBillingMethod(1);
	       					plpc.setCustomerID(customer.getID());
	       					plpc.setProduct(och.getProduct());
	       					plpc.setSizeDefinition(och.getSizeDefinition());
	       					plpc.setFinishingMethod(new FinishingMethod(och.getDummyFinishingMethodID()));	    						
	       					}
	       				}
					// Find the correct price
					currentPrice = pdPrices.findPrice(trans, 3, replacePriceLists, plpc, invoiceHeader.getInvoiceDate());
					// As long as the type is unchanged, set residual value and amount
					if (!ochTypeChanged(och, lastWEmp, lastProduct,
							lastSize, processBU)) {
						// Take the residual value from the price when not set
						if (och.getResidualValue() == -999.0 || och.getResidualValue() == 0.0) {
							// -999.0 is the marker for "no residual value"; it stays in place when
							// no price is found, which later puts the product and size into the
							// remark.
							och.setResidualValue(currentPrice == null ? -999.0 : currentPrice.getPrice());	
						}
						// Set the amount when not set yet
						if (!(och.getAmount() > 0.0)) {
							// Example: residual value 12.50, quantity 4, charge percentage 50
							// gives 12.50 * 4 * 50 / 100 = 25.00, rounded to the currency's
							// invoice decimals.
							och.setAmount(currentPrice == null ? 0.0 :
								ABSUtil.round(och.getResidualValue() * och.getQuantity() * och.getToBeChargePercentage() / 100.0, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
						}
					}
					// loadActiveDeliveryDays below reads the finishing method ID, so a finishing
					// method must be present first.
					if (plpc.getFinishingMethod() == null) {
       					plpc.setFinishingMethod(new FinishingMethod(och.getDummyFinishingMethodID()));
					}
					 plpc.setDeliveryDays(pdProductListPerCustomer.loadActiveDeliveryDays(trans.getConnection(), plpc.getID(),
						  invoiceHeader.getInvoiceDate(), plpc.getCustomerID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID()));
						  // A record whose product list is not billed on the invoice date is
						  // dropped from the list (and so never gets a status) when delivery days
						  // exist, or when the customer bills neither garments nor linen on that
						  // date.
						  if (plpc != null && !plpc.isBilledOnDate(invoiceHeader.getInvoiceDate()) && 
							 (plpc.getDeliveryDays().size() != 0 || !customer.isBilledGarmOnDate(invoiceHeader.getInvoiceDate()) && !customer.isBilledLinenOnDate(invoiceHeader.getInvoiceDate()))) {
								 it.remove();
								 continue;
							  }
				}

					// If percentage is zero, don't bill it
					if (och.getToBeChargePercentage() == 0.0) {
						// Status 3 marks a record not billed because its charge percentage is
						// zero; status 4 marks one not billed because the customer does not charge
						// residual values. Both fall outside the status 0/5 branch below.
						och.setStatus(3);
					}
					else if  (!invoiceHeader.getCustomer().isChargeResidualValue()) {
						och.setStatus(4);
					}
			}
			else {
				// Set the amount
				och.setAmount(ABSUtil.round(och.getResidualValue() * och.getQuantity(), invoiceHeader.getCurrency().getInvoiceAmountDecimals()));				
			}
			
	       	// Only status 0 and status 5 records add to the totals; status 5 records get their
	       	// amount as residual value times quantity without the percentage.
	       	if (och.getStatus() == 0 || och.getStatus() == 5) {		       		
	    		// Remember products and sizes without a price
	    		if (och.getChargeType() == 1 && currentPrice == null && och.getResidualValue() == -999.0 && och.getWearerEmployment() == null) {
	    			// The price marker -999.0 is kept for the rest of the run once any record
	    			// lacks a price, so every later line is created with it.
	    			price = -999.0;
	    			loadProductFromList(trans, och.getProduct());
	    			loadSizeDefinitionFromList(trans, och.getSizeDefinition());
	    			remark += ("," + "(" + och.getProduct().getCode() + "," + och.getSizeDefinition().getCode() + ")");
	    		}
				
				boolean ochTypeChanged = ochTypeChanged(och, lastWEmp, lastProduct,	lastSize, processBU);
				// The skip flag is recomputed for each record, so only the state of the current
				// product list decides whether the pending group is closed.
				skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES = false;
				
				if (deliveryDaysUS && directInvoiceHandlingCharges == 2 &&
					plpc != null && !plpc.isBilledOnDate(invoiceHeader.getInvoiceDate())) {
					showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " +
							invoiceHeader.getCustomer().getNumber() + ": " + 
							"Product list per customer has no billing day: " +
							"Product " + plpc.getProduct().getCode() +
							", Size " + plpc.getSizeDefinition().getCode());
					skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES = true;
				}
				
				// Image care values 4 to 7 produce no invoice line; the previous record gets
				// status 1 and all running totals are discarded.
				if (hasImageCare && plpc != null && (plpc.getImageCare() == 4 || plpc.getImageCare() == 5 || 
						plpc.getImageCare() == 6 || plpc.getImageCare() == 7)) {
					// No invoice line for image care: mark the previous record and reset the totals
					lastOCH.setStatus(1);
					lastOCH = och;
					billQty = 0.0;
					amount = 0.0;
					billQtyWE = 0.0;
					amountWE = 0.0;
					// After a type change inside image care handling, the group keys move on and
					// the current record is summed only if its new product list is not image care
					// 4 to 7.
					if (ochTypeChanged) {
						lastWEmp = och.getWearerEmployment();
						lastProduct = och.getProduct();
						lastSize = och.getSizeDefinition();
						lastReasonCode = och.getReasonCode();
						lastRagReason = och.getRagReason();
						plpc = (hasImageCare || hasEasyCare) ? pdProductListPerCustomer.getProductListPerCustomerWithMaxImageCare(trans,
								invoiceHeader.getInvoiceDate(), customer.getID(), lastProduct.getID(), lastSize.getID(), false, true) : null;
						if (!hasImageCare || plpc == null || plpc.getImageCare() != 4 && plpc.getImageCare() != 5
								&& plpc.getImageCare() != 6 && plpc.getImageCare() != 7) {
							if (och.getWearerEmployment() != null) {
								amountWE += och.getAmount();
								billQtyWE += och.getQuantity();
							}
							else {
								amount += och.getAmount();
								billQty += och.getQuantity();
							}
						}
					}
				}
				else {
					if (!skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES) {
	
						if (ochTypeChanged) {
							// For easy care insurance 4 to 7, effective on or before the invoice
							// date, with image care 4 to 7 and a reason or rag reason that does
							// not charge residual under insurance, the line is still written but
							// with zero amount or quantity.
							boolean chargeZeroAmountForEasyCare = (hasEasyCare && (customer.getGarmentInsurance() == 4 || customer.getGarmentInsurance() == 6 || customer.getGarmentInsurance() == 7 || customer.getGarmentInsurance() == 5))
									&& ABSUtil.compareSQLDates(
											customer.getInsuranceStartDate(),
											invoiceHeader.getInvoiceDate()) <= 0
									&& plpc != null 
									&& (plpc.getImageCare() == 4 || plpc.getImageCare() == 6 || plpc.getImageCare() == 5 || plpc.getImageCare() == 7)
									&& (lastReasonCode.getChargeResidualInsurance() == 0 ||
											lastRagReason.getChargeResidualInsurance() == 0);
							
							// Wearer-related totals take precedence; non-wearer totals of the same
							// group are only invoiced when no wearer line was created.
							if (billQtyWE > 0.0 && lastWEmp != null) { // Wearer related invoice line
								if (chargeZeroAmountForEasyCare)
									amountWE = 0.0;
								// Create the invoice line
								createRemainValueProductInvoiceLine(trans, proxyPL, logProcessing, invoiceHeader, 
										lastProduct, lastSize, lastWEmp, billQtyWE, amountWE, price, specialCharges, custSpecChargeAmounts, lastLineNumber, processBU.getID());
								// createRemainValueProductInvoiceLine receives the old number, and
								// the counter is raised afterwards; the non-wearer path below sets
								// the number only after raising it.
								lastLineNumber ++;
								// Reset the parameters
								billQtyWE = 0.0;
								amountWE = 0.0;
							}
							else if (billQty != 0 || chargeZeroAmountForEasyCare) { // Non wearer related invoice line
								if (chargeZeroAmountForEasyCare)
									billQty = 0.0;
								// Create the invoice line
								createProductInvoiceLine(proxyPL, trans, invoiceLineTypes[10], invoiceHeader, 
										null, null, null, code, description, (plpc != null ? plpc.getBillingMethod() : 0), 0, price, 0.0,
										(int) billQty, (int) billQty, 0, true, null, (TurnoverGroup) null, specialCharges, custSpecChargeAmounts, 0.0, processBU.getID(), plpc);
								lastLineNumber ++;
								// Reset the parameters
								billQty = 0.0;
								amount = 0.0;
							}
							// Re-initialize the parameters
							lastWEmp = och.getWearerEmployment();
		       				lastProduct = och.getProduct();
		       				lastSize = och.getSizeDefinition();
		       				processBU = och.getProcessBusinessUnit();
		       				lastOCH = och;
		       				lastReasonCode = och.getReasonCode();
		       				lastRagReason = och.getRagReason();
							// The product list is reloaded for the new group so the next billing
							// and image care checks use the new product and size.
							plpc = (hasImageCare || hasEasyCare) ? pdProductListPerCustomer.getProductListPerCustomerWithMaxImageCare(trans,
									invoiceHeader.getInvoiceDate(), customer.getID(), lastProduct.getID(), lastSize.getID(), false, true) : null;
						}
					}
					// The current record is added after any group close, so it opens the totals of
					// its own group.
					if (och.getWearerEmployment() != null) {
						amountWE += och.getAmount();
						billQtyWE += och.getQuantity();
					}
					else {
						amount += och.getAmount();
						billQty += och.getQuantity();
					}
				}

			}
			showDebugMessage(proxyPL, logProcessing, 6, och.getID() + "wEmp=" + (och.getWearerEmployment() == null ? 0L : och.getWearerEmployment().getID()) +
					", product=" + (och.getProduct() == null ? 0L : och.getProduct().getID()) + ", size=" + (och.getSizeDefinition() == null ? 0L : och.getSizeDefinition().getID()) +
					", RESVAL=" + (och.getResidualValue() == -999.0 ? 0.0 : och.getResidualValue()) +
					", QTY=" + och.getQuantity() + ", PERC=" + och.getToBeChargePercentage() + ", STATUS=" + och.getStatus());
       	}
		
		// Final check on residual value line
		if (deliveryDaysUS && directInvoiceHandlingCharges == 2 &&
			plpc != null && !plpc.isBilledOnDate(invoiceHeader.getInvoiceDate())) {
			showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " +
					invoiceHeader.getCustomer().getNumber() + ": " + 
					"Product list per customer has no billing day: " +
					"Product " + plpc.getProduct().getCode() +
					", Size " + plpc.getSizeDefinition().getCode());
			skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES = true;
		}
		
		
		// The last group produces no line when it is skipped or image care 4 to 7; only its last
		// record is marked with status 1.
		if (skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES ||
			(hasImageCare && plpc != null &&  (plpc.getImageCare() == 4 || plpc.getImageCare() == 5 || 
					plpc.getImageCare() == 6 || plpc.getImageCare() == 7))) {
			lastOCH.setStatus(1);
			return lastLineNumber;
		}
		

		boolean chargeZeroAmountForEasyCare = (hasEasyCare && (customer.getGarmentInsurance() == 4 || customer.getGarmentInsurance() == 6 || customer.getGarmentInsurance() == 7 || customer.getGarmentInsurance() == 5))
				&& ABSUtil.compareSQLDates(
						customer.getInsuranceStartDate(),
						invoiceHeader.getInvoiceDate()) <= 0
				&& plpc != null 
				&& (plpc.getImageCare() == 4 || plpc.getImageCare() == 6 || plpc.getImageCare() == 5 || plpc.getImageCare() == 7)
				&& (lastReasonCode.getChargeResidualInsurance() == 0 ||
						lastRagReason.getChargeResidualInsurance() == 0);

		// Add the last remaining value invoice line
		if (billQtyWE > 0.0 && lastWEmp != null) { // Wearer related invoice line

			if (chargeZeroAmountForEasyCare)
				amountWE = 0.0;
			
			createRemainValueProductInvoiceLine(trans, proxyPL, logProcessing, invoiceHeader, 
					lastProduct, lastSize, lastWEmp, billQtyWE, amountWE, price, specialCharges, custSpecChargeAmounts, lastLineNumber, processBU.getID());
			lastLineNumber ++;
		}
		else if (billQty != 0 || chargeZeroAmountForEasyCare) { // No wearer related invoice line
			
			if (chargeZeroAmountForEasyCare)
				billQty = 0;
			
			// Create the invoice line
			InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, trans, invoiceLineTypes[10], invoiceHeader, 
					null, null, null, code, description, (plpc != null ? plpc.getBillingMethod() : 0), 0, price, 0.0,
					(int) billQty, (int) billQty, 0, true, null, (TurnoverGroup) null, specialCharges, custSpecChargeAmounts, 0.0, processBU.getID(), plpc);
			if (!remark.equals(""))	{
				// The leading comma is cut off, giving e.g. "(Product, Size)=(A1,M),(B2,L)", and
				// the text is cut to 300 characters.
				invLine.setRemark("(Product, Size)=" + remark.substring(1));
				// Limit the remark to 300 characters
				if (invLine.getRemark().length() > 300)
					invLine.setRemark(invLine.getRemark().substring(0, 300));
			}
			
			// The amount summed from the records replaces the one set while creating the line,
			// rounded to the currency's invoice decimals.
			invLine.setAmount(ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
			invLine.setPrice(price);
			lastLineNumber ++;
			// The number is raised before being set, so this line gets the number following the
			// last one used.
			invLine.setLineNumber(lastLineNumber);
			invoiceHeader.getInvoiceLines().add(invLine);
			addSpecialChargesToInvLine(invLine, specialCharges, custSpecChargeAmounts);
			
		}
		return lastLineNumber;
	}

  /**
   * Create a residual value line for a product/size of a wearer employment
   */
  protected void createRemainValueProductInvoiceLine(Transaction trans, ProxyCallbackProgressListener proxyPL,
    ScheduledProcessLogFile logProcessing,
    InvoiceHeader invoiceHeader, Product product, SizeDefinition sizeDef, WearerEmployment wEmp, double billQtyWE,
    double amountWE, double price, ArrayList specialCharges, Hashtable custSpecChargeAmounts,
    int lastLineNumber, long processBU_ID) throws ServerArchipelException
  {
    // Stays null if the lookup below fails or finds nothing; the line is then built without custom
    // code, description or billing method.
    ProductListPerCustomer plpc = null;
    
    // Any exception while loading product, size, descriptions, plpc or business unit is swallowed,
    // so processing goes on with whatever was loaded before the failure, and processBU_ID may
    // still be -1.
    try
    {
      loadProductFromList(trans, product);
      loadSizeDefinitionFromList(trans, sizeDef);
      updateStrDescription(product, invoiceHeader.getCustomer().getLanguage());
      updateStrDescription(sizeDef, invoiceHeader.getCustomer().getLanguage());
      fillPGDescription(trans, invoiceHeader.getCustomer(), product.getProductGroup());
      
      // get data from plpc for remain value line
      plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, invoiceHeader.getInvoiceDate(), 
          invoiceHeader.getCustomer().getID(), product.getID(), 
          sizeDef.getID(), -1L);

      // Initialize business unit
      if(processBU_ID == -1)
      {
        // -1 means the caller gave no business unit, so the product's process business unit for
        // this customer is used.
        processBU_ID = pdCustomerActivities.getProcessBUForProduct(trans, invoiceHeader.getCustomer().getID(),
            product.getID());
      }
    }
    catch (Exception e)
    {
    }

    // skip residual value lines if there is no billing day on the invoice date
    skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES = false; 
    // The billing-day check applies only with US delivery days and DIRECTINVHANDLINGCHARGES set to
    // 2; in every other setup a residual value line is always created.
    if (deliveryDaysUS && directInvoiceHandlingCharges == 2)
    {
      // A product-specific billing day takes precedence; the customer's linen billing days are
      // checked only when no product list entry exists.
      if (plpc != null)
      {
        // if plpc found, product list method has to have a billing day on Invoice date
        if(!plpc.isBilledOnDate(invoiceHeader.getInvoiceDate()))
        {
          showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " + invoiceHeader.getCustomer().getNumber()
              + ": " + "Product list per customer has no billing day: " + "Product " + product.getCode()
              + ", Size " + sizeDef.getCode());
          skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES = true;
        }
      }
      else
      {
        // if plpc could not be found, customer has to have a linen billing day on Invoice date 
        if(!invoiceHeader.getCustomer().isBilledLinenOnDate(invoiceHeader.getInvoiceDate()))
        {
          showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " + invoiceHeader.getCustomer().getNumber()
              + ": " + " has no linen billing day: " );
          skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES = true;
        }
        
      }
    }
    
    // The flag is reset at the start of each call, so the outcome for one product/size never
    // carries over to the next.
    if(!skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES)
    {
      // wEmp's fields are needed to create the remark used in the remain value line
      pdWearerEmploymentLink.loadRelatedInfoForInvoice(trans, wEmp);
      
      showDebugMessage(proxyPL, logProcessing, 3, "Create line for product " + product.getCode() + ", size "
               + sizeDef.getCode() + ", wearer " + wEmp.getWearer().getWearerNumber()
               + ", billQty=" + billQtyWE + ", amount=" + amountWE);
  
      //Get the tax group
      TaxGroup taxGroup = getTaxGroup(trans, invoiceHeader.getCustomer(), 
                                      2,
                                      product.getID());
      // Create an invoice line
      InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, trans, invoiceLineTypes[10],
                                                       invoiceHeader, product, sizeDef, null,
                                                       plpc != null ? plpc.getCustomCode() : null,
                                                       plpc != null ? plpc.getCustomDescription() : null,
                                                       plpc != null ? plpc.getBillingMethod() : 0,
                                                       plpc != null ? plpc.getSoilCountMethod() : 0,
                                                       price, 0, 
                                                       (int)billQtyWE, (int)billQtyWE, 
                                                       0, true, taxGroup, null, specialCharges, 
                                                       custSpecChargeAmounts, price, processBU_ID, plpc);  
  
      // set the parent lineType 
      invLine.setParentInvoiceLineType(invoiceLineTypes[1]);
      // The residual value goes into the amount and is not recomputed from price times quantity.
      invLine.setWearerEmployment(wEmp);
      // residual value stored as amount
      invLine.setAmount(amountWE);
      invLine.setPrice(price);
      // The line number is incremented before use, so a line created after line 4 gets number 5.
      lastLineNumber++;
      invLine.setLineNumber(lastLineNumber);
      //Add the line to the invoice
      invoiceHeader.getInvoiceLines().add(invLine);
      //add to the hashtable all special charges for this customer
      addSpecialChargesToInvLine(invLine, specialCharges, custSpecChargeAmounts);
    }
  }

  /**
   * Create the SQ lease invoice lines and return the next line number
   */                                
  private int createSQLeaseLines(ProxyCallbackProgressListener proxyPL, Transaction trans,
                                 Customer customer, 
                                 InvoiceHeader invoiceHeader, ArrayList sqLeaseLines,
                                 ArrayList specialCharges, Hashtable custSpecChargeAmounts, int lastLineNumber)
                                 throws ServerArchipelException
  {
                                         
    // Replacement price lists (type 3) are loaded once for the whole customer and reused for every
    // lease line.
    ArrayList replacementPriceLists = pdPrices.getAllActivePriceLists(trans, invoiceHeader.getCustomer(), 3, invoiceHeader.getInvoiceDate(), true);

    showDebugMessage(proxyPL, logProcessing, 2, "Create sq lease lines");
  
    // With no lease lines the given line number is returned unchanged.
    if ((sqLeaseLines == null) || (sqLeaseLines.size() == 0))
    {
      return lastLineNumber;
    }
         
    Product product = null;
    SizeDefinition sizeDef = null;
    String remark = "";
    TaxGroup taxGroup = null;
    double price = 0.0;
    int billQty = 0;
    WearerEmployment wEmp = null;
  
    // Lines are removed through the iterator when no usable product list entry exists, so
    // afterwards the caller's list holds only leases that were invoiced or had zero quantity.
    Iterator it = sqLeaseLines.iterator();
  
    while(it.hasNext())
    {
      SQLease sqLease = (SQLease)it.next();
      
      showDebugMessage(proxyPL, logProcessing, 3, "Price="+sqLease.getPrice()+", QTY="+sqLease.getQuantity());
      
      // use the price and quantity of the lease line
      billQty = sqLease.getQuantity();
      // The fractional part of the lease quantity is dropped, so 0.5 counts as 0 and is skipped
      // below.
      price = sqLease.getPrice();
      // skip quantity = 0
      if (billQty == 0)
      {
        continue;
      }
         
      wEmp = sqLease.getWearerEmployment();

      // reload only when the product changes
      if ((product == null) || (product.getID() != sqLease.getProduct().getID()))
      {
        product = sqLease.getProduct();
        //retrieve from the server, the defined product
        loadProductFromList(trans, product);
        updateStrDescription(product, customer.getLanguage());

        // fill product group description
        fillPGDescription(trans, customer, product.getProductGroup());
        
        //get tax group
        taxGroup = getTaxGroup(trans, customer, 2, product.getID());
      }
      // Product and size are reloaded only when they differ from the previous lease line, so
      // sorting leases by product and size saves reloads; the tax group follows the product.
      if ((sizeDef == null) || (sizeDef.getID() != sqLease.getSizeDefinition().getID()))
      {
        sizeDef = sqLease.getSizeDefinition();
        loadSizeDefinitionFromList(trans, sizeDef);
        updateStrDescription(sizeDef, customer.getLanguage());
      }
      
      GenericPrice currentPrice = null;
      double replacementPrice = 0;
      
      // retrieve product list per customer with lease billing method (5)
      ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, invoiceHeader.getInvoiceDate(), 
          invoiceHeader.getCustomer().getID(), 
          product.getID(),
          sizeDef.getID(), -1L, 5);

      
      if(plpc == null)
      {
        // The message uses the customer object itself, not its number.
        showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " + invoiceHeader.getCustomer() + ": "
            + "Product list per customer not found for : " + "Product " + product.getCode()
            + ", Size " + sizeDef.getCode() + ", billing method LEASE");

        // do not create invoice line if no product list method is found for lease
        it.remove();
        continue;
      }
      else if(!plpc.isBilledOnDate(invoiceHeader.getInvoiceDate()))
      {
        // if day not linked with product list per customer, skip product 
        showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " + invoiceHeader.getCustomer() + ": "
            + "Product list per customer has no billing day: " + "Product " + product.getCode()
            + ", Size " + sizeDef.getCode() + ", billing method LEASE");

        // do not create invoice line if the product list method has no billing day
        it.remove();
        continue;
      }
      // fill plpc custom code if not specified
      if(plpc.getCustomCode() == null || plpc.getCustomCode().trim().equals(""))
      {
        plpc.setCustomCode(product.getCode());
      }
      if((plpc.getCustomDescription() == null || plpc.getCustomDescription().trim().equals(""))
          && product.getStrDescription() != null)
      {
        plpc.setCustomDescription(product.getStrDescription());
      }
      
      currentPrice = pdPrices.findPrice(trans, 3, replacementPriceLists, plpc, invoiceHeader.getInvoiceDate());

      // In US delivery-day mode this is always true, because leases without a billing day on the
      // invoice date were removed above; otherwise it depends on payment method 1.
      boolean extend = deliveryDaysUS ? plpc.isBilledOnDate(invoiceHeader.getInvoiceDate())
                                      : invoiceHeader.getCustomer().getPaymentMethod() == 1;
      
      // With no replacement price found, the line is still created with a replacement price of 0.
      if(currentPrice == null)
      {
        showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " + invoiceHeader.getCustomer() + ": "
            + "Replacement price not found for : " + "Product " + product.getCode()
            + ", Size " + sizeDef.getCode());
      }
      else
      {
        replacementPrice = currentPrice.getPrice();
      }
      
      // Initialize business unit
      plpc.setProcessBU_ID(pdCustomerActivities.getProcessBUForProduct(trans, invoiceHeader.getCustomer().getID(),
                      product.getID()));
      
      //create an invoice line for this quantity, price and sizeDef
      InvoiceLineProduct invLine = this.createProductInvoiceLine(proxyPL, trans, invoiceLineTypes[22],
          invoiceHeader, product, sizeDef, null,  plpc.getCustomCode(), plpc.getCustomDescription(), 5, 0,
          price, 0, billQty, billQty, 0, extend,
          taxGroup, 
          (TurnoverGroup) null, specialCharges, custSpecChargeAmounts, replacementPrice, false, plpc.getProcessBU_ID());
      
      addSpecialChargesToInvLine(invLine, specialCharges, custSpecChargeAmounts);

      // Unlike the residual and insurance lines, this line takes the current number and the
      // counter is incremented afterwards; the returned value is the next free number.
      invLine.setLineNumber(lastLineNumber);
      if(wEmp != null)
      {
        // wEmp's fields are needed to fill the remark printed on the invoice
        pdWearerEmploymentLink.loadRelatedInfoForInvoice(trans, wEmp);
      }
      
      invLine.setWearerEmployment(wEmp);
      // subtype: 1 with wearer, 0 without
      invLine.setInvoiceLineSubType(wEmp != null ? 1L : 0L);
      lastLineNumber++;
      invoiceHeader.getInvoiceLines().add(invLine);
    }// while  

    return lastLineNumber;
  }

  /**
   * Create one sq stock charge invoice line per process business unit
   */
  private int createSQStockChargeLine(ProxyCallbackProgressListener proxyPL, Transaction trans,
      Customer customer, 
      InvoiceHeader invoiceHeader, Hashtable sqStockChargeQuantityPerBU,
      ArrayList specialCharges, Hashtable custSpecChargeAmounts,
                                      int lastLineNumber)
  throws ServerArchipelException
  {
    InvoiceLine invLine = null;
    TaxGroup taxGroup = null;
    IPOPrice poPrice = null;
    double billQty = 0;
    long processBU_ID = 0;
    double amount = 0;
    Iterator it = sqStockChargeQuantityPerBU.keySet().iterator();
    // get tax group
    Hashtable taxGroupPerInvoiceLineSubtype = pdTaxGroup.getTaxGroupPerInvoiceLineSubType(trans, customer.getCountry().getID());
    // The key combines invoice line type 23 with subtype 0; only if no subtype-specific tax group
    // exists is the general one for type 23 used.
    if(taxGroupPerInvoiceLineSubtype != null && taxGroupPerInvoiceLineSubtype.size() > 0)
    {//retrieve invline subtype specific tax group        
      String key = "23*0";
      taxGroup = (TaxGroup)taxGroupPerInvoiceLineSubtype.get(key);
    }
    if(taxGroup == null)
    {
      taxGroup = getTaxGroup(trans, customer, 4, 23L);
    }
    double price = 0;
    // The stock charge price is looked up once per customer and invoice date and applies to every
    // business unit.
    poPrice = pdCustomerStockChargePrice.getActualPrice(trans, invoiceHeader.getCustomer().getID(), invoiceHeader.getInvoiceDate());
    // If no price is found, price stays 0 and each business unit still gets a line with amount 0.
    price=0;
    while (it.hasNext()) 
    {
      // Keys are Long business unit IDs and values the Double quantities; a missing or differently
      // typed entry would throw here.
      processBU_ID = ((Long)it.next()).longValue();
      billQty = ((Double)sqStockChargeQuantityPerBU.get(new Long(processBU_ID))).doubleValue();
        
      showDebugMessage(proxyPL, logProcessing, 2, "Create sq stock charge line, quantity = "+billQty);

      if(poPrice == null)
      {
        showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " + invoiceHeader.getCustomer() + ": "
            + "Customer stock charge price not found. ");
      }
      else
      {
        price = poPrice.getPrice();
        showDebugMessage(proxyPL, logProcessing, 3, "Price="+price+", QTY=" + billQty);
      }
      // Rounded to the currency's invoice decimals, e.g. price 1.25 times quantity 3 with 2
      // decimals gives 3.75.
      amount = ABSUtil.round(price * billQty,invoiceHeader.getCurrency().getInvoiceAmountDecimals());

      invLine = createVariousInvoiceLine(trans, invoiceLineTypes[23],
          invoiceHeader, "",
          getInvLineDescription(invoiceLineTypes[23], invoiceHeader.getCustomer().getLanguage()),
          amount, 0, true, taxGroup, 
          null,
          null, price,
          null, null, processBU_ID); 
        
      invLine.setBilledQty(billQty);
      // the user may change the price of this line
      invLine.setAdjustmentPermitted(true);
      // Numbered like the lease lines: current number first, then incremented.
      invLine.setLineNumber(lastLineNumber);
      lastLineNumber++;
        
      //Add the line to the invoice
      invoiceHeader.getInvoiceLines().add(invLine);
    }
       
    return lastLineNumber;
  }

  /**
   * Create an insurance line from the insurance price per customer
   */
  protected int createInsuranceLine_PricePerCustomer(ProxyCallbackProgressListener proxyPL, Transaction trans,
                                                     int invInCirc, Customer customer,
                                                     InvoiceHeader invoiceHeader, ArrayList specialCharges,
                                                     Hashtable custSpecChargeAmounts, int lastLineNumber)
                                                     throws ServerArchipelException
  {
    // Without a product list entry the customer-level insurance price is used.
    return createInsuranceLine_PricePerCustomer(proxyPL, trans, invInCirc, customer,
                                                invoiceHeader, specialCharges,
                                                custSpecChargeAmounts, lastLineNumber, null);
                                                 
  }

  /**
   * Create an insurance line, optionally for a product list per customer
   */
  protected int createInsuranceLine_PricePerCustomer(ProxyCallbackProgressListener proxyPL, Transaction trans,
      int invInCirc, Customer customer,
      InvoiceHeader invoiceHeader, ArrayList specialCharges,
      Hashtable custSpecChargeAmounts, int lastLineNumber, ProductListPerCustomer plpc)
  throws ServerArchipelException
  {
    // Delegates with no wearer, so no wearer info is attached to the line.
    return createInsuranceLine_PricePerCustomer(proxyPL, trans, invInCirc, customer,
        invoiceHeader, specialCharges,
        custSpecChargeAmounts, lastLineNumber, plpc, null);
  }

  /**
   * Create an insurance line, optionally for a product list per customer and a wearer
   */
  protected int createInsuranceLine_PricePerCustomer(ProxyCallbackProgressListener proxyPL, Transaction trans,
      int invInCirc, Customer customer,
      InvoiceHeader invoiceHeader, ArrayList specialCharges,
      Hashtable custSpecChargeAmounts, int lastLineNumber, ProductListPerCustomer plpc, WearerEmployment wEmp)
  throws ServerArchipelException
  {
    Double price = null;
    if(plpc != null)
    {
      GenericPrice gwp = pdPrices.findInsurancePrice(trans, customer.getID(),
          plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), 
          invoiceHeader.getInvoiceDate(), hasImageCare);
      // -999 marks a missing insurance price and is passed on to the line data check instead of
      // null.
      price = gwp == null ? new Double(-999) : new Double(gwp.getPrice());
    }
    else
    {
      IPOPrice priceI = pdCustomerInsurancePrice.getActualPrice(trans, customer.getID(), invoiceHeader.getInvoiceDate());
      price = priceI == null ? new Double(-999) : new Double(priceI.getPrice());
    }

    // get the line subtype and the description in the customer's language
    ArrayList infoForInsuranceLine = getInfoForInsurance(trans, invoiceHeader.getCustomer().getLanguage(), 
        invoiceHeader.getCustomer().getGarmentInsurance(),
        plpc != null ? plpc.getImageCare() : 0);
    int invLineSubType = ((Integer)infoForInsuranceLine.get(0)).intValue();
    String description = (String)infoForInsuranceLine.get(1);
    
    // Subtype 0 means the customer's garment insurance could not be resolved, so a fixed
    // description replaces the looked-up one.
    if(invLineSubType == 0)
    {
      description = "Insurance unknown !!!";
    }
    
    InvoiceLineProduct invLineProduct = null;
    if(plpc == null)
    {
      // The customer-level line is booked on the customer's default business unit, not a process
      // business unit.
      if (checkInvoiceLineData(proxyPL, null, null, null, price.doubleValue(), invInCirc, "Insurance", customer.getNumber()))
      {
        invLineProduct = createEmptyPInvoiceLine(proxyPL, trans, invoiceLineTypes[11],
            null, description,
            invoiceHeader, invInCirc, price, 0, 
            true, null, specialCharges, custSpecChargeAmounts, 
            invoiceHeader.getCustomer().getDefaultBU().getID());
      }
    }
    else
    {
      // check temp rental stop (quantity then equal 0)
      boolean tempDelStopDefined = false;
      // A temporary rental stop is checked only for image care or easy care products with BM2 stop
      // setting 1 in US delivery-day mode.
      if((hasImageCare || hasEasyCare) && 
          plpc.getImageCare() != 0 && bm2TemporaryStopRentSetting == 1 && deliveryDaysUS)
      {
        tempDelStopDefined = pdTemporaryDeliveryStop.hasTempDelStopForRent(trans, customer.getID(), 
          plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), -1, invoiceHeader.getInvoiceDate());
        if(tempDelStopDefined)
        {
          // With an active stop the insured quantity becomes 0 while the line is still checked and
          // created.
          invInCirc = 0;
        }
      }
      
      if (checkInvoiceLineData(proxyPL, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), 
          price.doubleValue(), invInCirc, "Insurance", customer.getNumber()))
      {
        //Get the tax group
        TaxGroup taxGroup = getTaxGroup(trans, customer, 2,
            plpc.getProduct().getID());
        
        // The product code is always used as custom code here, ignoring any custom code on the
        // plpc.
        invLineProduct = createProductInvoiceLine(proxyPL, trans, invoiceLineTypes[11],
            invoiceHeader, plpc.getProduct(), 
            plpc.getSizeDefinition(), plpc.getFinishingMethod(), 
            plpc.getProduct().getCode(), // custom code is the product code
            description, 
            plpc.getBillingMethod(), 0, price.doubleValue(), 0,
            0, invInCirc, invInCirc, true, taxGroup, null, specialCharges, 
            custSpecChargeAmounts, 0, plpc.getProcessBU_ID(), plpc);
        
        if(wEmp != null)
        {
          // load the wearer info used for the remark on the invoice
          pdWearerEmploymentLink.loadRelatedInfoForInvoice(trans, wEmp);
          invLineProduct.setWearerEmployment(wEmp);
        }
        
      }
    }
    
    if(invLineProduct != null)
    {
      // The number is incremented before use, so the returned value is the number of the line just
      // added; when no line is created it is returned unchanged.
      lastLineNumber++;
      invLineProduct.setLineNumber(lastLineNumber);
      invoiceHeader.getInvoiceLines().add(invLineProduct);
  
      // store the insurance subtype
      invLineProduct.setInvoiceLineSubType(invLineSubType);
    }
    
    return lastLineNumber;
  }

    /**
     * Returns the last line number used. Each added line increments it by one.
     */
    protected int createInsuranceLines_PricePerProduct(ProxyCallbackProgressListener proxyPL, Transaction trans, ArrayList insuranceLinesPerPSFM, Customer customer, InvoiceHeader invoiceHeader, ArrayList specialCharges, Hashtable custSpecChargeAmounts, int lastLineNumber) throws ServerArchipelException {
        showDebugMessage(proxyPL, logProcessing, 2, "Create insurance lines defined on product level");
        Hashtable insuranceInfoPerPrice = new Hashtable();
        Iterator it = insuranceLinesPerPSFM.iterator();
        ArrayList currentList = null;
        while (it.hasNext()) {
            CustomerProdSizeFM custProdSizeFM = (CustomerProdSizeFM)it.next();
            GeneralInsurancePrice generalInsurancePrice = (GeneralInsurancePrice) pdPrices.findPrice(trans, 9, custProdSizeFM, invoiceHeader.getInvoiceDate());
            if (generalInsurancePrice != null) {
                // Insurance quantities are grouped by the price object found, so
                // product/size/finishing combinations that resolve to the same
                // GeneralInsurancePrice produce one summed line. The grouping depends on the price
                // class's equals and hashCode.
                currentList = (ArrayList)insuranceInfoPerPrice.get(generalInsurancePrice);
                if (currentList == null) {
                    currentList = new ArrayList();
                }
                insuranceInfoPerPrice.put(generalInsurancePrice, currentList);
                currentList.add(Integer.valueOf(custProdSizeFM.getQty()));
                continue;
            }
            // When no insurance price is found, a line is still attempted with the -999.0 price
            // marker. The data check inside createInsuranceLine_PricePerProduct decides whether it
            // is billed or skipped.
            lastLineNumber = createInsuranceLine_PricePerProduct(proxyPL, trans, customer, invoiceHeader, custProdSizeFM.getProduct(), custProdSizeFM.getSizeDefinition(), custProdSizeFM.getFinishingMethod(), custProdSizeFM.getQty(), -999.0, specialCharges, custSpecChargeAmounts, lastLineNumber);
        }
        // Hashtable key order is unspecified, so the line numbers of the grouped insurance lines
        // do not follow the input order.
        Enumeration enumIter = insuranceInfoPerPrice.keys();
        while (enumIter.hasMoreElements()) {
            GeneralInsurancePrice generalInsurancePrice = (GeneralInsurancePrice)enumIter.nextElement();
            currentList = (ArrayList)insuranceInfoPerPrice.get(generalInsurancePrice);
            int quantity = 0;
            Iterator itQty = currentList.iterator();
            while (itQty.hasNext()) {
                quantity += ((Integer)itQty.next()).intValue();
            }
            // The same data is checked again inside createInsuranceLine_PricePerProduct, after the
            // product, size and finishing method have been loaded.
            if (! checkInvoiceLineData(proxyPL, generalInsurancePrice.getProduct(), generalInsurancePrice.getSizeDefinition(), generalInsurancePrice.getFinishingMethod(), generalInsurancePrice.getPrice(), quantity, "Insurance", customer.getNumber())) {
                continue;
            }
            lastLineNumber = createInsuranceLine_PricePerProduct(proxyPL, trans, customer, invoiceHeader, generalInsurancePrice.getProduct(), generalInsurancePrice.getSizeDefinition(), generalInsurancePrice.getFinishingMethod(), quantity, generalInsurancePrice.getPrice(), specialCharges, custSpecChargeAmounts, lastLineNumber);
        }
        return lastLineNumber;
    }

    protected int createInsuranceLine_PricePerProduct(ProxyCallbackProgressListener proxyPL, Transaction trans, Customer customer, InvoiceHeader invoiceHeader, Product product, SizeDefinition sizeDefinition, FinishingMethod finishingMethod, int quantity, double price, ArrayList specialCharges, Hashtable custSpecChargeAmounts, int lastLineNumber) throws ServerArchipelException {
        loadProductFromList(trans, product);
        loadSizeDefinitionFromList(trans, sizeDefinition);
        loadFinishingMethodFromList(trans, finishingMethod);

        showDebugMessage(proxyPL, logProcessing, 3, "Create Insurance Line Per Product " + product.getCode() + ", " + sizeDefinition.getCode() + ", " + finishingMethod.getCode());
        if (!checkInvoiceLineData(proxyPL, product, sizeDefinition, finishingMethod, price, quantity, "Insurance Price", customer.getNumber())) {
            return lastLineNumber;
        }
        TaxGroup taxGroup = getTaxGroup(trans, customer, 2, product.getID());
        updateStrDescription(product, customer.getLanguage());
        updateStrDescription(sizeDefinition, customer.getLanguage());
        updateStrDescription(finishingMethod, customer.getLanguage());
        fillPGDescription(trans, customer, product.getProductGroup());
        String code = product.getCode();
        String description = product.getStrDescription();

        ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, invoiceHeader.getInvoiceDate(), customer.getID(), product.getID(), sizeDefinition.getID(), finishingMethod.getID());
        if (plpc != null) {
            // Custom code and description from the customer product list are used only when they
            // are non-blank after trimming. Otherwise the product's own code and translated
            // description are kept.
            if (plpc.getCustomCode() != null && ! plpc.getCustomCode().trim().equals("")) {
                code = plpc.getCustomCode();
            }
            if (plpc.getCustomDescription() != null && ! plpc.getCustomDescription().trim().equals("")) {
                description = plpc.getCustomDescription();
            }
        }

        // The price factor is forced to 1 on the shared finishing-method object before the line is
        // built. Any later user of that object sees the changed factor.
        finishingMethod.setPriceFactor(1);
        
        long processBU_ID = pdCustomerActivities.getProcessBUForProduct(trans, customer.getID(), product.getID());
        
        InvoiceLineProduct invoiceLine = createProductInvoiceLine(proxyPL, trans, invoiceLineTypes[11], invoiceHeader, product, sizeDefinition, finishingMethod,
        		code, description, plpc != null ? plpc.getBillingMethod() : 0, 0,
        		price, 0.0d, 0, quantity, 0, true, taxGroup, null, specialCharges, custSpecChargeAmounts, 0.0D, processBU_ID);
        // Line numbers increase by one only for lines actually added to the header. Early returns
        // leave lastLineNumber unchanged, so numbering stays gap-free.
        lastLineNumber++;
        invoiceLine.setLineNumber(lastLineNumber);
        invoiceHeader.getInvoiceLines().add(invoiceLine);
        return lastLineNumber;
    }

    /**
     * The price and discount lists are loaded once per invoice, as of its end date, and reused for
     * every extra product combination found in the delivery notes. A size of -1 in the debug
     * output means the list came back null.
     */
    private int processDeliveryNoteLines(ProxyCallbackProgressListener proxyPL, Transaction trans, Customer customer, InvoiceHeader invoiceHeader, int lastLineNumber, ArrayList deliveryNotes, Hashtable custSpecChargeAmounts, ArrayList[] invLineTypeCustSpecCharges) throws ServerArchipelException {
        ArrayList wPriceLists = pdPrices.getAllActivePriceLists(trans, invoiceHeader.getCustomer(), 1, invoiceHeader.getEndDate(), true);
        ArrayList wDiscountLists = pdPrices.getAllActivePriceLists(trans, invoiceHeader.getCustomer(), 1, invoiceHeader.getEndDate(), false);
        ArrayList sPriceLists = pdPrices.getAllActivePriceLists(trans, invoiceHeader.getCustomer(), 4, invoiceHeader.getEndDate(), true);
        showDebugMessage(proxyPL, logProcessing, 3, "Number of Wash Price Lists=" + (wPriceLists == null ? -1 : wPriceLists.size()));
        showDebugMessage(proxyPL, logProcessing, 3, "Number of Wash Discount Lists=" + (wDiscountLists == null ? -1 : wDiscountLists.size()));
        showDebugMessage(proxyPL, logProcessing, 3, "Number of Sales Price Lists=" + (sPriceLists == null ? -1 : sPriceLists.size()));
        ProductListPerCustomer plpc = getDummyPLPC(trans, deliveryNotes, invoiceHeader.getCustomer(), invoiceHeader.getEndDate(), wPriceLists, wDiscountLists, sPriceLists, false);
        // Each pass bills one combination and consumes its delivery lines. The next getDummyPLPC
        // call sees fewer lines, and the loop ends when it returns null. If processDummyPLPC
        // returns early, for example after a failed data check or an undefined line type, the
        // lines are still consumed, so that combination is not offered again.
        while (plpc != null) {
            showDebugMessage(proxyPL, logProcessing, 3, "PROCESS EXTRA " + plpc.getProduct().getCode() + ", " + plpc.getSizeDefinition().getCode() + ", " + plpc.getFinishingMethod().getCode());
            lastLineNumber = processDummyPLPC(proxyPL, trans, customer, invoiceHeader, lastLineNumber, plpc, deliveryNotes, custSpecChargeAmounts, invLineTypeCustSpecCharges);
            plpc = getDummyPLPC(trans, deliveryNotes, invoiceHeader.getCustomer(), invoiceHeader.getEndDate(), wPriceLists, wDiscountLists, sPriceLists, false);
        }
        return lastLineNumber;
    }

    private int processDummyPLPC(ProxyCallbackProgressListener proxyPL, Transaction trans, Customer customer, InvoiceHeader invoiceHeader, int lastLineNumber, ProductListPerCustomer plpc, ArrayList deliveryNotes, Hashtable custSpecChargeAmounts, ArrayList[] invLineTypeCustSpecCharges) throws ServerArchipelException {
        int deliveredAmount = 0;
        // Calculate deliveredamount
        if (deliveryNotes != null) {
            Iterator it = deliveryNotes.iterator();
            while (it.hasNext()) {
                PackingNote deliveryNote = (PackingNote)it.next();
                ArrayList deliveryNoteLines = deliveryNote.getAllPackingNoteLines();
                if (deliveryNoteLines != null) {
                    Iterator itDelNoteLines = deliveryNoteLines.iterator();
                    while (itDelNoteLines.hasNext()) {
                        PackingNoteLine delNoteLine = (PackingNoteLine)itDelNoteLines.next();
                        if (lineBelongToPLPC(plpc, delNoteLine.getProduct(), delNoteLine.getSizeDefinition(), delNoteLine.getFinishingMethod())) {
                            // The billed quantity is the delivered quantity minus the free first
                            // issue, the free active-season quantity and the COG quantity. For
                            // example, 100 delivered with 10, 5 and 3 deducted adds 82. Nothing
                            // clamps the running total, so it can become negative.
                            deliveredAmount = deliveredAmount + delNoteLine.getDeliveredAmount() - delNoteLine.getNoChargeFirstIssue() - delNoteLine.getNoChargeActiveSeason() - delNoteLine.getDeliveredCogQty();
                            showDebugMessage(proxyPL, logProcessing, 5, "Delivery Note=" + deliveryNote.getNoteNumber() + ", DeliveredAmount=" + deliveredAmount);
                            // Removing the matched line from the packing note's own list means
                            // each delivered line is counted for one extra product combination at
                            // most. getDummyPLPC is called again on the same delivery notes
                            // afterwards, so this mutation is what lets the loop in
                            // processDeliveryNoteLines run out of combinations.
                            itDelNoteLines.remove();
                        }
                    }
                }
            }
        }
        showDebugMessage(proxyPL, logProcessing, 4, "DeliveredAmount=" + deliveredAmount);
        // Merchandise type 3 takes price type 4 and the sales line type (5). All other types take
        // price type 1, line type 2 and the current discount. Type 3 lines get no discount.
        GenericPrice gp = plpc.getCurrentPrice(plpc.getProduct().getTypeOfMerchandise() != 3 ? 1 : 4);
        GenericDiscount gd = null;
        if (plpc.getProduct().getTypeOfMerchandise () != 3) {
            gd = plpc.getCurrentDiscount(1);
        }
        if (! checkInvoiceLineData(proxyPL, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), gp == null ? -999.0D : gp.getPrice(), deliveredAmount, 
                (plpc.getProduct().getTypeOfMerchandise() != 3 ? "Wash" : "Sales"), customer.getNumber())) {
            return lastLineNumber;
        }
        if (plpc.getProduct().getTypeOfMerchandise() == 3) {
            if (! isInvoiceLineTypeDefined(5)) {
                return lastLineNumber;
            }
        } else {
            if (! isInvoiceLineTypeDefined(2)) {
                return lastLineNumber;
            }
        }
        TaxGroup taxGroup = getTaxGroup(trans, customer, 2, plpc.getProduct().getID());
        ArrayList specialCharges = getApplicableCharges(customer, pdProductFinishingMethod.loadRelatedSpecialCharges(trans, plpc.getProduct().getID(), plpc.getFinishingMethod().getID(), 0));
        InvoiceLineProduct washInvoiceLine = createProductInvoiceLine(proxyPL, trans, invoiceLineTypes[(plpc.getProduct().getTypeOfMerchandise() != 3 ? 2 : 5)], 
            invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), null, null, 0, 0, 
            gp == null ? 0.0D : gp.getPrice(), gd == null ? 0.0D : gd.getDiscount(), deliveredAmount, deliveredAmount, 0, deliveryDaysUS ? true : customer.getPaymentMethod() == 1, taxGroup, null, 
            PersistentObject.union(specialCharges, invLineTypeCustSpecCharges[2]), custSpecChargeAmounts, -999.0D, plpc.getProcessBU_ID(), plpc);
        lastLineNumber++;
        washInvoiceLine.setLineNumber(lastLineNumber);
        invoiceHeader.getInvoiceLines().add(washInvoiceLine);
        return lastLineNumber;
    }

    private int processWeighingCategoryPerCustomer(ProxyCallbackProgressListener proxyPL, Transaction trans, Customer customer, InvoiceHeader invoiceHeader, int lastLineNumber, WeighingCategoryPerCustomer wcpc, ArrayList deliveryNotes, ArrayList soilTickets, ArrayList cleanTickets, Hashtable custSpecChargeAmounts) throws ServerArchipelException {
        // Invoice method 1 never produces a weighing line. Method 2 bills net soil-ticket weight
        // on line type 3, and method 3 bills clean-ticket weight plus delivered container weight
        // on line type 4.
        if (wcpc.getInvoiceMethod() == 1) {
            return lastLineNumber;
        }
        double billedQty = 0.0D;
        InvoiceLineType invoiceLineType = null;
        // Calculate billed quantity
        if (wcpc.getInvoiceMethod() == 2) {
            billedQty = getWCategNetAmount(wcpc.getWeighingCategory(), soilTickets);
            if (! isInvoiceLineTypeDefined(3)) {
                return lastLineNumber;
            }
        }
        if (wcpc.getInvoiceMethod() == 3) {
            billedQty = getWCategNetAmount(wcpc.getWeighingCategory(), cleanTickets);
            if (! isInvoiceLineTypeDefined(4)) {
                return lastLineNumber;
            }
            if (deliveryNotes != null && deliveryNotes.size() != 0) {
                Iterator it = deliveryNotes.iterator();
                while (it.hasNext()) {
                    PackingNote pn = (PackingNote)it.next();
                    if (pn.getAllPNContainers() != null && pn.getAllPNContainers().size() != 0) {
                        Iterator itPNC = pn.getAllPNContainers().iterator();
                        while (itPNC.hasNext()) {
                            PackingNoteContainer pnc = (PackingNoteContainer)itPNC.next();
                            if (pnc.getWeighingCategory() != null && pnc.getWeighingCategory().getID() == wcpc.getWeighingCategory().getID()) {
                                // For the clean-ticket method, the net container weight on the
                                // delivery notes is added on top of the clean-ticket total. For
                                // example, gross 120 minus tare 20 adds 100.
                                billedQty += pnc.getGrossWeight() - pnc.getTareWeight();
                                // Removing matched containers from the packing note keeps the next
                                // weighing category from counting their net weight again. The
                                // deliveryNotes list passed in is modified by this.
                                itPNC.remove();
                            }
                        }
                    }
                }
            }
        }

        if (! checkInvoiceLineData(proxyPL, wcpc.getWeighingCategory(), wcpc.getCurrentPriceValue(0), billedQty)) {
            return lastLineNumber;
        }
        TaxGroup taxGroup = getTaxGroup(trans, customer, 3, wcpc.getWeighingCategory().getID());
        InvoiceLineProduct weighingInvLine = createWeighingInvoiceLine(proxyPL, trans, wcpc.getInvoiceMethod() == 2, 
            invoiceHeader, wcpc, billedQty, deliveryDaysUS ? 
						customer.isBilledLinenOnDate(invoiceHeader.getInvoiceDate()) : 
						customer.getPaymentMethod() == 1, taxGroup, 
            getApplicableCharges(customer, pdSpecialCharge.loadRelatedChildren(trans, "select WEIGHINGCATEGORY_ID, SPECIALCHARGE_ID, SYSTEMUSER_ID, TIMESTAMP  from WEIGHINGCATEGORYCHARGE where WEIGHINGCATEGORY_ID = ?", wcpc.getWeighingCategory().getID(), "obvatia.bl.billing.SpecialCharge")), 
						custSpecChargeAmounts, customer.getLanguage(), pdCustomerActivities.getProcessBUForWeighingCategory(trans, customer.getID(), wcpc.getWeighingCategory().getID()));
        lastLineNumber++;
        weighingInvLine.setLineNumber(lastLineNumber);
        invoiceHeader.getInvoiceLines().add(weighingInvLine);
        return lastLineNumber;
    }

	/**
	 * Passes true for adding special charges to the line and null as the last argument.
	 */
	private InvoiceLineProduct createProductInvoiceLine(ProxyCallbackProgressListener proxyPL, Transaction trans, InvoiceLineType invoiceLineType, 
        InvoiceHeader invoiceHeader, Product product,
        SizeDefinition sizeDefinition, FinishingMethod finMethod, String customCode, String customDescription, int billingMethod, int soilCountMethod,
        double price, double discount, int deliveredQty, int billedQty, int inventoryQty, 
        boolean extend, TaxGroup taxGroup, TurnoverGroup turnoverGroup, ArrayList specialCharges, 
        Hashtable custSpecChargeAmounts, double replacePrice, long processBU_ID) throws ServerArchipelException {
        return createProductInvoiceLine(proxyPL, trans, invoiceLineType, invoiceHeader, product, sizeDefinition, finMethod, customCode, customDescription, billingMethod, soilCountMethod,
        		price, discount, deliveredQty, billedQty, inventoryQty, extend, taxGroup, turnoverGroup, specialCharges, custSpecChargeAmounts, 
        		replacePrice, true, processBU_ID, null);
	}

    /**
     * Passes null as the last argument of the full overload.
     */
    private InvoiceLineProduct createProductInvoiceLine(ProxyCallbackProgressListener proxyPL, Transaction trans, InvoiceLineType invoiceLineType, 
        InvoiceHeader invoiceHeader, Product product,
        SizeDefinition sizeDefinition, FinishingMethod finMethod, String customCode, String customDescription, int billingMethod, int soilCountMethod,
        double price, double discount, int deliveredQty, int billedQty, int inventoryQty, 
        boolean extend, TaxGroup taxGroup, TurnoverGroup turnoverGroup, ArrayList specialCharges, 
        Hashtable custSpecChargeAmounts, double replacePrice, boolean addSpecialChargesToLine, long processBU_ID) throws ServerArchipelException {
        return createProductInvoiceLine(proxyPL, trans, invoiceLineType, invoiceHeader, product, sizeDefinition, finMethod, customCode, customDescription, billingMethod, soilCountMethod,
            price, discount, deliveredQty, billedQty, inventoryQty, extend, taxGroup, turnoverGroup, specialCharges, custSpecChargeAmounts, replacePrice, addSpecialChargesToLine, processBU_ID, null);
    }

	/**
	 * Product line that adds special charges and records no swing suit.
	 */
	private InvoiceLineProduct createProductInvoiceLine(ProxyCallbackProgressListener proxyPL, Transaction trans,
			InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, Product product,
			SizeDefinition sizeDefinition, FinishingMethod finMethod, String customCode, String customDescription,
			int billingMethod, int soilCountMethod, double price, double discount, int deliveredQty, int billedQty,
			int inventoryQty, boolean extend, TaxGroup taxGroup, TurnoverGroup turnoverGroup,
			ArrayList specialCharges, Hashtable custSpecChargeAmounts,
			double replacePrice, long processBU_ID, ProductListPerCustomer plpc) throws ServerArchipelException {

		return createProductInvoiceLine(proxyPL, trans, invoiceLineType, invoiceHeader, product, sizeDefinition,
				finMethod, customCode, customDescription, billingMethod, soilCountMethod, price, discount, deliveredQty,
				billedQty, inventoryQty, extend, taxGroup, turnoverGroup, specialCharges, custSpecChargeAmounts,
				replacePrice, true, processBU_ID, plpc);
	}

	/**
	 * Product line where the caller chooses whether special charges are added, with no swing suit
	 * recorded.
	 */
	private InvoiceLineProduct createProductInvoiceLine(ProxyCallbackProgressListener proxyPL, Transaction trans,
			InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, Product product,
			SizeDefinition sizeDefinition, FinishingMethod finMethod, String customCode, String customDescription,
			int billingMethod, int soilCountMethod, double price, double discount, int deliveredQty, int billedQty,
			int inventoryQty, boolean extend, TaxGroup taxGroup, TurnoverGroup turnoverGroup,
			ArrayList specialCharges, Hashtable custSpecChargeAmounts,
			double replacePrice, boolean addSpecialChargesToLine, long processBU_ID, ProductListPerCustomer plpc)
			throws ServerArchipelException {

		return createProductInvoiceLine(proxyPL, trans, invoiceLineType, invoiceHeader, product, sizeDefinition,
				finMethod, customCode, customDescription, billingMethod, soilCountMethod, price, discount, deliveredQty,
				billedQty, inventoryQty, extend, taxGroup, turnoverGroup, specialCharges, custSpecChargeAmounts,
				replacePrice, addSpecialChargesToLine, processBU_ID, plpc, false);
	}

	/**
	 * Builds a product-based line. When product is null, code and description fall back to the
	 * custom values or "-", and there is no product group.
	 */
	private InvoiceLineProduct createProductInvoiceLine(ProxyCallbackProgressListener proxyPL, Transaction trans,
			InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, Product product,
			SizeDefinition sizeDefinition, FinishingMethod finMethod, String customCode, String customDescription,
			int billingMethod, int soilCountMethod, double price, double discount, int deliveredQty, int billedQty,
			int inventoryQty, boolean extend, TaxGroup taxGroup, TurnoverGroup turnoverGroup,
			ArrayList specialCharges, Hashtable custSpecChargeAmounts,
			double replacePrice, boolean addSpecialChargesToLine, long processBU_ID, ProductListPerCustomer plpc,
			boolean hasInvoicedSwingSuit) throws ServerArchipelException {

		// -999 marks a price that is not specified. It is billed as 0, so the amount below comes
		// out as 0 rather than -999 times the quantity.
		if (price == -999)
			price = 0;

		// create invoice line
		InvoiceLineProduct invoiceLine = new InvoiceLineProduct();
		invoiceLine.setInvoiceHeader(invoiceHeader);
		invoiceLine.setLineNumber(0);
		invoiceLine.setInvoiceLineType(invoiceLineType);
		invoiceLine.setInvoiceLineSubType(0L);
		invoiceLine.setProduct(product);

		invoiceLine.setSizeDefinition(sizeDefinition);
		invoiceLine.setFinishingMethod(finMethod);

		// wearerEmployment and weighingcategory
		invoiceLine.setWearerEmployment(null);
		invoiceLine.setWeighingCategory(null);

		// code and description
		invoiceLine.setCode(customCode != null ? customCode : product != null ? product.getCode() : "-");
		invoiceLine.setDescription(customDescription != null ? customDescription
				: product != null ? product.getStrDescription() : "-");

		invoiceLine.setDeliveredQty(deliveredQty);
		invoiceLine.setBilledQty(billedQty);
		invoiceLine.setInventoryQty(inventoryQty);
		invoiceLine.setInvoiceQtyColumn(0L);
		invoiceLine.setAdjustmentBilledQty(0);
		invoiceLine.setAdjustmentPrice(0);
		invoiceLine.setAdjustmentAmount(0);
		invoiceLine.setAdjustmentReason(null);
		invoiceLine.setSubjectToMinimum(invoiceLineType.isIncludeInMinimumCalc());
		invoiceLine.setBillingMethod(billingMethod);
		// Lines without a product allow adjustment. Otherwise the product's own permission
		// decides.
		invoiceLine.setAdjustmentPermitted(product != null ? product.isPermitInvoiceAdjust() : true);
		invoiceLine.setSoilCountMethod(soilCountMethod);
		invoiceLine.setSoilQuantity(0);
		invoiceLine.setAbusedQuantity(0);
		invoiceLine.setProductGroup(product != null ? product.getProductGroup() : null);
		invoiceLine.setTaxGroup(taxGroup);
		invoiceLine.setExtend(extend);

		invoiceLine.setPrice(price);
		invoiceLine.setDiscountPercentage(discount);
		invoiceLine.setTurnoverGroup(null);
		invoiceLine.setReplacementPrice(replacePrice);
		int priceFactor = 1;
		// Only factors above 1 are used. A null finishing method, or a factor of 0, 1 or below,
		// keeps the divisor at 1, so the amount division can never divide by zero.
		if (finMethod != null && finMethod.getPriceFactor() > 1)
			priceFactor = finMethod.getPriceFactor();
		invoiceLine.setPriceFactor(priceFactor);

		// amount
		double notRoundAmount = 0;
		if (invoiceLine.getPrice() != -999) {
			// billedQty and priceFactor are both ints, so the division truncates before the price
			// is applied: 7 billed with a factor of 2 prices 3 units. For example, 3 * 10.00 *
			// (100 - 5) / 100 = 28.50.
			notRoundAmount = (invoiceLine.getBilledQty() / priceFactor) * invoiceLine.getPrice()
					* (100 - invoiceLine.getDiscountPercentage()) / 100;
		}
		// Amounts are rounded to the number of decimals configured for the invoice currency, not
		// to a fixed 2.
		invoiceLine.setAmount(
				ABSUtil.round(notRoundAmount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
		invoiceLine.setGenerated(true);
		invoiceLine.setProcessingBusinessUnit(new BusinessUnit(processBU_ID));
		// The customer product list is linked only when one is given with a positive ID. Otherwise
		// the line keeps whatever default the new line has.
		if (plpc != null && plpc.getID() > 0) {
			invoiceLine.setProductListPerCustomer(plpc);
		}
		// The swing-suit flag is stored as a quantity of 1 or 0.
		invoiceLine.setSwingSuitBilledQty(hasInvoicedSwingSuit ? 1 : 0);

		// special charges
		if (addSpecialChargesToLine)
			addSpecialChargesToInvLine(invoiceLine, specialCharges, custSpecChargeAmounts);

		return invoiceLine;
	}

	/**
	 * Wearer line that always adds special charges.
	 */
	private InvoiceLineProduct createProductInvoiceLine(ProxyCallbackProgressListener proxyPL, Transaction trans,
			InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, WearerEmployment wearerEmployment,
			String customCode, String customDescription, int billingMethod, double price, double discount,
			int deliveredQty, int billedQty, int inventoryQty, boolean extend, TaxGroup taxGroup,
			ArrayList specialCharges, Hashtable custSpecChargeAmounts,
			double replacePrice, long processBU_ID) throws ServerArchipelException {

		return createProductInvoiceLine(proxyPL, trans, invoiceLineType, invoiceHeader, wearerEmployment, customCode,
				customDescription, billingMethod, price, discount, deliveredQty, billedQty, inventoryQty, extend,
				taxGroup, specialCharges, custSpecChargeAmounts, replacePrice, true, processBU_ID);

	}

	/**
	 * Builds a line for a wearer employment rather than a product. Product, size, finishing and
	 * product group are null, and adjustment is never permitted.
	 */
	private InvoiceLineProduct createProductInvoiceLine(ProxyCallbackProgressListener proxyPL, Transaction trans,
			InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, WearerEmployment wearerEmployment,
			String customCode, String customDescription, int billingMethod, double price, double discount,
			int deliveredQty, int billedQty, int inventoryQty, boolean extend, TaxGroup taxGroup,
			ArrayList specialCharges, Hashtable custSpecChargeAmounts,
			double replacePrice, boolean addSpecialChargesToLine, long processBU_ID) throws ServerArchipelException {

		if (price == -999)
			price = 0;

		// create invoice line
		InvoiceLineProduct invoiceLine = new InvoiceLineProduct();
		invoiceLine.setInvoiceHeader(invoiceHeader);
		invoiceLine.setLineNumber(0);
		invoiceLine.setInvoiceLineType(invoiceLineType);
		invoiceLine.setInvoiceLineSubType(0L);
		invoiceLine.setProduct(null);
		invoiceLine.setSizeDefinition(null);
		invoiceLine.setFinishingMethod(null);

		// wearerEmployment and weighingcategory
		invoiceLine.setWearerEmployment(wearerEmployment);
		invoiceLine.setWeighingCategory(null);

		// code and description
		invoiceLine.setCode(customCode);
		// Code and description are taken as given, with no fallback, so null values stay null.
		invoiceLine.setDescription(customDescription);

		invoiceLine.setDeliveredQty(deliveredQty);
		invoiceLine.setBilledQty(billedQty);
		invoiceLine.setInventoryQty(inventoryQty);
		invoiceLine.setInvoiceQtyColumn(0L);
		invoiceLine.setAdjustmentBilledQty(0);
		invoiceLine.setAdjustmentPrice(0);
		invoiceLine.setAdjustmentAmount(0);
		invoiceLine.setAdjustmentReason(null);
		invoiceLine.setSubjectToMinimum(invoiceLineType.isIncludeInMinimumCalc());
		invoiceLine.setBillingMethod(billingMethod);
		invoiceLine.setAdjustmentPermitted(false);
		invoiceLine.setSoilCountMethod(0);
		invoiceLine.setSoilQuantity(0);
		invoiceLine.setAbusedQuantity(0);
		invoiceLine.setProductGroup(null);
		invoiceLine.setTurnoverGroup(null);
		invoiceLine.setTaxGroup(taxGroup);
		invoiceLine.setExtend(extend);

		invoiceLine.setPrice(price);
		invoiceLine.setDiscountPercentage(discount);
		invoiceLine.setTurnoverGroup(null);
		invoiceLine.setReplacementPrice(replacePrice);

		// amount
		double notRoundAmount = 0;
		if (invoiceLine.getPrice() != -999) {
			// No price factor applies here, so the amount is billedQty * price less the discount
			// percentage. For example, 4 * 2.50 * (100 - 10) / 100 = 9.00.
			notRoundAmount = invoiceLine.getBilledQty() * invoiceLine.getPrice()
					* (100 - invoiceLine.getDiscountPercentage()) / 100;
		}

		invoiceLine.setAmount(
				ABSUtil.round(notRoundAmount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
		invoiceLine.setGenerated(true);
		invoiceLine.setProcessingBusinessUnit(new BusinessUnit(processBU_ID));

		// special charges
		if (addSpecialChargesToLine)
			addSpecialChargesToInvLine(invoiceLine, specialCharges, custSpecChargeAmounts);

		return invoiceLine;

	}

	/**
	 * Builds a weighing line from a customer's weighing category. Soil lines use line type index 3
	 * and other weighing lines use index 4. Special charges are always added.
	 */
	private InvoiceLineProduct createWeighingInvoiceLine(ProxyCallbackProgressListener proxyPL, Transaction trans,
			boolean soil, InvoiceHeader invoiceHeader, WeighingCategoryPerCustomer wcpc, double billedQty,
			boolean extend, TaxGroup taxGroup, ArrayList specialCharges,
			Hashtable custSpecChargeAmounts, Language language, long processBU_ID)
			throws ServerArchipelException {
		// create invoice line
		InvoiceLineProduct invoiceLine = new InvoiceLineProduct();
		invoiceLine.setInvoiceHeader(invoiceHeader);
		invoiceLine.setLineNumber(0);
		invoiceLine.setInvoiceLineType(soil ? invoiceLineTypes[3] : invoiceLineTypes[4]);

		// Only non-soil lines whose weighing category has weighting use 1 get sub type 42. Soil
		// lines and all other weighing lines get sub type 0.
		if (!soil && wcpc.getWeighingCategory().getWeightingUse() == 1)
			invoiceLine.setInvoiceLineSubType(42L);
		else
			invoiceLine.setInvoiceLineSubType(0L);

		invoiceLine.setProduct(null);
		invoiceLine.setSizeDefinition(null);
		invoiceLine.setFinishingMethod(null);

		// wearerEmployment and weighingcategory
		invoiceLine.setWearerEmployment(null);
		invoiceLine.setWeighingCategory(wcpc.getWeighingCategory());

		// code and description
		invoiceLine.setCode(wcpc.getWeighingCategory().getCode());

		DescriptionObject dObj = wcpc.getWeighingCategory().getDescription(language);

		// If the customer's language has no description, the plant language of the current
		// business unit is used instead. If that also has none, the line keeps a null description.
		if (dObj == null)
			dObj = wcpc.getWeighingCategory().getDescription(session.getCurrentBusinessUnit().getPlant().getLanguage());

		invoiceLine.setDescription(dObj == null ? null : dObj.getDescription());

		// The weighed quantity is kept to 5 decimals, the same precision used for the price and
		// discount below.
		invoiceLine.setBilledQty(ABSUtil.round(billedQty, 5));
		// Soil lines report nothing delivered. Other weighing lines report the rounded billed
		// quantity as delivered.
		invoiceLine.setDeliveredQty(soil ? 0 : invoiceLine.getBilledQty());
		invoiceLine.setInventoryQty(0);
		invoiceLine.setInvoiceQtyColumn(0L);
		invoiceLine.setAdjustmentBilledQty(0);
		invoiceLine.setAdjustmentPrice(0);
		invoiceLine.setAdjustmentAmount(0);
		invoiceLine.setAdjustmentReason(null);
		invoiceLine.setSubjectToMinimum(invoiceLine.getInvoiceLineType().isIncludeInMinimumCalc());
		invoiceLine.setBillingMethod(0);
		invoiceLine.setAdjustmentPermitted(true);
		invoiceLine.setSoilCountMethod(0);
		invoiceLine.setSoilQuantity(0);
		invoiceLine.setAbusedQuantity(0);
		invoiceLine.setProductGroup(null);
		invoiceLine.setTurnoverGroup(null);
		invoiceLine.setTaxGroup(taxGroup);
		invoiceLine.setExtend(extend);
		invoiceLine.setGenerated(true);

		// price
		invoiceLine.setPrice(wcpc.getCurrentPriceValue(5));
		invoiceLine.setDiscountPercentage(wcpc.getCurrentDiscountValue(5));

		// if no price specified, assume it is 0
		double notRoundAmount = 0;
		// A weighing category with no current price is billed at 0 instead of carrying -999 into
		// the amount.
		if (invoiceLine.getPrice() == -999)
			invoiceLine.setPrice(0);
		if (invoiceLine.getPrice() != -999)
			notRoundAmount = invoiceLine.getBilledQty() * invoiceLine.getPrice()
					* (100 - invoiceLine.getDiscountPercentage()) / 100;
		invoiceLine.setAmount(
				ABSUtil.round(notRoundAmount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));

		// -1 means no processing business unit was given, so the line falls back to the session's
		// current business unit.
		if (processBU_ID == -1)
			processBU_ID = session.getCurrentBusinessUnit().getID();

		invoiceLine.setProcessingBusinessUnit(new BusinessUnit(processBU_ID));
		// special charges
		addSpecialChargesToInvLine(invoiceLine, specialCharges, custSpecChargeAmounts);

		return invoiceLine;
	}

	/**
	 * Builds a line with no product, wearer or weighing category. It always extends, has no tax
	 * group and does not permit adjustment, whatever extend or taxGroup are passed.
	 */
	private InvoiceLineProduct createEmptyPInvoiceLine(ProxyCallbackProgressListener proxyPL, Transaction trans,
			InvoiceLineType invoiceLineType, String code, String description, InvoiceHeader invoiceHeader,
			double billedQty, double price, double discount, boolean extend, TaxGroup taxGroup,
			ArrayList specialCharges, Hashtable custSpecChargeAmounts,
			long processBU_ID) throws ServerArchipelException {

		// create invoice line
		InvoiceLineProduct invoiceLine = new InvoiceLineProduct();
		invoiceLine.setInvoiceHeader(invoiceHeader);
		invoiceLine.setLineNumber(0);
		invoiceLine.setInvoiceLineType(invoiceLineType);
		invoiceLine.setInvoiceLineSubType(0L);
		invoiceLine.setProduct(null);
		invoiceLine.setSizeDefinition(null);
		invoiceLine.setFinishingMethod(null);

		// wearerEmployment and weighingcategory
		invoiceLine.setWearerEmployment(null);
		invoiceLine.setWeighingCategory(null);

		// code and description
		invoiceLine.setCode(code);
		invoiceLine.setDescription(description);

		// -999 is stored as the delivered quantity because a line built here has no delivery
		// behind it.
		invoiceLine.setDeliveredQty(-999);
		invoiceLine.setBilledQty(billedQty);
		invoiceLine.setInventoryQty(0);
		invoiceLine.setInvoiceQtyColumn(0L);
		invoiceLine.setAdjustmentBilledQty(0);
		invoiceLine.setAdjustmentPrice(0);
		invoiceLine.setAdjustmentAmount(0);
		invoiceLine.setAdjustmentReason(null);
		invoiceLine.setSubjectToMinimum(invoiceLine.getInvoiceLineType().isIncludeInMinimumCalc());
		invoiceLine.setBillingMethod(0);
		invoiceLine.setAdjustmentPermitted(false);
		invoiceLine.setSoilCountMethod(0);
		invoiceLine.setSoilQuantity(0);
		invoiceLine.setAbusedQuantity(0);
		invoiceLine.setProductGroup(null);
		invoiceLine.setTurnoverGroup(null);
		// The taxGroup argument is not used here. The line is stored without a tax group.
		invoiceLine.setTaxGroup(null);
		invoiceLine.setExtend(true);
		invoiceLine.setPrice(price);
		invoiceLine.setDiscountPercentage(discount);
		invoiceLine.setGenerated(true);

		// amount
		double notRoundAmount = 0;
		// Here the price is not reset, so a -999 price leaves the amount at 0 while the line still
		// stores -999 as its price.
		if (invoiceLine.getPrice() != -999)
			notRoundAmount = invoiceLine.getBilledQty() * invoiceLine.getPrice()
					* (100 - invoiceLine.getDiscountPercentage()) / 100;
		invoiceLine.setAmount(
				ABSUtil.round(notRoundAmount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));

		invoiceLine.setProcessingBusinessUnit(new BusinessUnit(processBU_ID));

		// special charges
		addSpecialChargesToInvLine(invoiceLine, specialCharges, custSpecChargeAmounts);
		return invoiceLine;
	}

	/**
	 * Various line with the two trailing values passed on as 0.
	 */
	private InvoiceLineVarious createVariousInvoiceLine(Transaction trans, InvoiceLineType invoiceLineType,
			InvoiceHeader invoiceHeader, String code, String description, double amount, double percentage,
			boolean extend, TaxGroup taxGroup, Date transDate, TurnoverGroup turnoverGroup, double price,
			ArrayList specialCharges, Hashtable custSpecChargeAmounts,
			long processBU_ID) throws ServerArchipelException {
		return createVariousInvoiceLine(trans, invoiceLineType, invoiceHeader, code, description, amount, percentage,
				extend, taxGroup, transDate, turnoverGroup, price, specialCharges, custSpecChargeAmounts, processBU_ID,
				0, 0);
	}

    /**
     * Create invoice line various fields that are common to all other invoice line types
     */
    private InvoiceLineVarious createVariousInvoiceLine(Transaction trans,
                                                        InvoiceLineType invoiceLineType,
                                                        InvoiceHeader invoiceHeader,
                                                        String code,
                                                        String description,
                                                        double amount,
                                                        double percentage,
                                                        boolean extend,
                                                        TaxGroup taxGroup,
                                                        Date transDate,
                                                        TurnoverGroup turnoverGroup,
                                                        double price,
                                                        ArrayList specialCharges,
                                                        Hashtable custSpecChargeAmounts,
                                                        long processBU_ID,
                                                        double minimumAmount,
                                                        double maximumAmount)
            throws ServerArchipelException {
        InvoiceLineVarious invoiceLineVarious = new InvoiceLineVarious();
        invoiceLineVarious.setInvoiceHeader(invoiceHeader);
        invoiceLineVarious.setLineNumber(0);
        invoiceLineVarious.setInvoiceLineType(invoiceLineType);
        invoiceLineVarious.setCode(code);
        invoiceLineVarious.setDescription(description);
        invoiceLineVarious.setPrice(price);
        invoiceLineVarious.setDiscountPercentage(0.0);
        invoiceLineVarious.setExtend(extend);
        invoiceLineVarious.setAmount(amount);
        invoiceLineVarious.setAdjustmentBilledQty(0.0);
        invoiceLineVarious.setAdjustmentPrice(0.0);
        invoiceLineVarious.setAdjustmentAmount(0.0);
        invoiceLineVarious.setAdjustmentReason(null);
        // The line type decides the default. Special charge callers narrow this further with the
        // charge's own include-in-minimum flag.
        invoiceLineVarious.setSubjectToMinimum(invoiceLineType.isIncludeInMinimumCalc());
        invoiceLineVarious.setTaxGroup(taxGroup);
        invoiceLineVarious.setAdjustmentPermitted(false);
        invoiceLineVarious.setPercentage(percentage);
        invoiceLineVarious.setRemark(null);
        invoiceLineVarious.setTransactionDate(transDate);
        // -999 marks the line as not coming from a delivery transaction type.
        invoiceLineVarious.setTransactionType(-999);
        invoiceLineVarious.setTurnoverGroup(turnoverGroup);
        invoiceLineVarious.setGenerated(true);
        invoiceLineVarious.setProcessingBusinessUnit(new BusinessUnit(processBU_ID));
        invoiceLineVarious.setMinimumAmount(minimumAmount);
        invoiceLineVarious.setMaximumAmount(maximumAmount);
        // This must run after setAmount and setExtend, because the amount is added to each
        // applicable charge's base only for extended lines.
        addSpecialChargesToInvLine(invoiceLineVarious, specialCharges, custSpecChargeAmounts);
        return invoiceLineVarious;
    }

    /**
     * Calculate and add Special Charge lines to the customer invoice header
     *
     * @param proxyPL                          - The proxy progress listener that controls the messages written into the log file
     * @param trans                            - The transaction to the database
     * @param customer                         - The customer that the invoice belongs to
     * @param invoiceHeader                    - The invoice header that the charges will be added
     * @param specChargesAmounts               - The over amounts accumulated per special charge
     * @param lastLineNumber                   - The line number of the last line added on the invoice line
     * @param spChargeAppliedToSpecialCharge   - The special charge that is applied to all other special charges on the invoice header
     * @param existsDeliveryNote               - flag that indicates if there is any delivery note on an invoice
     * @return - the line number of the last line added to the invoice header
     */
    private int addSpecialChargeLines(ProxyCallbackProgressListener proxyPL,
                                      Transaction trans,
                                      Customer customer,
                                      InvoiceHeader invoiceHeader,
                                      Hashtable specChargesAmounts,
                                      int lastLineNumber,
                                      SpecialCharge spChargeAppliedToSpecialCharge,
                                      boolean existsDeliveryNote) throws ServerArchipelException {
        double percentage;
        double amount;
        double overAmount;
        double overAmountForSpChargeAppliedToSpecialCharge;
        double price;
        double spcMinAmount;
        double spcMaxAmount;

        // With no customer charges, no lines are added and the line number is returned unchanged.
        if (customer.getAllSpecialCharges() == null) {
            return lastLineNumber;
        }

        showDebugMessage(proxyPL, logProcessing, 2, "Create special charge lines");
        //create invoice lines for special charges
        Collections.sort(customer.getAllSpecialCharges(),
                new MySpecialChargeComparator(spChargeAppliedToSpecialCharge));

        //calculate over amount for "spChargeAppliedToSpecialCharge" if exists
        Iterator it = customer.getAllSpecialCharges().iterator();

        overAmountForSpChargeAppliedToSpecialCharge = 0;
        CustomerSpecialCharge spCharge;
        // The price lists are fetched once and reused for every charge in both loops below.
        ArrayList specialChargePriceLists = pdPrices.getAllActivePriceLists(
                trans, customer, 10, invoiceHeader.getEndDate(), true);
        while (it.hasNext()) {
            spCharge = (CustomerSpecialCharge) it.next();
            if ( (spChargeAppliedToSpecialCharge != null) &&
                    (spChargeAppliedToSpecialCharge.equals(spCharge)) ) {

                // Unboxing needs an entry for every customer charge; initSpecialChargesAmounts
                // seeds each one with 0, so a charge added to the customer after that call would
                // fail here.
                overAmountForSpChargeAppliedToSpecialCharge += ((Double) specChargesAmounts.get(spCharge)).doubleValue();
            }
        }
        //end calculate over amount for "spChargeAppliedToSpecialCharge" if exists

        it = customer.getAllSpecialCharges().iterator();

        while (it.hasNext()) {
            spCharge = (CustomerSpecialCharge) it.next();
            if ( (spChargeAppliedToSpecialCharge != null) &&                   //Apply the charge to special charge
                    (spChargeAppliedToSpecialCharge.equals(spCharge)) ) {
                // A zero base gives no line. A negative base still produces one, because the
                // minimum and maximum below only apply to a positive base.
                if (overAmountForSpChargeAppliedToSpecialCharge != 0) {
                    String description = null;
                    if (spChargeAppliedToSpecialCharge.getDescription(customer.getLanguage()) != null) {
                        description = spChargeAppliedToSpecialCharge.getDescription(customer.getLanguage()).getDescription();
                    } else {
                        if (spChargeAppliedToSpecialCharge.getDescription(plantLanguage) != null) {
                            description = spChargeAppliedToSpecialCharge.getDescription(plantLanguage).getDescription();
                        }
                    }

                    GenericSpecialChargePrice currentPrice = pdPrices.findSpecialChargePrice( trans,
                            specialChargePriceLists, spChargeAppliedToSpecialCharge, invoiceHeader.getCustomer(),
                            invoiceHeader.getEndDate() );
                    TaxGroup taxGroup = getTaxGroup(trans, customer, 5, spChargeAppliedToSpecialCharge.getID());

                    // A price list value of 0 or less counts as unset and falls back to the
                    // charge's own setting. The same holds for the minimum and maximum.
                    percentage = currentPrice != null && currentPrice.getPercentage() > 0 ?
                            currentPrice.getPercentage() :
                            spChargeAppliedToSpecialCharge.getActivePercentage(invoiceHeader.getInvoiceDate());
                    amount = (overAmountForSpChargeAppliedToSpecialCharge * percentage) / 100;

                    double spcMinAmount1 = currentPrice != null && currentPrice.getMinimumAmount() > 0 ?
                            currentPrice.getMinimumAmount() :
                            spChargeAppliedToSpecialCharge.getMinimumAmount();
                    double spcMaxAmount1 = currentPrice != null && currentPrice.getMaximumAmount() > 0 ?
                            currentPrice.getMaximumAmount() :
                            spChargeAppliedToSpecialCharge.getMaximumAmount();

                    if (amount < spcMinAmount1 &&
                            (overAmountForSpChargeAppliedToSpecialCharge > 0) && spChargeAppliedToSpecialCharge.isHasMinim()) {
                        amount = spcMinAmount1;
                    }

                    // The maximum only clips when it is above the minimum, so an unset maximum of
                    // 0 never forces the amount down. Example: base 1000, 2% gives 20; with
                    // minimum 25 and maximum 50 the amount becomes 25.
                    if (amount > (spcMaxAmount1) &&
                            (overAmountForSpChargeAppliedToSpecialCharge > 0) && spcMaxAmount1 > spcMinAmount1 && spChargeAppliedToSpecialCharge.isHasMaxim()) {
                        amount = (spcMaxAmount1);
                    }

                    // The base is rounded only for the log and the stored over amount. The amount
                    // was already computed from the unrounded base.
                    overAmountForSpChargeAppliedToSpecialCharge = ABSUtil.round(overAmountForSpChargeAppliedToSpecialCharge,
                            invoiceHeader.getCurrency().getInvoiceAmountDecimals());

                    amount = ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals());

                    showDebugMessage(proxyPL, logProcessing, 3,
                            (new StringBuilder()).append("SpecialCharge applied to special charge invoice line: ").
                            append(spChargeAppliedToSpecialCharge.getCode()).append(", ").append("overAmount=").
                            append(overAmountForSpChargeAppliedToSpecialCharge).append(", ").append("percentage=").
                            append(percentage).append(", ").append("amount=").append(amount).toString()
                    );
                    if (amount != 0) {
                        InvoiceLineVarious invoiceLineVarious = createVariousInvoiceLine(trans,
                                invoiceLineTypes[16], invoiceHeader,
                                spChargeAppliedToSpecialCharge.getCode(), description, ABSUtil.round(amount,
                                invoiceHeader.getCurrency().getInvoiceAmountDecimals()), percentage, deliveryDaysUS ? true : customer.getPaymentMethod() == 1,
                                taxGroup, null, null, 0.0, null, null,
                                invoiceHeader.getInvoiceBusinessUnit().getID(), spcMinAmount1, spcMaxAmount1);

                        //Special charge must be subject to minimum calc only if Inv.Min. is on Inv.Line Typ.
                        //and if Spec.Charge is to be included in Inv.Min.Calc.
                        invoiceLineVarious.setSubjectToMinimum(invoiceLineVarious.isSubjectToMinimum() &&
                                spChargeAppliedToSpecialCharge.isIncludeInInvoiceMinimum());
                        invoiceLineVarious.setOverAmount(ABSUtil.round(overAmountForSpChargeAppliedToSpecialCharge,
                                invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
                        lastLineNumber++;
                        invoiceLineVarious.setLineNumber(lastLineNumber);
                        invoiceHeader.getInvoiceLines().add(invoiceLineVarious);
                    }
                }
                // The charge that applies to other special charges never goes through the fixed
                // amount or percentage path below, even when its base is zero.
                continue;
            }//end if (apply the charge to special charge)
            //apply the charge to fixed amount or to overAmount
            percentage = 0;
            amount = 0;
            overAmount = 0;
            price = 0;
            spcMinAmount = 0;
            spcMaxAmount = 0;

            GenericSpecialChargePrice currentPrice = pdPrices.findSpecialChargePrice( trans, specialChargePriceLists,
                    spCharge, invoiceHeader.getCustomer(), ABSUtil.getABSMaxDate() );
            if(currentPrice != null){
                if(ABSUtil.compareSQLDates(currentPrice.getStartDate(), invoiceHeader.getEndDate()) > 0){
                    continue;
                }else{
                    // This overwrites the start date on the customer's charge object, so later
                    // code that reads it sees the price list's start date.
                    spCharge.setStartDate(currentPrice.getStartDate());
                }
            }

            // A charge with no price list entry and a zero active amount or percentage is skipped.
            // A fixed amount charge of frequency 3 is kept even when its amount is zero.
            if(spCharge.isFixedAmount() ? ( currentPrice == null && spCharge.getActiveAmount(invoiceHeader.getEndDate()) == 0 && spCharge.getFrequency() != 3) :
                    (currentPrice == null && spCharge.getActivePercentage(invoiceHeader.getEndDate()) == 0) ){
                continue;
            }

            if(deliveryDaysUS && spCharge.getFrequency() == 1){
                boolean firstDeliveryDayOfWeek = isFirstDeliveryDayOfWeek(customer, invoiceHeader.getInvoiceDate());
                // A frequency 1 charge is skipped when handling mode 0 is set and this is not the
                // customer's first delivery day of the week, or when mode 1 or 2 is set and the
                // customer is not billed on the invoice date.
                if((!firstDeliveryDayOfWeek && directInvoiceHandlingCharges == 0)
                    || ((directInvoiceHandlingCharges == 1 ||
                            directInvoiceHandlingCharges == 2) &&
                            !customer.isBilledGarmOnDate(invoiceHeader.getInvoiceDate())) ){
                    continue;
                }
            }

            if (spCharge.isFixedAmount()) {
                double activeAmount = spCharge.getActiveAmount(invoiceHeader.getInvoiceDate());
                price = currentPrice != null ? currentPrice.getPrice() : activeAmount;
                // -999 marks a fixed amount line as having no percentage.
                percentage = -999;
                amount = currentPrice != null ? currentPrice.getPrice() : activeAmount;
                // Frequency 6 charges are billed only on invoices that contain a delivery note.
                if(spCharge.getFrequency() == 6 && !existsDeliveryNote){
                    amount = 0;
                }
                showDebugMessage(proxyPL, logProcessing, 3,
                        (new StringBuilder()).append("Fixed amount specialCharge: ").
                        append(spCharge.getCode()).append(", ").append("freq=").
                        append(spCharge.getFrequency()).append(", ").append("amount=").
                        append(amount).append(spCharge.getMinInvoiceAmount() == -999 ? "" : ", MinInvoiceAmount=" + spCharge.getMinInvoiceAmount()).
                        append(spCharge.getMaxInvoiceAmount() == -999 ? "" : ", MaxInvoiceAmount=" + spCharge.getMaxInvoiceAmount()).
                        toString()
                );

                boolean shouldCreate = shouldCreateSpChargeInvoiceLine(spCharge, invoiceHeader.getInvoiceLines());
                if (!shouldCreate) {
                    String strMsgg = "\t\tSpecialCharge inv line will not be created because the over amount ";
                    if (spCharge.getMinInvoiceAmount() != -999) {
                        strMsgg += " is smaller than " + spCharge.getMinInvoiceAmount() + "(MinInvAmt)";
                    }

                    if (spCharge.getMaxInvoiceAmount() != -999) {
                        if (spCharge.getMinInvoiceAmount() != -999) {
                            strMsgg += " or ";
                        }
                        strMsgg += " is bigger than " + spCharge.getMaxInvoiceAmount() + "(MaxInvAmt)";
                    }
                    // Zeroing the amount is what suppresses the line: only a non-zero amount
                    // creates one below.
                    amount = 0;

                }

                // Frequencies 1, 2 and 3 are not billed on invoices dated after the customer's
                // inactive date.
                if ( (spCharge.getFrequency() == 1 ||
                        spCharge.getFrequency() == 3 ||
                        spCharge.getFrequency() == 2) &&
                        customer.getDateInactive() != null &&
                        invoiceHeader.getInvoiceDate().compareTo(customer.getDateInactive()) > 0) {

                    amount = 0;
                    showDebugMessage(proxyPL, logProcessing, 3, "SpecialCharge inv line will not be created because invoice date is greater than del to customer date inactive.");
                }
            } else { // percentage
                percentage = currentPrice != null ? currentPrice.getPercentage() : spCharge.getActivePercentage(invoiceHeader.getInvoiceDate());
                overAmount = ((Double) specChargesAmounts.get(spCharge)).doubleValue();
                // Example: over amount 250.00 at 4% gives 10.00. With a minimum of 15.00 the line
                // is 15.00; a negative over amount keeps its computed credit.
                amount = (overAmount * percentage) / 100;
                if (spCharge.isHasMinim()) {
                    spcMinAmount = currentPrice != null ? currentPrice.getMinimumAmount() : spCharge.getMinimumAmount();
                    if (amount < spcMinAmount && (overAmount > 0)) {
                        amount = spcMinAmount;
                    }
                }
                if (spCharge.isHasMaxim()) {
                    spcMaxAmount = currentPrice != null ? currentPrice.getMaximumAmount() : spCharge.getMaximumAmount();
                    // Unlike the applied-to-special-charge branch, a price list minimum or maximum
                    // of 0 is taken as it is here, not replaced by the charge's own value.
                    if (amount > (spcMaxAmount) && (overAmount > 0) && spcMaxAmount>spcMinAmount) {
                        amount = (spcMaxAmount);
                    }
                }
                showDebugMessage(proxyPL, logProcessing, 3,
                        (new StringBuilder()).append("Percentage specialCharge: ").
                        append(spCharge.getCode()).append(", ").append("overAmount=").
                        append(overAmount).append(", ").append("percentage=").
                        append(percentage).append(", ").append("amount=").
                        append(amount).toString()
                );
            }

            String description = null;
            if (spCharge.getDescription(customer.getLanguage()) != null) {
                description = spCharge.getDescription(customer.getLanguage()).getDescription();
            } else {
                if (spCharge.getDescription(plantLanguage) != null) {
                    description = spCharge.getDescription(plantLanguage).getDescription();
                }
            }

            TaxGroup taxGroup = getTaxGroup(trans, customer, 5, spCharge.getID());

            if (amount != 0) {
                amount = ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals());
                InvoiceLineVarious invoiceLineVarious = createVariousInvoiceLine(trans,
                        invoiceLineTypes[16], invoiceHeader,
                        spCharge.getCode(), description, amount, percentage, deliveryDaysUS ? true : customer.getPaymentMethod() == 1,
                        taxGroup, null, null, 0.0, null, null,
                        spCharge.getBusinessUnit() != null ? spCharge.getBusinessUnit().getID() : invoiceHeader.getInvoiceBusinessUnit().getID(),
                        spcMinAmount, spcMaxAmount);
                //Special charge must be subject to minimum calc only if Inv.Min. is on Inv.Line Typ.
                //and if Spec.Charge is to be included in Inv.Min.Calc.
                invoiceLineVarious.setSubjectToMinimum(invoiceLineVarious.isSubjectToMinimum()
                        && spCharge.isIncludeInInvoiceMinimum());
                invoiceLineVarious.setOverAmount(ABSUtil.round(overAmount,
                        invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
                // Each billed charge line is linked to the charge that applies to special charges,
                // and its rounded amount is added to that charge's base.
                if (spChargeAppliedToSpecialCharge != null) {
                    invoiceLineVarious.setAllSpecialCharges(new ArrayList<SpecialCharge>());
                    invoiceLineVarious.getAllSpecialCharges().add(spChargeAppliedToSpecialCharge);
                    overAmountForSpChargeAppliedToSpecialCharge += amount;
                }
                lastLineNumber++;
                invoiceLineVarious.setLineNumber(lastLineNumber);
                // For frequency 9 fixed charges the line amount becomes quantity times unit
                // amount. Example: 12 active wearers times 5.00 gives 60.00, and the product is
                // not rounded again.
                if (spCharge.getFrequency() == 9) {
                    if (spCharge.isFixedAmount()) {
                        double billedQty = pdWearer.getCountActiveWearersPerCustomer(trans, invoiceHeader.getCustomer().getID(),
                                        invoiceHeader.getInvoiceDate(), -1L);
                        invoiceLineVarious.setBilledQty(billedQty);
                        invoiceLineVarious.setAmount(billedQty * amount);
                    } else {
                        invoiceLineVarious.setBilledQty(0);
                    }
                }
                //price on a fixed amount line is the price calculated for the special charge
                if (spCharge.isFixedAmount()) {
                    // The price is reapplied because createVariousInvoiceLine was given 0.0.
                    invoiceLineVarious.setPrice(price);
                }
                invoiceHeader.getInvoiceLines().add(invoiceLineVarious);
            }
        }//end while

        return lastLineNumber;
    }

    /**
     * Add special charges to the invoice line
     *
     * @param aInvoiceLine       - The invoice line that the charges will be applied
     * @param aApplicableCharges - Customer applicable charges
     * @param aSpecChargesAmounts - The over amounts accumulated per special charge
     */
    private void addSpecialChargesToInvLine(InvoiceLine aInvoiceLine,
                                            ArrayList aApplicableCharges,
                                            Hashtable aSpecChargesAmounts) {
        if (aApplicableCharges != null && aApplicableCharges.size() != 0 && aSpecChargesAmounts!=null) {
            aInvoiceLine.setAllSpecialCharges(new ArrayList<SpecialCharge>());
            SpecialCharge specialCharge;
            Iterator  it = aApplicableCharges.iterator();
            while (it.hasNext()) {
                specialCharge = (SpecialCharge) it.next();

                aInvoiceLine.getAllSpecialCharges().add(specialCharge);
                // Non-extended lines are linked to their charges but add nothing to the charge
                // bases.
                if (aInvoiceLine.isExtend()) { //sum all applicable wcat's amount to calculate special charges amount
                    Double amount = (Double) aSpecChargesAmounts.get(specialCharge);

                    if (amount == null) {
                        amount = new Double(0.0);
                    }

                    aSpecChargesAmounts.put(specialCharge, new Double(amount.doubleValue() + aInvoiceLine.getAmount()));
                }
            }
        } else {
            // No charges, or no amount table, leaves the line with a null list rather than an
            // empty one.
            aInvoiceLine.setAllSpecialCharges(null);
        }
    }

    /**
     * Calculate the invoice line amount for a weighing category based on the weight ticket lines
     *
     * @param wCateg - Weighing category that the net amount will be calculated
     * @param weighTicketLines - Weight ticket lines included on the invoice header
     * @return - The amount calculated for one weighing category
     */
    private double getWCategNetAmount(WeighingCategory wCateg, ArrayList weighTicketLines) {
        double netAmount = 0;
        if (weighTicketLines != null && weighTicketLines.size() != 0) {
            WeighingTicketLine wtl;

            for ( Iterator it = weighTicketLines.iterator(); it.hasNext();) {
                wtl = (WeighingTicketLine) it.next();
                if (wtl.getWeighingCategory().equals(wCateg)) {
                    // The net weight is gross minus tare per ticket line. Matching lines are
                    // removed from the caller's list, so each ticket line is counted for only one
                    // category and later calls scan fewer lines.
                    netAmount += wtl.getGrossWeight() - wtl.getTareWeight();
                    it.remove();
                }
            }
            return netAmount;
        } else {
            // A null or empty list gives 0 without touching the list.
            return 0;
        }
    }

    /**
     * Get the applicable special charges to customer
     *
     * @param cust             - The customer that the invoice header belongs to
     * @param specialCharges - All special charges defined on an invoice line type
     * @return -  The special charges that are defined on an invoice line type and on tab special charge of
     *  on partner record for a customer
     */
    private ArrayList getApplicableCharges(Customer cust,
                                           ArrayList specialCharges) {

        // Returns null rather than an empty list whenever there is no overlap;
        // addSpecialChargesToInvLine treats null as "no charges".
        if (cust.getAllSpecialCharges() == null
                || cust.getAllSpecialCharges().size() == 0
                || specialCharges == null
                || specialCharges.size() == 0) {
            return null;
        }

        ArrayList applicableCharges = new ArrayList();
        SpecialCharge specialCharge;

        for (Iterator it = specialCharges.iterator(); it.hasNext(); ) {
            specialCharge = (SpecialCharge) it.next();
            // The result keeps the line type's order of charges and includes only those the
            // customer also has.
            if (cust.getAllSpecialCharges().contains(specialCharge)) {
                applicableCharges.add(specialCharge);
            }
        }

        if (applicableCharges.size() == 0) {
            return null;
        } else {
            return applicableCharges;
        }
    }

    /**
     * Initialize all the special charges that are applied to customer with 0 for special charges to be found for invoice lines
     *
     * @param customer   - The customer that the invoice header belongs to
     * @return - Return the Hashtable with all the special charges
     */
    private Hashtable initSpecialChargesAmounts(Customer customer, Date invoiceDate) throws ServerArchipelException {
        if (customer.getAllSpecialCharges() == null) {
            return null;
        }

        Hashtable specChargesAmounts = new Hashtable(customer.getAllSpecialCharges().size());
        SpecialCharge specialCharge;
        for (Iterator it = customer.getAllSpecialCharges().iterator(); it.hasNext(); ) {
            specialCharge = (SpecialCharge) it.next();
            // Every customer charge starts at 0 so the unboxing lookups in addSpecialChargeLines
            // always find a value.
            specChargesAmounts.put(specialCharge, new Double(0));
        }

        return specChargesAmounts;
    }

    /**
     * Create on  the  invoiceLineTypes.getSpecialCharges() intersection with customer.allSpecialCharges
     *
     * @param invLineTypeCustSpecCharges - Invoice line type special charges
     * @param customer                   - The customer that the invoice header belongs to
     */
    private void initInvLineTypeSpecialCharges(ArrayList[] invLineTypeCustSpecCharges, Customer customer) throws ServerArchipelException {
        for (int i = 0; i < invoiceLineTypes.length; i++) {
            if (invoiceLineTypes[i] != null && invoiceLineTypes[i].isDefineSpecialCharge()) {
                // Slots line up with invoiceLineTypes by index. Line types that define no special
                // charges get null instead of an empty list.
                invLineTypeCustSpecCharges[i] = PersistentObject.intersect(customer.getAllSpecialCharges(),
                        invoiceLineTypes[i].getSpecialCharges());
            } else {
                invLineTypeCustSpecCharges[i] = null;
            }
        }
    }


  /**
   * A price of -999 is treated as "not found" and logged, but the line is still judged by the zero
   * rule below. A zero price or quantity keeps the line only when zeroLines is set.
   */
  private boolean checkInvoiceLineData(ProxyCallbackProgressListener proxyPL, Product product, SizeDefinition sizeDefinition, FinishingMethod finMethod, double price, double billQuantity, String priceType, long customerNumber){

    // The warning reads codes from sizeDefinition and finMethod, so these must be non-null
    // whenever product is non-null and the price is -999.
    if (price == -999d && product != null)
      showWarningMessage(proxyPL, logProcessing, "\t\tCustomer "+ customerNumber + ": "+priceType+" price not found for : "+"Product " + product.getCode() + ", Size " + sizeDefinition.getCode() + ", Finishing Method " + finMethod.getCode() + ", Bill Quantity " + billQuantity);

    if (price == 0d || billQuantity == 0d)
      return (zeroLines);
    else
      return true;
  }

  /**
   * Same rule as the product variant, for weighing lines: -999 means the price is missing, and
   * zero price or quantity depends on zeroLines.
   */
  private boolean checkInvoiceLineData(ProxyCallbackProgressListener proxyPL, WeighingCategory wCategory, double price, double billQuantity){

    if (price == -999d)
      showWarningMessage(proxyPL, logProcessing, "\t\tWeighing price not found for : "+"Weighing category " + wCategory.getCode() + ", Bill Quantity " + billQuantity);

    if (price == 0d || billQuantity == 0d)
      return (zeroLines);
    else
      return true;
  }

  /**
   * Returns the index of the line for this wearer employment whose quantity column maps to
   * lineSeq, preferring an exact productID match. Returns -1 when the list is null or empty or
   * nothing matches.
   */
  private int findMatchingLineNumber(WearerEmployment wEmp, ArrayList invoiceLines, int lineSeq, long productID){

    if (invoiceLines == null || invoiceLines.size() == 0) return (-1);

    InvoiceLine invoiceLine;
    InvoiceLineProduct invoiceLineProduct;

    Iterator it = invoiceLines.iterator();
    int index = 0, foundindex = -1;

    while (it.hasNext()){
      invoiceLine = (InvoiceLine) it.next();
      if (invoiceLine instanceof InvoiceLineProduct) {
        invoiceLineProduct = (InvoiceLineProduct) invoiceLine;
        if (invoiceLineProduct.getWearerEmployment() != null && invoiceLineProduct.getWearerEmployment().equals(wEmp) &&
            lineNoForColumn[(int)invoiceLineProduct.getInvoiceQtyColumn()] == lineSeq){
          if (invoiceLineProduct.getProduct().getID() == productID)
            return (index);
          else
            foundindex = index;
        }
      }
      index++;
    }
    // if the exact product is not found, return the last line of the same wearer and column.
    return foundindex;
  }

  /**
   * Sorts the lines, renumbers them in sorted order, rounds each amount to the given decimals, and
   * returns the summed total. The list is reordered in place and each line's number is
   * overwritten, so the line numbers read before sorting drive the grouping.
   */
  private double updateLineNumbers(ArrayList invoiceLines, int decimals, String spChargeAppliedToSpecialCharge) {

    if (forCompanyHUE)
      Collections.sort(invoiceLines, new MyHUEInvoiceLineComparator(invoiceLineSequences));
    else
      Collections.sort(invoiceLines, new MyInvoiceLineComparator(invoiceLineSequences, spChargeAppliedToSpecialCharge));

    InvoiceLine invoiceLine = null;
    int newLineNumber = 0, lastLineNumber = 0, lastType = 0, normal_sequence = 0;
    double amount = 0d;

    Iterator it= invoiceLines.iterator();
    while (it.hasNext()){
      invoiceLine = (InvoiceLine) it.next();
      // A line with the same original line number and type as the previous one is a continuation.
      // Subtype 2 and type ID 18 lines then keep the previous new number instead of taking a fresh
      // one.
      if (lastLineNumber == invoiceLine.getLineNumber() && lastType == invoiceLine.getInvoiceLineType().getType()){
        if (invoiceLine.getInvoiceLineSubType() != 2 && invoiceLine.getInvoiceLineType().getID() != 18) {
          // The type ID 18 check here can never be true, because the enclosing condition already
          // excludes ID 18.
          if (invoiceLine.getInvoiceLineType().getID() == 18 || invoiceLine.getInvoiceLineType().getID() == 16 || invoiceLine.getInvoiceLineType().getID() == 17)
            newLineNumber++;
          else{
            normal_sequence++;
            newLineNumber = normal_sequence;
          }
        }
      }
      else{
        // Type IDs 16, 17 and 18 count up from the last assigned number. All other lines take the
        // next value of a separate normal counter, so a normal line after a charge block restarts
        // just above the previous normal line.
        if (invoiceLine.getInvoiceLineType().getID() == 18 || invoiceLine.getInvoiceLineType().getID() == 16 || invoiceLine.getInvoiceLineType().getID() == 17)
          newLineNumber++;
        else{
          normal_sequence++;
          newLineNumber = normal_sequence;
        }
        // Lines of type ID 18 are numbered from at least 9500, so they follow the minimum and
        // special-charge blocks whichever of those comes first.
        if (invoiceLine.getInvoiceLineType().getID() == 18 && newLineNumber < 9500)
          newLineNumber = 9500;

        int startMin=0, startSpecial=0;
        // The minimum and special-charge blocks swap starting numbers by their configured
        // sequence: the type that sorts earlier starts at 8000, the other at 9000. With
        // sequences[17]=3 and sequences[16]=5, type 17 lines start at 8000 and type 16 lines at
        // 9000.
        if (invoiceLineSequences[17] < invoiceLineSequences[16]){
          startMin = 8000;
          startSpecial = 9000;
        }
        else{
          startMin = 9000;
          startSpecial = 8000;
        }
        if (invoiceLine.getInvoiceLineType().getID() == 17 && newLineNumber < startMin)
          newLineNumber = startMin;

        if (invoiceLine.getInvoiceLineType().getID() == 16 && newLineNumber < startSpecial)
          newLineNumber = startSpecial;
        // Only lines that open a new group update lastLineNumber; continuation lines compare
        // against the group's first line.
        lastLineNumber = invoiceLine.getLineNumber();
      }
      lastType = invoiceLine.getInvoiceLineType().getType();
      invoiceLine.setLineNumber(newLineNumber);

      // Amounts are rounded before they are summed, so the returned total equals the sum of the
      // printed line amounts.
      invoiceLine.setAmount(ABSUtil.round(invoiceLine.getAmount(), decimals));

      // Only extended lines count toward the total, and type ID 14 is always left out.
      if (invoiceLine.isExtend() && invoiceLine.getInvoiceLineType().getID() != 14)
        amount += invoiceLine.getAmount();
    }

    return amount;
  }

  /**
   * Orders lines by the configured sequence of their parent type, or their own type when there is
   * no parent. Ties are then broken by wearer number, subtype 2 lines before others of the same
   * wearer, product group, the spCode special charge last among type 16, and code. Lines without a
   * parent type sort before child lines.
   */
  private static class MyInvoiceLineComparator implements Comparator {
    int[] invoiceLineSequences;
    String spCode;

    MyInvoiceLineComparator(int[] invoiceLineSequences) {
      this(invoiceLineSequences,  null);
    }

    MyInvoiceLineComparator(int[] invoiceLineSequences, String spCode) {
      // The sequence array is copied, so later changes to the generator's array do not affect a
      // sort in progress.
      this.invoiceLineSequences= new int[invoiceLineSequences.length];
      System.arraycopy(invoiceLineSequences, 0, this.invoiceLineSequences, 0, invoiceLineSequences.length);
      this.spCode= spCode;
    }

    public int compare(Object o1, Object o2) {
      InvoiceLine invoiceLine1= (InvoiceLine) o1;
      InvoiceLine invoiceLine2= (InvoiceLine) o2;
      InvoiceLineType type1= invoiceLine1.getParentInvoiceLineType() == null ? invoiceLine1.getInvoiceLineType(): invoiceLine1.getParentInvoiceLineType();
      InvoiceLineType type2= invoiceLine2.getParentInvoiceLineType() == null ? invoiceLine2.getInvoiceLineType(): invoiceLine2.getParentInvoiceLineType();
      int compValue= compareNumbers(invoiceLineSequences[type1.getType()], invoiceLineSequences[type2.getType()]);
      if(compValue != 0)
        return compValue;
      if (invoiceLine1 instanceof InvoiceLineProduct && invoiceLine2 instanceof InvoiceLineProduct) {
        InvoiceLineProduct invoiceLineProduct1= (InvoiceLineProduct)invoiceLine1;
        InvoiceLineProduct invoiceLineProduct2= (InvoiceLineProduct)invoiceLine2;
        long wn1= (invoiceLineProduct1.getWearerEmployment()!=null && invoiceLineProduct1.getWearerEmployment().getWearer()!=null) ?
            invoiceLineProduct1.getWearerEmployment().getWearer().getWearerNumber() : 0;
        long wn2= (invoiceLineProduct2.getWearerEmployment()!=null && invoiceLineProduct2.getWearerEmployment().getWearer()!=null) ?
            invoiceLineProduct2.getWearerEmployment().getWearer().getWearerNumber() : 0;
        compValue= compareNumbers(wn1, wn2);
        if(compValue != 0)
          return compValue;
      }

      if (invoiceLine1 instanceof InvoiceLineProduct && invoiceLine2 instanceof InvoiceLineProduct) {
        InvoiceLineProduct invoiceLineProduct1= (InvoiceLineProduct)invoiceLine1;
        InvoiceLineProduct invoiceLineProduct2= (InvoiceLineProduct)invoiceLine2;
        if (invoiceLineProduct1.getInvoiceLineType().getType() == 1 && invoiceLineProduct2.getInvoiceLineType().getType() == 1 &&
            invoiceLineProduct1.getWearerEmployment() != null && invoiceLineProduct2.getWearerEmployment() != null &&
            invoiceLineProduct1.getWearerEmployment().equals(invoiceLineProduct2.getWearerEmployment()) &&
            invoiceLineProduct1.getInvoiceLineSubType() == 2 && invoiceLineProduct2.getInvoiceLineSubType() == 2 &&
            invoiceLineProduct1.getLineNumber() == invoiceLineProduct2.getLineNumber())
          return 0;
        else if (invoiceLineProduct1.getWearerEmployment() != null && invoiceLineProduct2.getWearerEmployment() != null &&
            invoiceLineProduct1.getWearerEmployment().equals(invoiceLineProduct2.getWearerEmployment())){
          if (invoiceLineProduct1.getInvoiceLineType().getType() == 1 && invoiceLineProduct1.getInvoiceLineSubType() == 2 && invoiceLineProduct2.getInvoiceLineType().getType() != 1)
            return (-1);
          else if (invoiceLineProduct2.getInvoiceLineType().getType() == 1 && invoiceLineProduct2.getInvoiceLineSubType() == 2 && invoiceLineProduct1.getInvoiceLineType().getType() != 1)
            return (1);
        }
      }

      if (invoiceLine1 instanceof InvoiceLineProduct && invoiceLine2 instanceof InvoiceLineProduct) {
        InvoiceLineProduct invoiceLineProduct1= (InvoiceLineProduct)invoiceLine1;
        InvoiceLineProduct invoiceLineProduct2= (InvoiceLineProduct)invoiceLine2;
        compValue= compareStrings(invoiceLineProduct1.getProductGroup() != null ? invoiceLineProduct1.getProductGroup().getCode() : null,
                                  invoiceLineProduct2.getProductGroup() != null ? invoiceLineProduct2.getProductGroup().getCode() : null);
        if(compValue != 0)
          return compValue;
      }

      if (spCode != null && invoiceLine1.getInvoiceLineType().getType() == 16 && invoiceLine2.getInvoiceLineType().getType() == 16) {
        if (!invoiceLine1.getCode().equals(spCode) && invoiceLine2.getCode().equals(spCode))
          return (-1);
        else if (invoiceLine1.getCode().equals(spCode) && !invoiceLine2.getCode().equals(spCode))
          return (1);
      }

      // This result for two type 18 lines is not returned directly. Unless a later step returns,
      // execution can still reach the final return 0.
      if (invoiceLine1.getInvoiceLineType().getType() == 18 && invoiceLine2.getInvoiceLineType().getType() == 18)
        compValue= compareNumbers(invoiceLine1.getLineNumber(), invoiceLine2.getLineNumber());

      // Codes are compared when neither line is type 12 or 18, or when both are type 12.
      if ((!(invoiceLine1.getInvoiceLineType().getType() == 12) && !(invoiceLine2.getInvoiceLineType().getType() == 12)) &&
          (!(invoiceLine1.getInvoiceLineType().getType() == 18) && !(invoiceLine2.getInvoiceLineType().getType() == 18)) ||
          (invoiceLine1.getInvoiceLineType().getType() == 12 && invoiceLine2.getInvoiceLineType().getType() == 12)) {
        compValue= compareStrings(invoiceLine1.getCode(), invoiceLine2.getCode());
        if(compValue != 0)
          return compValue;
      }

      if(invoiceLine1.getParentInvoiceLineType() == null && invoiceLine2.getParentInvoiceLineType() != null)
        return -1;
      else if(invoiceLine1.getParentInvoiceLineType() != null && invoiceLine2.getParentInvoiceLineType() == null)
        return 1;

      return 0;
    }

    private int compareNumbers(long n1, long n2) {
      if(n1 == n2)
        return 0;
      else
        return n1 < n2 ? -1: 1;
    }

    private int compareStrings(String s1, String s2) {
      if(s1 == null && s2 == null)
        return 0;
      else if(s1 == null)
        return -1;
      else if(s2 == null)
        return 1;
      else
        return s1.compareTo(s2);
    }
  }

  /**
   * Ordering used for forCompanyHUE: wearer number first, then product code and size code, and
   * only then the type sequence. Lines of one wearer therefore stay together regardless of type.
   */
  private static class MyHUEInvoiceLineComparator implements Comparator {
    int[] invoiceLineSequences;

    MyHUEInvoiceLineComparator(int[] invoiceLineSequences) {
      this.invoiceLineSequences= new int[invoiceLineSequences.length];
      for(int i= 0; i < invoiceLineSequences.length; i++) {
        this.invoiceLineSequences[i]= invoiceLineSequences[i];
      }
    }

    public int compare(Object o1, Object o2) {
      InvoiceLine invoiceLine1= (InvoiceLine) o1;
      InvoiceLine invoiceLine2= (InvoiceLine) o2;
      if (invoiceLine1 instanceof InvoiceLineProduct && invoiceLine2 instanceof InvoiceLineProduct) {
        InvoiceLineProduct invoiceLineProduct1= (InvoiceLineProduct)invoiceLine1;
        InvoiceLineProduct invoiceLineProduct2= (InvoiceLineProduct)invoiceLine2;
        // A non-null wearer employment here must have a non-null wearer; unlike the default
        // comparator, there is no check for that.
        long wn1= invoiceLineProduct1.getWearerEmployment() == null ? 0 : invoiceLineProduct1.getWearerEmployment().getWearer().getWearerNumber();
        long wn2= invoiceLineProduct2.getWearerEmployment() == null ? 0 : invoiceLineProduct2.getWearerEmployment().getWearer().getWearerNumber();
        int compValue= compareNumbers(wn1, wn2);
        if(compValue != 0)
          return compValue;
      }
      if (invoiceLine1 instanceof InvoiceLineProduct && invoiceLine2 instanceof InvoiceLineProduct) {
        InvoiceLineProduct invoiceLineProduct1= (InvoiceLineProduct)invoiceLine1;
        InvoiceLineProduct invoiceLineProduct2= (InvoiceLineProduct)invoiceLine2;
        int compValue= compareStrings(invoiceLineProduct1.getProduct() != null ? invoiceLineProduct1.getProduct().getCode() : null,
                                      invoiceLineProduct2.getProduct() != null ? invoiceLineProduct2.getProduct().getCode() : null);
        if(compValue != 0)
          return compValue;
      }
      if (invoiceLine1 instanceof InvoiceLineProduct && invoiceLine2 instanceof InvoiceLineProduct) {
        InvoiceLineProduct invoiceLineProduct1= (InvoiceLineProduct)invoiceLine1;
        InvoiceLineProduct invoiceLineProduct2= (InvoiceLineProduct)invoiceLine2;
        int compValue= compareStrings(invoiceLineProduct1.getSizeDefinition() != null ? invoiceLineProduct1.getSizeDefinition().getCode() : null,
                                      invoiceLineProduct2.getSizeDefinition() != null ? invoiceLineProduct2.getSizeDefinition().getCode() : null);
        if(compValue != 0)
          return compValue;
      }
      int type1= invoiceLine1.getParentInvoiceLineType() == null ? invoiceLine1.getInvoiceLineType().getType(): invoiceLine1.getParentInvoiceLineType().getType();
      int type2= invoiceLine2.getParentInvoiceLineType() == null ? invoiceLine2.getInvoiceLineType().getType(): invoiceLine2.getParentInvoiceLineType().getType();
      int compValue= compareNumbers(invoiceLineSequences[type1], invoiceLineSequences[type2]);
      if(compValue != 0)
        return compValue;

      if(invoiceLine1.getParentInvoiceLineType() == null && invoiceLine2.getParentInvoiceLineType() != null)
        return -1;
      else if(invoiceLine1.getParentInvoiceLineType() != null && invoiceLine2.getParentInvoiceLineType() == null)
        return 1;

      return 0;
    }

    private int compareNumbers(long n1, long n2) {
      if(n1 == n2)
        return 0;
      else
        return n1 < n2 ? -1: 1;
    }

    private int compareStrings(String s1, String s2) {
      if(s1 == null && s2 == null)
        return 0;
      else if(s1 == null)
        return -1;
      else if(s2 == null)
        return 1;
      else
        return s1.compareTo(s2);
    }
  }

  /**
   * Generates soil tickets for every invoice on the route that lacks one, then stores the
   * route-control flags and commits. The sequence and session locks are released in finally on
   * every path, including the early returns, which skip the commit.
   */
  private void generateSoilTickets(ProxyCallbackProgressListener proxyPL, Transaction trans, RouteControl routeControl, boolean ascending, boolean routeList, boolean shouldComplete) throws ServerArchipelException {
    int noOfTickets;

    try{
      hasSoilTickets = false;

      // The lock is taken before the printed flag is reloaded, so two runs cannot both see "not
      // printed" and number tickets from the same sequence.
      PlantMgr.lockBUSequence(session.getCurrentBusinessUnit(), "SEQ_SOILTICKET");
      session.lock();

      showMessage(proxyPL, logProcessing, "\tGenerate Soil Tickets ");
      pdRouteControl.load(trans, routeControl);
      if (routeControl.isSoilTicketPrinted()) {
        showErrorMessage(proxyPL, logProcessing, "\t\tSoil tickets already printed.");
        return;
      }

      ArrayList invoices= pdInvoiceHeader.getInvoicesWithoutSWTicket(trans, routeControl.getID());
      if(invoices == null || invoices.size() == 0) {
        showWarningMessage(proxyPL, logProcessing, "\t\tNo invoice without soil ticket found.");
        return;
      }

      // This is set only once there are invoices to process. An early return leaves it false, and
      // it stays true even if every invoice yields zero tickets.
      hasSoilTickets = true;

      Iterator it= invoices.iterator();
      while(it.hasNext()) {
        InvoiceHeader invoiceHeader= (InvoiceHeader)it.next();
        noOfTickets= generateSoilTicketsOneInvoice(proxyPL, trans, routeControl, invoiceHeader);
        if (noOfTickets == 0)
          showMessage(proxyPL, logProcessing, "\t\tInvoice Header "+invoiceHeader.getInvoiceNumber() + " No soil lines found ");
      }

      // Mark soil tickets and route list as printed only when the job is to be completed.
      if(shouldComplete)
        routeControl.setSoilTicketPrinted(true);
      if(routeList && shouldComplete)
        routeControl.setRouteListPrinted(true);

      pdRouteControl.storeInfo(trans, routeControl);
      trans.commit();
    }
    finally{
      PlantMgr.unlockBUSequence(session.getCurrentBusinessUnit(), "SEQ_SOILTICKET");
      session.unlock();
    }
  }

	/**
	 * Returns whether the product group has a soil receiving department, and keeps track of it in
	 * the two maps: group to entries, and department to its distinct groups.
	 */
	private boolean checkProductGroup(ProxyCallbackProgressListener proxyPL, Transaction trans, ProductGroup pg, 
		HashMap pgKey, HashMap soilDepKey) throws ServerArchipelException
	{
		// The group was seen before. It is already in pgKey only if it has a soil receiving
		// department, so true is returned right away.
		if(pgKey.containsKey(pg)) return true;
		pdProductGroup.loadInfo(trans, pg);
		if(pg.getSoilReceivingPlantDepartment() != null)
		{
			// An empty list per group is what the caller looks up next to collect that group's
			// entries; groups without a soil department never get one.
			pgKey.put(pg, new ArrayList());
			if(!soilDepKey.containsKey(pg.getSoilReceivingPlantDepartment()))
				soilDepKey.put(pg.getSoilReceivingPlantDepartment(), new ArrayList());
			ArrayList al = (ArrayList) soilDepKey.get(pg.getSoilReceivingPlantDepartment());
			if(al != null && !al.contains(pg))
			{
				showDebugMessage(proxyPL, logProcessing, 4, "Add Product Group: " + pg.getCode() + " to " + pg.getSoilReceivingPlantDepartment().getID());
				al.add(pg);
			}
			return true;
		}
		return false;
	}

	
	/**
	 * Builds the soil tickets for one invoice and returns how many were created. With splitting
	 * on, there is one ticket for products with no soil department plus one per soil department;
	 * each is skipped when it has no lines.
	 */
	private int generateSoilTicketsOneInvoice(ProxyCallbackProgressListener proxyPL, Transaction trans, RouteControl routeControl, InvoiceHeader invoiceHeader) throws ServerArchipelException
	{
		ArrayList invoiceLines = pdInvoiceLine.getSoilCountInvLines(trans, invoiceHeader.getID());
		ArrayList soilPLPC = pdProductListPerCustomer.getSoilPLPC(trans, invoiceHeader.getCustomer(), invoiceHeader.getInvoiceDate());
		ArrayList loanLines = pdUnrelatedLoan.getCollectionForSoilTicket(trans, invoiceHeader.getCustomer().getID(), invoiceHeader.getInvoiceDate(), false);
		if(splitSoilTickets)
		{
			HashMap plpcPerPG = new HashMap();
			HashMap ulPerPG = new HashMap();
			
			// Each soil receiving department maps to the product groups whose entries make up its
			// ticket.
			HashMap pgPerSoilDep = new HashMap();
			
			if(soilPLPC != null)
			{
				Iterator it = soilPLPC.iterator();
				while(it.hasNext())
				{
					ProductListPerCustomer plpc = (ProductListPerCustomer)it.next();
					ProductGroup pg = plpc.getProduct().getProductGroup();
					//search the product group
					boolean hasSoilDep = checkProductGroup(proxyPL, trans, pg, plpcPerPG, pgPerSoilDep);
					if(hasSoilDep)
					{
						ArrayList al = (ArrayList) plpcPerPG.get(pg);
						if(al != null)
						{
							al.add(plpc);
							showDebugMessage(proxyPL, logProcessing, 5, "Add PLPC Product: " + plpc.getProduct().getCode() + " to " + pg.getCode());
							// Removing the entry here is what keeps it off the ticket for lines
							// without a soil department; every plpc that lands in a group list
							// must leave soilPLPC.
							it.remove();
						}
					}
				}
			}
			if(loanLines != null)
			{
				Iterator it = loanLines.iterator();
				while(it.hasNext())
				{
					UnrelatedLoan ul = (UnrelatedLoan)it.next();
					ProductGroup pg = ul.getProduct().getProductGroup();
					//search the product group
					boolean hasSoilDep = checkProductGroup(proxyPL, trans, pg, ulPerPG, pgPerSoilDep);
					if(hasSoilDep)
					{
						ArrayList al = (ArrayList) ulPerPG.get(pg);
						if(al != null)
						{
							al.add(ul);
							showDebugMessage(proxyPL, logProcessing, 5, "Add UL Product: " + ul.getProduct().getCode() + " to " + pg.getCode());
							it.remove();
						}
					}
				}
			}
			int noOfTickets = 0;
			showDebugMessage(proxyPL, logProcessing, 5, "Create soil ticket for no Soil Department");
			// The ticket for products whose group has no soil receiving department is built first,
			// from whatever is left in soilPLPC and loanLines after the loops above removed the
			// grouped entries.
			noOfTickets += generateOneSoilTicket(proxyPL, trans, routeControl, invoiceHeader, invoiceLines, soilPLPC, loanLines);
			Iterator itSoilDep = pgPerSoilDep.keySet().iterator();
			while(itSoilDep.hasNext())
			{
				PlantDepartment soilDep = (PlantDepartment)itSoilDep.next();
				// Department info is loaded only so the debug message below can show its code.
				if(DEBUG_LEVEL >= 3) pdPlantDepartment.loadInfo(trans, soilDep);
				showDebugMessage(proxyPL, logProcessing, 3, "Create soil ticket for Soil Department: " + soilDep.getCode());
				ArrayList mySoilPLPC = new ArrayList();
				ArrayList myLoanLines = new ArrayList();
				ArrayList pgs = (ArrayList) pgPerSoilDep.get(soilDep);
				Iterator itPg = pgs.iterator();
				while(itPg.hasNext())
				{
					ProductGroup pg = (ProductGroup)itPg.next();
					showDebugMessage(proxyPL, logProcessing, 4, "Product Group: " + pg.getCode());
					ArrayList listToAdd = (ArrayList) plpcPerPG.get(pg);
					if(listToAdd != null) mySoilPLPC.addAll(listToAdd);
					listToAdd = (ArrayList) ulPerPG.get(pg);
					if(listToAdd != null) myLoanLines.addAll((ArrayList) ulPerPG.get(pg));
				}
				// Every soil department ticket gets the same invoiceLines list, and
				// addLinesToSoilTicket removes the invoice lines it matches, so each invoice line
				// feeds at most one ticket, taken in the order the tickets are built.
				noOfTickets += generateOneSoilTicket(proxyPL, trans, routeControl, invoiceHeader, invoiceLines, mySoilPLPC, myLoanLines);
			}
			return noOfTickets;
		}
		else
		{
			return generateOneSoilTicket(proxyPL, trans, routeControl, invoiceHeader, invoiceLines, soilPLPC, loanLines);
		}
	}

	
	private int generateOneSoilTicket(ProxyCallbackProgressListener proxyPL, Transaction trans, RouteControl routeControl, InvoiceHeader invoiceHeader, ArrayList invoiceLines, ArrayList soilPLPC, ArrayList loanLines) throws ServerArchipelException
	{
		SoilTicket soilTicket = new SoilTicket();
		soilTicket.setCustomer(invoiceHeader.getCustomer());
		soilTicket.setStop(invoiceHeader.getStop());
		soilTicket.setRouteControl(routeControl);
		if(invoiceHeader.getRouteStop() != null)
			soilTicket.setRouteStopNumber(invoiceHeader.getRouteStop().getStopNumber());
		else soilTicket.setRouteStopNumber(0);
		soilTicket.setInvoiceNumber(invoiceHeader.getInvoiceNumber());
		soilTicket.setInvoiceDate(invoiceHeader.getInvoiceDate());
		soilTicket.setProcessBusinessUnit(invoiceHeader.getInvoiceBusinessUnit());
		// Count, import and export dates all start at the maximum date, which marks them as not
		// yet done.
		soilTicket.setCountDate(ABSUtil.getABSMaxDate());
		soilTicket.setImportDate(ABSUtil.getABSMaxDate());
		soilTicket.setExportDate(ABSUtil.getABSMaxDate());
		soilTicket.setEmployee(null);
		addLinesToSoilTicket(proxyPL, trans, soilTicket, invoiceLines, soilPLPC, loanLines, invoiceHeader.getCustomer().getID());
		// A ticket is only stored, and only counted in the return value, when at least one line
		// was added; otherwise 0 is returned and nothing is written.
		if(soilTicket.getAllSoilTicketsLines() != null && soilTicket.getAllSoilTicketsLines().size() != 0)
		{
			pdSoilTicket.create(trans, soilTicket);
			showMessage(proxyPL, logProcessing, "\t\tInvoice Header " + invoiceHeader.getInvoiceNumber() + 
				" Create soil ticket " + soilTicket.getSoilTicketNumber());
			// Bag tags are only created when the copy setting is 1; the count comes from the route
			// stop's soil tickets, and no route stop means no tags.
			if(soilTicketCopySystemSetting == 1)
			{
				int noOfCopies = 0;
				pdStop.loadInfo(trans, invoiceHeader.getStop());
				if(invoiceHeader.getStop().getRouteStop() != null)
				{
					RouteStop rs = new RouteStop(invoiceHeader.getStop().getRouteStop().getID());
					pdRouteStop.loadInfo(trans, rs);
					noOfCopies = rs.getSoilTickets();
				}
				for(int i = 1; i <= noOfCopies; i++)
				{
					SoilBagTag soilBagTag = new SoilBagTag();
					soilBagTag.setSoilTicket(soilTicket);
					// Bag tag number is the ticket number followed by a two-digit copy index, so
					// ticket 4711 gives tags 471101, 471102 and so on. Indexes of 10 and above are
					// appended as they are, so 4711 with copy 10 gives 471110; at 100 copies the
					// tag gets three digits.
					String soilBagTagNumber = soilTicket.getSoilTicketNumber() + "" + ((i < 10) ? "0" + (i) : (i));
					soilBagTag.setSoilBagTagNumber(Long.parseLong(soilBagTagNumber));
					soilBagTag.setStatus(0);
					pdSoilBagTag.create(trans, soilBagTag);
				}
			}
			return 1;
		}
		return 0;
	}

	private void addLinesToSoilTicket(ProxyCallbackProgressListener proxyPL, Transaction trans, SoilTicket soilTicket, ArrayList invoiceLines, ArrayList soilPLPC, ArrayList loanLines, long custID) throws ServerArchipelException
	{
		if(invoiceLines == null) invoiceLines = new ArrayList();
		if(soilPLPC == null) soilPLPC = new ArrayList();
		soilTicket.setAllSoilTicketsLines(new ArrayList());
		pdRoute.loadInfo(trans, soilTicket.getRouteControl().getRoute());
		// process all soil plpcs with size code <> *
		Iterator itSoilPLPC = soilPLPC.iterator();
		while(itSoilPLPC.hasNext())
		{
			ProductListPerCustomer plpc = (ProductListPerCustomer) itSoilPLPC.next();
			if(plpc.getSizeDefinition().getID() == pdProductListPerCustomer.getSpecialSizeID()) continue;
			showDebugMessage(proxyPL, logProcessing, 4, "Product plpc: " + plpc.getProduct().getCode());
			SoilTicketLine stl = new SoilTicketLine(-1L);
			stl.setProduct(plpc.getProduct());
			stl.setSizeDefinition(plpc.getSizeDefinition());
			stl.setFinishingMethod(plpc.getFinishingMethod());
			stl.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
			stl.setUnrelatedLoan(false);
			if(plpc.getAutoSoil() != 0)
			{
				int autoSoilQty = pdAutoSoilQuantity.getQtyForPlpcAndDay(trans, plpc.getID(), soilTicket.getRouteControl().getRoute().getDrivingDay().getID());
				// A lookup result of -1 is stored as an auto soil quantity of 0.
				if(autoSoilQty == -1) autoSoilQty = 0;
				stl.setAutoSoilQuantity(autoSoilQty);
				stl.setCountKeyPad(autoSoilQty);
			}
			else stl.setAutoSoilQuantity(-999);
			//search and assign inventory qty
			boolean firstFound = true;
			Iterator itInvLines = invoiceLines.iterator();
			if(invoiceLines.size() > 0)
			{
				while(itInvLines.hasNext())
				{
					InvoiceLineProduct prodInvoiceLine = (InvoiceLineProduct)itInvLines.next();
					if(prodInvoiceLine.getProduct().getID() ==  stl.getProduct().getID() 
						&& prodInvoiceLine.getSizeDefinition().getID() ==  stl.getSizeDefinition().getID() 
						&& prodInvoiceLine.getFinishingMethod().getID() ==  stl.getFinishingMethod().getID())
					{
						if(firstFound){ stl.setInvoiceLineNumber(prodInvoiceLine.getLineNumber()); firstFound = false; }
						stl.setInventory(stl.getInventory() + (int) prodInvoiceLine.getInventoryQty());
						// Matched invoice lines are removed so that later plpcs, the star-size
						// pass and the other soil tickets built from this list never count the
						// same inventory twice.
						itInvLines.remove();
					}
				}
			}
			else
			{
				if(plpc.getProduct().getTypeOfMerchandise() ==  2)
				{
					stl.setInventory(0);
				}
				else
				{
					stl.setInventory(pdProductListPerCustomer.getCirculatingInventory(trans, 
						custID, -1L, new Date(System.currentTimeMillis()),
						plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), false));
				}
			}
			stl.setDbFlag('I');
			soilTicket.getAllSoilTicketsLines().add(stl);
			// The plpc is removed after its line is built, so the star-size pass below only sees
			// plpcs with the special size.
			itSoilPLPC.remove();
		}
		//process plpcs with size * ( do one ticket line for each size on invoice)
		SoilTicketLine stl = null;
		itSoilPLPC = soilPLPC.iterator();
		while(itSoilPLPC.hasNext())
		{
			ProductListPerCustomer plpc = (ProductListPerCustomer) itSoilPLPC.next();
			// This check is a guard; after the first pass only special-size entries should remain.
			if(plpc.getSizeDefinition().getID() != pdProductListPerCustomer.getSpecialSizeID())
			{
				itSoilPLPC.remove();
				continue;
			}
			showDebugMessage(proxyPL, logProcessing, 4, "Product plpc *: " + plpc.getProduct().getCode());
			boolean firstFound = true;
			Iterator itInvLines = invoiceLines.iterator();
			if(invoiceLines.size() > 0)
			{
				while(itInvLines.hasNext())
				{
					InvoiceLineProduct prodInvoiceLine = (InvoiceLineProduct)itInvLines.next();
					if(prodInvoiceLine.getProduct().getID() ==  plpc.getProduct().getID() 
						&& prodInvoiceLine.getFinishingMethod().getID() ==  plpc.getFinishingMethod().getID())
					{
						// A new line is started when none is open, or when the invoice line has a
						// different, non-zero size; invoice lines with size 0 are added to the
						// line already open.
						if(stl == null
							|| (prodInvoiceLine.getSizeDefinition().getID() !=  stl.getSizeDefinition().getID() 
								&& prodInvoiceLine.getSizeDefinition().getID() !=  0L))
						{
							if(stl != null)
							{
								stl.setDbFlag('I');
								soilTicket.getAllSoilTicketsLines().add(stl);
							}
							stl = new SoilTicketLine(-1L);
							stl.setProduct(plpc.getProduct());
							stl.setSizeDefinition(prodInvoiceLine.getSizeDefinition());
							stl.setFinishingMethod(plpc.getFinishingMethod());
							stl.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
							stl.setUnrelatedLoan(false);
							if(plpc.getAutoSoil() != 0)
							{
								int autoSoilQty = pdAutoSoilQuantity.getQtyForPlpcAndDay(trans, plpc.getID(), soilTicket.getRouteControl().getRoute().getDrivingDay().getID());
								if(autoSoilQty == -1) autoSoilQty = 0;
								stl.setAutoSoilQuantity(autoSoilQty);
								stl.setCountKeyPad(autoSoilQty);
							}
							else stl.setAutoSoilQuantity(-999);
							
							firstFound = true;
						}
						
						if(firstFound) { stl.setInvoiceLineNumber(prodInvoiceLine.getLineNumber()); firstFound = false; }
						stl.setInventory(stl.getInventory() + (int) prodInvoiceLine.getInventoryQty());
						itInvLines.remove();
					}
				}
			}
			else
			{
				if(stl == null)
				{
					stl = new SoilTicketLine(-1L);
					stl.setProduct(plpc.getProduct());
					stl.setSizeDefinition(plpc.getSizeDefinition());
					stl.setFinishingMethod(plpc.getFinishingMethod());
					stl.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
					stl.setUnrelatedLoan(false);
					if(plpc.getAutoSoil() != 0)
					{
						int autoSoilQty = pdAutoSoilQuantity.getQtyForPlpcAndDay(trans, plpc.getID(), soilTicket.getRouteControl().getRoute().getDrivingDay().getID());
						if(autoSoilQty == -1) autoSoilQty = 0;
						stl.setAutoSoilQuantity(autoSoilQty);
						stl.setCountKeyPad(autoSoilQty);
					}
					else stl.setAutoSoilQuantity(-999);
				}
				
				if(plpc.getProduct().getTypeOfMerchandise() ==  2)
				{
					stl.setInventory(0);
				}
				else
				{
					stl.setInventory(pdProductListPerCustomer.getCirculatingInventory(trans, 
						custID, -1L, new Date(System.currentTimeMillis()),
						plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), false));
				}
			}
			
			// Any line still open is closed when its plpc is finished, so lines never carry over
			// from one star-size plpc to the next.
			if(stl != null)
			{
				stl.setDbFlag('I');
				soilTicket.getAllSoilTicketsLines().add(stl);
				stl = null;
			}
			
			itSoilPLPC.remove();
		}
		
		//process unrelated loans
		if(loanLines != null && loanLines.size() != 0)
		{
			Iterator itLoans = loanLines.iterator();
			while(itLoans.hasNext())
			{
				UnrelatedLoan ul = (UnrelatedLoan)itLoans.next();
				ArrayList prodFinMeths = pdProductFinishingMethod.loadAll(trans, ul.getProduct().getID());
				if(prodFinMeths != null && prodFinMeths.size() != 0)
				{
					showDebugMessage(proxyPL, logProcessing, 4, "Product ul: " + ul.getProduct().getCode());
					stl = new SoilTicketLine(-1L);
					stl.setProduct(ul.getProduct());
					stl.setSizeDefinition(ul.getSizeDefinition());
					// Loan lines use the product's first finishing method; a product without any
					// gets no line and an error is logged.
					stl.setFinishingMethod((FinishingMethod)prodFinMeths.get(0));
					stl.setDelayedEvenExchange(0);
					stl.setInventory(ul.getDeliveredQty());
					stl.setUnrelatedLoan(true);
					stl.setDbFlag('I');
					soilTicket.getAllSoilTicketsLines().add(stl);
				}
				else
				{
					showErrorMessage(proxyPL, logProcessing, "\t\tProduct without finishing methods");
				}
			}	
		}
	}

	private void exportSoilTickets(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, RouteControl routeControl) throws ServerArchipelException
	{
		ExportSoilTicket exportST = new ExportSoilTicket(session);
		exportST.exportSoilTicketsFromRouteControl(proxyPL, logProcessing, trans, routeControl);
	}

	private TaxGroup getTaxGroup(Transaction trans, Customer customer, int per, long id) throws ServerArchipelException
	{
		// A tax group is returned only when invoice line type 18 is defined and the customer is
		// taxable. With "US" the customer's country is used, otherwise taxableCountry; when
		// taxableCountry is null, null is returned.
		if(!isInvoiceLineTypeDefined(18)) return null;
		if(!customer.isTaxable()) return null;
		if(taxDefinition.equals("US"))
			return pdTaxGroup.getRelatedTaxGroup(per, trans, id, customer.getCountry().getID());
		else if(taxableCountry != null)
			return pdTaxGroup.getRelatedTaxGroup(per, trans, id, taxableCountry.getID());
		return null;
	}

	protected void createInvoiceHeaderAndLines(Transaction trans,
			InvoiceHeader invoiceHeader, String spCode,
			ProxyCallbackProgressListener proxyPL)
			throws ServerArchipelException {
		Iterator it;
		double amount, amountNoVat;

		// updateLineNumbers returns the summed line amount. That sum becomes the invoice total,
		// rounded to the currency's invoice decimals.
		amount = this.updateLineNumbers(invoiceHeader.getInvoiceLines(),
				invoiceHeader.getCurrency().getInvoiceAmountDecimals(), spCode);

		amount = ABSUtil.round(amount, invoiceHeader.getCurrency()
				.getInvoiceAmountDecimals());
		// The second pass sums only lines marked extend, leaving out line types 14 and 18, to get
		// the total excluding VAT.
		it = invoiceHeader.getInvoiceLines().iterator();
		amountNoVat = 0.00;
		while (it.hasNext()) {
			InvoiceLine invoiceLine = (InvoiceLine) it.next();
			if (invoiceLine.isExtend()) {
				// line types 14 and 18 are excluded from the amount without VAT
				if (invoiceLine.getInvoiceLineType().getID() != 14L
						&& invoiceLine.getInvoiceLineType().getID() != 18L) {
					amountNoVat += invoiceLine.getAmount();
				}
			}
		}

		// The raw sum is rounded once rather than each line. For example, with 2 decimals, 10.004
		// + 5.003 = 15.007 is stored as 15.01.
		amountNoVat = ABSUtil.round(amountNoVat, invoiceHeader.getCurrency()
				.getInvoiceAmountDecimals());
		invoiceHeader.setTotalAmountExclVAT(amountNoVat);

		// The header is stored with invoice number -999. This method never assigns a real invoice
		// number.
		invoiceHeader.setInvoiceNumber(-999L);
		
		// Pre-billed and pay-this both get the rounded total first. roundEUAmounts may then adjust
		// the amounts when roundTotalAmntInvoice is above zero.
		invoiceHeader.setPreBilledAmount(amount);
		invoiceHeader.setPayThisAmount(amount);
		// For customers with payment method 1, the full amount is recorded as already collected in
		// cash.
		if (invoiceHeader.getCustomer().getPaymentMethod() == 1)
			invoiceHeader.setCashCollected(amount);
		if (roundTotalAmntInvoice > 0)
			invoiceHeader.roundEUAmounts(roundTotalAmntInvoice);
		// The header is persisted in this transaction before any of its lines.
		this.pdInvoiceHeader.create(trans, invoiceHeader);

		it = invoiceHeader.getInvoiceLines().iterator();
		String message = null;
		while (it.hasNext()) {
			InvoiceLine invLine = (InvoiceLine) it.next();
			// The purchase order lookup runs only when the contract uses POs and the line type
			// asks for the check.
			if (hasContractPO) {
				if (invLine.getInvoiceLineType().isIncludePOCheck()) {
					int ret = getPurchaseOrder(trans, invLine);
					switch (ret) {
					case 1:
						message = "Warning: Used up but continuing";
						break;
					case 2:
						message = "Error: no PO found";
						break;
					case 3:
						message = "Error: PO is expired";
						break;
					case 4:
						message = "Error: PO is used up";
						break;
					case 5:
						message = "Error: Others see log";
					default:
						break;
					}
					// A return of 1 is only a warning, so the line keeps its PO. Any higher code
					// logs the reason and detaches the PO and PO line.
					if (ret > 1) {

						showDebugMessage(
								proxyPL,
								this.logProcessing,
								3,
								"Get PurchaseOrder for invoice line "
										+ invLine.getCode()
										+ (invLine instanceof InvoiceLineProduct
												&& ((InvoiceLineProduct) invLine)
														.getSizeDefinition() != null
												&& ((InvoiceLineProduct) invLine)
														.getFinishingMethod() != null ? ", size = "
												+ ((InvoiceLineProduct) invLine)
														.getSizeDefinition()
														.getCode()
												+ ", FM = "
												+ ((InvoiceLineProduct) invLine)
														.getFinishingMethod()
														.getCode()
												: "")
										+ ", lineType = "
										+ invLine.getInvoiceLineType()
												.getFactoryDescription()
										+ ", lineSubType = "
										+ invLine.getInvoiceLineSubType()
										+ ": " + message);
						invLine.setContractPO(null);
						invLine.setContractPOLine(null);
					} else {
						// A PO line whose price differs from the invoice line price is detached,
						// together with its PO, after logging.
						if (invLine.getContractPOLine() != null) {
							loadContractPOLineFromList(trans, invLine
									.getContractPOLine());
							if (Double.valueOf(invLine.getContractPOLine()
									.getPrice()) != null
									&& invLine.getContractPOLine().getPrice() != invLine
											.getPrice()) {
								showDebugMessage(
										proxyPL,
										this.logProcessing,
										3,
										res.getString("msgErrorPricePOL") 
												+ " " + invLine.getCode()
												+ (invLine instanceof InvoiceLineProduct
														&& ((InvoiceLineProduct) invLine)
																.getSizeDefinition() != null
														&& ((InvoiceLineProduct) invLine)
																.getFinishingMethod() != null ? ", size = "
														+ ((InvoiceLineProduct) invLine)
																.getSizeDefinition()
																.getCode()
														+ ", FM = "
														+ ((InvoiceLineProduct) invLine)
																.getFinishingMethod()
																.getCode()
														: "")
												+ ", lineType = "
												+ invLine
														.getInvoiceLineType()
														.getFactoryDescription()
												+ ", lineSubType = "
												+ invLine
														.getInvoiceLineSubType());
								invLine.setContractPO(null);
								invLine.setContractPOLine(null);
							}
						}
					}
				}
			}
			// Every line is created, whether or not its PO was removed above.
			this.pdInvoiceLine.create(trans, invLine);
		}
	}

	/**
	 * Groups the work orders by invoicing business unit and then by customer, and builds one sales
	 * note invoice per pair. Early exits return the invoices built so far, which may be an empty
	 * list.
	 */
	public ArrayList generateSalesNotesDirectUSInvoices(CallbackObject pl,
			ArrayList workOrders, Date myDate, String calledFromDialog)
			throws ServerArchipelException {

		Transaction trans = null;
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(
				pl);
		System.currentTimeMillis();
		// Reset on each run because the finally block reports this count.
		this.testCount = 0;
		long absLogProcessJobID = -1;
		ArrayList invoices = new ArrayList();
		try {
			proxyPL.startProcess();
			trans = TransactionManager.getInstance().getTransaction(
					this.session);
			// A process job is created only when the log destination is 0 or above and not 1.
			// Otherwise the job ID stays -1.
			if (this.settingLogDestination > -1 && this.settingLogDestination != ScheduledProcessLogFile.LOG_DESTINATION_FILE){
				long workstation_id = (this.session.getWorkstation() != null) ? this.session
						.getWorkstation().getID()
						: -1;
				long systemUser_ID = (this.session
						.getSysUserProfile() != null) ? this.session
						.getSysUserProfile().getID() : -1;
				AbsLogProcessJob absLogProcessJob = AppServer
						.getInstance().createAbsLogProcessJobObject(
								calledFromDialog,
								this.session.getCurrentBusinessUnit()
										.getPlant().getID(),
								workstation_id, systemUser_ID);
				if (absLogProcessJob != null)
					absLogProcessJobID = absLogProcessJob.getID();
			}
			this.logProcessing = this
					.createLogFileForInvoice(
							PROCESSING_FILE_NAME_SALES_NOTE,
							absLogProcessJobID);
			this.logProcessing.addMessageLine("Invoice Business Unit "
					+ this.session.getCurrentBusinessUnit());
			this.pdPlant.loadInfo(trans, this.session.getCurrentBusinessUnit()
					.getPlant());
			this.plantLanguage = this.session.getCurrentBusinessUnit()
					.getPlant().getLanguage();
			// Returns from here on still pass through the finally block, which releases the
			// transaction and closes the log file.
			if (!retrievePlantInvoiceLineTypes(proxyPL, trans)) {
				return invoices;
			}
			if (workOrders == null || workOrders.size() == 0) {

				showErrorMessage(proxyPL, this.logProcessing,
						"No Sales note selected !");
				return invoices;
			}
			// Line type 5 must exist for the plant, or no sales invoice can be built.
			if (!isInvoiceLineTypeDefined(5)) {
				showErrorMessage(proxyPL, this.logProcessing,
						"Sales invoice line type not defined per plant!");
				return invoices;
			}
			// Loads the invoice status with type IN and code 1 before any invoice is created.
			statusInvoice = new Status();
			statusInvoice.setStatusType("IN");
			statusInvoice
					.setCode("1");

			pdStatus.loadByUniqueIndex(trans, statusInvoice);
			HashMap workOrdersPerCustomerAndBU = new HashMap();
			Iterator itWO = workOrders.iterator();

			// group the work orders by invoicing business unit, then by customer
			while (itWO.hasNext()) {
				// A failure for one work order, such as a changed timestamp, is logged and skips
				// only that work order.
				try {
					WorkOrder workOrder = (WorkOrder) itWO.next();
					this.pdWorkOrder.checkTimestamp(trans, workOrder);
					// Work orders without an invoicing business unit fall back to the session's
					// current business unit.
					BusinessUnit bu = workOrder.getInvoiceBusinessUnit() != null ? workOrder
							.getInvoiceBusinessUnit()
							: session.getCurrentBusinessUnit();
					HashMap workOrdersPerCustomer = (HashMap) workOrdersPerCustomerAndBU
							.get(bu);
					if (workOrdersPerCustomer == null) {
						workOrdersPerCustomer = new HashMap();
						// Business unit details are loaded only the first time that unit is seen.
						this.pdBusinessUnit.loadInfo(trans, bu);
					}
					// Work orders without a customer are left out. Their business unit is still
					// registered, possibly with an empty customer map.
					if (workOrder.getCustomer() != null) {
						ArrayList custWorkOrders = (ArrayList) workOrdersPerCustomer
								.get(workOrder.getCustomer());
						if (custWorkOrders == null)
							custWorkOrders = new ArrayList();
						custWorkOrders.add(workOrder);
						workOrdersPerCustomer.put(workOrder.getCustomer(),
								custWorkOrders);
					}
					workOrdersPerCustomerAndBU.put(bu, workOrdersPerCustomer);
				} catch (Exception e) {
					ExceptionHandlerServer.handleWithLogOnly(e,
							"Workorder timestamp already changed. Reload it again !"
									+ e.getMessage());
				}
			}
			if (workOrdersPerCustomerAndBU == null
					|| workOrdersPerCustomerAndBU.size() == 0) {
				showErrorMessage(proxyPL, this.logProcessing,
						"No Customer selected !");
				return invoices;
			}

			// The progress bar is sized by the number of business units.
			proxyPL.setNoOfUnitsBar(workOrdersPerCustomerAndBU.keySet().size());
			Iterator itCustomerAndBU = workOrdersPerCustomerAndBU.keySet()
					.iterator();
			while (itCustomerAndBU.hasNext()) {
				BusinessUnit bu = (BusinessUnit) itCustomerAndBU.next();
				HashMap workOrdersPerCustomer = (HashMap) workOrdersPerCustomerAndBU
						.get(bu);
				Iterator itCustomer = workOrdersPerCustomer.keySet().iterator();
				while (itCustomer.hasNext()) {
					Customer customer = (Customer) itCustomer.next();
					ArrayList wos = (ArrayList) workOrdersPerCustomer
							.get(customer);
					invoices.add(createSalesNoteInvoice(proxyPL, trans,
							customer, wos, myDate, bu));
					proxyPL.incrementBar();

				}

			}
		} catch (ProcessCancelledException pce) {
			// Only cancellation rolls back explicitly. The other catch blocks log the error and
			// leave the transaction to be released in finally.
			if (trans != null)
				trans.rollback();
			return invoices;
		} catch (SeqNextValFailure snvfe) {
			this.showErrorMessage(proxyPL, logProcessing, snvfe.getMessage());
			return invoices;
		} catch (Exception ex) {
			this.showErrorMessage(proxyPL, logProcessing,
					"ERROR " + ex.getMessage());
			ExceptionHandlerServer.handleWithLogOnly(ex, "Generate Invoices");
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
			proxyPL.endProcess(this.session);
			// Cleared so the next run reloads the plant's invoice line types.
			this.plantInvoiceLineTypes = null;
			try {
				if (this.logProcessing != null) {
					this.logProcessing
							.addMessageLinePlusNewLine("No Of Customers processed: "
									+ this.testCount);
					this.logProcessing.end();
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex,
						"Generate Invoices");
			}
		}
		return invoices;
	}

  private InvoiceHeader createSalesNoteInvoice(ProxyCallbackProgressListener proxyPL, Transaction trans,Customer customer,ArrayList workOrders,Date myDate,BusinessUnit bu) throws ServerArchipelException {
        java.sql.Date invoiceDate = myDate;
        testCount++;
        pdCustomer.loadInfo(trans,customer);
        pdCustomer.loadCustomerInfoForInvoice(trans,customer);
        if (customer.getDebtor().getCustomerBillingInfo() != null)
            pdPaymentTerms.loadInfo(trans,customer.getDebtor().getCustomerBillingInfo().getPaymentTerms());
        actionsAfterSwitchingCustomer(proxyPL,logProcessing,customer);
        customer.setAllSpecialCharges(pdCustomerSpecialCharge.loadAll(trans, customer.getID(),false,false,false,true));
        customer.setInvoiceComment(pdCustomerBillingComment.loadInvoiceComment(trans, customer.getID()));
        customer.setGarmentDeliveryDays(pdCustomer.getAllDeliveryDays(trans, customer.getID(), 2));
        customer.setLinenDeliveryDays(pdCustomer.getAllDeliveryDays(trans, customer.getID(), 1));
        showDebugMessage(proxyPL,logProcessing,6,"Customer GARMENT DELIVERY DAYS=" + customer.getGarmentDeliveryDays());
        showDebugMessage(proxyPL,logProcessing,6,"Customer LINNEN DELIVERY DAYS=" + customer.getLinenDeliveryDays());
        SelectionCriteria sc = new SelectionCriteria();
        // Selects the frequency whose invoiceFrequencyNumber is 0. Only the first match is used.
        // With no match, no invoice is made.
        sc.addCondition("invoiceFrequencyNumber", 1, Integer.valueOf(0), 9);
        ArrayList invFreq = pdInvoiceFrequency.getCollection(trans, sc);
        if (invFreq == null || invFreq.size() == 0) {
            showErrorMessage(proxyPL, logProcessing, "Direct invoice frequency not found !");
            return null;
        }
        InvoiceFrequency directInvoiceFrequency = (InvoiceFrequency)invFreq.get(0);
        // Locks the customer row for the rest of the transaction before the header is built, so
        // concurrent runs cannot invoice the same customer at once.
        pdCustomer.lockAndGetUpdateInfo(trans, customer);
        if (customer.getStates() != null)
            pdStates.loadInfo(trans, customer.getStates());
        if (customer.getCityTaxAuthority() != null)
            pdCityCounty.load(trans,customer.getCityTaxAuthority());
        if (customer.getCountyTaxAuthority() != null)
            pdCityCounty.load(trans,customer.getCountyTaxAuthority());
        // A useBillToAddress value of 1 invoices to the visit address. Any other value uses the
        // debtor's invoice address.
        InvoiceHeader invoiceHeader = createInvoiceHeader(trans, customer, useBillToAddress == 1? customer.getVisitAddress():customer.getDebtor().getInvoiceAddress(), directInvoiceFrequency, null, null,null, bu, 4,invoiceDate, invoiceDate, invoiceDate, null, null, null);

        boolean existsAnotherInvoice = false;
        long existingIHNr = -1;
        if (!deliveryDaysUS) {
            // Only one direct invoice per customer and business unit per calendar week. The check
            // uses the week around the invoice date. When deliveryDaysUS is set, the check is
            // skipped and several invoices per week are allowed.
            existingIHNr = pdInvoiceHeader.existsGeneratedInvoice(trans,customer.getID(), bu.getID(),ABSUtil.getDateFirstDayOfWeek(invoiceHeader.getInvoiceDate()),ABSUtil.getDateLastDayOfWeek(invoiceHeader.getInvoiceDate()));
            existsAnotherInvoice = existingIHNr > -1;
        }
        if (existsAnotherInvoice) {
            showDebugMessage(proxyPL, logProcessing, 2, "Another invoice ( " + existingIHNr + ") found this week for customer " + customer.getNumber());
            return null;
        }
        // Special charges are reloaded only when line type 16 is configured. Otherwise they are
        // cleared, so no special charge amounts are built for this invoice.
        if (isInvoiceLineTypeDefined(16))
            customer.setAllSpecialCharges(pdCustomerSpecialCharge.loadAll(trans, customer.getID(),false,false,false,true));
        else
            customer.setAllSpecialCharges(null);
        java.util.Hashtable custSpecChargeAmounts = initSpecialChargesAmounts(customer, invoiceHeader.getInvoiceDate());
        // The array is indexed by invoice line type. Index 5 feeds the sales lines below.
        java.util.ArrayList[] invLineTypeCustSpecCharges = new java.util.ArrayList[33];
        initInvLineTypeSpecialCharges(invLineTypeCustSpecCharges,customer);

        // Get Sales and Credit Note lines
        ArrayList salesAndCreditNotesLines = pdWorkOrderLine.getLinesToInvoiceForSalesCreditNotes(trans, bu, customer, workOrders,settingEmblemsOnSalesNote == 1);
        if (salesAndCreditNotesLines == null || salesAndCreditNotesLines.size()<=0) {
            showErrorMessage(proxyPL, logProcessing, "No invoice generated for customer " + customer.getNumber() + "; no proper sales/credit note line found among selected notes");
            return null;
        }
        int lastLineNumber = 0;
        invoiceHeader.setInvoiceLines(new ArrayList());
        ArrayList salesAndCreditNotesInvoiced = new ArrayList();
        lastLineNumber = createSALESInvoiceLinesFromWO(proxyPL, trans, customer, invoiceHeader, salesAndCreditNotesLines,invLineTypeCustSpecCharges[5],custSpecChargeAmounts,lastLineNumber, salesAndCreditNotesInvoiced,false);

        // Relink the invoiced work order lines with the original sales/credit note lines
        relinkWorkOrderLines(salesAndCreditNotesInvoiced, salesAndCreditNotesLines);
        // create stock transactions for sales notes
        createStockTransactionsForSalesNotes(trans, salesAndCreditNotesInvoiced, myDate);
        lastLineNumber = addTaxGroupLines(trans, customer, invoiceHeader, lastLineNumber);
        if (invoiceHeader.getInvoiceLines().size() > 0) {
            // Header and lines are only persisted when at least one line exists. With no lines,
            // nothing is written and the header is still returned.
            createInvoiceHeaderAndLines(trans, invoiceHeader,null, proxyPL);
            // update all WorkOrderLinen objects in salesAndCreditNotesInvoiced to be set as invoiced
            pdWorkOrder.setLinesToInvoiced(trans,salesAndCreditNotesInvoiced, invoiceHeader);
            // The invoice number is assigned after the header is stored, using the consignment
            // sequence prefix. The progress messages and addProcessedObject read it afterwards.
            pdInvoiceHeader.updateInvoiceNumber(trans, invoiceHeader,"SEQ_CONSIGNMENT_");
            showMessage(proxyPL, logProcessing, "Generated invoice: " + invoiceHeader.getInvoiceNumber() + " Customer " + customer.getNumber());
            for (java.util.Iterator it = workOrders.iterator(); it.hasNext();) {
                WorkOrder wo = (WorkOrder)it.next();
                showMessage(proxyPL, logProcessing, (wo.getOrigin() == 6? "Sales note: " : "Credit note: ") + wo.getWorkOrderNumber());
            }
            // The lines are released once saved, so the returned header carries no line list.
            invoiceHeader.setInvoiceLines(null);
            proxyPL.addProcessedObject(invoiceHeader.getInvoiceNumber());
        }
        else  {
            showWarningMessage(proxyPL, logProcessing,"\tNothing found to invoice");
        }
        // The commit covers the customer lock, header and lines, stock transactions and invoiced
        // flags together. The early returns above exit without committing.
        trans.commit();
        return invoiceHeader;

    }

    // Only for WMU: the replacement price is reduced when the garment was inactivated more than 90 days after activation
    protected boolean reduceReplacementPrice(WearerInventory wInv) {
        if (!forCompanyWMU)
            return false;
        // The garment must be inactive strictly after activation plus 90 days. For example,
        // activation on day 0 and inactivation on day 90 gives false, while day 91 gives true.
        if (ABSUtil.compareSQLDates(wInv.getDateInActive(), ABSUtil.getDatePlusDays(wInv.getDateActive(),90)) <= 0)
            return false;
        return true;
    }

    /**
     * Null or empty lists are ignored. Every entry is set to the same status.
     */
    private void setStatusForLastRHLines(ArrayList lastRHs, int status) {
        if (lastRHs != null && lastRHs.size() > 0) {
            Iterator it = lastRHs.iterator();
            while (it.hasNext()) {
                RepairHistory lastRH = (RepairHistory) it.next();
                lastRH.setStatus(status);
            }
        }
    }

    private int createEasyCareLines(ProxyCallbackProgressListener proxyPL, Transaction trans, Customer customer,ProductListPerCustomer plpc,InvoiceHeader invoiceHeader,int lastLineNumber,ArrayList specialCharges,Hashtable custSpecChargeAmounts) throws ServerArchipelException {
        // A breakdown of 0 gives one line per product, size and finishing method with the total
        // circulating quantity. Otherwise there is one line per wearer employment.
        if (customer.getInvWearerBreakdown()== 0)  {
            int invInCirc = 0;
            // Only merchandise type 2 is counted. For other types, no easycare line is created.
            if (plpc.getProduct().getTypeOfMerchandise() == 2) {
                // Insurance method 1 passes false for the flag. Every other method passes true.
                // The same rule applies in the per-wearer branch.
                if (invoiceInsuranceMethod == 1)
                    invInCirc = pdWearerInventory.getInventoryForCustomerProductSizeFM(trans, customer.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(),  plpc.getFinishingMethod().getID(),invoiceHeader.getInvoiceDate(), false,false);
                else
                    invInCirc = pdWearerInventory.getInventoryForCustomerProductSizeFM(trans, customer.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(),  plpc.getFinishingMethod().getID(),invoiceHeader.getInvoiceDate(), true,false);
            }
            // A zero quantity creates no line, and lastLineNumber is returned unchanged.
            if (invInCirc != 0) {
                showDebugMessage(proxyPL, logProcessing, 3, "Create easycare line, qty =" + invInCirc);
                lastLineNumber = createInsuranceLine_PricePerCustomer(proxyPL, trans, invInCirc, customer, invoiceHeader,specialCharges, custSpecChargeAmounts, lastLineNumber, plpc);
            }
        }
        else {

            ArrayList arResult = null;
            if (plpc.getProduct().getTypeOfMerchandise() == 2) {
                if (invoiceInsuranceMethod == 1)
                      arResult = pdWearerInventory.getInventoryForCustomerProductSizeFM(trans, customer.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), invoiceHeader.getInvoiceDate(), false);
                else
                    arResult = pdWearerInventory.getInventoryForCustomerProductSizeFM(trans, customer.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), invoiceHeader.getInvoiceDate(), true);

            }
            if (arResult != null && arResult.size() > 0) {
                for (int i = 0; i <arResult.size();i++) {
                    WearerInventory winv = (WearerInventory)arResult.get(i);
                    if (winv.getCircInventory() != 0) {
                        showDebugMessage(proxyPL, logProcessing, 3, "Create easycare line, qty =" + winv.getCircInventory());
                        lastLineNumber = createInsuranceLine_PricePerCustomer(proxyPL, trans, winv.getCircInventory(), customer, invoiceHeader,specialCharges, custSpecChargeAmounts, lastLineNumber, plpc,winv.getWearerEmployment());
                    }
                }
            }
        }
        return lastLineNumber;
    }

    /**
     * Sums the billed quantity of lines marked extend only. Other lines are ignored, and an empty
     * line list gives 0.
     */
    private double calculateQtyInvoiced (InvoiceHeader invoiceHeader) {
        return invoiceHeader.getInvoiceLines().stream().filter(t->((InvoiceLine)t).isExtend()).mapToDouble(t->((InvoiceLine)t).getBilledQty()).sum();
    }
}
