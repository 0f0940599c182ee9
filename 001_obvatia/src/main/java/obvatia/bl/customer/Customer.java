/*
 * Holds one customer's settings as a persistent object: identity and contact data, references to
 * master data, many invoicing, delivery, scanning and charging options, and lists of delivery
 * days, special charges and prices. Most methods store or return one field; the rest compute from
 * shared fields: the delivery-day lists feed the delivery and billing date checks,
 * setAllSpecialCharges derives the fixed-amount charge list that two special charge getters read,
 * and scansOnDeliveryNote packs four flags that computeShowOnDeliveryNote builds and four readers
 * test. Rows loaded by setFieldsOnCustomer carry references as DTO fields kept apart from the
 * matching objects.
 */
package obvatia.bl.customer;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.DialogFlexFields;
import obvatia.bl.billing.CityCounty;
import obvatia.bl.billing.CustomerBillingComment;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.States;
import obvatia.bl.delivery.DeliveryTerm;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.FormLayout;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.ServiceTeam;
import obvatia.bl.product.MISTurnoverSegment;
import obvatia.bl.pwb.CustomerResidentialSettings;
import obvatia.bl.scan.LossGraceScheme;
import obvatia.dto.DTOCode;
import obvatia.dto.DTONumber;
import obvatia.dto.customer.DTOAddress;
import obvatia.dto.customer.DTOCustomerBillIingInfo;
import obvatia.dto.customer.DTOMasterAccount;
import obvatia.util.ABSUtil;

public class Customer extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	// the flags of scansOnDeliveryNote: what the delivery note shows of the scans
	private static final int SCANS_PRODUCT_LEVEL = 1;
	/**
	 * Each flag is its own power of two, so the four combine with | into one int without overlap:
	 * all four set gives 1 + 2 + 4 + 8 = 15, and each reader further down tests its own bit with
	 * &.
	 */
	private static final int SCANS_ALL_OUTSCANNED = 2;
	private static final int SCANS_FROM_STOCK = 4;
	private static final int SCANS_RETURNED_TO_STOCK = 8;

	/**
	 * Stays 0 until setNumber or the Customer(id, number) constructor sets it; setFieldsOnCustomer
	 * leaves it alone, and makeCustomerLink copies it into the link.
	 */
	private long number;
	private String name;
	/**
	 * Typed as ArrayList<DeliveryScheme>, unlike the raw lists further down, so a wrong element
	 * type is caught at compile time; it stays null until setAllDeliverySchemes runs.
	 */
	private ArrayList<DeliveryScheme> allDeliverySchemes;
	private boolean ownDebtor;
	private String vatNumber;
	/**
	 * No setter in this class raises this flag when another field changes; callers set it
	 * themselves through setInformationChanged.
	 */
	private boolean informationChanged;
	private boolean newCRMInterface;
	/**
	 * The full Debtor object; dTODebtor, filled only by setFieldsOnCustomer, is a separate
	 * DTOMasterAccount and neither is updated when the other is set.
	 */
	private Debtor debtor;
	private int subcontractor;
	private Competitor subcontractPartner;
	private Address mailAddress;
	private Country country;
	private String faxNo;
	/**
	 * language and secondLanguage share the Language type; only the first has a DTO mirror,
	 * dTOLanguage, and only setFieldsOnCustomer fills it.
	 */
	private Language language;
	private Currency currency;
	/**
	 * marketSegment and salesArea have DTO mirrors, dTOMarketSegment and dTOSalesArea, that only
	 * setFieldsOnCustomer fills; chain and nationalAccount have no mirror.
	 */
	private MarketSegment marketSegment;
	private SalesArea salesArea;
	private Chain chain;
	private NationalAccount nationalAccount;
	private String cocNumber;
	private String pnNumber;
	private CustomerRanking customerRanking;
	private AcquisitionCode acquisitionCode;
	/**
	 * Several fields (commonCustomer, bonusCustomer, otherCustomer, sortCustomer, relatedCustomer)
	 * point to other Customer objects. Nothing stops one from pointing back to this customer, so
	 * code that follows these links from customer to customer must guard against cycles.
	 */
	private Customer commonCustomer;
	private long sicCodeId;
	private CommunicationMethod communicationMethod;
	/**
	 * Int settings such as linenOrderingMethod, customerType, allocationMethod and the charge
	 * options below hold codes stored as given; no range is checked and each starts at 0 on a new
	 * object.
	 */
	private int linenOrderingMethod;
	private int customerType;
	private StockRoom orderingStockRoom;
	/**
	 * internalBU, defaultBU and defaultInvoiceBU are three separate BusinessUnit references;
	 * setting one never fills another, and the DTO forms dTODefaultBU and dTODefaultInvoiceBU are
	 * separate again.
	 */
	private BusinessUnit internalBU;
	private int chargeLossForPoolItems;
	private boolean cleanReturnFreeOfCharge;
	private Language secondLanguage;
	private int allowRecalcPlannedData;
	private int linenReduceFactor;
	private Address visitAddress;
	private FormLayout deliveryNoteLayout;
	private int allocationMethod;
	private int delnoteForBulkputupItems;
	private int preWashForGarments;
	private int chargeRepairs;
	private int chargeRepairCog;
	private int variableServices;
	/**
	 * Byte fields such as this one, printLoadOptimizerDocument, cgpSeal and cgpContainer hold
	 * values from -128 to 127 and start at 0; a caller casting a larger int wraps it, e.g. (byte)
	 * 200 gives -56.
	 */
	private byte allowChargeReturnRent;
	private int returnRentWeeks;
	private byte allowChargeMinRent;
	private int minRentWeeks;
	private int chargeAmortizedUniqueItems;
	/**
	 * Day counts are shorts, so the largest value they hold is 32767; a caller casting a larger
	 * int wraps it, e.g. (short) 40000 gives -25536.
	 */
	private short daysNoPrepCharge;
	private short daysSpecialGrade;
	/**
	 * Three QualityGrade references with DTO mirrors dTOFirstDaysGrade, dTOFirstIssueGrade and
	 * dTOQualityGrade; the object setters and the DTO setters each change only their own field.
	 */
	private QualityGrade firstDaysGrade;
	private QualityGrade firstIssueGrade;
	private QualityGrade qualityGrade;
	/**
	 * The label layouts sit beside the allCodeLabelLayoutPrices and allNameLabelLayoutPrices
	 * lists; changing a layout leaves those price lists as they were.
	 */
	private LabelLayout codeLabelLayout;
	private LabelLayout nameLabelLayout;
	private int garmentInsurance;
	private CustomerLockerManagement customerLockerManagement;
	private MasterAccount masterAccount;
	private boolean restrictOnMAProducts;
	private boolean inheritMaPriceList;
	private int masterAccountRelation;
	private InvoiceFrequency invoiceFrequency;
	private States states;
	private CityCounty countyTaxAuthority;
	private CityCounty cityTaxAuthority;
	private CustomerBillingInfo customerBillingInfo;
	private Address invoiceAddress;
	private String extraname1;
	private String extraname2;
	private int splitInvoices;
	private LossGraceScheme lossGraceScheme;
	private double minInvoiceAmountToBeReached;
	private boolean splitInvoicesPerActivity;
	private int rentPeriod;
	/**
	 * A description text held beside lossGraceScheme; setLossGraceScheme does not refresh it, so
	 * the two are set separately.
	 */
	private String lossGraceSchemeCurrentLanguageDesc;
	private long ilnNumber;
	private int paymentMethod;
	/**
	 * The ediMethod code, the EDIInfo object and the four ediValue texts are independent fields;
	 * none is derived from another here.
	 */
	private int ediMethod;
	private MISTurnoverSegment mISTurnoverSegment;
	private String crmCustomerNumber;
	private byte printLoadOptimizerDocument;
	/**
	 * A Timestamp, so unlike the Date fields it keeps the time of day.
	 */
	private Timestamp exportDateFin;
	private String csvFileSeparator;
	private EDIInfo ediInfo;
	/**
	 * Four EDI text values stored as given; no format or length is checked.
	 */
	private String ediValue1;
	private String ediValue2;
	private String ediValue3;
	private String ediValue4;
	private double internalCalcPercentageLog;
	private double internalCalcPercentageCog;
	private byte cgpSeal;
	private byte cgpContainer;
	private Customer bonusCustomer;
	private int bonusInterval;
	private double bonus;
	private boolean bonusPayable;
	private CustomerResidentialSettings customerResidentialSettings;
	private CustomerInternetOptions customerInternetOptions;
	private boolean wearerGarmentsBudget;
	private CustomerEnvInfo customerEnvInfo;
	private int scrutinyExcludeCheckBags;
	private int scrutinyExcludeCheckDV;
	private ContactPerson consignmentContactPerson;
	private boolean inOutscanConfirmDept;
	private DeliveryTerm deliveryTerm;
	private int mainCustomerType;
	private Customer otherCustomer;
	private int returnLinen;
	private int standardQtyDefinition;
	private ArrayList pwbDeliveryDays;
	private int contractUsage;
	private int invoiceCopies;
	private String searchName;
	private long contractWeeksLeft;
	private long custInterfaceID;
	/**
	 * dateActive and dateInactive bound the customer's active period in
	 * isActiveAlsoConsideringDates; either may be null, which leaves that side of the period open.
	 */
	private Date dateActive;
	private Date lostDate;
	private long transferId;
	private int associationType;
	private String loadingProgram;
	/**
	 * Must hold SpecialCharge objects: setAllSpecialCharges and
	 * getAllFANotDepOnInvAmtSpecialCharges cast every element.
	 */
	private ArrayList allSpecialCharges;
	private int emblemSpecification;
	private int garmentRentSpecification;
	private boolean directInvCleanWeights;
	private boolean directInvSoilWeights;
	private boolean directInvDeliveries;
	private boolean directInvSalesNotes;
	/**
	 * DTO mirrors such as this one are separate fields from the full objects (invoiceAddress
	 * here); setting one never updates the other, so code must read the form that the loader
	 * filled.
	 */
	private DTOCode dTOInvoiceAddress;
	/**
	 * insurancePriceType, garmentInsurance, insuranceStartDate and the allInsurancePrices list are
	 * set one by one; none is derived from another, so a start date may be set while the price
	 * list is still null.
	 */
	private int insurancePriceType;
	private int standardsBasedOn;
	private boolean internetOrdering;
	/**
	 * salesEmployee1, salesEmployee2 and serviceEmployee are all Employee references, so the
	 * compiler cannot catch one passed to the wrong setter.
	 */
	private Employee salesEmployee1;
	private Employee salesEmployee2;
	private ArrayList<TransportArticle> transportArticles;
	private Customer sortCustomer;
	private boolean ownMasterAccount;
	private String phoneNo;
	private String legalName;
	private String eMail;
	private Date dateInactive;
	// a new customer is active until an inactive date ends it
	private boolean active = true;
	private String remark;
	private String sicCode;
	private String legacyCustomerNumber;
	private boolean occupancyFromStockCount;
	private int useMasterAccount;
	private boolean soilCount;
	private FormLayout consignmentNoteLayout;
	private int consignmentNoteLevel;
	private boolean importOccupancyHHT;
	private int returnGarments;
	private boolean codeGarmentsUniquely;
	private boolean swingSuitDelivery;
	private boolean usesGarmentDispenser;
	private boolean lockerManagement;
	private ServiceTeam serviceTeam;
	private boolean correctShortages;
	private boolean correctOverDeliveries;
	private double minimumInvoiceAmount;
	private boolean taxable;
	private int paymentType;
	private String markingGarment;
	private boolean allowPrepChargePerTemplate;
	private boolean allowNegativeStockCount;
	private int outScanSort;
	private boolean chargeWashFirstIssue;
	private boolean allowAutomaticSales;
	private int customerRelated;
	private boolean chargeResidualValue;
	private boolean usesBundles;
	/**
	 * A bit set of the SCANS_ flags; build it with computeShowOnDeliveryNote and read it with
	 * isScansOnDeliveryNoteProductLevel and the three readers after it instead of comparing the
	 * whole number.
	 */
	private int scansOnDeliveryNote;
	private double directInvMinimumAmount;
	private boolean useCoverPage;
	private boolean bulkDelivery;
	private int ownedContainer;
	private boolean passerByCustomer;
	private boolean depositStockAllowed;
	private boolean seasonAutoflagAllowed;
	private boolean signatureRequired;
	private boolean weeklyMinInvAmount;
	private boolean outscanconfirmwearerchng;
	private boolean flatRatedTypeCharge;
	private boolean inscanBasedForecast;
	private boolean deliveryNoteWithPrices;
	private boolean autoLoadPacking;
	private boolean chargePreCharge;
	private boolean chargeRestockingFee;
	private boolean chargeStockCharge;
	private PlantDepartment plantDepartment;
	private boolean chargeLossCharge;
	private boolean alternateSorting;
	private double lostRevenueAmount;
	private boolean completnessCheckContainer;
	private boolean cOGAllowedOnlyPLPC;
	private Employee serviceEmployee;
	private boolean bonusAgreement;
	private long tdcCode;
	private int sendInvoiceTo;
	private boolean allowOtherContracts;
	private boolean allowOtherPriceLists;
	private boolean printTaxOnAppendix;
	private boolean consignmentnoteToEmail;
	private boolean informPriceUpdate;
	private boolean allowPartialInvoicing;
	private boolean notChargeOutstandingLoans;
	private Date insuranceStartDate;
	private int invWearerBreakdown;
	private double salesOrderDisc;
	private boolean cNTUsageReportToEmail;
	private ContactPerson cNTUsageReportContactPerson;
	private String priceConcernCode;
	private String invoiceCouplingCode;
	private boolean suppressPrintDelNote;
	private boolean suppressPrintDelNoteBatch;
	private String soldToCustomer;
	private String billToCustomer;
	private int contractPeriod;
	private int prolongationPeriod;
	private int cancelAdvancePeriod;
	private String taxExemptCode;
	private boolean exportDelNoteInfo;
	private boolean chargeServiceCosts;
	private String labelColor;
	private boolean minInvoicePerSplitGroup;
	private int phasedDeliveryWO;
	private int phasedDeliverySalesNotes;
	private boolean directInvAllServices;
	private Date mainOrderCutOffDate;
	private Date mainOrderExpectedDeliveryDate;
	private boolean routeAssistantOnSiteSoilScan;
	private boolean targetAccount;
	private String certificate;
	private Date certifRecDate;
	private String encryptedId;
	private int garmentBatchSorting;
	private boolean boxDeliveryDocument;
	private int chargeLossUniquePoolDays;
	private int lossChargeTrigger;
	private int cgpSortDefinition;
	private int bonusPaidTo;
	private String bonusRemark;
	private boolean depreciationLossCharge;
	private boolean receiveFromLaundryScan;
	private boolean sendToLaundryScan;
	private int repairSpecifOnInvoice;
	private int poRequired;
	private boolean showReasonCodeOutscan;
	private boolean suppressColDelNoteLinen;
	private double contractCoefficient;
	private boolean useContractCoefficient;
	private boolean returnSameContainer;
	private boolean ownBatch;
	/**
	 * Delivery day lists read at call time by isDeliveredLinenOnDate and isDeliveredGarmOnDate;
	 * the billing checks use the same lists but count only DeliveryDay entries of type 'B'.
	 */
	private ArrayList linenDeliveryDays;
	private ArrayList garmentDeliveryDays;
	private CustomerRouteInfo customerRouteInfo;
	private int nrActiveDepartments;
	private ArrayList<DialogFlexFields> allDialogFlexFields;
	private boolean hasRagReasons;
	private Cluster invoiceCluster;
	private ArrayList allCustomersPerCluster;
	private String aBSDelToCustomer;
	private boolean useDispenserObligated;
	private boolean useLockerObligated;
	/**
	 * The DTO fields from here on hold codes and numbers loaded for table rows; they are filled
	 * only by their own setters or by setFieldsOnCustomer and stay null otherwise.
	 */
	private DTOCustomerBillIingInfo dTOCustomerBillingInfo;
	private DTOCode dTOConsignmentNoteLayout;
	private DTOMasterAccount dTODebtor;
	private Date newCutOffDate;
	private boolean addedNewLinenDeliveryDay;
	private boolean addedNewGarmentDeliveryDay;
	private DTOMasterAccount dTOMasterAccount;
	private DTOCode dTOMarketSegment;
	private DTOCode dTOSalesArea;
	private DTOCode dTOCurrency;
	private DTOCode dTOCountry;
	private DTOCode dTOLanguage;
	private DTOAddress dTOVisitAddress;
	private DTOCode dTOCommunicationMethod;
	private DTOCode dTODeliveryNoteLayout;
	private DTOCode dTODefaultInvoiceBU;
	private DTOCode dTOFirstDaysGrade;
	private DTOCode dTOFirstIssueGrade;
	private DTOCode dTOQualityGrade;
	private DTOCode dTOServiceTeam;
	private DTOCode dTOInvoiceLayout;
	private DTONumber dTOInvoiceFrequency;
	private DTOCode dTOCodeLabelLayout;
	private DTOCode dTONameLabelLayout;
	private DTOCode dTOInvoiceCluster;
	private DTOCode dTOMISTurnoverSegment;
	private DTOCode dTOPlantDepartment;
	private DTOCode dTODefaultBU;
	private FormLayout invoiceLayout;
	private ArrayList allInsurancePrices;
	/**
	 * Held apart from usesBundles; setUsesBundles does not copy the old value here, so a caller
	 * that needs the earlier setting must store it before changing usesBundles.
	 */
	private boolean previousUsesBundles;
	private ArrayList<CustomerContainerType> customerContainerTypes;
	private boolean insuranceCompany;
	private ArrayList allVisitingMonths;
	private ArrayList allCustomerDownPayments;
	private ArrayList<CustomerActivities> allCustomerActivities;
	private CustomerBillingComment statementComment;
	private CustomerBillingComment invoiceComment;
	private BusinessUnit defaultBU;
	private BusinessUnit defaultInvoiceBU;
	private Date addFlagStartDate;
	private ArrayList allCustomerServiceCostsPrices;
	private ArrayList allPrepChargePrices;
	private boolean inheritMAPriceList;
	private boolean displayInactive;
	private boolean customerBudgetDef;
	private boolean allowWearerTotalPrice;
	private Customer relatedCustomer;
	private ArrayList allCodeLabelLayoutPrices;
	private ArrayList allNameLabelLayoutPrices;
	private ArrayList allRestockingFeePrices;
	private ArrayList allStockChargePrices;
	private String custInterfaceRecNum;
	private boolean saveLinenDeliveryDays;
	private boolean saveGarmentDeliveryDays;
	private boolean savePwbDeliveryDays;
	private boolean invoiceFrequencyDirectCustomer;
	/**
	 * Derived, not loaded: rebuilt from allSpecialCharges each time setAllSpecialCharges runs, and
	 * null before the first call.
	 */
	private ArrayList allFADepOnInvAmtSpecialCharges;

	public Customer()
	{
	}

	public Customer(long id)
	{
		super(id);
	}

	public long getNumber()
	{
		return number;
	}

	public void setNumber(long number)
	{
		this.number = number;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public ArrayList<DeliveryScheme> getAllDeliverySchemes()
	{
		return allDeliverySchemes;
	}

	/**
	 * Stores the caller's list itself, not a copy, so later edits to that list show through
	 * getAllDeliverySchemes; every list setter in this class works the same way.
	 */
	public void setAllDeliverySchemes(ArrayList<DeliveryScheme> allDeliverySchemes)
	{
		this.allDeliverySchemes = allDeliverySchemes;
	}

	public boolean isOwnDebtor()
	{
		return ownDebtor;
	}

	public void setOwnDebtor(boolean ownDebtor)
	{
		this.ownDebtor = ownDebtor;
	}

	public String getVatNumber()
	{
		return vatNumber;
	}

	public void setVatNumber(String vatNumber)
	{
		this.vatNumber = vatNumber;
	}

	public boolean isInformationChanged()
	{
		return informationChanged;
	}

	public void setInformationChanged(boolean informationChanged)
	{
		this.informationChanged = informationChanged;
	}

	public boolean isNewCRMInterface()
	{
		return newCRMInterface;
	}

	public void setNewCRMInterface(boolean newCRMInterface)
	{
		this.newCRMInterface = newCRMInterface;
	}

	public Debtor getDebtor()
	{
		return debtor;
	}

	public void setDebtor(Debtor debtor)
	{
		this.debtor = debtor;
	}

	public int getSubcontractor()
	{
		return subcontractor;
	}

	public void setSubcontractor(int subcontractor)
	{
		this.subcontractor = subcontractor;
	}

	public Competitor getSubcontractPartner()
	{
		return subcontractPartner;
	}

	public void setSubcontractPartner(Competitor subcontractPartner)
	{
		this.subcontractPartner = subcontractPartner;
	}

	public Address getMailAddress()
	{
		return mailAddress;
	}

	public void setMailAddress(Address mailAddress)
	{
		this.mailAddress = mailAddress;
	}

	public Country getCountry()
	{
		return country;
	}

	/**
	 * Stores the Country reference only; dTOCountry, read by getDTOCountry, keeps the value
	 * setFieldsOnCustomer gave it.
	 */
	public void setCountry(Country country)
	{
		this.country = country;
	}

	public String getFaxNo()
	{
		return faxNo;
	}

	public void setFaxNo(String faxNo)
	{
		this.faxNo = faxNo;
	}

	public Language getLanguage()
	{
		return language;
	}

	public void setLanguage(Language language)
	{
		this.language = language;
	}

	public Currency getCurrency()
	{
		return currency;
	}

	/**
	 * Changes only the Currency reference; dTOCurrency keeps its earlier value.
	 */
	public void setCurrency(Currency currency)
	{
		this.currency = currency;
	}

	public MarketSegment getMarketSegment()
	{
		return marketSegment;
	}

	public void setMarketSegment(MarketSegment marketSegment)
	{
		this.marketSegment = marketSegment;
	}

	public SalesArea getSalesArea()
	{
		return salesArea;
	}

	public void setSalesArea(SalesArea salesArea)
	{
		this.salesArea = salesArea;
	}

	public Chain getChain()
	{
		return chain;
	}

	public void setChain(Chain chain)
	{
		this.chain = chain;
	}

	public NationalAccount getNationalAccount()
	{
		return nationalAccount;
	}

	public void setNationalAccount(NationalAccount nationalAccount)
	{
		this.nationalAccount = nationalAccount;
	}

	public String getCocNumber()
	{
		return cocNumber;
	}

	public void setCocNumber(String cocNumber)
	{
		this.cocNumber = cocNumber;
	}

	public String getPnNumber()
	{
		return pnNumber;
	}

	public void setPnNumber(String pnNumber)
	{
		this.pnNumber = pnNumber;
	}

	public CustomerRanking getCustomerRanking()
	{
		return customerRanking;
	}

	public void setCustomerRanking(CustomerRanking customerRanking)
	{
		this.customerRanking = customerRanking;
	}

	public AcquisitionCode getAcquisitionCode()
	{
		return acquisitionCode;
	}

	public void setAcquisitionCode(AcquisitionCode acquisitionCode)
	{
		this.acquisitionCode = acquisitionCode;
	}

	public Customer getCommonCustomer()
	{
		return commonCustomer;
	}

	public void setCommonCustomer(Customer commonCustomer)
	{
		this.commonCustomer = commonCustomer;
	}

	public long getSicCodeId()
	{
		return sicCodeId;
	}

	public void setSicCodeId(long sicCodeId)
	{
		this.sicCodeId = sicCodeId;
	}

	public CommunicationMethod getCommunicationMethod()
	{
		return communicationMethod;
	}

	public void setCommunicationMethod(CommunicationMethod communicationMethod)
	{
		this.communicationMethod = communicationMethod;
	}

	public int getLinenOrderingMethod()
	{
		return linenOrderingMethod;
	}

	public void setLinenOrderingMethod(int linenOrderingMethod)
	{
		this.linenOrderingMethod = linenOrderingMethod;
	}

	public int getCustomerType()
	{
		return customerType;
	}

	public void setCustomerType(int customerType)
	{
		this.customerType = customerType;
	}

	public StockRoom getOrderingStockRoom()
	{
		return orderingStockRoom;
	}

	public void setOrderingStockRoom(StockRoom orderingStockRoom)
	{
		this.orderingStockRoom = orderingStockRoom;
	}

	public BusinessUnit getInternalBU()
	{
		return internalBU;
	}

	public void setInternalBU(BusinessUnit internalBU)
	{
		this.internalBU = internalBU;
	}

	public int getChargeLossForPoolItems()
	{
		return chargeLossForPoolItems;
	}

	public void setChargeLossForPoolItems(int chargeLossForPoolItems)
	{
		this.chargeLossForPoolItems = chargeLossForPoolItems;
	}

	public boolean isCleanReturnFreeOfCharge()
	{
		return cleanReturnFreeOfCharge;
	}

	public void setCleanReturnFreeOfCharge(boolean cleanReturnFreeOfCharge)
	{
		this.cleanReturnFreeOfCharge = cleanReturnFreeOfCharge;
	}

	public Language getSecondLanguage()
	{
		return secondLanguage;
	}

	public void setSecondLanguage(Language secondLanguage)
	{
		this.secondLanguage = secondLanguage;
	}

	public int getAllowRecalcPlannedData()
	{
		return allowRecalcPlannedData;
	}

	public void setAllowRecalcPlannedData(int allowRecalcPlannedData)
	{
		this.allowRecalcPlannedData = allowRecalcPlannedData;
	}

	public int getLinenReduceFactor()
	{
		return linenReduceFactor;
	}

	public void setLinenReduceFactor(int linenReduceFactor)
	{
		this.linenReduceFactor = linenReduceFactor;
	}

	public Address getVisitAddress()
	{
		return visitAddress;
	}

	/**
	 * Replaces the Address reference only; dTOVisitAddress stays as setFieldsOnCustomer left it.
	 */
	public void setVisitAddress(Address visitAddress)
	{
		this.visitAddress = visitAddress;
	}

	public FormLayout getDeliveryNoteLayout()
	{
		return deliveryNoteLayout;
	}

	/**
	 * Delivery note, consignment note and invoice layouts all share the FormLayout type, so
	 * passing one to the wrong setter compiles; each setter stores only its own field and leaves
	 * the matching DTO layout code alone.
	 */
	public void setDeliveryNoteLayout(FormLayout deliveryNoteLayout)
	{
		this.deliveryNoteLayout = deliveryNoteLayout;
	}

	public int getAllocationMethod()
	{
		return allocationMethod;
	}

	public void setAllocationMethod(int allocationMethod)
	{
		this.allocationMethod = allocationMethod;
	}

	public int getDelnoteForBulkputupItems()
	{
		return delnoteForBulkputupItems;
	}

	public void setDelnoteForBulkputupItems(int delnoteForBulkputupItems)
	{
		this.delnoteForBulkputupItems = delnoteForBulkputupItems;
	}

	public int getPreWashForGarments()
	{
		return preWashForGarments;
	}

	public void setPreWashForGarments(int preWashForGarments)
	{
		this.preWashForGarments = preWashForGarments;
	}

	public int getChargeRepairs()
	{
		return chargeRepairs;
	}

	public void setChargeRepairs(int chargeRepairs)
	{
		this.chargeRepairs = chargeRepairs;
	}

	public int getChargeRepairCog()
	{
		return chargeRepairCog;
	}

	public void setChargeRepairCog(int chargeRepairCog)
	{
		this.chargeRepairCog = chargeRepairCog;
	}

	public int getVariableServices()
	{
		return variableServices;
	}

	public void setVariableServices(int variableServices)
	{
		this.variableServices = variableServices;
	}

	public byte getAllowChargeReturnRent()
	{
		return allowChargeReturnRent;
	}

	/**
	 * Takes a byte, so a caller passing an int literal must cast it, e.g. (byte) 1;
	 * returnRentWeeks is a separate int set on its own.
	 */
	public void setAllowChargeReturnRent(byte allowChargeReturnRent)
	{
		this.allowChargeReturnRent = allowChargeReturnRent;
	}

	public int getReturnRentWeeks()
	{
		return returnRentWeeks;
	}

	public void setReturnRentWeeks(int returnRentWeeks)
	{
		this.returnRentWeeks = returnRentWeeks;
	}

	public byte getAllowChargeMinRent()
	{
		return allowChargeMinRent;
	}

	public void setAllowChargeMinRent(byte allowChargeMinRent)
	{
		this.allowChargeMinRent = allowChargeMinRent;
	}

	public int getMinRentWeeks()
	{
		return minRentWeeks;
	}

	public void setMinRentWeeks(int minRentWeeks)
	{
		this.minRentWeeks = minRentWeeks;
	}

	public int getChargeAmortizedUniqueItems()
	{
		return chargeAmortizedUniqueItems;
	}

	public void setChargeAmortizedUniqueItems(int chargeAmortizedUniqueItems)
	{
		this.chargeAmortizedUniqueItems = chargeAmortizedUniqueItems;
	}

	public short getDaysNoPrepCharge()
	{
		return daysNoPrepCharge;
	}

	public void setDaysNoPrepCharge(short daysNoPrepCharge)
	{
		this.daysNoPrepCharge = daysNoPrepCharge;
	}

	public short getDaysSpecialGrade()
	{
		return daysSpecialGrade;
	}

	public void setDaysSpecialGrade(short daysSpecialGrade)
	{
		this.daysSpecialGrade = daysSpecialGrade;
	}

	public QualityGrade getFirstDaysGrade()
	{
		return firstDaysGrade;
	}

	public void setFirstDaysGrade(QualityGrade firstDaysGrade)
	{
		this.firstDaysGrade = firstDaysGrade;
	}

	public QualityGrade getFirstIssueGrade()
	{
		return firstIssueGrade;
	}

	public void setFirstIssueGrade(QualityGrade firstIssueGrade)
	{
		this.firstIssueGrade = firstIssueGrade;
	}

	public QualityGrade getQualityGrade()
	{
		return qualityGrade;
	}

	public void setQualityGrade(QualityGrade qualityGrade)
	{
		this.qualityGrade = qualityGrade;
	}

	public LabelLayout getCodeLabelLayout()
	{
		return codeLabelLayout;
	}

	public void setCodeLabelLayout(LabelLayout codeLabelLayout)
	{
		this.codeLabelLayout = codeLabelLayout;
	}

	public LabelLayout getNameLabelLayout()
	{
		return nameLabelLayout;
	}

	public void setNameLabelLayout(LabelLayout nameLabelLayout)
	{
		this.nameLabelLayout = nameLabelLayout;
	}

	public int getGarmentInsurance()
	{
		return garmentInsurance;
	}

	public void setGarmentInsurance(int garmentInsurance)
	{
		this.garmentInsurance = garmentInsurance;
	}

	public CustomerLockerManagement getCustomerLockerManagement()
	{
		return customerLockerManagement;
	}

	public void setCustomerLockerManagement(CustomerLockerManagement customerLockerManagement)
	{
		this.customerLockerManagement = customerLockerManagement;
	}

	public MasterAccount getMasterAccount()
	{
		return masterAccount;
	}

	/**
	 * Leaves dTOMasterAccount untouched; useMasterAccount, ownMasterAccount and
	 * masterAccountRelation are also separate fields, none of which this setter changes.
	 */
	public void setMasterAccount(MasterAccount masterAccount)
	{
		this.masterAccount = masterAccount;
	}

	public boolean isRestrictOnMAProducts()
	{
		return restrictOnMAProducts;
	}

	public void setRestrictOnMAProducts(boolean restrictOnMAProducts)
	{
		this.restrictOnMAProducts = restrictOnMAProducts;
	}

	/**
	 * Its value comes back through isInheritMaPriceList near the end of the class.
	 */
	public void setInheritMaPriceList(boolean inheritMaPriceList)
	{
		this.inheritMaPriceList = inheritMaPriceList;
	}

	public int getMasterAccountRelation()
	{
		return masterAccountRelation;
	}

	public void setMasterAccountRelation(int masterAccountRelation)
	{
		this.masterAccountRelation = masterAccountRelation;
	}

	public InvoiceFrequency getInvoiceFrequency()
	{
		return invoiceFrequency;
	}

	/**
	 * The DTO form, dTOInvoiceFrequency, is a DTONumber rather than a DTOCode like the other
	 * mirrors, and it is set apart from this object through setDTOInvoiceFrequency.
	 */
	public void setInvoiceFrequency(InvoiceFrequency invoiceFrequency)
	{
		this.invoiceFrequency = invoiceFrequency;
	}

	public States getStates()
	{
		return states;
	}

	public void setStates(States states)
	{
		this.states = states;
	}

	public CityCounty getCountyTaxAuthority()
	{
		return countyTaxAuthority;
	}

	/**
	 * County and city tax authorities share the CityCounty type, so swapping the two setters
	 * compiles without complaint; each stores only its own field.
	 */
	public void setCountyTaxAuthority(CityCounty countyTaxAuthority)
	{
		this.countyTaxAuthority = countyTaxAuthority;
	}

	public CityCounty getCityTaxAuthority()
	{
		return cityTaxAuthority;
	}

	public void setCityTaxAuthority(CityCounty cityTaxAuthority)
	{
		this.cityTaxAuthority = cityTaxAuthority;
	}

	public CustomerBillingInfo getCustomerBillingInfo()
	{
		return customerBillingInfo;
	}

	/**
	 * The DTO form, dTOCustomerBillingInfo, has its own setter and is not updated from the object
	 * stored here.
	 */
	public void setCustomerBillingInfo(CustomerBillingInfo customerBillingInfo)
	{
		this.customerBillingInfo = customerBillingInfo;
	}

	public Address getInvoiceAddress()
	{
		return invoiceAddress;
	}

	/**
	 * dTOInvoiceAddress, a DTOCode, is kept apart and can only be set through
	 * setDTOInvoiceAddress.
	 */
	public void setInvoiceAddress(Address invoiceAddress)
	{
		this.invoiceAddress = invoiceAddress;
	}

	public String getExtraname1()
	{
		return extraname1;
	}

	public void setExtraname1(String extraname1)
	{
		this.extraname1 = extraname1;
	}

	public String getExtraname2()
	{
		return extraname2;
	}

	public void setExtraname2(String extraname2)
	{
		this.extraname2 = extraname2;
	}

	public int getSplitInvoices()
	{
		return splitInvoices;
	}

	/**
	 * An int, held apart from the splitInvoicesPerActivity and minInvoicePerSplitGroup flags; none
	 * of the three is derived from the others.
	 */
	public void setSplitInvoices(int splitInvoices)
	{
		this.splitInvoices = splitInvoices;
	}

	public LossGraceScheme getLossGraceScheme()
	{
		return lossGraceScheme;
	}

	public void setLossGraceScheme(LossGraceScheme lossGraceScheme)
	{
		this.lossGraceScheme = lossGraceScheme;
	}

	public double getMinInvoiceAmountToBeReached()
	{
		return minInvoiceAmountToBeReached;
	}

	/**
	 * One of three separate minimum amounts, with minimumInvoiceAmount and directInvMinimumAmount;
	 * setting one leaves the others as they were.
	 */
	public void setMinInvoiceAmountToBeReached(double minInvoiceAmountToBeReached)
	{
		this.minInvoiceAmountToBeReached = minInvoiceAmountToBeReached;
	}

	public boolean isSplitInvoicesPerActivity()
	{
		return splitInvoicesPerActivity;
	}

	public void setSplitInvoicesPerActivity(boolean splitInvoicesPerActivity)
	{
		this.splitInvoicesPerActivity = splitInvoicesPerActivity;
	}

	public int getRentPeriod()
	{
		return rentPeriod;
	}

	public void setRentPeriod(int rentPeriod)
	{
		this.rentPeriod = rentPeriod;
	}

	public void setLossGraceSchemeCurrentLanguageDesc(String lossGraceSchemeCurrentLanguageDesc)
	{
		this.lossGraceSchemeCurrentLanguageDesc = lossGraceSchemeCurrentLanguageDesc;
	}

	public long getIlnNumber()
	{
		return ilnNumber;
	}

	/**
	 * Held as a long, so leading zeros are lost and it reads 0 until set.
	 */
	public void setIlnNumber(long ilnNumber)
	{
		this.ilnNumber = ilnNumber;
	}

	public int getPaymentMethod()
	{
		return paymentMethod;
	}

	public void setPaymentMethod(int paymentMethod)
	{
		this.paymentMethod = paymentMethod;
	}

	public int getEdiMethod()
	{
		return ediMethod;
	}

	public void setEdiMethod(int ediMethod)
	{
		this.ediMethod = ediMethod;
	}

	public MISTurnoverSegment getMISTurnoverSegment()
	{
		return mISTurnoverSegment;
	}

	public void setMISTurnoverSegment(MISTurnoverSegment mISTurnoverSegment)
	{
		this.mISTurnoverSegment = mISTurnoverSegment;
	}

	public String getCrmCustomerNumber()
	{
		return crmCustomerNumber;
	}

	public void setCrmCustomerNumber(String crmCustomerNumber)
	{
		this.crmCustomerNumber = crmCustomerNumber;
	}

	public byte getPrintLoadOptimizerDocument()
	{
		return printLoadOptimizerDocument;
	}

	public void setPrintLoadOptimizerDocument(byte printLoadOptimizerDocument)
	{
		this.printLoadOptimizerDocument = printLoadOptimizerDocument;
	}

	/**
	 * Returns the stored Timestamp itself, which is mutable, so a caller changing it changes this
	 * customer's value.
	 */
	public Timestamp getExportDateFin()
	{
		return exportDateFin;
	}

	public void setExportDateFin(Timestamp exportDateFin)
	{
		this.exportDateFin = exportDateFin;
	}

	public String getCsvFileSeparator()
	{
		return csvFileSeparator;
	}

	/**
	 * A String rather than a char, so it may be empty, null or longer than one character; nothing
	 * here checks it.
	 */
	public void setCsvFileSeparator(String csvFileSeparator)
	{
		this.csvFileSeparator = csvFileSeparator;
	}

	public EDIInfo getEdiInfo()
	{
		return ediInfo;
	}

	public void setEdiInfo(EDIInfo ediInfo)
	{
		this.ediInfo = ediInfo;
	}

	public String getEdiValue1()
	{
		return ediValue1;
	}

	public void setEdiValue1(String ediValue1)
	{
		this.ediValue1 = ediValue1;
	}

	public String getEdiValue2()
	{
		return ediValue2;
	}

	public void setEdiValue2(String ediValue2)
	{
		this.ediValue2 = ediValue2;
	}

	public String getEdiValue3()
	{
		return ediValue3;
	}

	public void setEdiValue3(String ediValue3)
	{
		this.ediValue3 = ediValue3;
	}

	public String getEdiValue4()
	{
		return ediValue4;
	}

	public void setEdiValue4(String ediValue4)
	{
		this.ediValue4 = ediValue4;
	}

	public double getInternalCalcPercentageLog()
	{
		return internalCalcPercentageLog;
	}

	/**
	 * Stored as given with no range check, so 150 or -5 are kept; internalCalcPercentageCog
	 * behaves the same.
	 */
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

	public byte getCgpSeal()
	{
		return cgpSeal;
	}

	public void setCgpSeal(byte cgpSeal)
	{
		this.cgpSeal = cgpSeal;
	}

	public byte getCgpContainer()
	{
		return cgpContainer;
	}

	public void setCgpContainer(byte cgpContainer)
	{
		this.cgpContainer = cgpContainer;
	}

	public Customer getBonusCustomer()
	{
		return bonusCustomer;
	}

	/**
	 * May name another customer or this one; bonusPaidTo, bonusInterval and bonus are separate
	 * fields that this setter does not touch.
	 */
	public void setBonusCustomer(Customer bonusCustomer)
	{
		this.bonusCustomer = bonusCustomer;
	}

	public int getBonusInterval()
	{
		return bonusInterval;
	}

	public void setBonusInterval(int bonusInterval)
	{
		this.bonusInterval = bonusInterval;
	}

	public double getBonus()
	{
		return bonus;
	}

	public void setBonus(double bonus)
	{
		this.bonus = bonus;
	}

	public boolean isBonusPayable()
	{
		return bonusPayable;
	}

	public void setBonusPayable(boolean bonusPayable)
	{
		this.bonusPayable = bonusPayable;
	}

	public CustomerResidentialSettings getCustomerResidentialSettings()
	{
		return customerResidentialSettings;
	}

	public void setCustomerResidentialSettings(CustomerResidentialSettings customerResidentialSettings)
	{
		this.customerResidentialSettings = customerResidentialSettings;
	}

	public CustomerInternetOptions getCustomerInternetOptions()
	{
		return customerInternetOptions;
	}

	public void setCustomerInternetOptions(CustomerInternetOptions customerInternetOptions)
	{
		this.customerInternetOptions = customerInternetOptions;
	}

	public boolean isWearerGarmentsBudget()
	{
		return wearerGarmentsBudget;
	}

	public void setWearerGarmentsBudget(boolean wearerGarmentsBudget)
	{
		this.wearerGarmentsBudget = wearerGarmentsBudget;
	}

	public CustomerEnvInfo getCustomerEnvInfo()
	{
		return customerEnvInfo;
	}

	public void setCustomerEnvInfo(CustomerEnvInfo customerEnvInfo)
	{
		this.customerEnvInfo = customerEnvInfo;
	}

	public int getScrutinyExcludeCheckBags()
	{
		return scrutinyExcludeCheckBags;
	}

	public void setScrutinyExcludeCheckBags(int scrutinyExcludeCheckBags)
	{
		this.scrutinyExcludeCheckBags = scrutinyExcludeCheckBags;
	}

	public int getScrutinyExcludeCheckDV()
	{
		return scrutinyExcludeCheckDV;
	}

	public void setScrutinyExcludeCheckDV(int scrutinyExcludeCheckDV)
	{
		this.scrutinyExcludeCheckDV = scrutinyExcludeCheckDV;
	}

	public ContactPerson getConsignmentContactPerson()
	{
		return consignmentContactPerson;
	}

	public void setConsignmentContactPerson(ContactPerson consignmentContactPerson)
	{
		this.consignmentContactPerson = consignmentContactPerson;
	}

	public boolean isInOutscanConfirmDept()
	{
		return inOutscanConfirmDept;
	}

	public void setInOutscanConfirmDept(boolean inOutscanConfirmDept)
	{
		this.inOutscanConfirmDept = inOutscanConfirmDept;
	}

	public DeliveryTerm getDeliveryTerm()
	{
		return deliveryTerm;
	}

	public void setDeliveryTerm(DeliveryTerm deliveryTerm)
	{
		this.deliveryTerm = deliveryTerm;
	}

	public int getMainCustomerType()
	{
		return mainCustomerType;
	}

	public void setMainCustomerType(int mainCustomerType)
	{
		this.mainCustomerType = mainCustomerType;
	}

	public Customer getOtherCustomer()
	{
		return otherCustomer;
	}

	public void setOtherCustomer(Customer otherCustomer)
	{
		this.otherCustomer = otherCustomer;
	}

	public int getReturnLinen()
	{
		return returnLinen;
	}

	public void setReturnLinen(int returnLinen)
	{
		this.returnLinen = returnLinen;
	}

	public int getStandardQtyDefinition()
	{
		return standardQtyDefinition;
	}

	public void setStandardQtyDefinition(int standardQtyDefinition)
	{
		this.standardQtyDefinition = standardQtyDefinition;
	}

	public ArrayList getPwbDeliveryDays()
	{
		return pwbDeliveryDays;
	}

	/**
	 * isDeliveredPWBOnDate reads this list on every call, so replacing it changes that answer at
	 * once.
	 */
	public void setPwbDeliveryDays(ArrayList pwbDeliveryDays)
	{
		this.pwbDeliveryDays = pwbDeliveryDays;
	}

	public int getContractUsage()
	{
		return contractUsage;
	}

	public void setContractUsage(int contractUsage)
	{
		this.contractUsage = contractUsage;
	}

	public int getInvoiceCopies()
	{
		return invoiceCopies;
	}

	public void setInvoiceCopies(int invoiceCopies)
	{
		this.invoiceCopies = invoiceCopies;
	}

	public String getSearchName()
	{
		return searchName;
	}

	public void setSearchName(String searchName)
	{
		this.searchName = searchName;
	}

	public long getContractWeeksLeft()
	{
		return contractWeeksLeft;
	}

	/**
	 * A stored count, not computed here from contractPeriod or any date.
	 */
	public void setContractWeeksLeft(long contractWeeksLeft)
	{
		this.contractWeeksLeft = contractWeeksLeft;
	}

	public long getCustInterfaceID()
	{
		return custInterfaceID;
	}

	public void setCustInterfaceID(long custInterfaceID)
	{
		this.custInterfaceID = custInterfaceID;
	}

	/**
	 * Returns the stored java.sql.Date itself; Date is mutable, so calling setTime on the result
	 * changes this customer's date, and the same holds for every Date getter in the class.
	 */
	public Date getDateActive()
	{
		return dateActive;
	}

	/**
	 * With dateActive after the date asked about, isActiveAlsoConsideringDates returns false even
	 * when the active flag is true.
	 */
	public void setDateActive(Date dateActive)
	{
		this.dateActive = dateActive;
	}

	public Date getLostDate()
	{
		return lostDate;
	}

	public void setLostDate(Date lostDate)
	{
		this.lostDate = lostDate;
	}

	public void setTransferId(long transferId)
	{
		this.transferId = transferId;
	}

	public int getAssociationType()
	{
		return associationType;
	}

	public void setAssociationType(int associationType)
	{
		this.associationType = associationType;
	}

	public String getLoadingProgram()
	{
		return loadingProgram;
	}

	public void setLoadingProgram(String loadingProgram)
	{
		this.loadingProgram = loadingProgram;
	}

	public ArrayList getAllSpecialCharges()
	{
		return allSpecialCharges;
	}

	/**
	 * Stores the list and rebuilds allFADepOnInvAmtSpecialCharges from it in one pass. With
	 * charges A (fixed amount, depends on invoice amount), B (fixed amount, independent) and C
	 * (not fixed), the derived list becomes [A], and getAllFANotDepOnInvAmtSpecialCharges later
	 * returns [B]. Edits made to the list after this call do not refresh the derived list, so call
	 * the setter again after changing it.
	 */
	public void setAllSpecialCharges(ArrayList allSpecialCharges)
	{
		// The new list is stored before filtering, so if a cast below fails the customer already
		// holds the new list while the derived list is only partly filled.
		this.allSpecialCharges = allSpecialCharges;
		// the fixed amount charges invoiced only between a minimum and maximum invoice amount
		allFADepOnInvAmtSpecialCharges = new ArrayList();
		// A null list leaves the derived list empty rather than null, so its getter then returns
		// an empty list.
		if (allSpecialCharges != null)
		{
			for (Object o : allSpecialCharges)
			{
				// Any element that is not a SpecialCharge throws ClassCastException here.
				obvatia.bl.billing.SpecialCharge sc = (obvatia.bl.billing.SpecialCharge) o;
				if (sc.isFixedAmount() && sc.dependsOnInvoiceAmount())
					allFADepOnInvAmtSpecialCharges.add(sc);
			}
		}
	}

	public int getEmblemSpecification()
	{
		return emblemSpecification;
	}

	public void setEmblemSpecification(int emblemSpecification)
	{
		this.emblemSpecification = emblemSpecification;
	}

	public int getGarmentRentSpecification()
	{
		return garmentRentSpecification;
	}

	public void setGarmentRentSpecification(int garmentRentSpecification)
	{
		this.garmentRentSpecification = garmentRentSpecification;
	}

	public boolean isDirectInvCleanWeights()
	{
		return directInvCleanWeights;
	}

	public void setDirectInvCleanWeights(boolean directInvCleanWeights)
	{
		this.directInvCleanWeights = directInvCleanWeights;
	}

	public boolean isDirectInvSoilWeights()
	{
		return directInvSoilWeights;
	}

	public void setDirectInvSoilWeights(boolean directInvSoilWeights)
	{
		this.directInvSoilWeights = directInvSoilWeights;
	}

	public boolean isDirectInvDeliveries()
	{
		return directInvDeliveries;
	}

	public void setDirectInvDeliveries(boolean directInvDeliveries)
	{
		this.directInvDeliveries = directInvDeliveries;
	}

	public boolean isDirectInvSalesNotes()
	{
		return directInvSalesNotes;
	}

	public void setDirectInvSalesNotes(boolean directInvSalesNotes)
	{
		this.directInvSalesNotes = directInvSalesNotes;
	}

	/**
	 * setFieldsOnCustomer does not take this DTO, so it is set only here.
	 */
	public void setDTOInvoiceAddress(DTOCode dTOInvoiceAddress)
	{
		this.dTOInvoiceAddress = dTOInvoiceAddress;
	}

	public int getInsurancePriceType()
	{
		return insurancePriceType;
	}

	public void setInsurancePriceType(int insurancePriceType)
	{
		this.insurancePriceType = insurancePriceType;
	}

	public int getStandardsBasedOn()
	{
		return standardsBasedOn;
	}

	public void setStandardsBasedOn(int standardsBasedOn)
	{
		this.standardsBasedOn = standardsBasedOn;
	}

	public boolean isInternetOrdering()
	{
		return internetOrdering;
	}

	public void setInternetOrdering(boolean internetOrdering)
	{
		this.internetOrdering = internetOrdering;
	}

	public Employee getSalesEmployee1()
	{
		return salesEmployee1;
	}

	public void setSalesEmployee1(Employee salesEmployee1)
	{
		this.salesEmployee1 = salesEmployee1;
	}

	public Employee getSalesEmployee2()
	{
		return salesEmployee2;
	}

	public void setSalesEmployee2(Employee salesEmployee2)
	{
		this.salesEmployee2 = salesEmployee2;
	}

	public ArrayList<TransportArticle> getTransportArticles()
	{
		return transportArticles;
	}

	public void setTransportArticles(ArrayList<TransportArticle> transportArticles)
	{
		this.transportArticles = transportArticles;
	}

	public Customer getSortCustomer()
	{
		return sortCustomer;
	}

	public void setSortCustomer(Customer sortCustomer)
	{
		this.sortCustomer = sortCustomer;
	}

	public boolean isOwnMasterAccount()
	{
		return ownMasterAccount;
	}

	public void setOwnMasterAccount(boolean ownMasterAccount)
	{
		this.ownMasterAccount = ownMasterAccount;
	}

	public String getPhoneNo()
	{
		return phoneNo;
	}

	public void setPhoneNo(String phoneNo)
	{
		this.phoneNo = phoneNo;
	}

	public String getLegalName()
	{
		return legalName;
	}

	public void setLegalName(String legalName)
	{
		this.legalName = legalName;
	}

	public String getEMail()
	{
		return eMail;
	}

	public void setEMail(String eMail)
	{
		this.eMail = eMail;
	}

	public Date getDateInactive()
	{
		return dateInactive;
	}

	/**
	 * In isActiveAlsoConsideringDates the inactive date itself already counts as inactive:
	 * dateInactive 31 March with date 31 March gives false.
	 */
	public void setDateInactive(Date dateInactive)
	{
		this.dateInactive = dateInactive;
	}

	public boolean isActive()
	{
		return active;
	}

	/**
	 * isActiveAlsoConsideringDates tests this flag first, so false makes it return false whatever
	 * the dates; setFieldsOnCustomer also overwrites it.
	 */
	public void setActive(boolean active)
	{
		this.active = active;
	}

	public String getRemark()
	{
		return remark;
	}

	public void setRemark(String remark)
	{
		this.remark = remark;
	}

	public String getSicCode()
	{
		return sicCode;
	}

	public void setSicCode(String sicCode)
	{
		this.sicCode = sicCode;
	}

	public String getLegacyCustomerNumber()
	{
		return legacyCustomerNumber;
	}

	/**
	 * A String kept apart from the numeric number field, so it may hold leading zeros or letters;
	 * neither setter changes the other.
	 */
	public void setLegacyCustomerNumber(String legacyCustomerNumber)
	{
		this.legacyCustomerNumber = legacyCustomerNumber;
	}

	public boolean isOccupancyFromStockCount()
	{
		return occupancyFromStockCount;
	}

	public void setOccupancyFromStockCount(boolean occupancyFromStockCount)
	{
		this.occupancyFromStockCount = occupancyFromStockCount;
	}

	public int getUseMasterAccount()
	{
		return useMasterAccount;
	}

	public void setUseMasterAccount(int useMasterAccount)
	{
		this.useMasterAccount = useMasterAccount;
	}

	public boolean isSoilCount()
	{
		return soilCount;
	}

	public void setSoilCount(boolean soilCount)
	{
		this.soilCount = soilCount;
	}

	public FormLayout getConsignmentNoteLayout()
	{
		return consignmentNoteLayout;
	}

	public void setConsignmentNoteLayout(FormLayout consignmentNoteLayout)
	{
		this.consignmentNoteLayout = consignmentNoteLayout;
	}

	public int getConsignmentNoteLevel()
	{
		return consignmentNoteLevel;
	}

	public void setConsignmentNoteLevel(int consignmentNoteLevel)
	{
		this.consignmentNoteLevel = consignmentNoteLevel;
	}

	public boolean isImportOccupancyHHT()
	{
		return importOccupancyHHT;
	}

	public void setImportOccupancyHHT(boolean importOccupancyHHT)
	{
		this.importOccupancyHHT = importOccupancyHHT;
	}

	public int getReturnGarments()
	{
		return returnGarments;
	}

	public void setReturnGarments(int returnGarments)
	{
		this.returnGarments = returnGarments;
	}

	public boolean isCodeGarmentsUniquely()
	{
		return codeGarmentsUniquely;
	}

	public void setCodeGarmentsUniquely(boolean codeGarmentsUniquely)
	{
		this.codeGarmentsUniquely = codeGarmentsUniquely;
	}

	public boolean isSwingSuitDelivery()
	{
		return swingSuitDelivery;
	}

	public void setSwingSuitDelivery(boolean swingSuitDelivery)
	{
		this.swingSuitDelivery = swingSuitDelivery;
	}

	public boolean isUsesGarmentDispenser()
	{
		return usesGarmentDispenser;
	}

	public void setUsesGarmentDispenser(boolean usesGarmentDispenser)
	{
		this.usesGarmentDispenser = usesGarmentDispenser;
	}

	public boolean isLockerManagement()
	{
		return lockerManagement;
	}

	public void setLockerManagement(boolean lockerManagement)
	{
		this.lockerManagement = lockerManagement;
	}

	public ServiceTeam getServiceTeam()
	{
		return serviceTeam;
	}

	public void setServiceTeam(ServiceTeam serviceTeam)
	{
		this.serviceTeam = serviceTeam;
	}

	public boolean isCorrectShortages()
	{
		return correctShortages;
	}

	public void setCorrectShortages(boolean correctShortages)
	{
		this.correctShortages = correctShortages;
	}

	public boolean isCorrectOverDeliveries()
	{
		return correctOverDeliveries;
	}

	public void setCorrectOverDeliveries(boolean correctOverDeliveries)
	{
		this.correctOverDeliveries = correctOverDeliveries;
	}

	/**
	 * Both forms of getMinimumInvoiceAmount return this value.
	 */
	public void setMinimumInvoiceAmount(double minimumInvoiceAmount)
	{
		this.minimumInvoiceAmount = minimumInvoiceAmount;
	}

	public boolean isTaxable()
	{
		return taxable;
	}

	public void setTaxable(boolean taxable)
	{
		this.taxable = taxable;
	}

	public int getPaymentType()
	{
		return paymentType;
	}

	public void setPaymentType(int paymentType)
	{
		this.paymentType = paymentType;
	}

	public String getMarkingGarment()
	{
		return markingGarment;
	}

	public void setMarkingGarment(String markingGarment)
	{
		this.markingGarment = markingGarment;
	}

	public boolean isAllowPrepChargePerTemplate()
	{
		return allowPrepChargePerTemplate;
	}

	public void setAllowPrepChargePerTemplate(boolean allowPrepChargePerTemplate)
	{
		this.allowPrepChargePerTemplate = allowPrepChargePerTemplate;
	}

	public boolean isAllowNegativeStockCount()
	{
		return allowNegativeStockCount;
	}

	public void setAllowNegativeStockCount(boolean allowNegativeStockCount)
	{
		this.allowNegativeStockCount = allowNegativeStockCount;
	}

	public int getOutScanSort()
	{
		return outScanSort;
	}

	public void setOutScanSort(int outScanSort)
	{
		this.outScanSort = outScanSort;
	}

	public boolean isChargeWashFirstIssue()
	{
		return chargeWashFirstIssue;
	}

	public void setChargeWashFirstIssue(boolean chargeWashFirstIssue)
	{
		this.chargeWashFirstIssue = chargeWashFirstIssue;
	}

	public boolean isAllowAutomaticSales()
	{
		return allowAutomaticSales;
	}

	public void setAllowAutomaticSales(boolean allowAutomaticSales)
	{
		this.allowAutomaticSales = allowAutomaticSales;
	}

	public int getCustomerRelated()
	{
		return customerRelated;
	}

	public void setCustomerRelated(int customerRelated)
	{
		this.customerRelated = customerRelated;
	}

	public boolean isChargeResidualValue()
	{
		return chargeResidualValue;
	}

	public void setChargeResidualValue(boolean chargeResidualValue)
	{
		this.chargeResidualValue = chargeResidualValue;
	}

	public boolean isUsesBundles()
	{
		return usesBundles;
	}

	public void setUsesBundles(boolean usesBundles)
	{
		this.usesBundles = usesBundles;
	}

	public int getScansOnDeliveryNote()
	{
		return scansOnDeliveryNote;
	}

	/**
	 * Any int is stored; only bits 1, 2, 4 and 8 are read back, so a value of 17 reads the same as
	 * 1.
	 */
	public void setScansOnDeliveryNote(int scansOnDeliveryNote)
	{
		this.scansOnDeliveryNote = scansOnDeliveryNote;
	}

	public double getDirectInvMinimumAmount()
	{
		return directInvMinimumAmount;
	}

	public void setDirectInvMinimumAmount(double directInvMinimumAmount)
	{
		this.directInvMinimumAmount = directInvMinimumAmount;
	}

	public boolean isUseCoverPage()
	{
		return useCoverPage;
	}

	public void setUseCoverPage(boolean useCoverPage)
	{
		this.useCoverPage = useCoverPage;
	}

	public boolean isBulkDelivery()
	{
		return bulkDelivery;
	}

	public void setBulkDelivery(boolean bulkDelivery)
	{
		this.bulkDelivery = bulkDelivery;
	}

	public int getOwnedContainer()
	{
		return ownedContainer;
	}

	public void setOwnedContainer(int ownedContainer)
	{
		this.ownedContainer = ownedContainer;
	}

	public boolean isPasserByCustomer()
	{
		return passerByCustomer;
	}

	public void setPasserByCustomer(boolean passerByCustomer)
	{
		this.passerByCustomer = passerByCustomer;
	}

	public boolean isDepositStockAllowed()
	{
		return depositStockAllowed;
	}

	public void setDepositStockAllowed(boolean depositStockAllowed)
	{
		this.depositStockAllowed = depositStockAllowed;
	}

	public boolean isSeasonAutoflagAllowed()
	{
		return seasonAutoflagAllowed;
	}

	public void setSeasonAutoflagAllowed(boolean seasonAutoflagAllowed)
	{
		this.seasonAutoflagAllowed = seasonAutoflagAllowed;
	}

	public boolean isSignatureRequired()
	{
		return signatureRequired;
	}

	public void setSignatureRequired(boolean signatureRequired)
	{
		this.signatureRequired = signatureRequired;
	}

	public boolean isWeeklyMinInvAmount()
	{
		return weeklyMinInvAmount;
	}

	public void setWeeklyMinInvAmount(boolean weeklyMinInvAmount)
	{
		this.weeklyMinInvAmount = weeklyMinInvAmount;
	}

	public boolean isOutscanconfirmwearerchng()
	{
		return outscanconfirmwearerchng;
	}

	public void setOutscanconfirmwearerchng(boolean outscanconfirmwearerchng)
	{
		this.outscanconfirmwearerchng = outscanconfirmwearerchng;
	}

	public boolean isFlatRatedTypeCharge()
	{
		return flatRatedTypeCharge;
	}

	public void setFlatRatedTypeCharge(boolean flatRatedTypeCharge)
	{
		this.flatRatedTypeCharge = flatRatedTypeCharge;
	}

	public boolean isInscanBasedForecast()
	{
		return inscanBasedForecast;
	}

	public void setInscanBasedForecast(boolean inscanBasedForecast)
	{
		this.inscanBasedForecast = inscanBasedForecast;
	}

	public boolean isDeliveryNoteWithPrices()
	{
		return deliveryNoteWithPrices;
	}

	public void setDeliveryNoteWithPrices(boolean deliveryNoteWithPrices)
	{
		this.deliveryNoteWithPrices = deliveryNoteWithPrices;
	}

	public boolean isAutoLoadPacking()
	{
		return autoLoadPacking;
	}

	public void setAutoLoadPacking(boolean autoLoadPacking)
	{
		this.autoLoadPacking = autoLoadPacking;
	}

	public boolean isChargePreCharge()
	{
		return chargePreCharge;
	}

	public void setChargePreCharge(boolean chargePreCharge)
	{
		this.chargePreCharge = chargePreCharge;
	}

	public boolean isChargeRestockingFee()
	{
		return chargeRestockingFee;
	}

	public void setChargeRestockingFee(boolean chargeRestockingFee)
	{
		this.chargeRestockingFee = chargeRestockingFee;
	}

	public boolean isChargeStockCharge()
	{
		return chargeStockCharge;
	}

	/**
	 * The charge flags and their price lists (allStockChargePrices, allRestockingFeePrices,
	 * allPrepChargePrices) are set independently; turning a flag on does not create or check any
	 * prices.
	 */
	public void setChargeStockCharge(boolean chargeStockCharge)
	{
		this.chargeStockCharge = chargeStockCharge;
	}

	public PlantDepartment getPlantDepartment()
	{
		return plantDepartment;
	}

	public void setPlantDepartment(PlantDepartment plantDepartment)
	{
		this.plantDepartment = plantDepartment;
	}

	public boolean isChargeLossCharge()
	{
		return chargeLossCharge;
	}

	public void setChargeLossCharge(boolean chargeLossCharge)
	{
		this.chargeLossCharge = chargeLossCharge;
	}

	public boolean isAlternateSorting()
	{
		return alternateSorting;
	}

	public void setAlternateSorting(boolean alternateSorting)
	{
		this.alternateSorting = alternateSorting;
	}

	public double getLostRevenueAmount()
	{
		return lostRevenueAmount;
	}

	public void setLostRevenueAmount(double lostRevenueAmount)
	{
		this.lostRevenueAmount = lostRevenueAmount;
	}

	public boolean isCompletnessCheckContainer()
	{
		return completnessCheckContainer;
	}

	public void setCompletnessCheckContainer(boolean completnessCheckContainer)
	{
		this.completnessCheckContainer = completnessCheckContainer;
	}

	public boolean isCOGAllowedOnlyPLPC()
	{
		return cOGAllowedOnlyPLPC;
	}

	public void setCOGAllowedOnlyPLPC(boolean cOGAllowedOnlyPLPC)
	{
		this.cOGAllowedOnlyPLPC = cOGAllowedOnlyPLPC;
	}

	public Employee getServiceEmployee()
	{
		return serviceEmployee;
	}

	public void setServiceEmployee(Employee serviceEmployee)
	{
		this.serviceEmployee = serviceEmployee;
	}

	public boolean isBonusAgreement()
	{
		return bonusAgreement;
	}

	public void setBonusAgreement(boolean bonusAgreement)
	{
		this.bonusAgreement = bonusAgreement;
	}

	public long getTdcCode()
	{
		return tdcCode;
	}

	public void setTdcCode(long tdcCode)
	{
		this.tdcCode = tdcCode;
	}

	public int getSendInvoiceTo()
	{
		return sendInvoiceTo;
	}

	public void setSendInvoiceTo(int sendInvoiceTo)
	{
		this.sendInvoiceTo = sendInvoiceTo;
	}

	public boolean isAllowOtherContracts()
	{
		return allowOtherContracts;
	}

	public void setAllowOtherContracts(boolean allowOtherContracts)
	{
		this.allowOtherContracts = allowOtherContracts;
	}

	public boolean isAllowOtherPriceLists()
	{
		return allowOtherPriceLists;
	}

	public void setAllowOtherPriceLists(boolean allowOtherPriceLists)
	{
		this.allowOtherPriceLists = allowOtherPriceLists;
	}

	public boolean isPrintTaxOnAppendix()
	{
		return printTaxOnAppendix;
	}

	public void setPrintTaxOnAppendix(boolean printTaxOnAppendix)
	{
		this.printTaxOnAppendix = printTaxOnAppendix;
	}

	public boolean isConsignmentnoteToEmail()
	{
		return consignmentnoteToEmail;
	}

	public void setConsignmentnoteToEmail(boolean consignmentnoteToEmail)
	{
		this.consignmentnoteToEmail = consignmentnoteToEmail;
	}

	public boolean isInformPriceUpdate()
	{
		return informPriceUpdate;
	}

	public void setInformPriceUpdate(boolean informPriceUpdate)
	{
		this.informPriceUpdate = informPriceUpdate;
	}

	public boolean isAllowPartialInvoicing()
	{
		return allowPartialInvoicing;
	}

	public void setAllowPartialInvoicing(boolean allowPartialInvoicing)
	{
		this.allowPartialInvoicing = allowPartialInvoicing;
	}

	public boolean isNotChargeOutstandingLoans()
	{
		return notChargeOutstandingLoans;
	}

	public void setNotChargeOutstandingLoans(boolean notChargeOutstandingLoans)
	{
		this.notChargeOutstandingLoans = notChargeOutstandingLoans;
	}

	public Date getInsuranceStartDate()
	{
		return insuranceStartDate;
	}

	public void setInsuranceStartDate(Date insuranceStartDate)
	{
		this.insuranceStartDate = insuranceStartDate;
	}

	public int getInvWearerBreakdown()
	{
		return invWearerBreakdown;
	}

	public void setInvWearerBreakdown(int invWearerBreakdown)
	{
		this.invWearerBreakdown = invWearerBreakdown;
	}

	public double getSalesOrderDisc()
	{
		return salesOrderDisc;
	}

	/**
	 * A double stored with no range check; nothing in this class applies it to a price.
	 */
	public void setSalesOrderDisc(double salesOrderDisc)
	{
		this.salesOrderDisc = salesOrderDisc;
	}

	public boolean iscNTUsageReportToEmail()
	{
		return cNTUsageReportToEmail;
	}

	/**
	 * Spelled with a lower-case c after set and is, as are the contact person accessors; callers
	 * must use this exact spelling.
	 */
	public void setcNTUsageReportToEmail(boolean cNTUsageReportToEmail)
	{
		this.cNTUsageReportToEmail = cNTUsageReportToEmail;
	}

	public ContactPerson getcNTUsageReportContactPerson()
	{
		return cNTUsageReportContactPerson;
	}

	public void setcNTUsageReportContactPerson(ContactPerson cNTUsageReportContactPerson)
	{
		this.cNTUsageReportContactPerson = cNTUsageReportContactPerson;
	}

	public String getPriceConcernCode()
	{
		return priceConcernCode;
	}

	public void setPriceConcernCode(String priceConcernCode)
	{
		this.priceConcernCode = priceConcernCode;
	}

	public String getInvoiceCouplingCode()
	{
		return invoiceCouplingCode;
	}

	public void setInvoiceCouplingCode(String invoiceCouplingCode)
	{
		this.invoiceCouplingCode = invoiceCouplingCode;
	}

	public boolean isSuppressPrintDelNote()
	{
		return suppressPrintDelNote;
	}

	public void setSuppressPrintDelNote(boolean suppressPrintDelNote)
	{
		this.suppressPrintDelNote = suppressPrintDelNote;
	}

	public boolean isSuppressPrintDelNoteBatch()
	{
		return suppressPrintDelNoteBatch;
	}

	public void setSuppressPrintDelNoteBatch(boolean suppressPrintDelNoteBatch)
	{
		this.suppressPrintDelNoteBatch = suppressPrintDelNoteBatch;
	}

	public String getSoldToCustomer()
	{
		return soldToCustomer;
	}

	/**
	 * Held as text, not as a Customer reference, so nothing here ties it to an existing customer;
	 * billToCustomer and aBSDelToCustomer work the same way.
	 */
	public void setSoldToCustomer(String soldToCustomer)
	{
		this.soldToCustomer = soldToCustomer;
	}

	public String getBillToCustomer()
	{
		return billToCustomer;
	}

	public void setBillToCustomer(String billToCustomer)
	{
		this.billToCustomer = billToCustomer;
	}

	public int getContractPeriod()
	{
		return contractPeriod;
	}

	/**
	 * contractPeriod, prolongationPeriod and cancelAdvancePeriod are separate ints; no relation
	 * between them is checked, so a cancel period longer than the contract period is kept.
	 */
	public void setContractPeriod(int contractPeriod)
	{
		this.contractPeriod = contractPeriod;
	}

	public int getProlongationPeriod()
	{
		return prolongationPeriod;
	}

	public void setProlongationPeriod(int prolongationPeriod)
	{
		this.prolongationPeriod = prolongationPeriod;
	}

	public int getCancelAdvancePeriod()
	{
		return cancelAdvancePeriod;
	}

	public void setCancelAdvancePeriod(int cancelAdvancePeriod)
	{
		this.cancelAdvancePeriod = cancelAdvancePeriod;
	}

	public String getTaxExemptCode()
	{
		return taxExemptCode;
	}

	public void setTaxExemptCode(String taxExemptCode)
	{
		this.taxExemptCode = taxExemptCode;
	}

	public boolean isExportDelNoteInfo()
	{
		return exportDelNoteInfo;
	}

	public void setExportDelNoteInfo(boolean exportDelNoteInfo)
	{
		this.exportDelNoteInfo = exportDelNoteInfo;
	}

	public boolean isChargeServiceCosts()
	{
		return chargeServiceCosts;
	}

	public void setChargeServiceCosts(boolean chargeServiceCosts)
	{
		this.chargeServiceCosts = chargeServiceCosts;
	}

	public String getLabelColor()
	{
		return labelColor;
	}

	public void setLabelColor(String labelColor)
	{
		this.labelColor = labelColor;
	}

	public boolean isMinInvoicePerSplitGroup()
	{
		return minInvoicePerSplitGroup;
	}

	public void setMinInvoicePerSplitGroup(boolean minInvoicePerSplitGroup)
	{
		this.minInvoicePerSplitGroup = minInvoicePerSplitGroup;
	}

	public int getPhasedDeliveryWO()
	{
		return phasedDeliveryWO;
	}

	public void setPhasedDeliveryWO(int phasedDeliveryWO)
	{
		this.phasedDeliveryWO = phasedDeliveryWO;
	}

	public int getPhasedDeliverySalesNotes()
	{
		return phasedDeliverySalesNotes;
	}

	public void setPhasedDeliverySalesNotes(int phasedDeliverySalesNotes)
	{
		this.phasedDeliverySalesNotes = phasedDeliverySalesNotes;
	}

	public boolean isDirectInvAllServices()
	{
		return directInvAllServices;
	}

	public void setDirectInvAllServices(boolean directInvAllServices)
	{
		this.directInvAllServices = directInvAllServices;
	}

	public Date getMainOrderCutOffDate()
	{
		return mainOrderCutOffDate;
	}

	public void setMainOrderCutOffDate(Date mainOrderCutOffDate)
	{
		this.mainOrderCutOffDate = mainOrderCutOffDate;
	}

	public Date getMainOrderExpectedDeliveryDate()
	{
		return mainOrderExpectedDeliveryDate;
	}

	/**
	 * No check that the expected delivery date falls after mainOrderCutOffDate; either may be
	 * null.
	 */
	public void setMainOrderExpectedDeliveryDate(Date mainOrderExpectedDeliveryDate)
	{
		this.mainOrderExpectedDeliveryDate = mainOrderExpectedDeliveryDate;
	}

	public boolean isRouteAssistantOnSiteSoilScan()
	{
		return routeAssistantOnSiteSoilScan;
	}

	public void setRouteAssistantOnSiteSoilScan(boolean routeAssistantOnSiteSoilScan)
	{
		this.routeAssistantOnSiteSoilScan = routeAssistantOnSiteSoilScan;
	}

	public boolean isTargetAccount()
	{
		return targetAccount;
	}

	public void setTargetAccount(boolean targetAccount)
	{
		this.targetAccount = targetAccount;
	}

	public String getCertificate()
	{
		return certificate;
	}

	public void setCertificate(String certificate)
	{
		this.certificate = certificate;
	}

	public Date getCertifRecDate()
	{
		return certifRecDate;
	}

	public void setCertifRecDate(Date certifRecDate)
	{
		this.certifRecDate = certifRecDate;
	}

	public String getEncryptedId()
	{
		return encryptedId;
	}

	/**
	 * The text is stored exactly as passed; no encryption or decoding happens here.
	 */
	public void setEncryptedId(String encryptedId)
	{
		this.encryptedId = encryptedId;
	}

	public int getGarmentBatchSorting()
	{
		return garmentBatchSorting;
	}

	public void setGarmentBatchSorting(int garmentBatchSorting)
	{
		this.garmentBatchSorting = garmentBatchSorting;
	}

	public boolean isBoxDeliveryDocument()
	{
		return boxDeliveryDocument;
	}

	public void setBoxDeliveryDocument(boolean boxDeliveryDocument)
	{
		this.boxDeliveryDocument = boxDeliveryDocument;
	}

	public int getChargeLossUniquePoolDays()
	{
		return chargeLossUniquePoolDays;
	}

	/**
	 * The loss charge settings (chargeLossForPoolItems, chargeLossUniquePoolDays,
	 * lossChargeTrigger, chargeLossCharge, depreciationLossCharge) are stored one by one; none is
	 * derived from or checked against another.
	 */
	public void setChargeLossUniquePoolDays(int chargeLossUniquePoolDays)
	{
		this.chargeLossUniquePoolDays = chargeLossUniquePoolDays;
	}

	public int getLossChargeTrigger()
	{
		return lossChargeTrigger;
	}

	public void setLossChargeTrigger(int lossChargeTrigger)
	{
		this.lossChargeTrigger = lossChargeTrigger;
	}

	public int getCgpSortDefinition()
	{
		return cgpSortDefinition;
	}

	public void setCgpSortDefinition(int cgpSortDefinition)
	{
		this.cgpSortDefinition = cgpSortDefinition;
	}

	public int getBonusPaidTo()
	{
		return bonusPaidTo;
	}

	public void setBonusPaidTo(int bonusPaidTo)
	{
		this.bonusPaidTo = bonusPaidTo;
	}

	public String getBonusRemark()
	{
		return bonusRemark;
	}

	public void setBonusRemark(String bonusRemark)
	{
		this.bonusRemark = bonusRemark;
	}

	public boolean isDepreciationLossCharge()
	{
		return depreciationLossCharge;
	}

	public void setDepreciationLossCharge(boolean depreciationLossCharge)
	{
		this.depreciationLossCharge = depreciationLossCharge;
	}

	public boolean isReceiveFromLaundryScan()
	{
		return receiveFromLaundryScan;
	}

	public void setReceiveFromLaundryScan(boolean receiveFromLaundryScan)
	{
		this.receiveFromLaundryScan = receiveFromLaundryScan;
	}

	public boolean isSendToLaundryScan()
	{
		return sendToLaundryScan;
	}

	public void setSendToLaundryScan(boolean sendToLaundryScan)
	{
		this.sendToLaundryScan = sendToLaundryScan;
	}

	public int getRepairSpecifOnInvoice()
	{
		return repairSpecifOnInvoice;
	}

	public void setRepairSpecifOnInvoice(int repairSpecifOnInvoice)
	{
		this.repairSpecifOnInvoice = repairSpecifOnInvoice;
	}

	public int getPoRequired()
	{
		return poRequired;
	}

	public void setPoRequired(int poRequired)
	{
		this.poRequired = poRequired;
	}

	public boolean isShowReasonCodeOutscan()
	{
		return showReasonCodeOutscan;
	}

	public void setShowReasonCodeOutscan(boolean showReasonCodeOutscan)
	{
		this.showReasonCodeOutscan = showReasonCodeOutscan;
	}

	public boolean isSuppressColDelNoteLinen()
	{
		return suppressColDelNoteLinen;
	}

	public void setSuppressColDelNoteLinen(boolean suppressColDelNoteLinen)
	{
		this.suppressColDelNoteLinen = suppressColDelNoteLinen;
	}

	public double getContractCoefficient()
	{
		return contractCoefficient;
	}

	/**
	 * Stored on its own; useContractCoefficient is a separate flag and nothing in this class
	 * applies the coefficient to any price.
	 */
	public void setContractCoefficient(double contractCoefficient)
	{
		this.contractCoefficient = contractCoefficient;
	}

	public boolean isUseContractCoefficient()
	{
		return useContractCoefficient;
	}

	public void setUseContractCoefficient(boolean useContractCoefficient)
	{
		this.useContractCoefficient = useContractCoefficient;
	}

	public boolean isReturnSameContainer()
	{
		return returnSameContainer;
	}

	public void setReturnSameContainer(boolean returnSameContainer)
	{
		this.returnSameContainer = returnSameContainer;
	}

	public boolean isOwnBatch()
	{
		return ownBatch;
	}

	public void setOwnBatch(boolean ownBatch)
	{
		this.ownBatch = ownBatch;
	}

	public ArrayList getLinenDeliveryDays()
	{
		return linenDeliveryDays;
	}

	/**
	 * isDeliveredLinenOnDate and isBilledLinenOnDate both read this list at call time; only
	 * DeliveryDay entries can make the billing check true.
	 */
	public void setLinenDeliveryDays(ArrayList linenDeliveryDays)
	{
		this.linenDeliveryDays = linenDeliveryDays;
	}

	public ArrayList getGarmentDeliveryDays()
	{
		return garmentDeliveryDays;
	}

	/**
	 * Read at call time by isDeliveredGarmOnDate and isBilledGarmOnDate, as the linen list is by
	 * its two checks.
	 */
	public void setGarmentDeliveryDays(ArrayList garmentDeliveryDays)
	{
		this.garmentDeliveryDays = garmentDeliveryDays;
	}

	public CustomerRouteInfo getCustomerRouteInfo()
	{
		return customerRouteInfo;
	}

	public void setCustomerRouteInfo(CustomerRouteInfo customerRouteInfo)
	{
		this.customerRouteInfo = customerRouteInfo;
	}

	public int getNrActiveDepartments()
	{
		return nrActiveDepartments;
	}

	/**
	 * A stored number, not counted from any list in this class.
	 */
	public void setNrActiveDepartments(int nrActiveDepartments)
	{
		this.nrActiveDepartments = nrActiveDepartments;
	}

	public ArrayList<DialogFlexFields> getAllDialogFlexFields()
	{
		return allDialogFlexFields;
	}

	public void setAllDialogFlexFields(ArrayList<DialogFlexFields> allDialogFlexFields)
	{
		this.allDialogFlexFields = allDialogFlexFields;
	}

	public boolean isHasRagReasons()
	{
		return hasRagReasons;
	}

	public void setHasRagReasons(boolean hasRagReasons)
	{
		this.hasRagReasons = hasRagReasons;
	}

	public Cluster getInvoiceCluster()
	{
		return invoiceCluster;
	}

	/**
	 * Does not touch allCustomersPerCluster or dTOInvoiceCluster; each is set on its own.
	 */
	public void setInvoiceCluster(Cluster invoiceCluster)
	{
		this.invoiceCluster = invoiceCluster;
	}

	public ArrayList getAllCustomersPerCluster()
	{
		return allCustomersPerCluster;
	}

	public void setAllCustomersPerCluster(ArrayList allCustomersPerCluster)
	{
		this.allCustomersPerCluster = allCustomersPerCluster;
	}

	public String getABSDelToCustomer()
	{
		return aBSDelToCustomer;
	}

	public void setABSDelToCustomer(String aBSDelToCustomer)
	{
		this.aBSDelToCustomer = aBSDelToCustomer;
	}

	public boolean isUseDispenserObligated()
	{
		return useDispenserObligated;
	}

	public void setUseDispenserObligated(boolean useDispenserObligated)
	{
		this.useDispenserObligated = useDispenserObligated;
	}

	public boolean isUseLockerObligated()
	{
		return useLockerObligated;
	}

	public void setUseLockerObligated(boolean useLockerObligated)
	{
		this.useLockerObligated = useLockerObligated;
	}

	public DTOCustomerBillIingInfo getDTOCustomerBillingInfo()
	{
		return dTOCustomerBillingInfo;
	}

	public void setDTOCustomerBillingInfo(DTOCustomerBillIingInfo dTOCustomerBillingInfo)
	{
		this.dTOCustomerBillingInfo = dTOCustomerBillingInfo;
	}

	public void setDTOConsignmentNoteLayout(DTOCode dTOConsignmentNoteLayout)
	{
		this.dTOConsignmentNoteLayout = dTOConsignmentNoteLayout;
	}

	public void setDTOFirstDaysGrade(DTOCode dTOFirstDaysGrade)
	{
		this.dTOFirstDaysGrade = dTOFirstDaysGrade;
	}

	public void setDTOFirstIssueGrade(DTOCode dTOFirstIssueGrade)
	{
		this.dTOFirstIssueGrade = dTOFirstIssueGrade;
	}

	public void setDTOQualityGrade(DTOCode dTOQualityGrade)
	{
		this.dTOQualityGrade = dTOQualityGrade;
	}

	public void setDTOServiceTeam(DTOCode dTOServiceTeam)
	{
		this.dTOServiceTeam = dTOServiceTeam;
	}

	public void setDTOInvoiceLayout(DTOCode dTOInvoiceLayout)
	{
		this.dTOInvoiceLayout = dTOInvoiceLayout;
	}

	public void setDTOInvoiceFrequency(DTONumber dTOInvoiceFrequency)
	{
		this.dTOInvoiceFrequency = dTOInvoiceFrequency;
	}

	public void setDTOCodeLabelLayout(DTOCode dTOCodeLabelLayout)
	{
		this.dTOCodeLabelLayout = dTOCodeLabelLayout;
	}

	public void setDTONameLabelLayout(DTOCode dTONameLabelLayout)
	{
		this.dTONameLabelLayout = dTONameLabelLayout;
	}

	public void setDTOInvoiceCluster(DTOCode dTOInvoiceCluster)
	{
		this.dTOInvoiceCluster = dTOInvoiceCluster;
	}

	public void setDTOMISTurnoverSegment(DTOCode dTOMISTurnoverSegment)
	{
		this.dTOMISTurnoverSegment = dTOMISTurnoverSegment;
	}

	public void setDTOPlantDepartment(DTOCode dTOPlantDepartment)
	{
		this.dTOPlantDepartment = dTOPlantDepartment;
	}

	public DTOCode getDTODefaultBU()
	{
		return dTODefaultBU;
	}

	public void setDTODefaultBU(DTOCode dTODefaultBU)
	{
		this.dTODefaultBU = dTODefaultBU;
	}

	public FormLayout getInvoiceLayout()
	{
		return invoiceLayout;
	}

	public void setInvoiceLayout(FormLayout invoiceLayout)
	{
		this.invoiceLayout = invoiceLayout;
	}

	public ArrayList getAllInsurancePrices()
	{
		return allInsurancePrices;
	}

	public void setAllInsurancePrices(ArrayList allInsurancePrices)
	{
		this.allInsurancePrices = allInsurancePrices;
	}

	public boolean isPreviousUsesBundles()
	{
		return previousUsesBundles;
	}

	public void setPreviousUsesBundles(boolean previousUsesBundles)
	{
		this.previousUsesBundles = previousUsesBundles;
	}

	public ArrayList<CustomerContainerType> getCustomerContainerTypes()
	{
		return customerContainerTypes;
	}

	public void setCustomerContainerTypes(ArrayList<CustomerContainerType> customerContainerTypes)
	{
		this.customerContainerTypes = customerContainerTypes;
	}

	public boolean isInsuranceCompany()
	{
		return insuranceCompany;
	}

	public void setInsuranceCompany(boolean insuranceCompany)
	{
		this.insuranceCompany = insuranceCompany;
	}

	public ArrayList getAllVisitingMonths()
	{
		return allVisitingMonths;
	}

	public void setAllVisitingMonths(ArrayList allVisitingMonths)
	{
		this.allVisitingMonths = allVisitingMonths;
	}

	public void setAllCustomerDownPayments(ArrayList allCustomerDownPayments)
	{
		this.allCustomerDownPayments = allCustomerDownPayments;
	}

	public ArrayList<CustomerActivities> getAllCustomerActivities()
	{
		return allCustomerActivities;
	}

	public void setAllCustomerActivities(ArrayList<CustomerActivities> allCustomerActivities)
	{
		this.allCustomerActivities = allCustomerActivities;
	}

	public CustomerBillingComment getStatementComment()
	{
		return statementComment;
	}

	/**
	 * Statement and invoice comments share the CustomerBillingComment type, so swapping the two
	 * setters compiles; each stores only its own field.
	 */
	public void setStatementComment(CustomerBillingComment statementComment)
	{
		this.statementComment = statementComment;
	}

	public CustomerBillingComment getInvoiceComment()
	{
		return invoiceComment;
	}

	public void setInvoiceComment(CustomerBillingComment invoiceComment)
	{
		this.invoiceComment = invoiceComment;
	}

	public BusinessUnit getDefaultBU()
	{
		return defaultBU;
	}

	public void setDefaultBU(BusinessUnit defaultBU)
	{
		this.defaultBU = defaultBU;
	}

	public BusinessUnit getDefaultInvoiceBU()
	{
		return defaultInvoiceBU;
	}

	/**
	 * Its DTO form, dTODefaultInvoiceBU, can only be filled through setFieldsOnCustomer.
	 */
	public void setDefaultInvoiceBU(BusinessUnit defaultInvoiceBU)
	{
		this.defaultInvoiceBU = defaultInvoiceBU;
	}

	public Date getAddFlagStartDate()
	{
		return addFlagStartDate;
	}

	public void setAddFlagStartDate(Date addFlagStartDate)
	{
		this.addFlagStartDate = addFlagStartDate;
	}

	public ArrayList getAllCustomerServiceCostsPrices()
	{
		return allCustomerServiceCostsPrices;
	}

	/**
	 * True when bit 1 is set, which computeShowOnDeliveryNote does when itemLevel is false. With
	 * scansOnDeliveryNote 5 (1 + 4) this returns true, isOutscanFromStockItems true, and
	 * isAllOutscannedItems and isReturnedToStockItems false.
	 */
	public boolean isScansOnDeliveryNoteProductLevel()
	{
		return (scansOnDeliveryNote & SCANS_PRODUCT_LEVEL) != 0;
	}

	public boolean isAllOutscannedItems()
	{
		return (scansOnDeliveryNote & SCANS_ALL_OUTSCANNED) != 0;
	}

	public boolean isOutscanFromStockItems()
	{
		return (scansOnDeliveryNote & SCANS_FROM_STOCK) != 0;
	}

	public boolean isReturnedToStockItems()
	{
		return (scansOnDeliveryNote & SCANS_RETURNED_TO_STOCK) != 0;
	}

	public ArrayList getAllPrepChargePrices()
	{
		return allPrepChargePrices;
	}

	public boolean isInheritMAPriceList()
	{
		return inheritMAPriceList;
	}

	public boolean isDisplayInactive()
	{
		return displayInactive;
	}

	public boolean isCustomerBudgetDef()
	{
		return customerBudgetDef;
	}

	public boolean isAllowWearerTotalPrice()
	{
		return allowWearerTotalPrice;
	}

	public Customer getRelatedCustomer()
	{
		return relatedCustomer;
	}

	public ArrayList getAllCodeLabelLayoutPrices()
	{
		return allCodeLabelLayoutPrices;
	}

	public ArrayList getAllNameLabelLayoutPrices()
	{
		return allNameLabelLayoutPrices;
	}

	public ArrayList getAllRestockingFeePrices()
	{
		return allRestockingFeePrices;
	}

	public ArrayList getAllStockChargePrices()
	{
		return allStockChargePrices;
	}

	public String getCustInterfaceRecNum()
	{
		return custInterfaceRecNum;
	}

	public boolean isSaveLinenDeliveryDays()
	{
		return saveLinenDeliveryDays;
	}

	public boolean isSaveGarmentDeliveryDays()
	{
		return saveGarmentDeliveryDays;
	}

	public boolean isSavePwbDeliveryDays()
	{
		return savePwbDeliveryDays;
	}

	public boolean isInvoiceFrequencyDirectCustomer()
	{
		return invoiceFrequencyDirectCustomer;
	}

	/**
	 * Null before the first setAllSpecialCharges call, otherwise the list built there, handed back
	 * itself rather than a copy.
	 */
	public ArrayList getAllFADepOnInvAmtSpecialCharges()
	{
		return allFADepOnInvAmtSpecialCharges;
	}

	// set by the customer screen when the customer owned goods price list is to be created
	private boolean addCogPrice;

	/**
	 * The field and the query method share the name addCogPrice, which Java allows; the query
	 * below returns what this setter stored, false by default.
	 */
	public void setAddCogPrice(boolean addCogPrice)
	{
		this.addCogPrice = addCogPrice;
	}

	/**
	 * Tells the delegate to create the customer owned goods price list with the customer.
	 */
	public boolean addCogPrice()
	{
		return addCogPrice;
	}

	/**
	 * Active, and the date lies within the customer's active period.
	 */
	public boolean isActiveAlsoConsideringDates(Date date)
	{
		// Checks the flag first, then each date only when both it and the asked date are set. With
		// dateActive 1 March and dateInactive 31 March, 15 March gives true, 28 February false,
		// and 31 March false because the inactive day itself is excluded. A null date skips both
		// date checks, so only the active flag decides.
		if (!active)
			return false;
		if (dateActive != null && date != null && dateActive.after(date))
			return false;
		return dateInactive == null || date == null || dateInactive.after(date);
	}

	public double getMinimumInvoiceAmount()
	{
		return minimumInvoiceAmount;
	}

	/**
	 * The minimum amount of the customer's invoices; the header is the invoice being checked.
	 */
	public double getMinimumInvoiceAmount(InvoiceHeader invoiceHeader)
	{
		// Returns the stored minimumInvoiceAmount, the same as the no-argument form; the header is
		// not dereferenced, so a null header gives the same result.
		return minimumInvoiceAmount;
	}

	private static boolean containsDayOf(ArrayList days, Date date)
	{
		// A null list or null date answers false rather than throwing; otherwise Day.containsDay
		// decides from the ABS day-of-week number of the date.
		if (days == null || date == null)
			return false;
		return Day.containsDay(days, ABSUtil.getABSDayOfWeek(date));
	}

	/**
	 * The three delivery checks differ only in the list they pass to containsDayOf.
	 */
	public boolean isDeliveredGarmOnDate(Date date)
	{
		return containsDayOf(garmentDeliveryDays, date);
	}

	public boolean isDeliveredLinenOnDate(Date date)
	{
		return containsDayOf(linenDeliveryDays, date);
	}

	public boolean isDeliveredPWBOnDate(Date date)
	{
		return containsDayOf(pwbDeliveryDays, date);
	}

	/** Whether the date falls on one of the delivery days of the billing type ('B'). */
	private static boolean isBillingDayOf(ArrayList days, Date date)
	{
		if (days == null || date == null)
			return false;
		for (Object o : days)
		{
			// Entries that are not DeliveryDay are skipped by the instanceof test instead of
			// failing a cast; a match needs both the day number that ABSUtil.getABSDayOfWeek gives
			// for the date and type 'B', and the first match ends the loop.
			if (o instanceof DeliveryDay && ((DeliveryDay) o).getDayNumber() == ABSUtil.getABSDayOfWeek(date) && ((DeliveryDay) o).getDeliveryType() == 'B')
				return true;
		}
		// No entry matched, which includes an empty list.
		return false;
	}

	/**
	 * Garments are billed on their delivery days of the billing type.
	 */
	public boolean isBilledGarmOnDate(Date date)
	{
		return isBillingDayOf(garmentDeliveryDays, date);
	}

	/**
	 * Linen is billed on its delivery days of the billing type.
	 */
	public boolean isBilledLinenOnDate(Date date)
	{
		return isBillingDayOf(linenDeliveryDays, date);
	}

	/**
	 * The special charges of the customer that a manual invoice on the date can carry.
	 */
	public ArrayList getAllSpecialChargesForManualIH(Date date)
	{
		// Returns the stored list itself, not a copy, so a caller that edits it edits the
		// customer's charges without refreshing allFADepOnInvAmtSpecialCharges; null when
		// setAllSpecialCharges was never called.
		return allSpecialCharges;
	}

	/**
	 * The fixed amount special charges that do not depend on the invoice amount.
	 */
	public ArrayList getAllFANotDepOnInvAmtSpecialCharges(Date date)
	{
		// Builds a new list on each call: a fixed-amount charge is kept unless it is in the
		// derived list, matched by contains and so by equals. With A (fixed, depends), B (fixed)
		// and C (not fixed) set earlier, the result is [B]. A charge added to the stored list
		// after setAllSpecialCharges is not in the derived list, so it shows here if fixed until
		// the setter runs again.
		ArrayList result = new ArrayList();
		// No charges set gives an empty list, never null.
		if (allSpecialCharges == null)
			return result;
		for (Object o : allSpecialCharges)
		{
			if (((obvatia.bl.billing.SpecialCharge) o).isFixedAmount()
					&& (allFADepOnInvAmtSpecialCharges == null || !allFADepOnInvAmtSpecialCharges.contains(o)))
				result.add(o);
		}
		return result;
	}

	/**
	 * The light form of the customer that lists and combo boxes carry.
	 */
	public CustomerLink makeCustomerLink()
	{
		// The link takes its id from getID and holds this very Customer, plus its number and name
		// as they are at this moment.
		CustomerLink link = new CustomerLink(getID());
		link.setCustomer(this);
		link.setCustomerNumber(number);
		link.setName(name);
		return link;
	}
	/**
	 * Sets the id through PersistentObject and the customer number; every other field keeps its
	 * default, with active true.
	 */
	public Customer(long id, long number)
	{
		super(id);
		this.number = number;
	}

	/**
	 * Fills the fields of a customer read as one row of the customer table: the codes and
	 * numbers of its references as DTOs, its visit address as a DTO.
	 */
	public void setFieldsOnCustomer(long id, String name, String phoneNo, String legalName, String faxNo, String eMail, Date dateActive,
			Date dateInactive, boolean active, String remark, String sicCode, String searchName, String legacyCustomerNumber,
			boolean occupancyFromStockCount, DTOMasterAccount dTODebtor, DTOCode dTODefaultBU, DTOMasterAccount dTOMasterAccount,
			int useMasterAccount, DTOCode dTOMarketSegment, DTOCode dTOSalesArea, DTOCode dTOCurrency, DTOCode dTOCountry,
			DTOCode dTOLanguage, DTOAddress dTOVisitAddress, boolean lockerManagement, boolean usesGarmentDispenser,
			DTOCode dTOCommunicationMethod, boolean soilCount, DTOCode dTODeliveryNoteLayout, boolean correctShortages,
			int standardQtyDefinition, DTOCode dTODefaultInvoiceBU, ContactPerson consignmentContactPerson, boolean consignmentnoteToEmail)
	{
		// Every Customer setter called here is a plain field store, so the order of the calls does
		// not change the result; number is not a parameter and keeps its earlier value.
		setID(id);
		setName(name);
		setPhoneNo(phoneNo);
		setLegalName(legalName);
		setFaxNo(faxNo);
		setEMail(eMail);
		setDateActive(dateActive);
		setDateInactive(dateInactive);
		// Overwrites the default true, so a row passed with active false becomes inactive for
		// isActiveAlsoConsideringDates.
		setActive(active);
		setRemark(remark);
		setSicCode(sicCode);
		setSearchName(searchName);
		setLegacyCustomerNumber(legacyCustomerNumber);
		setOccupancyFromStockCount(occupancyFromStockCount);
		// DTO fields without their own setter are assigned directly; their matching full objects
		// (debtor, masterAccount, currency and the rest) are left untouched.
		this.dTODebtor = dTODebtor;
		setDTODefaultBU(dTODefaultBU);
		this.dTOMasterAccount = dTOMasterAccount;
		setUseMasterAccount(useMasterAccount);
		this.dTOMarketSegment = dTOMarketSegment;
		this.dTOSalesArea = dTOSalesArea;
		this.dTOCurrency = dTOCurrency;
		this.dTOCountry = dTOCountry;
		this.dTOLanguage = dTOLanguage;
		this.dTOVisitAddress = dTOVisitAddress;
		setLockerManagement(lockerManagement);
		setUsesGarmentDispenser(usesGarmentDispenser);
		this.dTOCommunicationMethod = dTOCommunicationMethod;
		setSoilCount(soilCount);
		this.dTODeliveryNoteLayout = dTODeliveryNoteLayout;
		setCorrectShortages(correctShortages);
		setStandardQtyDefinition(standardQtyDefinition);
		this.dTODefaultInvoiceBU = dTODefaultInvoiceBU;
		// The consignment contact person arrives as a full ContactPerson, not as a DTO.
		setConsignmentContactPerson(consignmentContactPerson);
		setConsignmentnoteToEmail(consignmentnoteToEmail);
	}

	/**
	 * The value of scansOnDeliveryNote for the choices of the customer screen: quantities per
	 * item (else per product), all outscanned items, items delivered from stock, items returned to
	 * stock.
	 */
	public static int computeShowOnDeliveryNote(boolean itemLevel, boolean allOutscannedItems, boolean outscanFromStockItems,
			boolean returnedToStockItems)
	{
		// itemLevel works the other way round from the other three: true leaves bit 1 clear.
		// computeShowOnDeliveryNote(false, true, false, false) gives 1 | 2 = 3, (true, false,
		// false, false) gives 0, and (false, true, true, true) gives 15; storing the result with
		// setScansOnDeliveryNote makes isScansOnDeliveryNoteProductLevel return the opposite of
		// itemLevel.
		return (itemLevel ? 0 : SCANS_PRODUCT_LEVEL) | (allOutscannedItems ? SCANS_ALL_OUTSCANNED : 0)
				| (outscanFromStockItems ? SCANS_FROM_STOCK : 0) | (returnedToStockItems ? SCANS_RETURNED_TO_STOCK : 0);
	}

	/**
	 * Stored apart from mainOrderCutOffDate; neither setter changes the other.
	 */
	public void setNewCutOffDate(Date newCutOffDate)
	{
		this.newCutOffDate = newCutOffDate;
	}

	/**
	 * A String record number kept apart from the long custInterfaceID; neither setter changes the
	 * other.
	 */
	public void setCustInterfaceRecNum(String custInterfaceRecNum)
	{
		this.custInterfaceRecNum = custInterfaceRecNum;
	}

	/**
	 * The three save flags are stored as given and are not raised by setting the delivery day
	 * lists themselves.
	 */
	public void setSaveLinenDeliveryDays(boolean saveLinenDeliveryDays)
	{
		this.saveLinenDeliveryDays = saveLinenDeliveryDays;
	}

	public void setSaveGarmentDeliveryDays(boolean saveGarmentDeliveryDays)
	{
		this.saveGarmentDeliveryDays = saveGarmentDeliveryDays;
	}

	public void setSavePwbDeliveryDays(boolean savePwbDeliveryDays)
	{
		this.savePwbDeliveryDays = savePwbDeliveryDays;
	}

	/**
	 * Stored as given; setLinenDeliveryDays and setGarmentDeliveryDays do not set these added-day
	 * flags.
	 */
	public void setAddedNewLinenDeliveryDay(boolean addedNewLinenDeliveryDay)
	{
		this.addedNewLinenDeliveryDay = addedNewLinenDeliveryDay;
	}

	public void setAddedNewGarmentDeliveryDay(boolean addedNewGarmentDeliveryDay)
	{
		this.addedNewGarmentDeliveryDay = addedNewGarmentDeliveryDay;
	}

	/**
	 * The price list setters from here on store the caller's list as is; their getters hand back
	 * the same list, null until set.
	 */
	public void setAllCustomerServiceCostsPrices(ArrayList allCustomerServiceCostsPrices)
	{
		this.allCustomerServiceCostsPrices = allCustomerServiceCostsPrices;
	}

	public void setAllPrepChargePrices(ArrayList allPrepChargePrices)
	{
		this.allPrepChargePrices = allPrepChargePrices;
	}

	public void setAllCodeLabelLayoutPrices(ArrayList allCodeLabelLayoutPrices)
	{
		this.allCodeLabelLayoutPrices = allCodeLabelLayoutPrices;
	}

	public void setAllNameLabelLayoutPrices(ArrayList allNameLabelLayoutPrices)
	{
		this.allNameLabelLayoutPrices = allNameLabelLayoutPrices;
	}

	public void setAllRestockingFeePrices(ArrayList allRestockingFeePrices)
	{
		this.allRestockingFeePrices = allRestockingFeePrices;
	}

	public void setAllStockChargePrices(ArrayList allStockChargePrices)
	{
		this.allStockChargePrices = allStockChargePrices;
	}

	// the values loaded for the customer table (CustomerTablePDHelper)

	public DTOCode getDTOInvoiceAddress()
	{
		// Each DTO getter returns null until setFieldsOnCustomer or its own setter has run; the
		// DTOs for debtor, master account, market segment, sales area, currency, country,
		// language, visit address, communication method, delivery note layout and default invoice
		// BU can only be filled by setFieldsOnCustomer.
		return dTOInvoiceAddress;
	}

	public DTOCode getDTOConsignmentNoteLayout()
	{
		return dTOConsignmentNoteLayout;
	}

	public DTOMasterAccount getDTODebtor()
	{
		return dTODebtor;
	}

	public DTOMasterAccount getDTOMasterAccount()
	{
		return dTOMasterAccount;
	}

	public DTOCode getDTOMarketSegment()
	{
		return dTOMarketSegment;
	}

	public DTOCode getDTOSalesArea()
	{
		return dTOSalesArea;
	}

	public DTOCode getDTOCurrency()
	{
		return dTOCurrency;
	}

	public DTOCode getDTOCountry()
	{
		return dTOCountry;
	}

	public DTOCode getDTOLanguage()
	{
		return dTOLanguage;
	}

	public DTOAddress getDTOVisitAddress()
	{
		return dTOVisitAddress;
	}

	public DTOCode getDTOCommunicationMethod()
	{
		return dTOCommunicationMethod;
	}

	public DTOCode getDTODeliveryNoteLayout()
	{
		return dTODeliveryNoteLayout;
	}

	public DTOCode getDTODefaultInvoiceBU()
	{
		return dTODefaultInvoiceBU;
	}

	public DTOCode getDTOFirstDaysGrade()
	{
		return dTOFirstDaysGrade;
	}

	public DTOCode getDTOFirstIssueGrade()
	{
		return dTOFirstIssueGrade;
	}

	public DTOCode getDTOQualityGrade()
	{
		return dTOQualityGrade;
	}

	public DTOCode getDTOServiceTeam()
	{
		return dTOServiceTeam;
	}

	public DTOCode getDTOInvoiceLayout()
	{
		return dTOInvoiceLayout;
	}

	public DTONumber getDTOInvoiceFrequency()
	{
		return dTOInvoiceFrequency;
	}

	public DTOCode getDTOCodeLabelLayout()
	{
		return dTOCodeLabelLayout;
	}

	public DTOCode getDTONameLabelLayout()
	{
		return dTONameLabelLayout;
	}

	public DTOCode getDTOInvoiceCluster()
	{
		return dTOInvoiceCluster;
	}

	public DTOCode getDTOMISTurnoverSegment()
	{
		return dTOMISTurnoverSegment;
	}

	public DTOCode getDTOPlantDepartment()
	{
		return dTOPlantDepartment;
	}

	public boolean isInheritMaPriceList()
	{
		return inheritMaPriceList;
	}

	public String getLossGraceSchemeCurrentLanguageDesc()
	{
		// Returns the text set by setLossGraceSchemeCurrentLanguageDesc, which may be null; it is
		// not looked up from lossGraceScheme.
		return lossGraceSchemeCurrentLanguageDesc;
	}
}
