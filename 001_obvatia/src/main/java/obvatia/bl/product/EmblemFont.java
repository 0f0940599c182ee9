/*
 * Holds a persistent code and description pair for a font, with the id constructor passing the key
 * on to PersistentObject; both strings stay null until set.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class EmblemFont extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private String code;
	private String description;

	public EmblemFont()
	{
		super();
	}

	public EmblemFont(long id)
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

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

}
