/*
 * A registry that JAXB uses to build every type of the packing note answer: the response root, the
 * note, the details, the route change, and the container and instruction holders with their nested
 * entry classes PACT and PAUIT. Each method returns a new empty object.
 */
package obvatia.webservice.generated.xmlbindings.packingassistantpackingnoteresponse;

import javax.xml.bind.annotation.XmlRegistry;

// Binding of the XML of the web service interface (the schema of the message), as JAXB reads and writes it.
/** Makes the objects of the packing note answer. */
@XmlRegistry
public class ObjectFactory {

	public ObjectFactory() {
	}

	public PackingAssistantPackingNoteResponse createPackingAssistantPackingNoteResponse() {
		return new PackingAssistantPackingNoteResponse();
	}

	public PackingAssistantPackingNoteType createPackingAssistantPackingNoteType() {
		return new PackingAssistantPackingNoteType();
	}

	public PackingAssistantPackingNoteDetailType createPackingAssistantPackingNoteDetailType() {
		return new PackingAssistantPackingNoteDetailType();
	}

	public PackingAssistantContainerType createPackingAssistantContainerType() {
		return new PackingAssistantContainerType();
	}

	/**
	 * PACT and PAUIT are static nested classes, so they are created here without an instance of
	 * their outer type.
	 */
	public PackingAssistantContainerType.PACT createPackingAssistantContainerTypePACT() {
		return new PackingAssistantContainerType.PACT();
	}

	public PackingAssistantUserInstructionsType createPackingAssistantUserInstructionsType() {
		return new PackingAssistantUserInstructionsType();
	}

	public PackingAssistantUserInstructionsType.PAUIT createPackingAssistantUserInstructionsTypePAUIT() {
		return new PackingAssistantUserInstructionsType.PAUIT();
	}

	public PackingAssistantRouteChangeType createPackingAssistantRouteChangeType() {
		return new PackingAssistantRouteChangeType();
	}
}
