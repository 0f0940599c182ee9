/*
 * Persistent link that pairs a treatment type with a business unit and carries one flag,
 * registerByDefault, for that pair. All fields are set and read only through plain accessors, with
 * no checks. The id constructor passes the id unchanged to PersistentObject.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class TreatmentTypePerBU extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private TreatmentType treatmentType;
	/**
	 * A primitive, so a new instance reads false until the setter is called.
	 */
	private boolean registerByDefault;
	private obvatia.bl.plant.BusinessUnit businessUnit;

	public TreatmentTypePerBU()
	{
		super();
	}

	public TreatmentTypePerBU(long id)
	{
		super(id);
	}

	public TreatmentType getTreatmentType()
	{
		return treatmentType;
	}

	public void setTreatmentType(TreatmentType treatmentType)
	{
		this.treatmentType = treatmentType;
	}

	public boolean isRegisterByDefault()
	{
		return registerByDefault;
	}

	public void setRegisterByDefault(boolean registerByDefault)
	{
		this.registerByDefault = registerByDefault;
	}

	public obvatia.bl.plant.BusinessUnit getBusinessUnit()
	{
		return businessUnit;
	}

	public void setBusinessUnit(obvatia.bl.plant.BusinessUnit businessUnit)
	{
		this.businessUnit = businessUnit;
	}
}
