/*
 * Persistent record of a unique item's loss: loss and credit amounts, the cost center and
 * processing business unit, a status code and loss periods. Each is a plain field, with no
 * calculation between them.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class UniqueItemLoss extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private long costCenterID;
	/**
	 * Credit and loss are independent doubles; nothing here derives one from the other or nets
	 * them.
	 */
	private double creditAmount;
	private double lossAmount;
	private LossPeriods lossPeriods;
	/**
	 * A bare int with no range check; a new record reads 0.
	 */
	private int lossStatus;
	private long processBuID;

	public UniqueItemLoss()
	{
		super();
	}

	public UniqueItemLoss(long id)
	{
		super(id);
	}

	public long getCostCenterID()
	{
		return costCenterID;
	}

	public void setCostCenterID(long costCenterID)
	{
		this.costCenterID = costCenterID;
	}

	public double getCreditAmount()
	{
		return creditAmount;
	}

	public void setCreditAmount(double creditAmount)
	{
		this.creditAmount = creditAmount;
	}

	public double getLossAmount()
	{
		return lossAmount;
	}

	public void setLossAmount(double lossAmount)
	{
		this.lossAmount = lossAmount;
	}

	public LossPeriods getLossPeriods()
	{
		return lossPeriods;
	}

	public int getLossStatus()
	{
		return lossStatus;
	}

	public void setLossStatus(int lossStatus)
	{
		this.lossStatus = lossStatus;
	}

	public long getProcessBuID()
	{
		return processBuID;
	}

	public void setProcessBuID(long processBuID)
	{
		this.processBuID = processBuID;
	}
}
