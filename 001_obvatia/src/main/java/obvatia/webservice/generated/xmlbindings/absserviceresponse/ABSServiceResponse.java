/*
 * A JAXB holder for the answer status: ReturnCode is required, the two error messages are
 * optional, and they are written after it in the propOrder sequence.
 */
package obvatia.webservice.generated.xmlbindings.absserviceresponse;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlRootElement;

// Binding of the XML of the web service interface (the schema of the message), as JAXB reads and writes it.
/** The header of the answer: the return code and, for a fault, its messages. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "returnCode", "detailedErrorMessage", "additionalErrorMessage" })
@XmlRootElement(name = "ABSServiceResponse")
public class ABSServiceResponse {

	// The return code is text, so callers compare it as a string, not as a number.
	@XmlElement(name = "ReturnCode", required = true)
	protected String returnCode;

	// An optional element that is missing from the XML leaves the field null, and a null value is
	// left out when the object is written.
	@XmlElement(name = "DetailedErrorMessage")
	protected String detailedErrorMessage;

	@XmlElement(name = "AdditionalErrorMessage")
	protected String additionalErrorMessage;

	public String getReturnCode() {
		return returnCode;
	}

	public void setReturnCode(String value) {
		this.returnCode = value;
	}

	public String getDetailedErrorMessage() {
		return detailedErrorMessage;
	}

	public void setDetailedErrorMessage(String value) {
		this.detailedErrorMessage = value;
	}

	public String getAdditionalErrorMessage() {
		return additionalErrorMessage;
	}

	public void setAdditionalErrorMessage(String value) {
		this.additionalErrorMessage = value;
	}
}
