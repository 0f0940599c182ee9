package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class BatchJob extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private long status;
	private Object useAtWorkstation;

	public long getStatus()
	{
		return status;
	}

	public Object getUseAtWorkstation()
	{
		return useAtWorkstation;
	}
}
