/*
 * A persistent record of a quantity for a delivery date, a workstation and a plant department. All
 * fields are set and read directly, with no checks.
 */
package obvatia.bl.applicationaccess;

import java.sql.Date;

import obvatia.bl.PersistentObject;

public class OptimaHistory extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public OptimaHistory() {
		super();
	}

	public OptimaHistory(long id) {
		this();
		setID(id);
	}

	private Date deliveryDate;
	private double quantity;
	/**
	 * Typed as Object, so readers must cast it to whatever type was stored.
	 */
	private Object plantDepartment;
	private Workstation workstation;

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public double getQuantity() {
		return quantity;
	}

	public void setQuantity(double quantity) {
		this.quantity = quantity;
	}

	public Object getPlantDepartment() {
		return plantDepartment;
	}

	public void setPlantDepartment(Object plantDepartment) {
		this.plantDepartment = plantDepartment;
	}

	public Workstation getWorkstation() {
		return workstation;
	}

	public void setWorkstation(Workstation workstation) {
		this.workstation = workstation;
	}


	public Date getDeliveryDate() {
		return deliveryDate;
	}
}
