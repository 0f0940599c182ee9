package obvatia.bl.product;

import java.io.Serializable;

public class ProductCatalogue implements Serializable
{
	private static final long serialVersionUID = 1L;

	private Product product;

	public void setProduct(Product product)
	{
		this.product = product;
	}
}
