/*
 * Persistent type that adds a single code text to PersistentObjectDesc; the code is stored as
 * given and is null until set.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObjectDesc;

public class CommunicationMethod extends PersistentObjectDesc
{
	private static final long serialVersionUID = 1L;

	private String code;

	public CommunicationMethod()
	{
	}

	public CommunicationMethod(long id)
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
}
