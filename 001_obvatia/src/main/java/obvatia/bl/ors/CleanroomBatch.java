/*
 * A persistent cleanroom batch: its number, an integer status, the washing process, machine
 * compartment and treatment type, the internal cart, and a record of who did each step and when.
 * The steps run from creation through washing, drying, folding, card printing and leaving the
 * cleanroom to closing, completion, rejection or cancellation. It only stores these values, and no
 * setter checks the status or the order of steps, so callers set the matching person and time
 * together. Two nested enums give the outcomes of item and customer checks, and two helpers turn
 * the status and the treatment type into display text.
 */
package obvatia.bl.ors;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Language;
import obvatia.util.ABSResourceBundle;
import java.util.ArrayList;

import obvatia.bl.plant.Employee;

import java.sql.Timestamp;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.MachineCompartment;
import obvatia.bl.product.TreatmentType;
import obvatia.bl.product.WashingProcess;

import obvatia.bl.PersistentObject;

public class CleanroomBatch extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public CleanroomBatch() {
		super();
	}

	public CleanroomBatch(long id) {
		this();
		setID(id);
	}

	/**
	 * Kept apart from the persistent ID set by the constructor; nothing here derives one from the
	 * other.
	 */
	private long cleanRoomBatchNumber;
	/**
	 * Shown as text through getStatusDescription, so every value stored here needs a matching
	 * batchStatus key in the resources for its text to be found, e.g. batchStatus4 for 4.
	 */
	private int batchStatus;
	private Employee creationEmployee;
	/**
	 * Holds a Cart, while Cart holds a cleanroom batch of its own; setting one side does not set
	 * the other.
	 */
	private Cart internalCart;
	private WashingProcess washingProcess;
	private MachineCompartment machineCompartment;
	private String remark;
	private boolean repairBatch;
	private Timestamp creationDate;
	/**
	 * Points to another batch of the same class, so batches can form a chain; setting it copies no
	 * values from that batch.
	 */
	private CleanroomBatch clonedFromBatch;
	/**
	 * Stored as plain text; the class never reads or opens it.
	 */
	private String characteristicsFile;
	private TreatmentType treatmentType;
	private Employee rejectedEmployee;
	private Timestamp closingDate;
	private ReasonCode rejectionReasonCode;
	/**
	 * A String, unlike the long batch number, so leading zeros or letters are kept exactly as
	 * given.
	 */
	private String washCycleNumber;
	private Workstation workstation;
	/**
	 * For creation and closing the batch keeps both an Employee reference and a separate long user
	 * ID. Nothing here ties the two, so each is set on its own.
	 */
	private long creationUser;
	private long closingUser;
	private Workstation closingWorkstation;
	private long completionUser;
	private Timestamp completionDate;
	private Workstation completionWorkstation;
	private Timestamp rejectedDate;
	/**
	 * Washing, drying, folding, leaving the cleanroom and completion record only a long user ID
	 * with their timestamp, while rejection, cancellation and card printing record an Employee
	 * reference. A step that was never recorded reads as 0 for the long and null for the
	 * Timestamp.
	 */
	private long washedUser;
	private Timestamp washedDate;
	private long driedUser;
	private Timestamp driedDate;
	private Employee batchCardPrintedEmployee;
	private Timestamp batchCardPrintedDate;
	private long foldedUser;
	private Timestamp foldedDate;
	private long outOfCleanroomUser;
	private Timestamp outOfCleanroomDate;
	private Employee cancelledEmployee;
	private Timestamp cancelledDate;
	/**
	 * Only the workstation of the latest change is kept, and each update replaces it.
	 */
	private Workstation lastUpdatedWorkstation;
	private Employee closingEmployee;
	/**
	 * Business unit and plant department are separate references; the class does not check that
	 * the department belongs to the unit.
	 */
	private BusinessUnit businessUnit;
	private PlantDepartment plantDepartment;

	public long getCleanRoomBatchNumber() {
		return cleanRoomBatchNumber;
	}

	public void setCleanRoomBatchNumber(long cleanRoomBatchNumber) {
		this.cleanRoomBatchNumber = cleanRoomBatchNumber;
	}

	public int getBatchStatus() {
		return batchStatus;
	}

	public void setBatchStatus(int batchStatus) {
		this.batchStatus = batchStatus;
	}

	public Employee getCreationEmployee() {
		return creationEmployee;
	}

	public void setCreationEmployee(Employee creationEmployee) {
		this.creationEmployee = creationEmployee;
	}

	public Cart getInternalCart() {
		return internalCart;
	}

	public void setInternalCart(Cart internalCart) {
		this.internalCart = internalCart;
	}

	public WashingProcess getWashingProcess() {
		return washingProcess;
	}

	public void setWashingProcess(WashingProcess washingProcess) {
		this.washingProcess = washingProcess;
	}

	public MachineCompartment getMachineCompartment() {
		return machineCompartment;
	}

	public void setMachineCompartment(MachineCompartment machineCompartment) {
		this.machineCompartment = machineCompartment;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public boolean isRepairBatch() {
		return repairBatch;
	}

	public void setRepairBatch(boolean repairBatch) {
		this.repairBatch = repairBatch;
	}

	public Timestamp getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Timestamp creationDate) {
		this.creationDate = creationDate;
	}

	public CleanroomBatch getClonedFromBatch() {
		return clonedFromBatch;
	}

	public void setClonedFromBatch(CleanroomBatch clonedFromBatch) {
		this.clonedFromBatch = clonedFromBatch;
	}

	public String getCharacteristicsFile() {
		return characteristicsFile;
	}

	public void setCharacteristicsFile(String characteristicsFile) {
		this.characteristicsFile = characteristicsFile;
	}

	public TreatmentType getTreatmentType() {
		return treatmentType;
	}

	public void setTreatmentType(TreatmentType treatmentType) {
		this.treatmentType = treatmentType;
	}

	public Employee getRejectedEmployee() {
		return rejectedEmployee;
	}

	public void setRejectedEmployee(Employee rejectedEmployee) {
		this.rejectedEmployee = rejectedEmployee;
	}

	public Timestamp getClosingDate() {
		return closingDate;
	}

	public void setClosingDate(Timestamp closingDate) {
		this.closingDate = closingDate;
	}

	public ReasonCode getRejectionReasonCode() {
		return rejectionReasonCode;
	}

	public void setRejectionReasonCode(ReasonCode rejectionReasonCode) {
		this.rejectionReasonCode = rejectionReasonCode;
	}

	public String getWashCycleNumber() {
		return washCycleNumber;
	}

	public void setWashCycleNumber(String washCycleNumber) {
		this.washCycleNumber = washCycleNumber;
	}

	public Workstation getWorkstation() {
		return workstation;
	}

	public void setWorkstation(Workstation workstation) {
		this.workstation = workstation;
	}

	public long getCreationUser() {
		return creationUser;
	}

	public void setCreationUser(long creationUser) {
		this.creationUser = creationUser;
	}

	public long getClosingUser() {
		return closingUser;
	}

	public void setClosingUser(long closingUser) {
		this.closingUser = closingUser;
	}

	public Workstation getClosingWorkstation() {
		return closingWorkstation;
	}

	public void setClosingWorkstation(Workstation closingWorkstation) {
		this.closingWorkstation = closingWorkstation;
	}

	public long getCompletionUser() {
		return completionUser;
	}

	public void setCompletionUser(long completionUser) {
		this.completionUser = completionUser;
	}

	public Timestamp getCompletionDate() {
		return completionDate;
	}

	public void setCompletionDate(Timestamp completionDate) {
		this.completionDate = completionDate;
	}

	public Workstation getCompletionWorkstation() {
		return completionWorkstation;
	}

	public void setCompletionWorkstation(Workstation completionWorkstation) {
		this.completionWorkstation = completionWorkstation;
	}

	public Timestamp getRejectedDate() {
		return rejectedDate;
	}

	public void setRejectedDate(Timestamp rejectedDate) {
		this.rejectedDate = rejectedDate;
	}

	public long getWashedUser() {
		return washedUser;
	}

	public void setWashedUser(long washedUser) {
		this.washedUser = washedUser;
	}

	public Timestamp getWashedDate() {
		return washedDate;
	}

	public void setWashedDate(Timestamp washedDate) {
		this.washedDate = washedDate;
	}

	public long getDriedUser() {
		return driedUser;
	}

	public void setDriedUser(long driedUser) {
		this.driedUser = driedUser;
	}

	public Timestamp getDriedDate() {
		return driedDate;
	}

	public void setDriedDate(Timestamp driedDate) {
		this.driedDate = driedDate;
	}

	public Employee getBatchCardPrintedEmployee() {
		return batchCardPrintedEmployee;
	}

	public void setBatchCardPrintedEmployee(Employee batchCardPrintedEmployee) {
		this.batchCardPrintedEmployee = batchCardPrintedEmployee;
	}

	public Timestamp getBatchCardPrintedDate() {
		return batchCardPrintedDate;
	}

	public void setBatchCardPrintedDate(Timestamp batchCardPrintedDate) {
		this.batchCardPrintedDate = batchCardPrintedDate;
	}

	public long getFoldedUser() {
		return foldedUser;
	}

	public void setFoldedUser(long foldedUser) {
		this.foldedUser = foldedUser;
	}

	public Timestamp getFoldedDate() {
		return foldedDate;
	}

	public void setFoldedDate(Timestamp foldedDate) {
		this.foldedDate = foldedDate;
	}

	public long getOutOfCleanroomUser() {
		return outOfCleanroomUser;
	}

	public void setOutOfCleanroomUser(long outOfCleanroomUser) {
		this.outOfCleanroomUser = outOfCleanroomUser;
	}

	public Timestamp getOutOfCleanroomDate() {
		return outOfCleanroomDate;
	}

	public void setOutOfCleanroomDate(Timestamp outOfCleanroomDate) {
		this.outOfCleanroomDate = outOfCleanroomDate;
	}

	public Employee getCancelledEmployee() {
		return cancelledEmployee;
	}

	public void setCancelledEmployee(Employee cancelledEmployee) {
		this.cancelledEmployee = cancelledEmployee;
	}

	public Timestamp getCancelledDate() {
		return cancelledDate;
	}

	public void setCancelledDate(Timestamp cancelledDate) {
		this.cancelledDate = cancelledDate;
	}

	public Workstation getLastUpdatedWorkstation() {
		return lastUpdatedWorkstation;
	}

	public void setLastUpdatedWorkstation(Workstation lastUpdatedWorkstation) {
		this.lastUpdatedWorkstation = lastUpdatedWorkstation;
	}

	public Employee getClosingEmployee() {
		return closingEmployee;
	}

	public void setClosingEmployee(Employee closingEmployee) {
		this.closingEmployee = closingEmployee;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public PlantDepartment getPlantDepartment() {
		return plantDepartment;
	}

	public void setPlantDepartment(PlantDepartment plantDepartment) {
		this.plantDepartment = plantDepartment;
	}

	/**
	 * What the check of an item scanned out for a cleanroom batch found.
	 */
	public enum ItemValidation {
		/**
		 * The declared order fixes the ordinals, from ITEM_OK = 0 to ERROR = 5. Adding a constant
		 * at the end keeps the existing ordinals, but inserting one shifts them.
		 */
		ITEM_OK, DIFFERENT_BATCH, CUSTOMER_NOT_IN_BATCH, STERILIZATION_REQUIRED, UNEXPECTED_ITEM, ERROR
	}

	/**
	 * What the check of a customer added to a cleanroom batch found.
	 */
	public enum CustomerValidation {
		/**
		 * NO_ERROR is the only success value; each ERROR_ constant names the check that failed.
		 */
		NO_ERROR, ERROR_FOR_OWN_BATCH, ERROR_FOR_ALREADY_EXIST_OWNBATCHCUSTOMER_IN_BATCH, ERROR_FOR_MARKET_SEGMENT
	}

	/**
	 * The text of a cleanroom batch status, from the cleanroom batch resources.
	 */
	public static String getStatusDescription(int status) {
		// Builds the key from the number: status 3 gives batchStatus3 in the bundle
		// CleanroomBatch_Res. The bundle is looked up again on every call, and a status with no
		// such key has no text there.
		return ABSResourceBundle.getBundle("CleanroomBatch_Res").getString("batchStatus" + status);
	}

	/**
	 * The description of the batch's treatment type in the language (its own description when it
	 * has none in it; empty without a treatment type).
	 */
	public String getTreatmentTypeDescription(Language language) {
		// Without a treatment type the text is empty rather than null, so callers can display it
		// directly.
		if (treatmentType == null)
			return "";
		// The translated description for the language; null means none is stored for that
		// language.
		DescriptionObject description = treatmentType.getDescription(language);
		// Falls back to the type's own description, so a type with no entry for the language shows
		// its default text instead of nothing.
		return description != null ? description.getDescription() : treatmentType.getDescription();
	}

}
