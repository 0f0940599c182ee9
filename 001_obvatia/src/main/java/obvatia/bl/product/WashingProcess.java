/*
 * Describable washing process with a code, a sort code and a colour, on top of the descriptions
 * that PersistentObjectDesc keeps.
 */
package obvatia.bl.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;

public class WashingProcess extends PersistentObjectDesc
{
	private static final long serialVersionUID = 1L;

	private String code;
	private Color color;
	private String sortCode;

	public WashingProcess()
	{
		super();
	}

	public WashingProcess(long id)
	{
		super(id);
	}

	/**
	 * Builds a process in one step: the id goes to the superclass, the code is stored, and the
	 * single description is handed to the inherited addDescription.
	 */
	public WashingProcess(long id, String code, DescriptionObject description)
	{
		super(id);
		this.code = code;
		addDescription(description);
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public Color getColor()
	{
		return color;
	}

	public String getSortCode()
	{
		return sortCode;
	}

	public void setSortCode(String sortCode)
	{
		this.sortCode = sortCode;
	}

	public void setColor(Color color)
	{
		this.color = color;
	}
}
