/*
 * Persistent record with a code and an active flag; a new instance starts inactive, because the
 * boolean defaults to false until setActive(true).
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class MRPCode extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private String code;
	private boolean active;

	public MRPCode()
	{
		super();
	}

	public MRPCode(long id)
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

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}
}
