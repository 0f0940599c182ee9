package obvatia.bl.billing;
import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.GarmentService;
import obvatia.bl.garment.StockRoomService;
import obvatia.bl.session.Session;
import obvatia.dal.applicationaccess.IPDAbsLogProcessJob;
import obvatia.dal.applicationaccess.IPDDialogs;
import obvatia.dal.applicationaccess.IPDPlantProcess;
import obvatia.dal.applicationaccess.IPDPrintQueue;
import obvatia.dal.applicationaccess.IPDPrintQueueResidentialItem;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDARTransactionType;
import obvatia.dal.billing.IPDActivityPerInvoice;
import obvatia.dal.billing.IPDCityCounty;
import obvatia.dal.billing.IPDClientInvoiceHeader;
import obvatia.dal.billing.IPDCostCenterHistInvData;
import obvatia.dal.billing.IPDCustomerBillingComment;
import obvatia.dal.billing.IPDCustomerSpecialCharge;
import obvatia.dal.billing.IPDFinanceCharge;
import obvatia.dal.billing.IPDInvoiceCorrectionType;
import obvatia.dal.billing.IPDInvoiceFrequency;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDInvoiceLineDetail;
import obvatia.dal.billing.IPDInvoiceLineSubType;
import obvatia.dal.billing.IPDInvoiceLineType;
import obvatia.dal.billing.IPDMiscellaneousCharge;
import obvatia.dal.billing.IPDPlantInvoiceFrequency;
import obvatia.dal.billing.IPDPlantInvoiceLineType;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDSoilBagTag;
import obvatia.dal.billing.IPDSoilHistory;
import obvatia.dal.billing.IPDSoilTicket;
import obvatia.dal.billing.IPDSoilTicketLine;
import obvatia.dal.billing.IPDSpecialCharge;
import obvatia.dal.billing.IPDStates;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.billing.IPDTaxDefinition;
import obvatia.dal.billing.IPDTaxGroup;
import obvatia.dal.billing.IPDWCPCSpecialCharge;
import obvatia.dal.customer.IPDAddress;
import obvatia.dal.customer.IPDAutoSoilQuantity;
import obvatia.dal.customer.IPDContactPerson;
import obvatia.dal.customer.IPDContractCustomer;
import obvatia.dal.customer.IPDContractPurchaseOrderLine;
import obvatia.dal.customer.IPDContractsPerCustomer;
import obvatia.dal.customer.IPDCostCenter;
import obvatia.dal.customer.IPDCostCenterGroup;
import obvatia.dal.customer.IPDCostCenterSpecialCharge;
import obvatia.dal.customer.IPDCountry;
import obvatia.dal.customer.IPDCurrency;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDCustomerBillingInfo;
import obvatia.dal.customer.IPDCustomerBudgetDefinition;
import obvatia.dal.customer.IPDCustomerDeliveryScheme;
import obvatia.dal.customer.IPDCustomerDownPayment;
import obvatia.dal.customer.IPDCustomerDownPaymentInvLine;
import obvatia.dal.customer.IPDCustomerInsurancePrice;
import obvatia.dal.customer.IPDCustomerLabelLayoutPrice;
import obvatia.dal.customer.IPDCustomerLockerPrice;
import obvatia.dal.customer.IPDCustomerPrepCharge;
import obvatia.dal.customer.IPDCustomerRestockingFeePrice;
import obvatia.dal.customer.IPDCustomerServiceCostsPrice;
import obvatia.dal.customer.IPDCustomerStockChargePrice;
import obvatia.dal.customer.IPDDeliveryPoint;
import obvatia.dal.customer.IPDDeliveryScheme;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDLanguage;
import obvatia.dal.customer.IPDNonBusinessDay;
import obvatia.dal.customer.IPDPaymentTerms;
import obvatia.dal.customer.IPDPlpcFixedWearers;
import obvatia.dal.customer.IPDPlpcServiceCostsPrice;
import obvatia.dal.customer.IPDProductGroupPerCustomer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDRentalQuantityAdjustment;
import obvatia.dal.customer.IPDSeasonType;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.customer.IPDTemporaryDeliveryStop;
import obvatia.dal.customer.IPDTemporaryRentStop;
import obvatia.dal.customer.IPDWeighingCategoryPerCustomer;
import obvatia.dal.customer.IPricesPDHelper;
import obvatia.dal.delivery.IPDDeliveryTerm;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDOnSiteInventoryAdjustment;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.delivery.IPDUnrelatedLoan;
import obvatia.dal.delivery.IPDWeighingTicket;
import obvatia.dal.delivery.IPDWeighingTicketLine;
import obvatia.dal.garment.IPDDefaultWearerPrice;
import obvatia.dal.garment.IPDDeliveredQtyPerInventory;
import obvatia.dal.garment.IPDGarmentSalesHistory;
import obvatia.dal.garment.IPDLabelLayoutPrice;
import obvatia.dal.garment.IPDPurchaseOrderHeader;
import obvatia.dal.garment.IPDSQItemInCirculation;
import obvatia.dal.garment.IPDSQLease;
import obvatia.dal.garment.IPDSQMatInCirculation;
import obvatia.dal.garment.IPDSQMaxItemInCirculation;
import obvatia.dal.garment.IPDSQSetInCirculation;
import obvatia.dal.garment.IPDSQStockCharge;
import obvatia.dal.garment.IPDSQWearer;
import obvatia.dal.garment.IPDStandardInventory;
import obvatia.dal.garment.IPDStatusQuoHeader;
import obvatia.dal.garment.IPDStockQuantity;
import obvatia.dal.garment.IPDStockRoomLocation;
import obvatia.dal.garment.IPDStockTransaction;
import obvatia.dal.garment.IPDTemporaryGarmentRentStop;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dal.garment.IPDWearerEmploymentLink;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.dal.garment.IPDWorkOrderStockTransaction;
import obvatia.dal.garment.SQProcessHelper;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.plant.IPDPlantDepartment;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDProductFinishingMethod;
import obvatia.dal.product.IPDProductGroup;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.product.IPDWeekStatistics;
import obvatia.dal.product.IPDWeighingCategory;
import obvatia.dal.pwb.IPDBatch;
import obvatia.dal.pwb.IPDClient;
import obvatia.dal.pwb.IPDClientBillingInfo;
import obvatia.dal.pwb.IPDClientCategory;
import obvatia.dal.pwb.IPDClientContactPerson;
import obvatia.dal.pwb.IPDClientDeliveryNote;
import obvatia.dal.pwb.IPDClientDeliveryNoteLine;
import obvatia.dal.pwb.IPDClientDeliveryNoteSpecCharge;
import obvatia.dal.pwb.IPDClientInvoiceCategory;
import obvatia.dal.pwb.IPDClientInvoiceCategoryCharge;
import obvatia.dal.pwb.IPDClientRentAdjustment;
import obvatia.dal.pwb.IPDInventoryCategoryProduct;
import obvatia.dal.scan.IPDDeliveryScan;
import obvatia.dal.scan.IPDEmblemHistory;
import obvatia.dal.scan.IPDIssueHistory;
import obvatia.dal.scan.IPDNonUniqueItem;
import obvatia.dal.scan.IPDOutOfCirculationHistory;
import obvatia.dal.scan.IPDRepairHistory;
import obvatia.dal.scan.IPDRepairType;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemFixedInfo;
import obvatia.dal.scan.IPDUniqueItemLoss;
import obvatia.dal.scan.IPDUniqueItemNonPool;
import obvatia.util.ABSResourceBundle;
import java.text.SimpleDateFormat;

/**
 * Shared state of the invoice generator: resource bundle, service handles,
 * the data-access objects used during invoice creation, status references,
 * invoice line configuration, and processing flags.
 */
public class AbstractInvoiceGenerator extends MethodObject {
    protected ABSResourceBundle res = null;
    protected final static int MONTHLY_START = 100;
    protected final static String TAX_US = "US";
    protected final static String TAB = "\t";
    protected final static String SPACE = " ";
    protected final static String COMMA = ", ";
    /**
     * Carriage return plus line feed, used as the line break regardless of the platform the code
     * runs on.
     */
    protected final static String NEWLINE = "\r\n";
    protected final static String SLASH = "/";
    /**
     * Despite the name, this holds a colon, not a period.
     */
    protected final static String POINTS = ":";
    /**
     * A semicolon, kept apart from COMMA, which also carries a trailing space.
     */
    protected final static String LOG_SEPARATOR = ";";
    protected final static String DASH = "-";
    /**
     * The char form of DASH, for APIs that take a char rather than a String.
     */
    protected final static char DASH_CH = '-';
    /**
     * The file-name fields are neither static nor final despite their constant-style names, so
     * each instance or subclass can reassign them without affecting other generators.
     */
    protected String PROCESSING_FILE_NAME = "GenerateTestInvoices";
    protected String PROCESSING_FILE_NAME_FINALIZATION = "FinalizeInvoices";
    protected String MISSING_PRICE_FILE_NAME = "MissingPrices";
    protected String NOT_PROCESSED_FILE_NAME = "NotProcessedNotes";
    protected String NOT_INVOICED_ACTIVITTIES_FILE_NAME = "NotInvoicedActivities";
    protected String NOT_INVOICED_CUSTOMERS_FILE_NAME = "NotInvoicedCustomers";
    protected String NOT_CLOSED_BATCHES_FILE_NAME = "Batches";
    protected String DIRECT_PROCESSING_FILE_NAME = "GenerateDirectInvoices";
    protected String DIRECT_MISSING_PRICE_FILE_NAME = "MissingPricesOnDirectInvoice";
    protected String DIRECT_NOT_PROCESSED_FILE_NAME = "NotProcessedNotesOnDirectInvoice";
    protected String DIRECT_NOT_CLOSED_BATCHES_FILE_NAME = "BatchesNotClosedOnDirectInvoice";
    protected String PROCESSING_FILE_NAME_SALES_NOTE = "GenerateSalesNotesInvoices";
    /**
     * Shared by every instance through one static field. SimpleDateFormat keeps internal state
     * while formatting and is not thread-safe, so generators running on parallel threads must
     * synchronize around it. The pattern quotes the underscore and the 'h' as literals, so a time
     * of 09:05 ends in "_09h05".
     */
    protected final static SimpleDateFormat sdf =
        new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");
    
    /**
     * Static and mutable, so its value is shared by all generator instances and outlives any
     * single run. It starts as an empty string until something assigns it.
     */
    protected static String lastLogMask = "";
	
    /**
     * Null until assigned. Code that reads the session before initialization will hit a
     * NullPointerException.
     */
    protected Session session = null;
    
    //business logic
    protected StockRoomService stockRoomService = null;
    protected GarmentService garmentService = null;
    protected BillingService billingService = null;
    protected HelperService helperService = null;
    
    // Persistent Domain entity
    protected Country taxableCountry = null;
    protected IPDARTransaction pdARTransaction = null;
    protected IPDARTransactionType pdARTransactionType = null;
    protected IPDCityCounty pdCityCounty = null;
    protected IPDClient pdClient = null;
    protected IPDClientBillingInfo pdClientBillingInfo = null;
    protected IPDClientInvoiceCategory pdClientInvoiceCategory;
    protected IPDClientDeliveryNote pdClientDeliveryNote = null;
    protected IPDClientDeliveryNoteLine pdClientDeliveryNoteLine = null;
    protected IPDPrintQueueResidentialItem pdPrintQueueResidential = null;
    protected IPDClientDeliveryNoteSpecCharge pdClientDeliveryNoteSpecCharge = null;
    protected IPDClientInvoiceCategoryCharge pdClientInvoiceCategoryCharge = null;
    protected IPDClientCategory pdClientCategory = null;
    protected IPDCostCenter pdCostCenter = null;
    protected IPDCountry pdCountry = null;
    protected IPDCustomer pdCustomer = null;
    protected IPDCurrency pdCurrency = null;
    protected IPDCustomerActivities pdCustomerActivities = null;
    protected IPDCustomerBillingComment pdCustomerBillingComment = null;
    protected IPDCustomerBillingInfo pdCustomerBillingInfo = null;
    protected IPDCustomerDeliveryScheme pdCustomerDeliveryScheme = null;
    protected IPDCustomerInsurancePrice pdCustomerInsurancePrice = null;
    protected IPDCustomerPrepCharge pdCustomerPrepCharge = null;
    protected IPDCustomerSpecialCharge pdCustomerSpecialCharge = null;
    protected IPDCostCenterSpecialCharge pdCostCenterSpecialCharge = null;
    protected IPDCustomerStockChargePrice pdCustomerStockChargePrice = null;
    protected IPDCustomerRestockingFeePrice pdCustomerRestockingFeePrice = null;
    protected IPDContactPerson pdContactPerson = null;
    protected IPDClientContactPerson pdClientContactPerson = null;
    protected IPDContractsPerCustomer pdContractsPerCustomer = null;
    protected IPDContractCustomer pdContractCustomer = null;
    protected IPDDeliveredQtyPerInventory pdDeliveredQtyPerInventory = null;
    protected IPDEmblemHistory pdEmblemHistory = null;
    protected IPDFinanceCharge pdFinanceCharge = null;
    protected IPDFinishingMethod pdFinishingMethod = null;
    protected IPDGarmentSalesHistory pdGarmentSalesHistory = null;
    protected IPDPrintQueue pdPrintQueue;
    protected IPDInvoiceFrequency pdInvoiceFrequency = null;
    protected IPDInvoiceHeader pdInvoiceHeader = null;
    protected IPDInvoiceLine pdInvoiceLine = null;
    protected IPDInvoiceLineType pdInvoiceLineType = null;
    protected IPDIssueHistory pdIssueHistory = null;
    protected IPDCustomerLockerPrice pdCustomerLockerPrice = null;
    protected IPDMiscellaneousCharge pdMiscellaneousCharge = null;
    protected IPDCustomerLabelLayoutPrice pdCustomerLabelLayoutPrice;
    protected IPDLabelLayoutPrice pdLabelLayoutPrice;
    protected IPDNonBusinessDay pdNonBusinessDay = null;
    protected IPDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment = null;
    protected IPDOutOfCirculationHistory pdOutOfCirculationHistory = null;
    protected IPDPackingNote pdPackingNote = null;
    protected IPDPackingNoteLine pdPackingNoteLine = null;
    protected IPDPlant pdPlant = null;
    protected IPDPlantDepartment pdPlantDepartment = null;
    protected IPDPlantInvoiceLineType pdPlantInvoiceLineType = null;
    protected IPDProduct pdProduct = null;
    protected IPDProductFinishingMethod pdProductFinishingMethod = null;
    protected IPDProductGroup pdProductGroup = null;
    protected IPDProductGroupPerCustomer pdProductGroupPerCustomer = null;
    protected IPDProductListPerCustomer pdProductListPerCustomer = null;
    protected IPDRentalQuantityAdjustment pdRentalQuantityAdjustment = null;
    protected IPDRepairHistory pdRepairHistory = null;
    protected IPDRepairType pdRepairType = null;
    protected IPDRoute pdRoute = null;
    protected IPDRouteControl pdRouteControl = null;
    protected IPDRouteStop pdRouteStop = null;
    protected IPDSizeDefinition pdSizeDefinition = null;
    protected IPDSoilTicket pdSoilTicket = null;
    protected IPDSoilTicketLine pdSoilTicketLine = null;
    protected IPDSpecialCharge pdSpecialCharge = null;
    protected IPDSQItemInCirculation pdSQItemInCirculation = null;
    protected IPDSQMaxItemInCirculation pdSQMaxItemInCirculation = null;
    protected IPDSQSetInCirculation pdSQSetInCirculation = null;
    protected IPDSQWearer pdSQWearer = null;
    protected IPDSQLease pdSQLease = null;
    protected IPDSQStockCharge pdSQStockCharge = null;
    protected IPDSQMatInCirculation pdSQMatInCirculation = null;
	/**
	 * Indented with tabs unlike its neighbours; the field behaves the same as the others.
	 */
	protected IPDStandardDeliveryLine pdStandardDeliveryLine = null;
	protected IPDStandardInventory pdStandardInventory = null;
    protected IPDStates pdStates = null;
    protected IPDStatus pdStatus = null;
    protected IPDStop pdStop = null;
    protected IPDTaxDefinition pdTaxDefinition = null;
    protected IPDTaxGroup pdTaxGroup = null;
    protected IPDTemporaryGarmentRentStop pdTemporaryGarmentRentStop = null;
    protected IPDUnrelatedLoan pdUnrelatedLoan = null;
    protected IPDWearer pdWearer = null;
    protected IPDWearerEmployment pdWearerEmployment = null;
    protected IPDWearerEmploymentLink pdWearerEmploymentLink = null;
    protected IPDWearerInventory pdWearerInventory = null;
    protected IPDWeighingCategory pdWeighingCategory = null;
    protected IPDWeighingCategoryPerCustomer pdWeighingCategoryPerCustomer = null;

    protected IPDWeighingTicket pdWeighingTicket = null;
    protected IPDWeighingTicketLine pdWeighingTicketLine = null;

    protected IPricesPDHelper pdPrices = null;

    protected IPDUniqueItem pdUniqueItem = null;
	protected IPDDeliveryScan pdDeliveryScan = null; 

	protected IPDWorkOrder pdWorkOrder = null;
	protected IPDWorkOrderLine pdWorkOrderLine = null;
    protected IPDPaymentTerms pdPaymentTerms = null;
    protected IPDStatusQuoHeader pdStatusQuoHeader = null;
    protected IPDDeliveryPoint pdDeliveryPoint = null;
    protected IPDPlantProcess pdPlantProcess = null;
    protected IPDDistributionPoint pdDistributionPoint = null;
    protected IPDTemporaryDeliveryStop pdTemporaryDeliveryStop = null;
    protected IPDTemporaryRentStop pdTemporaryRentStop = null;
    protected IPDInvoiceLineDetail pdInvoiceLineDetail;
    protected IPDCostCenterHistInvData pdCostCenterHistInvData;
    protected IPDInvoiceCorrectionType pdInvoiceCorrectionType;
    protected IPDSoilHistory pdSoilHistory;
    protected IPDDeliveryScheme pdDeliveryScheme;
    protected IPDDialogs pdDialogs = null;
    protected IPDAbsLogProcessJob pdAbsLogProcessJob = null;
    protected IPDPlantInvoiceFrequency pdPlantInvoiceFrequency = null;
    protected IPDDeliveryVariations pdDeliveryVariation = null;
    protected IPDAddress pdAddress = null;
    protected IPDLanguage pdLanguage = null;
    protected IPDUniqueItemNonPool pdUniqueItemNonPool = null;
    protected IPDNonUniqueItem pdNonUniqueItem = null;
    protected IPDUniqueItemFixedInfo pdUniqueItemFixedInfo = null;
    protected IPDPlpcServiceCostsPrice pdPLPCServiceCostsPrice = null;
    protected IPDCustomerServiceCostsPrice pdCustomerServiceCostsPrice = null;
    protected IPDWCPCSpecialCharge pdWCPCSpecialCharge = null;
    protected IPDBusinessUnit pdBusinessUnit;
    protected IPDActivityPerInvoice pdActivityPerInvoice;
    protected IPDUniqueItemLoss pdUniqueItemLoss;
    protected IPDInvoiceLineSubType pdInvoiceLineSubType;
    protected IPDDeliveryTerm pdDeliveryTerm;
    protected IPDContractPurchaseOrderLine pdContractPurchaseOrderLine;
    protected IPDClientRentAdjustment pdClientRentAdjustment;
    protected IPDDefaultWearerPrice pdDefaultWearerPrice;
    protected IPDCustomerBudgetDefinition pdCustomerBudgetDefinition;
    protected IPDAutoSoilQuantity pdAutoSoilQuantity;
    protected IPDStockQuantity pdStockQuantity;
    protected IPDStockRoomLocation pdStockRoomLocation;
    protected IPDWorkOrderStockTransaction pdWorkOrderStockTransaction;
    protected IPDStockTransaction pdStockTransaction;
    protected IPDSoilBagTag pdSoilBagTag;
    protected IPDSeasonType pdSeasonType;
    protected IPDBatch pdBatch;
    protected IPDClientInvoiceHeader pdClientInvoiceHeader;
    protected IPDInventoryCategoryProduct pdInventoryCategoryProduct;
    protected IPDWeekStatistics pdWeekStatistics;
    protected IPDPurchaseOrderHeader pdPurchaseOrderHeader;
    protected IPDCostCenterGroup pdCostCenterGroup;
    protected DeliverySchemeProcedures deliverySchemeProcedures;
    protected IPDCustomerDownPayment pdCustomerDownPayment;
    protected IPDCustomerDownPaymentInvLine pdCustomerDownPaymentInvLine;
    protected IPDPlpcFixedWearers pdPlpcFixedWearers;
    protected SQProcessHelper sqProcessHelper;
    
    /**
     * The Status fields have no initializer and are null until set, so any comparison against them
     * must run after they are populated.
     */
    protected Status statusInvoice;
    protected Status statusFinalInvoice;
    protected Status statusWTicket;
    protected Status statusPackingNote;
    protected Status statusDelNotePackNote;
    protected Status statusDelNoteInProgress;
    protected Status statusDelNotePrinted;
    protected Status statusWNoteInProgress;
    protected Status statusWNotePrinted;
  
    /**
     * The line-type, sequence, turnover-group and tax-type arrays are null until loaded. Code
     * iterating them must run after loading, or handle null.
     */
    protected InvoiceLineType[] invoiceLineTypes = null;
    protected int[] invoiceLineSequences = null;
    protected TurnoverGroup[] turnoverGroups = null;
    /**
     * Separate from the turnoverGroups array; it stays null unless assigned on its own.
     */
    protected TurnoverGroup tgCreditSqueeze = null;
    protected TurnoverGroup tgRoundInvoiceAmnt = null;
    protected int[] taxTypes = null;
    protected ARTransactionType invARTransactionType = null;

    /**
     * Zero by default. Code that checks this against a level gets no extra output unless it is
     * raised.
     */
    protected int DEBUG_LEVEL = 0;
    protected String taxDefinition = null;
    /**
     * Defaults to false, like the other boolean flags below except useLegalNameBillTo.
     */
    protected boolean zeroLines = false;
    protected boolean deliveryDaysUS = false;
    /**
     * Zero by default, the same as fillARTransactionDateSysSetting below. Only the values assigned
     * at run time select any other behaviour.
     */
    protected int creditSqueezeType = 0; 
    protected int fillARTransactionDateSysSetting = 0;
    protected boolean noRentOnDeliveryStop = false;
    /**
     * The only flag here that defaults to true. Leaving it unassigned keeps that behaviour on.
     */
    protected boolean useLegalNameBillTo = true;

}
