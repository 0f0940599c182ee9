package obvatia.bl.scan;

import obvatia.bl.PersistentObjectDesc;

public class ScanFlag extends PersistentObjectDesc
{
	private static final long serialVersionUID = 1L;

	private String code;
	private String flagResponse;

	public ScanFlag()
	{
		super();
	}

	public ScanFlag(long id)
	{
		super(id);
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public void setFlagResponse(String flagResponse)
	{
		this.flagResponse = flagResponse;
	}
}
