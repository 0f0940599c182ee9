package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class ProductFinishingMethod extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private String code;
	private boolean active;
	private Product product;

	public ProductFinishingMethod()
	{
		super();
	}

	public ProductFinishingMethod(long id)
	{
		super(id);
	}

	public String getCode()
	{
		return code;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setProduct(Product product)
	{
		this.product = product;
	}
}
