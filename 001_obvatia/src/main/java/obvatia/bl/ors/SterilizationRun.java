/*
 * Plain persistent record of one sterilization run, with getters and setters only and no checks.
 * The executors of this package write several of its columns straight to the database rather than
 * through this object. approveCharge sets its status, charge number and approving employee.
 * RecallPacksExecutor sets the recall employee, reason, time and report flag, and copies the
 * charge number onto each recall scan.
 */
package obvatia.bl.ors;


import java.sql.Date;
import java.sql.Timestamp;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.TreatmentType;

import obvatia.bl.PersistentObject;

public class SterilizationRun extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public SterilizationRun() {
		super();
	}

	public SterilizationRun(long id) {
		this();
		setID(id);
	}

	private Sterilizer sterilizer;
	private Employee employee;
	/**
	 * approveCharge does not change this; a treatment type passed to it is written onto each pack
	 * instead.
	 */
	private TreatmentType treatmentType;
	/**
	 * Updated in the database only when a non-empty value is given to approveCharge;
	 * RecallPacksExecutor sets it as the batch number of recall scans, passing a null on as null.
	 */
	private String chargeNumber;
	private Timestamp programStartTime;
	private Timestamp programEndTime;
	private Date expirationDate;
	private double f0Cycle;
	/**
	 * Plain int with no range check; approveCharge writes 2 for an approved run.
	 */
	private int status;
	private byte chargeType;
	private CleanroomBatch cleanroomBatch;
	private BusinessUnit businessUnit;
	private Timestamp sterilizationTimestamp;
	private Employee confirmationEmployee;
	/**
	 * approveCharge writes this column only for an employee ID above 0; otherwise an earlier
	 * approver is kept.
	 */
	private Employee approvalEmployee;
	private Employee rejectEmployee;
	private ReasonCode rejectReasonCode;
	/**
	 * A run recall made without an employee writes NULL here, and likewise for the recall reason
	 * code.
	 */
	private Employee recallEmployee;
	private ReasonCode recallReasonCode;
	/**
	 * A run recall sets this to the same instant it stamps on all its packs.
	 */
	private Timestamp recallTimestamp;
	/**
	 * Typed Object, unlike the end time, so any value can be set and readers must cast what they
	 * get.
	 */
	private Object coolDownStartTime;
	private java.sql.Timestamp coolDownEndTime;
	/**
	 * Held as a boolean here; RecallPacksExecutor stores it in the database as "Y" or "N" from its
	 * printRecall option.
	 */
	private boolean recallReportPrinted;
	private Date rejectTimestamp;

	public Sterilizer getSterilizer() {
		return sterilizer;
	}

	public void setSterilizer(Sterilizer sterilizer) {
		this.sterilizer = sterilizer;
	}

	public Employee getEmployee() {
		return employee;
	}

	public void setEmployee(Employee employee) {
		this.employee = employee;
	}

	public TreatmentType getTreatmentType() {
		return treatmentType;
	}

	public void setTreatmentType(TreatmentType treatmentType) {
		this.treatmentType = treatmentType;
	}

	public String getChargeNumber() {
		return chargeNumber;
	}

	public void setChargeNumber(String chargeNumber) {
		this.chargeNumber = chargeNumber;
	}

	public Timestamp getProgramStartTime() {
		return programStartTime;
	}

	public void setProgramStartTime(Timestamp programStartTime) {
		this.programStartTime = programStartTime;
	}

	public Timestamp getProgramEndTime() {
		return programEndTime;
	}

	public void setProgramEndTime(Timestamp programEndTime) {
		this.programEndTime = programEndTime;
	}

	public Date getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}

	public double getF0Cycle() {
		return f0Cycle;
	}

	public void setF0Cycle(double f0Cycle) {
		this.f0Cycle = f0Cycle;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public byte getChargeType() {
		return chargeType;
	}

	public void setChargeType(byte chargeType) {
		this.chargeType = chargeType;
	}

	public void setCleanroomBatch(CleanroomBatch cleanroomBatch) {
		this.cleanroomBatch = cleanroomBatch;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public Timestamp getSterilizationTimestamp() {
		return sterilizationTimestamp;
	}

	public void setSterilizationTimestamp(Timestamp sterilizationTimestamp) {
		this.sterilizationTimestamp = sterilizationTimestamp;
	}

	public Employee getConfirmationEmployee() {
		return confirmationEmployee;
	}

	public void setConfirmationEmployee(Employee confirmationEmployee) {
		this.confirmationEmployee = confirmationEmployee;
	}

	public Employee getApprovalEmployee() {
		return approvalEmployee;
	}

	public void setApprovalEmployee(Employee approvalEmployee) {
		this.approvalEmployee = approvalEmployee;
	}

	public Employee getRejectEmployee() {
		return rejectEmployee;
	}

	public void setRejectEmployee(Employee rejectEmployee) {
		this.rejectEmployee = rejectEmployee;
	}

	public ReasonCode getRejectReasonCode() {
		return rejectReasonCode;
	}

	public void setRejectReasonCode(ReasonCode rejectReasonCode) {
		this.rejectReasonCode = rejectReasonCode;
	}

	public Employee getRecallEmployee() {
		return recallEmployee;
	}

	public void setRecallEmployee(Employee recallEmployee) {
		this.recallEmployee = recallEmployee;
	}

	public ReasonCode getRecallReasonCode() {
		return recallReasonCode;
	}

	public void setRecallReasonCode(ReasonCode recallReasonCode) {
		this.recallReasonCode = recallReasonCode;
	}

	public Timestamp getRecallTimestamp() {
		return recallTimestamp;
	}

	public void setRecallTimestamp(Timestamp recallTimestamp) {
		this.recallTimestamp = recallTimestamp;
	}

	public Object getCoolDownStartTime() {
		return coolDownStartTime;
	}

	public void setCoolDownStartTime(Object coolDownStartTime) {
		this.coolDownStartTime = coolDownStartTime;
	}

	public java.sql.Timestamp getCoolDownEndTime() {
		return coolDownEndTime;
	}

	public void setCoolDownEndTime(java.sql.Timestamp coolDownEndTime) {
		this.coolDownEndTime = coolDownEndTime;
	}

	public boolean isRecallReportPrinted() {
		return recallReportPrinted;
	}

	public void setRecallReportPrinted(boolean recallReportPrinted) {
		this.recallReportPrinted = recallReportPrinted;
	}

	public void setRejectTimestamp(Date rejectTimestamp) {
		this.rejectTimestamp = rejectTimestamp;
	}

	private Date sterilizationDate;

	public Date getSterilizationDate() {
		return sterilizationDate;
	}

	public void setSterilizationDate(Date sterilizationDate) {
		this.sterilizationDate = sterilizationDate;
	}

	public CleanroomBatch getCleanroomBatch() {
		return cleanroomBatch;
	}

	public Date getRejectTimestamp() {
		return rejectTimestamp;
	}

}
