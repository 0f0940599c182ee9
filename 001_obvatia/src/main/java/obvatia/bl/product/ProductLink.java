/*
 * A described persistent record that pairs a code with a product; both are plain references set
 * and read through the accessors, and nothing is checked or derived here.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObjectDesc;

public class ProductLink extends PersistentObjectDesc
{
	private static final long serialVersionUID = 1L;

	private String code;
	private Product product;

	public ProductLink()
	{
		super();
	}

	public ProductLink(long id)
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

	public Product getProduct()
	{
		return product;
	}

	public void setProduct(Product product)
	{
		this.product = product;
	}
}
