/*
 * Persistent room of a Department, with its room number, distribution point, active flag and sort
 * order. ClientResident links to one, and the client search shows its room number and its
 * department's number.
 */
package obvatia.bl.pwb;

import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;

import obvatia.bl.PersistentObject;

public class DepartmentRoom extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public DepartmentRoom() {
		super();
	}

	public DepartmentRoom(long id) {
		this();
		setID(id);
	}

	private boolean active;

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	private Department department;
	/**
	 * Held as text, so a room number such as 012 keeps its leading zero.
	 */
	private String roomNumber;
	private DistributionPoint distributionPoint;

	public Department getDepartment() {
		return department;
	}

	public void setDepartment(Department department) {
		this.department = department;
	}

	public String getRoomNumber() {
		return roomNumber;
	}

	public void setRoomNumber(String roomNumber) {
		this.roomNumber = roomNumber;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	/**
	 * Also held as text, so a plain string comparison puts 10 before 9.
	 */
	private String sortOrder;

	public String getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(String sortOrder) {
		this.sortOrder = sortOrder;
	}

}
