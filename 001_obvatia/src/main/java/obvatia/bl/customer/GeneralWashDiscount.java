package obvatia.bl.customer;

import obvatia.bl.product.SizeDefinition;

public class GeneralWashDiscount extends GenericDiscount
{
	private static final long serialVersionUID = 1L;

	private SizeDefinition sizeDefinition;

	public GeneralWashDiscount()
	{
	}

	public GeneralWashDiscount(long id)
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
}
