/*
 * A persistent record that joins one product to one washing process; it holds only the two
 * references, so any rule on how many processes a product may have lies outside this class.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class ProductWashingProcess extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private Product product;
	private WashingProcess washingProcess;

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

	public Product getProduct()
	{
		return product;
	}

	public WashingProcess getWashingProcess()
	{
		return washingProcess;
	}

	public void setWashingProcess(WashingProcess washingProcess)
	{
		this.washingProcess = washingProcess;
	}
}
