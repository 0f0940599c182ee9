/*
 * Holds the masks for national and international phone numbers, stored as given with no format
 * check.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class PhoneFaxDefinition extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private String nationalPhoneNoMask;
	private String internationalPhoneMask;

	public PhoneFaxDefinition()
	{
	}

	public PhoneFaxDefinition(long id)
	{
		super(id);
	}

	public String getNationalPhoneNoMask()
	{
		return nationalPhoneNoMask;
	}

	public void setNationalPhoneNoMask(String nationalPhoneNoMask)
	{
		this.nationalPhoneNoMask = nationalPhoneNoMask;
	}

	public String getInternationalPhoneMask()
	{
		return internationalPhoneMask;
	}

	public void setInternationalPhoneMask(String internationalPhoneMask)
	{
		this.internationalPhoneMask = internationalPhoneMask;
	}
}
