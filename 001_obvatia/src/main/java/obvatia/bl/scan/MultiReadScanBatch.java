package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;

public class MultiReadScanBatch extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private Workstation workstation;

	public MultiReadScanBatch()
	{
		super();
	}

	public MultiReadScanBatch(long id)
	{
		super(id);
	}

	public void setWorkstation(Workstation workstation)
	{
		this.workstation = workstation;
	}
}
