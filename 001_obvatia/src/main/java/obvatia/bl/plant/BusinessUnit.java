/*
 * Holds the settings of one business unit as a plain persistable bean: its code and description,
 * links to plant, division, region, legal entity and other records, several raw lists, mail and
 * SFTP settings and, for each kind of numbered document, a free gap, a number length, a prefix, a
 * last number and a next number. Every getter returns its field as stored and every setter
 * overwrites it. No method computes, validates or keeps any two fields in step, so code that
 * issues document numbers must update all related fields itself.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObject;
import java.util.ArrayList;
import obvatia.bl.billing.BankInstitution;
import obvatia.bl.applicationaccess.ContactCategory;
import java.sql.Date;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.billing.LegalEntity;
import obvatia.bl.applicationaccess.SysUserProfile;
import java.sql.Timestamp;

public class BusinessUnit extends PersistentObject
{
	/**
	 * Fixed stream version for Java serialization; writer and reader must agree on it, so change
	 * it only when older serialized forms should stop being accepted.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Raw ArrayList fields: the element type is not declared here, so callers cast each element,
	 * and the getters hand out the same list object, so adding to or clearing a returned list
	 * changes this unit directly. Each list is null until its setter runs.
	 */
	private ArrayList allActivities;
	/**
	 * Like allActivities, null until set; code that iterates it must check for null first.
	 */
	private ArrayList allBusinessUnitInternalCalcInfo;
	private ArrayList allDialogFlexFields;
	private ArrayList allOrDeliverToBU;
	private ArrayList allStockrooms;
	/**
	 * One of three LabelLayout links (bundle sort, active stock, OR production); each is set on
	 * its own and may be null.
	 */
	private LabelLayout bundleSortLabelLayout;
	/**
	 * Also a raw ArrayList despite its singular name, with the same sharing and null rules as the
	 * lists above.
	 */
	private ArrayList businessUnitScrutiny;
	/**
	 * For clean room batches, as for each numbered document kind below, the unit keeps a double
	 * free gap, a byte number length and a String prefix; the free gap is spelled cleanRoom and
	 * the length and prefix cleanroom, and the accessor names copy that spelling, so any lookup by
	 * property name must use it exactly.
	 */
	private double cleanRoomBatchFreeGap;
	/**
	 * Byte fields hold -128 to 127; a caller passing an int must cast, and (byte) 130 stores -126,
	 * which the getter returns as is.
	 */
	private byte cleanroomBatchNumberLength;
	private String cleanroomBatchNumberPrefix;
	/**
	 * Client delivery note settings use the same trio; the last and next fields for this kind sit
	 * with the other last and next fields further down.
	 */
	private double clientDelNoteFreeGap;
	private byte clientDelNoteNumberLength;
	private String clientDelNoteNumberPrefix;
	/**
	 * Client invoice numbering follows the same trio; an unset double reads as 0.0 and an unset
	 * byte as 0.
	 */
	private double clientInvoiceFreeGap;
	private byte clientInvoiceNumberLength;
	private String clientInvoiceNumberPrefix;
	/**
	 * Also filled by the two-argument constructor; the only other way to set it is setCode, and
	 * null is accepted.
	 */
	private String code;
	/**
	 * Free gap fields are doubles, unlike the integral last numbers; nothing here converts between
	 * them, so a caller combining them chooses the rounding.
	 */
	private double consignmentNoteFreeGap;
	private byte consignmentNoteNumberLength;
	private String consignmentNoteNumberPrefix;
	private ContactCategory contactCategory;
	private double contactMgrFreeGap;
	private byte contactMgrNumberLength;
	private String contactMgrNumberPrefix;
	/**
	 * Stored as an int with no range rule; an unset value reads as 0.
	 */
	private int createContactCOG;
	/**
	 * Current batch number kept as text, separate from the numeric last and next fields and not
	 * derived from them.
	 */
	private String currentBatchNo;
	/**
	 * Default bank institution link; null until set and not derived from legalEntity.
	 */
	private BankInstitution defaultBankInstitution;
	/**
	 * Kept as text rather than as a link to another record.
	 */
	private String depositLocationORContents;
	private String description;
	/**
	 * Division, plant and region links are set separately; nothing here checks that they agree
	 * with each other.
	 */
	private Division division;
	private double extInvoicesFreeGap;
	private byte extInvoicesNumberLength;
	private String extInvoicesNumberPrefix;
	private SysUserProfile followUpUser;
	/**
	 * Primitive long, so an unset value reads as 0; its accessors are named getILNNumber and
	 * setILNNumber, with the leading letter capitalised.
	 */
	private long iLNNumber;
	/**
	 * Two VAT number strings are kept side by side, internal and ordinary, each set on its own.
	 */
	private String internalVatNumber;
	private double invoiceFreeGap;
	private byte invoiceNumberLength;
	private String invoiceNumberPrefix;
	/**
	 * Held as plain text and not checked or loaded here.
	 */
	private String invoicePdfTemplate;
	/**
	 * java.sql.Date held by reference: a caller that mutates the object after
	 * setInvoicePeriodCloseDate also changes what the getter returns.
	 */
	private Date invoicePeriodCloseDate;
	private LabelLayout labelLayoutActiveStock;
	/**
	 * Last issued numbers, one per document kind, kept as long; each starts at 0 and its setter
	 * accepts any value, including one lower than before, so callers that need numbers to only
	 * grow must enforce that themselves.
	 */
	private long lastCleanRoomBatchNumber;
	private long lastClientDelNoteNumber;
	private long lastClientInvoiceNumber;
	private long lastConsignmentNoteNumber;
	private long lastContactMgrNumber;
	private long lastExtInvoicesNumber;
	private long lastInvoiceNumber;
	private long lastPackNoteNumber;
	private long lastPickListNumber;
	private long lastPurchaseOrderNumber;
	private long lastRemitBatchNumber;
	private long lastShipmentListInvoicesNumber;
	private long lastSoilTicketNumber;
	private long lastStatementNumber;
	private long lastWebOrderNumber;
	private long lastWeighingTicketNumber;
	private long lastWorkOrderNumber;
	private long lastWorkOrderReferenceNumber;
	private LegalEntity legalEntity;
	/**
	 * A long, so 0 is what an unset value reads as.
	 */
	private long merchantId;
	/**
	 * Next numbers are Strings, not longs, and start as null; nothing here builds them from the
	 * prefix, length and last number, so a caller that changes one of those must refresh the
	 * matching next field itself.
	 */
	private String nextCleanRoomBatchNumber;
	private String nextClientDelNoteNumber;
	private String nextClientInvoiceNumber;
	private String nextConsignmentNoteNumber;
	private String nextContactMgrNumber;
	private String nextExtInvoicesNumber;
	private String nextInvoiceNumber;
	private String nextPackNoteNumber;
	private String nextPickListNumber;
	private String nextPurchaseOrderNumber;
	private String nextRemitBatchNumber;
	/**
	 * Shipment list invoices use nextShipmentListInvoicesNumber and
	 * lastShipmentListInvoicesNumber, while their gap, length and prefix fields are named
	 * shipmentList without Invoices.
	 */
	private String nextShipmentListInvoicesNumber;
	private String nextSoilTicketNumber;
	private String nextStatementNumber;
	private String nextWebOrderNumber;
	private String nextWeighingTicketNumber;
	private String nextWorkOrderNumber;
	private String nextWorkOrderReferenceNumber;
	/**
	 * Holds a bare id rather than an object reference, unlike most links in this class; 0 is both
	 * the default and what an unset value reads as.
	 */
	private long oRContentsReasonID;
	/**
	 * Password and password timestamp are stored and returned as given; setting one does not
	 * update the other.
	 */
	private String oldPassword;
	private PlantDepartment orPlantDepartment;
	private LabelLayout orProductionLabelLayout;
	private double packNoteFreeGap;
	private byte packNoteNumberLength;
	private String packNoteNumberPrefix;
	/**
	 * java.sql.Timestamp kept by reference, so mutating the passed object changes this unit's
	 * value as well.
	 */
	private Timestamp passwordTimestamp;
	private double pickListFreeGap;
	private byte pickListNumberLength;
	private String pickListNumberPrefix;
	private Plant plant;
	private String proteusLaundryCode;
	private double purchaseOrderFreeGap;
	private byte purchaseOrderNumberLength;
	private String purchaseOrderNumberPrefix;
	/**
	 * Two recipient address strings are kept apart; the second keeps the spelling NoErros, and its
	 * accessors repeat it.
	 */
	private String recipientEmailAddressFailed;
	private String recipientEmailAddressNoErros;
	private Region region;
	private double remitBatchFreeGap;
	private byte remitBatchNumberLength;
	private String remitBatchNumberPrefix;
	/**
	 * Stored separately from the two recipient addresses; no address is validated here.
	 */
	private String sendingEmailAddress;
	/**
	 * SFTP settings: user name, password and a primary and secondary address, all plain Strings
	 * that start as null; the secondary one is spelled Secundary in field and accessors.
	 */
	private String sftpPassword;
	private String sftpPrimaryAddress;
	private String sftpSecundaryAddress;
	private String sftpUsername;
	private double shipmentListFreeGap;
	private byte shipmentListNumberLength;
	private String shipmentListNumberPrefix;
	private double soilTicketFreeGap;
	private byte soilTicketNumberLength;
	private String soilTicketNumberPrefix;
	private double statementFreeGap;
	private byte statementNumberLength;
	private String statementNumberPrefix;
	/**
	 * Stored as text; no format is checked here.
	 */
	private String statusBarColor;
	private String vatNumber;
	private double webOrderFreeGap;
	private byte webOrderNumberLength;
	private String webOrderNumberPrefix;
	private double weighingTicketFreeGap;
	private byte weighingTicketNumberLength;
	private String weighingTicketNumberPrefix;
	private double workOrderFreeGap;
	private byte workOrderNumberLength;
	private String workOrderNumberPrefix;
	private double workOrderReferenceFreeGap;
	/**
	 * Work order reference is the only series whose length and prefix fields drop the word Number;
	 * its last and next fields keep it.
	 */
	private byte workOrderReferenceLength;
	private String workOrderReferencePrefix;
	/**
	 * Stored as a String and returned as given, like the other password fields.
	 */
	private String zipPassword;
	/**
	 * Boolean flag read through isOrServicingBU; it is false until set.
	 */
	private boolean orServicingBU;

	/**
	 * Leaves every field at its Java default (null, 0, 0.0 or false) and runs the superclass
	 * no-argument constructor implicitly.
	 */
	public BusinessUnit()
	{
	}

	/**
	 * Hands the id to PersistentObject; all other fields keep their defaults.
	 */
	public BusinessUnit(long id)
	{
		super(id);
	}

	/**
	 * Same as the id constructor, then sets code; description and every other field stay at
	 * defaults.
	 */
	public BusinessUnit(long id, String code)
	{
		super(id);
		// Assigned after super(id) returns, so the superclass constructor always sees code as
		// null.
		this.code = code;
	}

	public ArrayList getAllActivities()
	{
		// Returns the stored list itself, not a copy, so changes by the caller show up here.
		return allActivities;
	}

	/**
	 * Keeps the caller's list object; later changes to that list by the caller are visible through
	 * getAllActivities.
	 */
	public void setAllActivities(ArrayList allActivities)
	{
		this.allActivities = allActivities;
	}

	public ArrayList getAllBusinessUnitInternalCalcInfo()
	{
		return allBusinessUnitInternalCalcInfo;
	}

	public void setAllBusinessUnitInternalCalcInfo(ArrayList allBusinessUnitInternalCalcInfo)
	{
		this.allBusinessUnitInternalCalcInfo = allBusinessUnitInternalCalcInfo;
	}

	public ArrayList getAllDialogFlexFields()
	{
		return allDialogFlexFields;
	}

	public void setAllDialogFlexFields(ArrayList allDialogFlexFields)
	{
		this.allDialogFlexFields = allDialogFlexFields;
	}

	public ArrayList getAllOrDeliverToBU()
	{
		return allOrDeliverToBU;
	}

	public void setAllOrDeliverToBU(ArrayList allOrDeliverToBU)
	{
		this.allOrDeliverToBU = allOrDeliverToBU;
	}

	public ArrayList getAllStockrooms()
	{
		return allStockrooms;
	}

	/**
	 * Passing null is accepted and makes getAllStockrooms return null.
	 */
	public void setAllStockrooms(ArrayList allStockrooms)
	{
		this.allStockrooms = allStockrooms;
	}

	public LabelLayout getBundleSortLabelLayout()
	{
		return bundleSortLabelLayout;
	}

	public void setBundleSortLabelLayout(LabelLayout bundleSortLabelLayout)
	{
		this.bundleSortLabelLayout = bundleSortLabelLayout;
	}

	public ArrayList getBusinessUnitScrutiny()
	{
		return businessUnitScrutiny;
	}

	public void setBusinessUnitScrutiny(ArrayList businessUnitScrutiny)
	{
		this.businessUnitScrutiny = businessUnitScrutiny;
	}

	public double getCleanRoomBatchFreeGap()
	{
		return cleanRoomBatchFreeGap;
	}

	public void setCleanRoomBatchFreeGap(double cleanRoomBatchFreeGap)
	{
		this.cleanRoomBatchFreeGap = cleanRoomBatchFreeGap;
	}

	/**
	 * Returns the stored byte; a value above 127 cast on the way in reads back negative, as (byte)
	 * 200 gives -56.
	 */
	public byte getCleanroomBatchNumberLength()
	{
		return cleanroomBatchNumberLength;
	}

	public void setCleanroomBatchNumberLength(byte cleanroomBatchNumberLength)
	{
		this.cleanroomBatchNumberLength = cleanroomBatchNumberLength;
	}

	public String getCleanroomBatchNumberPrefix()
	{
		return cleanroomBatchNumberPrefix;
	}

	public void setCleanroomBatchNumberPrefix(String cleanroomBatchNumberPrefix)
	{
		this.cleanroomBatchNumberPrefix = cleanroomBatchNumberPrefix;
	}

	public double getClientDelNoteFreeGap()
	{
		return clientDelNoteFreeGap;
	}

	public void setClientDelNoteFreeGap(double clientDelNoteFreeGap)
	{
		this.clientDelNoteFreeGap = clientDelNoteFreeGap;
	}

	public byte getClientDelNoteNumberLength()
	{
		return clientDelNoteNumberLength;
	}

	public void setClientDelNoteNumberLength(byte clientDelNoteNumberLength)
	{
		this.clientDelNoteNumberLength = clientDelNoteNumberLength;
	}

	public String getClientDelNoteNumberPrefix()
	{
		return clientDelNoteNumberPrefix;
	}

	public void setClientDelNoteNumberPrefix(String clientDelNoteNumberPrefix)
	{
		this.clientDelNoteNumberPrefix = clientDelNoteNumberPrefix;
	}

	public double getClientInvoiceFreeGap()
	{
		return clientInvoiceFreeGap;
	}

	public void setClientInvoiceFreeGap(double clientInvoiceFreeGap)
	{
		this.clientInvoiceFreeGap = clientInvoiceFreeGap;
	}

	public byte getClientInvoiceNumberLength()
	{
		return clientInvoiceNumberLength;
	}

	public void setClientInvoiceNumberLength(byte clientInvoiceNumberLength)
	{
		this.clientInvoiceNumberLength = clientInvoiceNumberLength;
	}

	public String getClientInvoiceNumberPrefix()
	{
		return clientInvoiceNumberPrefix;
	}

	public void setClientInvoiceNumberPrefix(String clientInvoiceNumberPrefix)
	{
		this.clientInvoiceNumberPrefix = clientInvoiceNumberPrefix;
	}

	/**
	 * Returns null for a unit built with the no-argument or id-only constructor until setCode
	 * runs.
	 */
	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		// Overwrites the code given to the two-argument constructor, if any.
		this.code = code;
	}

	public double getConsignmentNoteFreeGap()
	{
		return consignmentNoteFreeGap;
	}

	public void setConsignmentNoteFreeGap(double consignmentNoteFreeGap)
	{
		this.consignmentNoteFreeGap = consignmentNoteFreeGap;
	}

	public byte getConsignmentNoteNumberLength()
	{
		return consignmentNoteNumberLength;
	}

	public void setConsignmentNoteNumberLength(byte consignmentNoteNumberLength)
	{
		this.consignmentNoteNumberLength = consignmentNoteNumberLength;
	}

	public String getConsignmentNoteNumberPrefix()
	{
		return consignmentNoteNumberPrefix;
	}

	public void setConsignmentNoteNumberPrefix(String consignmentNoteNumberPrefix)
	{
		this.consignmentNoteNumberPrefix = consignmentNoteNumberPrefix;
	}

	public ContactCategory getContactCategory()
	{
		return contactCategory;
	}

	public void setContactCategory(ContactCategory contactCategory)
	{
		this.contactCategory = contactCategory;
	}

	public double getContactMgrFreeGap()
	{
		return contactMgrFreeGap;
	}

	public void setContactMgrFreeGap(double contactMgrFreeGap)
	{
		this.contactMgrFreeGap = contactMgrFreeGap;
	}

	public byte getContactMgrNumberLength()
	{
		return contactMgrNumberLength;
	}

	public void setContactMgrNumberLength(byte contactMgrNumberLength)
	{
		this.contactMgrNumberLength = contactMgrNumberLength;
	}

	public String getContactMgrNumberPrefix()
	{
		return contactMgrNumberPrefix;
	}

	public void setContactMgrNumberPrefix(String contactMgrNumberPrefix)
	{
		this.contactMgrNumberPrefix = contactMgrNumberPrefix;
	}

	public int getCreateContactCOG()
	{
		return createContactCOG;
	}

	public void setCreateContactCOG(int createContactCOG)
	{
		this.createContactCOG = createContactCOG;
	}

	public String getCurrentBatchNo()
	{
		return currentBatchNo;
	}

	public void setCurrentBatchNo(String currentBatchNo)
	{
		this.currentBatchNo = currentBatchNo;
	}

	public BankInstitution getDefaultBankInstitution()
	{
		return defaultBankInstitution;
	}

	public void setDefaultBankInstitution(BankInstitution defaultBankInstitution)
	{
		this.defaultBankInstitution = defaultBankInstitution;
	}

	public String getDepositLocationORContents()
	{
		return depositLocationORContents;
	}

	public void setDepositLocationORContents(String depositLocationORContents)
	{
		this.depositLocationORContents = depositLocationORContents;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public Division getDivision()
	{
		return division;
	}

	public void setDivision(Division division)
	{
		this.division = division;
	}

	public double getExtInvoicesFreeGap()
	{
		return extInvoicesFreeGap;
	}

	public void setExtInvoicesFreeGap(double extInvoicesFreeGap)
	{
		this.extInvoicesFreeGap = extInvoicesFreeGap;
	}

	public byte getExtInvoicesNumberLength()
	{
		return extInvoicesNumberLength;
	}

	public void setExtInvoicesNumberLength(byte extInvoicesNumberLength)
	{
		this.extInvoicesNumberLength = extInvoicesNumberLength;
	}

	public String getExtInvoicesNumberPrefix()
	{
		return extInvoicesNumberPrefix;
	}

	public void setExtInvoicesNumberPrefix(String extInvoicesNumberPrefix)
	{
		this.extInvoicesNumberPrefix = extInvoicesNumberPrefix;
	}

	public SysUserProfile getFollowUpUser()
	{
		return followUpUser;
	}

	public void setFollowUpUser(SysUserProfile followUpUser)
	{
		this.followUpUser = followUpUser;
	}

	/**
	 * Returns 0 both when the value was never set and when 0 was stored; the two cannot be told
	 * apart here.
	 */
	public long getILNNumber()
	{
		return iLNNumber;
	}

	public void setILNNumber(long iLNNumber)
	{
		this.iLNNumber = iLNNumber;
	}

	public String getInternalVatNumber()
	{
		return internalVatNumber;
	}

	public void setInternalVatNumber(String internalVatNumber)
	{
		this.internalVatNumber = internalVatNumber;
	}

	public double getInvoiceFreeGap()
	{
		return invoiceFreeGap;
	}

	public void setInvoiceFreeGap(double invoiceFreeGap)
	{
		this.invoiceFreeGap = invoiceFreeGap;
	}

	/**
	 * Read as a byte; widening to int keeps the sign, so 10 stays 10 and a stored -126 stays -126.
	 */
	public byte getInvoiceNumberLength()
	{
		return invoiceNumberLength;
	}

	public void setInvoiceNumberLength(byte invoiceNumberLength)
	{
		this.invoiceNumberLength = invoiceNumberLength;
	}

	/**
	 * Returns the prefix exactly as stored, or null if never set; this class never joins it with a
	 * number.
	 */
	public String getInvoiceNumberPrefix()
	{
		return invoiceNumberPrefix;
	}

	public void setInvoiceNumberPrefix(String invoiceNumberPrefix)
	{
		this.invoiceNumberPrefix = invoiceNumberPrefix;
	}

	public String getInvoicePdfTemplate()
	{
		return invoicePdfTemplate;
	}

	public void setInvoicePdfTemplate(String invoicePdfTemplate)
	{
		this.invoicePdfTemplate = invoicePdfTemplate;
	}

	public Date getInvoicePeriodCloseDate()
	{
		return invoicePeriodCloseDate;
	}

	public void setInvoicePeriodCloseDate(Date invoicePeriodCloseDate)
	{
		this.invoicePeriodCloseDate = invoicePeriodCloseDate;
	}

	public LabelLayout getLabelLayoutActiveStock()
	{
		return labelLayoutActiveStock;
	}

	public void setLabelLayoutActiveStock(LabelLayout labelLayoutActiveStock)
	{
		this.labelLayoutActiveStock = labelLayoutActiveStock;
	}

	public long getLastCleanRoomBatchNumber()
	{
		return lastCleanRoomBatchNumber;
	}

	public void setLastCleanRoomBatchNumber(long lastCleanRoomBatchNumber)
	{
		this.lastCleanRoomBatchNumber = lastCleanRoomBatchNumber;
	}

	public long getLastClientDelNoteNumber()
	{
		return lastClientDelNoteNumber;
	}

	public void setLastClientDelNoteNumber(long lastClientDelNoteNumber)
	{
		this.lastClientDelNoteNumber = lastClientDelNoteNumber;
	}

	public long getLastClientInvoiceNumber()
	{
		return lastClientInvoiceNumber;
	}

	public void setLastClientInvoiceNumber(long lastClientInvoiceNumber)
	{
		this.lastClientInvoiceNumber = lastClientInvoiceNumber;
	}

	public long getLastConsignmentNoteNumber()
	{
		return lastConsignmentNoteNumber;
	}

	public void setLastConsignmentNoteNumber(long lastConsignmentNoteNumber)
	{
		this.lastConsignmentNoteNumber = lastConsignmentNoteNumber;
	}

	public long getLastContactMgrNumber()
	{
		return lastContactMgrNumber;
	}

	public void setLastContactMgrNumber(long lastContactMgrNumber)
	{
		this.lastContactMgrNumber = lastContactMgrNumber;
	}

	public long getLastExtInvoicesNumber()
	{
		return lastExtInvoicesNumber;
	}

	public void setLastExtInvoicesNumber(long lastExtInvoicesNumber)
	{
		this.lastExtInvoicesNumber = lastExtInvoicesNumber;
	}

	public long getLastInvoiceNumber()
	{
		return lastInvoiceNumber;
	}

	public void setLastInvoiceNumber(long lastInvoiceNumber)
	{
		// Stores the value as given: setting 5 when the field holds 12 leaves 5, and a later
		// getLastInvoiceNumber returns 5.
		this.lastInvoiceNumber = lastInvoiceNumber;
	}

	public long getLastPackNoteNumber()
	{
		return lastPackNoteNumber;
	}

	public void setLastPackNoteNumber(long lastPackNoteNumber)
	{
		this.lastPackNoteNumber = lastPackNoteNumber;
	}

	public long getLastPickListNumber()
	{
		return lastPickListNumber;
	}

	public void setLastPickListNumber(long lastPickListNumber)
	{
		this.lastPickListNumber = lastPickListNumber;
	}

	public long getLastPurchaseOrderNumber()
	{
		return lastPurchaseOrderNumber;
	}

	public void setLastPurchaseOrderNumber(long lastPurchaseOrderNumber)
	{
		this.lastPurchaseOrderNumber = lastPurchaseOrderNumber;
	}

	public long getLastRemitBatchNumber()
	{
		return lastRemitBatchNumber;
	}

	public void setLastRemitBatchNumber(long lastRemitBatchNumber)
	{
		this.lastRemitBatchNumber = lastRemitBatchNumber;
	}

	public long getLastShipmentListInvoicesNumber()
	{
		return lastShipmentListInvoicesNumber;
	}

	public void setLastShipmentListInvoicesNumber(long lastShipmentListInvoicesNumber)
	{
		this.lastShipmentListInvoicesNumber = lastShipmentListInvoicesNumber;
	}

	public long getLastSoilTicketNumber()
	{
		return lastSoilTicketNumber;
	}

	public void setLastSoilTicketNumber(long lastSoilTicketNumber)
	{
		this.lastSoilTicketNumber = lastSoilTicketNumber;
	}

	public long getLastStatementNumber()
	{
		return lastStatementNumber;
	}

	public void setLastStatementNumber(long lastStatementNumber)
	{
		// Any long is stored; 9,223,372,036,854,775,807 is the largest, and adding 1 to it in
		// caller code wraps to the most negative long.
		this.lastStatementNumber = lastStatementNumber;
	}

	public long getLastWebOrderNumber()
	{
		return lastWebOrderNumber;
	}

	public void setLastWebOrderNumber(long lastWebOrderNumber)
	{
		this.lastWebOrderNumber = lastWebOrderNumber;
	}

	public long getLastWeighingTicketNumber()
	{
		return lastWeighingTicketNumber;
	}

	public void setLastWeighingTicketNumber(long lastWeighingTicketNumber)
	{
		this.lastWeighingTicketNumber = lastWeighingTicketNumber;
	}

	public long getLastWorkOrderNumber()
	{
		return lastWorkOrderNumber;
	}

	public void setLastWorkOrderNumber(long lastWorkOrderNumber)
	{
		this.lastWorkOrderNumber = lastWorkOrderNumber;
	}

	public long getLastWorkOrderReferenceNumber()
	{
		return lastWorkOrderReferenceNumber;
	}

	public void setLastWorkOrderReferenceNumber(long lastWorkOrderReferenceNumber)
	{
		this.lastWorkOrderReferenceNumber = lastWorkOrderReferenceNumber;
	}

	public LegalEntity getLegalEntity()
	{
		return legalEntity;
	}

	public void setLegalEntity(LegalEntity legalEntity)
	{
		this.legalEntity = legalEntity;
	}

	public long getMerchantId()
	{
		return merchantId;
	}

	public void setMerchantId(long merchantId)
	{
		this.merchantId = merchantId;
	}

	public String getNextCleanRoomBatchNumber()
	{
		// Returns null until setNextCleanRoomBatchNumber runs, since the field has no initial
		// value.
		return nextCleanRoomBatchNumber;
	}

	public void setNextCleanRoomBatchNumber(String nextCleanRoomBatchNumber)
	{
		this.nextCleanRoomBatchNumber = nextCleanRoomBatchNumber;
	}

	public String getNextClientDelNoteNumber()
	{
		return nextClientDelNoteNumber;
	}

	public void setNextClientDelNoteNumber(String nextClientDelNoteNumber)
	{
		this.nextClientDelNoteNumber = nextClientDelNoteNumber;
	}

	public String getNextClientInvoiceNumber()
	{
		return nextClientInvoiceNumber;
	}

	public void setNextClientInvoiceNumber(String nextClientInvoiceNumber)
	{
		this.nextClientInvoiceNumber = nextClientInvoiceNumber;
	}

	public String getNextConsignmentNoteNumber()
	{
		return nextConsignmentNoteNumber;
	}

	public void setNextConsignmentNoteNumber(String nextConsignmentNoteNumber)
	{
		this.nextConsignmentNoteNumber = nextConsignmentNoteNumber;
	}

	public String getNextContactMgrNumber()
	{
		return nextContactMgrNumber;
	}

	public void setNextContactMgrNumber(String nextContactMgrNumber)
	{
		this.nextContactMgrNumber = nextContactMgrNumber;
	}

	public String getNextExtInvoicesNumber()
	{
		return nextExtInvoicesNumber;
	}

	public void setNextExtInvoicesNumber(String nextExtInvoicesNumber)
	{
		this.nextExtInvoicesNumber = nextExtInvoicesNumber;
	}

	public String getNextInvoiceNumber()
	{
		return nextInvoiceNumber;
	}

	public void setNextInvoiceNumber(String nextInvoiceNumber)
	{
		// Overwrites the text as given; it is not compared with lastInvoiceNumber or
		// invoiceNumberPrefix.
		this.nextInvoiceNumber = nextInvoiceNumber;
	}

	public String getNextPackNoteNumber()
	{
		return nextPackNoteNumber;
	}

	public void setNextPackNoteNumber(String nextPackNoteNumber)
	{
		this.nextPackNoteNumber = nextPackNoteNumber;
	}

	public String getNextPickListNumber()
	{
		return nextPickListNumber;
	}

	public void setNextPickListNumber(String nextPickListNumber)
	{
		this.nextPickListNumber = nextPickListNumber;
	}

	public String getNextPurchaseOrderNumber()
	{
		return nextPurchaseOrderNumber;
	}

	public void setNextPurchaseOrderNumber(String nextPurchaseOrderNumber)
	{
		this.nextPurchaseOrderNumber = nextPurchaseOrderNumber;
	}

	public String getNextRemitBatchNumber()
	{
		return nextRemitBatchNumber;
	}

	public void setNextRemitBatchNumber(String nextRemitBatchNumber)
	{
		this.nextRemitBatchNumber = nextRemitBatchNumber;
	}

	public String getNextShipmentListInvoicesNumber()
	{
		return nextShipmentListInvoicesNumber;
	}

	public void setNextShipmentListInvoicesNumber(String nextShipmentListInvoicesNumber)
	{
		this.nextShipmentListInvoicesNumber = nextShipmentListInvoicesNumber;
	}

	public String getNextSoilTicketNumber()
	{
		return nextSoilTicketNumber;
	}

	public void setNextSoilTicketNumber(String nextSoilTicketNumber)
	{
		this.nextSoilTicketNumber = nextSoilTicketNumber;
	}

	public String getNextStatementNumber()
	{
		return nextStatementNumber;
	}

	public void setNextStatementNumber(String nextStatementNumber)
	{
		this.nextStatementNumber = nextStatementNumber;
	}

	public String getNextWebOrderNumber()
	{
		return nextWebOrderNumber;
	}

	public void setNextWebOrderNumber(String nextWebOrderNumber)
	{
		this.nextWebOrderNumber = nextWebOrderNumber;
	}

	public String getNextWeighingTicketNumber()
	{
		return nextWeighingTicketNumber;
	}

	public void setNextWeighingTicketNumber(String nextWeighingTicketNumber)
	{
		this.nextWeighingTicketNumber = nextWeighingTicketNumber;
	}

	public String getNextWorkOrderNumber()
	{
		return nextWorkOrderNumber;
	}

	public void setNextWorkOrderNumber(String nextWorkOrderNumber)
	{
		this.nextWorkOrderNumber = nextWorkOrderNumber;
	}

	public String getNextWorkOrderReferenceNumber()
	{
		return nextWorkOrderReferenceNumber;
	}

	public void setNextWorkOrderReferenceNumber(String nextWorkOrderReferenceNumber)
	{
		this.nextWorkOrderReferenceNumber = nextWorkOrderReferenceNumber;
	}

	/**
	 * Returns a bare id; resolving it to a record is left to the caller.
	 */
	public long getORContentsReasonID()
	{
		return oRContentsReasonID;
	}

	/**
	 * Accepts any long, including 0 and negative values, without checking that a record with that
	 * id exists.
	 */
	public void setORContentsReasonID(long oRContentsReasonID)
	{
		this.oRContentsReasonID = oRContentsReasonID;
	}

	public String getOldPassword()
	{
		return oldPassword;
	}

	public void setOldPassword(String oldPassword)
	{
		this.oldPassword = oldPassword;
	}

	public PlantDepartment getOrPlantDepartment()
	{
		return orPlantDepartment;
	}

	public void setOrPlantDepartment(PlantDepartment orPlantDepartment)
	{
		this.orPlantDepartment = orPlantDepartment;
	}

	public LabelLayout getOrProductionLabelLayout()
	{
		return orProductionLabelLayout;
	}

	public void setOrProductionLabelLayout(LabelLayout orProductionLabelLayout)
	{
		this.orProductionLabelLayout = orProductionLabelLayout;
	}

	public double getPackNoteFreeGap()
	{
		return packNoteFreeGap;
	}

	public void setPackNoteFreeGap(double packNoteFreeGap)
	{
		this.packNoteFreeGap = packNoteFreeGap;
	}

	public byte getPackNoteNumberLength()
	{
		return packNoteNumberLength;
	}

	public void setPackNoteNumberLength(byte packNoteNumberLength)
	{
		this.packNoteNumberLength = packNoteNumberLength;
	}

	public String getPackNoteNumberPrefix()
	{
		return packNoteNumberPrefix;
	}

	public void setPackNoteNumberPrefix(String packNoteNumberPrefix)
	{
		this.packNoteNumberPrefix = packNoteNumberPrefix;
	}

	public Timestamp getPasswordTimestamp()
	{
		return passwordTimestamp;
	}

	public void setPasswordTimestamp(Timestamp passwordTimestamp)
	{
		this.passwordTimestamp = passwordTimestamp;
	}

	public double getPickListFreeGap()
	{
		return pickListFreeGap;
	}

	public void setPickListFreeGap(double pickListFreeGap)
	{
		this.pickListFreeGap = pickListFreeGap;
	}

	public byte getPickListNumberLength()
	{
		return pickListNumberLength;
	}

	public void setPickListNumberLength(byte pickListNumberLength)
	{
		this.pickListNumberLength = pickListNumberLength;
	}

	public String getPickListNumberPrefix()
	{
		return pickListNumberPrefix;
	}

	public void setPickListNumberPrefix(String pickListNumberPrefix)
	{
		this.pickListNumberPrefix = pickListNumberPrefix;
	}

	public Plant getPlant()
	{
		return plant;
	}

	/**
	 * Replaces the plant link only; division and region keep their current values.
	 */
	public void setPlant(Plant plant)
	{
		this.plant = plant;
	}

	public String getProteusLaundryCode()
	{
		return proteusLaundryCode;
	}

	public void setProteusLaundryCode(String proteusLaundryCode)
	{
		this.proteusLaundryCode = proteusLaundryCode;
	}

	public double getPurchaseOrderFreeGap()
	{
		return purchaseOrderFreeGap;
	}

	public void setPurchaseOrderFreeGap(double purchaseOrderFreeGap)
	{
		this.purchaseOrderFreeGap = purchaseOrderFreeGap;
	}

	public byte getPurchaseOrderNumberLength()
	{
		return purchaseOrderNumberLength;
	}

	public void setPurchaseOrderNumberLength(byte purchaseOrderNumberLength)
	{
		this.purchaseOrderNumberLength = purchaseOrderNumberLength;
	}

	public String getPurchaseOrderNumberPrefix()
	{
		return purchaseOrderNumberPrefix;
	}

	public void setPurchaseOrderNumberPrefix(String purchaseOrderNumberPrefix)
	{
		this.purchaseOrderNumberPrefix = purchaseOrderNumberPrefix;
	}

	public String getRecipientEmailAddressFailed()
	{
		return recipientEmailAddressFailed;
	}

	public void setRecipientEmailAddressFailed(String recipientEmailAddressFailed)
	{
		this.recipientEmailAddressFailed = recipientEmailAddressFailed;
	}

	public String getRecipientEmailAddressNoErros()
	{
		return recipientEmailAddressNoErros;
	}

	public void setRecipientEmailAddressNoErros(String recipientEmailAddressNoErros)
	{
		this.recipientEmailAddressNoErros = recipientEmailAddressNoErros;
	}

	public Region getRegion()
	{
		return region;
	}

	public void setRegion(Region region)
	{
		this.region = region;
	}

	public double getRemitBatchFreeGap()
	{
		return remitBatchFreeGap;
	}

	public void setRemitBatchFreeGap(double remitBatchFreeGap)
	{
		this.remitBatchFreeGap = remitBatchFreeGap;
	}

	public byte getRemitBatchNumberLength()
	{
		return remitBatchNumberLength;
	}

	public void setRemitBatchNumberLength(byte remitBatchNumberLength)
	{
		this.remitBatchNumberLength = remitBatchNumberLength;
	}

	public String getRemitBatchNumberPrefix()
	{
		return remitBatchNumberPrefix;
	}

	public void setRemitBatchNumberPrefix(String remitBatchNumberPrefix)
	{
		this.remitBatchNumberPrefix = remitBatchNumberPrefix;
	}

	public String getSendingEmailAddress()
	{
		return sendingEmailAddress;
	}

	public void setSendingEmailAddress(String sendingEmailAddress)
	{
		this.sendingEmailAddress = sendingEmailAddress;
	}

	/**
	 * Returns the stored String as is; nothing here encodes or masks it.
	 */
	public String getSftpPassword()
	{
		return sftpPassword;
	}

	public void setSftpPassword(String sftpPassword)
	{
		this.sftpPassword = sftpPassword;
	}

	public String getSftpPrimaryAddress()
	{
		return sftpPrimaryAddress;
	}

	public void setSftpPrimaryAddress(String sftpPrimaryAddress)
	{
		this.sftpPrimaryAddress = sftpPrimaryAddress;
	}

	public String getSftpSecundaryAddress()
	{
		return sftpSecundaryAddress;
	}

	public void setSftpSecundaryAddress(String sftpSecundaryAddress)
	{
		this.sftpSecundaryAddress = sftpSecundaryAddress;
	}

	public String getSftpUsername()
	{
		return sftpUsername;
	}

	public void setSftpUsername(String sftpUsername)
	{
		this.sftpUsername = sftpUsername;
	}

	public double getShipmentListFreeGap()
	{
		return shipmentListFreeGap;
	}

	public void setShipmentListFreeGap(double shipmentListFreeGap)
	{
		this.shipmentListFreeGap = shipmentListFreeGap;
	}

	public byte getShipmentListNumberLength()
	{
		return shipmentListNumberLength;
	}

	public void setShipmentListNumberLength(byte shipmentListNumberLength)
	{
		this.shipmentListNumberLength = shipmentListNumberLength;
	}

	public String getShipmentListNumberPrefix()
	{
		return shipmentListNumberPrefix;
	}

	public void setShipmentListNumberPrefix(String shipmentListNumberPrefix)
	{
		this.shipmentListNumberPrefix = shipmentListNumberPrefix;
	}

	public double getSoilTicketFreeGap()
	{
		return soilTicketFreeGap;
	}

	public void setSoilTicketFreeGap(double soilTicketFreeGap)
	{
		this.soilTicketFreeGap = soilTicketFreeGap;
	}

	public byte getSoilTicketNumberLength()
	{
		return soilTicketNumberLength;
	}

	public void setSoilTicketNumberLength(byte soilTicketNumberLength)
	{
		this.soilTicketNumberLength = soilTicketNumberLength;
	}

	public String getSoilTicketNumberPrefix()
	{
		return soilTicketNumberPrefix;
	}

	public void setSoilTicketNumberPrefix(String soilTicketNumberPrefix)
	{
		this.soilTicketNumberPrefix = soilTicketNumberPrefix;
	}

	public double getStatementFreeGap()
	{
		return statementFreeGap;
	}

	public void setStatementFreeGap(double statementFreeGap)
	{
		this.statementFreeGap = statementFreeGap;
	}

	public byte getStatementNumberLength()
	{
		return statementNumberLength;
	}

	public void setStatementNumberLength(byte statementNumberLength)
	{
		this.statementNumberLength = statementNumberLength;
	}

	public String getStatementNumberPrefix()
	{
		return statementNumberPrefix;
	}

	public void setStatementNumberPrefix(String statementNumberPrefix)
	{
		this.statementNumberPrefix = statementNumberPrefix;
	}

	public String getStatusBarColor()
	{
		return statusBarColor;
	}

	public void setStatusBarColor(String statusBarColor)
	{
		this.statusBarColor = statusBarColor;
	}

	public String getVatNumber()
	{
		return vatNumber;
	}

	public void setVatNumber(String vatNumber)
	{
		this.vatNumber = vatNumber;
	}

	public double getWebOrderFreeGap()
	{
		return webOrderFreeGap;
	}

	public void setWebOrderFreeGap(double webOrderFreeGap)
	{
		this.webOrderFreeGap = webOrderFreeGap;
	}

	public byte getWebOrderNumberLength()
	{
		return webOrderNumberLength;
	}

	public void setWebOrderNumberLength(byte webOrderNumberLength)
	{
		this.webOrderNumberLength = webOrderNumberLength;
	}

	public String getWebOrderNumberPrefix()
	{
		return webOrderNumberPrefix;
	}

	public void setWebOrderNumberPrefix(String webOrderNumberPrefix)
	{
		this.webOrderNumberPrefix = webOrderNumberPrefix;
	}

	public double getWeighingTicketFreeGap()
	{
		return weighingTicketFreeGap;
	}

	public void setWeighingTicketFreeGap(double weighingTicketFreeGap)
	{
		this.weighingTicketFreeGap = weighingTicketFreeGap;
	}

	public byte getWeighingTicketNumberLength()
	{
		return weighingTicketNumberLength;
	}

	public void setWeighingTicketNumberLength(byte weighingTicketNumberLength)
	{
		this.weighingTicketNumberLength = weighingTicketNumberLength;
	}

	public String getWeighingTicketNumberPrefix()
	{
		return weighingTicketNumberPrefix;
	}

	public void setWeighingTicketNumberPrefix(String weighingTicketNumberPrefix)
	{
		this.weighingTicketNumberPrefix = weighingTicketNumberPrefix;
	}

	public double getWorkOrderFreeGap()
	{
		return workOrderFreeGap;
	}

	/**
	 * A double, so NaN or negative values are stored as given; no bound is applied here.
	 */
	public void setWorkOrderFreeGap(double workOrderFreeGap)
	{
		this.workOrderFreeGap = workOrderFreeGap;
	}

	public byte getWorkOrderNumberLength()
	{
		return workOrderNumberLength;
	}

	public void setWorkOrderNumberLength(byte workOrderNumberLength)
	{
		this.workOrderNumberLength = workOrderNumberLength;
	}

	public String getWorkOrderNumberPrefix()
	{
		return workOrderNumberPrefix;
	}

	public void setWorkOrderNumberPrefix(String workOrderNumberPrefix)
	{
		this.workOrderNumberPrefix = workOrderNumberPrefix;
	}

	public double getWorkOrderReferenceFreeGap()
	{
		return workOrderReferenceFreeGap;
	}

	public void setWorkOrderReferenceFreeGap(double workOrderReferenceFreeGap)
	{
		this.workOrderReferenceFreeGap = workOrderReferenceFreeGap;
	}

	public byte getWorkOrderReferenceLength()
	{
		return workOrderReferenceLength;
	}

	public void setWorkOrderReferenceLength(byte workOrderReferenceLength)
	{
		this.workOrderReferenceLength = workOrderReferenceLength;
	}

	public String getWorkOrderReferencePrefix()
	{
		return workOrderReferencePrefix;
	}

	public void setWorkOrderReferencePrefix(String workOrderReferencePrefix)
	{
		this.workOrderReferencePrefix = workOrderReferencePrefix;
	}

	public String getZipPassword()
	{
		return zipPassword;
	}

	public void setZipPassword(String zipPassword)
	{
		this.zipPassword = zipPassword;
	}

	public boolean isOrServicingBU()
	{
		return orServicingBU;
	}

	/**
	 * Takes a primitive boolean, so null cannot be passed and the flag is always either true or
	 * false.
	 */
	public void setOrServicingBU(boolean orServicingBU)
	{
		this.orServicingBU = orServicingBU;
	}
}
