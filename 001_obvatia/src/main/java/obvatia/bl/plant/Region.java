/*
 * Persistent descriptive record that adds one code string to what PersistentObjectDesc holds; the
 * long constructor hands the id to the parent.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObjectDesc;

public class Region extends PersistentObjectDesc
{
	private static final long serialVersionUID = 1L;

	private String code;

	public Region()
	{
	}

	public Region(long id)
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
