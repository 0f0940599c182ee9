/*
 * A PersistentObject carrying one job's references and start timestamp: dialog, workstation, plant
 * process, mobile device and plant, plus the writeAlsoInFile flag. It has no behaviour of its own.
 * Each field is a plain getter and setter pair and stays null, or false, until set.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.plant.Plant;

import java.sql.Timestamp;
import obvatia.bl.garment.MobileDevice;

import obvatia.bl.PersistentObject;

public class AbsLogProcessJob extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public AbsLogProcessJob() {
		super();
	}

	/**
	 * Runs the no-argument constructor first, so base construction is done before the ID is set
	 * through PersistentObject's setID.
	 */
	public AbsLogProcessJob(long id) {
		this();
		setID(id);
	}

	/**
	 * False for a job built without setting it.
	 */
	private boolean writeAlsoInFile;
	private Dialogs dialog;
	private Timestamp startTimestamp;
	private Workstation workstation;
	private PlantProcess plantProcess;
	private MobileDevice mobileDevice;

	public boolean isWriteAlsoInFile() {
		return writeAlsoInFile;
	}

	public void setWriteAlsoInFile(boolean writeAlsoInFile) {
		this.writeAlsoInFile = writeAlsoInFile;
	}

	public void setDialog(Dialogs dialog) {
		this.dialog = dialog;
	}

	public void setStartTimestamp(Timestamp startTimestamp) {
		this.startTimestamp = startTimestamp;
	}

	public void setWorkstation(Workstation workstation) {
		this.workstation = workstation;
	}

	public void setPlantProcess(PlantProcess plantProcess) {
		this.plantProcess = plantProcess;
	}

	public void setMobileDevice(MobileDevice mobileDevice) {
		this.mobileDevice = mobileDevice;
	}


	public Dialogs getDialog() {
		return dialog;
	}

	public Timestamp getStartTimestamp() {
		return startTimestamp;
	}

	public Workstation getWorkstation() {
		return workstation;
	}

	public PlantProcess getPlantProcess() {
		return plantProcess;
	}

	public MobileDevice getMobileDevice() {
		return mobileDevice;
	}

	/**
	 * Declared apart from the other references, but set and read the same way.
	 */
	private Plant plant;

	public void setPlant(Plant plant) {
		this.plant = plant;
	}


	public Plant getPlant() {
		return plant;
	}

}
