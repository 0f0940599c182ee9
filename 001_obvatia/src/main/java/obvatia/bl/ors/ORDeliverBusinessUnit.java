/*
 * Persistent record linking a department of an OR plant to the business unit it delivers to, with
 * a count of service days. It has plain accessors and no checks. Any of the references may be
 * null, and the day count may be any int, including a negative one.
 */
package obvatia.bl.ors;

import obvatia.bl.plant.PlantDepartment;

import obvatia.bl.plant.BusinessUnit;

import obvatia.bl.PersistentObject;

public class ORDeliverBusinessUnit extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public ORDeliverBusinessUnit() {
		super();
	}

	public ORDeliverBusinessUnit(long id) {
		this();
		setID(id);
	}

	private int serviceDays;
	private PlantDepartment orPlantDepartment;
	private BusinessUnit deliverToBU;

	public int getServiceDays() {
		return serviceDays;
	}

	public void setServiceDays(int serviceDays) {
		this.serviceDays = serviceDays;
	}

	public PlantDepartment getOrPlantDepartment() {
		return orPlantDepartment;
	}

	public void setOrPlantDepartment(PlantDepartment orPlantDepartment) {
		this.orPlantDepartment = orPlantDepartment;
	}

	public BusinessUnit getDeliverToBU() {
		return deliverToBU;
	}

	public void setDeliverToBU(BusinessUnit deliverToBU) {
		this.deliverToBU = deliverToBU;
	}

	private BusinessUnit orBU;

	public void setOrBU(BusinessUnit orBU) {
		this.orBU = orBU;
	}

}
