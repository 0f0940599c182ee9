package obvatia.bl.scan;

import java.io.Serializable;

public class UniqueItemScanInfoMultiReadWithException implements Serializable
{
	private static final long serialVersionUID = 1L;

	public UniqueItemScanInfoMultiReadWithException()
	{
	}
}
