/*
 * Builds the shared state and helper steps that invoice generation runs on: plant settings and
 * module flags, the table of configured invoice line types, status objects, per-language caches,
 * invoice headers for customers and clients, priced product-list entries for deliveries, tax-group
 * lookups and log files. The constructor reads the settings once from the session's plant.
 * retrievePlantInvoiceLineTypes, retrieveStatuses and initializeDelegates then fill the line-type
 * table, the status objects, the taxable country and several helper objects, and most other
 * methods read these fields without checking them first. The product, size, finishing-method and
 * product-group caches are reused across customers and emptied by actionsAfterSwitchingCustomer
 * when the customer language changes. Messages go both to the progress listener and to the
 * scheduled-process log file through the show methods and addToLog.
 */
package obvatia.bl.billing;
import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.spring.DependencyInjector;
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
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Language;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.garment.StatusQuoScheduledProcess;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;
import org.apache.log4j.Logger;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import org.apache.log4j.Level;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.ProductGroupPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.SeasonWeek;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.TemporaryDeliveryStop;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.StockTransaction;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderStockTransaction;
import obvatia.bl.product.PackContents;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.dal.Transaction;
import obvatia.exceptions.NoDataFoundException;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.util.Iterator;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.ContractCustomer;
import obvatia.bl.customer.ContractsPerCustomer;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientContactPerson;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.ClientPrivatePerson;
import obvatia.bl.pwb.ClientResident;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.applicationaccess.IScheduledProcessLogFile;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.util.ABSFolders;
import obvatia.util.HelperTools;
import obvatia.util.SelectionCriteria;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashSet;
import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.bl.customer.GeneralInsurancePrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.garment.SQItemInCirculation;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.dto.delivery.DTOPackingNote;
import java.util.HashMap;
import obvatia.bl.customer.ContractPurchaseOrderLine;
import obvatia.bl.scan.RepairHistory;

/**
 * Shared state of the invoice generator: resource bundle, service handles,
 * the data-access objects used during invoice creation, status references,
 * invoice line configuration, and processing flags.
 */
public class AbstractInvoiceGenerator extends MethodObject {
    /**
     * Resource bundle in the session's language. It is set in the constructor before any setting
     * is read, because the setting getters build their error texts from it.
     */
    protected ABSResourceBundle res = null;
    protected final static int MONTHLY_START = 100;
    protected final static String TAX_US = "US";
    protected final static String TAB = "\t";
    protected final static String SPACE = " ";
    protected final static String COMMA = ", ";
    protected final static String NEWLINE = "\r\n";
    protected final static String SLASH = "/";
    protected final static String POINTS = ":";
    protected final static String LOG_SEPARATOR = ";";
    protected final static String DASH = "-";
    protected final static char DASH_CH = '-';
    /**
     * Base file names used by the log-file factories. createLogFileForInvoice appends the session
     * object ID to PROCESSING_FILE_NAME, MISSING_PRICE_FILE_NAME and NOT_PROCESSED_FILE_NAME, and
     * to no others, so those three get one file per session.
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
     * Stamp used in log file names, accurate to the minute: hour 14 and minute 05 give the eight
     * date digits, then "_14h05". Two files made in the same minute would get the same stamp,
     * which lastLogMask guards against.
     */
    protected final static SimpleDateFormat sdf =
        new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");
    
    /**
     * The last stamp handed out by createLogFileForInvoice or createLogFile. It is static, so
     * every generator in the VM shares it, and a second file in the same minute is pushed on to a
     * later minute.
     */
    protected static String lastLogMask = "";
	
    /**
     * Session of the running user. Its current business unit's plant is where this class reads
     * each setting and module flag.
     */
    protected Session session = null;
    
    //business logic
    protected StockRoomService stockRoomService = null;
    protected GarmentService garmentService = null;
    protected BillingService billingService = null;
    protected HelperService helperService = null;
    
    // Persistent Domain entity
    protected Country taxableCountry = null;
    /**
     * Data-access handles used throughout the class. Most calls pass the caller's Transaction, so
     * the reads and writes of one step go through that transaction.
     */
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

    /**
     * Price and discount lookup helper. initializeDelegates replaces it with a fresh
     * PricesPDHelper.
     */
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
    /**
     * Set by initializeDelegates. A field with a similar name further down is set in the
     * constructor instead.
     */
    protected DeliverySchemeProcedures deliverySchemeProcedures;
    protected IPDCustomerDownPayment pdCustomerDownPayment;
    protected IPDCustomerDownPaymentInvLine pdCustomerDownPaymentInvLine;
    protected IPDPlpcFixedWearers pdPlpcFixedWearers;
    /**
     * Created in initializeDelegates.
     */
    protected SQProcessHelper sqProcessHelper;
    
    /**
     * Status objects that retrieveStatuses fills from type/code pairs. statusInvoice is put on
     * each new header, so retrieveStatuses must run before either header builder.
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
     * Indexed by line type number 1 to 32, with slot 0 left empty. A null slot means the plant has
     * no line type of that number, which is what isInvoiceLineTypeDefined tests.
     */
    protected InvoiceLineType[] invoiceLineTypes = null;
    /**
     * Sequence number per line type, indexed the same way. Types the plant lacks keep 0.
     */
    protected int[] invoiceLineSequences = null;
    protected TurnoverGroup[] turnoverGroups = null;
    protected TurnoverGroup tgCreditSqueeze = null;
    protected TurnoverGroup tgRoundInvoiceAmnt = null;
    protected int[] taxTypes = null;
    protected ARTransactionType invARTransactionType = null;

    /**
     * Threshold for showDebugMessage: a message of level n is shown only when n is at most this
     * value. The log methods for settings, statuses and customers return at once when it is 0.
     */
    protected int DEBUG_LEVEL = 0;
    /**
     * "US" selects the US tax path in getTaxGroupPerInvoiceLineType, getApplicableTaxGroup and
     * createInvoiceHeader. The first two call equals on it, so it must be non-null by the time
     * they run.
     */
    protected String taxDefinition = null;
    /**
     * Derived from ZEROAMOUNTINVOICELINES together with deleteZeroLines: value 3 clears this flag,
     * value 2 sets both flags, and any other value sets only this one.
     */
    protected boolean zeroLines = false;
    protected boolean deliveryDaysUS = false;
    protected int creditSqueezeType = 0; 
    /**
     * A positive value makes computeArTransactionDate prefer the period end date, then the next
     * period start date, over the invoice date.
     */
    protected int fillARTransactionDateSysSetting = 0;
    protected boolean noRentOnDeliveryStop = false;
    protected boolean useLegalNameBillTo = true;


    protected boolean useLegalNameDelTo = true;

    protected boolean onlyMinAmountInvoice = false;

    protected boolean deleteZeroLines;

    protected boolean useTurnoverGroup;

    protected boolean creditSqueezeToAR = false;

    protected boolean recOnSiteInventory;

    protected boolean sqOnWearerLevel = false;

    protected int roundTotalAmntInvoice = 0;

    protected boolean setPricePerChange = false;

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

    boolean hasModuleCorrectionsInvoicesInAdvance;

    protected boolean hasVariableServices;

    /**
     * Created in the constructor for the session.
     */
    protected StatusQuoScheduledProcess sqProcess = null;

    /**
     * A non-zero value makes the constructor create invoiceFinalization. With 0 that field stays
     * null.
     */
    protected int acceptGiroFormat;

    protected InvoiceFinalization invoiceFinalization;

    protected boolean invoiceCollapseModels;

    /**
     * A setting value of 0 is turned into 1 by the constructor.
     */
    protected int invoiceInsuranceMethod;

    /**
     * Built in initializeDelegates from the special size ID of the product-list data access.
     */
    protected SizeDefinition specialSizeDefinition;

    /**
     * Each of these company flags is true when the database code equals the matching literal
     * exactly.
     */
    protected boolean forCompanySTE;

    protected boolean isCustomerBNL;

    protected boolean forCompanyWMU;

    protected boolean forCompanyARW;

    protected boolean forCompanyLLG;

    protected boolean forCompanySGS;

    protected boolean forCompanySMG;

    protected int invoicePriceDeterminationMethod;

    protected DeliverySchemeProcedures deliverySchemesProcedures;

    /**
     * True only when CHARGEWASHCOGCHG/WEEK is on and CHANGESWEEKRELATEDTOMAX equals 2. It is
     * passed to ProductListPerCustomer.shouldInvoice.
     */
    protected boolean ssCogEnabled = false;

    protected boolean ssChargeWashChangesWeek = false;

    /**
     * Falls back to true, not false, when the setting cannot be read.
     */
    protected boolean checkInvoicedBU;

    protected boolean isNETPRICEONINVOICE;

    protected boolean hasBDE;

    /**
     * Gate for displayTimeAndMemory. The constructor does not change it, so that method does
     * nothing unless the field is set elsewhere.
     */
    protected boolean DISPLAY_TIME_MEMORY = false;

    /**
     * Time and used memory from the previous displayTimeAndMemory call. lastMemoryValue starts at
     * 0, so the first delta equals the whole memory in use.
     */
    protected Timestamp crtTimeStamp;

    protected long lastMemoryValue;

    protected boolean runGarbageCollector = false;

    /**
     * Per-language caches filled by loadProductFromList and its sibling loaders.
     * updateStrDescription has adjusted the descriptions on these objects for one language, so the
     * caches are emptied when the customer language changes.
     */
    protected ArrayList products = new ArrayList();

    protected ArrayList sizeDefinitions = new ArrayList();

    protected ArrayList finMethods = new ArrayList();

    protected ArrayList productGroups = new ArrayList();

    /**
     * ProductGroupPerCustomer entries keyed by product group, used by fillPGDescription. They are
     * cleared on each customer switch because the custom code belongs to one customer.
     */
    protected Hashtable productGroupsPerCustomer = new Hashtable();

    /**
     * Language of the last customer seen by actionsAfterSwitchingCustomer. It is null before the
     * first switch, so the first customer does not empty the language caches.
     */
    private Language previousLanguage = null;

    protected boolean hasModuleMasterAccountManagement;

    protected int underUseMethod;

    protected boolean hasInvoiceSubscriptions;

    /**
     * Tax groups to suppress, per States object. loadStatesTaxGroup adds at most one entry per
     * state.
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

    /**
     * When true and no cluster is passed in, header creation takes the invoice cluster from the
     * customer or the debtor.
     */
    private boolean fillCluster = false;

    /**
     * Set in initializeDelegates, not in the constructor, so it stays false until that method
     * runs.
     */
    boolean hasInvoicePerActivity;

    /**
     * Also set in initializeDelegates.
     */
    boolean freeOfChargeInCplPerDate;

    boolean hasModuleOutScanNoDelivery;

    // CustomerSpecific
    boolean isCustomerEUT;

    /**
     * When true, sales-note stock transactions also lower the stock quantity at the truck's
     * location.
     */
    private boolean recordPassiveTruckStock;

    /**
     * Stock transaction type IDs looked up in the constructor by code "450" and "50".
     * createStockTransactionsForSalesNotes uses the first for driver sales or sales with a truck
     * location, and the second for all other sales.
     */
    private long soldFromTruckStockID;

    private long soldFromStockID;

    protected boolean hasImageCare = false;

    /**
     * Insurance subtype descriptions keyed by the subtype number as a string, read by
     * getInfoForInsurance. It is null if loading failed in initializeDelegates.
     */
    protected Hashtable invoiceLineSubtypeDescriptionHS = null;

    /**
     * In createInvoiceHeader, 1 takes the customer's invoice cluster and any other value takes the
     * debtor's. It is 0 when the setting is unreadable.
     */
    protected int clusterSelection;

    /**
     * Static, so the value from the generator constructed most recently is used by all of them,
     * including the static createNewLogFileForInvoiceJob.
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

    /**
     * With 0, getDistinctDeliveryDatesNoCorrTickets collects one DTOPackingNote per note; with any
     * other value it collects plain delivery dates.
     */
    protected int ssSpcChargePerDelNot;

    protected boolean hasRouteAssistant;

    // Contract P.O.
    protected boolean hasContractPO;

    // minimum invoice amount to be configured at P.O. level.
    protected boolean minimumInvoiceAmtPDA;

    /**
     * Cache for loadContractPOLineFromList, matched with equals.
     */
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
     * Reset to null on each customer switch.
     */
    protected CostCenter lastInvoicedCostCenter = null;

    /**
     * With 0, transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly multiplies weekly
     * prices by the coefficient. With any other value the weekly price is returned unchanged.
     */
    protected int coefficientCalculationSS = 0;

	/**
	 * Reads the plant's system settings and module flags into fields once, so the later invoice
	 * steps use fixed values for the whole run. Most reads are guarded one by one: a failed module
	 * lookup turns only its own flag false, and a failed setting read falls back to false, 0 or
	 * null through the getter methods.
	 */
	public AbstractInvoiceGenerator(Session session) throws ServerArchipelException
	{
		// the delegate fields declared "= null" above are set again after MethodObject filled them
		DependencyInjector.injectDependencies(this);
		// The session must be set before the resource bundle and before any get system-setting
		// call, since both read the current business unit or the language from it.
		this.session = session;
		res = ABSResourceBundle.getBundle(
			"InvoiceGenerator_Res",
			ABSUtil.getLocale(
				session.getCurrentLanguage().getCode()));


		DEBUG_LEVEL = getIntSystemSetting("DEBUG_LEVEL");
		
		taxDefinition = getStringSystemSetting("TAXDEFINITION");
		// ZEROAMOUNTINVOICELINES is read twice, here and for deleteZeroLines below. Value 2 sets
		// both flags, value 3 sets neither, and for example value 1 sets only zeroLines.
		zeroLines = getIntSystemSetting("ZEROAMOUNTINVOICELINES") != 3;
		bFinalizeZeroAmount = getBooleanSystemSetting("FINALIZEZEROAMTINVOICES");
		deliveryDaysUS = getBooleanSystemSetting("DELIVERYDAYS_US");
		sqOnWearerLevel = getBooleanSystemSetting("SQONWEARERLEVEL");
		useLegalNameBillTo = getBooleanSystemSetting("USELEGALNAMEBILLTO");
		useLegalNameDelTo = getBooleanSystemSetting("USELEGALNAMEDELTO");
	    creditSqueezeType = getIntSystemSetting("CREDITSQUEEZETYPE");
		fillARTransactionDateSysSetting = getIntSystemSetting("FILLARTRANSACTIONDATE");
		creditSqueezeToAR = getBooleanSystemSetting("CREDITSQUEEZETOAR");
		noRentOnDeliveryStop = getBooleanSystemSetting("NORENTONDELIEVERYSTOP");
		onlyMinAmountInvoice = getBooleanSystemSetting("ONLYMINAMOUNTINVOICE");
		recOnSiteInventory = getBooleanSystemSetting("RECORDONSITEINVENTORY");
        // Second read of ZEROAMOUNTINVOICELINES; this flag is true only for value 2.
        deleteZeroLines = getIntSystemSetting("ZEROAMOUNTINVOICELINES") == 2;
		useTurnoverGroup = getBooleanSystemSetting("USETURNOVERGROUP");
		roundTotalAmntInvoice = getIntSystemSetting("ROUNDTOTALINVOICEAMNT");
		setPricePerChange = getBooleanSystemSetting("SETPRICEPERCHANGE");
		weightDecimals = getIntSystemSetting("WEIGHTDECIMALSMANUALINPUT");
		invoiceCollapseModels = getBooleanSystemSetting("INVCOLLAPSEMODELS");
		invoiceInsuranceMethod = getIntSystemSetting("INVOICEINSURANCEMETHOD");
		isInvoiceFuturePrice = getBooleanSystemSetting("INVOICEFUTUREPRICE");
		invoiceInactiveCustomer = getIntSystemSetting("INVOICEINACTIVECUSTOMER");
		inAdvancePriceDate = getIntSystemSetting("INADVANCEPRICEDATE");
		clientInvoicedBasedOn = getIntSystemSetting("CLIENTINVOICEDBASEDON");
		settingEmblemsOnSalesNote = getIntSystemSetting("EMBLEMSONSALESNOTE");
		bm3RentBasedOnRQA = getIntSystemSetting("BM3RENTBASEDONRQA");
		     
		// insurance method not set, default to 1
		if (invoiceInsuranceMethod == 0)
		{
			invoiceInsuranceMethod = 1;
		}
		weeksWarnLossCharge = getIntSystemSetting("WEEKSWARNLOSSCHARGE");
		warnLossPeriod = getIntSystemSetting("WARNLOSSPERIOD");
		invoicePriceDeterminationMethod = getIntSystemSetting("INVPRICEDETERMMETHOD");
		underUseMethod = getIntSystemSetting("UNDERUSEMETHOD");

		// Set an object with the procedures to be used to calculate delivery counters (if any)
		deliverySchemesProcedures = new DeliverySchemeProcedures();
		
		invoiceInactiveCPLProducts = getIntSystemSetting("INVOICEINACTIVECPLPRODUCT");
		lossForPoolMethod = getIntSystemSetting("LOSSFORPOOLMETHOD");
		coefficientCalculationSS = getIntSystemSetting("COEFFICIENTCALCULATION");


		// An unreadable CHECKINVOICEBUSINESSUNIT is reported through the full error handler and
		// then treated as true, unlike the module flags below, which fall back to false.
		try {
			checkInvoicedBU =
					AppServer.getInstance().getBooleanSettingValue(
						session.getCurrentBusinessUnit().getPlant(),
						"CHECKINVOICEBUSINESSUNIT");
		}
		catch(Exception ex) {
			ExceptionHandlerServer.handle(
				ex,
				res.getString("Invoice_Generator"),
				res.getString("Error _getting") + " " +
					"CHECKINVOICEBUSINESSUNIT" + " " +
					res.getString("systemsetting_"),
				false,
				true,
				session,
				null);

			checkInvoicedBU = true;
		}
		isNETPRICEONINVOICE = getBooleanSystemSetting("NETPRICEONINVOICE");

		// Stored in a static field, so it also decides the destination for log files that the
		// static factories create later.
		settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(
			session.getCurrentBusinessUnit().getPlant()
		);

		// Each module probe is wrapped on its own, so one failed lookup turns only that flag false
		// and the rest still load.
		try {
		    hasUnderUse = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "UNDERUSE");
		} catch (Exception ex) {
		    hasUnderUse = false;
		}

		try {
            hasModuleWashChangesPerWeek = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "WASHCHANGESPERWEEK");
        } catch (Exception ex) {
            hasModuleWashChangesPerWeek = false;
        }

		try {
            hasModuleMasterAccountManagement = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "MASTERACCOUNTMANAGEMENT");
        } catch (Exception ex) {
            hasModuleMasterAccountManagement = false;
        }

		try {
            hasModuleCorrectionsInvoicesInAdvance = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "CORRECTIONSINVOICESINADVANCE");
        } catch (Exception ex) {
            hasModuleCorrectionsInvoicesInAdvance = false;
        }

		try {
            hasVariableServices = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "VARIABLESERVICES");
        } catch (Exception ex) {
            hasVariableServices = false;
        }

		try {
		    exportProteus = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "EXPORTPROTEUS");
		} catch (Exception ex) {
		    exportProteus = false;
		}

		// Built for the same session; later steps share it.
		sqProcess = new StatusQuoScheduledProcess(session);

		// Starts at 0 and returns to 0 if reading the setting throws.
		acceptGiroFormat = 0;
		try
		{
			acceptGiroFormat = getIntSystemSetting("ACCEPTGIROFORMAT");
		}
		catch (Exception e1)
		{
			acceptGiroFormat = 0;
		}

		// invoiceFinalization exists only when the giro format setting is non-zero, so code that
		// uses it must check the setting first.
		if (acceptGiroFormat != 0)
		{
			invoiceFinalization = new InvoiceFinalization(session);
		}

		// For company STE different settings are used

		forCompanySTE = false;

		// The database code is fetched again for each company flag. Each flag becomes true only on
		// an exact, case-sensitive match, and a null code leaves it false.
		try
		{
		    String customerCode = AppServer.getInstance().getDatabaseCode();

		    if (customerCode != null &&
		        customerCode.equals("STE"))
		    {
		        forCompanySTE = true;
		    }
		}
		catch (Exception e)
		{
			forCompanySTE = false;
		}

		//************* BNL **************************
        isCustomerBNL = false;

        try
		{
		    String customerCode = AppServer.getInstance().getDatabaseCode();

		    if (customerCode != null &&
		        customerCode.equals("BNL"))
		    {
		        isCustomerBNL = true;
		    }
		}
		catch (Exception e)
		{
			isCustomerBNL = false;
		}

		//***************** WMU ***************************
		forCompanyWMU = false;

		try
		{
		    String customerCode = AppServer.getInstance().getDatabaseCode();

		    if (customerCode != null &&
		        customerCode.equals("WMU"))
		    {
		        forCompanyWMU = true;
		    }
		}
		catch (Exception e)
		{
			forCompanyWMU = false;
		}

		//************** ARW *******************************
		forCompanyARW = false;
		try
		{
		    String customerCode = AppServer.getInstance().getDatabaseCode();

		    if (customerCode != null &&
		        customerCode.equals("ARW"))
		    {
		        forCompanyARW = true;
		    }
		}
		catch (Exception e)
		{
			forCompanyARW = false;
		}

		//************** LLG ******************************
		forCompanyLLG = false;

		try
		{
			String customerCode = AppServer.getInstance().getDatabaseCode();

			if (customerCode != null && customerCode.equals("LLG"))
			{
				forCompanyLLG = true;
			}
		}
		catch (Exception e)
		{
			forCompanyLLG = false;
		}

		//************** SGS ******************************
		forCompanySGS = false;

		try
		{
			String customerCode = AppServer.getInstance().getDatabaseCode();

			if (customerCode != null && customerCode.equals("SGS"))
			{
				forCompanySGS = true;
			}
		}
		catch (Exception e)
		{
			forCompanySGS = false;
		}

		//*************** SMG****************************
		forCompanySMG = false;

		try
		{
			String customerCode = AppServer.getInstance().getDatabaseCode();

			if (customerCode != null && customerCode.equals("SMG"))
			{
				forCompanySMG = true;
			}
		}
		catch (Exception e)
		{
			forCompanySMG = false;
		}
		//************* END OF **********************************

		Plant plant = session.getCurrentBusinessUnit().getPlant();

		try {
			// Both parts must hold: the boolean setting on, and the int setting equal to 2.
			this.ssCogEnabled = AppServer.getInstance().getBooleanSettingValue(plant, "CHARGEWASHCOGCHG/WEEK") &&
					AppServer.getInstance().getIntSettingValue(plant, "CHANGESWEEKRELATEDTOMAX") == 2;
		} catch (Exception ex) {
			// On error the flag keeps its default false and only a log entry is written.
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
		}

		try {
			this.ssChargeWashChangesWeek = AppServer.getInstance().getBooleanSettingValue(plant, "CHARGEWASHCHG/WEEK");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
		}

		try {
		    hasBDE = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "BDE");
		} catch (Exception ex) {
		    hasBDE = false;
		}

		try
        {
            hasInvoiceSubscriptions = AppServer.getInstance().hasInvoiceSubscriptions(
        		session.getCurrentBusinessUnit().getPlant().getCode());
        } catch (Exception ex) {
        	hasInvoiceSubscriptions = false;
        }

		try {
			hasRENTBASEDONMAX = AppServer.getInstance().hasModule(
					session.getCurrentBusinessUnit().getPlant().getCode(), "RENTBASEDONMAX");
		} catch (Exception ex) {
			hasRENTBASEDONMAX = false;
		}

		try {
			// When FILLCLUSTER cannot be read, clusters are not filled automatically and the error
			// is only logged.
			fillCluster = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "FILLCLUSTER");
		} catch (Exception eFillCluster) {
			fillCluster = false;
			ExceptionHandlerServer.handleWithLogOnly(eFillCluster, "Error finding SystemSetting fillCluster");
		}

		recordPassiveTruckStock = false;
		try {
			// Errors here go to the full exception handler, while the flag keeps its false start
			// value.
			recordPassiveTruckStock = AppServer.getInstance().getBooleanSettingValue(
					session.getCurrentBusinessUnit().getPlant(),
					"RECORDPASSIVETRUCKSTOCK");
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}

		// Both IDs are resolved in the session locale and kept for the whole run; no error guard
		// surrounds these two lookups.
		this.soldFromTruckStockID =
				AppServer.getInstance().getTransactionTypeID("450", session.getLocale());
		this.soldFromStockID =
				AppServer.getInstance().getTransactionTypeID("50", session.getLocale());

		try {
			this.hasImageCare = AppServer.getInstance().hasModule(
					session.getCurrentBusinessUnit().getPlant().getCode(),
					"IMAGECARE");
		} catch (Exception e) {
			this.hasImageCare = false;
			ExceptionHandlerServer.handle(e);
		}

		try {
			this.hasEasyCare = AppServer.getInstance().hasModule(
					session.getCurrentBusinessUnit().getPlant().getCode(),
					"EASYCARE");
		} catch (Exception e) {
			this.hasEasyCare = false;
			ExceptionHandlerServer.handle(e);
		}

		try {
			this.hasCustomerInsurancePriceProduct = AppServer.getInstance().hasModule(
					session.getCurrentBusinessUnit().getPlant().getCode(),
					"CUSTOMERINSURANCEPRICEPRODUCT");
		} catch (Exception e) {
			this.hasCustomerInsurancePriceProduct = false;
			ExceptionHandlerServer.handle(e);
		}

		try {
			this.clusterSelection = AppServer.getInstance().getIntSettingValue(
					session.getCurrentBusinessUnit().getPlant(),
					"CLUSTERSELECTION");
		} catch (Exception e) {
			this.clusterSelection = 0;
			ExceptionHandlerServer.handle(e);
		}

		try {
            specialChargeDelPerPieceRent = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(),
                    "SPECIALCHARGEDELPIECERENT" );
        } catch (Exception e) {
            this.specialChargeDelPerPieceRent = false;
            ExceptionHandlerServer.handle(e);
        }

		try {
			this.hasLoadOptimizer = AppServer.getInstance().hasModule(
					session.getCurrentBusinessUnit().getPlant().getCode(),
					"LOADOPTIMIZER");
		} catch (Exception e) {
			this.hasLoadOptimizer = false;
			ExceptionHandlerServer.handle(e);
		}

		try
        {
            hasSERVICECOSTS = AppServer.getInstance().hasModule(
        		session.getCurrentBusinessUnit().getPlant().getCode(), "SERVICECOSTS");
        } catch (Exception ex) {
        	hasSERVICECOSTS = false;
        }

		try {
            hasWeekStatistics = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "WEEKSTATISTICS");
		} catch (Exception ex) {
		    hasWeekStatistics = false;
		}

		try {
			hasModuleCUSTOMERAUDITREPORTS =
				AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "CUSTOMERAUDITREPORTS");
		} catch (Exception e) {
			hasModuleCUSTOMERAUDITREPORTS = false;
		}
		
		try {
			hasModuleFAKT =	AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "FAKT");
		} catch (Exception e) {
			hasModuleFAKT = false;
		}

		try {
			hasModuleDIRECTINVOICEALLSERVICES =
				AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "DIRECTINVOICEALLSERVICES");
		} catch (Exception e) {
			hasModuleDIRECTINVOICEALLSERVICES = false;
		}

		try {
			hasModulePWBBASIS =
				AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "PWBBASIS");
		} catch (Exception e) {
			hasModulePWBBASIS = false;
		}
		
		hasExportInvoicesSMG = false;
		try {
			hasExportInvoicesSMG = AppServer.getInstance().hasModule(
					session.getCurrentBusinessUnit().getPlant().getCode(), "EXPORTINVOICESSMG");
		} catch(Exception ex) {
			hasExportInvoicesSMG = false;
			ExceptionHandlerServer.handleWithLogOnly(ex, "Fail to check EXPORTINVOICESSMG module!");
		}
		
		try {
			hasCappedClientInvoices = AppServer.getInstance().hasModule(
					session.getCurrentBusinessUnit().getPlant().getCode(), "CAPPEDCLIENTINVOICES");
		} catch (Exception e) {
			hasCappedClientInvoices = false;
		}
		
		try {
			hasResidentialFlatRate = AppServer.getInstance().hasModule(
					session.getCurrentBusinessUnit().getPlant().getCode(), "CLIENTCEILINGAMOUNT");
		} catch (Exception e) {
			hasResidentialFlatRate = false;
		}
		
		settlementActive = getBooleanSystemSetting("SETTLEMENTACTIVE");
		
		try {
			hasTrade = AppServer.getInstance().hasModule(
					session.getCurrentBusinessUnit().getPlant().getCode(), "TRADE");
		} catch(Exception ex) {
			hasTrade = false;
			ExceptionHandlerServer.handleWithLogOnly(ex, "Fail to check TRADE module!");
		}
		
		try {
			hasTextileControlling = AppServer.getInstance().hasModule(
					session.getCurrentBusinessUnit().getPlant().getCode(), "TEXTILECONTROLLING");
		} catch(Exception ex) {
			hasTextileControlling = false;
			ExceptionHandlerServer.handleWithLogOnly(ex, "Fail to check TEXTILECONTROLLING module!");
		}
		
		try {
			hasBUDGETMGMTINVOICING = AppServer.getInstance().hasModule(
					session.getCurrentBusinessUnit().getPlant().getCode(), "BUDGETMGMTINVOICING");
		} catch(Exception ex) {
			hasBUDGETMGMTINVOICING = false;
			ExceptionHandlerServer.handleWithLogOnly(ex, "Fail to check BUDGETMGMTINVOICING module!");
		}
		
		// hasTextileControlling is also set when BUDGETMGMTINVOICING is present, so code that
		// checks the first flag also covers budget invoicing.
		hasTextileControlling = hasTextileControlling || hasBUDGETMGMTINVOICING;
		
		try {
			hasPWBBasis = AppServer.getInstance().hasModule(
					session.getCurrentBusinessUnit().getPlant().getCode(), "PWBBASIS");
		} catch(Exception ex) {
			hasPWBBasis = false;
			ExceptionHandlerServer.handleWithLogOnly(ex, "Fail to check hasPWBBasis module!");
		}	
		
		try {
			hasPWBRent = AppServer.getInstance().hasModule(
					session.getCurrentBusinessUnit().getPlant().getCode(), "PWBRENT");
		} catch(Exception ex) {
			hasPWBRent = false;
			ExceptionHandlerServer.handleWithLogOnly(ex, "Fail to check hasPWBRent module!");
		}
		
		try {
			hasBM2Excess = AppServer.getInstance().hasModule(
					session.getCurrentBusinessUnit().getPlant().getCode(), "BM2EXCESS");
		} catch(Exception ex) {
			hasBM2Excess = false;
			ExceptionHandlerServer.handleWithLogOnly(ex, "Fail to check hasPWBBasis module!");
		}	
		try {
			hasRELATEDLOANBILLING = AppServer.getInstance().hasModule(
					session.getCurrentBusinessUnit().getPlant().getCode(), "RELATEDLOANBILLING");
		} catch(Exception ex) {
			hasRELATEDLOANBILLING = false;
			ExceptionHandlerServer.handleWithLogOnly(ex, "Fail to check hasPWBBasis module!");
		}	
		
		try {
			hasHeavySoil = AppServer.getInstance().hasModule(
					session.getCurrentBusinessUnit().getPlant().getCode(), "HEAVYSOIL");
		} catch(Exception ex) {
			hasHeavySoil = false;
			ExceptionHandlerServer.handleWithLogOnly(ex, "Fail to check hasPWBBasis module!");
		}	
		
		try {
			// Writing the literal first keeps a null database code from throwing; it simply gives
			// false.
			databasecodeURM = "URM".equals(AppServer.getInstance().getDatabaseCode());
		} catch(Exception ex) {
			databasecodeURM = false;
			ExceptionHandlerServer.handleWithLogOnly(ex, "Fail to check database code!");
		}	
		
		try {
			this.ssSpcChargePerDelNot = AppServer.getInstance().getIntSettingValue(
					session.getCurrentBusinessUnit().getPlant(), "SPECCHARGEPRINTEDNOTE");
		} catch (Exception e) {
			this.ssSpcChargePerDelNot = 0;
			ExceptionHandlerServer.handle(e);
		}
		
		hasRouteAssistant = false;
		try {
			// True when either of the two named modules is present. Unlike the other module
			// checks, no plant code is passed.
			hasRouteAssistant = AppServer.getInstance().hasOneOfModules(
					"ROUTEASSISTANT", "ROUTEASSISTANTANDROID");
		} catch (Exception e) {
			hasRouteAssistant = false;
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		
		minimumInvoiceAmtPDA = false;
		try {
			// True only when the setting equals 2; other values and read errors give false.
			minimumInvoiceAmtPDA = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), 
					"MINIMUMINVOICEAMTPDA")==2;
		} catch (Exception e) {
			minimumInvoiceAmtPDA = false;
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		
		this.bm2TemporaryStopRentSetting = 0;
		try {
			bm2TemporaryStopRentSetting = AppServer.getInstance().getIntSettingValue(
					session.getCurrentBusinessUnit().getPlant(), "BM2TEMPORARYSTOPRENT");
		} catch (Exception ex) {
			bm2TemporaryStopRentSetting = 0;
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
		
		this.hasContractPO = false;
		try {
			this.hasContractPO = AppServer.getInstance().hasModule(
					session.getCurrentBusinessUnit().getPlant().getCode(), "CONTRACTPO");
		} catch (Exception e) {
			this.hasContractPO = false;
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		
		try {
			isRouteObligated = AppServer.getInstance().getBooleanSettingValue(
					session.getCurrentBusinessUnit().getPlant(), "ROUTEOBLIGATED");
		} catch (Exception ex) {
			isRouteObligated = false;
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
		
		try {
			hasFreeCleanChange = AppServer.getInstance().hasModule(
					session.getCurrentBusinessUnit().getPlant().getCode(), "FREECLEANCHANGE");
		} catch (Exception ex) {
			hasFreeCleanChange = false;
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
		
		try
		{
			hasResidualValueHistory = AppServer.getInstance().hasModule(
					session.getCurrentBusinessUnit().getPlant().getCode(), "RESIDUALVALUEHISTORY");
		}
		catch (Exception ex)
		{
			hasResidualValueHistory = false;
		}
		
		try
		{
			hasMinResidualValueAmount = AppServer.getInstance().hasModule(
					session.getCurrentBusinessUnit().getPlant().getCode(), "MINRESIDUALVALUEAMOUNT");
		}
		catch (Exception ex)
		{
			hasMinResidualValueAmount = false;
		}
		
		try
		{
			settingStoreTestInvoiceJob = AppServer.getInstance().getBooleanSettingValue(
					session.getCurrentBusinessUnit().getPlant(),
					"STORETESTINVINVOICEJOB");
		}
		catch (Exception ex)
		{
			settingStoreTestInvoiceJob = false;
		}

		// Set last, after all settings are in place. It keeps info-level lines from addToLog
		// flowing to the logger.
		logger.setLevel(Level.INFO);
	}

	/**
	 * Books the stock issue for sales notes that are being invoiced. For each qualifying work
	 * order line it finds or creates the stock reservation per grade, writes a negative stock
	 * transaction dated on the invoice date, and links that transaction back to the line. A null
	 * list does nothing.
	 */
	protected void createStockTransactionsForSalesNotes(Transaction trans, ArrayList workOrders, Date invoiceDate) throws ServerArchipelException
	{
		if (workOrders == null)
			return;
		Iterator it = workOrders.iterator();
		while (it.hasNext())
		{
			WorkOrder wo = (WorkOrder)it.next();
			// Driver sales qualify at once. Otherwise the order must have origin 6 and no mounting
			// order, and only then does the truck-load query run, because && stops at the first
			// false part.
			if (wo.isDriverSales() || (wo.getOrigin() == 6 && //if SN has MO, it must have transactions, no change
								wo.getMountingOrder() == null && //verify SN, if driver - always has transactions, if from truck load, can have them if filled by driver on mobile
								pdWorkOrder.isSalesNoteFromTruckLoad(trans, wo.getID())))
			{
				StockRoomLocation truckLocation = null;

				// The truck location is looked up only when the order has a route control and
				// passive truck stock is recorded. Otherwise it stays null, and the stock-room
				// type and location -1 are used below.
				if (wo.getRouteControl()!=null&&recordPassiveTruckStock)
					truckLocation = pdStockRoomLocation.getStockRoomLocationForRouteControl(trans, wo.getRouteControl().getID());

				Iterator itLines = wo.getAllWorkOrderLines().iterator();
				while (itLines.hasNext())
				{
					WorkOrderLine wol = (WorkOrderLine)itLines.next();
					StockReservationPerGrade srpg = null;
					ArrayList srpgIDs = new ArrayList();
					// Lines of a work order without a processing stock room are skipped by the
					// else branch, so no stock is booked for them.
					if (wo.getProcessingStockRoom() != null)
					{
						// Picked notes whose product delivers from the pick list (value 1) take
						// their pairs from the picking. Each pair is a list of the reservation ID
						// as a Long and the quantity as an Integer, the same shape the else branch
						// builds.
						if (wo.isWorkOrderPicked() && wol.getProduct().getDeliverFromOnPickListRSCSN() == 1)//it is possible that one SRC has to be split to multiple SRPGs
							srpgIDs = pdWorkOrderLine.getSRGForPickedSN(trans, wol.getID());
						else
						{
							srpg = stockRoomService.findStockReservationPerGrade(trans, wo.getProcessingStockRoom().getID(), wol.getProduct().getID(), wol.getSizeDefinition().getID(),
									wol.getRequestedGrade().getID(), false);
							long srpgId;
							// When the reservation has been removed, the stock definition per item
							// and a reservation for the requested grade are created or reused, so
							// the transaction still has a reservation to book against.
							if (srpg == null)//reservation is removed
							{
								long sdpiID = stockRoomService.createOrGetStockDefinitionPerItem(trans, wo.getProcessingStockRoom().getID(), wol.getProduct().getID(),
												wol.getSizeDefinition().getID(), 0L, false ,true);
								srpgId = stockRoomService.createOrGetStockReservationPerGrade(trans, sdpiID, wol.getRequestedGrade().getID(), true);
							}
							else
								srpgId = srpg.getID();
							ArrayList srpgAR = new ArrayList(2);
							srpgAR.add(Long.valueOf(srpgId));
							// The quantity filled on the line: 3 units filled give the pair
							// [reservation ID, 3] and, further down, a transaction of -3.
							srpgAR.add(Integer.valueOf(wol.getQuantityFilled()));
							srpgIDs.add(srpgAR);
						}
					}
					else
						continue;
					for (int j = 0; j < srpgIDs.size(); j++)
					{
						ArrayList srpgAR = (ArrayList)srpgIDs.get(j);
						long srpgID = (Long)srpgAR.get(0);
						int qty = ((Integer)srpgAR.get(1)).intValue();
						// Truck stock is lowered only when a truck location was found, using the
						// line's unique-coding flag.
						if (recordPassiveTruckStock && truckLocation != null)
							pdStockQuantity.decreaseQtyUniqueOrNotUnique(trans, srpgID, truckLocation.getID(), qty, wol.isCodeUniquely());
						// Books the quantity as negative. The type is the truck type for driver
						// sales or a known truck location, and the stock type otherwise. The
						// location is -1 when there is no truck.
						long stockTransID = stockRoomService.createOrStoreStockTransaction(trans, srpgID,
							wol.getReasonCode().getID(), -qty, wol.isCodeUniquely(), 
							(wo.isDriverSales() || truckLocation != null) ? soldFromTruckStockID : soldFromStockID, false, invoiceDate, 
							ABSUtil.getTimestampForDateWithSystemTime(invoiceDate), 
							truckLocation == null ? -1L : truckLocation.getID(), -1L);

						// Writes the work order number and the constant 6 onto the stock
						// transaction just created, with the same transaction type as above.
						pdStockTransaction.updateStockTransaction(trans, stockTransID, 
								(wo.isDriverSales() || truckLocation != null) ? soldFromTruckStockID : soldFromStockID,
								srpgID, wo.getWorkOrderNumber(), 6);

						WorkOrderStockTransaction wost = new WorkOrderStockTransaction();
						wost.setStockTransaction(new StockTransaction(stockTransID));
						wost.setWorkOrderLine(wol);
						// The link stores the quantity taken from this reservation, so a picked
						// line split over several reservations is booked once per split row.
						wost.setQuantity(qty);
						pdWorkOrderStockTransaction.create(trans, wost);
					}
				}
			}
		}
	}

	/**
	 * Attaches each line to its work order in the invoiced list, found with indexOf and so with
	 * WorkOrder.equals. Lines whose order is not in the list are dropped. Lines are appended to
	 * any lines the order already holds, and a missing line list is created first.
	 */
	protected void relinkWorkOrderLines(ArrayList salesAndCreditNotesInvoiced, ArrayList salesAndCreditNotesLines)
	{//none of work order lines belonging to same work order can be invoiced differently
		if (salesAndCreditNotesInvoiced == null || salesAndCreditNotesLines == null)
			return;
		Iterator itLines = salesAndCreditNotesLines.iterator();
		while (itLines.hasNext())
		{
			WorkOrderLine wol = (WorkOrderLine)itLines.next();
			int idx = salesAndCreditNotesInvoiced.indexOf(wol.getWorkOrder());
			if (idx >= 0)
			{
				WorkOrder wo = (WorkOrder)salesAndCreditNotesInvoiced.get(idx);
				if (wo.getAllWorkOrderLines() == null)
					wo.setAllWorkOrderLines(new ArrayList());
				wo.getAllWorkOrderLines().add(wol);
			}
		}
	}

	/**
	 * Shortcut with no customer country (-1), which makes the US path use the plant's taxable
	 * country.
	 */
	protected TaxGroup[] getTaxGroupPerInvoiceLineType(Transaction trans, ArrayList[] allowedTaxGroups, long customerID) throws ServerArchipelException
	{
		return getTaxGroupPerInvoiceLineType(trans, allowedTaxGroups, customerID, -1L);
	}

	/**
	 * Shortcut that does not restrict the lookup to customer-specific tax groups.
	 */
	protected TaxGroup[] getTaxGroupPerInvoiceLineType(Transaction trans, ArrayList[] allowedTaxGroups, long customerID, long customerCountryID) throws ServerArchipelException
	{
		return getTaxGroupPerInvoiceLineType(trans, allowedTaxGroups, customerID, customerCountryID, false);
	}

	/**
	 * Returns the tax group for each configured invoice line type, indexed by line type number.
	 * The US path checks each group against the allowed lists; the other path prefers a
	 * customer-specific group. retrievePlantInvoiceLineTypes must have run, since it fills both
	 * invoiceLineTypes and taxableCountry.
	 */
	protected TaxGroup[] getTaxGroupPerInvoiceLineType(Transaction trans, ArrayList[] allowedTaxGroups, long customerID, long customerCountryID, boolean onlyCustomerTax) throws ServerArchipelException
	{
		// 33 slots, so each index equals its line type number; slot 0 stays null.
		TaxGroup[] taxGroups = new TaxGroup[33];
		if (taxDefinition.equals("US"))
		{
			for (int i = 1; i <= 32; i++)
			{
				// In the US path a slot is filled only if the type is configured, has a non-zero
				// tax type, and an allowed list was given; otherwise it is null.
				if (isInvoiceLineTypeDefined(i) && invoiceLineTypes[i].getTaxType()!=0 && allowedTaxGroups!=null)
				{
					// Uses the customer's country when one was given, else the plant's taxable
					// country. The lookup type 4 is passed on unchanged.
					taxGroups[i] = pdTaxGroup.getRelatedTaxGroup(4, trans, invoiceLineTypes[i].getID(),
							customerCountryID!=-1L?customerCountryID:taxableCountry.getID());
					// The allowed lists are indexed by the line type's database ID, not its type
					// number. A group that is missing from its list clears the slot.
					if (allowedTaxGroups[(int)invoiceLineTypes[i].getID()] == null ||
							!allowedTaxGroups[(int)invoiceLineTypes[i].getID()].contains(taxGroups[i]))
						taxGroups[i] = null;
				}
				else
					taxGroups[i] = null;
			}
		}
		else
		{
			for (int i = 1; i <= 32; i++)
			{
				// Outside the US, getApplicableTaxGroup tries the customer-specific group first,
				// with tax type 0 and no date. The country is -1 when taxableCountry is not
				// loaded.
				if (isInvoiceLineTypeDefined(i))
					taxGroups[i] = getApplicableTaxGroup(4, trans, invoiceLineTypes[i].getID(),
							taxableCountry!=null?taxableCountry.getID():-1L, customerID, 0, 
									null, onlyCustomerTax);
				else
					taxGroups[i] = null;
			}
		}
		return taxGroups;
	}

	// rent is not billed if one of the following conditions is met:
	// 1. line is inactive and inactive products are not invoiced
	// 2. delivery scheme is missing or inactive (when checkDeliveryScheme = true)
	// 3. week appears in temporary rent stop week list or year-week list
	// 4. date appears in temporary rent stop date list
	// 5. week is not part of the season (when checkSeason = true)
	protected boolean shouldBillRentFromSDL(StandardDeliveryLine sdl, Date date, boolean checkDeliveryScheme)
	{
		return shouldBillRentFromSDL(sdl, date, checkDeliveryScheme, false);
	}

	protected boolean shouldBillRentFromSDL(StandardDeliveryLine sdl, Date date, boolean checkDeliveryScheme, boolean checkSeason)
	{
		// An inactive line is still billed when INVOICEINACTIVECPLPRODUCT is non-zero.
		if (!sdl.isActive(date) && invoiceInactiveCPLProducts == 0)
			return false;
		if (checkDeliveryScheme)
		{
			if (sdl.getDeliveryScheme() == null)
				return false;
			if (!DeliverySchemeProcedures.isDeliverySchemeActive(sdl.getDeliveryScheme(), date))
				return false;
		}

		// The three temporary-stop checks run in this order, and any match stops rent at once.
		TemporaryDeliveryStop tdsWeek = sdl.getWeekStop(date);
		if (tdsWeek!=null && tdsWeek.isTempRentStopWeek())
			return false;

		TemporaryDeliveryStop tdsYearWeek = sdl.getYearWeekStop(date);
		if (tdsYearWeek!=null && tdsYearWeek.isTempRentStopYearWeek())
			return false;

		TemporaryDeliveryStop tdsDateStop = sdl.getDateStop(date);
		if (tdsDateStop!=null && tdsDateStop.isTempStopRentForDate())
			return false;

		// Only the week number is compared with the season weeks, not the year, so week 5 of any
		// year matches a season that lists week 5. A season with no weeks bills nothing.
		if (checkSeason && sdl.getSeason()!=null)
		{
			if (sdl.getSeason().getAllWeeks() == null || sdl.getSeason().getAllWeeks().size() == 0)
				return false;
			int week =  ABSUtil.getWeekNumber(date);
			Iterator it = sdl.getSeason().getAllWeeks().iterator();
			SeasonWeek sw = null;
			while (it.hasNext())
			{
				sw = (SeasonWeek)it.next();
				if (sw.getWeekNumber() ==  week)
					return true;
			}
			return false;
		}
		return true;
	}

	
	/**
	 * Asks the application server again on each call instead of reading the hasUnderUse field. On
	 * failure the error is logged and false is returned.
	 */
	public boolean hasUnderUseModule()
	{
		boolean hasUnderuse = false;
		try
		{
			hasUnderuse = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), 
					"UNDERUSE");
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		return hasUnderuse; 
	}

	/**
	 * Prepares pack lines on delivery notes before they are priced. Entries that charge nothing
	 * can have their lines removed, and packs are expanded into content lines for entries with
	 * pack mode 2 or 3. It works in place on the given notes and does nothing when either list is
	 * empty or null.
	 */
	protected void prepareDeliveryNoteLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, ArrayList plpcLines, ArrayList deliveryNotes, boolean skipLines) throws ServerArchipelException
	{
		if (plpcLines == null || plpcLines.size() == 0 || deliveryNotes == null || deliveryNotes.size() == 0)
			return;
		Iterator it = plpcLines.iterator();
		// Overwrites the field with a fresh module check, so shouldInvoice below and any later
		// step see the current state.
		hasUnderUse = hasUnderUseModule();
		while (it.hasNext())
		{
			ProductListPerCustomer plpc = (ProductListPerCustomer)it.next();

			// An entry counts as billable if any of the three shouldInvoice variants says so. If
			// none does, the entry is skipped and, when asked, its lines are removed.
			if (!plpc.shouldInvoice(2, 0, hasUnderUse, ssCogEnabled, ssChargeWashChangesWeek) &&
					!plpc.shouldInvoice(5, 0) &&
					!plpc.shouldInvoice(1, -1))
			{
				// With skipLines, every line on any note that matches the entry is removed, with
				// an exact size match, so unbilled products do not reach pricing.
				if (skipLines)
				{
					showDebugMessage(proxyPL, logProcessing, 2, "SKIP " + plpc.getProduct().getCode() + ", " + plpc.getSizeDefinition().getCode() + ", " +
							plpc.getFinishingMethod().getCode());
					removeMatchingLines(plpc, deliveryNotes, true);
				}
				continue;
			}
			// Only pack modes 2 and 3 expand packs; any other mode leaves the notes untouched for
			// this entry.
			if (plpc.getChargeWashesPack() != 2 &&
					plpc.getChargeWashesPack() != 3)
				continue;
			showDebugMessage(proxyPL, logProcessing, 2, "PREPARE " + plpc.getProduct().getCode() + ", " + plpc.getSizeDefinition().getCode() + ", " +
				plpc.getFinishingMethod().getCode());
			Iterator itDN = deliveryNotes.iterator();
			while (itDN.hasNext())
			{
				PackingNote packingNote = (PackingNote)itDN.next();
				// Notes that are free of charge, that fall outside the entry's active dates, or
				// that have no lines are left as they are.
				if (packingNote.getFreeOfChargeReason() != null || !plpc.isActive(packingNote.getDeliveryDate()) || packingNote.getAllPackingNoteLines() == null)
					continue;
				Iterator itLines = packingNote.getAllPackingNoteLines().iterator();
				ArrayList linesToAdd = new ArrayList();
				while (itLines.hasNext())
				{
					PackingNoteLine pnLine = (PackingNoteLine)itLines.next();
					// The flag 'X' is set on each line visited, before the filters below, so lines
					// that are not packs in an eligible note are flagged too.
					pnLine.setDbFlag('X');

					if (!pnLine.getProduct().isPack() || pnLine.getProduct().getAllPackContents() == null)
						continue;

					// A '*' size on the entry matches any size here; product and finishing method
					// must match by ID.
					if (plpc.getProduct().getID()!=pnLine.getProduct().getID() ||
							(plpc.getSizeDefinition().getID()!=pnLine.getSizeDefinition().getID() && !plpc.getSizeDefinition().getCode().equals("*")) ||
							plpc.getFinishingMethod().getID()!=pnLine.getFinishingMethod().getID())
						continue;

					Iterator itPack = pnLine.getProduct().getAllPackContents().iterator();
					while (itPack.hasNext())
					{

						PackContents pc = (PackContents)itPack.next();
						PackingNoteLine pnl = new PackingNoteLine();
						pnl.setPnlIdForPACK(pnLine.getID());
						pnl.setProduct(pc.getProduct());
						pnl.setSizeDefinition(pc.getSizeDefinition());
						pnl.setFinishingMethod(pc.getFinishingMethod());
						// Content quantity times packs delivered: a pack holding 2 items with 5
						// packs delivered gives a content line of 10. The new line keeps the pack
						// line's ID through setPnlIdForPACK.
						pnl.setDeliveredAmount(pc.getAmount()*pnLine.getDeliveredAmount());
						linesToAdd.add(pnl);
					}
					// Mode 2 removes the pack line itself, while mode 3 keeps it, so with mode 3
					// both the pack line and its content lines remain on the note.
					if (plpc.getChargeWashesPack() == 2)
						itLines.remove();

				}
				if (linesToAdd == null || linesToAdd.size() == 0)
					continue;
				// The content lines are collected first and added after the inner loop, so the
				// same iteration does not visit them.
				packingNote.getAllPackingNoteLines().addAll(linesToAdd);
			}
		}
	}

	/**
	 * Removes from every note each line that matches the entry by product and by finishing method
	 * ID and whose size matches. Product and size may also match through the line's substitute
	 * IDs. Notes without lines are skipped.
	 */
	protected void removeMatchingLines(ProductListPerCustomer plpc, ArrayList deliveryNotes, boolean exactMatch)
	{
		Iterator it = deliveryNotes.iterator();
		while (it.hasNext())
		{
			PackingNote packingNote = (PackingNote)it.next();
			if (packingNote.getAllPackingNoteLines() == null)
				continue;
			Iterator itLines = packingNote.getAllPackingNoteLines().iterator();
			while (itLines.hasNext())
			{
				PackingNoteLine pnLine = (PackingNoteLine)itLines.next();
				// A size matches on the line's own size ID or on its substitute size ID.
				boolean sizeMatch = (plpc.getSizeDefinition().getID()==pnLine.getSizeDefinition().getID() ||
									plpc.getSizeDefinition().getID()==pnLine.getSubstituteSizeID());
				if (!exactMatch)
				{
					// Without an exact match, a '*' size on the entry matches any line size.
					sizeMatch = sizeMatch || "*".equals(plpc.getSizeDefinition().getCode());
				}

				if ((plpc.getProduct().getID()!=pnLine.getProduct().getID() && plpc.getProduct().getID()!=pnLine.getSubstituteProductID()) ||
						!sizeMatch ||
						plpc.getFinishingMethod().getID()!=pnLine.getFinishingMethod().getID())
					continue;
				itLines.remove();
			}
		}
	}

	/**
	 * Builds one priced entry for the first client delivery note line that matches the merchandise
	 * type and has a configured line type. Lines whose line type is missing are removed from the
	 * caller's list along the way. It returns null when no line qualifies or the list is null.
	 */
	protected ProductListPerCustomer getDummyPLPCfromCDN(Transaction trans, ArrayList cDeliveryNoteLines, Customer customer, Date date, ArrayList priceLists, ArrayList discountLists, int typeOfMerchandise, ArrayList customerActivities) throws ServerArchipelException
	{
		if (cDeliveryNoteLines == null)
			return null;
		Iterator it = cDeliveryNoteLines.iterator();
	    while (it.hasNext())
		{
	    	ClientDeliveryNoteLine cdnl = (ClientDeliveryNoteLine)it.next();
			ProductListPerCustomer plpc = new ProductListPerCustomer();
			plpc.setCustomerID(customer.getID());
			// Billing method 4 is used while the price is looked up and is reset to 0 before the
			// entry is returned.
			plpc.setBillingMethod(4);
			plpc.setProduct(cdnl.getProduct());
			plpc.setSizeDefinition(cdnl.getSizeDefinition());
			plpc.setFinishingMethod(cdnl.getFinishingMethod());
			plpc.setDateActive(cdnl.getClientDeliveryNote().getDeliveryDate());
			plpc.setDateInactive(date);

			// The product is loaded before the merchandise check below, because the type of
			// merchandise comes from the loaded data.
			loadProductFromList(trans, cdnl.getProduct());
			loadSizeDefinitionFromList(trans, cdnl.getSizeDefinition());
			loadFinishingMethodFromList(trans, cdnl.getFinishingMethod());

			// Lines of another merchandise type are skipped but stay in the caller's list.
			if (plpc.getProduct().getTypeOfMerchandise() != typeOfMerchandise)
				continue;

			// Merchandise type 3 needs line type 5 and is priced with price type 4; other types
			// need line type 26 and get price and discount of type 1. A missing line type removes
			// the line from the caller's list.
			if (plpc.getProduct().getTypeOfMerchandise() == 3)
			{
				if (!isInvoiceLineTypeDefined(5))
				{
					it.remove();
					continue;
				}

				plpc.setCurrentPrice(4, pdPrices.findPrice(trans,
						4, priceLists, plpc, date));

			}
			else
			{
				if (!isInvoiceLineTypeDefined(26))
				{
					it.remove();
					continue;
				}

				plpc.setCurrentPrice(1, pdPrices.findPrice(trans,
						1, priceLists, plpc, date));
				plpc.setCurrentDiscount(1, pdPrices.findDiscount(trans,
						1, discountLists, plpc, date));

			}

			plpc.setBillingMethod(0);

			updateStrDescription(plpc.getProduct(), customer.getLanguage());
			updateStrDescription(plpc.getSizeDefinition(), customer.getLanguage());
			updateStrDescription(plpc.getFinishingMethod(), customer.getLanguage());

			boolean found = false;
			try
			{
				ProductGroupPerCustomer pgpc = new ProductGroupPerCustomer();
				pgpc.setCustomer(customer);
				pgpc.setProductGroup(plpc.getProduct().getProductGroup());
				// If this load throws NoDataFoundException, the process business unit below is
				// left unset and the shared product group data is used instead.
				pdProductGroupPerCustomer.loadInfo(trans, pgpc, false);
				// The note's invoice business unit wins. Otherwise the unit is found from the
				// customer's activities for the product.
				if (cdnl.getClientDeliveryNote().getInvoiceBU()!=null)
					plpc.setProcessBU_ID(cdnl.getClientDeliveryNote().getInvoiceBU().getID());
				else
					plpc.setProcessBU_ID(pdCustomerActivities.getProcessBUForProduct(trans, customer.getID(), plpc.getProduct().getID()));
				if (pgpc.getCustomCode() != null)
				{
					plpc.getProduct().getProductGroup().setCode(pgpc.getCustomCode());
					plpc.getProduct().getProductGroup().addDescription(new DescriptionObject('X', null, pgpc.getCustomDescription()));
					found = true;
				}
			}
			catch (NoDataFoundException nfe){}
			if (!found)
			{
				getProductGroupFromList(trans, plpc.getProduct().getProductGroup());
				updateStrDescription(plpc.getProduct().getProductGroup(), customer.getLanguage());
			}

			// With invoice per activity, the entry must belong to one of the given customer
			// activities, compared by activity ID.
			if (hasInvoicePerActivity && customerActivities != null)
			{
				pdProductGroup.loadInfo(trans, plpc.getProduct().getProductGroup());
				long activityID = plpc.getProduct().getProductGroup().getActivity().getID();
				Iterator cua = customerActivities.iterator();
				boolean activityToBeInvoiced = false;

				while (cua.hasNext())
				{
					if (activityID == ((CustomerActivities)cua.next()).getActivity().getID()){
						activityToBeInvoiced = true;
						break;
					}
				}

				// An entry outside the customer's activities gets customer ID -1 and its line is
				// removed from the list. It is still returned, so callers can read the -1.
				if (!activityToBeInvoiced)
				{
					plpc.setCustomerID(-1L);
					it.remove();
				}

				// Both branches return after the first line that gets this far, so each call
				// yields at most one entry.
				return plpc;
			}
			else
				return plpc;
	    }
		return null;
	}

	/**
	 * Variant without a list of entries already built, so no line is skipped as a duplicate.
	 */
	protected ProductListPerCustomer getDummyPLPC(Transaction trans, ArrayList deliveryNotes, Customer customer, Date date,
			ArrayList wPriceLists, ArrayList wDiscountLists, ArrayList sPriceLists, boolean directInvoiceAllServices) throws ServerArchipelException
	{
		return getDummyPLPC(trans, deliveryNotes, customer, date, wPriceLists, wDiscountLists, sPriceLists, directInvoiceAllServices, null);
	}

    /**
     * Builds a priced product list per customer entry for the first billable line of the given
     * delivery notes. Lines that cannot be invoiced are removed from their packing note.
     *
     * @return the entry for the first billable line, or null if there is none
     * @throws ServerArchipelException
     */
    protected ProductListPerCustomer getDummyPLPC(Transaction trans, ArrayList deliveryNotes, Customer customer, Date date, ArrayList wPriceLists, ArrayList wDiscountLists, ArrayList sPriceLists, boolean directInvoiceAllServices, ArrayList plpclistdummy) throws ServerArchipelException {

        // Free-of-charge notes and notes without lines are passed over below.
        if (deliveryNotes == null) {
            return null;
        }

        ProductListPerCustomer plpc;

        for (Iterator it = deliveryNotes.iterator(); it.hasNext();) {
            PackingNote packingNote = (PackingNote) it.next();
            if (packingNote.getAllPackingNoteLines() == null) {
                continue;
            }
            if (packingNote.getFreeOfChargeReason() != null) {
                continue;
            }

            nextLine:
            for (Iterator itLines = packingNote.getAllPackingNoteLines().iterator(); itLines.hasNext();) {
                PackingNoteLine pnLine = (PackingNoteLine) itLines.next();

                plpc = new ProductListPerCustomer();
                plpc.setCustomerID(customer.getID());
                plpc.setBillingMethod(4);

                plpc.setProduct(pnLine.getProduct());
                plpc.setSizeDefinition(pnLine.getSizeDefinition());
                plpc.setFinishingMethod(pnLine.getFinishingMethod());

                int isPLPC = 0;
                // Checks whether the customer already has an entry for this product, size and
                // finishing method; the direct-invoice variant passes two extra true flags. The
                // result 0 means none was found, and 1 or 2 means one exists.
                if (directInvoiceAllServices) {
                    isPLPC = pdProductListPerCustomer.existsProductListPerCustomer(trans, plpc, true, true);
                } else {
                    isPLPC = pdProductListPerCustomer.existsProductListPerCustomer(trans, plpc);
                }

                // The loaders fill the product, size and finishing method from the per-language
                // caches, or load and cache them; the merchandise type is needed right below.
                loadProductFromList(trans, plpc.getProduct());
                loadSizeDefinitionFromList(trans, plpc.getSizeDefinition());
                loadFinishingMethodFromList(trans, plpc.getFinishingMethod());

                // Merchandise type 3 needs line type 5 and uses the service price list with price
                // type 4. Other merchandise needs line type 2 and uses wash prices and discounts
                // of type 1.
                if (plpc.getProduct().getTypeOfMerchandise() == 3) {

                    if (!isInvoiceLineTypeDefined(5)) {
                        // The line is removed both from the note's ID list and from its line list,
                        // since its line type is not configured.
                        packingNote.getPackingNoteLinesIds().remove(Long.valueOf(pnLine.getID()));
                        itLines.remove();
                        continue;
                    }

                    // set service prices
                    plpc.setCurrentPrice(4, pdPrices.findPrice(trans, 4, sPriceLists, plpc, date));

                } else {

                    if (!isInvoiceLineTypeDefined(2)) {
                        packingNote.getPackingNoteLinesIds().remove(Long.valueOf(pnLine.getID()));
                        itLines.remove();
                        continue;
                    }

                    // Deliveries of a product with an existing entry are dropped when that entry
                    // does not charge washes, or when its type-5 check passes.
                    if ((isPLPC == 2 || isPLPC == 1) && (!plpc.shouldInvoice(2, 0, hasUnderUse, ssCogEnabled, ssChargeWashChangesWeek) || plpc.shouldInvoice(5, 0))) {
                        itLines.remove();
                        continue;
                    }
                    // For a product without an entry, the LLG company flag charges the washes on
                    // the whole product.
                    if (isPLPC == 0) {
                        if (forCompanyLLG) {
                            plpc.setChargeWashesOnlyForCOG(0); //Charge all the product
                        }
                    }
                    // set wash prices
                    plpc.setCurrentPrice(1, pdPrices.findPrice(trans, 1, wPriceLists, plpc, date));
                    plpc.setCurrentDiscount(1, pdPrices.findDiscount(trans, 1, wDiscountLists, plpc, date));

                }

                // Back to billing method 0 once pricing is done.
                plpc.setBillingMethod(0);

                updateStrDescription(plpc.getProduct(), customer.getLanguage());
                updateStrDescription(plpc.getSizeDefinition(), customer.getLanguage());
                updateStrDescription(plpc.getFinishingMethod(), customer.getLanguage());

                boolean found = Boolean.FALSE;

                try {
                    ProductGroupPerCustomer pgpc = new ProductGroupPerCustomer();
                    pgpc.setCustomer(customer);
                    pgpc.setProductGroup(plpc.getProduct().getProductGroup());

                    pdProductGroupPerCustomer.loadInfo(trans, pgpc, false);

                    // Set only when the customer-specific product group loads; if
                    // NoDataFoundException is thrown, the process business unit is left unset.
                    plpc.setProcessBU_ID(pdCustomerActivities.getProcessBUForProduct(trans, customer.getID(), plpc.getProduct().getID()));

                    if (pgpc.getCustomCode() != null) {
                        plpc.getProduct().getProductGroup().setCode(pgpc.getCustomCode());
                        plpc.getProduct().getProductGroup().addDescription(new DescriptionObject('X', null, pgpc.getCustomDescription()));
                        found = Boolean.TRUE;
                    }
                } catch (NoDataFoundException e) {
                }

                if (!found) {
                    getProductGroupFromList(trans, plpc.getProduct().getProductGroup());
                    updateStrDescription(plpc.getProduct().getProductGroup(), customer.getLanguage());
                }

                // Lines whose product, size and finishing method all match an entry in the given
                // list, by ID and with non-null parts, are skipped, and the search moves to the
                // next delivery line.
                if (plpclistdummy != null) {
                    for (Iterator itDummy = plpclistdummy.iterator(); itDummy.hasNext();) {
                        ProductListPerCustomer plpcDumy = (ProductListPerCustomer) itDummy.next();
                        if ((plpcDumy.getProduct() != null && plpc.getProduct() != null && plpcDumy.getProduct().getID() == plpc.getProduct().getID()) && (plpcDumy.getSizeDefinition() != null && plpc.getSizeDefinition() != null && plpcDumy.getSizeDefinition().getID() == plpc.getSizeDefinition().getID()) && (plpcDumy.getFinishingMethod() != null && plpc.getFinishingMethod() != null && plpcDumy.getFinishingMethod().getID() == plpc.getFinishingMethod().getID())) {
                            continue nextLine;
                        }

                    }
                }

                // Returns the first line that survives, so repeated calls that pass the growing
                // list in plpclistdummy work through the lines one by one.
                return plpc;

            }
        }

        return null;
    }

    /**
     * Creates an invoice header filled with the customer related data: document type, invoice number,
     * invoice date and business unit, debtor, customer, address, invoice frequency and period,
     * route data, contact person, collection types, status, adjustments, currency, invoice comments,
     * external print date, contract data, credit limit percent, cluster, start and end date,
     * extra names, payment terms data and due date, delivery address and US tax data.
     *
     * @param trans the transaction to use
     * @param customer the customer to create the header for
     * @param address the invoicing address for the customer
     * @param invoiceFrequency invoice is to be generated for this frequency
     * @param routeControl the route control from whose execution this invoice is generated (inv. on route execution), or null if no route
     * @param routeStop the routestop that invoice is generated for (inv. on route stop execution), or null if no route
     * @param stop if invoice on stop is generated then this represent the route stop for the stop that this invoice is generated for; null otherwise
     * @param invoiceBU Invoice Business Unit
     * @param invoiceType the invoice type
     * @param startDate the start date of the period
     * @param endDate   the end date of the period
     * @param invoiceDate specific invoice date
     * @param cluster the invoice cluster to be set on invoiceHeader
     * @return an invoice  filled with customer related data
     */
    protected InvoiceHeader createInvoiceHeader(Transaction trans, Customer customer, Address address, InvoiceFrequency invoiceFrequency, RouteControl routeControl, RouteStop routeStop, Stop stop, BusinessUnit invoiceBU, int invoiceType, Date startDate, Date endDate, Date invoiceDate, Cluster cluster, String extraName1, String extraName2) throws ServerArchipelException {
        // Normal invoices: passes false, so the header gets document type 1.
        return createInvoiceHeader(trans, customer, address, invoiceFrequency, routeControl, routeStop, stop, invoiceBU, invoiceType, startDate, endDate, invoiceDate, cluster, extraName1, extraName2, false);
    }

    protected InvoiceHeader createInvoiceHeader(Transaction trans, Customer customer, Address address, InvoiceFrequency invoiceFrequency, RouteControl routeControl, RouteStop routeStop, Stop stop, BusinessUnit invoiceBU, int invoiceType, Date startDate, Date endDate, Date invoiceDate, Cluster cluster, String extraName1, String extraName2, boolean generateRevenueInvoices) throws ServerArchipelException {

        // With audit reports, a start date that falls on a billed ('B') garment delivery day is
        // moved back to the billed delivery day before it. Non-'B' days are ignored.
        if (hasModuleCUSTOMERAUDITREPORTS) {
            ArrayList deliveryDaysG = customer.getGarmentDeliveryDays();
            int day = ABSUtil.getABSDayOfWeek(startDate);

            if ((deliveryDaysG != null) && (deliveryDaysG.size() > 0)) {
                DeliveryDay dd;
                Iterator it = deliveryDaysG.iterator();
                byte previousday = -1;
                boolean startdateShouldBeChanged = false;

                while (it.hasNext()) {
                    dd = (DeliveryDay) it.next();
                    if (dd.getDeliveryType() != 'B') {
                        continue;
                    }

                    if (dd.getDayNumber() == day) {
                        startdateShouldBeChanged = true;
                        if (previousday != -1) {
                            // Example: billed days numbered 1 and 4 with the start on day 4 — day
                            // 1 sets previousday to 1, and day 4 then moves the start back 4 - 1 =
                            // 3 days, to day 1.
                            startDate = ABSUtil.getDatePlusDays(startDate, -(day - previousday));
                            startdateShouldBeChanged = false;
                        }
                    } else {
                        previousday = dd.getDayNumber();
                    }

                }
                // Reached when the start day matched before any earlier billed day in the list.
                // Example: billed days 1 and 4 with the start on day 1 gives previousday 4, so the
                // start goes back 7 - 4 + 1 = 4 days to the day-4 delivery of the week before.
                // With no other billed day it goes back 7 days.
                if (startdateShouldBeChanged) {
                    Date startDateForSetting = null;
                    if (previousday == -1) {
                        startDateForSetting = ABSUtil.getDatePlusDays(startDate, -7);
                    } else {
                        startDateForSetting = ABSUtil.getDatePlusDays(startDate, -(7 - previousday + day));
                    }
                    // The earlier start is used only if the customer's inactive date is not before
                    // it.
                    if (ABSUtil.compareSQLDates(customer.getDateInactive(), startDateForSetting) >= 0) {
                        startDate = startDateForSetting;
                    }

                }
            }
        }

        // A customer without an invoice address cannot get a header; the error message names the
        // debtor number.
        if (address == null) {
            throw new ServerArchipelException(res.getString("Customer1") + " " + customer.getDebtor().getNumber() + " " + res.getString("has_no_invoice_address"));
        }

        // These changes are made on the customer and debtor objects passed in, so the caller sees
        // the changed legal names afterwards.
        if (!useLegalNameBillTo) {
            customer.getDebtor().setLegalName(customer.getDebtor().getName());
        }
        if (!useLegalNameDelTo) {
            customer.setLegalName(customer.getName());
        }
        CustomerBillingComment custBillingComment = pdCustomerBillingComment.loadInvoiceComment(trans, customer.getID());

        // Both contracts are looked up at the invoice date.
        ContractsPerCustomer custContract = pdContractsPerCustomer.getActiveContract(trans, customer.getID(), invoiceDate);
        ContractCustomer custContractMasterAcc = null;
        if (hasModuleMasterAccountManagement) {
            custContractMasterAcc = pdContractCustomer.getActiveContractCustomer(trans, customer.getID(), invoiceDate);
        }

        InvoiceHeader invoiceHeader = new InvoiceHeader();

        // 4 for revenue invoices, 1 otherwise.
        invoiceHeader.setDocumentType(generateRevenueInvoices ? 4 : 1);
        invoiceHeader.setInvoiceNumber(-999L);
        invoiceHeader.setInvoiceDate(invoiceDate);
        invoiceHeader.setInvoiceBusinessUnit(invoiceBU);
        invoiceHeader.setDebtor(customer.getDebtor());
        invoiceHeader.setCustomer(customer);
        invoiceHeader.setHouseNumber(address.getHouseNr());
        invoiceHeader.setHouseNumberExt(address.getHouseNrExt());
        invoiceHeader.setAddress(address);
        invoiceHeader.setInvoiceFrequency(invoiceFrequency);

        // Frequency 0 outside direct invoicing leaves all period fields at 0. A customer frequency
        // below 100 fills weeks and week-years, the BNL case fills both weeks and months, and all
        // other cases fill months only. The first test reads the given frequency; the later ones
        // read the customer's own frequency.
        if (invoiceFrequency.getID() == 0L && !directInvoiceAllServices) {
            invoiceHeader.setStartYear(0);
            invoiceHeader.setEndYear(0);
            invoiceHeader.setStartMonth(0);
            invoiceHeader.setEndMonth(0);
            invoiceHeader.setStartWeek(0);
            invoiceHeader.setEndWeek(0);
        } else if (customer.getInvoiceFrequency().getID() < 100) {
            // it is a weekly customer - set also the weeks and year
            invoiceHeader.setStartMonth(0);
            invoiceHeader.setEndMonth(0);
            invoiceHeader.setStartWeek(ABSUtil.getWeekNumber(startDate));
            invoiceHeader.setEndWeek(ABSUtil.getWeekNumber(endDate));
            invoiceHeader.setStartYear(ABSUtil.getYearNumberOfWeek(startDate));
            invoiceHeader.setEndYear(ABSUtil.getYearNumberOfWeek(endDate));
        } //monthly customer with rent period 1 or 2: set also the weeks
        else if (isCustomerBNL && (customer.getInvoiceFrequency().getID() >= 110 && customer.getInvoiceFrequency().getID() <= 170) && customer.getInvoiceFrequency().getID() != 115L && !isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()) && (customer.getRentPeriod() == 1 || customer.getRentPeriod() == 2)) {
            invoiceHeader.setStartWeek(ABSUtil.getWeekNumber(startDate));
            invoiceHeader.setEndWeek(ABSUtil.getWeekNumber(endDate));
            invoiceHeader.setStartMonth(ABSUtil.getMonthNumber(startDate));
            invoiceHeader.setEndMonth(ABSUtil.getMonthNumber(endDate));
            invoiceHeader.setStartYear(ABSUtil.getYearNumberOfMonth(startDate));
            invoiceHeader.setEndYear(ABSUtil.getYearNumberOfMonth(endDate));
        } else {
            invoiceHeader.setStartWeek(0);
            invoiceHeader.setEndWeek(0);
            invoiceHeader.setStartMonth(ABSUtil.getMonthNumber(startDate));
            invoiceHeader.setEndMonth(ABSUtil.getMonthNumber(endDate));
            invoiceHeader.setStartYear(ABSUtil.getYearNumberOfMonth(startDate));
            invoiceHeader.setEndYear(ABSUtil.getYearNumberOfMonth(endDate));
        }

        invoiceHeader.setRouteControl(routeControl);
        invoiceHeader.setRouteStop(routeStop);
        invoiceHeader.setStop(stop); //can be null
        // With sendInvoiceTo 1 the debtor's invoice contact person is used; otherwise the
        // customer's.
        invoiceHeader.setContactPerson(pdContactPerson.getInvoiceContactPerson(trans, customer.getSendInvoiceTo() == 1 ? customer.getDebtor().getID() : customer.getID()));
        invoiceHeader.setEmailStatus(0);
        invoiceHeader.setInvoiceType(invoiceType);
        invoiceHeader.setOriginalCollectionType(customer.getPaymentMethod());
        invoiceHeader.setRealCollectionType(customer.getPaymentMethod());
        invoiceHeader.setStatus(statusInvoice);
        invoiceHeader.setAdjustmentReason(null);
        invoiceHeader.setTotalMinusAdjustment(0);
        invoiceHeader.setTotalPlusAdjustment(0);
        invoiceHeader.setExported(Boolean.FALSE);
        invoiceHeader.setCurrency(customer.getCurrency());

        /* check, if the invoice comment from the customer is in this timeframe. If yes then copy the invoice comment to
         * invoiceHeader.*/
        if ((custBillingComment != null) && (ABSUtil.compareSQLDates(custBillingComment.getStartDate(), invoiceHeader.getInvoiceDate())) <= 0 && (ABSUtil.compareSQLDates(custBillingComment.getEndDate(), invoiceHeader.getInvoiceDate()) >= 0)) {
            invoiceHeader.setInvoiceComments(custBillingComment.getDescription());
        } else {
            invoiceHeader.setInvoiceComments(null);
        }

        /* invoices with frequency 0 or 5 are marked for external printing */
        if (hasExportInvoicesSMG && invoiceFrequency != null && (invoiceFrequency.getID() == 0L || invoiceFrequency.getID() == 5L)) {
            invoiceHeader.setExternalPrintDate(new Date(System.currentTimeMillis()));
        } else {
            invoiceHeader.setExternalPrintDate(null);
        }

        // A master-account customer with contract usage 1 takes its data from the master contract.
        // The end date is the earlier of the master contract's end and the customer contract's
        // inactive date.
        if (hasModuleMasterAccountManagement && customer.getContractUsage() == 1) {
            if (custContractMasterAcc != null) {
                invoiceHeader.setPurchaseOrder(custContractMasterAcc.getPurchaseOrder());
                invoiceHeader.setContractCode(custContractMasterAcc.getCode());
                invoiceHeader.setContractStartDate(custContractMasterAcc.getStartDate());
                if (custContract != null) {
                    invoiceHeader.setContractEndDate(ABSUtil.compareSQLDates(custContractMasterAcc.getEndDate(), custContract.getDateInactive()) <= 0 ? custContractMasterAcc.getEndDate() : custContract.getDateInactive());
                } else {
                    invoiceHeader.setContractEndDate(custContractMasterAcc.getEndDate());
                }
            } else {
                invoiceHeader.setPurchaseOrder(null);
                invoiceHeader.setContractCode(null);
                invoiceHeader.setContractStartDate(null);
                invoiceHeader.setContractEndDate(null);
            }
        } else {
            if (custContract != null) {
                invoiceHeader.setContractCode(custContract.getCode());
                invoiceHeader.setContractStartDate(custContract.getDateActive());
                invoiceHeader.setContractEndDate(custContract.getDateInactive());
                invoiceHeader.setPurchaseOrder(custContract.getPurchaseOrder());
            } else {
                invoiceHeader.setPurchaseOrder(null);
                invoiceHeader.setContractCode(null);
                invoiceHeader.setContractStartDate(null);
                invoiceHeader.setContractEndDate(null);
            }
        }

        // A positive credit squeeze percentage wins; otherwise the payment discount of the
        // debtor's terms is stored.
        if (customer.getDebtor().getCustomerBillingInfo().getCreditSqueezePerc() > 0) {
            invoiceHeader.setCreditLimitPerc(customer.getDebtor().getCustomerBillingInfo().getCreditSqueezePerc());
        } else {
            invoiceHeader.setCreditLimitPerc(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getPaymentDiscount());
        }
        invoiceHeader.setConvertedFromLegacy(Boolean.FALSE);
        // A given cluster is kept as is. Without one, and with FILLCLUSTER on, the cluster comes
        // from the customer or the debtor according to CLUSTERSELECTION.
        if (fillCluster && cluster == null) {
            invoiceHeader.setCluster(clusterSelection == 1 ? customer.getInvoiceCluster() : customer.getDebtor().getInvoiceCluster()); // add the cluster to invoiceheader
        } else {
            invoiceHeader.setCluster(cluster);
        }
        invoiceHeader.setStartDate(startDate);
        invoiceHeader.setEndDate(endDate);
        invoiceHeader.setExtraName1(extraName1);
        invoiceHeader.setExtraName2(extraName2);
        invoiceHeader.setParentInvoiceHeaderID(-999);

        // set the required data from payment terms
        invoiceHeader.setPaymentDiscountDays(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDiscountDays());
        invoiceHeader.setNetPaymentDays(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getNetPaymentDays());
        // Tokens in the payment terms text are filled now. The invoice number is still the value
        // set above, which is not positive, so [INVOICENR] becomes "[INV-NO]".
        if (customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDescription(session.getCurrentLanguage()) != null) {
            invoiceHeader.setPaymentTermsDescription(changePaymentTermsDescValues(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDescription(session.getCurrentLanguage()).toString(), invoiceHeader));
        } else {
            invoiceHeader.setPaymentTermsDescription("");
        }
        invoiceHeader.setPaymentDiscount(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getPaymentDiscount());
        invoiceHeader.setDiscountdays2(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDiscountDays2());
        invoiceHeader.setPaymentDiscount2(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getPaymentDiscount2());

        // set the delivery address from the main visit address if available
        invoiceHeader.setDeliveryAddress(customer.getVisitAddress());

        // The US tax authorities are copied from the customer onto a separate US part of the
        // header.
        if ("US".equals(taxDefinition)) {
            InvoiceHeaderUS invoiceHeaderUS = new InvoiceHeaderUS();
            invoiceHeaderUS.setTaxStates(customer.getStates());
            invoiceHeaderUS.setTaxCity(customer.getCityTaxAuthority());
            invoiceHeaderUS.setTaxCounty(customer.getCountyTaxAuthority());

            invoiceHeader.setInvoiceHeaderUS(invoiceHeaderUS);
        }

        Date referenceDate = invoiceHeader.getInvoiceDate();
        int netPaymentMonths = customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getNetPaymentMonths();
        int paymentTermsType = customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getPaymentTermType();

        /*
         Document type 2 with a negative prebilled amount, payment term type 0 and
         negative amounts to pay are due on the invoice date.
         */
        if (invoiceHeader.getDocumentType() == 2 && invoiceHeader.getPreBilledAmount() < 0) {
            invoiceHeader.setPaymentTermsDueDate(referenceDate);
        } else if (paymentTermsType == 0 || invoiceHeader.getPayThisAmount() < 0) {
            invoiceHeader.setPaymentTermsDueDate(referenceDate);
        } else if (paymentTermsType == 1) /* Classical */ {
            // Classical terms: invoice date plus net days, e.g. day 15 with 30 net days is due 30
            // days after the 15th.
            invoiceHeader.setPaymentTermsDueDate(ABSUtil.getDatePlusDays(referenceDate, invoiceHeader.getNetPaymentDays()));
        } else if (paymentTermsType == 2) /* last day of month */ {
            // End of the invoice month plus net days, e.g. 10 net days on a 31-day month falls on
            // day 10 of the next month.
            invoiceHeader.setPaymentTermsDueDate(ABSUtil.getDatePlusDays(ABSUtil.getDateLastDayOfMonth(referenceDate), invoiceHeader.getNetPaymentDays()));
        } else if (paymentTermsType == 3) /* date + months */ {
            // Invoice date plus whole months, then plus net days.
            invoiceHeader.setPaymentTermsDueDate(ABSUtil.getDatePlusDays(ABSUtil.getDatePlusMonths(referenceDate, netPaymentMonths), invoiceHeader.getNetPaymentDays()));
        } else /* last day of month + months */ {
            // End of the invoice month, moved by the months, moved again to the end of that month,
            // then plus net days. Example: 1 month and 10 days from any day of month M gives day
            // 10 after the last day of month M+1.
            invoiceHeader.setPaymentTermsDueDate(ABSUtil.getDatePlusDays(ABSUtil.getDateLastDayOfMonth(ABSUtil.getDatePlusMonths(ABSUtil.getDateLastDayOfMonth(referenceDate), netPaymentMonths)), invoiceHeader.getNetPaymentDays()));
        }

        // Invoice type 7 marks the header as containing residential service.
        if (invoiceType == 7) {
            invoiceHeader.setContainResidentialService(1);
        }

        return invoiceHeader;
    }

    
    // ---------------------------------------------------------------------------------------------------------------------------
    // Method createClientInvoiceHeader
    
    protected InvoiceHeader createClientInvoiceHeader(final Transaction trans, final Customer customer, final Address address,
													  final InvoiceFrequency invoiceFrequency, final BusinessUnit invoiceBU,
													  final int invoiceType, final Date startDate, final Date endDate,
													  final Date invoiceDate, final String extraName1, final String extraName2, final ClientContactPerson clientContactPerson,
													  final Client client, final Cluster cluster, final boolean generateRevenueInvoices,
													  final int clientInvoiceType) throws ServerArchipelException {

        // if use of the invoice name is checked use the invoice name 
    	if (!useLegalNameBillTo){
    		// Builds a header for a client invoice (a resident or a private person) billed through
    		// the customer. The client's billing category comes before the debtor for payment
    		// data, and the route fields stay null. As with customer headers, the legal-name
    		// settings change the customer and debtor objects in place.
    		customer.getDebtor().setLegalName(customer.getDebtor().getName());
    	}
    	
    	if (!useLegalNameDelTo){
    		customer.setLegalName(customer.getName());
    	}
        
        
    	CustomerBillingComment custBillingComment = pdCustomerBillingComment.loadInvoiceComment(trans, customer.getID());
        final ContractsPerCustomer custContract = pdContractsPerCustomer.getActiveContract(trans, customer.getID(), invoiceDate);
        
        final InvoiceHeader invoiceHeader = new InvoiceHeader();
        // 5 for revenue invoices, 3 otherwise.
        invoiceHeader.setDocumentType((generateRevenueInvoices ? 5 : 3));
        
        invoiceHeader.setInvoiceNumber(-999L);
        invoiceHeader.setInvoiceDate(invoiceDate);
        invoiceHeader.setInvoiceBusinessUnit(invoiceBU);
        invoiceHeader.setDebtor(customer.getDebtor());
        invoiceHeader.setCustomer(customer);
        invoiceHeader.setHouseNumber(0L); // Backward compatability
        invoiceHeader.setHouseNumberExt(address.getHouseNrExt()); 
        invoiceHeader.setAddress(address);
        invoiceHeader.setInvoiceFrequency(invoiceFrequency);
                                    
        // Set start/end year/month/week:
        if (invoiceFrequency.getID() == 0L && // No need to determine the periods related to the invoice
        !this.directInvoiceAllServices) {   
            invoiceHeader.setStartYear(0);
            invoiceHeader.setEndYear(0);
            invoiceHeader.setStartMonth(0);
            invoiceHeader.setEndMonth(0);
            invoiceHeader.setStartWeek(0);
            invoiceHeader.setEndWeek(0);
            
        } else {     
            if (customer.getInvoiceFrequency().getID() < 100L) { // Set weeknumbers        	
                invoiceHeader.setStartMonth(0);
                invoiceHeader.setEndMonth(0);
                invoiceHeader.setStartWeek(ABSUtil.getWeekNumber(startDate));
                invoiceHeader.setEndWeek(ABSUtil.getWeekNumber(endDate));
                invoiceHeader.setStartYear(ABSUtil.getYearNumberOfWeek(startDate));
                invoiceHeader.setEndYear(ABSUtil.getYearNumberOfWeek(endDate));
            } else {

                // if payments are based on client rent period
                // calculate the period in months or weeks based on the customer's rent
                // periods and not on the invoice frequency
                if (isCustomerBNL && customer.getInvoiceFrequency().getID() >= 110L && customer.getInvoiceFrequency().getID() <= 170L && customer.getInvoiceFrequency().getID() != 115L
                		&& !isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()) && (customer.getRentPeriod() == 1 || customer.getRentPeriod() == 2)) {
                    invoiceHeader.setStartWeek(ABSUtil.getWeekNumber(startDate));
                    invoiceHeader.setEndWeek(ABSUtil.getWeekNumber(endDate));
                    invoiceHeader.setStartMonth(ABSUtil.getMonthNumber(startDate));
                    invoiceHeader.setEndMonth(ABSUtil.getMonthNumber(endDate));    
                    invoiceHeader.setStartYear(ABSUtil.getYearNumberOfMonth(startDate));
                    invoiceHeader.setEndYear(ABSUtil.getYearNumberOfMonth(endDate));    
                } else {
                    invoiceHeader.setStartWeek(0);
                    invoiceHeader.setEndWeek(0);
                    
                    invoiceHeader.setStartMonth(ABSUtil.getMonthNumber(startDate));
                    invoiceHeader.setEndMonth(ABSUtil.getMonthNumber(endDate));   
                    invoiceHeader.setStartYear(ABSUtil.getYearNumberOfMonth(startDate));
                    invoiceHeader.setEndYear(ABSUtil.getYearNumberOfMonth(endDate)); 
                }
            }
        }   
                 
        invoiceHeader.setRouteControl(null);
        invoiceHeader.setRouteStop(null);
        invoiceHeader.setStop(null);
        
        ContactPerson dummyContactPerson = null;
        
        // A ContactPerson is built from the client contact's name, e-mail and phone; without a
        // client contact the header has no contact.
        if (clientContactPerson != null) {
        	dummyContactPerson = new ContactPerson();
            dummyContactPerson.setName(clientContactPerson.getName());
            dummyContactPerson.setEMail(clientContactPerson.getEmail());     
            dummyContactPerson.setPhone(clientContactPerson.getPhone());
        }

        invoiceHeader.setContactPerson(dummyContactPerson);
        invoiceHeader.setEmailStatus(0);
       
        invoiceHeader.setInvoiceType(invoiceType);
                  
     	// Collection types come from the client's billing info, not the customer's payment method.
     	invoiceHeader.setOriginalCollectionType(client.getBillingInfo().getPaymentType());
        invoiceHeader.setRealCollectionType(client.getBillingInfo().getPaymentType());
         
        invoiceHeader.setStatus(statusInvoice); 
        
        invoiceHeader.setAdjustmentReason(null);
        invoiceHeader.setTotalMinusAdjustment(0.0D);
        invoiceHeader.setTotalPlusAdjustment(0.0D);
        invoiceHeader.setExported(false);
        
        // Currency
        invoiceHeader.setCurrency(customer.getCurrency());
                
		if (custBillingComment != null) {
			if (( ABSUtil.compareSQLDates( custBillingComment.getStartDate(), invoiceHeader.getInvoiceDate()  ) <= 0 ) && 
		    ( ABSUtil.compareSQLDates( custBillingComment.getEndDate(), invoiceHeader.getInvoiceDate()  ) >= 0 ))
					invoiceHeader.setInvoiceComments(custBillingComment.getDescription());
			else
				invoiceHeader.setInvoiceComments(null);
		}
		else
			invoiceHeader.setInvoiceComments(null);
		
        if (custContract != null) {
        	
            // Contract activity is tested against today's system date, not the invoice date. An
            // expired contract clears only the code, and the purchase order is null in every case.
            if (custContract.isActive(new Date(System.currentTimeMillis()))) { // If contract is still active show Contract Code
                invoiceHeader.setContractCode(custContract.getCode()); 
                invoiceHeader.setContractStartDate(custContract.getDateActive()); 
                invoiceHeader.setContractEndDate(custContract.getDateInactive());
            } else
                invoiceHeader.setContractCode(null);  // If Contract expired do not show contractcode
            
            invoiceHeader.setPurchaseOrder(null); 
        } else {
            invoiceHeader.setPurchaseOrder(null); 
            invoiceHeader.setContractCode(null); // If no active contract exists set contractcode to null
        }
	                
        // Fallback order for the credit limit: the client category's squeeze percentage, then the
        // debtor's, then the category's payment discount, then the debtor's payment discount.
        if (client.getBillingInfo().getInvoiceCategory().getCreditSqueezePerc() > 0D)
            invoiceHeader.setCreditLimitPerc(client.getBillingInfo().getInvoiceCategory().getCreditSqueezePerc()); // If client has a credit squeeze set the perc.
        else if (customer.getDebtor().getCustomerBillingInfo().getCreditSqueezePerc() > 0D)
            invoiceHeader.setCreditLimitPerc(customer.getDebtor().getCustomerBillingInfo().getCreditSqueezePerc()); // The Customer has a credit squeeze set the perc.
        else if (client.getBillingInfo().getInvoiceCategory().getPaymentTerms() != null)
			invoiceHeader.setCreditLimitPerc(client.getBillingInfo().getInvoiceCategory().getPaymentTerms().getPaymentDiscount()); // There is no credite squeeze perc, set the payment discount %
		else
			invoiceHeader.setCreditLimitPerc(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getPaymentDiscount());
        
        invoiceHeader.setConvertedFromLegacy(false);
        
        // Unlike customer headers, only the debtor's cluster is used here; CLUSTERSELECTION is not
        // read.
        if (fillCluster && cluster == null)
        	invoiceHeader.setCluster(customer.getDebtor().getInvoiceCluster());
        else
        	invoiceHeader.setCluster(cluster);
        
        invoiceHeader.setStartDate(startDate);
        invoiceHeader.setEndDate(endDate);
        
        invoiceHeader.setExtraName1(extraName1);
        invoiceHeader.setExtraName2(extraName2);
        
        invoiceHeader.setParentInvoiceHeaderID(-999L); 
		
		// set the discount days
        if (client.getBillingInfo().getInvoiceCategory().getPaymentTerms() != null)
			invoiceHeader.setPaymentDiscountDays(client.getBillingInfo().getInvoiceCategory().getPaymentTerms().getDiscountDays());
        else
			invoiceHeader.setPaymentDiscountDays(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDiscountDays());
        
		// Net payment days come from the debtor even when the client category has its own terms.
		// No due date is computed in this method.
		invoiceHeader.setNetPaymentDays(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getNetPaymentDays());
		
		invoiceHeader.setDeliveryAddress(customer.getVisitAddress());
				
        invoiceHeader.setContainResidentialService(1);
        
        //Set payment terms ID and description to invoice header
		if (client.getBillingInfo().getInvoiceCategory().getPaymentTerms()!=null) {
			invoiceHeader.setPaymentTermsType(client.getBillingInfo().getInvoiceCategory().getPaymentTerms().getPaymentTermType());
			if (client.getBillingInfo().getInvoiceCategory().getPaymentTerms().getDescription(session.getCurrentLanguage())!=null) 
				invoiceHeader.setPaymentTermsDescription(changePaymentTermsDescValues(client.getBillingInfo().getInvoiceCategory().getPaymentTerms().getDescription(session.getCurrentLanguage()).toString(), invoiceHeader));
			else 
				invoiceHeader.setPaymentTermsDescription("");
			invoiceHeader.setPaymentDiscount(client.getBillingInfo().getInvoiceCategory().getPaymentTerms().getPaymentDiscount());  
			invoiceHeader.setDiscountdays2(client.getBillingInfo().getInvoiceCategory().getPaymentTerms().getDiscountDays2()); 
			invoiceHeader.setPaymentDiscount2(client.getBillingInfo().getInvoiceCategory().getPaymentTerms().getPaymentDiscount2()); 
			
		} else {
			invoiceHeader.setPaymentTermsType(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getPaymentTermType());
			if (customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDescription(session.getCurrentLanguage())!=null) 
				invoiceHeader.setPaymentTermsDescription(changePaymentTermsDescValues(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDescription(session.getCurrentLanguage()).toString(), invoiceHeader));
			else 
				invoiceHeader.setPaymentTermsDescription("");
			invoiceHeader.setPaymentDiscount(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getPaymentDiscount());
			invoiceHeader.setDiscountdays2(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDiscountDays2());
			invoiceHeader.setPaymentDiscount2(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getPaymentDiscount2());    					
		}
		
		//Set payment type to invoice header
		invoiceHeader.setPaymentType(client.getBillingInfo().getPaymentType());

        final InvoiceHeaderClient invoiceHeaderClient = new InvoiceHeaderClient();
        invoiceHeaderClient.setClient(client);        
        invoiceHeaderClient.setSendInvoiceTo(client.getBillingInfo().getSendInvoiceTo());
        
        // The client invoice type is stored only when it equals 1.
        if (clientInvoiceType == 1) 
		    invoiceHeaderClient.setClientInvoiceType(clientInvoiceType);
        
        // 0 for residents, 1 for private persons with a delivery point, 2 for private persons
        // without one. Other client kinds leave the type unset.
        if (client instanceof ClientResident)
          invoiceHeaderClient.setClientType(0);
        else if (client instanceof ClientPrivatePerson)
          if (((ClientPrivatePerson)client).getDeliveryPoint()!=null) 
          	invoiceHeaderClient.setClientType(1);  
          else
            invoiceHeaderClient.setClientType(2); 

        invoiceHeader.setInvoiceHeaderClient(invoiceHeaderClient);
        
        return invoiceHeader;
    }

    
    // ---------------------------------------------------------------------------------------------------------------------------
    // Method fillClientInvoiceHeaderInfo
    
    protected void fillClientInvoiceHeaderInfo(final Transaction trans, final InvoiceHeader invoiceHeader, 
    										   final ClientDeliveryNote latestClientDeliveryNote, final Client client, 
    										   final Customer customer, final ClientContactPerson clientContactPerson) throws ServerArchipelException {
    	    	
    	// Load ClientDeliveryNote in order to set info on nota
                
        if (latestClientDeliveryNote != null)  { // There exist even variable Customer services which has generated a Client Delivery Note       	
			// Fills the address and client details on a client header from the latest client
			// delivery note, the contact person or the delivery point. The note is reloaded here,
			// but the invoice line it held in memory is saved first and put back after the load.
			final InvoiceLine invLine = latestClientDeliveryNote.getInvoiceLine();
			pdClientDeliveryNote.loadInfo(trans, latestClientDeliveryNote);
			latestClientDeliveryNote.setInvoiceLine(invLine);            
        }
        
        Address address = null;
        Address deliveryAddress = null;
        
        // A private person without a delivery point, at a customer with customer clients 1, gets
        // the address printed on the latest note, and the delivery address is blanked.
        if (customer.getCustomerResidentialSettings().getCustomerClients() == 1 && client instanceof ClientPrivatePerson && 
        	((ClientPrivatePerson)client).getDeliveryPoint() == null && latestClientDeliveryNote != null) { // Then show The address which is marked on Delivery Note
            address = new Address();
        	
            address.setStreet(latestClientDeliveryNote.getStreet()); 
            address.setStreet2(null);

            // Blank zip codes and cities are shown as "-".
            address.setZipCode((latestClientDeliveryNote.getZipCode() != null) ? latestClientDeliveryNote.getZipCode() : "");
            
            if (address.getZipCode() == null || address.getZipCode().trim().equals(""))                 		
                address.setZipCode("-");
            
            address.setCity(latestClientDeliveryNote.getCity());
            
            if (address.getCity() == null || address.getCity().trim().equals(""))                 		
                address.setCity("-");
            
            address.setState(latestClientDeliveryNote.getState());
            address.setCounty(null);
            
            // Don't show the delivery address
            deliveryAddress = new Address();
            deliveryAddress.setStreet(null);
            deliveryAddress.setStreet2(null);
            
             deliveryAddress.setZipCode("-");
             deliveryAddress.setCity("-");
             deliveryAddress.setState(null);
             deliveryAddress.setCounty(null);
            
             invoiceHeader.setDeliveryAddress(deliveryAddress);
            
        } else if (client.getBillingInfo().getSendInvoiceTo() == 0)
            address = invoiceHeader.getAddress();
        else if (client.getBillingInfo().getSendInvoiceTo() == 1 && clientContactPerson != null && clientContactPerson.getAddress() != null) {
            address = clientContactPerson.getAddress();

        	// The delivery point is set only for a resident at a customer with customer clients 0;
        	// it is loaded and its delivery address read only when it is set.
        	DeliveryPoint deliveryPoint = null;
            if (customer.getCustomerResidentialSettings().getCustomerClients() == 0 && client instanceof ClientResident)
            	deliveryPoint = ((ClientResident)client).getDepartmentRoom().getDistributionPoint().getDeliveryPoint();

            if (deliveryPoint != null) {
            	pdDeliveryPoint.load(trans, deliveryPoint);

            	deliveryAddress = deliveryPoint.getDeliveryAddress();
            }
            if (deliveryAddress!=null)
            	invoiceHeader.setDeliveryAddress(deliveryAddress);
        }
        else if (client.getBillingInfo().getSendInvoiceTo() == 2 || 
                 client.getBillingInfo().getSendInvoiceTo() == 1 && (clientContactPerson == null || clientContactPerson.getAddress() == null))
        {
            
        	// Send-to 2, or send-to 1 without a usable contact address, bills to the delivery
        	// point's delivery address. The point is the resident's room point when customer
        	// clients is 0, or the private person's own point when it is 1.
        	DeliveryPoint deliveryPoint = null;
            if (customer.getCustomerResidentialSettings().getCustomerClients() == 0 && client instanceof ClientResident)
            	deliveryPoint = ((ClientResident)client).getDepartmentRoom().getDistributionPoint().getDeliveryPoint();
            
            if (customer.getCustomerResidentialSettings().getCustomerClients() == 1 && client instanceof ClientPrivatePerson)
            	deliveryPoint = ((ClientPrivatePerson)client).getDeliveryPoint();
            
            pdDeliveryPoint.load(trans, deliveryPoint);                        

            address = deliveryPoint.getDeliveryAddress();            
            
            deliveryAddress = deliveryPoint.getDeliveryAddress();
            if (deliveryAddress!=null)
            	invoiceHeader.setDeliveryAddress(deliveryAddress);
        }
            
        // House numbers are cleared on whichever address was chosen.
        if (address != null) {             
            address.setHouseNr(0L); // Invoice does not need to show the housenumber
            address.setHouseNrExt(null);
        }    

        invoiceHeader.setAddress(address);
        
        // The client name on the header is replaced with the name printed on the latest note.
        if (latestClientDeliveryNote != null)
        	invoiceHeader.getInvoiceHeaderClient().getClient().setName(latestClientDeliveryNote.getName());
        	
        // Residents also get their room number on the header.
        if (client instanceof ClientResident)
            invoiceHeader.getInvoiceHeaderClient().setRoomNumber(((ClientResident)client).getDepartmentRoom().getRoomNumber());
    }

    
    // ***************************************************************************************************************************
    // Method for getting System settings   
	
    protected String getStringSystemSetting(final String settingName) throws ServerArchipelException {
        // On a read error, the full error handler runs and null is returned.
        try {
            return AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), settingName);
            
        } catch (final Exception ex) {
            ExceptionHandlerServer.handle(ex, res.getString("Invoice_Generator"), res.getString("Error_getting") + " " + settingName + " " + res.getString("systemsetting_"), false, true, session, null);
            return null;
        }
    }

    
    protected boolean getBooleanSystemSetting(final String settingName) throws ServerArchipelException {
        try {
            // On a read error, the full error handler runs and false is returned.
            return AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), settingName);
            
        } catch (final Exception ex) {
            ExceptionHandlerServer.handle(ex, res.getString("Invoice_Generator"), res.getString("Error_getting") + " " + settingName + " " + res.getString("systemsetting_"), false, true, session, null);
            return false;
        }
    }

    
    protected int getIntSystemSetting(final String settingName) throws ServerArchipelException {
        try {
            // On a read error, the full error handler runs and 0 is returned, so callers cannot
            // tell a failed read from a stored 0.
            return AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), settingName);
            
        } catch (final Exception ex) {
            ExceptionHandlerServer.handle(ex, res.getString("Invoice_Generator"), res.getString("Error_getting") + " " + settingName + " " + res.getString("systemsetting_"), false, true, session, null);
            return 0;
        }
    }

  /**
   * Retrieves invoice line types that could be necessary for this business unit.
   * 
   * @param trans
   * @throws ServerArchipelException
   * @return false if no invoice line types are defined for the plant, or if none of the types 1 to 4
   *         is defined while a progress listener is given; true otherwise.
   */
  protected boolean retrievePlantInvoiceLineTypes(ProxyCallbackProgressListener proxyPL,
      Transaction trans) throws ServerArchipelException {
    // Both tables are reset first, so types dropped from the plant's setup do not survive from an
    // earlier run.
    invoiceLineTypes = new InvoiceLineType[33];
    invoiceLineSequences = new int[33];
    for (int i = 0; i < invoiceLineTypes.length; i++) {
      invoiceLineTypes[i] = null;
      invoiceLineSequences[i] = 0;
    }
    SelectionCriteria sc = new SelectionCriteria();
    // Selects the line types of the current plant; the condition codes are passed to
    // SelectionCriteria as they are.
    sc.addCondition("plant", 1, Long.valueOf(session.getCurrentBusinessUnit().getPlant().getID()),
        9);
    // This local list has the same name as a field, which this method leaves unchanged.
    ArrayList plantInvoiceLineTypes = pdPlantInvoiceLineType.getCollection(trans, sc);
    if (plantInvoiceLineTypes == null || plantInvoiceLineTypes.size() == 0) {
      if (proxyPL != null) {
        proxyPL.setErrorMessage(res.getString(" proxyPL_ErrorMessage"));
      }
      return false;
    }
    Iterator itInvLineTypes = plantInvoiceLineTypes.iterator();
    while (itInvLineTypes.hasNext()) {
      PlantInvoiceLineType pInvLineType = (PlantInvoiceLineType) itInvLineTypes.next();
      // Line types flagged for special charges get their linked charges loaded, restricted to
      // charges that are not fixed amounts.
      if (pInvLineType.getInvoiceLineType().isDefineSpecialCharge()) {
        pInvLineType.getInvoiceLineType().setSpecialCharges(
            pdSpecialCharge
                .loadRelatedChildren(
                    trans,
                    "select INVOICELINETYPECHARGE.INVOICELINETYPE_ID, INVOICELINETYPECHARGE.SPECIALCHARGE_ID, "
                        + "        INVOICELINETYPECHARGE.SYSTEMUSER_ID, INVOICELINETYPECHARGE.TIMESTAMP"
                        + " from INVOICELINETYPECHARGE, SPECIALCHARGE where INVOICELINETYPECHARGE.INVOICELINETYPE_ID = ? "
                        + "    and INVOICELINETYPECHARGE.SPECIALCHARGE_ID = SPECIALCHARGE.SPECIALCHARGE_ID "
                        + "    and SPECIALCHARGE.FIXEDAMOUNT = 'N' ",
                    pInvLineType.getInvoiceLineType().getID(), "obvatia.bl.billing.SpecialCharge"));
      }
      // Stored by type number, so each type number must lie between 0 and 32 to fit the tables. A
      // later row with the same type replaces the earlier one.
      invoiceLineTypes[pInvLineType.getInvoiceLineType().getType()] = pInvLineType
          .getInvoiceLineType();
      invoiceLineSequences[pInvLineType.getInvoiceLineType().getType()] = pInvLineType
          .getSequenceNumber();
    }
    // When none of types 1 to 4 exists, the method fails only if a progress listener was given.
    // Without a listener it goes on and returns true.
    if (!isInvoiceLineTypeDefined(1)
        && !isInvoiceLineTypeDefined(2)
        && !isInvoiceLineTypeDefined(3)
        && !isInvoiceLineTypeDefined(4)) {
      if (proxyPL != null) {
        proxyPL.setErrorMessage(res.getString(" proxyPL_ErrorMessage1") + " "
            + res.getString("invoice_line_types"));
        return false;
      }
    }
    // Loaded only on the success paths, so tax lookups rely on this method having returned true.
    taxableCountry = pdCountry.getTaxableCountry(trans);
    return true;
  }

  /**
   * Tells if invoice line type of a certain type is defined for logged in business unit.
   * 
   * @param invoiceLineType
   * @return true if invoice line type is defined, false otherwise
   */
  protected boolean isInvoiceLineTypeDefined(int invoiceLineType) {
    // The table must already be loaded, and the argument must be between 0 and 32.
    return invoiceLineTypes[invoiceLineType] != null;
  }

  /**
   * Retrieves the statuses that could be set for this customer
   * 
   * @param trans
   * @throws ServerArchipelException
   */
  protected void retrieveStatuses(Transaction trans) throws ServerArchipelException {
    // Loads each status by its type and code through the unique index: invoice codes 1 and 2,
    // packing note codes 10, 20 and 30, weighing note codes 20 and 30.
    statusInvoice = new Status();
    statusInvoice.setStatusType("IN");
    statusInvoice.setCode("1");
    pdStatus.loadByUniqueIndex(trans, statusInvoice);
    statusFinalInvoice = new Status();
    statusFinalInvoice.setStatusType("IN");
    statusFinalInvoice.setCode("2");
    pdStatus.loadByUniqueIndex(trans, statusFinalInvoice);
    statusPackingNote = new Status();
    statusPackingNote.setStatusType("PN");
    statusPackingNote.setCode("10");
    pdStatus.loadByUniqueIndex(trans, statusPackingNote);
    statusDelNoteInProgress = new Status();
    statusDelNoteInProgress.setStatusType("PN");
    statusDelNoteInProgress.setCode("20");
    pdStatus.loadByUniqueIndex(trans, statusDelNoteInProgress);
    statusDelNotePrinted = new Status();
    statusDelNotePrinted.setStatusType("PN");
    statusDelNotePrinted.setCode("30");
    pdStatus.loadByUniqueIndex(trans, statusDelNotePrinted);
    statusWNoteInProgress = new Status();
    statusWNoteInProgress.setStatusType("WN");
    statusWNoteInProgress.setCode("20");
    pdStatus.loadByUniqueIndex(trans, statusWNoteInProgress);
    statusWNotePrinted = new Status();
    statusWNotePrinted.setStatusType("WN");
    statusWNotePrinted.setCode("30");
    pdStatus.loadByUniqueIndex(trans, statusWNotePrinted);

  }

  
  /**
   * Shows a debug message, indented by one tab per level, if its level is at most the DEBUG_LEVEL property.
   * 
   * @param proxyPL
   * @param fw
   * @param level
   * @param message
   */
  protected void showDebugMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw,
      int level, String message) {
    // The message is indented with one tab per level, e.g. level 2 becomes two tabs plus the text,
    // and goes to the file with priority 5.
    if (level <= DEBUG_LEVEL) {
      StringBuilder builder = new StringBuilder();
      for (int i = 0; i < level; i++) {
        ABSUtil.concatenateStringsToStringBuilder(builder, new String[] { "\t" });
      }
      if (proxyPL != null) {
        proxyPL.setMessage(builder.toString() + message);
      }
      if (fw != null) {
        try {
          addToLog(fw, builder.toString() + message, 5);
        } catch (IOException ex) {
          ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to"));
        }
      }
    }
  }

  /**
   * Plain messages go to the file with priority 1, warnings with 2 and errors with 3. Write
   * failures are only logged.
   */
  protected void showMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message) {
    if (proxyPL != null) {
      proxyPL.setMessage(message);
    }
    if (fw != null) {
      try {
        addToLog(fw, message, 1);
      } catch (IOException ex) {
        ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to"));
      }
    }
  }

  protected void showErrorMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw,
      String message) {
    if (proxyPL != null) {
      proxyPL.setErrorMessage(message);
    }
    if (fw != null) {
      try {
        addToLog(fw, message, 3);
      } catch (IOException ex) {
        ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to"));
      }
    }
  }

  protected void showWarningMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw,
      String message) {
    if (proxyPL != null) {
      proxyPL.setWarningMessage(message);
    }
    if (fw != null) {
      try {
        addToLog(fw, message, 2);
      } catch (IOException ex) {
        ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to"));
      }
    }
  }

  /**
   * Passes priority -1 to the full variant.
   */
  protected void addToLog(ScheduledProcessLogFile fw, String message) throws IOException {
    addToLog(fw, message, -1);
  }

  protected void addToLog(ScheduledProcessLogFile fw, String message, int priority) throws IOException {
    // Every message also goes to the class logger at info level, before the file.
    if (logger.isInfoEnabled())
      logger.info(message);
    if (fw != null) {
      try {
        // A failure to write the file is dropped without any log entry.
        fw.addMessageLinePlusNewLine(message, priority);
      } catch (ServerArchipelException ex) {
      }
    }
  }

  protected void addToLogForInvoiceJob(IScheduledProcessLogFile fw, String message) throws IOException {
    if (logger.isInfoEnabled())
      logger.info(message);
    try {
      // Unlike addToLog, a file error here is logged.
      fw.addMessageLinePlusNewLine(message);
    } catch (ServerArchipelException ex) {
      ExceptionHandlerServer.handleWithLogOnly(ex, "");
    }
  }

  /**
   * Writes the line with a CRLF ending; an IOException from the writer reaches the caller.
   */
  protected void addToLogForInvoiceJob(FileWriter fw, String message) throws IOException {
    if (logger.isInfoEnabled())
      logger.info(message);
    fw.write(message + "\r\n");
  }

  
  /**
   * Looks up the description in the customer language, falling back to the plant language, and
   * clears the language of the description found.
   * 
   * @param poDesc
   */
  protected void updateStrDescription(PersistentObjectDesc poDesc, Language customerLanguage) {
    // Uses the description in the customer's language, or else the plant's, and clears the
    // language of that description object in place. When neither exists, nothing changes.
    DescriptionObject dObj = poDesc.getDescription(customerLanguage);
    if (dObj == null) {
      dObj = poDesc.getDescription(plantLanguage);
    }
    if (dObj != null) {
      dObj.setLanguage(null);
    }
  }

  
  /**
   * Loads description for invoice line type.
   * 
   * @param invLineType
   */
  protected String getInvLineDescription(InvoiceLineType invLineType, Language customerLanguage) {
    // Falls back from the customer's language to the plant's, and then to the factory description.
    DescriptionObject dObj = invLineType.getDescription(customerLanguage);
    if (dObj == null) {
      dObj = invLineType.getDescription(plantLanguage);
    }
    if (dObj != null) {
      return dObj.getDescription();
    } else {
      return invLineType.getFactoryDescription();
    }
  }

  
  /**
   * Loads full description for invoice line subtype.
   * 
   * @param invLineSubType
   */
  protected String getInvLineSubTypeDescription(InvoiceLineSubType invLineSubType,
      Language customerLanguage) {
    // Falls back from the customer's language to the plant's, and then to an empty string.
    DescriptionObject dObj = invLineSubType.getDescription(customerLanguage);
    if (dObj == null) {
      dObj = invLineSubType.getDescription(plantLanguage);
    }
    if (dObj != null) {
      return dObj.getDescription();
    } else {
      return "";
    }
  }

  /**
   * Creates a log file
   * 
   * @param fileName
   *          the filename
   */
  protected synchronized ScheduledProcessLogFile createLogFileForInvoice(String fileName, long absLogProcessJobID) {
    // Writes into the INVOICE log directory.
    return createLogFileForInvoice("INVOICE", fileName, absLogProcessJobID);

  }

  /**
   * Creates a log file
   * 
   * @param fileName
   *          the filename
   */
  protected synchronized ScheduledProcessLogFile createLogFileForInvoice(String directory, 
      String fileName, long absLogProcessJobID) {
    // If the stamp equals the last one issued, it is moved forward a minute at a time until it
    // differs, so two files made in the same minute get different names.
    Calendar cal = Calendar.getInstance();
    String logMask = sdf.format(cal.getTime());
    while (logMask.equals(lastLogMask)) {
      cal.add(Calendar.MINUTE, 1);
      logMask = sdf.format(cal.getTime());
    }
    lastLogMask = logMask;
    String folder = null;
    // With a configured log folder the directory name is appended to it; otherwise a relative
    // INVOICE folder is used.
    if (ABSFolders.getInstance().getLogFolder().length() > 0) {
      folder = ABSFolders.getInstance().getLogFolder() + directory;
    } else {
      folder = "INVOICE";
    }
    String subFileName = null;
    // For the three per-session files, the base name is kept as the sub-file name and the session
    // object ID is appended, e.g. "MissingPrices" with ID 42 becomes "MissingPrices42".
    if(fileName.equals(PROCESSING_FILE_NAME) || fileName.equals(MISSING_PRICE_FILE_NAME) || fileName.equals(NOT_PROCESSED_FILE_NAME)) {
      subFileName = fileName;
      fileName = fileName+session.getObjectID();
    }
    
    try {
      // Returns null if the log file cannot be created, after logging the error.
      return new ScheduledProcessLogFile(fileName, logMask, null, 0, absLogProcessJobID, settingLogDestination, folder, subFileName);
    } catch (ServerArchipelException ex) {
      ExceptionHandlerServer.handleWithLogOnly(ex, "");
      return null;
    }
  }

  /**
   * Creates a log file for an invoice job.
   */
  protected static synchronized ScheduledProcessLogFile createNewLogFileForInvoiceJob(String invoiceJobLogDir, String jobCode,
      String fileName, String buCode, Timestamp startTimestamp, long absLogProcessJob_ID) {
    // The stamp comes from the job start time, so all files of one job share it and land in one
    // folder; there is no bump loop here.
    String logMask = sdf.format(startTimestamp);
    // The summary file name leaves out the business unit code, e.g. "J1_<stamp>_Summary" versus
    // "J1_B2_<stamp>_Errors".
    if (fileName.equals("Summary")) {
      fileName = jobCode + "_" + logMask + "_" + fileName;
    } else {
      fileName = jobCode + "_" + buCode + "_" + logMask + "_" + fileName;
    }
    String folder = null;
    // With a configured log folder, files go to a subfolder named after the job code and stamp;
    // otherwise to INVOICE. It reads the static settingLogDestination, so a generator must have
    // been constructed first.
    if (ABSFolders.getInstance().getLogFolder().length() > 0) {
      folder = invoiceJobLogDir + File.separatorChar + jobCode + "_" + logMask;
    } else {
      folder = "INVOICE";
    }
    try {
      return new ScheduledProcessLogFile(fileName, null, absLogProcessJob_ID, settingLogDestination, folder);
    } catch (ServerArchipelException ex) {
      ExceptionHandlerServer.handleWithLogOnly(ex, "");
      return null;
    }
  }

  /**
   * Creates a file you can write a log to
   * 
   * @param fileName
   *          the filename
   */
  protected static synchronized File createLogFile(String fileName) {
    return createLogFile("INVOICE", fileName);
  }

  /**
   * Creates a file you can write a log to
   * 
   * @param fileName
   *          the filename
   */
  protected static synchronized File createLogFile(String directory, String fileName) {
    // The stamp is made unique in the same way as in createLogFileForInvoice and shares
    // lastLogMask with it.
    Calendar cal = Calendar.getInstance();
    String logMask = sdf.format(cal.getTime());
    while (logMask.equals(lastLogMask)) {
      cal.add(Calendar.MINUTE, 1);
      logMask = sdf.format(cal.getTime());
    }
    lastLogMask = logMask;
    // For example, "Batches" becomes "Batches_" plus the stamp plus ".log". The folder is created
    // if it is missing.
    fileName = fileName + "_" + logMask + ".log";
    String folder = null;
    if (ABSFolders.getInstance().getLogFolder().length() > 0) {
      folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar + directory;
    } else {
      folder = "INVOICE";
    }
    HelperTools.makeFolder(folder);
    return new File(folder, fileName);
  }

  /**
   * Creates a file you can write a log to
   * 
   * @param fileName
   *          the filename
   */
  protected static synchronized File createLogFileForInvoiceJob(String invoiceJobLogDir, String jobCode,
      String fileName, String buCode, Timestamp startTimestamp) {
    // The file name and folder follow the same rules as createNewLogFileForInvoiceJob, with ".log"
    // appended and the folder created if missing.
    String logMask = sdf.format(startTimestamp);
    if (fileName.equals("Summary")) {
      fileName = jobCode + "_" + logMask + "_" + fileName + ".log";
    } else {
      fileName = jobCode + "_" + buCode + "_" + logMask + "_" + fileName + ".log";
    }
    String folder = null;
    if (ABSFolders.getInstance().getLogFolder().length() > 0) {
      folder = invoiceJobLogDir + File.separatorChar + jobCode + "_" + logMask;
    } else {
      folder = "INVOICE";
    }
    HelperTools.makeFolder(folder);
    return new File(folder, fileName);
  }

  /**
   * Initializes the delegates
   * 
   * @throws ServerArchipelException
   */
  protected void initializeDelegates() throws ServerArchipelException {
    // Must run before the methods that read hasInvoicePerActivity, the subtype descriptions or
    // specialSizeDefinition. Each flag falls back to false when its lookup fails.
    deliverySchemeProcedures = new DeliverySchemeProcedures();
    pdPrices = new PricesPDHelper();
    sqProcessHelper = new SQProcessHelper();
    specialSizeDefinition = new SizeDefinition(pdProductListPerCustomer.getSpecialSizeID());
    try {
      hasInvoicePerActivity = AppServer.getInstance().hasModule(
          session.getCurrentBusinessUnit().getPlant().getCode(), "INVOICEPERACTIVITY");
    } catch (Exception e) {
      hasInvoicePerActivity = false;
    }
    try {
      freeOfChargeInCplPerDate = AppServer.getInstance().getBooleanSettingValue(
          session.getCurrentBusinessUnit().getPlant(), "FREEOFCHARGEINCPLPERDATE");
    } catch (Exception e) {
      freeOfChargeInCplPerDate = false;
    }
    try {
      hasModuleOutScanNoDelivery = AppServer.getInstance().hasModule(
          session.getCurrentBusinessUnit().getPlant().getCode(), "OUTSCANNODELIVERY");
    } catch (Exception e) {
      hasModuleOutScanNoDelivery = false;
    }
    try {
      isCustomerEUT = AppServer.getInstance().getDatabaseCode().equals("EUT");
    } catch (Exception e) {
      isCustomerEUT = false;
    }
    try {
      // Loads the subtype descriptions for the three line type numbers given; a failure leaves the
      // table null.
      invoiceLineSubtypeDescriptionHS = pdInvoiceLineType.getDescriptionForInvoiceLineSubtypeBasedOnTypes(
          11, 19, 25, null);
    } catch (Exception e) {
      invoiceLineSubtypeDescriptionHS = null;
    }

    try {
      hasLossForPool = AppServer.getInstance().hasModule(
          session.getCurrentBusinessUnit().getPlant().getCode(), "LOSSFORPOOL");
    } catch (Exception e) {
      hasLossForPool = false;
    }
  }

  /**
   * Orders product list entries: specific size definitions before '*', then by charge excess.
   * 
   */
  protected static class MyPLPCComparator implements Comparator {
    /**
     * Compares the given instances
     * 
     * @param o1
     *          the first instance
     * @param o2
     *          the second instance
     */
    public int compare(Object o1, Object o2) {
      // Orders entries with a specific size before entries with the '*' size, then by charge
      // excess in ascending order. For example, size M with excess 2 comes before size M with
      // excess 5, and both come before '*'.
      ProductListPerCustomer plpc1 = (ProductListPerCustomer) o1;
      ProductListPerCustomer plpc2 = (ProductListPerCustomer) o2;
      /* Specific size definitions sort before '*'. */
      if (!plpc1.getSizeDefinition().getCode().equals("*")
          && plpc2.getSizeDefinition().getCode().equals("*")) {
        return -1;
      }
      if (plpc1.getSizeDefinition().getCode().equals("*")
          && !plpc2.getSizeDefinition().getCode().equals("*")) {
        return 1;
      }
      return compare(plpc1.getChargeExcess(), plpc2.getChargeExcess());
    }

    public int compare(int v1, int v2) {
      if (v1 == v2) {
        return 0;
      } else if (v1 < v2) {
        return -1;
      } else if (v1 > v2) {
        return 1;
      } else {
        return 0;
      }
    }
  }

  /**
   * Orders special charges so that charges not depending on the invoice amount come first and
   * amount-dependent ones last, each group by code. Among the charges that do not depend on the
   * amount, the charge given to the constructor is placed after the others.
   */
  public static class MySpecialChargeComparator implements Comparator {

    protected SpecialCharge spChargeAppliedToSpecialCharge;

    public MySpecialChargeComparator(SpecialCharge spChargeAppliedToSpecialCharge) {
      this.spChargeAppliedToSpecialCharge = spChargeAppliedToSpecialCharge;
    }

    /**
     * Compares the given instances
     * 
     * @param o1
     *          the first instance
     * @param o2
     *          the second instance
     */
    public int compare(Object o1, Object o2) {
      SpecialCharge specialCharge1 = (SpecialCharge) o1;
      SpecialCharge specialCharge2 = (SpecialCharge) o2;
      if (specialCharge1.dependsOnInvoiceAmount() && specialCharge2.dependsOnInvoiceAmount()) {
        return specialCharge1.getCode().compareTo(specialCharge2.getCode());
      } else if (!specialCharge1.dependsOnInvoiceAmount() && specialCharge2.dependsOnInvoiceAmount()) {
        return -1;
      } else if (specialCharge1.dependsOnInvoiceAmount() && !specialCharge2.dependsOnInvoiceAmount()) {
        return 1;
      } else {
        if (spChargeAppliedToSpecialCharge != null) {
          // Returning -1 when the second charge is the given one puts the given charge after the
          // other charge.
          if (specialCharge2.equals(spChargeAppliedToSpecialCharge)) {
            return -1;
          } else if (specialCharge1.equals(spChargeAppliedToSpecialCharge)) {
            return 1;
          }
        }
        return specialCharge1.getCode().compareTo(specialCharge2.getCode());
      }
    }
  }

  /**
   * Year and week pair used as a key. The hash is year times 100 plus week, e.g. year 2024, week 5
   * gives 202405, so distinct valid pairs get distinct hashes.
   */
  protected static class YearWeek {
    int year;
    int week;

    YearWeek(Date date) {
      this(ABSUtil.getYearWeekNumber(date)[0], ABSUtil.getYearWeekNumber(date)[1]);
    }

    YearWeek(int year, int week) {
      this.year = year;
      this.week = week;
    }

    public boolean equals(Object obj) {
      if (!(obj instanceof YearWeek)) {
        return false;
      } else {
        YearWeek yw = (YearWeek) obj;
        return this.year == yw.year && this.week == yw.week;
      }
    }

    public int hashCode() {
      return this.year * 100 + this.week;
    }

  }

  
  /**
   * Returns the delivery dates of the chargeable notes. The result is null, not an empty set, when
   * the list is empty or all notes are free of charge.
   */
  protected HashSet getDistinctDeliveryDates(ArrayList deliveryNotes) {
    HashSet deliveryDates = null;
    if (deliveryNotes == null || deliveryNotes.size() < 1) {
      return deliveryDates;
    }
    Iterator itDNotes = deliveryNotes.iterator();
    while (itDNotes.hasNext()) {
      PackingNote pn = (PackingNote) itDNotes.next();
      if (pn.getFreeOfChargeReason() != null) {
        /* Transaction which is not supposed to be invoiced. */
        continue;
      }
      if (deliveryDates == null) {
        deliveryDates = new HashSet();
      }
      deliveryDates.add(pn.getDeliveryDate());
    }
    return deliveryDates;
  }

    /**
     * Groups delivery entries by process business unit and then by cost center ID. Only notes that
     * have lines or containers, are chargeable, are not of origin 3, have a process business unit
     * and have a positive cost center ID are counted. It returns null when nothing qualifies.
     */
    protected HashMap getDistinctDeliveryDatesNoCorrTickets(ArrayList deliveryNotes) {
        HashMap deliveryDatesPerBu = null;
        HashMap deliveryDatesPerCostCenter = null;
        HashSet deliveryDates = null;
        if (deliveryNotes != null && deliveryNotes.size() >= 1) {
            Iterator itDNotes = deliveryNotes.iterator();
            while (itDNotes.hasNext()) {
                PackingNote pn = (PackingNote) itDNotes.next();
                // only packing notes that have lines or containers
                ArrayList pnContainer = pn.getAllPNContainers();
                if ((pn.getAllPackingNoteLines() != null && pn.getAllPackingNoteLines().size() != 0) || (pnContainer != null && pnContainer.size() != 0)) {
                    BusinessUnit processBU = pn.getProcessBU();
                    long ccID = -1;
                    if (pn.getDistributionPoint() != null && pn.getDistributionPoint().getCostCenter() != null) {
                        ccID = pn.getDistributionPoint().getCostCenter().getID();
                    }
                    if (pn.getFreeOfChargeReason() == null && pn.getOrigin() != 3 && processBU != null && ccID > 0) {
                        if (deliveryDatesPerBu == null) {
                            deliveryDatesPerBu = new HashMap();
                        }
                        deliveryDatesPerCostCenter = (HashMap) deliveryDatesPerBu.get(processBU);
                        if (deliveryDatesPerCostCenter == null) {
                            deliveryDatesPerCostCenter = new HashMap();
                        }
                        deliveryDates = (HashSet) deliveryDatesPerCostCenter.get(ccID);
                        if (deliveryDates == null) {
                            deliveryDates = new HashSet();
                        }

                        // With setting 0 each note adds its own entry carrying its delivery date;
                        // otherwise only the date is added, so several notes on one date count
                        // once.
                        if (ssSpcChargePerDelNot == 0) {
                            DTOPackingNote dtopn = new DTOPackingNote(pn.getID());
                            dtopn.setDeliveryDate(pn.getDeliveryDate());
                            deliveryDates.add(dtopn);
                        } else {
                            deliveryDates.add(pn.getDeliveryDate());
                        }
                        // The cost center ID is stored as a boxed Long key.
                        deliveryDatesPerCostCenter.put(ccID, deliveryDates);
                        deliveryDatesPerBu.put(processBU, deliveryDatesPerCostCenter);
                    }
                }
            }
        }
        return deliveryDatesPerBu;
    }

    /**
     * Returns the distinct end-of-week dates of the deliveries, never null. Packing notes that are
     * free of charge are skipped.
     */
    protected ArrayList getDistinctEndOfWeeksDeliveryDates(ArrayList deliveryNotes, ArrayList cDeliveryNoteLines) {
        ArrayList deliveryDates = new ArrayList();
        if (deliveryNotes != null && deliveryNotes.size() >= 1) {
            Iterator itDNotes = deliveryNotes.iterator();
            while (itDNotes.hasNext()) {
                PackingNote pn = (PackingNote) itDNotes.next();
                if (pn.getFreeOfChargeReason() == null) {
                    Date endOfWeek = ABSUtil.getDateLastDayOfWeek(pn.getDeliveryDate());
                    // For the LLG company flag, packing-note week ends move one day earlier;
                    // client delivery note lines below are not shifted.
                    if (forCompanyLLG) endOfWeek = ABSUtil.getDatePlusDays(endOfWeek, -1);
                    if (!deliveryDates.contains(endOfWeek)) deliveryDates.add(endOfWeek);
                }
            }
        }
        if (cDeliveryNoteLines != null && cDeliveryNoteLines.size() >= 1) {
            Iterator itCDNotes = cDeliveryNoteLines.iterator();
            while (itCDNotes.hasNext()) {
                ClientDeliveryNoteLine pn = (ClientDeliveryNoteLine) itCDNotes.next();
                Date endOfWeek = ABSUtil.getDateLastDayOfWeek(pn.getClientDeliveryNote().getDeliveryDate());
                if (!deliveryDates.contains(endOfWeek)) deliveryDates.add(endOfWeek);
            }
        }
        return deliveryDates;
    }

    /**
     * Checks whether a special charge line should be created from the invoice total. A value of
     * -999 means the bound is not set, and with both bounds unset the line is created.
     */
    protected boolean shouldCreateSpChargeInvoiceLine(SpecialCharge specialCharge, ArrayList invoiceLines) {
        // check if a special charge invoice line should be created
        if (specialCharge.getMinInvoiceAmount() == -999 && specialCharge.getMaxInvoiceAmount() == -999) {
            return true;
        }

        //iterate through invoiceLines and get the total amount
        double overAmount = 0;
        if (invoiceLines != null && invoiceLines.size() > 0) {
            Iterator it = invoiceLines.iterator();
            while (it.hasNext()) {
                InvoiceLine il = (InvoiceLine) it.next();
                // Only extended lines count toward the total, and lines of type 16 are left out.
                if (il.getInvoiceLineType() != null && il.isExtend() && il.getInvoiceLineType().getType() != 16) {
                    overAmount += il.getAmount();
                }
            }
        }
        boolean create = true;
        // Both bounds are exclusive. With min 100 and max 500, a total of 100 or 500 creates no
        // line and 250 does.
        if (specialCharge.getMinInvoiceAmount() != -999) {
            if (overAmount <= specialCharge.getMinInvoiceAmount()) {
                create = false;
            }
        }
        if (specialCharge.getMaxInvoiceAmount() != -999) {
            if (specialCharge.getMaxInvoiceAmount() <= overAmount) {
                create = false;
            }
        }
        return create;
    }

    /**
     * Gives the product group the customer's custom code and description when there is one;
     * otherwise fills it from the shared product group cache in the customer's language.
     */
    protected void fillPGDescription(Transaction trans, Customer c, ProductGroup pg) throws ServerArchipelException {
        ProductGroupPerCustomer pgpc = null;
        if (productGroupsPerCustomer.contains(pg)) {
            pgpc = (ProductGroupPerCustomer) productGroupsPerCustomer.get(pg);
        } else {
            pgpc = new ProductGroupPerCustomer();
            pgpc.setCustomer(c);
            pgpc.setProductGroup(pg);
            try {
                pdProductGroupPerCustomer.loadInfo(trans, pgpc, false);
                productGroupsPerCustomer.put(pg, pgpc);
            } catch (NoDataFoundException ndfe) {
                pgpc = null;
            }
        }

        if (pgpc != null && pgpc.getCustomCode() != null) {
            pg.setCode(pgpc.getCustomCode());
            pg.addDescription(new DescriptionObject('X', null, pgpc.getCustomDescription())); // X custom code
        } else {
            getProductGroupFromList(trans, pg);
            updateStrDescription(pg, c.getLanguage());
        }
    }

    /* taxable country will be ignored if the following code will return a taxgroup */
    public TaxGroup getApplicableTaxGroup(
            int type,
            Transaction trans,
            long parentID,
            long taxableCountryID,
            long customerID,
            int taxType,
            Date endDate) throws ServerArchipelException {
        return getApplicableTaxGroup(type,
                trans,
                parentID,
                taxableCountryID,
                customerID,
                taxType,
                endDate,
                false);
    }

    /**
     * Outside the US, a customer-specific group for a positive customer ID wins. If none exists
     * and onlyCustomerTax is set, null is returned without falling back to the country. Otherwise
     * the taxable country's group is used for a positive country ID, or null.
     */
    public TaxGroup getApplicableTaxGroup(
            int type,
            Transaction trans,
            long parentID,
            long taxableCountryID,
            long customerID,
            int taxType,
            Date endDate,
            boolean onlyCustomerTax) throws ServerArchipelException {

        if (!taxDefinition.equals("US") && customerID > 0) {
            TaxGroup custTaxGroup = pdTaxGroup.getRelatedTaxGroupPerCustomer(type,
                    trans,
                    parentID,
                    customerID,
                    taxType,
                    endDate);
            if (custTaxGroup != null || onlyCustomerTax)
                return custTaxGroup;
        }

        if (taxableCountryID > 0) {
            return pdTaxGroup.getRelatedTaxGroup(type,
                    trans,
                    parentID,
                    taxableCountryID);
        }
        return null;
    }

    // maps an invoice line type (and subtype) to the tax type used for customer specific taxes
    public static int getTaxTypeForCustomerSpecificTax(long invoiceLineTypeID,
                                                       long invoiceLineSubtype) {

        // Line types 1, 11, 22 and 30 map to tax type 1. Type 2 maps to 2, or to 5 for subtype 15.
        // Types 7, 8 and 9 map to 3, type 5 maps to 4, and any other type maps to 0.
        if (invoiceLineTypeID == 1L
                || invoiceLineTypeID == 22L
                || invoiceLineTypeID == 11L
                || invoiceLineTypeID == 30L) {
            return 1;
        }
        else if (invoiceLineTypeID == 2L) {
            if (invoiceLineSubtype == 15L)
                return 5;
            else
                return 2;
        }

        else if (invoiceLineTypeID == 7L
                || invoiceLineTypeID == 8L
                || invoiceLineTypeID == 9L) {
            return 3;
        }

        else if (invoiceLineTypeID == 5L) {
            return 4;
        }
        //default tax type if invoiceLineType is not mentioned
        return 0;
    }

    protected int calculateDeliveredAmountSkipDate(ArrayList sdlLines, Hashtable delAmountsPerScheme) {
        return calculateDeliveredAmount(sdlLines, delAmountsPerScheme, true);
    }

    protected int calculateDeliveredAmount(ArrayList sdlLines, Hashtable delAmountsPerScheme) {
        return calculateDeliveredAmount(sdlLines, delAmountsPerScheme, false);
    }

    /**
     * Adds up the delivered amounts of the lines' delivery schemes; lines without a scheme or
     * without an amount add nothing. It returns 0 for null or empty input.
     */
    protected int calculateDeliveredAmount(ArrayList sdlLines, Hashtable delAmountsPerScheme, boolean skipDate) {
        if(sdlLines == null || sdlLines.size() == 0 || delAmountsPerScheme == null)
            return 0;
        int amount = 0;
        Iterator it = sdlLines.iterator();
        while(it.hasNext()) {
            StandardDeliveryLine sdl = (StandardDeliveryLine) it.next();

            // when skipping, the following line is passed over
            if (skipDate && it.hasNext()) {
                it.next();
            }

            if(sdl.getDeliveryScheme() != null) {
                Integer val = (Integer) delAmountsPerScheme.get(sdl.getDeliveryScheme());
                if(val != null)
                    amount += val.intValue();
            }
        }
        return amount;
    }

    /**
     * Same counting as calculateDeliveredAmount, including the skipping, but the totals are kept
     * per cost center of each line's distribution point. It returns null for null or empty input.
     */
    protected Hashtable calculateCCDeliveredAmount(ArrayList sdlLines, Hashtable delAmountsPerScheme, boolean skipDate) {
        if(sdlLines == null || sdlLines.size() == 0 || delAmountsPerScheme == null)
            return null;
        Hashtable ccamount = new Hashtable();
        Iterator it = sdlLines.iterator();
        while(it.hasNext()) {
            StandardDeliveryLine sdl = (StandardDeliveryLine) it.next();

            // when skipping, the following line is passed over
            if (skipDate && it.hasNext()) {
                it.next();
            }

            if(sdl.getDeliveryScheme() != null) {
                Integer val = (Integer) delAmountsPerScheme.get(sdl.getDeliveryScheme());
                if(val != null) {
                    Integer amount = (Integer) ccamount.get(sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter());
                    int amt = (amount == null) ? 0 : amount.intValue();
                    amt += val.intValue();
                    ccamount.put(sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter(), amt);
                }
            }
        }
        return ccamount;
    }

    /**
     * 0 for a missing table or a cost center without a total.
     */
    protected int getCCAmount(CostCenter cc, Hashtable ccAmounts) {
        if(ccAmounts == null) return 0;
        Integer amount = (Integer) ccAmounts.get(cc);
        return (amount == null) ? 0 : amount.intValue();
    }

    /**
     * Matches by equals on product and finishing method; a '*' size on the entry accepts any size.
     */
    protected boolean lineBelongToPLPC(ProductListPerCustomer plpc, Product product, SizeDefinition sizeDef, FinishingMethod finMeth) {
        return plpc.getProduct().equals(product)
                        && (plpc.getSizeDefinition().equals(sizeDef) || plpc.getSizeDefinition().getCode().equals("*"))
                        && plpc.getFinishingMethod().equals(finMeth);
    }

    /**
     * Returns a two-element list: the insurance subtype as an Integer and its description. Codes 1
     * to 7 map to subtypes 19 to 25, e.g. code 3 gives 21. Other codes give subtype 0 and a fixed
     * "unknown" text, as does a missing description table.
     */
    protected ArrayList getInfoForInsurance(Transaction trans, Language customerLanguage, int customerGarmentInsurance, int plpcImageCare) throws ServerArchipelException {
        int invLineSubType = 0;
        String description = "";

        ArrayList infoForInsuranceLine;

        if (invoiceLineSubtypeDescriptionHS != null) {
            // With the ImageCare or EasyCare module the entry's own setting chooses the subtype;
            // otherwise the customer's garment insurance setting does.
            if (hasImageCare || hasEasyCare) {
                switch (plpcImageCare) {
                    case 1:
                        invLineSubType = 19;
                        description = getInvLineSubTypeDescription((InvoiceLineSubType) invoiceLineSubtypeDescriptionHS.get(String.valueOf(invLineSubType)), customerLanguage);
                        break;
                    case 2:
                        invLineSubType = 20;
                        description = getInvLineSubTypeDescription((InvoiceLineSubType) invoiceLineSubtypeDescriptionHS.get(String.valueOf(invLineSubType)), customerLanguage);
                        break;
                    case 3:
                        invLineSubType = 21;
                        description = getInvLineSubTypeDescription((InvoiceLineSubType) invoiceLineSubtypeDescriptionHS.get(String.valueOf(invLineSubType)), customerLanguage);
                        break;
                    case 4:
                        invLineSubType = 22;
                        description = getInvLineSubTypeDescription((InvoiceLineSubType) invoiceLineSubtypeDescriptionHS.get(String.valueOf(invLineSubType)), customerLanguage);
                        break;
                    case 5:
                        invLineSubType = 23;
                        description = getInvLineSubTypeDescription((InvoiceLineSubType) invoiceLineSubtypeDescriptionHS.get(String.valueOf(invLineSubType)), customerLanguage);
                        break;
                    case 6:
                        invLineSubType = 24;
                        description = getInvLineSubTypeDescription((InvoiceLineSubType) invoiceLineSubtypeDescriptionHS.get(String.valueOf(invLineSubType)), customerLanguage);
                        break;
                    case 7:
                        invLineSubType = 25;
                        description = getInvLineSubTypeDescription((InvoiceLineSubType) invoiceLineSubtypeDescriptionHS.get(String.valueOf(invLineSubType)), customerLanguage);
                        break;
                    default:
                        description = "Insurance unknown !!!";
                        break;
                }
            } else {
                switch (customerGarmentInsurance) {
                    case 1:
                        invLineSubType = 19;
                        description = getInvLineSubTypeDescription((InvoiceLineSubType) invoiceLineSubtypeDescriptionHS.get(String.valueOf(invLineSubType)), customerLanguage);
                        break;
                    case 2:
                        invLineSubType = 20;
                        description = getInvLineSubTypeDescription((InvoiceLineSubType) invoiceLineSubtypeDescriptionHS.get(String.valueOf(invLineSubType)), customerLanguage);
                        break;
                    case 3:
                        invLineSubType = 21;
                        description = getInvLineSubTypeDescription((InvoiceLineSubType) invoiceLineSubtypeDescriptionHS.get(String.valueOf(invLineSubType)), customerLanguage);
                        break;
                    case 4:
                        invLineSubType = 22;
                        description = getInvLineSubTypeDescription((InvoiceLineSubType) invoiceLineSubtypeDescriptionHS.get(String.valueOf(invLineSubType)), customerLanguage);
                        break;
                    case 5:
                        invLineSubType = 23;
                        description = getInvLineSubTypeDescription((InvoiceLineSubType) invoiceLineSubtypeDescriptionHS.get(String.valueOf(invLineSubType)), customerLanguage);
                        break;
                    case 6:
                        invLineSubType = 24;
                        description = getInvLineSubTypeDescription((InvoiceLineSubType) invoiceLineSubtypeDescriptionHS.get(String.valueOf(invLineSubType)), customerLanguage);
                        break;
                    case 7:
                        invLineSubType = 25;
                        description = getInvLineSubTypeDescription((InvoiceLineSubType) invoiceLineSubtypeDescriptionHS.get(String.valueOf(invLineSubType)), customerLanguage);
                        break;
                    default:
                        description = "Insurance unknown !!!";
                        break;
                }
            }
        } else {
            description = "Insurance unknown !!!";
        }

        infoForInsuranceLine = new ArrayList();
        infoForInsuranceLine.add(Integer.valueOf(invLineSubType));
        infoForInsuranceLine.add(description);
        return infoForInsuranceLine;
    }

    /**
     * @param trans
     * @param customer
     * @param sqItemLines
     * @param endDate
     * @return ArrayList of dummy PLPC, the price of insurance is also filled in (using the endDate)
     * @throws ServerArchipelException
     */
    protected ArrayList getDummyPLPCsForInsurance(Transaction trans, Customer customer, ArrayList sqItemLines, Date endDate) throws ServerArchipelException {
        // Builds one insurance entry per distinct product, size and finishing method among the
        // items in circulation, priced with price type 9 at the end date.
        ArrayList allDummyPLPCs = new ArrayList();

        Iterator it = sqItemLines.iterator();
        while ( it.hasNext() ) {
            SQItemInCirculation sqic = (SQItemInCirculation) it.next();

            ProductListPerCustomer plpc = new ProductListPerCustomer();
            plpc.setCustomerID(customer.getID());
            plpc.setProduct(sqic.getProduct());
            plpc.setSizeDefinition(sqic.getSizeDefinition());
            plpc.setFinishingMethod(sqic.getFinishingMethod());

            loadProductFromList(trans, sqic.getProduct());
            loadSizeDefinitionFromList(trans, sqic.getSizeDefinition());
            loadFinishingMethodFromList(trans, sqic.getFinishingMethod());

            CustomerProdSizeFM custProdSizeFM = new CustomerProdSizeFM(customer,
                    sqic.getProduct(),
                    sqic.getSizeDefinition(),
                    sqic.getFinishingMethod(), 0);
            GenericPrice price = null;
            GeneralInsurancePrice generalInsurancePrice = null;
            if (hasCustomerInsurancePriceProduct) {
                price = pdPrices.findPrice(trans,
                        9,
                        custProdSizeFM,
                        endDate);
                // With customer-specific insurance prices, the size is taken from the lookup
                // object after the search.
                plpc.setSizeDefinition(custProdSizeFM.getSizeDefinition());
                plpc.setCurrentPrice(9, price);
            } else {
                generalInsurancePrice = (GeneralInsurancePrice) pdPrices.findPrice(trans,
                        9,
                        custProdSizeFM,
                        endDate);
                if (generalInsurancePrice != null) {
                     // With general prices, the price's size replaces the item's size when they
                     // differ.
                     if(!generalInsurancePrice.getSizeDefinition().equals(sqic.getSizeDefinition()))
                    plpc.setSizeDefinition(generalInsurancePrice.getSizeDefinition());
                }
                plpc.setCurrentPrice(9, (GenericPrice) generalInsurancePrice);
            }

            // The duplicate check runs after the size change, so items of two sizes that share one
            // price size give a single entry.
            boolean alreadyPutInArray = belongToArray(plpc, allDummyPLPCs);

            if (alreadyPutInArray) continue;

            // The size may have changed, so it is loaded again from the cache before its
            // description is set.
            loadSizeDefinitionFromList(trans, plpc.getSizeDefinition());
            updateStrDescription(plpc.getProduct(), customer.getLanguage());
            updateStrDescription(plpc.getSizeDefinition(), customer.getLanguage());
            updateStrDescription(plpc.getFinishingMethod(), customer.getLanguage());

            boolean found = false;
            try {
                ProductGroupPerCustomer pgpc = new ProductGroupPerCustomer();
                pgpc.setCustomer(customer);
                pgpc.setProductGroup(plpc.getProduct().getProductGroup());
                pdProductGroupPerCustomer.loadInfo(trans,
                        pgpc,
                        false);
                // The process business unit is set only when the customer product group loads; if
                // NoDataFoundException is thrown, it stays unset.
                plpc.setProcessBU_ID(pdCustomerActivities.getProcessBUForProduct(trans,
                        customer.getID(),
                        plpc.getProduct().getID()));
                if (pgpc.getCustomCode() != null) {
                    plpc.getProduct().getProductGroup().setCode(pgpc.getCustomCode());
                    plpc.getProduct().getProductGroup().addDescription(
                            new DescriptionObject('X', null, pgpc.getCustomDescription())); // X custom term code
                    found = true;
                }
            } catch (NoDataFoundException e) {
            }

            if (!found) {
                getProductGroupFromList(trans, plpc.getProduct().getProductGroup());
                updateStrDescription(plpc.getProduct().getProductGroup(), customer.getLanguage());
            }

            allDummyPLPCs.add(plpc);
        }

        return allDummyPLPCs;
    }

    /**
     * True when an entry with the same customer ID, and equal product, size and finishing method,
     * is already in the list.
     */
    protected boolean belongToArray(ProductListPerCustomer plpc, ArrayList plpcs) {
        Iterator it = plpcs.iterator();

        while (it.hasNext()) {
            ProductListPerCustomer crtPlpc = (ProductListPerCustomer) it.next();
            if (crtPlpc.getCustomerID() == plpc.getCustomerID()) {
                if (crtPlpc.getProduct().equals(plpc.getProduct())) {
                    if (crtPlpc.getSizeDefinition().equals(plpc.getSizeDefinition())) {
                        if (crtPlpc.getFinishingMethod().equals(plpc.getFinishingMethod())) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Discounts are folded into the price only with NETPRICEONINVOICE on, and only for line types
     * 1 to 4.
     */
    protected boolean includeDiscountInPrice (int invoiceLineType) {
        if(!isNETPRICEONINVOICE) {
            return false;
        } else {
            if (invoiceLineType != 1
                && invoiceLineType != 2
                && invoiceLineType != 3
                && invoiceLineType != 4) {
                    return false;
            }
            return true;
        }
    }

    /**
     * Price minus the discount percentage, rounded: price 10 with 15 discount and 2 decimals gives
     * 8.5.
     */
    protected double getNETPrice(double price, double discount, int priceDecimals) {
        return ABSUtil.round((price * (100 - discount) / 100), priceDecimals);
    }

    /**
     * Leaves -999 prices, and all prices when BM2EXCESS is present, untouched. With coefficient
     * setting 0 it returns weekly times coefficient, rounded to the currency's decimals (1.25
     * times 4.333 gives 5.42 at 2 decimals); any other setting returns the weekly price unchanged.
     */
    protected double transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(double weeklyPrice, InvoiceHeader ih, double coefficient) {
        if(weeklyPrice != -999 && !hasBM2Excess){ 
            double monthlyPrice = weeklyPrice * coefficient;
            if(coefficientCalculationSS == 0) {
                monthlyPrice = ABSUtil.round(monthlyPrice, ih.getCurrency().getDecimals());
            } else {
                return  weeklyPrice;
            }
            return monthlyPrice;
        } else {
            return weeklyPrice;
        }
        
    }

    /**
     * Fills each standard delivery line with its rent weeks inside the period. Lines whose range
     * is empty are removed from the list, and an exception is passed to the handler, leaving the
     * remaining lines unfilled.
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

                // The range runs from the later of the period start and the line's active date to
                // the end of the week before the earlier of the period end and the inactive date;
                // missing dates use the system's minimum and maximum dates.
                if (ABSUtil.compareSQLDates(minDate, maxDate) > 0) { // minDate > maxDate
                    it.remove();
                    continue;
                }

                int startYear = ABSUtil.getYearNumberOfWeek(minDate);
                int startWeek = ABSUtil.getWeekNumber(minDate);
                int endYear = ABSUtil.getYearNumberOfWeek(maxDate);
                int endWeek = ABSUtil.getWeekNumber(maxDate);
                ArrayList deliveryYears = new ArrayList();

                // A range across years is split: start week to the last week of the first year,
                // whole middle years, then week 1 to the end week. For example, week 50 of year Y
                // up to week 3 of Y+2 covers three year ranges.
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
                sdl.setAllDeliveryWeeksPerYear(deliveryYears);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
    }

    /**
     * Only runs when DISPLAY_TIME_MEMORY is set. With cleanUp the garbage collector runs first;
     * the message shows used memory and the change since the previous call.
     */
    protected void displayTimeAndMemory(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, String placeWhereCalled, boolean cleanUp) throws ServerArchipelException {
        if (!DISPLAY_TIME_MEMORY)
            return;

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

        lastMemoryValue = crtMemoryValue;
    }

    protected void logSystemSettingsAndModules(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing) throws ServerArchipelException {
        try {
            // With DEBUG_LEVEL 0 nothing is logged. Otherwise the messages are sent at DEBUG_LEVEL
            // itself, so they pass the showDebugMessage threshold.
            if (DEBUG_LEVEL == 0)
                return;

            // A few settings are read again here instead of from fields, so the values shown are
            // the current ones.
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

    protected void logStatusIDs(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing) throws ServerArchipelException {
        try {
            // The statuses must be loaded by retrieveStatuses first; a failure while reading them
            // is caught and only logged.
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
     * Writes a dump of the customer's billing settings at DEBUG_LEVEL, and nothing when
     * DEBUG_LEVEL is 0. Any exception, such as a missing currency or language, is only logged.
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
        // Per-customer state is cleared on each switch: the customer product group cache and the
        // last invoiced cost center.
        emptyBasicInfoListsPerCustomer();
        lastInvoicedCostCenter = null;

        logCustomerInformation(proxyPL, logProcessing, customer);

        // The language caches are emptied only when the language differs from the previous
        // customer's, since their descriptions were set for that language.
        if (previousLanguage != null && !customer.getLanguage().equals(previousLanguage))
            emptyBasicInfoLists();
        previousLanguage = customer.getLanguage();
    }

    private void emptyBasicInfoListsPerCustomer() {
        productGroupsPerCustomer.clear();
    }

    /**
     * Will empty the lists that must be loaded only when the Language changes.
     */
    private void emptyBasicInfoLists() {
        // The product group list is cleared and then replaced, so any outside reference to the old
        // list keeps an empty list.
        productGroups.clear();
        productGroups = new ArrayList();
        products.clear();
        sizeDefinitions.clear();
        finMethods.clear();
    }

    /**
     * Matched by equals. On a hit, the cached code, descriptions and activity are copied into the
     * given instance. On a miss, the instance is loaded and kept itself, not a copy.
     */
    protected void getProductGroupFromList(Transaction trans, ProductGroup productGroup) throws ServerArchipelException {
        int productGroupIndex = productGroups.indexOf(productGroup);
        if (productGroupIndex >= 0) {
            ProductGroup pg = (ProductGroup) productGroups.get(productGroupIndex);
            productGroup.setCode(pg.getCode());
            productGroup.setAllDescriptions(pg.getAllDescriptions());
            productGroup.setActivity(pg.getActivity());
        } else {
            pdProductGroup.loadInfo(trans, productGroup);
            productGroups.add(productGroup);
        }
    }

    /**
     * Matched by equals. On a hit, the code, product group, descriptions, merchandise type, pack
     * contents and parent are copied. On a miss, the given instance is loaded and cached.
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
     * Same caching scheme; only the code and descriptions are copied on a hit.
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
     * Same caching scheme; the code, descriptions and price factor are copied on a hit.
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
     * Same caching scheme; only the price and quantity are copied on a hit. This list is not
     * emptied on customer or language switches.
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
     * Each state is loaded at most once; later calls for the same state return at once.
     */
    protected void loadStatesTaxGroup(Transaction trans, States states) throws ServerArchipelException {
        if (suppressTaxesPerStatePerTaxGroup.containsKey(states))
            return;

        ArrayList suppressPerTaxGroup = pdTaxDefinition.getTaxGroupsToSuppress(trans, states);
        suppressTaxesPerStatePerTaxGroup.put(states, suppressPerTaxGroup);
    }

    // Subtypes: even values for items not owned by the customer, odd values for customer owned items
    protected void splitRepairLinesPerSubtypes(ArrayList repairLines, Hashtable repairLinesPerSubtypes) {
        // Ownership is read from the unique item when there is one, otherwise from the history
        // row. Repair categories 1, 2 and 3 give subtypes 0, 2 and 4 for items the customer does
        // not own, and 1, 3 and 5 for owned items; other categories give 0.
        for (Iterator it = repairLines.iterator(); it.hasNext();) {
            RepairHistory rh = (RepairHistory) it.next();
            int subtype = 0;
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
            // The keys are the subtypes as strings, and each maps to a list created on first use.
            if (repairLinesPerSubtypes.get(String.valueOf(subtype)) == null)
                repairLinesPerSubtypes.put(String.valueOf(subtype), new ArrayList());
            ((ArrayList) repairLinesPerSubtypes.get(String.valueOf(subtype))).add(rh);
        }
    }

    /**
     * Groups repair lines by a key whose form depends on the customer's repair-on-invoice mode.
     * The subtype is 0, 6 or 8 for items the customer does not own and 1, 7 or 9 for owned items,
     * for modes 0, 1 and 2.
     */
    protected void   splitRepairLinesPerSubtypesNoVariableServices(ArrayList repairLines, Hashtable repairLinesPerRepairTypeAndSubtype, int customerRepairOnInvoice ){
        Iterator it = repairLines.iterator();
        int subtype=0;
        long repairTypeID=-1;

        while (it.hasNext()){
            RepairHistory rh = (RepairHistory) it.next();
            subtype=0;
            if ((rh.getUniqueItem()==null && !rh.isCustomerOwned()) ||
               (rh.getUniqueItem()!=null && !rh.getUniqueItem().isCustomerOwned())){
                switch (customerRepairOnInvoice){
                    case 0:subtype=0;
                            break;
                    case 1:subtype=6;
                            break;
                    case 2:subtype=8;
                            break;
                    default:break;
                }
            }
            else{
                // customer-owned item
                switch (customerRepairOnInvoice){
                    case 0:subtype=1;
                        break;
                    case 1:subtype=7;
                        break;
                    case 2:subtype=9;
                        break;
                    default:break;
                }
            }
            String key=null;
            repairTypeID=rh.getRepairType().getID();
            // Key forms: mode 0 uses the subtype, e.g. "6". Mode 1 uses the repair type and
            // subtype, e.g. "12#6". Mode 2 adds the wearer ID in front, e.g. "7$12#8", or
            // "-1$12#8" without a wearer.
            if (customerRepairOnInvoice == 0) {
                key = String.valueOf(subtype);
            }
            else if (customerRepairOnInvoice == 1)
            key = String.valueOf(repairTypeID) + '#' + String.valueOf(subtype);
            else if (customerRepairOnInvoice == 2)
                key = String.valueOf((rh.getWearerEmployment()!=null)?rh.getWearerEmployment().getWearer().getID():-1L) + '$' + String.valueOf(repairTypeID) + '#' + String.valueOf(subtype);
            if (repairLinesPerRepairTypeAndSubtype.get(key)==null){
                repairLinesPerRepairTypeAndSubtype.put(key,new ArrayList<RepairHistory>());
            }
            ((ArrayList<RepairHistory>)repairLinesPerRepairTypeAndSubtype.get(key)).add(rh);
        }
    }

    /**
     * With a positive setting, the end date is used, then the next period start, then the invoice
     * date. With 0 or less, the invoice date is used.
     */
    public static final java.sql.Date computeArTransactionDate(InvoiceHeader invoiceHeader, int fillARTransactionDateSysSetting){
        java.sql.Date arTransactionDate = invoiceHeader.getInvoiceDate();
        if (fillARTransactionDateSysSetting>0){
            if (invoiceHeader.getEndDate()==null){
                if (invoiceHeader.getNextPeriodStartDate()==null){
                    arTransactionDate = invoiceHeader.getInvoiceDate();
                }
                else{
                    arTransactionDate = invoiceHeader.getNextPeriodStartDate();
                }
            }
            else{
                arTransactionDate = invoiceHeader.getEndDate();
            }
        }
        return arTransactionDate;
    }

    /**
     * Fills the payment terms text: customer and debtor numbers, invoice date, the first
     * "INVOICEDATE+n" token, due date and invoice number. Once the known tokens are filled, every
     * remaining ']' is removed, and "[INVOICENR" then becomes the number in brackets or "[INV-NO]"
     * when the number is not positive.
     */
    public String changePaymentTermsDescValues(String paymentTermsDescription, InvoiceHeader ih){
        paymentTermsDescription = paymentTermsDescription.replace("[CUSTOMERNR]",String.valueOf(ih.getCustomer().getNumber()));
        paymentTermsDescription = paymentTermsDescription.replace("[DEBTORNR]",String.valueOf(ih.getDebtor().getNumber()));
        paymentTermsDescription = paymentTermsDescription.replace("[INVOICEDATE]",String.valueOf(ih.getInvoiceDate()));
        String noOfDays = "";
        int differenceOfDays = 0;
        if(paymentTermsDescription.contains("INVOICEDATE+")){
            noOfDays = paymentTermsDescription.substring(paymentTermsDescription.indexOf("INVOICEDATE+") + "INVOICEDATE+".length());
            noOfDays = noOfDays.substring(0, noOfDays.indexOf("]"));
            differenceOfDays = Integer.parseInt(noOfDays);
            // The day count is read right after "INVOICEDATE+", so an earlier "+" is not used;
            // a non-numeric or missing "]" throws. E.g. "[INVOICEDATE+30]" with
            // invoice date 2024-01-01 becomes the date 30 days later followed by "(2024-01-01 +
            // 30)".
            paymentTermsDescription = paymentTermsDescription.replace("[INVOICEDATE+"+ noOfDays +"]",String.valueOf(ABSUtil.getDatePlusDays(ih.getInvoiceDate(), differenceOfDays)+" ("+ih.getInvoiceDate()+" + " + noOfDays+")"));
        }
        // The due date is read from the header as it stands, so callers set it before calling this
        // method when it is needed.
        paymentTermsDescription = paymentTermsDescription.replace("[DUEDATE]",String.valueOf(ih.getPaymentTermsDueDate()));
        paymentTermsDescription = paymentTermsDescription.replace("]","");
        if (ih.getInvoiceNumber() > 0){
            paymentTermsDescription = paymentTermsDescription.replace("[INVOICENR",String.valueOf("["+ih.getInvoiceNumber()+"]"));
        }
        else{
            paymentTermsDescription = paymentTermsDescription.replace("[INVOICENR",String.valueOf("[INV-NO]"));
        }
        // Any "null" text, such as a missing number or date, becomes "-".
        paymentTermsDescription = paymentTermsDescription.replace("null","-");

        return paymentTermsDescription;
    }

    protected java.sql.Date computeArTransactionDate(InvoiceHeader invoiceHeader){
        return computeArTransactionDate(invoiceHeader, fillARTransactionDateSysSetting);
    }

    /**
     * Checks whether this date is the first billed linen delivery of its week.
     */
    protected boolean isFirstOfWeekBilledLinenOnDate(Transaction trans, java.sql.Date date, Customer cu) throws ServerArchipelException {
        return isFirstOfWeekTypeOnDate(trans, date, cu.getLinenDeliveryDays(), 'B', cu.getID());
    }

    protected boolean isFirstOfWeekBilledGarmentOnDate(Transaction trans, java.sql.Date date, Customer cu) throws ServerArchipelException{
        return isFirstOfWeekTypeOnDate(trans, date, cu.getGarmentDeliveryDays(), 'B', cu.getID());
    }

    /**
     * True when the date's weekday is a delivery day of the given type and no earlier day of that
     * type in the same week had a route stop for the customer. Example: type days 1 and 3 with the
     * date on day 3 look for a stop two days earlier.
     */
    protected boolean isFirstOfWeekTypeOnDate(Transaction trans, java.sql.Date date, ArrayList deliveryDays, char type, long custID ) throws ServerArchipelException{
        if (deliveryDays!=null && deliveryDays.size()!=0){
            int dayNo = ABSUtil.getABSDayOfWeek(date);
            Iterator it = deliveryDays.iterator();
            boolean isType = false;
            boolean isFirst = true;
            while (it.hasNext()){
                DeliveryDay dd = (DeliveryDay) it.next();
                if (dd.getDayNumber() == dayNo){
                    isType = dd.getDeliveryType() == type;
                }
                // an earlier delivery day of this type with a route stop this week means the date is not the first
                if (dd.getDayNumber() <dayNo && dd.getDeliveryType() == type){
                    java.sql.Date date1 = ABSUtil.getDatePlusDays(date,-(dayNo-dd.getDayNumber()));
                    if (pdRouteStop.checkIfExistsRouteStop(trans,-1, date1, -1L, custID,dd.getDayNumber()))
                        isFirst = false;
                }

            }
            return (isType && isFirst) ;
        }
        return false;
    }

    /**
     * Frequencies 111, 121, 131, 141, 161 and 171; the header builders use this to keep these
     * frequencies out of the BNL weeks-and-months case.
     */
    public boolean isMonthlyPrice1(long invoiceFrequencyNumber) {
        return invoiceFrequencyNumber == 111L ||
               invoiceFrequencyNumber == 121L ||
               invoiceFrequencyNumber == 131L ||
               invoiceFrequencyNumber == 141L ||
               invoiceFrequencyNumber == 161L ||
               invoiceFrequencyNumber == 171L;
    }

    public int getPurchaseOrder(Transaction trans, InvoiceLine il) throws ServerArchipelException {
          return pdPurchaseOrderHeader.getPurchaseOrder(trans,il);
    }

    /**
     * Finds the cost center in the list by ID, and the first match decides. It returns false for a
     * null cost center or one that is not in the list.
     */
    public boolean costCenterBelongsToGroup(ArrayList<CostCenter> costCenters, CostCenter costCenter, long costCenterGroupID) {
        if (costCenter!=null){
            for (CostCenter cc : costCenters){
                if (costCenter.getID() == cc.getID())
                    return cc.getCostCenterGroup().getID() == costCenterGroupID;
            }
        }
        return false;
    }
}
