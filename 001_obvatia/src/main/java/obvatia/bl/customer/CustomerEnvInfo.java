/*
 * Holds a customer's environmental data: the municipality and waste site, a yearly waste figure as
 * a long, and the start and end dates of a power of attorney as java.sql.Date. Each value is a
 * plain field with accessors.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class CustomerEnvInfo extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private Municipality municipality;
	private WasteSite wasteSite;
	/**
	 * A whole number with no unit set here; it is 0 until set.
	 */
	private long wastePerYear;
	private java.sql.Date startDatePowerOfAtt;
	/**
	 * Start and end are stored as given, each on its own, with no check of their order, and either
	 * may be null.
	 */
	private java.sql.Date endDatePowerOfAtt;

	public CustomerEnvInfo()
	{
	}

	public CustomerEnvInfo(long id)
	{
		super(id);
	}

	public Municipality getMunicipality()
	{
		return municipality;
	}

	public void setMunicipality(Municipality municipality)
	{
		this.municipality = municipality;
	}

	public WasteSite getWasteSite()
	{
		return wasteSite;
	}

	public void setWasteSite(WasteSite wasteSite)
	{
		this.wasteSite = wasteSite;
	}

	public long getWastePerYear()
	{
		return wastePerYear;
	}

	public void setWastePerYear(long wastePerYear)
	{
		this.wastePerYear = wastePerYear;
	}

	public java.sql.Date getStartDatePowerOfAtt()
	{
		return startDatePowerOfAtt;
	}

	public void setStartDatePowerOfAtt(java.sql.Date startDatePowerOfAtt)
	{
		this.startDatePowerOfAtt = startDatePowerOfAtt;
	}

	public java.sql.Date getEndDatePowerOfAtt()
	{
		return endDatePowerOfAtt;
	}

	public void setEndDatePowerOfAtt(java.sql.Date endDatePowerOfAtt)
	{
		this.endDatePowerOfAtt = endDatePowerOfAtt;
	}
}
