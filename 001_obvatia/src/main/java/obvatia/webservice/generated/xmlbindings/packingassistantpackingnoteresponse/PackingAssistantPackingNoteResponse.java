/*
 * The JAXB root of the answer to a packing note request: three optional parts, the note itself,
 * its details and the route change, each left null when it is missing from the XML.
 */
package obvatia.webservice.generated.xmlbindings.packingassistantpackingnoteresponse;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlRootElement;

// Binding of the XML of the web service interface (the schema of the message), as JAXB reads and writes it.
/** The answer to a packing note request. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "packingNote", "packingNoteDetails", "routeChange" })
@XmlRootElement(name = "PackingAssistantPackingNoteResponse")
public class PackingAssistantPackingNoteResponse {

	// All three parts are optional, so check each one for null before use.
	@XmlElement(name = "PackingNote")
	protected PackingAssistantPackingNoteType packingNote;

	@XmlElement(name = "PackingNoteDetails")
	protected PackingAssistantPackingNoteDetailType packingNoteDetails;

	// The route change is a separate element that carries the route and its counters, apart from
	// the note.
	@XmlElement(name = "RouteChange")
	protected PackingAssistantRouteChangeType routeChange;

	public PackingAssistantPackingNoteType getPackingNote() {
		return packingNote;
	}

	public void setPackingNote(PackingAssistantPackingNoteType value) {
		this.packingNote = value;
	}

	public PackingAssistantPackingNoteDetailType getPackingNoteDetails() {
		return packingNoteDetails;
	}

	public void setPackingNoteDetails(PackingAssistantPackingNoteDetailType value) {
		this.packingNoteDetails = value;
	}

	public PackingAssistantRouteChangeType getRouteChange() {
		return routeChange;
	}

	public void setRouteChange(PackingAssistantRouteChangeType value) {
		this.routeChange = value;
	}
}
