package obvatia.bl.scan;

import java.sql.Timestamp;
import obvatia.bl.PersistentObject;

public class UniqueItemBufferInfo extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private Timestamp lastScanTimestamp;
	private Object prevProductionProcessBuffer;
	private Object productionProcessBuffer;

	public UniqueItemBufferInfo()
	{
		super();
	}

	public UniqueItemBufferInfo(long id)
	{
		super(id);
	}

	public Timestamp getLastScanTimestamp()
	{
		return lastScanTimestamp;
	}

	public Object getPrevProductionProcessBuffer()
	{
		return prevProductionProcessBuffer;
	}

	public Object getProductionProcessBuffer()
	{
		return productionProcessBuffer;
	}
}
