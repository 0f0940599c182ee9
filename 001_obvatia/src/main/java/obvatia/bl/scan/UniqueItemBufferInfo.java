package obvatia.bl.scan;

import java.io.Serializable;

public class UniqueItemBufferInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private Object prevProductionProcessBuffer;
	private Object productionProcessBuffer;

	public Object getPrevProductionProcessBuffer()
	{
		return prevProductionProcessBuffer;
	}

	public Object getProductionProcessBuffer()
	{
		return productionProcessBuffer;
	}
}
