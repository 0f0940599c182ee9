/*
 * Wraps the instructions for the user of a note: each PAUIT entry becomes one repeated PAUIT
 * element with a single required UI text.
 */
package obvatia.webservice.generated.xmlbindings.packingassistantpackingnoteresponse;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

// Binding of the XML of the web service interface (the schema of the message), as JAXB reads and writes it.
/** The instructions for the user of a packing note. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PackingAssistantUserInstructionsType", propOrder = { "pauit" })
public class PackingAssistantUserInstructionsType {

	@XmlElement(name = "PAUIT")
	protected List<PackingAssistantUserInstructionsType.PAUIT> pauit;

	/** The live list (add to it). */
	public List<PackingAssistantUserInstructionsType.PAUIT> getPAUIT() {
		// Created on first access, so callers add to it directly; there is no setter, and an empty
		// list writes no PAUIT element.
		if (pauit == null)
			pauit = new ArrayList<PackingAssistantUserInstructionsType.PAUIT>();
		return pauit;
	}

	/** One instruction for the user (UI). */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "ui" })
	public static class PAUIT {

		@XmlElement(name = "UI", required = true)
		protected String ui;

		public String getUI() {
			return ui;
		}

		public void setUI(String value) {
			this.ui = value;
		}
	}
}
