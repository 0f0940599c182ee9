/*
 * A persistent record that adds one code string to what PersistentObjectDesc supplies; both
 * constructors defer to the superclass, one of them passing an id.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObjectDesc;

public class LossGraceScheme extends PersistentObjectDesc
{
	private static final long serialVersionUID = 1L;

	private String code;

	public LossGraceScheme()
	{
		super();
	}

	public LossGraceScheme(long id)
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
