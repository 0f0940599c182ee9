/*
 * Header of a cost price list with a code, a description and a currency. CostPriceListDetail rows
 * point to it for their prices, and CostPriceListPerPlant assigns it to a plant for a date range
 * and a price kind.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;

public class CostPriceList extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private String code;
	private String description;

	private Currency currency;

	public CostPriceList()
	{
	}

	public CostPriceList(long id)
	{
		super(id);
	}

	public Currency getCurrency()
	{
		return currency;
	}

	public void setCurrency(Currency currency)
	{
		this.currency = currency;
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
}
