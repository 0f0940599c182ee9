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

	private Object ltxSortSessionLocation;
	private ClientDeliveryNote clientDeliveryNote;
	private String room;
	private String customerName;

	public Object getLtxSortSessionLocation() {
		return ltxSortSessionLocation;
	}

	public void setLtxSortSessionLocation(Object ltxSortSessionLocation) {
		this.ltxSortSessionLocation = ltxSortSessionLocation;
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

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

}
