package obvatia.bl.product;

import java.util.ArrayList;
import obvatia.bl.PersistentObject;

public class Machine extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private ArrayList allMachineCompartment;
	private String code;
	private String description;
	private MachineType machinetype;
	private boolean active;
	private ArrayList allMachineWashingProcess;

	public Machine()
	{
		super();
	}

	public ArrayList getAllMachineCompartment()
	{
		return allMachineCompartment;
	}

	public void setAllMachineCompartment(ArrayList allMachineCompartment)
	{
		this.allMachineCompartment = allMachineCompartment;
	}

	public String getCode()
	{
		return code;
	}

	public String getDescription()
	{
		return description;
	}

	public MachineType getMachinetype()
	{
		return machinetype;
	}

	public void setMachinetype(MachineType machinetype)
	{
		this.machinetype = machinetype;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setAllMachineWashingProcess(ArrayList allMachineWashingProcess)
	{
		this.allMachineWashingProcess = allMachineWashingProcess;
	}
}
