/*
 * Persistent product master record: a large set of plain values, flags and references to groups,
 * grades, turnover groups and other records, each read and written through its own getter and
 * setter. Primitive fields start at 0 or false and references at null, except allPackContents,
 * which starts as an empty list. Lists are stored and returned by reference, never copied, so
 * callers share them with the product. A few methods add behaviour: lazily adding long
 * descriptions and plant settings, looking up a long description by language or a modification
 * group by sequence number, and filtering out one language's descriptions.
 */
package obvatia.bl.product;

import java.util.ArrayList;
import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.garment.FinishingCode;
import obvatia.bl.garment.Image;
import obvatia.bl.garment.ProductSortGroup;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.ors.ProductORPack;
import obvatia.bl.ors.TreatmentCheckScheme;

/**
 * Inherits getAllDescriptions and setAllDescriptions, which getForeignDescriptions and
 * removeAllDescriptions below rely on.
 */
public class Product extends PersistentObjectDesc
{
	/**
	 * A fixed serialVersionUID keeps the serialized form's ID stable when fields are added, so
	 * older streams still deserialize as long as the changes stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Named abcCode but reached through getABCCode and setABCCode, so bean introspection sees a
	 * property called ABCCode.
	 */
	private String abcCode;
	private TurnoverGroup advanceTurnoverGroup;
	/**
	 * Elements must be ProductModificationGroup, because getModificationGroup casts every one and
	 * any other type throws ClassCastException.
	 */
	private ArrayList allModificationGroups;
	/**
	 * The only list created with the object, so getAllPackContents returns an empty list rather
	 * than null on a new product.
	 */
	private ArrayList allPackContents = new ArrayList();
	private ArrayList allProductCatalog;
	private ArrayList allProductFinishingMethods;
	/**
	 * Null until set, like every other list field here except allPackContents.
	 */
	private ArrayList allProductSizes;
	private ArrayList allProductWashingProcesses;
	private int allowPreWash;
	private double autoReplacement;
	private String code;
	private Color color;
	private int confirmProductOnPda;
	private TurnoverGroup correctionsTurnoverGroup;
	private QualityGrade defaultMountingGrade;
	private ProvisionGroup defaultProvisionGroup;
	private QualityGrade defaultQualityGrade;
	private ResidualValueScheme defaultResidualValueScheme;
	private QualityGrade defaultSalesGrade;
	private StockRoom defaultStockroom;
	private int deliverFromOnPickListRSC;
	private int deliverFromOnPickListRSCMO;
	private int deliverFromOnPickListRSCSN;
	/**
	 * Through getEANNumber and setEANNumber, bean introspection names this property EANNumber; the
	 * value is 0 until set.
	 */
	private long eanNumber;
	private EmblemProduct emblemProduct;
	private int exchangeMethod;
	private Fabric fabric;
	private FinishingCode finishingCode;
	private int fulFillmentGroup;
	private Image image;
	private Intrastat intrastat;
	private int invoiceColumn;
	private String legacyProductCode;
	private TurnoverGroup loanTurnoverGroup;
	private TurnoverGroup lossTurnoverGroup;
	private MISProduct misProduct;
	private int maxCartQty;
	private int maxQtyToDeliver;
	private int maxWashes;
	private int minApprovalQty;
	private int minQtyToDeliver;
	private double minimumTurnAround;
	private MRPCode mrpCode;
	/**
	 * An Integer, so null stays distinct from 0; the other count fields are primitives and cannot
	 * be null.
	 */
	private Integer noOfWashesNoCheckPoint;
	private int optimaFactor;
	private int orPackContentsAllowed;
	private int packType;
	private double packVolumeUnits;
	/**
	 * A short, from -32768 to 32767, although the neighbouring packing fields are int.
	 */
	private short packingAmount;
	private int packingGroup;
	private int packingProductType;
	private int packingSequence;
	/**
	 * Refers to another Product; it is null until set, and nothing in this class follows the
	 * chain.
	 */
	private Product parentProduct;
	private int percentageFirstDelivery;
	private ProductDetailMicross productDetailMicross;
	private ProductGroup productGroup;
	private ProductInfo productInfo;
	private ProductORPack productORPack;
	private ProductRanking productRanking;
	private ProductSortGroup productSortGroup;
	private int putUpType;
	private RegistrationUnit registrationUnit;
	/**
	 * remark and remarkForWeb are StringBuffers handed out as stored, so appending to a returned
	 * buffer changes the product's remark directly.
	 */
	private StringBuffer remark;
	private StringBuffer remarkForWeb;
	private TurnoverGroup rentNotRetTurnoverGroup;
	private TurnoverGroup rentTurnoverGroup;
	private TurnoverGroup replacementTurnoverGroup;
	private TurnoverGroup salesTurnoverGroup;
	/**
	 * Also serves as the fallback value of getStrDescription.
	 */
	private String shortDescription;
	private SizeType sizeType;
	private int soilCountMethod;
	private String sortAddress;
	private double squareMeters;
	/**
	 * Read only through getStrDescription, which uses shortDescription while this field is null.
	 */
	private String strDescription;
	private Supplier supplier;
	private TaxGroup taxGroup;
	private double theoreticalWeight;
	private double totalPackWeight;
	private TreatmentCheckScheme treatmentCheckScheme;
	private int typeOfMerchandise;
	/**
	 * A float keeps about seven significant digits, fewer than the double packVolumeUnits.
	 */
	private float volumeUnits;
	private TurnoverGroup washCOGTurnoverGroup;
	private TurnoverGroup washTurnoverGroup;
	private WashingProcess washingProcess;
	private WeighingCategory weighingCategory;
	/**
	 * Every boolean flag here starts false until its setter runs.
	 */
	private boolean active;
	private boolean alternativeSizeReservation;
	private boolean benchmarkRelevant;
	private boolean chargeLossForPool;
	private boolean extraBag;
	private boolean fixedStockRoom;
	private boolean lotNumberRequired;
	private boolean model;
	private boolean mountingProduct;
	private boolean occupancyRelated;
	private boolean pack;
	private boolean permitInvoiceAdjust;
	private boolean productDefined;
	private boolean recordPassiveStock;
	private boolean showOnDisMountingOrder;
	private boolean showOnMountingOrder;
	private boolean showOnPickListRsc;
	private boolean sizeBreakDown;
	private boolean specialSize;
	private boolean storeActiveStockLocation;
	private boolean uniquePoolItem;
	private boolean useGradeCategoryDefect;
	/**
	 * Holds DescriptionObject elements, as getLongDescription and foreign cast them; null until
	 * the first addLongDescription or setAllLongDescriptions.
	 */
	private ArrayList allLongDescriptions;
	private String supplierProductCode;
	private ArrayList transportArticles;
	/**
	 * Created by the first addPlantsProductSetting; with no setter for it, a product that never
	 * had a setting added returns null.
	 */
	private ArrayList allPlantsProductSettings;

	/**
	 * Leaves every field at its default, with allPackContents as an empty list.
	 */
	public Product()
	{
		super();
	}

	/**
	 * Passes the ID on to PersistentObjectDesc; the other fields start as they do in the
	 * no-argument constructor.
	 */
	public Product(long id)
	{
		super(id);
	}

	public String getABCCode()
	{
		return abcCode;
	}

	public void setABCCode(String abcCode)
	{
		this.abcCode = abcCode;
	}

	public TurnoverGroup getAdvanceTurnoverGroup()
	{
		return advanceTurnoverGroup;
	}

	public void setAdvanceTurnoverGroup(TurnoverGroup advanceTurnoverGroup)
	{
		this.advanceTurnoverGroup = advanceTurnoverGroup;
	}

	public ArrayList getAllModificationGroups()
	{
		return allModificationGroups;
	}

	public void setAllModificationGroups(ArrayList allModificationGroups)
	{
		this.allModificationGroups = allModificationGroups;
	}

	/**
	 * The stored list itself, so adding to it adds pack contents to this product.
	 */
	public ArrayList getAllPackContents()
	{
		return allPackContents;
	}

	/**
	 * Replaces the list by reference; passing null makes getAllPackContents return null from then
	 * on.
	 */
	public void setAllPackContents(ArrayList allPackContents)
	{
		this.allPackContents = allPackContents;
	}

	public ArrayList getAllProductCatalog()
	{
		return allProductCatalog;
	}

	public void setAllProductCatalog(ArrayList allProductCatalog)
	{
		this.allProductCatalog = allProductCatalog;
	}

	public ArrayList getAllProductFinishingMethods()
	{
		return allProductFinishingMethods;
	}

	public void setAllProductFinishingMethods(ArrayList allProductFinishingMethods)
	{
		this.allProductFinishingMethods = allProductFinishingMethods;
	}

	public ArrayList getAllProductSizes()
	{
		return allProductSizes;
	}

	public void setAllProductSizes(ArrayList allProductSizes)
	{
		this.allProductSizes = allProductSizes;
	}

	public ArrayList getAllProductWashingProcesses()
	{
		return allProductWashingProcesses;
	}

	public void setAllProductWashingProcesses(ArrayList allProductWashingProcesses)
	{
		this.allProductWashingProcesses = allProductWashingProcesses;
	}

	public int getAllowPreWash()
	{
		return allowPreWash;
	}

	public void setAllowPreWash(int allowPreWash)
	{
		this.allowPreWash = allowPreWash;
	}

	public double getAutoReplacement()
	{
		return autoReplacement;
	}

	public void setAutoReplacement(double autoReplacement)
	{
		this.autoReplacement = autoReplacement;
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public Color getColor()
	{
		return color;
	}

	public void setColor(Color color)
	{
		this.color = color;
	}

	public int getConfirmProductOnPda()
	{
		return confirmProductOnPda;
	}

	public void setConfirmProductOnPda(int confirmProductOnPda)
	{
		this.confirmProductOnPda = confirmProductOnPda;
	}

	public TurnoverGroup getCorrectionsTurnoverGroup()
	{
		return correctionsTurnoverGroup;
	}

	public void setCorrectionsTurnoverGroup(TurnoverGroup correctionsTurnoverGroup)
	{
		this.correctionsTurnoverGroup = correctionsTurnoverGroup;
	}

	public QualityGrade getDefaultMountingGrade()
	{
		return defaultMountingGrade;
	}

	public void setDefaultMountingGrade(QualityGrade defaultMountingGrade)
	{
		this.defaultMountingGrade = defaultMountingGrade;
	}

	public ProvisionGroup getDefaultProvisionGroup()
	{
		return defaultProvisionGroup;
	}

	public void setDefaultProvisionGroup(ProvisionGroup defaultProvisionGroup)
	{
		this.defaultProvisionGroup = defaultProvisionGroup;
	}

	public QualityGrade getDefaultQualityGrade()
	{
		return defaultQualityGrade;
	}

	public void setDefaultQualityGrade(QualityGrade defaultQualityGrade)
	{
		this.defaultQualityGrade = defaultQualityGrade;
	}

	public ResidualValueScheme getDefaultResidualValueScheme()
	{
		return defaultResidualValueScheme;
	}

	public void setDefaultResidualValueScheme(ResidualValueScheme defaultResidualValueScheme)
	{
		this.defaultResidualValueScheme = defaultResidualValueScheme;
	}

	public QualityGrade getDefaultSalesGrade()
	{
		return defaultSalesGrade;
	}

	public void setDefaultSalesGrade(QualityGrade defaultSalesGrade)
	{
		this.defaultSalesGrade = defaultSalesGrade;
	}

	public StockRoom getDefaultStockroom()
	{
		return defaultStockroom;
	}

	public void setDefaultStockroom(StockRoom defaultStockroom)
	{
		this.defaultStockroom = defaultStockroom;
	}

	public int getDeliverFromOnPickListRSC()
	{
		return deliverFromOnPickListRSC;
	}

	public void setDeliverFromOnPickListRSC(int deliverFromOnPickListRSC)
	{
		this.deliverFromOnPickListRSC = deliverFromOnPickListRSC;
	}

	public int getDeliverFromOnPickListRSCMO()
	{
		return deliverFromOnPickListRSCMO;
	}

	public void setDeliverFromOnPickListRSCMO(int deliverFromOnPickListRSCMO)
	{
		this.deliverFromOnPickListRSCMO = deliverFromOnPickListRSCMO;
	}

	public int getDeliverFromOnPickListRSCSN()
	{
		return deliverFromOnPickListRSCSN;
	}

	public void setDeliverFromOnPickListRSCSN(int deliverFromOnPickListRSCSN)
	{
		this.deliverFromOnPickListRSCSN = deliverFromOnPickListRSCSN;
	}

	public long getEANNumber()
	{
		return eanNumber;
	}

	public void setEANNumber(long eanNumber)
	{
		this.eanNumber = eanNumber;
	}

	public EmblemProduct getEmblemProduct()
	{
		return emblemProduct;
	}

	public void setEmblemProduct(EmblemProduct emblemProduct)
	{
		this.emblemProduct = emblemProduct;
	}

	public int getExchangeMethod()
	{
		return exchangeMethod;
	}

	public void setExchangeMethod(int exchangeMethod)
	{
		this.exchangeMethod = exchangeMethod;
	}

	public Fabric getFabric()
	{
		return fabric;
	}

	public void setFabric(Fabric fabric)
	{
		this.fabric = fabric;
	}

	public FinishingCode getFinishingCode()
	{
		return finishingCode;
	}

	public void setFinishingCode(FinishingCode finishingCode)
	{
		this.finishingCode = finishingCode;
	}

	public int getFulFillmentGroup()
	{
		return fulFillmentGroup;
	}

	public void setFulFillmentGroup(int fulFillmentGroup)
	{
		this.fulFillmentGroup = fulFillmentGroup;
	}

	public Image getImage()
	{
		return image;
	}

	public void setImage(Image image)
	{
		this.image = image;
	}

	public Intrastat getIntrastat()
	{
		return intrastat;
	}

	public void setIntrastat(Intrastat intrastat)
	{
		this.intrastat = intrastat;
	}

	public int getInvoiceColumn()
	{
		return invoiceColumn;
	}

	public void setInvoiceColumn(int invoiceColumn)
	{
		this.invoiceColumn = invoiceColumn;
	}

	public String getLegacyProductCode()
	{
		return legacyProductCode;
	}

	public void setLegacyProductCode(String legacyProductCode)
	{
		this.legacyProductCode = legacyProductCode;
	}

	public TurnoverGroup getLoanTurnoverGroup()
	{
		return loanTurnoverGroup;
	}

	public TurnoverGroup getLossTurnoverGroup()
	{
		return lossTurnoverGroup;
	}

	public void setLossTurnoverGroup(TurnoverGroup lossTurnoverGroup)
	{
		this.lossTurnoverGroup = lossTurnoverGroup;
	}

	/**
	 * Bean introspection names this property MISProduct, because its first two letters are
	 * capitals.
	 */
	public MISProduct getMISProduct()
	{
		return misProduct;
	}

	public void setMISProduct(MISProduct misProduct)
	{
		this.misProduct = misProduct;
	}

	public int getMaxCartQty()
	{
		return maxCartQty;
	}

	public void setMaxCartQty(int maxCartQty)
	{
		this.maxCartQty = maxCartQty;
	}

	public int getMaxQtyToDeliver()
	{
		return maxQtyToDeliver;
	}

	public void setMaxQtyToDeliver(int maxQtyToDeliver)
	{
		this.maxQtyToDeliver = maxQtyToDeliver;
	}

	public int getMaxWashes()
	{
		return maxWashes;
	}

	public void setMaxWashes(int maxWashes)
	{
		this.maxWashes = maxWashes;
	}

	public int getMinApprovalQty()
	{
		return minApprovalQty;
	}

	public void setMinApprovalQty(int minApprovalQty)
	{
		this.minApprovalQty = minApprovalQty;
	}

	public int getMinQtyToDeliver()
	{
		return minQtyToDeliver;
	}

	public void setMinQtyToDeliver(int minQtyToDeliver)
	{
		this.minQtyToDeliver = minQtyToDeliver;
	}

	public double getMinimumTurnAround()
	{
		return minimumTurnAround;
	}

	public void setMinimumTurnAround(double minimumTurnAround)
	{
		this.minimumTurnAround = minimumTurnAround;
	}

	public MRPCode getMrpCode()
	{
		return mrpCode;
	}

	public void setMrpCode(MRPCode mrpCode)
	{
		this.mrpCode = mrpCode;
	}

	/**
	 * May return null; assigning the result to an int unboxes it and throws NullPointerException.
	 */
	public Integer getNoOfWashesNoCheckPoint()
	{
		return noOfWashesNoCheckPoint;
	}

	public void setNoOfWashesNoCheckPoint(Integer noOfWashesNoCheckPoint)
	{
		this.noOfWashesNoCheckPoint = noOfWashesNoCheckPoint;
	}

	public int getOptimaFactor()
	{
		return optimaFactor;
	}

	public void setOptimaFactor(int optimaFactor)
	{
		this.optimaFactor = optimaFactor;
	}

	public int getOrPackContentsAllowed()
	{
		return orPackContentsAllowed;
	}

	public void setOrPackContentsAllowed(int orPackContentsAllowed)
	{
		this.orPackContentsAllowed = orPackContentsAllowed;
	}

	public int getPackType()
	{
		return packType;
	}

	public void setPackType(int packType)
	{
		this.packType = packType;
	}

	public double getPackVolumeUnits()
	{
		return packVolumeUnits;
	}

	public void setPackVolumeUnits(double packVolumeUnits)
	{
		this.packVolumeUnits = packVolumeUnits;
	}

	public short getPackingAmount()
	{
		return packingAmount;
	}

	/**
	 * Callers holding an int must cast it, and a value above 32767 wraps around, so 40000 becomes
	 * -25536.
	 */
	public void setPackingAmount(short packingAmount)
	{
		this.packingAmount = packingAmount;
	}

	public int getPackingGroup()
	{
		return packingGroup;
	}

	public void setPackingGroup(int packingGroup)
	{
		this.packingGroup = packingGroup;
	}

	public int getPackingProductType()
	{
		return packingProductType;
	}

	public void setPackingProductType(int packingProductType)
	{
		this.packingProductType = packingProductType;
	}

	public int getPackingSequence()
	{
		return packingSequence;
	}

	public void setPackingSequence(int packingSequence)
	{
		this.packingSequence = packingSequence;
	}

	public Product getParentProduct()
	{
		return parentProduct;
	}

	public void setParentProduct(Product parentProduct)
	{
		this.parentProduct = parentProduct;
	}

	public int getPercentageFirstDelivery()
	{
		return percentageFirstDelivery;
	}

	public void setPercentageFirstDelivery(int percentageFirstDelivery)
	{
		this.percentageFirstDelivery = percentageFirstDelivery;
	}

	public ProductDetailMicross getProductDetailMicross()
	{
		return productDetailMicross;
	}

	public void setProductDetailMicross(ProductDetailMicross productDetailMicross)
	{
		this.productDetailMicross = productDetailMicross;
	}

	public ProductGroup getProductGroup()
	{
		return productGroup;
	}

	public void setProductGroup(ProductGroup productGroup)
	{
		this.productGroup = productGroup;
	}

	public ProductInfo getProductInfo()
	{
		return productInfo;
	}

	public void setProductInfo(ProductInfo productInfo)
	{
		this.productInfo = productInfo;
	}

	public ProductORPack getProductORPack()
	{
		return productORPack;
	}

	public void setProductORPack(ProductORPack productORPack)
	{
		this.productORPack = productORPack;
	}

	public ProductRanking getProductRanking()
	{
		return productRanking;
	}

	public void setProductRanking(ProductRanking productRanking)
	{
		this.productRanking = productRanking;
	}

	public ProductSortGroup getProductSortGroup()
	{
		return productSortGroup;
	}

	public void setProductSortGroup(ProductSortGroup productSortGroup)
	{
		this.productSortGroup = productSortGroup;
	}

	public int getPutUpType()
	{
		return putUpType;
	}

	public void setPutUpType(int putUpType)
	{
		this.putUpType = putUpType;
	}

	public RegistrationUnit getRegistrationUnit()
	{
		return registrationUnit;
	}

	public void setRegistrationUnit(RegistrationUnit registrationUnit)
	{
		this.registrationUnit = registrationUnit;
	}

	/**
	 * Returns the buffer itself, not a copy.
	 */
	public StringBuffer getRemark()
	{
		return remark;
	}

	public void setRemark(StringBuffer remark)
	{
		this.remark = remark;
	}

	public StringBuffer getRemarkForWeb()
	{
		return remarkForWeb;
	}

	public void setRemarkForWeb(StringBuffer remarkForWeb)
	{
		this.remarkForWeb = remarkForWeb;
	}

	public TurnoverGroup getRentNotRetTurnoverGroup()
	{
		return rentNotRetTurnoverGroup;
	}

	public TurnoverGroup getRentTurnoverGroup()
	{
		return rentTurnoverGroup;
	}

	public void setRentTurnoverGroup(TurnoverGroup rentTurnoverGroup)
	{
		this.rentTurnoverGroup = rentTurnoverGroup;
	}

	public TurnoverGroup getReplacementTurnoverGroup()
	{
		return replacementTurnoverGroup;
	}

	public void setReplacementTurnoverGroup(TurnoverGroup replacementTurnoverGroup)
	{
		this.replacementTurnoverGroup = replacementTurnoverGroup;
	}

	public TurnoverGroup getSalesTurnoverGroup()
	{
		return salesTurnoverGroup;
	}

	public void setSalesTurnoverGroup(TurnoverGroup salesTurnoverGroup)
	{
		this.salesTurnoverGroup = salesTurnoverGroup;
	}

	public String getShortDescription()
	{
		return shortDescription;
	}

	public void setShortDescription(String shortDescription)
	{
		this.shortDescription = shortDescription;
	}

	public SizeType getSizeType()
	{
		return sizeType;
	}

	public void setSizeType(SizeType sizeType)
	{
		this.sizeType = sizeType;
	}

	public int getSoilCountMethod()
	{
		return soilCountMethod;
	}

	public void setSoilCountMethod(int soilCountMethod)
	{
		this.soilCountMethod = soilCountMethod;
	}

	public String getSortAddress()
	{
		return sortAddress;
	}

	public void setSortAddress(String sortAddress)
	{
		this.sortAddress = sortAddress;
	}

	public double getSquareMeters()
	{
		return squareMeters;
	}

	public void setSquareMeters(double squareMeters)
	{
		this.squareMeters = squareMeters;
	}

	/** The product's description as text (its short description unless one is given), as invoice lines name it. */
	public String getStrDescription()
	{
		// With strDescription null and shortDescription "Shirt" the result is "Shirt"; with both
		// null it is null.
		return strDescription != null ? strDescription : shortDescription;
	}

	public Supplier getSupplier()
	{
		return supplier;
	}

	public void setSupplier(Supplier supplier)
	{
		this.supplier = supplier;
	}

	public TaxGroup getTaxGroup()
	{
		return taxGroup;
	}

	public void setTaxGroup(TaxGroup taxGroup)
	{
		this.taxGroup = taxGroup;
	}

	public double getTheoreticalWeight()
	{
		return theoreticalWeight;
	}

	public void setTheoreticalWeight(double theoreticalWeight)
	{
		this.theoreticalWeight = theoreticalWeight;
	}

	public double getTotalPackWeight()
	{
		return totalPackWeight;
	}

	public void setTotalPackWeight(double totalPackWeight)
	{
		this.totalPackWeight = totalPackWeight;
	}

	public TreatmentCheckScheme getTreatmentCheckScheme()
	{
		return treatmentCheckScheme;
	}

	public void setTreatmentCheckScheme(TreatmentCheckScheme treatmentCheckScheme)
	{
		this.treatmentCheckScheme = treatmentCheckScheme;
	}

	public int getTypeOfMerchandise()
	{
		return typeOfMerchandise;
	}

	public void setTypeOfMerchandise(int typeOfMerchandise)
	{
		this.typeOfMerchandise = typeOfMerchandise;
	}

	/**
	 * A double passed in must be narrowed, so 0.1 is stored as the nearest float value.
	 */
	public float getVolumeUnits()
	{
		return volumeUnits;
	}

	public void setVolumeUnits(float volumeUnits)
	{
		this.volumeUnits = volumeUnits;
	}

	public TurnoverGroup getWashCOGTurnoverGroup()
	{
		return washCOGTurnoverGroup;
	}

	public void setWashCOGTurnoverGroup(TurnoverGroup washCOGTurnoverGroup)
	{
		this.washCOGTurnoverGroup = washCOGTurnoverGroup;
	}

	public TurnoverGroup getWashTurnoverGroup()
	{
		return washTurnoverGroup;
	}

	public void setWashTurnoverGroup(TurnoverGroup washTurnoverGroup)
	{
		this.washTurnoverGroup = washTurnoverGroup;
	}

	public WashingProcess getWashingProcess()
	{
		return washingProcess;
	}

	public void setWashingProcess(WashingProcess washingProcess)
	{
		this.washingProcess = washingProcess;
	}

	public WeighingCategory getWeighingCategory()
	{
		return weighingCategory;
	}

	public void setWeighingCategory(WeighingCategory weighingCategory)
	{
		this.weighingCategory = weighingCategory;
	}

	/**
	 * False for a new product until setActive(true) runs.
	 */
	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public boolean isAlternativeSizeReservation()
	{
		return alternativeSizeReservation;
	}

	public void setAlternativeSizeReservation(boolean alternativeSizeReservation)
	{
		this.alternativeSizeReservation = alternativeSizeReservation;
	}

	public boolean isBenchmarkRelevant()
	{
		return benchmarkRelevant;
	}

	public void setBenchmarkRelevant(boolean benchmarkRelevant)
	{
		this.benchmarkRelevant = benchmarkRelevant;
	}

	public boolean isChargeLossForPool()
	{
		return chargeLossForPool;
	}

	public void setChargeLossForPool(boolean chargeLossForPool)
	{
		this.chargeLossForPool = chargeLossForPool;
	}

	public boolean isExtraBag()
	{
		return extraBag;
	}

	public void setExtraBag(boolean extraBag)
	{
		this.extraBag = extraBag;
	}

	public boolean isFixedStockRoom()
	{
		return fixedStockRoom;
	}

	public void setFixedStockRoom(boolean fixedStockRoom)
	{
		this.fixedStockRoom = fixedStockRoom;
	}

	public boolean isLotNumberRequired()
	{
		return lotNumberRequired;
	}

	public void setLotNumberRequired(boolean lotNumberRequired)
	{
		this.lotNumberRequired = lotNumberRequired;
	}

	public boolean isModel()
	{
		return model;
	}

	public void setModel(boolean model)
	{
		this.model = model;
	}

	public boolean isMountingProduct()
	{
		return mountingProduct;
	}

	public void setMountingProduct(boolean mountingProduct)
	{
		this.mountingProduct = mountingProduct;
	}

	public boolean isOccupancyRelated()
	{
		return occupancyRelated;
	}

	public void setOccupancyRelated(boolean occupancyRelated)
	{
		this.occupancyRelated = occupancyRelated;
	}

	public boolean isPack()
	{
		return pack;
	}

	public void setPack(boolean pack)
	{
		this.pack = pack;
	}

	public boolean isPermitInvoiceAdjust()
	{
		return permitInvoiceAdjust;
	}

	public void setPermitInvoiceAdjust(boolean permitInvoiceAdjust)
	{
		this.permitInvoiceAdjust = permitInvoiceAdjust;
	}

	public boolean isProductDefined()
	{
		return productDefined;
	}

	public void setProductDefined(boolean productDefined)
	{
		this.productDefined = productDefined;
	}

	public boolean isRecordPassiveStock()
	{
		return recordPassiveStock;
	}

	public void setRecordPassiveStock(boolean recordPassiveStock)
	{
		this.recordPassiveStock = recordPassiveStock;
	}

	public boolean isShowOnDisMountingOrder()
	{
		return showOnDisMountingOrder;
	}

	public void setShowOnDisMountingOrder(boolean showOnDisMountingOrder)
	{
		this.showOnDisMountingOrder = showOnDisMountingOrder;
	}

	public boolean isShowOnMountingOrder()
	{
		return showOnMountingOrder;
	}

	public void setShowOnMountingOrder(boolean showOnMountingOrder)
	{
		this.showOnMountingOrder = showOnMountingOrder;
	}

	public boolean isShowOnPickListRsc()
	{
		return showOnPickListRsc;
	}

	public void setShowOnPickListRsc(boolean showOnPickListRsc)
	{
		this.showOnPickListRsc = showOnPickListRsc;
	}

	public boolean isSizeBreakDown()
	{
		return sizeBreakDown;
	}

	public void setSizeBreakDown(boolean sizeBreakDown)
	{
		this.sizeBreakDown = sizeBreakDown;
	}

	public boolean isSpecialSize()
	{
		return specialSize;
	}

	public void setSpecialSize(boolean specialSize)
	{
		this.specialSize = specialSize;
	}

	public boolean isStoreActiveStockLocation()
	{
		return storeActiveStockLocation;
	}

	public void setStoreActiveStockLocation(boolean storeActiveStockLocation)
	{
		this.storeActiveStockLocation = storeActiveStockLocation;
	}

	public boolean isUniquePoolItem()
	{
		return uniquePoolItem;
	}

	public void setUniquePoolItem(boolean uniquePoolItem)
	{
		this.uniquePoolItem = uniquePoolItem;
	}

	public boolean isUseGradeCategoryDefect()
	{
		return useGradeCategoryDefect;
	}

	public void setUseGradeCategoryDefect(boolean useGradeCategoryDefect)
	{
		this.useGradeCategoryDefect = useGradeCategoryDefect;
	}

	/**
	 * Null before the first description is added.
	 */
	public ArrayList getAllLongDescriptions()
	{
		return allLongDescriptions;
	}

	/**
	 * Later addLongDescription calls append to the list passed here.
	 */
	public void setAllLongDescriptions(ArrayList allLongDescriptions)
	{
		this.allLongDescriptions = allLongDescriptions;
	}

	public void setSupplierProductCode(String supplierProductCode)
	{
		this.supplierProductCode = supplierProductCode;
	}

	public void setTransportArticles(ArrayList transportArticles)
	{
		this.transportArticles = transportArticles;
	}

	/**
	 * Appends without checking the language, so a second description in the same language is kept,
	 * but getLongDescription keeps returning the first one.
	 */
	public void addLongDescription(DescriptionObject description)
	{
		// Creates the list on first use, because the field starts null.
		if (allLongDescriptions == null)
			allLongDescriptions = new ArrayList();
		allLongDescriptions.add(description);
	}

	/**
	 * The long description of the product in the given language, or null.
	 */
	public DescriptionObject getLongDescription(Language language)
	{
		// A missing list or a missing language gives null rather than an exception.
		if (allLongDescriptions == null || language == null)
			return null;
		// Scans in insertion order and returns the first match.
		for (Object o : allLongDescriptions)
		{
			DescriptionObject d = (DescriptionObject) o;
			// Matches on getID() rather than on the Language object, and skips descriptions
			// without a language, so two Language instances with the same ID count as the same
			// language.
			if (d.getLanguage() != null && d.getLanguage().getID() == language.getID())
				return d;
		}
		return null;
	}

	/**
	 * The descriptions in every language but the given one.
	 */
	public ArrayList getForeignDescriptions(Language language)
	{
		// Filters the descriptions returned by the inherited getAllDescriptions, as opposed to the
		// long descriptions.
		return foreign(getAllDescriptions(), language);
	}

	/**
	 * The long descriptions in every language but the given one.
	 */
	public ArrayList getForeignLongDescriptions(Language language)
	{
		// Returns an empty list, not null, when no long description was ever added.
		return foreign(allLongDescriptions, language);
	}

	/**
	 * Builds a new list on every call, so changing the result never changes the product. For
	 * example, descriptions in languages 1, 2 and none, filtered for language 1, give those in
	 * language 2 and none.
	 */
	private static ArrayList foreign(ArrayList descriptions, Language language)
	{
		ArrayList foreign = new ArrayList();
		if (descriptions == null)
			return foreign;
		for (Object o : descriptions)
		{
			DescriptionObject d = (DescriptionObject) o;
			// A null language keeps every description, and a description without a language always
			// counts as foreign.
			if (language == null || d.getLanguage() == null || d.getLanguage().getID() != language.getID())
				foreign.add(d);
		}
		return foreign;
	}

	public void removeAllDescriptions()
	{
		// Sets an empty list rather than null; the long descriptions in allLongDescriptions are
		// not touched.
		setAllDescriptions(new ArrayList());
	}

	/**
	 * Null until addPlantsProductSetting first runs.
	 */
	public ArrayList getAllPlantsProductSettings()
	{
		return allPlantsProductSettings;
	}

	/**
	 * Appends without checking whether the list already holds a setting for the same plant.
	 */
	public void addPlantsProductSetting(PlantProductSettings settings)
	{
		if (allPlantsProductSettings == null)
			allPlantsProductSettings = new ArrayList();
		allPlantsProductSettings.add(settings);
	}

	/**
	 * The modification group of the product at the given position (its sequence number, 1 to 3),
	 * or null.
	 */
	public ProductModificationGroup getModificationGroup(short position)
	{
		// A product without a list gives null, as does a position that no group has.
		if (allModificationGroups == null)
			return null;
		// A linear scan returning the first group with that sequence number; every element is
		// cast, so the list must hold only ProductModificationGroup.
		for (Object o : allModificationGroups)
			if (((ProductModificationGroup) o).getSequenceNumber() == position)
				return (ProductModificationGroup) o;
		return null;
	}
}
