/*
 * Carries a customer's EDI information as a persistent object whose only field is a ContactPerson,
 * set and read as a plain reference.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class CustomerEDIInfo extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private ContactPerson contactPerson;

	public CustomerEDIInfo()
	{
	}

	public CustomerEDIInfo(long id)
	{
		super(id);
	}

	public ContactPerson getContactPerson()
	{
		return contactPerson;
	}

	public void setContactPerson(ContactPerson contactPerson)
	{
		this.contactPerson = contactPerson;
	}
}
