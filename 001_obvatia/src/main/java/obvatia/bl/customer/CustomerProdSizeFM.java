/*
 * A persisted record that ties a customer, product, size definition and finishing method to an
 * integer quantity. Its fields are filled only through the five-argument constructor and read
 * through getters, so a different quantity needs a new instance.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class CustomerProdSizeFM extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private Product product;
	private SizeDefinition sizeDefinition;
	private Customer customer;
	private FinishingMethod finishingMethod;
	private int qty;

	public CustomerProdSizeFM()
	{
	}

	/**
	 * The id-only and no-argument constructors leave every reference null and qty at zero.
	 */
	public CustomerProdSizeFM(long id)
	{
		super(id);
	}

	public CustomerProdSizeFM(Customer customer, Product product, SizeDefinition sizeDefinition, FinishingMethod finishingMethod, int qty)
	{
		this.customer = customer;
		this.product = product;
		this.sizeDefinition = sizeDefinition;
		this.finishingMethod = finishingMethod;
		this.qty = qty;
	}

	public Product getProduct()
	{
		return product;
	}

	public SizeDefinition getSizeDefinition()
	{
		return sizeDefinition;
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public FinishingMethod getFinishingMethod()
	{
		return finishingMethod;
	}

	public int getQty()
	{
		return qty;
	}
}
