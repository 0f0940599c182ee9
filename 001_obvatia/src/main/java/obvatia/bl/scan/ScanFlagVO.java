/*
 * Light stored form of a scan flag: its ID, the user's response and whether the flag counts in the
 * completeness check. ScanFlag.createVO builds one; extractVO lets code holding a list of either
 * kind treat both alike.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class ScanFlagVO extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private String flagResponse;
	private boolean includeInCompletnessCheck;

	public ScanFlagVO()
	{
		super();
	}

	public ScanFlagVO(long id)
	{
		super(id);
	}

	public String getFlagResponse()
	{
		return flagResponse;
	}

	public void setFlagResponse(String flagResponse)
	{
		this.flagResponse = flagResponse;
	}

	public boolean isIncludeInCompletnessCheck()
	{
		return includeInCompletnessCheck;
	}

	public void setIncludeInCompletnessCheck(boolean includeInCompletnessCheck)
	{
		this.includeInCompletnessCheck = includeInCompletnessCheck;
	}

	/**
	 * The light copy of a scan flag, or the object itself when it is one already.
	 */
	public static ScanFlagVO extractVO(Object o)
	{
		if (o instanceof ScanFlagVO)
			return (ScanFlagVO) o;
		if (o instanceof ScanFlag)
			return ((ScanFlag) o).createVO();
		// Anything else, null included, gives null, so callers must handle a null result.
		return null;
	}
}
