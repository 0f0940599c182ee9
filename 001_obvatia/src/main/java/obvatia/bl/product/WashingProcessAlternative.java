/*
 * Persistent pair of two washing processes, one held as the process and the other as its
 * alternative. Both are plain references set apart, so the direction of the pair is whatever the
 * caller stored.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class WashingProcessAlternative extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * Nothing here checks that this differs from washingProcess or that either is non-null.
	 */
	private WashingProcess alternativeWashingProcess;
	private WashingProcess washingProcess;

	public WashingProcessAlternative()
	{
		super();
	}

	public WashingProcessAlternative(long id)
	{
		super(id);
	}

	public WashingProcess getAlternativeWashingProcess()
	{
		return alternativeWashingProcess;
	}

	public void setAlternativeWashingProcess(WashingProcess alternativeWashingProcess)
	{
		this.alternativeWashingProcess = alternativeWashingProcess;
	}

	public WashingProcess getWashingProcess()
	{
		return washingProcess;
	}

	public void setWashingProcess(WashingProcess washingProcess)
	{
		this.washingProcess = washingProcess;
	}
}
