/*
 * A described persistent record that pairs a code with a size definition, shaped as ProductLink is
 * for a product; both values are set and read unchanged.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObjectDesc;

public class SizeDefinitionLink extends PersistentObjectDesc
{
	private static final long serialVersionUID = 1L;

	private String code;
	private SizeDefinition sizeDefinition;

	public SizeDefinitionLink()
	{
		super();
	}

	public SizeDefinitionLink(long id)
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

	public SizeDefinition getSizeDefinition()
	{
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition)
	{
		this.sizeDefinition = sizeDefinition;
	}
}
