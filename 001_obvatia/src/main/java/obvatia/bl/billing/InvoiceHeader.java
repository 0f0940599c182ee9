/*
 * Holds the stored header of one invoice as a persistent entity. Most fields are plain values
 * behind getters and setters, while a few methods work across them. getNoWeeksCovered derives a
 * week count from the period dates when none is stored, and roundEUAmounts rounds the pay-this
 * total and keeps the difference. A per-invoice set of permitted outputs, filled by
 * setAllowableFor, drives the static filterAllowableFor, which prunes a caller's list in place.
 * makeCreditCopy builds an unsaved, negated twin of the header with makeCreditInvoiceLines, and
 * getInvoiceLine finds a product line by the IDs of its product, size and finishing method.
 */
package obvatia.bl.billing;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.CostCenterGroup;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Debtor;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.customer.DTOCustomer;
import obvatia.dto.customer.DTODebtor;
import obvatia.dto.delivery.DTOReasonCode;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.FinishingMethod;
import obvatia.util.ABSUtil;

/**
 * InvoiceHeader entity.
 */
public class InvoiceHeader extends PersistentObject {
    private static final long serialVersionUID = 1L;

    private String acceptGiroReference;
    private String accountingString;
    private String accountingStringFromBillTo;
    /**
     * This address object and the separate street1, houseNumber, houseNumberExt, zipCode and city
     * strings are stored independently; no setter here copies one into the others.
     */
    private Address address;
    private boolean addtoConsolidatedInv;
    private ReasonCode adjustmentReason;
    /**
     * Starts as an empty list, as do customerActivitiesInvoiced and invoiceLines, so the getters
     * return a non-null list until a setter stores null; the lists are raw and check no element
     * type.
     */
    private ArrayList allCostCenterHistInvData = new ArrayList();
    private boolean alreadyPaid;
    private Customer billToCustomer;
    private String billToEANNumber;
    private double cashCollected;
    private String checkNumber;
    private String city;
    private Cluster cluster;
    private ContactPerson contactPerson;
    private int containResidentialService;
    private String contractCode;
    private Date contractEndDate;
    private Date contractStartDate;
    private boolean convertedFromLegacy;
    private CostCenter costCenter;
    private CostCenterGroup costCenterGroup;
    private int costCenterHistInvDataStatus;
    private double creditLimitAmount;
    private double creditLimitPerc;
    private int credited;
    /**
     * makeCreditCopy sets this on a credit to the header being credited; it stays null on a header
     * until some caller sets it.
     */
    private InvoiceHeader creditedInvoiceHeader;
    private Currency currency;
    private Customer customer;
    private ArrayList customerActivitiesInvoiced = new ArrayList();
    /**
     * Each DTO field is held next to its entity counterpart (adjustmentReason, cluster, customer,
     * debtor, invoiceBusinessUnit); the setters never fill one from the other, so the two can
     * differ.
     */
    private DTOReasonCode dtoAdjustmentReason;
    private DTOCodeDesc dtoCluster;
    private DTOCustomer dtoCustomer;
    private DTODebtor dtoDebtor;
    private DTOCodeDesc dtoInvBU;
    private Debtor debtor;
    private String delToEANNumber;
    private Address deliveryAddress;
    private String discountdays2;
    private int documentType;
    private ContactPerson ediContactPerson;
    private Date ediDate;
    private int ediMethod;
    private String emaiAddress;
    private int emailStatus;
    private Date endDate;
    private int endMonth;
    private int endWeek;
    private int endYear;
    private boolean exported;
    private Date externalPrintDate;
    private String extraName1;
    private String extraName2;
    private int faxStatus;
    private String formLayoutCode;
    private long houseNumber;
    private String houseNumberExt;
    private String internalRemark;
    private BusinessUnit invoiceBusinessUnit;
    private String invoiceComments;
    /**
     * An Integer rather than an int, so it is null until set and callers that unbox it must allow
     * for that.
     */
    private Integer invoiceCopies;
    private Date invoiceDate;
    // a new (manual) header has a frequency without number: not periodical (the screens read its number)
    private InvoiceFrequency invoiceFrequency = new InvoiceFrequency();
    private InvoiceHeaderClient invoiceHeaderClient;
    private InvoiceHeaderUS invoiceHeaderUS;
    private InvoiceJobSchedule invoiceJobSchedule;
    /**
     * May hold several line kinds: getInvoiceLine looks only at InvoiceLineProduct entries, while
     * makeCreditInvoiceLines casts every entry to InvoiceLine, so only InvoiceLine objects may be
     * put here.
     */
    private ArrayList invoiceLines = new ArrayList();
    private long invoiceNumber;
    private int invoiceType;
    private InvoiceLineExcessAmount invoicelineExcess;
    private int netPaymentDays;
    private Date nextPeriodEndDate;
    private int nextPeriodEndWeek;
    private int nextPeriodNoWeeks;
    private Date nextPeriodStartDate;
    private int nextPeriodStartWeek;
    /**
     * Zero means not set: getNoWeeksCovered then derives the count from the dates, while any other
     * value, negative included, is returned exactly as stored.
     */
    private int noWeeksCovered;
    private int originalCollectionType;
    private Date originalInvoiceDate;
    /**
     * Kept as a bare ID rather than a reference, unlike creditedInvoiceHeader; it is 0 until set
     * and nothing in this class reads it.
     */
    private long parentInvoiceHeaderID;
    private Customer payByCustomer;
    /**
     * roundEUAmounts replaces this with its rounded value and records the change in
     * roundingAmount; makeCreditCopy negates it on the credit.
     */
    private double payThisAmount;
    private double paymentDiscount;
    private String paymentDiscount2;
    private int paymentDiscountDays;
    private String paymentTermsDescription;
    private Date paymentTermsDueDate;
    private int paymentTermsType;
    private int paymentType;
    private double preBilledAmount;
    private Date printDate;
    private String purchaseOrder;
    private int realCollectionType;
    private String reference;
    private Date rentStopEndDate;
    private Date rentStopStartDate;
    private String requisitionNumber;
    /**
     * Rounded total minus the unrounded pay-this amount, written by roundEUAmounts; rounding 12.37
     * to 12.35 stores about -0.02, within double precision.
     */
    private double roundingAmount;
    private RouteControl routeControl;
    private RouteStop routeStop;
    private int settlementRejectReason;
    private boolean shouldGetInAdvanceLines;
    private int showOnWeb;
    private long showOnWebSystemUserId;
    private Timestamp showOnWebTimestamp;
    private boolean special;
    private int splitLevel;
    private String splitUpCode;
    private String splitUpDesc;
    private Date startDate;
    private int startMonth;
    private int startWeek;
    private int startYear;
    /** a new invoice has a status without code until it is stored (the invoice screen reads its code) */
    private Status status = new Status();
    private Stop stop;
    private String street1;
    /**
     * These totals are stored as given; nothing in this class sums invoiceLines into them or
     * checks them against each other.
     */
    private double sumInvoiceLineAmounts;
    private double totalAmountExclVAT;
    private double totalMinusAdjustment;
    private double totalPlusAdjustment;
    private double underUseAmount;
    private String zipCode;

    /**
     * Leaves the ID to PersistentObject's no-argument constructor; the field initializers still
     * supply the empty lists, frequency and status.
     */
    public InvoiceHeader() {
        super();
    }

    /**
     * Hands the id to PersistentObject; the other fields start at their defaults, with the same
     * empty lists, frequency and status as the no-argument form.
     */
    public InvoiceHeader(long id) {
        super(id);
    }

    public String getAcceptGiroReference() {
        return acceptGiroReference;
    }

    public void setAcceptGiroReference(String acceptGiroReference) {
        this.acceptGiroReference = acceptGiroReference;
    }

    public String getAccountingString() {
        return accountingString;
    }

    public void setAccountingString(String accountingString) {
        this.accountingString = accountingString;
    }

    public String getAccountingStringFromBillTo() {
        return accountingStringFromBillTo;
    }

    public void setAccountingStringFromBillTo(String accountingStringFromBillTo) {
        this.accountingStringFromBillTo = accountingStringFromBillTo;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public boolean isAddtoConsolidatedInv() {
        return addtoConsolidatedInv;
    }

    public void setAddtoConsolidatedInv(boolean addtoConsolidatedInv) {
        this.addtoConsolidatedInv = addtoConsolidatedInv;
    }

    public ReasonCode getAdjustmentReason() {
        return adjustmentReason;
    }

    public void setAdjustmentReason(ReasonCode adjustmentReason) {
        this.adjustmentReason = adjustmentReason;
    }

    /**
     * Returns the live list, not a copy, so changes made through it change this header.
     */
    public ArrayList getAllCostCenterHistInvData() {
        return allCostCenterHistInvData;
    }

    public void setAllCostCenterHistInvData(ArrayList allCostCenterHistInvData) {
        this.allCostCenterHistInvData = allCostCenterHistInvData;
    }

    public boolean isAlreadyPaid() {
        return alreadyPaid;
    }

    public void setAlreadyPaid(boolean alreadyPaid) {
        this.alreadyPaid = alreadyPaid;
    }

    public Customer getBillToCustomer() {
        return billToCustomer;
    }

    public void setBillToCustomer(Customer billToCustomer) {
        this.billToCustomer = billToCustomer;
    }

    public String getBillToEANNumber() {
        return billToEANNumber;
    }

    public void setBillToEANNumber(String billToEANNumber) {
        this.billToEANNumber = billToEANNumber;
    }

    public double getCashCollected() {
        return cashCollected;
    }

    public void setCashCollected(double cashCollected) {
        this.cashCollected = cashCollected;
    }

    public String getCheckNumber() {
        return checkNumber;
    }

    public void setCheckNumber(String checkNumber) {
        this.checkNumber = checkNumber;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public Cluster getCluster() {
        return cluster;
    }

    public void setCluster(Cluster cluster) {
        this.cluster = cluster;
    }

    public ContactPerson getContactPerson() {
        return contactPerson;
    }

    public void setContactPerson(ContactPerson contactPerson) {
        this.contactPerson = contactPerson;
    }

    public int getContainResidentialService() {
        return containResidentialService;
    }

    public void setContainResidentialService(int containResidentialService) {
        this.containResidentialService = containResidentialService;
    }

    public String getContractCode() {
        return contractCode;
    }

    public void setContractCode(String contractCode) {
        this.contractCode = contractCode;
    }

    public Date getContractEndDate() {
        return contractEndDate;
    }

    public void setContractEndDate(Date contractEndDate) {
        this.contractEndDate = contractEndDate;
    }

    public Date getContractStartDate() {
        return contractStartDate;
    }

    public void setContractStartDate(Date contractStartDate) {
        this.contractStartDate = contractStartDate;
    }

    public boolean isConvertedFromLegacy() {
        return convertedFromLegacy;
    }

    public void setConvertedFromLegacy(boolean convertedFromLegacy) {
        this.convertedFromLegacy = convertedFromLegacy;
    }

    public CostCenter getCostCenter() {
        return costCenter;
    }

    public void setCostCenter(CostCenter costCenter) {
        this.costCenter = costCenter;
    }

    public CostCenterGroup getCostCenterGroup() {
        return costCenterGroup;
    }

    public void setCostCenterGroup(CostCenterGroup costCenterGroup) {
        this.costCenterGroup = costCenterGroup;
    }

    public int getCostCenterHistInvDataStatus() {
        return costCenterHistInvDataStatus;
    }

    public void setCostCenterHistInvDataStatus(int costCenterHistInvDataStatus) {
        this.costCenterHistInvDataStatus = costCenterHistInvDataStatus;
    }

    public double getCreditLimitAmount() {
        return creditLimitAmount;
    }

    public void setCreditLimitAmount(double creditLimitAmount) {
        this.creditLimitAmount = creditLimitAmount;
    }

    public double getCreditLimitPerc() {
        return creditLimitPerc;
    }

    public void setCreditLimitPerc(double creditLimitPerc) {
        this.creditLimitPerc = creditLimitPerc;
    }

    public int getCredited() {
        return credited;
    }

    public void setCredited(int credited) {
        this.credited = credited;
    }

    public InvoiceHeader getCreditedInvoiceHeader() {
        return creditedInvoiceHeader;
    }

    public void setCreditedInvoiceHeader(InvoiceHeader creditedInvoiceHeader) {
        this.creditedInvoiceHeader = creditedInvoiceHeader;
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public ArrayList getCustomerActivitiesInvoiced() {
        return customerActivitiesInvoiced;
    }

    public void setCustomerActivitiesInvoiced(ArrayList customerActivitiesInvoiced) {
        this.customerActivitiesInvoiced = customerActivitiesInvoiced;
    }

    public DTOReasonCode getDTOAdjustmentReason() {
        return dtoAdjustmentReason;
    }

    public void setDTOAdjustmentReason(DTOReasonCode dtoAdjustmentReason) {
        this.dtoAdjustmentReason = dtoAdjustmentReason;
    }

    public DTOCodeDesc getDTOCluster() {
        return dtoCluster;
    }

    public void setDTOCluster(DTOCodeDesc dtoCluster) {
        this.dtoCluster = dtoCluster;
    }

    public DTOCustomer getDTOCustomer() {
        return dtoCustomer;
    }

    public void setDTOCustomer(DTOCustomer dtoCustomer) {
        this.dtoCustomer = dtoCustomer;
    }

    public DTODebtor getDTODebtor() {
        return dtoDebtor;
    }

    public void setDTODebtor(DTODebtor dtoDebtor) {
        this.dtoDebtor = dtoDebtor;
    }

    public DTOCodeDesc getDTOInvBU() {
        return dtoInvBU;
    }

    public void setDTOInvBU(DTOCodeDesc dtoInvBU) {
        this.dtoInvBU = dtoInvBU;
    }

    public Debtor getDebtor() {
        return debtor;
    }

    public void setDebtor(Debtor debtor) {
        this.debtor = debtor;
    }

    public String getDelToEANNumber() {
        return delToEANNumber;
    }

    public void setDelToEANNumber(String delToEANNumber) {
        this.delToEANNumber = delToEANNumber;
    }

    public Address getDeliveryAddress() {
        return deliveryAddress;
    }

    public void setDeliveryAddress(Address deliveryAddress) {
        this.deliveryAddress = deliveryAddress;
    }

    public String getDiscountdays2() {
        return discountdays2;
    }

    public void setDiscountdays2(String discountdays2) {
        this.discountdays2 = discountdays2;
    }

    public int getDocumentType() {
        return documentType;
    }

    public void setDocumentType(int documentType) {
        this.documentType = documentType;
    }

    public ContactPerson getEDIContactPerson() {
        return ediContactPerson;
    }

    public void setEDIContactPerson(ContactPerson ediContactPerson) {
        this.ediContactPerson = ediContactPerson;
    }

    public Date getEDIDate() {
        return ediDate;
    }

    public void setEDIDate(Date ediDate) {
        this.ediDate = ediDate;
    }

    public int getEDIMethod() {
        return ediMethod;
    }

    public void setEDIMethod(int ediMethod) {
        this.ediMethod = ediMethod;
    }

    public String getEmaiAddress() {
        return emaiAddress;
    }

    public void setEmaiAddress(String emaiAddress) {
        this.emaiAddress = emaiAddress;
    }

    public int getEmailStatus() {
        return emailStatus;
    }

    public void setEmailStatus(int emailStatus) {
        this.emailStatus = emailStatus;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public int getEndMonth() {
        return endMonth;
    }

    public void setEndMonth(int endMonth) {
        this.endMonth = endMonth;
    }

    public int getEndWeek() {
        return endWeek;
    }

    public void setEndWeek(int endWeek) {
        this.endWeek = endWeek;
    }

    public int getEndYear() {
        return endYear;
    }

    public void setEndYear(int endYear) {
        this.endYear = endYear;
    }

    public boolean getExported() {
        return exported;
    }

    public void setExported(boolean exported) {
        this.exported = exported;
    }

    public Date getExternalPrintDate() {
        return externalPrintDate;
    }

    public void setExternalPrintDate(Date externalPrintDate) {
        this.externalPrintDate = externalPrintDate;
    }

    public String getExtraName1() {
        return extraName1;
    }

    public void setExtraName1(String extraName1) {
        this.extraName1 = extraName1;
    }

    public String getExtraName2() {
        return extraName2;
    }

    public void setExtraName2(String extraName2) {
        this.extraName2 = extraName2;
    }

    public int getFaxStatus() {
        return faxStatus;
    }

    public void setFaxStatus(int faxStatus) {
        this.faxStatus = faxStatus;
    }

    public String getFormLayoutCode() {
        return formLayoutCode;
    }

    public void setFormLayoutCode(String formLayoutCode) {
        this.formLayoutCode = formLayoutCode;
    }

    public long getHouseNumber() {
        return houseNumber;
    }

    public void setHouseNumber(long houseNumber) {
        this.houseNumber = houseNumber;
    }

    public String getHouseNumberExt() {
        return houseNumberExt;
    }

    public void setHouseNumberExt(String houseNumberExt) {
        this.houseNumberExt = houseNumberExt;
    }

    public String getInternalRemark() {
        return internalRemark;
    }

    public void setInternalRemark(String internalRemark) {
        this.internalRemark = internalRemark;
    }

    public BusinessUnit getInvoiceBusinessUnit() {
        return invoiceBusinessUnit;
    }

    public void setInvoiceBusinessUnit(BusinessUnit invoiceBusinessUnit) {
        this.invoiceBusinessUnit = invoiceBusinessUnit;
    }

    public String getInvoiceComments() {
        return invoiceComments;
    }

    public void setInvoiceComments(String invoiceComments) {
        this.invoiceComments = invoiceComments;
    }

    public Integer getInvoiceCopies() {
        return invoiceCopies;
    }

    public void setInvoiceCopies(Integer invoiceCopies) {
        this.invoiceCopies = invoiceCopies;
    }

    public Date getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public InvoiceFrequency getInvoiceFrequency() {
        return invoiceFrequency;
    }

    public void setInvoiceFrequency(InvoiceFrequency invoiceFrequency) {
        this.invoiceFrequency = invoiceFrequency;
    }

    public InvoiceHeaderClient getInvoiceHeaderClient() {
        return invoiceHeaderClient;
    }

    public void setInvoiceHeaderClient(InvoiceHeaderClient invoiceHeaderClient) {
        this.invoiceHeaderClient = invoiceHeaderClient;
    }

    public InvoiceHeaderUS getInvoiceHeaderUS() {
        return invoiceHeaderUS;
    }

    public void setInvoiceHeaderUS(InvoiceHeaderUS invoiceHeaderUS) {
        this.invoiceHeaderUS = invoiceHeaderUS;
    }

    public InvoiceJobSchedule getInvoiceJobSchedule() {
        return invoiceJobSchedule;
    }

    public void setInvoiceJobSchedule(InvoiceJobSchedule invoiceJobSchedule) {
        this.invoiceJobSchedule = invoiceJobSchedule;
    }

    /**
     * Returns the live list, which is null only if a caller stored null; getInvoiceLine and
     * makeCreditCopy both check for that.
     */
    public ArrayList getInvoiceLines() {
        return invoiceLines;
    }

    /**
     * Stores the reference as given, so the caller's list and this header share later changes;
     * makeCreditCopy builds the credit's lines from whatever list is here.
     */
    public void setInvoiceLines(ArrayList invoiceLines) {
        this.invoiceLines = invoiceLines;
    }

    public long getInvoiceNumber() {
        return invoiceNumber;
    }

    public void setInvoiceNumber(long invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public int getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(int invoiceType) {
        this.invoiceType = invoiceType;
    }

    public InvoiceLineExcessAmount getInvoicelineExcess() {
        return invoicelineExcess;
    }

    public void setInvoicelineExcess(InvoiceLineExcessAmount invoicelineExcess) {
        this.invoicelineExcess = invoicelineExcess;
    }

    public int getNetPaymentDays() {
        return netPaymentDays;
    }

    public void setNetPaymentDays(int netPaymentDays) {
        this.netPaymentDays = netPaymentDays;
    }

    public Date getNextPeriodEndDate() {
        return nextPeriodEndDate;
    }

    public void setNextPeriodEndDate(Date nextPeriodEndDate) {
        this.nextPeriodEndDate = nextPeriodEndDate;
    }

    public int getNextPeriodEndWeek() {
        return nextPeriodEndWeek;
    }

    public void setNextPeriodEndWeek(int nextPeriodEndWeek) {
        this.nextPeriodEndWeek = nextPeriodEndWeek;
    }

    public int getNextPeriodNoWeeks() {
        return nextPeriodNoWeeks;
    }

    public void setNextPeriodNoWeeks(int nextPeriodNoWeeks) {
        this.nextPeriodNoWeeks = nextPeriodNoWeeks;
    }

    public Date getNextPeriodStartDate() {
        return nextPeriodStartDate;
    }

    public void setNextPeriodStartDate(Date nextPeriodStartDate) {
        this.nextPeriodStartDate = nextPeriodStartDate;
    }

    public int getNextPeriodStartWeek() {
        return nextPeriodStartWeek;
    }

    public void setNextPeriodStartWeek(int nextPeriodStartWeek) {
        this.nextPeriodStartWeek = nextPeriodStartWeek;
    }

    /**
     * The weeks the invoice covers (unless set): from the week of its start date to that of its end
     * date, or of the next period's end date when that period is billed in advance.
     */
    public int getNoWeeksCovered() {
        // A stored non-zero count wins; without both a start and an end date nothing can be
        // derived, so the stored value, then 0, comes back.
        if (noWeeksCovered != 0 || startDate == null || endDate == null)
            return noWeeksCovered;
        // nextPeriodEndDate replaces endDate whenever it is not null; no other field is consulted
        // for that choice.
        Date end = nextPeriodEndDate != null ? nextPeriodEndDate : endDate;
        // Week-number difference counting both end weeks: start week 10 and end week 13 in one
        // year give 13 - 10 + 1 = 4, and an end week before the start week in the same year gives
        // zero or less.
        int weeks = ABSUtil.getWeekNumber(end) - ABSUtil.getWeekNumber(startDate) + 1;
        // Across a year boundary the difference goes negative and each week-year from the start's
        // up to, not including, the end's adds its weeks: start week 50 and end week 2 of the next
        // year give 2 - 50 + 1 = -47, plus 52 if getWeeksInYear returns 52 for the start year, so
        // 5.
        for (int year = ABSUtil.getYearNumberOfWeek(startDate); year < ABSUtil.getYearNumberOfWeek(end); year++)
            weeks += ABSUtil.getWeeksInYear(year);
        return weeks;
    }

    /**
     * Storing 0 makes getNoWeeksCovered derive the count from the dates again on the next call.
     */
    public void setNoWeeksCovered(int noWeeksCovered) {
        this.noWeeksCovered = noWeeksCovered;
    }

    public int getOriginalCollectionType() {
        return originalCollectionType;
    }

    public void setOriginalCollectionType(int originalCollectionType) {
        this.originalCollectionType = originalCollectionType;
    }

    public Date getOriginalInvoiceDate() {
        return originalInvoiceDate;
    }

    public void setOriginalInvoiceDate(Date originalInvoiceDate) {
        this.originalInvoiceDate = originalInvoiceDate;
    }

    public long getParentInvoiceHeaderID() {
        return parentInvoiceHeaderID;
    }

    public void setParentInvoiceHeaderID(long parentInvoiceHeaderID) {
        this.parentInvoiceHeaderID = parentInvoiceHeaderID;
    }

    public Customer getPayByCustomer() {
        return payByCustomer;
    }

    public void setPayByCustomer(Customer payByCustomer) {
        this.payByCustomer = payByCustomer;
    }

    public double getPayThisAmount() {
        return payThisAmount;
    }

    public void setPayThisAmount(double payThisAmount) {
        this.payThisAmount = payThisAmount;
    }

    public double getPaymentDiscount() {
        return paymentDiscount;
    }

    public void setPaymentDiscount(double paymentDiscount) {
        this.paymentDiscount = paymentDiscount;
    }

    public String getPaymentDiscount2() {
        return paymentDiscount2;
    }

    public void setPaymentDiscount2(String paymentDiscount2) {
        this.paymentDiscount2 = paymentDiscount2;
    }

    public int getPaymentDiscountDays() {
        return paymentDiscountDays;
    }

    public void setPaymentDiscountDays(int paymentDiscountDays) {
        this.paymentDiscountDays = paymentDiscountDays;
    }

    public String getPaymentTermsDescription() {
        return paymentTermsDescription;
    }

    public void setPaymentTermsDescription(String paymentTermsDescription) {
        this.paymentTermsDescription = paymentTermsDescription;
    }

    public Date getPaymentTermsDueDate() {
        return paymentTermsDueDate;
    }

    public void setPaymentTermsDueDate(Date paymentTermsDueDate) {
        this.paymentTermsDueDate = paymentTermsDueDate;
    }

    public int getPaymentTermsType() {
        return paymentTermsType;
    }

    public void setPaymentTermsType(int paymentTermsType) {
        this.paymentTermsType = paymentTermsType;
    }

    public int getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(int paymentType) {
        this.paymentType = paymentType;
    }

    public double getPreBilledAmount() {
        return preBilledAmount;
    }

    public void setPreBilledAmount(double preBilledAmount) {
        this.preBilledAmount = preBilledAmount;
    }

    public Date getPrintDate() {
        return printDate;
    }

    public void setPrintDate(Date printDate) {
        this.printDate = printDate;
    }

    public String getPurchaseOrder() {
        return purchaseOrder;
    }

    public void setPurchaseOrder(String purchaseOrder) {
        this.purchaseOrder = purchaseOrder;
    }

    public int getRealCollectionType() {
        return realCollectionType;
    }

    public void setRealCollectionType(int realCollectionType) {
        this.realCollectionType = realCollectionType;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public Date getRentStopEndDate() {
        return rentStopEndDate;
    }

    public void setRentStopEndDate(Date rentStopEndDate) {
        this.rentStopEndDate = rentStopEndDate;
    }

    public Date getRentStopStartDate() {
        return rentStopStartDate;
    }

    public void setRentStopStartDate(Date rentStopStartDate) {
        this.rentStopStartDate = rentStopStartDate;
    }

    public String getRequisitionNumber() {
        return requisitionNumber;
    }

    public void setRequisitionNumber(String requisitionNumber) {
        this.requisitionNumber = requisitionNumber;
    }

    public double getRoundingAmount() {
        return roundingAmount;
    }

    public void setRoundingAmount(double roundingAmount) {
        this.roundingAmount = roundingAmount;
    }

    public RouteControl getRouteControl() {
        return routeControl;
    }

    public void setRouteControl(RouteControl routeControl) {
        this.routeControl = routeControl;
    }

    public RouteStop getRouteStop() {
        return routeStop;
    }

    public void setRouteStop(RouteStop routeStop) {
        this.routeStop = routeStop;
    }

    public int getSettlementRejectReason() {
        return settlementRejectReason;
    }

    public void setSettlementRejectReason(int settlementRejectReason) {
        this.settlementRejectReason = settlementRejectReason;
    }

    public boolean isShouldGetInAdvanceLines() {
        return shouldGetInAdvanceLines;
    }

    public void setShouldGetInAdvanceLines(boolean shouldGetInAdvanceLines) {
        this.shouldGetInAdvanceLines = shouldGetInAdvanceLines;
    }

    public int getShowOnWeb() {
        return showOnWeb;
    }

    public void setShowOnWeb(int showOnWeb) {
        this.showOnWeb = showOnWeb;
    }

    public long getShowOnWebSystemUserId() {
        return showOnWebSystemUserId;
    }

    public void setShowOnWebSystemUserId(long showOnWebSystemUserId) {
        this.showOnWebSystemUserId = showOnWebSystemUserId;
    }

    public Timestamp getShowOnWebTimestamp() {
        return showOnWebTimestamp;
    }

    public void setShowOnWebTimestamp(Timestamp showOnWebTimestamp) {
        this.showOnWebTimestamp = showOnWebTimestamp;
    }

    public boolean isSpecial() {
        return special;
    }

    public void setSpecial(boolean special) {
        this.special = special;
    }

    public int getSplitLevel() {
        return splitLevel;
    }

    public void setSplitLevel(int splitLevel) {
        this.splitLevel = splitLevel;
    }

    public String getSplitUpCode() {
        return splitUpCode;
    }

    public void setSplitUpCode(String splitUpCode) {
        this.splitUpCode = splitUpCode;
    }

    public String getSplitUpDesc() {
        return splitUpDesc;
    }

    public void setSplitUpDesc(String splitUpDesc) {
        this.splitUpDesc = splitUpDesc;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public int getStartMonth() {
        return startMonth;
    }

    public void setStartMonth(int startMonth) {
        this.startMonth = startMonth;
    }

    public int getStartWeek() {
        return startWeek;
    }

    public void setStartWeek(int startWeek) {
        this.startWeek = startWeek;
    }

    public int getStartYear() {
        return startYear;
    }

    public void setStartYear(int startYear) {
        this.startYear = startYear;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Stop getStop() {
        return stop;
    }

    public void setStop(Stop stop) {
        this.stop = stop;
    }

    public String getStreet1() {
        return street1;
    }

    public void setStreet1(String street1) {
        this.street1 = street1;
    }

    public double getSumInvoiceLineAmounts() {
        return sumInvoiceLineAmounts;
    }

    public void setSumInvoiceLineAmounts(double sumInvoiceLineAmounts) {
        this.sumInvoiceLineAmounts = sumInvoiceLineAmounts;
    }

    public double getTotalAmountExclVAT() {
        return totalAmountExclVAT;
    }

    public void setTotalAmountExclVAT(double totalAmountExclVAT) {
        this.totalAmountExclVAT = totalAmountExclVAT;
    }

    public double getTotalMinusAdjustment() {
        return totalMinusAdjustment;
    }

    public void setTotalMinusAdjustment(double totalMinusAdjustment) {
        this.totalMinusAdjustment = totalMinusAdjustment;
    }

    public double getTotalPlusAdjustment() {
        return totalPlusAdjustment;
    }

    public void setTotalPlusAdjustment(double totalPlusAdjustment) {
        this.totalPlusAdjustment = totalPlusAdjustment;
    }

    public double getUnderUseAmount() {
        return underUseAmount;
    }

    public void setUnderUseAmount(double underUseAmount) {
        this.underUseAmount = underUseAmount;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    /**
     * The outputs an invoice may go to, as its debtor's settings allow.
     */
    public enum ALLOWABLE_FOR { printInvoices, exportToPdf, fillWeekStatistics, finalizeRevenueInvoices }

    /**
     * Starts empty, so a header that never went through setAllowableFor is removed by every
     * filterAllowableFor call.
     */
    private HashSet<ALLOWABLE_FOR> allowableFor = new HashSet<ALLOWABLE_FOR>();

    /**
     * Returns the live set, not a copy: adding to it changes what filterAllowableFor keeps, until
     * setAllowableFor replaces the set.
     */
    public HashSet<ALLOWABLE_FOR> allowableFor() {
        return allowableFor;
    }

    /**
     * Each true flag adds its output; all false leaves an empty set, which filterAllowableFor
     * treats as allowed for nothing.
     */
    public void setAllowableFor(boolean printInvoices, boolean exportToPdf, boolean fillWeekStatistics,
            boolean finalizeRevenueInvoices) {
        // A fresh set on every call, so flags not passed this time vanish, and a set fetched
        // earlier through allowableFor() keeps its old contents.
        allowableFor = new HashSet<ALLOWABLE_FOR>();
        if (printInvoices) allowableFor.add(ALLOWABLE_FOR.printInvoices);
        if (exportToPdf) allowableFor.add(ALLOWABLE_FOR.exportToPdf);
        if (fillWeekStatistics) allowableFor.add(ALLOWABLE_FOR.fillWeekStatistics);
        if (finalizeRevenueInvoices) allowableFor.add(ALLOWABLE_FOR.finalizeRevenueInvoices);
    }

    /**
     * Removes from the list every invoice that is allowed for none of the given outputs.
     */
    public static void filterAllowableFor(ArrayList invoices, Set allowed) {
        // A null list is left as it is and nothing is thrown for it.
        if (invoices == null) return;
        // Removing through the iterator edits the caller's list in place while walking it; calling
        // ArrayList.remove inside a for-each loop would throw ConcurrentModificationException
        // instead.
        Iterator it = invoices.iterator();
        while (it.hasNext()) {
            // Every element must be an InvoiceHeader or this cast throws ClassCastException.
            InvoiceHeader ih = (InvoiceHeader) it.next();
            boolean keep = false;
            // One shared output is enough to keep an invoice: allowed {printInvoices, exportToPdf}
            // keeps one that has only exportToPdf. An empty allowed set removes every invoice, and
            // elements that are not ALLOWABLE_FOR values never match.
            for (Object a : allowed) {
                if (ih.allowableFor().contains(a)) {
                    keep = true;
                    break;
                }
            }
            if (!keep) it.remove();
        }
    }

    /**
     * Wraps the single output in a one-element set so both forms apply the same rule.
     */
    public static void filterAllowableFor(ArrayList invoices, ALLOWABLE_FOR allowed) {
        HashSet<ALLOWABLE_FOR> set = new HashSet<ALLOWABLE_FOR>();
        set.add(allowed);
        filterAllowableFor(invoices, set);
    }

    /**
     * Rounds the total as the setting ROUNDTOTALINVOICEAMNT asks: 3 in whole units (as the
     * generators then round the tax and special charge lines), another value to that number of
     * cents (5 to the nearest 0.05); keeps the difference as the rounding amount, so pay-this and
     * pre-billed amounts follow the rounded total.
     */
    public void roundEUAmounts(int roundTo) {
        // roundTo 3 gives factor 1, whole units; any other value gives 100 / roundTo steps per
        // unit: 5 gives 20, steps of 0.05; 1 gives 100, cents; 10 gives 10, steps of 0.10.
        double factor = roundTo == 3 ? 1 : 100.0 / roundTo;
        // Math.round rounds halves toward positive infinity: 12.37 * 20 = 247.4 rounds to 247,
        // giving 12.35, and with factor 1 12.50 gives 13 while -12.50 gives -12.
        double rounded = Math.round(getPayThisAmount() * factor) / factor;
        // The difference has to be taken before payThisAmount is overwritten, or it would always
        // be zero; in the example 12.35 - 12.37 stores about -0.02.
        setRoundingAmount(rounded - getPayThisAmount());
        setPayThisAmount(rounded);
        // The pre-billed amount is rounded on its own with the same factor, and its change is not
        // added to roundingAmount.
        setPreBilledAmount(Math.round(getPreBilledAmount() * factor) / factor);
    }

    /**
     * A new, unsaved header that credits this one: same customer, period and references, with its
     * lines negated and linked to the lines they credit.
     */
    public InvoiceHeader makeCreditCopy() {
        // makeCopy comes from PersistentObject; the copy then gets ID 0 and dbFlag 'N', the same
        // marking makeCreditInvoiceLines gives its lines when asNew is set.
        InvoiceHeader credit = (InvoiceHeader) makeCopy();
        credit.setID(0);
        credit.setDbFlag('N');
        // Links the credit back to this header; this header's own fields are not changed by any
        // step here.
        credit.setCreditedInvoiceHeader(this);
        // Each of these totals is negated, so payThisAmount 120.50 becomes -120.50 and a
        // roundingAmount of -0.02 becomes 0.02, and header plus credit sum to zero for these
        // fields.
        credit.setPayThisAmount(-getPayThisAmount());
        credit.setPreBilledAmount(-getPreBilledAmount());
        credit.setTotalAmountExclVAT(-getTotalAmountExclVAT());
        credit.setRoundingAmount(-getRoundingAmount());
        credit.setTotalMinusAdjustment(-getTotalMinusAdjustment());
        credit.setTotalPlusAdjustment(-getTotalPlusAdjustment());
        // Credit lines are built from this header's lines, not the copy's, as new records with no
        // week skipped; a null line list stays null on the credit instead of turning into an empty
        // list.
        credit.setInvoiceLines(getInvoiceLines() == null ? null : makeCreditInvoiceLines(getInvoiceLines(), true, false, 0));
        // makeCreditInvoiceLines attaches each credit line to the header its source line names, so
        // this loop moves them onto the credit; without it the credit's lines would still point at
        // the invoice being credited.
        if (credit.getInvoiceLines() != null) {
            for (Object o : credit.getInvoiceLines()) {
                ((InvoiceLine) o).setInvoiceHeader(credit);
            }
        }
        return credit;
    }

    /**
     * Credit copies of the given lines: amounts and quantities negated, each linked to the line it
     * credits. With skipWeek set, product lines whose weeks are only weekToSkip are left out.
     */
    public static ArrayList makeCreditInvoiceLines(ArrayList invoiceLines, boolean asNew, boolean skipWeek, int weekToSkip) {
        // Always returns a new list, empty when the input is null or empty, in the same order as
        // the input lines.
        ArrayList result = new ArrayList();
        if (invoiceLines == null) return result;
        for (Object o : invoiceLines) {
            InvoiceLine line = (InvoiceLine) o;
            // Only product lines billed for exactly one week equal to weekToSkip are dropped:
            // weeks [12] with weekToSkip 12 is skipped, but [12, 13], a null weeks list or a
            // non-product line is still credited. Week entries are read as Number, so Integer or
            // Long values both compare.
            if (skipWeek && line instanceof InvoiceLineProduct) {
                ArrayList weeks = ((InvoiceLineProduct) line).getWeeksOfYear();
                if (weeks != null && weeks.size() == 1 && ((Number) weeks.get(0)).intValue() == weekToSkip) continue;
            }
            InvoiceLine credit = (InvoiceLine) line.makeCopy();
            // With asNew the copy gets ID 0 and dbFlag 'N'; otherwise it keeps whatever ID and
            // flag makeCopy left on it.
            if (asNew) {
                credit.setID(0);
                credit.setDbFlag('N');
            }
            credit.setCredit(true);
            credit.setCreditedInvoiceLine(line);
            // on the invoice its line was given to (the copy holds a copy of that invoice)
            credit.setInvoiceHeader(line.getInvoiceHeader());
            // Amounts and quantities are negated from the source line's values, so amount 40.00
            // and billed qty 8 become -40.00 and -8.
            credit.setAmount(-line.getAmount());
            credit.setBilledQty(-line.getBilledQty());
            credit.setAdjustmentAmount(-line.getAdjustmentAmount());
            credit.setAdjustmentBilledQty(-line.getAdjustmentBilledQty());
            credit.setOriginalAmount(-line.getOriginalAmount());
            // Delivered quantities exist only on product lines and are negated from the copy's own
            // current values.
            if (credit instanceof InvoiceLineProduct) {
                InvoiceLineProduct p = (InvoiceLineProduct) credit;
                p.setDeliveredQty(-p.getDeliveredQty());
                p.setAdjustmentDeliveredQty(-p.getAdjustmentDeliveredQty());
            }
            // The copy's cost center lines are always marked new and negated, whatever asNew says,
            // so their ID and flag are reset even when the credit line itself keeps its own.
            if (credit.getAllCostCenterInvoiceLines() != null) {
                for (Object c : credit.getAllCostCenterInvoiceLines()) {
                    CostCenterInvoiceLine ccil = (CostCenterInvoiceLine) c;
                    ccil.setID(0);
                    ccil.setDbFlag('N');
                    ccil.setAmount(-ccil.getAmount());
                    ccil.setQuantity(-ccil.getQuantity());
                }
            }
            result.add(credit);
        }
        return result;
    }

    /**
     * The product line of this invoice for the product, size and finishing method.
     */
    public InvoiceLine getInvoiceLine(Product product, SizeDefinition size, FinishingMethod finishingMethod) {
        // -1 turns the line-type filter off, so any product line can match.
        return getInvoiceLine(product, size, finishingMethod, -1);
    }

    /**
     * As above, limited to one line type when lineType is not negative.
     */
    public InvoiceLine getInvoiceLine(Product product, SizeDefinition size, FinishingMethod finishingMethod, int lineType) {
        // Returns null for a null list or when nothing matches; otherwise the first matching
        // product line in list order.
        if (getInvoiceLines() == null) return null;
        for (Object o : getInvoiceLines()) {
            if (!(o instanceof InvoiceLineProduct)) continue;
            InvoiceLineProduct ilp = (InvoiceLineProduct) o;
            // With a filter set, lines that have no line type are skipped rather than matched.
            if (lineType >= 0 && (ilp.getInvoiceLineType() == null || ilp.getInvoiceLineType().getType() != lineType)) continue;
            // Product, size and finishing method are compared by ID through sameID, not by
            // reference; a null argument matches only a line whose own value is also null.
            if (sameID(ilp.getProduct(), product) && sameID(ilp.getSizeDefinition(), size)
                    && sameID(ilp.getFinishingMethod(), finishingMethod))
                return ilp;
        }
        return null;
    }

    /**
     * Two nulls count as equal and one null as different; otherwise only the IDs are compared, so
     * two distinct objects with the same ID, such as two new ones with ID 0, count as the same.
     */
    private static boolean sameID(obvatia.bl.PersistentObject a, obvatia.bl.PersistentObject b) {
        return (a == null || b == null) ? a == b : a.getID() == b.getID();
    }
}
