/*
 * A persistent row that refers to one distribution point, read through getDistributionPoint.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class PLPCDistribPointNoBudget extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private DistributionPoint distributionPoint;

	public PLPCDistribPointNoBudget()
	{
	}

	public PLPCDistribPointNoBudget(long id)
	{
		super(id);
	}

	public DistributionPoint getDistributionPoint()
	{
		return distributionPoint;
	}
}
