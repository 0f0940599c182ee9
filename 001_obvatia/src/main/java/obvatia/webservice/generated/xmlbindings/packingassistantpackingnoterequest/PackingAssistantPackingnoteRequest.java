/*
 * A JAXB holder for a packing note request. The four required fields are primitives, always
 * written and 0 when unset; the note ID, the scanned number and the employee ID are nullable and
 * written only when set, so one message type can carry each action with just the key that action
 * needs.
 */
package obvatia.webservice.generated.xmlbindings.packingassistantpackingnoterequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlRootElement;

// Binding of the XML of the web service interface (the schema of the message), as JAXB reads and writes it.
/** Asks for a packing note (action 0 by its ID, 1 by its scanned number, 2 and 3 the next one of the route or plant department). */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "mobileDeviceID", "action", "routeControlID", "plantDepartmentID", "packingNoteID", "scannedNoteNumber", "employeeID" })
@XmlRootElement(name = "PackingAssistantPackingnoteRequest")
public class PackingAssistantPackingnoteRequest {

	@XmlElement(name = "MobileDeviceID", required = true)
	protected long mobileDeviceID;

	// An int with no range check here; any value is written as given.
	@XmlElement(name = "Action", required = true)
	protected int action;

	// Route control and plant department are always sent, even for an action that uses neither,
	// and go out as 0 when unset.
	@XmlElement(name = "RouteControlID", required = true)
	protected long routeControlID;

	@XmlElement(name = "PlantDepartmentID", required = true)
	protected long plantDepartmentID;

	// For an action by ID or by scanned number, set the matching field; isSetPackingNoteID and
	// isSetScannedNoteNumber tell an absent value apart from 0.
	@XmlElement(name = "PackingNoteID")
	protected Long packingNoteID;

	@XmlElement(name = "ScannedNoteNumber")
	protected Long scannedNoteNumber;

	// Optional like the two keys above: null leaves the EmployeeID element out.
	@XmlElement(name = "EmployeeID")
	protected Long employeeID;

	public long getMobileDeviceID() {
		return mobileDeviceID;
	}

	public void setMobileDeviceID(long value) {
		this.mobileDeviceID = value;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int value) {
		this.action = value;
	}

	public long getRouteControlID() {
		return routeControlID;
	}

	public void setRouteControlID(long value) {
		this.routeControlID = value;
	}

	public long getPlantDepartmentID() {
		return plantDepartmentID;
	}

	public void setPlantDepartmentID(long value) {
		this.plantDepartmentID = value;
	}

	public Long getPackingNoteID() {
		return packingNoteID;
	}

	public void setPackingNoteID(Long value) {
		this.packingNoteID = value;
	}

	public boolean isSetPackingNoteID() {
		return packingNoteID != null;
	}

	public Long getScannedNoteNumber() {
		return scannedNoteNumber;
	}

	public void setScannedNoteNumber(Long value) {
		this.scannedNoteNumber = value;
	}

	public boolean isSetScannedNoteNumber() {
		return scannedNoteNumber != null;
	}

	public Long getEmployeeID() {
		return employeeID;
	}

	public void setEmployeeID(Long value) {
		this.employeeID = value;
	}

	public boolean isSetEmployeeID() {
		return employeeID != null;
	}
}
