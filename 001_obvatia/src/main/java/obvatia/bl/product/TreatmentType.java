/*
 * Describes a treatment type with a code, colour, sterilization temperature and times, a
 * characteristics template and flags, and builds on the descriptions held by PersistentObjectDesc.
 * getForeignDescriptions reads the inherited description list and returns the entries whose
 * language differs from the one given. The remaining members store and return values as given.
 */
package obvatia.bl.product;

import java.util.ArrayList;
import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.CharacteristicsTemplate;

public class TreatmentType extends PersistentObjectDesc
{
	private static final long serialVersionUID = 1L;

	private CharacteristicsTemplate characteristicsTemplate;
	private String code;
	private String color;
	/**
	 * The times are ints and the temperature is a double; no unit or range is set or checked here.
	 */
	private int cooldowntime;
	private String legacyCode;
	private String sortcode;
	private double sterilizationtemperature;
	private int sterilizationtime;
	private int treatmenttypetype;
	/**
	 * These flags start false on a new object until set.
	 */
	private boolean active;
	private boolean allowresterilization;
	private boolean external;
	private boolean registerByDefault;

	public TreatmentType()
	{
		super();
	}

	public TreatmentType(long id)
	{
		super(id);
	}

	public CharacteristicsTemplate getCharacteristicsTemplate()
	{
		return characteristicsTemplate;
	}

	public void setCharacteristicsTemplate(CharacteristicsTemplate characteristicsTemplate)
	{
		this.characteristicsTemplate = characteristicsTemplate;
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	/** The colour of the treatment type as a hexadecimal RGB value. */
	public String getColor()
	{
		return color;
	}

	public int getCooldowntime()
	{
		return cooldowntime;
	}

	public void setCooldowntime(int cooldowntime)
	{
		this.cooldowntime = cooldowntime;
	}

	public String getLegacyCode()
	{
		return legacyCode;
	}

	public void setLegacyCode(String legacyCode)
	{
		this.legacyCode = legacyCode;
	}

	public String getSortcode()
	{
		return sortcode;
	}

	public void setSortcode(String sortcode)
	{
		this.sortcode = sortcode;
	}

	public double getSterilizationtemperature()
	{
		return sterilizationtemperature;
	}

	public void setSterilizationtemperature(double sterilizationtemperature)
	{
		this.sterilizationtemperature = sterilizationtemperature;
	}

	public int getSterilizationtime()
	{
		return sterilizationtime;
	}

	public void setSterilizationtime(int sterilizationtime)
	{
		this.sterilizationtime = sterilizationtime;
	}

	public int getTreatmenttypetype()
	{
		return treatmenttypetype;
	}

	public void setTreatmenttypetype(int treatmenttypetype)
	{
		this.treatmenttypetype = treatmenttypetype;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public boolean isAllowresterilization()
	{
		return allowresterilization;
	}

	public void setAllowresterilization(boolean allowresterilization)
	{
		this.allowresterilization = allowresterilization;
	}

	public boolean isExternal()
	{
		return external;
	}

	public void setExternal(boolean external)
	{
		this.external = external;
	}

	public boolean isRegisterByDefault()
	{
		return registerByDefault;
	}

	public void setRegisterByDefault(boolean registerByDefault)
	{
		this.registerByDefault = registerByDefault;
	}

	/**
	 * The descriptions in every language but the given one.
	 */
	public ArrayList getForeignDescriptions(Language language)
	{
		ArrayList foreign = new ArrayList();
		// A null description list yields the new empty list, never null.
		if (getAllDescriptions() == null)
			return foreign;
		for (Object o : getAllDescriptions())
		{
			// Each entry is cast to DescriptionObject, so any other type in the list throws
			// ClassCastException.
			DescriptionObject d = (DescriptionObject) o;
			// Languages are matched by getID, not by object identity. A null language argument
			// lets every description through, and a description with no language is always kept.
			// Example: with entries in languages 1 and 2 plus one without a language, asking for
			// language 1 returns the language 2 entry and the one without a language.
			if (language == null || d.getLanguage() == null || d.getLanguage().getID() != language.getID())
				foreign.add(d);
		}
		return foreign;
	}

	/**
	 * Pairs with getColor above; the string is stored unchecked.
	 */
	public void setColor(String color)
	{
		this.color = color;
	}
}
