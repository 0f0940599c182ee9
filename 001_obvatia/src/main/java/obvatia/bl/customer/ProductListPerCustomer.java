/*
 * Stores one customer's product line settings as a persistent record: product, finishing method
 * and size, plus pricing, billing, delivery, wash and stock options. Most of it is plain accessors
 * that keep references as given. A few methods derive answers from those settings: the rent price
 * type from the rent flags, whether an invoice line type is invoiced, the minimum quantity to
 * invoice, and whether a date is active or a delivery day. Prices and discounts are kept per price
 * type in four maps. Callers fill them through setAllPrices, setCurrentPrice and the discount
 * setters before asking shouldInvoice, and setToNull empties them.
 */
package obvatia.bl.customer;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.FinishingCode;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.ors.TreatmentCheckScheme;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.TreatmentsPerSubcontractor;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.product.WeighingCategory;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.customer.DTOCustomer;
import obvatia.dto.DTOFinishingMethodCodeDesc;
import obvatia.dto.DTONumber;
import obvatia.dto.product.DTOProduct;
import obvatia.util.ABSUtil;

public class ProductListPerCustomer extends PersistentObject implements IPriceParent
{
	private static final long serialVersionUID = 1L;

	/**
	 * The Customer reference and customerID are stored apart. setCustomer does not update
	 * customerID and setCustomerID does not touch the reference, so code that changes one must
	 * keep the other in step.
	 */
	private Customer customer;
	private Product product;
	private FinishingMethod finishingMethod;
	/**
	 * Raw list kept as given and separate from the per-type price maps further down;
	 * getCurrentPrice and shouldInvoice never read it.
	 */
	private ArrayList allChangePerWeekCurrentPrices;
	private SizeDefinition sizeDefinition;
	private boolean productActive;
	private boolean finishingMethodActive;
	private BusinessUnit rentBusinessUnit;
	private CustomerCostReportPrice actualCostReportPrice;
	private ProductConversion productConversion;
	private long customerID;
	private int fixedQuantity;
	private int priceUsage;
	private boolean chargeResValueNewOnly;
	private int chargeWashesPack;
	/**
	 * Code read by isLOGEnabled, isCOGEnabled and isPriceApplicable. A value of 3 turns
	 * isLOGEnabled off. Values 1 and 3 let isCOGEnabled answer true when the system setting is on.
	 * Any non-zero value makes the wash price inapplicable while COG charging is off. A value of 0
	 * keeps the wash price applicable whatever the setting but leaves isCOGEnabled false.
	 */
	private int chargeWashesOnlyForCOG;
	private int minimumQuantity;
	/**
	 * Used as a percentage in getMinQuantityToInvoice(int, int), where it is divided by 100;
	 * minimumTurnAroundValue further down is a separate field that the calculation does not read.
	 */
	private double minimumTurnAround;
	/**
	 * Initialised to 0, so getChargeExcess returns 0 rather than null until a setter stores
	 * something else. Every constructor, the long one included, leaves it at this value.
	 */
	private Integer chargeExcess = 0;
	private int inventoryBillingType;
	private boolean chargeLossForPool;
	private boolean invWashBasedOnSoil;
	private ResidualValueScheme residualValueScheme;
	private int resetRvUponReissue;
	/**
	 * Same type as residualValueScheme but a separate reference; setting one does not change the
	 * other.
	 */
	private ResidualValueScheme depreciationLossScheme;
	/**
	 * Stored code. The static isReturnMerchandiseForDeeDeliveryScheme takes such a value as an
	 * argument instead of reading this field, so asking it about this line means passing
	 * getDelayedEvenExchange().
	 */
	private int delayedEvenExchange;
	private DeliveryScheme deeDeliveryScheme;
	private int deeDeliveryFrequency;
	private SeasonType seasonType;
	/**
	 * Raw list of delivery days, checked through Day.containsDay by the date helpers near the end;
	 * null makes every one of them answer false. The list is kept by reference, so mutating it
	 * after setDeliveryDays changes those answers.
	 */
	private ArrayList deliveryDays;
	private int soilCountMethod;
	private int allowSales;
	private int srcMethod;
	private float srcPercentageSoilCount;
	private float srcPercentageInventory;
	private int srcQuantity;
	private float srcPercentageBilledQty;
	private String customCode;
	private String customDescription;
	private int wearerGarmentsBudgetValue;
	private boolean allowModificationsForSales;
	private boolean allowModificationsForRent;
	private EmblemTemplate emblemTemplate;
	private int specificPutUpType;
	private WashingProcess washProcess;
	private FinishingCode finishingCode;
	private long eANNumber;
	private GainLostReason gainReason;
	private Competitor gainedFrom;
	private GainLostReason lostReason;
	private Competitor lostTo;
	private String depositStockLocation;
	private double depositStockChargePercentage;
	private CustomerBudgetDefinition customerBudegetDef;
	private int srcChargeRent;
	/**
	 * An Integer, so it is null when no specific value is set; unboxing it into an int then throws
	 * a NullPointerException.
	 */
	private Integer specificFillPercentage;
	private int imageCare;
	private LabelLayout deliveryLabelLayout;
	private TreatmentCheckScheme treatmentCheckScheme;
	private TreatmentsPerSubcontractor treatmentPerSubcontractor;
	private int allowReturnToStock;
	private ContractPurchaseOrder contractPurchaseOrder;
	private ContractPurchaseOrderLine contractPurchaseOrderLine;
	private int allowPreWash;
	private StockRoom defaultStockroom;
	private Supplier defaultSupplier;
	private CustomerCostSpecification customerCostSpecification;
	private double internalCalcPercentageLog;
	private double internalCalcPercentageCog;
	/**
	 * Also a nullable Integer, with the same rule: unboxing null throws.
	 */
	private Integer noOfWashesNoCheckPoint;
	private int autoSoil;
	/**
	 * Raw list; the compiler does not check element types, so readers cast what they take out.
	 */
	private ArrayList autoSoilQuantityLines;
	private int quantityReturned;
	private boolean reactivate;
	private Date addFlagStartDate;
	private boolean theOnlyActiveRowWithThisProdSize;
	/**
	 * Checked first by getRentType: when true, the rent type is 8 whatever rentPriceFrequency and
	 * changesPerWeek say.
	 */
	private boolean invoiceFreqRelatedRentPrice;
	/**
	 * Bounds used by isActive; null on either side leaves that side open.
	 */
	private Date dateActive;
	private Date dateInactive;
	private int billingMethod;
	private ArrayList<PLPCDistribPointNoBudget> allPLPCDistribPointNoBudget;
	private boolean codeUniquely;
	private boolean onSiteInventoryCount;
	private int percentageAfterDepreciation;
	private boolean returnStockAllowed;
	private int inventoryInCirc;
	/**
	 * Besides selecting rent type 2 in getRentType, this flag blocks invoicing of wash-priced line
	 * types in shouldInvoice unless ssChargeWashChangesWeek is passed as true.
	 */
	private boolean changesPerWeek;
	private int minFrequency;
	private boolean alreadyInvoiced;
	private int numberWashesSpecialTreatment;
	/**
	 * DTO copies of related records (residual value scheme, emblem template, sales persons,
	 * product, finishing method, size definition) are stored apart from the entity references. No
	 * method here converts between the two forms, so each pair is filled and kept consistent by
	 * the code that sets it.
	 */
	private DTOCodeDesc dTOResidualValueScheme;
	private DTOCodeDesc dTOEmblemTemplate;
	private boolean straightEvenExchange;
	private DTONumber dTOSalesPerson;
	private int chargeRentNoReturnPoolAfterWeeks;
	private boolean budgetRelevant;
	private int onSiteInventory;
	private boolean invoicePeriodClosed;
	private int totalInCirculation;
	private int totalInCirculationCharged;
	/**
	 * No check keeps minQtyToDeliver at or below maxQtyToDeliver; the setters store any int.
	 */
	private int minQtyToDeliver;
	private int maxQtyToDeliver;
	private boolean fixedStockRoom;
	private int chargeServiceCosts;
	private int chargeServiceCostsFor;
	private WeighingCategory specificWeighingCategory;
	private int costPriceInclWashSalesPrice;
	private int costPriceInclRentPrice;
	private int costPriceInclWeightPrice;
	private int costPriceInclCostReportPrice;
	private long nANNumber;
	private long minimumTurnAroundValue;
	private int budgetUsage;
	private CustomerBudgetDefinition rentCustBudgetDefinition;
	private CustomerBudgetDefinition salesCustBudgetDefinition;
	private int selfPayment;
	private boolean commissionPayable;
	private Date commissionEndDate;
	private boolean notChargeOutstandingLoans;
	private int endRentDateMethod;
	private int seasonalRent;
	private boolean showFOCRentOnInvoice;
	private boolean gdImportRelevant;
	private boolean minResidualValueAmount;
	private boolean cleanCount;
	private int srcFrequency;
	private boolean chargeStockRoomInventory;
	private int qtyFreeOfCharge;
	private int customBundleSize;
	/**
	 * Only counts in getRentType when the caller also passes hasUnderUse as true; a line with this
	 * flag alone gets rent type 1.
	 */
	private boolean chargeOverUse;
	private boolean deliverReplaceQty;
	private boolean autoReplAfterLifeTime;
	private boolean automaticSales;
	private boolean customerRelated;
	/**
	 * Second in getRentType's order: it gives 4 unless invoiceFreqRelatedRentPrice is also set.
	 */
	private boolean rentPriceFrequency;
	private boolean chargeRentInactiveSeason;
	private int freeQtyFrequency;
	private int maxWashes;
	private DTOProduct dTOProduct;
	private DTOFinishingMethodCodeDesc dTOFinMethod;
	private DTOCodeDesc dTOSizeDefinition;
	private DTONumber dTOSalesEmployee2;
	/**
	 * Separate from getAllPrices(1) and getCurrentPrice(1): filling one does not fill the other.
	 */
	private ArrayList allWashCurrentPrices;
	/**
	 * These Hashtable stores are kept apart from the HashMap-based per-type prices and discounts.
	 * setCurrentPrice, setCurrentDiscount and setToNull leave them untouched, and
	 * getCurrentPriceValue does not read them.
	 */
	private Hashtable currPrices;
	private double soilWeight;
	private int outstandingLoan;
	private double weeklyCharge;
	private Hashtable currDiscounts;
	private long processBU_ID;
	private boolean bm1FixedWearers;
	private int chargeLossUniquePoolDays;
	private boolean autoReplacementDifference;
	private String location;
	private boolean uniqueLocation;
	private boolean depositStockAllowed;
	private boolean allowToReplace;
	private String sortAddress;
	private String remark;
	private boolean sterilisationRequired;
	private boolean orderViaWeb;
	private double autoSoilPercentage;
	private boolean freeCleanChange;
	/**
	 * Held as given; a MyDummyGroup cannot change once built, so different values mean setting a
	 * new instance.
	 */
	private MyDummyGroup dummyGroup;
	private Employee salesPerson;
	private Employee salesEmployee2;
	private int chargeRentNotReturned;
	private boolean gDWithConditions;
	private int raggedItemAction;
	private int confirmProductOnPda;
	private ArrayList allPlpcFixedWearers;
	private ProductListPerDistributionPoint lastPLPDP;
	private boolean createPackingNote;
	private Date dateUtilCorrection;
	private ArrayList onSiteInventoryAdjustmentLines;
	private String descriptionChargeWashesOnlyForCOG;
	private int minQuantityToInvoice;
	private BusinessUnit processingBU;
	private DTOCustomer dTOCustomer;

	/**
	 * Leaves every field at its Java default except chargeExcess and the four price and discount
	 * maps, which their initialisers set.
	 */
	public ProductListPerCustomer()
	{
	}

	/**
	 * Same as the no-argument form but passes the record identifier to PersistentObject.
	 */
	public ProductListPerCustomer(long id)
	{
		super(id);
	}

	/**
	 * Fills the scalar settings of an existing row in one call. It copies the listed values and
	 * hands id, systemUserID and timestamp to PersistentObject. It sets no object reference, so
	 * customer, product, size definition, prices and delivery days stay null until their setters
	 * run. Fields outside the parameter list, such as invoiceFreqRelatedRentPrice and
	 * inventoryInCirc, keep their defaults (false and 0). getRentType and
	 * getMinQuantityToInvoice(int, int) therefore see those defaults until the fields are set.
	 */
	public ProductListPerCustomer(long id, long customerID, Date dateActive, Date dateInactive, boolean codeUniquely, double soilWeight,
			boolean onSiteInventoryCount, boolean rentPriceFrequency, boolean changesPerWeek, int percentageAfterDepreciation, int billingMethod,
			int soilCountMethod, int srcMethod, boolean cleanCount, float srcPercentageSoilCount, float srcPercentageInventory, int srcQuantity,
			int srcFrequency, boolean chargeOverUse, boolean chargeStockRoomInventory, double minimumTurnAround, int minimumQuantity,
			int qtyFreeOfCharge, String customCode, String customDescription, int customBundleSize, int delayedEvenExchange,
			boolean automaticSales, boolean customerRelated, boolean autoReplAfterLifeTime, int specificPutUpType, int chargeWashesOnlyForCOG,
			boolean returnStockAllowed, int maxWashes, int numberWashesSpecialTreatment, boolean depositStockAllowed, String depositStockLocation,
			double depositStockChargePercentage, boolean allowToReplace, String remark, int wearerGarmentsBudgetValue, String location,
			boolean chargeResValueNewOnly, boolean uniqueLocation, boolean autoReplacementDifference, int priceUsage, int srcChargeRent,
			long systemUserID, Timestamp timestamp)
	{
		super(id);
		this.customerID = customerID;
		this.dateActive = dateActive;
		this.dateInactive = dateInactive;
		this.codeUniquely = codeUniquely;
		this.soilWeight = soilWeight;
		this.onSiteInventoryCount = onSiteInventoryCount;
		this.rentPriceFrequency = rentPriceFrequency;
		this.changesPerWeek = changesPerWeek;
		this.percentageAfterDepreciation = percentageAfterDepreciation;
		this.billingMethod = billingMethod;
		this.soilCountMethod = soilCountMethod;
		this.srcMethod = srcMethod;
		this.cleanCount = cleanCount;
		this.srcPercentageSoilCount = srcPercentageSoilCount;
		this.srcPercentageInventory = srcPercentageInventory;
		this.srcQuantity = srcQuantity;
		this.srcFrequency = srcFrequency;
		this.chargeOverUse = chargeOverUse;
		this.chargeStockRoomInventory = chargeStockRoomInventory;
		this.minimumTurnAround = minimumTurnAround;
		this.minimumQuantity = minimumQuantity;
		this.qtyFreeOfCharge = qtyFreeOfCharge;
		this.customCode = customCode;
		this.customDescription = customDescription;
		this.customBundleSize = customBundleSize;
		this.delayedEvenExchange = delayedEvenExchange;
		this.automaticSales = automaticSales;
		this.customerRelated = customerRelated;
		this.autoReplAfterLifeTime = autoReplAfterLifeTime;
		this.specificPutUpType = specificPutUpType;
		this.chargeWashesOnlyForCOG = chargeWashesOnlyForCOG;
		this.returnStockAllowed = returnStockAllowed;
		this.maxWashes = maxWashes;
		this.numberWashesSpecialTreatment = numberWashesSpecialTreatment;
		this.depositStockAllowed = depositStockAllowed;
		this.depositStockLocation = depositStockLocation;
		this.depositStockChargePercentage = depositStockChargePercentage;
		this.allowToReplace = allowToReplace;
		this.remark = remark;
		this.wearerGarmentsBudgetValue = wearerGarmentsBudgetValue;
		this.location = location;
		this.chargeResValueNewOnly = chargeResValueNewOnly;
		this.uniqueLocation = uniqueLocation;
		this.autoReplacementDifference = autoReplacementDifference;
		this.priceUsage = priceUsage;
		this.srcChargeRent = srcChargeRent;
		// The audit values go through the inherited setters, because super(id) passes only the
		// identifier.
		setSystemUserID(systemUserID);
		setTimestamp(timestamp);
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}

	public Product getProduct()
	{
		return product;
	}

	public void setProduct(Product product)
	{
		this.product = product;
	}

	public FinishingMethod getFinishingMethod()
	{
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod)
	{
		this.finishingMethod = finishingMethod;
	}

	public ArrayList getAllChangePerWeekCurrentPrices()
	{
		return allChangePerWeekCurrentPrices;
	}

	public void setAllChangePerWeekCurrentPrices(ArrayList allChangePerWeekCurrentPrices)
	{
		this.allChangePerWeekCurrentPrices = allChangePerWeekCurrentPrices;
	}

	public SizeDefinition getSizeDefinition()
	{
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition)
	{
		this.sizeDefinition = sizeDefinition;
	}

	public boolean isProductActive()
	{
		return productActive;
	}

	public void setProductActive(boolean productActive)
	{
		this.productActive = productActive;
	}

	public void setFinishingMethodActive(boolean finishingMethodActive)
	{
		this.finishingMethodActive = finishingMethodActive;
	}

	public BusinessUnit getRentBusinessUnit()
	{
		return rentBusinessUnit;
	}

	public void setRentBusinessUnit(BusinessUnit rentBusinessUnit)
	{
		this.rentBusinessUnit = rentBusinessUnit;
	}

	public void setActualCostReportPrice(CustomerCostReportPrice actualCostReportPrice)
	{
		this.actualCostReportPrice = actualCostReportPrice;
	}

	public ProductConversion getProductConversion()
	{
		return productConversion;
	}

	public void setProductConversion(ProductConversion productConversion)
	{
		this.productConversion = productConversion;
	}

	public long getCustomerID()
	{
		return customerID;
	}

	public void setCustomerID(long customerID)
	{
		this.customerID = customerID;
	}

	public void setFixedQuantity(int fixedQuantity)
	{
		this.fixedQuantity = fixedQuantity;
	}

	public int getPriceUsage()
	{
		return priceUsage;
	}

	public void setPriceUsage(int priceUsage)
	{
		this.priceUsage = priceUsage;
	}

	public boolean isChargeResValueNewOnly()
	{
		return chargeResValueNewOnly;
	}

	public void setChargeResValueNewOnly(boolean chargeResValueNewOnly)
	{
		this.chargeResValueNewOnly = chargeResValueNewOnly;
	}

	public int getChargeWashesPack()
	{
		return chargeWashesPack;
	}

	public void setChargeWashesPack(int chargeWashesPack)
	{
		this.chargeWashesPack = chargeWashesPack;
	}

	public int getChargeWashesOnlyForCOG()
	{
		return chargeWashesOnlyForCOG;
	}

	public void setChargeWashesOnlyForCOG(int chargeWashesOnlyForCOG)
	{
		this.chargeWashesOnlyForCOG = chargeWashesOnlyForCOG;
	}

	public int getMinimumQuantity()
	{
		return minimumQuantity;
	}

	public void setMinimumQuantity(int minimumQuantity)
	{
		this.minimumQuantity = minimumQuantity;
	}

	public double getMinimumTurnAround()
	{
		return minimumTurnAround;
	}

	public void setMinimumTurnAround(double minimumTurnAround)
	{
		this.minimumTurnAround = minimumTurnAround;
	}

	public Integer getChargeExcess()
	{
		return chargeExcess;
	}

	/**
	 * Accepts null; after that getChargeExcess returns null and unboxing its result throws.
	 */
	public void setChargeExcess(Integer chargeExcess)
	{
		this.chargeExcess = chargeExcess;
	}

	public int getInventoryBillingType()
	{
		return inventoryBillingType;
	}

	public void setInventoryBillingType(int inventoryBillingType)
	{
		this.inventoryBillingType = inventoryBillingType;
	}

	public boolean isChargeLossForPool()
	{
		return chargeLossForPool;
	}

	public void setChargeLossForPool(boolean chargeLossForPool)
	{
		this.chargeLossForPool = chargeLossForPool;
	}

	public boolean isInvWashBasedOnSoil()
	{
		return invWashBasedOnSoil;
	}

	public void setInvWashBasedOnSoil(boolean invWashBasedOnSoil)
	{
		this.invWashBasedOnSoil = invWashBasedOnSoil;
	}

	public ResidualValueScheme getResidualValueScheme()
	{
		return residualValueScheme;
	}

	public void setResidualValueScheme(ResidualValueScheme residualValueScheme)
	{
		this.residualValueScheme = residualValueScheme;
	}

	public int getResetRvUponReissue()
	{
		return resetRvUponReissue;
	}

	public void setResetRvUponReissue(int resetRvUponReissue)
	{
		this.resetRvUponReissue = resetRvUponReissue;
	}

	public ResidualValueScheme getDepreciationLossScheme()
	{
		return depreciationLossScheme;
	}

	public void setDepreciationLossScheme(ResidualValueScheme depreciationLossScheme)
	{
		this.depreciationLossScheme = depreciationLossScheme;
	}

	public int getDelayedEvenExchange()
	{
		return delayedEvenExchange;
	}

	public void setDelayedEvenExchange(int delayedEvenExchange)
	{
		this.delayedEvenExchange = delayedEvenExchange;
	}

	public DeliveryScheme getDeeDeliveryScheme()
	{
		return deeDeliveryScheme;
	}

	public void setDeeDeliveryScheme(DeliveryScheme deeDeliveryScheme)
	{
		this.deeDeliveryScheme = deeDeliveryScheme;
	}

	public int getDeeDeliveryFrequency()
	{
		return deeDeliveryFrequency;
	}

	public void setDeeDeliveryFrequency(int deeDeliveryFrequency)
	{
		this.deeDeliveryFrequency = deeDeliveryFrequency;
	}

	public SeasonType getSeasonType()
	{
		return seasonType;
	}

	public void setSeasonType(SeasonType seasonType)
	{
		this.seasonType = seasonType;
	}

	public ArrayList getDeliveryDays()
	{
		return deliveryDays;
	}

	public void setDeliveryDays(ArrayList deliveryDays)
	{
		this.deliveryDays = deliveryDays;
	}

	public int getSoilCountMethod()
	{
		return soilCountMethod;
	}

	public void setSoilCountMethod(int soilCountMethod)
	{
		this.soilCountMethod = soilCountMethod;
	}

	public int getAllowSales()
	{
		return allowSales;
	}

	public void setAllowSales(int allowSales)
	{
		this.allowSales = allowSales;
	}

	public int getSrcMethod()
	{
		return srcMethod;
	}

	public void setSrcMethod(int srcMethod)
	{
		this.srcMethod = srcMethod;
	}

	public float getSrcPercentageSoilCount()
	{
		return srcPercentageSoilCount;
	}

	public void setSrcPercentageSoilCount(float srcPercentageSoilCount)
	{
		this.srcPercentageSoilCount = srcPercentageSoilCount;
	}

	public float getSrcPercentageInventory()
	{
		return srcPercentageInventory;
	}

	public void setSrcPercentageInventory(float srcPercentageInventory)
	{
		this.srcPercentageInventory = srcPercentageInventory;
	}

	public int getSrcQuantity()
	{
		return srcQuantity;
	}

	public void setSrcQuantity(int srcQuantity)
	{
		this.srcQuantity = srcQuantity;
	}

	public float getSrcPercentageBilledQty()
	{
		return srcPercentageBilledQty;
	}

	public void setSrcPercentageBilledQty(float srcPercentageBilledQty)
	{
		this.srcPercentageBilledQty = srcPercentageBilledQty;
	}

	public String getCustomCode()
	{
		return customCode;
	}

	public void setCustomCode(String customCode)
	{
		this.customCode = customCode;
	}

	public String getCustomDescription()
	{
		return customDescription;
	}

	public void setCustomDescription(String customDescription)
	{
		this.customDescription = customDescription;
	}

	public int getWearerGarmentsBudgetValue()
	{
		return wearerGarmentsBudgetValue;
	}

	public void setWearerGarmentsBudgetValue(int wearerGarmentsBudgetValue)
	{
		this.wearerGarmentsBudgetValue = wearerGarmentsBudgetValue;
	}

	public boolean isAllowModificationsForSales()
	{
		return allowModificationsForSales;
	}

	public void setAllowModificationsForSales(boolean allowModificationsForSales)
	{
		this.allowModificationsForSales = allowModificationsForSales;
	}

	public boolean isAllowModificationsForRent()
	{
		return allowModificationsForRent;
	}

	public void setAllowModificationsForRent(boolean allowModificationsForRent)
	{
		this.allowModificationsForRent = allowModificationsForRent;
	}

	public EmblemTemplate getEmblemTemplate()
	{
		return emblemTemplate;
	}

	public void setEmblemTemplate(EmblemTemplate emblemTemplate)
	{
		this.emblemTemplate = emblemTemplate;
	}

	public int getSpecificPutUpType()
	{
		return specificPutUpType;
	}

	public void setSpecificPutUpType(int specificPutUpType)
	{
		this.specificPutUpType = specificPutUpType;
	}

	public WashingProcess getWashProcess()
	{
		return washProcess;
	}

	public void setWashProcess(WashingProcess washProcess)
	{
		this.washProcess = washProcess;
	}

	public FinishingCode getFinishingCode()
	{
		return finishingCode;
	}

	public void setFinishingCode(FinishingCode finishingCode)
	{
		this.finishingCode = finishingCode;
	}

	public long getEANNumber()
	{
		return eANNumber;
	}

	public void setEANNumber(long eANNumber)
	{
		this.eANNumber = eANNumber;
	}

	public GainLostReason getGainReason()
	{
		return gainReason;
	}

	public void setGainReason(GainLostReason gainReason)
	{
		this.gainReason = gainReason;
	}

	public Competitor getGainedFrom()
	{
		return gainedFrom;
	}

	public void setGainedFrom(Competitor gainedFrom)
	{
		this.gainedFrom = gainedFrom;
	}

	public GainLostReason getLostReason()
	{
		return lostReason;
	}

	public void setLostReason(GainLostReason lostReason)
	{
		this.lostReason = lostReason;
	}

	public Competitor getLostTo()
	{
		return lostTo;
	}

	public void setLostTo(Competitor lostTo)
	{
		this.lostTo = lostTo;
	}

	public String getDepositStockLocation()
	{
		return depositStockLocation;
	}

	public void setDepositStockLocation(String depositStockLocation)
	{
		this.depositStockLocation = depositStockLocation;
	}

	public double getDepositStockChargePercentage()
	{
		return depositStockChargePercentage;
	}

	public void setDepositStockChargePercentage(double depositStockChargePercentage)
	{
		this.depositStockChargePercentage = depositStockChargePercentage;
	}

	public CustomerBudgetDefinition getCustomerBudegetDef()
	{
		return customerBudegetDef;
	}

	public void setCustomerBudegetDef(CustomerBudgetDefinition customerBudegetDef)
	{
		this.customerBudegetDef = customerBudegetDef;
	}

	public int getSrcChargeRent()
	{
		return srcChargeRent;
	}

	public void setSrcChargeRent(int srcChargeRent)
	{
		this.srcChargeRent = srcChargeRent;
	}

	public Integer getSpecificFillPercentage()
	{
		return specificFillPercentage;
	}

	public void setSpecificFillPercentage(Integer specificFillPercentage)
	{
		this.specificFillPercentage = specificFillPercentage;
	}

	public int getImageCare()
	{
		return imageCare;
	}

	public void setImageCare(int imageCare)
	{
		this.imageCare = imageCare;
	}

	public LabelLayout getDeliveryLabelLayout()
	{
		return deliveryLabelLayout;
	}

	public void setDeliveryLabelLayout(LabelLayout deliveryLabelLayout)
	{
		this.deliveryLabelLayout = deliveryLabelLayout;
	}

	public TreatmentCheckScheme getTreatmentCheckScheme()
	{
		return treatmentCheckScheme;
	}

	public void setTreatmentCheckScheme(TreatmentCheckScheme treatmentCheckScheme)
	{
		this.treatmentCheckScheme = treatmentCheckScheme;
	}

	public TreatmentsPerSubcontractor getTreatmentPerSubcontractor()
	{
		return treatmentPerSubcontractor;
	}

	public void setTreatmentPerSubcontractor(TreatmentsPerSubcontractor treatmentPerSubcontractor)
	{
		this.treatmentPerSubcontractor = treatmentPerSubcontractor;
	}

	public int getAllowReturnToStock()
	{
		return allowReturnToStock;
	}

	public void setAllowReturnToStock(int allowReturnToStock)
	{
		this.allowReturnToStock = allowReturnToStock;
	}

	public ContractPurchaseOrder getContractPurchaseOrder()
	{
		return contractPurchaseOrder;
	}

	public void setContractPurchaseOrder(ContractPurchaseOrder contractPurchaseOrder)
	{
		this.contractPurchaseOrder = contractPurchaseOrder;
	}

	public ContractPurchaseOrderLine getContractPurchaseOrderLine()
	{
		return contractPurchaseOrderLine;
	}

	public void setContractPurchaseOrderLine(ContractPurchaseOrderLine contractPurchaseOrderLine)
	{
		this.contractPurchaseOrderLine = contractPurchaseOrderLine;
	}

	public int getAllowPreWash()
	{
		return allowPreWash;
	}

	public void setAllowPreWash(int allowPreWash)
	{
		this.allowPreWash = allowPreWash;
	}

	public StockRoom getDefaultStockroom()
	{
		return defaultStockroom;
	}

	public void setDefaultStockroom(StockRoom defaultStockroom)
	{
		this.defaultStockroom = defaultStockroom;
	}

	public Supplier getDefaultSupplier()
	{
		return defaultSupplier;
	}

	public void setDefaultSupplier(Supplier defaultSupplier)
	{
		this.defaultSupplier = defaultSupplier;
	}

	public CustomerCostSpecification getCustomerCostSpecification()
	{
		return customerCostSpecification;
	}

	public void setCustomerCostSpecification(CustomerCostSpecification customerCostSpecification)
	{
		this.customerCostSpecification = customerCostSpecification;
	}

	public double getInternalCalcPercentageLog()
	{
		return internalCalcPercentageLog;
	}

	public void setInternalCalcPercentageLog(double internalCalcPercentageLog)
	{
		this.internalCalcPercentageLog = internalCalcPercentageLog;
	}

	public double getInternalCalcPercentageCog()
	{
		return internalCalcPercentageCog;
	}

	public void setInternalCalcPercentageCog(double internalCalcPercentageCog)
	{
		this.internalCalcPercentageCog = internalCalcPercentageCog;
	}

	public Integer getNoOfWashesNoCheckPoint()
	{
		return noOfWashesNoCheckPoint;
	}

	public void setNoOfWashesNoCheckPoint(Integer noOfWashesNoCheckPoint)
	{
		this.noOfWashesNoCheckPoint = noOfWashesNoCheckPoint;
	}

	public int getAutoSoil()
	{
		return autoSoil;
	}

	public void setAutoSoil(int autoSoil)
	{
		this.autoSoil = autoSoil;
	}

	public ArrayList getAutoSoilQuantityLines()
	{
		return autoSoilQuantityLines;
	}

	public void setAutoSoilQuantityLines(ArrayList autoSoilQuantityLines)
	{
		this.autoSoilQuantityLines = autoSoilQuantityLines;
	}

	public int getQuantityReturned()
	{
		return quantityReturned;
	}

	public void setQuantityReturned(int quantityReturned)
	{
		this.quantityReturned = quantityReturned;
	}

	public boolean isReactivate()
	{
		return reactivate;
	}

	public void setReactivate(boolean reactivate)
	{
		this.reactivate = reactivate;
	}

	public void setAddFlagStartDate(Date addFlagStartDate)
	{
		this.addFlagStartDate = addFlagStartDate;
	}

	public boolean isTheOnlyActiveRowWithThisProdSize()
	{
		return theOnlyActiveRowWithThisProdSize;
	}

	public void setTheOnlyActiveRowWithThisProdSize(boolean theOnlyActiveRowWithThisProdSize)
	{
		this.theOnlyActiveRowWithThisProdSize = theOnlyActiveRowWithThisProdSize;
	}

	public boolean isInvoiceFreqRelatedRentPrice()
	{
		return invoiceFreqRelatedRentPrice;
	}

	public void setInvoiceFreqRelatedRentPrice(boolean invoiceFreqRelatedRentPrice)
	{
		this.invoiceFreqRelatedRentPrice = invoiceFreqRelatedRentPrice;
	}

	public Date getDateActive()
	{
		return dateActive;
	}

	public void setDateActive(Date dateActive)
	{
		this.dateActive = dateActive;
	}

	public Date getDateInactive()
	{
		return dateInactive;
	}

	public void setDateInactive(Date dateInactive)
	{
		this.dateInactive = dateInactive;
	}

	public int getBillingMethod()
	{
		return billingMethod;
	}

	public void setBillingMethod(int billingMethod)
	{
		this.billingMethod = billingMethod;
	}

	public ArrayList<PLPCDistribPointNoBudget> getAllPLPCDistribPointNoBudget()
	{
		return allPLPCDistribPointNoBudget;
	}

	/**
	 * Keeps the caller's list itself, so later additions to it appear through the getter.
	 */
	public void setAllPLPCDistribPointNoBudget(ArrayList<PLPCDistribPointNoBudget> allPLPCDistribPointNoBudget)
	{
		this.allPLPCDistribPointNoBudget = allPLPCDistribPointNoBudget;
	}

	public boolean isCodeUniquely()
	{
		return codeUniquely;
	}

	public void setCodeUniquely(boolean codeUniquely)
	{
		this.codeUniquely = codeUniquely;
	}

	public boolean isOnSiteInventoryCount()
	{
		return onSiteInventoryCount;
	}

	public void setOnSiteInventoryCount(boolean onSiteInventoryCount)
	{
		this.onSiteInventoryCount = onSiteInventoryCount;
	}

	public int getPercentageAfterDepreciation()
	{
		return percentageAfterDepreciation;
	}

	public void setPercentageAfterDepreciation(int percentageAfterDepreciation)
	{
		this.percentageAfterDepreciation = percentageAfterDepreciation;
	}

	public boolean isReturnStockAllowed()
	{
		return returnStockAllowed;
	}

	public void setReturnStockAllowed(boolean returnStockAllowed)
	{
		this.returnStockAllowed = returnStockAllowed;
	}

	public int getInventoryInCirc()
	{
		return inventoryInCirc;
	}

	public void setInventoryInCirc(int inventoryInCirc)
	{
		this.inventoryInCirc = inventoryInCirc;
	}

	public boolean isChangesPerWeek()
	{
		return changesPerWeek;
	}

	public void setChangesPerWeek(boolean changesPerWeek)
	{
		this.changesPerWeek = changesPerWeek;
	}

	public int getMinFrequency()
	{
		return minFrequency;
	}

	public void setMinFrequency(int minFrequency)
	{
		this.minFrequency = minFrequency;
	}

	public void setAlreadyInvoiced(boolean alreadyInvoiced)
	{
		this.alreadyInvoiced = alreadyInvoiced;
	}

	public int getNumberWashesSpecialTreatment()
	{
		return numberWashesSpecialTreatment;
	}

	public void setNumberWashesSpecialTreatment(int numberWashesSpecialTreatment)
	{
		this.numberWashesSpecialTreatment = numberWashesSpecialTreatment;
	}

	public void setDTOResidualValueScheme(DTOCodeDesc dTOResidualValueScheme)
	{
		this.dTOResidualValueScheme = dTOResidualValueScheme;
	}

	public void setDTOEmblemTemplate(DTOCodeDesc dTOEmblemTemplate)
	{
		this.dTOEmblemTemplate = dTOEmblemTemplate;
	}

	public boolean isStraightEvenExchange()
	{
		return straightEvenExchange;
	}

	public void setStraightEvenExchange(boolean straightEvenExchange)
	{
		this.straightEvenExchange = straightEvenExchange;
	}

	public void setDTOSalesPerson(DTONumber dTOSalesPerson)
	{
		this.dTOSalesPerson = dTOSalesPerson;
	}

	public int getChargeRentNoReturnPoolAfterWeeks()
	{
		return chargeRentNoReturnPoolAfterWeeks;
	}

	public void setChargeRentNoReturnPoolAfterWeeks(int chargeRentNoReturnPoolAfterWeeks)
	{
		this.chargeRentNoReturnPoolAfterWeeks = chargeRentNoReturnPoolAfterWeeks;
	}

	public boolean isBudgetRelevant()
	{
		return budgetRelevant;
	}

	public void setBudgetRelevant(boolean budgetRelevant)
	{
		this.budgetRelevant = budgetRelevant;
	}

	public int getOnSiteInventory()
	{
		return onSiteInventory;
	}

	public void setOnSiteInventory(int onSiteInventory)
	{
		this.onSiteInventory = onSiteInventory;
	}

	public void setInvoicePeriodClosed(boolean invoicePeriodClosed)
	{
		this.invoicePeriodClosed = invoicePeriodClosed;
	}

	public int getTotalInCirculation()
	{
		return totalInCirculation;
	}

	public void setTotalInCirculation(int totalInCirculation)
	{
		this.totalInCirculation = totalInCirculation;
	}

	public void setTotalInCirculationCharged(int totalInCirculationCharged)
	{
		this.totalInCirculationCharged = totalInCirculationCharged;
	}

	public int getMinQtyToDeliver()
	{
		return minQtyToDeliver;
	}

	public void setMinQtyToDeliver(int minQtyToDeliver)
	{
		this.minQtyToDeliver = minQtyToDeliver;
	}

	public int getMaxQtyToDeliver()
	{
		return maxQtyToDeliver;
	}

	public void setMaxQtyToDeliver(int maxQtyToDeliver)
	{
		this.maxQtyToDeliver = maxQtyToDeliver;
	}

	public boolean isFixedStockRoom()
	{
		return fixedStockRoom;
	}

	public void setFixedStockRoom(boolean fixedStockRoom)
	{
		this.fixedStockRoom = fixedStockRoom;
	}

	public int getChargeServiceCosts()
	{
		return chargeServiceCosts;
	}

	public void setChargeServiceCosts(int chargeServiceCosts)
	{
		this.chargeServiceCosts = chargeServiceCosts;
	}

	public int getChargeServiceCostsFor()
	{
		return chargeServiceCostsFor;
	}

	public void setChargeServiceCostsFor(int chargeServiceCostsFor)
	{
		this.chargeServiceCostsFor = chargeServiceCostsFor;
	}

	public WeighingCategory getSpecificWeighingCategory()
	{
		return specificWeighingCategory;
	}

	public void setSpecificWeighingCategory(WeighingCategory specificWeighingCategory)
	{
		this.specificWeighingCategory = specificWeighingCategory;
	}

	public void setCostPriceInclWashSalesPrice(int costPriceInclWashSalesPrice)
	{
		this.costPriceInclWashSalesPrice = costPriceInclWashSalesPrice;
	}

	public void setCostPriceInclRentPrice(int costPriceInclRentPrice)
	{
		this.costPriceInclRentPrice = costPriceInclRentPrice;
	}

	public void setCostPriceInclWeightPrice(int costPriceInclWeightPrice)
	{
		this.costPriceInclWeightPrice = costPriceInclWeightPrice;
	}

	public void setCostPriceInclCostReportPrice(int costPriceInclCostReportPrice)
	{
		this.costPriceInclCostReportPrice = costPriceInclCostReportPrice;
	}

	public long getNANNumber()
	{
		return nANNumber;
	}

	public void setNANNumber(long nANNumber)
	{
		this.nANNumber = nANNumber;
	}

	public long getMinimumTurnAroundValue()
	{
		return minimumTurnAroundValue;
	}

	public void setMinimumTurnAroundValue(long minimumTurnAroundValue)
	{
		this.minimumTurnAroundValue = minimumTurnAroundValue;
	}

	public int getBudgetUsage()
	{
		return budgetUsage;
	}

	public void setBudgetUsage(int budgetUsage)
	{
		this.budgetUsage = budgetUsage;
	}

	public CustomerBudgetDefinition getRentCustBudgetDefinition()
	{
		return rentCustBudgetDefinition;
	}

	public void setRentCustBudgetDefinition(CustomerBudgetDefinition rentCustBudgetDefinition)
	{
		this.rentCustBudgetDefinition = rentCustBudgetDefinition;
	}

	public CustomerBudgetDefinition getSalesCustBudgetDefinition()
	{
		return salesCustBudgetDefinition;
	}

	public void setSalesCustBudgetDefinition(CustomerBudgetDefinition salesCustBudgetDefinition)
	{
		this.salesCustBudgetDefinition = salesCustBudgetDefinition;
	}

	public int getSelfPayment()
	{
		return selfPayment;
	}

	public void setSelfPayment(int selfPayment)
	{
		this.selfPayment = selfPayment;
	}

	public boolean isCommissionPayable()
	{
		return commissionPayable;
	}

	public void setCommissionPayable(boolean commissionPayable)
	{
		this.commissionPayable = commissionPayable;
	}

	public Date getCommissionEndDate()
	{
		return commissionEndDate;
	}

	public void setCommissionEndDate(Date commissionEndDate)
	{
		this.commissionEndDate = commissionEndDate;
	}

	public boolean isNotChargeOutstandingLoans()
	{
		return notChargeOutstandingLoans;
	}

	public void setNotChargeOutstandingLoans(boolean notChargeOutstandingLoans)
	{
		this.notChargeOutstandingLoans = notChargeOutstandingLoans;
	}

	public int getEndRentDateMethod()
	{
		return endRentDateMethod;
	}

	public void setEndRentDateMethod(int endRentDateMethod)
	{
		this.endRentDateMethod = endRentDateMethod;
	}

	public int getSeasonalRent()
	{
		return seasonalRent;
	}

	public void setSeasonalRent(int seasonalRent)
	{
		this.seasonalRent = seasonalRent;
	}

	public boolean isShowFOCRentOnInvoice()
	{
		return showFOCRentOnInvoice;
	}

	public void setShowFOCRentOnInvoice(boolean showFOCRentOnInvoice)
	{
		this.showFOCRentOnInvoice = showFOCRentOnInvoice;
	}

	public boolean isGdImportRelevant()
	{
		return gdImportRelevant;
	}

	public void setGdImportRelevant(boolean gdImportRelevant)
	{
		this.gdImportRelevant = gdImportRelevant;
	}

	public boolean isMinResidualValueAmount()
	{
		return minResidualValueAmount;
	}

	public void setMinResidualValueAmount(boolean minResidualValueAmount)
	{
		this.minResidualValueAmount = minResidualValueAmount;
	}

	public boolean isCleanCount()
	{
		return cleanCount;
	}

	public void setCleanCount(boolean cleanCount)
	{
		this.cleanCount = cleanCount;
	}

	public int getSrcFrequency()
	{
		return srcFrequency;
	}

	public void setSrcFrequency(int srcFrequency)
	{
		this.srcFrequency = srcFrequency;
	}

	public void setChargeStockRoomInventory(boolean chargeStockRoomInventory)
	{
		this.chargeStockRoomInventory = chargeStockRoomInventory;
	}

	public int getQtyFreeOfCharge()
	{
		return qtyFreeOfCharge;
	}

	public void setQtyFreeOfCharge(int qtyFreeOfCharge)
	{
		this.qtyFreeOfCharge = qtyFreeOfCharge;
	}

	public int getCustomBundleSize()
	{
		return customBundleSize;
	}

	public void setCustomBundleSize(int customBundleSize)
	{
		this.customBundleSize = customBundleSize;
	}

	public boolean isChargeOverUse()
	{
		return chargeOverUse;
	}

	public void setChargeOverUse(boolean chargeOverUse)
	{
		this.chargeOverUse = chargeOverUse;
	}

	public boolean isDeliverReplaceQty()
	{
		return deliverReplaceQty;
	}

	public void setDeliverReplaceQty(boolean deliverReplaceQty)
	{
		this.deliverReplaceQty = deliverReplaceQty;
	}

	public boolean isAutoReplAfterLifeTime()
	{
		return autoReplAfterLifeTime;
	}

	public void setAutoReplAfterLifeTime(boolean autoReplAfterLifeTime)
	{
		this.autoReplAfterLifeTime = autoReplAfterLifeTime;
	}

	public boolean isAutomaticSales()
	{
		return automaticSales;
	}

	public void setAutomaticSales(boolean automaticSales)
	{
		this.automaticSales = automaticSales;
	}

	public boolean isCustomerRelated()
	{
		return customerRelated;
	}

	public void setCustomerRelated(boolean customerRelated)
	{
		this.customerRelated = customerRelated;
	}

	public boolean isRentPriceFrequency()
	{
		return rentPriceFrequency;
	}

	public void setRentPriceFrequency(boolean rentPriceFrequency)
	{
		this.rentPriceFrequency = rentPriceFrequency;
	}

	public boolean isChargeRentInactiveSeason()
	{
		return chargeRentInactiveSeason;
	}

	public void setChargeRentInactiveSeason(boolean chargeRentInactiveSeason)
	{
		this.chargeRentInactiveSeason = chargeRentInactiveSeason;
	}

	public int getFreeQtyFrequency()
	{
		return freeQtyFrequency;
	}

	public void setFreeQtyFrequency(int freeQtyFrequency)
	{
		this.freeQtyFrequency = freeQtyFrequency;
	}

	public int getMaxWashes()
	{
		return maxWashes;
	}

	public void setMaxWashes(int maxWashes)
	{
		this.maxWashes = maxWashes;
	}

	public DTOProduct getDTOProduct()
	{
		return dTOProduct;
	}

	public void setDTOProduct(DTOProduct dTOProduct)
	{
		this.dTOProduct = dTOProduct;
	}

	public DTOFinishingMethodCodeDesc getDTOFinMethod()
	{
		return dTOFinMethod;
	}

	public void setDTOFinMethod(DTOFinishingMethodCodeDesc dTOFinMethod)
	{
		this.dTOFinMethod = dTOFinMethod;
	}

	public DTOCodeDesc getDTOSizeDefinition()
	{
		return dTOSizeDefinition;
	}

	public void setDTOSizeDefinition(DTOCodeDesc dTOSizeDefinition)
	{
		this.dTOSizeDefinition = dTOSizeDefinition;
	}

	public void setDTOSalesEmployee2(DTONumber dTOSalesEmployee2)
	{
		this.dTOSalesEmployee2 = dTOSalesEmployee2;
	}

	public ArrayList getAllWashCurrentPrices()
	{
		return allWashCurrentPrices;
	}

	public void setAllWashCurrentPrices(ArrayList allWashCurrentPrices)
	{
		this.allWashCurrentPrices = allWashCurrentPrices;
	}

	/**
	 * Returns the stored Hashtable itself; getCurrentPriceValue and shouldInvoice do not read it.
	 */
	public Hashtable getCurrPrices()
	{
		return currPrices;
	}

	public void setCurrPrices(Hashtable currPrices)
	{
		this.currPrices = currPrices;
	}

	public double getSoilWeight()
	{
		return soilWeight;
	}

	public void setSoilWeight(double soilWeight)
	{
		this.soilWeight = soilWeight;
	}

	public void setOutstandingLoan(int outstandingLoan)
	{
		this.outstandingLoan = outstandingLoan;
	}

	public void setWeeklyCharge(double weeklyCharge)
	{
		this.weeklyCharge = weeklyCharge;
	}

	public void setCurrDiscounts(Hashtable currDiscounts)
	{
		this.currDiscounts = currDiscounts;
	}

	/**
	 * A plain id kept apart from processingBU; nothing here keeps the two in step.
	 */
	public long getProcessBU_ID()
	{
		return processBU_ID;
	}

	public void setProcessBU_ID(long processBU_ID)
	{
		this.processBU_ID = processBU_ID;
	}

	public boolean isBm1FixedWearers()
	{
		return bm1FixedWearers;
	}

	public void setBm1FixedWearers(boolean bm1FixedWearers)
	{
		this.bm1FixedWearers = bm1FixedWearers;
	}

	public int getChargeLossUniquePoolDays()
	{
		return chargeLossUniquePoolDays;
	}

	public void setChargeLossUniquePoolDays(int chargeLossUniquePoolDays)
	{
		this.chargeLossUniquePoolDays = chargeLossUniquePoolDays;
	}

	public boolean isAutoReplacementDifference()
	{
		return autoReplacementDifference;
	}

	public void setAutoReplacementDifference(boolean autoReplacementDifference)
	{
		this.autoReplacementDifference = autoReplacementDifference;
	}

	public String getLocation()
	{
		return location;
	}

	public void setLocation(String location)
	{
		this.location = location;
	}

	public boolean isUniqueLocation()
	{
		return uniqueLocation;
	}

	public void setUniqueLocation(boolean uniqueLocation)
	{
		this.uniqueLocation = uniqueLocation;
	}

	public boolean isDepositStockAllowed()
	{
		return depositStockAllowed;
	}

	public void setDepositStockAllowed(boolean depositStockAllowed)
	{
		this.depositStockAllowed = depositStockAllowed;
	}

	public boolean isAllowToReplace()
	{
		return allowToReplace;
	}

	public void setAllowToReplace(boolean allowToReplace)
	{
		this.allowToReplace = allowToReplace;
	}

	public String getSortAddress()
	{
		return sortAddress;
	}

	public void setSortAddress(String sortAddress)
	{
		this.sortAddress = sortAddress;
	}

	public String getRemark()
	{
		return remark;
	}

	public void setRemark(String remark)
	{
		this.remark = remark;
	}

	public boolean isSterilisationRequired()
	{
		return sterilisationRequired;
	}

	public void setSterilisationRequired(boolean sterilisationRequired)
	{
		this.sterilisationRequired = sterilisationRequired;
	}

	public boolean isOrderViaWeb()
	{
		return orderViaWeb;
	}

	public void setOrderViaWeb(boolean orderViaWeb)
	{
		this.orderViaWeb = orderViaWeb;
	}

	public double getAutoSoilPercentage()
	{
		return autoSoilPercentage;
	}

	public void setAutoSoilPercentage(double autoSoilPercentage)
	{
		this.autoSoilPercentage = autoSoilPercentage;
	}

	public boolean isFreeCleanChange()
	{
		return freeCleanChange;
	}

	public void setFreeCleanChange(boolean freeCleanChange)
	{
		this.freeCleanChange = freeCleanChange;
	}

	public MyDummyGroup getDummyGroup()
	{
		return dummyGroup;
	}

	public void setDummyGroup(MyDummyGroup dummyGroup)
	{
		this.dummyGroup = dummyGroup;
	}

	public Employee getSalesPerson()
	{
		return salesPerson;
	}

	public void setSalesPerson(Employee salesPerson)
	{
		this.salesPerson = salesPerson;
	}

	public Employee getSalesEmployee2()
	{
		return salesEmployee2;
	}

	public void setSalesEmployee2(Employee salesEmployee2)
	{
		this.salesEmployee2 = salesEmployee2;
	}

	public int getChargeRentNotReturned()
	{
		return chargeRentNotReturned;
	}

	public void setChargeRentNotReturned(int chargeRentNotReturned)
	{
		this.chargeRentNotReturned = chargeRentNotReturned;
	}

	public boolean isGDWithConditions()
	{
		return gDWithConditions;
	}

	public int getRaggedItemAction()
	{
		return raggedItemAction;
	}

	public void setRaggedItemAction(int raggedItemAction)
	{
		this.raggedItemAction = raggedItemAction;
	}

	public int getConfirmProductOnPda()
	{
		return confirmProductOnPda;
	}

	public void setConfirmProductOnPda(int confirmProductOnPda)
	{
		this.confirmProductOnPda = confirmProductOnPda;
	}

	public ArrayList getAllPlpcFixedWearers()
	{
		return allPlpcFixedWearers;
	}

	public void setAllPlpcFixedWearers(ArrayList allPlpcFixedWearers)
	{
		this.allPlpcFixedWearers = allPlpcFixedWearers;
	}

	public ProductListPerDistributionPoint getLastPLPDP()
	{
		return lastPLPDP;
	}

	public boolean isCreatePackingNote()
	{
		return createPackingNote;
	}

	public Date getDateUtilCorrection()
	{
		return dateUtilCorrection;
	}

	public ArrayList getOnSiteInventoryAdjustmentLines()
	{
		return onSiteInventoryAdjustmentLines;
	}

	public String getDescriptionChargeWashesOnlyForCOG()
	{
		return descriptionChargeWashesOnlyForCOG;
	}

	/**
	 * Washes of the laundry's own goods are charged unless the line charges washes only for
	 * customer owned goods (3).
	 */
	public boolean isLOGEnabled()
	{
		// Example: values 0, 1, 2 and 4 give true and 3 gives false. Unlike isCOGEnabled, this
		// method does not consult the system COG setting.
		return chargeWashesOnlyForCOG != 3;
	}

	/**
	 * Returns the stored field only. It is unrelated to the overload below, which computes its
	 * value from inventoryInCirc and minimumTurnAround on each call and never writes this field.
	 */
	public int getMinQuantityToInvoice()
	{
		return minQuantityToInvoice;
	}

	/**
	 * The quantity to invoice at least over the weeks: the minimum turn around (a percentage) of
	 * the inventory in circulation of each week, rounded up. With under use method 4 the inventory
	 * in circulation is already the sum over the weeks.
	 */
	public int getMinQuantityToInvoice(int underUseMethod, int noOfWeeks)
	{
		// Method 4 counts one week because inventoryInCirc already covers all of them; any other
		// method multiplies by noOfWeeks, so 0 weeks gives 0. Example: 40 in circulation at a turn
		// around of 75 over 4 weeks is 40 * 75 * 4 / 100 = 120. 37 at 50 over 1 week is 18.5
		// before ABSUtil.roundUp, and that result is then cast to int.
		double weeks = (underUseMethod == 4) ? 1 : noOfWeeks;
		return (int) ABSUtil.roundUp(getInventoryInCirc() * getMinimumTurnAround() * weeks / 100.0);
	}

	public BusinessUnit getProcessingBU()
	{
		return processingBU;
	}

	public boolean isChargeStockRoomInventory()
	{
		return chargeStockRoomInventory;
	}

	public int getFixedQuantity()
	{
		return fixedQuantity;
	}

	public boolean isInvoicePeriodClosed()
	{
		return invoicePeriodClosed;
	}

	public boolean isFinishingMethodActive()
	{
		return finishingMethodActive;
	}

	public DTOCodeDesc getDTOResidualValueScheme()
	{
		return dTOResidualValueScheme;
	}

	public DTOCodeDesc getDTOEmblemTemplate()
	{
		return dTOEmblemTemplate;
	}

	public DTONumber getDTOSalesPerson()
	{
		return dTOSalesPerson;
	}

	public DTONumber getDTOSalesEmployee2()
	{
		return dTOSalesEmployee2;
	}

	public int getTotalInCirculationCharged()
	{
		return totalInCirculationCharged;
	}

	public int getCostPriceInclWashSalesPrice()
	{
		return costPriceInclWashSalesPrice;
	}

	public int getCostPriceInclRentPrice()
	{
		return costPriceInclRentPrice;
	}

	public int getCostPriceInclWeightPrice()
	{
		return costPriceInclWeightPrice;
	}

	public int getCostPriceInclCostReportPrice()
	{
		return costPriceInclCostReportPrice;
	}

	public int getOutstandingLoan()
	{
		return outstandingLoan;
	}

	public double getWeeklyCharge()
	{
		return weeklyCharge;
	}

	// prices and discounts per price type (1 wash, 2 rent, 3 replacement, ...), all and the one valid now
	private HashMap<Integer, ArrayList> allPricesPerType = new HashMap<Integer, ArrayList>();
	/**
	 * Each map is created with the object, so the per-type getters return null for a type never
	 * set instead of throwing. A put for an existing type replaces the earlier entry, and a stored
	 * null reads the same as having none.
	 */
	private HashMap<Integer, GenericPrice> currentPricePerType = new HashMap<Integer, GenericPrice>();
	private HashMap<Integer, ArrayList> allDiscountsPerType = new HashMap<Integer, ArrayList>();
	private HashMap<Integer, GenericDiscount> currentDiscountPerType = new HashMap<Integer, GenericDiscount>();

	public ArrayList getAllPrices(int type)
	{
		// Boxes the type with Integer.valueOf so it matches the keys the setters store. Returns
		// null when no list was set for that type.
		return allPricesPerType.get(Integer.valueOf(type));
	}

	public void setAllPrices(int type, ArrayList allPrices)
	{
		// Stores the caller's list itself, not a copy, so later changes to it show through
		// getAllPrices.
		allPricesPerType.put(Integer.valueOf(type), allPrices);
	}

	public ArrayList getAllDiscounts(int type)
	{
		return allDiscountsPerType.get(Integer.valueOf(type));
	}

	public void setAllDiscounts(int type, ArrayList allDiscounts)
	{
		// Same rules as setAllPrices: the list is kept by reference and replaces any earlier one
		// of that type.
		allDiscountsPerType.put(Integer.valueOf(type), allDiscounts);
	}

	public GenericPrice getCurrentPrice(int type)
	{
		// Null when no current price was set for the type; getCurrentPriceValue and shouldInvoice
		// both turn that into a "no price" answer.
		return currentPricePerType.get(Integer.valueOf(type));
	}

	public void setCurrentPrice(int type, GenericPrice price)
	{
		// Replaces any earlier current price of the type. Passing null makes shouldInvoice answer
		// false for that type, just like never setting one.
		currentPricePerType.put(Integer.valueOf(type), price);
	}

	public GenericDiscount getCurrentDiscount(int type)
	{
		// No invoicing check in this class reads discounts; they only feed
		// getCurrentDiscountValue.
		return currentDiscountPerType.get(Integer.valueOf(type));
	}

	public void setCurrentDiscount(int type, GenericDiscount discount)
	{
		currentDiscountPerType.put(Integer.valueOf(type), discount);
	}

	/**
	 * The price of the given type valid now, 0 when there is none.
	 */
	public double getCurrentPriceValue(int type)
	{
		GenericPrice p = getCurrentPrice(type);
		// Example: no entry for type 2 gives 0, the same as a stored price of 0, so callers cannot
		// tell the two apart from this value.
		return (p == null) ? 0 : p.getPrice();
	}

	/**
	 * The discount of the given type valid now, 0 when there is none.
	 */
	public double getCurrentDiscountValue(int type)
	{
		GenericDiscount d = getCurrentDiscount(type);
		// Like getCurrentPriceValue, a missing discount and a stored discount of 0 both read as 0.
		return (d == null) ? 0 : d.getDiscount();
	}

	public boolean isPriceZero(int type)
	{
		// True both for a stored zero price and for a type with no current price, because the
		// value falls back to 0. The double is compared with ==, so any non-zero price, however
		// small, counts as not zero.
		return getCurrentPriceValue(type) == 0;
	}

	/**
	 * The rent price type of the line: 8 when the rent price depends on the invoice frequency, 4
	 * when there is a price per delivery frequency (the generators look it up by the frequency as
	 * the number of changes), 2 when it is charged per change per week, 5 for the under use rent,
	 * else 1 (single price).
	 */
	public int getRentType(boolean hasUnderUse)
	{
		// The checks run in a fixed order and the first true flag wins. With
		// invoiceFreqRelatedRentPrice, rentPriceFrequency and changesPerWeek all set, the result
		// is 8; with only the last two set, it is 4.
		if (invoiceFreqRelatedRentPrice)
			return 8;
		if (rentPriceFrequency)
			return 4;
		if (changesPerWeek)
			return 2;
		// Under use rent needs both the caller's hasUnderUse and chargeOverUse; chargeOverUse
		// alone falls through to 1.
		if (hasUnderUse && chargeOverUse)
			return 5;
		return 1;
	}

	/**
	 * Washes of customer owned goods are charged apart when the setting is on and the line charges
	 * them (1, or 3: only them); 2 charges the laundry's own goods only, 4 sells.
	 */
	public boolean isCOGEnabled(boolean ssCogEnabled)
	{
		// Example: with the setting on, values 1 and 3 give true and 0, 2 and 4 give false; with
		// the setting off, every value gives false.
		return ssCogEnabled && (chargeWashesOnlyForCOG == 1 || chargeWashesOnlyForCOG == 3);
	}

	/**
	 * Whether a price of the given type applies to the line (before any price is looked up): a
	 * wash price of a COG line applies only when COG charging is enabled.
	 */
	public boolean isPriceApplicable(int type, boolean hasUnderUse, boolean ssCogEnabled)
	{
		// Only the wash price type 1 can be refused here. With chargeWashesOnlyForCOG at 2 and the
		// setting off, it gives false. Every other type, and type 1 with the code at 0, gives
		// true.
		if (type == 1 && chargeWashesOnlyForCOG != 0 && !ssCogEnabled)
			return false;
		return true;
	}

	public boolean shouldInvoice(int type, int garmentRentSpecification)
	{
		// Short form with every flag false. A wash-priced type is then refused whenever
		// changesPerWeek is set or chargeWashesOnlyForCOG is non-zero, because
		// ssChargeWashChangesWeek and ssCogEnabled are both false.
		return shouldInvoice(type, garmentRentSpecification, false, false, false, false, false);
	}

	public boolean shouldInvoice(int type, int garmentRentSpecification, boolean hasUnderUse, boolean ssCogEnabled, boolean ssChargeWashChangesWeek)
	{
		// Middle form: onlyCog and hasHeavySoil are passed as false, so the COG-only check in the
		// full form never fires from here.
		return shouldInvoice(type, garmentRentSpecification, hasUnderUse, ssCogEnabled, false, false, ssChargeWashChangesWeek);
	}

	/**
	 * The price type an invoice line type of the line is charged at: rent (1) the rent price (2),
	 * wash (2) and residential wash (26) the wash price (1), sales (5) the sales price (4),
	 * replacement (7) and automatic replacement (8) the replacement price (3); else none (0, no price).
	 */
	private static int getPriceTypeOfInvoiceLineType(int invoiceLineType)
	{
		switch (invoiceLineType)
		{
			case 1:
				return 2;
			case 2:
			case 26:
				return 1;
			case 5:
				return 4;
			case 7:
			case 8:
				return 3;
			// Any other invoice line type maps to 0. shouldInvoice then skips the wash and rent
			// checks and answers from the price stored under key 0, which is false when there is
			// none.
			default:
				return 0;
		}
	}

	/**
	 * A line is invoiced for an invoice line type when the price of its price type applies and is
	 * not zero; rent charged per change per week is invoiced with the washes only when that setting
	 * is on. A rent per change per week (rent type 2) is charged only to customers of the garment
	 * rent specifications 1, 2 and 4 (as the rent price field offers it), when one is given (> 0).
	 */
	public boolean shouldInvoice(int type, int garmentRentSpecification, boolean hasUnderUse, boolean ssCogEnabled, boolean onlyCog, boolean hasHeavySoil, boolean ssChargeWashChangesWeek)
	{
		// Translates the invoice line type into the key of the price maps; every check below works
		// on that key, not on the invoice line type.
		int priceType = getPriceTypeOfInvoiceLineType(type);
		// Wash-priced types on a line charged per change per week are invoiced only when the
		// system setting also charges those washes.
		if (priceType == 1 && changesPerWeek && !ssChargeWashChangesWeek)
			return false;
		// When the caller asks for customer owned goods only, the line must have COG charging on.
		// For example, chargeWashesOnlyForCOG 2 is refused even with the setting on.
		if (priceType == 1 && onlyCog && !isCOGEnabled(ssCogEnabled))
			return false;
		// Runs after the two wash checks above; for any type but 1, it always passes.
		if (!isPriceApplicable(priceType, hasUnderUse, ssCogEnabled))
			return false;
		// Example: a line of rent type 2 with garment rent specification 3 is refused. A
		// specification of 0 or less skips this check, and rent types other than 2 are never
		// refused here.
		if (priceType == 2 && garmentRentSpecification > 0 && getRentType(hasUnderUse) == 2
				&& garmentRentSpecification != 1 && garmentRentSpecification != 2 && garmentRentSpecification != 4)
			return false;
		// Last step: a current price must exist and be non-zero; a negative price passes.
		GenericPrice p = getCurrentPrice(priceType);
		return p != null && p.getPrice() != 0;
	}

	/**
	 * Active on the date: started on or before it and not ended before it.
	 */
	public boolean isActive(Date date)
	{
		// No date means not active.
		if (date == null)
			return false;
		// Date.after compares millisecond values. A start equal to the date still counts as
		// active, and a null dateActive means no start bound. A dateActive holding a later time on
		// the same day as the date counts as after it and makes the line inactive.
		if (dateActive != null && dateActive.after(date))
			return false;
		// A null dateInactive means open-ended. The !before test makes the end inclusive, so a
		// line ending exactly on the date is still active on it.
		return dateInactive == null || !dateInactive.before(date);
	}

	private boolean isDayIn(ArrayList days, Date date)
	{
		// A null list or date answers false before ABSUtil or Day is called.
		if (days == null || date == null)
			return false;
		// ABSUtil.getABSDayOfWeek gives the day number that Day.containsDay is asked about; the
		// loops further down scan numbers 1 to 7 in the same scheme.
		int dayNo = ABSUtil.getABSDayOfWeek(date);
		return Day.containsDay(days, dayNo);
	}

	public boolean isDeliveredOnDate(Date date)
	{
		// Same test as isBilledOnDate: both read deliveryDays, so a line is billed on exactly the
		// days it is delivered.
		return isDayIn(deliveryDays, date);
	}

	public boolean isBilledOnDate(Date date)
	{
		return isDayIn(deliveryDays, date);
	}

	/**
	 * True when no later day of the same week is a delivery day of the line.
	 */
	public boolean isDateLastDeliveryOfWeek(Date date)
	{
		// The date itself need not be a delivery day. With days 2 and 5, a date on day 6 gives
		// true and a date on day 5 gives true. A date on day 2 gives false, because day 5 follows
		// it.
		if (deliveryDays == null || date == null)
			return false;
		int dayNo = ABSUtil.getABSDayOfWeek(date);
		// Scans only the days after the date up to 7, so nothing is carried into the next week.
		for (int d = dayNo + 1; d <= 7; d++)
		{
			if (Day.containsDay(deliveryDays, d))
				return false;
		}
		// Also reached when the date falls on day 7, since the loop then does not run.
		return true;
	}

	/**
	 * True when the date is the first delivery day of its week for the line.
	 */
	public boolean isFirstBilledOnDate(Date date)
	{
		// Unlike isDateLastDeliveryOfWeek, the date must be a delivery day itself; this check also
		// guarantees that deliveryDays is non-null for the loop.
		if (!isBilledOnDate(date))
			return false;
		int dayNo = ABSUtil.getABSDayOfWeek(date);
		// Example with days 2 and 5: a date on day 2 finds no earlier day and gives true, while a
		// date on day 5 finds day 2 and gives false.
		for (int d = 1; d < dayNo; d++)
		{
			if (Day.containsDay(deliveryDays, d))
				return false;
		}
		// Day 1 always lands here when it is a delivery day, since the loop then does not run.
		return true;
	}

	/**
	 * Delayed even exchange values 2 and 3 return the merchandise on the scheme's delivery.
	 */
	public static boolean isReturnMerchandiseForDeeDeliveryScheme(int delayedEvenExchange)
	{
		// Static, so it reads no field; pass the code to test, such as getDelayedEvenExchange().
		// Values 0, 1 and any other value give false.
		return delayedEvenExchange == 2 || delayedEvenExchange == 3;
	}

	/**
	 * Drops the prices and discounts held by the line.
	 */
	public void setToNull()
	{
		// Only the four per-type maps are emptied. They stay non-null, so the per-type getters
		// return null again, while currPrices, currDiscounts, allWashCurrentPrices and every other
		// field keep their values.
		allPricesPerType.clear();
		currentPricePerType.clear();
		allDiscountsPerType.clear();
		currentDiscountPerType.clear();
	}

	public void setDTOCustomer(DTOCustomer dTOCustomer)
	{
		this.dTOCustomer = dTOCustomer;
	}

	/**
	 * What a pending delivery of the line adds to it: the amount to deliver, its price and its
	 * price for customer owned goods (negative when there is none).
	 */
	public static class MyDummyGroup implements java.io.Serializable
	{
		private static final long serialVersionUID = 1L;

		/**
		 * All three fields are final and set only in the constructor, so an instance never changes
		 * after it is built.
		 */
		private final int amount;
		private final double price;
		private final double priceCOG;

		/**
		 * No check on the values: a negative amount or price is kept as given.
		 */
		public MyDummyGroup(int amount, double price, double priceCOG)
		{
			this.amount = amount;
			this.price = price;
			this.priceCOG = priceCOG;
		}

		public int getAmount()
		{
			return amount;
		}

		public double getPrice()
		{
			return price;
		}

		public double getPriceCOG()
		{
			return priceCOG;
		}
	}
}
