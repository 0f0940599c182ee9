/*
 * A JAXB holder for delivered quantities: the same device, note and optional employee fields as
 * the count message, followed by any number of DeliveredLine elements, each holding a packing note
 * line ID and a quantity.
 */
package obvatia.webservice.generated.xmlbindings.packingassistantdeliveredquantityrequest;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlRootElement;

// Binding of the XML of the web service interface (the schema of the message), as JAXB reads and writes it.
/** The delivered quantities of the lines of a packing note. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "mobileDeviceID", "packingNoteID", "employeeID", "deliveredLines" })
@XmlRootElement(name = "PackingAssistantDeliveredQuantityRequest")
public class PackingAssistantDeliveredQuantityRequest {

	@XmlElement(name = "MobileDeviceID", required = true)
	protected long mobileDeviceID;

	@XmlElement(name = "PackingNoteID", required = true)
	protected long packingNoteID;

	// Optional: a null value writes no EmployeeID element, and isSetEmployeeID tells an absent
	// value apart from 0.
	@XmlElement(name = "EmployeeID")
	protected Long employeeID;

	// Each list entry becomes one repeated DeliveredLine element, with no wrapper element around
	// them.
	@XmlElement(name = "DeliveredLine")
	protected List<PackingAssistantPackingNoteLineType> deliveredLines;

	public long getMobileDeviceID() {
		return mobileDeviceID;
	}

	public void setMobileDeviceID(long value) {
		this.mobileDeviceID = value;
	}

	public long getPackingNoteID() {
		return packingNoteID;
	}

	public void setPackingNoteID(long value) {
		this.packingNoteID = value;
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

	/** The live list (add to it). */
	public List<PackingAssistantPackingNoteLineType> getDeliveredLines() {
		// Created on first access, so callers never get null and add lines directly; there is no
		// setter, and an empty list writes no DeliveredLine element.
		if (deliveredLines == null)
			deliveredLines = new ArrayList<PackingAssistantPackingNoteLineType>();
		return deliveredLines;
	}
}
