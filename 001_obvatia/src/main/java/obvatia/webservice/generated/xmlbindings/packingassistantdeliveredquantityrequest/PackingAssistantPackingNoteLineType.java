/*
 * One DeliveredLine entry. Both values are required primitives, so a line that was never set still
 * writes 0 for its ID and its quantity.
 */
package obvatia.webservice.generated.xmlbindings.packingassistantdeliveredquantityrequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

// Binding of the XML of the web service interface (the schema of the message), as JAXB reads and writes it.
/** The delivered quantity of a packing note line. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PackingAssistantPackingNoteLineType", propOrder = { "packingNoteLineID", "delivered" })
public class PackingAssistantPackingNoteLineType {

	@XmlElement(name = "PackingNoteLineID", required = true)
	protected long packingNoteLineID;

	// The named type has no root element of its own and appears only inside the list of the
	// request.
	@XmlElement(name = "Delivered", required = true)
	protected long delivered;

	public long getPackingNoteLineID() {
		return packingNoteLineID;
	}

	public void setPackingNoteLineID(long value) {
		this.packingNoteLineID = value;
	}

	public long getDelivered() {
		return delivered;
	}

	public void setDelivered(long value) {
		this.delivered = value;
	}
}
