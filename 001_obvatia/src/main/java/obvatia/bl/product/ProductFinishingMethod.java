/*
 * Adds a link back to the owning Product to a finishing method; both constructors only pass
 * through to FinishingMethod, and product stays null until setProduct is called.
 */
package obvatia.bl.product;

/**
 * A finishing method as one of the finishing methods of a product (its ID is the finishing
 * method's).
 */
public class ProductFinishingMethod extends FinishingMethod
{
	private static final long serialVersionUID = 1L;

	private Product product;

	public ProductFinishingMethod()
	{
		super();
	}

	public ProductFinishingMethod(long id)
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
}
