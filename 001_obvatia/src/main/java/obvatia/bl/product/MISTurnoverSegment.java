/*
 * Persistent record holding only a code, null until setCode; the ID constructor hands its value to
 * PersistentObject.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class MISTurnoverSegment extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private String code;

	public MISTurnoverSegment()
	{
		super();
	}

	public MISTurnoverSegment(long id)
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
