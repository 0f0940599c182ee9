/*
 * Holds a currency with its code, description, exchange rate, a number of decimals and a separate
 * number of decimals for invoice amounts. All accessors store and return the fields as given; no
 * rounding or conversion is done here.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class Currency extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private int invoiceAmountDecimals;
	private String code;
	private int decimals;
	private String description;
	private double exchangeRate;

	public Currency()
	{
	}

	public Currency(long id)
	{
		super(id);
	}

	/**
	 * Sets code, exchange rate and decimals only; invoiceAmountDecimals stays 0 and description
	 * stays null until their setters run.
	 */
	public Currency(long id, String code, double exchangeRate, int decimals)
	{
		super(id);
		this.code = code;
		this.exchangeRate = exchangeRate;
		this.decimals = decimals;
	}

	public int getInvoiceAmountDecimals()
	{
		return invoiceAmountDecimals;
	}

	public void setInvoiceAmountDecimals(int invoiceAmountDecimals)
	{
		this.invoiceAmountDecimals = invoiceAmountDecimals;
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public int getDecimals()
	{
		return decimals;
	}

	public void setDecimals(int decimals)
	{
		this.decimals = decimals;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public double getExchangeRate()
	{
		return exchangeRate;
	}

	public void setExchangeRate(double exchangeRate)
	{
		this.exchangeRate = exchangeRate;
	}
}
