package obvatia.bl.customer;

import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.Product;

public class CustomerProductTaxTurnoverDef extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private long customerID;
	private Product product;
	private String rentTax;
	private String washTax;
	private String replacementTax;
	private String salesTax;
	private String washCOGTax;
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

	public String getRentTax()
	{
		return rentTax;
	}

	public String getWashTax()
	{
		return washTax;
	}

	public String getReplacementTax()
	{
		return replacementTax;
	}

	public String getSalesTax()
	{
		return salesTax;
	}

	public String getWashCOGTax()
	{
		return washCOGTax;
	}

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
