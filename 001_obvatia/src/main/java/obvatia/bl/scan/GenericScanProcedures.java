/*
 * Holds per-session scan state and the helper steps shared by the scan flows. The constructor
 * loads messages, then initializeDelegates caches UI statuses, flag options per dialog, the plant
 * department and module switches, taking the plant of plantProcess when set and of the session's
 * business unit otherwise. Later calls read these caches and plant settings and keep in-memory
 * registers of recently loaded unique items and packing notes, which other calls look up by ID.
 * They write scan, history, stock, emblem, route, budget and residual value records through the
 * data-access fields. Sorting colours must be synchronized before getFirstFreeSortingColor assigns
 * one.
 */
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
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.GarmentBatch;
import obvatia.bl.product.SortingColor;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import org.apache.log4j.Logger;
import java.util.Enumeration;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.WashingProcess;
import java.util.Iterator;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Route;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.GarmentSalesHistory;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WearerBudgetTransaction;
import obvatia.bl.garment.WearerFlag;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.product.EmblemProduct;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.util.ABSUtil;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DateFormatSymbols;
import java.util.Collections;
import obvatia.bl.DescriptionObject;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.WebOrderLine;
import obvatia.bl.customer.ResidualValueHistory;
import obvatia.bl.garment.GDTransaction;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WearerInventoryModification;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.NoDataFoundException;
import obvatia.bl.garment.StockQuantity;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.WorkOrderLineEmblem;
import obvatia.dal.garment.ReserveProductSizeGradeOnStock;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.garment.WearerInventoryCredit;
import obvatia.bl.applicationaccess.OptimaHistory;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.customer.ResValSchemeDefinition;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockTransaction;
import obvatia.bl.garment.StockValueFifo;
import obvatia.bl.customer.Day;
import obvatia.bl.ors.PLPCTreatmentCheckScheme;
import obvatia.bl.ors.TreatmentCheckScheme;
import obvatia.bl.ors.TreatmentCheckSchemeDetail;
import obvatia.bl.product.PlantProductSettings;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.garment.WearerEmploymentLink;

/**
 * Holds the shared state for scan procedures: services, data-access objects, session and the
 * current scan context. Protected fields are visible to subclasses and to classes in this package.
 * Fields with no modifier are visible only inside obvatia.bl.scan, so a subclass in another
 * package cannot reach them.
 */
public class GenericScanProcedures extends MethodObject implements IGenericScanProcedures {
    /**
     * Carriage return plus line feed; writeToLog and writeWarningMessage write the same two
     * characters as a literal rather than through this constant.
     */
    public static final String NEW_LINE = "\r\n";
    public static final String SPACE = " ";
    public static final String LINE = "-";

    public static final String LOCATION_INSPECT = "INSPECT";

    /**
     * Message bundle set in the constructor through setABSResourceBundle; every user-facing error
     * text in this class comes from it, so it must be set before any method that can fail.
     */
    protected ABSResourceBundle res;
    protected HelperService helperService;
    protected ContractService contractService;
    protected BillingService billingService;
    protected ScanService scanService;
    protected DeliveryService deliveryService;
    protected StockRoomService stockRoomService;
    protected ApplicationAccessService applicationAccessService;
    protected GarmentService garmentService;
    
    /**
     * Data access for unique items; every ID-code lookup goes through it, and the item it returns
     * is then registered with addUI.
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
    /**
     * Assigned a new PricesPDHelper in initializeDelegates; getReplacementPriceForUI prices items
     * through it.
     */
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
     * Used only by createDeliveryVariation, and only when the ALWAYSCONSIDERDELSTOPCPL setting is
     * 2.
     */
    private transient IPDTemporaryDeliveryStop pdTemporaryDeliveryStop;
    protected IPDCleanroomBatchCountContent pdCleanroomBatchCountContent;
       
    /**
     * Supplies locale, business unit, workstation, batch job and user; the plant-dependent lookups
     * use its business unit's plant whenever plantProcess is null.
     */
    protected Session session;
    /**
     * When set, its plant takes precedence over the session's business unit plant in the setting
     * and module lookups.
     */
    protected PlantProcess plantProcess;
    
    /**
     * UI-type statuses cached once in initializeDelegates; getStatus searches this list by code.
     */
    protected ArrayList scanStatuses;
    /**
     * Flag options keyed by dialog name; filled for nine dialogs at initialization and refreshed
     * one dialog at a time by refreshFlagList.
     */
    protected HashMap<String,ArrayList<FlagOptions>> flagOptionsPerDialog;
    
    /**
     * DateFormatSymbols.getWeekdays puts Sunday at index 1 through Saturday at index 7 and leaves
     * index 0 empty, so the array is indexed by Calendar day constants.
     */
    protected String [] dayDesc; //array of day descriptions
    
    /**
     * Resolved in initializeDelegates; setPlantDepartmentID overrides it and restores
     * savPlantDepID for IDs of zero or less.
     */
    protected long plantDepID;
    protected IPDNonUniqueItem pdNonUniqueItem;
    /**
     * Last container that passed both checks in getContainerInfoForScan; a rejected container
     * leaves the previous one here.
     */
    protected Container currentContainer;
    protected StandardDeliveryLine currentSdl;
    protected ArrayList allStandardDeliveries;
    /**
     * Set together with the next two fields by setActiveStockOutscanDelivery; getMatLabel reads
     * the customer and packing note from it.
     */
    protected ActiveStockDelivery activeStockDelivery;
    protected ActiveStockDeliveryDetail activeStockDeliveryDetail;
    protected ActiveStockLocation activeStockLocation;
    protected boolean normalOutscanPerRoute;
    protected StockRoomLocation currentStockRoomLocation;
    protected StockRoomLocation stockRoomLocation;
    /**
     * Bundle being built; createBundle writes its ID and maximum and then clears it, while
     * updateMaxQuantityUniqueBundle needs it to be non-null.
     */
    protected UniqueBundle currentUniqueBundle;
    String companyName;
    protected UniqueBundle uniqueBundle;
    
    /**
     * Ragged item that createUniqueItemFromRag turns back into a unique item; it must be set
     * before that call.
     */
    RaggedItem currentRaggedItem;
    /**
     * Set to true once createUniqueItemFromRag has recreated an item from a ragged one.
     */
    boolean reissue;
    
    /**
     * Module switches for the active plant; initializeDelegates resets them to false before
     * reading them, so a failed module lookup leaves a switch false.
     */
    boolean useMatStorage;
    boolean useSortingSystem;
    boolean useDVTSortingSystem;
    boolean useBatchInscan;
    boolean usePrintCrSticker;
    boolean useMultiPlantSetting;

    RouteStop outgoingRouteStop;
    
    
    /**
     * A new object starts in BATCH_MODE_NONE.
     */
    int scanMode=BATCH_MODE_NONE;
    
    public static final int BATCH_MODE_NONE=0;


    public static final int BATCH_MODE_GARMENTSORT = 2;

    public static final int BATCH_MODE_CLEANROOMBATCHES  = 5;

    /**
     * Batch number passed together with the scan mode to setScanMode.
     */
    String batchnumber;

    /**
     * Company short name read from the application server in initializeDelegates.
     */
    String companyCode;

    
    /**
     * Gates synchronizeSortingColorsForBatchJob; while it is false the colour lists are never
     * loaded and stay null, and getFirstFreeSortingColor then returns null.
     */
    boolean useBatchJob;

 // true when the BATCHJOB module is active
    
    Date m_planneddeliverydate;

    Timestamp m_lastoutscandate;

    boolean m_increaseWashes;

    
    // usedSortingColors holds the last defined color number and any color
    // that is still in the production.
    List<SortingColor> sortingColors;

    /**
     * Colours in this list are skipped by getFirstFreeSortingColor; releaseColor and
     * removeUsedColor take a colour out again.
     */
    List<SortingColor> usedSortingColors;

    /**
     * Colour of the most recently handled customer process list; both getLastSortingColor methods
     * fall back to the first used colour when it is null.
     */
    SortingColor lastSortingColor;

    
    /**
     * Copy of plantDepID taken right after it is resolved, used as fallback by
     * setPlantDepartmentID and createOptimaHistory.
     */
    long savPlantDepID;

    /**
     * Register of recently loaded unique items, each mapped to the time it was added; only addUI
     * evicts old entries.
     */
    protected Hashtable currentUniqueItems;

   	/**
   	 * Register of packing notes mapped to the time each was added; only addPN evicts old entries.
   	 */
   	protected Hashtable<PackingNote,java.util.Date> currentPackingNotes;

   	/**
   	 * True when the WSP module is active for the plant.
   	 */
   	boolean useWsp;

   	
   	// Initialized to the current date in initializeDelegates.
	protected Date m_inscanDate;

	protected boolean m_bIsSetInscanDate=false;

    /**
     * Default passed by the short putAssignedInCirculation overload; when true the scan gets
     * status 30 and the issue count and in-circulation date stay unchanged.
     */
    protected boolean bDelayInCirc;

    protected Logger logger = Logger.getLogger(getClass());

    
    
    /**
     * True when the PHASEINOUTPLPC module is active for the plant.
     */
    protected boolean hasCustomerConversionProduct;

    /**
     * True when the NODELIVERYREASONS module is active; a failed lookup is only logged and leaves
     * it false.
     */
    protected boolean hasModuleNODELIVERYREASONS;

    /**
     * True when the GARMENTBATCHSORT module is active; a failed lookup is only logged and leaves
     * it false.
     */
    protected boolean hasGarmentBatchSort;

    /**
     * Passed to the sort-string query in getSortStringFromDB.
     */
    boolean hasSortingSupport;

    /**
     * ID of the automatic flag of type 20 for the session plant, or -2 when none is found;
     * updateFlagsList never marks this flag for deletion during an outscan.
     */
    private long specialReplFlagID;

    /**
     * True when the UNIQUEBUNDLESMULTIREAD module is active.
     */
    boolean hasUniqueBundlesMultiRead;

    
    /**
     * True only when garment IDs are unique over all business units, INTERNALCALC is active and
     * BATCHJOB is not; updateUniqueItemRouteInfoForInscan then builds route controls for the
     * item's own plant.
     */
    boolean checkForInternalProcessingBU;

   	boolean hasInternalCalc;

    /**
     * Database-wide setting; when true the ID-code lookup is not limited to the current business
     * unit.
     */
    boolean isOverAllUniqueGarmentID;

    
    /**
     * Set by setScanMode only when the object given is a GarmentBatch; other calls keep the
     * previous value.
     */
    GarmentBatch currentGarmentBatch;

    /**
     * Created on first use in createDeliveryVariation with that call's transaction and reused
     * afterwards.
     */
    private ScanProcedures scanProcedures;

    /**
     * Gates getSortingSystemStringForCGP, which returns null while this is false.
     */
    boolean hasCGPWorkSpots;

    
    /**
     * Static, so each constructor call replaces it with one built from its own session locale and
     * all instances then share the last one built.
     */
    protected static ScanException scanExceptionScannedContainingUIPackStatus;

  
    /**
     * Stores session and process, creates the two registers, loads the bundle for the session
     * locale and runs initializeDelegates. A null trans makes the constructor borrow a transaction
     * and release it in finally, while a caller's transaction stays open. Any exception from
     * initialization is caught and passed to handleWithLogOnly, so fields not reached keep their
     * defaults.
     */
    public GenericScanProcedures(Session session, PlantProcess plantProcess, Transaction trans)  throws ServerArchipelException
    {
        super();
        this.session = session;
        this.plantProcess = plantProcess;
        this.currentUniqueItems = new Hashtable();
        this.currentPackingNotes = new Hashtable();
        // Must come before the static exception below, which reads a message from res;
        // setABSResourceBundle also needs session already assigned for dayDesc.
        setABSResourceBundle(ABSResourceBundle.getBundle("ServerMessages_Res", session.getLocale()));
        scanExceptionScannedContainingUIPackStatus = new ScanException(res.getString("msgStatusOfPackOfUniqueItemIs"));
        // Records whether this constructor borrowed the transaction, so that finally releases only
        // its own.
        boolean releaseTransaction = false;
        try
        {
        	if (trans == null) {
        		releaseTransaction = true;
        		trans = TransactionManager.getInstance().getTransaction(session);
        	}
        	initializeDelegates(trans);
        }
        catch (Exception ex)
        {
        	ExceptionHandlerServer.handleWithLogOnly(ex, "Error initializing scan procedures !");
        }
        finally
        {
    		if (trans != null && releaseTransaction) {
    			TransactionManager.getInstance().releaseTransaction(trans);
    		}
        }
    }

    
    /**
     * Rebuilds the batch-job colour lists: all colours, then as used colours the last colour of
     * that list plus every colour still assigned to a process list in production. Does nothing
     * unless useBatchJob is true, and then replaces both lists, so callers run it right before
     * assigning a colour.
     */
    protected void synchronizeSortingColorsForBatchJob(Transaction trans) throws ServerArchipelException {
        if(useBatchJob){
        	usedSortingColors = new ArrayList<SortingColor>();
            SelectionCriteria sc = new SelectionCriteria();
            // The selection condition named orderedByColorNumber; the last element of the result
            // is the one treated below as the last defined colour.
            sc.addCondition("orderedByColorNumber", 1, null, 9);
            sortingColors = pdSortingColor.getCollection(trans,sc);
            // A null result becomes an empty list so the size, indexOf and iteration calls later
            // cannot fail on it.
            if(sortingColors == null)
                sortingColors = new ArrayList<SortingColor>();
            if(!sortingColors.isEmpty())
            {
                // Marking the last colour as used keeps getFirstFreeSortingColor from handing it
                // out.
                usedSortingColors.add(sortingColors.get(sortingColors.size()-1));
            }
                
            // Get a list of all colors that have last been assigned and are still in the production!
            List<SortingColor> used = pdCustomerProcessList.getUsedSortingColors(trans);
            if(used != null && !used.isEmpty()){
            	usedSortingColors.addAll(used);
            }
        }
    }

    
    /**
     * Sets plant IDs on data-access objects, caches statuses and flag options, resolves plantDepID
     * and reads module switches and settings for the plant. A null trans makes it borrow and
     * release a transaction itself. When no plant can be found it sets the inscan date and returns
     * early with every switch false. Each module lookup has its own try, so one failing lookup
     * does not skip the others.
     */
    protected void initializeDelegates(Transaction trans) throws ServerArchipelException
    {
        if (plantProcess != null) {
    		pdProductListPerCustomer.setPlantProcess(plantProcess);
        }

        pdPrices = new PricesPDHelper();
        	
        if (plantProcess != null && plantProcess.getPlant() != null) {
        	pdBatchJob.setPlantID(plantProcess.getPlant().getID());
        	pdRoute.setPlantID(plantProcess.getPlant().getID());
        }

        // Restricts the status cache to statuses of type UI; getStatus later looks codes such as
        // 10, 20 and 30 up in it.
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("type", 1, "UI", 1);
        flagOptionsPerDialog = new HashMap<String, ArrayList<FlagOptions>>();
        
        // Lots of caching
        boolean releaseTransaction = false;
        try
        {
        	if (trans == null) {
        		releaseTransaction = true;
        		trans = TransactionManager.getInstance().getTransaction(session);
        	}
	        scanStatuses = pdStatus.getCollection(trans,sc);
	        
	        // Get all at once
	        ArrayList<String> dialogCodes = new ArrayList<String>();
	        dialogCodes.add("InScan");
	        dialogCodes.add("OutScan");
	        dialogCodes.add("RepairScan");
	        dialogCodes.add("CheckPointScan");
	        dialogCodes.add("ReturnToStock");
	        dialogCodes.add("DepositStockScan");
	        dialogCodes.add("SoilReceiving");
	        dialogCodes.add("Presort");
	        dialogCodes.add("SortDeviceScan");
	        // One query for all nine dialogs instead of nine; dialogs outside this list, such as
	        // RewashScan or PickingScan, are loaded only when refreshFlagList is called for their
	        // scan type.
	        HashMap<String, ArrayList<FlagOptions>> cachedFlagsForDialogs = pdFlagOptions.getFlagsForMultipleDialogs(trans,dialogCodes);
	        // And set up
	        flagOptionsPerDialog.put("InScan", cachedFlagsForDialogs.get("InScan"));
	        flagOptionsPerDialog.put("OutScan", cachedFlagsForDialogs.get("OutScan"));
	        flagOptionsPerDialog.put("RepairScan", cachedFlagsForDialogs.get("RepairScan"));
	        flagOptionsPerDialog.put("CheckPointScan", cachedFlagsForDialogs.get("CheckPointScan"));
	        flagOptionsPerDialog.put("ReturnToStock", cachedFlagsForDialogs.get("ReturnToStock"));
	        flagOptionsPerDialog.put("DepositStockScan", cachedFlagsForDialogs.get("DepositStockScan"));
	        flagOptionsPerDialog.put("SoilReceiving", cachedFlagsForDialogs.get("SoilReceiving"));
	        flagOptionsPerDialog.put("Presort", cachedFlagsForDialogs.get("Presort"));
	        flagOptionsPerDialog.put("SortDeviceScan", cachedFlagsForDialogs.get("SortDeviceScan"));
	        
			// With no process and a session other than the server's, the workstation's department
			// is used, else the first department of the business unit's plant, else -1; with a
			// process, the first department of its plant. The server session, or a session without
			// workstation, leaves plantDepID at its current value.
			if (plantProcess == null) {
				if (!session.equals(AppServer.getInstance().getServerSession())) {
					if (session.getWorkstation() != null) {
						if (session.getWorkstation().getPlantDepartment() == null) {
							// Try to retrieve any valid one at this point of time to make sure we have not-null
							if (session.getCurrentBusinessUnit() != null && session.getCurrentBusinessUnit().getPlant() != null) {
								plantDepID = helperService.getFirstID(trans,"PLANTDEPARTMENT","PLANTDEPARTMENT_ID","PLANT_ID",session.getCurrentBusinessUnit().getPlant().getID());
							} else {
								plantDepID = -1;
							}
						} else {
							plantDepID = session.getWorkstation().getPlantDepartment().getID();
						}
					}
				}
			} else {
				plantDepID = helperService.getFirstID(trans,"PLANTDEPARTMENT","PLANTDEPARTMENT_ID","PLANT_ID",plantProcess.getPlant().getID());
			}

	        // Kept so setPlantDepartmentID can restore this value when it receives an ID of zero
	        // or less.
	        savPlantDepID=plantDepID;
	        
	    	// Defaults that remain in force after the early return below and for any lookup that
	    	// fails.
	    	companyName = "";
	        useMatStorage = false;
	        useSortingSystem = false;
	        useBatchJob = false;
	        String dvt = "";
	        // dvt is still empty here, so this starts false; the real value is read from
	        // SORTINGSYSTEM once a plant is known.
	        useDVTSortingSystem = dvt != null && dvt.equals("DVT");
	        useBatchInscan = false;
	        useWsp = false;
	        useMultiPlantSetting = false;
	        usePrintCrSticker = false;
	        hasUniqueBundlesMultiRead = false;
	        
			// Without any plant no plant code can be given to the module lookups, so only the
			// inscan date is set; the finally block still releases a borrowed transaction.
			if (plantProcess == null && (session.getCurrentBusinessUnit() == null || session.getCurrentBusinessUnit().getPlant() == null)) {
		        setInscanDate(new Date(Calendar.getInstance().getTime().getTime()));
            	return;
	        }
				        
	    	try {
	    		// companyName receives the value configured for the MATSTORAGE module of the
	    		// plant, not a name looked up elsewhere.
	    		companyName = AppServer.getInstance().getModuleValue((plantProcess == null) ? session.getCurrentBusinessUnit().getPlant().getCode() : plantProcess.getPlant().getCode(),"MATSTORAGE");
	        } catch (Exception e) {
	            ExceptionHandlerServer.handleWithLogOnly(e, "Error");
	        }
	    	
	        try
	        {
	        	useMatStorage = AppServer.getInstance().hasModule((plantProcess == null) ? session.getCurrentBusinessUnit().getPlant().getCode() : plantProcess.getPlant().getCode(),"MATSTORAGE");
	        } catch (Exception e) {
	            ExceptionHandlerServer.handle(e);
	        }

	        try
	        {
	        	useSortingSystem = AppServer.getInstance().hasModule((plantProcess == null) ? session.getCurrentBusinessUnit().getPlant().getCode() : plantProcess.getPlant().getCode(),"SORTINGSYSTEM");
	        } catch (Exception e) {
	            ExceptionHandlerServer.handle(e);
	        }
	        
	        try
	        {
	        	useMultiPlantSetting = AppServer.getInstance().hasModule((plantProcess == null) ? session.getCurrentBusinessUnit().getPlant().getCode() : plantProcess.getPlant().getCode(),"MULTIPLANTSETTINGS");
	        } catch (Exception e) {
	            ExceptionHandlerServer.handle(e);
	        }
	        
	        try {
	            dvt = AppServer.getInstance().getModuleValue((plantProcess == null) ? session.getCurrentBusinessUnit().getPlant().getCode() : plantProcess.getPlant().getCode(),"SORTINGSYSTEM");
	        } catch (Exception e) {
	            ExceptionHandlerServer.handle(e);
	            dvt = "";
	        }
	        
	        // Only the exact value DVT enables the DVT sorting system; null or any other value
	        // leaves it false.
	        useDVTSortingSystem = (dvt != null) && dvt.equals("DVT");
	        
	        try
	        {
	            useBatchInscan = AppServer.getInstance().hasModule((plantProcess == null) ? session.getCurrentBusinessUnit().getPlant().getCode() : plantProcess.getPlant().getCode(),"BATCHINSCAN");
	        } catch (Exception e) {
	            ExceptionHandlerServer.handle(e);
	        }
	        
	        try {
	            companyCode = AppServer.getInstance().getCompanyShortName();
	        } catch (Exception e) {
	            ExceptionHandlerServer.handle(e);
	        }
	        
	        try
	        {
	            useBatchJob = AppServer.getInstance().hasModule((plantProcess == null) ? session.getCurrentBusinessUnit().getPlant().getCode() : plantProcess.getPlant().getCode(),"BATCHJOB");
	        } catch (Exception e) {
	            ExceptionHandlerServer.handle(e);
	        }
	        
	        // Runs only after useBatchJob is known, because the colour lists are loaded only when
	        // it is true.
	        synchronizeSortingColorsForBatchJob(trans);
	        
	        try
	        {
	        	useWsp = AppServer.getInstance().hasModule((plantProcess == null) ? session.getCurrentBusinessUnit().getPlant().getCode() : plantProcess.getPlant().getCode(),"WSP");
	        } catch (Exception e) {
	            ExceptionHandlerServer.handle(e);
	        }
	        
	        try
	        {
	            if(session.getWorkstation() != null){
	            	// Requires both the PRINTCRSTICKER module and the workstation's own print
	            	// setting.
	            	usePrintCrSticker = AppServer.getInstance().hasModule((plantProcess == null) ? session.getCurrentBusinessUnit().getPlant().getCode() : plantProcess.getPlant().getCode(),"PRINTCRSTICKER");
	            }
	            usePrintCrSticker =  usePrintCrSticker && session.getWorkstation().isPrintCrSticker();
	        } catch (Exception e) {
	            ExceptionHandlerServer.handle(e);
	        }
	        
	        // The inscan date defaults to the date of initialization; setInscanDate can change it
	        // later.
	        setInscanDate(new Date(Calendar.getInstance().getTime().getTime()));
	        hasCustomerConversionProduct = false;
	        try
	        {
	        	hasCustomerConversionProduct = AppServer.getInstance().hasModule((plantProcess == null) ? session.getCurrentBusinessUnit().getPlant().getCode() : plantProcess.getPlant().getCode(),"PHASEINOUTPLPC");

	        } catch (Exception e) {
	            ExceptionHandlerServer.handle(e);
	        }

	        hasModuleNODELIVERYREASONS = false;
	        
	        try
	        {
	        	hasModuleNODELIVERYREASONS = AppServer.getInstance().hasModule((plantProcess == null) ? session.getCurrentBusinessUnit().getPlant().getCode() : plantProcess.getPlant().getCode(),"NODELIVERYREASONS");

	        } catch (Exception e) {
            	// Do not raise any errors. Just handle internal.
            	ExceptionHandlerServer.handleWithLogOnly(e, "Error getting module NODELIVERYREASONS");
            	hasModuleNODELIVERYREASONS = false;
	        }

	        hasGarmentBatchSort = false;
	        
	        try {
	        	hasGarmentBatchSort = AppServer.getInstance().hasModule((plantProcess == null) ? session.getCurrentBusinessUnit().getPlant().getCode() : plantProcess.getPlant().getCode(),"GARMENTBATCHSORT");

	        } catch (Exception e) {
            	ExceptionHandlerServer.handleWithLogOnly(e, "Error getting module GARMENTBATCHSORT");
            	hasGarmentBatchSort = false;
	        }
	        
	        hasSortingSupport = false;
	        
	        try
	        {
	        	hasSortingSupport = AppServer.getInstance().hasModule((plantProcess == null) ? session.getCurrentBusinessUnit().getPlant().getCode() : plantProcess.getPlant().getCode(),"SORTINGSUPPORT");
	        } catch (Exception e) {
	        	// Do not raise any errors. Just handle internal.
            	ExceptionHandlerServer.handleWithLogOnly(e, "Error getting module SORTINGSUPPORT");
            	hasSortingSupport = false;
	        }
	        
	        // Automatic flag type 20 for the session plant, with -1 as plant ID when the session
	        // has none; only its ID is kept.
	        Flag flag = AppServer.getInstance().getAutoFlag(trans, 20, (session != null && session.getCurrentBusinessUnit() != null && session.getCurrentBusinessUnit().getPlant() != null)? session.getCurrentBusinessUnit().getPlant().getID() : -1);
            specialReplFlagID = (flag != null? flag.getID() : -2);
            
            try
            {
                hasUniqueBundlesMultiRead = AppServer.getInstance().hasModule((plantProcess == null) ? session.getCurrentBusinessUnit().getPlant().getCode() : plantProcess.getPlant().getCode(),"UNIQUEBUNDLESMULTIREAD");
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }

            checkForInternalProcessingBU = false;
	        hasInternalCalc = false;
            isOverAllUniqueGarmentID = false;

            try
	        {
            	isOverAllUniqueGarmentID = AppServer.getInstance().isDatabaseSettingsOverAllUniqueGarmentID();
            	hasInternalCalc = AppServer.getInstance().hasModule((plantProcess == null) ? session.getCurrentBusinessUnit().getPlant().getCode() : plantProcess.getPlant().getCode(),"INTERNALCALC");
            	// Needs the all-units unique ID setting and INTERNALCALC with BATCHJOB off; for
            	// example true, true and BATCHJOB off gives true, while BATCHJOB on gives false
            	// whatever the rest.
            	checkForInternalProcessingBU = isOverAllUniqueGarmentID && (!AppServer.getInstance().hasModule((plantProcess == null) ? session.getCurrentBusinessUnit().getPlant().getCode() : plantProcess.getPlant().getCode(),"BATCHJOB")) && hasInternalCalc;
	        } catch (Exception e) {
            	// Any failure in these lookups forces all three related flags back to false
            	// together.
            	ExceptionHandlerServer.handleWithLogOnly(e, "Error getting module INTERNALCALC");
            	hasInternalCalc = false;
                isOverAllUniqueGarmentID = false;
                checkForInternalProcessingBU = false;
	        }
          
	        hasCGPWorkSpots = false;
	        try
	        {
	        	hasCGPWorkSpots = AppServer.getInstance().hasModule((plantProcess == null) ? session.getCurrentBusinessUnit().getPlant().getCode() : plantProcess.getPlant().getCode(),"CGPWORKSPOTS");
	        } catch (Exception e) {
            	ExceptionHandlerServer.handleWithLogOnly(e, "Error getting module CGPWORKSPOTS");
            	hasCGPWorkSpots = false;
	        }
        }
		finally
		{
    		if (trans != null && releaseTransaction) {
    			TransactionManager.getInstance().releaseTransaction(trans);
    		}
		}
    }

	/**
	 * Replaces the process used to choose the plant in later setting lookups; module switches and
	 * plantDepID read during construction keep their values.
	 */
	public void setPlantProcess(PlantProcess pp) {
		plantProcess = pp;
	}

	/***********************************************************************/
	/***********************************************************************/
	/**** START DIFFERENT SYSTEM SETTINGS & MODULE VALUES                  */
    /***********************************************************************/

    public int getOutscanAllowHourInterval() throws ServerArchipelException
    {
        // Reads OUTSCANALLOWHOURINTERVAL for the process or session plant; when the lookup fails
        // and the handler returns, 0 is returned.
        int ret = 0;
        
        try
        {
            ret = AppServer.getInstance().getIntSettingValue((plantProcess == null) ? session.getCurrentBusinessUnit().getPlant() : plantProcess.getPlant(), "OUTSCANALLOWHOURINTERVAL");
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, res.getString("Scanning"), res.getString("Error_getting1") + " " + "OUTSCANALLOWHOURINTERVAL" + " " + res.getString("systemsetting_"), false, true,session,null);
        }
        return ret;
    }

    public int getUseTreatmentCheck() throws ServerArchipelException
    {
        // Unlike most lookups here, this always uses the session business unit's plant, even when
        // plantProcess is set; 0 on a handled failure.
        int ret = 0;
        
        try
        {
            ret = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "USETREATMENTCHECK");
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, res.getString("Scanning"), res.getString("Error_getting1") + " " + "USETREATMENTCHECK" + " " + res.getString("systemsetting_"), false, true,session,null);
        }
        return ret;
    }

    public boolean isScanByRoute() throws ServerArchipelException
    {
        // SCANBYROUTE for the process or session plant; false on a handled failure.
        boolean ret = false;
        
        try
        {
            ret = AppServer.getInstance().getBooleanSettingValue((plantProcess == null) ? session.getCurrentBusinessUnit().getPlant() : plantProcess.getPlant(), "SCANBYROUTE");
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, res.getString("Scanning"), res.getString("Error_getting1") + " " + "SCANBYROUTE" + " " + res.getString("systemsetting_"), false, true,session,null);
        }
        return ret;
    }

    protected boolean isOutscanConfirmChangeRoute() throws ServerArchipelException
    {
        // Reads OUTSCANCONFIRMROUTECHANGE from the session plant only, like getUseTreatmentCheck.
        boolean ret = false;
        
        try
        {
            ret = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "OUTSCANCONFIRMROUTECHANGE");
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, res.getString("Scanning"), res.getString("Error_getting1") + " " + "OUTSCANCONFIRMROUTECHANGE" + " " + res.getString("systemsetting_"), false, true,session,null);
        }
        return ret;
    }

    protected int getInscanAllowHourInterval() throws ServerArchipelException
    {
        // INSCANALLOWHOURINTERVAL for the process or session plant; 0 on a handled failure.
        int ret = 0;
        
        try
        {
            ret = AppServer.getInstance().getIntSettingValue((plantProcess == null) ? session.getCurrentBusinessUnit().getPlant() : plantProcess.getPlant(), "INSCANALLOWHOURINTERVAL");
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, res.getString("Scanning"), res.getString("Error_getting1") + " " + "INSCANALLOWHOURINTERVAL" + " " + res.getString("systemsetting_"), false, true,session,null);
        }
        return ret;
    }

    protected boolean isCreateRouteControl() throws ServerArchipelException
    {
        // True only when ROUTECONTROLCREATION is 3 or 4; any other value or a handled failure
        // gives false, and createRouteControl then only looks up existing route controls.
        boolean ret = false;
        
        try
        {
            int val = AppServer.getInstance().getIntSettingValue((plantProcess == null) ? session.getCurrentBusinessUnit().getPlant() : plantProcess.getPlant(), "ROUTECONTROLCREATION");
            ret = (val == 3 || val == 4);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, res.getString("Scanning"), res.getString("Error_getting2"), false, true,session,null);
        }
        return ret;
    }
	/***********************************************************************/
	/***********************************************************************/
	/**** END DIFFERENT SYSTEM SETTINGS & MODULE VALUES                    */
    /***********************************************************************/



	
	public char getCountWashesAt() throws ServerArchipelException
	{
		// Returns the first character of COUNTWASHESAT, which treatmentCheckNeeded compares with
		// 'O' and 'I'; an empty value makes charAt throw, which ends in the catch and returns a
		// blank.
		try
			{
				return  AppServer.getInstance().getStringSettingValue(plantProcess==null?session.getCurrentBusinessUnit().getPlant():plantProcess.getPlant(), "COUNTWASHESAT").charAt(0);
			}
			catch(Exception ex)
			{
				ExceptionHandlerServer.handle(ex, res.getString("Scanning"),
											  res.getString("Error_getting1") +
											  " " +
											  "COUNTWASHESAT" +
											  " " +
											  res.getString("systemsetting_"),
											  false,
											  true,
											  session,
											  null);
				return ' ';
			}		
	}

	
	/**
	 * liest Wert von systemsetting CHARGERESVALUEFORGRADE
	 */
	protected int getChargeResValueForGrade() throws ServerArchipelException
	{
		// A non-zero value enables the new-garments-only rule checked in
		// makeOutOfCirculationHistory; 0 on a handled failure.
		try
			{
				return  AppServer.getInstance().getIntSettingValue(plantProcess==null?session.getCurrentBusinessUnit().getPlant():plantProcess.getPlant(), "CHARGERESVALUEFORGRADE");
			}
			catch(Exception ex)
			{
				ExceptionHandlerServer.handle(ex, res.getString("Scanning"),
											  res.getString("Error_getting1") +
											  " " +
											  "CHARGERESVALUEFORGRADE" +
											  " " +
											  res.getString("systemsetting_"),
											  false,
											  true,
											  session,
											  null);
				return 0;
			}		
		
	}

	
		
	/**
	 * liest Wert von systemsetting DELIVERYDETERMINATION
	 * @throws ServerArchipelException
	 */
	public int getDeliveryDetermination() throws ServerArchipelException
	{
	    // 0 selects route-based determination and 1 the clean-route determination in
	    // calculateOutgoingRoute; createDeliveryVariation also branches on 0. Returns 0 on a
	    // handled failure.
	    try
	    {
		return  AppServer.getInstance().getIntSettingValue(plantProcess==null?session.getCurrentBusinessUnit().getPlant():plantProcess.getPlant(), "DELIVERYDETERMINATION");
	    }
	    catch(Exception ex)
	    {
		ExceptionHandlerServer.handle(ex, res.getString("Scanning"),
			res.getString("Error_getting1") +
			" " +
			"DELIVERYDETERMINATION" +
			" " +
			res.getString("systemsetting_"),
			false,
			true,
			session,
			null);
		return 0;
	    }		
	}

	/**
	 * liest Wert von systemsetting RETURNDELIVERYSCAN
	 * @return int aus systemsetting
	 * @throws ServerArchipelException
	 */
	public int getReturnDeliveryScan() throws ServerArchipelException
	{
	    // Returns the stored value unchanged, or 0 when the lookup fails and the handler returns.
	    try
	    {
		return  AppServer.getInstance().getIntSettingValue(plantProcess==null?session.getCurrentBusinessUnit().getPlant():plantProcess.getPlant(), "RETURNDELIVERYSCAN");
	    }
	    catch(Exception ex)
	    {
		ExceptionHandlerServer.handle(ex, res.getString("Scanning"),
			res.getString("Error_getting1") +
			" " +
			"RETURNDELIVERYSCAN" +
			" " +
			res.getString("systemsetting_"),
			false,
			true,
			session,
			null);
		return 0;
	    }		
	}

	
	/**
	 * adds PackingNote to current PackingNotes 
	 * 
	 * @param pn PackingNote that should be added to list 
	 */
	public synchronized void addPN(PackingNote pn) {
		// iteration over all listed PN's and remove pn when older than 30 mins
	    Enumeration<PackingNote> it = currentPackingNotes.keys();
	    // Removing keys while walking Hashtable.keys() does not throw, because that enumeration is
	    // not fail-fast; the method is synchronized, so no other register call on this object runs
	    // meanwhile.
	    while (it.hasMoreElements()) {
		PackingNote pn1 = it.nextElement(); 
		java.util.Date date = currentPackingNotes.get(pn1);
		// 60*30*1000 ms is 1,800,000 ms; a note added at 10:00 is dropped by the first addPN call
		// after 10:30, and not before, since eviction only runs here.
		if ((System.currentTimeMillis() - date.getTime()) > 60*30*1000 )
		    currentPackingNotes.remove(pn1);
	    }
		
		// remove this packing note from list to avoid multiple entries
		currentPackingNotes.remove(pn);
		// and add packing note to list
		currentPackingNotes.put(pn, new java.util.Date());
		
	}

	

	/**
	 * removes PackingNote from current PackingNotes 
	 */
	public synchronized void removePN(PackingNote pn) {
		currentPackingNotes.remove(pn);
	}

	/**
	 * Removes the first note with a matching ID and stops; Hashtable order is unspecified, so with
	 * two notes of equal ID which one goes is not defined.
	 */
	public synchronized void removePN(long id) {
	    Enumeration<PackingNote> it = currentPackingNotes.keys();
	    while (it.hasMoreElements()) {
		PackingNote nex = it.nextElement();
		if (nex.getID()==id) {
		    currentPackingNotes.remove(nex);
		    return;
		}
	    }
	}

	/**
	 * Linear search by ID; null when the note was never added or has already been evicted.
	 */
	public synchronized PackingNote getCurrentPackingNote(long id) {
		Enumeration<PackingNote> it = currentPackingNotes.keys();
	    while (it.hasMoreElements()) {
		PackingNote nexEle = it.nextElement();
		if (nexEle.getID()==id) 
		    return nexEle;
	    }
		return null;
	}

	
	/**
     * adds the unique item to the internal list of unique items
     */
    public synchronized void addUI(UniqueItem ui) {
		// iteration over all listed UI's and remove UI when older than 1 hour
	    Enumeration it = currentUniqueItems.keys();
	    // Eviction runs only inside addUI, so entries can outlive the limit while nothing new is
	    // added.
	    while (it.hasMoreElements()) {
		UniqueItem ui1 = (UniqueItem)it.nextElement(); 
		java.util.Date date = (java.util.Date)currentUniqueItems.get(ui1);
		// 60*60*1000 ms is 3,600,000 ms.
		if ((System.currentTimeMillis() - date.getTime()) > 60*60*1000 )
		    currentUniqueItems.remove(ui1);
	    }
	    
		// Removing first lets a rescanned item that equals a registered one start a fresh period;
		// Hashtable rejects null keys, so ui must not be null.
		currentUniqueItems.remove(ui);
		currentUniqueItems.put(ui, new java.util.Date());
    }

	

    public synchronized void removeUI(UniqueItem ui) {
		currentUniqueItems.remove(ui);
    }

    /**
     * Removes the first entry with a matching ID and stops, the same pattern as removePN.
     */
    public synchronized void removeUI(long id) {
    	
	    Enumeration it = currentUniqueItems.keys();
	    while (it.hasMoreElements()) {
		UniqueItem nex = (UniqueItem)it.nextElement();
		if (nex.getID()==id) {
		    currentUniqueItems.remove(nex);
		    return;
		}
	    }
    }

    /**
     * Used by the methods that take only a unique item ID; they work on this registered object, so
     * the item must have been registered by addUI, as the ID-code lookups do, and not evicted
     * since.
     */
    public synchronized UniqueItem getCurrentUniqueItem(long id) {
		Enumeration it = currentUniqueItems.keys();
	    while (it.hasMoreElements()) {
		UniqueItem nexEle = (UniqueItem)it.nextElement();
		if (nexEle.getID()==id) 
		    return nexEle;
	    }
	    return null;
    }

    
    
    /**
     * Searches primary IDs over every entry before any secondary ID, so a primary match always
     * wins; IDCode must not be null, while an entry without secondary ID is fine because equals is
     * called on IDCode.
     */
    public synchronized UniqueItem getCurrentUniqueItem(String IDCode) {
		Enumeration it = currentUniqueItems.keys();
		while (it.hasMoreElements())
		{
			UniqueItem nexEle = (UniqueItem)it.nextElement();
			// getPrimaryID is dereferenced, so every registered item needs a primary ID.
			if (nexEle.getPrimaryID().equals(IDCode))
			    return nexEle;
		}
		it = currentUniqueItems.keys();
		while (it.hasMoreElements())
		{
			UniqueItem nexEle = (UniqueItem)it.nextElement();
			if (IDCode.equals(nexEle.getSecondaryID()))
			    return nexEle;
		}
		return null;
    }

    
//  ============================================================

    /**
     * Liest ein UniqueItem auf Grund des IDCodes ein
     * 
     * @return UniqueItem
     * @throws ServerArchipelException
     */
    public UniqueItem getUniqueItemByIDCodeCheckForORBU(Transaction trans,
	    long businessUnitID,
	    String IDCode,
	    boolean checkRag,
	    boolean checkForORBU)
    throws ServerArchipelException {
        // Delegates with allowUniqueItemsInStock set to true.
        return getUniqueItemByIDCodeCheckForORBU(trans, businessUnitID, IDCode, checkRag, checkForORBU, true);
    }

    
    /**
     * Liest ein UniqueItem auf Grund des IDCodes ein
     * 
     * @return UniqueItem
     * @throws ServerArchipelException
     */
    public UniqueItem getUniqueItemByIDCodeCheckForORBU(Transaction trans,
	    long businessUnitID,
	    String IDCode,
	    boolean checkRag,
	    boolean checkForORBU,
	    boolean allowUniqueItemsInStock)
    throws ServerArchipelException {

    	String currentPlant = null;
    	long internalBusinessUnitID = -1;
    	// get current businessUnit and check if it is internal processing business unit
    	currentPlant =  session.getCurrentBusinessUnit().getPlant().getCode();
    	if (AppServer.getInstance().checkForInternalProcessingBU(currentPlant))
    		internalBusinessUnitID = session.getCurrentBusinessUnit().getID();
    	
    	boolean hasCentralStock = false;
        try 
        {
            // A failed CENTRALSTOCK lookup is logged and counts as no central stock.
            hasCentralStock = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "CENTRALSTOCK");
        } 
        catch (Exception ex) 
        {
            hasCentralStock = false;
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
        
        boolean checkForCurrentBU = true;
    	// Unique IDs over all units or a central stock both mean the search is not limited to the
    	// current business unit.
    	if (isOverAllUniqueGarmentID || hasCentralStock)
    	{
    		checkForCurrentBU = false;
    	}
    	
		// Uses the cached isOverAllUniqueGarmentID with the values derived above; the item found
		// is registered with addUI, which needs a non-null result.
		UniqueItem ui = pdUniqueItem.getUniqueItemByIDCodeCheckForORBU(trans, businessUnitID, IDCode, checkRag, isOverAllUniqueGarmentID, true, checkForORBU, -1L, false, null, internalBusinessUnitID, hasCentralStock, checkForCurrentBU, allowUniqueItemsInStock);
		addUI(ui);
		return ui;
    }

    
    
    
    public UniqueItem getUniqueItemByIDCode(Transaction trans, long businessUnitID, String IDCode, boolean checkRag) throws ServerArchipelException
    {
    	// Shortest form: not over all units and no OR business unit check.
    	return getUniqueItemByIDCode(trans, businessUnitID, IDCode, checkRag, false);
    }

    
    public UniqueItem getUniqueItemByIDCode(Transaction trans, long businessUnitID, String IDCode, boolean checkRag, boolean isOverAllUniqueGarmentID) throws ServerArchipelException
    {
    	return getUniqueItemByIDCode(trans, businessUnitID, IDCode, checkRag, isOverAllUniqueGarmentID, false);
    }

    
    public UniqueItem getUniqueItemByIDCode(Transaction trans, long businessUnitID, String IDCode, boolean checkRag, boolean isOverAllUniqueGarmentID, boolean loadAlsoStatusCode, boolean checkForOrBU) throws ServerArchipelException
    {
    	// The only variant of this name that queries; the shorter overloads end here with
    	// loadAlsoStatusCode false and checkForOrBU false unless given.
    	UniqueItem ui = pdUniqueItem.getUniqueItemByIDCodeCheckForORBU(trans, businessUnitID, IDCode, checkRag, isOverAllUniqueGarmentID, loadAlsoStatusCode, checkForOrBU);
		addUI(ui);
		return ui;
    }

    public UniqueItem getUniqueItemByIDCode(Transaction trans, long businessUnitID, String IDCode, boolean checkRag, boolean isOverAllUniqueGarmentID, boolean checkForOrBU) throws ServerArchipelException
    {
    	return getUniqueItemByIDCode(trans, businessUnitID, IDCode, checkRag, isOverAllUniqueGarmentID, false, checkForOrBU);
    }

    
    //  ============================================================
    
    /**
     * refreshes and returns the flag options of the dialog belonging to the scan type
     */
    public ArrayList getShowFlagsPerDialog(int scanType) throws ServerArchipelException
    {
	// Refreshes the dialog first so the returned list matches the database; an unknown scan type
	// already fails inside refreshFlagList with IllegalArgumentException.
	refreshFlagList(scanType);
	// Scan types 2, 15, 16 and 17 share the OutScan list and 21 and 37 share Presort; the types
	// that return null have no flag dialog.
	switch(scanType)
	{
	    case 1:
		return (ArrayList)flagOptionsPerDialog.get("InScan");
	    case 2:
		return (ArrayList)flagOptionsPerDialog.get("OutScan");
	    case 3:
		return (ArrayList)flagOptionsPerDialog.get("RepairScan");
	    case 4:
		return (ArrayList)flagOptionsPerDialog.get("RewashScan");
	    case 6:
		return (ArrayList)flagOptionsPerDialog.get("CheckPointScan");
	    case 7:
		return (ArrayList)flagOptionsPerDialog.get("ReturnToStock");
	    case 13:
		return (ArrayList)flagOptionsPerDialog.get("ContainerInScan");
	    case 14:
		return (ArrayList)flagOptionsPerDialog.get("CheckPointScan");
	    case 15:
		return (ArrayList)flagOptionsPerDialog.get("OutScan");
	    case 16:
		return (ArrayList)flagOptionsPerDialog.get("OutScan");
	    case 17:
		return (ArrayList)flagOptionsPerDialog.get("OutScan");
	    case 18:
		return (ArrayList)flagOptionsPerDialog.get("DepositStockScan");
	    case 19:
		return (ArrayList)flagOptionsPerDialog.get("SoilReceiving");
	    case 20:
		return (ArrayList)flagOptionsPerDialog.get("OutscanSort");
	    case 21:
		return (ArrayList)flagOptionsPerDialog.get("Presort");
	    case 37:
		return (ArrayList)flagOptionsPerDialog.get("Presort");
	    case 22:
		return (ArrayList)flagOptionsPerDialog.get("OutScanSortBatch");
	    case 23:
		return (ArrayList)null;
	    case 24:
		return (ArrayList)flagOptionsPerDialog.get("PickingScan");
	    case 25:
		return (ArrayList)flagOptionsPerDialog.get("TreatmentScan");
	    case 26:
	    	return (ArrayList)null;	    	
	    case 27:
	    	return (ArrayList)null;	    	
	    case 32:
		return (ArrayList)flagOptionsPerDialog.get("AssemblePackScan");
	    case 33:
		return (ArrayList)null;
	    case 34:
		return (ArrayList)flagOptionsPerDialog.get("SortDeviceScan");
	    case 35:
	    	return (ArrayList)null;	    
	    case 36:
		return (ArrayList)null;
	    case 38:
		return (ArrayList)null;	    
	    case 39:
		return (ArrayList)null;	    
	    case 40:
	    	return (ArrayList)null;	    	
	    case 47:
	    	return (ArrayList)null;	    	
	    default:
	    throw new IllegalArgumentException("Scan Type "+scanType+" not known !!!");
	}
    }

 
    /**
     * fills flagOptionsPerDialog from Database
     * @param scanType
     */
    protected void refreshFlagList(int scanType) throws ServerArchipelException
    {
        // Borrows a transaction of its own, independent of any caller's, and releases it in
        // finally even when the switch throws.
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance().getTransaction(session);
            
            // Reloads only the dialog of this scan type and replaces its entry; types without a
            // flag dialog run no query.
            switch(scanType)
            {
                case 1:
                    flagOptionsPerDialog.put("InScan",pdFlagOptions.getFlagsForDialog(trans, "InScan"));
                    break;
                case 2:
                    flagOptionsPerDialog.put("OutScan",pdFlagOptions.getFlagsForDialog(trans, "OutScan"));
                    break;
                case 3:
                    flagOptionsPerDialog.put("RepairScan",pdFlagOptions.getFlagsForDialog(trans, "RepairScan"));
                    break;
                case 4:
                    flagOptionsPerDialog.put("RewashScan",pdFlagOptions.getFlagsForDialog(trans, "RewashScan"));
                    break;
                case 6:
                    flagOptionsPerDialog.put("CheckPointScan",pdFlagOptions.getFlagsForDialog(trans, "CheckPointScan"));
                    break;
                case 7:
                    flagOptionsPerDialog.put("ReturnToStock",pdFlagOptions.getFlagsForDialog(trans, "ReturnToStock"));
                    break;
                case 13:
                    flagOptionsPerDialog.put("ContainerInScan",pdFlagOptions.getFlagsForDialog(trans, "ContainerInScan"));
                    break;
                case 14:
                    flagOptionsPerDialog.put("StorageScan",pdFlagOptions.getFlagsForDialog(trans, "CheckPointScan"));
                    break;
                case 15:
                    flagOptionsPerDialog.put("OutScan",pdFlagOptions.getFlagsForDialog(trans, "OutScan"));
                    break;
                case 16:
                    flagOptionsPerDialog.put("OutScan",pdFlagOptions.getFlagsForDialog(trans, "OutScan"));
                    break;
                case 17:
                    flagOptionsPerDialog.put("OutScan",pdFlagOptions.getFlagsForDialog(trans, "OutScan"));
                    break;
                case 18:
                    flagOptionsPerDialog.put("DepositStockScan",pdFlagOptions.getFlagsForDialog(trans, "DepositStockScan"));
                    break;
                case 19:
                    flagOptionsPerDialog.put("SoilReceiving",pdFlagOptions.getFlagsForDialog(trans, "SoilReceiving"));
                    break;
                case 20:
                    flagOptionsPerDialog.put("OutscanSort",pdFlagOptions.getFlagsForDialog(trans, "OutscanSort"));
                    break;
                case 21:
                    flagOptionsPerDialog.put("Presort",pdFlagOptions.getFlagsForDialog(trans, "Presort"));
                    break;
                case 37:
                    flagOptionsPerDialog.put("Presort",pdFlagOptions.getFlagsForDialog(trans, "Presort"));
                    break;
                case 22:
                    flagOptionsPerDialog.put("OutScanSortBatch",pdFlagOptions.getFlagsForDialog(trans, "OutScanSortBatch"));
                    break;
                case 23:
                    break;
                case 24:
                	flagOptionsPerDialog.put("PickingScan",pdFlagOptions.getFlagsForDialog(trans, "PickingScan"));
                break;
                case 25:
                	flagOptionsPerDialog.put("TreatmentScan",pdFlagOptions.getFlagsForDialog(trans, "TreatmentScan"));
                break;
                case 26:
                	break;
                case 27:
                	break;
                case 32:
                	flagOptionsPerDialog.put("AssemblePackScan",pdFlagOptions.getFlagsForDialog(trans, "AssemblePackScan"));
                break;
                case 33:
                	break;
                case 34:
                	flagOptionsPerDialog.put("SortDeviceScan",pdFlagOptions.getFlagsForDialog(trans, "SortDeviceScan"));
                	break;
                case 35:
                    	break;
                case 36:
                	flagOptionsPerDialog.put("BagTagSortScan",pdFlagOptions.getFlagsForDialog(trans, "BagTagSortScan"));
                	break;
                case 38:
                	break;
                case 39:
                	break;
                case 40:
                    	break;
                default:
                    throw new IllegalArgumentException("Scan Type "+scanType+" not known !!!");
            }
        }
        finally
        {
            // Transaction auf alle Fälle freigeben
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    
    
    /**
     * loads the flag sounds of the dialog belonging to the scan type
     */
    public ArrayList getFlagSoundsForDialog(Transaction trans,
    										int scantype)
    	throws ServerArchipelException
    {
        // Uses the caller's transaction; types without a sound dialog return null and unknown ones
        // throw IllegalArgumentException. Type 33 asks for IssuebagContentsScan sounds although
        // getShowFlagsPerDialog returns no flags for it.
        switch(scantype)
        {
            case 1:
                return pdSound.getAllFlagSoundsForDialog(trans, "InScan");
            case 2:
                return pdSound.getAllFlagSoundsForDialog(trans, "OutScan");
            case 3:
                return pdSound.getAllFlagSoundsForDialog(trans, "RepairScan");
            case 4:
                return pdSound.getAllFlagSoundsForDialog(trans, "RewashScan");
            case 6:
                return pdSound.getAllFlagSoundsForDialog(trans, "CheckPointScan");
            case 7:
                return pdSound.getAllFlagSoundsForDialog(trans, "ReturnToStock");
            case 13:
                return pdSound.getAllFlagSoundsForDialog(trans, "ContainerInScan");
            case 14:
                return pdSound.getAllFlagSoundsForDialog(trans, "CheckPointScan");
            case 15:
                return pdSound.getAllFlagSoundsForDialog(trans, "OutScan");
            case 16:
                return pdSound.getAllFlagSoundsForDialog(trans, "OutScan");
            case 17:
                return pdSound.getAllFlagSoundsForDialog(trans, "OutScan");
            case 18:
                return pdSound.getAllFlagSoundsForDialog(trans, "DepositStockScan");
            case 19:
                return pdSound.getAllFlagSoundsForDialog(trans, "SoilReceiving");
            case 20:
                return pdSound.getAllFlagSoundsForDialog(trans, "OutscanSort");
            case 21:
        	return pdSound.getAllFlagSoundsForDialog(trans, "Presort");
            case 37:
        	return pdSound.getAllFlagSoundsForDialog(trans, "Presort");
            case 22:
                return pdSound.getAllFlagSoundsForDialog(trans, "OutScanSortBatch");
            case 23:
                return null;
            case 24:
                return pdSound.getAllFlagSoundsForDialog(trans, "PickingScan");
            case 25:
                return pdSound.getAllFlagSoundsForDialog(trans, "TreatmentScan");
            case 26:
            	return null;
            case 32:
        	return pdSound.getAllFlagSoundsForDialog(trans, "AssemblePackScan");
            case 33:
        	return pdSound.getAllFlagSoundsForDialog(trans, "IssuebagContentsScan");
            case 34:
        	return pdSound.getAllFlagSoundsForDialog(trans, "SortDeviceScan");
            case 35:
        	return null;
            case 36:
        	return null;
            case 38:
        	return null;
            case 39:
                return null;
            case 40:
            	return null;
            default:
                throw new IllegalArgumentException("Scan Type "+scantype+" not known !!!");
        }
    }

	/**
	 * Fills the scan info's display sort fields from the customer's outscan sort mode; items
	 * without a customer are left untouched.
	 */
	protected void setSortingInfo(Transaction trans, UniqueItem ui, UniqueItemScanInfo uisi, long businessUnitID) throws ServerArchipelException, ScanException  {
		if (ui.getCustomer() == null)
			return;
		uisi.setSortingInfo(ui.getCustomer().getOutScanSort()); 
		uisi.setSecondaryID(ui.getSecondaryID());

		// Modes 2 and 8 show locker bank and locker, 1 the department, 3 the garment dispenser, 4
		// a delivery point, 5 the service team, 6 the finishing method, 7 the size, 9 a sort
		// address and 10 the washing process; other values set only mode and secondary ID.
		switch(ui.getCustomer().getOutScanSort())  {
		case  2:
		case  8:
			// Modes 2, 3, 4 and 8 cast to UniqueItemNonPool, so they require a wearer-bound item
			// with a wearer employment.
			if (((UniqueItemNonPool) ui).getWearerEmployment().getLocker() != null) {
				uisi.setSortingInfo1(((UniqueItemNonPool) ui).getWearerEmployment().getLocker().getBank()); 
				uisi.setSortingInfo2(((UniqueItemNonPool) ui).getWearerEmployment().getLocker().getLocker()); 
				uisi.setLockerID(((UniqueItemNonPool) ui).getWearerEmployment().getLocker().getID()); 
			} 
			else {
				uisi.setSortingInfo1("");
				uisi.setSortingInfo2("");
			} break;
		case  1:   
			uisi.setSortingInfo1(""+ ui.getDepartment().getNumber()); 
			uisi.setSortingInfo2(ui.getDepartment().getDescription()); 
			break;
		case  3:   
			if (((UniqueItemNonPool) ui).getWearerEmployment().getGarmentDispenser() != null) {
				uisi.setSortingInfo1(((UniqueItemNonPool) ui).getWearerEmployment().getGarmentDispenser().getCode()); 
				uisi.setSortingInfo2(((UniqueItemNonPool) ui).getWearerEmployment().getGarmentDispenser().getDescription()); 
			}
			else {
				uisi.setSortingInfo1("");
				uisi.setSortingInfo2("");
			}
			break;
		case  4:   
			// Delivery point priority: the employment's own, then the dispenser's, then the
			// locker's; with none of them both fields are emptied.
			if (((UniqueItemNonPool) ui).getWearerEmployment().getDeliveryPoint() != null) {
				uisi.setSortingInfo1(((UniqueItemNonPool) ui).getWearerEmployment().getDeliveryPoint().getCode()); 
				uisi.setSortingInfo2(((UniqueItemNonPool) ui).getWearerEmployment().getDeliveryPoint().getDescription()); 
			}
			else if (((UniqueItemNonPool) ui).getWearerEmployment().getGarmentDispenser() != null) {
				// loadInfo fills the dispenser's delivery point before its code and description
				// are read.
				pdDeliveryPoint.loadInfo(trans, ((UniqueItemNonPool) ui).getWearerEmployment().getGarmentDispenser().getDeliveryPoint());
				uisi.setSortingInfo1(((UniqueItemNonPool) ui).getWearerEmployment().getGarmentDispenser().getDeliveryPoint().getCode()); 
				uisi.setSortingInfo2(((UniqueItemNonPool) ui).getWearerEmployment().getGarmentDispenser().getDeliveryPoint().getDescription()); 
			}
			else if (((UniqueItemNonPool) ui).getWearerEmployment().getLocker() != null) {
				pdDeliveryPoint.loadInfo(trans, ((UniqueItemNonPool) ui).getWearerEmployment().getLocker().getDeliveryPoint());
				uisi.setSortingInfo1(((UniqueItemNonPool) ui).getWearerEmployment().getLocker().getDeliveryPoint().getCode()); 
				uisi.setSortingInfo2(((UniqueItemNonPool) ui).getWearerEmployment().getLocker().getDeliveryPoint().getDescription()); 
			}
			else {
				uisi.setSortingInfo1("");
				uisi.setSortingInfo2("");
			}
			break;
		case  5:   
			if (ui.getCustomer().getServiceTeam()!=null) {
				uisi.setSortingInfo1(ui.getCustomer().getServiceTeam().getCode()); 
				uisi.setSortingInfo2(ui.getCustomer().getServiceTeam().getDescription()); 
			}
			else {
				uisi.setSortingInfo1("");
				uisi.setSortingInfo2("");
			} break;
		case  6:   
			if (ui.getFinishingMethod()!=null) {
				uisi.setSortingInfo1(ui.getFinishingMethod().getCode()); 
				// Description in the session language; with no translation the second field is
				// empty.
				if (ui.getFinishingMethod().getDescription(session.getCurrentLanguage()) != null){
					uisi.setSortingInfo2(ui.getFinishingMethod().getDescription(session.getCurrentLanguage()).getDescription());
				}			
				else uisi.setSortingInfo2(""); 
			}
			else {
				uisi.setSortingInfo1("");
				uisi.setSortingInfo2("");
			} break;
		case  7:   
			// Loads the size definition so code and description are filled before they are read.
			pdSizeDefinition.loadInfo(trans, ui.getSizeDefinition());
			uisi.setSortingInfo1(ui.getSizeDefinition().getCode()); 
			if (ui.getSizeDefinition().getDescription(session.getCurrentLanguage()) != null)
				uisi.setSortingInfo2(ui.getSizeDefinition().getDescription(session.getCurrentLanguage()).getDescription());
			else 
				uisi.setSortingInfo2(""); 
			break;
		case  9:   
			// Mode 9 sets only the first field with the sort address of the customer, product,
			// size and finishing method combination.
			String sortAddress = pdProductListPerCustomer.getSortAddressPerCustProdSizeFmForOutscanScreen
			(trans, businessUnitID, ui.getCustomer().getID(), ui.getProduct().getID(), ui.getSizeDefinition().getID(), ui.getFinishingMethod().getID());
			uisi.setSortingInfo1(sortAddress);
			break;
		case  10:   
			WashingProcess wp = pdWashingProcess.getWashingProcesForOutscan(trans, ui.getCustomer().getID(), 
					ui.getProduct().getID(), ui.getSizeDefinition().getID());
			// Without a washing process both fields and the colour keep whatever values they had.
			if (wp != null) {
				uisi.setSortingInfo1(wp.getCode());
				uisi.setSortingInfo2(wp.getDescription(session.getCurrentLanguage()).getDescription()); 
				uisi.setWashingProcessColor(wp.getColor());
			}
			break;
		}		

	}

	/**
	 * Builds one CSV line of seventeen quoted fields: fifteen values from the mat label query, the
	 * item's primary ID and the user name, ending in CR LF. The customer comes from the item, or
	 * from activeStockDelivery when the item has none; that delivery's packing note is always
	 * needed. Fewer than fifteen values gives an empty string; an exception is logged and the text
	 * built so far is returned.
	 */
	protected String getMatLabel(Transaction trans, UniqueItem ui) {
		String matLabel = "";
		try {

			long customerID = 0;
			if (ui.getCustomer() != null) {
				customerID = ui.getCustomer().getID();
			}
			else {
				customerID = activeStockDelivery.getCustomer().getID();
			}
			ArrayList info = pdActiveStockDelivery.getInfoForMatLabel(trans, customerID,
					ui.getProduct().getID(), ui.getSizeDefinition().getID(),
					activeStockDelivery.getPackingNoteLine().getPackingNote().getID());
			if (info == null || info.size() < 15){
				return "";
			}
			else {
				// Each value is wrapped in double quotes with a trailing comma, so a value X
				// appears as "X", in the line.
				matLabel += "\"" + info.get(0) + '"'+ ",";
				matLabel += "\"" + info.get(1) +'"'+ ",";
				matLabel += "\"" + info.get(2) +'"' + ",";
				matLabel += "\"" + info.get(3) +'"' + ",";
				matLabel += "\"" + info.get(4) +'"' + ",";
				matLabel += "\"" + info.get(5) +'"' + ",";
				matLabel += "\"" + info.get(6) +'"' + ",";
				matLabel += "\"" + info.get(7) +'"'+ ",";
				matLabel += "\"" + info.get(8) +'"' + ",";
				matLabel += "\"" + info.get(9) +'"' + ",";
				matLabel += "\"" + info.get(10) +'"' + ",";
				matLabel += "\"" + info.get(11) +'"' + ",";
				matLabel += "\"" + info.get(12) +'"' + ",";
				matLabel += "\"" + info.get(13) +'"' + ",";
				matLabel += "\"" + info.get(14) +'"' + ",";	
				matLabel += "\""+ ui.getPrimaryID() +'"'+ ",";
				// The user name is the last field and has no trailing comma.
				matLabel += "\"" + session.getSysUserProfile().getName() +'"' ;
				matLabel += "\r\n";
			}

		}  catch (Exception e)  {
			ExceptionHandlerServer.handleWithLogOnly(e, "Error");
		}
		return matLabel;}

	/**
	 * Sets the sorting-system telegram only when DIGISORT is active and the workstation has a
	 * sorting system attached. The address comes from the first item flag with a non-empty one,
	 * else from the outscan sort mode, else from OVERFLOWSORTADDRESS when the mode is not 0. Any
	 * error is logged and leaves the telegram unset.
	 */
	protected void calculateSortingSystemString(Transaction trans, UniqueItem ui,  UniqueItemScanInfo uisi) {
		boolean useDigisort = isUseDigisort();
		try {
			if (((useDigisort) && (pdWorkstation.isSortingSystemAtached(session.getWorkstation().getID()))))  {
				ArrayList flags = ui.getAllUniqueItemFlags();
				String sortaddress = "";
				if (flags != null){
					// Flags are searched in list order, which buildFlagsList sorts, so the first
					// flag with an address wins.
					for (Iterator it = flags.iterator(); it.hasNext();){
						Flag uif = (Flag)it.next();
						if (uif.getSortAddress() != null && !uif.getSortAddress().equals("")){
							sortaddress = uif.getSortAddress();
							break;
						}                          
					}
				}
				if  (sortaddress.equals("")){
					// Mode 1 here takes the address of the delivery point of the wearer's
					// distribution point, while setSortingInfo shows the department for mode 1.
					switch(ui.getCustomer().getOutScanSort())  {
					case  1:
						sortaddress = ((UniqueItemNonPool) ui).getWearerEmployment().getDistributionPoint().getDeliveryPoint().getSortAddress(); break;
					case  2:  if (((UniqueItemNonPool) ui).getWearerEmployment().getLocker() != null) sortaddress = ((UniqueItemNonPool) ui).getWearerEmployment().getLocker().getSortAddress(); break;
					case  3:  if (((UniqueItemNonPool) ui).getWearerEmployment().getGarmentDispenser() != null) sortaddress = ((UniqueItemNonPool) ui).getWearerEmployment().getGarmentDispenser().getSortAddress1(); break;
					case  4:  if (((UniqueItemNonPool) ui).getWearerEmployment().getDeliveryPoint() != null) sortaddress = ((UniqueItemNonPool) ui).getWearerEmployment().getDeliveryPoint().getSortAddress(); break;
					case  5: if (ui.getCustomer().getServiceTeam()!=null){
						pdServiceTeam.load(trans, ui.getCustomer().getServiceTeam()); sortaddress = ui.getCustomer().getServiceTeam().getSortAddress(); 
					} break;
					case  6:  if (ui.getFinishingMethod()!=null){
						pdFinishingMethod.load(trans, ui.getFinishingMethod()); sortaddress =  ui.getFinishingMethod().getSortAddress();
					} 
					break;
					case  7:  
						pdSizeDefinition.load(trans, ui.getSizeDefinition());
						sortaddress =   ui.getSizeDefinition().getSortAddress();
						break;
					}		
				}  
				// A null address from any getter is turned into empty so the checks below cannot
				// fail on it.
				if  (sortaddress == null) sortaddress = "";
				if  ((sortaddress.equals("")) && (ui.getCustomer().getOutScanSort() != 0)){
					sortaddress = getOverflowSortaddress();
				}  
				if  (!sortaddress.equals(""))  {
					// A one-character address gets a leading zero and only the first two
					// characters are sent; with workstation code W and address 7 the telegram is
					// char 15, 001, W, 07, char 3.
					if  (sortaddress.length() < 2) sortaddress = "0"+sortaddress; 
					// telegram framed by control characters 15 and 3: "001", workstation prefix, two-digit address
					uisi.setSortingsystemString( ((char)15) + "001" + session.getWorkstationCode().substring(0,1)+ sortaddress.substring(0,2) + ((char)3));
				}
			}
		}  catch (Exception e)  {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
	}

	public void setIsInscanDate(boolean bIsSetInscanDate) {
		m_bIsSetInscanDate = bIsSetInscanDate;
	}

	/**
	 * Prepares an item's route data on inscan. The planned out date becomes the planned delivery
	 * date. When scanning by route, a route control for the planned route and date is found or
	 * created; the customer's stop is then updated, a missing planned stop filled in and the route
	 * row created or stored.
	 */
	protected void updateUniqueItemRouteInfoForInscan(Transaction trans, UniqueItem uniqueItem, boolean scanByRoute) throws ServerArchipelException {
		
		// Pool items lose their planned out route and date on inscan, so their planned delivery
		// date below becomes null.
		if (uniqueItem instanceof UniqueItemPool && uniqueItem.getUniqueItemRoute() != null){
			uniqueItem.getUniqueItemRoute().setPlannedOutRoute(null);
			uniqueItem.getUniqueItemRoute().setPlannedOutDate(null);
		}
		if (uniqueItem.getUniqueItemRoute() != null)
			uniqueItem.setPlannedDeliveryDate(uniqueItem.getUniqueItemRoute().getPlannedOutDate());  
		if (scanByRoute){
			if (uniqueItem.getUniqueItemRoute() != null){
				// The route row is keyed by the unique item's ID, set here before
				// createOrStoreInscan.
				uniqueItem.getUniqueItemRoute().setID(uniqueItem.getID());
				Plant routePlant = null;
				// With internal processing and a product that allows no OR pack contents, the
				// route control is made for the item's own plant, loaded through its business unit
				// when the plant is not set; otherwise routePlant stays null.
				if (checkForInternalProcessingBU && uniqueItem.getProduct().getOrPackContentsAllowed()==0) {
					if (uniqueItem.getBusinessUnit().getPlant()!=null && uniqueItem.getBusinessUnit().getPlant().getID()>0) {
						routePlant = uniqueItem.getBusinessUnit().getPlant();
					} 
					else {
						long idPlant = pdPlant.getPlantForBusinessUnit(trans, uniqueItem.getBusinessUnit().getID());
						routePlant = new Plant(idPlant);
					}
				}
				// Null when the item has no planned route, no control exists and creation is
				// disabled; the stop and route row are then left alone.
				RouteControl rc = createRouteControl(trans, uniqueItem.getUniqueItemRoute().getPlannedOutRoute(), uniqueItem.getUniqueItemRoute().getPlannedOutDate(), routePlant);
				if (rc != null) {
					// Delivery point priority matches setSortingInfo mode 4: the employment's own,
					// the dispenser's, then the locker's; pool items and items without any pass
					// -1.
					long delPoint_ID = -1;
					if (uniqueItem instanceof UniqueItemNonPool){
						UniqueItemNonPool uinp = (UniqueItemNonPool)uniqueItem;
						WearerEmployment wearerEmployment = uinp.getWearerEmployment();
						DeliveryPoint delPoint = null;
						if (wearerEmployment.getDeliveryPoint() != null)
							delPoint = 	wearerEmployment.getDeliveryPoint();
						else if (wearerEmployment.getGarmentDispenser() != null)
							delPoint = wearerEmployment.getGarmentDispenser().getDeliveryPoint();
						else if (wearerEmployment.getLocker() != null)
							delPoint = wearerEmployment.getLocker().getDeliveryPoint();
						if (delPoint != null){
							delPoint_ID = delPoint.getID();
						}
					}
					pdStop.updateStopForInscan(trans, uniqueItem.getCustomer().getID(), rc.getID(), delPoint_ID);

					// Looked up only when no stop is set yet and a planned date exists; a found
					// stop also supplies the planned out route control.
					if (uniqueItem.getUniqueItemRoute().getPlannedOutStop()== null 
							&& uniqueItem.getUniqueItemRoute().getPlannedOutDate() != null){
						Stop plannedOutStop = null;
						plannedOutStop = pdStop.getStopForCustomerForRoute(trans, uniqueItem.getCustomer().getID(),
								uniqueItem.getUniqueItemRoute().getPlannedOutRoute().getID(),
								uniqueItem.getUniqueItemRoute().getPlannedOutDate(), delPoint_ID); 

						uniqueItem.getUniqueItemRoute().setPlannedOutStop(plannedOutStop);
						if (plannedOutStop != null)
							uniqueItem.getUniqueItemRoute().setPlannedOutRouteControl(plannedOutStop.getRouteControl());
					}
					pdUniqueItemRoute.createOrStoreInscan(trans, uniqueItem.getUniqueItemRoute());
				}
			}
		}
		else{
			if (uniqueItem.getUniqueItemRoute() != null)
				uniqueItem.setPlannedDeliveryDate(uniqueItem.getUniqueItemRoute().getPlannedOutDate());  
		}
	}

	/**
	 * Linear search of the cached statuses by code; throws UnsupportedOperationException when the
	 * cache is empty and IllegalArgumentException when the code is absent, so it never returns
	 * null.
	 */
	protected Status getStatus(String code){
		if (scanStatuses == null || scanStatuses.size()==0)
			throw new UnsupportedOperationException("No SCAN STATUS FOUND !!!");
		for (Iterator it=scanStatuses.iterator(); it.hasNext();){
			Status status = (Status)it.next();
			if (status.getCode().equals(code))
				return status;
		}
		throw new IllegalArgumentException("No SCAN STATUS of code "+code+" FOUND !!!");

	}

	protected void updateFlagsList(UniqueItem uniqueItem, java.util.ArrayList scanFlags,  java.util.ArrayList allowedFlags) throws ServerArchipelException {
		// Defaults: no repair pointer flag and not called from an outscan.
		updateFlagsList(uniqueItem, scanFlags, allowedFlags, false);
	}

	protected void updateFlagsList(UniqueItem uniqueItem, java.util.ArrayList scanFlags,  java.util.ArrayList allowedFlags, Flag flagRepairPointer) throws ServerArchipelException {
		updateFlagsList(uniqueItem, scanFlags, allowedFlags, flagRepairPointer, false);
	}

	protected void updateFlagsList(UniqueItem uniqueItem, java.util.ArrayList scanFlags,  java.util.ArrayList allowedFlags, boolean fromOutscan) throws ServerArchipelException {
		updateFlagsList(uniqueItem, scanFlags, allowedFlags, null, fromOutscan);

	}

	/**
	 * Filters the item's flag list in place against the dialog's allowed options. Flags without an
	 * option, and allowed flags that are not UniqueItemFlag instances, are removed from the list.
	 * Allowed flags whose option needs no confirmation are added to scanFlags as value objects.
	 * Removable unique item flags are marked 'D', directly without confirmation or only after a Y
	 * answer when confirmation is required.
	 */
	protected void updateFlagsList(UniqueItem uniqueItem, java.util.ArrayList scanFlags,  java.util.ArrayList allowedFlags, Flag flagRepairPointer, boolean fromOutscan)  throws ServerArchipelException {
		if (uniqueItem.getAllUniqueItemFlags() != null && uniqueItem.getAllUniqueItemFlags().size() !=0){
			for (Iterator it =  uniqueItem.getAllUniqueItemFlags().iterator(); it.hasNext();){
				Flag flag = (Flag)it.next();
				if (allowedFlags == null)
					allowedFlags = new java.util.ArrayList();
				int index = allowedFlags.indexOf(flag);
				if (index != -1){
					FlagOptions fo = (FlagOptions)allowedFlags.get(allowedFlags.indexOf(flag));
					if (!fo.isConfirm()){
						if (scanFlags == null)
							scanFlags = new java.util.ArrayList();	 
						ScanFlag sf = new ScanFlag(flag, null);
						scanFlags.add(sf.createVO());
					}
					if (flag instanceof UniqueItemFlag){
						UniqueItemFlag uiFlag = (UniqueItemFlag)flag;
						// The replacement auto-flag keeps its place when fromOutscan is true; in
						// every other scan it can be marked like any other removable flag.
						if (fo.isRemove() && ( flag.getID() != specialReplFlagID || !fromOutscan)){
							
							if (!fo.isConfirm()){
								uiFlag.setDbFlag('D');
							}
							else {
								if (scanFlags != null){
									// The scan flag matching this flag carries the user's answer;
									// only Y marks the flag.
									int sIndex = scanFlags.indexOf(flag);
									if (sIndex != -1){
										ScanFlagVO sFlag = ScanFlagVO.extractVO(scanFlags.get(sIndex));
										if ("Y".equals(sFlag.getFlagResponse()))
											uiFlag.setDbFlag('D');
										
									}
								}
							}
							// The repair pointer flag is marked regardless of confirmation, as
							// long as its option allows removal.
							if (flagRepairPointer != null){
								if (flag.equals(flagRepairPointer)){
									uiFlag.setDbFlag('D');
								}
							}
						}
					}
					else it.remove();
				}
				else it.remove();				
			}
		}

	}

    /**
     * Loads every flag of the item, adds the employment's and wearer's flags when they have
     * started, keeps only flags in allowedFlags when that list is given, sorts them in the
     * dialog's option order and stores the result on the item.
     */
    protected void buildFlagsList(Transaction trans, UniqueItem uniqueItem, ArrayList allowedFlags) throws ServerArchipelException {
        ArrayList allFlags = this.pdUniqueItemFlag.loadAll(trans, uniqueItem.getID(), true);
        if (allFlags == null) {
            allFlags = new ArrayList();
        }

        if (uniqueItem instanceof UniqueItemNonPool) {
            UniqueItemNonPool uinp = (UniqueItemNonPool) uniqueItem;
            
            // Falls back to today when no inscan date was set, and keeps that date in the field
            // for later calls.
            if (m_inscanDate == null) {
                m_inscanDate = new java.sql.Date(Calendar.getInstance().getTime().getTime());
            }
            java.util.Date today = m_inscanDate;
            
            // Items in status 10 get no employment or wearer flags.
            if (uniqueItem.getStatus().getID() != getStatus("10").getID()) {
        if (uinp.getWearerEmployment() != null && uinp.getWearerEmployment().getFlag() != null
                && ABSUtil.compareSQLDates(uinp.getWearerEmployment().getFlagStartDate(), today) <= 0) {
            // A wearer flag counts when its start date is on or before the reference date;
            // contains keeps a flag already present from being added twice.
            WearerFlag wf = new WearerFlag(uinp.getWearerEmployment().getFlag(), uinp.getWearerEmployment().getFlagStartDate());
            this.pdFlag.loadInfo(trans, wf);
            if (!allFlags.contains(wf)) {
                allFlags.add(wf);
            }
        }
        if (uinp.getWearerEmployment() != null && uinp.getWearerEmployment().getWearer().getFlag() != null
                && ABSUtil.compareSQLDates(uinp.getWearerEmployment().getWearer().getFlagStartDate(), today) <= 0) {
            WearerFlag wf = new WearerFlag(uinp.getWearerEmployment().getWearer().getFlag(), uinp.getWearerEmployment().getWearer().getFlagStartDate());
            this.pdFlag.loadInfo(trans, wf);
            if (!allFlags.contains(wf)) {
                allFlags.add(wf);
            }
        }
            }
                    
        }

        // A null allowedFlags keeps every flag, while an empty list removes all of them.
        Iterator it = allFlags.iterator();
        while (it.hasNext()) {
            Flag flag = (Flag) it.next();
            if ((allowedFlags != null) && (!allowedFlags.contains(flag))) {
                it.remove();
            }
        }

        if (allowedFlags == null) {
            allowedFlags = new ArrayList();
        }
        // The comparator receives allowedFlags, so the order of the dialog's options decides the
        // display order.
        Collections.sort(allFlags, new ABSUtil.MyFlagComparator(allowedFlags));

        uniqueItem.setAllUniqueItemFlags(allFlags);
    }

    protected void writeWarningMessage(String IDCode, int type, ScheduledProcessLogFile log) {
        // Type 0 selects the msgGDAutomaticFlagDecreaseMaxInv text and any other type the
        // msgGDAutomaticFlagReplacementWearerInv text, written after the ID code; a null log
        // writes nothing and a failure is only logged.
        if (log != null) {
            try {
                String msg = "";
                if (type == 0) {
                    msg = this.res.getString("msgGDAutomaticFlagDecreaseMaxInv");
                } else {
                    msg = this.res.getString("msgGDAutomaticFlagReplacementWearerInv");
                }

                log.addMessageLine(IDCode + " " + msg);
                log.addMessageLineOnlyInASCIIfile("\r\n");
            } catch (ServerArchipelException e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }
        }
    }

    protected void writeWarningMessage(String IDCode, int type, OutputStreamWriter log) {
        // Same message for a plain writer; flushing after each line passes the text to the
        // underlying stream at once.
        if (log != null) {
            try {
                String msg = "";
                if (type == 0) {
                    msg = this.res.getString("msgGDAutomaticFlagDecreaseMaxInv");
                } else {
                    msg = this.res.getString("msgGDAutomaticFlagReplacementWearerInv");
                }

                log.write(IDCode + " " + msg);
                log.write("\r\n");
                log.flush();
            } catch (IOException ioe) {
                ExceptionHandlerServer.handleWithLogOnly(ioe, "");
            }
        }
    }

    /**
     * Automatic flag of the given type for the session plant, with -1 as plant ID when there is
     * none; null when no flag exists or the lookup fails.
     */
    public Flag getAutomaticFlag(Transaction trans, int type) {
        Flag flag = null;
        try {
            flag = AppServer.getInstance().getAutoFlag(trans, type, (session != null && session.getCurrentBusinessUnit() != null && session.getCurrentBusinessUnit().getPlant() != null) ? session.getCurrentBusinessUnit().getPlant().getID() : -1);
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        return flag;
    }

    public RouteControl createRouteControl(Transaction trans, Route route, java.sql.Date deliveryDate) throws ServerArchipelException {
        // Same as the full form with no route plant.
        return createRouteControl(trans, route, deliveryDate, null);
    }

    /**
     * Returns the route control of the route and date when one exists, creates one when
     * ROUTECONTROLCREATION allows it, or returns null; a null route or an ID of zero or less
     * always gives null. A new control starts with every status at 1, both printed flags false and
     * every total 0.
     */
    public RouteControl createRouteControl(Transaction trans, Route route, java.sql.Date deliveryDate, Plant routePlant) throws ServerArchipelException {
        RouteControl routeControl = null;

        if (route != null && route.getID() > 0) {
            routeControl = (RouteControl) pdRouteControl.getRouteControlForRouteAndDate(trans, route.getID(), deliveryDate);
        }

        if (route != null && route.getID()> 0 && routeControl == null && isCreateRouteControl()) {
            // Loads the route's plant, driver, packing day, deadline, loading dock and truck,
            // which are copied into the new control.
            pdRoute.loadInfoForCreateRouteControl(trans, route);
            
            routeControl = new RouteControl(-1);
           routeControl.setPlant(route.getPlant());

            routeControl.setDrivingDate(deliveryDate);
            routeControl.setRoute(route);
            routeControl.setOriginalDrivingDate(deliveryDate);
            routeControl.setPackingstatus(1);
            routeControl.setSettlementstatus(1);
            routeControl.setSoilcountstatus(1);
            routeControl.setInvoicesGenStatus(1);
            routeControl.setSoilTicketPrinted(false);
            routeControl.setRouteListPrinted(false);
            routeControl.setDriver(route.getDriver());
            routeControl.setPackingDay(route.getPackingDay());
            routeControl.setPackingDeadline(route.getPackingDeadLine());
            routeControl.setLoadingDock(route.getLoadingDock());
            routeControl.setStartTime(null);
            routeControl.setReturnDate(null);
            routeControl.setReturnTime(null);
            routeControl.setTotalChargePreBilled(0);
            routeControl.setTotalChargeMinusAdj(0);
            routeControl.setTotalChargePlusAdj(0);
            routeControl.setTotalChargeUndelivered(0);
            routeControl.setTotalChargePayThisAmnt(0);
            routeControl.setTotalCodPreBilled(0);
            routeControl.setTotalCodMinusAdj(0);
            routeControl.setTotalCodPlusAdj(0);
            routeControl.setTotalCodUndelivered(0);
            routeControl.setTotalCodPayThisAmnt(0);
            routeControl.setTotalCodDelayed(0);
            routeControl.setTotalCashCollected(0);
            routeControl.setVoucherAmount(0);
            routeControl.setOverageAmount(0);
            routeControl.setTotalChargeCollections(0);
            routeControl.setTruck(route.getTruck());
            pdRouteControl.create(trans, routeControl);
        }

        return routeControl;
    }

    public void setABSResourceBundle(ABSResourceBundle res) {
        // Also rebuilds dayDesc from the session language, so session must already be set; the
        // constructor assigns it before calling this.
        this.res = res;
        this.dayDesc = new DateFormatSymbols(ABSUtil.getLocale(session.getCurrentLanguage().getCode())).getWeekdays();
    }

    /**
     * Adjusts the wearer employment's budget by qty times the product list entry's wearer garments
     * budget value, for customers that keep a wearer garments budget. A unique item supplies
     * customer, product, size, finishing method and employment; when it is null, the explicit IDs
     * do. Without a product list entry valid today nothing is written.
     */
    protected void createWearerBudgetTransaction(Transaction trans, UniqueItem uniqueitem, long cust_id, long wearerEmployment_id, long product_id, long size_id, long finmeth_id, int qty) throws ServerArchipelException {
        Customer cust = null;
        if (uniqueitem != null) {
            cust = new Customer(uniqueitem.getCustomer().getID());
            pdCustomer.loadInfo(trans, cust);
            //If customer doesn't manage a wearer garments budget then don't add transactions
            if (!(cust.isWearerGarmentsBudget())) {
                return;
            }
        } else {
            cust = new Customer(cust_id);
            pdCustomer.loadInfo(trans, cust);
            //If customer doesn't manage a wearer garments budget then don't add transactions
            if (!(cust.isWearerGarmentsBudget())) {
                return;
            }
        }
        java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis());
        ProductListPerCustomer plpc = null;
        if (uniqueitem != null) {
            plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, currentDate, uniqueitem.getCustomer().getID(), uniqueitem.getProduct().getID(), uniqueitem.getSizeDefinition().getID(), uniqueitem.getFinishingMethod().getID());
        } else {
            plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, currentDate, cust_id, product_id, size_id, finmeth_id);
        }
        if (plpc != null) {
            // The result is read by index: 0 the ID of a transaction to try, 1 the actual budget
            // and 2 the reserved amount.
            long[] wearerActBudget = new long[4];
            wearerActBudget = pdWearerEmployment.getWearerActualBudget(trans, (uniqueitem != null) ? ((UniqueItemNonPool) uniqueitem).getWearerEmployment().getID() : wearerEmployment_id, currentDate, currentDate);

            WearerBudgetTransaction wbt = new WearerBudgetTransaction(wearerActBudget[0]);
            // A transaction that cannot be loaded is replaced by one with ID -1, which sends the
            // code to the create branch.
            try {
                pdWearerBudgetTransaction.loadInfo(trans, wbt);
            } catch (Exception e) {
                wbt = new WearerBudgetTransaction(-1);
            }
            // Reuse today's transaction of origin 8 for the same product, otherwise create a new one
            if (wbt.getID() != -1 && ((uniqueitem == null || wbt.getProduct() == null || wbt.getProduct().getID() == uniqueitem.getProduct().getID())
                    && (uniqueitem != null || wbt.getProduct() == null || wbt.getProduct().getID() == product_id))
                    && wbt.getOrigin() == 8 && ABSUtil.compareSQLDates(wbt.getTransactionDate(), currentDate) == 0) {
                // An existing transaction gains qty times the budget value on both its adjustment
                // and its actual budget.
                wbt.setBudgetAdjustment((wbt.getBudgetAdjustment() + (qty * plpc.getWearerGarmentsBudgetValue())));
                wbt.setActualBudget(wbt.getActualBudget() + (qty * plpc.getWearerGarmentsBudgetValue()));
                pdWearerBudgetTransaction.store(trans, wbt);
            } else {
                // The new transaction has origin 8 and today's date, so a later call today for the
                // same product adds to it instead of creating another.
                wbt = new WearerBudgetTransaction();
                wbt.setWearerEmployment(uniqueitem != null ? ((UniqueItemNonPool) uniqueitem).getWearerEmployment() : new WearerEmployment(wearerEmployment_id));
                wbt.setTransactionDate(currentDate);
                // For example qty 2 and budget value 15 give an adjustment of 30, and with an
                // actual budget of 100 from the lookup the new actual budget is 130.
                wbt.setBudgetAdjustment(qty * plpc.getWearerGarmentsBudgetValue());
                wbt.setActualBudget(((int) wearerActBudget[1]) + wbt.getBudgetAdjustment());
                wbt.setActualReserved((int) wearerActBudget[2]);
                wbt.setOrigin((byte) 8);
                wbt.setProduct(uniqueitem != null ? uniqueitem.getProduct() : new Product(product_id));
                pdWearerBudgetTransaction.create(trans, wbt);
            }
        }

    }

    /**
     * Direct issue gives 20 or 21, other issues 22 or 23, with the higher code when there is no
     * work order; an item status of 30 adds ten, so direct, without work order and status 30 gives
     * 31. The status code must not be null.
     */
    protected String getTransactionTypeCode(boolean issueDirect, boolean withoutWO, String uniqueItemStatusCode) {
        if (issueDirect) {
            if (withoutWO) {
                if (!uniqueItemStatusCode.equals("30")) {
                    return "21";
                } else {
                    return "31";
                }
            } else {
                if (!uniqueItemStatusCode.equals("30")) {
                    return "20";
                } else {
                    return "30";
                }
            }

        } else {
            if (withoutWO) {
                if (!uniqueItemStatusCode.equals("30")) {
                    return "23";
                } else {
                    return "33";
                }
            } else {
                if (!uniqueItemStatusCode.equals("30")) {
                    return "22";
                } else {
                    return "32";
                }
            }

        }
    }

    /**
     * Creates and stores one emblem history row for the current business unit with today's date,
     * year, week and day numbers, the emblem's product, size, type and template line, and the
     * given quantity. Charge is 0 with no currency and invoice header -999; the invoiced business
     * unit is looked up with the customer when the issue history has one, else with -1.
     */
    public EmblemHistory createEmblemHistory(Transaction trans,
            UniqueItem uniqueItem, Customer customer, DistributionPoint distributionPoint, WearerEmployment wearerEmployment, UniqueItemEmblem uie, Product product, IssueHistory issueHistory,
            int status, long quantity, StockRoom stockRoom, ReasonCode reasonCode) throws ServerArchipelException {
        java.sql.Date today = new java.sql.Date(System.currentTimeMillis());

        Calendar calendar = Calendar.getInstance();
        int year = ABSUtil.getYearNumberOfWeek(calendar.getTime());
        int week = ABSUtil.getWeekNumber(calendar.getTime());
        int day = ABSUtil.fromJavaToABSDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK));

        // Loads the reason code so isChargeEmblem below reads current data; a charging reason
        // keeps the given status, any other gives 1.
        pdReasonCode.loadInfo(trans, reasonCode);

        EmblemHistory emblemHistory = new EmblemHistory();
        emblemHistory.setIssueHistory(issueHistory);
        emblemHistory.setBusinessUnit(session.getCurrentBusinessUnit());
        emblemHistory.setUniqueItem(uniqueItem);
        if (uniqueItem != null) {
            emblemHistory.setPrimaryID(uniqueItem.getPrimaryID());
        }
        emblemHistory.setIssueDate(today);
        emblemHistory.setYear(year);
        emblemHistory.setWeek(week);
        emblemHistory.setDay(day);
        if (uie.getProduct() != null) {
            emblemHistory.setEmblemProduct(new EmblemProduct(uie.getProduct().getID()));
        } else {
            emblemHistory.setEmblemProduct(null);
        }
        emblemHistory.setSizeDefinition(uie.getSizeDefinition());
        emblemHistory.setEmblemType(uie.getEmblemType());
        // An emblem template line ID of -999 means the emblem has no template line
        emblemHistory.setEmblemTemplateLine((uie.getEmblemTemplateLineID() != -999) ? new EmblemTemplateLine(uie.getEmblemTemplateLineID()) : null);
        emblemHistory.setQuantity(quantity);
        emblemHistory.setCustomer(customer);
        emblemHistory.setDistributionPoint(distributionPoint);
        emblemHistory.setWearerEmployment(wearerEmployment);
        emblemHistory.setInvoiceHeaderID(-999);
        emblemHistory.setProduct(product);
        emblemHistory.setWorkstationCode(session.getWorkstationCode());
        emblemHistory.setReasonCode(reasonCode);
        emblemHistory.setEmblemCharge(0.0);
        emblemHistory.setCurrency(null);
        emblemHistory.setStockRoom(stockRoom);

        emblemHistory.setStatus((reasonCode.isChargeEmblem()) ? status : 1);

        if (issueHistory != null && issueHistory.getCustomer() != null) {
            // Reads the product of the new row, so the product argument must not be null.
            emblemHistory.setInvoicedBusinessUnit(pdProduct.getInvoiceBusinessUnit(trans, emblemHistory.getCustomer().getID(), emblemHistory.getProduct().getID(), true, false));
        } else {
            emblemHistory.setInvoicedBusinessUnit(pdProduct.getInvoiceBusinessUnit(trans, -1, emblemHistory.getProduct().getID(), true, false));
        }

        pdEmblemHistory.create(trans, emblemHistory);
        return emblemHistory;
    }

    /**
     * Writes one garment sales history row for the current business unit with today's timestamp
     * and week data. The invoice business unit falls back to the processing unit when none is
     * found. Price, discount, amount and currency are filled only for work orders of origin 6.
     */
    public void createGarmentSalesHistory(Transaction trans, UniqueItem uniqueItem, Customer customer, Department department, DistributionPoint distributionPoint, WearerEmployment wearerEmployment, Product product, SizeDefinition size, QualityGrade qualityGrade, boolean customerRelated, int quantity, double residualValue, StockRoom stockRoom, WorkOrderLine wol, int status, ReasonCode reason) throws ServerArchipelException {
        java.sql.Timestamp today = new java.sql.Timestamp(System.currentTimeMillis());

        Calendar calendar = Calendar.getInstance();
        int year = ABSUtil.getYearNumberOfWeek(calendar.getTime());
        int week = ABSUtil.getWeekNumber(calendar.getTime());
        int day = ABSUtil.fromJavaToABSDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK));

        GarmentSalesHistory history = new GarmentSalesHistory();
        history.setProcessBusinessUnit(session.getCurrentBusinessUnit());
        history.setInvoiceBusinessUnit(pdProduct.getInvoiceBusinessUnit(trans,customer.getID(),product.getID(),true,false));
        if(history.getInvoiceBusinessUnit() == null){
            history.setInvoiceBusinessUnit(history.getProcessBusinessUnit());
        }
        history.setCustomer(customer);
        history.setDepartment(department);
        history.setDistributionPoint(distributionPoint);
        history.setWearerEmployment(wearerEmployment);
        history.setProduct(product);
        history.setSizeDefinition(size);
        history.setQualityGrade(qualityGrade);
        history.setUniqueItem(uniqueItem);
        history.setSalesdate(today);
        history.setCustomerRelated(customerRelated);
        history.setStatus(status);
        history.setYear(year);
        history.setWeek(week);
        history.setDay(day);
        history.setQuantity(quantity);
                
        if (uniqueItem != null) {
            history.setPrimaryID(uniqueItem.getPrimaryID());
        }
        history.setResValPercentage(residualValue);
        history.setStockRoom(stockRoom);
        history.setWorkOrderLine(wol);
        // Sales price, discount and amount are only set for work orders of origin 6
        if (wol != null && wol.getWorkOrder().getOrigin()== 6) {
             // A customer without currency gets it loaded onto the passed object, so the caller's
             // customer gains it too.
             if(customer.getCurrency() == null){
                Customer c = new Customer(customer.getID());
                pdCustomer.loadInfo(trans, c);
                pdCurrency.loadInfo(trans,c.getCurrency());
                customer.setCurrency(c.getCurrency()); 
            }
            if(customer.getCurrency().getCode() == null){
                pdCurrency.loadInfo(trans,customer.getCurrency());
            }                   
            history.setSalesPrice(wol.getSalesPrice());
            history.setDiscountPercentage(wol.getDiscount());
            // Amount = quantity x price x (100 - discount) / 100, rounded to the currency's
            // invoice decimals; 3 pieces at 12.50 with 10% discount give 33.75.
            history.setAmount(ABSUtil.round((history.getQuantity() * wol.getSalesPrice() * (100.0 - wol.getDiscount()) / 100.0), customer.getCurrency().getInvoiceAmountDecimals()));
            history.setCurrency(customer.getCurrency());
        }
        // Only reason codes with a positive ID are stored.
        if(reason != null && reason.getID()> 0){
            history.setReasonCode(reason);
        }
        
        pdGarmentSalesHistory.create(trans, history);
    }

    /**
     * Prices the item through a temporary product list entry with billing method 1 and the item's
     * customer, product, size and finishing method, asking pdPrices for price type 3 at the
     * reference date. No price gives 0; an exception goes to the handler and 0.0 is returned when
     * it returns.
     */
    public double getReplacementPriceForUI(Transaction trans, UniqueItem ui, java.sql.Date referenceDate) throws ServerArchipelException {
        try {

            ProductListPerCustomer dummyPLPC = new ProductListPerCustomer();
            dummyPLPC.setBillingMethod(1);
            dummyPLPC.setCustomer(ui.getCustomer());
            dummyPLPC.setProduct(ui.getProduct());
            dummyPLPC.setSizeDefinition(ui.getSizeDefinition());
            if (ui.getFinishingMethod() != null) {
                dummyPLPC.setFinishingMethod(ui.getFinishingMethod());
            }

            GenericPrice price = pdPrices.findPrice(trans, 3, dummyPLPC, referenceDate);

            if (price == null) {
                return 0;
            }
            return price.getPrice();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0.0;
        }
    }

    protected boolean isUseDigisort(){
        // Always checks the session plant; any failure is logged and counts as module off.
        try {
            return AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "DIGISORT");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
        return false;
    }

    protected boolean isUseImageViewer() {
        // Uses the process plant when set, else the session plant; any failure is logged and
        // counts as module off.
        try {
            String plantCode = plantProcess == null ? session.getCurrentBusinessUnit().getPlant().getCode() : plantProcess.getPlant().getCode();
            return AppServer.getInstance().hasModule(plantCode, "IMAGEVIEWER");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
        return false;
    }

    protected boolean isReplacementWorkOrder(Transaction trans, long workOrderID) throws ServerArchipelException {
        // True only for a work order with a reason code whose inventory trigger is 6, replacement
        // flag activation 3 and rent start 3.
        WorkOrder wo = pdWorkOrder.getMinimumInfoForReplacement(trans, workOrderID);
        return (wo != null && wo.getReasonCode() != null
                && wo.getReasonCode().getInventoryTrigger() == 6
                && wo.getActivateReplacementFlag() == 3
                && wo.getStartRentFrom() == 3);

    }

    protected String getOverflowSortaddress() throws ServerArchipelException {
        // Fallback address for calculateSortingSystemString; when the setting cannot be read and
        // the handler returns, 01 is used.
        try {
            return AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "OVERFLOWSORTADDRESS");
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, res.getString("Scanning"), res.getString("Error_getting1") + " " + "OVERFLOWSORTADDRESS" + " " + res.getString("systemsetting_"),
                    false, true, session, null);
            return "01";
        }
    }

    /**
     * Looks the container up by ID code, rejects unknown containers and those not active today
     * with a ScanException, remembers it as currentContainer and copies owner, customer, type,
     * stay and scan dates into a ContainerScanInfo. ScanExceptions are rethrown; other exceptions
     * go to the handler and null is returned.
     */
    protected ContainerScanInfo getContainerInfoForScan(Transaction trans, String IDCode)
            throws ServerArchipelException, ScanException {
        try {
            Container container = pdContainer.getContainer(trans, IDCode);

            if (container == null)
                throw new ScanException(res.getString("msgContainerNotExist"));
            // Passes when the active date is on or before today and the inactive date on or after
            // today, so a container that becomes inactive today still passes.
            if (ABSUtil.compareSQLDates(container.getDateActive(), (new Date((new java.util.Date()).getTime()))) > 0 ||
                    ABSUtil.compareSQLDates(container.getDateInactive(), (new Date((new java.util.Date()).getTime()))) < 0)
                throw new ScanException(res.getString("msgContainerActive"));

            currentContainer = container;
            ContainerScanInfo uisi = new ContainerScanInfo();
            if (container.getBusinessUnit() != null) {
                uisi.setBusinessUnitCode(container.getBusinessUnit().getCode());
                uisi.setBusinessUnitDescr(container.getBusinessUnit().getDescription());
                uisi.setBuID(container.getBusinessUnit().getID());
            }
            // Customer, department and distribution point fields stay unset for containers without
            // a distribution point.
            if (container.getDistributionPoint() != null) {
                uisi.setCustomerNumber(container.getDistributionPoint().getDepartment().getCustomer().getNumber());
                uisi.setCustomerName(container.getDistributionPoint().getDepartment().getCustomer().getName());
                uisi.setDepartmentNumber(container.getDistributionPoint().getDepartment().getNumber());
                uisi.setDepartmentDescription(container.getDistributionPoint().getDepartment().getDescription());
                uisi.setConsPointNumber(container.getDistributionPoint().getDistributionPointNumber());
                uisi.setConsPointDescription(container.getDistributionPoint().getDescription());
                uisi.setDipID(container.getDistributionPoint().getID());
                uisi.setCustomerID(container.getDistributionPoint().getDepartment().getCustomer().getID());
            }
            uisi.setContainerTypeCode(container.getContainerType().getCode());
            DescriptionObject dObj = container.getContainerType().getDescription(session.getCurrentLanguage());
            uisi.setContainerTypeDescr(dObj == null ? "" : dObj.getDescription());
            uisi.setStayNr(container.getStay().getStayNr());
            dObj = container.getStay().getDescription(session.getCurrentLanguage());
            uisi.setStayDescription(dObj == null ? "" : dObj.getDescription());
            uisi.setStayChangeDate(container.getStayChangeDate());
            uisi.setTareWeight(container.getTareWeight());
            // The disinfect marker is set only when the container type requires disinfection
            // before delivery.
            if (container.getContainerType().isDisinfectBeforeDelivery())
                uisi.setDisinfect("Disinfect");

            // -1 stands for no owner business unit or no owner customer.
            uisi.setOwnerBU_ID(container.getOwnerBusinessUnit() != null ? container.getOwnerBusinessUnit().getID() : -1);
            uisi.setOwnerCustomer_ID(container.getOwnerCustomer() != null ? container.getOwnerCustomer().getID() : -1);
            uisi.setLastOutscanDate(container.getLastOutScanDate());
            uisi.setLastInscanDate(container.getLastInScanDate());
            uisi.setUsedByOtherBU(container.isUsedByOtherBU());
            uisi.setStayID(container.getStay().getID());
            uisi.setContainerIDCode(IDCode);
            uisi.setContainerID(container.getID());
            uisi.setContainerTypeID(container.getContainerType().getID());
            uisi.setOwnerCustomerName(container.getOwnerCustomer() != null ? container.getOwnerCustomer().getName() : null);
            uisi.setOwnerCustomerNumber(container.getOwnerCustomer() != null ? container.getOwnerCustomer().getNumber() : -1);
            return uisi;
        } catch (ScanException se) {
            throw se;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
        return null;
    }

    protected boolean isMatInscanRequired() throws ServerArchipelException {
        // MATINSCANREQUIRED for the session plant; false on a handled failure.
        try {
            return AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "MATINSCANREQUIRED");
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, res.getString("Scanning"), res.getString("Error_getting1") + " " + "MATINSCANREQUIRED" + " " + res.getString("systemsetting_"),
                    false, true, session, null);
            return false;
        }
    }

    public void setActiveStockOutscanDelivery(ActiveStockDelivery asd, ActiveStockLocation asl, ActiveStockDeliveryDetail asdd){
      activeStockDelivery = asd;
      activeStockLocation = asl;
      activeStockDeliveryDetail = asdd;
    }

    public void setNormalModeOutscanPerRoute(boolean b){
      normalOutscanPerRoute = b;
    }

    /**
     * Copies the planned out date and route of a registered item into its last out fields; nothing
     * happens when the item is not registered or has no route.
     */
    public void setOutgoingRouteAsPlannedOutRoute(long uiID){
       UniqueItem currentUniqueItem = getCurrentUniqueItem(uiID);
       if(currentUniqueItem != null && currentUniqueItem.getUniqueItemRoute() != null){
          currentUniqueItem.getUniqueItemRoute().setLastOutDate(currentUniqueItem.getUniqueItemRoute().getPlannedOutDate());
          currentUniqueItem.getUniqueItemRoute().setLastOutRoute(currentUniqueItem.getUniqueItemRoute().getPlannedOutRoute());
       }
    }

    /**
     * Pool items without related customer use the product's maximum. Otherwise a product list
     * entry, looked up for today when none is given and the item has a customer, wins if its
     * maximum is above 0. For example product 100 and entry 80 give 80, while entry 0 gives 100.
     */
    protected int getMaxWashes(Transaction trans, UniqueItem uniqueItem, ProductListPerCustomer plpc) throws ServerArchipelException {
        //check if maxWashes might be exceeded
        if (uniqueItem.getPoolItem() == 1 && uniqueItem.getRelatedCustomer() == null)
            return uniqueItem.getProduct().getMaxWashes();
        else {
            if (plpc == null && uniqueItem.getCustomer() != null) { // no CPL found but customer exists
                plpc = pdProductListPerCustomer.getProductListPerCustomerForUniqueItem(trans, new Date(System.currentTimeMillis()), uniqueItem, -1, false, true);
            }
            if (plpc == null)
                return uniqueItem.getProduct().getMaxWashes();
            else {
                // If MAXWASHES belongs to CPL and is filled
                if (plpc.getMaxWashes() > 0)
                    return plpc.getMaxWashes();
                else // if MAXWASHES belongs to CPL is not filled, still use the MAXWASHES of the product
                    return uniqueItem.getProduct().getMaxWashes();
            }
        }
    }

    public StockRoomLocation getCurrentStockRoomLocation() {
        return currentStockRoomLocation;
    }

    public ArrayList getAndRefreshUniqueItemFlagsPerDialog(long uiID, int scanType) throws ServerArchipelException, ScanException {
        Transaction trans = null;
        try{
          // Borrows a transaction for the call and releases it in finally.
          trans = TransactionManager.getInstance().getTransaction(session);
          return getAndRefreshUniqueItemFlagsPerDialogWithinTrans(trans, uiID, scanType);
        }finally{
          TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public ArrayList getAndRefreshUniqueItemFlagsPerDialogWithinTrans(Transaction trans, long uiID, int scanType ) throws ServerArchipelException{
          // Rebuilds the registered item's flags against freshly refreshed dialog options, which
          // getShowFlagsPerDialog reads in a transaction of its own; the item must be in the
          // register.
          UniqueItem currentUniqueItem = getCurrentUniqueItem(uiID);
          buildFlagsList(trans, currentUniqueItem, getShowFlagsPerDialog(scanType));
          return  currentUniqueItem.getAllUniqueItemFlags();
    }

    /**
     * Records a delayed even exchange for a pool item with a known distribution point when its
     * product list entry has one. The variation covers the entry's product when packing, else the
     * item's product. Its delivery date is the planned out date, else a freshly determined date,
     * else today. It is created, or stored with its amount raised by one when an equal variation
     * already exists.
     */
    public void createDeliveryVariation(Transaction trans, UniqueItem uniqueItem, ProductListPerCustomer plpc, DistributionPoint dipForUniqueItem, boolean methodIsPack, WebOrderLine wol) throws ServerArchipelException {

        Date today = new Date(System.currentTimeMillis());
        if (plpc != null && plpc.getDelayedEvenExchange() > 0 && uniqueItem instanceof UniqueItemPool && dipForUniqueItem != null) {
            UniqueItemPool uip = (UniqueItemPool) uniqueItem;
            DeliveryVariations delVars = new DeliveryVariations(-1);

            if (methodIsPack){
               delVars.setDistributionPoint(dipForUniqueItem);
               delVars.setProduct(plpc.getProduct());
               delVars.setSizeDefinition(plpc.getSizeDefinition());
               delVars.setFinishingMethod(plpc.getFinishingMethod());
            }else{
               delVars.setDistributionPoint(dipForUniqueItem);
               delVars.setProduct(uip.getProduct());
               delVars.setSizeDefinition(uip.getSizeDefinition());
               delVars.setFinishingMethod(uip.getFinishingMethod());
            }

            // With ADDORSTOEXISTINGPN on, variations made while packing are flagged to join an
            // existing packing note.
            boolean ssAddORSToExistingPN = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "ADDORSTOEXISTINGPN");
            if(methodIsPack && ssAddORSToExistingPN)
              delVars.setAddToExistingPN(true);

            if (uniqueItem.getUniqueItemRoute() != null && uniqueItem.getUniqueItemRoute().getPlannedOutDate() != null) {
              delVars.setDeliveryDate(uniqueItem.getUniqueItemRoute().getPlannedOutDate());
            } else {
                // No planned out date yet: determine the next delivery date, falling back to today
                Date nextVisitDate = today;
                // Any failure during determination is logged and today is used instead.
                try {
                    Date lastVisitDate2 = m_inscanDate;
                    if (((UniqueItemPool) uniqueItem).getDistributionPoint() != null) {
                        DistributionPoint dip = new DistributionPoint(uip.getDistributionPoint().getID());
                        if (dip != null) {
                            pdDistributionPoint.loadInfo(trans, dip);
                            pdDistributionPoint.loadDepartmentInfo(trans, dip);
                            pdDepartment.load(trans, dip.getDepartment());
                        }
                    } else if (((UniqueItemPool) uniqueItem).getLastDistributionPoint() != null) {
                        DistributionPoint dip = new DistributionPoint(((UniqueItemPool) uniqueItem).getLastDistributionPoint().getID());
                        if (dip != null) {
                            pdDistributionPoint.loadInfo(trans, dip);
                            pdDistributionPoint.loadDepartmentInfo(trans, dip);
                            pdDepartment.load(trans, dip.getDepartment());
                        }
                    }
                    // Created once with this call's transaction and reused by later calls.
                    if (scanProcedures == null)
                       scanProcedures = new ScanProcedures(session, trans);

                    pdUniqueItem.load(trans, uip);
                    // DELIVERYDETERMINATION 0 uses route determination and other values the inscan
                    // delivery-date determination; both fill the planned out date read next.
                    if (getDeliveryDetermination() == 0)
                      scanProcedures.determineAndFillRoute(trans, uip, false, lastVisitDate2, plpc);
                    else
                      scanProcedures.determineDeliveryDateInscan(trans, uip, lastVisitDate2, plpc);
                    nextVisitDate = uip.getUniqueItemRoute().getPlannedOutDate();
                } catch (Exception ex) {
                    ExceptionHandlerServer.addToLogOnly("lastVisitDate2 not use the next del date, for reason : " + ex.getMessage());
                    nextVisitDate = today;
                }
                delVars.setDeliveryDate(nextVisitDate != null ? nextVisitDate : today);
            }
            // A new variation counts one item with a variable amount.
            delVars.setAmount(1);
            delVars.setFixedAmount(false);
            int ssAlwaysConsiderDelStopCPL = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "ALWAYSCONSIDERDELSTOPCPL");
            // Marked processed when ALWAYSCONSIDERDELSTOPCPL is 2 and a temporary delivery stop
            // exists for product, size, finishing method, distribution point and date.
            if (ssAlwaysConsiderDelStopCPL == 2 && pdTemporaryDeliveryStop.hasTemporaryDeliveryStop(trans, delVars.getProduct().getID(), delVars.getSizeDefinition().getID(), delVars.getFinishingMethod().getID(), delVars.getDistributionPoint().getID(), delVars.getDeliveryDate()))
                delVars.setProcessed(true);
            else
                delVars.setProcessed(false);
            // Origin 6 when a web order line is given, 1 otherwise.
            delVars.setOrigin(wol == null ? 1 : 6);
            delVars.setSoilCountSubType(1);
            delVars.setUpdateRentQty(false);
            delVars.setWebOrderLine(wol);

            //Check to use SubstProduct
            long phaseOutProdID = pdProductConversionCPL.getPhaseOutConversionProduct(trans,
                      delVars.getProduct().getID(),
                      delVars.getSizeDefinition().getID(),
                      delVars.getFinishingMethod().getID(),
                      delVars.getDistributionPoint().getID(),
                      delVars.getDeliveryDate());

            // A positive phase-out product ID replaces product, size and finishing method with the
            // destination read at indices 0, 1 and 2.
            if(phaseOutProdID > 0){
              ArrayList prodSizeFM = pdProductConversion.getPhaseOutDestinationProdSizeFM(trans,
                      delVars.getProduct().getID(),
                      delVars.getSizeDefinition().getID(),
                      delVars.getFinishingMethod().getID(),
                      phaseOutProdID);
              if(prodSizeFM.size() > 0){
                 delVars.setProduct(new Product(((Long)prodSizeFM.get(0)).longValue()));
                 delVars.setSizeDefinition(new SizeDefinition(((Long)prodSizeFM.get(1)).longValue()));
                 delVars.setFinishingMethod(new FinishingMethod(((Long)prodSizeFM.get(2)).longValue()));
              }
            }

            // -1 means no equal variation exists yet.
            long id = pdDeliveryVariations.getUnique(trans, delVars);
            if (id == -1)
                pdDeliveryVariations.create(trans, delVars);
            else {
                delVars.setAmount(delVars.getAmount() + 1);
                pdDeliveryVariations.store(trans, delVars);
            }
        }
    }

    public void createBundle(Transaction trans, String bundleID, int maxInventory) throws ServerArchipelException {
        // Finishes the current bundle by writing its ID and maximum, then clears it so the next
        // bundle starts fresh; without a current bundle nothing happens.
        if (currentUniqueBundle != null) {
            currentUniqueBundle.setPrimaryID(bundleID);
            currentUniqueBundle.setMaxQuantity(maxInventory);
            pdUniqueBundle.storeInfo(trans, currentUniqueBundle);
            currentUniqueBundle = null;
        }
    }

    public void setCurrentUniqueBundle(UniqueBundle ub) throws ServerArchipelException {
        currentUniqueBundle = ub;
    }

    public void updateUniqueItemDepositStockLocation(Transaction trans, long uiID, String depositStockScanLocation) throws ServerArchipelException {
        // The item must be registered and be a UniqueItemNonPool.
        UniqueItem currentUniqueItem = getCurrentUniqueItem(uiID);
        ((UniqueItemNonPool)currentUniqueItem).setDepositStockLocation(depositStockScanLocation);
        pdUniqueItemNonPool.storeInfo(trans, ((UniqueItemNonPool)currentUniqueItem));
    }

    public void updateMaxQuantityUniqueBundle(Transaction trans, int maxQuantity) throws ServerArchipelException {
        // Needs a current bundle, so it must run before createBundle clears it.
        currentUniqueBundle.setMaxQuantity(maxQuantity);
        pdUniqueBundle.storeInfo(trans, currentUniqueBundle);
    }

    protected boolean isReissueRaggedItem() throws ServerArchipelException {
        try {
            // REISSUERAGGEDITEM for the process or session plant; false on a handled failure.
            return AppServer.getInstance().getBooleanSettingValue(plantProcess == null ? session.getCurrentBusinessUnit().getPlant() : plantProcess.getPlant(), "REISSUERAGGEDITEM");
        } catch (Exception ex) {

            ExceptionHandlerServer.handle(ex, res.getString("Scanning"), res.getString("Error_getting1") + " " + "REISSUERAGGEDITEM" + " " + res.getString("systemsetting_"),
                    false, true, session, null);
            return false;
        }
    }

    /**
     * Builds a temporary non-pool item from the rag's product, size, finishing method, employment
     * link and historical replacement prices, finds its product list entry for today and computes
     * the actual replacement price from it. Returns 0 when no entry is found or the calculation
     * fails.
     */
    public double determineReplacementPriceForRaggedItem(Transaction trans, RaggedItem rag) throws ServerArchipelException {
        WearerEmployment we = null;
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        Date today = new Date(timestamp.getTime());

        // The current employment link comes first, then the last one; with neither the temporary
        // item has no employment.
        if(rag.getWearerEmploymentLink() != null)
          we = new WearerEmployment(rag.getWearerEmploymentLink().getID());
        else if(rag.getLastWearerEmploymentLink() != null)
          we = new WearerEmployment(rag.getLastWearerEmploymentLink().getID());

        UniqueItemNonPool ui = new UniqueItemNonPool();
        ui.setProduct(new Product(rag.getProductLink().getID()));
        ui.setSizeDefinition(new SizeDefinition(rag.getSizeDefinitionLink().getID()));
        ui.setFinishingMethod(rag.getFinishingMethod());
        ui.setWearerEmployment(we);
        UniqueItemFixedInfo uif = new UniqueItemFixedInfo();
        uif.setHistReplacementPriceFirstUse(rag.getHistReplacementPriceFirstUse());
        uif.setHistReplacementPriceLastUse(rag.getHistReplacementPriceLastUse());
        ui.setUniqueItemFixedInfo(uif);
        ProductListPerCustomer plpc = null;

        plpc = pdProductListPerCustomer.getProductListPerCustomerForUniqueItem(trans, today, ui, -1, false, true);
        double replacementPrice = 0;
        if (plpc != null) {
            if (plpc.getResidualValueScheme() != null)
                pdResidualValueScheme.loadInfo(trans, plpc.getResidualValueScheme());

            try {
             replacementPrice =  contractService.calculateActualReplacementPrice(trans, plpc, ui.getUniqueItemFixedInfo());
            } catch (Exception e) {
             ExceptionHandlerServer.handle(e);
            }
        }
        return replacementPrice;
    }

	/**
	 * Turns currentRaggedItem back into a unique item with the rag's ID, history and fixed info,
	 * completes it as a pool or non-pool item, creates it with its secondary ID, deletes the
	 * ragged row and sets reissue.
	 */
	public void createUniqueItemFromRag(Transaction trans) throws ServerArchipelException {
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		Date today = new Date(timestamp.getTime());
		boolean hasResidualValueHistory = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "RESIDUALVALUEHISTORY"); 
		
		int cogRuleReissuedRaggedItem = 0;
		try {
			// A missing COGRULEREISSUEDRAGGEDITEM setting is logged and leaves rule 0.
			cogRuleReissuedRaggedItem = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "COGRULEREISSUEDRAGGEDITEM");
		} catch (Exception ex) {
			ExceptionHandlerServer.addToLogOnly("System setting COGRULEREISSUEDRAGGEDITEM not found !");
		}
		
		RaggedItem rag = currentRaggedItem;
		
		UniqueItem ui = null;
		UniqueItemFixedInfo uif;
		
		// set the values for the new Unique Item
		ui = createUniqueItemFromRagged(timestamp, today, rag);
		uif = createUniqueItemFixedInfoFromRagged(trans, today, rag);
		ui.setUniqueItemFixedInfo(uif);
		
		WearerEmployment we = null;
		// Pool flag 2 is the non-pool case; createUniqueItemFromRagged has already built a
		// UniqueItemNonPool for it.
		if (rag.getPoolItem() == 2) {
			// additional data for a non-pool unique item
			ui.setPoolItem(2);
			setValuesForUniqueItemNonPoolFromRagged(trans, today, hasResidualValueHistory, cogRuleReissuedRaggedItem, rag, ui, uif);
		}
		else {
			// pool item
			ui.setPoolItem(1);
			((UniqueItemPool)ui).setDistributionPoint(rag.getDistributionPoint());
			// A pool item without finishing method takes the one stored for the ragged item.
			if (ui.getFinishingMethod() == null) {
				ui.setFinishingMethod(new FinishingMethod(pdRaggedItem.getFinishingMethodForRagged(trans, rag.getID())));
			}
			
			// Pool items pass no customer and a replacement price of 0 to the residual value rule.
			setResidualValueOnUniqueItemCreatedFromRagged(trans, hasResidualValueHistory, cogRuleReissuedRaggedItem, rag, ui, null, 0.0);
		}
		
		// set the reissue flag explicitly
		ui.setReissue(true);
		
		// The new item reuses the rag's ID, set here before create.
		ui.setID(rag.getID());
		pdUniqueItem.create(trans, ui);
		
		if (rag.getSecondaryID() != null && !rag.getSecondaryID().equals("")) {
			pdUniqueItem.addSecondaryID(trans, ui.getID(), rag.getSecondaryID(), rag.getPrimaryID());
		}		
		
		// remove current ragged item
		pdRaggedItem.remove(trans, rag.getID());
		reissue = true;
	}

	/**
	 * Completes a reissued non-pool item. Employment, wearer, customer and wearer inventory must
	 * all exist and be active, else a localized ServerArchipelException is thrown. It then sets
	 * sequence number, employment, inventory and modifications, raises the inventory's circulation
	 * count by one, creates a dispenser transaction when the employment has a dispenser and
	 * applies the residual value rule.
	 */
	public void setValuesForUniqueItemNonPoolFromRagged(Transaction trans, Date today, boolean hasResidualValueHistory, int cogRuleReissuedRaggedItem, RaggedItem rag, UniqueItem ui, UniqueItemFixedInfo uif) throws ServerArchipelException {
		Customer customer = null;
		
		WearerEmployment we = getWearerEmploymentForRagged(trans, today, rag);
		pdCustomer.loadInfo(trans, we.getWearer().getCustomer());
		customer = we.getWearer().getCustomer();
		
		// The customer must be active and its inactive date must lie after today.
		if (customer.isActive() && ABSUtil.compareSQLDates(customer.getDateInactive(), today) > 0) {
		
			long wearerInventoryID = 0;
			WearerInventory wi;
			try {
				// Finds the WEARERINVENTORY_ID for employment, product and size; an exhausted
				// result set means no inventory exists.
				wearerInventoryID = HelperService.getIDByCode(trans, "WEARERINVENTORY", "WEARERINVENTORY_ID", "WEAREREMPLOYMENT_ID",
						  Long.valueOf(we.getID()), "PRODUCT_ID", Long.valueOf(rag.getProductLink().getID()), "SIZEDEFINITION_ID", 
					      Long.valueOf(rag.getSizeDefinitionLink().getID()));
			} catch (ExhaustedResultSetException e) {
				ServerArchipelException ex = new ServerArchipelException(res.getString("msgNoWearerInventory"), res.getString("msgNoWearerInventory"));
				throw ex;
			}
			
			wi = new WearerInventory(wearerInventoryID);
			pdWearerInventory.loadInfo(trans, wi);
			ui.setFinishingMethod(wi.getFinishingMethod());
			
			// check if wearer inventory is still active
			if (ABSUtil.compareSQLDates(wi.getDateInActive(), today) <= 0) {
				// An inactive date of today or earlier counts as inactive.
				ServerArchipelException ex = new ServerArchipelException(res.getString("msgWearerInventoryInactive"), res.getString("msgWearerInventoryInactive"));
				throw ex;
			}
			
			ProductListPerCustomer plpc = null;
			if (customer != null) {
				plpc = pdProductListPerCustomer.getProductListPerCustomerForUniqueItem(trans, today, ui, -1, false, true);
			}
		
			double replacementPrice = 0;
			long ragStatusID = AppServer.getInstance().getStatusID("UI", "40", session.getLocale());
			// createUniqueItemFromRagged gives every reissued item previous status 40, so in that
			// flow a replacement price is computed whenever a product list entry exists.
			boolean reissueRag = ui.getPrevStatus() != null && ui.getPrevStatus().getID() == ragStatusID; 
		
			if(reissueRag && plpc != null){
				try {
					replacementPrice = contractService.calculateActualReplacementPrice(trans, plpc, ui.getUniqueItemFixedInfo());
				} catch(Exception e){
					ExceptionHandlerServer.handle(e);
				}
			}
			
			((UniqueItemNonPool)ui).setGarmentSequenceNumber(scanService.getNextSequenceWI(trans, wearerInventoryID));
			((UniqueItemNonPool)ui).setWearerEmployment(we);
			((UniqueItemNonPool)ui).setFreeExtraGarment(false);
			((UniqueItemNonPool)ui).setWearerInventory(wi);
			
			setModifficationForRagged(trans, ui, wearerInventoryID);
		
			// update 'CircInventory' of 'WearerInventory'
			pdWearerInventory.updateColumn(trans, "WEARERINVENTORY", "CIRCINVENTORY", wearerInventoryID, Integer.valueOf(wi.getCircInventory() + 1), 2);
		
			if (we.getGarmentDispenser() != null) {
				createGDTransactionForRagged(trans, ui, uif, we, wi);
			}
			
			setResidualValueOnUniqueItemCreatedFromRagged(trans, hasResidualValueHistory, cogRuleReissuedRaggedItem, rag, ui, customer, replacementPrice);
		}
		else {
			ServerArchipelException ex = new ServerArchipelException(res.getString("msgCustomerNoActive"), res.getString("msgCustomerNoActive"));
			throw ex;
		}
	}

	
	// create a GD transaction
	public void createGDTransactionForRagged(Transaction trans, UniqueItem ui, UniqueItemFixedInfo uif, WearerEmployment we, WearerInventory wi) throws ServerArchipelException {
		// Loads dispenser, product, size and any quality grade first, then copies personalization,
		// pool dummy, secondary ID, ownership and the wearer's customer employee number into the
		// transaction before creating it with GD status 10.
		pdGarmentDispenser.loadInfo(trans, we.getGarmentDispenser()); 
		pdProduct.loadInfo(trans, ui.getProduct());
		pdSizeDefinition.loadInfo(trans, ui.getSizeDefinition());
		if (uif.getQualityGrade() != null) {
			pdQualityGrade.loadInfo(trans, uif.getQualityGrade());
		}
		
		long gdTransactionStatusID = AppServer.getInstance().getStatusID("GD", "10", session.getLocale());
		
		GDTransaction gdTransaction = ((UniqueItemNonPool) ui).makeGDTransactionForIssue(gdTransactionStatusID);
		gdTransaction.setPersonalizedItem(wi.isPersonalizedGarment());
		gdTransaction.setDummyForPool(we.getWearer().isDummyForPool());
		gdTransaction.setSecondaryID(ui.getSecondaryID());
		gdTransaction.setCustomerOwned(ui.isCustomerOwned());
		gdTransaction.setAdminNr(we.getWearer().getCustomerEmployeeNumber());
		pdGDTransaction.create(trans, gdTransaction);
	}

	// update 'UniqueItem_Modification' and the 'Sequence' from 'WearerInventory_Modification' 	
	public void setModifficationForRagged(Transaction trans, UniqueItem ui, long wearerInventoryID) throws ServerArchipelException {
		ArrayList modifications;
		
		// Each wearer inventory modification becomes a unique item modification with the same ID
		// and sequence number and db flag 'I'; with no modifications the item's list is left
		// unchanged.
		modifications = pdWearerInventory.loadAllModifications(trans, wearerInventoryID);
		
		if (modifications != null && modifications.size() > 0) { 
			Iterator it = modifications.iterator();			
			ArrayList allModif = new ArrayList();
		
			while (it.hasNext()) {
				WearerInventoryModification wim = (WearerInventoryModification) it.next(); 
				UniqueItemModification uim = new UniqueItemModification(wim.getID());
				uim.setSequenceNumber(wim.getSequenceNumber());
				uim.setDbFlag('I');
			
				allModif.add(uim);
			}
			ui.setAllUniqueItemModifications(allModif);
		}	
	}

	public WearerEmployment getWearerEmploymentForRagged(Transaction trans, Date today, RaggedItem rag) throws ServerArchipelException {
		// Throws the localized no-employment error when the employment row is missing, and the
		// wearer-inactive error when the wearer's inactive date is today or earlier.
		WearerEmployment we = new WearerEmployment(rag.getWearerEmploymentLink().getID());
		try {
			pdWearerEmployment.loadInfo(trans, we);
		} catch (NoDataFoundException e) {
			ServerArchipelException ex = new ServerArchipelException(res.getString("msgNoWearerEmployment"), res.getString("msgNoWearerEmployment"));
			throw ex;
		}
		
		pdWearer.loadInfo(trans, we.getWearer());
		
		//check if wearer is still active
		if (ABSUtil.compareSQLDates(we.getWearer().getDateInactive(), today) <= 0) {
			ServerArchipelException ex = new ServerArchipelException(res.getString("msgWearerNoActive"), res.getString("msgWearerNoActive"));
			throw ex;
		}
		return we;
	}

	/**
	 * Sets ownership and residual value by rule. Rule 1 with the residual value not charged makes
	 * the item owned by the given customer and copies residual values. Rule 1 with it charged
	 * makes it owned by the rag's related customer, else the given one, without residual values.
	 * Rule 0 copies the rag's ownership, filling a missing related customer, and copies residual
	 * values; other rules change nothing.
	 */
	public void setResidualValueOnUniqueItemCreatedFromRagged(Transaction trans, boolean hasResidualValueHistory, int cogRuleReissuedRaggedItem, RaggedItem rag, UniqueItem ui, Customer customer, double replacementPrice) throws ServerArchipelException {
		ResidualValueHistory rvh = null;
		if (hasResidualValueHistory) {
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("UNIQUEITEM_LINK_ID", 1, Long.valueOf(ui.getID()), 9);
			ArrayList<ResidualValueHistory> list = pdResidualValueHistory.getCollection(trans, sc);
			
			if (list != null && list.size() > 0) {
				rvh = list.get(0);
			}
		}
		
		// Residual values come from the first history row when RESIDUALVALUEHISTORY is active and
		// one exists, otherwise from the rag.
		if (cogRuleReissuedRaggedItem == 1) {
			if (rag.getResValueCharged() == 0) {
				ui.setCustomerOwned(true);
				ui.setRelatedCustomer(customer);
				if (!hasResidualValueHistory) {
					ui.setResidualValue((long) rag.getResidualValuePercentage());
					ui.setReplacementPrice(replacementPrice);
					ui.setResidualValueAmount(rag.getResidualValue());
				}
				else {
					if (rvh != null) {
						ui.setResidualValue((long) rvh.getResidualValuePercentage());
						ui.setReplacementPrice(rvh.getReplacementPrice());
						// Amount = percentage x replacement price / 100; 40% of 50.00 gives 20.00.
						ui.setResidualValueAmount(rvh.getResidualValuePercentage() * rvh.getReplacementPrice() / 100.0);
					}
					else {
						ui.setResidualValue((long) rag.getResidualValuePercentage());
						ui.setReplacementPrice(replacementPrice);
						ui.setResidualValueAmount(rag.getResidualValue());
					}
				}
			}
			else if (rag.getResValueCharged() == 1) {
				if (rag.getRelatedCustomerLink() != null) {
					ui.setCustomerOwned(true);
					ui.setRelatedCustomer(rag.getRelatedCustomer());
				}
				else {
					ui.setCustomerOwned(true);
					ui.setRelatedCustomer(customer);	// Assign WI customer						
				}
			}
		}
		else if (cogRuleReissuedRaggedItem == 0) {
			ui.setCustomerOwned(rag.isCustomerOwned());
			ui.setRelatedCustomer(rag.getRelatedCustomer());
			
			if (rag.isCustomerOwned() && rag.getRelatedCustomer() == null) {
				ui.setRelatedCustomer(customer);
			}
			
			if (!hasResidualValueHistory) {
				ui.setResidualValue((long) rag.getResidualValuePercentage());
				ui.setReplacementPrice(replacementPrice);
				ui.setResidualValueAmount(rag.getResidualValue());
			}
			else {
				if (rvh != null) {
					ui.setResidualValue((long) rvh.getResidualValuePercentage());
					ui.setReplacementPrice(rvh.getReplacementPrice());
					ui.setResidualValueAmount(rvh.getResidualValuePercentage() * rvh.getReplacementPrice() / 100.0);
				}
				else {
					ui.setResidualValue((long) rag.getResidualValuePercentage());
					ui.setReplacementPrice(replacementPrice);
					ui.setResidualValueAmount(rag.getResidualValue());
				}
			}
		}
	}

	
	/**
	 * Pool type unless the rag's pool flag is 2; status 20 after 40, stay (1, 30) after (1, 20),
	 * timestamps now, and counts and product data from the rag. Pool item is set to 2 here, and
	 * createUniqueItemFromRag corrects it for pool rags.
	 */
	public UniqueItem createUniqueItemFromRagged(Timestamp timestamp, Date today, RaggedItem rag) throws ServerArchipelException {
		UniqueItem ui;
		
		if (rag.getPoolItem() != 2)
			ui = new UniqueItemPool(-1L);
		else
			ui = new UniqueItemNonPool();

		ui.setBusinessUnit(rag.getBusinessUnit());
		ui.setPrimaryID(rag.getPrimaryID());
		ui.setIdCodeSequenceNumber(1);
		ui.setStatus(new Status(AppServer.getInstance().getStatusID("UI", "20", session.getLocale())));
		ui.setPrevStatus(new Status(AppServer.getInstance().getStatusID("UI", "40", session.getLocale())));
		ui.setStatusChangeDate(timestamp);
		ui.setStay(new Stay(AppServer.getInstance().getStayID(1, 30, session.getLocale())));
		ui.setPrevStay(new Stay(AppServer.getInstance().getStayID(1, 20, session.getLocale())));
		ui.setStayChangeDate(timestamp);
		ui.setPlannedDeliveryDate(null);
		ui.setLastInScanDate(timestamp);
		ui.setLastScanDate(timestamp);
		ui.setItemInfoUpdateDate(today);
		ui.setProduct(new Product(rag.getProductLink().getID()));
		ui.setSizeDefinition(new SizeDefinition(rag.getSizeDefinitionLink().getID()));
		ui.setFinishingMethod(rag.getFinishingMethod());
		ui.setPoolItem(2);
		ui.setWashesTotal(rag.getWashesTotal());
		ui.setRepairsTotal(rag.getRepairsTotal());
		ui.setRewashTotal(rag.getRewashTotal());
		ui.setLastWearerEmploymentLink(rag.getLastWearerEmploymentLink());
		return ui;
	}

	public UniqueItemFixedInfo createUniqueItemFixedInfoFromRagged(Transaction trans, Date today, RaggedItem rag) throws ServerArchipelException {
		// Copies the rag's purchase, issue, stock and price history into new fixed info, ends full
		// rent today and loads the supplier before attaching it.
		UniqueItemFixedInfo uif = new UniqueItemFixedInfo();
		uif.setPurchaseDate(rag.getPurchaseDate());
		uif.setLastOnStockDate(rag.getLastOnStockDate());
		uif.setFirstIssueDate(rag.getFirstIssueDate());
		uif.setLastIssueDate(rag.getLastIssueDate());
		uif.setNumberOfIssues(rag.getNumberOfIssues());
		uif.setEndDateFullRent(today);
		uif.setQualityGrade(rag.getQualityGrade());
		// Days before the last issue = the rag's total days in circulation minus the days from
		// last issue to rag time; 120 and 30 give 90, and a negative result becomes 0.
		uif.setDaysInCircPrevIssue(rag.getDaysInCirculation() - ABSUtil.getDaysBetween(rag.getLastIssueDate(), new Date(rag.getRagTimestamp().getTime())));
		if (uif.getDaysInCircPrevIssue() < 0) {
			uif.setDaysInCircPrevIssue(0);
		}
		uif.setDaysInStockPrevious(rag.getDaysInStock());
		pdSupplier.loadInfo(trans,rag.getSupplier());
		uif.setSupplier(rag.getSupplier());
		uif.setPurchasePrice(rag.getPurchasePrice());
		uif.setCurrency(rag.getCurrency());
		uif.setReasonCode(rag.getReasonCode());
		uif.setPurchaseOrderLine(rag.getPurchaseOrderLine());
		uif.setSupplierDelNoteNumber(rag.getSupplierDelNoteNumber());
		uif.setHistReplacementPriceFirstUse(rag.getHistReplacementPriceFirstUse());
		uif.setHistReplacementPriceLastUse(rag.getHistReplacementPriceLastUse());
		return uif;
	}

	protected int getAllowRepairScan() throws ServerArchipelException {
		int allowRepairScan = 0;
		try {
			// ALLOWREPAIRSCAN for the process or session plant; 0 on a handled failure.
			allowRepairScan = AppServer.getInstance().getIntSettingValue(plantProcess == null ? session.getCurrentBusinessUnit().getPlant() : plantProcess.getPlant(), "ALLOWREPAIRSCAN");
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex, res.getString("Scanning"),res.getString("Error_getting1")+" "+"ALLOWREPAIRSCAN" +" "+res.getString("systemsetting_"), false, true, session, null);
		}
		return allowRepairScan;
	}

	
	// provide a wrapper for the full version
	public void updateUIEmblems(Transaction trans, ArrayList uniqueItemEmblems, UniqueItem uniqueItem,
			Product product, IssueHistory issueHistory, Customer customer, DistributionPoint distributionPoint,
			WearerEmployment wearerEmployment, ReasonCode reasonCode, int status, int qtyToIssue, int qtyIssued,
			long workOrderLineID) throws ServerArchipelException {

		// Calls the full form with fromIssueSalesItem false.
		updateUIEmblems(trans, uniqueItemEmblems, uniqueItem, product, issueHistory, customer, distributionPoint,
				wearerEmployment, reasonCode, status, qtyToIssue, qtyIssued, workOrderLineID, false);
		
	}

  /**
   * Update the emblems (UniqueItemEmblem) for this unique item.
   *
   * @param trans           Transaction
   * @param uniqueItemEmblems List of UniqueItemEmblem-objects
   * @param uniqueItem      UniqueItem: can be null
   * @param product         Product: can be null
   * @param issueHistory    IssueHistory: can be null
   * @param customer        Customer
   * @param distributionPoint DistributionPoint
   * @param wearerEmployment   WearerEmployment
   * @param reasonCode      ReasonCode
   * @param status          Status
   * @param qtyToIssue      quantity to issue
   * @param qtyIssued       quantity issued
   * @param workOrderLineID workOrderLineID
   * @param fromIssueSalesItem fromIssueSalesItem
   * @throws ServerArchipelException
   */
  public void updateUIEmblems(Transaction trans, ArrayList uniqueItemEmblems, UniqueItem uniqueItem, Product product, IssueHistory issueHistory, Customer customer, DistributionPoint distributionPoint, WearerEmployment wearerEmployment, ReasonCode reasonCode, int status, int qtyToIssue, int qtyIssued, long workOrderLineID, boolean fromIssueSalesItem) throws ServerArchipelException {
    // A null list means nothing to update.
    if (uniqueItemEmblems == null)
      return;

    Iterator it;
    EmblemHistory embHistory;
    Flag missingEmblemFlag;

    //get the transaction type ID
    long transactionID = AppServer.getInstance().getTransactionTypeID(workOrderLineID > 0 ? "22" : "23", session.getLocale());
    // Type 22 with a work order line and 23 without it; sales-item issues with a work order line
    // use type 50 instead.
    if (fromIssueSalesItem && workOrderLineID > 0) {
      transactionID = AppServer.getInstance().getTransactionTypeID("50", session.getLocale());
    }
    missingEmblemFlag = null;
    // Reservation helper for the process or session plant, used to release work order line emblem
    // reservations below.
    ReserveProductSizeGradeOnStock reservePSGOnStock = new ReserveProductSizeGradeOnStock(session, plantProcess == null ? session.getCurrentBusinessUnit().getPlant() : plantProcess.getPlant());
    UniqueItemEmblem uie;
    // Both settings are read once before the loop: STORENONUNIQUEPERLOCATION chooses per-location
    // stock and EMBLEMSONSALESNOTE 1 enables sales history rows.
    boolean storeNonUniquePerLocation = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "STORENONUNIQUEPERLOCATION");
    int settingEmblemsOnSalesNote = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "EMBLEMSONSALESNOTE");

    //flag for checking the amount of emblems
    //if all emblems are possessed by the wearer concerning, the Missing emblem flag will be removed
    //if only one is missing, it will remain
    boolean allDone = true;
    for (it = uniqueItemEmblems.iterator(); it.hasNext();) {
      //role through all emblems of the unique item
      uie = (UniqueItemEmblem) it.next();
      embHistory = null;
      if (uniqueItem != null) {
        //link the UI to the emblem
        uie.setUniqueItemLink(new UniqueItemLink(uniqueItem.getID()));
        if (uie.getEmblemTemplateLine() != null) {
          pdEmblemTemplateLine.loadInfo(trans, uie.getEmblemTemplateLine());
          if (uie.getEmblemTemplateLine().getPlacement() != null) {
            uie.setPlacement(uie.getEmblemTemplateLine().getPlacement());
          }
        }
      }
      //check if this emblem is passed
      if (uie.getRequestedQty() > uie.getQuantity() + uie.getAttachedBeforeQty()) {
        allDone = false;
      }
      //limit the quantity to the quantity per garment of the wearer's emblem template
      long qty = uie.getQuantity();
      if (uniqueItem instanceof UniqueItemNonPool) {
        // qtyDefault stays -1, meaning no limit, when no template line has the same emblem type;
        // an empty emblem list makes the template load first.
        int qtyDefault = -1;
        ArrayList ar = ((UniqueItemNonPool) uniqueItem).getWearerInventory() != null && ((UniqueItemNonPool) uniqueItem).getWearerInventory().getEmblemTemplate() != null ? ((UniqueItemNonPool) uniqueItem).getWearerInventory().getEmblemTemplate().getAllEmblems() : null;
        if ((ar == null || ar.size() == 0) && ((UniqueItemNonPool) uniqueItem).getWearerInventory() != null) {
          pdEmblemTemplate.loadInfo(trans, ((UniqueItemNonPool) uniqueItem).getWearerInventory().getEmblemTemplate());
          pdEmblemTemplate.loadDetails(trans, ((UniqueItemNonPool) uniqueItem).getWearerInventory().getEmblemTemplate());
          if (((UniqueItemNonPool) uniqueItem).getWearerInventory().getEmblemTemplate() != null) {
            ar = ((UniqueItemNonPool) uniqueItem).getWearerInventory().getEmblemTemplate().getAllEmblems();
          }
        }
        if (ar != null && ar.size() > 0) {
          for (Iterator ite = ar.iterator(); ite.hasNext();) {
            EmblemTemplateLine e = (EmblemTemplateLine) ite.next();
            if (e.getEmblemType() == uie.getEmblemType()) {
              qtyDefault = e.getQtyPerGarment();
              break;
            }
          }
        }
        // 3 requested with a limit of 2 gives 2, and a limit of 0 gives 0.
        if (qty > qtyDefault && qtyDefault > -1) {
          qty = qtyDefault;
        }
      }
      // Without emblem product the loop runs qty times: each pass creates the emblem while its ID
      // is -1, otherwise reloads it, sets its quantity to attached-before plus qty and stores it,
      // or removes it at 0.
      if (uie.getProduct() == null) {
        //loop the quantity to store the number of emblems
        for (int i = 0; i < qty; i++) {
          //create or store the emblem for this unique item
          if (uie.getID() == -1) {
            initializerEmbroideryLettering(uie, uie.getEmblemTemplateLine());
            pdUniqueItemEmblem.create(trans, uie);
          } else {
            //it has an ID: reload
            pdUniqueItemEmblem.loadInfo(trans, uie);
            initializerEmbroideryLettering(uie, uie.getEmblemTemplateLine());
            uie.setQuantity(uie.getAttachedBeforeQty() + qty);
            if (uie.getQuantity() == 0) {
              //quantity is 0: delete this emblem for this unique item
              pdUniqueItemEmblem.remove(trans, uie.getID());
            } else {
              pdUniqueItemEmblem.storeInfo(trans, uie);
            }
          }
        }
      } else {
        // With an emblem product each pass writes quantity 1; a new emblem gets its ID reset to -1
        // after create, so the next pass creates another row.
        for (int i = 0; i < qty; i++) {
          //create or store the emblem for this unique item
          uie.setQuantity(1);
          if (uie.getID() == -1) {
            initializerEmbroideryLettering(uie, uie.getEmblemTemplateLine());
            pdUniqueItemEmblem.create(trans, uie);
            uie.setID(-1);
          } else {
            initializerEmbroideryLettering(uie, uie.getEmblemTemplateLine());
            pdUniqueItemEmblem.storeInfo(trans, uie);
          }
        }
      }
      // The limited qty is put back on the emblem for the stock and history steps below.
      uie.setQuantity(qty);
      // Emblems with neither return stock room nor location are treated as not taken from stock.
      if (uie.getReturnStockRoom() == null && uie.getStockRoomLocation() == null) {
        uie.setFromStock(false);
      }
      //if product is recoding the passive stock, then update the stock
      if (uie.getProduct() != null && uie.getProduct().isRecordPassiveStock() && uie.isFromStock()) {
        ArrayList stockRooms = new ArrayList();
        // Only the return stock room when stock is kept per location and one is given, else every
        // stock room servicing the current business unit for emblems.
        if (storeNonUniquePerLocation && uie.getReturnStockRoom() != null) {
          stockRooms.add(uie.getReturnStockRoom());
        } else {
          stockRooms = pdStockRoomServicingBU.loadAllForEmblems(trans, session.getCurrentBusinessUnit().getID());
        }
        //it should be the highest quality grade: priority 1
        SelectionCriteria sc = new SelectionCriteria();
        // Stock is taken only from the grade with priority 1; without such a grade the issue
        // fails.
        sc.addCondition("priority", 1, Long.valueOf(1L), 9);
        ArrayList qualityGrades = pdQualityGrade.getCollection(trans, sc);
        long qualityGradeID = -1;
        if (qualityGrades != null && qualityGrades.size() > 0) {
          qualityGradeID = ((QualityGrade) qualityGrades.get(0)).getID();
        } else {
          throw new ServerArchipelException("No quality grade with priority 1 !!!");
        }

        if (stockRooms == null || stockRooms.size() <= 0) {
          //no stock room to take the emblems from
          String msg = res.getString("msgIssueNoEmblems") + " " + uie.getProduct().getCode() + " " + res.getString("msgIssueInStock");
          throw new ServerArchipelException(msg);
        }
        //now decrease the quantity individually to keep track of which stock rooms are used
        long rest = uie.getQuantity();
        long stockTransactionID;
        StockReservationPerGrade srg;
        StockRoom stockRoom;
        StockRoomLocation srl;
        long qtyNonUnique;
        // Takes stock from rooms in order until rest is 0: a room holding less than rest is
        // emptied, the next gives the remainder. Rest 5 with rooms holding 3 and 4 takes 3, then
        // 2, leaving 2. Each step writes an emblem history and a negative stock transaction;
        // running out of rooms with rest left throws.
        for (Iterator itSR = stockRooms.iterator(); rest > 0;) {
          //check if there are still stockrooms left
          if (itSR.hasNext()) {
            stockRoom = (StockRoom) itSR.next();
            //get the reservation for this stockroom + product + sizedef combination
            srg = (StockReservationPerGrade) pdStockReservationPerGrade.getStockReservationPerGrade(trans, stockRoom.getID(), uie.getProduct().getID(), uie.getSizeDefinition().getID(), false, -1, qualityGradeID);
            qtyNonUnique = srg.getQtyNonUnique();
            // With per-location storage the quantity at the emblem's location replaces the
            // reservation's total.
            if (srg != null && storeNonUniquePerLocation) {
              StockQuantity sq = new StockQuantity();
              sq.setStockReservationPerGrade(srg);
              if (uie.getStockRoomLocation() != null) {
                sq.setStockRoomLocation(uie.getStockRoomLocation());
                pdStockQuantity.loadInfo(trans, sq);
                qtyNonUnique = sq.getQtyNonUnique();
              }
            }

            //the quantity is not unique: decrease the quantity
            //check the new quantity
            stockTransactionID = -1;
            if (rest > qtyNonUnique) {
              //the complete qtyOnStock can be decreased
              embHistory = createEmblemHistory(trans, uniqueItem, customer, distributionPoint, wearerEmployment, uie, product, !fromIssueSalesItem ? issueHistory : null, status, qtyNonUnique, stockRoom, reasonCode);
              rest -= qtyNonUnique;
              //update the latest quantity
              if (!storeNonUniquePerLocation) {
                pdStockReservationPerGrade.updateQtyNONUnique(trans, srg.getID(), 0);
              } else {
                srl = uie.getStockRoomLocation();
                pdStockQuantity.existsStockQuantityPerLocation(trans, srl.getID(), srg.getID());
                pdStockQuantity.updateQtyNONUniqueSQ(trans, srg.getID(), 0, srl.getID(), false);
              }
              // The negative quantity books the emblems out of stock.
              stockTransactionID = stockRoomService.createOrStoreStockTransaction(trans, srg.getID(), reasonCode.getID(), -1 * qtyNonUnique, false, transactionID);
              if (workOrderLineID > 0) {
                stockRoomService.createOrStoreWorkOrderStockTransaction(trans, stockTransactionID, workOrderLineID, -1 * qtyNonUnique);
              }
            } else {
              //the remaining quantity can be taken from this stockroom
              embHistory = createEmblemHistory(trans, uniqueItem, customer, distributionPoint, wearerEmployment, uie, product, !fromIssueSalesItem ? issueHistory : null, status, rest, stockRoom, reasonCode);
              //update the latest quantity
              if (!storeNonUniquePerLocation) {
                pdStockReservationPerGrade.updateQtyNONUnique(trans, srg.getID(), (int) (qtyNonUnique - rest));
              } else {
                srl = uie.getStockRoomLocation();
                pdStockQuantity.existsStockQuantityPerLocation(trans, srl.getID(), srg.getID());
                pdStockQuantity.updateQtyNONUniqueSQ(trans, srg.getID(), (int) (qtyNonUnique - rest), srl.getID(), false);
              }
              long time = System.currentTimeMillis();
              stockTransactionID = stockRoomService.createOrStoreStockTransaction(trans, srg.getID(), reasonCode.getID(), -rest, false, transactionID, false, new Date(time), new Timestamp(time), storeNonUniquePerLocation ? uie.getStockRoomLocation().getID(): -1L, -1L);
              if (workOrderLineID > 0) {
                stockRoomService.createOrStoreWorkOrderStockTransaction(trans, stockTransactionID, workOrderLineID, -rest);
              }
              rest = 0;
            }
            //link the stocktransaction to the emblemhistory
            pdStockTransaction.updateStockTransaction(trans, stockTransactionID, workOrderLineID > 0 ? ABSUtil.toLong("100122", -1L) : transactionID, srg.getID(), workOrderLineID > 0 ? pdWorkOrderLine.getParentWONumber(trans, workOrderLineID) : -999L, 3);

          } else {
            //no stockroom left: fail if a quantity remains
            if (rest > 0) {
              String msg = res.getString("msgIssueNoEmblems") + " " + uie.getProduct().getCode() + " " + res.getString("msgIssueInStock");
              throw new ServerArchipelException(msg);
            }
          }
        }
      } else {
        // Emblems not taken from passive stock get one history row for the whole quantity and no
        // stock room.
        embHistory = createEmblemHistory(trans, uniqueItem, customer, distributionPoint, wearerEmployment, uie, product, !fromIssueSalesItem ? issueHistory : null, status, uie.getQuantity(), null, reasonCode);
      }

      //if the emblem is linked to a work order line emblem, update its reservation and issued quantity
      if (uie.getWOEmblemLineID() != -999L) {
        // Releases the open reservation of passive-stock products and adds the issued quantity; 5
        // requested and 2 issued leave 3 to release.
        WorkOrderLineEmblem wole = new WorkOrderLineEmblem(uie.getWOEmblemLineID());
        pdWorkOrderLineEmblem.loadInfo(trans, wole);
        int qtyToIssueEmbl = wole.getQtyRequested() - wole.getQtyIssued();
        if (uie.getProduct() != null && uie.getProduct().isRecordPassiveStock()) {
          reservePSGOnStock.decreaseWorkOrderLineEmblemReservation(trans, uie.getWOEmblemLineID(), qtyToIssueEmbl, qtyIssued);
        }
        //add the issued quantity
        wole.setQtyIssued(wole.getQtyIssued() + (int) uie.getQuantity());
        //store the wole
        pdWorkOrderLineEmblem.storeInfo(trans, wole);
      }
      // Sales history needs the setting at 1, an issue history, a product from the work order
      // emblem or the template line, and one of the three cases below.
      if (settingEmblemsOnSalesNote == 1 && issueHistory != null) {
        WorkOrderLineEmblem wole = null;
        Product workorderLineEmblemProd = null;
        SizeDefinition workorderLineEmblemSizeDef = null;
        if (uie.getWOEmblemLineID() != -999L) {
          wole = new WorkOrderLineEmblem(uie.getWOEmblemLineID());
          pdWorkOrderLineEmblem.loadInfo(trans, wole);
          workorderLineEmblemProd = wole.getProduct();
          workorderLineEmblemSizeDef = wole.getSizeDefinition();
        }
        Date today = new Date(System.currentTimeMillis());
        boolean isAutomaticSales = pdProductListPerCustomer.isAutomaticSales(trans, customer.getID(), issueHistory.getProduct().getID(), issueHistory.getSizeDefinition().getID(), today);
        int origin = 0;
        if (wole != null && wole.getWorkOrderLine() != null) {
          //null pointer security
          origin = pdWorkOrderLine.getParentOrigin(trans, wole.getWorkOrderLine().getID());
        }
        if ((workorderLineEmblemProd != null && workorderLineEmblemSizeDef != null
                || uie.getEmblemTemplateLine().getProduct() != null)
                && (
                // case A : the parent work order has origin 6
                origin == 6
                // case B : the reason code has inventory trigger 9
                        || (reasonCode.getInventoryTrigger() == 9)
                // case C : automatic sales on the customer - product - sizedef combination
                        || isAutomaticSales
        )) {
          //the sales type emblem
          GarmentSalesHistory gsh = new GarmentSalesHistory();
          gsh.setProcessBusinessUnit(session.getCurrentBusinessUnit());
          // The invoice business unit is looked up for the customer and the issued product, not
          // for the emblem product.
          gsh.setInvoiceBusinessUnit(pdProduct.getInvoiceBusinessUnit(trans, customer.getID(), issueHistory.getProduct().getID()));
          gsh.setCustomer(issueHistory.getCustomer());
          if (issueHistory.getDistributionPoint() != null) {
            gsh.setDepartment(issueHistory.getDistributionPoint().getDepartment());
          } else {
            gsh.setDepartment(issueHistory.getWearerEmployment().getDistributionPoint().getDepartment());
          }
          if (issueHistory.getDistributionPoint() != null) {
            gsh.setDistributionPoint(issueHistory.getDistributionPoint());
          } else {
            gsh.setDistributionPoint(issueHistory.getWearerEmployment().getDistributionPoint());
          }
          gsh.setWearerEmployment(issueHistory.getWearerEmployment());
          //use the emblem product on the sales note:
          //case a) work order line emblem: use its product
          //case b) otherwise: use the emblemtemplateline product
          if (workorderLineEmblemProd != null) {
            gsh.setProduct(workorderLineEmblemProd);
          } else {
            gsh.setProduct(uie.getEmblemTemplateLine().getProduct());
          }
          if (workorderLineEmblemSizeDef != null) {
            gsh.setSizeDefinition(workorderLineEmblemSizeDef);
          } else {
            gsh.setSizeDefinition(uie.getEmblemTemplateLine().getSizeDefinition());
          }
          gsh.setQualityGrade(pdQualityGrade.getQualityGradeForHighPriority(trans, true, false));
          gsh.setUniqueItem(uniqueItem);
          gsh.setInvoiceHeader(null);
          gsh.setSalesdate(new Timestamp(System.currentTimeMillis()));
          gsh.setCustomerRelated(false);
          gsh.setResValPercentage(0);
          // Origin 6 takes the work order emblem's price with status 1; otherwise price 0 and, for
          // reasons that charge emblems, the issue history's status.
          if (origin == 6) {
            //case a
            gsh.setSalesPrice(wole.getSalesPrice());
            gsh.setStatus(1);
          } else {
            //case b
            gsh.setSalesPrice(0);
            //check the charge emblem flag - if flag is positive use the trigger status (issuehistory)
            gsh.setStatus(reasonCode.isChargeEmblem() ? issueHistory.getIssueStatus() : 1);
          }
          gsh.setYear(ABSUtil.getYearNumber(today));
          gsh.setWeek(ABSUtil.getWeekNumber(today));
          gsh.setDay(ABSUtil.getABSDayOfWeek(today));
          gsh.setCurrency(customer.getCurrency());
          //qty is the uie.getQuantity()
          int quantity = (int) uie.getQuantity();
          gsh.setQuantity(quantity);
          if (uniqueItem != null) {
            gsh.setPrimaryID(uniqueItem.getPrimaryID());
          }
          // Amount = quantity x price, rounded to the currency's invoice decimals, or 0 without a
          // priced work order emblem; 2 x 4.95 gives 9.90.
          if (wole != null && wole.getSalesPrice() != 0) {
            //round off to the currency decimals
            gsh.setAmount(ABSUtil.round(quantity * wole.getSalesPrice(), customer.getCurrency().getInvoiceAmountDecimals()));
          } else {
            gsh.setAmount(0);
          }
          gsh.setStockRoom(uie.getReturnStockRoom());
          gsh.setReasonCode(reasonCode);
          if (wole != null && wole.getWorkOrderLine() != null) {
            gsh.setDiscountPercentage(wole.getWorkOrderLine().getDiscount());
          }
          gsh.setWorkOrderLineEmblem(wole);
          pdGarmentSalesHistory.create(trans, gsh);
          // Links the last history row written for this emblem to the new sales row.
          embHistory.setGarmentSalesHistory(gsh);
          pdEmblemHistory.store(trans, embHistory);
        }
      }
      //if all emblems are back and the uniqueItem is not null, then remove the flag
      if (allDone && uniqueItem != null) {
        // allDone is cumulative over the loop, so once one emblem falls short the missing-emblem
        // flag is kept for every later emblem too.
        missingEmblemFlag = null;
        try {
          //auto flag 11: missing emblem
          missingEmblemFlag = AppServer.getInstance().getAutoFlag(trans, 11, (session != null && session.getCurrentBusinessUnit() != null && session.getCurrentBusinessUnit().getPlant() != null ? session.getCurrentBusinessUnit().getPlant().getID() : -1L));
        } catch (Exception e) {
          ExceptionHandlerServer.handle(e);
        }
        if (missingEmblemFlag != null) {
          //check quickly whether the unique item has this flag
          UniqueItemFlag uif = pdUniqueItemFlag.getUniqueItemFlag(trans, uniqueItem.getID(), missingEmblemFlag.getID());
          if (uif != null) {
            pdUniqueItemFlag.remove(trans, uniqueItem.getID(), uif.getID());
          }
        }
      }
    }
  }

	private void initializerEmbroideryLettering(UniqueItemEmblem uie, EmblemTemplateLine etl) {
		// Copies the three lettering lines only when the template line uses embroidery lettering;
		// otherwise the emblem keeps its own values.
		if (uie != null && etl != null && etl.isEmbroideryLettering()) {
			uie.setEmbroideryLettering(etl.isEmbroideryLettering());
			uie.setEmbroideryLetteringLine1(etl.getEmbroideryLetteringLine1());
			uie.setEmbroideryLetteringLine2(etl.getEmbroideryLetteringLine2());
			uie.setEmbroideryLetteringLine3(etl.getEmbroideryLetteringLine3());
		}
	}

	public boolean isFirstIssuePerEmployment(Transaction trans,
			long wearerEmploymentID) throws ServerArchipelException {
		try{
		// Any ServerArchipelException from the lookup, or an ID of zero or less, counts as first
		// issue.
		long issueID=HelperService.getIDByCode(trans,
				"ISSUEHISTORY",
				"WEAREREMPLOYMENT_LINK_ID",
				"ISSUEHISTORY_ID",
				Long.valueOf(wearerEmploymentID));
			if(issueID<=0){
				return true;			
			}else{
				return false;
			}			
		}catch(ServerArchipelException ex){
			return true;
		}
	}

	protected double getInscanMaxBatchWeight() throws ServerArchipelException
	{
		try
		{
			// Float setting widened to double; 0.0 on a handled failure.
			return AppServer.getInstance().getFloatSettingValue(plantProcess == null ? session.getCurrentBusinessUnit().getPlant() : plantProcess.getPlant() , "INSCANMAXBATCHWEIGHT").floatValue();
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.handle(ex,
					res.getString("Scanning"),	res.getString("Error_getting1") + " " + "INSCANMAXBATCHWEIGHT" + " " + res.getString("systemsetting_"),
					false,true,session,null);
			return 0.0;
		}
	}

	public void setScanMode(int scanMode, String batchnumber,PersistentObject po) throws ServerArchipelException {
		// Only a GarmentBatch replaces currentGarmentBatch, so passing null keeps the previous
		// batch.
		this.scanMode=scanMode;
		this.batchnumber=batchnumber;
		if(po!=null && po instanceof GarmentBatch){
			this.currentGarmentBatch=(GarmentBatch)po;
		}
	}

	
	public GarmentBatch getCurrentGarmentBatch() {
		return currentGarmentBatch;
	}

	public String getSortStringForUI(UniqueItemNonPool uinp) throws ScanException	{
		Transaction trans = null;
		
		// sort key depends on the customer's garment batch sorting setting
		switch (uinp.getCustomer().getGarmentBatchSorting()) {
			case 0:
				return null;
			case 1:
				return ABSUtil.LeftPad(Long.toString(uinp.getWearerEmployment().getDistributionPoint().getDepartment().getNumber()), 24);
			case 2:
				return uinp.getWearerEmployment().getDeliveryPoint().getCode();
			case 3:
				if (uinp.getWearerEmployment().getLocker() == null) {
					// Mode 3 without a locker cannot build a key and throws a ScanException.
					throw new ScanException(res.getString("errorScanCannotBeProcessed_SortingCriteriaNotValid"));
				} else {
					if (uinp.getWearerEmployment().getLocker().getDeliveryPoint() != null) {
						try {
							// Borrows its own transaction only to load the locker's delivery
							// point; failures are logged and the key is built with whatever code
							// is present.
							trans = TransactionManager.getInstance().getTransaction(session);
							pdDeliveryPoint.loadInfo(trans, uinp.getWearerEmployment().getLocker().getDeliveryPoint());
						} catch (Exception e) {
							ExceptionHandlerServer.handleWithLogOnly(e, "");
						} finally {	
							if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
				}
			}

					// Delivery point A1, bank B and locker 12 give "A1    B     12    ", each part
					// six characters wide.
					return ABSUtil.RightPad(uinp.getWearerEmployment().getLocker().getDeliveryPoint() != null ? uinp.getWearerEmployment().getLocker().getDeliveryPoint().getCode() :"" , 6, ' ') +
					ABSUtil.RightPad(uinp.getWearerEmployment().getLocker().getBank(), 6, ' ') +
					ABSUtil.RightPad(uinp.getWearerEmployment().getLocker().getLocker(), 6, ' ');
				}
			case 4:
				return ABSUtil.LeftPad(Long.toString(uinp.getWearerEmployment().getWearer().getWearerNumber()), 24);
			case 5:
				return ABSUtil.RightPad(uinp.getProduct().getCode(), 12, ' ') + ABSUtil.RightPad(uinp.getSizeDefinition().getCode(), 12, ' ');
			case 6:
				return uinp.getProduct().getCode();
			case 7:
				return uinp.getSizeDefinition().getCode();
		}

		return null;
	}

	private String getSortStringFromDB(Transaction trans,long custID,long uiID,long rsID) throws ServerArchipelException
	{
		// Passes the SORTINGSUPPORT module flag along with customer, item and route stop IDs.
		return pdScan.getSortStringFromDB(trans,custID, uiID, rsID,hasSortingSupport);
	}

	public String determineSortString(Transaction trans, Customer customer, UniqueItem uniqueItem, RouteStop rs) throws ServerArchipelException
	{
		// The route stop must not be null; its ID is part of the lookup key.
		return getSortStringFromDB(trans, customer.getID(), uniqueItem.getID(),rs.getID());
	}

	protected void writeToLog(OutputStreamWriter log, String text) throws IOException	{
		// Appends CR LF and flushes; IO errors reach the caller.
		log.write(text + "\r\n");
		log.flush();
	}

	
	public int getWeeksLossGracePeriod() throws ServerArchipelException	{
		try	{
			// WEEKSLOSSGRACEPERIOD for the process or session plant; 0 on a handled failure.
			return AppServer.getInstance().getIntSettingValue(plantProcess == null ? session.getCurrentBusinessUnit().getPlant() : plantProcess.getPlant(), "WEEKSLOSSGRACEPERIOD");
		} catch(Exception ex) {
			ExceptionHandlerServer.handle(ex,
					res.getString("Scanning"),	res.getString("Error_getting1") + " " + "WEEKSLOSSGRACEPERIOD" + " " + res.getString("systemsetting_"),
					false,true,session,null);
			
			return 0;
		}
	}

	
	/**
	 * Credits qty returned items to a wearer inventory for today and returns the credit's ID.
	 * Unless the item is a free extra, the loss charge invoice line comes from the item's fixed
	 * info, else from the wearer inventory. An existing credit for today and that line is
	 * increased; otherwise a new credit is created.
	 */
	protected long createUpdateWearerInventoryCredit(Transaction trans,UniqueItem ui,WearerInventory wi,boolean freeExtraItem,int qty,int freeItems) throws ServerArchipelException {
		double amount = 0.0;
		// ID 0 means no invoice line; a failed reload resets it to 0 so the next source is tried.
		InvoiceLineProduct invLine=new InvoiceLineProduct(0);
		if (!freeExtraItem) {
			double invAmount = 0;
				if(ui!=null && ui.getUniqueItemFixedInfo().getLossChargeInvoiceLine()!=null && ui.getUniqueItemFixedInfo().getLossChargeInvoiceLine().getID()!=0L){
					invLine = ui.getUniqueItemFixedInfo().getLossChargeInvoiceLine();
					if(invLine.getID()>0){
						try{
						   invLine = (InvoiceLineProduct)billingService.getInvoiceLine(trans,invLine.getID());
						}catch(Exception ex){
							ExceptionHandlerServer.handleWithLogOnly(ex,ex.getMessage());
							invLine.setID(0);
						}
					 }
				}	
				if(invLine.getID()==0 &&  wi.getLossChargeInvoiceLine()!=null && wi.getLossChargeInvoiceLine().getID()!=0L){
					invLine=wi.getLossChargeInvoiceLine();
					try{
					   invLine = (InvoiceLineProduct)billingService.getInvoiceLine(trans,invLine.getID());
					}catch(Exception ex){
						ExceptionHandlerServer.handleWithLogOnly(ex,ex.getMessage());
						invLine.setID(0);
					}
				}
				if(invLine.getID()>0){
					if (invLine.getAdjustmentReason() != null) {
						invAmount = invLine.getAdjustmentAmount();
					} else {
						invAmount = invLine.getAmount();
					}
					// Credit = price x (qty - freeItems) / price factor; price 20, qty 3, 1 free
					// and factor 1 give 40.
					amount = invLine.getPrice()*(qty-freeItems)/invLine.getPriceFactor();
				}
		}
		WearerInventoryCredit wic = null;
		// Without an invoice line no existing credit is searched, so a new one is created each
		// time.
		if(invLine.getID()>0){
			wic = pdWearerInventoryCredit.getWearerInventoryCredit(trans,wi.getID(), new Date(System.currentTimeMillis()),invLine.getID());
		}
		if (wic != null) {
			wic.setQuantity(wic.getQuantity() + qty);
			wic.setAmount(wic.getAmount() + amount);
			pdWearerInventoryCredit.store(trans,wic);
		} else {
			wic = new WearerInventoryCredit();
			wic.setWearerInventoryID(wi.getID());
			wic.setQuantity(qty);
			wic.setAmount(amount);
			wic.setReturnDate(new Date(System.currentTimeMillis()));
			wic.setInvoiceHeader(null);
			if(invLine.getID()>0){
			    wic.setLossChargeInvoiceLine(invLine);
			}else{
				wic.setLossChargeInvoiceLine(null);
			}
			pdWearerInventoryCredit.create(trans,wic);
		}	
		return wic.getID();			
	}

	/**
	 * Walks colours in list order and marks the first unused one as used. It assigns that colour
	 * to the process list and returns it unless the workstation already has it, then keeps
	 * searching. Returns null when every colour is used or the lists were never loaded. A skipped
	 * colour stays marked used, and an exception moves on to the next colour.
	 */
	protected SortingColor getFirstFreeSortingColor(Transaction trans,PersistentObject po,boolean bCreateOrStore) {
		if (sortingColors == null) return null;
		Iterator it = sortingColors.iterator();
		while (it.hasNext()) {
			SortingColor sc = (SortingColor)it.next();
			if(!usedSortingColors.contains(sc)) {
					usedSortingColors.add(sc);
				try{
					((CustomerProcessList)po).setSortingcolor(sc);
					// bCreateOrStore is passed through to the existence check.
					if(pdCustomerProcessList.existsColorPerWorkstation(trans,po,bCreateOrStore)) continue;
					return sc;
				}catch(Exception e){}
			}
		}
		return null;
	}

	/**
	 * Reads the department's process list in its own transaction and maps its colour to the cached
	 * instance, or to null when absent. Without a colour, the first used colour is taken. A
	 * department without a process list keeps the previous lastSortingColor; errors are logged and
	 * give null.
	 */
	public SortingColor getLastSortingColor(Department dep) {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(session);
			CustomerProcessList cpl = pdCustomerProcessList.getCustomerProcessList(trans,dep.getID());

			if(cpl!=null)	{ 
				lastSortingColor = cpl.getSortingcolor();
				if(lastSortingColor!=null) {
					int index = sortingColors.indexOf(cpl.getSortingcolor());
		      // Relies on SortingColor equality; a colour no longer in the list resets the value
		      // to null.
		      if (index >= 0) lastSortingColor = sortingColors.get(index);
		      else lastSortingColor = null;
	      }
			}

      
      if(lastSortingColor==null && usedSortingColors!=null && usedSortingColors.size()>0) {
      	lastSortingColor= usedSortingColors.get(0);     	
      }      
      return lastSortingColor;
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error initializing scan procedures !");
		} 
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return null;
	}

	public SortingColor getLastSortingColor() {
		// Falls back to the first used colour, which synchronization sets to the last defined
		// colour.
		if(lastSortingColor==null && usedSortingColors!=null && usedSortingColors.size()>0) {
      	lastSortingColor= usedSortingColors.get(0);     	
      }      
		return lastSortingColor;
	}

	public void releaseColor(SortingColor color) {
		// Makes the colour available again to getFirstFreeSortingColor; usedSortingColors must
		// already be loaded.
		if(color != null)
		{
			usedSortingColors.remove(color);
		}
	}

	public void setPlantDepartmentID(long pdID) {
		// IDs of zero or less restore the plant department found during initialization.
		plantDepID = pdID;
		if (pdID <= 0) plantDepID = savPlantDepID;
	}

	public void removeUsedColor(SortingColor color) throws ServerArchipelException
	{
		if(color != null && usedSortingColors != null)
		{
			usedSortingColors.remove(color);
		}
	}

	public void createBatchJobContentAndCpl(Transaction trans,Department dep,Date date) throws ServerArchipelException {
		// Short form: no item, no date update, scan type -1 and no delivery scan.
		createBatchJobContentAndCpl(trans,dep,date,null,false,-1,null);
	}

	/**
	 * Adds a department to the session's current batch job. A batch job in status 3 throws
	 * msgErrBatchClosed, and the department's content is created with status 2 or set back to 2.
	 * An optional item takes the content's planned date and route data. The department's process
	 * list is created or linked with a free colour, and a batch job in status 1 moves to 2.
	 */
	public void createBatchJobContentAndCpl(Transaction trans,Department dep,Date date,UniqueItem uniqueItem,boolean updatePlannedDeliveryDate,int scanType,DeliveryScan deliveryScan) throws ServerArchipelException {
		boolean reactivate = false;
		BatchJobContent bjc = null;

		synchronizeSortingColorsForBatchJob(trans);

		if (session.getCurrentBatchJob() != null) {
			pdBatchJob.loadInfo(trans,session.getCurrentBatchJob());
			if (session.getCurrentBatchJob().getStatus() == 3) {
				throw new ServerArchipelException(res.getString("msgErrBatchClosed1"),res.getString("msgErrBatchClosed2"));
			}
		}
		// A content ID of 0 means the department has none yet; the created ID is written back to
		// the department.
		if(dep.getBatchJobContentID()==0) {
			bjc = new BatchJobContent();
			bjc.setBatchJob(session.getCurrentBatchJob());
			bjc.setDepartment(dep);
			bjc.setBulk(false);
			bjc.setPlannedDeliveryDate(date);
			bjc.setStatus(2);
			dep.setBatchJobContentID(pdBatchJobContent.create(trans,bjc));
		} else {
			bjc = new BatchJobContent(dep.getBatchJobContentID());
			pdBatchJobContent.loadInfo(trans,bjc);
			if(updatePlannedDeliveryDate) bjc.setPlannedDeliveryDate(date);
			// Contents in status 3 or 4 are brought back, so their process list gets a fresh
			// colour below.
			if (bjc.getStatus() == 3 || bjc.getStatus() == 4) {
				reactivate = true;
			}
			if (bjc.getStatus() != 2) {
				bjc.setStatus(2);
				pdBatchJobContent.store(trans,bjc);
			}
		}

		if (uniqueItem != null) {
			try {
				uniqueItem.setPlannedDeliveryDate(bjc.getPlannedDeliveryDate());
				
				Route route;
                // For scan type 22 with a non-pool item, the last out date becomes the planned
                // date and route and route control are looked up for the wearer's customer on that
                // drive day.
                if (scanType == 22 && uniqueItem  instanceof UniqueItemNonPool) {
                    Date plannedDate = bjc.getPlannedDeliveryDate();
                    int driveDay = ABSUtil.getABSDayOfWeek(plannedDate);
                    if (uniqueItem.getUniqueItemRoute() != null) {
                        uniqueItem.getUniqueItemRoute().setLastOutDate(plannedDate);
                    }
                    if ((((UniqueItemNonPool) uniqueItem).getWearerEmployment() != null)
                        && (((UniqueItemNonPool) uniqueItem).getWearerEmployment().getWearer() != null)
                        && (((UniqueItemNonPool) uniqueItem).getWearerEmployment().getWearer().getCustomer() != null)) {
                        long custId = ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getWearer().getCustomer().getID();
                        route = pdRoute.getRouteIDForOutscanSortBatch(trans, driveDay, custId, plannedDate);
                        if (route != null && uniqueItem.getUniqueItemRoute() != null) {
                            uniqueItem.getUniqueItemRoute().setLastOutRoute(route);
                        }
                        RouteControl routeControl = pdRouteControl.getRouteControlForOutscanSortBatch(trans, plannedDate, custId);
                        if (routeControl != null && deliveryScan != null) {
                            deliveryScan.setRouteControl(routeControl);
                        }
                        pdDeliveryScan.store(trans, deliveryScan);
                    }
                    

                }
                // Route scanning is considered only without a plant process.
                boolean scanByRoute = plantProcess == null ? isScanByRoute() : false ;
                
				if (scanByRoute) {
					route =	pdRoute.getRouteByCustomerAndDeliveryDate(trans,uniqueItem.getCustomer().getID(),uniqueItem.getPlannedDeliveryDate());
					if (uniqueItem.getUniqueItemRoute() != null || !pdUniqueItemRoute.existsUniqueItemRouteForUI(trans, uniqueItem.getUniqueItemRoute().getID())) {
						uniqueItem.getUniqueItemRoute().setPlannedOutRoute(route);
						uniqueItem.getUniqueItemRoute().setPlannedOutDate(uniqueItem.getPlannedDeliveryDate());
						pdUniqueItemRoute.store(trans,uniqueItem.getUniqueItemRoute());
					}
				}
				pdUniqueItem.storeInfo(trans,uniqueItem);
			} catch (Exception e) {
				// Failures in the item part go to the handler; when it returns, processing
				// continues with the process list.
				ExceptionHandlerServer.handle(e);
			}
		}

		CustomerProcessList cpl = pdCustomerProcessList.getCustomerProcessList(trans,dep.getID());


		// A new process list gets the workstation and the first free colour, and one detail line
		// links it to the content.
		if (cpl == null) {
			cpl = new CustomerProcessList();
			cpl.setWorkstation(session.getWorkstation());
			// Colours are resynchronized right before each assignment so colours taken by other
			// lists still in production are skipped.
			synchronizeSortingColorsForBatchJob(trans);
			cpl.setSortingcolor(getFirstFreeSortingColor(trans, cpl,true));
			cpl.setID(pdCustomerProcessList.create(trans,cpl));
			CustomerProcessListDetail cpld = new CustomerProcessListDetail();
			cpld.setCustomerProcessList(cpl);
			cpld.setBatchJobContent(new BatchJobContent(dep.getBatchJobContentID()));
			pdCustomerProcessListDetail.create(trans,cpld);
		} else {
			// An existing list gets a detail line for this content only if it has none yet.
			CustomerProcessListDetail cpld = pdCustomerProcessListDetail.getCustomerProcessListDetail(trans,cpl.getID(),bjc.getID());
			if (cpld == null) {
				cpld = new CustomerProcessListDetail();
				cpld.setCustomerProcessList(cpl);
				cpld.setBatchJobContent(new BatchJobContent(dep.getBatchJobContentID()));
				pdCustomerProcessListDetail.create(trans,cpld);
			}
			if (reactivate || cpl.getSortingcolor() == null) {
				synchronizeSortingColorsForBatchJob(trans);
				cpl.setSortingcolor(getFirstFreeSortingColor(trans, cpl,false));
				pdCustomerProcessList.store(trans,cpl);
			}
		}
		// Maps the list's colour to the cached instance; a colour outside sortingColors gives
		// null.
		int index = sortingColors.indexOf(cpl.getSortingcolor());
    if (index >= 0) lastSortingColor = sortingColors.get(index);
    else lastSortingColor = null;
    
    // Failures while moving the batch job from status 1 to 2 are only logged.
    if (session.getCurrentBatchJob() != null && session.getCurrentBatchJob().getStatus() == 1) {
      try {
        session.getCurrentBatchJob().setStatus(2);
        pdBatchJob.store(trans,session.getCurrentBatchJob());
      } catch (Exception e) {
        ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
      }
    }

	}

	public void createOptimaHistory(Transaction trans, Product product, double quantity, boolean increase) throws ServerArchipelException	{
		// No explicit plant department.
		createOptimaHistory(trans, product, quantity, increase, null);
	}

    /**
     * Adds or subtracts quantity / optima factor to today's optima history row of plant department
     * and workstation. The department is the given one, else the batch job's, else the
     * workstation's, else savPlantDepID when it is 0 or more. Sessions without workstation write
     * nothing, and a missing row is created only on increase.
     */
    public void createOptimaHistory(Transaction trans, Product product, double quantity, boolean increase, PlantDepartment plantDepartment) throws ServerArchipelException {
        // Factor 0 gives 0 instead of dividing; quantity 10 with factor 4 gives 2.5, rounded to
        // three decimals.
        double optimaFigure = (product.getOptimaFactor() == 0 ? 0 : ABSUtil.round(quantity / product.getOptimaFactor(),3));
        
 		OptimaHistory oh = new OptimaHistory();
 		
 		if(session.getCurrentBatchJob() == null && session.getWorkstation() == null) return; // system job?        		
 		
    		
        if(plantDepartment != null){
        		oh.setPlantDepartment(plantDepartment);
        }else{		
        	if(session.getCurrentBatchJob() != null){
        		oh.setPlantDepartment(session.getCurrentBatchJob().getPlantDepartment());
        	}else if(session.getWorkstation() != null){
        		oh.setPlantDepartment(session.getWorkstation().getPlantDepartment());
        	}
        	if(oh.getPlantDepartment() == null){
        		if(savPlantDepID > -1){
        			oh.setPlantDepartment(new PlantDepartment(savPlantDepID));
        		}else{
        			return; // system jobs have no plantDepartment
        		}
    		} 	
        }
		oh.setWorkstation(session.getWorkstation());
		if(oh.getWorkstation() == null) return; // workstation (for user) only important

        oh.setDeliveryDate(new Date(System.currentTimeMillis()));
		try {				    			
		    pdOptimaHistory.loadInfo(trans, oh, false);				    			
		    if(increase){
		    		oh.setQuantity(oh.getQuantity() + optimaFigure);
		    }else{
		    		oh.setQuantity(oh.getQuantity() - optimaFigure);
		    }
            pdOptimaHistory.store(trans, oh);
		} catch (NoDataFoundException e) {
            // A decrease for a day without a row is dropped.
            if (increase) {
                if (oh.getPlantDepartment() == null) {
                    return;
                }
                oh.setQuantity(optimaFigure);
                pdOptimaHistory.create(trans, oh);
            }
		}
    }

    /**
     * Fills the item's last outgoing route and date, loading its stored route row first or
     * clearing it if loading fails. DELIVERYDETERMINATION 0 walks the customer's delivery dates
     * until a route stop is found. Value 1, for non-pool items, uses the clean-route
     * determination, keeps planned and last-in fields of any stored row and resolves route and
     * stop numbers.
     */
    public void calculateOutgoingRoute(Transaction trans, UniqueItem uniqueItem) throws ServerArchipelException {
        UniqueItemRoute uir = new UniqueItemRoute(uniqueItem.getID());
        try {
            this.pdUniqueItemRoute.loadInfo(trans, uir, false);
            uniqueItem.setUniqueItemRoute(uir);
        } catch (Exception e) {
            uniqueItem.setUniqueItemRoute(null);
        }        
        
        int deliveryDetermination = this.getDeliveryDetermination();
        Date currentDate = new Date(System.currentTimeMillis());
        if (deliveryDetermination == 0) {
	        	Route outgoingRoute = null;
	        	Date routeDate = new Date(System.currentTimeMillis());
			try {
				
				// The wearer employment's delivery point narrows the stop search; without one, -1
				// is passed.
				DeliveryPoint delPoint = ( (UniqueItemNonPool)uniqueItem).getWearerEmployment().getDeliveryPoint();
				int count = 0;
				// A customer without any route stop skips the search, leaving the route null and
				// the date today.
				boolean hasStops = (pdRouteStop.getNoOfRouteStopsForCustomer(trans, uniqueItem.getCustomer().getID(), -1, (plantProcess == null ? uniqueItem.getBusinessUnit().getPlant().getID() : plantProcess.getPlant().getID())) != 0);
				// search up to one year ahead for a delivery date with a route stop
				for (DeliverySchemeProcedures deliverySchemeProcedures = new DeliverySchemeProcedures(); 
						 hasStops && count < 365 && outgoingRoute == null;
						 count++) {
					// Each pass asks for the next delivery date from routeDate; with no stop that
					// day the date moves on by one day before the next pass.
					routeDate = deliverySchemeProcedures.getNextDeliveryDate(trans, routeDate, uniqueItem.getCustomer().getID(), -1, 2, false);
					RouteStop routeStop = deliverySchemeProcedures.getRouteStopForCustomer(trans, routeDate, uniqueItem.getCustomer().getID(), (delPoint == null ? -1 : delPoint.getID()), (plantProcess == null ? uniqueItem.getBusinessUnit().getPlant() : plantProcess.getPlant()), 0);  
					if(routeStop != null){
						outgoingRoute = routeStop.getRoute();
						ArrayList rs = new ArrayList();
						rs.add(routeStop);
						outgoingRoute.setAllRouteStops(rs);
					}else{
						routeDate = ABSUtil.getDatePlusDays(routeDate, 1);
					}
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}				

	        // A route row with ID 0 is created in memory when none could be loaded.
	        if(uniqueItem.getUniqueItemRoute() == null){
				uir = new UniqueItemRoute(0);
	        	uniqueItem.setUniqueItemRoute(uir);
	        }
	        
	        uniqueItem.getUniqueItemRoute().setLastOutRoute(outgoingRoute);					
	        uniqueItem.getUniqueItemRoute().setLastOutDate(routeDate);
        }else if(deliveryDetermination == 1 && uniqueItem instanceof UniqueItemNonPool){
        		long plantID = uniqueItem.getBusinessUnit().getPlant().getID();
        		long customerId = uniqueItem.getCustomer().getID();
    			long delpointId = ((UniqueItemNonPool)uniqueItem).getWearerEmployment().getDeliveryPoint().getID();
    			long departmentId = uniqueItem.getDepartment().getID();
    			int typeOfMerch = uniqueItem.getProduct().getTypeOfMerchandise();
    			ProductListPerCustomer plpc = this.pdProductListPerCustomer.getProductListPerCustomerForUniqueItem(trans, currentDate, uniqueItem, -1, false, true);
    			// Retries without a date when nothing is valid today, and throws
    			// msgNoPLPCReturnToStock when there is still no entry.
    			if(plpc == null) plpc = this.pdProductListPerCustomer.getProductListPerCustomerForUniqueItem(trans, null, uniqueItem, -1, false, true);
    			if(plpc == null) throw new ServerArchipelException(res.getString("msgNoPLPCReturnToStock"));
    			long plpcId = plpc.getID();
    			long distributionpointId = uniqueItem.getDistributionPointID();
    			String addToLog = "N";    			
    			    			
                UniqueItemRoute uniqueitemroute = 
                        this.pdUniqueItemRoute.determineDeliveryDateRouteClean(
                                trans, 
                                plantID, 
                                customerId, 
                                delpointId, 
                                departmentId, 
                                typeOfMerch, 
                                currentDate, 
                                plpcId, 
                                distributionpointId, 
                                addToLog,
                                true);
    			
                long uirID = 0;
                try{
                		// 0 when the item has no stored route row or the lookup fails.
                		uirID = HelperService.getIDByCode(trans, "UNIQUEITEMROUTE", "UNIQUEITEM_ID", "UNIQUEITEM_ID", Long.valueOf(uniqueItem.getID()));
                }catch(Exception e){
                		uirID = 0;
                }
                // Planned and last-in fields come from the stored row, so only the last-out data
                // is taken from the new determination.
                if (uirID > 0) {
    			    UniqueItemRoute uir2 = new UniqueItemRoute(uirID);
    			    this.pdUniqueItemRoute.load(trans, uir2);
    			    uniqueitemroute.setPlannedRS(uir2.getPlannedRS());
                    uniqueitemroute.setPlannedRouteControl(uir2.getPlannedRouteControl());
                    uniqueitemroute.setPlannedOutRoute(uir2.getPlannedOutRoute());
                    uniqueitemroute.setPlannedOutRS(uir2.getPlannedOutRS());
                    uniqueitemroute.setPlannedOutRouteControl(uir2.getPlannedOutRouteControl());
                    uniqueitemroute.setPlannedOutStop(uir2.getPlannedOutStop());
                    uniqueitemroute.setPlannedOutDate(uir2.getPlannedOutDate());
                    uniqueitemroute.setLastInDate(uir2.getLastInDate());
                    uniqueitemroute.setLastInStop(uir2.getLastInStop());
                    uniqueitemroute.setLastInRoute(uir2.getLastInRoute());
                }
    			    			    			
                uniqueItem.setUniqueItemRoute(uniqueitemroute);				    			
                // An item with a stored row keeps its own ID as the row key.
                uniqueItem.getUniqueItemRoute().setID((uirID > 0 ? uniqueItem.getID() : uniqueItem.getUniqueItemRoute().getID()));

                uniqueItem.getUniqueItemRoute().setLastOutDate(uniqueitemroute.getLastOutDate());
                uniqueItem.getUniqueItemRoute().setLastOutRoute(uniqueitemroute.getLastOutRoute());
                uniqueItem.getUniqueItemRoute().setLastOutStop(uniqueitemroute.getLastOutStop());
                if(uniqueItem.getUniqueItemRoute().getLastOutRoute() != null){
                		try{
                			// The route number looked up by route ID fills the display number; a
                			// failure leaves it unset.
                			long lastOutRouteNumber = HelperService.getIDByCode(trans, "ROUTE", "ROUTE_ID", "ROUTENUMBER", Long.valueOf(uniqueItem.getUniqueItemRoute().getLastOutRoute().getID()));
                        uniqueItem.getUniqueItemRoute().getLastOutRoute().setRouteNumber((int)lastOutRouteNumber);    
                		}catch(ServerArchipelException e){}
                }
                                
                // A last out stop is wrapped in a single route stop on the route; otherwise the
                // planned out route stop, when present, is attached with its stop number.
                if(uniqueItem.getUniqueItemRoute().getLastOutStop() != null){
                    	long lastOutStop = HelperService.getIDByCode(trans, "STOP", "STOP_ID", "STOPNUMBER", Long.valueOf(uniqueItem.getUniqueItemRoute().getLastOutStop().getID()));
                    	uniqueItem.getUniqueItemRoute().getLastOutStop().setStopNumber((int)lastOutStop); 
                            
                    	RouteStop routeStop = new RouteStop();
                    	ArrayList rsList = new ArrayList();
                    	routeStop.setRoute(uniqueItem.getUniqueItemRoute().getLastOutRoute());
                    	routeStop.setStopID(uniqueItem.getUniqueItemRoute().getLastOutStop().getID());
                    	routeStop.setStopNumber(uniqueItem.getUniqueItemRoute().getLastOutStop().getStopNumber());
                    	rsList.add(routeStop);
                    	if(uniqueItem.getUniqueItemRoute().getLastOutRoute() != null){
                    		uniqueItem.getUniqueItemRoute().getLastOutRoute().setAllRouteStops(rsList);
                    	}
                    	
                 }else if(uniqueitemroute.getPlannedOutRS() != null && uniqueitemroute.getPlannedOutRS().getID() > 0){
                	 	if(uniqueItem.getUniqueItemRoute().getLastOutRoute() != null){
	                	 	long stopNr = HelperService.getIDByCode(trans, "ROUTESTOP", "ROUTESTOP_ID", "STOPNUMBER", Long.valueOf(uniqueitemroute.getPlannedOutRS().getID()));
	             			uniqueitemroute.getPlannedOutRS().setStopNumber((int)stopNr); 	                 			
	             			ArrayList rs = new ArrayList();
	                     rs.add(uniqueitemroute.getPlannedOutRS());
	                     uniqueItem.getUniqueItemRoute().getLastOutRoute().setAllRouteStops(rs);                    		 
                	 	}
                }                                          
        }		
    }

    protected boolean isStoreNonUniquePerLocation() throws ServerArchipelException {
        try {
            // STORENONUNIQUEPERLOCATION for the session plant; false on a handled failure.
            return AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(),
                            "STORENONUNIQUEPERLOCATION");
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, res.getString("Scanning"), res
                    .getString("Error_getting1")
                    + " "
                    + "STORENONUNIQUEPERLOCATION"
                    + " "
                    + res.getString("systemsetting_"), false, true, session, null);
            return false;
        }
    }

    /*
     * Sets the inscan date.
     */
    public void setInscanDate(Date inscanDate) {
        m_inscanDate = inscanDate;
    }

	/*
     * Builds the out-of-circulation history for a unique item, using the replacement price of the PLPC where available.
     */
    public OutOfCirculationHistory makeOutOfCirculationHistory(Session session, Transaction trans, UniqueItem uniqueitem, RagReason ragReason, double enteredPercentage,
            double calculatedPercentage, int normLifeTime, GenericPrice price, SizeDefinition prevSize, boolean forRagBatch, boolean pool, double ragResidualValue,
            ProductListPerCustomer plpc, QualityGrade prevQuality) throws ServerArchipelException {
        // Builds an out-of-circulation history without storing it. Status is 5 for leased items;
        // otherwise 1 when neither reason code nor rag reason charges residual value, the item is
        // customer owned or the new-only grade rule applies, else 0. Process runs always get 1.
        // Any failure goes to the handler and null is returned.
        int settingOutOfCircHistOpn = 0;
        try {
            // OUTOFCIRCHISTORYTOPN 1 gives every history with a customer packing note -999; a
            // failed read counts as 0.
            settingOutOfCircHistOpn = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "OUTOFCIRCHISTORYTOPN");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, res.getString("Error_setting") + "OUTOFCIRCHISTORYTOPN");
            settingOutOfCircHistOpn = 0;
        }

        double replacementPrice = 0;
        ProductListPerCustomer plpc1 = null;
        // A passed entry is used directly; only without one is an entry looked up for today for
        // the item's customer.
        if(plpc == null && uniqueitem.getCustomer() != null){
        		plpc1 = scanService.getProductListPerCustomer(trans, uniqueitem.getCustomer().getID(), uniqueitem.getProduct().getID(), uniqueitem.getSizeDefinition()
                    .getID(), (uniqueitem.getFinishingMethod() != null ? uniqueitem.getFinishingMethod().getID() : -1), ABSUtil.fromDateToLong(new Date(System.currentTimeMillis())));
        }
        if (plpc1 != null) {
        		replacementPrice = contractService.calculateActualReplacementPrice(trans, plpc1, uniqueitem.getUniqueItemFixedInfo());
        } else if (plpc != null) {
        		replacementPrice = contractService.calculateActualReplacementPrice(trans, plpc, uniqueitem.getUniqueItemFixedInfo());
        }

        try {
            OutOfCirculationHistory history = null;
            // Without a process the history takes the user session; process runs have no user and
            // take the item's business unit and the plant's first workstation code.
            if (plantProcess == null) {
                history = uniqueitem.makeOutOfCirculationHistory(session.toUserSession(), ragReason);
            } else {
                history = uniqueitem.makeOutOfCirculationHistory(null, ragReason);
                history.setProcessBusinessUnit(uniqueitem.getBusinessUnit());
                String importGDWorkstation = this.pdWorkstation.getFirstWorkstationCode(trans, plantProcess.getPlant().getID());
                history.setWorkstationCode(importGDWorkstation);
            }
            if (!pool) {
                history.setCustomer(uniqueitem.getCustomer());
            } else {
                // Pool customer: the current distribution point's customer, then the last
                // distribution point's, then the related customer.
                if (((UniqueItemPool) uniqueitem).getDistributionPoint() != null) {
                    history.setCustomer(((UniqueItemPool) uniqueitem).getDistributionPoint().getDepartment().getCustomer());
                } else if (((UniqueItemPool) uniqueitem).getLastDistributionPointLink() != null) {
                    history.setCustomer(((UniqueItemPool) uniqueitem).getLastDistributionPointLink().getDepartmentLink().getCustomerLink().getCustomer());
                } else {
                    history.setCustomer(uniqueitem.getRelatedCustomer());
                }
            }
           
            if (history.getCustomer() != null) {
                history.getCustomer().setScansOnDeliveryNote(pdCustomer.getScansOnDeliveryNoteForCustomer(trans, history.getCustomer().getID()));
                // -999 for customers whose items return to stock or when the setting is 1,
                // otherwise -1.
                if (history.getCustomer().isReturnedToStockItems() || settingOutOfCircHistOpn == 1) {
                    history.setPackingNoteID(-999);
                } else {
                    history.setPackingNoteID(-1);
                }
            } else {
                history.setPackingNoteID(-1);
            }            
            
            if (uniqueitem.getLeaseWeeks() != null) {
            		history.setStatus(5);
            }else{                
	            // The new-only rule needs CHARGERESVALUEFORGRADE non-zero, an entry charging new
	            // garments only and a previous grade that is not new.
	            if ((history.getReasonCode() != null && !history.getReasonCode().isChargeResidualValue()
	                    && history.getRagReason() != null && !history.getRagReason().isChargeResidualValue())
	                    || uniqueitem.isCustomerOwned() || (getChargeResValueForGrade() != 0 && (plpc != null && plpc.isChargeResValueNewOnly()) && (prevQuality != null && !prevQuality
	                    .isNewGarment()))) {
	                history.setStatus(1);
	            } else {
	                history.setStatus(0);
	            }
            }
            if (plantProcess != null) {
            		history.setStatus(1);
            }
            if(!pool){
            	history.setWearerEmployment(((UniqueItemNonPool)uniqueitem).getWearerEmployment());
            	history.setDistributionPoint(((UniqueItemNonPool)uniqueitem).getWearerEmployment().getDistributionPoint());
            }else{                
                history.setWearerEmployment(null);
                if (((UniqueItemPool) uniqueitem).getDistributionPoint() != null) {
                    history.setDistributionPoint(((UniqueItemPool) uniqueitem).getDistributionPoint());
                } else if (((UniqueItemPool) uniqueitem).getLastDistributionPointLink() != null) {
                    history.setDistributionPoint(((UniqueItemPool) uniqueitem).getLastDistributionPointLink().getDistributionPoint());
                } else if (uniqueitem.getRelatedCustomer() != null) {
                    history.setDistributionPoint(new DistributionPoint(pdCustomer.getLastDistibutionOfLastDepartment(trans, uniqueitem.getRelatedCustomer().getID())));
                }
            }

            history.setNormLifeTime(normLifeTime);
            history.setChargeType(1);
            if (!forRagBatch) {
                if (uniqueitem.getLeaseWeeks() == null) {
                    history.setTheoreticalPercentage(calculatedPercentage);
                    history.setEnteredPercentage(enteredPercentage);
                    history.setToBeChargePercentage(enteredPercentage);
                    if (price != null && uniqueitem.getCustomer() != null) {
                        boolean hasResidualValueHistory = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "RESIDUALVALUEHISTORY");
                        if (!hasResidualValueHistory) {
                            history.setResidualValue(price.getPrice());
                            // Amount = residual value x entered percentage / 100, rounded to the
                            // customer currency's decimals; 60.00 at 25% gives 15.00.
                            history.setAmount(ABSUtil.round(history.getResidualValue() * enteredPercentage / 100, uniqueitem.getCustomer().getCurrency().getDecimals()));
                            history.setCurrency(uniqueitem.getCustomer().getCurrency());
                        } else {
                            /*
                             * Use the replacement price of the PLPC
                             */
                        		history.setResidualValue(replacementPrice);
                        		history.setCurrency(uniqueitem.getUniqueItemFixedInfo().getCurrency());
                        }
                        
                        history.setAmount(ABSUtil.round(history.getResidualValue() * enteredPercentage / 100, uniqueitem.getCustomer().getCurrency().getDecimals()));
                        history.setCurrency(uniqueitem.getCustomer().getCurrency());
                    }
                } else {
                    history.setTheoreticalPercentage(calculatedPercentage);
                    // Leased items take entered percentage, residual value and amount from the
                    // item itself.
                    history.setEnteredPercentage(uniqueitem.getResidualValue());
                    history.setToBeChargePercentage(enteredPercentage);
                    history.setResidualValue(uniqueitem.getResidualValueAmount());
                    history.setCurrency(uniqueitem.getUniqueItemFixedInfo().getCurrency());
                    history.setAmount(uniqueitem.getResidualValueAmount());
                }
            } else {
                // In a rag batch the theoretical percentage is charged and nothing is entered;
                // leased items get norm lifetime 0 and charge type 3.
                if (uniqueitem.getLeaseWeeks() == null) {
                    history.setTheoreticalPercentage(calculatedPercentage);
                    history.setEnteredPercentage(0.0);
                    history.setToBeChargePercentage(history.getTheoreticalPercentage());
                    if (uniqueitem.getCustomer() != null) {
                        history.setCurrency(this.pdCustomer.getCustomerCurrency(trans, uniqueitem.getCustomer().getID()));
                    }
                } else {
                    history.setNormLifeTime(0);
                    history.setTheoreticalPercentage(uniqueitem.getResidualValue());
                    history.setEnteredPercentage(0.0);
                    history.setToBeChargePercentage(history.getTheoreticalPercentage());
                    history.setCurrency(uniqueitem.getUniqueItemFixedInfo().getCurrency());
                    history.setChargeType(3);
                }
            }
            history.setSizeDefinition(prevSize);
            // Rag batches drop the quality grade and use the given rag residual value as both
            // value and amount.
            if (forRagBatch) {
            		history.setQualityGrade(null);
                history.setResidualValue(ragResidualValue);
                history.setAmount(ragResidualValue);
            }
            return history;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        }
    }

    /**
     * Returns amount and percentage from the entry's residual value scheme, or null without scheme
     * or fixed info. Basis 1 uses weeks in circulation, basis 2 total washes, and basis 3
     * delegates to the actual-weeks method. Age 0 means 100%, otherwise the scheme's definition
     * for that age gives the percentage, or 0 when none applies.
     */
    public ArrayList calculateResidualValue(Transaction trans, ProductListPerCustomer plpc, UniqueItem uniqueitem, double replacementPrice) throws ServerArchipelException {
        if (plpc.getResidualValueScheme() == null || uniqueitem.getUniqueItemFixedInfo() == null) {
            return null;
        }
        pdResidualValueScheme.loadInfo(trans, plpc.getResidualValueScheme());
        ArrayList result = new ArrayList();
        double residualValueAmount = 0;
        double residualValuePercentage = 0;

        int age = 0;
        // Weeks = ceil((days before last issue + days since last issue) / 7); 10 + 25 = 35 days
        // gives 5 weeks, 36 days gives 6.
        int ageInWeeks = (int)Math.ceil((uniqueitem.getUniqueItemFixedInfo().getDaysInCircPrevIssue() + ABSUtil.getDaysBetween(uniqueitem.getUniqueItemFixedInfo().getLastIssueDate(),new java.sql.Date(System.currentTimeMillis())))/7.0);

        if (plpc.getResidualValueScheme().getCalculationBasis() == 1)// weeks in circulation
        {
            age = ageInWeeks;
        } else if (plpc.getResidualValueScheme().getCalculationBasis() == 2){
            age = uniqueitem.getWashesTotal();
        }else if (plpc.getResidualValueScheme().getCalculationBasis() == 3){// actual weeks in use
            return calculateResidualValueActualWeeksInUse(trans, plpc.getResidualValueScheme(), uniqueitem, replacementPrice, null, true);

        }
        // Basis values other than 1, 2 and 3 also leave age 0 and so give 100%.
        if (age == 0)// no age yet: full value
        {
            residualValuePercentage = 100;
        } else {
            ResValSchemeDefinition def = plpc.getResidualValueScheme().getProperDefinition(age);
            if (def != null)
            {
                residualValuePercentage = def.getCalculatedValue(age);
            }
        }

        // Amount = replacement price x percentage / 100, rounded to the item currency's decimals
        // when it has one.
        residualValueAmount = replacementPrice * residualValuePercentage / 100;
        if (uniqueitem.getUniqueItemFixedInfo().getCurrency() != null) {
            residualValueAmount = ABSUtil.round(residualValueAmount, uniqueitem.getUniqueItemFixedInfo().getCurrency().getDecimals());
        }

        result.add(residualValueAmount);
        result.add(residualValuePercentage);
        return result;
    }

    public ArrayList calculateResidualValueActualWeeksInUse(Transaction trans, ResidualValueScheme rvs, UniqueItem ui, double replacementPrice, ResidualValueHistory rvh, boolean loadResidualValueHistory) throws ServerArchipelException {
        // Not in stock.
        return calculateResidualValueActualWeeksInUse(trans, rvs, ui, replacementPrice, rvh, loadResidualValueHistory, false);
    }

    /**
     * Straight-line depreciation for basis 3; other bases return 0 and 0. A history row newer than
     * a week is used as is. Older rows, and without history the item's own amount since last
     * issue, are depreciated for items in status 20 or in stock, else kept. Amounts never go below
     * 0, and the percentage is 0 when the price is 0.
     */
    public ArrayList calculateResidualValueActualWeeksInUse(Transaction trans, ResidualValueScheme rvs, UniqueItem ui, double replacementPrice, ResidualValueHistory rvh, boolean loadResidualValueHistory, boolean isInStock) throws ServerArchipelException {
        java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis());

        // A null scheme returns null rather than a pair.
        if(rvs == null) return null;

        pdResidualValueScheme.loadInfo(trans, rvs);

        ArrayList result = new ArrayList();
        double residualValueAmount = 0;
        double residualValuePercentage = 0;

        // Price 104 over 52 weeks gives 2 per week; three weeks after calculation a value of 60
        // becomes 54, which is 51.92% of 104.
        double weeklyDepreciationAmount = rvs.getCalculationWeeks() != 0 ? replacementPrice / rvs.getCalculationWeeks() : 0.0;

        if (rvs.getCalculationBasis() == 3) {
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("UNIQUEITEM_LINK_ID", 1, Long.valueOf(ui.getID()), 9);

            if(loadResidualValueHistory) {
                ArrayList<ResidualValueHistory> list = pdResidualValueHistory.getCollection(trans, sc);
                if (list != null && list.size() > 0) {
                    rvh = list.get(0);
                }
            }

            if (rvh != null) {
                // A calculation date later than seven days ago keeps the stored figures unchanged.
                if (ABSUtil.compareSQLDates(ABSUtil.fromTimestampToDate(rvh.getCalculationDate()), ABSUtil.getDatePlusDays(currentDate, -7)) > 0) {
                    residualValueAmount = rvh.getResidualValueAmount();
                    residualValuePercentage = rvh.getResidualValuePercentage();
                } else {
                    if (ui.getStatus().getCode().equals("20") || isInStock) {
                        int calcWeeks = (int)Math.ceil(ABSUtil.getNoDaysInBetween(currentDate, ABSUtil.fromTimestampToDate(rvh.getCalculationDate())) / 7.0);
                        residualValueAmount = rvh.getResidualValueAmount() - (weeklyDepreciationAmount * calcWeeks);
                        if (residualValueAmount < 0) residualValueAmount = 0;
                        if (replacementPrice != 0) {
                            residualValuePercentage = (residualValueAmount / replacementPrice) * 100;
                        }
                    }
                    else {
                        residualValueAmount = rvh.getResidualValueAmount();
                        residualValuePercentage = rvh.getResidualValuePercentage();
                    }
                }
            } else {
                if (ui.getStatus().getCode().equals("20") || isInStock) {
                    int m_weeksInCirc = (int)Math.ceil(ABSUtil.getNoDaysInBetween(ui.getUniqueItemFixedInfo().getLastIssueDate(), currentDate) / 7.0);
                    double m_depreciation = weeklyDepreciationAmount * m_weeksInCirc;
                    residualValueAmount = ui.getResidualValueAmount() - m_depreciation;
                    if (residualValueAmount < 0) residualValueAmount = 0;

                    if (replacementPrice != 0) {
                        residualValuePercentage = (residualValueAmount / replacementPrice) * 100;
                    }
                }
                else {
                    residualValueAmount = ui.getResidualValueAmount();
                    if (replacementPrice != 0) {
                        residualValuePercentage = (residualValueAmount / replacementPrice) * 100;
                    }
                }
            }
        }

        result.add(residualValueAmount);
        result.add(residualValuePercentage);
        return result;
    }

    public long updateStockQuantityForReturnToStock(Transaction trans, UniqueItem uniqueitem, long transactionTypeID) throws ServerArchipelException {
        // No work order line.
        return updateStockQuantityForReturnToStock(trans, uniqueitem, transactionTypeID, -1);
    }

    /**
     * Returns one unique item to its fixed-info stock room location and returns the stock
     * transaction ID. It finds or creates the stock definition and grade reservation, adds one at
     * the location and books a +1 stock transaction. The transaction is linked to a given work
     * order line and tagged by transaction type; FIFO valuation may add a one-piece value entry.
     */
    public long updateStockQuantityForReturnToStock(Transaction trans, UniqueItem uniqueitem, long transactionTypeID, long wolID) throws ServerArchipelException {
        long stockTransactionID = -1;
        long time = System.currentTimeMillis();

        boolean withModifications = !uniqueitem.isStockWithStandardSize();

        long stockDefinitionPerItemID = stockRoomService.createOrGetStockDefinitionPerItem(
                trans, uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom().getID(), uniqueitem.getProduct().getID(),
                uniqueitem.getSizeDefinition().getID(), uniqueitem.getRelatedCustomer() == null ? -1 : uniqueitem.getRelatedCustomer().getID(), uniqueitem.isCustomerOwned(), true);
        long stockReservationPerGradeID = stockRoomService.createOrGetStockReservationPerGrade(
                trans, stockDefinitionPerItemID, uniqueitem.getUniqueItemFixedInfo().getQualityGrade().getID(), true);
        stockRoomService.createOrStoreStockQuantity(trans, stockReservationPerGradeID, uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getID(), 1, !withModifications);
        stockTransactionID = stockRoomService.createOrStoreStockTransaction(trans, stockReservationPerGradeID, uniqueitem.getUniqueItemFixedInfo().getReasonCode().getID(), 1, true,
                transactionTypeID, false, new java.sql.Date(time), new java.sql.Timestamp(time), -1, uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getID(), 0, 0, null, 0, 0.0, uniqueitem.getID());

        // stockTransactionWOLink
        if (wolID > 0) {
            stockRoomService.createOrStoreWorkOrderStockTransaction(trans, stockTransactionID, wolID, 1);
        }

        // Type 15 is tagged with the parent work order number and origin 11 when the parent origin
        // is 11; type 53 with origin 7; types 13 and 16 plainly; other types stay untagged.
        if (transactionTypeID == AppServer.getInstance().getTransactionTypeID("15", session.getLocale())) {
            int origin = pdWorkOrderLine.getParentOrigin(trans, wolID);

            if (origin == 11) {
                pdStockTransaction.updateStockTransaction(trans, stockTransactionID, transactionTypeID, stockReservationPerGradeID,
                        pdWorkOrderLine.getParentWONumber(trans, wolID), 11);
            } else pdStockTransaction.updateStockTransaction(trans, stockTransactionID, transactionTypeID, stockReservationPerGradeID);
        } else
        if (transactionTypeID == AppServer.getInstance().getTransactionTypeID("53", session.getLocale())) {
            pdStockTransaction.updateStockTransaction(trans, stockTransactionID, transactionTypeID, stockReservationPerGradeID,
                    pdWorkOrderLine.getParentWONumber(trans, wolID), 7);
        } else
        if (transactionTypeID == AppServer.getInstance().getTransactionTypeID("13", session.getLocale())) {
            pdStockTransaction.updateStockTransaction(trans, stockTransactionID, transactionTypeID, stockReservationPerGradeID);
        } else
        if (transactionTypeID == AppServer.getInstance().getTransactionTypeID("16", session.getLocale())) {
            pdStockTransaction.updateStockTransaction(trans, stockTransactionID, transactionTypeID, stockReservationPerGradeID);
        }

        // A FIFO value entry is written only for items not customer owned, of a new-garment grade
        // with valuation method 1, when FIFO valuation is active.
        if (!uniqueitem.isCustomerOwned() && uniqueitem.getUniqueItemFixedInfo().getQualityGrade().isNewGarment() &&
                stockRoomService.hasModuleFifoValuation() && uniqueitem.getUniqueItemFixedInfo().getQualityGrade().getStockValuationMethod() == 1) {

            StockDefinitionPerItem sdi = new StockDefinitionPerItem(stockDefinitionPerItemID);
            pdStockDefinitionPerItem.loadInfo(trans, sdi);

            if (sdi.getDefaultSupplier().getCurrency() == null) {
                pdSupplier.loadInfo(trans, sdi.getDefaultSupplier());
            }

            StockValueFifo svf = new StockValueFifo();
            svf.setStockReservationPerGrade(new StockReservationPerGrade(stockReservationPerGradeID));
            svf.setTransactionDate(new java.sql.Date(System.currentTimeMillis()));
            svf.setTransactionType(1);
            svf.setOrigin(3);
            // The piece value is converted from the default supplier's currency to the plant
            // currency; the supplier is loaded first when its currency is missing.
            svf.setPieceValue(stockRoomService.convertToPlantCurrency(trans, stockRoomService.getPieceValue(trans, sdi), sdi.getDefaultSupplier().getCurrency()));
            svf.setQuantity(1);
            svf.setQtyActualStock(1);
            stockRoomService.createOrStoreStockValueFifo(trans, svf);
        }

        return stockTransactionID;
    }

    public void updateStockQuantityForReturnToStockNonUnique(Transaction trans, boolean customerRelated, long customer_id, long stockRoom_id, long product_id, long size_id, long quality_id, long transactionType, int items, ReasonCode reasonCode, ArrayList locations) throws ServerArchipelException {
        // No work order line and no delay marker.
        updateStockQuantityForReturnToStockNonUnique(trans,customerRelated, customer_id, stockRoom_id, product_id, size_id, quality_id, -1, transactionType, items, reasonCode, null, locations);
    }

    /**
     * Books items returned to stock for product, size and grade in a stock room, for the related
     * customer when customerRelated is set. Without per-location storage the reservation's total
     * grows by items; with it each location's quantity grows instead. Tagging, work order link and
     * FIFO value follow the unique variant.
     */
    public void updateStockQuantityForReturnToStockNonUnique(Transaction trans, boolean customerRelated, long customer_id, long stockRoom_id, long product_id, long size_id, long quality_id, long workOrderLine_id, long transactionType, int items, ReasonCode reasonCode, Boolean stockTransactionDelayed, ArrayList locations) throws ServerArchipelException {
        final long time = System.currentTimeMillis();

        if (customerRelated) {
            // The related customer's ID replaces customer_id.
            Customer cust = pdCustomer.getCustomerRelatedInfo(trans, customer_id);
            customer_id = cust.getID();
        }

        long stockDefinitionPerItemID = stockRoomService.createOrGetStockDefinitionPerItem(trans, stockRoom_id, product_id, size_id, customerRelated ? customer_id : -1, false, true);
        long stockReservationPerGradeID = stockRoomService.createOrGetStockReservationPerGrade(trans, stockDefinitionPerItemID, quality_id, true);

        StockReservationPerGrade srg = new StockReservationPerGrade(stockReservationPerGradeID);
        pdStockReservationPerGrade.loadInfo(trans, srg);
        // Per-location storage leaves the total alone and raises the location quantities below; 4
        // items with one location add 4 there.
        if (!isStoreNonUniquePerLocation())
            srg.setQtyNonUnique(srg.getQtyNonUnique() + items);
        pdStockReservationPerGrade.storeInfo(trans, srg);

        long toStockRoomLocation = -1;
        // With zero or several locations the transaction has no target location and -1 is passed.
        if (locations != null && locations.size() == 1) {
            toStockRoomLocation = ((StockRoomLocation) locations.get(0)).getID();
        }

        long stockTransactionID = -1;
        stockTransactionID = stockRoomService.createOrStoreStockTransaction(trans, srg.getID(), reasonCode.getID(), items, false,
                transactionType, false, new java.sql.Date(time), new java.sql.Timestamp(time), -1, toStockRoomLocation);

        if (transactionType == AppServer.getInstance().getTransactionTypeID("15", session.getLocale())) {
            int origin = pdWorkOrderLine.getParentOrigin(trans, workOrderLine_id);

            if (origin == 11) {
                pdStockTransaction.updateStockTransaction(trans, stockTransactionID, transactionType, stockReservationPerGradeID,
                        pdWorkOrderLine.getParentWONumber(trans, workOrderLine_id), 11);
            } else {
                pdStockTransaction.updateStockTransaction(trans, stockTransactionID, transactionType, stockReservationPerGradeID);
            }
        } else
        if (transactionType == AppServer.getInstance().getTransactionTypeID("53",session.getLocale())) {
            pdStockTransaction.updateStockTransaction(trans, stockTransactionID, transactionType, stockReservationPerGradeID,
                    pdWorkOrderLine.getParentWONumber(trans, workOrderLine_id), 7);
        }

        // A non-null Boolean sets the transaction's delay marker; null leaves it untouched.
        if (stockTransactionDelayed != null) {
            StockTransaction stockTransaction = new StockTransaction(stockTransactionID);
            pdStockTransaction.loadInfo(trans, stockTransaction);
            stockTransaction.setDelayed(stockTransactionDelayed);
            pdStockTransaction.storeInfo(trans, stockTransaction);
        }

        // Any work order line ID of 0 or more is linked to the transaction with the item count.
        if (workOrderLine_id > - 1) {
            stockRoomService.createOrStoreWorkOrderStockTransaction(trans, stockTransactionID, workOrderLine_id, items);
        }

        if (locations != null) {
            StockRoomLocation srl;
            for (Iterator it2 = locations.iterator(); it2.hasNext(); ) {
                long stockQuantityID = -1;
                srl = (StockRoomLocation) it2.next();

                // Makes sure a quantity row exists for each location before its per-location count
                // is updated.
                stockQuantityID = stockRoomService.createOrStoreStockQuantity(trans, srg.getID(), srl.getID(), 0, true);
                if(isStoreNonUniquePerLocation()) {
                    StockQuantity stockQuantity = new StockQuantity(stockQuantityID);
                    stockQuantity.setStockReservationPerGrade(srg);
                    stockQuantity.setStockRoomLocation(srl);
                    pdStockQuantity.loadInfo(trans, stockQuantity);

                    stockQuantity.setQtyNonUnique(stockQuantity.getQtyNonUnique() + items);
                    pdStockQuantity.store(trans, stockQuantity);
                }
            }
        }

        pdQualityGrade.loadInfo(trans, srg.getQualityGrade());

        if (srg.getQualityGrade().isNewGarment() && stockRoomService.hasModuleFifoValuation() && srg.getQualityGrade().getStockValuationMethod() == 1) {
            StockDefinitionPerItem sdi = new StockDefinitionPerItem(stockDefinitionPerItemID);
            pdStockDefinitionPerItem.loadInfo(trans, sdi);

            if (sdi.getDefaultSupplier().getCurrency() == null) {
                pdSupplier.loadInfo(trans, sdi.getDefaultSupplier());
            }

            StockValueFifo svf = new StockValueFifo();
            svf.setStockReservationPerGrade(srg);
            svf.setTransactionDate(new java.sql.Date(System.currentTimeMillis()));
            svf.setTransactionType(1);
            svf.setOrigin(3);
            svf.setPieceValue(stockRoomService.convertToPlantCurrency(trans, stockRoomService.getPieceValue(trans, sdi), sdi.getDefaultSupplier().getCurrency()));
            svf.setQuantity(items);
            svf.setQtyActualStock(items);
            stockRoomService.createOrStoreStockValueFifo(trans, svf);
        }
    }

    public void putAssignedInCirculation (Transaction trans, UniqueItem uniqueItem, java.sql.Date date, java.sql.Timestamp timestamp, long transactionTypeID, Date inscanDate) throws ServerArchipelException {
        // Uses the bDelayInCirc field and passes true for offSet.
        putAssignedInCirculation(trans, uniqueItem, date, timestamp, transactionTypeID, true, inscanDate, bDelayInCirc);
    }

    /**
     * Puts an assigned item into circulation. It creates a scan with status 30 when delayed or 20
     * otherwise, with issue date and week data from the timestamp. It updates the fixed info's
     * issue dates, issue count, full-rent end and days in stock, stores it and writes a web
     * service transaction. Unless delayed, it also sets the issue history's in-circulation date.
     */
    public void putAssignedInCirculation(Transaction trans, UniqueItem uniqueItem, Date date, Timestamp time, long transactionTypeID, boolean offSet, Date inScanDate, boolean bDelayInCirc) throws ServerArchipelException {

        Scan scan = uniqueItem.makeScan(null, transactionTypeID);

        scan.setScanTimestamp(new Timestamp(time.getTime()));
        Date lTempDate = new Date(time.getTime());
        scan.setYear(ABSUtil.getYearNumberOfWeek(lTempDate));
        scan.setWeek(ABSUtil.getWeekNumber(lTempDate));
        scan.setDayNo(ABSUtil.getABSDayOfWeek(lTempDate));

        scan.setBusinessUnit(uniqueItem.getBusinessUnit());

        // a delayed circulation gets its own status
        if (bDelayInCirc) {
            scan.setStatus(getStatus("30"));
        } else {
            scan.setStatus(getStatus("20"));
        }

        scan.setIssueDate(date);
        scan.setDaysLate(0);

        scan.setReasonCode(uniqueItem.getUniqueItemFixedInfo().getReasonCode());
        scan.setQualityGrade(uniqueItem.getUniqueItemFixedInfo().getQualityGrade());

        pdScan.create(trans, scan);

        if (uniqueItem.getUniqueItemFixedInfo().getFirstIssueDate() == null) {
            // use the inscan date as first issue date
            uniqueItem.getUniqueItemFixedInfo().setFirstIssueDate(inScanDate);
        }
        // The last issue date always becomes the inscan date, even for a delayed circulation.
        uniqueItem.getUniqueItemFixedInfo().setLastIssueDate(inScanDate);
        if (!bDelayInCirc) {
            uniqueItem.getUniqueItemFixedInfo().setNumberOfIssues(uniqueItem.getUniqueItemFixedInfo().getNumberOfIssues() + 1);
        }
        // Rent start 4 or 5 keeps the current end date of full rent.
        if (uniqueItem.getStartRentFrom() != 4 && uniqueItem.getStartRentFrom() != 5) {
            uniqueItem.getUniqueItemFixedInfo().setEndDateFullRent(
                    pdProductListPerCustomer.getEndDateFullRent(trans, uniqueItem.getCustomer().getID(), uniqueItem.getProduct().getID(),
                    uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID(), 
                    uniqueItem.getUniqueItemFixedInfo().getDaysInCircPrevIssue()));
        }

        // Days in stock grow only when a last on-stock date exists.
        if (uniqueItem.getUniqueItemFixedInfo().getLastOnStockDate() != null) {
            uniqueItem.getUniqueItemFixedInfo().setDaysInStockPrevious(
                    uniqueItem.getUniqueItemFixedInfo().getDaysInStockPrevious()
                    + ABSUtil.getDaysBetween(date,
                    uniqueItem.getUniqueItemFixedInfo().getLastOnStockDate()));
        }

        pdUniqueItemFixedInfo.storeInfo(trans, uniqueItem.getUniqueItemFixedInfo());
        pdUniqueItem.createWebServiceTransaction(trans, uniqueItem, "U", scan.getID());

        if (!bDelayInCirc) {
            pdIssueHistory.updateInCirculationDate(trans, uniqueItem.getID(), date);
        }
    }

    public int treatmentCheckNeeded(Transaction trans, UniqueItemScanInfo pUISI) throws ServerArchipelException {
        // No dialog restriction.
        return treatmentCheckNeeded(trans, -1, pUISI);
    }

    /**
     * Returns 0 when no scheme applies, the scheme is missing or empty, or no detail covers the
     * next wash count; otherwise 1, or 2 when a created flag prohibits delivery. The scheme comes
     * from the item's product list entry, then plant product settings, then the product.
     */
    public int treatmentCheckNeeded(Transaction trans, int pDialogPressed, UniqueItemScanInfo pUISI) throws ServerArchipelException {
        // This function check if a treatment check is needed for this uniqueitem. Check
        // if src article is a pool item. If pool item is related to a customer. A special check is needed
        // for this current relation. If relation does not exist, find standard.

        // pDialogPressed -1 means that there is no restrictive check on pDialogPressed.

        TreatmentCheckScheme lTreatmentCheckScheme = null;
        PlantProductSettings lPlantProductSettings = null;
        ProductListPerCustomer lPLPC = null;

        boolean isValisForNumberOfWashes = false;

        if (!pUISI.isPoolItem()) {
            lPLPC = (ProductListPerCustomer) pdProductListPerCustomer.getPLPCForNonPoolItem(trans, pUISI.getId(),
                    pUISI.getProductID(),
                    pUISI.getSizeID(),
                    pUISI.getFinishingMethodID());
        } else {
            if (pUISI.getRelatedCustomerID() > 0) {
                lPLPC = pdProductListPerCustomer.getProductListPerCustomer(trans, new Date(System.currentTimeMillis()),
                        pUISI.getRelatedCustomerID(), pUISI.getProductID(), pUISI.getSizeID(), pUISI.getFinishingMethodID(), -1, false, true, false,
                        false);
            }
        }

        if (lPLPC != null) {
            lTreatmentCheckScheme = lPLPC.getTreatmentCheckScheme();
        }

        if (lTreatmentCheckScheme == null) {
            lPlantProductSettings = pdPlantProductSettings.getUnique(trans, pUISI.getPlantID(), pUISI.getProductID());
            if (lPlantProductSettings != null) {
                lTreatmentCheckScheme = lPlantProductSettings.getTreatmentCheckScheme();
            }
        }

        if (lTreatmentCheckScheme == null) {
            lTreatmentCheckScheme = pdProduct.getTreatmentCheckScheme(trans, pUISI.getProductID());
        }

        if (lTreatmentCheckScheme != null) {
            if (lTreatmentCheckScheme.getID() != 0) {
                try {
                    pdTreatmentCheckScheme.load(trans, lTreatmentCheckScheme);
                } catch (Exception ex) {
                    if (ex instanceof NoDataFoundException) {
                        return 0; // scheme does not exist, nothing to write
                    }
                    ExceptionHandlerServer.handle(ex);
                }

                // Counts the wash now happening, so 7 recorded washes are checked as 8.
                int lHowMuchWashed = pdUniqueItem.getActualNumberOfWashes(trans, pUISI.getId());
                lHowMuchWashed++;

                SelectionCriteria sc = new SelectionCriteria();
                sc.addCondition("tcsd.treatmentcheckscheme_id", 1, Long.valueOf(lTreatmentCheckScheme.getID()), 9);
                ArrayList scs = pdTreatmentCheckSchemeDetail.getCollection(trans, sc);
                if (scs.isEmpty()) {
                    return 0; // scheme is empty, so nothing to write will be present
                }

                boolean addFlag = true;
                // With a dialog given, flags are added only for dialogs 2 or 22 when washes count
                // at 'O', and for dialog 1 at 'I'. Dialog 2 also adds them at 'I' when the
                // previous stay is the stay found for (1, 20).
                if (pDialogPressed != -1) {
                    addFlag = false;
                    char countWashesAt = getCountWashesAt();
                    if (countWashesAt == 'O' && (pDialogPressed == 2
                            || pDialogPressed == 22)) {
                        addFlag = true;
                    }
                    if (countWashesAt == 'I' && pDialogPressed == 1) {
                        addFlag = true;
                    }
                    if (countWashesAt == 'I' && pDialogPressed == 2) {
                        long outscanID = AppServer.getInstance().getStayID(1, 20,
                                this.session.getLocale());
                        if (pUISI.getPrevStayID() == outscanID) {
                            addFlag = true;
                        }
                    }
                }
                boolean haveOneWithProhibitDelivery = false;
                Date sysDate = new Date(System.currentTimeMillis());
                Iterator it = scs.iterator();
                while (it.hasNext()) {
                    TreatmentCheckSchemeDetail lTcsd = (TreatmentCheckSchemeDetail) it.next();
                    if (lTcsd.isValidForNumberOfWashes(lHowMuchWashed)) {
                        isValisForNumberOfWashes = true;
                        boolean mayBeProcessed = true;

                        // A percentage under 100 adds percentage / 100 to a factor kept per entry
                        // and detail; the check fires when the factor reaches 1, and 1 is then
                        // subtracted. A new row starts at the percentage alone.
                        if (lTcsd.getCheckPercentage() < 100) // 100%
                        {
                            PLPCTreatmentCheckScheme lPlpcts = new PLPCTreatmentCheckScheme(lTcsd.getID());
                            lPlpcts.setProductListPerCustomer(lPLPC);

                            long lID = pdPLPCTreatmentCheckScheme.getUnique(trans, lPlpcts);
                            if (lID > 0) {
                                lPlpcts.setFactor(lPlpcts.getFactor() + ((double) lTcsd.getCheckPercentage() / (double) 100));
                                if (lPlpcts.getFactor() < 1.0) {
                                    mayBeProcessed = false;
                                } else {
                                    lPlpcts.setFactor(lPlpcts.getFactor() - 1.0);
                                }

                                pdPLPCTreatmentCheckScheme.store(trans, lPlpcts);
                            } else {
                                PLPCTreatmentCheckScheme p = new PLPCTreatmentCheckScheme(lTcsd.getID());
                                p.setProductListPerCustomer(new ProductListPerCustomer(lPLPC.getID()));
                                p.setFactor((double) lTcsd.getCheckPercentage() / (double) 100);
                                if (p.getFactor() < 1.0) {
                                    mayBeProcessed = false;
                                } else {
                                    p.setFactor(p.getFactor() - 1.0);
                                }

                                pdPLPCTreatmentCheckScheme.create(trans, p);
                            }
                        }

                        // A new flag is created only when the item lacks it or its existing flag
                        // starts after today.
                        if (mayBeProcessed && addFlag) {
                            UniqueItemFlag uif = pdUniqueItemFlag.getUniqueItemFlag(trans, pUISI.getId(), lTcsd.getFlag().getID());
                            // don't insert a flag if it already have and it is still active (start date <= today)
                            if (uif == null || ABSUtil.compareSQLDates(uif.getStartDate(), sysDate) > 0) {
                                uif = new UniqueItemFlag(lTcsd.getFlag().getID());
                                uif.setUniqueItemID(pUISI.getId());
                                uif.setStartDate(new Date(System.currentTimeMillis()));
                                uif.setFreeText(null);
                                uif.setTreatmentType(lTcsd.getTreatmentType());

                                pdUniqueItemFlag.create(trans, uif);

                                // One prohibiting flag is enough to return 2, so later flags skip
                                // the load.
                                if (!haveOneWithProhibitDelivery) {
                                    Flag flag = new Flag(lTcsd.getFlag().getID());
                                    pdFlag.load(trans, flag);
                                    if (flag.isProhibitDelivery()) {
                                        haveOneWithProhibitDelivery = true;
                                    }
                                }
                            }
                        }
                    }
                }

                if (isValisForNumberOfWashes) {
                    if (haveOneWithProhibitDelivery) {
                        return 2;
                    } else {
                        return 1;
                    }
                } else {
                    return 0;
                }
            }
        }


        return 0;
    }

    public long createIssueHistory(Transaction trans, IssueHistory pHistory) throws ServerArchipelException {
        // Returns the ID the data access gives the new row.
        return pdIssueHistory.create(trans, pHistory);
    }

    public Container getCurrentContainer() {
        return currentContainer;
    }

    /*
     * Utility functions for inscan and outscan
     */
    public int getInscanBundle() throws ServerArchipelException {
        // Defaults to 1 when INSCANBUNDLE cannot be read and the handler returns.
        int size = 1;

        try {
            size = AppServer.getInstance().getIntSettingValue(this.session.getCurrentBusinessUnit().getPlant(), "INSCANBUNDLE");
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, res.getString("Scanning"), res.getString("Error_getting1") + " " + "INSCANBUNDLE" + " " + res.getString("systemsetting_"), false, true, session, null);
        }
        return size;
    }

    /*
     * Functions for scanning bag tags
     */
    public BagTagScanInfo getBagTagInfoForScan(Transaction trans, String pInput, Date pDate, Route route) throws ServerArchipelException, ScanException {

        // Loads the bag tag's scan info, throws msgBagTagNotExist when unknown and returns null at
        // once for stay numbers 50 and 70. It adds the customer's sorting priority and, from the
        // route stops for date and delivery point, the pick-up and return stop, route control,
        // route display data, weekday name and planned delivery date. Other exceptions go to the
        // handler and give null.
        try {
            BagTagScanInfo lBagTagScanInfo = pdBagTag.getBagTagScanInfo(trans, pInput);
            if (lBagTagScanInfo == null) {
                throw new ScanException(res.getString("msgBagTagNotExist")); // no match
            }
            
            if (lBagTagScanInfo.getStayNr() == 50 || lBagTagScanInfo.getStayNr() == 70) {
                return null; // this articles cannot be scanned
            }

            DistributionPoint dip = new DistributionPoint(lBagTagScanInfo.getDipID());
            pdDistributionPoint.load(trans, dip);
            
            lBagTagScanInfo.setPriority(pdCustomer.getCustomerSortingPriority(trans, lBagTagScanInfo.getCustomerID()));

            ArrayList stops = pdRoute.getRoutesInfoForBagTag(trans, lBagTagScanInfo.getCustomerID(),
                    pDate, route,
                    dip.getDeliveryPoint().getID());

            // The list is read as pick-up stop at index 0 and return stop at index 1; either may
            // be null.
            if (stops != null && stops.size() > 0) {
                Stop picukUpStop = (Stop) stops.get(0);
                Stop returnStop = (Stop) stops.get(1);

                lBagTagScanInfo.setPickUpDate(pDate);

                if (picukUpStop != null) {
                    lBagTagScanInfo.setPickUpStopID(picukUpStop.getID());
                    lBagTagScanInfo.setPikUpRouteID(picukUpStop.getRouteControl().getRoute().getID());
                }

                if (returnStop != null) {
                    lBagTagScanInfo.setBagTagStopID(returnStop.getID());
                    lBagTagScanInfo.setBagTagRouteControlID(returnStop.getRouteControl().getID());

                    lBagTagScanInfo.setRouteId(returnStop.getRouteControl().getRoute().getID());
                    pdRoute.load(trans, returnStop.getRouteControl().getRoute());

                    lBagTagScanInfo.setRouteNumber(returnStop.getRouteControl().getRoute().getRouteNumber());
                    lBagTagScanInfo.setRouteDesc(returnStop.getRouteControl().getRoute().getDescription());
                    lBagTagScanInfo.setRouteColor(ABSUtil.getColorFromHexaValue(returnStop.getRouteControl().getRoute().getColor()));
                    lBagTagScanInfo.setRouteTextColor(returnStop.getRouteControl().getRoute().getTextColor());
                    lBagTagScanInfo.setRoutePackingDeadLine(returnStop.getRouteControl().getRoute().getPackingDeadLine());

                    // Weekday name of the return driving date in the session language.
                    Day dayRouteControl = new Day(ABSUtil.getABSDayOfWeek(returnStop.getRouteControl().getDrivingDate()));
                    pdDay.loadInfo(trans, dayRouteControl);
                    lBagTagScanInfo.setDay(dayRouteControl.getDescription(session.getCurrentLanguage()).getDescription());

                    lBagTagScanInfo.setBagTagPlannedDeliveryDate(returnStop.getRouteControl().getDrivingDate());
                }
            }

            return lBagTagScanInfo;
        } catch (ScanException se) {
            throw se;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }

        return null;
    }

    /**
     * Before handing the scan to the bag tag data access, makes sure a route control and a return
     * stop exist. Without route control but with a route, one is found or created for the planned
     * date and the customer's stop looked up. With a route control but no stop, a stop with number
     * 0 and status 0 is created.
     */
    public void processReceiveScanBagTag(Transaction trans, BagTagScanInfo bagTagScanInfo) throws ServerArchipelException {

        DistributionPoint dip = null;

        if (bagTagScanInfo.getBagTagRouteControlID() <= 0 && bagTagScanInfo.getRouteId() > 0) {

            Route bagTagRoute = new Route(bagTagScanInfo.getRouteId());

            RouteControl rc = createRouteControl(trans, bagTagRoute, bagTagScanInfo.getBagTagPlannedDeliveryDate());
            if (rc != null) {
                bagTagScanInfo.setBagTagRouteControlID(rc.getID());

                dip = new DistributionPoint(bagTagScanInfo.getDipID());
                pdDistributionPoint.load(trans, dip);

                Stop stop = pdStop.getStopForCustomerForRoute(trans, bagTagScanInfo.getCustomerID(), bagTagScanInfo.getRouteId(),
                        bagTagScanInfo.getBagTagPlannedDeliveryDate(), dip.getDeliveryPoint().getID());

                if (stop != null) {
                    bagTagScanInfo.setBagTagStopID(stop.getID());
                }
            }
        }

        if (bagTagScanInfo.getBagTagRouteControlID() > 0 && bagTagScanInfo.getBagTagStopID() <= 0) {

            Stop returnStop = new Stop();
            returnStop.setRouteControl(new RouteControl(bagTagScanInfo.getBagTagRouteControlID()));
            returnStop.setCustomer(new Customer(bagTagScanInfo.getCustomerID()));

            returnStop.setStatus(0);
            returnStop.setStopNumber(0);  // always 0
            if (dip != null) // the distribution point is only loaded when the route control was created above
            {
                returnStop.setDeliveryPoint(dip.getDeliveryPoint());
            }
            bagTagScanInfo.setBagTagStopID(pdStop.create(trans, returnStop));
        }

        pdBagTag.processReceiveScanBagTag(trans, bagTagScanInfo);
    }

    /**
     * Writes one return rent row per week for a non-pool item leaving circulation; without a
     * customer no rows are written. Return rent takes the customer's weeks, shifted around any
     * remaining minimum rent according to MINRENTRETURNRENTPRIORITY. Minimum rent takes the
     * customer's minimum weeks less the full weeks already in circulation. A row that fails to
     * create is logged and skipped.
     */
    protected void createUniqueItemReturnRent(Transaction trans, UniqueItem uniqueitem, Date currentDate, boolean minRent, Customer cust) throws ServerArchipelException {
        int noOfWeeks = 0;
        int noOfWeeksInCirc = 0;
        int noOfWeeksLeft = 0;
        int noOfWeeksMinRent = 0;
        int noOfWeeksLeftMinRent = 0;
        Date startDateReturnRent = currentDate;
        Date endDateReturnRent = null;
        int minReturnRentPriority = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "MINRENTRETURNRENTPRIORITY");
        if(cust != null) {
            if(!minRent) {
                noOfWeeks = cust.getReturnRentWeeks();
                if (cust.getAllowChargeMinRent() == 1 && cust.getMinRentWeeks() > 0 && uniqueitem.getUniqueItemFixedInfo() != null && uniqueitem.getUniqueItemFixedInfo().getLastIssueDate() != null) {
                    noOfWeeksMinRent = cust.getMinRentWeeks();
                    // Whole weeks since last issue by integer division; 20 days give 2.
                    noOfWeeksInCirc = ABSUtil.getNoDaysInBetween(currentDate, uniqueitem.getUniqueItemFixedInfo().getLastIssueDate()) / 7;
                    noOfWeeksLeftMinRent = noOfWeeksMinRent - noOfWeeksInCirc;
                    // The minimum rent ends (weeks left - 1) x 7 days from today, so 4 weeks left
                    // end 21 days from today.
                    Date endDateMinRent = ABSUtil.getDatePlusDays(currentDate, (noOfWeeksLeftMinRent - 1) * 7);
                    if(ABSUtil.compareSQLDates(startDateReturnRent, endDateMinRent) <= 0) {
                        switch (minReturnRentPriority) {
                            case 1:
                                // Priority 1 charges only the weeks beyond the minimum rent,
                                // starting when it ends: 6 weeks with 4 left charge 2; when the
                                // minimum covers them all, nothing is charged.
                                noOfWeeksLeft = noOfWeeks - noOfWeeksLeftMinRent;
                                if(noOfWeeksLeft > 0) {
                                    noOfWeeks = noOfWeeksLeft;
                                    startDateReturnRent = endDateMinRent;
                                    endDateReturnRent = ABSUtil.getDatePlusDays(startDateReturnRent, noOfWeeksLeft * 7);
                                } else {
                                    noOfWeeks = noOfWeeksLeft;
                                }
                                break;
                            case 3:
                                // Priority 3 charges every return week, starting one week after
                                // the minimum rent ends.
                                startDateReturnRent = ABSUtil.getDatePlusDays(endDateMinRent, 7);
                                endDateReturnRent = ABSUtil.getDatePlusDays(startDateReturnRent, (noOfWeeks - 1) * 7);
                                break;
                            default:
                        }
                    }
                }
            } else { // minrent
                noOfWeeks = cust.getMinRentWeeks();
                if (uniqueitem.getUniqueItemFixedInfo() != null && uniqueitem.getUniqueItemFixedInfo().getLastIssueDate() != null) {
                    noOfWeeksInCirc = ABSUtil.getNoDaysInBetween(currentDate, uniqueitem.getUniqueItemFixedInfo().getLastIssueDate()) / 7;
                    noOfWeeksLeft = noOfWeeks - noOfWeeksInCirc;
                    noOfWeeks = noOfWeeksLeft;
                }
            }
        }
        // Default end is today plus (weeks - 1) x 7 days, so 3 weeks end 14 days from today.
        if(endDateReturnRent == null) {
            endDateReturnRent = ABSUtil.getDatePlusDays(currentDate, (noOfWeeks - 1) * 7);
        }

        // Each row carries the year and week of start + w weeks; a count of zero or less writes
        // nothing.
        for (int w = 0; w < noOfWeeks; w++) {
            UniqueItemReturnRent uniqueItemReturnRent = new UniqueItemReturnRent();
            uniqueItemReturnRent.setUniqueItemLink(new UniqueItemLink(uniqueitem.getID()));
            uniqueItemReturnRent.setReturnRentType(minRent ? 2 : 1);
            uniqueItemReturnRent.setCustomerLink(new CustomerLink(uniqueitem.getCustomer().getID()));
            uniqueItemReturnRent.setWearerEmploymentLink(new WearerEmploymentLink(((UniqueItemNonPool)uniqueitem).getWearerEmployment().getID()));
            // Substitute product and size take precedence over the item's own.
            uniqueItemReturnRent.setProduct(uniqueitem.getSubstituteProduct() == null ? uniqueitem.getProduct() : uniqueitem.getSubstituteProduct());
            uniqueItemReturnRent.setSizeDefinition(uniqueitem.getSubstituteSizeDefinition() == null ? uniqueitem.getSizeDefinition() : uniqueitem.getSubstituteSizeDefinition());
            uniqueItemReturnRent.setFinishingMethod(uniqueitem.getFinishingMethod());
            uniqueItemReturnRent.setOutofcircDate(currentDate);
            uniqueItemReturnRent.setEndDateReturnRent(endDateReturnRent);
            uniqueItemReturnRent.setRentYear(ABSUtil.getYearNumber(ABSUtil.getDatePlusDays(startDateReturnRent, w * 7)));
            uniqueItemReturnRent.setRentWeek(ABSUtil.getWeekNumber(ABSUtil.getDatePlusDays(startDateReturnRent, w * 7)));
            try {
                pdUniqueItemReturnRent.create(trans, uniqueItemReturnRent);
            } catch(Exception e) {
                ExceptionHandlerServer.addToLog("The uniqueItemReturnRent already exists because the item is returned in the same week to the same customer!");
            }
        }
    }

    protected long createCGPBatch(Transaction trans, int cartNumber, int batchNumber) throws ServerArchipelException {
        // Status 0 batch for the cart with soil workstation, user, time and the workstation's
        // district; clean fields, weight and washing process start empty.
        CGPBatch cgpBatch = new CGPBatch();
        cgpBatch.setBatchNumber(batchNumber);
        cgpBatch.setWashingProcess(null);
        cgpBatch.setSoilWorkstation(session.getWorkstation());
        cgpBatch.setSoilSystemUser(new SysUserProfile(session.getSysUserProfile().getID()));
        cgpBatch.setSoilTimestamp(new Timestamp(System.currentTimeMillis()));
        cgpBatch.setWeight(0.0);
        cgpBatch.setDistrict(session.getWorkstation().getCgpDistrict());
        cgpBatch.setCleanWorkstation(null);
        cgpBatch.setCleanSystemUser(null);
        cgpBatch.setCleanTimestamp(null);
        cgpBatch.setCartNumber(cartNumber);
        cgpBatch.setStatus(0);
        pdCGPBatch.create(trans, cgpBatch);
        return cgpBatch.getID();
    }

    protected String getSortingSystemStringForCGP(UniqueItem ui) {
        // Null while CGPWORKSPOTS is off or the item has no customer. Definition 2 for a wearer
        // without locker falls through 3 and ends at the wearer number, and pool items end at the
        // product code.
        if (hasCGPWorkSpots && ui != null && ui.getCustomer() != null) {
            UniqueItemNonPool uinp = null;
            if (ui instanceof UniqueItemNonPool) {
                uinp = (UniqueItemNonPool) ui;
            }
            // cases fall through to the next sort definition when the data for the chosen one is missing
            switch (ui.getCustomer().getCgpSortDefinition()) {
                case 0:

                    if (ui.getCustomer() != null) {
                        return String.valueOf(ui.getCustomer().getNumber());
                    }
                case 1:
                    if (ui instanceof UniqueItemNonPool && uinp.getWearerEmployment() != null && uinp.getWearerEmployment().getDistributionPoint() != null
                            && uinp.getWearerEmployment().getDistributionPoint().getDepartment() != null) {
                        return String.valueOf(uinp.getWearerEmployment().getDistributionPoint().getDepartment().getNumber());
                    }
                case 2:
                    if (ui instanceof UniqueItemNonPool && uinp.getWearerEmployment() != null && uinp.getWearerEmployment().getLocker() != null) {
                        return uinp.getWearerEmployment().getLocker().getBank();
                    }
                case 3:
                    if (ui instanceof UniqueItemNonPool && uinp.getWearerEmployment() != null && uinp.getWearerEmployment().getLocker() != null) {
                        return ABSUtil.getFixLengthString(uinp.getWearerEmployment().getLocker().getBank(), 6) + uinp.getWearerEmployment().getLocker().getLocker();
                    }
                case 4:
                    if (ui instanceof UniqueItemNonPool && uinp.getWearerEmployment() != null && uinp.getWearerEmployment().getWearer() != null) {
                        return String.valueOf(uinp.getWearerEmployment().getWearer().getWearerNumber());
                    }
                case 5:
                    if (ui instanceof UniqueItemNonPool && uinp.getWearerEmployment() != null && uinp.getWearerEmployment().getWearer() != null && uinp.getWearerEmployment().getWearer().getFullName() != null) {
                        // The characters of WEARERNAMEGROUPING are read in order and the group is
                        // the last one not after the name's first character; with ADM, Kelly falls
                        // in group D and a name before A gives '-'.
                        String ssWearerNameGrouping = "";
                        try {
                            ssWearerNameGrouping = AppServer.getInstance().getStringSettingValue(plantProcess == null ? session.getCurrentBusinessUnit().getPlant() : plantProcess.getPlant(), "WEARERNAMEGROUPING");
                        }catch(ServerArchipelException e){
                            ExceptionHandlerServer.handleWithLogOnly(e, "Error getting system setting WEARERNAMEGROUPING!");
                        }
                        if (ssWearerNameGrouping != null && !ssWearerNameGrouping.equals("")) {
                            char wearerNamefirstChar = uinp.getWearerEmployment().getWearer().getFullName().charAt(0);
                            char group = '-';
                            char[] wearerNameGrouping = ssWearerNameGrouping.toCharArray();
                            for(int i = 0; i < wearerNameGrouping.length && wearerNameGrouping[i] <= wearerNamefirstChar; i++){
                                group = wearerNameGrouping[i];
                            }
                            return String.valueOf(group);
                        }
                        else
                            return "-";
                    }
                case 6:
                    if (ui.getProduct() != null) {
                        return ui.getProduct().getCode();
                    }
                case 7:
                    if (ui.getProduct() != null && ui.getSizeDefinition() != null) {
                        return ABSUtil.getFixLengthString(ui.getProduct().getCode(), 12) + ui.getSizeDefinition().getCode();
                    }
            }
        }
        return null;
    }

    /**
     * Orders the unique and non-unique items to rag by customer number, wearer number, product
     * code and size code, so that the rag run meets each customer's items together.
     */
    public static class MyRagItemsComparator implements java.util.Comparator<Object>, java.io.Serializable
    {
        private static final long serialVersionUID = 1L;

        @Override
        public int compare(Object o1, Object o2)
        {
            // Customer number first, then wearer number, product code and size code; items without
            // wearer data count as number 0.
            int result = Long.compare(getCustomerNumber(o1), getCustomerNumber(o2));
            if (result == 0)
                result = Long.compare(getWearerNumber(o1), getWearerNumber(o2));
            if (result == 0)
                result = compareCodes(getProduct(o1) == null ? null : getProduct(o1).getCode(), getProduct(o2) == null ? null : getProduct(o2).getCode());
            if (result == 0)
                result = compareCodes(getSizeDefinition(o1) == null ? null : getSizeDefinition(o1).getCode(), getSizeDefinition(o2) == null ? null : getSizeDefinition(o2).getCode());
            return result;
        }

        private static int compareCodes(String c1, String c2)
        {
            // A null code sorts before any code, and two nulls are equal.
            if (c1 == null)
                return c2 == null ? 0 : -1;
            return c2 == null ? 1 : c1.compareTo(c2);
        }

        private static WearerEmployment getWearerEmployment(Object o)
        {
            // Non-pool unique items give their employment and non-unique items their wearer
            // inventory's; anything else, pool items included, gives null.
            if (o instanceof UniqueItemNonPool)
                return ((UniqueItemNonPool) o).getWearerEmployment();
            if (o instanceof NonUniqueItem && ((NonUniqueItem) o).getWearerInventory() != null)
                return ((NonUniqueItem) o).getWearerInventory().getWearerEmployment();
            return null;
        }

        private static long getCustomerNumber(Object o)
        {
            WearerEmployment we = getWearerEmployment(o);
            return (we == null || we.getWearer() == null || we.getWearer().getCustomer() == null) ? 0 : we.getWearer().getCustomer().getNumber();
        }

        private static long getWearerNumber(Object o)
        {
            WearerEmployment we = getWearerEmployment(o);
            return (we == null || we.getWearer() == null) ? 0 : we.getWearer().getWearerNumber();
        }

        private static Product getProduct(Object o)
        {
            // Unique items answer from their own product; non-unique items use their wearer
            // inventory's.
            if (o instanceof UniqueItem)
                return ((UniqueItem) o).getProduct();
            if (o instanceof NonUniqueItem && ((NonUniqueItem) o).getWearerInventory() != null)
                return ((NonUniqueItem) o).getWearerInventory().getProduct();
            return null;
        }

        private static obvatia.bl.product.SizeDefinition getSizeDefinition(Object o)
        {
            if (o instanceof UniqueItem)
                return ((UniqueItem) o).getSizeDefinition();
            if (o instanceof NonUniqueItem && ((NonUniqueItem) o).getWearerInventory() != null)
                return ((NonUniqueItem) o).getWearerInventory().getSizeDefinition();
            return null;
        }
    }
}
