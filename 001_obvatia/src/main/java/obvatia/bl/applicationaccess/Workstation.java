/*
 * Holds the stored settings of one workstation as a persistent, described object. It links the
 * workstation to its business unit, plant, department, HF reader configuration and last used
 * special scan, and keeps network, digital-output, sorting, scanning, printing and delivery-note
 * options. Every accessor reads or writes a single field with no check, so the ranges and meanings
 * of the many int codes are not enforced anywhere in this class. Unset fields keep Java defaults
 * (0, false, null), except code and delNoteAllowAddProducts, which start non-null. Two getter and
 * setter pairs share ipAddress, so either spelling changes the same value.
 */
package obvatia.bl.applicationaccess;

import java.util.ArrayList;

import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.scan.SpecialScan;
import obvatia.bl.uhf.HFReaderConfiguration;

import obvatia.bl.PersistentObjectDesc;

public class Workstation extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	public Workstation() {
		super();
	}

	/**
	 * Runs the no-argument constructor first, so any setup done there also applies, then assigns
	 * the id through setID; the order matters because the id is set last.
	 */
	public Workstation(long id) {
		this();
		setID(id);
	}

	private BusinessUnit businessUnit;
	/**
	 * Starts as an empty string rather than null, so getCode returns a non-null value on a new
	 * workstation until setCode is given null.
	 */
	private String code = "";
	/**
	 * Reference to a SpecialScan object; it is null on a new workstation, and replacing it through
	 * the setter only swaps the reference, leaving the previous object untouched.
	 */
	private SpecialScan lastUsedSpecialScan;
	/**
	 * Network endpoint for the workstation, shared by getIPAddress/setIPAddress and
	 * getIpAddress/setIpAddress. The string is stored as given, with no format check, and starts
	 * null.
	 */
	private String ipAddress;
	/**
	 * Plain int defaulting to 0 and not range-checked, so a value outside 0 to 65535 is stored
	 * unchanged and only fails where a socket is opened with it.
	 */
	private int portNumber;
	/**
	 * These three outscan settings are plain ints defaulting to 0. No bounds are enforced, so
	 * negative values are stored as given.
	 */
	private int outscanORPacks;
	private int addOutscans;
	private int outscanPoolItems;
	private boolean delNoteRecordWeight;
	private PlantDepartment plantDepartment;
	private boolean confirmMultiReadScans;
	/**
	 * The stable-tag count and batch size are ints while the validation interval is a long. All
	 * three default to 0 and are stored without checks, so a 0 batch size or interval reaches
	 * whatever code reads it.
	 */
	private int minimumTimeStableTagCount;
	private long tagValidationInterval;
	private int tagValidationMaxBatchSize;
	/**
	 * An int code with no constants defined in this class, so the allowed values are a convention
	 * between the code that writes and the code that reads it.
	 */
	private int multiReadOperationMode;
	private boolean multiReadScannerAttached;
	/**
	 * Another int code with no named values here; it defaults to 0 on a new workstation.
	 */
	private int socketProtocol;
	/**
	 * Reference to an HFReaderConfiguration object, null until set. The setter shares the caller's
	 * object, so later changes made to it are visible through this workstation.
	 */
	private HFReaderConfiguration hfReaderConfiguration;
	/**
	 * Four independent ints that describe a digital output location. Nothing relates the card
	 * number to the number of cards, so a card number of 5 with a card count of 2 is accepted as
	 * is.
	 */
	private int digitalOutputCardNumber;
	private int digitalOutputNumberOfCards;
	private int digitalOutputPortNumber;
	private int digitalOutputChannelNumber;
	/**
	 * Typed as the general PersistentObjectDesc rather than a specific class, so any described
	 * persistent object can be stored here. Code that reads it must cast to use anything beyond
	 * that base type.
	 */
	private PersistentObjectDesc cgpDistrict;
	/**
	 * Stored as free text and never parsed here, so an unknown zone id is only detected by the
	 * code that interprets it.
	 */
	private String timezone;
	/**
	 * Print and delivery-note processing settings held as int codes, not booleans, so more than
	 * two states can be stored. A new workstation reads 0 for each.
	 */
	private int printOrderForm;
	private boolean allowScanContainers;
	private int delNotePrintAndProcessing;
	private boolean delNoteAllowAllProducts;
	// 0 for a new workstation, as a row without a value reads back
	private Integer delNoteAllowAddProducts = 0;
	private Plant plant;

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public SpecialScan getLastUsedSpecialScan() {
		return lastUsedSpecialScan;
	}

	public void setLastUsedSpecialScan(SpecialScan lastUsedSpecialScan) {
		this.lastUsedSpecialScan = lastUsedSpecialScan;
	}

	public String getIPAddress() {
		return ipAddress;
	}

	public void setIPAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public int getPortNumber() {
		return portNumber;
	}

	public void setPortNumber(int portNumber) {
		this.portNumber = portNumber;
	}

	public int getOutscanORPacks() {
		return outscanORPacks;
	}

	public void setOutscanORPacks(int outscanORPacks) {
		this.outscanORPacks = outscanORPacks;
	}

	public int getAddOutscans() {
		return addOutscans;
	}

	public void setAddOutscans(int addOutscans) {
		this.addOutscans = addOutscans;
	}

	public int getOutscanPoolItems() {
		return outscanPoolItems;
	}

	public void setOutscanPoolItems(int outscanPoolItems) {
		this.outscanPoolItems = outscanPoolItems;
	}

	public boolean isDelNoteRecordWeight() {
		return delNoteRecordWeight;
	}

	public void setDelNoteRecordWeight(boolean delNoteRecordWeight) {
		this.delNoteRecordWeight = delNoteRecordWeight;
	}

	public PlantDepartment getPlantDepartment() {
		return plantDepartment;
	}

	public void setPlantDepartment(PlantDepartment plantDepartment) {
		this.plantDepartment = plantDepartment;
	}

	public boolean isConfirmMultiReadScans() {
		return confirmMultiReadScans;
	}

	public void setConfirmMultiReadScans(boolean confirmMultiReadScans) {
		this.confirmMultiReadScans = confirmMultiReadScans;
	}

	public int getMinimumTimeStableTagCount() {
		return minimumTimeStableTagCount;
	}

	public void setMinimumTimeStableTagCount(int minimumTimeStableTagCount) {
		this.minimumTimeStableTagCount = minimumTimeStableTagCount;
	}

	public long getTagValidationInterval() {
		return tagValidationInterval;
	}

	public void setTagValidationInterval(long tagValidationInterval) {
		this.tagValidationInterval = tagValidationInterval;
	}

	public int getTagValidationMaxBatchSize() {
		return tagValidationMaxBatchSize;
	}

	public void setTagValidationMaxBatchSize(int tagValidationMaxBatchSize) {
		this.tagValidationMaxBatchSize = tagValidationMaxBatchSize;
	}

	public int getMultiReadOperationMode() {
		return multiReadOperationMode;
	}

	public void setMultiReadOperationMode(int multiReadOperationMode) {
		this.multiReadOperationMode = multiReadOperationMode;
	}

	public boolean isMultiReadScannerAttached() {
		return multiReadScannerAttached;
	}

	public void setMultiReadScannerAttached(boolean multiReadScannerAttached) {
		this.multiReadScannerAttached = multiReadScannerAttached;
	}

	public int getSocketProtocol() {
		return socketProtocol;
	}

	public void setSocketProtocol(int socketProtocol) {
		this.socketProtocol = socketProtocol;
	}

	public HFReaderConfiguration getHfReaderConfiguration() {
		return hfReaderConfiguration;
	}

	public void setHfReaderConfiguration(HFReaderConfiguration hfReaderConfiguration) {
		this.hfReaderConfiguration = hfReaderConfiguration;
	}

	public int getDigitalOutputCardNumber() {
		return digitalOutputCardNumber;
	}

	public void setDigitalOutputCardNumber(int digitalOutputCardNumber) {
		this.digitalOutputCardNumber = digitalOutputCardNumber;
	}

	public int getDigitalOutputNumberOfCards() {
		return digitalOutputNumberOfCards;
	}

	public void setDigitalOutputNumberOfCards(int digitalOutputNumberOfCards) {
		this.digitalOutputNumberOfCards = digitalOutputNumberOfCards;
	}

	public int getDigitalOutputPortNumber() {
		return digitalOutputPortNumber;
	}

	public void setDigitalOutputPortNumber(int digitalOutputPortNumber) {
		this.digitalOutputPortNumber = digitalOutputPortNumber;
	}

	public int getDigitalOutputChannelNumber() {
		return digitalOutputChannelNumber;
	}

	public void setDigitalOutputChannelNumber(int digitalOutputChannelNumber) {
		this.digitalOutputChannelNumber = digitalOutputChannelNumber;
	}

	public PersistentObjectDesc getCgpDistrict() {
		return cgpDistrict;
	}

	public void setCgpDistrict(PersistentObjectDesc cgpDistrict) {
		this.cgpDistrict = cgpDistrict;
	}

	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	public int getPrintOrderForm() {
		return printOrderForm;
	}

	public void setPrintOrderForm(int printOrderForm) {
		this.printOrderForm = printOrderForm;
	}

	public boolean isAllowScanContainers() {
		return allowScanContainers;
	}

	public void setAllowScanContainers(boolean allowScanContainers) {
		this.allowScanContainers = allowScanContainers;
	}

	public int getDelNotePrintAndProcessing() {
		return delNotePrintAndProcessing;
	}

	public void setDelNotePrintAndProcessing(int delNotePrintAndProcessing) {
		this.delNotePrintAndProcessing = delNotePrintAndProcessing;
	}

	public boolean isDelNoteAllowAllProducts() {
		return delNoteAllowAllProducts;
	}

	public void setDelNoteAllowAllProducts(boolean delNoteAllowAllProducts) {
		this.delNoteAllowAllProducts = delNoteAllowAllProducts;
	}

	/**
	 * Takes an int, which is autoboxed into the Integer field, so this setter can never make the
	 * field null.
	 */
	public void setDelNoteAllowAddProducts(int delNoteAllowAddProducts) {
		this.delNoteAllowAddProducts = delNoteAllowAddProducts;
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	/**
	 * Declared after the accessors of the first field group but treated the same way: false on a
	 * new workstation and written only through its setter.
	 */
	private boolean delNoteAddFromDelStd;

	public boolean isDelNoteAddFromDelStd() {
		return delNoteAddFromDelStd;
	}

	public void setDelNoteAddFromDelStd(boolean delNoteAddFromDelStd) {
		this.delNoteAddFromDelStd = delNoteAddFromDelStd;
	}


	/**
	 * Second accessor pair for the same ipAddress field, identical in effect to getIPAddress and
	 * setIPAddress. A value written through either pair is read back through both.
	 */
	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	/**
	 * Returns the boxed field, which is 0 on a new object and changed here only through the int
	 * setter. Through the shown code it therefore never returns null, and unboxing it into an int
	 * does not throw.
	 */
	public Integer getDelNoteAllowAddProducts() {
		return delNoteAllowAddProducts;
	}

	/**
	 * Held as an int, unlike the boolean delivery-note flags around it, so it can carry more than
	 * two values; it starts at 0.
	 */
	private int delNoteAllPlantDepartments;
	private boolean printCrSticker;
	/**
	 * Raw ArrayList with no element type, so any objects can be stored and readers must cast. It
	 * is null until set, unlike the lists in ARTransaction, which start empty.
	 */
	private ArrayList workstationLabelPrinters;
	private boolean createDelScanAtInscan;
	/** Delivery notes of this workstation count the circulating inventories. */
	private boolean delCirculatingInventories;

	public int getDelNoteAllPlantDepartments() {
		return delNoteAllPlantDepartments;
	}

	public void setDelNoteAllPlantDepartments(int delNoteAllPlantDepartments) {
		this.delNoteAllPlantDepartments = delNoteAllPlantDepartments;
	}

	public boolean isPrintCrSticker() {
		return printCrSticker;
	}

	public void setPrintCrSticker(boolean printCrSticker) {
		this.printCrSticker = printCrSticker;
	}

	/**
	 * Returns the stored list itself, not a copy, so a caller that adds or removes elements
	 * changes this workstation's state directly.
	 */
	public ArrayList getWorkstationLabelPrinters() {
		return workstationLabelPrinters;
	}

	/**
	 * Keeps the caller's list rather than copying it, so later changes the caller makes to that
	 * list show through the getter. Passing null makes the getter return null.
	 */
	public void setWorkstationLabelPrinters(ArrayList workstationLabelPrinters) {
		this.workstationLabelPrinters = workstationLabelPrinters;
	}

	public boolean isCreateDelScanAtInscan() {
		return createDelScanAtInscan;
	}

	public void setCreateDelScanAtInscan(boolean createDelScanAtInscan) {
		this.createDelScanAtInscan = createDelScanAtInscan;
	}

	public boolean isDelCirculatingInventories() {
		return delCirculatingInventories;
	}

	public void setDelCirculatingInventories(boolean delCirculatingInventories) {
		this.delCirculatingInventories = delCirculatingInventories;
	}

	private boolean touchScreenConnected;
	/**
	 * Typed as Object, so any value is accepted. Readers must cast, and a value of the wrong type
	 * fails only at that cast, not when it is stored.
	 */
	private Object reportServerCluster;
	private boolean startClientMaximized;
	private boolean confirmClosingClient;
	private boolean weightSoil;
	private int closeBatch;
	private int printSortList;
	private int printClientDeliveryNote;
	private int printCompiledDelList;
	private int printCustomerSticker;
	/**
	 * Holds a sorting station id as a long rather than an object reference, so a workstation
	 * without one reads 0, not null.
	 */
	private long ltxSortingStationID;
	private boolean keyboardScannerAttached;
	/**
	 * Raw list that, like workstationLabelPrinters, starts null and is shared with the caller
	 * rather than copied by its setter.
	 */
	private ArrayList comportConfigurations;
	/**
	 * These three settings are boxed Integers, unlike the int fields elsewhere, so each can be
	 * null, which is also their initial value. Unboxing a null one into an int throws
	 * NullPointerException, so readers must check for null first.
	 */
	private Integer rsSortingErrorBoxNumber;
	/**
	 * A separate address from ipAddress; changing one never changes the other.
	 */
	private String rsSortingIPAddress;
	private Integer rsSortingPortNumber;
	private Integer rsSortingRackNumber;
	private boolean weightChangePast;
	/**
	 * Int code with default 0; no named values for it are defined in this class.
	 */
	private int garmentBatchScan;
	private boolean printContainerSticker;
	/**
	 * Delay stored as an int with no unit given or checked here. It defaults to 0 and negative
	 * values are stored as given.
	 */
	private int uhfClearScreenDelayTime;
	private boolean preferenceOpenLastUsed;
	private boolean automaticAddPrefix;
	/**
	 * Int code, not a boolean, starting at 0 like the other delivery-note int settings.
	 */
	private int delNoteHistoryConsult;
	private boolean delNoteAddForCounting;
	private boolean allowFreeOfChargeDeliv;
	private boolean delNoteReqEmployeeNumber;
	private boolean delNoteAllowDeliveryVariations;
	private boolean allowCopyDeliveryNote;
	private boolean finalizingPackingNotes;
	/**
	 * Int code with default 0 and no range check.
	 */
	private int putUpDocuments;

	public boolean isTouchScreenConnected() {
		return touchScreenConnected;
	}

	public void setTouchScreenConnected(boolean touchScreenConnected) {
		this.touchScreenConnected = touchScreenConnected;
	}

	public Object getReportServerCluster() {
		return reportServerCluster;
	}

	public void setReportServerCluster(Object reportServerCluster) {
		this.reportServerCluster = reportServerCluster;
	}

	public boolean isStartClientMaximized() {
		return startClientMaximized;
	}

	public void setStartClientMaximized(boolean startClientMaximized) {
		this.startClientMaximized = startClientMaximized;
	}

	public boolean isConfirmClosingClient() {
		return confirmClosingClient;
	}

	public void setConfirmClosingClient(boolean confirmClosingClient) {
		this.confirmClosingClient = confirmClosingClient;
	}

	public boolean isWeightSoil() {
		return weightSoil;
	}

	public void setWeightSoil(boolean weightSoil) {
		this.weightSoil = weightSoil;
	}

	public int getCloseBatch() {
		return closeBatch;
	}

	public void setCloseBatch(int closeBatch) {
		this.closeBatch = closeBatch;
	}

	public int getPrintSortList() {
		return printSortList;
	}

	public void setPrintSortList(int printSortList) {
		this.printSortList = printSortList;
	}

	public int getPrintClientDeliveryNote() {
		return printClientDeliveryNote;
	}

	public void setPrintClientDeliveryNote(int printClientDeliveryNote) {
		this.printClientDeliveryNote = printClientDeliveryNote;
	}

	public int getPrintCompiledDelList() {
		return printCompiledDelList;
	}

	public void setPrintCompiledDelList(int printCompiledDelList) {
		this.printCompiledDelList = printCompiledDelList;
	}

	public int getPrintCustomerSticker() {
		return printCustomerSticker;
	}

	public void setPrintCustomerSticker(int printCustomerSticker) {
		this.printCustomerSticker = printCustomerSticker;
	}

	public long getLtxSortingStationID() {
		return ltxSortingStationID;
	}

	public void setLtxSortingStationID(long ltxSortingStationID) {
		this.ltxSortingStationID = ltxSortingStationID;
	}

	public boolean isKeyboardScannerAttached() {
		return keyboardScannerAttached;
	}

	public void setKeyboardScannerAttached(boolean keyboardScannerAttached) {
		this.keyboardScannerAttached = keyboardScannerAttached;
	}

	public ArrayList getComportConfigurations() {
		return comportConfigurations;
	}

	public void setComportConfigurations(ArrayList comportConfigurations) {
		this.comportConfigurations = comportConfigurations;
	}

	public Integer getRsSortingErrorBoxNumber() {
		return rsSortingErrorBoxNumber;
	}

	public void setRsSortingErrorBoxNumber(Integer rsSortingErrorBoxNumber) {
		this.rsSortingErrorBoxNumber = rsSortingErrorBoxNumber;
	}

	public String getRsSortingIPAddress() {
		return rsSortingIPAddress;
	}

	public void setRsSortingIPAddress(String rsSortingIPAddress) {
		this.rsSortingIPAddress = rsSortingIPAddress;
	}

	public Integer getRsSortingPortNumber() {
		return rsSortingPortNumber;
	}

	public void setRsSortingPortNumber(Integer rsSortingPortNumber) {
		this.rsSortingPortNumber = rsSortingPortNumber;
	}

	public Integer getRsSortingRackNumber() {
		return rsSortingRackNumber;
	}

	public void setRsSortingRackNumber(Integer rsSortingRackNumber) {
		this.rsSortingRackNumber = rsSortingRackNumber;
	}

	public boolean isWeightChangePast() {
		return weightChangePast;
	}

	public void setWeightChangePast(boolean weightChangePast) {
		this.weightChangePast = weightChangePast;
	}

	public int getGarmentBatchScan() {
		return garmentBatchScan;
	}

	public void setGarmentBatchScan(int garmentBatchScan) {
		this.garmentBatchScan = garmentBatchScan;
	}

	public boolean isPrintContainerSticker() {
		return printContainerSticker;
	}

	public void setPrintContainerSticker(boolean printContainerSticker) {
		this.printContainerSticker = printContainerSticker;
	}

	public int getUhfClearScreenDelayTime() {
		return uhfClearScreenDelayTime;
	}

	public void setUhfClearScreenDelayTime(int uhfClearScreenDelayTime) {
		this.uhfClearScreenDelayTime = uhfClearScreenDelayTime;
	}

	public boolean isPreferenceOpenLastUsed() {
		return preferenceOpenLastUsed;
	}

	public void setPreferenceOpenLastUsed(boolean preferenceOpenLastUsed) {
		this.preferenceOpenLastUsed = preferenceOpenLastUsed;
	}

	public boolean isAutomaticAddPrefix() {
		return automaticAddPrefix;
	}

	public void setAutomaticAddPrefix(boolean automaticAddPrefix) {
		this.automaticAddPrefix = automaticAddPrefix;
	}

	public int getDelNoteHistoryConsult() {
		return delNoteHistoryConsult;
	}

	public void setDelNoteHistoryConsult(int delNoteHistoryConsult) {
		this.delNoteHistoryConsult = delNoteHistoryConsult;
	}

	public boolean isDelNoteAddForCounting() {
		return delNoteAddForCounting;
	}

	public void setDelNoteAddForCounting(boolean delNoteAddForCounting) {
		this.delNoteAddForCounting = delNoteAddForCounting;
	}

	public boolean isAllowFreeOfChargeDeliv() {
		return allowFreeOfChargeDeliv;
	}

	public void setAllowFreeOfChargeDeliv(boolean allowFreeOfChargeDeliv) {
		this.allowFreeOfChargeDeliv = allowFreeOfChargeDeliv;
	}

	public boolean isDelNoteReqEmployeeNumber() {
		return delNoteReqEmployeeNumber;
	}

	public void setDelNoteReqEmployeeNumber(boolean delNoteReqEmployeeNumber) {
		this.delNoteReqEmployeeNumber = delNoteReqEmployeeNumber;
	}

	public boolean isDelNoteAllowDeliveryVariations() {
		return delNoteAllowDeliveryVariations;
	}

	public void setDelNoteAllowDeliveryVariations(boolean delNoteAllowDeliveryVariations) {
		this.delNoteAllowDeliveryVariations = delNoteAllowDeliveryVariations;
	}

	public boolean isAllowCopyDeliveryNote() {
		return allowCopyDeliveryNote;
	}

	public void setAllowCopyDeliveryNote(boolean allowCopyDeliveryNote) {
		this.allowCopyDeliveryNote = allowCopyDeliveryNote;
	}

	/**
	 * Boolean getter named with the get prefix rather than is. Code that refers to this property
	 * by accessor name must use getFinalizingPackingNotes.
	 */
	public boolean getFinalizingPackingNotes() {
		return finalizingPackingNotes;
	}

	public void setFinalizingPackingNotes(boolean finalizingPackingNotes) {
		this.finalizingPackingNotes = finalizingPackingNotes;
	}

	public int getPutUpDocuments() {
		return putUpDocuments;
	}

	public void setPutUpDocuments(int putUpDocuments) {
		this.putUpDocuments = putUpDocuments;
	}

}
