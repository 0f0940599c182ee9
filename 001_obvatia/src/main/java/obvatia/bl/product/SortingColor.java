package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class SortingColor extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private Color color;

	public SortingColor()
	{
		super();
	}

	public SortingColor(long id)
	{
		super(id);
	}

	public Color getColor()
	{
		return color;
	}

	public void setColor(Color color)
	{
		this.color = color;
	}
}
