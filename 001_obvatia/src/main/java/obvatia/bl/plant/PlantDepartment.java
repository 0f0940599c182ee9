/*
 * Persistent department with a code, a description and a reference back to its plant.
 * PlantMgr.getAllPlantDepartments loads the departments for one plant ID.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObject;

public class PlantDepartment extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private String code;
	private String description;
	private Plant plant;

	public PlantDepartment()
	{
	}

	public PlantDepartment(long id)
	{
		super(id);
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

	public Plant getPlant()
	{
		return plant;
	}

	public void setPlant(Plant plant)
	{
		this.plant = plant;
	}
}
