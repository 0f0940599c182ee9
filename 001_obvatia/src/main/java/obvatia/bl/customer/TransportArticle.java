/*
 * Persistent transport article with a code, a maximum fill percentage, a volume factor and a
 * description in the user's language, also reachable through the IPOCodeMLDescription interface.
 * Every value is a plain stored field with no validation.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOCodeMLDescription;
import obvatia.bl.PersistentObjectDesc;

public class TransportArticle extends PersistentObjectDesc implements IPOCodeMLDescription
{
	private static final long serialVersionUID = 1L;

	private String code;
	/**
	 * A whole-number percentage, not a fraction; the setter accepts any int, including values
	 * above 100 or below zero.
	 */
	private int maxFillPercentage;
	private double volumeFactor;
	private String descriptionUserLang;

	public TransportArticle()
	{
	}

	public TransportArticle(long id)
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

	public int getMaxFillPercentage()
	{
		return maxFillPercentage;
	}

	public void setMaxFillPercentage(int maxFillPercentage)
	{
		this.maxFillPercentage = maxFillPercentage;
	}

	public double getVolumeFactor()
	{
		return volumeFactor;
	}

	public void setVolumeFactor(double volumeFactor)
	{
		this.volumeFactor = volumeFactor;
	}

	public String getDescriptionUserLang()
	{
		return descriptionUserLang;
	}

	public void setDescriptionUserLang(String descriptionUserLang)
	{
		this.descriptionUserLang = descriptionUserLang;
	}
}
