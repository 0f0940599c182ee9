package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class CustomerEnvInfo extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private Municipality municipality;
	private WasteSite wasteSite;
	private int wastePerYear;
	private String startDatePowerOfAtt;
	private String endDatePowerOfAtt;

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

	public int getWastePerYear()
	{
		return wastePerYear;
	}

	public void setWastePerYear(int wastePerYear)
	{
		this.wastePerYear = wastePerYear;
	}

	public String getStartDatePowerOfAtt()
	{
		return startDatePowerOfAtt;
	}

	public void setStartDatePowerOfAtt(String startDatePowerOfAtt)
	{
		this.startDatePowerOfAtt = startDatePowerOfAtt;
	}

	public String getEndDatePowerOfAtt()
	{
		return endDatePowerOfAtt;
	}

	public void setEndDatePowerOfAtt(String endDatePowerOfAtt)
	{
		this.endDatePowerOfAtt = endDatePowerOfAtt;
	}
}
