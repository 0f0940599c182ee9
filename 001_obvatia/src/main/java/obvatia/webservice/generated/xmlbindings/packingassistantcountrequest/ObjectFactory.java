/*
 * A registry that JAXB uses to create PackingAssistantCountRequest objects for this message; its
 * method returns an empty request.
 */
package obvatia.webservice.generated.xmlbindings.packingassistantcountrequest;

import javax.xml.bind.annotation.XmlRegistry;

// Binding of the XML of the web service interface (the schema of the message), as JAXB reads and writes it.
/** Makes the objects of the count request. */
@XmlRegistry
public class ObjectFactory {

	public ObjectFactory() {
	}

	public PackingAssistantCountRequest createPackingAssistantCountRequest() {
		return new PackingAssistantCountRequest();
	}
}
