/*
 * A reason code with per-language descriptions; the code can only be given through the
 * three-argument constructor, which also adds one description, and it has no setter.
 */
package obvatia.bl.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;

public class GainLostReason extends PersistentObjectDesc
{
	private static final long serialVersionUID = 1L;

	private String code;

	public GainLostReason()
	{
	}

	public GainLostReason(long id)
	{
		super(id);
	}

	public GainLostReason(long id, String code, DescriptionObject description)
	{
		super(id);
		this.code = code;
		addDescription(description);
	}

	public String getCode()
	{
		return code;
	}
}
