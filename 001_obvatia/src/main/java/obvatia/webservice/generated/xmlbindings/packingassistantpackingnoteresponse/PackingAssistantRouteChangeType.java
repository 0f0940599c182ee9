/*
 * A JAXB holder for the route data: RCID and RNR are required numbers, D and FD optional texts,
 * and the three counters QN, QP and QC are required values held as BigInteger.
 */
package obvatia.webservice.generated.xmlbindings.packingassistantpackingnoteresponse;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

// Binding of the XML of the web service interface (the schema of the message), as JAXB reads and writes it.
/** The route of a packing note: route control ID (RCID), route number (RNR), description (D), driving day (FD), notes new, in progress and completed (QN, QP, QC). */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PackingAssistantRouteChangeType", propOrder = { "rcid", "rnr", "d", "fd", "qn", "qp", "qc" })
public class PackingAssistantRouteChangeType {

	@XmlElement(name = "RCID", required = true)
	protected long rcid;

	@XmlElement(name = "RNR", required = true)
	protected int rnr;

	@XmlElement(name = "D")
	protected String d;

	// The driving day is plain text, not a date type, and no format is parsed here.
	@XmlElement(name = "FD")
	protected String fd;

	// BigInteger holds counts of any size, but as objects the three counters stay null until set,
	// while the primitives RCID and RNR read 0 when unset.
	@XmlElement(name = "QN", required = true)
	protected java.math.BigInteger qn;

	@XmlElement(name = "QP", required = true)
	protected java.math.BigInteger qp;

	@XmlElement(name = "QC", required = true)
	protected java.math.BigInteger qc;

	public long getRCID() {
		return rcid;
	}

	public void setRCID(long value) {
		this.rcid = value;
	}

	public int getRNR() {
		return rnr;
	}

	public void setRNR(int value) {
		this.rnr = value;
	}

	public String getD() {
		return d;
	}

	public void setD(String value) {
		this.d = value;
	}

	public String getFD() {
		return fd;
	}

	public void setFD(String value) {
		this.fd = value;
	}

	public java.math.BigInteger getQN() {
		return qn;
	}

	public void setQN(java.math.BigInteger value) {
		this.qn = value;
	}

	public java.math.BigInteger getQP() {
		return qp;
	}

	public void setQP(java.math.BigInteger value) {
		this.qp = value;
	}

	public java.math.BigInteger getQC() {
		return qc;
	}

	public void setQC(java.math.BigInteger value) {
		this.qc = value;
	}
}
