/*
 * Persistent machine record that ties a code and description to a MachineType and a Plant, with an
 * active flag that starts false. The compartment and washing-process collections are raw lists,
 * null until set. Their getters hand back the stored list itself, so adding to it changes the
 * machine.
 */
package obvatia.bl.product;

import java.util.ArrayList;
import java.util.List;
import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

public class Machine extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * Declared as List, while the washing-process collection is an ArrayList; MachineCompartment
	 * points back to the machine through its machine field.
	 */
	private List allMachineCompartment;
	private String code;
	private String description;
	private MachineType machinetype;
	private boolean active;
	private ArrayList allMachineWashingProcess;
	private Plant plant;

	public Machine()
	{
		super();
	}

	public Machine(long id)
	{
		super(id);
	}

	public List getAllMachineCompartment()
	{
		return allMachineCompartment;
	}

	public void setAllMachineCompartment(List allMachineCompartment)
	{
		this.allMachineCompartment = allMachineCompartment;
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

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public ArrayList getAllMachineWashingProcess()
	{
		return allMachineWashingProcess;
	}

	public void setAllMachineWashingProcess(ArrayList allMachineWashingProcess)
	{
		this.allMachineWashingProcess = allMachineWashingProcess;
	}

	public Plant getPlant()
	{
		return plant;
	}

	public void setPlant(Plant plant)
	{
		this.plant = plant;
	}
}
