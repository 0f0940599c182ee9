/*
 * A persisted delivery scheme: a code, descriptions per language through PersistentObjectDesc, and
 * the weekly rhythm (frequency and week offset) that DeliverySchemeProcedures turns into delivery
 * weeks.
 */
package obvatia.bl.customer;

import java.util.ArrayList;
import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;

public class DeliveryScheme extends PersistentObjectDesc
{
	private static final long serialVersionUID = 1L;

	private String code;
	private boolean defaultValue;
	/**
	 * Every how many weeks the scheme delivers; isWeekDeliveryWeek treats 0 or 1 as every week.
	 */
	private int frequency;
	/**
	 * Shifts the delivery weeks: with frequency 2 and offset 1, weeks 2, 4, 6 deliver instead of
	 * 1, 3, 5.
	 */
	private int offsetWeek;
	private String descriptionUserLang;
	/**
	 * A Boolean so that it can stay null; isDeliverySchemeActive rejects the scheme only when this
	 * is explicitly false.
	 */
	private Boolean active;
	/**
	 * Raw list of days; when it is null or empty, getNextDeliveryDate allows every weekday for the
	 * scheme.
	 */
	private ArrayList allDays;

	public DeliveryScheme()
	{
	}

	public DeliveryScheme(long id)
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

	public boolean isDefaultValue()
	{
		return defaultValue;
	}

	public void setDefault(boolean defaultValue)
	{
		this.defaultValue = defaultValue;
	}

	public int getFrequency()
	{
		return frequency;
	}

	public void setFrequency(int frequency)
	{
		this.frequency = frequency;
	}

	public int getOffsetWeek()
	{
		return offsetWeek;
	}

	public void setOffsetWeek(int offsetWeek)
	{
		this.offsetWeek = offsetWeek;
	}

	public String getDescriptionUserLang()
	{
		return descriptionUserLang;
	}

	public void setDescriptionUserLang(String descriptionUserLang)
	{
		this.descriptionUserLang = descriptionUserLang;
	}

	public Boolean getActive()
	{
		return active;
	}

	public void setActive(Boolean active)
	{
		this.active = active;
	}

	public ArrayList getAllDays()
	{
		return allDays;
	}

	public void setAllDays(ArrayList allDays)
	{
		this.allDays = allDays;
	}

	public DeliveryScheme(long id, String code, DescriptionObject description)
	{
		super(id);
		setCode(code);
		addDescription(description);
	}

	/**
	 * Used by deliversOn for schemes read per route stop; it leaves active null, so those schemes
	 * are judged by their week alone.
	 */
	public DeliveryScheme(long id, String code, int frequency, int offsetWeek)
	{
		super(id);
		setCode(code);
		setFrequency(frequency);
		setOffsetWeek(offsetWeek);
	}
}
