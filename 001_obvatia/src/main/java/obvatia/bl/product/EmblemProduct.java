/*
 * Describes an emblem's look: border and text colour as Color objects, an EmblemFont and an int
 * type, added to the id handling of PersistentObject. Setters store values as given, so references
 * stay null and the type stays 0 until set.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class EmblemProduct extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private Color borderColor;
	/**
	 * Plain int with no range check, so any value is accepted.
	 */
	private int emblemType;
	private EmblemFont font;
	private Color textColor;

	public EmblemProduct()
	{
		super();
	}

	public EmblemProduct(long id)
	{
		super(id);
	}

	public Color getBorderColor()
	{
		return borderColor;
	}

	public void setBorderColor(Color borderColor)
	{
		this.borderColor = borderColor;
	}

	public int getEmblemType()
	{
		return emblemType;
	}

	public void setEmblemType(int emblemType)
	{
		this.emblemType = emblemType;
	}

	public EmblemFont getFont()
	{
		return font;
	}

	public void setFont(EmblemFont font)
	{
		this.font = font;
	}

	public Color getTextColor()
	{
		return textColor;
	}

	public void setTextColor(Color textColor)
	{
		this.textColor = textColor;
	}
}
