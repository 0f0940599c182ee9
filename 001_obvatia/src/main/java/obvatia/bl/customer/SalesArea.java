/*
 * Holds a sales area as a persistent record with descriptions, a code and the plant employee
 * responsible for it. The employee type is written out fully qualified rather than imported, and
 * both getters return the stored references unchanged.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObjectDesc;

public class SalesArea extends PersistentObjectDesc
{
	private static final long serialVersionUID = 1L;

	private String code;
	private obvatia.bl.plant.Employee responsibleEmployee;

	public SalesArea()
	{
	}

	public SalesArea(long id)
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

	public obvatia.bl.plant.Employee getResponsibleEmployee()
	{
		return responsibleEmployee;
	}

	public void setResponsibleEmployee(obvatia.bl.plant.Employee responsibleEmployee)
	{
		this.responsibleEmployee = responsibleEmployee;
	}
}
