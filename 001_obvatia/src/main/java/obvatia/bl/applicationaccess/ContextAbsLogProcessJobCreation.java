/*
 * Carries the context of creating a job: plant, plant process, start time and system user, plus an
 * optional workstation and dialog code. It is a plain serializable value with no persistence base
 * class. The four-argument constructor fills only the fields a scheduled run needs, so
 * workstation_id stays 0 and dialogCode stays null unless they are set afterwards.
 */
package obvatia.bl.applicationaccess;

import java.sql.Timestamp;

import java.io.Serializable;

public class ContextAbsLogProcessJobCreation implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Leaves every ID at 0 and the start date and dialog code null; callers fill them through the
	 * setters.
	 */
	public ContextAbsLogProcessJobCreation() {
	}

	/**
	 * The context of the job of a scheduled run of a plant process.
	 */
	public ContextAbsLogProcessJobCreation(long plant_id, long plantprocess_id, Timestamp startdate, long systemUser_ID) {
		this.plant_id = plant_id;
		this.plantprocess_id = plantprocess_id;
		this.startdate = startdate;
		this.systemUser_ID = systemUser_ID;
	}

	private String dialogCode;
	private Timestamp startdate;
	private long plant_id;
	private long workstation_id;
	private long systemUser_ID;
	private long plantprocess_id;

	public String getDialogCode() {
		return dialogCode;
	}

	public void setDialogCode(String dialogCode) {
		this.dialogCode = dialogCode;
	}

	public Timestamp getStartdate() {
		return startdate;
	}

	public void setStartdate(Timestamp startdate) {
		this.startdate = startdate;
	}

	public long getPlant_id() {
		return plant_id;
	}

	public void setPlant_id(long plant_id) {
		this.plant_id = plant_id;
	}

	public long getWorkstation_id() {
		return workstation_id;
	}

	public void setWorkstation_id(long workstation_id) {
		this.workstation_id = workstation_id;
	}

	public long getSystemUser_ID() {
		return systemUser_ID;
	}

	public void setSystemUser_ID(long systemUser_ID) {
		this.systemUser_ID = systemUser_ID;
	}

	public long getPlantprocess_id() {
		return plantprocess_id;
	}

	public void setPlantprocess_id(long plantprocess_id) {
		this.plantprocess_id = plantprocess_id;
	}

}
