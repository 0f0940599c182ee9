/*
 * Persistent, described record holding a code and optional references to a plant, a division and a
 * region. It holds data only: nothing here requires any of the three references to be set or keeps
 * them consistent with one another.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.plant.Division;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.Region;

import obvatia.bl.PersistentObjectDesc;

public class BusinessUnitPerWorkflow extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	public BusinessUnitPerWorkflow() {
		super();
	}

	public BusinessUnitPerWorkflow(long id) {
		this();
		setID(id);
	}

	private Plant plant;
	private Division division;
	private Region region;
	/**
	 * Kept alongside the described object's own fields and set only through setCode.
	 */
	private String code;

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public Division getDivision() {
		return division;
	}

	public void setDivision(Division division) {
		this.division = division;
	}

	public Region getRegion() {
		return region;
	}

	public void setRegion(Region region) {
		this.region = region;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

}
