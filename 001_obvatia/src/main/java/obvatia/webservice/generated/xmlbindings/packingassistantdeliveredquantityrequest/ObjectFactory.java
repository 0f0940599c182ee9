/*
 * A registry that JAXB uses for this message: it creates the request root and the line type that
 * fills its DeliveredLine list, each returned empty.
 */
package obvatia.webservice.generated.xmlbindings.packingassistantdeliveredquantityrequest;

import javax.xml.bind.annotation.XmlRegistry;

// Binding of the XML of the web service interface (the schema of the message), as JAXB reads and writes it.
/** Makes the objects of the delivered quantity request. */
@XmlRegistry
public class ObjectFactory {

	public ObjectFactory() {
	}

	public PackingAssistantDeliveredQuantityRequest createPackingAssistantDeliveredQuantityRequest() {
		return new PackingAssistantDeliveredQuantityRequest();
	}

	public PackingAssistantPackingNoteLineType createPackingAssistantPackingNoteLineType() {
		return new PackingAssistantPackingNoteLineType();
	}
}
