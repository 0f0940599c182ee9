/*
 * A Flag as met during one scan, with the user's response attached, and the bridge to the lighter
 * ScanFlagVO that is stored. The copying constructor takes over the flag's ID, code, descriptions
 * and completeness setting; createVO keeps only the ID, the response and that setting, so code and
 * descriptions do not reach the light copy.
 */
package obvatia.bl.scan;

import obvatia.bl.garment.Flag;

public class ScanFlag extends Flag
{
	private static final long serialVersionUID = 1L;

	private String flagResponse;

	public ScanFlag(long id)
	{
		super(id);
	}

	/**
	 * The flag as it was met on a scan, with the user's answer to it (null when the flag asks for
	 * no answer).
	 */
	public ScanFlag(Flag flag, String flagResponse)
	{
		super(flag.getID());
		setCode(flag.getCode());
		setAllDescriptions(flag.getAllDescriptions());
		setIncludeInCompletnessCheck(flag.isIncludeInCompletnessCheck());
		this.flagResponse = flagResponse;
	}

	public String getFlagResponse()
	{
		return flagResponse;
	}

	public void setFlagResponse(String flagResponse)
	{
		this.flagResponse = flagResponse;
	}

	/**
	 * The light copy that is stored with the scan.
	 */
	public ScanFlagVO createVO()
	{
		ScanFlagVO vo = new ScanFlagVO(getID());
		vo.setFlagResponse(flagResponse);
		vo.setIncludeInCompletnessCheck(isIncludeInCompletnessCheck());
		return vo;
	}
}
