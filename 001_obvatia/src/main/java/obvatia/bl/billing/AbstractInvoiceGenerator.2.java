package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.Language;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.garment.StatusQuoScheduledProcess;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;
import org.apache.log4j.Logger;

/**
 * Holds the configuration and cached state shared by invoice generators; every field starts from
 * its Java default or the initializer shown, so subclasses must assign the module and customer
 * flags before they are read.
 */
public class AbstractInvoiceGenerator extends MethodObject {
    protected boolean useLegalNameDelTo = true;
    protected boolean onlyMinAmountInvoice = false;
    protected boolean deleteZeroLines;
    protected boolean useTurnoverGroup;
    protected boolean creditSqueezeToAR = false;
    protected boolean recOnSiteInventory;
    protected boolean sqOnWearerLevel = false;
    /**
     * Zero is the default, so total rounding stays at that setting unless a subclass assigns
     * another value.
     */
    protected int roundTotalAmntInvoice = 0;
    protected boolean setPricePerChange = false;
    /**
     * Defaults to one decimal place for weights when nothing else is configured.
     */
    protected int weightDecimals = 1;
    protected int weeksWarnLossCharge = 0;
    protected int warnLossPeriod = 0;
    protected boolean bFinalizeZeroAmount = false;
    protected Language plantLanguage;
    protected Currency plantCurrency;
    protected ArrayList plantInvoiceLineTypes;
    protected boolean exportProteus;
    protected boolean hasUnderUse;
    protected boolean hasModuleWashChangesPerWeek;
    /**
     * Package-private with no modifier, so subclasses in other packages cannot see this flag; the
     * same applies to the other unmodified flags below.
     */
    boolean hasModuleCorrectionsInvoicesInAdvance;
    protected boolean hasVariableServices;
    /**
     * Null until a scheduled status quo process is assigned, so every use has to allow for null.
     */
    protected StatusQuoScheduledProcess sqProcess = null;
    protected int acceptGiroFormat;
    protected InvoiceFinalization invoiceFinalization;
    protected boolean invoiceCollapseModels;
    protected int invoiceInsuranceMethod;
    protected SizeDefinition specialSizeDefinition;
    protected boolean forCompanySTE;
    protected boolean isCustomerBNL;
    protected boolean forCompanyWMU;
    protected boolean forCompanyARW;
    protected boolean forCompanyLLG;
    protected boolean forCompanySGS;
    protected boolean forCompanySMG;
    protected int invoicePriceDeterminationMethod;
    protected DeliverySchemeProcedures deliverySchemesProcedures;
    protected boolean ssCogEnabled = false;
    protected boolean ssChargeWashChangesWeek = false;
    protected boolean checkInvoicedBU;
    protected boolean isNETPRICEONINVOICE;
    protected boolean hasBDE;
    /**
     * Off by default, so no time or memory figures are tracked unless a subclass switches this on.
     */
    protected boolean DISPLAY_TIME_MEMORY = false;
    protected Timestamp crtTimeStamp;
    /**
     * Reads against this value are only meaningful after it has been set.
     */
    protected long lastMemoryValue;
    protected boolean runGarbageCollector = false;
    /**
     * These lists and tables are created once per generator and never reset here, so entries
     * collect across every invoice this instance produces.
     */
    protected ArrayList products = new ArrayList();
    protected ArrayList sizeDefinitions = new ArrayList();
    protected ArrayList finMethods = new ArrayList();
    protected ArrayList productGroups = new ArrayList();
    /**
     * Hashtable rejects null keys and values, so a missing customer or group cannot be stored here
     * and must be checked before a put.
     */
    protected Hashtable productGroupsPerCustomer = new Hashtable();
    /**
     * Starts null, so the first language compared against it always counts as a change.
     */
    private Language previousLanguage = null;
    protected boolean hasModuleMasterAccountManagement;
    protected int underUseMethod;
    protected boolean hasInvoiceSubscriptions;
    /**
     * Same Hashtable rule as above: null keys or values throw instead of being stored.
     */
    protected Hashtable suppressTaxesPerStatePerTaxGroup = new Hashtable();
    protected boolean hasRENTBASEDONMAX;
    protected boolean isInvoiceFuturePrice;
    // Service invoicing for inactive customers
    protected int invoiceInactiveCustomer;

    // *****************************************************************************
    // Logging
    // *****************************************************************************
    protected Logger logger = Logger.getLogger(getClass());

    private boolean fillCluster = false;

    boolean hasInvoicePerActivity;
    boolean freeOfChargeInCplPerDate;

    boolean hasModuleOutScanNoDelivery;
    // CustomerSpecific
    boolean isCustomerEUT;
    private boolean recordPassiveTruckStock;
    private long soldFromTruckStockID;
    private long soldFromStockID;
    protected boolean hasImageCare = false;
    protected Hashtable invoiceLineSubtypeDescriptionHS = null;

    protected int clusterSelection;
    /**
     * Static, so one value is shared by every generator instance in the process; setting it from
     * one run changes logging for all others.
     */
    protected static int settingLogDestination;
    protected boolean specialChargeDelPerPieceRent;
    protected boolean doNotProcessInArrearPeriod = false;
    protected boolean hasLoadOptimizer = false;
    protected int inAdvancePriceDate;
    protected int clientInvoicedBasedOn;
    protected boolean hasSERVICECOSTS = false;
    protected boolean hasWeekStatistics;
    protected boolean hasModuleCUSTOMERAUDITREPORTS;
    protected boolean directInvoiceAllServices;
    protected boolean hasLossForPool;
    protected boolean hasModuleDIRECTINVOICEALLSERVICES;
    protected boolean hasModulePWBBASIS;
    protected boolean hasModuleFAKT;
    private boolean hasExportInvoicesSMG;
    protected boolean hasCappedClientInvoices;
    protected boolean hasResidentialFlatRate;
    protected int settingEmblemsOnSalesNote;

    protected boolean hasTrade;
    protected boolean settlementActive;
    protected boolean hasPWBBasis;
    protected boolean hasPWBRent;
    protected boolean hasBM2Excess;
    protected boolean hasRELATEDLOANBILLING;
    // heavy soil surcharge
    protected boolean hasHeavySoil;

    protected boolean hasTextileControlling;

    protected boolean hasBUDGETMGMTINVOICING;
    protected boolean databasecodeURM;
    protected int ssSpcChargePerDelNot;

    protected boolean hasRouteAssistant;
    // Contract P.O.
    protected boolean hasContractPO;
    // minimum invoice amount to be configured at P.O. level.
    protected boolean minimumInvoiceAmtPDA;
    protected ArrayList contractPOLineList = new ArrayList();

    protected int bm2TemporaryStopRentSetting;
    protected boolean isRouteObligated;
    protected int invoiceInactiveCPLProducts;
    protected int lossForPoolMethod;
    protected int bm3RentBasedOnRQA;
    protected boolean hasEasyCare = false;
    protected boolean hasCustomerInsurancePriceProduct;
    protected boolean hasFreeCleanChange;
    protected boolean hasResidualValueHistory;
    protected boolean hasMinResidualValueAmount;
    protected boolean settingStoreTestInvoiceJob;
    /**
     * Null until a cost center has been invoiced; code reading it must treat null as none invoiced
     * yet.
     */
    protected CostCenter lastInvoicedCostCenter = null;
    protected int coefficientCalculationSS = 0;
}
