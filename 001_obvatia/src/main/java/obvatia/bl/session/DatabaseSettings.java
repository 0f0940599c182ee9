/*
 * A serializable bean carrying one row of database-wide settings: strings for codes, names and the
 * locale, ints for the reference week and year, and booleans for feature switches. Apart from
 * plain accessors, getCustomerLocale turns the stored locale string into a java.util.Locale and
 * falls back to the JVM default when none is set.
 */
package obvatia.bl.session;

import java.io.Serializable;
import java.util.Locale;

/**
 * The settings of the database as a whole (table DATABASESETTINGS): its code, languages, locale,
 * time zone, reference year and week, tablespaces, environment.
 */
public class DatabaseSettings implements Serializable
{
	/**
	 * Serialized copies are accepted only while this value matches; changing the fields without
	 * changing it lets Java serialization quietly default fields it cannot match.
	 */
	private static final long serialVersionUID = 1L;

	private String databaseSettingsABSHomePage;
	private String databaseSettingsCode;
	private String databaseSettingsDataTblspaceName;
	private String databaseSettingsEnvironment;
	/**
	 * Kept as the raw string read from the settings; getCustomerLocale parses it on every call
	 * rather than caching a Locale.
	 */
	private String databaseSettingsLocale;
	private String databaseSettingsMenuLanCode;
	/**
	 * Ints rather than objects, so an unset reference week or year reads as 0, never null.
	 */
	private int databaseSettingsReferenceWeek;
	private int databaseSettingsReferenceYear;
	private String databaseSettingsServerLanCode;
	private String databaseSettingsTablespaceName;
	private String databaseSettingsTimeZone;
	/**
	 * The boolean switches start false until a setter is called.
	 */
	private boolean databaseSettingsOverAllUniqueGarmentID;
	private boolean scansLoggingEnabled;
	private String databaseSettingsNlsTerritory;
	private boolean databaseSettingsPrintLabelsDirectly;

	/**
	 * The locale of the customer's formats, from the database's locale setting ("en_US").
	 */
	public Locale getCustomerLocale()
	{
		// Null and the empty string are handled alike: both give the JVM's default locale, which
		// can differ from one server machine to the next.
		if (databaseSettingsLocale == null || databaseSettingsLocale.equals(""))
			return Locale.getDefault();
		// Splits on underscore or hyphen, so "en_US" and "en-US" both give ["en", "US"]; a string
		// such as "de_DE_EURO" gives three parts, and only the first two are used.
		String[] p = databaseSettingsLocale.split("[_-]");
		// A single part, as "fr", builds a locale with a language only; the Locale constructor
		// lowercases the language and uppercases the country, so "EN_us" becomes en_US.
		return (p.length > 1) ? new Locale(p[0], p[1]) : new Locale(p[0]);
	}

	public String getDatabaseSettingsABSHomePage()
	{
		return databaseSettingsABSHomePage;
	}

	public void setDatabaseSettingsABSHomePage(String databaseSettingsABSHomePage)
	{
		this.databaseSettingsABSHomePage = databaseSettingsABSHomePage;
	}

	public String getDatabaseSettingsCode()
	{
		return databaseSettingsCode;
	}

	public void setDatabaseSettingsCode(String databaseSettingsCode)
	{
		this.databaseSettingsCode = databaseSettingsCode;
	}

	public String getDatabaseSettingsDataTblspaceName()
	{
		return databaseSettingsDataTblspaceName;
	}

	public void setDatabaseSettingsDataTblspaceName(String databaseSettingsDataTblspaceName)
	{
		this.databaseSettingsDataTblspaceName = databaseSettingsDataTblspaceName;
	}

	public String getDatabaseSettingsEnvironment()
	{
		return databaseSettingsEnvironment;
	}

	public void setDatabaseSettingsEnvironment(String databaseSettingsEnvironment)
	{
		this.databaseSettingsEnvironment = databaseSettingsEnvironment;
	}

	public String getDatabaseSettingsLocale()
	{
		return databaseSettingsLocale;
	}

	public void setDatabaseSettingsLocale(String databaseSettingsLocale)
	{
		this.databaseSettingsLocale = databaseSettingsLocale;
	}

	public String getDatabaseSettingsMenuLanCode()
	{
		return databaseSettingsMenuLanCode;
	}

	public void setDatabaseSettingsMenuLanCode(String databaseSettingsMenuLanCode)
	{
		this.databaseSettingsMenuLanCode = databaseSettingsMenuLanCode;
	}

	public int getDatabaseSettingsReferenceWeek()
	{
		return databaseSettingsReferenceWeek;
	}

	public void setDatabaseSettingsReferenceWeek(int databaseSettingsReferenceWeek)
	{
		this.databaseSettingsReferenceWeek = databaseSettingsReferenceWeek;
	}

	public int getDatabaseSettingsReferenceYear()
	{
		return databaseSettingsReferenceYear;
	}

	public void setDatabaseSettingsReferenceYear(int databaseSettingsReferenceYear)
	{
		this.databaseSettingsReferenceYear = databaseSettingsReferenceYear;
	}

	public String getDatabaseSettingsServerLanCode()
	{
		return databaseSettingsServerLanCode;
	}

	public void setDatabaseSettingsServerLanCode(String databaseSettingsServerLanCode)
	{
		this.databaseSettingsServerLanCode = databaseSettingsServerLanCode;
	}

	public String getDatabaseSettingsTablespaceName()
	{
		return databaseSettingsTablespaceName;
	}

	public void setDatabaseSettingsTablespaceName(String databaseSettingsTablespaceName)
	{
		this.databaseSettingsTablespaceName = databaseSettingsTablespaceName;
	}

	public String getDatabaseSettingsTimeZone()
	{
		return databaseSettingsTimeZone;
	}

	public void setDatabaseSettingsTimeZone(String databaseSettingsTimeZone)
	{
		this.databaseSettingsTimeZone = databaseSettingsTimeZone;
	}

	public boolean isDatabaseSettingsOverAllUniqueGarmentID()
	{
		return databaseSettingsOverAllUniqueGarmentID;
	}

	public void setDatabaseSettingsOverAllUniqueGarmentID(boolean databaseSettingsOverAllUniqueGarmentID)
	{
		this.databaseSettingsOverAllUniqueGarmentID = databaseSettingsOverAllUniqueGarmentID;
	}

	public boolean isScansLoggingEnabled()
	{
		return scansLoggingEnabled;
	}

	public void setScansLoggingEnabled(boolean scansLoggingEnabled)
	{
		this.scansLoggingEnabled = scansLoggingEnabled;
	}

	public String getDatabaseSettingsNlsTerritory()
	{
		return databaseSettingsNlsTerritory;
	}

	public void setDatabaseSettingsNlsTerritory(String databaseSettingsNlsTerritory)
	{
		this.databaseSettingsNlsTerritory = databaseSettingsNlsTerritory;
	}

	/**
	 * Uses the get prefix where the other boolean getters use is, so callers must use this exact
	 * name.
	 */
	public boolean getDatabaseSettingsPrintLabelsDirectly()
	{
		return databaseSettingsPrintLabelsDirectly;
	}

	public void setDatabaseSettingsPrintLabelsDirectly(boolean databaseSettingsPrintLabelsDirectly)
	{
		this.databaseSettingsPrintLabelsDirectly = databaseSettingsPrintLabelsDirectly;
	}
}
