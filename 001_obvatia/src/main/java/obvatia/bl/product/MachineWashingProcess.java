/*
 * Persistent link row joining one Machine to one WashingProcess; both constructors leave the two
 * references null until their setters run.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class MachineWashingProcess extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private Machine machine;
	private WashingProcess washingProcess;

	public MachineWashingProcess()
	{
		super();
	}

	public MachineWashingProcess(long id)
	{
		super(id);
	}

	public Machine getMachine()
	{
		return machine;
	}

	public void setMachine(Machine machine)
	{
		this.machine = machine;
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
