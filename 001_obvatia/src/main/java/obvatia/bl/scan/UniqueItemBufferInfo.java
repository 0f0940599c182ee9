package obvatia.bl.scan;

import java.io.Serializable;
import java.sql.Timestamp;

public class UniqueItemBufferInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private Timestamp lastScanTimestamp;
	private Object prevProductionProcessBuffer;
	private Object productionProcessBuffer;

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
