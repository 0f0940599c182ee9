package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class ProductWashingProcess extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private Product product;

	public ProductWashingProcess()
	{
		super();
	}

	public ProductWashingProcess(long id)
	{
		super(id);
	}

	public void setProduct(Product product)
	{
		this.product = product;
	}
}
