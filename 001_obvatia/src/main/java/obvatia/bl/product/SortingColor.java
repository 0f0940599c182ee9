/*
 * A persistent record that holds one colour value as a string, stored and returned with no parsing
 * or format check.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class SortingColor extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private String color;

	public SortingColor()
	{
		super();
	}

	public SortingColor(long id)
	{
		super(id);
	}

	/** The hexadecimal value of the colour. */
	public String getColor()
	{
		return color;
	}

	public void setColor(String color)
	{
		this.color = color;
	}
}
