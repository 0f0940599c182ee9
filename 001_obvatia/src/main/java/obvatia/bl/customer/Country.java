/*
 * Holds a country with a code, description, default Currency, a tax definition flag and a journal
 * code. The constructor taking id, code and description fills only those three, and
 * fillDefaultValues turns a blank country into empty texts; the other methods are plain field
 * accessors.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObjectDesc;

public class Country extends PersistentObjectDesc
{
	private static final long serialVersionUID = 1L;

	private Currency defaultCurrency;
	private String code;
	private String description;
	private boolean defineTax;
	private String journalCode;

	public Country()
	{
	}

	public Country(long id)
	{
		super(id);
	}

	public Currency getDefaultCurrency()
	{
		return defaultCurrency;
	}

	public void setDefaultCurrency(Currency defaultCurrency)
	{
		this.defaultCurrency = defaultCurrency;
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

	public boolean isDefineTax()
	{
		return defineTax;
	}

	public void setDefineTax(boolean defineTax)
	{
		this.defineTax = defineTax;
	}

	public String getJournalCode()
	{
		return journalCode;
	}

	public void setJournalCode(String journalCode)
	{
		this.journalCode = journalCode;
	}

	/**
	 * Empty texts instead of nulls, for a country that is stored before it is filled in.
	 */
	public void fillDefaultValues()
	{
		// Only code, description and defineTax are reset; defaultCurrency and journalCode keep
		// whatever they held, which is null for a newly built object.
		code = "";
		description = "";
		defineTax = false;
	}
	public Country(long id, String code, String description)
	{
		super(id);
		setCode(code);
		setDescription(description);
	}
}
