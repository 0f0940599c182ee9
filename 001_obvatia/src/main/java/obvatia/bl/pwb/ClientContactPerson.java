/*
 * Holds one contact person of a client as plain mutable state: a number, a name, phone, mobile,
 * fax and email texts, an address object, an invoice-contact flag and an int invoice code. The
 * owning client is kept only as its ID in a long, not as a reference. Every getter returns its
 * field as is and every setter overwrites it, with nothing validated or derived.
 */
package obvatia.bl.pwb;

import obvatia.bl.customer.Address;

import obvatia.bl.PersistentObject;

public class ClientContactPerson extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public ClientContactPerson() {
		super();
	}

	/**
	 * Chains to the no-argument constructor first, so the superclass is set up before the
	 * inherited setID stores the key.
	 */
	public ClientContactPerson(long id) {
		this();
		setID(id);
	}

	private int number;
	private boolean invoiceContactPerson;
	private String email;
	/**
	 * An int code whose values are not interpreted here, and no range is checked.
	 */
	private int sendInvoiceBy;
	/**
	 * Only the client's key is kept, so getting the client itself needs a lookup by this value; it
	 * reads 0 until setClientID is called.
	 */
	private long clientID;
	private String name;
	private String phone;
	private Address address;
	private String mobilePhone;
	private String fax;

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public boolean isInvoiceContactPerson() {
		return invoiceContactPerson;
	}

	public void setInvoiceContactPerson(boolean invoiceContactPerson) {
		this.invoiceContactPerson = invoiceContactPerson;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public int getSendInvoiceBy() {
		return sendInvoiceBy;
	}

	public void setSendInvoiceBy(int sendInvoiceBy) {
		this.sendInvoiceBy = sendInvoiceBy;
	}

	public void setClientID(long clientID) {
		this.clientID = clientID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public Address getAddress() {
		return address;
	}

	public void setAddress(Address address) {
		this.address = address;
	}

	public String getMobilePhone() {
		return mobilePhone;
	}

	public void setMobilePhone(String mobilePhone) {
		this.mobilePhone = mobilePhone;
	}

	public String getFax() {
		return fax;
	}

	public void setFax(String fax) {
		this.fax = fax;
	}

	public long getClientID() {
		return clientID;
	}

}
