/*
 * A persisted delivery point entry with a code and a description. The id constructor passes its id
 * to PersistentObject; the no-argument constructor passes nothing.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class DeliveryPointLink extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private String code;
	private String description;

	public DeliveryPointLink()
	{
	}

	public DeliveryPointLink(long id)
	{
		super(id);
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
}
