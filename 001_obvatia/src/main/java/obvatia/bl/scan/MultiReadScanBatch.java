package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.plant.BusinessUnit;

public class MultiReadScanBatch extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private BusinessUnit businessUnit;
	private Workstation workstation;

	public MultiReadScanBatch()
	{
		super();
	}

	public MultiReadScanBatch(long id)
	{
		super(id);
	}

	public BusinessUnit getBusinessUnit()
	{
		return businessUnit;
	}

	public Workstation getWorkstation()
	{
		return workstation;
	}

	public void setBusinessUnit(BusinessUnit businessUnit)
	{
		this.businessUnit = businessUnit;
	}

	public void setWorkstation(Workstation workstation)
	{
		this.workstation = workstation;
	}
}
