/*
 * Describes one entry at a sort-session location: it ties that location to a client and a delivery
 * note, and keeps room and customer name as plain strings. Each field changes only through its
 * setter, and nothing here checks that the client, note and name agree.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

public class LTXSortSessionLocContents extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public LTXSortSessionLocContents() {
		super();
	}

	public LTXSortSessionLocContents(long id) {
		this();
		setID(id);
	}

	private LTXSortSessionLocation ltxSortSessionLocation;
	private Client client;
	private ClientDeliveryNote clientDeliveryNote;
	private String room;
	/**
	 * Kept as its own string rather than read from the client, so it holds whatever value was last
	 * set.
	 */
	private String customerName;

	public LTXSortSessionLocation getLtxSortSessionLocation() {
		return ltxSortSessionLocation;
	}

	public void setLtxSortSessionLocation(LTXSortSessionLocation ltxSortSessionLocation) {
		this.ltxSortSessionLocation = ltxSortSessionLocation;
	}

	public Client getClient() {
		return client;
	}

	public void setClient(Client client) {
		this.client = client;
	}

	public ClientDeliveryNote getClientDeliveryNote() {
		return clientDeliveryNote;
	}

	public void setClientDeliveryNote(ClientDeliveryNote clientDeliveryNote) {
		this.clientDeliveryNote = clientDeliveryNote;
	}

	public String getRoom() {
		return room;
	}

	public void setRoom(String room) {
		this.room = room;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

}
