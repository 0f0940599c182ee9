/*
 * A JAXB holder for the details of one packing note, with plain values plus the nested C and UI
 * holders. The numeric fields are required primitives that read 0 when absent or unset; the texts
 * and both nested holders are optional and stay null when absent.
 */
package obvatia.webservice.generated.xmlbindings.packingassistantpackingnoteresponse;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

// Binding of the XML of the web service interface (the schema of the message), as JAXB reads and writes it.
/** The details of a packing note: stop number (SN), department number and description (DN, DD), consumption point number and description (CPN, CPD), transport article (TA), remark (R), containers (C), user instructions (UI). */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PackingAssistantPackingNoteDetailType", propOrder = { "sn", "dn", "dd", "cpn", "cpd", "ta", "r", "c", "ui" })
public class PackingAssistantPackingNoteDetailType {

	// An int, so SN is limited to the int range, unlike DN and CPN, which are long.
	@XmlElement(name = "SN", required = true)
	protected int sn;

	@XmlElement(name = "DN", required = true)
	protected long dn;

	@XmlElement(name = "DD")
	protected String dd;

	@XmlElement(name = "CPN", required = true)
	protected long cpn;

	@XmlElement(name = "CPD")
	protected String cpd;

	@XmlElement(name = "TA")
	protected String ta;

	@XmlElement(name = "R")
	protected String r;

	// Null when the answer has no C element, so check it before calling getC().getPACT().
	@XmlElement(name = "C")
	protected PackingAssistantContainerType c;

	// The same holds for UI: the instruction list sits inside this holder, not directly in the
	// details.
	@XmlElement(name = "UI")
	protected PackingAssistantUserInstructionsType ui;

	public int getSN() {
		return sn;
	}

	public void setSN(int value) {
		this.sn = value;
	}

	public long getDN() {
		return dn;
	}

	public void setDN(long value) {
		this.dn = value;
	}

	public String getDD() {
		return dd;
	}

	public void setDD(String value) {
		this.dd = value;
	}

	public long getCPN() {
		return cpn;
	}

	public void setCPN(long value) {
		this.cpn = value;
	}

	public String getCPD() {
		return cpd;
	}

	public void setCPD(String value) {
		this.cpd = value;
	}

	public String getTA() {
		return ta;
	}

	public void setTA(String value) {
		this.ta = value;
	}

	public String getR() {
		return r;
	}

	public void setR(String value) {
		this.r = value;
	}

	public PackingAssistantContainerType getC() {
		return c;
	}

	public void setC(PackingAssistantContainerType value) {
		this.c = value;
	}

	public PackingAssistantUserInstructionsType getUI() {
		return ui;
	}

	public void setUI(PackingAssistantUserInstructionsType value) {
		this.ui = value;
	}
}
