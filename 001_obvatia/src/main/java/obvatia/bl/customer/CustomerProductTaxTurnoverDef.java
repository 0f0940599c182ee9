/*
 * A persisted, read-only view for one customer and product that pairs each of five charge
 * categories (rent, wash, replacement, sales and washCOG) with a tax group and a list of turnover
 * groups. The customer is held only by its numeric ID, while the product is a full object.
 */
package obvatia.bl.customer;

import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.product.Product;

public class CustomerProductTaxTurnoverDef extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private long customerID;
	private Product product;
	private TaxGroup rentTax;
	private TaxGroup washTax;
	private TaxGroup replacementTax;
	private TaxGroup salesTax;
	private TaxGroup washCOGTax;
	private ArrayList rentTurnoverGroups;
	private ArrayList washTurnoverGroups;
	private ArrayList replacementTurnoverGroups;
	private ArrayList salesTurnoverGroups;
	private ArrayList washCOGTurnoverGroups;

	public CustomerProductTaxTurnoverDef()
	{
	}

	public CustomerProductTaxTurnoverDef(long id)
	{
		super(id);
	}

	public long getCustomerID()
	{
		return customerID;
	}

	public Product getProduct()
	{
		return product;
	}

	public TaxGroup getRentTax()
	{
		return rentTax;
	}

	public TaxGroup getWashTax()
	{
		return washTax;
	}

	public TaxGroup getReplacementTax()
	{
		return replacementTax;
	}

	public TaxGroup getSalesTax()
	{
		return salesTax;
	}

	public TaxGroup getWashCOGTax()
	{
		return washCOGTax;
	}

	/**
	 * Each list getter returns the stored ArrayList itself, with untyped elements. A caller that
	 * adds or removes entries therefore changes this object's state.
	 */
	public ArrayList getRentTurnoverGroups()
	{
		return rentTurnoverGroups;
	}

	public ArrayList getWashTurnoverGroups()
	{
		return washTurnoverGroups;
	}

	public ArrayList getReplacementTurnoverGroups()
	{
		return replacementTurnoverGroups;
	}

	public ArrayList getSalesTurnoverGroups()
	{
		return salesTurnoverGroups;
	}

	public ArrayList getWashCOGTurnoverGroups()
	{
		return washCOGTurnoverGroups;
	}
}
