package obvatia.bl.applicationaccess;

import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.scan.SpecialScan;

import obvatia.bl.DescriptionObject;

public class Workstation extends DescriptionObject {

	private static final long serialVersionUID = 1L;

	public Workstation() {
		super();
	}

	public Workstation(long id) {
		this();
		setID(id);
	}

	private BusinessUnit businessUnit;
	private String code;
	private SpecialScan lastUsedSpecialScan;
	private String ipAddress;
	private int portNumber;
	private Object outscanORPacks;
	private Object addOutscans;
	private Object outscanPoolItems;
	private boolean delNoteRecordWeight;
	private PlantDepartment plantDepartment;
	private boolean confirmMultiReadScans;
	private int minimumTimeStableTagCount;
	private long tagValidationInterval;
	private int tagValidationMaxBatchSize;
	private int multiReadOperationMode;
	private boolean multiReadScannerAttached;
	private Object socketProtocol;
	private boolean hfReaderConfiguration;
	private int digitalOutputCardNumber;
	private Object digitalOutputNumberOfCards;
	private int digitalOutputPortNumber;
	private int digitalOutputChannelNumber;
	private Object cgpDistrict;
	private Object timezone;
	private Object printOrderForm;
	private boolean allowScanContainers;
	private Object delNotePrintAndProcessing;
	private boolean delNoteAllowAllProducts;
	private int delNoteAllowAddProducts;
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

	public Object getOutscanORPacks() {
		return outscanORPacks;
	}

	public void setOutscanORPacks(Object outscanORPacks) {
		this.outscanORPacks = outscanORPacks;
	}

	public Object getAddOutscans() {
		return addOutscans;
	}

	public void setAddOutscans(Object addOutscans) {
		this.addOutscans = addOutscans;
	}

	public Object getOutscanPoolItems() {
		return outscanPoolItems;
	}

	public void setOutscanPoolItems(Object outscanPoolItems) {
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

	public Object getSocketProtocol() {
		return socketProtocol;
	}

	public void setSocketProtocol(Object socketProtocol) {
		this.socketProtocol = socketProtocol;
	}

	public boolean getHfReaderConfiguration() {
		return hfReaderConfiguration;
	}

	public void setHfReaderConfiguration(boolean hfReaderConfiguration) {
		this.hfReaderConfiguration = hfReaderConfiguration;
	}

	public int getDigitalOutputCardNumber() {
		return digitalOutputCardNumber;
	}

	public void setDigitalOutputCardNumber(int digitalOutputCardNumber) {
		this.digitalOutputCardNumber = digitalOutputCardNumber;
	}

	public Object getDigitalOutputNumberOfCards() {
		return digitalOutputNumberOfCards;
	}

	public void setDigitalOutputNumberOfCards(Object digitalOutputNumberOfCards) {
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

	public Object getCgpDistrict() {
		return cgpDistrict;
	}

	public void setCgpDistrict(Object cgpDistrict) {
		this.cgpDistrict = cgpDistrict;
	}

	public Object getTimezone() {
		return timezone;
	}

	public void setTimezone(Object timezone) {
		this.timezone = timezone;
	}

	public Object getPrintOrderForm() {
		return printOrderForm;
	}

	public void setPrintOrderForm(Object printOrderForm) {
		this.printOrderForm = printOrderForm;
	}

	public boolean isAllowScanContainers() {
		return allowScanContainers;
	}

	public void setAllowScanContainers(boolean allowScanContainers) {
		this.allowScanContainers = allowScanContainers;
	}

	public Object getDelNotePrintAndProcessing() {
		return delNotePrintAndProcessing;
	}

	public void setDelNotePrintAndProcessing(Object delNotePrintAndProcessing) {
		this.delNotePrintAndProcessing = delNotePrintAndProcessing;
	}

	public boolean isDelNoteAllowAllProducts() {
		return delNoteAllowAllProducts;
	}

	public void setDelNoteAllowAllProducts(boolean delNoteAllowAllProducts) {
		this.delNoteAllowAllProducts = delNoteAllowAllProducts;
	}

	public void setDelNoteAllowAddProducts(int delNoteAllowAddProducts) {
		this.delNoteAllowAddProducts = delNoteAllowAddProducts;
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

}
