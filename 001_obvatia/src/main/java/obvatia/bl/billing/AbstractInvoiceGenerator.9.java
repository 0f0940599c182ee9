package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.ContractPurchaseOrderLine;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.Status;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.RepairHistory;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDTaxDefinition;
import obvatia.dal.customer.IPDContractPurchaseOrderLine;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDProductGroup;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class AbstractInvoiceGenerator extends MethodObject {
    protected ABSResourceBundle res;

    protected Session session;

    protected IPDFinishingMethod pdFinishingMethod;
    protected IPDProduct pdProduct;
    protected IPDProductGroup pdProductGroup;
    protected IPDSizeDefinition pdSizeDefinition;
    protected IPDTaxDefinition pdTaxDefinition;
    protected IPDContractPurchaseOrderLine pdContractPurchaseOrderLine;
    protected Status statusInvoice;
    protected Status statusFinalInvoice;

    protected Status statusPackingNote;
    protected Status statusDelNoteInProgress;
    protected Status statusDelNotePrinted;

    protected Status statusWNoteInProgress;
    protected Status statusWNotePrinted;

    // 0 = no debug output
    protected int DEBUG_LEVEL = 0;
    protected String taxDefinition;
    protected boolean deliveryDaysUS;
    protected int creditSqueezeType;
    protected boolean noRentOnDeliveryStop = false;
    protected boolean useLegalNameBillTo = true;
    protected boolean useLegalNameDelTo = true;
    protected boolean onlyMinAmountInvoice = false;
    protected boolean useTurnoverGroup;
    protected boolean creditSqueezeToAR = false;
    protected boolean recOnSiteInventory;
    protected boolean sqOnWearerLevel = false;
    protected int roundTotalAmntInvoice = 0;
    protected boolean setPricePerChange = false;
    protected int weightDecimals = 1;

    protected int weeksWarnLossCharge = 0;
    protected boolean hasUnderUse;
    protected boolean hasModuleWashChangesPerWeek;
    boolean hasModuleCorrectionsInvoicesInAdvance;
    protected int acceptGiroFormat;
    protected boolean invoiceCollapseModels;
    protected int invoiceInsuranceMethod;
    protected int invoicePriceDeterminationMethod;
    protected boolean checkInvoicedBU;
    protected boolean isNETPRICEONINVOICE;
    protected boolean hasBDE;

    protected boolean DISPLAY_TIME_MEMORY = false;
    protected Timestamp crtTimeStamp;
    protected long lastMemoryValue;

    // optimization lists. Will store all items that were loaded from the DB in previous invoices
    protected ArrayList products = new ArrayList();
    protected ArrayList sizeDefinitions = new ArrayList();
    protected ArrayList finMethods = new ArrayList();
    protected ArrayList productGroups = new ArrayList();
    protected Hashtable productGroupsPerCustomer = new Hashtable();
    private Language previousLanguage = null;

    /* Based on the fact if module MASTERACCOUNTMANAGEMENT is present or not */
    protected boolean hasModuleMasterAccountManagement;
    protected int underUseMethod;

    protected Hashtable suppressTaxesPerStatePerTaxGroup = new Hashtable();
    protected boolean hasRENTBASEDONMAX;
    boolean hasInvoicePerActivity;
    protected int inAdvancePriceDate;
    protected int clientInvoicedBasedOn;
    protected boolean hasPWBRent;
    protected boolean hasBM2Excess;
    protected boolean hasRELATEDLOANBILLING;

    // holds the ContractPurchaseOrderLine items. Instead of reloading them, their properties will be filled in
    protected ArrayList contractPOLineList = new ArrayList();
    protected int invoiceInactiveCPLProducts;
    protected int lossForPoolMethod;

    protected CostCenter lastInvoicedCostCenter = null;

    /**
     * Narrows each standard delivery line to the weeks it can deliver inside [startDate, endDate]
     * and stores them on the line. A null or empty list is left as it is. Lines whose active
     * window does not overlap the period are removed from the caller's list, so the list is
     * changed in place.
     */
    protected void fillDeliveryWeeksPerYear(ArrayList stdDelLines, Date startDate, Date endDate) throws ServerArchipelException {
        if (stdDelLines == null || stdDelLines.size() <= 0) return;

        try {
            for (Iterator it = stdDelLines.iterator(); it.hasNext();) {
                StandardDeliveryLine sdl = (StandardDeliveryLine) it.next();
                // detect start date
                Date minDate = ABSUtil.getMaxDate(startDate, sdl.getDateActive() != null ? sdl.getDateActive() : ABSUtil.getABSMinDate());
                // detect end date
                Date maxDate = ABSUtil.getPrevEndOfWeekBeforeDate(ABSUtil.getMinDate(endDate, sdl.getDateInactive() != null ? sdl.getDateInactive() : ABSUtil.getABSMaxDate()));

                // An empty range can arise when the line becomes active after the period ends, or
                // when the week cut-off falls before minDate. Such a line gets no delivery weeks
                // and is dropped through the iterator, which avoids a
                // ConcurrentModificationException.
                if (ABSUtil.compareSQLDates(minDate, maxDate) > 0) { // minDate > maxDate
                    it.remove();
                    continue;
                }

                // Year and week come from the week-numbering year, not the calendar year. A date
                // in early January can belong to the last week of the previous year, so the pair
                // must stay consistent.
                int startYear = ABSUtil.getYearNumberOfWeek(minDate);
                int startWeek = ABSUtil.getWeekNumber(minDate);
                int endYear = ABSUtil.getYearNumberOfWeek(maxDate);
                int endWeek = ABSUtil.getWeekNumber(maxDate);
                ArrayList deliveryYears = new ArrayList();

                // A range across years is split per year. For example, a range from week 50 of one
                // year to week 3 two years later gives: weeks 50 to the last week of the start
                // year, then every week of the middle year, then weeks 1 to 3 of the end year.
                if (startYear == endYear) {
                    deliveryYears.addAll(sdl.getDeliveryRentWeeksInRange(startYear, startWeek, endWeek));
                } else {
                    // start Year
                    deliveryYears.addAll(sdl.getDeliveryRentWeeksInRange(startYear, startWeek, ABSUtil.getWeeksInYear(startYear)));
                    // infill
                    for (int crtYear = startYear + 1; crtYear <= (endYear - 1); crtYear++) {
                        deliveryYears.addAll(sdl.getDeliveryRentWeeksInRange(crtYear, 1, ABSUtil.getWeeksInYear(crtYear)));
                    }
                    // end Year
                    deliveryYears.addAll(sdl.getDeliveryRentWeeksInRange(endYear, 1, endWeek));
                }
                // This replaces any previously stored weeks on the line with the newly computed
                // list.
                sdl.setAllDeliveryWeeksPerYear(deliveryYears);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
    }

    /**
     * Logs the elapsed time point and memory use only when DISPLAY_TIME_MEMORY is set. The delta
     * is measured against the previous call. On the first call lastMemoryValue is 0, so the delta
     * equals the full used memory.
     */
    protected void displayTimeAndMemory(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, String placeWhereCalled, boolean cleanUp) throws ServerArchipelException {
        if (!DISPLAY_TIME_MEMORY)
            return;

        // A failure while triggering garbage collection is only logged, so the measurement still
        // runs.
        try {
            if (cleanUp)
                ABSUtil.runGC();
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
        }
        crtTimeStamp = new Timestamp(System.currentTimeMillis());
        long crtMemoryValue = ABSUtil.usedMemory();

        showMessage(proxyPL, logProcessing, "~~~~~   ~~~~~   " + placeWhereCalled + ", Time="
                + crtTimeStamp + ", MemoryUsed" + (cleanUp ? " after calling gc" : "")
                + "=" + crtMemoryValue + ", DELTA Memory= " + (crtMemoryValue - lastMemoryValue));

        // Kept so the next call reports its delta against this reading.
        lastMemoryValue = crtMemoryValue;
    }

    /**
     * Writes the loaded settings and module flags to the debug log. It does nothing when
     * DEBUG_LEVEL is 0. Any error while building the message is only logged and does not stop
     * invoicing.
     */
    protected void logSystemSettingsAndModules(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing) throws ServerArchipelException {
        try {
            if (DEBUG_LEVEL == 0)
                return;

            showDebugMessage(proxyPL, logProcessing, DEBUG_LEVEL, "System settings: "
                    + "    TAXDEFINITION=" + taxDefinition
                    + ";\n                   ZEROAMOUNTINVOICELINES=" + getIntSystemSetting("ZEROAMOUNTINVOICELINES")
                    + ";\n                   DELIVERYDAYS_US=" + deliveryDaysUS
                    + ";\n                   SQONWEARERLEVEL=" + sqOnWearerLevel
                    + ";\n                   USELEGALNAMEBILLTO=" + useLegalNameBillTo
                    + ";\n                   USELEGALNAMEDELTO=" + useLegalNameDelTo
                    + ";\n                   CREDITSQUEEZETYPE=" + creditSqueezeType
                    + ";\n                   CREDITSQUEEZETOAR=" + creditSqueezeToAR
                    + ";\n                   NORENTONDELIEVERYSTOP=" + noRentOnDeliveryStop
                    + ";\n                   ONLYMINAMOUNTINVOICE=" + onlyMinAmountInvoice
                    + ";\n                   RECORDONSITEINVENTORY=" + recOnSiteInventory
                    + ";\n                   USETURNOVERGROUP=" + useTurnoverGroup
                    + ";\n                   ROUNDTOTALINVOICEAMNT=" + roundTotalAmntInvoice
                    + ";\n                   SETPRICEPERCHANGE=" + setPricePerChange
                    + ";\n                   WEIGHTDECIMALSMANUALINPUT=" + weightDecimals
                    + ";\n                   INVCOLLAPSEMODELS=" + invoiceCollapseModels
                    + ";\n                   INVOICEINSURANCEMETHOD=" + invoiceInsuranceMethod
                    + ";\n                   WEEKSWARNLOSSCHARGE=" + weeksWarnLossCharge
                    + ";\n                   INVPRICEDETERMMETHOD=" + invoicePriceDeterminationMethod
                    + ";\n                   CHECKINVOICEBUSINESSUNIT=" + checkInvoicedBU
                    + ";\n                   NETPRICEONINVOICE=" + isNETPRICEONINVOICE
                    + ";\n                   CHARGEWASHCOGCHGWEEK=" + AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "CHARGEWASHCOGCHG/WEEK")
                    + ";\n                   CHARGEWASHCHGWEEK=" + AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "CHARGEWASHCHG/WEEK")
                    + ";\n                   CHANGESWEEKRELATEDTOMAX=" + AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "CHANGESWEEKRELATEDTOMAX")
                    + ";\n                   CHARGEWASHCOGCHGWEEK=" + AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "CHARGESOILWGHTONDELDATE")
                    + ";\n                   UNDERUSEMETHOD=" + underUseMethod
                    + ";\n                   INADVANCEPRICEDATE=" + inAdvancePriceDate
                    + ";\n                   CLIENTINVOICEDBASEDON=" + clientInvoicedBasedOn
                    + ";\n                   INVOICEINACTIVECPLPRODUCT=" + invoiceInactiveCPLProducts
                    + ";\n                  LOSSFORPOOLMETHOD=" + lossForPoolMethod);

            showDebugMessage(proxyPL, logProcessing, DEBUG_LEVEL, "Modules        : "
                    + "UNDERUSE=" + hasUnderUse + ";\n                WASHCHANGESPERWEEK=" + hasModuleWashChangesPerWeek
                    + ";\n                ACCEPTGIROFORMAT=" + acceptGiroFormat
                    + ";\n                MASTERACCOUNTMANAGEMENT=" + hasModuleMasterAccountManagement
                    + ";\n                BDE=" + hasBDE
                    + ";\n                CORRECTIONSINVOICESINADVANCE=" + hasModuleCorrectionsInvoicesInAdvance
                    + ";\n                RENTBASEDONMAX=" + hasRENTBASEDONMAX
                    + ";\n                INVOICEPERACTIVITY=" + hasInvoicePerActivity
                    + ";\n                BM2EXCESS=" + hasBM2Excess
                    + ";\n                RELATEDLOANBILLING=" + hasRELATEDLOANBILLING
                    + ";\n                PWBRENT=" + hasPWBRent);
            showDebugMessage(proxyPL, logProcessing, DEBUG_LEVEL, "DATABASECODE    :" + AppServer.getInstance().getDatabaseCode());
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to"));
        }
    }

    /**
     * Logs the IDs of the status objects used by invoicing. All status fields must be set before
     * calling this with DEBUG_LEVEL above 0; otherwise the resulting exception is only logged.
     */
    protected void logStatusIDs(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing) throws ServerArchipelException {
        try {
            if (DEBUG_LEVEL == 0)
                return;

            showDebugMessage(proxyPL, logProcessing, DEBUG_LEVEL, "Status IDs: " +
                    "INVOICE_UNSETTLED=" + statusInvoice.getID() +
                    ";INVOICE_SETTLED=" + statusFinalInvoice.getID() +
                    ";\n            PACKINGNOTE=" + statusPackingNote.getID() +
                    ";PACKINGNOTE_IN_PROGRESS=" + statusDelNoteInProgress.getID() +
                    ";PACKINGNOTE_PRINTED=" + statusDelNotePrinted.getID() +
                    ";\n            WEIGHINGNOTE_IN_PROGRESS=" + statusWNoteInProgress.getID() +
                    ";WEIGHINGNOTE_PRINTED=" + statusWNotePrinted.getID());

        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to"));
        }
    }

    /**
     * Writes the billing-related customer properties to the debug log. A missing locker management
     * record is shown as NULL instead of failing.
     */
    private void logCustomerInformation(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Customer customer) throws ServerArchipelException {
        try {
            if (DEBUG_LEVEL == 0)
                return;

            showDebugMessage(proxyPL, logProcessing, DEBUG_LEVEL, "Customer information: " +
                    "DateActive =" + customer.getDateActive() +
                    ";DateInactive = " + customer.getDateInactive() +
                    ";\n                    SPLITINVOICES = " + customer.getSplitInvoices() +
                    ";\n                    INVOICEADDRESS = " + customer.getInvoiceAddress() +
                    ";\n                    InvoiceFrequency = " + customer.getInvoiceFrequency().getID() +
                    ";\n                    Extraname1 = " + customer.getExtraname1() + ";Extraname2 = " + customer.getExtraname2() +

                    ";\n                    GarmentRentSpecification = " + customer.getGarmentRentSpecification() +
                    ";\n                    Currency:CODE = " + customer.getCurrency().getCode() +
                    ";Decimals = " + customer.getCurrency().getDecimals() +
                    ";InvAmtDecimals = " + customer.getCurrency().getInvoiceAmountDecimals() +
                    ";\n                    LanguageID = " + customer.getLanguage().getID() +
                    ";\n                    RentPeriod = " + customer.getRentPeriod() +
                    ";\n                    EmblemSpecification = " + customer.getEmblemSpecification() +
                    ";\n                    InsurancePriceType = " + customer.getInsurancePriceType() +
                    ";\n                    GarmentInsurance = " + customer.getGarmentInsurance() +
                    ";\n                    States=" + customer.getStates() + ";CityTaxAuthority = " + customer.getCityTaxAuthority() +
                    ";CountyTaxAuthority = " + customer.getCountyTaxAuthority() +

                    ";\n                    MinimumInvoiceAmount = " + customer.getMinimumInvoiceAmount() +
                    ";\n                    DirectInvDeliveries = " + customer.isDirectInvDeliveries() +
                    (customer.getCustomerLockerManagement() != null ? ("\n                    CustomerLockerManagement: ChargeRent =" + customer.getCustomerLockerManagement().getChargeRent() +
                            ";FixedNumberBank =" + customer.getCustomerLockerManagement().getFixedNumberBank() +
                            ";ChargeService =" + customer.getCustomerLockerManagement().getChargeService()) : "\n                    CustomerLockerManagement = NULL "));

        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to"));
        }
    }

    /**
     * Called after switching to a new customer.
     */
    protected void actionsAfterSwitchingCustomer(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Customer customer) throws ServerArchipelException {
        // The per-customer product group cache is cleared on every customer switch. The other
        // caches survive until the language changes.
        emptyBasicInfoListsPerCustomer();
        lastInvoicedCostCenter = null;

        logCustomerInformation(proxyPL, logProcessing, customer);

        // The cached products, groups, sizes and finishing methods hold descriptions that depend
        // on the language, so they are cleared when the new customer's language differs. The first
        // customer never triggers a clear, because previousLanguage is still null.
        if (previousLanguage != null && !customer.getLanguage().equals(previousLanguage))
            emptyBasicInfoLists();
        previousLanguage = customer.getLanguage();
    }

    /**
     * Clears caches that are only valid within one customer.
     */
    private void emptyBasicInfoListsPerCustomer() {
        productGroupsPerCustomer.clear();
    }

    /**
     * Will empty the lists that must be loaded only when the Language changes.
     */
    private void emptyBasicInfoLists() {
        // The list is cleared and then also replaced with a new instance. Any outside reference to
        // the old list therefore sees it empty and stops receiving updates.
        productGroups.clear();
        productGroups = new ArrayList();
        products.clear();
        sizeDefinitions.clear();
        finMethods.clear();
    }

    /**
     * Fills productGroup from the cache when an equal group was already loaded; otherwise it loads
     * the group from the database and caches this very instance. A cache hit depends on the
     * group's equals() implementation. Lookup is a linear scan.
     */
    protected void getProductGroupFromList(Transaction trans, ProductGroup productGroup) throws ServerArchipelException {
        int productGroupIndex = productGroups.indexOf(productGroup);
        if (productGroupIndex >= 0) {
            ProductGroup pg = (ProductGroup) productGroups.get(productGroupIndex);
            productGroup.setCode(pg.getCode());
            productGroup.setAllDescriptions(pg.getAllDescriptions());
            productGroup.setActivity(pg.getActivity());
        } else {
            // On a miss, the caller's object is the one cached. Later changes the caller makes to
            // it also reach the cache.
            pdProductGroup.loadInfo(trans, productGroup);
            productGroups.add(productGroup);
        }
    }

    /**
     * Copies the cached product's fields onto the caller's product, or loads and caches it on a
     * miss. Only the fields listed here are copied on a hit. Any other field stays as the caller
     * had it.
     */
    protected void loadProductFromList(Transaction trans, Product product) throws ServerArchipelException {
        int productIndex = products.indexOf(product);
        if (productIndex >= 0) {
            Product prod = (Product) products.get(productIndex);
            product.setCode(prod.getCode());
            product.setProductGroup(prod.getProductGroup());
            product.setShortDescription(prod.getShortDescription());
            product.setAllDescriptions(prod.getAllDescriptions());
            product.setTypeOfMerchandise(prod.getTypeOfMerchandise());
            product.setAllPackContents(prod.getAllPackContents());
            product.setParentProduct(prod.getParentProduct());
        } else {
            pdProduct.loadInfo(trans, product);
            products.add(product);
        }
    }

    /**
     * Same cache pattern for size definitions: on a hit only the code and descriptions are copied.
     */
    protected void loadSizeDefinitionFromList(Transaction trans, SizeDefinition sizeDefinition) throws ServerArchipelException {
        int sizeDefinitionIndex = sizeDefinitions.indexOf(sizeDefinition);
        if (sizeDefinitionIndex >= 0) {
            SizeDefinition sizeDef = (SizeDefinition) sizeDefinitions.get(sizeDefinitionIndex);
            sizeDefinition.setCode(sizeDef.getCode());
            sizeDefinition.setAllDescriptions(sizeDef.getAllDescriptions());
        } else {
            pdSizeDefinition.loadInfo(trans, sizeDefinition);
            sizeDefinitions.add(sizeDefinition);
        }
    }

    /**
     * Same cache pattern for finishing methods. The price factor is copied as well, because
     * pricing depends on it.
     */
    protected void loadFinishingMethodFromList(Transaction trans, FinishingMethod finishingMethod) throws ServerArchipelException {
        int finishingMethodIndex = finMethods.indexOf(finishingMethod);
        if (finishingMethodIndex >= 0) {
            FinishingMethod finMeth = (FinishingMethod) finMethods.get(finishingMethodIndex);
            finishingMethod.setCode(finMeth.getCode());
            finishingMethod.setAllDescriptions(finMeth.getAllDescriptions());
            finishingMethod.setPriceFactor(finMeth.getPriceFactor());
        } else {
            pdFinishingMethod.loadInfo(trans, finishingMethod);
            finMethods.add(finishingMethod);
        }
    }

    /**
     * Reuses a contract purchase order line that was already loaded, copying only price and
     * quantity on a hit. This cache is never cleared on a customer or language switch.
     */
    protected void loadContractPOLineFromList(Transaction trans, ContractPurchaseOrderLine contractPOLine) throws ServerArchipelException {
        int contractPOLineIndex = contractPOLineList.indexOf(contractPOLine);
        if (contractPOLineIndex >= 0) {
            ContractPurchaseOrderLine cpoLine = (ContractPurchaseOrderLine) contractPOLineList.get(contractPOLineIndex);
            contractPOLine.setPrice(cpoLine.getPrice());
            contractPOLine.setQuantity(cpoLine.getQuantity());
        } else {
            pdContractPurchaseOrderLine.loadInfo(trans, contractPOLine);
            contractPOLineList.add(contractPOLine);
        }
    }

    /**
     * Loads the tax groups whose taxes are suppressed for the given state, once per state. Later
     * calls with an equal key return without a query. A Hashtable rejects a null key or value, so
     * states and the loaded list must not be null.
     */
    protected void loadStatesTaxGroup(Transaction trans, States states) throws ServerArchipelException {
        if (suppressTaxesPerStatePerTaxGroup.containsKey(states))
            return;

        ArrayList suppressPerTaxGroup = pdTaxDefinition.getTaxGroupsToSuppress(trans, states);
        suppressTaxesPerStatePerTaxGroup.put(states, suppressPerTaxGroup);
    }

    // Subtypes: even values for items not owned by the customer, odd values for customer owned items
    protected void splitRepairLinesPerSubtypes(ArrayList repairLines, Hashtable repairLinesPerSubtypes) {
        for (Iterator it = repairLines.iterator(); it.hasNext();) {
            RepairHistory rh = (RepairHistory) it.next();
            int subtype = 0;
            // Ownership is taken from the unique item when there is one; otherwise it comes from
            // the repair line itself.
            if ((rh.getUniqueItem() == null && !rh.isCustomerOwned())
                    || (rh.getUniqueItem() != null && !rh.getUniqueItem().isCustomerOwned())) {
                switch (rh.getRepairType().getCategory()) {
                    case 1:
                        subtype = 0;
                        break;
                    case 2:
                        subtype = 2;
                        break;
                    case 3:
                        subtype = 4;
                        break;
                }
            } else {
                switch (rh.getRepairType().getCategory()) {
                    case 1:
                        subtype = 1;
                        break;
                    case 2:
                        subtype = 3;
                        break;
                    case 3:
                        subtype = 5;
                        break;
                }
            }
            // Creates the bucket on first use. Existing buckets in the table are appended to, not
            // replaced.
            if (repairLinesPerSubtypes.get(String.valueOf(subtype)) == null)
                repairLinesPerSubtypes.put(String.valueOf(subtype), new ArrayList());
            ((ArrayList) repairLinesPerSubtypes.get(String.valueOf(subtype))).add(rh);
        }
    }
}
