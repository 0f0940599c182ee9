package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class TemporaryRentStop extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private StandardDeliveryLine standardDeliveryLine;

	public TemporaryRentStop()
	{
	}

	public TemporaryRentStop(long id)
	{
		super(id);
	}

	public void setStandardDeliveryLine(StandardDeliveryLine standardDeliveryLine)
	{
		this.standardDeliveryLine = standardDeliveryLine;
	}
}
