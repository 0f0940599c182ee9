/*
 * A described persistent record for a registration unit: its code and a count of decimals, both
 * kept as given, with no range check on the count.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObjectDesc;

public class RegistrationUnit extends PersistentObjectDesc
{
	private static final long serialVersionUID = 1L;

	private String code;
	private int decimals;

	public RegistrationUnit()
	{
		super();
	}

	public RegistrationUnit(long id)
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

	public int getDecimals()
	{
		return decimals;
	}

	public void setDecimals(int decimals)
	{
		this.decimals = decimals;
	}
}
