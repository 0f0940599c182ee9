/*
 * Plain data holder for one pair of business units and the two percentages between them. Nothing
 * here computes with the percentages or checks their range, and both business units stay null
 * until they are set.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObject;

/**
 * The internal calculation of a business unit with a processing business unit (module
 * INTERNALCALC): the percentages of the logistics (LOG) and of the goods (COG) charged between
 * them (table BUSINESSUNITINTERNALCALCINFO).
 */
public class BusinessUnitInternalCalcInfo extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private BusinessUnit businessUnit;
	private BusinessUnit processingBusinessUnit;
	/**
	 * Both percentages are doubles that start at 0.0 when never set, and that cannot be told apart
	 * from a stored zero.
	 */
	private double percentageLog;
	private double percentageCog;

	public BusinessUnitInternalCalcInfo()
	{
	}

	public BusinessUnitInternalCalcInfo(long id)
	{
		super(id);
	}

	public BusinessUnit getBusinessUnit()
	{
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit)
	{
		this.businessUnit = businessUnit;
	}

	public BusinessUnit getProcessingBusinessUnit()
	{
		return processingBusinessUnit;
	}

	public void setProcessingBusinessUnit(BusinessUnit processingBusinessUnit)
	{
		this.processingBusinessUnit = processingBusinessUnit;
	}

	public double getPercentageLog()
	{
		return percentageLog;
	}

	public void setPercentageLog(double percentageLog)
	{
		this.percentageLog = percentageLog;
	}

	public double getPercentageCog()
	{
		return percentageCog;
	}

	public void setPercentageCog(double percentageCog)
	{
		this.percentageCog = percentageCog;
	}
}
