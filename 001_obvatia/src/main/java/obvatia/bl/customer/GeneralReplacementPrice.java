package obvatia.bl.customer;

import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class GeneralReplacementPrice extends GenericPrice
{
	private static final long serialVersionUID = 1L;

	private Product product;
	private SizeDefinition sizeDefinition;

	public GeneralReplacementPrice()
	{
	}

	public GeneralReplacementPrice(long id)
	{
		super(id);
	}

	public Product getProduct()
	{
		return product;
	}

	public void setProduct(Product product)
	{
		this.product = product;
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
