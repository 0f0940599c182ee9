/*
 * Adds a code string to the fields PersistentObjectDesc already holds for a fabric.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObjectDesc;

public class Fabric extends PersistentObjectDesc
{
	private static final long serialVersionUID = 1L;

	private String code;

	public Fabric()
	{
		super();
	}

	public Fabric(long id)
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
