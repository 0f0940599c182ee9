/*
 * Persistent pair of StandardDeliveryLine references, one held as the old line and one as the new.
 * The two are independent and null until set. The class does not check that they differ or that
 * they belong together.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class CPLTransition extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private StandardDeliveryLine oldStandardDeliveryLine;
	private StandardDeliveryLine newStandardDeliveryLine;

	public CPLTransition()
	{
	}

	public CPLTransition(long id)
	{
		super(id);
	}

	public StandardDeliveryLine getOldStandardDeliveryLine()
	{
		return oldStandardDeliveryLine;
	}

	public void setOldStandardDeliveryLine(StandardDeliveryLine oldStandardDeliveryLine)
	{
		this.oldStandardDeliveryLine = oldStandardDeliveryLine;
	}

	public StandardDeliveryLine getNewStandardDeliveryLine()
	{
		return newStandardDeliveryLine;
	}

	public void setNewStandardDeliveryLine(StandardDeliveryLine newStandardDeliveryLine)
	{
		this.newStandardDeliveryLine = newStandardDeliveryLine;
	}
}
