package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class ScanFlagVO extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private String flagResponse;
	private boolean includeInCompletnessCheck;

	public String getFlagResponse()
	{
		return flagResponse;
	}

	public boolean isIncludeInCompletnessCheck()
	{
		return includeInCompletnessCheck;
	}
}
