/*
 * A JAXB holder for the header values of one packing note. CN is optional text; NNR and PNID are
 * required longs, SP is a required boolean and SC is required text, written in that order.
 */
package obvatia.webservice.generated.xmlbindings.packingassistantpackingnoteresponse;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

// Binding of the XML of the web service interface (the schema of the message), as JAXB reads and writes it.
/** A packing note: customer name (CN), note number (NNR), ID (PNID), suppress printing (SP), status code (SC). */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PackingAssistantPackingNoteType", propOrder = { "cn", "nnr", "pnid", "sp", "sc" })
public class PackingAssistantPackingNoteType {

	@XmlElement(name = "CN")
	protected String cn;

	@XmlElement(name = "NNR", required = true)
	protected long nnr;

	@XmlElement(name = "PNID", required = true)
	protected long pnid;

	// A primitive boolean reads false when unset, so SP is never null and an unset value is
	// written as false.
	@XmlElement(name = "SP", required = true)
	protected boolean sp;

	// SC is text, so callers compare it as a string; although it is required, it stays null until
	// set.
	@XmlElement(name = "SC", required = true)
	protected String sc;

	public String getCN() {
		return cn;
	}

	public void setCN(String value) {
		this.cn = value;
	}

	public long getNNR() {
		return nnr;
	}

	public void setNNR(long value) {
		this.nnr = value;
	}

	public long getPNID() {
		return pnid;
	}

	public void setPNID(long value) {
		this.pnid = value;
	}

	public boolean isSP() {
		return sp;
	}

	public void setSP(boolean value) {
		this.sp = value;
	}

	public String getSC() {
		return sc;
	}

	public void setSC(String value) {
		this.sc = value;
	}
}
