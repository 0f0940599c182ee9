/*
 * Carries a client's number and name next to its persistent ID, and it is the type
 * ClientDeliveryNote uses for the client a note was moved from; both values are stored as given.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

public class ClientLink extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public ClientLink() {
		super();
	}

	public ClientLink(long id) {
		this();
		setID(id);
	}

	private long clientNumber;
	private String clientName;

	public void setClientNumber(long clientNumber) {
		this.clientNumber = clientNumber;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

}
