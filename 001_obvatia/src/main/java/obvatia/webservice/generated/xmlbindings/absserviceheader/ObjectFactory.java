/*
 * A registry that JAXB uses to create ABSServiceHeader objects while reading XML; its method
 * returns an empty header.
 */
package obvatia.webservice.generated.xmlbindings.absserviceheader;

import javax.xml.bind.annotation.XmlRegistry;

// Binding of the XML of the web service interface (the schema of the message), as JAXB reads and writes it.
/** Makes the objects of the header. */
@XmlRegistry
public class ObjectFactory {

	public ObjectFactory() {
	}

	public ABSServiceHeader createABSServiceHeader() {
		return new ABSServiceHeader();
	}
}
