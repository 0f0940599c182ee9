package obvatia.bl.scan;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ApplicationAccessService;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.billing.BillingService;
import obvatia.bl.customer.ContractService;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.FlagOptions;
import obvatia.bl.garment.GarmentService;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.StockRoomService;
import obvatia.bl.session.Session;
import obvatia.dal.applicationaccess.IPDOptimaHistory;
import obvatia.dal.applicationaccess.IPDUniqueIdConfiguration;
import obvatia.dal.applicationaccess.IPDWorkstation;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDCurrency;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDCustomerDeliveryScheme;
import obvatia.dal.customer.IPDCustomerReissuePrice;
import obvatia.dal.customer.IPDDay;
import obvatia.dal.customer.IPDDeliveryPoint;
import obvatia.dal.customer.IPDDeliveryScheme;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDNonBusinessDay;
import obvatia.dal.customer.IPDProductConversion;
import obvatia.dal.customer.IPDProductConversionCPL;
import obvatia.dal.customer.IPDProductConversionLine;
import obvatia.dal.customer.IPDProductConversionSize;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.dal.customer.IPDRentalQuantityAdjustment;
import obvatia.dal.customer.IPDResValSchemePerPLPCReasonCode;
import obvatia.dal.customer.IPDResidualValueHistory;
import obvatia.dal.customer.IPDResidualValueScheme;
import obvatia.dal.customer.IPDStandardDelivery;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.customer.IPDTemporaryDeliveryStop;
import obvatia.dal.customer.IPricesPDHelper;
import obvatia.dal.delivery.IPDBagTag;
import obvatia.dal.delivery.IPDContainer;
import obvatia.dal.delivery.IPDContainerScan;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDOnSiteInventoryAdjustment;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.delivery.IPDSortBatch;
import obvatia.dal.delivery.IPDSortBatchContents;
import obvatia.dal.delivery.IPDSortBatchDefinition;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.delivery.IPDTruck;
import obvatia.dal.delivery.IPDUnrelatedLoan;
import obvatia.dal.garment.IPDCustomerGarmentDispenser;
import obvatia.dal.garment.IPDEmblemTemplate;
import obvatia.dal.garment.IPDEmblemTemplateLine;
import obvatia.dal.garment.IPDFlag;
import obvatia.dal.garment.IPDFlagOptions;
import obvatia.dal.garment.IPDGDTransaction;
import obvatia.dal.garment.IPDGarmentBatch;
import obvatia.dal.garment.IPDGarmentBatchScan;
import obvatia.dal.garment.IPDGarmentBatchSort;
import obvatia.dal.garment.IPDGarmentDispenser;
import obvatia.dal.garment.IPDGarmentSalesHistory;
import obvatia.dal.garment.IPDImage;
import obvatia.dal.garment.IPDLocationType;
import obvatia.dal.garment.IPDLocker;
import obvatia.dal.garment.IPDMobileDevice;
import obvatia.dal.garment.IPDPickList;
import obvatia.dal.garment.IPDPickListLine;
import obvatia.dal.garment.IPDPickListLineLocation;
import obvatia.dal.garment.IPDPickListStockTransaction;
import obvatia.dal.garment.IPDPurchaseOrderLine;
import obvatia.dal.garment.IPDQualityGrade;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.garment.IPDReceiveInStockHistory;
import obvatia.dal.garment.IPDSortingDefinition;
import obvatia.dal.garment.IPDSound;
import obvatia.dal.garment.IPDStay;
import obvatia.dal.garment.IPDStockDefinitionPerItem;
import obvatia.dal.garment.IPDStockQuantity;
import obvatia.dal.garment.IPDStockReservationPerGrade;
import obvatia.dal.garment.IPDStockRoom;
import obvatia.dal.garment.IPDStockRoomLocation;
import obvatia.dal.garment.IPDStockRoomServicingBU;
import obvatia.dal.garment.IPDStockTransaction;
import obvatia.dal.garment.IPDStockTransferHeader;
import obvatia.dal.garment.IPDStockTransferLine;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWearerBudgetTransaction;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dal.garment.IPDWearerEmploymentLink;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.garment.IPDWearerInventoryCredit;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.dal.garment.IPDWorkOrderLineEmblem;
import obvatia.dal.ors.IPDCleanroomBatch;
import obvatia.dal.ors.IPDCleanroomBatchContent;
import obvatia.dal.ors.IPDCleanroomBatchCountContent;
import obvatia.dal.ors.IPDCleanroomBatchCustomer;
import obvatia.dal.ors.IPDPLPCTreatmentCheckScheme;
import obvatia.dal.ors.IPDProductORPack;
import obvatia.dal.ors.IPDTreatmentCheckScheme;
import obvatia.dal.ors.IPDTreatmentCheckSchemeDetail;
import obvatia.dal.ors.IPDUniqueORPack;
import obvatia.dal.ors.IPDUniqueORPackRagContents;
import obvatia.dal.ors.IPDUniqueORPackUniqueContents;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.plant.IPDPlantDepartment;
import obvatia.dal.plant.IPDServiceTeam;
import obvatia.dal.product.IPDAlternativeSizeDefinition;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDModification;
import obvatia.dal.product.IPDPackContents;
import obvatia.dal.product.IPDPlantProductSettings;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDProductFinishingMethod;
import obvatia.dal.product.IPDProductGroup;
import obvatia.dal.product.IPDProductSize;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.product.IPDSortingColor;
import obvatia.dal.product.IPDSupplier;
import obvatia.dal.product.IPDWashingProcess;
import obvatia.dal.scan.IPDActiveStockDelivery;
import obvatia.dal.scan.IPDActiveStockDeliveryDetail;
import obvatia.dal.scan.IPDActiveStockLocation;
import obvatia.dal.scan.IPDAutomaticFlag;
import obvatia.dal.scan.IPDBatchJob;
import obvatia.dal.scan.IPDBatchJobContent;
import obvatia.dal.scan.IPDBundleSortBox;
import obvatia.dal.scan.IPDCGPBatch;
import obvatia.dal.scan.IPDCGPBatchContents;
import obvatia.dal.scan.IPDCGPSortBox;
import obvatia.dal.scan.IPDCGPSortBoxUniqueItem;
import obvatia.dal.scan.IPDCustomerProcessList;
import obvatia.dal.scan.IPDCustomerProcessListDetail;
import obvatia.dal.scan.IPDCustomerRagReason;
import obvatia.dal.scan.IPDDeliveryScan;
import obvatia.dal.scan.IPDEmblemHistory;
import obvatia.dal.scan.IPDIssueHistory;
import obvatia.dal.scan.IPDNonUniqueItem;
import obvatia.dal.scan.IPDOutOfCirculationHistory;
import obvatia.dal.scan.IPDOutOfStockHistory;
import obvatia.dal.scan.IPDRaggedItem;
import obvatia.dal.scan.IPDRepairHistory;
import obvatia.dal.scan.IPDScan;
import obvatia.dal.scan.IPDTreatmentScan;
import obvatia.dal.scan.IPDUniqueBundle;
import obvatia.dal.scan.IPDUniqueBundleItemLink;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemEmblem;
import obvatia.dal.scan.IPDUniqueItemFixedInfo;
import obvatia.dal.scan.IPDUniqueItemFlag;
import obvatia.dal.scan.IPDUniqueItemImage;
import obvatia.dal.scan.IPDUniqueItemLoss;
import obvatia.dal.scan.IPDUniqueItemNonPool;
import obvatia.dal.scan.IPDUniqueItemReturnRent;
import obvatia.dal.scan.IPDUniqueItemRoute;
import obvatia.dal.webservice.IPDWebServiceTransaction;
import obvatia.util.ABSResourceBundle;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds the shared state for scan procedures: services, data-access objects, session and the
 * current scan context. Protected fields are visible to subclasses and to classes in this package.
 * Fields with no modifier are visible only inside obvatia.bl.scan, so a subclass in another
 * package cannot reach them.
 */
public class GenericScanProcedures extends MethodObject implements IGenericScanProcedures {
    /**
     * These public static final String constants are compile-time constants, so classes that use
     * them get the value copied in when they are compiled. After changing one, recompile its
     * users. NEW_LINE is always CR followed by LF, whatever the platform's own line separator is.
     */
    public static final String NEW_LINE = "\r\n";
    public static final String SPACE = " ";
    public static final String LINE = "-";

    /**
     * Code that matches on this literal with equals is case-sensitive, so "inspect" would not
     * match.
     */
    public static final String LOCATION_INSPECT = "INSPECT";

    protected ABSResourceBundle res;
    /**
     * No service is initialised in this class body. Each stays null until something assigns it,
     * and calling through it before then throws NullPointerException.
     */
    protected HelperService helperService;
    protected ContractService contractService;
    protected BillingService billingService;
    protected ScanService scanService;
    protected DeliveryService deliveryService;
    protected StockRoomService stockRoomService;
    protected ApplicationAccessService applicationAccessService;
    protected GarmentService garmentService;
    
    /**
     * None of the data-access fields below is initialised here either. They all start as null and
     * must be assigned before use.
     */
    protected IPDUniqueItem pdUniqueItem;
    protected IPDUniqueIdConfiguration pdUniqueIdConfiguration;
    protected IPDUniqueItemFixedInfo pdUniqueItemFixedInfo;
    protected IPDUniqueItemNonPool pdUniqueItemNonPool;
    protected IPDUniqueItemFlag pdUniqueItemFlag;
    protected IPDUniqueItemRoute pdUniqueItemRoute;
    protected IPDScan pdScan; 
    protected IPDProduct pdProduct;
    protected IPDProductGroup pdProductGroup;
    protected IPDProductORPack pdProductORPack;
    protected IPDUniqueORPack pdUniqueORPack;
    protected IPDSizeDefinition pdSizeDefinition;
    protected IPDProductListPerCustomer pdProductListPerCustomer;
    protected IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;
    protected IPDRoute pdRoute;
    protected IPDRouteStop pdRouteStop;
    protected IPDStatus pdStatus;
    protected IPDStay pdStay;
    protected IPDWashingProcess pdWashingProcess;
    protected IPDWearerEmployment pdWearerEmployment;
    protected IPDWearerEmploymentLink pdWearerEmploymentLink;
    protected IPDQualityGrade pdQualityGrade;
    protected IPDWearer pdWearer;
    protected IPDDistributionPoint pdDistributionPoint;
    protected IPDDepartment pdDepartment;
    protected IPDFlagOptions pdFlagOptions;
    protected IPDFlag pdFlag;    
    protected IPDNonBusinessDay pdNonBusinessDay;
    protected IPDRouteControl pdRouteControl;
    protected IPDAutomaticFlag pdAutomaticFlag;
    protected IPDDeliveryScan pdDeliveryScan;
    protected IPDLocker pdLocker;
    protected IPDGarmentDispenser pdGarmentDispenser;
    protected IPDCustomerGarmentDispenser pdCustomerGarmentDispenser;
    protected IPDDeliveryPoint pdDeliveryPoint;
    protected IPDSound pdSound;
    protected IPDImage pdImage;
    protected IPDRepairHistory pdRepairHistory;
    protected IPDWearerInventory pdWearerInventory;
    protected IPDOutOfCirculationHistory pdOutOfCirculationHistory;
    protected IPDRaggedItem pdRaggedItem;
    protected IPDCustomer pdCustomer;
    protected IPDIssueHistory pdIssueHistory;
    protected IPDEmblemHistory pdEmblemHistory;
    protected IPDPackingNoteLine pdPackingNoteLine;
    protected IPDPackingNote pdPackingNote;
    protected IPDDeliveryVariations pdDeliveryVariations;
    protected IPDDeliveryScheme pdDeliveryScheme;
    protected IPDCustomerDeliveryScheme pdCustomerDeliveryScheme;
    protected IPDGarmentSalesHistory pdGarmentSalesHistory;
    protected IPDResidualValueScheme pdResidualValueScheme;
    protected IPDStockDefinitionPerItem pdStockDefinitionPerItem;
    protected IPDStockReservationPerGrade pdStockReservationPerGrade;
    protected IPDStockRoomLocation pdStockRoomLocation;
    protected IPDLocationType pdLocationType;
    protected IPDUnrelatedLoan pdUnrelatedLoan;
    protected IPDGDTransaction pdGDTransaction;
    protected IPDOutOfStockHistory pdOutOfStockHistory;
    protected IPDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;
    protected IPDWorkstation pdWorkstation;
    protected IPDServiceTeam pdServiceTeam;
    protected IPDContainer pdContainer;
    protected IPDContainerScan pdContainerScan;
    protected IPDStandardDeliveryLine pdStandardDeliveryLine;
    protected IPDStandardDelivery pdStandardDelivery;
    protected IPDActiveStockLocation pdActiveStockLocation;
    protected IPDActiveStockDelivery pdActiveStockDelivery;
    protected IPDActiveStockDeliveryDetail pdActiveStockDeliveryDetail;
    protected IPricesPDHelper pdPrices;
    protected IPDStockRoom pdStockRoom;
    protected IPDSupplier pdSupplier;
    protected IPDUniqueBundleItemLink pdUniqueBundleItemLink;
    protected IPDUniqueBundle pdUniqueBundle;
    protected IPDFinishingMethod pdFinishingMethod;
    protected IPDStockRoomServicingBU pdStockRoomServicingBU;
    protected IPDUniqueItemEmblem pdUniqueItemEmblem;
    protected IPDWorkOrderLineEmblem pdWorkOrderLineEmblem;
    protected IPDWorkOrderLine pdWorkOrderLine;
    protected IPDRentalQuantityAdjustment pdRentalQuantityAdjustment;
    protected IPDProductSize pdProductSize;
    protected IPDSortBatchDefinition pdSortBatchDefinition;
    protected IPDSortBatch pdSortBatch;
    protected IPDSortBatchContents pdSortBatchContents;
    protected IPDSortingDefinition pdSortingDefinition;
    protected IPDWearerInventoryCredit pdWearerInventoryCredit;
    protected IPDReasonCode pdReasonCode;
    protected IPDCurrency pdCurrency;
    protected IPDWorkOrder pdWorkOrder;
    protected IPDBatchJob pdBatchJob;
    protected IPDBatchJobContent pdBatchJobContent;
    protected IPDSortingColor pdSortingColor;
    protected IPDCustomerProcessList pdCustomerProcessList;
    protected IPDCustomerProcessListDetail pdCustomerProcessListDetail;
    protected IPDPlantDepartment pdPlantDepartment;
    protected IPDOptimaHistory pdOptimaHistory;
    protected IPDResValSchemePerPLPCReasonCode pdResValSchemePerPLPCReasonCode;
    protected IPDProductFinishingMethod pdProductFinishingMethod;
    protected IPDWearerBudgetTransaction pdWearerBudgetTransaction;
    protected IPDStop pdStop;
    
    protected IPDBusinessUnit pdBusinessUnit;
    protected IPDStockQuantity pdStockQuantity;
    protected IPDPickList pdPickList;
    protected IPDPickListLine pdPickListLine;
    protected IPDPickListLineLocation pdPickListLineLocation;
    protected IPDStockTransaction pdStockTransaction;
    protected IPDWebServiceTransaction pdWebServiceTransaction;
    protected IPDTreatmentScan pdTreatmentScan;
    
    protected IPDTruck pdTruck;
    protected IPDTreatmentCheckScheme pdTreatmentCheckScheme;
    protected IPDTreatmentCheckSchemeDetail pdTreatmentCheckSchemeDetail;
    protected IPDPlantProductSettings pdPlantProductSettings;
    protected IPDPLPCTreatmentCheckScheme pdPLPCTreatmentCheckScheme;
    
    protected IPDPickListStockTransaction pdPickListStockTransaction;
    
    protected IPDPackContents pdPackContents;
    protected IPDUniqueORPackUniqueContents pdUniqueORPackUniqueContents;
    protected IPDUniqueORPackRagContents pdUniqueORPackRagContents;
    protected IPDPlant pdPlant;
    protected IPDProductConversionLine pdProductConversionLine;
    protected IPDProductConversionSize pdProductConversionSize;
    protected IPDModification pdModification;
    
    protected IPDCustomerActivities pdCustomerActivities;
    protected IPDUniqueItemLoss pdUniqueItemLoss;
    protected IPDPurchaseOrderLine pdPurchaseOrderLine;
    protected IPDReceiveInStockHistory pdReceiveInStockHistory;
    protected IPDStockTransferHeader pdStockTransferHeader;
    protected IPDStockTransferLine pdStockTransferLine;
    protected IPDBagTag pdBagTag;
    protected IPDDay pdDay;
    protected IPDMobileDevice pdMobileDevice;
    protected IPDInvoiceHeader pdInvoiceHeader;
    protected IPDUniqueItemReturnRent pdUniqueItemReturnRent;
    protected IPDEmblemTemplate pdEmblemTemplate;
    protected IPDEmblemTemplateLine pdEmblemTemplateLine;
    protected IPDUniqueItemImage pdUniqueItemImage;
    protected IPDResidualValueHistory pdResidualValueHistory;
    protected IPDCustomerReissuePrice pdCustomerReissuePrice;
    protected IPDCustomerRagReason pdCustomerRagReason;
    protected IPDProductConversionCPL pdProductConversionCPL;
    protected IPDProductConversion pdProductConversion;
    protected IPDGarmentBatchSort pdGarmentBatchSort;
    protected IPDGarmentBatch pdGarmentBatch;
    protected IPDGarmentBatchScan pdGarmentBatchScan;
    protected IPDAlternativeSizeDefinition pdAlternativeSizeDefinition;
    protected IPDCGPBatch pdCGPBatch;
    protected IPDCGPBatchContents pdCGPBatchContents;
    protected IPDCGPSortBox pdCGPSortBox;
    protected IPDCGPSortBoxUniqueItem pdCGPSortBoxUniqueItem;
    protected IPDBundleSortBox pdBundleSortBox;
    protected IPDCleanroomBatchContent pdCleanroomBatchContent;
    protected IPDCleanroomBatch pdCleanroomBatch;
    protected IPDCleanroomBatchCustomer pdCleanroomBatchCust;
    /**
     * This is the only private field and the only transient one. Subclasses cannot read or set it
     * directly. If this object goes through Java serialization, this field is skipped and comes
     * back as null while the others are written.
     */
    private transient IPDTemporaryDeliveryStop pdTemporaryDeliveryStop;
    protected IPDCleanroomBatchCountContent pdCleanroomBatchCountContent;
       
    /**
     * Both start as null. Nothing here sets them, so code that reads them must run after they are
     * assigned.
     */
    protected Session session;
    protected PlantProcess plantProcess;
    
    /**
     * A raw ArrayList, so the element type is not checked. Anything can be added, and readers must
     * cast what they get out.
     */
    protected ArrayList scanStatuses;
    /**
     * HashMap.get returns null for a key that was never put, not an empty list, so callers must
     * check for null. A HashMap is not synchronized, so sharing this map between threads needs
     * outside locking.
     */
    protected HashMap<String,ArrayList<FlagOptions>> flagOptionsPerDialog;
    
    protected String [] dayDesc; //array of day descriptions
    
    /**
     * A long field defaults to 0 until assigned.
     */
    protected long plantDepID;
    protected IPDNonUniqueItem pdNonUniqueItem;
    /**
     * The current container and standard delivery line start as null. Check them before
     * dereferencing.
     */
    protected Container currentContainer;
    protected StandardDeliveryLine currentSdl;
    /**
     * Another raw ArrayList: elements are unchecked and must be cast when read.
     */
    protected ArrayList allStandardDeliveries;
    protected ActiveStockDelivery activeStockDelivery;
    protected ActiveStockDeliveryDetail activeStockDeliveryDetail;
    protected ActiveStockLocation activeStockLocation;
    /**
     * Defaults to false until set.
     */
    protected boolean normalOutscanPerRoute;
    /**
     * currentStockRoomLocation and stockRoomLocation are two separate references. Assigning one
     * does not change the other, so code must pick the one it means.
     */
    protected StockRoomLocation currentStockRoomLocation;
    protected StockRoomLocation stockRoomLocation;
    /**
     * currentUniqueBundle and uniqueBundle are likewise independent. Both start as null and are
     * never kept in step by this class.
     */
    protected UniqueBundle currentUniqueBundle;
    /**
     * Package-private and null until assigned.
     */
    String companyName;
    protected UniqueBundle uniqueBundle;
    
    /**
     * Package-private, null until assigned. Like reissue below, it is not visible to subclasses
     * outside this package.
     */
    RaggedItem currentRaggedItem;
    /**
     * Defaults to false.
     */
    boolean reissue;
    
    /**
     * Every use flag below defaults to false. Each feature counts as off until some code in this
     * package sets its flag.
     */
    boolean useMatStorage;
    boolean useSortingSystem;
    boolean useDVTSortingSystem;
    boolean useBatchInscan;
    boolean usePrintCrSticker;
    boolean useMultiPlantSetting;

    /**
     * Package-private and null until assigned.
     */
    RouteStop outgoingRouteStop;
    
    
    /**
     * The initialiser 0 is the same value as BATCH_MODE_NONE, so a new object starts in that mode.
     * The literal is not tied to the constant: if BATCH_MODE_NONE changes, this field still starts
     * at 0.
     */
    int scanMode=0;
    
    /**
     * Its value 0 is also the Java default for an int field, so an int field left unassigned reads
     * as this mode.
     */
    public static final int BATCH_MODE_NONE=0;

}
