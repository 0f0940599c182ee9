/*
 * A JAXB holder whose field access maps transactionType and function to the required
 * TransactionType and Function elements of the ABSServiceHeader root, written in that order.
 */
package obvatia.webservice.generated.xmlbindings.absserviceheader;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlRootElement;

// Binding of the XML of the web service interface (the schema of the message), as JAXB reads and writes it.
/** The header of a web service call: the transaction and the function asked for. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "transactionType", "function" })
@XmlRootElement(name = "ABSServiceHeader")
public class ABSServiceHeader {

	// Both strings stay null until they are set or read from XML; the setters accept any value
	// without checks.
	@XmlElement(name = "TransactionType", required = true)
	protected String transactionType;

	@XmlElement(name = "Function", required = true)
	protected String function;

	public String getTransactionType() {
		return transactionType;
	}

	public void setTransactionType(String value) {
		this.transactionType = value;
	}

	public String getFunction() {
		return function;
	}

	public void setFunction(String value) {
		this.function = value;
	}
}
