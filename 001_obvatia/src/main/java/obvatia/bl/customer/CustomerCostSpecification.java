/*
 * A persistent code and description pair. Both strings start null and the setters store any value,
 * so this class does not enforce that the code is unique or non-empty.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class CustomerCostSpecification extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private String code;
	private String description;

	public CustomerCostSpecification()
	{
	}

	public CustomerCostSpecification(long id)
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
}
