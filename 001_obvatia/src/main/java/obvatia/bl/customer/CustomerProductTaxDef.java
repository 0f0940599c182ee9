/*
 * A persisted assignment of a tax group to a customer and product, with an int type that nothing
 * here checks. All four fields go through plain setters with no validation, so any of them may
 * stay null or zero.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.product.Product;

public class CustomerProductTaxDef extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private Customer customer;
	private int type;
	private Product product;
	private TaxGroup taxGroup;

	public CustomerProductTaxDef()
	{
	}

	public CustomerProductTaxDef(long id)
	{
		super(id);
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public Product getProduct()
	{
		return product;
	}

	public void setProduct(Product product)
	{
		this.product = product;
	}

	public TaxGroup getTaxGroup()
	{
		return taxGroup;
	}

	public void setTaxGroup(TaxGroup taxGroup)
	{
		this.taxGroup = taxGroup;
	}
}
