/*
 * Links a quality test type to a business unit and marks whether it is the default type there; the
 * links are plain references set through the accessors.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.BusinessUnit;

public class QualityTestTypePerBU extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private BusinessUnit businessUnit;
	private QualityTestType qualityTestType;
	/**
	 * Stored as given; this class does not compare the flag with other rows for the same business
	 * unit.
	 */
	private boolean defaultType;

	public QualityTestTypePerBU()
	{
		super();
	}

	public QualityTestTypePerBU(long id)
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

	public QualityTestType getQualityTestType()
	{
		return qualityTestType;
	}

	public void setQualityTestType(QualityTestType qualityTestType)
	{
		this.qualityTestType = qualityTestType;
	}

	public boolean isDefaultType()
	{
		return defaultType;
	}

	public void setDefaultType(boolean defaultType)
	{
		this.defaultType = defaultType;
	}
}
