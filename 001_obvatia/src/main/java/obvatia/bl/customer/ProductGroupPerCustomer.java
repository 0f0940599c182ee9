/*
 * Gives one customer its own code and description for a product group, plus an active flag. Fields
 * are stored and returned as given; nothing here checks that the custom code is unique or
 * non-empty.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.ProductGroup;

public class ProductGroupPerCustomer extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private Customer customer;
	/**
	 * Defaults to false, so a new entry reads as inactive until setActive(true) is called.
	 */
	private boolean active;
	private ProductGroup productGroup;
	/**
	 * Null until set; getCustomCode and getCustomDescription return these fields only and do not
	 * fall back to anything from the product group.
	 */
	private String customCode;
	private String customDescription;

	public ProductGroupPerCustomer()
	{
	}

	public ProductGroupPerCustomer(long id)
	{
		super(id);
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public void setProductGroup(ProductGroup productGroup)
	{
		this.productGroup = productGroup;
	}

	public String getCustomCode()
	{
		return customCode;
	}

	public String getCustomDescription()
	{
		return customDescription;
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public boolean isActive()
	{
		return active;
	}

	public ProductGroup getProductGroup()
	{
		return productGroup;
	}

	public void setCustomCode(String customCode)
	{
		this.customCode = customCode;
	}

	public void setCustomDescription(String customDescription)
	{
		this.customDescription = customDescription;
	}
}
