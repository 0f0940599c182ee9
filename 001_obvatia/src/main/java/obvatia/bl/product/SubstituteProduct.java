/*
 * A described persistent record that holds a product reference and a code, both stored as given
 * through their setters.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObjectDesc;

public class SubstituteProduct extends PersistentObjectDesc
{
	private static final long serialVersionUID = 1L;

	private Product product;
	private String code;

	public SubstituteProduct()
	{
		super();
	}

	public SubstituteProduct(long id)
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

	public void setCode(String code)
	{
		this.code = code;
	}
}
