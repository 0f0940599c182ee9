/*
 * Persistent contact person belonging to a Customer, carrying a number, a function, a name and
 * contact texts. A new object starts active and not marked as the invoice contact. Every other
 * field is null or 0 until set, and all setters store values as given.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class ContactPerson extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private Customer customer;
	/**
	 * Plain int, 0 until set; nothing here keeps it unique among the contacts of one customer.
	 */
	private int contactPersonNumber;
	private ContactPersonFunction contactPersonFunction;
	/**
	 * False by default; nothing in this class limits how many contacts of a customer have it set.
	 */
	private boolean invoiceContactPerson;
	// a new one (added on its screen) is active
	private boolean active = true;
	private String name;
	private String phone;
	private String eMail;
	private String mobilePhone;
	private String fax;

	public ContactPerson()
	{
	}

	public ContactPerson(long id)
	{
		super(id);
	}

	/**
	 * Sets only number and name and does not call the id constructor. The customer link stays null
	 * and the person starts active, so setCustomer must be called to attach it to a customer.
	 */
	public ContactPerson(int contactPersonNumber, String name)
	{
		this.contactPersonNumber = contactPersonNumber;
		this.name = name;
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}

	public int getContactPersonNumber()
	{
		return contactPersonNumber;
	}

	public void setContactPersonNumber(int contactPersonNumber)
	{
		this.contactPersonNumber = contactPersonNumber;
	}

	public ContactPersonFunction getContactPersonFunction()
	{
		return contactPersonFunction;
	}

	public void setContactPersonFunction(ContactPersonFunction contactPersonFunction)
	{
		this.contactPersonFunction = contactPersonFunction;
	}

	public boolean isInvoiceContactPerson()
	{
		return invoiceContactPerson;
	}

	public void setInvoiceContactPerson(boolean invoiceContactPerson)
	{
		this.invoiceContactPerson = invoiceContactPerson;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getPhone()
	{
		return phone;
	}

	public void setPhone(String phone)
	{
		this.phone = phone;
	}

	public String getEMail()
	{
		return eMail;
	}

	public void setEMail(String eMail)
	{
		this.eMail = eMail;
	}

	public String getMobilePhone()
	{
		return mobilePhone;
	}

	public void setMobilePhone(String mobilePhone)
	{
		this.mobilePhone = mobilePhone;
	}

	public String getFax()
	{
		return fax;
	}

	public void setFax(String fax)
	{
		this.fax = fax;
	}
}
