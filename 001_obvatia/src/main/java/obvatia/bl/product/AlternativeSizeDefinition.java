/*
 * Links one SizeDefinition to another that may serve as its alternative. The pair has a direction,
 * from sizeDefinition to alternativeSizeDefinition. Nothing here stops both fields naming the same
 * object, leaving either null, or recording the same pair twice.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class AlternativeSizeDefinition extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private SizeDefinition sizeDefinition;
	private SizeDefinition alternativeSizeDefinition;

	public AlternativeSizeDefinition()
	{
		super();
	}

	public AlternativeSizeDefinition(long id)
	{
		super(id);
	}

	public SizeDefinition getSizeDefinition()
	{
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition)
	{
		this.sizeDefinition = sizeDefinition;
	}

	public SizeDefinition getAlternativeSizeDefinition()
	{
		return alternativeSizeDefinition;
	}

	public void setAlternativeSizeDefinition(SizeDefinition alternativeSizeDefinition)
	{
		this.alternativeSizeDefinition = alternativeSizeDefinition;
	}
}
