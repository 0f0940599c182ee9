package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class UniqueItemLoss extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private long costCenterID;
	private double creditAmount;
	private double lossAmount;
	private Object lossPeriods;
	private long processBuID;
	private int lossStatus;

	public long getCostCenterID()
	{
		return costCenterID;
	}

	public double getCreditAmount()
	{
		return creditAmount;
	}

	public double getLossAmount()
	{
		return lossAmount;
	}

	public Object getLossPeriods()
	{
		return lossPeriods;
	}

	public long getProcessBuID()
	{
		return processBuID;
	}

	public void setLossStatus(int lossStatus)
	{
		this.lossStatus = lossStatus;
	}
}
