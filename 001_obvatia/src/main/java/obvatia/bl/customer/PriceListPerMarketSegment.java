/*
 * A persistent record that carries only the ID of its base class.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class PriceListPerMarketSegment extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	public PriceListPerMarketSegment()
	{
	}

	public PriceListPerMarketSegment(long id)
	{
		super(id);
	}
}
