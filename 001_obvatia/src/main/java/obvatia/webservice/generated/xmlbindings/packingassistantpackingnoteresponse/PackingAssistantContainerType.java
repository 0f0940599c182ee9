/*
 * Wraps the list of containers of a note: each PACT entry becomes one repeated PACT element
 * holding a required CPID text.
 */
package obvatia.webservice.generated.xmlbindings.packingassistantpackingnoteresponse;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

// Binding of the XML of the web service interface (the schema of the message), as JAXB reads and writes it.
/** The containers of a packing note. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PackingAssistantContainerType", propOrder = { "pact" })
public class PackingAssistantContainerType {

	@XmlElement(name = "PACT")
	protected List<PackingAssistantContainerType.PACT> pact;

	/** The live list (add to it). */
	public List<PackingAssistantContainerType.PACT> getPACT() {
		// Created on first access, so callers add to it directly; there is no setter, and an empty
		// list writes no PACT element.
		if (pact == null)
			pact = new ArrayList<PackingAssistantContainerType.PACT>();
		return pact;
	}

	/** A container: its primary ID (CPID). */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "cpid" })
	public static class PACT {

		@XmlElement(name = "CPID", required = true)
		protected String cpid;

		public String getCPID() {
			return cpid;
		}

		public void setCPID(String value) {
			this.cpid = value;
		}
	}
}
