/*
 * Persistent district of a plant with its own code and description and one linked employee. The
 * plant and the employee are plain references, and nothing here checks that the employee belongs
 * to the same plant.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObject;

public class DistrictPlant extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private Employee employee;
	private String code;
	private String description;
	private Plant plant;

	public DistrictPlant()
	{
	}

	public DistrictPlant(long id)
	{
		super(id);
	}

	public Employee getEmployee()
	{
		return employee;
	}

	public void setEmployee(Employee employee)
	{
		this.employee = employee;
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
