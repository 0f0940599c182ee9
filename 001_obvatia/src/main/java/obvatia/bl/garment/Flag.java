/*
 * Holds the settings of one flag: code, colour, type, priority, sound, default reason code, sort
 * address, attached automatic flag and a flag options list. It also holds switches for export to
 * PDA and garment dispenser, delivery, the wash list, the completeness check and web use. Every
 * member is a plain field behind getters and setters, with no checks or derived values.
 * Descriptions come through PersistentObjectDesc.
 */
package obvatia.bl.garment;

import java.util.ArrayList;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.scan.AutomaticFlag;

/**
 * Flag, a persistent object of the garment area.
 */
public class Flag extends PersistentObjectDesc {

	/**
	 * Fixed at 1, so serialized flags stay readable across builds as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * A raw list, so the compiler checks no element type. The setter keeps the caller's list
	 * itself, so later changes to that list show here.
	 */
	private ArrayList allFlagOptions;
	private boolean assignFlagCancelScan;
	/**
	 * Null until set; holds the AutomaticFlag reference passed to the setter.
	 */
	private AutomaticFlag attachedAutoFlag;
	private boolean autoFlag;
	private boolean autoNotSelectableFlag;
	private String code;
	private String color;
	private ReasonCode defaultReasonCode;
	private String exportGDCode;
	private boolean exportToGarmentDispenser;
	private boolean exportToPDA;
	/**
	 * Stored as a short, so only -32768 to 32767 fit, and an int cast into it wraps around.
	 */
	private short flagType;
	private boolean hasSpecificPlantFlagOptionsForCurrentPlant;
	private boolean includeInCompletnessCheck;
	private boolean printOnWashList;
	/**
	 * A short as well, with the same range as flagType.
	 */
	private short priority;
	private boolean prohibitDelivery;
	private boolean recallItemsFromGD;
	private boolean showAlways;
	private String sortAddress;
	private Sound sound;
	private int transfer;
	private boolean useInWebApplication;

	/**
	 * Leaves every field at its Java default: null, false or 0.
	 */
	public Flag() {
		super();
	}

	/**
	 * Passes the id to PersistentObjectDesc; the fields keep their defaults.
	 */
	public Flag(long id) {
		super(id);
	}

	public void setAllFlagOptions(ArrayList allFlagOptions) {
		this.allFlagOptions = allFlagOptions;
	}

	public boolean isAssignFlagCancelScan() {
		return assignFlagCancelScan;
	}

	public void setAssignFlagCancelScan(boolean assignFlagCancelScan) {
		this.assignFlagCancelScan = assignFlagCancelScan;
	}

	public AutomaticFlag getAttachedAutoFlag() {
		return attachedAutoFlag;
	}

	public void setAttachedAutoFlag(AutomaticFlag attachedAutoFlag) {
		this.attachedAutoFlag = attachedAutoFlag;
	}

	public void setAutoFlag(boolean autoFlag) {
		this.autoFlag = autoFlag;
	}

	public void setAutoNotSelectableFlag(boolean autoNotSelectableFlag) {
		this.autoNotSelectableFlag = autoNotSelectableFlag;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public ReasonCode getDefaultReasonCode() {
		return defaultReasonCode;
	}

	/**
	 * Accepts null, which clears the default reason code.
	 */
	public void setDefaultReasonCode(ReasonCode defaultReasonCode) {
		this.defaultReasonCode = defaultReasonCode;
	}

	public String getExportGDCode() {
		return exportGDCode;
	}

	public void setExportGDCode(String exportGDCode) {
		this.exportGDCode = exportGDCode;
	}

	public boolean isExportToGarmentDispenser() {
		return exportToGarmentDispenser;
	}

	public void setExportToGarmentDispenser(boolean exportToGarmentDispenser) {
		this.exportToGarmentDispenser = exportToGarmentDispenser;
	}

	public boolean isExportToPDA() {
		return exportToPDA;
	}

	public void setExportToPDA(boolean exportToPDA) {
		this.exportToPDA = exportToPDA;
	}

	public short getFlagType() {
		return flagType;
	}

	public void setFlagType(short flagType) {
		this.flagType = flagType;
	}

	public void setHasSpecificPlantFlagOptionsForCurrentPlant(boolean hasSpecificPlantFlagOptionsForCurrentPlant) {
		this.hasSpecificPlantFlagOptionsForCurrentPlant = hasSpecificPlantFlagOptionsForCurrentPlant;
	}

	public boolean isIncludeInCompletnessCheck() {
		return includeInCompletnessCheck;
	}

	public void setIncludeInCompletnessCheck(boolean includeInCompletnessCheck) {
		this.includeInCompletnessCheck = includeInCompletnessCheck;
	}

	public boolean isPrintOnWashList() {
		return printOnWashList;
	}

	public void setPrintOnWashList(boolean printOnWashList) {
		this.printOnWashList = printOnWashList;
	}

	public short getPriority() {
		return priority;
	}

	public void setPriority(short priority) {
		this.priority = priority;
	}

	public boolean isProhibitDelivery() {
		return prohibitDelivery;
	}

	public void setProhibitDelivery(boolean prohibitDelivery) {
		this.prohibitDelivery = prohibitDelivery;
	}

	public boolean isRecallItemsFromGD() {
		return recallItemsFromGD;
	}

	public void setRecallItemsFromGD(boolean recallItemsFromGD) {
		this.recallItemsFromGD = recallItemsFromGD;
	}

	public boolean isShowAlways() {
		return showAlways;
	}

	public void setShowAlways(boolean showAlways) {
		this.showAlways = showAlways;
	}

	public String getSortAddress() {
		return sortAddress;
	}

	public void setSortAddress(String sortAddress) {
		this.sortAddress = sortAddress;
	}

	public Sound getSound() {
		return sound;
	}

	/**
	 * Accepts null, which leaves the flag without a sound.
	 */
	public void setSound(Sound sound) {
		this.sound = sound;
	}

	public int getTransfer() {
		return transfer;
	}

	public void setTransfer(int transfer) {
		this.transfer = transfer;
	}

	public boolean isUseInWebApplication() {
		return useInWebApplication;
	}

	public void setUseInWebApplication(boolean useInWebApplication) {
		this.useInWebApplication = useInWebApplication;
	}

	/**
	 * Returns the value set by setAutoFlag; false on a new object.
	 */
	public boolean isAutoFlag() {
		return autoFlag;
	}

}
