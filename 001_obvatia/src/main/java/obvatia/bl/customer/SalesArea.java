package obvatia.bl.customer;

import obvatia.bl.PersistentObjectDesc;

public class SalesArea extends PersistentObjectDesc
{
	private static final long serialVersionUID = 1L;

	private String code;
	private String responsibleEmployee;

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

	public String getResponsibleEmployee()
	{
		return responsibleEmployee;
	}

	public void setResponsibleEmployee(String responsibleEmployee)
	{
		this.responsibleEmployee = responsibleEmployee;
	}
}
