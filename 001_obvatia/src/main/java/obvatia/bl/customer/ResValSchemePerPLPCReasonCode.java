package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class ResValSchemePerPLPCReasonCode extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	public ResValSchemePerPLPCReasonCode()
	{
	}

	public ResValSchemePerPLPCReasonCode(long id)
	{
		super(id);
	}
}
