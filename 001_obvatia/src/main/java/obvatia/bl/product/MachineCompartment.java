/*
 * Persistent compartment of a Machine, which it reaches back through machine. It has a code, a
 * description, an integer maximum load that is 0 until set, and a raw list of limits.
 */
package obvatia.bl.product;

import java.util.ArrayList;
import obvatia.bl.PersistentObject;

public class MachineCompartment extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * Null until set, and returned as stored rather than copied, so callers share one list with
	 * this compartment.
	 */
	private ArrayList allMachineCompartmentLimit;
	private String code;
	private String description;
	private Machine machine;
	private int maxLoad;

	public MachineCompartment()
	{
		super();
	}

	public MachineCompartment(long id)
	{
		super(id);
	}

	public ArrayList getAllMachineCompartmentLimit()
	{
		return allMachineCompartmentLimit;
	}

	public void setAllMachineCompartmentLimit(ArrayList allMachineCompartmentLimit)
	{
		this.allMachineCompartmentLimit = allMachineCompartmentLimit;
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public Machine getMachine()
	{
		return machine;
	}

	public void setMachine(Machine machine)
	{
		this.machine = machine;
	}

	public int getMaxLoad()
	{
		return maxLoad;
	}

	public void setMaxLoad(int maxLoad)
	{
		this.maxLoad = maxLoad;
	}
}
