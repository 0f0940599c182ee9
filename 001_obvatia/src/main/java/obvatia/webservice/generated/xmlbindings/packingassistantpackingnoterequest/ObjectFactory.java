/*
 * A registry that JAXB uses to create PackingAssistantPackingnoteRequest objects for this message;
 * its method returns an empty request.
 */
package obvatia.webservice.generated.xmlbindings.packingassistantpackingnoterequest;

import javax.xml.bind.annotation.XmlRegistry;

// Binding of the XML of the web service interface (the schema of the message), as JAXB reads and writes it.
/** Makes the objects of the packing note request. */
@XmlRegistry
public class ObjectFactory {

	public ObjectFactory() {
	}

	public PackingAssistantPackingnoteRequest createPackingAssistantPackingnoteRequest() {
		return new PackingAssistantPackingnoteRequest();
	}
}
