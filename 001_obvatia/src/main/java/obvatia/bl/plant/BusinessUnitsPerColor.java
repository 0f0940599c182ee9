/*
 * Persistent record of a code and a description for a product Color. It holds no business unit
 * reference itself. All fields start null and are filled only through the setters.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.Color;

public class BusinessUnitsPerColor extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private String code;
	private Color color;
	private String description;

	public BusinessUnitsPerColor()
	{
	}

	public BusinessUnitsPerColor(long id)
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

	public Color getColor()
	{
		return color;
	}

	public void setColor(Color color)
	{
		this.color = color;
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
